package com.dorvotro.models.analytics;

import com.dorvotro.app.Events;
import com.dorvotro.app.FeatureFlag;
import com.dorvotro.app.GlobalState;
import com.dorvotro.models.core.journal.Article;
import com.dorvotro.models.core.journal.Issue;

/**
 * Which analytics property events go to, and the dimensions that describe an article.
 */
public final class AnalyticsDefaults {

    private AnalyticsDefaults() {
    }

    /**
     * Production builds are the live production, hotfix and release candidate branches. Every
     * other branch sends to staging (FeatureFlag.SEND_ANALYTICS_TO_STAGING).
     */
    public static boolean isCurrentVcsBranchConsideredProduction() {
        return GlobalState.isLiveProductionBranch() || GlobalState.isHotfixBranch() || GlobalState.isReleaseCandidateBranch();
    }

    /**
     * The foreground property: production unless the staging switch in the debug options (or the
     * branch) sends analytics to staging.
     */
    public static AnalyticsProperty getAnalyticsProperty() {
        return getAnalyticsProperty(false);
    }

    /**
     * Events of the unreads notification pass go to the background property, except those that
     * Events routes to the foreground property.
     */
    public static AnalyticsProperty getAnalyticsPropertyForEvent(final String eventType) {
        final boolean background = !Events.shouldEventAlwaysGoToForegroundProperty(eventType)
                && Events.shouldEventAlwaysGoToBackgroundProperty(eventType);
        return getAnalyticsProperty(background);
    }

    private static AnalyticsProperty getAnalyticsProperty(final boolean background) {
        if (FeatureFlag.SEND_ANALYTICS_TO_STAGING.isEnabled()) {
            return background ? AnalyticsProperty.NON_PRODUCTION_BACKGROUND : AnalyticsProperty.NON_PRODUCTION_FOREGROUND;
        }
        return background ? AnalyticsProperty.PRODUCTION_BACKGROUND : AnalyticsProperty.PRODUCTION_FOREGROUND;
    }

    /**
     * The article, issue and journal ids of an article. Ids that are unknown stay empty, and
     * AnalyticsManager leaves empty values out.
     */
    public static AnalyticsDimensionOverride[] getDimensionOverrides(final Article article) {
        final Issue issue = article.getIssue();
        final boolean hasJournal = issue != null && issue.getJournalSubset() != null;
        return new AnalyticsDimensionOverride[] {
                new AnalyticsDimensionOverride(AnalyticsDimension.ARTICLE_ID, article.typedId().raw()),
                new AnalyticsDimensionOverride(AnalyticsDimension.ISSUE_ID, issue == null ? "" : issue.getIssueBZIDWithNoPrefix()),
                new AnalyticsDimensionOverride(AnalyticsDimension.JOURNAL_ID, hasJournal ? "" + issue.getJournalSubset().getJournalId() : "")
        };
    }
}
