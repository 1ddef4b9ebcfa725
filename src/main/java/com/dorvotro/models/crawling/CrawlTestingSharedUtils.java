/*
 * Holds the log tag and the success and failure markers used by crawl-testing logs; it cannot be
 * instantiated.
 */
package com.dorvotro.models.crawling;

/** Log constants shared by crawl testing. */
public final class CrawlTestingSharedUtils {

  public static final String LOG_TAG = "CrawlTesting";

  public static final String LOG_SUCCESS_SIGNATURE = "CrawlTestingSucceeded";

  public static final String LOG_FAILURE_SIGNATURE = "CrawlTestingFailed";

  private CrawlTestingSharedUtils() {}
}
