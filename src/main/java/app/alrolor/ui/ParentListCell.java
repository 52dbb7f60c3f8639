/*
 * Combo box tree table cell that offers the given list names as edit choices through the given
 * converter. Editing starts only when the cell has no row or its row is editable.
 */
package app.alrolor.ui;

import javafx.collections.ObservableList;
import javafx.scene.control.cell.ComboBoxTreeTableCell;
import javafx.util.StringConverter;

final class ParentListCell extends ComboBoxTreeTableCell {
    
    private TasksController controller;

    ParentListCell(TasksController taskController, StringConverter converter, ObservableList taskListNames) {
        super(converter, taskListNames);
        this.controller = taskController;
    }

    @Override
    public void startEdit() {
        // rows that are not editable do not start editing
        if (getTreeTableRow() != null && !getTreeTableRow().isEditable()){
            // Returning before super.startEdit keeps the cell out of edit mode, so no combo box
            // appears.
            return;
        }
        super.startEdit();
    }
}
