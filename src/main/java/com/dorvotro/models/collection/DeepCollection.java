/*
 * A collection that holds its full item list as a DeepCollectionItemList, keeping it sorted and
 * filling in item metadata as it arrives. Instances come only from the static factories, the copy
 * methods, or NULL, the sentinel for a missing collection. The overridden hooks let
 * AbstractCollection build, copy and parse item lists of the deep type. Changes flow through
 * onInMemoryItemListChanged, which re-sorts, notifies through the superclass and starts a metadata
 * request; metadata results come back through onInMemoryItemListChangedDueToItemDataOrSortingOnly.
 * SortOrder defines the two display orders and how each is stored in shared preferences.
 */
package com.dorvotro.models.collection;

import android.content.SharedPreferences;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class DeepCollection extends
        AbstractCollection<DeepCollection, DeepCollectionItemList> implements
        Iterable<CollectionItem> {

    /**
     * Sentinel with an empty name that is not deleted. Factories return it instead of null, so
     * callers compare against it rather than checking for null.
     */
    public static final DeepCollection NULL = new DeepCollection("", false);

    private DeepCollection(String name, boolean deleted) {
        super(name, deleted);
    }

    private DeepCollection(Map<String, Object> documentProperties) {
        super(documentProperties);
    }

    private DeepCollection(DeepCollection one, DeepCollection two) {
        super(one, two);
    }

    private DeepCollection(
            AbstractCollection sourceCollection,
            String newName, String newDescription, boolean deleted) {
        super(sourceCollection, newName, newDescription, deleted);
    }

    private DeepCollection(String name, String itemId, String id) {
        super(name, itemId, id);
    }

    static DeepCollection newMergedInstance(DeepCollection one, DeepCollection two) {
        return new DeepCollection(one, two);
    }

    static DeepCollection newDeletedCollection(String name) {
        return new DeepCollection(name, true);
    }

    /**
     * A null property map yields NULL instead of an empty collection.
     */
    static DeepCollection newInstanceFromExistingDoc(Map<String, Object> documentProperties) {
        if (documentProperties != null) {
            return new DeepCollection(documentProperties);
        } else {
            return NULL;
        }
    }

    static DeepCollection newInstanceForTests(String name, String itemId, String id) {
        return new DeepCollection(name, itemId, id);
    }

    @Override
    protected DeepCollectionItemList newEmptyItemList() {
        return DeepCollectionItemList.newEmptyInstance(this);
    }

    @Override
    protected DeepCollectionItemList newItemListCopy(
            AbstractCollectionItemList sourceItemList) {
        // Only a deep list can be copied; any other list type gives an empty list, so its items
        // are dropped.
        if (sourceItemList instanceof DeepCollectionItemList) {
            return DeepCollectionItemList.newCopiedInstance(this,
                    (DeepCollectionItemList) sourceItemList);
        } else {
            return newEmptyItemList();
        }
    }

    @Override
    protected DeepCollectionItemList newItemListFromDocProps(
            List<Map<String, Object>> propertiesList) {
        return DeepCollectionItemList.newInstanceFromDocProps(this, propertiesList);
    }

    public CollectionItem getItem(CollectionItemHash itemHash) {
        return getItemList().getItem(itemHash);
    }

    /**
     * Requires a manager, non-null text and at most maxMetadataStringLength characters. With
     * DefaultCollectionsAppDelegate the limit is 512, so a 513-character text is rejected.
     */
    private boolean isDescriptionValid(String newDescription) {
        return manager() != null && newDescription != null &&
                newDescription.length() <= manager().appDelegate().maxMetadataStringLength();
    }

    /**
     * Invalid text or an unknown hash makes this a silent no-op. The item is replaced with a copy
     * holding the new text, and listeners hear of it only while the manager owns this collection.
     */
    public void updateItemDescription(CollectionItemHash itemHash, String newDescription) {
        if (isDescriptionValid(newDescription) && containsItem(itemHash)) {
            CollectionItem item = CollectionItem.newInstanceWithNewDescription(getItem(itemHash),
                    newDescription);
            getItemList().replace(item);
            if (isOwnedByManager()) {
                onInMemoryItemListChanged(
                        CollectionModification.newItemDescription(itemHash, newDescription),
                        EMPTY_HASH_ARRAY);
            }
        }
    }

    @Override
    protected void sendRequestForMetadataIfNeeded(DeepCollection collectionToUse) {
        getItemList().sendRequestForMetadataIfNeeded(collectionToUse);
    }

    // Notifies listeners without re-sorting or requesting metadata again.
    void onInMemoryItemListChangedDueToItemDataOrSortingOnly() {
        // Calling super rather than this class's own onInMemoryItemListChanged is what bypasses
        // the override below. Metadata callbacks use this path.
        super.onInMemoryItemListChanged(CollectionModification.noOp(), EMPTY_HASH_ARRAY);
    }

    @Override
    protected void onInMemoryItemListChanged(CollectionModification modification,
                                             CollectionItemHash[] itemHashes) {
        // A NoOp change keeps the current order. Every other change re-sorts before listeners run,
        // so they see the new order.
        if (!(modification instanceof CollectionModification.NoOp)) {
            getItemList().sort();
        }
        super.onInMemoryItemListChanged(modification, itemHashes);
        // start loading new metadata and then call onInMemoryItemListChangedDueToItemDataOrSortingOnly() when received
        getItemList().sendRequestForMetadataIfNeeded(NULL);
    }

    @Override
    protected DeepCollection newCopyWithNewMetadata(String newName, String newDescription) {
        // Copies the items into a new collection with a new name and description, keeping the
        // deleted flag.
        return new DeepCollection(this, newName, newDescription, isDeleted());
    }

    /**
     * Uses the same constructor as newCopyWithNewMetadata but passes the current name and
     * description, so the result is an independent object with the same metadata.
     */
    public DeepCollection deepClone() {
        return new DeepCollection(this, getName(), getDescription(), isDeleted());
    }

    public boolean stillNeedsMetadataForSomeItems() {
        return getItemList().stillNeedsMetadataForSomeItems();
    }

    /**
     * Hashes not in the list are skipped, so the result can be smaller than the input; an empty
     * input gives an empty set.
     */
    public Set<CollectionItem> hashesToItems(Set<CollectionItemHash> hashes) {

        Set<CollectionItem> result = new HashSet<CollectionItem>();
        for (CollectionItemHash hash : hashes) {
            if (getItemList().containsItem(hash)) {
                CollectionItem item = getItemList().getItem(hash);
                result.add(item);
            }
        }
        return result;
    }

    /**
     * The same copy as deepClone, with the deleted flag forced on.
     */
    protected DeepCollection toDeleted() {
        return new DeepCollection(this, getName(), getDescription(), true);
    }

    @Override
    protected ShallowCollection toShallow() {
        String name = getName();
        String description = getDescription();
        return new ShallowCollection(this, name, description);
    }

    @Override
    public Iterator<CollectionItem> iterator() {
        return ((DeepCollectionItemList) getItemList()).iterator();
    }

    /**
     * Returns CollectionItemHash.NULL for an index outside the sorted list.
     */
    public CollectionItemHash getSortedHash(int index) {
        return getItemList().getSortedHash(index);
    }

    /**
     * Also stores the choice under the document ID and notifies listeners; see
     * DeepCollectionItemList.setSortOrder.
     */
    public void setSortOrder(DeepCollection.SortOrder sortOrder) {
        getItemList().setSortOrder(sortOrder);
    }

    public SortOrder getSortOrder() {
        return getItemList().getSortOrder();
    }

    /**
     * Each constant compares two hashes by looking up their items in the list. The item list sorts
     * its hashes with this compare, so a negative result puts one before two.
     */
    public enum SortOrder {
        BY_JOURNAL_NAME("by_journal_name") {
            @Override
            int compare(DeepCollectionItemList list, CollectionItemHash one,
                        CollectionItemHash two) {
                int result = 0;
                CollectionItem itemOne = list.getItem(one);
                CollectionItem itemTwo = list.getItem(two);
                String journalNameOne = itemOne.getJournalName();
                String journalNameTwo = itemTwo.getJournalName();
                // Null and empty journal names both count as empty.
                boolean oneIsEmpty = StringUtils.isEmpty(journalNameOne);
                boolean twoIsEmpty = StringUtils.isEmpty(journalNameTwo);

                if (oneIsEmpty && !twoIsEmpty) {
                    // items without a journal name sort last
                    result = 1;
                } else if (!oneIsEmpty && twoIsEmpty) {
                    result = -1;
                } else if (oneIsEmpty && twoIsEmpty) {
                    result = 0;
                } else if (journalNameOne.equals(journalNameTwo)) {
                    // Identical names fall back to the date-added order. Names that differ only in
                    // letter case are not equal here, and compareToIgnoreCase gives 0 for them, so
                    // those items tie without the date tiebreak.
                    result = BY_DATE_ADDED.compare(list, one, two);
                } else {
                    result = journalNameOne
                            .compareToIgnoreCase(journalNameTwo);
                }

                return result;
            }
        }, BY_DATE_ADDED("by_date_added") {
            @Override
            int compare(DeepCollectionItemList list, CollectionItemHash one,
                        CollectionItemHash two) {
                int result = 0;
                CollectionItem itemOne = list.getItem(one);
                CollectionItem itemTwo = list.getItem(two);
                // The test calls CollectionItem.isNull on the item itself. getItem returns
                // CollectionItem.NULL for a hash missing from the list.
                boolean dateAddedIsNullForOne = itemOne.isNull();
                boolean dateAddedIsNullForTwo = itemTwo.isNull();

                if (dateAddedIsNullForOne && !dateAddedIsNullForTwo) {
                    // null items sort last
                    result = 1;
                } else if (!dateAddedIsNullForOne && dateAddedIsNullForTwo) {
                    result = -1;
                } else if (dateAddedIsNullForOne && dateAddedIsNullForTwo) {
                    // neither matters when they're both null
                    result = 0;
                } else {
                    // newest first
                    Date dateOne = itemOne.getAddedAtDate();
                    Date dateTwo = itemTwo.getAddedAtDate();
                    // The reversed arguments give newest first: if one was added later than two,
                    // dateTwo.compareTo(dateOne) is negative and one sorts first.
                    result = dateTwo.compareTo(dateOne);
                }
                return result;
            }
        };

        /**
         * The string persisted in shared preferences. Changing it makes stored choices unreadable,
         * and fromPrefs then falls back to BY_DATE_ADDED.
         */
        final String mSavedPrefsValue;

        /*
         * package
         */
        static SortOrder fromPrefs(SharedPreferences prefs, String docId) {
            // Defaults to BY_DATE_ADDED when the document has no stored value or the stored value
            // matches no constant.
            SortOrder result = BY_DATE_ADDED;
            String savedPrefsValue = prefs.getString(docId, result.mSavedPrefsValue);
            for (SortOrder curr : values()) {
                if (curr.mSavedPrefsValue.equals(savedPrefsValue)) {
                    result = curr;
                    break;
                }
            }
            return result;
        }

        SortOrder(final String savedPrefsValue) {
            mSavedPrefsValue = savedPrefsValue;
        }

        /**
         * Position of this order in a displayed list: BY_DATE_ADDED is 0 and every other constant
         * is 1.
         */
        public int ordinalForDisplay() {
            int result;
            if (this == BY_DATE_ADDED) {
                result = 0;
            } else {
                result = 1;
            }
            return result;
        }

        /*
         * package
         */
        abstract int compare(
                DeepCollectionItemList list,
                CollectionItemHash one,
                CollectionItemHash two);
    }
}
