package app.alrolor.ui;

import valvovo.TaskItem;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.concurrent.Task;

/**
 * Background sync started by syncToGoogle. Only tasks passing the current filter are handed to the
 * toolkit, with top-level tasks ordered first.
 */
final class SyncTask extends Task<Void> {
    
    private TasksController controller;
    /** Copied on the JavaFX application thread, so the sync thread never reads the live list. */
    private final ObservableList<TaskItem> filteredTasks;

    SyncTask(TasksController taskController) {
        super();
        this.controller = taskController;
        this.filteredTasks = FXCollections.observableArrayList(taskController.filteredTasks);
    }

    @Override
    protected Void call() throws Exception {
        // top level tasks come before subtasks
        SortedList<TaskItem> sortedTasks = new SortedList<>(this.filteredTasks, 
            (TaskItem a, TaskItem b) -> a.getParentId() == null && b.getParentId() != null ? -1 : a.getParentId() != null && b.getParentId() == null ? 1 : 0);
        // This runs on the sync thread, not the JavaFX application thread.
        this.controller.toolkit.syncTasks(sortedTasks); // supports syncing back to google
        return null;
    }
}
