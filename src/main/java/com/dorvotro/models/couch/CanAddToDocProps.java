package com.dorvotro.models.couch;

import java.util.Map;

/**
 * Object that can put properties to a document properties object.
 */
public interface CanAddToDocProps {
    /**
     * Callers supply the map; implementations add entries to it instead of returning a new one.
     */
    void addToProperties(Map<String,Object> props);
}
