/*
 * Sits between a WebView showing an article and a SimplifiedWebViewClient: each navigation,
 * page-finished and error callback is passed to both the PDF-checking base class and the
 * simplified client. When the base class reports a PDF, the URL is wrapped as a PossiblePdfUrl
 * (bound to the WebView if the crawl steps mark it for JavaScript download), handed to the article
 * and, if the viewing activity still exists, downloaded through LibraryController. The activity
 * provider doubles as a liveness check: a missing activity cancels checking and drops requests to
 * HEAD. A count of finished pages switches checks to GET once the configured page count is
 * reached.
 */
package com.dorvotro.view.widgets;

import android.net.http.SslError;
import android.os.Message;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import com.dorvotro.controller.LibraryController;
import com.dorvotro.models.core.journal.Article;
import com.dorvotro.models.crawling.ArticleWebViewResolution;
import com.dorvotro.models.crawling.CrawlStep;
import com.dorvotro.models.crawling.CrawlUrlSource;
import com.dorvotro.models.crawling.ParsedCrawlSteps;
import com.dorvotro.models.crawling.PdfCheckRequestType;
import com.dorvotro.models.crawling.PdfCheckingWebViewClient;
import com.dorvotro.models.crawling.PossiblePdfUrl;
import com.dorvotro.utils.Callback;
import com.dorvotro.utils.ObjectProvider;
import com.dorvotro.utils.Threading;
import com.dorvotro.view.crawling.ArticleViewingActivity;

/**
 * Checks pages loaded for an article for PDF links and forwards all WebView events
 * to a {@link SimplifiedWebViewClient}.
 */
public final class ArticleResolutionWebViewClient extends PdfCheckingWebViewClient {

    private final ObjectProvider<ArticleViewingActivity> mActivityProvider;
    private final WebView mWebview;
    private final SimplifiedWebViewClient mSimplifiedWebViewClient;
    /**
     * Number of onPageFinished calls so far; pdfCheckRequestType switches to GET once it reaches
     * the configured page count.
     */
    private int mOnPageFinishedCallCount = 0;

    public ArticleResolutionWebViewClient(WebView webview, ObjectProvider<ArticleViewingActivity> activityProvider, @Nullable Article article, SimplifiedWebViewClient.SimplifiedWebViewCallbacks callbacks) {
        super(article);
        this.mWebview = webview;
        this.mActivityProvider = activityProvider;
        this.mSimplifiedWebViewClient = new SimplifiedWebViewClient(callbacks);
    }

    @Override
    public WebView getWebView() {
        return mWebview;
    }

    public SimplifiedWebViewClient simplifiedClient() {
        return mSimplifiedWebViewClient;
    }

    private void startPdfDownload(PossiblePdfUrl possiblePdfUrl) {
        // The article is told about the URL even when the activity is gone; only the download
        // itself needs a live activity.
        if (getArticle() != null)
            getArticle().onPdfUrlFound(possiblePdfUrl);
        final ArticleViewingActivity activity = mActivityProvider.get();
        if (activity != null) {
            LibraryController.get().actions().startDownloadingPdfSniffedFromUserVisibleWebView();
        }
    }

    @Override
    public boolean onPdfFound(final String url, CrawlUrlSource crawlUrlSource) {
        // Work moves to the main thread; the method returns true at once, before the crawl steps
        // arrive or any download starts.
        Threading.postToMain(new Runnable() {
            @Override
            public void run() {
                resetCheckedUrls();
                LibraryController.get().crawlStepsAsync(new Callback<ParsedCrawlSteps>() {
                    @Override
                    public void onSuccess(ParsedCrawlSteps crawlSteps) {
                        PossiblePdfUrl possiblePdfUrl;
                        // The JavaScript-download variant carries the WebView itself; otherwise
                        // the URL is tagged as one found while crawling.
                        if (crawlSteps.hasPlatformSpecificAction(url, CrawlStep.PlatformSpecificAction.DOWNLOAD_PDF_THROUGH_JAVASCRIPT))
                            possiblePdfUrl = new PossiblePdfUrl(url, mWebview);
                        else
                            possiblePdfUrl = new PossiblePdfUrl(url, CrawlUrlSource.FROM_PREVIOUS_PDF_URL_FOUND_WHILE_CRAWLING);
                        startPdfDownload(possiblePdfUrl);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        // Without crawl steps the URL falls back to the crawling source rather
                        // than being dropped.
                        PossiblePdfUrl possiblePdfUrl = new PossiblePdfUrl(url, CrawlUrlSource.FROM_PREVIOUS_PDF_URL_FOUND_WHILE_CRAWLING);
                        startPdfDownload(possiblePdfUrl);
                    }
                });
            }
        });
        return true;
    }

    @Override
    public boolean shouldCancel() {
        // Checking stops once the activity provider no longer yields an activity.
        return mActivityProvider.get() == null;
    }

    private boolean withinIpRangeBasedOnResolution() {
        return LibraryController.get().articleWebViewResolution().withinIpRange;
    }

    @Override
    protected boolean withinIpRange() {
        return withinIpRangeBasedOnResolution();
    }

    @Override
    public boolean shouldDefinitelyNotCheckIfUrlIsPdf(String url) {
        return false;
    }

    @Override
    public PdfCheckRequestType pdfCheckRequestType() {
        if (this.mActivityProvider.get() == null)
            // Without an activity the check is cancelled anyway, so a HEAD request is enough.
            return PdfCheckRequestType.HEAD;
        ArticleWebViewResolution resolution = LibraryController.get().articleWebViewResolution();
        // Example: with pageCount 2, checks use the configured type after zero or one finished
        // page and GET from the second finished page on.
        if (mOnPageFinishedCallCount >= resolution.pdfSniffConfig.pageCount)
            return PdfCheckRequestType.GET;
        return resolution.pdfSniffConfig.requestType;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The simplified client is notified first but its return value is ignored; only the base
        // class decides whether loading is overridden.
        mSimplifiedWebViewClient.shouldOverrideUrlLoading(view, url);
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        mSimplifiedWebViewClient.shouldOverrideUrlLoading(view, request);
        return super.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Counted before delegating, so any request-type lookup made while the base class handles
        // this page already includes it.
        mOnPageFinishedCallCount++;
        super.onPageFinished(view, url);
        mSimplifiedWebViewClient.onPageFinished(view, url);
    }

    @Override
    public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
        // Here and in the error and auth callbacks below, the base class runs first and the
        // simplified client then gets the same arguments.
        super.onTooManyRedirects(view, cancelMsg, continueMsg);
        mSimplifiedWebViewClient.onTooManyRedirects(view, cancelMsg, continueMsg);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        mSimplifiedWebViewClient.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        mSimplifiedWebViewClient.onReceivedError(view, request, error);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        mSimplifiedWebViewClient.onReceivedHttpError(view, request, errorResponse);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        super.onReceivedSslError(view, handler, error);
        mSimplifiedWebViewClient.onReceivedSslError(view, handler, error);
    }

    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        super.onReceivedClientCertRequest(view, request);
        mSimplifiedWebViewClient.onReceivedClientCertRequest(view, request);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        super.onReceivedHttpAuthRequest(view, handler, host, realm);
        mSimplifiedWebViewClient.onReceivedHttpAuthRequest(view, handler, host, realm);
    }
}
