/*
 * FIFO list of ReplicationConfigs with at most one entry per type and no NULL-typed entries. An
 * EXPLICIT_PUSH jumps ahead of the first entry whose type is interruptible by it. dequeue returns
 * ReplicationConfig.NULL when the list is empty.
 */
package com.dorvotro.models.couch.replication;

import java.util.ArrayList;
import java.util.List;

class ReplicationQueue {
    private final List<ReplicationConfig> mRaw = new ArrayList<>();

    public void enqueue(ReplicationConfig newConfig) {
        // A second config of a type already queued is ignored silently, so the first one keeps its
        // database and URLs.
        if (!ReplicationType.isNull(newConfig.replicationType) && !alreadyHaveReplicationInQueue(newConfig.replicationType)) {
            if (newConfig.replicationType == ReplicationType.EXPLICIT_PUSH) {
                // if enqueueing a new push, put push at
                // beginning-most-possible position in the
                // queue.
                for(int i=0;i<mRaw.size();i++) {
                    // For example, [COLLECTIONS, READS_UNREADS, CONTINUOUS_PULL] plus a push gives
                    // [COLLECTIONS, EXPLICIT_PUSH, READS_UNREADS, CONTINUOUS_PULL]. Entries that
                    // are not interruptible keep their place ahead of it.
                    if (mRaw.get(i).replicationType.isInterruptibleByExplicitPush()) {
                        mRaw.add(i, newConfig);
                        break;
                    }
                }

                // put it in the last place if no replications are interruptible
                if (!mRaw.contains(newConfig)) {
                    mRaw.add(newConfig);
                }
            } else {
                mRaw.add(newConfig);
            }
        }
    }

    boolean hasExplicitPush() {
        return alreadyHaveReplicationInQueue(ReplicationType.EXPLICIT_PUSH);
    }

    boolean alreadyHaveReplicationInQueue(ReplicationType replicationType) {
        boolean alreadyHaveReplicationInQueue = false;
        for (ReplicationConfig rc : mRaw) {
            if (rc.replicationType == replicationType) {
                alreadyHaveReplicationInQueue = true;
                break;
            }
        }
        return alreadyHaveReplicationInQueue;
    }

    public ReplicationConfig dequeue() {
        if (mRaw.size() > 0) {
            // Removing index 0 shifts the rest of the list, which stays small because each type
            // appears at most once.
            return mRaw.remove(0);
        } else {
            return ReplicationConfig.NULL;
        }
    }

    public void clear() {
        mRaw.clear();
    }

    public boolean hasConfigsInQueue() {
        return mRaw.size() > 0;
    }

    @Override
    public String toString() {
        return mRaw.toString();
    }
}
