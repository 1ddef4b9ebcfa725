/*
 * Holds up to three library login values, a submitted flag and a sign-up role, loaded from and
 * written to SharedPreferences through the LocallyStoredModel helpers. The preference constructor
 * rebuilds a saved instance, the static factories build a freshly submitted one from form fields,
 * and write persists it. The role is not written, so a reloaded instance always has
 * RoleForOaSignUp.OTHER. Validation checks either the fields a LibraryLoginInfo marks as used or,
 * for open access, all three fields.
 */
package com.dorvotro.models.core.library;

import android.content.SharedPreferences;

import com.dorvotro.models.auth.BzAuthUserInfo;
import com.dorvotro.models.caching.LocallyStoredModel;
import com.dorvotro.utils.PojoUtils;

import org.apache.commons.lang.StringUtils;

public class LibraryAuthCredentials extends LocallyStoredModel{


    private static final String PREF_KEY__AUTH_1 = "library_user";
    private static final String PREF_KEY__AUTH_2 = "library_password";
    private static final String PREF_KEY__AUTH_3 = "library_pin";
    private static final String PREF_KEY__AUTH_SUBMITTED = "library_auth_submitted";
    private static final String BLANK_CREDENTIAL = "";
    /**
     * Shared blank, unsubmitted instance tied to LibraryListOption.EMPTY_INSTANCE.
     */
    public static final LibraryAuthCredentials UNSUBMITTED_INSTANCE = newUnsubmittedCredentials(LibraryListOption.EMPTY_INSTANCE);

    public final String auth1;
    public final String auth2;
    public final String auth3;
    public final RoleForOaSignUp role;
    public final boolean submitted;

    private final LibraryListOption mLibrary;

    /**
     * Null or empty arguments become the blank credential, so the three fields are never null on
     * this path.
     */
    private LibraryAuthCredentials(LibraryListOption library, String auth1, String auth2, String auth3, RoleForOaSignUp role, boolean submitted) {
        this.mLibrary = library;
        this.auth1 = (StringUtils.isNotEmpty(auth1)) ? auth1 : BLANK_CREDENTIAL;
        this.auth2 = (StringUtils.isNotEmpty(auth2)) ? auth2 : BLANK_CREDENTIAL;
        this.auth3 = (StringUtils.isNotEmpty(auth3)) ? auth3 : BLANK_CREDENTIAL;
        this.submitted = submitted;
        this.role = role;
    }

    private static LibraryAuthCredentials newUnsubmittedCredentials(LibraryListOption library) {
        return new LibraryAuthCredentials(library,BLANK_CREDENTIAL,BLANK_CREDENTIAL,BLANK_CREDENTIAL,RoleForOaSignUp.OTHER,false);
    }

    /**
     * Build a LibraryAuthCredentials from any stored data
     *
     * @param library the Library that these credentials apply to
     * @param userInfo the auth info for the User that these credentials apply to
     * @param pref the preferences instance with any stored LibraryAuthCredentials
     */
    public LibraryAuthCredentials(LibraryListOption library, BzAuthUserInfo userInfo, SharedPreferences pref) {
        super(pref);
        this.mLibrary = library;
        this.auth1 = getEncryptedValue(pref, PREF_KEY__AUTH_1);
        this.auth2 = getEncryptedValue(pref, PREF_KEY__AUTH_2);
        this.auth3 = getEncryptedValue(pref, PREF_KEY__AUTH_3);
        final String authSubmittedString = pref.getString(PREF_KEY__AUTH_SUBMITTED, "");
        // With no stored flag, submission is inferred: any non-empty stored credential, or a true
        // isUserBzAuthed on userInfo, counts as submitted.
        if (StringUtils.isEmpty(authSubmittedString)) {
            if (StringUtils.isNotEmpty(auth1) || StringUtils.isNotEmpty(auth2) || StringUtils.isNotEmpty(auth3)) {
                submitted = true;
            } else if (userInfo.isUserBzAuthed()) {
                submitted = true;
            } else {
                submitted = false;
            }
        }
        else {
            submitted = PojoUtils.parseBoolean(authSubmittedString);
        }
        this.role = RoleForOaSignUp.OTHER;
    }

