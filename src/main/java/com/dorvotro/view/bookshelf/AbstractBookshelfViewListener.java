package com.dorvotro.view.bookshelf;

import com.dorvotro.R;
import com.dorvotro.app.BzApp;
import com.dorvotro.models.bookshelf.BookshelfManager;
import com.dorvotro.utils.Logger;

/**
 * Bookshelf listener for screens: a database error is logged and shown as a long toast, so
 * subclasses only handle updates.
 */
public abstract class AbstractBookshelfViewListener implements BookshelfManager.ViewListener {

    @Override
    public void onDatabaseWriteError() {
        Logger.e("Received a bookshelf database write error");
        BzApp.get().showLongToastMessage(R.string.database_error_toast);
    }

    @Override
    public void onDatabaseReadError() {
        Logger.e("Received a bookshelf database read error");
        BzApp.get().showLongToastMessage(R.string.bookshelf_database_load_error);
    }
}
