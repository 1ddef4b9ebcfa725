/*
 * An access token for the v2 API, tied to a library id and an expiry date, sent as the
 * "access_token" URL parameter and reported as sensitive. Tokens come from a server JSON response,
 * a raw string, or shared preferences. In preferences each field sits under a key suffixed with
 * the library id, so tokens for several libraries can be stored side by side. Static helpers build
 * the JSON request bodies for SSO login, for exchanging an existing token and for requesting a new
 * one. NULL is the shared empty token that getFromDisk returns when nothing is stored.
 */
package com.dorvotro.models.v2api;

import android.content.SharedPreferences;

import com.dorvotro.models.auth.BzAuthManager;
import com.dorvotro.models.core.library.ChosenLibrary;
import com.dorvotro.models.core.library.Library;
import com.dorvotro.models.v2api.urlparams.V2ApiUrlParam;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class V2ApiAccessToken implements V2ApiUrlParam, V2ApiFetchedModel
{
    private static final String PREFS_KEY__PREFIX = "V2ApiAccessToken.";
    public static final String URL_PARAM_NAME = "access_token";
    private static final String PREFS_KEY__ID = PREFS_KEY__PREFIX + "mId";
    private static final String PREFS_KEY__LIBRARY_ID = PREFS_KEY__PREFIX + "mLibraryId";
    private static final String PREFS_KEY__EXPIRES_AT = PREFS_KEY__PREFIX + "mExpiresAt";
    private static final String JSON_KEY__REQUEST__LIBRARY_ID = "libraryId";
    private static final String JSON_KEY__REQUEST__CLIENT = "client";
    private static final String JSON_KEY__REQUEST__SUCCESS = "success";
    private static final String JSON_KEY__REQUEST__FAILURE = "failure";
    private static final String JSON_KEY__REQUEST__FORCE_AUTH = "forceAuth";
    private static final String JSON_KEY__REQUEST__EXISTING_TOKEN = "existingToken";
    private static final String JSON_KEY__REQUEST__USER_TOKEN = "userToken";
    private static final String JSON_KEY__REQUEST__RETURN_PREPROXY = "returnPreproxy";
    private static final String JSON_KEY_VALUE__REQUEST__CLIENT__NATIVE = "native";
    public static final String JSON_KEY__SSO_GATEWAY="ssoGateway";
    private static final String JSON_KEY__RESPONSE__ID = "id";
    private static final String JSON_KEY__RESPONSE__EXPIRES_AT = "expires_at";

    static final String JSON_KEY__RESPONSE__ERRORS = "errors";
    /**
     * Epoch time, used as the expiry for the empty and raw-token instances where no expiry is
     * known.
     */
    private static final Date DEFAULT_EXPIRATION_DATE = new Date(0);

    private final String mId;
    private final int mLibraryId;
    private final Date mExpiresAt;
    /**
     * Must stay below DEFAULT_EXPIRATION_DATE, because static fields initialize in textual order;
     * placed above it, NULL would get a null expiry.
     */
    public static final V2ApiAccessToken NULL = newEmptyInstance();

    private V2ApiAccessToken()
    {
        mId = "";
        mLibraryId = 0;
        mExpiresAt = DEFAULT_EXPIRATION_DATE;
    }

    public static V2ApiAccessToken newEmptyInstance()
    {
        return new V2ApiAccessToken();
    }

    /**
     * The response must contain "id" and "expires_at"; getString throws JSONException if either is
     * missing.
     */
    public V2ApiAccessToken( final int libraryId, final JSONObject response ) throws JSONException
    {
        mId = response.getString( JSON_KEY__RESPONSE__ID );
        mLibraryId = libraryId;
        mExpiresAt = V2ApiParsingUtils.stringToDate( response.getString( JSON_KEY__RESPONSE__EXPIRES_AT ) );
    }

    /**
     * Reads the three keys suffixed with libraryId; a missing id or expiry reads as an empty
     * string and a missing stored library id as 0.
     */
    private V2ApiAccessToken(final int libraryId,  final SharedPreferences sharedPrefs )
    {
        mId = sharedPrefs.getString( prefsKey( PREFS_KEY__ID, libraryId ), "" );
        mLibraryId = sharedPrefs.getInt( prefsKey( PREFS_KEY__LIBRARY_ID, libraryId ), 0 );
        mExpiresAt = V2ApiParsingUtils.stringToDate( sharedPrefs.getString( prefsKey( PREFS_KEY__EXPIRES_AT, libraryId ), "" ) );
    }

    /**
     * A raw token carries no expiry, so the default epoch date is used.
     */
    private V2ApiAccessToken( final int libraryId, final String rawToken )
    {
        mId = rawToken;
        mLibraryId = libraryId;
        mExpiresAt = DEFAULT_EXPIRATION_DATE;
    }

    public static V2ApiAccessToken fromRawToken( final int libraryId, final String rawToken )
    {
        return new V2ApiAccessToken( libraryId, rawToken );
    }

    static V2ApiAccessToken getFromDisk( final int libraryId,  final SharedPreferences sharedPrefs )
    {
        // An empty or missing stored id returns the shared NULL instance instead of building a
        // token from the preferences.
        return sharedPrefs.getString( prefsKey( PREFS_KEY__ID, libraryId ), "" ).isEmpty() ? NULL : new V2ApiAccessToken( libraryId, sharedPrefs );
    }

    @Override
    public String raw()
    {
        return mId;
    }

    /**
     * The keys are suffixed with the argument, while the stored library value is getLibraryId();
     * getFromDisk with the same argument reads all three back. apply writes asynchronously.
     */
    void write( final int libraryId, final SharedPreferences sharedPrefs )
    {
        final SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString( prefsKey( PREFS_KEY__ID, libraryId ), mId );
        editor.putInt( prefsKey( PREFS_KEY__LIBRARY_ID, libraryId ), getLibraryId() );
        editor.putString( prefsKey( PREFS_KEY__EXPIRES_AT, libraryId ), V2ApiParsingUtils.dateToString( mExpiresAt ) );
        editor.apply();
    }

    public int getLibraryId()
    {
        return mLibraryId;
    }

    /**
     * e.g. libraryId 42 is put as a number, alongside client "native" and the gateway success and
     * failure paths; newTokenRequestBody instead sends the id as a string.
     */
    static String newSsoLoginRequestBody( final int libraryId ) throws JSONException
    {
        final JSONObject request = new JSONObject();
        request.put( JSON_KEY__REQUEST__LIBRARY_ID, libraryId );
        request.put( JSON_KEY__REQUEST__CLIENT, JSON_KEY_VALUE__REQUEST__CLIENT__NATIVE );
        request.put( JSON_KEY__REQUEST__SUCCESS, "/gateway_success" );
        request.put( JSON_KEY__REQUEST__FAILURE, "/gateway_failure" );
        return request.toString();
    }

    @Override
    public String paramName()
    {
        return URL_PARAM_NAME;
    }

    /**
     * library must be non-null. BPS libraries send the library id as a string plus the token under
     * "userToken"; others send only "existingToken".
     */
    static String newExistingTokenRequestBody( Library library, final String token ) throws JSONException
    {
        final JSONObject request = new JSONObject();
        if( library.isBpsLibrary  ){
           request.put( JSON_KEY__REQUEST__LIBRARY_ID, String.valueOf( library.id ));
           request.put( JSON_KEY__REQUEST__USER_TOKEN, token );
        } else {
            request.put( JSON_KEY__REQUEST__EXISTING_TOKEN, token );
        }
        return request.toString();
    }

    /**
     * The id comes from the libraryId argument, not from library. userToken is added only when
     * hasUserToken is true, which needs a current user in authManager. forceAuth is added only for
     * a library that forces auth at the front door and is not BPS.
     */
    static String newTokenRequestBody( final int libraryId, ChosenLibrary library, BzAuthManager authManager, boolean hasUserToken ) throws JSONException
    {
        final JSONObject request = new JSONObject();
        request.put( JSON_KEY__REQUEST__LIBRARY_ID, String.valueOf( libraryId ) );
        request.put( JSON_KEY__REQUEST__RETURN_PREPROXY, true );
        request.put( JSON_KEY__REQUEST__CLIENT, JSON_KEY_VALUE__REQUEST__CLIENT__NATIVE );
        if( hasUserToken ){
            request.put( JSON_KEY__REQUEST__USER_TOKEN, authManager.getCurrentUser().userToken() );
        }
        request.put( JSON_KEY__REQUEST__SUCCESS, "/gateway_success" );
        request.put( JSON_KEY__REQUEST__FAILURE, "/gateway_failure" );
        if( library.forceAuthAtFrontDoor && !library.isBpsLibrary ){
            request.put( JSON_KEY__REQUEST__FORCE_AUTH, true );
        }
        return request.toString();
    }

    @Override
    public boolean isEmpty()
    {
        return mId.isEmpty();
    }

    @Override
    public boolean isSensitive()
    {
        return true;
    }

    /**
     * e.g. PREFS_KEY__ID with library 7 gives "V2ApiAccessToken.mId7".
     */
    private static final String prefsKey( final String rawKey, final int libraryId )
    {
        return rawKey + libraryId;
    }

    static void clearPrefs( final int libraryId, final SharedPreferences sharedPrefs )
    {
        // Removal of all three keys is gated on the id key alone.
        if(  sharedPrefs.contains( prefsKey( PREFS_KEY__ID, libraryId ) ) )  {
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.remove( prefsKey( PREFS_KEY__ID, libraryId ) );
            editor.remove( prefsKey( PREFS_KEY__EXPIRES_AT, libraryId) );
            editor.remove( prefsKey( PREFS_KEY__LIBRARY_ID, libraryId ) );
            editor.apply();
        }

    }
}
