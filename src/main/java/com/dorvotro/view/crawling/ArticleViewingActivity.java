/*
 * Hosts an article in a two-page, non-swipeable pager and serves its options menu. Page 0 is the
 * interstitial screen and page 1 shows the article; the page index always comes from the
 * LibraryController state. When the controller changes state, switchState moves the pager and
 * reinitialises the visible page. Menu items hand the chosen article and its cached PDF to email,
 * share, save-to-collection, "open in" and citation services (RefWorks, Evmetor, EndNote, Zotero),
 * and send analytics events along the way.
 */
package com.dorvotro.view.crawling;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.dorvotro.R;
import com.dorvotro.app.BzApp;
import com.dorvotro.app.Events;
import com.dorvotro.controller.ControllerState;
import com.dorvotro.controller.LibraryController;
import com.dorvotro.controller.LibraryControllerState;
import com.dorvotro.models.core.journal.Article;
import com.dorvotro.models.core.journal.ArticleRestrictionType;
import com.dorvotro.models.core.journal.JournalSubset;
import com.dorvotro.models.crawling.ArticleFileResolution;
import com.dorvotro.models.crawling.ArticleNavigator;
import com.dorvotro.models.crawling.CrawlListener;
import com.dorvotro.models.sharing.EndNote;
import com.dorvotro.models.sharing.RefworksData;
import com.dorvotro.models.sharing.ShareUtils;
import com.dorvotro.models.sharing.ZoteroOAuthArticleData;
import com.dorvotro.utils.AndroidFileUtils;
import com.dorvotro.utils.AndroidViewUtils;
import com.dorvotro.utils.Logger;
import com.dorvotro.utils.PojoUtils;
import com.dorvotro.view.activities.BaseActivity;
import com.dorvotro.view.activities.ZoteroOAuthActivity;
import com.dorvotro.view.collection.CollectionDialogs;
import com.dorvotro.view.collection.CollectionItemMoveMode;
import com.dorvotro.view.dialog.DialogListener;
import com.dorvotro.view.dialog.DialogUtils;
import com.dorvotro.view.dialog.ErrorDialogFragment;
import com.dorvotro.view.dialog.RefworksDialogFragment;
import com.dorvotro.view.widgets.NoSwipeViewPager;
import com.google.common.collect.Lists;
import com.evmetor.sdk.Evmetor;
import com.radaee.reader.PDFGLLayoutView;

import java.io.File;
import java.io.IOException;
import java.util.List;

public final class ArticleViewingActivity extends BaseActivity {
    /**
     * Menu ids counted as citation uploads, used only to send the "CitationUploaded" event for
     * restricted articles before the item is handled.
     */
    private static final int CITATION_UPLOAD_OPTION_IDS[] = new int[]{
            R.id.pdf_viewer_menu_item_send_to_refworks,
            R.id.pdf_viewer_menu_item_send_to_evmetor,
            R.id.pdf_viewer_menu_item_send_to_endnote,
            R.id.pdf_viewer_menu_item_sent_to_zotero
    };

    /**
     * Menu ids counted as shares for the restricted-article "Shared" event; the "More..." share
     * item is not listed, so it sends no such event.
     */
    private static final int SHARE_OPTION_IDS[] = new int[]{
            R.id.pdf_viewer_menu_item_email
    };

    /**
     * Set true after super.onResume and false after super.onPause, and reported through
     * isActivityResumed.
     */
    private boolean mIsResumed = false;

    /**
     * Reads the controller on each call, so after a previous or next navigation it returns the
     * newly chosen article without any local caching.
     */
    public Article getArticle() {
        return LibraryController.get().chosenArticle();
    }
    
    /**
     * Stays null until onCreateOptionsMenu runs, and refreshOptionsMenu does nothing until then.
     */
    private Menu mMenu = null;

    public Menu getMenu() {
        return mMenu;
    }

