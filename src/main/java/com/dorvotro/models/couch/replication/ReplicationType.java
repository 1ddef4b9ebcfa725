/*
 * Lists each kind of replication and gives each constant a factory that builds the
 * ReplicationContextSet running it from a ReplicationConfig. The manager calls newContextSet on
 * the dequeued config's type. Most constants create one Couchbase Lite pull or push from the
 * config's database and first URL. Each pull is set one-shot or continuous, and may be filtered,
 * limited to document ids, or given analytics timing. isInterruptibleByExplicitPush marks which
 * types a queued explicit push may displace, both in the queue's ordering and in the manager's
 * pre-emption.
 */
package com.dorvotro.models.couch.replication;

import com.dorvotro.app.BzApp;
import com.dorvotro.models.auth.BzAuthUserInfo;
import com.dorvotro.models.collection.AbstractCollection;
import com.dorvotro.models.couch.CouchDocumentUtils;
import com.dorvotro.models.couch.DatabaseManager;
import com.couchbase.lite.replicator.Replication;

import java.net.URL;
import java.util.Arrays;

import org.apache.commons.lang.StringUtils;

public enum ReplicationType {
    NULL {
        @Override protected ReplicationContextSet newContextSet(ReplicationConfig replicationConfig) {
            // Builds no replication; the manager never dequeues this type, because the queue
            // rejects it.
            return ReplicationContextSet.NULL;
        }
    },

    /**
     * One-shot pull of just the bookshelf document and the general collection document.
     */
    BOOKSHELF_AND_GENERAL_COLLECTION {
        @Override protected ReplicationContextSet newContextSet(ReplicationConfig replicationConfig) {
            ReplicationContextSet contextSet = newBookshelfAndGeneralCollectionPull(replicationConfig);
            // Timing attaches to the first replication only; this check covers the null that
            // firstReplication returns for an empty set.
            if (contextSet.firstReplication() != null) {
                ReplicationAnalytics.setUpTimingEvent(contextSet.firstReplication(), "InitialBookshelfPullSucceeded", "InitialBookshelfPullFailed");
            }
            return contextSet;
        }
    },

    /**
     * One-shot pull of the collection documents, through the get_collections filter.
     */
    COLLECTIONS {
        private static final String FILTER_NAME = "replicationFilters/get_collections";

        @Override protected ReplicationContextSet newContextSet(ReplicationConfig replicationConfig) {
            ReplicationContextSet contextSet = newFilteredPull(replicationConfig, FILTER_NAME);
            if (contextSet.firstReplication() != null) {
                ReplicationAnalytics.setUpTimingEvent(contextSet.firstReplication(), "CollectionPullSucceeded", "CollectionPullFailed");
            }
            return contextSet;
        }
    },

    /**
     * One-shot pull of everything but deleted documents.
     */
    READS_UNREADS {
        private static final String FILTER_NAME = "replicationFilters/get_everything_but_deleted";

        @Override protected ReplicationContextSet newContextSet(ReplicationConfig replicationConfig) {
            ReplicationContextSet contextSet = newFilteredPull(replicationConfig, FILTER_NAME);
            if (contextSet.firstReplication() != null) {
                ReplicationAnalytics.setUpTimingEvent(contextSet.firstReplication(), "InitialReadsUnreadsPullSucceeded", "InitialReadsUnreadsPullFailed");
            }
            return contextSet;
        }
    },

    /**
     * One-shot push of the personal database up to Couch.
     */
    EXPLICIT_PUSH {
        @Override protected ReplicationContextSet newContextSet(ReplicationConfig replicationConfig) {
            // When the user object hands out a non-empty override URL, the URL is applied to the
            // user and the personal database URL is re-read from the DatabaseManager. The push
            // then targets that URL instead of the config's URL. Otherwise the config's first URL
            // is used.
            BzAuthUserInfo user = BzApp.get().getBzAuthManager().getCurrentUser();
            String url_string = user.checkOutSimulatedInvalidCouchUrl();

            final URL personalDb;

            if (StringUtils.isNotEmpty(url_string)) {
                user.overrideCouchUrl(url_string);

                DatabaseManager dbManager = BzApp.get().getDatabaseManager();
                ReplicationManager replicationManager = dbManager.getReplicationManager();
                personalDb = dbManager.getPersonalDatabaseUrl();
                // enable only replaces the manager's default with a continuous pull of the same
                // URL; the push built here still runs.
                replicationManager.enable(new ReplicationConfig(CONTINUOUS_PULL, dbManager.getCouchDatabase(), personalDb));

                CouchDocumentUtils.showDebugReplicationMessage(
                    "Starting push replication with " +
                        "(presumably) invalid Couch URL:\n\n" +
                            personalDb);
            } else {
                // Requires at least one URL in the config; with none, this index throws.
                personalDb = replicationConfig.urls[0];
            }

            Replication replication = replicationConfig.couchDatabase.createPushReplication(personalDb);
            // One-shot, so the manager's queue listener hands over as soon as it idles.
            replication.setContinuous(false);

            // The context is typed with this constant, while the set keeps the config's type for
            // dispatching.
            ReplicationContext replicationContext = new ReplicationContext(this, replication);
            return new ReplicationContextSet(replicationConfig, replicationContext);
        }
    },

