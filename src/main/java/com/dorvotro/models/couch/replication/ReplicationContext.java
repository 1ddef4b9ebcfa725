/*
 * Wraps one Couchbase Lite Replication with its type. When the replication is null, every query
 * and command returns a fixed answer instead of touching it. Starting goes through a helper class
 * in the replicator package rather than through the Replication itself.
 */
package com.dorvotro.models.couch.replication;

import com.couchbase.lite.replicator.DorvotroCouchbaseReplicatorFriend;
import com.couchbase.lite.replicator.Replication;

class ReplicationContext {
    private static final Replication.ChangeListener NULL_CHANGE_LISTENER = new Replication.ChangeListener() {
        @Override
        public void changed(Replication.ChangeEvent event) {
        }
    };

    public static ReplicationContext NULL = new ReplicationContext(ReplicationType.NULL, null);

    private final ReplicationType mReplicationType;

    private final Replication mReplication;
    private final Replication.ChangeListener mChangeListener;

    ReplicationContext(ReplicationType replicationType, Replication replication) {
        this(replicationType, replication, NULL_CHANGE_LISTENER);
    }

    ReplicationContext(ReplicationType replicationType, Replication replication, Replication.ChangeListener changeListener) {
        mReplicationType = replicationType;
        mReplication = replication;
        mChangeListener = changeListener;
    }

    public void start() {
        if (!isNull()) {
            DorvotroCouchbaseReplicatorFriend.startReplication(mReplication);
        }
    }

    public boolean isStopped() {
        // A null context reports itself stopped and idle, so a set made only of null contexts
        // counts as finished.
        return isNull() || DorvotroCouchbaseReplicatorFriend.isStopped(mReplication);
    }

    public boolean isIdle() {
        return isNull() || mReplication.getStatus() == Replication.ReplicationStatus.REPLICATION_IDLE;
    }

    public boolean isNull() {
        // Nullness depends only on the replication, not the type; a context with a real type but a
        // null replication is still null.
        return mReplication == null;
    }

    Replication getReplication() {
        return mReplication;
    }

    public boolean isContinuous() {
        // A null context is never continuous.
        return !isNull() && mReplication.isContinuous();
    }

    public void stop() {
        // Stop is only sent to a replication that exists and has not already stopped.
        if (!isNull() && !isStopped()) {
            mReplication.stop();
        }
    }

    @Override
    public String toString() {
        return mReplicationType.toString();
    }
}
