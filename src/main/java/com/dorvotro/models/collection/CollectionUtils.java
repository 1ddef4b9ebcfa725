/*
 * Static helpers for collection documents stored in Couchbase Lite: recognizing them, merging
 * conflicting revisions into one DeepCollection, and formatting or parsing UTC timestamps with one
 * shared DateFormat. resolveConflictIfNeeded reads the current revision and folds each other
 * conflicting revision into the result. It then saves a new revision built on the current one. The
 * other helpers are small conversions used elsewhere in the package.
 */
package com.dorvotro.models.collection;

import com.dorvotro.models.core.journal.Article;
import com.dorvotro.models.couch.CouchCleanups;
import com.dorvotro.models.couch.CouchDocumentUtils;
import com.dorvotro.models.couch.RequiredMapKey;
import com.dorvotro.utils.PojoUtils;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Document;
import com.couchbase.lite.SavedRevision;
import com.couchbase.lite.UnsavedRevision;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class CollectionUtils {

    /**
     * No instances; every member is static.
     */
    private CollectionUtils() {

    }

    private final static TimeZone TIME_ZONE = TimeZone.getTimeZone("GMT");

    /**
     * One formatter is shared by all callers. The pattern writes milliseconds and a literal Z,
     * which matches the real zone only because the static block below pins the formatter to GMT.
     */
    private final static DateFormat DATE_FORMAT = PojoUtils.newSimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    static {
        DATE_FORMAT.setTimeZone(TIME_ZONE);
    }

    /**
     * True for a document whose type is "collection" or whose ID starts with "collection-"; either
     * test alone is enough, and a null document is false.
     */
    public static boolean isCollectionDocument(Document doc) {
        if (doc != null) {
            if (CouchDocumentUtils.isOfType(doc, "collection")) {
                return true;
            }

            if (doc.getId().startsWith("collection-")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns DeepCollection.NULL for anything that is not a collection document. Otherwise it
     * returns the collection from the current revision, merged with the other conflicting
     * revisions when there are any, and that merged result is also saved back as a new revision.
     */
    public static DeepCollection resolveConflictIfNeeded(Document doc, String mUsername)
            throws CouchbaseLiteException {
        DeepCollection result = DeepCollection.NULL;
        if (isCollectionDocument(doc)) {
            SavedRevision currentRevision = doc.getCurrentRevision();
            result = DeepCollection.newInstanceFromExistingDoc(currentRevision.getProperties());

            List<SavedRevision> conflicts = doc.getConflictingRevisions();
            // Couchbase Lite includes the current revision in this list, so a conflict exists only
            // when there are two or more entries.
            if (conflicts != null && conflicts.size() > 1) {

                for (SavedRevision conflictingRevision : conflicts) {
                    if (conflictingRevision != currentRevision) {
                        DeepCollection otherCollection = DeepCollection.newInstanceFromExistingDoc(
                                conflictingRevision.getProperties());

                        // Rules for each other revision: a deletion never overrides a live result,
                        // a live revision replaces a deleted result, and two live ones are merged.
                        // Example: a live current revision with one deleted and one live conflict
                        // ends as the merge of the current and the live one.
                        if (result.isDeleted() && otherCollection.isDeleted()) {
                            // both deleted
                        } else if (result.isDeleted()) {
                            result = otherCollection;
                        } else if (!otherCollection.isDeleted()) {
                            DeepCollection merged = DeepCollection.newMergedInstance(result, otherCollection);
                            // A NULL merge keeps the previous result instead of replacing it.
                            if (AbstractCollection.isNotNull(merged)) {
                                result = merged;
                            }
                        }

                        // Runs for every non-current revision, whichever branch was taken, so each
                        // losing revision is handed to cleanup.
                        CouchCleanups.deleteOldConflictingRevision(conflictingRevision);
                    }
                }

                // now update the doc
                UnsavedRevision newRevisionBuilder = currentRevision.createRevision();
                // Starts from the current revision's properties, so keys the collection does not
                // write are kept, and then the result adds its own properties on top.
                Map<String, Object> docProperties = newRevisionBuilder.getProperties();
                result.addToProperties(docProperties);
                newRevisionBuilder.setProperties(docProperties);
                CouchCleanups.trySaving(newRevisionBuilder);
            }
        }

        return result;
    }

    /**
     * Returns the article's sync ID without its Couch prefix. It returns an empty string when the
     * article or that ID is null, so callers never get null.
     */
    static String getItemId(Article article) {
        String itemId = "";
        if (article != null) {
            String articleSyncID = article.getArticleSyncIDWithoutCouchIdPrefix();
            if (articleSyncID != null) {
                itemId = articleSyncID;
            }
        }

        return itemId;
    }

    /**
     * The array keeps the list's iteration order, with one hash per item.
     */
    public static CollectionItemHash[] itemsToHashes(List<CollectionItem> items) {
        CollectionItemHash[] hashes = new CollectionItemHash[items.size()];
        Iterator<CollectionItem> iterator = items.iterator();
        int i = 0;
        while (iterator.hasNext()) {
            hashes[i++] = iterator.next().getHash();
        }

        return hashes;
    }

    public static Date getCurrentDate() {
        return new Date();
    }

    public static String getFormattedCurrentDate() {
        return getFormattedDate(getCurrentDate());
    }

    public static String getFormattedDate(Date inputDate) {
        // DateFormat instances are not safe for concurrent use, so every format and parse locks
        // the shared instance.
        synchronized (DATE_FORMAT) {
            return DATE_FORMAT.format(inputDate);
        }
    }

    /**
     * Parses a string in DATE_FORMAT's pattern. An unparseable string yields the current time
     * rather than an exception.
     */
    public static Date getFormattedDate(String inputDateString) {
        try {
            synchronized (DATE_FORMAT) {
                return DATE_FORMAT.parse(inputDateString);
            }
        } catch (ParseException e) {
            return new Date();
        }
    }

    /**
     * Compares the key with each enum constant's name ignoring case, so a key that differs from a
     * name only in letter case still counts. An empty array or a null key gives false.
     */
    public static final boolean isRequiredKey(String key, RequiredMapKey[] requiredMapKeys) {
        boolean result = false;
        for (RequiredMapKey requiredMapKey : requiredMapKeys) {
            if (requiredMapKey.name().equalsIgnoreCase(key)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Names the file after the item ID plus ".pdf", or returns an empty string for a null item.
     */
    public static String getPdfFileName(CollectionItem item) {
        if (item != null) {
            return item.getId() + ".pdf";
        }

        return "";
    }

    /**
     * Checks only the lower bound; callers must still compare against the size, as
     * DeepCollectionItemList.getSortedHash does.
     */
    static boolean isValidArrayIndex(int index) {
        if (index >= 0) {
            return true;
        }

        return false;
    }


}
