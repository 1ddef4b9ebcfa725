/*
 * Sends error and success reports to the reporting server over HTTP and records matching analytics
 * events. An error report is first given its article and the current crawl step count. Its shared
 * query string goes into the URL and its data query is POSTed as a form body. The server's JSON
 * reply supplies a report ID, and the result reaches a Listener through
 * Threading.postToMainIfNeeded. Success reports are sent as a body-less request with no listener,
 * and their result is only logged on failure.
 */
package com.dorvotro.models.reporting;

import com.dorvotro.app.Events;
import com.dorvotro.controller.LibraryController;
import com.dorvotro.models.analytics.AnalyticsDefaults;
import com.dorvotro.models.analytics.AnalyticsDimension;
import com.dorvotro.models.analytics.AnalyticsDimensionOverride;
import com.dorvotro.models.core.journal.Article;
import com.dorvotro.utils.CappedOutputStream;
import com.dorvotro.utils.Logger;
import com.dorvotro.utils.Threading;
import com.google.common.base.Throwables;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class to correctly format an error report before sending it off to the server
 *
 */
public class DorvotroErrorReporter {
    public interface Listener {
        void onComplete(boolean didSucceed, int mostRecentReportId);
    }

    /**
     * A no-op listener that stands in for a null or missing one, so the callback code never has to
     * check for null.
     */
    private static Listener NULL_LISTENER = new Listener() {
        public void onComplete(boolean didSucceed, int mostRecentReportId) {
        }
    };

    private DorvotroErrorReporter() {

    }

    private static final String LOG_TAG = "DorvotroErrorReporter";

    public static final int UNAVAILABLE_REPORT_ID = -1;

