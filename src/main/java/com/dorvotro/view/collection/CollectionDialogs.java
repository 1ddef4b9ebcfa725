/*
 * Builds and shows the collection dialogs: a form to create or rename a collection, notices, a
 * delete confirmation, an account-required prompt and a multi-select picker for adding items to
 * collections. Adding items starts at showAddItemsToCollectionsOrErrorDialog, which checks sign-in
 * first. Once sign-in reports INITIAL_PULL_COMPLETE, a quick save (empty source id) goes straight
 * to the general collection through tryToAutoAddItems, and other adds open the picker. The picker
 * registers a CollectionManager listener before it is shown and unregisters it on dismiss, so its
 * list refreshes while shallow collections are still loading. Creations, renames and adds each
 * send an analytics event under "MyArticles".
 */
package com.dorvotro.view.collection;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.dorvotro.R;
import com.dorvotro.app.BzApp;
import com.dorvotro.app.Events;
import com.dorvotro.controller.LibraryController;
import com.dorvotro.models.analytics.AnalyticsDimension;
import com.dorvotro.models.analytics.AnalyticsDimensionOverride;
import com.dorvotro.models.auth.BzAuthSignInStep;
import com.dorvotro.models.collection.AbstractCollection;
import com.dorvotro.models.collection.CollectionItem;
import com.dorvotro.models.collection.CollectionItemHash;
import com.dorvotro.models.collection.CollectionManager;
import com.dorvotro.models.collection.ShallowCollection;
import com.dorvotro.models.core.journal.Article;
import com.dorvotro.utils.AndroidViewUtils;
import com.dorvotro.utils.Callback;
import com.dorvotro.utils.Logger;
import com.dorvotro.utils.RunnableWithArg;
import com.dorvotro.utils.Threading;
import com.dorvotro.utils.ids.BzidUtils;
import com.dorvotro.view.activities.BaseActivity;
import com.dorvotro.view.dialog.DialogUtils;
import com.google.common.collect.Sets;

import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableBoolean;

/**
 * Only static members and a private constructor, so the class is a namespace of dialog helpers
 * that also reaches the DialogUtils helpers it extends.
 */
public final class CollectionDialogs extends DialogUtils{

    private CollectionDialogs() {}

    /**
     * Passing a real collection puts the shared form into edit mode, so the name field is
     * prefilled and saving renames instead of creating.
     */
    public static void showEditCollectionDialog(BaseActivity activity, AbstractCollection collection){
        showNewOrEditCollectionDialog(activity, collection);
    }

    /**
     * Shows a modal dialog with a form for the user to name a new collection,
     * or an error dialog if the maximum number of collections is reached.
     *
     */
    public static void showNewCollectionOrErrorDialog(BaseActivity activity) {
        // The limit is checked before the form is inflated, so the user is never asked for a name
        // that could not be saved.
        if (CollectionManager.get().areCollectionsMaxedOut()){
            showMaxCollectionsReachedDialog(activity);
        } else {
            // The NULL sentinel selects create mode; its description is still read when saving and
            // is passed to the new collection.
            showNewOrEditCollectionDialog(activity, ShallowCollection.NULL);
        }
    }

