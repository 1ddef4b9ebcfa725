/*
 * Base for a collection's item store, keyed by CollectionItemHash; subclasses supply counting,
 * lookup, add, remove and persistence, while this class derives lookup by item from its hash.
 */
package com.dorvotro.models.collection;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stores the items of an {@link AbstractCollection}.
 */
abstract class AbstractCollectionItemList {

    protected static Set<CollectionItemHash> newSet() {
        return new HashSet<>();
    }

    protected CollectionManager manager() {
        return CollectionManager.get();
    }

    abstract int getItemCount();

    abstract Set<CollectionItemHash> getItemHashes();

    boolean isFull() {
        // Needs a manager. Equal counts to the limit count as full: with a maximum of 100, holding
        // 100 items means full.
        return getItemCount() >= manager().appDelegate().maxItemCountPerCollection();
    }

    boolean containsItem(CollectionItem item) {
        return containsItem(item.getHash());
    }

    abstract boolean containsItem(CollectionItemHash hash);

    abstract void addNewItem(CollectionItem newItem);

    abstract void removeItem(CollectionItemHash item);

    /**
     * Records the items to be persisted.
     */
    abstract List<Map<String, Object>> toProperties();
}
