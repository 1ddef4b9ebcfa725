/*
 * Inner taxonomy node whose children are other nodes, built recursively from the "children" array
 * through the base class factory. Journal search, rogue-journal checks, id lookup and counting all
 * walk the children depth-first. A shared EMPTY instance with id -1 and no children stands in for
 * "no node", so lookups return it instead of null.
 */
package com.dorvotro.models.core.taxonomy;

import android.util.Log;

import com.dorvotro.models.core.library.LibraryJournalHoldings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * There is a null singleton "incomplete" instance in the `EMPTY` constant. This is
 * used to avoid Nullpointers at the cost of slightly more bloat.
 */
public class LibraryTaxonomyNodeWithSubjects extends AbstractLibraryTaxonomyNode {
    /**
     * Must stay declared before EMPTY: static fields initialise in order, and EMPTY's constructor
     * reads this list.
     */
    private static final List<AbstractLibraryTaxonomyNode> NO_CHILD_NODES = new ArrayList<>();
    public static final LibraryTaxonomyNodeWithSubjects EMPTY = newEmptyInstance();
    private final List<AbstractLibraryTaxonomyNode> mChildNodes;

    private LibraryTaxonomyNodeWithSubjects() {
        super();
        mChildNodes = NO_CHILD_NODES;
    }

    LibraryTaxonomyNodeWithSubjects(final JSONObject json, final
    LibraryTaxonomyNodeWithSubjects
            parent) {
        super(json, parent);

        final JSONArray childArray = json.optJSONArray(V2_KEY__CHILDREN);
        if (childArray == null || childArray.length() <= 0) {
            mChildNodes = NO_CHILD_NODES;
            return;
        }

        final int size = childArray.length();
        mChildNodes = new ArrayList<>(size);

        // Passes this before mChildNodes is complete; children only store the reference. Empty
        // children, such as the shared EMPTY returned for a node with neither children nor journal
        // ids, are logged and left out, so childCount counts only kept children.
        for (int i = 0; i < childArray.length(); i++) {
            final JSONObject childNode = childArray.optJSONObject(i);
            final AbstractLibraryTaxonomyNode parsedChild =
                    newNodeWithParent(childNode, this);
            if (!parsedChild.isEmpty()) {
                mChildNodes.add(parsedChild);
            } else {
                Log.e("LibraryTaxonomyNodeWithSubjects", "Empty node:" + parsedChild);
            }
        }
    }

    @Override
    protected void findNodesContainingJournalRecurser(final int journalId, final
    List<LibraryTaxonomyNodeWithJournals> journals) {
        for (final AbstractLibraryTaxonomyNode child : mChildNodes) {
            child.findNodesContainingJournalRecurser(journalId, journals);
        }
    }

    private static LibraryTaxonomyNodeWithSubjects newEmptyInstance() {
        return new LibraryTaxonomyNodeWithSubjects();
    }

    @Override
    public int childCount() {
        return mChildNodes.size();
    }

    @Override
    public AbstractLibraryTaxonomyNode childAt(final int i, final LibraryJournalHoldings
            journalHoldings) {
        return mChildNodes.get(i);
    }

    /**
     * Counts every node below this one but not this one: each child adds 1 plus its own
     * descendants, and journal leaves add 0. A root with two subject children holding three leaves
     * each gives 2 + 3 + 3 = 8.
     */
    @Override
    public int totalNodeDescendantCount() {
        int total = 0;
        for (final AbstractLibraryTaxonomyNode childNode : mChildNodes) {
            total++;
            total += childNode.totalNodeDescendantCount();
        }
        return total;
    }

    @Override
    public void searchForRogueJournals(LibraryJournalHoldings journalHoldings) {
        for (AbstractLibraryTaxonomyNode child : mChildNodes) {
            child.searchForRogueJournals(journalHoldings);
        }
    }

    /**
     * Depth-first, and the first match wins; a non-empty result marks a hit because a miss returns
     * the empty EMPTY node.
     */
    @Override
    public AbstractLibraryTaxonomyNode findNodeById(int queryId) {
        if (id() == queryId) {
            return this;
        }

        for (AbstractLibraryTaxonomyNode child : mChildNodes) {
            final AbstractLibraryTaxonomyNode node = child.findNodeById(queryId);
            if (!node.isEmpty()) {
                return node;
            }
        }
        return EMPTY;
    }
}
