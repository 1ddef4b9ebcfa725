/*
 * Sort orders for a leaf's journals, each tied to a stored preference string that fromPrefs maps
 * back to its constant. Each constant sorts the given array in place with its own comparator.
 */
package com.dorvotro.models.core.taxonomy;

import com.dorvotro.models.core.journal.JournalSubset;

import java.util.Arrays;
import java.util.Comparator;

public enum TaxonomyJournalOrdering {
    ALPHABETICAL("SHARED_PREFS_VALUE__ALPHABETICAL") {
        @Override
        public void sort(JournalSubset[] journals) {
            Arrays.sort(journals, TaxonomySearchIndex.sAlphabeticComparator);
        }
    },
    BY_JOURNAL_RANK("SHARED_PREFS_VALUE__BY_RANK") {
        @Override
        public void sort(JournalSubset[] journals) {
            Arrays.sort(journals, sJournalRankComparator);
        }
    };

    public static final TaxonomyJournalOrdering DEFAULT = ALPHABETICAL;
    /**
     * Higher rank comes first: the negated Double.compare puts rank 9.5 before 3.0, and equal
     * ranks fall back to simplified-title order.
     */
    private static final Comparator<JournalSubset> sJournalRankComparator = new Comparator<JournalSubset>() {
        @Override
        public int compare(JournalSubset lhs, JournalSubset rhs) {
            if (lhs.scimagoRank() == rhs.scimagoRank()) {
                return TaxonomySearchIndex.sAlphabeticComparator.compare(lhs, rhs);
            }
            return -Double.compare(lhs.scimagoRank(), rhs.scimagoRank());
        }
    };
    private final String mSharedPrefsValue;

    TaxonomyJournalOrdering(final String sharedPrefsValue) {
        mSharedPrefsValue = sharedPrefsValue;
    }

    public String sharedPrefsValue() {
        return mSharedPrefsValue;
    }

    public abstract void sort(JournalSubset[] journals);

    /**
     * Any unknown string falls back to DEFAULT, so renaming a stored value resets users to
     * alphabetical; prefValue must not be null.
     */
    public static final TaxonomyJournalOrdering fromPrefs(final String prefValue) {
        for (TaxonomyJournalOrdering candidate : values()) {
            if (prefValue.equals(candidate.sharedPrefsValue())) {
                return candidate;
            }
        }
        return DEFAULT;
    }

}
