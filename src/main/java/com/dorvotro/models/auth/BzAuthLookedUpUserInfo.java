/*
 * Snapshot of a user's numeric id, email, database URL and BPS token with its expiry, held in
 * final fields. It is built from a signed-in BzAuthUserInfo or from a lookup JSON response, whose
 * first token entry supplies the user details. The copy helpers return a new instance with one
 * group of fields replaced instead of changing this one.
 * BzAuthUserInfo.newInstanceWithLookedUpInfo later merges such a snapshot into the stored user.
 */
package com.dorvotro.models.auth;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BzAuthLookedUpUserInfo {

    public final String email;
    final int userId;
    final String couchUrl;
    final String bpsToken;
    final Date bpsExpiresAt;

    BzAuthLookedUpUserInfo(BzAuthUserInfo userInfo) {
        // Requires a numeric userId: parseInt throws NumberFormatException for the empty id an
        // unauthenticated user holds.
        userId = Integer.parseInt(userInfo.userId);
        email = userInfo.email;
        couchUrl = userInfo.couchUrl;
        bpsToken = userInfo.bpsToken;
        bpsExpiresAt = userInfo.bpsExpiresAt;
    }

    public BzAuthLookedUpUserInfo(JSONObject obj) throws JSONException {
        // The presence of "bps-tokens" decides both which array is read and whether a token id and
        // expiry are taken.
        boolean isToplevel = obj.has("bps-tokens");
        JSONArray tokensArray;

        // BPS tokens carry their own id and expiry; API tokens have neither
        if (isToplevel) {
            tokensArray = obj.getJSONArray("bps-tokens");
        } else {
            tokensArray = obj.getJSONArray("api-tokens");
        }

        // getJSONArray already throws JSONException on a missing key, so this else branch only
        // handles an empty array.
        if (tokensArray != null && tokensArray.length() > 0) {
            JSONObject token = tokensArray.getJSONObject(0);
            JSONObject user = token.getJSONObject("links").getJSONObject("user");

            userId = user.getInt("id");
            email = user.getString("email");
            couchUrl = user.getString("couchdbDatabaseLocation");

            if (isToplevel) {
                bpsToken = token.getString("id");

                String bpsExpiresAtJson = token.getString("expires_at");
                bpsExpiresAt = BzAuthUserInfo.parseBpsExpiresAt(bpsExpiresAtJson);
            } else {
                bpsToken = "";
                // Empty token with the epoch date, the same pair that newInstanceWithBpsExpired
                // produces.
                bpsExpiresAt = new Date(0);
            }
        } else {
            throw new JSONException("Could not find tokens array.");
        }
    }

    private BzAuthLookedUpUserInfo(BzAuthLookedUpUserInfo instanceToClone, String newEmail) {
        userId = instanceToClone.userId;
        email = newEmail;
        couchUrl = instanceToClone.couchUrl;
        bpsToken = instanceToClone.bpsToken;
        bpsExpiresAt = instanceToClone.bpsExpiresAt;
    }

    private BzAuthLookedUpUserInfo(BzAuthLookedUpUserInfo instanceToClone, String newBpsToken, Date newBpsExpiresAt) {
        userId = instanceToClone.userId;
        email = instanceToClone.email;
        couchUrl = instanceToClone.couchUrl;
        bpsToken = newBpsToken;
        bpsExpiresAt = newBpsExpiresAt;
    }

    public BzAuthLookedUpUserInfo newInstanceWithNewEmail(String newEmail) {
        return new BzAuthLookedUpUserInfo(this, newEmail);
    }

    /**
     * Only the empty token matters to BzAuthUserInfo.isBpsActive, which checks the token and not
     * the date, so a user merged from this instance reads as BPS-inactive.
     */
    public BzAuthLookedUpUserInfo newInstanceWithBpsExpired() {
        Date bpsExpiresDateInThePast = new Date(0);
        return new BzAuthLookedUpUserInfo(this, "", bpsExpiresDateInThePast);
    }
}
