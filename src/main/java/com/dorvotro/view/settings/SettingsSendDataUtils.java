/*
 * Builds and launches email intents that send diagnostic data to a fixed support address. One
 * intent carries account and device details plus an optional log file; the other carries a zipped
 * copy of the local Couchbase database. The support email is built and launched synchronously on
 * the calling activity. The bookshelf path shows a confirmation dialog, then a progress spinner,
 * then runs BookshelfCopier, which zips the database off the main thread and passes an intent back
 * to onPostExecute. Both paths expose files through the same FileProvider authority and finish in
 * a system chooser. On the bookshelf path, a missing or unreadable database, a failed zip or a
 * FileProvider path error all end in the same long toast.
 */
package com.dorvotro.view.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import androidx.annotation.StringRes;
import androidx.core.content.FileProvider;

import com.dorvotro.R;
import com.dorvotro.app.BzApp;
import com.dorvotro.controller.LibraryController;
import com.dorvotro.models.auth.BzAuthUserInfo;
import com.dorvotro.models.core.library.Library;
import com.dorvotro.utils.AndroidDeviceUtils;
import com.dorvotro.utils.AndroidFileUtils;
import com.dorvotro.utils.Logger;
import com.dorvotro.utils.WebViewUtils;
import com.dorvotro.view.collection.CollectionDialogs;
import com.dorvotro.view.widgets.ProgressDialogueFragment;
import com.couchbase.lite.DorvotroCouchbaseFriend;

import java.io.File;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utilities for sending app data to the support team, such as support emails
 * and bookshelf data.
 */
@SuppressWarnings("StaticMethodOnlyUsedInOneClass")
public class SettingsSendDataUtils {
    
    // This must match the android:authorities value of the FileProvider in AndroidManifest.xml.
    public static final String DORVOTRO_FILE_PROVIDER = "com.dorvotro.fileprovider";
    
    /**
     * Only static members are used, so instances are never created.
     */
    private SettingsSendDataUtils() {}

    /**
     * When includeLogFile is true, the logger's file is shared through the FileProvider;
     * getUriForFile throws IllegalArgumentException if that file lies outside the provider's
     * configured paths, and nothing here catches it.
     */
    public static void sendSupportEmail(Activity activity, BzAuthUserInfo user, boolean includeLogFile) {
        Uri logFileUri = null;
        if (includeLogFile) {
            File logFile = Logger.getLogFile(); 
            logFileUri = FileProvider.getUriForFile(activity, DORVOTRO_FILE_PROVIDER, logFile);
        }
        
        Intent emailIntent = newSupportEmailIntent(activity, logFileUri, user);

        if (includeLogFile && (logFileUri != null)) {
            // If we are including a log file, we have to grant permissions to the logFileUri
            // directly to all apps that may be the receiver of the intent.
            
            // Get the list of every possible handler for this intent
            PackageManager pm = activity.getPackageManager();
            List<ResolveInfo> resInfoList = pm.queryIntentActivities(emailIntent,
                    PackageManager.MATCH_DEFAULT_ONLY);

            // Manually grant permission to access Uri to every possible handler
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                // Each matching package gets read and write access to the log Uri, on top of the
                // grant flags that newSupportEmailIntent set on the intent itself.
                activity.grantUriPermission(packageName, logFileUri, getIntentIoPermissionFlags());
            }
        }
        
