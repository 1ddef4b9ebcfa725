/*
 * WebViewClient that watches the URLs a WebView loads or requests, picks out the PDF and hands it
 * to the subclass through onPdfFound. A URL that looks like a PDF by name, or that extends a URL
 * from the download listener, is reported at once. Any other URL is queued and checked one at a
 * time with Urls.checkIsPdfAsync, and each negative result starts the next check. Queue work runs
 * on the main thread. Each check chain carries a page-load timestamp, so a newer page event makes
 * the older chain stop. When the queue drains with no match, the one-shot completion callback
 * runs.
 */
package com.dorvotro.models.crawling;

import android.graphics.Bitmap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.ServiceWorkerClientCompat;
import androidx.webkit.ServiceWorkerControllerCompat;
import androidx.webkit.WebViewFeature;

import com.dorvotro.models.core.journal.Article;
import com.dorvotro.utils.Threading;
import com.dorvotro.utils.Urls;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListSet;

public abstract class PdfCheckingWebViewClient extends WebViewClient {

	/**
	 * Set from the subclass's answer in onPdfFound. While true, nothing is queued or reported,
	 * until onPageStarted or resetPdfFound clears it.
	 */
	private boolean mPdfFound;
	/**
	 * nanoTime stamp of the newest check chain; a chain whose stamp differs returns at its next
	 * step.
	 */
	private long mPageLoadTime;
	private final ConcurrentLinkedQueue<PossiblePdfUrl> mPdfUrlCheckQueue = new ConcurrentLinkedQueue<>();

	/**
	 * A URL is queued only when add succeeds, so each URL is checked at most once until
	 * resetCheckedUrls.
	 */
	private final Set<String> mUrlsAlreadyCheckedOrQueuedToBeChecked = new ConcurrentSkipListSet<>();
	/**
	 * URLs already passed to onPdfFound, whether the subclass accepted or rejected them; they are
	 * skipped later.
	 */
	private final Set<String> mAlreadyCheckedPdfUrls = Collections.synchronizedSet(new HashSet<String>());

	/**
	 * Unlike the check sets, this one is not cleared by resetCheckedUrls, only by
	 * resetEncounteredUrls, so it can span page loads.
	 */
	private final Set<String> mEncounteredUrls = Collections.synchronizedSet(new HashSet<String>());

	/**
	 * Any URL that starts with one of these, and is longer than it, counts as a PDF without a
	 * network check.
	 */
	private final Set<String> mPdfUrlsFromDownloadListener = Collections.synchronizedSet(new HashSet<>());

	private final Article mArticle;

