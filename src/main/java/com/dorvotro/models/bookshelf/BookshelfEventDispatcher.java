/*
 * Fans BookshelfManager.ViewListener callbacks out to registered listeners, and implements the
 * same interface itself so the manager can treat it as a single listener. Registration skips
 * duplicates, and each event walks a snapshot of the list, so a listener may register or
 * unregister during a callback without disturbing the loop. postToThreadQueue runs its work at
 * once on the calling thread. Updates that affect unreads refresh the app icon badge before any
 * listener hears of them.
 */
package com.dorvotro.models.bookshelf;

import java.util.ArrayList;
import java.util.List;

class BookshelfEventDispatcher implements BookshelfManager.ViewListener {

    private final BookshelfManager mManager;
    private final List<BookshelfManager.ViewListener> mListeners;

    BookshelfEventDispatcher(BookshelfManager manager) {
        mManager = manager;
        mListeners = new ArrayList<>();
    }

    BookshelfManager manager() {
        return mManager;
    }

    boolean hasAnyListeners() {
        return mListeners.size() > 0;
    }

    /**
     * Throws IndexOutOfBoundsException when the list is empty, so check hasAnyListeners first.
     */
    BookshelfManager.ViewListener firstListener() {
        return mListeners.get(0);
    }

    private boolean alreadyHasListener(BookshelfManager.ViewListener listener) {
        return mListeners.contains(listener);
    }

    /**
     * The duplicate check relies on the listener's equals, so registering an equal listener twice
     * keeps one entry.
     */
    void addListenerIfNotRegistered(BookshelfManager.ViewListener listener) {
        if (!alreadyHasListener(listener)) {
            mListeners.add(listener);
        }
    }

    /**
     * Walks backward so that remove(i) shifts only entries already visited. Every equal entry is
     * removed, and the second and later matches are reported as errors.
     */
    void removeListenerIfRegistered(BookshelfManager.ViewListener listener) {
        boolean removedSomething = false;
        for (int i = mListeners.size() - 1; i >= 0; --i) {
            if (mListeners.get(i).equals(listener)) {
                mListeners.remove(i);
                if (removedSomething) {
                    // Even though this is unlikely to happen, it's still worth checking to ensure
                    // that the code isn't broken.
                    manager().appDelegate().reportError(
                            "Found two instances of the same listener when removing it.");
                }
                removedSomething = true;
            }
        }
    }

    /**
     * Events iterate this copy, so changes to mListeners during a callback do not affect the
     * delivery in progress.
     */
    private List<BookshelfManager.ViewListener> listenersCopy() {
        return new ArrayList<>(mListeners);
    }

    /**
     * Runs the work synchronously, so listeners are notified before the dispatching call returns.
     */
    private void postToThreadQueue(Runnable runnable) {
        runnable.run();
    }

    @Override
    public void onUpdate(final BookshelfManager.ViewListener.WhatWasUpdated whatWasUpdated) {
        postToThreadQueue(new Runnable() {
            @Override
            public void run() {
                // The badge count is read from the manager's unreads before listeners run, so the
                // badge reflects the state at dispatch time.
                if (whatWasUpdated.affectsUnreads()) {
                    int totalUnreadCount = manager().unreads().totalUnreadCount();
                    manager().appDelegate().updateAppIconBadge(totalUnreadCount);
                }
                for (BookshelfManager.ViewListener listener : listenersCopy()) {
                    listener.onUpdate(whatWasUpdated);
                }
            }
        });
    }

    @Override
    public void onDatabaseWriteError() {
        postToThreadQueue(new Runnable() {
            @Override
            public void run() {
                for (BookshelfManager.ViewListener listener : listenersCopy()) {
                    listener.onDatabaseWriteError();
                }
            }
        });
    }

    @Override
    public void onDatabaseReadError() {
        postToThreadQueue(new Runnable() {
            @Override
            public void run() {
                for (BookshelfManager.ViewListener listener : listenersCopy()) {
                    listener.onDatabaseReadError();
                }
            }
        });
    }
}
