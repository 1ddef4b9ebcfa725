/*
 * Base for models persisted in SharedPreferences. Subclasses write their fields into an Editor.
 * The static write opens one editor, lets the model fill it, and applies it once, with helpers for
 * encrypted values through GlobalState.
 */
package com.dorvotro.models.caching;

import android.content.SharedPreferences;

import com.dorvotro.app.GlobalState;

public abstract class LocallyStoredModel {
    public LocallyStoredModel() {
    }

    public LocallyStoredModel(SharedPreferences sharedPreferences) {
    }

    protected static final String getEncryptedValue(SharedPreferences sharedPreferences, String key) {
        String s = GlobalState.getEncryptedPref(sharedPreferences, key);
        // Both null and empty map to "", so callers never receive null.
        return (s == null) || s.isEmpty() ? "" : s;
    }

    protected static final void putEncryptedValue(SharedPreferences.Editor sharedPrefsEditor, String key, String value) {
        // A null value removes the key instead of storing anything.
        if (value == null) {
            sharedPrefsEditor.remove(key);
        } else {
            GlobalState.setEncryptedPref(sharedPrefsEditor, key, value);
        }
    }

    public abstract void write(SharedPreferences.Editor sp);

    public static void write(LocallyStoredModel lsm, SharedPreferences sharedPreferences) {
        SharedPreferences.Editor sharedPrefsEditor = sharedPreferences.edit();
        lsm.write(sharedPrefsEditor);
        // All of the model's edits are applied together, and apply writes to disk asynchronously.
        sharedPrefsEditor.apply();
    }
}
