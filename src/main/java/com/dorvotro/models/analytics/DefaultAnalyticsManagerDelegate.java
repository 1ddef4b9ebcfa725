package com.dorvotro.models.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.dorvotro.app.BzApp;
import com.dorvotro.controller.LibraryController;
import com.dorvotro.models.auth.BzAuthManager;
import com.dorvotro.models.caching.CacheableJsonObject;
import com.dorvotro.models.v2api.V2ApiAuthLevel;
import com.dorvotro.models.v2api.V2ApiEndpointPart;
import com.dorvotro.models.v2api.V2ApiRestUtils;
import com.dorvotro.models.v2api.V2ApiUrl;
import com.dorvotro.utils.AndroidDeviceUtils;
import com.dorvotro.utils.Callback;
import com.dorvotro.utils.Logger;
import com.dorvotro.utils.PojoUtils;
import com.dorvotro.utils.Threading;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.io.FileUtils;

/**
 * The app's AnalyticsManagerDelegate: one background thread for all analytics work, events
 * posted to the API's events endpoint, the failed-event queue in a file of the app's files
 * folder, and the event saved for the next start (a crash) in the shared preferences.
 */
public class DefaultAnalyticsManagerDelegate implements AnalyticsManagerDelegate {

    private static final String LOG_TAG = "ANALYTICS";
    private static final String FAILED_EVENTS_QUEUE_FILE_NAME = "analytics_failed_events.json";
    private static final String SHARED_PREFS_KEY__EVENT_FOR_NEXT_APP_STARTUP = "ANALYTICS_EVENT_FOR_NEXT_APP_STARTUP";
    private static final int MAX_FAILED_EVENTS_IN_QUEUE = 200;

    private final Context mContext;
    private final Handler mBackgroundHandler = Threading.newBackgroundHandler("AnalyticsManager");

    public DefaultAnalyticsManagerDelegate(final Context context) {
        mContext = context;
    }

    @Override
    public void postToBackgroundThread(final Runnable runnable) {
        mBackgroundHandler.post(runnable);
    }

    @Override
    public void postEvent(final String eventJson, final Callback<Void> callback) {
        final V2ApiUrl url = V2ApiUrl.newBuilder().addPath(V2ApiEndpointPart.EVENTS).build();
        V2ApiRestUtils.postWithJsonCallback(url, eventJson, V2ApiAuthLevel.TOKEN_NOT_REQUIRED, new Callback<CacheableJsonObject>() {
            @Override
            public void onSuccess(final CacheableJsonObject response) {
                callback.onSuccess(null);
            }

            @Override
            public void onFailure(final Throwable error) {
                callback.onFailure(error);
            }
        });
    }

    @Override
    public void onEventPostFailed(final Throwable error) {
        Logger.d(LOG_TAG, "Events not sent, kept for the next send: " + error);
    }

    @Override
    public void onEventSuccessfullyPosted() {
        Logger.d(LOG_TAG, "Events sent.");
    }

    @Override
    public String getCurrentIsoTimestamp() {
        final SimpleDateFormat isoFormat = PojoUtils.newSimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return isoFormat.format(new Date());
    }

    @Override
    public String getClientToken() {
        return AndroidDeviceUtils.uniqueDeviceId();
    }

    @Override
    public int maxFailedEventsInQueue() {
        return MAX_FAILED_EVENTS_IN_QUEUE;
    }

    private File queueFile() {
        return new File(mContext.getFilesDir(), FAILED_EVENTS_QUEUE_FILE_NAME);
    }

    @Override
    public String getQueueFromDisk() throws AnalyticsFileAccessException {
        try {
            return queueFile().exists() ? FileUtils.readFileToString(queueFile(), StandardCharsets.UTF_8) : "";
        } catch (final IOException ex) {
            throw new AnalyticsFileAccessException(ex);
        }
    }

    @Override
    public void clearQueueFromDisk() throws AnalyticsFileAccessException {
        if (queueFile().exists() && !queueFile().delete()) {
            throw new AnalyticsFileAccessException(new IOException("Could not delete " + queueFile()));
        }
    }

    @Override
    public void saveQueueToDisk(final String failedEventsQueue) throws AnalyticsFileAccessException {
        try {
            FileUtils.writeStringToFile(queueFile(), failedEventsQueue, StandardCharsets.UTF_8);
        } catch (final IOException ex) {
            throw new AnalyticsFileAccessException(ex);
        }
    }

    private SharedPreferences sharedPrefs() {
        return BzApp.get().getSharedPreferences();
    }

    /**
     * Hands the saved event over once: it is removed as it is read.
     */
    @Override
    public String getEventSavedDuringPreviousAppSession() {
        final String savedEvent = sharedPrefs().getString(SHARED_PREFS_KEY__EVENT_FOR_NEXT_APP_STARTUP, "");
        sharedPrefs().edit().remove(SHARED_PREFS_KEY__EVENT_FOR_NEXT_APP_STARTUP).commit();
        return savedEvent;
    }

    /**
     * commit, not apply: the crash handler exits right after this returns.
     */
    @Override
    public void saveEventForNextAppStartup(final String eventJson) {
        sharedPrefs().edit().putString(SHARED_PREFS_KEY__EVENT_FOR_NEXT_APP_STARTUP, eventJson).commit();
    }

    @Override
    public Object getDimensionValue(final AnalyticsDimension dimension, final String eventCategory, final String eventType) {
        switch (dimension) {
            case ANALYTICS_PROPERTY:
                return AnalyticsDefaults.getAnalyticsPropertyForEvent(eventType).jsonValue();
            case DEVICE_ID:
                return AndroidDeviceUtils.uniqueDeviceId();
            case USER_ID:
                final BzAuthManager authManager = BzApp.get().getBzAuthManager();
                return authManager != null && authManager.isUserBzAuthed() ? authManager.getCurrentUser().userId() : null;
            case LIBRARY_ID:
                final LibraryController libraryController = LibraryController.get();
                return libraryController != null ? libraryController.libraryIdAsString() : null;
            case APP_VERSION:
                return AndroidDeviceUtils.versionString(mContext);
            case OS_VERSION:
                return AndroidDeviceUtils.androidVersionStringForReport();
            default:
                // Article, issue and journal dimensions come only from an event's overrides.
                return null;
        }
    }

    @Override
    public void logError(final Throwable ex) {
        Logger.e(ex);
    }
}
