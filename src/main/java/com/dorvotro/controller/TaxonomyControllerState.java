/*
 * Lists the taxonomy screens: three taxonomy tiers, the journal list, and three search-result
 * views. Every constant delegates to determineDefaultLoadState. That method uses the taxonomy
 * fetcher's load state alone, or a combined state with journal holdings for screens that need
 * holdings. Constant order matters: from maps tier ordinals onto the first constants, and the
 * controller picks search states by offsetting from ALL_SEARCH_RESULTS by the search scope's
 * ordinal.
 */
package com.dorvotro.controller;

import com.dorvotro.models.core.library.LibraryId;
import com.dorvotro.models.core.library.LibraryJournalHoldings;
import com.dorvotro.models.core.taxonomy.AbstractLibraryTaxonomyNode;
import com.dorvotro.models.core.taxonomy.LibraryTaxonomyTier;

public enum TaxonomyControllerState implements ControllerStateEnum {
	TIER_ONE {
		@Override
		public LoadState loadState(final TaxonomyController controller) {
			return determineDefaultLoadState(controller);
		}

	},
	TIER_TWO {
		@Override
		public LoadState loadState(final TaxonomyController controller) {
			return determineDefaultLoadState(controller);
		}
	},
	TIER_THREE {
		@Override
		public LoadState loadState(final TaxonomyController controller) {
			return determineDefaultLoadState(controller);
		}
	},
	JOURNAL_LIST {
		@Override
		public LoadState loadState(final TaxonomyController controller) {
			return determineDefaultLoadState(controller);
		}
	},
	ALL_SEARCH_RESULTS {
		@Override
		public LoadState loadState(final TaxonomyController controller) {
			return determineDefaultLoadState(controller);
		}
	},
	SUBJECT_SEARCH_RESULTS {
		@Override
		public LoadState loadState(final TaxonomyController controller) {
			return determineDefaultLoadState(controller);
		}
	},
	JOURNAL_SEARCH_RESULTS {
		@Override
		public LoadState loadState(final TaxonomyController controller) {
			return determineDefaultLoadState(controller);
		}
	};

	/**
	 * JOURNAL_LIST and the three search states need both the taxonomy and the holdings loaded.
	 * Tier screens depend on the taxonomy alone.
	 */
	LoadState determineDefaultLoadState(final TaxonomyController controller) {
		final LibraryController libraryController = controller.parentController().parentController();
		final LibraryModelFetcher<LibraryId, AbstractLibraryTaxonomyNode> taxonomy = libraryController.taxonomyFetcher();
		final LibraryModelFetcher<LibraryId, LibraryJournalHoldings> journalHoldings = libraryController.journalHoldingsFetcher();
		if (requiresJournalHoldings()) {
			return LibraryModelFetcher.tangledLoadState(libraryController, taxonomy, journalHoldings);
		} else {
			return taxonomy.loadState(libraryController);
		}
	}

	/**
	 * A tier with ordinal k maps to the k-th constant. For example, ordinal 2 gives TIER_THREE,
	 * and ordinal 3 gives JOURNAL_LIST. Ordinals from 4 up would land on search states.
	 */
	public static TaxonomyControllerState from(final LibraryTaxonomyTier libraryTaxonomyTier) {
		return TaxonomyControllerState.values()[libraryTaxonomyTier.ordinal()];
	}

	public boolean isSearchState() {
		return this == ALL_SEARCH_RESULTS || this == SUBJECT_SEARCH_RESULTS || this == JOURNAL_SEARCH_RESULTS;
	}

	public boolean requiresJournalHoldings() {
		return this == JOURNAL_LIST || isSearchState();
	}

	public abstract LoadState loadState(TaxonomyController controller);
}
