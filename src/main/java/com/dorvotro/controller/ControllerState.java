/*
 * Immutable pairing of a controller's enum state with a load state and an error, used to detect
 * changes. Equality looks only at the enum and load state; the error is carried along for
 * listeners and hasError.
 */
package com.dorvotro.controller;

//--------------------------------------------------------------
//  ControllerState represents a state in an arbitrary controller's
//  controller|state|error complex.
//--------------------------------------------------------------
// T_ControllerStateEnum:
//    An enum that enumerates states for one of the controllers
//--------------------------------------------------------------
public class ControllerState<T_ControllerStateEnum extends Enum<T_ControllerStateEnum> & ControllerStateEnum> {

    final static Throwable NO_ERROR = new Exception("NO ERROR");

    final public T_ControllerStateEnum enumState;
    final public LoadState loadState;
    final public Throwable error;

    public ControllerState(T_ControllerStateEnum enumState, LoadState loadState) {
	this.enumState = enumState;
	this.loadState = loadState;
	this.error = NO_ERROR;
    }

    public ControllerState(T_ControllerStateEnum enumState, Throwable error) {
	this.enumState = enumState;
	// Supplying an error always yields LOAD_FAILED.
	this.loadState = LoadState.LOAD_FAILED;
	this.error = error;
    }

    @Override
    public boolean equals(Object o) {
	if ( o instanceof ControllerState ) {
	    ControllerState a = (ControllerState)o;
	    // Guards the cast. Enum constants with their own bodies each have a separate class, so
	    // states from two different such constants also fail here, which agrees with the == test.
	    if ( enumState.getClass() == a.enumState.getClass() ) {
		return equals( (T_ControllerStateEnum)a.enumState, a.loadState );
	    }
	}
	return false;
    }

    public boolean equals(T_ControllerStateEnum enumState, LoadState loadState) {
	return ( this.enumState == enumState &&
		 this.loadState == loadState );
    }

    /**
     * A null argument is not a ControllerState, so it counts as distinct.
     */
    public boolean distinctFrom(ControllerState state) {
	return !equals(state);
    }

    public boolean hasError() { return error != NO_ERROR; }

    @Override
    public String toString() {
	return enumState.getClass().getSimpleName() + "[" + enumState + " - " + loadState + "]";
    }
}
