/*
 * Checks what the program shows at startup: list rows at the top level in grey with tasks and
 * subtasks under them. It also checks that closing the window stores its bounds and column widths
 * in preferences and that a second start in the same test restores them.
 */
package valvovo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.prefs.Preferences;

import javafx.scene.control.TreeItem;

import org.junit.jupiter.api.Test;

class StartTest extends ProgramTest {

    @Test
    void startShowsListsAsGreyRowsWithTasksAndSubtasksUnderThem() {
        TreeItem<TaskItem> list = row("My Tasks");
        assertSame(table().getRoot(), list.getParent());
        assertSame(table().getRoot(), row("Work").getParent());
        assertSame(list, row("Buy milk").getParent());
        assertSame(row("Plan trip"), row("Book hotel").getParent());
        assertSame(row("Work"), row("Report").getParent());
        assertEquals("2 litres", row("Buy milk").getValue().getNotes());

        // List rows are grey, and their check cell (column 5) has no graphic, unlike a task row's.
        assertTrue(shown(list).getStyle().contains("lightgrey"));
        assertNull(((TaskCheckCell) cell(list, 5)).getGraphic());
        assertNotNull(((TaskCheckCell) cell(row("Buy milk"), 5)).getGraphic());
    }

    @Test
    void closingStoresWindowAndColumnsAndTheNextStartRestoresThem() {
        // Column 2 is Notes, whose width is saved under "widthNotes".
        double notesWidth = table().getColumns().get(2).getWidth();
        interact(() -> {
            app.getStage().setX(40);
            app.getStage().setY(30);
            app.getStage().setWidth(900);
            app.getStage().setHeight(600);
            // Closing the stage is what triggers the saving of the values read back below.
            app.getStage().close();
        });
        Preferences prefs = Preferences.userNodeForPackage(ValvoVo.class);
        assertEquals(900, prefs.getDouble("screenwidth", 0));
        assertEquals(40, prefs.getDouble("windowx", 0));
        assertEquals(notesWidth, prefs.getDouble("widthNotes", 0));

        // The preferences are cleared only before each test, so this second start reads what the
        // first one stored; the servers are still running.
        start(new ValvoVo());
        assertEquals(900, app.getStage().getWidth());
        assertEquals(600, app.getStage().getHeight());
        assertEquals(40, app.getStage().getX());
        assertEquals(30, app.getStage().getY());
        // The saved width comes back as the column's preferred width.
        assertEquals(notesWidth, table().getColumns().get(2).getPrefWidth());
    }
}
