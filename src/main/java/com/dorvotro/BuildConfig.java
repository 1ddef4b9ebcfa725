package com.dorvotro;

/**
 * Build constants of this app (the Android build writes this class; here it is kept by hand).
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    /**
     * True only for builds of the live production branch; they send analytics to production.
     */
    public static final boolean IS_LIVE_PRODUCTION_BRANCH = false;
}
