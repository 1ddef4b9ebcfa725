package com.dorvotro.models.couch;

import com.dorvotro.models.collection.CollectionUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Base implementation for logical models encapsulating the logic for the user preferences
 * couchbase database. Subclasses supply their keys as instances of {@link com.dorvotro.models.couch.RequiredMapKey}.
 * Properties that are not among the required keys are kept and written back unchanged.
 */
public abstract class AbstractUserInfoModel implements CanAddToDocProps {
    protected final Map<String, Object>mUnknownProperties = new HashMap<String,Object>();

    /**
     * Copies only the unknown properties, sharing their values; subclasses copy their own fields.
     */
    protected AbstractUserInfoModel(AbstractUserInfoModel copy) {
        mUnknownProperties.putAll(copy.mUnknownProperties);
    }

    protected AbstractUserInfoModel() {
    }

    /**
     * Calls getRequiredKeys() during construction, before subclass fields are set, so it must not
     * rely on instance state. Keys it does not list are kept for write-back.
     */
    protected AbstractUserInfoModel(Map<String,Object> properties) {
        RequiredMapKey[] requiredKeys = getRequiredKeys();
        Set<String> propertyKeys = properties.keySet();

        for (String key : propertyKeys) {
            if (!CollectionUtils.isRequiredKey(key, requiredKeys)) {
                mUnknownProperties.put(key, properties.get(key));
            }
        }
    }

    public final Map<String,Object> toProperties() {
        Map<String,Object> props = new HashMap<String, Object>();
        addToProperties(props);
        return props;
    }

    @Override
    public final void addToProperties(Map<String, Object> props) {
        // Unknown properties go in first, so required keys overwrite any entry with the same name.
        props.putAll(mUnknownProperties);
        CouchDocumentUtils.toProperties(this, getRequiredKeys(), props);
    }

    protected abstract RequiredMapKey[] getRequiredKeys();
}
