package com.dorvotro.models.bookshelf;

import com.dorvotro.models.bookshelf.AbstractBookshelfTitle.RowTitle;
import com.dorvotro.models.core.journal.JournalId;
import com.dorvotro.models.couch.AbstractUserInfoModel;
import com.dorvotro.models.couch.CouchDocumentUtils;
import com.dorvotro.models.couch.RequiredMapKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One row (a "shelf" in the document) of a bookshelf section: a title and up to
 * JOURNALS_PER_ROW journals, kept packed from index 0.
 */
public final class BookshelfRow extends AbstractUserInfoModel {

    public static final int JOURNALS_PER_ROW = 4;

    /**
     * Sentinel for a missing row: it has no room, and every edit on it fails.
     */
    public static final BookshelfRow NULL = new BookshelfRow(RowTitle.NULL);

    private final List<BookshelfJournal> mJournals = new ArrayList<>();
    private RowTitle mTitle;

    private BookshelfRow(RowTitle title) {
        mTitle = title;
    }

    /**
     * Journal entries past JOURNALS_PER_ROW, and entries that are not maps, are dropped.
     */
    private BookshelfRow(Map<String, Object> couchDocProperties) {
        super(couchDocProperties);
        mTitle = new RowTitle(CouchDocumentUtils.getStringOrEmpty(couchDocProperties, DocumentKey.title));
        for (Object journalProperties : CouchDocumentUtils.getListOrEmpty(couchDocProperties, DocumentKey.journals)) {
            if (journalProperties instanceof Map && mJournals.size() < JOURNALS_PER_ROW) {
                BookshelfJournal journal = BookshelfJournal.newInstanceFromExistingDoc((Map<String, Object>) journalProperties);
                if (JournalId.isNotNull(journal.typedId())) {
                    mJournals.add(journal);
                }
            }
        }
    }

    static BookshelfRow newBlankInstance() {
        return new BookshelfRow(new RowTitle(""));
    }

    static BookshelfRow newInstanceFromExistingDoc(Map<String, Object> couchDocProperties) {
        return couchDocProperties != null ? new BookshelfRow(couchDocProperties) : newBlankInstance();
    }

    /**
     * A blank text gives the default title of the row, "Row N".
     */
    public static RowTitle newTitleElseDefault(String text, int rowIndex) {
        return new RowTitle(RowTitle.rawElseDefault(text, rowIndex));
    }

    public RowTitle title() {
        return mTitle;
    }

    void setTitle(RowTitle title) {
        mTitle = title;
    }

    public int journalCount() {
        return mJournals.size();
    }

    public boolean hasMoreRoom() {
        return this != NULL && mJournals.size() < JOURNALS_PER_ROW;
    }

    /**
     * An index out of range gives BookshelfJournal.NULL.
     */
    public BookshelfJournal journal(int journalIndex) {
        if (journalIndex >= 0 && journalIndex < mJournals.size()) {
            return mJournals.get(journalIndex);
        } else {
            return BookshelfJournal.NULL;
        }
    }

    public int indexOfJournal(JournalId journalId) {
        for (int i = 0; i < mJournals.size(); ++i) {
            if (mJournals.get(i).typedId().equals(journalId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Inserts at the index, or at the end for an index past the last journal (the views use 4
     * for "after the last"). Fails for a full row or a null journal.
     */
    boolean addJournal_inMemoryOnly(BookshelfJournal journal, int journalIndex) {
        if (hasMoreRoom() && BookshelfJournal.isNotNull(journal)) {
            insertJournal_inMemoryOnly(journalIndex, journal);
            return true;
        }
        return false;
    }

    /**
     * Puts a journal at the index with no room check; used to undo a removal.
     */
    void insertJournal_inMemoryOnly(int journalIndex, BookshelfJournal journal) {
        mJournals.add(Math.max(0, Math.min(journalIndex, mJournals.size())), journal);
    }

    boolean removeJournal_inMemoryOnly(JournalId journalId) {
        int index = indexOfJournal(journalId);
        if (index >= 0) {
            mJournals.remove(index);
            return true;
        }
        return false;
    }

    public static boolean isNull(BookshelfRow candidateNull) {
        return candidateNull == null || candidateNull == NULL;
    }

    public static boolean isNotNull(BookshelfRow candidateNull) {
        return !isNull(candidateNull);
    }

    @Override
    protected RequiredMapKey[] getRequiredKeys() {
        return DocumentKey.values();
    }

    /**
     * Each constant's name() is the key in the row's map of the bookshelf document.
     */
    enum DocumentKey implements RequiredMapKey<BookshelfRow> {
        title {
            @Override
            public void addToProperties(BookshelfRow object, Map<String, Object> newProperties) {
                newProperties.put(name(), object.title().raw());
            }
        },
        journals {
            @Override
            public void addToProperties(BookshelfRow object, Map<String, Object> newProperties) {
                newProperties.put(name(), CouchDocumentUtils.toProperties(
                        object.mJournals, BookshelfJournal.DocumentKey.values()));
            }
        },
    }
}
