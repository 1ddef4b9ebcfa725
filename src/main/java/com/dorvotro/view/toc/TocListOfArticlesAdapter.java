/*
 * Supplies the article list's rows by working out every position again on each call from three
 * live sources: the displayed issue's embargo flag, the bookshelf's unread count, and the issue's
 * articles page. Nothing is cached, so count, item and view lookups agree only while those sources
 * stay unchanged between calls, and a change needs notifyDataSetChanged, as the save callback
 * does. Article rows carry their Article as the view tag, and onArticleRowClicked reads that tag.
 * The other rows clear it, so a recycled row can't open an old article. Drawing rows also drives
 * controller work: it fetches the next page and reports that articles were shown.
 */
package com.dorvotro.view.toc;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.dorvotro.R;
import com.dorvotro.app.BzApp;
import com.dorvotro.controller.LibraryController;
import com.dorvotro.controller.LoadState;
import com.dorvotro.controller.TocController;
import com.dorvotro.controller.TocControllerState;
import com.dorvotro.models.bookshelf.BookshelfManager;
import com.dorvotro.models.collection.CollectionManager;
import com.dorvotro.models.core.journal.Article;
import com.dorvotro.models.core.journal.Issue;
import com.dorvotro.models.crawling.CrawlListener;
import com.dorvotro.models.v2api.V2ApiArticlesPage;
import com.dorvotro.utils.AndroidViewUtils;
import com.dorvotro.view.collection.CollectionDialogs;
import com.dorvotro.view.collection.CollectionItemMoveMode;
import com.dorvotro.view.crawling.BackgroundMyArticlesCrawlListener;
import com.dorvotro.view.dialog.DialogUtils;

import org.apache.commons.lang.StringUtils;

/**
 * The articles of the chosen issue. Rows, after the padding row: the embargo notice when the issue
 * has no full text, a "mark this issue read" row while it has unread articles, one row per loaded
 * article, and a last row while more articles are to come (loading, or failed: tap to retry).
 * Showing that last row asks for the next page of articles.
 */
class TocListOfArticlesAdapter extends AbstractTocListAdapter {
    TocListOfArticlesAdapter(TocPageView pageView) {
        super(pageView);
    }

    private V2ApiArticlesPage articlesPage() {
        // Each call reads the page again from the displayed issue, so it reflects whatever
        // articles have been fetched so far.
        return getDisplayedIssue().articlesPage();
    }

    private boolean hasEmbargoHeader() {
        final Issue issue = getDisplayedIssue();
        // A missing issue simply means there is no embargo row.
        return Issue.isNotNull(issue) && issue.isEmbargoedOrOutsideSubscription();
    }

    private int unreadCountForIssue() {
        final Issue issue = getDisplayedIssue();
        // With no issue the count is 0. The count is looked up by journal id and issue id, so the
        // mark-read row disappears as soon as the bookshelf reports no unread articles.
        return Issue.isNotNull(issue) ?
                BookshelfManager.get().unreads().unreadCountForIssue(tocActivity().chosenJournalId(), issue.typedId()) : 0;
    }

    private int headerRowCount() {
        // Gives 0, 1 or 2. Example: an embargoed issue with 3 unread articles gives 2, with the
        // embargo row at 0, the mark-read row at 1 and the first article at 2.
        return (hasEmbargoHeader() ? 1 : 0) + (unreadCountForIssue() > 0 ? 1 : 0);
    }

    private boolean hasLoadingMoreOrErrorRow() {
        // The trailing row exists before the first page arrives (count 0, loading or failure text)
        // and while more pages remain.
        return articlesPage().count() == 0 || articlesPage().hasMoreItemsThatNeedFetching();
    }

    @Override
    protected int getCount_protected() {
        // Example: one header row, 20 loaded articles and more to fetch gives 1 + 20 + 1 = 22.
        return headerRowCount() + articlesPage().count() + (hasLoadingMoreOrErrorRow() ? 1 : 0);
    }

    boolean isPositionForEmbargoHeaderOrMarkUnreadRow(int position) {
        // Every position before the first article is a header row; isPositionForEmbargoHeader
        // decides which kind.
        return position < headerRowCount();
    }

    private boolean isPositionForEmbargoHeader(int position) {
        // The embargo notice, when present, is always first, so with both headers the mark-read
        // row is at position 1.
        return position == 0 && hasEmbargoHeader();
    }

    @Override
    protected boolean isPositionForLoadingMoreOrErrorRow(int position) {
        // The trailing row comes right after the last article: with 1 header and 20 articles it is
        // at position 21.
        return hasLoadingMoreOrErrorRow() && position == headerRowCount() + articlesPage().count();
    }

    @Override
    protected Object getItem_protected(int position) {
        if (isPositionForEmbargoHeaderOrMarkUnreadRow(position) || isPositionForLoadingMoreOrErrorRow(position)) {
            // Header and trailing rows have no backing item.
            return null;
        }
        // Subtracting the header count turns a list position into a page index: position 2 with
        // two headers is article 0.
        return articlesPage().get(position - headerRowCount());
    }

    @Override
    protected View getView_protected(int position, View convertView, ViewGroup parent) {
        // The embargo check must come before the combined header check, because position 0
        // satisfies both.
        if (isPositionForEmbargoHeader(position)) {
            return newEmbargoHeaderRow(convertView, parent);
        }
        else if (isPositionForEmbargoHeaderOrMarkUnreadRow(position)) {
            return newMarkIssueReadRow(convertView);
        }
        else if (isPositionForLoadingMoreOrErrorRow(position)) {
            return newLoadingMoreOrErrorRow(convertView);
        }
        // Articles are on screen now, so returning to this page keeps the list.
        mPageView.onFirstPageOfArticlesLoaded(TocController.get().chosenIssueId());
        // Reaching this point means the position is neither a header nor the trailing row, so the
        // item is an Article.
        return newArticleRow((Article) getItem_protected(position), convertView, parent);
    }

