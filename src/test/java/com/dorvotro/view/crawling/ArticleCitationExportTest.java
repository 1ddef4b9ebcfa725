/*
 * Drives the article viewer's export menu items end to end under Robolectric. Each test opens an
 * article whose PDF the crawl has downloaded, picks an export item from the action bar and walks
 * through whatever sign-in the app starts. It then checks what was sent, either the JSON that
 * CitationServicesStandIn received or the documents the Evmetor SDK singleton recorded, against
 * the Article's fields and the PDF's md5. A new CitationServicesStandIn is built before each test
 * and closed after it. A toast is the app's sign that an export has finished, so the Zotero,
 * EndNote and RefWorks paths reset ShadowToast before picking an item and then wait for the next
 * toast.
 */
package com.dorvotro.view.crawling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcel;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.widget.ActionMenuView;

import com.dorvotro.R;
import com.dorvotro.app.ApiStandInApp;
import com.dorvotro.app.BzApp;
import com.dorvotro.app.WebViewBrowser;
import com.dorvotro.models.core.journal.Article;
import com.dorvotro.models.sharing.CitationServicesStandIn;
import com.dorvotro.models.sharing.EndNote;
import com.dorvotro.view.activities.ZoteroOAuthActivity;
import com.dorvotro.view.dialog.AuthRelatedWebViewDialog;
import com.evmetor.sdk.Evmetor;
import com.evmetor.sdk.model.Document;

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

import java.util.List;

