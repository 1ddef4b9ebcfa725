/*
 * Robolectric tests that drive the settings tab of FiveTabActivity through its controllers and
 * views. openSupportPage switches the five-tab controller to SETTINGS and waits for that state,
 * then clicks the support row on the pager's first page and waits until the pager shows page 1;
 * both tests start from there. The second test also changes the email notification rate through
 * the picker and notice dialogs, then checks the row's subtitle.
 */
package com.dorvotro.view.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.dorvotro.R;
import com.dorvotro.app.ApiStandInApp;
import com.dorvotro.app.BzApp;
import com.dorvotro.controller.FiveTabController;
import com.dorvotro.controller.FiveTabControllerState;
import com.dorvotro.controller.SettingsControllerState;
import com.dorvotro.models.v2api.EmailNotificationRate;
import com.dorvotro.utils.AndroidViewUtils;
import com.dorvotro.view.activities.FiveTabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = BzApp.class)
public class SettingsTabSubviewTest {

    /**
     * Assumes the page at this position exists: if getPageOrNull gives null, the findViewById call
     * throws NullPointerException instead of failing an assertion.
     */
    static ViewGroup buttonsOfPage(ViewPager pager, int position) {
        final SettingsPage page = AndroidViewUtils.getPageOrNull(pager, position);
        return page.findViewById(R.id.settings_button_holder);
    }

    /**
     * Returns the first child, in layout order, whose list_button_text label has exactly the given
     * text. Children without that label are skipped, and null means no match. contentEquals
     * compares the characters of whatever CharSequence the label holds, so a styled label still
     * matches a plain String.
     */
    static View rowWithText(ViewGroup holder, String text) {
        for (int i = 0; i < holder.getChildCount(); i++) {
            final TextView label = holder.getChildAt(i).findViewById(R.id.list_button_text);
            if (label != null && text.contentEquals(label.getText())) {
                return holder.getChildAt(i);
            }
        }
        return null;
    }

    /** Opens the settings tab and, from its main page, the support page. */
    private static ViewPager openSupportPage(ActivityController<FiveTabActivity> controller) {
        // chooseTab is not taken to have finished when it returns: the next line waits until the
        // controller reports SETTINGS before the view is read.
        FiveTabController.get().actions().chooseTab(FiveTabControllerState.SETTINGS);
        ApiStandInApp.waitUntil("settings tab", () -> FiveTabController.get().state().enumState == FiveTabControllerState.SETTINGS);

        final SettingsTabSubview tab = (SettingsTabSubview) controller.get().getTabSubviewOrNull(FiveTabControllerState.SETTINGS);
        final ViewPager pager = tab.findViewById(R.id.tab_view_pager);
        // The label comes from the same string id the page uses for SUPPORT, so the test keeps
        // working if that text changes.
        final String support = controller.get().getString(SettingsPage.getStringIdForSettingsSubstate(SettingsControllerState.SUPPORT));
        final View supportRow = rowWithText(buttonsOfPage(pager, 0), support);
        assertTrue(supportRow != null);

        supportRow.performClick();
        ApiStandInApp.waitUntil("support page", () -> pager.getCurrentItem() == 1);
        return pager;
    }

    @Test
    public void settingsTabShowsItsMainPageAndOpensASubpage() throws Exception {
        ApiStandInApp.enterOpenAccessLibrary();
        final ActivityController<FiveTabActivity> controller = Robolectric.buildActivity(FiveTabActivity.class).setup();
        final ViewPager pager = openSupportPage(controller);
        final SettingsPage supportPage = AndroidViewUtils.getPageOrNull(pager, 1);
        assertEquals(SettingsControllerState.SUPPORT, supportPage.state());
        assertTrue(buttonsOfPage(pager, 1).getChildCount() > 0);
        controller.pause().stop().destroy();
    }

    @Test
    public void aSavedEmailRateShowsUnderTheRowsTitle() throws Exception {
        ApiStandInApp.signInAsReader();
        ApiStandInApp.enterOpenAccessLibrary();
        final ActivityController<FiveTabActivity> controller = Robolectric.buildActivity(FiveTabActivity.class).setup();
        final String title = controller.get().getString(R.string.email_notifications);
        final View row = rowWithText(buttonsOfPage(openSupportPage(controller), 1), title);

        row.performClick();
        final AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks a rate other than the stored one so that the save can be observed: a stored DAILY
        // gives WEEKLY, and anything else gives DAILY.
        final EmailNotificationRate newRate = EmailNotificationRate.storedValue() == EmailNotificationRate.DAILY
                ? EmailNotificationRate.WEEKLY : EmailNotificationRate.DAILY;
        // The list position is the enum ordinal, so this expects the picker to list the rates in
        // EmailNotificationRate's declared order.
        picker.getListView().performItemClick(null, newRate.ordinal(), 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the picker leads to a second dialog. The wait ends once the latest dialog is
        // no longer the picker, and that new dialog's positive button is pressed next.
        ApiStandInApp.waitUntil("the notice", () -> ShadowDialog.getLatestDialog() != picker);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ApiStandInApp.waitUntil("the saved rate", () -> EmailNotificationRate.storedValue() == newRate);

        // The same row view is read after the save: its title must be unchanged and its subtext
        // must hold the new rate's readable name.
        assertEquals(title, ((TextView) row.findViewById(R.id.list_button_text)).getText().toString());
        assertEquals(newRate.readableName(controller.get()),
                ((TextView) row.findViewById(R.id.list_button_subtext)).getText().toString());
        controller.pause().stop().destroy();
    }
}
