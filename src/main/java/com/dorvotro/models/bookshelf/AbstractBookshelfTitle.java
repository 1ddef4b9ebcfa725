package com.dorvotro.models.bookshelf;

/**
 * A title on the bookshelf: of a journal, a row or a section. raw() is the text stored in the
 * bookshelf document; a null text is kept as "".
 */
public abstract class AbstractBookshelfTitle {

    private final String mRaw;

    AbstractBookshelfTitle(String raw) {
        mRaw = raw == null ? "" : raw;
    }

    public String raw() {
        return mRaw;
    }

    @Override
    public String toString() {
        return raw();
    }

    public static final class JournalTitle extends AbstractBookshelfTitle {
        JournalTitle(String raw) {
            super(raw);
        }
    }

    /**
     * An empty row title is shown as "Row N", N counting from 1.
     */
    public static final class RowTitle extends AbstractBookshelfTitle {
        public static final RowTitle NULL = new RowTitle("");

        RowTitle(String raw) {
            super(raw);
        }

        public static String rawElseDefault(String raw, int rowIndex) {
            return raw == null || raw.trim().isEmpty() ? "Row " + (rowIndex + 1) : raw;
        }
    }

    /**
     * An empty section title is shown as "Section N", N counting from 1.
     */
    public static final class SectionTitle extends AbstractBookshelfTitle {
        public static final SectionTitle NULL = new SectionTitle("");

        SectionTitle(String raw) {
            super(raw);
        }

        public static String rawElseDefault(String raw, int sectionIndex) {
            return raw == null || raw.trim().isEmpty() ? "Section " + (sectionIndex + 1) : raw;
        }
    }
}
