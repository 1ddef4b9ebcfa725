package com.dorvotro.view.toc;

import android.animation.LayoutTransition;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.dorvotro.R;
import com.dorvotro.app.BzApp;
import com.dorvotro.app.Events;
import com.dorvotro.controller.ControllerState;
import com.dorvotro.controller.LibraryController;
import com.dorvotro.controller.TocController;
import com.dorvotro.controller.TocControllerState;
import com.dorvotro.models.analytics.AnalyticsDimension;
import com.dorvotro.models.analytics.AnalyticsDimensionOverride;
import com.dorvotro.models.auth.BzAuthSignInStep;
import com.dorvotro.models.bookshelf.Bookshelf;
import com.dorvotro.models.bookshelf.BookshelfJournal;
import com.dorvotro.models.bookshelf.BookshelfManager;
import com.dorvotro.models.collection.CollectionItemHash;
import com.dorvotro.models.collection.CollectionManager;
import com.dorvotro.models.core.journal.Article;
import com.dorvotro.models.core.journal.ArticleRestrictionType;
import com.dorvotro.models.core.journal.ArticleSyncId;
import com.dorvotro.models.core.journal.Issue;
import com.dorvotro.models.core.journal.JournalId;
import com.dorvotro.models.core.journal.JournalSubset;
import com.dorvotro.utils.AndroidViewUtils;
import com.dorvotro.utils.Callback;
import com.dorvotro.utils.Logger;
import com.dorvotro.utils.graphics.JournalCoverImageUtils;
import com.dorvotro.utils.graphics.Units;
import com.dorvotro.view.activities.BaseActivity;
import com.dorvotro.view.bookshelf.AbstractBookshelfViewListener;
import com.dorvotro.view.bookshelf.MyBookshelfDialogs;
import com.dorvotro.view.collection.AbstractViewCollectionListener;
import com.dorvotro.view.collection.CollectionDialogs;
import com.dorvotro.view.dialog.DialogUtils;
import com.dorvotro.view.widgets.PageChangeMode;

import java.util.HashSet;
import java.util.Set;

/**
 * Table of contents of the chosen journal: its list of issues and the articles of the
 * chosen {@link com.dorvotro.models.core.journal.Issue}.
 */
public class TocActivity extends BaseActivity {
    private Menu mMenu = null;

    /** Listener for collection data. */
    private final CollectionManager.Listener mCollectionListener = newCollectionManagerListener();

    /** Bookshelf listener. */
    private final BookshelfManager.ViewListener mBookshelfListener = newBookshelfListener();

    /**
     * Text color for the action bar.  This is initialized to the color of the "Table of Contents"
     * text in the action bar.  It is different from the "Mark journal read" text, which is blue.
     */
    private int mOriginalActionBarTextColor = -1;

    /**
     * A set of article IDs that are restricted and which have already been shared in an analytics
     * event, so that the event is sent only once per article.
     */
    private final Set<ArticleSyncId> mViewedRestrictedArticleIds = new HashSet<ArticleSyncId>();

