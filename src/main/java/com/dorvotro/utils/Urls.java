/*
 * Decides whether a link leads to a PDF and offers small URL string helpers. The PDF check applies
 * cheap filters first (platform rules, scheme, file extension) and only then sends a HEAD or GET
 * request built from the app's crawl request context. A reply counts as a PDF when its
 * Content-Type mentions pdf or when the server answers 405. A synchronous variant returns the
 * verdict directly, while an asynchronous one reports through IsPdfCallback, posting network-based
 * and late filter results to the main thread. The remaining helpers extract hosts, add or strip
 * query strings, force https, and classify how a URL changed.
 */
package com.dorvotro.utils;

import android.net.Uri;

import com.dorvotro.app.BzApp;
import com.dorvotro.controller.LibraryController;
import com.dorvotro.models.core.journal.Article;
import com.dorvotro.models.crawling.BpsProxyAuthError;
import com.dorvotro.models.crawling.CrawlStep;
import com.dorvotro.models.crawling.CrawlStepsExecutor;
import com.dorvotro.models.crawling.CrawlStepsRequestsContext;
import com.dorvotro.models.crawling.PdfCheckRequestType;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang.StringUtils;

import static com.dorvotro.utils.PojoUtils.toEnglishLowerCase;

public class Urls {
    public static final int HTTP_STATUS_CODE__NOT_FOUND = 404;
    public static final int HTTP_STATUS_CODE__FORBIDDEN = 403;
    public static final int HTTP_STATUS_CODE__REDIRECT = 302;
    public static final int HTTP_STATUS_CODE__PROXY_AUTH_REQUIRED = 407;

    /**
     * A 405 makes isPdfResponseOrHeadRequestNotAllowed return true, so a server that refuses the
     * probe method is kept as a possible PDF rather than ruled out.
     */
    private static final int HTTP_STATUS_CODE__METHOD_NOT_ALLOWED = 405;

    public static final String BLOB_URL_PREFIX = "blob";

    /**
     * A missing header defaults to "", which yields false. The match is a substring test on the
     * lowercased value, so both "application/pdf" and "Application/PDF; charset=x" pass.
     */
    private static boolean isPdfHttpResponseByContentType(Response httpResponse) {
        String contentType = toEnglishLowerCase(httpResponse.header("Content-Type", ""));

        return contentType.contains("pdf");
    }

    public static boolean isBlobUrl(final String url) {
        if (url != null) {
            return toEnglishLowerCase(url).startsWith(toEnglishLowerCase(BLOB_URL_PREFIX));
        } else {
            return false;
        }
    }

    /**
     * Any other status, including 404 or 403, returns true only if its Content-Type still mentions
     * pdf.
     */
    public static boolean isPdfResponseOrHeadRequestNotAllowed(final String url, final Response httpResponse) {
        if (isPdfHttpResponseByContentType(httpResponse)) {
            return true;
        }

        if (httpResponse.code() == HTTP_STATUS_CODE__METHOD_NOT_ALLOWED) {
            return true;
        }

        return false;
    }

    /**
     * Both branches start from the same builder call. Only the HTTP method differs: GET for
     * PdfCheckRequestType.GET, and HEAD for every other type. allowRedirect is passed both to the
     * builder and to the call.
     */
    public static Call newPdfHeaderRequestCall(Article article, String url, String originUrl, PdfCheckRequestType checkType, boolean allowRedirect) {
        CrawlStepsRequestsContext requestsContext = BzApp.get().getCrawlStepsRequestsContext();

        final Request request;

        if (checkType == PdfCheckRequestType.GET) {
            Request.Builder requestBuilder = requestsContext.createRequestWithOriginUrl(article, originUrl, allowRedirect, true);
            requestBuilder.url(url);
            requestBuilder.get();

            request = requestBuilder.build();
        }
        else {
            Request.Builder requestBuilder = requestsContext.createRequestWithOriginUrl(article, originUrl, allowRedirect, true);
            requestBuilder.url(url);
            requestBuilder.head();

            request = requestBuilder.build();
        }

        return requestsContext.createCall(article, request, allowRedirect);
    }

    public static boolean isPdfByName(String url) {
        return isUrlExtension(url, "pdf");
    }

    public static boolean isAssetUrlByName(String url) {
        return isUrlExtension(url, "jpeg", "jpg", "png", "gif", "css", "ico");
    }

    public static boolean isPageContentUrlByName(String url) {
        // very basic check
        return isUrlExtension(url, "html", "htm", "txt");
    }

