/*
 * Pager page that shows taxonomy entries as a vertical list, with dividers removed by giving them
 * zero height.
 */
package com.dorvotro.view.taxonomy;

import android.widget.ListView;

public class TaxonomyTierListPage extends AbstractTaxonomyTierPage {

    public TaxonomyTierListPage(TaxonomyTabSubview parent, int position) {
        super(parent, position, new ListView(parent.tabActivity()));
        ListView listView = (ListView) adapterView();
        listView.setDividerHeight(0);
    }
}
