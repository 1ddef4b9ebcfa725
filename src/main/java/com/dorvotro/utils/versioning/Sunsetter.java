package com.dorvotro.utils.versioning;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorvotro.R;
import com.dorvotro.models.caching.CacheableJsonObject;
import com.dorvotro.models.v2api.V2ApiAuthLevel;
import com.dorvotro.models.v2api.V2ApiEndpointPart;
import com.dorvotro.models.v2api.V2ApiRestUtils;
import com.dorvotro.models.v2api.V2ApiUrl;
import com.dorvotro.models.v2api.urlparams.V2ApiUrlParam;
import com.dorvotro.utils.Callback;
import com.dorvotro.utils.Logger;
import com.dorvotro.utils.Threading;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableBoolean;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This will send requests to the CMS to check if this version of the app is still compatible.
 *
 * - if it is, the app keeps running with the feature flags that the CMS returned
 * - if it isn't, the config is told to sunset the app with the CMS's message, and that message
 *   is remembered locally, so that the app stays sunset even when the CMS can't be reached,
 *   until the CMS reports the version as compatible again
 */
public final class Sunsetter {


    /* ---- CONSTANTS ---- */

    private static final String SHARED_PREFS_NAME = "BzSunsetter";

    // this just saves the existing-sunset-message
    private static final String SHARED_PREFS_KEY__EXISTING_SUNSET_MESSAGE = "EXISTING_SUNSET_MESSAGE";


    /* ---- PARAM VALUES ---- */

    private static final String V2_API_KEY__IS_COMPATIBLE = "isCompatible";
    private static final String V2_API_KEY__FEATURE_FLAGS = "featureFlags";
    private static final String V2_API_RESPONSE_TYPE = "client-compatibility";
    private static final String V2_API_KEY__MESSAGE = "message";


    /* ---- PRIVATE CONSTRUCTORS ---- */

    private Sunsetter() {  }





    /* ---- MAIN CONFIG CLASS ---- */

    public interface Config {


        /* ---- REQUIRED METHODS ---- */

        // the caller's params that should be sent to the cms
        V2ApiUrlParam[] params();

        // the sender's context
        Context androidContext();

        // number of miliseconds to wait for the cms before the request is
        // treated as failed
        long timeoutForCmsRequestInMillis();


        /* ---- SUNSET METHOD (REQUIRED) ---- */

        // called if the app needs to be sunset, the meat is in the message
        public abstract void onShouldSunset(final String messageFromServer);


        /* ---- IF THE APP CAN KEEP RUNNING ---- */

        // called when the response didn't require sunsetting (with the returned feature flags),
        // or when the request failed and no sunset message was saved before (with no feature flags)
        public abstract void continueRunningApp(final String[] featureFlags);


    }


    /* ---- BEHAVIORAL PUBLIC METHODS ---- */

    // this implementation doesn't block the calling thread, the result is delivered
    // on the main thread (or after the config's timeout)
    public static void checkForSunsetAsync(final Config config) {
        checkForSunsetByFirstCallingCms(config);
    }


    // this blocks the calling thread until the cms responds
    public static void checkForSunsetSync(final Config config) {
        // This path ignores timeoutForCmsRequestInMillis; any exception from the request goes to
        // the same failure handling, which may still sunset from the saved message.
        final V2ApiUrl requestUrl = getRequestUrl(config);
        try {
            final JSONObject responseData = V2ApiRestUtils.getJsonSyncly(requestUrl, V2ApiAuthLevel.TOKEN_NOT_REQUIRED);
            onSuccessfulCmsHttpResponse(config, responseData);
        } catch (final Throwable e) {
            onCmsResponseFailure(config, e);
        }

    }


    /* ---- HELPER METHODS ---- */

    private static V2ApiUrl getRequestUrl(final Config config) {
        // the config's params describe this app and device to the cms
        return V2ApiEndpointPart.CLIENT_COMPATIBILITY.getFullUrl(config.params());
    }


    /**
     * Both flags are touched only in main-thread callbacks (RETURN_ON_MAIN_THREAD and
     * postToMainDelayed), so exactly one outcome reaches the config without locking.
     */
    private static void checkForSunsetByFirstCallingCms(final Config config) {

        // whichever comes first (the response or the timeout) is handled,
        // and the other one is ignored
        final MutableBoolean reachedTimeout = new MutableBoolean(false);
        final MutableBoolean receivedResponseFromCms = new MutableBoolean(false);

        // the request to the backend is initiated immediately
        V2ApiRestUtils.getJsonAsync(getRequestUrl(config), V2ApiAuthLevel.TOKEN_NOT_REQUIRED, Threading.ThreadingMode.RETURN_ON_MAIN_THREAD,
          new Callback<CacheableJsonObject>() {

              @Override
              public void onSuccess(final CacheableJsonObject responseData) {
                  if (!reachedTimeout.booleanValue()) {
                      onSuccessfulCmsHttpResponse(config, responseData.jsonObject);
                      receivedResponseFromCms.setValue(true);
                  }
              }

              @Override
              public void onFailure(final Throwable e) {
                  if (!reachedTimeout.booleanValue()) {
                      onCmsResponseFailure(config, e);
                      receivedResponseFromCms.setValue(true);
                  }
              }

          }
        );

        // treat the request as failed if there is no response after config.timeoutForCmsRequestInMillis()
        Threading.postToMainDelayed(new Runnable() {
            @Override public void run() {
                if (!receivedResponseFromCms.booleanValue()) {
                    // A response arriving after this is ignored, so a late "not compatible" is
                    // neither saved nor acted on in this run.
                    onCmsResponseFailure(config);
                    reachedTimeout.setValue(true);
                }
            }
        }, config.timeoutForCmsRequestInMillis());

    }


