/*
 * Robolectric tests of the table of contents flow after a journal is opened. The first test builds
 * TocActivity and checks, on its pager, that the article list loads a further page and that
 * picking an issue from the issue list brings back the article list for that issue. The second
 * test drives only the controllers: it chooses the second issue, opens an article, goes to
 * Settings and back into the same journal, and expects the same issue to stay chosen.
 */
package com.dorvotro.view.toc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.dorvotro.R;
import com.dorvotro.app.ApiStandInApp;
import com.dorvotro.app.BzApp;
import com.dorvotro.controller.FiveTabController;
import com.dorvotro.controller.FiveTabControllerState;
import com.dorvotro.controller.LibraryController;
import com.dorvotro.controller.LibraryControllerState;
import com.dorvotro.controller.TocController;
import com.dorvotro.controller.TocControllerState;
import com.dorvotro.models.core.journal.Article;
import com.dorvotro.models.core.journal.Issue;
import com.dorvotro.utils.AndroidViewUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = BzApp.class)
public class TocActivityTest {

    @Test
    public void journalOpensItsIssuesAndTheArticlesOfAnIssuePageByPage() throws Exception {
        ApiStandInApp.enterOpenAccessLibrary();
        ApiStandInApp.openFirstJournal();

        final ActivityController<TocActivity> controller = Robolectric.buildActivity(TocActivity.class).setup();
        final TocActivity activity = controller.get();
        final ViewPager pager = activity.findViewById(R.id.tab_view_pager);

        // the articles tab opens first, on the issue the library shows by default
        ApiStandInApp.waitUntil("articles", () -> TocController.get().chosenIssue().hasAtLeastSomeArticlesLoaded());
        // Pager pages are indexed by TocControllerState ordinal, here and below.
        assertEquals(TocControllerState.ISSUE_ARTICLE_LIST.ordinal(), pager.getCurrentItem());
        TocPageView articlesPage = AndroidViewUtils.getPageOrNull(pager, TocControllerState.ISSUE_ARTICLE_LIST.ordinal());
        final int firstPageCount = TocController.get().chosenIssue().articlesPage().count();
        ListView list = articlesPage.listView();
        // Only position 1 is checked; position 0 is not taken to be an article.
        assertTrue(list.getAdapter().getItem(1) instanceof Article);

        // the row after the last article asks for the next page
        final int loadingRow = list.getAdapter().getCount() - 2;
        // The test builds the view for the second-to-last row (row 20 of 22, say) without clicking
        // it, then waits for the article count to grow past the first page's count.
        list.getAdapter().getView(loadingRow, null, list);
        ApiStandInApp.waitUntil("next page", () -> TocController.get().chosenIssue().articlesPage().count() > firstPageCount);

        // the issues tab lists the journal's issues; choosing one shows its articles
        TocController.get().actions().chooseState(TocControllerState.ISSUE_LIST);
        ApiStandInApp.waitUntil("issue list", () -> pager.getCurrentItem() == TocControllerState.ISSUE_LIST.ordinal());
        TocPageView issuesPage = AndroidViewUtils.getPageOrNull(pager, TocControllerState.ISSUE_LIST.ordinal());
        final int issueCount = TocController.get().issuesPage().count();
        // The issue list adapter holds two rows besides the issues, e.g. 12 rows for 10 issues.
        assertEquals(issueCount + 2, issuesPage.listView().getAdapter().getCount());
        // Row position issueCount maps to the last issue, index issueCount - 1, as the wait below
        // checks. With 10 issues, row 10 is issue 9, so each issue row sits one place after its
        // list index.
        issuesPage.listView().performItemClick(null, issueCount, issueCount);
        ApiStandInApp.waitUntil("articles of the last issue",
                () -> TocController.get().chosenIssue().equals(TocController.get().issuesPage().get(issueCount - 1))
                        && TocController.get().chosenIssue().hasAtLeastSomeArticlesLoaded()
                        && pager.getCurrentItem() == TocControllerState.ISSUE_ARTICLE_LIST.ordinal());
        controller.pause().stop().destroy();
    }

    @Test
    public void reenteringTheSameJournalAfterItsArticleKeepsTheChosenIssue() throws Exception {
        ApiStandInApp.enterOpenAccessLibrary();
        ApiStandInApp.openFirstJournal();
        ApiStandInApp.waitUntil("articles", () -> TocController.get().chosenIssue().hasAtLeastSomeArticlesLoaded());

        TocController.get().actions().chooseState(TocControllerState.ISSUE_LIST);
        // Index 1 needs at least two issues in the first page of issues.
        final Issue second = TocController.get().issuesPage().get(1);
        TocController.get().actions().chooseIssue(second);
        ApiStandInApp.waitUntil("articles of the second issue",
                () -> TocController.get().chosenIssue().equals(second) && second.hasAtLeastSomeArticlesLoaded());

        // an article's interstitial page leads to Settings, which leaves the journal but not its table of contents
        TocController.get().actions().chooseArticle(second.articlesPage().get(0));
        ApiStandInApp.waitForLibraryState(LibraryControllerState.ARTICLE_INTERSTITIAL_SCREEN);
        LibraryController.get().actions().goToSettingsFromInterstitial();
        ApiStandInApp.waitForLibraryState(LibraryControllerState.FIVE_TAB_SCREEN);
        FiveTabController.get().actions().chooseTab(FiveTabControllerState.TAXONOMY);
        // openFirstJournal is called again after returning to the taxonomy tab. The title
        // comparison below then expects the second issue rather than the one shown by default.
        ApiStandInApp.openFirstJournal();

        assertEquals(second.getIssueTitle(), TocController.get().chosenIssue().getIssueTitle());
    }
}
