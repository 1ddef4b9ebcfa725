/*
 * Times each stretch of a replication's activity and reports it as an analytics event.
 * setUpTimingEvent attaches a change listener that records a start time when the replication turns
 * active. On the next non-active change, the listener hands the elapsed span to sendSyncEvent.
 * sendSyncEvent picks the succeeded or failed action by whether the event carries an error. The
 * start time lives in a MutableLong that only that one listener uses, and NULL_START_TIME means no
 * run is being timed.
 */
package com.dorvotro.models.couch.replication;

import com.dorvotro.app.Events;
import com.dorvotro.app.FeatureFlag;
import com.dorvotro.utils.PojoUtils;
import com.couchbase.lite.replicator.Replication;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableLong;

public class ReplicationAnalytics {
    /**
     * Sentinel for "no run started"; a non-active change that finds it sends nothing.
     */
    private static final long NULL_START_TIME = -1;

    private ReplicationAnalytics() {
    }

    public static void setUpTimingEvent(Replication replication, final String succeededAction, final String failedAction) {
        // A mutable holder is needed because the anonymous listener cannot reassign a captured
        // local.
        final MutableLong startTime = new MutableLong(NULL_START_TIME);

        replication.addChangeListener(new Replication.ChangeListener() {
            @Override
            public void changed(Replication.ChangeEvent event) {
                if (event.getSource().getStatus() == Replication.ReplicationStatus.REPLICATION_ACTIVE) {
                    markStartTime();
                } else {
                    long start_time = getStartTime();
                    if (start_time != NULL_START_TIME) {
                        sendSyncEvent(event, succeededAction, failedAction, start_time, PojoUtils.currentTimeMillis());
                    }
                }
            }

            private void markStartTime() {
                // Only the first active change of a run sets the time, so repeated active events
                // keep the earliest start.
                if (startTime.longValue() == NULL_START_TIME) {
                    startTime.setValue(PojoUtils.currentTimeMillis());
                }
            }

            private long getStartTime() {
                long result = startTime.longValue();
                // Reading resets the holder, so each run is reported at most once. For example,
                // active at 1000 and idle at 1500 sends start 1000 and end 1500, and a later
                // stopped event finds the sentinel and sends nothing.
                startTime.setValue(NULL_START_TIME);
                return result;
            }
        });
    }

    private static boolean replicationSucceeded(Replication.ChangeEvent event) {
        return event.getError() == null;
    }

    private static String getSyncAction(Replication.ChangeEvent event, String succeededAction, String failedAction) {
        return replicationSucceeded(event) ? succeededAction : failedAction;
    }

    private static void sendSyncEvent(Replication.ChangeEvent event, String succeededAction, String failedAction, long startTime, long endTime) {
        // While the flag is off nothing is sent, but the caller has already reset the start time.
        if (FeatureFlag.FIRE_COUCH_SYNCING_EVENTS.isEnabled()) {
            String syncAction = getSyncAction(event, succeededAction, failedAction);
            String newErrorString = "";
            if (event.getError() != null) {
                newErrorString = event.getError().getMessage();
            }

            // The label is the direction, with the error message appended after "_" when it is
            // non-empty. An error whose message is null or empty keeps the bare label but still
            // uses the failed action.
            String label = event.getSource().isPull() ? "Pull" : "Push";

            if (StringUtils.isNotEmpty(newErrorString)) {
                label = label + "_" + newErrorString;
            }
            Events.sendTimeDelta("CouchbaseSyncing", syncAction, label, startTime, endTime);
        }
    }
}
