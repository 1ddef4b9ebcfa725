/*
 * Kinds of search match, in order; each ordinal fixes that type's slice of the results buffer, its
 * mask bit and its place in the final results.
 */
package com.dorvotro.models.core.taxonomy;

enum TaxonomySearchMatchType {
    FULL_STRING_EXACT,
    FULL_STRING_PREFIX,
    WORD_EXACT,
    WORD_PREFIX,
    FULL_STRING_OTHER,
    WORD_OTHER
    ;

    static final char NIL_CHAR = (char) 0;
    static int EMPTY_MASK = 0x00000000;
    static final TaxonomySearchMatchType[] VALUES = values();

    // Each match type owns a partition of 64 slots in the raw results buffer.
    int startingIndexInEntireRawBuffer() {
        return ordinal() * TaxonomySearchResultsBuffer.MAX_RESULTS_PER_MATCH_TYPE;
    }

    /**
     * One bit per type: WORD_PREFIX, with ordinal 3, gives 8.
     */
    int bit() {
        return 1 << ordinal();
    }

    boolean isInMask(int mask) {
        return (mask & bit()) != 0;
    }

    static boolean isCharacterSpaceOrNil(char targetCharacter) {
        return targetCharacter == ' ' || targetCharacter == NIL_CHAR;
    }
}
