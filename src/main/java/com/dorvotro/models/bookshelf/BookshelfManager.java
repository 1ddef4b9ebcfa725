package com.dorvotro.models.bookshelf;

import com.dorvotro.app.BzApp;
import com.dorvotro.models.core.journal.ArticleSyncId;
import com.dorvotro.models.core.journal.IssueId;
import com.dorvotro.models.core.journal.JournalId;
import com.dorvotro.models.couch.CouchCleanups;
import com.dorvotro.models.couch.CouchDocumentUtils;
import com.dorvotro.models.couch.DatabaseManager;
import com.dorvotro.models.couch.replication.ReplicationType;
import com.dorvotro.utils.Threading;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.UnsavedRevision;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the signed-in user's bookshelf (the "my_bookshelf" document of the app's Couchbase
 * database) and the unread counts of its journals (the "article-" documents). Screens register as
 * ViewListeners for the length of a UI visit; the first visit while signed in loads both from the
 * database. Each user edit of the master bookshelf is saved back as a BookshelfModification.
 */
public class BookshelfManager {

    public interface ViewListener {
        enum WhatWasUpdated {
            JUST_THE_BOOKSHELF,
            JUST_THE_UNREADS,
            BOOKSHELF_AND_UNREADS;

            public boolean affectsUnreads() {
                return this != JUST_THE_BOOKSHELF;
            }

            public boolean affectsBookshelfTitles() {
                return this != JUST_THE_UNREADS;
            }

            public boolean affectsBookshelfJournals() {
                return this != JUST_THE_UNREADS;
            }
        }

        void onUpdate(WhatWasUpdated whatWasUpdated);
        void onDatabaseWriteError();
        void onDatabaseReadError();
    }

    public interface AppDelegate extends DatabaseManager.AppDelegate {
        void updateAppIconBadge(int totalUnreadCount);
    }

    public static class DefaultAppDelegate extends DatabaseManager.AbstractDefaultAppDelegate implements AppDelegate {
        /**
         * Android gives apps no count badge on the launcher icon; the count is shown in the app.
         */
        @Override
        public void updateAppIconBadge(int totalUnreadCount) {
        }
    }

    private static BookshelfManager sInstance;

    private final AppDelegate mAppDelegate;
    private final BookshelfEventDispatcher mEventDispatcher;
    private final Unreads mUnreads = new Unreads();
    private Bookshelf mBookshelf = Bookshelf.NULL;
    private boolean mLoaded = false;
    private final List<Runnable> mBookshelfLoadListeners = new ArrayList<>();
    private final List<Runnable> mUnreadsLoadListeners = new ArrayList<>();
    private Database mListenedDatabase = null;
    private final Database.ChangeListener mChangeListener = new Database.ChangeListener() {
        @Override
        public void changed(final Database.ChangeEvent event) {
            // Only replicated changes are read back; the app's own writes are already in memory.
            if (event.isExternal()) {
                Threading.postToMainIfNeeded(new Runnable() {
                    @Override
                    public void run() {
                        onExternalChanges(CouchDocumentUtils.getDocIdsFromChangeEvent(event));
                    }
                });
            }
        }
    };

    private BookshelfManager(AppDelegate appDelegate) {
        mAppDelegate = appDelegate;
        mEventDispatcher = new BookshelfEventDispatcher(this);
    }

    /**
     * A later call replaces the instance, so each start of the app gets a fresh manager.
     */
    public static void onAppStartUp(AppDelegate appDelegate) {
        sInstance = new BookshelfManager(appDelegate);
    }

    /**
     * Null before onAppStartUp; Bookshelf checks for that.
     */
    public static BookshelfManager get() {
        return sInstance;
    }

    public AppDelegate appDelegate() {
        return mAppDelegate;
    }

    BookshelfEventDispatcher dispatcher() {
        return mEventDispatcher;
    }

    private Database database() {
        return BzApp.get().getDatabaseManager().getCouchDatabase();
    }

    // UI VISITS

    public void startUiVisit(ViewListener listener) {
        dispatcher().addListenerIfNotRegistered(listener);
        loadIfSignedInAndNotLoaded();
    }

    public void endUiVisit(ViewListener listener) {
        dispatcher().removeListenerIfRegistered(listener);
    }

    // SIGN IN AND OUT

    /**
     * Called once the database has switched to the user's own. Pulls the bookshelf and the read
     * states from the server, and reloads from the new database if a screen is listening.
     */
    public void onBzAuthSignIn() {
        unload();
        DatabaseManager databaseManager = BzApp.get().getDatabaseManager();
        databaseManager.enqueueReplication(ReplicationType.BOOKSHELF_AND_GENERAL_COLLECTION);
        databaseManager.enqueueReplication(ReplicationType.READS_UNREADS);
        if (dispatcher().hasAnyListeners()) {
            loadIfSignedInAndNotLoaded();
        }
    }

