/*
 * Covers the user database that DatabaseManager opens on sign-in and the schema check applied to
 * each save. signIn is shared with the other couch tests: it installs an authenticated user built
 * from URL-style parameters and then calls onBzAuthSignIn, so the database is fetched from the
 * returned manager afterwards. assertRefused expects a save to fail with FORBIDDEN, and the last
 * test calls JsonSchemaValidator directly on the plainest document of each type.
 */
package com.dorvotro.models.couch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Status;
import com.dorvotro.app.BzApp;
import com.dorvotro.models.auth.BzAuthUserInfo;
import com.dorvotro.models.bookshelf.Bookshelf;
import com.dorvotro.models.bookshelf.BookshelfJournal;
import com.dorvotro.models.core.journal.JournalId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    /**
     * Signs a user in with the given database URL and switches to that user's database, as the
     * sign-in callback and the library controller do.
     */
    public static DatabaseManager signIn(String couchUrl) {
        Map<String, Object> params = new HashMap<>();
        params.put("couch-url", couchUrl);
        // The user id is the same for every caller; only the database URL varies.
        params.put("user-id", "user");
        BzApp.get().getBzAuthManager().setCurrentUserForTestsOrDebugging(
                BzAuthUserInfo.newAuthenticatedUserFromUrlParams(params));
        DatabaseManager databaseManager = BzApp.get().getDatabaseManager();
        databaseManager.onBzAuthSignIn();
        return databaseManager;
    }

    /**
     * Keys and values alternate; an odd number of arguments throws ArrayIndexOutOfBoundsException.
     */
    private static Map<String, Object> props(String... keysAndValues) {
        Map<String, Object> props = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            props.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return props;
    }

    /**
     * createDocument gives a new id on each call, so a refusal comes from the content alone. fail
     * throws AssertionError, which this catch does not take, so a save that succeeds fails the
     * test.
     */
    private static void assertRefused(Database db, Map<String, Object> props) {
        try {
            db.createDocument().putProperties(props);
            fail("saved " + props);
        } catch (CouchbaseLiteException e) {
            assertEquals(Status.FORBIDDEN, e.getCBLStatus().getCode());
        }
    }

    @Test
    public void theSignedInDatabaseKeepsTheBookshelfAndRefusesADocumentThatBreaksItsSchema() throws Exception {
        DatabaseManager databaseManager = signIn("http://127.0.0.1:9/userdb");
        assertTrue(databaseManager.isSignedInDatabase());
        Database db = databaseManager.getCouchDatabase();
        // The database name is the last path segment of the sign-in URL, here userdb.
        assertEquals("userdb", db.getName());

        Bookshelf bookshelf = Bookshelf.newEmptyMutableInstance();
        bookshelf.addJournal(BookshelfJournal.newInstanceForTests(new JournalId("42")));
        db.getDocument(Bookshelf.COUCH_DOC_ID).putProperties(bookshelf.toProperties());
        Document stored = db.getExistingDocument(Bookshelf.COUCH_DOC_ID);
        assertTrue(Bookshelf.newInstanceFromExistingDoc(stored.getProperties()).hasJournal(new JournalId("42")));

        // A fresh map from toProperties with bookcases replaced by a plain string is enough for
        // the save to be refused.
        Map<String, Object> broken = bookshelf.toProperties();
        broken.put("bookcases", "four bookcases");
        assertRefused(db, broken);

        databaseManager.onBzAuthSignOut();
        assertFalse(databaseManager.isSignedInDatabase());
        // After sign-out the manager serves a database named DUMMY_DB_NAME in place of the user's.
        assertEquals(DatabaseManager.DUMMY_DB_NAME, databaseManager.getCouchDatabase().getName());
    }

    @Test
    public void documentsWithoutATypeOrASchemaAreRefusedWhileDeletionsAndDesignDocumentsPass() throws Exception {
        Database db = signIn("http://127.0.0.1:9/userdb").getCouchDatabase();
        assertRefused(db, props("name", "untyped"));
        assertRefused(db, props("type", "no_such_type"));

        // This design document has no type yet is stored, so ids under _design/ pass the type
        // check.
        db.getDocument("_design/replicationFilters").putProperties(props("language", "javascript"));
        Map<String, Object> general = props("type", "collection", "name", "General");
        general.put("items", new ArrayList<>());
        Document collection = db.getDocument("collection-general");
        collection.putProperties(general);
        // A collection without name and items is refused although its type is known, so the check
        // covers more than the type field.
        assertRefused(db, props("type", "collection"));
        // Deleting the stored collection succeeds, so a deletion is not refused for lacking the
        // fields a save needs.
        collection.delete();
        assertTrue(collection.isDeleted());
    }

    @Test
    public void eachDocumentTypeHasASchemaThatAcceptsItsPlainestDocument() {
        JsonSchemaValidator validator = new JsonSchemaValidator(BzApp.get());
        // The type is also the assertion message, so a failure names the schema that rejected its
        // document.
        for (String type : new String[] {"my_bookshelf", "article", "collection", "content_pending_notification",
                "current_status", "journals_to_users_index", "notification_users_index"}) {
            Map<String, Object> doc = props("type", type);
            // A bookshelf needs the full structure toProperties writes, and a collection needs
            // name and items, as the previous test shows when they are absent.
            if (type.equals("my_bookshelf")) { doc = Bookshelf.newEmptyMutableInstance().toProperties(); }
            if (type.equals("collection")) { doc.put("name", "General"); doc.put("items", new ArrayList<>()); }
            assertEquals(type, JsonSchemaValidator.Result.SUCCESS, validator.validate(doc));
        }
        // A map with no fields at all gives BAD_DOCUMENT.
        assertEquals(JsonSchemaValidator.Result.BAD_DOCUMENT, validator.validate(new HashMap<String, Object>()));
    }
}
