/*
 * Holds a deep collection's items in a map keyed by hash and keeps a separate list of the same
 * hashes in display order. The order is read from shared preferences, keyed by the collection's
 * document ID, when the list is built, and sort() recomputes it. Adding or removing items leaves
 * that list unchanged until sort() runs again. Metadata loads in a cycle:
 * sendRequestForMetadataIfNeeded copies loaded data from another collection, marks the remaining
 * items as loading and asks the app delegate to fetch them. The callback then stores the results
 * or errors and tells the owning DeepCollection, which notifies listeners without re-sorting.
 */
package com.dorvotro.models.collection;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorvotro.models.couch.CouchDocumentUtils;
import com.dorvotro.utils.Callback;
import com.dorvotro.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class DeepCollectionItemList extends AbstractCollectionItemList
        implements Iterable<CollectionItem> {
    private static final String SHARED_PREFS_GROUP = "collection_item_sort_orders";
    /**
     * The owner; notifications and the preferences key both go through it.
     */
    protected final DeepCollection mCollection;
    protected final Map<CollectionItemHash, CollectionItem> mItems;
    private DeepCollection.SortOrder mSortOrder = DeepCollection.SortOrder.BY_DATE_ADDED;
    /**
     * Display order of the keys of mItems, rebuilt in full by sort(). It can be stale between a
     * change to mItems and the next sort.
     */
    protected final List<CollectionItemHash> mSortedHashes = new ArrayList<CollectionItemHash>();

    private DeepCollectionItemList(DeepCollection collection) {
        mCollection = collection;
        mItems = newMap();
        // Sorting runs last in each constructor because it reads mItems. It also needs
        // CollectionManager.get() to supply a context for the preferences.
        initSorting(collection);
    }

    private DeepCollectionItemList(DeepCollection collection,
            DeepCollectionItemList sourceItemList) {
        mCollection = collection;
        mItems = newMap(sourceItemList.mItems);
        initSorting(collection);
    }

    // The order of local and remote is essential: local items win, and remote
    // items that already exist locally are skipped even if their states differ.
    private DeepCollectionItemList(DeepCollection collection,
                                   DeepCollectionItemList local,
                                   DeepCollectionItemList remote) {
        mCollection = collection;
        mItems = newMap(local.mItems);
        for (CollectionItem item : remote.mItems.values()) {
            if (local.containsItem(item)) {
                continue; // don't add that to items
            }
            mItems.put(item.getHash(), item);
        }
        initSorting(collection);
    }

    private DeepCollectionItemList(DeepCollection collection,
            List<Map<String, Object>> propertiesList) {
        mCollection = collection;
        mItems = newMap();
        for (Map<String, Object> properties : propertiesList) {
            // Entries that fail to parse are logged and dropped. When two entries share a hash,
            // the later one replaces the earlier.
            CollectionItem item = CollectionItem.newInstanceFromDocProps(properties);
            if (!item.isNull()) {
                mItems.put(item.getHash(), item);
            } else {
                Logger.e("Unable to parse collection item!");
            }
        }
        initSorting(collection);
    }

    private void initSorting(DeepCollection collection) {
        mSortOrder = DeepCollection.SortOrder.fromPrefs(prefs(), collection.getDocumentId());
        sort();
    }

    private static Map<CollectionItemHash, CollectionItem> newMap() {
        return new HashMap<CollectionItemHash, CollectionItem>();
    }

    private static Map<CollectionItemHash, CollectionItem> newMap(
            Map<CollectionItemHash, CollectionItem> initialItems) {
        Map<CollectionItemHash, CollectionItem> newMap = newMap();
        newMap.putAll(initialItems);
        return newMap;
    }

    /*
     * package
     */
    static DeepCollectionItemList newEmptyInstance(DeepCollection collection) {
        return new DeepCollectionItemList(collection);
    }

    /*
     * package
     */
    static DeepCollectionItemList newInstanceFromDocProps(
            DeepCollection collection, List<Map<String, Object>> propertiesList) {
        // A null list yields an empty list rather than failing.
        if (propertiesList != null) {
            return new DeepCollectionItemList(collection, propertiesList);
        } else {
            return newEmptyInstance(collection);
        }
    }

    /*
     * package
     */
    static DeepCollectionItemList newCopiedInstance(DeepCollection collection,
                                                    DeepCollectionItemList sourceItemList) {
        if (sourceItemList != null) {
            return new DeepCollectionItemList(collection, sourceItemList);
        } else {
            return newEmptyInstance(collection);
        }
    }

    /*
     * package, returns new instance
     */
    static DeepCollectionItemList newMergedInstance(DeepCollection collection,
                                                    DeepCollectionItemList one,
                                                    DeepCollectionItemList two) {
        DeepCollectionItemList result;
        // If one list is missing, the result is the other list; if both are missing, it is empty.
        if (one != null || two != null) {
            if (one == null) {
                result = newCopiedInstance(collection, two);
            } else if (two == null) {
                result = newCopiedInstance(collection, one);
            } else {
                result = new DeepCollectionItemList(collection, one, two);
            }
        } else {
            result = newEmptyInstance(collection);
        }
        return result;
    }

    private DeepCollection collection() {
        return mCollection;
    }

    private void letCollectionKnowThatItemDataChanged() {
        collection().onInMemoryItemListChangedDueToItemDataOrSortingOnly();
    }

    /*
     * package
     */
    @Override
    int getItemCount() {
        return mItems.size();
    }

    /*
     * package
     */
    @Override
    void addNewItem(CollectionItem newItem) {
        // A null item, or an item whose hash is already present, is logged and ignored, so an
        // existing item is never overwritten here. mSortedHashes is not updated.
        if (CollectionItem.isNotNull(newItem)) {
            if (!containsItem(newItem)) {
                mItems.put(newItem.getHash(), newItem);
            } else {
                Logger.e("Couldn't add " + newItem.toString()
                        + " cause we already have one!");
            }
        } else {
            Logger.e("Couldn't add null item to collection.");
        }
    }

    /*
     * package
     */
    @Override
    List<Map<String, Object>> toProperties() {
        List<CollectionItem> allItems = allItemsAsList();

        // Always sort in the same order, by raw hash, so the stored order is stable.
        Collections.sort(allItems, new Comparator<CollectionItem>() {
            @Override
            public int compare(CollectionItem lhs, CollectionItem rhs) {
                // Because the comparison ignores case, raw hashes that differ only in letter case
                // keep their relative map order.
                return lhs.getHash().raw().compareToIgnoreCase(rhs.getHash().raw());
            }
        });

        return CouchDocumentUtils.toProperties(allItems, CollectionItem.DocumentKey.values());
    }

    @Override
    Set<CollectionItemHash> getItemHashes() {
        // Returns the map's live key set, so it reflects later changes, and removing from it
        // removes items.
        return mItems.keySet();
    }

    /*
     * package
     */
    @Override
    boolean containsItem(CollectionItemHash itemHash) {
        // The hash counts as contained only if the key is present and its value is non-null.
        return mItems.containsKey(itemHash) && mItems.get(itemHash) != null;
    }

    /*
     * package
     */
    @Override
    void removeItem(CollectionItemHash itemHash) {
        // Removing an unknown hash does nothing. A removed hash stays in mSortedHashes until the
        // next sort.
        mItems.remove(itemHash);
    }

    /*
     * package
     */
    CollectionItem getItem(CollectionItemHash itemHash) {
        CollectionItem result = mItems.get(itemHash);
        // Unknown hashes give CollectionItem.NULL instead of null, which the SortOrder comparators
        // rely on.
        return result == null ? CollectionItem.NULL : result;
    }

    void replace(CollectionItem item) {
        // Only updates an existing entry, so this can never add an item, and the key set and
        // mSortedHashes stay as they were.
        if (containsItem(item.getHash())) {
            mItems.put(item.getHash(), item);
        }
    }

    private List<CollectionItem> allItemsAsList() {
        List<CollectionItem> result = new ArrayList<CollectionItem>();
        result.addAll(mItems.values());
        return result;
    }

    private List<CollectionItemHash> getAllItemsThatNeedLoading() {
        List<CollectionItemHash> result = new ArrayList<CollectionItemHash>();

        // Walks in display order, so the request lists hashes in the order the user sees them.
        // Each item that needs metadata is swapped for a copy in METADATA_LOADING before the
        // request is sent.
        for (CollectionItemHash hash : mSortedHashes) {
            CollectionItem item = getItem(hash);
            if (CollectionItem.isNotNull(item)) {
                if (item.getItemData().getState().shouldSendRequestForMetadata()) {
                    result.add(item.getHash());
                    item = item.cloneWithNewData(CollectionItemData.METADATA_LOADING_INSTANCE);
                    replace(item);
                }
            }
        }

        // Notify listeners that items are now loading.
        if (result.size() > 0) {
            letCollectionKnowThatItemDataChanged();
        }

        return result;
    }

    private void populateItemDataFromExistingCollection(
            DeepCollection existingCollection) {
        // NULL does nothing here, and that is what DeepCollection.onInMemoryItemListChanged
        // passes.
        if (AbstractCollection.isNotNull(existingCollection)) {
            boolean changedSomething = false;
            for (CollectionItem item : allItemsAsList()) {
                if (item.getItemData().getState().shouldSendRequestForMetadata()) {
                    CollectionItem match = existingCollection.getItem(item.getHash());
                    // Example: item A needs metadata and the existing collection has A with loaded
                    // metadata, so A takes that data and is not fetched below. A match in any
                    // other state is ignored.
                    if (CollectionItem.isNotNull(match) && match.getItemData().getState().isMetadataLoaded()) {
                        changedSomething = true;
                        item = item.cloneWithNewData(match.getItemData());
                        replace(item);
                    }
                }
            }

            if (changedSomething) {
                letCollectionKnowThatItemDataChanged();
            }
        }
    }

    void sendRequestForMetadataIfNeeded(DeepCollection collectionToUse) {
        populateItemDataFromExistingCollection(collectionToUse);
        // Without a managing owner, only the copying above happens and no fetch is made.
        if (collection().isOwnedByManager()) {
            List<CollectionItemHash> allItemsThatNeedLoading = getAllItemsThatNeedLoading();
            if (allItemsThatNeedLoading.size() > 0) {
                collection().manager().appDelegate().fetchMetadata(
                        allItemsThatNeedLoading,
                        new Callback<List<CollectionManager.AppDelegate.FetchResult>>() {

                            @Override
                            public void onSuccess(List<CollectionManager.AppDelegate.FetchResult> result) {
                                handleMetadataRequestSuccess(result);
                            }

                            @Override
                            public void onFailure(Throwable error) {
                                handleMetadataRequestFailure(error);
                            }
                        });
            }
        }
    }

    private void handleMetadataRequestSuccess(List<CollectionManager.AppDelegate.FetchResult> result) {
        for (CollectionManager.AppDelegate.FetchResult fetchResult : result) {
            CollectionItemHash itemHash = fetchResult.itemHash();
            // Results for hashes no longer in the list, for instance ones removed while the
            // request ran, are ignored.
            if (containsItem(itemHash)) {
                CollectionItem item = getItem(itemHash);
                if (CollectionItem.isNotNull(item)) {
                    item = item.cloneWithNewData(fetchResult.itemData());
                    replace(item);
                }
            }
        }
        // Only BY_JOURNAL_NAME is re-sorted here; under BY_DATE_ADDED the order is left as it was.
        if (getSortOrder() == DeepCollection.SortOrder.BY_JOURNAL_NAME) {
            sort();
        }
        // notify listeners that item data changed
        letCollectionKnowThatItemDataChanged();
    }

    private void handleMetadataRequestFailure(Throwable error) {
        Logger.e("error executing callback method" + error);
        error.printStackTrace();

        for (CollectionItem item : allItemsAsList()) {
            // Every item still loading goes to the error state, whichever request it belonged to,
            // while loaded items keep their data. Listeners are notified even when nothing
            // changed.
            if (item.getItemData().getState() == CollectionItemData.State.METADATA_LOADING) {
                item = item.cloneWithNewData(CollectionItemData.METADATA_LOAD_ERROR_INSTANCE);
                replace(item);
            }
        }

        // Notify listeners that loading items are now in the error state.
        letCollectionKnowThatItemDataChanged();
    }

    public boolean stillNeedsMetadataForSomeItems() {
        for (CollectionItem item : mItems.values()) {
            // Loading and error states also count as not loaded. An empty list gives false.
            if (!item.getItemData().getState().isMetadataLoaded()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Iterator<CollectionItem> iterator() {
        // Iterates a copied list in map order. Changes during iteration do not affect it, and
        // removing through the iterator does not remove items.
        return allItemsAsList().iterator();
    }

    public DeepCollection.SortOrder getSortOrder() {
        return mSortOrder;
    }

    /*
     * package
     */
    void setSortOrder(DeepCollection.SortOrder sortOrder) {
        mSortOrder = sortOrder;
        // Stored under the document ID with apply(), which updates memory at once and writes to
        // disk in the background. The re-sort and the notification follow.
        prefs().edit().putString(mCollection.getDocumentId(),
                mSortOrder.mSavedPrefsValue).apply();
        sort();
        letCollectionKnowThatItemDataChanged();
    }

    private SharedPreferences prefs() {
        // A private preferences group shared by every collection, with one entry per document ID.
        return
                CollectionManager.get().appDelegate().giveMeTheAndroidContext()
                        .getSharedPreferences(SHARED_PREFS_GROUP, Context.MODE_PRIVATE);
    }

    void sort() {
        mSortedHashes.clear();
        for (CollectionItemHash hash : mItems.keySet()) {
            mSortedHashes.add(hash);
        }
        // With no sort order set, the hashes stay in map iteration order.
        if (mSortOrder != null) {
            Collections.sort(mSortedHashes, new Comparator<CollectionItemHash>() {
                @Override
                public int compare(CollectionItemHash lhs, CollectionItemHash rhs) {
                    return mSortOrder.compare(
                            DeepCollectionItemList.this, lhs, rhs);
                }
            });
        }
    }

    CollectionItemHash getSortedHash(int displayedPosition) {
        // Example: with three hashes, positions 0 to 2 return a hash, while -1 and 3 return
        // CollectionItemHash.NULL.
        if (CollectionUtils.isValidArrayIndex(displayedPosition) &&
                displayedPosition < mSortedHashes.size()) {
            return mSortedHashes.get(displayedPosition);
        }
        return CollectionItemHash.NULL;
    }

}
