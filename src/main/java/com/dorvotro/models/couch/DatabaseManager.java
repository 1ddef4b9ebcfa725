/*
 * Keeps one current Couchbase Lite database and manager pair for the app. While signed out it is a
 * dummy database; after sign-in it is a per-user database named from the user's Couchbase URL.
 * Sign-in replaces the current pair, installs JSON-schema validation, starts continuous pull
 * replication and pushes local writes through explicit push replications. Sign-out stops
 * replication, deletes the user database and falls back to the dummy. Local changes and
 * network-reachable events both end in enqueueReplication on the main thread, which reads
 * whichever pair is current when it runs.
 */
package com.dorvotro.models.couch;

import com.dorvotro.app.BzApp;
import com.dorvotro.app.Events;
import com.dorvotro.models.auth.BzAuthUserInfo;
import com.dorvotro.models.couch.replication.ReplicationConfig;
import com.dorvotro.models.couch.replication.ReplicationListener;
import com.dorvotro.models.couch.replication.ReplicationManager;
import com.dorvotro.models.couch.replication.ReplicationType;
import com.dorvotro.utils.Logger;
import com.dorvotro.utils.Threading;
import com.couchbase.lite.Context;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Manager;
import com.couchbase.lite.NetworkReachabilityListener;
import com.couchbase.lite.Revision;
import com.couchbase.lite.ValidationContext;
import com.couchbase.lite.Validator;
import com.couchbase.lite.android.AndroidContext;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * A wrapper for getting, creating and deleting CouchbaseLite databases and managers, and for
 * enabling replications.
 */
public class DatabaseManager {

    /**
     * Used as the database name when no personal URL is available. Each new non-dummy pair also
     * reopens an existing database of this name in preference to its own name.
     */
    public static final String NEW_USER_DB_NAME = "new_user";
    public static final String DUMMY_DB_NAME = "dummy_database";
    /**
     * Set to the dummy pair in the constructor and never assigned null afterwards. Sign-in and
     * sign-out swap it by reference, and isSignedInDatabase compares identities.
     */
    @Nullable private CouchbaseDatabaseAndManagerPair mCbDatabaseAndManagerPair;
    /**
     * Built once per DatabaseManager. deleteCurrentDatabase never deletes it, so there is always a
     * pair to fall back to.
     */
    private final CouchbaseDatabaseAndManagerPair mDummyCbDatabaseManagerPair;
    /**
     * When true, the dummy database also gets schema validation, rejected documents send no
     * analytics events, and pair deletion runs synchronously instead of on a background thread.
     */
    private final boolean mIsForTests;
    private final ReplicationManager mReplicationManager;

    /**
     * The replication manager and dummy pair must exist before createDummyDatabase runs, because
     * it points the current pair at the dummy and may call getCouchDatabase.
     */
    protected DatabaseManager(boolean isForTests) {
        mIsForTests = isForTests;
        mReplicationManager = new ReplicationManager(isForTests);
        mDummyCbDatabaseManagerPair = new CouchbaseDatabaseAndManagerPair(DUMMY_DB_NAME);
        createDummyDatabase();
    }

    /**
     * Each pair constructor calls this, so every pair gets a context of its own.
     */
    protected Context newCouchbaseContext() {
        return new AndroidContext(BzApp.get());
    }

    public static DatabaseManager newInstance() {
        return new DatabaseManager(false);
    }

    private void createDummyDatabase() {
        mCbDatabaseAndManagerPair = mDummyCbDatabaseManagerPair;
        // Outside tests the dummy database has no validator, so writes to it are not
        // schema-checked.
        if (mIsForTests) { setUpJsonSchemaValidation(); }
    }

    /**
     * Returns the last path segment. For a path "/a/userdb" this is "userdb". For "/a/userdb/" it
     * is also "userdb", because String.split drops trailing empty strings.
     */
    public String getUniqueDatabaseName() {
        final URL personalDatabaseUrl = getPersonalDatabaseUrl();
        if (personalDatabaseUrl == null) { return NEW_USER_DB_NAME; }
        final String path = personalDatabaseUrl.getPath();
        final String[] splitPath = path.split("/");
        return splitPath[splitPath.length-1];
    }