    /**
     * Replaces any earlier report with the latest crawl error details; before any report the field
     * holds ContactUsInfo.NOT_AVAILABLE.
     */
    void onReportableCrawlError(final String finalUrl, final String errorReportType, final int reportId, final String userAgent) {
        mLatestContactUsInfo = new ContactUsInfo(finalUrl, errorReportType, reportId, userAgent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // When the controller has not started, setup stops here and no pager or action bar is
        // created.
        if (!super.onCreateWithControllerStartedElseForwardToEntryPoint(savedInstanceState)) {
            return;
        }
        mViewPager = new NoSwipeViewPager(this);
        mViewPager.setAdapter(new ArticleViewPagerAdapter(this));
        mViewPager.setOffscreenPageLimit(0);

        setContentView(mViewPager);
        // Opens on the page that matches the controller state, using the same rule as currentPage:
        // interstitial state gives page 0, any other state gives page 1. The jump is not animated.
        final int currentItem = (LibraryController.get().state().enumState == LibraryControllerState.ARTICLE_INTERSTITIAL_SCREEN) ? 0 : 1;
        mViewPager.setCurrentItem(currentItem, false);
        // The action bar title is taken from the controller's chosen article, so the controller
        // must already hold one at this point.
        initActionBar(getArticle().getTitle());
        showActionBar();
    }

    @Override
    protected boolean isActivityResumed() {
        return mIsResumed;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsResumed = true;

        // The pager may not have created the page yet, in which case there is nothing to resume.
        if (currentPage() != null) {
            currentPage().onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsResumed = false;
    }

    /**
     * Keeps the pager in step with a controller state change, and must be called after the
     * controller already holds the new state, because currentPage picks its page from that state.
     * Interstitial to interstitial, or article state to article state, only reinitialises the
     * visible page. Leaving the interstitial animates to page 1, and entering it jumps to page 0
     * without animation. Both of those also refresh the menu, because the navigation and open-in
     * items depend on the state.
     */
    public void switchState(LibraryControllerState oldControllerState, LibraryControllerState newControllerState) {
        if (oldControllerState == LibraryControllerState.ARTICLE_INTERSTITIAL_SCREEN) {
            if (newControllerState == LibraryControllerState.ARTICLE_INTERSTITIAL_SCREEN) {
                final AbstractArticleViewPage articleViewPage = currentPage();

                if (articleViewPage != null) {
                    articleViewPage.initOrReinit();
                }
            } else {
                mViewPager.setCurrentItem(1, true);
                final AbstractArticleViewPage articleViewPage = currentPage();

                if (articleViewPage != null) {
                    articleViewPage.initOrReinit();
                }

                refreshOptionsMenu();
            }

        } else {
            if (newControllerState == LibraryControllerState.ARTICLE_INTERSTITIAL_SCREEN) {
               mViewPager.setCurrentItem(0, false);
                final AbstractArticleViewPage articleViewPage = currentPage();

                if (articleViewPage != null) {
                    articleViewPage.initOrReinit();
                }

                refreshOptionsMenu();
            } else {
                final AbstractArticleViewPage articleViewPage = currentPage();

                if (articleViewPage != null) {
                    articleViewPage.initOrReinit();
                }
            }
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The RefWorks dialog is dismissed before state is saved, so it is never restored. State
        // loss is allowed because saving may already be under way.
        if (mRefworksDialogFragment != null) {
            mRefworksDialogFragment.dismissAllowingStateLoss();
            mRefworksDialogFragment = null;
        }
        super.onSaveInstanceState(outState);
    }
    

    /**
     * Returns null when the pager has not instantiated the page for the controller's current
     * state.
     */
    private AbstractArticleViewPage currentPage() {
        final int currentItem = (LibraryController.get().state().enumState == LibraryControllerState.ARTICLE_INTERSTITIAL_SCREEN) ? 0 : 1;
        return (AbstractArticleViewPage) AndroidViewUtils.getPageOrNull(mViewPager, currentItem);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menuBeingInflated) {
        // A finishing activity gets no menu, so mMenu stays as it was.
        if (isFinishing()) {
            return false;
        }

        mMenu = AndroidViewUtils.inflateOptionsMenu(this, menuBeingInflated, R.menu.menu_activity_pdf_viewer);
        refreshOptionsMenu();

        return true;
    }

    /**
     * Previous and next buttons belong only to the PDF and web view states; the interstitial and
     * any other state hide them.
     */
    private boolean showNavButtonsInMenu() {
        return (LibraryController.get().state().enumState == LibraryControllerState.ARTICLE_PDF_SCREEN) || (LibraryController.get().state().enumState == LibraryControllerState.ARTICLE_WEBVIEW_SCREEN);
    }

    /**
     * Recomputes every menu item's visibility and enabled state from the library flags, the
     * controller state, the navigator and the cached PDF. It can be called again at any time and
     * is a no-op before the menu exists.
     */
    protected void refreshOptionsMenu() {
        if (mMenu != null) {
            final String openInTitle = getString(R.string.activity_pdf_viewer_open_in_title);
            AndroidViewUtils.setMenuItemTitle(mMenu.findItem(R.id.pdf_viewer_open_in), openInTitle + "...");

            mMenu.findItem(R.id.pdf_viewer_menu_item_sent_to_zotero).setVisible(LibraryController.get().library().isZoteroEnabled);
            mMenu.findItem(R.id.pdf_viewer_menu_item_send_to_endnote).setVisible(LibraryController.get().library().isEndnoteEnabled);
            mMenu.findItem(R.id.pdf_viewer_menu_item_send_to_refworks).setVisible(LibraryController.get().library().isRefworksEnabled);
            mMenu.findItem(R.id.pdf_viewer_menu_item_send_to_evmetor).setVisible(LibraryController.get().library().isEvmetorEnabled);

            final MenuItem prevMenuItem = mMenu.findItem(R.id.pdf_viewer_menu_previous);
            final MenuItem nextMenuItem = mMenu.findItem(R.id.pdf_viewer_menu_next);

            if (showNavButtonsInMenu()) {
                final ArticleNavigator navigator = navigator();

                // A null navigator hides both arrows even in an article state.
                if (navigator == null) {
                    prevMenuItem.setVisible(false);
                    nextMenuItem.setVisible(false);
                } else {
                    prevMenuItem.setVisible(true);
                    nextMenuItem.setVisible(true);

                    // Disabled items also switch to grey icons, so the look matches whether the
                    // item can be pressed.
                    if (!navigator.hasPreviousIssueArticle()) {
                        prevMenuItem.setEnabled(false).setIcon(R.drawable.left_arrow_grey);
                    } else {
                        prevMenuItem.setEnabled(true).setIcon(R.drawable.left_arrow_white);
                    }

                    // Next stays enabled when the issue has no further loaded article but a cursor
                    // exists to fetch more.
                    if (navigator.hasNextIssueArticle() || navigator.hasNoNextIssueArticleButDoesHaveCursor()) {
                        nextMenuItem.setEnabled(true).setIcon(R.drawable.right_arrow_white);
                    } else {
                        nextMenuItem.setEnabled(false).setIcon(R.drawable.right_arrow_grey);
                    }
                }
            } else {
                prevMenuItem.setVisible(false);
                nextMenuItem.setVisible(false);
            }

            // "Open in" needs a local PDF, so optionOpenPdfIn's false return is reached only if
            // the item is pressed after the PDF goes away.
            if (hasPdfFile()) {
                mMenu.findItem(R.id.pdf_viewer_open_in).setVisible(true);
            } else {
                mMenu.findItem(R.id.pdf_viewer_open_in).setVisible(false);
            }
        }
    }

    /**
     * EMPTY is a sentinel compared by identity; a null resolution and EMPTY both count as having
     * no PDF.
     */
    private boolean hasPdfFile() {
        return (pdfFile() != null) && (pdfFile() != ArticleFileResolution.EMPTY);
    }

    /**
     * Always delegates to the controller, so the result follows whatever article is chosen at call
     * time.
     */
    protected final ArticleFileResolution pdfFile() {
        return LibraryController.get().articlePdfFileInfo();
    }

    /**
     * Asks for EndNote credentials and runs the sign-in task. If sign-in succeeds, the upload of
     * the same file (possibly null) is retried through sendToEndNote. If it fails, a toast is
     * shown and nothing is retried. Cancel only closes the dialog.
     */
    protected void signInEndNote(final File pdf) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("EndNote Login");
        alert.setMessage("Enter your EndNote email and password:");
        final View view = this.getLayoutInflater().inflate(R.layout.dialog_endnote, null);
        alert.setView(view);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                EditText editTextUsername = (EditText) view.findViewById(R.id.endnote_username);
                EditText editTextPassword = (EditText) view.findViewById(R.id.endnote_password);
                String emailString = editTextUsername.getText().toString();
                String passwordString = editTextPassword.getText().toString();
                new EndNote.SignInTask(emailString, passwordString) {
                    @Override
                    protected void onPostExecute(Void result) {
                        if (mException != null) {//error during oauth sign in
                            BzApp.get().showLongToastMessage(R.string.endnote_oauth_error_message);
                        } else {//oauth sign in worked but data not uploaded to endnote
                            sendToEndNote(pdf);
                        }
                    }
                }.execute();

            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        alert.show();
    }

    /**
     * Uploads the current article, and the PDF when pdf is non-null. Results are checked in order:
     * an auth failure signs out and reopens the login dialog, which retries the upload after a new
     * sign-in. Next a general exception is checked, then a failed PDF part, and otherwise success,
     * each shown as a toast.
     */
    protected void sendToEndNote(final File pdf) {
        BzApp.get().showLongToastMessage(R.string.endnote_uploading_document);

        new EndNote.UploadTask(this, getArticle(), pdf, getString(R.string.endnote_notes_text)) {
            @Override
            protected void onPostExecute(Void result) {
                if (mAuthFailed) {
                    EndNote.signOut();
                    signInEndNote(pdf);
                } else if (mException != null) {
                    BzApp.get().showLongToastMessage(R.string.endnote_error_sending);
                } else if (mPDFFailed) {
                    BzApp.get().showLongToastMessage(R.string.endnote_error_sending_pdf);
                } else {
                    BzApp.get().showLongToastMessage(R.string.endnote_publish_successful);
                }
            }
        }.execute();

    }

    /**
     * Rejects null data before any intent is built; the Zotero flow then runs in
     * ZoteroOAuthActivity with the data passed as an extra.
     */
    protected void goToZoteroActivity(final ZoteroOAuthArticleData oAuthArticleData) {
        if (oAuthArticleData == null) {
            throw new IllegalArgumentException("oAuthArticleData must not be null");
        }

        final Intent intent = new Intent(this, ZoteroOAuthActivity.class);
        intent.putExtra(ZoteroOAuthActivity.OAUTH_ARTICLE_DATA, oAuthArticleData);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        final int itemId = item.getItemId();

        // For restricted articles the analytics event is sent before the item is handled, so it is
        // recorded even if handling then fails.
        if (getArticle().isRestricted()) {
            final ArticleRestrictionType restrictionType = getArticle().restrictionType();

            if (PojoUtils.arrayContainsInt(SHARE_OPTION_IDS, itemId)) {
                Events.send(restrictionType.eventCategory(), "Shared");
            } else if (PojoUtils.arrayContainsInt(CITATION_UPLOAD_OPTION_IDS, itemId)) {
                Events.send(restrictionType.eventCategory(), "CitationUploaded");

            }
        }
        
        try {
            // Items whose handler returns a boolean pass that result through (for example the
            // controller's previous and next navigation); fire-and-forget handlers always report
            // the item as handled.
            switch (itemId) {
                case R.id.pdf_viewer_submenu_item_more:
                    optionMoreShare();
                    return true;
    
                case R.id.pdf_viewer_menu_item_email:
                    optionEmailPressed();
                    return true;
    
                case R.id.pdf_viewer_menu_item_save_article:
                    // Subset articles are saved without the ArticleSave event, which needs a
                    // journal subset title and journal number.
                    if (!getArticle().isSubset()) {
                        Events.send("ArticleSave", getArticle().getArticleBZIDNumber(),
                                getArticle().getJournalSubset().title(),
                                java.lang.Long.valueOf(getArticle().getJournalSubset().getJournalBZIDNumber()));
                    }
    
                    return optionSaveArticle();
    
                case R.id.pdf_viewer_menu_item_send_to_refworks:
                    optionRefworks();
                    return true;
    
                case R.id.pdf_viewer_menu_item_browse_issue:
                    return optionBrowseIssue();
    
                case R.id.pdf_viewer_menu_previous:
                    return LibraryController.get().actions().goToPreviousArticle();
    
                case R.id.pdf_viewer_menu_next:
                    return LibraryController.get().actions().goToNextArticle();
    
                case R.id.pdf_viewer_open_in:
                    return optionOpenPdfIn();
    
                case R.id.pdf_viewer_menu_item_sent_to_zotero:
                    optionZotero();
                    return true;
    
                case R.id.pdf_viewer_menu_item_send_to_endnote:
                    optionEndNote();
                    return true;
    
                case R.id.pdf_viewer_menu_item_send_to_evmetor:
                    optionEvmetor();
                    return true;
                    
                default:
                    return super.onOptionsItemSelected(item);
            }
            
        } catch (final java.lang.NullPointerException e) {
            // A NullPointerException from any handler, such as a missing journal subset, is logged
            // and the item is reported as not handled.
            Logger.e(this.getClass(), "caught exception during menu item pressed " + e);
            return false;
        }
    }

    private void optionEmailPressed() {
        Logger.d(this.getClass(), "Email menu item pressed");
        sendEmail(getArticle());
    }

    /**
     * Builds the body as title, authors, then journal title, plus ", " and the volume, pages and
     * year when an issue exists, then a blank line. After that come the DOI, a blank line and the
     * share URL, then the library attribution. Without an issue the journal line has no ", ..."
     * part. The two-argument sendEmail is then given a subject quoting the title.
     */
    private void sendEmail(final Article article) {
        final StringBuilder emailBodyBuilder = new StringBuilder();
        emailBodyBuilder.append(article.getTitle());
        emailBodyBuilder.append("\n");
        emailBodyBuilder.append(article.getArticleAuthors());
        emailBodyBuilder.append("\n");
        emailBodyBuilder.append(article.getJournalSubset().title());

        if (article.getIssue() != null) {
            emailBodyBuilder.append(", ");
            emailBodyBuilder.append(article.getVolPagesYearString(this));
            emailBodyBuilder.append("\n\n");
        } else {
            emailBodyBuilder.append("\n\n");
        }

        emailBodyBuilder.append(article.getArticleDOI()).append("\n\n").append(article.getShareUrl());
        emailBodyBuilder.append("\n\nAccessed with DorvoTro, supported by ").append(LibraryController.get().library().name).append("\n");

        final String emailSubject = "Sharing \"" + article.getTitle() + "\" via DorvoTro";
        sendEmail(emailSubject, emailBodyBuilder.toString());
        Events.send("ArticleEmail", article.getArticleBZIDNumber(), article.getJournalSubset().title(), java.lang.Long.valueOf(article.getJournalSubset().getJournalBZIDNumber()));
    }

    /**
     * Handled by the controller's back action, the same navigation that onBackPressed falls back
     * to; always reports the item as handled.
     */
    private boolean optionBrowseIssue() {
        Logger.d(this.getClass(), "Browse issue menu item pressed");
        LibraryController.get().actions().back();
        return true;
    }
    
    /**
     * Non-null only while a Evmetor sign-in started by optionEvmetor is waiting for its activity
     * result.
     */
    private Evmetor.SignInCallback mNullableSignInCallback = null;

    /**
     * The PDF is passed only when a real cached file exists, otherwise null. A non-null callback
     * from ShareUtils starts Evmetor sign-in here, and the callback waits for onActivityResult.
     */
    protected final boolean optionEvmetor() {
        if (hasPdfFile()) {
            mNullableSignInCallback = ShareUtils.sendToEvmetorOrStartSignInProcess(this, pdfFile(), getArticle());
        } else {
            mNullableSignInCallback = ShareUtils.sendToEvmetorOrStartSignInProcess(this, null, getArticle());
        }

        if (mNullableSignInCallback != null) {
            Evmetor.getInstance().signIn(this);
        }

        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // While a Evmetor sign-in is pending, every activity result goes to Evmetor, whatever
        // its request code. The callback is cleared after any result, so later results are not
        // forwarded.
        if (mNullableSignInCallback != null) {
            // The pending callback receives the sign-in result; any resumed upload happens inside
            // it.
            Evmetor.getInstance().onActivityResult(requestCode, resultCode, mNullableSignInCallback);
        }
        mNullableSignInCallback = null;
    }

    /**
     * With a PDF, the cached file is first copied to a nicely named file in the background, then
     * EndNote sign-in is checked. A copy failure shows an error dialog instead. Without a PDF the
     * upload starts at once with no sign-in check; an auth failure there still leads to the login
     * dialog through sendToEndNote.
     */
    protected final boolean optionEndNote() {
        if (hasPdfFile()) {
            new ShareUtils.CopyCanonicalCachedPDFToFileWithNiceNameAsyncTask(this, pdfFile(), getArticle()) {
                @Override
                protected void onPostExecute(final Void unused) {
                    if (mException != null) {
                        handleBackgroundIOException(mException, context.getString(R.string.endnote_error_sending));
                    } else if (!EndNote.isSignedIn()) {
                        signInEndNote(mNicelyNamedArticleFile);
                    } else {
                        sendToEndNote(mNicelyNamedArticleFile);
                    }
                }
            }.execute();
        } else {
            sendToEndNote(null);
        }

        return true;
    }

    /**
     * As with EndNote, a PDF is first copied to a nicely named file off the main thread. The
     * Zotero data then carries the article, its file resolution and that file; without a PDF it
     * carries the article alone.
     */
    protected final boolean optionZotero() {
        if (hasPdfFile()) {
            new ShareUtils.CopyCanonicalCachedPDFToFileWithNiceNameAsyncTask(this, pdfFile(), getArticle()) {
                @Override
                protected void onPostExecute(final Void unused) {
                    if (mException != null) {
                        handleBackgroundIOException(mException, context.getString(R.string.zotero_error_posting));
                    } else {
                        final ZoteroOAuthArticleData oAuthArticleData = new ZoteroOAuthArticleData(this.article, this.articleFileResolution, mNicelyNamedArticleFile);
                        goToZoteroActivity(oAuthArticleData);
                    }
                }
            }.execute();
        } else {
            goToZoteroActivity(new ZoteroOAuthArticleData(getArticle()));
        }

        return true;
    }

    /**
     * Stricter than hasPdfFile: the resolution must also have a file name, because the saved copy
     * is made from that file.
     */
    private boolean articlePdfAvailableForMyArticlesSave() {
        return hasPdfFile() && ( pdfFile().fileName != null );
    }
    
    /**
     * With a usable PDF, the collection dialog's callback copies it to external storage (skipped
     * for subset articles) before the toast. Without one, saving queues a background crawl for the
     * PDF instead. Either way the toast comes from onArticleSavedToMyArticles after the dialog
     * completes.
     */
    protected final boolean optionSaveArticle() {
        Logger.d(this.getClass(), "Save mArticle menu item pressed");
        if(getArticle().isRestricted()) {
            Events.send(getArticle().restrictionType().eventCategory(), "Saved");
        }

        if (articlePdfAvailableForMyArticlesSave()) {
            CollectionDialogs.showAddArticleToCollectionsOrErrorDialog(this,
                                                                       getArticle(),
                                                                       new DialogUtils.DialogCallback() {
                                                                            @Override
                                                                            public void onOperationCompleted() {
                                                                                if (!getArticle().isSubset()) {
                                                                                    AndroidFileUtils.copyPdfToExternalStorage(ArticleViewingActivity.this, pdfFile());
                                                                                }
                                                                                
                                                                                onArticleSavedToMyArticles();
                                                                            }
                                                                       },
                                                                       "ArticleSaveToSpecificCollection",
                                                                       CollectionItemMoveMode.CAN_BOTH_ADD_AND_REMOVE_TO_FROM_ANY_COLLECTION);
        } else {
            saveArticleWithoutPdfFile();
        }

        return true;
    }

    /**
     * Picks the toast from the PDF state at toast time. A usable PDF gives "saved"; an active
     * crawl for this article's PDF gives "saved and downloading"; otherwise "saved, PDF not
     * downloaded".
     */
    private void onArticleSavedToMyArticles() {
        final int resId;

        if (articlePdfAvailableForMyArticlesSave()) {
            resId = R.string.article_saved;
        } else if (BzApp.get().getCrawlJobQueue().isCrawlingForArticlePdf(getArticle())) {
            resId = R.string.article_saved_and_pdf_downloading;
        } else {
            resId = R.string.article_saved_and_pdf_not_downloaded;
        }

        BzApp.get().showShortToastMessage(resId);
    }

    private void saveArticleWithoutPdfFile() {
        CollectionDialogs.showAddArticleToCollectionsOrErrorDialog(this,
                                                                   getArticle(),
                                                                   new DialogUtils.DialogCallback() {
                                                                        @Override
                                                                        public void onOperationCompleted() {
                                                                            // The crawl is queued before the toast is chosen, so
                                                                            // onArticleSavedToMyArticles can already see it and
                                                                            // report the PDF as downloading.
                                                                            BzApp.get().getCrawlJobQueue().getArticleContentEventually(getArticle(),
                                                                                    new BackgroundMyArticlesCrawlListener(), CrawlListener.CrawlTarget.PDF);
                                                                            onArticleSavedToMyArticles();
                                                                        }
                                                                   },
                                                                   "ArticleSaveToSpecificCollection",
                                                                   CollectionItemMoveMode.CAN_BOTH_ADD_AND_REMOVE_TO_FROM_ANY_COLLECTION);
    }

    private void optionMoreShare() {
        Logger.d(this.getClass(), "More... menu item pressed");

        final Article article = getArticle();

        // Shares only text: the subject is "title, authors" and the body is the article's share
        // URL. The system chooser lists the target apps.
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, article.getTitle() +", "+ article.getArticleAuthors());
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, article.getShareUrl());

        startActivity(Intent.createChooser(emailIntent, "Share using"));
    }
    /**
     * Kept only so onSaveInstanceState can dismiss the dialog; it is reassigned each time RefWorks
     * is opened.
     */
    private RefworksDialogFragment mRefworksDialogFragment;

