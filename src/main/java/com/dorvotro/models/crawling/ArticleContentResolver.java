/*
 * Resolves an article into either a downloaded PDF file or a WebView, and reports the outcome to a
 * CrawlListener. start() runs a chain of checks (WebView, article, holdings and embargo,
 * restriction, storage, an existing PDF, connectivity, an optional IP range check) and then either
 * downloads a PDF URL already known to the article or starts a crawl through CrawlStepsExecutor.
 * Crawl step actions arrive in onCrawlStepActionReceived and are handled on the main thread, where
 * they lead to PDF downloads, navigation, retries, manual sign-in or one of the finish methods. An
 * overall 45-second timeout and a shorter dead-end timer run on the main thread; each is disarmed
 * by nulling its field, so the posted runnable fails its own identity check when it fires. Finish
 * methods call cancel(), which sets mCancelledOrFinished, and finishWithWebview,
 * finishWithPdfFileDownloadError, startPdfDownload and the action handler return early once it is
 * set.
 */
package com.dorvotro.models.crawling;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.webkit.WebView;

import com.dorvotro.R;
import com.dorvotro.app.BzApp;
import com.dorvotro.app.FeatureFlag;
import com.dorvotro.controller.LibraryController;
import com.dorvotro.models.core.journal.Article;
import com.dorvotro.models.core.library.Library;
import com.dorvotro.models.reporting.DorvotroErrorReport;
import com.dorvotro.models.reporting.DorvotroErrorReportType;
import com.dorvotro.models.reporting.DorvotroErrorReporter;
import com.dorvotro.models.reporting.DorvotroSuccessReport;
import com.dorvotro.models.v2api.V2ApiModelFetching;
import com.dorvotro.utils.AndroidDeviceUtils;
import com.dorvotro.utils.Callback;
import com.dorvotro.utils.IpAddressWithRangeCheck;
import com.dorvotro.utils.Logger;
import com.dorvotro.utils.NullPointerExceptionWithAnonymizedMessage;
import com.dorvotro.utils.RunnableWithArg;
import com.dorvotro.utils.Threading;
import com.dorvotro.utils.Urls;

