package com.dorvotro.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvotro.controller.LibraryController;
import com.dorvotro.controller.LoadState;
import com.dorvotro.view.activities.EntryPointActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start on Robolectric (README "Start"): BzApp comes from the manifest, the launcher
 * activity is started, each activity the app starts next is started in turn, and every screen
 * is printed (activity and visible texts). -DapiUrl=URL points the app at that API server
 * through its custom API environment setting. Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static final long TIME_LIMIT_MILLIS = 60000;
    private static final long QUIET_MILLIS = 2000;
    private static final long STEP_MILLIS = 20;

    @Test
    public void start() throws Exception {
        // Android creates the manifest's content providers as the app starts; Robolectric leaves
        // that to the caller.
        for (ProviderInfo provider : BzApp.get().getPackageManager()
                .getPackageInfo(BzApp.get().getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
        final String apiUrl = System.getProperty("apiUrl", "");
        if (!apiUrl.isEmpty()) {
            BzApp.get().getSharedPreferences().edit()
                    .putString(ApiEnvInfo.PREF_KEY__API_ENV, ApiEnvInfo.KEY__CUSTOM)
                    .putString(ApiEnvInfo.PREF_KEY__API_ENV__CUSTOM_URL, apiUrl)
                    .commit();
        }
        ActivityController<? extends Activity> current = Robolectric.buildActivity(EntryPointActivity.class).setup();
        String lastScreen = describe(current.get());
        System.out.print(lastScreen);
        long quietSince = System.currentTimeMillis();
        final long end = quietSince + TIME_LIMIT_MILLIS;
        while (System.currentTimeMillis() < end) {
            // Background threads do the network work; the main looper's clock follows real time.
            Thread.sleep(STEP_MILLIS);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS));
            final Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                current = startNext(current, next);
                continue;
            }
            final String screen = describe(current.get());
            if (!screen.equals(lastScreen)) {
                System.out.print(screen);
                lastScreen = screen;
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > QUIET_MILLIS
                    && LibraryController.get().state().loadState != LoadState.LOADING) {
                System.out.println("(" + LibraryController.get().state() + ")");
                return;
            }
        }
        System.out.println("(time limit reached)");
    }

    /**
     * As Android does: the current activity pauses, the new one is created and shown, then the
     * old one stops (and is destroyed if it finished itself).
     */
    private static ActivityController<? extends Activity> startNext(ActivityController<? extends Activity> current, Intent intent) throws ClassNotFoundException {
        final Class<? extends Activity> activityClass =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        current.pause();
        final ActivityController<? extends Activity> next = Robolectric.buildActivity(activityClass, intent).setup();
        current.stop();
        if (current.get().isFinishing()) {
            current.destroy();
        }
        return next;
    }

    private static String describe(Activity activity) {
        final StringBuilder screen = new StringBuilder("== " + activity.getClass().getSimpleName() + "\n");
        appendTexts(activity.getWindow().getDecorView(), screen);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            screen.append("  -- dialog\n");
            appendTexts(dialog.getWindow().getDecorView(), screen);
        }
        return screen.toString();
    }

    private static void appendTexts(View view, StringBuilder screen) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            final TextView textView = (TextView) view;
            final CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) {
                screen.append("  ").append(text.toString().replace('\n', ' ')).append('\n');
            }
        } else if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                appendTexts(group.getChildAt(i), screen);
            }
        }
    }
}
