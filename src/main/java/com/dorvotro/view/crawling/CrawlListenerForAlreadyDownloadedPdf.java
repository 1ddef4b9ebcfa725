/*
 * Base listener for reopening an article whose PDF is expected to be downloaded already.
 * Subclasses must supply onPdfDownloaded, the only path to success. Every failure callback,
 * including a web-view dead end, a crawl or step error, an embargo or a file error, tells the page
 * that the supposedly downloaded PDF was not found. Most methods are final, so subclasses can
 * change only the success, embargo, start, queue and auth-show behaviour.
 */
package com.dorvotro.view.crawling;

import android.webkit.WebView;

import com.dorvotro.models.core.journal.Article;
import com.dorvotro.models.crawling.ArticleFileResolution;
import com.dorvotro.models.crawling.ArticleWebViewResolution;
import com.dorvotro.models.crawling.CrawlStepAction;
import com.dorvotro.models.crawling.CrawlStepsExecutor;
import com.dorvotro.models.reporting.DorvotroErrorReportType;

abstract class CrawlListenerForAlreadyDownloadedPdf extends AbstractArticleInterstitialCrawlListener {

    public CrawlListenerForAlreadyDownloadedPdf(ArticleInterstitialPage page) {
        super(page);
    }

    @Override
    public abstract void onPdfDownloaded(ArticleFileResolution fileResolution);

    @Override
    public final void onWebViewDeadEnd(ArticleWebViewResolution webViewResolution) {
        // Any of these outcomes means the expected local PDF could not be produced, so each one
        // takes the same page path.
        page().onSupposedlyDownloadedPdfNotFound();
    }

    @Override
    public final void onGeneralCrawlError(Article article, Throwable t, String userAgent) {
        page().onSupposedlyDownloadedPdfNotFound();
    }

    @Override
    public void onEmbargoedOrOutsideSubscription(Article article) {
        page().onSupposedlyDownloadedPdfNotFound();
    }

    @Override
    public final void onCrawlStepErrorAction(Article article, CrawlStepAction stepAction, int errorReportId, String userAgent) {
        page().onSupposedlyDownloadedPdfNotFound();
    }

    @Override
    public final void onPdfFileDownloadError(DorvotroErrorReportType errorType, int errorReportId, String pdfUrl, Article article, String userAgent, Throwable t) {
        page().onSupposedlyDownloadedPdfNotFound();
    }

    @Override
    public final boolean onPdfDownloadStart(String pdfUrl, boolean withinIpRange) {
        // Returns false, unlike the background listener's true, and only logs the URL for crawl
        // testing.
        CrawlStepsExecutor.logForCrawlTesting("onPdfDownloadStart() called for URL " + pdfUrl);
        return false;
    }

    @Override
    public final void onPdfDownloadProgressUpdate(int totalBytesDownloaded, int totalFileSize) {
        // Do nothing when PDF download progress updates
    }

    @Override
    public void onCrawlStart(Article article) {
        // Start and queue events only log the article's raw id for crawl testing. Subclasses may
        // override them because they are not final.
        CrawlStepsExecutor.logForCrawlTesting("onCrawlStart() called for article " + article.typedId().raw());
    }

    @Override
    public void onQueued(Article article) {
        CrawlStepsExecutor.logForCrawlTesting("onQueued() called for article " + article.typedId().raw());
    }

    @Override
    public final boolean hideWebViewAuthIfNeeded() {
        // We aren't showing an auth dialog, so just return false
        return false;
    }

    @Override
    public boolean showWebViewAuth(WebView crawlingWebView, Runnable onCancel) {
        return false;
    }

}