/**
 * The article view's citation exports, to the Zotero, EndNote and RefWorks stand-ins
 * (stubs/citations) and the evmetor SDK stand-in, in the library card library (305), whose
 * services show their menu items.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BzApp.class)
public class ArticleCitationExportTest {

    /**
     * The application Robolectric built for BzApp, used for string resources, for the queue of
     * started activities (shadowOf(mApp).getNextStartedActivity()) and for the package manager.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Recreated for every test, so received() only returns what the current test sent.
     */
    private CitationServicesStandIn mStandIn;

    /**
     * Runs before every test, so no test sees requests left over from another.
     */
    @Before
    public void startStandIn() throws Exception {
        mStandIn = new CitationServicesStandIn();
    }

    /**
     * JUnit runs this even when the test fails, so the instance is always closed.
     */
    @After
    public void stopStandIn() {
        mStandIn.close();
    }

    /** Enters library 305 and opens an article; the crawl signs in at its proxy with the card and PIN. */
    private static ArticleViewingActivity openArticleWithDownloadedPdf() throws Exception {
        // Must come before the shared helper, which opens the first journal of whichever library
        // was entered last.
        ApiStandInApp.enterCardLibrary();
        return ArticlePdfViewingTest.openArticleWithDownloadedPdf();
    }

    /** Picks the item in the action bar's menu, where it is shown when the library's services show it. */
    private static void pick(final ArticleViewingActivity viewer, final int itemId) {
        // Searches the decor view for the action bar's menu instead of using the options menu
        // directly, so the item is picked as it is shown. If no ActionMenuView exists, menu is
        // null and findItem throws a NullPointerException.
        final Menu menu = actionMenu(viewer.getWindow().getDecorView());
        // Failing here when the item is hidden shows that the library's services did not enable
        // it, instead of quietly invoking a hidden item.
        assertTrue(menu.findItem(itemId).isVisible());
        menu.performIdentifierAction(itemId, 0);
    }

    /**
     * Depth-first search that returns the menu of the first ActionMenuView in child order, or null
     * if the tree has none.
     */
    private static Menu actionMenu(final View view) {
        if (view instanceof ActionMenuView) {
            return ((ActionMenuView) view).getMenu();
        }
        // The instanceof check sits in the loop condition, so a leaf view skips the loop and
        // yields null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            final Menu menu = actionMenu(((ViewGroup) view).getChildAt(i));
            if (menu != null) {
                return menu;
            }
        }
        return null;
    }

    /**
     * Waits until the latest toast is non-null and differs from passing, then returns it. Passing
     * null accepts any toast, because a non-null string never equals null. The EndNote test passes
     * its "uploading" message, so that toast does not end the wait.
     */
    private static String awaitToastOtherThan(final String passing) throws Exception {
        CitationServicesStandIn.await(() -> ShadowToast.getTextOfLatestToast() != null && !ShadowToast.getTextOfLatestToast().equals(passing));
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void articleIsExportedToZoteroAfterOAuthSignIn() throws Exception {
        final ArticleViewingActivity viewer = openArticleWithDownloadedPdf();
        final Article article = viewer.getArticle();
        // Clears toasts shown while the article opened, so awaitToastOtherThan(null) can only
        // match a toast from the export.
        ShadowToast.reset();
        pick(viewer, R.id.pdf_viewer_menu_item_sent_to_zotero);
        // A one-element array lets the lambda store the intent it polls for, since a lambda cannot
        // assign a local variable.
        final Intent[] export = new Intent[1];
        CitationServicesStandIn.await(() -> (export[0] = shadowOf(mApp).getNextStartedActivity()) != null);
        // The export crosses to the Zotero activity as Android carries it, in a parcel.
        final Parcel parcel = Parcel.obtain();
        export[0].writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the start of what writeToParcel wrote.
        parcel.setDataPosition(0);
        final ActivityController<ZoteroOAuthActivity> controller = Robolectric.buildActivity(ZoteroOAuthActivity.class, Intent.CREATOR.createFromParcel(parcel)).setup();
        final ZoteroOAuthActivity zotero = controller.get();

        // the authorize page opens in the dialog; the user signs in there and accepts
        CitationServicesStandIn.await(() -> !zotero.getFragmentManager().getFragments().isEmpty());
        // Takes the first fragment and treats its dialog as an AuthRelatedWebViewDialog to reach
        // the WebView that shows the authorize page.
        final WebView page = ((AuthRelatedWebViewDialog) ((DialogFragment) zotero.getFragmentManager().getFragments().get(0)).getDialog()).getWebView();
        // The form is submitted only once the page has a URL, meaning it has loaded.
        WebViewBrowser.browseUntil("the authorize page", () -> WebViewBrowser.pageUrl(page) != null);
        WebViewBrowser.submitForm(page, "username=reader&password=reader-pass");
        // Once the sign-in is accepted, the page's redirect surfaces as a started activity.
        final Intent callbackIntent = shadowOf(mApp).getNextStartedActivity();
        // The package manager must match the callback intent to ZoteroOAuthActivity, which proves
        // the manifest routes the redirect back to it.
        assertEquals(ZoteroOAuthActivity.class.getName(), mApp.getPackageManager().resolveActivity(callbackIntent, 0).activityInfo.name);
        // Delivers the callback to the activity instance that is already running, not to a new
        // one. The publish success toast asserted next must follow it.
        controller.newIntent(callbackIntent);

        assertEquals(mApp.getString(R.string.zotero_publish_successful), awaitToastOtherThan(null));
        // In the first request Zotero received, items[0] is the citation and items[1] is the PDF
        // attachment.
        final JSONArray items = mStandIn.received("zotero").getJSONObject(0).getJSONArray("items");
        final JSONObject item = items.getJSONObject(0);
        assertEquals(article.getTitle(), item.getString("title"));
        // Expects the first creator's lastName to be the authors string up to its first comma: for
        // "Doe, Roe" it must be "Doe".
        assertEquals(article.getArticleAuthors().split(",")[0], item.getJSONArray("creators").getJSONObject(0).getString("lastName"));
        assertEquals(article.getJournalSubset().title(), item.getString("publicationTitle"));
        assertEquals(article.getArticleDate(), item.getString("date"));
        assertEquals(article.getArticleDOI(), item.getString("DOI"));
        final JSONObject attachment = items.getJSONObject(1);
        // The attachment points at the citation through parentItem, which must equal the
        // citation's key.
        assertEquals(item.getString("key"), attachment.getString("parentItem"));
        // Comparing md5 values ties the uploaded file to the exact PDF the viewer downloaded.
        assertEquals(CitationServicesStandIn.md5(viewer.pdfFile().articleFile), attachment.getJSONObject("file").getString("md5"));
    }

    /**
     * Called twice in one test. It records the dialog shown before picking the item, so the wait
     * below ends only on a newly shown sign-in dialog and not on the previous call's dialog.
     */
    private static void signInToEndNote(final ArticleViewingActivity viewer, final String password) throws Exception {
        ShadowToast.reset();
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        pick(viewer, R.id.pdf_viewer_menu_item_send_to_endnote);
        CitationServicesStandIn.await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.endnote_username)).setText("reader@example.org");
        ((EditText) dialog.findViewById(R.id.endnote_password)).setText(password);
        // The positive button submits the entered username and password.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void articleIsExportedToEndNoteAfterSignInAndAWrongPasswordIsRefused() throws Exception {
        final ArticleViewingActivity viewer = openArticleWithDownloadedPdf();
        final Article article = viewer.getArticle();
        // Signing out first makes the menu item ask for credentials, whatever sign-in state came
        // before.
        EndNote.signOut();

        signInToEndNote(viewer, "wrong");
        // A wrong password must produce the error toast and leave EndNote signed out.
        assertEquals(mApp.getString(R.string.endnote_oauth_error_message), awaitToastOtherThan(null));
        assertFalse(EndNote.isSignedIn());

        signInToEndNote(viewer, "reader-pass");
        // A successful sign-in first shows the uploading toast. Skipping it makes the wait end on
        // the result toast.
        assertEquals(mApp.getString(R.string.endnote_publish_successful), awaitToastOtherThan(mApp.getString(R.string.endnote_uploading_document)));
        final JSONObject reference = mStandIn.received("endnote").getJSONObject(0);
        final JSONObject biblio = reference.getJSONArray("biblioContent").getJSONObject(0);
        assertEquals(article.getTitle(), biblio.getString("title"));
        // Unlike the Zotero check, the first author here is the text before the first semicolon.
        assertEquals(article.getArticleAuthors().split(";")[0], biblio.getJSONArray("authors").getString(0));
        assertEquals(article.getJournalSubset().title(), biblio.getString("secondaryTitle"));
        // The year is expected to be the first four characters of the issue's date string.
        assertEquals(article.getIssue().getIssueDate().substring(0, 4), biblio.getString("year"));
        assertEquals(article.getArticleDOI(), biblio.getString("electronicResourceNumber"));
        assertEquals(CitationServicesStandIn.md5(viewer.pdfFile().articleFile), reference.getJSONArray("files").getJSONObject(0).getString("md5"));
    }

    @Test
    public void articleIsImportedToRefWorksThroughTheDialogsForm() throws Exception {
        final ArticleViewingActivity viewer = openArticleWithDownloadedPdf();
        ShadowToast.reset();
        pick(viewer, R.id.pdf_viewer_menu_item_send_to_refworks);
        // The RefWorks dialog is found by its fragment tag, so the wait ends once the app has
        // added that fragment.
        CitationServicesStandIn.await(() -> viewer.getFragmentManager().findFragmentByTag("refworks_dialog_fragment") != null);
        final WebView form = ((DialogFragment) viewer.getFragmentManager().findFragmentByTag("refworks_dialog_fragment")).getDialog()
                .findViewById(R.id.dialog_refworks_webview);
        // The page's own script decodes the citation into the form and sends it.
        WebViewBrowser.browseUntil("the import", () -> mApp.getString(R.string.refworks_success_message).equals(ShadowToast.getTextOfLatestToast()));
        final Article article = viewer.getArticle();
        // The reference sits under "references" in the first request RefWorks received. Each field
        // is a JSON array whose first element is checked.
        final JSONObject reference = mStandIn.received("refworks").getJSONObject(0).getJSONArray("references").getJSONObject(0);
        // The reference type is expected to be the fixed value "Journal Article".
        assertEquals("Journal Article", reference.getJSONArray("RT").getString(0));
        assertEquals(article.getTitle(), reference.getJSONArray("T1").getString(0));
        // Here the first author is split on "; ", semicolon plus space.
        assertEquals(article.getArticleAuthors().split("; ")[0], reference.getJSONArray("A1").getString(0));
        assertEquals(article.getArticleDOI(), reference.getJSONArray("DO").getString(0));
    }

    @Test
    public void articleIsExportedToEvmetorAfterSignIn() throws Exception {
        final ArticleViewingActivity activity = openArticleWithDownloadedPdf();
        final Article article = activity.getArticle();
        // The SDK singleton's own list, so documents sent later appear in it. Signing out and
        // clearing it makes the counts below start from zero.
        final List<Evmetor.SentDocument> sent = Evmetor.getInstance().getSentDocuments();
        Evmetor.getInstance().signOut();
        sent.clear();

        // a cancelled sign-in sends nothing
        pick(activity, R.id.pdf_viewer_menu_item_send_to_evmetor);
        // While signed out, picking the item starts an activity with the SDK's sign-in action
        // instead of sending.
        Intent signIn = shadowOf(activity).getNextStartedActivity();
        assertEquals(Evmetor.SIGN_IN_ACTION, signIn.getAction());
        // Returns RESULT_CANCELED to the activity, which must then send nothing.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        assertTrue(sent.isEmpty());

        // a signed-in export sends the article's citation with its PDF
        pick(activity, R.id.pdf_viewer_menu_item_send_to_evmetor);
        // Picking again starts sign-in again. Answering RESULT_OK must send exactly one document.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertEquals(1, sent.size());
        final Document document = sent.get(0).document;
        assertEquals(article.getTitle(), document.title);
        // Pages are expected as start, " - ", end: start 12 and end 19 give "12 - 19".
        assertEquals(article.getArticleStartPage() + " - " + article.getArticleEndPage(), document.pages);
        assertEquals(article.getArticleDOI(), document.identifiers.get("doi"));
        assertEquals(article.getJournalSubset().title(), document.source);
        assertEquals(article.getIssue().getIssueVolume(), document.volume);
        // assertSame requires the very File object the viewer holds, not just an equal path.
        assertSame(activity.pdfFile().articleFile, sent.get(0).file);

        // once signed in, the export goes out at once
        pick(activity, R.id.pdf_viewer_menu_item_send_to_evmetor);
        // Now signed in, the third pick sends immediately without starting sign-in, so the count
        // rises to 2.
        assertEquals(2, sent.size());
    }
}
