/*
 * Launcher activity that shows a status screen and starts the app. On the normal path it picks the
 * launch mode from the intent. If the library controller has not started, it runs the sunset
 * check, injects the returned feature flags and starts the controller. Otherwise it hands the
 * current controller state to the shared activity-switching helper. Load-state callbacks then
 * drive the status text, an IP-range dialog for that specific access-token error, and a retryable
 * error modal for other failures. In unit tests, or when opened because of a state change, only
 * the layout is set up.
 */
package com.dorvotro.view.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.widget.TextView;

import com.dorvotro.R;
import com.dorvotro.app.BzApp;
import com.dorvotro.app.Events;
import com.dorvotro.app.FeatureFlag;
import com.dorvotro.controller.AppLaunchMode;
import com.dorvotro.controller.ControllerState;
import com.dorvotro.controller.DefaultLibraryControllerInjections;
import com.dorvotro.controller.LibraryController;
import com.dorvotro.controller.LibraryControllerActions;
import com.dorvotro.controller.LibraryControllerState;
import com.dorvotro.controller.LoadState;
import com.dorvotro.models.core.library.ChosenLibrary;
import com.dorvotro.models.v2api.errors.V2ApiAccessTokenRequestError;
import com.dorvotro.utils.AndroidViewUtils;
import com.dorvotro.utils.PojoUtils;
import com.dorvotro.utils.RunnableWithArg;
import com.dorvotro.utils.Threading;
import com.dorvotro.utils.versioning.EasySunsetter;
import com.dorvotro.view.dialog.DialogUtils;

/**
 * This is the activity that acts as the entry point of the app and forwards the app to the activity that should appear first.
 */
public class EntryPointActivity extends BaseActivity {
  public static final String INTENT_PARAM__OPENED_FROM_NOTIFICATION = "OPENED_FROM_NOTIFICATION";
  public static final String INTENT_PARAM__OPENED_DUE_TO_STATE_CHANGE = "OPENED_DUE_TO_STATE_CHANGE";

  // -------------------------------------------------------------------------------------------------------------------------------------
  // BaseActivity overrides
  // -------------------------------------------------------------------------------------------------------------------------------------
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // This goes to BaseActivity.onCreate, which runs the shared setup directly with no redirect to
    // this same activity.
    super.onCreate(savedInstanceState);
    setContentView(R.layout.entry_point_activity);

    if (FeatureFlag.PAUSE_AT_APP_STARTUP_FOR_DEBUGGER_ATTACHMENT.isEnabled() &&
        LibraryController.get().state().enumState == LibraryControllerState.NOT_STARTED) {
      // Placeholder text shown while the debugger pause flag delays controller startup.
      statusText().setText("Waiting on controller startup...");
    }

    getSupportActionBar().hide();
    // A permit-all StrictMode thread policy means violations on this thread, the main thread in
    // onCreate, are no longer flagged.
    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
    StrictMode.setThreadPolicy(policy);

