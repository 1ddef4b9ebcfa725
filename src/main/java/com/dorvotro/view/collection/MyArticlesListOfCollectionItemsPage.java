/*
 * Shows the items of the collection currently chosen in MyArticlesController as a list with a sort
 * bar or an edit bar above it, or a placeholder view when the collection has no items.
 * init_protected inflates the extra views and wires all click handlers, then refreshAllUi swaps
 * between the placeholder and list layouts and updates the sort buttons, edit buttons, action bar
 * title and adapter. Entering the page registers a collection listener and a PDF-download
 * listener, and exiting unregisters both; collection events reported to the listener re-run the
 * refresh. Tapping a row toggles its checkbox while editing and otherwise opens the article, and a
 * long-press starts editing with that row selected. Copy, move and delete act on the adapter's
 * selected hashes and end editing once their dialog reports completion.
 */
package com.dorvotro.view.collection;

import android.graphics.Typeface;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvotro.R;
import com.dorvotro.app.BzApp;
import com.dorvotro.controller.LibraryController;
import com.dorvotro.controller.LoadState;
import com.dorvotro.controller.MyArticlesController;
import com.dorvotro.models.collection.CollectionItem;
import com.dorvotro.models.collection.CollectionItemHash;
import com.dorvotro.models.collection.CollectionManager;
import com.dorvotro.models.collection.DeepCollection;
import com.dorvotro.models.core.journal.Article;
import com.dorvotro.models.crawling.ArticleFileResolution;
import com.dorvotro.models.v2api.V2ApiArticlesPage;
import com.dorvotro.utils.AndroidViewUtils;
import com.dorvotro.view.dialog.DialogUtils;

import java.util.Set;

public class MyArticlesListOfCollectionItemsPage extends AbstractMyArticlesRelatedPage {
	/**
	 * Kept in a field so the very same instance is given to startUiVisitForSpecificCollection on
	 * page entry and to endUiVisit on page exit.
	 */
	private final CollectionManager.Listener mCollectionListener = newCollectionManagerListener();
	/**
	 * Registered with the crawl job queue only while the page is shown; whatever resolution
	 * arrives, the list rows are simply redrawn.
	 */
	private final MyArticlesPdfDownloadedListener mPdfDownloadedListener = new MyArticlesPdfDownloadedListener() {
		@Override public void onPdfDownloaded(ArticleFileResolution r) {
			listAdapter().onUiUpdateNeeded();
		}
	}; 
	
	/**
	 * Placeholder shown instead of the list when the collection is empty; this and the two holders
	 * below stay null until init_protected inflates them, so no refresh may run before it.
	 */
	private View mNoItemsView = null;
	private ViewGroup mSortButtonHolder = null;
	private ViewGroup mEditButtonHolder = null;
	
	public MyArticlesListOfCollectionItemsPage(MyArticlesTabSubview subview, int currentTabIndexInParentContext) {
		super(subview, currentTabIndexInParentContext);
	}
	
	@Override protected AbstractMyArticlesListAdapter newListAdapter() {
		return new ListOfCollectionItemsAdapter(this);
	}
	/**
	 * The cast holds because the adapter comes from newListAdapter above, which builds a
	 * ListOfCollectionItemsAdapter.
	 */
	private final ListOfCollectionItemsAdapter listAdapter_cast() {
		return (ListOfCollectionItemsAdapter) listAdapter();
	}

	/**
	 * Read from the controller on every call rather than stored, so it always follows whichever
	 * collection is chosen at that moment.
	 */
	private String collectionId() {
		return MyArticlesController.get().chosenCollectionId();
	}
	
	/**
	 * The index is a child position in the inflated sort-button layout, so each SortOrder's
	 * ordinalForDisplay must match the order of that layout's children.
	 */
	private ViewGroup getIthFilterButton(int i) {
		return (ViewGroup) mSortButtonHolder.getChildAt(i);
	}
	