    // checks whether the cms says that this version is compatible, and responds accordingly
    private static void onSuccessfulCmsHttpResponse(final Config config, final JSONObject responseData) {

        // Expected shape: {"data":[{"type":"client-compatibility","attributes":{...}}]}. A missing
        // data array, first object or attributes throws here and ends in the failure path.
        try {
            // responseData => "data" => 0 => "type" => "client-compatibility"
            final JSONArray dataObjects =
                responseData.optJSONArray("data");

            // An empty data array counts as a failed request, not as compatible.
            if (dataObjects.length() > 0) {
              final JSONObject dataObject0 =
                dataObjects.optJSONObject(0);

              // Any other type is also treated as a failed request.
              if (dataObject0.optString("type").equals(V2_API_RESPONSE_TYPE)) {
                final JSONObject attributes =
                  dataObject0.optJSONObject("attributes");

                // a missing value counts as compatible
                final boolean isCompatible =
                  attributes.optBoolean(V2_API_KEY__IS_COMPATIBLE, true);


                 // if not compatible
                if (!isCompatible) {
                    // An empty message is replaced by the fallback resource string before saving.
                    final String messageToDisplay = attributes.optString(V2_API_KEY__MESSAGE);
                    onCmsResponseSayingVersionIsNotCompatible(config, messageToDisplay);

                // else, (if its compatible)
                } else {

                    // the flags come back as a single pipe-separated string
                    final String flagsAsSingleString =
                      attributes.optString(V2_API_KEY__FEATURE_FLAGS, "");

                    // parse the flags from string to array of strings
                    final String[] featureFlags =
                      flagsAsSingleString.isEmpty()
                        ? EMPTY_FEATURE_FLAGS
                        : flagsAsSingleString.split("\\|");

                    // return everything back to the caller
                    clearLocalSunsetMessage(config);
                    // The saved message is cleared first, so a later failed request no longer
                    // sunsets the app. Flags like "a|b" give {"a","b"}; String.split drops
                    // trailing empties, so "a|b|" also gives two.
                    config.continueRunningApp(featureFlags);

                }

              // else, call failure (and get on with life)
              } else {
                onCmsResponseFailure(config);
              }

            } else {
              onCmsResponseFailure(config);
            }

        // else, call failure (and get on with life)
        } catch (final Throwable e) {
            onCmsResponseFailure(config, e);
        }

    }


    // when we have code that doesn't know the cause of the failure
    private static void onCmsResponseFailure(final Config config) {
        // Used by the timeout and malformed-response paths, which have no cause, so nothing is
        // logged.
        onCmsResponseFailure(config, null);
    }
    private static void onCmsResponseFailure(final Config config, @Nullable final Throwable e) {
        if (e != null) {
            Logger.e(e);
        }
        // do not assume the feature flags, they're unknown at the moment, but
        // if the existing message was set then we should show it again
        final String existingSunsetMessage = getExistingSunsetMessage(config);
        // A saved message keeps the app sunset while the CMS cannot be reached; with none the app
        // runs on with no flags.
        if (StringUtils.isNotEmpty(existingSunsetMessage)) {
            config.onShouldSunset(existingSunsetMessage);
        } else {
            config.continueRunningApp(EMPTY_FEATURE_FLAGS);
        }
    }


    // when the backend specifically tells us that the version of the app is not compatible
    // with the server, then this remembers the message and sunsets the app
    private static void onCmsResponseSayingVersionIsNotCompatible(final Config config, final String messageToDisplay) {
        final String messageFromServer =
          (StringUtils.isNotEmpty(messageToDisplay))
            ? messageToDisplay
            : config.androidContext().getString(R.string.app_version_no_longer_compatible_fallback_message);
        // Saved before onShouldSunset, since that callback may end the process (EasySunsetter's
        // background config exits).
        saveLocalSunsetMessage(config, messageFromServer);
        config.onShouldSunset(messageFromServer);
    }


    // utility to manage the sharedPrefs field
    static final String[] EMPTY_FEATURE_FLAGS = {};
    private static String getExistingSunsetMessage(final Config config) {
        // "" means no saved message; the save path never stores an empty one because of the
        // fallback text.
        return sharedPrefs(config.androidContext()).getString(SHARED_PREFS_KEY__EXISTING_SUNSET_MESSAGE, "");
    }
    private static void saveLocalSunsetMessage(final Config config, final String messageFromServer) {
        sharedPrefs(config.androidContext()).edit().putString(SHARED_PREFS_KEY__EXISTING_SUNSET_MESSAGE, messageFromServer).apply();
    }
    private static void clearLocalSunsetMessage(final Config config) {
        sharedPrefs(config.androidContext()).edit().remove(SHARED_PREFS_KEY__EXISTING_SUNSET_MESSAGE).apply();
    }
    private static SharedPreferences sharedPrefs(final Context androidContext) {
        return androidContext.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }


    
}
