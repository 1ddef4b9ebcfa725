/*
 * Holds the fixed inputs of one pending crawl: the library controller, the article, its listener
 * and its target. isFor matches a request by article identity or equality, and by the same target
 * reference. Listener bookkeeping works only when the listener is a CrawlEventDispatcher, whose
 * job-specific list then takes the adds and removes. Otherwise those calls do nothing and
 * hasNoListenersLeft reports true.
 */
package com.dorvotro.models.crawling;

import com.dorvotro.controller.LibraryController;
import com.dorvotro.models.core.journal.Article;

/**
 * The public API for pending crawl job configuration data.
 */
public final class PendingCrawlJobConfig {
    private final LibraryController mLibraryController;
    private final Article mArticle;
    private final CrawlListener mListener;
    private final CrawlListener.CrawlTarget mCrawlTarget;

    /**
     * Package-private, so only classes in this package can create a config.
     */
    PendingCrawlJobConfig(LibraryController libraryController, Article article, CrawlListener listener, CrawlListener.CrawlTarget crawlTarget) {
        mLibraryController = libraryController;
        mArticle = article;
        mListener = listener;
        mCrawlTarget = crawlTarget;
    }

    public LibraryController libraryController() {
        return mLibraryController;
    }

    public CrawlListener.CrawlTarget crawlTarget() {
        return mCrawlTarget;
    }

    public Article article() {
        return mArticle;
    }

    public CrawlListener listener() {
        return mListener;
    }

    boolean isFor(Article article, CrawlListener.CrawlTarget crawlTarget) {
        // The identity check comes first, so the same instance matches without calling equals.
        return (mArticle == article || mArticle.equals(article)) && crawlTarget == mCrawlTarget;
    }

    private CrawlEventDispatcher eventDispatcher() {
        return mListener instanceof CrawlEventDispatcher
         ? (CrawlEventDispatcher) mListener
         : null;
    }

    boolean hasNoListenersLeft() {
        CrawlEventDispatcher eventDispatcher = eventDispatcher();
        // Without a dispatcher there is no job-specific list to count, so the result is true.
        return eventDispatcher != null
         ? !eventDispatcher.hasJobSpecificListenersLeft()
         : true;
    }

    void removeListener(CrawlListener crawlListener) {
        CrawlEventDispatcher eventDispatcher = eventDispatcher();
        if (eventDispatcher != null) {
            eventDispatcher.removeJobSpecificListener(crawlListener);
        }
    }

    void addPiggybackListener(CrawlListener crawlListener) {
        CrawlEventDispatcher eventDispatcher = eventDispatcher();
        if (eventDispatcher != null) {
            eventDispatcher.addJobSpecificListener(crawlListener);
        }
    }
}
