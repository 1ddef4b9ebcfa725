/*
 * Outcome of a crawl that ended in a WebView rather than a downloaded PDF. It carries the view and
 * its type, the PDF sniff configuration, the IP-range flag, an error report type and id, a
 * possible PDF URL, and whether the page HTML was empty. The journal embargo text is computed once
 * at construction, and showEmbargoHeader tests only that text.
 */
package com.dorvotro.models.crawling;

import android.webkit.WebView;

import com.dorvotro.models.core.journal.Article;
import com.dorvotro.models.core.journal.Issue;
import com.dorvotro.models.core.journal.Journal;
import com.dorvotro.models.reporting.DorvotroErrorReportType;

import org.apache.commons.lang.StringUtils;

public class ArticleWebViewResolution extends AbstractArticleResolution {

    private static final WebView NULL_WEB_VIEW = null;
    /**
     * Sentinel: null view, DEAD_END report type, report id −1, HTML treated as empty, and no
     * candidate URL.
     */
    public static final ArticleWebViewResolution EMPTY = new ArticleWebViewResolution(Article.NULL,
            NULL_WEB_VIEW, CrawlListener.WebViewType.DIRECT_TO_WEBVIEW,
            PdfCheckRequestType.DEFAULT_SNIFF_CONFIG, false,
            DorvotroErrorReportType.DEAD_END, -1, true, "");

    public final WebView webView;
    public final Article article;
    public final CrawlListener.WebViewType webViewType;
    public final PdfCheckRequestType.SniffConfig pdfSniffConfig;
    public final boolean withinIpRange;
    public final DorvotroErrorReportType errorReportType;
    public final String possiblePdfUrl;
    public final int reportId;
    public final boolean webViewHtmlEmpty;
    public final String journalEmbargoDescription;


    public ArticleWebViewResolution(Article article, WebView webView, CrawlListener.WebViewType webViewType,
                                    PdfCheckRequestType.SniffConfig pdfSniffConfig, boolean withinIpRange,
                                    DorvotroErrorReportType errorReportType, int reportId, boolean webViewHtmlEmpty,
                                    String possiblePdfUrl) {
        this.article = article;
        this.webView = webView;
        this.webViewType = webViewType;
        this.pdfSniffConfig = pdfSniffConfig;
        this.withinIpRange = withinIpRange;
        this.possiblePdfUrl = possiblePdfUrl;
        // Fixed at construction; later changes to the article's issue do not update it.
        this.journalEmbargoDescription = generateJournalEmbargoDescription(article);
        this.errorReportType = errorReportType;
        this.reportId = reportId;
        this.webViewHtmlEmpty = webViewHtmlEmpty;
    }

    private String generateJournalEmbargoDescription(Article article) {
        Issue currentIssue = article.getIssue();
        // Text is produced only when there is an issue, it is embargoed or outside the
        // subscription, and its journal subset is a Journal; otherwise the result is "".
        if (currentIssue != null &&
                currentIssue.isEmbargoedOrOutsideSubscription() && article.getIssue().getJournalSubset()
                instanceof Journal) {
            return ((Journal) article.getIssue().getJournalSubset()).getJournalEmbargoDescription();
        }
        return "";
    }

    public boolean showEmbargoHeader() {
        // False for both null and "".
        return StringUtils.isNotEmpty(journalEmbargoDescription);
    }

}
