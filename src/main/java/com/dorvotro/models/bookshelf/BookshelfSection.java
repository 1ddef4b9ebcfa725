package com.dorvotro.models.bookshelf;

import com.dorvotro.models.bookshelf.AbstractBookshelfTitle.RowTitle;
import com.dorvotro.models.bookshelf.AbstractBookshelfTitle.SectionTitle;
import com.dorvotro.models.core.journal.JournalId;
import com.dorvotro.models.couch.AbstractUserInfoModel;
import com.dorvotro.models.couch.CouchDocumentUtils;
import com.dorvotro.models.couch.RequiredMapKey;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * One section (a "bookcase" in the document) of the bookshelf: a title and ROW_COUNT rows.
 */
public final class BookshelfSection extends AbstractUserInfoModel {

    public static final int ROW_COUNT = 4;

    /**
     * Sentinel for a missing section: its rows are all BookshelfRow.NULL.
     */
    public static final BookshelfSection NULL = new BookshelfSection(SectionTitle.NULL, new BookshelfRow[0]);

    private final SectionTitle mTitle;
    private final BookshelfRow[] mRows;

    private BookshelfSection(SectionTitle title, BookshelfRow[] rows) {
        mTitle = title;
        mRows = rows;
    }

    /**
     * Reads at most ROW_COUNT rows from "shelves"; missing ones become blank rows.
     */
    private BookshelfSection(Map<String, Object> couchDocProperties) {
        super(couchDocProperties);
        mTitle = new SectionTitle(CouchDocumentUtils.getStringOrEmpty(couchDocProperties, DocumentKey.title));
        mRows = new BookshelfRow[ROW_COUNT];
        List<Object> rows = CouchDocumentUtils.getListOrEmpty(couchDocProperties, DocumentKey.shelves);
        for (int i = 0; i < ROW_COUNT; ++i) {
            Object rowProperties = i < rows.size() ? rows.get(i) : null;
            mRows[i] = rowProperties instanceof Map
                    ? BookshelfRow.newInstanceFromExistingDoc((Map<String, Object>) rowProperties)
                    : BookshelfRow.newBlankInstance();
        }
    }

    /**
     * The clone shares this section's rows and unknown properties.
     */
    private BookshelfSection(BookshelfSection original, SectionTitle newTitle) {
        super(original);
        mTitle = newTitle;
        mRows = original.mRows;
    }

    static BookshelfSection newInstanceFromExistingDoc(int index, Map<String, Object> couchDocProperties) {
        return new BookshelfSection(couchDocProperties);
    }

    static BookshelfSection newBlankInstance(int index) {
        BookshelfRow[] rows = new BookshelfRow[ROW_COUNT];
        for (int i = 0; i < ROW_COUNT; ++i) {
            rows[i] = BookshelfRow.newBlankInstance();
        }
        return new BookshelfSection(new SectionTitle(""), rows);
    }

    /**
     * A blank text gives the default title of the section, "Section N".
     */
    public static SectionTitle newTitleElseDefault(String text, int sectionIndex) {
        return new SectionTitle(SectionTitle.rawElseDefault(text, sectionIndex));
    }

    BookshelfSection cloneWithNewTitle(SectionTitle newTitle) {
        return new BookshelfSection(this, newTitle);
    }

    public SectionTitle title() {
        return mTitle;
    }

    public int rowCount() {
        return mRows.length;
    }

    /**
     * An index out of range gives BookshelfRow.NULL.
     */
    public BookshelfRow row(int rowIndex) {
        return rowIndex >= 0 && rowIndex < mRows.length ? mRows[rowIndex] : BookshelfRow.NULL;
    }

    BookshelfRow findFirstRowWithMoreRoom() {
        for (BookshelfRow row : mRows) {
            if (row.hasMoreRoom()) {
                return row;
            }
        }
        return BookshelfRow.NULL;
    }

    BookshelfRow findRowContainingJournal(JournalId journalId) {
        for (BookshelfRow row : mRows) {
            if (row.indexOfJournal(journalId) >= 0) {
                return row;
            }
        }
        return BookshelfRow.NULL;
    }

    /**
     * Fails for a row out of range, a null title or one longer than Bookshelf.MAX_TITLE_LENGTH.
     */
    boolean setRowTitle(int rowIndex, RowTitle newTitle) {
        BookshelfRow row = row(rowIndex);
        if (BookshelfRow.isNotNull(row) && newTitle != null && newTitle != RowTitle.NULL
                && newTitle.raw().length() <= Bookshelf.MAX_TITLE_LENGTH) {
            row.setTitle(newTitle);
            return true;
        }
        return false;
    }

    public static boolean isNull(BookshelfSection candidateNull) {
        return candidateNull == null || candidateNull == NULL;
    }

    public static boolean isNotNull(BookshelfSection candidateNull) {
        return !isNull(candidateNull);
    }

    @Override
    protected RequiredMapKey[] getRequiredKeys() {
        return DocumentKey.values();
    }

    /**
     * Each constant's name() is the key in the section's map of the bookshelf document.
     */
    enum DocumentKey implements RequiredMapKey<BookshelfSection> {
        title {
            @Override
            public void addToProperties(BookshelfSection object, Map<String, Object> newProperties) {
                newProperties.put(name(), object.title().raw());
            }
        },
        shelves {
            @Override
            public void addToProperties(BookshelfSection object, Map<String, Object> newProperties) {
                newProperties.put(name(), CouchDocumentUtils.toProperties(
                        Arrays.asList(object.mRows), BookshelfRow.DocumentKey.values()));
            }
        },
    }
}
