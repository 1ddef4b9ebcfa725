package com.dorvotro.models.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.dorvotro.app.BzApp;
import com.dorvotro.app.FeatureFlag;

/**
 * The repeating wake-up alarm that runs the unreads notification passes. It is set while the
 * user's "background notifications" switch in settings is on (it is on by default).
 */
public final class NotificationAlarmUtils {

    /** The preference key of the settings switch. */
    static final String SHARED_PREFS_KEY__BACKGROUND_NOTIFICATIONS = "background_notifications_switch";
    private static final long ALARM_INTERVAL_IN_MILLIS = 4 * AlarmManager.INTERVAL_HOUR;
    private static final long DEBUG_ALARM_INTERVAL_IN_MILLIS = 2 * 60 * 1000;

    private NotificationAlarmUtils() {
    }

    private static Context context() {
        return BzApp.get();
    }

    private static AlarmManager alarmManager() {
        return (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
    }

    private static PendingIntent wakeUpIntent() {
        final Intent intent = new Intent(context(), UnreadsNotificationAlarmReceiver.class)
                .setAction(UnreadsNotificationAlarmReceiver.ACTION__WAKE_UP);
        return PendingIntent.getBroadcast(context(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static boolean areNotificationsEnabled() {
        return FeatureFlag.UNREAD_NOTIFICATIONS_ENABLED.isEnabled()
                && PreferenceManager.getDefaultSharedPreferences(context()).getBoolean(SHARED_PREFS_KEY__BACKGROUND_NOTIFICATIONS, true);
    }

    /**
     * Sets the alarm when notifications are on, replacing any set before; otherwise cancels it.
     */
    public static void onAppStartupOrDeviceBootOrNotificationsEnabled() {
        if (!areNotificationsEnabled()) {
            cancelAllWakeUpAlarms();
            return;
        }
        final long interval = FeatureFlag.UNREAD_NOTIFICATIONS_DEBUG_ALARM_RATE.isEnabled() ? DEBUG_ALARM_INTERVAL_IN_MILLIS : ALARM_INTERVAL_IN_MILLIS;
        alarmManager().setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, interval, wakeUpIntent());
    }

    public static void cancelAllWakeUpAlarms() {
        alarmManager().cancel(wakeUpIntent());
    }
}
