/*
 * Holds the pagination cursor that is sent as the cursor URL parameter and parsed from
 * meta.cursor.next in a response. A null string and an empty string both count as no cursor. NULL
 * is a shared empty instance, returned when the response has no meta or cursor object.
 */
package com.dorvotro.models.v2api.urlparams;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorvotro.models.v2api.V2ApiParsingUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class V2ApiPaginationCursor implements V2ApiUrlParam, Serializable {
    private static final String URL_PARAM_NAME = "cursor";
    private static final String V2_KEY__META = "meta";
    private static final String V2_KEY__META__CURSOR = "cursor";
    private static final String V2_KEY__META__CURSOR__NEXT = "next";
    @NonNull public static final V2ApiPaginationCursor NULL = new V2ApiPaginationCursor("");
    private final String mRawCursor;

    public V2ApiPaginationCursor(@Nullable String rawCursor) {
        // Null is stored as an empty string, so raw() never returns null and isNull() treats both
        // the same way.
        mRawCursor = rawCursor == null ? "" : rawCursor;
    }

    @NonNull
    @Override
    public String raw() {
        return mRawCursor;
    }

    @NonNull
    public static V2ApiPaginationCursor fromResponseJson(@NonNull JSONObject responseJson) throws JSONException {
        V2ApiPaginationCursor cursor;
        final JSONObject meta = V2ApiParsingUtils.getJsonObject(responseJson, V2_KEY__META);
        if (meta != null) {
            final JSONObject cursorJsonObj = V2ApiParsingUtils.getJsonObject(meta, V2_KEY__META__CURSOR);
            if (cursorJsonObj != null) {
                final String next = V2ApiParsingUtils.getStringElseEmpty(cursorJsonObj, V2_KEY__META__CURSOR__NEXT);
                cursor = new V2ApiPaginationCursor(next);
            } else {
                cursor = V2ApiPaginationCursor.NULL;
            }
        } else {
            cursor = V2ApiPaginationCursor.NULL;
        }
        return cursor;
    }

    public boolean isNull() {
        //an empty cursor is treated as null
        return mRawCursor == null || mRawCursor.isEmpty();
    }

    public boolean isNotNull() {
        return !isNull();
    }

    @NonNull
    @Override
    public String paramName() {
        return URL_PARAM_NAME;
    }

    @NonNull
    @Override
    public String toString() {
        // Returns the raw cursor, so concatenation and logging show the cursor value itself.
        return raw();
    }

    @Override
    public boolean isSensitive() {
        return false;
    }
}
