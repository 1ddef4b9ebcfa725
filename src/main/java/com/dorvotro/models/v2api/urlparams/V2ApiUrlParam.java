package com.dorvotro.models.v2api.urlparams;

import androidx.annotation.NonNull;

import com.dorvotro.utils.RawStringWrapper;

/**
 * A URL query parameter: paramName() gives the key, raw() the value, and isSensitive() whether it
 * must stay out of a GET query.
 */
public interface V2ApiUrlParam extends RawStringWrapper
{
    /**
     * @return the name of the url param. For example "cursor" in "?cursor=3ix009" or "client" in "?client=android"
     */
    @NonNull String paramName();

    /**
     * @return true if the value shouldn't be sent via clear text as in GET params.
     */
    boolean isSensitive();
}
