package com.dorvotro.controller;

import com.dorvotro.models.core.journal.Issue;
import com.dorvotro.models.core.journal.IssueId;
import com.dorvotro.models.core.journal.JournalId;
import com.dorvotro.models.core.journal.JournalSubset;
import com.dorvotro.models.core.taxonomy.LibraryTaxonomyNodeWithJournals;
import com.dorvotro.models.crawling.ArticleNavigator;
import com.dorvotro.models.v2api.V2ApiArticlesPage;
import com.dorvotro.models.v2api.V2ApiIssuesPage;
import com.dorvotro.utils.Callback;
import com.dorvotro.utils.NoopRunnable;
import com.dorvotro.utils.PojoUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the table-of-contents screen's chosen issue, view state and bookshelf-adding flag. Issue
 * and article data stay in the parent LibraryController's fetchers and are only looked up here.
 */
public class TocController extends AbstractController<TocControllerActions, TocControllerState, LibraryController>
{
   private boolean mAddingToBookshelf =  false;
   private TocControllerState mTocControllerStateEnum = TocControllerState.DEFAULT_VALUE;
   private IssueId mChosenIssueId = IssueId.NULL;
   /**
    * Passed as the output list when entering the TOC, and emptied by clear().
    * nodesContainingJournal() returns this same list, so holders of it see later changes.
    */
   private final List<LibraryTaxonomyNodeWithJournals> mNodesContainingJournal = new ArrayList<LibraryTaxonomyNodeWithJournals>();

   static final long INVALID_ENTERED_TIME = -1;
   
   /**
    * Set on entering the TOC and reset to INVALID_ENTERED_TIME by the first sendTocScreenView, so
    * the time-to-scrollable delta is reported at most once per entry.
    */
   long mEnteredTocEpochTime = INVALID_ENTERED_TIME;

   // provide to this controller, who will listen to when a list of DorvoTro Articles or
   // Issues are loaded so that the view linked to this class can present a spinner while
   // it is loading
   public interface ListUpdateListener
   {
      public void onArticleListUpdated();
      public void onIssueListUpdated();
   }
   
   private ListUpdateListener mListUpdateListener = null;
   
