/*
 * Builds an Evmetor Document from a DorvoTro Article in one static call, copying each article,
 * issue and journal field into a Document.Builder only when it is present. Dates are parsed with
 * the shared yyyy-MM-dd format and reduced to a year by getYear. Author strings are split by
 * AuthorParseUtils.parseFirstAndLast into Person entries. Identifiers such as DOI and ISSN are
 * gathered in a map that is handed to the builder only at the end, after the issue and journal
 * have been inspected.
 */
package com.dorvotro.models.sharing;

import android.util.Pair;

import com.dorvotro.models.core.journal.Article;
import com.dorvotro.models.core.journal.Issue;
import com.dorvotro.models.core.journal.Journal;
import com.dorvotro.models.core.journal.JournalSubset;
import com.dorvotro.utils.Logger;
import com.dorvotro.utils.PojoUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.evmetor.sdk.model.Document;
import com.evmetor.sdk.model.Person;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Used for mapping DorvoTro {@code Article} attributes to a Evmetor {@link Document}.
 */
public class BzEvmetorWrapper {

    // e.g. 2015-04-22
    private static final SimpleDateFormat DATE_FORMAT = PojoUtils.newSimpleDateFormat("yyyy-MM-dd");
    /**
     * Value passed to setType for every document built here.
     */
    private static final String DOCUMENT_TYPE = "JOURNAL";

    private BzEvmetorWrapper() {
    }

    /**
     * Blank or missing article fields are left unset on the document. The type, creation time,
     * identifier map (possibly empty) and the "dorvotro" tag are always set. A null article throws
     * IllegalArgumentException.
     */
    public static Document createNewDocument(Article article) {
        if (article == null) {
            throw new IllegalArgumentException("article must not be null");
        }
        Document.Builder documentBuilder = Document.getBuilder();
        documentBuilder.setType(DOCUMENT_TYPE);

        String title = article.getTitle();
        if (StringUtils.isNotBlank(title)) {
            documentBuilder.setTitle(title);
        }
        String articleDate = article.getArticleDate();
        if (StringUtils.isNotBlank(articleDate)) {
            try {
                // Only the year is kept: "2015-04-22" parses and getYear returns 2015. A date that
                // fails to parse is logged and the year is left unset, but the rest of the
                // document is still built.
                Date date = DATE_FORMAT.parse(articleDate);
                documentBuilder.setYear(getYear(date));
            } catch (ParseException e) {
                Logger.e(BzEvmetorWrapper.class, "Error parsing article date " + e);
            }
        }

        String shareUrl = article.getShareUrl();
        if (StringUtils.isNotBlank(shareUrl)) {
            documentBuilder.setWebsites(Arrays.asList(shareUrl));
        }

        String articleStartPage = article.getArticleStartPage();
        String articleEndPage = article.getArticleEndPage();
        // Start "12" and end "19" give "12 - 19". Only a start of "12" gives "12". Only an end of
        // "19" gives "19", because defaultIfBlank falls back to its second argument when the first
        // is blank.
        if (StringUtils.isNotBlank(articleStartPage) || StringUtils.isNotBlank(articleEndPage)) {
            String pages = "";
            if (StringUtils.isNotBlank(articleStartPage) && StringUtils.isNotBlank(articleEndPage)) {
                pages = articleStartPage + " - " + articleEndPage;
            } else {
                // only one of the pages is present, use that one
                pages = StringUtils.defaultIfBlank(articleStartPage, articleEndPage);
            }
            documentBuilder.setPages(pages);
        }

        String articleAuthors = article.getArticleAuthors();
        if (StringUtils.isNotBlank(articleAuthors)) {
            List<Person> authorList = Lists.newArrayList();
            List<Pair<String, String>> firstLastNamePairs =
                    AuthorParseUtils.parseFirstAndLast(articleAuthors);
            String lastName = "";
            String firstName = "";
            // parseFirstAndLast puts the text before the comma in the pair's first element. For
            // "Smith, Jane" the pair is ("Smith", "Jane"), and the Person is built with "Jane" as
            // its first argument and "Smith" as its second. An author with no comma gives an empty
            // second element.
            for (Pair<String, String> lastAndFirst: firstLastNamePairs) {
                lastName = lastAndFirst.first;
                firstName = lastAndFirst.second;
                authorList.add(new Person(firstName, lastName));
            }
            documentBuilder.setAuthors(authorList);
        }

        Calendar cal = Calendar.getInstance();
        documentBuilder.setCreated(cal.getTime());

        Map<String, String> identifierMap = Maps.newHashMap();
        String articleDOI = article.getArticleDOI();
        // Only null is excluded here, so an empty DOI string is still stored under "doi". The ISSN
        // below, by contrast, must be non-empty.
        if (articleDOI != null) {
            identifierMap.put("doi", articleDOI);
        }

        Issue issue = article.getIssue();
        if (issue != null) {
            JournalSubset journalSubset = issue.getJournalSubset();
            // ISSN and source title are taken only when the subset is a Journal. Other subset
            // types still contribute volume and issue number.
            if (journalSubset != null && journalSubset instanceof Journal){
                Journal journal = (Journal) journalSubset;
                String issnForDisplayElseEmpty = journal.issnForDisplayElseEmpty();
                if (StringUtils.isNotEmpty(issnForDisplayElseEmpty)) {
                    identifierMap.put("issn", issnForDisplayElseEmpty);
                }

                String journalTitle = journalSubset.title();
                if (journalTitle != null) {
                    documentBuilder.setSource(journalTitle);
                }
            }
            String issueVolume = issue.getIssueVolume();
            if (StringUtils.isNotBlank(issueVolume)) {
                documentBuilder.setVolume(issueVolume);
            }

            String issueNumber = issue.getIssueNumber();
            if (issueNumber != null) {
                documentBuilder.setIssue(issueNumber);
            }
        }

        // Set even when empty, so the built document always carries an identifier map.
        documentBuilder.setIdentifiers(identifierMap);
        documentBuilder.setTags(Arrays.asList("dorvotro"));
        return documentBuilder.build();
    }

    /**
     * Uses the device's default calendar and time zone: a Date for 2015-04-22 gives 2015.
     */
    private static int getYear(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.get(Calendar.YEAR);
    }
}
