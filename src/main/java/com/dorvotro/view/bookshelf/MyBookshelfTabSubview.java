package com.dorvotro.view.bookshelf;

import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.dorvotro.R;
import com.dorvotro.controller.ControllerState;
import com.dorvotro.controller.FiveTabControllerState;
import com.dorvotro.controller.LibraryController;
import com.dorvotro.controller.LoadState;
import com.dorvotro.controller.TocController;
import com.dorvotro.models.bookshelf.BookshelfManager;
import com.dorvotro.models.bookshelf.BookshelfManager.ViewListener;
import com.dorvotro.models.bookshelf.BookshelfManager.ViewListener.WhatWasUpdated;
import com.dorvotro.models.bookshelf.BookshelfRow;
import com.dorvotro.utils.AndroidViewUtils;
import com.dorvotro.utils.DeviceOrientation;
import com.dorvotro.utils.PojoUtils;
import com.dorvotro.view.activities.AbstractFiveTabSubview;
import com.dorvotro.view.activities.FiveTabActivity;
import com.dorvotro.view.widgets.EditablePage;

/**
 * View which shows the logged in user's "My Bookshelf"
 */
public class MyBookshelfTabSubview extends AbstractFiveTabSubview implements EditablePage, MyBookshelfResizable {
	/** The log tag for bookshelf debugging */
	static final String BOOKSHELF_DEBUGGING_LOG_TAG = "BOOKSHELF_DEBUGGING";
	/**
	 * Listener for changes to the bookshelf. Basically just calls its parent
	 * {@link MyBookshelfTabSubview}'s
	 * {@link #refreshBookshelfAndUnreads(WhatWasUpdated, MyBookshelfEditState)}
	 */
	private final ViewListener mBookshelfListener = new AbstractBookshelfViewListener() {
		@Override
		public void onUpdate(final WhatWasUpdated whatWasUpdated) {
			// The current edit state is passed rather than a fixed one, so an update that arrives
			// while editing keeps the section views in editing mode.
			refreshBookshelfAndUnreads(whatWasUpdated, defaultEditState());
		}
	};
	/** Stores whether editing is "currently in progress" */
	private boolean mIsEditing = false;
	/** Stores whether the user is currently swiping between sections */
	private boolean mIsAnimating = false;
	/**
	 * Stores whether the edit menu item's action text view has been set up yet
	 */
	private boolean mIsActionBarTextViewSetUp = false;
	/** The inner view *or null if there isn't one* */
	private View mInnerView;
	/** The {@link ViewPager} displaying the bookshelf subsections */
	private ViewPager mViewPager = null;
	/** The {@link MyBookshelfJournalView} currently being dragged over, if any */
	private MyBookshelfJournalView mJournalViewBeingDraggedOver = null;
	private final TextToSpeech mTextToSpeech;
	/** The {@link MyBookshelfJournalView} currently being dragged, if any */
	private MyBookshelfJournalView mJournalViewBeingDragged = null;
	/** The last time that {@link #onJournalDropped()} was called */
	private long mLastJournalDropTime = Long.MIN_VALUE;

	/**
	 * Basic constructor for {@link MyBookshelfTabSubview}
	 *
	 * @param tabActivity the activity owning this view
	 */
	public MyBookshelfTabSubview(final FiveTabActivity tabActivity) {
		super(tabActivity);
		mTextToSpeech = new TextToSpeech(getContext(), new TextToSpeech.OnInitListener() {

			@Override
			public void onInit(int status) {
			}});
	}

	/**
	 * Shuts down the speech engine's connection; called when the owning activity is destroyed
	 */
	public void onDestroy() {
		mTextToSpeech.shutdown();
	}

