package com.dorvotro.controller;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorvotro.app.BzApp;
import com.dorvotro.app.FeatureFlag;
import com.dorvotro.models.auth.BzAuthLookedUpUserInfo;
import com.dorvotro.models.auth.BzAuthManager;
import com.dorvotro.models.auth.BzAuthSignInStep;
import com.dorvotro.models.auth.BzAuthUserInfo;
import com.dorvotro.models.caching.CacheableJsonObject;
import com.dorvotro.models.caching.LocalAppPreferences;
import com.dorvotro.models.collection.CollectionManager;
import com.dorvotro.models.core.journal.Article;
import com.dorvotro.models.core.journal.Journal;
import com.dorvotro.models.core.journal.JournalId;
import com.dorvotro.models.core.library.ChosenLibrary;
import com.dorvotro.models.core.library.Library;
import com.dorvotro.models.core.library.LibraryAuthCredentials;
import com.dorvotro.models.core.library.LibraryId;
import com.dorvotro.models.core.library.LibraryList;
import com.dorvotro.models.core.library.LibraryListOption;
import com.dorvotro.models.core.library.LibraryLoginInfo;
import com.dorvotro.models.couch.CouchDocumentUtils;
import com.dorvotro.models.crawling.AbstractArticleResolution;
import com.dorvotro.models.crawling.ArticleFileResolution;
import com.dorvotro.models.crawling.ArticleNavigator;
import com.dorvotro.models.crawling.ArticleWebViewResolution;
import com.dorvotro.models.notifications.UnreadsNotificationManager;
import com.dorvotro.models.reporting.OpenAccessSignUp;
import com.dorvotro.models.sharing.ShareUtils;
import com.dorvotro.models.v2api.V2ApiAccessToken;
import com.dorvotro.models.v2api.V2ApiAccessTokenFetcher;
import com.dorvotro.models.v2api.V2ApiArticlesPage;
import com.dorvotro.models.v2api.V2ApiModelFetching;
import com.dorvotro.models.v2api.errors.V2ApiAccessTokenRequestError;
import com.dorvotro.utils.Callback;
import com.dorvotro.utils.ConditionalRunnable;
import com.dorvotro.utils.FireOnlyOnceRunnable;
import com.dorvotro.utils.Logger;
import com.dorvotro.utils.Threading;
import com.dorvotro.utils.Urls;
import com.dorvotro.view.activities.BaseActivity;

import java.io.File;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;

public class LibraryControllerActions extends AbstractControllerActions<LibraryController> {

    LibraryControllerActions(LibraryController controller) {
        super(controller);
    }

    /**
     * Initializes the Library Controller when the app first starts up in a "normal" way.
     * Depending on whether a chosen library was saved in the SharedPreferences, it either
     * fetches the library list, enters the library, or fetches the library login info.
     */
    public void startForNormalApp(AppLaunchMode launchMode) {
        // ensure this is being called from the correct initial state
        final ControllerState<LibraryControllerState> expectedState =
                new ControllerState<>(LibraryControllerState.NOT_STARTED,
                        LoadState.NOT_STARTED);
        // Both the enum state and the load state must be NOT_STARTED, so this runs only once per
        // controller lifetime.
        if (!mController.state().equals(expectedState)) {
            onIllegalAction();
            return;
        }

        // go to next state
        BzApp.get().initializeForegroundOnlyLibraries();
        final LocalAppPreferences localAppPrefs = new LocalAppPreferences(mController.sharedPrefs());
        mController.setLocalAppPreferencesInMemory(localAppPrefs);
        final ChosenLibrary chosenLibrary = new ChosenLibrary(mController.sharedPrefs());
        // With no saved library, the stored credentials are reset on disk too, and the user
        // chooses from the list.
        if (chosenLibrary.isEmpty()) {
            mController.setChosenLibraryInMemory(ChosenLibrary.EMPTY_INSTANCE);
            mController.setAuthCredentialsInMemoryAndDisk(LibraryAuthCredentials.UNSUBMITTED_INSTANCE);
            mController.fetchLibraryList();
        } else {
            final BzAuthUserInfo bzUserInfo = BzApp.get().getBzAuthManager().getCurrentUser();
            final LibraryAuthCredentials authCredentials =
                    new LibraryAuthCredentials(chosenLibrary, bzUserInfo, mController.sharedPrefs());
            mController.setChosenLibraryInMemory(chosenLibrary);
            mController.setAuthCredentialsInMemory(authCredentials);
            // Submitted credentials go straight into the library. Otherwise the login info is
            // fetched so the user can log in.
            if (authCredentials.submitted) {
                mController.enterLibraryEitherFromLibraryLoginOrFromAppStart(launchMode, chosenLibrary);
            } else {
                mController.fetchLibraryLoginInfo(chosenLibrary);
            }
        }
    }

    public void chooseLibraryFromList(LibraryListOption chosenOption) {
        if (!mController.isInLoadedStateBzAuthedOrNot(LibraryControllerState.CHOOSE_LIBRARY_SCREEN)) {
            onIllegalAction();
            return;
        }

        // continue
        final ChosenLibrary chosenLibrary = ChosenLibrary.newChosenLibraryFromListOption(chosenOption);
        // Persisting the choice means a restart before the login is submitted resumes at fetching
        // this library's login info.
        mController.setChosenLibraryInMemoryAndDisk(chosenLibrary);
        mController.fetchLibraryLoginInfo(chosenOption);
    }

