/*
 * A puller that sends each asynchronous request through
 * DorvotroCouchbaseReplicatorFriend.sendAsyncRequest and switches the change tracker from POST to
 * GET once the parent has started it. The private changeTracker field is read by reflection, and
 * reflection failures are printed and ignored, which leaves the tracker as it was.
 */
package com.couchbase.lite.replicator;

import com.couchbase.lite.Database;
import com.couchbase.lite.support.CustomFuture;
import com.couchbase.lite.support.HttpClientFactory;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.Map;

public class DorvotroPullerInternal extends PullerInternal {

    //Field names
    private static final String FIELD_NAME__PULLER_INTERNAL__CHANGE_TRACKER = "changeTracker";

    public DorvotroPullerInternal(Database db, URL remote, HttpClientFactory clientFactory, Replication.Lifecycle lifecycle, Replication replication) {
        super(db, remote, clientFactory, lifecycle, replication);
    }

    @Override
    public CustomFuture sendAsyncRequest(String method, URL url, boolean enableRetries, Map<String, ?> requestBody, boolean dontLog404, RemoteRequestCompletion onCompletion) {
        return DorvotroCouchbaseReplicatorFriend.sendAsyncRequest(this, method, url, enableRetries, requestBody, dontLog404, onCompletion);
    }

    @Override
    protected void startChangeTracker() {
        super.startChangeTracker();

        // This runs after the parent call so it sees whatever tracker that call left in the field;
        // if the field is null, nothing changes.
        setToUseHttpGet(this);
    }

    private static void setToUseHttpGet(final PullerInternal internal) {
        try {
            // The field is looked up on PullerInternal rather than on this subclass because
            // getDeclaredField does not search superclasses.
            setToUseHttpGet(internal, PullerInternal.class.getDeclaredField(FIELD_NAME__PULLER_INTERNAL__CHANGE_TRACKER));
        }
        catch (NoSuchFieldException ex) {
            ex.printStackTrace();
        }
    }

    private static void setToUseHttpGet(final PullerInternal internal, final Field changeTrackerField) {
        boolean isAccessible = changeTrackerField.isAccessible();
        changeTrackerField.setAccessible(true);
        try {
            ChangeTracker changeTracker = ((ChangeTracker) changeTrackerField.get(internal));
            if (changeTracker != null) {
                changeTracker.setUsePOST(false);
            }
        }
        catch (IllegalAccessException ex) {
            ex.printStackTrace();
        }
        finally {
            // The field's original accessibility flag is restored even when reading the field
            // fails.
            changeTrackerField.setAccessible(isAccessible);
        }
    }
}
