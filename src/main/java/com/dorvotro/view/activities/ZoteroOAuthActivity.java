package com.dorvotro.view.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.dorvotro.R;
import com.dorvotro.app.BzApp;
import com.dorvotro.models.sharing.ZoteroOAuthArticleData;
import com.dorvotro.models.sharing.ZoteroOauthService;
import com.dorvotro.utils.LoadingProgressListener;
import com.dorvotro.utils.Logger;
import com.dorvotro.view.dialog.ZoteroOAuthDialogFragment;

/**
 * Sends one article (and its PDF) to the user's Zotero library. Without a stored Zotero key it
 * first runs the OAuth sign-in: the authorize page shows in a dialog, and the page's redirect to
 * dorvotro://callback comes back here through onNewIntent with the verifier.
 */
public class ZoteroOAuthActivity extends Activity
{
    public static final String OAUTH_ARTICLE_DATA = "ZoteroOAuthActivity:oauthArticleData";

    private ZoteroOAuthArticleData mArticleData;
    private ZoteroOauthService mService;

    @Override
    protected void onCreate( final Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        mArticleData = (ZoteroOAuthArticleData) getIntent().getSerializableExtra( OAUTH_ARTICLE_DATA );
        if( mArticleData == null ) {
            finish();
            return;
        }

        mService = new ZoteroOauthService( this, new ZoteroOAuthDialogFragment.DialogListener()
        {
            @Override
            public void onCancel()
            {
                // The dialog closes when the sign-in is given up and when it hands on the callback:
                // the callback was sent before, so it still reaches onNewIntent, and the upload
                // goes on in the background.
                finish();
            }
        }, new UploadListener() );

        if( mService.hasAccessToken() ) {
            runInBackground( getString( R.string.oauth_send_error ), new Step()
            {
                @Override
                public void run() throws Exception
                {
                    mService.send( mArticleData );
                }
            } );
        } else {
            runInBackground( getString( R.string.oauth_sign_in_error ), new Step()
            {
                @Override
                public void run() throws Exception
                {
                    mService.start();
                }
            } );
        }
    }

    @Override
    protected void onNewIntent( final Intent intent )
    {
        super.onNewIntent( intent );

        final Uri callback = intent.getData();
        if( mService == null || callback == null || callback.getQueryParameter( "oauth_verifier" ) == null ) {
            return;
        }
        final String verifier = callback.getQueryParameter( "oauth_verifier" );
        runInBackground( mService.getErrorMessage(), new Step()
        {
            @Override
            public void run() throws Exception
            {
                mService.authorize( verifier );
                mService.send( mArticleData );
            }
        } );
    }

    private interface Step
    {
        void run() throws Exception;
    }

    /**
     * A failed step shows the error message and ends the activity.
     */
    private void runInBackground( final String errorMessage, final Step step )
    {
        new AsyncTask<Void, Void, Exception>()
        {
            @Override
            protected Exception doInBackground( final Void... unused )
            {
                try {
                    step.run();
                    return null;
                } catch( Exception e ) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute( final Exception exception )
            {
                if( exception != null ) {
                    Logger.e( exception );
                    BzApp.get().showLongToastMessage( errorMessage );
                    finish();
                }
            }
        }.execute();
    }

    /**
     * The upload is done once progress completes.
     */
    private class UploadListener implements LoadingProgressListener
    {
        @Override
        public void setGoal( final int goal )
        {
        }

        @Override
        public void incrementProgress( final int increment )
        {
        }

        @Override
        public void setProgress( final int progress )
        {
        }

        @Override
        public void setAction( final int actionStringRes, final int progressInt )
        {
        }

        @Override
        public void completeProgress()
        {
            runOnUiThread( new Runnable()
            {
                @Override
                public void run()
                {
                    BzApp.get().showLongToastMessage( mService.getSuccessMessage() );
                    finish();
                }
            } );
        }
    }
}
