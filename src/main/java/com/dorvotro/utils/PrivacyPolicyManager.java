/*
 * Shows the privacy policy text in a modal dialog and reports the user's choice through a
 * two-method callback. confirm builds a scrolling, padded text view from an HTML raw resource and
 * puts it in an AlertDialog that can't be cancelled. The accept button calls onPolicyAccepted. The
 * reject button, the back key, or any failure while creating or showing the dialog calls
 * onPolicyRejected. The button and back-key paths dismiss the dialog before calling back.
 */
package com.dorvotro.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorvotro.R;

/**
 * Manager for confirming the display of the Privacy Policy that belongs to the Dorvotro app.
 */
public final class PrivacyPolicyManager
{
	private static final String SHARED_PREFS_NAME = "PrivacyPolicyManager";
	private static final String SHARED_PREFS_KEY = "CONFIRMED";

	public static final String FULL_PRIVACY_POLICY_URL = "https://support.vendor.example/support/solutions/articles/privacy-policy";

	private PrivacyPolicyManager()
	{
		// Do nothing.
	}

	public interface PrivacyPolicyCallback
	{
		void onPolicyAccepted();

		void onPolicyRejected();
	}

	public static void confirm(final Activity activity, final PrivacyPolicyCallback onConfirm)
	{
		showDialog(activity, onConfirm);
	}

	private static View newPrivacyPolicyView(final Activity activity)
	{
		final String html = AndroidFileUtils.getRawResource(activity, R.raw.privacy_policy);
		final Spanned policyNotice;
		// On API 24 and later the mode must be passed; FROM_HTML_MODE_LEGACY gives the same
		// parsing as the one-argument form used on older versions.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
		{
			policyNotice = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
		}
		else
		{
			//noinspection deprecation
			policyNotice = Html.fromHtml(html);
		}

		ScrollView sv = new ScrollView(activity);

		TextView tv = new TextView(activity);
		final float density = activity.getResources().getDisplayMetrics().density;
		// 12 dp converted to pixels, for example 36 px at density 3.0; the bottom padding stays 0.
		final int padding = (int) (density * 12);

		// A fixed white background and black text keep the policy readable whatever the dialog
		// theme.
		tv.setBackgroundColor(0xFFFFFFFF);
		tv.setTextColor(0xFF000000);
		tv.setText(policyNotice);
		tv.setPadding(padding, padding, padding, 0);

		sv.addView(tv);

		return sv;
	}

	private static void showDialog(final Activity activity, final PrivacyPolicyCallback onConfirm)
	{
		final View privacyPolicyView = newPrivacyPolicyView(activity);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder
				.setTitle(R.string.privacy_policy_dialog_title)
				.setView(privacyPolicyView)
				.setOnKeyListener(new DialogInterface.OnKeyListener()
				{
					@Override
					public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event)
					{
						// The back button counts as rejecting the policy.
						if (keyCode == KeyEvent.KEYCODE_BACK)
						{
							dialog.dismiss();
							onConfirm.onPolicyRejected();
							// Returning true marks the back key as handled; any other key returns
							// false and gets the default handling.
							return true;
						}

						return false;
					}
				})
				.setCancelable(false)
				.setNegativeButton(R.string.privacy_policy_dialog_reject, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int which)
					{
						dialog.dismiss();
						onConfirm.onPolicyRejected();
					}
				})
				.setPositiveButton(R.string.privacy_policy_dialog_accept, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(
							final DialogInterface dialog, final int which)
					{
						dialog.dismiss();
						onConfirm.onPolicyAccepted();
					}
				});

		try
		{
			// Creating, showing and coloring the dialog share one try block, so a failure in any
			// of them ends in onPolicyRejected.
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
			// The colors are set after show because getButton returns the buttons only once the
			// dialog has been shown.
			alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
					.setTextColor(activity.getResources().getColor(R.color.electric_blue));
			alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
					.setTextColor(activity.getResources().getColor(R.color.electric_blue));
		}
		catch (Throwable e)
		{
			// If the dialog can't be shown, treat the policy as rejected.
			Logger.e(e);
			onConfirm.onPolicyRejected();
		}
	}
}
