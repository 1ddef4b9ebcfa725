package com.dorvotro.models.core.journal;

import com.dorvotro.utils.PojoUtils;

import java.util.List;

/**
 * Represents the possible types of "default" issues
 * that we want to display for a journal.
 * In other words, when displaying the list of issues for
 * a given journal, show us this issue first.
 *
 */
public enum DefaultIssueType {
    /**
     * This will be the journal's current issue.
     * **NOTE: If the first issue is for Articles In Press and there are other issues,
     * we need to get the next (non-Articles In Press) issue.***
     */
    CURRENT {
        // Expects a non-empty list, since get(0) throws on an empty one. Returns 0, or 1 when the
        // first entry is Articles In Press and another issue follows it. A list holding only an
        // Articles In Press issue gives 0.
        @Override
        public int getIndexOfFirstIssueToDisplay(final List<Issue> issues) {
            final Issue mostRecentIssue = issues.get(0);
            int indexOfCurrentIssue = 0;
            if (mostRecentIssue.isForArticlesInPress() && issues.size() > 1) {
                indexOfCurrentIssue = 1;
            }
            return indexOfCurrentIssue;
        }
    },

    /**
     * In other words, the most recent issue with full-text articles on display.
     */
    LATEST_FULL_TEXT {
        // The scan starts at the CURRENT index, so a leading Articles In Press entry is skipped.
        // It returns the first issue that is neither embargoed nor outside the subscription. If
        // there is none, it falls back to the CURRENT index. Example: [AIP, embargoed, open] gives
        // 2.
        @Override
        public int getIndexOfFirstIssueToDisplay(final List<Issue> issues) {
            final int indexOfCurrentIssue = CURRENT.getIndexOfFirstIssueToDisplay(issues);
            int indexOfFirstFullTextIssue = indexOfCurrentIssue;
            for (int i = indexOfCurrentIssue; i < issues.size(); i++) {
                final Issue issue = issues.get(i);
                if (!issue.isEmbargoedOrOutsideSubscription()) {
                    indexOfFirstFullTextIssue = i;
                    break;
                }
            }
            return indexOfFirstFullTextIssue;
        }
    };

    public static final DefaultIssueType FALLBACK = CURRENT;

    /**
     * @return in most cases, we want to point to the current issue
     */
    public abstract int getIndexOfFirstIssueToDisplay(List<Issue> issues);

    //region V2 API RELATED
    // For converting to and from V2 API values.

    public String v2ApiValue() {
        return PojoUtils.toEnglishLowerCase(name());
    }

    /**
     * Matches the lowercase name without regard to case. A null or unmatched value returns
     * FALLBACK instead of throwing.
     */
    public static DefaultIssueType getFromV2ApiValue(final String defaultIssueTypeString) {
        for (final DefaultIssueType val : values()) {
            if (val.v2ApiValue().equalsIgnoreCase(defaultIssueTypeString)) {
                return val;
            }
        }

        return FALLBACK;
    }
    //endregion
}
