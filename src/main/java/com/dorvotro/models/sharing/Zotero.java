/*
 * Turns an article into a Zotero journal item and a PDF into a stored file under it, through the
 * user's items endpoint. addArticle must run first: the item key it returns is what sendFile takes
 * as the parent of the attachment. Both build their JSON and pass it to createItem, which posts it
 * and reads back the new key. Every request goes through call, which turns any non-2xx answer into
 * an IOException. One OkHttpClient, the user id and the API key are shared by every request an
 * instance makes.
 */
package com.dorvotro.models.sharing;

import android.util.Pair;

import com.dorvotro.R;
import com.dorvotro.app.BzApp;
import com.dorvotro.models.core.journal.Article;
import com.dorvotro.models.core.journal.Issue;
import com.dorvotro.models.core.journal.Journal;
import com.dorvotro.utils.LoadingProgressListener;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.Okio;
import okio.Source;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes to a user's Zotero library through the Zotero web API (version 3) with the API key the
 * OAuth sign-in gave: an article becomes a journalArticle item, its PDF a stored-file attachment.
 */
public class Zotero
{
    private static final String API_URL = "https://api.zotero.org";
    /**
     * Content type of the item-creation bodies sent by createItem.
     */
    private static final MediaType JSON = MediaType.parse( "application/json" );

    private final LoadingProgressListener mUploadListener;
    private final String mUserId;
    private final String mUserKey;
    /**
     * A single client serves every request this instance makes, including the upload to the URL
     * the authorization names.
     */
    private final OkHttpClient mClient = new OkHttpClient();

    public Zotero( final LoadingProgressListener uploadListener, final String userId, final String userKey )
    {
        mUploadListener = uploadListener;
        mUserId = userId;
        mUserKey = userKey;
    }

    /**
     * @return the key of the new item, which the PDF attachment names as its parent
     */
    public String addArticle( final Article article ) throws IOException, JSONException
    {
        final JSONObject item = new JSONObject();
        item.put( "itemType", "journalArticle" );
        item.put( "title", article.getTitle() );
        final JSONArray creators = new JSONArray();
        // With no authors, an empty creators array is still sent.
        if( article.getArticleAuthors() != null ) {
            // Each pair gives the last name first and the first name second, and the loop maps
            // them in that order.
            for( Pair<String, String> lastAndFirst : AuthorParseUtils.parseFirstAndLast( article.getArticleAuthors() ) ) {
                creators.put( new JSONObject().put( "creatorType", "author" ).put( "lastName", lastAndFirst.first ).put( "firstName", lastAndFirst.second ) );
            }
        }
        item.put( "creators", creators );
        item.put( "publicationTitle", article.getJournalTitle() );
        final Issue issue = article.getIssue();
        if( issue != null ) {
            item.put( "volume", issue.getIssueVolume() );
            item.put( "issue", issue.getIssueNumber() );
        }
        // Only a Journal subset has an ISSN to give; for any other subset the field is left out.
        if( article.getJournalSubset() instanceof Journal ) {
            item.put( "ISSN", ( (Journal) article.getJournalSubset() ).issnForDisplayElseEmpty() );
        }
        item.put( "pages", article.getPageRangeString() );
        item.put( "date", article.getArticleDate() );
        item.put( "DOI", article.getArticleDOI() );
        item.put( "url", article.getShareUrl() );
        item.put( "extra", BzApp.get().getString( R.string.zotero_extra_text ) );
        return createItem( item );
    }

