/*
 * Drives a CrawlStepsExecutor's WebView through a crawl. It tracks page loads, waits a fixed delay
 * after each finished page, then uses JavaScript to pull out the page's HTML for crawl-step
 * matching, and reports URLs that turn out to be PDFs to the executor as PDF crawl-step actions.
 * The page-start, page-finish and URL-override callbacks share a loading flag and two last-URL
 * fields, which delayed runnables re-read to find out whether a newer load has superseded them.
 * The executor's resolver supplies the dead-end timer, the cancellation state and any pending
 * JavaScript PDF download. init must run before the WebView calls back, since most methods
 * dereference the executor.
 */
package com.dorvotro.models.crawling;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.dorvotro.R;
import com.dorvotro.app.BzApp;
import com.dorvotro.app.Events;
import com.dorvotro.controller.LibraryController;
import com.dorvotro.models.auth.BzAuthUserInfo;
import com.dorvotro.models.core.journal.Article;
import com.dorvotro.models.core.library.Library;
import com.dorvotro.models.reporting.DorvotroErrorReport;
import com.dorvotro.utils.Logger;
import com.dorvotro.utils.Threading;
import com.dorvotro.utils.Urls;
import com.dorvotro.utils.WebViewUtils;
import com.dorvotro.view.dialog.DialogUtils;

import java.util.Locale;

/**
 * The {@link android.webkit.WebViewClient} used by {@link CrawlStepsExecutor}.
 */
public class CrawlStepsWebViewClient extends PdfCheckingWebViewClient {

    // This is how long we wait before we assume that the page is ready and proceed - this can include the time spent
    // waiting for redirects.
    private static final long CRAWL_STEP_MATCHING_DELAY_TO_SIMULATE_DOCUMENT_READY = 1000;
    /**
     * Returned for skipped or blocked requests; with no MIME type, encoding or data, the WebView
     * gets an empty body instead of fetching the resource, and one instance is shared by every
     * call.
     */
    private static final WebResourceResponse EMPTY_RESOURCE_RESPONSE = new WebResourceResponse(null, null, null);

    /**
     * Set by init; getWebView returns null until then, while most other callbacks dereference it
     * directly.
     */
    private CrawlStepsExecutor mExecutor;

    /**
     * True between onPageStarted and onPageFinished; a delayed crawl-step runnable that sees it
     * true skips, because a newer load is under way.
     */
    private boolean loading;

    /**
     * Reset on every page start, so credentials go out at most once per page load and a failing
     * login cannot loop.
     */
    private boolean sentCredentials;
    /**
     * URL from the last call to runCrawlStepsAfterBriefDelay; its delayed runnable compares
     * against it to detect that a newer page finish replaced it.
     */
    private String urlForOnPageFinished;
    /**
     * Last URL that shouldOverrideUrlLoading let the WebView load; onCompletedCheckingForPdfs uses
     * it as the candidate page for the PDF check.
     */
    private String urlForShouldOverrideUrlLoading = "";

    public CrawlStepsWebViewClient(Article article) {
        super(article);
    }

    @Override
    public WebView getWebView() {
        return (mExecutor != null) ? mExecutor.getOrCreateWebView() : null;
    }

    void init(CrawlStepsExecutor executor) {
        mExecutor = executor;
    }

    private void logToErrorReport(String tag, String message) {
        mExecutor.errorReport().log(tag, message);
    }

    @Override
    protected void onCompletedCheckingForPdfs() {
        // If the last loaded page URL looks like a PDF by name, report it as found after the dead end timeout,
        // unless another page has been navigated to in the meantime.
        final String urlForShouldOverrideUrlLoading = this.urlForShouldOverrideUrlLoading;
        if (Urls.isPdfByName(urlForShouldOverrideUrlLoading)) {
            // Falls back to the default dead-end timeout when there is no resolver.
            long pdfPostDelay = mExecutor.resolverOrNull() != null
                                    ? mExecutor.resolverOrNull().getDeadEndTimeout() : ArticleContentResolver.DEFAULT_DEAD_END_TIMEOUT_MS;
            Threading.postToMainDelayed(new Runnable() {
                @Override public void run() {
                    String currentUrl = CrawlStepsWebViewClient.this.urlForShouldOverrideUrlLoading;
                    // Compares against the field at run time; a navigation during the delay will
                    // have replaced it, so the stale candidate is dropped.
                    if (urlForShouldOverrideUrlLoading.equals(currentUrl)) {
                        onPdfFound(urlForShouldOverrideUrlLoading, CrawlUrlSource.WEB_VIEW_PAGE_URL);
                    }
                }
            }, pdfPostDelay);
        } else {
            super.onCompletedCheckingForPdfs();
        }
    }

