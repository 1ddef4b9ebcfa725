package com.dorvotro.models.analytics;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * The events that failed to send, kept on disk by the delegate as one JSON array, oldest first.
 * A send checks the whole queue out (it leaves the disk) and either settles it or hands it back.
 * Every method but clear must run on the delegate's background thread.
 */
class AnalyticsFailedEventQueue {

    private final AnalyticsManager mAnalyticsManager;

    AnalyticsFailedEventQueue(final AnalyticsManager analyticsManager) {
        mAnalyticsManager = analyticsManager;
    }

    private AnalyticsManagerDelegate delegate() {
        return mAnalyticsManager.delegate();
    }

    /**
     * Takes every queued event off the disk. An unreadable queue is logged and dropped, so it
     * cannot block later sends.
     */
    JSONArray checkOutFailedEventsQueue_mustBeOnBackgroundThread() {
        final JSONArray queuedEvents = readQueue();
        try {
            delegate().clearQueueFromDisk();
        } catch (final AnalyticsFileAccessException ex) {
            delegate().logError(ex);
        }
        return queuedEvents;
    }

    /**
     * The batch was taken off the disk when it was checked out, so nothing of it stays queued.
     */
    void onEventSendSucceeded_mustBeOnBackgroundThread(final JSONArray sentEvents) {
    }

    /**
     * The failed batch goes back ahead of anything queued meanwhile. When the queue is longer
     * than the delegate's maximum, the oldest events are dropped.
     */
    void onEventSendFailed_mustBeOnBackgroundThread(final JSONArray failedEvents, final Throwable error) {
        final JSONArray queuedMeanwhile = readQueue();
        final JSONArray allEvents = new JSONArray();
        try {
            for (int i = 0; i < failedEvents.length(); i++) {
                allEvents.put(failedEvents.get(i));
            }
            for (int i = 0; i < queuedMeanwhile.length(); i++) {
                allEvents.put(queuedMeanwhile.get(i));
            }
            final JSONArray keptEvents = new JSONArray();
            final int firstKept = Math.max(0, allEvents.length() - delegate().maxFailedEventsInQueue());
            for (int i = firstKept; i < allEvents.length(); i++) {
                keptEvents.put(allEvents.get(i));
            }
            delegate().saveQueueToDisk(keptEvents.toString());
        } catch (final JSONException | AnalyticsFileAccessException ex) {
            delegate().logError(ex);
        }
    }

    void clear() {
        delegate().postToBackgroundThread(new Runnable() {
            @Override
            public void run() {
                try {
                    delegate().clearQueueFromDisk();
                } catch (final AnalyticsFileAccessException ex) {
                    delegate().logError(ex);
                }
            }
        });
    }

    private JSONArray readQueue() {
        try {
            final String queue = delegate().getQueueFromDisk();
            if (StringUtils.isNotEmpty(queue)) {
                return new JSONArray(queue);
            }
        } catch (final AnalyticsFileAccessException | JSONException ex) {
            delegate().logError(ex);
        }
        return new JSONArray();
    }
}
