/*
 * A Robolectric test that walks the taxonomy tab of FiveTabActivity from tier one down to a
 * subject that lists journals, always by tapping the first row, and then taps the first journal.
 * It checks that the library controller reaches ISSUE_TOC_SCREEN with that journal chosen, and
 * that the last activity started was TocActivity.
 */
package com.dorvotro.view.taxonomy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import android.widget.AdapterView;

import androidx.viewpager.widget.ViewPager;

import com.dorvotro.R;
import com.dorvotro.app.ApiStandInApp;
import com.dorvotro.app.BzApp;
import com.dorvotro.controller.FiveTabControllerState;
import com.dorvotro.controller.LibraryController;
import com.dorvotro.controller.LibraryControllerState;
import com.dorvotro.controller.TaxonomyController;
import com.dorvotro.controller.TaxonomyControllerState;
import com.dorvotro.models.core.journal.JournalSubset;
import com.dorvotro.models.core.taxonomy.LibraryTaxonomyNodeWithJournals;
import com.dorvotro.utils.AndroidViewUtils;
import com.dorvotro.view.activities.FiveTabActivity;
import com.dorvotro.view.toc.TocActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = BzApp.class)
public class TaxonomyTabSubviewTest {

    /** Taps the first row of the page the taxonomy tab shows. */
    private static void tapFirstRow(ViewPager pager) {
        final AbstractTaxonomyTierPage page = AndroidViewUtils.getPageOrNull(pager, pager.getCurrentItem());
        final AdapterView<?> list = page.adapterView();
        // getView(0, null, list) builds a new row view from the adapter rather than taking the one
        // on screen, so the click goes to that row's own listener, not to the AdapterView's item
        // click handling.
        list.getAdapter().getView(0, null, list).performClick();
    }

    @Test
    public void subjectsOpenTheirJournalsAndAJournalItsTableOfContents() throws Exception {
        ApiStandInApp.enterOpenAccessLibrary();
        final ActivityController<FiveTabActivity> controller = Robolectric.buildActivity(FiveTabActivity.class).setup();
        final TaxonomyTabSubview tab = (TaxonomyTabSubview) controller.get().getTabSubviewOrNull(FiveTabControllerState.TAXONOMY);
        final ViewPager pager = tab.findViewById(R.id.tab_view_pager);
        // Page index and tier ordinal line up, so tier one is page TIER_ONE.ordinal().
        assertEquals(TaxonomyControllerState.TIER_ONE.ordinal(), pager.getCurrentItem());

        // subjects open their subjects, down to the subject whose rows are journals
        while (!(TaxonomyController.get().chosenNode() instanceof LibraryTaxonomyNodeWithJournals)) {
            // The tier is read before tapping so that the wait can require the pager to move
            // exactly one page, e.g. from page 0 to 1. The loop ends once the chosen node is a
            // LibraryTaxonomyNodeWithJournals.
            final int tier = pager.getCurrentItem();
            tapFirstRow(pager);
            ApiStandInApp.waitUntil("next tier", () -> pager.getCurrentItem() == tier + 1);
        }
        final AbstractTaxonomyTierPage journalsPage = AndroidViewUtils.getPageOrNull(pager, pager.getCurrentItem());
        final AdapterView<?> list = journalsPage.adapterView();
        assertTrue(list.getAdapter().getItem(0) instanceof JournalSubset);

        tapFirstRow(pager);
        ApiStandInApp.waitForLibraryState(LibraryControllerState.ISSUE_TOC_SCREEN);
        assertEquals(((JournalSubset) list.getAdapter().getItem(0)).getJournalId(),
                LibraryController.get().chosenJournalId().toInt());
        Intent opened = null;
        // getNextStartedActivity takes intents off Robolectric's queue one at a time, so the loop
        // leaves opened at the latest started activity. If none was started, opened stays null and
        // the next line throws.
        for (Intent next; (next = shadowOf(BzApp.get()).getNextStartedActivity()) != null; ) {
            opened = next;
        }
        assertEquals(TocActivity.class.getName(), opened.getComponent().getClassName());
        controller.pause().stop().destroy();
    }
}
