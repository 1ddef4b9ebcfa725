package com.dorvotro.app;

import android.content.SharedPreferences;
import android.content.res.Resources;

import com.dorvotro.R;
import com.dorvotro.models.v2api.V2ApiEndpointPart;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * One API environment: its API, auth and web base URLs, as the resource arrays list them.
 * The chosen one is stored under API_ENV; the "custom" environment takes every URL from
 * API_ENV__CUSTOM_URL when one is stored.
 */
public class ApiEnvInfo {

    static final String PREF_KEY__API_ENV = "API_ENV";
    static final String PREF_KEY__API_ENV__CUSTOM_URL = "API_ENV__CUSTOM_URL";
    static final String KEY__CUSTOM = "custom";

    private final int mIndex;
    private final String mKey;
    private final String mApiUrl;
    private final String mAuthUrl;
    private final String mBzwUrl;

    private ApiEnvInfo(int index, String key, String apiUrl, String authUrl, String bzwUrl) {
        mIndex = index;
        mKey = key;
        mApiUrl = apiUrl;
        mAuthUrl = authUrl;
        mBzwUrl = bzwUrl;
    }

    /**
     * In the order of R.array.api_server_env_labels.
     */
    public static List<ApiEnvInfo> allEnvironments(Resources resources) {
        final String[] keys = resources.getStringArray(R.array.api_server_env_values);
        final String[] apiUrls = resources.getStringArray(R.array.api_server_urls);
        final String[] authUrls = resources.getStringArray(R.array.auth_server_urls);
        final String[] bzwUrls = resources.getStringArray(R.array.bzw_base_urls);
        final List<ApiEnvInfo> all = new ArrayList<>();
        for (int i = 0; i < keys.length; i++) {
            all.add(new ApiEnvInfo(i, keys[i], apiUrls[i], authUrls[i], bzwUrls[i]));
        }
        return all;
    }

    /**
     * The stored environment, else the first one. A stored custom URL is used only by the custom
     * environment.
     */
    public static ApiEnvInfo fromPreferences(Resources resources, SharedPreferences prefs) {
        final List<ApiEnvInfo> all = allEnvironments(resources);
        final String key = prefs.getString(PREF_KEY__API_ENV, null);
        for (ApiEnvInfo env : all) {
            if (env.mKey.equals(key)) {
                final String url = StringUtils.removeEnd(prefs.getString(PREF_KEY__API_ENV__CUSTOM_URL, ""), "/");
                if (KEY__CUSTOM.equals(key) && StringUtils.isNotEmpty(url)) {
                    return new ApiEnvInfo(env.mIndex, env.mKey, url, url, url);
                }
                return env;
            }
        }
        return all.get(0);
    }

    public int index() {
        return mIndex;
    }

    public String key() {
        return mKey;
    }

    public String baseBzwUrl() {
        return mBzwUrl;
    }

    /**
     * The auth server when any part of the endpoint uses the auth subdomain (the token
     * endpoints), else the API server.
     */
    public String baseUrlForApiOrAuth(List<V2ApiEndpointPart.Instance> endpointParts) {
        for (V2ApiEndpointPart.Instance part : endpointParts) {
            if (part.shouldUseAuthSubdomain()) {
                return mAuthUrl;
            }
        }
        return mApiUrl;
    }
}
