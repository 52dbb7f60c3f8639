package valvovo;

import app.alrolor.ui.TasksController;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableRow;

/**
 * Stores the check-box state as the row task's moved flag and carries it to the row's direct
 * children.
 */
final class CheckBoxHandler implements EventHandler<ActionEvent> {

    private TaskCheckCell cell;

    CheckBoxHandler(TaskCheckCell taskCheckCell) {
        cell = taskCheckCell;
    }

    @Override
    public final void handle(ActionEvent event) {
        boolean currentlyMoved = cell.checkBox.isSelected();
        TreeTableRow<TaskItem> row = cell.getTreeTableRow();
        TaskItem task = row.getItem();
        task.setMoved(currentlyMoved);
        // Only direct children are updated. A child whose parent id equals this task's id gets
        // the same flag, and any other child gets the opposite.
        if (row.getTreeItem().isLeaf() == false) {
            ObservableList<TreeItem<TaskItem>> child = row.getTreeItem().getChildren();
            for (TreeItem<TaskItem> c : child) {
                if (c.getValue().getParentId().equals(task.getTaskId())) {
                    c.getValue().setMoved(currentlyMoved);
                } else {
                    c.getValue().setMoved(!currentlyMoved);
                }
            }
        }
        TasksController.keepScrollPosition(row.getTreeTableView());
    }
}
