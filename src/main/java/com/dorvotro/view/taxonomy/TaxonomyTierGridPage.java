/*
 * Pager page that lays out taxonomy entries in a grid, with column width and spacing taken from
 * dimension resources, as many columns as fit, and padding on the top edge only.
 */
package com.dorvotro.view.taxonomy;

import android.widget.GridView;

import com.dorvotro.R;

public class TaxonomyTierGridPage extends AbstractTaxonomyTierPage {

    public TaxonomyTierGridPage(TaxonomyTabSubview parent, int position) {
        super(parent, position, new GridView(parent.tabActivity()));

        GridView gridView = (GridView) adapterView();

        int columnWidth = this.getResources().getDimensionPixelSize(R.dimen.journal_grid__column_width);
        int horizontalSpacing = this.getResources().getDimensionPixelSize(R.dimen.journal_grid__horizontal_spacing);
        int verticalSpacing = this.getResources().getDimensionPixelSize(R.dimen.journal_grid__vertical_spacing);
        gridView.setColumnWidth(columnWidth);
        gridView.setHorizontalSpacing(horizontalSpacing);
        gridView.setVerticalSpacing(verticalSpacing);
        // AUTO_FIT derives the column count from the set column width and horizontal spacing, so
        // wider screens get more columns.
        gridView.setNumColumns(GridView.AUTO_FIT);
        gridView.setPadding(0, getResources().getDimensionPixelSize(R.dimen.article_interstitial_padding_div_2), 0, 0);
    }

}
