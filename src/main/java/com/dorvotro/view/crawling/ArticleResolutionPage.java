/*
 * Builds one page of the article viewing activity, showing either a downloaded PDF in a Radaee GL
 * view or a web view used to resolve the article's PDF. init first marks the article read,
 * immediately or once bookshelf unreads have loaded, then picks the web-view branch only in the
 * ARTICLE_WEBVIEW_SCREEN state and the PDF branch otherwise. The web view and its embargo data
 * come from the controller's ArticleWebViewResolution; this page attaches them, wires navigation
 * buttons and routes PDF URLs found in navigation or downloads to the resolution client. In PDF
 * mode the scroll offset is polled into mPdfScrollY, which is applied when initForPdf runs again.
 * onDestroy ends the bookshelf visit begun in init and closes the PDF view.
 */
package com.dorvotro.view.crawling;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvotro.R;
import com.dorvotro.app.BzApp;
import com.dorvotro.app.FeatureFlag;
import com.dorvotro.app.GlobalState;
import com.dorvotro.controller.ControllerState;
import com.dorvotro.controller.LibraryController;
import com.dorvotro.controller.LibraryControllerState;
import com.dorvotro.models.bookshelf.BookshelfManager;
import com.dorvotro.models.core.journal.Article;
import com.dorvotro.models.core.journal.ArticleSyncId;
import com.dorvotro.models.core.journal.IssueId;
import com.dorvotro.models.core.journal.JournalId;
import com.dorvotro.models.crawling.ArticleWebViewResolution;
import com.dorvotro.models.crawling.CrawlStepsExecutor;
import com.dorvotro.models.crawling.CrawlStepsRequestsContext;
import com.dorvotro.models.crawling.CrawlUrlSource;
import com.dorvotro.models.crawling.WebViewPdfDownloadListener;
import com.dorvotro.models.reporting.DorvotroErrorReportType;
import com.dorvotro.utils.Logger;
import com.dorvotro.utils.ObjectProvider;
import com.dorvotro.utils.RunnableWithArg;
import com.dorvotro.utils.Threading;
import com.dorvotro.utils.WebViewUtils;
import com.dorvotro.view.bookshelf.AbstractBookshelfViewListener;
import com.dorvotro.view.widgets.ArticleResolutionWebViewClient;
import com.dorvotro.view.widgets.SimplifiedWebViewClient;
import com.radaee.pdf.Document;
import com.radaee.reader.PDFGLLayoutView;

import org.apache.commons.lang.StringUtils;

public final class ArticleResolutionPage extends AbstractArticleViewPage {

    public ArticleResolutionPage(final ArticleViewingActivity activity) {
        super(activity);
    }

    /**
     * Any state other than ARTICLE_WEBVIEW_SCREEN, including the NOT_STARTED fallback from
     * state(), leads to the PDF branch.
     */
    @Override
    protected void init() {
        markReadIfPossible();
        if (state() == LibraryControllerState.ARTICLE_WEBVIEW_SCREEN) {
            initForWebView();
        }
        else {
            initForPdf();
        }
    }

