/*
 * Holds one back-stack entry: either search parameters or a chosen node, with the unused half set
 * to its EMPTY value. The entry's kind is derived solely from whether the node is empty, so an
 * entry built with an empty node counts as a search. Search entries can be rebuilt for a changed
 * library corpus, while node entries stay fixed.
 */
package com.dorvotro.controller;

import com.dorvotro.models.core.library.LibraryJournalHoldings;
import com.dorvotro.models.core.taxonomy.AbstractLibraryTaxonomyNode;
import com.dorvotro.models.core.taxonomy.LibraryTaxonomyNodeWithSubjects;
import com.dorvotro.models.core.taxonomy.TaxonomySearchParams;

class TaxonomyControllerBackStackState {
    private final TaxonomySearchParams mSearchParams;
    private final AbstractLibraryTaxonomyNode mChosenNode;

    TaxonomyControllerBackStackState(final TaxonomySearchParams searchParams) {
        mSearchParams = searchParams;
        mChosenNode = LibraryTaxonomyNodeWithSubjects.EMPTY;
    }

    TaxonomyControllerBackStackState(final AbstractLibraryTaxonomyNode chosenNode) {
        mSearchParams = TaxonomySearchParams.EMPTY;
        mChosenNode = chosenNode;
    }

    boolean isNode() {
        return !mChosenNode.isEmpty();
    }

    boolean isSearch() {
        return !isNode();
    }

    TaxonomySearchParams searchParams() {
        return mSearchParams;
    }

    AbstractLibraryTaxonomyNode chosenNode() {
        return mChosenNode;
    }

    /**
     * Returns this when nothing changed, so the back stack's replaceTop writes back the same
     * object. Only a search entry whose corpus no longer matches is rebuilt.
     */
    TaxonomyControllerBackStackState newInstanceWithDifferentLibraryDataIfNeeded(final AbstractLibraryTaxonomyNode rootNode, final LibraryJournalHoldings journalHoldings) {
        if (isSearch()) {
            if (searchParams().corpusMatches(rootNode, journalHoldings)) {
                // if nothing changed, return self
                return this;
            } else {
                // if something changed, create a new instance
                final TaxonomySearchParams newSearchParams = searchParams().withNewCorpus(rootNode, journalHoldings);
                return new TaxonomyControllerBackStackState(newSearchParams);
            }
        } else {
            return this;
        }
    }

    @Override
    public String toString() {
        return isNode() ? "IS_NODE" : "IS_SEARCH";
    }
}
