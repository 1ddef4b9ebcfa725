package com.dorvotro.utils.versioning;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.dorvotro.R;
import com.dorvotro.utils.AndroidDeviceUtils;
import com.dorvotro.utils.Callback;
import com.dorvotro.utils.Logger;

/**
 * This will fetch a file that describes the latest live version of our app, and it
 * will compare that with the current version of the app.  If the live app is newer than the
 * app they're currently on, we'll show an appropriate dialog.
 *
 * The "live version config file" must stay backwards compatible, because older versions of the
 * app also request and parse it.  Changing the name of a field is basically impossible, only
 * adding new fields is safe.
 */
public class AppUpgradePrompter {


    /* ---- INTERFACE THAT CLIENT APPS SHOULD IMPLEMENT ---- */

    // client apps should implement this interface, so that this class can depend on less
    // DorvoTro-code
    public interface AppDelegate {

        // fetches the latest-live-version-info from the server (asynchronously)
        void fetchLatestVersionInfo(Callback<LatestLiveVersionInfo> latestVersionInfoCallback);

        // this will return the android-app-version-int of the app that is currently being run
        int localAppVersionInt();

        // this should return the latest epoch time we have
        long currentTimeMillis();

        // how long to wait before asking again after the user chose "remind me later"
        long remindMeLaterMillisDelta();

        // client apps should provide their android context to this prompter.  We know that this
        // prompter is for android so this is fine to depend on.
        Context androidContext();

    }

    // the info read from the live-version file
    // (simple POJOs)
    public static class LatestLiveVersionInfo {

        // int that represents the latest app that is live.  This will be compared to localAppVersionInt()
        public final int appVersionInt;

        // plain-text release notes shown in the upgrade dialog
        public final String releaseNotes;

        public LatestLiveVersionInfo(final int appVersionInt, final String releaseNotes) {
            this.appVersionInt = appVersionInt;
            this.releaseNotes = releaseNotes;
        }

    }


    /* ---- CONSTANTS ---- */

    private static final String SHARED_PREFS_NAME =
        "AppUpgradePrompter";

    // not showing the dialog again means that we save the following (constant) as the epoch time to the shared-prefs
    private static final long EPOCH_TIME_FOR_DONT_SHOW_AGAIN = -1;
    // (sharedPrefKey is dynamic and can be retrieved via remindMeLaterPrefsKey(latestLiveVersionInfo))


    /* ---- CONSTRUCTOR ---- */

    private AppUpgradePrompter() {
        // private constructor because we only have static methods
    }


    // This is the only method that any client will call.
    public static void start(final AppDelegate appDelegate) {
        // get the app's live version info
        getLiveAppVersionInt(appDelegate);
    }


    // This method will fetch our live version config file, and then hand the
    // parsed value on
    private static void getLiveAppVersionInt(final AppDelegate appDelegate) {

        // fetch the live version info (asynchronously), and then respond differently based on it
        appDelegate.fetchLatestVersionInfo(new Callback<LatestLiveVersionInfo>() {
            @Override
            public void onSuccess(final LatestLiveVersionInfo latestLiveVersionInfo) {
                // The dialog is built from this callback, which the defaults deliver on the main
                // thread.
                onLiveAppVerionIntRetrieved(appDelegate, latestLiveVersionInfo);
            }
            // Failures leave the prefs untouched, so no dialog is shown now and the next start()
            // simply tries again.
            @Override
            public void onFailure(final Throwable e) {
                // do nothing here because its fine if the code has problems fetching the
                // live-version-info
            }
        });

    }


    // this method prompts users to update their app if it can, it compares the version of the
    // local app with the live version, and if the live one is newer, it shows it to the user.
    private static void onLiveAppVerionIntRetrieved(final AppDelegate appDelegate, final LatestLiveVersionInfo latestLiveVersionInfo) {

        // we notify users that their app is out of date only if the live version is newer than
        // their current version
        final int liveAppVersionInt = latestLiveVersionInfo.appVersionInt;
        final int localAppVersionInt = appDelegate.localAppVersionInt();

        // show the notice to the user...
        if (liveAppVersionInt > localAppVersionInt) {
            // Equal or older live versions never prompt, so once the user runs the live version
            // any stored answer no longer matters.
            decideIfWeShouldShowUpgradeDialog(appDelegate, latestLiveVersionInfo);
        }

    }


