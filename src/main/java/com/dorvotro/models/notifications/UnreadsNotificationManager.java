package com.dorvotro.models.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.dorvotro.R;
import com.dorvotro.app.Events;
import com.dorvotro.app.FeatureFlag;
import com.dorvotro.models.bookshelf.Bookshelf;
import com.dorvotro.models.bookshelf.BookshelfJournal;
import com.dorvotro.models.bookshelf.BookshelfRow;
import com.dorvotro.models.bookshelf.BookshelfSection;
import com.dorvotro.models.core.journal.JournalId;
import com.dorvotro.utils.Logger;
import com.dorvotro.utils.RunnableWithArg;
import com.dorvotro.utils.Threading;
import com.dorvotro.utils.versioning.EasySunsetter;
import com.couchbase.lite.CouchbaseLiteException;
import com.dorvotro.view.activities.EntryPointActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

/**
 * Notifies the user of new unread articles in the journals of the bookshelf. Each wake-up alarm
 * runs a pass: the background sunset check, a pull of the content_pending_notification
 * documents, then one notification naming the journals. Opening the app, signing in or dismissing
 * the notification clears it.
 */
public class UnreadsNotificationManager {

    static final String NOTIFICATION_CHANNEL_ID = "unreads";
    static final int NOTIFICATION_ID = 1;
    private static final long MAX_MILLIS_TO_WAIT_FOR_PULL = 60 * 1000;

    private final Context mContext;
    private final DefaultNotificationManagerDatabaseDelegate mDatabaseDelegate;

    public UnreadsNotificationManager(final Context context, final DefaultNotificationManagerDatabaseDelegate databaseDelegate) {
        mContext = context;
        mDatabaseDelegate = databaseDelegate;
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Takes the notification off the notification bar. Its articles stay unread on the
     * bookshelf, but no later pass announces them again.
     */
    public void onNotificationDismissedOrAppOpenedOrSignIn() {
        notificationManager().cancel(NOTIFICATION_ID);
        mDatabaseDelegate.markNotificationsSeen();
    }

    /**
     * The work of a wake-up alarm, on a thread of its own since the sunset check blocks.
     * onFinished runs when the pass is over.
     */
    public void runNotificationPass(final Runnable onFinished) {
        Threading.postToAnonThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Events.send(Events.CAT__UNREADS_NOTIFICATIONS, Events.ACTION__UNREADS_NOTIFICATION_PASS_STARTED);
                    EasySunsetter.checkForSunsetInBackground(new RunnableWithArg<String[]>() {
                        @Override
                        public void run(final String[] featureFlags) {
                            FeatureFlag.injectFeatureFlagsFromCms(featureFlags);
                        }
                    });
                    final int newUnreadCount = FeatureFlag.UNREAD_NOTIFICATIONS_ENABLED.isEnabled()
                            ? pullThenNotify()
                            : 0;
                    Events.send(Events.CAT__UNREADS_NOTIFICATIONS, Events.ACTION__UNREADS_NOTIFICATION_PASS_FINISHED, (String) null, (long) newUnreadCount);
                } catch (final Throwable e) {
                    Logger.e(e);
                } finally {
                    onFinished.run();
                }
            }
        });
    }

    private int pullThenNotify() throws CouchbaseLiteException, InterruptedException {
        final CountDownLatch pulled = new CountDownLatch(1);
        Threading.postToMain(new Runnable() {
            @Override
            public void run() {
                mDatabaseDelegate.pullContentPendingNotifications(new Runnable() {
                    @Override
                    public void run() {
                        pulled.countDown();
                    }
                });
            }
        });
        pulled.await(MAX_MILLIS_TO_WAIT_FOR_PULL, TimeUnit.MILLISECONDS);
        return notifyOfNewUnreads();
    }

    /**
     * Shows the notification when the bookshelf's journals have new unread articles, and returns
     * their count.
     */
    int notifyOfNewUnreads() throws CouchbaseLiteException {
        final NewUnreadsPerJournal newUnreads = mDatabaseDelegate.newUnreads();
        final Bookshelf bookshelf = mDatabaseDelegate.bookshelf();
        final NewUnreadsPerJournal toNotify = newUnreads.unreadOnBookshelf(bookshelf, mDatabaseDelegate.readArticleIds(newUnreads.articleIds()));
        if (toNotify.isEmpty()) {
            return 0;
        }
        showNotification(newMessage(toNotify, bookshelf), toNotify.totalCount());
        mDatabaseDelegate.markNotificationsSeen();
        return toNotify.totalCount();
    }

    private String newMessage(final NewUnreadsPerJournal toNotify, final Bookshelf bookshelf) {
        final List<String> titles = new ArrayList<>();
        boolean allTitlesFound = true;
        for (final JournalId journalId : toNotify.journalIds()) {
            final String title = journalTitle(bookshelf, journalId);
            allTitlesFound &= StringUtils.isNotEmpty(title);
            titles.add(title);
        }
        if (!allTitlesFound) {
            return titles.size() == 1
                    ? mContext.getString(R.string.unreads_notification_message_for_journal_title_fetch_failure_one_journal)
                    : mContext.getString(R.string.unreads_notification_message_for_journal_title_fetch_failure_multiple_journals, titles.size());
        }
        switch (titles.size()) {
            case 1:
                return mContext.getString(R.string.unreads_notification_message_for_one_journal, titles.get(0));
            case 2:
                return mContext.getString(R.string.unreads_notification_message_for_two_journals, titles.get(0), titles.get(1));
            default:
                return mContext.getString(R.string.unreads_notification_message_for_more_than_two_journals, titles.get(0), titles.get(1), titles.size() - 2);
        }
    }

    private static String journalTitle(final Bookshelf bookshelf, final JournalId journalId) {
        for (int is = 0; is < Bookshelf.SECTION_COUNT; is++) {
            final BookshelfSection section = bookshelf.section(is);
            for (int ir = 0; ir < section.rowCount(); ir++) {
                final BookshelfRow row = section.row(ir);
                for (int ij = 0; ij < row.journalCount(); ij++) {
                    final BookshelfJournal journal = row.journal(ij);
                    if (journal.typedId().equals(journalId)) {
                        return journal.title().raw();
                    }
                }
            }
        }
        return "";
    }

    /**
     * Tapping it starts the app from a notification; dismissing it reaches the alarm receiver.
     */
    private void showNotification(final String message, final int newUnreadCount) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager().createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    mContext.getString(R.string.unreads_notification_title), NotificationManager.IMPORTANCE_DEFAULT));
        }
        final Intent openAppIntent = new Intent(mContext, EntryPointActivity.class)
                .putExtra(EntryPointActivity.INTENT_PARAM__OPENED_FROM_NOTIFICATION, true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        final Intent dismissedIntent = new Intent(mContext, UnreadsNotificationAlarmReceiver.class)
                .setAction(UnreadsNotificationAlarmReceiver.ACTION__NOTIFICATION_DISMISSED);
        final int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.bz_notification_icon)
                .setContentTitle(mContext.getString(R.string.unreads_notification_title))
                .setContentText(message)
                .setNumber(newUnreadCount)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(mContext, 0, openAppIntent, flags))
                .setDeleteIntent(PendingIntent.getBroadcast(mContext, 0, dismissedIntent, flags));
        notificationManager().notify(NOTIFICATION_ID, builder.build());
    }
}
