package com.dorvotro.view.crawling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.dorvotro.app.ApiStandInApp;
import com.dorvotro.app.BzApp;
import com.dorvotro.app.WebViewBrowser;
import com.dorvotro.controller.LibraryController;
import com.dorvotro.controller.LibraryControllerState;
import com.dorvotro.controller.TocController;
import com.dorvotro.models.core.journal.Article;
import com.dorvotro.models.core.library.LibraryAuthCredentials;
import com.dorvotro.models.reporting.DorvotroErrorReportType;
import com.dorvotro.models.v2api.V2ApiArticlesPage;
import com.dorvotro.models.v2api.urlparams.V2ApiPaginationCursor;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = BzApp.class)
public class ArticlePdfViewingTest {

    /**
     * In the library entered, opens the first journal and chooses the first article without an
     * abstract; the app's crawl finds its PDF, downloads and validates it, and shows it.
     */
    static ArticleViewingActivity openArticleWithDownloadedPdf() throws Exception {
        return openArticleWithDownloadedPdf(0);
    }

    /** The same in the Nth journal of that subject. */
    static ArticleViewingActivity openArticleWithDownloadedPdf(int journalIndex) throws Exception {
        ApiStandInApp.openJournal(journalIndex);
        ApiStandInApp.waitUntil("articles", () -> TocController.get().chosenIssue().hasAtLeastSomeArticlesLoaded());

        final V2ApiArticlesPage page = TocController.get().chosenIssue().articlesPage();
        int index = 0;
        while (!page.get(index).articleAbstract().isEmpty()) {
            index++;
        }
        // A device's storage is mounted (Robolectric's default has none, and the app then fetches no article).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LibraryController.get().actions().chooseArticleForCrawling(index, page);
        final ArticleViewingActivity activity = Robolectric.buildActivity(ArticleViewingActivity.class).setup().get();
        WebViewBrowser.browseUntil("PDF view", () -> activity.getPdfReader() != null);
        assertEquals(LibraryControllerState.ARTICLE_PDF_SCREEN, LibraryController.get().state().enumState);
        return activity;
    }

    @Test
    public void articlePdfIsFoundDownloadedAndShown() throws Exception {
        ApiStandInApp.enterOpenAccessLibrary();
        final ArticleViewingActivity activity = openArticleWithDownloadedPdf();
        final Article article = activity.getArticle();
        assertEquals(article.getFilenameForCaching(), activity.pdfFile().articleFile.getName());
        try (PDDocument pdf = PDDocument.load(activity.pdfFile().articleFile)) {
            assertTrue(new PDFTextStripper().getText(pdf).contains(article.getTitle()));
        }
        assertNotNull(activity.getPdfReader().m_view.m_layout.m_scroller);
    }

    /**
     * A member paired inside the BPS library's network (201) steps outside it: the library still loads,
     * and a subscribed article's crawl and PDF go through the library's tunneling proxy with the pairing's token.
     */
    @Test
    public void aPairedMemberOutsideTheNetworkGetsTheArticleThroughTheTunnelingProxy() throws Exception {
        ApiStandInApp.signInAsReader("&library-id=201");
        ApiStandInApp.setClientAddress("192.0.2.9");
        try {
            ApiStandInApp.enterLibrary(libraries -> libraries.getOptionById(201),
                    loginInfo -> LibraryAuthCredentials.newInstanceWithCredentials(loginInfo, "", ""));
            openArticleWithDownloadedPdf(1);
        } finally {
            ApiStandInApp.setClientAddress("203.0.113.7");
        }
        final String proxied = ApiStandInApp.recorded("proxied").toString();
        assertTrue(proxied, proxied.contains(".pdf") && proxied.contains("\"userId\":501"));
    }

    /**
     * An article whose page (here its interlibrary loan page) matches no crawl step and links no PDF.
     * The page is ready only once the check of its address for a PDF has begun, as on a slow device, so
     * no check is waiting when no step matches: the crawl ends at the dead end, not at its overall timeout.
     */
    @Test
    public void aCrawlThatMatchesNoStepEndsAtTheDeadEnd() throws Exception {
        ApiStandInApp.enterCardLibrary();
        ApiStandInApp.openFirstJournal();
        ApiStandInApp.waitUntil("articles", () -> TocController.get().chosenIssue().hasAtLeastSomeArticlesLoaded());
        final Article listed = TocController.get().chosenIssue().articlesPage().get(0);
        final JSONObject attributes = new JSONObject(listed.toJsonSpecAttributes())
                .put("contentLocation", listed.getArticleILLUrl()).put("fullTextFile", "");
        final Article article = Article.newV2ApiArticle(
                new JSONObject().put("id", 1).put("attributes", attributes), listed.getIssue());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LibraryController.get().actions().chooseArticleForCrawling(0,
                new V2ApiArticlesPage(Collections.singletonList(article), V2ApiPaginationCursor.NULL));
        Robolectric.buildActivity(ArticleViewingActivity.class).setup();
        final boolean[] loaded = new boolean[1];
        WebViewBrowser.log = line -> loaded[0] |= line.contains(listed.getArticleILLUrl());
        try {
            WebViewBrowser.browseUntil("the interlibrary loan page", () -> loaded[0]);
        } finally {
            WebViewBrowser.log = line -> {};
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        WebViewBrowser.browseUntil("the dead end",
                () -> LibraryController.get().state().enumState == LibraryControllerState.ARTICLE_WEBVIEW_SCREEN);
        assertEquals(DorvotroErrorReportType.DEAD_END, LibraryController.get().articleWebViewResolution().errorReportType);
    }
}
