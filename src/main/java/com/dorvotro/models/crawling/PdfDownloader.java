/*
 * Downloads one PDF for an article's crawl in the background and writes it to the article's file.
 * The bytes come either from an HTTP GET of the URL or from an in-memory stream handed over by a
 * WebView blob download. doInBackground picks the source, downloadPdf sorts the HTTP response into
 * a result type, and savePdfToDisk copies the bytes. The copy returns null on success or a
 * PdfDownloadResult describing the failure. onPostExecute then runs on the main thread and turns
 * that outcome into a call back into the ArticleContentResolver: finish with an error, continue
 * crawling after HTML, or validate the file and send a success report. A soft cancel only sets a
 * flag that the worker polls between steps.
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

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Asynchronously attempts to download a PDF file.  Result is null when the PDF file was saved to
 * disk, otherwise an instance of {@link PdfDownloadResult} that contains an enumerated type
 * indicating why downloading the file failed.
 */
class PdfDownloader extends AsyncTask<Object, Void, PdfDownloadResult> {
    /** Listener for download progress updates. */
    private final CrawlListener mListener;
    /** The source of the PDF URL that this PDF download is requesting. */
    private final CrawlUrlSource mCrawlUrlSource;
    /** A blob from WebView if and only if we should retrieve the PDF from in-memory. */
    private final PdfStreamFromJsDownload mPdfBlobStreamOrNull;
    /** If we should include a user-agent in the web requests. */
    private final boolean mIncludeUserAgent;

    /** True if we are doing a "soft" cancel, as opposed to "dumb" cancel. */
    private boolean mIsSoftlyCancelled = false;
    private final ArticleContentResolver articleContentResolver;
    private final String pdfUrl;
    final File pdfFile;
    private final Context androidContext;

    public PdfDownloader(ArticleContentResolver articleContentResolver, String pdfUrl, File pdfFile,
            CrawlListener listener, CrawlUrlSource crawlUrlSource,
            boolean includeUserAgent, PdfStreamFromJsDownload pdfBlobStreamOrNull
    ) {
        this.articleContentResolver = articleContentResolver;
        this.pdfUrl = pdfUrl;
        this.pdfFile = pdfFile;
        // Taken from the application singleton rather than passed in; used only to open the output
        // stream through StorageCache.
        this.androidContext = BzApp.get();
        this.mListener = listener;
        mCrawlUrlSource = crawlUrlSource;
        mIncludeUserAgent = includeUserAgent;
        mPdfBlobStreamOrNull = pdfBlobStreamOrNull;
    }

    public CrawlUrlSource pdfUrlSource()
    {
        return mCrawlUrlSource;
    }

    public String pdfUrl()
    {
        return pdfUrl;
    }

    /**
     * Creates the directory and any missing parents; the boolean from mkdirs is ignored, so a
     * failure only surfaces later when the file is opened.
     */
    private void checkAndCreateDirectory(String dirPath)
    {
        File dir = new File(dirPath);
        if(!dir.exists())
        {
            dir.mkdirs();
        }
    }

    /**
     * Unlike AsyncTask.cancel, this doesn't interrupt the task or trigger onCancelled. downloadPdf
     * and the copy loop poll the flag and return SOFTLY_CANCELLED, which onPostExecute passes over
     * without clearing the found URL or reporting an error.
     */
    void softlyCancel() {
        mIsSoftlyCancelled = true;
    }

    /**
     * Attempts to get the origin URL from the crawl steps executor. If it is empty or a third iron
     * URL, discards it and uses {@link #pdfUrl}, which is the URL that this class is attempting to
     * GET to solicit the PDF.
     */
    private String getOriginUrl() {
        String originUrl = articleContentResolver.crawlStepsExecutor.getLastUrl();
        if(StringUtils.isEmpty(originUrl) || Urls.isThirdIronUrl(originUrl)) {
            originUrl = pdfUrl;
        }
        return originUrl;
    }

    @Override
    protected PdfDownloadResult doInBackground(Object... params) {
        // Records the requested URL in the crawl's error report before any work, so it is there
        // even if the download fails.
        articleContentResolver.crawlStepsExecutor.errorReport().addUrl(pdfUrl);

        checkAndCreateDirectory(articleContentResolver.articlePdfFile.getParent());

        // A non-null blob stream means the bytes are already in memory, so no request is made. The
        // exception passed along becomes part of the result returned if isCancelled() turns true
        // during the copy.
        if (mPdfBlobStreamOrNull != null) {
            final Exception exception = new Exception("Cancelled while saving Blob URL contents to disk.");
            return savePdfToDisk(mPdfBlobStreamOrNull.inputStream(), mPdfBlobStreamOrNull.streamLengthInBytes(),
                                    pdfUrl(), exception);
        } else {
            return downloadPdf();
        }

    }

