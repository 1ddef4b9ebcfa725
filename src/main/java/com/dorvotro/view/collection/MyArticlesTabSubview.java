/*
 * Shows the My Articles tab as a pager in which each page stands for one
 * MyArticlesControllerState, with the enum ordinal used as the page index. When the controller
 * reports a state change, the old page is told it was exited, the pager moves to the new page, and
 * that page is initialised or refreshed. The back button appears only off the collection list.
 * Load-state updates, back presses, options-menu handling and show/hide events are passed on to
 * the current page. When no user is logged in, a login prompt replaces the pager.
 */
package com.dorvotro.view.collection;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.dorvotro.R;
import com.dorvotro.controller.ControllerState;
import com.dorvotro.controller.FiveTabController;
import com.dorvotro.controller.FiveTabControllerState;
import com.dorvotro.controller.LibraryController;
import com.dorvotro.controller.MyArticlesController;
import com.dorvotro.controller.MyArticlesControllerState;
import com.dorvotro.utils.AndroidViewUtils;
import com.dorvotro.view.activities.AbstractFiveTabSubview;
import com.dorvotro.view.activities.FiveTabActivity;
import com.dorvotro.view.widgets.PageChangeMode;

import javax.annotation.Nullable;

/**
 * Tab subview to represent the "My Articles" tab.
 */
public class MyArticlesTabSubview extends AbstractFiveTabSubview {

    public MyArticlesTabSubview(FiveTabActivity tabActivity) {
        super(tabActivity);
    }

    @Override
    protected void initInnerView() {
        inflate(tabActivity(), R.layout.tab_subview__my_articles, this);

        setUpPager(new MyArticlesPageAdapter(this), 0);
        // Passing null as the old state skips the exit call, since no page has been shown yet on
        // first inflation.
        this.goToPageForMyArticlesState(null, MyArticlesController.get().state(), PageChangeMode.INSTANT);
    }

    public void stopEditing() {
        AbstractMyArticlesRelatedPage page = getCurrentMyArticlesPage();
        if (page != null) {
            page.stopEditing();
        }
    }

    void updateActionBarText(MyArticlesControllerState newState) {
        String newText;
        if (newState == MyArticlesControllerState.LIST_OF_COLLECTIONS) {
            newText = getResources().getString(R.string.my_articles);
        } else {
            // Assumes the controller has a chosen collection whenever the state is not the
            // collection list; a null collection would throw here.
            newText = MyArticlesController.get().chosenCollection().getName();
        }
        setActionBarText(newText);
    }

    private void goToPageForMyArticlesState(@Nullable MyArticlesControllerState oldState, ControllerState<MyArticlesControllerState> newState, PageChangeMode pageChangeMode) {
        if (oldState != null) {
            // Maps state to page by ordinal, so a state with ordinal 1 exits page 1; the pager
            // order must match the enum order.
            int oldPageIndex = oldState.ordinal();
            AbstractMyArticlesRelatedPage oldPage = (AbstractMyArticlesRelatedPage) AndroidViewUtils.getPageOrNull(this.getViewPager(), oldPageIndex);
            if (oldPage != null) {
                oldPage.onPageExited();
            }
        }
        MyArticlesControllerState myArticlesNewState = newState.enumState;
        int newPageIndex = myArticlesNewState.ordinal();
        this.goToPage(newPageIndex, pageChangeMode);

        AbstractMyArticlesRelatedPage destPage = (AbstractMyArticlesRelatedPage) AndroidViewUtils.getPageOrNull(this.getViewPager(), newPageIndex);
        // The page may not exist yet, so null is tolerated; refresh and onPageEntered run only
        // when init returns false, and init alone handles the true case.
        if (destPage != null && !destPage.init(newState)) {
            destPage.refresh();
            destPage.onPageEntered();
        }

        // Every state other than the collection list is a nested page, so it gets a back button.
        if (myArticlesNewState != MyArticlesControllerState.LIST_OF_COLLECTIONS) {
            this.showBackButton(true);
        } else {
            this.showBackButton(false);
        }

    }

