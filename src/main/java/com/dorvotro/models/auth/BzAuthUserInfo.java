/*
 * Signed-in user record, serialized through its Jackson-annotated fields and stored by
 * BzAuthManager. It is built in three ways: from the auth gateway's callback parameters, by
 * merging lookup results into a new instance, or empty as the unauthenticated user. Each callback
 * value is read under a default name first and, if empty, under an SSO name. String accessors turn
 * null into empty. A few debugging hooks replace or break the database URL.
 */
package com.dorvotro.models.auth;

import com.dorvotro.app.BzApp;
import com.dorvotro.utils.Logger;
import com.dorvotro.utils.PojoUtils;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.net.URL;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;

public class BzAuthUserInfo {
    private static final String PARAM_NAME__FROM_SSO__EMAIL = "userEmail";
    private static final String PARAM_NAME__FROM_SSO__USER_ID = "userId";
    private static final String PARAM_NAME__FROM_SSO__COUCH_URL = "userDatabaseUrl";
    private static final String PARAM_NAME__FROM_SSO__USER_TOKEN = "userToken";
    private static final String PARAM_NAME__FROM_SSO__V2_API_ACCESS_TOKEN = "token";

    private static final String PARAM_NAME__DEFAULT__EMAIL = "email";
    private static final String PARAM_NAME__DEFAULT__USER_ID = "user-id";
    private static final String PARAM_NAME__DEFAULT__COUCH_URL = "couch-url";
    private static final String PARAM_NAME__DEFAULT__USER_TOKEN = "api-token";
    private static final String PARAM_NAME__DEFAULT__BPS_TOKEN = "bps-token";
    private static final String PARAM_NAME__DEFAULT__BPS_EXPIRES_AT = "bps-expires-at";
    private static final String PARAM_NAME__DEFAULT__V2_API_ACCESS_TOKEN = "token";

    /**
     * Zero marks a sign-in time as unknown. BzAuthManager then measures no session from an earlier
     * sign-in.
     */
    protected static final long UNINITIALIZED_SIGN_IN_TIME = 0;

    @JsonProperty
    protected String email = "";
    @JsonProperty
    protected boolean isAuthenticated = false;
    @JsonProperty
    protected String couchUrl = "";
    /**
     * Serialized as "apiToken" rather than by field name, so stored JSON depends on that key.
     */
    @JsonProperty("apiToken")
    protected String userToken = "";
    /**
     * Serialized under "token", the same name the callback parameters use.
     */
    @JsonProperty("token")
    protected String v2ApiAccessToken = "";

    @JsonProperty
    protected String bpsToken = "";
    @JsonProperty
    protected Date bpsExpiresAt = null;
    @JsonProperty
    protected String userId = "";
    @JsonProperty
    protected long signInTime = UNINITIALIZED_SIGN_IN_TIME;

    /**
     * One-shot value handed out by checkOutSimulatedInvalidCouchUrl.
     */
    private String simulatedInvalidCouchUrl = "";

    protected BzAuthUserInfo() {
    }

    public static BzAuthUserInfo newUnauthedInstance() {
        return new BzAuthUserInfo();
    }

    // While debugging: You can set your couch url to an invalid address on-the-fly with this
    public void simulateInvalidCouchUrlForNextPush(String simulatedInvalidUrl) {
        simulatedInvalidCouchUrl = simulatedInvalidUrl;
    }

    public String checkOutSimulatedInvalidCouchUrl() {
        // Returns the value and resets it to empty, so it affects at most one caller.
        String ret = simulatedInvalidCouchUrl;
        simulatedInvalidCouchUrl = "";
        return ret;
    }

    // While debugging: replaces the couch url and persists the user
    public void overrideCouchUrl(String debugCouchUrl) {
        couchUrl = debugCouchUrl;
        // Stores this instance as the current user, replacing whatever the manager held.
        BzApp.get().getBzAuthManager().setCurrentSignedInUserInMemoryAndPersistToDisk(this);
    }

    /**
     * Drops the last character of the URL's user info, so "user:pass" becomes "user:pas". Returns
     * "" when there is no user info or when parsing fails.
     */
    public String generateCouchUrlWithIntentionallyBadPassword() {
        try {
            URL url = new URL(couchUrl());
            String userInfo = url.getUserInfo();

            if (StringUtils.isNotEmpty(userInfo)) {
                final int postBackONE = 1;
                String userInfoWithBadPassword = userInfo.substring(0, userInfo.length() - postBackONE);
                // String replace on the whole URL, with the user info text as the search key.
                String urlWithBadPasswordNoFormattingErrors = url.toString().replace(userInfo, userInfoWithBadPassword);

                try {
                    return new URL(urlWithBadPasswordNoFormattingErrors).toString();
                } catch (Throwable t) {
                    Logger.e(t);
                    return "";
                }
            }
        } catch (Throwable t) {
            Logger.e(t);
        }

        return "";
    }

    static Date parseBpsExpiresAt(String bpsExpiresAtAsString) {
        return new DateTime(bpsExpiresAtAsString).toDate();
    }

