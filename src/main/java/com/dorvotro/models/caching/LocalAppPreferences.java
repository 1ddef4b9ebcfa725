/*
 * Immutable holder for the journal-ordering preference. It is read from SharedPreferences in its
 * constructor and saved back through write(Editor). A change produces a new instance rather than
 * altering this one.
 */
package com.dorvotro.models.caching;

import android.content.SharedPreferences;

import com.dorvotro.models.core.taxonomy.TaxonomyJournalOrdering;

/** User preferences for the DorvoTro app. */
public class LocalAppPreferences extends LocallyStoredModel {
    private final TaxonomyJournalOrdering mJournalOrdering;

    private LocalAppPreferences() {
        mJournalOrdering = TaxonomyJournalOrdering.ALPHABETICAL;
    }

    private LocalAppPreferences(TaxonomyJournalOrdering journalOrdering) {
        this.mJournalOrdering = journalOrdering;
    }

    /**
     * A missing key reads as "", and TaxonomyJournalOrdering.fromPrefs decides what that means.
     */
    public LocalAppPreferences(SharedPreferences sharedPreferences) {
        final String journalOrderingStr
                = sharedPreferences.getString(SHARED_PREFS_KEY__JOURNAL_ORDERING, "");
        mJournalOrdering = TaxonomyJournalOrdering.fromPrefs(journalOrderingStr);
    }

    /**
     * Shared default instance, using alphabetical ordering.
     */
    public static final LocalAppPreferences DEFAULT = new LocalAppPreferences();

    public TaxonomyJournalOrdering journalOrdering() {
        return mJournalOrdering;
    }

    private static final String SHARED_PREFS_KEY__JOURNAL_ORDERING = "SHARED_PREFS_KEY__JOURNAL_ORDERING";

    @Override
    public void write(SharedPreferences.Editor editor) {
        // Stores sharedPrefsValue(), the same string that the SharedPreferences constructor later
        // passes to fromPrefs.
        editor.putString(SHARED_PREFS_KEY__JOURNAL_ORDERING, mJournalOrdering.sharedPrefsValue());
    }

    /**
     * Leaves this instance untouched and returns a new one.
     */
    public LocalAppPreferences withNewJournalOrdering(TaxonomyJournalOrdering newJournalOrdering) {
        return new LocalAppPreferences(newJournalOrdering);
    }
}