   /**
    * One-shot flag: set when adding starts, and cleared by the first beginJournalPlacement() read
    * whatever that returns.
    */
   private boolean mBeginJournalPlacement = false;
   
   
   TocController( final LibraryController libController,
                  final StateChangeListener<TocControllerState> listener )
   {
      super( libController, listener, TocControllerState.DEFAULT_VALUE );
   }

   
   public void setUpdateListener( final ListUpdateListener listener )
   {
      mListUpdateListener = listener;
   }

   
   void onEnteredToc()
   {
      // Taken before any loading starts, so the reported delta covers the whole issue and article
      // load.
      mEnteredTocEpochTime = PojoUtils.currentTimeMillis();
      
      // collect the taxonomy nodes that contain the chosen journal
      final JournalId idOfChosenJournal = parentController().chosenJournalId();
      parentController().taxonomy().findNodesContainingJournal( idOfChosenJournal.toInt(), mNodesContainingJournal );
      
      if( IssueId.isNotNull( mChosenIssueId ) )
      {
         if( idOfChosenJournal.equals( mChosenIssueId.journalId() ) )
         {
            onEnteredToc_private();
         }
         else
         {
            // The problem here is that if we're re-crawling the article list, but the chosen
            // journal has changed, we end up calling fireStateChange() for the journal we just
            // chose, while we're re-crawling the article list for the previous journal. I don't
            // think it's an indicator of a problem if we go to the TOC, then we go back...we 
            // should just wipe the slate at that point and reset all our data.
            clearChosenIssueId();
            onEnteredToc_private();
         }
      }
      else
      {
         onEnteredToc_private();
      }
   }

   
   void startAddingToBookshelf()
   {
      mAddingToBookshelf = true;
      mBeginJournalPlacement = true;
   }

   
   void stopAddingToBookshelf()
   {
      mAddingToBookshelf = false;
      clearBeginJournalPlacement();
   }

   
   ListUpdateListener listUpdateListener()
   {
      return mListUpdateListener;
   }
   
   
   /**
    * Only ISSUE_LIST and ISSUE_ARTICLE_LIST start loading. Articles are requested only after the
    * issue list is loaded, because the chosen issue is resolved from that list.
    */
   private void onEnteredToc_private()
   {
      if( state().enumState == TocControllerState.ISSUE_LIST )
      {
         ensureIssueListLoaded( NoopRunnable.INSTANCE );
      }
      else if( state().enumState == TocControllerState.ISSUE_ARTICLE_LIST )
      {
         ensureIssueListLoaded( new Runnable()
         {
            @Override
            public void run()
            {
               ensureArticleListLoaded( false );
            }
         });
      }
   }

   
   // having articles in a loaded state is the last state we need to be in -> nested
   // callback needed because requesting fetched data is asynchronous via the loader
   //
   void ensureArticleListLoaded( final boolean forceReload )
   {
      // Captured so the callbacks can tell if another issue was chosen while the request was in
      // flight. The page is still stored in the issue it was fetched for, but the UI is only
      // updated for the current choice.
      final IssueId issueIdToFetchArticlesFor = mChosenIssueId;
      final Issue issueById = getIssueById( issueIdToFetchArticlesFor );
      
      if( issueById.hasAtLeastSomeArticlesLoaded() && !forceReload )
      {
         actions().sendTocScreenView( issueById.getIssueTitle() );
      }
      else
      {
         // fetch the list of articles for the chosen issue
         parentController().resetFetcher( V2ApiArticlesPage.class );
      
         // Every fetch, forced or not, starts from a reset articles fetcher.
         final LibraryModelFetcher fetcher = parentController().listOfArticlesFetcher();
      
         parentController().
            fetchModelWithStateChanges( issueIdToFetchArticlesFor,  
                                        fetcher,
                                        new Callback<V2ApiArticlesPage>()
         {
            @Override
            public void onSuccess( final V2ApiArticlesPage result )
            {
               final boolean isSameIssueIdWhenMethodFired =  issueIdToFetchArticlesFor.equals( mChosenIssueId );

               boolean sendScreenViewEvent = false;
               boolean fireStateChange = false;   // defaults to false so no event fired
               // The first-page check below runs before appendPage. Appending earlier would make
               // the first page look already loaded, and no state change or screen view event
               // would be sent.
               final Issue curIssue = getIssueById( issueIdToFetchArticlesFor );
               final ArticleNavigator articleNav = parentController().articleNavigator();
               
               if( isSameIssueIdWhenMethodFired ) // but may have changed when callback firing
               {
                  if( !articleNav.isEmpty() )
                  {
                     fireStateChange = true;
                  }
                  else if( !curIssue.hasAtLeastSomeArticlesLoaded() )
                  {
                     // the first page of articles for this issue has arrived, so the screen
                     // view event is sent here
                     //
                     fireStateChange = true;
                     sendScreenViewEvent = true;
                  }
               }
               
               if( Issue.isNotNull( curIssue ) )
               {
                  curIssue.appendPage( result );
               }
               
               // The navigator only gets pages for the issue it is walking through.
               if( !articleNav.isEmpty() && articleNav.issueId().equals( issueIdToFetchArticlesFor ) )
               {
                  articleNav.appendPage( result );
               }
               
               if( fireStateChange )
               {
                  fireStateChange();
               }
               else if( isSameIssueIdWhenMethodFired )
               {
                  // you have to refresh even if you're not telling the UI to change state
                  //
                  refreshCurrentState();
               }
               
               if( isSameIssueIdWhenMethodFired )
               {
                  if( mListUpdateListener != null )
                  {
                     mListUpdateListener.onArticleListUpdated();
                  }
               }
               
               if( sendScreenViewEvent )
               {
                  actions().sendTocScreenView( curIssue.getIssueTitle() );
               }
            }
   
            
            @Override
            public void onFailure( final Throwable throwable )
            {
               // Failures for an issue that is no longer chosen are dropped without notifying
               // anyone.
               if( issueIdToFetchArticlesFor.equals( mChosenIssueId ) )
               {
                  parentController().handleFailureFromEndpointThatRequiresToken( throwable );
                  
                  if( mListUpdateListener != null )
                  {
                     mListUpdateListener.onArticleListUpdated();
                  }
               }
            }
         
         });
      }
   }

   
   // make sure the issue list is loaded and a valid issue is chosen, then run the continuation
   //
   private void ensureIssueListLoaded( final Runnable continuation )
   {
      // When the list is already loaded the continuation runs synchronously. Otherwise it runs
      // only after a successful fetch, and never if the fetch fails.
      if( parentController().listOfIssuesFetcher().isLoaded() )
      {
         if( IssueId.isNotNull( mChosenIssueId ) )
         {
            if( Issue.isNotNull( chosenIssue() ) )
            {
               // the issue id is assigned and the Issue instance exists in our model, so we do nothing here
            }
            else
            {
               // The chosen id is not in the loaded list, so fall back to the first issue to
               // display.
               setChosenIssueIdToDefault();
            }
         }
         else
         {
            // issue id is not assigned, so set it to the first issue that should be displayed
            //
            setChosenIssueIdToDefault();
         }
         
         continuation.run();
      }
      else
      {
         fetchIssueList( continuation );
      }
   }

   
   private void setChosenIssueIdToDefault()
   {
      mChosenIssueId = getFirstIssueThatShouldBeDisplayed().typedId();
   }


