/*
 * Reads one crawl step from an XML DOM element into public fields, resolving each tag's text once
 * in the constructor. The step type sets flags such as isPdf and isProxyStep. Optional Android
 * tags choose the PDF check request types, and an optional tag or the manual-auth type sets the
 * rematch behavior. URL helpers compile regexes from the stored strings on each call and match by
 * substring search. Steps are equal when their names are equal.
 */
package com.dorvotro.models.crawling;

import com.dorvotro.utils.PojoUtils;
import com.google.common.base.Objects;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CrawlStep {

    /**
     * Name of the child element holding the rematch value.
     */
    private static final String REMATCH_BEHAVIOR_XML_ELEMENT = "rematchBehavior";

    /**
     * Page count used when no valid sniff request type is configured or the page-count text does
     * not parse.
     */
    public static final int DEFAULT_PDF_CHECK_REQUEST_TYPE_FOR_SNIFFING_PAGE_COUNT = 0;

    public static final PdfCheckRequestType DEFAULT_PDF_CHECK_REQUEST_TYPE_FOR_CRAWLING = PdfCheckRequestType.HEAD;

    public static final PdfCheckRequestType DEFAULT_PDF_CHECK_REQUEST_TYPE_FOR_SNIFFING = PdfCheckRequestType.GET;

    public static final String CRAWL_STEP_TYPE__PDF_LINK = "PDF_link";

    public static final String CRAWL_STEP_TYPE__PDF_F = "PDF_f";

    public static final String CRAWL_STEP_TYPE__MANUAL_AUTH = "manual_auth";

    public static final String CRAWL_STEP_TYPE__MANUAL_AUTH_CANCELLED = "manual_auth_cancelled";

    private static final String CRAWL_STEP_TYPE__FORWARD_TO_REAL_PDF = "forward_to_real_PDF";

    public static final String CRAWL_STEP_TYPE__LOGIN_FAILED = "Login_failed";

    private static final String CRAWL_STEP_TYPE__BLOCKED_URL = "blocked_url";

    public static final String CRAWL_STEP_TYPE__RETRY_CRAWL = "retry_crawl";

    private static final String ANDROID_CHECK_PDF_REQUEST_TYPE_FOR_CRAWL = "androidCheckPDFRequestType";

    private static final String ANDROID_CHECK_PDF_REQUEST_TYPE_FOR_SNIFF = "androidCheckPDFRequestTypeForSniff";

    private static final String ANDROID_CHECK_PDF_REQUEST_TYPE_FOR_SNIFF_PAGE_COUNT = "androidCheckPDFRequestTypeForSniffPageCount";

    /**
     * Maps rematch text from the XML to a behavior; the empty text belongs to
     * DO_NOT_ALLOW_REMATCH.
     */
    public enum RematchBehavior {
        DO_NOT_ALLOW_REMATCH(""),
        ALLOW("allow"),
        UNKNOWN_AUTH_FAIL("unknownAuthFail");

        private final String mXmlValue;

        RematchBehavior(final String xmlValue) {
            mXmlValue = xmlValue;
        }

        /**
         * Comparison is case-sensitive, and any text matching no constant yields
         * DO_NOT_ALLOW_REMATCH, so "Allow" does not give ALLOW.
         */
        private static RematchBehavior fromXmlValue(String xmlValue) {
            for (RematchBehavior value : RematchBehavior.values()) {
                if (value.mXmlValue.equals(xmlValue)) {
                    return value;
                }
            }

            return RematchBehavior.DO_NOT_ALLOW_REMATCH;
        }
    }

    public enum PlatformSpecificAction {
        RELOAD_PAGE, IGNORE_CRAWL_STEP, DOWNLOAD_PDF_WITHOUT_USER_AGENT, DOWNLOAD_PDF_THROUGH_JAVASCRIPT, ASSUME_URL_IS_PDF, UNKNOWN_OR_NOT_SPECIFIED;

        private final String mXmlValue;

        /**
         * The XML value is the lower-cased constant name, e.g. "reload_page" for RELOAD_PAGE.
         */
        PlatformSpecificAction() {
            mXmlValue = PojoUtils.toEnglishLowerCase(name());
        }

        /**
         * Lower-cases the input first, so "Reload_Page" matches RELOAD_PAGE. Unmatched text yields
         * UNKNOWN_OR_NOT_SPECIFIED.
         */
        public static PlatformSpecificAction fromString(String value) {
            value = PojoUtils.toEnglishLowerCase(value);
            for (PlatformSpecificAction platformSpecificAction : PlatformSpecificAction.values()) {
                if (platformSpecificAction.mXmlValue.equals(value)) {
                    return platformSpecificAction;
                }
            }
            return UNKNOWN_OR_NOT_SPECIFIED;
        }
    }

    public final String type;
    public final String name;
    public final String urlMatch;
    public final String bodyMatch;
    public final String regExpForBodyCapture;
    public final String regExpMultiLine;
    public final String regExpForHeadCapture;
    public final String regExpHeadMultiLine;
    public final String jsToDo;
    public final String regExpForUrl;
    public final String urlRegexMatch;
    public final String regExpForBlockedUrl;
    public final String urlToVisit;
    public final String userMessageTitle;
    public final String userMessageBody;
    public final String userMessageButtonTitles;
    public final String userMessageButtonActions;
    public final boolean isProxyStep;
    public final boolean isPdf;
    public final boolean isDirectToWebView;
    public final PdfCheckRequestType pdfCheckRequestTypeForCrawl;
    public final PdfCheckRequestType pdfCheckRequestTypeForSniff;
    public final int pdfCheckRequestTypeForSniffPageCount;

    public final RematchBehavior rematchBehavior;
    public final PlatformSpecificAction platformSpecificAction;

    /**
     * Kept after construction so getTextValue and getBackslashEscapedTextValue can read further
     * tags later.
     */
    final Element domElement;

    CrawlStep(Element domElement) {
        this.domElement = domElement;
        type = getTextValue("type");
        name = getTextValue("name");
        urlMatch = getTextValue("urlMatch");
        bodyMatch = getTextValue("bodyMatch");
        regExpForBodyCapture = getTextValue("regExpForBodyCapture");
        regExpMultiLine = getTextValue("regExpMultiLine");
        regExpForHeadCapture = getTextValue("regExpForHeadCapture");
        regExpHeadMultiLine = getTextValue("regExpHeadMultiLine");
        jsToDo = getTextValue("jsToDo");
        regExpForUrl = getTextValue("regExpForURL");
        urlRegexMatch = getTextValue("urlRegexMatch");
        regExpForBlockedUrl = getTextValue("regExpForBlockedURL");
        urlToVisit = getTextValue("urlToVisit");
        userMessageTitle = getTextValue("userMessageTitle");
        userMessageBody = getTextValue("userMessageBody");
        userMessageButtonTitles = getTextValue("userMessageButtonTitles");
        userMessageButtonActions = getTextValue("userMessageButtonActions");
        platformSpecificAction = PlatformSpecificAction.fromString(getTextValue("android"));
        // A missing type tag reads as "", so these flags are false rather than failing.
        isProxyStep = type.equalsIgnoreCase("EZProxy");
        isPdf = type.equalsIgnoreCase(CRAWL_STEP_TYPE__PDF_F);
        isDirectToWebView = type.equalsIgnoreCase("webview");
        pdfCheckRequestTypeForCrawl = getPdfCheckRequestType(ANDROID_CHECK_PDF_REQUEST_TYPE_FOR_CRAWL, DEFAULT_PDF_CHECK_REQUEST_TYPE_FOR_CRAWLING);
        pdfCheckRequestTypeForSniff = getPdfCheckRequestType(ANDROID_CHECK_PDF_REQUEST_TYPE_FOR_SNIFF, DEFAULT_PDF_CHECK_REQUEST_TYPE_FOR_SNIFFING);
        pdfCheckRequestTypeForSniffPageCount = parsePdfCheckRequestTypeForSniffPageCount();

        // An explicit rematch tag wins. Without one, a manual_auth step gets ALLOW and every other
        // step DO_NOT_ALLOW_REMATCH.
        String rematchBehaviorText = getTextValue(REMATCH_BEHAVIOR_XML_ELEMENT);
        if (StringUtils.isNotEmpty(rematchBehaviorText)) {
            rematchBehavior = RematchBehavior.fromXmlValue(rematchBehaviorText);
        } else if (isForManualAuth()) {
            rematchBehavior = RematchBehavior.ALLOW;
        } else {
            rematchBehavior = RematchBehavior.DO_NOT_ALLOW_REMATCH;
        }
    }

    /**
     * The page count is read only when isValidRawValue accepts the sniff request-type text.
     * Otherwise, or when parsing fails, it falls back to 0.
     */
    private int parsePdfCheckRequestTypeForSniffPageCount() {
        if (PdfCheckRequestType.isValidRawValue(getTextValue(ANDROID_CHECK_PDF_REQUEST_TYPE_FOR_SNIFF))) {
            return PojoUtils.parseInt(getTextValue(ANDROID_CHECK_PDF_REQUEST_TYPE_FOR_SNIFF_PAGE_COUNT), DEFAULT_PDF_CHECK_REQUEST_TYPE_FOR_SNIFFING_PAGE_COUNT);
        }
        return DEFAULT_PDF_CHECK_REQUEST_TYPE_FOR_SNIFFING_PAGE_COUNT;
    }

    boolean hasExplicitPdfCheckRequestTypeForCrawl() {
        return StringUtils.isNotEmpty(getTextValue(ANDROID_CHECK_PDF_REQUEST_TYPE_FOR_CRAWL));
    }

    /**
     * Case-insensitive: "Get" gives GET, "HEAD" gives HEAD, "none" gives NONE. An empty or
     * unrecognised value gives the supplied default.
     */
    private PdfCheckRequestType getPdfCheckRequestType(String xmlAttribute, PdfCheckRequestType defaultValue) {
        String rawValue = getTextValue(xmlAttribute);
        if ("get".equalsIgnoreCase(rawValue)) {
            return PdfCheckRequestType.GET;
        } else if ("head".equalsIgnoreCase(rawValue)) {
            return PdfCheckRequestType.HEAD;
        } else if ("none".equalsIgnoreCase(rawValue)) {
            return PdfCheckRequestType.NONE;
        } else {
            return defaultValue;
        }
    }

    public boolean isOfType(String value) {
        return (type != null) && (type.equalsIgnoreCase(value));
    }

    public boolean matchesUrl(String url) {
        // True for a type exactly "EZProxy", compared case-sensitively here unlike isProxyStep.
        // Otherwise it is a substring test on the URL; an empty urlMatch is contained in every
        // URL.
        return Objects.equal("EZProxy", type) || url.contains(urlMatch) || urlMatch.isEmpty();
    }

    String getTextValue(String tag) {
        return getTextValue(domElement, tag);
    }

    String getBackslashEscapedTextValue(String tag) {
        return getBackslashEscapedTextValue(domElement, tag);
    }

    /**
     * Uses the first descendant element with the tag and returns its first child's node value.
     * Returns "" when the tag is absent or the element has no children.
     */
    static String getTextValue(Element ele, String tagName) {
        String textVal = "";
        NodeList nl = ele.getElementsByTagName(tagName);
        if (nl != null && nl.getLength() > 0) {
            Element el = (Element) nl.item(0);
            if (el == null) return textVal;
            if (el.getFirstChild() == null) return textVal;
            textVal = el.getFirstChild().getNodeValue();
        }
        return textVal;
    }

    /**
     * Doubles each backslash, so a\d becomes a\\d.
     */
    private static String getBackslashEscapedTextValue(Element ele, String tagName) {
        String xmlText = getTextValue(ele, tagName);
        if (xmlText == null) return null;
        return xmlText.replace("\\", "\\\\");
    }

    @Override
    public boolean equals(Object obj) {
        // Only names are compared, so two steps with the same name but different content count as
        // equal; hashCode agrees by hashing the name.
        if (obj instanceof CrawlStep) {
            return ((CrawlStep) obj).name.equals(name);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    public boolean isForBlockingUrl() {
        return type != null && type.equalsIgnoreCase(CRAWL_STEP_TYPE__BLOCKED_URL);
    }

    public boolean isForwardToRealPdf() {
        // Any type whose lower-cased text starts with "forward" qualifies, not only
        // forward_to_real_PDF.
        return type != null && PojoUtils.toEnglishLowerCase(type).startsWith("forward");
    }

    public boolean isForManualAuth() {
        return type != null && type.equalsIgnoreCase(CRAWL_STEP_TYPE__MANUAL_AUTH);
    }

    /**
     * Compiles the pattern on every call; an empty or null regExpForUrl gives null.
     */
    public Pattern urlPattern() {
        if (regExpForUrl != null && !regExpForUrl.isEmpty()) {
            return Pattern.compile(regExpForUrl);
        }
        return null;
    }

    public boolean hasUrlRegexMatch() {
        return StringUtils.isNotEmpty(urlRegexMatch);
    }

    public Pattern urlRegexMatchPattern() {
        if (hasUrlRegexMatch()) {
            return Pattern.compile(urlRegexMatch);
        } else {
            return null;
        }
    }

    /**
     * Uses find, so the pattern may match anywhere in the URL; false when neither regex is set.
     */
    public boolean matchesUrlByRegex(String url) {
        Matcher matcher = urlPatternMatcher(url);

        if (matcher != null) {
            return matcher.find();
        } else {
            return false;
        }
    }

    /**
     * regExpForUrl takes priority, urlRegexMatch is the fallback, and null means neither is set.
     */
    public Matcher urlPatternMatcher(String url) {
        Pattern pattern = urlPattern();

        if (pattern != null) {
            return pattern.matcher(url);
        } else {
            Pattern fallbackPattern = urlRegexMatchPattern();
            if (fallbackPattern != null) {
                return fallbackPattern.matcher(url);
            } else {
                return null;
            }
        }
    }

    public Pattern blockedUrlPattern() {
        if (regExpForBlockedUrl != null && !regExpForBlockedUrl.isEmpty()) {
            return Pattern.compile(regExpForBlockedUrl);
        } else {
            return null;
        }
    }

    public boolean matchesRegExpForBlockedUrl(String url) {
        Pattern pattern = blockedUrlPattern();

        if (pattern!= null) {
            Matcher matcher = pattern.matcher(url);
            if (matcher != null) {
                return matcher.find();
            }
        }

        return false;
    }

    /**
     * Blocks only when the step is of type blocked_url and its blocked-URL regex is found in the
     * URL.
     */
    public boolean shouldBlockUrl(String url) {
        return isForBlockingUrl() && matchesRegExpForBlockedUrl(url);
    }

    /**
     * True for ALLOW and UNKNOWN_AUTH_FAIL.
     */
    public boolean hasRematchBehavior() {
        return rematchBehavior != RematchBehavior.DO_NOT_ALLOW_REMATCH;
    }
}
