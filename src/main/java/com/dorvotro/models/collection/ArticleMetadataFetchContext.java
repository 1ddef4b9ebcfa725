/*
 * Tracks one metadata fetch over a list of item hashes. The constructor splits the hashes into
 * chunks of at most maxArticlesPerMetadataRequest, one per HTTP request. The context then records
 * which results have already been handed to the callback. Once every chunk has reported back,
 * ensureAllCallbacksAreFired fires each hash not yet delivered: first from the cache (expired
 * entries allowed), then from the chunk results, and otherwise as a load error.
 * fireSuccessCallback posts to the main thread, with a 1000 ms delay when throttled. In this
 * document, mChunks and mFired are changed only from cache-thread work.
 */
package com.dorvotro.models.collection;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorvotro.app.FeatureFlag;
import com.dorvotro.models.caching.AbstractModelCache;
import com.dorvotro.models.caching.JsonDocumentCache;
import com.dorvotro.utils.Callback;
import com.dorvotro.utils.Threading;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ArticleMetadataFetchContext {
    @NonNull final Context mAndroidContext;
    @NonNull final Callback<List<CollectionManager.AppDelegate.FetchResult>> mCallback;
    @NonNull final JsonDocumentCache mCache;
    @NonNull final List<CollectionItemHash> mAllHashes;
    /**
     * Each chunk's mResults starts empty and is filled by the success or failure handler; a chunk
     * counts as back only once its list holds at least one result.
     */
    @NonNull final List<ArticleMetadataFetchContext.HttpChunk> mChunks;
    @NonNull
    final Map<CollectionItemHash, CollectionManager.AppDelegate.FetchResult> mFired;

    ArticleMetadataFetchContext(
        final int maxArticlesPerMetadataRequest,
        @NonNull final Context androidContext,
        @NonNull final JsonDocumentCache cache,
        @NonNull final List<CollectionItemHash> allHashes,
        @NonNull final Callback<List<CollectionManager.AppDelegate.FetchResult>> callback
    ) {
        mAndroidContext = androidContext;
        mCallback = callback;
        mCache = cache;
        mAllHashes = allHashes;
        mChunks = new ArrayList<>();
        mFired = new HashMap<>();
        List<CollectionItemHash> currentChunk = new ArrayList<>();
        // Worked example: 45 hashes with a size of 20 give chunks of 20 and 20 inside the loop,
        // and the last 5 are flushed after it. An empty list gives no chunks.
        for (@NonNull final CollectionItemHash hash : allHashes) {
            currentChunk.add(hash);
            currentChunk = addNewChunkIfNecessary(currentChunk, maxArticlesPerMetadataRequest);
        }
        // A size of 0 turns any non-empty remainder into a final chunk.
        addNewChunkIfNecessary(currentChunk, 0);
    }

    @NonNull private List<CollectionItemHash> addNewChunkIfNecessary(@NonNull List<CollectionItemHash> currentChunk, final int chunkSize) {
        // The size > 0 test keeps empty chunks out; with a chunkSize of 0 or less, each single
        // hash would become its own chunk.
        if (
            currentChunk.size() > 0 &&
            currentChunk.size() >= chunkSize
        ) {
            final ArticleMetadataFetchContext.HttpChunk chunk = new ArticleMetadataFetchContext.HttpChunk(currentChunk);
            mChunks.add(chunk);
            currentChunk = new ArrayList<>();
        }
        return currentChunk;
    }

    static class HttpChunk {
        @NonNull final List<CollectionItemHash> mRaw;
        @NonNull final List<CollectionManager.AppDelegate.FetchResult> mResults;
        HttpChunk(@NonNull final List<CollectionItemHash> raw) {
            mRaw = raw;
            mResults = new ArrayList<>();
        }
    }

    @NonNull JsonDocumentCache cache() {
        return mCache;
    }

    void fireSuccessCallback(@NonNull final List<CollectionManager.AppDelegate.FetchResult> results, final boolean doThrottle) {
        for (@NonNull final CollectionManager.AppDelegate.FetchResult result : results) {
           // Hashes are recorded before the post, so a later ensureAllCallbacksAreFired on the
           // cache thread does not fire them again.
           mFired.put(result.itemHash(), result);
        }
        // An empty list records nothing and posts no callback.
        if (results.size() > 0) {
            if (doThrottle) {
                Threading.postToMainDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onSuccess(results);
                    }
                }, 1000);
            } else {
                Threading.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onSuccess(results);
                    }
                });
            }
        }
    }

    private boolean allChunksGotBackToUs() {
        for (@NonNull final HttpChunk chunk : mChunks) {
            if (chunk.mResults.size() == 0) {
                return false;
            }
        }
        return true;
    }

    @Nullable private CollectionManager.AppDelegate.FetchResult getResultFromChunks(@NonNull final CollectionItemHash hash) {
        for (@NonNull final HttpChunk chunk : mChunks) {
            for (@NonNull final CollectionManager.AppDelegate.FetchResult result : chunk.mResults) {
                if (result.itemHash().equals(hash)) {
                    return result;
                }
            }
        }
        return null;
    }

    @NonNull private static CollectionManager.AppDelegate.FetchResult newErrorResult(@NonNull final CollectionItemHash hash) {
        return new CollectionManager.AppDelegate.FetchResult(hash, CollectionItemData.METADATA_LOAD_ERROR_INSTANCE);
    }

    void ensureAllCallbacksAreFired() {
        if (allChunksGotBackToUs()) {
            final List<CollectionManager.AppDelegate.FetchResult> needToFire = new ArrayList<>();
            // Results are gathered in the order of mAllHashes.
            for (@NonNull final CollectionItemHash hash : mAllHashes) {
                if (mFired.containsKey(hash)) {
                    continue;
                }
                final CollectionManager.AppDelegate.FetchResult resultFromChunk = getResultFromChunks(hash);
                // A cache hit, even an expired one, takes priority over the chunk's own result.
                // This read may delete broken entries as a side effect.
                final CollectionManager.AppDelegate.FetchResult resultFromDisk = ArticleMetadataCacheUtils.getResultFromCache(mAndroidContext, mCache, hash, AbstractModelCache.ExpirationMode.USE_EXPIRED_CACHE_HIT);
                if (resultFromDisk == null) {
                    if (resultFromChunk == null) {
                        needToFire.add(newErrorResult(hash)); 
                    } else {
                        needToFire.add(resultFromChunk);
                     }
                } else {
                    needToFire.add(resultFromDisk);
                }
            }
            if (needToFire.size() > 0) {
                // The fired hashes go into mFired, so a repeated call after all chunks are back
                // fires nothing new.
                fireSuccessCallback(needToFire, FeatureFlag.LONG_COLLECTION_LOADS.isEnabled());
            }
        }
    }
}
