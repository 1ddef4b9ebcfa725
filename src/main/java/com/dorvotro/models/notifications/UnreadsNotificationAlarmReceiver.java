package com.dorvotro.models.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorvotro.app.BzApp;
import com.dorvotro.app.Events;

/**
 * Receives the wake-up alarm (a notification pass), the dismissal of the notification, and the
 * device's boot, after which the alarm is set again.
 */
public class UnreadsNotificationAlarmReceiver extends BroadcastReceiver {

    static final String ACTION__WAKE_UP = "com.dorvotro.action.UNREADS_NOTIFICATION_WAKE_UP";
    static final String ACTION__NOTIFICATION_DISMISSED = "com.dorvotro.action.UNREADS_NOTIFICATION_DISMISSED";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        final UnreadsNotificationManager manager = BzApp.get().unreadsNotificationMngr();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            NotificationAlarmUtils.onAppStartupOrDeviceBootOrNotificationsEnabled();
        } else if (ACTION__NOTIFICATION_DISMISSED.equals(action)) {
            Events.send(Events.CAT__UNREADS_NOTIFICATIONS, Events.ACTION__UNREADS_NOTIFICATION_DISMISSED);
            manager.onNotificationDismissedOrAppOpenedOrSignIn();
        } else if (ACTION__WAKE_UP.equals(action)) {
            // The process is kept alive until the pass is over.
            final PendingResult pendingResult = goAsync();
            manager.runNotificationPass(new Runnable() {
                @Override
                public void run() {
                    if (pendingResult != null) {
                        pendingResult.finish();
                    }
                }
            });
        }
    }
}
