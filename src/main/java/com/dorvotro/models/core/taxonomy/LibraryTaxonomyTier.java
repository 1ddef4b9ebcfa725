package com.dorvotro.models.core.taxonomy;

/**
 * Depth of a taxonomy node from the root: the root is TIER_ONE, its children TIER_TWO, and so on.
 * TaxonomyControllerState.from maps each tier onto the state with the same ordinal.
 */
public enum LibraryTaxonomyTier {
    TIER_ONE,
    TIER_TWO,
    TIER_THREE,
    TIER_FOUR
}
