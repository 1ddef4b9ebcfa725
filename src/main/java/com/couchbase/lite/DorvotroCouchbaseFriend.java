package com.couchbase.lite;

/**
 * Class intended for accessing fields in Couchbase that we can't access directly. This class is
 * placed in the com.couchbase.lite package so that it can access package private classes and methods
 * intended only for use by Couchbase.
 */
public class DorvotroCouchbaseFriend {

    /**
     * @return the path to the specified database, or an empty string if the database is null.
     */
    public static final String getDatabasePath(final Database database) {
        // A null database yields an empty string, never null and never an exception.
        if (database != null) {
            return database.getPath();
        }
        return "";
    }
}
