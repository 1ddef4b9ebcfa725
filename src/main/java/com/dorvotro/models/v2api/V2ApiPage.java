/*
 * Generic base for one fetched page of items with typed ids and the cursor for the next page. It
 * substitutes an empty list and the NULL cursor for null arguments, so the getters never see null.
 */
package com.dorvotro.models.v2api;

import com.dorvotro.models.v2api.urlparams.V2ApiPaginationCursor;
import com.dorvotro.utils.ids.HasTypedId;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public abstract class V2ApiPage<T_PageItem extends HasTypedId<?>> implements V2ApiFetchedModel, Serializable {
    private final List<T_PageItem> mItems;
    private final V2ApiPaginationCursor mCursor;

    protected V2ApiPage(List<T_PageItem> items, V2ApiPaginationCursor cursor) {
        // A non-null list is kept as given, not copied.
        mItems = items == null ? new ArrayList<T_PageItem>() : items;
        mCursor = cursor == null ? V2ApiPaginationCursor.NULL : cursor;
    }
    private V2ApiPage() {
        mItems = new ArrayList<>();
        mCursor = V2ApiPaginationCursor.NULL;
    }

    //region getters
    public V2ApiPaginationCursor cursor() {return mCursor;}
    public boolean isEmpty() {
        return mItems.isEmpty();
    }
    /**
     * More items remain only when this page has items and the cursor is not NULL; an empty page
     * reports false even with a cursor.
     */
    public boolean hasMoreItemsThatNeedFetching() {
        return mItems.size() > 0 && !mCursor.isNull();
    }

    public int count() {return mItems.size();}

    /**
     * Returns null for any index outside 0 to count minus 1 instead of throwing.
     */
    @Nullable
    public T_PageItem get(int index) {
        if (mItems.size() > 0) {
            if (index >= 0 && index < mItems.size()) {
                return mItems.get(index);
            } else {return null;}
        } else {return null;}
    }

    /**
     * Returns the backing list itself, so changes made by the caller change this page.
     */
    public List<T_PageItem> rawItems() {
        return mItems;
    }
    public int indexOf(T_PageItem item) {return mItems.indexOf(item);}
    //endregion getters


}
