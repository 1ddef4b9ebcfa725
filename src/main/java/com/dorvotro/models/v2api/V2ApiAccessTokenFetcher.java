/*
 * Obtains the per-library API access token and applies it to requests. A token read from
 * SharedPreferences is reused only when its stored library id equals the requested one. Otherwise
 * the stored entry is cleared and a new token is requested from the api-tokens endpoint, taken
 * from the first element of the returned array, written to disk and handed to the caller's
 * callback. ensureTokenFirst runs a continuation only once an in-memory token for the current
 * library exists, and newTokenFailureHandlerCallback retries work at most once per shared counter
 * after an expired-token error. getRawUrlWithToken appends the in-memory token, plus the signed-in
 * user's token when there is one, as an access_token query parameter.
 */
package com.dorvotro.models.v2api;

import android.content.SharedPreferences;

import com.dorvotro.app.BzApp;
import com.dorvotro.app.GlobalState;
import com.dorvotro.controller.LibraryController;
import com.dorvotro.models.auth.BzAuthManager;
import com.dorvotro.models.caching.CacheableJsonObject;
import com.dorvotro.models.core.library.ChosenLibrary;
import com.dorvotro.models.v2api.errors.V2ApiAccessTokenExpiredError;
import com.dorvotro.models.v2api.errors.V2ApiAccessTokenRequestError;
import com.dorvotro.utils.Callback;
import com.dorvotro.utils.Logger;
import com.dorvotro.utils.Urls;

