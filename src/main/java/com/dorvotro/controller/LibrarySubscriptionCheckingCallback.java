/*
 * Wraps a Library callback so a successful fetch is passed on only when library.isAndroidEnabled
 * is set; otherwise the controller's onLibrarySubscriptionEnded runs and the wrapped callback gets
 * neither success nor failure. Failures pass straight through.
 */
package com.dorvotro.controller;

import com.dorvotro.models.core.library.Library;
import com.dorvotro.utils.Callback;

class LibrarySubscriptionCheckingCallback extends Callback<Library> {

    private final LibraryController mLibraryController;
    private final Callback<Library> mOriginalCallback;

    LibrarySubscriptionCheckingCallback(LibraryController libraryController, Callback<Library> originalCallback) {
        mLibraryController = libraryController;
        mOriginalCallback = originalCallback;
    }

    @Override
    public void onSuccess(Library library) {
        if (library.isAndroidEnabled) {
            mOriginalCallback.onSuccess(library);
        } else {
            mLibraryController.onLibrarySubscriptionEnded();
        }
    }

    @Override
    public void onFailure(Throwable t) {
        mOriginalCallback.onFailure(t);
    };
}
