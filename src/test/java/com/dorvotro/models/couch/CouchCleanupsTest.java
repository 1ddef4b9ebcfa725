/*
 * Builds a read-state conflict on one article document and checks that
 * CouchCleanups.resolveUnreadArticleConflictIfNeeded merges it. saveBranch forks sibling revisions
 * off one parent, and the merged result is read back through the document.
 */
package com.dorvotro.models.couch;

import static org.junit.Assert.assertEquals;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.SavedRevision;
import com.couchbase.lite.UnsavedRevision;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CouchCleanupsTest {

    /**
     * Arguments alternate key then value, so an odd count throws ArrayIndexOutOfBoundsException;
     * save(true) allows a conflict, which lets a second child of the same parent be kept.
     */
    private static void saveBranch(SavedRevision parent, Object... keysAndValues) throws Exception {
        UnsavedRevision branch = parent.createRevision();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            branch.getProperties().put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        branch.save(true);
    }

    @Test
    public void aConflictOfReadStatesKeepsTheNewestBranchWithTheLatestViewAndTheReadMark() throws Exception {
        Database db = DatabaseManagerTest.signIn("http://127.0.0.1:9/userdb").getCouchDatabase();
        Document doc = db.getDocument("article-7");
        Map<String, Object> props = new HashMap<>();
        props.put("type", "article");
        props.put("metadataUpdated", "2020-01-01T00:00:00Z");
        SavedRevision first = doc.putProperties(props);
        saveBranch(first, "metadataUpdated", "2021-01-01T00:00:00Z", "markedRead", false);
        saveBranch(first, "viewedAt", "2020-06-01T00:00:00Z", "viewCount", 3, "markedRead", true);
        // Both branches are children of the first revision, so each is a leaf and two conflicting
        // revisions are reported.
        assertEquals(2, doc.getConflictingRevisions().size());

        CouchCleanups.resolveUnreadArticleConflictIfNeeded(doc, "article-7");

        // One revision left means the branches were collapsed, keeping the later metadataUpdated
        // from the first branch and viewedAt, viewCount and the read mark from the second.
        assertEquals(1, doc.getConflictingRevisions().size());
        assertEquals("2021-01-01T00:00:00Z", doc.getProperty("metadataUpdated"));
        assertEquals("2020-06-01T00:00:00Z", doc.getProperty("viewedAt"));
        assertEquals(3, doc.getProperty("viewCount"));
        assertEquals(true, doc.getProperty("markedRead"));
    }
}
