package com.dorvotro.models.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorvotro.models.core.journal.JournalId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookshelfModificationTest {

    private static JournalId id(int i) {
        return new JournalId("" + i);
    }

    /**
     * Fills the first row of the first two sections with journals 0-3 and 4-7.
     */
    private static Bookshelf twoFullRows() {
        Bookshelf bookshelf = Bookshelf.newEmptyMutableInstance();
        for (int i = 0; i < 8; ++i) {
            assertTrue(bookshelf.addJournal(BookshelfJournal.newInstanceForTests(id(i))));
        }
        for (int i = 4; i < 8; ++i) {
            assertTrue(bookshelf.moveJournal(id(i), 1, 0, 4));
        }
        return bookshelf;
    }

    @Test
    public void aMoveIntoAFullRowIsRefusedButAMoveWithinItIsReplayedOnTheStoredCopy() {
        Bookshelf bookshelf = twoFullRows();
        Bookshelf stored = Bookshelf.newInstanceFromExistingDoc(bookshelf.toProperties());

        // Row 0 of section 1 is full: the journal stays at its place in section 0.
        BookshelfModification intoFullRow = new BookshelfModification.JournalMove(id(1), 1, 0, 0);
        assertFalse(intoFullRow.applyTo(stored));
        assertEquals(1, stored.section(0).row(0).indexOfJournal(id(1)));

        // Within its own full row the journal is taken out first, so it fits at the new index.
        BookshelfModification withinRow = new BookshelfModification.JournalMove(id(1), 0, 0, 3);
        assertTrue(withinRow.applyTo(bookshelf));
        assertTrue(withinRow.applyTo(stored));
        assertEquals(3, stored.section(0).row(0).indexOfJournal(id(1)));
        assertEquals(bookshelf.toProperties(), stored.toProperties());
    }
}
