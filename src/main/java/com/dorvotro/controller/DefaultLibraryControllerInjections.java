/*
 * Assembles the production LibraryController by passing it nine model fetchers and six
 * state-change listeners, and maps LibraryControllerState values to the Activity classes that
 * display them. The library listener does most of the routing. On a state change it either starts
 * a new activity (with intent extras and an animation chosen from the order of the enum
 * constants), shows or updates a token-fetch loading overlay, starts the sign-in prompt, or
 * forwards the load state to the activity on screen. The other listeners pass their controller's
 * changes to the latest created FiveTabActivity or TocActivity. Each fetcher either calls
 * V2ApiModelFetching directly or first tries a cache read that rejects expired entries and falls
 * back to the network; freshness is answered from that same cache or reported as not fresh.
 */
package com.dorvotro.controller;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvotro.R;
import com.dorvotro.app.BzApp;
import com.dorvotro.models.auth.BzAuthSignInStep;
import com.dorvotro.models.auth.BzGatewayUrl;
import com.dorvotro.models.caching.AbstractModelCache;
import com.dorvotro.models.caching.V2ApiModelCaching;
import com.dorvotro.models.core.journal.Issue;
import com.dorvotro.models.core.journal.IssueId;
import com.dorvotro.models.core.journal.Journal;
import com.dorvotro.models.core.journal.JournalId;
import com.dorvotro.models.core.journal.JournalSubset;
import com.dorvotro.models.core.library.Library;
import com.dorvotro.models.core.library.LibraryId;
import com.dorvotro.models.core.library.LibraryJournalHoldings;
import com.dorvotro.models.core.library.LibraryList;
import com.dorvotro.models.core.library.LibraryLoginInfo;
import com.dorvotro.models.core.taxonomy.AbstractLibraryTaxonomyNode;
import com.dorvotro.models.core.taxonomy.LibraryTaxonomyNodeWithSubjects;
import com.dorvotro.models.crawling.ParsedCrawlSteps;
import com.dorvotro.models.v2api.V2ApiAccessToken;
import com.dorvotro.models.v2api.V2ApiAccessTokenFetcher;
import com.dorvotro.models.v2api.V2ApiArticlesPage;
import com.dorvotro.models.v2api.V2ApiIssuesPage;
import com.dorvotro.models.v2api.V2ApiModelFetching;
import com.dorvotro.utils.AndroidViewUtils;
import com.dorvotro.utils.Callback;
import com.dorvotro.utils.Threading;
import com.dorvotro.view.activities.AbstractFiveTabSubview;
import com.dorvotro.view.activities.BaseActivity;
import com.dorvotro.view.activities.EntryPointActivity;
import com.dorvotro.view.activities.FiveTabActivity;
import com.dorvotro.view.chooselibrary.ChooseLibraryActivity;
import com.dorvotro.view.chooselibrary.LibraryLoginActivity;
import com.dorvotro.view.crawling.ArticleViewingActivity;
import com.dorvotro.view.toc.TocActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Utilities that build up the default LibraryController that we want to use in a production setting.
 */
public final class DefaultLibraryControllerInjections {

    private DefaultLibraryControllerInjections() {
        // can't instantiate
    }

    /**
     * Builds a new controller on each call. The arguments are positional, so the nine fetchers and
     * then the six listeners must stay in the order the LibraryController constructor expects
     * them.
     */
    public static LibraryController newDefaultLibraryController() {
        return new LibraryController(
                newLibraryListFetcher(),
                newLoginInfoFetcher(),
                newV2ApiAccessTokenFetcher(),
                newLibraryFetcher(),
                newTaxonomyFetcher(),
                newJournalHoldingsFetcher(),
                newCrawlStepsFetcher(),
                newIssuesFetcher(),
                newIssuesArticleFetcher(),
                newLibraryStateListener(),
                newFiveTabStateListener(),
                newTaxonomyStateListener(),
                newMyArticlesStateListener(),
                newSettingsStateListener(),
                newTocStateListener()
        );
    }

    /**
     * Maps each screen state to the activity class that hosts it. Several states can share one
     * class: the three article states all use ArticleViewingActivity, and MODAL__RESETTING_CONTENT
     * stays on FiveTabActivity. The sign-in and token-fetch modals, and any constant not listed,
     * return null, and handleChangeToNewActivityIfNeeded treats null as "start no new activity".
     */
    public static Class<? extends BaseActivity> getActivityForStateElseNull(LibraryControllerState state) {
        switch (state) {
            // NOT_STARTED falls through to the loading case, so both states are hosted by
            // EntryPointActivity.
            case NOT_STARTED:
            case LIBRARY_LOADING_SCREEN:
                return EntryPointActivity.class;
            case CHOOSE_LIBRARY_SCREEN:
                return ChooseLibraryActivity.class;
            case LIBRARY_LOGIN_SCREEN:
                return LibraryLoginActivity.class;
            case FIVE_TAB_SCREEN:
                return FiveTabActivity.class;
            case ISSUE_TOC_SCREEN:
                return TocActivity.class;
            case ARTICLE_INTERSTITIAL_SCREEN:
                return ArticleViewingActivity.class;
            case ARTICLE_WEBVIEW_SCREEN:
                return ArticleViewingActivity.class;
            case ARTICLE_PDF_SCREEN:
                return ArticleViewingActivity.class;
            case MODAL__RESETTING_CONTENT:
                return FiveTabActivity.class;
            case MODAL__BZ_SIGN_IN_POPUP:
                return null;
            case MODAL__FETCHING_NEW_V2_API_TOKEN_DUE_TO_USER_SESSION_EXPIRATION_OR_RESET:
                return null;
            default:
                return null;
        }
    }

