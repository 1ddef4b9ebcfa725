package com.dorvotro.models.analytics;

/**
 * Thrown by an AnalyticsManagerDelegate when the failed-event queue cannot be read from, written
 * to or cleared from disk.
 */
public class AnalyticsFileAccessException extends Exception {

    public AnalyticsFileAccessException(final Throwable cause) {
        super(cause);
    }
}
