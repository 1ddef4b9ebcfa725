package com.couchbase.lite.replicator;

import com.dorvotro.app.BzApp;
import com.dorvotro.controller.LibraryController;
import com.dorvotro.models.couch.CouchDocumentUtils;
import com.dorvotro.models.couch.DatabaseManager;
import com.dorvotro.utils.Logger;
import com.dorvotro.utils.Threading;
import com.couchbase.lite.support.CustomFuture;
import com.couchbase.lite.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Map;

import okhttp3.Response;

/**
 * Class intended for accessing fields in Couchbase that we can't access directly. This class is
 * placed in the com.couchbase.lite.replicator package so that it can access package private classes
 * and methods intended only for use by Couchbase.
 */
public class DorvotroCouchbaseReplicatorFriend {

    //Method names
    private static final String METHOD_NAME__REPLICATION__ADD_PROPERTIES = "addProperties";

    //Field names
    private static final String FIELD_NAME__REPLICATION_INTERNAL__SERVER_TYPE = "serverType";

    /**
     * Gets the Couchbase server type.
     *
     * @return String containing the Couchbase server type, or null if it can't be read
     */
    private static String getServerType(final ReplicationInternal replicationInternal) {
        // Any failure here, such as a missing field, ends in returning null.
        try {
            Field serverTypeField =
                ReplicationInternal.class.getDeclaredField(FIELD_NAME__REPLICATION_INTERNAL__SERVER_TYPE);
            // The previous accessibility is saved so the finally block can restore it whether or
            // not the read succeeds.
            boolean isAccessible = serverTypeField.isAccessible();
            serverTypeField.setAccessible(true);
            try {
                return (String) serverTypeField.get(replicationInternal);
            }
            catch (IllegalAccessException ex) {
                Logger.e(ex);
            }
            finally {
                serverTypeField.setAccessible(isAccessible);
            }
        }
        catch (Throwable t) {
        }

        return null;
    }

