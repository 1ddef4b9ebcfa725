package com.dorvotro.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dorvotro.models.analytics.AnalyticsDefaults;

import java.util.HashSet;
import java.util.Set;

/**
 *
 * There are two usage modes, BUILD-TIME and RUNTIME.
 *   - BUILD-TIME: This is useful for describing new features; but the basic idea is that there isn't
 *     much (if any) time delay between merging new code and deploying to prod so runtime changes would
 *     just add unneeded complexity.
 *   - RUNTIME: This is useful when you have a new feature you do not want to actually be live on
 *     production until a future date.  In this case, you need to add a debug UI that can toggle your
 *     feature flag.  When turning a flag on for production, be sure to delete the debug menu code along
 *     with the feature flag.
 *
 * @param m_branchNamePrefix The branch you want a feature to be enabled for.  This can be for any
 *                           arbitrary branch as long as that branch name starts with the given text.
 *                           To force the flag to not be enabled on any branch, supply the
 *                           "disabledOnAllBranches()" value.  To enable on all branches,
 *                           supply the "enabledOnAllBranches()" value.
 **/
public enum FeatureFlag {

    FORCE_JS_PDF_DOWNLOAD(                              disabledOnAllBranches()),
    SIMULATE_JS_PDF_DOWNLOAD_ERROR(                     disabledOnAllBranches()),
    SIMULATE_JS_PDF_BYTE_PROCESSING_ERROR(              disabledOnAllBranches()),
    USE_DESKTOP_USER_AGENT_FOR_CRAWLS(                  disabledOnAllBranches()),
    HIT_AUTOMATED_TEST_SAMPLE_BLOB_PDF_URL_FOR_ALL_CRAWLS(   disabledOnAllBranches()),
    /**
     * The branch name is fixed to "master" in isEnabledByBranchFilter, so named branch prefixes
     * like this never match. Such flags turn on only through the CMS or a debug preference.
     */
    SIMULATE_ARTICLE_RESTRICTION_NOTICES(                         "feature/expression-of-concern-BZ-7647"),
    MOBILE_USER_AGENT_WEB_VIEW_RELOAD(                  disabledOnAllBranches()),
    SHOW_READ_ARTICLE_VS_PDF_CHOICE(                    disabledOnAllBranches()),
    AUTH_WEB_VIEW_LOGGING_ENABLED(                      "customer-debug-build/extra-logging-for-vertex-sso-BZ-7343"),
    USE_API_SUBDOMAIN_INSTEAD_OF_AUTH(                  "customer-debug-build/extra-logging-for-vertex-sso-BZ-7343"),
    SIMULATE_PDF_SNIFFED_FROM_WEBVIEW(                  disabledOnAllBranches()),
    LONG_COLLECTION_LOADS(                              disabledOnAllBranches()),
    LONGER_LIBRARY_DATA_LOADS(                          disabledOnAllBranches()),
    /**
     * "*" is a sentinel checked by equality. A branch name is never tested against it with
     * startsWith.
     */
    LIBRARY_DATA_CACHING(                               enabledOnAllBranches()),
    PAUSE_AT_APP_STARTUP_FOR_DEBUGGER_ATTACHMENT(       disabledOnAllBranches()),
    UNREAD_NOTIFICATIONS_ENABLED(                       enabledOnAllBranches()),
    UNREAD_NOTIFICATIONS_DEBUG_ALARM_RATE(              disabledOnAllBranches()),
    DEBUG_CRAWL_TESTING_LOGS(                           disabledOnAllBranches()),
    DEBUG_CRAWL_TESTING_LOGS_WITH_HTML(                 disabledOnAllBranches()),
    SIMULATE_BPS_TOKEN_EXPIRATION_WHILE_CRAWLING(       disabledOnAllBranches()),
    SIMULATE_RANDOM_404s_FROM_CMS_GET_ENDPOINTS(        disabledOnAllBranches()),
    SHOW_SAMPLE_NOTIFICATION_ON_STARTUP(                disabledOnAllBranches()),
    SIMULATE_COUCH_URL_CHANGE_ON_FOREGROUND(            disabledOnAllBranches()),
    SIMULATE_BPS_EXPIRING_ON_FOREGROUND(                disabledOnAllBranches()),
    SIMULATE_EMAIL_CHANGE_ON_FOREGROUND(                disabledOnAllBranches()),
    SIMULATE_NEWER_LIVE_VERSION_AVAILABLE(              disabledOnAllBranches()),
    TWO_MINUTE_DELAY_FOR_UPGRADE_DIALOG_REMINDER(       disabledOnAllBranches()),

