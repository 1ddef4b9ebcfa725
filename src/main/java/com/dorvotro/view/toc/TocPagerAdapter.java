/*
 * Makes a new page view each time the pager asks for a position and removes it when the pager
 * drops it. The returned object is the view itself, so isViewFromObject compares by identity.
 */
package com.dorvotro.view.toc;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.dorvotro.controller.TocControllerState;

/**
 * One TocPageView per tab of the table of contents (issues, articles, related journals), where
 * position equals the TocControllerState ordinal.
 */
class TocPagerAdapter extends PagerAdapter {
    private final TocActivity mTocActivity;

    TocPagerAdapter(TocActivity tocActivity) {
        mTocActivity = tocActivity;
    }

    @Override
    public int getCount() {
        return TocControllerState.tabCount();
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
        // The position indexes values() directly, so tabCount() must not exceed the number of
        // states.
        TocPageView pageView = new TocPageView(mTocActivity, TocControllerState.values()[position]);
        container.addView(pageView);
        return pageView;
    }
}