    /**
     * Continuous pull from Couch.
     */
    CONTINUOUS_PULL {
        @Override protected ReplicationContextSet newContextSet(ReplicationConfig replicationConfig) {
            Replication replication = replicationConfig.couchDatabase.createPullReplication(replicationConfig.urls[0]);
            // Continuous, so the manager lets it keep running while idle with an empty queue. The
            // timing listener reports each stretch from active to non-active separately.
            replication.setContinuous(true);
            ReplicationAnalytics.setUpTimingEvent(replication, "ContinuousSyncingSucceeded", "ContinuousSyncingFailed");

            ReplicationContext replicationContext = new ReplicationContext(this, replication);
            return new ReplicationContextSet(replicationConfig, replicationContext);
        }
    },

    /**
     * Same replication as READS_UNREADS.
     */
    CONTENT_PENDING_NOTIFICATION {
        @Override protected ReplicationContextSet newContextSet(ReplicationConfig replicationConfig) {
            // Builds the same filtered pull and timing as READS_UNREADS. The set still carries
            // this config's type, so its events reach listeners registered under
            // CONTENT_PENDING_NOTIFICATION, and an explicit push cannot interrupt it.
            return READS_UNREADS.newContextSet(replicationConfig);
        }
    };

    /**
     * Callers of VALUES() get this same array rather than a fresh copy, so writing into it changes
     * it for all of them.
     */
    private static ReplicationType[] VALUES = values();  // cached copy of values()

    public boolean isInterruptibleByExplicitPush() {
        // Only these two types may be displaced. A queued push overtakes them in the queue and
        // stops them when they are running and busy.
        return this == READS_UNREADS || this == CONTINUOUS_PULL;
    }

    protected abstract ReplicationContextSet newContextSet(ReplicationConfig replicationConfig);

    private static ReplicationContextSet newFilteredPull(ReplicationConfig replicationConfig, String filterName) {
        // Requires at least one URL; only the first is used even when the config holds more.
        Replication replication = replicationConfig.couchDatabase.createPullReplication(replicationConfig.urls[0]);

        replication.setFilter(filterName);
        replication.setContinuous(false);

        // The context takes the config's type, so a config typed CONTENT_PENDING_NOTIFICATION
        // keeps that type here.
        ReplicationContext replicationContext = new ReplicationContext(replicationConfig.replicationType, replication);
        return new ReplicationContextSet(replicationConfig, replicationContext);
    }

    private static ReplicationContextSet newBookshelfAndGeneralCollectionPull(ReplicationConfig replicationConfig) {
        return newPullForSpecificDocuments(replicationConfig, "my_bookshelf", AbstractCollection.COUCH_GENERAL_COLLECTION_ID);
    }

    private static ReplicationContextSet newPullForSpecificDocuments(ReplicationConfig replicationConfig, String... couchIds) {
        Replication replication = replicationConfig.couchDatabase.createPullReplication(replicationConfig.urls[0]);

        replication.setContinuous(false);
        // The doc-id list restricts the pull to exactly these documents, here the bookshelf and
        // the general collection.
        replication.setDocIds(Arrays.asList(couchIds));

        ReplicationContext replicationContext = new ReplicationContext(replicationConfig.replicationType, replication);
        return new ReplicationContextSet(replicationConfig, replicationContext);
    }

    public static ReplicationType[] VALUES() {
        return VALUES;
    }

    public static boolean isNull(ReplicationType replicationType) {
        // A null type is treated the same as NULL.
        return replicationType == null || replicationType == ReplicationType.NULL;
    }
}
