/*
 * Checks that the settings citation services page signs out of Zotero and EndNote. The test stores
 * a Zotero key and user id in shared preferences and an EndNote token in GlobalState, so both
 * services count as signed in. It then opens the settings tab, moves from its first page to the
 * citation services page and presses each sign-out row in turn. After each press it checks the
 * confirmation toast and that the service has no credentials left, and finally that the page shows
 * the not-signed-in row.
 */
package com.dorvotro.view.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.dorvotro.R;
import com.dorvotro.app.ApiStandInApp;
import com.dorvotro.app.BzApp;
import com.dorvotro.app.GlobalState;
import com.dorvotro.controller.FiveTabController;
import com.dorvotro.controller.FiveTabControllerState;
import com.dorvotro.controller.SettingsControllerState;
import com.dorvotro.models.sharing.EndNote;
import com.dorvotro.models.sharing.ZoteroOauthService;
import com.dorvotro.utils.LoadingProgressListener;
import com.dorvotro.view.activities.FiveTabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings' citation services page, in the library card library (305), whose services are on:
 * each service signed in has its sign-out row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BzApp.class)
public class CitationServiceTest {

    /**
     * Resolves the string id and delegates to SettingsTabSubviewTest, which returns null when no
     * row carries that text.
     */
    private static View rowWithText(ViewGroup holder, int textId) {
        return SettingsTabSubviewTest.rowWithText(holder, holder.getContext().getString(textId));
    }

    @Test
    public void citationServicesPageSignsOutOfZoteroAndEndNote() throws Exception {
        ApiStandInApp.enterCardLibrary();
        // commit() writes synchronously, so the stored Zotero credentials are in place before the
        // activity reads them.
        BzApp.get().getSharedPreferences().edit().putString("zotero_user_key", "key").putString("zotero_user_id", "475425").commit();
        GlobalState.setEndNoteAuthToken("token");
        final FiveTabActivity activity = Robolectric.buildActivity(FiveTabActivity.class).setup().get();
        FiveTabController.get().actions().chooseTab(FiveTabControllerState.SETTINGS);
        ApiStandInApp.waitUntil("settings tab", () -> FiveTabController.get().state().enumState == FiveTabControllerState.SETTINGS);
        final ViewPager pager = activity.getTabSubviewOrNull(FiveTabControllerState.SETTINGS).findViewById(R.id.tab_view_pager);
        rowWithText(SettingsTabSubviewTest.buttonsOfPage(pager, 0),
                SettingsPage.getStringIdForSettingsSubstate(SettingsControllerState.CITATION_SERVICES)).performClick();
        ApiStandInApp.waitUntil("citation services page", () -> pager.getCurrentItem() == 1);
        final ViewGroup page = SettingsTabSubviewTest.buttonsOfPage(pager, 1);

        rowWithText(page, R.string.settings_button_text_forget_zotero_login).performClick();
        assertEquals(activity.getString(R.string.zotero_cleared), ShadowToast.getTextOfLatestToast());
        // A new ZoteroOauthService reads the stored credentials again. The empty callback and the
        // null listener only satisfy its constructor.
        assertFalse(new ZoteroOauthService(activity, () -> { }, LoadingProgressListener.NULL).hasAccessToken());
        // Once Zotero is signed out, its sign-out row is gone from the page.
        assertNull(rowWithText(page, R.string.settings_button_text_forget_zotero_login));

        rowWithText(page, R.string.reset_endnote).performClick();
        assertEquals(activity.getString(R.string.endnote_cleared), ShadowToast.getTextOfLatestToast());
        assertFalse(EndNote.isSignedIn());
        // With both services signed out, the page shows the not-signed-in row instead.
        assertNotNull(rowWithText(page, R.string.you_are_not_logged_in_to_any_citation_services));
    }
}
