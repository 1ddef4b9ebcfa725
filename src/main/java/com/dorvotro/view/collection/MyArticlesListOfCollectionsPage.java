/*
 * Shows the user's collections as a list and routes taps to the controller for viewing a
 * collection, or to an edit dialog while editing or on a long-press. onLoadStateChange switches
 * between authenticated and unauthenticated views, shows or hides the loading modal, and once
 * loading finishes starts the shallow-collections UI visit with the page's listener; page entry
 * starts the same visit and page exit ends it. The action bar home button is turned into a plus
 * icon that opens the new-collection dialog. Listener events redraw the list, and changes to the
 * list of collections also refresh the options menu.
 */
package com.dorvotro.view.collection;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.dorvotro.R;
import com.dorvotro.app.Events;
import com.dorvotro.controller.LibraryController;
import com.dorvotro.controller.LoadState;
import com.dorvotro.controller.MyArticlesController;
import com.dorvotro.models.collection.AbstractCollection;
import com.dorvotro.models.collection.CollectionItemHash;
import com.dorvotro.models.collection.CollectionManager;
import com.dorvotro.view.dialog.DialogUtils;

public class MyArticlesListOfCollectionsPage extends AbstractMyArticlesRelatedPage {
	/**
	 * Kept in a field so the same instance is passed to startUiVisitForAllShallowCollections and
	 * to endUiVisit.
	 */
	private final CollectionManager.Listener mCollectionListener = newCollectionManagerListener();
	
	public MyArticlesListOfCollectionsPage(MyArticlesTabSubview subview, int currentTabIndexInParentContext) {
		super(subview, currentTabIndexInParentContext);
	}
	
	// members //
	
	@Override protected AbstractMyArticlesListAdapter newListAdapter() {
		return new ListOfCollectionsAdapter(this);
	}
	private final ListOfCollectionsAdapter listAdapter_cast() {
		return (ListOfCollectionsAdapter) listAdapter();
	}

	// on creation //
	
