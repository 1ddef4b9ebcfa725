/*
 * Builds the string key that identifies a collection item from its id and type, and uses it for
 * item equality and lookups. Every factory except fromRawString maps a missing id, a missing or
 * NULL type, and the null item to the shared NULL hash. Otherwise the key is the id followed by
 * the type's contribution. Equality and hashCode compare only the raw string.
 */
package com.dorvotro.models.collection;

import com.dorvotro.models.core.journal.Article;

public class CollectionItemHash {

    static final CollectionItemHash NULL = new CollectionItemHash("");


    public static CollectionItemHash fromRawString(final String itemHashRawString) {
        return new CollectionItemHash(itemHashRawString);
    }

    static CollectionItemHash newInstance(final String itemId, final CollectionItemType itemType) {

        if (itemId == null || itemId.isEmpty() || itemType == null || itemType == CollectionItemType.NULL) {
            return NULL;
        }

        // Example: id "abc" with type ARTICLE, whose contribution is empty, gives the raw key
        // "abc".
        final String itemHashRawString = itemId + itemType.itemHashContribution();
        return new CollectionItemHash(itemHashRawString);
    }

    public static CollectionItemHash newInstance(final Article article) {
        return newInstance(CollectionUtils.getItemId(article), CollectionItemType.ARTICLE);
    }

    static CollectionItemHash newInstance(final CollectionItem collectionItem) {
        if (CollectionItem.isNull(collectionItem)) {
            return NULL;
        } else {
            return newInstance(collectionItem.getId(), collectionItem.getType());
        }
    }

    private final String mRaw;

    private CollectionItemHash(final String itemHashRawString) {
        mRaw = itemHashRawString;
    }

    public String raw() {
        return mRaw;
    }

    public String getItemId() {
        // Removes every type's contribution from the raw string; for the article hash "abc"
        // nothing is removed, so "abc" comes back.
        String filteredItemHashRawString = raw();

        for(CollectionItemType collectionItemType : CollectionItemType.VALUES) {
            final String itemHashContribution = collectionItemType.itemHashContribution();
            filteredItemHashRawString = filteredItemHashRawString.replace(itemHashContribution, "");
        }

        return filteredItemHashRawString;
    }

    @Override
    public String toString() {
        return mRaw;
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof CollectionItemHash) {
            final String otherHashString = ((CollectionItemHash) object).raw();
            return raw().equals(otherHashString);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return mRaw.hashCode();
    }
}