    private void optionRefworks() {
        RefworksData data = new RefworksData(getArticle());

        FragmentManager fragmentManager = getFragmentManager();
        mRefworksDialogFragment = RefworksDialogFragment.newInstance(data, new DialogListener() {
            @Override
            public void onComplete() {
                BzApp.get().showLongToastMessage(R.string.refworks_success_message);
            }
        });

        mRefworksDialogFragment.show(fragmentManager, "refworks_dialog_fragment");
        final JournalSubset js = getArticle().getJournalSubset();
        // Without a journal subset the event carries the text "null" as title and 0 as journal
        // number, so the event is still sent.
        Events.send("ArticleRefworks", getArticle().getArticleBZIDNumber(), (js != null) ? js.title() : "null", java.lang.Long.valueOf((js != null) ? js.getJournalBZIDNumber() : "0"));
    }

    @Override
    public void onBackPressed() {
        // The visible page handles back first. The controller navigates back when the page does
        // not consume it, or when it has not been created yet.
        if (currentPage() == null || currentPage().onBackPressed() == false) {
            // Back also goes to the controller when no page has been created yet.
            LibraryController.get().actions().back();
        }
    }

    
    /**
     * Used by the background copy tasks: the IOException is only logged, and the user sees a
     * generic error title with the given message.
     */
    private void handleBackgroundIOException(final IOException ioException, final String message) {
        Logger.e(this.getClass(), "caught exception during menu item pressed " + ioException);
        final ErrorDialogFragment fragment = ErrorDialogFragment.newInstance(getString(R.string.error), message);
        final FragmentManager fragmentManager = getFragmentManager();
        fragment.show(fragmentManager, "pdf_viewer_option_menu_error_dialog");
    }

