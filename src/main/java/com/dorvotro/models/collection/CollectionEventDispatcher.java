/*
 * Sends collection-manager events on to a list of registered listeners. Each listener is stored as
 * a session that pairs it with a collection id. The dispatcher is itself a listener, so every
 * callback it receives goes to every session in registration order, whatever id the session holds.
 * Registration is deduplicated by listener equality, and sessions can be removed by listener or by
 * collection id. Each dispatch loops over a snapshot of the sessions and runs through
 * postToThreadQueue, which executes the work at once on the calling thread. Item and
 * collection-change events are dropped, with an error reported, when the manager does not know the
 * collection.
 */
package com.dorvotro.models.collection;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

class CollectionEventDispatcher implements CollectionManager.Listener {

    private final CollectionManager mManager;

    CollectionEventDispatcher(CollectionManager manager) {
        mManager = manager;
    }

    /**
     * Copies every session from the other dispatcher into this one, keeping each session's
     * collection id. Listeners already present here are skipped, and this method only reads the
     * other dispatcher's list.
     */
    void adoptListeners(CollectionEventDispatcher otherDispatcher) {
        for (Session session : otherDispatcher.mSessions) {
            addListenerIfNotRegistered(session.mListener, session.mCollectionId);
        }
    }

    private CollectionManager manager() {
        return mManager;
    }


    private static class Session {
        private final String mCollectionId;
        private final CollectionManager.Listener mListener;

        private Session(String collectionId, CollectionManager.Listener listener) {
            mCollectionId = collectionId;
            mListener = listener;
        }
    }

    /**
     * Sessions in registration order; firstListener relies on index 0 being the earliest session
     * still registered.
     */
    private final List<Session> mSessions = new ArrayList<>();

    boolean hasAnyListeners() {
        return mSessions.size() > 0;
    }

    CollectionManager.Listener firstListener() {
        // Throws IndexOutOfBoundsException when no sessions exist, so callers must check
        // hasAnyListeners first.
        return mSessions.get(0).mListener;
    }

    void addListenerIfNotRegistered(CollectionManager.Listener listener, String collectionId) {
        // Duplicates are judged by listener equality alone, so registering the same listener for a
        // second collection id is ignored and the first id stays.
        if (!alreadyHasListener(listener))
            mSessions.add(new Session(collectionId, listener));
    }

    void removeListenerIfRegistered(CollectionManager.Listener listener) {
        boolean foundDupe = false;
        // Walks backwards so that removing at idx does not shift entries still to be visited.
        // Every match is removed, and an error is reported to the manager for each match after the
        // first.
        for (int idx = mSessions.size()-1; idx >= 0; --idx) {
            Session session = mSessions.get(idx);
            if (session.mListener.equals(listener)) {
                mSessions.remove(idx);
                if (foundDupe) {
                    manager().reportError("Found two instances of the same listener when removing it.");
                }
                foundDupe = true;
            }
        }
    }

    void removeListenerIfRegistered(String collectionId) {
        boolean foundDupe = false;
        // Uses the same backward removal, keyed on collection id; more than one session for the id
        // triggers the error report.
        for (int idx = mSessions.size()-1; idx >= 0; --idx) {
            Session session = mSessions.get(idx);
            if (session.mCollectionId.equals(collectionId)) {
                mSessions.remove(idx);
                if (foundDupe) {
                    manager().reportError("Found two instances of the same listener when removing it.");
                }
                foundDupe = true;
            }
        }
    }

    boolean hasSessionForDeepCollection(String collectionId) {
        // A null or empty id never matches any session.
        if (StringUtils.isNotEmpty(collectionId)) {
            for (Session listener : mSessions) {
                if (listener.mCollectionId.equals(collectionId))
                    return true;
            }
        }
        return false;
    }

    private boolean alreadyHasListener(CollectionManager.Listener listener) {
        for (Session session : mSessions) {
            if (session.mListener.equals(listener))
                return true;
        }
        return false;
    }


    private List<Session> sessionsCopy() {
        // Gives each dispatch a snapshot, so a listener that registers or unregisters during a
        // callback does not change the list being iterated, which would make the ArrayList
        // iterator throw ConcurrentModificationException.
        return new ArrayList<>(mSessions);
    }


    private void postToThreadQueue(Runnable runnable) {
        // Runs the task right away on the caller's thread, so every listener has been called
        // before the event method returns.
        runnable.run();
    }


    @Override
    public void onCollectionListChanged(final String[] relevantCollectionIds) {
        postToThreadQueue(new Runnable() {
            @Override
            public void run() {
                for (Session session : sessionsCopy()) {
                    session.mListener.onCollectionListChanged(relevantCollectionIds);
                }
            }
        });
    }

    @Override
    public void onCollectionChanged(final String collectionId, final WhatChanged whatChanged,
                                    final CollectionItemHash[] relevantItems) {
        postToThreadQueue(new Runnable() {
            @Override
            public void run() {
                // Events for collections the manager does not hold are not forwarded to any
                // session.
                if (collectionManagerKnowsAboutCollection(collectionId)) {
                    for (Session session : sessionsCopy()) {
                        session.mListener.onCollectionChanged(collectionId, whatChanged, relevantItems);
                    }
                }
            }
        });
    }

    @Override
    public void onCollectionItemChanged(final String collectionId, final CollectionItemHash relevantItem) {
        postToThreadQueue(new Runnable() {
            @Override
            public void run() {
                if (collectionManagerKnowsAboutCollection(collectionId)) {
                    for (Session session : sessionsCopy()) {
                        session.mListener.onCollectionItemChanged(collectionId, relevantItem);
                    }
                }
            }
        });
    }

    @Override
    public void onDatabaseError(final Throwable error) {
        postToThreadQueue(new Runnable() {
            @Override
            public void run() {
                for (Session session : sessionsCopy()) {
                    session.mListener.onDatabaseError(error);
                }
            }
        });
    }

    @Override
    public void onDatabaseError(final Throwable error, final String collectionId) {
        postToThreadQueue(new Runnable() {
            @Override
            public void run() {
                for (Session session : sessionsCopy()) {
                    session.mListener.onDatabaseError(error, collectionId);
                }
            }
        });
    }

    private boolean collectionManagerKnowsAboutCollection(String collectionId) {
        if (manager().hasCollection(collectionId)) {
            return true;
        } else {
            // This goes through the app delegate, not the manager's own reportError used by the
            // removal methods.
            manager().appDelegate().reportError("Fired an event for " + collectionId +
                    " but manager doesn't know about it");
            return false;
        }

    }

    @Override
    public void hideSpinner() {
        postToThreadQueue(new Runnable() {
            @Override
            public void run() {
                for (Session session : sessionsCopy()) {
                    session.mListener.hideSpinner();
                }
            }
        });
    }

    @Override
    public void onSignOut() {
        postToThreadQueue(new Runnable() {
            @Override
            public void run() {
                for (Session session : sessionsCopy()) {
                    session.mListener.onSignOut();
                }
            }
        });
    }
}
