/*
 * Immutable article model built by static factories from a v2 API JSON object, from a collection
 * item or from test parameters, plus a NULL placeholder whose fields are all empty. The JSON path
 * reads each attribute and derives the BZID: in-press issues use the sync id, and other issues
 * convert the numeric document id. The int id is then taken from the first digit run of that BZID,
 * so identity, ordering and hashing all rest on that number. Retraction and expression-of-concern
 * notice URLs drive restrictionType, isRestricted and isCrawlable, and a retraction takes
 * precedence. The only mutable state is the PDF URL that a crawler reports through onPdfUrlFound,
 * while the other methods format titles, page ranges, citation strings and cache file names from
 * the stored fields.
 */
package com.dorvotro.models.core.journal;

import android.content.Context;
import android.os.Environment;
import android.text.Html;

import com.dorvotro.R;
import com.dorvotro.app.FeatureFlag;
import com.dorvotro.models.collection.CollectionItem;
import com.dorvotro.models.crawling.PossiblePdfUrl;
import com.dorvotro.models.v2api.V2ApiParsingUtils;
import com.dorvotro.utils.PojoUtils;
import com.dorvotro.utils.Urls;
import com.dorvotro.utils.ids.BzidUtils;
import com.dorvotro.utils.ids.HasTypedId;
import com.google.common.base.Strings;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an article within DorvoTro.
 */
public class Article implements Comparable<Article>, HasTypedId<ArticleSyncId>, Serializable {

    /**
     * Attribute keys inside the v2 JSON "attributes" object; the JSON constructor reads them and
     * toJsonSpecAttributes writes them back under the same names.
     */
    private static final String V2_KEY__SYNC_ID           = "syncId";
    private static final String V2_KEY__TITLE             = "title";
    private static final String V2_KEY__DATE              = "date";
    private static final String V2_KEY__AUTHORS           = "authors";
    private static final String V2_KEY__START_PAGE        = "startPage";
    private static final String V2_KEY__END_PAGE          = "endPage";
    private static final String V2_KEY__ILLURL            = "ILLURL";
    private static final String V2_KEY__PERMALINK         = "permalink";
    private static final String V2_KEY__CONTENT_LOCATION  = "contentLocation";
    private static final String V2_KEY__FULL_TEXT_FILE    = "fullTextFile";
    public static final String V2_KEY__ABSTRACT        = "abstract";
    public static final String V2_KEY__IN_PRESS = "inPress";
    private static final String V2_KEY__DOI               = "doi";
    private static final String V2_KEY__OPEN_ACCESS       = "openAccess";
    private static final String V2_KEY__RETRACTION_URL    = "retractionNoticeUrl";
    private static final String V2_KEY__EOC_NOTICE_URL    = "expressionOfConcernNoticeUrl";

    private final Issue issue;
    private final String articleBZID;
    private final String title;
    /**
     * In every constructor title and articleTitle hold the same value, as do author and
     * articleAuthors; getTitle and getAuthor return the first field of each pair.
     */
    private final String articleTitle;
    private final String articleIssueBZID;
    private final String articleDate;
    private final String author;
    private final String articleAuthors;
    private final String articleStartPage;
    private final String articleEndPage;
    private final String articlePermalink;
    private final String articleContentLocation;
    private final String fullTextFile;
    private final String articleILLURL;
    private final String articleDOI;
    private final String articleSyncID;
    /**
     * Numeric identity derived by extractInt from the BZID, or set to 0 for NULL and for
     * collection subsets; equals, hashCode, compareTo and getShareUrl all use it.
     */
    private final int id;
    private final boolean isOpenAccess;
    private final boolean isSubset;
    /**
     * Most constructors copy the journal title and cover URL from the journal subset, but only
     * collection items supply their own values, which the journal getters fall back to when the
     * journal is Journal.NULL.
     */
    private final String journalTitle;
    private final String journalCoverUrl;
    private final JournalSubset journal;
    private final ArticleAbstract articleAbstract;
    private final String retractionNoticeUrl;
    private final String eocNoticeUrl;

