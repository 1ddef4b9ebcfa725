/*
 * Tests the My Articles tab and saving articles to collections, each time with ApiStandInApp
 * signed in as a reader in the open access library. One test checks that a newly created
 * collection appears on the list of collections page. Another saves an article from its issue's
 * list and expects its PDF to download in the background and be announced with a toast. The last
 * removes an article from the general collection through edit mode and expects an analytics event
 * with the article's id. Each test waits until CollectionManager has loaded the collections from
 * disk before touching them, and destroys its activity at the end.
 */
package com.dorvotro.view.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.dorvotro.R;
import com.dorvotro.app.ApiStandInApp;
import com.dorvotro.app.BzApp;
import com.dorvotro.app.WebViewBrowser;
import com.dorvotro.controller.FiveTabController;
import com.dorvotro.controller.FiveTabControllerState;
import com.dorvotro.controller.LibraryController;
import com.dorvotro.controller.LibraryControllerState;
import com.dorvotro.controller.MyArticlesController;
import com.dorvotro.controller.MyArticlesControllerState;
import com.dorvotro.controller.TocController;
import com.dorvotro.controller.TocControllerState;
import com.dorvotro.models.collection.AbstractCollection;
import com.dorvotro.models.collection.CollectionItem;
import com.dorvotro.models.collection.CollectionManager;
import com.dorvotro.models.core.journal.Article;
import com.dorvotro.models.crawling.ArticleFileResolution;
import com.dorvotro.utils.AndroidViewUtils;
import com.dorvotro.view.activities.FiveTabActivity;
import com.dorvotro.view.toc.TocActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = BzApp.class)
public class MyArticlesTabSubviewTest {

    /**
     * Casts each adapter item to AbstractCollection and compares names exactly; it returns false
     * for an empty adapter and throws if an item has another type.
     */
    private static boolean listShows(AbstractMyArticlesListAdapter adapter, String collectionName) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((AbstractCollection) adapter.getItem(i)).getName().equals(collectionName)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void myArticlesTabListsTheReadersCollections() throws Exception {
        ApiStandInApp.signInAsReader();
        ApiStandInApp.enterOpenAccessLibrary();
        final ActivityController<FiveTabActivity> controller = Robolectric.buildActivity(FiveTabActivity.class).setup();
        FiveTabController.get().actions().chooseTab(FiveTabControllerState.MY_ARTICLES);
        // Waits until the collections have been read from disk before any page or collection is
        // used.
        ApiStandInApp.waitUntil("collections loaded", () -> CollectionManager.get().shallowCollectionsLoadedFromDisk());

        final MyArticlesTabSubview tab = (MyArticlesTabSubview) controller.get().getTabSubviewOrNull(FiveTabControllerState.MY_ARTICLES);
        final ViewPager pager = tab.findViewById(R.id.tab_view_pager);
        // The pager's pages are indexed by MyArticlesControllerState ordinal, and the state check
        // confirms that the page found at that index is the collections page.
        final AbstractMyArticlesRelatedPage page = AndroidViewUtils.getPageOrNull(pager, MyArticlesControllerState.LIST_OF_COLLECTIONS.ordinal());
        assertEquals(MyArticlesControllerState.LIST_OF_COLLECTIONS, page.state());

        CollectionManager.get().addNewCollectionDueToUserAction("Reading list", "");
        // The list updates some time after the add, so the test polls the adapter instead of
        // checking at once.
        ApiStandInApp.waitUntil("new collection listed", () -> listShows(page.listAdapter(), "Reading list"));
        // The list view must be the page's direct child, not nested in another view.
        assertTrue(page.listView().getParent() == page);
        controller.pause().stop().destroy();
    }

