/*
 * Common base error type for failures tied to the access token.
 */
package com.dorvotro.models.v2api.errors;

public class V2ApiAccessTokenRelatedError extends Error {
}