    /**
     * Shared placeholder with empty strings, a null issue, Journal.NULL, empty notices and id 0.
     */
    public static final Article NULL = new Article();

    /**
     * Set by onPdfUrlFound, cleared by clearPdfUrlFound and checked by
     * hasPdfUrlFoundWhileCrawling.
     */
    private PossiblePdfUrl pdfUrlFoundWhileCrawling;

    private Article() {
        issue = null;
        isSubset = false;
        journalTitle = "";
        journalCoverUrl = "";
        articleBZID = "";
        title = "";
        author = "";
        articleTitle = "";
        articleIssueBZID = "";
        articleDate = "";
        articleAuthors = "";
        articleStartPage = "";
        articleEndPage = "";
        articlePermalink = "";
        articleContentLocation = "";
        fullTextFile = "";
        articleILLURL = "";
        articleDOI = "";
        articleSyncID = "";
        isOpenAccess = false;
        // extractInt("0") yields 0, the same id that collection-subset articles get.
        id = extractInt("0");
        journal = Journal.NULL;
        articleAbstract = ArticleAbstract.EMPTY;
        retractionNoticeUrl = EMPTY_RETRACTION_NOTICE_URL;
        eocNoticeUrl = EMPTY_EOC_NOTICE_URL;
    }

    /**
     * The digits in articleBZID become the id, so a BZID with no digit throws
     * NumberFormatException; issue must be non-null because its BZID and journal subset are read.
     */
    private Article(String articleBZID, Issue issue, boolean isOpenAccess) {
        this.articleBZID = articleBZID;
        this.issue = issue;
        this.title = "Article for Automated Tests " + articleBZID;
        this.articleTitle = this.title;
        this.articleDate = "";
        this.author = "Me myself and I";
        this.articleAuthors = this.author;
        this.articleStartPage = "0";
        this.articleEndPage = "1";
        this.articleILLURL = "";
        this.articlePermalink = "";
        this.articleContentLocation = "";
        this.fullTextFile = "";
        this.articleIssueBZID = issue.getIssueBZID();
        this.articleDOI = "";
        this.articleSyncID = "";
        this.isOpenAccess = isOpenAccess;
        this.id = extractInt(articleBZID);
        this.journal = issue.getJournalSubset();
        isSubset = false;
        journalTitle = getJournalSubset().title();
        journalCoverUrl = getJournalSubset().getCoverImageUrl();
        articleAbstract = ArticleAbstract.EMPTY;
        retractionNoticeUrl = EMPTY_RETRACTION_NOTICE_URL;
        eocNoticeUrl = EMPTY_EOC_NOTICE_URL;
    }

