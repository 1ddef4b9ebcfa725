/*
 * Checks that WebkitCookieJar, an OkHttp cookie jar over the WebView CookieManager, writes
 * response cookies into that manager and reads them back only for requests to the same host.
 */
package com.dorvotro.models.crawling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import java.util.Collections;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebkitCookieJarTest {

    @Test
    public void cookiesSetOnTheCrawlersRequestsReachTheWebViewAndComeBackForTheSameSiteOnly() {
        final WebkitCookieJar jar = new WebkitCookieJar(CookieManager.getInstance());
        final HttpUrl proxy = HttpUrl.get("http://proxy.example.org/login");
        jar.saveFromResponse(proxy, Collections.singletonList(Cookie.parse(proxy, "session=abc; Path=/")));

        // Read straight from CookieManager, so a WebView loading that host sees the cookie too.
        assertTrue(CookieManager.getInstance().getCookie("http://proxy.example.org/").contains("session=abc"));
        final List<Cookie> sent = jar.loadForRequest(HttpUrl.get("http://proxy.example.org/articles/1.pdf"));
        assertEquals(1, sent.size());
        assertEquals("abc", sent.get(0).value());
        // A different host under the same parent domain gets no cookies.
        assertTrue(jar.loadForRequest(HttpUrl.get("http://other.example.org/")).isEmpty());
    }
}
