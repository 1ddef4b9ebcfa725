/*
 * Supplies the rows for one taxonomy tier page. Depending on the page's state, it lists the
 * controller's search results or the children of the controller's chosen node, and on the loaded
 * journal list a sorted journal array. onSearchOrContentsChanged copies the search results, chosen
 * node and controller state, and notifyDataSetChanged re-sorts journals when needed. getCount,
 * getItem and getView then work from those copies. While loading or after a failure the list is
 * empty, and empty items render as a placeholder row whose text reports loading, failure or no
 * results. Because rows are recycled, getView resets each visibility, icon and click listener it
 * may have changed.
 */
package com.dorvotro.view.taxonomy;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvotro.R;
import com.dorvotro.controller.ControllerState;
import com.dorvotro.controller.LibraryController;
import com.dorvotro.controller.LoadState;
import com.dorvotro.controller.TaxonomyController;
import com.dorvotro.controller.TaxonomyControllerState;
import com.dorvotro.models.core.journal.JournalSubset;
import com.dorvotro.models.core.library.LibraryJournalHoldings;
import com.dorvotro.models.core.taxonomy.AbstractLibraryTaxonomyNode;
import com.dorvotro.models.core.taxonomy.LibraryTaxonomyNodeWithJournals;
import com.dorvotro.models.core.taxonomy.LibraryTaxonomyNodeWithSubjects;
import com.dorvotro.models.core.taxonomy.TaxonomyJournalOrdering;
import com.dorvotro.models.core.taxonomy.TaxonomySearchResults;
import com.dorvotro.models.core.taxonomy.TaxonomySearchable;
import com.dorvotro.utils.AndroidViewUtils;
import com.dorvotro.utils.graphics.JournalCoverImageUtils;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

final class TaxonomyNodeAdapter extends BaseAdapter {
	private static final JournalSubset[] EMPTY_JOURNAL_LIST = new JournalSubset[0];
	/**
	 * Filled only by notifyDataSetChanged while on the loaded journal list; getItem indexes it
	 * directly in that mode.
	 */
	private JournalSubset[] mJournalsSorted = EMPTY_JOURNAL_LIST;

	private TaxonomyJournalOrdering mJournalOrdering = TaxonomyJournalOrdering.ALPHABETICAL;
	private TaxonomySearchResults mSearchResults = TaxonomySearchResults.EMPTY;
	private AbstractLibraryTaxonomyNode mChosenNode = LibraryTaxonomyNodeWithSubjects.EMPTY;
	/**
	 * Copy of the controller state taken in onSearchOrContentsChanged; until the first copy it
	 * reads as TIER_ONE with NOT_STARTED.
	 */
	private ControllerState<TaxonomyControllerState> mTaxonomyControllerState = new ControllerState<TaxonomyControllerState>(
			TaxonomyControllerState.TIER_ONE, LoadState.NOT_STARTED
	);
	private final AbstractTaxonomyTierPage mTaxonomyTierPage;

	// Shown in place of a missing or empty child node.
	protected static final JournalSubset UNAVAILABLE_JOURNAL = JournalSubset.newUnavailableJournal();

	TaxonomyNodeAdapter(AbstractTaxonomyTierPage taxonomyTierPage) {
		mTaxonomyTierPage = taxonomyTierPage;
	}

	private AbstractTaxonomyTierPage taxonomyTierPage() {
		return mTaxonomyTierPage;
	}

	// =========================== State stuff ==============================================

	private AbstractLibraryTaxonomyNode chosenNode() {
		return mChosenNode;
	}

	public void init() {
		onSearchOrContentsChanged();
	}

	/**
	 * Search pages take the results and reset the chosen node to EMPTY; other pages do the
	 * reverse. The controller state is copied before notifyDataSetChanged because isOnJournalList
	 * reads that copy.
	 */
	void onSearchOrContentsChanged() {
		if (isAdapterForSearchState()) {
			mSearchResults = TaxonomyController.get().searchResults();
			mChosenNode = LibraryTaxonomyNodeWithSubjects.EMPTY;
		} else {
			mSearchResults = TaxonomySearchResults.EMPTY;
			mChosenNode = TaxonomyController.get().chosenNode();
		}
		mTaxonomyControllerState = TaxonomyController.get().state();
		notifyDataSetChanged();
	}

	/**
	 * Whether this page is the journal list and the controller has loaded that journal list.
	 */
	private boolean isOnJournalList() {
		// All three must hold: this page is the journal list, the copied controller state is also
		// the journal list, and its load state reports loaded.
		return mTaxonomyTierPage.state() == TaxonomyControllerState.JOURNAL_LIST && mTaxonomyControllerState.loadState.loadedWithOrWithoutBzAuth() &&
				mTaxonomyControllerState.enumState == TaxonomyControllerState.JOURNAL_LIST;
	}

