/*
 * Immutable bundle of the values that go into a support email about a crawl failure: final URL,
 * error report type name, report id and user agent.
 */
package com.dorvotro.view.crawling;

import com.dorvotro.models.reporting.DorvotroErrorReportType;

class ContactUsInfo {

    static final String URL_NOT_AVAILABLE = "url-not-available";
    /**
     * Placeholder used when no details exist: the URL constant, the SUCCESS type name, report id
     * -1 and the user agent "not_available".
     */
    public static final ContactUsInfo NOT_AVAILABLE = new ContactUsInfo(URL_NOT_AVAILABLE, DorvotroErrorReportType.SUCCESS.getName(), -1, "not_available");

    public final String finalUrl;
    public final String errorReportType;
    public final int reportId;
    public final String userAgent;

    public ContactUsInfo(String finalUrl, String errorReportType, int reportId, String userAgent) {
        this.finalUrl = finalUrl;
        this.errorReportType = errorReportType;
        this.reportId = reportId;
        this.userAgent = userAgent;
    }

}
