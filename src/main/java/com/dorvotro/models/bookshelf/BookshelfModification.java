package com.dorvotro.models.bookshelf;

import com.dorvotro.models.bookshelf.AbstractBookshelfTitle.RowTitle;
import com.dorvotro.models.bookshelf.AbstractBookshelfTitle.SectionTitle;
import com.dorvotro.models.core.journal.JournalId;

/**
 * One user edit of the master bookshelf. The manager replays it on the copy read from the stored
 * document, so the change lands on the newest stored state before it is saved back.
 */
abstract class BookshelfModification {

    /**
     * Returns whether the edit changed the given bookshelf; a refused edit leaves it as it was.
     */
    abstract boolean applyTo(Bookshelf bookshelf);

    static final class JournalAddition extends BookshelfModification {
        private final BookshelfJournal mJournal;

        JournalAddition(BookshelfJournal journal) {
            mJournal = journal;
        }

        @Override
        boolean applyTo(Bookshelf bookshelf) {
            return bookshelf.addJournal(mJournal);
        }
    }

    static final class JournalRemoval extends BookshelfModification {
        private final JournalId mJournalId;

        JournalRemoval(JournalId journalId) {
            mJournalId = journalId;
        }

        @Override
        boolean applyTo(Bookshelf bookshelf) {
            return bookshelf.removeJournal(mJournalId);
        }
    }

    static final class JournalMove extends BookshelfModification {
        private final JournalId mJournalId;
        private final int mToSection;
        private final int mToRow;
        private final int mToIndex;

        JournalMove(JournalId journalId, int toSection, int toRow, int toIndex) {
            mJournalId = journalId;
            mToSection = toSection;
            mToRow = toRow;
            mToIndex = toIndex;
        }

        @Override
        boolean applyTo(Bookshelf bookshelf) {
            return bookshelf.moveJournal(mJournalId, mToSection, mToRow, mToIndex);
        }
    }

    static final class SectionTitleChange extends BookshelfModification {
        private final int mSectionIndex;
        private final SectionTitle mTitle;

        SectionTitleChange(int sectionIndex, SectionTitle title) {
            mSectionIndex = sectionIndex;
            mTitle = title;
        }

        @Override
        boolean applyTo(Bookshelf bookshelf) {
            return bookshelf.setSectionTitle(mSectionIndex, mTitle);
        }
    }

    static final class RowTitleChange extends BookshelfModification {
        private final int mSectionIndex;
        private final int mRowIndex;
        private final RowTitle mTitle;

        RowTitleChange(int sectionIndex, int rowIndex, RowTitle title) {
            mSectionIndex = sectionIndex;
            mRowIndex = rowIndex;
            mTitle = title;
        }

        @Override
        boolean applyTo(Bookshelf bookshelf) {
            return bookshelf.setRowTitle(mSectionIndex, mRowIndex, mTitle);
        }
    }
}
