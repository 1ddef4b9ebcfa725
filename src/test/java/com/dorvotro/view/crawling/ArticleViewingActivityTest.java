/*
 * Exercises the article screen that opens when an article is chosen for crawling. The tests cover
 * the interstitial page's title, authors, abstract and issue line, next and previous navigation,
 * the email item's analytics event, the downloaded-PDF footer, the retraction notice, and going
 * back before any page exists. Each test enters a library through ApiStandInApp, opens its first
 * journal and waits for an issue's articles. It then chooses an article through LibraryController
 * and builds ArticleViewingActivity with no intent, so what the screen shows comes from that
 * earlier choice. Tests destroy the controllers they build.
 */
package com.dorvotro.view.crawling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.dorvotro.R;
import com.dorvotro.app.ApiStandInApp;
import com.dorvotro.app.BzApp;
import com.dorvotro.app.ShadowServiceWorkerController;
import com.dorvotro.app.WebViewBrowser;
import com.dorvotro.controller.LibraryController;
import com.dorvotro.controller.LibraryControllerState;
import com.dorvotro.controller.TocController;
import com.dorvotro.controller.TocControllerState;
import com.dorvotro.models.core.journal.Article;
import com.dorvotro.models.core.journal.Issue;
import com.dorvotro.models.crawling.ArticleFileResolution;
import com.dorvotro.utils.AndroidViewUtils;
import com.dorvotro.view.toc.TocActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = BzApp.class, shadows = ShadowServiceWorkerController.class)
public class ArticleViewingActivityTest {

