/*
 * Collects an article's bibliographic fields as an ordered list of tag/value pairs at construction
 * time, then renders them as RefWorks tagged text with one "TAG value" line per pair. The
 * constructor fixes the order: reference type and source type first, then year, volume and issue
 * number, ISSN, one A1 line per author, title, start and other pages, DOI, URL, journal title, and
 * last the notes text from app resources. Fields are skipped only when they are null, so an empty
 * string still yields a tag with no value, such as "T1 ".
 */
package com.dorvotro.models.sharing;

import android.util.Pair;

import com.dorvotro.R;
import com.dorvotro.app.BzApp;
import com.dorvotro.models.core.journal.Article;
import com.dorvotro.models.core.journal.Issue;
import com.dorvotro.models.core.journal.Journal;
import com.dorvotro.utils.Logger;
import com.dorvotro.utils.PojoUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * A data structure used for sharing a DorvoTro article with RefWorks.
 *
 * RefWorks uses a tagged file format, one "TAG value" pair per line.
 *
 * Example fields:
 *   RT Journal Article
 *   A1 Last, First
 *   T1 Article title
 *   YR 1996
 *   JF Journal title
 *   VO 5
 *   IS 4
 *   SP 205
 *   OP 11
 *   SN 1052-9551
 *   DO 10.1097/00019606-199612000-00005
 *   SR 1
 *   NO NOTES
 *   UL https://www.example/article
 *
 */
public class RefworksData {
    private final static String CRLF = "\r\n";

    private final static String AUTHOR = "A1";
    private final static String JOURNAL_ARTICLE = "Journal Article";
    private final static String REFERENCE_TYPE = "RT";
    private final static String REFERENCE_TYPE_VAL = JOURNAL_ARTICLE;
    private final static String SOURCE_TYPE = "SR";
    private final static String SOURCE_TYPE_ELECTRONIC = "1";
    private final static String SOURCE_TYPE_VAL = SOURCE_TYPE_ELECTRONIC;
    private final static String TITLE = "T1";
    private final static String PUBLICATION_YEAR = "YR";
    private final static String START_PAGE = "SP";
    private final static String OTHER_PAGES = "OP";
    private final static String PUBLICATION_TITLE = "JF";
    private final static String DOI = "DO";
    private final static String NOTES = "NO";
    private final static String ISSN = "SN";
    private final static String ISSUE = "IS";
    private final static String VOLUME = "VO";
    private final static String URL = "UL";

    private final static Pair<String, String> REFERENCE_TYPE_PAIR = new Pair<String, String>(REFERENCE_TYPE,
            REFERENCE_TYPE_VAL);
    private final static Pair<String, String> SOURCE_TYPE_PAIR = new Pair<String, String>(SOURCE_TYPE,
            SOURCE_TYPE_VAL);

    private final static SimpleDateFormat DATE_FORMAT = PojoUtils.newSimpleDateFormat("yyyy-MM-dd");

    /**
     * Pairs are added only during construction, and their insertion order is the order of the
     * output lines. Reordering the constructor's steps therefore reorders the text.
     */
    private List<Pair<String, String>> mRefworksTagValues = new ArrayList<Pair<String, String>>();