	public PdfCheckingWebViewClient(Article article) {
		super();
		mArticle = article;

		// Requests made by service workers go to the app-wide ServiceWorkerClient, not to this
		// WebViewClient, so they are forwarded here. The controller is shared, so the most
		// recently constructed client receives them.
		if (WebViewFeature.isFeatureSupported(WebViewFeature.SERVICE_WORKER_BASIC_USAGE)) {
			ServiceWorkerControllerCompat.getInstance().setServiceWorkerClient(new ServiceWorkerClientCompat() {
				@Override
				public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
					return PdfCheckingWebViewClient.this.shouldInterceptRequest(getWebView(), request.getUrl().toString());
				}
			});
		}
	}

	public Article getArticle() {
		return mArticle;
	}
	/**
	 * The URL being checked has already been polled off the queue, so this returns false while the
	 * last queued URL is still in flight.
	 */
	public boolean isCheckingUrlsForPdfs() {
		return mPdfUrlCheckQueue.size() > 0;
	}

	public void resetPdfFound() {
		mPdfFound = false;
	}

	/**
	 * Subclasses should call super.onPageStarted at top of their
	 * onPageStarted override
	 */
	@Override
	public void onPageStarted(
		WebView view,
		String url,
		Bitmap favicon
	) {
		// Clears the previous page's result and queue before the new page URL is queued, so
		// neither carries over.
		resetPdfFound();
		resetCheckedUrls();
		mPageLoadTime = 0;

		checkIsPdfByNameOrPutOnQueueForAsyncCheck(url, CrawlUrlSource.WEB_VIEW_PAGE_URL);
		checkHeadersForNextPdfInQueueAfterBriefDelay(url);

		super.onPageStarted(view, url, favicon);
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(
		WebView view,
		String urlString
	) {
		// The WebView calls this off the main thread, so the queue work is posted to the main
		// thread while the default response is returned straight away.
		Threading.postToMainIfNeeded(new Runnable() {
			@Override
			public void run() {
				boolean queueWasEmptyBeforeAddingPdfFromShouldInterceptRequest = (mPdfUrlCheckQueue.size() == 0);
				checkIsPdfByNameOrPutOnQueueForAsyncCheck(urlString, CrawlUrlSource.INTERCEPTED_WEB_VIEW_URL);
				// A chain starts at once only if this URL took the queue from empty to one entry.
				// Example: empty queue, image URL queued, size 1, so it is checked now under the
				// current stamp. Otherwise a running or delayed chain will reach the URL.
				if (queueWasEmptyBeforeAddingPdfFromShouldInterceptRequest && mPdfUrlCheckQueue.size() == 1) {
					String pageUrl = view.getUrl();
					checkHeadersForNextPdfInQueue(mPageLoadTime, pageUrl);
				}
			}
		});

		return super.shouldInterceptRequest(view, urlString);
	}

	/**
	 * This will cause intercepted pages to be checked for pdf
	 */
	protected WebResourceResponse shouldInterceptRequestAndCheckAsyncIfItIsPdf(WebView webView, String urlString) {
		// Queues the URL without starting a chain; it is checked when a running or delayed chain
		// reaches it.
		checkIsPdfByNameOrPutOnQueueForAsyncCheck(urlString, CrawlUrlSource.INTERCEPTED_WEB_VIEW_URL);
		return super.shouldInterceptRequest(webView, urlString);
	}

	/**
	 * This will cause intercepted pages to NOT be checked for pdf
	 */
	protected WebResourceResponse shouldInterceptRequestAndDoNotCheckAsyncIfItIsPdf(WebView webView, String urlString) {
		return super.shouldInterceptRequest(webView, urlString);
	}

	/**
	 * Subclasses should call super.onPageFinished at top of their
	 * onPageFinished override
	 */
	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		checkIsPdfByNameOrPutOnQueueForAsyncCheck(url, CrawlUrlSource.WEB_VIEW_PAGE_URL);
		checkHeadersForNextPdfInQueueAfterBriefDelay(url);
	}

	public void checkIsPdfByNameOrPutOnQueueForAsyncCheckFromExternallyProvidedUrl(String url) {
		checkIsPdfByNameOrPutOnQueueForAsyncCheck(url, CrawlUrlSource.WEB_VIEW_PAGE_URL);
		checkHeadersForNextPdfInQueueAfterBriefDelay(url);
	}

	/**
	 * Stamps a new chain and runs it 2000 ms later on the main thread. A later call inside those 2
	 * s replaces the stamp, so only the newest chain proceeds. Example: onPageStarted at t and
	 * onPageFinished at t+500 ms, so only the chain from t+500 ms runs.
	 */
	private void checkHeadersForNextPdfInQueueAfterBriefDelay(String originUrl) {
		final long pageLoadTime = System.nanoTime();
		mPageLoadTime = pageLoadTime;

		final Runnable check = new Runnable() {
			@Override
			public void run() {
				checkHeadersForNextPdfInQueue(
						pageLoadTime,
						originUrl
				);
			}
		};
		Threading.postToMainDelayed(check, 2000);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// The default decision is returned unchanged; the URL is only observed for PDF checking.
		boolean isLoadingOverridden = super.shouldOverrideUrlLoading(view, url);

		checkIsPdfByNameOrPutOnQueueForAsyncCheck(url, CrawlUrlSource.WEB_VIEW_PAGE_URL);
		checkHeadersForNextPdfInQueueAfterBriefDelay(url);

		return isLoadingOverridden;
	}

	private Runnable mOnComplete;
	/**
	 * One-shot: onCompletedCheckingForPdfs clears it before running it, so each callback set here
	 * fires at most once.
	 */
	public void setOnDoneCheckingForPdfsAndNoneFound(Runnable onComplete) {
		mOnComplete = onComplete;
	}

	public abstract WebView getWebView();
	/**
	 * Lets every URL be checked again; mPdfFound and mEncounteredUrls are left as they are.
	 */
	public final synchronized void resetCheckedUrls() {
		mPdfUrlCheckQueue.clear();
		mUrlsAlreadyCheckedOrQueuedToBeChecked.clear();
		mAlreadyCheckedPdfUrls.clear();
	}

	public final synchronized void resetEncounteredUrls() {
		mEncounteredUrls.clear();
	}

	protected void onCompletedCheckingForPdfs() {
		Runnable onComplete = mOnComplete;
		if (onComplete != null) {
			mOnComplete = null;
			onComplete.run();
		}
	}

	/**
	 * @return True if the subclass considers the URL to be the PDF
	 */
	public abstract boolean onPdfFound(String pdfUrl, CrawlUrlSource crawlUrlSource);

	public abstract boolean shouldCancel();

	public abstract boolean shouldDefinitelyNotCheckIfUrlIsPdf(String url);

	public abstract PdfCheckRequestType pdfCheckRequestType();

	protected abstract boolean withinIpRange();

	/**
	 * Each step polls one URL. A negative or failed check recurses to the next URL, and a positive
	 * one ends the chain by reporting it. The chain ends without the completion callback when it
	 * is cancelled, when a PDF is already found, or when its stamp is stale.
	 */
	private void checkHeadersForNextPdfInQueue(final long expectedPageLoadTime, final String pageUrl) {
		if (expectedPageLoadTime != mPageLoadTime) {
			return;
		}
		if (!shouldCancel() && !mPdfFound) {
			if (mPdfUrlCheckQueue.isEmpty()) {
				onCompletedCheckingForPdfs();
			} else {
				final PossiblePdfUrl nextPossibleUrl = mPdfUrlCheckQueue.poll();
				// The queue can be cleared from another thread between isEmpty and poll, so null
				// is handled as an empty queue.
				if (nextPossibleUrl == null) {
					onCompletedCheckingForPdfs();
				} else if (shouldBeConsideredPdfWithoutUsingHeadRequest(nextPossibleUrl.rawUrl)) {
					CrawlStepsExecutor.logForCrawlTesting("Skipped PDF check queue cause it can be considered PDF already.");
					sendCallbackForPdfFound(nextPossibleUrl.rawUrl, nextPossibleUrl.crawlUrlSource);
				} else {

					// The request type and the IP range flag are read from the subclass at every
					// step; the page URL stays fixed for the whole chain.
					Urls.checkIsPdfAsync(mArticle, nextPossibleUrl.rawUrl, pageUrl, pdfCheckRequestType(), withinIpRange(), new Urls.IsPdfCallback() {
						@Override
						public void onResult(boolean doesNextPossibleUrlLookLikePdf) {
							if (doesNextPossibleUrlLookLikePdf) {
								sendCallbackForPdfFound(nextPossibleUrl.rawUrl, nextPossibleUrl.crawlUrlSource);
							} else {
								checkHeadersForNextPdfInQueue(expectedPageLoadTime, pageUrl);
							}
						}

						@Override
						public void onFailure(Exception e) {
							// A failed check counts as not a PDF, and the chain moves on.
							checkHeadersForNextPdfInQueue(expectedPageLoadTime, pageUrl);
						}
					});
				}
			}
		}
	}

	private void checkIsPdfByNameOrPutOnQueueForAsyncCheck(final String urlString, final CrawlUrlSource crawlUrlSource) {
		// Callable from any thread; the decision and the queueing always run on the main thread.
		Threading.postToMainIfNeeded(new Runnable() {
			@Override
			public void run() {
				checkIsPdfByNameOrPutOnQueueForAsyncCheck_onMainThread(urlString, crawlUrlSource);
			}
		});
	}

	public void addPdfUrlFromDownloadListener(String pdfUrl) {
		mPdfUrlsFromDownloadListener.add(pdfUrl);
	}

	// if the original URL is "http://example.com/my/path" then we
	// search for other encountered full URLs that start with the shorter URL.
	// the thinking is we may have encountered a URL that is the full URL for
	// the PDF we want. and so we return it
	public String getFullEncounteredPdfUrl(String originalUrlStr) {
		// Exact matches are skipped, so only strictly longer URLs count. With several candidates
		// the first one in the HashSet's unspecified order is returned. With none, the result is
		// the empty string.
		List<String> fullUrls = new ArrayList<>();
		for (String encountered : mEncounteredUrls) {
			if (!encountered.equals(originalUrlStr)) {
				if (encountered.startsWith(originalUrlStr)) {
					fullUrls.add(encountered);
				}
			}
		}

		String fullUrl = "";

		if (fullUrls.size() > 0) {

			if (fullUrls.size() == 1) {
				fullUrl = fullUrls.get(0);
				CrawlStepsExecutor.logForCrawlTesting("Found sole possible 'full' URL: " + fullUrl);
			} else {
				fullUrl = fullUrls.get(0);
				CrawlStepsExecutor.logForCrawlTesting("Found multiple possible 'full' URLs for original URL: " + originalUrlStr);
				for (String url : fullUrls) {
					CrawlStepsExecutor.logForCrawlTesting(url);
				}
			}
		}

		return fullUrl;
	}

	private boolean shouldBeConsideredPdfWithoutUsingHeadRequest(String urlString) {
		// URLs that extend a URL reported by the download listener count as PDFs
		for (String fromDownloadListener : mPdfUrlsFromDownloadListener) {
			// Only longer URLs match, never the listener URL itself: a listener URL u matches u +
			// "?dl=1" but not u.
			if (!urlString.equals(fromDownloadListener)) {
				if (urlString.startsWith(fromDownloadListener)) {
					return true;
				}
			}
		}

		return Urls.shouldBeConsideredPdfWithoutUsingHeadRequest(urlString);
	}

	/**
	 * Checks run in this order: PDF already found, subclass veto, already reported, then PDF by
	 * appearance (reported directly, with no dedup) or queued once. Only non-PDF-looking URLs are
	 * recorded as encountered.
	 */
	private void checkIsPdfByNameOrPutOnQueueForAsyncCheck_onMainThread(String urlString, CrawlUrlSource crawlUrlSource) {
		if (!mPdfFound) {

			if (!shouldDefinitelyNotCheckIfUrlIsPdf(urlString)) {
				if (!mAlreadyCheckedPdfUrls.contains(urlString)) {

					if (shouldBeConsideredPdfWithoutUsingHeadRequest(urlString)) {
						CrawlStepsExecutor.logForCrawlTesting("URL is a PDF by appearances, sending callback - " + urlString);
						sendCallbackForPdfFound(urlString, crawlUrlSource);
					} else {

						mEncounteredUrls.add(urlString); // get full encountered PDF URL needs this

						if (mUrlsAlreadyCheckedOrQueuedToBeChecked.add(urlString)) {
							CrawlStepsExecutor.logForCrawlTesting("URL of source " + crawlUrlSource + " was added to the queue to be checked for PDF - " + urlString);
							final PossiblePdfUrl possibleUrl = new PossiblePdfUrl(urlString, crawlUrlSource);
							mPdfUrlCheckQueue.offer(possibleUrl);
						} else {
							CrawlStepsExecutor.logForCrawlTesting("URL was already checked for PDF or in the queue to be so - " + urlString);
						}
					}
				} else {
					CrawlStepsExecutor.logForCrawlTesting("Not checking URL for PDF because URL is in the list of already checked PDFs - " + urlString);
				}
			} else {
				CrawlStepsExecutor.logForCrawlTesting("Not checking URL for PDF because subclass told us not to (download was probably attempted and failed) - " + urlString);
			}
		} else {
			CrawlStepsExecutor.logForCrawlTesting("Not checking URL for PDF because PDF already found - " + urlString);
		}
	}

	/**
	 * The check is repeated on the main thread to catch a PDF accepted between posting and
	 * running; in that case, and when a PDF was already found before posting, the checked URLs are
	 * cleared instead.
	 */
	public void sendCallbackForPdfFound(final String pdfUrl, final CrawlUrlSource crawlUrlSource) {
		if (!mPdfFound) {
			CrawlStepsExecutor.logForCrawlTesting("Posting URL to main thread for callback - " + pdfUrl);
			Threading.postToMain(new Runnable() {
				@Override
				public void run() {
					if (mPdfFound) {
						CrawlStepsExecutor.logForCrawlTesting("Now on main thread but can't send callback since PDF was found in mean time, resetting checked URLs - " + pdfUrl);
						resetCheckedUrls();
					} else {

						// The subclass's answer becomes mPdfFound, so a rejected URL lets the
						// search go on. The URL is marked as reported either way.
						mPdfFound = PdfCheckingWebViewClient.this.onPdfFound(pdfUrl, crawlUrlSource);

						CrawlStepsExecutor.logForCrawlTesting("Now on main thread and subclass has deemed the pdfIsUrl=" + mPdfFound + " - " + pdfUrl);
						mAlreadyCheckedPdfUrls.add(pdfUrl);
					}
				}
			});
		} else {
			CrawlStepsExecutor.logForCrawlTesting("Can't send callback since pdf is already found, resetting checked URLs - " + pdfUrl);
			resetCheckedUrls();
		}
	}
}
