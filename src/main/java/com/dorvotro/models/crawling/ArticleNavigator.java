/*
 * Tracks the position of one article within an issue's paged article list. It answers whether a
 * previous or next article is loaded and whether more can be fetched through the page cursor.
 * appendPage grows the list in place while the position stays fixed. Both constructors install
 * NoopCrawlListener.INSTANCE as the listener.
 */
package com.dorvotro.models.crawling;

import com.dorvotro.models.core.journal.Article;
import com.dorvotro.models.core.journal.IssueId;
import com.dorvotro.models.v2api.V2ApiArticlesPage;

public class ArticleNavigator {
    public static final ArticleNavigator EMPTY = new ArticleNavigator();
    private final IssueId mIssueId;
    private final int mCurrentPosition;
    /**
     * Not final because appendPage replaces it with a merged page.
     */
    private V2ApiArticlesPage mArticlesPage;
    private final CrawlListener mCrawlListener;
    private final boolean mSkipInterstitialIfPdfDownloaded;

    private ArticleNavigator() {
        mIssueId = IssueId.NULL;
        mCurrentPosition = 0;
        mArticlesPage = V2ApiArticlesPage.EMPTY;
        mCrawlListener = NoopCrawlListener.INSTANCE;
        mSkipInterstitialIfPdfDownloaded = false;
    }

    public ArticleNavigator(IssueId issueId, int currentPosition, V2ApiArticlesPage articlesPage,
                            boolean skipInterstitialIfPdfDownloaded) {
        mIssueId = issueId;
        mCurrentPosition = currentPosition;
        mArticlesPage = articlesPage;
        mCrawlListener = NoopCrawlListener.INSTANCE;
        mSkipInterstitialIfPdfDownloaded = skipInterstitialIfPdfDownloaded;
    }

    public boolean skipInterstitialIfPdfDownloaded() {
        return mSkipInterstitialIfPdfDownloaded;
    }

    public CrawlListener crawlListener() {
        return mCrawlListener;
    }

    public Article currentArticle() {
        if (mArticlesPage.isEmpty()) {
            return Article.NULL;
        }
        // Valid positions run from 0 to count−1; for example, with count 3, position 3 or −1 gives
        // Article.NULL.
        if (mCurrentPosition < 0 || mCurrentPosition > (mArticlesPage.count() - 1)) {
            return Article.NULL;
        }
        return mArticlesPage.get(mCurrentPosition);
    }

    public IssueId issueId() {
        return mIssueId;
    }

    public int currentPosition() {
        return mCurrentPosition;
    }

    public boolean hasPreviousIssueArticle() {
        // Checks only the lower bound, so any position above 0 counts as having a previous
        // article.
        return mArticlesPage != null && mCurrentPosition > 0;
    }

    public boolean hasNextIssueArticle() {
        // With count 3, positions 0 and 1 give true and position 2 gives false.
        return mArticlesPage != null &&
                mCurrentPosition >= 0 &&
                mCurrentPosition < mArticlesPage.count() - 1;
    }

    public boolean hasNoNextIssueArticleButDoesHaveCursor() {
        // True only on the last loaded article when the page still has a cursor; with count 3 that
        // is position 2.
        return mCurrentPosition == mArticlesPage.count() - 1 && mArticlesPage.cursor().isNotNull();
    }

    public V2ApiArticlesPage articlesPage() {
        return mArticlesPage;
    }

    public void appendPage(V2ApiArticlesPage articlesPage) {
        // The position is unchanged, so after appending, hasNextIssueArticle can turn true for the
        // same article.
        mArticlesPage = mArticlesPage != null ?
                mArticlesPage.newInstanceWithAppendedPage(articlesPage) :
                articlesPage;
    }

    public boolean isEmpty() {
        return mArticlesPage.isEmpty();
    }

    /**
     * Next is allowed when the next article is loaded or can be fetched with the cursor.
     */
    public boolean shouldAllowNextArticleButtonPress() {
        return hasNextIssueArticle() || hasNoNextIssueArticleButDoesHaveCursor();
    }

    public boolean isOnArticle() {
        return mArticlesPage.count() > 0 && mCurrentPosition >= 0 && mCurrentPosition <= (mArticlesPage.count() - 1);
    }

    public void clearAllPdfUrlsFoundWhileCrawling() {
        // Changes the Article objects held by the page itself, not copies.
        for (Article article : mArticlesPage.rawItems()) {
            article.clearPdfUrlFound();
        }
    }
}
