/*
 * Shows the crawling WebView inside an alert dialog so the user can log in during a crawl, and
 * tracks at most one such dialog at a time. Showing and hiding are both posted to the main thread.
 * Showing first cancels any tracked dialog, and hiding cancels it and reports whether one was
 * tracked when the call was made. The onCancelled callback runs when the user presses cancel or
 * when the dialog cannot be created or shown.
 */
package com.dorvotro.view.crawling;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;

import com.dorvotro.R;
import com.dorvotro.app.BzApp;
import com.dorvotro.utils.AndroidViewUtils;
import com.dorvotro.utils.Threading;
import com.dorvotro.view.dialog.DialogUtils;

import javax.annotation.Nullable;

class ManualAuthDialogManager {

    @Nullable
    private AlertDialog mWebViewAuthDialogOrNull = null;

    private Activity currentForegroundedActivity() {
        return BzApp.get().getCurrentForegroundedActivity();
    }

    private void ensureWebViewAuthDialogIsNull() {
        if (mWebViewAuthDialogOrNull != null) {
            mWebViewAuthDialogOrNull.cancel();
            mWebViewAuthDialogOrNull = null;
        }
    }

    public boolean showWebViewAuthIfPossible(WebView crawlingWebView, final Runnable onCancelled) {
        // The foreground check runs on the calling thread before the post, so true means only that
        // a show was scheduled. A later failure to create or show the dialog is reported through
        // onCancelled instead.
        if (currentForegroundedActivity() != null) {
            showWebViewAuth(crawlingWebView, onCancelled);
            return true;
        }
        return false;
    }

    private void showWebViewAuth(final WebView crawlingWebView, final Runnable onCancelled) {
        Threading.postToMainIfNeeded(new Runnable() {

            @Override
            public void run() {

                // Replacing an old dialog uses cancel(). No cancel listener is set, so the old
                // dialog's onCancelled callback does not run.
                ensureWebViewAuthDialogIsNull();

                // WebView may already have a parent
                AndroidViewUtils.removeFromParent(crawlingWebView);
                crawlingWebView.setVisibility(View.VISIBLE);

                // The activity is looked up again when the runnable runs, so the dialog is
                // attached to whichever activity is foregrounded at that moment.
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(currentForegroundedActivity());
                dialogBuilder.setTitle(R.string.mid_crawl_auth_dialog_title);

                dialogBuilder.setView(crawlingWebView);

                dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onCancelled.run();
                    }
                });

                AlertDialog dialog = DialogUtils.createDialogSafely(dialogBuilder);
                if (dialog != null) {
                    if (DialogUtils.showDialogSafely(dialog)) {
                        // Keep track of the dialog
                        mWebViewAuthDialogOrNull = dialog;
                    } else {
                        // If we couldn't show the dialog, immediately call onCancelled
                        onCancelled.run();
                    }
                } else {
                    // If we couldn't create the dialog, immediately call onCancelled
                    onCancelled.run();
                }
            }

        });
    }

    public boolean hideWebViewAuthIfNeeded() {
        // The result is read before the posted cancel runs, so it tells whether a dialog was
        // tracked at call time, not whether one was actually closed.
        final boolean retValue = mWebViewAuthDialogOrNull != null;
        Threading.postToMainIfNeeded(new Runnable() {
            @Override
            public void run() {
                ensureWebViewAuthDialogIsNull();
            }
        });
        return retValue;
    }
}
