/*
 * Immutable search request made of a search string, a scope, a starting node and holdings. Each
 * with-method returns a new copy that carries the unchanged fields over. Two distinct empty-string
 * instances record whether the search field is focused, and corpus checks compare tree and
 * holdings by reference.
 */
package com.dorvotro.models.core.taxonomy;

import com.dorvotro.models.core.library.LibraryJournalHoldings;

import org.apache.commons.lang.StringUtils;

public class TaxonomySearchParams {
    // use new Strings so they're distinct
    private static final String SEARCH_STRING__EMPTY = new String();
    private static final String SEARCH_STRING__EMPTY_BUT_FOCUSED = new String();
    public static final TaxonomySearchParams EMPTY = new TaxonomySearchParams();

    private final String mSearchString;
    private final TaxonomySearchScope mScope;
    private final AbstractLibraryTaxonomyNode mStartingNode;
    private final LibraryJournalHoldings mHoldings;

    private TaxonomySearchParams(
            String searchString,
            TaxonomySearchScope searchScope,
            AbstractLibraryTaxonomyNode taxonomy,
            LibraryJournalHoldings journalHoldings) {
        mSearchString = searchString;
        mScope = searchScope;
        mStartingNode = taxonomy;
        mHoldings = journalHoldings;
    }

    public TaxonomySearchParams withFocusedTrue(AbstractLibraryTaxonomyNode rootNode, LibraryJournalHoldings holdings) {
        return new TaxonomySearchParams(SEARCH_STRING__EMPTY_BUT_FOCUSED, scope(), rootNode, holdings);
    }

    /**
     * Null or empty input maps to the focused sentinel, so clearing the text keeps
     * isSearchFieldFocused true.
     */
    public TaxonomySearchParams withNewSearchString(String searchString, AbstractLibraryTaxonomyNode rootNode, LibraryJournalHoldings holdings) {
        if (StringUtils.isEmpty(searchString)) {
            return new TaxonomySearchParams(SEARCH_STRING__EMPTY_BUT_FOCUSED, scope(), rootNode, holdings);
        } else {
            return new TaxonomySearchParams(searchString, scope(), rootNode, holdings);
        }
    }

    public TaxonomySearchParams withNewScope(TaxonomySearchScope newScope, AbstractLibraryTaxonomyNode rootNode, LibraryJournalHoldings holdings) {
        return new TaxonomySearchParams(searchString(), newScope, rootNode, holdings);
    }

    /**
     * The current starting node is looked up by id in the new tree, and when it is not found there
     * the new root is used. A starting node with id -1 matches a new root with id -1.
     */
    public TaxonomySearchParams withNewCorpus(AbstractLibraryTaxonomyNode rootNode, LibraryJournalHoldings holdings) {
        AbstractLibraryTaxonomyNode newStartingNode = rootNode.findNodeById(mStartingNode.id());
        if (newStartingNode.isEmpty()) {
            newStartingNode = rootNode;
        }
        return new TaxonomySearchParams(searchString(), scope(), newStartingNode, holdings);
    }

    /**
     * Keeps the starting node and holdings but switches to the unfocused empty string.
     */
    public TaxonomySearchParams cleared() {
        return new TaxonomySearchParams(SEARCH_STRING__EMPTY, scope(), mStartingNode, mHoldings);
    }

    private TaxonomySearchParams() {
        mSearchString = SEARCH_STRING__EMPTY;
        mScope = TaxonomySearchScope.ALL_RESULTS;
        mStartingNode = LibraryTaxonomyNodeWithSubjects.EMPTY;
        mHoldings = LibraryJournalHoldings.EMPTY;
    }

    public TaxonomySearchScope scope() {
        return mScope;
    }

    public String searchString() {
        return mSearchString;
    }

    /**
     * Walks up from the starting node, so it reports the tree that node belongs to.
     */
    public AbstractLibraryTaxonomyNode rootNode() {
        return mStartingNode.rootNode();
    }

    public LibraryJournalHoldings holdings() {
        return mHoldings;
    }

    public boolean corpusMatches(AbstractLibraryTaxonomyNode rootNode, LibraryJournalHoldings journalHoldings) {
        return (rootNode() == rootNode) && (holdings() == journalHoldings);
    }

    public boolean isSearchFieldFocused() {
        return (searchString() == SEARCH_STRING__EMPTY_BUT_FOCUSED) || hasNonEmptySearchString();
    }

    /**
     * Both sentinels are empty, so this is false for them and true only for typed text.
     */
    public boolean hasNonEmptySearchString() {
        return StringUtils.isNotEmpty(searchString());
    }

    public boolean hasEmptySearchString() {
        return !hasNonEmptySearchString();
    }
}