    /**
     * Returns true if the back press was handled by the library controller
     * (or one of its child controllers), otherwise false if it was not
     * and someone else should handle it.
     */
    public boolean back() {
        final ControllerState<LibraryControllerState> state = mController.state();
        final LibraryControllerState enumState = state.enumState;
        final LoadState loadState = state.loadState;

        // === library login screen ===
        if (enumState == LibraryControllerState.LIBRARY_LOGIN_SCREEN) {
            // The list is read before clearAllControllers(). A non-empty list is put back without
            // a network fetch.
            final LibraryList libList = mController.libraryList();
            mController.clearAllControllers();
            if (libList.isEmpty()) { // library list is not pre-loaded in Controller
                mController.fetchLibraryList();
            } else {
                mController.libraryListFetcher().setModelInstanceDirectly(libList);
                mController.fireStateChange();
            }
            return true;
        }

        // === issue TOC screen ===
        else if (enumState == LibraryControllerState.ISSUE_TOC_SCREEN) {
            final TocController tocController = mController.tocController();
            final TocControllerState tocState = tocController.state().enumState;
            // While adding to a bookshelf, back only stops adding and stays on the TOC.
            if (tocState == TocControllerState.ADDING_TO_BOOKSHELF) {
                tocController.stopAddingToBookshelf();
            } else {
                mController.clearChosenJournal();
                mController.tocController().clear();
            }
            mController.fireStateChange();
            return true;
        }

        // === library loading screen ===
        else if (enumState == LibraryControllerState.LIBRARY_LOADING_SCREEN) {
            // On the loading screen, back is handled only when the access token fetch has failed.
            // Otherwise it falls through and returns false.
            if (loadState == LoadState.LOAD_FAILED && mController.v2ApiAccessTokenFetcher().isInErrorState()) { // fetching the access token has failed
                mController.clearAllControllers();
                mController.fireStateChange();
                return true;
            }
        }

        // === article-related screen ===
        else if (enumState.isArticleRelated()) { // the stuff below applies to any and all article-related screens
            if (enumState == LibraryControllerState.ARTICLE_PDF_SCREEN) { // if a PDF is downloaded to the user's device, delete it
                // Deleting the file is best effort. Any error is logged, and the article state is
                // still cleared.
                try {
                    final File pdfFile = ShareUtils.getNicelyNamedArticleFile(BzApp.get(), mController.chosenArticle());
                    if (pdfFile.exists()) {
                        pdfFile.delete();
                    }
                } catch (Throwable t) {
                    Logger.e(t);
                }
            }
            mController.clearArticleRelatedState();
            mController.fireStateChange();
            return true;
        }

        // === modal__bz_sign_in_popup ===
        else if (enumState == LibraryControllerState.MODAL__BZ_SIGN_IN_POPUP) {
            mController.popBzSignInState(); // transitions back to some parent state
            mController.fireStateChange();
            return true;
        }

        // === five tab screen ===
        else if (enumState == LibraryControllerState.FIVE_TAB_SCREEN) {
            final FiveTabController fiveTabController = mController.fiveTabController();
            // Taxonomy and Settings decide for themselves. In other tabs back is unhandled, except
            // when leaving a collection's items.
            if (fiveTabController.state().enumState == FiveTabControllerState.TAXONOMY) {
                return fiveTabController.taxonomyController().actions().back();
            } else if (fiveTabController.state().enumState == FiveTabControllerState.SETTINGS) {
                return fiveTabController.settingsController().actions().back();
            } else if (fiveTabController.state().enumState == FiveTabControllerState.MY_ARTICLES &&
                       fiveTabController.myArticlesController().state().enumState == MyArticlesControllerState.LIST_OF_COLLECTION_ITEMS) {
                // pressing back from the items of a collection goes back up to the list of collections
                fiveTabController.myArticlesController().clearChosenCollection();
                mController.fireStateChange();
                return true;
            }
        }

        return false; // back press was not handled
    }

    /**
     * Attempts a login to the library based on the specified credentials.
     *
     * @return True if the credentials are valid for the library's authentication
     *          type and the attempt was made, otherwise false.
     */
    public boolean loginToLibrary(LibraryAuthCredentials authCredentials) {
        if (!mController.isInLoadedStateBzAuthedOrNot(LibraryControllerState.LIBRARY_LOGIN_SCREEN)) {
            return false;
        }
        final LibraryLoginInfo loginInfo = mController.loginInfo();
        if (loginInfo.isOpenAccess()) {
            if (authCredentials.validForOpenAccessAuth()) {
                // Open-access data is sent to the server before the login proceeds.
                OpenAccessSignUp.sendOaDataToServer(authCredentials); // call to send data for Open Access libraries.
                mController.loginToLibraryAssumingValidAuth(authCredentials);
                return true;
            } else { // not a valid set of AuthCredentials
                onIllegalAction();
                return false;
            }
        } else { // not an Open Access library
            if (authCredentials.validForNonOpenAccessAuth(loginInfo)) {
                mController.loginToLibraryAssumingValidAuth(authCredentials);
                return true;
            } else { // not a valid set of AuthCredentials
                onIllegalAction();
                return false;
            }
        }
    }

