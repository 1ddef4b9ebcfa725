/*
 * Handles both CollectionManager database-error callbacks the same way, by logging the error (with
 * the reason when one is given) and showing a long toast. Both methods are final, so subclasses
 * cannot change this handling.
 */
package com.dorvotro.view.collection;

import com.dorvotro.R;
import com.dorvotro.app.BzApp;
import com.dorvotro.models.collection.CollectionManager;
import com.dorvotro.utils.Logger;

public abstract class AbstractViewCollectionListener implements CollectionManager.Listener
{
    // Listener callback handler methods
    @Override
    public final void onDatabaseError(Throwable err)
    {
        Logger.e("Recieved a database error " + err);

        BzApp.get().showLongToastMessage(R.string.database_error_toast);
    }

    @Override
    public final void onDatabaseError(Throwable err, String reason)
    {
        Logger.e("Recieved a database error " + err + " for " + reason);

        BzApp.get().showLongToastMessage(R.string.database_error_toast);
    }
}
