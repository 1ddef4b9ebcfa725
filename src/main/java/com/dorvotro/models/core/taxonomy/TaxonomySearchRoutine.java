/*
 * Runs text searches over a taxonomy on a dedicated background thread and delivers results to a
 * callback on the main thread. search cancels the previous runnable and posts a new one, and the
 * background code rechecks cancellation between steps so a newer search quickly supersedes an
 * older one. The background thread owns the search index and the results buffer, both reused
 * across searches; the index is built or rebuilt from the params on demand. Each searchable in
 * scope goes to the first match type, in a fixed priority order, whose slice still has room.
 */
package com.dorvotro.models.core.taxonomy;

import android.os.Handler;

import com.dorvotro.utils.PojoUtils;
import com.dorvotro.utils.Threading;

public class TaxonomySearchRoutine {
    private static final String BACKGROUND_THREAD_NAME = "dorvotro_taxonomy_search_thread";

    /**
     * Read and replaced only on the background thread, starting empty so the first search builds
     * it.
     */
    private TaxonomySearchIndex mSearchIndex_backgroundThreadOnly = TaxonomySearchIndex.EMPTY;
    /**
     * Starts as NOOP so search() and cancel() can cancel it without a null check.
     */
    private TaxonomySearchRunnable mCurrentSearchRunnable = TaxonomySearchRunnable.NOOP;

    /**
     * Each routine owns its own background thread, created when the routine is constructed.
     */
    private final Handler mBackgroundHandler = Threading.newBackgroundHandler(BACKGROUND_THREAD_NAME);
    private final TaxonomySearchResultsBuffer mResultsBuffer_backgroundThreadOnly = new TaxonomySearchResultsBuffer();

    public void search(final TaxonomySearchParams params, final TaxonomySearchCallback callback) {
        // Cancel before replacing, so a runnable still queued returns at its first check instead
        // of running.
        mCurrentSearchRunnable.cancel();
        final TaxonomySearchRunnable searchRunnable = new TaxonomySearchRunnable() {
            @Override
            public void run() {
                if (isCancelled()) {
                    return;
                }
                search_onBackgroundThread(this, params, callback);
            }
        };
        mCurrentSearchRunnable = searchRunnable;
        mBackgroundHandler.post(searchRunnable);
    }

    public void cancel() {
        mCurrentSearchRunnable.cancel();
        mCurrentSearchRunnable = TaxonomySearchRunnable.NOOP;
    }

    private void search_onBackgroundThread(
            final TaxonomySearchRunnable searchRunnable,
            final TaxonomySearchParams params,
            final TaxonomySearchCallback callback) {
        // Done before clearing, so a rebuild also happens for searches with an empty string.
        ensureSearchIndexIsBuiltAndUpToDate_onBackgroundThread(params);
        if (searchRunnable.isCancelled()) {
            return;
        }
        mResultsBuffer_backgroundThreadOnly.clear();
        // With an empty string or an empty index no scan runs, but an empty result set is still
        // posted.
        if (params.hasNonEmptySearchString()) {
            if (false == mSearchIndex_backgroundThreadOnly.isEmpty()) {
                // note: this is a straightforward linear scan over every searchable object,
                // stopping early once the results buffer is full

                TaxonomySearchable[] arr = mSearchIndex_backgroundThreadOnly.searchableObjectsSortedAlphabetically();
                final String searchString = PojoUtils.simplifyStringForSearch(params.searchString());
                final String[] wordArr = searchString.split(" ");
                for (int i = 0; i < arr.length; i++) {
                    if (searchRunnable.isCancelled()) {
                        return;
                    }
                    // Stops only when every match type is full; otherwise objects later in
                    // alphabetical order may still fill types with room.
                    if (mResultsBuffer_backgroundThreadOnly.isFull()) {
                        break;
                    }
                    final TaxonomySearchable r = arr[i];
                    if (r.isInSearchScope(params.scope())) {
                        // Skips objects already placed, so each searchable lands under at most one
                        // match type per search.
                        if (false == mResultsBuffer_backgroundThreadOnly.alreadyContains(r)) {
                            // A false return means cancellation; returning here instead of
                            // breaking means no results are posted.
                            if (false == searchAgainstEachMatchType_onBackgroundThread(searchRunnable, r, searchString, wordArr)) {
                                return;
                            }
                        }
                    }
                }
            }
        }
        if (searchRunnable.isCancelled()) {
            return;
        }

        final TaxonomySearchResults results = new TaxonomySearchResults(mResultsBuffer_backgroundThreadOnly);
        if (searchRunnable.isCancelled()) {
            return;
        }
        // Cancellation is checked again on the main thread because cancel() may be called after
        // posting but before this runs.
        Threading.postToMain(new Runnable() {
            @Override
            public void run() {
                if (false == searchRunnable.isCancelled()) {
                    callback.onResultsFound(results);
                }
            }
        });
    }

