package com.dorvotro.models.v2api.urlparams;

import androidx.annotation.NonNull;

public class V2ApiJsonSpecInclude implements V2ApiUrlParam {
    private static final String URL_PARAM_NAME = "include";
    private final String[] mIncludes;

    /**
     * The includes are kept as given and joined only when raw() is called.
     */
    public V2ApiJsonSpecInclude(@NonNull String... includes) {
        this.mIncludes = includes;
    }

    @NonNull
    @Override
    public String paramName() {
        return URL_PARAM_NAME;
    }

    @NonNull
    @Override
    public String raw() {
        // For ("authors","journal") this yields authors,journal; with no arguments it yields an
        // empty string.
        String ret = "";
        for (int i = 0; i < mIncludes.length; i++) {
            ret += mIncludes[i];
            if (i != mIncludes.length - 1) {
                ret += ",";
            }
        }

        return ret;
    }

    @Override
    public boolean isSensitive() {
        return false;
    }
}
