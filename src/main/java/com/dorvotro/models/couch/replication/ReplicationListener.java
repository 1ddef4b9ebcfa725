package com.dorvotro.models.couch.replication;

import com.couchbase.lite.replicator.Replication;

/**
 * To be notified about replication events, implement this interface and register it with a {@link com.dorvotro.models.couch.replication.ReplicationManager}.
 *
 * As of right now, there's very little actual abstraction here, as we pretty much only want to know about status changes.
 */
public interface ReplicationListener {
    /** Indicates sync status change. */
    void onStatusChange(Replication.ReplicationStatus status);
}
