/*
 * Fetches a PDF over HTTP on an AsyncTask worker thread or, when given bytes that page JavaScript
 * already fetched, writes those bytes straight to pdfFile. doInBackground picks the path.
 * downloadPdf sorts non-PDF responses into a PdfDownloadResult, and savePdfToDisk copies the
 * stream while checking both hard cancellation and the soft-cancel flag. A null result means the
 * bytes were saved, and the handler reposted from onPostExecute then checks the file and reports
 * it through the ArticleContentResolver or routes the error. A failure on the JavaScript path is
 * retried as a plain HTTP download while the resolver's mAlreadyTriedJavaDownload flag is false.
 */
package com.dorvotro.models.crawling;

import android.content.Context;
import android.os.AsyncTask;

import com.dorvotro.app.BzApp;
import com.dorvotro.app.FeatureFlag;
import com.dorvotro.models.caching.StorageCache;
import com.dorvotro.models.core.journal.Article;
import com.dorvotro.models.reporting.DorvotroErrorReport;
import com.dorvotro.models.reporting.DorvotroErrorReportType;
import com.dorvotro.models.reporting.DorvotroErrorReporter;
import com.dorvotro.utils.Logger;
import com.dorvotro.utils.PojoUtils;
import com.dorvotro.utils.Threading;
import com.dorvotro.utils.Urls;
import com.google.common.base.Throwables;

import java.io.File;
import java.io.InputStream;
import java.io.InvalidObjectException;
import java.io.OutputStream;
import java.util.Date;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Downloads PDF with AsyncTask from the PDF URL we find while crawling, or saves the bytes downloaded through JavaScript.
 */
class JavaPdfDownloader extends AsyncTask<Object, Void, PdfDownloadResult> implements AbstractPdfDownloader {

    /**
     * Shared resolver that supplies the article, the crawl executor's error report, the success
     * report, the PDF directory and the follow-up crawl actions after a failure.
     */
    private final ArticleContentResolver articleContentResolver;
    private final String pdfUrl;
    private final CrawlUrlSource mCrawlUrlSource;
    /**
     * Destination file, package-visible unlike the other fields; written by savePdfToDisk, then
     * measured, checked and passed to the resolver after the copy.
     */
    final File pdfFile;
    private final Context androidContext;
    private final CrawlListener mListener;
    private final boolean mIncludeUserAgent;

    /**
     * Set by softlyCancel and read at three points: after the response arrives, for each copied
     * chunk, and in the main-thread handler. A soft cancel ends quietly with SOFTLY_CANCELLED and
     * nothing is reported.
     */
    private boolean mIsSoftlyCancelled = false;
    /**
     * Non-null only when JavaScript already fetched the bytes. Its presence switches
     * doInBackground to saving this stream, turns off progress updates and enables the HTTP retry
     * in finishWithPdfFileDownloadError.
     */
    private final PdfStreamFromJsDownload mPdfBlobStreamOrNull;

    public JavaPdfDownloader(ArticleContentResolver articleContentResolver, String pdfUrl, File pdfFile, CrawlListener listener, CrawlUrlSource crawlUrlSource, boolean includeUserAgent, PdfStreamFromJsDownload pdfBlobStreamOrNull) {
        this.articleContentResolver = articleContentResolver;
        this.pdfUrl = pdfUrl;
        this.pdfFile = pdfFile;
        // Taken from BzApp.get() instead of a parameter; it is used only to open the output stream
        // through StorageCache.
        this.androidContext = BzApp.get();
        mListener = listener;
        mCrawlUrlSource = crawlUrlSource;

        mIncludeUserAgent = includeUserAgent;

        mPdfBlobStreamOrNull = pdfBlobStreamOrNull;
    }

    /**
     * Label sent with success reports and passed to the resolver on failure, naming which of the
     * two save paths produced the file.
     */
    public String downloaderTypeForAnalytics() {
        if (isProcessingDownloadedBytesFromJavaScript()) {
            return "JavaScriptByteProcessing";
        }
        return "Classic";
    }

    public boolean isProcessingDownloadedBytesFromJavaScript() {
        return mPdfBlobStreamOrNull != null;
    }

    /**
     * Maps the interface's cancel to a hard AsyncTask cancel that may interrupt the thread. The
     * copy loop stops on isCancelled, and AsyncTask then calls onCancelled instead of
     * onPostExecute.
     */
    @Override
    public void cancel() {
        cancel(true);
    }

