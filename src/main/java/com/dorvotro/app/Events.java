/*
 * Holds the string constants for analytics categories, actions and labels, plus static helpers
 * that report events through the app's AnalyticsManager. Every send overload ends in the
 * six-argument send, which looks up the manager from BzApp, forwards the event and, when the toast
 * feature flag is on, shows a toast for critical categories. If the manager is null, events and
 * timings are dropped silently. Timing deltas go through a separate path that is skipped during
 * unit tests. Parsing-error helpers build a label and report it under the Error category, and two
 * small lookup lists send particular actions to the foreground or background property.
 */
package com.dorvotro.app;

import com.dorvotro.models.analytics.AnalyticsDimensionOverride;
import com.dorvotro.models.analytics.AnalyticsManager;
import com.dorvotro.models.v2api.V2ApiUrl;
import com.dorvotro.utils.ErrorCounter;
import com.dorvotro.utils.PojoUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Only static members are used; the private constructor keeps the class from being instantiated.
 */
public class Events {

    /*
    *   TODO: Consider converting this to a plain enum that has lists of actions that are valid for a specific category.
    *         Then the "send" calls could enforce the validity at runtime.  This protects against typos and will
    *         hopefully lead to the overall set of of events getting pruned.
    */


    private Events() {}


    /*
     *  CATEGORIES
     */
    public static final String CAT__ABSTRACTS                               = "Abstracts";
    /**
     * The string value, not the Java constant name, is what reaches analytics, so renaming a
     * constant is harmless but editing its value changes the reported category.
     */
    public static final String CAT__APP_UPGRADE                             = "AppUpgrade";
    public static final String CAT__ARTICLE_DOWNLOAD                        = "ArticleDownload";
    public static final String CAT__ARTICLE_EMAIL                           = "ArticleEmail";
    public static final String CAT__ARTICLE_OPEN_IN                         = "ArticleOpenIn";
    public static final String CAT__ARTICLE_REFWORKS                        = "ArticleRefworks";
    public static final String CAT__ARTICLE_EVMETOR                        = "ArticleEvmetor";
    public static final String CAT__ARTICLE_ZOTERO                          = "ArticleZotero";
    public static final String CAT__ARTICLE_SAVE                            = "ArticleSave";
    public static final String CAT__BZ_ACCOUNT_SIGNUP                       = "BzAccountSignup";
    public static final String CAT__COUCHBASE__MARKING_READ                 = "CouchbaseMarkingRead";
    public static final String CAT__COUCHBASE__SCHEMA                       = "CouchbaseSchema";
    public static final String CAT__COUCHBASE__SYNCING                      = "CouchbaseSyncing";
    public static final String CAT__CRAWLING                                = "Crawling";
    public static final String CAT__DEMO_USER_SIGNUP_ERROR                  = "DemoLibrarySignupError";
    public static final String CAT__END_NOTE_UPLOAD_SUCCESS                 = "EndNoteSuccessfulUpload";
    public static final String CAT__ERROR                                   = "Error";
    public static final String CAT__MY_ARTICLES                             = "MyArticles";
    public static final String CAT__PERFORMANCE                             = "Performance";
    public static final String CAT__SETTINGS_SCREEN                         = "settings_screen";