   private void fetchIssueList( final Runnable continuation )
   {
      final LibraryModelFetcher fetcher = parentController().listOfIssuesFetcher();
      
      parentController().
         fetchModelWithStateChanges( parentController().chosenJournalId(),  
                                     fetcher,
                                     new Callback<V2ApiIssuesPage>()
      {
         @Override
         public void onSuccess( final V2ApiIssuesPage result )
         {
            // Every successful issue-list fetch replaces any earlier choice with the default
            // issue. The continuation runs before the state change is fired.
            setChosenIssueIdToDefault();
            continuation.run();
            
            fireStateChange();
            refreshCurrentState(); // important for the act of setting the state to ISSUE_LIST vs ISSUE_ARTICLE_LIST
            
            if( mListUpdateListener != null )
            {
               mListUpdateListener.onIssueListUpdated();
            }
            
         }

         
         @Override
         public void onFailure( final Throwable throwable )
         {
            parentController().handleFailureFromEndpointThatRequiresToken( throwable );
            
            if( mListUpdateListener != null )
            {
               mListUpdateListener.onIssueListUpdated();
            }
         }
      
      });
   }   

   
   public IssueId chosenIssueId()
   {
      return mChosenIssueId;
   }
   

   // NEVER RETURNS NULL
   public Issue chosenIssue()
   {
      return getIssueById( mChosenIssueId );
   }

   
   private Issue getIssueById( final IssueId issueId )
   {
      return parentController().listOfIssuesFetcher().model().getIssueById( issueId );
   }

   
   /**
    * Never returns null. With no chosen journal, a journal missing from holdings, or an empty one,
    * an unavailable-journal placeholder is returned.
    */
   public JournalSubset chosenJournal()
   {
      final JournalId journalId = parentController().chosenJournalId();
      
      if( JournalId.isNotNull( journalId ) )
      {
         final JournalSubset v1Journal = LibraryController.get().holdings().getJournalByIdOrNull( journalId );
         
         if( v1Journal == null || v1Journal.isEmpty() )
         {
            return JournalSubset.newUnavailableJournal();
         }
         
         return v1Journal;
      }
      
      return JournalSubset.newUnavailableJournal();
   }


