/*
 * Identifies an issue by a raw id, the journal it belongs to, and a pagination cursor for its
 * article list. All articles-in-press ids share one fixed raw value, so only the journal and
 * cursor set them apart. NULL holds an empty raw id and JournalId.NULL.
 */
package com.dorvotro.models.core.journal;

import com.dorvotro.models.v2api.urlparams.V2ApiPaginationCursor;
import com.dorvotro.utils.ids.AbstractTypedId;

public class IssueId extends AbstractTypedId
{
    public static final IssueId NULL = new IssueId("", JournalId.NULL);

    private final V2ApiPaginationCursor mPaginationCursor;
    private final JournalId mJournalId;

    /**
     * Without a cursor argument, the id starts at V2ApiPaginationCursor.NULL.
     */
    public IssueId(final String raw, final JournalId journalId)
    {
        super(raw);
        this.mPaginationCursor = V2ApiPaginationCursor.NULL;
        this.mJournalId = journalId;
    }

    public IssueId(final String raw,
                   final V2ApiPaginationCursor paginationCursor,
                   final JournalId journalId)
    {
        super(raw);
        this.mPaginationCursor = paginationCursor;
        this.mJournalId = journalId;
    }

    public static IssueId newArticlesInPressId(final V2ApiPaginationCursor paginationCursor, final JournalId journalId)
    {
        return new IssueId(ARTICLE_IN_PRESS_RAW_ID, paginationCursor, journalId);
    }

    public V2ApiPaginationCursor paginationCursor()
    {
        return this.mPaginationCursor;
    }

    public boolean isForArticlesInPress()
    {
        return this.raw().equals(ARTICLE_IN_PRESS_RAW_ID);
    }

    private static final String ARTICLE_IN_PRESS_RAW_ID = "articles-in-press";

    public JournalId journalId() {
        return this.mJournalId;
    }

    public static boolean isNull(final IssueId issueId)
    {
        // Broader than JournalId.isNull, because any id whose raw value is empty also counts as
        // null.
        return issueId == null || issueId == NULL || issueId.raw().isEmpty();
    }

    public static boolean isNotNull(final IssueId issueId)
    {
        return !isNull(issueId);
    }
}
