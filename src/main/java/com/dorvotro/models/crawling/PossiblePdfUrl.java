/*
 * Pairs a candidate PDF URL with where it came from and, optionally, the WebView that crawling can
 * resume in.
 */
package com.dorvotro.models.crawling;

import android.webkit.WebView;

import java.io.Serializable;

import javax.annotation.Nullable;

public class PossiblePdfUrl implements Serializable {
    public final String rawUrl;
    public final CrawlUrlSource crawlUrlSource;
    /**
     * Transient, so a serialized and restored copy has null here.
     */
    @Nullable
    public final transient WebView webViewToContinueFrom;

    public PossiblePdfUrl(String rawUrl, CrawlUrlSource crawlUrlSource) {
        this.rawUrl = rawUrl;
        this.crawlUrlSource = crawlUrlSource;
        this.webViewToContinueFrom = null;
    }

    public PossiblePdfUrl(String rawUrl, WebView webViewToContinueFrom) {
        this.rawUrl = rawUrl;
        // This constructor always records the source as a PDF URL found earlier while crawling.
        this.crawlUrlSource = CrawlUrlSource.FROM_PREVIOUS_PDF_URL_FOUND_WHILE_CRAWLING;
        this.webViewToContinueFrom = webViewToContinueFrom;
    }

    /**
     * Equality and hash use rawUrl alone, so a set keeps one entry for a URL even if sources or
     * WebViews differ.
     */
    @Override
    public int hashCode() {
        return this.rawUrl.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof PossiblePdfUrl && ((PossiblePdfUrl) obj).rawUrl.equals(this.rawUrl);
    }
}
