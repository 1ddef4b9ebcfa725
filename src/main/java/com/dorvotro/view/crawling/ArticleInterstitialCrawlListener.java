/*
 * Turns crawl callbacks for one article into error reports to the hosting activity and into footer
 * states on the interstitial page. The footer can show loading text while content is found or a
 * PDF downloads. It can also show a success link to the PDF or web view result, or an error,
 * embargo or restricted state with its own click action. Each terminal callback sets
 * mReachedCompletion, and from then on progress updates are ignored so they cannot replace the
 * final footer. Download progress is summed across updates, and web view manual-auth show and hide
 * go to a ManualAuthDialogManager that the listener owns.
 */
package com.dorvotro.view.crawling;

import android.content.Intent;
import android.net.MailTo;
import android.webkit.WebView;

import com.dorvotro.R;
import com.dorvotro.app.BzApp;
import com.dorvotro.app.Events;
import com.dorvotro.controller.LibraryController;
import com.dorvotro.controller.LibraryControllerActions;
import com.dorvotro.models.auth.BzAuthSignInStep;
import com.dorvotro.models.core.journal.Article;
import com.dorvotro.models.crawling.ArticleFileResolution;
import com.dorvotro.models.crawling.ArticleWebViewResolution;
import com.dorvotro.models.crawling.BpsProxyAuthError;
import com.dorvotro.models.crawling.CrawlListener;
import com.dorvotro.models.crawling.CrawlStepAction;
import com.dorvotro.models.crawling.OutsideIpRangeError;
import com.dorvotro.models.crawling.RestrictedArticleError;
import com.dorvotro.models.reporting.DorvotroErrorReportType;
import com.dorvotro.utils.AndroidDeviceUtils;
import com.dorvotro.utils.AndroidViewUtils;
import com.dorvotro.utils.BzMailTo;
import com.dorvotro.utils.Callback;
import com.dorvotro.utils.Logger;
import com.dorvotro.utils.Pair;
import com.dorvotro.utils.PojoUtils;
import com.dorvotro.view.settings.SettingsSendDataUtils;

import java.net.SocketTimeoutException;
import java.text.DecimalFormat;

import org.apache.commons.lang.StringUtils;

/**
 * Uses page() and activity() from its base class to reach the interstitial page and its activity;
 * each callback ends by calling one of the page's footer setters.
 */
class ArticleInterstitialCrawlListener extends AbstractArticleInterstitialCrawlListener {

    /**
     * Formats megabytes with one decimal digit, so 2,500,000 bytes becomes "2.5".
     */
    private static final DecimalFormat DECIMAL_FORMAT_FOR_MEGABYTES_DOWNLOADED = new DecimalFormat("0.0");
    /**
     * Created once per listener in the constructor; the two web view auth callbacks delegate to
     * it.
     */
    private final ManualAuthDialogManager mManualAuthDialogManager;
    /**
     * Set to true by the five terminal callbacks and never cleared in this class, so it stops
     * progress updates for good once the crawl has ended.
     */
    private boolean mReachedCompletion = false;

    /**
     * Running byte total, built by adding each progress increment; onPdfDownloadStart sets it back
     * to 0 on a later start.
     */
    private int mDownloadProgress = 0;
    /**
     * Largest running total seen; it is not reset on a new start, so the shown percentage does not
     * drop when the running total restarts.
     */
    private int mHighestDownloadProgress = 0;

    public ArticleInterstitialCrawlListener(ArticleInterstitialPage page) {
        super(page);
        mManualAuthDialogManager = new ManualAuthDialogManager();
    }

    @Override
    public void onPdfDownloaded(ArticleFileResolution fileResolution) {
        // Set before updating the footer so any progress update arriving afterwards returns early.
        mReachedCompletion = true;
        Events.send("Abstracts", "FullTextDownload");
        page().onArticleFileAvailable();
        page().setFooterStateToPdfDownloaded();
        // When the page asks to skip ahead, the resolved PDF opens straight away; otherwise the
        // footer stays in its downloaded state.
        if (page().shouldSkipToNextScreenOnCrawlEnd()) {
            LibraryController.get().actions().viewResolvedArticle(fileResolution);
        }
    }

