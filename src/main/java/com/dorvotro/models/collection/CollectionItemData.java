/*
 * Describes the load state and origin of an item's metadata, typed by the kind of metadata it
 * carries. Subclasses supply the source, state and metadata. The three shared anonymous instances
 * cover states with no metadata and return a new Object as their metadata. toItemDataSubset
 * defaults to the empty subset, and CollectionItemArticleData overrides it with fields taken from
 * its article.
 */
package com.dorvotro.models.collection;

public abstract class CollectionItemData<T_Metadata> {

    public enum State {
        /**
         * Ordinals 0 to 3 in this order drive the range checks below, so reordering the constants
         * changes their results.
         */
        NOTHING_LOADED, METADATA_LOADING, METADATA_LOAD_ERROR, METADATA_LOADED;

        public boolean shouldSendRequestForMetadata() {
            // A failed load is requested again, while a load in progress is not.
            return this == NOTHING_LOADED || this == METADATA_LOAD_ERROR;
        }

        public boolean shouldShowLoadingUi() {
            // True for NOTHING_LOADED and METADATA_LOADING (ordinals 0 and 1).
            return ordinal() <= METADATA_LOADING.ordinal();
        }

        public boolean isLoading() {
            return this == METADATA_LOADING;
        }

        public boolean isMetadataLoaded() {
            return ordinal() >= METADATA_LOADED.ordinal();
        }

        public boolean isMetadataLoadedOrFailedToLoad() {
            // True for METADATA_LOAD_ERROR and METADATA_LOADED (ordinals 2 and 3).
            return ordinal() >= METADATA_LOAD_ERROR.ordinal();
        }
    }

    public enum Source {
        NONEXISTENT, PROVIDED_UP_FRONT, ON_DISK_CACHE, HTTP_REQUEST,
    }

    /**
     * TODO Cheesy approximation of enum class.
     */
    static CollectionItemData NOTHING_LOADED_INSTANCE = new CollectionItemData() {
        @Override
        public Source getSource() {
            return Source.NONEXISTENT;
        }

        @Override
        public State getState() {
            return State.NOTHING_LOADED;
        }

        @Override
        public Object getMetadata() {
            return new Object();
        }

        @Override
        public String toString() {
            return "NOTHING_LOADED_INSTANCE";
        }
    };

    static CollectionItemData METADATA_LOADING_INSTANCE = new CollectionItemData() {
        @Override
        public Source getSource() {
            return Source.NONEXISTENT;
        }

        @Override
        public State getState() {
             return State.METADATA_LOADING;
        }

        @Override
        public Object getMetadata() {
            return new Object();
        }

        @Override
        public String toString() {
            return "METADATA_LOADING_INSTANCE";
        }
    };

    static CollectionItemData METADATA_LOAD_ERROR_INSTANCE = new CollectionItemData() {
        @Override
        public Source getSource() {
            return Source.NONEXISTENT;
        }

        @Override
        public State getState() { return State.METADATA_LOAD_ERROR; }

        @Override
        public Object getMetadata() {
            return new Object();
        }

        @Override
        public String toString() {
            return "METADATA_LOAD_ERROR_INSTANCE";
        }
    };

    public abstract Source getSource();

    public abstract State getState();

    public CollectionItem.ArticleDataSubset toItemDataSubset() {
        return CollectionItem.ArticleDataSubset.NULL;
    }

    public abstract T_Metadata getMetadata();
}
