/*
 * Adapts an ArticleContentResolver to the crawl job queue's active-job interface. Starting the job
 * starts the resolver with the config's listener and maps its start status onto the rate limiter's
 * status, while the finished check and cancellation go straight to the resolver.
 */
package com.dorvotro.models.crawling;

final class DefaultActiveCrawlJob implements CrawlJobQueue.ActiveCrawlJob {

    private final PendingCrawlJobConfig mJobConfig;
    private final ArticleContentResolver mResolver;

    DefaultActiveCrawlJob(PendingCrawlJobConfig jobConfig, ArticleContentResolver resolver) {
        mJobConfig = jobConfig;
        mResolver = resolver;
    }

    @Override
    public RateLimitingTokenBucket.RateLimitedJob.JobStartStatus startCrawlToPdf() {
        ArticleContentResolver.CrawlStartStatus startStatus = mResolver.start(mJobConfig.listener());
        // Every resolver status other than STARTED counts as NOT_STARTED.
        if (startStatus == ArticleContentResolver.CrawlStartStatus.STARTED) {
            return RateLimitingTokenBucket.RateLimitedJob.JobStartStatus.STARTED;
        } else {
            return RateLimitingTokenBucket.RateLimitedJob.JobStartStatus.NOT_STARTED;
        }
    }

    @Override
    public PendingCrawlJobConfig config() {
        return mJobConfig;
    }

    @Override
    public boolean isFinished() {
        return mResolver.isCancelledOrFinished();
    }

    @Override
    public void cancel() {
        mResolver.cancel();
    }
}
