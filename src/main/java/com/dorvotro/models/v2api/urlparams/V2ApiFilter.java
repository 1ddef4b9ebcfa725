/*
 * Builds filter URL parameters for the V2 API, holding either a comma-joined id list or a fixed
 * true flag. The static factories choose the parameter name and which private constructor to use.
 * Under unit tests, the id and syncId names switch to underscore forms. raw() then renders the
 * value according to the mode the instance was built in.
 */
package com.dorvotro.models.v2api.urlparams;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorvotro.models.v2api.V2ApiRestUtils;

import java.util.ArrayList;
import java.util.List;

public class V2ApiFilter implements V2ApiUrlParam {
    private static final String URL_PARAM_NAME_FOR_ID = "filter[id]";
    private static final String URL_PARAM_NAME_FOR_SYNCID = "filter[syncId]";
    private static final String URL_PARAM_NAME_FOR_ANDROID_SUBSCRIPTION_ACTIVE = "filter[subscriptions.android.active]";

    private static final String URL_PARAM_NAME__FOR_ID_FOR_TESTS = "filter_id_";
    private static final String URL_PARAM_NAME__FOR_SYNCID_FOR_TESTS = "filter_syncId_";
    private final List<String> mRawIds = new ArrayList<>();
    private final String mUrlParamFilter;
    @Nullable private final Boolean mBool;  //if non-null, raw() returns true/false rather than ids.

    //non-bool use
    private V2ApiFilter(@NonNull List<String> rawIds, @NonNull String urlParame) {
        mRawIds.addAll(rawIds);
        mBool = null;
        mUrlParamFilter = urlParame;
    }

    //bool use
    private V2ApiFilter(@NonNull String urlParame) {
        mUrlParamFilter = urlParame;
        mBool = true;
    }

    @NonNull
    public static V2ApiFilter newLibraryLoginFilter(int libId) {
        final List<String> ids = new ArrayList<>();
        // The numeric id becomes its decimal text, so 42 gives the value 42 under filter[id].
        ids.add(libId + "");
        return new V2ApiFilter(ids, idFilter());
    }

    @NonNull
    public static V2ApiFilter newArticleFilter(@NonNull List<String> articleSyncIds) {
        return new V2ApiFilter(articleSyncIds, syncIdFilter());
    }

    @NonNull
    public static V2ApiFilter newJournalFilter(@NonNull List<String> journalIds) {
        return new V2ApiFilter(journalIds, idFilter());
    }

    @NonNull
    public static V2ApiFilter newSubscriptionActiveFilter() {
        return new V2ApiFilter(URL_PARAM_NAME_FOR_ANDROID_SUBSCRIPTION_ACTIVE);
    }

    @NonNull
    private static String syncIdFilter() {
        return V2ApiRestUtils.isRunningUnitTests() ? URL_PARAM_NAME__FOR_SYNCID_FOR_TESTS : URL_PARAM_NAME_FOR_SYNCID;
    }

    @NonNull
    private static String idFilter() {
        return V2ApiRestUtils.isRunningUnitTests() ? URL_PARAM_NAME__FOR_ID_FOR_TESTS : URL_PARAM_NAME_FOR_ID;
    }

    @NonNull
    @Override
    public String paramName() {
        return mUrlParamFilter;
    }

    @NonNull
    @Override
    public String raw() {
        // For ids ["12","34"] the loop yields 12,34; an empty list yields an empty string.
        if (mBool != null) {
            return mBool ? "true" : "false";
        } else {
            final StringBuilder sb = new StringBuilder();
            for (int i = 0; i < mRawIds.size(); i++) {
                final String rawId = mRawIds.get(i);
                sb.append(rawId);
                if (i != mRawIds.size() - 1) {
                    sb.append(",");  //append comma if this is not the last element.
                }
            }
            return sb.toString();
        }
    }

    @Override
    public boolean isSensitive() {
        return false;
    }
}
