package com.dorvotro.utils.versioning;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.dorvotro.R;
import com.dorvotro.app.BzApp;
import com.dorvotro.app.Events;
import com.dorvotro.models.notifications.NotificationAlarmUtils;
import com.dorvotro.models.v2api.urlparams.V2ApiUrlParam;
import com.dorvotro.utils.Logger;
import com.dorvotro.utils.PojoUtils;
import com.dorvotro.utils.RunnableWithArg;

/**
 * Ready-made configurations for the Sunsetter: in the foreground it shows a dialog asking the
 * user to update the app, in the background it cancels the notification alarms and exits the app.
 */
public final class EasySunsetter {


    /* ---- CONSTANTS ---- */

    // how long to wait for the CMS before treating the request as failed
    static final long DEFAULT_TIMEOUT_FOR_SUNSET_RESPONSE_IN_MILLISECONDS = 1000;


    /* ---- MAIN METHOD (FOR ACTIVITIES) ---- */

    // simplest-possible version of the easySunsetter (implement sunsetter
    // by showing an alert to the user).
    //
    // this check is done asyncly
    //
    // then, once the app gets the remote config (or timeout is reached), then
    // it passes exactly which "feature flags" are set in the cms-config
    // to the continuation
    public static void checkForSunsetInForeground(final Activity context, final RunnableWithArg<String[]> configContinuation) {

        // (use the defaults for everything to try to reduce boilerplate)
        Sunsetter.checkForSunsetAsync(
            new EasyConfigThatPopsDialogs(context, configContinuation)
        );

    }


    /* ---- METHOD TO USE IN THE BACKGROUND ---- */

    // blocks the calling thread until the check is done
    public static void checkForSunsetInBackground(final RunnableWithArg<String[]> continuation) {

        // (use the defaults for everything to try to reduce boilerplate)
        Sunsetter.checkForSunsetSync(
            new EasyConfig() {

                // (stop showing notifications if they have to update their app)
                @Override
                public void onShouldSunset(final String messageFromServer) {

                    // (no one to show a dialog to, in background)

                    // record that the app was sunset in the background
                    sendEvent("SunsetInBackground", messageFromServer);

                    // cancel any scheduled notification alarms
                    NotificationAlarmUtils.cancelAllWakeUpAlarms();

                    // exit the app with status zero
                    exitAppWithStatusZero();

                }

                // hand the feature flags on to the implementor's continuation
                @Override
                public void continueRunningApp(final String[] featureFlags) {
                    // Runs on the thread that called checkForSunsetInBackground, since
                    // checkForSunsetSync blocks there.
                    continuation.run(featureFlags);
                }

            }
        );

    }


    /* ---- MAIN BEHAVIOR ---- */

    public static class EasyConfigThatPopsDialogs extends EasyConfig {


        /* ---- PRIVATE VARIABLES ---- */

        // the activity that the dialog is shown on
        private final Activity mActivity;

        // what we pass the feature flags to in order to continue the program
        // (may be null)
        private final RunnableWithArg<String[]> mContinuation;


        /* ---- CONSTRUCTORS ---- */

        public EasyConfigThatPopsDialogs(final Activity activity, final RunnableWithArg<String[]> continuation) {
            mActivity = activity;
            mContinuation = continuation;
        }

        public EasyConfigThatPopsDialogs(final Activity activity) {
            // With no continuation the feature flags are dropped.
            this(activity, null);
        }


        /* ---- OVERRIDDEN METHODS TO PROVIDE FOREGROUND BEHAVIOR ---- */

        @Override
        public void continueRunningApp(final String[] featureFlags) {
            if (mContinuation != null) {
                mContinuation.run(featureFlags);
            }
        }


        @Override
        public void onShouldSunset(final String messageFromServer) {
            // Once the dialog shows, continueRunningApp is not called; since back cannot dismiss
            // it, both buttons end in an exit.
            showSunsetDialog(this, mActivity, messageFromServer);
        }

    }


    /* ---- IMPLEMENTATIONS OF THE METHODS THAT DEPEND ON THE CONFIG PARAMETER ---- */

