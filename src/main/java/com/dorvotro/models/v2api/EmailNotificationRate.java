/*
 * The user's digest-email frequency. Each constant carries a display string resource and a
 * lower-cased name ("off", "daily", "weekly") that is used both in JSON bodies and in the app's
 * shared preferences. Every parse path falls back to OFF. The readable-names array is indexed by
 * ordinal, so fromRaw(int) maps a chosen index back to a constant.
 */
package com.dorvotro.models.v2api;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorvotro.R;
import com.dorvotro.app.BzApp;
import com.dorvotro.utils.PojoUtils;

import org.json.JSONObject;

public enum EmailNotificationRate
{
    OFF( R.string.email_notification_rate__off ),
    DAILY( R.string.email_notification_rate__daily ),
    WEEKLY( R.string.email_notification_rate__weekly );
    

    public static final String JSON_KEY__DIGEST_EMAIL_STATUS = "digestEmailStatus";

    private static final String SHARED_PREFS_KEY__EMAIL_NOTIFICATION_RATE = "BZ_EMAIL_NOTIFICATION_RATE";


    private final int mStringId;

    EmailNotificationRate( final int stringId )
    {
        mStringId = stringId;
    }

    /**
     * Case-sensitive: "weekly" gives WEEKLY, but "WEEKLY", an unknown string or null all give OFF.
     */
    public static EmailNotificationRate fromRaw( final String raw )
    {
        for( EmailNotificationRate r : values() )
        {
            if( r.jsonValue().equals( raw ) )
            {
                return r;
            }
        }
        return OFF;
    }

    /**
     * Matches by declaration order, so reordering the constants changes what stored indexes mean;
     * e.g. 2 gives WEEKLY, while 3 or -1 give OFF.
     */
    public static EmailNotificationRate fromRaw( final int rawValue )
    {
        for( EmailNotificationRate r : values() )
        {
            if( r.ordinal() == rawValue )
            {
                return r;
            }
        }
        return OFF;
    }

    /**
     * e.g. DAILY becomes "daily".
     */
    public String jsonValue()
    {
        return PojoUtils.toEnglishLowerCase( name() );
    }

    /**
     * A missing key reads as an empty string, which matches no constant and so yields OFF.
     */
    public static EmailNotificationRate storedValue()
    {
        return fromRaw( sharedPrefs().getString( SHARED_PREFS_KEY__EMAIL_NOTIFICATION_RATE, "" ) );
    }

    public String readableName( final Context context )
    {
        return context.getResources().getString( mStringId );
    }

    public static CharSequence[] getAllReadableNames( final Context context )
    {
        final CharSequence[] options = new CharSequence[values().length];

        for( EmailNotificationRate rate : values() )
        {
            // Writing each name at its ordinal keeps the array positions aligned with
            // fromRaw(int).
            options[rate.ordinal()] = rate.readableName( context );
        }

        return options;
    }

    public void storeAsCurrentValue()
    {
        // commit writes synchronously, unlike the apply in clearStoredValue.
        sharedPrefs().edit().putString( SHARED_PREFS_KEY__EMAIL_NOTIFICATION_RATE, jsonValue() ).commit();
    }

    public static void clearStoredValue()
    {
        sharedPrefs().edit().remove( SHARED_PREFS_KEY__EMAIL_NOTIFICATION_RATE ).apply();
    }

    /**
     * e.g. WEEKLY gives {"digestEmailStatus":"weekly"}; any failure while building the JSON yields
     * an empty string.
     */
    public String postBody() {
        try
        {
            final JSONObject json = new JSONObject();
            json.put( JSON_KEY__DIGEST_EMAIL_STATUS, jsonValue() );
            return json.toString();
        }
        catch( Throwable t )
        {
            return "";
        }
    }

    public String settingsButtonSubtext()
    {
        final BzApp app = BzApp.get();
        final Context context = BzApp.get();
        final boolean isUserLoggedIn = app.getBzAuthManager().isUserBzAuthed();

        // Logged-out users see the login-required text instead of the rate.
        return isUserLoggedIn ? readableName( context ) : context.getResources().getString( R.string.requires_bz_account_login );
    }


    private static SharedPreferences sharedPrefs()
    {
        return BzApp.get().getSharedPreferences();
    }
}