    @Override
    public void onWebViewDeadEnd(final ArticleWebViewResolution webViewResolution) {

        mReachedCompletion = true;

        // The web view's own user agent goes into the report, so it matches what the crawl
        // actually used.
        final String deviceUserAgentIfAvailable
                = webViewResolution.webView.getSettings().getUserAgentString();
        // The error is reported before any footer branch is chosen, so successful web view results
        // are reported too.
        page().getActivity().onReportableCrawlError(
                webViewResolution.webView.getUrl(),
                webViewResolution.errorReportType.getName(),
                webViewResolution.reportId,
                deviceUserAgentIfAvailable);

        // A resolution that was not direct-to-webview and produced empty HTML counts as a failure;
        // every other case offers the web view to the user.
        if (webViewResolution.webViewType != CrawlListener.WebViewType.DIRECT_TO_WEBVIEW && webViewResolution.webViewHtmlEmpty) {
            // A timeout gets timeout-specific messages with plain try-again, while other
            // empty-page failures go through the reportable general error path.
            if (webViewResolution.errorReportType == DorvotroErrorReportType.RAN_OUT_OF_TIME) {
                String shortMessage = activity().getResources().getString(R.string.article_interstitial_short_message_timeout_error);
                String longMessage = activity().getResources().getString(R.string.article_interstitial_long_message_timeout_error);
                page().setFooterStateToGeneralErrorWithTryAgain(shortMessage, longMessage);
            } else {
                setFooterStateToGeneralErrorWithTryAgainAndReportableError(
                        webViewResolution.webView.getUrl(),
                        webViewResolution.errorReportType.getName(),
                        webViewResolution.reportId,
                        deviceUserAgentIfAvailable);
            }
        } else {

            if (page().shouldSkipToNextScreenOnCrawlEnd()) {
                LibraryController.get().actions().viewResolvedArticle(webViewResolution);
            } else {
                // Opening the web view waits until the user taps the footer link.
                Runnable openWebViewOnClick = new Runnable() {
                    @Override
                    public void run() {
                        LibraryController.get().actions().viewResolvedArticle(webViewResolution);
                    }
                };

                ArticleInterstitialFooterEventLabel eventLabel;
                final String rightSideTextTop;

                // Only UNKNOWN_AUTH_FAIL shows explanatory top text; direct and dead-end results
                // leave it empty and differ only in the event label.
                if (webViewResolution.webViewType == CrawlListener.WebViewType.DIRECT_TO_WEBVIEW) {
                    eventLabel = ArticleInterstitialFooterEventLabel.DIRECT_TO_WEBVIEW_OPENED;
                    rightSideTextTop = "";
                } else if (webViewResolution.webViewType == CrawlListener.WebViewType.UNKNOWN_AUTH_FAIL) {
                    eventLabel = ArticleInterstitialFooterEventLabel.UNKNOWN_AUTH_FAIL_OPENED;
                    rightSideTextTop = activity().getString(R.string.article_interstitial_long_message_unknown_auth_fail);
                } else {
                    eventLabel = ArticleInterstitialFooterEventLabel.WEBVIEW_DEADEND_OPENED;
                    rightSideTextTop = "";
                }



                final String linkText = activity().getString(R.string.article_interstitial_link_text_webview);
                final String rightSideTextBottom = activity().getString(R.string.article_interstitial_view_full_paper);
                // Shown as SUCCESS even for a dead end, because the page can still be viewed in
                // the web view.
                page().setFooterState(
                        ArticleInterstitialPdfLoadingState.SUCCESS,
                        linkText,
                        rightSideTextBottom,
                        rightSideTextTop,
                        eventLabel,
                        openWebViewOnClick);
            }
        }
    }

