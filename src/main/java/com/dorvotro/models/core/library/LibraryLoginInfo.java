/*
 * Extends the chosen library with login details from a V2 API JSON object: up to three credential
 * field names plus title, description, link, labels and logo data for a native login screen. Each
 * credential slot is normalised so that absent, JSON null or "unused" values become the empty
 * string. Callers test slots by index 0 to 2 through getAuthFieldName and isAuthFieldUnused.
 * requiresAtLeastOneCredentialStoredLocally combines those checks with the inherited isOpenAccess
 * test.
 */
package com.dorvotro.models.core.library;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class LibraryLoginInfo extends ChosenLibrary {
    /**
     * Number of credential slots; getAuthFieldName answers indexes 0 to MAX_AUTH_FIELDS - 1.
     */
    public static final int MAX_AUTH_FIELDS  = 3;
    public static final String EMPTY_AUTH_FIELD_VALUE = "";

    private static final String UNUSED_AUTH_FIELD_VALUE = "unused";
    private static final String V2_KEY__AUTH1 = "authName1";
    private static final String V2_KEY__AUTH2 = "authName2";
    private static final String V2_KEY__AUTH3 = "authName3";
    private static final String V2_KEY__NATIVE_LOGIN_INFO_TITLE = "nativeLoginInfoTitle";
    private static final String V2_KEY__NATIVE_LOGIN_INFO_DESCRIPTION = "nativeLoginInfoDescription";
    private static final String V2_KEY__NATIVE_LOGIN_INFO_LINK_URL = "nativeLoginInfoLinkUrl";
    private static final String V2_KEY__NATIVE_LOGIN_INFO_CONTINUE_LABEL = "nativeLoginInfoContinueLabel";
    private static final String V2_KEY__NATIVE_LOGIN_INFO_LINK_LABEL = "nativeLoginInfoLinkLabel";
    private static final String V2_KEY__LOGO = "logo";
    private static final String V2_KEY__LOGO_HAS_LIBRARY_NAME = "logoHasLibraryName";

    public final String libraryAuthName1;
    public final String libraryAuthName2;
    public final String libraryAuthName3;
    public final String nativeLoginInfoTitle;
    public final String nativeLoginInfoDescription;
    public final String nativeLoginInfoLinkUrl;
    public final String nativeLoginInfoContinueLabel;
    public final String nativeLoginInfoLinkLabel;
    public final String logo;
    public final boolean logoHasLibraryName;

    public LibraryLoginInfo(JSONObject json) {
        super(json);
        // The attributes object must be present because every field below reads from it; the text
        // fields default to the empty string and logoHasLibraryName to false when their keys are
        // absent.
        final JSONObject attrs = json.optJSONObject("attributes");
        this.libraryAuthName1 = getAuthFieldValue(attrs,V2_KEY__AUTH1);
        this.libraryAuthName2 = getAuthFieldValue(attrs,V2_KEY__AUTH2);
        this.libraryAuthName3 = getAuthFieldValue(attrs,V2_KEY__AUTH3);
        this.nativeLoginInfoTitle = attrs.optString(V2_KEY__NATIVE_LOGIN_INFO_TITLE);
        this.nativeLoginInfoDescription = attrs.optString(V2_KEY__NATIVE_LOGIN_INFO_DESCRIPTION);
        this.nativeLoginInfoLinkUrl = attrs.optString(V2_KEY__NATIVE_LOGIN_INFO_LINK_URL);
        this.nativeLoginInfoContinueLabel = attrs.optString(V2_KEY__NATIVE_LOGIN_INFO_CONTINUE_LABEL);
        this.nativeLoginInfoLinkLabel = attrs.optString(V2_KEY__NATIVE_LOGIN_INFO_LINK_LABEL);
        this.logo = attrs.optString(V2_KEY__LOGO);
        this.logoHasLibraryName = attrs.optBoolean(V2_KEY__LOGO_HAS_LIBRARY_NAME);
    }

    /**
     * isNull is true both for a missing key and for JSON null, so both give the empty value. The
     * literal "unused" marker is also mapped to empty, which leaves each slot holding either a
     * real field name or the empty string.
     */
    private static String getAuthFieldValue(JSONObject attrsJson, String authNumberKey){
        if(!attrsJson.isNull(authNumberKey)) {
            final String authName = attrsJson.optString(authNumberKey,EMPTY_AUTH_FIELD_VALUE);
            if(authName!=null && authName.equals(UNUSED_AUTH_FIELD_VALUE)){
                return EMPTY_AUTH_FIELD_VALUE;
            }
            else {
                return authName;
            }
        }
        else{
            return EMPTY_AUTH_FIELD_VALUE;
        }
    }

    protected LibraryLoginInfo() {
        this.libraryAuthName1 = EMPTY_AUTH_FIELD_VALUE;
        this.libraryAuthName2 = EMPTY_AUTH_FIELD_VALUE;
        this.libraryAuthName3 = EMPTY_AUTH_FIELD_VALUE;
        this.nativeLoginInfoTitle = EMPTY_AUTH_FIELD_VALUE;
        this.nativeLoginInfoDescription = EMPTY_AUTH_FIELD_VALUE;
        this.nativeLoginInfoLinkUrl = EMPTY_AUTH_FIELD_VALUE;
        this.nativeLoginInfoContinueLabel = EMPTY_AUTH_FIELD_VALUE;
        this.nativeLoginInfoLinkLabel = EMPTY_AUTH_FIELD_VALUE;
        this.logo = EMPTY_AUTH_FIELD_VALUE;
        this.logoHasLibraryName = false;
    }
    /**
     * Out-of-range indexes return null, which isAuthFieldUnused treats as unused because
     * StringUtils.isEmpty(null) is true.
     */
    public String getAuthFieldName(int index){
        switch(index){
            case 0:
                return libraryAuthName1;
            case 1:
                return libraryAuthName2;
            case 2:
                return libraryAuthName3;
            default:
                return null;
        }
    }
    public static LibraryLoginInfo newEmptyInstance(){
        return new LibraryLoginInfo();
    }
    public boolean isAuthFieldUsed(int index){
        return !isAuthFieldUnused(index);
    }
    public boolean isAuthFieldUnused(int index){
        return StringUtils.isEmpty(getAuthFieldName(index));
    }
    /**
     * Open-access libraries return false whatever their fields hold. Otherwise the first non-empty
     * slot of the three returns true; slots "", "PIN", "" give true at index 1.
     */
    public boolean requiresAtLeastOneCredentialStoredLocally(){
        if(isOpenAccess()){
            // open access libraries do not require login credentials
            return false;
        }
        for(int i=0; i<MAX_AUTH_FIELDS; i++){
            if(!isAuthFieldUnused(i)){
                return true;
            }
        }
        return false;
    }
}
