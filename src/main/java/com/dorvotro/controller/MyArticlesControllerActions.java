/*
 * User actions for the My Articles tab, each run through the parent's runIfOnFiveTabScreen guard.
 */
package com.dorvotro.controller;

import com.dorvotro.models.collection.CollectionManager;

public class MyArticlesControllerActions extends AbstractControllerActions<MyArticlesController> {

    MyArticlesControllerActions(MyArticlesController controller) {
        super(controller);
    }

    /**
     * Selects a collection only if it exists, the parent tab is MY_ARTICLES loaded with auth, and
     * this controller is on LIST_OF_COLLECTIONS loaded with auth; any failed check calls
     * onIllegalAction and leaves the choice unchanged. The id is stored before fireStateChange so
     * listeners see LIST_OF_COLLECTION_ITEMS.
     */
    public void chooseCollectionToView(final String collectionId) {
        mController.parentController().actions().runIfOnFiveTabScreen(new Runnable() {
            @Override
            public void run() {
                if (CollectionManager.get().hasCollection(collectionId)) {
                    if (mController.parentController().isInLoadedStateAndBzAuthed(FiveTabControllerState.MY_ARTICLES)) {
                        if (mController.isInLoadedStateAndBzAuthed(MyArticlesControllerState.LIST_OF_COLLECTIONS)) {
                            mController.setChosenCollection(collectionId);
                            mController.fireStateChange();
                        } else {
                            onIllegalAction();
                        }
                    } else {
                        onIllegalAction();
                    }
                } else {
                    onIllegalAction();
                }
            }
        });
    }

}