import org.apache.commons.lang.mutable.MutableInt;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class V2ApiAccessTokenFetcher {



    /**
     * JSON key names for a links object and, indented below it, for the fields of its apiToken and
     * user entries.
     */
    public static final String JSON_KEY__REQUEST__LINKS =
        "links";

    public static final String JSON_KEY__REQUEST__LINKS__API_TOKEN =
        "apiToken";

    public static final String JSON_KEY__REQUEST__LINKS__USER =
        "user";

            public static final String JSON_KEY__REQUEST__LINKS__API_TOKEN__ID =
                "id";

            public static final String JSON_KEY__REQUEST__LINKS__API_TOKEN__EXPIRES_AT =
                "expires_at";

            public static final String JSON_KEY__REQUEST__LINKS__USER__ID =
                "id";

            public static final String JSON_KEY__REQUEST__LINKS__USER__EMAIL =
                "email";

            public static final String JSON_KEY__REQUEST__LINKS__USER__COUCH_URL =
                "couchdbDatabaseLocation";

    //V2 KEYS REQUEST
    public static final String JSON_KEY__REQUEST__API_TOKENS =
        "api-tokens";

        public static final String JSON_KEY__REQUEST__ID =
            "id";

        public static final String JSON_KEY__REQUEST__EXPIRES_AT =
            "expires_at";

    public static final String JSON_KEY__REQUEST__BPS_TOKENS =
        "bps-tokens";
    public static final int HTTP_STATUS_CODE_FOR_EXPIRED_TOKEN = 401;
    public static final int HTTP_STATUS_CODE_FOR_CANNOT_GET_TOKEN = 403;


    public static V2ApiAccessTokenFetcher get() {
        return BzApp.get().getTokenManager();
    }

    /**
     * Called when the chosen library changes; it clears the persisted token entry for the new
     * library id, not the old one.
     */
    public void onLibraryChange(int newLibraryId, SharedPreferences sp) {
        clearLocalTokenFromDisk(newLibraryId, sp);
    }

    private SharedPreferences sharedPrefs() {
        return GlobalState.getSharedPreferences();
    }

    /**
     * Resolves a token for whichever library LibraryController currently reports, using the
     * app-wide SharedPreferences. The result arrives only through the callback: directly from the
     * disk path, or after the server request completes.
     */
    public void getTokenForCurrentLibraryAsync(final Callback<V2ApiAccessToken> applandCallback) {
        getTokenAsync(LibraryController.get().libraryId(), sharedPrefs(), applandCallback);
    }

    private void getTokenAsync(final int newLibId, final SharedPreferences sp, final Callback<V2ApiAccessToken> applandCallback) {
        // A token read from disk is reused only after its library id is checked; an empty one goes
        // straight to the server.
        final V2ApiAccessToken persistedToken = V2ApiAccessToken.getFromDisk(newLibId, sp);

        if (persistedToken.isEmpty()) {
            getTokenFromServer(newLibId, sp, applandCallback);
        } else {
            useTokenIfLibraryIdMatchesElseGetNewOneFromServer(persistedToken,newLibId, sp, applandCallback);
        }
    }

    private void useTokenIfLibraryIdMatchesElseGetNewOneFromServer(V2ApiAccessToken persistedToken, final int newLibId, SharedPreferences sp, Callback<V2ApiAccessToken> applandCallback) {
        final int persistedLibId = persistedToken.getLibraryId();
        // Example: a token persisted with library id 12 while library 15 is requested is discarded
        // and a fresh one fetched; with 12 requested, it is written back and returned without a
        // network call.
        if (persistedLibId == newLibId) {
            persistTokenToDisk(newLibId, persistedToken, sp);
            applandCallback.onSuccess(persistedToken);
        } else {
            // The entry for the requested id is cleared before the server fetch.
            clearLocalTokenFromDisk(newLibId, sp);
            getTokenFromServer(newLibId, sp, applandCallback);
        }
    }
    /**
     * Builds the request body from the chosen library and auth state, then POSTs it with
     * TOKEN_NOT_REQUIRED, because the request is made to obtain a token. A JSONException while
     * building the body is reported through the callback instead of being thrown.
     */
    private void getTokenFromServer(final int newLibId, final SharedPreferences sp, final Callback<V2ApiAccessToken> applandCallback) {
        try {
            final ChosenLibrary chosenLibrary = LibraryController.get().chosenLibrary();
            final BzAuthManager bzAuthManager = BzApp.get().getBzAuthManager();
            // Captured once so the response handler applies the same choice the request body was
            // built with, even if auth state changes before the response arrives.
            final boolean attachedUserTokenToRequest =
                bzAuthManager.shouldAttachUserTokenToApiAccessTokenRequest();
            final String requestBody = V2ApiAccessToken.newTokenRequestBody(newLibId, chosenLibrary, bzAuthManager, attachedUserTokenToRequest);

            V2ApiRestUtils.postWithJsonCallback(V2ApiEndpointPart.API_TOKENS.getFullUrl(), requestBody, V2ApiAuthLevel.TOKEN_NOT_REQUIRED, new Callback<CacheableJsonObject>() {
                @Override
                public void onSuccess(CacheableJsonObject cacheableJsonObject) {
                    // When no user token was attached and the chosen library, read again at
                    // response time, is a BPS library, a successful response becomes a simulated
                    // gateway error routed through this callback's own onFailure. Otherwise the
                    // response is parsed.
                    if (attachedUserTokenToRequest) {
                        onSuccessForWhenUserTokenWasAttachedOrItsNonBpsLibrary(cacheableJsonObject);
                    } else{
                        if(LibraryController.get().chosenLibrary().isBpsLibrary) {
                            onFailure(V2ApiAccessTokenRequestError.newSimulatedBpsGatewayError());
                        } else{
                            onSuccessForWhenUserTokenWasAttachedOrItsNonBpsLibrary(cacheableJsonObject);
                        }
                    }
                }

                // Only the first element of the api-tokens array becomes the token for newLibId;
                // it is written to disk before the caller is notified. An empty array, a missing
                // key or any parse error reaches the caller as a JSONException.
                private void onSuccessForWhenUserTokenWasAttachedOrItsNonBpsLibrary(CacheableJsonObject cacheableJsonObject) {
                    final JSONArray apiTokensArray;
                    try {
                        apiTokensArray = cacheableJsonObject.jsonObject.getJSONArray(JSON_KEY__REQUEST__API_TOKENS);
                        if (apiTokensArray != null && apiTokensArray.length() > 0) {
                            final JSONObject linksJson = apiTokensArray.getJSONObject(0);
                            V2ApiAccessToken token = new V2ApiAccessToken(newLibId, linksJson);
                            persistTokenToDisk(newLibId, token, sp);
                            applandCallback.onSuccess(token);
                        } else {
                            final JSONException jsonException = new JSONException("Could not find api-tokens array.");
                            applandCallback.onFailure(jsonException);
                        }
                    } catch (JSONException e) {
                        applandCallback.onFailure(e);
                    }
                }

                @Override
                public void onFailure(Throwable appLandException) {
                    applandCallback.onFailure(appLandException);
                }
            });
        } catch (JSONException e) {
            applandCallback.onFailure(e);
        }
    }

    /**
     * Only the disk entry is cleared here; the in-memory token held by LibraryController is not
     * touched by this method.
     */
    public void onTokenExpired(int libraryId) {
        clearLocalTokenFromDisk(libraryId, sharedPrefs());
    }

    /**
     * Stores a token obtained outside this class through the same path as fetched tokens, so an
     * empty token clears the entry instead of being written.
     */
    public void persistV2ApiTokenToDiskFromBzSignInWebView(int libraryId, V2ApiAccessToken newToken) {
        persistTokenToDisk(libraryId, newToken, sharedPrefs());
    }

    /**
     * An empty token is never written; it clears the entry for libraryId instead.
     */
    private void persistTokenToDisk(int libraryId, V2ApiAccessToken verifiedVal, SharedPreferences disk) {
        if (verifiedVal.isEmpty()) {
            clearLocalTokenFromDisk(libraryId, disk);
        } else {
            verifiedVal.write(libraryId, disk);
        }
    }
    private void clearLocalTokenFromDisk(int libraryId, SharedPreferences disk) {
        V2ApiAccessToken.clearPrefs(libraryId, disk);
    }

    /**
     * Detects whether rawUrl already has a query string and passes that flag on, so the parameter
     * is appended in the right form.
     */
    public String getRawUrlWithToken(String rawUrl) {
        return getRawUrlWithToken(rawUrl,
            Urls.hasQueryString(rawUrl));
    }

    /**
     * The token held in memory by LibraryController, which can differ from the one on disk; URL
     * building and ensureTokenFirst read this one.
     */
    private V2ApiAccessToken getInMemoryToken() {
        return LibraryController.get().v2ApiAccessToken();
    }

    public String getRawUrlWithToken(V2ApiUrl apiUrl) {
        return getRawUrlWithToken(apiUrl.raw(), apiUrl.hasParams());
    }

    /**
     * The access_token value is the URL-encoded in-memory token, followed, for a signed-in user,
     * by a pipe and the encoded user token. Example: token abc and user token xyz give
     * access_token=abc|xyz; without sign-in only abc is sent.
     */
    public String getRawUrlWithToken(String rawUrl, boolean hasQueryString) {
        String tokenId = V2ApiRestUtils.encodeUrlParamOrReturnEmpty(getInMemoryToken().raw());

        if (BzApp.get().getBzAuthManager().isUserBzAuthed()) {
            return Urls.getRawUrlWithQueryParam(rawUrl,
                "access_token",
                tokenId + "|" + V2ApiRestUtils.encodeUrlParamOrReturnEmpty(BzApp.get().getBzAuthManager().getCurrentUser().userToken()),
                hasQueryString
            );
        } else {
            return Urls.getRawUrlWithQueryParam(rawUrl,
                "access_token",
                tokenId,
                hasQueryString
            );
        }
    }

    /**
     * will get a valid token before executing block of code that depends on one.
     * @param applandCallbackInCaseOfFailure callback that will receive error, if we're unable to get a token.
     * @param continuation continuation script, assuming that everything went well and we have a valid token.
     */
    <T> void ensureTokenFirst(final Callback<T> applandCallbackInCaseOfFailure, final Runnable continuation) {
        // The library id is read at call time, so a token left over from a previously chosen
        // library fails the check below and a new one is resolved.
        final int libraryId = LibraryController.get().libraryId();
        final V2ApiAccessToken existingToken = getInMemoryToken();
        if (!existingToken.isEmpty() && existingToken.getLibraryId() == libraryId) {
            //there's an existing token, so we can apply it instantly
            continuation.run();
        } else {
            //there's no token, so fetch one asynchronously
            getTokenForCurrentLibraryAsync(new Callback<V2ApiAccessToken>() {
                // The token is installed on the library controller before the continuation runs,
                // so the rerun request happens after the install.
                public void onSuccess(V2ApiAccessToken token) {
                    //apply it to the current library
                    LibraryController.get().v2ApiAccessTokenFetcher().setModelInstanceDirectly(token);

                    //now refire the request
                    continuation.run();
                }

                // On failure the continuation never runs; only the error reaches the original
                // callback.
                public void onFailure(Throwable appLandException) {
                    //use the callback fail function that we were originally passed to notify the client
                    applandCallbackInCaseOfFailure.onFailure(appLandException);
                }
            });
        }
    }

    /**
     * uses a wrapper around the inner callback, so we can get token update failures and make the call again.
     */
    <T> Callback<T> newTokenFailureHandlerCallback(final Callback<T> applandCallback, final Runnable retryBlock, final MutableInt runningTokenFetchAttemptCount) {
        // Successes pass straight through. On failure, only a V2ApiAccessTokenExpiredError
        // triggers recovery: the in-memory token is cleared and, while the shared counter is still
        // 0, it is raised to 1 and ensureTokenFirst refetches before rerunning retryBlock.
        // Example: a first expiry retries, and a second expiry with the same counter reaches the
        // caller as an error. The limit holds only if callers reuse one MutableInt across retries.
        return new Callback<T>() {
            @Override
            public void onSuccess(T result) {
                applandCallback.onSuccess(result);
            }

            @Override
            public void onFailure(Throwable exception) {
                Logger.e("Error executing callback method " + exception);

                //check if this is caused by a bad token
                if (exception instanceof V2ApiAccessTokenExpiredError) {
                    LibraryController.get().actions().clearV2ApiAccessToken();
                    if (runningTokenFetchAttemptCount.intValue() == 0) {
                        runningTokenFetchAttemptCount.increment();
                        ensureTokenFirst(applandCallback, retryBlock);
                    } else {
                        applandCallback.onFailure(exception);
                    }
                } else {
                    applandCallback.onFailure(exception);
                }
            }
        };
    }


}