    /**
     * Sends an asynchronous request to the desired URL.
     *
     * @param replicationInternal {@link ReplicationInternal} that is sending this request
     * @param method              String specifying the HTTP request type to use
     * @param url                 {@link URL} that we will be sending requests to
     * @param enableRetries       Whether retries will be enabled for this request
     * @param requestBody         Any data that we want send as part of this request
     * @param dontLog404          Specifies whether any 404 errors should be logged
     * @param onCompletion        {@link RemoteRequestCompletion} on callback to be triggered upon completion
     * @return {@link CustomFuture} corresponding to the current submitted request
     */
    public static CustomFuture sendAsyncRequest(final ReplicationInternal replicationInternal,
                                                final String method,
                                                final URL url,
                                                final boolean enableRetries,
                                                final Map<String, ?> requestBody,
                                                final boolean dontLog404,
                                                final RemoteRequestCompletion onCompletion) {
        Log.d("Sync", "[sendAsyncRequest()] " + method + " => " + url);

        RemoteRequestRetry request =
            new RemoteRequestRetry(
                RemoteRequestRetry.RemoteRequestType.REMOTE_REQUEST,
                replicationInternal.remoteRequestExecutor,
                replicationInternal.executor,
                replicationInternal.clientFactory,
                method,
                url,
                replicationInternal.serverIsSyncGateway(),
                enableRetries,
                requestBody,
                null,
                replicationInternal.getLocalDatabase(),
                replicationInternal.getHeaders(),
                onCompletion);
        // These settings must be applied before submit below, which starts the request.
        request.setDontLog404(dontLog404);
        request.setAuthenticator(replicationInternal.getAuthenticator());
        // Runs before the caller's onCompletion for every response, including failures.
        request.setOnPreCompletionCaller(new RemoteRequestCompletion() {
            @Override
            public void onCompletion(Response httpResponse, Object result, Throwable error) {
                // The server type is recorded only while it is still unknown. A response without a
                // Server header leaves it unset, so a later response can fill it in.
                if (getServerType(replicationInternal) == null && httpResponse != null) {
                    String serverVersion = httpResponse.header("Server");
                    if (serverVersion != null) {
                        Log.v("Sync", "serverVersion: %s", serverVersion);
                        replicationInternal.setServerType(serverVersion);
                    }
                }

                // Only RemoteRequestResponseException carries an HTTP status code. Other errors
                // skip the 401 handling.
                if (error != null && error instanceof RemoteRequestResponseException) {
                    final int httpStatusCode = ((RemoteRequestResponseException)error).getCode();
                    // The database manager and library controller are touched only inside this
                    // runnable, which is posted to the main thread.
                    Threading.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            DatabaseManager databaseManager = BzApp.get().getDatabaseManager();
                            // Each 401 posts its own runnable. If disableReplication clears the
                            // enabled flag, runnables that run after the first one do nothing.
                            if (databaseManager.isReplicationEnabled() && httpStatusCode == 401) {
                                CouchDocumentUtils.showDebugReplicationMessage("Received " + httpStatusCode + " from Cloudant, pausing replication and fetching new Couch URL...");
                                databaseManager.disableReplication();
                                LibraryController.get().actions().refreshUserInformation();
                            }
                        }
                    });
                }
            }
        });

        // Submitting last ensures the authenticator and pre-completion hook are in place when the
        // request runs.
        return request.submit(replicationInternal.canSendCompressedRequests());
    }

    /**
     * Replaces the replication's internal replicator with a Dorvotro puller or pusher, depending on
     * the replication direction, and then starts the replication. If the new internal replicator
     * can't be registered, the previous one is restored.
     */
    public static void startReplication(final Replication replication) {
        if (replication == null) {
            return;
        }

        // The original internal replicator is kept so it can be put back if registering the
        // replacement fails.
        ReplicationInternal replicationInternalReference = replication.replicationInternal;

        // Directions other than PULL and PUSH keep the original internal replicator.
        if (replication.direction == Replication.Direction.PULL) {
            replication.replicationInternal = new DorvotroPullerInternal(replication.db, replication.remote, replication.clientFactory, replication.lifecycle, replication);
        }
        else if (replication.direction == Replication.Direction.PUSH) {
            replication.replicationInternal = new DorvotroPusherInternal(replication.db, replication.remote, replication.clientFactory, replication.lifecycle, replication);
        }

        try {
            Method addPropertiesMethod =
                replication.getClass().getDeclaredMethod(METHOD_NAME__REPLICATION__ADD_PROPERTIES,
                    ReplicationInternal.class);
            boolean isAccessible = addPropertiesMethod.isAccessible();
            addPropertiesMethod.setAccessible(true);
            try {
                // The change listener is added only after addProperties succeeds, so a failed
                // replacement never gets a listener.
                addPropertiesMethod.invoke(replication, replication.replicationInternal);
                // Listen for state changes of the new internal replicator
                replication.replicationInternal.addChangeListener(replication);
            }
            catch (IllegalAccessException | InvocationTargetException ex) {
                // Restoring keeps the replicator that the Replication already had.
                replication.replicationInternal = replicationInternalReference;
            }
            finally {
                addPropertiesMethod.setAccessible(isAccessible);
            }
        }
        catch (NoSuchMethodException ex) {
            // Without addProperties the replacement is discarded, and the original internal
            // replicator is used.
            replication.replicationInternal = replicationInternalReference;
        }

        // Start runs in every case, with the replacement if it was registered and otherwise with
        // the original.
        replication.start();
    }

    /**
     * Determines whether the replication is stopped.
     *
     * @return true if the replication or its internal replicator is null, or the internal
     * replicator is in the stopped state; false otherwise
     */
    public static boolean isStopped(final Replication replication) {
        if (replication == null) {
            return true;
        }

        // Check the state machine of the inner replicationInternal
        ReplicationInternal replicationInternal = replication.replicationInternal;
        // A missing internal replicator counts as stopped.
        if (replicationInternal != null) {
            if (replicationInternal.stateMachine.isInState(ReplicationState.STOPPED)) {
                return true;
            }
            return false;
        }

        return true;
    }
}
