/*
 * Turns UI actions on the taxonomy screen into controller calls, then fires state changes so
 * listeners redraw. Every search edit goes through the private setSearchParams. It derives new
 * parameters from the current ones plus the library's current taxonomy root and holdings. Drilling
 * into a journal hands off to table-of-contents navigation on the library controller. Drilling
 * into a node cancels any search and pushes the node, and back pops the stack.
 */
package com.dorvotro.controller;

import com.dorvotro.models.caching.LocalAppPreferences;
import com.dorvotro.models.core.journal.JournalId;
import com.dorvotro.models.core.journal.JournalSubset;
import com.dorvotro.models.core.library.LibraryJournalHoldings;
import com.dorvotro.models.core.taxonomy.AbstractLibraryTaxonomyNode;
import com.dorvotro.models.core.taxonomy.TaxonomyJournalOrdering;
import com.dorvotro.models.core.taxonomy.TaxonomySearchParams;
import com.dorvotro.models.core.taxonomy.TaxonomySearchScope;
import com.dorvotro.models.core.taxonomy.TaxonomySearchable;

@SuppressWarnings("WeakerAccess")
public class TaxonomyControllerActions extends AbstractControllerActions<TaxonomyController> {
	TaxonomyControllerActions(final TaxonomyController controller) {
		super(controller);
	}

	/**
	 * Only allowed in the JOURNAL_LIST state; other states go to onIllegalAction. The new ordering
	 * is saved in memory and on disk. The state is then refreshed, because the controller's
	 * journalOrdering reads those preferences.
	 */
	public void setJournalOrdering(final TaxonomyJournalOrdering order) {
		if (mController.state().enumState == TaxonomyControllerState.JOURNAL_LIST) {
			final LocalAppPreferences oldPrefs = mController.parentController().parentController().localAppPreferences();
			final LocalAppPreferences newPrefs = oldPrefs.withNewJournalOrdering(order);
			mController.parentController().parentController().setLocalAppPreferencesInMemoryAndDisk(newPrefs);
			mController.refreshCurrentState();
		} else {
			onIllegalAction();
		}
	}

	/**
	 * Outside search it returns false without touching the stack, leaving back handling to the
	 * caller.
	 */
	public boolean cancelSearch() {
		return mController.isInSearchState() ? back() : false;
	}

	/**
	 * Skipped when already focused, which avoids a redundant replace and state change. Outside
	 * search, searchParams() is EMPTY, so the new parameters are derived from EMPTY.
	 */
	public void setSearchFocused() {
		if (!mController.searchParams().isSearchFieldFocused()) {
			setSearchParams(mController.searchParams().withFocusedTrue(rootTaxonomyNode(), holdings()));
		}
	}

	public void setSearchString(final String searchString) {
		setSearchParams(mController.searchParams().withNewSearchString(searchString, rootTaxonomyNode(), holdings()));
	}

	public void setSearchScope(final TaxonomySearchScope scope) {
		setSearchParams(mController.searchParams().withNewScope(scope, rootTaxonomyNode(), holdings()));
	}

	/**
	 * In search, the parameters are rebuilt for the new corpus so the search reruns on the new
	 * data. The state is refreshed in every case so node screens reload as well.
	 */
	void onNewLibraryDataAvailable() {
		if (mController.isInSearchState()) {
			setSearchParams(mController.searchParams().withNewCorpus(rootTaxonomyNode(), holdings()));
		}

		mController.refreshCurrentState();
	}

	private LibraryJournalHoldings holdings() {
		return mController.parentController().parentController().holdings();
	}

	private AbstractLibraryTaxonomyNode rootTaxonomyNode() {
		return mController.parentController().parentController().taxonomy();
	}

	/**
	 * Search state is sampled before and after the update. The extra refresh runs only when the
	 * state stayed in search, which is when the top entry was replaced in place. A state change is
	 * fired in every case.
	 */
	private void setSearchParams(final TaxonomySearchParams params) {
		final boolean wasInSearchStateBefore = mController.isInSearchState();

		mController.setSearchParams(params);

		final boolean isInSearchStateAfter = mController.isInSearchState();

		if (wasInSearchStateBefore && isInSearchStateAfter) {
			mController.refreshCurrentState();
		}

		mController.fireStateChange();
	}

	/**
	 * Journals leave this screen through the library actions. Nodes cancel any running search
	 * before being pushed. A state change is fired whatever pushChosenNode returns.
	 */
	public void drillIntoNode(final TaxonomySearchable chosenSearchable) {
		if (chosenSearchable instanceof JournalSubset) {
			final JournalSubset journalSubset = (JournalSubset) chosenSearchable;
			final JournalId journalId = new JournalId(journalSubset.getJournalId());
			mController.parentController().parentController().actions().chooseJournalToGoToToc(journalId);
		} else if (chosenSearchable instanceof AbstractLibraryTaxonomyNode) {
			final AbstractLibraryTaxonomyNode chosenNode = (AbstractLibraryTaxonomyNode) chosenSearchable;
			mController.cancelSearchRoutine();
			mController.pushChosenNode(chosenNode);
			mController.fireStateChange();
		} else {
			onIllegalAction();
		}
	}

	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
	boolean back() {
		if (mController.popFromBackStack()) {
			mController.fireStateChange();
			return true;
		}

		return false;
	}
}