    /**
     * Tries match types in priority order: FULL_STRING_EXACT, FULL_STRING_PREFIX, WORD_EXACT,
     * WORD_PREFIX, FULL_STRING_OTHER, WORD_OTHER. It returns after the first type that both has
     * room and matches; false means the whole scan must stop.
     */
    private boolean searchAgainstEachMatchType_onBackgroundThread(
            TaxonomySearchRunnable searchRunnable,
            TaxonomySearchable result,
            final String searchString,
            String[] splitWordArr) {

        // Bit set of the word-level types seen; it stays empty unless every search word appears in
        // the title.
        int wordExactLocationMask = TaxonomySearchMatchType.EMPTY_MASK;

        final String fullStringSearchHaystack = result.simplifiedTitle();

        if (mResultsBuffer_backgroundThreadOnly.hasRoomForMatchType(TaxonomySearchMatchType.FULL_STRING_EXACT)) {
            if (searchString.equals(fullStringSearchHaystack)) {
                return addResultToBuffer(searchRunnable, TaxonomySearchMatchType.FULL_STRING_EXACT, result);
            }
        }
        if (searchRunnable.isCancelled()) {
            return false;
        }
        if (mResultsBuffer_backgroundThreadOnly.hasRoomForMatchType(TaxonomySearchMatchType.FULL_STRING_PREFIX)) {
            if (fullStringSearchHaystack.startsWith(searchString)) {
                return addResultToBuffer(searchRunnable, TaxonomySearchMatchType.FULL_STRING_PREFIX, result);
            }
        }

        if (searchRunnable.isCancelled()) {
            return false;
        }

        // Word classification runs only if at least one word-level type can still take results.
        if (mResultsBuffer_backgroundThreadOnly.hasRoomForMatchType(TaxonomySearchMatchType.WORD_EXACT) ||
                mResultsBuffer_backgroundThreadOnly.hasRoomForMatchType(TaxonomySearchMatchType.WORD_PREFIX) ||
                mResultsBuffer_backgroundThreadOnly.hasRoomForMatchType(TaxonomySearchMatchType.WORD_OTHER)) {

            for (int i = 0; i < splitWordArr.length; i++) {
                final String splitWord = splitWordArr[i];
                // Only the first occurrence of each word is classified, e.g. "ox" in "box ox" is
                // found inside "box" and counts as WORD_OTHER.
                final int index = fullStringSearchHaystack.indexOf(splitWord);

                if (searchRunnable.isCancelled()) {
                    return false;
                }
                if (index > -1) {
                    final char characterPriorToSubstring = (index > 0) ?
                            fullStringSearchHaystack.charAt(index - 1) :
                            TaxonomySearchMatchType.NIL_CHAR;
                    final int postSubstringIdx = index + splitWord.length();
                    final char characterAfterSubstring = (postSubstringIdx < fullStringSearchHaystack.length()) ?
                            fullStringSearchHaystack.charAt(postSubstringIdx) :
                            TaxonomySearchMatchType.NIL_CHAR;
                    int mask;
                    // A word starting at a word boundary is exact if it also ends at one, e.g.
                    // "red" in "the red foxes"; "fox" there is followed by 'e' and counts as
                    // WORD_PREFIX.
                    if (TaxonomySearchMatchType.isCharacterSpaceOrNil(characterPriorToSubstring)) {
                        boolean canDoExact = mResultsBuffer_backgroundThreadOnly.hasRoomForMatchType(TaxonomySearchMatchType.WORD_EXACT);
                        // When WORD_EXACT is full, a boundary match falls back to WORD_PREFIX,
                        // then to WORD_OTHER.
                        if (TaxonomySearchMatchType.isCharacterSpaceOrNil(characterAfterSubstring) && canDoExact) {
                            mask = TaxonomySearchMatchType.WORD_EXACT.bit();
                        } else if (mResultsBuffer_backgroundThreadOnly.hasRoomForMatchType(TaxonomySearchMatchType.WORD_PREFIX)) {
                            mask = TaxonomySearchMatchType.WORD_PREFIX.bit();
                        } else {
                            mask = TaxonomySearchMatchType.WORD_OTHER.bit();
                        }
                    } else {
                        mask = TaxonomySearchMatchType.WORD_OTHER.bit();
                    }
                    wordExactLocationMask = wordExactLocationMask | mask;

                } else {
                    // Any missing word discards all word matches, so every search word must occur
                    // somewhere in the title.
                    wordExactLocationMask = TaxonomySearchMatchType.EMPTY_MASK;
                    break;
                }
            }
            // Any exact word outranks prefixes: for "red fox" against "the red foxes" the mask
            // holds both bits and the result goes to WORD_EXACT.
            if (TaxonomySearchMatchType.WORD_EXACT.isInMask(wordExactLocationMask)) {
                return addResultToBuffer(searchRunnable, TaxonomySearchMatchType.WORD_EXACT, result);
            }
            if (TaxonomySearchMatchType.WORD_PREFIX.isInMask(wordExactLocationMask)) {
                return addResultToBuffer(searchRunnable, TaxonomySearchMatchType.WORD_PREFIX, result);
            }
        }
        if (searchRunnable.isCancelled()) {
            return false;
        }

        // Checked before WORD_OTHER, so a title holding the whole search string as a substring
        // ranks above one matching only scattered words.
        if (mResultsBuffer_backgroundThreadOnly.hasRoomForMatchType(TaxonomySearchMatchType.FULL_STRING_OTHER)) {
            if (fullStringSearchHaystack.contains(searchString)) {
                return addResultToBuffer(searchRunnable, TaxonomySearchMatchType.FULL_STRING_OTHER, result);
            }
        }
        if (mResultsBuffer_backgroundThreadOnly.hasRoomForMatchType(TaxonomySearchMatchType.WORD_OTHER)) {
            if (TaxonomySearchMatchType.WORD_OTHER.isInMask(wordExactLocationMask)) {
                return addResultToBuffer(searchRunnable, TaxonomySearchMatchType.WORD_OTHER, result);
            }
        }
        // No match: returns true unless cancelled, so the scan moves on to the next object.
        return searchRunnable.shouldContinueSearch();
    }

