/*
 * User-facing actions for the five-tab screen. Each one checks where the app is before changing
 * anything and logs an illegal action otherwise. The guards nest: credential updates require the
 * settings tab, which in turn requires a loaded five-tab library screen.
 */
package com.dorvotro.controller;

import com.dorvotro.models.core.library.Library;
import com.dorvotro.models.core.library.LibraryAuthCredentials;
import com.dorvotro.models.v2api.V2ApiModelFetching;

public class FiveTabControllerActions extends AbstractControllerActions<FiveTabController> {

    //--------------------------------------------------------------
    // Controller Communication API
    //--------------------------------------------------------------

    FiveTabControllerActions( FiveTabController fiveTabController ) {
	super(fiveTabController);
    }

    void start(AppLaunchMode mode) {
	FiveTabControllerState initialTabState;
	// Any mode other than OPENED_NORMALLY starts on the bookshelf tab.
	if (mode == AppLaunchMode.OPENED_NORMALLY) {
	    initialTabState = FiveTabControllerState.DEFAULT;
	} else {
	    initialTabState = FiveTabControllerState.MY_BOOKSHELF;
	}

	// Starts the refresh with a callback that does nothing; the tab selection does not wait for
	// it.
	V2ApiModelFetching.refreshEmailNotificationStatusIfAuthed(new Runnable() { public void run() {} });
	mController.setEnumState(initialTabState);
	// setEnumState does not notify, so this fire delivers the new tab to listeners.
	mController.fireStateChange();
    }

    //------------------------------------------------------
    // Close and Open Tabs
    //------------------------------------------------------

    public void chooseTab( FiveTabControllerState selectedState ) {
	// Checks only the parent's screen, not its load state, unlike runIfOnFiveTabScreen.
	if ( mController.parentController().state().enumState == LibraryControllerState.FIVE_TAB_SCREEN ) {
	    if ( mController.state().enumState != selectedState ) {
		mController.setEnumState( selectedState );
		mController.fireStateChange();
	    } else {
		// Tab is already selected
		onIllegalAction();
	    }
	} else {
	    // Not on the five tab screen
	    onIllegalAction();
	}
    }

    public void updateLibraryCredentials( final LibraryAuthCredentials libraryAuthCredentials ) {
	runIfOnSettingsTab(new Runnable() { public void run() {
		Library library = mController.parentController().library();
		if ( library.requiresAtLeastOneCredentialStoredLocally() ) {
		    // Credentials are saved only when the library needs a locally stored credential and
		    // these credentials are valid for it; otherwise nothing is saved.
		    if ( libraryAuthCredentials.validForNonOpenAccessAuth( library ) ) {
			mController.parentController().setAuthCredentialsInMemoryAndDisk( libraryAuthCredentials );
		    } else {
			// Valid usage, illegal action
			onIllegalAction();
		    }
		} else {
		    // Evil state
		    onIllegalAction();
		}
	    }
	});
    }

    void runIfOnSettingsTab( final Runnable runnable ) {
	runIfOnFiveTabScreen(new Runnable() { public void run() {
		if ( mController.state().enumState == FiveTabControllerState.SETTINGS ) {
		    runnable.run();
		} else {
		    onIllegalAction();
		}
	    }
	});
    }

    void runIfOnFiveTabScreen( Runnable runnable ) {
	if ( libraryController().isInLoadedStateBzAuthedOrNot( LibraryControllerState.FIVE_TAB_SCREEN ) ) {
	    runnable.run();
	} else {
	    // Illegal action	    
	    onIllegalAction();
	}
    }

    private LibraryController libraryController() { return LibraryController.get(); }
}
