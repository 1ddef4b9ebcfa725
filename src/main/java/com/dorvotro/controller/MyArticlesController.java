/*
 * Controls the My Articles tab, which shows either the list of collections or the items of one
 * chosen collection. The only state it keeps is the chosen collection id; state() derives the
 * screen from it and asks that enum value for its load state, while collection data is read from
 * CollectionManager. getAllReachableArticles flattens the chosen collection into a single page of
 * articles.
 */
package com.dorvotro.controller;

import com.dorvotro.app.BzApp;
import com.dorvotro.models.collection.AbstractCollection;
import com.dorvotro.models.collection.CollectionItem;
import com.dorvotro.models.collection.CollectionItemType;
import com.dorvotro.models.collection.CollectionManager;
import com.dorvotro.models.collection.DeepCollection;
import com.dorvotro.models.core.journal.Article;
import com.dorvotro.models.crawling.ArticleFileResolution;
import com.dorvotro.models.v2api.V2ApiArticlesPage;
import com.dorvotro.models.v2api.urlparams.V2ApiPaginationCursor;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class MyArticlesController extends AbstractController<MyArticlesControllerActions, MyArticlesControllerState, FiveTabController> {

    private static final String EMPTY_COLLECTION_ID = "";

    private String mChosenCollectionId = EMPTY_COLLECTION_ID;

    MyArticlesController(FiveTabController parentController, StateChangeListener<MyArticlesControllerState> listener) {
        super(parentController, listener, MyArticlesControllerState.LIST_OF_COLLECTIONS);
    }

    @Override
    protected MyArticlesControllerActions newActions() {
        return new MyArticlesControllerActions(this);
    }

    @Override
    protected void clear() {
        clearChosenCollection();
    }

    @Override
    public ControllerState<MyArticlesControllerState> state() {
        MyArticlesControllerState enumState;
        // Only whether the id is empty decides the screen; whether CollectionManager still holds
        // that collection is checked separately by hasChosenCollection.
        if (StringUtils.isNotEmpty(mChosenCollectionId)) {
            enumState = MyArticlesControllerState.LIST_OF_COLLECTION_ITEMS;
        } else {
            enumState = MyArticlesControllerState.LIST_OF_COLLECTIONS;
        }
        LoadState loadState = enumState.loadState(this);

        return new ControllerState<>(enumState, loadState);
    }

    public static MyArticlesController get() {
        return LibraryController.get().fiveTabController().myArticlesController();
    }

    void clearChosenCollection() {
        mChosenCollectionId = EMPTY_COLLECTION_ID;
    }

    void setChosenCollection(String collectionId) {
        mChosenCollectionId = collectionId;
    }

    boolean hasChosenCollection() {
        // Needs both a non-empty id and a collection CollectionManager still knows, so an id whose
        // collection is gone reads as not chosen here.
        return !chosenCollectionId().isEmpty() && collectionMngr().hasCollection(chosenCollectionId());
    }

    public String chosenCollectionId() {
        return mChosenCollectionId;
    }

    private CollectionManager collectionMngr() {
        return CollectionManager.get();
    }

    public AbstractCollection chosenCollection() {
        return collectionMngr().getCollectionById(chosenCollectionId());
    }

    /**
     * Any collection that is not a DeepCollection comes back as DeepCollection.NULL, and so does a
     * null lookup result, because instanceof is false for null.
     */
    public DeepCollection chosenDeepCollection() {
        AbstractCollection collection = chosenCollection();
        if (collection instanceof DeepCollection) {
            return (DeepCollection)collection;
        } else {
            return DeepCollection.NULL;
        }

    }

    /**
     * Walks the items in sorted order, mapping each position through getSortedHash to an item key,
     * and keeps only ARTICLE items. An item with a full Article is kept as is; one without is
     * rebuilt from its collection data and kept only if its PDF is on disk, so undownloaded
     * articles drop out. The result is one page with the NULL cursor.
     */
    public V2ApiArticlesPage getAllReachableArticles() {
        DeepCollection deepCollection = chosenDeepCollection();
        List<Article> articles = new ArrayList<>();
        for (int i = 0, len = deepCollection.getItemCount(); i < len; i++) {

            CollectionItem item = deepCollection.getItem(deepCollection.getSortedHash(i));
            if (item.getType() == CollectionItemType.ARTICLE) {

                Article article = item.getArticle();
                if (article == null || article == Article.NULL) {
                    // no full article available; fall back to one built from the collection data if its PDF is on disk
                    article = Article.newArticleFromCollectionDataSubset(item);
                    if (ArticleFileResolution.isPdfDownloaded(BzApp.get(), article)) {
                        articles.add(article);
                    }
                } else {
                    articles.add(article);
                }
            }
        }
        return new V2ApiArticlesPage(articles, V2ApiPaginationCursor.NULL);
    }
}
