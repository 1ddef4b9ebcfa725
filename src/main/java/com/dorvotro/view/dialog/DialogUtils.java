package com.dorvotro.view.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.dorvotro.R;
import com.dorvotro.utils.Logger;
import com.dorvotro.utils.RunnableWithArg;
import com.dorvotro.utils.Threading;

/**
 * Handy utility class to generate dialogs
 */
public class DialogUtils {
    /**
     * Does nothing. AlertDialog buttons still close the dialog after their listener runs.
     */
    private static final DialogInterface.OnClickListener NOOP_CLICK_LISTENER = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {}
    };

    /**
     * Callback to be used for flow controlling the dialogs.
     */
    public interface DialogCallback
    {
        void onOperationCompleted();
    }

    /**
     * Callback for callers that need no notification.
     */
    protected static final DialogCallback NOOP_CALLBACK = new DialogCallback() {
        @Override
        public void onOperationCompleted()
        {}
    };

    /**
     * Show a simple dialog with a message and a single OK button
     *
     * @param context The calling context
     * @param title the title of the dialog
     * @param message the message of the dialog
     * @param button the button text
     */
    public static void showSimpleOkDialog(Context context, int title, int message, int button) {
        // The OK button only closes the dialog.
        showSimpleOkDialog(context, title, message, button, NOOP_CLICK_LISTENER);
    }

    /**
     * Show a simple dialog with a message and a single OK button
     *
     * @param context The calling context
     * @param title the title of the dialog
     * @param message the message of the dialog
     * @param button the button text
     * @param listener the button click handler. Not null.
     */
    public static void showSimpleOkDialog(Context context, int title, int message, int button, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        alert.setTitle(title);
        alert.setMessage(message);
        alert.setPositiveButton(button, listener);
        // Not cancelable: the back key and outside touches do not close it, only the button does.
        alert.setCancelable(false);

        showDialogSafely(alert);
    }

    /**
     * Show a simple dialog with a message and a single OK button
     *
     * @param context The calling context
     * @param title the title of the dialog
     * @param message the message of the dialog
     */
    public static void showSimpleOkDialog(Context context, String title, String message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        alert.setTitle(title);
        alert.setMessage(message);
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {

            }
        });
        alert.setCancelable(false);

        showDialogSafely(alert);
   }

    public static void showSimpleDialog(Context context, String title, String message, final int neg, final int pos, DialogInterface.OnClickListener positiveButtonClickListener, Runnable onBackPressed) {
        // Resolves the button label resource ids, then delegates.
        showSimpleDialog(context, title, message, context.getString(neg), context.getString(pos), positiveButtonClickListener, onBackPressed);
    }

    public static void showSimpleDialog(Context context, String title, String message, String neg, String pos, final Runnable positiveButtonClickedAction) {
        // The back key does nothing here.
        showSimpleDialog(context, title, message, neg, pos,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // One listener serves both buttons, so only the positive one runs the
                        // action.
                        if (which == DialogInterface.BUTTON_POSITIVE)
                        {
                            positiveButtonClickedAction.run();
                        }
                    }
                }, new Runnable()
                {
                    @Override
                    public void run() {}
                });
    }

    public static void showSimpleDialog(Context context, String title, String message, String neg, String pos, DialogInterface.OnClickListener positiveButtonClickListener, final Runnable onBackPressed) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        alert.setTitle(title);
        alert.setMessage(message);
        // Both buttons share one listener. It must check "which" to tell them apart.
        alert.setNegativeButton(neg, positiveButtonClickListener);
        alert.setPositiveButton(pos, positiveButtonClickListener);
        alert.setCancelable(false);

        // the dialog isn't cancelable, so the back key is handled here through the callback
        alert.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Reacting only to ACTION_UP runs the callback once per press rather than on both
                // down and up.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    // run the callback, then return true to indicate the event has been consumed
                    onBackPressed.run();
                    return true;
                }

                // any other key event is not consumed
                return false;
            }
        });

        showDialogSafely(alert);
    }

    /**
     * Returns false if creating or showing throws. If create fails, the null dialog makes show
     * throw, which is also caught and reported as false. Errors are logged, never rethrown.
     */
    public static boolean showDialogSafely(AlertDialog.Builder builder) {
        boolean res;
        try {
            res = showDialogSafely(createDialogSafely(builder));
        }
        catch (Throwable t) {
            Logger.e(t);
            res = false;
        }
        return res;
    }

    /**
     * Any throwable from show() is logged and becomes false.
     */
    public static boolean showDialogSafely(AlertDialog dialog) {
        boolean res;
        try {
            dialog.show();
            res = true;
        } catch (Throwable t) {
            Logger.e(t);
            res = false;
        }
        return res;
    }

    /**
     * Shows dialog but with an interception of positive button. Additionally it shows the keyboard if the dialog has text inputs inside.
     * @param activity State activity
     * @param dialogToShow Dialog to show
     * @param positiveCallback Called on positive button, can be used for closing dialog or doing further processing
     * @return The dialog or null in case of failure (exception was thrown)
     */
    public static AlertDialog showDialogWithTextInputsSafely(final Activity activity, final AlertDialog.Builder dialogToShow, final RunnableWithArg<AlertDialog> positiveCallback) {
        AlertDialog res;
        final AlertDialog dialog = createDialogSafely(dialogToShow);
        if (dialog != null) {

            // Requests the soft keyboard as soon as the dialog appears.
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
            );

            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    Button button = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            positiveCallback.run(dialog);
                        }
                    });
                }
            });

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Runs 100 ms after dismissal on the main thread and hides the keyboard from
                    // the activity's focused view. It does nothing if no view has focus.
                    Threading.postToMainDelayed(new Runnable() {
                        @Override
                        public void run() {
                            View curFocus = activity.getCurrentFocus();
                            if (curFocus != null) {
                                InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputMethodManager.hideSoftInputFromWindow(
                                        curFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS
                                );
                            }
                        }
                    }, 100);
                }
            });

            if (showDialogSafely(dialog)) {
                res = dialog;
            }
            else {
                res = null;
            }
        }
        else {
            res = null;
        }
        return res;
    }

    /**
     * Returns null instead of throwing when create() fails.
     */
    public static AlertDialog createDialogSafely(AlertDialog.Builder builder) {

        AlertDialog res;
        try {
            res = builder.create();
        } catch (Throwable t) {
            Logger.e(t);
            res = null;
        }

        return res;
    }

    /**
     * Only a showing dialog is dismissed, and any error is ignored. The dialog must not be null.
     */
    public static void dismissDialogSafely(AlertDialog dialog) {
        if (dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Throwable t) {}
        }
    }
}
