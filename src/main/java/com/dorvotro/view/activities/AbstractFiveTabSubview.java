/*
 * Base view for one tab page of the five-tab activity: it wraps the ViewPager with id
 * tab_view_pager, tracks whether the tab is currently shown, and forwards back-button, action-bar
 * and loading-modal requests to the owning activity or to shared AndroidViewUtils helpers.
 * Visibility changes must go through baseOnShown and baseOnHidden. baseOnShown sets the shown
 * flag, builds the inner view lazily the first time no pager is found, then calls onShown.
 * baseOnHidden calls onHidden before clearing the flag. Action-bar and back-button calls are
 * ignored while the tab is not shown, so a hidden tab cannot overwrite the visible tab's title.
 */
package com.dorvotro.view.activities;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dorvotro.R;
import com.dorvotro.controller.FiveTabControllerState;
import com.dorvotro.controller.LibraryController;
import com.dorvotro.utils.AndroidViewUtils;
import com.dorvotro.view.widgets.HasSubviews;
import com.dorvotro.view.widgets.IsPageViewForState;
import com.dorvotro.view.widgets.PageChangeMode;

/**
 * Base class for a view used in the tabbed view of the five tabs.
 */
public abstract class AbstractFiveTabSubview extends RelativeLayout implements LoadStateListener, HasSubviews, IsPageViewForState<FiveTabControllerState> {
  public static final boolean SMOOTH_SCROLL = true;

  private final FiveTabActivity mFiveTabActivity;
  /**
   * Set only by baseOnShown and baseOnHidden; it backs the isShown override below rather than real
   * view visibility.
   */
  private boolean mIsShown = false;

  // -------------------------------------------------------------------------------------------------------------------------------------
  // Construction Methods
  // -------------------------------------------------------------------------------------------------------------------------------------

  public AbstractFiveTabSubview(FiveTabActivity fiveTabActivity) {
    super(fiveTabActivity);
    mFiveTabActivity = fiveTabActivity;
  }

  // -------------------------------------------------------------------------------------------------------------------------------------
  // Paging Methods
  // -------------------------------------------------------------------------------------------------------------------------------------

  protected ViewPager setUpPager(PagerAdapter adapter, int startingPageIndex) {
    return AndroidViewUtils.setUpPager(getViewPager(), adapter, startingPageIndex);
  }

  protected ViewPager getViewPager() {
    // Looked up on every call, so this is null until initInnerView has inflated a layout
    // containing tab_view_pager; isInnerViewSetUp relies on that null.
    return (ViewPager) findViewById(R.id.tab_view_pager);
  }

  public void goToPage(int pageIndex) {
    goToPage(pageIndex, PageChangeMode.ANIMATED);
  }

  protected void goToPage(int pageIndex, PageChangeMode mode) {
    AndroidViewUtils.goToPage(getViewPager(), pageIndex, mode);
  }

  protected View getCurrentPage() {
    int currentPageIndex = getCurrentPageIndex();
    // The page comes from AndroidViewUtils.getPageOrNull and is cast to View without a type check.
    return (View) AndroidViewUtils.getPageOrNull(getViewPager(), currentPageIndex);
  }

  public int getCurrentPageIndex() {
    ViewPager viewPager = getViewPager();
    // Falls back to 0 before the pager exists, so goToNextPage on a tab whose inner view is not
    // set up targets page 1.
    return (viewPager != null) ? viewPager.getCurrentItem() : 0;
  }

  public void goToPreviousPage() {
    // No bounds check here: from page 0 this passes -1 on to AndroidViewUtils.goToPage, which
    // decides what happens.
    goToPage(getCurrentPageIndex() - 1);
  }

  public void goToNextPage() {
    goToPage(getCurrentPageIndex() + 1);
  }

  // -------------------------------------------------------------------------------------------------------------------------------------
  // Misc. Public Methods
  // -------------------------------------------------------------------------------------------------------------------------------------

  public FiveTabActivity tabActivity() {
    return mFiveTabActivity;
  }

  @Override
  public boolean isShown() {
    // Overrides View.isShown, so callers get the tab-level flag instead of View's check of this
    // view and its ancestors.
    return mIsShown;
  }

  protected final void baseOnShown() {
    mIsShown = true;
    // The pager's presence is the "already initialised" marker, so initInnerView runs once per
    // instance only if it inflates tab_view_pager or a subclass overrides isInnerViewSetUp.
    if (!isInnerViewSetUp()) initInnerView();

    onShown();
  }

  public final void baseOnHidden() {
    // onHidden runs while isShown is still true, so a subclass can still update the action bar
    // during hiding.
    onHidden();
    mIsShown = false;
  }

  protected boolean isInnerViewSetUp() {
    return getViewPager() != null;
  }

  public void showLoadingModal(int textId) {
    AndroidViewUtils.showLoadingModalForHasSubviews(this, textId);
  }

  public void showLoadingModalError(int textId) {
    AndroidViewUtils.showLoadingModalErrorForHasSubviews(this, textId, new Runnable() {
      public void run() {
        // The retry action asks the library controller to reload any fetchers that failed.
        LibraryController.get().actions().reloadAnyFailedFetchers();
      }
    });
  }

  public void hideLoadingModal() {
    AndroidViewUtils.hideLoadingModalForHasSubviews(this);
  }

  @Override
  public int pagePosition() {
    // The pager position comes from the state supplied through IsPageViewForState, so page order
    // follows the state's logical ordinal.
    return state().logicalOrdinal();
  }

  public void showBackButton(boolean show) {
    // Dropped when the tab is hidden, so only the visible tab controls the activity's back button.
    if (isShown()) tabActivity().showBackButton(show);
  }

  protected void setActionBarText(String text) {
    if (isShown()) {
      tabActivity().setActionBarText(text);
    }
  }

  public void setActionBarText(int textId) {
    if (isShown()) {
      tabActivity().setActionBarText(textId);
    }
  }

  public void onRefresh() {
    // empty implementation to be optionally overridden
  }

  // -------------------------------------------------------------------------------------------------------------------------------------
  // Overridable/implementable methods defined by subclasses
  // -------------------------------------------------------------------------------------------------------------------------------------
  protected abstract void initInnerView();

  protected abstract void onShown();

  protected abstract void onHidden();

  protected abstract void setTabSpecificMenuOptions(Menu menu, boolean actionsVisible);

  protected boolean onOptionsItemSelected(MenuItem item) {
    return false;
  }

  protected boolean onBackPressed() {
    return false;
  }
}