    /**
     * Looks up a PDF check request type for the URL by regex in the library's crawl steps and sets
     * it on the executor only on a match; with no match the previous type stays.
     */
    private void runPdfCheckRequestTypeCrawlSteps(String url) {
        final PdfCheckRequestType requestTypeForCrawl =
                LibraryController.get().crawlSteps().getPdfCheckRequestTypeForCrawlByUrlRegexMatchElseNull(url);
        if (requestTypeForCrawl != null) {
            mExecutor.setPdfCheckRequestType(requestTypeForCrawl);
        }
    }

    @Override
    public void onPageStarted(WebView view, final String url, Bitmap favIcon) {
        // A pending JavaScript PDF download consumes this event, so none of the state resets below
        // happen for that page.
        if (attemptJavaScriptBasedPdfDownloadAfterWaitingForRootDomain(url, "onPageStarted")) {
          return;
        }
        // cancel the dead end timeout since we are making redirects, etc.
        mExecutor.resolverOrNull().cancelDeadEndTimerIfNeeded();

        CrawlStepsExecutor.logForCrawlTesting("onPageStarted: " + url);
        logToErrorReport("Started loading page", url);
        // Pages matching a manual-auth crawl step keep the mid-crawl auth WebView visible; every
        // other page hides it.
        if (!LibraryController.get().crawlSteps().matchesAnyManualAuthCrawlStepUrlByRegex(url)) {
            // if we are not showing this web view to the user then hide it
            mExecutor.hideMidCrawlWebViewAuth();
        }
        runPdfCheckRequestTypeCrawlSteps(url);

        // Setting loading makes any still-pending runnable from runCrawlStepsAfterBriefDelay skip;
        // the JavaScript wait and the credential flag start fresh for the new page.
        loading = true;
        mExecutor.setWaitingForJs(false);
        sentCredentials = false;
        super.onPageStarted(view, url, favIcon);
    }

    /**
     * Returns true when the event was consumed, and both page callbacks then return without their
     * normal handling.
     */
    boolean attemptJavaScriptBasedPdfDownloadAfterWaitingForRootDomain(String url, String eventName) {
        // If a JS PDF download is waiting for the root domain to load, run it now when the loaded page is on the
        // same domain as the PDF URL; either way the pending download is cleared and the event is consumed.
        final ArticleContentResolver resolver = mExecutor.resolverOrNull();
        if (resolver.waitingOnRootDomainToLoadForJavaScriptDownload()) {
            DorvotroErrorReport errorReport = mExecutor.errorReport();
            errorReport.addWebPageString("Attempting JS PDF download, triggered from event: " + eventName);
            String candidateUrlForPdf = resolver.pdfUrlToDownloadThroughJavaScriptOnceRootDomainLoads.rawUrl;
            CrawlUrlSource urlSource =
                    resolver.pdfUrlToDownloadThroughJavaScriptOnceRootDomainLoads.crawlUrlSource;
            String domain = Urls.getDomainFromUrl(url);

            if (domain.equals(Urls.getDomainFromUrl(candidateUrlForPdf))) {
                // Only one download at a time: if one is already in progress the JavaScript
                // download is skipped, though the pending request is still cleared below.
                if (resolver.currentDownload == null) {
                    resolver.executePdfDownloadThroughJavaScript(candidateUrlForPdf, urlSource);
                } else {
                    errorReport
                        .addWebPageString("Attempted JS PDF download, but there was already a download in progress.");
                }
            } else {
                errorReport.addWebPageString("Attempted JS PDF download, but domains did not match. Current domain: "
                    + domain);
            }
            // Clearing the pending download makes later page events take the normal path.
            resolver.pdfUrlToDownloadThroughJavaScriptOnceRootDomainLoads = null;
            return true;
        }
        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Same early exit as onPageStarted: a consumed event skips the base class, the cookie
        // flush and crawl-step scheduling.
        if (attemptJavaScriptBasedPdfDownloadAfterWaitingForRootDomain(url, "onPageFinished")) {
            return;
        }
        super.onPageFinished(view, url);

        CrawlStepsExecutor.logForCrawlTesting("onPageFinished: " + url);
        logToErrorReport("Finished loading page", url);
        WebViewUtils.flushCookiesToDisk();
        loading = false;

        // Null URLs and asset URLs never trigger crawl-step matching.
        if(url != null && !Urls.isAssetUrlByName(url)) {
            CrawlStepsExecutor.logForCrawlTesting(
                    "Will now wait " + CRAWL_STEP_MATCHING_DELAY_TO_SIMULATE_DOCUMENT_READY + " milliseconds from onPageFinished until \"onLoad\".");
            runCrawlStepsAfterBriefDelay(url);
        }
    }

