/*
 * An AppCompatImageView subclass that adds only the constructor used for XML inflation, so layouts
 * can declare it under its own type.
 */
package com.dorvotro.view.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class JournalCoverImageView extends AppCompatImageView
{
  public JournalCoverImageView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }
}
