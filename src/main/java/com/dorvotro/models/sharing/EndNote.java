/*
 * Talks to EndNote Web over Thrift to sign a user in and to create a reference for an article,
 * then can attach the article's PDF with a multipart HTTP POST. Sign-in stores the returned
 * authentication token in GlobalState. The signed-in check, sign-out and every later
 * reference-store or upload call all read that same stored token, so SignInTask must succeed
 * before UploadTask can. Both tasks do their network work in doInBackground and report the outcome
 * only through their fields, never by throwing.
 */
package com.dorvotro.models.sharing;

import android.content.Context;
import android.os.AsyncTask;

import com.dorvotro.app.Events;
import com.dorvotro.app.GlobalState;
import com.dorvotro.models.core.journal.Article;
import com.dorvotro.models.core.journal.Journal;
import com.dorvotro.models.core.journal.JournalSubset;
import com.dorvotro.utils.Logger;
import com.dorvotro.utils.PojoUtils;
import com.dortevan.syncservices.thrift.error.AuthenticationTokenException;
import com.dortevan.syncservices.thrift.referencestore.ReferenceStore;
import com.dortevan.syncservices.thrift.type.Reference;
import com.dortevan.syncservices.thrift.type.ReferenceBiblioContent;
import com.dortevan.syncservices.thrift.userstore.AuthenticationResult;
import com.dortevan.syncservices.thrift.userstore.UserStore;

import java.io.File;
import java.net.URLEncoder;
import java.util.Arrays;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.THttpClient;

public class EndNote {

    private final static String URL = "https://services.myendnoteweb.com";
    private final static String USER_STORE_URL = URL + "/enwservices/api/1.0/userstore";
    private final static String REFERENCE_STORE_URL = URL + "/enwservices/api/1.0/referencestore";
    private final static String ENDNOTE_DEV_KEY = "YOUR_ENDNOTE_DEV_KEY";
    private final static String ENDNOTE_SECRET = "YOUR_ENDNOTE_SECRET";

    /**
     * Prevent instantiation.
     */
    private EndNote() {
    }

    /**
     * Signed in means the token stored by SignInTask is non-empty. signOut resets it to the empty
     * string, which is what makes this return false.
     */
    public static boolean isSignedIn() {
        return !GlobalState.getEndNoteAuthToken().isEmpty();
    }

    public static void signOut() {
        GlobalState.setEndNoteAuthToken("");
    }

    /**
     * Authentication goes through a user-store client built with an empty token, since no token
     * exists before sign-in.
     */
    private static AuthenticationResult getAuthResult(String userStoreUrl, String username, String password, String devKey, String secret) throws Exception {
        UserStore.Client userStoreClient = getUserStoreClient(userStoreUrl, "");
        return userStoreClient.authenticate(username, password, devKey, secret);
    }

    private static UserStore.Client getUserStoreClient(String userStoreUrl, String authToken) throws Exception {
        // The token travels as a query parameter on the endpoint URL. Each call builds a fresh
        // transport and one binary protocol, used for both input and output.
        THttpClient thc = new THttpClient(userStoreUrl + "?authToken=" + authToken);
        thc.setCustomHeader("User-Agent", "EndNote Web/Sync (Java)");
        TBinaryProtocol protocol = new TBinaryProtocol(thc);
        return new UserStore.Client(protocol, protocol);
    }

    private static ReferenceStore.Client getReferenceStoreClient(String referenceStoreUrl, String authToken) throws Exception {
        THttpClient thc = new THttpClient(referenceStoreUrl + "?authToken=" + authToken);
        thc.setCustomHeader("User-Agent", "EndNote Web/Sync (Java)");
        TBinaryProtocol protocol = new TBinaryProtocol(thc);
        return new ReferenceStore.Client(protocol, protocol);
    }

    public static class SignInTask extends AsyncTask<Void, Void, Void> {

        /**
         * Holds any exception thrown during sign-in and stays null on success. It is protected so
         * that subclasses can inspect it after the task has run.
         */
        protected Exception mException;

        private final String mEmail;
        private final String mPassword;

        public SignInTask(final String email, final String password) {
            mEmail = email;
            mPassword = password;
        }

        @Override
        protected Void doInBackground(Void... unused) {
            try {
                System.out.println("\n***UserStore***");

                String authToken;
                AuthenticationResult authResult = EndNote.getAuthResult(EndNote.USER_STORE_URL, mEmail, mPassword, EndNote.ENDNOTE_DEV_KEY, EndNote.ENDNOTE_SECRET);
                authToken = authResult.getAuthenticationToken();

                // The new token replaces whatever was stored before. On failure this line is
                // skipped, so the previous token is left as it was.
                GlobalState.setEndNoteAuthToken(authToken);
            } catch (Exception e) {
                mException = e;
                Logger.e(e);
            }
            return null;
        }
    }

    public static class UploadTask extends AsyncTask<Void, Void, Void> {

        /**
         * Outcome flags: mAuthFailed is set for a rejected token, mPDFFailed for a non-2xx upload
         * response, and mException for any other failure.
         */
        protected Exception mException;
        protected boolean mAuthFailed;
        protected boolean mPDFFailed;

        private final Article mArticle;
        private final File mPDF;
        private final String mNotes;
        private final Context mContext;

