/*
 * Actions for VoidController; adds nothing beyond the base class.
 */
package com.dorvotro.controller;

public class VoidControllerActions extends AbstractControllerActions<VoidController>
{
   VoidControllerActions( final VoidController controller )
   {
      super( controller );
   }
}