	/**
	 * Walks every SortOrder value, so the sort layout needs one child per value; the value equal
	 * to the deep collection's current order gets the bold label, visible indicator and selected
	 * background, and every other button is reset, leaving exactly one highlighted.
	 */
	private void refreshSortButtons() {
		DeepCollection.SortOrder selectedSortOrder = MyArticlesController.get().chosenDeepCollection().getSortOrder();
		
		for(DeepCollection.SortOrder sortOrder : DeepCollection.SortOrder.values()) {
			ViewGroup button = getIthFilterButton(sortOrder.ordinalForDisplay());
			View indicator = button.findViewById(R.id.search_filter_paging_indicator);
			TextView label = (TextView) button.findViewById(R.id.sort_button_text_view);
			
			if(sortOrder == selectedSortOrder) {
				// selected state //
				label.setTypeface(null, Typeface.BOLD);
				indicator.setVisibility(View.VISIBLE);
				button.setBackgroundColor(tabActivity().getResources().getColor(R.color.light_grey_background__selected));
			}
			else {
				// deselected state //
				label.setTypeface(null, Typeface.NORMAL);
				indicator.setVisibility(View.INVISIBLE);
				button.setBackgroundColor(tabActivity().getResources().getColor(R.color.light_grey_background));
			}
		}
	}
	
	/**
	 * Clicking the order that is already active does nothing; otherwise the order is stored on the
	 * deep collection and only the button highlighting is refreshed here.
	 */
	private void onSortButtonClicked(DeepCollection.SortOrder sortOrder) {
		DeepCollection deepCollection = MyArticlesController.get().chosenDeepCollection();
		
		if(deepCollection.getSortOrder() != sortOrder) {
			deepCollection.setSortOrder(sortOrder);
			refreshSortButtons();
		}
	}

