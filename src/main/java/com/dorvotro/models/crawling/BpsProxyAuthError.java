/*
 * Crawl error for a failed BPS proxy login; it reports itself as an auth failure.
 */
package com.dorvotro.models.crawling;

import com.dorvotro.models.core.journal.Article;
import com.dorvotro.models.reporting.DorvotroErrorReport;
import com.dorvotro.models.reporting.DorvotroErrorReportType;
import com.dorvotro.models.reporting.DorvotroErrorReporter;

public class BpsProxyAuthError extends KnownCrawlingError {

    @Override
    protected void sendErrorReportIfNeeded(DorvotroErrorReport errorReport, Article article) {
        // Tags the report before sending, so every report from this error carries BPS_AUTH_FAIL.
        errorReport.setErrorType(DorvotroErrorReportType.BPS_AUTH_FAIL);
        DorvotroErrorReporter.sendErrorReport(errorReport, article);
    }
}
