package com.dorvotro.models.caching;

import org.json.JSONObject;

/** POJO that bundles JSONObject with its Raw JSON String form. */
public class CacheableJsonObject {
    /**
     * Nothing here checks that rawJson is the text form of jsonObject.
     */
    public final JSONObject jsonObject;
    public final String rawJson;

    public CacheableJsonObject(JSONObject jsonObject, String rawJson) {
        this.jsonObject = jsonObject;
        this.rawJson = rawJson;
    }
}
