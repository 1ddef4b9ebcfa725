/*
 * Tracks which tab of the five-tab screen is selected and derives that tab's load state. It sits
 * as a child of LibraryController and owns taxonomy, my-articles and settings child controllers.
 * Selecting a tab through setEnumState may register a callback that fires a state change once
 * bookshelf or collection data finish loading, and may start the parent's taxonomy-then-holdings
 * fetch. The caller still has to fire the change for the selection itself.
 */
package com.dorvotro.controller;

import com.dorvotro.models.bookshelf.BookshelfManager;
import com.dorvotro.models.collection.CollectionManager;

public class FiveTabController extends AbstractController<FiveTabControllerActions,
			   FiveTabControllerState,
			   LibraryController> {
	private FiveTabControllerState mEnumState = FiveTabControllerState.NOT_STARTED;

	//--------------------------------------------------------------
	// Initialization
	//--------------------------------------------------------------

	FiveTabController( LibraryController loadingController,
			   StateChangeListener<FiveTabControllerState> stateListener,
                           StateChangeListener<TaxonomyControllerState> taxonomyStateListener,
                           StateChangeListener<MyArticlesControllerState> myArticlesControllerStateListener,
                           StateChangeListener<SettingsControllerState> settingsControllerStateListener) {
		super(loadingController, stateListener, FiveTabControllerState.NOT_STARTED);
		// Children are added in this order, which is the order state dispatch and clearing visit
		// them.
		addChild(new TaxonomyController(this, taxonomyStateListener));
		addChild(new MyArticlesController(this, myArticlesControllerStateListener));
		addChild(new SettingsController(this, settingsControllerStateListener));
	}

	//--------------------------------------------------------------
	// Subcontroller Access Helpers
	//--------------------------------------------------------------

	TaxonomyController taxonomyController() { return getChild(TaxonomyController.class); }
	SettingsController settingsController() { return getChild(SettingsController.class); }
        MyArticlesController myArticlesController() { return getChild(MyArticlesController.class); }

	//--------------------------------------------------------------
	// State FSM - Controller Orchestration
	//--------------------------------------------------------------

	void setEnumState( FiveTabControllerState newEnumState ) {
		// Reselecting the current tab does nothing, so no second callback or fetch is started.
		if ( mEnumState != newEnumState ) {
			mEnumState = newEnumState;
			if (newEnumState == FiveTabControllerState.MY_BOOKSHELF) {
			    BookshelfManager bsm = BookshelfManager.get();
			    // The listener is added only while the bookshelf is unloaded, because MY_BOOKSHELF
			    // can report LOADING until then and the tree must be re-checked when loading
			    // finishes.
			    if (!bsm.isBookshelfLoaded()) {
				bsm.addBookshelfLoadListener(new Runnable(){
					@Override public void run(){
					    fireStateChange();
					}
				    });
			    }
			} else if (newEnumState == FiveTabControllerState.MY_ARTICLES) {
                            CollectionManager cm = CollectionManager.get();
                            if (!cm.shallowCollectionsLoadedFromDisk()) {
                                cm.addShallowCollectionLoadListener(new Runnable() {
                                    @Override
                                    public void run() {
                                        fireStateChange();
                                    }
                                });
                            }
                        }
			// Applies to MY_BOOKSHELF and TAXONOMY.
			if (newEnumState.needsJournalHoldings()) {
			    LoadState loadState =
				LibraryModelFetcher.tangledLoadState(parentController(),
								     parentController().taxonomyFetcher(),
								     parentController().journalHoldingsFetcher());
			    // Fetches only when holdings are neither loaded nor loading, for example after
			    // LOAD_FAILED or NOT_STARTED. Entering the tab therefore retries a failed load and
			    // does not duplicate a running fetch.
			    if (!loadState.loadedWithOrWithoutBzAuth() && loadState != LoadState.LOADING) {
				parentController().fetchTaxonomyThenHoldings();
			    }
			}
		}
	}

	//--------------------------------------------------------------
	//  FSM State Definition and Observation
	//--------------------------------------------------------------

	@Override
	public ControllerState<FiveTabControllerState> state() {
		// Builds a new state object on each call from the current tab and that tab's load-state
		// rule.
		return new ControllerState<>( mEnumState, mEnumState.loadState(this) );
	}

	//--------------------------------------------------------------
	//  Internals and helpers
	//--------------------------------------------------------------

	@Override
	protected FiveTabControllerActions newActions() {
		return new FiveTabControllerActions(this);
	}	

	@Override
	protected void clear() {
		// NOT_STARTED needs no holdings, so clearing starts no fetch; it also fires no state
		// change.
		setEnumState(FiveTabControllerState.NOT_STARTED);
	}

	//==============================================================
	// Reusable State Helpers
	//--------------------------------------------------------------

	public static FiveTabController get() {
		// Reaches the instance held by the LibraryController singleton.
		return LibraryController.get().fiveTabController();
	}

}