    public void goToSettingsFromInterstitial() {
        if (!mController.isInLoadedStateBzAuthedOrNot(LibraryControllerState.ARTICLE_INTERSTITIAL_SCREEN)) {
            onIllegalAction();
            return;
        }
        // continue
        mController.clearArticleRelatedState();
        mController.clearChosenJournal();
        FiveTabController.get().setEnumState(FiveTabControllerState.SETTINGS);
        SettingsController.get().setState(SettingsControllerState.MAIN);
        mController.fireStateChange();
    }

    /**
     * Shows the sign-in pop-up if the current state allows it.
     */
    public void showBzLoginPopUp() {
        showBzLoginPopUp((Callback<BzAuthSignInStep>) null);
    }

    /**
     * Shows the sign-in pop-up if the current state allows it.
     *
     * @param callback Can be used to receive updates about the progress of the login attempt.
     */
    public void showBzLoginPopUp(@Nullable Callback<BzAuthSignInStep> callback) {
        final ControllerState<LibraryControllerState> state = mController.state();
        if (state.enumState == LibraryControllerState.FIVE_TAB_SCREEN) {
            ControllerState<FiveTabControllerState> fiveTabState = mController.fiveTabController().state();

            if (fiveTabState.enumState.allowsBzLogin()) {
                if (fiveTabState.loadState == LoadState.LOADED_WITHOUT_BZ_AUTH) {
                    showBzLoginPopUp_shared(callback);
                } else {
                    final BzAuthUserInfo currentUser = BzApp.get().getBzAuthManager().getCurrentUser();
                    final Library library = mController.library();
                    // On a BPS library, a signed-in user without BPS full access may open the
                    // pop-up even though the tab is loaded with BZ auth.
                    final boolean userIsBzAuthedButDoesntHaveBpsFullAccess = currentUser.isUserBzAuthed() && !currentUser.isBpsActive();
                    if (library.isBpsLibrary && userIsBzAuthedButDoesntHaveBpsFullAccess) {
                        showBzLoginPopUp_shared(callback);
                    } else {
                        onIllegalAction();
                    }
                }
            } else {
                onIllegalAction();
            }

        } else {
            if (state.enumState.allowsBzLogin()) {
                if (state.loadState == LoadState.LOADED_WITHOUT_BZ_AUTH) {
                    showBzLoginPopUp_shared(callback);
                } else if (state.enumState == LibraryControllerState.ARTICLE_INTERSTITIAL_SCREEN &&
                         // special case for a signed-in user with BPS active on the article interstitial
                        BzApp.get().getBzAuthManager().getCurrentUser().isUserBzAuthedAndBpsActive()) {
                    showBzLoginPopUp_shared(callback);
                } else {
                    onIllegalAction();
                }
            } else {
                onIllegalAction();
            }
        }
    }

    void showBzLoginPopUp_shared(@Nullable Callback<BzAuthSignInStep> callback) {
        // save the Callback only if it is not null
        if (callback != null) {
            mController.setSignInStepCallback(callback);
        }

        mController.pushBzSignInPopUpStateWithDefaultGatewayUrl();
        mController.fireStateChange();
    }

    /**
     * Upgrades a Journal object with the info held in the library holdings.
     */
    public void upgradeChosenJournal(Journal journal) {
        mController.holdings().upgrade(journal);
    }

    /**
     * Use this rather than chooseJournalToGoToToc(JournalId) when an entire Journal object is available;
     * it will upgrade the journal object based on info from the library holdings.
     */
    public void chooseJournalToGoToToc(Journal journal) {
        // Both overloads check holdings. The journal is upgraded before delegating to the id
        // overload.
        if (mController.holdings().hasJournal(journal.getJournalId())) {
            upgradeChosenJournal(journal);
            chooseJournalToGoToToc(journal.typedId());
        } else {
            onIllegalAction();
        }
    }

    /**
     *  Checks against and then sets the selected JournalID in the Controller
     *  when the user chooses a journal to go to its issue table of contents.
     */
    public void chooseJournalToGoToToc(JournalId chosenJournalId) {
        if (!mController.holdings().hasJournal(chosenJournalId)) {
            onIllegalAction();
            return;
        }

        if (mController.isInLoadedStateBzAuthedOrNot(LibraryControllerState.FIVE_TAB_SCREEN)) {
            final ControllerState<FiveTabControllerState> fiveTabState = mController.fiveTabController().state();
            // Whether a journal may be chosen depends on both the tab and its load state.
            if (fiveTabState.enumState.allowsChoosingJournal(fiveTabState.loadState)) {
                mController.setChosenJournal(chosenJournalId);
                mController.fireStateChange();
            } else {
                onIllegalAction();
            }
        } else {
            onIllegalAction();
        }
    }

