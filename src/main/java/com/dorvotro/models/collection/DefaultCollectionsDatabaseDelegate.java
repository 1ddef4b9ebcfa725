/*
 * Loads, saves, deletes and watches collection documents in the local Couchbase Lite database and
 * asks the database manager to replicate with the server. Reads of a single deep collection run
 * synchronously on the caller's thread, while the full shallow listing runs as an async
 * all-documents query whose results are posted to the main thread. Writes either save properties
 * directly or apply a CollectionModification inside a background document update, and every write
 * path ends by posting a push request to the main thread. A single change listener, held in a
 * field between the start and stop listening calls, turns external database changes into
 * DeepCollection notifications.
 */
package com.dorvotro.models.collection;

import com.dorvotro.app.BzApp;
import com.dorvotro.app.FeatureFlag;
import com.dorvotro.models.couch.CouchDocumentUtils;
import com.dorvotro.models.couch.DatabaseManager;
import com.dorvotro.models.couch.replication.ReplicationType;
import com.dorvotro.utils.Logger;
import com.dorvotro.utils.Threading;
import com.couchbase.lite.AsyncTask;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.DocumentChange;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.UnsavedRevision;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Handles collections data between a local CouchDB instance and
 * the remote CouchDB server.
 */
public class DefaultCollectionsDatabaseDelegate implements CollectionManager.DatabaseDelegate {

    /**
     * Immutable shared empty result, so callbacks that receive it must not add to it.
     */
    private static final List<AbstractCollection> EMPTY_LIST = Collections.emptyList();

    /**
     * Holds the listener registered by startListeningForServerChanges, or null when none is
     * registered; the start and stop methods use it to avoid double registration and to know what
     * to remove.
     */
    private Database.ChangeListener mDatabaseChangeListener = null;

    private DatabaseManager databaseManager() {
        // Looked up from the app on every call rather than cached in a field.
        return BzApp.get().getDatabaseManager();
    }

    Database couchDatabase() {
        return databaseManager().getCouchDatabase();
    }

    /**
     * Sends a request to the CouchDatabase to push its latest
     * changes to the server. The push request is enqueued on the
     * main thread.
     */
    public void pushToServer() {
        // Posting to the main thread lets this be called from background threads, such as the
        // document updater in saveCollectionToDiskThroughAsyncUpdate, while enqueueReplication
        // still runs on the main thread.
        Threading.postToMain(new Runnable() {
            @Override
            public void run() {
                databaseManager().enqueueReplication(ReplicationType.EXPLICIT_PUSH);
            }
        });
    }


    @Override
    public void getDeepCollectionFromDisk(final CollectionManager collectionManager,
                                          final String documentId,
                                          final OnCollectionsLoaded onGetCollections) {

        // Runs synchronously, so the callback fires on the calling thread before this method
        // returns, always with a null error.
        Document collectionDoc = couchDatabase().getExistingDocument(documentId);
        if (collectionDoc != null) {

            // A NULL collection from the parsed properties is reported as an empty list rather
            // than as a one-element list.
            DeepCollection collection = DeepCollection.newInstanceFromExistingDoc(collectionDoc.getProperties());

            // If we got a null collection, don't return it as a
            // valid collection.
            if (AbstractCollection.isNotNull(collection)) {
                List<DeepCollection> collections = new ArrayList<>();
                collections.add(collection);
                onGetCollections.onCollectionsLoaded(collections, null);
            } else {
                onGetCollections.onCollectionsLoaded(EMPTY_LIST, null);
            }
        } else {
            // No such document - return an empty result.
            onGetCollections.onCollectionsLoaded(EMPTY_LIST, null);
        }
    }


    @Override
    public void deleteCollectionFromDisk(String documentId) {
        Document docToDelete = couchDatabase().getExistingDocument(documentId);
        // A missing document is ignored and no push is requested.
        if(docToDelete != null) {
            try {
                docToDelete.delete();
            } catch (CouchbaseLiteException e) {
                Logger.e(e);
            }
            // Sits after the try, so a push is requested even when the delete throws.
            pushToServer();
        }
    }

    @Override
    public void saveCollectionToDiskForTheFirstTime(ShallowCollection collection) {

        if (AbstractCollection.isNotNull(collection)) {
            // getDocument returns a handle for the ID, creating a new document when none exists,
            // unlike getExistingDocument.
            Document couchDoc = couchDatabase().getDocument(collection.getDocumentId());
            Map<String, Object> collectionProps = collection.toProperties();
            try {
                couchDoc.putProperties(collectionProps);
            } catch (CouchbaseLiteException e) {
                Logger.e(e);
            }
            pushToServer();
        } else {
            Logger.e("Tried to save a null collection to disk for the first time.");
        }
    }

