/*
 * Turns user actions on the table-of-contents screen into calls on the TocController and its
 * parent LibraryController, and calls onIllegalAction when the library or TOC is not in the state
 * an action needs. Actions that change state first update the controller through setState,
 * setChosenIssue or the bookshelf start and stop methods, then call fireStateChange themselves,
 * because those setters do not fire it. The remaining methods mark issues or journals read through
 * the bookshelf manager and send analytics events.
 */
package com.dorvotro.controller;

import com.dorvotro.R;
import com.dorvotro.app.BzApp;
import com.dorvotro.app.Events;
import com.dorvotro.models.bookshelf.BookshelfManager;
import com.dorvotro.models.core.journal.Article;
import com.dorvotro.models.core.journal.Issue;
import com.dorvotro.models.core.journal.IssueId;
import com.dorvotro.models.core.journal.JournalId;
import com.dorvotro.models.core.journal.JournalSubset;
import com.dorvotro.models.core.taxonomy.AbstractLibraryTaxonomyNode;
import com.dorvotro.models.v2api.V2ApiArticlesPage;
import com.dorvotro.utils.PojoUtils;

public class TocControllerActions extends AbstractControllerActions<TocController>
{
   TocControllerActions( final TocController controller )
   {
      super( controller );
   }

   
   ////////////////////////////////////////////////////////////////////////////////////////////
   public void chooseState( final TocControllerState state )
   {
      // Allowed only on the issue TOC screen. setState may also start an article fetch when
      // switching to ISSUE_ARTICLE_LIST with an issue chosen.
      if( mController.parentController().state().enumState == LibraryControllerState.ISSUE_TOC_SCREEN )
      {
         mController.setState( state );
         mController.fireStateChange();
      }
      else
      {
         onIllegalAction();
      }
   }


