package com.dorvotro.view.crawling;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.dorvotro.controller.LibraryController;
import com.dorvotro.controller.LibraryControllerState;

/**
 * The two pages of an article: the interstitial page (title, authors, abstract, access state) at
 * position 0 and the resolved article (PDF or web page) at position 1. A page is filled when it is
 * created only if the controller is in its state; ArticleViewingActivity.switchState fills it
 * otherwise.
 */
class ArticleViewPagerAdapter extends PagerAdapter {
    private static final int INTERSTITIAL_PAGE = 0;

    private final ArticleViewingActivity mActivity;

    ArticleViewPagerAdapter(ArticleViewingActivity activity) {
        mActivity = activity;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        final AbstractArticleViewPage page = (AbstractArticleViewPage) object;
        page.onDestroy();
        container.removeView(page);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final AbstractArticleViewPage page = (position == INTERSTITIAL_PAGE) ?
                new ArticleInterstitialPage(mActivity) :
                new ArticleResolutionPage(mActivity);
        container.addView(page);

        final boolean onInterstitial =
                LibraryController.get().state().enumState == LibraryControllerState.ARTICLE_INTERSTITIAL_SCREEN;
        if ((position == INTERSTITIAL_PAGE) == onInterstitial) {
            page.init();
        }
        return page;
    }
}
