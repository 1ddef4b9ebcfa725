/*
 * Keeps one list of ReplicationListeners for each ReplicationType and passes a status change to
 * the list for the given type. Lists are created lazily on the first add and are indexed by the
 * enum's ordinal. clearAllListeners sends a final stopped status to each existing list before
 * emptying it.
 */
package com.dorvotro.models.couch.replication;

import com.couchbase.lite.replicator.Replication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * You may dispatch replication events. Clients may listen for replication events.
 */
class ReplicationEventDispatcher {
    /**
     * One slot per enum constant. A slot stays null until a listener of that type is added, and
     * every method checks for null before using it.
     */
    private final List<ReplicationListener>[] mListenersByType = new List[ReplicationType.values().length];

    public ReplicationEventDispatcher() {
    }

    public void addReplicationListener(ReplicationType type, ReplicationListener replicationListener) {
        if (mListenersByType[type.ordinal()] == null) {
            mListenersByType[type.ordinal()] = new ArrayList<>();
        }
        List<ReplicationListener> listeners = mListenersByType[type.ordinal()];

        // don't add the same listener twice
        if (!listeners.contains(replicationListener)) {
            listeners.add(replicationListener);
        }
    }

    public void removeReplicationListener(ReplicationType type, ReplicationListener replicationListener) {
        if (mListenersByType[type.ordinal()] != null) {
            // Removes every equal entry, although adding already keeps each listener at most once
            // per type.
            mListenersByType[type.ordinal()].removeAll(Collections.singleton(replicationListener));
        }
    }

    void dispatch(ReplicationType type, Replication.ReplicationStatus status) {
        if (mListenersByType[type.ordinal()] != null) {
            List<ReplicationListener> listeners = mListenersByType[type.ordinal()];

            // iterate a copy of our listeners, in case they need to remove themselves from our list
            List<ReplicationListener> listenersCopy = new ArrayList<>(listeners);
            // Adds or removals made by a listener during this loop take effect on the next
            // dispatch, not this one.
            for (ReplicationListener listener : listenersCopy) {
                listener.onStatusChange(status);
            }
        }
    }

    public void clearAllListeners() {
        for (ReplicationType type : ReplicationType.VALUES()) {
            List<ReplicationListener> listeners = mListenersByType[type.ordinal()];
            if (listeners != null) {
                dispatch(type, Replication.ReplicationStatus.REPLICATION_STOPPED); // tell listeners replication has stopped
                // The clear runs after the dispatch, so any listener that re-adds itself while
                // handling the stopped status is dropped as well.
                listeners.clear();
            }
        }
    }
}
