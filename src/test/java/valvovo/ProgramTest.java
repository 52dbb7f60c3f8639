/*
 * Runs the real program against local GoogleStub and LicenceStub servers so that the tests can
 * drive its window through TestFX and check both the program's state and the server's. A static
 * hook on System.out watches for the sign-in address the program prints and requests it, which
 * completes sign-in with no browser. Before each test, startProgram clears saved preferences,
 * starts fresh servers on free ports, seeds tasks through an unauthenticated Tasks client and then
 * starts the program. Helpers find dialogs, tree rows, on-screen cells and program items, and wait
 * on the FX thread until a condition yields a value.
 */
package valvovo;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.NodeQueryUtils;
import org.testfx.util.WaitForAsyncUtils;

import standin.GoogleStub;
import standin.LicenceStub;

/**
 * Starts the program as its main does, against fresh stand-ins holding "My Tasks" (Buy milk;
 * Plan trip with the subtask Book hotel) and "Work" (Report, due), passing the unlicensed notice
 * and signing in through the address the program prints, as a user would.
 */
abstract class ProgramTest extends FxRobot {

    static {
        // Only println(String) is overridden, so the sign-in address is caught only when it is
        // printed through that overload; autoflush keeps the output order as it was.
        PrintStream out = System.out;
        System.setOut(new PrintStream(out, true) {
            @Override
            public void println(String line) {
                super.println(line);
                if (line.contains("/o/oauth2/auth")) {
                    // Fetched on its own thread so that println returns without waiting on the
                    // sign-in round trip; an IOException there ends only that thread.
                    new Thread(() -> fetch(line.trim())).start();
                }
            }
        });
    }

    /**
     * All of these fields are replaced in startProgram before each test; milk, trip, hotel and
     * report are the server's replies at setup time, not the program's items.
     */
    GoogleStub google;
    LicenceStub licence;
    Tasks api;
    ValvoVo app;
    String myTasks, work;
    Task milk, trip, hotel, report;

    @BeforeAll
    static void toolkit() throws Exception {
        // Registering the primary stage once starts the FX toolkit, which Platform.runLater in
        // launch needs.
        FxToolkit.registerPrimaryStage();
    }

    @BeforeEach
    void startProgram() throws Exception {
        // Clears the window and column sizes saved by an earlier test, so every test starts from
        // defaults.
        Preferences.userNodeForPackage(ValvoVo.class).clear();
        // Port 0 gives each server a free port, and new servers per test mean that each test sees
        // only the data seeded below.
        google = new GoogleStub(0);
        licence = new LicenceStub(0);
        System.setProperty("valvovo.google", google.address());
        System.setProperty("valvovo.licence", licence.address());
        // The null request initializer sends no credentials, which works here only because the
        // stub checks none; the root URL needs its trailing slash because the client appends the
        // service path to it.
        api = new Tasks.Builder(new NetHttpTransport(), JacksonFactory.getDefaultInstance(), null)
                .setRootUrl(google.address() + "/").setApplicationName("test").build();
        // A new GoogleStub holds exactly one list, so item 0 is "My Tasks".
        myTasks = api.tasklists().list().execute().getItems().get(0).getId();
        work = api.tasklists().insert(new TaskList().setTitle("Work")).execute().getId();
        milk = api.tasks().insert(myTasks, new Task().setTitle("Buy milk").setNotes("2 litres")).execute();
        trip = api.tasks().insert(myTasks, new Task().setTitle("Plan trip")).execute();
        // setParent sends the parent as a query parameter, and the stub rejects a parent that is
        // not in the same list.
        hotel = api.tasks().insert(myTasks, new Task().setTitle("Book hotel")).setParent(trip.getId()).execute();
        // Midnight UTC on 1 March; TableJobsTest checks that the day still shows as 1 March west
        // of UTC.
        report = api.tasks().insert(work, new Task().setTitle("Report").setDue(new DateTime("2027-03-01T00:00:00.000Z"))).execute();
        start(program());
    }

    ValvoVo program() throws Exception {
        return new ValvoVo();
    }

    @AfterEach
    void stopProgram() throws Exception {
        FxToolkit.cleanupStages();
        google.stop();
        licence.stop();
    }

    /** Runs the program's start, waits out the unlicensed notice, clicks OK and waits for the window. */
    void start(ValvoVo program) {
        DialogPane notice = launch(program);
        Node ok = notice.lookupButton(ButtonType.OK);
        waitFor(() -> ok.isDisabled() ? null : ok);
        clickOn(ok);
        // mainController being set together with a showing stage is the sign that the program has
        // finished starting.
        waitFor(() -> program.getStage().isShowing() && program.mainController != null ? program : null);
    }

