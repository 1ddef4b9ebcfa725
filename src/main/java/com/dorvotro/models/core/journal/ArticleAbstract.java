/*
 * Immutable, serializable wrapper around an article's raw abstract text; null input becomes an
 * empty string, so raw() never returns null and the emptiness checks rely on that.
 */
package com.dorvotro.models.core.journal;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

public class ArticleAbstract implements Serializable {

    private final String mRaw;

    public ArticleAbstract(final String raw) {
        this.mRaw = raw != null ? raw : "";
    }

    public String raw() {
        return mRaw;
    }

    public static final ArticleAbstract EMPTY = new ArticleAbstract("");

    @Override
    public boolean equals(final Object o) {
        // Equality and hash follow the raw text, so any two empty abstracts, EMPTY included, are
        // equal.
        return o instanceof ArticleAbstract && ((ArticleAbstract) o).raw().equals(raw());
    }

    @Override
    public int hashCode() {
        return raw().hashCode();
    }

    /**
     * A null abstract counts as empty.
     */
    public static boolean isNotEmpty(final ArticleAbstract articleAbstract) {
        if (articleAbstract != null) {
            return StringUtils.isNotEmpty(articleAbstract.raw());
        }
        return false;
    }

    public boolean isEmpty() {
        return StringUtils.isEmpty(raw());
    }
}