    /**
     * Reads every attribute from the nested attributes object; failures surface as JSONException
     * or, for a BZID with no digits, as NumberFormatException, which newV2ApiArticle turns into
     * null.
     */
    private Article(JSONObject json, Issue issue) throws JSONException {
        final JSONObject attr = V2ApiParsingUtils.getJsonObject(json, "attributes");
        this.articleSyncID = V2ApiParsingUtils.getStringElseEmpty(attr, V2_KEY__SYNC_ID);
        this.articleTitle = V2ApiParsingUtils.getStringElseEmpty(attr, V2_KEY__TITLE);
        this.articleDate = V2ApiParsingUtils.getStringElseEmpty(attr, V2_KEY__DATE);
        this.articleAuthors = V2ApiParsingUtils.getStringElseEmpty(attr, V2_KEY__AUTHORS);
        this.articleStartPage = V2ApiParsingUtils.getStringElseEmpty(attr, V2_KEY__START_PAGE);
        this.articleEndPage = V2ApiParsingUtils.getStringElseEmpty(attr, V2_KEY__END_PAGE);
        this.articleILLURL = V2ApiParsingUtils.getStringElseEmpty(attr, V2_KEY__ILLURL);
        this.articlePermalink = V2ApiParsingUtils.getStringElseEmpty(attr, V2_KEY__PERMALINK);
        this.articleContentLocation = V2ApiParsingUtils.getStringElseEmpty(attr, V2_KEY__CONTENT_LOCATION);
        this.fullTextFile = V2ApiParsingUtils.getStringElseEmpty(attr, V2_KEY__FULL_TEXT_FILE);
        final String unparsedArticleAbstract = V2ApiParsingUtils.getStringElseEmpty(attr, V2_KEY__ABSTRACT);
        this.articleAbstract = new ArticleAbstract(unparsedArticleAbstract);
        this.articleIssueBZID = issue.getIssueBZID();
        this.articleDOI = V2ApiParsingUtils.getStringElseEmpty(attr, V2_KEY__DOI);
        // A missing openAccess attribute counts as false.
        this.isOpenAccess = attr.optBoolean(V2_KEY__OPEN_ACCESS, false);

        // Absent notice keys become empty strings, and an empty URL means there is no notice of
        // that kind.
        final String articleRetractionUrl = V2ApiParsingUtils.stringOrDefault(attr, V2_KEY__RETRACTION_URL, "");
        final String articleEocUrl = V2ApiParsingUtils.stringOrDefault(attr, V2_KEY__EOC_NOTICE_URL, "");

        // When simulating, articles without notices randomly get a fake retraction or EOC notice
        if (FeatureFlag.SIMULATE_ARTICLE_RESTRICTION_NOTICES.isEnabled()) {
            final boolean foundACustomUrlAlready =
                    !articleRetractionUrl.isEmpty() || !articleEocUrl.isEmpty();
            if (foundACustomUrlAlready) {
                this.retractionNoticeUrl = articleRetractionUrl;
                this.eocNoticeUrl = articleEocUrl;
            } else {
                // Math.random() lies in [0, 1): a value above 0.75 (about a quarter of articles)
                // sets only the fake retraction URL, a value above 0.5 up to 0.75 sets only the
                // fake EOC URL, and the remaining half keeps the parsed values, which are both
                // empty on this branch.
                final double randomNumBetweenZeroAndOne = Math.random();
                if (randomNumBetweenZeroAndOne > 0.75) {
                    this.retractionNoticeUrl = FAKE_RETRACTION_NOTICE_URL_FOR_TESTING;
                    this.eocNoticeUrl = EMPTY_EOC_NOTICE_URL;
                } else if (randomNumBetweenZeroAndOne > 0.5) {
                    this.retractionNoticeUrl = EMPTY_RETRACTION_NOTICE_URL;
                    this.eocNoticeUrl = FAKE_EOC_NOTICE_URL_FOR_TESTING;
                } else {
                    this.retractionNoticeUrl = articleRetractionUrl;
                    this.eocNoticeUrl = articleEocUrl;
                }
            }
        } else {
            this.retractionNoticeUrl = articleRetractionUrl;
            this.eocNoticeUrl = articleEocUrl;
        }

        // In-press articles use their sync id as the BZID, and every other article converts its
        // numeric document id to a v1 BZID, so the id computed below comes from different sources
        // in the two cases.
        if (issue.isForArticlesInPress()) {
            this.articleBZID = this.articleSyncID;
        } else {
            final int couchId = V2ApiParsingUtils.getId(json);
            this.articleBZID = BzidUtils.convertToV1ArticleBZID(couchId);
        }

        this.author = articleAuthors;
        this.title = articleTitle;
        // Must run after articleBZID is assigned; an in-press sync id without any digit throws
        // here. Example: a BZID "abc123def456" gives id 123.
        this.id = extractInt(articleBZID);
        this.issue = issue;
        this.journal = issue.getJournalSubset();
        isSubset = false;
        // getJournalSubset reads the journal field, so this line depends on journal being assigned
        // just above.
        journalTitle = getJournalSubset().title();
        journalCoverUrl = getJournalSubset().getCoverImageUrl();
    }

    private static final String EMPTY_RETRACTION_NOTICE_URL = "";
    private static final String EMPTY_EOC_NOTICE_URL = "";