    /**
     * Same list as isAssetUrlByName plus js and json, so scripts and JSON are also skipped before
     * a network probe.
     */
    public static boolean isAssetToIgnoreForPDFCheckUrlByName(String url) {
        return isUrlExtension(url, "jpeg", "jpg", "png", "gif", "css", "ico", "js", "json");
    }

    /**
     * The "://shib." test is case-insensitive, but the SAML2 path is matched with exact case.
     */
    public static boolean isAuthUrlByName(String url) {
        return toEnglishLowerCase(url).contains("://shib.") || url.contains("/SAML2/POST/SSO");
    }

    /**
     * Counts a match when an extension ends the lowercased URL or is followed by '?' or ';'. For
     * example, "x.PDF?dl=1" contains ".pdf?" and matches, while "x.pdf#p=2" and "x.pdfx" do not.
     * The set drops duplicate extensions, and the first hit returns.
     */
    private static boolean isUrlExtension(String url, String extension, String... otherExtensions) {
        final Set<String> extensions = Sets.newHashSet(otherExtensions);
        extensions.add(extension);

        for (String oneExtension : extensions) {
            if (toEnglishLowerCase(url).endsWith("." + oneExtension)) {

                return true;
            }

            if (toEnglishLowerCase(url).indexOf("." + oneExtension + "?") > -1) {

                return true;
            }

            if (toEnglishLowerCase(url).indexOf("." + oneExtension + ";") > -1) {

                return true;
            }
        }

        return false;
    }

    /**
     * Any failure while parsing, null included, yields "". A URL with no host, such as "file:/a",
     * also yields "".
     */
    public static String getDomainFromUrl(String urlString) {
        String domain = "";
        try {
            URL url = new URL(urlString);
            domain = url.getHost();
        }
        catch (Throwable ignored) {}
        return domain;
    }

    public static boolean doesUrlHaveThirdIronDomain(URL url) {
        return doesHostHaveThirdIronDomain(url.getHost());
    }

    /**
     * Uri.getHost can return null, which the helper treats as not matching.
     */
    public static boolean doesUrlHaveThirdIronDomain(Uri uri) {
        return doesHostHaveThirdIronDomain(uri.getHost());
    }

    /**
     * The comparison is exact and case-sensitive, so "a.thirdiron.com" matches and
     * "evilthirdiron.com" does not.
     */
    private static boolean doesHostHaveThirdIronDomain(String host) {
        // Only the domain itself or its subdomains count
        return host != null && (host.equals("thirdiron.com") || host.endsWith(".thirdiron.com"));
    }

    /**
     * A 407 counts only while the auth manager reports BPS as active.
     */
    public static boolean isBpsProxyAuthError(final int responseCode) {
        return responseCode == HTTP_STATUS_CODE__PROXY_AUTH_REQUIRED && BzApp.get().getBzAuthManager().isBpsActive();
    }

    /**
     * Filters run in order: an empty URL gives false, the forced-PDF shortcut gives true, and
     * asset names give false. Only then is a request executed on the calling thread. Android
     * rejects network calls on the main thread, so callers must run this in the background.
     * Exceptions from building or executing the call are logged and turn into false.
     */
    public static boolean isPdfByRequestingHeadersSynchronously(Article article, String originUrl, String url, PdfCheckRequestType checkType, boolean allowRedirect) throws BpsProxyAuthError {
        if (Strings.isNullOrEmpty(url)) {
            return false;
        }

        if (shouldBeConsideredPdfWithoutUsingHeadRequest(url)) {
            return true;
        }

        if (isAssetToIgnoreForPDFCheckUrlByName(url)) {
            return false;
        }

        try {
            Call call = Urls.newPdfHeaderRequestCall(article, url, originUrl, checkType, allowRedirect);
            // try-with-resources closes the response once the status and headers have been read.
            try (Response response = call.execute()) {
                if (Urls.isBpsProxyAuthError(response.code())) {
                    throw new BpsProxyAuthError();
                }
                else {
                    return Urls.isPdfResponseOrHeadRequestNotAllowed(url, response);
                }
            }

        } catch (final Exception e) {
            Logger.e(Urls.class, "Error checking headers for PDF validation: " + url + " " + e);
            return false;
        }
    }

    /**
     * Receives the outcome of checkIsPdfAsync: a yes/no verdict, or an exception explaining why no
     * check was made.
     */
    public interface IsPdfCallback {
        void onResult(boolean isPdf);

        void onFailure(Exception e);
    }

