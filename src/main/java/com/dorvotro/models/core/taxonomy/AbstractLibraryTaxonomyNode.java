/*
 * Models a library's subject taxonomy parsed from JSON. The static factory looks at each object's
 * "children" and "journal_ids" arrays and builds either an inner node holding subject nodes or a
 * leaf holding journal ids; inner nodes call back into that factory for their children. Every node
 * keeps a fixed id, a title, a search-normalised title and a parent link, so depth, root and tier
 * are found by walking parent links upward. Equality and hashing use the id alone, and a node
 * built without a parent gets id -1, the same id the shared empty node carries.
 */
package com.dorvotro.models.core.taxonomy;

import com.dorvotro.models.core.library.LibraryJournalHoldings;
import com.dorvotro.models.v2api.V2ApiFetchedModel;
import com.dorvotro.models.v2api.V2ApiParsingUtils;
import com.dorvotro.utils.Logger;
import com.dorvotro.utils.PojoUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AbstractLibraryTaxonomyNode implements V2ApiFetchedModel, TaxonomySearchable {
    private static final String EMPTY_TITLE = "";
    private static final int ROOT_NODE_ID = -1;
    protected static final String V2_KEY__CHILDREN = "children";
    protected static final String V2_KEY__JOURNALS = "journal_ids";
    private final int mId;
    private final LibraryTaxonomyNodeWithSubjects mParent;
    private final String mTitle;
    private final String mSimplifiedTitle;

    /**
     * Used for the "singleton" null node.
     */
    protected AbstractLibraryTaxonomyNode() {
        mId = ROOT_NODE_ID;
        mParent = null;
        mTitle = EMPTY_TITLE;
        mSimplifiedTitle = EMPTY_TITLE;
    }

    protected AbstractLibraryTaxonomyNode(final JSONObject json, final
    LibraryTaxonomyNodeWithSubjects parent) {
        mParent = parent;
        // Note: the root node is mapped to exactly and only the ROOT_NODE_ID.
        mId = (parent == null) ? ROOT_NODE_ID : V2ApiParsingUtils.getId(json);
        mTitle = json.optString("title", EMPTY_TITLE);
        // Computed once here; this simplified form is what search index sorting compares.
        mSimplifiedTitle = PojoUtils.simplifyStringForSearch(mTitle);
    }

    /**
     * Parses a whole tree and collapses one level: when the top is a subject node with exactly one
     * child and that child is a journal leaf, the leaf is returned instead. That leaf keeps its
     * parent link, so isRootNode is false for it and its tier is one level down. In every other
     * case, including a top-level journal leaf or the empty node, the parsed top node is returned
     * unchanged.
     */
    public static AbstractLibraryTaxonomyNode newRootNode(final JSONObject json) {
        final AbstractLibraryTaxonomyNode parsedRootNode = newNodeWithParent(json, null);
        if (!(parsedRootNode instanceof LibraryTaxonomyNodeWithSubjects)) {
            return parsedRootNode;
        }

        if (parsedRootNode.childCount() != 1) {
            return parsedRootNode;
        }

        // Subject nodes ignore the holdings argument, so empty holdings suffice here.
        final TaxonomySearchable onlyChild = parsedRootNode.childAt(0, LibraryJournalHoldings.EMPTY);
        if (!(onlyChild instanceof LibraryTaxonomyNodeWithJournals)) {
            return parsedRootNode;
        }

        return (LibraryTaxonomyNodeWithJournals) onlyChild;
    }

    /**
     * Subject children win over journal ids: a node with both is logged and parsed as a subject
     * node, and its journals are dropped. A node with neither yields the shared empty node, which
     * a subject-node parent then discards as empty.
     */
    protected static AbstractLibraryTaxonomyNode newNodeWithParent(final JSONObject json, final
    LibraryTaxonomyNodeWithSubjects parent) {
        final JSONArray subjectArray = json.optJSONArray(V2_KEY__CHILDREN);
        final JSONArray journalIdsArray = json.optJSONArray(V2_KEY__JOURNALS);
        final boolean hasSubjects = (subjectArray != null && subjectArray.length() > 0);
        final boolean hasJournals = (journalIdsArray != null && journalIdsArray.length() > 0);
        if (hasSubjects) {
            if (hasJournals) {
                Logger.e("Did not expect journals and subjects on the same node.");
            }
            final LibraryTaxonomyNodeWithSubjects result = new LibraryTaxonomyNodeWithSubjects
                    (json, parent);
            return result;
        } else if (hasJournals) {
            final LibraryTaxonomyNodeWithJournals result = new LibraryTaxonomyNodeWithJournals
                    (json, parent);
            return result;
        } else {
            Logger.e("Did not expect node with no children.");
            return LibraryTaxonomyNodeWithSubjects.EMPTY;
        }
    }

    public boolean isRootNode() {
        return parent() == null;
    }

    /**
     * Adds to the given list every node in this branch that directly holds
     * the given journal id.
     *
     * @param journalId
     * @param journals
     */
    protected abstract void findNodesContainingJournalRecurser(int journalId,
                                                               List<LibraryTaxonomyNodeWithJournals>
                                                                       journals);

    int id() {
        return mId;
    }

    @Override
    public boolean isInSearchScope(TaxonomySearchScope scope) {
        return scope == TaxonomySearchScope.ALL_RESULTS || scope == TaxonomySearchScope
                .SUBJECTS;
    }

    public abstract TaxonomySearchable childAt(int i, LibraryJournalHoldings
            journalHoldings);

    public abstract int childCount();

    /**
     * Returns the total number of nodes under this branch.
     *
     * @return
     */
    public abstract int totalNodeDescendantCount();

    public abstract void searchForRogueJournals(LibraryJournalHoldings journalHoldings);

    /**
     * The list is cleared first, so callers may reuse one list; results come in depth-first child
     * order.
     */
    public final void findNodesContainingJournal(final int journalId,
                                                 final List<LibraryTaxonomyNodeWithJournals>
                                                         journals) {
        journals.clear();
        findNodesContainingJournalRecurser(journalId, journals);
    }

    /**
     * Depth is the number of parent links climbed: a child of the root gets tier ordinal 1 and its
     * child gets 2. The tier enum must have more constants than the deepest depth, or the array
     * index throws.
     */
    public LibraryTaxonomyTier tier() {
        int tierOrdinal = 0;
        AbstractLibraryTaxonomyNode currentNode = this;
        while (currentNode.parent() != null) {
            tierOrdinal++;
            currentNode = currentNode.parent();
        }
        return LibraryTaxonomyTier.values()[tierOrdinal];
    }

    public AbstractLibraryTaxonomyNode parent() {
        return mParent;
    }

    @Override
    public String title() {
        return mTitle;
    }

    @Override
    public String simplifiedTitle() {
        return mSimplifiedTitle;
    }

    /**
     * Subject nodes with no kept children, journal leaves with no ids and the empty node all count
     * as empty, which findNodeById and the parser use as the "not found" and "discard" signal.
     */
    @Override
    public boolean isEmpty() {
        return childCount() == 0;
    }

    // Two nodes are equal if their ids are equal.
    @Override
    public boolean equals(final Object other) {
        if (!(other instanceof AbstractLibraryTaxonomyNode)) {
            return false;
        }

        final AbstractLibraryTaxonomyNode concreteOther = (AbstractLibraryTaxonomyNode) other;
        return mId == concreteOther.mId;
    }

    /**
     * For a collapsed leaf from newRootNode this returns its parsed subject parent, not the leaf
     * itself.
     */
    public AbstractLibraryTaxonomyNode rootNode() {
        AbstractLibraryTaxonomyNode currentNode = this;
        while (currentNode.parent() != null) {
            currentNode = currentNode.parent();
        }
        return currentNode;
    }

    public abstract AbstractLibraryTaxonomyNode findNodeById(int i);

    @Override
    public int hashCode() {
        return mId;
    }

}