    // the android prefs key that we store the epoch time of the 'miliseconds that we last
    // showed the appUpgradePrompter to the user for this specific version'
    private static final String remindMeLaterPrefsKey(final LatestLiveVersionInfo latestLiveVersionInfo) {
        // One key per live version, e.g. 10200 gives "last_shown_time_for_10200", so an answer to
        // one version never suppresses the prompt for a newer one.
        return "last_shown_time_for_" + latestLiveVersionInfo.appVersionInt;
    }


    // this method decides if we should show the UpgradeDialog based on the miliseconds that have
    // elapsed since we last showed the user to ask them if they want to upgrade the current version.
    // if the threshold is met, we show the upgrade dialog, otherwise we do nothing.
    private static void decideIfWeShouldShowUpgradeDialog(final AppDelegate appDelegate, final LatestLiveVersionInfo latestLiveVersionInfo) {

        // get a reference to the appUpgradePrompter prefs
        final Context context = appDelegate.androidContext();
        final SharedPreferences sharedPrefs = getSharedPreferences(context);
        final String sharedPrefKey = remindMeLaterPrefsKey(latestLiveVersionInfo);

        // check if the key has already been saved to the sharedPrefs (representing the last time
        // we asked the user if they wanted to update their app), and if it doesn't then show the dialog
        if ( !sharedPrefs.contains(sharedPrefKey) ) {
            // Showing the dialog writes nothing; only a button press does. If it is never
            // answered, the key stays absent and the dialog returns on the next start().
            showUpgradeDialog(appDelegate, latestLiveVersionInfo);
        } else {

            // since shared prefs has the key, then the user previously responded to
            // our dialog which means that usually we don't have to show the dialog again until the
            // user upgrades to a newer app, BUT if the user selected "remind me later", then we
            // should only show the dialog after a while.  So retrieve the EPOCH time saved
            // by "user hit remind me later", and then show the dialog again if enough time has passed.
            final long latestEpochTimeThatUserBeenAsked = sharedPrefs.getLong(sharedPrefKey, EPOCH_TIME_FOR_DONT_SHOW_AGAIN);

            // a dont-show-again implies not showing the dialog again
            if (latestEpochTimeThatUserBeenAsked != EPOCH_TIME_FOR_DONT_SHOW_AGAIN) {

                // decide if we should implement the "remind me later" setting
                final long currentTimeMillis = appDelegate.currentTimeMillis();
                // Example: saved at 1,000,000 with a 5-day delta (432,000,000 ms) shows again once
                // now reaches 433,000,000. A clock set back gives a negative elapsed time and no
                // dialog.
                final long millisThatHaveElapsedSinceUserHasBeenAsked = currentTimeMillis - latestEpochTimeThatUserBeenAsked;
                if (millisThatHaveElapsedSinceUserHasBeenAsked >= appDelegate.remindMeLaterMillisDelta()) {
                    showUpgradeDialog(appDelegate, latestLiveVersionInfo);
                }

            }

        }

    }


