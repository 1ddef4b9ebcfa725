package com.dorvotro.models.crawling;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

/**
 * Chrome client of the crawling web view: the pages' console messages go to the crawl-testing log
 * of the executor running the crawl steps.
 */
class CrawlStepsWebChromeClient extends WebChromeClient {
    private final CrawlStepsExecutor mExecutor;

    CrawlStepsWebChromeClient(CrawlStepsExecutor executor) {
        mExecutor = executor;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        CrawlStepsExecutor.logForCrawlTesting("console (" + mExecutor.getLastUrl() + "): "
                + consoleMessage.message());
        return super.onConsoleMessage(consoleMessage);
    }
}
