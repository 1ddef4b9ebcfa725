package com.dorvotro.view.bookshelf;

/**
 * The editing state a bookshelf refresh is done in. The STARTED and STOPPED states mark the
 * transitions, on which the views also redo their spacing.
 */
public enum MyBookshelfEditState {
    IS_NOT_EDITING,
    IS_EDITING,
    STARTED_EDITING,
    STOPPED_EDITING;

    public boolean isEditing() {
        return this == IS_EDITING || this == STARTED_EDITING;
    }

    public boolean meansJustStartedOrJustStopped() {
        return this == STARTED_EDITING || this == STOPPED_EDITING;
    }
}