    /**
     * Adds the PDF as a child attachment of the item, then uploads it: the API authorizes the
     * upload (name, size, MD5, mtime), the file goes to the URL it names between its prefix and
     * suffix, and the upload is registered. A file the server already has is not sent again.
     */
    public void sendFile( final String articleKey, final ZoteroOAuthArticleData data ) throws IOException, JSONException
    {
        final JSONObject attachment = new JSONObject();
        attachment.put( "itemType", "attachment" );
        attachment.put( "parentItem", articleKey );
        attachment.put( "linkMode", "imported_file" );
        attachment.put( "title", data.getPdfFileName() );
        attachment.put( "contentType", "application/pdf" );
        attachment.put( "filename", data.getPdfFileName() );
        // The attachment's new key builds the file URL; for a key K this is
        // API_URL/users/{id}/items/K/file, used for both the authorization and the registration.
        final String fileUrl = itemsUrl() + "/" + createItem( attachment ) + "/file";

        // "If-None-Match: *" is the HTTP condition that the target has no current file yet. The
        // form gives the MD5, name, size and mtime that the server checks the upload against.
        final JSONObject authorization = new JSONObject( call( apiRequest( fileUrl ).header( "If-None-Match", "*" ).post( new FormBody.Builder()
                .add( "md5", data.getPdfFileMD5() )
                .add( "filename", data.getPdfFileName() )
                .add( "filesize", String.valueOf( data.getPdfFileSize() ) )
                .add( "mtime", data.getPdfFileMTime() )
                .build() ).build() ) );

        // optInt gives 0 when "exists" is absent, so a missing flag leads to an upload.
        if( authorization.optInt( "exists" ) != 1 ) {
            // The whole body (prefix, every PDF byte, suffix) is built in memory before it is
            // sent.
            final Buffer upload = new Buffer().writeUtf8( authorization.getString( "prefix" ) );
            // try-with-resources closes the file source even if copying fails midway.
            try( Source pdf = Okio.source( data.getPdfFile() ) ) {
                upload.writeAll( pdf );
            }
            upload.writeUtf8( authorization.getString( "suffix" ) );
            // This request carries no Zotero headers because it goes to the storage URL from the
            // authorization, with that answer's content type.
            call( new Request.Builder().url( authorization.getString( "url" ) )
                    .post( RequestBody.create( MediaType.parse( authorization.getString( "contentType" ) ), upload.readByteArray() ) ).build() );

            // The uploadKey from the authorization registers the uploaded file with the
            // attachment.
            call( apiRequest( fileUrl ).header( "If-None-Match", "*" )
                    .post( new FormBody.Builder().add( "upload", authorization.getString( "uploadKey" ) ).build() ).build() );
        }

        // Reached both after an upload and when the file already existed; any exception above
        // skips it.
        mUploadListener.completeProgress();
    }

    private String createItem( final JSONObject item ) throws IOException, JSONException
    {
        // The item is posted as an array of one, so its result sits at index "0" of the answer's
        // "success" map.
        final String body = call( apiRequest( itemsUrl() ).post( RequestBody.create( JSON, new JSONArray().put( item ).toString() ) ).build() );
        final JSONObject result = new JSONObject( body );
        final JSONObject success = result.optJSONObject( "success" );
        // An item the server rejects has no "0" in "success"; the whole answer body goes into the
        // exception message.
        if( success == null || !success.has( "0" ) ) {
            throw new IOException( "Zotero refused the item: " + body );
        }
        return success.getString( "0" );
    }

    private String itemsUrl()
    {
        return API_URL + "/users/" + mUserId + "/items";
    }

    private Request.Builder apiRequest( final String url )
    {
        // Every API request carries the version 3 header and the user's key.
        return new Request.Builder().url( url ).header( "Zotero-API-Version", "3" ).header( "Zotero-API-Key", mUserKey );
    }

    /**
     * @return the body of a 2xx answer; any other answer throws
     */
    private String call( final Request request ) throws IOException
    {
        // The response is closed after use; the body is read before the status check so that an
        // error message can include it.
        try( Response response = mClient.newCall( request ).execute() ) {
            final String body = response.body().string();
            if( !response.isSuccessful() ) {
                throw new IOException( "Zotero answered " + response.code() + " to " + request.url() + ": " + body );
            }
            return body;
        }
    }
}
