/*
 * Marks a crawl failure caused by an article restriction and stores its type; the report hook has
 * an empty body, so no error report is sent for it.
 */
package com.dorvotro.models.crawling;

import com.dorvotro.models.core.journal.Article;
import com.dorvotro.models.core.journal.ArticleRestrictionType;
import com.dorvotro.models.reporting.DorvotroErrorReport;

public class RestrictedArticleError extends KnownCrawlingError {
    private final ArticleRestrictionType mRestrictionType;

    public RestrictedArticleError(ArticleRestrictionType restrictionType) {
        this.mRestrictionType = restrictionType;
    }

    @Override
    protected void sendErrorReportIfNeeded(DorvotroErrorReport errorReport, Article article) {
        // we don't send an error report for restricted articles
    }
}
