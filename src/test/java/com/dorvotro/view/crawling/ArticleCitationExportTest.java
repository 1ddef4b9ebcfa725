package com.dorvotro.view.crawling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcel;
import android.webkit.WebView;
import android.widget.EditText;

import com.dorvotro.R;
import com.dorvotro.app.BzApp;
import com.dorvotro.models.core.journal.Article;
import com.dorvotro.models.sharing.CitationServicesStandIn;
import com.dorvotro.models.sharing.EndNote;
import com.dorvotro.view.activities.ZoteroOAuthActivity;
import com.dorvotro.view.dialog.AuthRelatedWebViewDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The article view's citation exports, to the Zotero and EndNote stand-ins (stubs/citations).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BzApp.class)
public class ArticleCitationExportTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private CitationServicesStandIn mStandIn;

    @Before
    public void startStandIn() throws Exception {
        mStandIn = new CitationServicesStandIn();
    }

    @After
    public void stopStandIn() {
        mStandIn.close();
    }

    private static String awaitToastOtherThan(final String passing) throws Exception {
        CitationServicesStandIn.await(() -> ShadowToast.getTextOfLatestToast() != null && !ShadowToast.getTextOfLatestToast().equals(passing));
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void articleIsExportedToZoteroAfterOAuthSignIn() throws Exception {
        final ArticleViewingActivity viewer = ArticlePdfViewingTest.openArticleWithDownloadedPdf();
        final Article article = viewer.getArticle();
        ShadowToast.reset();
        shadowOf(viewer).clickMenuItem(R.id.pdf_viewer_menu_item_sent_to_zotero);
        final Intent[] export = new Intent[1];
        CitationServicesStandIn.await(() -> (export[0] = shadowOf(mApp).getNextStartedActivity()) != null);
        // The export crosses to the Zotero activity as Android carries it, in a parcel.
        final Parcel parcel = Parcel.obtain();
        export[0].writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        final ActivityController<ZoteroOAuthActivity> controller = Robolectric.buildActivity(ZoteroOAuthActivity.class, Intent.CREATOR.createFromParcel(parcel)).setup();
        final ZoteroOAuthActivity zotero = controller.get();

        // the authorize page opens in the dialog; the user signs in there and accepts
        CitationServicesStandIn.await(() -> !zotero.getFragmentManager().getFragments().isEmpty());
        final WebView page = ((AuthRelatedWebViewDialog) ((DialogFragment) zotero.getFragmentManager().getFragments().get(0)).getDialog()).getWebView();
        final String callback = mStandIn.acceptZoteroAuthorization(shadowOf(page).getLastLoadedUrl(), "reader", "reader-pass");
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, callback));
        final Intent callbackIntent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(ZoteroOAuthActivity.class.getName(), mApp.getPackageManager().resolveActivity(callbackIntent, 0).activityInfo.name);
        controller.newIntent(callbackIntent);

        assertEquals(mApp.getString(R.string.zotero_publish_successful), awaitToastOtherThan(null));
        final JSONArray items = mStandIn.received("zotero").getJSONObject(0).getJSONArray("items");
        final JSONObject item = items.getJSONObject(0);
        assertEquals(article.getTitle(), item.getString("title"));
        assertEquals(article.getArticleAuthors().split(",")[0], item.getJSONArray("creators").getJSONObject(0).getString("lastName"));
        assertEquals(article.getJournalSubset().title(), item.getString("publicationTitle"));
        assertEquals(article.getArticleDate(), item.getString("date"));
        assertEquals(article.getArticleDOI(), item.getString("DOI"));
        final JSONObject attachment = items.getJSONObject(1);
        assertEquals(item.getString("key"), attachment.getString("parentItem"));
        assertEquals(CitationServicesStandIn.md5(viewer.pdfFile().articleFile), attachment.getJSONObject("file").getString("md5"));
    }

    private static void signInToEndNote(final ArticleViewingActivity viewer, final String password) throws Exception {
        ShadowToast.reset();
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(viewer).clickMenuItem(R.id.pdf_viewer_menu_item_send_to_endnote);
        CitationServicesStandIn.await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.endnote_username)).setText("reader@example.org");
        ((EditText) dialog.findViewById(R.id.endnote_password)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void articleIsExportedToEndNoteAfterSignInAndAWrongPasswordIsRefused() throws Exception {
        final ArticleViewingActivity viewer = ArticlePdfViewingTest.openArticleWithDownloadedPdf();
        final Article article = viewer.getArticle();
        EndNote.signOut();

        signInToEndNote(viewer, "wrong");
        assertEquals(mApp.getString(R.string.endnote_oauth_error_message), awaitToastOtherThan(null));
        assertFalse(EndNote.isSignedIn());

        signInToEndNote(viewer, "reader-pass");
        assertEquals(mApp.getString(R.string.endnote_publish_successful), awaitToastOtherThan(mApp.getString(R.string.endnote_uploading_document)));
        final JSONObject reference = mStandIn.received("endnote").getJSONObject(0);
        final JSONObject biblio = reference.getJSONArray("biblioContent").getJSONObject(0);
        assertEquals(article.getTitle(), biblio.getString("title"));
        assertEquals(article.getArticleAuthors().split(";")[0], biblio.getJSONArray("authors").getString(0));
        assertEquals(article.getJournalSubset().title(), biblio.getString("secondaryTitle"));
        assertEquals(article.getIssue().getIssueDate().substring(0, 4), biblio.getString("year"));
        assertEquals(article.getArticleDOI(), biblio.getString("electronicResourceNumber"));
        assertEquals(CitationServicesStandIn.md5(viewer.pdfFile().articleFile), reference.getJSONArray("files").getJSONObject(0).getString("md5"));
    }
}
