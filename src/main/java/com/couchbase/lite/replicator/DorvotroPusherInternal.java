/*
 * A pusher whose only change from PusherInternal is that every asynchronous request goes through
 * the shared helper, which also records the server type from the Server header and, on a 401,
 * disables replication and refreshes user information.
 */
package com.couchbase.lite.replicator;

import com.couchbase.lite.Database;
import com.couchbase.lite.support.CustomFuture;
import com.couchbase.lite.support.HttpClientFactory;

import java.net.URL;
import java.util.Map;

public class DorvotroPusherInternal extends PusherInternal {

    public DorvotroPusherInternal(Database db, URL remote, HttpClientFactory clientFactory, Replication.Lifecycle lifecycle, Replication replication) {
        super(db, remote, clientFactory, lifecycle, replication);
    }

    @Override
    public CustomFuture sendAsyncRequest(String method, URL url, boolean enableRetries, Map<String, ?> requestBody, boolean dontLog404, RemoteRequestCompletion onCompletion) {
        return DorvotroCouchbaseReplicatorFriend.sendAsyncRequest(this, method, url, enableRetries, requestBody, dontLog404, onCompletion);
    }
}
