/*
 * Scopes each searchable is tested against through isInSearchScope.
 */
package com.dorvotro.models.core.taxonomy;

public enum TaxonomySearchScope {
    ALL_RESULTS,
    SUBJECTS,
    JOURNALS;
}
