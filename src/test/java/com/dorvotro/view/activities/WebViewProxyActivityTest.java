/*
 * Tests that typing "#webviewproxy" into the library search field starts WebViewProxyActivity. It
 * also checks the activity's two buttons: one reports that the library has no tunneling proxy, and
 * the other shows "No proxy" and loads about:blank in a WebView. The library controller is started
 * directly against ApiStandInApp's server and brought to the library list before the chooser
 * activity is built.
 */
package com.dorvotro.view.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvotro.R;
import com.dorvotro.app.ApiStandInApp;
import com.dorvotro.app.BzApp;
import com.dorvotro.controller.AppLaunchMode;
import com.dorvotro.controller.LibraryController;
import com.dorvotro.controller.LibraryControllerState;
import com.dorvotro.view.chooselibrary.ChooseLibraryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewProxyActivityTest {

    @Test
    public void theWebViewProxyCommandOpensTheProxyTestScreen() throws Exception {
        BzApp.get().getSharedPreferences().edit()
                .putString("API_ENV", "custom")
                .putString("API_ENV__CUSTOM_URL", ApiStandInApp.startServer())
                .commit();
        // The controller is started here instead of through EntryPointActivity, and waiting for
        // CHOOSE_LIBRARY_SCREEN makes sure the list state exists before the chooser is built.
        LibraryController.get().actions().startForNormalApp(AppLaunchMode.OPENED_NORMALLY);
        ApiStandInApp.waitForLibraryState(LibraryControllerState.CHOOSE_LIBRARY_SCREEN);
        ChooseLibraryActivity chooseLibrary = Robolectric.buildActivity(ChooseLibraryActivity.class).setup().get();

        ((EditText) chooseLibrary.findViewById(R.id.search_field)).setText("#webviewproxy");
        // The started intent is read right after setText with no submit step, so the chooser must
        // react to the text change synchronously.
        Intent started = shadowOf(chooseLibrary).getNextStartedActivity();
        assertEquals(WebViewProxyActivity.class.getName(), started.getComponent().getClassName());

        WebViewProxyActivity proxyTest = Robolectric.buildActivity(WebViewProxyActivity.class, started).setup().get();
        proxyTest.findViewById(R.id.activity_web_view_proxy_use_proxy).performClick();
        TextView status = proxyTest.findViewById(R.id.activity_web_view_proxy_status);
        // The status text is read immediately after the click, so this result must be set
        // synchronously.
        assertEquals("No tunneling proxy for this library", status.getText().toString());

        proxyTest.findViewById(R.id.activity_web_view_proxy_no_proxy).performClick();
        assertEquals("No proxy", status.getText().toString());
        ViewGroup container = proxyTest.findViewById(R.id.activity_web_view_proxy_web_view_container);
        // The WebView is expected to be the container's first child, and the cast fails if it
        // isn't.
        assertEquals("about:blank", shadowOf((WebView) container.getChildAt(0)).getLastLoadedUrl());
    }
}