	@Override
	public void notifyDataSetChanged() {
		if (isOnJournalList()) {
			LibraryJournalHoldings holdings = LibraryController.get().holdings();
			// The controller's current ordering is stored in mJournalOrdering within the same
			// call, so getView can later decide whether to show rank labels.
			mJournalsSorted = ((LibraryTaxonomyNodeWithJournals)chosenNode()).journalsSorted(
					holdings,
					mJournalOrdering = TaxonomyController.get().journalOrdering()
			);
		}
		super.notifyDataSetChanged();
	}

	// =========================== UI stuff ==============================================

	@Override
	public int getCount() {
		// When loading or load failed, there's 0 count so we don't mess up the count!
		if (mTaxonomyControllerState.loadState == LoadState.LOADING
				|| mTaxonomyControllerState.loadState == LoadState.LOAD_FAILED) return 0;

		// An empty search still reports one row, for example zero results gives a count of 1, so a
		// placeholder can be drawn; outside search the chosen node's childCount is used as is.
		if (isAdapterForSearchState()) {
			return mSearchResults.count() > 0 ? mSearchResults.count() : 1;
		} else {
			return chosenNode().childCount();
		}
	}

	private boolean isAdapterForSearchState() {
		return stateForThisAdapter().isSearchState();
	}

	private TaxonomyControllerState stateForThisAdapter() {
		return mTaxonomyTierPage.state();
	}

