/*
 * Tracks one fetched model for a library controller: the current instance, whether a fetch is
 * running, the last error, and the id and callback of the last accepted fetch so reload can repeat
 * it. fetchInternal resets the model to empty and hands off to the subclass's
 * fetchWithoutSideEffects, after a five-second main-thread delay when a feature flag is on.
 * Completion updates this shared state before calling the caller's callback, but only while a
 * fetch is still marked as running. loadState and tangledLoadState turn the state into a
 * LoadState.
 */
package com.dorvotro.controller;

import com.dorvotro.app.FeatureFlag;
import com.dorvotro.models.v2api.V2ApiFetchedModel;
import com.dorvotro.utils.Callback;
import com.dorvotro.utils.Threading;
import com.dorvotro.utils.ids.AbstractTypedId;

public abstract class LibraryModelFetcher<
        T_TypedId extends AbstractTypedId,
        T_Model extends V2ApiFetchedModel
        > {

    private T_Model mInstance;
    private boolean mIsFetching;
    private Callback<T_Model> mLastCallback;
    private Throwable mLastError;
    private T_TypedId mLastId;
    /**
     * No-op callback that fills mLastCallback until a real fetch is accepted, so mLastCallback
     * starts non-null.
     */
    private final Callback<T_Model> NULL_CALLBACK = new Callback<T_Model>(){
        @Override
        public void onSuccess(T_Model response) {}
        @Override
        public void onFailure(Throwable throwable) {}
    };

    protected LibraryModelFetcher() {
        initOrClear();
    }

    protected void initOrClear() {
        mInstance = newEmptyModelInstance();
        mIsFetching = false;
        mLastError = ControllerState.NO_ERROR;
        mLastCallback = NULL_CALLBACK;

        mLastId = null; //reset this one last to make sure all other initialization above was completed
    }

    /**
     * Repeats the last accepted fetch with its original callback; does nothing before the first
     * fetch or after initOrClear, since both leave mLastId null.
     */
    void reload(LibraryController parentController) {
        if (mLastId != null) {
            fetchInternal(parentController, mLastId, mLastCallback);
        }
    }

    void fetchInternal(final LibraryController parentController, final T_TypedId typedId, final Callback<T_Model> callback) {
        // A call made while a fetch is running is dropped: its id is not recorded and its callback
        // never fires. Fetching id A and then id B before A completes leaves mLastId at A, and
        // only A's callback runs.
        if (!isFetching()) {
            mLastId = typedId;
            mLastCallback = callback;
            // Runs synchronously even when the fetch is delayed, so isFetching is already true
            // during the five-second wait and calls in that window are ignored.
            onFetchStart();
            if (FeatureFlag.LONGER_LIBRARY_DATA_LOADS.isEnabled()) {
                Threading.postToMainDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fetchPrivate(parentController, typedId, callback);
                    }
                }, 5000L);
            } else {
                fetchPrivate(parentController, typedId, callback);
            }
        }
    }

    private void onFetchStart() {
        mInstance = newEmptyModelInstance();
        mIsFetching = true;
        mLastError = ControllerState.NO_ERROR;
    }

    private void onFetchSuccess(LibraryController parentController, T_Model instance, Callback<T_Model> callback) {
        if (isFetching()) { //make sure was not somehow reset via next fetch during in-flight request

            mInstance = instance;
            mIsFetching = false;
            mLastError = ControllerState.NO_ERROR;
            callback.onSuccess(instance);
        }
    }

    private void onFetchFailure(LibraryController parentController, Throwable t, Callback<T_Model> callback) {
        if (isFetching()) { //make sure was not somehow reset via next fetch during in-flight request
            mInstance = newEmptyModelInstance();
            mIsFetching = false;
            mLastError = t;
            callback.onFailure(t);
        }
    }

    private void fetchPrivate(final LibraryController parentController, T_TypedId typedId, final Callback<T_Model> callback) {
        // Passes false as fromNetworkElseCache and routes the result through onFetchSuccess or
        // onFetchFailure, so shared state is updated before the caller's callback runs.
        fetchWithoutSideEffects(typedId, false, new Callback<T_Model>() {
            @Override
            public void onSuccess(T_Model response) {
                onFetchSuccess(parentController, response, callback);
            }
            @Override
            public void onFailure(Throwable throwable) {
                onFetchFailure(parentController, throwable, callback);
            }
        });
    }

    boolean isFetchingOrLoaded() {
        return isFetching() || isLoaded();
    }

    boolean isFetching() {
        return mIsFetching;
    }

    protected T_TypedId lastId() {
        return mLastId;
    }

    protected T_Model model() {
        return mInstance;
    }

    /**
     * Compared by reference with ControllerState.NO_ERROR, so any other value, null included,
     * counts as an error.
     */
    public boolean isInErrorState() {
        return mLastError != ControllerState.NO_ERROR;
    }

    Throwable lastError() {
        return mLastError;
    }

    boolean isActive() {
        return !model().isEmpty() || isFetching() || isInErrorState();
    }

    boolean isLoaded() {
        return !model().isEmpty();
    }

    /**
     * Reports A's state until A is loaded with or without auth, then B's. A LOADED_WITH_BZ_AUTH
     * with B LOADING gives LOADING; A LOAD_FAILED gives LOAD_FAILED whatever B is.
     */
    static LoadState tangledLoadState(final LibraryController parentController, LibraryModelFetcher<?,?> fetcherA, LibraryModelFetcher<?,?> fetcherB) {
        LoadState loadStateA = fetcherA.loadState(parentController);
        LoadState loadStateB = fetcherB.loadState(parentController);

        if (loadStateA.loadedWithOrWithoutBzAuth()) {
            return loadStateB;
        } else {
            return loadStateA;
        }
    }

    /**
     * Priority order: fetching beats an error, and an error beats a loaded model; a loaded model
     * takes its auth variant from the controller's getLoadedState, and an inactive fetcher reports
     * NOT_STARTED.
     */
    LoadState loadState(final LibraryController libCtrlr) {
        if (isActive()) {
            if (isFetching()) {
                return LoadState.LOADING;
            } else if (isInErrorState()) {
                return LoadState.LOAD_FAILED;
            } else if (isLoaded()) {
                return libCtrlr.getLoadedState();
            } else {
                return null;
            }
        } else {
            return LoadState.NOT_STARTED;
        }
    }

    /**
     * Sets the model without a fetch or callback; mLastId is kept, so reload still refetches the
     * previous id, and an in-flight response is discarded because isFetching is now false.
     */
    public void setModelInstanceDirectly(T_Model instance) {
        mInstance = instance;
        mIsFetching = false;
        mLastError = ControllerState.NO_ERROR;
    }

    public void setErrorDirectly(Throwable t) {
        mInstance = newEmptyModelInstance();
        mIsFetching = false;
        mLastError = t;
    }

    protected abstract LibraryModelFetcher<T_TypedId, T_Model> newInstance();

    protected abstract T_Model newEmptyModelInstance();

    protected abstract void fetchWithoutSideEffects(T_TypedId typedId, boolean fromNetworkElseCache, Callback<T_Model> callback);

    protected abstract void checkIsFresh(T_TypedId typedId, Callback<Boolean> callback);


}
