/*
 * Supplies the taxonomy pager with one page per TaxonomyControllerState, in declaration order. It
 * builds a grid page for the journal list state and a list page for every other state, and each
 * page view serves as its own key object.
 */
package com.dorvotro.view.taxonomy;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.dorvotro.controller.ControllerState;
import com.dorvotro.controller.TaxonomyController;
import com.dorvotro.controller.TaxonomyControllerState;

public class TaxonomyTierPagerAdapter extends PagerAdapter {
    private final TaxonomyTabSubview mTaxonomyView;

    public TaxonomyTierPagerAdapter(final TaxonomyTabSubview taxonomyView) {
        mTaxonomyView = taxonomyView;
    }

    @Override
    public int getCount() {
        return TaxonomyControllerState.values().length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself, so an identity check is enough to match a
        // view to its key.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // position is a state ordinal in the range 0 to getCount() - 1.
        TaxonomyControllerState taxonomyControllerState = TaxonomyControllerState.values()[position];
        AbstractTaxonomyTierPage pageView;
        if (taxonomyControllerState == TaxonomyControllerState.JOURNAL_LIST) {
            pageView = new TaxonomyTierGridPage(mTaxonomyView, position);
        } else {
            pageView = new TaxonomyTierListPage(mTaxonomyView, position);
        }

        // The other pages are initialized later, when TaxonomyTabSubview moves to them through
        // goToPageForTaxonomyState.
        ControllerState<TaxonomyControllerState> taxonomyState = TaxonomyController.get().state();
        if (taxonomyControllerState == taxonomyState.enumState) {
            // Only the page matching the current state is initialized here.
            pageView.init(taxonomyState);
        }
        container.addView(pageView);
        return pageView;
    }
}
