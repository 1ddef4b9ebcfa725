/*
 * Repairs conflicting revisions of CouchDB documents and builds a query that also returns deleted
 * documents. For unread-article documents, one pass over the conflicting revisions picks a winner
 * by metadataUpdated and gathers the latest viewedAt, its viewCount and whether any revision was
 * marked read. A second pass then deletes every losing revision and, when needed, writes the
 * merged read state onto a child of the winner. For pending-notification documents the current
 * revision is kept and the others are deleted. Every save goes through trySaving, so one failed
 * save does not stop the rest.
 */
package com.dorvotro.models.couch;

import com.dorvotro.models.bookshelf.UnreadDoc;
import com.dorvotro.models.notifications.DefaultNotificationManagerDatabaseDelegate;
import com.dorvotro.models.notifications.NewUnreadsPerJournal;
import com.dorvotro.utils.Logger;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.SavedRevision;
import com.couchbase.lite.UnsavedRevision;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class CouchCleanups {
    // NOT instantiable.
    private CouchCleanups() {
    }

    /**
     * True only when the row has a document, that document is deleted, and its id starts with
     * "article-"; a missing document or id gives false.
     */
    public static boolean isDeletedArticle(QueryRow row) throws CouchbaseLiteException {
        if (row.getDocument() == null) {
            return false;
        }
        if (row.getDocument().isDeleted()) {
            String id = row.getDocumentId();
            if (id == null) {
                return false;
            }
            if (id.startsWith("article-")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rows from this all-documents query include deleted documents, so they can be checked with
     * isDeletedArticle.
     */
    public static Query newDeletedDocsQuery(Database db) {
        Query query = db.createAllDocumentsQuery();
        query.setAllDocsMode(Query.AllDocsMode.INCLUDE_DELETED);
        return query;
    }

    /**
     * If required, resolves any conflicts for article-xxxxxxxx documents. The document to be
     * preferred is that which has the most recent 'metadataUpdated' timestamp.
     *
     * @param doc The {@link com.couchbase.lite.Document} that may be in need of some clean up.
     * @throws CouchbaseLiteException
     */
    public static void resolveUnreadArticleConflictIfNeeded(Document doc, String docId) throws CouchbaseLiteException {
        List<SavedRevision> revs = doc.getConflictingRevisions();
        int numRevisions = revs.size();

        if (numRevisions <= 1) {
            return;
        }

        SavedRevision currentRevision = doc.getCurrentRevision();

        SavedRevision winningDoc = null;
        Date latestUpdatedDate = CouchDocumentUtils.getEpochStartDate();
        String latestViewedDate = "";
        Date latestParsedViewedDate = CouchDocumentUtils.getEpochStartDate();
        int latestViewCount = 0;
        boolean containsMarkedRead = false;

        for (SavedRevision rev : revs) {
            Map<String, Object> props = rev.getProperties();
            Date updated = CouchDocumentUtils.getDateOrEpochStart(props, UnreadDoc.DocumentKey.metadataUpdated.name());
            long compare = updated.getTime() - latestUpdatedDate.getTime();
            // Evaluated as (current && compare >= 0) || compare > 0: a newer metadataUpdated wins,
            // and the current revision also wins a tie. Example: if no revision has
            // metadataUpdated, all dates are the epoch and only the current revision is picked; if
            // the current revision is not in revs, winningDoc stays null and nothing is changed.
            if ((rev == currentRevision) && (compare >= 0) || (compare > 0)) {
                winningDoc = rev;
                latestUpdatedDate = updated;
            }

            // hasValidDate is also true for a missing value, which parses as the epoch and fails
            // the strict comparison below, so only a later real timestamp replaces the recorded
            // viewedAt string and viewCount.
            if (CouchDocumentUtils.hasValidDate(props, UnreadDoc.DocumentKey.viewedAt.name())) {
                Date viewedAtDate = CouchDocumentUtils.getDateOrEpochStart(props, UnreadDoc.DocumentKey.viewedAt.name());
                if ((viewedAtDate.getTime() - latestParsedViewedDate.getTime()) > 0) {
                    latestViewedDate = CouchDocumentUtils.getStringOrEmpty(props, UnreadDoc.DocumentKey.viewedAt.name());
                    latestViewCount = CouchDocumentUtils.getIntOrZero(props, UnreadDoc.DocumentKey.viewCount.name());
                    latestParsedViewedDate = viewedAtDate;
                }
            }

            if (CouchDocumentUtils.isTrue(props, UnreadDoc.DocumentKey.markedRead.name())) {
                containsMarkedRead = true;
            }
        }

        if (winningDoc == null) {
            return;
        }

        for (SavedRevision rev : revs) {
            Map<String, Object> unsavedProps;
            Map<String, Object> props = rev.getProperties();
            Map<String, Object> winningProps = winningDoc.getProperties();

            // Each losing revision gets a child revision whose _deleted property is true, which
            // ends that branch of the conflict.
            if (rev != winningDoc) {
                UnsavedRevision unsavedRev = rev.createRevision();
                unsavedProps = unsavedRev.getProperties();
                unsavedProps.put(CouchDocumentKeys.DELETED, true);
                trySaving(unsavedRev);
                continue;
            }

            UnsavedRevision unsavedRev = rev.createRevision();

            // A viewedAt, if one exists, takes precedence over the markedRead value.
            if (StringUtils.isNotEmpty(latestViewedDate)) {
                // Only the winner reaches here. If its own viewedAt differs from the latest one
                // found, that viewedAt and its viewCount are copied onto it and markedRead is
                // forced true; either way the markedRead step below is skipped.
                String currentViewedAt = CouchDocumentUtils.getStringOrEmpty(props, UnreadDoc.DocumentKey.viewedAt.name()) ;
                if (!StringUtils.equals(latestViewedDate, currentViewedAt)) {
                    unsavedProps = unsavedRev.getProperties();
                    unsavedProps.put(UnreadDoc.DocumentKey.viewedAt.name(), latestViewedDate);
                    unsavedProps.put(UnreadDoc.DocumentKey.viewCount.name(), latestViewCount);
                    unsavedProps.put(UnreadDoc.DocumentKey.markedRead.name(), true);
                    trySaving(unsavedRev);
                }
                continue;
            }

            // With no viewedAt in any revision, markedRead is set on the winner only when some
            // revision had markedRead true and the winner does not.
            if (!containsMarkedRead) {
                continue;
            }

            if (CouchDocumentUtils.isFalse(winningProps, UnreadDoc.DocumentKey.markedRead.name())) {
                unsavedProps = unsavedRev.getProperties();
                unsavedProps.put(UnreadDoc.DocumentKey.markedRead.name(), true);
                trySaving(unsavedRev);
            }
        }
    }

    public static void resolveContentPendingNotificationDocConflictsIfNeeded(Document doc) throws CouchbaseLiteException {
        List<SavedRevision> revs = doc.getConflictingRevisions();

        if (revs == null || (revs.size() <= 1)) {
            return;
        }

        SavedRevision currentRevision = doc.getCurrentRevision();

        if (currentRevision == null) {
            return;
        }

        // Every revision other than the current one is turned into a deletion, leaving the current
        // revision as the only live branch.
        for (SavedRevision rev : revs) {
            if (currentRevision == rev) {
                continue;
            }
            deleteOldConflictingRevision(rev);
        }

        // A child revision with writeNotificationSeen applied is saved only when the current
        // revision still holds new unread entries.
        if (!NewUnreadsPerJournal.newInstanceFromExistingDocProps(currentRevision.getProperties()).isEmpty()) {
            UnsavedRevision unsavedRev = currentRevision.createRevision();
            DefaultNotificationManagerDatabaseDelegate.writeNotificationSeen(unsavedRev);
            trySaving(unsavedRev);
        }
    }

    /**
     * save(true) allows saving on top of a revision that may not be current in a conflicted
     * document. A CouchbaseLiteException is logged and not rethrown, so callers cannot tell
     * whether the save succeeded.
     */
    public static void trySaving(UnsavedRevision unsavedRev) {
        try {
            unsavedRev.save(true);
        } catch (CouchbaseLiteException e) {
            Logger.e(e);
        }
    }

    /**
     * Ends a conflicting branch by saving a deletion revision on top of rev.
     */
    public static void deleteOldConflictingRevision(SavedRevision rev) {
        UnsavedRevision emptyRev = rev.createRevision();
        emptyRev.setIsDeletion(true);
        trySaving(emptyRev);
    }
}
