/*
 * Reports a controller state of a chosen enum type and an integer page position.
 */
package com.dorvotro.view.widgets;

import com.dorvotro.controller.ControllerStateEnum;

public interface IsPageViewForState<T_ControllerStateEnum extends ControllerStateEnum>
{
  public T_ControllerStateEnum state();

  public int pagePosition();
}
