/*
 * String constants for the keys of the API's JSON documents and for model type names, held in a
 * class that cannot be instantiated.
 */
package com.dorvotro.models.v2api;

public class V2ApiKeys {
    private V2ApiKeys() {} //instantiation not required

    /**
     * Top-level document keys; V2_KEY__TYPE has the same value, type, as V2_KEY__MODEL_TYPE below.
     */
    public static final String V2_KEY__DATA = "data";
    public static final String V2_KEY__TYPE = "type";
    public static final String V2_KEY__ID = "id";
    public static final String V2_KEY__ATTRIBUTES = "attributes";
    public static final String V2_KEY__INCLUDED = "included";
    public static final String V2_KEY__RELATIONSHIPS = "relationships";

    //model key
    public static final String V2_KEY__MODEL_TYPE = "type";

    public static final String V2_KEY__REQUEST_IP = "requestIp";
    public static final String V2_KEY__IP_WITHIN_RANGES = "ipWithinRanges";

    public static final String V2_KEY__DATE = "date";
    public static final String V2_KEY__TITLE = "title";
    public static final String V2_KEY__SIMPLIFIED_TITLE = "simplifiedTitle";
    public static final String V2_KEY__NAME = "name";
    public static final String V2_KEY__ALIASES = "aliases";


    /**
     * Values of the type field that identify issue and journal models.
     */
    public static final String V2_MODEL_TYPE__ISSUES = "issues";
    public static final String V2_MODEL_TYPE__JOURNALS = "journals";
}
