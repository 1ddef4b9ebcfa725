/*
 * Main screen: five tab subviews live in a ViewPager, each with a button on the bottom bar, and
 * controllers report their changes through the on*StateChange methods. showTab is the one place
 * that switches tabs. It keeps mShownTab, the button selection, the pager page, the subviews'
 * shown and hidden calls, the spinner and the menu in step. onCreate builds the subviews and
 * buttons, then posts the first showTab until the pager is laid out. Until a subview has built its
 * inner view, setUpSubviewOrNull drops the state changes meant for it. The unread badge listener
 * is registered only between onResume and onPause.
 */
package com.dorvotro.view.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dorvotro.R;
import com.dorvotro.controller.ControllerState;
import com.dorvotro.controller.FiveTabController;
import com.dorvotro.controller.FiveTabControllerState;
import com.dorvotro.controller.LibraryController;
import com.dorvotro.controller.LibraryControllerState;
import com.dorvotro.controller.LoadState;
import com.dorvotro.controller.MyArticlesControllerState;
import com.dorvotro.controller.SettingsControllerState;
import com.dorvotro.controller.TaxonomyControllerState;
import com.dorvotro.controller.TocController;
import com.dorvotro.models.bookshelf.BookshelfManager;
import com.dorvotro.models.collection.CollectionManager;
import com.dorvotro.utils.AndroidViewUtils;
import com.dorvotro.utils.versioning.AppUpgradePrompterDefaults;
import com.dorvotro.view.bookshelf.AbstractBookshelfViewListener;
import com.dorvotro.view.bookshelf.MyBookshelfTabSubview;
import com.dorvotro.view.collection.MyArticlesTabSubview;
import com.dorvotro.view.settings.SettingsTabSubview;
import com.dorvotro.view.taxonomy.TaxonomyTabSubview;
import com.dorvotro.view.widgets.FiveTabBottomBarButton;
import com.dorvotro.view.widgets.PageChangeMode;

import java.util.EnumMap;
import java.util.Map;

/**
 * The main screen: one tab subview per FiveTabControllerState in a pager that doesn't swipe, and a
 * bottom bar of FiveTabBottomBarButtons that choose the tab through the FiveTabController.
 */
public class FiveTabActivity extends BaseActivity {

  /**
   * An EnumMap iterates in FiveTabControllerState's declaration order, not in put order, so the
   * buttons in onCreate are added to the bottom bar in that order.
   */
  private final Map<FiveTabControllerState, AbstractFiveTabSubview> mTabSubviews = new EnumMap<>(FiveTabControllerState.class);
  /**
   * Filled in onCreate; both maps stay empty when onCreate returns early, which the null checks on
   * their lookups cover.
   */
  private final Map<FiveTabControllerState, FiveTabBottomBarButton> mBottomBarButtons = new EnumMap<>(FiveTabControllerState.class);
  /**
   * The tab whose subview is shown, or null before the first one is shown.
   */
  private FiveTabControllerState mShownTab;
  /**
   * Set in onCreateOptionsMenu; refreshOptionsMenu does nothing until then.
   */
  private Menu mMenu;
  /**
   * The resetting-content modal, added over the content the first time it is needed.
   */
  private View mResettingContentModal;
  /**
   * Keeps the bookshelf button's badge at the total unread count while the screen is in front.
   */
  private final BookshelfManager.ViewListener mUnreadsBadgeListener = new AbstractBookshelfViewListener() {
    @Override
    public void onUpdate(WhatWasUpdated whatWasUpdated) {
      // Updates that leave unread counts alone don't touch the badge.
      if (whatWasUpdated.affectsUnreads()) {
        refreshUnreadsBadge();
      }
    }
  };

  // -------------------------------------------------------------------------------------------------------------------------------------
  // Construction
  // -------------------------------------------------------------------------------------------------------------------------------------

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // On false nothing below runs: no layout, subviews or buttons are made.
    if (!super.onCreateWithControllerStartedElseForwardToEntryPoint(savedInstanceState)) {
      return;
    }
    setContentView(R.layout.five_tab_activity);
    // The title starts empty; a tab sets its own text when shown, as the institution tab does in
    // onShown.
    initActionBar("");

