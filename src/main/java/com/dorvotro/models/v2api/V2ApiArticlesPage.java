/*
 * Page of articles paired with the cursor for the next page, with EMPTY as a shared empty page and
 * a way to grow a page by appending the next one.
 */
package com.dorvotro.models.v2api;

import com.dorvotro.models.core.journal.Article;
import com.dorvotro.models.v2api.urlparams.V2ApiPaginationCursor;

import java.util.ArrayList;
import java.util.List;

public final class V2ApiArticlesPage extends V2ApiPage<Article> {
    public static final V2ApiArticlesPage EMPTY = newEmptyInstance();


    public V2ApiArticlesPage(List<Article> articles, V2ApiPaginationCursor paginationCursor) {
        super(articles, paginationCursor);
    }

    private V2ApiArticlesPage() {
        super(new ArrayList<Article>(),
            V2ApiPaginationCursor.NULL);
    }

    private static V2ApiArticlesPage newEmptyInstance() {return new V2ApiArticlesPage();}

    /**
     * Builds a new page and leaves both inputs unchanged. When this page has no items, the next
     * page is returned as is. Otherwise items are concatenated in order and the next page's cursor
     * is kept. Example: 20 items plus 20 more give 40 items with the second page's cursor.
     */
    public V2ApiArticlesPage newInstanceWithAppendedPage(V2ApiArticlesPage nextPage) {
        if (this.count() == 0) {
            return nextPage;
        } else {
            //merge, then build new instance
            final List<Article> mergedList = new ArrayList<>();
            mergedList.addAll(this.rawItems());
            mergedList.addAll(nextPage.rawItems());
            V2ApiArticlesPage mergedInstance = new V2ApiArticlesPage(mergedList,
                nextPage.cursor());
            return mergedInstance;
        }
    }
}
