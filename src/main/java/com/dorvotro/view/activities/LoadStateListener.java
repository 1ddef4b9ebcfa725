package com.dorvotro.view.activities;

import com.dorvotro.controller.ControllerState;

/**
 * A screen or subview that shows the load state of a controller (loading modal, error, content).
 */
public interface LoadStateListener {

    void onLoadStateChange(ControllerState<?> state);
}
