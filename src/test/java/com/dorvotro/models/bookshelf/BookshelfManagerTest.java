/*
 * Robolectric test that bookshelf edits made through BookshelfManager are saved to the couch
 * database. startAndVisit sets up a new manager for a signed-in user and attaches a listener that
 * records each update and fails on any database error. Calling it again reads the bookshelf back
 * from the stored document, so each edit is checked after a reload.
 */
package com.dorvotro.models.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorvotro.app.BzApp;
import com.dorvotro.models.bookshelf.BookshelfManager.ViewListener.WhatWasUpdated;
import com.dorvotro.models.core.journal.JournalId;
import com.dorvotro.models.couch.JsonSchemaValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookshelfManagerTest {

    /**
     * Collects the updates from every visit in a test, so the last entry belongs to the newest
     * edit.
     */
    private final List<WhatWasUpdated> mUpdates = new ArrayList<>();

    /**
     * A fresh manager for a signed-in user, visited by a screen, as after an app start.
     */
    private Bookshelf startAndVisit() {
        // Each call sets up a new manager, so a second call reads the bookshelf back from the
        // stored document.
        BookshelfManager.onAppStartUp(new BookshelfManager.DefaultAppDelegate() {
            @Override public boolean isSignedIn() { return true; }
        });
        BookshelfManager.get().startUiVisit(new BookshelfManager.ViewListener() {
            @Override public void onUpdate(WhatWasUpdated whatWasUpdated) { mUpdates.add(whatWasUpdated); }
            // Any database error fails the test at once.
            @Override public void onDatabaseWriteError() { throw new AssertionError("write error"); }
            @Override public void onDatabaseReadError() { throw new AssertionError("read error"); }
        });
        // The bookshelf must already be loaded when startUiVisit returns.
        assertTrue(BookshelfManager.get().isBookshelfLoaded());
        return BookshelfManager.get().bookshelf();
    }

    private static Map<String, Object> storedBookshelf() {
        return BzApp.get().getDatabaseManager().getCouchDatabase()
                .getExistingDocument(Bookshelf.COUCH_DOC_ID).getProperties();
    }

    @Test
    public void aJournalAddedMovedRenamedAndRemovedIsSavedInTheDatabase() {
        JournalId journalId = new JournalId("1234");
        Bookshelf bookshelf = startAndVisit();

        assertTrue(bookshelf.addJournal(BookshelfJournal.newInstanceForTests(journalId)));
        // A newly added journal lands in section 0.
        assertEquals(0, bookshelf.indexOfSectionContainingJournal(journalId));
        assertTrue(bookshelf.moveJournal(journalId, 2, 1, 4));
        assertTrue(bookshelf.setSectionTitle(2, BookshelfSection.newTitleElseDefault("Favourites", 2)));
        // The title change, the last edit, reports only the bookshelf as updated.
        assertEquals(WhatWasUpdated.JUST_THE_BOOKSHELF, mUpdates.get(mUpdates.size() - 1));

        // Read back by a new manager from the stored document.
        Bookshelf reloaded = startAndVisit();
        assertEquals(2, reloaded.indexOfSectionContainingJournal(journalId));
        assertEquals(journalId, reloaded.section(2).row(1).journal(0).typedId());
        assertEquals("Favourites", reloaded.section(2).title().raw());
        // The stored document also passes the app's JSON schema validation.
        assertEquals(JsonSchemaValidator.Result.SUCCESS,
                new JsonSchemaValidator(BzApp.get()).validate(storedBookshelf()));

        assertTrue(reloaded.removeJournal(journalId));
        assertFalse(startAndVisit().hasJournal(journalId));
        // Removing the journal leaves the renamed section's title in place after another reload.
        assertEquals("Favourites", BookshelfManager.get().bookshelf().section(2).title().raw());
    }
}
