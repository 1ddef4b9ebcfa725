package com.dorvotro.controller;

import com.dorvotro.utils.Logger;

//--------------------------------------------------------------
//  AbstractControllerActions abstracts out most of the boilerplate 
//  for sub-controllers and top-level controllers.
//--------------------------------------------------------------
// T_Controller:
//    The type of the controller associated with this T_Actions
//    and those that inherit T_Actions
//
//--------------------------------------------------------------
public abstract class AbstractControllerActions<T_Controller extends AbstractController> {

    /**
     * Assigned during AbstractController construction via newActions(), so the controller is not
     * fully built while this constructor runs.
     */
    final protected T_Controller mController;

    //--------------------------------------------------------------
    //  Initialization
    //--------------------------------------------------------------

    protected AbstractControllerActions(T_Controller controller) {
	this.mController = controller;
    }

    //--------------------------------------------------------------
    //  Helpers
    //--------------------------------------------------------------

    /**
     * Note: This method should only be called by subclasses of
     * ControllerActions.
     *
     * Logs that an action was performed in a state that does not allow it.
     */
    protected void onIllegalAction() {
	// Only logs; the action is dropped and nothing is thrown.
	Logger.e(getClass().getSimpleName(), "Illegal action performed for state: " + mController.state());
    }
}