    public CrawlUrlSource pdfUrlSource() {
        return mCrawlUrlSource;
    }

    public String pdfUrl() {
        return pdfUrl;
    }

    /**
     * Creates the directory and any missing parents; the boolean result of mkdirs is ignored.
     */
    private void checkAndCreateDirectory(String dirPath){
        File file = new File(dirPath);
        if (!file.exists())
            file.mkdirs();
    }

    /**
     * Unlike cancel(), this only sets a flag: the worker keeps going until its next check point
     * and returns SOFTLY_CANCELLED, and the main-thread handler skips all reporting.
     */
    void softlyCancel() {
        mIsSoftlyCancelled = true;
    }

    /**
     * Chooses the origin passed to createRequestWithOriginUrl: the crawl's last visited URL,
     * unless that is empty or flagged by the Urls check, in which case the PDF URL itself is used.
     */
    private String getOriginUrl() {
        String origin = articleContentResolver.crawlStepsExecutor.getLastUrl();

        if (StringUtils.isEmpty(origin) || Urls.isThirdIronUrl(origin)) {
            origin = pdfUrl;
        }
        return origin;
    }

    @Override
    protected PdfDownloadResult doInBackground(Object... params) {
        // Initialize error report so that, if any error happens in this step it'll be reported.
        articleContentResolver.crawlStepsExecutor.errorReport().addUrl(pdfUrl);
        // Makes sure the article's PDF directory exists before either path writes; makePdfFile
        // later also creates pdfFile's own parent.
        checkAndCreateDirectory(articleContentResolver.articlePdfFile.getParent());

        if (isProcessingDownloadedBytesFromJavaScript()) {
            // Debug flag that forces the JavaScript path to fail, which exercises the
            // retry-through-HTTP branch in finishWithPdfFileDownloadError.
            if (FeatureFlag.SIMULATE_JS_PDF_BYTE_PROCESSING_ERROR.isEnabled()) {
                return new PdfDownloadResult(PdfDownloadResultType.GENERAL_ERROR, pdfUrl());
            }

            // Only used if a hard cancel stops the copy; savePdfToDisk wraps it in the result it
            // returns then.
            Exception e = new Exception("Cancelled while saving Blob URL contents to disk.");
            return savePdfToDisk(mPdfBlobStreamOrNull.inputStream(), mPdfBlobStreamOrNull.streamLengthInBytes(), pdfUrl(), e);
        }

        return downloadPdf();
    }

