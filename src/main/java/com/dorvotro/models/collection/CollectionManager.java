/*
 * Holds the app's single in-memory list of collections and routes loading, creating, deleting,
 * renaming and server changes through it. onAppStartUp creates the instance. A UI visit registers
 * a listener with the dispatcher and, if signed in, starts either a shallow load of every
 * collection from the local database or a deep load of one collection by id. After the shallow
 * query returns, pending load runnables are posted, the general collection is ensured, and server
 * change listening plus replication begin. User edits are handed to the database delegate before
 * the in-memory list is changed. Sign-out empties the current instance and swaps in a fresh one
 * that adopts the old dispatcher's listeners.
 */
package com.dorvotro.models.collection;

import com.dorvotro.models.core.journal.Article;
import com.dorvotro.models.couch.DatabaseManager;
import com.dorvotro.utils.Callback;
import com.dorvotro.utils.PojoUtils;
import com.dorvotro.utils.Threading;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

/**
 * This is the in-memory central source of truth.
 * <p/>
 * Here are some of the things it does:
 * * It keeps a CollectionList, which is an ordered list of collections.
 * * It keeps references to all loaded ShallowCollections and DeepCollections.
 * * It allows other parts of the app to "get stuff rolling".
 * * It keeps references to listeners, and will notify them when collection changes are detected.
 * * It communicates with the database delegate to add, and update, and remove collections.
 */
public class CollectionManager implements Iterable<AbstractCollection> {
    /**
     * App-supplied limits and metadata cache hooks; isSignedIn, reportError and log, used below,
     * come from the extended database app delegate.
     */
    public interface AppDelegate extends DatabaseManager.AppDelegate {
        int maxCollectionCount();
        int maxItemCountPerCollection();
        int maxMetadataStringLength();

        void fetchMetadata(List<CollectionItemHash> keys, Callback<List<FetchResult>> callback);
        void deleteMetadataFromCache(CollectionItemHash metadataKey);
        void clearMetadataCache();
        void putMetadataIntoCache(List<CollectionItem> newItems);

        final class FetchResult {
            private final CollectionItemHash mItemHash;
            private final CollectionItemData<?> mItemData;

            FetchResult(CollectionItemHash itemHash, CollectionItemData<?> itemData) {
                mItemHash = itemHash;
                mItemData = itemData;
            }

            CollectionItemHash itemHash() {
                return mItemHash;
            }

            public CollectionItemData<?> itemData() {
                return mItemData;
            }

            /**
             * A null result counts as needing a fetch; otherwise the item data's state decides.
             */
            public static boolean needsCacheHitOrHttpRequest(FetchResult result) {
                return result != null? result.itemData().getState().shouldSendRequestForMetadata() : true;
            }
        }
    }

    /**
     * Storage side of the manager; in every load callback a non-null throwable is treated as
     * failure and the list is then ignored.
     */
    public interface DatabaseDelegate {
        interface OnCollectionsLoaded<T extends AbstractCollection> { void onCollectionsLoaded(List<T> collections, Throwable error); }
        interface OnCollectionsChanged { void onCollectionsChanged(List<DeepCollection> collections); }

        void getAllShallowCollections(OnCollectionsLoaded<ShallowCollection> callback);
        void getDeepCollectionFromDisk(CollectionManager manager, String collectionDocumentId, OnCollectionsLoaded<DeepCollection> callback);
        void startListeningForServerChanges(CollectionManager manager, OnCollectionsChanged callback);
        void stopListeningForServerChanges();
        void saveCollectionToDiskForTheFirstTime(ShallowCollection newCollection);
        void saveCollectionToDiskThroughAsyncUpdate(String collectionDocumentId, CollectionModification modification);
        void deleteCollectionFromDisk(String collectionDocumentId);
        void replicateFromServer();
    }

    public interface Listener {
        enum WhatChanged {
            JUST_THE_COLLECTION_METADATA,
            POSSIBLY_EVERYTHING
        }

