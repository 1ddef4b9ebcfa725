/*
 * Builds and launches a support email about a failed article crawl. startEmailActivity fills a
 * send intent with fixed recipients, a subject from the journal, library and completion state, and
 * a body filled in from a raw template resource. It also attaches the app log file through a
 * FileProvider URI. The body is made by swapping "#name#" placeholders for article, library,
 * account, device and error-report values.
 */
package com.dorvotro.view.crawling;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.dorvotro.R;
import com.dorvotro.app.BzApp;
import com.dorvotro.controller.LibraryController;
import com.dorvotro.models.auth.BzAuthUserInfo;
import com.dorvotro.models.core.journal.Article;
import com.dorvotro.utils.AndroidDeviceUtils;
import com.dorvotro.utils.AndroidFileUtils;
import com.dorvotro.utils.Logger;
import com.dorvotro.utils.PojoUtils;
import com.dorvotro.view.settings.SettingsSendDataUtils;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class CrawlErrorEmailUtils {

    private CrawlErrorEmailUtils() { }

    public static void startEmailActivity(Activity activity, Article article, ContactUsInfo contactUsInfo) {
        startEmailActivity(activity, article, contactUsInfo.finalUrl, contactUsInfo.errorReportType, contactUsInfo.reportId, contactUsInfo.userAgent);
    }

    public static void startEmailActivity(Activity activity, Article article, String finalUrl, String completionStateStr, int reportId, String userAgent) {
        File innerLogFile;

        innerLogFile = Logger.getLogFile();

        // The log file is shared as a content URI, and FLAG_GRANT_READ_URI_PERMISSION below lets
        // the chosen mail app read it.
        Uri logUri = FileProvider.getUriForFile(activity, SettingsSendDataUtils.DORVOTRO_FILE_PROVIDER, innerLogFile);
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"tickets@helpdesk.example"});
        emailIntent.putExtra(Intent.EXTRA_CC, new String[]{"support@helpdesk.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getEmailTitle(article, completionStateStr));
        emailIntent.putExtra(Intent.EXTRA_TEXT, getEmailBody(activity, article, finalUrl, reportId, userAgent, completionStateStr));

        emailIntent.putExtra(Intent.EXTRA_STREAM, logUri);
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            // The chooser lets the user pick a mail app. If none can take the intent, a short
            // toast is shown instead of an error.
            activity.startActivityForResult(Intent.createChooser(emailIntent, "Send email..."), 999);
        } catch (ActivityNotFoundException ex) {
            BzApp.get().showShortToastMessage("There is no email client installed.");
        }
    }

    private static String getEmailTitle(Article article, String completionStateStr) {

        String journalTitle = article.getJournalTitle();
        String library = LibraryController.get().library().name;
        // Example subject: "[Journal X] error in DorvoTro from [Library Y]: [state]".
        return "[" + journalTitle + "] error in DorvoTro from [" + library + "]: [" + completionStateStr + "]";
    }

    private static String getEmailBody(Context context, Article article, String finalUrl, int reportId, String userAgent, String completionStateStr) {

        BzAuthUserInfo bzUser = BzApp.get().getBzAuthManager().getCurrentUser();

        // Null build fields are filled with defaults here because ImmutableMap rejects null
        // values. With both fields present, the device text is "manufacturer model"; with a null
        // model it is the manufacturer alone.
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? manufacturer : manufacturer + " " + Build.MODEL;

        // Both null and "" become "not_available", so the report always shows a URL field.
        if (StringUtils.isEmpty(finalUrl)) {
            finalUrl = "not_available";
        }

        // Every value in this map must be non-null, since ImmutableMap.Builder throws on null
        // entries. The user is listed only when logged in with an email address; otherwise the
        // text is "NOT LOGGED IN".
        return replaceTemplateValues(AndroidFileUtils.getRawResource(context, R.raw.email_outline), ImmutableMap.<String, String>builder()
                .put("#failure_time#", getFailureDate())
                .put("#article_title#", article.getTitle())
                .put("#article_author#", article.getArticleAuthors())
                .put("#publication_title#", article.getJournalTitle())
                .put("#volume#", article.getIssue().getIssueVolume())
                .put("#issue_num#", article.getIssue().getIssueNumber())
                .put("#article_page_range#", article.getPageRangeString())
                .put("#date_of_publication#", article.getArticleDate())
                .put("#library_name#", LibraryController.get().library().name)
                .put("#final_url#", finalUrl)
                .put("#bz_account#", (bzUser == null || bzUser.hasNoEmail()) ? "NOT LOGGED IN" : bzUser.email())
                .put("#device_type#", model)
                .put("#os_version#", ("Android " + Build.VERSION.RELEASE + " SDK " + Build.VERSION.SDK_INT))
                .put("#dorvotro_version#", AndroidDeviceUtils.versionString(context))
                .put("#error_report_id#", Integer.toString(reportId))
                .put("#user_agent#", userAgent)
                .put("#progress_state#", "not in progress")
                .put("#completion_state#", completionStateStr)
                .put("#article_id#", article.typedId().raw())
                .put("#article_doi#", article.getArticleDOI())
                .build());

    }

    /**
     * Each key is replaced everywhere it occurs in the template, in the map's insertion order. A
     * placeholder that does not appear in the template leaves the template unchanged.
     */
    private static String replaceTemplateValues(String template, Map<String, String> replacements) {
        String value;

        for (String str : replacements.keySet()) {
            value = replacements.get(str);
            template = StringUtils.replace(template, str, value);
        }
        return template;

    }

    private static String getFailureDate() {
        // Current time as two-digit month, day and year, then 24-hour time with milliseconds.
        return PojoUtils.newSimpleDateFormat("MM/dd/yy HH:mm:ss.SSS").format(new Date());
    }

}
