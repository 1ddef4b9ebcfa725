/*
 * Binds each collection from the base adapter to a row showing its name and item count, plus
 * either a navigation arrow or a remove button depending on whether the page is in edit mode. The
 * remove button asks the page to delete the collection by its document id. setAssetVisible toggles
 * between the two controls using both visibility and width. Changing edit state clears the base
 * class's selection.
 */
package com.dorvotro.view.collection;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvotro.R;
import com.dorvotro.models.collection.AbstractCollection;

/**
 * List adapter/controller for removing collections and showing/handling the collections in the list
 * in the My Articles page.
 */
public class ListOfCollectionsAdapter extends AbstractListOfCollectionsAdapter {
	private final MyArticlesListOfCollectionsPage mPageView;

	public ListOfCollectionsAdapter(MyArticlesListOfCollectionsPage pageView) {
		super(pageView.getContext());
		mPageView = pageView;
	}

	@Override
	protected void onEditStateChange() {
		// Clearing on every edit-state change keeps selections from one edit session out of the
		// next.
		clearSelected();
	}

	@Override
	public View getView(int itemIndex, View view, ViewGroup viewGroup) {
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(getAndroidContext());
			view = inflater.inflate(R.layout.fragment_collection_list_entry, null);
		}

		AbstractCollection collectionEntry = getItem(itemIndex);

		TextView collectionName = (TextView) view.findViewById(R.id.collection_name);
		TextView collectionItemCount = (TextView) view.findViewById(R.id.collection_item_count);
		ImageView removeButton = (ImageView) view.findViewById(R.id.remove_collection_button);
		View arrowButton = view.findViewById(R.id.list_button_arrow);

		// A view inflated without a parent has no layout params, so AbsListView params are
		// created; rows get full width and a fixed height from resources.
		ViewGroup.LayoutParams listItemLayoutParams =
				(view.getLayoutParams() != null ?
						view.getLayoutParams() :
						new AbsListView.LayoutParams(0, 0)
				);
		listItemLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		listItemLayoutParams.height = (int) getAndroidContext().getResources().getDimension(R.dimen.collection_list_item_height);
		view.setLayoutParams(listItemLayoutParams);

		collectionName.setText(collectionEntry.getName());

		if(mPageView.isEditing()) {
			setAssetVisible(removeButton, true);
			setAssetVisible(arrowButton, false);
		} else {
			setAssetVisible(removeButton, false);
			setAssetVisible(arrowButton, true);
		}

		// Concatenating with an empty string turns the count into text, because setText with a
		// bare int would treat it as a string resource id.
		collectionItemCount.setText(""+collectionEntry.getItemCount());

		removeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			// The collection bound at this call is captured, so a recycled row's earlier listener
			// is replaced with one for its current collection.
			mPageView.deleteCollection(collectionEntry.getDocumentId());
			}
		});

		return view;
	}

	private void setAssetVisible(View asset, boolean isVisible) {
		// Hidden controls are made invisible and given zero width, so they take no space. Visible
		// ones get their icon size, and the remove button uses the larger size.
		asset.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);

		int assetSizeDimenId;

			if (asset.getId() == R.id.remove_collection_button) {
				assetSizeDimenId = R.dimen.row_icon_size_larger;
			} else {
				assetSizeDimenId = R.dimen.row_icon_size;
			}

		int assetSizeInPixels = mPageView
				.tabActivity()
				.getResources()
				.getDimensionPixelSize(assetSizeDimenId);

		ViewGroup.LayoutParams assetLayoutParams = asset.getLayoutParams();

		assetLayoutParams.width = (isVisible ? assetSizeInPixels : 0);
		asset.setLayoutParams(assetLayoutParams);
	}
}
