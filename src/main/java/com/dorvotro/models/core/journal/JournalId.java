/*
 * Wraps a journal's raw id, built from text or from an int, so 42 becomes "42". NULL holds the
 * empty id, and isNull checks only for null or that exact instance.
 */
package com.dorvotro.models.core.journal;

import com.dorvotro.utils.ids.AbstractTypedId;

public final class JournalId extends AbstractTypedId
{
    public static final JournalId NULL = new JournalId("");

    public JournalId(final String raw)
    {
        super(raw);
    }

    public JournalId(final int raw)
    {
        super(Integer.toString(raw));
    }

    public static boolean isNull(final JournalId journalId)
    {
        return journalId == null || journalId == NULL;
    }

    public static boolean isNotNull(final JournalId journalId)
    {
        return !isNull(journalId);
    }
}
