/*
 * Each view is bound for life to one section, row and slot, while the journal it shows is swapped
 * in by refresh from the owning tab subview. Taps, long presses and drag events are handed to
 * MyBookshelfTabSubview, which holds the editing and dragging state. A drop moves the dragged
 * journal through BookshelfManager in the static onDropEvent. Both a drop and an unclaimed drag
 * end then tell the subview the drop is over and refresh the bookshelf. Cover images are reloaded
 * only when their URL changes.
 */
package com.dorvotro.view.bookshelf;

import android.content.ClipData;
import android.view.DragEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvotro.R;
import com.dorvotro.controller.LibraryController;
import com.dorvotro.models.bookshelf.BookshelfJournal;
import com.dorvotro.models.bookshelf.BookshelfManager;
import com.dorvotro.models.bookshelf.BookshelfManager.ViewListener.WhatWasUpdated;
import com.dorvotro.models.core.journal.JournalId;
import com.dorvotro.utils.graphics.JournalCoverImageUtils;
import com.dorvotro.view.dialog.DialogUtils;
import com.dorvotro.view.widgets.BadgeTextView;

/**
 * One journal slot of a bookshelf row: the cover, the title and the unread badge. A tap opens the
 * journal's table of contents; while editing, the remove button shows and a long press drags the
 * journal to another place.
 */
public class MyBookshelfJournalView extends FrameLayout {

    /**
     * How the slot is drawn; the MOVE modes shift it one slot aside to preview a drop.
     */
    public enum DrawMode {
        NOT_EDITING,
        EDITING,
        EDITING_AND_MOVE_TO_THE_LEFT,
        EDITING_AND_MOVE_TO_THE_RIGHT
    }

    /**
     * Owner of this slot; it supplies the activity and the editing and drag state.
     */
    private final MyBookshelfTabSubview mTabSubview;
    /**
     * Fixed coordinates of the slot, passed to moveJournal when a journal is dropped here.
     */
    private final int mSectionIndex;
    private final int mRowIndex;
    private final int mJournalIndex;
    private final ImageView mCoverView;
    private final TextView mTitleView;
    private final BadgeTextView mUnreadBadge;
    private final View mRemoveButton;
    private final View mPulseView;
    /**
     * BookshelfJournal.NULL marks an empty slot until refresh supplies a journal; every use checks
     * it with isNotNull.
     */
    private BookshelfJournal mJournal = BookshelfJournal.NULL;
    /**
     * Cover URL last requested, so refresh can skip reloading an unchanged cover; null while the
     * slot is empty.
     */
    private String mShownCoverUrl = null;

