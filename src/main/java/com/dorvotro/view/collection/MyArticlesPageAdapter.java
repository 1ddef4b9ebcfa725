package com.dorvotro.view.collection;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.dorvotro.controller.ControllerState;
import com.dorvotro.controller.MyArticlesController;
import com.dorvotro.controller.MyArticlesControllerState;

/**
 * One page per MyArticlesControllerState, where position equals the state's ordinal: the list of
 * collections, then the items of the chosen collection.
 */
public class MyArticlesPageAdapter extends PagerAdapter {
    private final MyArticlesTabSubview mTabSubview;

    public MyArticlesPageAdapter(MyArticlesTabSubview tabSubview) {
        mTabSubview = tabSubview;
    }

    @Override
    public int getCount() {
        return MyArticlesControllerState.values().length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final MyArticlesControllerState pageState = MyArticlesControllerState.values()[position];
        final AbstractMyArticlesRelatedPage page;
        if (pageState == MyArticlesControllerState.LIST_OF_COLLECTIONS) {
            page = new MyArticlesListOfCollectionsPage(mTabSubview, position);
        } else {
            page = new MyArticlesListOfCollectionItemsPage(mTabSubview, position);
        }
        container.addView(page);

        // Only the page of the current state is initialized here; the others when it is reached.
        final ControllerState<MyArticlesControllerState> state = MyArticlesController.get().state();
        if (state.enumState == pageState) {
            page.init(state);
        }
        return page;
    }
}
