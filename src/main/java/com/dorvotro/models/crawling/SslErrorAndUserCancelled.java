/*
 * Represents a crawl stopped after an SSL error that the user cancelled, wrapping the platform
 * SslError.
 */
package com.dorvotro.models.crawling;

import android.net.http.SslError;

import com.dorvotro.models.core.journal.Article;
import com.dorvotro.models.reporting.DorvotroErrorReport;
import com.dorvotro.models.reporting.DorvotroErrorReportType;
import com.dorvotro.models.reporting.DorvotroErrorReporter;

public class SslErrorAndUserCancelled extends KnownCrawlingError {
    private final SslError mNativeSslError;

    public SslErrorAndUserCancelled(SslError nativeSslError) {
        this.mNativeSslError = nativeSslError;
    }

    @Override
    public String toString() {
        // Uses the platform error's own description.
        return mNativeSslError.toString();
    }

    @Override
    protected void sendErrorReportIfNeeded(DorvotroErrorReport errorReport, Article article) {
        // The type is set on the passed report before it is sent, so the report is filed as this
        // case.
        errorReport.setErrorType(DorvotroErrorReportType.SSL_ERROR_AND_USER_CANCELLED);
        DorvotroErrorReporter.sendErrorReport(errorReport, article);
    }
}
