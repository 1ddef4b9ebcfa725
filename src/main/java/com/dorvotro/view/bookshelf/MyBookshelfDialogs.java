/*
 * Holds static dialog builders on top of DialogUtils, whose showDialogSafely displays them. The
 * remove dialog puts the journal's title into its message. Confirming removes the journal by its
 * typed id through the shared BookshelfManager, logs an event only on success and then runs the
 * callback; cancelling just dismisses.
 */
package com.dorvotro.view.bookshelf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.dorvotro.R;
import com.dorvotro.models.bookshelf.BookshelfManager;
import com.dorvotro.models.core.journal.JournalSubset;
import com.dorvotro.view.dialog.DialogUtils;

/**
 * Dialogs of the bookshelf.
 */
public final class MyBookshelfDialogs extends DialogUtils {

    /**
     * Only static methods are used, so no instance is made.
     */
    private MyBookshelfDialogs() {
    }

    /**
     * Asks before removing the journal; on confirmation it is removed from the bookshelf and the
     * callback runs.
     */
    public static void showRemoveJournalAreYouSure(Activity activity, final JournalSubset journal,
                                                   final DialogUtils.DialogCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.remove_journal_dialog_title);
        builder.setMessage(activity.getString(R.string.remove_journal_are_you_sure_dialog_message, journal.title()));
        builder.setPositiveButton(R.string.remove_journal_dialog_confirmation_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // removeJournal reports whether anything was removed; the event is sent only then.
                if (BookshelfManager.get().bookshelf().removeJournal(journal.typedId())) {
                    MyBookshelfViewUtils.sendBookshelfEvent("Remove_Journal_from_MyBookshelf", journal);
                }
                // Runs whether or not the removal happened, so callers are told the dialog
                // finished even when the journal was already gone.
                callback.onOperationCompleted();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        showDialogSafely(builder);
    }
}
