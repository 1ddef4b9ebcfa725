/*
 * Tests EndNote's upload and sign-in tasks against a CitationServicesStandIn that is created
 * before each test and closed after it. The run helper starts an AsyncTask and blocks until it is
 * FINISHED, so its result fields can be read straight after. The test first expects an upload with
 * a stored token to report an auth failure. It then signs in, uploads again with no PDF, and
 * checks that exactly one reference with an empty files array was received.
 */
package com.dorvotro.models.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.AsyncTask;

import com.dorvotro.app.GlobalState;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EndNoteTest {

    private CitationServicesStandIn mStandIn;
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void startStandIn() throws Exception {
        mStandIn = new CitationServicesStandIn();
    }

    @After
    public void stopStandIn() {
        mStandIn.close();
    }

    /**
     * Executes the task, then polls until its status is FINISHED, because the fields checked
     * afterwards are only final once the task has completed.
     */
    private static <T extends AsyncTask<Void, Void, Void>> T run(final T task) throws Exception {
        task.execute();
        CitationServicesStandIn.await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        return task;
    }

    @Test
    public void aRejectedTokenAsksForSignInAndNoPdfSendsTheCitationAlone() throws Exception {
        GlobalState.setEndNoteAuthToken("stale-token");
        // The null argument gives the upload no PDF, which is why the received reference's files
        // array is expected to be empty further down.
        assertTrue(run(new EndNote.UploadTask(mContext, CitationServicesStandIn.article(), null, "notes")).mAuthFailed);

        // The second upload is expected to pass auth only after this sign-in has run.
        run(new EndNote.SignInTask("reader@example.org", "reader-pass"));
        final EndNote.UploadTask upload = run(new EndNote.UploadTask(mContext, CitationServicesStandIn.article(), null, "notes"));
        assertNull(upload.mException);
        assertFalse(upload.mAuthFailed || upload.mPDFFailed);
        final JSONArray references = mStandIn.received("endnote");
        assertEquals(1, references.length());
        assertEquals(0, references.getJSONObject(0).getJSONArray("files").length());
    }
}
