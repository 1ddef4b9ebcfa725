/*
 * Objects a taxonomy search can match, compared by simplifiedTitle and filtered by scope.
 */
package com.dorvotro.models.core.taxonomy;

import com.dorvotro.models.v2api.V2ApiFetchedModel;

public interface TaxonomySearchable extends V2ApiFetchedModel {
    String title();
    String simplifiedTitle();
    boolean isInSearchScope(TaxonomySearchScope scope);
}
