package com.dorvotro.models.bookshelf;

import com.dorvotro.models.core.journal.IssueId;
import com.dorvotro.models.core.journal.JournalId;
import com.dorvotro.models.couch.CouchDocumentKeys;
import com.dorvotro.models.couch.CouchDocumentUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * A read/unread record of one article, stored as the document "article-&lt;sync id&gt;" of type
 * "article". It is unread until markedRead is true.
 */
public final class UnreadDoc {

    static final String COUCH_DOC_TYPE = "article";
    static final String COUCH_DOC_ID_PREFIX = "article-";

    private final JournalId mJournalId;
    private final String mIssueId;
    private final boolean mMarkedRead;

    private UnreadDoc(Map<String, Object> couchDocProperties) {
        mJournalId = new JournalId(CouchDocumentUtils.getStringOrEmpty(couchDocProperties, DocumentKey.journal.name()));
        mIssueId = CouchDocumentUtils.getStringOrEmpty(couchDocProperties, DocumentKey.issue.name());
        mMarkedRead = CouchDocumentUtils.isTrue(couchDocProperties, DocumentKey.markedRead.name());
    }

    static UnreadDoc newInstanceFromExistingDoc(Map<String, Object> couchDocProperties) {
        return new UnreadDoc(couchDocProperties);
    }

    JournalId journalId() {
        return mJournalId;
    }

    boolean isInIssue(JournalId journalId, IssueId issueId) {
        return mJournalId.equals(journalId) && mIssueId.equals(issueId.raw());
    }

    boolean isUnread() {
        return !mMarkedRead;
    }

    /**
     * The properties of a new record of an article read before any record of it existed.
     */
    static Map<String, Object> newReadDocProperties(JournalId journalId, IssueId issueId) {
        Map<String, Object> properties = new HashMap<>();
        properties.put(CouchDocumentKeys.TYPE, COUCH_DOC_TYPE);
        properties.put(DocumentKey.journal.name(), journalId.raw());
        properties.put(DocumentKey.issue.name(), issueId.raw());
        properties.put(DocumentKey.viewCount.name(), 0);
        return markedRead(properties);
    }

    /**
     * Returns a copy marked read now, with one more view counted.
     */
    static Map<String, Object> markedRead(Map<String, Object> couchDocProperties) {
        Map<String, Object> properties = new HashMap<>(couchDocProperties);
        String now = CouchDocumentUtils.getFormattedCurrentDate();
        properties.put(DocumentKey.markedRead.name(), true);
        properties.put(DocumentKey.viewedAt.name(), now);
        properties.put(DocumentKey.viewCount.name(), CouchDocumentUtils.getIntOrZero(properties, DocumentKey.viewCount.name()) + 1);
        properties.put(DocumentKey.metadataUpdated.name(), now);
        return properties;
    }

    /**
     * Each constant's name() is a key of the article document.
     */
    public enum DocumentKey {
        journal,
        issue,
        markedRead,
        viewedAt,
        viewCount,
        metadataUpdated,
    }
}