    private View newEmbargoHeaderRow(View convertView, ViewGroup parent) {
        View row = convertView;
        // The list recycles views of every row kind, so a view is reused only if its id shows it
        // is the embargo row. The cast below needs the layout's root to be that TextView.
        if (row == null || row.getId() != R.id.embargo_text) {
            row = LayoutInflater.from(context()).inflate(R.layout.list_of_articles_embargo_text_row, parent, false);
        }
        ((TextView) row).setText(getDisplayedIssue().getEmbargoedHeaderText(LibraryController.get().library(), context()));
        return row;
    }

    private View newMarkIssueReadRow(View convertView) {
        View row = newGenericRow(convertView);
        // Clearing the tag stops onArticleRowClicked from opening an article through a recycled
        // article row.
        row.setTag(null);
        AndroidViewUtils.setButtonText(row, context().getString(R.string.mark_this_issue_read));
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TocController.get().actions().markIssueRead();
            }
        });
        return row;
    }

    private View newLoadingMoreOrErrorRow(View convertView) {
        View row = newGenericRow(convertView);
        row.setTag(null);
        // Drops a listener left by a recycled mark-read or article row.
        row.setOnClickListener(null);

        // The failure text wins over both loading texts.
        final boolean failed = TocController.get().state().loadState == LoadState.LOAD_FAILED;
        final int textId;
        if (failed) {
            textId = R.string.loading_toc_item_failure;
        }
        else if (articlesPage().count() == 0) {
            // No articles yet means the first page is still on its way, so no extra fetch is asked
            // for here.
            textId = R.string.loading_toc_articles;
        }
        else {
            textId = R.string.loading_more_toc_articles;
            // This row comes into view at the end of the loaded articles: fetch the next page.
            if (TocController.get().state().enumState == TocControllerState.ISSUE_ARTICLE_LIST) {
                TocController.get().actions().loadMoreArticlesIfNeeded();
            }
        }
        AndroidViewUtils.setButtonText(row, context().getString(textId));
        return row;
    }

    private View newArticleRow(final Article article, View convertView, ViewGroup parent) {
        View row = convertView;
        // Same recycling check as the embargo row, keyed on the article row's id.
        if (row == null || row.getId() != R.id.issue_list_item) {
            row = LayoutInflater.from(context()).inflate(R.layout.issue_article_list_item, parent, false);
        }
        // The layout params are reset on every bind: full width, height of the content.
        row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));
        // This tag is what onArticleRowClicked reads to open the article.
        row.setTag(article);

        ((TextView) row.findViewById(R.id.issue_list_item_title)).setText(article.getHtmlStrippedTitle());
        // Empty or null authors and page labels are hidden, so they take no space.
        setTextOrHide((TextView) row.findViewById(R.id.issue_list_item_authors), article.getArticleAuthors());
        setTextOrHide((TextView) row.findViewById(R.id.issue_list_item_page_num), article.getPageLabel());

        final TextView restrictedTitle = (TextView) row.findViewById(R.id.restricted_title);
        if (article.isRestricted()) {
            restrictedTitle.setText(article.restrictionType().stringId());
            restrictedTitle.setVisibility(View.VISIBLE);
            tocActivity().recordRestrictionImpressionIfNeeded(article);
        }
        else {
            restrictedTitle.setVisibility(View.GONE);
        }

        final boolean unread = BookshelfManager.get().unreads().isUnread(article.typedId());
        // INVISIBLE rather than GONE keeps the indicator's space, so titles line up whether or not
        // an article is unread.
        row.findViewById(R.id.issue_list_item_unread_indicator).setVisibility(unread ? View.VISIBLE : View.INVISIBLE);

        // Shows "saved" only for a signed-in user, and CollectionManager.get() is reached only
        // after hasInstance() holds.
        final boolean saved = tocActivity().isUserAuthenticated() && CollectionManager.hasInstance()
                && CollectionManager.get().hasItemInAnyCollection(article);
        ((TextView) row.findViewById(R.id.issue_list_item_download_button_text))
                .setText(saved ? R.string.toc__article_saved : R.string.save);
        // The listener is set again on every bind, so a recycled row never saves the article it
        // showed before.
        row.findViewById(R.id.issue_list_item_download_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CollectionDialogs.showAddArticleToCollectionsOrErrorDialog(tocActivity(), article,
                        new DialogUtils.DialogCallback() {
                            @Override
                            public void onOperationCompleted() {
                                // Once the collection dialog completes, the article's PDF is
                                // queued for background download and the list redraws so the
                                // button shows "saved".
                                BzApp.get().getCrawlJobQueue().getArticleContentEventually(article,
                                        new BackgroundMyArticlesCrawlListener(), CrawlListener.CrawlTarget.PDF);
                                notifyDataSetChanged();
                            }
                        },
                        "TocSaveToSpecificCollection",
                        CollectionItemMoveMode.CAN_BOTH_ADD_AND_REMOVE_TO_FROM_ANY_COLLECTION);
            }
        });
        return row;
    }

    private static void setTextOrHide(TextView textView, String text) {
        // isEmpty is true for both null and "", and either one hides the view.
        if (StringUtils.isEmpty(text)) {
            textView.setVisibility(View.GONE);
        }
        else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        }
    }

    /**
     * Opens the article of a tapped row.
     */
    void onArticleRowClicked(View view) {
        // Header and loading rows carry null tags, so tapping them does nothing here.
        if (view.getTag() instanceof Article) {
            TocController.get().actions().chooseArticle((Article) view.getTag());
        }
    }
}
