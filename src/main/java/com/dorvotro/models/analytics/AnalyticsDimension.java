package com.dorvotro.models.analytics;

/**
 * The dimensions sent with every event. AnalyticsManager asks the delegate for each one; an
 * AnalyticsDimensionOverride can replace the value for a single event.
 */
public enum AnalyticsDimension {

    ANALYTICS_PROPERTY  ("analyticsProperty"),   // COUPLED_WITH_SERVER
    DEVICE_ID           ("deviceId"),
    USER_ID             ("userId"),
    LIBRARY_ID          ("libraryId"),
    APP_VERSION         ("appVersion"),
    OS_VERSION          ("osVersion"),
    JOURNAL_ID          ("journalId"),
    ISSUE_ID            ("issueId"),
    ARTICLE_ID          ("articleId"),
    OPEN_ACCESS         ("openAccess"),

    ;

    private final String mJsonKey;

    AnalyticsDimension(final String jsonKey) {
        mJsonKey = jsonKey;
    }

    public String jsonKey() {
        return mJsonKey;
    }
}
