package com.dorvotro.view.bookshelf;

import com.dorvotro.utils.DeviceOrientation;

/**
 * A bookshelf view whose spacing follows the device orientation and the editing state.
 */
public interface MyBookshelfResizable {
    void refreshLandscapeVsPortrait(DeviceOrientation deviceOrientation);

    void refreshSpacingBasedOnEditingState(boolean isEditing, DeviceOrientation deviceOrientation);
}
