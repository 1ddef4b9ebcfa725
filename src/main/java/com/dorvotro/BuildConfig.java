package com.dorvotro;

/**
 * Build constants of this app (the Android build writes this class; here it is kept by hand).
 * The version matches what the sunset check sends and the manifest's versionName/versionCode.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.dorvotro";
    public static final int VERSION_CODE = 10131;
    public static final String VERSION_NAME = "2.37.0";
    /**
     * True only for builds of the live production branch; they send analytics to production.
     */
    public static final boolean IS_LIVE_PRODUCTION_BRANCH = false;
}
