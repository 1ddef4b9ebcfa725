/*
 * Static helpers that report facts about the device and the app, and hand work off to the system.
 * They cover a per-install id, the app and Android version strings, a tidied device name built
 * from Build fields, an external browser launch and a connectivity check. The id is the only state
 * kept here. It lives under one key in the private "App_Preferences" file, which
 * getSharedPreferences opens through BzApp.get(), so that object must be available before
 * uniqueDeviceId is called.
 */
package com.dorvotro.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;

import com.dorvotro.app.BzApp;

import org.apache.commons.lang.StringUtils;

public final class AndroidDeviceUtils {

    public static String uniqueDeviceId() {
        // The empty default makes a missing key and a stored empty string look the same, so both
        // fall through to generating and saving a new id.
        String deviceId = AndroidDeviceUtils.getSharedPreferences().getString("UNIQUE_ID_KEY", "");
        if (StringUtils.isNotEmpty(deviceId)) {
            return deviceId;
        } else {
            deviceId = PojoUtils.randomUuidString();
            // apply() updates the in-memory preferences at once and writes to disk asynchronously,
            // so later calls in this process read the same id back even before the write finishes.
            AndroidDeviceUtils.getSharedPreferences().edit().putString("UNIQUE_ID_KEY", deviceId).apply();
            return deviceId;
        }
    }

    /**
     * With a context this returns versionName followed by versionCode in brackets, e.g. "2.3
     * (41)"; with a null context it returns the OS version string instead.
     */
    public static String versionString(Context context) {
        if (context != null) {
            PackageManager manager = context.getPackageManager();
            // This placeholder becomes the result when the package lookup throws, because the
            // exception is swallowed below.
            String versionString = "(version TBD)";
            try {
                PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                versionString = info.versionName + " (" + info.versionCode + ")";
            } catch (Exception e) {
                // ignore
            }
            return versionString;
        } else {
            return androidVersionStringForReport();
        }
    }

    public static String androidVersionStringForReport() {
        String versionInfo = Build.VERSION.RELEASE;
        // Release builds report the codename "REL". Any other codename is appended, e.g. RELEASE
        // "10" with CODENAME "R" gives "10 (R)".
        if (!"REL".equals(Build.VERSION.CODENAME)) {
            versionInfo += " (" + Build.VERSION.CODENAME + ")";
        }
        return versionInfo;
    }

    /**
     * Private-mode preferences file that every read and write of the device id goes through.
     */
    private static SharedPreferences getSharedPreferences() {
        return BzApp.get().getSharedPreferences("App_Preferences", Context.MODE_PRIVATE);
    }

    // --------------- Device Name ---------------

    /**
     * Sanitizes the device manufactuer/model so it can be reported
     */
    public static String generateDeviceName() {
        String manufacturer = Build.BRAND;
        String model = Build.MODEL;
        String raw = manufacturer + " " + model;

        StringBuilder sb = new StringBuilder();
        // Splitting on runs of whitespace collapses repeated spaces, and each word gets an
        // uppercased first letter, e.g. BRAND "samsung" and MODEL "SM-G950F" give "Samsung
        // SM-G950F". An empty BRAND yields an empty first token, which adds nothing, so no leading
        // space appears.
        for (String one : raw.split("\\s+")) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            // Words of one character, and empty tokens, are appended unchanged; only longer words
            // have their first letter uppercased.
            if (one.length() > 1) {
                sb.append(PojoUtils.toEnglishUpperCase(one.substring(0, 1)));
                sb.append(one.substring(1));
            } else {
                sb.append(one);
            }
        }

        return sb.toString();
    }


    // --------------- Web Browsing ---------------

    /**
     * Launches an external web browser with the specified url.
     *
     * @param context
     * @param urlString
     */
    public static void openUrlInExternalWebBrowser(final Context context, String urlString) {
        // The URL goes through Urls.ensureHttpsProtocol before parsing. startActivity throws
        // ActivityNotFoundException when no app handles ACTION_VIEW for it, and nothing here
        // catches that.
        urlString = Urls.ensureHttpsProtocol(urlString);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(urlString));
        context.startActivity(intent);
    }

    // --------------- Network Availability ---------------

    public static boolean isOnline(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as online. When there is no active network,
        // getActiveNetworkInfo returns null and the result is false.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
}
