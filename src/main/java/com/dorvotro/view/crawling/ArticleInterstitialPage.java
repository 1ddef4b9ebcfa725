/*
 * Shows the screen between browsing and reading one article. It fills in the title, authors,
 * journal, issue and abstract, and starts a crawl job for the article's PDF or HTML content
 * through the app's crawl job queue. When the article is not loaded yet, the library controller's
 * load states drive the footer until a loaded state arrives; that state then runs the same setup
 * as the already-loaded path. Every footer change goes through setFooterState. The runnables
 * defined here either retry the crawl or open the downloaded PDF. The chosen crawl target and the
 * latest crawl listener are kept in fields, so a retry reuses the target and back press or destroy
 * can cancel the job.
 */
package com.dorvotro.view.crawling;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvotro.R;
import com.dorvotro.app.BzApp;
import com.dorvotro.app.Events;
import com.dorvotro.app.FeatureFlag;
import com.dorvotro.controller.ControllerState;
import com.dorvotro.controller.LibraryController;
import com.dorvotro.controller.LibraryControllerState;
import com.dorvotro.controller.LoadState;
import com.dorvotro.models.core.journal.Article;
import com.dorvotro.models.core.journal.ArticleAbstract;
import com.dorvotro.models.core.journal.Issue;
import com.dorvotro.models.crawling.ArticleFileResolution;
import com.dorvotro.models.crawling.CrawlListener;
import com.dorvotro.utils.AndroidViewUtils;
import com.dorvotro.utils.Logger;
import com.dorvotro.utils.PojoUtils;
import com.dorvotro.utils.Threading;
import com.dorvotro.view.activities.LoadStateListener;

import org.apache.commons.lang.StringUtils;

/**
 * An interstitial view for a journal article. This is the screen between the journal browsing part
 * of the app and the article reading part.
 * <p/>
 * Its main purpose is to start fetching the article content and to show information on it: the
 * title, author(s), journal, issue and abstract. It also holds a footer which is how the app
 * communicates to the user the current state of the article download. Finally, it holds two
 * buttons for jumping to the previous or next article.
 */
public class ArticleInterstitialPage extends AbstractArticleViewPage implements LoadStateListener {

    /**
     * Named placeholders that callers pass to setFooterState when a footer has no click action,
     * analytics label, link text or long message. A null click listener makes setFooterState hide
     * the ripple layer and remove the footer's click handler.
     */
    static final Runnable NO_FOOTER_CLICK_LISTENER = null;
    static final ArticleInterstitialFooterEventLabel NO_FOOTER_EVENT_LABEL = null;
    static final String NO_LINK_TEXT = "";
    static final String NO_LONG_MESSAGE = "";

    /**
     * Footer click handler for a downloaded pdf: jumps to the next page to view it.
     */
    private final Runnable mClickListenerForPdfDownloaded = new Runnable() {
        @Override
        public void run() {
            // Checks the disk again at tap time, because the file may have gone missing since the
            // success footer was shown. If it is missing, a fresh PDF crawl starts instead of
            // navigating.
            if (isPdfDownloaded())
                goToNextScreenForAlreadyDownloadedPdf();
            else
                onSupposedlyDownloadedPdfNotFound();
        }
    };
    /**
     * Shared by every error footer built on this page (no internet, SD card, general and
     * load-failed errors). Tapping any of them goes through the same retry path.
     */
    final Runnable mClickListenerForPdfDownloadRetry = new Runnable() {
        @Override
        public void run() {
            retryDownload();
        }
    };
    /**
     * The crawl listener of the most recently started crawl; cancelled on back press and destroy.
     */
    private CrawlListener mCurrentCrawlListener = null;
    /**
     * Holds the last footer state that was not LOADING. It is null before any footer is set and
     * whenever a loading footer is showing. onLoadStateChange reads it to decide whether a loaded
     * article still needs initAssumingArticleLoaded.
     */
    private ArticleInterstitialPdfLoadingState mFinalFooterState = null;
    /**
     * Set by crawlToPdf and crawlToHtml. crawlToAlreadyChosenTarget reads it so a retry repeats
     * the same kind of crawl, and shouldSkipToNextScreenOnCrawlEnd reads it to decide whether to
     * leave the page.
     */
    private CrawlListener.CrawlTarget mCrawlTarget = null;

