/*
 * Tests the bookshelf tab of FiveTabActivity. The first test adds the chosen journal from
 * TocActivity's menu and checks that the bookshelf opens in editing mode with the journal listed.
 * It also checks for an analytics event carrying the journal's numeric id, and that Done returns
 * to the table of contents. The second test checks which bookshelf rows carry a divider, and the
 * third checks that closing the screen shuts down the TextToSpeech engine it created. Each test
 * first brings ApiStandInApp into the state it needs, then builds activities with Robolectric.
 */
package com.dorvotro.view.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;

import com.dorvotro.R;
import com.dorvotro.app.ApiStandInApp;
import com.dorvotro.app.BzApp;
import com.dorvotro.controller.FiveTabController;
import com.dorvotro.controller.FiveTabControllerState;
import com.dorvotro.controller.TocController;
import com.dorvotro.models.bookshelf.BookshelfManager;
import com.dorvotro.models.core.journal.JournalSubset;
import com.dorvotro.view.activities.FiveTabActivity;
import com.dorvotro.view.toc.TocActivity;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class AddJournalToBookshelfTest {

    /**
     * Walks up the parents from a journal view to its enclosing MyBookshelfRowView; a view outside
     * any such row makes the loop fail with an exception once it runs out of View parents.
     */
    private static MyBookshelfRowView rowOf(View journalView) {
        View view = journalView;
        while (!(view instanceof MyBookshelfRowView)) {
            view = (View) view.getParent();
        }
        return (MyBookshelfRowView) view;
    }

    @Test
    public void aJournalAddedFromItsTableOfContentsIsPlacedOnTheBookshelf() throws Exception {
        ApiStandInApp.signInAsReader();
        ApiStandInApp.enterOpenAccessLibrary();
        ApiStandInApp.openFirstJournal();
        final ActivityController<TocActivity> toc = Robolectric.buildActivity(TocActivity.class).setup();
        final JournalSubset journal = TocController.get().chosenJournal();

        // the TOC's action adds the journal and opens the bookshelf, editing, to place it
        shadowOf(toc.get()).clickMenuItem(R.id.add_remove_my_bookshelf_actionbar_item);
        // A one-element array lets the lambda keep the intent it polls for, since lambdas only
        // capture effectively final locals. getNextStartedActivity removes the intent from the
        // queue, so the call that returns it is the only chance to keep it.
        final Intent[] next = new Intent[1];
        ApiStandInApp.waitUntil("bookshelf opened", () -> (next[0] = shadowOf(BzApp.get()).getNextStartedActivity()) != null);
        assertEquals(FiveTabActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(BookshelfManager.get().bookshelf().hasJournal(journal.typedId()));
        // and tells analytics which journal was added
        ApiStandInApp.waitUntil("the Add event", () -> ApiStandInApp.recordedEvent("MyBookshelf") != null
                && ApiStandInApp.recordedEvent("MyBookshelf").optString("eventType").equals("Add_Journal_to_MyBookshelf"));
        // gaEventValue must equal the journal's BZ id number parsed as a long, so that id string
        // has to be numeric or parseLong throws.
        assertEquals(Long.parseLong(journal.getJournalBZIDNumber()), ApiStandInApp.recordedEvent("MyBookshelf").getLong("gaEventValue"));
        // The TOC activity is paused before the bookshelf screen is set up, as when one activity
        // replaces another.
        toc.pause();
        final ActivityController<FiveTabActivity> shelf = Robolectric.buildActivity(FiveTabActivity.class, next[0]).setup();

        final MyBookshelfTabSubview tab = (MyBookshelfTabSubview) shelf.get().getTabSubviewOrNull(FiveTabControllerState.MY_BOOKSHELF);
        // isShown is true only if the tab and all its ancestors are visible, so this also checks
        // that the bookshelf tab is the one on screen.
        assertTrue(tab.isShown() && tab.isEditing());
        final ArrayList<View> journalViews = new ArrayList<>();
        // With only FIND_VIEWS_WITH_CONTENT_DESCRIPTION set, plain text isn't matched, so the
        // journal's view must carry its title as a content description.
        tab.findViewsWithText(journalViews, journal.title(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertFalse(journalViews.isEmpty());

        // Done ends the placing and goes back to the journal's table of contents
        shadowOf(shelf.get()).clickMenuItem(R.id.my_bookshelf_action__edit);
        // Idling the main looper runs the posted navigation before the controller flag and the
        // started activity are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(TocController.get().isAddingJournalToBookshelf());
        assertEquals(TocActivity.class.getName(), shadowOf(BzApp.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachRowOfASectionButTheBottomOneHasADivider() throws Exception {
        ApiStandInApp.signInAsReader();
        ApiStandInApp.enterOpenAccessLibrary();
        final ActivityController<FiveTabActivity> shelf = Robolectric.buildActivity(FiveTabActivity.class).setup();
        FiveTabController.get().actions().chooseTab(FiveTabControllerState.MY_BOOKSHELF);
        final MyBookshelfTabSubview tab = (MyBookshelfTabSubview) shelf.get().getTabSubviewOrNull(FiveTabControllerState.MY_BOOKSHELF);
        // The rows are filled in after setup, so the test polls until the first journal view of
        // section 0 exists.
        ApiStandInApp.waitUntil("the first section's rows", () -> tab.sectionView(0).journalView(0) != null);

        // four journals a row: journal 0 is on the top row, journal 12 on the bottom one (row 3)
        assertNotNull(rowOf(tab.sectionView(0).journalView(0)).findViewById(R.id.hr));
        // The divider is looked up within the row, so null means the bottom row has no divider
        // view at all.
        assertNull(rowOf(tab.sectionView(0).journalView(12)).findViewById(R.id.hr));
        shelf.pause().stop().destroy();
    }

    @Test
    public void theBookshelfReleasesItsSpeechEngineWithItsScreen() throws Exception {
        ApiStandInApp.enterOpenAccessLibrary();
        final ActivityController<FiveTabActivity> shelf = Robolectric.buildActivity(FiveTabActivity.class).setup();
        // Taken right after setup, the last created instance is the one this FiveTabActivity made.
        final TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();

        // The full pause, stop, destroy sequence runs so that whichever lifecycle step releases
        // the engine is reached before the check.
        shelf.pause().stop().destroy();
        assertTrue(shadowOf(speech).isShutdown());
    }
}
