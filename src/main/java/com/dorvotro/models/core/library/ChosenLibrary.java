/*
 * Holds the library the app is using, built from a V2 API JSON object, from SharedPreferences,
 * from a plain list option, or by copying an earlier instance with a new alias. On top of the
 * superclass data it carries three flags: force auth at the front door, SSO enabled and BPS
 * library. write stores those flags under the same preference keys that the SharedPreferences
 * constructor reads back, so a written instance reloads with the same flags. requiresBzAccount
 * derives its answer from two of the flags.
 */
package com.dorvotro.models.core.library;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.dorvotro.models.v2api.V2ApiFetchedModel;

import org.json.JSONObject;

/** A wrapper object that represents a particular (new) library that the app is using.
 */
@SuppressWarnings("unused")
public class ChosenLibrary extends LibraryListOption implements V2ApiFetchedModel {

	/** A 'sentinel' instance of an 'invalid' LibraryListOption.
	 */
	public static final ChosenLibrary EMPTY_INSTANCE = newEmptyInstance();

	/**
	 * Keys looked up inside the nested "attributes" object of the V2 JSON.
	 */
	private static final String V2_KEY__FORCE_AUTH_AT_NATIVE_APPS_FRONT_DOOR = "forceAuthAtNativeAppsFrontDoor";
	private static final String V2_KEY__SSO_ENABLED = "ssoEnabled";
	private static final String V2_KEY__BPS_LIBRARY = "bpsLibrary";

	/**
	 * Preference keys shared by write and the SharedPreferences constructor; renaming one makes a
	 * saved flag read back as its default.
	 */
	private static final String PREF_KEY__FORCE_AUTH_AT_FRONT_DOOR = "library_force_auth";
	private static final String PREF_KEY__LIBRARY_SSO_ENABLED = "library_sso_enabled";
	private static final String PREF_KEY__LIBRARY_IS_BPS = "library_is_bps";

	private static final boolean FORCE_AUTH_AT_FRONT_DOOR_DEFAULT = false;
	private static final boolean SSO_ENABLED_DEFAULT = false;
	private static final boolean IS_BPS_DEFAULT = false;

	public final boolean forceAuthAtFrontDoor;
	public final boolean ssoEnabled;
	public final boolean isBpsLibrary;

	/**
	 * The superclass reads the common fields, then each flag comes from the "attributes" object; a
	 * missing or non-boolean value yields false, the same as the defaults.
	 */
	public ChosenLibrary(@NonNull JSONObject j) {
		super(j);

		JSONObject jAtt = j.optJSONObject("attributes");

		forceAuthAtFrontDoor = jAtt.optBoolean(V2_KEY__FORCE_AUTH_AT_NATIVE_APPS_FRONT_DOOR, FORCE_AUTH_AT_FRONT_DOOR_DEFAULT);
		ssoEnabled = jAtt.optBoolean(V2_KEY__SSO_ENABLED);
		isBpsLibrary = jAtt.optBoolean(V2_KEY__BPS_LIBRARY);
	}

	public ChosenLibrary(@NonNull SharedPreferences prefs) {
		super(prefs);

		forceAuthAtFrontDoor = prefs.getBoolean(PREF_KEY__FORCE_AUTH_AT_FRONT_DOOR, FORCE_AUTH_AT_FRONT_DOOR_DEFAULT);
		isBpsLibrary = prefs.getBoolean(PREF_KEY__LIBRARY_IS_BPS, IS_BPS_DEFAULT);
		ssoEnabled = prefs.getBoolean(PREF_KEY__LIBRARY_SSO_ENABLED, SSO_ENABLED_DEFAULT);
	}

	private ChosenLibrary(int id, @NonNull String name, @NonNull String chosenAliasName) {
		super(id, name, chosenAliasName);
		forceAuthAtFrontDoor = FORCE_AUTH_AT_FRONT_DOOR_DEFAULT;
		isBpsLibrary = IS_BPS_DEFAULT;
		ssoEnabled = SSO_ENABLED_DEFAULT;
	}

	/**
	 * Keeps the id, the name and all three flags of the earlier instance; only the alias changes.
	 */
	private ChosenLibrary(@NonNull ChosenLibrary prevLibraryInfo, @NonNull String newAliasName) {
		super(prevLibraryInfo.id, prevLibraryInfo.name, newAliasName);
		forceAuthAtFrontDoor = prevLibraryInfo.forceAuthAtFrontDoor;
		isBpsLibrary = prevLibraryInfo.isBpsLibrary;
		ssoEnabled = prevLibraryInfo.ssoEnabled;
	}

	@NonNull
	public static ChosenLibrary newChosenLibraryFromUpdatedLoginInfo(ChosenLibrary base, String newAliasName) {
		return new ChosenLibrary(base, newAliasName);
	}

	@NonNull
	public static ChosenLibrary newChosenLibraryFromListOption(@NonNull LibraryListOption subset) {
		return new ChosenLibrary(subset.id, subset.name, subset.chosenAliasName);
	}

	@NonNull
	public static ChosenLibrary newChosenLibraryForCrawlTesting(int id) {
		return new ChosenLibrary(id, "", "");
	}

	/** Create an empty ChosenLibrary.
	 */
	protected ChosenLibrary() {
		forceAuthAtFrontDoor = FORCE_AUTH_AT_FRONT_DOOR_DEFAULT;
		isBpsLibrary = IS_BPS_DEFAULT;
		ssoEnabled = SSO_ENABLED_DEFAULT;
	}

	public static ChosenLibrary newEmptyInstance() {
		return new ChosenLibrary();
	}

	@Override
	public boolean equals(final Object o) {
		// Equality looks only at id and name, so two instances that differ only in alias or flags
		// count as equal.
		if (o instanceof ChosenLibrary) {
			final ChosenLibrary other = (ChosenLibrary) o;
			return id == other.id && name.equals(other.name);
		}

		return super.equals(o);
	}

	@Override
	public void write(@NonNull SharedPreferences.Editor e) {
		// The superclass fields are written to the same editor before the three flags.
		super.write(e);

		e.putBoolean(PREF_KEY__FORCE_AUTH_AT_FRONT_DOOR, forceAuthAtFrontDoor);
		e.putBoolean(PREF_KEY__LIBRARY_IS_BPS, isBpsLibrary);
		e.putBoolean(PREF_KEY__LIBRARY_SSO_ENABLED, ssoEnabled);
	}

	/** Determine if this library requires an account.
	 * @return True if the library is a BPS library or has SSO enabled; false otherwise.
	 */
	public boolean requiresBzAccount() {
		// For example, BPS false with SSO true gives true; only when both are false is no account
		// required.
		return isBpsLibrary || ssoEnabled;
	}
}
