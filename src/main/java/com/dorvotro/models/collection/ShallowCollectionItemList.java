/*
 * Item list for shallow collections that keeps only a set of CollectionItemHash values built from
 * each item's ID and type. It can start empty, be parsed from document item maps, or copy the
 * hashes of any other item list, and the add, remove and contains operations all act on that one
 * set.
 */
package com.dorvotro.models.collection;

import com.dorvotro.models.couch.CouchDocumentUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An item list stored on a shallow collection to be more performant through
 * storing only the information necessary to identify an item via hash.
 */
class ShallowCollectionItemList extends AbstractCollectionItemList {

    /**
     * Being a set, an item with the same ID and type is held at most once, so getItemCount counts
     * distinct hashes.
     */
    private final Set<CollectionItemHash> mItemHashes;

    private ShallowCollectionItemList() {
        mItemHashes = newSet();
    }

    private ShallowCollectionItemList(List<Map<String, Object>> couchItems) {
        mItemHashes = newSet();
        for(Map<String, Object> itemDoc : couchItems) {
            // Missing ID or type keys are read as empty strings, so a malformed entry still adds a
            // hash instead of failing.
            final String id = CouchDocumentUtils.getStringOrEmpty(itemDoc, CollectionItem.DocumentKey.itemId);
            final CollectionItemType type = CollectionItemType.fromString(CouchDocumentUtils.getStringOrEmpty(itemDoc, CollectionItem.DocumentKey.itemType));
            mItemHashes.add(CollectionItemHash.newInstance(id, type));
        }
    }

    private ShallowCollectionItemList(AbstractCollectionItemList otherList) {
        final Set<CollectionItemHash> otherHashes = otherList.getItemHashes();
        // Copies the other list's hashes into a new set, so later adds or removes on either list
        // do not affect the other.
        mItemHashes = newSet(otherHashes);
    }

    private static Set<CollectionItemHash> newSet(Set<CollectionItemHash> setToCopy) {
        Set<CollectionItemHash> set = newSet();
        set.addAll(setToCopy);
        return set;
    }

    static ShallowCollectionItemList newEmptyInstance() {
        return new ShallowCollectionItemList();
    }
    static ShallowCollectionItemList newInstanceFromDocProps(List<Map<String, Object>> items) {
        // A null item list from the document gives an empty list.
        if(items != null) {
            return new ShallowCollectionItemList(items);
        } else {
            return newEmptyInstance();
        }
    }
    static ShallowCollectionItemList newCopiedInstance(AbstractCollectionItemList otherList) {
        if (otherList != null) {
            return new ShallowCollectionItemList(otherList);
        } else {
            return newEmptyInstance();
        }
    }

    @Override
    int getItemCount() {
        return mItemHashes.size();
    }

    @Override
    List<Map<String, Object>> toProperties() {
        // Returns a new empty list each time, so a shallow list contributes no item entries when
        // its collection is written to properties.
        return new ArrayList<>();
    }

    @Override
    Set<CollectionItemHash> getItemHashes() {
        // Returns the internal set itself, so changes made through the returned set change this
        // list.
        return mItemHashes;
    }

    @Override
    boolean containsItem(CollectionItemHash otherHash) {
        return mItemHashes.contains(otherHash);
    }

    @Override
    void addNewItem(CollectionItem item) {
        // Only the item's hash is kept; the rest of the CollectionItem is discarded.
        mItemHashes.add(item.getHash());
    }

    @Override
    void removeItem(CollectionItemHash hash) {
        mItemHashes.remove(hash);
    }
}