    // this provides various defaults for the "Config" class that the Sunsetter depends on,
    // and then allows users to only implement the behavior that is particular to their needs
    public static abstract class EasyConfig implements Sunsetter.Config {


        /* ---- METHODS WE WANT TO USE THE DEFAULT VALUES FOR  ---- */

        // final so that implementors can't change it
        @Override
        public final Context androidContext() {
            // Always the application object, so Sunsetter reads and writes its saved message in
            // the same prefs whichever subclass is used.
            return BzApp.get();
        }

        // no params are sent while running unit tests
        @Override
        public V2ApiUrlParam[] params() {
            // The empty array also avoids loading SunsetUrlParam, whose constants read Build and
            // WebView values when the enum class first initializes.
            if (BzApp.get().isRunningUnitTests()) {
                return new V2ApiUrlParam[0];
            }
            return SunsetUrlParam.values();
        }


        /* ---- METHODS THAT WE'VE (THUS FAR) CHOSEN TO ALWAYS USE THE DEFAULT VALUE FROM  ---- */
     
        @Override
        public long timeoutForCmsRequestInMillis() {
            // Only the async check applies this timeout; checkForSunsetSync waits for the request
            // without it.
            return DEFAULT_TIMEOUT_FOR_SUNSET_RESPONSE_IN_MILLISECONDS;
        }


    }


    /* ---- UTILITY FOR SHOWING THE ALERT TO THE USER ---- */

    private static AlertDialog.Builder newDialog(final Activity activity, final String messageToDisplay) {

        // creates the dialog before we need to show it
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity); builder
           .setTitle(R.string.app_version_no_longer_compatible_title)
           .setMessage(messageToDisplay)
           .setCancelable(false) // disable bypassing this dialog using the "back button"
           .setNegativeButton(R.string.close_app, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(final DialogInterface dialog, final int which) {
                    sendEvent("SunsetDialogAppExited", messageToDisplay);
                    dialog.dismiss();
                    exitAppWithStatusZero();
               }
           })
           .setPositiveButton(R.string.update_app, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(final DialogInterface dialog, final int which) {
                    sendEvent("SunsetDialogUpgradeTapped", messageToDisplay);
                    dialog.dismiss();
                    // The store intent is started before the exit, so the store opens as this
                    // process ends.
                    AppUpgradePrompter.openPlayStore(activity);
                    exitAppWithStatusZero();
               }
           });

        // return the builder (so that we can show it in the other method)
        return builder;

    }


    private static void showSunsetDialog(final Sunsetter.Config config, final Activity activity, final String messageFromServer) {

        // With no activity there is nowhere to show the dialog, so the app exits at once without
        // sending an event.
        if (activity != null) {

            // create the builder before anything else
            final AlertDialog.Builder builder = newDialog(activity, messageFromServer);

            // if the app is backgrounded, then these dialogs can throw errors, catch them so the app doesn't crash
            try {

                // show the prompt, asking them if they want to update now
                builder.create().show();

                // record that the dialog was shown
                sendEvent("SunsetDialogShown", messageFromServer);

            } catch (final Throwable e) {
                Logger.e(e);
                // If the dialog cannot be shown the app keeps running with no flags; the saved
                // sunset message stays, so the next check sunsets again unless the CMS reports the
                // version compatible.
                config.continueRunningApp(Sunsetter.EMPTY_FEATURE_FLAGS);
            }

        } else {
            exitAppWithStatusZero();
        }

    }


    /* ---- SEND ANALYTICS EVENTS ---- */

    private static void sendEvent(final String eventAction, final String messageFromServer) {
        // 10131 is the same local version int sent as SunsetUrlParam.INTEGER_VERSION.
        Events.send("AppUpgrade", eventAction, messageFromServer, 10131);
    }


    /* ---- UTILITY FOR EXITING THE APP WITH STATUS ZERO ---- */

    private static void exitAppWithStatusZero() {
        PojoUtils.systemExit(0);
    }


    /* ---- NON-INSTANTIABLE CONSTRUCTOR (because we only have static methods) ---- */

    private EasySunsetter() {  }


}