    private PdfDownloadResult downloadPdf() {
        HttpUrl finalUrl;
        try {
            CrawlStepsRequestsContext context = BzApp.get().getCrawlStepsRequestsContext();

            String originUrl = getOriginUrl();

            Article article = articleContentResolver.article;
            boolean withinIpRange = articleContentResolver.withinIpRange();
            Request.Builder requestBuilder =
                    context.createRequestWithOriginUrl(article,
                            originUrl, withinIpRange, mIncludeUserAgent);

            // Close the connection after each PDF download so it isn't reused.
            requestBuilder.addHeader("Connection", "close");

            Request pdfUrlRequest = requestBuilder.url(pdfUrl).build();

            final Call call = context.createCall(article, pdfUrlRequest,
                    withinIpRange);
            // Runs synchronously on this background thread; a network or I/O failure throws into
            // the catch at the bottom and yields ERROR_THROWN_WHILE_DOWNLOADING.
            final Response response = call.execute();

            // The request behind the final response, after any redirects OkHttp followed; results
            // carry this URL rather than pdfUrl.
            finalUrl = response.request().url();

            // The blocking call may have taken a while, so the soft-cancel flag is checked before
            // the body is touched; closing the body releases the connection.
            if (mIsSoftlyCancelled) {
                CrawlStepsExecutor.logForCrawlTesting("Didn't even start PF download, softly cancelled.");
                IOUtils.closeQuietly(response.body());
                return new PdfDownloadResult(PdfDownloadResultType.SOFTLY_CANCELLED, finalUrl);
            }

            // A missing Content-Type yields an empty string, which skips every check below, so the
            // body is saved whatever the status code.
            final String contentType = response.header("Content-Type", "");
            if (!StringUtils.isEmpty(contentType)) {
                final String lowerContentType = PojoUtils.toEnglishLowerCase(contentType);
                boolean validContentType = lowerContentType.contains("pdf")
                        || lowerContentType.contains("force-download")
                        || lowerContentType.contains("binary")
                        || lowerContentType.contains("octet-stream")
                        || lowerContentType.contains("octetstream");
                // After the negation the flag is true when the type matches none of the accepted
                // tokens. Example: 'application/pdf' with status 200 passes; 'text/html;
                // charset=UTF-8' with 200, or 'application/pdf' with 404, counts as unexpected.
                validContentType = !validContentType;
                boolean isUnexpectedContent = (response.code() != 200 || validContentType);
                if (isUnexpectedContent) {

                    // A 302 prior response means we got here through a redirect.
                    boolean wasCausedByRedirect = response.priorResponse() != null && response.priorResponse().code() == 302;
                    // A 403 status code means the resource is forbidden from being retrieved.
                    boolean responseForbidden = response.code() == 403;

                    String htmlBody = "";
                    // The broad contains("html") test decides whether the body is read into a
                    // string, which consumes and closes it. The narrower startsWith test then
                    // decides the branch, so 'application/xhtml+xml' has its body read but ends as
                    // INVALID_CONTENT_TYPE.
                    boolean receivedHtml = lowerContentType.contains("html");
                    if (receivedHtml) {
                        htmlBody = response.body().string();
                        if(FeatureFlag.DEBUG_CRAWL_TESTING_LOGS_WITH_HTML.isEnabled()) {
                            CrawlStepsExecutor.logForCrawlTesting("Received HTML instead of a PDF...");
                            CrawlStepsExecutor.logForCrawlTesting(htmlBody);
                        }
                        receivedHtml = lowerContentType.startsWith("text/html");
                    }

                    String message = response.toString() + "\n" + response.headers().toString();
                    final Exception exception = new Exception(message);
                    if(receivedHtml) {
                        // A 403 takes precedence over a redirect, and only this branch carries the
                        // HTML body on to the resolver.
                        if(responseForbidden) {
                            return new PdfDownloadResult(PdfDownloadResultType.HTML_RETURNED_WITH_STATUS_CODE_403_FORBIDDEN, htmlBody, finalUrl);
                        } else if (wasCausedByRedirect) {
                            return new PdfDownloadResult(exception, PdfDownloadResultType.REDIRECT_TO_HTML, finalUrl);
                        } else {
                            return new PdfDownloadResult(exception, PdfDownloadResultType.GENERAL_ERROR, finalUrl);
                        }
                    } else {
                        // The body was not read on this path, so it is closed here.
                        IOUtils.closeQuietly(response.body());
                        return new PdfDownloadResult(exception, PdfDownloadResultType.INVALID_CONTENT_TYPE, finalUrl);
                    }
                }
            }

            // On this path the body stream goes to savePdfToDisk, whose finally block closes it;
            // the post-redirect URL is what gets reported.
            if (!mIsSoftlyCancelled) {
                String message = response.toString() + "\n" + response.headers().toString();
                final Exception exception = new Exception(message);
                return savePdfToDisk(response.body().byteStream(), response.body().contentLength(), finalUrl.toString(), exception);
            } else {
                IOUtils.closeQuietly(response.body());
                return new PdfDownloadResult(PdfDownloadResultType.SOFTLY_CANCELLED, finalUrl);
            }
        } catch (Throwable throwable) {
            return pdfDownloadResultForErrorThrownWhileDownloading(throwable);
        }
    }