	@Override protected void init_protected() {
		listView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
				AbstractCollection collection = listAdapter_cast().getItem(position);
				
				// The long-press is consumed only for a non-null collection; otherwise false lets
				// normal handling continue.
				if(AbstractCollection.isNotNull(collection)) {
					CollectionDialogs.showEditCollectionDialog(tabActivity(), collection);
					return true;
				}
				
				return false;
			}
			
		});
		
		listView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				AbstractCollection collection = listAdapter_cast().getItem(position);
				String collectionId = collection.getDocumentId();
				
				// While editing a tap opens the edit dialog; otherwise the controller is told
				// which collection id to view.
				if(isEditing()) {
					if(AbstractCollection.isNotNull(collection)) {
						CollectionDialogs.showEditCollectionDialog(tabActivity(), collection);
					}
				}
				else {
					MyArticlesController.get().actions().chooseCollectionToView(collectionId);
				}
			}
		});
		
		// Only the list is added here; this page has no sort or edit bars.
		addView(listView());
	}
	
	void deleteCollection(final String collectionId) {
		// The general collection can never be deleted; trying shows an explanatory dialog instead
		// of the confirmation.
		if(collectionId.equals(AbstractCollection.COUCH_GENERAL_COLLECTION_ID)) {
			CollectionDialogs.showCannotDeleteOriginalCollectionDialog(tabActivity());
		}
		else {
			CollectionDialogs.showDeleteAreYouSureDialog(tabActivity(),
					R.string.delete_collections_are_you_sure_dialog_message,
					new DialogUtils.DialogCallback() {
						@Override public void onOperationCompleted() {
							// Looked up before removal so its item count is still available for
							// the analytics event sent afterwards.
							AbstractCollection collection = CollectionManager.get().getCollectionById(collectionId);
							
							CollectionManager.get().removeCollectionDueToUserAction(collectionId);

							// analytics
							Events.send("MyArticles", "DeleteCollection", "", collection.getItemCount());
						}
					});
		}
	}
	
	private void createNewCollection() {
		CollectionDialogs.showNewCollectionOrErrorDialog(tabActivity());
	}
	
	// UI updating //
	
	@Override protected void onLoadStateChange(LoadState loadState) {
		// While loading, the view follows the current auth state and the list is redrawn only when
		// authenticated.
		if(loadState == LoadState.LOADING) {
			
			boolean authed = LibraryController.get().isInBzAuthedState();
			
			tabSubview().toggleViewBasedOnAuthState(authed);
			tabSubview().showLoadingModal(R.string.loading_collections);
			
			if(authed) {
				listAdapter().onUiUpdateNeeded();
			}
		}
		else if(loadState == LoadState.LOAD_FAILED) {
			tabSubview().showLoadingModalError(R.string.collections_load_failed);
		}
		else { // loaded
			// This branch covers every state except LOADING and LOAD_FAILED, and only
			// LOADED_WITH_BZ_AUTH counts as authenticated.
			boolean inAuthedState = loadState == LoadState.LOADED_WITH_BZ_AUTH;
			tabSubview().toggleViewBasedOnAuthState(inAuthedState);
			tabSubview().hideLoadingModal();
			
			if(inAuthedState) {
				listAdapter().onUiUpdateNeeded();
			}
			
			CollectionManager.get().startUiVisitForAllShallowCollections(mCollectionListener);
		}
		
		// The options menu is refreshed in every load state.
		tabActivity().refreshOptionsMenu();
	}
	
	@Override protected void onPageEnteredOverride() {
		tabSubview().setActionBarText(R.string.my_articles);
		tabSubview().showBackButton(false);
		
		CollectionManager.get().startUiVisitForAllShallowCollections(mCollectionListener);
	}
	@Override protected void onPageExitedOverride() {
		CollectionManager.get().endUiVisit(mCollectionListener);
		// Restores the back arrow that setTabSpecificMenuOptions replaced with the plus icon.
		tabActivity().setBackButtonArrow(); // reset the back arrow
	}
	@Override protected void onEditStateChange() {
	}
	
	// options menu stuff //
	
	@Override protected boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			// The home button is handled as create-new because setTabSpecificMenuOptions gives it
			// the plus icon while this tab is selected.
			case android.R.id.home:
				// home button shows the plus icon here //
				createNewCollection();
				return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override protected void setTabSpecificMenuOptions(Menu menu, boolean isCurrentlySelectedInViewPager) {
		super.setTabSpecificMenuOptions(menu, isCurrentlySelectedInViewPager);
		
		// The plus icon is applied only when this tab is the one selected in the view pager.
		if(isCurrentlySelectedInViewPager) {
			tabActivity().showBackButton(true); // set back visible no matter what
			tabActivity().getSupportActionBar().setHomeAsUpIndicator(R.drawable.plus_button);
		}
	}
	
	// listeners //
	
	private CollectionManager.Listener newCollectionManagerListener() {
		return new AbstractViewCollectionListener() {
			@Override public void onCollectionListChanged(String[] collectionIds) {
				
				// The menu is refreshed as well, since load-state and list changes both affect
				// which options are shown.
				listAdapter().onUiUpdateNeeded();
				tabActivity().refreshOptionsMenu();
			}
			
			@Override public void onCollectionChanged(String collectionId, CollectionManager.Listener.WhatChanged whatChanged, CollectionItemHash[] itemHashes) {
				if(whatChanged == CollectionManager.Listener.WhatChanged.JUST_THE_COLLECTION_METADATA) {
					listAdapter().onUiUpdateNeeded();
				}
				else {
					listAdapter().onUiUpdateNeeded();
				}
			}
			
			@Override public void onCollectionItemChanged(String collectionId, CollectionItemHash itemHash) {
				onSomethingChangedAtItemLevel();
			}
			private void onSomethingChangedAtItemLevel() {
				
			}
			
			@Override public void onSignOut() {
				// ignored //
			}
			
			@Override public void hideSpinner() {
				// ignored //
			}
		};
	}
}
