/*
 * CrawlListener whose callbacks do nothing, except three methods with fixed answers:
 * onPdfDownloadStart returns true, and hideWebViewAuthIfNeeded and showWebViewAuth return false.
 * The shared INSTANCE serves callers that need no listener. Because the constructor is protected,
 * a subclass can override just the callbacks it cares about and inherit the rest as no-ops.
 */
package com.dorvotro.models.crawling;

import android.webkit.WebView;

import com.dorvotro.models.core.journal.Article;
import com.dorvotro.models.reporting.DorvotroErrorReportType;

public class NoopCrawlListener implements CrawlListener {

    /**
     * Holds no state, so this one instance can be shared by every caller.
     */
    public static final NoopCrawlListener INSTANCE = new NoopCrawlListener();

    protected NoopCrawlListener() {
    }

    @Override
    public boolean onPdfDownloadStart(String pdfUrl, boolean withinIpRange) {
        return true;
    }

    @Override
    public void onPdfDownloaded(ArticleFileResolution articleFileResolution) {

    }

    @Override
    public void onPdfDownloadProgressUpdate(int completed,int total) {

    }

    @Override
    public void onEmbargoedOrOutsideSubscription(Article article) {

    }

    @Override
    public void onGeneralCrawlError(Article article,Throwable error,String userAgent) {

    }

    @Override
    public void onCrawlStepErrorAction(Article article,CrawlStepAction action,int errorReportId,String userAgent) {

    }

    @Override
    public void onCrawlStart(Article article) {

    }

    @Override
    public void onQueued(Article article) {

    }

    @Override
    public void onWebViewDeadEnd(ArticleWebViewResolution articleWebViewResolution) {
    }

    @Override
    public boolean hideWebViewAuthIfNeeded() {
        return false;
    }

    @Override
    public void onSdCardError() {

    }

    @Override
    public void onInternetConnectivityError() {

    }

    @Override
    public boolean showWebViewAuth(WebView webView,Runnable onCancel) {
        return false;
    }

    @Override
    public void onPdfFileDownloadError(DorvotroErrorReportType errorType,
                                       int errorReportId,
                                       String pdfUrl, Article article, String userAgent, Throwable throwable) {
    }
}