    public static LibraryAuthCredentials newInstanceWithCredentials(LibraryListOption library, String auth1, String auth2) {
        // The third field is passed empty, so it ends up as the blank credential.
        return newInstanceWithCredentials(library, new String[] {auth1, auth2, ""});
    }

    public static LibraryAuthCredentials newInstanceWithCredentials(LibraryListOption library, String[] authFields) {
        final String auth1 = getCredentialFromArray(0, authFields);
        final String auth2 = getCredentialFromArray(1, authFields);
        final String auth3 = getCredentialFromArray(2, authFields);
        // Instances built from form fields are always marked submitted.
        return new LibraryAuthCredentials(library, auth1, auth2, auth3, RoleForOaSignUp.OTHER, true);
    }

    public static LibraryAuthCredentials newOpenAccessCredentials(LibraryListOption library, String[] fields, RoleForOaSignUp role) {
        final String auth1 = getCredentialFromArray(0, fields);
        final String auth2 = getCredentialFromArray(1, fields);
        final String auth3 = getCredentialFromArray(2, fields);
        return new LibraryAuthCredentials(library, auth1, auth2, auth3, role, true);
    }

    /**
     * Returns the element at index only when the array is non-null, long enough, and the element
     * is non-empty. For example, {"u"} at index 1 gives the blank credential.
     */
    private static String getCredentialFromArray(int index, String[] credentials) {
        final int length = (credentials == null) ? 0 : credentials.length;
        if (length > index) {
            final String credential = credentials[index];
            if (StringUtils.isNotEmpty(credential)) {
                return credential;
            }
        }
        return BLANK_CREDENTIAL;
    }

    /**
     * Indexes 0 to 2 map to auth1 to auth3. Any other index yields the blank credential, which the
     * validators treat as missing.
     */
    public String getNthCredential(int index) {
        switch (index){
            case 0:
                return auth1;
            case 1:
                return auth2;
            case 2:
                return auth3;
            default:
                return BLANK_CREDENTIAL;
        }
    }

    public boolean validForNonOpenAccessAuth(LibraryLoginInfo libraryLoginInfo) {
        // When local storage is required, every used field index must be non-empty; for example,
        // fields 0 and 1 used with auth2 empty fails. Otherwise only the submitted flag matters.
        if (libraryLoginInfo.requiresAtLeastOneCredentialStoredLocally()) {
            for (int i = 0; i < LibraryLoginInfo.MAX_AUTH_FIELDS; i++) {
                if (libraryLoginInfo.isAuthFieldUsed(i)) {
                    if (!isValidAuthCredential(getNthCredential(i))) {
                        return false;
                    }
                }
            }
            return true;
        } else {
            return submitted;
        }
    }

    /**
     * Requires submission and all three fields non-empty, regardless of which fields the library
     * uses.
     */
    public boolean validForOpenAccessAuth() {
        return submitted &&
                isValidAuthCredential(auth1) &&
                isValidAuthCredential(auth2) &&
                isValidAuthCredential(auth3);
    }

    private static boolean isValidAuthCredential(String credential) {
        return StringUtils.isNotEmpty(credential);
    }

    @Override
    public void write(SharedPreferences.Editor editor) {
        // Credential values are not written for open access libraries, but the submitted flag is
        // written in every case.
        if (!mLibrary.isOpenAccess()) {
            putEncryptedValue(editor, PREF_KEY__AUTH_1, auth1);
            putEncryptedValue(editor, PREF_KEY__AUTH_2, auth2);
            putEncryptedValue(editor, PREF_KEY__AUTH_3, auth3);
        }
        editor.putString(PREF_KEY__AUTH_SUBMITTED, PojoUtils.toBooleanString(submitted));
    }
}