    // Only these five states get a subview, so lookups for any other state return null.
    mTabSubviews.put(FiveTabControllerState.MY_BOOKSHELF, new MyBookshelfTabSubview(this));
    mTabSubviews.put(FiveTabControllerState.TAXONOMY, new TaxonomyTabSubview(this));
    mTabSubviews.put(FiveTabControllerState.MY_ARTICLES, new MyArticlesTabSubview(this));
    mTabSubviews.put(FiveTabControllerState.INSTITUTION_INFO, new InstitutionInfoTabSubview(this));
    mTabSubviews.put(FiveTabControllerState.SETTINGS, new SettingsTabSubview(this));

    ViewPager pager = (ViewPager) findViewById(R.id.five_tab_activity_pager);
    // The page count comes from FiveTabControllerState.count(); TabPagerAdapter maps each position
    // back to a state.
    AndroidViewUtils.setUpPager(pager, new TabPagerAdapter(), FiveTabControllerState.count());

    ViewGroup bottomBar = bottomBar();
    for (FiveTabControllerState state : mTabSubviews.keySet()) {
      FiveTabBottomBarButton button = new FiveTabBottomBarButton(this, state);
      // Each button starts laid out for the orientation the screen has now.
      button.refreshLandscapeVsPortrait(getResources().getConfiguration());
      mBottomBarButtons.put(state, button);
      bottomBar.addView(button);
    }

    // The upgrade prompt shows only on a fresh start, not when the activity is recreated from
    // saved state or opened to place a journal.
    if (savedInstanceState == null && !isAddingJournalToBookshelf()) {
      AppUpgradePrompterDefaults.showAppUpgradePromptIfNeeded(this);
    }

