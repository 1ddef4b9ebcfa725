/*
 * Tests the app's first screens through EntryPointActivity, pointed at an API base URL stored in
 * shared preferences. startApp is also called from other test classes. It writes the custom API
 * settings, launches the entry activity, waits for it to start another activity, asserts that
 * activity is ChooseLibraryActivity and builds it. One test uses ApiStandInApp's server and
 * expects a filled library list with the loading overlay gone. The other uses a port with nothing
 * listening and expects the reload message and a visible retry button.
 */
package com.dorvotro.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvotro.R;
import com.dorvotro.app.ApiStandInApp;
import com.dorvotro.app.BzApp;
import com.dorvotro.controller.LibraryController;
import com.dorvotro.controller.LibraryControllerState;
import com.dorvotro.controller.LoadState;
import com.dorvotro.view.chooselibrary.ChooseLibraryActivity;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EntryPointActivityTest {

    /**
     * Starts the app at its launcher activity against the API at baseUrl (the app's custom API
     * setting) and returns the screen the entry point forwards to.
     */
    public static ChooseLibraryActivity startApp(String baseUrl) {
        // commit() writes synchronously, so the custom URL is stored before the entry activity is
        // built.
        BzApp.get().getSharedPreferences().edit()
                .putString("API_ENV", "custom")
                .putString("API_ENV__CUSTOM_URL", baseUrl)
                .commit();
        Robolectric.buildActivity(EntryPointActivity.class).setup();
        // The next activity is started asynchronously, so the helper polls with
        // peekNextStartedActivity, which leaves the intent queued; getNextStartedActivity then
        // takes it.
        ApiStandInApp.waitUntil("the next screen", () -> shadowOf(BzApp.get()).peekNextStartedActivity() != null);
        Intent next = shadowOf(BzApp.get()).getNextStartedActivity();
        assertEquals(ChooseLibraryActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ChooseLibraryActivity.class, next).setup().get();
    }

    @Test
    public void firstStartShowsTheLibraryList() throws Exception {
        ChooseLibraryActivity chooser = startApp(ApiStandInApp.startServer());
        ApiStandInApp.waitForLibraryState(LibraryControllerState.CHOOSE_LIBRARY_SCREEN);
        // Idling the main looper runs the posted UI updates, so the adapter and the loading
        // overlay reflect the loaded state before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = chooser.findViewById(R.id.university_list);
        int rows = LibraryController.get().libraryList().count();
        assertTrue(rows > 0);
        // The check is >= rather than ==, so adapter rows beyond the library count still pass.
        assertTrue(list.getAdapter().getCount() >= rows);
        assertEquals(View.GONE, chooser.findViewById(R.id.loading_modal_id).getVisibility());
    }

    @Test
    public void withoutAServerTheLibraryListOffersARetry() throws Exception {
        int closedPort;
        // Binding port 0 gets a free port from the OS; closing the socket straight away leaves
        // nothing listening there, so the library request fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        ChooseLibraryActivity chooser = startApp("http://127.0.0.1:" + closedPort);
        ApiStandInApp.waitUntil("the failed library list", () -> LibraryController.get().state().loadState == LoadState.LOAD_FAILED);
        shadowOf(Looper.getMainLooper()).idle();

        TextView message = chooser.findViewById(R.id.modal_loading_text);
        assertEquals(chooser.getString(R.string.reload_libraries), message.getText().toString());
        assertEquals(View.VISIBLE, chooser.findViewById(R.id.retry_button).getVisibility());
    }
}