    public static final String LABEL__SSL_WARNING_DIALOG_ACCEPTED    = "Accepted";
    public static final String LABEL__SSL_WARNING_DIALOG_REJECTED    = "Rejected";
    public static final String LABEL__PULL    = "Pull";
    public static final String LABEL__PUSH    = "Push";
    public static final String ACTION__BZ_ACCOUNT_WINDOW_CLOSED                    = "BzAccountWindowClosed";
    public static final String ACTION__INTERSTITIAL_FOOTER_TAPPED                  = "InterstitialFooterTapped";
    public static final String CAT__MY_BOOKSHELF         = "MyBookshelf";
    public static final String ACTION__ADD_JOURNAL_TO_BOOKSHELF                 = "Add_Journal_to_MyBookshelf";
    public static final String ACTION__ADD_JOURNAL_TO_BOOKSHELF_WHEN_LOGGED_OUT = "Add_To_My_Bookshelf_When_Logged_Out";
    public static final String ACTION__ADD_JOURNAL_TO_BOOKSHELF_BUT_FULL        = "Journal_Add_But_Full_Bookshelf";
    public static final String ACTION__REMOVE_JOURNAL_FROM_BOOKSHELF            = "Remove_Journal_from_MyBookshelf";
    public static final String ACTION__COVER_TAPPED                             = "Cover_Tapped";
    public static final String CAT__TABLE_OF_CONTENTS = "TableOfContents";
    public static final String ACTION__MARKING_ALL_READ		  = "MarkingAllRead";
    public static final String ACTION__MARKING_JOURNAL_READ   = "MarkingJournalRead";
    public static final String ACTION__MARKING_ISSUE_READ     = "MarkingIssueRead";
    public static final String ACTION__MARKING_ARTICLE_READ   = "MarkingArticleRead";
    /**
     * These action values are generic words such as "Saved", so the category sent alongside them
     * is what tells one restricted-article event from another.
     */
    public static final String ACTION__RESTRICTED_ARTICLE__SAVED = "Saved";
    public static final String ACTION__RESTRICTED_ARTICLE__SHARED = "Shared";
    public static final String ACTION__RESTRICTED_ARTICLE__CITATION_UPLOADED = "CitationUploaded";
    public static final String ACTION__RESTRICTED_ARTICLE__USER_SELECTED = "UserSelected";
    public static final String ACTION__RESTRICTED_ARTICLE__EOC_LABEL_IMPRESSION = "EOCLabelImpression";
    public static final String ACTION__RESTRICTED_ARTICLE__RETRACTED_LABEL_IMPRESSION = "RetractedLabelImpression";
    public static final String ACTION__RESTRICTED_ARTICLE__NOTICE_VIEWED = "NoticeViewed";
    public static final String ACTION__ABSTRACT_VIEWED = "AbstractViewed";
    public static final String ACTION__JOURNAL_TO_ISSUE_TOC = "JournalToIssueTocIsScrollable";
    public static final String ACTION__TABLE_OF_CONTENTS__VIEWED = "Viewed";
    public static final String ACTION__FULL_TEXT_DOWNLOAD = "FullTextDownload";                                 // TODO: rename all "Download" once we know what the new strings are.
    public static final String ACTION__ARTICLE_DOWNLOAD__SUCCESS = "Success";                                   // TODO: rename all "Download" once we know what the new strings are.
    public static final String ACTION__ARTICLE_DOWNLOAD__PROBLEM = "Problem";                                   // TODO: rename all "Download" once we know what the new strings are.
    public static final String ACTION__ARTICLE_SAVE_TO_SPECIFIC_COLLECTION = "ArticleSaveToSpecificCollection";
    public static final String ACTION__ARTICLE_QUICK_SAVE = "ArticleQuickSave";
    public static final String ACTION__ARTICLE_QUICK_SAVE_TO_SPECIFIC_COLLECTION = "ArticleQuickSaveToSpecificCollection";
    public static final String ACTION__ARTICLE_COPY_TO_ANOTHER_COLLECTION = "ArticleCopyToAnotherCollection";
    public static final String ACTION__ARTICLE_MOVE_TO_ANOTHER_COLLECTION = "ArticleMoveToAnotherCollection";
    public static final String ACTION__ARTICLE_REMOVED_FROM_COLLECTION = "ArticleRemoveFromCollection";
    public static final String ACTION__CREATE_COLLECTION = "CreateCollection";
    public static final String ACTION__RENAME_COLLECTION = "RenameCollection";
    public static final String ACTION__DELETE_COLLECTION = "DeleteCollection";
    /**
     * Although named CAT__, these values use snake_case strings; they are passed as the category
     * argument like the others.
     */
    public static final String CAT__ARTICLE_FULL_TEXT_TAPPED = "issue_summary_article_withfulltext_tapped";
    public static final String CAT__ARTICLE_EMBARGOED_TAPPED = "issue_summary_article_embargoed_tapped";
    public static final String ACTION__SYNCING_FAILED = "ContinuousSyncingFailed";
    public static final String ACTION__SYNCING_SUCCEEDED = "ContinuousSyncingSucceeded";
    public static final String ACTION__NOTIFICATION_VALIDATION_FAILED = "ContentPendingNotificationValidationFailed";
    public static final String ACTION__ARTICLE_VALIDATION_FAILED = "ArticleValidationFailed";
    public static final String ACTION__COLLECTION_VALIDATION_FAILED = "CollectionValidationFailed";
    public static final String ACTION__BOOKSHELF_VALIDATION_FAILED = "BookshelfValidationFailed";

