/*
 * Typed string id for a library. NULL is an identity sentinel, so isNull is true only for null or
 * that instance, not for another LibraryId built from an empty string.
 */
package com.dorvotro.models.core.library;

import com.dorvotro.utils.ids.AbstractTypedId;

public final class LibraryId extends AbstractTypedId {

    public static final LibraryId NULL = new LibraryId("");

    public static boolean isNull(LibraryId id) {
        return (id == null || id == NULL);
    }

    public static boolean isNotNull(LibraryId id) {
        return !isNull(id);
    }


    public LibraryId(String id) {
        super(id);
    }

    public LibraryId(int id) {
        super(Integer.toString(id));
    }

}
