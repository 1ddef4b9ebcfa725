/*
 * Base for crawl listeners tied to an ArticleInterstitialPage. It keeps the page it was built with
 * and forwards connectivity and SD-card errors straight to that page. Both handlers are final, so
 * subclasses cannot change them and reach the page and its activity through the accessors.
 */
package com.dorvotro.view.crawling;

import com.dorvotro.models.crawling.CrawlListener;

/**
 * Place for common functionality for the {@link CrawlListener} used for the {@link ArticleInterstitialPage}.
 */
abstract class AbstractArticleInterstitialCrawlListener implements CrawlListener {

    protected final ArticleInterstitialPage mPage;

    public AbstractArticleInterstitialCrawlListener(ArticleInterstitialPage page) {
        mPage = page;
    }

    @Override
    public final void onInternetConnectivityError() {
        mPage.onInternetConnectivityError();
    }

    @Override
    public final void onSdCardError() {
        mPage.onSdCardError();
    }

    protected ArticleViewingActivity activity() {
        return this.mPage.getActivity();
    }

    protected ArticleInterstitialPage page() {
        return this.mPage;
    }

}
