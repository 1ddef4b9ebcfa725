package com.dorvotro.models.couch;

import java.util.Map;

/**
 * A key that adds a model's value to a CouchDB properties map.
 */
public interface RequiredMapKey<T_ModelClass> {
    /**
     * Writes this key's value from the model into the properties map.
     */
    void addToProperties(T_ModelClass model, Map<String, Object> properties);
    String name();
}
