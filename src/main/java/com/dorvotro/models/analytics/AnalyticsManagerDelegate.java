/*
 * Callbacks the analytics manager relies on: a background executor, the network post with its
 * callback, success and failure hooks, timestamp and token, disk storage for failed events and for
 * one saved event, per-event dimension values, and error logging.
 */
package com.dorvotro.models.analytics;

import com.dorvotro.utils.Callback;

public interface AnalyticsManagerDelegate {

    void postToBackgroundThread(Runnable runnable);
    void postEvent(String eventJson, Callback<Void> callback);
    void onEventPostFailed(Throwable error);
    void onEventSuccessfullyPosted();
    String getCurrentIsoTimestamp();
    String getClientToken();
    int maxFailedEventsInQueue();
    String getQueueFromDisk() throws AnalyticsFileAccessException;
    void clearQueueFromDisk() throws AnalyticsFileAccessException;
    void saveQueueToDisk(String failedEventsQueue) throws AnalyticsFileAccessException;
    String getEventSavedDuringPreviousAppSession();
    void saveEventForNextAppStartup(String eventJson);
    Object getDimensionValue(AnalyticsDimension dimension, String eventCategory, String eventType);
    void logError(Throwable ex);
}
