package com.dorvotro.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvotro.controller.LibraryController;
import com.dorvotro.controller.LibraryControllerState;
import com.dorvotro.view.activities.EntryPointActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScratchStartLogin {
    static Activity next(Class<?> c) throws Exception {
        ApiStandInApp.waitUntil("next", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("started " + i.getComponent().getClassName());
        return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
    }
    static void dump(View v, String ind) {
        if (!v.isShown()) return;
        String s = ind + v.getClass().getSimpleName() + (v.getId() > 0 ? " #" + v.getResources().getResourceEntryName(v.getId()) : "");
        if (v instanceof TextView) s += " '" + ((TextView) v).getText() + "' hint='" + ((TextView) v).getHint() + "'";
        System.out.println(s);
        if (v instanceof ViewGroup) for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) dump(((ViewGroup) v).getChildAt(k), ind + "  ");
    }
    @Test
    public void go() throws Exception {
        android.content.pm.PackageInfo pi = BzApp.get().getPackageManager().getPackageInfo("com.dorvotro", android.content.pm.PackageManager.GET_PROVIDERS);
        System.out.println("providers: " + java.util.Arrays.toString(pi.providers));
        java.lang.reflect.Field f = Class.forName("com.squareup.picasso.PicassoProvider").getDeclaredField("context"); f.setAccessible(true);
        System.out.println("picasso ctx: " + f.get(null));
        org.robolectric.Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "com.dorvotro.com.squareup.picasso");
        System.out.println("picasso client: " + BzApp.get().getContentResolver().acquireContentProviderClient("com.dorvotro.com.squareup.picasso"));
        System.out.println("file client: " + BzApp.get().getContentResolver().acquireContentProviderClient("com.dorvotro.fileprovider"));
        System.out.println("picasso ctx2: " + f.get(null));
        try { System.out.println("uri: " + androidx.core.content.FileProvider.getUriForFile(BzApp.get(), "com.dorvotro.fileprovider", new java.io.File(BzApp.get().getCacheDir(), "logs/app.log"))); } catch (Throwable t) { t.printStackTrace(System.out); }
        com.squareup.picasso.Picasso.get();
        String url = ApiStandInApp.startServer();
        BzApp.get().getSharedPreferences().edit().putString("API_ENV", "custom").putString("API_ENV__CUSTOM_URL", url).commit();
        Robolectric.buildActivity(EntryPointActivity.class).setup();
        Activity chooser = next(null);
        ApiStandInApp.waitForLibraryState(LibraryControllerState.CHOOSE_LIBRARY_SCREEN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        dump(chooser.getWindow().getDecorView(), "");
        LibraryController.get().actions().chooseLibraryFromList(LibraryController.get().libraryList().getOaOrOaFallback());
        Activity login = next(null);
        ApiStandInApp.waitForLibraryState(LibraryControllerState.LIBRARY_LOGIN_SCREEN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        dump(login.getWindow().getDecorView(), "");
        System.out.println("dialog: " + ShadowDialog.getLatestDialog());
    }
}
