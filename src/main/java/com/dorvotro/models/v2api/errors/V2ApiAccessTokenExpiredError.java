/*
 * Marks an access-token failure caused by an expired token.
 */
package com.dorvotro.models.v2api.errors;

public class V2ApiAccessTokenExpiredError extends  V2ApiAccessTokenRelatedError {
}