    /**
     * @return True if there was a next article, otherwise false if no next was available
     *                so no action took place.
     */
    public boolean goToNextArticle() {
        final ControllerState<LibraryControllerState> state = mController.state();
        final ArticleNavigator artNav = mController.articleNavigator();
        // This is computed from the current position, for example 4 becomes 5. It is used only
        // when a next article can be shown.
        final int newPos = artNav.currentPosition() + 1;

        if (state.enumState.isArticleRelated() && state.loadState.loadedWithOrWithoutBzAuth()) {
            if (artNav.hasNextIssueArticle()) {
                artNav.clearAllPdfUrlsFoundWhileCrawling();
                setPrevOrNextArticle(state, newPos, artNav.articlesPage());
                return true;
            } else if (mController.hasChosenJournal()) {
                // When the loaded page is exhausted but a cursor remains, the article list is
                // loaded further before moving on.
                if (artNav.hasNoNextIssueArticleButDoesHaveCursor()) {
                    artNav.clearAllPdfUrlsFoundWhileCrawling();
                    mController.tocController().ensureArticleListLoaded(true);
                    setPrevOrNextArticle(state, newPos, artNav.articlesPage());
                    return true;
                }
            } else {
                // Without a next article or a chosen journal this is an illegal action. With a
                // journal but no cursor, it just returns false.
                onIllegalAction();
            }
        } else {
            onIllegalAction();
        }
        return false;
    }

    /**
     * @return True if there was a previous article, otherwise false if no previous was available
     *                so no action took place.
     */
    public boolean goToPreviousArticle() {
        final ControllerState<LibraryControllerState> state = mController.state();
        boolean visitedPrevious = false;
        if (state.enumState.isArticleRelated()) {
            final ArticleNavigator artNav = mController.articleNavigator();
            if (artNav.hasPreviousIssueArticle()) {
                artNav.clearAllPdfUrlsFoundWhileCrawling();
                setPrevOrNextArticle(state, mController.articleNavigator().currentPosition() - 1, mController.articleNavigator().articlesPage());
                visitedPrevious = true;
            }
        } else {
            onIllegalAction();
        }
        return visitedPrevious;
    }

    private void setPrevOrNextArticle(ControllerState<LibraryControllerState> state, int newPosition, V2ApiArticlesPage page) {
        final Article article = page.get(newPosition);
        // A missing position or Article.NULL leaves the chosen article unchanged.
        if (article == null || article == Article.NULL) {
            return;
        }

        // An empty abstract means the abstract page still has to be loaded for this article.
        final boolean needToLoadArticleAbstractPage = article.articleAbstract().isEmpty();
        mController.setChosenArticle(newPosition, page, needToLoadArticleAbstractPage);

        // notify listener and take further UI actions as appropriate
        if (state.enumState == LibraryControllerState.ARTICLE_INTERSTITIAL_SCREEN) {
            mController.refreshCurrentState();
        } else {
            mController.fireStateChange();
        }
    }

    public void startDownloadingPdfSniffedFromUserVisibleWebView() {
        final ControllerState<LibraryControllerState> state = LibraryController.get().state();
        if (state.enumState != LibraryControllerState.ARTICLE_WEBVIEW_SCREEN) {
            onIllegalAction();
        } else {
            // EMPTY replaces the current resolution while the sniffed PDF downloads.
            mController.setArticleResolution(AbstractArticleResolution.EMPTY);
            mController.fireStateChange();
        }
    }

    public void chooseArticleForCrawling(int articleIndex, final V2ApiArticlesPage page) {
        // Allowed from any loaded TOC state, or only when BZ-authed at every level of five-tab, My
        // Articles and the collection item list.
        if (mController.isInAnyLoadedStateBzAuthedOrNot(LibraryControllerState.ISSUE_TOC_SCREEN) ||
           (mController.isInLoadedStateAndBzAuthed(LibraryControllerState.FIVE_TAB_SCREEN) &&
            mController.fiveTabController().isInLoadedStateAndBzAuthed(FiveTabControllerState.MY_ARTICLES) &&
            mController.fiveTabController().myArticlesController().isInLoadedStateAndBzAuthed(MyArticlesControllerState.LIST_OF_COLLECTION_ITEMS) )
        ) { }
        else {
            onIllegalAction();
            return;
        }

        // Only one article can be chosen at a time. The current one must be cleared before
        // choosing another.
        if (mController.hasChosenArticle()) {
            onIllegalAction();
            return;
        }

        final Article art = page.get(articleIndex);
        final boolean needToLoadArticleAbstractPage = art.articleAbstract().isEmpty();
        mController.setChosenArticle(articleIndex, page, needToLoadArticleAbstractPage);

        // An article without an abstract may already be downloaded as a PDF. If so, it opens that
        // file directly.
        if (needToLoadArticleAbstractPage) {
            // context is needed to attempt resolving article file if it is a downloaded PDF
            final ArticleFileResolution resolution = ArticleFileResolution.newFileResolutionForDownloadedPdf(BzApp.get(), art);
            if (resolution != ArticleFileResolution.EMPTY) { // view downloaded PDF
                mController.setArticleResolution(resolution);
            }
        }

        mController.fireStateChange();
    }

    public void viewResolvedArticle(final AbstractArticleResolution articleResolution) {
        if (!mController.isInAnyLoadedStateBzAuthedOrNot(LibraryControllerState.ARTICLE_INTERSTITIAL_SCREEN,
                    LibraryControllerState.ARTICLE_WEBVIEW_SCREEN)) {
            onIllegalAction();
            return;
        }

        // web view resolutions may first be reloaded with the default user agent
        if (articleResolution instanceof ArticleWebViewResolution) {
            // With the flag disabled the resolution is shown immediately, without reloading the
            // WebView.
            if (FeatureFlag.MOBILE_USER_AGENT_WEB_VIEW_RELOAD.isDisabled()) {
                goToFinalArticleResolution(articleResolution);
            } else {
                waitForWebViewReload((ArticleWebViewResolution)articleResolution, new Runnable() {
                    public void run() {
                        goToFinalArticleResolution(articleResolution);
                    }
                });
            }
        } else {
            goToFinalArticleResolution(articleResolution);
        }
    }

