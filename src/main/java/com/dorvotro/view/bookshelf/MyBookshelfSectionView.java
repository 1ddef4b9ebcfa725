/*
 * Shows one bookshelf section as a vertical stack: a title bar with an editable title, page
 * indicator and two side bars, above a ScrollView whose rows are built lazily. initRows must run
 * before the row methods work, since it creates mRowHolder with one MyBookshelfRowView per model
 * row; until then refresh and saveSectionTitle do nothing. refresh pushes model changes into the
 * title and every row, and resets title spacing and minimum height when editing starts or stops.
 * Title edits go back to the model when the title loses focus or Enter is pressed. While a journal
 * is dragged, the ScrollView scrolls only through the edge auto-scroll in onDragLocation, and for
 * 500 ms after a drop it does not scroll at all.
 */
package com.dorvotro.view.bookshelf;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Display;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.viewpager.widget.ViewPager;

import com.dorvotro.R;
import com.dorvotro.controller.TocController;
import com.dorvotro.controller.TocControllerState;
import com.dorvotro.models.bookshelf.AbstractBookshelfTitle;
import com.dorvotro.models.bookshelf.BookshelfManager;
import com.dorvotro.models.bookshelf.BookshelfSection;
import com.dorvotro.models.core.journal.JournalId;
import com.dorvotro.utils.AndroidViewUtils;
import com.dorvotro.utils.DeviceOrientation;
import com.dorvotro.utils.Pair;
import com.dorvotro.utils.PojoUtils;

public class MyBookshelfSectionView extends LinearLayout implements MyBookshelfResizable {

    // =====================
    // ===== Constants =====
    // =====================

    private static final int[] BACKGROUND_COLORS = new int[] { -8156741, -1845365, -7815050, -2653296 };

    // =========================
    // ===== Constructors ======
    // =========================

