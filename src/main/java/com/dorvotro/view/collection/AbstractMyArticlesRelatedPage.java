package com.dorvotro.view.collection;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvotro.R;
import com.dorvotro.controller.ControllerState;
import com.dorvotro.controller.LoadState;
import com.dorvotro.controller.MyArticlesControllerState;
import com.dorvotro.models.collection.CollectionManager;
import com.dorvotro.view.activities.FiveTabActivity;
import com.dorvotro.view.widgets.EditablePage;
import com.dorvotro.view.widgets.HasSubviews;
import com.dorvotro.view.widgets.IsPageViewForState;

/**
 * The aim of this class is to compartmentalize the responsibilities of <b>a single page
 * of My Articles</b>.  "A single page" of <b>My Articles</b> consists
 * of a top level view that handles state changes and a ListView.
 *
 */
public abstract class AbstractMyArticlesRelatedPage
extends RelativeLayout
implements EditablePage, HasSubviews, IsPageViewForState<MyArticlesControllerState>
{
    // Constant instance variables
    private final MyArticlesTabSubview mMyArticlesTabSubview;
    private final int mPagePosition;

    // Variable instance variables
    private final ListView mListView;
    private boolean mIsEditing = false;
    private MyArticlesControllerState mMyArticlesState = null;
    private boolean mIsActionBarTextViewSetUp = false;

    // Constructor
    public AbstractMyArticlesRelatedPage(final MyArticlesTabSubview myArticleTabFragment, final int pagePosition)
    {
        // The tab activity serves as the context for this page and its list.
        super(myArticleTabFragment.tabActivity());

        mMyArticlesTabSubview = myArticleTabFragment;
        mPagePosition = pagePosition;
        // The adapter comes from newListAdapter, which runs during this constructor, before any
        // subclass field initializers have executed.
        mListView = newListView();
    }


    // Internal Class Methods
    private ListView newListView()
    {
        final ListView listView = new ListView(tabActivity());

        listView.setAdapter(newListAdapter());
        listView.setDividerHeight(0); // No dividers between list items
        listView.setBackgroundColor(getResources().getColor(R.color.white));
        listView.setLayoutParams(new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        return listView;
    }


    // Accessors
    @Override
    public boolean isEditing()
    {
        return mIsEditing;
    }

    @Override
    public int pagePosition()
    {
        return mPagePosition;
    }


    // Callbacks
    /**
     * Prepares the page for display.
     *
     * Derived classes should override onPageEnteredOverride() for specific behaviour.
     */
    void onPageEntered()
    {
        // The subclass hook runs first. The action bar text is updated only once a state is known,
        // and the menu is refreshed last.
        onPageEnteredOverride();
        if (mMyArticlesState != null)
        {
            mMyArticlesTabSubview.updateActionBarText(mMyArticlesState);
        }
        tabActivity().refreshOptionsMenu();
    }

    final void onPageExited()
    {
        onPageExitedOverride();
        // Leaving a page always ends edit mode.
        stopEditing();
    }

    public final boolean onBackPressed()
    {
        // Back is consumed only when it ended edit mode. Returning false lets the caller handle
        // it.
        if(stopEditing())
        {
            return true;
        }

        return false;
    }

    protected ListView listView()
    {
        return mListView;
    }

    protected final AbstractMyArticlesListAdapter listAdapter()
    {
        return (AbstractMyArticlesListAdapter) mListView.getAdapter();
    }

    final boolean init(final ControllerState<MyArticlesControllerState> myArticlesState)
    {
        // States are compared by identity, and setup runs only when the enum state changes. The
        // state is stored before init_protected so subclasses can read state(). The page is
        // entered before the load state is applied.
        if(mMyArticlesState != myArticlesState.enumState)
        {
            mMyArticlesState = myArticlesState.enumState;
            init_protected();
            onPageEntered();
            onLoadStateChange(myArticlesState.loadState);
            return true;
        }
        else
        {
            return false;
        }
    }

    protected FiveTabActivity tabActivity()
    {
        return mMyArticlesTabSubview.tabActivity();
    }

    protected MyArticlesTabSubview tabSubview()
    {
        return mMyArticlesTabSubview;
    }

    @Override
    public MyArticlesControllerState state()
    {
        return mMyArticlesState;
    }

    // MyArticlesListSubcontroller methods
    @Override
    public boolean startEditing()
    {
        // Returns false when already editing, so the caller knows nothing changed and no refresh
        // happened.
        if (isEditing())
        {
            // Already editing?
            return false;
        }
        mIsEditing = true;
        afterEditStateChange();
        return true;
    }

    @Override
    public final boolean stopEditing()
    {
        // The old value is captured before clearing, so the return reports whether editing was on.
        boolean retVal = isEditing();

        mIsEditing = false;
        // Only notify about the edit state change if we were actually editing
        if (retVal) {
            afterEditStateChange();
        }

        return retVal;
    }

    private void afterEditStateChange()
    {
        // The adapter is updated before the subclass hook and the menu refresh.
        listAdapter().onEditStateChange();
        onEditStateChange();
        tabActivity().refreshOptionsMenu();
    }

    protected void setTabSpecificMenuOptions(final Menu tabMenu, final boolean alwaysShowForSortedMyArticles)
    {
        // The edit button is shown only when collections have been loaded from disk and at least
        // one exists. Otherwise its visibility is not touched here.
        final boolean isThereAtLeastOneCollection = CollectionManager.get().shallowCollectionsLoadedFromDisk()
                && CollectionManager.get().getCollectionCount() > 0;

        if (alwaysShowForSortedMyArticles && isThereAtLeastOneCollection)
        {
            final MenuItem editOption = tabMenu.findItem(R.id.my_articles_action__edit);
            final TextView textViewChild;

            // If we haven't set it up yet - then perform a one time initialization
            if (!mIsActionBarTextViewSetUp)
            {
                // Set the layout for the actionbar textview button (edit/done button)
                editOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                editOption.setActionView(R.layout.action_bar_textview);

                // Set the color of the text view appropriately
                final int color = tabActivity().getResources().getColor(R.color.electric_blue_light);
                // The action view is the one created from the layout set just above.
                textViewChild = (TextView)editOption.getActionView();
                textViewChild.setTextColor(color);

                // Add some padding to the right side of the textView
                final int padding = tabActivity().getResources().getDimensionPixelSize(R.dimen.article_interstitial_padding_div_2);
                textViewChild.setPadding(0, 0, padding, 0);

                // Handle the clicking of the button
                textViewChild.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Force a call to onOptionsItemSelected(editOption) for the click behavior on the button
                        tabActivity().onOptionsItemSelected(editOption);

                    }
                });

                // Remember that we set it up
                mIsActionBarTextViewSetUp = true;
            }
            else
            {
                textViewChild = (TextView)editOption.getActionView();
            }

            // Now that we're set up, we want to handle updating the text of the button
            editOption.setVisible(true);
            // The label follows the edit state, showing "done" while editing and "edit" otherwise.
            textViewChild.setText(isEditing() ? tabActivity().getString(R.string.collection_item_action__done_editing) :
                    tabActivity().getString(R.string.my_articles_action__edit));
        }
    }

    protected boolean onOptionsItemSelected(final MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.my_articles_action__edit:
            {
                if (isEditing())
                {
                    stopEditing();
                }
                else
                {
                    startEditing();
                }
                tabActivity().refreshOptionsMenu();
                return true;
            }
            default:
            {
                return false;
            }
        }
    }

    /**
     * Does nothing by default. Subclasses may override it.
     */
    void refresh() { }


    // Abstract Methods
    protected abstract void init_protected();
    protected abstract AbstractMyArticlesListAdapter newListAdapter();
    protected abstract void onEditStateChange();
    protected abstract void onLoadStateChange(LoadState loadState);
    protected abstract void onPageEnteredOverride();
    protected abstract void onPageExitedOverride();
}