    /**
     * Returns false if cancelled before or after the add; the add is skipped only when
     * cancellation is seen first.
     */
    private boolean addResultToBuffer(TaxonomySearchRunnable searchRunnable, TaxonomySearchMatchType type, TaxonomySearchable result) {
        if (searchRunnable.shouldContinueSearch()) {
            mResultsBuffer_backgroundThreadOnly.add(type, result);
            return searchRunnable.shouldContinueSearch();
        }
        return false;
    }

    /**
     * Builds the index only when both the root node and the holdings are non-empty; otherwise it
     * stays EMPTY and searches return nothing.
     */
    private void ensureSearchIndexIsBuiltAndUpToDate_onBackgroundThread(TaxonomySearchParams params) {
        if (mSearchIndex_backgroundThreadOnly.isEmpty()) {
            if (params.rootNode().isEmpty() || params.holdings().isEmpty()) {
                mSearchIndex_backgroundThreadOnly = TaxonomySearchIndex.EMPTY;
            } else {
                mSearchIndex_backgroundThreadOnly = new TaxonomySearchIndex(params.rootNode(), params.holdings());
            }
        } else {
            // An existing index is kept unless it reports that the new params require rebuilding.
            if (mSearchIndex_backgroundThreadOnly.doesIndexNeedRebuilding(params)) {
                mSearchIndex_backgroundThreadOnly = new TaxonomySearchIndex(params.rootNode(), params.holdings());
            }
        }
    }
}