    /**
     * Stores the URL and, after the delay, runs crawl steps only if nothing newer happened: no
     * later call replaced the stored string, no load is in progress, the executor is not waiting
     * for JavaScript and the URL is non-null. If all hold, it records the URL on the executor and
     * evaluates JavaScript that passes the page's whole html markup and the escaped URL to
     * HTMLOUT.processHTML.
     */
    public void runCrawlStepsAfterBriefDelay(final String pageUrl) {
        urlForOnPageFinished = pageUrl;
        Threading.postToMainDelayed(new Runnable() {
            public void run() {
                // if it is any different then a new page load has started
                if(pageUrl != urlForOnPageFinished
                        || loading
                        || mExecutor.isWaitingForJS() || urlForOnPageFinished == null) {
                    CrawlStepsExecutor.logForCrawlTesting("a redirect has occurred, the page is loading again");
                } else {
                    Logger.d(CrawlStepsExecutor.class, "triggering HTML processing");
                    mExecutor.errorReport().addUrl(urlForOnPageFinished);
                    String url = urlForOnPageFinished;
                    Logger.d(CrawlStepsExecutor.class, "finished loading url: " + url);
                    // Let the executor know we've finished loading
                    mExecutor.setUrl(urlForOnPageFinished);
                    // Load content back from HTML
                    WebViewUtils.evaluateJavascript(mExecutor.getOrCreateWebView(),
                            "HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>','" +
                                    escapeForJavaScriptString(urlForOnPageFinished) +
                                    "');");
                }
            }
        }, CRAWL_STEP_MATCHING_DELAY_TO_SIMULATE_DOCUMENT_READY);
    }

