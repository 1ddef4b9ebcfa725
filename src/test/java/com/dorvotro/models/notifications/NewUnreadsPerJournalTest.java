/*
 * Checks how NewUnreadsPerJournal merges several pending-notification documents and filters the
 * result against the bookshelf and a set of read article ids. doc builds one document mapping a
 * single journal id to its article ids.
 */
package com.dorvotro.models.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorvotro.models.bookshelf.Bookshelf;
import com.dorvotro.models.bookshelf.BookshelfJournal;
import com.dorvotro.models.core.journal.JournalId;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewUnreadsPerJournalTest {

    private static NewUnreadsPerJournal doc(final String journalId, final String... articleIds) {
        final Map<String, Object> newUnreads = new HashMap<>();
        newUnreads.put(journalId, Arrays.asList(articleIds));
        final Map<String, Object> props = new HashMap<>();
        props.put("type", "content_pending_notification");
        props.put("newUnreadsPerJournal", newUnreads);
        return NewUnreadsPerJournal.newInstanceFromExistingDocProps(props);
    }

    @Test
    public void countsOnlyUnreadArticlesOfBookshelfJournals() {
        final Bookshelf bookshelf = Bookshelf.newEmptyMutableInstance();
        bookshelf.addJournal(BookshelfJournal.newInstanceForTests(new JournalId("7")));
        bookshelf.addJournal(BookshelfJournal.newInstanceForTests(new JournalId("8")));

        final NewUnreadsPerJournal pending = doc("7", "a1", "a2")
                .plus(doc("7", "a2", "a3"))      // a2 is counted once
                .plus(doc("8", "b1"))            // all of journal 8 is read
                .plus(doc("9", "c1"));           // journal 9 is not on the bookshelf

        // With {a3, b1} read, journal 7 keeps a1 and a2 of {a1, a2, a3}, journal 8 loses its only
        // article and is dropped, and journal 9 is dropped because it is not on the bookshelf.
        final NewUnreadsPerJournal unread = pending.unreadOnBookshelf(bookshelf, new HashSet<>(Arrays.asList("a3", "b1")));

        assertEquals(Collections.singletonList(new JournalId("7")), unread.journalIds());
        // The total counts articles across the kept journals: a1 and a2, so two.
        assertEquals(2, unread.totalCount());
        // A journal with an empty list counts as empty, and so do props with no
        // newUnreadsPerJournal at all.
        assertTrue(doc("7").isEmpty());
        assertTrue(NewUnreadsPerJournal.newInstanceFromExistingDocProps(new HashMap<String, Object>()).isEmpty());
    }
}
