/*
 * Feeds the related-journals page of TocPageView: one generic row per taxonomy node returned by
 * TocController.nodesContainingJournal(), with the node's title as the row's button text.
 */
package com.dorvotro.view.toc;

import android.view.View;
import android.view.ViewGroup;

import com.dorvotro.controller.TocController;
import com.dorvotro.models.core.taxonomy.LibraryTaxonomyNodeWithJournals;
import com.dorvotro.utils.AndroidViewUtils;

class TocRelatedJournalAdapter extends AbstractTocListAdapter {
    TocRelatedJournalAdapter(TocPageView tocPageView) {
        super(tocPageView);
    }

    @Override
    protected boolean isPositionForLoadingMoreOrErrorRow(int pos) {
        // This list never has loading or error rows, so every position is a data row.
        return false;
    }

    @Override
    public int getCount_protected() {
        return TocController.get().nodesContainingJournal().size();
    }

    @Override
    public Object getItem_protected(int position) {
        return TocController.get().nodesContainingJournal().get(position);
    }

    @Override
    public View getView_protected(int position, View convertView, ViewGroup parent) {
        // The row comes from newGenericRow given the recycled view, then only its button text is
        // set.
        convertView = newGenericRow(convertView);
        LibraryTaxonomyNodeWithJournals rowData = (LibraryTaxonomyNodeWithJournals) getItem_protected(position);

        AndroidViewUtils.setButtonText(convertView, rowData.title());
        return convertView;
    }
}