    public void onMyArticlesStateChange(ControllerState<MyArticlesControllerState> oldState, ControllerState<MyArticlesControllerState> newState) {
        // The page changes only when the enum state differs, but load-state updates below are
        // forwarded on every call.
        if (oldState.enumState != newState.enumState) {
            this.goToPageForMyArticlesState(oldState.enumState, newState, PageChangeMode.ANIMATED);
        }

        MyArticlesControllerState myArticlesNewState = newState.enumState;
        AbstractMyArticlesRelatedPage destPage = (AbstractMyArticlesRelatedPage) AndroidViewUtils.getPageOrNull(this.getViewPager(), myArticlesNewState);
        if (destPage != null) {
            destPage.onLoadStateChange(newState.loadState);
        }
    }

    void toggleViewBasedOnAuthState(boolean userIsLoggedIn) {
        // The pager and the login prompt are shown as alternatives: exactly one is visible after
        // this runs.
        if (userIsLoggedIn) {
            this.getViewPager().setVisibility(View.VISIBLE);
            hideLoginPrompt(this);
        } else {
            this.getViewPager().setVisibility(View.GONE);
            showAppropriateMessageForLoginPrompt(this);
        }
    }

    private static void hideLoginPrompt(View root) {
        getLoginPrompt(root).setVisibility(View.GONE);
    }

    private void showAppropriateMessageForLoginPrompt(View root) {
        Context context = tabActivity();
        View loginPrompt = getLoginPrompt(root);
        loginPrompt.setVisibility(View.VISIBLE);
        ((TextView) loginPrompt.findViewById(R.id.login_text)).setText(context.getString(R.string.collections_must_login_no_previous_saved_articles));
        // Tapping the continue link asks the library controller to open the login pop-up.
        loginPrompt.findViewById(R.id.fragment_my_bookshelf_continue_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LibraryController.get().actions().showBzLoginPopUp();
            }
        });
    }

    private static View getLoginPrompt(View root) {
        return root.findViewById(R.id.fragment_my_bookshelf_log_in_prompt);
    }

    @Override
    public void onLoadStateChange(ControllerState<?> state) {
        AbstractMyArticlesRelatedPage page = this.getCurrentMyArticlesPage();
        if (page != null) {
            page.onLoadStateChange(state.loadState);
        }
    }

    @Override
    public void onShown() {
        tabActivity().showActionBar();
        AbstractMyArticlesRelatedPage page = this.getCurrentMyArticlesPage();
        if (page != null) {
            if (page.state() != MyArticlesController.get().state().enumState) { // exact state might have changed
                // Navigates instantly rather than animating, and passes the page's own state so
                // that page gets its exit call.
                this.goToPageForMyArticlesState(page.state(), MyArticlesController.get().state(), PageChangeMode.INSTANT);
            } else {
                // With the state unchanged, the current page only needs to be told it is visible
                // again.
                page.onPageEntered();
            }
        }
        // The tab button spinner follows the five-tab controller's state, not the My Articles
        // state.
        FiveTabControllerState state = FiveTabController.get().state().enumState;
        tabActivity().toggleCollectionsTabButtonSpinner(state);
    }

    @Override
    public void onHidden() {
        // The menu is refreshed before the page is exited, so the next tab's menu replaces this
        // tab's page options.
        tabActivity().refreshOptionsMenu();
        AbstractMyArticlesRelatedPage page = this.getCurrentMyArticlesPage();
        if (page != null) {
            page.onPageExited();
        }
    }

    @Override
    public boolean onOptionsItemSelected(@SuppressWarnings("NullableProblems") MenuItem item) {
        AbstractMyArticlesRelatedPage page = this.getCurrentMyArticlesPage();
        // The result is whatever the current page reports for the item.
        return page.onOptionsItemSelected(item);
    }

    private AbstractMyArticlesRelatedPage getCurrentMyArticlesPage() {
        return (AbstractMyArticlesRelatedPage) this.getCurrentPage();
    }

    @Override
    public boolean onBackPressed() {
        AbstractMyArticlesRelatedPage page = this.getCurrentMyArticlesPage();
        // The press counts as consumed only if the current page reports it handled it.
        if (page.onBackPressed()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public FiveTabControllerState state() {
        // Always MY_ARTICLES, whatever page is showing.
        return FiveTabControllerState.MY_ARTICLES;
    }

    @Override
    protected void setTabSpecificMenuOptions(Menu menu, boolean actionsVisible) {
        AbstractMyArticlesRelatedPage page = this.getCurrentMyArticlesPage();
        // With no current page, no tab-specific options are added.
        if (page != null) {
            page.setTabSpecificMenuOptions(menu, actionsVisible);
        }
    }

}
