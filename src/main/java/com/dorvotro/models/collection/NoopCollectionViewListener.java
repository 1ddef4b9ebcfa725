/*
 * Implements every CollectionManager.Listener callback with an empty body, so a subclass overrides
 * only the callbacks it cares about and all the others silently ignore their arguments.
 */
package com.dorvotro.models.collection;

/**
 * Boilerplate default implementation to reduce the amount of
 * unnecessary override methods.
 */
public class NoopCollectionViewListener implements CollectionManager.Listener {
    @Override
    public void onCollectionChanged(String collectionId, WhatChanged whatChanged, CollectionItemHash[] itemHashes) {

    }

    @Override
    public void onCollectionListChanged(String[] collectionIds) {

    }

    @Override
    public void onCollectionItemChanged(String collectionId, CollectionItemHash collectionItemHash) {

    }

    @Override
    public void onDatabaseError(Throwable e) {

    }

    @Override
    public void onDatabaseError(Throwable e, String docId) {

    }

    @Override
    public void onSignOut() {

    }

    @Override
    public void hideSpinner() {

    }
}
