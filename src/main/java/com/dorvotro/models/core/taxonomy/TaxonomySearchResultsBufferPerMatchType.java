/*
 * Cursor over one match type's slice of the shared result array: it stores only a length, and the
 * slice start comes from the match type.
 */
package com.dorvotro.models.core.taxonomy;

class TaxonomySearchResultsBufferPerMatchType {
    private final TaxonomySearchable[] mEntireRawBuffer;
    final TaxonomySearchMatchType mMatchType;
    private int mCurrentLength;

    TaxonomySearchResultsBufferPerMatchType(TaxonomySearchable[] entireRawBuffer, TaxonomySearchMatchType matchType) {
        super();
        mEntireRawBuffer = entireRawBuffer;
        mMatchType = matchType;
        clear();
    }

    /**
     * Slice start plus length, e.g. start 128 with 3 entries gives slot 131 for the next write.
     */
    private int currentIndex() {
        return mMatchType.startingIndexInEntireRawBuffer() + mCurrentLength;
    }

    void clear() {
        mCurrentLength = 0;
    }

    /**
     * Precondition: isFull() is false, otherwise the write lands beyond this type's 64 slots.
     */
    void add(TaxonomySearchable searchable) {
        final int idx = currentIndex();
        mEntireRawBuffer[idx] = searchable;
        mCurrentLength += 1;
    }

    int count() {
        return mCurrentLength;
    }

    boolean isFull() {
        return count() >= TaxonomySearchResultsBuffer.MAX_RESULTS_PER_MATCH_TYPE;
    }
}