    public ArticleInterstitialPage(ArticleViewingActivity initialActivity) {
        super(initialActivity);
    }

    private View getContentView() {
        return findViewById(R.id.article_interstitial_content);
    }

    @Override
    protected void init() {
        // The layout must be added before anything below calls findViewById, because every view
        // lookup on this page depends on it.
        addView((ViewGroup) inflate(getActivity(), R.layout.activity_article_interstitial, null));
        if (isArticleLoaded()) {
            initAssumingArticleLoaded();
        } else {
            // Until the article arrives, the action bar shows a loading title. The controller's
            // current state is fed straight into onLoadStateChange so the footer matches it:
            // LOADING gives a loading footer, and LOAD_FAILED gives a retry footer.
            getActivity().setActionBarText(R.string.loading);
            onLoadStateChange(LibraryController.get().state());
        }
        // refresh the nav buttons and article info in both cases
        refreshNavButtonsAndArticleInfo();
    }

    /**
     * Runs from init when the article is already present, or from onLoadStateChange once a loaded
     * state arrives. It sets the footer from what is on disk and then picks or offers the crawl
     * target.
     */
    private void initAssumingArticleLoaded() {
        getActivity().setActionBarText(getArticle().getTitle());
        setInitialPdfState();
        presentCrawlTargetChoiceToUser();
    }

    private void presentCrawlTargetChoiceToUser() {
        final View crawlTargetChoiceView = this
                .findViewById(R.id.article_interstitial_crawl_target_choice);
        // Restricted articles always crawl straight to the PDF, and the HTML/PDF choice stays
        // hidden.
        if (getArticle().isRestricted()) {
            crawlToPdf();
            crawlTargetChoiceView.setVisibility(View.INVISIBLE);
        } else if (FeatureFlag.SHOW_READ_ARTICLE_VS_PDF_CHOICE.isDisabled()
                && this.isPdfDownloaded()) {
            if(skipToNextScreenOnSuccess()) {
                // Navigation is posted to the main thread, so it runs after this setup call
                // returns instead of inside it.
                Threading.postToMain(new Runnable() {

                    @Override
                    public void run() {
                        goToNextScreenForAlreadyDownloadedPdf();
                    }
                });
            } else {
                getAlreadyDownloadedPdfFileWithoutChangingScreens();
            }
        } else {
            // A PDF URL found by an earlier crawl means the PDF is fetched without asking the
            // user.
            if (getArticle().hasPdfUrlFoundWhileCrawling()) {
                crawlToPdf();
            } else {
                crawlTargetChoiceView.setVisibility(View.VISIBLE);
                final View htmlRipple = crawlTargetChoiceView
                        .findViewById(R.id.choose_html_ripple);
                final View pdfRipple = crawlTargetChoiceView.findViewById(R.id.choose_pdf_ripple);
                // The choice is offered only with the flag on. With both link kinds, two
                // half-width buttons appear; with only one kind, a single full-width button
                // appears. With neither, a PDF crawl starts, and crawlToPdf hides the choice view
                // that was just made visible.
                if (FeatureFlag.SHOW_READ_ARTICLE_VS_PDF_CHOICE.isEnabled()) {
                    if (getArticle().hasBothHtmlAndPdfLinks()) {
                        configureHtmlChoiceButton(htmlRipple, pdfRipple, true);
                        configurePdfChoiceButton(pdfRipple, htmlRipple, true);
                    } else if (getArticle().hasFullTextFileUrl()) {
                        configurePdfChoiceButton(pdfRipple, htmlRipple, false);
                    } else if (getArticle().hasContentLocationUrl()) {
                        configureHtmlChoiceButton(htmlRipple, pdfRipple, false);
                    } else {
                        crawlToPdf();
                    }
                } else {
                    crawlToPdf();
                }
            }
        }
    }