    @Override
    public void saveCollectionToDiskThroughAsyncUpdate(final String documentId,
                                                       final CollectionModification modification) {
        // A NoOp modification returns here without scheduling any background work.
        if(modification instanceof CollectionModification.NoOp) {
            return;
        }
        // The update runs on the database's background thread, so the caller returns before the
        // document is written.
        couchDatabase().runAsync(new AsyncTask() {
            @Override
            public void run(Database database) {
                if(modification instanceof CollectionModification.NoOp == false) {
                    Document collectionDoc = database.getExistingDocument(documentId);
                    if (collectionDoc != null) {
                        try {
                            // The updater rebuilds a DeepCollection from the new revision's
                            // current properties, applies the modification and writes the result
                            // back; returning true tells Couchbase Lite to save that revision.
                            collectionDoc.update(new Document.DocumentUpdater() {
                                @Override
                                public boolean update(UnsavedRevision newRevision) {
                                    DeepCollection collection = DeepCollection.newInstanceFromExistingDoc(newRevision.getProperties());
                                    newRevision.setProperties(modification.applyTo(collection).toProperties());
                                    pushToServer();
                                    return true;
                                }
                            });
                        } catch (CouchbaseLiteException e) {
                            Logger.e(e);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void replicateFromServer() {
        // Unlike pushToServer, this enqueues directly on the calling thread.
        databaseManager().enqueueReplication(ReplicationType.COLLECTIONS);
    }

    @Override
    public void getAllShallowCollections(final CollectionManager.DatabaseDelegate.OnCollectionsLoaded onCollectionsLoaded) {
        Query allCollectionDocuments = couchDatabase().createAllDocumentsQuery();
        allCollectionDocuments.setStartKey("collection-");
        allCollectionDocuments.setEndKey("collection-\uFFFE");
        allCollectionDocuments.runAsync(new Query.QueryCompleteListener() {
            @Override
            public void completed(final QueryEnumerator enumerator, final Throwable error) {
                onInitialShallowPopulationQueryComplete(onCollectionsLoaded, enumerator, error);
            }
        });
    }

    /**
     * Returns 5000 as the extra delay for posting load results when the LONG_COLLECTION_LOADS flag
     * is on, otherwise 0 so results post without added delay.
     */
    private static long loadTimeIncrease() {
        if (FeatureFlag.LONG_COLLECTION_LOADS.isEnabled()) {
            return 5000;
        }
        return 0;
    }



    private void onInitialShallowPopulationQueryComplete(final OnCollectionsLoaded<ShallowCollection> onCollectionsLoaded,
                                                         final QueryEnumerator rows,
                                                         final Throwable error) {
        // On a query error the callback still fires, with a new empty list and the error, after
        // the same delay as a success.
        if(error != null) {
            Threading.postToMainDelayed(new Runnable() {
                @Override
                public void run() {
                    // If there was an error, return an empty collection array.
                    ArrayList<ShallowCollection> empty = new ArrayList<>();
                    onCollectionsLoaded.onCollectionsLoaded(empty, error);
                }
            }, loadTimeIncrease());
        } else {
            final List<ShallowCollection> collectionsToReturn = new ArrayList<>();
            // Rows are skipped when their document or properties are null or when parsing yields a
            // NULL collection, so only valid shallow collections reach the callback.
            for (QueryRow row : rows) {
                Document document = row.getDocument();
                if (document != null) {
                    Map<String, Object> props = document.getProperties();
                    if(props != null) {
                        ShallowCollection collection = ShallowCollection.newInstanceFromExistingDoc(props);
                        if(AbstractCollection.isNotNull(collection)) {
                            collectionsToReturn.add(collection);
                        }
                    }
                }
            }

            // Return the processed collections on the main looper.
            Threading.postToMainDelayed(new Runnable() {
                @Override
                public void run() {
                    onCollectionsLoaded.onCollectionsLoaded(collectionsToReturn, null);
                }
            }, loadTimeIncrease());
        }
    }


    @Override
    public void startListeningForServerChanges(final CollectionManager manager,
                                               final OnCollectionsChanged onCollectionsChanged) {
        // Repeated calls keep the first listener and ignore the new manager and callback until
        // stopListeningForServerChanges clears the field.
        if (mDatabaseChangeListener == null) {
            mDatabaseChangeListener = newDatabaseChangeListener(manager, onCollectionsChanged);
            couchDatabase().addChangeListener(mDatabaseChangeListener);
        }
    }


    private Database.ChangeListener newDatabaseChangeListener(final CollectionManager manager,
                                                              final OnCollectionsChanged onCollectionsChanged) {
        return new Database.ChangeListener() {
            @Override
            public void changed(Database.ChangeEvent event) {
                // Changes made by this app's own writes are not external and so produce no
                // notification here.
                if (event.isExternal()) {
                    // Our attached local datastore is a replica
                    // that's synchronized with the server. By that
                    // definition all external changes can be
                    // assumed to be server changes.
                    handleMultipleDocumentChangesFromServer(manager, onCollectionsChanged, event);
                }
            }
        };
    }

    private void handleMultipleDocumentChangesFromServer(final CollectionManager manager,
                                                         final OnCollectionsChanged onCollectionsChanged,
                                                         final Database.ChangeEvent event) {

        // Since a document can end up appearing more than once in the
        // array of server changes, we will accumulate the
        // document IDs in a set to ensure duplicates are removed.
        final Set<String> docIds = new HashSet<>();

        // Some documents will be deleted and others modified, so how
        // we respond to each document ID depends on its deleted status.
        final List<DeepCollection> collectionsToNotifyListenersAbout = new ArrayList<>();

        // Fetch all document IDs
        List<DocumentChange> changes = event.getChanges();
        // Null change lists and null entries are skipped; for changes A, B, A the set holds {A,
        // B}, so two documents are looked up, in the set's unspecified order.
        if(changes != null) {
            for (DocumentChange c : changes) {
                if (c != null) {
                    docIds.add(c.getDocumentId());
                }
            }
        }


        // For each document in array, let's try to pull the
        // latest revision from the CouchDbs.

        if(docIds.size() > 0) {
            for(String docId : docIds) {
                // Uses the possibly-deleted lookup so that documents deleted on the server still
                // yield a deleted-collection notification.
                Document possiblyDeletedCouchDoc = CouchDocumentUtils.getExistingPossiblyDeletedDocument(couchDatabase(), docId);
                if(possiblyDeletedCouchDoc != null) {
                    DeepCollection collection = handleIndividualDocumentChangeFromServer(possiblyDeletedCouchDoc);
                    if(AbstractCollection.isNotNull(collection)) {
                        collectionsToNotifyListenersAbout.add(collection);
                    }
                }
            }
        }

        // Listeners are only called when at least one valid collection was found.
        if(collectionsToNotifyListenersAbout.size() > 0) {
            Threading.postToMainIfNeeded(new Runnable() {
                @Override
                public void run() {
                    onCollectionsChanged.onCollectionsChanged(collectionsToNotifyListenersAbout);
                }
            });
        }
    }

    private DeepCollection handleIndividualDocumentChangeFromServer(final Document possiblyDeletedCouchDoc) {
        if(possiblyDeletedCouchDoc != null) {
            // Documents that are not collection documents yield NULL and are filtered out by the
            // caller.
            if(CollectionUtils.isCollectionDocument(possiblyDeletedCouchDoc)) {
                // We received either a collection delete, or a collection
                // update. A deletion yields a deleted collection;
                // otherwise the document's props are used.
                if(possiblyDeletedCouchDoc.isDeleted()) {
                    // A deleted collection carries only the document ID, since the deleted
                    // document's properties are not read.
                    return DeepCollection.newDeletedCollection(possiblyDeletedCouchDoc.getId());
                } else {

                    // The document might be in conflict; resolve it if needed.
                    try {
                        return CollectionUtils.resolveConflictIfNeeded(possiblyDeletedCouchDoc, databaseManager().getPersonalDatabaseUrlAsStringForAnalyticsPurposes());
                    } catch (CouchbaseLiteException e) {
                        Logger.e(e);
                        // A failure while resolving a conflict drops that document from the
                        // notification instead of aborting the whole batch.
                        return DeepCollection.NULL;
                    }
                }
            }
        }

        return DeepCollection.NULL;
    }


    @Override
    public void stopListeningForServerChanges() {
        if (mDatabaseChangeListener != null) {
            // Clearing the field after removal lets a later startListeningForServerChanges
            // register a fresh listener.
            couchDatabase().removeChangeListener(mDatabaseChangeListener);
            mDatabaseChangeListener = null;
        }
    }
}
