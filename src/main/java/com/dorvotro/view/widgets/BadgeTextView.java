/*
 * Small count badge: white, bold, centred text on a badge drawable, hidden whenever the count is
 * zero or below. A styleable boolean read from XML picks between two background and padding
 * variants.
 */
package com.dorvotro.view.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import com.dorvotro.R;
import com.dorvotro.utils.AndroidViewUtils;
import com.dorvotro.utils.graphics.Units;

public class BadgeTextView extends AppCompatTextView {

    /**
     * Starts at -1, but both constructors call setCount(0), so callers see 0 until a count is set.
     */
    private int mCount = -1;
    private boolean mBlue = false;

    public BadgeTextView(Context context) {
        super(context);
        this.initializeView(context);
        this.setCount(0);
    }

    // Used when inflated from an XML layout
    public BadgeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BadgeTextView,0,0);
        try {
            // Defaults to false when the attribute is absent, and must be read before
            // initializeView, which picks drawable and padding from it; the TypedArray is recycled
            // even if reading throws.
            mBlue = a.getBoolean(0, false);
        } finally {
            a.recycle();
        }
        this.initializeView(context);
        this.setCount(0);
    }

    private void initializeView(Context context) {
        // Units needs the context before dp2px converts 18 dp to pixels for the minimum width.
        Units.setContext(context);
        this.setMinWidth(Units.dp2px(18));
        this.setTextColor(getResources().getColor(R.color.white));
        this.setTypeface(null, Typeface.BOLD);
        if (mBlue) {
            this.setBackgroundDrawable(getResources().getDrawable(R.drawable.unread_badge_grey_background));
        } else {
            this.setBackgroundDrawable(getResources().getDrawable(R.drawable.unread_badge_background));
        }
        this.setGravity(Gravity.CENTER);

        // mBlue selects the toc side padding with zero vertical padding; otherwise both bookshelf
        // badge paddings are used.
        int hPadId = mBlue ? R.dimen.toc_unread_badge_side_padding : R.dimen.bookshelf_journal_unread_badge_side_padding;
        int vPadId = mBlue ? R.dimen.zero_dp : R.dimen.bookshelf_journal_unread_badge_vertical_padding;
        int hPadding = this.getResources().getDimensionPixelSize(hPadId);
        int vPadding = this.getResources().getDimensionPixelSize(vPadId);
        this.setPadding(hPadding, vPadding, hPadding, vPadding);

        AndroidViewUtils.setTextSizeInDp(context, this, R.dimen.bookshelf_journal_unread_badge_size);
    }

    public void setCount(int count) {
        mCount = count;
        this.setText("" + count);
        // Zero or negative counts hide the badge and free its space; e.g. 3 shows "3", while 0
        // still sets the text "0" but the view is GONE.
        this.setVisibility(count <= 0 ? GONE : VISIBLE);
    }

    public int getCount() {
        return mCount;
    }
}
