package com.dorvotro.models.notifications;

import com.dorvotro.app.BzApp;
import com.dorvotro.models.bookshelf.Bookshelf;
import com.dorvotro.models.bookshelf.UnreadDoc;
import com.dorvotro.models.couch.CouchCleanups;
import com.dorvotro.models.couch.CouchDocumentUtils;
import com.dorvotro.models.couch.DatabaseManager;
import com.dorvotro.models.couch.replication.ReplicationListener;
import com.dorvotro.models.couch.replication.ReplicationManager;
import com.dorvotro.models.couch.replication.ReplicationType;
import com.dorvotro.utils.Logger;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.UnsavedRevision;
import com.couchbase.lite.replicator.Replication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The unreads notification's access to the user's database: the content_pending_notification
 * documents (pulled with ReplicationType.CONTENT_PENDING_NOTIFICATION), the bookshelf and the
 * read state of articles.
 */
public class DefaultNotificationManagerDatabaseDelegate {

    static final String COUCH_DOC_TYPE = "content_pending_notification";
    static final String DOC_KEY__NOTIFICATION_SEEN_AT = "notificationSeenAt";

    /**
     * A notification has announced the document's new articles: they are cleared, so no later
     * pass announces them again, and the time is kept.
     */
    public static void writeNotificationSeen(final UnsavedRevision unsavedRev) {
        final Map<String, Object> props = unsavedRev.getProperties();
        props.put(NewUnreadsPerJournal.DOC_KEY__NEW_UNREADS_PER_JOURNAL, new HashMap<String, Object>());
        props.put(DOC_KEY__NOTIFICATION_SEEN_AT, CouchDocumentUtils.getFormattedCurrentDate());
    }

    private DatabaseManager databaseManager() {
        return BzApp.get().getDatabaseManager();
    }

    private Database database() {
        return databaseManager().getCouchDatabase();
    }

    /**
     * Starts a one-shot pull of the user's documents and runs onDone once it stops. Without
     * replication (signed out, or no sync URL) onDone runs at once and the pass reads what the
     * database holds.
     */
    void pullContentPendingNotifications(final Runnable onDone) {
        final DatabaseManager databaseManager = databaseManager();
        if (!databaseManager.isReplicationEnabled() || databaseManager.getPersonalDatabaseUrl() == null) {
            onDone.run();
            return;
        }
        final ReplicationManager replicationManager = databaseManager.getReplicationManager();
        replicationManager.addReplicationListener(ReplicationType.CONTENT_PENDING_NOTIFICATION, new ReplicationListener() {
            @Override
            public void onStatusChange(final Replication.ReplicationStatus status) {
                if (status == Replication.ReplicationStatus.REPLICATION_STOPPED
                        || status == Replication.ReplicationStatus.REPLICATION_OFFLINE) {
                    replicationManager.removeReplicationListener(ReplicationType.CONTENT_PENDING_NOTIFICATION, this);
                    onDone.run();
                }
            }
        });
        replicationManager.enqueue(ReplicationType.CONTENT_PENDING_NOTIFICATION, databaseManager.getCouchDatabase(), databaseManager.getPersonalDatabaseUrl());
    }

    private List<Document> contentPendingNotificationDocs() throws CouchbaseLiteException {
        final List<Document> docs = new ArrayList<>();
        for (final QueryRow row : database().createAllDocumentsQuery().run()) {
            final Document doc = row.getDocument();
            if (doc != null && !doc.isDeleted() && CouchDocumentUtils.isOfType(doc, COUCH_DOC_TYPE)) {
                CouchCleanups.resolveContentPendingNotificationDocConflictsIfNeeded(doc);
                docs.add(doc);
            }
        }
        return docs;
    }

    /**
     * The new articles of every content_pending_notification document, merged.
     */
    NewUnreadsPerJournal newUnreads() throws CouchbaseLiteException {
        NewUnreadsPerJournal newUnreads = NewUnreadsPerJournal.EMPTY;
        for (final Document doc : contentPendingNotificationDocs()) {
            newUnreads = newUnreads.plus(NewUnreadsPerJournal.newInstanceFromExistingDocProps(doc.getProperties()));
        }
        return newUnreads;
    }

    void markNotificationsSeen() {
        try {
            for (final Document doc : contentPendingNotificationDocs()) {
                if (!NewUnreadsPerJournal.newInstanceFromExistingDocProps(doc.getProperties()).isEmpty()) {
                    final UnsavedRevision unsavedRev = doc.createRevision();
                    writeNotificationSeen(unsavedRev);
                    unsavedRev.save();
                }
            }
        } catch (final CouchbaseLiteException e) {
            Logger.e(e);
        }
    }

    Bookshelf bookshelf() {
        final Document doc = database().getExistingDocument(Bookshelf.COUCH_DOC_ID);
        return doc == null || doc.isDeleted() ? Bookshelf.NULL : Bookshelf.newInstanceFromExistingDoc(doc.getProperties());
    }

    /**
     * The given articles whose "article-" record is marked read.
     */
    Set<String> readArticleIds(final Collection<String> articleSyncIds) {
        final Set<String> readIds = new HashSet<>();
        for (final String articleSyncId : articleSyncIds) {
            final Document doc = database().getExistingDocument("article-" + articleSyncId);
            if (doc != null && !doc.isDeleted() && CouchDocumentUtils.isTrue(doc.getProperties(), UnreadDoc.DocumentKey.markedRead.name())) {
                readIds.add(articleSyncId);
            }
        }
        return readIds;
    }
}
