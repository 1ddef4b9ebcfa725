/*
 * Runs crawl jobs for articles one at a time and keeps the rest in an ordered pending list.
 * Requests first try an already-downloaded PDF, then try to join a matching active or pending job,
 * and only then queue a new job at the front or the back. Each new job is started through the
 * rate-limiting token bucket, which re-checks at run time that no other job is running. mActiveJob
 * and mPendingJobs are the shared state: the job-starting and cancel paths all read and change
 * them. onCurrentActiveJobComplete must be called when a job ends so the next pending job can
 * start.
 */
package com.dorvotro.models.crawling;

import android.webkit.WebView;

import com.dorvotro.app.BzApp;
import com.dorvotro.controller.LibraryController;
import com.dorvotro.models.core.journal.Article;
import com.dorvotro.models.reporting.DorvotroErrorReportType;
import com.dorvotro.utils.WebViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.mutable.MutableBoolean;

/**
 * A queue of crawl jobs. Only runs one crawl at a time.
 */
public class CrawlJobQueue {

    /**
     * A running crawl built by the delegate; the status returned by startCrawlToPdf is handed back
     * to the token bucket as the result of a rate-limited run.
     */
    public interface ActiveCrawlJob {
        RateLimitingTokenBucket.RateLimitedJob.JobStartStatus startCrawlToPdf();
        void cancel();
        boolean isFinished();
        PendingCrawlJobConfig config();
    }

    /**
     * Builds active jobs from pending configs, and reports whether an article's PDF is already
     * stored so a crawl can be skipped.
     */
    public interface CrawlJobDelegate {
        ActiveCrawlJob newActiveJob(PendingCrawlJobConfig pendingCrawlJobConfig);
        boolean isPdfDownloaded(Article article);
    }

    //================================ Fields ================================

    private final List<PendingCrawlJobConfig> mPendingJobs = new ArrayList<>();

    private final CrawlJobDelegate mCrawlJobDelegate;
    private final RateLimitingTokenBucket mRateLimitingTokenBucket;

    /**
     * Kept free of duplicates by addGlobalListener; nothing in this class reads the list itself.
     */
    final List<CrawlListener> mGlobalListeners = new ArrayList<>();

    /**
     * Null when idle; it can also point at a job that has already finished, which is why the start
     * paths check isFinished as well as null.
     */
    private ActiveCrawlJob mActiveJob = null;

    //================================ Public Methods ================================


    public CrawlJobQueue(CrawlJobDelegate crawlJobDelegate, RateLimitingTokenBucket.Config tokenBucketConfig) {
        mCrawlJobDelegate = crawlJobDelegate;
        mRateLimitingTokenBucket = new RateLimitingTokenBucket(tokenBucketConfig);
    }

    public void addGlobalListener(CrawlListener globalListener) {
        if (!mGlobalListeners.contains(globalListener))
            mGlobalListeners.add(globalListener);
    }

    public void removeGlobalListener(CrawlListener globalListener) {
        mGlobalListeners.remove(globalListener);
    }

    //================================ Internal Methods ================================

    private LibraryController libraryController() {
        return LibraryController.get();
    }

    /**
     * Wraps the first listener in a CrawlEventDispatcher that also holds this queue; further
     * listeners join later through addPiggybackListener.
     */
    private PendingCrawlJobConfig newPendingCrawlJob(Article article, CrawlListener initialListener, CrawlListener.CrawlTarget target) {
        CrawlEventDispatcher crawlEventDispatcher = new CrawlEventDispatcher(this, initialListener);
        return new PendingCrawlJobConfig(libraryController(), article, crawlEventDispatcher, target);
    }

