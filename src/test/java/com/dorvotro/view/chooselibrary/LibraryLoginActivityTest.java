package com.dorvotro.view.chooselibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dorvotro.R;
import com.dorvotro.app.ApiStandInApp;
import com.dorvotro.app.BzApp;
import com.dorvotro.app.WebViewBrowser;
import com.dorvotro.controller.FiveTabController;
import com.dorvotro.controller.FiveTabControllerState;
import com.dorvotro.controller.LibraryController;
import com.dorvotro.controller.LibraryControllerState;
import com.dorvotro.utils.PojoUtils;
import com.dorvotro.view.activities.EntryPointActivity;
import com.dorvotro.view.activities.EntryPointActivityTest;
import com.dorvotro.view.activities.FiveTabActivity;
import com.dorvotro.view.dialog.AuthRelatedWebViewDialog;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class LibraryLoginActivityTest {

    /** Chooses the open access library on the library list and signs up on its login screen. */
    @Test
    public void theOpenAccessLibraryAsksForARoleBeforeItSignsUp() throws Exception {
        LibraryLoginActivity login = loginScreenAfter(chooser -> {
            chooser.findViewById(R.id.choose_library_oa_drawer_handle).performClick();
            chooser.findViewById(R.id.choose_library_use_oa_button).performClick();
        });

        View content = login.findViewById(R.id.content_holder);
        String[] answers = {"Test Reader", "reader@example.com", "Test University"};
        for (int i = 0; i < answers.length; i++) {
            LibraryAuthViewUtils.getNthInputField(content, i).setText(answers[i]);
        }
        // the role buttons come right after the last field
        ViewGroup inner = login.findViewById(R.id.content_holder_inner);
        View roles = (View) login.findViewById(R.id.fragment_open_access_student_button).getParent();
        assertEquals(inner.indexOfChild(login.findViewById(R.id.auth_input_3)) + 1, inner.indexOfChild(roles));

        login.findViewById(R.id.auth_button_2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(login.getString(R.string.please_choose_an_occupation), ShadowToast.getTextOfLatestToast());

        login.findViewById(R.id.fragment_open_access_student_button).performClick();
        login.findViewById(R.id.auth_button_2).performClick();
        ApiStandInApp.waitForLibraryState(LibraryControllerState.FIVE_TAB_SCREEN);
    }

    /** The open access login screen, handed its loaded state a second time, keeps one set of role buttons. */
    @Test
    public void theOpenAccessLoginScreenKeepsOneSetOfRoleButtonsWhenItsStateComesAgain() throws Exception {
        LibraryLoginActivity login = loginScreenAfter(chooser -> {
            chooser.findViewById(R.id.choose_library_oa_drawer_handle).performClick();
            chooser.findViewById(R.id.choose_library_use_oa_button).performClick();
        });
        login.onLoadStateChange(LibraryController.get().state());

        ViewGroup inner = login.findViewById(R.id.content_holder_inner);
        int roleSets = 0;
        for (int i = 0; i < inner.getChildCount(); i++) {
            if (inner.getChildAt(i).findViewById(R.id.fragment_open_access_student_button) != null) {
                roleSets++;
            }
        }
        assertEquals(1, roleSets);
    }

    /**
     * The library that signs its readers in at the front door and pairs its members (201, from inside
     * its network): the entry screen that follows its login screen shows the sign-in page; a user who
     * is no member enters unpaired, Pair now with a member's sign-in pairs the app, and the session
     * ends after the library's session length.
     */
    @Test
    public void theBpsLibrarySignsInAtItsFrontDoorPairsAMemberAndEndsTheSession() throws Exception {
        LibraryLoginActivity login = loginScreenAfter(chooser ->
                LibraryController.get().actions().chooseLibraryFromList(LibraryController.get().libraryList().getOptionById(201)));

        login.findViewById(R.id.auth_button_2).performClick();
        ApiStandInApp.waitUntil("the sign-in state", () -> LibraryController.get().state().enumState == LibraryControllerState.MODAL__BZ_SIGN_IN_POPUP);
        final EntryPointActivity entry = Robolectric.buildActivity(EntryPointActivity.class, shadowOf(BzApp.get()).getNextStartedActivity()).setup().get();
        signInOnThePopUp(entry, "email=second.reader@example.org&password=second-pass");
        ApiStandInApp.waitForLibraryState(LibraryControllerState.FIVE_TAB_SCREEN);
        assertFalse(BzApp.get().getBzAuthManager().getCurrentUser().isBpsActive());

        final FiveTabActivity tabs = Robolectric.buildActivity(FiveTabActivity.class, shadowOf(BzApp.get()).getNextStartedActivity()).setup().get();
        FiveTabController.get().actions().chooseTab(FiveTabControllerState.SETTINGS);
        LibraryController.get().actions().showBzLoginPopUp();
        signInOnThePopUp(tabs, "email=reader@example.org&password=reader-pass");
        ApiStandInApp.waitUntil("the pairing", () -> BzApp.get().getBzAuthManager().getCurrentUser().isBpsActive());

        // Past the library's session length (28800 s), coming back to the foreground asks for the sign-in again.
        PojoUtils.bumpSystemTimeForTests(28801000L);
        try {
            LibraryController.get().actions().onAppForegrounded();
            ApiStandInApp.waitUntil("the sign-in again", () -> LibraryController.get().state().enumState == LibraryControllerState.MODAL__BZ_SIGN_IN_POPUP);
        } finally {
            PojoUtils.bumpSystemTimeForTests(-28801000L);
        }
    }

    /** Starts the app, chooses a library on its list, and accepts the privacy policy on the login screen that opens. */
    private static LibraryLoginActivity loginScreenAfter(Consumer<ChooseLibraryActivity> choose) throws Exception {
        // Android creates the manifest's content providers at start; Robolectric leaves that to tests.
        Robolectric.setupContentProvider(PicassoProvider.class);
        ChooseLibraryActivity chooser = EntryPointActivityTest.startApp(ApiStandInApp.startServer());
        ApiStandInApp.waitForLibraryState(LibraryControllerState.CHOOSE_LIBRARY_SCREEN);
        choose.accept(chooser);

        LibraryLoginActivity login = Robolectric.buildActivity(LibraryLoginActivity.class, shadowOf(BzApp.get()).getNextStartedActivity()).setup().get();
        ApiStandInApp.waitForLibraryState(LibraryControllerState.LIBRARY_LOGIN_SCREEN);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return login;
    }

    private static void signInOnThePopUp(Activity activity, String fields) throws Exception {
        ApiStandInApp.waitUntil("the sign-in page", () -> activity.getFragmentManager().findFragmentByTag("authWebView") != null);
        final WebView page = ((AuthRelatedWebViewDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("authWebView")).getDialog()).getWebView();
        WebViewBrowser.browseUntil("the sign-in page", () -> WebViewBrowser.pageUrl(page) != null);
        WebViewBrowser.submitForm(page, fields);
    }
}
