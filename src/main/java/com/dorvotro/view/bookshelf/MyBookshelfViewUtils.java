package com.dorvotro.view.bookshelf;

import android.content.Context;
import android.text.Editable;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dorvotro.R;
import com.dorvotro.app.Events;
import com.dorvotro.models.analytics.AnalyticsDimension;
import com.dorvotro.models.analytics.AnalyticsDimensionOverride;
import com.dorvotro.models.core.journal.JournalSubset;
import com.dorvotro.utils.AndroidViewUtils;
import com.dorvotro.utils.Pair;
import com.dorvotro.view.activities.FiveTabActivity;
import com.dorvotro.view.widgets.AfterTextChangeListener;

/**
 * Static helpers that build and update bookshelf title views and send bookshelf analytics.
 */
public final class MyBookshelfViewUtils {

	/** Private constructor prevents construction */
	private MyBookshelfViewUtils() {
		// NOOP
	}

	/** Create a title view: a layout holding the title {@link EditText} and its clear button */
	static Pair<RelativeLayout, EditText> newTitleView(final MyBookshelfSectionView sectionView, final boolean isSection, final int sectionIndex,
			final int rowIndex) {

		final Context context = sectionView.tabSubview().tabActivity();
		
		final int heightDimenId = isSection ? R.dimen.bookshelf_section_title_height : R.dimen.bookshelf_row_title_height;
		final int padding = AndroidViewUtils.pixelSizeFromDimenId(R.dimen.bookshelf_page_spacing_padding__editing);
		final int editTextHeight = AndroidViewUtils.pixelSizeFromDimenId(heightDimenId);
		final int imageSize = AndroidViewUtils.pixelSizeFromDimenId(R.dimen.search_field_height_div_2);
		// If it's a section, we'll add additional top and bottom padding
		final int topAndBottomPadding = isSection ? AndroidViewUtils.pixelSizeFromDimenId(R.dimen
				.bookshelf_page_spacing_padding__editing) : 0;
		// Sections get additional right padding
		final int rightPadding = isSection ? AndroidViewUtils.pixelSizeFromDimenId(R.dimen.bookshelf_section_title_right_padding) : 0;

		final RelativeLayout outerView = new RelativeLayout(sectionView.tabSubview().tabActivity());
		ViewGroup.LayoutParams paramsOuter = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				editTextHeight);
		outerView.setLayoutParams(paramsOuter);
		outerView.setPadding(0, topAndBottomPadding, rightPadding, topAndBottomPadding);
		final EditText innerText = new EditText(context);
		// Add additional right padding so that the clear button doesn't lay on
		// top of the text.
		innerText.setPadding(padding, 0, padding + padding + imageSize, 0);
		innerText.setTextColor(context.getResources().getColor(R.color.black));
		innerText.setMaxLines(1);
		innerText.setSingleLine();
		RelativeLayout.LayoutParams paramsInner = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		innerText.setLayoutParams(paramsInner);
		// The title starts out not focusable. updateTitleView makes it focusable in touch mode
		// only while editing.
		innerText.setFocusable(false);
		final ImageView clearButton = new ImageView(context);
		clearButton.setId(R.id.clear_button);
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(imageSize, imageSize);
		// The button is imageSize wide and sits padding in from the right edge. That is why the
		// text's right padding is padding*2+imageSize: padding 8 and image 24 give 40 px.
		param.rightMargin = padding;
		param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		param.addRule(RelativeLayout.CENTER_VERTICAL);
		param.alignWithParent = true;
		clearButton.setLayoutParams(param);
		clearButton.setImageDrawable(context.getDrawable(R.drawable.ic_cancel_black_24dp));
		clearButton.setContentDescription(context.getResources().getString(R.string.accessibility__clear_text));
		clearButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View sender) {
					innerText.setText("");
				}
			});
		innerText.addTextChangedListener(new AfterTextChangeListener() {
			@Override
			public void afterTextChanged(Editable text) {
				// this listens for when text is changed in the bookshelf/journal cell

				if (sectionView.tabSubview().isEditing()) {
					AndroidViewUtils.refreshClearButton(innerText, clearButton);
				} else {
					clearButton.setVisibility(View.GONE);
				}
			}
		});
		// Sets the clear button's initial visibility before any text change has happened.
		AndroidViewUtils.refreshClearButton(innerText, clearButton);

		innerText.setOnDragListener(new View.OnDragListener() {

			@Override
			public boolean onDrag(final View view, final DragEvent dragEvent) {

				if (dragEvent.getAction() == DragEvent.ACTION_DROP) {
					// A drop on a title goes to the shared journal drop handler with the section
					// and row this title was built for.
					MyBookshelfJournalView.onDropEvent(dragEvent, sectionView.tabSubview(), sectionIndex, rowIndex, 4);
					return true;
				} else if (dragEvent.getAction() == DragEvent.ACTION_DRAG_ENTERED) {
					// Entering the title means the drag is no longer over a journal
					sectionView.tabSubview().onDragOverNonJournalView();
					return true;
				} else if (dragEvent.getAction() == DragEvent.ACTION_DRAG_LOCATION) {
					sectionView.onDragLocation(view, dragEvent);
					return true;
				}
				return false;
			}
		});

		// Long clicking the title starts editing
		innerText.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(final View v) {
				// startEditing does nothing if editing is already on. Focus still moves to this
				// title either way.
				sectionView.tabSubview().startEditing();
				// Move the focus to the EditText that executed the long click
				// action.
				innerText.requestFocusFromTouch();
				return true;
			}
		});


		outerView.addView(innerText);
		outerView.addView(clearButton);

		return new Pair<>(outerView, innerText);
	}

	/** Update the values of the title {@link EditText} */
	static void updateTitleView(final FiveTabActivity fiveTabActivity, final EditText editText, boolean isEditing) {
		// Leaving edit mode drops focus and hides the keyboard if it is open, so no title keeps
		// taking input.
		if (!isEditing) {
			editText.clearFocus();
			editText.setFocusableInTouchMode(false);
			editText.setFocusable(false);
			if (fiveTabActivity.isKeyboardOpened()) {
				AndroidViewUtils.hideSoftKeyboard(editText.getContext(), editText);
			}
		} else {
			editText.setFocusableInTouchMode(true);
		}
	}

	/**
	 * Ensure that we don't call {@link MyBookshelfTabSubview#stopEditing()}
	 * recursively. Not relevant to adding a journal to the bookshelf.
	 *
	 * @param subview     the tab subview we're coming from
	 * @param editTextRow the edit text row we should stop editing both components of
	 */
	static void stopEditingTitleAfterReturnPress(final MyBookshelfTabSubview subview, final EditText editTextRow) {

		// The focus listener is removed before stopEditing and put back afterwards, whether or not
		// stopEditing ran.
		final View.OnFocusChangeListener originalFocusListener = editTextRow.getOnFocusChangeListener();
		editTextRow.setOnFocusChangeListener(null);
		if (!subview.tabActivity().isAddingJournalToBookshelf()) {
			subview.stopEditing();
		}
		editTextRow.setOnFocusChangeListener(originalFocusListener);
	}

	public static void sendBookshelfEvent(String action, JournalSubset subset) {
		int journalId = subset.getJournalId();
		AnalyticsDimension dimension = AnalyticsDimension.JOURNAL_ID;
		// The journal id is sent both as a string dimension and as the event's numeric value.
		AnalyticsDimensionOverride dimensionOverride = new AnalyticsDimensionOverride(dimension, "" + journalId);
		Events.send("MyBookshelf", action, subset.title(), (long) journalId, dimensionOverride);
	}

}