    /**
     * Sets up the activity.
     *
     * @param savedInstanceState Saved instance state; see Android documentation
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Nothing below may run when the controller has not started; the base class has already
        // sent the user to the entry point.
        if (!super.onCreateWithControllerStartedElseForwardToEntryPoint(savedInstanceState)) {
            return;
        }

        // Set before the layout, header and pager are built.
        Units.setContext(this);
        initActionBar("Table of Contents");
        // These visits end in onDestroy with the same listener instances, which is why the
        // listeners are final fields.
        CollectionManager.get().startUiVisitForAllShallowCollections(mCollectionListener);
        BookshelfManager.get().startUiVisit(mBookshelfListener);

        setContentView(R.layout.activity_toc);

        // Must be read after setContentView and before refreshActionBarText. That call may recolor
        // the text blue, and its other branch restores this saved color.
        mOriginalActionBarTextColor = ((TextView) findViewById(R.id.actionbar_center_textview))
                .getCurrentTextColor();

        initHeader();
        // Click listeners go on before refreshFilterButtonHolder styles the same buttons.
        initFilterButtons();
        // The pager must exist before goToPageForTocState reads its current item.
        setUpPager();
        refreshFilterButtonHolder();
        refreshActionBarText();

        final LinearLayout journalInfoHolder = (LinearLayout) findViewById(R.id.journal_info_holder);
        final LinearLayout filterButtonHolder = (LinearLayout) findViewById(R.id.filter_button_holder);

        // Each holder gets its own LayoutTransition instance.
        LayoutTransition transition1 = new LayoutTransition();
        LayoutTransition transition2 = new LayoutTransition();
        journalInfoHolder.setLayoutTransition(transition1);
        filterButtonHolder.setLayoutTransition(transition2);

        // Instant on creation, so the first page shows without an animation.
        goToPageForTocState(TocController.get().state(), PageChangeMode.INSTANT);

        // Cleared in onDestroy. Unlike refreshListContentsForPages, these callbacks refresh the
        // page whether or not it is the current state.
        TocController.get().setUpdateListener(new TocController.ListUpdateListener() {
            @Override
            public void onIssueListUpdated() {
                refreshListContents(TocControllerState.ISSUE_LIST);
            }

            @Override
            public void onArticleListUpdated() {
                refreshListContents(TocControllerState.ISSUE_ARTICLE_LIST);
            }
        });
    }

    /**
     * Records article impressions.
     *
     * @param article the Article to record views for
     */
    void recordRestrictionImpressionIfNeeded(Article article) {
        // Sends at most one impression event per article for the life of this activity; repeated
        // calls for the same id do nothing. The set is not saved, so a new activity instance sends
        // again.
        ArticleSyncId articleSyncId = article.typedId();

        if (!mViewedRestrictedArticleIds.contains(articleSyncId)) {
            mViewedRestrictedArticleIds.add(articleSyncId);

            final String articleId = article.typedId().raw();
            final AnalyticsDimensionOverride override =
                    new AnalyticsDimensionOverride(AnalyticsDimension.ARTICLE_ID, articleId);
            final ArticleRestrictionType articleRestrictionType = article.restrictionType();
            Events.send(articleRestrictionType.eventCategory(),
                    articleRestrictionType.eventLabelImpressionAction(),
                    override);
        }
    }

