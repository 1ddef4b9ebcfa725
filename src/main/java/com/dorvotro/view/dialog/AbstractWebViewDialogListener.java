package com.dorvotro.view.dialog;

import android.webkit.WebViewClient;

/**
 * A WebViewClient for a web view dialog that is also told when the dialog gets cancelled.
 */
public abstract class AbstractWebViewDialogListener extends WebViewClient {

    /**
     * Called by the dialog when it closes without a result.
     */
    public abstract void onCancel();
}
