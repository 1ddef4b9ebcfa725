/*
 * Parses a library's settings from the "attributes" member of a JSON object into immutable public
 * fields, filling each missing value with a fixed default. It also answers questions the rest of
 * the app asks about that library: which proxy URI to tunnel through, whether a non-open-access
 * crawl needs an IP check, whether the user session expires, and what message to show for an
 * issue's extra access options. The JSON constructor calls super(json) with the whole object
 * before reading attributes, while newEmptyInstance builds a blank placeholder instead. Two equals
 * methods coexist: one compares many fields, the other only the id.
 */
package com.dorvotro.models.core.library;

import android.content.Context;

import com.dorvotro.R;
import com.dorvotro.app.BzApp;
import com.dorvotro.app.FeatureFlag;
import com.dorvotro.models.core.journal.DefaultIssueType;
import com.dorvotro.models.core.journal.Issue;
import com.dorvotro.models.v2api.V2ApiFetchedModel;
import com.dorvotro.models.v2api.V2ApiParsingUtils;
import com.dorvotro.models.v2api.V2ApiRestUtils;
import com.dorvotro.utils.WebViewUtils;
import com.google.common.base.MoreObjects;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Library  extends LibraryLoginInfo
        implements V2ApiFetchedModel {


    /**
     * Field-by-field comparison. Java picks this overload only when the argument's static type is
     * Library, so collections and any Object-typed call use equals(Object), which compares the id
     * alone. supportsIll, the custom messages, defaultIssue, the IP-range flags and the session
     * length are not compared here.
     */
    public boolean equals(Library other) {
        if (id != other.id) {
            return false;
        }
        if (!name.equals(other.name)) {
            return false;
        }

        if (!customBgImageUrl.equals(other.customBgImageUrl)) {
            return false;
        }
        if(!infoUrl.equals(other.infoUrl)){
            return false;
        }

        if (!libraryAuthName1.equals(other.libraryAuthName1)) {
            return false;
        }
        if (!libraryAuthName2.equals(other.libraryAuthName2)) {
            return false;
        }
        if (!libraryAuthName3.equals(other.libraryAuthName3)) {
            return false;
        }
        if (!libraryILLDescription.equals(other.libraryILLDescription)) {
            return false;
        }

        if (!nativeLoginInfoTitle.equals(other.nativeLoginInfoTitle)) {
            return false;
        }

        if (!nativeLoginInfoDescription.equals(other.nativeLoginInfoDescription)) {
            return false;
        }

        if (!nativeLoginInfoLinkUrl.equals(other.nativeLoginInfoLinkUrl)) {
            return false;
        }

        if(!subscriptionType.equals(other.subscriptionType)){
            return false;
        }
        if(isAndroidEnabled != other.isAndroidEnabled){
            return false;
        }
        if(isZoteroEnabled != other.isZoteroEnabled){
            return false;
        }
        if(isRefworksEnabled != other.isRefworksEnabled){
            return false;
        }
        if(isEvmetorEnabled != other.isEvmetorEnabled){
            return false;
        }
        if(isEndnoteEnabled != other.isEndnoteEnabled){
            return false;
        }
        if(!refworksServerName.equals(other.refworksServerName)){
            return false;
        }
        if(!refworksGroupCode.equals(other.refworksGroupCode)){
            return false;
        }
        if(!userAgent.equals(other.userAgent)){
            return false;
        }
        if(!tunnelingProxy.equals(other.tunnelingProxy)){
            return false;
        }

        if (forceAuthAtFrontDoor != other.forceAuthAtFrontDoor) {
            return false;
        }
        if(!libraryInstutionInfoTitle.equals(other.libraryInstutionInfoTitle)){
            return false;
        }
        if(!libraryTabTitle.equals(other.libraryTabTitle)){
            return false;
        }
        if(!twitterURL.equals(other.twitterURL)){
            return false;
        }
        if(!facebookURL.equals(other.facebookURL)){
            return false;
        }
        if(!supportSite.equals(other.supportSite)){
            return false;
        }
        return true;
    }

    /**
     * Builds a string such as Library{libraryId=..., libraryName=..., tunnelingProxy=..., ...}
     * that holds just the id, name, proxy, front-door, Android and auth-name fields.
     */
    public String toStringForProxyDebugging(){
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("libraryId",id);
        toStringHelper.add("libraryName",name);
        toStringHelper.add("tunnelingProxy",tunnelingProxy);
        toStringHelper.add("forceAuthAtFrontDoor",forceAuthAtFrontDoor);
        toStringHelper.add("isAndroidEnabled",isAndroidEnabled);
        toStringHelper.add("libraryAuthName1",libraryAuthName1);
        toStringHelper.add("libraryAuthName2",libraryAuthName2);
        toStringHelper.add("libraryAuthName3",libraryAuthName3);
        return toStringHelper.toString();
    }


    /**
     * Placeholder whose defaults differ from the JSON constructor's. Strings are empty rather than
     * the default titles, social links, support site or server, and isAndroidEnabled is false
     * rather than true.
     */
    public static Library newEmptyInstance() {
        return new Library();
    }

    private Library() {
        customBgImageUrl = "";
        infoUrl = "";
        libraryILLDescription = "";
        supportsIll = false;
        customEmbargoMessage = "";
        customAvailabilityMessage = "";
        subscriptionType = "";
        isAndroidEnabled = false;
        isZoteroEnabled = false;
        isRefworksEnabled = false;
        isEvmetorEnabled = false;
        isEndnoteEnabled = false;
        refworksServerName = "";
        refworksGroupCode = "";
        userAgent = "";
        defaultIssue = DefaultIssueType.FALLBACK;
        tunnelingProxy = "";
        restrictNonOaCrawlingToIpRange = false;
        useIpRangeForProxyUsage = false;
        // Kept unscaled as -1 here; hasFiniteUserSessionLength treats it, like any value not above
        // zero, as no expiry.
        userSessionLengthInMillis = INFINITE_USER_SESSION_LENGTH;
        libraryInstutionInfoTitle = "";
        libraryTabTitle = "";
        twitterURL = "";
        facebookURL = "";
        supportSite = "";
    }

    /**
     * Used when the android subscription object is absent or has no active key, so a parsed
     * library counts as enabled unless the server says otherwise.
     */
    private static final boolean DEFAULT_ANDROID_SUBSCRIPTION_ACTIVE = true;
    private static final String SUBSCRIPTION_TYPE__EMPTY = "";
    private static final String SUBSCRIPTION_TYPE__OA = "OA";
    private static final String SUBSCRIPTION_TYPE__UNKNOWN = "unknown";
    private static final String DEFAULT_LIBRARY_TAB_TITLE = "DorvoTro Library";
    private static final String DEFAULT_INSTITUTION_INFO_TITLE = "Institution Info";
    private static final String DEFAULT_TWITTER_URL = "https://twitter.com/example_vendor";
    private static final String DEFAULT_FACEBOOK_URL = "https://www.facebook.com/pages/Example-Vendor/000000000000000";
    private static final String DEFAULT_SUPPORT_SITE = "support.vendor.example";
    private static final String DEFAULT_REFWORKS_SERVER = "https://www.refworks.com";

    //region KEYS
    private static final String V2_KEY__SERVICES = "services";
    private static final String V2_KEY__SERVICES__EVMETOR_ENABLED = "evmetorEnabled";
    private static final String V2_KEY__SERVICES__ZOTERO_ENABLED = "zoteroEnabled";
    private static final String V2_KEY__SERVICES__ENDNOTE_ENABLED = "endnoteEnabled";
    private static final String V2_KEY__SERVICES__REFWORKS_ENABLED = "refworksEnabled";
    private static final String V2_KEY__SERVICES__REFWORKS_SERVER = "refworksServer";
    private static final String V2_KEY__SERVICES__REFWORKS_GROUP_CODE = "refworksGroupCode";
    private static final String V2_KEY__INFO_URL = "infoURL";
    private static final String V2_KEY__SECTION_LABELS = "sectionLabels";
    private static final String V2_KEY__SECTION_LABELS__INFO = "info";
    private static final String V2_KEY__SECTION_LABELS__DORVOTRO_LIBRARY = "browzinelibrary";
    private static final String V2_KEY__SOCIAL = "social";
    private static final String V2_KEY__SOCIAL__FACEBOOK_URL = "facebookURL";
    private static final String V2_KEY__SOCIAL__TWITTER_URL = "twitterURL";
    private static final String V2_KEY__USER_AGENT = "userAgent";
    private static final String V2_KEY__CUSTOM_BG_IMAGE_URL = "customBackgroundImageUrl";
    private static final String V2_KEY__DEFAULT_ISSUE = "defaultIssue";
    private static final String V2_KEY__CUSTOM_EMBARGO_MESSAGE = "customEmbargoMessage";
    private static final String V2_KEY__CUSTOM_AVAILABILITY_MESSAGE = "customAvailabilityMessage";
    private static final String V2_KEY__TUNNELING_PROXY = "tunnelingProxy";
    private static final String V2_KEY__DO_IP_CHECK_BEFORE_CRAWLING = "doIpCheckBeforeCrawling";
    private static final String V2_KEY__RESTRICT_NON_OA_CRAWLING_TO_IP_RANGE = "restrictNonOaCrawlingToIpRange";
    private static final String V2_KEY__USE_IP_RANGE_FOR_PROXY_USAGE = "useIPRangeForProxyUsage";
    private static final String V2_KEY__SUBSCRIPTIONS = "subscriptions";
    private static final String V2_KEY__SUBSCRIPTIONS__ANDROID = "android";
    private static final String V2_KEY__SUBSCRIPTIONS__TYPE = "type";
    private static final String V2_KEY__SUBSCRIPTIONS__ACTIVE = "active";
    private static final String V2_KEY__ILL_DESCRIPTION = "illDescription";
    private static final String V2_KEY__SUPPORTS_ILL = "supportsILL";
    private static final String V2_KEY__SUPPORT = "support";
    private static final String V2_KEY__SUPPORT__SITE = "site";
    private static final String V2_KEY__USER_SESSION_LENGTH = "userSessionLength";
    //endregion



    private static final long INFINITE_USER_SESSION_LENGTH = -1;
    public final String customBgImageUrl;
    public final String infoUrl;
    public final String libraryILLDescription;
    public final boolean supportsIll;
    public final String customEmbargoMessage;
    public final String customAvailabilityMessage;
    public final DefaultIssueType defaultIssue;
    public final String tunnelingProxy;
    public final String subscriptionType;
    public final String userAgent;
    public final boolean restrictNonOaCrawlingToIpRange;
    public final boolean useIpRangeForProxyUsage;
    public final boolean isEvmetorEnabled;
    public final boolean isZoteroEnabled;
    public final boolean isEndnoteEnabled;
    public final boolean isRefworksEnabled;
    public final boolean isAndroidEnabled;
    public final String refworksServerName;
    public final String refworksGroupCode;
    public final String libraryInstutionInfoTitle;
    public final String libraryTabTitle;
    public final String twitterURL;
    public final String facebookURL;
    public final String supportSite;
    public final long userSessionLengthInMillis;

    public Library(JSONObject json) throws JSONException {
        super(json);

        // optString and optBoolean on this object give "" and false for missing keys, so the plain
        // string fields below are never null.
        final JSONObject attributesJson = json.optJSONObject("attributes");
        this.customBgImageUrl = attributesJson.optString(V2_KEY__CUSTOM_BG_IMAGE_URL);
        this.infoUrl = attributesJson.optString(V2_KEY__INFO_URL);
        this.tunnelingProxy = attributesJson.optString(V2_KEY__TUNNELING_PROXY);
        this.libraryILLDescription = attributesJson.optString(V2_KEY__ILL_DESCRIPTION);
        this.supportsIll = attributesJson.optBoolean(V2_KEY__SUPPORTS_ILL);
        this.customEmbargoMessage = attributesJson.optString(V2_KEY__CUSTOM_EMBARGO_MESSAGE);
        this.customAvailabilityMessage = attributesJson.optString(V2_KEY__CUSTOM_AVAILABILITY_MESSAGE);
        final String customUserAgentValue =  V2ApiParsingUtils.getStringElseEmpty(attributesJson, V2_KEY__USER_AGENT);
        // A non-empty userAgent from the server wins; otherwise the feature flag chooses between
        // the device WebView's agent and a fixed desktop Safari agent.
        if (StringUtils.isNotEmpty(customUserAgentValue)) {
            userAgent = customUserAgentValue;
        } else {
            if (FeatureFlag.USE_DESKTOP_USER_AGENT_FOR_CRAWLS.isDisabled()) {
                final String defaultWebViewUserAgent = WebViewUtils.getUserAgent(BzApp.get());
                // Removes every occurrence of " wv", so an agent like "...; Pixel wv)
                // AppleWebKit..." becomes "...; Pixel) AppleWebKit...".
                userAgent = defaultWebViewUserAgent.replace(" wv", "");
            } else {
                userAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 14_4_1) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.4.1 Safari/605.1.15";
            }
        }

        // restrictNonOaCrawlingToIpRange takes precedence over doIpCheckBeforeCrawling. If both
        // keys are present only the first is read, and if neither is, the flag is false.
        if (attributesJson.has(V2_KEY__RESTRICT_NON_OA_CRAWLING_TO_IP_RANGE)) {
            this.restrictNonOaCrawlingToIpRange = attributesJson.optBoolean(V2_KEY__RESTRICT_NON_OA_CRAWLING_TO_IP_RANGE, false);
        } else if (attributesJson.has(V2_KEY__DO_IP_CHECK_BEFORE_CRAWLING)) {
            this.restrictNonOaCrawlingToIpRange = attributesJson.optBoolean(V2_KEY__DO_IP_CHECK_BEFORE_CRAWLING, false);
        } else {
            this.restrictNonOaCrawlingToIpRange = false;
        }

        this.useIpRangeForProxyUsage = attributesJson.optBoolean(V2_KEY__USE_IP_RANGE_FOR_PROXY_USAGE, false);

        // The value is in seconds in the JSON and in milliseconds here: 3600 becomes 3,600,000,
        // and a missing key yields -1 * 1000 = -1000.
        this.userSessionLengthInMillis = attributesJson.optLong(V2_KEY__USER_SESSION_LENGTH, INFINITE_USER_SESSION_LENGTH) * 1000;

        // Without a services object every flag is false and the server name is the default. With
        // one, a missing flag still reads as false, and the server name goes through
        // stringOrDefault with the same default.
        if(attributesJson.has(V2_KEY__SERVICES)){
            final JSONObject services = attributesJson.getJSONObject(V2_KEY__SERVICES);
            isEvmetorEnabled = services.optBoolean(V2_KEY__SERVICES__EVMETOR_ENABLED);
            isZoteroEnabled = services.optBoolean(V2_KEY__SERVICES__ZOTERO_ENABLED);
            isEndnoteEnabled = services.optBoolean(V2_KEY__SERVICES__ENDNOTE_ENABLED);
            isRefworksEnabled = services.optBoolean(V2_KEY__SERVICES__REFWORKS_ENABLED);
            refworksServerName = V2ApiParsingUtils.stringOrDefault(services, V2_KEY__SERVICES__REFWORKS_SERVER, DEFAULT_REFWORKS_SERVER);
            refworksGroupCode = services.optString(V2_KEY__SERVICES__REFWORKS_GROUP_CODE);
        } else {
            isEvmetorEnabled = false;
            isZoteroEnabled = false;
            isEndnoteEnabled = false;
            isRefworksEnabled = false;
            refworksServerName = DEFAULT_REFWORKS_SERVER;
            refworksGroupCode = "";
        }
        // The social, section-label and support blocks follow one pattern. An absent block gives
        // the constant defaults, and a present block passes each key through stringOrDefault with
        // those same defaults.
        if (attributesJson.has(V2_KEY__SOCIAL)) {
            JSONObject social = attributesJson.getJSONObject(V2_KEY__SOCIAL);
            twitterURL = V2ApiParsingUtils.stringOrDefault(social, V2_KEY__SOCIAL__TWITTER_URL, DEFAULT_TWITTER_URL);
            facebookURL = V2ApiParsingUtils.stringOrDefault(social, V2_KEY__SOCIAL__FACEBOOK_URL, DEFAULT_FACEBOOK_URL);
        } else {
            twitterURL = DEFAULT_TWITTER_URL;
            facebookURL = DEFAULT_FACEBOOK_URL;
        }
        if (attributesJson.has(V2_KEY__SECTION_LABELS)) {
            final JSONObject sectionLabels = attributesJson.getJSONObject(V2_KEY__SECTION_LABELS);
            libraryTabTitle = V2ApiParsingUtils.stringOrDefault(sectionLabels, V2_KEY__SECTION_LABELS__DORVOTRO_LIBRARY, DEFAULT_LIBRARY_TAB_TITLE);
            libraryInstutionInfoTitle = V2ApiParsingUtils.stringOrDefault(sectionLabels, V2_KEY__SECTION_LABELS__INFO, DEFAULT_INSTITUTION_INFO_TITLE);
        } else {
            libraryTabTitle = DEFAULT_LIBRARY_TAB_TITLE;
            libraryInstutionInfoTitle = DEFAULT_INSTITUTION_INFO_TITLE;
        }

        if (attributesJson.has(V2_KEY__SUPPORT)) {
            final JSONObject support = attributesJson.getJSONObject(V2_KEY__SUPPORT);
            supportSite = V2ApiParsingUtils.stringOrDefault(support, V2_KEY__SUPPORT__SITE, DEFAULT_SUPPORT_SITE);
        } else {
            supportSite = DEFAULT_SUPPORT_SITE;
        }

        // Stays empty unless a subscriptions.android object is read; the simulation branch also
        // leaves it empty.
        String androidSubscriptionType = SUBSCRIPTION_TYPE__EMPTY;
        // A simulated subscription ending forces isAndroidEnabled to false, whatever the server
        // data says.
        if (V2ApiRestUtils.checkShouldSimulateAndroidSubscriptionEnding()) {
            isAndroidEnabled = false;
        } else if (attributesJson.optJSONObject(V2_KEY__SUBSCRIPTIONS).has(V2_KEY__SUBSCRIPTIONS__ANDROID)){
            final JSONObject subscriptions = attributesJson.optJSONObject(V2_KEY__SUBSCRIPTIONS).getJSONObject(V2_KEY__SUBSCRIPTIONS__ANDROID);
            androidSubscriptionType = V2ApiParsingUtils.stringOrDefault(subscriptions, V2_KEY__SUBSCRIPTIONS__TYPE, SUBSCRIPTION_TYPE__EMPTY);
            isAndroidEnabled = subscriptions.optBoolean(V2_KEY__SUBSCRIPTIONS__ACTIVE, DEFAULT_ANDROID_SUBSCRIPTION_ACTIVE);
        } else {
            isAndroidEnabled = DEFAULT_ANDROID_SUBSCRIPTION_ACTIVE;
        }
        // For example, open access with no type gives "OA", and open access with type "trial"
        // keeps "trial". A library that is not open access and has no type gives "unknown".
        if(isOpenAccess()){
            subscriptionType = (StringUtils.isEmpty(androidSubscriptionType)) ? SUBSCRIPTION_TYPE__OA : androidSubscriptionType;
        } else if (StringUtils.isEmpty(androidSubscriptionType)) {
            subscriptionType = SUBSCRIPTION_TYPE__UNKNOWN;
        } else {
            subscriptionType = androidSubscriptionType;
        }

        // A missing key is passed on as "", so the resulting issue type is decided by
        // DefaultIssueType.getFromV2ApiValue.
        this.defaultIssue = DefaultIssueType.getFromV2ApiValue(attributesJson.optString(V2_KEY__DEFAULT_ISSUE));
    }

    /**
     * Only the value is compared, so a server that sends the default site explicitly is also
     * treated as not custom.
     */
    public boolean hasCustomSupportSite() {
        return !supportSite.equals(DEFAULT_SUPPORT_SITE);
    }

    /**
     * The checks run in a fixed order, so an issue that is both outside the subscription and
     * embargoed shows the availability message when that is set. An empty custom message falls
     * through to the next check, and the final empty string means there is nothing to show.
     */
    public String getAdditionalAccessOptionsTapMessage(Context context, Issue issue) {
        if (issue.isOutsideSubscription() && StringUtils.isNotEmpty(customAvailabilityMessage)) {
            return customAvailabilityMessage;
        } else if (issue.isEmbargoed() && StringUtils.isNotEmpty(customEmbargoMessage)) {
            return customEmbargoMessage;
        } else if(supportsIll) {
            return context.getString(R.string.please_tap_an_article_for_more_access_options);
        }
        return "";
    }

    /**
     * Identity is the library id only, unlike the Library overload above; an instance of a
     * subclass with the same id also counts as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof Library) {
            Library lib = (Library) obj;
            return (this.id == lib.id);
        } else {
            return false;
        }
    }


    /**
     * Returns null for an empty library, for a blank proxy string, or for one that URI cannot
     * parse; callers must treat null as no tunnelling proxy.
     */
    public URI libraryTunnelingProxyUri() {
        if (isEmpty() || StringUtils.isBlank(tunnelingProxy)) {
            return null;
        } else {
            try {
                return new URI(tunnelingProxy);
            }
            catch (URISyntaxException e) {
                return null;
            }
        }
    }

    /**
     * The inherited isBpsLibrary picks which parsed flag applies. Those libraries use
     * useIPRangeForProxyUsage; others use restrictNonOaCrawlingToIpRange or its
     * doIpCheckBeforeCrawling fallback.
     */
    public boolean requiresIpCheckForNonOaCrawl() {
        if (this.isBpsLibrary) {
            return this.useIpRangeForProxyUsage;
        } else {
            return this.restrictNonOaCrawlingToIpRange;
        }
    }

    /**
     * False for the -1 sentinel, for the -1000 parsed from a missing key, and for an explicit 0;
     * true only for a positive length.
     */
    public boolean hasFiniteUserSessionLength() {
        return userSessionLengthInMillis > 0;
    }
}
