/*
 * Builds and runs HTTP requests to the v2 API through one shared OkHttp client, and hands either
 * the raw response body or a parsed JSON object to app-level callbacks. getJsonAsync and
 * postWithJsonCallback both go through getResponseBody. For token-required calls it first asks
 * V2ApiAccessTokenFetcher to ensure a token and wraps the failure path in the fetcher's handler;
 * it then enqueues a call whose okhttp callback classifies the status code and forwards the body
 * or an error. Two kinds of simulation state live here: static switches that change only under
 * unit tests, and one-shot shared-preference flags that are cleared as soon as they are read true.
 * The fetcher adds the token to request URLs, and under unit tests the access_token parameter is
 * stripped again so fixture URLs stay stable.
 */
package com.dorvotro.models.v2api;

import com.dorvotro.app.BzApp;
import com.dorvotro.app.Events;
import com.dorvotro.app.FeatureFlag;
import com.dorvotro.models.caching.CacheableJsonObject;
import com.dorvotro.models.v2api.errors.V2ApiAccessTokenExpiredError;
import com.dorvotro.models.v2api.errors.V2ApiAccessTokenRequestError;
import com.dorvotro.utils.Callback;
import com.dorvotro.utils.Logger;
import com.dorvotro.utils.Non200StatusCodeException;
import com.dorvotro.utils.PojoUtils;
import com.dorvotro.utils.Threading;
import com.dorvotro.utils.Urls;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang.mutable.MutableInt;
import org.json.JSONException;
import org.json.JSONObject;

public final class V2ApiRestUtils {

    /**
     * Content type for every POST body built in newOkHttpCall_POST.
     */
    public static final  MediaType MEDIA_TYPE__JSON = MediaType.parse("application/json; charset=UTF-8");
    private static final String CONTENT_TYPE__JSON = "application/json; charset=UTF-8";

    /**
     * One-shot simulation keys. A simulate... method sets each one to true, and
     * checkSimulatedHttpCondition removes it the first time it reads true, so each set affects a
     * single check.
     */
    private static final String SHARED_PREFS_KEY__SIMULATE_V2_API_ACCESS_TOKEN_FETCH_404 = "SHARED_PREFS_KEY__SIMULATE_V2_API_ACCESS_TOKEN_FETCH_404";
    private static final String SHARED_PREFS_KEY__SIMULATE_V2_API_ACCESS_TOKEN_EXPIRATION_FOR_NEXT_V2_API_CALL = "SHARED_PREFS_KEY__SIMULATE_V2_API_ACCESS_TOKEN_EXPIRATION_FOR_NEXT_V2_API_CALL";
    private static final String SHARED_PREFS_KEY__SIMULATE_ANDROID_SUBSCRIPTION_ENDING = "SHARED_PREFS_KEY__SIMULATE_ANDROID_SUBSCRIPTION_ENDING";

    public static final int HTTP_STATUS_CODE_SC_OK = 200;
    public static final int HTTP_STATUS_CODE_404 = 404;

    public enum HttpRequestMethod{
        GET, POST
    }

    /**
     * Connect, read and write timeout used only under unit tests, so a fixture request that gets
     * no answer fails after 1.5 seconds.
     */
    public static final long MILLIS_TIMEOUT_FOR_TEST_FIXTURE_REQUESTS = 1500;

    /**
     * Chosen once when the class loads: under unit tests every phase uses the fixture timeout,
     * otherwise the builder's default timeouts apply.
     */
    private static final OkHttpClient sHttpClient
            = isRunningUnitTests()
            ? (new OkHttpClient.Builder().connectTimeout(MILLIS_TIMEOUT_FOR_TEST_FIXTURE_REQUESTS, TimeUnit.MILLISECONDS)
                                         .readTimeout(MILLIS_TIMEOUT_FOR_TEST_FIXTURE_REQUESTS, TimeUnit.MILLISECONDS)
                                         .writeTimeout(MILLIS_TIMEOUT_FOR_TEST_FIXTURE_REQUESTS, TimeUnit.MILLISECONDS)
                                         .build())

            : (new OkHttpClient.Builder()).build();

    /**
     * Test-only switches read in onResponse. This one turns any response into a no-network
     * IOException. simulatedHttpError stays -1 when unused; any positive code replaces every
     * response with a Non200StatusCodeException for that code.
     */
    private static boolean simulateNoNetworkConnectivity = false;
    // Anything > 0
    private static int simulatedHttpError = -1;