    private static final String FAKE_RETRACTION_NOTICE_URL_FOR_TESTING = "https://retractionwatch.com/";
    private static final String FAKE_EOC_NOTICE_URL_FOR_TESTING = "https://en.wikipedia.org/wiki/Expression_of_concern";

    /**
     * A retraction wins over an expression of concern when both URLs are present; NONE is returned
     * when both are empty.
     */
    public ArticleRestrictionType restrictionType() {
        if (StringUtils.isNotEmpty(retractionNoticeUrl)) {
            return ArticleRestrictionType.RETRACTED;
        }
        if (StringUtils.isNotEmpty(eocNoticeUrl)) {
            return ArticleRestrictionType.EOC;
        }
        return ArticleRestrictionType.NONE;
    }

    /**
     * Uses the same precedence as restrictionType and returns the chosen notice URL, or an empty
     * string.
     */
    private String restrictionNoticeUrl() {
        if (StringUtils.isNotEmpty(retractionNoticeUrl)) {
            return retractionNoticeUrl;
        }
        if (StringUtils.isNotEmpty(eocNoticeUrl)) {
            return eocNoticeUrl;
        }
        return EMPTY_RETRACTION_NOTICE_URL;
    }

    // Hook for tests only. Avoid usage in production code.
    public String rawRestrictionNoticeUrlForTests() {
        return restrictionNoticeUrl();
    }

    public String rawRetractionNoticeUrlForTests() {
        return retractionNoticeUrl;
    }

    public String rawEocNoticeUrlForTests() {
        return eocNoticeUrl;
    }

    /**
     * Passes the notice URL and a utm_source=BZAndroid parameter to Urls.getRawUrlWithQueryParam;
     * for an unrestricted article the input URL is empty.
     */
    public String restrictionNoticeUrlWithUtmSource() {
        return Urls.getRawUrlWithQueryParam(restrictionNoticeUrl(), "utm_source", "BZAndroid");
    }

    /**
     * True whenever either notice URL is non-empty, which matches restrictionType() != NONE.
     */
    public boolean isRestricted() {
        return StringUtils.isNotEmpty(restrictionNoticeUrl());
    }

    /**
     * Fills only sync id, title, DOI, journal title and cover URL from the item, with Issue.NULL,
     * Journal.NULL and id 0, so all subset articles are equal to each other under equals.
     */
    private Article(CollectionItem item) {
        this.articleSyncID = item.getId();
        this.articleTitle = item.getItemDataSubset().articleTitle();
        this.articleDOI = item.getItemDataSubset().articleDoi();
        this.journalTitle = item.getItemDataSubset().journalTitle();
        this.journalCoverUrl = item.getItemDataSubset().journalCoverUrl();
        isSubset = true;

        this.articleBZID = "";
        this.articleIssueBZID = "";
        this.articleDate = "";
        this.articleAuthors = "";
        this.articleStartPage = "";
        this.articleEndPage = "";
        this.articlePermalink = "";
        this.articleContentLocation = "";
        this.fullTextFile = "";
        this.articleILLURL = "";

        this.author = "";
        this.id = 0;
        this.title = this.articleTitle;
        this.isOpenAccess = false;
        this.issue = Issue.NULL;
        this.journal = Journal.NULL;
        articleAbstract = ArticleAbstract.EMPTY;
        retractionNoticeUrl = EMPTY_RETRACTION_NOTICE_URL;
        eocNoticeUrl = EMPTY_EOC_NOTICE_URL;

    }

