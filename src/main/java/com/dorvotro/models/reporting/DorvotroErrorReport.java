/*
 * Builds the error report that is sent when crawling or downloading an article fails. Callers feed
 * it the crawl as it runs: start URL, crawl steps, loaded pages, free text and visited URLs. All
 * of this goes into one text buffer. At send time, format() adds the last URL, the error type, the
 * crawl step count and the user's email to the shared query string. getDataQuery() puts article
 * and issue lines in front of the buffered text and returns it as a form-encoded body. setArticle
 * must run before getDataQuery, or the banner is left out.
 */
package com.dorvotro.models.reporting;

import com.dorvotro.app.BzApp;
import com.dorvotro.controller.LibraryController;
import com.dorvotro.models.core.journal.Article;
import com.dorvotro.models.crawling.CrawlStep;
import com.dorvotro.models.crawling.CrawlStepAction;
import com.dorvotro.utils.Logger;
import com.dorvotro.utils.PojoUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Used to report problems with crawling or downloading issues, etc.
 * <p/>
 * Note that you don't need to include attributes like deviceID, appVersion, site info, etc, since
 * this superclass takes care of that automatically; just call {@link #setArticle(com.dorvotro.models.core.journal.Article)}
 * if a relevant article was being loaded (if not, plug that info into the WebPageString manually),
 * and {@link #setErrorType(DorvotroErrorReportType)} appropriately, then send the report.
 *
 */
public class DorvotroErrorReport extends DorvotroReport {
    public static final String ASTERISKS = "********** ";
    /**
     * Holds every line the add and log methods write, in call order; getDataQuery sends it as the
     * webPageString value.
     */
    private StringBuilder webPageBuilder = new StringBuilder();
    // Only the last URL is reported; the second one is also written to the web page string
    private List<String> urlsBuilder = new ArrayList<String>();
    private String errorTypeRaw;
    private String pubName;
    private String issueName;
    private String articleName;
    /**
     * Stays 0 until setNumberCrawlSteps is called; format() sends it as crawlstep_count.
     */
    private int crawlStepsNumber;

    /**
     * Uses seconds and a numeric zone offset, so entries from the same crawl can be ordered and
     * compared.
     */
    private static String timestamp() {
        return PojoUtils.newSimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(new Date());
    }

    /**
     * @param url         url of web page
     * @param pageContent page contents at url
     */
    public void addWebPage(String url, String pageContent) {
        // Each page gets a header line holding its URL and load time, then the raw content, so
        // several pages stay apart in one buffer.
        webPageBuilder.append("\n********** New page finished loading [");
        webPageBuilder.append(url);
        webPageBuilder.append("] [");
        webPageBuilder.append(timestamp());
        webPageBuilder.append("]\n\n");
        webPageBuilder.append(pageContent);
        webPageBuilder.append("\n");
    }

    public void log(String data, String metadata) {
        webPageBuilder.append("\n********** ");
        // Three newlines after the header set the entry apart from whatever the next call appends.
        String header = data + " [" + metadata + "] [" + timestamp() + "]\n\n\n";
        webPageBuilder.append(header);
    }

    /**
     * Add this data to the web page bodystring
     *
     * @param data string to add
     */
    public void addWebPageString(String data) {
        webPageBuilder.append(data);
    }

    /**
     * @param url String URL
     */
    public void addUrl(String url) {
        urlsBuilder.add(url);
        // Only the second URL added is copied into the text; the first and any third or later ones
        // stay in the list only.
        if (urlsBuilder.size() == 2) {
            addWebPageString("\nFirst URL after contentLocation: [" + url + "]\n");
        }
    }

    public void addStartUrl(String url) {
        webPageBuilder.append("Crawler: Android Crawl Engine\n\n");
        webPageBuilder.append("Starting crawl with URL = '" + url + "'\n");
    }

    /**
     * crawlStep may be null and then only the action is written; action must not be null, since it
     * is checked on every path.
     */
    public void addCrawlStep(CrawlStep crawlStep, CrawlStepAction action) {
        if (crawlStep != null) {
            webPageBuilder.append("\nprocess step " + crawlStep.name + " " + crawlStep.type);
        }

        if (action.isPdfUrl()) {
            webPageBuilder.append("\n********** Access PDF At: [" + action.getUrlToGo() + "]");
        } else if (action.isProcessUrl()) {
            webPageBuilder.append("\n********** Should load: [" + action.getUrlToGo() + "]");
        } else {
            webPageBuilder.append("\ncrawl step action:" + action.toString());
        }
    }

    public void setErrorType(DorvotroErrorReportType errorType) {
        errorTypeRaw = errorType.getName();
    }

    public void setErrorTypeRaw(String errorType) {
        errorTypeRaw = errorType;
    }

    public void setNumberCrawlSteps(int numberCrawlSteps) {
        crawlStepsNumber = numberCrawlSteps;
    }

    /**
     * Caches the publication, issue and article titles for the getDataQuery banner; with a null
     * article the fields keep their earlier values.
     */
    @Override public void setArticle(Article article) {
        super.setArticle(article);
        if (article != null) {
            pubName = article.getIssue().getJournalSubset().title();
            issueName = article.getIssue().getIssueTitle();
            articleName = article.getTitle();
        }
    }

    @Override protected void format() throws UnsupportedEncodingException {
        // For example, after addUrl("a") and addUrl("b") this sends lastURLAccessed=b; with no
        // URLs it sends the encoded "<unknown>". A null error type becomes "(null)" through
        // encode.
        String data = "<unknown>";
        if (urlsBuilder.size() > 0) {
            data = urlsBuilder.get(urlsBuilder.size() - 1);
        }
        addQueryParameter("lastURLAccessed", data);
        addQueryParameter("errorType", errorTypeRaw);
        // A decimal integer has no characters that need percent-encoding, so it is added
        // unencoded.
        addQueryParameter("crawlstep_count", Integer.toString(crawlStepsNumber), false);
        addQueryParameter("email", BzApp.get().getBzAuthManager().getCurrentUser().email());
    }

    public String getDataQuery() {
        // Read again from LibraryController at send time, not taken from crawlStepsNumber, so the
        // body and the query string can carry different counts.
        int count = LibraryController.get().crawlSteps().count();

        StringBuilder banner = new StringBuilder();
        if (article != null) {
            String issueDate = article.getIssue().getDisplayDateYear();
            // Null or empty dates both fall back to the placeholder text.
            if (!StringUtils.isNotEmpty(issueDate)) {
                issueDate = "(date unavailable)";
            }
            issueDate = " " + issueDate;

            // Every line is inserted at position 0, so the last insert comes first: the result
            // reads retrieval started, Article ID, Issue ID, then Journal ID.
            banner.insert(0, "Journal ID: [" + article.getJournalSubset().typedId().raw()
                             + "] [" + pubName + "]\n\n");
            banner.insert(0, "Issue ID: [" + article.getIssue().typedId().raw()
                             + "] [" + issueName + issueDate + "]\n\n");
            banner.insert(0, "Article ID: [" + article.typedId().raw()
                             + "] [" + articleName + "]\n\n");
            banner.insert(0, "Article retrieval started (Android)\n\n");
        }

        banner.append(webPageBuilder.toString())
              .append("\n\nNumber of crawl steps: [" + count + "]");

        StringBuilder dataBuilder = new StringBuilder("webPageString=");
        // If encoding fails, the error is logged and the partly built string is returned, which
        // can be just "webPageString=".
        try {
            dataBuilder.append(encode(banner.toString()));
            dataBuilder.append("&crawlstep_count=");
            dataBuilder.append(encode(String.valueOf(count)));
        } catch (UnsupportedEncodingException e) {
            Logger.e(this.getClass(), "UTF-8 is not supported for BZUS encoding! " + e);
        }
        return dataBuilder.toString();
    }
}
