package com.dorvotro.view.collection;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;

/**
 * Base of the My Articles list adapters (collections, collection items, and the collections
 * dialog). Row ids are positions.
 */
public abstract class AbstractMyArticlesListAdapter extends BaseAdapter {
    private static final float GREYED_OUT_ALPHA = 0.4f;

    private final Context mContext;

    AbstractMyArticlesListAdapter(Context context) {
        mContext = context;
    }

    protected Context getAndroidContext() {
        return mContext;
    }

    /**
     * Redraws the rows from the current data.
     */
    void onUiUpdateNeeded() {
        notifyDataSetChanged();
    }

    /**
     * A row that is not enabled is drawn faded.
     */
    protected void greyOutViewIfNeeded(View view, int position) {
        view.setAlpha(isEnabled(position) ? 1f : GREYED_OUT_ALPHA);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    protected abstract void onEditStateChange();
}
