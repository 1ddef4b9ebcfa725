package com.dorvotro.models.analytics;

/**
 * A value for one dimension that replaces, for a single event, the value the delegate supplies.
 */
public final class AnalyticsDimensionOverride {

    public final AnalyticsDimension dimension;
    public final Object value;

    public AnalyticsDimensionOverride(final AnalyticsDimension dimension, final Object value) {
        this.dimension = dimension;
        this.value = value;
    }
}