    /**
     * Off on every branch. It can still be enabled through the CMS or the runtime debug
     * preference.
     */
    SHOW_TOASTS_FOR_CRITICAL_ANALYTICS_EVENTS(          disabledOnAllBranches()),
    FIRE_COUCH_SYNCING_EVENTS(                          disabledOnAllBranches()),
    SEND_ANALYTICS_TO_STAGING(                          disabledOnAllBranches()) {
        public boolean isEnabledByBranchFilter() {
            final boolean onAStagingBranch  =   !AnalyticsDefaults.isCurrentVcsBranchConsideredProduction();                  // This approach means that any non-production branch is a 'staging' branch.
            return onAStagingBranch;
        }
    };

    /**
     * 5 * 1000 = 5000 ms, that is 5 seconds.
     */
    public static final long    EXTRA_LOAD_TIME_IN_MILLIS   =   5 * 1000;

    // Names of the feature flags enabled by the CMS.
    private static Set<String> sFeatureFlagsFromCms =   new HashSet<>();

    /** @noinspection SameParameterValue*/
    public static void injectFeatureFlagsFromCms(final String[] featureFlags) {
        // Names are added to those already held, never replacing them. Call
        // clearFeatureFlagsFromCms first to replace the set. Duplicates collapse, and names that
        // match no constant are kept but never checked.
        for (String eachFeatureFlag : featureFlags) {
            sFeatureFlagsFromCms.add(eachFeatureFlag);
        }
    }

    public static void clearFeatureFlagsFromCms() {
        sFeatureFlagsFromCms.clear();
    }

    private static String disabledOnAllBranches() {
        return "";
    }

    private static String enabledOnAllBranches() {
        return "*";
    }

    @SuppressWarnings("unused")
    private static String enabledOnAllFeatureBranches() {
        return "feature/";
    }

    private final String m_branchNamePrefix;

    FeatureFlag(final String branchNamePrefix) {
        m_branchNamePrefix  =   branchNamePrefix;
    }

    /**
     * Order of checks: a stored true returns true, and a stored false returns false. With no
     * stored value, the result is CMS OR branch filter. For example, a stored false disables
     * LIBRARY_DATA_CACHING even though it is enabled on all branches.
     */
    private boolean isEnabled(Context context) {
        // An explicit runtime debug preference takes precedence over everything else.
        if (isEnabledByRuntimeDebugPreferences(context)) {
            return true;
        } else if (hasExplicitRuntimeDebugPreference(context)) {
            return false;
        }

        // Otherwise CMS feature flags are ORed with the per-branch filter.
        return isEnabledByBranchFilterOrCms();
    }

    public boolean isDisabled() {
        return !isEnabled();
    }

    public boolean isEnabled() {
        // Always reads preferences through the application context from BzApp.get().
        return isEnabled(BzApp.get());
    }

    public boolean isEnabledByBranchFilterOrCms() {
        return (isEnabledByCms() || isEnabledByBranchFilter());
    }

    public boolean isEnabledByCms() {
        // Matches the exact constant name, for example "LIBRARY_DATA_CACHING". A rename on either
        // side breaks the match.
        return sFeatureFlagsFromCms.contains(name());
    }

    boolean isEnabledByBranchFilter() {
        // Version control branch filter...

        // Instantly disable/enable if appropriate...
        if (m_branchNamePrefix.equals(disabledOnAllBranches())) {
            return false;
        } else if (m_branchNamePrefix.equals(enabledOnAllBranches())) {
            return true;
        }

        // The current branch name is fixed to "master".
        final String currentBranchName  =  "master";
        // Only prefixes of "master" can pass here. "feature/..." always gives false.
        return currentBranchName.startsWith(m_branchNamePrefix);
    }


    // RUNTIME DEBUG VIEW HELPERS

    public String preferencesKey() {
        // For example "PREFERENCES_KEY__LIBRARY_DATA_CACHING". Renaming a constant leaves any
        // stored value under the old key unused.
        return "PREFERENCES_KEY__"+name();
    }

    /** @noinspection WeakerAccess*/
    public boolean hasExplicitRuntimeDebugPreference(Context appContext) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        // This is true even when the stored value is false. That is how an explicit "off"
        // overrides CMS and branch settings.
        return sharedPreferences.contains(preferencesKey());
    }

    private boolean isEnabledByRuntimeDebugPreferences(Context appContext) {
        // When no preference is stored, the CMS-or-branch result comes back as the default.
        final boolean defaultValue      =   isEnabledByBranchFilterOrCms();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        return sharedPreferences.getBoolean(preferencesKey(), defaultValue);
    }

}
