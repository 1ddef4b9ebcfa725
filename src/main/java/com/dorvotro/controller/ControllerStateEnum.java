/*
 * Empty marker that controller state enums implement so generic bounds can require one.
 */
package com.dorvotro.controller;

public interface ControllerStateEnum {

}