    public MyBookshelfJournalView(final MyBookshelfTabSubview tabSubview, int sectionIndex, int rowIndex, int journalIndex) {
        super(tabSubview.tabActivity());
        mTabSubview = tabSubview;
        mSectionIndex = sectionIndex;
        mRowIndex = rowIndex;
        mJournalIndex = journalIndex;
        // Zero width with weight 1 makes the slots of a horizontal LinearLayout row share its
        // width equally.
        setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        // Lets child views draw past the slot's bounds.
        setClipChildren(false);
        inflate(getContext(), R.layout.my_bookshelf_journal_view, this);
        mCoverView = findViewById(R.id.bookshelf_item_image_view);
        mTitleView = findViewById(R.id.bookshelf_item_journal_name);
        mUnreadBadge = findViewById(R.id.bookshelf_item_unread_badge);
        mRemoveButton = findViewById(R.id.bookshelf_item_remove_button);
        mPulseView = findViewById(R.id.bookshelf_pulse_animation);

        mRemoveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog itself removes the journal; nothing more is done here on completion.
                MyBookshelfDialogs.showRemoveJournalAreYouSure(mTabSubview.tabActivity(), mJournal.toJournalSubset(),
                        new DialogUtils.DialogCallback() {
                            @Override
                            public void onOperationCompleted() {
                            }
                        });
            }
        });

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // While editing, a tap ends editing unless a journal is being added to the
                // bookshelf, in which case editing stays on. An empty slot does nothing when not
                // editing.
                if (mTabSubview.isEditing()) {
                    if (!mTabSubview.tabActivity().isAddingJournalToBookshelf()) {
                        mTabSubview.stopEditing();
                    }
                } else if (BookshelfJournal.isNotNull(mJournal)) {
                    LibraryController.get().actions().chooseJournalToGoToToc(mJournal.typedId());
                }
            }
        });

        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press starts editing even on an empty slot, but only a real journal is
                // dragged. Returning true consumes the press so no click follows.
                mTabSubview.startEditing();
                if (BookshelfJournal.isNotNull(mJournal)) {
                    mTabSubview.onStartJournalDrag(MyBookshelfJournalView.this);
                    // onDropEvent takes the dragged journal from the tab subview, not from this
                    // clip data.
                    startDrag(ClipData.newPlainText("journal", mJournal.typedId().raw()),
                            new DragShadowBuilder(MyBookshelfJournalView.this), null, 0);
                }
                return true;
            }
        });

        setOnDragListener(new OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                // Returning true for ACTION_DRAG_STARTED makes Android keep sending this drag's
                // later events to the view; any other unhandled action returns false.
                switch (event.getAction()) {
                    case DragEvent.ACTION_DRAG_ENTERED:
                        mTabSubview.onDragOverJournal(MyBookshelfJournalView.this);
                        return true;
                    case DragEvent.ACTION_DROP:
                        onDropEvent(event, mTabSubview, mSectionIndex, mRowIndex, mJournalIndex);
                        return true;
                    case DragEvent.ACTION_DRAG_ENDED:
                        // A drop outside every target ends the drag without a move.
                        if (mTabSubview.isDragging()) {
                            mTabSubview.onJournalDropped();
                            mTabSubview.refreshBookshelfAndUnreads(WhatWasUpdated.JUST_THE_BOOKSHELF, mTabSubview.defaultEditState());
                        }
                        return true;
                    default:
                        return event.getAction() == DragEvent.ACTION_DRAG_STARTED;
                }
            }
        });
    }

    /**
     * Moves the journal being dragged to the given place; an index past the row's journals puts
     * it last. Returns whether it landed in a section other than the one it came from.
     */
    static boolean onDropEvent(DragEvent event, MyBookshelfTabSubview tabSubview, int sectionIndex, int rowIndex, int journalIndex) {
        // With no dragged view or an empty one nothing moves, but the drag is still ended and the
        // bookshelf redrawn below.
        final MyBookshelfJournalView dragged = tabSubview.journalViewBeingDragged();
        boolean droppedInAnotherSection = false;
        if (dragged != null && BookshelfJournal.isNotNull(dragged.mJournal)) {
            final BookshelfJournal journal = dragged.mJournal;
            // The event and the section check happen only when moveJournal reports a move.
            // Example: a journal from section 0 dropped on slot (1, 2, 0) calls moveJournal(id, 1,
            // 2, 0); if that returns true, 0 != 1 and the method returns true.
            if (BookshelfManager.get().bookshelf().moveJournal(journal.typedId(), sectionIndex, rowIndex, journalIndex)) {
                droppedInAnotherSection = dragged.sectionIndex() != sectionIndex;
                MyBookshelfViewUtils.sendBookshelfEvent("Move_Journal_in_MyBookshelf", journal.toJournalSubset());
            }
        }
        // Done on every drop, moved or not, so the drag state is cleared and the slots redraw in
        // the default edit state.
        tabSubview.onJournalDropped();
        tabSubview.refreshBookshelfAndUnreads(WhatWasUpdated.JUST_THE_BOOKSHELF, tabSubview.defaultEditState());
        return droppedInAnotherSection;
    }

    /**
     * The whatWasUpdated value decides whether title and cover are redone. Visibility, badge,
     * shift and pulse are redone on every call.
     */
    void refresh(WhatWasUpdated whatWasUpdated, BookshelfJournal journal, DrawMode drawMode) {
        mJournal = journal;
        final boolean hasJournal = BookshelfJournal.isNotNull(journal);
        final boolean editing = drawMode != DrawMode.NOT_EDITING;

        if (whatWasUpdated.affectsBookshelfJournals()) {
            mTitleView.setText(journal.title().raw());
            setContentDescription(journal.title().raw());
            if (hasJournal && !journal.coverImage().equals(mShownCoverUrl)) {
                JournalCoverImageUtils.loadCoverAsynchronously(mCoverView, journal.coverImage(), false);
                mShownCoverUrl = journal.coverImage();
            } else if (!hasJournal) {
                // Clearing the cached URL makes a journal later placed here load its cover even if
                // it has the same URL.
                mCoverView.setImageDrawable(null);
                mShownCoverUrl = null;
            }
        }
        // INVISIBLE rather than GONE keeps the children's space in an empty slot.
        mCoverView.setVisibility(hasJournal ? VISIBLE : INVISIBLE);
        mTitleView.setVisibility(hasJournal ? VISIBLE : INVISIBLE);
        mRemoveButton.setVisibility(hasJournal && editing ? VISIBLE : GONE);
        // The badge shows the journal's unread count only when the slot holds a journal and is not
        // editing; otherwise it is set to 0.
        mUnreadBadge.setCount(hasJournal && !editing
                ? BookshelfManager.get().unreads().unreadCountForJournal(journal.typedId()) : 0);

        // Shifts by one slot width. With a width of 200 px, LEFT gives -200, RIGHT gives 200, and
        // any other mode animates back to 0.
        final float shift = drawMode == DrawMode.EDITING_AND_MOVE_TO_THE_LEFT ? -getWidth()
                : drawMode == DrawMode.EDITING_AND_MOVE_TO_THE_RIGHT ? getWidth() : 0;
        animate().translationX(shift);

        refreshPulse(hasJournal);
    }

    /**
     * The journal just added from its table of contents pulses until the adding ends.
     */
    private void refreshPulse(boolean hasJournal) {
        // Pulses only a real journal, only while the activity is adding a journal, and only if it
        // is the controller's chosen journal.
        final boolean pulse = hasJournal
                && mTabSubview.tabActivity().isAddingJournalToBookshelf()
                && journalId().equals(LibraryController.get().chosenJournalId());
        // The animation is started only when none is running, so repeated refreshes do not restart
        // the pulse.
        if (pulse && mPulseView.getAnimation() == null) {
            mPulseView.setVisibility(VISIBLE);
            mPulseView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.bookshelf_journal_pulse_animation));
        } else if (!pulse) {
            mPulseView.clearAnimation();
            mPulseView.setVisibility(INVISIBLE);
        }
    }

    public JournalId journalId() {
        return mJournal.typedId();
    }

    int sectionIndex() {
        return mSectionIndex;
    }

    int rowIndex() {
        return mRowIndex;
    }

    int journalIndex() {
        return mJournalIndex;
    }

    /**
     * A null view gives false. Only section and row are compared, not the slot index.
     */
    boolean sharesTheSameRowWith(MyBookshelfJournalView other) {
        return other != null && other.mSectionIndex == mSectionIndex && other.mRowIndex == mRowIndex;
    }
}