        void onCollectionChanged(String collectionDocumentId, WhatChanged whatChanged, CollectionItemHash[] itemsAffected);
        void onCollectionListChanged(String[] collectionIdsAffected);
        void onCollectionItemChanged(String collectionDocumentId, CollectionItemHash itemAffected);
        void onDatabaseError(Throwable throwable);
        void onDatabaseError(Throwable throwable, String collectionDocumentId);
        void onSignOut();
        void hideSpinner();
    }

    static final int INVALID_ARRAY_INDEX = -1;


    /**
     * Moves NOT_LOADED to LOADING when the query is sent and LOADING to LOADED on success; only
     * sign-out sets it back to NOT_LOADED.
     */
    private enum ShallowCollectionLoadState { NOT_LOADED, LOADING, LOADED }


    /**
     * The current singleton; replaced on sign-out and set to null on app destroy.
     */
    private static CollectionManager sInstance;


    private final AppDelegate mAppDelegate;
    private final DatabaseDelegate mDatabaseDelegate;
    private final CollectionEventDispatcher mEventDispatcher;
    private final CollectionList mCollections = new CollectionList(this);

    private ShallowCollectionLoadState mShallowCollectionLoadState;
    /**
     * Runnables waiting for the first successful shallow load; each is posted to the main thread
     * and the list is then cleared.
     */
    private final List<Runnable> mShallowCollectionLoadListeners;


    // CONSTRUCTION AND SINGLETON BEHAVIOR

    private CollectionManager(AppDelegate appDelegate, DatabaseDelegate databaseDelegate) {
        mAppDelegate = appDelegate;
        mDatabaseDelegate = databaseDelegate;
        mEventDispatcher = new CollectionEventDispatcher(this);
        mShallowCollectionLoadState = ShallowCollectionLoadState.NOT_LOADED;
        mShallowCollectionLoadListeners = new ArrayList<>();

        // The constructor makes itself current, so creating an instance is enough to replace the
        // singleton even before the callers assign it.
        sInstance = this;
    }

    CollectionEventDispatcher dispatcher() {
        return mEventDispatcher;
    }

    public AppDelegate appDelegate() {
        return mAppDelegate;
    }

    DatabaseDelegate databaseDelegate() {
        return mDatabaseDelegate;
    }

    /**
     * Demotes each deep collection that no dispatcher session is using back to shallow, in place
     * at the same index, so count and order do not change and the loop index stays valid.
     */
    public void garbageCollectDeepCollections() {
        for (int i = 0; i < inMemoryList().getCollectionCount(); i++) {
            AbstractCollection current = inMemoryList().getByIndex(i);
            if (current instanceof DeepCollection
                && !dispatcher().hasSessionForDeepCollection(current.getDocumentId())) {
                ShallowCollection shallowCollection = current.toShallow();
                inMemoryList().replaceCollectionAtIndex(
                    shallowCollection, Listener.WhatChanged.POSSIBLY_EVERYTHING, i);
            }
        }
    }


    // INITIALIZATION

    private CollectionList inMemoryList() {
        return mCollections;
    }

    /**
     * Must be called once per app lifetime; a second call throws until onAppDestroy has cleared
     * the instance.
     */
    public static void onAppStartUp(AppDelegate appDelegate, DatabaseDelegate databaseDelegate) {
        throwIfInstanceExists();
        sInstance = new CollectionManager(appDelegate, databaseDelegate);
    }

    private static void throwIfInstanceExists() {
        if (sInstance != null) {
            throw new IllegalStateException("Instance of CollectionManager already created!");
        }
    }


    // UI VISITS

    public static CollectionManager get() {
        throwIfInstanceDoesNotExist();
        return sInstance;
    }

    public static boolean hasInstance() {
        return sInstance != null;
    }

    private static void throwIfInstanceDoesNotExist() {
        if (sInstance == null) {
            throw new IllegalStateException("Instance of CollectionManager not created yet!");
        }
    }

