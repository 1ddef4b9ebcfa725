/*
 * Flattens a taxonomy and a library's held journals into one array sorted by simplified title. It
 * remembers which tree and holdings it was built from, so callers can ask whether new search
 * params still match. Journals come from the holdings as a block copy, then every non-root node is
 * added by a depth-first walk that shares a counter for the next free slot.
 */
package com.dorvotro.models.core.taxonomy;

import com.dorvotro.models.core.journal.JournalSubset;
import com.dorvotro.models.core.library.LibraryJournalHoldings;

import java.util.Arrays;
import java.util.Comparator;

import org.apache.commons.lang.mutable.MutableInt;

class TaxonomySearchIndex {
    static final TaxonomySearchIndex EMPTY = new TaxonomySearchIndex(LibraryTaxonomyNodeWithSubjects
            .EMPTY, LibraryJournalHoldings.EMPTY);
    static final Comparator<TaxonomySearchable> sAlphabeticComparator = new
            Comparator<TaxonomySearchable>() {
                @Override
                public int compare(TaxonomySearchable lhs, TaxonomySearchable rhs) {
                    return compareTitles(lhs, rhs);
                }
            };
    private final AbstractLibraryTaxonomyNode mSourceRootNode;
    private final LibraryJournalHoldings mSourceHoldings;
    private final TaxonomySearchable[] mSearchableObjectsSortedAlphabetically;

    /**
     * Ties on simplified title put journals ahead of nodes; two journals or two nodes with equal
     * titles compare as 0.
     */
    private static final int compareTitles(TaxonomySearchable lhs, TaxonomySearchable rhs) {
        final int normalCompare = lhs.simplifiedTitle().compareTo(rhs.simplifiedTitle());
        if (normalCompare == 0) {
            if (lhs instanceof JournalSubset && rhs instanceof AbstractLibraryTaxonomyNode) {
                return -1;
            } else if (lhs instanceof AbstractLibraryTaxonomyNode && rhs instanceof JournalSubset) {
                return 1;
            }
        }
        return normalCompare;
    }

    public TaxonomySearchIndex(AbstractLibraryTaxonomyNode rootNode, LibraryJournalHoldings journalHoldings) {
        mSourceRootNode = rootNode;
        mSourceHoldings = journalHoldings;
        mSearchableObjectsSortedAlphabetically = buildSearchIndex(rootNode, journalHoldings);
    }

    /**
     * corpusMatches compares tree and holdings by reference, so an equal but distinct corpus still
     * counts as needing a rebuild.
     */
    boolean doesIndexNeedRebuilding(TaxonomySearchParams searchParams) {
        return !searchParams.corpusMatches(mSourceRootNode, mSourceHoldings);
    }

    private static TaxonomySearchable[] buildSearchIndex(AbstractLibraryTaxonomyNode rootNode,
                                                         LibraryJournalHoldings journalHoldings) {
        final int nodeCount = rootNode.totalNodeDescendantCount();
        // The size assumes holdings.raw() has count() entries and that the walk adds exactly
        // nodeCount nodes; the root is left out of both.
        final int totalItems = journalHoldings.count() + nodeCount;
        final TaxonomySearchable[] rv = new TaxonomySearchable[totalItems];
        if (totalItems <= 0) {
            return rv;
        }

        // The held journals go in first with a single array copy; taxonomy nodes
        // are then added one by one after them.
        JournalSubset[] rootJournalItems = journalHoldings.raw();
        System.arraycopy(rootJournalItems, 0, rv, 0, rootJournalItems.length);

        // With no descendant nodes the walk is skipped, which also covers a tree collapsed to a
        // single journal leaf.
        if (nodeCount > 0) {
            // MutableInt lets the recursive calls advance one shared write position, starting just
            // past the copied journals.
            MutableInt nextIndexIntoArray = new MutableInt(rootJournalItems.length);
            addTaxonomyNodeToIndex(rootNode, journalHoldings, rv, nextIndexIntoArray);
        }
        Arrays.sort(rv, sAlphabeticComparator);
        return rv;
    }

    private static void addTaxonomyNodeToIndex(AbstractLibraryTaxonomyNode node, LibraryJournalHoldings journalHoldings, TaxonomySearchable[] array, MutableInt indexIntoArray) {
        if (!node.isRootNode()) {
            array[indexIntoArray.intValue()] = node;
            indexIntoArray.increment();
        }
        // Journal leaves are added above, but their children are journals that the holdings copy
        // already placed in the array.
        if (!(node instanceof LibraryTaxonomyNodeWithSubjects)) {
            return;
        }
        LibraryTaxonomyNodeWithSubjects castedNode = (LibraryTaxonomyNodeWithSubjects) node;
        final int nodeCount = node.childCount();
        for (int i = 0; i < nodeCount; i++) {
            addTaxonomyNodeToIndex(castedNode.childAt(i, journalHoldings), journalHoldings, array, indexIntoArray);
        }
    }

    TaxonomySearchable[] searchableObjectsSortedAlphabetically() {
        return mSearchableObjectsSortedAlphabetically;
    }

    boolean isEmpty() {
        return mSearchableObjectsSortedAlphabetically.length == 0;
    }
}
