package com.dorvotro.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import com.dorvotro.R;
import com.dorvotro.app.ApiStandInApp;
import com.dorvotro.view.activities.FiveTabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FiveTabControllerTest {

    private static FiveTabActivity chooseTab(FiveTabControllerState tab) throws Exception {
        ApiStandInApp.enterOpenAccessLibrary();
        FiveTabActivity activity = Robolectric.buildActivity(FiveTabActivity.class).setup().get();
        assertTrue(activity.getTabSubviewOrNull(FiveTabControllerState.DEFAULT).isShown());

        FiveTabController.get().actions().chooseTab(tab);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void choosingATabShowsItOnTheFiveTabScreen() throws Exception {
        FiveTabActivity activity = chooseTab(FiveTabControllerState.SETTINGS);

        assertTrue(activity.getTabSubviewOrNull(FiveTabControllerState.SETTINGS).isShown());
        assertFalse(activity.getTabSubviewOrNull(FiveTabControllerState.DEFAULT).isShown());
        ViewPager pager = activity.findViewById(R.id.five_tab_activity_pager);
        assertEquals(FiveTabControllerState.SETTINGS.logicalOrdinal(), pager.getCurrentItem());
    }

    @Test
    public void theInstitutionInfoTabShowsTheLibrarysInfoPage() throws Exception {
        FiveTabActivity activity = chooseTab(FiveTabControllerState.INSTITUTION_INFO);

        WebView webView = activity.findViewById(R.id.institution_webview);
        String infoUrl = LibraryController.get().library().infoUrl;
        assertTrue(infoUrl, infoUrl.endsWith("/info/14"));
        assertEquals(infoUrl, shadowOf(webView).getLastLoadedUrl());
    }
}
