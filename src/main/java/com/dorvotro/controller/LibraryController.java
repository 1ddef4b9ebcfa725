/*
 * Holds the chosen library, its saved login credentials, the chosen journal, the article being
 * viewed and the DorvoTro sign-in pop-up, and turns them into one screen plus load state in
 * state(). Nine model fetchers sit in a list in a fixed order. The typed accessors find them by
 * model class, and resets swap entries in place. Entering a library runs a chain: the V2 API
 * token, then the library model through a subscription-checking callback, then a session check and
 * the start of the five-tab controller. A library that forces DorvoTro sign-in opens the pop-up
 * instead. Fetches and their callbacks call fireStateChange so listeners re-read state().
 */
package com.dorvotro.controller;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorvotro.app.BzApp;
import com.dorvotro.models.auth.BzAuthSignInStep;
import com.dorvotro.models.auth.BzGatewayUrl;
import com.dorvotro.models.bookshelf.BookshelfManager;
import com.dorvotro.models.caching.LocalAppPreferences;
import com.dorvotro.models.caching.LocallyStoredModel;
import com.dorvotro.models.collection.CollectionManager;
import com.dorvotro.models.collection.NoopCollectionViewListener;
import com.dorvotro.models.core.journal.Article;
import com.dorvotro.models.core.journal.IssueId;
import com.dorvotro.models.core.journal.JournalId;
import com.dorvotro.models.core.library.ChosenLibrary;
import com.dorvotro.models.core.library.Library;
import com.dorvotro.models.core.library.LibraryAuthCredentials;
import com.dorvotro.models.core.library.LibraryId;
import com.dorvotro.models.core.library.LibraryJournalHoldings;
import com.dorvotro.models.core.library.LibraryList;
import com.dorvotro.models.core.library.LibraryListOption;
import com.dorvotro.models.core.library.LibraryLoginInfo;
import com.dorvotro.models.core.taxonomy.AbstractLibraryTaxonomyNode;
import com.dorvotro.models.crawling.AbstractArticleResolution;
import com.dorvotro.models.crawling.ArticleFileResolution;
import com.dorvotro.models.crawling.ArticleNavigator;
import com.dorvotro.models.crawling.ArticleWebViewResolution;
import com.dorvotro.models.crawling.ParsedCrawlSteps;
import com.dorvotro.models.v2api.EmailNotificationRate;
import com.dorvotro.models.v2api.V2ApiAccessToken;
import com.dorvotro.models.v2api.V2ApiArticlesPage;
import com.dorvotro.models.v2api.V2ApiFetchedModel;
import com.dorvotro.models.v2api.V2ApiIssuesPage;
import com.dorvotro.models.v2api.errors.V2ApiAccessTokenRequestError;
import com.dorvotro.models.v2api.errors.V2ApiTokenExpiredError;
import com.dorvotro.utils.Callback;
import com.dorvotro.utils.PojoUtils;
import com.dorvotro.utils.Threading;
import com.dorvotro.utils.WebViewUtils;
import com.dorvotro.utils.ids.AbstractTypedId;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Controller holding the chosen library, its auth state and its data fetchers.
 */
public class LibraryController extends AbstractController<LibraryControllerActions, LibraryControllerState, VoidController> {

    /**
     * EMPTY_INSTANCE means no library is chosen. stateForNormalApp tests it with isEmpty() to pick
     * NOT_STARTED or CHOOSE_LIBRARY_SCREEN. The InMemoryAndDisk setter also writes it to shared
     * preferences.
     */
    private ChosenLibrary mChosenLibrary = ChosenLibrary.EMPTY_INSTANCE;

    /**
     * The submitted flag on these credentials separates the library login screen from the screens
     * inside a library. It starts unsubmitted and is reset to that by clear().
     */
    private LibraryAuthCredentials mAuthCredentials = LibraryAuthCredentials.UNSUBMITTED_INSTANCE;

    /**
     * In-memory copy only; setLocalAppPreferencesInMemoryAndDisk also writes it to shared
     * preferences.
     */
    private LocalAppPreferences mLocalAppPreferences = LocalAppPreferences.DEFAULT;

    /**
     * JournalId.NULL means no journal. hasChosenJournal() tests this through isNotNull, and a
     * chosen journal sends state() to the issue TOC branch.
     */
    private JournalId mChosenJournalId = JournalId.NULL;

    /**
     * EMPTY means no article is open. A non-EMPTY navigator owns a crawl listener that is
     * cancelled in the crawl queue when the navigator is replaced.
     */
    private ArticleNavigator mArticleNavigator = ArticleNavigator.EMPTY;
    /**
     * Package-visible so other controller code can stage a web view resolution. Every
     * setArticleResolution call resets it to EMPTY.
     */
    ArticleWebViewResolution mPendingWebViewResolution = ArticleWebViewResolution.EMPTY;
    /**
     * The runtime type of this value picks the article screen: a file resolution gives the PDF
     * screen and a web view resolution gives the web view screen. While a navigator is in use, the
     * identity value AbstractArticleResolution.EMPTY gives the interstitial.
     */
    private AbstractArticleResolution mArticleResolution = AbstractArticleResolution.EMPTY;

    /**
     * One-shot flag. onLibrarySubscriptionEnded sets it, and checkIfLibrarySubscriptionJustEnded
     * reads and clears it.
     */
    private boolean mSubscriptionJustEnded = false;

    /**
     * Null while no sign-in step listener is registered. clear() also sets it back to null.
     */
    private Callback<BzAuthSignInStep> mSignInStepCallback = null;

    /**
     * The two showing values record whether the user was already DorvoTro-authed with the pop-up
     * closed when pushBzSignInPopUpState ran.
     */
    enum BzSignInPopUpVisibility {
        GONE, SHOWING_FOR_FRESH_SIGN_IN, SHOWING_FOR_REPEATED_SIGN_IN;

        private boolean showing() {
            return this == SHOWING_FOR_FRESH_SIGN_IN || this == SHOWING_FOR_REPEATED_SIGN_IN;
        }
    }

    private BzSignInPopUpVisibility mBzSignInPopUpVisibility = BzSignInPopUpVisibility.GONE;

    /**
     * Starts with an empty client-generated URL and is replaced on every pop-up push.
     * popBzSignInState hides the pop-up but leaves this URL in place.
     */
    private BzGatewayUrl mBzSignInGatewayUrl = new BzGatewayUrl("", BzGatewayUrl.BzGatewayUrlSource.CLIENT_GENERATED);

