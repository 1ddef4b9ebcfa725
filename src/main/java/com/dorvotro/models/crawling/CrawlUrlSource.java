package com.dorvotro.models.crawling;

/**
 * Records where a candidate URL came from. It is passed along with the URL set on crawl step
 * actions.
 */
public enum CrawlUrlSource {
    /** A PDF URL found earlier while crawling. */
    FROM_PREVIOUS_PDF_URL_FOUND_WHILE_CRAWLING,
    /** A URL of a page loaded in the WebView. */
    WEB_VIEW_PAGE_URL,
    /** A URL intercepted from the WebView's resource requests. */
    INTERCEPTED_WEB_VIEW_URL,
    /** A URL produced by processing a crawl step. */
    CRAWL_STEP_PROCESS_URL,
    /** Any other source. */
    OTHER
}
