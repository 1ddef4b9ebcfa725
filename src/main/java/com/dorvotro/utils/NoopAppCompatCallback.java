package com.dorvotro.utils;

import androidx.appcompat.app.AppCompatCallback;
import androidx.appcompat.view.ActionMode;

/**
 * The AppCompatCallback BaseActivity hands to its AppCompatDelegate: the app uses no support
 * action modes, so it ignores them and lets the delegate start its own.
 */
public class NoopAppCompatCallback implements AppCompatCallback {

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {
    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {
    }

    @Override
    public ActionMode onWindowStartingSupportActionMode(ActionMode.Callback callback) {
        return null;
    }
}
