package com.dorvotro.view.crawling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dorvotro.R;
import com.dorvotro.app.ApiStandInApp;
import com.dorvotro.app.BzApp;
import com.dorvotro.controller.LibraryController;
import com.dorvotro.controller.LibraryControllerState;
import com.dorvotro.controller.TaxonomyController;
import com.dorvotro.controller.TocController;
import com.dorvotro.models.core.journal.Article;
import com.dorvotro.models.core.taxonomy.AbstractLibraryTaxonomyNode;
import com.dorvotro.models.core.taxonomy.LibraryTaxonomyNodeWithJournals;
import com.dorvotro.models.core.taxonomy.TaxonomySearchable;
import com.dorvotro.models.crawling.ArticleFileResolution;
import com.dorvotro.models.v2api.V2ApiArticlesPage;
import com.evmetor.sdk.Evmetor;
import com.evmetor.sdk.model.Document;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.URL;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = BzApp.class)
public class ArticlePdfViewingTest {

    /**
     * Opens the open access library's first journal and chooses the first article without an
     * abstract, whose PDF was downloaded from the API stand-in into the app's PDF cache before.
     */
    static ArticleViewingActivity openArticleWithDownloadedPdf() throws Exception {
        ApiStandInApp.enterOpenAccessLibrary();
        AbstractLibraryTaxonomyNode node = TaxonomyController.get().chosenNode();
        while (!(node instanceof LibraryTaxonomyNodeWithJournals)) {
            final TaxonomySearchable child = node.childAt(0, LibraryController.get().holdings());
            TaxonomyController.get().actions().drillIntoNode(child);
            ApiStandInApp.waitUntil("subject opened", () -> TaxonomyController.get().chosenNode() == child);
            node = (AbstractLibraryTaxonomyNode) child;
        }
        TaxonomyController.get().actions().drillIntoNode(node.childAt(0, LibraryController.get().holdings()));
        ApiStandInApp.waitForLibraryState(LibraryControllerState.ISSUE_TOC_SCREEN);
        ApiStandInApp.waitUntil("articles", () -> TocController.get().chosenIssue().hasAtLeastSomeArticlesLoaded());

        final V2ApiArticlesPage page = TocController.get().chosenIssue().articlesPage();
        int index = 0;
        while (!page.get(index).articleAbstract().isEmpty()) {
            index++;
        }
        final Article article = page.get(index);
        // Written as the app's PDF downloader writes it, with its MD5 beside it.
        final File pdf = ArticleFileResolution.newArticleFile(BzApp.get(), article);
        FileUtils.forceMkdirParent(pdf);
        try (java.io.InputStream in = new URL(article.getFullTextFileUrl()).openStream();
             java.io.OutputStream out = com.dorvotro.models.caching.StorageCache.addArticleFile(BzApp.get(), pdf)) {
            in.transferTo(out);
        }

        LibraryController.get().actions().chooseArticleForCrawling(index, page);
        ApiStandInApp.waitForLibraryState(LibraryControllerState.ARTICLE_PDF_SCREEN);
        final ArticleViewingActivity activity = Robolectric.buildActivity(ArticleViewingActivity.class).setup().get();
        ApiStandInApp.waitUntil("PDF view", () -> activity.getPdfReader() != null);
        return activity;
    }

    @Test
    public void downloadedPdfIsValidatedAndOpenedInTheArticleView() throws Exception {
        final ArticleViewingActivity activity = openArticleWithDownloadedPdf();
        assertEquals(activity.getArticle().getFilenameForCaching(), activity.pdfFile().articleFile.getName());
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