    /**
     * Shared by request failures and copy failures; it always reports the requested pdfUrl, not
     * the post-redirect URL.
     */
    private PdfDownloadResult pdfDownloadResultForErrorThrownWhileDownloading(Throwable throwable) {
        return new PdfDownloadResult(throwable, PdfDownloadResultType.ERROR_THROWN_WHILE_DOWNLOADING, pdfUrl);
    }

    /**
     * Each step logs and swallows its own failure, so a missing directory or file only shows up
     * when StorageCache opens the output stream.
     */
    private void makePdfFile() {
        try {
            pdfFile.getParentFile().mkdirs();
        } catch (Throwable throwable) {
            Logger.e("Could not mkdirs for pdfFile.");
            Logger.e(throwable);
        }

        try {
            pdfFile.createNewFile();
        } catch (Throwable throwable) {
            Logger.e("Could not createNewFile for pdfFile.");
            Logger.e(throwable);
        }
    }

    private PdfDownloadResult savePdfToDisk(final InputStream inputStream, final long streamLengthInBytes, String finalUrl, Exception exception) {
        // Removes the article's existing PDF before a new one is written.
        articleContentResolver.deletePdf();

        OutputStream outputStream = null;
        try {
            makePdfFile();

            outputStream = StorageCache.addArticleFile(androidContext, pdfFile);

            // Copies in 1024-byte chunks until read returns -1 at the end of the stream (or 0).
            byte[] buffer = new byte[1024];
            int bufferLength;
            while ((bufferLength = inputStream.read(buffer)) > 0) {
                // Both cancel checks run before each write, so a cancelled copy stops with a
                // partial file. The finally block still closes both streams, and after a hard
                // cancel onCancelled deletes the file.
                if (isCancelled()) {
                    return new PdfDownloadResult(exception, finalUrl);
                }

                if (mIsSoftlyCancelled) {
                    return new PdfDownloadResult(PdfDownloadResultType.SOFTLY_CANCELLED, finalUrl);
                }

                // Copied into a final local for the runnable; it is this chunk's length, not a
                // running total. OkHttp reports contentLength as -1 when no length was sent, and
                // the long is narrowed to int for the listener.
                final int progress = bufferLength;
                outputStream.write(buffer, 0, bufferLength);
                // Progress is posted to the main thread only for network downloads; blob copies
                // report none.
                if (mPdfBlobStreamOrNull == null) {
                    Threading.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            mListener.onPdfDownloadProgressUpdate(progress, (int)streamLengthInBytes);
                        }
                    });
                }
            }
        } catch (Throwable throwable) {
            Logger.e("Problem saving PDF to disk");
            return pdfDownloadResultForErrorThrownWhileDownloading(throwable);
        } finally {
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(outputStream);
        }

        // Null is the success signal that onPostExecute tests for.
        return null;
    }

    @Override
    protected void onCancelled() {
        // Called on the main thread in place of onPostExecute after cancel(); deleting the file
        // discards any partial copy.
        articleContentResolver.deletePdf();
    }

    @Override
    protected void onPostExecute(PdfDownloadResult result) {
        // Every non-null result except SOFTLY_CANCELLED clears the article's found PDF URL; a soft
        // cancel falls through every branch below and does nothing.
        if (result != null) {

            if (result.type() != PdfDownloadResultType.SOFTLY_CANCELLED) {
                articleContentResolver.article.clearPdfUrlFound();
            }

            if(result.type() == PdfDownloadResultType.INVALID_CONTENT_TYPE) {
                articleContentResolver.crawlStepsExecutor.errorReport().addWebPage("problem opening PDF", "invalid content type");
                finishWithPdfFileDownloadError(DorvotroErrorReportType.PDF_EXPECTED_BUT_RECEIVED_WEBPAGE, newInvalidPdfException("Invalid content type."));
            } else if(result.type() == PdfDownloadResultType.HTML_RETURNED_WITH_STATUS_CODE_403_FORBIDDEN) {

                articleContentResolver.continueCrawlAfterPdfDownload403WithHtml(this, result.finalUrl(), result.htmlBody());
            } else if(result.type() == PdfDownloadResultType.REDIRECT_TO_HTML) {
                // A redirect to HTML ends the crawl only when the URL came from a crawl step's
                // process URL; from any other source the resolver keeps crawling.
                if(mCrawlUrlSource == CrawlUrlSource.CRAWL_STEP_PROCESS_URL) {
                    articleContentResolver.crawlStepsExecutor.errorReport().addWebPage("Process URL redirected to webpage.", "redirected to html, finishing crawl");
                    finishWithPdfFileDownloadError(DorvotroErrorReportType.PDF_EXPECTED_BUT_RECEIVED_WEBPAGE, newInvalidPdfException("Process URL redirected to webpage."));
                } else {
                    articleContentResolver.crawlStepsExecutor.errorReport().addWebPage("problem opening PDF", "redirected to html, continuing crawl");
                    continueCrawlAfterRedirectToHtml();
                }
            } else if (result.type() != PdfDownloadResultType.SOFTLY_CANCELLED) {
                if(result.type() == PdfDownloadResultType.ERROR_THROWN_WHILE_DOWNLOADING) {
                    DorvotroErrorReport report = articleContentResolver.crawlStepsExecutor.errorReport();
                    report.setLastVisited(pdfUrl);
                    // The report gets the throwable's message followed by its full stack trace.
                    report.addWebPageString("unknown error while downloading PDF\n" + result.throwable().getMessage() + Throwables.getStackTraceAsString(result.throwable()));

                    Logger.e(getClass(), "error when downloading a pdf " + result.throwable());
                    finishWithPdfFileDownloadError(DorvotroErrorReportType.ARTICLE_DOWNLOAD_FAIL, result.throwable());
                } else {
                    // Covers any remaining failure type, such as GENERAL_ERROR, using the result's
                    // message.
                    articleContentResolver.crawlStepsExecutor.errorReport().addWebPageString(result.message());
                    finishWithPdfFileDownloadError(DorvotroErrorReportType.PDF_LOAD_FAIL, newInvalidPdfException("Unknown PDF Download Error."));
                }
            }
        } else {
            // A null result means the file was written to disk; check whether it is a usable PDF.
            boolean havePdfFile = articleContentResolver.tryToFinishWithProbablePdfFile(pdfFile);

            // The success report is filled in before validity is known, so these fields are set
            // even when validation below fails.
            articleContentResolver.successReport.setPdfDownloadDate(new Date());
            // Size in decimal megabytes: 2,500,000 bytes gives 2.5.
            float sizeOfPdf = (float) (pdfFile.length() / 1E06);
            articleContentResolver.successReport.setSizeOfPdf(sizeOfPdf);
            PossiblePdfUrl foundUrl = articleContentResolver.article.getPdfUrlFoundWhileCrawling();
            articleContentResolver.successReport.setLastVisited(foundUrl != null ? foundUrl.rawUrl : "");

            if (havePdfFile) {
                DorvotroErrorReporter.sendSuccessReport(articleContentResolver.successReport, articleContentResolver.article);
            } else {
                // The downloaded file isn't a usable PDF, so drop the URL we tried.
                articleContentResolver.article.clearPdfUrlFound();
                // Validation is run here to get a reason string for the error report and the
                // exception.
                PdfValidation pdfValidation = PdfValidation.check(pdfFile);
                articleContentResolver.crawlStepsExecutor.errorReport().addWebPage("problem opening PDF", pdfValidation.invalidReason);
                finishWithPdfFileDownloadError(DorvotroErrorReportType.PDF_LOAD_FAIL, newInvalidPdfException("Not a valid pdf: " + pdfValidation.invalidReason));
            }
        }
    }

    private static Throwable newInvalidPdfException(String message) {
        return new InvalidObjectException(message);
    }

    /**
     * Continues crawl after PDF download yielded receiving an HTML page. Delegates back to {@link
     * ArticleContentResolver}.
     */
    private void continueCrawlAfterRedirectToHtml() {
        articleContentResolver.continueCrawlAfterRedirectToHtmlFromPdfDownload(this);
    }

    /**
     * The resolver is told about the failure while pdfFile still exists; the file is deleted only
     * afterwards.
     */
    private void finishWithPdfFileDownloadError(DorvotroErrorReportType errorType, Throwable throwable) {
        articleContentResolver.finishWithPdfFileDownloadError(errorType, pdfFile, pdfUrl, throwable);
        articleContentResolver.deletePdf();
    }
}
