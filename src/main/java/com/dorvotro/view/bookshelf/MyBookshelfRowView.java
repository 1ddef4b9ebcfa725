/*
 * Builds and keeps current one bookshelf row: an editable title above four journal views, a bottom
 * divider on every row but index 3, and left and right drag targets. The constructor assembles the
 * views and fills them once through refresh. After that, the tab subview calls refresh and the
 * spacing methods when the model or the edit state changes. Each refresh rereads the row from
 * BookshelfManager by section and row index, and getDrawMode uses the tab subview's drag state to
 * decide which journals slide aside. Title edits go back to the model through saveRowTitle, and
 * hovering a side bar for half a second during a drag pages the section pager.
 */
package com.dorvotro.view.bookshelf;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dorvotro.R;
import com.dorvotro.models.bookshelf.AbstractBookshelfTitle;
import com.dorvotro.models.bookshelf.BookshelfJournal;
import com.dorvotro.models.bookshelf.BookshelfManager;
import com.dorvotro.models.bookshelf.BookshelfManager.ViewListener.WhatWasUpdated;
import com.dorvotro.models.bookshelf.BookshelfRow;
import com.dorvotro.models.bookshelf.BookshelfSection;
import com.dorvotro.models.core.journal.JournalId;
import com.dorvotro.utils.AndroidViewUtils;
import com.dorvotro.utils.DeviceOrientation;
import com.dorvotro.utils.Pair;

/**
 * One row of a bookshelf section: an editable title above a horizontal list of journals, with
 * drag targets on both sides that page to the previous or next section.
 */
public class MyBookshelfRowView extends RelativeLayout implements MyBookshelfResizable
{
    /**
     * Shared owner of edit state, drag state and the pager. Every listener and draw-mode decision
     * in this row reads it rather than keeping its own copy.
     */
    final private MyBookshelfTabSubview mBookshelfTabSubview;

    /**
     * first is the title container, which also holds the clear button. second is the EditText
     * whose text is saved as the row title.
     */
    final private Pair<RelativeLayout, EditText> mTitleView;

    /**
     * Wraps the title-and-journal holder and is the single content child. Its side padding follows
     * the divider margins in refreshSpacingBasedOnEditingState.
     */
    final private FrameLayout mRowPincher;

    final private LinearLayout mTitleAndJournalListHolder;

    final private LinearLayout mJournalHolder;

    /**
     * Together with mRowIndex this locates the model row. row() resolves it again on every call
     * instead of caching it.
     */
    final private int mSectionIndex;

    final private int mRowIndex;

    /**
     * Stays null for row index 3, which gets no divider; refreshSpacingBasedOnEditingState checks
     * for that.
     */
    private View mHr = null;

