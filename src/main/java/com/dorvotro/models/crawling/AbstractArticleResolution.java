/*
 * Common base type for crawl outcomes; EMPTY stands for no outcome.
 */
package com.dorvotro.models.crawling;

public abstract class AbstractArticleResolution {

    public static final AbstractArticleResolution EMPTY = new AbstractArticleResolution() {
    };

}