    @Override
    public void onGeneralCrawlError(final Article article, Throwable throwable, String userAgent) {
        mReachedCompletion = true;

        // The report category is the exception's simple class name; an OutsideIpRangeError, for
        // example, is reported as "OutsideIpRangeError".
        final String errorReportType = throwable.getClass().getSimpleName();
        // A general error has no crawled URL or report id, so the literal "url-not-available"
        // and -1 are reported.
        page().getActivity().onReportableCrawlError(
                "url-not-available",
                errorReportType,
                -1,
                userAgent);

        // Out-of-range IP errors explain that a VPN is needed and offer the page's shared retry
        // listener.
        if (throwable instanceof OutsideIpRangeError) {
            final OutsideIpRangeError outsideIpRangeError = (OutsideIpRangeError) throwable;

            final String linkText = page().tryAgainLinkText();
            final String rightSideTextBottom = activity().getResources().getString(R.string.vpn_needed_for_journal_title);
            // The top message is built from the IP address and range check carried by the error.
            final String rightSideTextTop = AndroidViewUtils.getIpRangeErrorMessage(activity(), outsideIpRangeError.ipAddressWithRangeCheck);

            page().setFooterState(
                    ArticleInterstitialPdfLoadingState.ERROR,
                    linkText,
                    rightSideTextBottom,
                    rightSideTextTop,
                    ArticleInterstitialFooterEventLabel.RETRY_AFTER_VPN_ERROR,
                    page().mClickListenerForPdfDownloadRetry);
        } else if (throwable instanceof BpsProxyAuthError) {
            // An expired proxy session offers a reauthenticate link instead of a retry.
            final String linkText = activity().getResources()
                    .getString(R.string.article_interstitial_link_text_reauthenticate);
            final String rightSideTextBottom = activity().getResources().getString(R.string.article_interstitial_short_message_bps_proxy_auth_fail);
            final String rightSideTextTop = activity().getResources().getString(R.string.article_interstitial_long_message_bps_proxy_auth_fail);

            // Tapping opens the sign-in popup; the download is retried only when sign-in reports
            // SIGN_IN_COMPLETE, other steps do nothing, and failures are only logged.
            Runnable onClick = new Runnable() {
                @Override
                public void run() {
                    ((LibraryControllerActions)LibraryController.get().actions()).showBzLoginPopUp(
                            new Callback<BzAuthSignInStep>() {

                        @Override
                        public void onSuccess(BzAuthSignInStep bzAuthSignInStep) {
                            if (bzAuthSignInStep == BzAuthSignInStep.SIGN_IN_COMPLETE) {
                                page().retryDownload();
                            }
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                            Logger.e("Could not re-up auth due to exception...");
                            Logger.e(throwable);
                        }
                    });
                }
            };

            page().setFooterState(
                    ArticleInterstitialPdfLoadingState.ERROR,
                    linkText,
                    rightSideTextBottom,
                    rightSideTextTop,
                    ArticleInterstitialFooterEventLabel.REAUTHENTICATE_AFTER_BPS_EXPIRATION,
                    onClick);

        } else if (throwable instanceof RestrictedArticleError) {
            // The bottom text and the event label both come from the article's restriction type.
            final String rightSideTextBottom =
                    activity().getResources().getString(article.restrictionType().stringIdUpper());
            final String linkText = activity().getResources().getString(R.string.view_details);
            Runnable onClick = new Runnable() {
                @Override
                public void run() {
                    // The NoticeViewed event is sent only for restricted articles, but the notice
                    // URL opens either way.
                    if (article.isRestricted()) {
                        Events.send(article.restrictionType().eventCategory(), "NoticeViewed");
                    }
                    AndroidViewUtils.openUrlInOtherApp(activity(),
                            article.restrictionNoticeUrlWithUtmSource());
                }
            };
            final ArticleInterstitialFooterEventLabel eventLabel =
                    article.restrictionType().footerEventLabel();

            // Restricted articles get their own footer state and no top text.
            page().setFooterState(
                    ArticleInterstitialPdfLoadingState.RESTRICTED_ARTICLE,
                    linkText,
                    rightSideTextBottom,
                    "",
                    eventLabel,
                    onClick);

            // UserSelected is sent when the footer is shown; NoticeViewed waits for a tap.
            if (article.isRestricted()) {
                Events.send(article.restrictionType().eventCategory(), "UserSelected");
            }
        } else {
            // Any other throwable gets the general error messages, reported with the placeholder
            // URL and -1 id.
            setFooterStateToGeneralErrorWithTryAgainAndReportableError(
                    "url-not-available",
                    errorReportType,
                    -1,
                    userAgent);
        }
    }

