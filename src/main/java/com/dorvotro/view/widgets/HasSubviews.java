/*
 * Declares View's findViewById and getContext, so every View subclass already satisfies it.
 */
package com.dorvotro.view.widgets;

import android.content.Context;
import android.view.View;

public interface HasSubviews
{
  public <T extends View> T findViewById(int id);

  public Context getContext();
}