    public void onBzAuthSignOut() {
        unload();
        mBookshelfLoadListeners.clear();
        mUnreadsLoadListeners.clear();
        dispatcher().onUpdate(ViewListener.WhatWasUpdated.BOOKSHELF_AND_UNREADS);
    }

    private void unload() {
        if (mListenedDatabase != null) {
            mListenedDatabase.removeChangeListener(mChangeListener);
            mListenedDatabase = null;
        }
        mBookshelf = Bookshelf.NULL;
        mUnreads.clear();
        mLoaded = false;
    }

    // LOADING

    public boolean isBookshelfLoaded() {
        return mLoaded;
    }

    public boolean areUnreadsLoaded() {
        return mLoaded;
    }

    /**
     * Each listener runs once, posted to the main thread after the next load.
     */
    public void addBookshelfLoadListener(Runnable listener) {
        mBookshelfLoadListeners.add(listener);
    }

    public void addUnreadsLoadListener(Runnable listener) {
        mUnreadsLoadListeners.add(listener);
    }

    private void loadIfSignedInAndNotLoaded() {
        if (mLoaded || !appDelegate().isSignedIn()) {
            return;
        }
        mListenedDatabase = database();
        mListenedDatabase.addChangeListener(mChangeListener);
        mBookshelf = readBookshelf();
        mUnreads.readAll();
        mLoaded = true;

        postAndClear(mBookshelfLoadListeners);
        postAndClear(mUnreadsLoadListeners);
        dispatcher().onUpdate(ViewListener.WhatWasUpdated.BOOKSHELF_AND_UNREADS);
    }

    private static void postAndClear(List<Runnable> listeners) {
        for (Runnable listener : listeners) {
            Threading.postToMain(listener);
        }
        listeners.clear();
    }

    /**
     * A user without a stored bookshelf gets an empty one; it is saved with the first edit.
     */
    private Bookshelf readBookshelf() {
        Document document = database().getExistingDocument(Bookshelf.COUCH_DOC_ID);
        if (document != null && document.getProperties() != null) {
            return Bookshelf.newInstanceFromExistingDoc(document.getProperties());
        }
        return Bookshelf.newEmptyMutableInstance();
    }

    private void onExternalChanges(Iterable<String> docIds) {
        if (!mLoaded) {
            return;
        }
        boolean bookshelfChanged = false;
        boolean unreadsChanged = false;
        for (String docId : docIds) {
            if (Bookshelf.COUCH_DOC_ID.equals(docId)) {
                mBookshelf = readBookshelf();
                bookshelfChanged = true;
            } else if (docId.startsWith(UnreadDoc.COUCH_DOC_ID_PREFIX)) {
                mUnreads.read(docId);
                unreadsChanged = true;
            }
        }
        if (bookshelfChanged || unreadsChanged) {
            dispatcher().onUpdate(bookshelfChanged && unreadsChanged
                    ? ViewListener.WhatWasUpdated.BOOKSHELF_AND_UNREADS
                    : bookshelfChanged ? ViewListener.WhatWasUpdated.JUST_THE_BOOKSHELF
                    : ViewListener.WhatWasUpdated.JUST_THE_UNREADS);
        }
    }

    // THE MASTER BOOKSHELF

    /**
     * Bookshelf.NULL until loaded, and again after sign-out.
     */
    public Bookshelf bookshelf() {
        return mBookshelf;
    }

    boolean isMasterBookshelf(Bookshelf bookshelf) {
        return Bookshelf.isNotNull(bookshelf) && bookshelf == mBookshelf;
    }

    /**
     * Replays the edit on the stored document (created on the first edit) and tells the
     * listeners.
     */
    void onBookshelfUpdatedByUser(Bookshelf bookshelf, final BookshelfModification modification) {
        try {
            database().getDocument(Bookshelf.COUCH_DOC_ID).update(new Document.DocumentUpdater() {
                @Override
                public boolean update(UnsavedRevision newRevision) {
                    Bookshelf stored = Bookshelf.newInstanceFromExistingDoc(newRevision.getProperties());
                    modification.applyTo(stored);
                    newRevision.setProperties(stored.toProperties());
                    return true;
                }
            });
        } catch (CouchbaseLiteException e) {
            appDelegate().reportError("Could not save the bookshelf: " + e);
            dispatcher().onDatabaseWriteError();
        }
        dispatcher().onUpdate(ViewListener.WhatWasUpdated.JUST_THE_BOOKSHELF);
    }

    // UNREADS

    public Unreads unreads() {
        return mUnreads;
    }

    /**
     * The unread article records by document id. Marking read saves the record and tells the
     * listeners.
     */
    public final class Unreads {
        private final Map<String, UnreadDoc> mUnreadDocs = new HashMap<>();

        private void clear() {
            mUnreadDocs.clear();
        }

