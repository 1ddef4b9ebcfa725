/*
 * Used in place of a real crawl job when no activity exists. Starting it returns NOT_STARTED right
 * away and posts a main-thread task that marks the job finished and reports a general crawl error,
 * with the user agent, to the config's listener.
 */
package com.dorvotro.models.crawling;

import com.dorvotro.app.BzApp;
import com.dorvotro.utils.Threading;
import com.dorvotro.utils.WebViewUtils;

final class EarlyOutActiveCrawlJob implements CrawlJobQueue.ActiveCrawlJob {

    private final PendingCrawlJobConfig mJobConfig;
    private boolean mIsFinished = false;

    EarlyOutActiveCrawlJob(PendingCrawlJobConfig jobConfig) {
        mJobConfig = jobConfig;
    }

    @Override
    public RateLimitingTokenBucket.RateLimitedJob.JobStartStatus startCrawlToPdf() {
        Threading.postToMain(new Runnable() {
            @Override
            public void run() {
                mIsFinished = true;
                final Exception exception = new Exception("No Activity To Attach To");
                mJobConfig.listener()
                          .onGeneralCrawlError(
                              config().article(), exception, WebViewUtils.getUserAgent(BzApp.get()));
            }
        });
        // Returned before the posted task runs, so isFinished stays false until the main thread
        // handles it.
        return RateLimitingTokenBucket.RateLimitedJob.JobStartStatus.NOT_STARTED;
    }

    @Override
    public PendingCrawlJobConfig config() {
        return mJobConfig;
    }

    @Override
    public boolean isFinished() {
        return mIsFinished;
    }

    /**
     * Does nothing, so the posted error report still runs even after a cancel.
     */
    @Override
    public void cancel() {
    }
}
