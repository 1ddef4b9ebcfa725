/*
 * Presents CollectionManager's collections as a list, keeping a sorted snapshot of their ids and a
 * set of selected ids. onUiUpdateNeeded rebuilds the snapshot from the manager and then lets the
 * base class refresh, so getCount and getItem reflect the manager only as of the last rebuild.
 * Selection is stored by document id and survives rebuilds. selectAll and clearSelected trigger a
 * rebuild, while setCollectionSelected updates only the given checkbox.
 */
package com.dorvotro.view.collection;

import android.content.Context;
import android.widget.CheckBox;

import com.dorvotro.models.collection.AbstractCollection;
import com.dorvotro.models.collection.CollectionManager;
import com.dorvotro.models.collection.ShallowCollection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This adapter is responsible for updating a list with the collection managers collections.
 */
abstract class AbstractListOfCollectionsAdapter extends AbstractMyArticlesListAdapter
{
    /**
     * Id snapshot in display order; getItem maps a row index to an id here and resolves it through
     * the manager.
     */
    private final List<String> mSortedIds = new ArrayList<String>();
    /**
     * Selected ids. preselectCollection adds ids without checking them, so this set may hold ids
     * that are not in the snapshot.
     */
    private final Set<String> mSelected = new HashSet<String>();

    @Override
    void onUiUpdateNeeded()
    {

        // Update the cached ids
        mSortedIds.clear();
        final CollectionManager mngr = CollectionManager.get();
        for (AbstractCollection collection : mngr)
        {
            mSortedIds.add(collection.getDocumentId());
        }

        // Sort the cached ids by name where the COUCH_GENERAL_COLLECTION_ID is always first
        Collections.sort(mSortedIds, new Comparator<String>() {
            @Override
            public int compare(final String lhsId, final String rhsId) {
                // The general collection sorts before every other one; the rest compare by name
                // ignoring case, so names ordered [B, general, a] become [general, a, B].
                if (lhsId.equals(AbstractCollection.COUCH_GENERAL_COLLECTION_ID)) {
                    return -1;
                } else if (rhsId.equals(AbstractCollection.COUCH_GENERAL_COLLECTION_ID)) {
                    return 1;
                } else {
                    return mngr.getCollectionById(lhsId).getName().compareToIgnoreCase(
                            mngr.getCollectionById(rhsId).getName());
                }
            }
        });
        // The base refresh runs after the snapshot is rebuilt and sorted, so the list reads the
        // new order.
        super.onUiUpdateNeeded();
    }

    protected void clearSelected()
    {
        mSelected.clear();
        onUiUpdateNeeded();
    }

    // Constructor
    AbstractListOfCollectionsAdapter(Context context)
    {
        super(context);
    }

    @Override
    public final int getCount() {
        return mSortedIds.size();
    }

    @Override
    public final AbstractCollection getItem(final int index)
    {
        // An out-of-range index returns ShallowCollection.NULL instead of throwing.
        return (0 <= index && index < getCount()) ?
                CollectionManager.get().getCollectionById(mSortedIds.get(index)) :
                ShallowCollection.NULL;
    }

    @Override
    public final boolean isEmpty() {
        return mSortedIds.isEmpty();
    }

    public final boolean oneOrMoreCollectionsSelected()
    {
        return mSelected.size() > 0;
    }

    public final Set<String> selectedCollections()
    {
        // Returns the live set, so changes made by a caller alter this adapter's selection.
        return mSelected;
    }

    public void preselectCollection(final String id)
    {
        // Only records the id and does not refresh the list.
        mSelected.add(id);
    }

    /**
     * The selection set is always updated; a null checkbox just skips the visual toggle.
     */
    public void setCollectionSelected(final CheckBox checkBox, final String collectionDocId, final boolean isSelected)
    {
        if (isSelected)
        {
            mSelected.add(collectionDocId);
            if (checkBox != null)
            {
                checkBox.setChecked(true);
            }
        }
        else {
            mSelected.remove(collectionDocId);
            if (checkBox != null)
            {
                checkBox.setChecked(false);
            }
        }
    }

    public final void selectAll()
    {
        // Selects only the ids in the current snapshot.
        for(final String docId : mSortedIds)
        {
            mSelected.add(docId);
        }
        onUiUpdateNeeded();
    }

    protected final boolean isCollectionSelected(final String docId)
    {
        return mSelected.contains(docId);
    }
}