    private static void showMaxCollectionsReachedDialog(Activity activity){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.max_collections_reached_dialog_title);
        builder.setMessage(R.string.max_collections_reached_dialog_message);
        builder.setNeutralButton(R.string.dialog_ok_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                di.dismiss();
            }
        });
        showDialogSafely(builder);
    }


    /**
     * Replaces every existing filter on the field with a single LengthFilter, so typed or pasted
     * text longer than maxLength is cut off.
     */
    private static void setEditTextMaxLength(EditText text, int maxLength){
        text.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(maxLength)
        });
    }

    /**
     * The positive button gets an empty listener here only so that it exists; the real validation
     * is attached to the button after the dialog is shown, which lets an empty name keep the
     * dialog open instead of closing it.
     */
    private static void showNewOrEditCollectionDialog(final BaseActivity activity, final AbstractCollection collectionToEdit) {
        final boolean collectionIsNull = AbstractCollection.isNull(collectionToEdit);
        final int titleRes = collectionIsNull ? R.string.new_collection : R.string.edit_collection;
        final int positiveButtonRes = collectionIsNull ? R.string.new_collection_create : R.string.save_collection;
        View view = activity.getLayoutInflater().inflate(R.layout.new_collection_dialog, null);
        final EditText nameTextField = ((EditText) view.findViewById(R.id.collection_name_placeholder));

        // Create mode starts blank; edit mode shows the current name for the user to change.
        nameTextField.setText(collectionIsNull ? "" : collectionToEdit.getName());

        CollectionManager mngr = CollectionManager.get();
        // The input cap follows the manager's metadata string limit, so a saved name cannot exceed
        // what the manager accepts.
        setEditTextMaxLength(nameTextField, mngr.appDelegate().maxMetadataStringLength());
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(titleRes)
        .setView(view)
        .setCancelable(false)
        .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        }).
        setPositiveButton(positiveButtonRes, new DialogInterface.OnClickListener() {
                    // Left empty on purpose: the click handler attached in onShow replaces this
                    // listener and decides when the dialog closes.
                    public void onClick(DialogInterface dialog, int id) {

                    }
        });
        // This runnable repeats the validate-and-save steps of the onShow handler below; a change
        // to one path needs the same change in the other.
        showDialogWithTextInputsSafely(activity, builder, new RunnableWithArg<AlertDialog>() {
            @Override
            public void run(AlertDialog dialog) {
                String enteredName = nameTextField.getText().toString();
                String existingDescription = collectionToEdit.getDescription();

                // Only a zero-length name is rejected; a name made only of spaces, such as two
                // spaces with length 2, passes and is saved.
                if(enteredName.length() == 0) {
                    BzApp.get().showLongToastMessage(R.string.collection_must_be_given_a_name);
                } else {
                    if (collectionIsNull) {
                        CollectionManager.get().addNewCollectionDueToUserAction(enteredName, existingDescription);
                        fireCollectionRelatedAnalyticsEvent("CreateCollection");
                    } else {
                        CollectionManager mngr = CollectionManager.get();
                        mngr.updateCollectionNameAndDescription(collectionToEdit.getDocumentId(), enteredName, existingDescription);
                        fireCollectionRelatedAnalyticsEvent("RenameCollection");
                    }

                    dialog.dismiss();
                }
            }
        });

        // If creation yields null, no listeners are attached and nothing more is shown by this
        // method.
        final AlertDialog alertDialog = createDialogSafely(builder);

        if (alertDialog != null) {
            Window window = alertDialog.getWindow();
            // Requests the soft keyboard together with the dialog, so the name can be typed at
            // once.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            // The button is replaced in onShow because AlertDialog's getButton returns the button
            // only once the dialog is shown.
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() { //This allows the dialog to remain open after the input check in the RunnableWithArg fails.
                        @Override
                        public void onClick(View view) {
                            String enteredName = nameTextField.getText().toString();
                            String existingDescription = collectionToEdit.getDescription();

                            if (enteredName.length() == 0) {
                                BzApp.get().showLongToastMessage(R.string.collection_must_be_given_a_name);
                            } else {
                                if (collectionIsNull) {
                                    CollectionManager mngr = CollectionManager.get();
                                    mngr.addNewCollectionDueToUserAction(enteredName, existingDescription);
                                    fireCollectionRelatedAnalyticsEvent("CreateCollection");
                                } else {
                                    CollectionManager mngr = CollectionManager.get();
                                    mngr.updateCollectionNameAndDescription(collectionToEdit.getDocumentId(), enteredName, existingDescription);
                                    fireCollectionRelatedAnalyticsEvent("RenameCollection");
                                }

                                // Closes only after a save; on an empty name the toast appears and
                                // the form stays open with its text.
                                alertDialog.dismiss();
                            }
                        }
                    });
                }
            });
            // On dismiss, the keyboard is hidden from whatever view then has focus in the
            // activity, after a 100 ms delay on the main thread; if no view has focus, nothing is
            // hidden.
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    Threading.postToMainDelayed(new Runnable() {
                        @Override
                        public void run() {
                            View view = activity.getCurrentFocus();
                            if (view != null) {
                                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            }
                        }
                    }, 100);
                }
            });
            showDialogSafely(alertDialog);
        }
    }

    /**
     * Not cancelable: Cancel just closes it, while Continue closes it and opens the login pop-up
     * with the caller's callback, which then receives the sign-in steps.
     */
    public static void showAccountRequiredDialog(BaseActivity activity, int messageRes, final Callback<BzAuthSignInStep> callback){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.bz_account_required_dialog_title)
                .setMessage(messageRes)
                .setCancelable(false)
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).
                setPositiveButton(R.string.bz_account_required_dialog_continue, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        LibraryController.get().actions().showBzLoginPopUp(callback);
                    }
                });
        showDialogSafely(builder);
    }

    /**
     * Wraps the one article into a single-item set and goes through the overload with an empty
     * source id, which marks the add as a quick save.
     */
    public static void showAddArticleToCollectionsOrErrorDialog(BaseActivity activity, Article article, DialogUtils.DialogCallback callback, String analyticsActionName, CollectionItemMoveMode mode) {
        Set<CollectionItem> items = Sets.newHashSet(CollectionItem.newInstanceFromArticle(article, ""));
        showAddItemsToCollectionsOrErrorDialog(activity, items, callback, analyticsActionName, mode);
    }

    private static void showAddItemsToCollectionsOrErrorDialog(BaseActivity activity, Set<CollectionItem> items, DialogUtils.DialogCallback callback, String analyticsActionName, CollectionItemMoveMode mode) {
        // An empty sourceDocumentId is what the sign-in callback below reads as a quick save.
        showAddItemsToCollectionsOrErrorDialog(activity, "", items, callback, analyticsActionName, mode);
    }

    public static void showAddItemsToCollectionsOrErrorDialog(final BaseActivity activity, final String sourceDocumentId, final Set<CollectionItem> items, final DialogUtils.DialogCallback callback, final String analyticsActionName, final CollectionItemMoveMode mode) {

        // Signed-out users see the account prompt first; the add runs only from its callback after
        // sign-in.
        if (!BzApp.get().getBzAuthManager().isUserBzAuthed()) {
            showAccountRequiredDialog(activity, R.string.bz_account_required_for_add_to_collections, new Callback<BzAuthSignInStep>() {
                @Override
                public void onSuccess(BzAuthSignInStep newStep) {
                    // Only INITIAL_PULL_COMPLETE acts; every other step reported to this callback
                    // is ignored, so earlier steps add nothing.
                    if (newStep == BzAuthSignInStep.INITIAL_PULL_COMPLETE) {
                        if (StringUtils.isEmpty(sourceDocumentId)) { //A quick save event.
                            final CollectionManager mngr = CollectionManager.get();
                            // If shallow collections have not loaded yet, the general collection
                            // cannot be looked up, so the add waits for the load listener;
                            // otherwise it runs now.
                            if (mngr.shallowCollectionsNotYetLoaded()) {
                                mngr.addShallowCollectionLoadListener(new Runnable() {
                                    @Override
                                    public void run() {
                                        tryToAutoAddItems(activity, mngr, items, callback, mode);
                                    }
                                });
                            }
                            else {
                                tryToAutoAddItems(activity, mngr, items, callback, mode);
                            }
                        }
                        else {
                            // An add that has a source collection skips the auto-add and opens the
                            // picker straight after sign-in.
                            showAddToCollectionsDialog(activity, sourceDocumentId, items, callback, analyticsActionName, mode);
                        }
                    }
                }

                @Override
                public void onFailure(Throwable e) {
                    // On sign-in failure the error is logged and the caller's callback is never
                    // called.
                    Logger.e(e);
                }
            });
        }
        else {
            showAddToCollectionsDialog(activity, sourceDocumentId, items, callback, analyticsActionName, mode);
        }
    }

    /**
     * Quick-saves into the general collection only if it exists and accepts the whole set; it
     * sends one quick-save event per item and calls the callback once. Otherwise the picker opens
     * with a fixed analytics action name.
     */
    private static void tryToAutoAddItems(BaseActivity activity, CollectionManager collectionMngr, Set<CollectionItem> items, DialogUtils.DialogCallback callback, CollectionItemMoveMode mode) {
        final AbstractCollection general = collectionMngr.getGeneralCollection();
        if (AbstractCollection.isNotNull(general) && general.canAddAll(items)) {
            general.addItems(items);
            for (CollectionItem item : items){
                fireQuickSaveEvent(item);
            }
            callback.onOperationCompleted();
        }
        else { //Show the collection selection dialog.
            // The empty source id means the first toast check in showErrorToastsIfNeeded compares
            // the sole collection's id with "".
            showAddToCollectionsDialog(activity, "", items, callback, "ArticleQuickSaveToSpecificCollection", mode);
        }
    }

    /**
     * Single-button notice; nothing is changed when it is closed.
     */
    public static void showCannotDeleteOriginalCollectionDialog(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.cannot_delete_original_collection_dialog_title);
        builder.setMessage(R.string.cannot_delete_original_collection_dialog_message);
        builder.setNeutralButton(R.string.dialog_ok_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                di.dismiss();
            }
        });
        showDialogSafely(builder);
    }

    /**
     * Only Delete calls the callback, after closing the dialog; the deleting itself is left to
     * that callback, and Cancel only closes.
     */
    public static void showDeleteAreYouSureDialog(final BaseActivity activity, int messageRes, final DialogUtils.DialogCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.are_you_sure_dialog_title);
        builder.setMessage(messageRes);
        builder.setPositiveButton(R.string.collection_action__delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                di.dismiss();
                callback.onOperationCompleted();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                di.dismiss();
            }
        });
        showDialogSafely(builder);
    }

    /**
     * Builds the collection picker; its Done handler applies the checked set and, in add/remove
     * mode, also removes the items from unchecked collections. The list reloads through a
     * CollectionManager listener that lives as long as the dialog.
     */
    private static void showAddToCollectionsDialog(final BaseActivity activity, final String sourceDocumentId, final Set<CollectionItem> itemsToAdd, final DialogUtils.DialogCallback callback, final String analyticsActionName, final CollectionItemMoveMode moveMode) {
        final CollectionManager collectionMngr = CollectionManager.get();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View dialogLayoutView = activity.getLayoutInflater().inflate(R.layout.collection_dialog_list, null);
        final ListView listView = (ListView) dialogLayoutView.findViewById(R.id.collection_list);
        final ListOfCollectionsForDialogAdapter listAdapter = new ListOfCollectionsForDialogAdapter(activity, itemsToAdd, moveMode);
        // In add/remove mode, each collection that already holds every item starts checked, so the
        // list shows current membership; add-only mode starts with nothing checked.
        if (moveMode == CollectionItemMoveMode.CAN_BOTH_ADD_AND_REMOVE_TO_FROM_ANY_COLLECTION) {
            for (AbstractCollection col : collectionMngr) {
                if (col.containsAllItems(itemsToAdd)) {
                    listAdapter.preselectCollection(col.getDocumentId());
                }
            }
        }
        listView.setDividerHeight(0);
        listView.setAdapter(listAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                AbstractCollection listItem = listAdapter.getItem(position);
                String collectionId = listItem.getDocumentId();
                CheckBox cb = (CheckBox) view.findViewById(R.id.collection_checkbox);
                // Toggles by reading the clicked row's checkbox and passing its inverse, so a tap
                // anywhere on the row flips it.
                listAdapter.setCollectionSelected(cb, collectionId, !cb.isChecked());
            }
        });

        builder.setPositiveButton(R.string.save_to_collections_dialog_done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Set<String> selectedColIds = listAdapter.selectedCollections();
                CollectionManager collectionManager = CollectionManager.get();
                //Remove from unselected collections.
                if (moveMode == CollectionItemMoveMode.CAN_BOTH_ADD_AND_REMOVE_TO_FROM_ANY_COLLECTION) {
                    for (AbstractCollection col : collectionManager) {
                        if (!selectedColIds.contains(col.getDocumentId())) {
                            for (CollectionItem item : itemsToAdd) {
                                if (col.containsItem(item)) {
                                    col.removeItem(item.getHash());
                                }
                            }
                        }
                    }
                }

                //Add to selected collections.
                if (selectedColIds.size() > 0) {
                    for (String colId : selectedColIds) {
                        boolean couldNotAdd = false;
                        AbstractCollection collection = collectionMngr.getCollectionById(colId);
                        if (AbstractCollection.isNotNull(collection)) {
                            // The capacity check only decides whether a toast is shown for this
                            // collection; addItems is called either way, and a toast can appear
                            // once per collection that fails the check.
                            couldNotAdd = !collection.canAddAll(itemsToAdd);
                            collection.addItems(itemsToAdd);
                            for (CollectionItem item : itemsToAdd){
                                fireArticleRelatedAnalyticsEvent(item, analyticsActionName);
                            }
                        }

                        if (couldNotAdd) {
                            BzApp.get().showLongToastMessage(R.string.could_not_add_all_to_every_collection);
                        }
                    }

                    // The callback runs once, after all checked collections have been processed.
                    callback.onOperationCompleted();
                }

                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setView(dialogLayoutView);

        // The loading spinner is shown with wrapped height by default; it is hidden right away
        // when collections are already loaded, otherwise by the listener's hideSpinner.
        View redSpinner = dialogLayoutView.findViewById(R.id.loading_modal_id);
        ViewGroup.LayoutParams params = redSpinner.getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        redSpinner.setLayoutParams(params);
        AndroidViewUtils.showLoadingModal(redSpinner, activity.getString(R.string.loading_collections));

        // While loading, the error toasts and the single-collection auto-check wait for the
        // listener, which uses this flag on the first list change.
        boolean autoSelectSoleCheckbox = false;
        if (collectionMngr.shallowCollectionsNotYetLoaded()){
            autoSelectSoleCheckbox = true;
        }
        else {
            redSpinner.setVisibility(View.GONE);
            showErrorToastsIfNeeded(activity, sourceDocumentId, itemsToAdd);
            selectCheckboxIfOnlyOneCollection(collectionMngr, listAdapter);
        }
        listAdapter.onUiUpdateNeeded();

        final AlertDialog alertDialog = createDialogSafely(builder);
        // The adapter receives the dialog before the null check, so it can receive null.
        listAdapter.setDialog(alertDialog);
        if (alertDialog != null) {
            // The listener's lifetime follows the dialog: the UI visit starts just before showing
            // and ends in the dismiss listener, so the manager stops calling it once the dialog is
            // gone.
            final CollectionManager.Listener collectionMngrListener = newCollectionManagerListener(activity, alertDialog, listView, sourceDocumentId, itemsToAdd, autoSelectSoleCheckbox);
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    collectionMngr.endUiVisit(collectionMngrListener);
                }
            });
            collectionMngr.startUiVisitForAllShallowCollections(collectionMngrListener);
            showDialogSafely(alertDialog);
            // Called after showing because the positive button only exists once the dialog is
            // shown.
            listAdapter.updatePositiveButton();
        }
    }

    /**
     * With exactly one collection, it checks the row by the general collection's id and passes no
     * checkbox view.
     */
    private static void selectCheckboxIfOnlyOneCollection(CollectionManager collectionMngr, AbstractListOfCollectionsAdapter listAdapter) {
        if (collectionMngr.getCollectionCount() == 1) {
            listAdapter.setCollectionSelected(null, AbstractCollection.COUCH_GENERAL_COLLECTION_ID, true);
        }
    }

    /**
     * Shows at most one toast, in order: the only collection is the source itself, every
     * collection is full, or the items are already in every collection, with plural wording when
     * more than one item is being added.
     */
    private static void showErrorToastsIfNeeded(final BaseActivity activity, final String sourceDocumentId, final Set<CollectionItem> itemsToAdd) {
        final CollectionManager collectionMngr = CollectionManager.get();
        if (collectionMngr.getCollectionCount() == 1 && collectionMngr.getCollectionByIndex(0).getDocumentId().equals(sourceDocumentId)) {
            BzApp.get().showLongToastMessage(R.string.no_target_collection_dialog_message);
        }
        else if (collectionMngr.areCollectionItemsMaxedOut()) {
            BzApp.get().showLongToastMessage(R.string.save_to_collections_all_full_dialog_message);
        }
        else if (collectionMngr.hasItemsInAllCollections(itemsToAdd)){
            if (itemsToAdd.size()>1) {
                BzApp.get().showLongToastMessage(R.string.save_to_collections_in_all_dialog_message_gt1);
            }
            else {
                BzApp.get().showLongToastMessage(R.string.save_to_collections_in_all_dialog_message);
            }
        }
    }

    private static CollectionManager.Listener newCollectionManagerListener(final BaseActivity activity, final AlertDialog alertDialog, final ListView listView, final String sourceDocumentId, final Set<CollectionItem> itemsToAdd, final boolean autoSelectCheckboxIfOnlyOneCollection) {
        // A MutableBoolean lets the anonymous listener flip a flag that is captured as final, so
        // the auto-check is tried only on the first list change.
        final MutableBoolean alreadyTriedToAutoSelectSoleCheckbox = new MutableBoolean(false);
        CollectionManager.Listener collectionMngrListener = new AbstractViewCollectionListener() {
            // The adapter is read from the ListView on each call instead of being captured.
            private AbstractListOfCollectionsAdapter listAdapter(){
                return (AbstractListOfCollectionsAdapter) listView.getAdapter();
            }

            @Override
            public void onCollectionListChanged(String[] documentIds) {
                if (alreadyTriedToAutoSelectSoleCheckbox.isFalse() && autoSelectCheckboxIfOnlyOneCollection){
                    selectCheckboxIfOnlyOneCollection(CollectionManager.get(), listAdapter());
                }
                alreadyTriedToAutoSelectSoleCheckbox.setValue(true);
                listAdapter().onUiUpdateNeeded();
            }

            @Override
            public void onCollectionChanged(String documentId, WhatChanged whatChanged, CollectionItemHash[] changedHashes) {
                listAdapter().onUiUpdateNeeded();
            }

            // Per-item changes need no redraw of this list, so they are ignored.
            @Override
            public void onCollectionItemChanged(String docId, CollectionItemHash changedHash) {
            }

            @Override
            public void hideSpinner() {
                // Looked up through the dialog and null-checked, so a layout without the spinner
                // skips the hiding.
                View redSpinner = alertDialog.findViewById(R.id.loading_modal_id);
                if (redSpinner != null) {
                    redSpinner.setVisibility(View.GONE);
                }

                listAdapter().onUiUpdateNeeded();
                // The same toast checks as the already-loaded path, run only once loading has
                // finished.
                showErrorToastsIfNeeded(activity, sourceDocumentId, itemsToAdd);
            }

            @Override
            public void onSignOut() {
                // Signing out closes the picker, since its collections belong to the signed-in
                // account.
                dismissDialogSafely(alertDialog);
            }
        };
        return collectionMngrListener;
    }

    public static void fireQuickSaveEvent(CollectionItem item) {
        fireArticleRelatedAnalyticsEvent(item, "ArticleQuickSave");
    }

    /**
     * An empty action name sends nothing. The item id is parsed for the event value; for
     * individual-article actions whose article is a subset, the ARTICLE_ID dimension is overridden
     * with the article's raw typed id, and otherwise no overrides are sent.
     */
    public static void fireArticleRelatedAnalyticsEvent(CollectionItem item, String analyticsActionName) {
        if (StringUtils.isNotEmpty(analyticsActionName)) {
            int id = BzidUtils.parse(item.getId());

            String journal = item.getJournalName();
            Article article = item.getArticle();
            AnalyticsDimensionOverride[] dimOverrides = new AnalyticsDimensionOverride[0];
            if (Events.isActionForIndividualArticle(analyticsActionName)) {
                if (article != null && article != Article.NULL) {
                    if (article.isSubset()) {
                        dimOverrides = new AnalyticsDimensionOverride[] {
                                new AnalyticsDimensionOverride(AnalyticsDimension.ARTICLE_ID, article.typedId().raw())
                        };
                    }
                }
            }
            Events.send("MyArticles", analyticsActionName, journal, id, dimOverrides);
        }
    }

    /**
     * Collection events carry only the category and action, with no journal label or numeric
     * value.
     */
    public static void fireCollectionRelatedAnalyticsEvent(String analyticsActionName) {
        Events.send("MyArticles", analyticsActionName);
    }
}
