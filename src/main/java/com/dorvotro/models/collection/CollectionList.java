/*
 * Keeps an in-memory list of collections, capped at a maximum count that comes from the manager's
 * app delegate. Add, remove and replace find entries by scanning document ids in order. After a
 * change they notify the manager's dispatcher, and add or replace also asks the new collection to
 * request metadata. Failures go to the manager's reportError instead of throwing. Lookups that
 * find nothing return ShallowCollection.NULL.
 */
package com.dorvotro.models.collection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class doesn't allow duplicates.
 * <p/>
 * This class implements a list of collections, and provides the logic and rules
 * for managing the list of collections.
 */
class CollectionList implements Iterable<AbstractCollection> {

    /**
     * The manager supplies the event dispatcher, the error reporting and the maximum collection
     * count.
     */
    private final CollectionManager mManager;
    private final List<AbstractCollection> mCollections;

    CollectionList(final CollectionManager manager) {

        mManager = manager;
        mCollections = new ArrayList<>();
    }

    private CollectionEventDispatcher dispatcher() {
        return mManager.dispatcher();
    }

    private void reportError(final String error) {
        mManager.reportError(error);
    }

    // Bounds Checking

    boolean isFull() {

        // The list counts as full once its size reaches or passes the maximum. For example, a
        // maximum of 10 with 10 entries is full, so the bounds-checked add does nothing.
        return getCollectionCount() >= mManager.appDelegate().maxCollectionCount();
    }

    boolean hasRoom() {

        return !isFull();
    }

    // Other Operations

    /**
     * Remove a Collection from the list by its document id.
     */
    void removeCollectionById(final String collectionDocId) {

        // The index is -1 when the id is null, empty or not present, so that case goes to the
        // error branch.
        int killIndex = getIndexOfCollectionByDocumentId(collectionDocId);
        if (CollectionUtils.isValidArrayIndex(killIndex)) {

            mCollections.remove(killIndex);
            // Listeners receive a one-element array that holds the removed id.
            dispatcher().onCollectionListChanged(new String[]{collectionDocId});
        } else {

            reportError("Tried to remove a collection that we don't have.");
        }
    }

    /**
     * Replace the Collection in the list that has the same document id.
     */
    void replaceCollection(final AbstractCollection inCollection,
                           final CollectionManager.Listener.WhatChanged whatChanged) {

        // A null input is ignored with no report, unlike an unknown id, which is reported.
        if (AbstractCollection.isNotNull(inCollection)) {

            int replaceIndex = getIndexOfCollectionByDocumentId(inCollection.getDocumentId());
            if (CollectionUtils.isValidArrayIndex(replaceIndex)) {

                replaceCollectionAtIndex(inCollection, whatChanged, replaceIndex);
            } else {
                reportError("Tried to replace a collection we don't have.");
            }
        }
    }

    /**
     * Replaces by position without comparing document ids. An out-of-range index makes getByIndex
     * return ShallowCollection.NULL.
     */
    void replaceCollectionAtIndex(final AbstractCollection inCollection,
                                  final CollectionManager.Listener.WhatChanged whatChanged,
                                  final int replaceIndex) {
        AbstractCollection oldCollection = getByIndex(replaceIndex);
        if (AbstractCollection.isNotNull(oldCollection) && AbstractCollection.isNotNull(inCollection)) {

            // Only one case is refused: a deep collection that the dispatcher has a session for,
            // being replaced by a shallow one. That case returns early, so no change event or
            // metadata request follows.
            if (oldCollection instanceof ShallowCollection) {

                if (inCollection instanceof ShallowCollection) {

                    /**
                     * Even though these are the same documentIds, we don't keep the old one because
                     * the new one likely has a more recent save date. Also, the old one could be one
                     * that was never persisted to disk.
                     */
                    mCollections.set(replaceIndex, inCollection);
                } else {

                    /**
                     * Allow a user visited deep collection replace its shallow self.
                     */
                    mCollections.set(replaceIndex, inCollection);
                }

            } else {

                if (inCollection instanceof ShallowCollection) {

                    /**
                     * If is user visiting the DeepCollection that we are attempting to replace, we
                     * do not replace it! Instead, an error is reported.
                     */
                    if (!dispatcher().hasSessionForDeepCollection(oldCollection.getDocumentId())) {

                        mCollections.set(replaceIndex, inCollection);
                    } else {

                        reportError("Cannot replace a deep collection that we're visiting with a shallow one!");
                        return;
                    }

                } else {

                    /**
                     * Otherwise all is well.
                     */
                    mCollections.set(replaceIndex, inCollection);
                }
            }

            // The event uses the new collection's id. Because replacement is by index, this id can
            // differ from the old entry's id.
            dispatcher().onCollectionChanged(inCollection.getDocumentId(), whatChanged,
                    AbstractCollection.EMPTY_HASH_ARRAY);

            // The old entry is passed as deep-or-null, so the new collection can base its metadata
            // request on what it replaced.
            inCollection.sendRequestForMetadataIfNeeded(oldCollection.asDeepOrNull());
        }
    }

