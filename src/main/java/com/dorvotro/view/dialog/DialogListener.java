package com.dorvotro.view.dialog;

/**
 * Interface for listening to dialog events
 */
public interface DialogListener {

    /**
     * Called after the dialog has completed its task
     */
    void onComplete();
}
