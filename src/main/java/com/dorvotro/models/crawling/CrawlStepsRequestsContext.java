/*
 * Holds two OkHttp clients with the same cache, WebView cookie jar, HTTP/1.1-only protocol and
 * 60-second timeouts, and prepares requests and calls for crawling an article. When the library's
 * tunneling proxy is active at construction, the second client routes through that proxy and
 * answers proxy challenges with a token credential. Requests get proxy, Referer and User-Agent
 * headers from createRequestWithOriginUrl, and createCall picks the client using the same
 * open-access, BPS and preference tests, so the two should be called with matching flags. Static
 * helpers point a WebView at the same proxy and restore it afterwards.
 */
package com.dorvotro.models.crawling;

import android.content.Context;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.dorvotro.app.BzApp;
import com.dorvotro.controller.LibraryController;
import com.dorvotro.models.core.journal.Article;
import com.dorvotro.models.core.library.Library;
import com.dorvotro.utils.Logger;
import com.dorvotro.utils.WebViewUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.Authenticator;
import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import org.apache.commons.lang.StringUtils;

public class CrawlStepsRequestsContext {
    private static final int SC_PROXY_AUTHENTICATION_REQUIRED = 407;
    /**
     * Applied to both clients' dispatchers after they are built, in place of OkHttp's default of 5
     * per host.
     */
    private static final int MAX_REQUESTS_PER_HOST = 64;

    private final OkHttpClient mTunnelingHttpClient;
    private final OkHttpClient mNormalHttpClient;
    private final Library mLibrary;

    public CrawlStepsRequestsContext(Context context, Library library) {
        mLibrary = library;

        File cacheDirectory = new File(context.getCacheDir(), "okhttp-cache");

        // Decimal megabytes: 20,000,000 bytes.
        int cacheSize = 20 * 1000 * 1000; // 20 MB
        final Cache cache = new Cache(cacheDirectory, cacheSize);


        // The builder is reused: the normal client is built before any proxy settings are added,
        // so it connects directly, while the tunneling client inherits everything set here.
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .cookieJar(new WebkitCookieJar(CookieManager.getInstance()))
                .cache(cache);

        // restrict to HTTP/1.1
        clientBuilder.protocols(Arrays.asList(Protocol.HTTP_1_1));

        mNormalHttpClient = clientBuilder.build();

        // Checked once here, so the proxy configuration is fixed for this object's lifetime even
        // though isBpsActive is re-checked on each request.
        if (isBpsActive()) {

            URI tunnelingUri = mLibrary.libraryTunnelingProxyUri();

            String scheme = tunnelingUri.getScheme();
            int defaultPort;
            // Only "https" maps to 443; "http" and any other scheme use 80.
            switch(scheme) {
                case "https":
                    defaultPort = 443;
                    break;
                case "http":
                default:
                    defaultPort = 80;
            }

            // getPort returns -1 when the URI names no port, so an https proxy URI without a port
            // connects on 443.
            int port =  tunnelingUri.getPort();
            port = port != -1 ? port : defaultPort;

            InetSocketAddress addr = new InetSocketAddress(tunnelingUri.getHost(), port);
            // The proxy type is HTTP even for an https URI; the scheme only decides whether the
            // socket to the proxy uses TLS.
            Proxy proxy = new Proxy(Proxy.Type.HTTP, addr);

            clientBuilder.proxy(proxy);
            clientBuilder.proxyAuthenticator(new BpsProxyAuthenticator());

            if (scheme.equals("https")) {
                clientBuilder.socketFactory(SSLSocketFactory.getDefault());
            }

            Logger.i(getClass(), "initialized BPS: " + mLibrary.libraryTunnelingProxyUri());
        }

        // Without BPS this client has the same settings as the normal one.
        mTunnelingHttpClient = clientBuilder.build();

        mNormalHttpClient.dispatcher().setMaxRequestsPerHost(MAX_REQUESTS_PER_HOST);
        mTunnelingHttpClient.dispatcher().setMaxRequestsPerHost(MAX_REQUESTS_PER_HOST);
    }

    private boolean isBpsActive() {
        boolean userProfileWantsIt = mLibrary.libraryTunnelingProxyUri() != null;
        boolean libCapable = !mLibrary.isEmpty();

        // All three must hold: a proxy URI is configured, the library is not empty, and the auth
        // manager reports BPS as active.
        return libCapable && userProfileWantsIt && BzApp.get().getBzAuthManager().isBpsActive();
    }

    private static LibraryController libraryController() {
        return BzApp.get().libraryController();
    }

    /**
     * Builds "Basic " plus the Base64 of "TOKEN:" and the user's token; NO_WRAP keeps the encoded
     * value free of line breaks so it stays a single header line.
     */
    private static void addProxyAuthorizationHeadersToRequest(Request.Builder requestBuilder) {
        // base64 encode the "TOKEN:bpstoken"
        String tokenConstruct = "TOKEN:" + BzApp.get().getBzAuthManager().getCurrentUser().bpsTokenElseInvalidToken();
        byte[] encodedTokenConstruct = Base64.encode(tokenConstruct.getBytes(), Base64.NO_WRAP);
        String credential = "Basic " + new String(encodedTokenConstruct);

        requestBuilder.header("Proxy-Authorization", credential);
    }

