/*
 * Robolectric tests of the five-tab screen. They check that choosing a tab through
 * FiveTabController switches both the visible tab subview and the pager page, and that the
 * institution tab loads the library's info URL into its WebView. They also check that resetting
 * library content shows a modal text until the library state returns to FIVE_TAB_SCREEN, and that
 * a newer-version prompt appears when the activity is created but not when it is re-created. The
 * tab tests share chooseTab, which enters a library with ApiStandInApp, builds the activity, calls
 * the controller and idles the main looper before any view is asserted. showsText searches the
 * view tree for visible text.
 */
package com.dorvotro.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.dorvotro.R;
import com.dorvotro.app.ApiStandInApp;
import com.dorvotro.app.BzApp;
import com.dorvotro.app.FeatureFlag;
import com.dorvotro.models.v2api.V2ApiRestUtils;
import com.dorvotro.view.activities.FiveTabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FiveTabControllerTest {

    /** Whether the screen shows the text in a view the user can see. */
    private static boolean showsText(View view, String text) {
        // Searches depth first and stops at the first match; isShown also requires every ancestor
        // to be visible, so text under a hidden container does not count.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        // A view that is neither a matching TextView nor a group, and a group with no matching
        // child, ends in false.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static FiveTabActivity chooseTab(FiveTabControllerState tab) throws Exception {
        ApiStandInApp.enterOpenAccessLibrary();
        FiveTabActivity activity = Robolectric.buildActivity(FiveTabActivity.class).setup().get();
        // Checking the default tab first shows that the later switch came from chooseTab and not
        // from how the activity started.
        assertTrue(activity.getTabSubviewOrNull(FiveTabControllerState.DEFAULT).isShown());

        FiveTabController.get().actions().chooseTab(tab);
        // Runs the work waiting on the main looper so the pager and tab subviews reflect the
        // choice before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void choosingATabShowsItOnTheFiveTabScreen() throws Exception {
        FiveTabActivity activity = chooseTab(FiveTabControllerState.SETTINGS);

        assertTrue(activity.getTabSubviewOrNull(FiveTabControllerState.SETTINGS).isShown());
        assertFalse(activity.getTabSubviewOrNull(FiveTabControllerState.DEFAULT).isShown());
        ViewPager pager = activity.findViewById(R.id.five_tab_activity_pager);
        // The pager's page index is the state's logicalOrdinal, not its enum ordinal.
        assertEquals(FiveTabControllerState.SETTINGS.logicalOrdinal(), pager.getCurrentItem());
    }

    @Test
    public void theInstitutionInfoTabShowsTheLibrarysInfoPage() throws Exception {
        FiveTabActivity activity = chooseTab(FiveTabControllerState.INSTITUTION_INFO);

        WebView webView = activity.findViewById(R.id.institution_webview);
        String infoUrl = LibraryController.get().library().infoUrl;
        // The URL is also the failure message, so a mismatch shows the actual value.
        assertTrue(infoUrl, infoUrl.endsWith("/info/14"));
        assertEquals(infoUrl, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void resettingTheLibraryContentShowsAModalUntilTheLibraryIsLoadedAgain() throws Exception {
        FiveTabActivity activity = chooseTab(FiveTabControllerState.SETTINGS);
        // Opening the support substate and idling brings the settings screen up before the reset
        // starts.
        SettingsController.get().actions().pushSettingsSubstate(SettingsControllerState.SUPPORT);
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        String resetting = activity.getString(R.string.resetting_library_content);

        SettingsController.get().actions().resetLibraryContent();
        // Checked without idling: the state and the modal text are already in place when
        // resetLibraryContent returns.
        assertEquals(LibraryControllerState.MODAL__RESETTING_CONTENT, LibraryController.get().state().enumState);
        assertTrue(showsText(screen, resetting));

        // Once the library state is back at FIVE_TAB_SCREEN, the same decor view no longer shows
        // the text.
        ApiStandInApp.waitForLibraryState(LibraryControllerState.FIVE_TAB_SCREEN);
        assertFalse(showsText(screen, resetting));
    }

    @Test
    public void aNewerLiveVersionIsOfferedWhenTheFiveTabScreenIsCreatedButNotWhenItIsReCreated() throws Exception {
        ApiStandInApp.enterOpenAccessLibrary();
        // the app's own switch that makes the live version the stand-in serves count as newer
        PreferenceManager.getDefaultSharedPreferences(BzApp.get()).edit()
                .putBoolean(FeatureFlag.SIMULATE_NEWER_LIVE_VERSION_AVAILABLE.preferencesKey(), true).commit();
        // commit writes the flag synchronously, so the activity created here already sees it.
        ActivityController<FiveTabActivity> controller = Robolectric.buildActivity(FiveTabActivity.class).setup();
        // The prompt appears asynchronously, so the test polls until a dialog exists.
        ApiStandInApp.waitUntil("upgrade prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(controller.get().getString(R.string.new_version_available_title), shadowOf(prompt).getTitle().toString());
        assertEquals(controller.get().getString(R.string.remind_me_later), prompt.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());

        // left unanswered, it would show again; a re-created screen does not ask
        prompt.dismiss();
        controller.recreate();
        // Waiting until the shared OkHttp client has no running calls, then idling, lets any check
        // started by the re-created screen finish and post its result.
        ApiStandInApp.waitUntil("no request in flight", () -> V2ApiRestUtils.sharedClient().dispatcher().runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The same dialog object is still the latest, so the re-created screen built no second
        // prompt.
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
    }
}
