/*
 * Immutable, compacted copy of the results a search collected in its buffer.
 */
package com.dorvotro.models.core.taxonomy;

public class TaxonomySearchResults {
    public static final TaxonomySearchResults EMPTY = new TaxonomySearchResults();
    private final TaxonomySearchable[] mRaw;

    private TaxonomySearchResults() {
        mRaw = new TaxonomySearchable[0];
    }

    TaxonomySearchResults(final TaxonomySearchResultsBuffer resultsCollector) {
        final int count = resultsCollector.count();
        final TaxonomySearchable[] rawBuffer = resultsCollector.rawBuffer();
        final TaxonomySearchable[] converted = new TaxonomySearchable[count];

        // Each match type's filled slots are copied in enum order. With 2 FULL_STRING_EXACT hits
        // and 1 WORD_PREFIX hit, entries 0 and 1 come from the first slice and entry 2 from the
        // WORD_PREFIX slice. count() must equal the sum of the per-type counts.
        int convertedIndex = 0;
        for (final TaxonomySearchMatchType matchType : TaxonomySearchMatchType.VALUES) {
            final int segmentCount = resultsCollector.countForMatchType(matchType);
            final int startingIndexOfSegment = matchType.startingIndexInEntireRawBuffer();
            System.arraycopy(rawBuffer, startingIndexOfSegment, converted, convertedIndex, segmentCount);
            convertedIndex += segmentCount;
        }

        mRaw = converted;
    }

    public TaxonomySearchable get(int i) {
        return mRaw[i];
    }

    public int count() {
        return mRaw.length;
    }
}
