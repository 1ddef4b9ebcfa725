/*
 * Models a user's bookshelf as a fixed array of four sections, loaded from a Couch document map
 * and written back through DocumentKey. Edits are add, remove, move and retitle calls, and each
 * one first asks isMutable. isMutable combines the construction flag with whether BookshelfManager
 * treats this instance as the master bookshelf and, for that instance, whether the app delegate
 * reports a signed-in user. Changes are applied in memory to sections and rows. Only the master
 * bookshelf then passes a BookshelfModification to the manager. Absence is signalled by NULL
 * sentinel objects rather than Java null.
 */
package com.dorvotro.models.bookshelf;

import com.dorvotro.models.bookshelf.AbstractBookshelfTitle.RowTitle;
import com.dorvotro.models.bookshelf.AbstractBookshelfTitle.SectionTitle;
import com.dorvotro.models.core.journal.JournalId;
import com.dorvotro.models.couch.AbstractTopLevelUserInfoModel;
import com.dorvotro.models.couch.CouchDocumentUtils;
import com.dorvotro.models.couch.RequiredMapKey;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class Bookshelf extends AbstractTopLevelUserInfoModel {

    /**
     * Fixes the length of mSections, so every constructor loop, bounds check and serialized
     * section list covers exactly indices 0 to 3.
     */
    public static final int SECTION_COUNT = 4;
    private final BookshelfSection[] mSections = new BookshelfSection[SECTION_COUNT];
    /**
     * Checked by setSectionTitle against the raw title length: a title of 256 characters is
     * accepted, one of 257 is rejected.
     */
    static final int MAX_TITLE_LENGTH = 256;

    public static final String COUCH_DOC_TYPE = "my_bookshelf";
    public static final String COUCH_DOC_ID = "my_bookshelf";
    public static final String SCHEMA_VERSION = "http://schemas.example/jsonSchemas/couch-my-bookshelf/0";
    /**
     * Built with the immutable constructor, so isMutable is false for it and every editing method
     * returns false on the shared sentinel.
     */
    public static final Bookshelf NULL = newEmptyImmutableInstance();

    private final boolean mMutable;
    private final String mSchema;

    /**
     * The schema falls back to SCHEMA_VERSION when the document has none. Sections come from the
     * bookcases list by position, and entries past the fourth are ignored. For example, a list of
     * two sections fills slots 0 and 1, the loop breaks at i = 2, and fillInNullSections creates
     * blanks for 2 and 3.
     */
    private Bookshelf(Map<String, Object> couchDocProperties) {
        super(couchDocProperties);
        mMutable = true;
        String schema = CouchDocumentUtils.getStringOrEmpty(couchDocProperties, DocumentKey.$schema);
        if (schema.isEmpty()) {
            schema = SCHEMA_VERSION;
        }
        mSchema = schema;

        List<Object> sectionsList = CouchDocumentUtils.getListOrEmpty(couchDocProperties, DocumentKey.bookcases);
        for (int i = 0; i < mSections.length; ++i) {
            if (i < sectionsList.size()) {
                BookshelfSection section =
                        BookshelfSection.newInstanceFromExistingDoc(i, (Map<String, Object>) sectionsList.get(i));
                mSections[i] = section;
            } else {
                // The rest will get created as blank sections below.
                break;
            }
        }

        fillInNullSections();
    }

    /**
     * Every slot gets a blank section carrying its own index, and the schema is always the current
     * SCHEMA_VERSION.
     */
    Bookshelf(boolean mutable) {
        mMutable = mutable;
        mSchema = SCHEMA_VERSION;
        for (int i = 0; i < mSections.length; ++i) {
            mSections[i] = BookshelfSection.newBlankInstance(i);
        }

        fillInNullSections();
    }

    @Override
    public String getDocumentId() {
        return COUCH_DOC_ID;
    }

    /**
     * Guarantees that no slot stays null, so the rest of the class can call section methods
     * without null checks; each blank is created with the index it occupies.
     */
    private void fillInNullSections() {
        for (int i = 0; i < mSections.length; ++i) {
            if (mSections[i] == null) {
                mSections[i] = BookshelfSection.newBlankInstance(i);
            }
        }
    }

    public String schema() {
        return mSchema;
    }

    /**
     * A null document yields the shared immutable NULL instead of a new object, so callers can
     * test the result with isNull.
     */
    public static final Bookshelf newInstanceFromExistingDoc(Map<String, Object> couchDocProperties) {
        if (couchDocProperties != null) {
            return new Bookshelf(couchDocProperties);
        } else {
            return NULL;
        }
    }

    public static final Bookshelf newEmptyMutableInstance() {
        return new Bookshelf(true);
    }

    public static final Bookshelf newEmptyImmutableInstance() {
        return new Bookshelf(false);
    }

    /**
     * Scans sections in index order and re-checks hasMoreRoom on the row each section offers, so
     * new journals fill the earliest section first; returns BookshelfRow.NULL when every section
     * is full.
     */
    private BookshelfRow findFirstRowWithMoreRoom() {
        for (BookshelfSection section : mSections) {
            BookshelfRow row = section.findFirstRowWithMoreRoom();
            if (BookshelfRow.isNotNull(row) && row.hasMoreRoom()) {
                return row;
            }
        }
        return BookshelfRow.NULL;
    }

    /**
     * Returns the section index 0 to 3, or -1 both for a null or sentinel id and for an id found
     * in no row.
     */
    public int indexOfSectionContainingJournal(JournalId journalId) {
        if (JournalId.isNotNull(journalId)) {
            for (int i = 0; i < mSections.length; ++i) {
                BookshelfRow rowContainingJournal = mSections[i].findRowContainingJournal(journalId);
                if (BookshelfRow.isNotNull(rowContainingJournal)) {
                    return i;
                }
            }
            return -1;
        } else {
            return -1;
        }
    }

    private BookshelfRow findRowContainingJournal(JournalId journalId) {
        if (JournalId.isNotNull(journalId)) {
            for (BookshelfSection section : mSections) {
                BookshelfRow rowContainingJournal = section.findRowContainingJournal(journalId);
                if (BookshelfRow.isNotNull(rowContainingJournal)) {
                    return rowContainingJournal;
                }
            }
            return BookshelfRow.NULL;
        } else {
            return BookshelfRow.NULL;
        }
    }

    /**
     * Looked up on every call rather than stored, and protected so a subclass can supply another
     * manager; the signed-in check in isMutable calls BookshelfManager.get() directly instead.
     */
    protected BookshelfManager manager() {
        return BookshelfManager.get();
    }

    private boolean isMasterBookshelf() {
        if (manager() != null) {
            return manager().isMasterBookshelf(this);
        } else {
            return false;
        }
    }

    /**
     * A shelf built immutable is never editable; the master bookshelf is editable only while
     * signed in; any other mutable shelf is always editable.
     */
    private boolean isMutable() {
        if (mMutable) {
            if (isMasterBookshelf()) {
                return BookshelfManager.get().appDelegate().isSignedIn() ? true : false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    private boolean isSectionIndexInBounds(int sectionIndex) {
        return sectionIndex >= 0 && sectionIndex < mSections.length;
    }

    public boolean isFull() {
        return !hasRoomForMore();
    }

    public boolean hasRoomForMore() {
        return BookshelfRow.isNotNull(findFirstRowWithMoreRoom());
    }

    public boolean hasJournal(JournalId journalId) {
        return BookshelfRow.isNotNull(findRowContainingJournal(journalId));
    }

    /**
     * Rejects the sentinel journal and any journal whose id is already on the shelf, and returns
     * false when no row has room. The journal goes into the first row with space, with 4 passed as
     * the position to addJournal_inMemoryOnly.
     */
    public boolean addJournal(BookshelfJournal journal) {
        if (isMutable() &&
                BookshelfJournal.isNotNull(journal) &&
                !hasJournal(journal.typedId())) {
            BookshelfRow firstRowWithMoreRoom = findFirstRowWithMoreRoom();
            if (BookshelfRow.isNotNull(firstRowWithMoreRoom) && firstRowWithMoreRoom.hasMoreRoom()) {
                if (firstRowWithMoreRoom.addJournal_inMemoryOnly(journal, 4)) {
                    if (isMasterBookshelf()) {
                        onInMemoryRepresentationUpdated(new BookshelfModification.JournalAddition(journal));
                    }
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The section is replaced by a clone carrying the new title rather than changed in place. A
     * null title, the NULL sentinel, an out-of-range index or an over-long title all return false
     * without any change.
     */
    public boolean setSectionTitle(int sectionIndex, SectionTitle newTitle) {
        if (isMutable() &&
                (sectionIndex >= 0 && sectionIndex < mSections.length) &&
                newTitle != null &&
                newTitle != SectionTitle.NULL &&
                newTitle.raw().length() <= MAX_TITLE_LENGTH) {
            mSections[sectionIndex] = mSections[sectionIndex].cloneWithNewTitle(newTitle);
            if (isMasterBookshelf()) {
                onInMemoryRepresentationUpdated(
                        new BookshelfModification.SectionTitleChange(sectionIndex, newTitle));
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Row bounds and title validation are left to the section's setRowTitle; because of
     * short-circuiting, an out-of-range is means the section is never touched.
     */
    public boolean setRowTitle(int is, int ir, RowTitle newTitle) {
        if (isMutable() && isSectionIndexInBounds(is) && mSections[is].setRowTitle(ir, newTitle)) {
            if (isMasterBookshelf()) {
                onInMemoryRepresentationUpdated(
                        new BookshelfModification.RowTitleChange(is, ir, newTitle));
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns false when the shelf is not editable, when no row holds the journal, or when the
     * row's own removal fails; only a successful removal is reported to the manager.
     */
    public boolean removeJournal(JournalId journalId) {

        if (isMutable()) {
            BookshelfRow rowContainingJournalToDelete = findRowContainingJournal(journalId);
            if (BookshelfRow.isNotNull(rowContainingJournalToDelete)
                    && rowContainingJournalToDelete.removeJournal_inMemoryOnly(journalId)) {
                if (isMasterBookshelf()) {
                    onInMemoryRepresentationUpdated(
                            new BookshelfModification.JournalRemoval(journalId));
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Each level falls back to the matching NULL sentinel, so any out-of-range index yields
     * BookshelfJournal.NULL instead of throwing.
     */
    public BookshelfJournal journalAtLocation(int is, int ir, int ij) {
        BookshelfSection section = section(is);
        if (BookshelfSection.isNotNull(section)) {
            BookshelfRow row = section.row(ir);
            if (BookshelfRow.isNotNull(row)) {
                return row.journal(ij);
            } else {
                return BookshelfJournal.NULL;
            }
        } else {
            return BookshelfJournal.NULL;
        }
    }

    /**
     * Resolves the journal id at the source position, then delegates with a fixed target index of
     * 4; the source section and row are not bounds-checked here.
     */
    public boolean moveJournal(int fromSection, int fromRow, int fromIndex, int toSection, int toRow) {
        final BookshelfRow rowFrom = section(fromSection).row(fromRow);
        final JournalId journalId = rowFrom.journal(fromIndex).typedId();
        return moveJournal(journalId, toSection, toRow, 4);
    }

    /**
     * The steps run in this order: locate the source row, remember the journal and its index,
     * validate the target, remove from the source, and only then add to the target. If the add
     * fails, the journal is reinserted at its old index so the shelf ends up unchanged.
     */
    public boolean moveJournal(JournalId journalId, int toSection, int toRow, int toIndex) {
        if (isMutable()) {
            BookshelfRow rowFrom = findRowContainingJournal(journalId);
            if (BookshelfRow.isNotNull(rowFrom)) {
                int journalIndex = rowFrom.indexOfJournal(journalId);
                final BookshelfJournal storedJournal = rowFrom.journal(journalIndex);
                if (BookshelfJournal.isNotNull(storedJournal)) {

                    BookshelfSection sectionTo = section(toSection);
                    if (BookshelfSection.isNotNull(sectionTo)) {
                        BookshelfRow rowTo = sectionTo.row(toRow);
                        // A move within one row skips the room check, because the removal frees a
                        // slot first; for example, reordering inside a full row still succeeds.
                        if (BookshelfRow.isNotNull(rowTo) &&
                                (rowTo.hasMoreRoom() || rowFrom == rowTo) &&
                                rowFrom.removeJournal_inMemoryOnly(journalId)) {
                            if (rowTo.addJournal_inMemoryOnly(storedJournal, toIndex)) {
                                if (isMasterBookshelf()) {
                                    onInMemoryRepresentationUpdated(
                                            new BookshelfModification.JournalMove(
                                                    journalId, toSection, toRow, toIndex));
                                }
                                return true;
                            } else {
                                // Put the journal back where it was.
                                rowFrom.insertJournal_inMemoryOnly(journalIndex, storedJournal);
                                return false;
                            }
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Repeats the master check, so only the master bookshelf ever forwards itself and the
     * modification to the manager.
     */
    private void onInMemoryRepresentationUpdated(BookshelfModification modification) {
        if (isMasterBookshelf()) {
            manager().onBookshelfUpdatedByUser(this, modification);
        }
    }

    /**
     * Out-of-range numbers such as -1 or 4 return BookshelfSection.NULL rather than throwing.
     */
    public BookshelfSection section(int sectionNumber) {
        if (isSectionIndexInBounds(sectionNumber)) {
            return mSections[sectionNumber];
        } else {
            return BookshelfSection.NULL;
        }
    }

    public boolean isOccupied(int is, int ir, int col) {
        return BookshelfJournal.isNotNull(journalAtLocation(is, ir, col));
    }

    /**
     * Treats both Java null and the shared NULL sentinel as absent.
     */
    public static boolean isNull(Bookshelf candidateNull) {
        return candidateNull == null || candidateNull == NULL;
    }

    public static boolean isNotNull(Bookshelf candidateNull) {
        return !isNull(candidateNull);
    }

    @Override
    protected RequiredMapKey[] getRequiredKeys() {
        return DocumentKey.values();
    }

    /**
     * Each constant's name() is the document field it writes. type and $schema write constants
     * regardless of the instance, so $schema always stores SCHEMA_VERSION rather than the value
     * schema() returns.
     */
    public enum DocumentKey implements RequiredMapKey<Bookshelf> {
        type {
            @Override
            public void addToProperties(Bookshelf object, Map<String, Object> newProperties) {
                newProperties.put(name(), COUCH_DOC_TYPE);
            }
        },
        bookcases {
            @Override
            public void addToProperties(Bookshelf object, Map<String, Object> newProperties) {
                // Serializes all four sections in index order, matching the positional reading in
                // the document constructor.
                List<Map<String, Object>> sections = CouchDocumentUtils.toProperties(
                        Arrays.asList(object.mSections), BookshelfSection.DocumentKey.values());
                newProperties.put(name(), sections);
            }
        },
        $schema {
            @Override
            public void addToProperties(Bookshelf object, Map<String, Object> newProperties) {
                newProperties.put(name(), SCHEMA_VERSION);
            }
        },
    }
}
