/*
 * Stores string values as flat files under the app cache directory, using the key as a relative
 * path. Per-key expiration times are kept in a private SharedPreferences file. put writes the file
 * and then records the expiration time. get reads the file and checks it against the stored time,
 * and keys with no stored time never expire.
 */
package com.dorvotro.models.caching;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.dorvotro.app.BzApp;
import com.dorvotro.utils.AndroidFileUtils;
import com.dorvotro.utils.Logger;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/** Cache using flat files in the application's "cache" directory. */
public class FileCache extends AbstractModelCache<String> {
    private static final String SHARED_PREFS_NAME = "FileCache";

    /**
     * Defaults to no expiration, so every stored time is Long.MAX_VALUE.
     */
    public FileCache() {
        this(NO_CACHE_EXPIRATION_TIME);
    }

    public FileCache(Handler backgroundThread) {
        super(backgroundThread, NO_CACHE_EXPIRATION_TIME);
    }

    public FileCache(long cacheExpirationDuration) {
        super(newAnonBackgroundHandler(), cacheExpirationDuration);
    }

    private SharedPreferences sharedPrefs() {
        return BzApp.get().getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    private long getExpirationTime(String key) {
        // A key with no recorded time defaults to Long.MAX_VALUE, so its file is always treated as
        // fresh.
        return sharedPrefs().getLong(key, Long.MAX_VALUE);
    }

    private void clearExpirationTime(String key) {
        sharedPrefs().edit().remove(key).apply();
    }

    private void markCacheExpirationTime(String key) {
        final long expirationTime = generateExpirationTime();
        sharedPrefs().edit().putLong(key, expirationTime).apply();
    }

    private void clearAllCacheExpirationTimes() {
        sharedPrefs().edit().clear().apply();
    }

    public final static File getFile(String path) {
        // The key is used as a path under the cache directory: "a/b.json" resolves to
        // cacheDir/a/b.json.
        return new File(BzApp.get().getCacheDir(), path);
    }

    @Override
    protected void clearWholeCache_onCacheThread() {
        // Clearing removes the files and then every recorded time, so no stale times remain for
        // deleted files.
        AndroidFileUtils.deleteCacheDirectory();
        clearAllCacheExpirationTimes();
    }

    @Override
    protected void delete_onCacheThread(String key) {
        getFile(key).delete();
        clearExpirationTime(key);
    }

    @Override
    protected void put_onCacheThread(String key, String jsonString) throws IOException {
        FileUtils.write(getFile(key), jsonString);
        markCacheExpirationTime(key);
    }

    /**
     * Returns null when the file is missing or reading fails, in which case the IOException is
     * logged; otherwise the expiry mode decides whether the content is returned.
     */
    @Override
    public String get_onCacheThread(String key, ExpirationMode expiredMode) {
        try {
            if (getFile(key).exists()) {
                return returnCacheHitOrNot(AndroidFileUtils.readFile(getFile(key)),
                        getExpirationTime(key), expiredMode);
            } else {
                return null;
            }
        } catch (IOException e) {
            Logger.e(e);
            return null;
        }
    }
}