    /**
     * The first four exits call the callback synchronously on the caller's thread. All later
     * outcomes are posted to the main thread, so a caller must not rely on either thread.
     */
    public static void checkIsPdfAsync(final Article article,
            final String url,
            final String originUrl,
            final PdfCheckRequestType checkType,
            final boolean allowRedirect,
            final IsPdfCallback isPdfCallback) {
        // A crawl-step rule for this URL reports true without any request.
        if (LibraryController.get().crawlSteps().hasPlatformSpecificAction(url, CrawlStep.PlatformSpecificAction.ASSUME_URL_IS_PDF)) {
            isPdfCallback.onResult(true);
            return;
        }

        if (checkType == PdfCheckRequestType.NONE) {
            isPdfCallback.onFailure(new Exception("PDF Request Type set to NONE, ignoring."));
            return;
        }

        // "blob" is matched in any case, while "file" must be lowercase.
        if (isBlobUrl(url) || url.startsWith("file")) {
            isPdfCallback.onFailure(new Exception("Potential PDF url starts with blob or file, ignoring."));
            return;
        }

        // An exact match with the PDF URL already found while crawling is reported through
        // onFailure, not as a verdict.
        if (article.getPdfUrlFoundWhileCrawling() != null && url.equals(article.getPdfUrlFoundWhileCrawling())) {
            isPdfCallback.onFailure(new Exception("Potential PDF url already matched a probable PDF URL found while crawling."));
            return;
        }

        if (shouldBeConsideredPdfWithoutUsingHeadRequest(url)) {
            Threading.postToMain(new Runnable() {

                @Override
                public void run() {
                    isPdfCallback.onResult(true);
                }
            });
        }
        else {

            if (!toEnglishLowerCase(url).startsWith("http") || isAssetUrlByName(url) || isPageContentUrlByName(url) || isAuthUrlByName(url)) {

                Threading.postToMain(new Runnable() {

                    @Override
                    public void run() {
                        isPdfCallback.onResult(false);
                    }
                });

            }
            else {
                CrawlStepsExecutor.logForCrawlTesting("CHECKING PDF HEAD START: " + url);
                Call call = newPdfHeaderRequestCall(article, url, originUrl, checkType, allowRedirect);
                // enqueue runs the request on OkHttp's threads. Both outcomes are re-posted to the
                // main thread before the callback runs.
                call.enqueue(new okhttp3.Callback() {

                    @Override
                    public void onFailure(Call call, final IOException e) {
                        Threading.postToMain(new Runnable() {

                            @Override
                            public void run() {
                                CrawlStepsExecutor.logForCrawlTesting("CHECKING PDF HEAD FINISH WITH FAILURE: " + url);
                                isPdfCallback.onFailure(e);
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, final Response response) {
                        Threading.postToMain(new Runnable() {

                            @Override
                            public void run() {
                                // Only the status and headers are inspected, and the response is
                                // closed right after so its connection is released.
                                boolean isPdf = isPdfResponseOrHeadRequestNotAllowed(url, response);
                                response.close();
                                CrawlStepsExecutor.logForCrawlTesting("CHECKING PDF HEAD FINISH isPdf=" + isPdf + " " + url);
                                isPdfCallback.onResult(isPdf);
                            }
                        });
                    }
                });
            }
        }
    }

    public static boolean shouldBeConsideredPdfWithoutUsingHeadRequest(String url) {
        return false;
    }

    public static boolean hasQueryString(String urlString) {
        try {
            URL url = new URL(urlString);
            return hasQueryString(url);
        }
        catch (MalformedURLException exc) {
            return false;
        }
    }

    public static boolean hasQueryString(URL url) {
        return StringUtils.isNotEmpty(url.getQuery());
    }

    public static String getRawUrlWithQueryParam(String rawUrl, String paramName, String paramValue) {
        return getRawUrlWithQueryParam(rawUrl, paramName, paramValue, hasQueryString(rawUrl));
    }

    /**
     * The caller-supplied hasQueryString decides between '&' and '?', and an empty rawUrl always
     * returns "".
     */
    public static String getRawUrlWithQueryParam(String rawUrl, String paramName, String paramValue, boolean hasQueryString) {
        String keyValue = paramName + "=" + paramValue;

        if (StringUtils.isEmpty(rawUrl)) {
            return "";
        }

        if (hasQueryString) {
            return rawUrl + "&" + keyValue;
        }

        if (!rawUrl.endsWith("?")) {
            return rawUrl + "?" + keyValue;
        }

        return rawUrl + keyValue;
    }

    /**
     * Cuts at the first '?', so a fragment after the query is dropped too. Null becomes "".
     */
    public static String removeQueryStringFromUrl(String urlString) {
        if (urlString != null) {
            if (urlString.contains("?")) {
                return urlString.substring(0, urlString.indexOf("?"));
            }

            return urlString;
        }
        return "";
    }

    public static UrlChangeType getUrlChangeType(String url, String updatedUrl) {
        boolean isEmptyUrl = StringUtils.isEmpty(url);
        boolean isEmptyUpdatedUrl = StringUtils.isEmpty(updatedUrl);

        if (isEmptyUrl && isEmptyUpdatedUrl) {
            return UrlChangeType.NO_CHANGE;
        }
        else if (isEmptyUrl) {
            return UrlChangeType.BOTH_URL_AND_CREDENTIALS_CHANGED;
        }
        else if (isEmptyUpdatedUrl) {
            return UrlChangeType.BOTH_URL_AND_CREDENTIALS_CHANGED;
        }
        else {
            boolean isUrlChanged = !url.equals(updatedUrl);
            if (isUrlChanged) {
                try {
                    URL urlObj = new URL(url);
                    URL updatedUrlObj = new URL(updatedUrl);
                    String userInfo = urlObj.getUserInfo() != null ? urlObj.getUserInfo() : "";
                    String updatedUserInfo = updatedUrlObj.getUserInfo() != null ? updatedUrlObj.getUserInfo() : "";
                    String urlNoAuth = StringUtils.isNotEmpty(userInfo) ? url.replace(userInfo, "") : url;
                    String updatedUrlNoAuth = StringUtils.isNotEmpty(updatedUserInfo) ? updatedUrl.replace(updatedUserInfo, "") : updatedUrl;
                    boolean isUserInfoEqual = userInfo.equals(updatedUserInfo);
                    boolean isUrlNoAuthEqual = urlNoAuth.equals(updatedUrlNoAuth);

                    if (!isUserInfoEqual && !isUrlNoAuthEqual) {
                        return UrlChangeType.BOTH_URL_AND_CREDENTIALS_CHANGED;
                    }
                    else if (!isUserInfoEqual) {
                        return UrlChangeType.JUST_CREDENTIALS_CHANGED;
                    }
                    else if (!isUrlNoAuthEqual) {
                        return UrlChangeType.URL_ITSELF_CHANGED;
                    } else {
                        return UrlChangeType.NO_CHANGE;
                    }

                } catch (MalformedURLException e) {
                    Logger.e(e);

                    if (isUrlChanged) {
                        return UrlChangeType.BOTH_URL_AND_CREDENTIALS_CHANGED;
                    }
                    else {
                        return UrlChangeType.NO_CHANGE;
                    }
                }
            }
            else {
                return UrlChangeType.NO_CHANGE;
            }
        }
    }

    public static String ensureHttpsProtocol(String url) {
        if (url != null) {

            if (!url.contains("://")) {
                url = "https://" + url;
            }
            else if (!url.startsWith("http") || url.startsWith("https")) {
                return url;
            }
            try {
                URL longURL = new URL(url);

                String path = "";
                String query = "";
                if (StringUtils.isNotEmpty(longURL.getPath())) {
                    path = longURL.getPath();
                }
                if (StringUtils.isNotEmpty(longURL.getQuery())) {
                    query = "?" + longURL.getQuery();
                }
                return "https://" + longURL.getHost() + path + query;
            } catch (MalformedURLException e) {
                Logger.e(e);
                return url;
            }
        } else {
            return "";
        }
    }

    /**
     * The host must equal one of the listed domains or end with "." plus one of them.
     * "api.libkey.io" matches, while "notlibkey.io" and an unparseable URL (host "") do not.
     */
    public static boolean isThirdIronUrl(String urlString) {
        if (StringUtils.isEmpty(urlString)) {
            return false;
        }
        String[] domains = new String[]{"thirdiron.com", "dorvotro.com", "libkey.io"};

        String host = getDomainFromUrl(urlString);
        for (String domain : domains) {
            if (host.equals(domain) || host.endsWith("." + domain)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Result of getUrlChangeType. meansUrlChanged ignores credential-only changes, so
     * JUST_CREDENTIALS_CHANGED and NO_CHANGE both return false.
     */
    public enum UrlChangeType {
        NO_CHANGE,
        JUST_CREDENTIALS_CHANGED,
        URL_ITSELF_CHANGED,
        BOTH_URL_AND_CREDENTIALS_CHANGED;

        public boolean meansUrlChanged() {
            return this == URL_ITSELF_CHANGED || this == BOTH_URL_AND_CREDENTIALS_CHANGED;
        }
    }
}