    /** Runs the program's start up to the unlicensed notice, and returns the notice. */
    DialogPane launch(ValvoVo program) {
        app = program;
        // The Stage has to be created on the FX thread; an exception there never reaches the test,
        // so the test fails instead when waitFor below times out.
        Platform.runLater(() -> {
            try {
                program.start(new Stage());
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        return waitFor(() -> dialog("Please Wait"));
    }

    /** The showing dialog whose header starts with the text, or null. */
    DialogPane dialog(String header) {
        for (Window window : new ArrayList<>(Window.getWindows())) {
            if (window.isShowing() && window.getScene().getRoot() instanceof DialogPane
                    && String.valueOf(((DialogPane) window.getScene().getRoot()).getHeaderText()).startsWith(header)) {
                return (DialogPane) window.getScene().getRoot();
            }
        }
        return null;
    }

    /**
     * Runs found on the FX thread at each poll for up to 30 seconds and returns its first non-null
     * result; the one-element array carries that result out of the lambda, and a timeout or an
     * exception becomes an AssertionError.
     */
    static <T> T waitFor(Callable<T> found) {
        Object[] result = new Object[1];
        try {
            WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> (result[0] = WaitForAsyncUtils.asyncFx(found).get()) != null);
        } catch (Exception ex) {
            throw new AssertionError("not found in time", ex);
        }
        return (T) result[0];
    }

    static void fetch(String url) {
        // HttpURLConnection follows the stub's 302 redirect to the program's redirect_uri, so
        // reading the body is what delivers the code to the program.
        try (InputStream in = new URL(url).openStream()) {
            in.readAllBytes();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    TreeTableView<TaskItem> table() {
        return lookup("#taskTable").query();
    }

    /** The tree item whose task or list has this title. */
    TreeItem<TaskItem> row(String title) {
        // Searches breadth-first; list rows match by list name and task rows by title. The first
        // match wins, and null means that no item has the title, which is how the filter tests see
        // a hidden row.
        List<TreeItem<TaskItem>> open = new ArrayList<>(table().getRoot().getChildren());
        while (!open.isEmpty()) {
            TreeItem<TaskItem> item = open.remove(0);
            if (title.equals(item.getValue().hasNoTaskId() ? item.getValue().getListName() : item.getValue().getTitle())) {
                return item;
            }
            open.addAll(item.getChildren());
        }
        return null;
    }

    /** The row on screen that shows this item. */
    TreeTableRow<TaskItem> shown(TreeItem<TaskItem> item) {
        return lookup(".tree-table-row-cell").match((TreeTableRow<TaskItem> r) -> r.getTreeItem() == item).query();
    }

    /** The cell of this column on the row that shows this item. */
    <T extends Node> T cell(TreeItem<TaskItem> item, int column) {
        // Column indexes follow the table's current column order: 0 list, 1 title, 2 notes, 3
        // status, 4 due, 5 the check cell.
        return lookup(".tree-table-cell").match(c -> ((TreeTableCell<?, ?>) c).getTreeTableRow().getTreeItem() == item
                && ((TreeTableCell<?, ?>) c).getTableColumn() == table().getColumns().get(column)).query();
    }

    TaskItem item(String title) {
        // Throws NoSuchElementException when no program item has the title.
        return app.tasks.stream().filter(t -> title.equals(t.getTitle())).findFirst().orElseThrow();
    }

    void select(String... titles) {
        interact(() -> {
            // The selection is cleared first; selecting more than one title only works if the
            // table allows multiple selection.
            table().getSelectionModel().clearSelection();
            for (String title : titles) {
                table().getSelectionModel().select(row(title));
            }
        });
    }

    /** Gives the field's window the focus, clicks into the field and replaces its text. */
    void retype(Node field, String text) {
        interact(() -> field.getScene().getWindow().requestFocus());
        // Ctrl+A selects the old text, so the written text replaces it.
        clickOn(field).push(KeyCode.CONTROL, KeyCode.A).write(text);
    }

    /** Types the answer into the dialog's text field and presses Enter. */
    void answer(String header, String text) {
        retype(waitFor(() -> dialog(header)).lookup(".text-field"), text);
        type(KeyCode.ENTER);
    }

    /** Clicks Sync and waits until the sync has ended and the window is enabled again. */
    void sync() {
        clickOn("#synctogoogle");
        // The program disables the root while it syncs, so an enabled root means that the sync is
        // over.
        waitFor(() -> app.getStage().getScene().getRoot().isDisabled() ? null : app);
    }

    void menu(String menu, String item) {
        interact(() -> app.getStage().requestFocus());
        // A menu that is not showing its item within 2 seconds is closed with Escape and clicked
        // again, up to three times; after that clickOn(item) fails if the item is still missing.
        for (int tries = 0; tries < 3; tries++) {
            clickOn(menu);
            try {
                WaitForAsyncUtils.waitFor(2, TimeUnit.SECONDS, () -> lookup(item).match(NodeQueryUtils.isVisible()).tryQuery().isPresent());
                break;
            } catch (TimeoutException ex) {
                type(KeyCode.ESCAPE);
            }
        }
        clickOn(item);
        // Lets the menu action's FX events finish before the test goes on to check their effects.
        WaitForAsyncUtils.waitForFxEvents();
    }

    Task server(String listId, String id) throws IOException {
        // Reads the server's copy directly, without going through the program.
        return api.tasks().get(listId, id).execute();
    }
}
