/*
 * The two My Articles screens, each computing its own load state from the grandparent
 * LibraryController's auth status.
 */
package com.dorvotro.controller;

import com.dorvotro.models.collection.CollectionManager;

public enum MyArticlesControllerState implements ControllerStateEnum{

    LIST_OF_COLLECTIONS {
        @Override
        public LoadState loadState(MyArticlesController cntrlr) {
            // When the user is authed with the login pop-up closed, the list stays LOADING until
            // CollectionManager reports shallow collections loaded from disk; without auth it
            // counts as loaded at once.
            if (cntrlr.parentController().parentController().isUserBzAuthedAndBzLoginPopUpClosed()) {
                if (CollectionManager.get().shallowCollectionsLoadedFromDisk()) {
                    return LoadState.LOADED_WITH_BZ_AUTH;
                } else {
                    return LoadState.LOADING;
                }
            } else {
                return LoadState.LOADED_WITHOUT_BZ_AUTH;
            }
        }
    },
    LIST_OF_COLLECTION_ITEMS {
        @Override
        public LoadState loadState(MyArticlesController cntrlr) {
            // Items need no disk wait; only auth picks the loaded variant.
            if (cntrlr.parentController().parentController().isUserBzAuthedAndBzLoginPopUpClosed()) {
                return LoadState.LOADED_WITH_BZ_AUTH;
            } else {
                return LoadState.LOADED_WITHOUT_BZ_AUTH;
            }
        }
    };

    /**
     * Toggles between the two screens.
     */
    public MyArticlesControllerState otherState() {
        return this == LIST_OF_COLLECTIONS ? LIST_OF_COLLECTION_ITEMS : LIST_OF_COLLECTIONS;
    }

    public abstract LoadState loadState(MyArticlesController cntrlr);
}
