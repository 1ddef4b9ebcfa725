/*
 * Builds one page of the table-of-contents pager: a full-size ListView whose adapter is chosen by
 * the page's TocControllerState (issues, an issue's articles, or related journals), with row taps
 * routed to TocController actions. It also keeps the list content visually anchored while the
 * header above it, made of the activity's journal-info and filter-button holders, changes height.
 * Visible row tops are saved in a map, and when the header grows or shrinks (on scroll idle, on
 * page entry, or when a new issue's articles are shown) the list is scrolled by the matching pixel
 * delta through a flagged scroll that the saving logic ignores.
 */
package com.dorvotro.view.toc;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.UiThread;

import com.dorvotro.R;
import com.dorvotro.controller.ControllerState;
import com.dorvotro.controller.LibraryController;
import com.dorvotro.controller.LoadState;
import com.dorvotro.controller.TocController;
import com.dorvotro.controller.TocControllerState;
import com.dorvotro.models.core.journal.Issue;
import com.dorvotro.models.core.journal.IssueId;
import com.dorvotro.models.core.taxonomy.AbstractLibraryTaxonomyNode;
import com.dorvotro.utils.AndroidViewUtils;
import com.dorvotro.view.widgets.HasSubviews;
import com.dorvotro.view.widgets.IsPageViewForState;

import java.util.HashMap;
import java.util.Map;

class TocPageView extends RelativeLayout implements HasSubviews, IsPageViewForState<TocControllerState> {
    private final TocControllerState mTocState;
    private final TocActivity mTocActivity;
    private final ListView mListView;
    /**
     * True only while doManualInstantScroll runs, so scroll callbacks caused by code-driven
     * scrolls do not overwrite saved row positions.
     */
    private boolean mManuallyScrolling = false;
    /**
     * True from the first non-idle scroll state until the list settles back to idle, or until the
     * page is left.
     */
    private boolean mIsTouchOrFlingScrolling = false;
    /**
     * Issue whose articles the adapter was last built for; compared on page entry to decide
     * whether to rebuild the adapter and reset the scroll offset.
     */
    private IssueId mLastIssueIdIfThisIsForListOfArticles = IssueId.NULL;

    /**
     * Adapter position mapped to that row's top in pixels, refilled from scratch by each
     * saveScrollPositions call.
     */
    private final Map<Integer, Integer> mLastPositions = new HashMap<>();
    /**
     * Header height recorded when the page was left, compared on re-entry to find how far the
     * header changed meanwhile.
     */
    private int mLastHeaderHeight;
    final int mMinJournalInfoHeight = AndroidViewUtils.pixelSizeFromDimenId(R.dimen.toc_activity_journal_info_min_height);
    final int mMaxJournalInfoHeight = AndroidViewUtils.pixelSizeFromDimenId(R.dimen.toc_activity_journal_info_max_height);
    final int mMinTabHeight = 0;
    /**
     * The filter tab snaps between zero and this height when scrolling stops.
     */
    final int mMaxTabHeight = AndroidViewUtils.pixelSizeFromDimenId(R.dimen.collection_list_item_height);