    public static final String EXTRA_PARAM__DOWNLOADER_TYPE                                 = "DownloaderType";
    public static final String EXTRA_PARAM__DOWNLOADER_TYPE__CLASSIC                        = "Classic";
    public static final String EXTRA_PARAM__DOWNLOADER_TYPE__JAVASCRIPT_BYTE_DOWNLOADING    = "JavaScriptByteDownloading";
    public static final String EXTRA_PARAM__DOWNLOADER_TYPE__JAVASCRIPT_BYTE_PROCESSING     = "JavaScriptByteProcessing";
    public static final String EXTRA_PARAM__DOWNLOADER_TYPE__WEB_VIEW                       = "WebView";

    public static final String ACTION__PARSING_ERROR                                                = "ParsingError";
    public static final String ACTION__DEMO_USER_SIGNUP_FAILED                                      = "DemoUserSignupFailed";
    public static final String ACTION__SSL_WARNING_DIALOG_SHOWN                                     = "SslWarningDialogShown";
    public static final String ACTION__SSL_WARNING_DIALOG_INTERACTION                               = "SslWarningDialogInteraction";
    public static final String ACTION__CRASH                                                        = "Crash";
    public static final String ACTION__OS_CRASH                                                     = "OsCrash";
    public static final String ACTION__SUNSET_DIALOG_SHOWN                                          = "SunsetDialogShown";
    public static final String ACTION__SUNSET_DIALOG_APP_EXITED                                     = "SunsetDialogAppExited";
    public static final String ACTION__SUNSET_DIALOG_UPGRADE_TAPPED                                = "SunsetDialogUpgradeTapped";
    public static final String ACTION__SUNSET_IN_BACKGROUND                                         = "SunsetInBackground";
    public static final String CAT__EOC_ARTICLE_INTERACTION = "EOCArticleInteraction";
    public static final String CAT__RETRACTED_ARTICLE_INTERACTION = "RetractedArticleInteraction";

    public static final String CAT__UNREADS_NOTIFICATIONS = "UnreadsNotifications";
    public static final String ACTION__UNREADS_NOTIFICATION_APPROVAL_CHANGED = "UnreadsNotificationApprovalChanged";
    public static final String ACTION__UNREADS_NOTIFICATION_TAPPED = "UnreadsNotificationTapped";
    public static final String ACTION__UNREADS_NOTIFICATION_DISMISSED = "UnreadsNotificationDismissed";
    public static final String ACTION__UNREADS_NOTIFICATION_PASS_STARTED = "UnreadsNotificationPassStarted";
    public static final String ACTION__UNREADS_NOTIFICATION_PASS_FINISHED = "UnreadsNotificationPassFinished";


    /*
     *  EVENTS
     */

    /** @noinspection SameParameterValue*/
    public static void send(String category, String action, String label, Long value, AnalyticsDimensionOverride... analyticsDimensionOverrides) {
        // Passes AnalyticsManager.EMPTY_EXTRAS instead of null, so every call through this
        // overload reaches the manager with that extras object.
        send(category, action, label, value, AnalyticsManager.EMPTY_EXTRAS, analyticsDimensionOverrides);
    }

    /**
     * Consulted only when SHOW_TOASTS_FOR_CRITICAL_ANALYTICS_EVENTS is enabled; adding a category
     * here makes each of its events show a toast. Matching is by exact string, so a category has
     * to be one of these three values to qualify.
     */
    private static final String[ ] CRITICAL_EVENT_CATEGORIES    =   {CAT__TABLE_OF_CONTENTS, CAT__ARTICLE_DOWNLOAD, CAT__MY_BOOKSHELF};

    /** @noinspection SameParameterValue*/
    public static void send(String category, String action, String label, Long value, JSONObject extras, AnalyticsDimensionOverride... analyticsDimensionOverrides) {
        // The manager can be null; in that case nothing is sent and no toast is shown either,
        // because the toast check sits inside this branch.
        AnalyticsManager analyticsManager = BzApp.get().getAnalyticsManager();
        if (analyticsManager != null) {
            // The event goes out before the toast check, so the toast never delays or blocks
            // sending.
            analyticsManager.sendEvent(category, action, label, value, extras, analyticsDimensionOverrides);

            if(FeatureFlag.SHOW_TOASTS_FOR_CRITICAL_ANALYTICS_EVENTS.isEnabled()) {
                // Shows a toast for events in critical categories so they can be spot-checked.
                if(PojoUtils.arrayContainsString(CRITICAL_EVENT_CATEGORIES, category)) {
                    // For example, send(CAT__MY_BOOKSHELF, ACTION__COVER_TAPPED) with the flag on
                    // displays "Fired usage event: MyBookshelf-Cover_Tapped"; the label and value
                    // are not shown.
                    String messageToDisplay = "Fired usage event: "+category+"-"+action;
                    BzApp.get().showShortToastMessage(messageToDisplay);
                }
            }
        }
    }

