/*
 * Shows one page of the taxonomy tier pager. The page is a RelativeLayout holding a
 * caller-supplied AdapterView, backed by a TaxonomyNodeAdapter, with a full-page loading modal
 * laid over it. init and onSearchOrTaxonomyContentsChanged refresh the adapter from the
 * TaxonomyController, then call toggleLoadingModal. That shows a loading message, shows a tappable
 * error that reloads failed fetchers, or hides the modal. It acts only when the controller's
 * current state is the one this page shows.
 */
package com.dorvotro.view.taxonomy;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.dorvotro.R;
import com.dorvotro.controller.ControllerState;
import com.dorvotro.controller.LibraryController;
import com.dorvotro.controller.LoadState;
import com.dorvotro.controller.TaxonomyController;
import com.dorvotro.controller.TaxonomyControllerState;
import com.dorvotro.utils.AndroidViewUtils;
import com.dorvotro.view.widgets.HasSubviews;
import com.dorvotro.view.widgets.IsPageViewForState;

/**
 * Common logic for the taxonomy tier pages. This is basically a wrapper class for
 * an internal Adapter that also manages a wrapper around a taxonomy node view,
 * including a loading modal.
 */
abstract class AbstractTaxonomyTierPage extends RelativeLayout implements HasSubviews, IsPageViewForState<TaxonomyControllerState> {
	/**
	 * Stays TIER_ONE until init supplies the page's real state; the adapter reads it through
	 * state() to choose search mode or node mode.
	 */
	private TaxonomyControllerState mEnumState = TaxonomyControllerState.TIER_ONE;
	private final int mPagePosition;
	private final AdapterView mAdapterView;
	private final TaxonomyNodeAdapter mAdapter;
	private final View mLoadingModal;
	private final TaxonomyTabSubview mTaxonomyTabSubview;

	public AbstractTaxonomyTierPage(TaxonomyTabSubview taxonomyTabSubview, int pagePosition, AdapterView adapterView) {
		super(taxonomyTabSubview.tabActivity());
		mTaxonomyTabSubview = taxonomyTabSubview;
		mPagePosition = pagePosition;

		mAdapterView = adapterView;
		mAdapter = new TaxonomyNodeAdapter(this);
		adapterView.setAdapter(mAdapter);

		mLoadingModal = inflate(getContext(), R.layout.loading_modal, null);
		mLoadingModal.setId(R.id.loading_modal_for_taxonomy_page);
		// Ensure the loading modal takes up the entire page.
		mLoadingModal.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// The modal is added after the adapter view, so as the later child of the RelativeLayout
		// it draws on top of the list.
		addView(adapterView);
		addView(mLoadingModal);

		// This runs before init, so mEnumState is still TIER_ONE here and the modal only reacts if
		// the controller is currently in TIER_ONE.
		toggleLoadingModal(TaxonomyController.get().state());
	}

	void toggleLoadingModal(ControllerState<TaxonomyControllerState> state) {
		// States belonging to other pages leave this modal untouched; any load state other than
		// LOADING or LOAD_FAILED hides it.
		if (state.enumState == mEnumState) {
			if (state.loadState == LoadState.LOADING) {
				int messageId = state.enumState.requiresJournalHoldings() ? R.string.loading_journals : R.string.loading_taxonomy;
				AndroidViewUtils.showLoadingModal(loadingModal(), messageId);
			} else if (state.loadState == LoadState.LOAD_FAILED) {
				int messageId = state.enumState.requiresJournalHoldings() ? R.string.journal_load_failed : R.string.taxonomy_load_failed;
				Runnable onClickListener = new Runnable() {
					@Override
					public void run() {
						LibraryController.get().actions().reloadAnyFailedFetchers();
					}
				};
				AndroidViewUtils.showLoadingModalError(loadingModal(), messageId, onClickListener);
			} else {
				hideLoadingModal();
			}
		}
	}

	View loadingModal() {
		return mLoadingModal;
	}

	protected final AdapterView adapterView() {
		return mAdapterView;
	}

	public TaxonomyTabSubview taxonomyTabSubview() {
		return mTaxonomyTabSubview;
	}

	void init(ControllerState<TaxonomyControllerState> state) {
		// Must be set before mAdapter.init, because the adapter calls state() to decide whether it
		// shows search results or the chosen node's children.
		mEnumState = state.enumState;
		mAdapter.init();

		toggleLoadingModal(state);
	}

	void onSearchOrTaxonomyContentsChanged() {
		mAdapter.onSearchOrContentsChanged();
		ControllerState<TaxonomyControllerState> state = TaxonomyController.get().state();
		toggleLoadingModal(state);
	}

	/**
	 * The adapter is refreshed first, so the list is current when the modal goes away; on the
	 * journal list this also re-sorts the journals.
	 */
	private void hideLoadingModal() {
		mAdapter.notifyDataSetChanged();
		AndroidViewUtils.hideLoadingModal(loadingModal());
	}

	@Override
	public TaxonomyControllerState state() {
		return mEnumState;
	}

	@Override
	public int pagePosition() {
		return mPagePosition;
	}
}
