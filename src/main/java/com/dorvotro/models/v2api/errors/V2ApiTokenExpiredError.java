package com.dorvotro.models.v2api.errors;

/**
 * Something went wrong for this particular REST call. It was caused by an expired auth token.
 */
public class V2ApiTokenExpiredError extends Error {}
