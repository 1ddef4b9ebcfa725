/*
 * Holds the app's signed-in user, caches it in memory and stores it as JSON in shared preferences.
 * It also drives sign-in through the auth web-view dialog. promptLogin shows the dialog, and its
 * actions return through handleActionFromWebView. A success action builds a user from the callback
 * parameters and passes it to setCurrentUser. A failure action or a dismissal reports through
 * onBzSignInFailure. On a first sign-in the caller's callback hears twice: once when the user is
 * stored, and again when the first bookshelf replication stops. mShowingWebView tracks whether the
 * dialog is believed to be open.
 */
package com.dorvotro.models.auth;

import android.app.Activity;
import android.net.Uri;

import com.dorvotro.app.BzApp;
import com.dorvotro.app.FeatureFlag;
import com.dorvotro.controller.LibraryController;
import com.dorvotro.models.core.library.Library;
import com.dorvotro.models.couch.CouchDocumentUtils;
import com.dorvotro.models.couch.DatabaseManager;
import com.dorvotro.models.couch.replication.ReplicationListener;
import com.dorvotro.models.couch.replication.ReplicationType;
import com.dorvotro.utils.AndroidDeviceUtils;
import com.dorvotro.utils.Callback;
import com.dorvotro.utils.PojoUtils;
import com.dorvotro.utils.Threading;
import com.couchbase.lite.replicator.Replication;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class BzAuthManager {
    public static final String AUTH_GATEWAY_ACTION__AUTH = "auth";
    public static final String AUTH_GATEWAY_ACTION__SUCCESS = "gateway_success";
    public static final String AUTH_GATEWAY_ACTION__FAILURE = "gateway_failure";
    /**
     * Both the plain auth action and the gateway success action count as a successful sign-in.
     */
    private static final String[] AUTH_GATEWAY_SUCCESS_ACTIONS = new String[] { AUTH_GATEWAY_ACTION__AUTH, AUTH_GATEWAY_ACTION__SUCCESS };
    private static final String PREF_KEY__CURRENT_USER = "couch-auth-current-user";
    /**
     * Null here only means not loaded yet. After clearCurrentUser removes the preference, the next
     * read yields a fresh unauthenticated instance.
     */
    private BzAuthUserInfo mCurrentUser = null;
    private boolean mShowingWebView = false;

    public boolean isUserBzAuthed() {
        return getCurrentUser().isUserBzAuthed();
    }

    public boolean isBpsActive() {
        return getCurrentUser().isBpsActive();
    }

    public boolean shouldAttachUserTokenToApiAccessTokenRequest() {
        // Withholds the token once the library's session length has run out, even though the user
        // is still stored as authenticated.
        if (isUserBzAuthedButSessionExpired(LibraryController.get().library())) { return false; }

        BzAuthUserInfo currentUser = getCurrentUser();
        return (currentUser != null) && currentUser.isUserBzAuthed() && StringUtils.isNotEmpty(currentUser.userToken());
    }

    public void setCurrentUserForTestsOrDebugging(BzAuthUserInfo user) {
        // Passing false means an existing sign-in time is never carried over to the injected user.
        setCurrentUser(user, BzAuthWebViewInfo.newInstanceForTestsOrDebugging(isUserBzAuthed()), false);
    }

    /**
     * Memory is updated at once, while apply() writes the preference asynchronously.
     */
    void setCurrentSignedInUserInMemoryAndPersistToDisk(BzAuthUserInfo user) {
        String userJson = CouchDocumentUtils.objectToJsonString(user);

        mCurrentUser = user;
        BzApp.get().getSharedPreferences().edit().putString(PREF_KEY__CURRENT_USER, userJson).apply();
    }

    public void updateCurrentUser(BzAuthLookedUpUserInfo lookedUpInfo) {
        // Ignored while signed out, so a lookup cannot create a session on its own.
        if (!isUserBzAuthed()) { return; }

        BzAuthUserInfo currUser = BzApp.get().getBzAuthManager().getCurrentUser();
        // The merged user keeps this user's tokens, auth flag and sign-in time, and takes email,
        // database URL and BPS data from the lookup.
        currUser = currUser.newInstanceWithLookedUpInfo(lookedUpInfo);
        setCurrentSignedInUserInMemoryAndPersistToDisk(currUser);
    }

    /**
     * The previous sign-in time survives only when three things hold: webViewInfo reports the user
     * as already authenticated, the third argument is true, and the cached user has a non-zero
     * time. A gateway success while signed in therefore leaves session expiry unchanged.
     */
    private void setCurrentUser(final BzAuthUserInfo user, final BzAuthWebViewInfo webViewInfo, boolean weOnlyKnowThatTheUserWasPreviouslySignedIn) {
        final DatabaseManager databaseManager = BzApp.get().getDatabaseManager();

        if (user != null && user.isUserBzAuthed()) {
            // A null webViewInfo counts as a fresh sign-in.
            final boolean userWasAlreadyAuthenticated = (webViewInfo != null) && webViewInfo.wasAlreadyAuthenticated();

            if (userWasAlreadyAuthenticated) {
                // Keep the earlier sign-in timestamp so the user-session length is measured from the original sign-in.
                final boolean previousSignInTimestampExists = (mCurrentUser != null) && (mCurrentUser.signInTime != BzAuthUserInfo.UNINITIALIZED_SIGN_IN_TIME);
                final boolean shouldKeepPreviousSignInTime = previousSignInTimestampExists && weOnlyKnowThatTheUserWasPreviouslySignedIn;

                if (shouldKeepPreviousSignInTime) {
                    user.signInTime = mCurrentUser.signInTime;
                }
            }

            setCurrentSignedInUserInMemoryAndPersistToDisk(user);

            // Cleared before the callback runs, so code in the callback sees the dialog as closed.
            mShowingWebView = false;
            if (webViewInfo != null && webViewInfo.applandCallback() != null) {
                webViewInfo.applandCallback().onSuccess(BzAuthSignInStep.SIGN_IN_COMPLETE);
            }

            // Only a fresh sign-in waits for replication. An already-authenticated user gets
            // SIGN_IN_COMPLETE alone.
            if (!userWasAlreadyAuthenticated) {
                databaseManager.addReplicationListener(ReplicationType.BOOKSHELF_AND_GENERAL_COLLECTION, new ReplicationListener() {
                    @Override
                    public void onStatusChange(Replication.ReplicationStatus status) {
                        // Other statuses are ignored. On STOPPED the listener removes itself, so
                        // later replications do not report INITIAL_PULL_COMPLETE again.
                        if (status == Replication.ReplicationStatus.REPLICATION_STOPPED) {
                            if (webViewInfo != null && webViewInfo.applandCallback() != null) {
                                // Switches to the main thread before touching the flag and calling
                                // the callback.
                                Threading.postToMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        mShowingWebView = false;
                                        webViewInfo.applandCallback().onSuccess(BzAuthSignInStep.INITIAL_PULL_COMPLETE);
                                    }
                                });
                            }

                            databaseManager.removeReplicationListener(ReplicationType.BOOKSHELF_AND_GENERAL_COLLECTION, this);
                        }
                    }
                });
            }
        } else {
            // A null or unauthenticated user wipes both the cached and the stored copy.
            mCurrentUser = null;
            BzApp.get().getSharedPreferences().edit().remove(PREF_KEY__CURRENT_USER).apply();
        }
    }

    public BzAuthUserInfo getCurrentUser() {
        return mCurrentUser != null ? mCurrentUser : (mCurrentUser = getCurrentUserFromDisk());
    }

    private BzAuthUserInfo getCurrentUserFromDisk() {
        String userJson = BzApp.get().getSharedPreferences().getString(PREF_KEY__CURRENT_USER, null);
        // A missing preference yields an unauthenticated instance, so callers such as
        // isUserBzAuthed call methods on the result directly.
        return userJson == null ? BzAuthUserInfo.newUnauthedInstance() : CouchDocumentUtils.jsonStringToObject(userJson, BzAuthUserInfo.class);
    }

    private static String changeGatewayUrlToUseApiSubdomain(String gatewayUrl) {
        // A plain substring replace, so every occurrence anywhere in the URL is rewritten.
        return gatewayUrl.replace("auth.vendor.example", "api.vendor.example");
    }

    public void promptLogin(Activity activity, BzGatewayUrl gatewayUrl, Callback<BzAuthSignInStep> callback) {
        // By boolean algebra, A && B || A equals A, so this evaluates to isUserBzAuthed() whatever
        // isBpsActive returns.
        boolean userAlreadyAuthenticated = isUserBzAuthed() && isBpsActive() || isUserBzAuthed();
        BzGatewayUrl gatewayUrlMaybeModified = new BzGatewayUrl(FeatureFlag.USE_API_SUBDOMAIN_INSTEAD_OF_AUTH.isEnabled() ? changeGatewayUrlToUseApiSubdomain(gatewayUrl.raw) : gatewayUrl.raw, gatewayUrl.source);
        Library lib = LibraryController.get().library();
        BzAuthWebViewInfo webViewInfo = new BzAuthWebViewInfo(gatewayUrlMaybeModified, callback, userAlreadyAuthenticated, lib.id, lib.ssoEnabled);
        // The same flag goes to setCancelable, so libraries that require an account get a
        // non-cancelable dialog.
        boolean closeable = !lib.requiresBzAccount();

        BzAuthWebViewDialogFragment fragment = BzAuthWebViewDialogFragment.newInstance(webViewInfo, false, closeable);
        fragment.setCancelable(closeable);
        fragment.show(activity.getFragmentManager(), "authWebView");
        mShowingWebView = true;
    }

    public void clearCurrentUser() {
        // A null user always takes the clearing branch, so the flag has no effect here.
        final boolean userWasNotSignedInAtThisEvent = false;
        setCurrentUser(null, null, userWasNotSignedInAtThisEvent);
    }

    public void handleActionFromWebView(BzAuthWebViewInfo webViewInfo, String webViewActionString, Map<String, Object> params) {
        // Actions matching neither the success list nor the failure action are ignored.
        if (PojoUtils.arrayContainsString(AUTH_GATEWAY_SUCCESS_ACTIONS, webViewActionString)) {
            final boolean userJustSignedInUsingTheirOwnAction = true;
            setCurrentUser(BzAuthUserInfo.newAuthenticatedUserFromUrlParams(params), webViewInfo, userJustSignedInUsingTheirOwnAction);
        } else if (webViewActionString.equals(AUTH_GATEWAY_ACTION__FAILURE)) {
            onBzSignInFailure(new BzAuthError("Received failure action from WebView: " + webViewActionString), webViewInfo);
        }
    }

    public boolean showingWebView() {
        return mShowingWebView;
    }

    /**
     * Also reached from the dialog fragment's onDismiss, which reports every dismissal through
     * this method.
     */
    void onBzSignInFailure(BzAuthError error, BzAuthWebViewInfo mWebViewInfo) {
        mShowingWebView = false;
        if (mWebViewInfo != null && mWebViewInfo.applandCallback() != null) {
            mWebViewInfo.applandCallback().onFailure(error);
        }
    }

    public String generateDefaultUrlForAuthGateway() {
        String deviceId = AndroidDeviceUtils.uniqueDeviceId();
        // Produces base/auth/login with callback, device-id and library-id query parameters, in
        // that order.
        Uri.Builder builder = Uri.parse(BzApp.get().getApiEnv().baseBzwUrl()).buildUpon()
                .appendPath(AUTH_GATEWAY_ACTION__AUTH)
                .appendPath("login")
                .appendQueryParameter("callback", "http://dorvotro/auth")
                .appendQueryParameter("device-id", deviceId)
                .appendQueryParameter("library-id", LibraryController.get().libraryIdAsString());

        // Both checks must pass before the user token is put in the URL.
        if (isUserBzAuthed() && isBpsActive()) {
            builder.appendQueryParameter("check-bps", "true");
            builder.appendQueryParameter("user-token", getCurrentUser().userToken());
        }

        return builder.toString();
    }

    public boolean isUserBzAuthedButSessionExpired(Library currentLibrary) {
        // Libraries without a finite session length never expire users.
        if (!currentLibrary.hasFiniteUserSessionLength()) { return false; }

        BzAuthManager bzAuthManager = BzApp.get().getBzAuthManager();
        BzAuthUserInfo currentUser = bzAuthManager.getCurrentUser();
        if (!currentUser.isUserBzAuthed()) { return false; }

        long userMaxSignedInLengthInMillis = currentLibrary.userSessionLengthInMillis;
        // Example: signInTime 1,000,000 ms and a length of 3,600,000 ms expire the session from
        // 4,600,000 ms on, inclusive. A sign-in time of 0 makes the limit the length itself, which
        // any current clock exceeds.
        long userMaxSignedInTimestampInMillis = currentUser.signInTime() + userMaxSignedInLengthInMillis;
        final boolean doesCurrentTimeExceedMaxSignedInTimestamp = PojoUtils.currentTimeMillis() >= userMaxSignedInTimestampInMillis;

        return doesCurrentTimeExceedMaxSignedInTimestamp;
    }
}
