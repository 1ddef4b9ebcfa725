/*
 * Runs a Zotero OAuth sign-in inside an AuthRelatedWebViewDialog, shown at once with no close
 * button and no SSO. When the WebView is about to navigate to the app's callback URL, that URL is
 * handed to an ACTION_VIEW intent and the fragment is dismissed. Every dismissal of the fragment
 * calls the nested DialogListener's onCancel. The OAuth URL survives state saves under OAUTH_URL.
 */
package com.dorvotro.view.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.dorvotro.models.auth.BzGatewayUrl;
import com.google.common.base.Preconditions;

/**
 * A 'dialog' that displays the OAuth form on top of the current screen
 */
public class ZoteroOAuthDialogFragment extends DialogFragment {
    private String mUrl;

    private static final String OAUTH_URL = "ZoteroOAuthDialogFragment:oauthurl";
    private DialogListener mDialogListener;

    /**
     * Both arguments are checked with Preconditions.checkNotNull, so a null URL or listener throws
     * NullPointerException here rather than later.
     */
    public static ZoteroOAuthDialogFragment newInstance(final String zoteroOauthUrl, final DialogListener dialogListener)
    {
        ZoteroOAuthDialogFragment zoteroOAuthDialogFragment = new ZoteroOAuthDialogFragment();

        zoteroOAuthDialogFragment.mUrl = Preconditions.checkNotNull(zoteroOauthUrl);
        zoteroOAuthDialogFragment.mDialogListener = Preconditions.checkNotNull(dialogListener);

        return zoteroOAuthDialogFragment;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        // A saved URL takes priority, so a fragment recreated without newInstance can still build
        // its dialog.
        if (null != savedInstanceState && savedInstanceState.containsKey(OAUTH_URL))
        {
            mUrl = savedInstanceState.getString(OAUTH_URL);
        }

        if (null == mUrl)
        {
            throw new IllegalStateException("No URL.  Instantiate using newInstance method");
        }

        BzGatewayUrl gatewayUrl = new BzGatewayUrl(mUrl, BzGatewayUrl.BzGatewayUrlSource.CLIENT_GENERATED);
        // Visible is true, so the loading panel is skipped and the 20-second timeout never
        // cancels. Closeable is false, so the close button is hidden. A library id of -1 with SSO
        // off means the URL is always loaded directly.
        return new AuthRelatedWebViewDialog(getActivity(), gatewayUrl, true, false, -1, false, new AbstractWebViewDialogListener()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Returning true stops the WebView from loading the callback. The intent lets the
                // app's own handler receive it, with the OAuth result in the URL.
                if(url.contains("dorvotro://callback")) {
                    ZoteroOAuthDialogFragment.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    // Resolves to the fragment's dismiss, because WebViewClient has no dismiss of
                    // its own. This in turn runs onDismiss and the listener's onCancel.
                    dismiss();
                    return true;
                }

                // Any other URL is loaded by the WebView itself
                return false;
            }

            // Left empty, because cancellation is reported through the fragment's onDismiss.
            @Override
            public void onCancel()
            {
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        // The listener is set only by newInstance and is not restored from saved state, so a
        // recreated fragment may have none.
        if (mDialogListener != null)
        {
            mDialogListener.onCancel();
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (mUrl != null)
        {
            outState.putString(OAUTH_URL, mUrl);

        }
    }

    /**
     * Interface for listening to dialog events
     */
    public interface DialogListener {

        /**
         * Called when the dialog is dismissed
         */
        void onCancel();
    }
}
