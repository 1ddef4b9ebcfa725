/*
 * Lets a WebView page fetch a PDF in JavaScript and hand the bytes back to Java.
 * startJsPdfDownload attaches one bridge object per WebView, fills placeholders in a raw-resource
 * script and injects it into the page head. The script calls the @JavascriptInterface methods on
 * the WebView's bridge thread, and these repost their results to the main thread for the Delegate.
 * The bridge is reused for later downloads in the same WebView, with its delegate, cancel flag and
 * URL source reset each time. Cancellation through cancel() or the delegate's isCancelled silences
 * every callback.
 */
package com.dorvotro.models.crawling;

import android.content.Context;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.dorvotro.R;
import com.dorvotro.utils.AndroidFileUtils;
import com.dorvotro.utils.Logger;
import com.dorvotro.utils.Threading;

import java.net.URLEncoder;
import java.text.ParseException;
import java.util.WeakHashMap;

/**
 * Responsible for downloading a PDF by injecting a JavaScript.
 */
class JsPdfDownloader implements AbstractPdfDownloader {

    /**
     * The three on... callbacks are posted to the main thread, while isCancelled is also polled
     * from the bridge thread.
     */
    interface Delegate {
        boolean isCancelled();
        void onJsPdfDownloadProgress(int loadedBytes, int totalBytes);
        void onJsPdfDownloadSuccess(JsPdfDownloader downloader, PdfStreamFromJsDownload pdfStreamFromJsDownload);
        void onJsPdfDownloadError(JsPdfDownloader downloader, String pdfUrl, Throwable cause);
    }

    /**
     * Default source, used until addJsPdfDownloaderToWebView overwrites it.
     */
    private CrawlUrlSource mCrawlUrlSource = CrawlUrlSource.INTERCEPTED_WEB_VIEW_URL;

    /**
     * One downloader per WebView, so addJavascriptInterface is called once per view. Keys are
     * weak, so an otherwise unreachable WebView can drop out together with its entry.
     */
    private static final WeakHashMap<WebView, JsPdfDownloader> JS_PDF_DOWNLOADER_REGISTRY = new WeakHashMap<>();

    private Delegate mDelegate;

    /**
     * Reset to false each time the downloader is reused for a new download.
     */
    private boolean mIsCancelled = false;

    private JsPdfDownloader() {
    }

    @Override
    public void cancel() {
        mIsCancelled = true;
    }

    private static JsPdfDownloader existingDownloader(WebView webView) {
        return JS_PDF_DOWNLOADER_REGISTRY.get(webView);
    }

    /**
     * Name under which the bridge is exposed to page JavaScript; it is also written into the
     * script's placeholder so both sides match.
     */
    public static final String JAVASCRIPT_INTERFACE_NAME = "JsPdfDownloader";

    @JavascriptInterface
    public void handleJsPdfDownloadError(final String pdfUrl, final String errorMessage) {
        // Checked on the bridge thread and again on the main thread, since a cancel may arrive
        // between the two.
        if (isCancelled()) {
            return;
        }

        Threading.postToMain(new Runnable() {
            @Override
            public void run() {
                if (isCancelled()) {
                    return;
                }

                Logger.e(JsPdfDownloader.class, "Error Downloading PDF through JS: " + errorMessage);
                Exception error = new Exception(errorMessage);
                if (shouldCallDelegate()) {
                    mDelegate.onJsPdfDownloadError(JsPdfDownloader.this, pdfUrl, error);
                }
            }
        });
    }

    @JavascriptInterface
    public void handleJsPdfDownloadProgress(final int loadedBytes, final int totalBytes) {
        if (isCancelled()) {
            return;
        }

        Threading.postToMain(new Runnable() {
            @Override
            public void run() {
                if (shouldCallDelegate()) {
                    mDelegate.onJsPdfDownloadProgress(loadedBytes, totalBytes);
                }
            }
        });
    }

    @JavascriptInterface
    public void handleJsPdfDownloadSuccess(final String pdfUrl, final String dataBase64Encoded) {
        if (isCancelled()) {
            return;
        }

        try {
            // Strips a leading data-URL prefix before decoding; input without that exact prefix is
            // decoded as it is. Invalid Base64 throws and is handled by the catch below.
            byte[] rawPdfByes = Base64.decode(dataBase64Encoded.replaceFirst("^data:application/pdf;base64,", ""), Base64.DEFAULT);
            // An empty decode result is reported as a ParseException instead of being passed on as
            // a zero-byte PDF.
            if (rawPdfByes == null || rawPdfByes.length <= 0) {
                Logger.e("Could not decode Base64 from downloaded Blob URL, found zero bytes." + dataBase64Encoded);
                Threading.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (shouldCallDelegate()) {
                            mDelegate.onJsPdfDownloadError(JsPdfDownloader.this, pdfUrl,
                                    new ParseException("Could not decode Base64 from downloaded Blob URL, found zero bytes.", 0)
                            );
                        }
                    }
                });