    public void onBzAuthSignIn() {
        // Deleting first switches the current pair to the dummy, so no step below can reach the
        // stale database.
        deleteCurrentDatabase();
        // This name is used only if no existing new_user database is found by the pair
        // constructor.
        mCbDatabaseAndManagerPair = new CouchbaseDatabaseAndManagerPair(getUniqueDatabaseName());
        setUpJsonSchemaValidation();
        enableReplication();
        // The change listener goes on the newly opened database, so only the user's database
        // triggers pushes.
        addDatabaseChangeListener();
    }

    private void setUpJsonSchemaValidation() {
        final JsonSchemaValidator validator = new JsonSchemaValidator(BzApp.get());
        final boolean sendAnalyticsEvents = !mIsForTests;
        getCouchDatabase().setValidation(
                "my_validator",
                newValidator(validator, sendAnalyticsEvents)
        );
    }

    /**
     * Builds the validator installed by setUpJsonSchemaValidation. Deletions and design documents
     * pass unchecked. Every other revision is checked against the schema for its type, and any
     * non-SUCCESS result rejects it.
     */
    public Validator newValidator(
            final JsonSchemaValidator jsonSchemaValidator,
            final boolean sendAnalyticsEvents
    ) {
        return new Validator() {
            @Override public void validate(Revision newRevision, ValidationContext context) {
                // Deleted revisions carry no schema-valid body, so they are let through.
                if (newRevision.isDeletion()) { return; }
                final Map<String, Object> docProps = newRevision.getProperties();
                if (CouchDocumentUtils.isDesignDoc(docProps)) { return; }
                final JsonSchemaValidator.Result validateResult = jsonSchemaValidator.validate(docProps);
                if (validateResult.isFailure()) {
                    final String msg = validateResult.newLogMessage(docProps);
                    Logger.e(msg);
                    // Rejection happens before the analytics check, so documents are rejected
                    // whether or not events are sent.
                    context.reject(msg);
                    if (! sendAnalyticsEvents) { return; }
                    // Only these four document types produce a named event. A rejected document of
                    // any other type is logged and rejected without an event.
                    if (CouchDocumentUtils.isOfType(docProps, "my_bookshelf")) {
                        sendValidationFailedEvent("BookshelfValidationFailed");
                    } else if (CouchDocumentUtils.isOfType(docProps, "article")) {
                        sendValidationFailedEvent("ArticleValidationFailed");
                    } else if (CouchDocumentUtils.isOfType(docProps, "collection")) {
                        sendValidationFailedEvent("CollectionValidationFailed");
                    } else if (CouchDocumentUtils.isOfType(docProps, "content_pending_notification")) {
                        sendValidationFailedEvent("ContentPendingNotificationValidationFailed");
                    }
                }
            }
        };
    }

    private void sendValidationFailedEvent(String eventName) {
        // The event label is the personal URL with its user-info part removed.
        Events.send("CouchbaseSchema",eventName, DatabaseManager.this.getPersonalDatabaseUrlAsStringForAnalyticsPurposes());
    }

    public void enableReplication() {
        // Uses the current database and the current user's URL, which is null when no user or
        // couch URL is available.
        final ReplicationConfig config = new ReplicationConfig(
                ReplicationType.CONTINUOUS_PULL,
                getCouchDatabase(),
                getPersonalDatabaseUrl()
        );
        mReplicationManager.enable(config);
    }

    public ReplicationManager getReplicationManager() {
        return mReplicationManager;
    }

    public boolean isReplicationEnabled() {
        return mReplicationManager.isEnabled();
    }

    public void disableReplication() {
        mReplicationManager.disable();
    }

    public void onBzAuthSignOut() {
        // Replication is stopped before its database is deleted.
        disableReplication();
        deleteCurrentDatabase();
        createDummyDatabase();
    }

    /**
     * Reference comparison on purpose: true exactly when the current pair is not the dummy
     * instance.
     */
    public boolean isSignedInDatabase() {
        //noinspection ObjectEquality
        return mCbDatabaseAndManagerPair != mDummyCbDatabaseManagerPair;
    }

    private void deleteCurrentDatabase() {
        // The field is switched to the dummy before the stale pair is deleted. The dummy itself is
        // never passed to delete.
        final CouchbaseDatabaseAndManagerPair staleDbPair = mCbDatabaseAndManagerPair;
        mCbDatabaseAndManagerPair = mDummyCbDatabaseManagerPair;
        if (staleDbPair != null && staleDbPair != mDummyCbDatabaseManagerPair) {
            staleDbPair.delete();
        }
    }