import java.io.File;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class ArticleContentResolver {

    //tuning constants
    public static final long OVERALL_CRAWL_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(45);

    /**
     * Article instance being resolved into a file or web view url.
     */
    protected final Article article;
    /**
     * Assigned only in start(); the finish methods call it directly, so start() has to run before
     * anything that can finish the resolver.
     */
    protected CrawlListener listener;
    /**
     * PDF means a found PDF URL is downloaded into articlePdfFile; HTML means a PDF or PDF
     * precursor ends the crawl in the WebView instead.
     */
    protected final CrawlListener.CrawlTarget mCrawlTarget;

    /**
     * When null, androidContext() falls back to the application context for resources and file
     * paths.
     */
    @Nullable
    final Activity mCurrentActivityOrNull;

    /**
     * Computed once in the constructor; an existing file here is what lets a PDF-target start()
     * finish at once without crawling.
     */
    final File articlePdfFile;
    /**
     * Non-null while a Java or JavaScript download is running; both timers skip their finish while
     * it is set, and startPdfDownload uses it to spot a duplicate or replaceable download.
     */
    AbstractPdfDownloader currentDownload;

    /**
     * Identity token for the overall timeout: only the runnable stored here acts when it fires, so
     * nulling or replacing it disarms any earlier posted runnable.
     */
    private Runnable mOverallCrawlTimeoutRunnable = null;

    /**
     * mSoftFailureCount is compared with >=, so failures one and two let the crawl continue and
     * the third ends it.
     */
    private static final int MAX_SOFT_FAILURE_COUNT = 3;

    /**
     * Owns the WebView, the shared error report and crawl navigation; it is built with a
     * back-reference to this resolver.
     */
    final CrawlStepsExecutor  crawlStepsExecutor;

    /**
     * Field order matters: mCurrentActivityOrNull is assigned before articlePdfFile is computed,
     * because androidContext() reads it.
     */
    public ArticleContentResolver(
        Activity currentActivityOrNull,
        Article article,
        CrawlStepsWebViewClient webViewClient,
        CrawlListener.CrawlTarget crawlTarget) {

        this.article = article;
        mCurrentActivityOrNull = currentActivityOrNull;
        mCrawlTarget = crawlTarget;
        this.crawlStepsExecutor = new CrawlStepsExecutor(this, article, webViewClient);
        articlePdfFile = ArticleFileResolution.newArticleFile(androidContext(), article);
    }

    /**
     * Uses a CrawlStepsWebViewClient built for the same article.
     */
    public ArticleContentResolver(
            Activity currentActivityOrNull,
            Article article,
            CrawlListener.CrawlTarget crawlTarget) {

        this(
            currentActivityOrNull,
            article ,
             new CrawlStepsWebViewClient(article),
            crawlTarget
        );
    }

    /**
     * Prefers the current activity so WebView and resource work has an activity context when one
     * was given.
     */
    Context androidContext() {
        return mCurrentActivityOrNull != null ? mCurrentActivityOrNull : BzApp.get();
    }

    /**
     * 4000 ms by default; continueCrawlAfterPdfDownload403WithHtml raises it to 15000 ms for the
     * rest of this resolver's life.
     */
    long getDeadEndTimeout() {
        return mDeadEndTimeout;
    }

    /**
     * Remove any existing PDF file for this resolver, regardless of whether or not it came from a crawl.
     */
    public void deletePdf() {
        // The exists() check means a resolver that never downloaded anything can call this safely;
        // tryToFinishImmediatelyIfPdfIsAlreadyDownloaded uses it to discard a file that did not
        // resolve.
        if (articlePdfFile.exists()) {
            articlePdfFile.delete();
        }
    }


    //dead end timer stuff
    public static final long DEFAULT_DEAD_END_TIMEOUT_MS = 4000L;
    /**
     * Identity token for the dead-end timer, armed only when a null crawl step action arrives.
     */
    private Runnable mDeadEndTimeoutRunnable = null;

    /**
     * Created lazily in start() and again in the action handler if still null; a second start()
     * keeps the same report, and finishWithDirectToWebviewSuccess relies on it being non-null.
     */
    DorvotroSuccessReport successReport;

    /**
     * Set to true only by a successful IP range check; a BPS library outside the ranges keeps it
     * false. It is passed to the listener and to the WebView resolution.
     */
    private boolean mWithinIpRange = false;
    private long mDeadEndTimeout = DEFAULT_DEAD_END_TIMEOUT_MS;
    /**
     * Never reset, so soft failures add up across every download this resolver attempts.
     */
    private int mSoftFailureCount = 0;

    /**
     * Starts downloading the PDF or starts crawling for the target, whichever applies.  Finishes immediately if a
     * PDF for the article is already present.
     * @return STARTED if the resolver has started either a PDF download or crawling, UNABLE_OR_UNNECESSARY_TO_START otherwise.
     */
    public CrawlStartStatus start(CrawlListener crawlListener) {
        // Created here, not in the constructor, so both start() and the action handler can make
        // sure a report exists before any finish path writes to it.
        if (successReport == null) {
            successReport = new DorvotroSuccessReport();
        }

        this.listener = crawlListener;

        // Checked first; even this error path calls getUserAgent(), which tries to create the
        // WebView again and falls back to a fixed string if that fails.
        if (crawlStepsExecutor.getOrCreateWebView() == null) {
            finishWithUnknownError(new Exception("Could not create WebView instance."));
            return CrawlStartStatus.UNABLE_OR_UNNECESSARY_TO_START;
        }

        // Article.NULL is a sentinel compared by identity; both checks must come before the
        // holdings lookup, which dereferences the article.
        if (this.article == null || this.article == Article.NULL) {
            finishWithUnknownError(new NullPointerExceptionWithAnonymizedMessage("Article instance came up NULL."));
            return CrawlStartStatus.UNABLE_OR_UNNECESSARY_TO_START;
        }


        // Holdings are looked up by the typed id of the article's journal subset.
        boolean isJournalInHoldings =
            LibraryController.get().holdings().hasJournal(this.article.getJournalSubset().typedId());
        // Order decides which error wins: an embargoed or unheld article reports that before any
        // restriction; a restricted one reports RestrictedArticleError before storage is checked.
        if (this.article.getIssue().isEmbargoedOrOutsideSubscription() || !isJournalInHoldings) {
            finishWithEmbargoedOrOutsideSubscription();
            return CrawlStartStatus.UNABLE_OR_UNNECESSARY_TO_START;
        } else if (this.article.isRestricted()) {
            finishWithKnownError(new RestrictedArticleError(article.restrictionType()));
            return CrawlStartStatus.UNABLE_OR_UNNECESSARY_TO_START;
        } else if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            finishWithSdCardError();
            return CrawlStartStatus.UNABLE_OR_UNNECESSARY_TO_START;
        } else if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            finishWithSdCardError();
            return CrawlStartStatus.UNABLE_OR_UNNECESSARY_TO_START;
        } else {
           // All checks passed; the returned status comes from the later steps.
           return startAssumingSdCardIsOk();
        }
    }

    /**
     * Does post-SD-card-sanity-check startup.
     */
    private CrawlStartStatus startAssumingSdCardIsOk() {

        // Only the PDF target reuses an existing file. The listener has then already had
        // onPdfDownloaded, yet the result is still UNABLE_OR_UNNECESSARY_TO_START because nothing
        // was started.
        if (mCrawlTarget == CrawlListener.CrawlTarget.PDF && tryToFinishImmediatelyIfPdfIsAlreadyDownloaded()) {
            return CrawlStartStatus.UNABLE_OR_UNNECESSARY_TO_START;
        } else if  (FeatureFlag.SIMULATE_BPS_TOKEN_EXPIRATION_WHILE_CRAWLING.isEnabled()) {
            //this is only for testing cases where the token expires while crawling
            Runnable r =
                new Runnable() { @Override public void run() { finishWithKnownError(new BpsProxyAuthError()); } };
            // Test path: reports STARTED without crawling, then ends the resolver with
            // BpsProxyAuthError after 2000 ms.
            Threading.postToMainDelayed(r, 2000L);
            return CrawlStartStatus.STARTED;
        } else if (AndroidDeviceUtils.isOnline(androidContext())) {
            // Offline devices finish with a connectivity error and never reach the URL or IP
            // checks.
            return startAssumingInternetConnectionOk();
        } else {
            finishWithInternetConnectivityError();
            return CrawlStartStatus.UNABLE_OR_UNNECESSARY_TO_START;
        }
    }


    //webview stuff for firing off js pdf downloads

    boolean mAlreadyTriedJavaScriptDownload = false;
    boolean mAlreadyTriedJavaDownload = false;

    //non-null while waiting for the root domain to load before starting a JS PDF download
    PossiblePdfUrl pdfUrlToDownloadThroughJavaScriptOnceRootDomainLoads = null;

    boolean waitingOnRootDomainToLoadForJavaScriptDownload() {
        return pdfUrlToDownloadThroughJavaScriptOnceRootDomainLoads != null;
    }


    /**
     * @return whether the IP range check found the user within the library's ranges.
     */
    boolean withinIpRange() {
        return mWithinIpRange;
    }

    private CrawlStartStatus startAssumingInternetConnectionOk() {
        final Library library = LibraryController.get().library();
        // The crawl target picks the start URL for the article; an empty or null URL falls through
        // to finishWithStartUrlNotAvailable.
        final String crawlStartUrl = mCrawlTarget.getCrawlStartUrl(this.article);
        if (StringUtils.isNotEmpty(crawlStartUrl)) {

            // Open-access articles, or libraries that need no IP check, set up the WebView proxy
            // and start at once, returning the status from startDownloadOrContinueCrawling.
            if (!requiresIpCheckForCrawl(library, this.article)) {
                BzApp.get().getCrawlStepsRequestsContext()
                    .setupWebViewProxyIfRequired(crawlStepsExecutor.getOrCreateWebView(), this.article);
                return startDownloadOrContinueCrawling(crawlStartUrl);
            }

            // The IP check is asynchronous, so this branch returns STARTED at once and the
            // callback's own later status is discarded.
            V2ApiModelFetching.checkIpRange(library.id, new Callback<IpAddressWithRangeCheck>() {
                @Override public void onSuccess(IpAddressWithRangeCheck ipAddressWithRangeCheck) {
                    if (ipAddressWithRangeCheck.ipWithinRanges) {

                        // Set before continuing so the listener and any WebView resolution see
                        // that the user is within range.
                        mWithinIpRange = true;
                        startDownloadOrContinueCrawling(crawlStartUrl);

                    } else {
                        //BPS libraries continue through the proxy instead of bailing
                        if (library.isBpsLibrary) {
                            // BPS libraries outside the ranges go on through the proxy; other
                            // libraries finish with OutsideIpRangeError carrying the check result.
                            BzApp.get().getCrawlStepsRequestsContext()
                                .setupWebViewProxyIfRequired(crawlStepsExecutor.getOrCreateWebView(), article);
                            startDownloadOrContinueCrawling(crawlStartUrl);
                        } else {
                            finishWithKnownError(new OutsideIpRangeError(ipAddressWithRangeCheck));
                        }
                    }
                }

                @Override public void onFailure(Throwable throwable) {
                    // A failed IP lookup ends the resolver with an unknown error rather than a
                    // range error.
                    finishWithUnknownError(throwable);
                }
            });
            return CrawlStartStatus.STARTED;

        } else {
            finishWithStartUrlNotAvailable();
            return CrawlStartStatus.UNABLE_OR_UNNECESSARY_TO_START;
        }
    }

    private CrawlStartStatus startDownloadOrContinueCrawling(String crawlStartUrl) {

        // Reuses a PDF URL that an earlier crawl or a tap in the WebView stored on the article;
        // this path skips the crawl and the overall timeout.
        if (article.hasPdfUrlFoundWhileCrawling() && mCrawlTarget == CrawlListener.CrawlTarget.PDF) {
            PossiblePdfUrl possiblePdfUrl = article.getPdfUrlFoundWhileCrawling();
            CrawlStepsExecutor.logForCrawlTesting("About to start download for PDF found during a previous crawl or user tapping in WebView: " + possiblePdfUrl);
            startPdfDownload(possiblePdfUrl, null);
            return CrawlStartStatus.STARTED;

        } else if (article.isCrawlable()){
            // The overall timeout is armed before the first page loads, so a crawl that never
            // produces an action still ends after 45 s.
            startTimeoutTimer();
            startCrawling(crawlStartUrl);
            return CrawlStartStatus.STARTED;
        }

        // Neither a known PDF URL nor a crawlable article: ends in an error WebView with report id
        // -1, since no report was sent.
        finishWithWebview(CrawlListener.WebViewType.ERROR, DorvotroErrorReportType.START_URL_NOT_AVAILABLE, -1, PdfCheckRequestType.DEFAULT_SNIFF_CONFIG);
        return CrawlStartStatus.UNABLE_OR_UNNECESSARY_TO_START;
    }

    /**
     * An open-access article never needs the check, whatever the library setting; for example an
     * OA article at a library that requires checks returns false.
     */
    private static boolean requiresIpCheckForCrawl(Library library, Article article) {
        return !article.isOpenAccess() && library.requiresIpCheckForNonOaCrawl();
    }

    protected void startCrawling(final String crawlStartUrl) {
        // A feature flag sends every crawl to a bundled test page instead of the article's start
        // URL.
        String urlToCrawl =
            FeatureFlag.HIT_AUTOMATED_TEST_SAMPLE_BLOB_PDF_URL_FOR_ALL_CRAWLS.isEnabled() ?
            "file:///android_res/raw/blob_url_pdf.html" :
            crawlStartUrl;

        crawlStepsExecutor.startOrRestartWithNewUrl(urlToCrawl, true);
    }

    /**
     * Once set it is never cleared, so a resolver cannot be restarted after it finishes or is
     * cancelled.
     */
    private boolean mCancelledOrFinished;

    public enum CrawlStartStatus {
        STARTED, UNABLE_OR_UNNECESSARY_TO_START
    }

    /**
     * Can be called more than once: the proxy is restored only on the first call, while the
     * download, timers and pending JS URL are cleared every time.
     */
    public void cancel() {
        // Clearing the pending JS URL keeps the overall timeout from trying a root-domain JS
        // download after cancellation.
        pdfUrlToDownloadThroughJavaScriptOnceRootDomainLoads = null;

        cancelDeadEndTimerIfNeeded();

        if (!mCancelledOrFinished) {
            BzApp.get().getCrawlStepsRequestsContext().restoreWebViewProxy();
        }

        mCancelledOrFinished = true;

        // Cancelled and cleared so later timer runs see no download in progress.
        if (currentDownload != null) {
            currentDownload.cancel();
            currentDownload = null;
        }

        cancelTimeoutTimer();

    }

    public boolean isCancelledOrFinished() {
        return mCancelledOrFinished;
    }

    /**
     * Does not remove the posted runnable; it nulls the token on the main thread, so the
     * runnable's check mDeadEndTimeoutRunnable == this fails when it fires.
     */
    void cancelDeadEndTimerIfNeeded() {
        Runnable r = new Runnable() {@Override public void run() {  mDeadEndTimeoutRunnable = null; }};
        Threading.postToMainIfNeeded(r);
    }

    void onCrawlStepActionReceived(final CrawlStepAction action) {
        // Checked here and again inside the posted runnable, because a finish can happen between
        // posting and running.
        if (isCancelledOrFinished()) {
            return;
        }

        // Every action, null or not, disarms the previous dead-end timer before one branch below
        // may arm a new one.
        cancelDeadEndTimerIfNeeded();

        Threading.postToMain(new Runnable() {
            @Override public void run() {
                if (isCancelledOrFinished()) {
                    return;
                }

                if (successReport == null) {
                    successReport = new DorvotroSuccessReport();
                }

                // A null action or any non-manual-auth action hides an auth WebView left over from
                // an earlier step.
                if (action == null || !action.isManualAuth()) {
                    // If navigated away from an auth page, hide the WebView
                    crawlStepsExecutor.hideMidCrawlWebViewAuth();
                }

                Logger.d(getClass(), "onCrawlStepActionReceived called");

                // The reload happens in addition to whatever branch below handles the action.
                if (action != null && action.shouldReloadPage()) {
                    crawlStepsExecutor.getOrCreateWebView().reload();
                }

                // A null action means no crawl step matched this page. If no other action disarms
                // the timer and no download is running within mDeadEndTimeout, a DEAD_END report
                // is sent and the crawl ends. Example: null at 0 ms, a matching action at 1000 ms,
                // so the token is cleared and nothing happens at 4000 ms.
                if (action == null) {
                    mDeadEndTimeoutRunnable = new Runnable() {
                        @Override
                        public void run() {
                            boolean downloadInProgress = currentDownload != null;
                            // Both conditions matter: a newer arm or a disarm replaces the token,
                            // and a running download must not be cut short by a dead end.
                            if (mDeadEndTimeoutRunnable == this && !downloadInProgress) {

                                crawlStepsExecutor.markCallbackSent();

                                crawlStepsExecutor.removeWebViewFromParentView();

                                Logger.d(getClass(), "action is null, no crawl step matched");
                                DorvotroErrorReport report = crawlStepsExecutor.errorReport();
                                report.addWebPage("Hit dead end", "dead end");
                                report.setErrorType(DorvotroErrorReportType.DEAD_END);

                                // The finish waits for the report to complete so the resolution
                                // can carry its id.
                                DorvotroErrorReporter.sendErrorReport(report, article, new DorvotroErrorReporter.Listener() {
                                    @Override public void onComplete(boolean sent, int errorReportId) {
                                        finishWithWebview(CrawlListener.WebViewType.ERROR, DorvotroErrorReportType.DEAD_END, errorReportId, PdfCheckRequestType.DEFAULT_SNIFF_CONFIG);
                                    }
                                });
                            }
                        }
                    };

                    Threading.postToMainDelayed(mDeadEndTimeoutRunnable, mDeadEndTimeout);

                } else if (mCrawlTarget == CrawlListener.CrawlTarget.HTML && action.isPdfOrPrecursorToPdf()) {
                    finishWithDirectToWebviewSuccess(action);
                } else if (action.isUnknownAuthFail) {
                    crawlStepsExecutor.removeWebViewFromParentView();
                    DorvotroErrorReport report = crawlStepsExecutor.errorReport();
                    report.addWebPageString("\"\\n\\isUnknownAuthFail\"");
                    report.setErrorType(DorvotroErrorReportType.UNKNOWN_AUTH_FAIL);
                    // The UNKNOWN_AUTH_FAIL WebView type is used once the report completes, so the
                    // listener can show a sign-in failure instead of a generic error.
                    DorvotroErrorReporter.sendErrorReport(report, article, new DorvotroErrorReporter.Listener() {
                        @Override public void onComplete(boolean sent, int errorReportId) {
                            finishWithWebview(CrawlListener.WebViewType.UNKNOWN_AUTH_FAIL, DorvotroErrorReportType.UNKNOWN_AUTH_FAIL, errorReportId, PdfCheckRequestType.DEFAULT_SNIFF_CONFIG);
                        }
                    });

                } else if (action.isDirectToWebView()) {
                    finishWithDirectToWebviewSuccess(action);

                } else if (action.isRetryCrawl()) {
                    final String reasonForRetry = "Hit a RetryCrawl CrawlStep named " + action.getName();
                    // Retries restart from the original URL after a 1000 ms delay.
                    Threading.postToMainDelayed(new Runnable() {
                        @Override
                        public void run() {
                            CrawlStepsExecutor.logForCrawlTesting("RETRYING CRAWL: " + reasonForRetry);
                            crawlStepsExecutor.retryCrawlWithOriginalUrl(reasonForRetry);
                        }
                    }, 1000L);

                } else if (action.isManualAuth()) {
                    crawlStepsExecutor.removeWebViewFromParentView();
                    Runnable onCancel = new Runnable() { @Override public void run() { finishWithManualAuthCancellation(); } };
                    // The listener decides whether the sign-in WebView can be shown; onCancel lets
                    // the user back out later.
                    boolean wasShown = listener.showWebViewAuth(crawlStepsExecutor.getOrCreateWebView(), onCancel);
                    // While the user signs in the overall timeout is disarmed so 45 s cannot end
                    // the crawl; a refused display ends it as a cancelled sign-in.
                    if (wasShown) { cancelTimeoutTimer(); } else { finishWithManualAuthCancellation(); }

                } else if (action.isProcessUrl() && action.isPdfUrl()) {
                    // Actions of type PDF_f always download directly and skip the PDF-reader check
                    // below.
                    if (action.isOfType("PDF_f")) {
                        startPdfDownloadFromCrawlStepAction(action.urlToGoSource());
                    } else if (crawlStepsExecutor.isPdfReaderThatWeShouldForwardFrom(action)) {
                        Logger.d(getClass(), "action is processURL and is a PDF URL that is actually a PDF reader");
                        CrawlStepsExecutor.logForCrawlTesting("Visiting \"PDF\" in browser instead of downloading it directly.");
                        handleProcessUrlCrawlStepAction(action);
                    } else {
                        startPdfDownloadFromCrawlStepAction(action.urlToGoSource());
                    }

                } else if (action.isProcessUrl()) {
                    Logger.d(getClass(), "action is processURL but it is NOT a PDF URL");
                    handleProcessUrlCrawlStepAction(action);

                } else {
                    // Any other action ends the crawl: the resolver is cancelled at once, and the
                    // listener is called only after a report is sent for a non-empty user message
                    // body. An empty or null body ends the resolver without a listener callback.
                    crawlStepsExecutor.removeWebViewFromParentView();
                    Logger.d(getClass(), "action is NOT processURL"); // action = non PDF action
                    cancel();

                    if (action.getUserMessageBody() != null && !action.getUserMessageBody().isEmpty()) {
                        // A null target URL is recorded as an empty last-visited value.
                        String lastVisited = action.getUrlToGo() == null ? "" : action.getUrlToGo();
                        DorvotroErrorReport report = crawlStepsExecutor.errorReport();
                        report.setLastVisited(lastVisited);
                        boolean isLoginFailure = action.isLoginFailure();
                        // The error type comes from the action as a raw value, and the marker text
                        // tells a crawl-step login failure apart from a message shown to the user.
                        report.setErrorTypeRaw(action.getErrorReportType());
                        if (isLoginFailure) {
                            report.addWebPageString("crawlstep identified error");
                        } else {
                            report.addWebPageString("********** Displayed message to user");
                        }

                        DorvotroErrorReporter.sendErrorReport(report, article, new DorvotroErrorReporter.Listener() {
                            @Override public void onComplete(boolean sent, int errorReportId) {
                                finishWithCrawlStepErrorAction(action, errorReportId);
                            }
                        });
                    }
                }
            }

            // Reads the captured action. For the PDF target it stores the URL on the article, so a
            // later start() can reuse it via hasPdfUrlFoundWhileCrawling, and then downloads; for
            // the HTML target it ends in the WebView.
            private void startPdfDownloadFromCrawlStepAction(CrawlUrlSource crawlUrlSource) {
                Logger.d(getClass(), "action is processURL and is a PDF URL");
                if (mCrawlTarget == CrawlListener.CrawlTarget.PDF) {
                    String pdfUrl = action.getUrlToGo();
                    PossiblePdfUrl possiblePdfUrl = new PossiblePdfUrl(pdfUrl, crawlUrlSource);
                    article.onPdfUrlFound(possiblePdfUrl);
                    startPdfDownload(possiblePdfUrl, action);
                } else {
                    finishWithDirectToWebviewSuccess(action);
                }
            }
        });
    }



    /**
     * The WebView is put into the activity's content view before navigating, so the page can be
     * shown while the crawl continues.
     */
    private void handleProcessUrlCrawlStepAction(CrawlStepAction action) {
        crawlStepsExecutor.addWebViewToActivityContentView(mCurrentActivityOrNull);
        crawlStepsExecutor.startOrRestartWithNewUrl(action.getUrlToGo(), false);
    }


    /**
     * A null possiblePdfUrl becomes an empty URL with source OTHER.
     */
    void startPdfDownload(PossiblePdfUrl possiblePdfUrl, @Nullable CrawlStepAction fromCrawlStepActionOrNull) {

        if (isCancelledOrFinished()) {
            return;
        }

        String pdfUrl = possiblePdfUrl != null ? possiblePdfUrl.rawUrl : "";
        CrawlUrlSource crawlUrlSource = possiblePdfUrl != null ? possiblePdfUrl.crawlUrlSource : CrawlUrlSource.OTHER;

        // Test flag: treats the PDF as sniffed by the WebView and ends there, except for URLs
        // reused from a previous crawl.
        if (mCrawlTarget == CrawlListener.CrawlTarget.PDF
            && FeatureFlag.SIMULATE_PDF_SNIFFED_FROM_WEBVIEW.isEnabled()
            && crawlUrlSource != CrawlUrlSource.FROM_PREVIOUS_PDF_URL_FOUND_WHILE_CRAWLING) {

            finishWithWebview(CrawlListener.WebViewType.DIRECT_TO_WEBVIEW, DorvotroErrorReportType.SIMULATING_PDF_SNIFFED_FROM_WEBVIEW, -1, pdfUrl, PdfCheckRequestType.DEFAULT_SNIFF_CONFIG);
        } else if (mCrawlTarget == CrawlListener.CrawlTarget.HTML) {
            finishWithDirectToWebviewSuccess(fromCrawlStepActionOrNull);
        } else {
            // Only spaces are encoded, for example "a b.pdf" becomes "a%20b.pdf"; both forms are
            // logged when they differ.
            final String repairedPdfUrl = repairPdfUrlIfNeeded(pdfUrl);
            if (repairedPdfUrl.equals(pdfUrl)) {
                CrawlStepsExecutor.logForCrawlTesting("Starting PDF download at " + repairedPdfUrl);
            } else {
                CrawlStepsExecutor.logForCrawlTesting("Starting PDF download at " + repairedPdfUrl + ", originally " + pdfUrl);
            }

            DorvotroErrorReport report = crawlStepsExecutor.errorReport();

            //the listener may reject this download attempt
            if (listener.onPdfDownloadStart(repairedPdfUrl, withinIpRange())) {
                successReport.setResolutionDate(new Date());
                report.addWebPageString("About to start PDF download from: " + repairedPdfUrl);

                boolean javaScriptDownloadAlreadyOngoingOrRequired = false;

                // A running Java download of the same URL, raw or repaired, makes this call a
                // no-op; one with a different URL is softly cancelled and replaced below. Any
                // other running download type also makes this call a no-op.
                if (currentDownload != null) {
                    JavaPdfDownloader possibleDupeDownload =
                        currentDownload instanceof JavaPdfDownloader ? (JavaPdfDownloader)currentDownload : null;

                    if (possibleDupeDownload != null) {
                        if (possibleDupeDownload.pdfUrl().equals(pdfUrl) || possibleDupeDownload.pdfUrl().equals(repairedPdfUrl)) {
                            javaScriptDownloadAlreadyOngoingOrRequired = true;

                            String reason = "Tried to start a PDF download of an identical URL, ignoring duplicate attempt.";

                            report.addWebPageString(reason);
                            CrawlStepsExecutor.logForCrawlTesting(reason);
                        }
                        else {
                            //there was already a pdf download going on, so let's switch to this one
                            String reason = "There was already a PDF download ongoing, softly cancelling it.";
                            report.addWebPageString(reason);
                            CrawlStepsExecutor.logForCrawlTesting(reason);

                            possibleDupeDownload.softlyCancel();
                        }
                    } else {
                        //a JS download is already ongoing
                        javaScriptDownloadAlreadyOngoingOrRequired = true;
                    }
                }

                // A download that is still waiting for its root domain to load also blocks a new
                // one.
                javaScriptDownloadAlreadyOngoingOrRequired = javaScriptDownloadAlreadyOngoingOrRequired || waitingOnRootDomainToLoadForJavaScriptDownload();

                if (javaScriptDownloadAlreadyOngoingOrRequired) {
                    return;
                }

                boolean downloadPdfThroughJavaScript = crawlStepsExecutor.downloadPdfThroughJavaScript(pdfUrl);
                boolean isBlobUrl = Urls.isBlobUrl(repairedPdfUrl);
                boolean intentionallyForcingJsDownload =
                    FeatureFlag.SIMULATE_JS_PDF_DOWNLOAD_ERROR.isEnabled() ||
                    FeatureFlag.SIMULATE_JS_PDF_BYTE_PROCESSING_ERROR.isEnabled() ||
                    FeatureFlag.FORCE_JS_PDF_DOWNLOAD.isEnabled();

                // The JavaScript route runs when the executor asks for it for this URL, when the
                // URL is a blob URL, or when a test flag forces it.
                if (downloadPdfThroughJavaScript || isBlobUrl || intentionallyForcingJsDownload) {

                    WebView webView = crawlStepsExecutor.getOrCreateWebView();
                    String webViewUrl = webView.getUrl();

                    String pdfUrlDomain = Urls.getDomainFromUrl(repairedPdfUrl);
                    String webViewUrlDomain = Urls.getDomainFromUrl(webViewUrl);

                    // A blob URL, or a PDF on the domain already loaded, starts at once; otherwise
                    // the WebView first loads the PDF's domain.
                    if (pdfUrlDomain.equals(webViewUrlDomain) || isBlobUrl) {
                        report.addWebPageString("Starting JS PDF download immediately since already on correct domain: " + webViewUrlDomain);
                        executePdfDownloadThroughJavaScript(repairedPdfUrl, crawlUrlSource);

                    } else {

                        report.addWebPageString("Delaying JS PDF download until on the correct domain, current domain is: " + webViewUrlDomain);
                        // PDF sniffing is switched off while the domain loads, the pending URL is
                        // stored for the overall timeout to pick up, and the timer is reset so the
                        // domain load gets a full 45 s.
                        crawlStepsExecutor.setPdfCheckRequestType(PdfCheckRequestType.NONE);
                        pdfUrlToDownloadThroughJavaScriptOnceRootDomainLoads = new PossiblePdfUrl(repairedPdfUrl, crawlUrlSource);
                        webView.loadUrl(pdfUrlDomain);
                        resetTimeoutTimer();
                    }

                } else {
                    // Plain Java download, with no stream handed over from JavaScript.
                    executePdfDownloadThroughJava(repairedPdfUrl, crawlUrlSource, null /* not from js call*/);
                }
            } else {
                // Reached only when the listener declined the download.
                cancel();
            }
        }
    }

    /**
     * Example: "x/my file.pdf" returns "x/my%20file.pdf"; every space is replaced.
     */
    static private String repairPdfUrlIfNeeded(String pdfUrl) {
        return pdfUrl.replace(" ", "%20");
    }

    /**
     * If the article PDF has already been downloaded, finish immediately.
     */
    boolean tryToFinishImmediatelyIfPdfIsAlreadyDownloaded() {
        // An existing file that does not resolve is deleted, so the caller goes on to a fresh
        // download.
        if (articlePdfFile.exists()) {
            if (tryToFinishWithProbablePdfFile(articlePdfFile)) {
                return true;
            } else {
                deletePdf();
            }
        }
        return false;
    }

    boolean tryToFinishWithProbablePdfFile(File articlePdfFile) {

        // A resolver that has already finished never resolves a file and returns false.
        if (isCancelledOrFinished()) {
            return false;
        }

        // The resolution is built from the article; EMPTY means it could not be resolved as a
        // usable PDF.
        ArticleFileResolution articleFileResolution =
            ArticleFileResolution.newFileResolutionForDownloadedPdf(androidContext(), article);
        if (articleFileResolution != ArticleFileResolution.EMPTY) {
            finishWithValidPdf(articleFileResolution);
            return true;

        }
        return false;
    }

    /**
     * On the third soft failure this ends with ARTICLE_DOWNLOAD_FAIL. Otherwise the continue step
     * is empty, and the crawl goes on from the reset WebView state.
     */
    void continueCrawlAfterRedirectToHtmlFromPdfDownload(final JavaPdfDownloader pdfDownloader) {

        continueCrawlAfterSoftPdfDownloadFailure(pdfDownloader,
            new RunnableWithArg<JavaPdfDownloader>() {
                @Override public void run(JavaPdfDownloader javaPdfDownloader) {
                    Exception e = new Exception("Hit max soft failure count.");
                    String downloaderTypeForAnalytics = pdfDownloader.downloaderTypeForAnalytics();
                    finishWithPdfFileDownloadError(
                        DorvotroErrorReportType.ARTICLE_DOWNLOAD_FAIL,
                        javaPdfDownloader.pdfFile,
                        javaPdfDownloader.pdfUrl(),
                        downloaderTypeForAnalytics,
                        e);
                }
            },
            new Runnable() { @Override public void run() {
            }}
        );
    }

    /**
     * The WebView client state, callback flag and timeout are reset in every case. Only a failure
     * from the download that is still current counts; one from a replaced downloader calls neither
     * runnable.
     */
    private void continueCrawlAfterSoftPdfDownloadFailure(
        JavaPdfDownloader pdfDownloader,
        RunnableWithArg<JavaPdfDownloader> onMaxFailThreshold,
        Runnable onContinueCrawl) {

        AbstractPdfDownloader backThenCurrentDownload = currentDownload;
        // Cleared first so both timers can finish the crawl again while it continues.
        currentDownload = null;

        //unflag any previous callback sent, we will deem this error as recoverable
        crawlStepsExecutor.resetCallbackSentStatus();
        crawlStepsExecutor.webViewClient().resetCheckedUrls();

        resetTimeoutTimer();
        crawlStepsExecutor.webViewClient().resetEncounteredUrls();

        if (pdfDownloader == backThenCurrentDownload) {
            // Example: failures one and two run onContinueCrawl, the third runs
            // onMaxFailThreshold.
            mSoftFailureCount++;

            boolean youSystemsSuckSoBadIveHadEnough = mSoftFailureCount >= MAX_SOFT_FAILURE_COUNT;
            if (youSystemsSuckSoBadIveHadEnough) {
                CrawlStepsExecutor.logForCrawlTesting("Hit max soft failure count, bailing out.");
                onMaxFailThreshold.run(pdfDownloader);
            } else {
                CrawlStepsExecutor.logForCrawlTesting("Continuing crawl after soft PDF download failure.");
                onContinueCrawl.run();
            }
        }
    }

    /**
     * A 403 answered with HTML is treated as a page to crawl on; on the third soft failure the
     * crawl instead ends in a PDF_DOWNLOAD_403 WebView reported as SUCCESS.
     */
    void continueCrawlAfterPdfDownload403WithHtml(JavaPdfDownloader pdfDownloader, final String htmlErrorPageUrl, final String htmlResponseFromWhatShouldHaveBeenPdf) {

        continueCrawlAfterSoftPdfDownloadFailure(pdfDownloader,
            new RunnableWithArg<JavaPdfDownloader>() {
                @Override public void run(JavaPdfDownloader javaPdfDownloader) {
                    PdfCheckRequestType.SniffConfig config = PdfCheckRequestType.DEFAULT_SNIFF_CONFIG;
                    finishWithWebview(CrawlListener.WebViewType.PDF_DOWNLOAD_403, DorvotroErrorReportType.SUCCESS, -1, config);
                }
            },
            new Runnable() { @Override public void run() {

                // Gives the rendered error page 15000 ms instead of the default 4000 ms before a
                // dead end.
                mDeadEndTimeout = 15000L;

                WebView webView = crawlStepsExecutor.getOrCreateWebView();
                crawlStepsExecutor.webViewClient().resetPdfFound();

                // Using the error page URL as base URL lets relative links on the loaded HTML
                // resolve against the site.
                webView.loadDataWithBaseURL(
                    htmlErrorPageUrl,
                    htmlResponseFromWhatShouldHaveBeenPdf,
                    "text/html",
                    "UTF-8",
                    htmlErrorPageUrl);
            }}
        );


    }

    void finishWithPdfFileDownloadError(final DorvotroErrorReportType errorType, final File pdfFile, final String pdfUrl, final String downloaderTypeForAnalytics, final Throwable e) {

        // Guarded, so only the first finish reports; cancel() runs before the report is sent, so
        // the timers and downloads stop at once.
        if (!isCancelledOrFinished()) {
            cancel();

            sendErrorReportForPdfFileDownloadError(errorType, pdfFile, downloaderTypeForAnalytics, new DorvotroErrorReporter.Listener() {
                @Override public void onComplete(boolean sent, final int errorReportId) {
                    // The report listener may complete off the main thread, so the listener
                    // callback is posted to it.
                    Threading.postToMainIfNeeded(new Runnable() {
                        @Override public void run() {
                            listener.onPdfFileDownloadError(errorType, errorReportId, pdfUrl, article, getUserAgent(), e);
                        }
                    });
                }
            });
        }
    }

    private void sendErrorReportForPdfFileDownloadError(final DorvotroErrorReportType errorType, File bytesOrNullFile, String downloaderTypeForAnalytics, DorvotroErrorReporter.Listener errorReportListener) {

        DorvotroErrorReport errorReport = crawlStepsExecutor.errorReport();
        errorReport.setErrorType(errorType);

        // The failed file, which may be null, is passed along with the report.
        DorvotroErrorReporter.sendErrorReport(errorReport, article, bytesOrNullFile, downloaderTypeForAnalytics, errorReportListener);
    }

    protected void finishWithValidPdf(ArticleFileResolution articleFileResolution) {
        // Cancels before notifying, so the timers and the proxy are cleared before the listener
        // acts on the file.
        cancel();
        listener.onPdfDownloaded(articleFileResolution);
    }

    public void finishWithDirectToWebviewSuccess(@Nullable CrawlStepAction actionOrNull) {
        crawlStepsExecutor.removeWebViewFromParentView();

        // A WebView success has no PDF, so the size is 0 and the resolution and download dates are
        // the same moment.
        successReport.setSizeOfPdf(0.0f);
        final Date now = new Date();
        successReport.setResolutionDate(now);
        successReport.setPdfDownloadDate(now);
        if (actionOrNull != null) {
            successReport.setLastVisited(actionOrNull.getUrlToGo());
        }

        DorvotroErrorReporter.sendSuccessReport(successReport, article, "WebView");
        // The action's sniff config is used when there is one; otherwise the default.
        PdfCheckRequestType.SniffConfig sniffConfig = actionOrNull != null ? actionOrNull.pdfSniffConfig() : PdfCheckRequestType.DEFAULT_SNIFF_CONFIG;
        finishWithWebview(CrawlListener.WebViewType.DIRECT_TO_WEBVIEW, DorvotroErrorReportType.SUCCESS, -1, sniffConfig);
    }

    private void finishWithWebview(CrawlListener.WebViewType webViewType, DorvotroErrorReportType reportType, int errorReportId, PdfCheckRequestType.SniffConfig sniffConfig) {
        finishWithWebview(webViewType, reportType, errorReportId, "", sniffConfig);
    }

    /**
     * Guarded so only the first finish reaches the listener. The WebView is taken before being
     * detached and nulled in the executor, so the resolution is its only holder.
     */
    private void finishWithWebview(CrawlListener.WebViewType webViewType, DorvotroErrorReportType reportType, int errorReportId, String pdfUrl, PdfCheckRequestType.SniffConfig sniffConfig) {
        if (!isCancelledOrFinished()) {
            cancel();

            WebView webView = crawlStepsExecutor.getOrCreateWebView();
            crawlStepsExecutor.removeWebViewFromParentView();
            crawlStepsExecutor.nullOutWebView();

            // Forced false for PDF_DOWNLOAD_403, since that page was loaded from the 403 HTML;
            // otherwise it is empty when the executor captured no body content.
            boolean bodyIsEmpty = webViewType == CrawlListener.WebViewType.PDF_DOWNLOAD_403 ? false : StringUtils.isEmpty(crawlStepsExecutor.bodyContent);
            ArticleWebViewResolution articleWebViewResolution =
                new ArticleWebViewResolution(article, webView, webViewType, sniffConfig, withinIpRange(), reportType, errorReportId, bodyIsEmpty, pdfUrl);
            listener.onWebViewDeadEnd(articleWebViewResolution);
        }
    }

    private String getUserAgent() {
        // This can create a WebView again if a finish path has already cleared it. The error
        // reports and the contact-us mail need a value when no WebView can be created.
        final WebView webView = crawlStepsExecutor.getOrCreateWebView();
        return webView != null ? webView.getSettings().getUserAgentString() : "<unknown user agent>";
    }

    /**
     * Not guarded by mCancelledOrFinished, so the listener is called even after another finish.
     */
    void finishWithUnknownError(Throwable e) {
        cancel();
        listener.onGeneralCrawlError(article, e, getUserAgent());
    }

    void finishWithKnownError(KnownCrawlingError e) {
        cancel();
        // The error decides whether a report is sent, using the shared report.
        e.sendErrorReportIfNeeded(crawlStepsExecutor.errorReport(), article);
        listener.onGeneralCrawlError(article, e, getUserAgent());
    }

    private void finishWithSdCardError() {
        cancel();
        listener.onSdCardError();
    }

    private void finishWithEmbargoedOrOutsideSubscription() {
        cancel();
        listener.onEmbargoedOrOutsideSubscription(article);
    }

    private void finishWithInternetConnectivityError() {
        cancel();
        listener.onInternetConnectivityError();
    }

    void finishWithCrawlStepsInvalid(Throwable e) {
        // The report is sent without waiting for it, and the listener gets the original throwable.
        DorvotroErrorReport errorReport = crawlStepsExecutor.errorReport();
        errorReport.addWebPageString("Error fetching crawl steps: "+ e);
        errorReport.setErrorType(DorvotroErrorReportType.CRAWLSTEPS_INVALID);
        DorvotroErrorReporter.sendErrorReport(errorReport, article);

        cancel();
        listener.onGeneralCrawlError(article, e, getUserAgent());
    }

    /**
     * Sends a START_URL_NOT_AVAILABLE report and cancels, but does not call the listener.
     */
    private void finishWithStartUrlNotAvailable() {

        DorvotroErrorReport errorReport = crawlStepsExecutor.errorReport();
        errorReport.addWebPage("********** Start URL (contentLocation) not available", "");
        errorReport.addWebPageString("\"\\n\\narticle not updated\"");
        errorReport.setErrorType(DorvotroErrorReportType.START_URL_NOT_AVAILABLE);
        DorvotroErrorReporter.sendErrorReport(errorReport, article);

        cancel();
    }



    void finishWithCrawlStepErrorAction(CrawlStepAction action, int errorReportId) {
        // Unguarded; reached from the action handler after cancel() has already run there.
        cancel();
        listener.onCrawlStepErrorAction(article, action, errorReportId, getUserAgent());
    }

    /**
     * Finishes with a "manual_auth_cancelled" crawl step error action that tells the user
     * the sign-in was cancelled.
     */
    private void finishWithManualAuthCancellation() {
        // A crawl step action is built locally so the listener can show the cancelled sign-in like
        // any crawl step error, with a try-again button.
        final CrawlStepAction authFailAction = new CrawlStepAction();
        authFailAction.setType("manual_auth_cancelled");
        authFailAction.setUserMessageTitle(androidContext().getString(R.string.mid_crawl_auth_cancelled_short_message));
        authFailAction.setUserMessageBody(androidContext().getString(R.string.mid_crawl_auth_cancelled_long_message));
        authFailAction.setUserMessageButtonTitles(androidContext().getString(R.string.article_interstitial_link_text_try_again));

        // Posted to the main thread; id -1 because no report is sent for a cancelled sign-in.
        Threading.postToMain(new Runnable() {
            @Override public void run() {
                finishWithCrawlStepErrorAction(authFailAction, -1);
            }
        });
    }

    void executePdfDownloadThroughJavaScript(String fromWebUrl, final CrawlUrlSource crawlUrlSource) {

        try {
            // Clearing the pending root-domain URL tells the overall timeout that the JS download
            // has started.
            mAlreadyTriedJavaScriptDownload = true;

            pdfUrlToDownloadThroughJavaScriptOnceRootDomainLoads = null;

            WebView webView = crawlStepsExecutor.getOrCreateWebView();

            JsPdfDownloader.Delegate delegate = crawlStepsExecutor.newJsPdfDownloaderDelegate();

            currentDownload = JsPdfDownloader.startJsPdfDownload(webView, androidContext(), fromWebUrl, crawlUrlSource, delegate);
            // The dead-end timer is disarmed so an earlier null action cannot end the crawl during
            // the download.
            cancelDeadEndTimerIfNeeded();

        } catch (Throwable t) {


            DorvotroErrorReport errorReport = crawlStepsExecutor.errorReport();
            errorReport.addWebPageString("Could not start JS PDF downloader due to error: " + t);

            DorvotroErrorReporter.sendArticleDownloadProblemEvent(this.article, "JavaScriptByteDownloading");
            // If the JS downloader cannot start for any reason, the same URL and source fall back
            // to the Java downloader.
            executePdfDownloadThroughJava(fromWebUrl, crawlUrlSource, null);
        }
    }


    /**
     * Downloads the PDF in Java, handing over the stream from a JavaScript download if there is one.
     */
    void executePdfDownloadThroughJava(String fromWebUrl, CrawlUrlSource crawlUrlSource, final PdfStreamFromJsDownload streamHandedOffIfAny) {


        // The executor can exclude certain URLs from sending a User-Agent.
        final boolean shouldSetUserAgentProperty = ! crawlStepsExecutor.downloadPdfWithoutUserAgent(fromWebUrl);

        // A handed-over stream means this continues a JavaScript download, so only a fresh Java
        // attempt is recorded as tried.
        if (streamHandedOffIfAny == null) {
            mAlreadyTriedJavaDownload = true;
        }

        JavaPdfDownloader javaPdfDownloader = new JavaPdfDownloader(
            this,
            fromWebUrl,
            articlePdfFile,
            this.listener,
            crawlUrlSource,
            shouldSetUserAgentProperty,
            streamHandedOffIfAny
        );
        // Stored before execute() so duplicate checks and timers see the download at once.
        currentDownload = javaPdfDownloader;

        cancelDeadEndTimerIfNeeded();
        javaPdfDownloader.execute();
    }

    private void startTimeoutTimer() {
        long timeout = OVERALL_CRAWL_TIMEOUT_MS;
        // Does nothing while a timer is armed, so repeated calls keep the first deadline; a
        // timeout of 0 or less would never arm it.
        if (timeout > 0 && mOverallCrawlTimeoutRunnable == null) {
            CrawlStepsExecutor.logForCrawlTesting("Starting timeout at " + System.currentTimeMillis());
            mOverallCrawlTimeoutRunnable = newTimeoutRunnable();
            Threading.postToMainDelayed(mOverallCrawlTimeoutRunnable, timeout);
        }
    }

    void cancelTimeoutTimer() {
        // The posted runnable is not removed; clearing the token makes its identity check fail.
        mOverallCrawlTimeoutRunnable = null;
    }

    void resetTimeoutTimer() {
        cancelTimeoutTimer();
        // Disarm then arm gives a fresh 45-second deadline from now.
        startTimeoutTimer();
    }

    private Runnable newTimeoutRunnable() {
        return new Runnable() {
            @Override public void run() {
                // Acts only if this is still the armed runnable and no download is running.
                if (this == mOverallCrawlTimeoutRunnable) {
                    CrawlStepsExecutor.logForCrawlTesting("Ending timeout at " + System.currentTimeMillis());
                    if (currentDownload == null) {

                        if (waitingOnRootDomainToLoadForJavaScriptDownload()) {

                            // The pending root-domain JS download is tried one last time; if that
                            // attempt clears the pending URL, the download has started and the
                            // timeout stops here.
                            crawlStepsExecutor.webViewClient().attemptJavaScriptBasedPdfDownloadAfterWaitingForRootDomain(pdfUrlToDownloadThroughJavaScriptOnceRootDomainLoads.rawUrl, "ROOT");

                            if (pdfUrlToDownloadThroughJavaScriptOnceRootDomainLoads == null) return; //we start downloading, so just pull out
                        }

                        // Otherwise a RAN_OUT_OF_TIME report with the last visited URL is sent,
                        // and the crawl ends in an error WebView carrying the report id.
                        DorvotroErrorReport report = crawlStepsExecutor.errorReport();

                        String lastVisited = crawlStepsExecutor.getLastUrlToVisit();
                        report.setLastVisited(lastVisited);

                        report.addWebPageString("Ran out of time.");
                        report.setErrorType(DorvotroErrorReportType.RAN_OUT_OF_TIME);
                        DorvotroErrorReporter.sendErrorReport(report, article, new DorvotroErrorReporter.Listener() {
                            @Override public void onComplete(boolean sent, int errorReportId) {
                                finishWithWebview(CrawlListener.WebViewType.ERROR, DorvotroErrorReportType.RAN_OUT_OF_TIME, errorReportId, PdfCheckRequestType.DEFAULT_SNIFF_CONFIG);
                            }
                        });

                    }
                }
            }
        };
    }
}