                return;
            }

            // Decoding happens on the bridge thread; only the finished stream object is handed to
            // the main thread.
            final PdfStreamFromJsDownload pdfStreamFromJsDownload = new PdfStreamFromJsDownload(pdfUrl, rawPdfByes);
            Threading.postToMain(new Runnable() {
                @Override
                public void run() {
                    if (shouldCallDelegate()) {
                        mDelegate.onJsPdfDownloadSuccess(JsPdfDownloader.this, pdfStreamFromJsDownload);
                    }
                }
            });
        } catch (final Throwable e) {
            Logger.e(e);
            Logger.e("Could not decode Base64 from downloaded Blob URL: " + dataBase64Encoded);
            Threading.postToMain(new Runnable() {
                @Override
                public void run() {
                    if (shouldCallDelegate()) {
                        mDelegate.onJsPdfDownloadError(JsPdfDownloader.this, pdfUrl, e);
                    }
                }
            });
        }
    }

    /**
     * True if either the local flag or the delegate says so; with no delegate, only the local flag
     * counts.
     */
    private boolean isCancelled() {
        boolean cancelledByDelegate = false;
        if (mDelegate != null) {
            cancelledByDelegate = mDelegate.isCancelled();
        }

        return mIsCancelled || cancelledByDelegate;
    }

    private boolean shouldCallDelegate() {
        return !isCancelled() && mDelegate != null;
    }

    /**
     * Plain text replacement of three placeholders; pdfUrl is inserted exactly as given.
     */
    private static String getJsPdfDownloaderScript(Context context, String pdfUrl) {
        String js = AndroidFileUtils.getRawResource(context, R.raw.js_pdf_downloader);
        js = js.replace("${javascriptInterfaceName}", JAVASCRIPT_INTERFACE_NAME);
        js = js.replace("${pdfUrl}", pdfUrl);
        js = js.replace("${mimeType}", "application/pdf");
        return js;
    }

    /**
     * Reuses the bridge already attached to this WebView. Each call replaces the previous
     * delegate, so only the latest caller receives callbacks.
     */
    static JsPdfDownloader addJsPdfDownloaderToWebView(WebView webView, CrawlUrlSource crawlUrlSource, final Delegate delegate) {
        JsPdfDownloader jsPdfDownloader = existingDownloader(webView);
        if (jsPdfDownloader == null) {
            jsPdfDownloader = new JsPdfDownloader();

            webView.addJavascriptInterface(jsPdfDownloader, JAVASCRIPT_INTERFACE_NAME);
            JS_PDF_DOWNLOADER_REGISTRY.put(webView, jsPdfDownloader);
        }

        jsPdfDownloader.setDelegate(delegate);
        jsPdfDownloader.mIsCancelled = false;
        jsPdfDownloader.mCrawlUrlSource = crawlUrlSource;

        return jsPdfDownloader;
    }

    private void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public CrawlUrlSource crawlUrlSource() {
        return mCrawlUrlSource;
    }

    /**
     * Injects the downloader script into the page's head; the script is URL-encoded and then Base64-encoded.
     */
    static JsPdfDownloader startJsPdfDownload(WebView webView, Context context, final String pdfUrl, CrawlUrlSource crawlUrlSource, Delegate delegate) throws Throwable {
        JsPdfDownloader jsPdfDownloader = addJsPdfDownloaderToWebView(webView, crawlUrlSource, delegate);

        String jsPdfDownloaderScript = getJsPdfDownloaderScript(context, pdfUrl);
        // URL-encoding and then Base64-encoding lets any script text sit inside a single-quoted JS
        // literal. "+" becomes "%20" because URLEncoder writes spaces as "+", which
        // decodeURIComponent would not turn back into spaces; in the page, atob and
        // decodeURIComponent undo the two steps.
        jsPdfDownloaderScript = URLEncoder.encode(jsPdfDownloaderScript, "UTF-8");
        jsPdfDownloaderScript = jsPdfDownloaderScript.replace("+", "%20");
        jsPdfDownloaderScript = Base64.encodeToString(jsPdfDownloaderScript.getBytes(), Base64.NO_WRAP);

        String js = "javascript:(function() {" +
                "var parent = document.getElementsByTagName('head').item(0);" +
                "var script = document.createElement('script');" +
                "script.type = 'text/javascript';" +
                "script.innerHTML = decodeURIComponent(window.atob('" + jsPdfDownloaderScript + "'));" +
                "parent.appendChild(script)" +
                "})()";

        // Loading a javascript: URL runs the snippet in the current page, which needs a head
        // element to append the script to.
        webView.loadUrl(js);

        return jsPdfDownloader;
    }
}