	@Override protected void init_protected() {
		// Inflated with no parent; refreshAllUi attaches or detaches it depending on whether the
		// collection is empty.
		mNoItemsView = View.inflate(tabActivity(), R.layout.fragment_collections_no_items, null);
		mNoItemsView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		
		mEditButtonHolder = (ViewGroup) View.inflate(tabActivity(), R.layout.my_articles_edit_buttons, null);
		mSortButtonHolder = (ViewGroup) View.inflate(tabActivity(), R.layout.my_articles_sort_buttons, null);
		
		// Both bars get the same LayoutParams object with the height of one list row, so they
		// occupy the same slot and are swapped by visibility alone.
		int height = tabActivity().getResources().getDimensionPixelSize(R.dimen.collection_list_item_height);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
		mSortButtonHolder.setLayoutParams(params);
		mEditButtonHolder.setLayoutParams(params);
		
		View sortByDateAdded = mSortButtonHolder.findViewById(R.id.sort_by_date_added_button);
		View sortByJournalName = mSortButtonHolder.findViewById(R.id.sort_by_journal_button);
		
		View deleteButton = mEditButtonHolder.findViewById(R.id.my_articles_delete_button);
		View copyButton = mEditButtonHolder.findViewById(R.id.my_articles_copy_button);
		View moveButton = mEditButtonHolder.findViewById(R.id.my_articles_move_button);
		View selectAllButton = mEditButtonHolder.findViewById(R.id.my_articles_select_all_button);
		
		sortByDateAdded.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				onSortButtonClicked(DeepCollection.SortOrder.BY_DATE_ADDED);
			}
		});
		sortByJournalName.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				onSortButtonClicked(DeepCollection.SortOrder.BY_JOURNAL_NAME);
			}
		});
		
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				deleteSelectedItems();
			}
		});
		
		copyButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				copySelectedItems();
			}
		});
		
		moveButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				moveSelectedItems();
			}
		});
		
		selectAllButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				selectAll();
			}
		});
		
		// Runs only after every holder is inflated and wired, because it may add those holders to
		// the page.
		refreshAllUi();
		
		listView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
				// A long-press only starts editing when not already editing; true is returned in
				// both cases so the press is consumed and no item click follows it.
				if(!isEditing()) {
					CollectionItem item = listAdapter_cast().getItem(position);
					startEditing();
					CheckBox checkBox = (CheckBox) view.findViewById(R.id.collection_item_checkbox);
					// The row's checkbox is passed along so the adapter can mark the visible row
					// at once, alongside recording the item's hash.
					listAdapter_cast().setItemSelected(checkBox, item.getHash(), true);
					refreshEditButtons();
				}
				return true;
			}
		});
		
		listView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				CollectionItem item = listAdapter_cast().getItem(position);
				
				if(isEditing()) {
					CheckBox checkBox = (CheckBox) view.findViewById(R.id.collection_item_checkbox);
					// The new state is the inverse of the row's current checkbox, so one tap
					// selects an unselected row and the next tap deselects it.
					listAdapter_cast().setItemSelected(checkBox, item.getHash(), !checkBox.isChecked());
					refreshEditButtons();
				}
				else {
					Article article = item.getArticle();
					handleArticleClickWhenNotEditing(item, article);
				}
			}
		});
	}
	
	private void refreshMetadataUi() {
		tabActivity().setActionBarText(MyArticlesController.get().chosenDeepCollection().getName());
	}
	
	private void refreshAllUi() {
		// Example: an item count of 0 takes the placeholder branch; a count of 1 or more takes the
		// list branch with its sort and edit bars.
		if(MyArticlesController.get().chosenCollection().getItemCount() == 0) {
			// empty collection
			if(mNoItemsView.getParent() == null) {
				addView(mNoItemsView);
				
				AndroidViewUtils.removeFromParent(listView());
				AndroidViewUtils.removeFromParent(mSortButtonHolder);
				AndroidViewUtils.removeFromParent(mEditButtonHolder);
			}
		}
		else {
			if(listView().getParent() == null) {
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) listView().getLayoutParams();
				// The list is positioned below the view with the sort-holder id, so the bars sit
				// on top and the rows start underneath them.
				layoutParams.addRule(RelativeLayout.BELOW, R.id.my_articles_sort_button_holder);
				listView().setLayoutParams(layoutParams);
				
				addView(mSortButtonHolder);
				addView(mEditButtonHolder);
				addView(listView());
				
				AndroidViewUtils.removeFromParent(mNoItemsView);
			}
			
			// Sort and edit buttons are refreshed only here because in the empty branch their
			// holders are detached from the page.
			refreshSortButtons();
			refreshEditButtons();
		}
		
		// The title and adapter are refreshed in both the empty and non-empty states.
		refreshMetadataUi();
		listAdapter().onUiUpdateNeeded();
	}
	
	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////
	
	private void refreshEditButtons() {
		if(isEditing()) {
			// INVISIBLE rather than GONE keeps the bar's space, so swapping between the sort and
			// edit bars never shifts the list.
			mSortButtonHolder.setVisibility(View.INVISIBLE);
			mEditButtonHolder.setVisibility(View.VISIBLE);
			
			TextView deleteText = AndroidViewUtils.firstChildOfType((ViewGroup)mEditButtonHolder.findViewById(R.id.my_articles_delete_button), TextView.class);
			TextView copyText = AndroidViewUtils.firstChildOfType((ViewGroup)mEditButtonHolder.findViewById(R.id.my_articles_copy_button), TextView.class);
			TextView moveText = AndroidViewUtils.firstChildOfType((ViewGroup)mEditButtonHolder.findViewById(R.id.my_articles_move_button), TextView.class);
			
			// With nothing selected the three action labels turn grey, and with at least one
			// selection delete is red and copy and move are blue; the buttons stay clickable
			// either way and report an empty selection with a toast.
			if(!listAdapter_cast().oneOrMoreArticlesSelected()) {
				int c = tabActivity().getResources().getColor(R.color.grey_list_arrow_color);
				deleteText.setTextColor(c);
				copyText.setTextColor(c);
				moveText.setTextColor(c);
			}
			else {
				int red = tabActivity().getResources().getColor(R.color.warning_red);
				int blue = tabActivity().getResources().getColor(R.color.electric_blue);
				deleteText.setTextColor(red);
				copyText.setTextColor(blue);
				moveText.setTextColor(blue);
			}
		}
		else {
			mSortButtonHolder.setVisibility(View.VISIBLE);
			mEditButtonHolder.setVisibility(View.INVISIBLE);
		}
	}
	
	private void selectAll() {
		DeepCollection deepCollection = MyArticlesController.get().chosenDeepCollection();
		
		// Acts as a toggle: with 5 items and all 5 selected everything is deselected, while with 3
		// of 5 selected all 5 become selected.
		if(listAdapter_cast().selectedItems().size() == deepCollection.getItemCount()) {
			listAdapter_cast().deselectAll();
		}
		else {
			listAdapter_cast().selectAll();
		}
		
		refreshEditButtons();
	}
	
	private void copySelectedItems() {
		final Set<CollectionItemHash> selectedHashes = listAdapter_cast().selectedItems();
		
		// An empty selection only shows a toast and opens no dialog.
		if(selectedHashes.size() == 0) {
			BzApp.get().showShortToastMessage(R.string.collection_action__nothing_selected);
		}
		else {
			// gather the actual articles or whatever for transfer //
			Set<CollectionItem> selectedItems = MyArticlesController.get().chosenDeepCollection().hashesToItems(selectedHashes);
			
			// The source collection is left as it is; the callback just ends editing, which clears
			// the selection.
			CollectionDialogs.showAddItemsToCollectionsOrErrorDialog(tabActivity(),
					collectionId(), selectedItems,
					new DialogUtils.DialogCallback() {
						@Override public void onOperationCompleted() {
							stopEditing();
						}
					}, "ArticleCopyToAnotherCollection",
					CollectionItemMoveMode.CAN_ONLY_ADD_TO_TARGET_COLLECTION);
			
		}
	}
	
	private void moveSelectedItems() {
		final Set<CollectionItemHash> selectedHashes = listAdapter_cast().selectedItems();
		
		if(selectedHashes.size() == 0) {
			BzApp.get().showShortToastMessage(R.string.collection_action__nothing_selected);
		}
		else {
			// Captured as final so the completion callback removes items from the collection that
			// was chosen when the move started.
			final DeepCollection sourceDeepCollection = MyArticlesController.get().chosenDeepCollection();
			
			// gather the actual articles or whatever for transfer //
			Set<CollectionItem> selectedItems = sourceDeepCollection.hashesToItems(selectedHashes);
			
			CollectionDialogs.showAddItemsToCollectionsOrErrorDialog(tabActivity(),
					collectionId(), selectedItems,
					new DialogUtils.DialogCallback() {
						@Override public void onOperationCompleted() {
							// Removal from the source happens only in the completion callback, so
							// the move is the dialog's add to the target followed by this removal.
							sourceDeepCollection.removeItems(selectedHashes);
							stopEditing();
						}
					}, "ArticleMoveToAnotherCollection",
					CollectionItemMoveMode.CAN_ONLY_ADD_TO_TARGET_COLLECTION);
			
		}
	}
	
	private void deleteSelectedItems() {
		// Fetched before the confirmation dialog so the callback acts on the collection shown when
		// delete was pressed.
		final DeepCollection sourceDeepCollection = MyArticlesController.get().chosenDeepCollection();
		
		if(listAdapter_cast().selectedItems().size() == 0) {
			BzApp.get().showShortToastMessage(R.string.collection_action__nothing_selected);
		}
		else {
			CollectionDialogs.showDeleteAreYouSureDialog(tabActivity(),
					R.string.delete_collection_items_are_you_sure_dialog_message,
					new DialogUtils.DialogCallback() {
						@Override public void onOperationCompleted() {
							// analytics //
							for(CollectionItemHash hash : listAdapter_cast().selectedItems()) {
								// Analytics events are sent before removeItems, while each hash
								// still resolves to its item in the collection.
								CollectionDialogs.fireArticleRelatedAnalyticsEvent(sourceDeepCollection.getItem(hash), "ArticleRemoveFromCollection");
							}
							
							// delete from local collection //
							sourceDeepCollection.removeItems(listAdapter_cast().selectedItems());
							
							// clear selection //
							stopEditing();
						}
					});
		}
	}
	
	
	
	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////
	
	private CollectionManager.Listener newCollectionManagerListener() {
		return new AbstractViewCollectionListener() {
			// Compares the page's currently chosen id with the id carried by the event; events for
			// other collections are ignored.
			private boolean isRelevantToThisView(String collectionId) {
				return collectionId().equals(collectionId);
			}
			
			// On any change to the collection list, checks whether the chosen collection still
			// exists; if it is gone, the page shows a toast and navigates back.
			@Override public void onCollectionListChanged(String[] collectionIds) {
				// deleted remotely? //
				if(!CollectionManager.get().hasCollection(collectionId())) {
					BzApp.get().showLongToastMessage(R.string.collection_no_longer_available);
					LibraryController.get().actions().back();
				}
			}
			
			@Override public void onCollectionChanged(String collectionId, CollectionManager.Listener.WhatChanged whatChanged, CollectionItemHash[] itemHashes) {
				if(isRelevantToThisView(collectionId)) {
					// The options menu is refreshed as well because setTabSpecificMenuOptions
					// depends on whether the collection is empty.
					refreshAllUi();
					tabActivity().refreshOptionsMenu();
				}
			}
			
			@Override public void onCollectionItemChanged(String collectionId, CollectionItemHash itemHash) {
				if(isRelevantToThisView(collectionId)) {
					// A change to a single item only needs its row redrawn, so the full layout
					// refresh is skipped.
					listAdapter().onUiUpdateNeeded();
				}
			}
			
			@Override public void onSignOut() {
				// ignored //
			}
			
			@Override public void hideSpinner() {
				listAdapter().onUiUpdateNeeded();
			}
		};
	}

	@Override protected void onPageEnteredOverride() {
		// Both registrations here are undone in onPageExitedOverride.
		BzApp.get().getCrawlJobQueue().addGlobalListener(mPdfDownloadedListener);
		CollectionManager.get().startUiVisitForSpecificCollection(mCollectionListener, collectionId());
		
		tabActivity().showBackButton(true);
		// Refreshed on every entry because the chosen collection may differ from the one shown on
		// the previous visit.
		refreshAllUi();
	}

	@Override protected void onPageExitedOverride() {
		CollectionManager.get().endUiVisit(mCollectionListener);
		BzApp.get().getCrawlJobQueue().removeGlobalListener(mPdfDownloadedListener);
	}
	
	@Override protected void onLoadStateChange(LoadState loadState) {
		// ignored //
	}
	
	private void handleArticleClickWhenNotEditing(CollectionItem item, Article article) {
		// Article.NULL means the item carries no full article; in that case a minimal article is
		// built from the item's collection data and opened only when its PDF is already
		// downloaded, otherwise a toast explains that there is not enough data.
		if(article != Article.NULL) {
			resolveArticleContent(article);
		}
		else {
			// see if we can crawl //
			Article fakeMinimalArticle = Article.newArticleFromCollectionDataSubset(item);
			
			if(ArticleFileResolution.isPdfDownloaded(tabActivity(), fakeMinimalArticle)) {
				resolveArticleContent(fakeMinimalArticle);
			}
			else {
				BzApp.get().showLongToastMessage(R.string.collection_activity_not_enough_article_data);
			}
		}
	}
	
	private void resolveArticleContent(Article article) {
		// The article is opened by its position in the page of all reachable articles, and the
		// indexOf result is passed on unchanged.
		V2ApiArticlesPage v2ApiPage = MyArticlesController.get().getAllReachableArticles();
		int indexOfArticle = v2ApiPage.indexOf(article);
		LibraryController.get().actions().chooseArticleForCrawling(indexOfArticle, v2ApiPage);
	}
	
	@Override protected void onEditStateChange() {
		refreshEditButtons();
	}
	
	@Override protected void setTabSpecificMenuOptions(Menu menu, boolean isCurrentlySelectedInViewPager) {
		// When the chosen collection has no items the superclass menu options are skipped, so this
		// page adds no options for an empty collection.
		boolean collectionsAreEmpty = MyArticlesController.get().chosenCollection().getItemCount() <= 0;
		if(!collectionsAreEmpty) {
			super.setTabSpecificMenuOptions(menu, isCurrentlySelectedInViewPager);
		}
	}
}