    /**
     * Reorders its arguments for the manager: elapsed time comes second here, but last in
     * AnalyticsManager.sendTiming. Like send, it does nothing when the manager is null.
     */
    private static void sendTiming(String category, long elapsedTimeInMilliseconds, String eventName, String optionalLabel) {
        AnalyticsManager analyticsManager = BzApp.get().getAnalyticsManager();
        if (analyticsManager != null) {
            analyticsManager.sendTiming(category, eventName, optionalLabel, elapsedTimeInMilliseconds);
        }
    }


    /*
     *  HELPERS
     */
    public static void send(String category, String action, String label, Integer value, AnalyticsDimensionOverride... analyticsDimensionOverrides) {
        // A null Integer becomes -1 rather than null, so send(..., (Integer) null) reports a value
        // of -1 while the label-only overload reports no value. For example, 7 becomes 7L.
        long longValue = (value != null) ? value.longValue() : -1L;
        // The primitive long is boxed to Long, so this resolves to the Long overload rather than
        // calling itself again.
        send(category, action, label, longValue, analyticsDimensionOverrides);
    }

    public static void send(String category, String action, String label, AnalyticsDimensionOverride... analyticsDimensionOverrides) {
        // The cast selects the Long overload; an uncast null would match both the Long and the
        // Integer overloads and would not compile.
        send(category, action, label, (Long) null, analyticsDimensionOverrides);
    }

    public static void send(String category, String action, String label, JSONObject extras) {
        // The null value goes to the Long parameter, and extras fits only the JSONObject
        // parameter, so this reaches the main send with no dimension overrides.
        send(category, action, label, null, extras);
    }

    public static void send(String category, String action, JSONObject extras, AnalyticsDimensionOverride... analyticsDimensionOverrides) {
        // Label and value are both sent as null; only category, action, extras and overrides carry
        // data.
        send(category, action, null, null, extras, analyticsDimensionOverrides);
    }

    public static void send(String category, String action, AnalyticsDimensionOverride... analyticsDimensionOverrides) {
        // Both casts are needed to pick the four-argument Long overload, which then adds
        // EMPTY_EXTRAS before reaching the main send.
        send(category, action, (String) null, (Long) null, analyticsDimensionOverrides);
    }

    /**
     * Reads a flag on the BzApp instance, so BzApp.get() must be available even in test runs.
     */
    private static boolean isNotRunningTests() {
        // Timing events are not sent while running unit tests.
        return !BzApp.get().isRunningUnitTests();
    }

    public static void sendTimeDelta(final String category, final String eventName, final String sublabel, final long startTimeInMilliseconds, final long endTimeInMilliseconds) {
        if (isNotRunningTests()) {
            // Elapsed time is end minus start: for example, start 1000 and end 1350 give 350 ms.
            // The arguments are not checked, so the caller must pass the later timestamp as end
            // for the result to be positive.
            long elapsedTimeInMilliseconds = endTimeInMilliseconds - startTimeInMilliseconds;
            sendTiming(category, elapsedTimeInMilliseconds, eventName, sublabel);
        }
    }

    public static void sendTimeDelta(final String category, final String eventName, final long startTimeInMilliseconds, final long endTimeInMilliseconds) {
        // Callers without a sublabel get an empty string rather than null as the timing label.
        final String sublabel = "";
        sendTimeDelta(category, eventName, sublabel, startTimeInMilliseconds, endTimeInMilliseconds);
    }

    /**
     * Filled once by the static block below and read only by exact action-name lookup; the list is
     * private, and the only entry point is the check method below.
     */
    private static final List<String> EVENTS_THAT_ALWAYS_GO_TO_FOREGROUND_PROPERTY = new ArrayList<>();
    static {
        EVENTS_THAT_ALWAYS_GO_TO_FOREGROUND_PROPERTY.add(ACTION__UNREADS_NOTIFICATION_TAPPED);
    }

