/*
 * Two-valued choice between an animated and an instant page change.
 */
package com.dorvotro.view.widgets;

public enum PageChangeMode
{
  ANIMATED,
  INSTANT
}
