/*
 * Singleton parameter that always sends single_response=true with a request, and is never marked
 * sensitive.
 */
package com.dorvotro.models.v2api.urlparams;

import androidx.annotation.NonNull;

public class V2ApiSingleResponseUrlParam implements V2ApiUrlParam {

    @NonNull public static final V2ApiSingleResponseUrlParam INSTANCE = new V2ApiSingleResponseUrlParam();

    private V2ApiSingleResponseUrlParam() {
    }

    @NonNull
    @Override
    public String paramName() {
        return "single_response";
    }

    @NonNull
    @Override
    public String raw() {
        return "true";
    }

    @Override
    public boolean isSensitive() {
        return false;
    }
}
