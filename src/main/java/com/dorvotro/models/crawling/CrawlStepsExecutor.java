/*
 * Drives a hidden WebView through the library's crawl steps to find an article's page or PDF,
 * handing each chosen CrawlStepAction to an ArticleContentResolver. startOrRestartWithNewUrl
 * fetches the steps asynchronously, attaches the view and posts the URL to a handler whose
 * beginCrawl loads it. Pages report their HTML through the HTMLOUT bridge's processHTML, which
 * splits head and body and, on a shared background thread, picks the first matching step. A
 * matched action is either passed to the resolver through sendCallback or, for steps with
 * JavaScript, the script is filled in and evaluated on the main thread so the next page report can
 * continue the crawl. The flags processingHTML and callbackSent gate re-entry and are reset
 * whenever a crawl restarts, retries or resumes after authentication.
 */
package com.dorvotro.models.crawling;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.dorvotro.app.BzApp;
import com.dorvotro.app.FeatureFlag;
import com.dorvotro.controller.LibraryController;
import com.dorvotro.models.core.journal.Article;
import com.dorvotro.models.core.library.LibraryJournalHoldings;
import com.dorvotro.models.reporting.DorvotroErrorReport;
import com.dorvotro.models.reporting.DorvotroErrorReportType;
import com.dorvotro.models.reporting.DorvotroErrorReporter;
import com.dorvotro.models.v2api.V2ApiRestUtils;
import com.dorvotro.utils.AndroidViewUtils;
import com.dorvotro.utils.Logger;
import com.dorvotro.utils.PojoUtils;
import com.dorvotro.utils.RunnableWithArg;
import com.dorvotro.utils.Threading;
import com.dorvotro.utils.Urls;
import com.dorvotro.utils.WebViewUtils;
import com.google.common.base.Strings;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class CrawlStepsExecutor {
    private static final String LOG_TAG = CrawlStepsExecutor.class.getSimpleName();
    /**
     * Shared by every executor; processHTML posts step matching here, so regex work and any
     * synchronous PDF header request run off both the main thread and the JavaScript bridge
     * thread.
     */
    private static final Handler BACKGROUND_THREAD_HANDLER = Threading.newBackgroundHandler("CRAWL_STEPS_EXEECUTOR");
    /**
     * Typed null used by the test-only constructor, which leaves the executor without a resolver;
     * androidContext then falls back to BzApp.get().
     */
    private static final ArticleContentResolver NULL_RESOLVER = null;

    /**
     * Bound to this executor by init(this) in the constructor; the same client is installed on
     * every WebView that prepareWebView sets up.
     */
    private final CrawlStepsWebViewClient mWebViewClient;
    /**
     * Null for instances made by newInstanceForTests.
     */
    @Nullable
    private final ArticleContentResolver mResolverOrNull;

    /**
     * Made with the no-argument Handler constructor, so it delivers to the Looper of the thread
     * that constructs the executor; startOrRestartWithNewUrl sends it one message for each
     * successful start.
     */
    private final Handler handler;

    /**
     * Becomes true on the first processed page and is never set back to false here.
     */
    public boolean htmlDisplayed = false;
    /**
     * Full HTML of the page being matched; body regular expressions run against this whole string,
     * not against bodyContent.
     */
    private String htmlContent = "";
    /**
     * Text between the body tags, or the whole HTML when neither head nor body is found; only a
     * step's plain bodyMatch substring test reads it.
     */
    String bodyContent = "";
    /**
     * Text between the head tags, searched by a step's head regular expression.
     */
    private String headContent = "";
    /**
     * Script of the last step matched while rematching; URL placeholders in it are substituted in
     * place before it is evaluated.
     */
    private String jsToExecute = "";
    private WebView mWebView;
    private boolean wasJSExecuted = false;
    /**
     * Set when a step's script is handed to the WebView; cleared on an initial fetch or a retry.
     */
    private boolean waitingForJS = false;
    /**
     * True while one page's HTML is being matched; further processHTML calls are dropped until
     * sendCallback, the JavaScript hand-off or a restart clears it.
     */
    private boolean processingHTML = false;
    /**
     * Set only by a non-null action or by markCallbackSent; while true, sendCallback does nothing.
     */
    private boolean callbackSent;
    /**
     * Replaced at each beginCrawl and each initial fetch, and lazily created by errorReport().
     */
    private DorvotroErrorReport errorReport;
    /**
     * Step last processed with rematching allowed; determineNextCrawlStepAction uses it to skip or
     * rematch that same step.
     */
    private CrawlStep lastCrawlStep;
    /**
     * Starts as the loaded URL and after each HTML pass takes the value of url; JavaScript
     * placeholders are resolved against it.
     */
    private String lastUrlToVisit = "";
    /**
     * Current page URL, updated through setUrl and startOrRestartWithNewUrl; ordinary steps are
     * matched against it.
     */
    private String url = "";
    /**
     * URL of the initial fetch, kept across restarts and substituted for $article_durableURL in
     * step URLs.
     */
    private String durableURL = "";
    private Article mArticle;
    /**
     * When true and no step matches a page, the crawl is reloaded from
     * originalUrlToRetryWithAssetLoading; every assignment shown here sets it to false.
     */
    private boolean mSkipAssetLoading;
    /**
     * URL given to the last beginCrawl after any access token was added; the retry reloads exactly
     * this.
     */
    private String originalUrlToRetryWithAssetLoading = "";
    /**
     * Counts HTML passes since the initial fetch; once it is above 20 no further step is chosen.
     */
    private int crawlStepsProcessedCountForThisRequest = 0;
    /**
     * Overwritten by each proxy step met while scanning the steps, and passed to the synchronous
     * PDF header check.
     */
    private PdfCheckRequestType mPdfCheckRequestType = CrawlStep.DEFAULT_PDF_CHECK_REQUEST_TYPE_FOR_CRAWLING;


    private CrawlStepsExecutor(Article article) {
        this(NULL_RESOLVER,
                article,
                new CrawlStepsWebViewClient(article));
    }


    /**
     * Binds the client to this executor before the handler exists; must run on a thread with a
     * Looper because createHandler uses the no-argument Handler constructor.
     */
    public CrawlStepsExecutor(@Nullable ArticleContentResolver resolverOrNull,
                              Article article,
                              CrawlStepsWebViewClient webViewClient) {
        this.mResolverOrNull = resolverOrNull;
        mArticle = article;
        mWebViewClient = webViewClient;
        mWebViewClient.init(this);
        handler = createHandler();
    }

    public static CrawlStepsExecutor newInstanceForTests(Article article) {
        return new CrawlStepsExecutor(article);
    }

    public String getLastUrlToVisit() {
        return lastUrlToVisit;
    }

    public String getLastUrl() {
        return url;
    }

    /**
     * Used to create the WebView; prefers the resolver's context and falls back to the application
     * object when there is no resolver.
     */
    private Context androidContext() {
        return resolverOrNull() != null ? resolverOrNull().androidContext() : BzApp.get();
    }

    /**
     * The next getOrCreateWebView call then adopts a view from the article or creates and prepares
     * a new one.
     */
    void nullOutWebView() {
        mWebView = null;
    }

    /**
     * Bridges JsPdfDownloader events to the resolver. The error report is captured once here, so
     * progress lines keep going to the report that was current when the delegate was made, even
     * after resetErrorReport replaces it.
     */
    JsPdfDownloader.Delegate newJsPdfDownloaderDelegate() {
        final DorvotroErrorReport report = errorReport();

        return new JsPdfDownloader.Delegate() {
            @Override
            public boolean isCancelled() {
                return resolverOrNull().isCancelledOrFinished();
            }

            @Override
            public void onJsPdfDownloadProgress(int progress, int maxProgress) {
                report.addWebPageString("JS PDF Download progress: " + progress + "/" + maxProgress);
                resolverOrNull().listener.onPdfDownloadProgressUpdate(progress, maxProgress);
            }

            @Override
            public void onJsPdfDownloadError(JsPdfDownloader downloader, String pdfUrlDownloaded, Throwable error) {
                // The first JavaScript failure retries the same URL through the Java downloader
                // with the downloader's own source; if the Java path was already tried, the
                // resolver finishes with ARTICLE_DOWNLOAD_FAIL for the article's PDF file.
                report.addWebPageString("JS PDF Download error: " + error);

                // Fail over to Java downloading
                if (!resolverOrNull().mAlreadyTriedJavaDownload) {
                    DorvotroErrorReporter.sendArticleDownloadProblemEvent(resolverOrNull().article, "JavaScriptByteDownloading");
                    resolverOrNull().executePdfDownloadThroughJava(
                            pdfUrlDownloaded,
                            downloader.crawlUrlSource(),
                            null);
                } else {
                    final File articlePdfFile = resolverOrNull().articlePdfFile;
                    resolverOrNull().finishWithPdfFileDownloadError(DorvotroErrorReportType.ARTICLE_DOWNLOAD_FAIL,
                            articlePdfFile,
                            pdfUrlDownloaded,
                            "JavaScriptByteDownloading",
                            error);
                }
            }

            @Override
            public void onJsPdfDownloadSuccess(JsPdfDownloader downloader, PdfStreamFromJsDownload pdfStream) {
                // With this flag on, every success is routed into the error path, so the Java
                // fallback runs.
                if (FeatureFlag.SIMULATE_JS_PDF_DOWNLOAD_ERROR.isEnabled()) {
                    onJsPdfDownloadError(
                            downloader,
                            pdfStream.pdfUrl(),
                            new Exception("Simulated JS PDF download error."));
                } else {
                    report.addWebPageString("JS PDF Download success.");
                    // The bytes already fetched inside the page are passed as pdfStream to the
                    // Java path, tagged as an intercepted WebView URL.
                    resolverOrNull().executePdfDownloadThroughJava(
                            pdfStream.pdfUrl(),
                            CrawlUrlSource.INTERCEPTED_WEB_VIEW_URL,
                            pdfStream);
                }
            }
        };
    }

    /**
     * Lazily supplies the single WebView. If the article holds a PDF URL found earlier together
     * with the view it came from, that view is adopted as it is, without prepareWebView, and the
     * URL is re-reported to the article from its raw URL and source. Otherwise a new view is
     * created and prepared. Both paths attach a JsPdfDownloader, with the found URL's source or
     * OTHER. If creating the view throws, the error is logged and mWebView stays null.
     */
    WebView getOrCreateWebView() {
        if (mWebView == null) {

            final PossiblePdfUrl pdfUrlFoundWhileCrawling = resolverOrNull().article.getPdfUrlFoundWhileCrawling();
            final WebView webViewToContinueFrom = pdfUrlFoundWhileCrawling != null ?
                    pdfUrlFoundWhileCrawling.webViewToContinueFrom :
                    null;

            if (webViewToContinueFrom != null) {
                // Use existing WebView
                mWebView = webViewToContinueFrom;
                final PossiblePdfUrl possiblePdfUrl = new PossiblePdfUrl(pdfUrlFoundWhileCrawling.rawUrl, pdfUrlFoundWhileCrawling.crawlUrlSource);
                resolverOrNull().article.onPdfUrlFound(possiblePdfUrl);
                JsPdfDownloader.addJsPdfDownloaderToWebView(
                        mWebView,
                        pdfUrlFoundWhileCrawling.crawlUrlSource,
                        newJsPdfDownloaderDelegate());
            } else {
                // Create a new WebView
                try {
                    mWebView = WebViewUtils.newWebView(androidContext());
                    prepareWebView();
                    JsPdfDownloader.addJsPdfDownloaderToWebView(
                            mWebView,
                            CrawlUrlSource.OTHER,
                            newJsPdfDownloaderDelegate());
                } catch (Throwable error) {
                    Logger.e(error);
                }
            }
        }
        return mWebView;
    }

    private LibraryJournalHoldings libraryHoldings() {
        return LibraryController.get().holdings();
    }

    void updateArticleInstance(Article article) {
        mArticle = article;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public CrawlStepsWebViewClient webViewClient() {
        return mWebViewClient;
    }

    @Nullable
    public ArticleContentResolver resolverOrNull() {
        return mResolverOrNull;
    }

    public boolean isWaitingForJS() {
        return waitingForJS;
    }

    public boolean skipAssetLoading() {
        return mSkipAssetLoading;
    }

    public void setWaitingForJs(boolean waiting) {
        waitingForJS = waiting;
    }

    public PdfCheckRequestType pdfCheckRequestType() {
        return mPdfCheckRequestType;
    }

    public String jsToExecute() {
        return jsToExecute;
    }

    void resetErrorReport() {
        errorReport = new DorvotroErrorReport();
    }

    public DorvotroErrorReport errorReport() {
        if(errorReport == null) {
            errorReport = new DorvotroErrorReport();
        }
        return errorReport;
    }

    /**
     * Acts only when the listener reports that it actually hid an auth view: the WebView is put
     * back into the current activity, both the processing and callback gates are reopened, and the
     * resolver's timeout restarts so the crawl can continue from the next page report.
     */
    void hideMidCrawlWebViewAuth() {
        final boolean authHidden = resolverOrNull().listener.hideWebViewAuthIfNeeded();
        if (authHidden) {
            addWebViewToActivityContentView(resolverOrNull().mCurrentActivityOrNull);
            markProcessingHtmlFalse();
            resetCallbackSentStatus();
            resolverOrNull().resetTimeoutTimer();
        }
    }

    private void markProcessingHtmlFalse() {
        processingHTML = false;
    }

    /**
     * Called from the background matching thread, so the reset and reload are posted to the main
     * thread, where WebView calls must run. It clears the step history, both gates and
     * waitingForJS, turns asset loading back on and reloads the stored start URL.
     */
    void retryCrawlWithOriginalUrl(String eventReason) {
        Logger.d(getClass(), "retrying crawl with skipAssetLoading=false due to " + eventReason + ". lastUrlToVisit=" + lastUrlToVisit);

        Threading.postToMain(new Runnable() {
            @Override
            public void run() {
                CrawlStepsExecutor.this.mSkipAssetLoading = false;
                wasJSExecuted = false;
                lastCrawlStep = null;
                markProcessingHtmlFalse();
                resetCallbackSentStatus();
                waitingForJS = false;
                getOrCreateWebView().loadUrl(originalUrlToRetryWithAssetLoading);
                if (resolverOrNull() != null) {
                    resolverOrNull().resetTimeoutTimer();
                }
            }
        });
    }

    void sendCallback(CrawlStepAction crawlStepAction) {
        sendCallback(crawlStepAction, false);
    }

    /**
     * A null action means no step matched. Unless forced, a null is held back while the WebView
     * client is still checking URLs for PDFs, and is re-sent with force through the client's
     * done-and-none-found callback. Only a non-null action closes the callbackSent gate, so a dead
     * end can still be followed by a real action. The processing gate is reopened whenever a
     * callback goes out.
     */
    private void sendCallback(final CrawlStepAction action, boolean force) {
        if (!callbackSent) {
            // An empty result waits until the web view client is done checking URLs for PDFs
            if ((action == null) && !force) {
                if (mWebViewClient.isCheckingUrlsForPdfs()) {
                    mWebViewClient.setOnDoneCheckingForPdfsAndNoneFound(new Runnable() {
                        @Override
                        public void run() {
                            sendCallback(action, true);
                        }
                    });
                    return;
                }
            }

            if(action != null) {
                callbackSent = true;
            }
            markProcessingHtmlFalse();
            Logger.d(LOG_TAG, "sending callback " + action);
            if (resolverOrNull() != null) {
                resolverOrNull().onCrawlStepActionReceived(action);
            }
        } else {
            logForCrawlTesting("Callback not sent from " + LOG_TAG + " because callbackSent=" + callbackSent);
        }
    }

    void resetCallbackSentStatus() {
        callbackSent = false;
    }

    void markCallbackSent() {
        callbackSent = true;
    }

    /**
     * Keeps the view hidden and configures it for crawling; any exception while applying settings
     * is ignored, so the clients below are still attached.
     */
    private void prepareWebView() {
        mWebView.setVisibility(View.GONE);

        try {
            mSkipAssetLoading = false;
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setLoadsImagesAutomatically(true);
            // Exposes processHTML to page scripts as the HTMLOUT object; this is how page HTML
            // reaches step matching.
            mWebView.addJavascriptInterface(new GetHTMLScriptInterface(), "HTMLOUT");
            // The library's user agent replaces the default only when it is non-empty.
            String CustomUA = LibraryController.get().library().userAgent;
            if (StringUtils.isNotEmpty(CustomUA)) {
                mWebView.getSettings().setUserAgentString(CustomUA);
            }
            mWebView.getSettings().setSavePassword(false);

            mWebView.getSettings().setDatabaseEnabled(true);
            mWebView.getSettings().setDomStorageEnabled(true);
            mWebView.getSettings().setAllowContentAccess(true);
            WebViewUtils.setAllowCookies(mWebView, true);
            mWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        } catch (Throwable e) {
            // Failures while applying settings are ignored.
        }

        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setWebChromeClient(new CrawlStepsWebChromeClient(this));
        // When the page starts a download, the URL is recorded as a PDF and a download begins: at
        // once with the client's full URL if it has one, at once for a URL with a query string or
        // a blob URL, and otherwise on the main thread after a 5000 ms delay.
        mWebView.setDownloadListener(new WebViewPdfDownloadListener(new RunnableWithArg<String>() {
            @Override
            public void run(final String pdfUrl) {
                logForCrawlTesting("WebViewPdfDownloadListener - CrawlStepsExecutor - PDF found: " + pdfUrl);
                webViewClient().addPdfUrlFromDownloadListener(pdfUrl);
                String fullEncounteredPdfUrl = webViewClient().getFullEncounteredPdfUrl(pdfUrl);
                if (StringUtils.isNotEmpty(fullEncounteredPdfUrl)) {
                    logForCrawlTesting("WebViewPdfDownloadListener - CrawlStepsExecutor - PDF just found has a full url:  " + fullEncounteredPdfUrl);
                    PossiblePdfUrl possiblePdfUrl = new PossiblePdfUrl(fullEncounteredPdfUrl, CrawlUrlSource.INTERCEPTED_WEB_VIEW_URL);
                    resolverOrNull().startPdfDownload(possiblePdfUrl, CrawlStepAction.NULL_CRAWL_STEP_ACTION);
                } else {
                    logForCrawlTesting("WebViewPdfDownloadListener - CrawlStepsExecutor PDF just found has no full url.");
                    if (Urls.hasQueryString(pdfUrl)) {
                        PossiblePdfUrl possiblePdfUrl = new PossiblePdfUrl(pdfUrl, CrawlUrlSource.INTERCEPTED_WEB_VIEW_URL);
                        resolverOrNull().startPdfDownload(possiblePdfUrl, CrawlStepAction.NULL_CRAWL_STEP_ACTION);
                    } else if (pdfUrl.startsWith("blob")) {
                        PossiblePdfUrl possiblePdfUrl = new PossiblePdfUrl(pdfUrl, CrawlUrlSource.INTERCEPTED_WEB_VIEW_URL);
                        resolverOrNull().startPdfDownload(possiblePdfUrl, CrawlStepAction.NULL_CRAWL_STEP_ACTION);
                    } else {
                        Threading.postToMainDelayed(new Runnable() {
                            @Override
                            public void run() {
                                PossiblePdfUrl possiblePdfUrl = new PossiblePdfUrl(pdfUrl, CrawlUrlSource.INTERCEPTED_WEB_VIEW_URL);
                                resolverOrNull().startPdfDownload(possiblePdfUrl, CrawlStepAction.NULL_CRAWL_STEP_ACTION);
                            }
                        }, 5000L);
                    }
                }
            }
        }));
    }

    /**
     * Each message carries the URL in obj; beginCrawl runs on the handler's thread.
     */
    private Handler createHandler() {
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                String url = (String) msg.obj;
                logForCrawlTesting("Handling message with URL: " + url);
                beginCrawl(url);
            }

            private void beginCrawl(String url) {

                // The URL may be rewritten with an access token; the rewritten form is what is
                // recorded in the report, kept for retry and loaded.
                url = V2ApiRestUtils.getUrlWithAccessTokenIfNeeded(url);
                logForCrawlTesting("Beginning crawl with URL: " + url);

                errorReport = new DorvotroErrorReport();
                errorReport.addUrl(url);
                errorReport.addStartUrl(url);

                originalUrlToRetryWithAssetLoading = url;
                lastUrlToVisit = url;
                getOrCreateWebView().loadUrl(url);
            }
        };
    }


    /**
     * INVISIBLE rather than GONE, so the view still takes part in layout; it is added 1025 px wide
     * and full height, and only when it has no parent, so repeated calls never add it twice.
     */
    public void addWebViewToActivityContentView(@Nullable Activity activity) {
        WebView webView = getOrCreateWebView();
        webView.setVisibility(View.INVISIBLE);
        if (activity != null && webView.getParent() == null) {
            activity.addContentView(webView, new FrameLayout.LayoutParams(1025,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void removeWebViewFromParentView() {
        AndroidViewUtils.removeFromParent(getOrCreateWebView());
    }

    /**
     * Always reopens both gates and records the URL; an initial fetch also starts a new error
     * report, zeroes the pass count, makes this URL the durable one and clears the step history.
     * Loading waits for the crawl steps: on success the view is attached and the URL is sent to
     * the handler, on failure the resolver finishes with invalid crawl steps.
     */
    public void startOrRestartWithNewUrl(String url, boolean isInitialFetch) {
        Logger.d(LOG_TAG, "running crawl steps executor for url: " + url);
        resetCallbackSentStatus();

        this.url = url;
        markProcessingHtmlFalse();
        if (isInitialFetch) {
            errorReport = new DorvotroErrorReport();
            crawlStepsProcessedCountForThisRequest = 0;
            mSkipAssetLoading = false;
            durableURL = url;
            lastCrawlStep = null;
            waitingForJS = false;
        }

        LibraryController.get().crawlStepsAsync(new com.dorvotro.utils.Callback<ParsedCrawlSteps>() {
            @Override
            public void onSuccess(ParsedCrawlSteps crawlSteps) {
                logForCrawlTesting("Obtained crawl steps.");
                if (resolverOrNull() != null) {
                    addWebViewToActivityContentView(resolverOrNull().mCurrentActivityOrNull);
                }
                // The message carries the URL given to this call, not whatever url holds when the
                // handler runs.
                Message msg = new Message();
                msg.obj = url;

                getOrCreateWebView(); // To ensure it's created on main thread, just in case

                handler.sendMessage(msg);
            }

            @Override
            public void onFailure(Throwable error) {
                logForCrawlTesting("Failed to obtain crawl steps.");
                resolverOrNull().finishWithCrawlStepsInvalid(error);
            }
        });
    }

    /**
     * Scans the library's steps in order and returns the first action produced, or null when none
     * matches. Example with the pass counter: the first page is matched with a count of 0 and the
     * count rises after each pass, so pages 1 to 21 can yield actions and the 22nd page gets null.
     * A step that throws is logged and the scan moves on.
     */
    private CrawlStepAction determineNextCrawlStepAction() {
        CrawlStepAction action = null;

        Date date = new Date();
        Logger.d(getClass(), "Parse Crawl Steps started: " + date.toString());
        ParsedCrawlSteps crawlSteps = LibraryController.get().crawlSteps();
        if (!crawlSteps.isEmpty()) {
            boolean rematch;
            System.out.print("crawl step attempts: " + crawlStepsProcessedCountForThisRequest);
            if (crawlStepsProcessedCountForThisRequest > 20) {
                Date finishedAt = new Date();
                Logger.d(getClass(), "Parse Crawl Steps 3 finished: " + finishedAt.toString());
                return null;
            }

            for (CrawlStep step : crawlSteps) {
                try {

                    rematch = true;

                    boolean hasRematchBehavior = lastCrawlStep == null ? false
                            : lastCrawlStep.hasRematchBehavior();
                    boolean lastCrawlStepEqualsCurrentStep = step.equals(lastCrawlStep);
                    // A step equal to the last processed one is reused only if the last step has a
                    // rematch behavior: UNKNOWN_AUTH_FAIL matches again without rematching, so
                    // processSingleStep leaves lastCrawlStep and jsToExecute alone and may return
                    // an unknown-auth-fail action; ALLOW rematches normally; anything else is
                    // skipped.
                    if (lastCrawlStepEqualsCurrentStep) {
                        if (!hasRematchBehavior) {
                            Logger.i(LOG_TAG, "Skipping crawlstep " + step.name + " because already used!");
                            continue;
                        }

                        if (step.rematchBehavior == CrawlStep.RematchBehavior.UNKNOWN_AUTH_FAIL) {
                            rematch = false;
                        } else if (step.rematchBehavior != CrawlStep.RematchBehavior.ALLOW) {
                            Logger.i(LOG_TAG, "Skipping crawlstep " + step.name + " because unknown rematch behavior");
                            continue;
                        }
                    }

                    if (StringUtils.isEmpty(step.type)) {
                        Logger.i(LOG_TAG, "Skipping crawlstep " + step.name + " because it has an empty type!");
                        continue;
                    } else if (!step.isProxyStep) {
                        // Ordinary steps are matched against the current page URL.
                        String validURLToCheck = url;
                        CrawlUrlSource urlSource = CrawlUrlSource.WEB_VIEW_PAGE_URL;
                        action = getCrawlStepActionFromCrawlStep(step, validURLToCheck, urlSource, rematch);

                        // Both branches record the step and its action in the error report and
                        // return the action.
                        if (action != null && action.isForExecutingJs() && !wasJSExecuted) {
                            errorReport.addCrawlStep(step, action);

                            Date finishedAt = new Date();
                            Logger.i(getClass(), "Parse Crawl Steps 5 finished: " + finishedAt.toString());
                            return action;
                        } else if (action != null) {
                            errorReport.addCrawlStep(step, action);

                            Date finishedAt = new Date();
                            Logger.i(getClass(), "Parse Crawl Steps 6 finished: " + finishedAt.toString());
                            return action;
                        }
                    } else {
                        // Proxy steps produce no action but set the PDF check type, so a proxy
                        // step earlier in the list changes the header checks made for the steps
                        // after it.
                        mPdfCheckRequestType = step.pdfCheckRequestTypeForCrawl;
                    }
                } catch (Throwable error) {
                    Logger.e(getClass(), "error evaluating crawl step:" + step.name + " " + error);
                }
            }
        }

        final Date date1 = new Date();
        Logger.d(getClass(), "Parse Crawl Steps finished with no action: " + date1.toString());
        return null;
    }

    void setPdfCheckRequestType(PdfCheckRequestType type) {
        mPdfCheckRequestType = type;
    }

    // This method is the heavy heavy crawler, where all looking at crawl steps happen. This
    // takes a step, is the url like the start url for this crawl step. If it is a match, moves on to
    // processSingleStep to get a CrawlStepAction. Checks for body and head patterns for the step.

    private CrawlStepAction getCrawlStepActionFromCrawlStep(CrawlStep crawlStep, String urlToCheck, CrawlUrlSource urlSource, boolean isRematching) {

        // null safety
        if (urlToCheck == null) return null;

        if (urlToCheck.indexOf("http://") < 0) {
            urlToCheck.indexOf("https://");
        }
        // The body regular expression runs over the full htmlContent and the head one over
        // headContent; both are compiled on each call and are case-insensitive.
        boolean usesBodyPattern = StringUtils.isNotEmpty(crawlStep.regExpForBodyCapture);
        boolean usesHeadPattern = StringUtils.isNotEmpty(crawlStep.regExpForHeadCapture);
        Pattern bodyPattern = null;
        Pattern headPattern = null;

        // Set up body pattern
        if (usesBodyPattern) {
            // Only the value "no", in any case, drops MULTILINE; null or any other value keeps it,
            // so ^ and $ also match at line breaks.
            if ((crawlStep.regExpMultiLine != null) && crawlStep.regExpMultiLine.equalsIgnoreCase("no")) {
                bodyPattern = Pattern.compile(crawlStep.regExpForBodyCapture,
                        Pattern.CASE_INSENSITIVE);
            } else {
                bodyPattern = Pattern.compile(crawlStep.regExpForBodyCapture,
                        Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
            }
        }

        // Set up head pattern
        if (usesHeadPattern) {
            if ((crawlStep.regExpHeadMultiLine != null) && crawlStep.regExpHeadMultiLine.equalsIgnoreCase("no")) {
                headPattern = Pattern.compile(crawlStep.regExpForHeadCapture,
                        Pattern.CASE_INSENSITIVE);
            } else {
                headPattern = Pattern.compile(crawlStep.regExpForHeadCapture,
                        Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
            }
        }

        // set up the matchers
        Matcher bodyMatcher = null;
        Matcher headMatcher = null;

        if (bodyPattern != null) {
            bodyMatcher = bodyPattern.matcher(htmlContent);
        }

        if (headPattern != null) {
            headMatcher = headPattern.matcher(headContent);
        }

        Matcher urlMatcher = crawlStep.urlPatternMatcher(urlToCheck);

        // Check for certain things that should not continue.
        // proxy step
        if (crawlStep.isProxyStep) {
            // Proxy steps never yield an action here; a non-empty urlMatch is a plain substring
            // that must appear in the URL before any pattern is tried.
            return null;
        } else {
            // matched url incorrectly
            if ((crawlStep.urlMatch != null) && (!crawlStep.urlMatch.isEmpty())) {
                if (!urlToCheck.contains(crawlStep.urlMatch)) {
                    return null;
                }
            }
        }

        CrawlStepAction action = null;
        // Once the URL pattern finds a match, the later head and body branches are not tried: a
        // step with a URL regex then also needs its body pattern if it has one, else its head
        // pattern if it has one, while a step without one acts on the URL match alone. Without a
        // URL match the order is a case-insensitive bodyMatch substring in bodyContent (only for
        // steps without a URL regex), then the head pattern, then the body pattern. The matcher
        // that succeeded supplies the $match groups; the substring case supplies none.
        if ((urlMatcher != null) && urlMatcher.find()) {
            if (crawlStep.hasUrlRegexMatch()) {
                if (usesBodyPattern) {
                    if ((bodyMatcher != null) && bodyMatcher.find()) {
                        action = processSingleStep(crawlStep, urlToCheck, urlSource, durableURL, urlMatcher, crawlStep.userMessageBody, crawlStep.userMessageTitle, crawlStep.userMessageButtonTitles, crawlStep.userMessageButtonActions, isRematching);
                    }
                } else if (usesHeadPattern) {
                    if ((headMatcher != null) && headMatcher.find()) {
                        action = processSingleStep(crawlStep, urlToCheck, urlSource, durableURL, urlMatcher, crawlStep.userMessageBody, crawlStep.userMessageTitle, crawlStep.userMessageButtonTitles, crawlStep.userMessageButtonActions, isRematching);
                    }
                } else {
                    action = processSingleStep(crawlStep, urlToCheck, urlSource, durableURL, urlMatcher, crawlStep.userMessageBody, crawlStep.userMessageTitle, crawlStep.userMessageButtonTitles, crawlStep.userMessageButtonActions, isRematching);
                }
            } else {
                action = processSingleStep(crawlStep, urlToCheck, urlSource, durableURL, urlMatcher, crawlStep.userMessageBody, crawlStep.userMessageTitle, crawlStep.userMessageButtonTitles, crawlStep.userMessageButtonActions, isRematching);
            }
        } else if (!crawlStep.hasUrlRegexMatch() && (crawlStep.bodyMatch != null) && (!crawlStep.bodyMatch.isEmpty()) && (StringUtils.containsIgnoreCase(bodyContent, crawlStep.bodyMatch))) {
            action = processSingleStep(crawlStep, urlToCheck, urlSource, durableURL, null, crawlStep.userMessageBody, crawlStep.userMessageTitle, crawlStep.userMessageButtonTitles, crawlStep.userMessageButtonActions, isRematching);
        } else if ((headMatcher != null) && headMatcher.find()) {
            action = processSingleStep(crawlStep, urlToCheck, urlSource, durableURL, headMatcher, crawlStep.userMessageBody, crawlStep.userMessageTitle, crawlStep.userMessageButtonTitles, crawlStep.userMessageButtonActions, isRematching);
        } else if ((bodyMatcher != null) && bodyMatcher.find()) {
            action = processSingleStep(crawlStep, urlToCheck, urlSource, durableURL, bodyMatcher, crawlStep.userMessageBody, crawlStep.userMessageTitle, crawlStep.userMessageButtonTitles, crawlStep.userMessageButtonActions, isRematching);
        }

        // Handle the action
        if (action == null) return null;

        // The action takes the step's type and name, and asks for a page reload when the step's
        // platform action is RELOAD_PAGE.
        action.setType(crawlStep.type);
        action.setName(crawlStep.name);

        boolean requestsReload = crawlStep.platformSpecificAction == CrawlStep.PlatformSpecificAction.RELOAD_PAGE;
        action.setReloadPage(requestsReload);

        if ((crawlStep.jsToDo != null)
                && !crawlStep.jsToDo.isEmpty()) {  // If this crawl step has JS to do, include that info in this action
            // The pending script is replaced only while rematching, so forwarding checks, which
            // pass false, never overwrite it; the action is still flagged as needing JavaScript.
            if (isRematching) {
                jsToExecute = crawlStep.jsToDo;
            }
            action.setIsForExecutingJs(true);
        }

        return action;
    }

    /**
     * Turns a matched step into an action. The step's urlToVisit is expanded by
     * ProxyUrlPreProcessor and $article_durableURL, $matchN placeholders are filled from the
     * matcher, then any '//' newly introduced into the path is collapsed. The action then carries,
     * by priority: a user message, a test-proxy success, the current URL for a direct-to-WebView
     * step, or the expanded URL with a PDF verdict. Null means an unfillable match index, an
     * unfilled placeholder without a script, or a proxy auth error that has already finished the
     * resolver.
     */
    @Nullable
    private CrawlStepAction processSingleStep(CrawlStep crawlStep, String urlToCheck,
                                              CrawlUrlSource urlSource, String durableURL,
                                              Matcher matched, String userMessageBody,
                                              String userMessageTitle, String userMessageButtonTitles,
                                              String userMessageButtonActions, boolean isRematching) {
        String proxyURL;
        String localUrlToVisit;

        if (isRematching) {
            Logger.d(LOG_TAG, "processing step: " + crawlStep.name);
        }

        if (crawlStep.urlToVisit != null) {
            localUrlToVisit = crawlStep.urlToVisit;
        } else {
            localUrlToVisit = "";
        }

        int offset = 9; // start searching after the "http://" or "https://"
        int indexofdoubleslashes = localUrlToVisit.indexOf("//", offset);
        int indexOfQuestionMark = localUrlToVisit.indexOf("?");
        boolean hadDoubleSlashes = indexofdoubleslashes > 0 && !(indexOfQuestionMark >= 0 && indexofdoubleslashes >= indexOfQuestionMark); // in path


        // determine url for the proxy
        proxyURL = new ProxyUrlPreProcessor().substitute(urlToCheck, localUrlToVisit, mArticle, LibraryController.get().crawlSteps())
                .replace("$article_durableURL", durableURL);

        if (isRematching) {
            Logger.d(LOG_TAG, "process url: " + proxyURL);
        }

        // replace variables
        boolean hasMatchPlaceholder = false;
        int indexOfNextMatchToReplace = proxyURL.indexOf("$match");
        while (indexOfNextMatchToReplace != -1) {
            hasMatchPlaceholder = true;

            // a match is required but none was made; leave the placeholder as it is
            if (matched == null) {
                break;
            }

            // determine which match is being requested
            String matchIndexAsString = "";
            // "$match" is 6 characters long, so digits are read from just after it.
            for (int i = indexOfNextMatchToReplace + 6; (i < proxyURL.length()) && Character.isDigit(proxyURL.charAt(i)); i++) {
                matchIndexAsString += proxyURL.charAt(i);
            }
            Integer matchIndex = Integer.valueOf(matchIndexAsString);

            // replace only if the requested match is available
            if ((matchIndex.intValue() >= 0) && (matchIndex.intValue() - 1 < matched.groupCount())) {
                String placeHolder = "$match" + matchIndexAsString;
                // perform replacement
                String newUrl = matched.group(matchIndex.intValue());
                if(newUrl.startsWith("http://") || newUrl.startsWith("https://")) {
                    proxyURL = newUrl;
                } else {
                    proxyURL = proxyURL.replace(placeHolder, newUrl);
                }

                // keep checking for more matches
                indexOfNextMatchToReplace = proxyURL.indexOf("$match");
            } else {
                // return nothing if the requested match is not available
                return null;
            }
        }

        // something happened to the proxy url and the path has extra slashes added in?
        offset = 9; // start searching after the "http://" or "https://"
        indexofdoubleslashes = proxyURL.indexOf("//", offset);
        indexOfQuestionMark = proxyURL.indexOf("?");
        boolean nowHasDoubleSlashes = indexofdoubleslashes > 0 && !(indexOfQuestionMark >= 0 && indexofdoubleslashes >= indexOfQuestionMark); // in path
        if (hadDoubleSlashes != nowHasDoubleSlashes && proxyURL.length() > 9) {
            String path;
            String query = "";
            if (indexOfQuestionMark >= 0) { // handle query string
                query = proxyURL.substring(indexOfQuestionMark);
                path = proxyURL.substring(9, indexOfQuestionMark);
            } else { // grab the rest of the url
                path = proxyURL.substring(9);
            }

            // collapse double slashes
            path = path.replace("//", "/");

            // re-add the start of the url and the query string
            proxyURL = proxyURL.substring(0, 9) + path + query;
        }

        // Only rematching records the step. Outside rematching, two UNKNOWN_AUTH_FAIL steps in a
        // row produce an unknown-auth-fail action for the checked URL instead of a navigation.
        if (isRematching) {
            lastCrawlStep = crawlStep;
        } else {
            if (lastCrawlStep != null && lastCrawlStep.rematchBehavior == CrawlStep.RematchBehavior.UNKNOWN_AUTH_FAIL && crawlStep.rematchBehavior == CrawlStep.RematchBehavior.UNKNOWN_AUTH_FAIL) {
                return CrawlStepAction.newUnknownAuthFailAction(urlToCheck, urlSource);
            }
        }

        final CrawlStepAction crawlStepAction = new CrawlStepAction();
        // Every action built below carries the step's PDF sniff settings.
        crawlStepAction.setPdfCheckRequestTypeForSniff(crawlStep.pdfCheckRequestTypeForSniff, crawlStep.pdfCheckRequestTypeForSniffPageCount);

        if ((userMessageBody != null) && !userMessageBody.isEmpty()) {
            crawlStepAction.setProcessUrl(false);
            crawlStepAction.setUserMessageBody(userMessageBody);
            crawlStepAction.setUserMessageTitle(userMessageTitle);
            crawlStepAction.setUserMessageButtonTitles(userMessageButtonTitles);
            crawlStepAction.setUserMessageButtonActions(userMessageButtonActions);
        } else if (crawlStep.type.equalsIgnoreCase("testproxysuccess")) {
            crawlStepAction.setProcessUrl(false);
            crawlStepAction.setTestProxySuccess(true);
        } else if (crawlStep.isDirectToWebView) {
            crawlStepAction.setProcessUrl(true);
            crawlStepAction.setUrlToGo(urlToCheck, urlSource);
            crawlStepAction.setDirectToWebView(true);
        } else {
            // If a $match placeholder could not be filled, only go on when the step has JS to run
            if ((hasMatchPlaceholder && matched != null) || !hasMatchPlaceholder || !Strings.isNullOrEmpty(crawlStep.jsToDo)) {
                // The loop above either fills a placeholder or returns, so one can remain only
                // when the matcher was null; such a step goes on only if it has a script.
                proxyURL = ProxyUrlPreProcessor.unEscapeUrl(proxyURL);

                Logger.d(LOG_TAG, "Let's go to: [" + proxyURL + "]");
                crawlStepAction.setProcessUrl(true);

                // if proxyURL is blank and the crawl step is of type PDF_f,
                // then navigate to the current page's url so it can be checked for PDFs
                if ((proxyURL == null || StringUtils.isEmpty(proxyURL)) && crawlStep.isOfType("PDF_f")) {
                    crawlStepAction.setUrlToGo(url, CrawlUrlSource.WEB_VIEW_PAGE_URL);
                } else {
                    crawlStepAction.setUrlToGo(proxyURL, CrawlUrlSource.CRAWL_STEP_PROCESS_URL);
                }

                // PDF_link steps are never marked as PDF; a step's own isPdf flag skips the check,
                // otherwise Urls.isPdfByRequestingHeadersSynchronously is called with the current
                // page URL and the target and blocks until it answers. Without a resolver the
                // IP-range flag is false.
                try {
                    final boolean withinIpRange = mResolverOrNull != null ?
                            mResolverOrNull.withinIpRange() :
                            false;
                    crawlStepAction.setIsPdf(!crawlStep.isOfType("PDF_link")
                            && (crawlStep.isPdf || Urls.isPdfByRequestingHeadersSynchronously(mArticle, url, proxyURL, mPdfCheckRequestType, withinIpRange)));
                } catch (BpsProxyAuthError authError) {
                    // A proxy auth error ends the crawl through the resolver and yields no action.
                    if (resolverOrNull() != null) {
                        resolverOrNull().finishWithKnownError(authError);
                    }
                    return null;
                }
            } else {
                return null;
            }
        }

        return crawlStepAction;
    }


    /**
     * Compares by identity: true only when a forwarding step produced a different action for this
     * item.
     */
    boolean isPdfReaderThatWeShouldForwardFrom(CrawlStepAction item) {
        return getForwardingActionFromPdfAction(item) != item;

    }

    /**
     * For a PDF action, tries each forward-to-real-PDF step against the action's target URL and
     * source and returns the first action produced; otherwise the item itself. Matching passes
     * false for rematching, so lastCrawlStep and jsToExecute are not changed, but the current
     * page's HTML is still used for head and body patterns.
     */
    CrawlStepAction getForwardingActionFromPdfAction(CrawlStepAction item) {

        // Check to see if we can forward from a PDF viewer page to the real pdf url.
        if (item.isPdfUrl()) {
            final ParsedCrawlSteps crawlSteps = LibraryController.get().crawlSteps();
            if (crawlSteps.hasAnyForwardToRealPdfCrawlSteps()) {

                // Now get action from each of our forwarding to real pdf crawl steps
                for (CrawlStep step : crawlSteps.mForwardToRealPdfCrawlSteps) {
                    CrawlStepAction action = getCrawlStepActionFromCrawlStep(step, item.getUrlToGo(), item.urlToGoSource(), false);
                    if (action != null) {
                        return action;
                    }
                }
            }
        }

        return item;
    }

    /**
     * True when ParsedCrawlSteps finds a step with the DOWNLOAD_PDF_WITHOUT_USER_AGENT action for
     * this URL.
     */
    boolean downloadPdfWithoutUserAgent(String pdfUrl) {
        final ParsedCrawlSteps crawlSteps = LibraryController.get().crawlSteps();
        return crawlSteps.hasPlatformSpecificAction(pdfUrl, CrawlStep.PlatformSpecificAction.DOWNLOAD_PDF_WITHOUT_USER_AGENT);
    }

    /**
     * True when ParsedCrawlSteps finds a step with the DOWNLOAD_PDF_THROUGH_JAVASCRIPT action for
     * this URL.
     */
    boolean downloadPdfThroughJavaScript(String pdfUrl) {
        final ParsedCrawlSteps crawlSteps = LibraryController.get().crawlSteps();
        return crawlSteps.hasPlatformSpecificAction(pdfUrl, CrawlStep.PlatformSpecificAction.DOWNLOAD_PDF_THROUGH_JAVASCRIPT);
    }

    /**
     * Logged at error level under the "CrawlTesting" tag, and only with the debug flag on.
     */
    public final static void logForCrawlTesting(String message) {
        if (FeatureFlag.DEBUG_CRAWL_TESTING_LOGS.isEnabled()) {
            Logger.e("CrawlTesting", message);
        }
    }

    /**
     * Bridge object for page scripts; its methods are called on a WebView background thread, not
     * the main thread.
     */
    class GetHTMLScriptInterface {
        @JavascriptInterface
        public void processHTML(String html, String url) {
            // Every page is added to the error report, even one that is then dropped because
            // another is still being processed.
            if (resolverOrNull().isCancelledOrFinished()) return;

            errorReport.addWebPage(url, html);

            // Only one page is processed at a time; the gate is reopened by sendCallback, by the
            // JavaScript hand-off or by a restart.
            if (!processingHTML) {
                processingHTML = true;
                if (FeatureFlag.DEBUG_CRAWL_TESTING_LOGS_WITH_HTML.isEnabled()) {
                    logForCrawlTesting("Started processing HTML for " + url + ": " + html);
                }
                Logger.d(CrawlStepsExecutor.this.getClass(), "Processing HTML...");

                htmlContent = html;
                if (!htmlDisplayed) {
                    htmlDisplayed = true;
                }
                String htmlContentLowerCase = PojoUtils.toEnglishLowerCase(htmlContent);

                // Tag positions are found in a lowercased copy and used to cut the original HTML.
                int startOfBody = htmlContentLowerCase.indexOf("<body");
                int endOfBody = htmlContentLowerCase.lastIndexOf("</body>");
                int startOfHead = htmlContentLowerCase.indexOf("<head");
                int endOfHead = htmlContentLowerCase.indexOf("</head>");

                String bodyContent = "";
                if ((startOfBody != -1)
                        && (endOfBody != -1)
                        && (endOfBody > startOfBody)) {
                    // "<body" is 5 characters, so the cut starts one past it. Example: in
                    // "<body>hi</body>" the start is 0 and the end 8, giving "hi"; with
                    // attributes, as in "<body class=a>", the attribute text stays in the content.
                    // The body ends at the last closing tag, the head at the first.
                    bodyContent = htmlContent.substring(startOfBody + 6, endOfBody);
                }

                String headContent = "";
                if ((startOfHead != -1)
                        && (endOfHead != -1)
                        && (endOfHead > startOfHead)) {
                    headContent = htmlContent.substring(startOfHead + 6, endOfHead);
                }

                // With neither section found, the whole HTML stands in as body for the bodyMatch
                // test.
                if (StringUtils.isEmpty(bodyContent) && StringUtils.isEmpty(headContent)) {
                    bodyContent = htmlContent;
                }

                CrawlStepsExecutor.this.bodyContent = bodyContent;
                CrawlStepsExecutor.this.headContent = headContent;

                // Fields written here on the bridge thread are read by the matching runnable on
                // the background thread.
                BACKGROUND_THREAD_HANDLER.post(new Runnable() {

                    // Parses lastUrlToVisit, which run has already set to the current page URL; a
                    // malformed value falls back to a fixed URL so substitutions still get a URL
                    // object.
                    private URL getCurrentUrl() {
                        try {
                            return new URL(lastUrlToVisit);
                        } catch (MalformedURLException e) {
                            try {
                                return new URL("http://?");
                            } catch (MalformedURLException e1) {
                                throw new RuntimeException(e1);
                            }
                        }
                    }

                    @Override
                    public void run() {
                        final CrawlStepAction crawlStepAction = determineNextCrawlStepAction();
                        // With asset loading skipped and nothing matched, the page is reloaded
                        // with assets instead of reporting a dead end; the pass count is not
                        // increased.
                        if (mSkipAssetLoading && (crawlStepAction == null)) {
                            retryCrawlWithOriginalUrl("null crawl step");
                            return;
                        }

                        // Update the state for the next crawl step
                        lastUrlToVisit = CrawlStepsExecutor.this.url;
                        crawlStepsProcessedCountForThisRequest++;

                        // The resolver gets the result when no step matched, when the action needs
                        // no script, or when the action is a PDF or leads to one while the crawl
                        // target is HTML; otherwise the step's script is filled in and run.
                        if ((crawlStepAction == null)
                                || !crawlStepAction.isForExecutingJs()
                                || (crawlStepAction.isPdfOrPrecursorToPdf()
                                && (resolverOrNull() != null)
                                && (resolverOrNull().mCrawlTarget == CrawlListener.CrawlTarget.HTML))) {
                            if (crawlStepAction == null) {
                                // A dead end is marked in the report before sendCallback, which
                                // may still defer it.
                                errorReport.setErrorType(DorvotroErrorReportType.DEAD_END);
                            }
                            sendCallback(crawlStepAction);
                        } else if ((jsToExecute != null) && !jsToExecute.isEmpty()) {
                            final URL currentUrl = getCurrentUrl();
                            // Every key of every UrlReplacement found in the script is replaced
                            // with its value for the current URL, the steps and the article.
                            for (ProxyUrlPreProcessor.UrlReplacement urlReplacement : ProxyUrlPreProcessor.UrlReplacement.values()) {
                                for (String key : urlReplacement.keys) {
                                    if (jsToExecute.contains(key)) {
                                        String replacement = urlReplacement.replacementValue(currentUrl,
                                                LibraryController.get().crawlSteps(),
                                                mArticle);
                                        replaceJsValue(key, replacement);
                                    }
                                }
                            }

                            // The script runs on the main thread; the gate is reopened first so
                            // the next page report after the script can be matched.
                            Threading.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    markProcessingHtmlFalse();
                                    waitingForJS = true;
                                    WebViewUtils.evaluateJavascript(getOrCreateWebView(), jsToExecute);
                                }
                            });
                        }
                    }

                    // Null becomes empty; backslashes are escaped before single quotes so the
                    // value can sit inside a single-quoted script string. Example: a\b'c becomes
                    // a\\b\'c; escaping the quote first would double the backslash it adds.
                    private void replaceJsValue(String key, @Nullable String replacement) {
                        if (replacement == null) {
                            replacement = "";
                        } else {
                            replacement = replacement.replace("\\", "\\\\");
                            replacement = replacement.replace("'", "\\'");
                        }

                        while (jsToExecute.contains(key)) {
                            jsToExecute = jsToExecute.replace(key, replacement);
                        }
                    }
                });
            }
        }
    }
}
