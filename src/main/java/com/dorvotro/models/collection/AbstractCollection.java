package com.dorvotro.models.collection;

import com.dorvotro.models.core.journal.Article;
import com.dorvotro.models.couch.AbstractTopLevelUserInfoModel;
import com.dorvotro.models.couch.CouchDocumentUtils;
import com.dorvotro.models.couch.RequiredMapKey;
import com.dorvotro.utils.PojoUtils;
import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import org.apache.commons.lang.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A collection of items, which can be extended by a {@link DeepCollection}
 * (if you want to load the collection items immediately and store them in memory)
 * or a {@link ShallowCollection} (if you don't).
 */
public abstract class AbstractCollection<
        T_CollectionDepth extends AbstractCollection,
        T_CollectionItemList extends AbstractCollectionItemList>
        extends AbstractTopLevelUserInfoModel {
    public static final String COUCH_DOC_TYPE = "collection";
    /**
     * Every collection document id starts with "collection-", and the start key equals that
     * prefix, so a key range query returns exactly the collection documents.
     */
    static final String COUCH_DOC_ID_PREFIX = COUCH_DOC_TYPE + "-";
    static final String COUCH_QUERY_START_KEY = COUCH_DOC_ID_PREFIX;
    static final String COUCH_QUERY_END_KEY = COUCH_DOC_ID_PREFIX + '\uFFFE'; // a very large character by default.
    protected static final CollectionItemHash[] EMPTY_HASH_ARRAY = {};
    /**
     * Evaluates to "collection-general".
     */
    public static final String COUCH_GENERAL_COLLECTION_ID = newDocId("general");

    private final String mDocumentId;
    private final String mName;
    private final String mDescription;
    private final String mDateCreated;
    private final T_CollectionItemList mItemList;
    private final boolean mIsDeleted;

    /**
     * Builds an instance with only an id and a deleted flag; name, description and creation date
     * are empty, the item list is empty, and no unknown properties are carried over.
     */
    protected AbstractCollection(String documentId, boolean isDeleted) {
        mDocumentId = documentId;
        mName = StringUtils.EMPTY;
        mDescription = StringUtils.EMPTY;
        mDateCreated = StringUtils.EMPTY;
        mItemList = newEmptyItemList();
        mIsDeleted = isDeleted;
    }

    /**
     * Any missing string key becomes an empty string, and a missing items list becomes an empty
     * item list.
     */
    protected AbstractCollection(Map<String, Object> props) {
        super(props);
        mDocumentId = CouchDocumentUtils.getStringOrEmpty(props, "_id");
        mName = CouchDocumentUtils.getStringOrEmpty(props, DocumentKey.name);
        mDescription = CouchDocumentUtils.getStringOrEmpty(props, DocumentKey.description);
        mDateCreated = CouchDocumentUtils.getStringOrEmpty(props, DocumentKey.dateCreated);
        mIsDeleted = CouchDocumentUtils.isTrue(props, "_deleted");

        List<Map<String, Object>> itemCollections = CouchDocumentUtils.getListOrEmpty(props, DocumentKey.items);
        mItemList = newItemListFromDocProps(itemCollections);
    }

    /**
     * A brand new collection: its creation date is the current time and it is never marked
     * deleted.
     */
    protected AbstractCollection(String newCollectionId, String newName, String newDescription) {
        mDocumentId = newCollectionId;
        mName = newName;
        mDescription = newDescription;

        mDateCreated = CollectionUtils.getFormattedCurrentDate();
        mItemList = newEmptyItemList();
        mIsDeleted = false;
    }

    /**
     * Creates a new {@link DeepCollection} representing a merger of the two supplied collections' items.
     * Only the metadata from {@param masterCopy} will be used.
     */
    protected AbstractCollection(DeepCollection masterCopy, DeepCollection copyToDelete) {
        mDocumentId = masterCopy.getDocumentId();
        mName = masterCopy.getName();
        mDescription = masterCopy.getDescription();
        mDateCreated = masterCopy.getDateCreated();
        // This is cast to DeepCollection, so only a DeepCollection subclass may call this
        // constructor.
        mItemList = (T_CollectionItemList) DeepCollectionItemList.newMergedInstance((DeepCollection) this, masterCopy.getItemList(), copyToDelete.getItemList());
        mIsDeleted = false;
        // don't use putIfAbsent()
        // we're forcing this collections props to be "dominant",
        // so it's important to do it in this order, since we overwrite always.
        mUnknownProperties.putAll(copyToDelete.mUnknownProperties);
        mUnknownProperties.putAll(masterCopy.mUnknownProperties);
    }

    /**
     * Creates a copy of the supplied collection with a different
     * name and description. Also supports marking the copy as deleted.
     */
    protected AbstractCollection(AbstractCollection otherCopy, String newName, String newDescription, boolean newDeleted) {
        // The document id and creation date are kept from the source; only name, description and
        // the deleted flag change.
        mDocumentId = otherCopy.getDocumentId();
        mName = newName;
        mDescription = newDescription;
        mDateCreated = otherCopy.getDateCreated();
        mItemList = newItemListCopy(otherCopy.getItemList());
        mIsDeleted = newDeleted;
        mUnknownProperties.putAll(otherCopy.mUnknownProperties);
    }

    protected CollectionManager manager() {
        return CollectionManager.get();
    }

    /**
     * Replicates the database from the server and requests any missing item metadata.
     */
    public void refreshRemoteData() {
        // Replication is skipped when there is no manager, but the metadata request is sent either
        // way, with the NULL sentinel.
        if (null != manager())
            manager().databaseDelegate().replicateFromServer();
        sendRequestForMetadataIfNeeded(DeepCollection.NULL);
    }

    /**
     * Calling this method with a given DeepCollection will cause it to be populated
     * with metadata for each of its collection items, and the listeners for that
     * DeepCollection will eventually be notified with the new info.
     * <p/>
     * This request may fail for a variety of reasons and it is not guaranteed to be prompt.
     * Clients are responsible to handle this.
     */
    protected abstract void sendRequestForMetadataIfNeeded(DeepCollection copy);

    protected T_CollectionItemList getItemList() {
        return mItemList;
    }

    /**
     * Ownership means the manager holds this exact instance, not just one with the same id.
     * Unowned copies are neither saved nor announced to listeners.
     */
    boolean isOwnedByManager() {
        return null == manager()
                ? false
                : manager().hasExactCollectionInstance(this);
    }

    public int getItemCount() {
        return mItemList.getItemCount();
    }

    /**
     * @return true if this collection contains the given collection item.
     */
    public boolean containsItem(CollectionItem item) {
        return containsItem(item.getHash());
    }

    public boolean containsAllItems(Set<CollectionItem> items) {
        for (CollectionItem item : items) {
            if (!containsItem(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return true if this collection contains the item represented by the given API ID and collection item type.
     */
    public boolean containsItem(String itemApiId, CollectionItemType type) {
        return containsItem(CollectionItemHash.newInstance(itemApiId, type));
    }

    /**
     * @return true if this collection contains the given collection item hash.
     */
    public boolean containsItem(CollectionItemHash hash) {
        return mItemList.containsItem(hash);
    }

    public boolean isFull() {
        return mItemList.isFull();
    }

    public boolean hasRoomForMoreItems() {
        return !isFull();
    }

    /**
     * All or nothing: returns the count of items not already present only if all of them fit;
     * otherwise 0. With 48 items, a limit of 50 and 3 offered items of which 1 is present, 2 are
     * new and 48 + 2 ≤ 50, so the result is 2. With 4 new items the result is 0. Without a manager
     * it is always 0.
     */
    private int getNumberWhichWouldBeAdded(Set<CollectionItem> newItems) {
        CollectionManager manager = manager();
        if (null != manager) {
            int numNewItems = 0;
            for (CollectionItem item : newItems) {
                if (!containsItem(item)) {
                    numNewItems++;
                }
            }
            int maxItemCount = manager.appDelegate().maxItemCountPerCollection();
            return (getItemCount() + numNewItems) <= maxItemCount
                    ? numNewItems
                    : 0;
        } else {
            return 0;
        }
    }

    /**
     * @return true if we have space in our collection for a new item.
     */
    public boolean canAdd(CollectionItem item) {
        return canAddAll(Sets.newHashSet(item));
    }

    /**
     * @return true if we have space in our collection for any or all of the new item.
     */
    public boolean canAddAllOrSome(Set<CollectionItem> newItems) {
        // Because the count is all or nothing, this is true only when every new item fits and at
        // least one is not yet present.
        return getNumberWhichWouldBeAdded(newItems) > 0;
    }


    /**
     * @return true if we have space in our collection for all of the new items.
     */
    public boolean canAddAll(Set<CollectionItem> newItems) {
        // An empty set gives 0 == 0, so it is always accepted. A set whose items are all already
        // present gives 0 only when it is also empty.
        return getNumberWhichWouldBeAdded(newItems) == newItems.size();
    }

    public String getName() {
        return mName;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getDateCreated() {
        return mDateCreated;
    }

    @Override
    public String getDocumentId() {
        return mDocumentId;
    }

    public boolean isDeleted() {
        return mIsDeleted;
    }

    /**
     * @return true if the provided data structure cannot hold any data of its own.
     */
    public static boolean isNull(AbstractCollection collection) {
        // The NULL sentinels of both subclasses count as null, just like a plain null reference.
        return null == collection || collection == DeepCollection.NULL || collection == ShallowCollection.NULL;
    }

    public static boolean isNotNull(AbstractCollection collection) {
        return !isNull(collection);
    }


    /* ====================== IMPLEMENTATION - ADDING STUFF======================================= */


    /**
     * Adds the given items to the collection.
     *
     * @param items the new items.
     */
    public void addItems(List<CollectionItem> items) {
        // Update dates to reflect order gathered
        items = updateDatesToCurrent(items);

        // If the items do not all fit, nothing is added and no save or notification happens.
        if (canAddAll(Sets.newHashSet(items))) {
            for (CollectionItem item : items) {
                if (CollectionItem.isNotNull(item)) {
                    mItemList.addNewItem(item);
                }
            }
        } else {
            return;
        }

        // Metadata is cached only for collections the manager owns.
        if (isOwnedByManager()) {
            manager().appDelegate().putMetadataIntoCache(items);
        }
        onInMemoryItemListChanged(CollectionModification.additions(items), CollectionUtils.itemsToHashes(items));
    }

    /**
     * Some collection items may have the same date added. This updates the dates, adding miliseconds
     * to the current time as it iterates through the list to force uniqueness in sort order.
     * @param dateUnsortedCollectionList - not necessarily unique dates.
     * @return copies of the items with unique, increasing added dates.
     */
    private static List<CollectionItem> updateDatesToCurrent(List<CollectionItem> dateUnsortedCollectionList) {
        List<CollectionItem> dateSortedCollectionList = new ArrayList<>();
        if (null != dateUnsortedCollectionList) {
            long date = PojoUtils.currentTimeMillis();
            for (CollectionItem item : dateUnsortedCollectionList) {
                CollectionItem newItem = item.cloneWithNewAddedAtDate(new Date(date));
                dateSortedCollectionList.add(newItem);
                // Increment by one millisecond to guarantee order
                ++date;
            }
        }
        return dateSortedCollectionList;
    }

    public void addItems(Set<CollectionItem> newItems) {
        addItems(Lists.newArrayList(newItems));
    }

    public void addItems(CollectionItem[] newItems) {
        addItems(Arrays.asList(newItems));
    }

    public void addItem(CollectionItem newItem) {
        List<CollectionItem> newItems = new ArrayList<>();
        newItems.add(newItem);
        addItems(newItems);
    }


    /* ====================== IMPLEMENTATION - REMOVING STUFF ===================================== */


    /**
     * Removes the supplied item from this collection.
     */
    public void removeItem(CollectionItemHash item) {
        removeItems(Lists.newArrayList(item));
    }

    /**
     * Removes the supplied items from this collection.
     */
    public void removeItems(Set<CollectionItemHash> newItems) {
        removeItems(Lists.newArrayList(newItems));
    }

    /**
     * Removes the supplied items from this collection.
     */
    public void removeItems(List<CollectionItemHash> newItems) {
        for (CollectionItemHash itemHash : newItems) {
            if (null != itemHash) {
                // The item is removed from this list before the any-collection check, so this
                // collection no longer counts as holding it.
                mItemList.removeItem(itemHash);

                if (isOwnedByManager()) {
                    if (!manager().hasItemInAnyCollection(itemHash)) {
                        // cleanup metadata cache, to free up space.
                        manager().appDelegate().deleteMetadataFromCache(itemHash);
                    }
                }
            }
        }
        // Listeners receive every hash passed in, including ones that were not present in the
        // collection.
        CollectionItemHash[] changedItems = new CollectionItemHash[newItems.size()];
        newItems.toArray(changedItems);
        onInMemoryItemListChanged(CollectionModification.removals(newItems), changedItems);
    }

    /**
     * Called after the in-memory item list changed: if this collection is owned by the manager,
     * it is saved to disk and the listeners are informed.
     */
    protected void onInMemoryItemListChanged(CollectionModification modification, CollectionItemHash[] itemsChanged) {
        // The collection is saved before listeners are told, and only when the manager owns it.
        // NoOp changes are reported as metadata-only; a change to a single item gets an item-level
        // event; anything else is reported as possibly everything.
        if (isOwnedByManager()) {
            manager().databaseDelegate().saveCollectionToDiskThroughAsyncUpdate(getDocumentId(), modification);

            if (modification instanceof CollectionModification.NoOp) {
                CollectionManager.Listener.WhatChanged changes = CollectionManager.Listener.WhatChanged.JUST_THE_COLLECTION_METADATA;
                manager().dispatcher().onCollectionChanged(getDocumentId(), changes, itemsChanged);
            } else if (modification.affectsOneIndividualItem()) {
                CollectionItemHash itemAffected = modification.getItemAffected();
                manager().dispatcher().onCollectionItemChanged(getDocumentId(), itemAffected);
            } else {
                CollectionManager.Listener.WhatChanged changes = CollectionManager.Listener.WhatChanged.POSSIBLY_EVERYTHING;
                manager().dispatcher().onCollectionChanged(getDocumentId(), changes, itemsChanged);
            }
        }
    }

    /**
     * @return true if the current collection has any of the given items.
     */
    public boolean hasAnyItem(Set<CollectionItem> newItems) {
        for (CollectionItem item : newItems) {
            if (hasItem(item.getId(), item.getType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if the supplied article is in this collection.
     */
    public boolean hasItem(Article article) {
        CollectionItemHash hash = CollectionItemHash.newInstance(CollectionUtils.getItemId(article), CollectionItemType.ARTICLE);
        return mItemList.containsItem(hash);
    }

    /**
     * @return true if the supplied collection item is in this collection.
     */
    public boolean hasItem(String myApiId, CollectionItemType type) {
        return mItemList.containsItem(CollectionItemHash.newInstance(myApiId, type));
    }


    /* ====================== IMPLEMENTATION - OTHER ============================================== */


    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(getClass().getSimpleName());
        helper.add("_id", getDocumentId());
        helper.add(DocumentKey.name.name(), getName());
        helper.add("num items", getItemCount());
        return helper.toString();
    }



    /**
     * Assembles a Document ID for a new collection.
     *
     * @param coreValue a unique value that will distinguish the collection.
     * @return a new value.
     */
    static String newDocId(String coreValue) {
        return COUCH_DOC_ID_PREFIX + coreValue;
    }


    protected abstract ShallowCollection toShallow();

    protected abstract T_CollectionItemList newEmptyItemList();

    protected abstract T_CollectionItemList newItemListFromDocProps(List<Map<String, Object>> itemCollections);

    protected abstract T_CollectionItemList newItemListCopy(AbstractCollectionItemList otherItemList);

    protected abstract T_CollectionDepth newCopyWithNewMetadata(String newName, String newDescription);

    public DeepCollection asDeepOrNull() {
        // Returns the DeepCollection.NULL sentinel instead of null, so callers can test the result
        // with isNull.
        return this instanceof DeepCollection
                ? (DeepCollection) this
                : DeepCollection.NULL;
    }

    @Override
    protected RequiredMapKey[] getRequiredKeys() {
        // Every DocumentKey constant writes its value, so all of these keys are present in a saved
        // document.
        return DocumentKey.values();
    }

    enum DocumentKey implements RequiredMapKey<AbstractCollection> {
        type {
            @Override
            public void addToProperties(AbstractCollection collection, Map<String, Object> properties) {
                properties.put(name(), COUCH_DOC_TYPE);
            }
        },

        name {
            @Override
            public void addToProperties(AbstractCollection collection, Map<String, Object> properties) {
                properties.put(name(), collection.getName());
            }
        },

        description {
            @Override
            public void addToProperties(AbstractCollection collection, Map<String, Object> properties) {
                properties.put(name(), collection.getDescription());
            }
        },

        dateCreated {
            @Override
            public void addToProperties(AbstractCollection collection, Map<String, Object> properties) {
                properties.put(name(), collection.getDateCreated());
            }
        },

        owner {
            @Override
            public void addToProperties(AbstractCollection collection, Map<String, Object> properties) {
                // The owner is always written as an empty string, whatever the document held
                // before.
                properties.put(name(), StringUtils.EMPTY);
            }
        },

        items {
            @Override
            public void addToProperties(AbstractCollection collection, Map<String, Object> properties) {
                // Only a DeepCollection holds its items in memory. Other kinds keep any items
                // value already in the map, or write an empty list, so the key is always present.
                if (collection instanceof DeepCollection) {
                    List<Map<String, Object>> itemList = (List<Map<String, Object>>) ((AbstractCollection) collection).mItemList.toProperties();

                    properties.put(name(), itemList);
                }
                // fall back to a blank collection if none is already turned in.
                else if (!properties.containsKey(name())) {
                    properties.put(name(), new ArrayList<>());
                }
            }
        },
        $schema {
            @Override
            public void addToProperties(AbstractCollection collection, Map<String, Object> properties) {
                properties.put("$schema", "http://vendor.example/jsonSchemas/couch-collection/1");
            }
        },

    }
}
