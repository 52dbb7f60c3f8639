/*
 * Combo box tree table cell that offers the given status options as edit choices through the given
 * converter. Editing starts only when the cell has no row or its row is editable.
 */
package app.alrolor.ui;

import javafx.collections.ObservableList;
import javafx.scene.control.cell.ComboBoxTreeTableCell;
import javafx.util.StringConverter;

final class StatusCell extends ComboBoxTreeTableCell {

    private TasksController controller;

    StatusCell(TasksController taskController, StringConverter converter, ObservableList statusOptions) {
        super(converter, statusOptions);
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