    /**
     * Sets the weight of a view, if it is laid out in a LinearLayout.
     */
    @SuppressWarnings("deprecation")
    private void setChoiceButtonWeight(View parentOfButton, float weight) {
        // Only LinearLayout parameters carry a weight, so any other parent layout leaves the view
        // unchanged. Assigning the parameters back makes the view request a new layout with the
        // new weight.
        if (parentOfButton.getLayoutParams() instanceof android.widget.LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) parentOfButton.getLayoutParams()).weight = weight;
            parentOfButton.setLayoutParams(parentOfButton.getLayoutParams());
        }
    }

    /**
     * With two buttons, the divider is shown and both containers are made visible. With one
     * button, the divider is made INVISIBLE (so it still takes space), the other container is
     * GONE, and this container gets weight 1 so it fills the row.
     */
    private void configureChoiceButtonWeight(View button,
            View otherButton, boolean sharingWidthWithOtherButton) {
        if (sharingWidthWithOtherButton) {
            // add this divider:
            View vr = findViewById(R.id.crawl_target_choice_vr);
            vr.setVisibility(View.VISIBLE);
        } else {
            // hide this divider:
            View vr = findViewById(R.id.crawl_target_choice_vr);
            vr.setVisibility(View.INVISIBLE);
        }

        // set weight for width on the containers of the buttons:
        View parentOfButton = (View) button.getParent();
        View parentOfOtherButton = (View) otherButton.getParent();
        parentOfButton.setVisibility(View.VISIBLE);
        if (sharingWidthWithOtherButton) {
            parentOfOtherButton.setVisibility(View.VISIBLE);
            setChoiceButtonWeight(parentOfButton, .5f);
            setChoiceButtonWeight(otherButton, .5f);
        } else {
            parentOfOtherButton.setVisibility(View.GONE);
            setChoiceButtonWeight(parentOfButton, 1f);
        }
    }

    private void configureHtmlChoiceButton(final View htmlRipple, final View opposingRipple,
            boolean sharingButtonWidthWithOtherButton) {
        // Lays out the button first. The click then starts an HTML crawl, and that crawl also
        // hides the choice view.
        configureChoiceButtonWeight(htmlRipple, opposingRipple, sharingButtonWidthWithOtherButton);
        htmlRipple.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                crawlToHtml();
            }
        });
    }

    private void configurePdfChoiceButton(final View pdfRipple, final View opposingRipple,
            boolean sharingButtonWidthWithOtherButton) {
        // Lays out the button first. The click then starts a PDF crawl, and that crawl also hides
        // the choice view.
        configureChoiceButtonWeight(pdfRipple, opposingRipple, sharingButtonWidthWithOtherButton);
        pdfRipple.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                crawlToPdf();
            }
        });
    }

    /**
     * Shows the loading footer at once, then waits 300 ms before crawling again. If the activity
     * is no longer resumed by then, it shows the general error footer with a try-again link, so
     * the user can retry later instead of a crawl starting in the background.
     */
    void retryDownload() {
        setFindingArticleContentState();
        Threading.postToMainDelayed(new Runnable() {

            @Override
            public void run() {
                // only crawl again if the activity is still resumed
                if (getActivity().isActivityResumed()) {
                    crawlToAlreadyChosenTarget();
                } else {
                    setFooterStateToGeneralErrorWithTryAgain();
                }
            }
        }, 300L);
    }

    private ViewGroup articleInfoContainer() {
        return (ViewGroup) findViewById(R.id.article_interstitial_article_info_container);
    }

    /**
     * Whether this screen should be skipped when the PDF is already downloaded.
     */
    private boolean skipToNextScreenOnSuccess() {
        return LibraryController.get().articleNavigator().skipInterstitialIfPdfDownloaded();
    }

    /**
     * Repeats the last target, so retrying after a failed HTML crawl does not switch to PDF. With
     * no target yet and the flag on, it picks PDF when a full-text file URL exists, HTML when only
     * a content location URL exists, and PDF otherwise. With the flag off it always picks PDF.
     * Both crawl methods record the target, so later retries take the first branch.
     */
    private void crawlToAlreadyChosenTarget() {
        if (mCrawlTarget != null) {
            CrawlListener crawlListener = new ArticleInterstitialCrawlListener(this);
            mCurrentCrawlListener = BzApp.get().getCrawlJobQueue()
                    .getArticleContentAsSoonAsPossible(getArticle(), crawlListener,
                            mCrawlTarget);
        } else {
            if (FeatureFlag.SHOW_READ_ARTICLE_VS_PDF_CHOICE.isEnabled()) {
                if (getArticle().hasFullTextFileUrl()) {
                    crawlToPdf();
                } else if (getArticle().hasContentLocationUrl()) {
                    crawlToHtml();
                } else {
                    crawlToPdf();
                }
            } else {
                crawlToPdf();
            }
        }
    }

    /**
     * Hides the choice view, records PDF as the target and enqueues the job. The returned listener
     * replaces mCurrentCrawlListener, so cancelCrawling acts on the most recently started job.
     */
    private void crawlToPdf() {
        final View crawlTargetChoiceView = this
                .findViewById(R.id.article_interstitial_crawl_target_choice);
        crawlTargetChoiceView.setVisibility(View.INVISIBLE);
        mCrawlTarget = CrawlListener.CrawlTarget.PDF;
        CrawlListener crawlListener = new ArticleInterstitialCrawlListener(this);
        mCurrentCrawlListener = BzApp.get().getCrawlJobQueue()
                .getArticleContentAsSoonAsPossible(getArticle(), crawlListener,
                        mCrawlTarget);
    }

    /**
     * Same as crawlToPdf, but records HTML as the target, which later makes
     * shouldSkipToNextScreenOnCrawlEnd return true.
     */
    private void crawlToHtml() {
        final View crawlTargetChoiceView = this
                .findViewById(R.id.article_interstitial_crawl_target_choice);
        crawlTargetChoiceView.setVisibility(View.INVISIBLE);
        mCrawlTarget = CrawlListener.CrawlTarget.HTML;
        CrawlListener crawlListener = new ArticleInterstitialCrawlListener(this);
        mCurrentCrawlListener = BzApp.get().getCrawlJobQueue()
                .getArticleContentAsSoonAsPossible(getArticle(), crawlListener,
                        mCrawlTarget);
    }

    private void cancelCrawling() {
        // Passes whatever listener was stored last, then drops the reference so the page no longer
        // tracks that job.
        BzApp.get().getCrawlJobQueue().cancel(mCurrentCrawlListener);
        mCurrentCrawlListener = null;
    }

    @Override
    public void onDestroy() {
        cancelCrawling();
    }

    private boolean isPdfDownloaded() {
        // Asks ArticleFileResolution whether the article's PDF file exists for this activity.
        return ArticleFileResolution.isPdfDownloaded(getActivity(), getArticle());
    }

    /**
     * Reached when the success footer promised a file that is gone. It logs the problem, tells the
     * user with a toast, puts the footer back into loading and starts a new PDF crawl.
     */
    void onSupposedlyDownloadedPdfNotFound() {
        Logger.e("PDF was supposed to be downloaded but was not found!");
        BzApp.get().showLongToastMessage(R.string.article_interstitial_pdf_not_found);
        setFindingArticleContentState();
        crawlToPdf();
    }

    /**
     * Instead of loading a pdf and holding the user on this article interstitial page, just jump
     * right in.
     */
    void goToNextScreenForAlreadyDownloadedPdf() {
        // Still goes through the crawl job queue with a PDF target so the file on disk is turned
        // into an ArticleFileResolution. When the PDF is ready, the controller opens the reader
        // with it. The listener is stored, so back press or destroy can cancel the job before it
        // resolves.
        CrawlListener.CrawlTarget crawlTarget = CrawlListener.CrawlTarget.PDF;
        mCurrentCrawlListener = BzApp
                .get()
                .getCrawlJobQueue()
                .getArticleContentAsSoonAsPossible(
                        getArticle(),
                        new CrawlListenerForAlreadyDownloadedPdf(this) {
                            @Override
                            public void onPdfDownloaded(ArticleFileResolution articleFile) {
                                LibraryController.get().actions()
                                        .viewResolvedArticle(articleFile);
                            }
                        }, crawlTarget);
    }

    /**
     * Resolves the already downloaded pdf while staying on this page, then refreshes the options
     * menu.
     */
    private void getAlreadyDownloadedPdfFileWithoutChangingScreens() {
        // Resolves the PDF the same way as goToNextScreenForAlreadyDownloadedPdf, but only calls
        // onArticleFileAvailable, so the user stays on this page.
        CrawlListener.CrawlTarget crawlTarget = CrawlListener.CrawlTarget.PDF;
        mCurrentCrawlListener = BzApp
                .get()
                .getCrawlJobQueue()
                .getArticleContentAsSoonAsPossible(
                        getArticle(),
                        new CrawlListenerForAlreadyDownloadedPdf(this) {
                            @Override
                            public void onPdfDownloaded(ArticleFileResolution articleFile) {
                                onArticleFileAvailable();
                            }
                        }, crawlTarget);
    }

    void onArticleFileAvailable() {
        // Makes the activity rebuild its options menu now that a file has been resolved.
        getActivity().refreshOptionsMenu();
    }

    private boolean enablePreviousArticleButton() {
        // The previous button is enabled only while the navigator has an earlier article in the
        // issue.
        return navigator().hasPreviousIssueArticle();
    }

    private boolean enableNextArticleButton() {
        // The navigator decides whether the next button may be used.
        return navigator().shouldAllowNextArticleButtonPress();
    }

    private boolean isArticleLoaded() {
        // Article.NULL counts as not loaded, the same as a null article.
        return getArticle() != null && getArticle() != Article.NULL;
    }

    /**
     * Called from init and after every loaded state, so it must tolerate an article that is still
     * missing. The navigation listeners check their condition again on each tap, because the
     * navigator may have changed since the button was enabled.
     */
    private void refreshNavButtonsAndArticleInfo() {
        getContentView().setBackgroundColor(Color.WHITE);
        // fill the navigation buttons:
        Button previousButton = (Button) getContentView().findViewById(
                R.id.article_interstitial_prev_button);
        Button nextButton = (Button) getContentView().findViewById(
                R.id.article_interstitial_next_button);
        if (enablePreviousArticleButton()) {
            AndroidViewUtils.setButtonEnabled(previousButton, true);
            previousButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (enablePreviousArticleButton()) {
                        LibraryController.get().actions().goToPreviousArticle();
                    }
                }
            });
        } else {
            AndroidViewUtils.setButtonEnabled(previousButton, false);
        }
        if (enableNextArticleButton()) {
            AndroidViewUtils.setButtonEnabled(nextButton, true);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (enableNextArticleButton()) {
                        LibraryController.get().actions().goToNextArticle();
                    }
                }
            });
        } else {
            AndroidViewUtils.setButtonEnabled(nextButton, false);
        }

        // Display data about the article on screen:
        Issue issue = getArticle().getIssue();
        String journalTitle = getArticle().getJournalTitle();
        String volPagesYearString = Article.getVolPagesYearStringStatic(issue, getArticle(),
                getActivity());

        TextView restrictionTitleView = (TextView) this
                .findViewById(R.id.article_interstitial_restriction_title);
        TextView journalInfoView = (TextView) this
                .findViewById(R.id.article_interstitial_journal_info);
        TextView issueInfoView = (TextView) this.findViewById(R.id.article_interstitial_issue_info);
        journalInfoView.setText(journalTitle);
        if (StringUtils.isEmpty(volPagesYearString)) {
            issueInfoView.setVisibility(View.GONE);
        } else {
            issueInfoView.setText(volPagesYearString);
            issueInfoView.setVisibility(View.VISIBLE);
        }

        // Fill article data:
        TextView titleView = (TextView) this.findViewById(R.id.article_interstitial_article_title);
        // The journal, issue and title views are left out of the visibility toggles below, so they
        // keep the visibility set above. The toggles show or hide the other children of the info
        // container.
        int[] infoViewIds = { R.id.article_interstitial_journal_info,
                R.id.article_interstitial_issue_info, R.id.article_interstitial_article_title };
        // Once loaded, every other info view is shown and filled. While loading, the title shows a
        // loading message and the rest are made INVISIBLE, which keeps the layout from jumping
        // when data arrives.
        if (isArticleLoaded()) {
            /*
             * Nothing should be hidden by the loading screen, so:
             */
            AndroidViewUtils.setVisibilityOfAllExcept(articleInfoContainer(), View.VISIBLE,
                    infoViewIds);

            TextView authorsView = (TextView) this
                    .findViewById(R.id.article_interstitial_authors);
            titleView.setText(getArticle().getTitle());
            authorsView.setText(getArticle().getArticleAuthors());
            this.updateArticleAbstractView();
        } else {
            titleView.setText(R.string.loading_article_data);
            AndroidViewUtils.setVisibilityOfAllExcept(articleInfoContainer(), View.INVISIBLE,
                    infoViewIds);
        }

        // Restricted articles show a title built from their restriction type's string resource;
        // all others hide that title.
        if (getArticle().isRestricted()) {
            restrictionTitleView.setText(getArticle().restrictionType()
                    .stringId());
            restrictionTitleView.setVisibility(View.VISIBLE);
        } else {
            restrictionTitleView.setVisibility(View.GONE);
        }
    }

    /**
     * With the flag on, or after an HTML crawl, the page always moves on. For a PDF crawl with the
     * flag off, it moves on only when there is no abstract to read, the activity is created and
     * the navigator allows skipping. For example, a PDF crawl for an article with an abstract
     * returns false, so the user stays and can read the abstract.
     */
    boolean shouldSkipToNextScreenOnCrawlEnd() {
        if (FeatureFlag.SHOW_READ_ARTICLE_VS_PDF_CHOICE.isEnabled()) {
            return true;
        } else if (mCrawlTarget == CrawlListener.CrawlTarget.HTML) {
            return true;
        } else {
            return !isAbstractAvailable()
                    && true == getActivity().isActivityCreated()
                    && true == skipToNextScreenOnSuccess();
        }
    }

    private boolean isAbstractAvailable() {
        // An abstract counts as available only when the article's abstract object is not empty.
        return !getArticle().articleAbstract().isEmpty();
    }

    private void updateArticleAbstractView() {
        TextView abstractHeaderView = (TextView) this
                .findViewById(R.id.article_interstitial_abstract_header);
        TextView abstractView = (TextView) this
                .findViewById(R.id.article_interstitial_abstract);
        // Shows the raw abstract text under its header. Without an abstract, both views are GONE,
        // and the not-found text is set on the hidden view.
        if (isAbstractAvailable()) {
            ArticleAbstract articleAbstract = getArticle().articleAbstract();
            abstractHeaderView.setVisibility(View.VISIBLE);
            abstractView.setVisibility(View.VISIBLE);
            abstractView.setText(articleAbstract.raw());

            // The AbstractViewed event is sent only once the activity is created. It carries the
            // journal subset's title and the journal id.
            if (getActivity().isActivityCreated()) {
                // report the abstract view event
                long journalId = getArticle().getIssue().getJournalSubset().getJournalId();
                Events.send("Abstracts",
                        "AbstractViewed", getArticle().getIssue()
                                .getJournalSubset().title(), Long.valueOf(journalId));
            }


        } else {
            abstractHeaderView.setVisibility(View.GONE);
            abstractView.setVisibility(View.GONE);
            abstractView.setText(R.string.article_interstitial_abstract_not_found);
        }
    }

    private void setInitialPdfState() {
        // The initial footer shows success when the PDF is already on disk, and the finding-paper
        // loading state otherwise.
        if (this.isPdfDownloaded()) {
            setFooterStateToPdfDownloaded();
        } else {
            setFindingArticleContentState();
        }
    }

    void setFindingArticleContentState() {
        // Used before each new crawl attempt so the footer shows that content is being looked for.
        setFooterToLoadingState(R.string.article_interstitial_finding_paper);
    }

    private void setFooterToLoadingState(int stringResourceId) {
        String finalDisplayMessage = this.getResources().getString(stringResourceId);
        // A loading footer has no link, no long message, no label and no click action.
        // setFooterState therefore stores no final state, hides the ripple and removes click
        // handling.
        setFooterState(ArticleInterstitialPdfLoadingState.LOADING, NO_LINK_TEXT,
                finalDisplayMessage, NO_LONG_MESSAGE, NO_FOOTER_EVENT_LABEL,
                NO_FOOTER_CLICK_LISTENER);
    }

    private TextView footerShortMessageTextView() {
        return (TextView) this.findViewById(R.id.footer_state__short_message);
    }

    private TextView footerLongMessageTextView() {
        return (TextView) this.findViewById(R.id.footer_state__long_message);
    }

    private TextView footerLinkText() {
        return (TextView) this.findViewById(R.id.footer_state__link_text);
    }

    private View footerStateHolder() {
        return this.findViewById(R.id.article_interstitial_footer_state_holder);
    }

    String tryAgainLinkText() {
        return this.getResources().getString(R.string.article_interstitial_link_text_try_again);
    }

    void onInternetConnectivityError() {
        // Offers a try-again link with the no-internet messages, tagged with its own retry label
        // for analytics.
        String linkText = this.tryAgainLinkText();
        String shortMessage = getActivity().getString(
                R.string.article_interstitial_short_message_no_internet);
        String longMessage = getActivity().getString(
                R.string.article_interstitial_long_message_no_internet);
        setFooterState(ArticleInterstitialPdfLoadingState.ERROR, linkText, shortMessage,
                longMessage, ArticleInterstitialFooterEventLabel.RETRY_AFTER_NO_INTERNET,
                mClickListenerForPdfDownloadRetry);
    }

    void onSdCardError() {
        // Same retry footer as the others, but with the SD card error messages and the SD card
        // retry label.
        String linkText = this.tryAgainLinkText();
        String shortMessage = getActivity().getString(R.string.sd_card_error_message_title);
        String longMessage = getActivity().getString(R.string.sd_card_error_message);
        setFooterState(ArticleInterstitialPdfLoadingState.ERROR, linkText, shortMessage,
                longMessage, ArticleInterstitialFooterEventLabel.RETRY_AFTER_SD_CARD_ERROR,
                mClickListenerForPdfDownloadRetry);
    }

    void setFooterStateToGeneralErrorWithTryAgain() {
        // Uses the general error messages; the overload below builds the footer.
        this.setFooterStateToGeneralErrorWithTryAgain(this.getResources().getString(
                R.string.article_interstitial_short_message_general_error),
                this.getResources().getString(
                        R.string.article_interstitial_long_message_general_error_try_again));
    }

    void setFooterStateToGeneralErrorWithTryAgain(String shortMessage, String longMesssage) {
        // Every general error, whatever its messages, shares the general-error retry label and the
        // retry listener.
        String linkText = this.tryAgainLinkText();
        setFooterState(ArticleInterstitialPdfLoadingState.ERROR, linkText, shortMessage,
                longMesssage, ArticleInterstitialFooterEventLabel.RETRY_AFTER_GENERAL_ERROR,
                mClickListenerForPdfDownloadRetry);
    }

    void setFooterStateToPdfDownloaded() {
        // The success footer has a link that opens the PDF and is tagged PDF_OPENED when tapped;
        // it has no long message.
        String linkText = this.getResources().getString(
                R.string.article_interstitial_link_text_pdf_found);
        String shortMessage = this.getResources().getString(
                R.string.article_interstitial_view_full_paper);
        setFooterState(ArticleInterstitialPdfLoadingState.SUCCESS, linkText, shortMessage,
                NO_LONG_MESSAGE, ArticleInterstitialFooterEventLabel.PDF_OPENED,
                mClickListenerForPdfDownloaded);
    }

    /**
     * Every footer change passes through here. It hides the crawl target choice, sets colours and
     * loading icons from the state, and styles the link text. SUCCESS gets a white rounded
     * background with blue text. RESTRICTED_ARTICLE gets its restriction background, bold text and
     * a 13-unit text size. Any other state gets a transparent background with underlined text,
     * black for EMBARGO and white otherwise.
     */
    void setFooterState(ArticleInterstitialPdfLoadingState finalFooterState, String linkText,
            String shortMessage, String longMessage, final ArticleInterstitialFooterEventLabel eventLabel, final Runnable onClick) {
        // LOADING is stored as null, so onLoadStateChange treats the page as not finished yet.
        if (finalFooterState == ArticleInterstitialPdfLoadingState.LOADING) {
            mFinalFooterState = null;
        } else {
            mFinalFooterState = finalFooterState;
        }
        this.findViewById(R.id.article_interstitial_crawl_target_choice).setVisibility(
                View.INVISIBLE);
        this.footerShortMessageTextView().setText(shortMessage);
        footerStateHolder().setBackgroundColor(finalFooterState.color());
        final View rippleLayer = this.findViewById(R.id.footer_state_ripple);
        finalFooterState.updateLoadingIconVisibilities(footerStateHolder(), eventLabel);
        if (StringUtils.isEmpty(longMessage)) {
            footerLongMessageTextView().setVisibility(View.GONE);
        } else {
            footerLongMessageTextView().setVisibility(View.VISIBLE);
            footerLongMessageTextView().setText(longMessage);
        }
        footerShortMessageTextView().setTextColor(finalFooterState.textColor());
        footerLongMessageTextView().setTextColor(finalFooterState.textColor());

        if (finalFooterState == ArticleInterstitialPdfLoadingState.SUCCESS) {
            footerLinkText().setTextColor(getResources().getColor(R.color.electric_blue));
            footerLinkText().setBackgroundResource(R.drawable.white_rounded_rect_background);
            footerLinkText().setText(linkText);
        } else if (finalFooterState == ArticleInterstitialPdfLoadingState.RESTRICTED_ARTICLE) {
            footerLinkText().setTextColor(getResources().getColor(R.color.restriction_red));
            footerLinkText().setBackgroundResource(
                    R.drawable.white_rounded_rect_background_for_article_restriction);
            footerLinkText().setText(linkText);
            footerLinkText().setTypeface(null, Typeface.BOLD);

            AndroidViewUtils.setTextSizeInDp(getActivity(), footerLinkText(), R.dimen.text_size_13);
        } else {
            if (finalFooterState == ArticleInterstitialPdfLoadingState.EMBARGO) {
                footerLinkText().setTextColor(getResources().getColor(R.color.black));
            } else {
                footerLinkText().setTextColor(getResources().getColor(R.color.white));
            }
            footerLinkText().setBackgroundColor(Color.TRANSPARENT);
            SpannableString linkTextSpan = new SpannableString(linkText);
            linkTextSpan.setSpan(new UnderlineSpan(), 0, linkTextSpan.length(), 0);
            footerLinkText().setText(linkTextSpan);
        }
        // A click action shows the ripple layer and registers a handler. The handler first sends
        // an InterstitialFooterTapped event when a label is given, then runs the action.
        if (onClick != null) {
            rippleLayer.setVisibility(View.VISIBLE);
            footerStateHolder().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (eventLabel != null) {
                        // The event value is the label text behind an android_ prefix.
                        Events.send("Abstracts", "InterstitialFooterTapped", "android_" + PojoUtils
                                .toEnglishLowerCase(eventLabel.toString()));
                    }

                    onClick.run();
                }
            });
        } else {
            rippleLayer.setVisibility(View.GONE);
            footerStateHolder().setOnClickListener(null);
        }

        // Match the ripple layer's height to the footer once the footer has been laid out.
        footerStateHolder().getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        ViewGroup.LayoutParams layoutParams = rippleLayer.getLayoutParams();
                        // The measured height is read inside the layout callback, after the footer
                        // has been measured, so the ripple gets the footer's real height.
                        layoutParams.height = footerStateHolder().getMeasuredHeight();
                        footerStateHolder().getViewTreeObserver().removeOnGlobalLayoutListener(
                                this);
                        rippleLayer.setLayoutParams(layoutParams);
                    }
                } );
    }

    @Override
    public boolean onBackPressed() {
        // Stops the current crawl job before the default back handling leaves the page.
        this.cancelCrawling();
        return super.onBackPressed();
    }

    @Override
    protected boolean showNavButtonsInMenu() {
        // The navigation buttons live on the page itself, not in the menu.
        return false;
    }

    @Override
    public void onLoadStateChange(ControllerState<?> state) {
        // A failed load shows an error footer. Its retry goes through retryDownload, which crawls
        // the article's content rather than reloading the article.
        if (state.loadState == LoadState.LOAD_FAILED) {
            String linkText = this.tryAgainLinkText();
            String shortMessage = this.getResources().getString(
                    R.string.article_interstitial_short_message_article_load_failed);
            String longMessage = this.getResources().getString(
                    R.string.article_interstitial_long_message_article_load_failed);
            setFooterState(ArticleInterstitialPdfLoadingState.ERROR, linkText, shortMessage,
                    longMessage, ArticleInterstitialFooterEventLabel.RETRY_AFTER_VPN_ERROR,
                    mClickListenerForPdfDownloadRetry);
        } else if (state.loadState == LoadState.LOADING) {
            this.setFooterToLoadingState(R.string.article_interstitial_loading_article);
        } else if (state.loadState.loadedWithOrWithoutBzAuth()) {
            this.refreshNavButtonsAndArticleInfo();
            if (mFinalFooterState == null) {
                this.initAssumingArticleLoaded();
            }
        }
    }

    @Override
    public LibraryControllerState state() {
        // Tells the library controller which screen is showing.
        return LibraryControllerState.ARTICLE_INTERSTITIAL_SCREEN;
    }

    @Override
    public int pagePosition() {
        // This page always reports position 0.
        return 0;
    }
}
