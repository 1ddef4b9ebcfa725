/*
 * Wraps a subclass's rows with one padding row before and after them: getCount adds two, and
 * getItem and getView map positions 1..n onto the subclass's zero-based indexes while serving both
 * ends with padding views. The top padding row takes the full header height. The bottom one is
 * sized from the TocPageView's journal-info and tab heights and the rows currently on screen.
 * Padding views are recognized for reuse by a shared tag object.
 */
package com.dorvotro.view.toc;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.dorvotro.R;
import com.dorvotro.controller.TocController;
import com.dorvotro.models.core.journal.Issue;
import com.dorvotro.utils.AndroidViewUtils;

/**
 * Base adapter for listviews in dynamic view pager.  This implements the padding rows
 * at the top and bottom of the list.
 */
abstract class AbstractTocListAdapter extends BaseAdapter {
    protected final TocPageView mPageView;

    AbstractTocListAdapter(TocPageView pageView) {
        mPageView = pageView;
    }

    protected final Context context() {
        return mPageView.tocActivity();
    }

    protected final TocActivity tocActivity() {
        return mPageView.tocActivity();
    }

    private ListView listView() {
        return mPageView.listView();
    }

    public final Issue getDisplayedIssue() {
        return TocController.get().chosenIssue();
    }

    protected View newGenericRow(final View recycledView) {
        View gridviewButton = recycledView;

        // A recycled view is reused only if it is a generic button; otherwise a new button with
        // empty text is built.
        if (gridviewButton == null || !AndroidViewUtils.isGenericButton(gridviewButton)) {
            gridviewButton = AndroidViewUtils.newButton(tocActivity(), "", null, null);
        }

        // Layout params are set on every call, reused views included, so each row gets the fixed
        // item height.
        int height = gridviewButton.getResources().getDimensionPixelSize(R.dimen.collection_list_item_height);
        AbsListView.LayoutParams lp =
                new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT,
                        height);
        gridviewButton.setLayoutParams(lp);
        return gridviewButton;
    }

    /**
     * Matched by identity, so only views tagged here count as padding rows; getItem also returns
     * this object for both padding positions.
     */
    private static final Object PADDING_ROW_TAG = new Object();

    private static boolean isPaddingRow(View view) {
        return view != null && view.getTag() == PADDING_ROW_TAG;
    }

    protected View newPaddingRow(int position, View recycledView) {
        View retval;

        if (isPaddingRow(recycledView)) {
            retval = recycledView;
        }
        else {
            retval = new RelativeLayout(tocActivity());
            retval.setTag(PADDING_ROW_TAG);
        }

        // The bottom row keeps height 0 unless the first visible child is a padding row.
        int height = 0;
        if (position == 0) {
            height = AndroidViewUtils.pixelSizeFromDimenId(R.dimen.toc_activity_total_header_height);
        }
        else if (isPaddingRow(listView().getChildAt(0))) {
            // Identify the difference between the current height of list items and the max height.
            final int currentHeight = listView().getMeasuredHeight();
            final int maxHeight = mPageView.mMaxJournalInfoHeight + mPageView.mMaxTabHeight;
            final int minHeight = mPageView.mMinJournalInfoHeight + mPageView.mMinTabHeight;
            final int maxMinDiff = maxHeight - minHeight;
            // Example: a measured list height of 1000 with max heights summing to 300 and min
            // heights to 100 gives a difference of 200, so fullListHeight is 1200.
            final int fullListHeight = currentHeight + maxMinDiff;

            /**
             * Loop through the visible children and sum their measured heights.
             * Only views whose position is before the bottom padding row are counted.
             */
            int childrenHeightSum = 0;
            for (int i = 0; i < listView().getChildCount(); i++) {
                View childView = listView().getChildAt(i);
                int position2 = listView().getPositionForView(childView);
                if (position2  < getCount() - 1) {
                    childrenHeightSum += childView.getMeasuredHeight();
                }
            }

            // Continuing the example, counted rows summing to 900 give a bottom padding of 300; a
            // sum of 1200 or more leaves it at 0.
            if (childrenHeightSum < fullListHeight) {
                height = fullListHeight - childrenHeightSum;
            }
        }

        retval.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        return retval;
    }

    protected abstract int getCount_protected();

    @Override
    public final int getCount() {
        // Example: 5 subclass items give 7 rows, with positions 0 and 6 as padding.
        return getCount_protected() + 2;
    }

    boolean isFirstOrLastPaddingRow(int position) {
        return position == 0 || position == getCount() - 1;
    }

    protected abstract boolean isPositionForLoadingMoreOrErrorRow(int position);

    protected abstract Object getItem_protected(int position);

    @Override
    public final Object getItem(int position) {
        if (isFirstOrLastPaddingRow(position)) {
            return PADDING_ROW_TAG;
        }
        else {
            // Shifts past the top padding row, so position 1 maps to subclass index 0.
            return getItem_protected(position - 1);
        }
    }

    @Override
    public final long getItemId(int position) {
        // IDs are plain adapter positions, padding rows included, so an ID follows the position
        // rather than the item.
        return position;
    }

    protected abstract View getView_protected(int position, View convertView, ViewGroup parent);

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        if (isFirstOrLastPaddingRow(position)) {
            return newPaddingRow(position, convertView);
        }
        else {
            // Same one-step shift as getItem, so subclasses never see the padding positions.
            return getView_protected(position - 1, convertView, parent);
        }
    }
}
