package com.dorvotro.models.crawling;

import android.webkit.DownloadListener;

import com.dorvotro.utils.RunnableWithArg;

/**
 * The main responsibility of this guy is discover PDF url objects when a user
 * clicks the "Download PDF" button and we know we should grab the final PDF URL
 * he's asking for.
 */
public class WebViewPdfDownloadListener implements DownloadListener {
    private final RunnableWithArg<String> mOnPdfUrlFound;

    public WebViewPdfDownloadListener(RunnableWithArg<String> onPdfUrlFound) {
        this.mOnPdfUrlFound = onPdfUrlFound;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // A substring match on the MIME type, for example "application/pdf" or
        // "application/x-pdf". Any other download is ignored and the callback is not run.
        if (mimetype.contains("pdf") || mimetype.contains("PDF")) {
            mOnPdfUrlFound.run(url);
        }
    }
}
