/*
 * Single-value state enum used by VoidController.
 */
package com.dorvotro.controller;

public enum VoidControllerState implements ControllerStateEnum
{
   VOID;
}