    /**
     * Does nothing unless some listener is registered; the empty id selects the all-collections
     * shallow path.
     */
    public void onBzAuthSignIn() {
        if (dispatcher().hasAnyListeners()) {
            getStuffRollingForUiVisit("");
        }
    }

    public void startUiVisitForAllShallowCollections(Listener listener) {
        getStuffRollingForUiVisitIfSignedIn(listener, "");
    }

    public void startUiVisitForSpecificCollection(Listener listener, String collectionId) {
        getStuffRollingForUiVisitIfSignedIn(listener, collectionId);
    }

    /**
     * The listener is registered even while signed out, so a later onBzAuthSignIn can start
     * loading for it.
     */
    private void getStuffRollingForUiVisitIfSignedIn(Listener listener, String collectionId) {
        dispatcher().addListenerIfNotRegistered(listener, collectionId);

        if (appDelegate().isSignedIn()) {
            getStuffRollingForUiVisit(collectionId);
        }
    }

    /**
     * A non-empty id asks for a deep load of that collection; an empty or null id takes the
     * shallow path, where the database is queried only from NOT_LOADED, so repeated visits during
     * LOADING or after LOADED issue no second query.
     */
    private void getStuffRollingForUiVisit(String collectionId) {
        if (StringUtils.isNotEmpty(collectionId)) {
            loadDeepCollectionFromDiskIfNeeded(collectionId);
        } else {
            if (mShallowCollectionLoadState == ShallowCollectionLoadState.NOT_LOADED) {
                getShallowCollectionsFromLocalDatabase();
            } else {
                shallowCollectionsLoadedFromDisk();
            }
        }
    }

    public void endUiVisit(Listener listener) {
        dispatcher().removeListenerIfRegistered(listener);
    }

    public void endUiVisit(String collectionId) {
        dispatcher().removeListenerIfRegistered(collectionId);
    }


    // SIGN OUT

    public static void onBzAuthSignOut() {
        // Order matters: listeners hear of sign-out first, the metadata cache is cleared, the old
        // instance is emptied and stops listening to the server, and only then a fresh instance
        // with the same delegates takes over the old listeners.
        throwIfInstanceDoesNotExist();

        sInstance.mEventDispatcher.onSignOut();
        sInstance.appDelegate().clearMetadataCache();
        sInstance.onSignOutForAbandonedInstance();

        CollectionManager oldInstance = sInstance;
        sInstance = new CollectionManager(oldInstance.appDelegate(), oldInstance.databaseDelegate());
        sInstance.mEventDispatcher.adoptListeners(oldInstance.mEventDispatcher);
    }


    // APP DESTROY

    public static void onAppDestroy() {
        // After this, get() throws and onAppStartUp may run again.
        throwIfInstanceDoesNotExist();
        sInstance = null;
    }


    // LOAD COLLECTIONS

    private void ensureGeneralCollectionExistsAfterInitialShallowCollectionLoad() {
        // Added without a bounds check so the collection limit can never keep the general
        // collection out; it is saved to disk before being added in memory.
        if (!inMemoryList().hasCollectionForDocumentId(AbstractCollection.COUCH_GENERAL_COLLECTION_ID)) {
            ShallowCollection generalCollection = ShallowCollection.newGeneralCollectionInstance();
            databaseDelegate().saveCollectionToDiskForTheFirstTime(generalCollection);
            inMemoryList().addNewCollectionWithoutBoundsCheck(generalCollection);
        }
    }

    /**
     * A missing or shallow collection is loaded deep from disk; one that is already deep only
     * requests any metadata it still needs.
     */
    private void loadDeepCollectionFromDiskIfNeeded(String documentId) {
        AbstractCollection requestedCollection = inMemoryList().getByDocumentId(documentId);

        if (AbstractCollection.isNull(requestedCollection)) {
            loadDeepCollectionFromDisk(documentId);
        } else if (requestedCollection instanceof ShallowCollection) {
            loadDeepCollectionFromDisk(documentId);
        } else {
            requestedCollection.sendRequestForMetadataIfNeeded(DeepCollection.NULL);
        }
    }