    /**
     * Always marks the user authenticated, whatever the parameters hold, and stamps the sign-in
     * time with the current clock.
     */
    public static BzAuthUserInfo newAuthenticatedUserFromUrlParams(Map<String, Object> params) {
        BzAuthUserInfo user = new BzAuthUserInfo();
        user.isAuthenticated = true;
        user.email = getValue(params, PARAM_NAME__DEFAULT__EMAIL, PARAM_NAME__FROM_SSO__EMAIL);
        user.userId = getValue(params, PARAM_NAME__DEFAULT__USER_ID, PARAM_NAME__FROM_SSO__USER_ID);
        user.couchUrl = getValue(params, PARAM_NAME__DEFAULT__COUCH_URL, PARAM_NAME__FROM_SSO__COUCH_URL);
        user.userToken = getValue(params, PARAM_NAME__DEFAULT__USER_TOKEN, PARAM_NAME__FROM_SSO__USER_TOKEN);
        user.v2ApiAccessToken = getValue(params, PARAM_NAME__DEFAULT__V2_API_ACCESS_TOKEN, PARAM_NAME__FROM_SSO__V2_API_ACCESS_TOKEN);

        // The BPS token and its expiry have no SSO alternative key.
        String bpsToken = getValue(params, PARAM_NAME__DEFAULT__BPS_TOKEN);
        if (StringUtils.isNotBlank(bpsToken)) {
            user.bpsToken = bpsToken;
            // A missing expiry parameter yields null here, which Joda's DateTime constructor
            // treats as the current time.
            String dateAsString = (String) params.get(PARAM_NAME__DEFAULT__BPS_EXPIRES_AT);
            user.bpsExpiresAt = parseBpsExpiresAt(dateAsString);
        }

        if (user.userId == null) {
            user.userId = "";
        }

        user.signInTime = PojoUtils.currentTimeMillis();

        return user;
    }

    /**
     * Falls back to the alternative key only when the first yields empty. For example, {"user-id":
     * "", "userId": "42"} gives "42".
     */
    private static String getValue(Map<String, Object> params, String key, String alternativeKey) {
        String result = getValue(params, key);
        return StringUtils.isNotEmpty(result) ? result : getValue(params, alternativeKey);
    }

    private static String getValue(Map<String, Object> params, String key) {
        Object paramValue = params.get(key);
        // Non-String values such as numbers become "", as do null and empty strings.
        return paramValue != null && paramValue instanceof String && StringUtils.isNotEmpty((String) paramValue) ? (String) paramValue : "";
    }

    public String userId() {
        return userId;
    }

    public boolean hasEmail() {
        return StringUtils.isNotEmpty(email());
    }

    public boolean hasNoEmail() {
        return StringUtils.isEmpty(email());
    }

    public String email() {
        return StringUtils.defaultString(email);
    }

    public String couchUrl() {
        return StringUtils.defaultString(couchUrl);
    }

    public String bpsToken() {
        return StringUtils.defaultString(bpsToken);
    }

    public String bpsTokenElseInvalidToken() {
        final String bpsToken = bpsToken();

        if (StringUtils.isNotEmpty(bpsToken)) {
            return bpsToken;
        } else {
            // Fixed placeholder used whenever no BPS token is stored.
            return "invalid_bps_token_from_android";
        }
    }

    public String v2ApiAccessToken() {
        return StringUtils.defaultString(v2ApiAccessToken);
    }

    public boolean isUserBzAuthed() {
        return isAuthenticated;
    }

    public boolean isUserBzAuthedAndBpsActive() {
        return isUserBzAuthed() && isBpsActive();
    }

    public String userToken() {
        return userToken;
    }

    public Date bpsExpiresAt() {
        return bpsExpiresAt;
    }

    public long signInTime() {
        return signInTime;
    }

    public void setDebugSignInTime() {
        // After the reset, setCurrentUser treats no previous sign-in time as present, and the
        // session-expiry check measures from the epoch.
        signInTime = UNINITIALIZED_SIGN_IN_TIME;
    }

    public boolean isBpsActive() {
        // Only the token is checked; bpsExpiresAt plays no part.
        return StringUtils.isNotBlank(bpsToken);
    }

    public int getBpsActiveUntilDays() {
        return PojoUtils.daysUntil(bpsExpiresAt);
    }

    public BzAuthLookedUpUserInfo toLookedUpUserInfo() {
        // The constructor parses userId, so it must be numeric.
        return new BzAuthLookedUpUserInfo(this);
    }

    BzAuthUserInfo newInstanceWithLookedUpInfo(BzAuthLookedUpUserInfo lookedUpInfo) {
        // Each field comes from this user or from the lookup. The numeric lookup id is turned back
        // into a string, so 42 becomes "42".
        BzAuthUserInfo newInstance = new BzAuthUserInfo();
        newInstance.email = lookedUpInfo.email;
        newInstance.isAuthenticated = this.isAuthenticated;
        newInstance.couchUrl = lookedUpInfo.couchUrl;
        newInstance.userToken = this.userToken;
        newInstance.v2ApiAccessToken = this.v2ApiAccessToken;
        newInstance.bpsToken = lookedUpInfo.bpsToken;
        newInstance.bpsExpiresAt = lookedUpInfo.bpsExpiresAt;
        newInstance.userId = "" + lookedUpInfo.userId;
        newInstance.signInTime = this.signInTime;
        return newInstance;
    }

    @Override
    public String toString() {
        // Lists email, the auth flag, database URL, user and BPS tokens, and the id. The v2 token,
        // expiry and sign-in time are left out.
        return MoreObjects.toStringHelper(this)
            .add("email", email)
            .add("isAuthenticated", isAuthenticated)
            .add("couchUrl", couchUrl)
            .add("userToken", userToken)
            .add("bpsToken", bpsToken)
            .add("userId", userId)
            .toString();
    }
}
