/*
 * Reports a successful article download with timings, file size, last visited URL and the user's
 * email. The constructor records the start time; callers set the resolution and PDF download times
 * and the size through chained setters. format() turns these into seconds for the query string.
 */
package com.dorvotro.models.reporting;

import com.dorvotro.app.BzApp;
import com.dorvotro.utils.PojoUtils;

import java.io.UnsupportedEncodingException;
import java.util.Date;

/**
 * A report sent to tell the server that we had no problems
 *
 */
public class DorvotroSuccessReport extends DorvotroReport {

    private Date resolutionDate;
    private Date pdfDownloadDate;
    private Date startDate;
    private float sizeOfPdf;

    /**
     * The start time is taken at construction, so the object should be created when the retrieval
     * begins.
     */
    public DorvotroSuccessReport() {
        startDate = new Date();
        sizeOfPdf = 0;
    }

    public DorvotroSuccessReport setResolutionDate(Date date) {
        resolutionDate = date;
        return this;
    }

    public DorvotroSuccessReport setPdfDownloadDate(Date date) {
        pdfDownloadDate = date;
        return this;
    }

    public DorvotroSuccessReport setSizeOfPdf(float size) {
        sizeOfPdf = size;
        return this;
    }

    @Override protected void format() throws UnsupportedEncodingException {
        // -1 marks a time that could not be worked out because a date was never set; it is sent as
        // "-1.0".
        float articleResolutionTime = -1;
        float pdfDownloadTime = -1;
        if (resolutionDate != null && startDate != null) {
            // Milliseconds divided by 1000.0; for example, resolution 2500 ms after start gives
            // 2.5, sent as "2.5".
            articleResolutionTime = (float) ((resolutionDate.getTime() - startDate.getTime()) / 1000.0);
        }
        if (resolutionDate != null && pdfDownloadDate != null) {
            // Measured from resolution to PDF download, not from the start, so both dates must be
            // set.
            pdfDownloadTime = (float) ((pdfDownloadDate.getTime() - resolutionDate.getTime()) / 1000.0);
        }

        // Times are reported in seconds
        addQueryParameter("article_resolution_time", String.format(PojoUtils.ENGLISH_LOCALE_FOR_STRING_TRANSFORM_METHODS, "%.1f", articleResolutionTime), false);
        addQueryParameter("pdf_download_time", String.format(PojoUtils.ENGLISH_LOCALE_FOR_STRING_TRANSFORM_METHODS, "%.1f", pdfDownloadTime), false);
        addQueryParameter("file_size", String.format(PojoUtils.ENGLISH_LOCALE_FOR_STRING_TRANSFORM_METHODS, "%.1f", sizeOfPdf), false);
        addQueryParameter("lastURLAccessed", lastVisited);
        addQueryParameter("email", BzApp.get().getBzAuthManager().getCurrentUser().email());
    }
}
