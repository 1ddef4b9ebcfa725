/*
 * Represents one pending change to a deep collection as an object the database delegate receives
 * through saveCollectionToDiskThroughAsyncUpdate. The static factories each return a private
 * subclass, or a shared no-op. applyTo performs the change on a DeepCollection and returns the
 * result, and getItemAffected reports whether a single item or the whole collection is touched.
 */
package com.dorvotro.models.collection;

import com.dorvotro.utils.Pair;

import java.util.ArrayList;
import java.util.List;

abstract class CollectionModification {
    static CollectionModification additions(List<CollectionItem> additions) {
        return new AffectsWholeCollection.Additions(additions);
    }

    static CollectionModification removals(List<CollectionItemHash> removals) {
        return new AffectsWholeCollection.Removals(removals);
    }

    static CollectionModification newCollectionMetadata(AbstractCollection collectionWithNewMetadata) {
        return new AffectsWholeCollection.ChangesCollectionMetadata(collectionWithNewMetadata);
    }

    static CollectionModification newItemDescription(CollectionItemHash item, String newDescription) {
        return new AffectsIndividualItem.ChangesItemDescription(new Pair<>(item, newDescription));
    }

    static CollectionModification noOp() {
        return NoOp.INSTANCE;
    }

    abstract DeepCollection applyTo(DeepCollection collection);
    public abstract CollectionItemHash getItemAffected();

    /**
     * Of the kinds built here, only an item-description change reports a real item; the others
     * return CollectionItemHash.NULL, so this is false for them.
     */
    public boolean affectsOneIndividualItem() {
        return getItemAffected() != null && getItemAffected() != CollectionItemHash.NULL;
    }

    private static abstract class AffectsWholeCollection extends CollectionModification {
        @Override
        public CollectionItemHash getItemAffected() {
            return CollectionItemHash.NULL;
        }

        private static final class ChangesCollectionMetadata extends AffectsWholeCollection {
            private final AbstractCollection mCollectionWithNewMetadata;

            private ChangesCollectionMetadata(AbstractCollection collectionWithNewMetadata) {
                mCollectionWithNewMetadata = collectionWithNewMetadata;
            }

            @Override
            DeepCollection applyTo(DeepCollection collection) {
                // Builds a new copy instead of mutating the argument, while the other kinds mutate
                // and return the same instance, so callers must use the returned collection.
                return collection.newCopyWithNewMetadata(
                    mCollectionWithNewMetadata.getName(),
                    mCollectionWithNewMetadata.getDescription());
            }
        }

        private static final class Removals extends AffectsWholeCollection {
            private final List<CollectionItemHash> mRemovals = new ArrayList<>();

            private Removals(List<CollectionItemHash> removals) {
                // The caller's list is copied, so later changes to it do not alter this
                // modification.
                mRemovals.addAll(removals);
            }

            @Override
            DeepCollection applyTo(DeepCollection collection) {
                collection.removeItems(mRemovals);
                return collection;
            }
        }

        private static final class Additions extends AffectsWholeCollection {
            private final List<CollectionItem> mAdditions = new ArrayList<>();

            Additions(List<CollectionItem> additions) {
                // The caller's list is copied, so later changes to it do not alter this
                // modification.
                mAdditions.addAll(additions);
            }

            @Override
            DeepCollection applyTo(DeepCollection collection) {
                collection.addItems(mAdditions);
                return collection;
            }
        }
    }

    private static abstract class AffectsIndividualItem extends CollectionModification {
        private static final class ChangesItemDescription extends AffectsIndividualItem {
            private final Pair<CollectionItemHash, String> mNewDescription;

            private ChangesItemDescription(Pair<CollectionItemHash, String> newDescription) {
                mNewDescription = newDescription;
            }

            @Override
            DeepCollection applyTo(DeepCollection collection) {
                collection.updateItemDescription(mNewDescription.first, mNewDescription.second);
                return collection;
            }

            @Override
            public CollectionItemHash getItemAffected() {
                return mNewDescription.first;
            }
        }
    }

    static final class NoOp extends CollectionModification {
        /**
         * Shared single instance; applyTo returns the argument unchanged.
         */
        private static final NoOp INSTANCE = new NoOp();

        @Override
        DeepCollection applyTo(DeepCollection collection) {
            return collection;
        }

        @Override
        public CollectionItemHash getItemAffected() {
            return CollectionItemHash.NULL;
        }
    }
}