    private boolean optionOpenPdfIn() {
        if (!hasPdfFile()) {
            return false;
        }

        // The cached PDF is copied to a nicely named file in the background, and the chooser is
        // built in onPostExecute once the copy finishes.
        new ShareUtils.CopyCanonicalCachedPDFToFileWithNiceNameAsyncTask(this, pdfFile(), getArticle()) {
            @Override
            protected void onPostExecute(final Void unused) {
                if (mException != null) {
                    handleBackgroundIOException(mException, context.getString(R.string.open_in_error));
                } else {
                    // The file is exposed through this FileProvider authority so other apps get a
                    // content URI rather than a file path.
                    final Uri uri = FileProvider.getUriForFile(context, "com.dorvotro.fileprovider", mNicelyNamedArticleFile);

                    final String openInString = getString(R.string.activity_pdf_viewer_open_in_title);
                    Intent shareIntent = ShareUtils.getPdfIntent(uri, this.article, android.content.Intent.ACTION_SEND);
                    // The chooser's main intent sends the PDF, while the initial intents built
                    // below add one explicit view intent for each app that resolves ACTION_VIEW.
                    // Both senders and viewers therefore appear in one list.
                    Intent activityChooserIntent = Intent.createChooser(shareIntent, openInString);
                    Intent initialViewIntent = ShareUtils.getPdfIntent(uri, this.article, android.content.Intent.ACTION_VIEW);

                    // offer every app that can view the PDF as an explicit choice next to the share targets
                    final List<ResolveInfo> activities = getPackageManager().queryIntentActivities(initialViewIntent, PackageManager.GET_SIGNATURES);
                    List<Intent> targetedIntents = Lists.newArrayList();
                    for (ResolveInfo activity : activities) {
                        ActivityInfo activityInfo = activity.activityInfo;
                        ComponentName name = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);

                        Intent targetedViewIntent = ShareUtils.getPdfIntent(uri, this.article, android.content.Intent.ACTION_VIEW);
                        targetedViewIntent.setComponent(name);

                        targetedIntents.add(targetedViewIntent);
                    }

                    activityChooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedIntents.toArray(new Intent[targetedIntents.size()]));

                    overridePendingTransition(R.anim.activity_right_left_in, R.anim.activity_right_left_out);
                    startActivity(activityChooserIntent);

                    final JournalSubset js = this.article.getJournalSubset();
                    // The open-in event uses the fixed category "unknown" and journal number 0
                    // when the article has no journal subset.
                    Events.send("ArticleOpenIn", "unknown", this.article.getArticleBZID(), java.lang.Long.valueOf((js != null) ? js.getJournalBZIDNumber() : "0"));
                }
            }
        }.execute();
        return true;
    }
    
    /**
     * Returns null on the interstitial page, or when the current page has not been created.
     */
    public PDFGLLayoutView getPdfReader() {
        if ((currentPage() != null) && (currentPage() instanceof ArticleResolutionPage)) {
            return ((ArticleResolutionPage) currentPage()).getPdfReader();
        }
        
        return null;
    }
    
    public ArticleNavigator navigator() {
        return LibraryController.get().articleNavigator();
    }
    
    /**
     * Load state changes reach only the currently visible page; with no page created they are
     * dropped.
     */
    @Override
    public void onLoadStateChange(final ControllerState<?> state) {
        final AbstractArticleViewPage articleViewPage = currentPage();
        
        if (articleViewPage != null) {
            articleViewPage.onLoadStateChange(state);

        }
    }
    
    /**
     * Created in onCreate; it stays null when onCreate returns early because the controller has
     * not started.
     */
    private ViewPager mViewPager = null;
    
    /**
     * Holds the most recent reportable crawl error from onReportableCrawlError.
     */
    private ContactUsInfo mLatestContactUsInfo = ContactUsInfo.NOT_AVAILABLE;
}
