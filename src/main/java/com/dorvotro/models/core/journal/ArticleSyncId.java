/*
 * Typed wrapper for an article sync id; the input passes through
 * CouchDocumentUtils.stripUnreadDocIdPrefix, and toCouchUnreadDocId rebuilds the doc id by
 * prefixing "article-".
 */
package com.dorvotro.models.core.journal;

import com.dorvotro.models.couch.CouchDocumentUtils;
import com.dorvotro.utils.ids.AbstractTypedId;

public final class ArticleSyncId extends AbstractTypedId {

    public ArticleSyncId(final String artileSyncId) {
        super(CouchDocumentUtils.stripUnreadDocIdPrefix(artileSyncId));
    }

    public String toCouchUnreadDocId() {
        return "article-" + raw();
    }
}