        public UploadTask(final Context context, final Article article, final File pdf, final String notes) {
            mArticle = article;
            mPDF = pdf;
            mNotes = notes;
            mContext = context;
        }

        @Override
        protected Void doInBackground(Void... unused) {
            try {
                JournalSubset journalSubset = mArticle.getJournalSubset();

                // Uses the token stored by SignInTask. A rejected token surfaces as
                // AuthenticationTokenException, which the first catch below turns into
                // mAuthFailed.
                ReferenceStore.Client referenceStoreClient = EndNote.getReferenceStoreClient(EndNote.REFERENCE_STORE_URL, GlobalState.getEndNoteAuthToken());

                // Create new Reference
                Reference myref = new Reference();
                ReferenceBiblioContent refBiblio = new ReferenceBiblioContent();
                refBiblio.referenceType = "17";
                refBiblio.title = mArticle.getTitle();
                // Authors are separated by semicolons: "Smith, Jane; Doe, John" gives
                // ["Smith, Jane", "Doe, John"].
                refBiblio.authors = AuthorParseUtils.parseAuthors(mArticle.getArticleAuthors());
                if (null != mArticle.getIssue()) {
                    // The year is the first four characters of the issue date, so "2015-04-22"
                    // gives "2015". A null or shorter date throws here, which lands in the generic
                    // catch and sets mException before any reference is created.
                    refBiblio.year = mArticle.getIssue().getIssueDate().substring(0, 4);
                    refBiblio.volume = mArticle.getIssue().getIssueVolume();
                    refBiblio.number = mArticle.getIssue().getIssueNumber();
                    refBiblio.date = mArticle.getIssue().getDisplayDate();
                }
                refBiblio.pages = mArticle.getPageRangeString();
                refBiblio.notes = mNotes;
                // The list always has exactly one element, even when the share URL is null.
                refBiblio.url = Arrays.asList(mArticle.getShareUrl());
                refBiblio.electronicResourceNumber = mArticle.getArticleDOI();

                if (null != journalSubset) {
                    if (journalSubset instanceof Journal) {
                        Journal journal = (Journal) journalSubset;
                        // The journal's ISSN display string goes into the isbn field. It is empty
                        // when the journal has none.
                        refBiblio.isbn = journal.issnForDisplayElseEmpty();
                    }
                    refBiblio.secondaryTitle = journalSubset.title();
                }

                myref.setBiblioContent(Arrays.asList(refBiblio));
                // The reference is created on the server before any file is sent, so a later PDF
                // failure leaves the reference in place.
                Reference createdReference = referenceStoreClient.createReference(myref);

                System.out.println("Created reference with guid " + createdReference.guid);

                // Upload attached file
                String baseUrl = "https://services.myendnoteweb.com";
                String endNoteVersion = "1.0";
                String fileType = "file";
                // The file name is URL-encoded for the query string, while the multipart part
                // below uses the raw name. The created reference's guid ties the uploaded file to
                // that reference.
                String uploadURL = String.format("%s/enwservices/api/%s/create/?authToken=%s&referenceGuid=%s&type=%s&name=%s", baseUrl, endNoteVersion, GlobalState.getEndNoteAuthToken(), createdReference.guid, fileType, URLEncoder.encode(mArticle.getFilenameFromMetadata(), "utf-8"));
                MultipartBody requestBody;
                // The boundary is the current time in seconds written in hex: 1000000 ms gives
                // 1000 s and the boundary "3e8".
                String boundary = String.format("%x", PojoUtils.currentTimeMillis() / 1000);
                // okhttp builds no multipart body without a part: without a PDF, the reference
                // alone is sent.
                if (null != mPDF)
                {
                    requestBody = new MultipartBody.Builder(boundary)
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("uploadedfile", mArticle.getFilenameFromMetadata(),
                                    RequestBody.create(MediaType.parse("application/pdf"), mPDF))
                            .build();
                }
                else
                {
                    // Returning here leaves every outcome flag unset, so an upload without a PDF
                    // reads as a success.
                    return null;
                }

                Request request = new Request.Builder()
                        .url(uploadURL)
                        .post(requestBody)
                        .build();

                OkHttpClient client = new OkHttpClient();
                Response response = client.newCall(request).execute();

                // Any status outside 200–299 prints the response body and sets mPDFFailed, and no
                // event is sent.
                if (!(response.code() >= 200 && response.code() < 300)) {
                    System.out.println(response.body().string());
                    mPDFFailed = true;
                } // else success
                else
                {
                    response.close();
                    // The event carries the journal title and the journal id parsed as a long, or
                    // "" and 0 when there is no journal subset. A non-numeric id throws
                    // NumberFormatException, which the generic catch records in mException.
                    Events.send("EndNoteSuccessfulUpload", mArticle.getArticleBZID(), null != journalSubset ? journalSubset.title() : "", Long.valueOf(null != journalSubset ? journalSubset.getJournalBZIDNumber() : "0"));
                }
            } catch (AuthenticationTokenException e) {
                // The authentication token is no longer valid, the user needs to login again
                mAuthFailed = true;
            } catch (Exception e) {
                mException = e;
                Logger.e(e);
            }
            return null;
        }
    }
}