    @Override
    public void onCrawlStepErrorAction(
            Article article,
            final CrawlStepAction crawlStepAction,
            int errorReportId,
            String userAgent) {
        mReachedCompletion = true;

        // The report uses the placeholder URL and -1 here, not errorReportId; the step's URL and
        // errorReportId are used only in the last branch below.
        page().getActivity().onReportableCrawlError(
                "url-not-available",
                crawlStepAction.getErrorReportType(),
                -1,
                userAgent);

        // Both strings of the pair are checked with isEmpty below, so neither may be null.
        final Pair<String, String> buttonNameAndAction =
                CrawlActivityUtils.getFirstButtonNameAndAction(crawlStepAction);
        final String rightSideTextBottom = crawlStepAction.getUserMessageTitle();
        // The step's body becomes the top text after multiline whitespace is trimmed.
        final String rightSideTextTop = PojoUtils.trimMultilineWhitespace(
                crawlStepAction.getUserMessageBody());
        // Login failures are labelled apart from other step errors so they can be told apart in
        // footer events.
        final ArticleInterstitialFooterEventLabel eventLabel = crawlStepAction.isLoginFailure()
                ? ArticleInterstitialFooterEventLabel.AUTH_FAILURE
                : ArticleInterstitialFooterEventLabel.CRAWL_STEP_ERROR_ACTION;
        final String linkText = buttonNameAndAction.first;
        final String buttonAction = buttonNameAndAction.second;

        // Three cases follow: a name and an action run that action; a name without an action falls
        // back to the page's retry link and text; no name at all gives the reportable general
        // error.
        boolean hasButtonActionName = !linkText.isEmpty();
        boolean hasButtonActionLinkValue = !buttonAction.isEmpty();

        if (hasButtonActionName && hasButtonActionLinkValue) {

            Runnable onClick = new Runnable() {
                @Override
                public void run() {
                    // Reads the action from the captured pair, so it runs the same action that
                    // enabled this branch.
                    CrawlActivityUtils.runCrawlStepButtonAction(
                            activity(), buttonNameAndAction.second);
                }
            };

            page().setFooterState(
                    ArticleInterstitialPdfLoadingState.ERROR,
                    linkText,
                    rightSideTextBottom,
                    rightSideTextTop,
                    eventLabel,
                    onClick);
        } else if (hasButtonActionName && !hasButtonActionLinkValue) {
            final String tryAgainLinkText = page().tryAgainLinkText();
            // The step's button name is dropped in this branch; the link shows the page's
            // try-again text instead.
            final Runnable onClick = page().mClickListenerForPdfDownloadRetry;
            page().setFooterState(
                    ArticleInterstitialPdfLoadingState.ERROR,
                    tryAgainLinkText,
                    rightSideTextBottom,
                    rightSideTextTop,
                    eventLabel,
                    onClick);
        } else {
            // Uses the step's title and body instead of the general messages, and reports with the
            // step's URL and report id.
            setFooterStateToGeneralErrorWithTryAgainAndReportableError(
                    rightSideTextBottom,
                    rightSideTextTop,
                    crawlStepAction.getUrlToGo(),
                    crawlStepAction.getErrorReportType(),
                    errorReportId,
                    userAgent);
        }
    }

    @Override
    public void onPdfFileDownloadError(
            DorvotroErrorReportType errorType,
            int errorReportId,
            String pdfUrl,
            Article article,
            String userAgent,
            Throwable throwable) {

        mReachedCompletion = true;

        page().getActivity().onReportableCrawlError(
                pdfUrl,
                errorType.getName(),
                errorReportId,
                userAgent);

        // Socket timeouts show network-error messages without the reportable path; every other
        // download failure goes to the general error.
        if (throwable instanceof SocketTimeoutException) {
            String shortMessage = activity().getResources().getString(R.string.article_interstitial_short_message_network_error);
            String longMessage = activity().getResources().getString(R.string.article_interstitial_long_message_network_error);
            page().setFooterStateToGeneralErrorWithTryAgain(shortMessage, longMessage);
        } else {
            setFooterStateToGeneralErrorWithTryAgainAndReportableError(
                    pdfUrl,
                    errorType.getName(),
                    errorReportId,
                    userAgent);
        }
    }

    @Override
    public void onCrawlStart(Article article) {
        // Starting and being queued look the same to the user: both show the finding-content
        // state.
        page().setFindingArticleContentState();
    }

