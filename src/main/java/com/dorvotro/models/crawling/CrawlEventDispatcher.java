/*
 * Fans out crawl events for one queued job to its job-specific listeners and then to the queue's
 * global listeners. Each event that ends a job is posted to the main thread, where it first marks
 * the queue's active job complete and then notifies listeners. Progress, crawl-start and queued
 * events only notify. onPdfDownloadStart and the WebView auth calls run on the caller's thread
 * because they return whether a listener handled them. Listener lists are copied before iterating,
 * so callbacks may add or remove listeners.
 */
package com.dorvotro.models.crawling;

import android.webkit.WebView;

import com.dorvotro.models.core.journal.Article;
import com.dorvotro.models.reporting.DorvotroErrorReportType;
import com.dorvotro.utils.Threading;

import java.util.ArrayList;
import java.util.List;

final class CrawlEventDispatcher implements CrawlListener {

    /**
     * Starts with the listener of the job that created this dispatcher; it can grow or shrink
     * while the job runs.
     */
    private final List<CrawlListener> mJobSpecificListeners = new ArrayList<>();
    /**
     * Owning queue; its mGlobalListeners list is read directly, and it is told when the job
     * finishes.
     */
    private final CrawlJobQueue mManager;


    CrawlEventDispatcher(CrawlJobQueue manager, CrawlListener initialJobListener) {
        mManager = manager;
        mJobSpecificListeners.add(initialJobListener);
    }

    boolean hasJobSpecificListenersLeft() {
        return mJobSpecificListeners.size() > 0;
    }

    void removeJobSpecificListener(CrawlListener listener) {
        // Walks backwards so removals do not shift unvisited entries. Every entry identical to the
        // listener by reference is removed, including duplicates.
        for (int i = mJobSpecificListeners.size() - 1; i >= 0; i--) {
            if (mJobSpecificListeners.get(i) == listener) {
                mJobSpecificListeners.remove(i);
            }
        }
    }

    void addJobSpecificListener(CrawlListener listener) {
        mJobSpecificListeners.add(listener);
    }

    /***
     * @return a list of the job-specific listeners followed by the queue's global listeners
     */
    private List<CrawlListener> allJobSpecificAndGlobalListeners() {
        // A fresh list per event, so a callback changing either source list cannot break the loop
        // in progress.
        List<CrawlListener> list = new ArrayList<>();
        list.addAll(mJobSpecificListeners);
        list.addAll(mManager.mGlobalListeners);
        return list;
    }

    @Override
    public void onPdfDownloaded(final ArticleFileResolution fileResolution) {
        // Runs the callbacks on the main thread, posting only when called from another thread.
        Threading.postToMainIfNeeded(new Runnable() {
            @Override
            public void run() {
                // The queue marks the job done before any listener is notified.
                mManager.onCurrentActiveJobComplete();
                for (CrawlListener listener : allJobSpecificAndGlobalListeners()) {
                    listener.onPdfDownloaded(fileResolution);
                }
            }
        });
    }

    @Override
    public void onWebViewDeadEnd(final ArticleWebViewResolution webViewResolution) {
        Threading.postToMainIfNeeded(new Runnable() {
            @Override
            public void run() {
                mManager.onCurrentActiveJobComplete();
                for (CrawlListener listener : allJobSpecificAndGlobalListeners()) {
                    listener.onWebViewDeadEnd(webViewResolution);
                }
            }
        });
    }

    @Override
    public void onGeneralCrawlError(final Article article, final Throwable error,
                                    final String userAgent) {
        Threading.postToMainIfNeeded(new Runnable() {
            @Override
            public void run() {
                mManager.onCurrentActiveJobComplete();
                for (CrawlListener listener : allJobSpecificAndGlobalListeners()) {
                    listener.onGeneralCrawlError(article, error, userAgent);
                }
            }
        });
    }

    @Override
    public void onCrawlStepErrorAction(final Article article, final CrawlStepAction action,
                                       final int errorReportId,
                                       final String userAgent) {
        Threading.postToMainIfNeeded(new Runnable() {
            @Override
            public void run() {
                mManager.onCurrentActiveJobComplete();
                for (CrawlListener listener : allJobSpecificAndGlobalListeners()) {
                    listener.onCrawlStepErrorAction(article, action, errorReportId, userAgent);
                }
            }
        });
    }

    @Override
    public void onPdfFileDownloadError(final DorvotroErrorReportType errorType,
                                       final int errorReportId, final String pdfUrl,
                                       final Article article,
                                       final String userAgent,
                                       final Throwable e) {
        Threading.postToMainIfNeeded(new Runnable() {
            @Override
            public void run() {
                mManager.onCurrentActiveJobComplete();
                for (CrawlListener listener : allJobSpecificAndGlobalListeners()) {
                    listener
                            .onPdfFileDownloadError(errorType, errorReportId, pdfUrl, article, userAgent, e);
                }
            }
        });
    }

