/*
 * Turns a failed access-token response into a typed reason, a gateway URL for the next step, and,
 * for IP range errors, the address the server reported. Every constructor branch sets all three
 * final fields. The Type constructor and the simulated-BPS factory build the same kind of object
 * without a response body.
 */
package com.dorvotro.models.v2api.errors;

import static com.dorvotro.models.auth.BzGatewayUrl.BzGatewayUrlSource.CLIENT_GENERATED;
import static com.dorvotro.models.auth.BzGatewayUrl.BzGatewayUrlSource.FROM_CMS;

import androidx.annotation.NonNull;

import com.dorvotro.app.BzApp;
import com.dorvotro.models.auth.BzGatewayUrl;
import com.dorvotro.utils.IpAddressWithRangeCheck;

import org.json.JSONException;
import org.json.JSONObject;

public class V2ApiAccessTokenRequestError extends V2ApiAccessTokenRelatedError {
    private static final String JSON_KEY__IP_RANGE_ERROR = "ipRangeError";
    private static final String JSON_KEY__PREPROXY = "preproxy";
    private static final String JSON_KEY__BPS_GATEWAY = "bpsGateway";
    private final Type mType;
    private final BzGatewayUrl mGatewayUrl;
    private static final String EMPTY_GATEWAY_URL = "";

    private final IpAddressWithRangeCheck mIpAddressWithRangeCheck;

    public V2ApiAccessTokenRequestError(@NonNull JSONObject jsonObject) throws JSONException {
        // Keys are tested in the order ipRangeError, preproxy, ssoGateway, bpsGateway, so a body
        // carrying several of them takes the first. A body with none becomes MUST_BE_ONSITE, and
        // UNKNOWN is never produced here.
        if (jsonObject.has(JSON_KEY__IP_RANGE_ERROR)) {
            mType = Type.IP_RANGE_ERROR;
            mGatewayUrl = new BzGatewayUrl(EMPTY_GATEWAY_URL, CLIENT_GENERATED);

            final Object ipRangeObj = jsonObject.get(JSON_KEY__IP_RANGE_ERROR);
            // Only a nested JSON object is read for requestIp; any other value falls back to
            // NOT_APPLICABLE.
            boolean value = ipRangeObj != null & ipRangeObj instanceof JSONObject;
            if (value) {
                // A missing requestIp uses the NOT_APPLICABLE address, so {"ipRangeError":{}}
                // still builds a new check.
                final String resourceIp = ((JSONObject)ipRangeObj).optString("requestIp", IpAddressWithRangeCheck.NOT_APPLICABLE.requestIp);
                mIpAddressWithRangeCheck = new IpAddressWithRangeCheck(resourceIp, false);
            }
            else {
                mIpAddressWithRangeCheck = IpAddressWithRangeCheck.NOT_APPLICABLE;
            }
        } else if (jsonObject.has(JSON_KEY__PREPROXY)) {
            mType = Type.PREPROXY_REQUIRED;
            mGatewayUrl = new BzGatewayUrl(EMPTY_GATEWAY_URL, CLIENT_GENERATED);
            mIpAddressWithRangeCheck = IpAddressWithRangeCheck.NOT_APPLICABLE;
        } else if (jsonObject.has("ssoGateway")) {
            mType = Type.SSO_REQUIRED;
            // The SSO gateway is the one URL taken from the body, and getString's JSONException
            // propagates out of the constructor.
            String gatewayTemp = jsonObject.getString("ssoGateway");
            mGatewayUrl = new BzGatewayUrl(gatewayTemp, FROM_CMS);
            mIpAddressWithRangeCheck = IpAddressWithRangeCheck.NOT_APPLICABLE;
        } else if  (jsonObject.has(JSON_KEY__BPS_GATEWAY)) {
            mType = Type.BPS_REQUIRED;
            // The bpsGateway value in the body is not read; the URL is generated by the auth
            // manager instead.
            final String bpsGateway = BzApp.get().getBzAuthManager().generateDefaultUrlForAuthGateway();
            mGatewayUrl = new BzGatewayUrl(bpsGateway, CLIENT_GENERATED);
            mIpAddressWithRangeCheck = IpAddressWithRangeCheck.NOT_APPLICABLE;
        }
        else{
            mType = Type.MUST_BE_ONSITE;
            mGatewayUrl = new BzGatewayUrl(EMPTY_GATEWAY_URL, CLIENT_GENERATED);
            mIpAddressWithRangeCheck = IpAddressWithRangeCheck.NOT_APPLICABLE;
        }
    }

    @NonNull
    public static V2ApiAccessTokenRequestError newSimulatedBpsGatewayError() {
        return new V2ApiAccessTokenRequestError(Type.BPS_REQUIRED);
    }

    /**
     * Only BPS_REQUIRED gets a generated gateway URL; other types get an empty one and no IP data.
     */
    public V2ApiAccessTokenRequestError(@NonNull Type type) {
        mType = type;
        if (mType == Type.BPS_REQUIRED) {
            final String bpsGateway = BzApp.get().getBzAuthManager().generateDefaultUrlForAuthGateway();
            mGatewayUrl = new BzGatewayUrl(bpsGateway, CLIENT_GENERATED);
        } else {
            mGatewayUrl = new BzGatewayUrl(EMPTY_GATEWAY_URL, CLIENT_GENERATED);
        }
        mIpAddressWithRangeCheck = IpAddressWithRangeCheck.NOT_APPLICABLE;
    }

    @NonNull
    public IpAddressWithRangeCheck ipAddressWithRangeCheck() {
        return mIpAddressWithRangeCheck;
    }

    @NonNull
    public Type type() {
        return mType;
    }

    @NonNull
    public BzGatewayUrl gatewayUrl() {
        return mGatewayUrl;
    }

    public enum Type {
        UNKNOWN, IP_RANGE_ERROR, PREPROXY_REQUIRED, SSO_REQUIRED, BPS_REQUIRED, MUST_BE_ONSITE;

        /**
         * True only for SSO_REQUIRED and BPS_REQUIRED, the types whose gateway URL is set.
         */
        public boolean requiresWebViewAuth() {
            return this == SSO_REQUIRED || this == BPS_REQUIRED;
        }
    }
}
