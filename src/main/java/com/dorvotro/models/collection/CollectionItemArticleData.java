/*
 * Wraps a fully loaded Article as collection item data and records where it came from. Its state
 * is always METADATA_LOADED, and toItemDataSubset copies the article's title, DOI, journal title
 * and cover URL into a new subset.
 */
package com.dorvotro.models.collection;

import com.dorvotro.models.core.journal.Article;

public class CollectionItemArticleData extends CollectionItemData<Article> {

    static final CollectionItemArticleData NULL = new CollectionItemArticleData(Article.NULL, Source.NONEXISTENT);

    private final Article mArticle;
    private final CollectionItemData.Source mSource;

    CollectionItemArticleData(final Article article, final CollectionItemData.Source source) {
        mArticle = article;
        mSource = source;
    }

    @Override
    public Source getSource() {
        return mSource;
    }

    @Override
    public State getState() {
        return State.METADATA_LOADED;
    }

    @Override
    public Article getMetadata() {
        return mArticle;
    }

    @Override
    public CollectionItem.ArticleDataSubset toItemDataSubset() {
        return new CollectionItem.ArticleDataSubset(getMetadata());
    }
}