    /**
     * The order set in the constructor matters. reloadFirstFailedFetcher walks this list in order,
     * and resets replace entries at the same index, so each slot keeps its model type.
     */
    private final List<LibraryModelFetcher<?, ?>> mFetchers;

    /**
     * Stored by enterLibraryEitherFromLibraryLoginOrFromAppStart and passed to the five-tab
     * controller's start once the library model has loaded.
     */
    AppLaunchMode mLaunchMode = AppLaunchMode.OPENED_NORMALLY;

    void setSignInStepCallback(Callback<BzAuthSignInStep> callback) {
        mSignInStepCallback = callback;
    }

    Callback<BzAuthSignInStep> signInStepCallback() {
        return mSignInStepCallback;
    }

    void clearBzSignInStepCallback() {
        mSignInStepCallback = null;
    }

    public boolean showingBzSignInPopUp() {
        return mBzSignInPopUpVisibility.showing();
    }

    BzSignInPopUpVisibility bzSignInPopUpVisibility() {
        return mBzSignInPopUpVisibility;
    }

    void clearChosenJournal() {
        mChosenJournalId = JournalId.NULL;
    }

    public JournalId chosenJournalId() {
        return mChosenJournalId;
    }

    /**
     * Setting a journal also tells the TOC controller that the TOC was entered. clearChosenJournal
     * does not notify it.
     */
    void setChosenJournal(JournalId chosenJournalId) {
        mChosenJournalId = chosenJournalId;
        tocController().onEnteredToc();
    }

    boolean hasChosenJournal() {
        return JournalId.isNotNull(mChosenJournalId);
    }

    /**
     * setArticleNavigator resets the resolution itself, so the resolution must be set after it or
     * that reset would overwrite it.
     */
    void clearArticleRelatedState() {
        setArticleNavigator(ArticleNavigator.EMPTY);
        setArticleResolution(ArticleFileResolution.EMPTY);
    }

    public Article chosenArticle() {
        return mArticleNavigator.currentArticle();
    }

    public ArticleNavigator articleNavigator() {
        return mArticleNavigator;
    }

    /**
     * Never returns null: callers get the stored resolution when it is a file resolution, and
     * otherwise that type's EMPTY value. articleWebViewResolution below works the same way for web
     * views.
     */
    public ArticleFileResolution articlePdfFileInfo() {
        return (mArticleResolution instanceof ArticleFileResolution) ? (ArticleFileResolution) mArticleResolution : ArticleFileResolution.EMPTY;
    }

    public ArticleWebViewResolution articleWebViewResolution() {
        return (mArticleResolution instanceof ArticleWebViewResolution) ? (ArticleWebViewResolution) mArticleResolution : ArticleWebViewResolution.EMPTY;
    }

    /**
     * The issue id comes from the TOC controller only when a journal is chosen. Otherwise the
     * navigator gets IssueId.NULL.
     */
    void setChosenArticle(int zeroBasedIndex, V2ApiArticlesPage articlesPage, boolean startCrawlForArticle) {
        IssueId tocOrIssueId = hasChosenJournal() ? tocController().chosenIssueId() : IssueId.NULL;
        ArticleNavigator navigator = new ArticleNavigator(tocOrIssueId, zeroBasedIndex, articlesPage, startCrawlForArticle);
        setArticleNavigator(navigator);
    }

    /**
     * Before swapping, the old navigator's crawl jobs are cancelled in the app crawl queue and the
     * PDF URLs it found are dropped. The EMPTY sentinel is skipped. Resetting the resolution
     * afterwards sends state() to the interstitial until a new resolution is set.
     */
    private void setArticleNavigator(ArticleNavigator articleNavigator) {
        if (mArticleNavigator != ArticleNavigator.EMPTY) {
            BzApp.get().getCrawlJobQueue().cancel(mArticleNavigator.crawlListener());
            mArticleNavigator.clearAllPdfUrlsFoundWhileCrawling();
        }
        mArticleNavigator = articleNavigator;
        setArticleResolution(AbstractArticleResolution.EMPTY);
    }

    boolean hasChosenArticle() {
        // Guards against both the Article.NULL sentinel and a plain null from the navigator.
        return chosenArticle() != Article.NULL && chosenArticle() != null;
    }

    private boolean isUsingArticleNavigator() {
        return mArticleNavigator != ArticleNavigator.EMPTY;
    }

    /**
     * Changing the resolution always discards any staged web view resolution.
     */
    void setArticleResolution(AbstractArticleResolution resolution) {
        mPendingWebViewResolution = ArticleWebViewResolution.EMPTY;
        mArticleResolution = resolution;
    }

    /**
     * Builds the two child controllers first, then registers the nine fetchers. The order of the
     * addFetcher calls becomes the list order used by reloadFirstFailedFetcher.
     */
    public LibraryController(
            LibraryModelFetcher<LibraryId, LibraryList> libraryListFetcher,
            LibraryModelFetcher<LibraryId, LibraryLoginInfo> libraryLoginInfoFetcher,
            LibraryModelFetcher<LibraryId, V2ApiAccessToken> v2ApiAccessTokenFetcher,
            LibraryModelFetcher<LibraryId, Library> libraryFetcher,
            LibraryModelFetcher<LibraryId, AbstractLibraryTaxonomyNode> taxonomyFetcher,
            LibraryModelFetcher<LibraryId, LibraryJournalHoldings> journalHoldingsFetcher,
            LibraryModelFetcher<LibraryId, ParsedCrawlSteps> crawlStepsFetcher,
            LibraryModelFetcher<JournalId, V2ApiIssuesPage> listOfIssuesFetcher,
            LibraryModelFetcher<IssueId, V2ApiArticlesPage> listOfArticlesFetcher,
            StateChangeListener<LibraryControllerState> libraryListener,
            StateChangeListener<FiveTabControllerState> fiveTabListener,
            StateChangeListener<TaxonomyControllerState> taxonomyListener,
            StateChangeListener<MyArticlesControllerState> myArticlesListener,
            StateChangeListener<SettingsControllerState> settingsListener,
            StateChangeListener<TocControllerState> tocListener
    ) {
        // VoidController is the parent, and the controller starts in NOT_STARTED.
        super(VoidController.INSTANCE, libraryListener, LibraryControllerState.NOT_STARTED);

        // The five-tab controller gets the listeners for its own sub-controllers: taxonomy, my
        // articles and settings.
        final FiveTabController fiveTabController =
                new FiveTabController(this, fiveTabListener, taxonomyListener, myArticlesListener, settingsListener);

        addChild(fiveTabController);
        addChild(new TocController(this, tocListener));

        mFetchers = new ArrayList<>();

        addFetcher(libraryListFetcher);
        addFetcher(libraryLoginInfoFetcher);
        addFetcher(v2ApiAccessTokenFetcher);
        addFetcher(libraryFetcher);
        addFetcher(taxonomyFetcher);
        addFetcher(journalHoldingsFetcher);
        addFetcher(crawlStepsFetcher);
        addFetcher(listOfIssuesFetcher);
        addFetcher(listOfArticlesFetcher);
    }