	@Override
    public Object getItem(int position) {
		TaxonomySearchable result = LibraryTaxonomyNodeWithSubjects.EMPTY;

		// Don't want any wonkiness while loading or loading failed occurs!
		if (mTaxonomyControllerState.loadState == LoadState.LOADING
				|| mTaxonomyControllerState.loadState == LoadState.LOAD_FAILED) return result;
		// Any position outside 0 to getCount()-1 yields the EMPTY node instead of indexing out of
		// range.
		if (position < 0 || position >= getCount()) return result;

		if (isAdapterForSearchState()) {
			// Returns directly, so the UNAVAILABLE_JOURNAL substitution below never applies to
			// search rows; with no results, the single placeholder row gets the EMPTY node.
			return mSearchResults.count() > 0 ? mSearchResults.get(position) : result;
		} else if (isOnJournalList()) {
			result = mJournalsSorted[position];
		} else {
			LibraryJournalHoldings holdings = LibraryController.get().holdings();
			result = chosenNode().childAt(position, holdings);
		}
		// A null or empty child or journal is shown as UNAVAILABLE_JOURNAL.
		result = result != null && !result.isEmpty() ? result : UNAVAILABLE_JOURNAL;
		return result;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

	private static boolean isJournalView(View view) {
		// Any row containing a journal_cover_image view counts as a journal row.
		return view.findViewById(R.id.journal_cover_image) != null;
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	final TaxonomySearchable node = (TaxonomySearchable) getItem(position);
    	View result = convertView;
    	// Empty nodes become a placeholder button; a recycled journal row has the wrong layout for
    	// this, so it is replaced.
    	if (node.isEmpty()) {
    		if (result == null || isJournalView(result)) {
    			result = AndroidViewUtils.newButton(parent.getContext(), "", R.drawable.right_arrow, null);

    			Resources resources = taxonomyTierPage().taxonomyTabSubview().getResources();
    			int height = resources.getDimensionPixelSize(R.dimen.collection_list_item_height);
    			result.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
    		}
    		boolean isFailedObject = false;
			TextView textView = (TextView)(result.findViewById(R.id.list_button_text));
			textView.setVisibility(View.VISIBLE);
			TaxonomyController taxonomyController = TaxonomyController.get();

			// The message follows the copied load state; loading and failure texts mention
			// journals or taxonomy according to whether this page's state requires journal
			// holdings.
			if (mTaxonomyControllerState.loadState == LoadState.LOADING) {
				// A search with an empty search string gets a hidden "No results" text instead of a loading message.
				if (isAdapterForSearchState() && taxonomyController.searchParams().hasEmptySearchString()) {
					textView.setText(R.string.taxonomy_search_no_results);
					textView.setVisibility(View.INVISIBLE);
				} else if (stateForThisAdapter().requiresJournalHoldings()) {
					textView.setText(R.string.loading_journals);
				} else {
					textView.setText(R.string.loading_taxonomy);
				}
			} else if (mTaxonomyControllerState.loadState == LoadState.LOAD_FAILED) {
				if (stateForThisAdapter().requiresJournalHoldings()) {
					textView.setText(R.string.journal_load_failed);
				} else {
					textView.setText(R.string.taxonomy_load_failed);
				}
				isFailedObject = true;
			} else {
				// Falls back to the "No results" text for an empty title; the text view is hidden either way
				String title = node.title();
				textView.setText(StringUtils.isNotEmpty(title) ? title : taxonomyTierPage().taxonomyTabSubview().tabActivity().getString(R.string.taxonomy_search_no_results));
				textView.setVisibility(View.INVISIBLE);
			}
			ImageView icon = (ImageView)(result.findViewById(R.id.list_button_image));
			icon.setVisibility(View.INVISIBLE); // No right arrow or book ever!

			View bottomBorder = result.findViewById(R.id.hr);
			if (bottomBorder != null) bottomBorder.setVisibility(View.INVISIBLE);

			// Only a failure placeholder is clickable, retrying the failed fetchers; other
			// placeholders clear any listener a recycled view still carries.
			if (isFailedObject) {
				result.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							LibraryController.get().actions().reloadAnyFailedFetchers();
						}
					}
				);
			} else {
				result.setOnClickListener(null);
			}
		} else {
    		if (node instanceof JournalSubset) {
    			JournalSubset journal = (JournalSubset)node;
    			String title = journal.title();

    			// In search, journals use the same button row as subjects, with a journal icon
    			// instead of a cover.
    			if (isAdapterForSearchState()) {
    				result = newButtonForSubjectOrSearchResult(node, result, parent);
    			} else {
    				// A null or non-journal recycled view is replaced by a freshly inflated
    				// journal item.
    				if (result == null || !isJournalView(result)) {
    					result = ViewGroup.inflate(parent.getContext(), R.layout.taxonomy_journal_adapter_item, null);
    				}
    				TextView textView = (TextView)(result.findViewById(R.id.journal_title));
    				textView.setText(title);

    				TextView rankView = (TextView)(result.findViewById(R.id.journal_rank));
    				if (mJournalOrdering == TaxonomyJournalOrdering.BY_JOURNAL_RANK) {
						rankView.setVisibility(View.VISIBLE);
						// A rank of 0 prints as "SJR: Unranked", while for example rank 42 prints
						// "SJR: 42".
						rankView.setText("SJR: " + (journal.scimagoRank() == 0 ? "Unranked" : ((journal.scimagoRank()) + "")));
					} else {
						rankView.setVisibility(View.GONE);
					}

    				ImageView coverImage = (ImageView) (result.findViewById(R.id.journal_cover_image));
    				coverImage.setVisibility(View.VISIBLE);
					JournalCoverImageUtils.loadCoverAsynchronously(coverImage, journal.getCoverImageUrl(), true);
				}
    		} else {
    			result = newButtonForSubjectOrSearchResult(node, result, parent);
    		}
    		// Real rows show the divider that placeholder rows hide.
    		View bottomBorder = result.findViewById(R.id.hr);
    		if (bottomBorder != null) bottomBorder.setVisibility(View.VISIBLE);

    		// node is final so the listener can capture it; a tap asks the controller to drill
    		// into that node.
    		result.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View view) {
    				TaxonomyController.get().actions().drillIntoNode(node);
    			}
    		});
		}
    	return result;
    }

	/**
	 * Reuses convertView unless it is null or a journal row, in which case it builds a new button
	 * of list item height; a reused button only has its title updated and made visible.
	 */
	private View newButtonForSubjectOrSearchResult(final TaxonomySearchable node, @Nullable View convertView, ViewGroup parent) {
		View result = convertView;
		boolean showSearchIcon = isAdapterForSearchState();
		String title = node.title();
		Integer icon = R.drawable.right_arrow;
		if (result == null || isJournalView(result)) {
			// Note this button is for both journals AND subjects! The only difference is that we change the icons to journals
			// when in the "search" state.
			result = AndroidViewUtils.newButton(parent.getContext(), title, icon, null);
			Resources resources = result.getResources();
			int height = resources.getDimensionPixelSize(R.dimen.collection_list_item_height);
			result.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height));
		} else {
			TextView textView = (TextView)(result.findViewById(R.id.list_button_text));
			textView.setText(title);
			textView.setVisibility(View.VISIBLE);
		}
		// In search, journal results get a journal icon tinted electric_blue and subjects get a
		// subject icon tinted subject_filter_color; otherwise the right arrow is restored.
		if (showSearchIcon) {
			int colorId;
			ImageView iconView;
			Context context = taxonomyTierPage().taxonomyTabSubview().tabActivity();
			if (node instanceof JournalSubset) {
				colorId = context.getResources().getColor(R.color.electric_blue);
				iconView = AndroidViewUtils.setButtonIcon(result, R.drawable.journal);
			} else {
				colorId = context.getResources().getColor(R.color.subject_filter_color);
				iconView = AndroidViewUtils.setButtonIcon(result, R.drawable.subject);
			}
			iconView.setColorFilter(colorId);
		} else {
			// Clear the color filter if any is set from showing journals or other search results
			AndroidViewUtils.setButtonIcon(result, icon).clearColorFilter();
		}
		return result;
	}
}