    /**
     * For PDF targets whose PDF the delegate reports as stored, runs a throwaway job whose
     * listener forwards only onPdfDownloaded. Returns true only if that callback fired. Otherwise
     * the job is cancelled, the caller's listener gets a general error, and false lets the caller
     * go on to join or queue a real crawl.
     */
    private boolean sendImmediateCallbackForAlreadyDownloadedPdf(Article article, final CrawlListener listener, CrawlListener.CrawlTarget target) {
        if (target == CrawlListener.CrawlTarget.PDF && mCrawlJobDelegate.isPdfDownloaded(article)) {

            // The anonymous listener cannot assign a local variable, so a mutable holder records
            // whether the PDF callback ran.
            final MutableBoolean actuallyDownloaded = new MutableBoolean(false);

            PendingCrawlJobConfig dummyConfig = new PendingCrawlJobConfig(LibraryController.get(), article, new CrawlListener() {
                @Override public void onPdfDownloaded(ArticleFileResolution articleFileResolution) {
                    actuallyDownloaded.setValue(true);
                    listener.onPdfDownloaded(articleFileResolution);
                }

                @Override public void onQueued(Article article) {}
                @Override public void onCrawlStart(Article article) {}
                @Override public void onWebViewDeadEnd(ArticleWebViewResolution articleWebViewResolution) {}
                @Override public void onSdCardError() {}
                @Override public void onGeneralCrawlError(Article article, Throwable throwable, String userAgent) {}
                @Override public void onEmbargoedOrOutsideSubscription(Article article) {}
                @Override public void onPdfDownloadProgressUpdate(int bytesCompleted, int bytesTotal) {}
                @Override public void onCrawlStepErrorAction(Article article, CrawlStepAction action, int errorReportId, String userAgent) {}
                @Override public void onInternetConnectivityError() {}
                @Override public boolean hideWebViewAuthIfNeeded() { return false; }
                @Override public boolean showWebViewAuth(WebView webView, Runnable onCancel) { return false; }
                @Override public boolean onPdfDownloadStart(String pdfUrl, boolean withinIpRange) { return false; }
                @Override public void onPdfFileDownloadError(DorvotroErrorReportType errorType, int errorReportId, String pdfUrl, Article article, String userAgent, Throwable throwable) {}
            }, CrawlListener.CrawlTarget.PDF);

            // The flag is read right after startCrawlToPdf returns, so only a callback delivered
            // during that call counts; one arriving later leaves the flag false here.
            ActiveCrawlJob activeCrawlJob = mCrawlJobDelegate.newActiveJob(dummyConfig);
            activeCrawlJob.startCrawlToPdf();
            if (actuallyDownloaded.booleanValue()) {
                return true;
            }
            activeCrawlJob.cancel();
            String userAgent = WebViewUtils.getUserAgent(BzApp.get());
            listener.onGeneralCrawlError(activeCrawlJob.config().article(),
                    new Exception("Expected Valid PDF to be downloaded."), userAgent);
        }
        return false;
    }