    /**
     * Each send builds a new client with connection retry, 60-second connect, read and write
     * timeouts, and HTTP/1.1 as the only protocol.
     */
    private static OkHttpClient newHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS);

        builder.protocols(Arrays.asList(Protocol.HTTP_1_1));

        return builder.build();
    }

    public static void sendErrorReport(DorvotroErrorReport report) {
        sendErrorReport(report, null, "", NULL_LISTENER);
    }

    public static void sendErrorReport(DorvotroErrorReport report, Article article) {
        sendErrorReport(report, article, "", NULL_LISTENER);
    }

    public static void sendErrorReport(DorvotroErrorReport report, Article article, Listener listener) {
        sendErrorReport(report, article, "", listener);
    }

    /**
     * The request is enqueued, so this returns before the server answers; the listener gets (true,
     * reportID) on success or (false, UNAVAILABLE_REPORT_ID) on any HTTP, I/O or JSON failure.
     */
    public static void sendErrorReport(DorvotroErrorReport report, Article article, String downloaderType, Listener listener) {
        String urlBase = "https://reports.example/admin/reportProblem/?";
        OkHttpClient httpClient = newHttpClient();
        final Listener nonNullListener = listener == null ? NULL_LISTENER : listener;

        // These must run before getQueryString and getDataQuery below, because format() and the
        // banner read the article and the step count.
        report.setArticle(article);
        report.setNumberCrawlSteps(LibraryController.get().crawlSteps().count());

        httpClient.newCall(new Request.Builder()
                                   .url(urlBase + report.getQueryString())
                                   .addHeader("Accept-Charset", CHARSET)
                                   .post(RequestBody.create(MEDIA_TYPE, report.getDataQuery()))
                                   .build())
                  .enqueue(new okhttp3.Callback() {
                      @Override public void onFailure(Call call, final IOException e) {
                          onFailure(e.getMessage());
                      }

                      @Override public void onResponse(Call call, final Response response) throws IOException {
                          // A non-2xx response has its body closed unread, and its status text is
                          // passed on as the failure message.
                          if (!response.isSuccessful()) {
                              response.body().close();
                              onFailure(response.toString());
                          } else {
                              try {
                                  // The body must be a JSON object with an integer reportID; a
                                  // missing key or bad JSON throws JSONException, which becomes a
                                  // failure.
                                  JSONObject json = new JSONObject(response.body().string());
                                  final int reportId = json.getInt("reportID");
                                  Threading.postToMainIfNeeded(new Runnable() {
                                      @Override public void run() {
                                          nonNullListener.onComplete(true, reportId);
                                      }
                                  });
                              } catch (JSONException e) {
                                  onFailure(e.getMessage());
                              }
                          }
                      }

                      // Shared by transport, HTTP and parse failures, so each one reaches the
                      // listener the same way.
                      private void onFailure(String message) {
                          Logger.e("Failed to send error report: " + message);
                          Threading.postToMainIfNeeded(new Runnable() {
                              @Override public void run() {
                                  nonNullListener.onComplete(false, UNAVAILABLE_REPORT_ID);
                              }
                          });
                      }
                  });

        // The analytics problem event is sent right after enqueueing, whatever the outcome of the
        // HTTP call.
        if (article != null) {
            sendArticleDownloadProblemEvent(article, downloaderType);
        }
    }

    /**
     * Must match the charset DorvotroReport.encode uses, since the body is percent-encoded with
     * it.
     */
    private static final String CHARSET = "UTF-8";
    /**
     * Matches the body from getDataQuery, which is a set of percent-encoded key=value pairs.
     */
    public static final MediaType MEDIA_TYPE =
            MediaType.parse("application/x-www-form-urlencoded;charset=" + CHARSET);

    /**
     * A null or empty downloaderType gives an empty JSON object; an error from put is logged and
     * swallowed, so events are still sent.
     */
    private static JSONObject createExtraParamsForDownloaderType(String downloaderType) {
        JSONObject extras = new JSONObject();
        if (StringUtils.isNotEmpty(downloaderType)) {
            try {
                extras.put("DownloaderType", downloaderType);
            } catch (Throwable t) {
                Logger.e(t);
            }
        }
        return extras;
    }

    private static void sendArticleDownloadSuccessEvent(Article article, String downloaderType) {
        JSONObject extras = createExtraParamsForDownloaderType(downloaderType);
        Events.send("ArticleDownload", "Success", extras, getDimensionOverridesWithOaBool(article));
    }

    public static void sendArticleDownloadProblemEvent(Article article, String downloaderType) {
        JSONObject extras = createExtraParamsForDownloaderType(downloaderType);
        Events.send("ArticleDownload", "Problem", extras, getDimensionOverridesWithOaBool(article));
    }

    /**
     * The file's bytes are read into memory through a CappedOutputStream given 500 * 1000, then
     * decoded as UTF-8. They are placed between start and end marker lines in the web page text. A
     * null or missing file adds "no pdf found". A read error adds its stack trace instead. The
     * report is sent in every case.
     */
    public static void sendErrorReport(DorvotroErrorReport report, Article article, File pdfFile, String downloaderType, Listener listener) {
        try {
            String fileContents;
            if (pdfFile != null && pdfFile.exists()) {
                ByteArrayOutputStream fileContentsStream = new ByteArrayOutputStream();
                FileInputStream fileInputStream = new FileInputStream(pdfFile);
                try {
                    IOUtils.copy(fileInputStream, new CappedOutputStream(500 * 1000, fileContentsStream));
                } finally {
                    // Closed in finally, so the file handle is released even when copying throws.
                    fileInputStream.close();
                }
                fileContents = fileContentsStream.toString("utf-8");
            } else {
                fileContents = "no pdf found";
            }
            report.addWebPageString("********** Start data that was supposed to be a PDF");
            report.addWebPageString(fileContents);
            report.addWebPageString("********** End data that was supposed to be a PDF");
        } catch (IOException e) {
            report.addWebPageString("error obtaining file contents: " + Throwables.getStackTraceAsString(e));
        }

        DorvotroErrorReporter.sendErrorReport(report, article, downloaderType, listener);
    }

    public static void sendSuccessReport(DorvotroSuccessReport report, Article article, String downloaderType) {
        // Unlike error reports, nothing is POSTed: every value goes in the query string, and no
        // listener is told the result.
        String urlBase = "https://reports.example/admin/reportSuccess/?";
        final OkHttpClient httpClient = newHttpClient();

        report.setArticle(article);
        String url = urlBase + report.getQueryString();
        httpClient.newCall(new Request
                                   .Builder()
                                   .url(url)
                                   .header("Accept-Charset", CHARSET)
                                   .build())
                  .enqueue(new okhttp3.Callback() {
                      @Override public void onFailure(final Call call, final IOException e) {
                          e.printStackTrace();
                      }

                      @Override public void onResponse(Call call, final Response response) throws IOException {
                          // The response body is only closed; the server's reply is not read.
                          response.body().close();
                      }
                  });

        // Sent right after enqueueing, without waiting for the HTTP result.
        sendArticleDownloadSuccessEvent(article, downloaderType);

        Logger.d(LOG_TAG, "Success report URL: " + url);
    }

    /**
     * Returns the default dimension overrides with one OPEN_ACCESS entry added at the end. For
     * example, 3 defaults give a 4-element array with open access at index 3. article must not be
     * null, because isOpenAccess is called on it.
     */
    public static AnalyticsDimensionOverride[] getDimensionOverridesWithOaBool
            (Article article) {
        AnalyticsDimensionOverride[] normalListOfOverrides = AnalyticsDefaults.getDimensionOverrides(article);
        AnalyticsDimensionOverride[] moreAnalyticsDimensions = new AnalyticsDimensionOverride[normalListOfOverrides.length + 1];
        for (int x = 0; x < normalListOfOverrides.length; x++) {
            moreAnalyticsDimensions[x] = normalListOfOverrides[x];
        }
        moreAnalyticsDimensions[normalListOfOverrides.length] = new AnalyticsDimensionOverride(AnalyticsDimension.OPEN_ACCESS, article.isOpenAccess());
        return moreAnalyticsDimensions;
    }
}
