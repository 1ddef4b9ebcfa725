package com.dorvotro.models.v2api;

/**
 * Tells the REST layer whether a request must carry the access token. The token request itself
 * uses TOKEN_NOT_REQUIRED, since it runs before any token exists.
 */
public enum V2ApiAuthLevel {
    //if the URL always requires an auth token to make the request.
    TOKEN_REQUIRED,

    //if the URL does not require the auth token to make the request.
    TOKEN_NOT_REQUIRED
}
