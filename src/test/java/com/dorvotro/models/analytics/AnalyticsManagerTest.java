/*
 * Robolectric tests of analytics delivery to the server that ApiStandInApp starts. The tests read
 * back what that server recorded through its /_stub/events path and poll with waitUntil until the
 * expected event appears. They cover an event posted with its dimensions, and an event that fails
 * while the https proxy port points nowhere: it is queued on disk and then sent ahead of the next
 * event. They also cover crashes saved for the next start, which a freshly constructed
 * AnalyticsManager sends. The two crash tests install a shadow of Debug's native heap sizes and
 * set the ActivityManager memory info before each report is built.
 */
package com.dorvotro.models.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;

import com.dorvotro.app.ApiStandInApp;
import com.dorvotro.app.BzApp;
import com.dorvotro.app.Events;
import com.dorvotro.models.v2api.V2ApiRestUtils;
import com.dorvotro.utils.AndroidDeviceUtils;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsManagerTest {

    /**
     * Base URL returned by startServer; recordedEvents reads the server's record from it.
     */
    private String mApiUrl;

    /** Events go to the fixed analytics host that the code names; the https proxy setting leads it to the stand-in. */
    @Before
    public void sendHttpsThroughTheApiStandIn() throws Exception {
        mApiUrl = ApiStandInApp.startServer();
    }

    /** The events the stand-in has recorded, oldest first. */
    private List<JSONObject> recordedEvents() {
        // Each call fetches the whole list again; any failure becomes a RuntimeException, so
        // callers inside waitUntil lambdas need no try block.
        try (InputStream in = new URL(mApiUrl + "/_stub/events").openStream()) {
            final JSONArray events = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("events");
            final List<JSONObject> list = new ArrayList<>();
            for (int i = 0; i < events.length(); i++) {
                list.add(events.getJSONObject(i));
            }
            return list;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private JSONObject recorded(final String eventType) {
        for (final JSONObject event : recordedEvents()) {
            // Returns the first, and so the oldest, event of that type, or null until one is
            // recorded, which waitUntil polls for.
            if (eventType.equals(event.optString("eventType"))) {
                return event;
            }
        }
        return null;
    }

    /** The crash event with this label: the stand-in keeps the crashes of the earlier tests too. */
    private JSONObject recordedCrash(final CrashReporting.CrashReport crash) {
        for (final JSONObject event : recordedEvents()) {
            if (crash.eventLabel.equals(event.optString("gaEventLabel"))) {
                return event;
            }
        }
        return null;
    }

    private static String queueOnDisk() {
        try {
            // Wrapping the checked exception lets this run inside waitUntil lambdas.
            return BzApp.get().getAnalyticsManager().delegate().getQueueFromDisk();
        } catch (AnalyticsFileAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void anEventIsPostedToTheApiWithItsDimensions() throws Exception {
        // Only the category, the label and the overridden journalId come from this call; the
        // device, analytics property and OS version fields asserted below are added by the
        // manager.
        Events.send("MyBookshelf", "Cover_Tapped", "A Journal", 7L, new AnalyticsDimensionOverride(AnalyticsDimension.JOURNAL_ID, "7"));

        ApiStandInApp.waitUntil("the event", () -> recorded("Cover_Tapped") != null);
        final JSONObject event = recorded("Cover_Tapped");
        assertEquals("MyBookshelf", event.getString("eventCategory"));
        assertEquals("A Journal", event.getString("gaEventLabel"));
        assertEquals("7", event.getString("journalId"));
        assertEquals(AndroidDeviceUtils.uniqueDeviceId(), event.getString("deviceId"));
        assertEquals(AnalyticsDefaults.getAnalyticsProperty().jsonValue(), event.getString("analyticsProperty"));
        assertEquals(Build.VERSION.RELEASE, event.getString("osVersion"));
    }

    @Test
    public void aFailedEventIsKeptOnDiskAndSentAheadOfTheNextOne() throws Exception {
        final AnalyticsManager analyticsManager = BzApp.get().getAnalyticsManager();
        // Saved so that the finally block restores the working proxy whatever happens.
        final String proxyPort = System.getProperty("https.proxyPort");
        try {
            System.setProperty("https.proxyPort", "1");   // nothing listens there
            // Dropping pooled connections forces a new connection, so the request cannot reuse one
            // already open through the working proxy.
            V2ApiRestUtils.sharedClient().connectionPool().evictAll();
            analyticsManager.sendEvent("Test", "First");
            // The failed event is waited for on disk before the proxy is restored, so it cannot go
            // out afterwards by a retry.
            ApiStandInApp.waitUntil("the queued event", () -> queueOnDisk().contains("\"First\""));
        } finally {
            System.setProperty("https.proxyPort", proxyPort);
        }

        // With the proxy back, sending this event also sends the queued first one ahead of it.
        analyticsManager.sendEvent("Test", "Second");
        ApiStandInApp.waitUntil("both events", () -> recorded("Second") != null);
        final List<JSONObject> events = recordedEvents();
        // The first event is second to last in the record, so it was posted before the second.
        assertEquals("First", events.get(events.size() - 2).getString("eventType"));
        // The queue empties once both events are delivered.
        ApiStandInApp.waitUntil("the emptied queue", () -> queueOnDisk().isEmpty());
    }

    /** The device's native heap, which the JVM host does not have. */
    @Implements(Debug.class)
    public static class ShadowDeviceNativeHeap {
        @Implementation
        protected static long getNativeHeapSize() {
            // 64 MiB of native heap; the free size below is 16 MiB.
            return 64L << 20;
        }

        @Implementation
        protected static long getNativeHeapFreeSize() {
            return 16L << 20;
        }
    }

    /** Saves a crash on a device with this much memory, as CrashReporting's handler does, and starts again. */
    private static CrashReporting.CrashReport saveCrashAndStartAgain(final long totalMem, final long availMem) throws Exception {
        final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        memoryInfo.totalMem = totalMem;
        memoryInfo.availMem = availMem;
        // The report is generated after this, so it is built with these totals.
        shadowOf((ActivityManager) BzApp.get().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memoryInfo);
        final CrashReporting.CrashReport crash = CrashReporting.generateCrashReport(Thread.currentThread(), new IllegalStateException("boom"));
        // Saved under category Error and action Crash; the report's label later identifies it
        // among crashes from other tests.
        BzApp.get().getAnalyticsManager().saveEventLocallyForNextStartup("Error", "Crash", crash.eventLabel, null, crash.eventExtras);

        // Nothing else is called on the new manager, so constructing it alone must send what was
        // saved.
        new AnalyticsManager(new DefaultAnalyticsManagerDelegate(BzApp.get()));   // the next start
        return crash;
    }

    @Test
    @Config(shadows = ShadowDeviceNativeHeap.class)
    public void aCrashSavedByCrashReportingIsSentAtTheNextStart() throws Exception {
        // 4 GiB in total with 1 GiB available.
        final CrashReporting.CrashReport crash = saveCrashAndStartAgain(4L << 30, 1L << 30);

        ApiStandInApp.waitUntil("the crash", () -> recordedCrash(crash) != null);
        assertEquals("Crash", recordedCrash(crash).getString("eventType"));
        // The stack trace arrives as a JSON array whose first entry names the exception class.
        assertTrue(recordedCrash(crash).getJSONArray("stackTrace").getString(0).contains("IllegalStateException"));
    }

    @Test
    @Config(shadows = ShadowDeviceNativeHeap.class)
    public void aCrashInALocaleWithADecimalCommaIsSentWithItsMemoryPercentage() throws Exception {
        final Locale locale = Locale.getDefault();
        final CrashReporting.CrashReport crash;
        try {
            Locale.setDefault(Locale.GERMANY);   // formats a third as "33,33"
            // 3 GiB in total with 1 GiB available gives 33.33 percent; the report is built here,
            // under the German locale.
            crash = saveCrashAndStartAgain(3L << 30, 1L << 30);
        } finally {
            // Restored before the wait, so only building and saving the report ran under the
            // German locale.
            Locale.setDefault(locale);
        }

        ApiStandInApp.waitUntil("the crash", () -> recordedCrash(crash) != null);
        // A delta of zero requires exactly 33.33 as a JSON number, not the comma-formatted text
        // the locale produces.
        assertEquals(33.33, recordedCrash(crash).getDouble("deviceMemoryAvailablePercentage"), 0.0);
    }
}
