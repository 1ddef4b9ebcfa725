/*
 * Receives the results of a taxonomy search once they are ready.
 */
package com.dorvotro.models.core.taxonomy;

public interface TaxonomySearchCallback {
    public void onResultsFound(TaxonomySearchResults results);
}
