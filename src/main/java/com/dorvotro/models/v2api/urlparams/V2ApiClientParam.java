/*
 * Singleton URL parameter that adds client=android to requests and is never marked sensitive, so
 * it may travel in a query string.
 */
package com.dorvotro.models.v2api.urlparams;

import androidx.annotation.NonNull;

public class V2ApiClientParam implements V2ApiUrlParam {
    @NonNull public static final V2ApiClientParam INSTANCE = new V2ApiClientParam();

    private V2ApiClientParam() {
    }

    @NonNull
    @Override
    public String paramName() {
        return "client";
    }

    @NonNull
    @Override
    public String raw() {
        return "android";
    }

    @Override
    public boolean isSensitive() {
        return false;
    }
}