    private void loadDeepCollectionFromDisk(final String documentId) {
        databaseDelegate().getDeepCollectionFromDisk(
            this, documentId, new DatabaseDelegate.OnCollectionsLoaded<DeepCollection>() {
                @Override
                public void onCollectionsLoaded(List<DeepCollection> collections, Throwable throwable) {
                    handleNewDeepCollectionFromDisk(documentId, collections, throwable);
                }
            });
    }

    private void handleNewDeepCollectionFromDisk(String documentId, List<DeepCollection> collections, Throwable throwable) {
        // The spinner is hidden on both success and error.
        dispatcher().hideSpinner();

        if (errorIsNull(throwable)) {
            if (collections.size() > 1) {
                appDelegate().reportError("Somehow received more than one deep collection from the database delegate.");
            }

            AbstractCollection inMemoryVersion = inMemoryList().getByDocumentId(documentId);

            // An empty result becomes DeepCollection.NULL, which isNotNull below treats as absent.
            DeepCollection collection = ( collections.size() > 0 )
                ? collections.get(0)
                : DeepCollection.NULL;

            boolean inMemoryVersionExists = AbstractCollection.isNotNull(inMemoryVersion);
            boolean onDiskVersionExists = AbstractCollection.isNotNull(collection);

            // Outcomes: in memory and shallow with a disk copy is upgraded to deep; in memory and
            // already deep is kept; absent in memory but on disk is added; absent from both is
            // reported as an error.
            if ( inMemoryVersionExists ) {
                if (onDiskVersionExists && !(inMemoryVersion instanceof DeepCollection)) {
                    inMemoryList().replaceCollection(collection, Listener.WhatChanged.POSSIBLY_EVERYTHING);
                }
                // assume that if the inMemoryVersion already exists and is deep, it should not be replaced
            } else if ( onDiskVersionExists ) {
                inMemoryList().addNewCollectionWithoutBoundsCheck(collection);
            } else {
                appDelegate().reportError("The UI requested a deep load of collection " + documentId + " but it's neither in memory nor on disk.");
            }
        } else {
            dispatcher().onDatabaseError(throwable, documentId);
        }
    }

    public boolean shallowCollectionsNotYetLoaded() {
        // True during both NOT_LOADED and LOADING, whereas shallowCollectionsNotLoadedFromDisk is
        // true only for NOT_LOADED.
        return mShallowCollectionLoadState != ShallowCollectionLoadState.LOADED;
    }

    public boolean shallowCollectionsLoading() {
        return mShallowCollectionLoadState == ShallowCollectionLoadState.LOADING;
    }

    public boolean shallowCollectionsLoadedFromDisk() {
        return mShallowCollectionLoadState == ShallowCollectionLoadState.LOADED;
    }

    public boolean shallowCollectionsNotLoadedFromDisk() {
        return mShallowCollectionLoadState == ShallowCollectionLoadState.NOT_LOADED;
    }

    private void getShallowCollectionsFromLocalDatabase() {
        // Set before the query is sent so overlapping visits do not start another one.
        mShallowCollectionLoadState = ShallowCollectionLoadState.LOADING;
        databaseDelegate().getAllShallowCollections(new DatabaseDelegate.OnCollectionsLoaded<ShallowCollection>() {

            @Override
            public void onCollectionsLoaded(List<ShallowCollection> shallowCollections, Throwable throwable) {
                onInitialShallowPopulationQueryComplete(shallowCollections, throwable);
            }
        });
    }

    /**
     * Only runnables added before the query succeeds are run; sign-out clears any still waiting.
     */
    public void addShallowCollectionLoadListener(Runnable listener) {
        mShallowCollectionLoadListeners.add(listener);
    }

