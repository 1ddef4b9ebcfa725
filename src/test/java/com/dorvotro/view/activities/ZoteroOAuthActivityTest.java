/*
 * Tests ZoteroOAuthActivity with a CitationServicesStandIn that is created before each test and
 * closed after it. When a user key and id are stored in App_Preferences, the activity is expected
 * to send at once with no fragment shown, then finish with the send error toast once the send is
 * refused. When nothing is stored, a subclass records whether getFragmentManager is ever called
 * off the main looper. The test waits for a fragment to appear, then checks that no such call
 * happened.
 */
package com.dorvotro.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Looper;

import com.dorvotro.R;
import com.dorvotro.models.sharing.CitationServicesStandIn;
import com.dorvotro.models.sharing.ZoteroOAuthArticleData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ZoteroOAuthActivityTest
{
    private final Application mApp = RuntimeEnvironment.getApplication();
    private CitationServicesStandIn mStandIn;

    @Before
    public void startStandIn() throws Exception
    {
        mStandIn = new CitationServicesStandIn();
    }

    @After
    public void stopStandIn()
    {
        mStandIn.close();
    }

    @Test
    public void aStoredKeySendsWithoutSignInAndARefusedSendIsReported() throws Exception
    {
        // The key and id are written before the activity is built so that its setup finds them,
        // and commit makes the write synchronous.
        mApp.getSharedPreferences( "App_Preferences", 0 ).edit().putString( "zotero_user_key", "revoked-key" ).putString( "zotero_user_id", "475425" ).commit();
        final Intent intent = new Intent( mApp, ZoteroOAuthActivity.class ).putExtra( ZoteroOAuthActivity.OAUTH_ARTICLE_DATA, new ZoteroOAuthArticleData( CitationServicesStandIn.article() ) );
        final ZoteroOAuthActivity activity = Robolectric.buildActivity( ZoteroOAuthActivity.class, intent ).setup().get();

        // Polls until the activity is finishing; only then are the fragment list and the toast
        // checked.
        CitationServicesStandIn.await( activity::isFinishing );
        assertTrue( activity.getFragmentManager().getFragments().isEmpty() );
        assertEquals( mApp.getString( R.string.oauth_send_error ), ShadowToast.getTextOfLatestToast() );
    }

    /** Notes whether its fragments (the authorize dialog among them) are reached off the main thread. */
    public static class ThreadCheckingActivity extends ZoteroOAuthActivity
    {
        /**
         * volatile because it can be set from a background thread and is read from the test
         * thread.
         */
        volatile boolean mFragmentsReachedOffMainThread;

        @Override
        public FragmentManager getFragmentManager()
        {
            // |= keeps the flag set once any call comes off the main looper; a thread without a
            // looper gets null from myLooper and counts as off the main thread.
            mFragmentsReachedOffMainThread |= Looper.myLooper() != Looper.getMainLooper();
            return super.getFragmentManager();
        }
    }

    @Test
    public void withoutAStoredKeyTheAuthorizeDialogIsShownOnTheMainThread() throws Exception
    {
        final Intent intent = new Intent( mApp, ThreadCheckingActivity.class ).putExtra( ZoteroOAuthActivity.OAUTH_ARTICLE_DATA, new ZoteroOAuthArticleData( CitationServicesStandIn.article() ) );
        final ThreadCheckingActivity activity = Robolectric.buildActivity( ThreadCheckingActivity.class, intent ).setup().get();

        // A fragment appearing marks the point where the authorize dialog has been added, so the
        // flag covers every fragment access up to then.
        CitationServicesStandIn.await( () -> !activity.getFragmentManager().getFragments().isEmpty() );
        assertFalse( activity.mFragmentsReachedOffMainThread );
    }
}
