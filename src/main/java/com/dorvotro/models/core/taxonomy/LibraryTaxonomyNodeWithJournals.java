/*
 * Leaf taxonomy node holding an array of journal ids parsed from "journal_ids". It answers child
 * queries by looking the ids up in holdings the caller supplies, and it can log ids those holdings
 * lack. Its children are journals, never nodes, so it adds nothing to node counts.
 */
package com.dorvotro.models.core.taxonomy;

import android.util.Log;

import com.dorvotro.models.core.journal.Journal;
import com.dorvotro.models.core.journal.JournalSubset;
import com.dorvotro.models.core.library.LibraryJournalHoldings;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LibraryTaxonomyNodeWithJournals extends AbstractLibraryTaxonomyNode {
    private static final int[] NO_JOURNAL_IDS = new int[0];
    private final int[] mRawJournalIds;

    LibraryTaxonomyNodeWithJournals(final JSONObject json, final
    LibraryTaxonomyNodeWithSubjects parent) {
        super(json, parent);
        final JSONArray journalArray = json.optJSONArray(V2_KEY__JOURNALS);
        if (journalArray == null || journalArray.length() <= 0) {
            mRawJournalIds = NO_JOURNAL_IDS;
            return;
        }

        // Array length matches the JSON array; entries that are missing, non-numeric or not
        // positive keep the default 0, so [5, "x", 9] gives {5, 0, 9} and childCount 3.
        mRawJournalIds = new int[journalArray.length()];
        for (int i = 0; i < journalArray.length(); i++) {
            final int id = journalArray.optInt(i, -1);
            if (id > 0) {
                mRawJournalIds[i] = id;
            }
        }
    }

    /**
     * Adds this leaf at most once, even if the id appears several times.
     */
    @Override
    protected void findNodesContainingJournalRecurser(final int journalId, final
    List<LibraryTaxonomyNodeWithJournals> journals) {
        for (int i = 0; i < mRawJournalIds.length; i++) {
            if (journalId == mRawJournalIds[i]) {
                journals.add(this);
                return;
            }
        }
    }

    @Override
    public int childCount() {
        return mRawJournalIds.length;
    }

    /**
     * Returns null when the holdings lack the id, including slots left at 0.
     */
    @Override
    public TaxonomySearchable childAt(final int i, final LibraryJournalHoldings journalHoldings) {
        return journalHoldings.getJournalByIdOrNull(mRawJournalIds[i]);
    }

    @Override
    public void searchForRogueJournals(LibraryJournalHoldings journalHoldings) {
        for (int id : mRawJournalIds) {
            if (!journalHoldings.hasJournal(id)) {
                Log.e("FOUND ROGUE JOURNAL: ", "" + id);
            }
        }
    }

    @Override
    public AbstractLibraryTaxonomyNode findNodeById(int queryId) {
        if (id() == queryId) {
            return this;
        }
        return LibraryTaxonomyNodeWithSubjects.EMPTY;
    }

    /**
     * Keeps the raw id order and puts Journal.NULL in place of any id the holdings lack, so the
     * array holds no null entries for the sorter.
     */
    private JournalSubset[] journals(LibraryJournalHoldings journalHoldings) {
        final JournalSubset[] rv = new JournalSubset[childCount()];
        for (int i = 0; i < mRawJournalIds.length; i++) {
            JournalSubset journal = journalHoldings.getJournalByIdOrNull(mRawJournalIds[i]);
            if (journal != null) {
                rv[i] = journal;
            } else {
                rv[i] = Journal.NULL;
            }
        }
        return rv;
    }

    /**
     * Builds a fresh array on each call and sorts it in place with the chosen ordering.
     */
    public JournalSubset[] journalsSorted(final LibraryJournalHoldings journalHoldings, final
    TaxonomyJournalOrdering ordering) {
        final JournalSubset[] journals = journals(journalHoldings);
        ordering.sort(journals);
        return journals;
    }

    @Override
    public int totalNodeDescendantCount() {
        // Importantly: this class handles ONLY JOURNALS and NEVER NODES
        return 0;
    }
}
