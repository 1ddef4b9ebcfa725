package com.dorvotro.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.dorvotro.R;

/**
 * A dialog with a title, an error message and an OK button. Title and message are kept in the
 * arguments, so the dialog survives recreation.
 */
public class ErrorDialogFragment extends DialogFragment {

    private static final String ARG_TITLE = "ErrorDialogFragment:title";
    private static final String ARG_MESSAGE = "ErrorDialogFragment:message";

    public static ErrorDialogFragment newInstance(String title, String message) {
        ErrorDialogFragment fragment = new ErrorDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString(ARG_TITLE))
                .setMessage(getArguments().getString(ARG_MESSAGE))
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
