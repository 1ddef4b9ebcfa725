package com.dorvotro.controller;

import com.dorvotro.models.core.library.LibraryJournalHoldings;
import com.dorvotro.models.core.taxonomy.AbstractLibraryTaxonomyNode;
import com.dorvotro.models.core.taxonomy.TaxonomySearchParams;

import java.util.Stack;

class TaxonomyControllerBackStack {
    private final Stack<TaxonomyControllerBackStackState> mRawStack = new Stack<>();

    void push(final TaxonomySearchParams searchParams) {
        mRawStack.push(new TaxonomyControllerBackStackState(searchParams));
    }

    void push(final AbstractLibraryTaxonomyNode chosenNode) {
        mRawStack.push(new TaxonomyControllerBackStackState(chosenNode));
    }

    /**
     * This never returns null. On an empty stack the root-node state is built fresh and not
     * stored. Otherwise the top is overwritten with its refreshed instance.
     */
    TaxonomyControllerBackStackState peek(final AbstractLibraryTaxonomyNode rootNode, final LibraryJournalHoldings journalHoldings) {
        //-- if empty, return a new node state for the root node
        //-- otherwise, return top of stack possibly with new library data (which also replaces the top entry with this new instance)
        if (mRawStack.isEmpty()) {
            return new TaxonomyControllerBackStackState(rootNode);
        } else {
            final TaxonomyControllerBackStackState oldTop = mRawStack.peek();
            final TaxonomyControllerBackStackState newTop = oldTop.newInstanceWithDifferentLibraryDataIfNeeded(rootNode, journalHoldings);
            replaceTop(newTop);
            return newTop;
        }
    }

    private void replaceTop(final TaxonomyControllerBackStackState newTop) {
        // The stack must be non-empty; on an empty stack index -1 throws.
        mRawStack.set(mRawStack.size() - 1, newTop);
    }

    void replaceTop(final TaxonomySearchParams searchParams) {
        replaceTop(new TaxonomyControllerBackStackState(searchParams));
    }

    /**
     * Pop the top state of the back stack. A single remaining non-root node is replaced by its parent.
     * @return true if the back stack moved back, false if it was empty or only held the root node
     */
    boolean pop() {
        if (mRawStack.isEmpty()) {
            return false;
        } else {
            final TaxonomyControllerBackStackState oldTop = mRawStack.peek();
            if (oldTop != null) {
                if (mRawStack.size() > 1) {
                    mRawStack.pop();
                    return true;
                } else {
                    if (oldTop.isNode()) {
                        final AbstractLibraryTaxonomyNode chosenNode = oldTop.chosenNode();
                        // A lone root entry is removed but reports false, so the caller may leave
                        // the tab. A lone non-root node becomes its parent, so back walks up the
                        // tree. For example, a lone tier-three node becomes its tier-two parent
                        // and returns true.
                        if (chosenNode.isRootNode()) {
                            mRawStack.pop();
                            return false;
                        } else {
                            replaceTop(new TaxonomyControllerBackStackState(chosenNode.parent()));
                            return true;
                        }
                    } else {
                        // A lone search entry is removed, leaving an empty stack that peeks as
                        // root.
                        mRawStack.pop();
                        return true;
                    }
                }
            } else {
                return false;
            }
        }
    }

    void clear() {
        mRawStack.clear();
    }

    public boolean isEmpty() {
        return mRawStack.isEmpty();
    }
}
