/*
 * Base activity that keeps lifecycle flags (created, resumed, stopped), records whether an
 * activity class is being created for the first time, and routes view lookup, content and the
 * action bar through a lazily created AppCompatDelegate. Subclasses either call onCreate, which
 * always runs the shared setup, or onCreateWithControllerStartedElseForwardToEntryPoint, which
 * first redirects to EntryPointActivity while the library controller has not started. A global
 * layout listener guesses whether the soft keyboard is open and notifies subclass hooks. Back
 * presses, including the action-bar up button, move the task to the background instead of
 * finishing by default.
 */
package com.dorvotro.view.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.FragmentActivity;

import com.dorvotro.R;
import com.dorvotro.app.BzApp;
import com.dorvotro.controller.ControllerState;
import com.dorvotro.controller.LibraryController;
import com.dorvotro.controller.LibraryControllerState;
import com.dorvotro.utils.AndroidViewUtils;
import com.dorvotro.utils.Logger;
import com.dorvotro.utils.NoopAppCompatCallback;
import com.dorvotro.view.chooselibrary.ChooseLibraryActivity;
import com.dorvotro.view.widgets.HasSubviews;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

/**
 * Base class for primary activity type in the app.
 *
 */
public abstract class BaseActivity extends FragmentActivity implements LoadStateListener, HasSubviews {

  // -------------------------------------------------------------------------------------------------------------------------------------
  // Static Class Members
  // -------------------------------------------------------------------------------------------------------------------------------------
  private static final String BUNDLE_KEY__ALREADY_CREATED = "BaseActivity.alreadyCreated";
  /**
   * This is used to determine if "this" activity has already been created at least once.
   */
  private static final Set<String> sAlreadyCreatedTable = new HashSet<String>();

  // -------------------------------------------------------------------------------------------------------------------------------------
  // Private Data Members
  // -------------------------------------------------------------------------------------------------------------------------------------
  private boolean mIsCreated = false;
  /**
   * Stays false until onStop or onDestroy sets it; onStart clears it again.
   */
  private boolean mIsStopped;
  private boolean mIsResumed = false;
  /**
   * Computed in updateCreatedFromScratchFlag; true only when neither the static table nor the
   * saved bundle shows an earlier creation of this class.
   */
  private boolean mCreatedFromScratch = true;
  private AppCompatDelegate mAppCompatDelegate;
  private boolean mKeyboardOpened;

  // -------------------------------------------------------------------------------------------------------------------------------------
  // Protected Methods
  // -------------------------------------------------------------------------------------------------------------------------------------
  protected boolean createdFromScratch() {
    return mCreatedFromScratch;
  }

  @Override
  public void onStart() {
    mIsStopped = false;
    super.onStart();
  }

  @Override
  public void onStop() {
    mIsStopped = true;
    super.onStop();
  }

  protected boolean isActivityResumed() {
    return mIsResumed;
  }

  @Override
  protected void onResume() {
    super.onResume();
    mIsResumed = true;
  }

  @Override
  protected void onPause() {
    super.onPause();
    mIsResumed = false;
  }

  public boolean isStopped() {
    // An activity that is finishing also counts as stopped, even before onStop runs.
    return mIsStopped || isFinishing();
  }

  private void createAppCompatDelegateIfNeeded() {
    // Called both from onCreatePrivate and on demand, so the delegate exists even if a view or
    // action-bar call arrives before onCreate.
    if (mAppCompatDelegate == null) mAppCompatDelegate = AppCompatDelegate.create(this, new NoopAppCompatCallback());
  }

  // -------------------------------------------------------------------------------------------------------------------------------------
  // Construction logic
  // -------------------------------------------------------------------------------------------------------------------------------------

  private void updateCreatedFromScratchFlag(Bundle bundle) {
    // The key is the simple class name, so every instance of one activity class shares a single
    // entry, and classes with the same simple name in different packages share it too.
    String key = getClass().getSimpleName();
    boolean alreadyCreated = sAlreadyCreatedTable.contains(key); // must be checked BEFORE adding item to set
    // Worked cases: first launch has an empty table and a null bundle, giving true; a second
    // instance of the same class finds the key, giving false; after process recreation the table
    // is empty but the saved bundle has the flag, also giving false.
    boolean inBundle = (bundle != null && bundle.containsKey(BUNDLE_KEY__ALREADY_CREATED) && bundle.getBoolean(BUNDLE_KEY__ALREADY_CREATED));
    if (!alreadyCreated && !inBundle) {
      mCreatedFromScratch = true;
    } else {
      mCreatedFromScratch = false;
    }
    // Adding happens after the check so this instance sees the table as it was before it; repeated
    // adds of the same key have no effect in a Set.
    sAlreadyCreatedTable.add(key);
  }

  public static void clearAlreadyCreatedTable() {
    // After clearing, the next creation of each class counts as from scratch again unless its
    // bundle says otherwise.
    sAlreadyCreatedTable.clear();
  }

  public boolean isActivityCreated() {
    return mIsCreated;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Runs the shared setup without checking the controller; subclasses that need the controller
    // running use the method below instead.
    onCreatePrivate(savedInstanceState);
  }

