/*
 * Collection that keeps its metadata but stores items only as identifying hashes, through a
 * ShallowCollectionItemList. Instances come from static factories for user creation, stored
 * document properties and the general collection, or from a DeepCollection via the package-private
 * constructor. The abstract hooks create shallow item lists, copy with new metadata, skip metadata
 * requests and return the instance itself as its shallow form.
 */
package com.dorvotro.models.collection;

import android.content.Context;

import com.dorvotro.R;

import java.util.List;
import java.util.Map;

/**
 * A collection that defers full loading of the collection's state to
 * trade off performance for making the full data available only as needed.
 */
public class ShallowCollection extends AbstractCollection<ShallowCollection, ShallowCollectionItemList> {

    /**
     * Shared invalid instance with an empty ID; callers such as the database delegate test for it
     * with AbstractCollection.isNotNull and drop it.
     */
    public static final ShallowCollection NULL = new ShallowCollection(false);

    private ShallowCollection(boolean valid) {
        super("", valid);
    }

    private ShallowCollection(Map<String, Object> collectionProperties) {
        super(collectionProperties);
    }
    private ShallowCollection(String id, String title, String description) {
        super(id, title, description);
    }


    private ShallowCollection(ShallowCollection otherCollection,
                             String newCollectionTitle,
                             String newCollectionDescription) {
        super(otherCollection, newCollectionTitle, newCollectionDescription, false);
    }

    /**
     * Package-private, so a DeepCollection can produce its shallow form with replaced title and
     * description.
     */
    ShallowCollection(DeepCollection deepCollection,
                     String newCollectionTitle,
                     String newCollectionDescription) {
        super(deepCollection, newCollectionTitle, newCollectionDescription, false);
    }

    static ShallowCollection newInstanceFromUserCreation(String id, String title, String description) {
        return new ShallowCollection(id, title, description);
    }

    /**
     * Null properties give the shared NULL instance instead of throwing.
     */
    static ShallowCollection newInstanceFromExistingDoc(Map<String, Object> props) {
        if(props != null) {
            return new ShallowCollection(props);
        } else {
            return NULL;
        }
    }

    static ShallowCollection newGeneralCollectionInstance() {
        // Needs CollectionManager's app delegate to supply a Context, because the default title
        // and description are localized string resources; the ID is always
        // COUCH_GENERAL_COLLECTION_ID.
        Context appContext = CollectionManager.get().appDelegate().giveMeTheAndroidContext();
        String collectionTitle = appContext.getString(R.string.general_collection_default_name);
        String collectionDesc = appContext.getString(R.string.general_collection_default_description);
        return new ShallowCollection(COUCH_GENERAL_COLLECTION_ID, collectionTitle, collectionDesc);
    }




    // Abstract method overrides

    @Override
    protected ShallowCollectionItemList newEmptyItemList() {
        return ShallowCollectionItemList.newEmptyInstance();
    }

    @Override
    protected ShallowCollectionItemList newItemListCopy(AbstractCollectionItemList other) {
        return ShallowCollectionItemList.newCopiedInstance(other);
    }

    @Override
    protected ShallowCollectionItemList newItemListFromDocProps(List<Map<String, Object>> itemsProps) {
        return ShallowCollectionItemList.newInstanceFromDocProps(itemsProps);
    }

    @Override
    protected ShallowCollection newCopyWithNewMetadata(String newCollectionTitle, String newCollectionDescription) {
        return new ShallowCollection(this, newCollectionTitle, newCollectionDescription);
    }

    @Override
    protected void sendRequestForMetadataIfNeeded(DeepCollection deepCollection) {
        // no op
    }

    @Override
    protected ShallowCollection toShallow() {
        // Already shallow, so the same instance is returned rather than a copy.
        return this;
    }

}