    /**
     * Set by addUrlToRequest before the unit-test access_token strip, so it holds the URL with the
     * token when one was added.
     */
    private static String lastUrlFetchedForTests = "";

    private V2ApiRestUtils(){

    }

    public static OkHttpClient sharedClient(){
        return sHttpClient;
    }

    public static String lastUrlFetchedForTests(){
        return lastUrlFetchedForTests;
    }

    /**
     * Outside unit tests the call does nothing, so the flag can never affect the running app.
     */
    public static void simulateNoNetwork(boolean doSimulate){

        if(!isRunningUnitTests()){
            return;
        }

        simulateNoNetworkConnectivity = doSimulate;
    }

    /**
     * Token-free requests never count as expired and leave the flag untouched. A real 401 also
     * removes any pending simulated expiry, so that flag is not consumed by some later call.
     * Otherwise the one-shot simulated flag decides.
     */
    public static boolean checkIsV2ApiAccessTokenSimulatedExpired(V2ApiAuthLevel authLevel, int statusCode){

        if(authLevel == V2ApiAuthLevel.TOKEN_NOT_REQUIRED) {
            return false;
        }

        boolean hasSeenRealExpiredToken = statusCode == HttpURLConnection.HTTP_UNAUTHORIZED;

        if(hasSeenRealExpiredToken) {
            BzApp.get().getSharedPreferences().edit().remove(SHARED_PREFS_KEY__SIMULATE_V2_API_ACCESS_TOKEN_EXPIRATION_FOR_NEXT_V2_API_CALL).commit();
            return true;
        }

        return checkSimulatedHttpCondition(SHARED_PREFS_KEY__SIMULATE_V2_API_ACCESS_TOKEN_EXPIRATION_FOR_NEXT_V2_API_CALL);
    }

    public static boolean checkShouldSimulateV2ApiAccessTokenFetch404(){

        return checkSimulatedHttpCondition(SHARED_PREFS_KEY__SIMULATE_V2_API_ACCESS_TOKEN_FETCH_404);
    }

    public static boolean checkShouldSimulateAndroidSubscriptionEnding(){

        return checkSimulatedHttpCondition(SHARED_PREFS_KEY__SIMULATE_ANDROID_SUBSCRIPTION_ENDING);
    }

    /**
     * Returns true once per simulate call, because a true flag is removed right away; commit()
     * writes synchronously, so the removal is in place before the next request checks the key.
     */
    private static boolean checkSimulatedHttpCondition(String key) {

        boolean should = BzApp.get().getSharedPreferences().getBoolean(key, false);

        if(should){
            BzApp.get().getSharedPreferences().edit().remove(key).commit();
        }

        return should;
    }

    public static void simulateV2ApiAccessTokenFetch404ForNextCall(){
        simulateHttpCondition(SHARED_PREFS_KEY__SIMULATE_V2_API_ACCESS_TOKEN_FETCH_404);
    }

    public static void simulateV2ApiAccessTokenExpirationForNextV2ApiCall(){
        simulateHttpCondition(SHARED_PREFS_KEY__SIMULATE_V2_API_ACCESS_TOKEN_EXPIRATION_FOR_NEXT_V2_API_CALL);
    }

    public static void simulateAndroidSubscriptionEnding(){
        simulateHttpCondition(SHARED_PREFS_KEY__SIMULATE_ANDROID_SUBSCRIPTION_ENDING);
    }

    /**
     * Written with commit() so the flag is stored before the method returns and the next request's
     * check sees it.
     */
    private static void simulateHttpCondition(String key) {

        BzApp.get().getSharedPreferences().edit().putBoolean(key, true).commit();
    }

    /**
     * Under unit tests, any positive code makes every later response fail with that status until
     * stopSimulatingHttpError resets it to -1; outside unit tests the call does nothing.
     */
    public static void simulateHttpError(int httpStatusCode){

        if(!isRunningUnitTests()){
            return;
        }

        simulatedHttpError = httpStatusCode;
    }

    public static void stopSimulatingHttpError(){

        if(!isRunningUnitTests()){
            return;
        }

        simulatedHttpError = -1;
    }