    @Override
    public void onInternetConnectivityError() {
        Threading.postToMainIfNeeded(new Runnable() {
            @Override
            public void run() {
                mManager.onCurrentActiveJobComplete();
                for (CrawlListener listener : allJobSpecificAndGlobalListeners()) {
                    listener.onInternetConnectivityError();
                }
            }
        });
    }

    @Override
    public void onSdCardError() {
        Threading.postToMainIfNeeded(new Runnable() {
            @Override
            public void run() {
                mManager.onCurrentActiveJobComplete();
                for (CrawlListener listener : allJobSpecificAndGlobalListeners()) {
                    listener.onSdCardError();
                }
            }
        });
    }

    @Override
    public void onPdfDownloadProgressUpdate(final int currentBytes,
                                            final int totalBytes) {
        Threading.postToMainIfNeeded(new Runnable() {
            @Override
            public void run() {
                // Progress does not end the job, so the queue is not notified.
                for (CrawlListener listener : allJobSpecificAndGlobalListeners()) {
                    listener.onPdfDownloadProgressUpdate(currentBytes, totalBytes);
                }
            }
        });
    }

    @Override
    public boolean onPdfDownloadStart(final String pdfUrl, final boolean withinIpRange) {
        // Copies the job-specific listeners so changes made during callbacks do not affect this
        // call.
        final List<CrawlListener> finalListeners = new ArrayList();
        finalListeners.addAll(mJobSpecificListeners);

        // Only job-specific listeners decide the result; global listeners are still called, but
        // their answer is ignored.
        boolean handledByJobSpecificListener = onPdfDownloadStart(pdfUrl,
                finalListeners, withinIpRange);
        onPdfDownloadStart(pdfUrl, mManager.mGlobalListeners, withinIpRange);
        return handledByJobSpecificListener;
    }

    private static boolean onPdfDownloadStart(String pdfUrl,
                                              List<CrawlListener> crawlListeners,
                                              boolean withinIpRange) {
        boolean handledByAnyListener = false;
        // Copies again, and every listener is called even after one returns true, unlike the auth
        // methods.
        crawlListeners = new ArrayList<>(crawlListeners);
        for (CrawlListener listener : crawlListeners) {
            if (listener.onPdfDownloadStart(pdfUrl, withinIpRange)) {
                handledByAnyListener = true;
            }
        }
        return handledByAnyListener;
    }

    @Override
    public void onCrawlStart(final Article article) {
        Threading.postToMainIfNeeded(new Runnable() {
            @Override
            public void run() {
                // A crawl start leaves the job active, so the queue is not told it is complete.
                for (CrawlListener listener : allJobSpecificAndGlobalListeners()) {
                    listener.onCrawlStart(article);
                }
            }
        });
    }

    @Override
    public void onQueued(final Article article) {
        Threading.postToMainIfNeeded(new Runnable() {
            @Override
            public void run() {
                for (CrawlListener listener : allJobSpecificAndGlobalListeners()) {
                    listener.onQueued(article);
                }
            }
        });
    }

    @Override
    public boolean showWebViewAuth(WebView webView, Runnable onCancel) {
        boolean handledByAnyListener = false;
        // Stops at the first listener that handles it, checking job-specific listeners before
        // global ones, so at most one shows the auth view.
        for (CrawlListener listener : allJobSpecificAndGlobalListeners()) {
            if (listener.showWebViewAuth(webView, onCancel)) {
                handledByAnyListener = true;
                break;
            }
        }
        return handledByAnyListener;
    }

    @Override
    public boolean hideWebViewAuthIfNeeded() {
        boolean handledByAnyListener = false;
        for (CrawlListener listener : allJobSpecificAndGlobalListeners()) {
            // Same first-handler rule as showWebViewAuth, and it also runs on the caller's thread.
            if (listener.hideWebViewAuthIfNeeded()) {
                handledByAnyListener = true;
                break;
            }
        }
        return handledByAnyListener;
    }

    @Override
    public void onEmbargoedOrOutsideSubscription(final Article article) {
        Threading.postToMainIfNeeded(new Runnable() {
            @Override
            public void run() {
                // Embargo ends the job like an error, so the queue is notified first.
                mManager.onCurrentActiveJobComplete();
                for (CrawlListener listener : allJobSpecificAndGlobalListeners()) {
                    listener.onEmbargoedOrOutsideSubscription(article);
                }
            }
        });
    }
}