        private void readAll() {
            Query query = database().createAllDocumentsQuery();
            query.setStartKey(UnreadDoc.COUCH_DOC_ID_PREFIX);
            query.setEndKey(UnreadDoc.COUCH_DOC_ID_PREFIX + "\uFFFE");
            try {
                for (QueryRow row : query.run()) {
                    read(row.getDocumentId());
                }
            } catch (CouchbaseLiteException e) {
                appDelegate().reportError("Could not read the unread articles: " + e);
                dispatcher().onDatabaseReadError();
            }
        }

        private void read(String docId) {
            mUnreadDocs.remove(docId);
            Document document = database().getExistingDocument(docId);
            if (document == null || document.isDeleted()) {
                return;
            }
            try {
                CouchCleanups.resolveUnreadArticleConflictIfNeeded(document, docId);
            } catch (CouchbaseLiteException e) {
                appDelegate().reportError("Could not resolve a conflict of " + docId + ": " + e);
            }
            UnreadDoc unreadDoc = UnreadDoc.newInstanceFromExistingDoc(document.getProperties());
            if (unreadDoc.isUnread()) {
                mUnreadDocs.put(docId, unreadDoc);
            }
        }

        /**
         * Counts the unread articles of the journals on the bookshelf.
         */
        public int totalUnreadCount() {
            int count = 0;
            for (UnreadDoc unreadDoc : mUnreadDocs.values()) {
                if (bookshelf().hasJournal(unreadDoc.journalId())) {
                    ++count;
                }
            }
            return count;
        }

        public int unreadCountForJournal(JournalId journalId) {
            int count = 0;
            for (UnreadDoc unreadDoc : mUnreadDocs.values()) {
                if (unreadDoc.journalId().equals(journalId)) {
                    ++count;
                }
            }
            return count;
        }

        public int unreadCountForIssue(JournalId journalId, IssueId issueId) {
            int count = 0;
            for (UnreadDoc unreadDoc : mUnreadDocs.values()) {
                if (unreadDoc.isInIssue(journalId, issueId)) {
                    ++count;
                }
            }
            return count;
        }

        public boolean isUnread(ArticleSyncId articleSyncId) {
            return mUnreadDocs.containsKey(articleSyncId.toCouchUnreadDocId());
        }

        public void markRead(ArticleSyncId articleSyncId) {
            String docId = articleSyncId.toCouchUnreadDocId();
            if (mUnreadDocs.containsKey(docId)) {
                saveAsRead(docId, null);
                onUnreadsMarkedRead();
            }
        }

        /**
         * An article with no record yet gets one, so its read state reaches the user's other
         * devices.
         */
        public void markRead(JournalId journalId, IssueId issueId, ArticleSyncId articleSyncId) {
            String docId = articleSyncId.toCouchUnreadDocId();
            if (mUnreadDocs.containsKey(docId)) {
                markRead(articleSyncId);
            } else if (database().getExistingDocument(docId) == null) {
                saveAsRead(docId, UnreadDoc.newReadDocProperties(journalId, issueId));
            }
        }

        public void markAllReadInIssue(JournalId journalId, IssueId issueId) {
            markAllRead(journalId, issueId);
        }

        public void markAllReadInJournal(JournalId journalId) {
            markAllRead(journalId, null);
        }

        public void markAllReadOnBookshelf() {
            markAllRead(null, null);
        }

        /**
         * A null journal id takes every journal on the bookshelf; a null issue id every issue.
         */
        private void markAllRead(JournalId journalId, IssueId issueId) {
            boolean markedAny = false;
            for (Map.Entry<String, UnreadDoc> entry : new HashMap<>(mUnreadDocs).entrySet()) {
                UnreadDoc unreadDoc = entry.getValue();
                boolean matches = journalId == null
                        ? bookshelf().hasJournal(unreadDoc.journalId())
                        : issueId == null ? unreadDoc.journalId().equals(journalId) : unreadDoc.isInIssue(journalId, issueId);
                if (matches) {
                    saveAsRead(entry.getKey(), null);
                    markedAny = true;
                }
            }
            if (markedAny) {
                onUnreadsMarkedRead();
            }
        }

        /**
         * With null properties the stored record is marked read; otherwise the given new record
         * is saved.
         */
        private void saveAsRead(String docId, final Map<String, Object> newProperties) {
            mUnreadDocs.remove(docId);
            try {
                database().getDocument(docId).update(new Document.DocumentUpdater() {
                    @Override
                    public boolean update(UnsavedRevision newRevision) {
                        Map<String, Object> properties = newRevision.getProperties();
                        if (newProperties != null) {
                            properties.putAll(newProperties);
                            newRevision.setProperties(properties);
                        } else {
                            newRevision.setProperties(UnreadDoc.markedRead(properties));
                        }
                        return true;
                    }
                });
            } catch (CouchbaseLiteException e) {
                appDelegate().reportError("Could not mark " + docId + " read: " + e);
                dispatcher().onDatabaseWriteError();
            }
        }

        private void onUnreadsMarkedRead() {
            dispatcher().onUpdate(ViewListener.WhatWasUpdated.JUST_THE_UNREADS);
        }
    }
}