    // When either condition holds, the controller is not touched here and the screen just waits
    // for load-state callbacks.
    if (!BzApp.get().isRunningUnitTests() && !getIntent().getBooleanExtra(INTENT_PARAM__OPENED_DUE_TO_STATE_CHANGE, false)) {
      onCreateForNormalAppFlow();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  // -------------------------------------------------------------------------------------------------------------------------------------
  // Private Methods
  // -------------------------------------------------------------------------------------------------------------------------------------
  private void onCreateForCrawlTesting() {
    // The class is loaded by name at run time; if it is absent, the failure is logged and the
    // process exits with status 1.
    final String CrawlTestingActivityClassName = "com.dorvotro.view.crawling.testing.CrawlTestingActivity";
    try {
      Class<?> crawlerTestingActivityClass = getClassLoader().loadClass(CrawlTestingActivityClassName);
      Intent intent = new Intent(this, crawlerTestingActivityClass);
      // All extras of the launching intent are forwarded to the crawl-testing activity.
      intent.putExtras(getIntent());
      startActivity(intent);
      finish();
    } catch (ClassNotFoundException exception) {
      Log.e("CrawlTesting", "CrawlTestingFailed");
      Log.e("CrawlTesting", "Error=" + exception);
      PojoUtils.systemExit(1);
    }
  }

  private void onCreateForNormalAppFlow() {
    ControllerState controllerState = LibraryController.get().state();
    final AppLaunchMode launchMode;
    if (getIntent().getBooleanExtra(INTENT_PARAM__OPENED_FROM_NOTIFICATION, false)) {
      launchMode = AppLaunchMode.OPENED_FROM_NOTIFICATION;
      // A tap on an unreads notification is recorded as an analytics event before startup.
      Events.send(Events.CAT__UNREADS_NOTIFICATIONS, Events.ACTION__UNREADS_NOTIFICATION_TAPPED);
    } else {
      launchMode = AppLaunchMode.OPENED_NORMALLY;
    }

    if (controllerState.enumState == LibraryControllerState.NOT_STARTED) {
      if (FeatureFlag.PAUSE_AT_APP_STARTUP_FOR_DEBUGGER_ATTACHMENT.isEnabled()) {
        Threading.postToMainDelayed(new Runnable() {
          @Override
          public void run() {
            checkForSunsetThenStartTheApp(launchMode);
          }
        }, 5000);
      } else {
        checkForSunsetThenStartTheApp(launchMode);
      }
    } else {
      // The controller is already running, so a NOT_STARTED state is built and passed with the
      // current state to handleChangeToNewActivityIfNeeded, which decides which activity to show.
      ControllerState newState =
          new ControllerState<LibraryControllerState>(LibraryControllerState.NOT_STARTED, LoadState.NOT_STARTED);
      DefaultLibraryControllerInjections.handleChangeToNewActivityIfNeeded(this, newState, controllerState);
    }
  }

  private void checkForSunsetThenStartTheApp(final AppLaunchMode launchMode) {
    EasySunsetter.checkForSunsetInForeground(this, new RunnableWithArg<String[]> () {
      @Override
      public void run(String[] featureFlags) {
        // Flags from the CMS are injected before the controller starts, so startup already sees
        // them.
        FeatureFlag.injectFeatureFlagsFromCms(featureFlags);
        LibraryController.get().actions().startForNormalApp(launchMode);
      }
    });
  }

  @Override
  public void onLoadStateChange(ControllerState controllerState) {
    if (controllerState.loadState == LoadState.LOADING) {
      // A new load attempt clears any earlier error modal before the status text is refreshed.
      hideLoadingModal();
      refreshStatusText();
    } else if (controllerState.loadState == LoadState.LOAD_FAILED) {
      if (controllerState.hasError()) {
        if (controllerState.error instanceof V2ApiAccessTokenRequestError) {
          final V2ApiAccessTokenRequestError vpnCheckError = (V2ApiAccessTokenRequestError)(controllerState.error);
          // Only the IP range variant gets a dialog: the positive button retries the failed
          // fetchers, and the negative button exits to the library list.
          if (vpnCheckError.type() == V2ApiAccessTokenRequestError.Type.IP_RANGE_ERROR) {
            Runnable goBackToListCallback = new Runnable() {
              @Override
              public void run() {
                // onBackPressed here is BaseActivity's, which moves the task to the background.
                onBackPressed();
              }
            };
            String errorMessage = AndroidViewUtils.getIpRangeErrorMessage(this, vpnCheckError.ipAddressWithRangeCheck());
            DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                  LibraryController.get().actions().reloadAnyFailedFetchers();
                } else {
                  LibraryController.get().actions().exitLibrary(LibraryControllerActions.LibraryExitMode.TO_LIBRARY_LIST);
                }
              }
            };

            int negativeButtonText = R.string.choose_different_library;
            int positiveButtonText = R.string.test_proxy_retry;
            DialogUtils.showSimpleDialog(this,
                getString(R.string.vpn_needed_for_journal_title),
                errorMessage,
                negativeButtonText,
                positiveButtonText,
                clickHandler,
                goBackToListCallback);
            // The loading modal is hidden so the dialog is the only error UI on screen.
            hideLoadingModal();
          } else {
            // Every other failure, with or without an error object, shows the shared modal whose
            // retry reloads failed fetchers.
            showLoadingModalError(R.string.problem_communicating_with_server);
          }
        } else {
          showLoadingModalError(R.string.problem_communicating_with_server);
        }
      } else {
        showLoadingModalError(R.string.problem_communicating_with_server);
      }
    } else {
      // Any other load state, such as loaded or not started, simply removes the modal.
      hideLoadingModal();
    }
  }

  private TextView statusText() {
    return (TextView)findViewById(R.id.status_text);
  }

  private void refreshStatusText() {
    LibraryController controller = LibraryController.get();
    ControllerState controllerState = controller.state();
    // The text changes only in the library loading screen state while loading; otherwise the
    // current text is kept.
    if (controllerState.enumState == LibraryControllerState.LIBRARY_LOADING_SCREEN &&
        controllerState.loadState == LoadState.LOADING) {
      ChosenLibrary chosenLibrary = controller.chosenLibrary();
      // With no access token yet and a library that forces auth at the front door, the VPN check
      // message replaces the generic loading text.
      if (controller.v2ApiAccessToken().isEmpty() && chosenLibrary.forceAuthAtFrontDoor) {
        statusText().setText(R.string.vpn_check_loading_message);
      } else {
        statusText().setText(R.string.loading);
      }
    }
  }

  public void onRefresh() {
    // A refresh just re-evaluates the status text from the controller's current state.
    refreshStatusText();
  }
}