    /**
     * Reverse lookup of getActivityForStateElseNull. It scans every enum constant in declaration
     * order and keeps those whose mapped class is exactly the activity's runtime class, so a
     * subclass of a mapped activity matches nothing. For example, a FiveTabActivity yields
     * FIVE_TAB_SCREEN and MODAL__RESETTING_CONTENT, and an ArticleViewingActivity yields its three
     * article states.
     */
    public static List<LibraryControllerState> getStatesForActivity(Activity activity) {
        List<LibraryControllerState> states = new ArrayList<>();
        // Null and non-BaseActivity arguments get an empty list rather than null, so callers can
        // iterate over the result or call contains on it without a check.
        if (!(activity instanceof BaseActivity)) {
            return states;
        }
        for (LibraryControllerState tmpState : LibraryControllerState.values()) {
            Class<? extends BaseActivity> tmpStateAssociatedActivity = getActivityForStateElseNull(tmpState);
            Class<? extends Activity> argActivity = activity.getClass();
            // This compares Class references. States mapped to null never match, because
            // getClass() never returns null.
            if (tmpStateAssociatedActivity == argActivity) {
                states.add(tmpState);
            }
        }
        return states;
    }

    /**
     * The router for top-level library state. First, if the token-fetch state was just left, it
     * tears down that state's overlay. Then, if the enum state changed, it handles the new modal
     * or switches activity. If only the rest of the state changed, it either updates the token
     * overlay or forwards the load state to the activity that hosts the state.
     */
    private static StateChangeListener<LibraryControllerState> newLibraryStateListener() {
        return new StateChangeListener<LibraryControllerState>() {

            @Override
            public void onStateChange(ControllerState<LibraryControllerState> oldState, ControllerState<LibraryControllerState> newState) {
                // Every branch below needs a host activity. When none has been created yet the
                // whole change is ignored, including removal of the token overlay.
                Activity latestActivity = BzApp.get().getLatestCreatedActivity();

                if (latestActivity != null) {
                    if (oldState.enumState == LibraryControllerState.MODAL__FETCHING_NEW_V2_API_TOKEN_DUE_TO_USER_SESSION_EXPIRATION_OR_RESET &&
                            !(newState.enumState == LibraryControllerState.MODAL__FETCHING_NEW_V2_API_TOKEN_DUE_TO_USER_SESSION_EXPIRATION_OR_RESET)) {
                        // We left the token fetch state, so remove its loading modal
                        View existingTokenFetchLoadModalOrNull = latestActivity.findViewById(R.id.loading_modal_for_token_fetch);
                        // The overlay is found by the fixed id that handleChangeToModalState
                        // assigns, searched in the latest created activity. If no such view is
                        // there, nothing is removed.
                        if (existingTokenFetchLoadModalOrNull != null) {
                            AndroidViewUtils.removeFromParent(existingTokenFetchLoadModalOrNull);
                        }
                    }

                    // A changed enum state means a new screen or overlay. An unchanged one means
                    // only other parts of the state, such as loadState going from LOADING to
                    // LOAD_FAILED, have moved.
                    if (oldState.enumState != newState.enumState) {

                        // different screen, pop up, or one of the special modal state overlays
                        if (newState.enumState.isModalPopUp()) {
                            // Modal states never switch activities; they are shown on top of, or
                            // prompted from, the activity already on screen.
                            handleChangeToModalState(latestActivity, oldState, newState);
                        } else {
                            handleChangeToNewActivityIfNeeded(latestActivity, oldState, newState);
                        }

                        // If we just exited a modal in which content was being reset, tell the current FiveTabActivity to refresh relevant views
                        if (oldState.enumState.isModalPopUp() && oldState.enumState == LibraryControllerState.MODAL__RESETTING_CONTENT &&
                                latestActivity instanceof FiveTabActivity) {
                            ((FiveTabActivity) latestActivity).refreshUiThatDependsOnLibraryData();
                        }
                    } else {
                        // Staying in the token-fetch state is only a load-state update for the
                        // overlay already shown. The overlay is looked up in the latest activity
                        // other than the entry point, which is where handleChangeToModalState
                        // placed it.
                        if (oldState.enumState == LibraryControllerState.MODAL__FETCHING_NEW_V2_API_TOKEN_DUE_TO_USER_SESSION_EXPIRATION_OR_RESET &&
                                newState.enumState == LibraryControllerState.MODAL__FETCHING_NEW_V2_API_TOKEN_DUE_TO_USER_SESSION_EXPIRATION_OR_RESET) {
                            // Use the latest activity other than the entry point to show the modal.
                            Activity fetchingTokenDueToSessionExpirationModalDisplayActivity = BzApp.get().getLatestCreatedActivityExceptEntryPoint();
                            ViewGroup existingLoadModalOrNull = fetchingTokenDueToSessionExpirationModalDisplayActivity != null
                                    ? (ViewGroup) fetchingTokenDueToSessionExpirationModalDisplayActivity.findViewById(R.id.loading_modal_for_token_fetch)
                                    : null;

                            // If the overlay view was never added (for example, no non-entry
                            // activity existed when the state was entered), the update is dropped;
                            // no overlay is created here.
                            if (fetchingTokenDueToSessionExpirationModalDisplayActivity != null && existingLoadModalOrNull != null) {
                                handleTokenModalLoadStateChange(fetchingTokenDueToSessionExpirationModalDisplayActivity,
                                        existingLoadModalOrNull,
                                        newState.loadState);
                            }
                        } else {
                            // The target here is the latest created instance of the class that
                            // hosts the new state, not simply the latest activity. The forwarding
                            // method then delivers the state only if that activity hosts it.
                            forwardLibraryLoadStateChangeToCurrentActivity(getLatestCreatedActivity(newState.enumState), newState);
                        }
                    }
                }
            }

            // A refresh keeps the enum state, so it never navigates. Only three states react to
            // it, and each does so only when the latest activity is the matching class; refreshes
            // in any other state are ignored.
            @Override
            public void onRefresh() {

                ControllerState<LibraryControllerState> stateNow = LibraryController.get().state();
                if (stateNow.enumState == LibraryControllerState.ARTICLE_INTERSTITIAL_SCREEN) {

                    // Tell the ArticleViewingActivity to re-evaluate what to do based on the unchanged state.
                    Activity currentActivity = BzApp.get().getLatestCreatedActivity();
                    if (currentActivity instanceof ArticleViewingActivity) {
                        // simply refresh.
                        ArticleViewingActivity activity = (ArticleViewingActivity) currentActivity;
                        // Passing the same state as both old and new makes the article screen
                        // re-run its interstitial handling without any transition.
                        activity.switchState(LibraryControllerState.ARTICLE_INTERSTITIAL_SCREEN, LibraryControllerState.ARTICLE_INTERSTITIAL_SCREEN);
                    }

                } else if (stateNow.enumState == LibraryControllerState.FIVE_TAB_SCREEN) {

                    // don't need to move to a different screen, tell the current activity to refresh
                    Activity currentActivity = BzApp.get().getLatestCreatedActivity();
                    if (currentActivity != null && currentActivity instanceof FiveTabActivity) {
                        ((FiveTabActivity) currentActivity).onRefresh();
                    }

                } else if (stateNow.enumState == LibraryControllerState.LIBRARY_LOADING_SCREEN) {
                    // tell the current activity to refresh
                    Activity currentActivity = BzApp.get().getLatestCreatedActivity();
                    if (currentActivity != null && currentActivity instanceof EntryPointActivity) {
                        ((EntryPointActivity) currentActivity).onRefresh();
                    }
                }

            }
        };
    }

