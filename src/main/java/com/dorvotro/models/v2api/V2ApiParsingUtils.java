/*
 * Converts v2 API JSON into journal, issue and article model objects, and adds small helpers for
 * ids, dates and optional fields. Journals are parsed first. Issues are then linked to those
 * journals by journal id, and articles are linked to an issue from that list or given one built
 * for their journal, so each later step needs the lists produced by the earlier ones. When one
 * entry is bad, the problem is recorded on the caller's ErrorCounter with the request URL and the
 * entry is skipped. A missing data array or a list element that is not an object throws
 * JSONException instead. All members are static, and one date formatter instance is shared by
 * every call.
 */
package com.dorvotro.models.v2api;

import android.content.Context;

import com.dorvotro.models.collection.ArticleMetadataFetching;
import com.dorvotro.models.core.journal.Article;
import com.dorvotro.models.core.journal.Issue;
import com.dorvotro.models.core.journal.Journal;
import com.dorvotro.models.core.journal.JournalSubset;
import com.dorvotro.models.v2api.urlparams.V2ApiPaginationCursor;
import com.dorvotro.utils.ErrorCounter;
import com.dorvotro.utils.Logger;
import com.dorvotro.utils.PojoUtils;
import com.dorvotro.utils.ids.BzidUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class V2ApiParsingUtils {

    /**
     * The API can send the literal text null in place of a value; getStringElseEmpty treats that
     * text the same as an empty field.
     */
    private static final String NULL_V2_STRING_VALUE = "null";

    /**
     * The quote marks make T and Z fixed characters in the pattern, so both are written as-is and
     * must appear as-is when parsing.
     */
    private static final DateFormat DATE_FORMAT = PojoUtils.newSimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss'Z'" );

    public static final String V2_KEY__ID = "id";


    private V2ApiParsingUtils() {}



    /**
     * Returns the id field as an int, or -1 when the field is missing, is neither an Integer nor a
     * String, or is text that does not parse. For example, "42" gives 42 and "abc" gives -1.
     * Callers that prepend "" to the result get "-1" for a missing id.
     */
    public static int getId(final JSONObject jsonObject)
    {
        final Object idObj;
        try
        {
            idObj = jsonObject.get( V2_KEY__ID );
        }
        catch( final JSONException e )
        {
            return -1;
        }

        // Only Integer is accepted directly, so an id stored as Long or Double falls through to
        // -1.
        if( idObj instanceof Integer )
            return (int) idObj;
        if( !(idObj instanceof String) )
            return -1;

        try
        {
            return Integer.parseInt( (String) idObj );
        }
        catch( final Throwable t ) {}

        return -1;
    }


    public static String dateToString( final Date date ) {
        return DATE_FORMAT.format( date );
    }

    /**
     * Parse failures are logged and replaced with the current time, so callers cannot tell a bad
     * string from a real timestamp.
     */
    public static Date stringToDate( final String dateString ) {
        final Date date;

        try {
            date = DATE_FORMAT.parse( dateString );
        }
        catch( final ParseException e ) {
            Logger.e( e );

            // make sure it is never null.
            return new Date();
        }

        return date;
    }


    /**
     * First matches the id as text against each journal's id, then falls back to local library
     * info using the parsed id. Returns Journal.NULL when neither lookup finds a full Journal.
     */
    public static Journal getJournalById( final List<Journal> journals, final String journalId )
    {
        // This parsed value is used only by the fallback lookup; the loop below compares the raw
        // string.
        final int journalBzid = BzidUtils.parse( journalId );

        for( final Journal journal : journals ) {
            if( ("" + journal.getJournalId()).equals( journalId ) ) {
                return journal;
            }
        }

        final JournalSubset journalSubset = ArticleMetadataFetching.getJournalFromLocalLibraryInfo( journalBzid );
        if( journalSubset == null || journalSubset == Journal.NULL )
            return Journal.NULL;
        else if( !(journalSubset instanceof Journal) )
            return Journal.NULL;

        final Journal journal = (Journal) journalSubset;
        return journal;
    }

    /**
     * Exact string match on the issue's id; returns Issue.NULL rather than null when nothing
     * matches.
     */
    public static Issue getIssueById( final List<Issue> issues, final String issueId )
    {
        for( final Issue item : issues ) {
            if( item.getIssueBZID().equals( issueId ) )
                return item;
        }
        return Issue.NULL;
    }


    /**
     * Keeps only elements whose type is "journals" and that the factory accepts. Skipped elements
     * are not counted as errors.
     */
    public static List<Journal> parseV2Journals( final JSONArray journalList )
        throws JSONException
    {
        final List<Journal> journals = new ArrayList<>();
        for( int i=0; i < journalList.length(); ++i )
        {
            final JSONObject journalObject = journalList.getJSONObject( i );
            final String type = journalObject.optString( "type" );

            if( !type.equals( "journals" ) )
                continue;

            final Journal journal = Journal.newV2ApiJournal( journalObject );
            if( journal == null || journal == Journal.NULL )
                continue;

            journals.add( journal );
        }

        return journals;
    }

    /**
     * The journals list must already hold the journals these issues refer to; otherwise each issue
     * falls back to local library lookup and may be rejected.
     */
    public static List<Issue> parseV2Issues(
        final ErrorCounter parsingErrorCounter,
        final V2ApiUrl url,
        final JSONArray issueList,
        final List<Journal> journals
    ) throws JSONException
    {
        final List<Issue> issues = new ArrayList<>();
        for( int i=0; i < issueList.length(); ++i )
        {
            final JSONObject issueObj = issueList.getJSONObject( i );
            final String type = issueObj.optString( "type" );

            if( !type.equals( "issues" ) )
                continue;

            final String journalId = issueObj.optString( "journal" );
            // A missing journal id or an unresolved journal is counted as a semantic error. An
            // issue the factory rejects is dropped without being counted.
            if( StringUtils.isEmpty( journalId ) )
            {
                parsingErrorCounter.addParsingError( new SemanticParseException(), url );
                continue;
            }

            final Journal journal = getJournalById( journals, journalId );
            if( journal == null || journal == Journal.NULL )
            {
                parsingErrorCounter.addParsingError( new SemanticParseException(), url);
                continue;
            }

            final Issue issue = Issue.newV2ApiIssue( issueObj, journal );

            if( issue == null || issue == Issue.NULL )
                continue;

            issues.add( issue );
        }

        return issues;
    }

    /**
     * Builds one page of articles without a pagination cursor; the overload below reads the cursor
     * from the response.
     */
    public static V2ApiArticlesPage parseV2Articles(
        final ErrorCounter parsingErrorCounter,
        final V2ApiUrl url,
        final Context context,
        final JSONObject responseObject,
        final List<Issue> issues,
        final List<Journal> journals
    ) throws JSONException
    {
        final List<Article> articles = new ArrayList<>();

        final JSONArray articleList = responseObject.getJSONArray( "data" );

        if( articleList != null )
        {
            for( int i = 0; i < articleList.length(); ++i )
            {
                final JSONObject articleJSONObject = articleList.getJSONObject( i );

                // Each article is parsed in its own try block, so a throw from one article is
                // counted and the loop moves on to the next.
                try {
                    final Issue issue;

                    final JSONObject relationships   = articleJSONObject.getJSONObject("relationships");
                    final JSONObject attributes      = articleJSONObject.getJSONObject("attributes");
                    final boolean inPress            = attributes.optBoolean( "inPress", false );

                    // In-press is checked before the issue relationship, so an in-press article
                    // gets an issue built for its journal even if it names an issue.
                    if (inPress) {
                        final Journal journal;

                        final JSONObject journalJObj = relationships.getJSONObject("journal");
                        final JSONObject journalDataJObj = journalJObj.getJSONObject("data");

                        final String journalId = "" + getId( journalDataJObj );
                        journal = getJournalById( journals, journalId );
                        issue = (journal != null && journal != Journal.NULL)
                                ? Issue.newAipIssue(context, journal)
                                : null;
                    }
                    else if (relationships != null && relationships.has("issue")) {
                        final JSONObject issueJObj = relationships.getJSONObject("issue");
                        final JSONObject issueDataJObj = issueJObj.getJSONObject("data");

                        // A missing id gives "-1", which is never empty, so the lookup always
                        // runs.
                        final String issueId = "" + getId( issueDataJObj );
                        final Issue matchedIssue = StringUtils.isNotEmpty( issueId ) ? getIssueById(issues, issueId) : null;
                        if( matchedIssue != null && matchedIssue != Issue.NULL )
                            issue = matchedIssue;
                        else
                            issue = null;
                    }
                    else {
                        final JSONObject journalJObj = relationships.getJSONObject("journal");
                        final JSONObject journalDataJObj = journalJObj.getJSONObject("data");

                        final String journalId = "" + getId( journalDataJObj );
                        final Journal journal = getJournalById(journals, journalId);
                        issue = (journal != null && journal != Journal.NULL)
                                ? Issue.newUnknownIssue(context, journal)
                                : null;
                    }

                    if (issue != null) {
                        final Article article = Article.newV2ApiArticle(articleJSONObject, issue);
                        // Articles without a sync id are dropped silently. An article whose issue
                        // could not be resolved is counted as an error.
                        if (article == null || StringUtils.isEmpty( article.getArticleSyncIDWithoutCouchIdPrefix() ))
                            continue;

                        articles.add( article );
                    }
                    else {
                        parsingErrorCounter.addParsingError( new SemanticParseException(), url );
                    }

                } catch (final Throwable throwable) {
                    parsingErrorCounter.addParsingError( throwable, url );
                }
            }
        }

        final V2ApiPaginationCursor paginationCursor = V2ApiPaginationCursor.NULL;

        return new V2ApiArticlesPage( articles, paginationCursor );
    }

    /**
     * Every article on the page is attached to the given issue, with no per-article lookup. An
     * element that cannot be read as an object throws out of the method.
     */
    public static V2ApiArticlesPage parseV2Articles( final JSONObject responseObject, final Issue issue )
        throws JSONException
    {
        final List<Article> articles = new ArrayList<>();

        final JSONArray articleList = responseObject.getJSONArray( "data" );

        if( articleList != null )
        {
            for( int i = 0; i < articleList.length(); ++i )
            {
                final JSONObject articleJSONObject = articleList.getJSONObject( i );

                final Article article = Article.newV2ApiArticle( articleJSONObject, issue );

                if( article == null || StringUtils.isEmpty( article.getArticleSyncIDWithoutCouchIdPrefix() ) )
                    continue;

                articles.add( article );
            }
        }

        final V2ApiPaginationCursor paginationCursor = V2ApiPaginationCursor.fromResponseJson( responseObject );

        return new V2ApiArticlesPage( articles, paginationCursor );
    }



    /**
     * Returns deflt when the key is absent or its value is empty. For example, {"title":""} with
     * deflt "x" gives "x".
     */
    public static String stringOrDefault( final JSONObject obj, final String path, final String deflt )
    {
        final String s = obj.optString( path, deflt );
        return StringUtils.isNotEmpty( s ) ? s : deflt;
    }

    /**
     * Returns null only when the key is absent. A key that is present but holds something other
     * than an object still throws.
     */
    public static JSONObject getJsonObject( final JSONObject obj, final String key )
        throws JSONException
    {
        if( obj.has( key ) )
            return obj.getJSONObject( key );
        return null;
    }

    /**
     * Absent keys, empty strings and the text null all come back as "", so callers can test with
     * isEmpty alone.
     */
    public static final String getStringElseEmpty( final JSONObject jsonObj, final String key )
        throws JSONException
    {
        final String value;

        if( jsonObj.has( key ) )
            value = jsonObj.getString(key);
        else
            value = "";

        if( StringUtils.isEmpty( value ) )
            return "";
        else if( value.equals( NULL_V2_STRING_VALUE ) )
            return "";
        else
            return value;
    }


}