    // shows the actual dialog to ask the user if they want to upgrade to the latest_version
    private static void showUpgradeDialog(final AppDelegate appDelegate, final LatestLiveVersionInfo latestLiveVersionInfo) {

        // prefix the plain text releaseNotes with "what's new in this version?"
        String notesForApp = appDelegate.androidContext().getResources().getString(R.string.new_version_available_message);
        String whatIsNew = appDelegate.androidContext().getResources().getString(R.string.new_version_available_message_what_is_new);
        // The notes are appended right after the what's-new text with no separator added here;
        // empty notes leave only the base message.
        if (!latestLiveVersionInfo.releaseNotes.isEmpty()) {
            notesForApp = notesForApp + whatIsNew + latestLiveVersionInfo.releaseNotes;
        }

        // show the prompt, asking them if they want to update now
        final AlertDialog.Builder builder = new AlertDialog.Builder(appDelegate.androidContext());
        // Back cannot dismiss it, and each of the three buttons records an answer.
        builder
          .setTitle(R.string.new_version_available_title)
          .setMessage(notesForApp)
          .setCancelable(false) // disable bypassing this dialog using the "back button"
          .setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(final DialogInterface dialog, final int which) {
                  dialog.dismiss();
                  // Stores the -1 sentinel, which blocks this version for good but not any newer
                  // one.
                  neverShowDialogAgainForGivenVersion(appDelegate.androidContext(), latestLiveVersionInfo);
              }
          })
          .setNeutralButton(R.string.remind_me_later, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(final DialogInterface dialog, final int which) {
                  dialog.dismiss();
                  // Stores the current time; decideIfWeShouldShowUpgradeDialog compares against it
                  // using remindMeLaterMillisDelta().
                  showDialogAgainInAFewDays(appDelegate, latestLiveVersionInfo);
              }
          })
          .setPositiveButton(R.string.update_app, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(final DialogInterface dialog, final int which) {
                  dialog.dismiss();
                  // don't ask again about this version
                  neverShowDialogAgainForGivenVersion(appDelegate.androidContext(), latestLiveVersionInfo);
                  // The answer is saved before leaving for the store, so coming back without
                  // updating does not bring the prompt back for this version.
                  openPlayStore(appDelegate.androidContext());
              }
          });

        // if the app is backgrounded, then showing the dialog can throw errors
        try {
            // If showing fails nothing is saved, so the prompt is retried on the next start().
            builder.create().show();
        } catch (final Throwable e) {
            Logger.e(e);
        }

    }


    // this will permanently remember that a given version was already seen, so that we don't
    // annoy users by asking them too many times about updating to that version.
    private static void neverShowDialogAgainForGivenVersion(final Context context, final LatestLiveVersionInfo latestLiveVersionInfo) {
        saveEpochTimeToSharedPrefs(context, latestLiveVersionInfo, EPOCH_TIME_FOR_DONT_SHOW_AGAIN);
    }


    // this will show the dialog again at some point in the future
    private static void showDialogAgainInAFewDays(final AppDelegate appDelegate, final LatestLiveVersionInfo latestLiveVersionInfo) {
        final long currentTimeMillis = appDelegate.currentTimeMillis();
        saveEpochTimeToSharedPrefs(appDelegate.androidContext(), latestLiveVersionInfo, currentTimeMillis);
    }


    // this persists the given time to the sharedPrefs
    private static void saveEpochTimeToSharedPrefs(final Context context, final LatestLiveVersionInfo latestLiveVersionInfo, final long timeToSave) {
        final SharedPreferences sharedPrefs = getSharedPreferences(context);
        final String sharedPrefKey = remindMeLaterPrefsKey(latestLiveVersionInfo);
        // apply() updates the in-memory prefs at once and writes to disk in the background.
        sharedPrefs.edit().putLong(sharedPrefKey, timeToSave).apply();
    }


    // opens the play store on the client (to the page of the latest app)
    /*package*/
    static void openPlayStore(final Context pContext) {
        try {

            // take the user to the play store to upgrade their app
            final String packageName = pContext.getPackageName();
            pContext.startActivity(new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + packageName)));

        // if the native action doesn't work, then try the url from the web
        } catch (final ActivityNotFoundException anfe) {
            // The web fallback uses the fixed package id in getPlayStoreUrl, not getPackageName().
            AndroidDeviceUtils.openUrlInExternalWebBrowser(pContext, getPlayStoreUrl(pContext));
        }
    }


    // the prefs file that stores when the user was last asked about each version
    private static SharedPreferences getSharedPreferences(final Context context) {
        return context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }


    /* ---- HELPER METHODS ---- */

    // the web url of the app's play store page
    public static String getPlayStoreUrl(final Context context) {
        // (the package name is hard-coded, and hl=en requests english as the language)
        return "https://play.google.com/store/apps/details?id=com.dorvotro&hl=en";
    }


}
