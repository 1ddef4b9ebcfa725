package com.dorvotro.view.collection;

import com.dorvotro.models.crawling.NoopCrawlListener;

/** Crawl listener used by the My Articles pages to react to downloaded PDFs. */
public abstract class MyArticlesPdfDownloadedListener extends NoopCrawlListener {
}
