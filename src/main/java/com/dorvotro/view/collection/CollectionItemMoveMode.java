/*
 * Picks whether the collection picker only adds, or also removes items.
 */
package com.dorvotro.view.collection;

public enum CollectionItemMoveMode {
    CAN_ONLY_ADD_TO_TARGET_COLLECTION,
    CAN_BOTH_ADD_AND_REMOVE_TO_FROM_ANY_COLLECTION
}