    private void onInitialShallowPopulationQueryComplete(List<ShallowCollection> collections, Throwable throwable) {
        if (errorIsNull(throwable)) {
            for (ShallowCollection collection : collections) {
                // Ids already in memory are skipped, so a collection added earlier, for example by
                // a deep load, is neither duplicated nor overwritten by its shallow form.
                if (!inMemoryList().hasCollectionForDocumentId(collection.getDocumentId())) {
                    inMemoryList().addNewCollectionWithoutBoundsCheck(collection);
                }
            }

            ensureGeneralCollectionExistsAfterInitialShallowCollectionLoad();

            mShallowCollectionLoadState = ShallowCollectionLoadState.LOADED;

            for (Runnable listener : mShallowCollectionLoadListeners) {
                Threading.postToMain(listener);
            }
            mShallowCollectionLoadListeners.clear();

            dispatcher().hideSpinner();
        } else {
            dispatcher().hideSpinner();
            dispatcher().onDatabaseError(throwable);
        }

        // Runs after both success and failure, so server listening and replication start even when
        // the local query failed.
        afterPopulatingCollectionsFromLocalDatabase();
    }


    private void afterPopulatingCollectionsFromLocalDatabase() {
        databaseDelegate().startListeningForServerChanges(this, new DatabaseDelegate.OnCollectionsChanged() {
            @Override
            public void onCollectionsChanged(List<DeepCollection> changes) {
                handleCollectionChangesFromServer(changes);
            }
        });
        databaseDelegate().replicateFromServer();
    }


    /**
     * For each change: present and deleted is removed, except the general collection, which is
     * reported; present and shallow is replaced by a shallow copy so it stays shallow; present and
     * deep is replaced by the server's deep version; absent and deleted is ignored; absent and
     * live is added as shallow.
     */
    void handleCollectionChangesFromServer(List<DeepCollection> changes) {
        for (DeepCollection collectionFromServer : changes) {
            String documentId = collectionFromServer.getDocumentId();
            AbstractCollection inMemoryVersion = inMemoryList().getByDocumentId(documentId);

            if (AbstractCollection.isNotNull(inMemoryVersion)) {
                if (collectionFromServer.isDeleted()) {
                    if (documentId.equals(AbstractCollection.COUCH_GENERAL_COLLECTION_ID)) {
                        reportError("Replication from server tried to delete the general collection.");
                    } else {
                        inMemoryList().removeCollectionById(documentId);
                    }
                } else if (inMemoryVersion instanceof ShallowCollection) {
                    inMemoryList().replaceCollection(
                        collectionFromServer.toShallow(), Listener.WhatChanged.POSSIBLY_EVERYTHING);
                } else {
                    inMemoryList().replaceCollection(
                        collectionFromServer, Listener.WhatChanged.POSSIBLY_EVERYTHING);
                }
            } else if (collectionFromServer.isDeleted()) {
                // Deleted on the server and not in memory: nothing to do.
            } else {
                // Not yet in memory: add it as a shallow collection.
                ShallowCollection shallowCollection = collectionFromServer.toShallow();
                inMemoryList().addNewCollectionWithoutBoundsCheck(shallowCollection);
            }
        }
    }


    // SIGN OUT IMPLEMENTATION

    private void onSignOutForAbandonedInstance() {
        // Empties the abandoned instance: its list, its server listening, its pending load
        // runnables and its load state.
        inMemoryList().clearEverything();
        databaseDelegate().stopListeningForServerChanges();
        mShallowCollectionLoadListeners.clear();
        mShallowCollectionLoadState = ShallowCollectionLoadState.NOT_LOADED;
    }


    // COLLECTION COUNT

    public int getCollectionCount() {
        return mCollections.getCollectionCount();
    }

    /**
     * Counts over this manager's iterator, that is, the in-memory list.
     */
    public int getDeepCollectionCount() {
        int count = 0;

        for (AbstractCollection collection : this) {
            if (collection instanceof DeepCollection) { count++; }
        }

        return count;
    }