    @Nullable
    public URL getPersonalDatabaseUrl() {
        String couchUrl = "";
        String updatedUrl = "";
        // The URL comes from the auth manager's current user. With no user, couchUrl stays empty
        // and the method returns null.
        BzAuthUserInfo userInfo = BzApp.get().getBzAuthManager().getCurrentUser();
        if (userInfo != null) {
            couchUrl = userInfo.couchUrl();
        }
        // URLs containing the listed development host have that host rewritten to the replacement
        // host. All other URLs pass through unchanged.
        if (couchUrl != null && couchUrl.contains("couchdev.dorvotro.com")) {
            updatedUrl = couchUrl.replace("couchdev.dorvotro.com","thirdirontest.cloudant.com");
        }
        else {
            updatedUrl = couchUrl;
        }
        // Blank or null values return null without parsing. A malformed URL is logged and also
        // returns null.
        if (StringUtils.isNotBlank(updatedUrl)) {
            try {
                return new URL(updatedUrl);
            } catch (MalformedURLException e) {
                Logger.e(e);
                return null;
            }
        }
        else return null;
    }

    private void addDatabaseChangeListener() {
        getCouchDatabase().addChangeListener(new Database.ChangeListener() {
            @Override public void changed(Database.ChangeEvent event) {
                // Only changes not marked external trigger a push, so each local write schedules
                // an EXPLICIT_PUSH.
                if (!event.isExternal()) {
                    pushLocalChangesToRemoteServer();
                }
            }
        });
    }

    /**
     * Never null after construction, because the constructor sets the current pair to the dummy.
     */
    public Database getCouchDatabase() {
        return mCbDatabaseAndManagerPair.mDatabase;
    }

    protected Manager getCouchManager() {
        return mCbDatabaseAndManagerPair.mManager;
    }

    public boolean isReplicationActive(ReplicationType replicationType) {
        return mReplicationManager.isReplicationActive(replicationType);
    }

    public boolean isCurrentReplication(ReplicationType replicationType) {
        return mReplicationManager.isCurrentReplication(replicationType);
    }

    public void addReplicationListener(ReplicationType replicationType, ReplicationListener listener) {
        mReplicationManager.addReplicationListener(replicationType, listener);
    }

    public void removeReplicationListener(ReplicationType replicationType, ReplicationListener listener) {
        mReplicationManager.removeReplicationListener(replicationType, listener);
    }

    public void enqueueReplication(final ReplicationType replicationType) {
        mReplicationManager.enqueue(replicationType, getCouchDatabase(), getPersonalDatabaseUrl());
    }

    private void pushLocalChangesToRemoteServer() {
        // Posting to the main thread means the enqueue runs there regardless of which thread
        // delivered the change or reachability event.
        Threading.postToMain(new Runnable() {
            @Override public void run() {
                enqueueReplication(ReplicationType.EXPLICIT_PUSH);
            }
        });
    }

    /**
     * Guards the delayed reachability callback. That callback may run after the current pair has
     * been swapped or its database deleted.
     */
    private boolean isCouchDatabaseOpen() {
        return mCbDatabaseAndManagerPair != null
                && getCouchDatabase() != null
                && getCouchDatabase().isOpen();
    }

    public String getPersonalDatabaseUrlAsStringForAnalyticsPurposes() {
        final URL personalDatabaseUrl = getPersonalDatabaseUrl();
        if (personalDatabaseUrl != null) {
            final String userInfo = personalDatabaseUrl.getUserInfo();
            if (userInfo == null) {
                return personalDatabaseUrl.toString();
            }
            return personalDatabaseUrl.toString().replace(userInfo, "");
        } else {
            return "";
        }
    }

    /**
     *
     * @return a URL object where the UserInfo section of the usual CouchBase URL is removed
     */
    @Nullable public URL getPersonalDatabaseUrlForAnalyticsPurposes() {
        // Re-parses the stripped string. Any parse error is logged and yields null.
        final String personalDatabaseUrlAsString = getPersonalDatabaseUrlAsStringForAnalyticsPurposes();
        if (personalDatabaseUrlAsString != null) {
            try {
                return new URL(personalDatabaseUrlAsString);
            } catch (Throwable e) {
                Logger.e("Could not parse Couch URL: " + personalDatabaseUrlAsString);
                return null;
            }
        }
        return null;
    }

    /**
     * Holds a Couchbase Manager together with the Database it opened, so both can be released
     * together.
     */
    private class CouchbaseDatabaseAndManagerPair {