    public MyBookshelfRowView(MyBookshelfSectionView shelfSectionView,
                              final int shelfSectionIndex,
                              final int rowIndex)
    {
        // The row is built against the tab activity's context, the same context used for the inner
        // layouts.
        super(shelfSectionView.tabSubview().tabActivity());

        // Weight 1/4 lets four rows share a weighting LinearLayout parent equally.
        setLayoutParams(newWeightingLayoutParams());

        mBookshelfTabSubview = shelfSectionView.tabSubview();
        mSectionIndex = shelfSectionIndex;
        mRowIndex = rowIndex;
        mRowPincher = MyBookshelfSectionView.newPinchingFrameLayout(getContext());
        mTitleAndJournalListHolder = new LinearLayout(mBookshelfTabSubview.tabActivity());
        mTitleAndJournalListHolder.setLayoutParams(new RelativeLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        mTitleAndJournalListHolder.setOrientation(LinearLayout.VERTICAL);
        mTitleAndJournalListHolder.setBackgroundResource(R.color.white);
        // Clipping is turned off down the chain so journals moved to the left or right while
        // editing can draw outside their own bounds.
        setClipChildren(false);
        mTitleAndJournalListHolder.setClipChildren(false);

        //
        // TITLE
        //
        final View leftSideBar = newSideBar(mBookshelfTabSubview, mSectionIndex, rowIndex, ALIGN_PARENT_LEFT);
        final View rightSideBar = newSideBar(mBookshelfTabSubview, mSectionIndex, rowIndex, ALIGN_PARENT_RIGHT);
        // The side bars are created here but added last, so they are drawn above the content in
        // this RelativeLayout.
        mTitleView = MyBookshelfViewUtils.newTitleView(shelfSectionView, false, mSectionIndex, mRowIndex);
        mTitleView.second.setTextSize(TypedValue.COMPLEX_UNIT_PX, mBookshelfTabSubview.tabActivity().getResources().getDimension(R.dimen.bookshelf_row_title_text_size));
        mTitleView.second.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        mTitleView.second.setOnFocusChangeListener(new OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    // Losing focus is one of the two points where the typed title is written to
                    // the model. The other is an Enter press.
                    saveRowTitle();
                }
                else
                {
                    mBookshelfTabSubview.isAnimating();
                }
            }
        });

        mTitleView.second.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Action 0 is KeyEvent.ACTION_DOWN, so Enter saves once per press and not again on
                // key-up. Returning true consumes the key, so no newline reaches the field.
                if (event.getAction() == 0 && keyCode == KeyEvent.KEYCODE_ENTER)
                {
                    saveRowTitle();
                    MyBookshelfViewUtils.stopEditingTitleAfterReturnPress(mBookshelfTabSubview, mTitleView.second);
                    return true;
                }

                return false;
            }
        });

        mTitleAndJournalListHolder.addView(mTitleView.first);

        //
        // JOURNALS
        //
        mJournalHolder = new LinearLayout(getContext());
        mJournalHolder.setOrientation(LinearLayout.HORIZONTAL);
        mJournalHolder.setClipChildren(false);
        mJournalHolder.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        final int pixelPadding = AndroidViewUtils.pixelSizeFromDimenId(R.dimen.bookshelf_row_journal_holder_side_padding);
        mJournalHolder.setPadding(pixelPadding, 0, pixelPadding, 0);

        // Exactly four journal views are added, and child index equals journal index.
        // journalViewElseNull, journalView and refresh rely on this when they cast getChildAt
        // results, so no other child may go into mJournalHolder.
        for (int journalIndex = 0; journalIndex < 4; ++journalIndex)
        {
            mJournalHolder.addView(new MyBookshelfJournalView(mBookshelfTabSubview, mSectionIndex, mRowIndex, journalIndex));
        }

        mTitleAndJournalListHolder.addView(mJournalHolder);

        mRowPincher.addView(mTitleAndJournalListHolder);
        addView(mRowPincher);

        //
        // HR
        //
        if (mRowIndex != 3)
        {
            // Inflated with no parent, so its layout params are built here. The bottom rule and
            // margins go onto that same params object before the first layout pass.
            mHr = inflate(getContext(), R.layout.hr, null);
            final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    AndroidViewUtils.pixelSizeFromDimenId(R.dimen.hr_height));
            mHr.setLayoutParams(layoutParams);

            layoutParams.addRule(ALIGN_PARENT_BOTTOM);
            layoutParams.rightMargin = layoutParams.leftMargin = AndroidViewUtils.pixelSizeFromDimenId(R.dimen.bookshelf_page_spacing_padding_div_2);

            addView(mHr);
        }

        //
        // RELATIVE LAYOUT
        //
        addView(leftSideBar);
        addView(rightSideBar);

        // Fills the title and journals from the current model in the not-editing look before the
        // row is first shown.
        refresh(WhatWasUpdated.JUST_THE_BOOKSHELF, MyBookshelfEditState.IS_NOT_EDITING);

        setClickable(true);
        setLongClickable(true);

        // the point of this option is to allow a row to enable edit mode if its not already in it
        setOnLongClickListener(new OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View view)
            {
                mBookshelfTabSubview.startEditing();
                return true;
            }
        });

        // A plain tap leaves edit mode, except while the activity is adding a journal to the
        // bookshelf, where edit mode must stay on.
        setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!tabSubview().tabActivity().isAddingJournalToBookshelf())
                {
                    mBookshelfTabSubview.stopEditing();
                }
            }
        });
    }

    /**
     * Checks the four journal views in index order and returns the first whose journal id equals
     * the argument, or null when none match.
     */
    public MyBookshelfJournalView journalViewElseNull(final JournalId journalIdBeingDragged)
    {
        for (int journalIndex = 0; journalIndex < 4; ++journalIndex)
        {
            final MyBookshelfJournalView journalView = (MyBookshelfJournalView)mJournalHolder.getChildAt(journalIndex);

            if (journalView.journalId().equals(journalIdBeingDragged))
            {
                return journalView;
            }
        }

        return null;
    }

    /**
     * newTitleElseDefault gets the row index so it can fall back to that row's default title. The
     * result is stored by section and row index.
     */
    private void saveRowTitle()
    {
        final AbstractBookshelfTitle.RowTitle rowTitle = BookshelfRow.newTitleElseDefault(mTitleView.second.getText().toString(), mRowIndex);
        BookshelfManager.get().bookshelf().setRowTitle(mSectionIndex, mRowIndex, rowTitle);
    }

    MyBookshelfTabSubview tabSubview()
    {
        return mBookshelfTabSubview;
    }

    private static LinearLayout.LayoutParams newWeightingLayoutParams()
    {
        LinearLayout.LayoutParams weightingLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        weightingLayoutParams.weight = 1.0f / 4;
        return weightingLayoutParams;
    }

    private BookshelfSection section()
    {
        return BookshelfManager.get().bookshelf().section(mSectionIndex);
    }

    private BookshelfRow row()
    {
        return section().row(mRowIndex);
    }

    /**
     * Title styling is refreshed only for updates that affect titles. Title text is reloaded from
     * the model only for updates that affect journals. Every journal view is redrawn on each call.
     * Spacing and padding are recomputed only when editing has just started or just stopped, so
     * ordinary updates skip the layout work.
     */
    void refresh(WhatWasUpdated whatWasUpdated, MyBookshelfEditState editState)
    {
        if (whatWasUpdated.affectsBookshelfTitles())
        {
            MyBookshelfViewUtils.updateTitleView(mBookshelfTabSubview.tabActivity(), mTitleView.second, editState.isEditing());
        }

        if (whatWasUpdated.affectsBookshelfJournals())
        {
            final AbstractBookshelfTitle.RowTitle rowTitle = row().title();
            // rawElseDefault replaces the stored raw title with this row's default where needed,
            // so the field is never left without a title.
            mTitleView.second.setText(AbstractBookshelfTitle.RowTitle.rawElseDefault(rowTitle.raw(), mRowIndex));
        }

        for (int journalIndex = 0; journalIndex < 4; ++journalIndex)
        {
            final BookshelfJournal journal = row().journal(journalIndex);
            final MyBookshelfJournalView journalView = (MyBookshelfJournalView)mJournalHolder.getChildAt(journalIndex);
            // The draw mode is chosen per journal from the current drag state, so this loop also
            // moves journals aside while a drag is in progress.
            journalView.refresh(whatWasUpdated, journal, getDrawMode(journalView, editState.isEditing()));
        }

        if (editState.meansJustStartedOrJustStopped())
        {
            refreshSpacingBasedOnEditingState(editState.isEditing(), mBookshelfTabSubview.deviceOrientation());
        }
    }

    /**
     * Outside edit mode, or with no drag in progress, every journal draws plainly. Otherwise the
     * mode depends on whether this row holds the drag target, the dragged journal, or both.
     * Example in one row: dragging index 1 onto index 3 gives indices 2 and 3 move-left, because
     * each is greater than 1 and not greater than 3, while index 0 stays put. Dragging in from
     * another row onto index 1 while this row has room moves indices 1 to 3 right.
     */
    private MyBookshelfJournalView.DrawMode getDrawMode(MyBookshelfJournalView journalView, boolean editing)
    {
        final int journalIndex = journalView.journalIndex();

        final MyBookshelfJournalView currentDragTarget = tabSubview().journalViewBeingDraggedOver();
        final MyBookshelfJournalView currentJournalViewBeingDragged = tabSubview().journalViewBeingDragged();

        if (!editing)
        {
            return MyBookshelfJournalView.DrawMode.NOT_EDITING;
        }

        if (currentJournalViewBeingDragged == null)
        {
            return MyBookshelfJournalView.DrawMode.EDITING;
        }

        final MyBookshelfJournalView.DrawMode drawMode;

        if (journalView.sharesTheSameRowWith(currentDragTarget))
        {
            // This row is where the currently dragged journal must be. If it came from this row, we need to move around any journals before or after it
            if (journalView.sharesTheSameRowWith(currentJournalViewBeingDragged))
            {
                // Hovering over its own slot changes nothing, so every journal in the row keeps
                // its place.
                if (currentJournalViewBeingDragged == currentDragTarget)
                {
                    drawMode = MyBookshelfJournalView.DrawMode.EDITING;
                }
                else if (journalIndex > currentJournalViewBeingDragged.journalIndex())
                {
                    if (journalIndex > currentDragTarget.journalIndex())
                    {
                        drawMode = MyBookshelfJournalView.DrawMode.EDITING;
                    }
                    else
                    {
                        drawMode = MyBookshelfJournalView.DrawMode.EDITING_AND_MOVE_TO_THE_LEFT;
                    }
                }
                else
                {
                    if (journalIndex < currentDragTarget.journalIndex())
                    {
                        drawMode = MyBookshelfJournalView.DrawMode.EDITING;
                    } else
                    {
                        drawMode = MyBookshelfJournalView.DrawMode.EDITING_AND_MOVE_TO_THE_RIGHT;
                    }
                }
            }
            else
            {
                // Journals shift right to open a slot only when the row has room. A full row stays
                // as it is.
                if (row().hasMoreRoom())
                {
                    if (journalIndex < currentDragTarget.journalIndex())
                    {
                        drawMode = MyBookshelfJournalView.DrawMode.EDITING;
                    }
                    else
                    {
                        drawMode = MyBookshelfJournalView.DrawMode.EDITING_AND_MOVE_TO_THE_RIGHT;
                    }
                }
                else
                {
                    drawMode = MyBookshelfJournalView.DrawMode.EDITING;
                }
            }
        }
        else if (journalView.sharesTheSameRowWith(currentJournalViewBeingDragged))
        {
            // This row is where the currently dragged journal came from; journals after it close the gap
            if (journalIndex > currentJournalViewBeingDragged.journalIndex())
            {
                drawMode = MyBookshelfJournalView.DrawMode.EDITING_AND_MOVE_TO_THE_LEFT;
            }
            else
            {
                drawMode = MyBookshelfJournalView.DrawMode.EDITING;
            }
        }
        else
        {
            drawMode = MyBookshelfJournalView.DrawMode.EDITING;
        }

        return drawMode;
    }

    /**
     * Uses the same child-index-equals-journal-index rule. An index outside 0 to 3 yields null
     * from getChildAt.
     */
    public MyBookshelfJournalView journalView(int journalIndex)
    {
        return (MyBookshelfJournalView)mJournalHolder.getChildAt(journalIndex);
    }

    /**
     * Builds a fixed-width, full-height bar pinned to the side given by alignParent, with
     * alignParent also stored as its tag. During a drag, dropping on it inserts the journal at the
     * start or end of this row. Hovering over it posts a paging runnable on a Handler, and leaving
     * the bar or dropping removes it.
     */
    static View newSideBar(final MyBookshelfTabSubview tabSubview, final int sectionIndex, final int rowIndex, final int alignParent)
    {
        final boolean isAligningLeft = (alignParent == ALIGN_PARENT_LEFT);
        final View sideBar = new View(tabSubview.getContext());
        final int sideBarDragTargetWidth = tabSubview.getContext().getResources().getDimensionPixelSize(R.dimen.bookshelf_side_bar_drag_target_width);
        final RelativeLayout.LayoutParams sideBarLayoutParams = new RelativeLayout.LayoutParams(
                sideBarDragTargetWidth,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        sideBarLayoutParams.alignWithParent = true;
        sideBarLayoutParams.addRule(alignParent);
        sideBar.setTag(alignParent);
        sideBar.setLayoutParams(sideBarLayoutParams);

        // One Handler per bar, on the creating thread's looper, shared by both runnables so
        // removeTimerCallbacks clears either one.
        final Handler timer = new Handler();

        final Runnable leftBarHandler = new Runnable()
        {
            @Override
            public void run()
            {
                Log.e("BOOKSHELF_DEBUGGING", "drag to previous");
                final int currentPageIndex = tabSubview.getCurrentPageIndex();

                // When the pager still shows this row's section, it goes back one page and
                // initialises the section before it. Example: section 2 shown, so it pages back
                // and initialises section 1. Otherwise it pages forward and initialises the page
                // index read before paging.
                if (currentPageIndex == sectionIndex)
                {
                    tabSubview.goToPreviousPage();
                    tabSubview.initSection(currentPageIndex - 1);
                }
                else
                {
                    tabSubview.goToNextPage();
                    tabSubview.initSection(currentPageIndex);
                }
            }
        };

        final Runnable rightBarHandler = new Runnable()
        {
            @Override
            public void run()
            {
                Log.e("BOOKSHELF_DEBUGGING", "drag to next");
                final int currentPageIndex = tabSubview.getCurrentPageIndex();

                // Mirror of the left bar. Example: section 1 shown, so it pages forward and
                // initialises section 2.
                if (currentPageIndex == sectionIndex)
                {
                    tabSubview.goToNextPage();
                    tabSubview.initSection(currentPageIndex + 1);
                }
                else
                {
                    tabSubview.goToPreviousPage();
                    tabSubview.initSection(currentPageIndex);
                }
            }
        };

        sideBar.setOnDragListener(new OnDragListener()
        {
            @Override
            public boolean onDrag(View view, DragEvent event)
            {
                // 0 inserts before the first journal. 4 is one past the last journal index, so it
                // appends.
                final int destinationIndexInRow = isAligningLeft ? 0 : 4;

                if (event.getAction() == DragEvent.ACTION_DROP)
                {
                    boolean weDroppedOnTopOfAnotherSectionsRow = MyBookshelfJournalView.onDropEvent(event, tabSubview, sectionIndex, rowIndex, destinationIndexInRow);

                    // Pending paging is cancelled when the drop happens while this row's own
                    // section is shown, or when the drop did not land on another section's row.
                    // Otherwise a posted page change may still fire after the drop.
                    if (tabSubview.getCurrentPageIndex() == sectionIndex)
                    {
                        removeTimerCallbacks();
                    }
                    else if (!weDroppedOnTopOfAnotherSectionsRow)
                    {
                        removeTimerCallbacks();
                    }

                    return true;
                }
                else if (event.getAction() == DragEvent.ACTION_DRAG_ENTERED)
                {
                    tabSubview.onDragOverNonJournalView();

                    final int currentPageIndex = tabSubview.getCurrentPageIndex();

                    // With the orientation fixed to PORTAIT here, both orientation tests below
                    // pass, and entering either bar always posts its runnable.
                    final DeviceOrientation currentDeviceOrientation = DeviceOrientation.PORTAIT;

                    // Hovering over a side bar pages after a delay
                    switch (alignParent)
                    {
                        case ALIGN_PARENT_LEFT:
                            if (currentDeviceOrientation == DeviceOrientation.PORTAIT || sectionIndex == currentPageIndex)
                            {
                                // The 500 ms delay means the page turns only if the drag stays
                                // over the bar that long. DRAG_EXITED before then cancels it.
                                timer.postDelayed(leftBarHandler, 500);
                            }
                            return false;
                        case ALIGN_PARENT_RIGHT:
                            if (currentDeviceOrientation == DeviceOrientation.PORTAIT || sectionIndex < currentPageIndex)
                            {
                                timer.postDelayed(rightBarHandler, 500);
                            }
                            return true;
                        default:
                            return false;
                    }
                }
                else if (event.getAction() == DragEvent.ACTION_DRAG_EXITED)
                {
                    Log.e("BOOKSHELF_DEBUGGING", "removing callbacks for section " + sectionIndex);
                    removeTimerCallbacks();
                }

                // Returning true for ACTION_DRAG_STARTED registers this bar for the rest of the
                // drag. Without it, it would get no ENTERED, EXITED or DROP events.
                return event.getAction() == DragEvent.ACTION_DRAG_STARTED;
            }

            private void removeTimerCallbacks()
            {
                timer.removeCallbacks(leftBarHandler);
                timer.removeCallbacks(rightBarHandler);
            }
        });

        return sideBar;
    }

    @Override
    public void refreshLandscapeVsPortrait(DeviceOrientation deviceOrientation)
    {
        // Reapplies spacing using the subview's current edit state for the new orientation.
        refreshSpacingBasedOnEditingState(mBookshelfTabSubview.defaultEditState().isEditing(), deviceOrientation);
    }

    @Override
    public void refreshSpacingBasedOnEditingState(boolean editing, DeviceOrientation deviceOrientation)
    {
        final ImageView clearTitleButton = mTitleView.first.findViewById(R.id.clear_button);

        // rightSidePadding is already in pixels. The other four hold dimension resource ids that
        // are converted to pixels after the branch.
        int rightSidePadding;
        int innerJournalHolderSidePadding;
        int hrSidePadding;
        int titleHeight;
        int titleSidePadding;
        if (editing)
        {
            AndroidViewUtils.refreshClearButton(mTitleView.second, clearTitleButton);

            final Drawable editingBackground = tabSubview().tabActivity().getResources().getDrawable(R.drawable.my_bookshelf_title_background);
            mTitleView.second.setBackground(editingBackground);

            // While editing, the text's right padding is twice the editing spacing plus half the
            // search field height, against a single editing spacing otherwise.
            rightSidePadding = AndroidViewUtils.pixelSizeFromDimenId(R.dimen.bookshelf_page_spacing_padding__editing) * 2 + AndroidViewUtils.pixelSizeFromDimenId(R.dimen.search_field_height_div_2);
            innerJournalHolderSidePadding = R.dimen.bookshelf_page_spacing_padding__editing;
            hrSidePadding = R.dimen.bookshelf_page_spacing_padding_div_2__editing;
            titleHeight = R.dimen.bookshelf_row_title_height__editing;
            titleSidePadding = R.dimen.bookshelf_page_spacing_padding__editing;
        }
        else
        {
            clearTitleButton.setVisibility(GONE);
            mTitleView.second.setBackground(null);

            rightSidePadding = AndroidViewUtils.pixelSizeFromDimenId(R.dimen.bookshelf_page_spacing_padding__editing);
            innerJournalHolderSidePadding = R.dimen.bookshelf_page_spacing_padding;
            hrSidePadding = R.dimen.bookshelf_page_spacing_padding_div_2;
            titleHeight = R.dimen.bookshelf_row_title_height;
            titleSidePadding = R.dimen.bookshelf_page_spacing__editing;
        }

        final int hrPixelSidePadding = AndroidViewUtils.pixelSizeFromDimenId(hrSidePadding);

        if (mHr != null)
        {
            final RelativeLayout.LayoutParams hrLayoutParams = (RelativeLayout.LayoutParams)mHr.getLayoutParams();
            hrLayoutParams.leftMargin = hrPixelSidePadding;
            hrLayoutParams.rightMargin = hrPixelSidePadding;
            mHr.setLayoutParams(hrLayoutParams);
        }

        final int titleSidePaddingInPixels = AndroidViewUtils.pixelSizeFromDimenId(titleSidePadding);
        final int titleHeightInPixels = AndroidViewUtils.pixelSizeFromDimenId(titleHeight);
        final int titleVerticalPadding = AndroidViewUtils.pixelSizeFromDimenId(R.dimen.bookshelf_page_spacing_padding_div_2__editing);
        // The pincher takes the divider's side padding, so the content and the divider line up at
        // the same inset.
        mRowPincher.setPadding(hrPixelSidePadding, 0, hrPixelSidePadding, 0);
        int innerJournalHolderSidePaddingInPixels = AndroidViewUtils.pixelSizeFromDimenId(innerJournalHolderSidePadding);
        mTitleAndJournalListHolder.setPadding(innerJournalHolderSidePaddingInPixels, 0, innerJournalHolderSidePaddingInPixels, 0);
        mTitleView.first.setPadding(titleSidePaddingInPixels, titleVerticalPadding, titleSidePaddingInPixels, mTitleView.first.getPaddingBottom());

        // The height is changed on the existing params and then set again, so the new height
        // triggers a relayout.
        mTitleView.first.getLayoutParams().height = titleHeightInPixels;
        mTitleView.first.setLayoutParams(mTitleView.first.getLayoutParams());

        mTitleView.second.setPadding(mTitleView.second.getPaddingLeft(), mTitleView.second.getPaddingTop(), rightSidePadding, mTitleView.second.getPaddingBottom());
        // Moves the clear button down by half the title's top padding, keeping it aligned as that
        // padding changes.
        clearTitleButton.setTranslationY(titleVerticalPadding / 2);
    }
}