    /**
     * Flattens the stored attributes into a map keyed by the v2 names; the abstract is stored as
     * its raw text and openAccess as a Boolean.
     */
    public Map<String, Object> toJsonSpecAttributes() {
        Map<String, Object> dataSubsets = new HashMap<>();

        dataSubsets.put(V2_KEY__SYNC_ID, this.articleSyncID);
        dataSubsets.put(V2_KEY__TITLE, this.articleTitle);
        dataSubsets.put(V2_KEY__DATE, this.articleDate);
        dataSubsets.put(V2_KEY__AUTHORS, this.articleAuthors);
        dataSubsets.put(V2_KEY__START_PAGE, this.articleStartPage);
        dataSubsets.put(V2_KEY__END_PAGE, this.articleEndPage);
        dataSubsets.put(V2_KEY__ILLURL, this.articleILLURL);
        dataSubsets.put(V2_KEY__PERMALINK, this.articlePermalink);
        dataSubsets.put(V2_KEY__CONTENT_LOCATION, this.articleContentLocation);
        dataSubsets.put(V2_KEY__FULL_TEXT_FILE, this.fullTextFile);
        dataSubsets.put(V2_KEY__ABSTRACT, this.articleAbstract.raw());
        dataSubsets.put(V2_KEY__OPEN_ACCESS, this.isOpenAccess);
        dataSubsets.put(V2_KEY__RETRACTION_URL, this.retractionNoticeUrl);
        dataSubsets.put(V2_KEY__EOC_NOTICE_URL, this.eocNoticeUrl);
        return dataSubsets;
    }


    //
    // Static factory methods
    //

    public static Article newArticleFromCollectionDataSubset(CollectionItem item) {
        return new Article(item);
    }

    public static Article newArticleForTests(String articleBZID, Issue issue) {
        return newArticleForTests(articleBZID, issue, false);
    }

    public static Article newArticleForTests(String articleBZID, Issue issue, boolean isOpenAccess) {
        return new Article(articleBZID, issue, isOpenAccess);
    }

    /**
     * Returns null instead of an article when the parsed sync id is empty or the BZID has no
     * digits, so callers must check for null; JSONException still propagates.
     */
    public static Article newV2ApiArticle(JSONObject json, Issue issue) throws JSONException {
        Article article = null;
        try {
            article = new Article(json, issue);
            final String articleSyncID = article.getArticleSyncIDWithoutCouchIdPrefix();
            if (StringUtils.isEmpty(articleSyncID)) {
                article = null;
            }
        } catch (NumberFormatException ignored) {
            // Articles whose BZID contains no number are skipped.
            return null;
        }
        return article;
    }

    public Issue getIssue() {
        return issue;
    }

    public PossiblePdfUrl getPdfUrlFoundWhileCrawling() {
        return pdfUrlFoundWhileCrawling;
    }

    /**
     * Replaces any URL reported earlier; passing null clears it just as clearPdfUrlFound does.
     */
    public void onPdfUrlFound(final PossiblePdfUrl pdfUrlFoundWhileCrawling) {
        this.pdfUrlFoundWhileCrawling = pdfUrlFoundWhileCrawling == null ? null : pdfUrlFoundWhileCrawling;
    }

    public void clearPdfUrlFound() {
        this.pdfUrlFoundWhileCrawling = null;
    }

    /**
     * A found URL object whose rawUrl is empty counts as no URL.
     */
    public boolean hasPdfUrlFoundWhileCrawling() {
        return pdfUrlFoundWhileCrawling != null && StringUtils.isNotEmpty(pdfUrlFoundWhileCrawling.rawUrl);
    }

    public String getFullTextFileUrl() {
        return fullTextFile;
    }

    public boolean hasFullTextFileUrl() {
        return StringUtils.isNotEmpty(getFullTextFileUrl());
    }

