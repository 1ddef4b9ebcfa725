/*
 * Groups the replications built for one ReplicationConfig and answers for them as a whole. start
 * hooks a status listener onto the last context, which forwards each change to a
 * ReplicationEventDispatcher on the main thread. start then starts every context in array order.
 * isStopped and isIdle hold only when every context agrees, isContinuous holds when any one
 * context is continuous, and stop is passed to each context. NULL wraps ReplicationConfig.NULL
 * with no contexts.
 */
package com.dorvotro.models.couch.replication;

import android.util.Log;

import com.dorvotro.utils.Threading;
import com.couchbase.lite.replicator.Replication;

class ReplicationContextSet {
    public static ReplicationContextSet NULL = new ReplicationContextSet(ReplicationConfig.NULL);

    private final ReplicationConfig mReplicationConfig;
    private final ReplicationContext[] mContexts;

    ReplicationContextSet(ReplicationConfig replicationConfig, ReplicationContext... contexts) {
        mReplicationConfig = replicationConfig;;
        mContexts = contexts;
    }

    public void start(final ReplicationEventDispatcher dispatcher) {
        // Only the last context reports to the dispatcher, through one listener attached before
        // any context starts. A set whose last context is null reports nothing.
        if (!getLastReplicationInSet().isNull()) {
            getLastReplicationInSet().getReplication().addChangeListener(new Replication.ChangeListener() {
                @Override
                public void changed(Replication.ChangeEvent event) {
                    final Replication.ReplicationStatus status = event.getSource().getStatus();
                    Log.d("BZ_REPLICATION", getConfig().replicationType + " " + status);
                    // Dispatch always runs on the main thread: directly when already there,
                    // otherwise posted. Listeners such as the manager's queue logic therefore run
                    // on one thread.
                    if (Threading.isOnMainThread()) {
                        // The type dispatched is the config's type, not the type held by the
                        // context, so listeners must register under the config's type.
                        dispatcher.dispatch(mReplicationConfig.replicationType, status);
                    } else {
                        Threading.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                dispatcher.dispatch(mReplicationConfig.replicationType, status);
                            }
                        });
                    }
                }
            });
        }

        for (ReplicationContext context : mContexts) {
            context.start();
        }
    }

    public Replication firstReplication() {
        // Only the first context's replication is returned, or null for an empty set; the type
        // factories use it to attach timing.
        return mContexts.length > 0 ? mContexts[0].getReplication() : null;
    }

    public boolean isActive() {
        // Active means at least one context has not stopped. An empty set is both stopped and
        // idle.
        return !isStopped();
    }

    public boolean isStopped() {
        for(ReplicationContext context : mContexts) {
            if (!context.isStopped()) {
                return false;
            }
        }
        return true;
    }

    public boolean isIdle() {
        for (ReplicationContext context : mContexts) {
            if (!context.isIdle()) {
                return false;
            }
        }
        return true;
    }

    public boolean isContinuous() {
        for (ReplicationContext context : mContexts) {
            if (context.isContinuous()) {
                return true;
            }
        }
        return false;
    }

    public void stop() {
        for(ReplicationContext context : mContexts) {
            context.stop();
        }
    }

    public ReplicationType getType() {
        // A null type in the config is normalized to NULL, so callers can compare with equals.
        if (ReplicationType.isNull(mReplicationConfig.replicationType)) {
            return ReplicationType.NULL;
        }
        return mReplicationConfig.replicationType;
    }

    private ReplicationContext getLastReplicationInSet() {
        // With no contexts this falls back to ReplicationContext.NULL, so start attaches no
        // listener.
        return mContexts.length > 0 ? mContexts[mContexts.length-1] : ReplicationContext.NULL;
    }

    public ReplicationConfig getConfig() {
        return mReplicationConfig;
    }

    public boolean isNull() {
        return ReplicationType.isNull(mReplicationConfig.replicationType);
    }

    @Override
    public String toString() {
        return mReplicationConfig.toString();
    }
}