    public MyBookshelfSectionView(MyBookshelfTabSubview parent, int sectionIndex) {
        super(parent.tabActivity());

        // ViewPager layout params with both dimensions MATCH_PARENT, so the section fills the
        // whole page it is placed on.
        ViewPager.LayoutParams params = new ViewPager.LayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        setLayoutParams(params);

        setOrientation(LinearLayout.VERTICAL);
        // Both computeScroll, which drives fling and smooth-scroll animation steps, and scrollTo
        // are gated by allowScroll. This blocks user and programmatic scrolling alike while a drag
        // is in progress or just after a drop.
        mScrollView = new ScrollView(getContext()) {
            @Override
            public void computeScroll() {
                if (allowScroll()) {
                    super.computeScroll();
                }
            }

            @Override
            public void scrollTo(int x, int y) {
                if (allowScroll()) {
                    super.scrollTo(x, y);
                }
            }
        };
        mBookshelfTabSubview = parent;
        mSectionIndex = sectionIndex;

        mTitlePincher = newPinchingFrameLayout(getContext());

        RelativeLayout titleContainer = new RelativeLayout(getContext());
        titleContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        MyBookshelfPageIndicator pageIndicator = new MyBookshelfPageIndicator(getContext(), sectionIndex);
        RelativeLayout.LayoutParams pageIndicatorLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        pageIndicatorLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        pageIndicatorLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        pageIndicator.setLayoutParams(pageIndicatorLayoutParams);

        View leftBrowSection = newTitleSideBar(parent, sectionIndex, 0, RelativeLayout.ALIGN_PARENT_LEFT);
        View rightBrowSection = newTitleSideBar(parent, sectionIndex, 0, RelativeLayout.ALIGN_PARENT_RIGHT);

        // In the returned pair, first is the container that gets the background colour, padding
        // and height, and second is the EditText holding the title text.
        mTitleView = MyBookshelfViewUtils.newTitleView(this, true, sectionIndex, 0);
        mTitleView.second.setTextSize(TypedValue.COMPLEX_UNIT_PX, parent.tabActivity().getResources().getDimension(R.dimen.bookshelf_section_title_text_size));
        mTitleView.first.setBackgroundColor(BACKGROUND_COLORS[sectionIndex]);
        mTitleView.second.setId(R.id.bookshelf_section_title);
        mTitleView.second.setTextColor(getResources().getColor(R.color.bookshelf_section_title_color));
        // Losing focus saves the typed title; tapping the focusable pincher frame is what takes
        // focus away.
        mTitleView.second.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    saveSectionTitle();
                } else {
                    mBookshelfTabSubview.isAnimating();
                }
            }
        });

        // Only the ACTION_DOWN of Enter is handled: it saves, ends editing and consumes the event.
        // Every other key returns false, so the EditText handles it as usual.
        mTitleView.second.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    saveSectionTitle();
                    MyBookshelfViewUtils.stopEditingTitleAfterReturnPress(mBookshelfTabSubview, mTitleView.second);
                    return true;
                }
                return false;
            }
        });

        // The pincher wraps the title container. The page indicator and side bars are added after
        // it, so they draw on top of it inside the RelativeLayout. The title container is added
        // before the scroll view, so the vertical layout puts it on top.
        mTitlePincher.addView(mTitleView.first);
        titleContainer.addView(mTitlePincher);
        titleContainer.addView(pageIndicator);
        titleContainer.addView(leftBrowSection);
        titleContainer.addView(rightBrowSection);
        addView(titleContainer);
        addView(mScrollView);
    }

    // ===========================
    // ===== Static Methods ======
    // ===========================

    static View newTitleSideBar(MyBookshelfTabSubview parent, int sectionIndex, int rowIndex, int layoutAlignment) {
        // Reuses a row's side bar but overrides its height with the section title height. Passing
        // the params back through setLayoutParams makes the height change take effect on the next
        // layout.
        View sideBar = MyBookshelfRowView.newSideBar(parent, sectionIndex, rowIndex, layoutAlignment);
        sideBar.getLayoutParams().height = AndroidViewUtils.pixelSizeFromDimenId(R.dimen.bookshelf_section_title_height);
        sideBar.setLayoutParams(sideBar.getLayoutParams());
        return sideBar;
    }

    static FrameLayout newPinchingFrameLayout(Context context) {
        // NOTE: Focusable so the title's EditText can lose focus when titlePincher is tapped.
        FrameLayout titlePincher = new FrameLayout(context);
        titlePincher.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        titlePincher.setFocusable(true);
        titlePincher.setFocusableInTouchMode(true);
        return titlePincher;
    }

    // ===========================
    // ===== Public Methods ======
    // ===========================

    public MyBookshelfJournalView journalViewElseNull(JournalId journalId) {
        // Asks each row in order and returns the first match, or null if none matches. The loop
        // bound comes from the model while the children come from mRowHolder, so initRows must
        // already have run and built one child per row.
        for (int rowIndex = 0; rowIndex < section().rowCount(); rowIndex++) {
            MyBookshelfJournalView journalView = ((MyBookshelfRowView) mRowHolder.getChildAt(rowIndex)).journalViewElseNull(journalId);
            if (journalView != null) {
                return journalView;
            }
        }
        return null;
    }

    // ============================
    // ===== Package Methods ======
    // ============================

    void initRows() {
        // mRowHolder doubles as the init flag, so repeated calls do nothing. The first call builds
        // the rows, does a full non-editing refresh, and only then installs the drag listener.
        if (!isInitted()) {
            mRowHolder = newRowHolder(getContext());
            mScrollView.addView(mRowHolder);
            refresh(BookshelfManager.ViewListener.WhatWasUpdated.BOOKSHELF_AND_UNREADS, MyBookshelfEditState.IS_NOT_EDITING);

            this.setOnDragListener(new OnDragListener() {
                @Override
                public boolean onDrag(View v, DragEvent event) {
                    // Only location updates are consumed; they drive the edge auto-scroll.
                    if (event.getAction() == DragEvent.ACTION_DRAG_LOCATION) {
                        onDragLocation(v, event);
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }
    }

    /**
     * Converts the drag y to screen coordinates and compares it with the section's bottom, taken
     * as its measured height plus the action bar height. For example, with height 1000, action bar
     * 150 and lower zone 100, bottom is 1150, so a y above 1050 scrolls down by 100 px. A y below
     * the upper zone scrolls up by the lower zone's size.
     */
    void onDragLocation(View v, DragEvent event) {
        float y = event.getY();
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        y = (int) (location[1] + y);

        int height = getMeasuredHeight();
        int bottom = height + tabSubview().tabActivity().getSupportActionBar().getHeight();
        int UPPER_DRAG_ZONE = getContext().getResources().getDimensionPixelSize(R.dimen.bookshelf_drag_upper_scroll_zone_height);
        int LOWER_DRAG_ZONE = getContext().getResources().getDimensionPixelSize(R.dimen.bookshelf_drag_lower_scroll_zone_height);

        int direction = 0;
        if (y > bottom - LOWER_DRAG_ZONE) {
            direction = LOWER_DRAG_ZONE;
        } else if (y < UPPER_DRAG_ZONE) {
            direction = -LOWER_DRAG_ZONE;
        }
        if (direction != 0) {
            // The flag is raised only around this call, so allowScroll lets this scroll through
            // while blocking any other scrolling during the drag.
            mAllowScrollingWhileDragging = true;
            mScrollView.smoothScrollBy(0, direction);
            mAllowScrollingWhileDragging = false;
        }
    }

    /**
     * Outside a drag, scrolling is allowed only once more than 500 ms have passed since the last
     * drop. For example, with a drop at 1000 ms, a call at 1400 ms is refused and one at 1501 ms
     * is allowed.
     */
    private boolean allowScroll() {
        // While dragging, only the auto-scroll in onDragLocation() may scroll.
        boolean allowScroll = false;
        if (mBookshelfTabSubview.isDragging()) {
            allowScroll = mAllowScrollingWhileDragging;
        } else {
            // NOTE: Block scrolling for 0.5 seconds after a journal was dropped.
            allowScroll = (PojoUtils.currentTimeMillis() - mBookshelfTabSubview.lastJournalDropTime() > 500);
        }
        return allowScroll;
    }

    // =============================
    // ===== Private Methods =======
    // =============================

    private boolean isInitted() {
        return mRowHolder != null;
    }

    /**
     * Does nothing before initRows. Otherwise it turns the EditText text into a SectionTitle,
     * passing mSectionIndex for the default case, and stores it in the shared bookshelf model.
     */
    private void saveSectionTitle() {
        if (isInitted()) {
            AbstractBookshelfTitle.SectionTitle newTitle = BookshelfSection.newTitleElseDefault(mTitleView.second.getText().toString(), mSectionIndex);
            BookshelfManager.get().bookshelf().setSectionTitle(mSectionIndex, newTitle);
        }
    }

    /**
     * Adds rows in order, so child index equals row index. Every getChildAt(rowIndex) cast in this
     * class relies on that. Weight 1 lets the holder take the remaining space.
     */
    private LinearLayout newRowHolder(Context c) {
        LinearLayout rowHolder = new LinearLayout(c);
        rowHolder.setOrientation(VERTICAL);
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        lparams.weight = 1;
        rowHolder.setLayoutParams(lparams);
        BookshelfSection bookshelfSection = section();
        for (int rowIndex = 0; rowIndex < bookshelfSection.rowCount(); rowIndex++) {
            MyBookshelfRowView rowView = new MyBookshelfRowView(this, mSectionIndex, rowIndex);
            rowHolder.addView(rowView);
        }
        return rowHolder;
    }

    int sectionIndex() {
        return mSectionIndex;
    }

    /**
     * Looks the section up in the shared bookshelf on every call rather than caching it, so row
     * counts and titles always reflect the current model.
     */
    BookshelfSection section() {
        return BookshelfManager.get().bookshelf().section(mSectionIndex);
    }

    /**
     * Does nothing before initRows. The title style always follows the edit state, but the text is
     * replaced only for updates that touch titles, so a plain unread update keeps what the user is
     * typing. Spacing is recomputed only at the moment editing starts or stops.
     */
    void refresh(BookshelfManager.ViewListener.WhatWasUpdated whatWasUpdated, MyBookshelfEditState curState) {
        if (isInitted()) {
            MyBookshelfViewUtils.updateTitleView(mBookshelfTabSubview.tabActivity(), mTitleView.second, curState.isEditing());

            if (whatWasUpdated.affectsBookshelfTitles()) {
                AbstractBookshelfTitle.SectionTitle newTitle = section().title();
                mTitleView.second.setText(AbstractBookshelfTitle.SectionTitle.rawElseDefault(newTitle.raw(), mSectionIndex));
            }
            for (int rowIndex = 0; rowIndex < section().rowCount(); rowIndex++) {
                MyBookshelfRowView rowView = (MyBookshelfRowView) mRowHolder.getChildAt(rowIndex);
                rowView.refresh(whatWasUpdated, curState);
            }
            if (curState.meansJustStartedOrJustStopped()) {
                refreshSpacingBasedOnEditingState(curState.isEditing(), mBookshelfTabSubview.deviceOrientation());
            }
        }
    }

    /**
     * Maps a flat index to row and slot, e.g. journalIndex 9 gives row 2, slot 1. It returns null
     * before initRows.
     */
    public MyBookshelfJournalView journalView(int journalIndex) {
        MyBookshelfJournalView journalView = null;
        if (isInitted()) {
            // Four journals per row.
            int rowIndex = journalIndex / 4;
            int rowJournalIndex = journalIndex % 4;
            journalView = ((MyBookshelfRowView) mRowHolder.getChildAt(rowIndex)).journalView(rowJournalIndex);
        }
        return journalView;
    }

    /**
     * Starts from the minimum-height dimension and subtracts the title, bottom bar, toolbar and
     * status bar heights from the screen size. The bottom bar counts as 0 while the TOC controller
     * is adding to the bookshelf. E.g. a 1080x1920 portrait screen with extras 120+150+160+70=500
     * and a minimum of 1200 gives 1400 when editing adds 200. The screen-based 1920-500=1420 then
     * wins.
     */
    private int calculateMinimumHeightOfRowHolder(boolean curEditState, DeviceOrientation orientation, int titleHeight) {
        int result = AndroidViewUtils.pixelSizeFromDimenId(R.dimen.minimum_bookshelf_height);
        WindowManager wm = (WindowManager) mBookshelfTabSubview.tabActivity().getSystemService(Context.WINDOW_SERVICE);
        int bottomBarHeight = TocController.get().state().enumState == TocControllerState.ADDING_TO_BOOKSHELF ? 0 : tabSubview().tabActivity().bottomBar().getMeasuredHeight();
        int toolbarHeight = tabSubview().tabActivity().getSupportActionBar().getHeight();
        int extraTop = titleHeight;
        int extraBottom = bottomBarHeight + toolbarHeight;
        int statusBarHeight = AndroidViewUtils.getStatusBarHeight(tabSubview().tabActivity());
        int heightSubtractionFromScreenHeight = extraTop + extraBottom + statusBarHeight;
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // In landscape the display width size.x, minus the same extras, replaces the minimum when
        // it is not smaller.
        if (orientation == DeviceOrientation.LANDSCAPE) {
            // NOTE: for landscape, result is raised to x minus the 'extra' height if that is more than the minimum.
            int guessedHeight = size.x - heightSubtractionFromScreenHeight;
            if (guessedHeight >= result) {
                result = guessedHeight;
            }
        }
        if (curEditState) {
            result += AndroidViewUtils.pixelSizeFromDimenId(R.dimen.additional_bookshelf_height_for_editing);
        }
        // The minimum height is at least the visible height of the screen.
        int result2 = size.y - heightSubtractionFromScreenHeight;
        return Math.max(result2, result);
    }

    MyBookshelfTabSubview tabSubview() {
        return mBookshelfTabSubview;
    }

    @Override
    public void refreshLandscapeVsPortrait(DeviceOrientation newOrientation) {
        // Reads the edit state from the tab subview rather than taking it as an argument. It walks
        // mRowHolder's children, so it needs initRows to have run.
        boolean curEditState = mBookshelfTabSubview.defaultEditState().isEditing();
        refreshSpacingBasedOnEditingState(curEditState, newOrientation);
        for (int rowIndex = 0; rowIndex < section().rowCount(); rowIndex++) {
            MyBookshelfRowView rowView = (MyBookshelfRowView) mRowHolder.getChildAt(rowIndex);
            rowView.refreshLandscapeVsPortrait(newOrientation);
        }
    }

    @Override
    public void refreshSpacingBasedOnEditingState(boolean curEditState, DeviceOrientation orientation) {
        // Each branch picks a right padding and dimen ids for pincher padding, title left padding
        // and title height. When editing, the right padding is twice the editing page padding plus
        // half the search field height. When not editing, the clear button is hidden and the title
        // background removed.
        ImageView clearSearch = mTitleView.first.findViewById(R.id.clear_button);
        int pincherPaddingId, titlePadding, titleHeight;
        int titleRightPadding;
        if (curEditState) {
            AndroidViewUtils.refreshClearButton(mTitleView.second, clearSearch);
            Drawable d = tabSubview().tabActivity().getResources().getDrawable(R.drawable.my_bookshelf_title_background);
            mTitleView.second.setBackground(d);
            titleRightPadding = AndroidViewUtils.pixelSizeFromDimenId(R.dimen.bookshelf_page_spacing_padding__editing)*2 + AndroidViewUtils.pixelSizeFromDimenId(R.dimen.search_field_height_div_2);
            pincherPaddingId = R.dimen.bookshelf_page_spacing_padding_div_2__editing;
            titlePadding = R.dimen.bookshelf_section_title_left_padding;
            titleHeight = R.dimen.bookshelf_section_title_height__editing;
        } else {
            clearSearch.setVisibility(GONE);
            mTitleView.second.setBackground(null);
            titleRightPadding = AndroidViewUtils.pixelSizeFromDimenId(R.dimen.bookshelf_page_spacing_padding__editing);
            pincherPaddingId = R.dimen.bookshelf_page_spacing_padding_div_2;
            titlePadding = R.dimen.bookshelf_page_spacing__editing;
            titleHeight = R.dimen.bookshelf_section_title_height;
        }
        int pincherPadding = AndroidViewUtils.pixelSizeFromDimenId(pincherPaddingId);
        int paddingLeft = AndroidViewUtils.pixelSizeFromDimenId(titlePadding);
        int sectionTitleHeight = AndroidViewUtils.pixelSizeFromDimenId(titleHeight);
        mTitlePincher.setPadding(pincherPadding, 0, pincherPadding, 0);
        mTitleView.first.setPadding(paddingLeft, mTitleView.first.getPaddingTop(), mTitleView.first.getPaddingRight(), mTitleView.first.getPaddingBottom());
        // Reassigning the same params object makes the new height take effect.
        mTitleView.first.getLayoutParams().height = sectionTitleHeight;
        mTitleView.first.setLayoutParams(mTitleView.first.getLayoutParams());

        mTitleView.second.setPadding(mTitleView.second.getPaddingLeft(), mTitleView.second.getPaddingTop(), titleRightPadding, mTitleView.second.getPaddingBottom());

        // Receives the title height chosen above, in pixels, so the row holder's minimum height
        // follows the current title size.
        int minimumHeightOfMyBookshelfRowHolder = calculateMinimumHeightOfRowHolder(curEditState, orientation, sectionTitleHeight);
        mRowHolder.setMinimumHeight(minimumHeightOfMyBookshelfRowHolder);
    }

    // =============================
    // ===== Private Variables =====
    // =============================

    private final MyBookshelfTabSubview mBookshelfTabSubview;
    /**
     * The ScrollView subclass built in the constructor, with its scrolling gated by allowScroll.
     */
    private final ScrollView mScrollView;
    private final Pair<RelativeLayout, EditText> mTitleView;
    private final FrameLayout mTitlePincher;
    /**
     * Index into the bookshelf's sections and into BACKGROUND_COLORS.
     */
    private final int mSectionIndex;
    /**
     * Null until initRows runs; isInitted tests this field.
     */
    private LinearLayout mRowHolder = null;
    /**
     * True only for the duration of the smoothScrollBy call in onDragLocation.
     */
    private boolean mAllowScrollingWhileDragging = false;
}
