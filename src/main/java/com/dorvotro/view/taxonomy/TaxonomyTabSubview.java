/*
 * Shows the taxonomy tab: a pager with one page per TaxonomyControllerState, a search field, and a
 * row of search-scope filter buttons. TaxonomyController holds the shared state. The subview reads
 * that state to choose the page, the action bar title, the back button, which filter is
 * highlighted and which sort items appear. User input (typing, focus, scope taps, sort choices,
 * cancel) goes back through the controller's actions(). Controller updates arrive through
 * onTaxonomyStateChange, onLoadStateChange and onTaxonomySearchOrContentsChanged, and each of
 * these moves the pager or refreshes the surrounding views.
 */
package com.dorvotro.view.taxonomy;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvotro.R;
import com.dorvotro.controller.ControllerState;
import com.dorvotro.controller.FiveTabControllerState;
import com.dorvotro.controller.TaxonomyController;
import com.dorvotro.controller.TaxonomyControllerState;
import com.dorvotro.models.core.taxonomy.AbstractLibraryTaxonomyNode;
import com.dorvotro.models.core.taxonomy.LibraryTaxonomyTier;
import com.dorvotro.models.core.taxonomy.TaxonomyJournalOrdering;
import com.dorvotro.models.core.taxonomy.TaxonomySearchScope;
import com.dorvotro.utils.AndroidViewUtils;
import com.dorvotro.view.activities.AbstractFiveTabSubview;
import com.dorvotro.view.activities.FiveTabActivity;
import com.dorvotro.view.widgets.PageChangeMode;

public class TaxonomyTabSubview extends AbstractFiveTabSubview {

    private EditText searchField() {
        return (EditText) this.findViewById(R.id.search_field);
    }

    private ViewGroup filterButtonHolder() {
        return (ViewGroup) this.findViewById(R.id.filter_button_holder);
    }

    /**
     * Relies on the holder's children being in TaxonomySearchScope declaration order, so child i
     * is the button for the scope whose ordinal is i.
     */
    private ViewGroup getIthFilterButton(int i) {
        return (ViewGroup) this.filterButtonHolder().getChildAt(i);
    }

    /**
     * Shown only in search states; each scope's button is drawn either as selected (nib shown,
     * selected background, bold text) or plain, so only the controller's current scope looks
     * selected.
     */
    private void refreshFilterButtonHolder() {
        if (TaxonomyController.get().state().enumState.isSearchState()) {
            filterButtonHolder().setVisibility(View.VISIBLE);
            for (final TaxonomySearchScope searchFilter : TaxonomySearchScope.values()) {
                ViewGroup button = getIthFilterButton(searchFilter.ordinal());
                View nib = button.findViewById(R.id.search_filter_paging_indicator);
                TextView text = (TextView) button.findViewById(R.id.taxonomy_filter_button_text_view);
                if (searchFilter == TaxonomyController.get().searchScope()) {
                    nib.setVisibility(View.VISIBLE);
                    button.setBackgroundColor(this.tabActivity().getResources().getColor(R.color.light_grey_background__selected));
                    text.setTypeface(null, Typeface.BOLD);
                } else {
                    // INVISIBLE rather than GONE keeps the nib's space reserved, so the buttons
                    // don't shift when the selection moves.
                    nib.setVisibility(View.INVISIBLE);
                    button.setBackgroundColor(this.tabActivity().getResources().getColor(R.color.light_grey_background));
                    text.setTypeface(null, Typeface.NORMAL);
                }
            }
        } else {
            this.filterButtonHolder().setVisibility(View.GONE);
        }
    }

    /**
     * Search states hide the action bar entirely; otherwise the title is the library name at the
     * root node and the chosen node's own title below it.
     */
    private void refreshActionBar() {
        if (TaxonomyController.get().state().enumState.isSearchState()) {
            this.tabActivity().hideActionBar();
        } else {
            this.tabActivity().showActionBar();
            AbstractLibraryTaxonomyNode chosenNode = TaxonomyController.get().chosenNode();
            if (chosenNode.isRootNode()) {
                this.setActionBarText(R.string.dorvotro_library);
            } else {
                this.setActionBarText(chosenNode.title());
            }
        }
    }

