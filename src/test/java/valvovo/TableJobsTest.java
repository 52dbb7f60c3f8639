/*
 * Exercises table editing in the program's window: committing with Enter or Tab, cancelling with
 * Escape, choosing from combo boxes, due dates under a zone west of UTC, the filter box and its
 * notes option, and drag and drop. Each test checks the program's items and rows, not the server.
 */
package valvovo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.TimeZone;

import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;
import org.testfx.matcher.control.LabeledMatchers;

class TableJobsTest extends ProgramTest {

    /**
     * Double-click starts editing the cell, then its combo box is opened and the list cell with
     * the given text is clicked.
     */
    void choose(int column, String task, String choice) {
        doubleClickOn((Node) cell(row(task), column));
        clickOn(cell(row(task), column).lookup(".combo-box"));
        clickOn(lookup(".list-cell").match(LabeledMatchers.hasText(choice)).<Node>query());
    }

    @Test
    void titleEditsWithEnterMovesToNotesWithTabAndRestoresWithEscape() {
        retype(cell(row("Buy milk"), 1).lookup(".text-field"), "Buy oat milk");
        type(KeyCode.ENTER);
        assertEquals("Buy oat milk", item("Buy oat milk").getTitle());
        assertTrue(item("Buy oat milk").isModified());
        // Column 5 turns yellow to show that the row is modified.
        assertEquals("-fx-background-color: yellow", cell(row("Buy oat milk"), 5).getStyle());

        retype(cell(row("Report"), 1).lookup(".text-field"), "Report v2");
        // Tab commits the title as well and moves the focus to the Notes column.
        type(KeyCode.TAB);
        assertEquals("Report v2", item("Report v2").getTitle());
        assertEquals("Notes", table().getFocusModel().getFocusedCell().getTableColumn().getText());

        retype(cell(row("Plan trip"), 1).lookup(".text-field"), "scribble");
        type(KeyCode.ESCAPE);
        // trip is the server's setup copy, so the row still being found by "Plan trip" is what
        // shows that Escape restored the title.
        assertEquals("Plan trip", trip.getTitle());
        assertNotNull(row("Plan trip"));
        assertFalse(item("Plan trip").isModified());

        clickOn("#addTask");
        // A new task whose typing is cancelled with Escape; the filter then shows only the Plan
        // trip row and not Buy oat milk.
        write("scribble").type(KeyCode.ESCAPE);
        retype(lookup("#filterTaskTF").query(), "trip");
        assertNotNull(row("Plan trip"));
        assertNull(row("Buy oat milk"));
    }

    @Test
    void notesStatusListAndDueEditsMarkTheRowModified() {
        retype(cell(row("Plan trip"), 2).lookup(".text-field"), "passport");
        type(KeyCode.ENTER);
        assertEquals("passport", item("Plan trip").getNotes());

        choose(3, "Buy milk", "Completed");
        // The "Completed" choice is stored as the API status "completed".
        assertEquals("completed", item("Buy milk").getApiStatus());

        choose(0, "Report", "My Tasks");
        assertEquals("My Tasks", item("Report").getListName());

        // Typed day first; the stored instant falls on 24 December in UTC.
        retype(cell(row("Buy milk"), 4).lookup(".text-field"), "24/12/2026");
        type(KeyCode.ENTER);
        assertEquals(LocalDate.of(2026, 12, 24), LocalDate.ofInstant(Instant.ofEpochMilli(item("Buy milk").getDue()), ZoneOffset.UTC));

        assertTrue(item("Plan trip").isModified() && item("Buy milk").isModified() && item("Report").isModified());
    }

    @Test
    void dueDateShowsTheApiDayWestOfUtcStaysUnchangedWhenLeftAndKeepsItsPicker() {
        // In New York, Report's due of 2027-03-01T00:00Z is 28 February at 19:00 local time, yet
        // the picker has to show 1 March, the API's date.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            interact(() -> table().refresh());
            TaskDateCell due = cell(row("Report"), 4);
            assertEquals(LocalDate.of(2027, 3, 1), due.getDatePicker().getValue());

            clickOn(due.getDatePicker().getEditor());
            clickOn((Node) cell(row("Buy milk"), 1).lookup(".text-field"));
            // Entering and leaving the date editor without a change must not mark the row
            // modified.
            assertFalse(item("Report").isModified());

            Bounds edge = due.localToScreen(due.getBoundsInLocal());
            // A double-click 1 pixel inside the cell's corner starts an edit that is then
            // cancelled; the picker must remain the cell's graphic.
            doubleClickOn(new Point2D(edge.getMinX() + 1, edge.getMinY() + 1));
            type(KeyCode.ESCAPE);
            assertEquals(ContentDisplay.GRAPHIC_ONLY, due.getContentDisplay());
        } finally {
            // null restores the JVM's original default zone, so later tests are not affected.
            TimeZone.setDefault(null);
        }
    }

    @Test
    void filterMatchesTitlesAndNotesAsTickedAndClearShowsAll() {
        retype(lookup("#filterTaskTF").query(), "milk");
        assertNotNull(row("Buy milk"));
        assertNull(row("Plan trip"));
        assertNull(row("Report"));

        // "litres" matches only Buy milk's notes; turning notesCB off stops notes from being
        // searched, so the row disappears.
        retype(lookup("#filterTaskTF").query(), "litres");
        assertNotNull(row("Buy milk"));
        clickOn("#notesCB");
        assertNull(row("Buy milk"));
        // Rows that the table reuses after filtering must not keep showing text from the rows they
        // showed before.
        assertTrue(lookup("#taskTable .text-field").queryAllAs(TextField.class).stream()
                .noneMatch(field -> field.isVisible() && StringUtils.isNotEmpty(field.getText())), "rows left behind show old text");

        clickOn("#clearTaskList");
        assertNotNull(row("Buy milk"));
        assertNotNull(row("Report"));
    }

    @Test
    void draggingATaskOntoAnotherOfItsListMakesItASubtask() {
        drag((Node) cell(row("Buy milk"), 0)).dropTo((Node) cell(row("Plan trip"), 0));
        // Dropping onto a task of the same list makes it the parent locally, before any sync.
        assertSame(row("Plan trip"), row("Buy milk").getParent());
        assertEquals(trip.getId(), item("Buy milk").getParentId());
        assertTrue(item("Buy milk").isModified());
    }
}
