package com.dorvotro.models.reporting;

import android.content.Context;

import com.dorvotro.app.BzApp;
import com.dorvotro.app.Events;
import com.dorvotro.models.analytics.AnalyticsManager;
import com.dorvotro.models.caching.CacheableJsonObject;
import com.dorvotro.models.core.library.LibraryAuthCredentials;
import com.dorvotro.models.core.library.RoleForOaSignUp;
import com.dorvotro.models.v2api.V2ApiAuthLevel;
import com.dorvotro.models.v2api.V2ApiEndpointPart;
import com.dorvotro.models.v2api.V2ApiRestUtils;
import com.dorvotro.models.v2api.V2ApiUrl;
import com.dorvotro.utils.Callback;
import com.dorvotro.utils.Logger;

import org.json.JSONObject;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public final class OpenAccessSignUp {

    // json keys
    public static final String JSON_KEY__NAME = "name";
    public static final String JSON_KEY__EMAIL = "email";
    public static final String JSON_KEY__ROLE = "role";
    public static final String JSON_KEY__LIBRARY = "library";
    public static final String JSON_KEY__APP_NAME = "appName";
    public static final String JSON_KEY__APP_VERSION = "appVersion";


    private OpenAccessSignUp() {
        // utilities class with static methods only.  there is no reason to create an instance.
    }

    /**
     * Copies the credential fields and uses the application context to resolve the role name.
     */
    public static JSONObject sendOaDataToServer(LibraryAuthCredentials libraryAuthCredentials) {
        final String auth1 = libraryAuthCredentials.auth1;
        final String auth2 = libraryAuthCredentials.auth2;
        final String auth3 = libraryAuthCredentials.auth3;
        RoleForOaSignUp role = libraryAuthCredentials.role;

        return sendOaDataToServer(BzApp.get(), auth1, auth2, auth3, role);
    }

    /**
     * Creates a JSONObject from the parameters and sends that as a REST call to our server.
     * (actually, this method kicks off that process; it exits immediately)
     * If there is a problem, a warning will be written to the logs, and
     * an event will be created to be analyzed.
     *
     * @param auth1 name
     * @param auth2 email
     * @param auth3 library
     */
    private static JSONObject sendOaDataToServer(Context context, final String auth1, final String auth2, final String auth3,
                                                 RoleForOaSignUp role) {

        // Returns the body once the post is started, without waiting for it. Returns null if
        // building the body or starting the post throws.
        try {
            V2ApiUrl url = V2ApiUrl.newBuilder()
                                   .build(V2ApiEndpointPart.DEMO_USER_SIGNUP);
            final JSONObject bodyJson = new JSONObject();
            bodyJson.put(JSON_KEY__NAME, auth1);
            bodyJson.put(JSON_KEY__EMAIL, auth2);
            bodyJson.put(JSON_KEY__ROLE, role.readableName(context));
            bodyJson.put(JSON_KEY__LIBRARY, auth3);
            bodyJson.put(JSON_KEY__APP_NAME, "BZAndroid");
            // A fixed literal, independent of the appVersion that DorvotroReport reads from the
            // device.
            bodyJson.put(JSON_KEY__APP_VERSION, "2.37.0");

            final String requestBody = bodyJson.toString();
            final JSONObject failureJson = new JSONObject(requestBody);
            // The callback runs later. On failure it mutates failureJson, a separate copy, so the
            // object returned to the caller keeps its keys.
            V2ApiRestUtils.postWithJsonCallback(url, requestBody, V2ApiAuthLevel.TOKEN_NOT_REQUIRED, new Callback<CacheableJsonObject>() {
                @Override
                public void onSuccess(CacheableJsonObject result) {
                    Logger.i(OpenAccessSignUp.class, "Successfully sent open access info: " + requestBody);
                }

                @Override
                public void onFailure(Throwable e) {
                    onAnyKindOfFailure(failureJson, e);
                }
            });
            return bodyJson;
        } catch (Throwable t) {
            // Role and library fall back to "role_not_found" and "library_not_found" when the
            // object lacks them.
            onAnyKindOfFailure(AnalyticsManager.EMPTY_EXTRAS, t);
            return null;
        }
    }

    /**
     * Logs the full body, including name and email. It then strips those and the app keys from the
     * passed object, so the analytics event carries only library, role and the error message.
     */
    private static void onAnyKindOfFailure(JSONObject bodyJson, Throwable t) {
        Logger.e(OpenAccessSignUp.class, "Unable to send open access info: " + bodyJson.toString());
        Logger.e(t);
        bodyJson.remove(JSON_KEY__NAME);
        bodyJson.remove(JSON_KEY__EMAIL);
        bodyJson.remove(JSON_KEY__APP_NAME);
        bodyJson.remove(JSON_KEY__APP_VERSION);
        String role = bodyJson.optString(JSON_KEY__ROLE, "role_not_found");
        String library = bodyJson.optString(JSON_KEY__LIBRARY, "library_not_found");
        Events.send("DemoLibrarySignupError", "DemoUserSignupFailed", "library=" + library + " role=" + role + " error=" + t.getMessage());
    }
}
