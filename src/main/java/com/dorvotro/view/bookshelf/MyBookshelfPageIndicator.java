/*
 * Builds all its dots once, in the constructor, one per Bookshelf.SECTION_COUNT. Sizes, spacing,
 * padding and minimum height come from dimension resources. The highlighted section is fixed at
 * construction; nothing here changes it later.
 */
package com.dorvotro.view.bookshelf;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dorvotro.R;
import com.dorvotro.models.bookshelf.Bookshelf;

/**
 * A row of one dot per bookshelf section in a section's title bar; the dot of that section is
 * solid and the others are faded.
 */
public class MyBookshelfPageIndicator extends LinearLayout {

    /**
     * Opacity of the dots of sections other than the one shown.
     */
    private static final float FADED_DOT_ALPHA = 0.3f;

    public MyBookshelfPageIndicator(Context context, int sectionIndex) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        final int diameter = getResources().getDimensionPixelSize(R.dimen.bookshelf_page_dot_diameter);
        final int spacing = getResources().getDimensionPixelSize(R.dimen.bookshelf_page_dot_spacing);
        final int sidePadding = getResources().getDimensionPixelSize(R.dimen.bookshelf_page_dot_side_padding);
        setPadding(sidePadding, 0, sidePadding, 0);
        setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.bookshelf_paging_indicator_height));

        for (int i = 0; i < Bookshelf.SECTION_COUNT; ++i) {
            final ImageView dot = new ImageView(context);
            final LayoutParams params = new LayoutParams(diameter, diameter);
            // Only the dots after the first get a left margin, so spacing falls only between dots.
            // For example, three dots of diameter d take 3d plus twice the spacing, plus the side
            // padding.
            params.leftMargin = i == 0 ? 0 : spacing;
            dot.setLayoutParams(params);
            dot.setImageResource(R.drawable.my_bookshelf_page_dot);
            // A sectionIndex outside 0 to SECTION_COUNT - 1 leaves every dot faded.
            dot.setAlpha(i == sectionIndex ? 1f : FADED_DOT_ALPHA);
            addView(dot);
        }
    }
}