    /**
     * Wires the search field and filter buttons to controller actions: cancel ends search, a scope
     * tap sets the scope, typing sets the search string, and focus or a tap marks search as
     * focused.
     */
    private void initSearchField() {
        final EditText searchField = this.searchField();
        AndroidViewUtils.initSearchBox(this, new Runnable() {
            @Override
            public void run() {
                TaxonomyController.get().actions().cancelSearch();
            }
        });
        for (final TaxonomySearchScope ithSearchFilter : TaxonomySearchScope.values()) {
            this.getIthFilterButton(ithSearchFilter.ordinal()).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    TaxonomyController.get().actions().setSearchScope(ithSearchFilter);
                }
            });
        }
        // The watcher is kept in a field so setSearchFieldTextFromStateChange can detach and
        // reattach the same object.
        searchField.addTextChangedListener(mTextWatcher);
        searchField.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Cancel button visibility follows the controller's search state rather than focus
                // alone, so losing focus during a search keeps the button shown.
                boolean wantedVisibility = ((TaxonomyControllerState) TaxonomyController.get().state().enumState).isSearchState();
                AndroidViewUtils.refreshSearchCancelButton(TaxonomyTabSubview.this, wantedVisibility);
                if (hasFocus) {
                    TaxonomyController.get().actions().setSearchFocused();
                }
            }
        });
        // Tapping a field that already has focus fires no focus change, so this click listener
        // covers that case.
        searchField.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                TaxonomyController.get().actions().setSearchFocused();
            }
        });
        searchField.setHint(R.string.taxonomy_search_hint);
    }

    private final TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Each edit pushes the whole current text to the controller, not just the changed
            // span.
            TaxonomyController.get().actions().setSearchString(s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    public TaxonomyTabSubview(FiveTabActivity context) {
        super(context);
    }

    @Override
    protected void initInnerView() {
        this.inflate(this.tabActivity(), R.layout.tab_subview__taxonomy, this);
        setUpPager(new TaxonomyTierPagerAdapter(this), 0);
        // Must come after inflation, because it looks up the search field and filter buttons
        // inside the inflated layout.
        initSearchField();
    }

    @Override
    public void onLoadStateChange(ControllerState<?> state) {
        // Ignores the passed state and rereads the taxonomy state. The pager jumps instantly, then
        // the current page decides whether to show its own loading modal.
        hideLoadingModal();
        ControllerState<TaxonomyControllerState> newState = TaxonomyController.get().state();
        this.goToPageForTaxonomyState(newState, PageChangeMode.INSTANT);
        AbstractTaxonomyTierPage currentPage = (AbstractTaxonomyTierPage) this.getCurrentPage();
        if (currentPage != null) {
            currentPage.toggleLoadingModal(newState);
        }
    }

    @Override
    public void onShown() {
        // This back-button choice is provisional: goToPageForTaxonomyState below recomputes it
        // through refreshBackButtonVisibility, and that later call decides.
        TaxonomyControllerState enumState = TaxonomyController.get().state().enumState;
        if (enumState != TaxonomyControllerState.TIER_ONE) {
            this.showBackButton(true);
        } else {
            this.showBackButton(false);
        }

        refreshActionBar();
        this.refreshFilterButtonHolder();
        this.goToPageForTaxonomyState(TaxonomyController.get().state(), PageChangeMode.INSTANT);

        // Outside search the field is emptied without notifying the controller, since the watcher
        // is detached during the write.
        if (!TaxonomyController.get().state().enumState.isSearchState()) {
            this.setSearchFieldTextFromStateChange("");
        }
        tabActivity().refreshOptionsMenu();

        // Uses the state read on entry; if the field gains focus here, the focus listener also
        // marks search as focused.
        boolean wantedVisibility = enumState.isSearchState();
        if (wantedVisibility) {
            searchField().requestFocus();
        }
        AndroidViewUtils.refreshSearchCancelButton(this, wantedVisibility);
    }

    @Override
    protected void onHidden() {
        this.tabActivity().refreshOptionsMenu();
    }

    @Override
    public FiveTabControllerState state() {
        return FiveTabControllerState.TAXONOMY;
    }

    /**
     * Crossing into or out of search switches pages instantly; moving between two search states or
     * between two non-search states animates. Example: an old search state with a new non-search
     * state returns INSTANT from the first branch.
     */
    private PageChangeMode getPageChangeMode(TaxonomyControllerState oldState, TaxonomyControllerState newState) {
        if (oldState.isSearchState() && !newState.isSearchState()) {
            return PageChangeMode.INSTANT;
        } else if (!oldState.isSearchState() && newState.isSearchState()) {
            return PageChangeMode.INSTANT;
        } else {
            return PageChangeMode.ANIMATED;
        }

    }

    public void onTaxonomyStateChange(ControllerState<TaxonomyControllerState> oldState, ControllerState<TaxonomyControllerState> newState) {
        // Does nothing when enumState is unchanged, even if the rest of the state differs.
        if (oldState.enumState != newState.enumState) {
            this.tabActivity().refreshOptionsMenu();
            this.refreshActionBar();
            // The change mode depends on whether we're entering or leaving search.
            this.goToPageForTaxonomyState(newState, this.getPageChangeMode(oldState.enumState, newState.enumState));
            // Leaving search clears the text silently, drops focus and hides the keyboard.
            // Entering search shows the controller's stored string without echoing it back, then
            // focuses the field.
            if (oldState.enumState.isSearchState() && !newState.enumState.isSearchState()) {
                this.setSearchFieldTextFromStateChange("");
                searchField().clearFocus();
                AndroidViewUtils.hideSoftKeyboard(this.tabActivity(), this.tabActivity().getCurrentFocus());
            } else if (!oldState.enumState.isSearchState() && newState.enumState.isSearchState()) {
                String searchString = TaxonomyController.get().searchParams().searchString();
                this.setSearchFieldTextFromStateChange(searchString);
                searchField().requestFocus();
                // Places the caret after the last character, e.g. at 5 for a five-letter query;
                // searchString must not be null here.
                searchField().setSelection(searchString.length());
            }
            this.refreshFilterButtonHolder();
            this.refreshActionBar();
        }
    }

    /**
     * Detaching the watcher around setText keeps this programmatic change from reaching
     * setSearchString, which would otherwise send the same text back to the controller.
     */
    private void setSearchFieldTextFromStateChange(String newString) {
        this.searchField().removeTextChangedListener(mTextWatcher);
        this.searchField().setText(newString);
        this.searchField().addTextChangedListener(mTextWatcher);
    }


    private void goToPageForTaxonomyState(ControllerState<TaxonomyControllerState> newState, PageChangeMode mode) {
        // The page index is the state's ordinal, matching the order in TaxonomyTierPagerAdapter;
        // e.g. the third declared state maps to page 2.
        int pageIndex = newState.enumState.ordinal();
        this.goToPage(pageIndex, mode);
        AbstractTaxonomyTierPage theNewPage = (AbstractTaxonomyTierPage) AndroidViewUtils.getPageOrNull(this.getViewPager(), pageIndex);
        // The page is null if the pager hasn't created it yet; in that case the adapter
        // initializes it when it is instantiated.
        if (theNewPage != null) {
            theNewPage.init(newState);
        }
        this.refreshBackButtonVisibility(newState.enumState);
        this.tabActivity().refreshOptionsMenu();
    }

    private void refreshBackButtonVisibility(TaxonomyControllerState newState) {
        // States whose ordinal is greater than LibraryTaxonomyTier.TIER_ONE's ordinal show the
        // back button; all others hide it.
        if (newState.ordinal() > LibraryTaxonomyTier.TIER_ONE.ordinal()) {
            this.showBackButton(true);
        } else {
            this.showBackButton(false);
        }
    }

    public void onTaxonomySearchOrContentsChanged() {
        // Only the visible page is notified; other pages receive state through init when the pager
        // moves to them.
        AbstractTaxonomyTierPage currentPage = (AbstractTaxonomyTierPage) this.getCurrentPage();
        if (currentPage != null) {
            currentPage.onSearchOrTaxonomyContentsChanged();
        }
    }

    @Override
    protected void setTabSpecificMenuOptions(Menu menu, boolean actionsVisible) {
        AbstractTaxonomyTierPage currentPage = (AbstractTaxonomyTierPage) this.getCurrentPage();
        if (currentPage != null && currentPage.state() == TaxonomyControllerState.JOURNAL_LIST) {
            // Don't show the sort option on the taxonomy lists page,
            // only on the actual journal list page.
            menu.findItem(R.id.taxonomy_action__sort_alphabetically).setVisible(true);
            menu.findItem(R.id.taxonomy_action__sort_by_rank).setVisible(true);
            // Exactly one of the two items is checked, the one that matches the controller's
            // current ordering.
            TaxonomyJournalOrdering order = TaxonomyController.get().journalOrdering();
            menu.findItem(R.id.taxonomy_action__sort_alphabetically).setChecked(order == TaxonomyJournalOrdering.ALPHABETICAL);
            menu.findItem(R.id.taxonomy_action__sort_by_rank).setChecked(order == TaxonomyJournalOrdering.BY_JOURNAL_RANK);
        }
    }

    @Override
    protected boolean onOptionsItemSelected(MenuItem item) {
        // Each sort item sets the ordering and then refreshes the menu so the check mark moves;
        // any other item falls through to the base class.
        switch (item.getItemId()) {
            case R.id.taxonomy_action__sort_alphabetically:
                TaxonomyController.get().actions().setJournalOrdering(TaxonomyJournalOrdering.ALPHABETICAL);
                this.tabActivity().refreshOptionsMenu();
                return true;
            case R.id.taxonomy_action__sort_by_rank:
                TaxonomyController.get().actions().setJournalOrdering(TaxonomyJournalOrdering.BY_JOURNAL_RANK);
                this.tabActivity().refreshOptionsMenu();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
