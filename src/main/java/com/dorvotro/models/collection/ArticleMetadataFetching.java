/*
 * Loads metadata for a list of collection item hashes. fetchItems moves to the cache thread,
 * builds a fetch context, hands out unexpired cache hits at once and then sends one
 * token-authenticated articles request per chunk. Each request filters by item id and includes
 * each article's issue and journal. A response is handled back on the cache thread: its articles,
 * journals and issues are written to the cache, the chunk's results are fired, and the context is
 * asked to fire whatever is still outstanding. A failed request turns every hash of its chunk into
 * a load-error result and is also reported to LibraryController on the main thread.
 */
package com.dorvotro.models.collection;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorvotro.app.Events;
import com.dorvotro.app.FeatureFlag;
import com.dorvotro.controller.LibraryController;
import com.dorvotro.models.caching.AbstractModelCache;
import com.dorvotro.models.caching.CacheableJsonObject;
import com.dorvotro.models.caching.JsonDocumentCache;
import com.dorvotro.models.core.journal.Article;
import com.dorvotro.models.core.journal.Issue;
import com.dorvotro.models.core.journal.Journal;
import com.dorvotro.models.core.journal.JournalSubset;
import com.dorvotro.models.v2api.V2ApiArticlesPage;
import com.dorvotro.models.v2api.V2ApiAuthLevel;
import com.dorvotro.models.v2api.V2ApiEndpointPart;
import com.dorvotro.models.v2api.V2ApiParsingUtils;
import com.dorvotro.models.v2api.V2ApiRestUtils;
import com.dorvotro.models.v2api.V2ApiUrl;
import com.dorvotro.models.v2api.urlparams.V2ApiFilter;
import com.dorvotro.models.v2api.urlparams.V2ApiJsonSpecInclude;
import com.dorvotro.utils.Callback;
import com.dorvotro.utils.ErrorCounter;
import com.dorvotro.utils.Logger;
import com.dorvotro.utils.Threading;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Knows how to load article metadata models.
 */
public class ArticleMetadataFetching {
    /**
     * Load item metadata.
     * 
     * callback is always fired on the main thread.
     */
    public static void fetchItems(
        @Nullable final Context androidContext, 
        @NonNull final JsonDocumentCache cache,
        @NonNull final List<CollectionItemHash> allHashes,
        @NonNull final Callback<List<CollectionManager.AppDelegate.FetchResult>> callback
    ) {
        cache.runOnCacheThread(new Runnable() {
            @Override
            public void run() {
                // The chunk size is 20, or 5 while unit tests are running.
                final ArticleMetadataFetchContext fetch = new ArticleMetadataFetchContext(maxArticlesPerRequest(), androidContext, cache, allHashes, callback);

                // hand out unexpired cache hits right away, before the HTTP requests return.
                checkLocalCacheForExistingItemsBeforeHttpRequest(fetch);

                // Every chunk is requested, including hashes already served from the cache; when
                // their chunk succeeds, the HTTP results for those hashes are fired again.
                for (@NonNull final ArticleMetadataFetchContext.HttpChunk chunk : fetch.mChunks) {
                    fetchChunk(fetch, chunk);
                }
            }
        });
    }

    static void checkLocalCacheForExistingItemsBeforeHttpRequest(@NonNull final ArticleMetadataFetchContext fetch) {
        final List<CollectionManager.AppDelegate.FetchResult> params = new ArrayList<>();
        for (@NonNull final CollectionItemHash hash : fetch.mAllHashes) {
            // Only unexpired hits are used here; expired entries wait for the HTTP result or the
            // final fallback in ensureAllCallbacksAreFired.
            final CollectionManager.AppDelegate.FetchResult result = ArticleMetadataCacheUtils.getResultFromCache(fetch.mAndroidContext, fetch.cache(), hash, AbstractModelCache.ExpirationMode.DO_NOT_USE_EXPIRED_CACHE_HIT);
            if (result != null) {
                params.add(result);
            }
        }
        fetch.fireSuccessCallback(params, false);
    }

    private static int maxArticlesPerRequest() {
        if (V2ApiRestUtils.isRunningUnitTests()) {
            return MAX_ARTICLES_PER_METADATA_REQUEST_FOR_TESTS;
        }
        return MAX_ARTICLES_PER_METADATA_REQUEST;
    }

    private static final int MAX_ARTICLES_PER_METADATA_REQUEST = 20;
    private static final int MAX_ARTICLES_PER_METADATA_REQUEST_FOR_TESTS = 5;

