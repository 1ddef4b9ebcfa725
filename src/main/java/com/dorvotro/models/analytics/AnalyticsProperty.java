/*
 * Four analytics properties, split into production versus non-production and foreground versus
 * background. Each holds a fixed tracking id, a JSON value derived from its constant name, and a
 * mutable map of custom dimensions keyed by integer id.
 */
package com.dorvotro.models.analytics;

import com.dorvotro.utils.PojoUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public enum AnalyticsProperty {

    PRODUCTION_FOREGROUND     ("UA-00000000-1"),
    PRODUCTION_BACKGROUND     ("UA-00000000-5"),
    NON_PRODUCTION_FOREGROUND ("UA-00000000-4"),
    NON_PRODUCTION_BACKGROUND ("UA-00000000-6")

    ;

    private final String mGaTrackingId;
    /**
     * Enum constants are singletons, so this map lives for the whole process and is shared by
     * every user of the constant; the synchronized wrapper guards single map calls.
     */
    private final Map<Integer, String> mCustomDimensions = Collections.synchronizedMap(new HashMap<Integer, String>());
    private final String mJsonValue = PojoUtils.toEnglishLowerCase(name());

    AnalyticsProperty(final String gaTrackingId) {
        mGaTrackingId = gaTrackingId;
    }

    public String jsonValue() {
        return mJsonValue;
    }

    public String trackingId() {
        return mGaTrackingId;
    }

    public Map<Integer, String> customDimensions() {
        return mCustomDimensions;
    }

    public boolean isProductionProperty() {
        return this == PRODUCTION_FOREGROUND || this == PRODUCTION_BACKGROUND;
    }

    @SuppressWarnings("UnusedDeclaration")
    private boolean isForegroundProperty() {
        return this == PRODUCTION_FOREGROUND || this == NON_PRODUCTION_FOREGROUND;
    }

    /**
     * A null or empty value removes the id instead of storing it, so this setter never stores
     * empty strings; for example, setCustomDimension(3, "") drops key 3.
     */
    public synchronized void setCustomDimension(final int dimensionId, final String dimensionValue){
        if(StringUtils.isNotEmpty(dimensionValue)) {
            mCustomDimensions.put(dimensionId, dimensionValue);
        } else {
            mCustomDimensions.remove(dimensionId);
        }
    }
}
