/*
 * Lists the kinds of item a collection can hold. It parses them case-insensitively from stored
 * text with NULL as the fallback, writes them in lower case, and supplies each type's suffix for
 * item hashes.
 */
package com.dorvotro.models.collection;

import com.dorvotro.utils.PojoUtils;

/**
 * Union type of possibly collectable datatypes.
 */
public enum CollectionItemType {
    NULL, ARTICLE;

    static final CollectionItemType[] VALUES = values();

    public static CollectionItemType fromString(String value) {
        for (CollectionItemType itemType : values()) {
            if (itemType.name().equalsIgnoreCase(value)) {
                return itemType;
            }
        }

        return NULL;
    }

    public boolean isNull() {
        return this == NULL;
    }

    public String toCouchDocumentString() {
        return PojoUtils.toEnglishLowerCase(name());
    }

    String itemHashContribution() {
        if (this == ARTICLE) {
            return "";
        } else {
            return name();
        }
    }
}