    private static void fetchChunk(
        @NonNull final ArticleMetadataFetchContext ctx,
        @NonNull final ArticleMetadataFetchContext.HttpChunk chunk
    ) {
        final List<String> bzids = new ArrayList<>();
        for (@NonNull final CollectionItemHash itemHash : chunk.mRaw) {
            // The item id of each hash in the chunk goes into the article filter of the request.
            bzids.add(itemHash.getItemId());
        }
        final V2ApiUrl url = V2ApiEndpointPart.ARTICLES.getFullUrl(
            V2ApiFilter.newArticleFilter(bzids),
            new V2ApiJsonSpecInclude(
                "issue", 
                "journal"
            )
        );
        V2ApiRestUtils.getJsonAsync(
            url, 
            V2ApiAuthLevel.TOKEN_REQUIRED,
            Threading.ThreadingMode.RETURN_ON_ANY_THREAD,
            new Callback<CacheableJsonObject>(){
                @Override
                public void onSuccess(@NonNull final CacheableJsonObject jsonObject) {
                    ctx.cache().runOnCacheThread(new Runnable() {
                        @Override
                        public void run() {
                            handleChunkOfArticlesSuccess(url, ctx, chunk, jsonObject.jsonObject);
                        }
                    });
                }
                @Override
                public void onFailure(@NonNull final Throwable failure) {
                    Threading.postToMain(new Runnable(){
                        @Override
                        public void run() {
                            // The failure goes to LibraryController on the main thread, separately
                            // from the chunk's own failure handling.
                            LibraryController.get().handleFailureFromEndpointThatRequiresToken(failure);
                        }
                    });
                    ctx.cache().runOnCacheThread(new Runnable() {
                        @Override
                        public void run() {
                            ArticleMetadataFetching.handleChunkOfArticlesFailure(ctx, chunk, failure);
                        }
                    });
                }
            }
        );     
   }

    private static void handleChunkOfArticlesSuccess(
        @NonNull final V2ApiUrl url,
        @NonNull final ArticleMetadataFetchContext ctx, 
        @NonNull final ArticleMetadataFetchContext.HttpChunk chunk,
        @NonNull final JSONObject journalsArticlesIssuesJson
    ) {
        try {
            // getJSONArray throws JSONException when "included" is absent; the catch below then
            // treats the whole chunk as failed.
            final JSONArray jsonArray = journalsArticlesIssuesJson.getJSONArray("included");
            if (jsonArray != null) {
                final ErrorCounter errorCounter = new ErrorCounter();
                // Journals are parsed first, issues are linked to those journals, and articles are
                // linked to both. Parse errors are counted and sent as one analytics event instead
                // of aborting the chunk.
                List<Journal> journals = V2ApiParsingUtils.parseV2Journals(jsonArray);
                List<Issue> issues =  V2ApiParsingUtils.parseV2Issues(errorCounter, url, jsonArray, journals);
                final V2ApiArticlesPage articles = V2ApiParsingUtils.parseV2Articles(errorCounter, url, ctx.mAndroidContext, journalsArticlesIssuesJson, issues, journals);
                if (errorCounter.hasError()) {
                    Events.sendAnalyticsParsingError(errorCounter);
                }
                for (int i = 0; i < articles.count(); i++) {
                    final Article article = articles.get(i);
                    final CollectionItemHash hash = CollectionItemHash.newInstance(article);
                    final CollectionItemArticleData article_data = new CollectionItemArticleData(article, CollectionItemData.Source.HTTP_REQUEST);
                    final CollectionManager.AppDelegate.FetchResult result = new CollectionManager.AppDelegate.FetchResult(hash, article_data);
                    chunk.mResults.add(result);
                    // journals and issues are cached separately below
                    ArticleMetadataCacheUtils.putArticleIntoCache(ctx.cache(), hash, article, false);
                }
                for (final Journal j : journals) {
                    ArticleMetadataCacheUtils.putJournalIntoCache(ctx.cache(), j);
                }
                for (final Issue i : issues) {
                    ArticleMetadataCacheUtils.putIssueIntoCache(ctx.cache(), i);
                }
                // Fires every result of this chunk, including hashes already delivered from the
                // cache earlier.
                ctx.fireSuccessCallback(chunk.mResults, FeatureFlag.LONG_COLLECTION_LOADS.isEnabled());
                // When this was the last chunk to come back, the remaining hashes are fired here.
                ctx.ensureAllCallbacksAreFired();
            } else {
                handleChunkOfArticlesFailure(ctx, chunk, new JSONException("Expected included"));
            }
        } catch (final Throwable e) {
            Logger.e(e);
            // Any throwable, including one raised while writing to the cache partway through,
            // sends the chunk down the failure path.
            handleChunkOfArticlesFailure(ctx, chunk, e);
        }
    }
    private static void handleChunkOfArticlesFailure(
        @NonNull final ArticleMetadataFetchContext ctx, 
        @NonNull final ArticleMetadataFetchContext.HttpChunk chunk,
        @NonNull final Throwable e
    ) {
        for (@NonNull final CollectionItemHash itemHash : chunk.mRaw) {
            // Every hash in the chunk gets METADATA_LOAD_ERROR_INSTANCE;
            // ensureAllCallbacksAreFired still prefers any disk hit for that hash.
            CollectionManager.AppDelegate.FetchResult result = new CollectionManager.AppDelegate.FetchResult(itemHash, CollectionItemData.METADATA_LOAD_ERROR_INSTANCE);
            chunk.mResults.add(result);
        }
        ctx.ensureAllCallbacksAreFired();
    }

    @Nullable
    public static JournalSubset getJournalFromLocalLibraryInfo(final int journalId) {
        // Returns null when the library controller has no holdings.
        if (LibraryController.get().holdings() != null) {
            return LibraryController.get().holdings().getJournalByIdOrNull(journalId);
        }
        return null;
    }
}
