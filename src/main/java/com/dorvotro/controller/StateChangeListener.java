/*
 * Receives controller notifications: a plain refresh, or the old and new state on a change.
 */
package com.dorvotro.controller;

public interface StateChangeListener<T_EnumState extends Enum<T_EnumState> & ControllerStateEnum> {

    void onRefresh();
    void onStateChange(ControllerState<T_EnumState> oldState, ControllerState<T_EnumState> newState);

}
