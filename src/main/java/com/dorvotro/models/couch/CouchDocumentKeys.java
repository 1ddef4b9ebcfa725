/*
 * Holds property names used in CouchDB documents: reserved underscore fields, the design-document
 * id prefix and app-level keys; not instantiable.
 */
package com.dorvotro.models.couch;

public final class CouchDocumentKeys {
    public final static String ID = "_id";
    public final static String DELETED = "_deleted";
    public final static String REV = "_rev";
    public final static String DESIGN_PREFIX = "_design";
    public final static String ARTICLES_IN_PRESS = "articles-in-press";
    public final static String TYPE = "type";
    public final static String SCHEMA = "$schema";

    private CouchDocumentKeys() {

    }
}
