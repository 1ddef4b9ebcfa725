package com.dorvotro.models.couch;

import com.dorvotro.utils.ids.AbstractTypedId;

/**
 * Strongly typed couch document id.
 */
public final class CouchDocId extends AbstractTypedId {
    /**
     * Typed wrapper, so a document id is not passed where another kind of id is expected.
     */
    public CouchDocId(String id) {
        super(id);
    }
}