    /**
     * Uses the library's user agent when it is non-empty, otherwise the WebView's default user
     * agent.
     */
    private static void addUserAgentHeaderToRequestUsingLibraryElseSystem(Request.Builder requestBuilder, Library library) {
        if (StringUtils.isNotEmpty(library.userAgent)) {
            addUserAgentHeaderToRequest(requestBuilder, library.userAgent);
        } else {
            addUserAgentHeaderToRequest(requestBuilder, WebViewUtils.getUserAgent(BzApp.get()));
        }
    }

    private static void addUserAgentHeaderToRequest(Request.Builder requestBuilder, String userAgent) {
        requestBuilder.header("User-Agent", userAgent);
    }

    public int libraryId() {
        return mLibrary.id;
    }

    public Request.Builder createRequestWithOriginUrl(Article article, String originUrl, boolean preferOkhttpClient, boolean includeUserAgentHeader) {
        // A null user agent makes the other overload fall back to the library's or the system's
        // user agent.
        return createRequestWithOriginUrl(article, originUrl, preferOkhttpClient, includeUserAgentHeader, null);
    }

    public Request.Builder createRequestWithOriginUrl(Article article, String originUrl, boolean preferOkhttpClient,
                                                      boolean includeUserAgentHeader, @Nullable String userAgent) {
        Request.Builder request = new Request.Builder();

        // The proxy header is sent up front under the same conditions that make createCall choose
        // the tunneling client.
        if (!article.isOpenAccess() && isBpsActive() && !preferOkhttpClient) {
            addProxyAuthorizationHeadersToRequest(request);
        }

        // A null or blank origin URL sends no Referer.
        if (StringUtils.isNotBlank(originUrl)) {
            request.addHeader("Referer", originUrl);
        }

        // An explicit user agent wins; otherwise the library comes from the library controller,
        // not from mLibrary.
        if(includeUserAgentHeader) {
            if (StringUtils.isNotEmpty(userAgent)) {
                addUserAgentHeaderToRequest(request, userAgent);
            } else {
                addUserAgentHeaderToRequestUsingLibraryElseSystem(request, libraryController().library());
            }
        }

        return request;
    }

    public Call createCall(Article article, Request request, boolean preferOkhttpClient) {

        OkHttpClient clientToUse;

        // Open-access articles, or BPS being inactive, always use the normal client; otherwise
        // preferOkhttpClient picks normal and its absence picks tunneling.
        if(!article.isOpenAccess() && isBpsActive()) {
            if (preferOkhttpClient) {
                clientToUse = mNormalHttpClient;
            } else {
                clientToUse = mTunnelingHttpClient;
            }
        } else {
            clientToUse = mNormalHttpClient;
        }

        return clientToUse.newCall(request);
    }

    public static void setupWebViewProxyIfRequired(WebView webView, Article article) {
        Library library = libraryController().library();

        // Tests the library's isBpsLibrary flag rather than isBpsActive, so the user's auth state
        // is not consulted here.
        if (library.isBpsLibrary && !article.isOpenAccess()) {
            URI tunnelingProxyUri = library.libraryTunnelingProxyUri();
            // Set custom user agent up
            String bpsToken = BzApp.get().getBzAuthManager().getCurrentUser().bpsTokenElseInvalidToken();
            String userAgent = libraryController().library().userAgent;
            if(!StringUtils.isNotEmpty(userAgent)) {
                userAgent = WebViewUtils.getUserAgent(BzApp.get());
            }
            if (StringUtils.isNotEmpty(userAgent)) {
                // The token is appended as " BZ/" plus the token to the chosen user agent.
                webView.getSettings().setUserAgentString(userAgent + " BZ/" + bpsToken);
            }

            // The URI's port is passed as given, so a URI without a port passes -1; no scheme
            // default is applied here, unlike the constructor.
            WebViewProxy.configure(webView, BzApp.class, tunnelingProxyUri.getHost(), tunnelingProxyUri.getPort());
        }
    }

    public void restoreWebViewProxy() {
        WebViewProxy.restore(BzApp.get().getApplicationContext(), BzApp.class);
    }

    /**
     * OkHttp calls this when the proxy challenges a request; it returns the same request with the
     * proxy credential and user agent added, and header() replaces any existing values instead of
     * adding duplicates.
     */
    public final class BpsProxyAuthenticator implements Authenticator {
        @Override
        @Nullable
        public Request authenticate(@Nullable Route route, Response response) throws IOException {
            Request.Builder requestBuilder = response.request().newBuilder();

            addProxyAuthorizationHeadersToRequest(requestBuilder);
            addUserAgentHeaderToRequestUsingLibraryElseSystem(requestBuilder, libraryController().library());

            return requestBuilder.build();
        }

    }
}
