/*
 * Contract for pages that can start, stop and report an editing mode.
 */
package com.dorvotro.view.widgets;

public interface EditablePage {
    boolean isEditing();
    boolean stopEditing();
    boolean startEditing();
}