        String title = activity.getResources().getString(R.string.please_choose_email_app);
        // createChooser shows the picker even when only one email app matches.
        activity.startActivity(Intent.createChooser(emailIntent, title));
    }
    
    /**
     * The dialog cannot be cancelled by back or an outside tap. Cancel only closes it. OK closes
     * it, shows a spinner tagged "PreparingFiles" and starts copying the database.
     */
    public static void showSendBookshelfDialog(final Activity activity) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setMessage(R.string.dialog_send_database_file_explanation)
                .setTitle(R.string.dialog_send_database_file_explanation_title)
                .setCancelable(false)
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton(R.string.dialog_ok_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        
                        final ProgressDialogueFragment progressSpinner =
                                ProgressDialogueFragment.newInstance(activity.getResources().getString(
                                        R.string.preparing_files));
                        progressSpinner.show(activity.getFragmentManager(), "PreparingFiles");
                        
                        // get data 
                        sendBookshelfData(activity, progressSpinner);
                    }
                });

        CollectionDialogs.showDialogSafely(dialog);
    }
    
    /**
     * Finds the on-disk location of the library's Couchbase database. BookshelfCopier starts only
     * when that path is non-empty and names an existing, readable file or directory; otherwise a
     * toast reports the problem.
     */
    private static void sendBookshelfData(Context context, ProgressDialogueFragment progressSpinner) {
        com.couchbase.lite.Database libraryDatabase = BzApp.get().getDatabaseManager().getCouchDatabase();
        String databasePath = DorvotroCouchbaseFriend.getDatabasePath(libraryDatabase);

        if (StringUtils.isNotEmpty(databasePath)) {
            File databaseDirectory = new File(databasePath);
            boolean canRead = databaseDirectory.canRead();
            if (databaseDirectory.exists() && canRead) {
                // execute runs doInBackground on AsyncTask's executor; the spinner goes along so
                // onPostExecute can dismiss it on the main thread.
                BookshelfCopier copier = new BookshelfCopier(context, progressSpinner, databaseDirectory);
                copier.execute();
            } else {
                showToastForProblemSendingData(context, R.string.dialog_send_database_file_problem_toast);
            }
        } else {
            showToastForProblemSendingData(context, R.string.dialog_send_database_file_problem_toast);
        }
    }

    private static void showToastForProblemSendingData(Context context, @StringRes int errorResId) {
        String errorMessage = context.getResources().getString(errorResId);
        BzApp.get().showLongToastMessage(errorMessage);
    }

    /**
     * The subject is "DorvoTro <version> Feedback". The body is the library-name prefix from
     * resources, the library name, a blank line, then the generalInfoForEmail map as JSON indented
     * by two spaces.
     */
    private static Intent newSupportEmailIntent(Activity activity,
                                                @Nullable Uri logFileUri,
                                                BzAuthUserInfo user) {
        String subject = "DorvoTro " + AndroidDeviceUtils.versionString(activity) + " Feedback";
        
        String libraryNameFormat = activity.getResources().getString(
                R.string.settings_button_text_email_third_iron_body_start);
        
        String libraryName = LibraryController.get().library().name;
        String bodyStart = libraryNameFormat + libraryName + "\n\n";

        Map<String, String> generalInfo = generalInfoForEmail(activity, user);
        JSONObject generalInfoJsonObjectForPrinting = new JSONObject(generalInfo);
        String generalInfoJson = "";
        // If toString throws JSONException, generalInfoJson stays empty and the body ends after
        // the library name and blank line.
        try {
            int indentSpaces = 2;
            generalInfoJson = generalInfoJsonObjectForPrinting.toString(indentSpaces);
        } catch (JSONException ignored) {}
        
        Intent emailIntent = newEmailIntent("support@company.example",
                subject,
                bodyStart + generalInfoJson);
        
        // setDataAndType replaces the "text/plain" type set in newEmailIntent with the type the
        // content resolver reports for the log Uri. The same Uri is also put in EXTRA_STREAM.
        if (logFileUri != null) {
            emailIntent.addFlags(getIntentIoPermissionFlags());
            emailIntent.setDataAndType(logFileUri, activity.getContentResolver().getType(logFileUri));
            emailIntent.putExtra(Intent.EXTRA_STREAM, logFileUri);
        }

        return emailIntent;
    }

    /**
     * Creates a plain-text ACTION_SEND intent; EXTRA_EMAIL takes a String array, so the single
     * address is wrapped in a one-element array.
     */
    public static Intent newEmailIntent(String mailTo, String subject, String body) {
        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        return emailIntent;
    }
    
    /**
     * Appends a fixed path to the library's supportSite, so supportSite must not end in a slash or
     * the URL will contain "//".
     */
    public static final String faqUrl(Library library) {
        return library.supportSite + "/support/solutions/folders/72000559146";
    }
    
    // App software info
    public static Map<String,String> generalInfoForEmail(Activity activity, BzAuthUserInfo user) {
        // Entries keep insertion order: LibraryName, BZAccount, DeviceType, OSVersion,
        // DorvoTroVersion, WebViewUserAgent.
        Map<String,String> output = new LinkedHashMap<>();
        
        output.put("LibraryName", LibraryController.get().library().name);
        
        String bzAccountLabel = "NOT LOGGED IN";
        
        // A null user and a user with an empty email both give "NOT LOGGED IN".
        if ((user != null) && !StringUtils.isEmpty(user.email())) {
        	bzAccountLabel = user.email();
        }
        
        output.put("BZAccount", bzAccountLabel);
        
        // Get the device type info and put it into a single string
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        // The space is added only when a model exists, so manufacturer "Maker" and model "M1" give
        // "Maker M1", while a null model gives just "Maker".
        String model = Build.MODEL == null ? "" : " " + Build.MODEL;
        String deviceTypeDescription = manufacturer + model; 
        
        output.put("DeviceType", deviceTypeDescription);
        
        // For example, release "13" with SDK level 33 gives "Android 13 SDK 33".
        String osVersion = "Android " + Build.VERSION.RELEASE + " SDK " + Build.VERSION.SDK_INT;
        output.put("OSVersion", osVersion);
        
        output.put("DorvoTroVersion", AndroidDeviceUtils.versionString(activity));
        
        String dorvotroWebviewUserAgent = WebViewUtils.getUserAgent(activity);
        output.put("WebViewUserAgent", dorvotroWebviewUserAgent);
        
        return output;
    }
    
    /**
     * The subject is subjectPrefix followed by the current user's email, so a current user must
     * exist when this runs. The body is bodyPrefix, a blank line, then the personal database URL,
     * or "unknown" when none is available.
     */
    private static Intent newSendDataIntent(Uri databaseFileUri, String subjectPrefix, String bodyPrefix) {
        BzAuthUserInfo user = BzApp.get().getBzAuthManager().getCurrentUser();
        String userEmail = user.email();
        
        String subject = subjectPrefix + userEmail;

        URL actualDatabaseUrlIfAvailable = BzApp.get().getDatabaseManager().getPersonalDatabaseUrlForAnalyticsPurposes();
        String actualDatabaseUrlIfAvailableString = actualDatabaseUrlIfAvailable != null ? actualDatabaseUrlIfAvailable.toString() : "unknown";
        
        String body = bodyPrefix + "\n\n" + actualDatabaseUrlIfAvailableString;

        Intent emailIntent = newEmailIntent("support@company.example", subject, body);
        
        // Only EXTRA_STREAM is set here: the type stays "text/plain" and no grant flags are added
        // to this intent.
        if (databaseFileUri != null) {
            emailIntent.putExtra(Intent.EXTRA_STREAM, databaseFileUri);
        }
        
        return emailIntent;
    }

      
    /**
     * Read plus write, used as flags on the support intent and for the per-package grants in
     * sendSupportEmail.
     */
    private static int getIntentIoPermissionFlags() {
        return Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
    }
    
    /**
     * Zips the database directory in the background and returns a ready email intent, or null on
     * failure, for onPostExecute to launch or report. It holds the Activity passed from
     * showSendBookshelfDialog until the task ends.
     */
    private static class BookshelfCopier extends AsyncTask<Void, Void, Intent> {
        
        private final Context mContext;
        private final ProgressDialogueFragment mSpinner;
        private final File mDatabaseDirectory;
        
        private BookshelfCopier(Context context,
                                ProgressDialogueFragment spinner,
                                File databaseDirectory) {
            mContext = context;
            mSpinner = spinner;
            mDatabaseDirectory = databaseDirectory;
        }
        
        @Override
        protected Intent doInBackground(Void... params) {
            // The zip goes to cache/temp_database/bookshelf_data.zip. That location must fall
            // under one of the FileProvider's paths, or getUriForFile throws and the catch below
            // turns that into a null result.
            File tempDatabaseFileLocation = new File(mContext.getCacheDir(), "temp_database");
            File zippedDatabase = new File(tempDatabaseFileLocation, "bookshelf_data.zip");
            // Every file under the database directory, at any depth, goes into the zip.
            List<File> bookshelfFiles = AndroidFileUtils.getFilesRecursively(mDatabaseDirectory);

            // zipFiles reports failure by returning false, which falls through to return null.
            if (AndroidFileUtils.zipFiles(bookshelfFiles, zippedDatabase)) {
                try {
                    Uri databaseFileUri = FileProvider.getUriForFile(mContext, DORVOTRO_FILE_PROVIDER, zippedDatabase);
                    return SettingsSendDataUtils.newSendDataIntent(databaseFileUri, "Bookshelf Data for ", "Here is my Bookshelf Data!");
                } catch (IllegalArgumentException e) {
                    // FileProvider throws if the file is not under one of its configured roots.
                    Logger.e(e);
                }
            }
            
            return null;
        }
        
        @Override
        protected void onPostExecute(Intent sendDataIntent) {
            // The spinner is dismissed before the branch, so it closes on success and on failure
            // alike.
            mSpinner.dismiss();
            
            if (sendDataIntent != null) {
                String title = mContext.getResources().getString(R.string.please_choose_email_app);
                Intent chooserIntent = Intent.createChooser(sendDataIntent, title);

                mContext.startActivity(chooserIntent);
            } else {
                showToastForProblemSendingData(mContext, R.string.dialog_send_database_file_problem_toast);
            }
        }
    }
}