    // The first tab is shown once the pager is attached and laid out: the bookshelf's own pager
    // has no pages before that. Opened over the TOC to place a journal: only the bookshelf, in
    // editing mode, without tabs.
    pager.post(new Runnable() {
      public void run() {
        boolean addingJournal = isAddingJournalToBookshelf();
        // While a journal is being placed, the bookshelf is shown whatever tab the controller
        // holds.
        showTab(addingJournal ? FiveTabControllerState.MY_BOOKSHELF : FiveTabController.get().state().enumState);
        // Replays the library's current state, so a reset modal or load state reached before this
        // runnable still shows.
        onLoadStateChange(LibraryController.get().state());
        if (addingJournal) {
          findViewById(R.id.five_tab_bottom_bar_wrapper).setVisibility(View.GONE);
          ((MyBookshelfTabSubview) getTabSubviewOrNull(FiveTabControllerState.MY_BOOKSHELF)).startEditing();
        }
      }
    });
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Registered only while resumed. Updates during a pause are missed, so the badge is refreshed
    // right away.
    BookshelfManager.get().startUiVisit(mUnreadsBadgeListener);
    refreshUnreadsBadge();
  }

  @Override
  protected void onPause() {
    // The listener is removed before super.onPause, so no badge update arrives while pausing.
    BookshelfManager.get().endUiVisit(mUnreadsBadgeListener);
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    // No subviews when onCreate forwarded to the entry point.
    MyBookshelfTabSubview bookshelf = (MyBookshelfTabSubview) getTabSubviewOrNull(FiveTabControllerState.MY_BOOKSHELF);
    if (bookshelf != null) {
      bookshelf.onDestroy();
    }
    super.onDestroy();
  }

  private void refreshUnreadsBadge() {
    FiveTabBottomBarButton button = mBottomBarButtons.get(FiveTabControllerState.MY_BOOKSHELF);
    // The button is null when onCreate returned early; no count is shown until the unreads have
    // loaded.
    if (button != null && BookshelfManager.get().areUnreadsLoaded()) {
      button.updateBadgeView(BookshelfManager.get().unreads().totalUnreadCount());
    }
  }

  // -------------------------------------------------------------------------------------------------------------------------------------
  // Tabs
  // -------------------------------------------------------------------------------------------------------------------------------------

  public ViewGroup bottomBar() {
    return (ViewGroup) findViewById(R.id.five_tab_bottom_bar);
  }

  /**
   * Null for NOT_STARTED, which has no subview.
   */
  public AbstractFiveTabSubview getTabSubviewOrNull(FiveTabControllerState state) {
    return mTabSubviews.get(state);
  }

  private AbstractFiveTabSubview shownSubviewOrNull() {
    return mShownTab == null ? null : getTabSubviewOrNull(mShownTab);
  }

  /**
   * Hides the shown subview and shows the one of the given tab, selecting its bottom bar button.
   */
  private void showTab(FiveTabControllerState state) {
    AbstractFiveTabSubview newSubview = getTabSubviewOrNull(state);
    // A state with no subview, or the tab already shown, changes nothing, so baseOnShown is not
    // called twice for one show.
    if (newSubview == null || state == mShownTab) {
      return;
    }
    AbstractFiveTabSubview oldSubview = shownSubviewOrNull();
    if (oldSubview != null) {
      // The old tab is deselected and hidden before the new one is selected and shown.
      mBottomBarButtons.get(mShownTab).onUnselected();
      oldSubview.baseOnHidden();
    }
    // mShownTab is set before the menu refresh below, because refreshOptionsMenu ignores any tab
    // other than the shown one.
    mShownTab = state;
    mBottomBarButtons.get(state).onSelected();
    // The page index is the state's logical ordinal, and the jump has no animation.
    AndroidViewUtils.goToPage((ViewPager) findViewById(R.id.five_tab_activity_pager), state.logicalOrdinal(), PageChangeMode.INSTANT);
    newSubview.baseOnShown();
    toggleCollectionsTabButtonSpinner(state);
    refreshOptionsMenu();
  }

  public boolean isAddingJournalToBookshelf() {
    return TocController.get().isAddingJournalToBookshelf();
  }

  /**
   * The my-articles button spins while that tab is chosen and the collections are still loading
   * from disk.
   */
  public void toggleCollectionsTabButtonSpinner(FiveTabControllerState state) {
    FiveTabBottomBarButton button = mBottomBarButtons.get(FiveTabControllerState.MY_ARTICLES);
    if (button == null) {
      return;
    }
    // For example, choosing MY_ARTICLES while collections load shows the spinner; any other tab
    // hides it even if they are still loading.
    if (state == FiveTabControllerState.MY_ARTICLES && CollectionManager.get().shallowCollectionsNotYetLoaded()) {
      button.showSpinner();
    } else {
      button.hideSpinner();
    }
  }

  /**
   * Subviews get state changes only once their inner view exists: the first show builds it from
   * the controllers' current state.
   */
  private <T extends AbstractFiveTabSubview> T setUpSubviewOrNull(FiveTabControllerState state) {
    @SuppressWarnings("unchecked")
    T subview = (T) getTabSubviewOrNull(state);
    // The cast is unchecked: the caller's T must be the class stored for that state, or the
    // assignment at the call site throws.
    return (subview != null && subview.isInnerViewSetUp()) ? subview : null;
  }

  // -------------------------------------------------------------------------------------------------------------------------------------
  // Controller state changes (from DefaultLibraryControllerInjections)
  // -------------------------------------------------------------------------------------------------------------------------------------

  public void onFiveTabStateChange(ControllerState<FiveTabControllerState> oldState, ControllerState<FiveTabControllerState> newState) {
    if (isAddingJournalToBookshelf()) {
      // the bookshelf stays shown until the journal is placed
      return;
    }
    // When the tab stays the same, only the spinner may need to change, since the collections may
    // have finished loading.
    if (newState.enumState != mShownTab) {
      showTab(newState.enumState);
    } else {
      toggleCollectionsTabButtonSpinner(newState.enumState);
    }
    AbstractFiveTabSubview subview = shownSubviewOrNull();
    if (subview != null) {
      // After showTab this is the newly shown subview, so it gets the new state's load state.
      subview.onLoadStateChange(newState);
    }
  }

  public void onTaxonomyStateChange(ControllerState<TaxonomyControllerState> oldState, ControllerState<TaxonomyControllerState> newState) {
    TaxonomyTabSubview subview = setUpSubviewOrNull(FiveTabControllerState.TAXONOMY);
    if (subview != null) {
      // A change of enum state goes to the full handler; the same enum state means only the load
      // state changed.
      if (oldState.enumState != newState.enumState) {
        subview.onTaxonomyStateChange(oldState, newState);
      } else {
        subview.onLoadStateChange(newState);
      }
    }
  }

  public void onTaxonomySearchOrContentsChanged() {
    TaxonomyTabSubview subview = setUpSubviewOrNull(FiveTabControllerState.TAXONOMY);
    if (subview != null) {
      subview.onTaxonomySearchOrContentsChanged();
    }
  }

  public void onMyArticlesStateChange(ControllerState<MyArticlesControllerState> oldState, ControllerState<MyArticlesControllerState> newState) {
    MyArticlesTabSubview subview = setUpSubviewOrNull(FiveTabControllerState.MY_ARTICLES);
    if (subview != null) {
      subview.onMyArticlesStateChange(oldState, newState);
    }
  }

  public void onSettingsStateChange(ControllerState<SettingsControllerState> oldState, ControllerState<SettingsControllerState> newState) {
    SettingsTabSubview subview = setUpSubviewOrNull(FiveTabControllerState.SETTINGS);
    if (subview != null) {
      subview.onSettingsStateChange(oldState, newState);
    }
  }

  /**
   * Library load-state changes: the resetting-content modal, or the shown tab's own load state.
   */
  @Override
  public void onLoadStateChange(ControllerState<?> state) {
    // A content reset covers the whole screen with its own modal instead of going to a tab.
    if (state.enumState == LibraryControllerState.MODAL__RESETTING_CONTENT) {
      if (state.loadState == LoadState.LOADING) {
        AndroidViewUtils.showLoadingModal(resettingContentModal(), R.string.resetting_library_content);
      } else if (state.loadState == LoadState.LOAD_FAILED) {
        // The error modal's retry reloads the fetchers that failed.
        AndroidViewUtils.showLoadingModalError(resettingContentModal(), R.string.resetting_library_content_failed, new Runnable() {
          public void run() {
            LibraryController.get().actions().reloadAnyFailedFetchers();
          }
        });
      } else {
        // The field is used directly so that no modal is inflated just to be hidden; it may still
        // be null here.
        AndroidViewUtils.hideLoadingModal(mResettingContentModal);
      }
    } else {
      AbstractFiveTabSubview subview = shownSubviewOrNull();
      if (subview != null) {
        // The shown subview gets its own tab's load state from FiveTabController, not the library
        // state passed in.
        subview.onLoadStateChange(new ControllerState<>(mShownTab, mShownTab.loadState(FiveTabController.get())));
      }
    }
  }

  private View resettingContentModal() {
    if (mResettingContentModal == null) {
      // Inflated with no parent, then added over the content at full size, once per activity.
      mResettingContentModal = getLayoutInflater().inflate(R.layout.loading_modal, null);
      addContentView(mResettingContentModal, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
    return mResettingContentModal;
  }

  /**
   * After the library's content was reset: titles that come from the library, then every tab that
   * was already built.
   */
  public void refreshUiThatDependsOnLibraryData() {
    AndroidViewUtils.hideLoadingModal(mResettingContentModal);
    // Every button's text is redone, since the labels may depend on the library.
    for (FiveTabBottomBarButton button : mBottomBarButtons.values()) {
      button.refreshText();
    }
    SettingsTabSubview settings = setUpSubviewOrNull(FiveTabControllerState.SETTINGS);
    if (settings != null) {
      settings.resetLibraryLogoImage();
    }
    // Tabs not yet built are skipped; they build from the current state the first time they are
    // shown.
    for (FiveTabControllerState state : mTabSubviews.keySet()) {
      AbstractFiveTabSubview subview = setUpSubviewOrNull(state);
      if (subview != null) {
        subview.onRefresh();
      }
    }
  }

  public void onRefresh() {
    AbstractFiveTabSubview subview = shownSubviewOrNull();
    if (subview != null) {
      subview.onRefresh();
    }
  }

  // -------------------------------------------------------------------------------------------------------------------------------------
  // Action bar, menu and back
  // -------------------------------------------------------------------------------------------------------------------------------------

  public void showBackButton(boolean show) {
    getSupportActionBar().setDisplayHomeAsUpEnabled(show);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Until this runs, mMenu is null and every refresh returns early.
    mMenu = AndroidViewUtils.inflateOptionsMenu(this, menu, R.menu.menu_activity_navigation_tab);
    refreshOptionsMenu();
    return true;
  }

  public void refreshOptionsMenu() {
    if (mShownTab != null) {
      refreshOptionsMenu(mShownTab);
    }
  }

  /**
   * The menu holds the shown tab's items only: a refresh asked for by a hidden tab does nothing.
   * Every item is hidden, then the tab shows its own.
   */
  public void refreshOptionsMenu(FiveTabControllerState state) {
    if (mMenu == null || state != mShownTab) {
      return;
    }
    for (int i = 0; i < mMenu.size(); i++) {
      mMenu.getItem(i).setVisible(false);
    }
    // The shown tab gets the menu with actions visible and shows its own items.
    getTabSubviewOrNull(state).setTabSpecificMenuOptions(mMenu, true);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    AbstractFiveTabSubview subview = shownSubviewOrNull();
    // Back goes to the shown tab first, then to the library controller, and only then to the
    // default.
    if (subview != null && subview.onOptionsItemSelected(item)) {
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onBackPressed() {
    AbstractFiveTabSubview subview = shownSubviewOrNull();
    if (subview != null && subview.onBackPressed()) {
      return;
    }
    if (!LibraryController.get().actions().back()) {
      super.onBackPressed();
    }
  }

  // -------------------------------------------------------------------------------------------------------------------------------------
  // Pager and the institution info tab
  // -------------------------------------------------------------------------------------------------------------------------------------

  /**
   * One page per tab, at the tab's logical ordinal.
   */
  private class TabPagerAdapter extends PagerAdapter {
    @Override
    public int getCount() {
      return FiveTabControllerState.count();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      // Position is turned into a state with fromOrdinal, while showTab pages by logicalOrdinal;
      // the two must agree for the right subview to appear.
      View page = getTabSubviewOrNull(FiveTabControllerState.fromOrdinal(position));
      // The subview itself is the page and the key returned, which isViewFromObject compares by
      // identity.
      container.addView(page);
      return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      return view == object;
    }
  }

  /**
   * The institution info tab: the library's info page (Library.infoUrl) in a web view, titled
   * with the library's own name for the tab.
   */
  static class InstitutionInfoTabSubview extends AbstractFiveTabSubview {

    InstitutionInfoTabSubview(FiveTabActivity fiveTabActivity) {
      super(fiveTabActivity);
    }

    private WebView webView() {
      return (WebView) findViewById(R.id.institution_webview);
    }

    @Override
    protected boolean isInnerViewSetUp() {
      // The web view exists only after initInnerView has inflated the layout into this subview.
      return webView() != null;
    }

    @Override
    protected void initInnerView() {
      // The layout is inflated straight into this subview.
      inflate(tabActivity(), R.layout.tab_subview__institution_info, this);
      webView().setWebViewClient(new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
          // Every finished page load, the first and each refresh, hides the modal that loadInfo
          // showed.
          hideLoadingModal();
        }
      });
      loadInfo();
    }

    private void loadInfo() {
      // The modal is shown before the load starts and stays up until onPageFinished.
      showLoadingModal(R.string.loading_institution_info);
      webView().loadUrl(LibraryController.get().library().infoUrl);
    }

    @Override
    public void onLoadStateChange(ControllerState<?> state) {
      // Only a failed load is shown; other load states leave the web view as it is.
      if (state.loadState == LoadState.LOAD_FAILED) {
        showLoadingModalError(R.string.problem_communicating_with_server);
      }
    }

    @Override
    public void onRefresh() {
      // A refresh loads the info page again and shows the loading modal.
      loadInfo();
    }

    @Override
    protected void onShown() {
      // Shows the action bar with no back button and the library's title for this tab.
      tabActivity().showActionBar();
      showBackButton(false);
      setActionBarText(LibraryController.get().library().libraryInstutionInfoTitle);
    }

    @Override
    protected void onHidden() {
    }

    @Override
    public FiveTabControllerState state() {
      return FiveTabControllerState.INSTITUTION_INFO;
    }

    @Override
    protected void setTabSpecificMenuOptions(Menu menu, boolean actionsVisible) {
    }
  }
}
