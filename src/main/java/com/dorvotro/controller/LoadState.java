/*
 * Fetch progress of a screen; the two loaded values differ only in BZ authentication.
 */
package com.dorvotro.controller;

public enum LoadState {
    NOT_STARTED,
    LOADING,
    LOAD_FAILED,
    LOADED_WITH_BZ_AUTH,
    LOADED_WITHOUT_BZ_AUTH;

    public boolean loadedWithOrWithoutBzAuth() {
        return this == LOADED_WITH_BZ_AUTH || this == LOADED_WITHOUT_BZ_AUTH;
    }

}
