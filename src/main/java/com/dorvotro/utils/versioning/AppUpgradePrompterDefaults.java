package com.dorvotro.utils.versioning;

import android.app.Activity;
import android.content.Context;

import com.dorvotro.app.FeatureFlag;
import com.dorvotro.models.v2api.V2ApiRestUtils;
import com.dorvotro.utils.Callback;
import com.dorvotro.utils.PojoUtils;
import com.dorvotro.utils.Threading;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Wires AppUpgradePrompter to this app: the shared HTTP client, a fixed local version int, the
 * feature-flag overrides and the activity as context.
 */
public class AppUpgradePrompterDefaults {


    /* ---- CONSTANTS ---- */

    // the live-version-file's field holding the version int of the latest live app, which is
    // compared against the version of the app that is currently running
    private static final String JSON_KEY__APP_VERSION_INT = "appVersionInt";

    // (this is plain-text)
    private static final String JSON_KEY__RELEASE_NOTES = "releaseNotes";


    /* ---- PUBLIC METHOD ---- */

    /**
     * BZ's UPGRADE PROMPT CODE!
     */
    public static void showAppUpgradePromptIfNeeded(final Activity activity) {
        AppUpgradePrompter.start(new AppUpgradePrompter.AppDelegate() {

            // fetch our app's json metadata file that tells us which version is live
            @Override
            public void fetchLatestVersionInfo(final Callback<AppUpgradePrompter.LatestLiveVersionInfo> latestVersionInfoCallback) {

                final String liveVersionInfoUrl =
                    "https://updates.example/latest_version_info.json";

                final Request request = new Request.Builder()
                    .url(liveVersionInfoUrl)
                    .get()
                    .build();

                // note that this reuses the DorvoTro api's shared http client
                V2ApiRestUtils.sharedClient().newCall(request).enqueue(new okhttp3.Callback() {

                    // CALLED ON OKHTTP'S THREAD WHEN WE RECEIVE A RESPONSE
                    @Override public void onResponse(final Call call, final Response r) throws IOException {

                        // call the users listener so they can update, or upgrade
                        try {
                        // Only 200 is parsed; every other status, including other 2xx codes, is
                        // reported as a failure.
                        final int statusCode = r.code();
                        switch (statusCode) {

                            case 200:
                                // retrieve the version of the live app so we know if they're on the latest
                                final String body = r.body().string();
                                final JSONObject jsonObject = new JSONObject(body);
                                // getInt and getString throw when a key is missing or mistyped, so
                                // a file without releaseNotes fails as a whole; the catch below
                                // turns that into a failure.
                                final int latest_version_int = jsonObject.getInt(JSON_KEY__APP_VERSION_INT);
                                final String releaseNotes = jsonObject.getString(JSON_KEY__RELEASE_NOTES);

                                // notify the caller of the result
                                final AppUpgradePrompter.LatestLiveVersionInfo latestLiveVersionInfo =
                                        new AppUpgradePrompter.LatestLiveVersionInfo(latest_version_int, releaseNotes);
                                // Results go to the main thread because the prompter builds and
                                // shows its dialog from the callback.
                                Threading.ThreadingMode.RETURN_ON_MAIN_THREAD.callSuccessOnAppropriateThread(
                                        latestLiveVersionInfo,
                                        latestVersionInfoCallback
                                    );
                                break;

                            // by default simply notify the caller that the status code wasn't handled
                            default:
                                r.close();
                                final Throwable fourOhFourUserMalfunctionException =
                                        V2ApiRestUtils.newThrowableFromFailingStatusCode(statusCode);
                                Threading.ThreadingMode.RETURN_ON_MAIN_THREAD.callFailureOnAppropriateThread(
                                        fourOhFourUserMalfunctionException,
                                        latestVersionInfoCallback
                                    );
                                break;
                        }
                        // if JSON parsing fails, send the listener an appropriate message
                        } catch (final Throwable jsonParsingIssue) {
                            Threading.ThreadingMode.RETURN_ON_MAIN_THREAD.callFailureOnAppropriateThread(
                                    jsonParsingIssue,
                                    latestVersionInfoCallback
                                );
                        }

                    }

                    // CALLED WHEN THE CONNECTION FAILS
                    @Override
                    public void onFailure(final Call call, final IOException ioexception) {

                        // notify the caller of the result
                        Threading.ThreadingMode.RETURN_ON_MAIN_THREAD.callFailureOnAppropriateThread(
                                ioexception,
                                latestVersionInfoCallback
                            );

                    }
                });

            }

            @Override
            public long currentTimeMillis() {
                return PojoUtils.currentTimeMillis();
            }

            @Override
            public int localAppVersionInt() {
                if (FeatureFlag.SIMULATE_NEWER_LIVE_VERSION_AVAILABLE.isEnabled()) {
                    // Any live version above 1 counts as newer, so this flag forces the prompt.
                    return 1;
                }
                // The same 10131 appears as INTEGER_VERSION in SunsetUrlParam and in
                // EasySunsetter's events.
                return 10131;
            }

            @Override
            public long remindMeLaterMillisDelta() {
                if (FeatureFlag.TWO_MINUTE_DELAY_FOR_UPGRADE_DIALOG_REMINDER.isEnabled()) {
                    // 2 minutes is 120,000 ms; the default 5 days is 432,000,000 ms.
                    return TimeUnit.MINUTES.toMillis(2);
                }
                return TimeUnit.DAYS.toMillis(5);
            }

            @Override
            public Context androidContext() {
                // The dialog needs an activity context; this also keeps the activity referenced
                // while the request is in flight.
                return activity;
            }

        });
    }


}