   // sets the state without firing a state change
   //
   void setState( final TocControllerState newState )
   {
      // Setting the current state again does nothing, so it never reloads articles. Entering
      // ISSUE_ARTICLE_LIST with a chosen issue starts the article load.
      if( mTocControllerStateEnum != newState )
      {
         mTocControllerStateEnum = newState;
         
         if( mTocControllerStateEnum == TocControllerState.ISSUE_ARTICLE_LIST &&
             IssueId.isNotNull( mChosenIssueId ) )
         {
            // when you're throwing events via controller state transitions, you're firing them before
            // the models are updated (in this case, the issue model isn't updated with article data).  So on
            // the receiving end of the state changed notification, the code should handle being in any of
            // the possible states within each state event (i.e. found ISSUE_ARTICLE_LIST and mChosenIssueId.articlesPage() is loading or not yet loaded)
            //
            ensureArticleListLoaded( false );
         }
      }
   }

   
   // sets the issue head to the issue specified and sets the state to ISSUE_ARTICLE_LIST 
   // if the state is not already ISSUE_ARTICLE_LIST
   // 
   void setChosenIssue( final IssueId issue )
   {
      // If the state is already ISSUE_ARTICLE_LIST, setState does nothing, so no article request
      // for the new issue is made here.
      mChosenIssueId = issue;
      setState( TocControllerState.ISSUE_ARTICLE_LIST );
   }

   
   @Override
   protected TocControllerActions newActions()
   {
      return new TocControllerActions( this );
   }

   
   private void clearBeginJournalPlacement()
   {
      mBeginJournalPlacement = false;
   }
   
   @Override
   protected void clear()
   {
      // The issue id is cleared before setState(DEFAULT_VALUE). That way the article load that
      // setState starts for ISSUE_ARTICLE_LIST is skipped, because no issue is chosen.
      clearChosenIssueId();
      stopAddingToBookshelf();
      clearBeginJournalPlacement();
      setState( TocControllerState.DEFAULT_VALUE );

      parentController().resetFetcher( V2ApiIssuesPage.class );
      parentController().resetFetcher( V2ApiArticlesPage.class );
      
      mNodesContainingJournal.clear();
   }


   private void clearChosenIssueId()
   {
      // do not clear articles, let them get replaced on the subsequent call to the API (just in case the journal never changes)
      mChosenIssueId = IssueId.NULL;
   }


   @Override
   public ControllerState<TocControllerState> state()
   {
      // While adding to the bookshelf, the reported state is ADDING_TO_BOOKSHELF, but the load
      // state still comes from the underlying TOC state.
      if( mAddingToBookshelf )
      {
         return new ControllerState<TocControllerState>( TocControllerState.ADDING_TO_BOOKSHELF, mTocControllerStateEnum.loadState( this ) );
      }
      else
      {
         return new ControllerState<TocControllerState>( mTocControllerStateEnum, mTocControllerStateEnum.loadState( this ) );
      }
   }

   
   // returns the TocController held by the LibraryController singleton
   //
   public static TocController get()
   {
      return LibraryController.get().tocController();
   }

   
   boolean hasSomeArticles()
   {
      return chosenIssue().hasAtLeastSomeArticlesLoaded();
   }


   public List<LibraryTaxonomyNodeWithJournals> nodesContainingJournal()
   {
      return mNodesContainingJournal;
   }
   
   
   public V2ApiIssuesPage issuesPage()
   {
      return parentController().listOfIssuesFetcher().model();
   }
   
   
   private Issue getFirstIssueThatShouldBeDisplayed()
   {
      return issuesPage().getFirstIssueThatShouldBeDisplayed();
   }


   public boolean isAddingJournalToBookshelf()
   {
      // True only while the library is also on the ISSUE_TOC_SCREEN.
      return( parentController().state().enumState == LibraryControllerState.ISSUE_TOC_SCREEN &&
              state().enumState == TocControllerState.ADDING_TO_BOOKSHELF );
   }


   public boolean beginJournalPlacement()
   {
      // Reading consumes the flag even when false is returned, so a later call returns false until
      // adding starts again.
      final boolean result = mBeginJournalPlacement;
      clearBeginJournalPlacement();
      return isAddingJournalToBookshelf() && result;
      
   }
   
}
