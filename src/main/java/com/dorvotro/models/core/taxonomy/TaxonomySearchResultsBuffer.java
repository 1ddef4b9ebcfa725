/*
 * Collects search hits into one shared array split into a fixed-size slice per match type, and
 * remembers every searchable added so it is not placed twice. The constructor gives each match
 * type its own cursor over the shared array. add writes into the slice for the given type and
 * records the object in a set. clear resets every cursor and the set so one instance can be reused
 * across searches. add does no room check itself, so callers check hasRoomForMatchType first.
 */
package com.dorvotro.models.core.taxonomy;

import java.util.HashSet;
import java.util.Set;

class TaxonomySearchResultsBuffer {
    static final int MAX_RESULTS_PER_MATCH_TYPE = 64;

    private final TaxonomySearchResultsBufferPerMatchType[] mResultsPerMatchType = new TaxonomySearchResultsBufferPerMatchType[TaxonomySearchMatchType.VALUES.length];
    /**
     * One 64-slot block per match type; where a type's block starts comes from that type's
     * startingIndexInEntireRawBuffer.
     */
    private final TaxonomySearchable[] mRawBuffer = new TaxonomySearchable[TaxonomySearchMatchType.VALUES.length * MAX_RESULTS_PER_MATCH_TYPE];

    /**
     * Spans all match types, so alreadyContains answers whether the object was placed under any
     * type in the current search.
     */
    private final Set<TaxonomySearchable> mDedupper = new HashSet<>();

    public TaxonomySearchResultsBuffer() {
        for (int i = 0; i < TaxonomySearchMatchType.VALUES.length; i++) {
            final TaxonomySearchMatchType t = TaxonomySearchMatchType.VALUES[i];
            mResultsPerMatchType[i] = new TaxonomySearchResultsBufferPerMatchType(mRawBuffer, t);
        }
    }

    void add(TaxonomySearchMatchType type, TaxonomySearchable searchable) {
        mResultsPerMatchType[type.ordinal()].add(searchable);
        mDedupper.add(searchable);
    }

    boolean isFullForMatchType(TaxonomySearchMatchType type) {
        return mResultsPerMatchType[type.ordinal()].isFull();
    }

    boolean hasRoomForMatchType(TaxonomySearchMatchType type) {
        return false == isFullForMatchType(type);
    }

    public void clear() {
        for (TaxonomySearchResultsBufferPerMatchType perMatchType : mResultsPerMatchType) {
            perMatchType.clear();
        }
        mDedupper.clear();
    }

    boolean alreadyContains(TaxonomySearchable searchable) {
        return mDedupper.contains(searchable);
    }

    int countForMatchType(TaxonomySearchMatchType type) {
        return mResultsPerMatchType[type.ordinal()].count();
    }

    /**
     * Returns the live array, and clear() only resets counts, so slots past a type's count may
     * still hold entries from an earlier search.
     */
    TaxonomySearchable[] rawBuffer() {
        return mRawBuffer;
    }

    public int count() {
        int result = 0;
        for (TaxonomySearchResultsBufferPerMatchType perMatchType : mResultsPerMatchType) {
            result += perMatchType.count();
        }
        return result;
    }

    /**
     * True only once every match type has 64 entries; one full type alone does not stop a scan.
     */
    boolean isFull() {
        for (TaxonomySearchMatchType type : TaxonomySearchMatchType.VALUES) {
            if (false == isFullForMatchType(type)) {
                return false;
            }
        }
        return true;
    }
}
