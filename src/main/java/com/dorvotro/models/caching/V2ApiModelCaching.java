/*
 * Keeps raw V2 API JSON strings in one shared file cache, keyed by a base name plus library id,
 * and turns them back into models on request. Each read method builds its key and hands
 * readJsonFromCache a deserializer for its part of the JSON. readJsonFromCache does the lookup on
 * the cache's background thread, honouring the caller's expiration mode, and reports success or
 * failure to the callback on the main thread. writeToCache stores whatever key it is given, so
 * data written for these readers must use the same key helpers.
 */
package com.dorvotro.models.caching;

import android.os.Handler;

import com.dorvotro.app.FeatureFlag;
import com.dorvotro.models.core.library.Library;
import com.dorvotro.models.core.library.LibraryJournalHoldings;
import com.dorvotro.models.core.taxonomy.AbstractLibraryTaxonomyNode;
import com.dorvotro.models.v2api.V2ApiFetchedModel;
import com.dorvotro.utils.Callback;
import com.dorvotro.utils.Threading;

import java.util.MissingResourceException;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores V2 Data in the {@link FileCache}. Data can then be read
 * via the read...FromCache methods.
 */
public class V2ApiModelCaching {
    public static final int DEFAULT_CACHE_TIME_IN_HOURS = 4;
    private static final long MILLISECONDS_PER_HOUR = 3600000;
    /**
     * 4 hours × 3,600,000 ms = 14,400,000 ms; the int is widened to long before multiplying.
     */
    private static final long CACHE_TIME_IN_MILLIS = DEFAULT_CACHE_TIME_IN_HOURS * MILLISECONDS_PER_HOUR;
    private static final FileCache sFileCache = new FileCache(CACHE_TIME_IN_MILLIS);

    /* Static utility class; not meant to be instantiated. */
    private V2ApiModelCaching() {}

    public static void clearEntireCache() {
        sFileCache.clearWholeCache();
    }

    private static String cacheKey(String keyBase, int libraryId) {
        // For example, taxonomy data for library 12 is stored under "taxonomy_12".
        return keyBase + '_' + libraryId;
    }

    public static void writeToCache(final String cacheKey, final String json) {
        sFileCache.put(cacheKey, json);
    }

    public static final String topLevelLibraryDataKey(int libraryId) {
        return cacheKey("top_level_library_data", libraryId);
    }

    public static final String journalHoldingsKey(int libraryId) {
        return cacheKey("journal_holdings", libraryId);
    }

    public static final String taxonomyKey(int libraryId) {
        return cacheKey("taxonomy", libraryId);
    }

    public static void readTopLevelLibraryDataFromCache(final int libraryId,
                                                        final AbstractModelCache.ExpirationMode expirationMode,
                                                        final Callback<Library> callback) {
        readJsonFromCache(topLevelLibraryDataKey(libraryId), callback, expirationMode, new Deserializer<Library>() {
            @Override
            public Library deserialize(JSONObject cachedJson) throws JSONException {
                // The Library is built from the "data" member, not from the cached root object.
                JSONObject libraryData = cachedJson.optJSONObject("data");
                return new Library(libraryData);
            }
        });
    }

    public static void readJournalHoldingsFromCache(final int libraryId,
                                                    final AbstractModelCache.ExpirationMode expirationMode,
                                                    final Callback<LibraryJournalHoldings> callback) {
        readJsonFromCache(journalHoldingsKey(libraryId), callback, expirationMode, new Deserializer<LibraryJournalHoldings>() {
            @Override
            public LibraryJournalHoldings deserialize(JSONObject cachedJson) throws JSONException {
                JSONArray journalHoldingsData = cachedJson.optJSONArray("data");
                // If "data" is missing, the resulting exception is caught in readJsonFromCache and
                // reported as a failure like any other.
                if (journalHoldingsData.length() <= 0)
                    // Since this is *source* data (i.e. not user data), an empty collection in the cache
                    // indicates an error.
                    throw new JSONException("Cached Journal Holdings JSON was empty.");

                return new LibraryJournalHoldings(journalHoldingsData);
            }
        });
    }

    public static void readTaxonomyFromCache(final int libraryId,
                                             final AbstractModelCache.ExpirationMode expirationMode,
                                             final Callback<AbstractLibraryTaxonomyNode> callback) {
        readJsonFromCache(taxonomyKey(libraryId), callback, expirationMode, new Deserializer<AbstractLibraryTaxonomyNode>() {
            @Override
            public AbstractLibraryTaxonomyNode deserialize(JSONObject cachedJson) throws JSONException {
                // The taxonomy root is built from the nested "data" → "attributes" object.
                JSONObject taxonomyData = cachedJson.optJSONObject("data").optJSONObject("attributes");
                return AbstractLibraryTaxonomyNode.newRootNode(taxonomyData);
            }
        });
    }


    private static <T_Model extends V2ApiFetchedModel> void readJsonFromCache(final String key,
                                                                              final Callback<T_Model> callback,
                                                                              final AbstractModelCache.ExpirationMode expirationMode,
                                                                              final Deserializer<T_Model> deserializer) {
        // With the flag off the cache is never touched, and the caller gets a
        // MissingResourceException as a failure on the main thread.
        if (FeatureFlag.LIBRARY_DATA_CACHING.isEnabled()) {
            sFileCache.runOnCacheThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // This runs inside runOnCacheThread; a null or empty result is treated as
                        // a cache miss below.
                        String cachedJsonData = sFileCache.get_onCacheThread(key, expirationMode);
                        if (StringUtils.isNotEmpty(cachedJsonData)) {
                            JSONObject cachedJson = new JSONObject(cachedJsonData);
                            T_Model model = deserializer.deserialize(cachedJson);
                            Threading.ThreadingMode.RETURN_ON_MAIN_THREAD.callSuccessOnAppropriateThread(model, callback);
                        } else
                            onFailure(sFileCache.newCacheMissException(key));
                    } catch (Throwable t) {
                        // Any throwable from reading, parsing or deserializing reaches the
                        // callback as a failure instead of escaping the cache thread.
                        onFailure(t);
                    }
                }

                private void onFailure(Throwable t) {
                    Threading.ThreadingMode.RETURN_ON_MAIN_THREAD.callFailureOnAppropriateThread(t, callback);
                }
            });
        } else {
            MissingResourceException cacheMissError = sFileCache.newCacheMissDueToFeatureFlagOff(key);
            Threading.ThreadingMode.RETURN_ON_MAIN_THREAD.callFailureOnAppropriateThread(cacheMissError, callback);
        }
    }

    /**
     * Converts the parsed cache entry into a model; a JSONException it throws becomes a failure
     * callback.
     */
    private interface Deserializer<T_Model extends V2ApiFetchedModel> {
        T_Model deserialize(JSONObject cachedJson) throws JSONException;
    }

    /**
     * Returns the Handler that the file cache reports as its background thread.
     */
    public static Handler getCacheThread() {
        return sFileCache.backgroundThread();
    }
}
