package com.dorvotro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorvotro.controller.AppLaunchMode;
import com.dorvotro.controller.LibraryController;
import com.dorvotro.controller.LibraryControllerState;
import com.dorvotro.controller.TaxonomyController;
import com.dorvotro.models.core.library.LibraryAuthCredentials;
import com.dorvotro.models.core.library.LibraryList;
import com.dorvotro.models.core.library.LibraryListOption;
import com.dorvotro.models.core.library.LibraryLoginInfo;
import com.dorvotro.models.core.library.RoleForOaSignUp;
import com.dorvotro.models.core.taxonomy.AbstractLibraryTaxonomyNode;
import com.dorvotro.models.core.taxonomy.LibraryTaxonomyNodeWithJournals;
import com.dorvotro.models.core.taxonomy.TaxonomySearchable;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;

import java.io.File;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/**
 * Test helper: runs the API stand-in (node stubs/api/server.js) and brings the app into a library
 * through its own controller actions, as the start and login screens do.
 */
public final class ApiStandInApp {
    private static Process sServer;
    private static String sBaseUrl;

    private ApiStandInApp() {}

    /**
     * Starts the stand-in once per test JVM and, unless another stand-in is this JVM's https proxy now,
     * sends this JVM's https through it, as a run's settings do: the fixed hosts that the code names
     * (analytics, reports, update info, covers) reach it that way. The trust store of its certificate
     * is the test JVM's setting (pom.xml's argLine).
     */
    public static synchronized String startServer() throws Exception {
        if (sServer == null) {
            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            final ProcessBuilder server = new ProcessBuilder("node", "stubs/api/server.js", "--port", String.valueOf(port));
            // Requests count as coming from inside library 201's network, where it pairs its members.
            server.environment().put("CLIENT_ADDRESS", "203.0.113.7");
            sServer = server
                    .directory(new File(System.getProperty("user.dir")))
                    .redirectErrorStream(true)
                    .redirectOutput(new File(System.getProperty("java.io.tmpdir"), "api-stand-in.log"))
                    .start();
            Runtime.getRuntime().addShutdownHook(new Thread(sServer::destroy));
            sBaseUrl = "http://127.0.0.1:" + port;
            final long end = System.currentTimeMillis() + 10000;
            while (true) {
                try (java.net.Socket ignored = new java.net.Socket("127.0.0.1", port)) {
                    break;
                } catch (java.io.IOException notYet) {
                    assertTrue("API stand-in did not start", System.currentTimeMillis() < end);
                    Thread.sleep(50);
                }
            }
        }
        if (System.getProperty("https.proxyHost") == null) {
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", sBaseUrl.substring(sBaseUrl.lastIndexOf(':') + 1));
        }
        return sBaseUrl;
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void waitUntil(String what, BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what + "; state " + LibraryController.get().state(),
                    System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** What the stand-in recorded (GET /_stub/WHICH: events, signups, proxied), oldest first. */
    public static org.json.JSONArray recorded(String which) {
        try (java.io.InputStream in = new java.net.URL(startServer() + "/_stub/" + which).openStream()) {
            return new org.json.JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONArray(which);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The latest analytics event of this category that the stand-in received, or null. */
    public static org.json.JSONObject recordedEvent(String eventCategory) {
        final org.json.JSONArray events = recorded("events");
        for (int i = events.length() - 1; i >= 0; i--) {
            if (eventCategory.equals(events.optJSONObject(i).optString("eventCategory"))) {
                return events.optJSONObject(i);
            }
        }
        return null;
    }

    public static void waitForLibraryState(LibraryControllerState state) {
        waitUntil(state.name(), () -> LibraryController.get().state().enumState == state
                && LibraryController.get().state().loadState.loadedWithOrWithoutBzAuth());
    }

    /**
     * Signs a reader in on the stand-in's sign-in gateway and hands the app the answer, as the
     * sign-in web view (which Robolectric cannot run) does.
     */
    public static void signInAsReader() throws Exception {
        signInAsReader("");
    }

    /** The same at a library's sign-in (libraryQuery "&library-id=N"); inside a BPS library's network it pairs the member. */
    public static void signInAsReader(String libraryQuery) throws Exception {
        final java.net.HttpURLConnection gateway = (java.net.HttpURLConnection) new java.net.URL(startServer()
                + "/auth/login?email=reader%40example.org&password=reader-pass" + libraryQuery).openConnection();
        gateway.setInstanceFollowRedirects(false);
        final android.net.Uri answer = android.net.Uri.parse(gateway.getHeaderField("Location"));
        final java.util.Map<String, Object> params = new java.util.HashMap<>();
        for (String name : answer.getQueryParameterNames()) {
            params.put(name, answer.getQueryParameter(name));
        }
        BzApp.get().getBzAuthManager().setCurrentUserForTestsOrDebugging(
                com.dorvotro.models.auth.BzAuthUserInfo.newAuthenticatedUserFromUrlParams(params));
    }

    /**
     * Points the app at the stand-in, chooses the open access library and signs in to it, and
     * waits for the five-tab screen.
     */
    public static void enterOpenAccessLibrary() throws Exception {
        enterLibrary(LibraryList::getOaOrOaFallback, loginInfo -> LibraryAuthCredentials.newOpenAccessCredentials(loginInfo,
                new String[] {"Test Reader", "reader@example.com", "Test University"}, RoleForOaSignUp.values()[0]));
    }

    /** The address that the stand-in takes every request as coming from (POST /_stub/client-address). */
    public static void setClientAddress(String address) throws Exception {
        final java.net.HttpURLConnection hook = (java.net.HttpURLConnection) new java.net.URL(startServer()
                + "/_stub/client-address?address=" + address).openConnection();
        hook.setRequestMethod("POST");
        assertEquals(200, hook.getResponseCode());
    }

    /**
     * Points the app at the stand-in, chooses the library card library (305) and signs in to it
     * with a patron's card number and PIN, and waits for the five-tab screen.
     */
    public static void enterCardLibrary() throws Exception {
        enterLibrary(libraries -> libraries.getOptionById(305),
                loginInfo -> LibraryAuthCredentials.newInstanceWithCredentials(loginInfo, "20051234", "4321"));
    }

    public static void enterLibrary(Function<LibraryList, LibraryListOption> choice,
                                     Function<LibraryLoginInfo, LibraryAuthCredentials> credentials) throws Exception {
        // Android creates the manifest's content providers at start; Robolectric leaves that to tests.
        Robolectric.setupContentProvider(PicassoProvider.class);
        BzApp.get().getSharedPreferences().edit()
                .putString(ApiEnvInfo.PREF_KEY__API_ENV, ApiEnvInfo.KEY__CUSTOM)
                .putString(ApiEnvInfo.PREF_KEY__API_ENV__CUSTOM_URL, startServer())
                .commit();

        LibraryController.get().actions().startForNormalApp(AppLaunchMode.OPENED_NORMALLY);
        waitForLibraryState(LibraryControllerState.CHOOSE_LIBRARY_SCREEN);

        LibraryController.get().actions().chooseLibraryFromList(choice.apply(LibraryController.get().libraryList()));
        waitForLibraryState(LibraryControllerState.LIBRARY_LOGIN_SCREEN);

        assertTrue(LibraryController.get().actions().loginToLibrary(credentials.apply(LibraryController.get().loginInfo())));
        waitForLibraryState(LibraryControllerState.FIVE_TAB_SCREEN);
        waitUntil("journal holdings", () -> !LibraryController.get().holdings().isEmpty());
    }

    /**
     * Drills from the root subject down to the first subject that holds journals, and opens the
     * table of contents of its first journal.
     */
    public static void openFirstJournal() {
        openJournal(0);
    }

    /** The same, opening the Nth journal of that subject. */
    public static void openJournal(int index) {
        AbstractLibraryTaxonomyNode node = TaxonomyController.get().chosenNode();
        while (!(node instanceof LibraryTaxonomyNodeWithJournals)) {
            final TaxonomySearchable child = node.childAt(0, LibraryController.get().holdings());
            TaxonomyController.get().actions().drillIntoNode(child);
            waitUntil("subject opened", () -> TaxonomyController.get().chosenNode() == child);
            node = (AbstractLibraryTaxonomyNode) child;
        }
        TaxonomyController.get().actions().drillIntoNode(node.childAt(index, LibraryController.get().holdings()));
        waitForLibraryState(LibraryControllerState.ISSUE_TOC_SCREEN);
    }
}
