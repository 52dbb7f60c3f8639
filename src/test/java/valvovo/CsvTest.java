/*
 * Drives CSV export and import through the menu against the ProgramTest fixtures, with the file
 * dialog replaced by a temp file. The export test checks each field's quoting, including doubled
 * quotes and an embedded line break. The import test writes a child row before its parent and a
 * row of an unknown list, then syncs to see the parent's server id reach the server.
 */
package valvovo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class CsvTest extends ProgramTest {

    File file;

    @Override
    ValvoVo program() throws Exception {
        // Created here, in program(), so the override below always has a file to hand back for
        // both saving and opening.
        file = File.createTempFile("tasks", ".csv");
        // the file dialog is the system's: this program answers it with the test's file
        return new ValvoVo() {
            @Override
            File chooseCsv(boolean save) {
                return file;
            }
        };
    }

    @Test
    void exportWritesEveryTaskQuoted() throws Exception {
        interact(() -> {
            // The title changes first, so the second lookup must use the new title.
            item("Buy milk").setTitle("Buy \"oat\" milk");
            item("Buy \"oat\" milk").setNotes("2 litres\nskimmed");
        });
        menu("Task", "Export");
        String written = Files.readString(file.toPath(), UTF_8);
        // Every field is quoted: the id column holds the id's decimal hashCode, inner quotes are
        // doubled, and the notes' line break stays inside the quotes.
        assertTrue(written.contains("\"My Tasks\",\"" + milk.getId().hashCode() + "\",\"Buy \"\"oat\"\" milk\",\"2 litres\nskimmed\",\"needsAction\",\"\",\"\""));
        // The last field is the parent's id hash, and it is empty for top-level tasks.
        assertTrue(written.contains("\"My Tasks\",\"" + hotel.getId().hashCode() + "\",\"Book hotel\",\"\",\"needsAction\",\"\",\"" + trip.getId().hashCode() + "\""));
        // Due is exported as the raw millisecond value.
        assertTrue(written.contains("\"Work\",\"" + report.getId().hashCode() + "\",\"Report\",\"\",\"needsAction\",\"" + report.getDue().getValue() + "\",\"\""));
        // Splitting on a line break followed by a quote counts records without splitting the
        // notes' inner break: four pieces, four tasks.
        assertEquals(4, written.split("\n\"").length);
    }

    @Test
    void importUpdatesKnownTasksAndAddsNewOnesWithTheirSubtasks() throws Exception {
        // Flights names 111 as its parent before the Holiday row that defines 111, and the Nowhere
        // list does not exist on the server.
        Files.writeString(file.toPath(), String.join("\n",
                "\"Work\",\"" + report.getId().hashCode() + "\",\"Final report\",\"\",\"completed\",\"\",\"\"",
                "\"My Tasks\",\"222\",\"Flights\",\"\",\"needsAction\",\"\",\"111\"",
                "\"My Tasks\",\"111\",\"Holiday\",\"Notes with \"\"quotes\"\"\nand two lines\",\"needsAction\",\"1798761600000\",\"\"",
                "\"Nowhere\",\"333\",\"Lost\",\"\",\"needsAction\",\"\",\"\""), UTF_8);
        menu("Task", "Import");
        assertTrue(item("Final report").isModified());
        assertEquals("completed", item("Final report").getApiStatus());
        assertSame(row("My Tasks"), row("Holiday").getParent());
        assertSame(row("Holiday"), row("Flights").getParent());
        assertEquals("Notes with \"quotes\"\nand two lines", item("Holiday").getNotes());
        assertEquals(1798761600000L, item("Holiday").getDue());
        assertNull(row("Lost"));

        // After sync, the parent of Flights on the server is Holiday's server id, not its local
        // random id.
        sync();
        String holiday = item("Holiday").getTaskId();
        assertEquals(holiday, server(myTasks, item("Flights").getTaskId()).getParent());
        assertEquals("Final report", server(work, report.getId()).getTitle());
        assertFalse(item("Final report").isModified());
    }
}