    @Override
    public void onQueued(Article article) {
        page().setFindingArticleContentState();
    }

    @Override
    public void onEmbargoedOrOutsideSubscription(final Article article) {

        // StringUtils.isNotEmpty treats null and "" alike, so either value means no request link
        // is offered.
        final String illUrlIfAvailable = article.getArticleILLUrl();
        // This grey header is passed as the bottom text and the red message as the top text in the
        // final setFooterState call.
        final String greyTextHeader = page().getResources()
                .getString(R.string.article_interstitial_short_message_embargo);
        final String redTextMessage;
        final String linkText;
        final Runnable onClick;

        if (StringUtils.isNotEmpty(illUrlIfAvailable)) {
            redTextMessage = page().getResources()
                    .getString(R.string.article_interstitial_long_message_embargo_with_ill);
            linkText = page().getResources()
                    .getString(R.string.article_interstitial_link_text_request);
            onClick = new Runnable() {
                @Override
                public void run() {
                    // Addresses starting with "mailto" become an email intent; BzMailTo.parse
                    // takes two callbacks, one for a BzMailTo and one for the platform MailTo, and
                    // both build the same intent and share the same failure handling.
                    if (illUrlIfAvailable.startsWith("mailto")) {
                        BzMailTo.parse(illUrlIfAvailable, new Callback<BzMailTo>() {
                            @Override
                            public void onSuccess(BzMailTo result) {
                                Intent intent = SettingsSendDataUtils.newEmailIntent(
                                        result.getTo(),
                                        result.getSubject(),
                                        result.getBody());
                                activity().startActivity(intent);
                            }

                            @Override
                            public void onFailure(Throwable throwable) {
                                onProblemOpeningIll(throwable);
                            }
                        }, new Callback<MailTo>() {
                            @Override
                            public void onSuccess(MailTo result) {
                                Intent intent = SettingsSendDataUtils.newEmailIntent(
                                        result.getTo(),
                                        result.getSubject(),
                                        result.getBody());
                                activity().startActivity(intent);
                            }

                            @Override
                            public void onFailure(Throwable throwable) {
                                onProblemOpeningIll(throwable);
                            }
                        });
                    } else {
                        // Any throwable from opening the browser is caught and shown as a toast,
                        // so a bad URL does not escape the click handler.
                        try {
                            AndroidDeviceUtils.openUrlInExternalWebBrowser(activity(), illUrlIfAvailable);
                        } catch (Throwable throwable) {
                            onProblemOpeningIll(throwable);
                        }
                    }
                }
            };
        } else {
            // Without an ILL URL the footer has no link text and a null click action.
            redTextMessage = activity().getResources()
                    .getString(R.string.article_interstitial_long_message_embargo_without_ill);
            linkText = "";
            onClick = null;
        }

        page().setFooterState(
                ArticleInterstitialPdfLoadingState.EMBARGO,
                linkText,
                greyTextHeader,
                redTextMessage,
                ArticleInterstitialFooterEventLabel.EMBARGOED_OR_OUTSIDE_SUBSCRIPTION,
                onClick);
    }

    /**
     * Logs the failure and tells the user with a long toast; used by every ILL failure path.
     */
    private void onProblemOpeningIll(Throwable throwable) {
        Logger.e(throwable);
        BzApp.get().showLongToastMessage(R.string.collection_activity_could_not_open_ill);
    }

    @Override
    public void onPdfDownloadProgressUpdate(int bytesDownloaded, int totalBytesToDownload) {
        // The crawl has already ended; don't overwrite the final footer state.
        if (mReachedCompletion) {
            // The crawl already ended; don't overwrite the final footer state.
            return;
        }

        // Increments are added, so updates of 300,000 and then 200,000 bytes give a running total
        // of 500,000.
        int currentProgress = mDownloadProgress + bytesDownloaded;
        mDownloadProgress = currentProgress;
        int highestProgress = mHighestDownloadProgress;
        if (currentProgress >= highestProgress) {
            highestProgress = currentProgress;
        }
        mHighestDownloadProgress = highestProgress;

        String redText;

        // With a known total the text shows a percentage; a total of zero or less shows megabytes
        // of the running total instead, such as 2,500,000 bytes as "Downloading PDF 2.5MB".
        if (totalBytesToDownload > 0) {
            // Uses the highest total and truncates through the int cast: 500,000 of 1,000,000
            // gives 50, and 999 of 1,000 gives 99, not 100.
            final int percentage =
                    (int)((double)highestProgress / (double) totalBytesToDownload * 100);
            // Caps the text at 100% when more bytes arrive than the stated total.
            if (percentage > 100) {
                redText = "Downloading PDF 100%";
            } else {
                redText = "Downloading PDF " + percentage + "%";
            }
        } else {
            redText = "Downloading PDF "
                    + DECIMAL_FORMAT_FOR_MEGABYTES_DOWNLOADED.format(((double) currentProgress/(double) 1000000))
                    + "MB";
        }

        setPdfStateForLoadingProgressUpdate(redText);
    }