    private PdfDownloadResult downloadPdf() {
        // Declared outside the try, so it stays empty unless an HTML error body was read.
        String htmlBody = "";
        try {
            CrawlStepsRequestsContext requestsContext = BzApp.get().getCrawlStepsRequestsContext();

            String originUrl = getOriginUrl();

            Article article = this.articleContentResolver.article;
            // Read once and passed to both request building and call creation, so both see the
            // same value.
            boolean insideRange = articleContentResolver.withinIpRange();
            Request.Builder requestBuilder = requestsContext.createRequestWithOriginUrl(article, originUrl, insideRange, mIncludeUserAgent);

            // Asks the server not to keep the connection alive after this single download.
            requestBuilder.addHeader("Connection", "close");
            Request request = requestBuilder.url(pdfUrl).build();

            // Blocking call, made on the AsyncTask worker thread. OkHttp follows redirects here,
            // which is why the final URL and priorResponse are read from the response.
            Response response = requestsContext.createCall(article, request, insideRange).execute();
            HttpUrl httpUrl = response.request().url(); // The final url may differ from the original PDF url.
            // First soft-cancel check point: headers have arrived but no body has been read, and
            // the body is closed to release the connection.
            if (mIsSoftlyCancelled) {
                CrawlStepsExecutor.logForCrawlTesting("Didn't even start PDF download, softly cancelled.");
                IOUtils.closeQuietly(response.body());
                return new PdfDownloadResult(PdfDownloadResultType.SOFTLY_CANCELLED, httpUrl);
            }

            // A missing Content-Type defaults to empty, which skips the checks below and goes
            // straight to saving the body, whatever the status code.
            String contentType = response.header("Content-Type", "");
            if (!StringUtils.isEmpty(contentType)) {
                contentType = PojoUtils.toEnglishLowerCase(contentType);
                // Substring match on the lowercased header. For example, "Application/PDF" becomes
                // "application/pdf" and passes, "application/x-force-download" passes, and
                // "application/json" does not.
                boolean validPdfContentType = contentType.contains("pdf")
                    || contentType.contains("force-download")
                    || contentType.contains("binary")
                    || contentType.contains("octet-stream")
                    || contentType.contains("octetstream");
                boolean invalidContentType = !validPdfContentType;
                // Only a 200 with a PDF-like type goes on to be saved. For example, a 404 served
                // as application/pdf still ends here, as INVALID_CONTENT_TYPE.
                if (response.code() != 200 || invalidContentType) {
                    // Not a PDF response: classify it by HTML content, redirect and 403 status.
                    Response priorResponse = response.priorResponse();
                    // OkHttp sets priorResponse when a redirect was followed; only a 302 directly
                    // before the final response counts as a redirect to HTML.
                    boolean redirectToHtml = priorResponse != null && priorResponse.code() == 302;
                    boolean forbiddenHtmlPage = response.code() == 403;
                    boolean isHtml = false;
                    if (contentType.contains("html")) {
                        // The body is read fully into memory only for HTML-like types, so it can
                        // be logged and handed on with a 403 result.
                        htmlBody = response.body().string();
                        if (FeatureFlag.DEBUG_CRAWL_TESTING_LOGS_WITH_HTML.isEnabled()) {
                            CrawlStepsExecutor.logForCrawlTesting("Received HTML instead of a PDF...");
                            CrawlStepsExecutor.logForCrawlTesting(htmlBody);
                        }

                        // Only types starting with text/html count. For example,
                        // "application/xhtml+xml" contains "html", so its body is read, but it
                        // still ends as INVALID_CONTENT_TYPE.
                        isHtml = contentType.startsWith("text/html");
                    }
                    // Built before the body is closed, so the status line and headers are kept for
                    // error reporting.
                    Exception exception = new Exception(response.toString() + "\n" + response.headers().toString());
                    IOUtils.closeQuietly(response.body());

                    // For HTML, a 403 takes precedence over a redirect, and anything else becomes
                    // GENERAL_ERROR; every non-HTML rejection becomes INVALID_CONTENT_TYPE.
                    if (isHtml) {
                        if (forbiddenHtmlPage) {
                            return new PdfDownloadResult(PdfDownloadResultType.HTML_RETURNED_WITH_STATUS_CODE_403_FORBIDDEN, htmlBody, httpUrl);
                        } else if (redirectToHtml) {
                            return new PdfDownloadResult(exception, PdfDownloadResultType.REDIRECT_TO_HTML, httpUrl);
                        } else {
                            return new PdfDownloadResult(exception, PdfDownloadResultType.GENERAL_ERROR, httpUrl);
                        }
                    } else {
                        return new PdfDownloadResult(exception, PdfDownloadResultType.INVALID_CONTENT_TYPE, httpUrl);
                    }
                }
            }

            // Second soft-cancel check point, just before the body copy begins.
            if (mIsSoftlyCancelled) {
                IOUtils.closeQuietly(response.body());
                return new PdfDownloadResult(PdfDownloadResultType.SOFTLY_CANCELLED, httpUrl);
            }

            Exception e = new Exception(response.toString() + "\n" + response.headers().toString()); // Carries the response details if saving gets cancelled.
            // OkHttp reports -1 as contentLength when the length is unknown; that value is passed
            // on as the progress total.
            return savePdfToDisk(response.body().byteStream(), response.body().contentLength(), httpUrl.toString(), e);
        } catch (Throwable t) {
            return pdfDownloadResultForErrorThrownWhileDownloading(t);
        }
    }

    private PdfDownloadResult pdfDownloadResultForErrorThrownWhileDownloading(Throwable t) {
        return new PdfDownloadResult(t, PdfDownloadResultType.ERROR_THROWN_WHILE_DOWNLOADING, pdfUrl);
    }

    /**
     * Both steps only log their failures, so savePdfToDisk goes on to open the output stream
     * regardless.
     */
    private void makePdfFile() {
        try {
            pdfFile.getParentFile().mkdirs();
        } catch (Throwable t) {
            Logger.e("Could not mkdirs for pdfFile.");
            Logger.e(t);
        }
        try {
            pdfFile.createNewFile();
        } catch (Throwable t) {
            Logger.e("Could not createNewFile for pdfFile.");
            Logger.e(t);
        }
    }