  protected boolean onCreateWithControllerStartedElseForwardToEntryPoint(Bundle savedInstanceState) {
    ControllerState controllerState = LibraryController.get().state();
    if (controllerState.enumState == LibraryControllerState.NOT_STARTED && !(this instanceof EntryPointActivity) && !BzApp.get()
        .isRunningUnitTests()) {
      // Android requires super.onCreate on every path, or the framework throws
      // SuperNotCalledException; here it is the only setup done before forwarding.
      super.onCreate(savedInstanceState); // MUST let super class know that we called onCreate()
      Intent intent = new Intent(this, EntryPointActivity.class);

      startActivity(intent);
      finish();
      // Returning false tells the subclass to skip its own setup; onCreatePrivate did not run, so
      // mIsCreated stays false and the created-from-scratch table is not updated.
      return false;
    } else {
      onCreatePrivate(savedInstanceState);
      return true;
    }
  }

  private void onCreatePrivate(Bundle savedInstanceState) {
    mIsCreated = true;
    createAppCompatDelegateIfNeeded();
    // Must run before super.onCreate replaces nothing in the bundle; it sees the caller's bundle,
    // including null in unit tests before the empty one is substituted below.
    updateCreatedFromScratchFlag(savedInstanceState);

    // disable hardware menu key option - device specific
    try {
      ViewConfiguration config = ViewConfiguration.get(this);
      // Reflection forces ViewConfiguration's permanent-menu-key field to false so the framework
      // treats the device as having no hardware menu key; any failure, such as a missing field or
      // denied access, is only logged.
      Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
      if (menuKeyField != null) {
        menuKeyField.setAccessible(true);
        menuKeyField.setBoolean(config, false);
      }
    } catch (Throwable throwable) {
      Logger.e(throwable);
    }

    initSoftKeyboardListener();

    // Provide a non-null bundle in unit tests
    if (BzApp.get().isRunningUnitTests() && savedInstanceState == null) {
      // Only the bundle passed to super.onCreate changes; the created-from-scratch flag was
      // already computed from the original null.
      savedInstanceState = new Bundle();
    }

    super.onCreate(savedInstanceState);
    // The app is told about the activity only after the framework's onCreate has completed.
    BzApp.get().onActivityCreated(this);
  }

