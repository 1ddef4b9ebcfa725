/*
 * Stores article metadata in a JSON document cache and rebuilds articles from it, using one entry
 * per article plus shared entries per journal and per issue. An article entry holds its
 * attributes, its parsed id and two relationship fields that name the cache keys of its journal
 * and its issue; in-press articles point at a fixed marker key instead of a real issue. Reading
 * follows those links in order: journal, then issue, then article. Any missing or unparseable link
 * deletes the article entry, and also the parent entry that failed to parse, so a later read
 * misses cleanly instead of failing again. The read methods use get_onCacheThread, and the callers
 * in this document invoke them from work posted with runOnCacheThread; putCollectionItemsIntoCache
 * posts its own work there.
 */
package com.dorvotro.models.collection;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorvotro.models.caching.AbstractModelCache;
import com.dorvotro.models.caching.JsonDocumentCache;
import com.dorvotro.models.core.journal.Article;
import com.dorvotro.models.core.journal.Issue;
import com.dorvotro.models.core.journal.Journal;
import com.dorvotro.models.core.journal.JournalSubset;
import com.dorvotro.utils.Logger;
import com.dorvotro.utils.ids.BzidUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ArticleMetadataCacheUtils {
    /**
     * Returned on every failed read of a cached article; it is plain null, which
     * getResultFromCache treats the same as Article.NULL.
     */
    private static final Article NULL_ARTICLE = null;

    @Nullable
    private static String journalCacheKey(@NonNull final JournalSubset journalSubset) {
        return journalCacheKey(journalSubset.getJournalId());
    }

    @Nullable
    private static String journalCacheKey(final int journalId) {
        // Key of a journal entry; for example, journal id 42 gives "journal42". Article entries
        // store this exact string as their journal relationship.
        return "journal" + journalId;
    }

    @Nullable
    private static String issueCacheKey(@NonNull final Issue issue) {
        return issueCacheKey(issue.getIssueBZIDWithNoPrefix());
    }

    @Nullable
    private static String issueCacheKey(@NonNull final String issueId) {
        // Key of an issue entry; "issue" + "articles-in-press" is also used as the marker for
        // in-press articles, and no issue entry is ever written under it.
        return "issue" + issueId;
    }

    @NonNull
    private static JSONObject mapToJson(@NonNull final Map<String,Object> dataFromCache) {
        return new JSONObject(dataFromCache);
    }

    @Nullable
    private static Journal newJournalFromCachedData(@Nullable final Map<String,Object> data) {
        // A null or empty map yields null, and createArticleFromCachedData then deletes the
        // journal entry.
        if (data == null || data.isEmpty()) {
            return null;
        }
        try {
            final Journal result = Journal.newV2ApiJournal(mapToJson(data));
            {
                // This strips the included view from the result (if the local library view is
                // present).
                final JournalSubset localLibary = ArticleMetadataFetching.getJournalFromLocalLibraryInfo(result.getJournalId());
                // When the local library holdings know this journal id as a full Journal, that
                // object replaces the one parsed from the cache; otherwise the parsed journal is
                // returned.
                if (localLibary instanceof Journal) {
                    return (Journal) localLibary;
                }
            }
            return result;
        } catch (final JSONException e) {
            Logger.e(e);
            return null;
        }
    }

    @Nullable
    private static Issue newIssueFromCachedData(@Nullable final Map<String,Object> data, @NonNull final Journal journal) {
        if (data == null || data.isEmpty()) {
            return null;
        }
        try {
            // On a parse failure this returns null, and the caller deletes the issue entry.
            return Issue.newV2ApiIssue(mapToJson(data), journal);
        } catch (final JSONException e) {
            Logger.e(e);
            return null;
        }
    }

    static void putJournalIntoCache(@NonNull final JsonDocumentCache cache, @NonNull final Journal journal) {
        // Overwrites any entry already stored under the journal key.
        cache.put(
            journalCacheKey(journal),
            journal.toJsonSpecAttributes()
        );
    }

    static void putIssueIntoCache(@NonNull final JsonDocumentCache cache, @NonNull final Issue issue) {
        cache.put(
            issueCacheKey(issue),
            issue.toJsonSpecAttributes()
        );
    }

    private static final String JOURNAL_ID_CACHE_RELATIONSHIP = "bz_journal_id";
    private static final String ISSUE_ID_CACHE_RELATIONSHIP = "bz_issue_id";

    static void putCollectionItemsIntoCache(@NonNull final JsonDocumentCache cache, @NonNull final List<CollectionItem> items) {
        // The loop runs later on the cache thread, so the list is read at that time rather than at
        // the moment of the call.
        cache.runOnCacheThread(new Runnable() {
            @Override
            public void run() {
                for (@NonNull final CollectionItem item : items) {
                    final CollectionItemData data = item.getItemData();
                    if (data == null) {
                        // ignore
                    } else if (data instanceof CollectionItemArticleData) {
                        final CollectionItemArticleData articleData = (CollectionItemArticleData) data;
                        final Article article = articleData.getMetadata();
                        // Only articles whose journal subset is a full Journal are cached, because
                        // putArticleIntoCache casts it to Journal.
                        if (
                            article != null &&
                            article != Article.NULL && 
                            (article.getJournalSubset() instanceof Journal)
                        ) {
                            final CollectionItemHash hash = CollectionItemHash.newInstance(article);
                            // putParents is true here because no other pass in this method caches
                            // the journal and issue entries.
                            ArticleMetadataCacheUtils.putArticleIntoCache(cache, hash, article, true);
                        }
                    }
                }
            }
        });
    }

    static void putArticleIntoCache(
        @NonNull final JsonDocumentCache cache,
        @NonNull final CollectionItemHash hash,
        @NonNull final Article article,
        final boolean putParents
    ) {
        final String key = hash.raw();
        final Map<String,Object> data = article.toJsonSpecAttributes();
        // Callers must pass an article whose journal subset is a Journal; otherwise this cast
        // throws ClassCastException.
        final Journal journal = (Journal) article.getJournalSubset();
        Map<String,Object> cacheEntry = new HashMap<>();
        cacheEntry.put("attributes", data);
        cacheEntry.put("id", BzidUtils.parse(article.getArticleBZID()));
        if (putParents) {
            putJournalIntoCache(cache, journal);
        }
        final String journalCacheKey = journalCacheKey(journal);
        cacheEntry.put(JOURNAL_ID_CACHE_RELATIONSHIP, journalCacheKey);
        // An in-press article has no issue to store, so its relationship points at the marker key
        // and putParents writes only the journal.
        if (!article.isArticleInPress()) {
            final Issue issue = article.getIssue();
            if (putParents) {
                putIssueIntoCache(cache, issue);
            }
            final String issueCacheKey = issueCacheKey(issue);
            cacheEntry.put(ISSUE_ID_CACHE_RELATIONSHIP, issueCacheKey);
        } else {
            final String aipCacheKey = issueCacheKey("articles-in-press");
            cacheEntry.put(ISSUE_ID_CACHE_RELATIONSHIP, aipCacheKey);
        }
        // Stored under hash.raw(), which is the same key getResultFromCache reads.
        cache.put(key, cacheEntry);
    }

    @Nullable
    private static Article newArticleFromCachedData(
        @NonNull final JsonDocumentCache cache, 
        @NonNull final Issue issue, 
        @NonNull final String articleCacheKey,
        @Nullable final Map<String,Object> data
    ) {
        try {
            final JSONObject json = mapToJson(data);
            return Article.newV2ApiArticle(json, issue);
        } catch (final JSONException e) {
            Logger.e(e);
            // The article entry is deleted so that a later read does not try to parse the same bad
            // data again.
            cache.delete(articleCacheKey);
            return NULL_ARTICLE;
        }
    }

    @Nullable
    static CollectionManager.AppDelegate.FetchResult getResultFromCache(
        @Nullable final Context context,
        @NonNull final JsonDocumentCache cache,
        @NonNull final CollectionItemHash hash,
        @NonNull final AbstractModelCache.ExpirationMode expirationMode
    ) {
        final String cacheKey = hash.raw();
        // expirationMode decides whether an expired entry still counts as a hit.
        final Map<String,Object> data = cache.get_onCacheThread(cacheKey, expirationMode);
        if (data == null) {
            return null;
        }
        final Article article = createArticleFromCachedData(context, cache, cacheKey, data, expirationMode);
        // Both null and Article.NULL count as a miss, so nothing is returned for this hash.
        if (article == null || article == Article.NULL) {
            return null;
        }
        final CollectionItemArticleData articleData = new CollectionItemArticleData(article, CollectionItemData.Source.ON_DISK_CACHE);
        return new CollectionManager.AppDelegate.FetchResult(hash, articleData);
    }

    /**
     * Checks run in a fixed order: journal link, journal entry, issue link, journal parse, and
     * then either the in-press shortcut or the issue entry and its parse, with the article parse
     * last. A missing link or entry deletes only the article entry. A parse failure also deletes
     * the parent entry that failed. In each of these cases the result is null.
     */
    static Article createArticleFromCachedData(@Nullable final Context context, @NonNull final JsonDocumentCache cache, @NonNull final String articleCacheKey, @Nullable final Map<String, Object> data, @NonNull final AbstractModelCache.ExpirationMode expirationMode) {
        final Object journalIdObject = data.get(JOURNAL_ID_CACHE_RELATIONSHIP);
        if (journalIdObject == null || !(journalIdObject instanceof String)) {
            Logger.e("Expected a journal id relationship in the cache!");
            cache.delete(articleCacheKey);
            return NULL_ARTICLE;
        }
        final String journalId = (String) journalIdObject;
        // The journal is read with the same expirationMode, so under DO_NOT_USE_EXPIRED_CACHE_HIT
        // an expired journal makes the article a miss and deletes the article entry.
        final Map<String, Object> journalData = cache.get_onCacheThread(journalId, expirationMode);
        if (journalData == null) {
            cache.delete(articleCacheKey);
            return NULL_ARTICLE;
        }
        final Object issueIdObject = data.get(ISSUE_ID_CACHE_RELATIONSHIP);
        if (issueIdObject == null || !(issueIdObject instanceof String)) {
            Logger.e("Expected an issue id relationship in the cache!");
            cache.delete(articleCacheKey);
            return NULL_ARTICLE;
        }
        final String issueId = (String) issueIdObject;
        final Journal journal = newJournalFromCachedData(journalData);
        if (journal == null) {
            cache.delete(journalId);
            cache.delete(articleCacheKey);
            return NULL_ARTICLE;
        }
        // For the in-press marker, the issue is built from the context and journal by
        // Issue.newAipIssue instead of being read from the cache.
        if (issueId.equals(issueCacheKey("articles-in-press"))) {
            final Issue aip = Issue.newAipIssue(context, journal);
            return newArticleFromCachedData(cache, aip, articleCacheKey, data);
        }
        final Map<String, Object> issueData = cache.get_onCacheThread(issueId, expirationMode);
        if (issueData == null) {
            cache.delete(articleCacheKey);
            return NULL_ARTICLE;
        }
        final Issue issue = newIssueFromCachedData(issueData, journal);
        if (issue == null) {
            cache.delete(issueId);
            cache.delete(articleCacheKey);
            return NULL_ARTICLE;
        }
        return newArticleFromCachedData(cache, issue, articleCacheKey, data);
    }

    // Utility classes aren't constructible.
    private ArticleMetadataCacheUtils() {}
}