    private static String escapeForJavaScriptString(String value) {
        StringBuilder builder = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c < 0x20
                    || c == 0x2028 || c == 0x2029) {
                builder.append(String.format(Locale.US, "\\u%04x", (int) c));
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * Checks run in order: skipped assets and blocked URLs get the empty response; any other
     * request loads, with the asynchronous PDF check left out while the executor's last URL is a
     * PDF reader to forward from.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        if (mExecutor.skipAssetLoading() && Urls.isAssetUrlByName(url)) {
            return EMPTY_RESOURCE_RESPONSE;
        }
        if (LibraryController.get().crawlSteps().shouldBlockUrl(url)) {
            return EMPTY_RESOURCE_RESPONSE;
        }
        // The action is built from the executor's last page URL, not the requested URL, so the
        // decision depends on the current page.
        CrawlStepAction crawlStepAction = newPdfCrawlStepAction(mExecutor.getLastUrl(), CrawlUrlSource.WEB_VIEW_PAGE_URL);
        if (mExecutor.isPdfReaderThatWeShouldForwardFrom(crawlStepAction)) {
            return super.shouldInterceptRequestAndDoNotCheckAsyncIfItIsPdf(view, url);
        }
        return shouldInterceptRequestAndCheckAsyncIfItIsPdf(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        runPdfCheckRequestTypeCrawlSteps(url);
        boolean shouldOverrideUrlLoading = super.shouldOverrideUrlLoading(view, url);
        // Only URLs the WebView will actually load become the PDF-check candidate and stop the
        // dead-end timer.
        if (!shouldOverrideUrlLoading) {
            // This could be a contender for "the webpage we queue the PDF check for".
            this.urlForShouldOverrideUrlLoading = url;
            // cancel the dead end timeout since we are making redirects, etc.
            mExecutor.resolverOrNull().cancelDeadEndTimerIfNeeded();
        }
        return shouldOverrideUrlLoading;
    }


    /**
     * Returns false and reports nothing once the resolver is cancelled or finished, or when the
     * URL is a PDF reader to forward from; otherwise logs the action, sends it to the executor and
     * returns true.
     */
    @Override
    public boolean onPdfFound(String pdfUrl, CrawlUrlSource crawlUrlSource) {
        if (mExecutor.resolverOrNull().isCancelledOrFinished()) {
            return false;
        }
        mExecutor.resolverOrNull().cancelDeadEndTimerIfNeeded();

        CrawlStepAction crawlStepAction = newPdfCrawlStepAction(pdfUrl, crawlUrlSource);

        if (mExecutor.isPdfReaderThatWeShouldForwardFrom(crawlStepAction)){
            return false;
        }
        mExecutor.errorReport().addCrawlStep(null, crawlStepAction);

        mExecutor.resetCallbackSentStatus();
        mExecutor.sendCallback(crawlStepAction);
        return true;
    }

    /**
     * Builds a PDF action: the URL has its proxy escaping undone, and the action is flagged as a
     * PDF whose URL should be processed.
     */
    private static CrawlStepAction newPdfCrawlStepAction(String url, CrawlUrlSource crawlUrlSource) {
        CrawlStepAction crawlStepAction = new CrawlStepAction();
        crawlStepAction.setProcessUrl(true);
        crawlStepAction.setUrlToGo(ProxyUrlPreProcessor.unEscapeUrl(url), crawlUrlSource);
        crawlStepAction.setIsPdf(true);
        crawlStepAction.setName("From CrawlStepsWebViewClient.newPdfCrawlStepAction()");
        return crawlStepAction;
    }

    @Override
    public PdfCheckRequestType pdfCheckRequestType() {
        return mExecutor.pdfCheckRequestType();
    }

    @Override
    public boolean shouldDefinitelyNotCheckIfUrlIsPdf(String url) {
        return false;
    }

    @Override
    public boolean shouldCancel() {
        // With no resolver, the client treats the crawl as cancelled.
        return mExecutor.resolverOrNull() != null
                ? mExecutor.resolverOrNull().isCancelledOrFinished()
                : true;
    }

    @Override
    protected boolean withinIpRange() {
        // Without a resolver, reports that the device is not within the IP range.
        return mExecutor.resolverOrNull() != null
                ? mExecutor.resolverOrNull().withinIpRange()
                : false;
    }

    // region web view client override methods

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Legacy error callback: records the failing URL and the error text in the error report
        // and the log; the crawl is not stopped here.
        mExecutor.errorReport().addWebPage(
            failingUrl,
            "Error in webview: (" + errorCode + " - " + failingUrl + ") " + description
        );

        Logger.e(CrawlStepsExecutor.class, "Error in webview: (" + errorCode + " - " + failingUrl + ") " + description);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // Acts only on Android M and later: a BPS proxy auth status with a resolver present ends
        // the crawl with a known error, and other HTTP errors are ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int statusCode = errorResponse.getStatusCode();
            final ArticleContentResolver resolver = mExecutor.resolverOrNull();
            if (resolver != null && Urls.isBpsProxyAuthError(statusCode)) {
                resolver.finishWithKnownError(new BpsProxyAuthError());
            }
        }
    }

    @Override
    public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
        super.onTooManyRedirects(view, cancelMsg, continueMsg);
    }

    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, final SslError sslError) {
        // The load stays paused until the user answers the dialog, whose buttons call either
        // proceed or cancel on the handler; each choice is sent to analytics and logged to the
        // error report and the log.
        Events.send("Crawling", "SslWarningDialogShown", sslError.getUrl(), sslError.getPrimaryError());
        final AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        builder.setMessage(R.string.library_bad_ssl_cert);
        builder.setPositiveButton(R.string.library_bad_ssl_cert_proceed, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                Events.send("Crawling", "SslWarningDialogInteraction", "Accepted");
                String logMessage = "User proceeded past SSL error: " + sslError.toString();
                logToErrorReport("Received SSL Error", logMessage);
                Logger.e(CrawlStepsWebViewClient.class, logMessage);
                handler.proceed();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                Events.send("Crawling", "SslWarningDialogInteraction", "Rejected");
                String logMessage = "User cancelled after SSL error: " + sslError.toString();
                logToErrorReport("Received SSL Error", logMessage);
                Logger.e(CrawlStepsWebViewClient.class, logMessage);
                handler.cancel();
                // Rejecting also ends the crawl with SslErrorAndUserCancelled, which carries the
                // SSL error.
                mExecutor.resolverOrNull().finishWithKnownError(new SslErrorAndUserCancelled(sslError));
            }
        });
        DialogUtils.showDialogSafely(builder);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {

        // We only want to send credentials once, otherwise we might end up in a loop when they fail.
        if (!sentCredentials) {

            sentCredentials = true;

            try {

                // Load the DorvoTro Web Service user object
                Library library = LibraryController.get().library();
                BzAuthUserInfo user = BzApp.get().getBzAuthManager().getCurrentUser();

                // An active BPS user on a BPS library answers with the user's token, sent under
                // the user name TOKEN.
                if (library.isBpsLibrary && user.isBpsActive()) {

                    // If library is BPS and the current BPS user is active, send this BPS user's token
                    handler.proceed("TOKEN", user.bpsTokenElseInvalidToken());

                } else if (library.id == 1684 && host.equals("sso.library.example")) {
                    // One specific library id and host get the library's stored credential pair;
                    // every other challenge is cancelled.
                    handler.proceed(LibraryController.get().libraryAuthCredentials().auth1,
                                    LibraryController.get().libraryAuthCredentials().auth2);
                    CrawlStepsExecutor.logForCrawlTesting("Proceeding through basic auth...");
                } else {
                    handler.cancel();
                }
            } catch (Throwable exception) {
                // Any Throwable while reading the library, the user or the credentials cancels the
                // challenge instead of escaping the callback.
                handler.cancel();
                Logger.e(exception);
            }
        } else {
            // A repeat challenge after credentials were already sent for this page is cancelled.
            handler.cancel();
        }
    }

    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        super.onReceivedClientCertRequest(view, request);
    }

    @Override
    public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
        super.onReceivedLoginRequest(view, realm, account, args);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
    }

    // endregion
}