  private void initSoftKeyboardListener() {
    final View activityRootView = getWindow().getDecorView().getRootView();
    activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        Rect rct = new Rect();
        activityRootView.getWindowVisibleDisplayFrame(rct);

        int screenHeight = activityRootView.getRootView().getHeight();
        // Worked example: a root height of 2000 px with a visible frame ending at 1200 gives a
        // difference of 800, above the 300 px threshold (15%), so the keyboard counts as open.
        int heightDifference = screenHeight - rct.bottom;

        // This runs on every global layout pass, so the open or closed hook can fire many times in
        // a row with the same state.
        if (heightDifference > screenHeight * 0.15) {
          // if more than 15% of the screen, it's probably a keyboard ;-)
          mKeyboardOpened = true;
          onKeyboardOpened();
        } else {
          mKeyboardOpened = false;
          onKeyboardClosed();
        }
      }
    });
  }

  protected void onKeyboardOpened() {
    // default sub-class implementation
  }

  protected void onKeyboardClosed() {
    // default sub-class implementation
  }

  public boolean isKeyboardOpened() {
    return mKeyboardOpened;
  }

  /**
   * Null subject or message become empty strings before being put in the intent.
   */
  public void sendEmail(String subject, String message) {
    if (subject == null) {
      subject = "";
    }
    if (message == null) {
      message = "";
    }
    Intent intent = new Intent(Intent.ACTION_SEND);
    // The message/rfc822 type limits the chooser to apps that accept email content.
    intent.setType("message/rfc822");
    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
    intent.putExtra(Intent.EXTRA_TEXT, message);
    try {
      startActivity(Intent.createChooser(intent, "Send mail..."));
    } catch (ActivityNotFoundException ex) {
      // When no app can handle the chooser, a toast is shown instead of letting the exception
      // escape.
      BzApp.get().showLongToastMessage(R.string.toast_no_email_clients);
    }
  }

  public BzApp application() {
    return BzApp.get();
  }

  @Override
  protected void onDestroy() {
    mIsStopped = true;
    // Clearing mIsCreated here means isActivityCreated reports false once destruction starts.
    mIsCreated = false;
    super.onDestroy();
  }

  // -------------------------------------------------------------------------------------------------------------------------------------
  // Saving/Restoring State methods
  // -------------------------------------------------------------------------------------------------------------------------------------
  @Override
  protected void onSaveInstanceState(Bundle bundle) {
    // Read back by updateCreatedFromScratchFlag on recreation, so a restored activity is not
    // treated as fresh even when the static table was lost with the process.
    bundle.putBoolean(BUNDLE_KEY__ALREADY_CREATED, true);
    super.onSaveInstanceState(bundle);
  }

  // -------------------------------------------------------------------------------------------------------------------------------------
  // Public Methods
  // -------------------------------------------------------------------------------------------------------------------------------------

  @Override
  public void onBackPressed() {
    // The activity is not finished; the whole task goes to the background, and subclasses override
    // this for in-app back navigation.
    backgroundApp();
  }

  public void backgroundApp() {
    moveTaskToBack(true);
  }

  // -------------------------------------------------------------------------------------------------------------------------------------
  // Static Methods
  // -------------------------------------------------------------------------------------------------------------------------------------

  protected static Intent newOpenedFromNotificationIntent(Activity activity, Class<? extends Activity> activityClass) {
    Intent intent = new Intent(activity, activityClass);
    // Copies the OPENED_FROM_NOTIFICATION extra from the current intent, defaulting to false, so
    // the flag survives a hop between activities.
    boolean openedFromNotification = activity.getIntent().getBooleanExtra("OPENED_FROM_NOTIFICATION", false);
    intent.putExtra("OPENED_FROM_NOTIFICATION", openedFromNotification);

    return intent;
  }

  public static void forwardOpenedNotificationToNextActivity(Activity fromActivity, Class<? extends Activity> toActivityClass) {
    Intent intent = newOpenedFromNotificationIntent(fromActivity, toActivityClass);
    fromActivity.startActivity(intent);
    // The source activity finishes so it is not left in the back stack behind the target.
    fromActivity.finish();
  }

  // -------------------------------------------------------------------------------------------------------------------------------------
  // ActionBar-related methods
  // -------------------------------------------------------------------------------------------------------------------------------------

  private AppCompatDelegate appCompatDelegate() {
    if (mAppCompatDelegate == null) createAppCompatDelegateIfNeeded();
    return mAppCompatDelegate;
  }

  @SuppressWarnings("unchecked")
  public <T extends View> T findViewById(int id) { // This overrides Activity's method to look up views through the AppCompat delegate
    // The cast is unchecked, so asking for the wrong view type fails with ClassCastException at
    // the caller's assignment, not here.
    return (T) appCompatDelegate().findViewById(id);
  }

  public void setContentView(int layoutResID) { // This overrides Activity's method to set content through the AppCompat delegate
    appCompatDelegate().setContentView(layoutResID);
  }

  protected void initActionBar(int textId) {
    initActionBar(getString(textId));
  }

  protected void initActionBar(String initialText) {
    // The top-left back arrow starts hidden for ChooseLibraryActivity and FiveTabActivity and
    // visible for all other subclasses.
    boolean showBackButton = showTopLeftBackButtonInitially();
    ActionBar actionBar = appCompatDelegate().getSupportActionBar();
    // setActionBarText looks for actionbar_center_textview inside this custom view, so text can
    // only be set after this step.
    actionBar.setCustomView(getLayoutInflater().inflate(R.layout.action_bar_with_center_title, null),
        new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    actionBar.setDisplayShowCustomEnabled(true);
    actionBar.setDisplayShowTitleEnabled(false);
    actionBar.setDisplayHomeAsUpEnabled(showBackButton);
    actionBar.setIcon(R.color.transparent);
    actionBar.setHomeButtonEnabled(false);

    setBackButtonArrow();
    setActionBarText(initialText);
  }

  public void setBackButtonArrow() {
    getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_arrow__ios_style);
  }

  private boolean showTopLeftBackButtonInitially() {
    return !(this instanceof ChooseLibraryActivity) && !(this instanceof FiveTabActivity);
  }

  public void setActionBarText(int textId) {
    setActionBarText(getString(textId));
  }

  public void setActionBarText(String text) {
    ActionBar actionBar = getSupportActionBar();
    // Before initActionBar has set a custom view, this is a no-op; otherwise it also makes the
    // action bar visible again.
    if (actionBar.getCustomView() != null) {
      showActionBar();
      TextView textView = (TextView) actionBar.getCustomView().findViewById(R.id.actionbar_center_textview);
      textView.setText(text);
      actionBar.getCustomView().invalidate();
    }
  }

  public void hideActionBar() {
    getSupportActionBar().hide();
  }

  public void showActionBar() {
    getSupportActionBar().show();
  }

  public ActionBar getSupportActionBar() {
    return appCompatDelegate().getSupportActionBar();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // The action-bar up button behaves exactly like the hardware back key.
        onBackPressed();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  public void showLoadingModal(final int textId) {
    AndroidViewUtils.showLoadingModalForHasSubviews(this, textId);
  }

  public void showLoadingModalError(int textId) {
    AndroidViewUtils.showLoadingModalErrorForHasSubviews(this, textId, new Runnable() {
      public void run() {
        LibraryController.get().actions().reloadAnyFailedFetchers();
      }
    });
  }

  protected void hideLoadingModal() {
    AndroidViewUtils.hideLoadingModalForHasSubviews(this);
  }

  @Override
  public Context getContext() {
    // HasSubviews callers get the activity itself as their Context.
    return this;
  }

  @Override
  public void onLoadStateChange(ControllerState<?> controllerState) {
    // empty implementation in case a stub implementation isn't implemented by a subclass.
  }
}
