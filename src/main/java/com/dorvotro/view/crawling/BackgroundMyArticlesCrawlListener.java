/*
 * Turns crawl events for background article downloads into on-screen feedback and copies finished
 * PDFs to external storage. The crawler calls the listener methods, and each failure path ends in
 * a specific or a general error message. Every message goes through showBackgroundDownloadToast,
 * so nothing is shown unless the app is foregrounded at that moment. Requests for manual login
 * during a crawl are passed to one ManualAuthDialogManager, which owns the dialog that holds the
 * crawling WebView.
 */
package com.dorvotro.view.crawling;

import android.webkit.WebView;

import com.dorvotro.R;
import com.dorvotro.app.BzApp;
import com.dorvotro.models.core.journal.Article;
import com.dorvotro.models.crawling.ArticleFileResolution;
import com.dorvotro.models.crawling.ArticleWebViewResolution;
import com.dorvotro.models.crawling.CrawlListener;
import com.dorvotro.models.crawling.CrawlStepAction;
import com.dorvotro.models.crawling.OutsideIpRangeError;
import com.dorvotro.models.reporting.DorvotroErrorReportType;
import com.dorvotro.utils.AndroidFileUtils;

public class BackgroundMyArticlesCrawlListener implements CrawlListener {

    /**
     * One manager per listener, so every show and hide call from this listener acts on the same
     * tracked dialog.
     */
    private final ManualAuthDialogManager mManualAuthDialogManager = new ManualAuthDialogManager();

    // Toasts are only shown while the app is in the foreground
    private boolean shouldShowToast() {
        return BzApp.get().isAppForegrounded();
    }

    @Override
    public void onPdfDownloaded(ArticleFileResolution fileResolution) {
        // The copy runs whether or not the app is foregrounded; only the success toast depends on
        // it, and it uses the full title rather than the shortened one.
        AndroidFileUtils.copyPdfToExternalStorage(BzApp.get(), fileResolution);

        if (shouldShowToast()) {
            String articleTitle = fileResolution.article.getTitle();
            showBackgroundDownloadToast(BzApp.get().getString(R.string.collections_background_download_success, articleTitle));
        }
    }

    @Override
    public void onWebViewDeadEnd(ArticleWebViewResolution webViewResolution) {
        // A dead end in a DIRECT_TO_WEBVIEW resolution gets a plain "PDF not available" toast
        // without the failure heading. Every other type is treated as a general download problem,
        // which adds the failure title and the retry instructions.
        if (webViewResolution.webViewType == WebViewType.DIRECT_TO_WEBVIEW) {
            if (shouldShowToast()) {
                String articleTitle = webViewResolution.article.getHtmlStrippedAndShortenedTitle();
                showBackgroundDownloadToast(BzApp.get().getString(R.string.collection_background_download_pdf_not_available, articleTitle));
            }
        } else {
            onGeneralCrawlOrDownloadProblem(webViewResolution.article);
        }
    }

    @Override
    public void onQueued(Article article) {
        // Do nothing when queued
    }

    @Override
    public void onCrawlStart(Article article) {
        // Do nothing when crawling starts
    }

    @Override
    public void onGeneralCrawlError(Article article, Throwable t, String userAgent) {

        // The VPN message carries no article title, while every other error here falls back to the
        // general message that names the article.
        if (t instanceof OutsideIpRangeError) {
            // Show a special message in case the user was trying to download from off campus
            showBackgroundDownloadErrorToast(R.string.collection_background_download_vpn_fail);
        } else {
            onGeneralCrawlOrDownloadProblem(article);
        }
    }

    @Override
    public void onEmbargoedOrOutsideSubscription(Article article) {
        // Do nothing when an article is embargoed or outside subscription
    }

    @Override
    public void onCrawlStepErrorAction(Article article, CrawlStepAction action, int errorReportId, String userAgent) {

        // Login failures and other step errors are split here. A login failure of type
        // "manual_auth_cancelled", matched without regard to case, shows nothing, because the user
        // cancelled the dialog. Other login failures show the auth-fail message, and non-login
        // step errors show the general problem.
        if (action.isLoginFailure()) {
            if (!action.getType().equalsIgnoreCase("manual_auth_cancelled")) {
                // Show a special message in case the user was trying to background download but auth failed
                showBackgroundDownloadErrorToast(R.string.collection_background_download_auth_fail);
            }
        } else {
            onGeneralCrawlOrDownloadProblem(article);
        }
    }

    @Override
    public boolean onPdfDownloadStart(String pdfUrl, boolean withinIpRange) {
        // Always true.
        return true;
    }

    @Override
    public void onPdfFileDownloadError(DorvotroErrorReportType errorType, int errorReportId, String pdfUrl, Article article, String userAgent, Throwable t) {
        onGeneralCrawlOrDownloadProblem(article);
    }

    @Override
    public void onPdfDownloadProgressUpdate(int totalBytesDownloaded, int totalFileSize) {
        // Do nothing when PDF download progress updates
    }

    @Override
    public boolean showWebViewAuth(WebView crawlingWebView, final Runnable onCancel) {
        // Returns false without showing anything when no activity is foregrounded, so a background
        // crawl can't open a login dialog.
        return mManualAuthDialogManager.showWebViewAuthIfPossible(crawlingWebView, onCancel);
    }

    @Override
    public boolean hideWebViewAuthIfNeeded() {
        return mManualAuthDialogManager.hideWebViewAuthIfNeeded();
    }

    @Override
    public void onInternetConnectivityError() {
        // Show message about internet connectivity errors if the user was trying to background download
        showBackgroundDownloadErrorToast(R.string.collection_background_download_no_internet);
    }

    @Override
    public void onSdCardError() {
        // Show a message about SD card read/write errors if the user was trying to background download
        showBackgroundDownloadErrorToast(R.string.collection_background_download_sd_card_error);
    }

    private void onGeneralCrawlOrDownloadProblem(Article article) {
        onGeneralCrawlOrDownloadProblem(article, R.string.collection_background_general_download_problem);
    }

    /**
     * The resource string is formatted with the shortened, HTML-stripped title as its single
     * argument, and the result is wrapped in the standard failure framing.
     */
    private void onGeneralCrawlOrDownloadProblem(Article article, int resourceStringId) {
        if (shouldShowToast()) {
            String articleTitle = article.getHtmlStrippedAndShortenedTitle();
            showBackgroundDownloadErrorToast(BzApp.get().getString(resourceStringId, articleTitle));
        }
    }

    private void showBackgroundDownloadToast(String message) {
        if (shouldShowToast()) {
            BzApp.get().showLongToastMessage(message);
        }
    }

    private void showBackgroundDownloadErrorToast(int resourceStringId) {
        showBackgroundDownloadErrorToast(BzApp.get().getString(resourceStringId));
    }

    private void showBackgroundDownloadErrorToast(String message) {
        if (shouldShowToast()) {
            // The toast text is the failure title, a blank line, the message, a space, then the
            // retry instructions. For title "T", message "M" and instructions "I", the text is
            // "T", a blank line, then "M I".
            String beginningMessage = BzApp.get().getString(R.string.collection_background_download_fail_title) + "\n\n";
            String restOfMessage = message + " " + BzApp.get().getString(R.string.collection_background_download_fail_try_again_instructions);
            showBackgroundDownloadToast(beginningMessage + restOfMessage);
        }
    }

}
