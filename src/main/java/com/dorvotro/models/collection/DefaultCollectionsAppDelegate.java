/*
 * Default app delegate for collections: it fixes the size limits and serves item metadata through
 * one JSON document cache whose entries expire after six hours. Fetching, filling, single deletion
 * and full clearing all go through that cache instance, and deletion uses a hash's raw string as
 * the key.
 */
package com.dorvotro.models.collection;

import com.dorvotro.models.caching.JsonDocumentCache;
import com.dorvotro.models.couch.DatabaseManager;
import com.dorvotro.utils.Callback;

import java.util.List;

public class DefaultCollectionsAppDelegate extends DatabaseManager.AbstractDefaultAppDelegate
        implements CollectionManager.AppDelegate {
    /**
     * These limits are returned below. The 512-character metadata limit is checked by
     * DeepCollection.isDescriptionValid.
     */
    private static final int MAX_COLLECTION_COUNT = 250;
    private static final int MAX_ITEM_COUNT_PER_COLLECTION = 500;
    private static final int MAX_METADATA_STRING_LENGTH = 512;

    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 milliseconds, well within int range.
     */
    static final int CACHE_EXPIRATION_IN_MILLIS = 6 * 60 * 60 * 1000; // 6 hours
    /**
     * Built during field initialization, so giveMeTheAndroidContext() from the superclass must
     * already work while this object is being constructed.
     */
    private final JsonDocumentCache mCache = new JsonDocumentCache(
            giveMeTheAndroidContext(), CACHE_EXPIRATION_IN_MILLIS);

    @Override
    public void fetchMetadata(List<CollectionItemHash> itemHashes,
                              Callback<List<CollectionManager.AppDelegate.FetchResult>> callback) {
        // Passes the hashes, the cache and the callback to ArticleMetadataFetching; results or
        // failure reach the caller only through the callback.
        ArticleMetadataFetching.fetchItems(giveMeTheAndroidContext(), mCache, itemHashes, callback);
    }

    @Override
    public void putMetadataIntoCache(List<CollectionItem> items) {
        ArticleMetadataCacheUtils.putCollectionItemsIntoCache(mCache, items);
    }

    @Override
    public void deleteMetadataFromCache(CollectionItemHash hash) {
        mCache.delete(hash.raw());
    }

    @Override
    public void clearMetadataCache() {
        mCache.clearWholeCache();
    }

    @Override
    public int maxCollectionCount() {
        return MAX_COLLECTION_COUNT;
    }

    @Override
    public int maxItemCountPerCollection() {
        return MAX_ITEM_COUNT_PER_COLLECTION;
    }

    @Override
    public int maxMetadataStringLength() {
        return MAX_METADATA_STRING_LENGTH;
    }

}
