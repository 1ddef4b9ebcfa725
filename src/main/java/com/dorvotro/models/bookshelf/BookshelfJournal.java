/*
 * Represents one immutable bookshelf entry: a journal id, a title and a cover image string. An
 * entry is built from a Couch document map, from a JournalSubset, or from a bare id for tests, and
 * DocumentKey writes it back using the same field names the document constructor reads. Null
 * inputs to the factories return the shared NULL sentinel, whose id is JournalId.NULL and whose
 * title and cover are empty.
 */
package com.dorvotro.models.bookshelf;

import com.dorvotro.models.bookshelf.AbstractBookshelfTitle.JournalTitle;
import com.dorvotro.models.core.journal.JournalId;
import com.dorvotro.models.core.journal.JournalSubset;
import com.dorvotro.models.couch.AbstractUserInfoModel;
import com.dorvotro.models.couch.CouchDocumentUtils;
import com.dorvotro.models.couch.RequiredMapKey;
import com.dorvotro.utils.ids.HasTypedId;

import java.util.Map;

public final class BookshelfJournal extends AbstractUserInfoModel implements HasTypedId<JournalId> {

    public static final BookshelfJournal NULL = new BookshelfJournal();
    private final JournalId mId;
    private final JournalTitle mTitle;
    private final String mCoverImage;

    private BookshelfJournal() {
        mId = JournalId.NULL;
        mTitle = new JournalTitle("");
        mCoverImage = "";
    }

    /**
     * Each field is read with getStringOrEmpty, so a missing key becomes an empty id, title or
     * cover.
     */
    private BookshelfJournal(Map<String, Object> couchDocProperties) {
        super(couchDocProperties);
        mId = new JournalId(CouchDocumentUtils.getStringOrEmpty(couchDocProperties, DocumentKey.journal));
        mTitle = new JournalTitle(CouchDocumentUtils.getStringOrEmpty(couchDocProperties, DocumentKey.title));
        mCoverImage = CouchDocumentUtils.getStringOrEmpty(couchDocProperties, DocumentKey.coverImage);
    }

    /**
     * A null cover URL is stored as an empty string, so entries built through this constructor
     * never return null from coverImage.
     */
    private BookshelfJournal(JournalId id, JournalTitle title, String coverImageUrl) {
        mId = id;
        mTitle = title;
        mCoverImage = coverImageUrl == null ? "" : coverImageUrl;
    }

    /**
     * The id is made by concatenating the empty string with getJournalId(), which turns the value
     * into its string form; a value of 42, for example, becomes the id "42".
     */
    public static BookshelfJournal newInstanceFromFullJournal(JournalSubset fullJournal) {
        if (fullJournal != null) {
            BookshelfJournal bookshelfJournal = new BookshelfJournal(
                    new JournalId("" + fullJournal.getJournalId()),
                    new JournalTitle(fullJournal.title()),
                    fullJournal.getCoverImageUrl());
            return bookshelfJournal;
        } else {
            return NULL;
        }
    }

    /**
     * Gives the test entry an empty title and a fixed cover URL; a null id returns NULL.
     */
    public static BookshelfJournal newInstanceForTests(JournalId id) {
        if (id != null) {
            return new BookshelfJournal(id, new JournalTitle(""), "http://example.com");
        } else {
            return NULL;
        }
    }

    /**
     * A null map returns the shared NULL rather than an entry with empty fields.
     */
    public static final BookshelfJournal newInstanceFromExistingDoc(Map<String, Object> couchDocProperties) {
        if (couchDocProperties != null) {
            return new BookshelfJournal(couchDocProperties);
        } else {
            return NULL;
        }
    }

    @Override
    public JournalId typedId() {
        return mId;
    }

    public JournalTitle title() {
        return mTitle;
    }

    public String coverImage() {
        return mCoverImage;
    }

    /**
     * Counts both Java null and the NULL sentinel as absent, which is how Bookshelf rejects
     * missing journals.
     */
    public static boolean isNull(BookshelfJournal candidateNull) {
        return candidateNull == null || candidateNull == NULL;
    }

    public static boolean isNotNull(BookshelfJournal candidateNull) {
        return !isNull(candidateNull);
    }

    public JournalSubset toJournalSubset() {
        return JournalSubset.newFromBookshelfJournal(this);
    }

    @Override
    protected RequiredMapKey[] getRequiredKeys() {
        return DocumentKey.values();
    }

    /**
     * The constant names title, coverImage and journal are the document field names, and journal
     * stores the raw id string. The document constructor reads these same keys, so serializing an
     * entry and reloading it keeps its id, title and cover.
     */
    enum DocumentKey implements RequiredMapKey<BookshelfJournal> {
        title {
            @Override
            public void addToProperties(BookshelfJournal object, Map<String, Object> newProperties) {
                newProperties.put(name(), object.title().raw());
            }
        },
        coverImage {
            @Override
            public void addToProperties(BookshelfJournal object, Map<String, Object> newProperties) {
                newProperties.put(name(), object.coverImage());
            }
        },
        journal {
            @Override
            public void addToProperties(BookshelfJournal object, Map<String, Object> newProperties) {
                newProperties.put(name(), object.typedId().raw());
            }
        },
    }
}
