package com.dorvotro.models.notifications;

import com.dorvotro.models.bookshelf.Bookshelf;
import com.dorvotro.models.core.journal.JournalId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The new articles of each journal that a content_pending_notification document announces: its
 * "newUnreadsPerJournal" maps a journal id to the sync ids of the journal's new articles.
 */
public final class NewUnreadsPerJournal {

    static final String DOC_KEY__NEW_UNREADS_PER_JOURNAL = "newUnreadsPerJournal";

    static final NewUnreadsPerJournal EMPTY = new NewUnreadsPerJournal(Collections.<JournalId, Set<String>>emptyMap());

    // Journal order is the order of the documents, and of the journals within each.
    private final Map<JournalId, Set<String>> mArticleIdsPerJournal;

    private NewUnreadsPerJournal(final Map<JournalId, Set<String>> articleIdsPerJournal) {
        mArticleIdsPerJournal = articleIdsPerJournal;
    }

    /**
     * A missing or malformed "newUnreadsPerJournal" gives an empty instance; entries that are not
     * lists of article ids, and journals with no article, are left out.
     */
    public static NewUnreadsPerJournal newInstanceFromExistingDocProps(final Map<String, Object> docProps) {
        final Map<JournalId, Set<String>> articleIdsPerJournal = new LinkedHashMap<>();
        final Object newUnreads = docProps == null ? null : docProps.get(DOC_KEY__NEW_UNREADS_PER_JOURNAL);
        if (newUnreads instanceof Map) {
            for (final Map.Entry<?, ?> entry : ((Map<?, ?>) newUnreads).entrySet()) {
                if (entry.getValue() instanceof Collection) {
                    final Set<String> articleIds = new LinkedHashSet<>();
                    for (final Object articleId : (Collection<?>) entry.getValue()) {
                        if (articleId != null) {
                            articleIds.add(articleId.toString());
                        }
                    }
                    if (!articleIds.isEmpty()) {
                        articleIdsPerJournal.put(new JournalId(String.valueOf(entry.getKey())), articleIds);
                    }
                }
            }
        }
        return new NewUnreadsPerJournal(articleIdsPerJournal);
    }

    public boolean isEmpty() {
        return mArticleIdsPerJournal.isEmpty();
    }

    /**
     * Both documents' articles, each counted once.
     */
    NewUnreadsPerJournal plus(final NewUnreadsPerJournal other) {
        final Map<JournalId, Set<String>> merged = new LinkedHashMap<>();
        for (final NewUnreadsPerJournal each : new NewUnreadsPerJournal[] {this, other}) {
            for (final Map.Entry<JournalId, Set<String>> entry : each.mArticleIdsPerJournal.entrySet()) {
                if (!merged.containsKey(entry.getKey())) {
                    merged.put(entry.getKey(), new LinkedHashSet<String>());
                }
                merged.get(entry.getKey()).addAll(entry.getValue());
            }
        }
        return new NewUnreadsPerJournal(merged);
    }

    Set<String> articleIds() {
        final Set<String> articleIds = new LinkedHashSet<>();
        for (final Set<String> journalArticleIds : mArticleIdsPerJournal.values()) {
            articleIds.addAll(journalArticleIds);
        }
        return articleIds;
    }

    /**
     * The rule of a notification: only journals that are on the bookshelf count, and of their new
     * articles only those the user has not read since.
     */
    NewUnreadsPerJournal unreadOnBookshelf(final Bookshelf bookshelf, final Set<String> readArticleIds) {
        final Map<JournalId, Set<String>> unread = new LinkedHashMap<>();
        for (final Map.Entry<JournalId, Set<String>> entry : mArticleIdsPerJournal.entrySet()) {
            if (bookshelf.hasJournal(entry.getKey())) {
                final Set<String> unreadArticleIds = new LinkedHashSet<>(entry.getValue());
                unreadArticleIds.removeAll(readArticleIds);
                if (!unreadArticleIds.isEmpty()) {
                    unread.put(entry.getKey(), unreadArticleIds);
                }
            }
        }
        return new NewUnreadsPerJournal(unread);
    }

    List<JournalId> journalIds() {
        return new ArrayList<>(mArticleIdsPerJournal.keySet());
    }

    int totalCount() {
        return articleIds().size();
    }
}
