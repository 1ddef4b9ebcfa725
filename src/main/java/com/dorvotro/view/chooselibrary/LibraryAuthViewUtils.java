/*
 * Sets up and reads a login form of credential fields whose wrappers auth_input_1 to auth_input_3
 * sit under a root view. configureAuthInputField is called once per index to show or hide a field
 * and to label it. For fields after the first on non-open-access logins, it also adds a
 * tap-to-reveal eye. areCredentialsOk then flags empty required fields, and getAllCredentials
 * collects their text. Open-access logins use fixed labels for name, email and institution instead
 * of labels from LibraryLoginInfo.
 */
package com.dorvotro.view.chooselibrary;

import android.graphics.Typeface;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvotro.R;
import com.dorvotro.app.BzApp;
import com.dorvotro.models.core.library.LibraryLoginInfo;
import com.dorvotro.view.widgets.AfterTextChangeListener;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableBoolean;

public class LibraryAuthViewUtils {
	private LibraryAuthViewUtils() {}

	/**
	 * Open-access labels are fixed for indices 0 to 2 and empty beyond that, and
	 * configureAuthInputField hides any field with an empty label. Other logins take the label
	 * from LibraryLoginInfo.
	 */
	private static String getAuthFieldName(LibraryLoginInfo loginInfo, int whichField) {
		if (loginInfo.isOpenAccess()) {
			switch(whichField) {
				case 0: return BzApp.get().getString(R.string.your_full_name);
				case 1: return BzApp.get().getString(R.string.email);
				case 2: return BzApp.get().getString(R.string.your_institution_name);
				default: return "";
			}
		}

		return loginInfo.getAuthFieldName(whichField);
	}

	private static final PasswordTransformationMethod PASSWORD_TRANSFORMATION_METHOD = new PasswordTransformationMethod();
	private static final Typeface PASSWORD_TYPEFACE = Typeface.DEFAULT;
	/**
	 * When passwordVisible is true, the text shows plainly with the slashed-eye icon. When false, it is masked
	 * with the plain eye. The cursor is then put at the end, or at 0 when there is no text.
	 */
	private static void updatePasswordVisibility(EditText editText, ImageView eye, boolean passwordVisible) {
		if (passwordVisible) {
			editText.setTypeface(null);
			editText.setTransformationMethod(null);
			eye.setImageDrawable(BzApp.get().getDrawable(R.drawable.eye_solid_slash));
		} else {
			editText.setTypeface(PASSWORD_TYPEFACE);
			editText.setTransformationMethod(PASSWORD_TRANSFORMATION_METHOD);
			eye.setImageDrawable(BzApp.get().getDrawable(R.drawable.eye_solid));
		}
		editText.setSelection(editText.getText() != null ? editText.getText().length() : 0);
	}