    /**
     * Reads a view's text. It throws if the id has no view or the view is not a TextView.
     */
    private static String text(ArticleViewingActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Chooses the Nth article of the chosen issue for crawling, and builds the article screen that opens. */
    private static ActivityController<ArticleViewingActivity> chooseArticle(int index) {
        // The choice must happen before the activity is built, because the activity takes its
        // article from it. The controller is returned unstarted, so a caller can choose create()
        // or setup().
        LibraryController.get().actions().chooseArticleForCrawling(index, TocController.get().chosenIssue().articlesPage());
        return Robolectric.buildActivity(ArticleViewingActivity.class);
    }

    @Test
    public void articleShowsItsInterstitialPageAndMovesToTheNextAndPreviousArticle() throws Exception {
        ApiStandInApp.enterOpenAccessLibrary();
        ApiStandInApp.openFirstJournal();
        ApiStandInApp.waitUntil("articles", () -> TocController.get().chosenIssue().hasAtLeastSomeArticlesLoaded());

        final Article first = TocController.get().chosenIssue().articlesPage().get(0);
        final Article second = TocController.get().chosenIssue().articlesPage().get(1);
        // tapping the first article row of the table of contents opens the article
        final ActivityController<TocActivity> toc = Robolectric.buildActivity(TocActivity.class).setup();
        final ViewPager tocPager = toc.get().findViewById(R.id.tab_view_pager);
        final ListView articles = AndroidViewUtils.firstChildOfType(
                (ViewGroup) AndroidViewUtils.getPageOrNull(tocPager, TocControllerState.ISSUE_ARTICLE_LIST.ordinal()), ListView.class);
        // Adapter position 1 is the first article's row, as the title asserted below confirms. The
        // row's view is built through the adapter, and that view is the one clicked.
        articles.performItemClick(articles.getAdapter().getView(1, null, articles), 1, 1);
        ApiStandInApp.waitUntil("interstitial",
                () -> LibraryController.get().state().enumState == LibraryControllerState.ARTICLE_INTERSTITIAL_SCREEN);
        Intent opened = null;
        // Drains every started activity and keeps the last one, which must be the article screen
        // the tap opened.
        for (Intent next; (next = shadowOf(BzApp.get()).getNextStartedActivity()) != null; ) {
            opened = next;
        }
        assertEquals(ArticleViewingActivity.class.getName(), opened.getComponent().getClassName());

        // Robolectric only records started activities, so the article screen is built here by
        // hand.
        final ActivityController<ArticleViewingActivity> controller =
                Robolectric.buildActivity(ArticleViewingActivity.class).setup();
        final ArticleViewingActivity activity = controller.get();
        assertEquals(first.getTitle(), text(activity, R.id.article_interstitial_article_title));
        assertEquals(first.getArticleAuthors(), text(activity, R.id.article_interstitial_authors));
        assertEquals(first.articleAbstract().raw(), text(activity, R.id.article_interstitial_abstract));

        // The next button loads the second article into the same activity. The wait ends when its
        // title appears.
        activity.findViewById(R.id.article_interstitial_next_button).performClick();
        ApiStandInApp.waitUntil("next article",
                () -> text(activity, R.id.article_interstitial_article_title).equals(second.getTitle()));

        activity.findViewById(R.id.article_interstitial_prev_button).performClick();
        ApiStandInApp.waitUntil("previous article",
                () -> text(activity, R.id.article_interstitial_article_title).equals(first.getTitle()));
        controller.pause().stop().destroy();
    }

    @Test
    public void anEmailedArticleSendsItsJournalIdWithItsAnalyticsEvent() throws Exception {
        ApiStandInApp.enterOpenAccessLibrary();
        ApiStandInApp.openFirstJournal();
        ApiStandInApp.waitUntil("articles", () -> TocController.get().chosenIssue().hasAtLeastSomeArticlesLoaded());
        final ActivityController<ArticleViewingActivity> controller = chooseArticle(0).setup();
        final Article article = controller.get().getArticle();

        // Choosing the email item must record an ArticleEmail event whose gaEventValue is the
        // article's journal id.
        shadowOf(controller.get()).clickMenuItem(R.id.pdf_viewer_menu_item_email);
        ApiStandInApp.waitUntil("the event", () -> ApiStandInApp.recordedEvent("ArticleEmail") != null);
        assertEquals(article.getJournalSubset().getJournalId(), ApiStandInApp.recordedEvent("ArticleEmail").getLong("gaEventValue"));
        controller.pause().stop().destroy();
    }

    @Test
    public void anArticleInPressShowsItsIssueAndYearWithoutPages() throws Exception {
        ApiStandInApp.enterCardLibrary();
        ApiStandInApp.openFirstJournal();
        // Switching the table of contents to its issue list makes the issues load.
        TocController.get().actions().chooseState(TocControllerState.ISSUE_LIST);
        ApiStandInApp.waitUntil("issues", () -> TocController.get().issuesPage().count() > 0);
        // the journal's first issue holds its articles in press, which have no pages
        final Issue inPress = TocController.get().issuesPage().get(0);
        // The test relies on the journal's first issue being the one that holds its articles in
        // press.
        assertTrue(inPress.isForArticlesInPress());
        TocController.get().actions().chooseIssue(inPress);
        // Both conditions are checked, so the wait cannot end on articles still loaded for the
        // previously chosen issue.
        ApiStandInApp.waitUntil("articles in press", () -> TocController.get().chosenIssue().isForArticlesInPress()
                && TocController.get().chosenIssue().hasAtLeastSomeArticlesLoaded());
        final ActivityController<ArticleViewingActivity> controller = chooseArticle(0).setup();
        final ArticleViewingActivity activity = controller.get();
        // The expected line is the in-press string, ", ", the issue's display year and a final
        // period, with no pages.
        assertEquals(activity.getString(R.string.articles_in_press) + ", " + inPress.getDisplayDateYear() + ".",
                text(activity, R.id.article_interstitial_issue_info));
        controller.pause().stop().destroy();
    }

    @Test
    public void tappingTheDownloadedFooterAfterThePdfWasRemovedFindsThePdfAgain() throws Exception {
        ApiStandInApp.enterOpenAccessLibrary();
        ApiStandInApp.openFirstJournal();
        ApiStandInApp.waitUntil("articles", () -> TocController.get().chosenIssue().hasAtLeastSomeArticlesLoaded());
        // Mounting external storage lets the app save the downloaded PDF.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the first article has an abstract, so its page stays once its PDF is downloaded
        final ActivityController<ArticleViewingActivity> controller = chooseArticle(0).setup();
        final ArticleViewingActivity activity = controller.get();
        final String downloaded = activity.getString(R.string.article_interstitial_view_full_paper);
        // The footer shows the view-full-paper message once the PDF is downloaded.
        WebViewBrowser.browseUntil("the PDF", () -> text(activity, R.id.footer_state__short_message).equals(downloaded));
        // Deletes the cached PDF behind the app's back, and asserts the deletion so the later
        // checks test a real missing file.
        assertTrue(ArticleFileResolution.newArticleFile(activity, activity.getArticle()).delete());

        // Tapping the footer with the file gone must show the not-found toast and then crawl and
        // download the PDF again.
        activity.findViewById(R.id.article_interstitial_footer_state_holder).performClick();
        assertEquals(activity.getString(R.string.article_interstitial_pdf_not_found), ShadowToast.getTextOfLatestToast());
        WebViewBrowser.browseUntil("the PDF again", () -> ArticleFileResolution.isPdfDownloaded(activity, activity.getArticle()));
        controller.pause().stop().destroy();
    }

    @Test
    public void aRetractedArticleShowsItsNoticeWithALinkToItsDetails() throws Exception {
        ApiStandInApp.enterCardLibrary();
        ApiStandInApp.openFirstJournal();
        ApiStandInApp.waitUntil("articles", () -> TocController.get().chosenIssue().hasAtLeastSomeArticlesLoaded());
        // the journal's second current article is retracted
        assertTrue(TocController.get().chosenIssue().articlesPage().get(1).isRestricted());
        final ActivityController<ArticleViewingActivity> controller = chooseArticle(1).setup();
        final ArticleViewingActivity activity = controller.get();
        final String notice = activity.getString(R.string.retraction_notice_upper);
        ApiStandInApp.waitUntil("the notice", () -> text(activity, R.id.footer_state__short_message).equals(notice));
        // Besides the notice, the footer must offer the view-details link.
        assertEquals(activity.getString(R.string.view_details), text(activity, R.id.footer_state__link_text));
        controller.pause().stop().destroy();
    }

    @Test
    public void backBeforeTheArticlePagesAreMadeGoesBackToTheTableOfContents() throws Exception {
        ApiStandInApp.enterOpenAccessLibrary();
        ApiStandInApp.openFirstJournal();
        ApiStandInApp.waitUntil("articles", () -> TocController.get().chosenIssue().hasAtLeastSomeArticlesLoaded());
        // created, not yet laid out: the pager has made no page
        final ActivityController<ArticleViewingActivity> controller = chooseArticle(0).create();

        // Back must still return to the issue's table of contents even though no page exists.
        controller.get().onBackPressed();
        ApiStandInApp.waitForLibraryState(LibraryControllerState.ISSUE_TOC_SCREEN);
        // destroy() alone is used, since the activity was never started or resumed.
        controller.destroy();
    }
}
