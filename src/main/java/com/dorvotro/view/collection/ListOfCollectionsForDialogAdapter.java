/*
 * Lists collections in a dialog with checkboxes so a set of collection items can be placed into
 * them. The move mode decides which rows are enabled and whether the dialog's positive button can
 * be pressed. Both selection changes and UI refreshes re-evaluate that button, which only takes
 * effect once setDialog has supplied the dialog and the dialog has created its buttons. Disabled
 * rows are drawn checked.
 */
package com.dorvotro.view.collection;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dorvotro.R;
import com.dorvotro.models.collection.AbstractCollection;
import com.dorvotro.models.collection.CollectionItem;

import java.util.Set;

class ListOfCollectionsForDialogAdapter extends AbstractListOfCollectionsAdapter {
	private final Set<CollectionItem> mItemsToAdd;
	private final CollectionItemMoveMode mMoveMode;

	/**
	 * Null until setDialog is called; until then, button updates do nothing.
	 */
	private AlertDialog mDialog;

	ListOfCollectionsForDialogAdapter(Context context, Set<CollectionItem> itemsToAdd, CollectionItemMoveMode moveMode) {
		super(context);
		mItemsToAdd = itemsToAdd;
		mMoveMode = moveMode;
	}

	@Override
	public void setCollectionSelected(CheckBox checkBox, String collectionId, boolean isSelected) {
		super.setCollectionSelected(checkBox, collectionId, isSelected);
		updatePositiveButton();
	}

	@Override
	void onUiUpdateNeeded() {
		super.onUiUpdateNeeded();
		updatePositiveButton();
	}

	void updatePositiveButton() {
		// getButton can return null before the dialog has created its buttons, so both the dialog
		// and the button are checked.
		if (mDialog != null) {
			Button positive = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
			if (positive != null) {
				// When removal is possible, the button stays enabled even with nothing checked.
				// Otherwise it needs at least one collection selected.
				if (mMoveMode == CollectionItemMoveMode.CAN_BOTH_ADD_AND_REMOVE_TO_FROM_ANY_COLLECTION) {
					// always allow removal
					positive.setEnabled(true);
				} else if (oneOrMoreCollectionsSelected()) {
					positive.setEnabled(true);
				} else {
					// don't allow with nothing checked off
					positive.setEnabled(false);
				}
			}
		}
	}

	void setDialog(AlertDialog dialog) {
		mDialog = dialog;
		updatePositiveButton();
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Computed by checking every row, since enablement here depends on each collection's state
		// rather than on a single flag.
		for (int i = 0; i < getCount(); i++) {
			if (!isEnabled(i)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isEnabled(int index) {
		AbstractCollection collection = getItem(index);

		// In add-only mode, a full collection, or one that can take none of the items, is
		// disabled.
		if (mMoveMode == CollectionItemMoveMode.CAN_ONLY_ADD_TO_TARGET_COLLECTION) {
			if (collection.isFull()) {
				return false;
			}

			if (collection.canAddAllOrSome(mItemsToAdd)) {
				return true;
			} else {
				return false;
			}
		} else if (mMoveMode == CollectionItemMoveMode.CAN_BOTH_ADD_AND_REMOVE_TO_FROM_ANY_COLLECTION) {
			// In add-and-remove mode the set must not be empty, or next() throws
			// NoSuchElementException; only the first item the set yields is checked, and a full
			// collection stays enabled only if it contains that item.
			CollectionItem itemForCheckingContains = mItemsToAdd.iterator().next();

			if (collection.isFull()) {
				return collection.containsItem(itemForCheckingContains);
			}
		}

		return true;
	}

	@Override
	protected void onEditStateChange() {}

	@Override
	public View getView(int itemIndex, View view, ViewGroup viewGroup) {
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(getAndroidContext());
			view = inflater.inflate(R.layout.fragment_collections_dialog_selector_item, null);
		}

		ViewGroup.LayoutParams listItemLayoutParams =
				(view.getLayoutParams() != null ?
						view.getLayoutParams() :
						new AbsListView.LayoutParams(0, 0)
				);
		listItemLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		listItemLayoutParams.height = (int) getAndroidContext().getResources().getDimension(R.dimen.list_item_height);
		view.setLayoutParams(listItemLayoutParams);

		AbstractCollection collectionEntry = getItem(itemIndex);

		TextView collectionName = (TextView) view.findViewById(R.id.collection_name);
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.collection_checkbox);

		// A disabled row is shown checked even when it is not in the selection, so its checkbox
		// does not always mirror the selected ids.
		boolean isChecked =
				isCollectionSelected(collectionEntry.getDocumentId()) ||
				!isEnabled(itemIndex);

		checkBox.setChecked(isChecked);

		collectionName.setText(collectionEntry.getName());

		greyOutViewIfNeeded(view, itemIndex);

		return view;
	}
}
