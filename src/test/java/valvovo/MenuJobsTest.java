/*
 * Exercises the menu jobs through the real menu bar against the fixture's server and tasks,
 * checking both the server, through api, and the tree rows and cells. The tests cover list
 * creation, rename and delete (including a rename while the server is down), marking for deletion
 * and undelete, undo, selection and status, the View menu and its preferences, new tasks, reload
 * and disconnect.
 */
package valvovo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.MenuBar;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTablePosition;
import javafx.scene.control.ButtonType;

import org.junit.jupiter.api.Test;


class MenuJobsTest extends ProgramTest {

    /**
     * Titles of the lists as the server now holds them, in server order.
     */
    List<String> serverLists() throws Exception {
        return api.tasklists().list().execute().getItems().stream().map(TaskList::getTitle).collect(Collectors.toList());
    }

    List<String> listChoices() {
        // Items of the list chooser in the first ParentListCell found: the list titles the view
        // offers.
        return lookup(".tree-table-cell").match(c -> c.getClass().getSimpleName().equals("ParentListCell"))
                .<javafx.scene.control.cell.ComboBoxTreeTableCell<TaskItem, String>>query().getItems();
    }

    @Test
    void listsAreCreatedRenamedAndDeleted() throws Exception {
        menu("Tasklist", "New Task List");
        answer("This will create", "Home");
        menu("Tasklist", "New Task List");
        clickOn(waitFor(() -> dialog("This will create")).lookupButton(ButtonType.CANCEL));
        // The cancelled second dialog created nothing.
        assertEquals(List.of("My Tasks", "Work", "Home"), serverLists());
        assertNotNull(row("Home"));
        assertTrue(listChoices().contains("Home"));

        select("Work");
        menu("Tasklist", "Rename List");
        answer("This will rename Work", "Office");
        assertEquals(List.of("My Tasks", "Office", "Home"), serverLists());
        assertEquals("Office", item("Report").getListName());
        assertTrue(listChoices().contains("Office"));
        assertFalse(listChoices().contains("Work"));

        select("Office");
        menu("Tasklist", "Delete List");
        clickOn(waitFor(() -> dialog("Are you sure")).lookupButton(ButtonType.YES));
        assertEquals(List.of("My Tasks", "Home"), serverLists());
        assertNull(row("Office"));
        assertFalse(listChoices().contains("Office"));

        // With the server stopped, a rename must fail without any uncaught exception on the JavaFX
        // thread and must leave the list as it was.
        google.stop();
        List<Throwable> failures = new ArrayList<>();
        // interact runs on the JavaFX thread, so this handler catches what that thread throws.
        interact(() -> Thread.currentThread().setUncaughtExceptionHandler((thread, ex) -> failures.add(ex)));
        select("Home");
        menu("Tasklist", "Rename List");
        answer("This will rename Home", "Garden");
        interact(() -> Thread.currentThread().setUncaughtExceptionHandler(null));
        assertEquals(List.of(), failures);
        assertNotNull(row("Home"));
    }

    @Test
    void marksForDeletionAndUndeletesFromMenuButtonsAndCheckBox() {
        select("Buy milk");
        menu("Tasklist", "Mark Selected for Deletion");
        // Marking shows as getMoved and as a red style on the cell in column 5.
        assertTrue(item("Buy milk").getMoved());
        assertEquals("-fx-background-color: red", cell(row("Buy milk"), 5).getStyle());
        select("Buy milk");
        menu("Tasklist", "Undelete Selected");
        assertFalse(item("Buy milk").getMoved());
        assertEquals("", cell(row("Buy milk"), 5).getStyle());

        select("Plan trip");
        clickOn("#deleteTasks");
        // Marking a parent also marks its subtask.
        assertTrue(item("Plan trip").getMoved() && item("Book hotel").getMoved());
        select("Plan trip");
        clickOn("#unDeleteTasks");
        assertFalse(item("Plan trip").getMoved() || item("Book hotel").getMoved());

        // The cell's check box does the same as the button.
        clickOn(((TaskCheckCell) cell(row("Plan trip"), 5)).getGraphic());
        assertTrue(item("Plan trip").getMoved() && item("Book hotel").getMoved());
    }

    @Test
    void undeleteBringsBackADeletedTaskShownThroughShowDeleted() throws Exception {
        // Deleted on the server without the program knowing; after Reload the task stays hidden
        // until show deleted is ticked.
        api.tasks().delete(myTasks, milk.getId()).execute();
        menu("Sync", "Reload");
        assertNull(row("Buy milk"));
        clickOn("#showdeletedCB");
        // Dark red marks a task deleted on the server; after undelete it turns dark green and
        // counts as changed.
        assertEquals("-fx-background-color: darkred", cell(row("Buy milk"), 5).getStyle());

        select("Buy milk");
        clickOn("#unDeleteTasks");
        assertTrue(item("Buy milk").getChanged());
        assertFalse(item("Buy milk").getTask().getDeleted());
        assertEquals("-fx-background-color: darkgreen", cell(row("Buy milk"), 5).getStyle());
    }

