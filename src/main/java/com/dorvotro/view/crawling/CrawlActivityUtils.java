/*
 * Helpers for the buttons of a crawl step message. One helper parses the comma-separated button
 * titles and actions into the first title and action pair. The other runs an action string, either
 * as the in-app settings action or as a URI intent.
 */
package com.dorvotro.view.crawling;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.dorvotro.controller.LibraryController;
import com.dorvotro.models.crawling.CrawlStepAction;
import com.dorvotro.utils.Pair;

import org.apache.commons.lang.StringUtils;

public class CrawlActivityUtils {

    private static final String DORVOTRO_ACTION_PROTOCOL = "dorvotro://";
    private static final String GO_TO_SETTINGS_ACTION = DORVOTRO_ACTION_PROTOCOL + "settings";
    private static final String NOOP_ACTION = "-";

    private CrawlActivityUtils() { }

    /**
     * Null or empty input gives an empty array. Otherwise the string is split on commas without
     * trimming spaces around the items.
     */
    private static String[] getCrawlStepActionButtonNamesOrActions(String buttonsCsv) {
        if (StringUtils.isNotEmpty(buttonsCsv)) {
            return buttonsCsv.split(",");
        }
        return new String[0];
    }

    public static Pair<String,String> getFirstButtonNameAndAction(CrawlStepAction stepAction) {
        String[] buttonNames = getCrawlStepActionButtonNamesOrActions(stepAction.getUserMessageButtonTitles());
        String[] buttonActions = getCrawlStepActionButtonNamesOrActions(stepAction.getUserMessageButtonActions());

        String actionTitle = "";
        String actionString = "";

        if (buttonNames.length > 0) {
            actionTitle = buttonNames[0];
        }

        if (buttonActions.length > 0) {
            actionString = buttonActions[0];
        }

        // "-" marks a button that has no action. For titles "Open,Close" and actions "-,x" the
        // result is ("Open", ""). With no titles or actions at all, both parts are "".
        if (actionString.equals(NOOP_ACTION)) {
            actionString = "";
        }

        return new Pair<>(actionTitle, actionString);
    }

    public static void runCrawlStepButtonAction(Activity activity, String action) {
        // Strings without the app protocol are ignored. The check uses contains, not a prefix
        // match. The settings action is matched exactly, ignoring case, and any other protocol
        // string is sent as a data-only intent; if no activity can handle it, nothing happens.
        if (!action.contains(DORVOTRO_ACTION_PROTOCOL)) {
            return;
        }

        if (action.equalsIgnoreCase(GO_TO_SETTINGS_ACTION)) {
            LibraryController.get().actions().goToSettingsFromInterstitial();
        } else {
            Intent actionIntent = new Intent();
            actionIntent.setData(Uri.parse(action));
            try {
                activity.startActivity(actionIntent);
            } catch (ActivityNotFoundException ignored) { }
        }
    }

}
