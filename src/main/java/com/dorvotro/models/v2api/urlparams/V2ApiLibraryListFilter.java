/*
 * Singleton parameter that limits library resources to name and aliases through fields[libraries],
 * and is not sensitive.
 */
package com.dorvotro.models.v2api.urlparams;

import androidx.annotation.NonNull;

public class V2ApiLibraryListFilter implements V2ApiUrlParam {

    @NonNull public static final V2ApiLibraryListFilter INSTANCE = new V2ApiLibraryListFilter();

    private V2ApiLibraryListFilter() {
    }

    @NonNull
    @Override
    public String paramName() {
        return "fields[libraries]";
    }

    @NonNull
    @Override
    public String raw() {
        return "name,aliases";
    }

    @Override
    public boolean isSensitive() {
        return false;
    }
}