    public TocPageView(TocActivity tocActivity, TocControllerState tocState) {
        super(tocActivity);

        this.mTocActivity = tocActivity;
        this.mTocState = tocState;

        this.mListView = new ListView(tocActivity);
        mListView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mListView.setAdapter(newAdapterForState(tocState));
        mListView.setDividerHeight(0);
        mListView.setSelector(android.R.color.transparent);
        addView(mListView);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Padding rows at the ends are ignored; other positions are shifted down by one so
                // index 0 is the first real row after the leading padding row.
                if (!listAdapter().isFirstOrLastPaddingRow(position))
                    onListItemClick(view, position-1);
            }
        });

        mListView.setOnScrollListener( new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // When the list settles, the filter tab snaps fully open or closed and the list is
                // scrolled by the value returned, so rows keep their place on screen.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    int delta = (int)TocPageView.this.expandOrContractTabView();
                    // Cleared before the code-driven scroll so onScroll does not record positions
                    // mid-adjustment.
                    mIsTouchOrFlingScrolling = false;
                    doManualInstantScroll(delta);
                    saveScrollPositions();
                } else {
                    mIsTouchOrFlingScrolling = true;
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Positions are recorded only for user-driven scrolling, never for the scrolls
                // this class issues itself.
                if (!mManuallyScrolling && mIsTouchOrFlingScrolling)
                    saveScrollPositions();
            }
        });

        // Seeds the height baseline so the first onPageChange(true) compares against the header as
        // it was at construction.
        saveLastHeaderHeight();
    }

    private AbstractTocListAdapter listAdapter() {
        return (AbstractTocListAdapter)mListView.getAdapter();
    }

    @UiThread
    private void onListItemClick(View view, int index) {
        // Global controller state, checked so a tap on a loading or error row reloads only when
        // this page's own list is the one whose load failed.
        ControllerState state = TocController.get().state();
        switch (mTocState) {
            case ISSUE_LIST:
                if (listAdapter().isPositionForLoadingMoreOrErrorRow(index)) {
                    if (state.enumState == TocControllerState.ISSUE_LIST && state.loadState == LoadState.LOAD_FAILED)
                        LibraryController.get().actions().reloadAnyFailedFetchers();
                } else {
                    // The index is already shifted past the padding row, so it maps directly into
                    // the current issues page.
                    Issue selectedIssue = TocController.get().issuesPage().get(index);
                    TocController.get().actions().chooseIssue(selectedIssue);
                    onListContentsChanged();
                }
                break;
            case ISSUE_ARTICLE_LIST:
                // Embargo header and mark-unread rows are not articles, so taps on them do
                // nothing; other rows go to the adapter with the tapped view.
                if (listAdapter().isPositionForLoadingMoreOrErrorRow(index)) {
                    if (state.enumState == TocControllerState.ISSUE_ARTICLE_LIST && state.loadState == LoadState.LOAD_FAILED)
                        LibraryController.get().actions().reloadAnyFailedFetchers();
                } else if(!((TocListOfArticlesAdapter)listAdapter()).isPositionForEmbargoHeaderOrMarkUnreadRow(index)){
                    ((TocListOfArticlesAdapter)listAdapter()).onArticleRowClicked(view);
                }
                break;
            case RELATED_JOURNALS:
                // No loading or padding check here: this adapter never reports loading or error
                // rows, so every index maps into nodesContainingJournal.
                AbstractLibraryTaxonomyNode selectedNode = TocController.get().nodesContainingJournal().get(index);
                TocController.get().actions().showJournalInLibrary(selectedNode);
                break;
        }
    }

    @UiThread
    private void doManualInstantScroll(int delta) {
        // The flag brackets the scroll so any onScroll fired while scrollListBy runs skips saving
        // positions.
        mManuallyScrolling = true;
        mListView.scrollListBy(delta);
        mManuallyScrolling = false;
    }

    @UiThread
    private void doInstantScrollToTopOfList() {
        mManuallyScrolling = false;
    }

    private int maxHeaderHeight() {
        // Fully expanded header: journal info at its maximum plus the filter tab at its maximum.
        return (mMaxJournalInfoHeight + mMaxTabHeight);
    }

    private int getHeaderHeight() {
        // Heights come from the two holders' layout params, i.e. the heights set on them, not
        // measured sizes.
        View journalInfoHolder = mTocActivity.findViewById(R.id.journal_info_holder);
        View filterButtonHolder = mTocActivity.findViewById(R.id.filter_button_holder);
        return journalInfoHolder.getLayoutParams().height + filterButtonHolder.getLayoutParams().height;
    }

    @UiThread
    void onPageChange(boolean onPage) {
        if (onPage) {
            // On entering the articles page the filter tab is forced fully open before heights are
            // compared.
            if (mTocState == TocControllerState.ISSUE_ARTICLE_LIST) {
                View filtersView = mTocActivity.findViewById(R.id.filter_button_holder);
                this.setParamHeight(filtersView, filtersView.getLayoutParams(), mMaxTabHeight);

                IssueId chosenIssueId = TocController.get().chosenIssueId();
                // A null or different chosen issue means a fresh article list: the adapter is
                // replaced and, after the next layout, the list is scrolled by how far the header
                // is below its maximum, e.g. a 300 px maximum and a 250 px header give a 50 px
                // scroll.
                if (IssueId.isNull(chosenIssueId) || !mLastIssueIdIfThisIsForListOfArticles.equals(chosenIssueId)) {
                    int headerHeight = getHeaderHeight();
                    int hideHeaderHeight = maxHeaderHeight() - headerHeight;
                    int heightToShrink = hideHeaderHeight;
                    final int delta = heightToShrink;
                    mListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // One-shot listener: removed first so later layouts do not repeat the
                            // scroll.
                            mListView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                            // Positions are captured before and after the scroll so the saved
                            // baseline reflects the adjusted list.
                            saveScrollPositions();
                            doManualInstantScroll(delta);
                            saveScrollPositions();
                        }
                    });
                    mListView.setAdapter(new TocListOfArticlesAdapter(this));
                    // A null id is not recorded, so returning with no issue chosen rebuilds again
                    // next time.
                    if (IssueId.isNotNull(chosenIssueId)) {
                        mLastIssueIdIfThisIsForListOfArticles = chosenIssueId;
                    }
                    // Returns early; the header-baseline comparison below applies only when the
                    // list was kept.
                    return;
                }
            }
            int headerHeight = getHeaderHeight();
            // Positive when the header grew while the page was away; e.g. 200 px on leaving and
            // 240 px now scrolls the list by -40.
            int heightToShrink = headerHeight - mLastHeaderHeight;

            if (heightToShrink != 0) {
                // by "saving", we mean, mark the current spot as the base for calculating deltas for our custom scroll anchor logic.
                saveScrollPositions();
                doManualInstantScroll(-heightToShrink);
                Log.e("", "" + calcScrollDelta());
            }
            saveScrollPositions();
        } else {
            // Leaving the page: any gesture in progress is dropped and the current header height
            // and row tops become the baseline for the return.
            mIsTouchOrFlingScrolling = false;
            saveLastHeaderHeight();
            saveScrollPositions();
        }
    }

    private void saveLastHeaderHeight() {
        mLastHeaderHeight = getHeaderHeight();
    }

    private float expandOrContractTabView() {

        View filtersView = mTocActivity.findViewById(R.id.filter_button_holder);
        ViewGroup.LayoutParams params = filtersView.getLayoutParams();
        float height = params.height;

        // Snaps to whichever end the height is closer to: with a maximum of 101, mid is 50, so 51
        // opens to 101 and 50 closes to 0. The negated change is returned, e.g. growing from 60 to
        // 101 returns -41, which the scroll listener uses as the scroll amount.
        int mid = mMaxTabHeight / 2;
        int goal = (height > mid) ? mMaxTabHeight : mMinTabHeight;
        float delta = goal - height;

        this.setParamHeight(filtersView, params, goal);

        return -delta;
    }

    private void setParamHeight(View view, ViewGroup.LayoutParams params, int height) {
        // The params are set back through setLayoutParams so the view takes the new height on the
        // next layout pass.
        params.height = height;
        view.setLayoutParams(params);
    }

    private float resizeView(View view, int min, int max, float delta) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        float height = params.height;
        if (delta < 0) {
            float dp = Math.abs(delta);
            float aboveMinimum = height - min;
            if (aboveMinimum > 0) {
                float belowMax = 0;
                if (dp > aboveMinimum) {
                    belowMax = dp - aboveMinimum;
                }
                this.setParamHeight(view, params, (int)Math.max((height - dp), min));
                return -belowMax;
            }
            return delta;
        } else if (delta > 0){
            float belowMax = max - height;
            if (belowMax > 0) {
                float aboveMinimum = 0;
                if (delta > belowMax) {
                    aboveMinimum = delta - belowMax;
                }
                this.setParamHeight(view, params, (int)Math.min(height + delta, max));
                return aboveMinimum;
            }
            return delta;
        }
        return 0;
    }

    private int calcScrollDelta() {
        // Returns how far the first visible row that was also present at the last save has moved
        // since then, or 0 when no row overlaps.
        for (int i = 0; i < mListView.getChildCount(); i++) {
            View v = mListView.getChildAt(i);
            int position = mListView.getPositionForView(v);

            if (mLastPositions.containsKey(position)) {
                int lastTop = mLastPositions.get(position);
                return v.getTop() - lastTop;
            }
        }
        return 0;
    }

    @UiThread
    private void saveScrollPositions() {
        // Cleared first so rows scrolled out of view since the last save leave no stale entries.
        mLastPositions.clear();
        for (int i = 0; i < mListView.getChildCount(); i++) {
            View v = mListView.getChildAt(i);
            int position = mListView.getPositionForView(v);
            int top = v.getTop();

            mLastPositions.put(position, top);
        }
    }

    @UiThread
    private AbstractTocListAdapter newAdapterForState(TocControllerState state) {
        // The adapter type follows the page state one-to-one.
        switch (state) {
            case ISSUE_LIST:
                return new TocListOfIssuesAdapter(this);
            case ISSUE_ARTICLE_LIST:
                return new TocListOfArticlesAdapter(this);
            case RELATED_JOURNALS:
                return new TocRelatedJournalAdapter(this);
        }
        return null;
    }

    void onListContentsChanged() {
        listAdapter().notifyDataSetChanged();
    }

    @Override
    public TocControllerState state() {
        return mTocState;
    }

    @Override
    public int pagePosition() {
        // The page index is the enum ordinal, so pager order follows the declaration order of
        // TocControllerState.
        return mTocState.ordinal();
    }

    TocActivity tocActivity() {
        return mTocActivity;
    }

    ListView listView() {
        return mListView;
    }

    void onFirstPageOfArticlesLoaded(IssueId chosenIssueId) {
        // Recording the id here means the next onPageChange(true) for the same issue keeps the
        // current adapter and scroll instead of rebuilding.
        mLastIssueIdIfThisIsForListOfArticles = chosenIssueId;
    }
}
