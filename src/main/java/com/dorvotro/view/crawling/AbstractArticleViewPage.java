package com.dorvotro.view.crawling;

import android.widget.FrameLayout;

import com.dorvotro.controller.LibraryController;
import com.dorvotro.controller.LibraryControllerState;
import com.dorvotro.models.core.journal.Article;
import com.dorvotro.models.crawling.ArticleNavigator;
import com.dorvotro.view.activities.LoadStateListener;
import com.dorvotro.view.widgets.IsPageViewForState;

/**
 * This abstract class represents the groundworks for the way that the {@link ArticleViewingActivity}
 * renders information.
 */
public abstract class AbstractArticleViewPage extends FrameLayout implements IsPageViewForState<LibraryControllerState>,
        LoadStateListener {

    private final ArticleViewingActivity mActivity;

    public AbstractArticleViewPage(ArticleViewingActivity activity) {
        super(activity);

        mActivity = activity;
    }

    /**
     * @return the activity this page is included in.
     */
    protected ArticleViewingActivity getActivity() {
        return this.mActivity;
    }

    /**
     * Tears down the current layout and calls {@link #init()} again.
     */
    void initOrReinit() {
        // Additional cleanup if necessary
        this.onDestroy();

        // Clearing first leaves init an empty layout; otherwise old children would stay alongside
        // whatever init adds.
        this.removeAllViews();
        this.init();
    }

    /**
     * Delegates the request to the {@link #mActivity}.
     */
    public Article getArticle() {
        return this.mActivity.getArticle();
    }

    /**
     * Used to initialise the page before it's supposed to appear.
     */
    protected abstract void init();

    /**
     * Handles back presses in some way.
     *
     * @return true if this consumes the back press.
     */
    protected boolean onBackPressed() {
        // By default the back press is not consumed and passes on to the caller.
        return false;
    }

    /**
     * Cleanup method
     */
    protected abstract void onDestroy();

    /**
     * Used to finish initialising the page once ready to be shown.
     */
    protected void onResume() {

    }

    /**
     * @return whether the article navigation buttons are shown in the menu.
     */
    protected boolean showNavButtonsInMenu() {
        return true;
    }

    /**
     * @return the navigator for this entire swipable collection of articles.
     */
    public ArticleNavigator navigator() {
        // The navigator comes from LibraryController, so every page shares the same one rather
        // than holding its own.
        return LibraryController.get().articleNavigator();
    }

}
