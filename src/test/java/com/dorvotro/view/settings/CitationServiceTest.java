package com.dorvotro.view.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dorvotro.app.GlobalState;
import com.dorvotro.models.sharing.ZoteroOauthService;
import com.dorvotro.utils.LoadingProgressListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CitationServiceTest {

    @Test
    public void signingOutClearsTheZoteroKeyAndTheEndNoteToken() {
        final Activity activity = Robolectric.buildActivity(Activity.class).get();
        activity.getSharedPreferences("App_Preferences", 0).edit().putString("zotero_user_key", "key").putString("zotero_user_id", "475425").commit();
        GlobalState.setEndNoteAuthToken("token");
        assertTrue(CitationService.ZOTERO.isSignedIn(null));
        assertTrue(CitationService.ENDNOTE.isSignedIn(null));

        CitationService.ZOTERO.signOut(null);
        CitationService.ENDNOTE.signOut(null);

        assertFalse(CitationService.ZOTERO.isSignedIn(null));
        assertFalse(new ZoteroOauthService(activity, () -> { }, LoadingProgressListener.NULL).hasAccessToken());
        assertFalse(CitationService.ENDNOTE.isSignedIn(null));
    }
}