    /**
     * The type bounds only constrain callers at compile time. The list itself stores wildcard
     * fetchers.
     */
    private <T_TypedId extends AbstractTypedId, T_Model extends V2ApiFetchedModel> void addFetcher(LibraryModelFetcher<T_TypedId, T_Model> fetcher) {
        mFetchers.add(fetcher);
    }

    /**
     * Only isActive() is checked. The method returns true as soon as no fetcher reports itself
     * active, including when the list is empty.
     */
    private boolean allFetchersEmptyAndNotFetching() {
        for (LibraryModelFetcher<?, ?> fetcher : mFetchers) {
            if (fetcher.isActive()) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void clear() {
        // Writes the empty library and unsubmitted credentials to shared preferences too, so the
        // cleared values replace the saved ones.
        setChosenLibraryInMemoryAndDisk(ChosenLibrary.EMPTY_INSTANCE);
        setAuthCredentialsInMemoryAndDisk(LibraryAuthCredentials.UNSUBMITTED_INSTANCE);
        clearChosenJournal();
        clearArticleRelatedState();

        clearBzSignInStepCallback();
        mBzSignInPopUpVisibility = BzSignInPopUpVisibility.GONE;

        // Fetchers are reset last, after the library, credentials, journal, article and sign-in
        // state have been cleared.
        resetAllFetchers();
    }

    /**
     * Reloads at most one fetcher per call, the first in list order that is in an error state, and
     * fires a state change. For example, if both the token fetcher (index 2) and the library
     * fetcher (index 3) have failed, only the token fetcher reloads. Returns false when none has
     * failed.
     */
    boolean reloadFirstFailedFetcher() {
        for (LibraryModelFetcher<?, ?> fetcher : mFetchers) {
            if (fetcher.isInErrorState()) {
                fetcher.reload(this);
                fireStateChange();
                return true;
            }
        }
        return false;
    }

    void resetAllFetchers() {
        resetAllFetchersExcept(null);
    }

    /**
     * A null argument resets every fetcher. Otherwise the fetcher that is the same object as the
     * argument is skipped. Each reset writes a replacement into slot i, so iterating by index
     * stays aligned.
     */
    void resetAllFetchersExcept(@Nullable LibraryModelFetcher<?, ?> fetcher) {
        for (int i = 0; i < mFetchers.size(); i++) {
            LibraryModelFetcher<?, ?> currentFetcher = mFetchers.get(i);
            if (fetcher == null) {
                resetFetcher(currentFetcher, i);
            } else {
                if (currentFetcher != fetcher) {
                    resetFetcher(currentFetcher, i);
                }
            }
        }
    }

    /**
     * Matches the exact runtime class of each fetcher's current model with ==. An abstract class
     * such as AbstractLibraryTaxonomyNode.class can never equal a runtime class, so it matches
     * nothing here. Only the first match is reset, and no match does nothing.
     */
    void resetFetcher(Class<? extends V2ApiFetchedModel> modelClass) {
        for (int i = 0; i < mFetchers.size(); i++) {
            LibraryModelFetcher<?, ?> fetcher = mFetchers.get(i);
            if (fetcher.model().getClass() == modelClass) {
                resetFetcher(fetcher, i);
                return;
            }
        }
    }

    /**
     * The old fetcher is cleared first, then its newInstance() takes its slot. Later lookups
     * return the new object, so callers holding the old reference keep a detached fetcher.
     */
    private void resetFetcher(LibraryModelFetcher<?, ?> fetcher, int i) {
        fetcher.initOrClear();

        LibraryModelFetcher<?, ?> newFetcher = fetcher.newInstance();
        mFetchers.set(i, newFetcher);
    }

    /**
     * Searches the list in order and tests the class of a fresh empty model with
     * PojoUtils.instanceOf against modelClass. Returns null when nothing matches. The cast is
     * unchecked, so the caller's type arguments are not verified at runtime.
     */
    public <T_TypedId extends AbstractTypedId, T_Model extends V2ApiFetchedModel> LibraryModelFetcher<T_TypedId, T_Model> fetcher(Class<T_Model> modelClass) {

        for (LibraryModelFetcher<?, ?> fetcher : mFetchers) {
            final Class<? extends V2ApiFetchedModel> fetcherModelClass = fetcher.newEmptyModelInstance().getClass();

            if (PojoUtils.instanceOf(fetcherModelClass, modelClass)) {
                return (LibraryModelFetcher<T_TypedId, T_Model>) fetcher;
            }
        }

        return null;
    }

    /**
     * Each typed accessor below does a fresh linear search through fetcher(Class). After a reset
     * it returns the replacement fetcher.
     */
    LibraryModelFetcher<LibraryId, LibraryList> libraryListFetcher() {
        return fetcher(LibraryList.class);
    }

    LibraryModelFetcher<LibraryId, LibraryLoginInfo> libraryLoginInfoFetcher() {
        return fetcher(LibraryLoginInfo.class);
    }

    LibraryModelFetcher<LibraryId, Library> libraryFetcher() {
        return fetcher(Library.class);
    }

    public LibraryModelFetcher<JournalId, V2ApiIssuesPage> listOfIssuesFetcher() {
        return fetcher(V2ApiIssuesPage.class);
    }

    LibraryModelFetcher<IssueId, V2ApiArticlesPage> listOfArticlesFetcher() {
        return fetcher(V2ApiArticlesPage.class);
    }

    public LibraryModelFetcher<LibraryId, V2ApiAccessToken> v2ApiAccessTokenFetcher() {
        return fetcher(V2ApiAccessToken.class);
    }

    LibraryModelFetcher<LibraryId, LibraryJournalHoldings> journalHoldingsFetcher() {
        return fetcher(LibraryJournalHoldings.class);
    }

    LibraryModelFetcher<LibraryId, AbstractLibraryTaxonomyNode> taxonomyFetcher() {
        return fetcher(AbstractLibraryTaxonomyNode.class);
    }

    LibraryModelFetcher<LibraryId, ParsedCrawlSteps> crawlStepsFetcher() {
        return fetcher(ParsedCrawlSteps.class);
    }

    /**
     * Both children are looked up by class from those added in the constructor.
     */
    FiveTabController fiveTabController() {
        return getChild(FiveTabController.class);
    }

    TocController tocController() {
        return getChild(TocController.class);
    }

    @Override
    public ControllerState<LibraryControllerState> state() {
        // Every call recomputes the state from scratch; nothing is cached.
        return stateForNormalApp();
    }

    /**
     * Decision order: all fetchers idle; then no library chosen; then credentials submitted, which
     * covers the pop-up, a journal, a collection or the five-tab screen; otherwise the library
     * login screen.
     */
    private ControllerState<LibraryControllerState> stateForNormalApp() {
        final ChosenLibrary chosenLibrary = chosenLibrary();
        final LoadState loadedAuthState = loadedAuthState();

        // While no fetcher is active, the screen comes only from persisted choices. With no
        // library chosen, the state is NOT_STARTED. The sign-in pop-up shows only if the library
        // forces DorvoTro sign-in and the pop-up is open. Submitted credentials give the loading
        // screen, and anything else is NOT_STARTED.
        if (allFetchersEmptyAndNotFetching()) {

            final ControllerState<LibraryControllerState> libraryNotStartedState =
                    new ControllerState<>(LibraryControllerState.NOT_STARTED, LoadState.NOT_STARTED);

            if (chosenLibrary.isEmpty()) {
                return libraryNotStartedState;
            } else if (needToForceUserToBzAuth(chosenLibrary) && showingBzSignInPopUp()) {
                return new ControllerState<>(LibraryControllerState.MODAL__BZ_SIGN_IN_POPUP, loadedAuthState);
            } else {
                if (libraryAuthCredentials().submitted) {
                    return new ControllerState<>(LibraryControllerState.LIBRARY_LOADING_SCREEN, LoadState.NOT_STARTED);
                } else {
                    return libraryNotStartedState;
                }
            }
        } else if (chosenLibrary.isEmpty()) {
            // Fetchers are active but no library is chosen, so the library list screen shows the
            // list fetcher's progress.
            return new ControllerState<>(LibraryControllerState.CHOOSE_LIBRARY_SCREEN, libraryListFetcher().loadState(this));
        } else if (libraryAuthCredentials().submitted) {
            // A showing pop-up takes precedence over the journal, collection and five-tab screens.
            if (showingBzSignInPopUp()) {
                return new ControllerState<>(LibraryControllerState.MODAL__BZ_SIGN_IN_POPUP, loadedAuthState);
            } else if (hasChosenJournal()) {
                return stateAssumingChosenJournalOrCollection(LibraryControllerState.ISSUE_TOC_SCREEN);
            } else {
                if (fiveTabController().myArticlesController().hasChosenCollection()) {
                    return stateAssumingChosenJournalOrCollection(LibraryControllerState.FIVE_TAB_SCREEN);
                } else {
                    final LoadState fiveTabLoadState = fiveTabController().state().loadState;
                    final ControllerState<LibraryControllerState> fiveTabScreenState = new ControllerState<>(LibraryControllerState.FIVE_TAB_SCREEN, fiveTabLoadState);

                    // Shortcut: once both the token and the library are loaded and no DorvoTro
                    // sign-in is forced, the five-tab screen is shown with its own load state.
                    if (!needToForceUserToBzAuth(chosenLibrary) && v2ApiAccessTokenFetcher().isLoaded() && libraryFetcher().isLoaded()) {
                        return fiveTabScreenState;
                    }

                    final LoadState libraryLoadState = libraryFetcher().loadState(this);
                    // The library model has loaded. Next the token's state and whether the
                    // five-tab controller has started decide the screen.
                    if (libraryLoadState.loadedWithOrWithoutBzAuth()) {

                        final LoadState apiAccessTokenLoadState = v2ApiAccessTokenFetcher().loadState(this);
                        // For example, library loaded and five-tab not yet started gives
                        // LIBRARY_LOADING_SCREEN with the token state. Once five-tab has started,
                        // a loaded token shows the five-tab screen, and any other token state
                        // shows the modal for fetching a new token.
                        if (fiveTabLoadState == LoadState.NOT_STARTED) {
                            return new ControllerState<>(LibraryControllerState.LIBRARY_LOADING_SCREEN, apiAccessTokenLoadState);
                        } else {
                            if (apiAccessTokenLoadState.loadedWithOrWithoutBzAuth()) {
                                return fiveTabScreenState;
                            } else {
                                return new ControllerState<>(LibraryControllerState.MODAL__FETCHING_NEW_V2_API_TOKEN_DUE_TO_USER_SESSION_EXPIRATION_OR_RESET, apiAccessTokenLoadState);
                            }
                        }
                    } else if (
                            FiveTabController.get().state().enumState == FiveTabControllerState.SETTINGS && SettingsController.get().state().enumState == SettingsControllerState.SUPPORT
                    ) {
                        // Reached when the library is not loaded while the settings tab is on its
                        // support page. The modal carries the library fetcher's load state.
                        return new ControllerState<>(LibraryControllerState.MODAL__RESETTING_CONTENT, libraryLoadState);
                    } else {
                        // tangledLoadState combines the token and library fetchers. On
                        // LOAD_FAILED, the token fetcher's stored error is preferred, then the
                        // library fetcher's error, then the combined state.
                        final LoadState apiAccessTokenLoadState = LibraryModelFetcher.tangledLoadState(this, v2ApiAccessTokenFetcher(), libraryFetcher());
                        if (apiAccessTokenLoadState == LoadState.LOAD_FAILED) {
                            if (v2ApiAccessTokenFetcher().isInErrorState()) {
                                return new ControllerState<>(LibraryControllerState.LIBRARY_LOADING_SCREEN, v2ApiAccessTokenFetcher().lastError());
                            } else {
                                if (libraryFetcher().isInErrorState()) {
                                    return new ControllerState<>(LibraryControllerState.LIBRARY_LOADING_SCREEN, libraryFetcher().lastError());
                                } else {
                                    return new ControllerState<>(LibraryControllerState.LIBRARY_LOADING_SCREEN, apiAccessTokenLoadState);
                                }
                            }
                        } else {
                            return new ControllerState<>(LibraryControllerState.LIBRARY_LOADING_SCREEN, apiAccessTokenLoadState);
                        }
                    }
                }
            }
        } else {
            // A library is chosen but the credentials are not submitted, so the login screen shows
            // the login-info fetcher's progress.
            return new ControllerState<>(LibraryControllerState.LIBRARY_LOGIN_SCREEN, libraryLoginInfoFetcher().loadState(this));
        }
    }

    private LoadState loadedAuthState() {
        // Gives LOADED_WITH_BZ_AUTH only while the user is DorvoTro-authed and the pop-up is
        // closed. An authed user with the pop-up open gets LOADED_WITHOUT_BZ_AUTH.
        return isUserBzAuthedAndBzLoginPopUpClosed() ? LoadState.LOADED_WITH_BZ_AUTH : LoadState.LOADED_WITHOUT_BZ_AUTH;
    }

    private ControllerState<LibraryControllerState> stateAssumingChosenJournalOrCollection(LibraryControllerState screenIfNoArticle) {
        final LoadState loadedState = loadedAuthState();

        if (isUsingArticleNavigator()) {
            // This is an identity check against the EMPTY sentinel. Some other empty instance
            // would fall through to the instanceof tests below.
            if (mArticleResolution == AbstractArticleResolution.EMPTY) {

                if (hasChosenJournal()) {
                    final LoadState listOfArticlesLoadState = listOfArticlesFetcher().loadState(this);

                    LoadState interstitialState;
                    // While the article list for the issue is loading or has failed, the
                    // interstitial shows that state. Otherwise it shows the auth-based loaded
                    // state.
                    if (listOfArticlesLoadState == LoadState.LOAD_FAILED || listOfArticlesLoadState == LoadState.LOADING) {
                        interstitialState = listOfArticlesLoadState;
                    } else {
                        interstitialState = loadedState;
                    }

                    return new ControllerState<>(LibraryControllerState.ARTICLE_INTERSTITIAL_SCREEN, interstitialState);
                } else {
                    return new ControllerState<>(LibraryControllerState.ARTICLE_INTERSTITIAL_SCREEN, loadedState);
                }

            } else if (mArticleResolution instanceof ArticleFileResolution) {
                return new ControllerState<>(LibraryControllerState.ARTICLE_PDF_SCREEN, loadedState);
            } else if (mArticleResolution instanceof ArticleWebViewResolution) {
                return new ControllerState<>(LibraryControllerState.ARTICLE_WEBVIEW_SCREEN, loadedState);
            } else {
                // A resolution that is neither a file nor a web view resolution falls back to the
                // journal or collection screen.
                return stateAssumingChosenJournalOrCollectionButNoArticle(screenIfNoArticle);
            }
        } else {
            return stateAssumingChosenJournalOrCollectionButNoArticle(screenIfNoArticle);
        }
    }

    private ControllerState<LibraryControllerState> stateAssumingChosenJournalOrCollectionButNoArticle(LibraryControllerState screenIfNoArticle) {
        // The TOC screen takes its load state from the TOC controller. Other screens only reflect
        // auth.
        if (screenIfNoArticle == LibraryControllerState.ISSUE_TOC_SCREEN) {
            final LoadState tocLoadState = tocController().state().loadState;
            return new ControllerState<>(screenIfNoArticle, tocLoadState);
        } else {
            final LoadState loadedAuthState = loadedAuthState();
            return new ControllerState<>(screenIfNoArticle, loadedAuthState);
        }
    }

    LoadState getLoadedState() {
        if (isInBzAuthedState()) {
            return LoadState.LOADED_WITH_BZ_AUTH;
        } else {
            return LoadState.LOADED_WITHOUT_BZ_AUTH;
        }
    }

    public boolean isInBzAuthedState() {
        return isUserBzAuthedAndBzLoginPopUpClosed();
    }

    boolean isUserBzAuthedAndBzLoginPopUpClosed() {
        // Combines the auth manager's view with the pop-up: a showing pop-up makes this false even
        // for an authed user.
        return BzApp.get().getBzAuthManager().isUserBzAuthed() && !showingBzSignInPopUp();
    }

    void pushBzSignInPopUpStateWithDefaultGatewayUrl() {
        // The URL is generated locally by the auth manager and marked client-generated.
        final String urlString = BzApp.get().getBzAuthManager().generateDefaultUrlForAuthGateway();
        pushBzSignInPopUpState(new BzGatewayUrl(urlString, BzGatewayUrl.BzGatewayUrlSource.CLIENT_GENERATED));
    }

    void pushBzSignInPopUpState(BzGatewayUrl gatewayUrl) {
        // Read before any change. For example, an authed user with the pop-up GONE gets
        // SHOWING_FOR_REPEATED_SIGN_IN. If the pop-up is already showing, isInBzAuthedState is
        // false, so it becomes SHOWING_FOR_FRESH_SIGN_IN.
        boolean isUserAlreadyBzAuthedAndSigningInAgain = isInBzAuthedState();
        mBzSignInGatewayUrl = gatewayUrl;

        if (isUserAlreadyBzAuthedAndSigningInAgain) {
            mBzSignInPopUpVisibility = BzSignInPopUpVisibility.SHOWING_FOR_REPEATED_SIGN_IN;
        } else {
            mBzSignInPopUpVisibility = BzSignInPopUpVisibility.SHOWING_FOR_FRESH_SIGN_IN;
        }
    }

    public BzGatewayUrl bzSignInGatewayUrl() {
        return mBzSignInGatewayUrl;
    }

    void popBzSignInState() {
        // Only hides the pop-up. The gateway URL and the sign-in step callback stay as they were.
        mBzSignInPopUpVisibility = BzSignInPopUpVisibility.GONE;
    }

    @Override
    protected LibraryControllerActions newActions() {
        return new LibraryControllerActions(this);
    }

    <T_TypedId extends AbstractTypedId, T_Model extends V2ApiFetchedModel>
    void fetchTokenNotRequiredModelWithStateChanges(T_TypedId typedId, final LibraryModelFetcher<T_TypedId, T_Model> fetcher) {
        // The callback only fires state changes, so the fetched model is read later from the
        // fetcher rather than passed on.
        fetchModelWithStateChanges(typedId, fetcher, this.<T_Model>newStateChangingFetcherCallback());
    }

    <T_TypedId extends AbstractTypedId, T_Model extends V2ApiFetchedModel>
    void fetchModelWithStateChanges(
            T_TypedId typedId, final LibraryModelFetcher<T_TypedId, T_Model> fetcher, Callback<T_Model> callback) {

        // Fires once right after starting the fetch, so state() is re-read before the callback
        // runs. The callback is responsible for later changes.
        fetcher.fetchInternal(this, typedId, callback);
        fireStateChange();
    }

    public static LibraryController get() {
        // Reaches the single instance through the application object rather than a static field.
        return BzApp.get().libraryController();
    }

    public ChosenLibrary chosenLibrary() {
        return mChosenLibrary;
    }

    public V2ApiAccessToken v2ApiAccessToken() {
        return v2ApiAccessTokenFetcher().model();
    }

    public LibraryAuthCredentials libraryAuthCredentials() {
        return mAuthCredentials;
    }

    public Library library() {
        // Each call repeats the fetcher lookup by class. taxonomy() below does the same.
        return fetcher(Library.class).model();
    }

    public AbstractLibraryTaxonomyNode taxonomy() {
        return fetcher(AbstractLibraryTaxonomyNode.class).model();
    }

    public LibraryId typedLibraryId() {
        return new LibraryId(libraryId());
    }

    public int libraryId() {
        return mChosenLibrary.id;
    }

    public String libraryIdAsString() {
        return "" + libraryId();
    }

    public LibraryList libraryList() {
        return libraryListFetcher().model();
    }

    public LibraryLoginInfo loginInfo() {
        // Once the library model is non-empty it wins over the login-info model. Library must be
        // assignable to LibraryLoginInfo for this return to compile.
        if (!library().isEmpty()) {
            return libraryFetcher().model();
        } else {
            return libraryLoginInfoFetcher().model();
        }
    }

    public LibraryJournalHoldings holdings() {
        return journalHoldingsFetcher().model();
    }

    public ParsedCrawlSteps crawlSteps() {
        return crawlStepsFetcher().model();
    }

    /**
     * Both outcomes just fire a state change. Failures are not otherwise handled here.
     */
    private <T_Model extends V2ApiFetchedModel> Callback<T_Model> newStateChangingFetcherCallback() {
        return new Callback<T_Model>() {
            @Override
            public void onSuccess(final T_Model model) {
                fireStateChange();
            }

            @Override
            public void onFailure(Throwable t) {
                fireStateChange();
            }
        };
    }

    public void crawlStepsAsync(final Callback<ParsedCrawlSteps> asyncCallback) {
        // When the crawl steps are already loaded, the callback is still posted to the main thread
        // rather than called inline, so callers always get it later. Otherwise a fetch starts for
        // the current library id, without firing a state change.
        if (crawlStepsFetcher().isLoaded()) {
            final ParsedCrawlSteps steps = crawlStepsFetcher().model();

            Threading.postToMain(new Runnable() {
                @Override
                public void run() {
                    asyncCallback.onSuccess(steps);
                }
            });
        } else {
            crawlStepsFetcher().fetchInternal(this, new LibraryId(libraryId()), new Callback<ParsedCrawlSteps>() {
                @Override
                public void onSuccess(ParsedCrawlSteps steps) {
                    asyncCallback.onSuccess(steps);
                }

                @Override
                public void onFailure(Throwable t) {
                    asyncCallback.onFailure(t);
                }
            });
        }
    }

    SharedPreferences sharedPrefs() {
        // All values written through LocallyStoredModel in this class share this one private
        // preferences file.
        return BzApp.get().getSharedPreferences("App_Preferences", Context.MODE_PRIVATE);
    }

    public void setChosenLibraryInMemory(ChosenLibrary chosenLibrary) {
        // When the incoming library has the same id as the current one, the current
        // chosenAliasName is carried over through newChosenLibraryFromUpdatedLoginInfo. A
        // different id replaces the value outright, alias included.
        mChosenLibrary
                = mChosenLibrary.id == chosenLibrary.id ? ChosenLibrary.newChosenLibraryFromUpdatedLoginInfo(chosenLibrary, mChosenLibrary.chosenAliasName) : chosenLibrary;
    }

    void setChosenLibraryInMemoryAndDisk(ChosenLibrary chosenLibrary) {
        setChosenLibraryInMemory(chosenLibrary);
        // Writes chosenLibrary(), the merged value that keeps the alias, not the raw argument.
        LocallyStoredModel.write(chosenLibrary(), sharedPrefs());
    }

    void setLocalAppPreferencesInMemory(LocalAppPreferences prefs) {
        mLocalAppPreferences = prefs;
    }

    void setLocalAppPreferencesInMemoryAndDisk(LocalAppPreferences prefs) {
        setLocalAppPreferencesInMemory(prefs);
        LocallyStoredModel.write(prefs, sharedPrefs());
    }

    LocalAppPreferences localAppPreferences() {
        return mLocalAppPreferences;
    }

    public void setAuthCredentialsInMemory(LibraryAuthCredentials authCredentials) {
        mAuthCredentials = authCredentials;
    }

    void setAuthCredentialsInMemoryAndDisk(LibraryAuthCredentials authCredentials) {
        setAuthCredentialsInMemory(authCredentials);
        // Writes the stored credentials after the in-memory update, the same pattern as the
        // chosen-library setter.
        LocallyStoredModel.write(libraryAuthCredentials(), sharedPrefs());
    }

    void fetchLibraryList() {
        // Uses the callback that only fires state changes. The list is read afterwards through
        // libraryList().
        fetchTokenNotRequiredModelWithStateChanges(new LibraryId(-1), libraryListFetcher());
    }

    void fetchLibraryLoginInfo(LibraryListOption chosenOption) {
        fetchModelWithStateChanges(chosenOption.typedId(), libraryLoginInfoFetcher(), new Callback<LibraryLoginInfo>() {
            @Override
            public void onSuccess(LibraryLoginInfo libraryLoginInfo) {
                // On success the login info becomes the chosen library and is persisted, which
                // moves state() from the library list to the login screen.
                setChosenLibraryInMemoryAndDisk(libraryLoginInfo);
                fireStateChange();
            }

            @Override
            public void onFailure(Throwable throwable) {
                fireStateChange();
            }
        });
    }

    boolean needToForceUserToReupBzAuth(ChosenLibrary chosenLibrary) {
        // Same library condition as needToForceUserToBzAuth, but the user's current auth is not
        // checked.
        return chosenLibrary.isBpsLibrary && chosenLibrary.requiresBzAccount();
    }

    boolean needToForceUserToBzAuth(ChosenLibrary chosenLibrary) {

        // Only BPS libraries that require a DorvoTro account can force sign-in. The check reads
        // the current user's auth directly and ignores whether the pop-up is open.
        if (chosenLibrary.isBpsLibrary && chosenLibrary.requiresBzAccount()) {
            return !BzApp.get().getBzAuthManager().getCurrentUser().isUserBzAuthed();
        } else {
            return false;
        }
    }

    void fetchV2ApiAccessToken(final Runnable successLambda) {
        // Runs the success runnable before firing a state change. Failures go to
        // handleFailureFromTokenFetch, which fires its own change. The extra fire after starting
        // the fetch lets state() show the fetch in progress.
        v2ApiAccessTokenFetcher().fetchInternal(this, chosenLibrary().typedId(), new Callback<V2ApiAccessToken>() {
            @Override
            public void onSuccess(V2ApiAccessToken s) {
                successLambda.run();
                fireStateChange();
            }

            @Override
            public void onFailure(Throwable throwable) {
                handleFailureFromTokenFetch(throwable);
            }
        });

        fireStateChange();
    }

    /**
     * Fetches the V2 API access token for the chosen library, then either asks for
     * DorvoTro sign-in or goes on to load the library data.
     */
    void fetchV2ApiAccessTokenAtAppStartupThenLibraryData() {
        // Alias for the outer instance inside the anonymous runnable. It is the same object as
        // LibraryController.this.
        final LibraryController self = this;

        fetchV2ApiAccessToken(new Runnable() {
            @Override
            public void run() {
                // Re-checked once the token arrives. A library that forces DorvoTro sign-in gets
                // the pop-up instead of loading library data.
                if (self.needToForceUserToBzAuth(self.chosenLibrary())) {
                    pushBzSignInPopUpStateWithDefaultGatewayUrl();
                } else {
                    fetchLibraryDataAtAppStartupAfterApiTokenReceived();
                    refreshCurrentState();
                }
            }
        });
    }

    void fetchNewV2ApiAccessTokenDueToExpiredOrResetUserSession() {
        final LibraryController self = this;

        // The old token is cleared before the new fetch starts. On success, either the sign-in
        // pop-up opens or any failed fetchers are retried.
        actions().clearV2ApiAccessToken();

        fetchV2ApiAccessToken(new Runnable() {
            @Override
            public void run() {
                if (self.needToForceUserToBzAuth(self.chosenLibrary())) {
                    pushBzSignInPopUpStateWithDefaultGatewayUrl();
                } else {
                    actions().reloadAnyFailedFetchers();
                }
            }
        });
    }

    public void handleFailureFromEndpointThatRequiresToken(Throwable failure) {
        // Every path ends in a state change carrying the failure. A token request error is handled
        // inside handleFailureFromTokenFetch, which already fires once. An expired-token error
        // also clears the stored token.
        if (!handleFailureFromTokenFetch(failure)) {
            if (failure instanceof V2ApiTokenExpiredError) {
                actions().clearV2ApiAccessToken();
                fireStateChange(failure);
            } else {
                fireStateChange(failure);
            }
        } else {
            fireStateChange(failure);
        }
    }

    /**
     * Returns true if failure was a token request error.
     */
    private boolean handleFailureFromTokenFetch(Throwable failure) {
        // Clears the token and stores the error on the token fetcher, so state() can show it
        // through lastError(). The pop-up opens with the gateway URL from the error when its type
        // needs web view auth.
        if (failure instanceof V2ApiAccessTokenRequestError) {
            final V2ApiAccessTokenRequestError tokenRequestError = (V2ApiAccessTokenRequestError) failure;
            actions().clearV2ApiAccessToken();
            v2ApiAccessTokenFetcher().setErrorDirectly(tokenRequestError);

            if (tokenRequestError.type().requiresWebViewAuth()) {
                pushBzSignInPopUpState(tokenRequestError.gatewayUrl());
            }

            fireStateChange(failure);
            return true;
        } else {
            fireStateChange(failure);
            return false;
        }
    }

    /**
     * Returns whether the library subscription just ended, and clears that flag.
     */
    public boolean checkIfLibrarySubscriptionJustEnded() {
        // Reading clears the flag, so only the first call after the subscription ends returns
        // true.
        boolean justEnded = mSubscriptionJustEnded;
        mSubscriptionJustEnded = false;
        return justEnded;
    }

    void onLibrarySubscriptionEnded() {
        // The flag is set before exiting, so the library list screen can find it with
        // checkIfLibrarySubscriptionJustEnded.
        mSubscriptionJustEnded = true;
        actions().exitLibrary(LibraryControllerActions.LibraryExitMode.TO_LIBRARY_LIST);
    }

    LibrarySubscriptionCheckingCallback newSubscriptionCheckingCallback(Callback<Library> actualCallback) {
        // Wraps the real callback in a subscription-checking callback that is given this
        // controller.
        return new LibrarySubscriptionCheckingCallback(this, actualCallback);
    }

    void fetchLibraryDataAtAppStartupAfterApiTokenReceived() {
        final LibraryController self = this;

        // On success the library model becomes the chosen library, keeping the alias for the same
        // id, and the crawl steps context is reset. Forced sign-in is re-checked against the
        // freshly stored library before the user session check opens the five-tab screen with the
        // stored launch mode.
        libraryFetcher().fetchInternal(this, chosenLibrary().typedId(), newSubscriptionCheckingCallback(new Callback<Library>() {
            @Override
            public void onSuccess(Library library) {
                self.setChosenLibraryInMemoryAndDisk(library);

                BzApp.get().resetCrawlStepsRequestsContext();

                if (self.needToForceUserToBzAuth(self.chosenLibrary())) {
                    pushBzSignInPopUpStateWithDefaultGatewayUrl();
                } else {

                    final Runnable openLibraryRunnable = new Runnable() {
                        @Override
                        public void run() {
                            final FiveTabController fiveTabController = LibraryController.this.fiveTabController();
                            fiveTabController.actions().start(mLaunchMode);
                        }
                    };

                    actions().checkUserSessionExpiration(false, openLibraryRunnable);
                }
            }

            @Override
            public void onFailure(Throwable failure) {
                self.handleFailureFromEndpointThatRequiresToken(failure);
            }
        }));

        fireStateChange();
    }

    /**
     * The taxonomy is fetched first and the holdings only after it succeeds. Each success tells
     * TaxonomyController new data is available. A failure at either step goes to the token-aware
     * failure handler and stops the chain.
     */
    void fetchTaxonomyThenHoldings() {

        final LibraryController self = this;

        fetchModelWithStateChanges(chosenLibrary().typedId(), taxonomyFetcher(), new Callback<AbstractLibraryTaxonomyNode>() {
            @Override
            public void onSuccess(AbstractLibraryTaxonomyNode taxonomy) {
                TaxonomyController.get().actions().onNewLibraryDataAvailable();

                fetchModelWithStateChanges(chosenLibrary().typedId(), journalHoldingsFetcher(), new Callback<LibraryJournalHoldings>() {
                    @Override
                    public void onSuccess(LibraryJournalHoldings result) {
                        TaxonomyController.get().actions().onNewLibraryDataAvailable();

                        final LibraryControllerState currState = state().enumState;
                        // The current state is refreshed only when its screen needs the holdings;
                        // a state change is fired either way.
                        if (currState.requiresJournalHoldingsDataEventually()) {
                            refreshCurrentState();
                        }

                        fireStateChange();
                    }

                    @Override
                    public void onFailure(Throwable failure) {
                        self.handleFailureFromEndpointThatRequiresToken(failure);
                    }
                });
            }

            @Override
            public void onFailure(Throwable failure) {
                self.handleFailureFromEndpointThatRequiresToken(failure);
            }
        });

    }

    void loginToLibraryAssumingValidAuth(LibraryAuthCredentials authCredentialsInput) {
        // The credentials are saved first so the submitted flag is in place when state() is next
        // computed. Entry always uses OPENED_NORMALLY.
        setAuthCredentialsInMemoryAndDisk(authCredentialsInput);
        enterLibraryEitherFromLibraryLoginOrFromAppStart(AppLaunchMode.OPENED_NORMALLY, chosenLibrary());
    }

    void pushRequiredBzSignInPopUpStateEitherFromLibraryLoginOrFromAppStart() {
        // Fires both before and after the push, so listeners see the state without the pop-up and
        // then with it.
        fireStateChange();
        pushBzSignInPopUpStateWithDefaultGatewayUrl();
        fireStateChange();
    }

    void enterLibraryEitherFromLibraryLoginOrFromAppStart(AppLaunchMode launchMode, ChosenLibrary chosenLibrary) {
        // The launch mode is stored for the five-tab start at the end of the library load chain.
        mLaunchMode = launchMode;

        // An already authed user with the pop-up closed gets the sign-in hooks run before the
        // library is entered.
        if (isUserBzAuthedAndBzLoginPopUpClosed()) {
            onBzAuthSignInWhenForegrounded();
        }

        // A forced sign-in opens the pop-up and skips the token fetch. Otherwise the token and
        // library chain starts.
        if (needToForceUserToBzAuth(chosenLibrary)) {
            pushRequiredBzSignInPopUpStateEitherFromLibraryLoginOrFromAppStart();
        } else {
            fetchV2ApiAccessTokenAtAppStartupThenLibraryData();
        }
    }

    public static void onBzAuthSignInWhenForegroundedOrBackgrounded() {
        // Static so it can run without a controller. The database sign-in runs only when the
        // database manager is not already signed in.
        if (!BzApp.get().getDatabaseManager().isSignedInDatabase()) {
            BzApp.get().getDatabaseManager().onBzAuthSignIn();
        }
    }
    
    void onBzAuthSignInWhenForegrounded() {
        // Passes the sign-in on to the database, bookshelf and collection managers, resets the
        // crawl steps context, and notifies the unread notification manager when one exists.
        onBzAuthSignInWhenForegroundedOrBackgrounded();
        BookshelfManager.get().onBzAuthSignIn();
        CollectionManager.get().onBzAuthSignIn();
        BzApp.get().resetCrawlStepsRequestsContext();

        if (BzApp.get().unreadsNotificationMngr() != null) {
            BzApp.get().unreadsNotificationMngr().onNotificationDismissedOrAppOpenedOrSignIn();
        }
    }

    /** Signs the DorvoTro user out, but does NOT destroy the CouchDB session. */
    void onSoftBzAuthSignOut() {
        // Clears the current user, resets the crawl steps context and clears web view cookies.
        // Then it drops the chosen collection and fires a change on the my-articles controller.
        BzApp.get().getBzAuthManager().clearCurrentUser();
        BzApp.get().resetCrawlStepsRequestsContext();
        WebViewUtils.clearCookies(BzApp.get());

        fiveTabController().myArticlesController().clearChosenCollection();
        fiveTabController().myArticlesController().fireStateChange();
    }

    /** Signs the DorvoTro user out, and ALSO destroys the CouchDB session. */
    void onHardBzAuthSignOut() {
        // Runs the soft sign-out first, then the database sign-out, then clears the stored email
        // notification rate.
        onSoftBzAuthSignOut();

        signOutOfCouchDatabase();
        EmailNotificationRate.clearStoredValue();
    }

    private void signOutOfCouchDatabase() {
        // Clears the chosen collection before the bookshelf, collection and database managers sign
        // out.
        fiveTabController().myArticlesController().clearChosenCollection();
        BookshelfManager.get().onBzAuthSignOut();
        CollectionManager.onBzAuthSignOut();
        BzApp.get().getDatabaseManager().onBzAuthSignOut();
    }

    void refreshCouchDatabaseUrl() {
        // Signs the database out and fires a change at once. After a delay of 500 the sign-in
        // hooks run again, and listeners fire state changes when the bookshelf and the shallow
        // collections finish loading.
        signOutOfCouchDatabase();
        fireStateChange();

        Threading.postToMainDelayed(new Runnable() {
            @Override
            public void run() {
                onBzAuthSignInWhenForegrounded();
                LibraryController.this.fireStateChange();

                BookshelfManager.get().addBookshelfLoadListener(new Runnable() {
                    @Override
                    public void run() {
                        LibraryController.this.fireStateChange();
                    }
                });

                CollectionManager manager = CollectionManager.get();
                manager.addShallowCollectionLoadListener(new Runnable() {
                    @Override
                    public void run() {
                        LibraryController.this.fireStateChange();
                    }
                });

                // Starts and at once ends a UI visit for every shallow collection, using a
                // listener that does nothing.
                final NoopCollectionViewListener dummyListener = new NoopCollectionViewListener();
                manager.startUiVisitForAllShallowCollections(dummyListener);
                manager.endUiVisit(dummyListener);
            }
        }, 500);
    }
}