    /**
     * Refreshes action bar's text.  Note there is also a blue "Mark journal read"
     * button in the action bar.
     */
    void refreshActionBarText() {
        TextView actionbarTextView = (TextView) findViewById(R.id.actionbar_center_textview);
        // While the journal has unread items, the title becomes a tap target that marks all issues
        // read. Accessibility is switched on only then, so screen readers announce it only while
        // it can be tapped.
        int unreadCountForJournal = BookshelfManager.get().unreads().unreadCountForJournal(this.chosenJournalId());

        if (unreadCountForJournal > 0) {
            setActionBarText(R.string.mark_journal_read);
            actionbarTextView.setTextColor(getResources().getColor(R.color.electric_blue_light));
            actionbarTextView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            actionbarTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TocController.get().actions().markAllIssuesRead();
                }
            });
        }
        else {
            setActionBarText("Table of Contents");
            actionbarTextView.setTextColor(mOriginalActionBarTextColor);
            actionbarTextView.setOnClickListener(null);
            actionbarTextView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        }
    }

    /**
     * Performs inherited OnResume behavior and then refreshes list contents.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Only the page matching the current controller state is refreshed.
        refreshListContentsForPages(TocControllerState.ISSUE_LIST, TocControllerState.ISSUE_ARTICLE_LIST);
    }

    private void initHeader() {
        ImageView imageView = (ImageView) findViewById(R.id.journal_cover_image);
        JournalCoverImageUtils.loadCoverAsynchronously(imageView, currentJournal().getCoverImageUrl(), false);
        TextView titleView = (TextView) findViewById(R.id.journal_title_view);
        titleView.setText(currentJournal().title());
    }

    private void initFilterButtons() {
        // Filter buttons are found by enum ordinal. The order of TocControllerState must match the
        // order of children in filter_button_holder and the pager's pages. ADDING_TO_BOOKSHELF has
        // no button.
        for (final TocControllerState ithState : TocControllerState.values()) {
            if (ithState != TocControllerState.ADDING_TO_BOOKSHELF) {
                getIthFilterButton(ithState.ordinal()).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TocController.get().actions().chooseState(ithState);
                    }
                });
            }
        }
    }

    /** Sets up the pager for the activity. */
    private ViewPager setUpPager() {
        return AndroidViewUtils.setUpPager(getViewPager(), new TocPagerAdapter(this), 2);
    }

    /**
     * Highlights the filter button for the current state of the {@link TocController}
     * and updates the title of the article list tab.
     */
    private void refreshFilterButtonHolder() {
        final TocController controller = TocController.get();
        final TocControllerState currentState = (TocControllerState) controller.state().enumState;

        for (TocControllerState ithState : TocControllerState.values()) {
            if (ithState != TocControllerState.ADDING_TO_BOOKSHELF) {
                final ViewGroup button = getIthFilterButton(ithState.ordinal());
                final View image = button.findViewById(R.id.search_filter_paging_indicator);
                final TextView textView = (TextView) button.findViewById(R.id.toc_tab_button_text);

                if (ithState == currentState) {   // if current state, boldify and change background color to difference shade of grey
                    image.setVisibility(View.VISIBLE);
                    button.setBackgroundColor(getResources().getColor(R.color.light_grey_background__selected));
                    textView.setTypeface(null, Typeface.BOLD);
                }
                else {
                    image.setVisibility(View.INVISIBLE);
                    button.setBackgroundColor(getResources().getColor(R.color.light_grey_background));
                    textView.setTypeface(null, Typeface.NORMAL);
                }

                // The article tab title comes from the chosen issue. Issue.NULL counts as no
                // issue, and the title then falls back to error or loading depending on the issue
                // fetcher.
                if (ithState == TocControllerState.ISSUE_ARTICLE_LIST) {
                    //the article list title should always show the "nice" name of the Issue from the Issue List
                    Issue sourceIssue = controller.chosenIssue();

                    if (sourceIssue != null && sourceIssue != Issue.NULL) {
                        textView.setText(sourceIssue.getIssueTitleForTabDisplay());
                    }
                    else if (LibraryController.get().listOfIssuesFetcher().isInErrorState()) {
                        textView.setText(R.string.error);
                    }
                    else {
                        textView.setText(R.string.loading);
                    }
                }
            }
        }
    }

    /**
     * Gets tab button.
     *
     * @param tabNumber the number of the tab to retrieve
     * @return          the tab
     */
    private ViewGroup getIthFilterButton(int tabNumber) {
        // The child index equals the state's ordinal; no bounds check is made here.
        return (ViewGroup) filterButtonHolder().getChildAt(tabNumber);
    }

    /**
     * Gets button holder.
     */
    private ViewGroup filterButtonHolder() {
        return (ViewGroup) findViewById(R.id.filter_button_holder);
    }

    /**
     * Gets the pager.
     */
    private ViewPager getViewPager() {
        return (ViewPager) findViewById(R.id.tab_view_pager);
    }

    /**
     * Convenience method to get the current journal.
     *
     * @return the chosen journal
     */
    private JournalSubset currentJournal() {
        return TocController.get().chosenJournal();
    }

    /** Convenience method to get the id of the current journal. */
    public JournalId chosenJournalId() { return LibraryController.get().chosenJournalId(); }

    /**
     * Stops listening to TOC and Bookshelf, and then performs inherited onDestroy behavior.
     */
    @Override
    protected void onDestroy() {
        // Unregisters everything registered in onCreate, so the singletons stop calling back into
        // a destroyed activity.
        TocController.get().setUpdateListener(null);
        BookshelfManager.get().endUiVisit(mBookshelfListener);
        CollectionManager.get().endUiVisit(mCollectionListener);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.add_remove_my_bookshelf_actionbar_item) {
            addOrRemoveJournalOrPromptLogin();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns {@code true} if the user is authed.
     */
    boolean isUserAuthenticated() {
        return BzApp.get().getBzAuthManager().isUserBzAuthed();
    }

    /**
     * If a user is authenticated, adds or removes journal. If the user is unauthed,
     * shows the account required dialog.
     */
    private void addOrRemoveJournalOrPromptLogin() {
        // If the journal is null, something bad happened and they can't really interact with
        // the "add" button anyhow.
        JournalSubset journal = TocController.get().chosenJournal();
        // With no chosen journal the tap does nothing.
        if (journal != null) {
            if (!isUserAuthenticated()) {
                final boolean whenUnauthed = true;
                final Callback<BzAuthSignInStep> callback =
                        new Callback<BzAuthSignInStep>() {
                            @Override
                            public void onSuccess(BzAuthSignInStep whatJustHappened) {
                                // Only a completed initial pull continues the add; other sign-in
                                // steps are ignored, so the bookshelf reflects the signed-in
                                // account before the add.
                                if (whatJustHappened == BzAuthSignInStep.INITIAL_PULL_COMPLETE) {
                                    TocController.get().actions().sendAddJournalEvent("Add_To_My_Bookshelf_When_Logged_Out");
                                    addOrRemoveJournalToOrFromBookshelfWhenItsLoaded(whenUnauthed);
                                }
                            }

                            @Override
                            public void onFailure(Throwable throwable) {
                                Logger.e(throwable);
                            }
                        };

                CollectionDialogs.showAccountRequiredDialog(this, R.string.bz_account_required_dialog_message, callback);
            }
            else {
                final boolean whenAuthed = false;
                addOrRemoveJournalToOrFromBookshelfWhenItsLoaded(whenAuthed);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu must be stored before the update, since updateMyBookshelfAddRemoveButton
        // returns early while it is null.
        mMenu = AndroidViewUtils.inflateOptionsMenu(TocActivity.this, menu, R.menu.menu_activity_issue);
        updateMyBookshelfAddRemoveButton();
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Updates whether the Add Remove button in the action bar should represent
     * Add or Remove
     */
    public void updateMyBookshelfAddRemoveButton() {
        if (mMenu == null) return; //mMenu is set in onCreateOptionsMenu

        MenuItem addRemoveJournalMenuItem = mMenu.findItem(R.id.add_remove_my_bookshelf_actionbar_item);
        addRemoveJournalMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Until the bookshelf has loaded, the item shows Add whether or not the user is signed in.
        if (BookshelfManager.get().isBookshelfLoaded()) {
            JournalId journalId = chosenJournalId();

            if (!BookshelfManager.get().bookshelf().hasJournal(journalId)) {
                AndroidViewUtils.setMenuItemTitle(addRemoveJournalMenuItem, R.string.add_to_my_bookshelf);
                addRemoveJournalMenuItem.setIcon(R.drawable.add_to_my_bookshelf);
            }
            else {
                AndroidViewUtils.setMenuItemTitle(addRemoveJournalMenuItem, R.string.remove_from_my_bookshelf);
                addRemoveJournalMenuItem.setIcon(R.drawable.remove_from_my_bookshelf);
            }
        }
        else if (LibraryController.get().isInBzAuthedState()) {
            AndroidViewUtils.setMenuItemTitle(addRemoveJournalMenuItem, R.string.add_to_my_bookshelf);
            addRemoveJournalMenuItem.setIcon(R.drawable.add_to_my_bookshelf);
        }
        else {
            AndroidViewUtils.setMenuItemTitle(addRemoveJournalMenuItem, R.string.add_to_my_bookshelf);
            addRemoveJournalMenuItem.setIcon(R.drawable.add_to_my_bookshelf);
        }
    }

    /** Creates listener for collections. */
    private CollectionManager.Listener newCollectionManagerListener() {
        return new AbstractViewCollectionListener() {
            // Item-level changes do nothing here; only list changes, collection changes and
            // sign-out refresh the article page.
            private void onSomethingChangedAtItemLevel() {
            }

            @Override
            public void hideSpinner() { }

            @Override
            public void onCollectionListChanged(String[] collectionIds) {
                refreshListContentsForPages(TocControllerState.ISSUE_ARTICLE_LIST);
            }

            @Override
            public void onCollectionChanged(String collectionId, WhatChanged whatChanged,
                    CollectionItemHash[] itemHashes) {
                refreshListContentsForPages(TocControllerState.ISSUE_ARTICLE_LIST);
            }

            @Override
            public void onCollectionItemChanged(String collectionId,
                    CollectionItemHash itemHash) {
                onSomethingChangedAtItemLevel();
            }

            /**
             * Refresh anything that the user might be displaying on
             * sign out that might include collection items.
             */
            @Override
            public void onSignOut() {
                refreshListContentsForPages(TocControllerState.ISSUE_ARTICLE_LIST);
            }
        };
    }

    /**
     * Creates listener for bookshelf.
     *
     * @return  the listener
     */
    private BookshelfManager.ViewListener newBookshelfListener() {
        return new AbstractBookshelfViewListener() {
            @Override
            public void onUpdate(WhatWasUpdated whatWasUpdated) {
                // A bookshelf-only update touches just the menu item. Other updates refresh the
                // title and lists only when they affect unread counts.
                if (whatWasUpdated == WhatWasUpdated.JUST_THE_BOOKSHELF) {
                    updateMyBookshelfAddRemoveButton();
                }
                else {
                    if (whatWasUpdated.affectsUnreads()) {
                        refreshActionBarText();
                        refreshListContentsForPages(TocControllerState.ISSUE_LIST, TocControllerState.ISSUE_ARTICLE_LIST);
                    }
                }
            }
        };
    }

    /**
     * Pages other than the current state are skipped. A page that has not been created yet comes
     * back null and is skipped too.
     */
    private void refreshListContentsForPages(TocControllerState... pagesToChange) {
        final TocControllerState state = (TocControllerState) TocController.get().state().enumState;

        for (TocControllerState lookPage : pagesToChange) {
            if (state == lookPage) {
                TocPageView pageView = (TocPageView) AndroidViewUtils.getPageOrNull(getViewPager(), lookPage.ordinal());

                if (pageView != null) {
                    pageView.onListContentsChanged();
                }
            }
        }
    }

    /**
     * Adds this journal to the bookshelf, if said bookshelf has loaded.  otherwise, waits
     * until it loads and adds it.
     *
     * @param fromAddWhenUserWasNotBzAuthed is {@code true} if the user was not authed and has
     *                                      realized the alert dialog; is {@code false} otherwise
     */
    private void addOrRemoveJournalToOrFromBookshelfWhenItsLoaded(final boolean fromAddWhenUserWasNotBzAuthed) {
        // When the bookshelf is not loaded yet, the action is queued and runs once loading
        // finishes.
        if (BookshelfManager.get().isBookshelfLoaded()) {
            addOrRemoveJournalToOrFromBookshelf(fromAddWhenUserWasNotBzAuthed);
        }
        else {
            BookshelfManager.get().addBookshelfLoadListener(new Runnable() {
                @Override
                public void run() {
                    addOrRemoveJournalToOrFromBookshelf(fromAddWhenUserWasNotBzAuthed);
                }
            });
        }
    }

    /**
     * If the user is authed, adds or removes journal from bookshelf.
     *
     * @param fromAddWhenUserWasNotBzAuthed is {@code true} if and only if
     *                                      the user was unauthed when they tapped the add
     *                                      button.
     */
    private void addOrRemoveJournalToOrFromBookshelf(final boolean fromAddWhenUserWasNotBzAuthed) {
        // Checked again because this may run later from the load listener, after sign-out or
        // before loading; it returns without any message.
        if (!isUserAuthenticated() || !BookshelfManager.get().isBookshelfLoaded()) {
            return;
        }

        final Bookshelf bookshelf = BookshelfManager.get().bookshelf();
        final JournalSubset journal = TocController.get().chosenJournal();

        // When the journal is already on the shelf after the signed-out add flow, a toast replaces
        // the remove prompt, because the user asked to add.
        if (bookshelf.hasJournal(journal.typedId())) {
            if (fromAddWhenUserWasNotBzAuthed) {
                BzApp.get().showShortToastMessage(R.string.save_to_bookshelf_already_on_bookshelf_toast);
            }
            else {
                MyBookshelfDialogs.showRemoveJournalAreYouSure(this, journal,
                        new DialogUtils.DialogCallback() {
                            @Override
                            public void onOperationCompleted() {
                                // These callbacks can arrive while the activity is not resumed;
                                // the menu is updated only while it is resumed, but the toast is
                                // always shown.
                                if (isActivityResumed()) {
                                    updateMyBookshelfAddRemoveButton();
                                }

                                BzApp.get().showShortToastMessage(R.string.toast_publication_removed);
                            }
                        });
            }
        }
        else if (bookshelf.addJournal(BookshelfJournal.newInstanceFromFullJournal(TocController.get().chosenJournal()))) {
            if (isActivityResumed()) {
                updateMyBookshelfAddRemoveButton();
            }

            TocController.get().actions().sendAddJournalEvent("Add_Journal_to_MyBookshelf");
            TocController.get().actions().onJournalAddedToBookshelf();
        }
        else if (bookshelf.isFull()) {
            BzApp.get().showShortToastMessage(R.string.toast_publication_bookshelf_full);
            TocController.get().actions().sendAddJournalEvent("Journal_Add_But_Full_Bookshelf");
        }
        else {
            BzApp.get().showShortToastMessage(R.string.toast_publication_not_added);
        }
    }

    /**
     * Refreshes UI in response to toc state change.
     */
    public void onTocStateChange(ControllerState<TocControllerState> oldState, ControllerState<TocControllerState> newState) {
        // Tab buttons are refreshed on every state change, but the page moves only when the enum
        // state itself changes.
        refreshFilterButtonHolder();

        if (oldState.enumState != newState.enumState) {
            goToPageForTocState(newState, PageChangeMode.ANIMATED);
        }
    }

    /**
     * Refreshes a list pager's contents.
     * @param state the state
     * @return whether the page was found
     */
    private boolean refreshListContents(TocControllerState state) {
        final int index = state.ordinal();
        ViewPager viewPager = getViewPager();
        TocPageView pageView = (TocPageView) AndroidViewUtils.getPageOrNull(viewPager, index);

        if (pageView != null) {
            pageView.onListContentsChanged();
            return true;
        }
        return false;
    }

    /**
     * Goes to the specified page given the state provided.
     * @param state the state
     * @param mode  the requested page change mode
     */
    private void goToPageForTocState(ControllerState<TocControllerState> state, PageChangeMode mode) {
        // The page index equals the state's ordinal.
        final int newPageIndex = state.enumState.ordinal();
        ViewPager viewPager = getViewPager();
        final int oldPageIndex = viewPager.getCurrentItem();

        // Tell the old and new views when they're being selected.
        if (newPageIndex != oldPageIndex) {
            TocPageView oldPageView = (TocPageView) AndroidViewUtils.getPageOrNull(viewPager, oldPageIndex);

            if (oldPageView != null) {
                oldPageView.onPageChange(false);
            }

            TocPageView newPageview = (TocPageView) AndroidViewUtils.getPageOrNull(viewPager, newPageIndex);

            if (newPageview != null) {
                newPageview.onPageChange(true);
            }

            AndroidViewUtils.goToPage(viewPager, newPageIndex, mode);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handed to the library controller; the default finish is never called here.
        LibraryController.get().actions().back();
    }
}
