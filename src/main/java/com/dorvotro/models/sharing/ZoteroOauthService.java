/*
 * Runs the Zotero OAuth 1.0a handshake through Scribe and uploads articles with the resulting
 * credentials. The constructor builds the service and loads any user id and key stored in the
 * "App_Preferences" shared preferences. The needed order is start(), which fetches a request token
 * and shows the authorization dialog on the UI thread, then authorize(verifier), which exchanges
 * that token for the user key and id and stores both. send() then uses them to add the article,
 * log an event, and upload the PDF if there is one. hasAccessToken tells callers whether the
 * handshake can be skipped.
 */
package com.dorvotro.models.sharing;

import android.app.Activity;
import android.content.SharedPreferences;

import com.dorvotro.R;
import com.dorvotro.app.Events;
import com.dorvotro.models.core.journal.Issue;
import com.dorvotro.utils.LoadingProgressListener;
import com.dorvotro.utils.Pair;
import com.dorvotro.view.dialog.ZoteroOAuthDialogFragment;

import org.scribe.builder.ServiceBuilder;
import org.scribe.model.Token;
import org.scribe.model.Verifier;

public class ZoteroOauthService
{
    private static final String CONSUMER_KEY = "ZOTERO_CONSUMER_KEY";
    private static final String CONSUMER_SECRET = "ZOTERO_CONSUMER_SECRET";

    private Activity mContext;
    /**
     * Set by start and consumed by authorize; calling authorize without a prior start passes a
     * null request token.
     */
    private Token mRequestToken;
    private ZoteroOAuth10aServiceImpl mService;
    private String mUserId;
    private Token mUserKey;
    private ZoteroOAuthDialogFragment.DialogListener mDialogListener;
    private LoadingProgressListener mUploadListener;

    public ZoteroOauthService( final Activity context, final ZoteroOAuthDialogFragment.DialogListener listener, final LoadingProgressListener uploadListener )
    {
        super();

        if( context == null ) {
            throw new IllegalArgumentException( "context must not be null" );
        }

        mContext = context;
        // The provider ZoteroApi must make build() return a ZoteroOAuth10aServiceImpl, or this
        // cast throws ClassCastException.
        mService = (ZoteroOAuth10aServiceImpl) new ServiceBuilder().apiKey( CONSUMER_KEY ).apiSecret( CONSUMER_SECRET ).callback( "dorvotro://callback" ).provider( ZoteroApi.class ).build();
        final SharedPreferences settings = context.getSharedPreferences( "App_Preferences", android.content.Context.MODE_PRIVATE );

        // With nothing stored, the id is null and the key below holds an empty token string, so
        // hasAccessToken stays false until authorize runs.
        mUserId = settings.getString( "zotero_user_id", null );
        mUserKey = new Token( settings.getString( "zotero_user_key", "" ), "" );

        mDialogListener = listener;
        mUploadListener = uploadListener;
    }

    public void send( final ZoteroOAuthArticleData oAuthArticleData ) throws Exception
    {
        if( oAuthArticleData == null ) {
            throw new IllegalArgumentException( "oAuthArticleData must not be null" );
        }

        final Issue issue = oAuthArticleData.getArticle().getIssue();
        final Zotero zotero = new Zotero( mUploadListener, getUserId(), getUserKey().getToken() );
        // The returned key identifies the newly added item; sendFile later attaches the PDF to
        // that same item.
        final String articleKey = zotero.addArticle( oAuthArticleData.getArticle() );
        // Without an issue or journal subset, the event still goes out with an empty title and -1
        // as the journal id.
        if ( issue != null && issue.getJournalSubset() != null )
        {
            Long journalBZID;
            try
            {
                // A journal id that is not numeric becomes null instead of aborting the send.
                journalBZID = Long.valueOf( issue.getJournalSubset().getJournalBZIDNumber() );
            }
            catch( NumberFormatException e )
            {
                journalBZID = null;
            }
            Events.send( "ArticleZotero", oAuthArticleData.getArticle().getArticleBZIDNumber(), issue.getJournalSubset().title(), journalBZID );
        }
        else
            Events.send( "ArticleZotero", oAuthArticleData.getArticle().getArticleBZIDNumber(), "", -1L);
        // Without a PDF the upload listener is completed here directly; with one, this method does
        // not complete it and leaves that to the Zotero upload, which was built with the same
        // listener.
        if( oAuthArticleData.hasPdfFile() )
        {
            zotero.sendFile( articleKey, oAuthArticleData );
        }
        else
        {
            mUploadListener.completeProgress();
        }
    }

    public void start() throws Exception
    {
        if( mContext == null )
        {
            throw new IllegalStateException( "mContext cannot be null!" );
        }

        // Network call, so start must not run on the main thread; the token is kept so authorize
        // can exchange this same one.
        mRequestToken = mService.getRequestToken();
        final String authorizationUrl = mService.getAuthorizationUrl( mRequestToken );

        // The token is fetched on the caller's (background) thread; the dialog is shown on the main thread.
        mContext.runOnUiThread( new Runnable()
        {
            @Override
            public void run()
            {
                ZoteroOAuthDialogFragment.newInstance( authorizationUrl, mDialogListener ).show( mContext.getFragmentManager(), null );
            }
        } );
    }

    /**
     * Exchanges the request token from start plus the verifier for a pair of user key token and
     * user id. The fields change at once, while apply writes the preferences asynchronously.
     */
    public void authorize( final String verifierCode )
    {
        final Verifier v = new Verifier( verifierCode );
        final Pair<Token, String> accessTokenResponse = mService.getAccessTokenResponse( mRequestToken, v );
        mUserKey = accessTokenResponse.first;
        mUserId = accessTokenResponse.second;
        final SharedPreferences settings = mContext.getSharedPreferences( "App_Preferences", android.content.Context.MODE_PRIVATE );
        SharedPreferences.Editor edit = settings.edit();
        edit.putString( "zotero_user_key", mUserKey.getToken() );
        edit.putString( "zotero_user_id", mUserId );
        edit.apply();
    }

    public String getSuccessMessage()
    {
        return mContext.getString( R.string.zotero_publish_successful );
    }

    public String getErrorMessage()
    {
        return mContext.getString( R.string.zotero_oauth_error_message );
    }

    public String getUserId()
    {
        return mUserId;
    }

    public Token getUserKey()
    {
        return mUserKey;
    }

    public boolean hasAccessToken()
    {
        // All four checks must pass: a stored key with a missing or empty user id still counts as
        // having no access token.
        return getUserKey() != null && !getUserKey().getToken().isEmpty() && mUserId != null && !mUserId.isEmpty();
    }
}