    // ACCESSING COLLECTIONS

    public AbstractCollection getCollectionByIndex(int index) {
        return inMemoryList().getByIndex(index);
    }

    public AbstractCollection getGeneralCollection() {
        return getCollectionById(AbstractCollection.COUCH_GENERAL_COLLECTION_ID);
    }

    public AbstractCollection getCollectionById(String collectionId) {
        return inMemoryList().getByDocumentId(collectionId);
    }

    boolean hasExactCollectionInstance(AbstractCollection anonymousCollection) {
        return inMemoryList().hasExactCollectionInstance(anonymousCollection);
    }

    public boolean hasCollection(String collectionId) {
        return inMemoryList().hasCollectionForDocumentId(collectionId);
    }

    public boolean hasItemInAnyCollection(Article article) {
        return hasItemInAnyCollection(CollectionUtils.getItemId(article), CollectionItemType.ARTICLE);
    }

    public boolean hasItemsInAnyCollection(Set<CollectionItem> items) {
        for (CollectionItem item : items) {
            if (hasItemInAnyCollection(item.getId(), item.getType())) {
                return true;
            }
        }

        return false;
    }

    public boolean hasItemInAnyCollection(String itemId, CollectionItemType itemType) {
        return hasItemInAnyCollection(CollectionItemHash.newInstance(itemId, itemType));
    }

    public boolean hasItemInAnyCollection(CollectionItemHash itemHash) {
        for (AbstractCollection collection : inMemoryList()) {
            if (collection.containsItem(itemHash)) {
                return true;
            }
        }

        return false;
    }

    /**
     * An empty set returns true, as does any item when no collections are loaded.
     */
    public boolean hasItemsInAllCollections(Set<CollectionItem> items) {
        for (CollectionItem item : items) {
            if (!hasItemInAllCollections(item.getId(), item.getType())) {
                return false;
            }
        }

        return true;
    }