    @Test
    public void anArticleSavedFromItsIssueHasItsPdfDownloadedInTheBackground() throws Exception {
        // Reports external storage as mounted for the rest of the test, before the save that
        // downloads the PDF.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ApiStandInApp.signInAsReader();
        ApiStandInApp.enterOpenAccessLibrary();
        ApiStandInApp.openFirstJournal();
        ApiStandInApp.waitUntil("articles", () -> TocController.get().chosenIssue().hasAtLeastSomeArticlesLoaded());
        // The saved article is the first one on the issue's loaded articles page.
        final Article article = TocController.get().chosenIssue().articlesPage().get(0);
        final ActivityController<TocActivity> toc = Robolectric.buildActivity(TocActivity.class).setup();
        final ListView articles = AndroidViewUtils.firstChildOfType((ViewGroup) AndroidViewUtils.getPageOrNull(
                (ViewPager) toc.get().findViewById(R.id.tab_view_pager), TocControllerState.ISSUE_ARTICLE_LIST.ordinal()), ListView.class);

        // Save on the article's row, then Done in the collections dialog
        articles.getAdapter().getView(1, null, articles).findViewById(R.id.issue_list_item_download_button).performClick();
        // The collections must be loaded before the latest dialog is read and its positive button
        // pressed.
        ApiStandInApp.waitUntil("collections loaded", () -> CollectionManager.get().shallowCollectionsLoadedFromDisk());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The save is confirmed through CollectionManager rather than through the UI.
        ApiStandInApp.waitUntil("saved", () -> CollectionManager.get().hasItemInAnyCollection(article));

        // The expected toast is built from the same string resource and the article's title, so
        // the comparison is exact.
        final String downloaded = BzApp.get().getString(R.string.collections_background_download_success, article.getTitle());
        // Polls until the success toast naming this article appears, then checks that the PDF file
        // exists.
        WebViewBrowser.browseUntil("the PDF", () -> downloaded.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ArticleFileResolution.isPdfDownloaded(BzApp.get(), article));
        toc.pause().stop().destroy();
    }

    @Test
    public void removingAnArticleFromACollectionTellsAnalyticsWhichArticle() throws Exception {
        ApiStandInApp.signInAsReader();
        ApiStandInApp.enterOpenAccessLibrary();
        ApiStandInApp.openFirstJournal();
        ApiStandInApp.waitUntil("articles", () -> TocController.get().chosenIssue().hasAtLeastSomeArticlesLoaded());
        final Article article = TocController.get().chosenIssue().articlesPage().get(0);
        // Leaves the table of contents for the five-tab screen; only the article object is needed
        // from the issue.
        LibraryController.get().actions().back();
        ApiStandInApp.waitForLibraryState(LibraryControllerState.FIVE_TAB_SCREEN);
        final ActivityController<FiveTabActivity> controller = Robolectric.buildActivity(FiveTabActivity.class).setup();
        FiveTabController.get().actions().chooseTab(FiveTabControllerState.MY_ARTICLES);
        ApiStandInApp.waitUntil("collections loaded", () -> CollectionManager.get().shallowCollectionsLoadedFromDisk());
        final AbstractCollection general = CollectionManager.get().getGeneralCollection();
        // The article goes straight into the general collection, without the save dialog used in
        // the previous test.
        general.addItem(CollectionItem.newInstanceFromArticle(article));

        // Opening the collection by its document id moves the controller to the items list, which
        // the next wait confirms.
        MyArticlesController.get().actions().chooseCollectionToView(general.getDocumentId());
        ApiStandInApp.waitUntil("the collection's items", () -> MyArticlesController.get().state().enumState == MyArticlesControllerState.LIST_OF_COLLECTION_ITEMS);
        final MyArticlesTabSubview tab = (MyArticlesTabSubview) controller.get().getTabSubviewOrNull(FiveTabControllerState.MY_ARTICLES);
        final AbstractMyArticlesRelatedPage page = AndroidViewUtils.getPageOrNull((ViewPager) tab.findViewById(R.id.tab_view_pager),
                MyArticlesControllerState.LIST_OF_COLLECTION_ITEMS.ordinal());
        // Waits until the list view is attached to the page before the edit controls are used.
        ApiStandInApp.waitUntil("the item listed", () -> page.listView().getParent() == page);

        // Edit, Select all, Delete, then Delete in the are-you-sure dialog
        shadowOf(controller.get()).clickMenuItem(R.id.my_articles_action__edit);
        page.findViewById(R.id.my_articles_select_all_button).performClick();
        page.findViewById(R.id.my_articles_delete_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The removal is checked across every collection, so the article must be left in none of
        // them.
        ApiStandInApp.waitUntil("removed", () -> !CollectionManager.get().hasItemInAnyCollection(article));

        // The wait lasts until a MyArticles event exists and is the removal, so a MyArticles event
        // of another type doesn't satisfy it.
        ApiStandInApp.waitUntil("the remove event", () -> ApiStandInApp.recordedEvent("MyArticles") != null
                && ApiStandInApp.recordedEvent("MyArticles").optString("eventType").equals("ArticleRemoveFromCollection"));
        // gaEventValue must carry the removed article's id as a long.
        assertEquals(article.getId(), ApiStandInApp.recordedEvent("MyArticles").getLong("gaEventValue"));
        controller.pause().stop().destroy();
    }
}
