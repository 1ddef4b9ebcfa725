package com.dorvotro.models.crawling;

import android.webkit.WebView;

import com.dorvotro.models.core.journal.Article;
import com.dorvotro.models.reporting.DorvotroErrorReportType;

/**
 * Callbacks for one crawl. CrawlJobQueue calls onQueued itself when it adds a job.
 */
public interface CrawlListener {

    void onQueued(Article article);

    boolean hideWebViewAuthIfNeeded();

    boolean showWebViewAuth(WebView authWebView, Runnable onCancel);

    void onCrawlStart(Article article);

    /**
     * Called when the PDF has finished downloading.
     * @param fileResolution the file resolution
     */
    void onPdfDownloaded(ArticleFileResolution fileResolution);

    /**
     * Called when the crawl has reached a dead end in the web view.
     * @param webViewResolution the web view resolution
     */
    void onWebViewDeadEnd(ArticleWebViewResolution webViewResolution);

    /**
     * Called right before a PDF download starts.
     * @param pdfUrl the URL of the pdf link
     */
    boolean onPdfDownloadStart(String pdfUrl, boolean withinIpRange);

    void onSdCardError();

    void onGeneralCrawlError(Article article, Throwable error, String userAgent);

    void onEmbargoedOrOutsideSubscription(Article article);

    void onInternetConnectivityError();

    void onPdfFileDownloadError(DorvotroErrorReportType errorType, int errorReportId, String pdfUrl, Article article, String userAgent, Throwable crawlError);

    void onPdfDownloadProgressUpdate(int crawled, int total);

    void onCrawlStepErrorAction(Article article, CrawlStepAction crawlStepAction, int errorReportId, String userAgent);

    enum CrawlTarget {
        HTML {
            @Override
            public String getCrawlStartUrl(Article article) {
                // HTML prefers the content location and falls back to the full-text file URL.
                return article.hasContentLocationUrl() ? article.getContentLocation() : article.getFullTextFileUrl();
            }
        },
        PDF {
            @Override
            public String getCrawlStartUrl(Article article) {
                // PDF reverses that preference: the full-text file URL comes first, with the
                // content location as the fallback.
                return article.hasFullTextFileUrl() ? article.getFullTextFileUrl() : article.getContentLocation();
            }
        };

        public abstract String getCrawlStartUrl(Article article);
    }

    enum WebViewType {
        ERROR,

        DIRECT_TO_WEBVIEW,

        UNKNOWN_AUTH_FAIL,

        PDF_DOWNLOAD_403
    }
}
