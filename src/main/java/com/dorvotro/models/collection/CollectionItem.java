/*
 * Models one entry of a user's collection, built either from a stored document's property map or
 * from an Article, and written back through the DocumentKey constants. An item is identified by
 * its id and type. Equality, hashing and the isFor checks all go through CollectionItemHash, so
 * description and date play no part in them. Loaded data is held as a CollectionItemData, while
 * ArticleDataSubset keeps the few article fields persisted with the item, so they are available
 * before full metadata loads. Items are immutable: changes produce new instances through the copy
 * constructors, and the shared NULL sentinel represents an absent or unreadable item.
 */
package com.dorvotro.models.collection;

import com.dorvotro.models.core.journal.Article;
import com.dorvotro.models.couch.AbstractUserInfoModel;
import com.dorvotro.models.couch.CouchDocumentUtils;
import com.dorvotro.models.couch.RequiredMapKey;
import com.google.common.base.MoreObjects;

import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class CollectionItem extends AbstractUserInfoModel {

    /**
     * Shared sentinel with type NULL and an empty id; isNull(CollectionItem) recognises it by
     * identity, and its hash is CollectionItemHash.NULL.
     */
    public static final CollectionItem NULL = new CollectionItem();


    // *****************************************
    // CollectionItem instance
    // *****************************************

    private final String mItemId;
    /**
     * Items read from documents start with NOTHING_LOADED_INSTANCE; cloneWithNewData swaps in
     * other data.
     */
    private final CollectionItemData mItemData; //TODO more generically, a backing store that can get updates


    private final String mDescription;
    /**
     * Kept alongside mAddedAtDate: the map constructor parses the date from this string, and the
     * other constructors format this string from the date.
     */
    private final String mAddedAtDateString;
    private final Date mAddedAtDate;


    private final CollectionItemType mItemType;

    /**
     * Persisted article fields, used for display and storage when the full item data is not an
     * article.
     */
    private final ArticleDataSubset mItemDataSubset;


    private CollectionItem() {
        mItemId = "";
        mItemType = CollectionItemType.NULL;
        mDescription = "";
        mAddedAtDateString = "";
        // The sentinel's date is the epoch (0 ms).
        mAddedAtDate = new Date(0);

        mItemData = CollectionItemData.NOTHING_LOADED_INSTANCE;
        mItemDataSubset = new ArticleDataSubset();
    }

    private CollectionItem(Map<String, Object> propertyMap) {
        super(propertyMap);
        mItemId = CouchDocumentUtils.getStringOrEmpty(propertyMap, DocumentKey.itemId);
        // Missing or unrecognised type text becomes CollectionItemType.NULL, which
        // newInstanceFromDocProps turns into the shared sentinel.
        mItemType = CollectionItemType.fromString(
                CouchDocumentUtils.getStringOrEmpty(propertyMap, DocumentKey.itemType));
        mDescription = CouchDocumentUtils.getStringOrEmpty(propertyMap, DocumentKey.description);
        mAddedAtDateString = CouchDocumentUtils.getStringOrEmpty(propertyMap, DocumentKey.addedAt);

        // Documents carry no loaded metadata, so data starts unloaded and the stored subset below
        // supplies the titles until data is loaded.
        mItemData = CollectionItemData.NOTHING_LOADED_INSTANCE;
        mAddedAtDate = CollectionUtils.getFormattedDate(mAddedAtDateString);

        // A missing itemData entry yields an empty map, which gives a subset of empty strings and
        // the default cover URL.
        Map<String, Object> itemDataMap = CouchDocumentUtils.getMapOrEmpty(propertyMap, DocumentKey.itemData);
        mItemDataSubset = new ArticleDataSubset(itemDataMap);
    }

    CollectionItem(String itemId, CollectionItemType itemType, final String description,
                   CollectionItemData<?> itemData, ArticleDataSubset itemDataSubset) {
        // A new item is stamped with the current date, which is formatted once for storage.
        mAddedAtDate = CollectionUtils.getCurrentDate();
        mAddedAtDateString = CollectionUtils.getFormattedDate(mAddedAtDate);
        mItemId = itemId;
        mItemType = itemType;
        mDescription = description;
        mItemData = itemData;
        mItemDataSubset = itemDataSubset;
    }

    private CollectionItem(CollectionItem oldItem, String description) {
        // Keeps the old item's data and date and changes only the description.
        this(oldItem, description, oldItem.getItemData(), oldItem.getAddedAtDate());
    }

    private CollectionItem(CollectionItem oldItem, final String description,
                           CollectionItemData<?> itemData, final Date addedAtDate) {
        mItemId = oldItem.getId();
        mItemType = oldItem.getType();
        mDescription = description;

        mAddedAtDate = addedAtDate;
        mAddedAtDateString = CollectionUtils.getFormattedDate(mAddedAtDate);

        mItemData = itemData;
        // When the new data has loaded metadata, the subset is rebuilt from it, so the persisted
        // fields follow the fresh article; otherwise the old subset is kept. For example,
        // cloneWithNewData(METADATA_LOADING_INSTANCE) keeps the previous titles.
        mItemDataSubset = itemData.getState().isMetadataLoaded() ? itemData.toItemDataSubset() : oldItem.mItemDataSubset;

        // Copies the old item's mUnknownProperties entries into the new item, so they survive a
        // change of description, data or date.
        mUnknownProperties.putAll(oldItem.mUnknownProperties);
    }


    // *****************************************
    // Item creation from various data types
    // *****************************************

    static CollectionItem newInstanceFromDocProps(Map<String, Object> propertyMap) {
        // Example: itemType "Article" or "article" parses to ARTICLE and this item is returned;
        // "book" or a missing value parses to NULL, and the shared sentinel comes back instead of
        // the partly built item.
        CollectionItem collectionItem = new CollectionItem(propertyMap);
        if (collectionItem.getType() == CollectionItemType.NULL)
            return NULL;
        else
            return collectionItem;
    }

    public static CollectionItem newInstanceFromArticle(Article article) {
        return newInstanceFromArticle(article, "");
    }

    public static CollectionItem newInstanceFromArticle(Article article, final String description) {
        // An article whose derived item id is empty maps to the NULL sentinel, since no hash can
        // be built for it.
        final String articleId = CollectionUtils.getItemId(article);
        if (articleId.isEmpty()) {
            return NULL;
        }

        CollectionItemType itemType = CollectionItemType.ARTICLE;

        // A subset article only fills the persisted fields and leaves the data unloaded. A full
        // article becomes loaded data marked PROVIDED_UP_FRONT, and the subset is derived from it.
        if (article.isSubset()) {
            return new CollectionItem(articleId, itemType, description,
                    CollectionItemData.NOTHING_LOADED_INSTANCE,
                    new ArticleDataSubset(article));
        } else {
            CollectionItemArticleData articleItemData =
                    new CollectionItemArticleData(article, CollectionItemData.Source.PROVIDED_UP_FRONT);
            return new CollectionItem(articleId, itemType, description,
                    articleItemData, articleItemData.toItemDataSubset());
        }
    }

    static CollectionItem newInstanceWithNewDescription(CollectionItem collectionItem,
                                                        final String newDescription) {

        // Null or sentinel input stays the sentinel rather than gaining a description.
        if (isNull(collectionItem)) {
            return NULL;
        } else {
            return new CollectionItem(collectionItem, newDescription);
        }
    }


    // *****************************************
    // Basic getters
    // *****************************************

    public String getId() {
        return mItemId;
    }

    public CollectionItemHash getHash() {
        // Built anew on each call; two items with equal id and type give equal hashes.
        return CollectionItemHash.newInstance(this);
    }

    public CollectionItemType getType() {
        return mItemType;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getAddedAtDateString() {
        return mAddedAtDateString;
    }

    public Date getAddedAtDate() {
        return mAddedAtDate;
    }



    // *****************************************
    // Item Data getters / retrieval
    // *****************************************

    public boolean isNull() {
        return getType().isNull();
    }

    public boolean isNotNull() {
        return !isNull();
    }

    public CollectionItemData getItemData() {
        return mItemData;
    }

    /**
     * Prefers the journal title from loaded article data and falls back to the persisted subset
     * when that title is null or empty.
     */
    public String getJournalName() {
        if (getItemData() instanceof CollectionItemArticleData) {
          final String journalTitle =
                  ((CollectionItemArticleData) getItemData()).getMetadata().getJournalSubset().title();
            return StringUtils.isNotEmpty(journalTitle) ? journalTitle : getItemDataSubset().journalTitle();
        }
        else {
            return getItemDataSubset().journalTitle();
        }
    }

    public ArticleDataSubset getItemDataSubset() {
        return mItemDataSubset;
    }

    public boolean isMetadataLoaded() {
        return mItemData.getState().isMetadataLoaded();
    }

    /**
     * Returns metadata for the collection item if it has been downloaded and stored in memory.
     */
    public Article getArticle() {
        // CollectionItemArticleData always reports METADATA_LOADED, so the type check decides; the
        // shared unloaded, loading and error data instances all give Article.NULL.
        if (mItemData.getState().isMetadataLoaded()
                && mItemData instanceof CollectionItemArticleData) {
            return ((CollectionItemArticleData) mItemData).getMetadata();
        }
        else {
            return Article.NULL;
        }
    }




    // *****************************************
    // Item comparisons
    // *****************************************

    boolean isFor(Article article) {
        // A null article never matches; otherwise the article's derived id is compared under type
        // ARTICLE.
        return (article != null && isFor(CollectionUtils.getItemId(article), CollectionItemType.ARTICLE));
    }

    boolean isFor(CollectionItem item) {
        return (item != null && isFor(item.getId(), item.getType()));
    }

    boolean isFor(String itemId, CollectionItemType itemType) {
        return (getId().equals(itemId) && getType().equals(itemType));
    }

    boolean isFor(CollectionItemHash hash) {
        // An item with NULL type or an empty id yields CollectionItemHash.NULL, so it matches that
        // hash.
        if (getHash().equals(hash))
            return true;
        return false;
    }

    static boolean isNull(CollectionItem item) {
        // Compares by identity with the sentinel, whereas the instance method isNull() tests the
        // type.
        return item == null || item == CollectionItem.NULL;
    }

    static boolean isNotNull(CollectionItem item) {
        return !isNull(item);
    }

    // *****************************************
    // Instance cloning
    // *****************************************

    CollectionItem cloneWithNewData(CollectionItemData<?> newData) {
        // Keeps the description and date; the copy constructor decides whether the subset follows
        // newData.
        return new CollectionItem(this, getDescription(), newData, getAddedAtDate());
    }

    CollectionItem cloneWithNewAddedAtDate(Date newAddedAtDate) {
        return new CollectionItem(this, getDescription(), getItemData(), newAddedAtDate);
    }




    // *****************************************
    // Object overrides
    // *****************************************

    @Override
    public boolean equals(Object object) {
        // Because equality goes through the hash, items that differ only in description, date or
        // data are equal, and hashCode agrees with that.
        if (object instanceof CollectionItem)
            return getHash().equals(((CollectionItem) object).getHash());
        else
            return false;
    }

    @Override
    public int hashCode() {
        return getHash().hashCode();
    }

    @Override
    public String toString() {
        // Lists only the id, type and description.
        MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper("CollectionItem");
        toStringHelper.add(DocumentKey.itemId.name(), getId());
        toStringHelper.add(DocumentKey.itemType.name(), getType());
        toStringHelper.add(DocumentKey.description.name(), getDescription());
        return toStringHelper.toString();
    }



    // *****************************************
    // AbstractUserInfoModel overrides
    // *****************************************

    @Override
    protected RequiredMapKey[] getRequiredKeys() {
        // Returns all five DocumentKey constants.
        return DocumentKey.values();
    }




    // *****************************************
    // Inner enums and classes
    // *****************************************

    public enum DocumentKey implements RequiredMapKey<CollectionItem> {

        /**
         * Each constant writes its value under its own name, so renaming a constant changes the
         * stored key.
         */
        itemId {
            @Override
            public void addToProperties(CollectionItem obj, Map<String, Object> map) {
                map.put(name(), obj.getId());
            }
        },
        itemType {
            @Override
            public void addToProperties(CollectionItem obj, Map<String, Object> map) {
                // Writes the lower-case form, which fromString reads back case-insensitively.
                map.put(name(), obj.getType().toCouchDocumentString());
            }
        },
        description {
            @Override
            public void addToProperties(CollectionItem obj, Map<String, Object> map) {
                map.put(name(), obj.getDescription());
            }
        },
        addedAt {
            @Override
            public void addToProperties(CollectionItem obj, Map<String, Object> map) {
                map.put(name(), obj.getAddedAtDateString());
            }
        },
        itemData {
            @Override
            public void addToProperties(CollectionItem obj, Map<String, Object> map) {
                final ArticleDataSubset itemDataSubset;
                // Loaded article data takes precedence, so the latest fields are stored; other
                // data falls back to the subset kept on the item, and a null subset becomes
                // ArticleDataSubset.NULL.
                if (obj.getItemData() instanceof CollectionItemArticleData) {
                    itemDataSubset = obj.mItemData.toItemDataSubset();
                } else {
                    itemDataSubset = obj.mItemDataSubset;
                }
                final ArticleDataSubset articleDataSubset =
                        itemDataSubset != null ? itemDataSubset : ArticleDataSubset.NULL;
                final Map<String, Object> propertyMap = articleDataSubset.toProperties();
                map.put(name(), propertyMap);
            }
        }
        ;
    }

    public static final class ArticleDataSubset extends AbstractUserInfoModel  {

        /**
         * Used for empty subsets and whenever a stored cover URL is empty.
         */
        private final static String DEFAULT_JOURNAL_COVER_URL = "https://assets.publisher.example/aslfdkj";

        /**
         * All-empty subset, returned by the default CollectionItemData.toItemDataSubset.
         */
        static final ArticleDataSubset NULL = new ArticleDataSubset();
        private final String mArticleTitle;
        private final String mArticleDoi;
        private final String mJournalTitle;
        private final String mJournalCoverUrl;

        private ArticleDataSubset() {
            mArticleTitle = "";
            mArticleDoi = "";
            mJournalTitle = "";
            mJournalCoverUrl = DEFAULT_JOURNAL_COVER_URL;
        }

        ArticleDataSubset(String journalTitle) {
            mArticleTitle = "";
            mArticleDoi = "";
            mJournalTitle = journalTitle;
            mJournalCoverUrl = DEFAULT_JOURNAL_COVER_URL;
        }

        private ArticleDataSubset(Map<String, Object> propertyMap) {
            super(propertyMap);

            mArticleTitle = CouchDocumentUtils.getStringOrEmpty(propertyMap, ArticleDataSubsetKey.articleTitle);
            mArticleDoi = CouchDocumentUtils.getStringOrEmpty(propertyMap, ArticleDataSubsetKey.articleDoi);
            mJournalTitle = CouchDocumentUtils.getStringOrEmpty(propertyMap, ArticleDataSubsetKey.journalTitle);

            String journalCoverUrl = CouchDocumentUtils.getStringOrEmpty(propertyMap, ArticleDataSubsetKey.journalCoverUrl);
            // An empty stored URL falls back to the default; the Article constructor below copies
            // the article's URL without that fallback.
            mJournalCoverUrl = journalCoverUrl.isEmpty() ? DEFAULT_JOURNAL_COVER_URL : journalCoverUrl;
        }

        ArticleDataSubset(Article article) {
            mArticleTitle = article.getTitle();
            mArticleDoi = article.getArticleDOI();
            mJournalTitle = article.getJournalTitle();
            mJournalCoverUrl = article.getJournalCoverUrl();
        }

        public String articleTitle() {
            return mArticleTitle;
        }

        public String journalTitle() {
            return mJournalTitle;
        }

        public String journalCoverUrl() {
            return mJournalCoverUrl;
        }

        public String articleDoi() {
            return mArticleDoi;
        }

        @Override
        protected RequiredMapKey[] getRequiredKeys() {
            return ArticleDataSubsetKey.values();
        }
    }

    public enum ArticleDataSubsetKey implements RequiredMapKey<ArticleDataSubset> {
        /**
         * Follows the same rule as DocumentKey: the constant name is the stored key.
         */
        articleTitle {
            @Override
            public void addToProperties(ArticleDataSubset obj, Map<String, Object> map) {
                map.put(name(), obj.mArticleTitle);
            }
        },
        journalTitle {
            @Override
            public void addToProperties(ArticleDataSubset obj, Map<String, Object> map) {
                map.put(name(), obj.mJournalTitle);
            }
        },
        articleDoi {
            @Override
            public void addToProperties(ArticleDataSubset obj, Map<String, Object> map) {
                map.put(name(), obj.mArticleDoi);
            }
        },
        journalCoverUrl {
            @Override
            public void addToProperties(ArticleDataSubset obj, Map<String, Object> map) {
                map.put(name(), obj.mJournalCoverUrl);
            }
        }
        ;
    }
}
