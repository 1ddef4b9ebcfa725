package com.dorvotro.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.ActionMenuView;
import androidx.viewpager.widget.ViewPager;

import com.dorvotro.controller.LibraryController;
import com.dorvotro.controller.LoadState;
import com.dorvotro.utils.PojoUtils;
import com.dorvotro.view.activities.EntryPointActivity;
import com.radaee.reader.PDFGLLayoutView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start on Robolectric (README "Start"): BzApp comes from the manifest, the launcher
 * activity is started, each activity the app starts next is started in turn, and every screen
 * is printed (activity and visible texts). -DapiUrl=URL points the app at that API server
 * through its custom API environment setting; -Dsteps="STEP|STEP|..." then acts on the screens
 * as a person would (see doStep). Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class StartApp {
    private static final long TIME_LIMIT_MILLIS = 60000;
    private static final long QUIET_MILLIS = 2000;
    private static final long STEP_MILLIS = 20;

    /** The activities not finished, the shown one on top. */
    private final Deque<ActivityController<? extends Activity>> mStack = new ArrayDeque<>();
    private String mLastScreen = "";
    private int mToasts;
    private int mNotifications;
    /** The activities started for a result, with the request code their caller gave. */
    private final Map<Activity, Integer> mRequestCodes = new HashMap<>();
    /** The app's System.exit, stopped: Android ends the app's process there, the start ends the run. */
    private volatile AppExit mExit;

    private static final class AppExit extends SecurityException {
        final int status;

        AppExit(int status) {
            this.status = status;
        }
    }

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
        if (apiUrl.startsWith("http://") && System.getProperty("https.proxyHost") == null) {
            // The fixed https hosts that the code names reach the API stand-in, its port being
            // their proxy (README "Stand-ins"); pom.xml's argLine trusts its certificate.
            final Uri api = Uri.parse(apiUrl);
            System.setProperty("https.proxyHost", api.getHost());
            System.setProperty("https.proxyPort", String.valueOf(api.getPort()));
        }
        // A device's storage is mounted; Robolectric's default is none.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        WebViewBrowser.log = line -> System.out.println("  -- web: " + line);
        // The app ends itself by System.exit (PojoUtils.systemExit), which would end the JVM: it is
        // stopped (on JDK 17 the JVM warns that setSecurityManager is deprecated).
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw mExit = new AppExit(status);
            }
        });
        try {
            mStack.push(Robolectric.buildActivity(EntryPointActivity.class).setup());
            runUntilQuiet();
            for (String step : System.getProperty("steps", "").split("\\|")) {
                if (!step.isEmpty()) {
                    System.out.println(">> " + step);
                    doStep(step.trim());
                    runUntilQuiet();
                }
            }
        } catch (AppExit exit) {
            // What the app did up to the exit prints, then the run ends, as the app's process would.
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                printIntent(next);
            }
            printToasts();
            System.out.println("  -- exit: the app exited with status " + exit.status);
        } finally {
            System.setSecurityManager(null);
        }
    }

    /** Prints each toast shown since the last print, in order. */
    private void printToasts() {
        final List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (Toast toast : toasts.subList(Math.min(mToasts, toasts.size()), toasts.size())) {
            System.out.println("  -- toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
        }
        mToasts = toasts.size();
    }

    /**
     * Runs the main looper and follows the activities the app starts or finishes, printing each
     * new screen, until the screen has been quiet for a while.
     */
    private void runUntilQuiet() throws Exception {
        // Quiet is counted on the looper's clock, the app's time: under load it runs slower than the
        // wall clock, and the app's own delays (such as a 2 s failsafe) still come due before the end.
        long quietSince = SystemClock.uptimeMillis();
        final long end = System.currentTimeMillis() + TIME_LIMIT_MILLIS;
        while (System.currentTimeMillis() < end) {
            // Background threads do the network work; the main looper's clock follows real time.
            Thread.sleep(STEP_MILLIS);
            if (mExit != null) {
                // An exit on another thread (its crash) ends the app as well.
                throw mExit;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS));
            computeScrolls(mStack.peek().get().getWindow().getDecorView());
            if (WebViewBrowser.step()) {
                quietSince = SystemClock.uptimeMillis();
            }
            // As the device does: the alarms that fall due are sent.
            final ShadowAlarmManager alarms = shadowOf(BzApp.get().getSystemService(AlarmManager.class));
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                if (alarm.triggerAtTime <= (alarm.type >= AlarmManager.ELAPSED_REALTIME_WAKEUP ? SystemClock.elapsedRealtime() : System.currentTimeMillis())) {
                    alarms.fireAlarm(alarm);
                    quietSince = SystemClock.uptimeMillis();
                }
            }
            final Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && startNext(next)) {
                continue;
            }
            if (mStack.size() > 1 && mStack.peek().get().isFinishing()) {
                // As Android does: the finished activity goes, the one below comes back and gets the
                // result if it asked for one.
                final ActivityController<? extends Activity> finished = mStack.pop().pause().stop();
                final Integer requestCode = mRequestCodes.remove(finished.get());
                mStack.peek().restart();
                if (requestCode != null) {
                    shadowOf(mStack.peek().get()).callOnActivityResult(requestCode,
                            shadowOf(finished.get()).getResultCode(), shadowOf(finished.get()).getResultIntent());
                }
                finished.destroy();
                mStack.peek().resume();
            }
            final List<Notification> notifications = shadowOf(BzApp.get().getSystemService(NotificationManager.class)).getAllNotifications();
            for (Notification notification : notifications.subList(Math.min(mNotifications, notifications.size()), notifications.size())) {
                System.out.println("  -- notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " / " + notification.number);
            }
            mNotifications = notifications.size();
            printToasts();
            final String screen = describe(mStack.peek().get());
            if (!screen.equals(mLastScreen)) {
                System.out.print(screen);
                mLastScreen = screen;
                quietSince = SystemClock.uptimeMillis();
            } else if (SystemClock.uptimeMillis() - quietSince > QUIET_MILLIS
                    && LibraryController.get().state().loadState != LoadState.LOADING) {
                System.out.println("(" + LibraryController.get().state() + ")");
                return;
            }
        }
        System.out.println("(time limit reached)");
    }

    /**
     * One user step on the screen shown: tap:TEXT (a view by its text or content description, in
     * the shown dialog first; TEXT#N the Nth such view; a shown list is scrolled until one shows),
     * hold:TEXT (long-presses it), type:HINT=TEXT or type:N=TEXT (the Nth
     * edit field), menu:TITLE, back, home, wait:SECONDS, web:FIELD=VALUE&... (sends the form of the page in
     * the shown web view), post:PATH (a request of the run's own to the API stand-in, such as a /_stub/ hook).
     */
    private void doStep(String step) throws Exception {
        final Dialog dialog = shownDialog();
        final View dialogView = dialog != null ? dialog.getWindow().getDecorView() : null;
        final View screen = mStack.peek().get().getWindow().getDecorView();
        final String arg = step.substring(step.indexOf(':') + 1);
        final List<View> views = new ArrayList<>();
        if (step.equals("back")) {
            if (dialogView != null) {
                dialog.onBackPressed();
            } else {
                mStack.peek().get().onBackPressed();
            }
        } else if (step.equals("home")) {
            // The app goes to the background and is brought back.
            mStack.peek().pause().stop();
            mStack.peek().restart().resume();
        } else if (step.startsWith("wait:")) {
            // Both the looper's clock and the app's own (System.currentTimeMillis plus PojoUtils' offset) run on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(arg)));
            PojoUtils.bumpSystemTimeForTests(Long.parseLong(arg) * 1000);
        } else if (step.startsWith("tap:") || step.startsWith("hold:")) {
            final boolean hold = step.startsWith("hold:");
            final Predicate<View> takesIt = v -> hold ? v.isLongClickable() : v.isClickable();
            final String text = arg.matches(".*#[0-9]+") ? arg.substring(0, arg.lastIndexOf('#')) : arg;
            final int nth = text.equals(arg) ? 1 : Integer.parseInt(arg.substring(text.length() + 1));
            final View root = dialogView != null ? dialogView : screen;
            final Predicate<View> hasText = v -> text.equals(textOf(v));
            collect(root, hasText, views);
            // A list builds only the rows that fit: as a person would, it is swiped up until the row shows.
            final List<View> lists = new ArrayList<>();
            collect(root, v -> v instanceof AbsListView, lists);
            for (View list : lists) {
                while (views.size() < nth && ((AbsListView) list).canScrollList(1)) {
                    ((AbsListView) list).smoothScrollBy(list.getHeight() / 2, 200);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                    views.clear();
                    collect(root, hasText, views);
                }
            }
            View view = found(views.subList(Math.min(nth - 1, views.size()), views.size()), step);
            // The row or button that takes the tap or press: the first one up from the text that does.
            while (!takesIt.test(view) && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) {
                view = (View) view.getParent();
            }
            if (!takesIt.test(view) && view.getParent() instanceof AdapterView) {
                final AdapterView<?> list = (AdapterView<?>) view.getParent();
                final int position = list.getPositionForView(view);
                if (hold) {
                    list.getOnItemLongClickListener().onItemLongClick(list, view, position, list.getItemIdAtPosition(position));
                } else {
                    list.performItemClick(view, position, list.getItemIdAtPosition(position));
                }
            } else if (hold) {
                view.performLongClick();
            } else {
                view.performClick();
            }
        } else if (step.startsWith("type:")) {
            final String field = arg.substring(0, arg.indexOf('='));
            collect(dialogView != null ? dialogView : screen, v -> v instanceof EditText, views);
            final EditText editText = (EditText) (field.matches("[0-9]+") ? views.get(Integer.parseInt(field) - 1)
                    : found(views.stream().filter(v -> field.equals(String.valueOf(((EditText) v).getHint()))).collect(Collectors.toList()), step));
            editText.requestFocus();
            editText.setText(arg.substring(arg.indexOf('=') + 1));
        } else if (step.startsWith("menu:")) {
            collect(screen, v -> v instanceof ActionMenuView, views);
            final Menu menu = ((ActionMenuView) found(views, step)).getMenu();
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).isVisible() && arg.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                    menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                    return;
                }
            }
            throw new IllegalArgumentException("no menu item " + arg);
        } else if (step.startsWith("post:")) {
            // Not the app's: the run's own request to the stand-in (e.g. the device moving to another network).
            final HttpURLConnection hook = (HttpURLConnection) new URL(System.getProperty("apiUrl") + arg).openConnection();
            hook.setRequestMethod("POST");
            System.out.println("  -- " + hook.getResponseCode() + " POST " + arg);
        } else if (step.startsWith("web:")) {
            // Sends the form of the page in the shown web view with these fields, as a browser would.
            collect(dialogView != null ? dialogView : screen, v -> v instanceof WebView, views, false);
            WebViewBrowser.submitForm((WebView) found(views, step), arg);
        } else {
            throw new IllegalArgumentException("unknown step " + step);
        }
    }

    private static View found(List<View> views, String step) {
        if (views.isEmpty()) {
            throw new IllegalArgumentException("nothing on the screen for " + step);
        }
        return views.get(0);
    }

    /** The views shown (not hidden, nor on a pager's page scrolled off the screen) that match. */
    private static void collect(View view, Predicate<View> matches, List<View> into) {
        collect(view, matches, into, true);
    }

    private static void collect(View view, Predicate<View> matches, List<View> into, boolean shownOnly) {
        if (shownOnly && !view.isShown() || shownOnly && view.getParent() instanceof ViewPager
                && Math.abs(view.getLeft() - ((View) view.getParent()).getScrollX()) >= view.getWidth()) {
            return;
        }
        if (matches.test(view)) {
            into.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), matches, into, shownOnly);
            }
        }
    }

    /** What drawing does each frame: scrolls that a pager or list animates move on. */
    private static void computeScrolls(View view) {
        view.computeScroll();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                computeScrolls(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static String textOf(View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            return ((TextView) view).getText().toString();
        }
        return view.getContentDescription() != null ? view.getContentDescription().toString() : null;
    }

    /**
     * As Android does: an intent that names no activity goes to the app's activity whose manifest
     * entry takes it; one for another app is printed. A singleTop activity on top gets the intent as a
     * new one. Otherwise the current activity pauses, the new one is created and shown, then the old
     * one stops (and is destroyed if it finished itself). False when no activity of the app was shown.
     */
    private boolean startNext(Intent intent) throws Exception {
        // Each start is also recorded with its request code: taken in step with the starts.
        final ShadowActivity.IntentForResult forResult = shadowOf(mStack.peek().get()).getNextStartedActivityForResult();
        final PackageManager packageManager = BzApp.get().getPackageManager();
        final ResolveInfo resolved = intent.getComponent() != null ? null : packageManager.resolveActivity(intent, 0);
        if (intent.getComponent() == null && (resolved == null || !BzApp.get().getPackageName().equals(resolved.activityInfo.packageName))) {
            printIntent(intent);
            return false;
        }
        final Intent explicit = resolved == null ? intent : new Intent(intent).setClassName(resolved.activityInfo.packageName, resolved.activityInfo.name);
        final ActivityInfo activityInfo = packageManager.getActivityInfo(explicit.getComponent(), 0);
        final ActivityController<? extends Activity> current = mStack.peek();
        if (activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP && current.get().getClass().getName().equals(activityInfo.name)) {
            current.newIntent(explicit);
            return true;
        }
        final Class<? extends Activity> activityClass = Class.forName(activityInfo.name).asSubclass(Activity.class);
        current.pause();
        mStack.push(Robolectric.buildActivity(activityClass, explicit).setup());
        if (forResult != null && forResult.requestCode >= 0) {
            mRequestCodes.put(mStack.peek().get(), forResult.requestCode);
        }
        current.stop();
        if (current.get().isFinishing()) {
            current.destroy();
            mStack.remove(current);
        }
        return true;
    }

    /** An intent for another app, as it is printed. */
    private static void printIntent(Intent intent) {
        System.out.println("  -- intent: " + describe(intent).replace('\n', ' '));
    }

    /** ACTION data type, with the subject and text, and the chosen intent of a chooser. */
    private static String describe(Intent intent) {
        final Intent chosen = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        return intent.getAction() + (intent.getData() != null ? " " + intent.getData() : "")
                + (intent.getType() != null ? " " + intent.getType() : "")
                + (intent.hasExtra(Intent.EXTRA_SUBJECT) ? " subject: " + intent.getStringExtra(Intent.EXTRA_SUBJECT) : "")
                + (intent.hasExtra(Intent.EXTRA_TEXT) ? " text: " + intent.getCharSequenceExtra(Intent.EXTRA_TEXT) : "")
                + (chosen != null ? " -> " + describe(chosen) : "");
    }

    /** The dialog shown last that is still showing (one built but never shown doesn't count). */
    private static Dialog shownDialog() {
        final List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    private static String describe(Activity activity) {
        final StringBuilder screen = new StringBuilder("== " + activity.getClass().getSimpleName() + "\n");
        appendTexts(activity.getWindow().getDecorView(), screen);
        final List<View> pdfViews = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), v -> v instanceof PDFGLLayoutView, pdfViews);
        for (View pdfView : pdfViews) {
            screen.append("  -- pdf: ").append(pdfView).append('\n');
        }
        final Dialog dialog = shownDialog();
        if (dialog != null) {
            screen.append("  -- dialog\n");
            appendTexts(dialog.getWindow().getDecorView(), screen);
        }
        return screen.toString();
    }

    private static void appendTexts(View view, StringBuilder screen) {
        final List<View> shown = new ArrayList<>();
        collect(view, v -> v instanceof TextView || v.getContentDescription() != null, shown);
        for (View each : shown) {
            final CharSequence text = each instanceof TextView && ((TextView) each).length() > 0 ? ((TextView) each).getText()
                    : each instanceof TextView && ((TextView) each).getHint() != null ? ((TextView) each).getHint()
                    : each.getContentDescription() != null && each.getContentDescription().length() > 0 ? "[" + each.getContentDescription() + "]"
                    : null;
            if (text != null && text.length() > 0) {
                screen.append("  ").append(text.toString().replace('\n', ' ')).append('\n');
            }
            if (each instanceof EditText && ((EditText) each).getError() != null) {
                screen.append("  -- error: ").append(((EditText) each).getError()).append('\n');
            }
        }
        final List<View> webViews = new ArrayList<>();
        collect(view, v -> v instanceof WebView && WebViewBrowser.pageUrl((WebView) v) != null, webViews);
        for (View webView : webViews) {
            screen.append("  -- web page: ").append(WebViewBrowser.pageUrl((WebView) webView)).append('\n');
        }
    }
}
