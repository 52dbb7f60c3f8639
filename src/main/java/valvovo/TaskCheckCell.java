/*
 * Shows a task's Boolean column as a check box and colours the cell and its row by the task's
 * state. updateItem clears everything for empty or unattached rows and greys out tasks without a
 * task id. For all other tasks it shows the reused check box and picks one style from an ordered
 * chain of states. CheckBoxHandler, given this cell in the constructor, reacts to clicks by
 * reading checkBox and updating the row's task.
 */
package valvovo;

import javafx.scene.control.CheckBox;
import javafx.scene.control.TreeTableCell;

public final class TaskCheckCell extends TreeTableCell<TaskItem, Boolean> {

    /**
     * Package-private so CheckBoxHandler can read isSelected; each cell has one check box, reused
     * for whatever row the cell is showing.
     */
    CheckBox checkBox = new CheckBox();

    /**
     * Class constructor
     */
    public TaskCheckCell() {
        checkBox.setOnAction(new CheckBoxHandler(this));
    }

    @Override
    protected final void updateItem(Boolean item, boolean empty) {
        super.updateItem(item, empty);
        // Cells are reused across rows, so an empty cell resets its text, graphic and both cell
        // and row styles; otherwise a previous task's colour would stay.
        if (empty || getTreeTableRow() == null || getTreeTableRow().getTreeItem() == null) {
            setText(null);
            setGraphic(null);
            setStyle("");
            if (getTreeTableRow() != null) {
                getTreeTableRow().setEditable(false);
                getTreeTableRow().setStyle("");
            }
        } else {
            // Tasks without a task id get no check box and a grey row.
            if (getTreeTableRow().getTreeItem().getValue().hasNoTaskId()) {
                setText(null);
                setGraphic(null);
                setStyle("");
                getTreeTableRow().setStyle("-fx-background-color: lightgrey");
                getTreeTableRow().setEditable(false);
            } else {

                checkBox.setSelected(item);
                setText(null);
                setGraphic(checkBox);
                getTreeTableRow().setStyle("");
                // The checks run in order and the first match wins. A task that is both moved and
                // deleted gets red, while a task that is deleted and has getChanged true skips
                // darkred and the hidden check and lands on darkgreen.
                if (getTreeTableRow().getTreeItem().getValue().getMoved()) {
                    getTreeTableRow().setEditable(false);
                    setStyle("-fx-background-color: red");
                    setDisable(false);
                } else if (getTreeTableRow().getTreeItem().getValue().isDeleted() && getTreeTableRow().getTreeItem().getValue().getChanged() == false) {
                    getTreeTableRow().setEditable(false);
                    // Deleted, unchanged tasks get a disabled cell, so their check box cannot be
                    // clicked.
                    setDisable(true);
                    setStyle("-fx-background-color: darkred");
                } else if (getTreeTableRow().getTreeItem().getValue().isDeleted() == false && getTreeTableRow().getTreeItem().getValue().isHidden()) {
                    getTreeTableRow().setEditable(true);
                    setStyle("-fx-background-color: black");
                    setDisable(false);
                } else if (getTreeTableRow().getTreeItem().getValue().getChanged()) {
                    setDisable(true);
                    getTreeTableRow().setEditable(false);
                    setStyle("-fx-background-color: darkgreen");
                } else if (getTreeTableRow().getTreeItem().getValue().isModified() && getTreeTableRow().getTreeItem().getValue().hasNoTaskId() == false) {
                    setStyle("-fx-background-color: yellow");
                    getTreeTableRow().setEditable(true);
                    setDisable(false);
                } else {
                    getTreeTableRow().setEditable(true);
                    setStyle("");
                    setDisable(false);
                }

            }
        }
    }
}
