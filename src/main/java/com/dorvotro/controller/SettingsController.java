/*
 * Controls the Settings tab, holding only which settings screen is shown; the load state comes
 * from that screen's enum value, and clear() returns to MAIN.
 */
package com.dorvotro.controller;

import com.dorvotro.models.core.library.Library;
import com.dorvotro.utils.Callback;

public class SettingsController extends AbstractController<SettingsControllerActions, SettingsControllerState, FiveTabController> {

    private SettingsControllerState mSettingsStateEnum = SettingsControllerState.MAIN;

    SettingsController(FiveTabController parentController, StateChangeListener<SettingsControllerState> listener) {
        super(parentController, listener, SettingsControllerState.MAIN);
    }

    void setState(SettingsControllerState stateEnum) {
        mSettingsStateEnum = stateEnum;
    }

    @Override
    protected SettingsControllerActions newActions() {
        return new SettingsControllerActions(this);
    }

    @Override
    protected void clear() {
        setState(SettingsControllerState.MAIN);
    }

    @Override
    public ControllerState<SettingsControllerState> state() {
        return new ControllerState<>(mSettingsStateEnum, mSettingsStateEnum.loadState(this));
    }

    public static SettingsController get() {
        return LibraryController.get().fiveTabController().settingsController();
    }

    /**
     * Refetches the library and, once it passes the subscription check, fetches taxonomy and then
     * holdings; a failure goes to the token-endpoint failure handler, and a library that is no
     * longer Android-enabled ends the subscription with neither path running. If the library
     * fetcher is already fetching, fetchInternal ignores this call and nothing is chained.
     */
    void refetchLibraryDataAssumingLibraryIsAlreadyEntered() {
        final LibraryController libControl = parentController().parentController();
        LibrarySubscriptionCheckingCallback callback = libControl.newSubscriptionCheckingCallback(new Callback<Library>() {
            @Override
            public void onSuccess(Library library) {
                libControl.fetchTaxonomyThenHoldings();
            }

            @Override
            public void onFailure(Throwable t) {
                libControl.handleFailureFromEndpointThatRequiresToken(t);
            }
        });
        libControl.libraryFetcher().fetchInternal(libControl, libControl.typedLibraryId(), callback);
    }

}
