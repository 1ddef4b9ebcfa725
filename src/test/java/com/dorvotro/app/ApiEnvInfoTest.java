/*
 * Checks under Robolectric how the stored API environment preference routes endpoints. After
 * setting staging, with a custom URL also stored, the token endpoint must go to the second auth
 * server URL and the libraries endpoint to the second API server URL. Only after switching to
 * custom do both use the custom URL.
 */
package com.dorvotro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.dorvotro.R;
import com.dorvotro.models.v2api.V2ApiEndpointPart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiEnvInfoTest {

    @Test
    public void tokenEndpointsGoToTheAuthServerAndOnlyTheCustomEnvironmentUsesTheCustomUrl() {
        final SharedPreferences prefs = BzApp.get().getSharedPreferences();
        // The default environment is index 0 before any preference is written.
        assertEquals(0, BzApp.get().getApiEnv().index());

        prefs.edit().putString("API_ENV", "staging").putString("API_ENV__CUSTOM_URL", "http://127.0.0.1:9/").commit();
        final String[] apiUrls = BzApp.get().getResources().getStringArray(R.array.api_server_urls);
        final String[] authUrls = BzApp.get().getResources().getStringArray(R.array.auth_server_urls);
        // The test expects staging to map to index 1 of both server URL arrays.
        assertTrue(V2ApiEndpointPart.API_TOKENS.getFullUrl().raw().startsWith(authUrls[1] + "/v2/api-tokens"));
        assertTrue(V2ApiEndpointPart.LIBRARIES.getFullUrl().raw().startsWith(apiUrls[1] + "/v2/libraries"));

        prefs.edit().putString("API_ENV", "custom").commit();
        assertTrue(V2ApiEndpointPart.API_TOKENS.getFullUrl().raw().startsWith("http://127.0.0.1:9/v2/api-tokens"));
        assertTrue(V2ApiEndpointPart.LIBRARIES.getFullUrl().raw().startsWith("http://127.0.0.1:9/v2/libraries"));
    }
}
