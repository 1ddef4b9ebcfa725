/*
 * Immutable description of one requested replication: its type, the local Couchbase Lite database
 * and the remote URLs. NULL, with type NULL and no database, means there is nothing to run.
 */
package com.dorvotro.models.couch.replication;

import com.couchbase.lite.Database;

import java.net.URL;

public class ReplicationConfig {
    public static final ReplicationConfig NULL = new ReplicationConfig(ReplicationType.NULL, null);

    public final Database couchDatabase;
    public final ReplicationType replicationType;
    public final URL[] urls;

    public ReplicationConfig(ReplicationType type, Database couchDatabase, URL... urls) {
        this.couchDatabase = couchDatabase;
        this.replicationType = type;
        // A null varargs array becomes an empty array, so urls is never null, though it can be
        // empty.
        this.urls = urls == null ? new URL[0] : urls;
    }

    public boolean isNull() {
        return ReplicationType.isNull(replicationType);
    }

    @Override
    public String toString() {
        return replicationType.toString();
    }
}
