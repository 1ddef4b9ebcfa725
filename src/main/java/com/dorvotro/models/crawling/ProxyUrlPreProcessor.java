/*
 * Builds a proxied URL by filling placeholder keys in a proxy URL template with parts of a target
 * URL, article, issue and journal fields, stored library credentials and app details. substitute
 * parses the target URL once, then passes the template through every UrlReplacement constant in
 * declaration order. Each constant replaces its own keys with a value it computes. A key written
 * with one extra leading "$" gets the URL-encoded value, and a bare key gets the raw value.
 * Replacement is plain substring replacement in that fixed order, so a constant whose key is a
 * prefix of another constant's key must come after it.
 */
package com.dorvotro.models.crawling;

import com.dorvotro.app.BzApp;
import com.dorvotro.controller.LibraryController;
import com.dorvotro.models.core.journal.Article;
import com.dorvotro.models.core.journal.Journal;
import com.dorvotro.models.v2api.V2ApiAccessTokenFetcher;
import com.dorvotro.utils.AndroidDeviceUtils;
import com.dorvotro.utils.Logger;
import com.google.common.collect.Lists;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ProxyUrlPreProcessor {

    public String substitute(String unEscapedRawUrl, String proxyUrl, Article article, ParsedCrawlSteps parsedCrawlSteps) {
        try {
            URL urlObj = new URL(unEscapedRawUrl);

            // Each constant rewrites the previous constant's output, so text inserted earlier can
            // still match a later constant's keys.
            for (UrlReplacement replacement : UrlReplacement.values()) {
                proxyUrl = replacement.replaceValues(proxyUrl, urlObj, parsedCrawlSteps, article);
            }
        } catch (MalformedURLException error) {
            Logger.e(ProxyUrlPreProcessor.class, "error parsing URL:" + unEscapedRawUrl + ", returning URL: " + proxyUrl + " " + error);
        }

        return proxyUrl;
    }

    /**
     * "&amp;" is decoded last so "a&amp;lt;b" becomes "a&lt;b" rather than "a<b".
     */
    public static String unEscapeUrl(String url) {
        return url
         .replace("&lt;", "<")
         .replace("&gt;", ">")
         .replace("&amp;", "&");
    }

    /**
     * Runs the article's content location through the access-token fetcher's getRawUrlWithToken;
     * the token call happens on every substitution that uses this key.
     */
    private static String getContentLocationWithToken(Article article) {
        String unproxiedContentLocation = article.getContentLocation();
        return V2ApiAccessTokenFetcher.get().getRawUrlWithToken(unproxiedContentLocation);
    }

    public enum UrlReplacement {
        PROTOCOL_PREFIX("$protocolPrefix") {
            @Override
            String replacementValue(URL url, ParsedCrawlSteps parsedCrawlSteps, Article article) {
                return url.getProtocol() + "://";
            }
        },
        /**
         * getAuthority keeps the port and any user info, so the example gives "h:8080".
         */
        NO_PROTOCOL_BASE_DOMAIN_PREFIX("$noProtocolBaseDomainPrefix") {
            @Override
            String replacementValue(URL url, ParsedCrawlSteps parsedCrawlSteps, Article article) {
                return url.getAuthority();
            }
        },
        BASE_DOMAIN("$baseDomain") {
            @Override
            String replacementValue(URL url, ParsedCrawlSteps parsedCrawlSteps, Article article) {
                return SCHEME_AND_NETWORK_LOCATION.replacementValue(url, null, article) + "/";
            }
        },
        /**
         * getFile is the path plus the query without the fragment, so the example gives "/p?q=1".
         */
        AFTER_BASE_DOMAIN("$afterBaseDomain") {
            @Override
            String replacementValue(URL url, ParsedCrawlSteps parsedCrawlSteps, Article article) {
                return PATH_AND_AFTER.replacementValue(url, null, article);
            }
        },
        COMPLETE_URL("$completeURL") {
            @Override
            String replacementValue(URL url, ParsedCrawlSteps parsedCrawlSteps, Article article) {
                return url.toString();
            }
        },

        // lowest-level
        SCHEME_AND_NETWORK_LOCATION("$schemeAndNetworkLocation") {
            @Override
            String replacementValue(URL url, ParsedCrawlSteps parsedCrawlSteps, Article article) {
                return PROTOCOL_PREFIX.replacementValue(url, null, article) + NO_PROTOCOL_BASE_DOMAIN_PREFIX.replacementValue(url, null, article);
            }
        },
        /**
         * Must stay before PATH. "$path" is a prefix of "$pathAndAfter", so with PATH first,
         * "$pathAndAfter" would become "/pAndAfter".
         */
        PATH_AND_AFTER("$pathAndAfter") {
            @Override
            String replacementValue(URL url, ParsedCrawlSteps parsedCrawlSteps, Article article) {
                return url.getFile();
            }
        },
        PATH("$path") {
            @Override
            String replacementValue(URL url, ParsedCrawlSteps parsedCrawlSteps, Article article) {
                return url.getPath();
            }
        },
        /**
         * Query and fragment are null when the URL has none; replaceValues turns null into an
         * empty string.
         */
        QUERY("$query") {
            @Override
            String replacementValue(URL url, ParsedCrawlSteps parsedCrawlSteps, Article article) {
                return url.getQuery();
            }
        },
        FRAGMENT("$fragment") {
            @Override
            String replacementValue(URL url, ParsedCrawlSteps parsedCrawlSteps, Article article) {
                return url.getRef();
            }
        },

        // auth
        AUTH_NAME_1("$BZUserNameXYZ", "$BZAuthText1XYZ") {
            @Override
            String replacementValue(URL url, ParsedCrawlSteps parsedCrawlSteps, Article article) {
                return LibraryController.get().libraryAuthCredentials().auth1;
            }
        },
        /**
         * Each key of AUTH_NAME_1 and AUTH_NAME_2 gets the same value. The credentials are read
         * from the library controller every time a key matches.
         */
        AUTH_NAME_2("$BZPinXYZ", "$BZAuthText2XYZ") {
            @Override
            String replacementValue(URL url, ParsedCrawlSteps parsedCrawlSteps, Article article) {
                return LibraryController.get().libraryAuthCredentials().auth2;
            }
        },
        AUTH_NAME_3("$BZAuthText3XYZ") {
            @Override
            String replacementValue(URL url, ParsedCrawlSteps parsedCrawlSteps, Article article) {
                return LibraryController.get().libraryAuthCredentials().auth3;
            }
        },

        // article
        ARTICLE_TITLE("$article_title") {
            @Override
            String replacementValue(URL url, ParsedCrawlSteps parsedCrawlSteps, Article article) {
                return article.getTitle();
            }
        },
        ARTICLE_DATE("$article_date") {
            @Override
            String replacementValue(URL url, ParsedCrawlSteps parsedCrawlSteps, Article article) {
                return article.getArticleDate();
            }
        },
        ARTICLE_AUTHORS("$article_authors") {
            @Override
            String replacementValue(URL url, ParsedCrawlSteps parsedCrawlSteps, Article article) {
                return article.getArticleAuthors();
            }
        },
        ARTICLE_START_PAGE("$article_start_page_no_leading_zeroes") {
            @Override
            String replacementValue(URL url, ParsedCrawlSteps parsedCrawlSteps, Article article) {
                return article.getArticleStartPage();
            }
        },
        ARTICLE_END_PAGE("$article_end_page_no_leading_zeroes") {
            @Override
            String replacementValue(URL url, ParsedCrawlSteps parsedCrawlSteps, Article article) {
                return article.getArticleEndPage();
            }
        },
        ARTICLE_DURABLE_URL("$article_durableURL") {
            @Override
            String replacementValue(URL url, ParsedCrawlSteps parsedCrawlSteps, Article article) {
                return article.getArticlePermalink();
            }
        },
         /**
          * Unlike the other article keys, this one goes through getContentLocationWithToken
          * instead of reading a plain field.
          */
         ARTICLE_PROXIED_DURABLE_URL("$article_crawl_start_URL") {
             @Override
             String replacementValue(URL url, ParsedCrawlSteps parsedCrawlSteps, Article article) {
                 return getContentLocationWithToken(article);
             }
         },
        ARTICLE_DOI("$article_doi") {
            @Override
            String replacementValue(URL url, ParsedCrawlSteps parsedCrawlSteps, Article article) {
                return article.getArticleDOI();
            }
        },

        // issue
        ISSUE_VOLUME("$issue_volume_no_leading_zeroes") {
            @Override
            String replacementValue(URL url, ParsedCrawlSteps parsedCrawlSteps, Article article) {
                return article.getIssue().getIssueVolume();
            }
        },
        /**
         * Issue values are read through article.getIssue() each time.
         */
        ISSUE_NUMBER("$issue_number_no_leading_zeroes") {
            @Override
            String replacementValue(URL url, ParsedCrawlSteps parsedCrawlSteps, Article article) {
                return article.getIssue().getIssueNumber();
            }
        },
        ISSUE_DATE("$issue_date") {
            @Override
            String replacementValue(URL url, ParsedCrawlSteps parsedCrawlSteps, Article article) {
                return article.getIssue().getIssueDate();
            }
        },

        // journal
        JOURNAL_TITLE("$journal_title") {
            @Override
            String replacementValue(URL url, ParsedCrawlSteps parsedCrawlSteps, Article article) {
                return article.getJournalSubset().title();
            }
        },
        /**
         * Gives an empty string when the journal subset is not a Journal.
         */
        JOURNAL_ISSN("$journal_issn") {
            @Override
            String replacementValue(URL url, ParsedCrawlSteps parsedCrawlSteps, Article article) {
                return article.getJournalSubset() instanceof Journal ? ((Journal) article.getJournalSubset()).getJournalIssn() : "";
            }
        },

        // app
        APP_VERSION("$app_version") {
            @Override
            String replacementValue(URL url, ParsedCrawlSteps parsedCrawlSteps, Article article) {
                return AndroidDeviceUtils.versionString(BzApp.get());
            }
        },
        /**
         * A fixed value, independent of the URL and the article.
         */
        APP_PLATFORM("$app_platform") {
            @Override
            String replacementValue(URL url, ParsedCrawlSteps parsedCrawlSteps, Article article) {
                return "android";
            }
        };

        /**
         * Every key of every constant, in declaration order, filled once by the static block
         * below.
         */
        public static final List<String> allkeys = Lists.newArrayList();

        static {
            // Enum static initializers run after all constants are constructed, so keys is already
            // set for each one here.
            for (UrlReplacement replacement : values()) {
                allkeys.addAll(replacement.keys);
            }
        }

        /**
         * Each entry already starts with "$"; a constant may have more than one spelling, all
         * replaced by the same value.
         */
        final List<String> keys;

        UrlReplacement(String... keys) {
            this.keys = Arrays.asList(keys);
        }

        /**
         * Does any part of this enum use the passed-in raw key?
         *
         * @param key the raw key
         * @return true if we use the passed-in raw key
         */
        public boolean usesRawKey(String key) {
            // Exact match only, so the key must include its leading "$".
            for (String myKey : keys) {
                if (myKey.equals(key)) {
                    return true;
                }
            }
            return false;
        }

        abstract String replacementValue(URL url, ParsedCrawlSteps parsedCrawlSteps, Article article);

        /**
         * For each key the encoded pass runs first, then the raw pass. The value is computed again
         * for each pass that finds a match.
         */
        String replaceValues(String sourceUrlString, URL url, ParsedCrawlSteps parsedCrawlSteps, Article article) {
            String toReturn = sourceUrlString;

            for (String key : keys) {
                if (toReturn.contains("$" + key)) {
                    // URL-encode
                    try {
                        // Null becomes empty before encoding. UTF-8 form encoding turns spaces
                        // into "+" and reserved characters into %XX.
                        String encodedReplacementValue = URLEncoder.encode(StringUtils.defaultString(replacementValue(url, parsedCrawlSteps, article), ""), "UTF-8");
                        toReturn = toReturn.replace("$" + key, encodedReplacementValue);
                    } catch (UnsupportedEncodingException error) {
                    }
                }
                // This runs after the encoded pass has consumed the "$$key" forms, so the raw pass
                // does not leave a stray "$" in front of a raw value.
                if (toReturn.contains(key)) {
                    // do not url-encode
                    String replacementValue = StringUtils.defaultString(replacementValue(url, parsedCrawlSteps, article), "");
                    toReturn = toReturn.replace(key, replacementValue);
                }
            }

            return toReturn;
        }

        /**
         * True only for the three credential constants.
         */
        boolean isForAuth() {
            return this == AUTH_NAME_1 ||
                    this == AUTH_NAME_2 ||
                    this == AUTH_NAME_3;
        }
    }
}