	public static boolean configureAuthInputField(
			final View root,
			int number,
			LibraryLoginInfo loginInfo,
			final Runnable onEnterPressed) {

		String name = getAuthFieldName(loginInfo, number);
		final EditText inputField = getNthInputField(root, number);
		final ImageView inputFieldEye = getNthInputFieldEye(root, number);

		boolean oa = loginInfo.isOpenAccess();
		// A field is shown only when it has a non-empty label and is either used by the library or
		// part of an open-access login. A hidden field has its whole wrapper set to GONE.
		boolean show = (loginInfo.isAuthFieldUsed(number) || oa) && StringUtils.isNotEmpty(name);
		if (!show) {
			((ViewGroup)inputField.getParent()).setVisibility(View.GONE);
			return false;
		}

		// Field 0 never gets the eye, and neither does any open-access field; fields that get it
		// start masked.
		if (number > 0 && !oa) {
			inputFieldEye.setVisibility(View.VISIBLE);
			// Mutable holder because the anonymous click listener below must flip a state it
			// captures from this scope.
			final MutableBoolean passwordVisible = new MutableBoolean(false);

			updatePasswordVisibility(inputField, inputFieldEye, false);
			// areCredentialsOk hides the eye while a field shows an error, and any edit makes the
			// eye visible again.
			inputField.addTextChangedListener(new AfterTextChangeListener() {
				@Override public void afterTextChanged(Editable editable) {
					inputFieldEye.setVisibility(View.VISIBLE);
				}
			});

			inputFieldEye.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					passwordVisible.setValue(!passwordVisible.booleanValue());
					updatePasswordVisibility(inputField, inputFieldEye, passwordVisible.booleanValue());
				}
			});

		}

		inputField.setImeOptions(EditorInfo.IME_ACTION_DONE);
		((ViewGroup)inputField.getParent()).setVisibility(View.VISIBLE);
		inputField.setHint(name);
		inputField.setHintTextColor(root.getContext().getResources().getColor(R.color.grey_on_white_for_accessibility));

		// NO_SUGGESTIONS asks the keyboard not to offer suggestions. Masking is handled separately
		// by the transformation method set above.
		inputField.setInputType(
			InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
			InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		inputField.setPrivateImeOptions("nm");
		// setImportantForAutofill exists only from API 26 (O), hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			inputField.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
		}

		inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				// Both branches return false, so the action is not consumed and the framework's
				// default DONE handling still runs after onEnterPressed.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					onEnterPressed.run();
					return false;
				}
				return false;
			}
		});

		return true;
	}

	/**
	 * Marks every used but empty field with an error and hides its eye, then focuses only the
	 * first such field in index order. Returns true when no field is empty. Whether a field is
	 * used comes from LibraryLoginInfo, even for open access.
	 */
	public static boolean areCredentialsOk(View root, LibraryLoginInfo loginInfo) {
		EditText firstInvalid = null;

		for (int i=0; i<LibraryLoginInfo.MAX_AUTH_FIELDS; ++i) {
			EditText inputField = getNthInputField(root, i);
			final View inputFieldEye = getNthInputFieldEye(root, i);

			if (loginInfo.isAuthFieldUsed(i) && inputField.getText().length() == 0) {
				inputField.setError(getAuthFieldName(loginInfo, i) + " is required");
				inputFieldEye.setVisibility(View.INVISIBLE);
				if (firstInvalid == null) firstInvalid = inputField;
			}
		}

		if (firstInvalid != null) {
			firstInvalid.requestFocus();
			return false;
		}

		return true;
	}

	public static String[] getAllCredentials(View root, LibraryLoginInfo loginInfo) {

		// Always three entries; unused fields yield an empty string instead of their text.
		String[] results = new String[LibraryLoginInfo.MAX_AUTH_FIELDS];
		boolean oa = loginInfo.isOpenAccess();
		for (int i=0; i<LibraryLoginInfo.MAX_AUTH_FIELDS; ++i) {
			// For open access every field's text is returned; otherwise a field the library marks
			// unused gives "".
			boolean unused = !oa && loginInfo.isAuthFieldUnused(i);
			results[i] = unused
					? ""
					: getNthInputFieldText(root, i);
		}
		return results;
	}

	// Index starts at 0.
	public static ImageView getNthInputFieldEye(View root, int number) {
		return (ImageView) getNthInputFieldWrapper(root, number).findViewById(R.id.password_eye);
	}

	// Index starts at 0.
	public static EditText getNthInputField(View root, int number) {
		return (EditText) getNthInputFieldWrapper(root, number).findViewById(R.id.credential_edit_text_raw);
	}

	// Index starts at 0.
	public static View getNthInputFieldWrapper(View root, int number) {
		switch (number) {
			case 0:
				return root.findViewById(R.id.auth_input_1);
			case 1:
				return root.findViewById(R.id.auth_input_2);
			case 2:
				return root.findViewById(R.id.auth_input_3);
			default:
				return null;
		}
	}

	// Index starts at 0.
	private static String getNthInputFieldText(View root, int number) {
		return getNthInputField(root, number).getText().toString();
	}
}