    /**
     * Reloads the WebView with the default user agent and runs the given runnable once,
     * either when the page has finished loading or after a timeout, whichever comes first,
     * as long as this resolution is still the pending one.
     */
    private void waitForWebViewReload(final ArticleWebViewResolution webViewResolution,
                                      final Runnable runnable) {
        final LibraryController ctrler = mController;
        // Recording the resolution as pending lets a later call replace it, so the reload
        // callbacks started here go stale and do nothing.
        ctrler.mPendingWebViewResolution = webViewResolution;
        // The runnable fires at most once, even though both onPageFinished and the 2000 ms timer
        // below try to run it.
        final FireOnlyOnceRunnable runOnce = new FireOnlyOnceRunnable(runnable);

        // The wrapped runnable runs only while this resolution is still the pending one, so a
        // superseded reload never moves the controller to its article.
        final ConditionalRunnable conditionalRunnableWrapper = new ConditionalRunnable(runOnce) {
            public boolean condition() {
                return ctrler.mPendingWebViewResolution == webViewResolution;
            }
        };

        // The client and the timer are set before reload() so that a fast onPageFinished cannot be
        // missed.
        webViewResolution.webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                conditionalRunnableWrapper.run();
            }
        });

        // Whichever of page-finished or 2000 ms comes first wins. The other call is swallowed by
        // the fire-once wrapper.
        Threading.postToMainDelayed(new Runnable() { public void run() {
            // failsafe in case the page never reports that it finished loading
            conditionalRunnableWrapper.run();
        }}, 2000);

        // reset the user agent to the default one and reload
        webViewResolution.webView.getSettings().setUserAgentString(null);
        // Passing null to setUserAgentString restores the WebView's default user agent. The page
        // is then reloaded with it.
        webViewResolution.webView.reload();
    }

    private void goToFinalArticleResolution(AbstractArticleResolution articleResolution) {
        mController.setArticleResolution(articleResolution);
        mController.fireStateChange();
    }

    /**
     * Receives the sign-in step from the sign-in pop-up.
     */
    public void onBzSignInFromPopUpSuccess(BzAuthSignInStep bzSignInStep) {
        if (bzSignInStep == BzAuthSignInStep.SIGN_IN_COMPLETE) {
            if (mController.isInLoadedStateBzAuthedOrNot(LibraryControllerState.MODAL__BZ_SIGN_IN_POPUP)) {
                // Read before popBzSignInState() so the value reflects the pop-up that was
                // actually showing.
                final LibraryController.BzSignInPopUpVisibility preSignInPopUpVisibility = mController.bzSignInPopUpVisibility();
                mController.popBzSignInState();

                // The fresh-sign-in handling runs only when the pop-up was shown for a fresh
                // sign-in, not for other visibilities.
                if (preSignInPopUpVisibility == LibraryController.BzSignInPopUpVisibility.SHOWING_FOR_FRESH_SIGN_IN) {
                    mController.onBzAuthSignInWhenForegrounded();
                }

                // use the access token received with the sign-in for the next calls to the v2 API
                final BzAuthUserInfo userInfo = BzApp.get().getBzAuthManager().getCurrentUser();
                final String token = userInfo.v2ApiAccessToken();
                // A non-empty token is stored both in memory and on disk for this library. That
                // makes the token fetcher loaded, so startup resumes below without requesting a
                // new token.
                if (StringUtils.isNotEmpty(token)) {
                    final int libraryId = mController.libraryId();
                    final V2ApiAccessToken accessToken = V2ApiAccessToken.fromRawToken(libraryId, token);
                    mController.v2ApiAccessTokenFetcher().setModelInstanceDirectly(accessToken);
                    V2ApiAccessTokenFetcher.get().persistV2ApiTokenToDiskFromBzSignInWebView(libraryId, accessToken);
                }

                // resume the app startup sequence from wherever it left off
                if (mController.v2ApiAccessTokenFetcher().isFetchingOrLoaded()) {
                    if (mController.libraryFetcher().isFetching()) {
                        mController.fireStateChange();
                    } else if (mController.libraryFetcher().isLoaded()) {
                        if (mController.fiveTabController().state().loadState == LoadState.NOT_STARTED) {
                            mController.fiveTabController().actions().start(mController.mLaunchMode);
                        } else {
                            mController.fireStateChange();
                        }
                    } else {
                        mController.fetchLibraryDataAtAppStartupAfterApiTokenReceived();
                    }
                } else {
                    mController.fetchV2ApiAccessTokenAtAppStartupThenLibraryData();
                }

                // On SIGN_IN_COMPLETE the callback is notified but left registered, so it also
                // receives the INITIAL_PULL_COMPLETE step.
                if (mController.signInStepCallback() != null) {
                    mController.signInStepCallback().onSuccess(bzSignInStep);
                }
            } else {
                onIllegalAction();
            }
        } else if (bzSignInStep == BzAuthSignInStep.INITIAL_PULL_COMPLETE) {
            // The callback is taken and cleared before the state change, so it is delivered at
            // most once for this step.
            final Callback<BzAuthSignInStep> callback = mController.signInStepCallback();
            if (callback != null) {
                mController.clearBzSignInStepCallback();
            }

            // fire the state change first so the callback sees the updated state
            mController.fireStateChange();

            // forward the callback as normal
            if (callback != null) {
                callback.onSuccess(bzSignInStep);
            }
        } else {
            onIllegalAction();
        }
    }

    public void onAppForegrounded() {
        resetUnreadNotifications();
        // On foreground nothing needs to follow a not-expired result, so a no-op continuation is
        // used.
        checkUserSessionExpiration(true, NOOP_USER_SESSION_EXPIRATION_CHECK_CONTINUATION);
    }

    /**
     * Reset unread notification count number and cancels any unread notification
     * messages from the Android notification bar.
     */
    private void resetUnreadNotifications() {
        final UnreadsNotificationManager mngr = BzApp.get().unreadsNotificationMngr();
        if (mngr != null) {
            mngr.onNotificationDismissedOrAppOpenedOrSignIn();
        }
    }

    private static final Runnable NOOP_USER_SESSION_EXPIRATION_CHECK_CONTINUATION = new Runnable() {
        public void run() { }
    };

    /**
     * Checks whether the signed-in user's session has expired.
     *
     * @param checkLibraryDataFreshness Whether to check the library data for freshness first.
     * @param continuationForNotExpired Run when the session turns out not to be expired.
     */
    void checkUserSessionExpiration(boolean checkLibraryDataFreshness, final Runnable continuationForNotExpired) {
        // While a library fetch is running the check is skipped entirely, and the continuation is
        // not run either.
        if (mController.libraryFetcher().isFetching()) return;

        // This instance is captured once and carried through every async step, so the check works
        // on a consistent library even if the controller's library changes meanwhile.
        final Library libraryInstanceFromStartOfSessionCheck = mController.library();
        final int libId = libraryInstanceFromStartOfSessionCheck.id;
        // An empty library, or a state where BZ login is not allowed, counts as not expired, and
        // the continuation runs right away.
        if (libraryInstanceFromStartOfSessionCheck.isEmpty() ||
                !mController.state().enumState.allowsBzLogin()) { // BZ login is not allowed in this state
            continuationForNotExpired.run();
            return;
        }
        if (BzApp.get().getBzAuthManager().isUserBzAuthed()) {
            if (checkLibraryDataFreshness) {
                mController.libraryFetcher().checkIsFresh(new LibraryId(libId), new Callback<Boolean>() {
                    public void onSuccess(Boolean libraryDataFresh) {
                        if (libraryDataFresh) {
                            onFreshLibraryDataAvailableForUserSessionExpirationCheck(libraryInstanceFromStartOfSessionCheck, continuationForNotExpired);
                        } else {
                            onLibraryDataStaleForUserSessionExpirationCheck(libraryInstanceFromStartOfSessionCheck, continuationForNotExpired);
                        }
                    }
                    // A failed freshness check is treated like stale data, so the library is
                    // refetched.
                    public void onFailure(Throwable throwable) {
                        onLibraryDataStaleForUserSessionExpirationCheck(libraryInstanceFromStartOfSessionCheck, continuationForNotExpired);
                    }
                });
            } else {
                onFreshLibraryDataAvailableForUserSessionExpirationCheck(libraryInstanceFromStartOfSessionCheck, continuationForNotExpired);
            }
        } else { // user is already not BZ Authed.
            continuationForNotExpired.run();
        }
    }

    private void onLibraryDataStaleForUserSessionExpirationCheck(final Library libraryInstanceFromStartOfSessionCheck,
                                                                 final Runnable continuationForNotExpired) {
        final LibrarySubscriptionCheckingCallback callback =
                mController.newSubscriptionCheckingCallback(new Callback<Library>() {
                    public void onSuccess(Library library) {
                        onFreshLibraryDataAvailableForUserSessionExpirationCheck(library, continuationForNotExpired);
                    }
                    // If the refetch fails, the check goes on with the library captured at the
                    // start instead of giving up.
                    public void onFailure(Throwable throwable) {
                        onFreshLibraryDataAvailableForUserSessionExpirationCheck(libraryInstanceFromStartOfSessionCheck, continuationForNotExpired);
                    }
                });

        mController.libraryFetcher().fetchWithoutSideEffects(libraryInstanceFromStartOfSessionCheck.typedId(), true, callback);
    }
    private void onFreshLibraryDataAvailableForUserSessionExpirationCheck(Library freshLibraryInstance, Runnable runnable) {
        // A fresh instance is stored only when no fetch is running, so a fetch already in progress
        // is not overwritten.
        if (!mController.libraryFetcher().isFetching()) { // don't interrupt a running library fetch
            mController.libraryFetcher().setModelInstanceDirectly(freshLibraryInstance);
        }

        final BzAuthManager authManager = BzApp.get().getBzAuthManager();
        // On expiry the continuation is never run. Only the still-active path passes it on.
        if (authManager.isUserBzAuthedButSessionExpired(freshLibraryInstance)) {
            onUserSessionExpired();
        } else {
            onUserSessionStillActive(freshLibraryInstance, authManager.getCurrentUser().userToken(), runnable);
        }
    }

    private void onUserSessionStillActive(Library libraryInstanceFromStartOfSessionCheck, String userTokenFromStartOfSessionCheck, Runnable runnable) {
        refreshUserInformation(libraryInstanceFromStartOfSessionCheck, userTokenFromStartOfSessionCheck, runnable);
    }

    /**
     * Looks up the current user's info on the server and updates it locally.
     */
    public void refreshUserInformation() {
        final BzAuthManager authMngr = BzApp.get().getBzAuthManager();

        refreshUserInformation(mController.library(),
                               authMngr.getCurrentUser().userToken(),
                               new Runnable() { public void run() { }});
    }

    private void refreshUserInformation(final Library libraryInstanceFromStartOfSessionCheck,
                                        final String userTokenFromStartOfSessionCheck,
                                        final Runnable continuationForNotExpired) {
        V2ApiModelFetching.refreshUserInformation(libraryInstanceFromStartOfSessionCheck,
                userTokenFromStartOfSessionCheck, new Callback<CacheableJsonObject>() {
                    public void onSuccess(CacheableJsonObject cacheableJsonObj) {
                        try {
                            final BzAuthLookedUpUserInfo bzAuthLookedUpUserInfo = new BzAuthLookedUpUserInfo(cacheableJsonObj.jsonObject);
                            finishRefreshingUserInfo(bzAuthLookedUpUserInfo);
                            // The continuation runs only after the looked-up info has been
                            // applied.
                            continuationForNotExpired.run();
                        } catch (JSONException e) {
                            // A malformed response is handled like a request failure, so the
                            // continuation still runs exactly once.
                            onFailure(e);
                        }
                    }
                    public void onFailure(Throwable throwable) {
                        // Only access-token errors mark BPS as expired. Other failures leave the
                        // stored user info unchanged, and either way the continuation runs.
                        if (throwable instanceof V2ApiAccessTokenRequestError) {
                            // mark the user's BPS access as expired
                            final BzAuthManager authManager = BzApp.get().getBzAuthManager();
                            final BzAuthLookedUpUserInfo bzAuthLookedUpUserInfo =
                                    authManager.getCurrentUser().toLookedUpUserInfo().newInstanceWithBpsExpired();
                            finishRefreshingUserInfo(bzAuthLookedUpUserInfo);
                        }

                        continuationForNotExpired.run();
                    }
        });
    }

    private void finishRefreshingUserInfo(BzAuthLookedUpUserInfo bzAuthLookedUpUserInfo) {
        final BzAuthUserInfo userInfo = BzApp.get().getBzAuthManager().getCurrentUser();
        // The user may have signed out while the lookup was in flight. In that case nothing is
        // updated.
        if (!userInfo.isUserBzAuthed()) return;

        if (FeatureFlag.SIMULATE_EMAIL_CHANGE_ON_FOREGROUND.isEnabled()) {
            // simulate an e-mail address change
            bzAuthLookedUpUserInfo = bzAuthLookedUpUserInfo.newInstanceWithNewEmail("t_" + userInfo.email());
        }

        // Update the info locally
        BzApp.get().getBzAuthManager().updateCurrentUser(bzAuthLookedUpUserInfo);

        // Compare the couch URL before and after the update
        final BzAuthUserInfo newUserInfo = BzApp.get().getBzAuthManager().getCurrentUser();
        final Urls.UrlChangeType couchUrlChangeType =
                Urls.getUrlChangeType(userInfo.couchUrl(), newUserInfo.couchUrl());
        // A real URL change, or the simulation flag, resets the local database. A credentials-only
        // change just resumes replication on the same database.
        if (couchUrlChangeType.meansUrlChanged() || FeatureFlag.SIMULATE_COUCH_URL_CHANGE_ON_FOREGROUND.isEnabled()) {
            mController.refreshCouchDatabaseUrl();
            CouchDocumentUtils.showDebugReplicationMessage("Couch URL change detected: " + couchUrlChangeType + "\n\nResetting local DB...");
        } else if (couchUrlChangeType == Urls.UrlChangeType.JUST_CREDENTIALS_CHANGED) {
            // same URL with new credentials: resume replication
            CouchDocumentUtils.showDebugReplicationMessage("Couch URL username/password change detected. Resuming replication with new credentials...");
            BzApp.get().getDatabaseManager().enableReplication();
        }

        // refresh the current state if the e-mail address or the BPS state changed
        final boolean emailAddressChanged = !userInfo.email().equals(newUserInfo.email());
        final boolean bpsStateChanged = userInfo.isBpsActive() != newUserInfo.isBpsActive();
        // Only a changed e-mail or a changed BPS flag causes the current state to be refreshed.
        if (emailAddressChanged || bpsStateChanged) {
            mController.refreshCurrentState();
        }
    }

    /**
     * Signs the user out softly and fetches a new v2 API access token.
     */
    private void onUserSessionExpired() {
        // The user is signed out softly first, then a new token is fetched for the expired
        // session.
        mController.onSoftBzAuthSignOut();
        mController.fetchNewV2ApiAccessTokenDueToExpiredOrResetUserSession();
    }

    /**
     * Discards the access token for the current library.
     */
    public void clearV2ApiAccessToken() {
        // The id is read before the token is replaced, so the fetcher expires the token of the
        // right library.
        final int oldLibId = mController.libraryId();
        mController.v2ApiAccessTokenFetcher().setModelInstanceDirectly(V2ApiAccessToken.NULL);
        V2ApiAccessTokenFetcher.get().onTokenExpired(oldLibId);
    }

    public void onBzSignInFromPopUpFailure(Throwable cause) {
        // Failure is accepted only while the pop-up is loaded and the user is still unauthed.
        if (!mController.isInLoadedStateAndBzUnauthed(LibraryControllerState.MODAL__BZ_SIGN_IN_POPUP)) {
            onIllegalAction();
            return;
        }
        mController.popBzSignInState();
        // The callback is captured and cleared before the exit or sign-out below. It is notified
        // only at the end, once the state has settled.
        final Callback<BzAuthSignInStep> tmpCallback = mController.signInStepCallback();
        if (tmpCallback != null) {
            mController.clearBzSignInStepCallback();
        }

        // if this library requires a Dorvotro account, go back to the library login; if not, just sign out
        if (mController.chosenLibrary().requiresBzAccount()) {
            exitLibrary(LibraryExitMode.TO_LIBRARY_LOGIN);

        } else {
            mController.onHardBzAuthSignOut();
            // This relies on the declaration order of LibraryControllerState. Being at or before
            // LIBRARY_LOADING_SCREEN after a sign-out is reported, but the state change still
            // fires.
            if (mController.state().enumState.ordinal() <= LibraryControllerState.LIBRARY_LOADING_SCREEN.ordinal()) { // sanity
                onIllegalAction();
            }
            mController.fireStateChange(cause);
        }

        if (tmpCallback != null) {
            tmpCallback.onFailure(cause);
        }
    }

    /**
     * Reloads the first failed fetcher and refreshes the data shown by the current
     * screen, in case the user is manually retrying to load something.
     */
    public void reloadAnyFailedFetchers() {
        final boolean buttonClickWasHandled = mController.reloadFirstFailedFetcher();
        // Having no failed fetcher is reported, but the screen data below is refreshed anyway.
        if (!buttonClickWasHandled) {
            onIllegalAction();
        }

        // only refresh the collection for the state that is actually showing a collection
        if (mController.state().enumState == LibraryControllerState.FIVE_TAB_SCREEN) {
            if (mController.fiveTabController().state().enumState == FiveTabControllerState.MY_ARTICLES &&
                    mController.fiveTabController().myArticlesController().state().enumState == MyArticlesControllerState.LIST_OF_COLLECTION_ITEMS &&
                    CollectionManager.hasInstance()) {
                final String chosenCollectionId = mController.fiveTabController().myArticlesController().chosenCollectionId();
                if (StringUtils.isNotEmpty(chosenCollectionId)) {
                    CollectionManager.get().getCollectionById(chosenCollectionId).refreshRemoteData();
                }
            }
        } else if (mController.state().enumState == LibraryControllerState.ISSUE_TOC_SCREEN) {
            // notify the TOC's list update listener for the current TOC state
            if (buttonClickWasHandled && mController.tocController().listUpdateListener() != null) {
                if (mController.tocController().state().enumState == TocControllerState.ISSUE_LIST) {
                    mController.tocController().listUpdateListener().onIssueListUpdated();
                } else if (mController.tocController().state().enumState == TocControllerState.ISSUE_ARTICLE_LIST) {
                    mController.tocController().listUpdateListener().onArticleListUpdated();
                }
            }
        }
    }

    public enum LibraryExitMode {
        TO_LIBRARY_LIST, TO_LIBRARY_LOGIN
    }

    public void exitLibrary(LibraryExitMode exitMode) {
        // This relies on enum declaration order. Only LIBRARY_LOADING_SCREEN and later states
        // count as being inside a library.
        if (mController.state().enumState.ordinal() < LibraryControllerState.LIBRARY_LOADING_SCREEN.ordinal()) {
            onIllegalAction();
            return;
        }

        SettingsController.get().actions().clearAllCachedContent();
        final int oldLibId = mController.libraryId();
        final V2ApiAccessTokenFetcher v2AccesstokenFetcher = V2ApiAccessTokenFetcher.get();
        // This uses the old library id, read before the controllers are cleared below.
        v2AccesstokenFetcher.onLibraryChange(oldLibId, BzApp.get().getSharedPreferences());

        mController.onHardBzAuthSignOut();

        BaseActivity.clearAlreadyCreatedTable();

        // keep the chosen library and login info from before clearAllControllers()
        final ChosenLibrary curChosenLib = mController.chosenLibrary();
        final LibraryLoginInfo curLoginInfo = mController.loginInfo();
        mController.clearAllControllers();
        // TO_LIBRARY_LOGIN with no chosen library falls back to the library list.
        if (exitMode == LibraryExitMode.TO_LIBRARY_LOGIN && !curChosenLib.isEmpty()) {
            mController.setChosenLibraryInMemoryAndDisk(curChosenLib);
            // Only non-empty info of exactly LibraryLoginInfo, not a subclass, is reused directly.
            // Anything else is fetched again.
            if (curLoginInfo.isEmpty() || curLoginInfo.getClass() != LibraryLoginInfo.class) {
                mController.fetchLibraryLoginInfo(curChosenLib);
            } else {
                mController.libraryLoginInfoFetcher().setModelInstanceDirectly(curLoginInfo);
                mController.fireStateChange();
            }
        } else {
            mController.fetchLibraryList();
        }
        mController.fireStateChange();
    }
}
