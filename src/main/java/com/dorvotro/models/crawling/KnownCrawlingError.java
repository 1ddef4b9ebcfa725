/*
 * Abstract Error base for known crawl failures that can send their own report for an article.
 */
package com.dorvotro.models.crawling;

import com.dorvotro.models.core.journal.Article;
import com.dorvotro.models.reporting.DorvotroErrorReport;

public abstract class KnownCrawlingError extends Error {

    protected abstract void sendErrorReportIfNeeded(DorvotroErrorReport errorReport, Article article);
}
