/*
 * Lists the tabs after a leading NOT_STARTED entry. Each constant computes its own load state from
 * the FiveTabController, mostly by delegating to a child controller or to the parent library
 * controller. Tab positions are ordinals shifted by one to skip NOT_STARTED, so declaration order
 * is the tab order.
 */
package com.dorvotro.controller;

import com.dorvotro.models.bookshelf.BookshelfManager;

//--------------------------------------------------------------
//  Machine Definition
//--------------------------------------------------------------

public enum FiveTabControllerState implements ControllerStateEnum {
  NOT_STARTED() {
    @Override public LoadState loadState(FiveTabController fiveTabController) {
      return LoadState.NOT_STARTED;
    }},
  MY_BOOKSHELF() {
      @Override public LoadState loadState(FiveTabController fiveTabController) {
	  // Without BZ sign-in, or while the sign-in pop-up is open, the tab counts as loaded without
	  // auth rather than waiting for the bookshelf.
	  if (fiveTabController.parentController().isUserBzAuthedAndBzLoginPopUpClosed()) {
	      BookshelfManager bm = BookshelfManager.get();
	      if (bm.isBookshelfLoaded()) {
		  return LoadState.LOADED_WITH_BZ_AUTH;
	      } else {
		  return LoadState.LOADING;
	      }
	  } else { // Not signed in to BZ
	      return LoadState.LOADED_WITHOUT_BZ_AUTH;
	  }
      }},
    TAXONOMY() {
      @Override public LoadState loadState(FiveTabController fiveTabController) {
        return fiveTabController.taxonomyController().state().loadState;
      }},
    MY_ARTICLES() {
      @Override public LoadState loadState(FiveTabController fiveTabController) {
        return fiveTabController.myArticlesController().state().loadState;
      }},
    INSTITUTION_INFO() {
      @Override public LoadState loadState(FiveTabController fiveTabController) {
        return fiveTabController.parentController().getLoadedState();
      }},
    SETTINGS() {
      @Override public LoadState loadState(FiveTabController fiveTabController) {
        return fiveTabController.settingsController().state().loadState;
      }},
    ;

    public static final FiveTabControllerState DEFAULT = TAXONOMY;

    /**
     * Tab index: TAXONOMY has ordinal 2 and logical ordinal 1, and NOT_STARTED gives -1.
     */
    public int logicalOrdinal() { return ordinal()-1; }
    public boolean allowsBzLogin() { return this == MY_BOOKSHELF || this == MY_ARTICLES || this == SETTINGS; }
    public boolean needsJournalHoldings() { return this == MY_BOOKSHELF || this == TAXONOMY; }
    private boolean allowsChoosingJournalWithoutBzAuth() { return this == TAXONOMY; }
    private boolean allowsChoosingJournalWithBzAuth() {
	return allowsChoosingJournalWithoutBzAuth() ||
	    this == MY_BOOKSHELF ||
	    this == MY_ARTICLES;
    }

    /**
     * For example, MY_ARTICLES with LOADED_WITH_BZ_AUTH gives true, but with
     * LOADED_WITHOUT_BZ_AUTH or NOT_STARTED only TAXONOMY allows choosing a journal.
     */
    public boolean allowsChoosingJournal(LoadState libraryTabLoadState) {
	if (    libraryTabLoadState == LoadState.LOADING
		|| libraryTabLoadState == LoadState.LOAD_FAILED) {
	    return false;
	} else if (libraryTabLoadState == LoadState.LOADED_WITH_BZ_AUTH) {
	    return allowsChoosingJournalWithBzAuth();
	} else {
	    return allowsChoosingJournalWithoutBzAuth();
	}
    }

    public abstract LoadState loadState(FiveTabController fiveTabController);

    //==============================================================
    // Reusable State Helpers
    //--------------------------------------------------------------

    public static int count() { return FiveTabControllerState.values().length - 1; }
    /**
     * Inverse of logicalOrdinal: 0 gives MY_BOOKSHELF and 4 gives SETTINGS, while 5 is out of
     * bounds, matching count() = 6 - 1 = 5.
     */
    public static FiveTabControllerState fromOrdinal(int ordinal) {
	return values()[ordinal + 1];
    }
}