	@Override
	protected void initInnerView() {

		mInnerView = inflate(tabActivity(), R.layout.tab_subview__my_bookshelf, this);

		setBackgroundColor(getContext().getResources().getColor(R.color.bookshelf_background));

		final View loginPrompt = getLoginPrompt(mInnerView);
		loginPrompt.findViewById(R.id.fragment_my_bookshelf_continue_link).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				LibraryController.get().actions().showBzLoginPopUp();
			}
		});

		// The pager must exist before the listener below is attached and before the orientation
		// refresh at the end, which both read mViewPager.
		mViewPager = setUpPager(new MyBookshelfSectionAdapter(this), 4);

		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			// Any non-idle state, dragging or settling, counts as animating. isAnimating() stays
			// true until the pager is fully at rest.
			@Override
			public void onPageScrollStateChanged(final int state) {
				// state: 0 = idle, 1 = dragging, 2 = settling
				if (state == 0) {
					mIsAnimating = false;
				} else {
					mIsAnimating = true;
				}
			}

			@Override
			public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
				// This fires on every scroll frame, so initSection runs many times for the same
				// position during one swipe.
				if (positionOffsetPixels != 0) {
					mIsAnimating = true;
				}
				initSection(position);
			}

			@Override
			public void onPageSelected(final int position) {
				initSection(position);
			}
		});

		refreshLandscapeVsPortrait(deviceOrientation());
	}

	/**
	 * Initialize all {@link MyBookshelfSectionView}s
	 * <p>
	 * This works regardless of the user's current swipe location
	 */
	public void initAllSections() {
		// Only pages currently attached to the pager are reached. Pages the adapter has not
		// created are skipped.
		final ViewPager viewPager = getViewPager();
		for (int i = 0; i < viewPager.getChildCount(); i++) {
			final View view = viewPager.getChildAt(i);
			if (view instanceof MyBookshelfSectionView) {
				final MyBookshelfSectionView bookshelfSectionView = (MyBookshelfSectionView) view;
				bookshelfSectionView.initRows();
			}
		}
	}

	/**
	 * Calls {@link MyBookshelfSectionView#initRows()} for the
	 * {@link MyBookshelfSectionView} whose section index matches the specified
	 * index. This method should only be called internally.
	 *
	 * @param index the index of the section view to initialize
	 */
	void initSection(int index) {
		final MyBookshelfSectionView sectionView = sectionViewWithSectionIndex(index);
		if (sectionView != null) {
			sectionView.initRows();
		}
	}

	@Override
	public void onLoadStateChange(ControllerState<?> state) {
		// While loading, auth is read from LibraryController. Once loaded, it comes from whether
		// the state is LOADED_WITH_BZ_AUTH.
		if (state.loadState == LoadState.LOADING) {
			toggleViewBasedOnAuthState(LibraryController.get().isInBzAuthedState());
			showLoadingModal(R.string.loading_bookshelf);
		} else if (state.loadState == LoadState.LOAD_FAILED) {
			showLoadingModalError(R.string.bookshelf_load_failed);
		} else if (state.loadState.loadedWithOrWithoutBzAuth()) {
			toggleViewBasedOnAuthState(state.loadState == LoadState.LOADED_WITH_BZ_AUTH);
			hideLoadingModal();
		}
		// Runs for every load state, including failure, so the sections always reflect the latest
		// bookshelf data.
		refreshBookshelfAndUnreads(WhatWasUpdated.BOOKSHELF_AND_UNREADS, defaultEditState());
	}

	@Override
	public boolean isEditing() {
		return mIsEditing;
	}

	/**
	 * @return whether the user is currently swiping between sections
	 */
	boolean isAnimating() {
		return mIsAnimating;
	}

	/**
	 * @return the journal view currently being dragged over
	 */
	MyBookshelfJournalView journalViewBeingDraggedOver() {
		return mJournalViewBeingDraggedOver;
	}

	/**
	 * @return the {@link MyBookshelfJournalView} currently being dragged, if any
	 */
	MyBookshelfJournalView journalViewBeingDragged() {
		return mJournalViewBeingDragged;
	}

	/**
	 * @return the last time that {@link #onJournalDropped()} was called
	 */
	long lastJournalDropTime() {
		return mLastJournalDropTime;
	}

	@Override
	public boolean startEditing() {
		if (!isEditing()) {
			// This must be set before the refresh below, because refreshBookshelfAndUnreads reads
			// isEditing() when it recalculates spacing.
			mIsEditing = true;

			refreshBookshelfAndUnreads(WhatWasUpdated.BOOKSHELF_AND_UNREADS, MyBookshelfEditState.STARTED_EDITING);
			tabActivity().refreshOptionsMenu(FiveTabControllerState.MY_BOOKSHELF);

			// If we're adding a journal, start a visit to the bookshelf.
			if (tabActivity().isAddingJournalToBookshelf()) {
				// A UI visit is started only in add-journal mode. stopEditing ends it under the
				// same condition.
				BookshelfManager.get().startUiVisit(mBookshelfListener);
			}

			return true;
		}
		return false;
	}

	/**
	 * Call this method when a journal drag starts
	 *
	 * @param journalViewBeingDragged the initial journal view being dragged
	 */
	void onStartJournalDrag(final MyBookshelfJournalView journalViewBeingDragged) {
		mJournalViewBeingDragged = journalViewBeingDragged;
		// At drag start the journal is hovering over its own slot.
		mJournalViewBeingDraggedOver = journalViewBeingDragged;
	}

	/**
	 * Call this method when a dragged journal has been dropped
	 */
	void onJournalDropped() {
		mJournalViewBeingDragged = null;
		mJournalViewBeingDraggedOver = null;
		mLastJournalDropTime = PojoUtils.currentTimeMillis();
	}

	boolean isDragging() {
		// Dragging is keyed only on the dragged view. The hovered view may be null mid-drag.
		return mJournalViewBeingDragged != null;
	}

	/**
	 * Call this method when we're not even hovering over a journal.
	 */
	void onDragOverNonJournalView() {
		onDragOverJournal(null);
	}

	/**
	 * @return the "default" editing state to pass to methods like
	 *         {@link #refreshBookshelfAndUnreads(WhatWasUpdated, MyBookshelfEditState)}
	 *         for the current editing state of this tab
	 */
	MyBookshelfEditState defaultEditState() {
		return isEditing() ? MyBookshelfEditState.IS_EDITING : MyBookshelfEditState.IS_NOT_EDITING;
	}

	/**
	 * Call this method when we're hovering directly over a journal.
	 * <p>
	 * Takes care of refreshing the bookshelf views.
	 *
	 * @param view the journal view being dragged over, *or null if the user is
	 *             now not hovering over a journal*
	 */
	void onDragOverJournal(final MyBookshelfJournalView view) {
		// Hovering a journal refreshes only that journal's section. Hovering off refreshes every
		// section, because the previously hovered section is no longer known.
		mJournalViewBeingDraggedOver = view;
		final WhatWasUpdated whatWasUpdated = WhatWasUpdated.JUST_THE_BOOKSHELF;
		final MyBookshelfEditState editState = defaultEditState();
		if (mJournalViewBeingDraggedOver != null) {
			final MyBookshelfSectionView sectionView = sectionViewWithSectionIndex(mJournalViewBeingDraggedOver.sectionIndex());
			if (sectionView != null) {
				sectionView.refresh(whatWasUpdated, editState);
			}
			speakJournalMoveText();
		} else {
			refreshBookshelfAndUnreads(whatWasUpdated, editState);
		}
	}

	/** Builds the spoken text describing where the dragged journal would move to */
	private void speakJournalMoveText() {
		// Worked cases. In the same row, hovering the journal's own slot says "Put journal back".
		// A slot inside the row says its index plus one, so index 1 gives "column 2". A slot past
		// the end says "column <count>", because the dragged journal leaves its own slot: with 3
		// journals that is "column 3". If the dragged journal is already last, it says "Put
		// journal back". In another row, a full row says "Row full" and an empty row says just
		// "Move to <title>". A slot past the end there says count plus one, so 3 journals give
		// "column 4".
		String opener = "Move to ";
		final BookshelfRow draggedOverRow = rowOfJournalView(mJournalViewBeingDraggedOver);
		final BookshelfRow draggedRow = rowOfJournalView(mJournalViewBeingDragged);
		
		String ttFinalText = opener + draggedOverRow.title();
		
		if (draggedOverRow == draggedRow) {
			if (mJournalViewBeingDraggedOver.journalIndex() == mJournalViewBeingDragged.journalIndex()) {
				ttFinalText = "Put journal back";
			}
			else {
				if (mJournalViewBeingDraggedOver.journalIndex() < draggedOverRow.journalCount()) {
					ttFinalText += " column " + (mJournalViewBeingDraggedOver.journalIndex() + 1);
				} else {
					if (mJournalViewBeingDragged.journalIndex() == draggedOverRow.journalCount() - 1)
					ttFinalText = "Put journal back";
					else {
						ttFinalText += " column " + (draggedOverRow.journalCount());
					}
				}
			}
		}
		else { 
			if (!draggedOverRow.hasMoreRoom()) {
				ttFinalText = "Row full";
			} 
			else if (draggedOverRow.journalCount() == 0) { 
				// Empty row: no column to announce
			}
			else {
				if (mJournalViewBeingDraggedOver.journalIndex() >= draggedOverRow.journalCount()) {
					ttFinalText += " column " + (draggedOverRow.journalCount() + 1);
				} else {
					ttFinalText += " column " + (mJournalViewBeingDraggedOver.journalIndex() + 1);
				}
			}
		}
		speak(ttFinalText);
	}

	/**
	 * @return the {@link BookshelfRow} of the row/section in which the journal
	 *         view is
	 */
	private BookshelfRow rowOfJournalView(final MyBookshelfJournalView view) {
		return sectionViewWithSectionIndex(view.sectionIndex()).section().row(view.rowIndex());
	}

	/**
	 * Matches on sectionIndex() rather than child position, because ViewPager children are kept
	 * in the order they were added, not page order. Only pages that are currently attached can
	 * match.
	 *
	 * @return the attached section view whose section index matches, *or null
	 * if none is attached*
	 */
	private MyBookshelfSectionView sectionViewWithSectionIndex(int sectionIndex) {
		final ViewPager viewPager = getViewPager();
		if (viewPager != null) {
			for (int i = 0; i < viewPager.getChildCount(); i++) {
				final View view = viewPager.getChildAt(i);
				if (view instanceof MyBookshelfSectionView
						&& ((MyBookshelfSectionView) view).sectionIndex() == sectionIndex) {
					return (MyBookshelfSectionView) view;
				}
			}
		}
		return null;
	}

	/** Spoken feedback hook; currently does nothing */
	void speak(String writtenData) {
	}
	
	@Override
	public boolean stopEditing() {
		// Drag state is cleared as well, so a drag cannot outlive editing.
		if (isEditing()) {
			mIsEditing = false;
			mJournalViewBeingDraggedOver = null;
			mJournalViewBeingDragged = null;
			if (tabActivity().isAddingJournalToBookshelf()) {
				// In add-journal mode this ends the UI visit that startEditing began. Completion
				// is handed to the TOC controller instead of refreshing the views here.
				BookshelfManager.get().endUiVisit(mBookshelfListener);

				TocController.get().actions().onBookshelfEditingComplete();
			} else {
				refreshBookshelfAndUnreads(WhatWasUpdated.BOOKSHELF_AND_UNREADS, MyBookshelfEditState
						.STOPPED_EDITING);
				tabActivity().refreshOptionsMenu(FiveTabControllerState.MY_BOOKSHELF);
			}
			
			return true;
		}
		return false;
	}

	private View getInnerView() {
		return mInnerView;
	}

	/**
	 * Refresh all {@link MyBookshelfSectionView}s and and populate their values
	 * with bookshelf data.
	 *
	 * @param whatWasUpdated which field was updated in the bookshelf
	 * @param editState      the edit state of the screen you're currently in
	 */
	void refreshBookshelfAndUnreads(final WhatWasUpdated whatWasUpdated, final MyBookshelfEditState editState) {
		final ViewPager viewPager = getViewPager();
		if (viewPager != null) {
			// Child positions 0 to childCount-1 are used as section indexes here.
			for (int i = 0; i < viewPager.getChildCount(); i++) {
				refreshBookshelfAndUnreadsForSection(i, whatWasUpdated, editState);
			}
		}
		// Spacing changes only on a start or stop transition, not on every refresh while editing.
		if (editState.meansJustStartedOrJustStopped()) {
			// Note that editing started or stopped, so we need to refresh the
			// spacing
			refreshSpacingBasedOnEditingState(isEditing(), deviceOrientation());
		}
	}

	/**
	 * @return a {@link DeviceOrientation} based on the configuration of this
	 * view's resources
	 */
	public DeviceOrientation deviceOrientation() {
		return DeviceOrientation.fromAndroidConfiguration(getResources().getConfiguration());
	}

	/**
	 * Refresh the {@link MyBookshelfSectionView} at the specified section index
	 * with bookshelf section data.
	 *
	 * @param sectionIndex   the section index to refresh
	 * @param whatWasUpdated which field was updated in the bookshelf
	 * @param editState      the edit state of the screen you're currently in
	 */
	private void refreshBookshelfAndUnreadsForSection(int sectionIndex, final WhatWasUpdated whatWasUpdated, final MyBookshelfEditState
			editState) {
		if (getViewPager() != null) {
			sectionViewAtIndex(sectionIndex).refresh(whatWasUpdated, editState);
		}
	}

	/**
	 * @return the section view at the specified index, *or null if the
	 * ViewPager is null / the index is not a MyBookshelfSectionView*
	 */
	private MyBookshelfSectionView sectionViewAtIndex(int index) {
		final ViewPager viewPager = getViewPager();
		if (viewPager != null) {
			final View newView = viewPager.getChildAt(index);
			if (newView instanceof MyBookshelfSectionView) {
				return (MyBookshelfSectionView) newView;
			}
		}
		return null;
	}

	@Override
	public void onShown() {
		tabActivity().refreshOptionsMenu(FiveTabControllerState.MY_BOOKSHELF);
		// Each onShown starts a UI visit. onHidden ends it.
		BookshelfManager.get().startUiVisit(mBookshelfListener);
		refreshLandscapeVsPortrait(deviceOrientation());
		tabActivity().showActionBar();
		showBackButton(false);
		setActionBarText(R.string.my_bookshelf);
	}

	@Override
	public void onRefresh() {
		refreshBookshelfAndUnreads(WhatWasUpdated.JUST_THE_BOOKSHELF, defaultEditState());
	}

	@Override
	public void onHidden() {
		tabActivity().refreshOptionsMenu();
		BookshelfManager.get().endUiVisit(mBookshelfListener);
		// Returns false and does nothing when not editing.
		stopEditing();
	}

	private void toggleViewBasedOnAuthState(boolean authed) {
		final View view = getInnerView();
		if (view != null) {
			if (authed) {
				hideLoginPrompt(view);
				showBookshelf(view);
			} else {
				showLoginPrompt(view);
				hideBookshelf(view);
			}
			tabActivity().refreshOptionsMenu();
		}
	}

	private void showBookshelf(final View view) {
		if (view != null) {
			final ViewPager viewPager = getViewPager();
			if (viewPager != null) {
				viewPager.setVisibility(View.VISIBLE);
			}
			view.setLongClickable(true);
			// A long press anywhere on the bookshelf enters editing. It returns false when already
			// editing, so the press is not consumed.
			view.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(final View v) {
					if (!isEditing()) {
						startEditing();
						return true;
					}
					return false;
				}
			});
		}
	}

	private void hideBookshelf(final View view) {
		if (view != null) {
			final ViewPager viewPager = getViewPager();
			if (viewPager != null) {
				viewPager.setVisibility(View.GONE);
			}
			// Signed-out users cannot enter editing by long press. The listener stays attached but
			// is not triggered while long-click is off.
			view.setLongClickable(false);
		}
	}

	private static View getLoginPrompt(final View view) {
		return view.findViewById(R.id.fragment_my_bookshelf_log_in_prompt);
	}

	/** Hide the login prompt from the view */
	private static void hideLoginPrompt(final View view) {
		final View loginPrompt = getLoginPrompt(view);
		if (loginPrompt != null) {
			loginPrompt.setVisibility(View.GONE);
		}
	}

	/** Show the login prompt in the view */
	private static void showLoginPrompt(final View view) {
		final View loginPrompt = getLoginPrompt(view);
		if (loginPrompt != null) {
			loginPrompt.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public FiveTabControllerState state() {
		return FiveTabControllerState.MY_BOOKSHELF;
	}

	@Override
	public boolean onBackPressed() {
		if (isEditing()) {
			stopEditing();
			return true;
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.my_bookshelf_action__edit) {
			if (isEditing()) {
				stopEditing();
			} else {
				startEditing();
			}
			return true;
		}
		return false;
	}

	@Override
	protected void setTabSpecificMenuOptions(Menu menu, boolean actionsVisible) {
		final BookshelfManager bookshelfManager = BookshelfManager.get();
		final boolean isBookshelfLoaded = bookshelfManager.isBookshelfLoaded();
		if (actionsVisible && isBookshelfLoaded) {
			final MenuItem editItem = menu.findItem(R.id.my_bookshelf_action__edit);
			final TextView actionTextView;
			// The action view is built once. Later menu refreshes only reuse it and update its
			// text.
			if (!mIsActionBarTextViewSetUp) {
				editItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				editItem.setActionView(R.layout.action_bar_textview);
				int textColor = tabActivity().getResources().getColor(R.color.electric_blue_light);
				actionTextView = (TextView) editItem.getActionView();
				actionTextView.setTextColor(textColor);
				actionTextView.setPadding(0, 0, tabActivity().getResources().getDimensionPixelSize(R.dimen
						.article_interstitial_padding_div_2), 0);
				// With a custom action view, taps go to the view, not the menu item, so they are
				// forwarded to onOptionsItemSelected by hand.
				actionTextView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(final View v) {
						onOptionsItemSelected(editItem);
					}
				});
				mIsActionBarTextViewSetUp = true;
			} else {
				actionTextView = (TextView) editItem.getActionView();
			}
			editItem.setVisible(true);
			actionTextView.setText(isEditing() ? tabActivity().getString(R.string.bookshelf_item_action__done_editing) : tabActivity
					().getString(R.string.my_bookshelf_action__edit));
		}
	}

	@Override
	public void refreshLandscapeVsPortrait(DeviceOrientation orientation) {
		// Uses mIsEditing through defaultEditState, so a rotation keeps the editing spacing.
		refreshSpacingBasedOnEditingState(defaultEditState().isEditing(), orientation);

		if (mViewPager != null) {
			// The adapter is notified before each attached section is refreshed for the new
			// orientation.
			mViewPager.getAdapter().notifyDataSetChanged();

			for (int i = 0; i < mViewPager.getChildCount(); i++) {
				final View childView = mViewPager.getChildAt(i);
				if (childView instanceof MyBookshelfSectionView) {
					final MyBookshelfSectionView sectionView = (MyBookshelfSectionView) childView;
					sectionView.refreshLandscapeVsPortrait(orientation);
				}
			}
		}
	}

	public MyBookshelfSectionView sectionView(int index) {
		return (MyBookshelfSectionView) mViewPager.getChildAt(index);
	}

	@Override
	public void refreshSpacingBasedOnEditingState(boolean isEditing, DeviceOrientation deviceOrientation) {
		if (mViewPager != null) {
			final int resId;
			if (isEditing) {
				resId = R.dimen.bookshelf_page_spacing__editing;
				// While editing, clipping is off, so neighbouring pages show inside the wider side
				// padding.
				mViewPager.setClipToPadding(false);

			} else {
				resId = R.dimen.bookshelf_page_spacing;
				mViewPager.setClipToPadding(true);
			}
			final int padding = AndroidViewUtils.pixelSizeFromDimenId(resId);
			mViewPager.setPadding(padding, 0, padding, 0);

			// finally, do this ViewPager hack: a fake drag to refresh the pages
			mViewPager.beginFakeDrag();
			mViewPager.endFakeDrag();
		}
	}
}
