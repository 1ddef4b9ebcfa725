package com.dorvotro.models.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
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

    private String mApiUrl;

    /** Events go to the fixed analytics host that the code names; the https proxy setting leads it to the stand-in. */
    @Before
    public void sendHttpsThroughTheApiStandIn() throws Exception {
        mApiUrl = ApiStandInApp.startServer();
    }

    /** The events the stand-in has recorded, oldest first. */
    private List<JSONObject> recordedEvents() {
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
            if (eventType.equals(event.optString("eventType"))) {
                return event;
            }
        }
        return null;
    }

    private static String queueOnDisk() {
        try {
            return BzApp.get().getAnalyticsManager().delegate().getQueueFromDisk();
        } catch (AnalyticsFileAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void anEventIsPostedToTheApiWithItsDimensions() throws Exception {
        Events.send("MyBookshelf", "Cover_Tapped", "A Journal", 7L, new AnalyticsDimensionOverride(AnalyticsDimension.JOURNAL_ID, "7"));

        ApiStandInApp.waitUntil("the event", () -> recorded("Cover_Tapped") != null);
        final JSONObject event = recorded("Cover_Tapped");
        assertEquals("MyBookshelf", event.getString("eventCategory"));
        assertEquals("A Journal", event.getString("gaEventLabel"));
        assertEquals("7", event.getString("journalId"));
        assertEquals(AndroidDeviceUtils.uniqueDeviceId(), event.getString("deviceId"));
        assertEquals(AnalyticsDefaults.getAnalyticsProperty().jsonValue(), event.getString("analyticsProperty"));
    }

    @Test
    public void aFailedEventIsKeptOnDiskAndSentAheadOfTheNextOne() throws Exception {
        final AnalyticsManager analyticsManager = BzApp.get().getAnalyticsManager();
        final String proxyPort = System.getProperty("https.proxyPort");
        try {
            System.setProperty("https.proxyPort", "1");   // nothing listens there
            V2ApiRestUtils.sharedClient().connectionPool().evictAll();
            analyticsManager.sendEvent("Test", "First");
            ApiStandInApp.waitUntil("the queued event", () -> queueOnDisk().contains("\"First\""));
        } finally {
            System.setProperty("https.proxyPort", proxyPort);
        }

        analyticsManager.sendEvent("Test", "Second");
        ApiStandInApp.waitUntil("both events", () -> recorded("Second") != null);
        final List<JSONObject> events = recordedEvents();
        assertEquals("First", events.get(events.size() - 2).getString("eventType"));
        ApiStandInApp.waitUntil("the emptied queue", () -> queueOnDisk().isEmpty());
    }

    /** The device's native heap, which the JVM host does not have. */
    @Implements(Debug.class)
    public static class ShadowDeviceNativeHeap {
        @Implementation
        protected static long getNativeHeapSize() {
            return 64L << 20;
        }

        @Implementation
        protected static long getNativeHeapFreeSize() {
            return 16L << 20;
        }
    }

    @Test
    @Config(shadows = ShadowDeviceNativeHeap.class)
    public void aCrashSavedByCrashReportingIsSentAtTheNextStart() throws Exception {
        final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        memoryInfo.totalMem = 4L << 30;
        memoryInfo.availMem = 1L << 30;
        shadowOf((ActivityManager) BzApp.get().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memoryInfo);
        final CrashReporting.CrashReport crash = CrashReporting.generateCrashReport(Thread.currentThread(), new IllegalStateException("boom"));
        BzApp.get().getAnalyticsManager().saveEventLocallyForNextStartup("Error", "Crash", crash.eventLabel, null, crash.eventExtras);

        new AnalyticsManager(new DefaultAnalyticsManagerDelegate(BzApp.get()));   // the next start

        ApiStandInApp.waitUntil("the crash", () -> recorded("Crash") != null);
        assertEquals(crash.eventLabel, recorded("Crash").getString("gaEventLabel"));
        assertTrue(recorded("Crash").getJSONArray("stackTrace").getString(0).contains("IllegalStateException"));
    }
}
