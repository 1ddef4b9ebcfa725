/*
 * User actions on the Settings tab. Most actions are routed through the five-tab controller's
 * runIfOnSettingsTab, and support actions also require the SUPPORT screen; a rejected action calls
 * onIllegalAction. Accepted actions change settings, library or cache state and then fire a state
 * change or exit the library.
 */
package com.dorvotro.controller;

import android.content.SharedPreferences;

import com.dorvotro.app.ApiEnvInfo;
import com.dorvotro.app.BzApp;
import com.dorvotro.app.GlobalState;
import com.dorvotro.models.caching.V2ApiModelCaching;
import com.dorvotro.models.collection.CollectionManager;
import com.dorvotro.utils.WebViewUtils;
import com.squareup.picasso.Picasso;

import org.apache.commons.lang.StringUtils;

public class SettingsControllerActions extends AbstractControllerActions<SettingsController> {

    SettingsControllerActions(SettingsController controller) {
        super(controller);
    }

    public void explicitSignOutFromBzAccount() {
        mController.parentController().actions().runIfOnSettingsTab(new Runnable() {
            @Override
            public void run() {
                final LibraryController libControl = mController.parentController().parentController();
                // When the library requires a BZ account, signing out exits to the library login;
                // otherwise the user is signed out in place and a state change is fired.
                if (libControl.library().requiresBzAccount()) {
                    libControl.actions().exitLibrary(LibraryControllerActions.LibraryExitMode.TO_LIBRARY_LOGIN);
                } else {
                    libControl.onHardBzAuthSignOut();
                    libControl.fireStateChange();
                }
            }
        });
    }

    public void pushSettingsSubstate(final SettingsControllerState state) {
        // MAIN cannot be pushed because it is the base screen back() returns to; it is rejected
        // without checking the tab.
        if (state != SettingsControllerState.MAIN) {
            mController.parentController().actions().runIfOnSettingsTab(new Runnable() {
                @Override
                public void run() {
                    mController.setState(state);
                    mController.fireStateChange();
                }
            });
        } else {
            onIllegalAction();
        }

    }

    public void changeApiServer(ApiEnvInfo apiEnvInfo) {
        changeApiServer(apiEnvInfo, "");
    }

    /**
     * Stores the environment key, and the custom URL only when overrideUrl is non-empty, so a
     * stored custom URL otherwise stays as it was; apply() writes asynchronously. The library is
     * then exited to the list.
     */
    private void changeApiServer(final ApiEnvInfo apiEnvInfo, final String overrideUrl) {
        mController.parentController().actions().runIfOnSettingsTab(new Runnable() {
            @Override
            public void run() {

                SharedPreferences.Editor editor = BzApp.get().getSharedPreferences().edit();

                editor.putString("API_ENV", apiEnvInfo.key());
                if (StringUtils.isNotEmpty(overrideUrl)) {
                    editor.putString("API_ENV__CUSTOM_URL", overrideUrl);
                }
                editor.apply();

                LibraryController.get().actions().exitLibrary(LibraryControllerActions.LibraryExitMode.TO_LIBRARY_LIST);
            }
        });
    }

    /**
     * Returns whether the back press was consumed: MAIN passes it on, and a second-level screen
     * returns to MAIN and notifies listeners.
     */
    boolean back() {
        if (mController.state().enumState == SettingsControllerState.MAIN) {
            return false;
        }
        if (mController.state().enumState.isSecondLevelState()) {
            mController.setState(SettingsControllerState.MAIN);
            mController.fireStateChange();
            return true;
        }
        return false;
    }

    private void runIfOnSupportTab(final Runnable runnable) {
        mController.parentController().actions().runIfOnSettingsTab(new Runnable() {
            @Override
            public void run() {
                if (mController.state().enumState == SettingsControllerState.SUPPORT) {
                    runnable.run();
                } else {
                    onIllegalAction();
                }
            }
        });
    }

    public void resetUserData() {
        runIfOnSupportTab(new Runnable() {
            @Override
            public void run() {
                LibraryController libCntrlr = mController.parentController().parentController();
                // Signs the user out first, then requests a fresh access token.
                libCntrlr.onHardBzAuthSignOut();
                libCntrlr.fetchNewV2ApiAccessTokenDueToExpiredOrResetUserSession();
            }
        });
    }

    public void resetLibraryContent() {
        runIfOnSupportTab(new Runnable() {
            @Override
            public void run() {
                // Caches are cleared first, then every fetcher except the access-token one is
                // reset, the taxonomy search is cancelled, and the library refetch starts before
                // the state change fires.
                clearAllCachedContent();
                LibraryController libCntrlr = mController.parentController().parentController();
                libCntrlr.resetAllFetchersExcept(libCntrlr.v2ApiAccessTokenFetcher());
                TaxonomyController.get().cancelSearchRoutineAndClearBackStack();
                mController.refetchLibraryDataAssumingLibraryIsAlreadyEntered();
                mController.fireStateChange();
            }
        });
    }

    void clearAllCachedContent() {
        BzApp app = BzApp.get();
        // Both URLs are built with the current cache buster before generateNewCacheBuster runs, so
        // Picasso invalidates the URLs requested so far.
        String libraryLogoUrl = GlobalState.urlWithCacheBuster(LibraryController.get().library().logo);
        String customBgImageUrl = GlobalState.urlWithCacheBuster(LibraryController.get().library().customBgImageUrl);
        Picasso.get().invalidate(libraryLogoUrl);
        Picasso.get().invalidate(customBgImageUrl);
        app.getCrawlJobQueue().cancelAll();
        CollectionManager.get().appDelegate().clearMetadataCache();
        WebViewUtils.clearCookies(app);
        WebViewUtils.clearCache(app);
        CollectionManager.get().garbageCollectDeepCollections();
        GlobalState.generateNewCacheBuster();
        V2ApiModelCaching.clearEntireCache();
    }

    public void changeLibrary() {
        mController.parentController().actions().runIfOnSettingsTab(new Runnable() {
            @Override
            public void run() {
                // Changing library is allowed only from the MAIN or SUPPORT screen.
                if (mController.state().enumState != SettingsControllerState.MAIN &&
                    mController.state().enumState != SettingsControllerState.SUPPORT ) {

                    onIllegalAction();
                } else {
                    LibraryController.get().actions().exitLibrary(LibraryControllerActions.LibraryExitMode.TO_LIBRARY_LIST);
                }
            }
        });
    }

}
