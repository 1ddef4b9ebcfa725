package com.dorvotro.controller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import androidx.viewpager.widget.ViewPager;

import com.dorvotro.R;
import com.dorvotro.models.bookshelf.*;
import com.dorvotro.models.core.journal.JournalId;
import com.dorvotro.models.core.library.Library;
import com.dorvotro.models.core.library.LibraryAuthCredentials;
import com.dorvotro.models.v2api.V2ApiAccessToken;
import com.dorvotro.view.activities.FiveTabActivity;
import com.dorvotro.view.bookshelf.*;
import com.squareup.picasso.PicassoProvider;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZzBookshelfScratchTest {
    @Test
    public void scratch() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class, "com.dorvotro.com.squareup.picasso");
        LibraryController controller = LibraryController.get();
        Library library = new Library(new JSONObject(
                "{\"id\": 14, \"type\": \"libraries\", \"attributes\": {\"name\": \"Open Access\", \"subscriptions\": {}}}"));
        controller.setChosenLibraryInMemory(library);
        controller.setAuthCredentialsInMemory(LibraryAuthCredentials.newInstanceWithCredentials(library, "", ""));
        controller.libraryFetcher().setModelInstanceDirectly(library);
        controller.v2ApiAccessTokenFetcher().setModelInstanceDirectly(V2ApiAccessToken.fromRawToken(14, "token"));
        controller.fiveTabController().actions().start(AppLaunchMode.OPENED_NORMALLY);
        BookshelfManager.onAppStartUp(new BookshelfManager.DefaultAppDelegate() {
            @Override public boolean isSignedIn() { return true; }
        });
        FiveTabActivity activity = Robolectric.buildActivity(FiveTabActivity.class).setup().get();
        FiveTabController.get().actions().chooseTab(FiveTabControllerState.MY_BOOKSHELF);
        shadowOf(Looper.getMainLooper()).idle();
        JournalId id = new JournalId("77");
        System.out.println("SCRATCH loaded=" + BookshelfManager.get().isBookshelfLoaded());
        BookshelfManager.get().bookshelf().addJournal(BookshelfJournal.newInstanceForTests(id));
        shadowOf(Looper.getMainLooper()).idle();
        MyBookshelfTabSubview tab = (MyBookshelfTabSubview) activity.getTabSubviewOrNull(FiveTabControllerState.MY_BOOKSHELF);
        System.out.println("SCRATCH shown=" + tab.isShown());
        ViewPager pager = tab.findViewById(R.id.tab_view_pager);
        System.out.println("SCRATCH pager children=" + pager.getChildCount());
        MyBookshelfSectionView s0 = tab.sectionView(0);
        tab.initAllSections();
        System.out.println("SCRATCH j0=" + s0.journalView(0).journalId() + " j1=" + s0.journalView(1).journalId());
        tab.startEditing();
        shadowOf(Looper.getMainLooper()).idle();
        BookshelfManager.get().bookshelf().moveJournal(id, 0, 2, 4);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("SCRATCH after move j(8)=" + s0.journalView(8).journalId() + " j0=" + s0.journalView(0).journalId());
        tab.stopEditing();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
