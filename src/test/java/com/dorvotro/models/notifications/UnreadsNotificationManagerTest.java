/*
 * Follows the unread-articles notification from its alarm to the posted notification, with the
 * bookshelf, pending-notification and article documents written straight into the current
 * database. Sending the alarm's PendingIntent starts the work, and waitFor idles the main looper
 * until the notification appears.
 */
package com.dorvotro.models.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dorvotro.app.BzApp;
import com.dorvotro.models.couch.CouchDocumentUtils;
import com.dorvotro.view.activities.EntryPointActivity;
import com.couchbase.lite.Database;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class UnreadsNotificationManagerTest {

    /**
     * The JSON text is parsed into a Map and saved under the given id, so each document is stored
     * as typed.
     */
    private static void put(final String docId, final String json) throws Exception {
        final Database database = BzApp.get().getDatabaseManager().getCouchDatabase();
        database.getDocument(docId).putProperties(CouchDocumentUtils.jsonStringToObject(json, Map.class));
    }

    private static void waitFor(final BooleanSupplier condition) throws InterruptedException {
        // Twenty seconds in all, checked every 20 ms with the main looper idled in between.
        final long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void theAlarmPostsANotificationNamingTheBookshelfJournalsWithNewArticles() throws Exception {
        put("my_bookshelf", "{\"type\":\"my_bookshelf\",\"bookcases\":[{\"title\":\"Reading\",\"shelves\":[{\"title\":\"Weekly\","
                + "\"journals\":[{\"journal\":\"7\",\"title\":\"Journal of Tests\",\"coverImage\":\"\"}]}]}]}");
        put("content_pending_notification", "{\"type\":\"content_pending_notification\",\"newUnreadsPerJournal\":{\"7\":[\"a1\",\"a2\"]}}");
        // a2 is marked read, leaving a1 as the only unread article of journal 7.
        put("article-a2", "{\"type\":\"article\",\"journal\":\"7\",\"issue\":\"1\",\"markedRead\":true}");

        // Set when the app started.
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) BzApp.get().getSystemService(Context.ALARM_SERVICE));
        // send() delivers the alarm's PendingIntent as the alarm would when it fires.
        alarms.peekNextScheduledAlarm().operation.send();

        final ShadowNotificationManager notifications = shadowOf((NotificationManager) BzApp.get().getSystemService(Context.NOTIFICATION_SERVICE));
        waitFor(() -> notifications.size() == 1);
        final Notification notification = notifications.getAllNotifications().get(0);
        // The text uses the bookshelf's title for journal 7, not its id.
        assertEquals("New articles in Journal of Tests", notification.extras.getString(Notification.EXTRA_TEXT));
        // One unread article in one journal gives a number of 1.
        assertEquals(1, notification.number);

        // getSavedIntent returns the Intent inside the PendingIntent, so the test checks which
        // activity it opens and the flag it carries.
        final Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(EntryPointActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra(EntryPointActivity.INTENT_PARAM__OPENED_FROM_NOTIFICATION, false));

        // The settings switch turned off.
        NotificationAlarmUtils.cancelAllWakeUpAlarms();
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
