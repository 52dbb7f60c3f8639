/*
 * Drives edits through the program's window, runs Sync and then reads the stub server's data
 * through the test's own client. It checks that the server receives the changes and that the
 * program clears its modified, placeholder, moved and deleted state afterwards.
 */
package valvovo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.api.services.tasks.model.Task;

import java.util.List;

import javafx.scene.input.KeyCode;

import org.junit.jupiter.api.Test;

class SyncTest extends ProgramTest {

    List<Task> serverTasks(String listId) throws Exception {
        // showDeleted makes tasks that are flagged deleted visible too, so the delete checks can
        // find them.
        return api.tasks().list(listId).setShowDeleted(true).execute().getItems();
    }

    Task serverTask(String listId, String title) throws Exception {
        // Null when no task on the server has the title.
        return serverTasks(listId).stream().filter(t -> title.equals(t.getTitle())).findFirst().orElse(null);
    }

    void newTask(String title) {
        clickOn("#addTask");
        write(title).type(KeyCode.ENTER);
    }

    @Test
    void newTaskAndItsNewSubtaskReachTheServer() throws Exception {
        newTask("Pack bags");
        // With Pack bags selected, the next new task becomes its subtask.
        select("Pack bags");
        newTask("Passport");
        // Before the sync, Passport's parent is Pack bags' local id; after it, both use the id
        // that the server assigned.
        assertEquals(item("Pack bags").getTaskId(), item("Passport").getParentId());
        sync();
        Task bags = serverTask(myTasks, "Pack bags");
        assertEquals(bags.getId(), serverTask(myTasks, "Passport").getParent());
        assertEquals(bags.getId(), item("Pack bags").getTaskId());
        assertFalse(item("Passport").isPlaceholder() || item("Passport").isModified());
    }

    @Test
    void editedFieldsReachTheServerOnceAndRowsAreNoLongerModified() throws Exception {
        TaskItem milkItem = item("Buy milk");
        interact(() -> {
            milkItem.setTitle("Buy oat milk");
            milkItem.setNotes("1 litre");
            milkItem.setStatus("completed");
            // 1798761600000 is 2027-01-01T00:00Z; adding 15 hours gives 15:00 UTC, and the server
            // keeps only the date, so midnight comes back.
            milkItem.setDue(1798761600000L + 15 * 3600 * 1000L);
        });
        sync();
        Task sent = server(myTasks, milk.getId());
        assertEquals("Buy oat milk", sent.getTitle());
        assertEquals("1 litre", sent.getNotes());
        assertEquals("completed", sent.getStatus());
        assertEquals("2027-01-01T00:00:00.000Z", sent.getDue().toStringRfc3339());
        assertFalse(milkItem.isModified());
        // Column 5 is yellow while a row is modified and has no style once it is synced.
        assertEquals("", cell(row("Buy oat milk"), 5).getStyle());

        sync();
        // The stub gives a new etag on each write, so an unchanged etag shows that the second sync
        // sent nothing.
        assertEquals(sent.getEtag(), server(myTasks, milk.getId()).getEtag());
    }

    @Test
    void aTaskGivenAnotherListMovesThere() throws Exception {
        // Giving a task another list name moves it: it is created in My Tasks and the Work copy is
        // flagged deleted.
        interact(() -> item("Report").setListName("My Tasks"));
        sync();
        assertNotNull(serverTask(myTasks, "Report"));
        assertTrue(server(work, report.getId()).getDeleted());
        assertEquals(myTasks, item("Report").getListId());
        assertFalse(item("Report").isModified());
    }

    @Test
    void aTaskDraggedUnderAnotherGetsThatParent() throws Exception {
        // Dragging by the list column (0) onto another row of the same list sets the parent.
        drag((javafx.scene.Node) cell(row("Buy milk"), 0)).dropTo((javafx.scene.Node) cell(row("Plan trip"), 0));
        sync();
        assertEquals(trip.getId(), server(myTasks, milk.getId()).getParent());
        assertFalse(item("Buy milk").isModified());
    }

    @Test
    void markedTasksAreDeletedAndAMarkedNewTaskNeverSent() throws Exception {
        newTask("Scratch");
        select("Scratch", "Buy milk");
        clickOn("#deleteTasks");
        sync();
        assertTrue(server(myTasks, milk.getId()).getDeleted());
        assertTrue(item("Buy milk").isDeleted());
        assertFalse(item("Buy milk").getMoved());
        // A task that was new and marked for deletion is never created, not even as a deleted
        // task.
        assertEquals(null, serverTask(myTasks, "Scratch"));
        assertTrue(app.tasks.stream().noneMatch(t -> "Scratch".equals(t.getTitle())));
    }

    @Test
    void anUndeletedTaskIsNoLongerDeletedOnTheServer() throws Exception {
        // Deleted on the server behind the program's back; Reload fetches it, and showdeletedCB
        // makes the deleted row selectable.
        api.tasks().delete(myTasks, milk.getId()).execute();
        menu("Sync", "Reload");
        clickOn("#showdeletedCB");
        select("Buy milk");
        clickOn("#unDeleteTasks");
        sync();
        assertFalse(server(myTasks, milk.getId()).getDeleted());
        assertFalse(item("Buy milk").isDeleted() || item("Buy milk").isModified());
    }

    @Test
    void aFailedSyncShowsTheConnectionErrorAndEnablesTheWindow() {
        interact(() -> item("Buy milk").setTitle("Buy oat milk"));
        // With the server stopped the sync fails, and the test expects an error dialog and a
        // re-enabled window instead of a hang.
        google.stop();
        clickOn("#synctogoogle");
        assertNotNull(waitFor(() -> dialog("Unknown Problem")));
        assertFalse(app.getStage().getScene().getRoot().isDisabled());
    }
}