    @Test
    void undoChangesRestoresTheStoredValues() {
        TaskItem report = item("Report");
        long due = report.getDue();
        interact(() -> {
            report.setTitle("Draft");
            report.setNotes("later");
            report.setStatus("completed");
            // A due value of 0 clears the due date.
            report.setDue(0L);
        });
        select("Draft");
        menu("Options", "Undo Changes");
        assertEquals("Report", report.getTitle());
        assertNull(report.getNotes());
        // The displayed status for needsAction is Incomplete.
        assertEquals("Incomplete", report.statusProperty().get());
        assertEquals(due, report.getDue());
        assertFalse(report.isModified());
    }

    @Test
    void selectsAllAndNoneAndSetsStatusWithSubtasks() {
        menu("Task", "Select All");
        // Select All picks every row currently reachable through expanded parents.
        assertEquals(table().getExpandedItemCount(), table().getSelectionModel().getSelectedItems().size());
        menu("Task", "Select None");
        assertTrue(table().getSelectionModel().getSelectedItems().isEmpty());

        select("Plan trip");
        // The status reaches subtasks but not siblings.
        menu("Task", "Set Completed");
        assertEquals("completed", item("Plan trip").getApiStatus());
        assertEquals("completed", item("Book hotel").getApiStatus());
        assertEquals("needsAction", item("Buy milk").getApiStatus());
        menu("Task", "Set Incomplete");
        assertEquals("needsAction", item("Plan trip").getApiStatus());
        assertEquals("needsAction", item("Book hotel").getApiStatus());
    }

    @Test
    void viewMenuExpandsCollapsesSizesFontsResetsAndLocksColumns() {
        menu("View", "Collapse All");
        assertFalse(row("My Tasks").isExpanded() || row("Plan trip").isExpanded());
        menu("View", "Expand All");
        assertTrue(row("My Tasks").isExpanded() && row("Plan trip").isExpanded());

        Preferences prefs = Preferences.userNodeForPackage(ValvoVo.class);
        menu("View", "Font Bigger");
        menu("View", "Font Bigger");
        // Two steps up from the default 11pt give 13pt, and one step down stores 12.
        assertEquals("-fx-font-size: 13pt;", table().getStyle());
        menu("View", "Font Smaller");
        assertEquals(12, prefs.getInt("fontSize", 0));

        menu("View", "Lock Columns");
        assertTrue(prefs.getBoolean("lockcolumns", false));
        // Menu index 3, item index 5, is the Lock Columns check item; its check mark follows the
        // preference.
        CheckMenuItem lock = (CheckMenuItem) lookup(".menu-bar").<MenuBar>query().getMenus().get(3).getItems().get(5);
        assertTrue(lock.isSelected());
        TreeTableColumn<TaskItem, ?> notes = table().getColumns().get(2);
        // A locked column has equal minimum and maximum widths.
        assertEquals(notes.getMinWidth(), notes.getMaxWidth());

        menu("View", "Reset View");
        assertEquals("-fx-font-size: 11pt;", table().getStyle());
        assertEquals(11, prefs.getInt("fontSize", 0));
        assertFalse(prefs.getBoolean("lockcolumns", false));
        assertFalse(lock.isSelected());
        // Reset View also restores the default width of 1024.
        assertEquals(1024, app.getStage().getWidth());
    }

    @Test
    void newTaskAddsAPlaceholderUnderTheSelectedTaskWithItsTitleInEdit() {
        select("Report");
        menu("Sync", "New Task");
        // The new placeholder goes first in app.tasks.
        TaskItem added = app.tasks.get(0);
        assertTrue(added.isPlaceholder());
        assertEquals("Work", added.getListName());
        // It takes the selected task as its parent and that task's list.
        assertEquals(item("Report").getTaskId(), added.getParentId());
        TreeTablePosition<TaskItem, ?> editing = table().getEditingCell();
        assertSame(added, editing.getTreeItem().getValue());
        assertEquals("Title", editing.getTableColumn().getText());
    }

    @Test
    void reloadShowsATaskAddedOutside() throws Exception {
        // Inserted directly through api, so the program sees it only after Reload.
        api.tasks().insert(work, new Task().setTitle("Call back").setDue(new DateTime("2027-01-05T00:00:00.000Z"))).execute();
        menu("Sync", "Reload");
        assertSame(row("Work"), row("Call back").getParent());
    }

    @Test
    void disconnectRemovesTheStoredSignIn() {
        File store = new File(System.getProperty("user.home"), ".store/valvovo");
        // The fixture's sign-in has left the stored credential folder.
        assertTrue(store.exists());
        menu("Options", "Disconnect");
        assertFalse(store.exists());
    }
}