    private void initForPdf() {
        // The library is initialized before the view is built, since the view is created
        // immediately afterwards.
        GlobalState.initializeRadaeePdfLibrary(getActivity());
        mPdfView = new PDFGLLayoutView(getActivity(), null);
        // The PDF view fills the page in both directions.
        final ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mPdfView.setLayoutParams(vlp);
        addView(mPdfView);
        final Document document = new Document();
        // The file is opened with a null password; the returned code is kept only for the failure
        // log.
        final int open = document.Open(getActivity().pdfFile().articleFile.getPath(), null);
        // A document that opened but has zero pages is handled like a failed open: a toast plus a
        // log line with path, byte size and error code.
        if (document.IsOpened() && document.GetPageCount() > 0) {
            mPdfView.PDFOpen(document, null);
            // Restores the last polled offset; on the first open mPdfScrollY is 0, so the PDF
            // starts at the top.
            mPdfView.m_view.m_layout.m_scroller.setFinalY(mPdfScrollY);

            // Keep tracking the scroll position so it can be restored when the PDF is reopened.
            Threading.postToMainDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mPdfView == null
                        || mPdfView.m_view == null
                        || mPdfView.m_view.m_layout == null
                        || mPdfView.m_view.m_layout.m_scroller == null) {
                        // Do nothing.
                    }
                    else {
                        mPdfScrollY = mPdfView.m_view.m_layout.m_scroller.getCurrY();
                        Threading.postToMainDelayed(this, 100L);
                    }
                }
            }, 100L);
        }
        else {
            BzApp.get().showLongToastMessage(R.string.invalid_file);
            Logger.e(this.getClass(),
                     "Error opening file: " + getActivity().pdfFile().articleFile.getPath() + " (" + getActivity().pdfFile().articleFile.length() + " bytes)" +
                             " Error code: " + open);
        }
    }

    private void initForWebView() {
        // Inflated without a parent and added by hand, so the holder's own layout params come from
        // addView.
        final ViewGroup webViewHolder = (ViewGroup) inflate(getActivity(), R.layout.fragment_bzwebview, null);
        addView(webViewHolder);
        // The web view is the instance held by the controller's resolution object, not one from
        // the inflated layout; it is added to the holder further down.
        final WebView webView = webView();

        final WebSettings webViewSettings = webView.getSettings();
        webViewSettings.setJavaScriptEnabled(true);
        webViewSettings.setSupportZoom(true);
        webViewSettings.setBuiltInZoomControls(true);
        webViewSettings.setDisplayZoomControls(false);
        // setSavePassword is skipped when running unit tests.
        if (!BzApp.get().isRunningUnitTests()) {
            webViewSettings.setSavePassword(false);
        }

        BzApp.get().getCrawlStepsRequestsContext();
        // Proxy setup is decided per article by the requests context.
        CrawlStepsRequestsContext.setupWebViewProxyIfRequired(webView, getArticle());

        webView.setWebChromeClient(null);
        final View webViewWithControls = WebViewUtils.newFloatingWebViewHud(getActivity(), this);
        final ImageView back = (ImageView) webViewWithControls.findViewById(R.id.web_view_hud_back);
        final ImageView reload = (ImageView) webViewWithControls.findViewById(R.id.web_view_hud_reload);
        final ImageView forward = (ImageView) webViewWithControls.findViewById(R.id.web_view_hud_forward);

        // All three callbacks refresh the nav buttons, so back, reload and forward follow the
        // history after each start, finish or failure.
        final SimplifiedWebViewClient.SimplifiedWebViewCallbacks simplifiedWebViewCallbacks =
        new SimplifiedWebViewClient.SimplifiedWebViewCallbacks() {

            @Override
            public void onLoadingStarted(final SimplifiedWebViewClient simplifiedWebViewClient) {
                refreshNavButtons(simplifiedWebViewClient);
            }

            @Override
            public void onPageFinished(final SimplifiedWebViewClient simplifiedWebViewClient) {
                refreshNavButtons(simplifiedWebViewClient);
            }

            @Override
            public void onFailure(final SimplifiedWebViewClient simplifiedWebViewClient,
                                  final Throwable throwable) {
                refreshNavButtons(simplifiedWebViewClient);
            }

            public void refreshNavButtons(final SimplifiedWebViewClient simplifiedWebViewClient) {
                WebViewUtils.refreshWebViewNavButtons(getActivity(),
                                                      webView,
                                                      simplifiedWebViewClient,
                                                      back,
                                                      reload,
                                                      forward,
                                                      null,
                                                      false);
            }

        };

        // Resolves the activity at call time instead of capturing it, so the client always reads
        // whatever getActivity() returns then.
        final ObjectProvider<ArticleViewingActivity> activityProvider =
        new ObjectProvider<ArticleViewingActivity>() {
            @Override
            public ArticleViewingActivity get() {
                return getActivity();
            }
        };

        final ArticleResolutionWebViewClient pdfCheckingWebViewClient =
        new ArticleResolutionWebViewClient(webView,
                                           activityProvider,
                                           getArticle(),
                                           simplifiedWebViewCallbacks);
        // Refreshes once before any load event so the buttons match the history the web view
        // already has.
        WebViewUtils.refreshWebViewNavButtons(getActivity(),
                                              webView,
                                              pdfCheckingWebViewClient.simplifiedClient(),
                                              back,
                                              reload,
                                              forward,
                                              null,
                                              false);
        WebViewUtils.setTouchListenersForFloatingHud(getActivity(),
                                                     webViewWithControls,
                                                     webView,
                                                     pdfCheckingWebViewClient.simplifiedClient());
        webView.setWebViewClient(pdfCheckingWebViewClient);
        // For each download URL the client first records it, then looks up a fuller URL it saw for
        // it; if one exists, that is reported as the found PDF, otherwise the raw download URL is
        // used. Either way the source is INTERCEPTED_WEB_VIEW_URL.
        webView.setDownloadListener(new WebViewPdfDownloadListener(new RunnableWithArg<String>() {
            @Override
            public void run(final String pdfUrl) {
                CrawlStepsExecutor.logForCrawlTesting("WebViewPdfDownloadListener - ArticleResolutionPage - PDF found:  " + pdfUrl);
                pdfCheckingWebViewClient.addPdfUrlFromDownloadListener(pdfUrl);
                final String fullEncounteredPdfUrl = pdfCheckingWebViewClient.getFullEncounteredPdfUrl(pdfUrl);
                if (StringUtils.isNotEmpty(fullEncounteredPdfUrl)) {
                    CrawlStepsExecutor.logForCrawlTesting("WebViewPdfDownloadListener - ArticleResolutionPage - PDF just found has a full url: "
                                                  + fullEncounteredPdfUrl);
                    pdfCheckingWebViewClient.onPdfFound(fullEncounteredPdfUrl,
                                                        CrawlUrlSource.INTERCEPTED_WEB_VIEW_URL
                    );
                }
                else {
                    CrawlStepsExecutor.logForCrawlTesting("WebViewPdfDownloadListener - ArticleResolutionPage - PDF just found has no full url.");
                    pdfCheckingWebViewClient.onPdfFound(pdfUrl,
                                                        CrawlUrlSource.INTERCEPTED_WEB_VIEW_URL
                    );
                }
            }
        }));

        final LinearLayout.LayoutParams webViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                                                      LinearLayout.LayoutParams.MATCH_PARENT);
        webView.setVisibility(View.VISIBLE);
        webView.setLayoutParams(webViewParams);

        final View embargoExplanationHeader = webViewHolder.findViewById(R.id.embargo_webview_header);
        // When the resolution asks for the header, the base embargo text is shown, with the
        // journal's description appended on a new line only if it is non-null and non-empty.
        if (showEmbargoHeader()) {
            embargoExplanationHeader.setVisibility(View.VISIBLE);
            final TextView embargoExplanationHeaderText = (TextView) embargoExplanationHeader.findViewById(R.id.embargo_webview_header_text);
            String embargoExplanationText = getActivity().getString(R.string.embargo_header_text);
            final String embargoDescription = this.journalEmbargoDescription();
            if (embargoDescription != null && embargoDescription.length() > 0) {
                embargoExplanationText += "\n" + embargoDescription;
            }
            embargoExplanationHeaderText.setText(embargoExplanationText);
        }
        else {
            embargoExplanationHeader.setVisibility(View.GONE);
        }

        // addView throws IllegalStateException if the web view still has a parent; that is logged
        // and the page continues, skipping the simulation below.
        try {
            webViewHolder.addView(webView);
            // With the simulation flag on and a matching report type, possiblePdfUrl is fed to the
            // client after 2 seconds as if it had been sniffed.
            if (FeatureFlag.SIMULATE_PDF_SNIFFED_FROM_WEBVIEW.isEnabled()) {
                final ArticleWebViewResolution articleWebViewResolution = LibraryController.get().articleWebViewResolution();
                if (articleWebViewResolution.errorReportType == DorvotroErrorReportType.SIMULATING_PDF_SNIFFED_FROM_WEBVIEW) {
                    final String possiblePdfUrl = articleWebViewResolution.possiblePdfUrl;
                    BzApp.get().showLongToastMessage("Simulating PDF sniffing, wait another few seconds...");
                    Threading.postToMainDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pdfCheckingWebViewClient
                                    .checkIsPdfByNameOrPutOnQueueForAsyncCheckFromExternallyProvidedUrl(possiblePdfUrl);
                        }
                    }, 2000L);
                }
            }
        }
        catch (final IllegalStateException illegalStateException) {
            Logger.e(illegalStateException);
        }
    }

    @Override
    public void onLoadStateChange(final ControllerState<?> state) {
        // Do nothing.
    }

    @Override
    protected void onResume() {
        // Only the PDF branch reacts to resume; a web-view page keeps its state.
        if (mPdfView != null) {
            initOrReinit();
        }
    }

    @Override
    public int pagePosition() {
        // The page always reports position 1.
        return 1;
    }

    /**
     * Starts a UI visit that onDestroy ends with the same listener; marking waits for unreads to
     * load if they are not ready.
     */
    private void markReadIfPossible() {
        BookshelfManager.get().startUiVisit(mBookshelfListener);
        if (BookshelfManager.get().areUnreadsLoaded()) {
            markReadOnceUnreadsAreLoaded();
        }
        else {
            BookshelfManager.get().addUnreadsLoadListener(new Runnable() {
                @Override
                public void run() {
                    markReadOnceUnreadsAreLoaded();
                }
            });
        }
    }

    /**
     * Subset and NULL articles are marked by sync id alone; full articles with an issue also pass
     * journal and issue ids; full articles without one fall back to the id alone.
     */
    private void markReadOnceUnreadsAreLoaded() {
        final Article article = getArticle();
        final ArticleSyncId articleSyncId = article.typedId();
        if (article == null || article.isSubset() || article == Article.NULL) {
            BookshelfManager.get().unreads().markRead(articleSyncId);
        }
        else {
            if (article.getIssue() != null) {
                final JournalId journalId = getArticle().getJournalSubset().typedId();
                final IssueId issueId = getArticle().getIssue().typedId();
                BookshelfManager.get().unreads().markRead(journalId, issueId, articleSyncId);
            }
            else {
                BookshelfManager.get().unreads().markRead(articleSyncId);
            }
        }
    }

    @Override
    protected void onDestroy() {
        BookshelfManager.get().endUiVisit(mBookshelfListener);
        // Close errors are logged and swallowed so teardown finishes; nulling the field also stops
        // the scroll-polling loop.
        if (mPdfView != null) {
            try {
                mPdfView.PDFClose();
            }
            catch (final Throwable throwable) {
                Logger.e(throwable);
            }
            mPdfView = null;
        }
    }

    @Override
    public LibraryControllerState state() {
        // Any controller state that is not an article-resolution state maps to NOT_STARTED.
        if (((LibraryControllerState) LibraryController.get().state().enumState).isArticleResolutionstate()) {
            return (LibraryControllerState) LibraryController.get().state().enumState;
        }
        else {
            return LibraryControllerState.NOT_STARTED;
        }
    }

    /**
     * Read from the controller on each call rather than cached on the page.
     */
    public WebView webView() {
        return LibraryController.get().articleWebViewResolution().webView;
    }

    private boolean showEmbargoHeader() {
        return LibraryController.get().articleWebViewResolution().showEmbargoHeader();
    }

    public String journalEmbargoDescription() {
        return LibraryController.get().articleWebViewResolution().journalEmbargoDescription;
    }

    public PDFGLLayoutView getPdfReader() {
        return mPdfView;
    }

    /**
     * Ignores updates; it serves as the handle that pairs startUiVisit with endUiVisit.
     */
    private final BookshelfManager.ViewListener mBookshelfListener = new AbstractBookshelfViewListener() {
        @Override public void onUpdate(final BookshelfManager.ViewListener.WhatWasUpdated whatWasUpdated) {
            // Do nothing.
        }
    };

    private PDFGLLayoutView mPdfView;
    /**
     * Last scroll Y polled from the PDF view, applied through setFinalY on the next open.
     */
    private int mPdfScrollY = 0;

}
