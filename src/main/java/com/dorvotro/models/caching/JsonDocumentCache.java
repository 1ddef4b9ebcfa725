/*
 * Caches string-keyed maps as Couchbase Lite documents whose document ID is the cache key. The
 * expiration time is stored inside each document under EXPIRATION_MAP_KEY. If creating the Manager
 * or the database fails, the database field stays null. Every hook then does nothing, and get
 * returns null. Revision history is capped at one level when the cache is built.
 */
package com.dorvotro.models.caching;

import android.content.Context;
import android.os.Handler;

import com.dorvotro.utils.Logger;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Manager;
import com.couchbase.lite.UnsavedRevision;
import com.couchbase.lite.android.AndroidContext;

import java.io.IOException;
import java.util.Map;

/** Cache that uses a Couchbase instance to cache Key/JSON-Document pairs. */
public class JsonDocumentCache extends AbstractModelCache<Map<String, Object>> {
    /**
     * Written into the caller's map on put and read back on get; it does not start with an
     * underscore, so it remains in the user properties that get returns.
     */
    private static final String EXPIRATION_MAP_KEY = "bz_cache_expiration";
    private static final String COUCH_DATABASE_NAME = "dorvotro_model_cache_database";
    private final Manager mCouchManager;
    /**
     * Not final because clearWholeCache_onCacheThread replaces it with a freshly opened database.
     */
    private Database mCouchDatabase;

    /**
     * The delta is an int, so the longest expiry that fits is about 24.8 days (2,147,483,647 ms).
     */
    public JsonDocumentCache(Context context, int expirationDeltaInMillis) {
        this(newAnonBackgroundHandler(), context, expirationDeltaInMillis);
    }

    public JsonDocumentCache(Handler backgroundThread, Context context,
            int expirationDeltaInMillis) {
        super(backgroundThread, expirationDeltaInMillis);
        this.mCouchManager = newManagerOrNull(context);
        this.mCouchDatabase = newDatabaseOrNull(this.mCouchManager);
        if (couchDatabase() != null) {
            // Limiting revision depth to 1 keeps repeated puts of the same key from building up
            // old revision history.
            couchDatabase().setMaxRevTreeDepth(1);
        }
    }

    private Database couchDatabase() {
        return this.mCouchDatabase;
    }

    /**
     * An IOException is logged and turned into null, which makes the whole cache inert.
     */
    private static Manager newManagerOrNull(Context context) {
        AndroidContext androidContext = new AndroidContext(context);
        try {
            return new Manager(androidContext, Manager.DEFAULT_OPTIONS);
        } catch (IOException e) {
            Logger.e(e);
        }
        return null;
    }

    private static Database newDatabaseOrNull(Manager couchManager) {
        if (couchManager != null) {
            try {
                return couchManager.getDatabase(COUCH_DATABASE_NAME);
            } catch (CouchbaseLiteException e) {
                Logger.e(e);
            }
        }
        return null;
    }

    @Override
    protected void clearWholeCache_onCacheThread() {
        if (couchDatabase() != null) {
            try {
                // Deleting and then reopening by the same name gives an empty database; if the
                // reopen fails, the field becomes null and later calls do nothing.
                couchDatabase().delete();
            } catch (CouchbaseLiteException e) {
                Logger.e(e);
            }
            this.mCouchDatabase = newDatabaseOrNull(this.mCouchManager);
        }
    }

    @Override
    protected void delete_onCacheThread(String key) {
        if (couchDatabase() != null) {
            Document doc = couchDatabase().getExistingDocument(key);
            if (doc != null) {
                try {
                    // purge removes the document and its history outright, rather than leaving a
                    // deletion revision behind.
                    doc.purge();
                } catch (CouchbaseLiteException e) {
                    Logger.e(e);
                }
            }
        }
    }

    @Override
    protected void put_onCacheThread(String key, Map<String, Object> jsonMap) {
        if (couchDatabase() != null) {
            // getDocument creates a new document when the key is absent, so put works for both new
            // and existing keys.
            Document doc = couchDatabase().getDocument(key);
            if (doc != null) {
                // This changes the caller's map and stores a boxed long, the only type
                // getExpirationTime accepts.
                jsonMap.put(EXPIRATION_MAP_KEY, generateExpirationTime());
                try {
                    UnsavedRevision revision = doc.createRevision();
                    revision.setProperties(jsonMap);
                    // save(true) allows a conflicting revision to be saved, so the put is not
                    // rejected by a conflict.
                    revision.save(true);
                } catch (CouchbaseLiteException e) {
                    Logger.e(e);
                }
            }
        }
    }

    /** Extracts the expiration time from the map.  Defaults to 0... this ensures
     * future requests will detect the object as expired and ignore it.
     */
    @SuppressWarnings("SimplifiableIfStatement")
    private static long getExpirationTime(Map<String, Object> jsonMap) {
        // A result of 0 is always in the past, so a missing or malformed time makes the entry
        // count as expired under DO_NOT_USE_EXPIRED_CACHE_HIT.
        if (jsonMap == null) {
            return 0;
        }
        if (jsonMap.containsKey(EXPIRATION_MAP_KEY)) {
            Object value = jsonMap.get(EXPIRATION_MAP_KEY);
            // For example, a stored Long 5 yields 5, while an Integer 5 or null yields 0.
            return ((value == null) || (!(value instanceof Long))) ? 0 : (long)(Long) value;
        }
        return 0;
    }

    @Override
    public Map<String, Object> get_onCacheThread(String key, ExpirationMode expiredMode) {
        if (couchDatabase() != null) {
            // getExistingDocument returns null for an unknown key instead of creating an empty
            // document, which is why a miss returns null here.
            Document doc = couchDatabase().getExistingDocument(key);
            if (doc != null) {
                Map<String, Object> result = doc.getUserProperties();
                return returnCacheHitOrNot(result, getExpirationTime(result), expiredMode);
            }
        }
        return null;
    }
}