        private final Database mDatabase;
        private final Manager mManager;
        private final Context mContext;
        /**
         * Kept so that delete() can unregister the exact listener instance this pair registered.
         */
        private NetworkReachabilityListener mNetworkReachabilityListener;

        /**
         * Order matters: the manager must exist before the listener is added and before any
         * database is opened from it. A failure to create the manager is rethrown unchecked.
         */
        private CouchbaseDatabaseAndManagerPair(final String databaseName) {
            final Context context = newCouchbaseContext();
            mContext = context;
            try {
                mManager = new Manager(context, Manager.DEFAULT_OPTIONS);
            } catch (IOException e) {
                Logger.e(e);
                throw new RuntimeException(e);
            }
            // Each pair registers its own listener, and delete() removes it.
            addNetworkChangeListener(context);
            // The dummy name always opens or creates its own database.
            if (databaseName.equals(DUMMY_DB_NAME)) {
                mDatabase = createDatabase(databaseName);
            } else {
                // For any other name, an existing new_user database is reused. The given name is
                // used only when none exists.
                final Database staticNamedDatabase = getExistingStaticallyNamedDatabase();
                if (staticNamedDatabase != null) {
                    mDatabase = staticNamedDatabase;
                } else {
                    mDatabase = createDatabase(databaseName);
                }
            }
        }

        private void addNetworkChangeListener(Context context) {
            mNetworkReachabilityListener = new NetworkReachabilityListener() {
                @Override
                public void networkReachable() {
                    // Waits 2000 ms after reachability returns, then pushes only if the current
                    // pair's database is still open. The isCouchDatabaseOpen check reads the outer
                    // manager's current pair, not necessarily this one.
                    Threading.postToMainDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isCouchDatabaseOpen()) {
                                pushLocalChangesToRemoteServer();
                            }
                        }
                    }, 2000L);
                }
                @Override
                public void networkUnreachable() {}
            };
            context.getNetworkReachabilityManager().addNetworkReachabilityListener(mNetworkReachabilityListener);
        }

        /**
         * Opens the named database through this pair's manager. getDatabase creates it if absent.
         * Failures are rethrown as RuntimeException.
         */
        private Database createDatabase(String databaseName) {
            try {
                return mManager.getDatabase(databaseName);
            } catch (CouchbaseLiteException e) {
                Logger.e(e);
                throw new RuntimeException(e);
            }
        }

        @Nullable
        private Database getExistingStaticallyNamedDatabase() {
            try {
                return mManager.getExistingDatabase(DatabaseManager.NEW_USER_DB_NAME);
            } catch (CouchbaseLiteException e) {
                Logger.e(e);
                throw new RuntimeException(e);
            }
        }

        private void delete() {
            // The listener is removed synchronously, so no reachability push is scheduled from
            // this pair once delete() returns.
            if (mNetworkReachabilityListener != null) {
                mContext.getNetworkReachabilityManager().removeNetworkReachabilityListener(mNetworkReachabilityListener);
            }
            // The database is deleted before its manager is closed. A CouchbaseLiteException from
            // either step is only logged.
            final Runnable runnable = new Runnable() {
                @Override public void run() {
                    try {
                        if (mDatabase != null) { mDatabase.delete(); }
                        if (mManager != null) { mManager.close(); }
                    } catch (CouchbaseLiteException e) {
                        Logger.e(e);
                    }
                }
            };

            // Tests run the deletion inline so its effects are visible immediately. Otherwise it
            // runs off the calling thread.
            if (mIsForTests) {
                runnable.run();
            } else {
                Threading.postToAnonThread(runnable);
            }
        }
    }

    /**
     * Callbacks for reporting, logging, sign-in state and the Android context.
     */
    public interface AppDelegate {

        void reportError(String message);
        void log(String message);
        boolean isSignedIn();
        android.content.Context giveMeTheAndroidContext();
    }

    /**
     * Default delegate backed by the application singleton. Both reportError and log write through
     * Logger.e.
     */
    public static abstract class AbstractDefaultAppDelegate implements AppDelegate {

        @Override public android.content.Context giveMeTheAndroidContext() {
            return BzApp.get();
        }

        @Override public void reportError(String message) {
            Logger.e(message);
        }

        @Override public void log(String message) {
            Logger.e(message);
        }

        @Override public boolean isSignedIn() {
            // Signed-in state is read from the auth manager on each call, not cached.
            return BzApp.get().getBzAuthManager().isUserBzAuthed();
        }
    }

}