    public boolean isCrawlingForArticlePdf(Article article) {

        final CrawlListener.CrawlTarget target = CrawlListener.CrawlTarget.PDF;

        // Check the active job.
        if (mActiveJob != null && mActiveJob.config().isFor(article, target)) {
            return true;
        }

        // Check the pending jobs.
        for (PendingCrawlJobConfig pendingCrawlJobConfig : mPendingJobs) {
            if (pendingCrawlJobConfig.isFor(article, target)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Adds the listener to a job for the same article and target instead of creating a second one,
     * checking the active job first. With resume, a matching pending job is moved to the front:
     * pending [A, B, C] and a match on C gives [C, A, B].
     */
    private boolean piggybackExistingJob(Article article, CrawlListener listener, boolean resume, CrawlListener.CrawlTarget target) {

        // Check the active job.
        if (mActiveJob != null && mActiveJob.config().isFor(article, target)) {
            mActiveJob.config().addPiggybackListener(listener);
            return true;
        }

        // Check the pending jobs.
        for (int i=0; i<mPendingJobs.size(); i++) {
            PendingCrawlJobConfig pendingCrawlJobConfig = mPendingJobs.get(i);
            if (pendingCrawlJobConfig.isFor(article, target)) {
                pendingCrawlJobConfig.addPiggybackListener(listener);

                if (resume) {
                    mPendingJobs.remove(i);
                    mPendingJobs.add(0, pendingCrawlJobConfig);
                }

                return true;
            }
        }

        return false;
    }

    private boolean alreadyDownloadedOrPiggybackable(Article article, final CrawlListener listener, boolean resume, CrawlListener.CrawlTarget target) {

        if (sendImmediateCallbackForAlreadyDownloadedPdf(article, listener, target)) {
            return true;
        }

        if (piggybackExistingJob(article, listener, resume, target)) {
            return true;
        }

        return false;
    }

    /**
     * Index 0 gives the job top priority and size() appends it. onQueued fires before any start
     * attempt, so the listener always sees it before the crawl starts.
     */
    private void addToQueue(Article article, CrawlListener crawlListener, int index, CrawlListener.CrawlTarget target) {
        PendingCrawlJobConfig pendingCrawlJobConfig = newPendingCrawlJob(article, crawlListener, target);
        mPendingJobs.add(index, pendingCrawlJobConfig);
        pendingCrawlJobConfig.listener().onQueued(pendingCrawlJobConfig.article());
        startNextJobIfActiveJobIsFinished();
    }

    /**
     * Queues the crawl at the front of the pending jobs, or moves a matching pending job to the front.
     */
    public CrawlListener getArticleContentAsSoonAsPossible(Article article, CrawlListener crawlListener, CrawlListener.CrawlTarget target) {
        // Passing resume=true means a matching pending job is also moved to the front, not just
        // joined.
        if (!alreadyDownloadedOrPiggybackable(article, crawlListener, true, target)) {
            addToQueue(article, crawlListener, 0, target);
        }
        return crawlListener;
    }


    /**
     * Queues the crawl at the end of the pending jobs.
     */
    public CrawlListener getArticleContentEventually(Article article, CrawlListener crawlListener, CrawlListener.CrawlTarget target) {
        // Passing resume=false means a matching pending job keeps its position.
        if (!alreadyDownloadedOrPiggybackable(article, crawlListener, false, target)) {
            addToQueue(article, crawlListener, mPendingJobs.size(), target);
        }
        return crawlListener;
    }

    /**
     * Pending jobs are dropped without notifying their listeners; nothing is scheduled afterwards
     * because the list is now empty.
     */
    public void cancelAll() {
        mPendingJobs.clear();
        cancelActiveJobIfItExists();
    }

    /**
     * Removes the listener from each pending job in order. As soon as one job has no listeners
     * left, that job is removed and the method returns without checking the active job. An active
     * job left without listeners is cancelled and the next job is scheduled.
     */
    public void cancel(CrawlListener crawlListener) {
        if (crawlListener != null) {

            // Check the pending jobs.
            for (int i = 0; i < mPendingJobs.size(); i++) {
                PendingCrawlJobConfig pendingCrawlJobConfig = mPendingJobs.get(i);
                pendingCrawlJobConfig.removeListener(crawlListener);

                if (pendingCrawlJobConfig.hasNoListenersLeft()) {
                    mPendingJobs.remove(i);
                    return;
                }
            }

            // Check the active job.
            if (mActiveJob != null) {
                mActiveJob.config().removeListener(crawlListener);

                if (mActiveJob.config().hasNoListenersLeft()) {
                    cancelActiveJobIfItExists();
                    startNextJobAsSoonAsRateLimitingAllows();
                }
            }
        }
    }

    /**
     * The field is cleared before cancel() runs, so any call back into the queue during
     * cancellation already sees no active job.
     */
    private void cancelActiveJobIfItExists() {
        if (mActiveJob != null) {
            ActiveCrawlJob copy = mActiveJob;
            mActiveJob = null;
            copy.cancel();
        }
    }

    //================================ Crawling ================================

    private void startNextJobIfActiveJobIsFinished() {
        // A finished job is cleared first so the scheduled start does not see it as still running.
        if (mActiveJob != null) {
            if (mActiveJob.isFinished()) {
                mActiveJob = null;
                startNextJobAsSoonAsRateLimitingAllows();
            }
        } else {
            startNextJobAsSoonAsRateLimitingAllows();
        }
    }

    private void startNextJobAsSoonAsRateLimitingAllows() {
        // The runnable may run later than this call, so it checks the active job and the pending
        // list again when it runs rather than trusting this check.
        if (hasPendingJobs()) {
            mRateLimitingTokenBucket.runRateLimitedJob(new RateLimitingTokenBucket.RateLimitedJob() {
                @Override
                public JobStartStatus run(RateLimitingToken token) {

                    // Only run a job if no other job is still running.
                    if (mActiveJob == null || mActiveJob.isFinished()) {

                        // Select the next pending job if possible.
                        if (hasPendingJobs()) {
                            // Jobs are taken from the front, so front insertions from
                            // getArticleContentAsSoonAsPossible run next.
                            PendingCrawlJobConfig pendingCrawlJobConfig = mPendingJobs.remove(0);
                            mActiveJob = mCrawlJobDelegate.newActiveJob(pendingCrawlJobConfig);
                            return mActiveJob.startCrawlToPdf();
                        } else {
                            // Clears a finished job so later checks see an idle queue.
                            mActiveJob = null;
                            return JobStartStatus.NOT_STARTED;
                        }

                    } else {
                        return JobStartStatus.NOT_STARTED;
                    }
                }
            });
        }
    }

    private boolean hasPendingJobs() {
        return mPendingJobs.size() > 0;
    }

    /**
     * Clears the active job so the next pending job can start.
     */
    void onCurrentActiveJobComplete() {
        mActiveJob = null;
        startNextJobAsSoonAsRateLimitingAllows();
    }

    //================================ Accessors ================================

    public int getPendingJobCount() {
        return mPendingJobs.size();
    }

    public PendingCrawlJobConfig pendingJobConfig(int index) {
        // Follows ArrayList indexing, so an index outside 0..getPendingJobCount()-1 throws.
        return mPendingJobs.get(index);
    }

    public PendingCrawlJobConfig activeJobConfig() {
        return mActiveJob != null ? mActiveJob.config() : null;
    }
}
