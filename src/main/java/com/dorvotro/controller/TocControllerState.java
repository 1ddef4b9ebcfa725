/*
 * Names the TOC sub-screens, and each constant computes its load state from the data it needs.
 * ISSUE_LIST follows the issues fetcher. ISSUE_ARTICLE_LIST follows the issues fetcher until the
 * chosen issue exists, then the articles fetcher until that issue has some articles, and after
 * that reports the library's loaded state. RELATED_JOURNALS and ADDING_TO_BOOKSHELF always report
 * loaded.
 */
package com.dorvotro.controller;

import com.dorvotro.models.core.journal.Issue;
import com.dorvotro.models.core.journal.IssueId;
import com.dorvotro.models.core.journal.JournalId;
import com.dorvotro.models.v2api.V2ApiArticlesPage;
import com.dorvotro.models.v2api.V2ApiIssuesPage;

public enum TocControllerState implements ControllerStateEnum
{
   ISSUE_LIST            ( ) 
   { 
      @Override
      public LoadState loadState( final TocController controller )
      {
         return controller.parentController().listOfIssuesFetcher().
         		   loadState( controller.parentController() ); 
      } 
   },
   
   ISSUE_ARTICLE_LIST    ( ) 
   {
      @Override
      public LoadState loadState( final TocController controller )
      {
         final Issue issue = controller.chosenIssue();
         final LibraryModelFetcher<JournalId, V2ApiIssuesPage> issuesFetcher = controller.parentController().listOfIssuesFetcher();
         final LibraryModelFetcher<IssueId, V2ApiArticlesPage> articlesFetcher = controller.parentController().listOfArticlesFetcher();
         // For example, a null chosen issue yields the issues fetcher's state, and a chosen issue
         // with no articles yields the articles fetcher's state.
         return Issue.isNotNull( issue ) ? 
        	 	    issue.hasAtLeastSomeArticlesLoaded() ? controller.parentController().getLoadedState() : articlesFetcher.loadState( controller.parentController() ) :
        	 	    issuesFetcher.loadState( controller.parentController() ); 
      } 
   },
   
   RELATED_JOURNALS      ( ) 
   { 
      @Override
      public LoadState loadState( final TocController controller )
      {
         return LibraryController.get().getLoadedState();
      } 
   },
   
   ADDING_TO_BOOKSHELF   ( ) 
   { 
      @Override
      public LoadState loadState( final TocController controller )
      {
         return LibraryController.get().getLoadedState();
      } 
   },
   
   ;
   
   public abstract LoadState loadState( final TocController controller );
   
   public final static TocControllerState DEFAULT_VALUE = TocControllerState.ISSUE_ARTICLE_LIST;
   public static int tabCount()
   {
      // Counts one fewer than the constants: with the four shown this returns 3.
      return values().length - 1;
   }
}
