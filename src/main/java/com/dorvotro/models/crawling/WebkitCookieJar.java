package com.dorvotro.models.crawling;

import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

import org.apache.commons.lang.StringUtils;

/**
 * Cookie jar of the crawler's HTTP client over the web views' cookie store, so requests made
 * outside the web view carry the same session as the pages crawled in it, and the other way round.
 */
class WebkitCookieJar implements CookieJar {
    private final CookieManager mCookieManager;

    WebkitCookieJar(CookieManager cookieManager) {
        mCookieManager = cookieManager;
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        final String urlString = url.toString();
        for (Cookie cookie : cookies) {
            mCookieManager.setCookie(urlString, cookie.toString());
        }
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        final List<Cookie> cookies = new ArrayList<>();
        final String cookieHeader = mCookieManager.getCookie(url.toString());
        if (StringUtils.isNotEmpty(cookieHeader)) {
            // The store gives "name=value; name2=value2" for the url.
            for (String pair : cookieHeader.split(";")) {
                final Cookie cookie = Cookie.parse(url, pair.trim());
                if (cookie != null) {
                    cookies.add(cookie);
                }
            }
        }
        return cookies;
    }
}