    /**
     * Loading footer with the given text only: no link, no top text, no event label and no click
     * listener.
     */
    private void setPdfStateForLoadingProgressUpdate(final String redText) {
        page().setFooterState(
                ArticleInterstitialPdfLoadingState.LOADING,
                "",
                redText,
                "",
                ArticleInterstitialPage.NO_FOOTER_EVENT_LABEL,
                ArticleInterstitialPage.NO_FOOTER_CLICK_LISTENER);
    }

    @Override
    public boolean onPdfDownloadStart(String pdfUrl, boolean withinIpRange) {
        // The first start shows the generic downloading text; a later start only resets the
        // running total and leaves the footer as the last progress text. Both cases return true.
        if (mDownloadProgress == 0) {
            String redText =
                    activity().getResources().getString(R.string.article_interstitial_downloading_pdf);
            setPdfStateForLoadingProgressUpdate(redText);
        } else {
            mDownloadProgress = 0;
        }

        return true;
    }

    @Override
    public boolean showWebViewAuth(WebView webView, Runnable onCancel) {
        // Returns the manager's answer on whether the auth view could be shown.
        return mManualAuthDialogManager.showWebViewAuthIfPossible(webView, onCancel);
    }

    @Override
    public boolean hideWebViewAuthIfNeeded() {
        // Returns the manager's answer on whether it had an auth view to hide.
        return mManualAuthDialogManager.hideWebViewAuthIfNeeded();
    }

    /**
     * Fills in the general error messages, then defers to the overload that takes custom messages.
     */
    private void setFooterStateToGeneralErrorWithTryAgainAndReportableError(
            final String stepUrlIfAvailable,
            final String errorReportCategory,
            final int reportId,
            final String deviceUserAgentIfAvailable) {
        String shortMessage = activity().getResources().getString(R.string.article_interstitial_short_message_general_error);
        String longMessage = activity().getResources().getString(R.string.article_interstitial_long_message_general_error);

        setFooterStateToGeneralErrorWithTryAgainAndReportableError(
                shortMessage,
                longMessage,
                stepUrlIfAvailable,
                errorReportCategory,
                reportId,
                deviceUserAgentIfAvailable);
    }

    /**
     * Reports the error to the activity first, then shows the try-again footer with the given
     * messages.
     */
    private void setFooterStateToGeneralErrorWithTryAgainAndReportableError(
            String shortMessage,
            String longMessage,
            final String stepUrlIfAvailable,
            final String errorReportCategory,
            final int reportId,
            final String deviceUserAgentIfAvailable) {
        page().getActivity().onReportableCrawlError(
                stepUrlIfAvailable,
                errorReportCategory,
                reportId,
                deviceUserAgentIfAvailable);

        page().setFooterStateToGeneralErrorWithTryAgain(
                shortMessage,
                longMessage);
    }

    /**
     * Starts an error email through CrawlErrorEmailUtils, passing the activity's current article
     * along with the step URL, category, report id and user agent.
     */
    @Deprecated
    private void startContactUsEmailActivity(
            final String stepUrlIfAvailable,
            final String errorReportCategory,
            final int reportId,
            final String deviceUserAgentIfAvailable) {
        CrawlErrorEmailUtils.startEmailActivity(
                activity(),
                activity().getArticle(),
                stepUrlIfAvailable,
                errorReportCategory,
                reportId,
                deviceUserAgentIfAvailable);
    }
}