    public static void postWithJsonCallback(final V2ApiUrl url, V2ApiAuthLevel authLevel, final Callback<CacheableJsonObject> applandCallback){
        // Sends an empty string, which becomes a zero-length JSON body.
        postWithJsonCallback(url, "", authLevel, applandCallback);
    }

    public static void postWithJsonCallback(final V2ApiUrl url, String requestBody, V2ApiAuthLevel authLevel, final Callback<CacheableJsonObject> applandCallback){
                                                                                                                                    //don't care if caller was on ui thread, our http callbacks are on a background thread
        getResponseBody(url, authLevel, Threading.ThreadingMode.RETURN_ON_ANY_THREAD, HttpRequestMethod.POST, requestBody, new Callback<String>() {

            @Override
            public void onSuccess(final String responseBody) {
                // Endpoints that have no JSON response for POST skip parsing, so an empty or
                // non-JSON body can't become a parse failure. The caller still gets a success on
                // the main thread.
                if(!url.lastEndpointPart().hasJsonResponseForPost()) {

                    Threading.postToMainIfNeeded(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject dummyJson = new JSONObject();
                            // Endpoints without a JSON response get an empty object with an empty raw body
                            CacheableJsonObject fakeCacheableJsonToStoreInEtagCache = new CacheableJsonObject(dummyJson, "");
                            applandCallback.onSuccess(fakeCacheableJsonToStoreInEtagCache);
                        }
                    });
                }else{
                    // JSON endpoints parse the body. On a parse error the caller gets the
                    // JSONException and a parsing event goes to analytics.
                    fireJsonCallbackOrParseFailure(url, responseBody, Threading.ThreadingMode.RETURN_ON_MAIN_THREAD, applandCallback);
                }

            }

            @Override
            public void onFailure(Throwable reasonForFailure) {
                applandCallback.onFailure(reasonForFailure);
            }
        });
    }

    /**
     * Asynchronously fetches the url in the background and passes the parsed JSON to the applandCallback
     * on the thread chosen by threadingMode.
     */
    public static void getJsonAsync(final V2ApiUrl v2ApiUrl, V2ApiAuthLevel authLevel,  final Threading.ThreadingMode threadingMode, final Callback<CacheableJsonObject> applandCallback){

        // The body request may return on any thread; threadingMode applies only when the parsed
        // object is delivered, so parsing runs on whichever thread delivers the body.
        getResponseBody(v2ApiUrl, authLevel, Threading.ThreadingMode.RETURN_ON_ANY_THREAD, HttpRequestMethod.GET, "", new Callback<String>() {

            @Override
            public void onSuccess(final String responseBody) {

                fireJsonCallbackOrParseFailure(v2ApiUrl, responseBody, threadingMode, applandCallback);
            }

            @Override
            public void onFailure(Throwable reasonForFailure) {
                applandCallback.onFailure(reasonForFailure);
            }
        });
    }

    /**
     * Parses the whole body as one JSON object and wraps it together with the raw text. Success
     * goes out through threadingMode. A parse failure calls onFailure directly on the current
     * thread, and only then reports the error to analytics.
     */
    public static void fireJsonCallbackOrParseFailure(V2ApiUrl v2ApiUrl, String json, Threading.ThreadingMode threadingMode, final Callback<CacheableJsonObject> applandCallback) {

        JSONObject jsonObj;

        try {
            jsonObj = new JSONObject(json);

            CacheableJsonObject cacheableJsonObj = new CacheableJsonObject(jsonObj, json);

            threadingMode.callSuccessOnAppropriateThread(cacheableJsonObj, applandCallback);
        } catch (JSONException e) {
            applandCallback.onFailure(e);
            Events.sendAnalyticsParsingError(e, v2ApiUrl, 1);
        }
    }

    /**
     * Entry point for every asynchronous request. For token-required calls, ensureTokenFirst runs
     * the success Runnable once a token is available. Failures go through the fetcher's token
     * failure handler, which is given this Runnable and the attempt counter. Token-free calls are
     * built and enqueued at once with the caller's callback.
     */
    public static void getResponseBody(final V2ApiUrl v2ApiUrl, final V2ApiAuthLevel authLevel, final Threading.ThreadingMode threadingMode, final HttpRequestMethod httpMethod, final String requestBody, final Callback<String> applandCallback){

        boolean tokenRequired = isTokenRequired(authLevel);

        if(tokenRequired) {

            // Created once per request, outside the Runnable, so the count persists across every
            // run of the Runnable.
            final MutableInt runningTokenFetchAttemptCount = new MutableInt(0);

            final Runnable success = new Runnable() {
                @Override
                public void run() {
                    // The call is built inside run() rather than beforehand, so each run reads the
                    // token held at that moment.
                    final Call httpCall = newOkHttpCall(v2ApiUrl, V2ApiAuthLevel.TOKEN_REQUIRED, httpMethod, requestBody);


                    final Callback<String> trappedOnFailure = V2ApiAccessTokenFetcher.get().newTokenFailureHandlerCallback(applandCallback, this, runningTokenFetchAttemptCount);

                    httpCall.enqueue(newOkHttpResponseBodyForwardingCallback(v2ApiUrl, authLevel, threadingMode, trappedOnFailure));
                }
            };

            V2ApiAccessTokenFetcher.get().ensureTokenFirst(applandCallback, success);
        }else {
            final Call httpCall = newOkHttpCall(v2ApiUrl, V2ApiAuthLevel.TOKEN_NOT_REQUIRED, httpMethod, requestBody);
            httpCall.enqueue(newOkHttpResponseBodyForwardingCallback(v2ApiUrl, authLevel, threadingMode, applandCallback));
        }
    }

    private static Call newOkHttpCall(V2ApiUrl v2ApiUrl, V2ApiAuthLevel authLevel, HttpRequestMethod httpMethod, String requestBody){

        if(httpMethod == HttpRequestMethod.GET){
            return newOkHttpCall_GET(v2ApiUrl, authLevel);
        }

        return newOkHttpCall_POST(v2ApiUrl, authLevel, requestBody);
    }

    /**
     * Blocks the calling thread. Unlike the async path it applies no status-code checks or
     * simulations, so any body is parsed. A read or parse error is reported to analytics and
     * rethrown.
     */
    public static JSONObject getJsonSyncly(V2ApiUrl v2ApiUrl, V2ApiAuthLevel authLevel) throws IOException, JSONException {
        Response response = newOkHttpCall_GET(v2ApiUrl, authLevel).execute();

        String json = null;

        try {
            json = response.body().string();

            return new JSONObject(json);

        } catch (Throwable jex) {
            Events.sendAnalyticsParsingError(jex, v2ApiUrl, 1);
            throw jex;
        }
    }

    private static void addUrlToRequest(Request.Builder requestBuilder, V2ApiUrl v2ApiUrl, V2ApiAuthLevel authLevel){

        // For token-required levels the fetcher returns the URL with the token added; otherwise
        // the raw URL is used as is.
        String urlWithToken = isTokenRequired(authLevel)
                ? V2ApiAccessTokenFetcher.get().getRawUrlWithToken(v2ApiUrl)
                : v2ApiUrl.raw();

        lastUrlFetchedForTests = urlWithToken;

        if(BzApp.get().isRunningUnitTests()) {
            // Under unit tests the access_token param is stripped so fixture urls don't depend on the token
            // ~ this logic breaks if a url param value itself contains '&' characters.

            String[] paramPairs = urlWithToken.split("&");
            // Example: "base?a=1&access_token=x&b=2" splits into three pairs; the middle pair is
            // dropped and the rest are rejoined as "base?a=1&b=2".
            StringBuilder everythingButAccessTokenBuilder = new StringBuilder();

            for(int i = 0; i < paramPairs.length; i++){
                String paramPair = paramPairs[i];

                if(!paramPair.startsWith("access_token")){
                    if(i > 0){
                        everythingButAccessTokenBuilder.append("&");
                    }
                    everythingButAccessTokenBuilder.append(paramPair);
                }
            }

            urlWithToken = everythingButAccessTokenBuilder.toString();
        }

        requestBuilder.url(urlWithToken);
    }

    private static Call newOkHttpCall_GET(V2ApiUrl v2ApiUrl, V2ApiAuthLevel authLevel){

        Request.Builder requestBuilder = new Request.Builder();
        addUrlToRequest(requestBuilder, v2ApiUrl, authLevel);
        requestBuilder.get();
        Request request = requestBuilder.build();

        return sharedClient().newCall(request);
    }

    private static Call newOkHttpCall_POST(V2ApiUrl v2ApiUrl, V2ApiAuthLevel authLevel, String requestBodyText){

        // An empty string gives a zero-length body, as sent by the no-body postWithJsonCallback
        // overload.
        RequestBody requestBody = RequestBody.create(MEDIA_TYPE__JSON, requestBodyText);

        Request.Builder requestBuilder = new Request.Builder();
        addUrlToRequest(requestBuilder, v2ApiUrl, authLevel);
        requestBuilder.method("POST", requestBody);

        Request request = requestBuilder.build();

        return sharedClient().newCall(request);
    }

    private static IOException newNoNetworkException(){
        return new IOException("No network connection available.");
    }

    /**
     * Forwards a String body to the provided callback.
     */
    public static okhttp3.Callback newOkHttpResponseBodyForwardingCallback(final V2ApiUrl v2ApiUrl, final V2ApiAuthLevel authLevel, final Threading.ThreadingMode threadingMode, final Callback<String> applandCallback){

        // Each returned callback serves one call. Every failure (transport error, bad status or
        // simulation) ends in the private onFailure, while success goes through threadingMode.
        return new okhttp3.Callback() {

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // Under unit tests, simulated no-network is checked first and the simulated status
                // code second; both discard the real response without reading it.
                if(isRunningUnitTests()){
                    if(simulateNoNetworkConnectivity){
                        onFailure(call, newNoNetworkException());
                        return;
                    }

                    if(simulatedHttpError > 0){
                        onUnrecoverableFailingStatusCode(simulatedHttpError);
                        return;
                    }else{
                        onResponseForNormalAppFlow(v2ApiUrl, authLevel, call, response);
                    }
                }else{
                    onResponseForNormalAppFlow(v2ApiUrl, authLevel, call, response);
                }
            }

            // Checks run in priority order: token expiry (simulated or real), the simulated
            // token-fetch 404 on API_TOKENS, the forced error on BPS_TOKENS behind a feature flag,
            // then the real status code. A 401 on a token-required request is reported as
            // V2ApiAccessTokenExpiredError, but on a token-free request it falls to the default
            // case as a Non200StatusCodeException.
            private void onResponseForNormalAppFlow(final V2ApiUrl v2ApiUrl, final V2ApiAuthLevel authLevel, final Call call, final Response response) {

                final int statusCode = response.code();

                boolean hasSeenSimulatedExpiredToken = V2ApiRestUtils.checkIsV2ApiAccessTokenSimulatedExpired(authLevel, statusCode);

                if (hasSeenSimulatedExpiredToken) {
                    response.close();
                    onFailure(new V2ApiAccessTokenExpiredError());
                }else if (v2ApiUrl.lastEndpointPart() == V2ApiEndpointPart.API_TOKENS && checkShouldSimulateV2ApiAccessTokenFetch404()) {

                    onUnrecoverableFailingStatusCode(HTTP_STATUS_CODE_404);
                }
                else if(v2ApiUrl.lastEndpointPart() == V2ApiEndpointPart.BPS_TOKENS && FeatureFlag.SIMULATE_BPS_EXPIRING_ON_FOREGROUND.isEnabled()){

                    onFailure(new V2ApiAccessTokenRequestError(V2ApiAccessTokenRequestError.Type.UNKNOWN));
                }
                else if (statusCode == HTTP_STATUS_CODE_SC_OK) {

                    // When the flag is on and coinFlip returns true, a 200 becomes a 404; this
                    // check runs on every 200 that reaches here, whatever the endpoint or method.
                    if(FeatureFlag.SIMULATE_RANDOM_404s_FROM_CMS_GET_ENDPOINTS.isEnabled() && PojoUtils.coinFlip()){
                        onUnrecoverableFailingStatusCode(HTTP_STATUS_CODE_404);
                        return;
                    }

                    forwardBody(call, response);
                } else {
                    switch (statusCode) {
                        // A 403 body is parsed for an errors array, and its first entry builds the
                        // V2ApiAccessTokenRequestError; a body with no errors key gives type
                        // UNKNOWN. An empty errors array throws in getJSONObject(0), so, like any
                        // unreadable or non-JSON body, it goes to the caller and to analytics.
                        case HttpURLConnection.HTTP_FORBIDDEN:
                            try {

                                String json = response.body().string();
                                JSONObject jsonObject = new JSONObject(json);

                                V2ApiAccessTokenRequestError error;

                                boolean hasError = jsonObject.has("errors");
                                if (hasError) {
                                    JSONObject errorObject = jsonObject.getJSONArray("errors").getJSONObject(0);
                                    error = new V2ApiAccessTokenRequestError(errorObject);
                                } else {

                                    error = new V2ApiAccessTokenRequestError(V2ApiAccessTokenRequestError.Type.UNKNOWN);
                                }

                                onFailure(error);
                            } catch (Throwable t) {
                                onFailure(t);
                                Events.sendAnalyticsParsingError(t, v2ApiUrl, 1);
                            }
                            break;
                        default:
                            // Any other status closes the unread body and fails with a
                            // Non200StatusCodeException carrying that code, for example 500.
                            response.close();
                            onUnrecoverableFailingStatusCode(response.code());
                            return;
                    }
                }
            }

            // string() reads and closes the body; a read error is routed through the IOException
            // failure path.
            private void forwardBody(Call call, Response response) {
                try {
                    ResponseBody body = response.body();
                    String bodyAsString = body.string();

                    threadingMode.callSuccessOnAppropriateThread(bodyAsString, applandCallback);

                } catch (IOException e) {
                    onFailure(call, e);
                }
            }

            private void onUnrecoverableFailingStatusCode(int statusCode) {

                Throwable t = newThrowableFromFailingStatusCode(statusCode);
                onFailure(t);
            }

            // OkHttp calls this for transport failures; the simulated no-network path in
            // onResponse reuses it.
            @Override
            public void onFailure(Call call, IOException e) {

                onFailure(e);
            }

            // All failures from this callback leave through Threading.postToMainIfNeeded, unlike
            // successes, which follow threadingMode.
            private void onFailure(final Throwable t){
                Threading.postToMainIfNeeded(new Runnable() {
                    @Override
                    public void run() {
                        applandCallback.onFailure(t);
                    }
                });
            }
        };
    }

    public static Throwable newThrowableFromFailingStatusCode(int statusCode) {
        // Both real and simulated failing codes use this, so callers see one exception type for
        // status failures.
        return new Non200StatusCodeException(statusCode);
    }

    public static boolean isRunningUnitTests(){

        return BzApp.get().isRunningUnitTests();
    }

    /**
     * Returns an empty string if UTF-8 encoding is unavailable; V2ApiUrl.Builder then skips that
     * param. Spaces become '+', so "a b&c" encodes to "a+b%26c".
     */
    public static String encodeUrlParamOrReturnEmpty(String p) {
        String encoded = "";
        try {
            encoded = URLEncoder.encode(p, "UTF-8");
        } catch (UnsupportedEncodingException e) {

        }

        return encoded;
    }

    /*
      * Returns the url with an access_token appended if it is on a Third Iron domain
      * and doesn't already have an access_token.
      * Otherwise (including malformed urls) it returns the url that was input.
      * */
    public static final String getUrlWithAccessTokenIfNeeded(String input){
        String finalUrl = input;
        try{
            URL finalJavaUrl = new URL(input);

            if(Urls.doesUrlHaveThirdIronDomain(finalJavaUrl) && !doesUrlAlreadyHaveAccessToken(finalJavaUrl)){

                // Passed to the fetcher so it knows whether the URL already has a query string.
                boolean shouldUseExistingQueryString = Urls.hasQueryString(finalJavaUrl);

                finalUrl = V2ApiAccessTokenFetcher.get().getRawUrlWithToken(input, shouldUseExistingQueryString);
            }
        } catch (MalformedURLException e) {

            // Malformed input is only logged, and the original string is returned.
            Logger.e(e);
        }

        return finalUrl;
    }

    private static boolean doesUrlAlreadyHaveAccessToken(URL finalJavaUrl){

        // getQuery() is null for a URL with no query, so that case returns false. This is a
        // substring match, so "my_access_token=1" also counts as having a token.
        return finalJavaUrl.getQuery() != null && finalJavaUrl.getQuery().contains("access_token=");
    }

    private static boolean isTokenRequired(V2ApiAuthLevel authLevel) {
        return authLevel == V2ApiAuthLevel.TOKEN_REQUIRED;
    }
}
