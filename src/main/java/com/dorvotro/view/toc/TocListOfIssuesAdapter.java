/*
 * Builds the issue list from TocController's issues page, which it reads on every call, so the
 * count and rows follow whatever the controller has fetched. While that page is empty the adapter
 * reports one placeholder row, and its text depends on the error state of the library controller's
 * issue fetcher. Each issue row is tagged with its Issue.
 */
package com.dorvotro.view.toc;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.dorvotro.R;
import com.dorvotro.controller.LibraryController;
import com.dorvotro.controller.TocController;
import com.dorvotro.models.bookshelf.BookshelfManager;
import com.dorvotro.models.core.journal.Issue;
import com.dorvotro.utils.AndroidViewUtils;

/**
 * The chosen journal's issues, one row each. Until the issue list has loaded, a single row tells
 * that it is loading or that it failed (tapping it retries).
 */
class TocListOfIssuesAdapter extends AbstractTocListAdapter {
    TocListOfIssuesAdapter(TocPageView pageView) {
        super(pageView);
    }

    private boolean hasIssues() {
        return TocController.get().issuesPage().count() > 0;
    }

    @Override
    protected int getCount_protected() {
        // Never 0: an empty page gives 1 for the placeholder row, and 12 issues give 12.
        return hasIssues() ? TocController.get().issuesPage().count() : 1;
    }

    @Override
    protected boolean isPositionForLoadingMoreOrErrorRow(int position) {
        return !hasIssues() && position == 0;
    }

    @Override
    protected Object getItem_protected(int position) {
        // There are no header rows, so the list position is the issue's index in the page.
        return isPositionForLoadingMoreOrErrorRow(position) ? null : TocController.get().issuesPage().get(position);
    }

    @Override
    protected View getView_protected(int position, View convertView, ViewGroup parent) {
        if (isPositionForLoadingMoreOrErrorRow(position)) {
            View row = newGenericRow(convertView);
            final boolean failed = LibraryController.get().listOfIssuesFetcher().isInErrorState();
            // Clears a tag left by a recycled issue row.
            row.setTag(null);
            AndroidViewUtils.setButtonText(row, context().getString(
                    failed ? R.string.loading_toc_item_failure : R.string.loading_toc_issues));
            return row;
        }

        View row = convertView;
        if (row == null || row.getId() != R.id.issue_list_item) {
            row = LayoutInflater.from(context()).inflate(R.layout.issue_list_item, parent, false);
        }
        // Every issue row gets the same fixed height, taken from a dimension resource.
        row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                row.getResources().getDimensionPixelSize(R.dimen.collection_list_item_height)));

        // Reached only when the page has issues, since the placeholder case returned above.
        final Issue issue = TocController.get().issuesPage().get(position);
        row.setTag(issue);

        ((TextView) row.findViewById(R.id.issue_title)).setText(issue.getIssueTitle());
        ((TextView) row.findViewById(R.id.issue_year)).setText(issue.isForArticlesInPress() ?
                context().getString(R.string.toc_current_year_for_aip) : issue.getDisplayDateYear());

        // Issues without full text carry a lock.
        row.findViewById(R.id.lock_icon).setVisibility(issue.isEmbargoedOrOutsideSubscription() ? View.VISIBLE : View.GONE);

        final TextView unreadBadge = (TextView) row.findViewById(R.id.issue_list_item_unread_badge);
        final int unreadCount = BookshelfManager.get().unreads().unreadCountForIssue(tocActivity().chosenJournalId(), issue.typedId());
        unreadBadge.setText(String.valueOf(unreadCount));
        // The text is always set, but the badge is hidden when the count is 0.
        unreadBadge.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE);

        // The issue whose articles are shown in the next tab is highlighted.
        row.setBackgroundColor(row.getResources().getColor(issue.equals(getDisplayedIssue()) ?
                R.color.light_grey_background__selected : R.color.white));
        return row;
    }
}
