/*
 * Drives taxonomy navigation from a back stack. Each stack entry holds either a chosen taxonomy
 * node or a set of search parameters, and the screen state is derived from the top entry. Search
 * parameters pushed or replaced through setSearchParams start the search routine, whose callback
 * stores the results and refreshes the state. Every read of the top goes through peekAtBackStack,
 * which passes in the library's current taxonomy and holdings. An empty stack reads as the root
 * node, which maps to TIER_ONE.
 */
package com.dorvotro.controller;

import com.dorvotro.models.core.taxonomy.AbstractLibraryTaxonomyNode;
import com.dorvotro.models.core.taxonomy.TaxonomyJournalOrdering;
import com.dorvotro.models.core.taxonomy.TaxonomySearchCallback;
import com.dorvotro.models.core.taxonomy.TaxonomySearchParams;
import com.dorvotro.models.core.taxonomy.TaxonomySearchResults;
import com.dorvotro.models.core.taxonomy.TaxonomySearchRoutine;
import com.dorvotro.models.core.taxonomy.TaxonomySearchScope;

@SuppressWarnings("WeakerAccess")
public class TaxonomyController extends AbstractController<TaxonomyControllerActions, TaxonomyControllerState, FiveTabController> {

    private final TaxonomyControllerBackStack mBackStack = new TaxonomyControllerBackStack();
    /**
     * Starts as EMPTY and is replaced only by the search callback. Popping or clearing the stack
     * leaves the last results in place.
     */
    private TaxonomySearchResults mSearchResults = TaxonomySearchResults.EMPTY;
    private final TaxonomySearchRoutine mSearchRoutine = new TaxonomySearchRoutine();
    /**
     * Stores the latest results, then refreshes the current state so listeners see them.
     */
    private final TaxonomySearchCallback mSearchCallback = new TaxonomySearchCallback() {
        @Override
        public void onResultsFound(final TaxonomySearchResults results) {
            mSearchResults = results;
            refreshCurrentState();
        }
    };

    TaxonomyController(final FiveTabController parentController, final StateChangeListener<TaxonomyControllerState> listener) {
        super(parentController, listener, TaxonomyControllerState.TIER_ONE);
    }

    /**
     * EMPTY is matched by identity and means "leave search". It pops only when the top entry is a
     * search. While already searching, the top is replaced instead of pushed, so repeated edits
     * such as typing keep a single search entry and one back leaves search.
     */
    void setSearchParams(final TaxonomySearchParams params) {
        if (params == TaxonomySearchParams.EMPTY) {
            if (isInSearchState()) {
                popFromBackStack();
            }
        } else {
            if (isInSearchState()) {
                mBackStack.replaceTop(params);
            } else {
                mBackStack.push(params);
            }
            updateSearchResults();
        }
    }

    void updateSearchResults() {
        if (isInSearchState()) {
            mSearchRoutine.search(searchParams(), mSearchCallback);
        }
    }

    public TaxonomySearchResults searchResults() {
        return mSearchResults;
    }

    /**
     * In search, any node is pushed so that back returns to the results. Outside search, choosing
     * the node already on top returns false and pushes nothing. The check is by reference, so an
     * equal but distinct node is still pushed.
     */
    boolean pushChosenNode(final AbstractLibraryTaxonomyNode chosenNode) {
        if (isInSearchState()) {
            mBackStack.push(chosenNode);
            return true;
        } else {
            if (chosenNode() != chosenNode) {
                mBackStack.push(chosenNode);
                return true;
            } else {
                return false;
            }
        }
    }

    public TaxonomySearchScope searchScope() {
        return searchParams().scope();
    }

    public AbstractLibraryTaxonomyNode chosenNode() {
        return peekAtBackStack().chosenNode();
    }

    @Override
    protected TaxonomyControllerActions newActions() {
        return new TaxonomyControllerActions(this);
    }

    @Override
    protected void clear() {
        cancelSearchRoutineAndClearBackStack();
    }

    void cancelSearchRoutineAndClearBackStack() {
        cancelSearchRoutine();
        clearBackStack();
    }

    void clearBackStack() {
        mBackStack.clear();
    }

    void cancelSearchRoutine() {
        mSearchRoutine.cancel();
    }

    /**
     * The top is read before popping so that leaving a search entry can cancel its running
     * routine. Leaving a node entry has nothing to cancel.
     */
    boolean popFromBackStack() {
        final TaxonomyControllerBackStackState oldEntry = peekAtBackStack();
        final boolean success = mBackStack.pop();
        if (success && oldEntry.isSearch()) {
            cancelSearchRoutine();
        }
        return success;
    }

    /**
     * Can change the stack. A search entry whose corpus no longer matches the current taxonomy or
     * holdings is rebuilt and written back as the new top. An empty stack yields a fresh root-node
     * entry that is not stored.
     */
    private TaxonomyControllerBackStackState peekAtBackStack() {
        return mBackStack.peek(
            LibraryController.get().taxonomy(),
            LibraryController.get().holdings()
        );
    }

    public TaxonomySearchParams searchParams() {
        return peekAtBackStack().isSearch() ? peekAtBackStack().searchParams() : TaxonomySearchParams.EMPTY;
    }

    @Override
    public ControllerState<TaxonomyControllerState> state() {
        final TaxonomyControllerBackStackState latest = peekAtBackStack();
        // Node entries map by tier, except that an empty or root node shows TIER_ONE.
        if (mBackStack.isEmpty() || !latest.isSearch()) {
            if (chosenNode().isEmpty() || chosenNode().isRootNode()) {
                return new ControllerState<>(
                    TaxonomyControllerState.TIER_ONE,
                    TaxonomyControllerState.TIER_ONE.loadState(this)
                );
            } else {
                return newStateForChosenNode(chosenNode());
            }
        } else {
            // Search states are chosen by offsetting from ALL_SEARCH_RESULTS by the scope's
            // ordinal. The scope constants must therefore follow the order of the three search
            // states. Example: a scope with ordinal 1 gives 4 + 1 = 5, which is
            // SUBJECT_SEARCH_RESULTS. An ordinal above 2 would index past the enum and throw.
            final int offset = searchParams().scope().ordinal();
            final int ordinal = TaxonomyControllerState.ALL_SEARCH_RESULTS.ordinal() + offset;
            final TaxonomyControllerState state = TaxonomyControllerState.values()[ordinal];
            return new ControllerState<>(state, state.loadState(this));
        }
    }

    private ControllerState<TaxonomyControllerState> newStateForChosenNode(final AbstractLibraryTaxonomyNode chosenNode) {
        final TaxonomyControllerState state = TaxonomyControllerState.from(chosenNode.tier());
        return new ControllerState<>(state, state.loadState(this));
    }

    public static TaxonomyController get() {
        return LibraryController.get().fiveTabController().taxonomyController();
    }

    /**
     * Builds the full state, including peeking the stack and computing load state, on every call.
     */
    public boolean isInSearchState() {
        return state().enumState.isSearchState();
    }

    /**
     * Read from the same preferences that setJournalOrdering in the actions class writes.
     */
    public TaxonomyJournalOrdering journalOrdering() {
        return parentController().parentController().localAppPreferences().journalOrdering();
    }
}
