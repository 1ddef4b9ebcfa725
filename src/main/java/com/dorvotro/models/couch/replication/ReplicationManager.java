/*
 * Runs replications one set at a time from a queue, with all decisions made on the main thread.
 * enqueue checks that the manager is enabled and the URL and database are usable, then queues the
 * request unless its type is already running. Each queue change posts processNextAsyncly, which
 * starts the next set, stops an idle one, or pre-empts an interruptible one for a queued explicit
 * push. Every started set gets a one-time dispatcher listener that posts processNextAsyncly again
 * when the set finishes. When the queue is empty, the default config given to enable is offered
 * instead.
 */
package com.dorvotro.models.couch.replication;

import android.util.Log;

import com.dorvotro.utils.Logger;
import com.dorvotro.utils.Threading;
import com.couchbase.lite.Database;
import com.couchbase.lite.replicator.Replication;

import java.net.URL;

public class ReplicationManager {

    private final ReplicationQueue mQueue;
    private final ReplicationEventDispatcher mEventDispatcher;
    /**
     * Starts false; the public enqueue refuses work until enable is called.
     */
    private boolean mEnabled = false;

    private ReplicationConfig mDefaultReplication;
    private ReplicationContextSet mCurrentReplicationSet;
    /**
     * When true, the private enqueue drops every config, so nothing reaches the queue or starts.
     */
    private final boolean mIsForTests;