    public RefworksData(Article oAuthArticleData) {
        if (null == oAuthArticleData) {
            throw new IllegalArgumentException("oAuthArticleData must not be null");
        }
        // These two fixed pairs always open the output, as "RT Journal Article" followed by "SR
        // 1".
        mRefworksTagValues.add(REFERENCE_TYPE_PAIR);
        mRefworksTagValues.add(SOURCE_TYPE_PAIR);

        // Add publication year
        addPublicationYear(oAuthArticleData);

        addIssueValues(oAuthArticleData);

        addAuthors(oAuthArticleData);

        String title = oAuthArticleData.getTitle();
        if (null != title) {
            mRefworksTagValues.add(new Pair<String, String>(TITLE, title));
        }
        String startPage  = oAuthArticleData.getArticleStartPage();
        if (null != startPage) {
            mRefworksTagValues.add(new Pair<String, String>(START_PAGE, startPage));
        }
        String endPage  = oAuthArticleData.getArticleEndPage();
        if (null != endPage) {
            mRefworksTagValues.add(new Pair<String, String>(OTHER_PAGES, endPage));
        }
        String doi = oAuthArticleData.getArticleDOI();
        if (null != doi) {
            mRefworksTagValues.add(new Pair<String, String>(DOI, doi));
        }
        String url = oAuthArticleData.getShareUrl();
        if (null != url) {
            mRefworksTagValues.add(new Pair<String, String>(URL, url));
        }
        // The journal title is read from the issue's subset whatever its type, unlike the ISSN,
        // which needs a Journal.
        if (null != oAuthArticleData.getIssue() && null != oAuthArticleData.getIssue().getJournalSubset()) {
            if (null != oAuthArticleData.getIssue().getJournalSubset().title()) {
                mRefworksTagValues.add(new Pair<String, String>(PUBLICATION_TITLE,
                        oAuthArticleData.getIssue().getJournalSubset().title()));
            }
        }
        // The notes line is always present and always last. Its text comes from the app's string
        // resources through BzApp.
        mRefworksTagValues.add(new Pair<String, String>(NOTES,
                BzApp.get().getString(R.string.refworks_notes_text)));
    }

    private void addAuthors(Article oAuthArticleData) {
        String authors = oAuthArticleData.getArticleAuthors();

        if (null == authors) {
            return;
        }

        // Authors are split on semicolons only. "Smith, Jane; Doe, John" yields two A1 lines, and
        // the commas stay inside each value.
        List<String> authorsList = AuthorParseUtils.parseAuthors(authors);
        for (String author : authorsList) {
            mRefworksTagValues.add(new Pair<String, String>(AUTHOR, author));
        }
    }

    private void addIssueValues(final Article oAuthArticleData) {
        final Issue issue = oAuthArticleData.getIssue();
        if (null == issue) {
            return;
        }

        if (null != issue.getIssueVolume()) {
            mRefworksTagValues.add(new Pair<String, String>(VOLUME, issue.getIssueVolume()));
        }
        if (null != issue.getIssueNumber()) {
            mRefworksTagValues.add(new Pair<String, String>(ISSUE, issue.getIssueNumber()));
        }
        if (null == issue.getJournalSubset()) {
            return;
        }

        if (null == issue.getJournalSubset()) {
            return;
        }

        // ISSN is added only for a Journal subset whose display ISSN is non-empty.
        if (issue.getJournalSubset() instanceof Journal) {
            Journal journal = (Journal) issue.getJournalSubset();
            String issnForDisplayElseEmpty = journal.issnForDisplayElseEmpty();
            if (StringUtils.isNotEmpty(issnForDisplayElseEmpty)) {
                mRefworksTagValues.add(new Pair<String, String>(ISSN, issnForDisplayElseEmpty));
            }
        }
    }

    private void addPublicationYear(Article oAuthArticleData) {
        try {
            String articleDate = oAuthArticleData.getArticleDate();
            if (null == articleDate) {
                return;
            }
            // "2015-04-22" gives "YR 2015". A date that fails to parse is logged and no YR line is
            // added.
            Date date = DATE_FORMAT.parse(articleDate);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            String year = String.valueOf(cal.get(Calendar.YEAR));
            mRefworksTagValues.add(new Pair<String, String>(PUBLICATION_YEAR, year));
        } catch (ParseException e) {
            Logger.e(getClass(), "Error parsing article date " + e);
        }
    }

    /**
     * Each call rebuilds the text from the pair list and logs it at debug level. toString returns
     * the same text.
     */
    public String toRefworksTaggedFormat() {
        final StringBuilder refworksDataBuilder = new StringBuilder();
        for (Pair<String, String> refworksTagValue : mRefworksTagValues) {
            refworksDataBuilder.append(createRefworksTagFormatLine(refworksTagValue));
        }
        String refworksTagData = refworksDataBuilder.toString();
        Logger.d(getClass(), refworksTagData);
        return refworksTagData;
    }

    @Override
    public String toString() {
        return toRefworksTaggedFormat();
    }

    private String createRefworksTagFormatLine(Pair<String, String> refworksTagValue) {
        // Each pair becomes one CRLF-terminated line: ("VO", "5") gives "VO 5\r\n".
        return refworksTagValue.first + " " + refworksTagValue.second + CRLF;
    }
}
