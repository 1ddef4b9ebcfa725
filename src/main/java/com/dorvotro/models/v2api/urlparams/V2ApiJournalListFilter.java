/*
 * Singleton parameter that limits journal resources to title, coverURL, simplifiedTitle and
 * scimagoRank through fields[journals].
 */
package com.dorvotro.models.v2api.urlparams;

import androidx.annotation.NonNull;

public class V2ApiJournalListFilter implements V2ApiUrlParam {

    @NonNull public static final V2ApiJournalListFilter INSTANCE = new V2ApiJournalListFilter();

    private V2ApiJournalListFilter() {
    }

    @NonNull
    @Override
    public String paramName() {
        return "fields[journals]";
    }

    @NonNull
    @Override
    public String raw() {
        return "title,coverURL,simplifiedTitle,scimagoRank";
    }

    @Override
    public boolean isSensitive() {
        return false;
    }
}
