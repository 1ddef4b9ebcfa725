package com.dorvotro.models.crawling;

/**
 * A unit of rate-limiting resource held in a {@link RateLimitingTokenBucket}.
 */
public class RateLimitingToken {
}