    /**
     * Prompts sign-in from the given activity only if at least one state it hosts allows BZ login.
     * The break ensures there is at most one prompt even when several hosted states allow it. The
     * outcome is reported to the controller's actions as success or failure, so the controller,
     * not this class, moves out of the popup state.
     */
    public static void handleChangeToBzSignInPopUp(Activity currentActivity) {

        List<LibraryControllerState> associatedStates = getStatesForActivity(currentActivity);
        for (LibraryControllerState nextAssociateddState : associatedStates) {
            if (nextAssociateddState.allowsBzLogin()) {
                // The gateway URL is read from the controller at the moment of prompting, not when
                // the state was entered.
                BzGatewayUrl gatewayUrl = LibraryController.get().bzSignInGatewayUrl();
                BzApp.get().getBzAuthManager().promptLogin(currentActivity, gatewayUrl, new Callback<BzAuthSignInStep>() {
                    @Override
                    public void onSuccess(BzAuthSignInStep result) {
                        LibraryController.get().actions().onBzSignInFromPopUpSuccess(result);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        LibraryController.get().actions().onBzSignInFromPopUpFailure(e);
                    }
                });
                break;
            }
        }
    }

    /**
     * Handles entry into each of the three modal states; oldState is not consulted. The
     * resetting-content modal is handed to FiveTabActivity's own load-state handling and is
     * ignored on any other activity.
     */
    private static void handleChangeToModalState(
            Activity currentActivity,
            ControllerState<LibraryControllerState> oldState,
            ControllerState<LibraryControllerState> newState) {
        if (newState.enumState == LibraryControllerState.MODAL__BZ_SIGN_IN_POPUP) {
            handleChangeToBzSignInPopUp(currentActivity);
        } else if (newState.enumState == LibraryControllerState.MODAL__RESETTING_CONTENT) {
            if (currentActivity != null && currentActivity instanceof FiveTabActivity) {
                ((FiveTabActivity) currentActivity).onLoadStateChange(newState);
            }
        } else if (newState.enumState == LibraryControllerState.MODAL__FETCHING_NEW_V2_API_TOKEN_DUE_TO_USER_SESSION_EXPIRATION_OR_RESET) {
            // Use the latest activity other than the entry point to show the modal.
            Activity fetchingTokenDueToSessionExpirationModalDisplayActivity = BzApp.get().getLatestCreatedActivityExceptEntryPoint();

            // The token overlay is created at most once per host activity. Its fixed id doubles as
            // a marker, so entering the state again reuses the existing view instead of stacking a
            // second overlay. With no eligible activity, nothing is shown.
            if (fetchingTokenDueToSessionExpirationModalDisplayActivity != null) {
                View existingLoadModalOrNull = fetchingTokenDueToSessionExpirationModalDisplayActivity.findViewById(R.id.loading_modal_for_token_fetch);
                if (existingLoadModalOrNull == null) {
                    LayoutInflater inflater = fetchingTokenDueToSessionExpirationModalDisplayActivity.getLayoutInflater();
                    // The view is inflated without a parent and then attached by addContentView
                    // with MATCH_PARENT in both directions, so it covers the whole content area
                    // above the existing layout.
                    final View loadingModalView = inflater.inflate(R.layout.loading_modal, null);
                    loadingModalView.setId(R.id.loading_modal_for_token_fetch); // important to use same ID for lookup later
                    fetchingTokenDueToSessionExpirationModalDisplayActivity.addContentView(loadingModalView,
                            new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    existingLoadModalOrNull = loadingModalView;
                }

                // Both the new and the reused overlay get their content from the load state here,
                // so re-entering the state refreshes the message.
                handleTokenModalLoadStateChange(fetchingTokenDueToSessionExpirationModalDisplayActivity,
                        existingLoadModalOrNull,
                        newState.loadState);

            }
        }
    }


    /**
     * Maps the load state to overlay content. LOADING shows the session-expired wait message, and
     * LOAD_FAILED shows an error whose retry asks the controller to reload failed fetchers. Any
     * other load state leaves the overlay as it is; only the library listener removes it, once the
     * state is left.
     */
    private static void handleTokenModalLoadStateChange(Activity fetchingTokenDueToSessionExpirationModalDisplayActivity, final View loadingModalView, LoadState loadState) {
        if (loadState == LoadState.LOADING) {
            AndroidViewUtils.showLoadingModal(loadingModalView, fetchingTokenDueToSessionExpirationModalDisplayActivity.getString(R.string.session_has_expired_please_wait));
        } else if (loadState == LoadState.LOAD_FAILED) {
            AndroidViewUtils.showLoadingModalError(loadingModalView, R.string.problem_reactivating_session, new Runnable() {
                @Override
                public void run() {
                    LibraryController.get().actions().reloadAnyFailedFetchers();
                }
            });
        }
    }

    /**
     * Starts the activity that hosts the new state when its class differs from the current
     * activity's class. Otherwise it keeps the current activity, and either lets
     * ArticleViewingActivity switch among its article states or forwards the load state. A null
     * mapping, as for the modal states, always takes the path that keeps the current activity.
     */
    public static void handleChangeToNewActivityIfNeeded(Activity currentActivity, ControllerState<LibraryControllerState> oldState, ControllerState<LibraryControllerState> newState) {
        Class<? extends BaseActivity> activityForNewState = getActivityForStateElseNull(newState.enumState);
        // Open a new screen if the new state belongs to a different activity than the current one.
        if (activityForNewState != null && currentActivity.getClass() != activityForNewState) {

            Intent intent = new Intent(currentActivity, activityForNewState);

            // The current activity is finished when leaving the entry point, when moving backward
            // in enum declaration order, or when leaving the login screen. For example, going from
            // ordinal 6 to ordinal 3 is backward, so the old screen is finished and slides out to
            // the right. Going from 3 to 6 keeps it in the back stack and slides it left, unless
            // it is the login screen or the entry point.
            boolean closeCurrentActivity = (currentActivity instanceof EntryPointActivity) ||
                    (oldState.enumState.ordinal() > newState.enumState.ordinal()) ||
                    (oldState.enumState == LibraryControllerState.LIBRARY_LOGIN_SCREEN);

            if (activityForNewState == LibraryLoginActivity.class) {
                // Reaching the login screen from a later state means the user has been through it
                // before, so the privacy-policy extra is set to false. Moving forward into login
                // leaves the extra unset.
                boolean movingBackward = oldState.enumState.ordinal() > newState.enumState.ordinal();
                if (movingBackward) {
                    // the privacy policy has already been shown
                    intent.putExtra("SHOW_PRIVACY_POLICY", false);
                }
            } else if (activityForNewState == EntryPointActivity.class) {

                // going back to the entry point.
                intent.putExtra("OPENED_DUE_TO_STATE_CHANGE", true);
            } else if (activityForNewState == ChooseLibraryActivity.class) {
                // Coming back from past the login screen, tell the activity to clear the search input
                if (oldState.enumState.ordinal() > LibraryControllerState.LIBRARY_LOGIN_SCREEN.ordinal()) {
                    // Set only when the old state is declared after LIBRARY_LOGIN_SCREEN;
                    // returning from the login screen itself does not set the extra.
                    intent.putExtra("clear_search", true);
                }
            }

            // The new activity is started before the old one is finished, and the transition
            // override below must come after these calls to apply to this transition.
            currentActivity.startActivity(intent);

            // Leaving the entry point always uses the pop animation, whatever the ordinals.
            boolean popOverNewScreen = currentActivity instanceof EntryPointActivity;

            if (currentActivity instanceof FiveTabActivity) {
                // likely going to a special activity that isn't in the five tabs, so this is required
                AbstractFiveTabSubview subview = ((FiveTabActivity) currentActivity).getTabSubviewOrNull(FiveTabController.get().state().enumState);
                // getTabSubviewOrNull can return null for the current five-tab state, in which
                // case no subview is notified.
                if (subview != null) {
                    subview.baseOnHidden();
                }
            }

            if (closeCurrentActivity) {
                // Finishing is decided before the intent is sent, so the extras and the finish
                // step both use the same old and new states.
                currentActivity.finish();
            }

            if (popOverNewScreen) {
                animateExitingActivityAsPopOut(currentActivity);
            } else {
                // Outside the entry-point case, direction follows enum order: a higher new ordinal
                // slides left, anything else slides right.
                if (newState.enumState.ordinal() > oldState.enumState.ordinal()) {
                    animateExitingActivityToTheLeft(currentActivity);
                } else {
                    animateExitingActivityToTheRight(currentActivity);
                }
            }

        } else {

            // Only article-related transitions go to ArticleViewingActivity as a state switch,
            // because its three states share one activity. Any other change on the same activity
            // is treated as a load-state update.
            if (currentActivity != null && currentActivity instanceof ArticleViewingActivity && newState.enumState.isArticleRelated()) {
                ArticleViewingActivity activity = (ArticleViewingActivity) currentActivity;
                activity.switchState(oldState.enumState, newState.enumState);

            } else {

                // tell current activity we're on the same one, but state has changed
                forwardLibraryLoadStateChangeToCurrentActivity(currentActivity, newState);
            }
        }
    }

    private static void animateExitingActivityToTheLeft(Activity activity) {
        // Animation pair used for a forward move; it replaces the default window transition for
        // the start or finish just issued.
        activity.overridePendingTransition(R.anim.activity_right_left_in, R.anim.activity_right_left_out);
    }

    private static void animateExitingActivityToTheRight(Activity activity) {
        // Animation pair used when the new state's ordinal is not higher than the old one.
        activity.overridePendingTransition(R.anim.activity_left_right_in, R.anim.activity_left_right_out);
    }

    private static void animateExitingActivityAsPopOut(Activity activity) {
        // Pop-style animation pair, used when leaving the entry point and for the TOC's bookshelf
        // round trip.
        activity.overridePendingTransition(R.anim.popover_animate_in, R.anim.popover_animate_out);
    }

    /**
     * Forwards five-tab state changes only when the latest activity is a FiveTabActivity. If
     * another screen is on top, the change is dropped, not queued.
     */
    private static StateChangeListener<FiveTabControllerState> newFiveTabStateListener() {
        return new StateChangeListener<FiveTabControllerState>() {
            @Override
            public void onStateChange(ControllerState<FiveTabControllerState> oldState, ControllerState<FiveTabControllerState> newState) {
                Activity activity = BzApp.get().getLatestCreatedActivity();

                if (activity != null && activity instanceof FiveTabActivity) {
                    FiveTabActivity fiveTabActivity = (FiveTabActivity) activity;
                    fiveTabActivity.onFiveTabStateChange(oldState, newState);
                }
            }

            @Override
            public void onRefresh() {
            }
        };
    }

    /**
     * Resolves the hosting class for a state and asks BzApp for its latest created instance. For
     * modal states the class passed is null.
     */
    private static Activity getLatestCreatedActivity(LibraryControllerState state) {
        Class<? extends BaseActivity> expectedActivity = getActivityForStateElseNull(state);
        return BzApp.get().getLatestCreatedActivity(expectedActivity);
    }

    /**
     * Besides forwarding taxonomy state changes, this listener treats a refresh as a change in
     * taxonomy search or contents, which FiveTabActivity handles through a separate method.
     */
    private static StateChangeListener<TaxonomyControllerState> newTaxonomyStateListener() {
        return new StateChangeListener<TaxonomyControllerState>() {
            @Override
            public void onStateChange(ControllerState<TaxonomyControllerState> oldState, ControllerState<TaxonomyControllerState> newState) {
                Activity activity = BzApp.get().getLatestCreatedActivity();

                if (activity != null && activity instanceof FiveTabActivity) {
                    FiveTabActivity fiveTabActivity = (FiveTabActivity) activity;
                    fiveTabActivity.onTaxonomyStateChange(oldState, newState);
                }
            }

            @Override
            public void onRefresh() {
                Activity activity = BzApp.get().getLatestCreatedActivity();

                if (activity != null && activity instanceof FiveTabActivity) {
                    FiveTabActivity fiveTabActivity = (FiveTabActivity) activity;
                    fiveTabActivity.onTaxonomySearchOrContentsChanged();
                }
            }
        };
    }

    /**
     * Same forwarding as the five-tab listener, for My Articles state; refresh does nothing.
     */
    private static StateChangeListener<MyArticlesControllerState> newMyArticlesStateListener() {
        return new StateChangeListener<MyArticlesControllerState>() {
            @Override
            public void onStateChange(ControllerState<MyArticlesControllerState> oldState, ControllerState<MyArticlesControllerState> newState) {
                Activity activity = BzApp.get().getLatestCreatedActivity();

                if (activity != null && activity instanceof FiveTabActivity) {
                    FiveTabActivity fiveTabActivity = (FiveTabActivity) activity;
                    fiveTabActivity.onMyArticlesStateChange(oldState, newState);
                }
            }

            @Override
            public void onRefresh() {
            }
        };
    }

    /**
     * Same forwarding for settings state; changes are dropped when FiveTabActivity is not the
     * latest activity.
     */
    private static StateChangeListener<SettingsControllerState> newSettingsStateListener() {
        return new StateChangeListener<SettingsControllerState>() {
            @Override
            public void onStateChange(ControllerState<SettingsControllerState> oldState, ControllerState<SettingsControllerState> newState) {
                Activity activity = BzApp.get().getLatestCreatedActivity();

                if (activity != null && activity instanceof FiveTabActivity) {
                    FiveTabActivity fiveTabActivity = (FiveTabActivity) activity;
                    fiveTabActivity.onSettingsStateChange(oldState, newState);
                }
            }

            @Override
            public void onRefresh() {
            }
        };
    }

    /**
     * TOC changes are acted on only while the library controller is on ISSUE_TOC_SCREEN. Entering
     * ADDING_TO_BOOKSHELF opens FiveTabActivity over the TOC without finishing it. Leaving that
     * state while FiveTabActivity is on top starts a TocActivity again. Every other change goes to
     * the TocActivity.
     */
    private static StateChangeListener<TocControllerState> newTocStateListener() {
        return new StateChangeListener<TocControllerState>() {
            @Override
            public void onStateChange(ControllerState<TocControllerState> oldState, ControllerState<TocControllerState> newState) {
                Activity activity = BzApp.get().getLatestCreatedActivity();

                LibraryControllerState currentLibraryState = LibraryController.get().state().enumState;
                // The library state is checked before the activity type, so a TOC change that
                // arrives after the user has left the TOC screen does nothing, even if a
                // TocActivity is still the latest activity.
                if (!(currentLibraryState == LibraryControllerState.ISSUE_TOC_SCREEN)) {
                    return;
                }

                if (activity != null && activity instanceof TocActivity) {
                    TocActivity tocActivity = (TocActivity) activity;

                    if (newState.enumState == TocControllerState.ADDING_TO_BOOKSHELF) {
                        activity.startActivity(new Intent(activity, FiveTabActivity.class));
                        animateExitingActivityAsPopOut(tocActivity);
                    } else {
                        tocActivity.onTocStateChange(oldState, newState);
                    }

                } else if (activity != null && activity instanceof FiveTabActivity) {
                    // Only the exit from ADDING_TO_BOOKSHELF matters here; other TOC changes that
                    // arrive while FiveTabActivity is on top are ignored.
                    if (oldState.enumState == TocControllerState.ADDING_TO_BOOKSHELF) {
                        activity.startActivity(new Intent(activity, TocActivity.class));
                        animateExitingActivityAsPopOut(activity);
                    }
                }
            }

            @Override
            public void onRefresh() {
            }
        };
    }

    /**
     * Delivers the load state only to a BaseActivity that hosts the new enum state, so an activity
     * left on top after the controller moved elsewhere does not receive another screen's load
     * state. A null activity fails the instanceof test, and nothing happens.
     */
    public static void forwardLibraryLoadStateChangeToCurrentActivity(Activity currentActivity, ControllerState<LibraryControllerState> newState) {
        if (currentActivity instanceof BaseActivity && getStatesForActivity(currentActivity).contains(newState.enumState)) {
            ((BaseActivity) currentActivity).onLoadStateChange(newState);
        }
    }

    /**
     * Answers "not fresh" by posting the result to the main thread, so the callback runs after the
     * caller returns rather than inside its stack.
     */
    private static void fireCallbackWithNotFresh(final Callback<Boolean> freshOrNot) {
        Threading.postToMain(new Runnable() {
            @Override
            public void run() {
                freshOrNot.onSuccess(false);
            }
        });
    }

    /**
     * The library list is not tied to a library: the id and the network-or-cache flag are both
     * ignored, and each fetch calls the network fetch.
     */
    private static LibraryModelFetcher<LibraryId, LibraryList> newLibraryListFetcher() {
        return new LibraryModelFetcher<LibraryId, LibraryList>() {

            @Override
            protected void fetchWithoutSideEffects(LibraryId argUnused, boolean argEither, Callback<LibraryList> callback) {
                V2ApiModelFetching.fetchLibraryList(callback);
            }

            @Override
            protected void checkIsFresh(LibraryId argUnused, Callback<Boolean> freshOrNot) {
                fireCallbackWithNotFresh(freshOrNot);
            }

            @Override
            protected LibraryList newEmptyModelInstance() {
                return LibraryList.newEmptyInstance();
            }

            // Returns a separate fetcher object built by the same factory; the anonymous class
            // holds no fields of its own.
            @Override
            protected LibraryModelFetcher<LibraryId, LibraryList> newInstance() {
                return newLibraryListFetcher();
            }
        };
    }

    private static LibraryModelFetcher<LibraryId, LibraryLoginInfo> newLoginInfoFetcher() {
        return new LibraryModelFetcher<LibraryId, LibraryLoginInfo>() {
            @Override
            protected void fetchWithoutSideEffects(LibraryId libraryId, boolean argEither, Callback<LibraryLoginInfo> callback) {
                // The LibraryId is converted to its int form for the API call; the
                // network-or-cache flag is ignored.
                V2ApiModelFetching.fetchLibraryLoginInfo(libraryId.toInt(), callback);
            }

            @Override
            protected void checkIsFresh(LibraryId argUnused, Callback<Boolean> freshOrNot) {
                fireCallbackWithNotFresh(freshOrNot);
            }

            @Override
            protected LibraryLoginInfo newEmptyModelInstance() {
                return LibraryLoginInfo.newEmptyInstance();
            }

            @Override
            protected LibraryModelFetcher<LibraryId, LibraryLoginInfo> newInstance() {
                return newLoginInfoFetcher();
            }
        };
    }

    private static LibraryModelFetcher<LibraryId, V2ApiAccessToken> newV2ApiAccessTokenFetcher() {
        return new LibraryModelFetcher<LibraryId, V2ApiAccessToken>() {
            @Override
            protected void fetchWithoutSideEffects(LibraryId libraryId, boolean argEither, Callback<V2ApiAccessToken> callback) {
                // The token comes from the shared V2ApiAccessTokenFetcher for the current library,
                // so the libraryId passed in is not used.
                V2ApiAccessTokenFetcher.get().getTokenForCurrentLibraryAsync(callback);
            }

            @Override
            protected void checkIsFresh(LibraryId argLibraryId, Callback<Boolean> freshOrNot) {
                fireCallbackWithNotFresh(freshOrNot);
            }

            @Override
            protected V2ApiAccessToken newEmptyModelInstance() {
                return V2ApiAccessToken.newEmptyInstance();
            }

            @Override
            protected LibraryModelFetcher<LibraryId, V2ApiAccessToken> newInstance() {
                return newV2ApiAccessTokenFetcher();
            }
        };
    }

    private static LibraryModelFetcher<LibraryId, Library> newLibraryFetcher() {
        return new LibraryModelFetcher<LibraryId, Library>() {

            // When fromNetworkElseCache is false, a cache hit that has not expired is returned
            // directly. An expired entry or any cache failure falls back to the network fetch with
            // the same callback, so the caller hears from only one source per call.
            @Override
            protected void fetchWithoutSideEffects(LibraryId libraryId, boolean fromNetworkElseCache, final Callback<Library> callback) {
                if (fromNetworkElseCache) {
                    V2ApiModelFetching.fetchTopLevelLibraryData(libraryId.toInt(), callback);
                } else {
                    V2ApiModelCaching.readTopLevelLibraryDataFromCache(
                            libraryId.toInt(),
                            AbstractModelCache.ExpirationMode.DO_NOT_USE_EXPIRED_CACHE_HIT, new Callback<Library>() {
                                @Override
                                public void onSuccess(Library result) {
                                    callback.onSuccess(result);
                                }

                                @Override
                                public void onFailure(Throwable e) {
                                    // stale hit
                                    V2ApiModelFetching.fetchTopLevelLibraryData(libraryId.toInt(), callback);
                                }
                            });
                }
            }

            // Freshness is exactly whether a cache read that rejects expired entries succeeds. The
            // cached Library is discarded, and the answer always goes through onSuccess, with true
            // or false.
            @Override
            protected void checkIsFresh(LibraryId libraryId, final Callback<Boolean> freshOrNot) {
                V2ApiModelCaching.readTopLevelLibraryDataFromCache(
                        libraryId.toInt(),
                        AbstractModelCache.ExpirationMode.DO_NOT_USE_EXPIRED_CACHE_HIT,
                        new Callback<Library>() {
                            @Override
                            public void onSuccess(Library result) {
                                freshOrNot.onSuccess(true);
                            }

                            @Override
                            public void onFailure(Throwable e) {
                                freshOrNot.onSuccess(false);
                            }
                        });
            }

            @Override
            protected Library newEmptyModelInstance() {
                return Library.newEmptyInstance();
            }


            @Override
            protected LibraryModelFetcher<LibraryId, Library> newInstance() {
                return newLibraryFetcher();
            }
        };
    }

    /**
     * Same cache-then-network pattern as the library fetcher, applied to the library's taxonomy
     * tree.
     */
    private static LibraryModelFetcher<LibraryId, AbstractLibraryTaxonomyNode> newTaxonomyFetcher() {
        return new LibraryModelFetcher<LibraryId, AbstractLibraryTaxonomyNode>() {

            @Override
            protected void fetchWithoutSideEffects(LibraryId libraryId, boolean fromNetworkElseCache, final Callback<AbstractLibraryTaxonomyNode> callback) {
                if (fromNetworkElseCache) {
                    V2ApiModelFetching.fetchLibraryTaxonomy(libraryId.toInt(), callback);
                } else {
                    V2ApiModelCaching.readTaxonomyFromCache(
                            libraryId.toInt(),
                            AbstractModelCache.ExpirationMode.DO_NOT_USE_EXPIRED_CACHE_HIT,
                            new Callback<AbstractLibraryTaxonomyNode>() {

                                @Override
                                public void onSuccess(AbstractLibraryTaxonomyNode result) {
                                    callback.onSuccess(result);
                                }

                                @Override
                                public void onFailure(Throwable e) {
                                    // stale cache hit or cache exception
                                    V2ApiModelFetching.fetchLibraryTaxonomy(libraryId.toInt(), callback);
                                }
                            }
                    );
                }
            }

            @Override
            protected void checkIsFresh(LibraryId libraryId, final Callback<Boolean> freshOrNot) {
                V2ApiModelCaching.readTaxonomyFromCache(
                        libraryId.toInt(),
                        AbstractModelCache.ExpirationMode.DO_NOT_USE_EXPIRED_CACHE_HIT,
                        new Callback<AbstractLibraryTaxonomyNode>() {
                            @Override
                            public void onSuccess(AbstractLibraryTaxonomyNode result) {
                                freshOrNot.onSuccess(true);
                            }

                            @Override
                            public void onFailure(Throwable e) {
                                freshOrNot.onSuccess(false);
                            }
                        }
                );
            }

            @Override
            protected AbstractLibraryTaxonomyNode newEmptyModelInstance() {
                // The empty model is a shared constant rather than a new instance per call.
                return LibraryTaxonomyNodeWithSubjects.EMPTY;
            }


            @Override
            protected LibraryModelFetcher<LibraryId, AbstractLibraryTaxonomyNode> newInstance() {
                return newTaxonomyFetcher();
            }
        };
    }

    /**
     * Same cache-then-network pattern again, for the library's journal holdings.
     */
    private static LibraryModelFetcher<LibraryId, LibraryJournalHoldings> newJournalHoldingsFetcher() {
        return new LibraryModelFetcher<LibraryId, LibraryJournalHoldings>() {

            @Override
            protected void fetchWithoutSideEffects(LibraryId libraryId, boolean fromNetworkElseCache, final Callback<LibraryJournalHoldings> callback) {

                if (fromNetworkElseCache) {
                    V2ApiModelFetching.fetchLibraryJournalHoldings(libraryId.toInt(), callback);
                } else {
                    V2ApiModelCaching.readJournalHoldingsFromCache(
                            libraryId.toInt(),
                            AbstractModelCache.ExpirationMode.DO_NOT_USE_EXPIRED_CACHE_HIT,
                            new Callback<LibraryJournalHoldings>() {
                                @Override
                                public void onSuccess(LibraryJournalHoldings result) {
                                    callback.onSuccess(result);
                                }

                                @Override
                                public void onFailure(Throwable e) {
                                    // stale cache hit or cache exception
                                    V2ApiModelFetching.fetchLibraryJournalHoldings(libraryId.toInt(), callback);
                                }
                            }
                    );
                }
            }

            @Override
            protected void checkIsFresh(LibraryId libraryId, final Callback<Boolean> freshOrNot) {
                V2ApiModelCaching.readJournalHoldingsFromCache(
                        libraryId.toInt(),
                        AbstractModelCache.ExpirationMode.DO_NOT_USE_EXPIRED_CACHE_HIT,
                        new Callback<LibraryJournalHoldings>() {
                            @Override
                            public void onSuccess(LibraryJournalHoldings result) {
                                freshOrNot.onSuccess(true);
                            }

                            @Override
                            public void onFailure(Throwable e) {
                                freshOrNot.onSuccess(false);
                            }
                        }
                );
            }

            @Override
            protected LibraryJournalHoldings newEmptyModelInstance() {
                return LibraryJournalHoldings.newEmptyInstance();
            }


            @Override
            protected LibraryModelFetcher<LibraryId, LibraryJournalHoldings> newInstance() {
                return newJournalHoldingsFetcher();
            }
        };
    }

    /**
     * Crawl steps always come from the network and are always reported as not fresh; the flag is
     * ignored.
     */
    private static LibraryModelFetcher<LibraryId, ParsedCrawlSteps> newCrawlStepsFetcher() {
        return new LibraryModelFetcher<LibraryId, ParsedCrawlSteps>() {

            @Override
            protected void fetchWithoutSideEffects(LibraryId libraryId, boolean argEither, Callback<ParsedCrawlSteps> callback) {
                V2ApiModelFetching.fetchCrawlSteps(libraryId.toInt(), callback);
            }

            @Override
            protected void checkIsFresh(LibraryId argUnused, Callback<Boolean> freshOrNot) {
                fireCallbackWithNotFresh(freshOrNot);
            }

            @Override
            protected ParsedCrawlSteps newEmptyModelInstance() {
                return ParsedCrawlSteps.EMPTY;
            }

            @Override
            protected LibraryModelFetcher<LibraryId, ParsedCrawlSteps> newInstance() {
                return newCrawlStepsFetcher();
            }
        };
    }

    /**
     * Keyed by JournalId. The holdings may hold only a JournalSubset, but issues need a full
     * Journal. A subset therefore triggers a journal fetch first, and the fetched Journal replaces
     * the chosen journal in the controller before issues are requested. If the journal fetch
     * fails, the error goes to the caller and no issues are requested.
     */
    private static LibraryModelFetcher<JournalId, V2ApiIssuesPage> newIssuesFetcher() {
        return new LibraryModelFetcher<JournalId, V2ApiIssuesPage>() {

            @Override
            protected void fetchWithoutSideEffects(final JournalId journalId, boolean argEither, final Callback<V2ApiIssuesPage> controllerCallback) {
                JournalSubset journal = LibraryController.get().holdings().getJournalByIdOrNull(journalId);
                if (journal instanceof Journal) {
                    fetchIssueList((Journal) journal, controllerCallback);
                } else {
                    V2ApiModelFetching.fetchJournal(journalId, new Callback<Journal>() {
                        @Override
                        public void onSuccess(Journal journal) {
                            LibraryController.get().actions().upgradeChosenJournal(journal);
                            fetchIssueList(journal, controllerCallback);
                        }

                        @Override
                        public void onFailure(Throwable e) {
                            controllerCallback.onFailure(e);
                        }
                    });

                }
            }

            // Runs two requests in sequence: the articles in press go into a synthetic issue, then
            // the real issue list is fetched and receives that synthetic issue too. Only the
            // second request reports to the caller's callback. A failure of the first is
            // swallowed, and the list is then fetched with the synthetic issue lacking its
            // articles page.
            private void fetchIssueList(final Journal journal, final Callback<V2ApiIssuesPage> controllerCallback) {
                // The library id is read once from the controller, so both requests use the same
                // value even if the controller changes in between.
                final int libraryId = LibraryController.get().libraryId();

                // First we fetch the articles in press into an artificial issue
                final Issue aipIssue = Issue.newAipIssue(BzApp.get(), journal);
                V2ApiModelFetching.fetchIssueArticles(libraryId, aipIssue, new Callback<V2ApiArticlesPage>() {
                    @Override
                    public void onSuccess(V2ApiArticlesPage result) {
                        // The page is appended before the issue list is requested, so the list
                        // request sees the synthetic issue already filled.
                        aipIssue.appendPage(result);

                        // Then we fetch the list of the real issues.
                        V2ApiModelFetching.fetchIssueList(libraryId, aipIssue, journal, controllerCallback);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        // still fetch the real issues if the articles in press could not be fetched
                        V2ApiModelFetching.fetchIssueList(libraryId, aipIssue, journal, controllerCallback);
                    }
                });


            }

            @Override
            protected void checkIsFresh(JournalId journalId, final Callback<Boolean> freshOrNot) {
                fireCallbackWithNotFresh(freshOrNot);
            }

            @Override
            protected V2ApiIssuesPage newEmptyModelInstance() {
                return V2ApiIssuesPage.EMPTY;
            }


            @Override
            protected LibraryModelFetcher<JournalId, V2ApiIssuesPage> newInstance() {
                return newIssuesFetcher();
            }
        };
    }

    private static LibraryModelFetcher<IssueId, V2ApiArticlesPage> newIssuesArticleFetcher() {
        return new LibraryModelFetcher<IssueId, V2ApiArticlesPage>() {

            @Override
            protected void fetchWithoutSideEffects(final IssueId issueId, boolean argEither, final Callback<V2ApiArticlesPage> controllerCallback) {
                // The issue is looked up in TocController's current issues page, so this fetcher
                // relies on that page having been loaded and containing the given IssueId.
                Issue issue = TocController.get().issuesPage().getIssueById(issueId);
                V2ApiModelFetching.fetchIssueArticles(LibraryController.get().libraryId(), issue, controllerCallback);
            }

            @Override
            protected void checkIsFresh(IssueId issueId, final Callback<Boolean> freshOrNot) {
                // Issue articles are never reported fresh, so freshness checks always point to a
                // refetch.
                fireCallbackWithNotFresh(freshOrNot);
            }

            @Override
            protected V2ApiArticlesPage newEmptyModelInstance() {
                return V2ApiArticlesPage.EMPTY;
            }


            @Override
            protected LibraryModelFetcher<IssueId, V2ApiArticlesPage> newInstance() {
                return newIssuesArticleFetcher();
            }
        };
    }
}