    /**
     * Returns true only for UnreadsNotificationTapped; for any other action, including null,
     * contains returns false.
     */
    public static boolean shouldEventAlwaysGoToForegroundProperty(final String actionNameToCheck) {
        return (EVENTS_THAT_ALWAYS_GO_TO_FOREGROUND_PROPERTY.contains(actionNameToCheck));
    }

    /**
     * This list is kept separate from the foreground list, and most actions appear in neither, so
     * both checks can return false for the same action.
     */
    private static final List<String> EVENTS_THAT_ALWAYS_GO_TO_BACKGROUND_PROPERTY = new ArrayList<>();
    static {
        EVENTS_THAT_ALWAYS_GO_TO_BACKGROUND_PROPERTY.add(ACTION__UNREADS_NOTIFICATION_PASS_STARTED);
        EVENTS_THAT_ALWAYS_GO_TO_BACKGROUND_PROPERTY.add(ACTION__UNREADS_NOTIFICATION_PASS_FINISHED);
    }

    /**
     * Returns true for the two unreads notification pass actions, started and finished, and false
     * for everything else.
     */
    public static boolean shouldEventAlwaysGoToBackgroundProperty(final String actionNameToCheck) {
        return (EVENTS_THAT_ALWAYS_GO_TO_BACKGROUND_PROPERTY.contains(actionNameToCheck));
    }


    /**
     * These pull outcome actions carry their own distinct strings, separate from the LABEL__PULL
     * and LABEL__PUSH labels above.
     */
    public static final String ACTION__COLLECTION_PULL_SUCCEEDED = "CollectionPullSucceeded";
    public static final String ACTION__COLLECTION_PULL_FAILED = "CollectionPullFailed";
    public static final String ACTION__READS_UNREADS_PULL_SUCCEEEDED = "InitialReadsUnreadsPullSucceeded";
    public static final String ACTION__READS_UNREADS_PULL_FAILED = "InitialReadsUnreadsPullFailed";
    public static final String ACTION__BOOKSHELF_PULL_SUCCEEEDED = "InitialBookshelfPullSucceeded";
    public static final String ACTION__BOOKSHELF_PULL_FAILED = "InitialBookshelfPullFailed";

    /** @noinspection SameParameterValue*/
    public static String generateParsingErrorLabel(final Throwable throwable, final V2ApiUrl url) {
        // The label uses the URL's analytics form, not the URL passed in. For example, a
        // JSONException yields "JSONException-" followed by that form's raw string. A null url or
        // throwable throws NullPointerException here.
        V2ApiUrl urlForAnalytics  =   url.toUrlForAnalytics();
        String generatedLabel = throwable.getClass().getSimpleName() + "-" + urlForAnalytics.raw();
        return generatedLabel;
    }

    public static void sendAnalyticsParsingError(final Throwable throwable, V2ApiUrl url, int numIntegrityErrors) {
        final String label = generateParsingErrorLabel(throwable, url);
        // Both public parsing-error overloads end in the private method below, so the category and
        // action stay the same whichever input is given.
        sendAnalyticsParsingError(label, numIntegrityErrors);
    }

    public static void sendAnalyticsParsingError(ErrorCounter errorCounter) {
        // The ErrorCounter supplies its message as the label and its count as the value.
        sendAnalyticsParsingError(errorCounter.errorMessage(), errorCounter.errorCount());
    }

    private static void sendAnalyticsParsingError(final String label, int numIntegrityErrors) {
        // The int count is boxed to Integer, which selects the Integer overload. The count
        // therefore always arrives as a non-null long, and the -1 fallback never applies here; for
        // example, 3 integrity errors report a value of 3.
        send(Events.CAT__ERROR, Events.ACTION__PARSING_ERROR, label, numIntegrityErrors);
    }


    public static boolean isActionForIndividualArticle(String action) {
        // True only for the three save actions. Copy, move and remove actions return false, and so
        // does null, because equals is called on the constants.
        if (ACTION__ARTICLE_QUICK_SAVE.equals(action)
                || ACTION__ARTICLE_QUICK_SAVE_TO_SPECIFIC_COLLECTION.equals(action)
                || ACTION__ARTICLE_SAVE_TO_SPECIFIC_COLLECTION.equals(action)) {
            return true;
        } else {
            return false;
        }
    }

}
