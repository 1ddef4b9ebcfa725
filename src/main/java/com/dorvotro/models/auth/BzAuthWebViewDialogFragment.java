/*
 * Hosts the auth web-view dialog as a DialogFragment, taking its settings from the arguments
 * Bundle. newInstance packs the web-view info, visibility and closeable flag. onCreateDialog
 * unpacks them and builds the dialog with a listener bound to this fragment. Non-closeable dialogs
 * are dismissed when the back key is released. Every dismissal hides the soft keyboard and reports
 * a failure to BzAuthManager.
 */
package com.dorvotro.models.auth;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.dorvotro.app.BzApp;
import com.dorvotro.view.dialog.AuthRelatedWebViewDialog;

public class BzAuthWebViewDialogFragment extends DialogFragment {
    private static final String BUNDLE_KEY__WEB_VIEW_INFO = "web_view_info";
    private static final String BUNDLE_KEY__VISIBLE = "visible";
    private static final String BUNDLE_KEY__CLOSEABLE = "closeable";
    public static final String IS_VISIBLE = "IS_VISIBLE";
    BzAuthWebViewInfo mWebViewInfo;

    public static BzAuthWebViewDialogFragment newInstance(BzAuthWebViewInfo webViewInfo, boolean visible, boolean closeable) {
        BzAuthWebViewDialogFragment fragment = new BzAuthWebViewDialogFragment();
        Bundle bundle = new Bundle();
        // putSerializable needs BzAuthWebViewInfo to implement Serializable.
        bundle.putSerializable(BUNDLE_KEY__WEB_VIEW_INFO, webViewInfo);
        bundle.putBoolean(BUNDLE_KEY__VISIBLE, visible);
        bundle.putBoolean(BUNDLE_KEY__CLOSEABLE, closeable);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BzAuthWebViewDialogListener dialogListener = new BzAuthWebViewDialogListener(this);
        // The field is filled here. Until a dialog is created it stays null, and onDismiss then
        // passes null to the manager.
        mWebViewInfo = (BzAuthWebViewInfo) getArguments().getSerializable(BUNDLE_KEY__WEB_VIEW_INFO);
        boolean visible = getArguments().getBoolean(BUNDLE_KEY__VISIBLE);
        boolean closeable = getArguments().getBoolean(BUNDLE_KEY__CLOSEABLE);
        AuthRelatedWebViewDialog dialog = new AuthRelatedWebViewDialog(getActivity(), mWebViewInfo.url(), visible, closeable, mWebViewInfo.libraryId(), mWebViewInfo.ssoEnabled(), dialogListener);
        // The dialog takes the listener in its constructor, so the listener only gets the dialog
        // reference afterwards.
        dialogListener.setDialog(dialog);
        if (!closeable) {
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                    // Reacts to the back key's release only, dismissing the non-cancelable dialog.
                    // Returning false leaves the event unconsumed.
                    if (keyEvent.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        BzAuthWebViewDialogFragment.this.dismissAllowingStateLoss();
                    }

                    return false;
                }
            });
        }
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Activity activity = getActivity();
        super.onDismiss(dialog);
        // Without an attached activity, keyboard hiding is skipped.
        View currentFocus = activity != null ? activity.getCurrentFocus() : null;

        if (currentFocus != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }

        // Runs on every dismissal, including one after a successful sign-in. The manager clears
        // its flag and calls the callback's onFailure if a callback exists.
        BzApp.get().getBzAuthManager().onBzSignInFailure(new BzAuthError("WebView Dismissed"), mWebViewInfo);
    }
}
