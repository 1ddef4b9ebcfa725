package com.dorvotro.app;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part, shared by StartApp and the tests: plays the browser for every web view the app
 * loads a page in, as Android's WebView would (Robolectric's loads none). A load goes over HTTP one
 * hop at a time through the web view's client (onPageStarted, shouldInterceptRequest,
 * shouldOverrideUrlLoading on each redirect, onPageFinished for an HTML page) with the web view's
 * user agent and CookieManager's cookies; any other answer goes to its download listener. Scripts
 * (a page's own once it has loaded, and those the app evaluates) run on Rhino, which the app has for
 * JsonSchemaValidator, with the little of the DOM that the app's pages use ({@link Document}); the
 * app's script that hands the page's HTML to its HTMLOUT interface is answered with the page fetched.
 * As a current WebView does, it takes the proxy that the app sets through androidx.webkit's
 * ProxyController (its provider entry: org.chromium.support_lib_glue.SupportLibReflectionUtil), and a
 * 401 or 407 challenge goes to the client's onReceivedHttpAuthRequest.
 * Its shadow is on in robolectric.properties; call {@link #step()} as the main looper runs.
 */
public final class WebViewBrowser {
    private static final Pattern FORM = Pattern.compile("<form\\b([^>]*)>([\\s\\S]*?)</form>", Pattern.CASE_INSENSITIVE);
    private static final Pattern INPUT = Pattern.compile("<input\\b([^>]*)>|<textarea\\b([^>]*)>([\\s\\S]*?)</textarea>", Pattern.CASE_INSENSITIVE);
    private static final Pattern SCRIPT = Pattern.compile("<script\\b[^>]*>([\\s\\S]*?)</script>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)\\s*=\\s*\"([^\"]*)\"");

    /** What each web view was asked to do and the page it shows. */
    private static final Map<WebView, Tab> TABS = Collections.synchronizedMap(new WeakHashMap<>());

    /** The proxy override that the app set ("host:port"), and the credentials it gave the proxy; or null. */
    private static volatile String sProxy;
    private static volatile String sProxyAuthorization;

    /** Told each hop as "STATUS METHOD URL", and a script that stops; nothing by default. */
    public static Consumer<String> log = line -> {};

    private WebViewBrowser() {}

    private static final class Tab {
        /** Loads ({url, data or null}) and scripts ({null, script}) in the order asked. */
        final Deque<String[]> asked = new ArrayDeque<>();
        String url;
        String html = "";
    }

    /** Records what the app asks of a web view; ShadowWebView keeps the rest. */
    @Implements(WebView.class)
    public static class ShadowBrowsedWebView extends ShadowWebView {
        @Implementation
        protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
            super.loadUrl(url, additionalHttpHeaders);
            ask(url.startsWith("javascript:") ? new String[] {null, url} : new String[] {url, null});
        }

        @Implementation
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            ask(new String[] {historyUrl != null ? historyUrl : baseUrl != null ? baseUrl : "about:blank", data});
        }

        @Implementation
        protected void loadData(String data, String mimeType, String encoding) {
            super.loadData(data, mimeType, encoding);
            ask(new String[] {"data:" + mimeType + ",", data});
        }

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
            super.evaluateJavascript(script, resultCallback);
            ask(new String[] {null, script});
        }

        /** The WebView provider's class loader: the one the host's provider entry is found in. */
        @Implementation
        protected static ClassLoader getWebViewClassLoader() {
            return WebViewBrowser.class.getClassLoader();
        }

        private void ask(String[] what) {
            TABS.computeIfAbsent((WebView) realView, view -> new Tab()).asked.add(what);
        }
    }

    /** Does the next thing each web view was asked to do; false when there was nothing. */
    public static boolean step() throws Exception {
        boolean worked = false;
        final List<Map.Entry<WebView, Tab>> tabs;
        synchronized (TABS) {
            tabs = new ArrayList<>(TABS.entrySet());
        }
        for (Map.Entry<WebView, Tab> tab : tabs) {
            final String[] next = tab.getValue().asked.poll();
            if (next == null) {
                continue;
            }
            worked = true;
            if (next[0] == null) {
                runScript(tab.getKey(), tab.getValue(), next[1]);
            } else {
                final WebViewClient client = clientOf(tab.getKey());
                client.onPageStarted(tab.getKey(), next[0], null);
                if (next[1] != null || !next[0].startsWith("http")) {
                    show(tab.getKey(), next[0], next[1] != null ? next[1] : "");
                } else {
                    load(tab.getKey(), next[0], "GET", null);
                }
            }
        }
        return worked;
    }

    /** Runs the main looper, its clock following real time, and browses until the condition holds (30 s at most). */
    public static void browseUntil(String what, BooleanSupplier condition) throws Exception {
        final long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out browsing until " + what);
            }
            step();
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Sets the proxy override (a rule "[scheme://]host:port"), or takes it off with null. */
    public static void setProxy(String rule) {
        sProxy = rule != null ? rule.replaceFirst("^\\w+://", "") : null;
        sProxyAuthorization = null;
    }

    /** The URL of the page the web view shows, or null. */
    public static String pageUrl(WebView view) {
        final Tab tab = TABS.get(view);
        return tab != null ? tab.url : null;
    }

    /**
     * Sends the form of the page the web view shows, as a browser would: its method and action, the
     * page's own fields, and the given ones ("NAME=VALUE&..."). The answer is loaded as a page.
     */
    public static void submitForm(WebView view, String given) throws Exception {
        final Tab tab = TABS.get(view);
        final Matcher form = FORM.matcher(tab != null ? tab.html : "");
        if (!form.find()) {
            throw new IllegalArgumentException("no form on the page " + (tab != null ? tab.url : "(none)"));
        }
        final Map<String, String> formAttributes = attributes(form.group(1));
        final Map<String, String> fields = new LinkedHashMap<>();
        final Matcher input = INPUT.matcher(form.group(2));
        while (input.find()) {
            final Map<String, String> field = attributes(input.group(1) != null ? input.group(1) : input.group(2));
            final String type = field.getOrDefault("type", "text").toLowerCase();
            if (field.containsKey("name") && !type.equals("submit") && !type.equals("button")) {
                fields.put(field.get("name"), input.group(1) != null ? field.getOrDefault("value", "") : unescape(input.group(3)));
            }
        }
        for (String pair : given.isEmpty() ? new String[0] : given.split("&")) {
            fields.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        final StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            query.append(query.length() > 0 ? "&" : "").append(URLEncoder.encode(field.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(field.getValue(), "UTF-8"));
        }
        final String action = URI.create(tab.url).resolve(formAttributes.getOrDefault("action", tab.url)).toString();
        final boolean post = formAttributes.getOrDefault("method", "get").equalsIgnoreCase("post");
        final String url = post ? action : action.replaceFirst("\\?.*", "") + "?" + query;
        // Android asks the client about a page's own navigations, except a POST.
        if (post || !clientOf(view).shouldOverrideUrlLoading(view, request(url, "GET"))) {
            clientOf(view).onPageStarted(view, url, null);
            load(view, url, post ? "POST" : "GET", post ? query.toString() : null);
        }
    }

    /** Fetches the page one hop at a time until the app takes the load over or a page or file comes. */
    private static void load(WebView view, String url, String method, String body) throws Exception {
        final WebViewClient client = clientOf(view);
        final Tab tab = TABS.get(view);
        String authorization = null;
        while (true) {
            if (!url.startsWith("http")) {
                // An address of no web scheme that the app didn't take: an empty error page.
                show(view, url, "");
                return;
            }
            final WebResourceResponse intercepted = client.shouldInterceptRequest(view, request(url, method));
            if (intercepted != null) {
                show(view, url, intercepted.getData() != null ? read(intercepted.getData()) : "");
                return;
            }
            final String proxy = sProxy;
            final String proxyHost = proxy != null ? proxy.substring(0, proxy.lastIndexOf(':')) : null;
            final HttpURLConnection connection = (HttpURLConnection) (proxy == null ? new URL(url).openConnection()
                    : new URL(url).openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost,
                            Integer.parseInt(proxy.substring(proxy.lastIndexOf(':') + 1))))));
            connection.setInstanceFollowRedirects(false);
            if (proxy != null && sProxyAuthorization != null) {
                connection.setRequestProperty("Proxy-Authorization", sProxyAuthorization);
            }
            if (authorization != null) {
                connection.setRequestProperty("Authorization", authorization);
            }
            final String userAgent = view.getSettings().getUserAgentString();
            connection.setRequestProperty("User-Agent", userAgent);
            final String cookies = CookieManager.getInstance().getCookie(url);
            if (cookies != null) {
                connection.setRequestProperty("Cookie", cookies);
            }
            connection.setRequestMethod(method);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            }
            final int status = connection.getResponseCode();
            log.accept(status + " " + method + " " + url);
            final List<String> setCookies = connection.getHeaderFields().get("Set-Cookie");
            for (String setCookie : setCookies != null ? setCookies : Collections.<String>emptyList()) {
                CookieManager.getInstance().setCookie(url, setCookie);
            }
            final String challenge = status == 401 ? connection.getHeaderField("WWW-Authenticate")
                    : status == 407 && proxy != null ? connection.getHeaderField("Proxy-Authenticate") : null;
            if (challenge != null) {
                // The client is asked; proceed sends the request again with its credentials, cancel shows the error page.
                final Matcher realm = Pattern.compile("realm=\"([^\"]*)\"").matcher(challenge);
                final String[] given = new String[1];
                client.onReceivedHttpAuthRequest(view, new HttpAuthHandler() {
                    @Override public void proceed(String user, String password) {
                        given[0] = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
                    }
                    @Override public void cancel() {}
                }, status == 407 ? proxyHost : URI.create(url).getHost(), realm.find() ? realm.group(1) : "");
                if (given[0] != null) {
                    connection.disconnect();
                    if (status == 407) {
                        sProxyAuthorization = given[0];
                    } else {
                        authorization = given[0];
                    }
                    continue;
                }
            }
            final String location = connection.getHeaderField("Location");
            if (status / 100 == 3 && location != null) {
                connection.disconnect();
                url = URI.create(url).resolve(location).toString();
                final int askedBefore = tab.asked.size();
                if (client.shouldOverrideUrlLoading(view, request(url, "GET")) || tab.asked.size() > askedBefore) {
                    return;
                }
                method = "GET";
                body = null;
                continue;
            }
            final String type = connection.getContentType() != null ? connection.getContentType() : "text/html";
            if (!type.startsWith("text/html")) {
                final DownloadListener downloadListener = shadowOf(view).getDownloadListener();
                if (downloadListener != null) {
                    downloadListener.onDownloadStart(url, userAgent, connection.getHeaderField("Content-Disposition"),
                            type.replaceFirst(";.*", ""), connection.getContentLengthLong());
                }
                connection.disconnect();
                return;
            }
            show(view, url, read(status >= 400 ? connection.getErrorStream() : connection.getInputStream()));
            return;
        }
    }

    private static void show(WebView view, String url, String html) throws Exception {
        final Tab tab = TABS.get(view);
        tab.url = url;
        tab.html = html;
        clientOf(view).onPageFinished(view, url);
        if (view.getSettings().getJavaScriptEnabled()) {
            final Matcher script = SCRIPT.matcher(html);
            while (script.find()) {
                runScript(view, tab, script.group(1));
            }
        }
    }

    private static void runScript(WebView view, Tab tab, String script) throws Exception {
        final Object htmlOut = shadowOf(view).getJavascriptInterface("HTMLOUT");
        if (script.startsWith("HTMLOUT.processHTML(") && htmlOut != null && tab.url != null) {
            final Method processHtml = htmlOut.getClass().getMethod("processHTML", String.class, String.class);
            processHtml.setAccessible(true);
            processHtml.invoke(htmlOut, tab.html, tab.url);
            return;
        }
        final Context rhino = Context.enter();
        try {
            rhino.setOptimizationLevel(-1);
            final Scriptable scope = rhino.initStandardObjects();
            ScriptableObject.putProperty(scope, "document", Context.javaToJS(new Document(view), scope));
            rhino.evaluateString(scope, script.replaceFirst("^javascript:", ""), "page", 1, null);
        } catch (RhinoException e) {
            // What needs more of a browser than this one has (XMLHttpRequest, window) doesn't run.
            log.accept("script stopped: " + e.getMessage());
        } finally {
            Context.exit();
        }
    }

    /** The page's document for its scripts: elements by id. */
    public static final class Document {
        private final WebView mView;

        Document(WebView view) {
            mView = view;
        }

        public Element getElementById(String id) {
            final Matcher tag = Pattern.compile("<(\\w+)\\b[^>]*\\bid=\"" + Pattern.quote(id) + "\"[^>]*>").matcher(TABS.get(mView).html);
            return tag.find() ? new Element(mView, tag.group(1), tag.group()) : null;
        }
    }

    /** An element of the page: its innerHTML and value, which write through to the page, and click. */
    public static final class Element {
        private final WebView mView;
        private final String mName;
        private String mTag;

        Element(WebView view, String name, String tag) {
            mView = view;
            mName = name;
            mTag = tag;
        }

        public String getInnerHTML() {
            final String html = TABS.get(mView).html;
            final int start = html.indexOf(mTag) + mTag.length();
            return html.substring(start, html.indexOf("</" + mName, start));
        }

        public void setInnerHTML(String innerHtml) {
            final Tab tab = TABS.get(mView);
            final int start = tab.html.indexOf(mTag) + mTag.length();
            tab.html = tab.html.substring(0, start) + innerHtml + tab.html.substring(tab.html.indexOf("</" + mName, start));
        }

        public String getValue() {
            return attributes(mTag).getOrDefault("value", "");
        }

        public void setValue(String value) {
            final Tab tab = TABS.get(mView);
            final String tag = mTag.replaceFirst("\\svalue=\"[^\"]*\"", "").replaceFirst("^<" + mName, "<" + mName + " value=\"" + Matcher.quoteReplacement(value.replace("\"", "&quot;")) + "\"");
            tab.html = tab.html.replace(mTag, tag);
            mTag = tag;
        }

        /** A button or input sends the page's form. */
        public void click() throws Exception {
            if (mName.equalsIgnoreCase("input") || mName.equalsIgnoreCase("button")) {
                submitForm(mView, "");
            }
        }
    }

    private static WebViewClient clientOf(WebView view) {
        final WebViewClient client = shadowOf(view).getWebViewClient();
        return client != null ? client : new WebViewClient();
    }

    private static WebResourceRequest request(String url, String method) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static Map<String, String> attributes(String tag) {
        final Map<String, String> attributes = new LinkedHashMap<>();
        final Matcher attribute = ATTRIBUTE.matcher(tag);
        while (attribute.find()) {
            attributes.put(attribute.group(1).toLowerCase(), unescape(attribute.group(2)));
        }
        return attributes;
    }

    private static String unescape(String html) {
        return html.replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            stream.transferTo(out);
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