    /** Saves pdfInputStream to a file. */
    private PdfDownloadResult savePdfToDisk(InputStream pdfInputStream, final long lengthOfFile, String finalUrl, Exception defaultException) {
        // Clears the resolver's existing PDF before anything new is written.
        articleContentResolver.deletePdf();

        OutputStream out = null;
        try {
            makePdfFile();
            out = StorageCache.addArticleFile(this.androidContext, this.pdfFile);

            // Copies in 1024-byte chunks; the loop ends when read returns -1 at end of stream, or
            // 0.
            byte[] buffer = new byte[1024];
            int progress;
            while ((progress = pdfInputStream.read(buffer)) > 0) {
                // Both kinds of cancel are checked once per chunk, before the chunk is written, so
                // a cancelled copy stops within one buffer.
                if (isCancelled()) {
                    PdfDownloadResult result = new PdfDownloadResult(defaultException, finalUrl);
                    return result;
                }

                if (mIsSoftlyCancelled) {
                    PdfDownloadResult result = new PdfDownloadResult(PdfDownloadResultType.SOFTLY_CANCELLED, finalUrl);
                    return result;
                }

                out.write(buffer, 0, progress);

                // Progress is posted only on the HTTP path. The first value is this chunk's byte
                // count (at most 1024), not a running total. lengthOfFile is cast to int, so an
                // unknown length arrives as -1.
                if (!isProcessingDownloadedBytesFromJavaScript()) {
                    // We are downloading from inside Java and we have progress info so let's update the UI.
                    final int progress1 = progress;
                    Threading.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            mListener.onPdfDownloadProgressUpdate(progress1, (int) lengthOfFile);
                        }
                    });
                }
            }

            // A null result is the success signal that onPostExecuteThroughMainThreadHandler
            // checks for.
            return null;
        } catch (Throwable t) {
            Logger.e("Problem saving PDF to disk");
            return pdfDownloadResultForErrorThrownWhileDownloading(t);
        } finally {
            IOUtils.closeQuietly(pdfInputStream);
            IOUtils.closeQuietly(out);
        }
    }

    @Override
    protected void onCancelled() {
        articleContentResolver.deletePdf();
    }

    @Override
    protected void onPostExecute(final PdfDownloadResult downloadResult) {
        // The soft-cancel flag is read when the posted runnable runs, not at this point.
        Threading.postToMain(new Runnable() {
            @Override
            public void run() {
                onPostExecuteThroughMainThreadHandler(downloadResult);
            }
        });
    }

    private void onPostExecuteThroughMainThreadHandler(final PdfDownloadResult downloadResult) {
        // A soft cancel suppresses every outcome, including a successful save, so no report or
        // crawl continuation follows.
        if (mIsSoftlyCancelled) {
            return;
        }
        if (downloadResult != null) {

            // Every failure except a soft cancel clears the PDF URL the article recorded during
            // the crawl.
            if (downloadResult.type() != PdfDownloadResultType.SOFTLY_CANCELLED) {
                articleContentResolver.article.clearPdfUrlFound(); // Undo the PDF URL found during Crawl.
            }

            if (downloadResult.type() == PdfDownloadResultType.INVALID_CONTENT_TYPE) {
                final String pdfFailMsg = "invalid content type";
                articleContentResolver.crawlStepsExecutor.errorReport().addWebPage("problem opening PDF", pdfFailMsg);
                finishWithPdfFileDownloadError(DorvotroErrorReportType.PDF_EXPECTED_BUT_RECEIVED_WEBPAGE, newInvalidPdfException("Invalid content type."));
            } else if (downloadResult.type() == PdfDownloadResultType.HTML_RETURNED_WITH_STATUS_CODE_403_FORBIDDEN) {
                // The final URL and HTML body of the 403 page go back to the resolver so the crawl
                // can continue from that page.
                articleContentResolver.continueCrawlAfterPdfDownload403WithHtml(this, downloadResult.finalUrl(), downloadResult.htmlBody());
            } else if (downloadResult.type() == PdfDownloadResultType.REDIRECT_TO_HTML) {
                // A redirect to HTML is fatal only when the URL came from a process-URL crawl
                // step; from any other source the crawl continues.
                if (mCrawlUrlSource == CrawlUrlSource.CRAWL_STEP_PROCESS_URL) {
                    final String errorMessage = "Process URL redirected to webpage.";
                    articleContentResolver.crawlStepsExecutor.errorReport().addWebPage(errorMessage, "redirected to html, finishing crawl");

                    finishWithPdfFileDownloadError(DorvotroErrorReportType.PDF_EXPECTED_BUT_RECEIVED_WEBPAGE, newInvalidPdfException(errorMessage));
                } else {
                    final String pdfFailMsg = "redirected to html, continuing crawl";
                    articleContentResolver.crawlStepsExecutor.errorReport().addWebPage("problem opening PDF", pdfFailMsg);
                    continueCrawlAfterRedirectToHtml();
                }
            } else if (downloadResult.type() == PdfDownloadResultType.SOFTLY_CANCELLED) {
                // Ignore
            } else if (downloadResult.type() == PdfDownloadResultType.ERROR_THROWN_WHILE_DOWNLOADING) {
                DorvotroErrorReport errorReport = articleContentResolver.crawlStepsExecutor.errorReport();
                errorReport.setLastVisited(pdfUrl);
                // Adds the throwable's message and full stack trace to the report, with the PDF
                // URL as the last visited page.
                errorReport.addWebPageString("unknown error while downloading PDF\n" + downloadResult.throwable().getMessage() + Throwables.getStackTraceAsString(downloadResult.throwable()));

                Logger.e(getClass(), "error when downloading a pdf " + downloadResult.throwable());
                finishWithPdfFileDownloadError(DorvotroErrorReportType.ARTICLE_DOWNLOAD_FAIL, downloadResult.throwable());

            } else {
                // Covers GENERAL_ERROR and any other type, recording the result's message in the
                // report.
                articleContentResolver.crawlStepsExecutor.errorReport().addWebPageString(downloadResult.message());
                finishWithPdfFileDownloadError(DorvotroErrorReportType.PDF_LOAD_FAIL, newInvalidPdfException("Unknown PDF Download Error."));
            }
        } else {
            // Success path: the resolver decides whether the saved file passes as a PDF.
            boolean pdfFileValid = articleContentResolver.tryToFinishWithProbablePdfFile(pdfFile);

            articleContentResolver.successReport.setPdfDownloadDate(new Date());
            // Size is recorded in megabytes of 10^6 bytes; for example, 2,500,000 bytes gives 2.5.
            articleContentResolver.successReport.setSizeOfPdf((float) (pdfFile.length() / 1000000.0));
            // This local pdfUrl hides the field of the same name. Last visited is the raw URL
            // found during crawling, or empty if none was recorded.
            PossiblePdfUrl pdfUrl = articleContentResolver.article.getPdfUrlFoundWhileCrawling();
            String lastVisited = pdfUrl != null ? pdfUrl.rawUrl : "";
            articleContentResolver.successReport.setLastVisited(lastVisited);

            if (pdfFileValid) {
                DorvotroErrorReporter.sendSuccessReport(articleContentResolver.successReport, articleContentResolver.article, downloaderTypeForAnalytics());
            } else {
                articleContentResolver.article.clearPdfUrlFound();
                // The file is checked again here only to get a reason text for the report.
                PdfValidation validation = PdfValidation.check(pdfFile);
                articleContentResolver.crawlStepsExecutor.errorReport().addWebPage("problem opening PDF", validation.invalidReason);
                finishWithPdfFileDownloadError(DorvotroErrorReportType.PDF_LOAD_FAIL, newInvalidPdfException("Not a valid pdf: " + validation.invalidReason));
            }
        }
    }

    /**
     * InvalidObjectException is the type handed to the resolver for every content problem found in
     * this file.
     */
    private static Throwable newInvalidPdfException(String errorMessage) {
        return new InvalidObjectException(errorMessage);
    }

    private void continueCrawlAfterRedirectToHtml() {
        articleContentResolver.continueCrawlAfterRedirectToHtmlFromPdfDownload(this);
    }

    private void finishWithPdfFileDownloadError(DorvotroErrorReportType reportType, Throwable throwable) {
        // On the JavaScript path, while the flag is false, the error is not reported and the file
        // is not deleted; instead a new download over HTTP starts, with null so that attempt
        // fetches the bytes itself.
        if (isProcessingDownloadedBytesFromJavaScript() && !articleContentResolver.mAlreadyTriedJavaDownload) {
            DorvotroErrorReporter.sendArticleDownloadProblemEvent(articleContentResolver.article, "JavaScriptByteProcessing");
            articleContentResolver.executePdfDownloadThroughJava(pdfUrl(), mCrawlUrlSource, null);
            return;
        }

        // Final failure: report through the resolver first, then delete the partial or invalid
        // file.
        articleContentResolver.finishWithPdfFileDownloadError(reportType, pdfFile, pdfUrl, downloaderTypeForAnalytics(), throwable);
        articleContentResolver.deletePdf();
    }
}
