/*
 * Page of issues without a pagination cursor, built with the index of the issue to show first and
 * an id lookup map filled at construction. It also scans the leading issues for embargo or
 * subscription restrictions. It can rebuild an articles-in-press issue with embargo and
 * subscription flags derived from a list of such issues.
 */
package com.dorvotro.models.v2api;

import com.dorvotro.models.core.journal.Issue;
import com.dorvotro.models.core.journal.IssueId;
import com.dorvotro.models.core.journal.Journal;
import com.dorvotro.models.v2api.urlparams.V2ApiPaginationCursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class V2ApiIssuesPage extends V2ApiPage<Issue> {
    /**
     * Empty page with index 0; getFirstIssueThatShouldBeDisplayed returns Issue.NULL for it, since
     * 0 is not below a count of 0.
     */
    public static final V2ApiIssuesPage EMPTY = new V2ApiIssuesPage(
        new ArrayList<Issue>(),
        0);


    private final int mIndexOfFirstIssue;
    private final Map<IssueId, Issue> mIssueIdMap;

    public V2ApiIssuesPage(List<Issue> issues, int indexOfFirstIssue) {
        // Issue pages always use the NULL cursor, so hasMoreItemsThatNeedFetching is false for
        // them.
        super(issues, V2ApiPaginationCursor.NULL);
        this.mIndexOfFirstIssue = indexOfFirstIssue;

        mIssueIdMap = new HashMap<>();
        // If two issues share an id, the later one wins in the map.
        for (int index = 0; index < issues.size(); index++) {
            Issue issue = issues.get(index);
            IssueId id = issue.typedId();
            mIssueIdMap.put(id, issue);
        }
    }

    //region getters
    public Issue getFirstIssueThatShouldBeDisplayed() {
        // Out-of-range indices, including negative ones, give Issue.NULL instead of throwing.
        if (mIndexOfFirstIssue >= 0 && mIndexOfFirstIssue < this.count()) {
            Issue issue = this.rawItems().get(mIndexOfFirstIssue);
            return issue;
        } else {return Issue.NULL;}
    }

    public Issue getIssueById(IssueId issueId) {
        // Null ids and unknown ids both yield Issue.NULL.
        if (IssueId.isNotNull(issueId)) {
            Issue issue = mIssueIdMap.get(issueId);
            return issue != null ? issue : Issue.NULL;
        } else {return Issue.NULL;}
    }
    //endregion getters


    // region AIP handling
    public IssueId idOfLastIssueThatIsEmbargoedOrOutsideSubscription() {
        // Walks from the top and stops at the first unrestricted issue, so restricted issues below
        // it are ignored. Example: restricted, restricted, open, restricted returns the second
        // issue's id; an open first issue returns IssueId.NULL.
        IssueId idOfLastEmbargoedIssue = IssueId.NULL;

        //NOTE - this function is assuming the embargoed AIP issues will be at the top of the list
        for (Issue issue : this.rawItems()) {
            if (issue.isEmbargoed() || issue.isOutsideSubscription()) {
                idOfLastEmbargoedIssue = issue.typedId();
            } else {
                break;
            }
        }

        return idOfLastEmbargoedIssue;
    }




    private static boolean isAnyIssueEmbargoed(List<Issue> aipIssues) {
        for (Issue issue : aipIssues) {
            if (issue.isEmbargoed()) {
                return true;
            }
        }

        return false;
    }


    private static boolean isAnyIssueOutsideSubscription(List<Issue> aipIssues) {
        for (Issue issue : aipIssues) {
            if (issue.isOutsideSubscription()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Non-AIP issues are returned unchanged. For an AIP issue, it is embargoed if the journal
     * comes from an aggregator or any new issue is embargoed, and within subscription unless any
     * new issue is outside it. A new instance is built only when some restriction applies and a
     * flag differs. Example: a non-aggregator journal whose new data carries no restriction leaves
     * the issue as is, even if it is currently marked embargoed.
     */
    public static Issue returnNewAipInstanceWithEmbargoStatusIfNecessary(Journal listJournal, List<Issue> aipIssues, Issue issue) {
        if (issue.isForArticlesInPress()) {
            final boolean isNewDataEmbargoed = isAnyIssueEmbargoed(aipIssues);
            final boolean isNewDataOutsideSubscription = isAnyIssueOutsideSubscription(aipIssues);

            final boolean hasEmbargoStatus = isNewDataEmbargoed || isNewDataOutsideSubscription;

            final boolean shouldEmbargo = listJournal.isJournalFromAggregator() || isNewDataEmbargoed;
            final boolean shouldUpdateSubscriptionStatus = !isNewDataOutsideSubscription;

            if ((shouldEmbargo || hasEmbargoStatus) && (issue.isEmbargoed() != shouldEmbargo || issue.isWithinSubscription() != shouldUpdateSubscriptionStatus)) {
                issue = Issue.newAipIssueWithEmbargoAndSubscriptionStatus(issue, shouldEmbargo, shouldUpdateSubscriptionStatus);
            }
        }
        return issue;
    }
    // endregion AIP handling
}