    public boolean hasItemInAllCollections(String itemId, CollectionItemType itemType) {
        for (AbstractCollection collection : inMemoryList()) {
            if (!collection.containsItem(itemId, itemType)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Maxed out only when the collection count has reached the limit and no collection has room;
     * below the limit this is false because a new collection could still be created.
     */
    public boolean areCollectionItemsMaxedOut() {
        if (getCollectionCount() >= appDelegate().maxCollectionCount()) {
            for (AbstractCollection collection : inMemoryList()) {
                if (collection.hasRoomForMoreItems()) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    public boolean areCollectionsMaxedOut() {
        return inMemoryList().isFull();
    }

    public boolean hasAnyFullCollections() {
        for (AbstractCollection collection : inMemoryList()) {
            if (collection.isFull()) {
                return true;
            }
        }

        return false;
    }


    // CREATE COLLECTIONS

    public ShallowCollection addNewCollectionDueToUserAction(String name, String description) {
        // A random UUID, lowercased with English rules, is turned into a document id by
        // AbstractCollection.newDocId.
        String lowercaseId = PojoUtils.toEnglishLowerCase(UUID.randomUUID().toString());
        String documentId = AbstractCollection.newDocId(lowercaseId);
        return addNewCollectionWithId(documentId, name, description);
    }

    public boolean isCollectionNameValid(String collectionName) {
        // A name must be 1 to max characters long, while a description may be empty but not null;
        // with a max of 50, an empty name is invalid, an empty description is valid, and 51
        // characters fails either check.
        return collectionName != null && collectionName.length() > 0 && collectionName.length() <= appDelegate().maxMetadataStringLength();
    }

    public boolean isCollectionDescriptionValid(String collectionDescription) {
        return collectionDescription != null && collectionDescription.length() <= appDelegate().maxMetadataStringLength();
    }

    /**
     * Requires a finished shallow load, valid metadata and a passing bounds check; any failure
     * returns ShallowCollection.NULL rather than null, and on success the disk save is requested
     * before the in-memory add.
     */
    ShallowCollection addNewCollectionWithId(String expectedDocId, String name, String description) {
        if (shallowCollectionsLoadedFromDisk()) {
            if (!isCollectionNameValid(name) || !isCollectionDescriptionValid(description)) {
                return ShallowCollection.NULL;
            }

            ShallowCollection shallowCollection = ShallowCollection.newInstanceFromUserCreation(
                expectedDocId, name, description);

            if (inMemoryList().canAddWithBoundsCheck(shallowCollection)) {
                databaseDelegate().saveCollectionToDiskForTheFirstTime(shallowCollection);
                inMemoryList().addNewCollectionWithBoundsCheck(shallowCollection);

                return shallowCollection;
            } else {
                return ShallowCollection.NULL;
            }
        } else {
            reportError("Tried to add a collection before shallow collections were all loaded.");
            return ShallowCollection.NULL;
        }
    }


    // DELETING COLLECTIONS

    public void removeCollectionsDueToUserAction(Set<String> collectionDocIdsToBeRemoved) {
        for (String collectionDocId : collectionDocIdsToBeRemoved) {
            removeCollectionDueToUserAction(collectionDocId);
        }
    }

    /**
     * The general collection is never removed and unknown ids are ignored without an error; the
     * disk delete is requested before the in-memory removal.
     */
    public void removeCollectionDueToUserAction(String collectionDocumentId) {
        if (shallowCollectionsLoadedFromDisk()) {
            if (!collectionDocumentId.equals(AbstractCollection.COUCH_GENERAL_COLLECTION_ID)) {
                if (inMemoryList().hasCollectionForDocumentId(collectionDocumentId)) {
                    databaseDelegate().deleteCollectionFromDisk(collectionDocumentId);
                    inMemoryList().removeCollectionById(collectionDocumentId);
                }
            }
        } else {
            reportError("Tried to remove a collection before shallow collections were all loaded.");
        }
    }


    // ERROR REPORTING

    public void reportError(String logMessage) {
        appDelegate().reportError(logMessage);
    }

    /**
     * Logs the message of a non-null throwable and returns false; returns true only for null.
     */
    private boolean errorIsNull(Throwable throwable) {
       if (throwable == null) {
           return true;
       } else {
           appDelegate().log(throwable.getMessage());
           return false;
       }
    }


    // UPDATING COLLECTION NAME AND DESCRIPTION

    public AbstractCollection updateCollectionNameAndDescription(String collectionDocumentId, String newName, String newDescription) {
        // Returns ShallowCollection.NULL for an unknown id, invalid metadata or a null copy;
        // unlike adding and removing, this does not require the shallow load to be finished.
        if (inMemoryList().hasCollectionForDocumentId(collectionDocumentId)) {
            if (!isCollectionNameValid(newName) || !isCollectionDescriptionValid(newDescription)) {
                return ShallowCollection.NULL;
            }

            AbstractCollection currentVersion = inMemoryList().getByDocumentId(collectionDocumentId);
            AbstractCollection newVersion = currentVersion.newCopyWithNewMetadata(newName, newDescription);

            if (AbstractCollection.isNotNull(newVersion)) {
                CollectionModification modification = CollectionModification.newCollectionMetadata(newVersion);
                // The disk write is an async modification, while memory is updated immediately and
                // flagged JUST_THE_COLLECTION_METADATA.
                databaseDelegate().saveCollectionToDiskThroughAsyncUpdate(collectionDocumentId, modification);

                Listener.WhatChanged whatChanged = Listener.WhatChanged.JUST_THE_COLLECTION_METADATA;
                inMemoryList().replaceCollection(newVersion, whatChanged);

                return newVersion;
            } else {
                return ShallowCollection.NULL;
            }
        } else {
            return ShallowCollection.NULL;
        }
    }


    // UTILITY

    @Override
    public Iterator<AbstractCollection> iterator() {
        // Iterates the in-memory list in its stored order.
        return inMemoryList().iterator();
    }
}
