/*
 * Hosts the settings tab of the five-tab activity as a pager of SettingsPage views and keeps the
 * visible page in step with SettingsController's state. Each SettingsControllerState maps to a
 * pager position through depthIndex. goToPageForSettingsState moves there, initializes or
 * refreshes the page, and hides the back button only on MAIN. onShown and onHidden open and close
 * a BookshelfManager UI visit with a listener that ignores updates. onShown also starts an
 * email-notification refresh that updates the SUPPORT page if it is current when the refresh
 * finishes. Controller-state and load-state changes are passed on to the matching page.
 */
package com.dorvotro.view.settings;

import android.view.Menu;

import androidx.annotation.StringRes;

import com.dorvotro.R;
import com.dorvotro.controller.ControllerState;
import com.dorvotro.controller.FiveTabControllerState;
import com.dorvotro.controller.SettingsController;
import com.dorvotro.controller.SettingsControllerState;
import com.dorvotro.models.bookshelf.BookshelfManager;
import com.dorvotro.models.v2api.V2ApiModelFetching;
import com.dorvotro.utils.AndroidViewUtils;
import com.dorvotro.view.activities.AbstractFiveTabSubview;
import com.dorvotro.view.activities.FiveTabActivity;
import com.dorvotro.view.bookshelf.AbstractBookshelfViewListener;
import com.dorvotro.view.widgets.PageChangeMode;

@SuppressWarnings("CanBeFinal")
public class SettingsTabSubview extends AbstractFiveTabSubview {
    
    /**
     * The same instance must go to startUiVisit in onShown and endUiVisit in onHidden, so it is
     * held in a field.
     */
    private final BookshelfManager.ViewListener mNoopBookshelfListener =
            new AbstractBookshelfViewListener() {
                @Override
                public void onUpdate(BookshelfManager.ViewListener.WhatWasUpdated what) {}
            };
            
    public SettingsTabSubview(FiveTabActivity tabActivity) {
        super(tabActivity);
    }
    
    @Override
    protected void initInnerView() {
        // The layout is inflated with this view as its root.
        inflate(tabActivity(), R.layout.tab_subview__settings, this);

        // The pager starts at position 0, then jumps to the page for the controller's current
        // state.
        setUpPager(new SettingsPageAdapter(this), 0);

        hideLoadingModal();

        goToPageForSettingsState(SettingsController.get().state().enumState, PageChangeMode.INSTANT);
    }

    @Override
    public void onShown() {
        tabActivity().showActionBar();

        final SettingsControllerState controllerState = SettingsController.get().state().enumState;

        showBackButton(controllerState != SettingsControllerState.MAIN);
        // The title is set here and, while the tab is shown, on each state change, so it matches
        // the page whenever the tab appears.
        updateActionBarText(controllerState);
        goToPageForSettingsState(controllerState, PageChangeMode.INSTANT);

        BookshelfManager.get().startUiVisit(mNoopBookshelfListener);

        // Display stale data until we finish the refresh.
        V2ApiModelFetching.refreshEmailNotificationStatusIfAuthed(new Runnable() {
            @Override
            public void run() {
                // The page is looked up when the callback runs, so if the user left the SUPPORT
                // page before the refresh finished, no button is refreshed.
                SettingsPage pageIfVisible = getCurrentSettingsPage();
                if (pageIfVisible != null && pageIfVisible.state() == SettingsControllerState.SUPPORT) {
                    pageIfVisible.refreshEmailNotificationsButton();
                }
            }
        });
    }

    /**
     * Sets the action bar text to the title of the given settings page.
     */
    private void updateActionBarText(SettingsControllerState controllerState) {
        @StringRes int labelOfTitle =
                SettingsPage.getStringIdForSettingsSubstate(controllerState);

        setActionBarText(labelOfTitle);
    }
    
    @Override
    public void onHidden() {
        BookshelfManager.get().endUiVisit(mNoopBookshelfListener);
    }
    
    @Override
    public FiveTabControllerState state() {
        return FiveTabControllerState.SETTINGS;
    }
    
    public void onSettingsStateChange(ControllerState<SettingsControllerState> oldState,
                                      ControllerState<SettingsControllerState> newState) {
        // The pager moves only when the enum state differs; when only the load state changed, the
        // move is skipped and the change just reaches the page below. The title is updated only
        // while the tab is visible, because onShown sets it otherwise.
        if (oldState.enumState != newState.enumState) {
            goToPageForSettingsState(newState.enumState, PageChangeMode.ANIMATED);
    
            if (isShown()) {
                updateActionBarText(newState.enumState);
            }
        }

        // The page for the new state receives every change, including those where only the load
        // state moved.
        SettingsPage page = AndroidViewUtils.getPageOrNull(getViewPager(), newState.enumState);
        if (page != null) {
            page.onLoadStateChange(newState);
        }
    }

    /**
     * Reloads the logo on the MAIN page if that page exists in the pager; otherwise nothing
     * happens.
     */
    public void resetLibraryLogoImage() {
        SettingsPage page = AndroidViewUtils.getPageOrNull(getViewPager(),
                SettingsControllerState.MAIN);

        if (page != null) {
            page.loadLibraryLogo();
        }
    }
    
    private void goToPageForSettingsState(SettingsControllerState newState, PageChangeMode pageChangeMode) {
        // The pager position is the state's depthIndex, so states with the same depth share one
        // page slot.
        final int newPosition = newState.depthIndex();
        
        goToPage(newPosition, pageChangeMode);

        SettingsPage page = AndroidViewUtils.getPageOrNull(getViewPager(), newPosition);
        if (page != null) {
            // When init returns false, refresh is called instead, so an existing page always gets
            // one of the two calls.
            if (!page.init(newState)) {
                page.refresh();
            }
        }

        if (newState != SettingsControllerState.MAIN) {
            showBackButton(true);
        } else {
            showBackButton(false);
        }
    }
    
    @Override
    public void onLoadStateChange(ControllerState<?> controllerStateBase) {
        // Load-state changes are ignored until loading has finished, with or without
        // authentication.
        if (controllerStateBase.loadState.loadedWithOrWithoutBzAuth()) {
            SettingsPage currentSettingsPage = getCurrentSettingsPage();

            if (currentSettingsPage != null) {
                currentSettingsPage.onLoadStateChange(controllerStateBase);
            }
        }
    }
    
    private SettingsPage getCurrentSettingsPage() {
        SettingsControllerState controllerState = SettingsController.get().state().enumState;
        return AndroidViewUtils.getPageOrNull(getViewPager(), controllerState);
    }
    
    @Override
    public void onRefresh() {
        SettingsPage currentSettingsPage = getCurrentSettingsPage();

        if (currentSettingsPage != null) {
            currentSettingsPage.refresh();
        }
    }

    @Override
    protected void setTabSpecificMenuOptions(Menu menu, boolean actionsVisible) { }

}
