/*
 * Starts the program: a licence check that may block on a counting notice, an OAuth sign-in, then
 * a paged load of every list and task from the Tasks API into taskLists, tasks and the title-to-id
 * map listIds, before one window is built from two FXML views whose controllers both get this
 * object. Most menu jobs pass straight to the TasksController. Undelete preparation, list naming,
 * CSV export and import, and syncTasks are handled here. syncTasks sends requests on its caller's
 * thread and applies each server result on the JavaFX thread through onFxThread, one item at a
 * time. Sync and import find lists by title in listIds, so reloadTasks must run first.
 */
package valvovo;

import app.alrolor.ui.MenuController;
import app.alrolor.ui.TasksController;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.extensions.java6.auth.oauth2.AuthorizationCodeInstalledApp;
import com.google.api.client.extensions.jetty.auth.oauth2.LocalServerReceiver;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.store.FileDataStoreFactory;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.TasksScopes;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import com.google.api.services.tasks.model.TaskLists;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.TreeItem;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.RandomStringUtils;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Main class: checks the licence, signs in to Google Tasks, loads the task lists and tasks into
 * one window with the menu bar over the task tree, and hands the menu's jobs on to the
 * TasksController.
 *
 * System properties: valvovo.google, the base address of Google's sign-in and Tasks servers
 * (unset, Google's own); valvovo.licence, the address of the licence server.
 */
public class ValvoVo extends Application {

    /** Folder under the user's home that holds the stored sign-in; disconnect removes it. */
    private static final File DATA_STORE_DIR = new File(System.getProperty("user.home"), ".store/valvovo");
    /**
     * One Jackson factory shared by the client secrets, the sign-in flow and the Tasks client.
     */
    private static final JsonFactory JSON_FACTORY = JacksonFactory.getDefaultInstance();
    /** Seconds the unlicensed notice counts down before OK can be clicked. */
    private static final int NOTICE_SECONDS = 5;

    /**
     * Assigned at the top of start, before anything reads it; it holds the licence email and
     * invoice and the window size and position read in start.
     */
    public Preferences prefs;
    /**
     * One TaskPair per server list, with the id first and the title second; reloadTasks replaces
     * the whole content with setAll.
     */
    public ObservableList<TaskPair> taskLists = FXCollections.observableArrayList();
    /**
     * Title to id. If two lists share a title, only the id met last is kept, since put overwrites.
     * Sync and import look lists up here by name, so a list missing from this map is invisible to
     * both.
     */
    public Map<String, String> listIds = new HashMap<>();
    /**
     * Every task of every list in one flat list; parentage lives in each item's parent id, not in
     * this order. Import adds and sync removes items here directly.
     */
    public ObservableList<TaskItem> tasks = FXCollections.observableArrayList();
    Stage stage;
    /**
     * Null until start has loaded Tasks.fxml, which is why reloadTasks checks it: the first reload
     * runs before the views exist.
     */
    TasksController mainController;
    /**
     * Rebuilt by each reloadTasks with the newest credential; syncTasks reads it through
     * getTasksService.
     */
    private Tasks tasksService;

    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void start(Stage primaryStage) throws Exception {
        // Kept for the file choosers and for getStage.
        stage = primaryStage;
        prefs = Preferences.userNodeForPackage(ValvoVo.class);
        // The check and the notice come before the sign-in and before the window is shown, so an
        // unlicensed start waits on the notice first; LicenceTest relies on the window staying
        // hidden until OK.
        if (!isLicensed()) {
            showUnlicensedNotice();
        }
        // Data is loaded before the views exist, so taskLists and tasks are already full when the
        // controllers are attached.
        reloadTasks();

        FXMLLoader menuLoader = new FXMLLoader(ValvoVo.class.getResource("Menu.fxml"));
        Parent menuBar = menuLoader.load();
        FXMLLoader tasksLoader = new FXMLLoader(ValvoVo.class.getResource("Tasks.fxml"));
        Parent taskView = tasksLoader.load();
        // Lets the task view take all the height the menu bar leaves.
        VBox.setVgrow(taskView, Priority.ALWAYS);
        stage.setScene(new Scene(new VBox(menuBar, taskView)));
        // Controllers exist only after load. mainController is set before the menu is bound to
        // this object, since almost every menu job below goes through it.
        mainController = tasksLoader.getController();
        mainController.attach(this);
        ((MenuController) menuLoader.getController()).bindActions(this);

        stage.setTitle("Tasks");
        // Defaults to 1024 by 800 when no size is stored.
        stage.setWidth(prefs.getDouble("screenwidth", 1024));
        stage.setHeight(prefs.getDouble("screenheight", 800));
        // The position is restored only when windowx was stored; otherwise the platform places the
        // window, and windowy falls back to 0 if it alone is missing.
        if (prefs.get("windowx", null) != null) {
            stage.setX(prefs.getDouble("windowx", 0));
            stage.setY(prefs.getDouble("windowy", 0));
        }
        // Stage.close() fires no close request, so WINDOW_HIDING serves both the window's close
        // button and Tasklist > Exit.
        stage.addEventHandler(WindowEvent.WINDOW_HIDING, new ValvoVo$2(this));
        stage.show();
    }

    /** Only the licence server's answer "valid" for the stored email and invoice licenses. */
    private boolean isLicensed() {
        String email = prefs.get("email", ""), invoice = prefs.get("invoice", "");
        // Missing details count as unlicensed without any network call.
        if (email.isEmpty() || invoice.isEmpty()) {
            return false;
        }
        try {
            // Both values are URL-encoded so that characters such as + and @ reach the server
            // intact; the valvovo.licence property replaces the default address.
            URL url = new URL(System.getProperty("valvovo.licence", "https://www.vendor.example/licence")
                    + "?email=" + URLEncoder.encode(email, UTF_8) + "&invoice=" + URLEncoder.encode(invoice, UTF_8));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Five seconds to connect and five to read, so a silent server delays the start by
            // about ten seconds at most before it counts as unlicensed.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // Needs a 200 status and a body that is exactly valid after trimming; for example
            // "valid" followed by a line break passes, while "Valid" or "invalid" fail.
            return connection.getResponseCode() == 200
                    && "valid".equals(new String(connection.getInputStream().readAllBytes(), UTF_8).trim());
        } catch (IOException ex) {
            // Network and server errors are logged at WARNING and treated as unlicensed, so the
            // start goes on.
            Logger.getLogger(ValvoVo.class.getName()).log(Level.WARNING, null, ex);
            return false;
        }
    }

    /**
     * Blocks start until the user closes the notice, which becomes possible only once the
     * countdown enables OK.
     */
    private void showUnlicensedNotice() {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("Unlicensed");
        alert.setHeaderText("Please Wait " + NOTICE_SECONDS + " Seconds...");
        alert.setContentText("No valid licence was found. Enter your registered email address and invoice number under Options > Licence Details.");
        Node ok = alert.getDialogPane().lookupButton(ButtonType.OK);
        ok.setDisable(true);
        // Escape and the window's close button also raise a close request; consuming it while OK
        // is disabled keeps the notice up until the countdown ends.
        alert.setOnCloseRequest(event -> {
            if (ok.isDisabled()) {
                event.consume();
            }
        });
        // ValvoVo$5 gets the start count and the alert and runs once a second; with the cycle
        // count below it runs five times, about five seconds, before onFinished.
        Timeline countdown = new Timeline(new KeyFrame(Duration.seconds(1), new ValvoVo$5(this, NOTICE_SECONDS, alert)));
        countdown.setCycleCount(NOTICE_SECONDS);
        countdown.setOnFinished(event -> ok.setDisable(false));
        countdown.play();
        // showAndWait runs a nested event loop, so the timeline keeps firing while start waits
        // here.
        alert.showAndWait();
    }

    /**
     * Signs in (with the stored sign-in where there is one) and loads every task list and every
     * task, completed, hidden and deleted ones included.
     */
    public void reloadTasks() throws GeneralSecurityException, IOException {
        // A new transport and flow are made on each call; the credential stored in DATA_STORE_DIR
        // is what spares a repeated browser sign-in.
        NetHttpTransport transport = GoogleNetHttpTransport.newTrustedTransport();
        // Read from the classpath beside this class; if the resource is absent, the stream is null
        // and building the reader fails.
        GoogleClientSecrets secrets = GoogleClientSecrets.load(JSON_FACTORY,
                new InputStreamReader(ValvoVo.class.getResourceAsStream("client_secret.json"), UTF_8));
        // Offline access asks for a refresh token, which FileDataStoreFactory keeps under
        // DATA_STORE_DIR for the user id "user" passed to authorize below.
        GoogleAuthorizationCodeFlow.Builder flow = new GoogleAuthorizationCodeFlow.Builder(transport, JSON_FACTORY, secrets,
                Collections.singleton(TasksScopes.TASKS)).setDataStoreFactory(new FileDataStoreFactory(DATA_STORE_DIR)).setAccessType("offline");
        Tasks.Builder service = new Tasks.Builder(transport, JSON_FACTORY, null).setApplicationName("ValvoVo");
        String google = System.getProperty("valvovo.google");
        // One base moves both sign-in and API: for a base B, sign-in goes to B/o/oauth2/auth,
        // tokens to B/token, and Tasks requests to root B/.
        if (google != null) {
            flow.setAuthorizationServerEncodedUrl(google + "/o/oauth2/auth").setTokenServerUrl(new GenericUrl(google + "/token"));
            service.setRootUrl(google + "/");
        }
        // The address is printed, then opened with HostServices, which starts the desktop's opener
        // as a process of its own: AWT's Desktop.browse can't go on while authorize waits for the
        // code on the JavaFX thread on some Linux desktops.
        Credential credential = new AuthorizationCodeInstalledApp(flow.build(), new LocalServerReceiver(), url -> {
            System.out.println("Please open the following address in your browser:");
            System.out.println("  " + url);
            getHostServices().showDocument(url);
        }).authorize("user");
        // The credential signs, and refreshes when needed, every request of the client built here.
        tasksService = service.setHttpRequestInitializer(credential).build();

        List<TaskPair> lists = new ArrayList<>();
        List<TaskItem> items = new ArrayList<>();
        // The lists and tasks are gathered in local lists and replace taskLists and tasks only
        // after every page has loaded; listIds, however, is refilled as the pages arrive.
        listIds.clear();
        // page is null again when each do-while ends, so the same variable starts every later
        // loop, including each list's task loop, at the first page.
        String page = null;
        do {
            TaskLists result = tasksService.tasklists().list().setPageToken(page).execute();
            // A page without lists has null items, so an empty list stands in for it.
            for (TaskList list : Objects.requireNonNullElse(result.getItems(), Collections.<TaskList>emptyList())) {
                lists.add(new TaskPair(list.getId(), list.getTitle()));
                listIds.put(list.getTitle(), list.getId());
            }
            page = result.getNextPageToken();
        } while (page != null);
        for (TaskPair list : lists) {
            do {
                // Completed, hidden and deleted tasks are requested as well, so tasks also holds
                // items that the view can show as deleted and undelete.
                com.google.api.services.tasks.model.Tasks result = tasksService.tasks().list(list.getFirst())
                        .setShowCompleted(true).setShowHidden(true).setShowDeleted(true).setPageToken(page).execute();
                for (Task task : Objects.requireNonNullElse(result.getItems(), Collections.<Task>emptyList())) {
                    // Each item gets the list id and title, the API Task itself and its separate
                    // fields; the due date becomes epoch milliseconds, or null when the task has
                    // none.
                    items.add(new TaskItem(list.getFirst(), task, list.getSecond(), task.getId(), task.getTitle(), task.getNotes(),
                            task.getStatus(), task.getDue() == null ? null : task.getDue().getValue()));
                }
                page = result.getNextPageToken();
            } while (page != null);
        }
        // setAll replaces each observable list in a single change.
        taskLists.setAll(lists);
        tasks.setAll(items);
        // Null on the first call from start; later reloads call initFilter so the controller works
        // over the new items.
        if (mainController != null) {
            mainController.initFilter();
        }
    }

    /** Removes the stored sign-in, so that the next Reload or start signs in again. */
    public static void disconnect() throws IOException {
        if (!DATA_STORE_DIR.exists()) {
            return;
        }
        // Files.walk lists a folder before its contents. Sorting the paths in reverse puts every
        // child before its parent, so each delete finds its folder already empty; the try closes
        // the walk's open directories.
        try (Stream<Path> files = Files.walk(DATA_STORE_DIR.toPath())) {
            // Collected into a list first, so that no file is deleted while the walk is still
            // reading.
            for (Path file : files.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                Files.delete(file);
            }
        }
    }

    public Stage getStage() {
        return stage;
    }

    public Tasks getTasksService() {
        return tasksService;
    }

    public void setSelectedToDelete() throws IOException {
        mainController.deleteSelected();
    }

    public void setSelectedToUndelete() throws IOException {
        // With no filter active, the API deleted flags are cleared first; while a filter is
        // active, only the controller's undelete runs.
        if (!FilterState.isActive()) {
            prepareUndelete();
        }
        mainController.undeleteSelected();
    }

    /**
     * Clears the API deleted flag of the selected deleted tasks and of their deleted direct
     * children, so that the next sync writes them back undeleted.
     */
    public void prepareUndelete() {
        for (Object selected : mainController.getSelectedItems()) {
            // Selection entries are tree items whose value is the task row.
            TaskItem item = ((TreeItem<TaskItem>) selected).getValue();
            // Rows without a task id are skipped.
            if (item.hasNoTaskId()) {
                continue;
            }
            for (TaskItem task : tasks) {
                // Matches the selected task itself (by identity) and tasks whose parent id is its
                // id. This is one level only: selecting Plan trip clears a deleted Book hotel
                // under it, but a deleted grandchild keeps its flag.
                if (task.isDeleted() && (task == item || item.getTaskId().equals(task.getParentId()))) {
                    // Only the flag on the API Task object changes; update in syncTasks sends that
                    // flag back, which is how the undelete reaches the server.
                    task.getTask().setDeleted(false);
                }
            }
        }
    }

    public void renameList() {
        mainController.renameList();
    }

    public void deleteList() {
        mainController.deleteList();
    }

    public void newTaskList() {
        TextInputDialog dialog = new TextInputDialog();
        dialog.setTitle("New Task List");
        dialog.setHeaderText("This will create a new task list");
        dialog.setContentText("Enter the list name:");
        // Cancel gives an empty Optional, so no list is made; OK passes the typed name to
        // createList, even when it is empty.
        dialog.showAndWait().ifPresent(mainController::createList);
    }

    public void undoChanges() {
        mainController.purgeSelected();
    }

    public void selectAll() {
        mainController.selectAll();
    }

    public void selectNone() {
        mainController.clearSelection();
    }

    public void setCompleted() {
        mainController.markSelectedCompleted();
    }

    public void setIncomplete() {
        mainController.markSelectedNeedsAction();
    }

    public void expandAll() {
        mainController.expandAll();
    }

    public void collapseAll() {
        mainController.collapseAll();
    }

    public void fontBigger() {
        mainController.increaseFontSize();
    }

    public void fontSmaller() {
        mainController.decreaseFontSize();
    }

    public void resetView() {
        mainController.resetLayout();
    }

    public void toggleLockColumns() {
        mainController.toggleLockColumns();
    }

    public void newTask() {
        mainController.addTask();
    }

    public void syncToGoogle() {
        try {
            mainController.syncToGoogle();
        } catch (IOException ex) {
            // An IOException from the controller's sync is logged here instead of reaching the
            // menu.
            Logger.getLogger(ValvoVo.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Writes every modified task to the Tasks API, on the sync thread; the items take what the
     * server returned on the JavaFX thread. Parents come first, so that a new subtask finds its new
     * parent's id.
     */
    public void syncTasks(List<TaskItem> items) throws IOException {
        Tasks service = getTasksService();
        // A copy is iterated because onFxThread may remove the item from tasks during the loop.
        // The caller's order is kept, and that order is what puts parents first.
        for (TaskItem item : new ArrayList<>(items)) {
            // Unmodified items cost no request.
            if (!item.isModified()) {
                continue;
            }
            // A new task that is marked for deletion was never on the server, so it is only
            // dropped locally.
            if (item.getMoved() && item.isPlaceholder()) {
                onFxThread(() -> tasks.remove(item));
                continue;
            }
            // The list is found by its current title, so an item moved to another list in the view
            // is sent there.
            String listId = listIds.get(item.getListName());
            // sent carries only the edited fields. A due value of 0 or below means none; any other
            // value goes out as a full date-time at offset 0.
            Task sent = new Task().setTitle(item.getTitle()).setNotes(item.getNotes()).setStatus(item.getApiStatus())
                    .setDue(item.getDue() > 0 ? new DateTime(false, item.getDue(), 0) : null);
            // A task is inserted when it is new, or when its list title differs from the one it
            // was loaded with.
            boolean inserted = item.isPlaceholder() || !item.getListName().equals(item.getOriginalListName());
            Task result;
            // A task marked for deletion is deleted on the server. The kept result is a clone of
            // the last API Task with deleted set, since delete returns no task.
            if (item.getMoved()) {
                service.tasks().delete(item.getOriginalListId(), item.getTaskId()).execute();
                result = item.getTask().clone().setDeleted(true);
            } else if (inserted) {
                // The API moves no task between lists: insert into the new list, delete from the old.
                result = service.tasks().insert(listId, sent).setParent(item.isPlaceholder() ? item.getParentId() : null).execute();
                // The old copy is deleted only after the insert has succeeded, so a failed insert
                // leaves the task where it was.
                if (!item.isPlaceholder()) {
                    service.tasks().delete(item.getOriginalListId(), item.getTaskId()).execute();
                }
            } else {
                // The parent changes only through move, which runs when the local parent differs
                // from the last loaded or returned one; a null parent id moves the task to the top
                // level.
                if (!Objects.equals(item.getParentId(), item.getTask().getParent())) {
                    service.tasks().move(listId, item.getTaskId()).setParent(item.getParentId()).execute();
                }
                // Update sends the loaded deleted flag back with the edited fields.
                result = service.tasks().update(listId, item.getTaskId(),
                        sent.setId(item.getTaskId()).setDeleted(item.getTask().getDeleted())).execute();
            }
            // Waiting here means the next item sees this one's new id: a child placed after its
            // parent gets the parent's server id before its own insert.
            onFxThread(() -> {
                if (inserted) {
                    if (item.isPlaceholder()) {
                        // Children still pointing at the placeholder's local id are re-pointed at
                        // the server id; this lookup must happen before the item's own id changes
                        // below.
                        for (TaskItem child : mainController.findTasksByParentId(item.getTaskId())) {
                            child.setParentId(result.getId());
                        }
                    }
                    item.setTaskId(result.getId());
                    item.setPlaceholder(false);
                    // The new list becomes both the current and the original one, so the next sync
                    // updates the task instead of inserting it again.
                    item.setListId(listId);
                    item.setOriginalListId(listId);
                    item.setOriginalListName(item.getListName());
                }
                item.setTask(result);
                // A deletion result carries deleted true, so the item ends up flagged deleted
                // locally too.
                item.setDeleted(Boolean.TRUE.equals(result.getDeleted()));
                item.refreshFromTask();
            });
        }
    }

    /** Runs the change on the JavaFX thread and waits for it. */
    private static void onFxThread(Runnable change) {
        // The FutureTask yields null on success; get rethrows any failure of the change wrapped in
        // an ExecutionException.
        FutureTask<Void> done = new FutureTask<>(change, null);
        Platform.runLater(done);
        try {
            // Blocks the caller until the change has run. Called on the JavaFX thread itself, this
            // would wait forever, so it belongs to background threads only.
            done.get();
        } catch (InterruptedException | ExecutionException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Writes every task as a toCsv line. */
    public void exportTasks() {
        File file = chooseCsv(true);
        if (file == null) {
            return;
        }
        try {
            // One line per task, in the order of tasks, written as UTF-8; an existing file is
            // replaced.
            Files.write(file.toPath(), tasks.stream().map(TaskItem::toCsv).collect(Collectors.toList()), UTF_8);
        } catch (IOException ex) {
            Logger.getLogger(ValvoVo.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Reads a file as exportTasks writes it: a row whose task id hash matches a task updates it, any
     * other row of a known list becomes a new task under the task whose task id hash is its last field.
     */
    public void importTasks() {
        File file = chooseCsv(false);
        if (file == null) {
            return;
        }
        // imported maps each new row's hash to its new item, so a child can name a parent that is
        // also new. parents holds each new item's parent hash until every row has been read.
        Map<String, TaskItem> imported = new HashMap<>();
        Map<TaskItem, String> parents = new HashMap<>();
        // Columns are list title, task id hash, title, notes, status, due milliseconds (empty for
        // none) and parent hash; CSVFormat.DEFAULT reads quoted fields with doubled quotes and
        // line breaks.
        try (CSVParser parser = CSVParser.parse(file, UTF_8, CSVFormat.DEFAULT)) {
            for (CSVRecord row : parser) {
                String listId = listIds.get(row.get(0));
                // Rows of a list that is not in listIds are dropped.
                if (listId == null) {
                    continue;
                }
                // An existing task is matched by the hash of its id, not by the id itself. A
                // repeated unknown hash makes another new task and takes over the entry in
                // imported.
                TaskItem item = findByTaskIdHash(row.get(1));
                if (item == null) {
                    item = new TaskItem();
                    item.setPlaceholder(true);
                    // A new task gets a random 10-character local id until sync swaps it for the
                    // server's; the hash from the file is never used as an id.
                    item.setTaskId(RandomStringUtils.randomAlphanumeric(10));
                    item.setListId(listId);
                    imported.put(row.get(1), item);
                    // Parent links wait until all rows are read, because a child row may come
                    // before its parent, as in CsvTest.
                    parents.put(item, row.get(6));
                    tasks.add(item);
                }
                item.setListName(row.get(0));
                item.setTitle(row.get(2));
                item.setNotes(row.get(3));
                item.setStatus(row.get(4));
                // An empty due field means none (0). Any other text must parse as a long;
                // otherwise a NumberFormatException, which the IOException catch does not take,
                // ends the import.
                item.setDue(row.get(5).isEmpty() ? 0L : Long.parseLong(row.get(5)));
            }
        } catch (IOException ex) {
            // A read failure is logged; the rows read before it stay, and their parent links are
            // still resolved below.
            Logger.getLogger(ValvoVo.class.getName()).log(Level.SEVERE, null, ex);
        }
        parents.forEach((item, parentHash) -> {
            // A new parent wins over an existing task with the same hash; an unmatched hash leaves
            // the parent id unset.
            TaskItem parent = imported.containsKey(parentHash) ? imported.get(parentHash) : findByTaskIdHash(parentHash);
            if (parent != null) {
                // Either way this is a local id; for a new parent it is the random one, which sync
                // later rewrites in its children.
                item.setParentId(parent.getTaskId());
            }
        });
        // The controller works over tasks again, now with the imported items.
        mainController.initFilter();
    }

    private TaskItem findByTaskIdHash(String hash) {
        // Compares the decimal String.hashCode of each id with the field; the first match wins, so
        // two ids with equal hashes resolve to the earlier task.
        return tasks.stream().filter(t -> String.valueOf(t.getTaskId().hashCode()).equals(hash)).findFirst().orElse(null);
    }

    /** Asks for a CSV file to save or to open; null when the user cancels. */
    File chooseCsv(boolean save) {
        // Overridable within the package: CsvTest replaces this method so no system dialog opens.
        FileChooser chooser = new FileChooser();
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV files", "*.csv"));
        return save ? chooser.showSaveDialog(stage) : chooser.showOpenDialog(stage);
    }
}
