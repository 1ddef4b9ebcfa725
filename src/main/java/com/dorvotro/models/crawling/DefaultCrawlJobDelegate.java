/*
 * Creates the active job for a pending crawl config: a resolver-backed job tied to the most
 * recently created activity, or a job that fails at once when there is no activity. PDF download
 * state is read through ArticleFileResolution.
 */
package com.dorvotro.models.crawling;

import com.dorvotro.app.BzApp;
import com.dorvotro.models.core.journal.Article;

public class DefaultCrawlJobDelegate implements CrawlJobQueue.CrawlJobDelegate {

    private static ArticleContentResolver newContentResolver(Article article, CrawlListener.CrawlTarget crawlTarget) {
        // newActiveJob checks that the activity is non-null before calling this.
        return BzApp.get().buildResolver(BzApp.get().getLatestCreatedActivity(), article, crawlTarget);
    }

    @Override
    public CrawlJobQueue.ActiveCrawlJob newActiveJob(PendingCrawlJobConfig jobConfig) {
        if (BzApp.get().getLatestCreatedActivity() != null) {
            ArticleContentResolver resolver = newContentResolver(jobConfig.article(), jobConfig.crawlTarget());
            return new DefaultActiveCrawlJob(jobConfig, resolver);
        } else {
            // Without an activity the resolver can't be built, so use a job that fails right away.
            return new EarlyOutActiveCrawlJob(jobConfig);
        }
    }

    @Override
    public boolean isPdfDownloaded(Article article) {
        return ArticleFileResolution.isPdfDownloaded(BzApp.get(), article);
    }
}