    public boolean hasContentLocationUrl() {
        return StringUtils.isNotEmpty(getContentLocation());
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public int getId() {
        return id;
    }

    /**
     * False only when the BZID starts with "BZAA"; the empty BZID of NULL and of collection
     * subsets returns true.
     */
    public boolean usesSyncIdForBzid() {
        return !articleBZID.startsWith("BZAA");
    }

    public String getArticleBZID() {
        return articleBZID == null ? "" : articleBZID;
    }

    /**
     * Removes every "BZAA" occurrence, not only a leading one: "BZAA42" gives "42", and a BZID
     * without it is returned unchanged.
     */
    public String getArticleBZIDNumber() {
        String articleBZIDNumeric = getArticleBZID();
        return articleBZIDNumeric.replace("BZAA","");
    }

    public String getArticleIssueBZID() {
        return articleIssueBZID;
    }

    public String getArticleDate() {
        return articleDate;
    }

    public String getArticleAuthors() {
        return articleAuthors;
    }

    public String getArticleStartPage() {
        return articleStartPage;
    }

    /**
     * Shows only the start page after the prefix: start "5" with end "9" gives "pp. 5", start and
     * end both "5" give "p. 5", and no start page gives an empty label.
     */
    public String getPageLabel() {
        String pageLabel = "";
        if (hasStartPage()) {
            pageLabel = getPageRangePrefix() + " " + getArticleStartPage();
        }
        return pageLabel;
    }

    public String getPageRangePrefix() {
        return hasMultiplePages() ? "pp." : "p.";
    }

    /**
     * Pages are compared as strings, so "5" and "05" count as multiple pages.
     */
    public boolean hasMultiplePages() {
        return hasEndPage() && !getArticleStartPage().equals(getArticleEndPage());
    }

    public boolean hasStartPage() {
        return StringUtils.isNotEmpty(articleStartPage);
    }

    public boolean hasEndPage() {
        return StringUtils.isNotEmpty(articleEndPage);
    }

    public String getArticleEndPage() {
        return articleEndPage;
    }

    /**
     * Joins whichever of start and end exist: "5" and "9" give "5 - 9", and an end "9" alone gives
     * "9".
     */
    public String getPageRangeString() {
        StringBuilder pageRangeString = new StringBuilder();
        if (!Strings.isNullOrEmpty(articleStartPage)) pageRangeString.append(articleStartPage);
        if (!Strings.isNullOrEmpty(articleEndPage)) {
            if (pageRangeString.length() > 0) pageRangeString.append(" - ");
            pageRangeString.append(articleEndPage);
        }
        return pageRangeString.toString();
    }

    public String getArticlePermalink() {
        return articlePermalink;
    }

    public String getContentLocation() {
        return articleContentLocation;
    }

    /**
     * Uses the numeric id, not the sync id or the BZID.
     */
    public String getShareUrl() { return "https://dorvotro.com/articles/" + getId(); }

    public String getArticleILLUrl() {
        return articleILLURL;
    }

    /**
     * @return DOI for the article
     */
    public String getArticleDOI() {
        return articleDOI;
    }

    /**
     * @return the syncID of the article, WITHOUT the "article-" prefix
     */
    public String getArticleSyncIDWithoutCouchIdPrefix() {
        return articleSyncID;
    }

    /**
     * @return the syncID of the article, WITH the "article-" prefix
     */
    public String getArticleSyncIDWithCouchIdPrefix() {
        // An empty sync id stays empty instead of becoming a bare "article-" prefix.
        final String syncIDwithoutCouchIdPrefix = getArticleSyncIDWithoutCouchIdPrefix();
        return StringUtils.isNotEmpty(syncIDwithoutCouchIdPrefix) ? "article-"+syncIDwithoutCouchIdPrefix : "";
    }

    /**
     * A file name constructed as syncID + .pdf.
     * @return Suggested file name for caching
     */
    public String getFilenameForCaching() {
        // An empty sync id, as on NULL or test articles, yields just ".pdf".
        return articleSyncID + ".pdf";
    }

    /**
     * Upper bound for the storage path, separator, file name, BZID suffix and extension taken
     * together.
     */
    private static final long MAX_LEN_FILENAME_AND_PATH = 250;

    /**
     * A file name constructed from article title + publication title + date + BZID. If the path is over 250 characters,
     * the part before the BZID will be truncated.
     * @return Suggested file name built from the article metadata
     */
    public String getFilenameFromMetadata() {
        String pubIssueTitle = "";
        String articleTitle = "";
        String publicationDate = "";

        // The journal title is cut to 32 characters, the display date to 16 and the article title
        // to 64 before joining; a null issue leaves the first two empty.
        if (issue != null && issue.getJournalSubset() != null && issue.getJournalSubset().title().length() <= 32) pubIssueTitle = issue.getJournalSubset().title();
        else if (issue != null && issue.getJournalSubset() != null) pubIssueTitle = issue.getJournalSubset().title().substring(0, 32);
        if (issue != null && issue.getDisplayDate().length() <= 16) publicationDate = issue.getDisplayDate();
        else if (issue != null) publicationDate = issue.getDisplayDate().substring(0, 16);
        if (title.length() <= 64) articleTitle = title;
        else articleTitle = title.substring(0, 64);

        String fileName = articleTitle + " - " + pubIssueTitle + ", " + publicationDate;
        String bzidSuffix = " (BZID " + articleBZID + ")";

        // Only the length of the external storage path is used, to estimate the full path of the
        // saved file.
        long externalStorage = Environment.getExternalStorageDirectory().toString().length();
        // Example: a 20-character storage path, a 1-character separator, a 200-character name and
        // a 15-character suffix total 240 with the extension, which is under the limit; a
        // 230-character name totals 270, so 20 characters are cut from the name.
        long pathLength = externalStorage + File.separator.length() + fileName.length() + bzidSuffix.length() + 4; // file extensions ('.pdf') are 4 chars
        if (pathLength > MAX_LEN_FILENAME_AND_PATH) {
            long numCharsOver = pathLength - MAX_LEN_FILENAME_AND_PATH;
            int numCharsDesired = (int) (fileName.length() - numCharsOver);
            fileName = fileName.substring(0, numCharsDesired);
        }
        fileName = fileName + bzidSuffix + ".pdf";
        // Runs on the finished name, suffix included: backslashes, slashes, colons, commas and
        // spaces each become a space, so the length stays the same.
        fileName = fileName.replaceAll("[\\\\, /, :]", " ");
        return fileName;
    }

    /**
     * Orders by the numeric id only, consistent with equals and hashCode.
     */
    @Override
    public int compareTo(Article article) {
        Integer i1 = this.id;
        Integer i2 = article.id;
        return i1.compareTo(i2);
    }

    /**
     * Identity is the numeric id alone; two articles with the same id are equal even if their
     * titles or sync ids differ.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else if (!(obj instanceof Article)) {
            return false;
        } else {
            Article article = (Article)obj;
            return this.id == article.id;
        }
    }

    @Override
    public int hashCode() {
        return this.id;
    }

    /**
     * Parses the first run of digits: "abc123def456" gives 123. No digit, or a run too large for
     * an int, throws NumberFormatException, which newV2ApiArticle catches.
     */
    private static int extractInt(String s) {
        final Pattern p = Pattern.compile("\\d+");
        final Matcher m = p.matcher(s);
        if (!m.find()) {
            throw new NumberFormatException("For input string [" + s + "]");
        }
        return Integer.parseInt(m.group());
    }

    @Override
    public String toString() {
        return this.getTitle() + "(" + this.getId() + ")";
    }

    /**
     * The NULL article has a null issue, so it gives false.
     */
    public boolean isArticleInPress() {
        return issue != null && issue.isForArticlesInPress();
    }

    public JournalSubset getJournalSubset() {
        return journal;
    }

    /**
     * Html.fromHtml drops tags and decodes entities, so "A &amp; <i>B</i>" becomes "A & B".
     */
    public String getHtmlStrippedTitle() {
        return getHtmlStrippedTitle(getTitle());
    }

    /**
     * Markup is stripped before shortening, so tags do not count toward the 50-character limit.
     */
    public String getHtmlStrippedAndShortenedTitle() {
        return PojoUtils.shortenFullTitleIfNeeded(getHtmlStrippedTitle(), MAX_ARTICLE_TITLE_LENGTH);
    }

    public static String getHtmlStrippedTitle(final String title) {
        return Html.fromHtml(title).toString();
    }

    private static final int MAX_ARTICLE_TITLE_LENGTH = 50;

    @Override
    public ArticleSyncId typedId() {
        return new ArticleSyncId(getArticleSyncIDWithoutCouchIdPrefix());
    }

    public boolean isSubset() {
        return isSubset;
    }

    /**
     * Prefers the live journal subset; the stored journalTitle is used only when the journal is
     * null or Journal.NULL, as for collection subsets.
     */
    public String getJournalTitle() {
        if (getJournalSubset() != null && getJournalSubset() != Journal.NULL) {
            return getJournalSubset().title();
        }
        return journalTitle;
    }

    public String getJournalCoverUrl() {
        if (getJournalSubset() != null && getJournalSubset() != Journal.NULL) {
            return getJournalSubset().getCoverImageUrl();
        }
        return journalCoverUrl;
    }

    /**
     * Returns an empty string instead of an id when there is no real journal.
     */
    public String getJournalId() {
        if (getJournalSubset() != null && getJournalSubset() != Journal.NULL) {
            return getJournalSubset().getJournalId() + "";
        }
        return "";
    }

    public boolean hasBothHtmlAndPdfLinks() {
        return hasFullTextFileUrl() && hasContentLocationUrl();
    }

    /**
     * Restricted articles are never crawlable; otherwise an article with no issue is crawlable,
     * and one with an issue is crawlable only when that issue is neither embargoed nor outside the
     * subscription.
     */
    public boolean isCrawlable() {
        if (isRestricted()) {
            return false;
        }
        return getIssue() == null || !getIssue().isEmbargoedOrOutsideSubscription();
    }

    public String getVolPagesYearString(Context context) {
        return getVolPagesYearStringStatic(getIssue(), this, context);
    }

    /**
     * Joins issue title, pages and year with ", " and ends with ".". Example: "Vol 3, pp. 5 - 9, "
     * followed by the year and ".". The page prefix is prepended only when there are pages, so
     * without pages the page part is skipped.
     */
    public static String getVolPagesYearStringStatic(final Issue issue, final Article article, final Context context) {
        String valIssue;
        String valPageRange;
        String valYear;

        // Without a valid issue the result is just the article's year, possibly empty, with no
        // trailing period.
        if (issue == null || !issue.isValid()) {
            return article.getYear();
        }

        if (issue.isForArticlesInPress()) {
            valIssue = context.getString(R.string.articles_in_press);
        } else {
            valIssue = issue.getIssueTitle();
        }

        if (article.hasMultiplePages()) {
            valPageRange = article.getPageRangeString();
        } else {
            valPageRange = article.getArticleStartPage();
        }
        if (StringUtils.isNotEmpty(valPageRange)) {
            valPageRange = article.getPageRangePrefix() + " " + valPageRange;
        }
        // The year comes from the issue's display date, not from the article's own date as in the
        // fallback above.
        valYear = issue.getDisplayDateYear();

        // Each non-empty part gets a ", " separator only when something precedes it, so empty
        // parts leave no doubled commas. Example: title "Vol 3", start and end "5" and an empty
        // year give "Vol 3, p. 5.".
        String volPagesYear = "";
        if (StringUtils.isNotEmpty(valIssue)) {
            if (StringUtils.isNotEmpty(volPagesYear)) {
                volPagesYear += ", ";
            }
            volPagesYear += valIssue;
        }
        if (StringUtils.isNotEmpty(valPageRange)) {
            if (StringUtils.isNotEmpty(volPagesYear)) {
                volPagesYear += ", ";
            }
            volPagesYear += valPageRange;
        }
        if (StringUtils.isNotEmpty(valYear)) {
            if (StringUtils.isNotEmpty(volPagesYear)) {
                volPagesYear += ", ";
            }
            volPagesYear += valYear;
        }
        // The period is added only when at least one part was present; if every part is empty the
        // result is an empty string.
        if (StringUtils.isNotEmpty(volPagesYear)) {
            volPagesYear += ".";
        }
        return volPagesYear;
    }

    /**
     * First four characters of the article date, or empty when the date is null or shorter than
     * four characters.
     */
    public String getYear() {
        if (articleDate != null && articleDate.length() >= 4) {
            return articleDate.substring(0, 4);
        } else {
            return "";
        }
    }

    public ArticleAbstract articleAbstract() {
        return articleAbstract;
    }

    public boolean isOpenAccess() {
        return isOpenAccess;
    }

} // class