    boolean canAddWithBoundsCheck(final ShallowCollection toAdd) {

        if (hasRoom()) {

            return true;
        }
        return false;
    }

    /**
     * When the list is full, the collection is dropped without an error report.
     */
    void addNewCollectionWithBoundsCheck(final ShallowCollection newCollection) {

        if (canAddWithBoundsCheck(newCollection)) {

            addNewCollection(newCollection);
        }
    }

    /**
     * Skips the maximum count, but the null and duplicate-id checks in addNewCollection still
     * apply.
     */
    void addNewCollectionWithoutBoundsCheck(final AbstractCollection newCollection) {

        addNewCollection(newCollection);
    }

    private void addNewCollection(final AbstractCollection newCollection) {

        if (AbstractCollection.isNotNull(newCollection)) {

            // Duplicates are found by document id, not by instance, so a different object with an
            // id already present is rejected.
            if (!hasCollectionForDocumentId(newCollection.getDocumentId())) {

                mCollections.add(newCollection);
                dispatcher().onCollectionListChanged(new String[]{newCollection.getDocumentId()});
                // DeepCollection.NULL is passed because no earlier version of this collection
                // existed in the list.
                newCollection.sendRequestForMetadataIfNeeded(DeepCollection.NULL);
            } else {

                reportError("Tried to add a Collection to in-memory list but we already have one!"
                        +
                        newCollection);
            }
        } else {

            reportError("Tried to add a null Collection to in-memory list!");
        }
    }

    boolean hasCollectionForDocumentId(final String docId) {

        return CollectionUtils.isValidArrayIndex(getIndexOfCollectionByDocumentId(docId));
    }

    /**
     * Compares by reference, unlike hasCollectionForDocumentId. A separate object with the same id
     * gives false.
     */
    boolean hasExactCollectionInstance(final AbstractCollection collection) {

        for (AbstractCollection currCollection : mCollections) {

            if (currCollection == collection) {

                return true;
            }
        }
        return false;
    }

    void clearEverything() {

        // Empties the list without sending any dispatcher event.
        mCollections.clear();
    }

    // Getters

    int getCollectionCount() {

        return mCollections.size();
    }

    AbstractCollection getByIndex(final int collIndex) {

        // An out-of-range index returns the NULL object, not an exception.
        if (collIndex >= 0 && collIndex < getCollectionCount()) {

            return mCollections.get(collIndex);
        }

        return ShallowCollection.NULL;
    }

    int getIndexOfCollectionByDocumentId(final String collectionDocId) {

        // A null or empty id returns -1 without scanning the list.
        if (collectionDocId != null && !collectionDocId.isEmpty()) {

            int runningCount = 0;
            for (AbstractCollection collection : mCollections) {
                // The first match in list order wins, and its position is counted by hand during
                // the for-each loop.
                if (collection.getDocumentId().equals(collectionDocId)) {
                    return runningCount;
                }
                runningCount++;
            }
        }
        return -1;
    }

    AbstractCollection getByDocumentId(final String collectionDocId) {

        int index = getIndexOfCollectionByDocumentId(collectionDocId);
        if (CollectionUtils.isValidArrayIndex(index)) {

            return getByIndex(index);
        }

        return ShallowCollection.NULL;
    }

    @Override
    public Iterator<AbstractCollection> iterator() {

        // This is the backing list's own iterator, so removing through it changes the list with no
        // dispatcher event.
        return mCollections.iterator();
    }


}
