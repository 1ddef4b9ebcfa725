/*
 * Base for a tree of controllers, each owning an actions object, a state listener and the state it
 * last reported. A subclass supplies newActions, computes its current state on demand in state(),
 * and adds its children in its own constructor. A change fired from any controller climbs parent
 * links to the root. The root then walks its subtree depth-first, parent before children, compares
 * each controller's freshly computed state with the last one reported, and notifies only the
 * listeners whose state differs. clearAllControllers resets the same subtree in the same order.
 */
package com.dorvotro.controller;

import com.dorvotro.utils.Logger;

import java.util.ArrayList;
import java.util.List;

//--------------------------------------------------------------
//  AbstractController abstracts out most of the boilerplate 
//  for sub-controllers and top-level controllers.
//--------------------------------------------------------------
// T_Actions:
//    The type of the action controller associated with this T_Controller
//    and those that inherit T_Controller
//
// T_ControllerStateEnum:
//    An enum type that enumerates states for T_Controller
//    and those that inherit T_Controller
//
// T_ParentController:
//    The class that owns T_Controller and those that inherit T_Controller
//--------------------------------------------------------------
public abstract class AbstractController<T_Actions     extends AbstractControllerActions<?>,
                                         T_ControllerStateEnum       extends Enum<T_ControllerStateEnum> & ControllerStateEnum,
                                         T_ParentController extends AbstractController<?,?,?>> {
  /**
   * A null or VoidController parent makes this controller the root for dispatch.
   */
  final protected T_ParentController mParentController;                // controller through which state changes are propagated
  final private   T_Actions mActions;
             final   protected StateChangeListener<T_ControllerStateEnum> mStateListener;
  final private   T_ControllerStateEnum mInitialEnumState;

  /**
   * Last state passed to the listener. It starts as the initial enum with NOT_STARTED load state,
   * so the first dispatch notifies only if the computed state already differs from that.
   */
  protected       ControllerState<T_ControllerStateEnum> mLastState;
  final private List<AbstractController<?, ?, ?>> mChildControllers;

  //--------------------------------------------------------------
  // Initialization
  //--------------------------------------------------------------

  protected AbstractController(T_ParentController parentController, StateChangeListener<T_ControllerStateEnum> stateListener, T_ControllerStateEnum initialEnumState ) {
      this(parentController, stateListener, initialEnumState, new ControllerState<T_ControllerStateEnum>( initialEnumState, LoadState.NOT_STARTED ) );
  }

  protected AbstractController(T_ParentController parentController, StateChangeListener<T_ControllerStateEnum> stateListener, T_ControllerStateEnum initialEnumState, ControllerState<T_ControllerStateEnum> lastState) {
    this.mParentController = parentController;
    // newActions runs inside this constructor, before the subclass constructor body, so an
    // override must not rely on subclass fields being set yet. Passing this to the actions object
    // works because that constructor only keeps the reference.
    this.mActions          = newActions();
    this.mStateListener    = stateListener;
    this.mInitialEnumState = initialEnumState;
    this.mLastState        = lastState;
    this.mChildControllers = new ArrayList<AbstractController<?, ?, ?>>();
  }

  //--------------------------------------------------------------
  // Subclasses Override
  //--------------------------------------------------------------

  // N.B. actions should ALWAYS inherit from AbstractControllerActions
  protected abstract T_Actions newActions();
  public    abstract ControllerState<T_ControllerStateEnum> state();

  // Note: Children should never call clear() on their parents,
  //       and should only call clear() on themselves
  protected abstract void clear();

  //--------------------------------------------------------------
  // Controller Hierarchy Management
  //--------------------------------------------------------------

  protected <T_ChildController extends AbstractController> T_ChildController getChild(Class<T_ChildController> childClass ) {
    // Matches the exact runtime class, not subclasses, and returns the first match or null.
    for (AbstractController<?,?,?> child : childControllers()) {
      if (child.getClass() == childClass) {
        return (T_ChildController)child;
      }
    }
    return null;
  }

  protected void addChild(AbstractController<?, ?, ?> childController ) {
    mChildControllers.add( childController );
  }

  final void clearAllControllers() {
    // Clears this controller before recursing, so parents reset before children; no state change
    // is fired.
    clear();
    for ( AbstractController<?,?,?> childController : mChildControllers ) {
      childController.clearAllControllers();
    }
  }

  public final T_ParentController parentController() {
    return mParentController;
  }

  List<AbstractController<?, ?, ?>> childControllers() { return mChildControllers; }

  //--------------------------------------------------------------
  // Public Actions
  //--------------------------------------------------------------

  public T_Actions actions() {
    return mActions;
  }

  //--------------------------------------------------------------
  //  Singleton State Representation: Gates Entire Application State 
  //--------------------------------------------------------------

  private ControllerState<T_ControllerStateEnum> lastState() { return mLastState; }

  void refreshCurrentState() {
    mStateListener.onRefresh();
  }

  private boolean hasParentController() {
    return parentController() != null && !(parentController() instanceof VoidController);
  }

  //--------------------------------------------------------------
  // State Change Dispatch Helpers
  //--------------------------------------------------------------

  protected final void fireStateChange() {
    fireStateChange( ControllerState.NO_ERROR );
  }

  protected final void fireStateChange(Throwable error) {
    // Only the root dispatches, so the whole tree is re-checked whichever controller fired.
    if ( hasParentController() ) {
      parentController().fireStateChange( error );
    } else {
      fireStateChangeThroughChildren( error );
    }
  }

  private void fireStateChangeThroughChildren(Throwable error) {
    // dispatch to this controller
    ControllerState<T_ControllerStateEnum> lastState = lastState();
    // state() is recomputed rather than cached, so it reflects the subclass's fields as they are
    // now.
    ControllerState<T_ControllerStateEnum> state     = state();

    // The comparison ignores the error, so a state that differs only in its error is not reported.
    if ( state.distinctFrom( lastState ) ) {
      // Recorded before notifying, so a change fired from inside the listener compares against the
      // new state and does not report this transition twice.
      mLastState = state;
      Logger.e("STATE_CHANGE", "old:" + lastState + " new:" + state);
      mStateListener.onStateChange( lastState, state );
    }

    // dispatch to the child controllers
    for ( AbstractController<?, ?, ?> childController : childControllers() ) {
      // Children are checked even when this controller did not change, since their states are
      // computed independently.
      childController.fireStateChangeThroughChildren( error );
    }
  }



  //--------------------------------------------------------------
  //  Helpers for state comparison in subclasses
  //--------------------------------------------------------------

  protected boolean isInLoadedStateAndBzAuthed( T_ControllerStateEnum enumState ) {
    ControllerState<T_ControllerStateEnum> currentState = state();
    // Both the enum and the exact load state must match.
    return  ( currentState.enumState == enumState &&
              currentState.loadState == LoadState.LOADED_WITH_BZ_AUTH );
  }

  protected boolean isInLoadedStateAndBzUnauthed( T_ControllerStateEnum enumState ) {
    ControllerState<T_ControllerStateEnum> currentState = state();
    return  ( currentState.enumState == enumState &&
              currentState.loadState == LoadState.LOADED_WITHOUT_BZ_AUTH );
  }

  protected boolean isInLoadedStateBzAuthedOrNot( T_ControllerStateEnum enumState ) {
    ControllerState<T_ControllerStateEnum> currentState = state();
    return  ( currentState.enumState == enumState &&
	        currentState.loadState.loadedWithOrWithoutBzAuth() );
  }

  /**
   * True if any listed state is loaded, with or without auth; an empty list gives false.
   */
  protected boolean isInAnyLoadedStateBzAuthedOrNot( T_ControllerStateEnum... enumStates ) {
    for ( T_ControllerStateEnum enumState : enumStates ) {
      if ( isInLoadedStateBzAuthedOrNot( enumState ) ) {
        return true;
      }
    }
    return false;
  }

  protected boolean isInLoadFailedState( T_ControllerStateEnum enumState ) {
    ControllerState<T_ControllerStateEnum> currentState = state();
    return  ( currentState.enumState == enumState &&
              currentState.loadState == LoadState.LOAD_FAILED );
  }

  //--------------------------------------------------------------
  //  Development Helpers
  //--------------------------------------------------------------

  @Override
  public String toString() {
    // Recomputes state() on every call.
    return state().toString();
  }
}
