/*
 * Runs push and pull between the signed-in database and a pouchdb-server that a script starts
 * before each test. The @Before method starts the server and reads the database URL it prints, the
 * tests sign in against that URL, and @After ends the server's process tree. Progress is polled
 * with waitFor, which idles the Robolectric main looper between checks, while the server's copy of
 * the bookshelf is read and written over plain HTTP.
 */
package com.dorvotro.models.couch.replication;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorvotro.models.bookshelf.BookshelfJournal;
import com.dorvotro.models.bookshelf.BookshelfManager;
import com.dorvotro.models.core.journal.JournalId;
import com.dorvotro.models.couch.DatabaseManager;
import com.dorvotro.models.couch.DatabaseManagerTest;
import com.couchbase.lite.replicator.Replication;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Replication with the sync stand-in (stubs/sync/start.sh: pouchdb-server in memory), which the
 * test starts on a free port of this machine and stops.
 */
@RunWith(RobolectricTestRunner.class)
public class ReplicationManagerTest {
    private Process mServer;
    /**
     * The URL printed after "ready ", used both to sign in and for the raw HTTP calls.
     */
    private String mDatabaseUrl;

    @Before
    public void startSyncStandIn() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port; the socket is closed at once so the
        // server can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        mServer = new ProcessBuilder("bash", "stubs/sync/start.sh", String.valueOf(port), "userdb")
                .redirectError(new File(System.getProperty("java.io.tmpdir"), "sync-stand-in.log"))
                .start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(mServer.getInputStream()));
        // The first start installs pouchdb-server with npm.
        String ready = CompletableFuture.supplyAsync(() -> {
            try {
                return out.readLine();
            } catch (Exception e) {
                return null;
            }
        }).get(240, TimeUnit.SECONDS);
        assertTrue("sync stand-in: " + ready, ready != null && ready.startsWith("ready "));
        mDatabaseUrl = ready.substring("ready ".length());
    }

    @After
    public void stopSyncStandIn() {
        // Descendants are destroyed first because destroying the bash process alone does not end
        // the processes it started.
        mServer.descendants().forEach(ProcessHandle::destroy);
        mServer.destroy();
    }

    private static String http(String method, String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = connection.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // For status 400 and above the body comes from the error stream, where getInputStream
        // would throw, so a missing document yields its error body.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        try (InputStream is = in) {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void waitFor(String what, BooleanSupplier condition) throws Exception {
        // Two minutes in all; the condition is checked before any sleep, so one that already holds
        // returns at once.
        final long end = System.currentTimeMillis() + 120000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Idling runs whatever was posted to the main looper before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    /**
     * A failure such as a refused connection becomes an empty string, so waitFor keeps polling
     * instead of ending with an exception.
     */
    private String serverBookshelf() {
        try {
            return http("GET", mDatabaseUrl + "/my_bookshelf", null);
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void aBookshelfChangeIsPushedAndAChangeOnTheServerIsPulled() throws Exception {
        DatabaseManager databaseManager = DatabaseManagerTest.signIn(mDatabaseUrl);
        BookshelfManager bookshelfManager = BookshelfManager.get();
        bookshelfManager.onBzAuthSignIn();
        // The listener ignores every callback because the test checks the bookshelf and the server
        // directly.
        bookshelfManager.startUiVisit(new BookshelfManager.ViewListener() {
            @Override public void onUpdate(WhatWasUpdated whatWasUpdated) {}
            @Override public void onDatabaseWriteError() {}
            @Override public void onDatabaseReadError() {}
        });

        assertTrue(bookshelfManager.bookshelf().addJournal(BookshelfJournal.newInstanceForTests(new JournalId("42"))));
        waitFor("the push of the bookshelf", () -> serverBookshelf().contains("\"journal\":\"42\""));

        // The fetched body carries the current _rev, so the PUT below updates that revision rather
        // than conflicting with it.
        JSONObject onServer = new JSONObject(serverBookshelf());
        onServer.getJSONArray("bookcases").getJSONObject(1).put("title", "Changed on the server");
        http("PUT", mDatabaseUrl + "/my_bookshelf", onServer.toString());
        // bookcases index 1 on the server is section(1) in the app, where the pulled title must
        // appear.
        waitFor("the pull of the server's change", () -> "Changed on the server".equals(
                bookshelfManager.bookshelf().section(1).title().raw()));
        assertTrue(bookshelfManager.bookshelf().hasJournal(new JournalId("42")));

        databaseManager.onBzAuthSignOut();
    }

    @Test
    public void disablingReplicationStopsTheRunningContinuousPull() throws Exception {
        DatabaseManager databaseManager = DatabaseManagerTest.signIn(mDatabaseUrl);
        databaseManager.enqueueReplication(ReplicationType.CONTINUOUS_PULL);
        waitFor("the continuous pull", () -> databaseManager.isReplicationActive(ReplicationType.CONTINUOUS_PULL));
        // Copied so the captured replications stay fixed while the database's active set changes
        // as they stop.
        List<Replication> running = new ArrayList<>(databaseManager.getCouchDatabase().getActiveReplications());
        assertFalse(running.isEmpty());

        databaseManager.disableReplication();
        waitFor("the continuous pull to stop", () -> running.stream().noneMatch(Replication::isRunning));

        databaseManager.onBzAuthSignOut();
    }
}
