/*
 * Lists the API endpoints and turns each into URL path text, normally its constant name
 * lower-cased with underscores changed to dashes; JOURNAL_TAXONOMY is the one exception. The
 * getFullUrl overloads collect optional path instances, an access token, a pagination cursor or
 * URL params into a V2ApiUrl builder, which receives the endpoint itself at build time. Instance
 * pairs an endpoint, an id or both for nested path segments. Flag methods report per-endpoint
 * behaviour: whether a POST returns JSON, whether the client param is sent and whether the auth
 * subdomain is used.
 */
package com.dorvotro.models.v2api;

import com.dorvotro.models.v2api.urlparams.V2ApiPaginationCursor;
import com.dorvotro.models.v2api.urlparams.V2ApiUrlParam;
import com.dorvotro.utils.PojoUtils;

public enum V2ApiEndpointPart {
    API_TOKENS,
    BPS_TOKENS,
    ARTICLES_IN_PRESS,
    LIBRARIES,
    JOURNALS,
    ISSUES,
    ARTICLES,
    USERS,
    CRAWLSTEPS,
    CLIENT_COMPATIBILITY,
    JOURNAL_TAXONOMY,
    CHECK_IP,
    EVENTS,
    CURRENT,
    DEMO_USER_SIGNUP,
    NOTIFICATION_STATUS,
    SSO,
    LOGIN,
    ;

    /**
     * Only EVENTS, DEMO_USER_SIGNUP and NOTIFICATION_STATUS report that a POST has no JSON
     * response; every other endpoint reports true.
     */
    public boolean hasJsonResponseForPost() {
        switch (this) {
            case EVENTS:
                return false;
            case DEMO_USER_SIGNUP:
                return false;
            case NOTIFICATION_STATUS:
                return false;
            default:
                return true;
        }
    }

    /**
     * Example: ARTICLES_IN_PRESS becomes articles-in-press and CHECK_IP becomes check-ip.
     */
    public static String enumNameToUrl(Enum<?> anEnum) {
        final String lowerCased = PojoUtils.toEnglishLowerCase(anEnum.name());

        //TODO - can swap this into an instance so we'll have one that's overridable like endpointName()
        final String withDashes = lowerCased.replaceAll("_", "-");

        return withDashes;
    }
    private final String mEndpointName;
    /**
     * The path name is computed once per constant when the enum initializes, so endpointName only
     * has to switch for overrides.
     */
    private V2ApiEndpointPart() {
        mEndpointName = enumNameToUrl(this);
    }

    //single source for how the URL needs to look
    public String endpointName() {
        final String name;
        // JOURNAL_TAXONOMY is the one endpoint whose path is camel case, journalTaxonomy, instead
        // of the derived journal-taxonomy.
        switch (this) {
            case JOURNAL_TAXONOMY:
                name = "journalTaxonomy";
                break;
            default:
                name = mEndpointName;
                break;
        }
        return name;
    }

    //region create URLs
    public String getUrlPathPart() { //aka bald URL
        // Example: CHECK_IP gives /check-ip.
        final String baldUrl = "/" + endpointName();

        return baldUrl;
    }

    public V2ApiUrl getFullUrl() {
        return V2ApiUrl.newBuilder()
            .build(this);
    }

    public V2ApiUrl getFullUrl(V2ApiEndpointPart.Instance ... instances) {
        return getFullUrl(V2ApiPaginationCursor.NULL, instances);
    }

    /**
     * The instance and cursor overloads all end in the four-argument form, filling an absent token
     * or cursor with its NULL value, so the builder always receives both.
     */
    public V2ApiUrl getFullUrl(V2ApiAccessToken token, V2ApiEndpointPart.Instance ... instances) {
        return getFullUrl(token, V2ApiPaginationCursor.NULL, instances);
    }

    public V2ApiUrl getFullUrl(V2ApiPaginationCursor cursor, V2ApiEndpointPart.Instance ... instances) {
        return getFullUrl(V2ApiAccessToken.NULL, cursor, instances);
    }

    public V2ApiUrl getFullUrl(V2ApiAccessToken token, V2ApiPaginationCursor cursor, V2ApiEndpointPart.Instance ... instances) {
        // Path instances are added before the token and cursor params; the builder receives this
        // endpoint only in build.
        V2ApiUrl.Builder builder = V2ApiUrl.newBuilder();
        builder.addPaths(instances);

        //add the token and cursor
        builder.addParams(token, cursor);

        return builder.build(this);
    }

    /**
     * Separate route for arbitrary URL params, with no path instances.
     */
    public V2ApiUrl getFullUrl(V2ApiUrlParam ... params) {
        V2ApiUrl.Builder builder = V2ApiUrl.newBuilder();
        builder.addParams(params);
        return builder.build(this);
    }

    //endregion create URLs


    //region instance
    public V2ApiEndpointPart.Instance instance(int id) {
        // Instance bound to this endpoint with an id, giving a /endpoint/id segment.
        Instance instance = new Instance(V2ApiEndpointPart.this, id);
        return instance;
    }
    /**
     * Without an id the segment is just /endpoint.
     */
    public V2ApiEndpointPart.Instance instance() {
        Instance instance = new Instance(V2ApiEndpointPart.this);
        return instance;
    }

    //region instance subclass
    /**
     * Represents the part in the URL path that follows the endpoint, with an optional ID.
     * Intended to be built once and then passed from method to method, so I can avoid having to twiddle with null checks everywhere.
     */
    public static class Instance {
        /**
         * The enum's instance methods always set the endpoint; the public constructor sets only
         * the id.
         */
        private final V2ApiEndpointPart mEndpointPart; //optional
        private final Integer mId; //optional

        private Instance(V2ApiEndpointPart endpointPart, int id) {
            this.mEndpointPart = endpointPart;
            this.mId = id;
        }

        private Instance(V2ApiEndpointPart endpointPart) {
            this.mEndpointPart = endpointPart;
            this.mId = null;
        }

        public Instance(int id) {
            this.mEndpointPart = null;
            this.mId = id;
        }

        /**
         * Returns the endpointPart + id.
         */
        public String getUrlPathPart() {
            // Example: ISSUES with id 7 gives /issues/7, an id-only instance of 7 gives /7, and
            // ISSUES without an id gives /issues.
            if (mId == null) {
                return "/" + mEndpointPart.endpointName();
            } else {
                if (mEndpointPart == null) {
                    return "/" + mId;
                } else {
                    return "/" + mEndpointPart.endpointName() + "/" + mId;
                }
            }
        }

        /**
         * An id-only instance never uses the auth subdomain.
         */
        public boolean shouldUseAuthSubdomain() {
            if (endpointPart() != null) {
                return endpointPart().shouldUseAuthSubdomain();
            } else {
                return false;
            }
        }

        public V2ApiEndpointPart endpointPart() {
            return mEndpointPart;
        }
    }
    //endregion instance subclass

    //endregion instance

    public boolean sendClientParamAutomatically() {
        // Only the endpoints listed here get the client param added automatically; all others,
        // such as API_TOKENS or EVENTS, do not.
        return  (   this == ARTICLES_IN_PRESS
            ||  this == LIBRARIES
            ||  this == JOURNALS
            ||  this == ISSUES
            ||  this == ARTICLES
            ||  this == CRAWLSTEPS
            ||  this == JOURNAL_TAXONOMY
            ||  this == CURRENT);
    }

    /**
     * Only the token endpoints, API_TOKENS and BPS_TOKENS, go to the auth subdomain.
     */
    public boolean shouldUseAuthSubdomain() {
        return this == API_TOKENS ||
            this == BPS_TOKENS;
    }
}
