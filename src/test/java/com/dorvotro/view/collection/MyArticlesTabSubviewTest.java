package com.dorvotro.view.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.viewpager.widget.ViewPager;

import com.dorvotro.R;
import com.dorvotro.app.ApiStandInApp;
import com.dorvotro.app.BzApp;
import com.dorvotro.controller.FiveTabController;
import com.dorvotro.controller.FiveTabControllerState;
import com.dorvotro.controller.MyArticlesControllerState;
import com.dorvotro.models.collection.AbstractCollection;
import com.dorvotro.models.collection.CollectionManager;
import com.dorvotro.utils.AndroidViewUtils;
import com.dorvotro.view.activities.FiveTabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = BzApp.class)
public class MyArticlesTabSubviewTest {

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
        ApiStandInApp.waitUntil("collections loaded", () -> CollectionManager.get().shallowCollectionsLoadedFromDisk());

        final MyArticlesTabSubview tab = (MyArticlesTabSubview) controller.get().getTabSubviewOrNull(FiveTabControllerState.MY_ARTICLES);
        final ViewPager pager = tab.findViewById(R.id.tab_view_pager);
        final AbstractMyArticlesRelatedPage page = AndroidViewUtils.getPageOrNull(pager, MyArticlesControllerState.LIST_OF_COLLECTIONS.ordinal());
        assertEquals(MyArticlesControllerState.LIST_OF_COLLECTIONS, page.state());

        CollectionManager.get().addNewCollectionDueToUserAction("Reading list", "");
        ApiStandInApp.waitUntil("new collection listed", () -> listShows(page.listAdapter(), "Reading list"));
        assertTrue(page.listView().getParent() == page);
        controller.pause().stop().destroy();
    }
}
