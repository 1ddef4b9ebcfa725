// Stand-in for the citation service SDK's entry point (com.evmetor.sdk.Evmetor), which no registry
// serves. Its sign-in is a plain stand-in: no sign-in service is reached; signIn asks for the SDK's
// sign-in screen (SIGN_IN_ACTION; SignInActivity answers OK) and an OK result signs in. What the
// app sends through it is kept (and logged) so a run can see it.
package com.evmetor.sdk;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.evmetor.sdk.model.Document;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Evmetor {

    /** Told how a sign-in started with {@link #signIn(Activity)} ended. */
    public interface SignInCallback {
        void onSignInSuccess();
        void onSignInFailure();
    }

    /** A document sent to the service, with the PDF file sent along (null if none). */
    public static class SentDocument {
        public final Document document;
        public final File file;

        SentDocument(Document document, File file) {
            this.document = document;
            this.file = file;
        }
    }

    public static final String SIGN_IN_ACTION = "com.evmetor.sdk.SIGN_IN";
    public static final int SIGN_IN_REQUEST_CODE = 0xe7;
    private static final String TAG = "Evmetor";
    private static Evmetor sInstance;

    private boolean mSignedIn;
    private final List<SentDocument> mSentDocuments = new ArrayList<>();

    public static synchronized Evmetor getInstance() {
        if (sInstance == null) {
            sInstance = new Evmetor();
        }
        return sInstance;
    }

    public boolean isSignedIn() {
        return mSignedIn;
    }

    /** Starts the sign-in screen; its result reaches {@link #onActivityResult}. */
    public void signIn(Activity activity) {
        activity.startActivityForResult(new Intent(SIGN_IN_ACTION), SIGN_IN_REQUEST_CODE);
    }

    public void signOut() {
        mSignedIn = false;
    }

    /** Ends a sign-in: an OK result signs in; the callback is told either way. */
    public void onActivityResult(int requestCode, int resultCode, SignInCallback callback) {
        if (requestCode == SIGN_IN_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            mSignedIn = true;
            callback.onSignInSuccess();
        }
        else {
            callback.onSignInFailure();
        }
    }

    /** Sends a document, with its PDF file if not null, to the signed-in account. */
    public void sendDocument(Document document, File file) {
        if (!mSignedIn) {
            throw new IllegalStateException("not signed in");
        }
        mSentDocuments.add(new SentDocument(document, file));
        Log.i(TAG, "sent " + document + (file != null ? " with " + file.getPath() : ""));
    }

    public List<SentDocument> getSentDocuments() {
        return mSentDocuments;
    }
}
