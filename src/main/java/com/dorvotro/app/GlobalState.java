/*
 * Holds app-wide static helpers over one private preferences file: a random cache-buster token
 * that is created on first use, saved, and appended to URLs; string values stored encrypted with a
 * fixed seed; build-branch flags; and setup of the PDF library. Reading and regenerating the token
 * lock on the same constant, so concurrent first reads see a single token. The token and
 * auth-token accessors reach storage through getSharedPreferences, which needs BzApp.get() to
 * return the running application.
 */
package com.dorvotro.app;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import com.dorvotro.BuildConfig;
import com.dorvotro.utils.Logger;
import com.dorvotro.utils.SimpleCrypto;
import com.dorvotro.utils.Urls;
import com.radaee.pdf.Global;

import java.math.BigInteger;
import java.util.Random;

import org.apache.commons.lang.StringUtils;

public class GlobalState
{
    public static final String URL_PARAM_KEY 									= "bz_cache_buster";
    private static final String seed 											= "ENCRYPTION_SEED_PLACEHOLDER"; 

    /**
     * Preference key for the token; this same interned string constant is also the lock object for
     * reading and regenerating it.
     */
    private static final String SHARED_PREFS_KEY__CACHE_BUSTER	= "CACHE_BUSTER"; 

    // Do Not Instantiate This Class
    private GlobalState ()
    { }

    //==============================================================
    //	Generated Caching Globals
    //--------------------------------------------------------------

    private static final String getCacheBuster()
    {
	String cacheBuster = "";
	// Java locks are reentrant, so calling generateNewCacheBuster while holding this lock does not
	// deadlock. Holding it across both the read and the generation makes a second caller wait and
	// then find the stored token, instead of making its own.
	synchronized ( SHARED_PREFS_KEY__CACHE_BUSTER )
	{
	    cacheBuster = getSharedPreferences().getString( SHARED_PREFS_KEY__CACHE_BUSTER, "" );
	    // A missing key and a stored empty string both fall through to generation.
	    if ( StringUtils.isNotEmpty( cacheBuster ) )
	    {
		return cacheBuster;
	    }
	    generateNewCacheBuster();
	    return getSharedPreferences().getString( SHARED_PREFS_KEY__CACHE_BUSTER, "" );
	}
    }

    /**
     * @return -- the newly generated cache buster.
     */
    public final static String generateNewCacheBuster()
    {
	synchronized ( SHARED_PREFS_KEY__CACHE_BUSTER )
	{
	    Random       random = new Random();
	    // Uniformly random non-negative integer below 2^130. Each base-32 digit carries 5 bits, so
	    // the text is at most 130 / 5 = 26 characters, and shorter when the high bits are zero.
	    BigInteger   bigInt = new BigInteger( 130, random );
	    String cacheBuster = bigInt.toString( 32 );
	    setCacheBuster( cacheBuster );
	    return cacheBuster;
	}
    }

    /**
     * commit() saves synchronously, unlike the apply() used for the auth token.
     */
    public final static void setCacheBuster( String cacheBuster )
    {
	getSharedPreferences().edit().putString( SHARED_PREFS_KEY__CACHE_BUSTER, cacheBuster ).commit();
    }

    /**
     * Convenience method for adding cacheBuster to a url for caching.
     * 
     * @param url
     * @return String -- the url with the cache buster added.
     */
    public static String urlWithCacheBuster( String url )
    {
	// Creates and saves a token on the first call, so URLs get the same parameter value until
	// generateNewCacheBuster runs.
	return Urls.getRawUrlWithQueryParam( url, URL_PARAM_KEY, getCacheBuster() );
    }

    //==============================================================
    // Encrypted SharedPreferences
    //--------------------------------------------------------------

    private static final String ENCRYPTED_PREF__END_NOTE_AUTH_TOKEN = "endNoteAuthToken"; 

    public static String getEndNoteAuthToken() {
	return getEncryptedPref(getSharedPreferences(), ENCRYPTED_PREF__END_NOTE_AUTH_TOKEN);
    }

    public static void setEndNoteAuthToken( String token ) {
        SharedPreferences.Editor ed = GlobalState.getSharedPreferences().edit();
        setEncryptedPref(ed, ENCRYPTED_PREF__END_NOTE_AUTH_TOKEN, token);
        ed.apply();
 
    }

    public static String getEncryptedPref(SharedPreferences sharedPref, String key)
    {
	String hash = sharedPref.getString(key, ""); 
	String decryptedValue = "";
	// Any exception from decryption is discarded and the empty string is returned, so callers
	// cannot tell an absent value from an unreadable one.
	try {
	    decryptedValue = decryptWithDefaultSeed(hash);
	}
	catch (Exception e) {
	}
	return decryptedValue;
    }

    public static String decryptWithDefaultSeed(String securedMessage) throws Exception {
	return SimpleCrypto.decrypt(seed, securedMessage);
    }

    /**
     * Only stages the value in the caller's editor, which the caller must apply or commit. A null
     * value is skipped rather than removing the key, so any earlier value stays.
     */
    public static void setEncryptedPref(SharedPreferences.Editor ed, String key, String value){
	if (value != null) {
	    try {
		String encryptedValue = SimpleCrypto.encrypt(seed, value);
		ed.putString(key, encryptedValue);
	    }
	    catch (Exception e) {
		String exceptionName = String.valueOf(e);
		// Logs the key but not the value, and nothing is written for it.
		Logger.e(GlobalState.class, "There was an error encrypting " + key + " " + exceptionName);
	    }
	}
    }

    //==============================================================
    // SharedPreferences
    //--------------------------------------------------------------

    /**
     * This convenience method will be used throughout the app any time we want to access our SharedPreferences.
     * 
     * @return -- The App's SharedPreferences instance.
     */
    public static SharedPreferences getSharedPreferences()
    {
	// Every caller shares this one named preference file.
	return BzApp.get().getSharedPreferences( "App_Preferences",  Context.MODE_PRIVATE );
    }

    //==============================================================
    // Build and Branch Identification
    //--------------------------------------------------------------

    public static boolean isLiveProductionBranch() {
        return BuildConfig.IS_LIVE_PRODUCTION_BRANCH;
    }

    /**
     * Always false, as is isReleaseCandidateBranch.
     */
    public static boolean isHotfixBranch() {
        return false;
    }

    public static boolean isReleaseCandidateBranch() {
        return false;
    }

    /**
     * Git details show in every build that is not the live production branch.
     */
    public static boolean shouldShowGitInfo() {
        return !GlobalState.isLiveProductionBranch();
    }

    //==============================================================
    // RADAEE PDF SDK
    //--------------------------------------------------------------

    public static void initializeRadaeePdfLibrary(ContextWrapper app) {
        boolean runningUnitTests = BzApp.get().isRunningUnitTests();

        try
        {
            Global.debug_mode  = false;
            // Under unit tests the license fields are not set and Init is not called, so the
            // library stays uninitialised.
            if ( !runningUnitTests ) {
  		Global.mCompany = "Example Corp";        	
  		Global.mEmail   = "developer@company.example";
  		Global.mKey     = "RADAEE_LICENSE_KEY_PLACEHOLDER";
  		Global.Init(app);
	    }
        }
        catch (Exception e)
        {
            // Only the message is logged, and the app carries on without the library initialised.
            Logger.e(e.getMessage());
        }
    }
}