    public ReplicationManager(boolean isForTests) {
        mIsForTests = isForTests;
        mQueue = new ReplicationQueue();
        mEventDispatcher = new ReplicationEventDispatcher();
        mDefaultReplication = ReplicationConfig.NULL;
        mCurrentReplicationSet = ReplicationContextSet.NULL;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * Setting the default starts nothing by itself; it is only enqueued when a later pass finds
     * the queue empty.
     */
    public void enable(ReplicationConfig defaultReplication) {
        mDefaultReplication = defaultReplication;
        mEnabled = true;
    }

    /**
     * Clearing the queue and default first matters. clearAllListeners sends STOPPED to the running
     * set's queue listener, which posts another pass. That pass then finds a NULL set, an empty
     * queue and no default, so nothing restarts.
     */
    public void disable() {
        mEnabled = false;
        mQueue.clear();
        mDefaultReplication = ReplicationConfig.NULL;
        ReplicationContextSet runningSet = getCurrentReplicationSet();
        if (!runningSet.isNull() && !runningSet.isStopped()) {
            runningSet.stop();
        }
        mCurrentReplicationSet = ReplicationContextSet.NULL;
        mEventDispatcher.clearAllListeners();
    }

    public void enqueue(ReplicationType type, Database couchDatabase, URL url) {
        if (mEnabled) {
            if (url != null) {
                // A closed database is rejected as well, under the same log message as a null one.
                if (couchDatabase != null && couchDatabase.isOpen()) {
                    enqueue(new ReplicationConfig(type, couchDatabase, url));
                } else {
                    Logger.e("couchDatabase instance given to ReplicationManager was null!");
                }
            } else {
                Logger.e("Given replication URL was null. User was probably logged out.");
            }
        } else {
            Logger.e("Replication not enabled.");
        }
    }

    private void enqueue(ReplicationConfig configToEnqueue) {
        if (!mIsForTests) { // tests bypass the queue
            if (mCurrentReplicationSet != null) {
                // A request whose type is already running is dropped without posting a pass; any
                // other type goes to the queue.
                if (mCurrentReplicationSet.getConfig().replicationType != configToEnqueue.replicationType) {
                    enqueueAssumingDoesNotMatchCurrentReplication(configToEnqueue);
                }
            } else {
                enqueueAssumingDoesNotMatchCurrentReplication(configToEnqueue);
            }
        }
    }

    private void enqueueAssumingDoesNotMatchCurrentReplication(ReplicationConfig configToEnqueue) {
        // A pass is posted whether or not this type was already queued, so a repeated request
        // still triggers a pass.
        if (!mQueue.alreadyHaveReplicationInQueue(configToEnqueue.replicationType)) {
            mQueue.enqueue(configToEnqueue);
            processNextAsyncly();
        } else {
            processNextAsyncly();
        }
    }

    private void processNextAsyncly() {
        // Posted rather than run inline, so each pass runs on the main thread after the caller
        // returns.
        Threading.postToMain(new Runnable() {
            @Override
            public void run() {
                ReplicationContextSet currentSet = getCurrentReplicationSet();
                if (currentSet.isNull()) {
                    switchToNextReplication();
                } else if (currentSet.isStopped()) {
                    // A stopped set is replaced immediately; an idle one is only stopped here, and
                    // its own listener then sees STOPPED and posts the pass that replaces it.
                    switchToNextReplication();
                } else if (currentSet.isIdle()) {
                    currentSet.stop();
                } else if (currentSet.getType().isInterruptibleByExplicitPush() && mQueue.hasExplicitPush()) {
                    mQueue.enqueue(currentSet.getConfig());
                    currentSet.stop();
                }
            }

            private void switchToNextReplication() {
                final ReplicationConfig nextConfig = mQueue.dequeue();
                if (nextConfig.isNull()) {
                    // The default goes through the private enqueue, so the same running-type check
                    // applies before a new pass is posted.
                    if (!mDefaultReplication.isNull()) {
                        enqueue(mDefaultReplication);
                    }
                } else {
                    if (nextConfig.couchDatabase != null && nextConfig.couchDatabase.isOpen()) {
                        final ReplicationContextSet nextReplicationSet = nextConfig.replicationType.newContextSet(nextConfig);

                        // Registered on the dispatcher before the set starts, so the first status
                        // change already reaches it.
                        addReplicationListener(nextConfig.replicationType, new ReplicationListener() {
                            @Override
                            public void onStatusChange(Replication.ReplicationStatus status) {
                                Log.d("BZ_REPLICATION_QUEUE", nextConfig.replicationType + " " + status);
                                // A continuous set that idles with an empty queue keeps running.
                                // Stopping, going offline, or idling as a one-shot or with work
                                // waiting hands over to the next pass.
                                if (status == Replication.ReplicationStatus.REPLICATION_STOPPED
                                        || status == Replication.ReplicationStatus.REPLICATION_OFFLINE
                                        || (status == Replication.ReplicationStatus.REPLICATION_IDLE
                                        && (!nextReplicationSet.isContinuous()
                                        || mQueue.hasConfigsInQueue()))) {

                                    // Removing itself means each set triggers the handoff at most
                                    // once. Removal during dispatch is allowed because the
                                    // dispatcher iterates over a copy.
                                    removeReplicationListener(nextReplicationSet.getType(), this);
                                    processNextAsyncly();
                                }
                            }
                        });

                        mCurrentReplicationSet = nextReplicationSet;
                        mCurrentReplicationSet.start(mEventDispatcher);
                    } else {
                        // The dequeued config is discarded, mCurrentReplicationSet is left
                        // unchanged, and no further pass is posted from here.
                        Logger.e("dequeued replication's couchDatabase was null or closed!");
                    }
                }
            }
        });
    }

    public ReplicationType getCurrentType() {
        return getCurrentReplicationSet().getType();
    }

    public boolean isCurrentReplication(ReplicationType type) {
        return getCurrentType().equals(type);
    }

    public boolean isReplicationActive(ReplicationType type) {
        // True only when the current type matches and at least one of its contexts has not
        // stopped.
        return isCurrentReplication(type) && !getCurrentReplicationSet().isStopped();
    }

    private ReplicationContextSet getCurrentReplicationSet() {
        // Never returns null, so callers can query the result directly.
        return mCurrentReplicationSet == null ? ReplicationContextSet.NULL : mCurrentReplicationSet;
    }

    public void addReplicationListener(ReplicationType type, ReplicationListener replicationListener) {
        mEventDispatcher.addReplicationListener(type, replicationListener);
    }

    public void removeReplicationListener(ReplicationType type, ReplicationListener replicationListener) {
        mEventDispatcher.removeReplicationListener(type, replicationListener);
    }
}