   public void chooseArticle( final Article article )
   {
      // Both null and the Article.NULL sentinel are rejected.
      if( article == null || article == Article.NULL )
      {
         onIllegalAction();
      }
      else
      {
         if( mController.isInLoadedStateBzAuthedOrNot( TocControllerState.ISSUE_ARTICLE_LIST ) )
         {
            // if the article list is being crawled, the current state is NOT loaded problem
            //
            final V2ApiArticlesPage articlesPage = mController.chosenIssue().articlesPage();
            // The crawl receives the article's index within the chosen issue's articles page,
            // together with that page.
            final int position = articlesPage.indexOf( article );
            LibraryController.get().actions().chooseArticleForCrawling( position, articlesPage );
         }
         else
         {
            onIllegalAction();
         }
      }
   }

   
   /**
    * Fetches again only when the article list is loaded and already holds articles. Passing true
    * makes ensureArticleListLoaded reset the articles fetcher and fetch even though articles are
    * present, and the fetched page is appended to the issue.
    */
   public void loadMoreArticlesIfNeeded()
   {
      if( mController.isInLoadedStateBzAuthedOrNot( TocControllerState.ISSUE_ARTICLE_LIST ) )
      {
         if( mController.hasSomeArticles() )
         {
            // try loading more articles if not already crawling
            final LibraryModelFetcher<IssueId, V2ApiArticlesPage> fetcher
               = mController.parentController().listOfArticlesFetcher();
            
            // A fetch already running for the chosen issue is left alone. One running for a
            // different issue (fetcher.lastId differs) is replaced by a fresh fetch for the chosen
            // issue.
            if( fetcher.isFetching() )
            {
               if( !fetcher.lastId().equals( mController.chosenIssueId() ) )
               {
                  // the last fetched Issue's endpoint is different from the currently chosen Issue, so we need to 
                  // refetch.
                  //
                  mController.ensureArticleListLoaded( true );
               }
            }
            else
            {
               mController.ensureArticleListLoaded( true );
            }
         }
         else
         {
            onIllegalAction();
         }
      }
      else
      {
         onIllegalAction();
      }
   }

   
   public void chooseIssue( final Issue issue )
   {
      // Allowed only once the issue list is loaded. setChosenIssue also switches to
      // ISSUE_ARTICLE_LIST, which may start loading that issue's articles.
      if( mController.isInLoadedStateBzAuthedOrNot( TocControllerState.ISSUE_LIST ) )
      {
         mController.setChosenIssue( issue.typedId() );
         mController.fireStateChange();  // invoke here because setChosenIssue() doesn't invoke fireStateChange() just because there are different contexts from which you set the chosen issue id
      }
      else
      {
         onIllegalAction();
      }
   }
   
   
   /**
    * Clears the unread marks for the chosen issue, then logs an event whose label is the library
    * id, journal id and issue number joined by underscores.
    */
   public void markIssueRead()
   {
      final JournalId journalId = mController.parentController().chosenJournalId();
      final IssueId issueId = mController.chosenIssue().typedId();
      
      BookshelfManager.get().unreads().markAllReadInIssue( journalId, issueId );

      Events.send( "CouchbaseMarkingRead",
                   "MarkingIssueRead",
                   LibraryController.get().libraryId() + "_" +
                   journalId + "_" +
                   mController.chosenIssue().getIssueNumberInteger() );
   }
   
   
   /**
    * Clears unread marks for every issue of the chosen journal and confirms with a toast. This
    * label uses the journal subset's own id rather than the JournalId.
    */
   public void markAllIssuesRead()
   {
      final JournalId journalId = mController.parentController().chosenJournalId();
      
      BookshelfManager.get().unreads().markAllReadInJournal( journalId );
      
      BzApp.get().showLongToastMessage( R.string.unread_notifications_cleared );

      Events.send( "CouchbaseMarkingRead",
                   "MarkingJournalRead",
                   LibraryController.get().libraryId() + "_" + chosenJournal().getJournalId() );      
   }

   
   public void sendAddJournalEvent( final String action )
   {
      // Any Throwable raised while building or sending the event is swallowed, so a failure here
      // never reaches the caller.
      try
      {
         Events.send( "MyBookshelf", action, chosenJournal().title(), Long.valueOf( chosenJournal().getJournalBZIDNumber() ) );
      }
      catch ( final Throwable error )
      {
         // journals without a numeric DorvoTro id are not reported
      }
   }

   
   /**
    * While in this mode, state() reports ADDING_TO_BOOKSHELF, and beginJournalPlacement() returns
    * true once before clearing its flag.
    */
   public void onJournalAddedToBookshelf()
   {
      mController.startAddingToBookshelf();
      mController.fireStateChange();
   }
   
   
   /**
    * state() reverts to the stored TOC state once this mode ends.
    */
   public void onBookshelfEditingComplete()
   {
      mController.stopAddingToBookshelf();
      mController.fireStateChange();
   }
   
   
   private JournalSubset chosenJournal()
   {
      return mController.chosenJournal();
   }
   
   
   /**
    * A start of zero or below, such as INVALID_ENTERED_TIME (-1), means no entry time was
    * recorded, so nothing is sent.
    */
   private static void sendTimeDeltaEvent( final String deltaName, final long start )
   {
      if( start > 0 )
      {
         Events.sendTimeDelta( "Performance", deltaName, start, PojoUtils.currentTimeMillis() );
      }
   }

   
   void sendTocScreenView( final String vcRoot )
   {
      // The delta is sent only for the first view after onEnteredToc stamped the entry time.
      // Resetting the time means later views in the same visit send only the "Viewed" event.
      if( mController.mEnteredTocEpochTime > 0 )
      {
         sendTimeDeltaEvent( "JournalToIssueTocIsScrollable", mController.mEnteredTocEpochTime );
         mController.mEnteredTocEpochTime = TocController.INVALID_ENTERED_TIME;
      }
      
      Events.send( "TableOfContents", "Viewed", chosenJournal().title() );
   }


   public void showJournalInLibrary( final AbstractLibraryTaxonomyNode node )
   {
      // Leaves the TOC for the taxonomy tab at the given node. The chosen journal and all TOC
      // state, including both fetchers, are cleared before the tab switches, any search and back
      // stack are dropped, and the node is pushed.
      if( mController.parentController().isInAnyLoadedStateBzAuthedOrNot(
         new LibraryControllerState[] { LibraryControllerState.ISSUE_TOC_SCREEN } 
        ) )
      {
         mController.parentController().clearChosenJournal();
         mController.parentController().tocController().clear();
         mController.parentController().fiveTabController().setEnumState( FiveTabControllerState.TAXONOMY );
         mController.parentController().fiveTabController().taxonomyController().cancelSearchRoutineAndClearBackStack();
         mController.parentController().fiveTabController().taxonomyController().pushChosenNode( node );
         mController.fireStateChange();
      }
      else
      {
         onIllegalAction();
      }
   }

}
