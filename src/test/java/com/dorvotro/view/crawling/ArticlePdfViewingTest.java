package com.dorvotro.view.crawling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.dorvotro.R;
import com.dorvotro.app.ApiStandInApp;
import com.dorvotro.app.BzApp;
import com.dorvotro.app.WebViewBrowser;
import com.dorvotro.controller.LibraryController;
import com.dorvotro.controller.LibraryControllerState;
import com.dorvotro.controller.TocController;
import com.dorvotro.models.core.journal.Article;
import com.dorvotro.models.v2api.V2ApiArticlesPage;
import com.evmetor.sdk.Evmetor;
import com.evmetor.sdk.model.Document;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = BzApp.class)
public class ArticlePdfViewingTest {

    /**
     * Opens the open access library's first journal and chooses the first article without an
     * abstract; the app's crawl finds its PDF, downloads and validates it, and shows it.
     */
    static ArticleViewingActivity openArticleWithDownloadedPdf() throws Exception {
        ApiStandInApp.enterOpenAccessLibrary();
        ApiStandInApp.openFirstJournal();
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
        final ArticleViewingActivity activity = openArticleWithDownloadedPdf();
        final Article article = activity.getArticle();
        assertEquals(article.getFilenameForCaching(), activity.pdfFile().articleFile.getName());
        try (PDDocument pdf = PDDocument.load(activity.pdfFile().articleFile)) {
            assertTrue(new PDFTextStripper().getText(pdf).contains(article.getTitle()));
        }
        assertNotNull(activity.getPdfReader().m_view.m_layout.m_scroller);
    }

    @Test
    public void articleIsExportedToEvmetorAfterSignIn() throws Exception {
        final ArticleViewingActivity activity = openArticleWithDownloadedPdf();
        final Article article = activity.getArticle();
        final List<Evmetor.SentDocument> sent = Evmetor.getInstance().getSentDocuments();
        Evmetor.getInstance().signOut();
        sent.clear();

        // a cancelled sign-in sends nothing
        shadowOf(activity).clickMenuItem(R.id.pdf_viewer_menu_item_send_to_evmetor);
        Intent signIn = shadowOf(activity).getNextStartedActivity();
        assertEquals(Evmetor.SIGN_IN_ACTION, signIn.getAction());
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        assertTrue(sent.isEmpty());

        // a signed-in export sends the article's citation with its PDF
        shadowOf(activity).clickMenuItem(R.id.pdf_viewer_menu_item_send_to_evmetor);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertEquals(1, sent.size());
        final Document document = sent.get(0).document;
        assertEquals(article.getTitle(), document.title);
        assertEquals(article.getArticleStartPage() + " - " + article.getArticleEndPage(), document.pages);
        assertEquals(article.getArticleDOI(), document.identifiers.get("doi"));
        assertEquals(article.getJournalSubset().title(), document.source);
        assertEquals(article.getIssue().getIssueVolume(), document.volume);
        assertSame(activity.pdfFile().articleFile, sent.get(0).file);

        // once signed in, the export goes out at once
        shadowOf(activity).clickMenuItem(R.id.pdf_viewer_menu_item_send_to_evmetor);
        assertEquals(2, sent.size());
    }
}
