package com.dorvotro.models.auth;

import java.io.Serializable;

/**
 * A potential URL value, wrapped up with a "How did it happen" help
 */
public class BzGatewayUrl implements Serializable {

    public final String raw;
    public final BzGatewayUrlSource source;

    public BzGatewayUrl(final String exposedValue, final BzGatewayUrlSource type) {
        raw = exposedValue;
        source = type;
    }

    public enum BzGatewayUrlSource {
        CLIENT_GENERATED,
        FROM_CMS
    }
}
