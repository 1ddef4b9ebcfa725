package com.dorvotro.models.v2api;

/**
 * aka a model that came straight from the ApiService, unprocessed, and untouched. A data carrier.
 */
public interface V2ApiFetchedModel {
    /**
     * True when the fetched model carries no data; pages report it when they hold no items.
     */
    boolean isEmpty();
}
