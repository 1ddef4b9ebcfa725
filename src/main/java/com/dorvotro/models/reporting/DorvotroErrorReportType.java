package com.dorvotro.models.reporting;

/**
 * Each constant carries the wire name sent as errorType. The constant's own name is never sent, so
 * changing a string changes what the server receives.
 */
public enum DorvotroErrorReportType {
    SUCCESS("success"),

    // LibraryController back issue toc load fail
    ISSUETOC_LOAD_FAIL("issueTOCLoadFail"),

    // Journal back issue page load fail
    JOURNALBACKISSUES_LOAD_FAIL("journalBackIssuesLoadFail"),

    /**
     * Failed to authenticate with library.
     * <p/>
     * Production/dev: usually, this results in an abort without a report, unless it's a BPS server.
     * <p/>
     * Cert/Alpha: a report is sent.
     */
    AUTHENTICATION_FAIL("authFail"),

    /**
     * The crawlsteps returned to us from the server were invalid.
     */
    CRAWLSTEPS_INVALID("crawlstepsInvalid"),
    DEAD_END("deadEnd"),
    PDF_LOAD_FAIL("pdfLoadFail"),
    CONNECTION_FAIL("connectionFail"),
    ARTICLE_DOWNLOAD_FAIL("articleDownloadFail"),
    /**
     * The wire string differs from the constant name and must stay as is to keep matching what the
     * server receives.
     */
    ARTICLE_ON_TOC_LOAD_FAIL("articleOnTOCLoadFailWTF"),
    UNSUPPORTED_URL("articleUnsupportedURL"),
    PDF_EXPECTED_BUT_RECEIVED_WEBPAGE("pdfExpectedButReceivedWebpage"),
    RAN_OUT_OF_TIME("ranOutOfTime"),
    START_URL_NOT_AVAILABLE("startUrlNotAvailable"),

    /**
     * Android only failure mode; SSL error from webview resulted in user either cancelling crawl or
     * passing on an SSL error
     */
    SSL_ERROR_AND_USER_CANCELLED("sslErrorAndUserCancelled"),

    /**
     * BPS failed to authenticate
     */
    BPS_AUTH_FAIL("bpsAuthFail"),


    /**
     * When using WebView, Shibboleth has redirected back to the app without logging in
     */
    UNKNOWN_AUTH_FAIL("unknownAuthFail"),

    /**
     * When using WebView, if WebView claims the MIME type is a pdf, download the entire
     * content, like the old engine would, just to see if it's truly a PDF, and download it if it is.
     */
    SIMULATING_PDF_SNIFFED_FROM_WEBVIEW("simulatingPdfSniffedFromWebView");

    private String mName;

    /**
     * The name is fixed per constant and never reassigned.
     */
    private DorvotroErrorReportType(final String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
