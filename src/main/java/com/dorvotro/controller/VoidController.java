/*
 * A do-nothing controller singleton. It has no parent, its listener ignores every state change and
 * refresh, and its state is always VOID with load state NOT_STARTED.
 */
package com.dorvotro.controller;

class VoidController extends AbstractController<VoidControllerActions, VoidControllerState, VoidController>
{
   static VoidController INSTANCE = new VoidController();
   
   
   private VoidController()
   {
      super( null, new StateChangeListener<VoidControllerState>()
      {
         @Override public void onStateChange( final ControllerState<VoidControllerState> oldState,
                                              final ControllerState<VoidControllerState> newState )
         {
         }
         @Override public void onRefresh() {}
      }, VoidControllerState.VOID );
   }


   @Override
   protected VoidControllerActions newActions()
   {
      return new VoidControllerActions( this );
   }


   @Override
   public ControllerState<VoidControllerState> state()
   {
      // Builds a fresh state on each call rather than reading any stored one.
      return new ControllerState<VoidControllerState>( VoidControllerState.VOID, LoadState.NOT_STARTED );
   }


   @Override
   protected void clear()
   {
   }

}
