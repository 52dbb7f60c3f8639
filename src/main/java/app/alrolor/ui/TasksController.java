package app.alrolor.ui;

import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.model.TaskList;

import valvovo.FilterState;
import valvovo.ValvoVo;
import valvovo.NotesEditCell;
import valvovo.TaskCheckCell;
import valvovo.TaskDateCell;
import valvovo.TaskItem;
import valvovo.TaskPair;
import valvovo.TitleEditCell;

import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javafx.animation.Timeline;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.concurrent.Task;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.TreeItemPropertyValueFactory;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.TransferMode;
import javafx.util.Callback;
import javafx.util.converter.DefaultStringConverter;

import org.apache.commons.lang3.RandomStringUtils;

/**
 * Controller for the task tree table. The FXML loader calls initialize, but attach must be called
 * before use because it wires every column, filter and button to the toolkit.
 */
public class TasksController implements Initializable {

    @FXML private TreeTableView<TaskItem> taskTable;
    @FXML private TreeTableColumn<TaskItem,String> taskparentlist;
    @FXML private TreeTableColumn<TaskItem,String> tasktitle;
    @FXML private TreeTableColumn<TaskItem,String> tasknotes;
    @FXML private TreeTableColumn<TaskItem,String> taskstatus;
    @FXML private TreeTableColumn<TaskItem,Long> taskduedate;
    @FXML private TreeTableColumn<TaskItem,Boolean> taskdelete;
    @FXML private TextField filterTaskTF;
    @FXML private CheckBox titleCB;
    @FXML private CheckBox notesCB;
    @FXML private Button clearTaskList;
    @FXML private Button synctogoogle;
    @FXML private Button deleteTasks;
    @FXML private Button unDeleteTasks;
    @FXML private Button addTask;
    @FXML private CheckBox showdeletedCB;
    private TreeItem rootItem; // hidden root of the task tree, see rebuildTree()
    private ObservableList<String> statusOptions; // statusOptions needed and used for editor fields
    private ObservableList<TaskPair> taskLists;
    private ObservableList<String> taskListNames;
    ValvoVo toolkit;
    FilteredList<TaskItem> filteredTasks; // tasks matching the current filter text and check boxes
    /**
     * The row index of the dragged row is carried under this format. It is static because JavaFX
     * refuses to create a second DataFormat with the same identifier in one JVM.
     */
    private static final DataFormat dragFormat = new DataFormat("application/x-java-serialized-object");
    private Timeline timeline = new Timeline();
    private double zoom = 0;
    private int fontSize;

    // called by the FXML loader
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The display values below are mapped to the stored values "completed" and "needsAction"
        // in the status column's commit handler.
        taskListNames = FXCollections.observableArrayList(); // create a new observable list for task list names.
        statusOptions = FXCollections.observableArrayList(); // create a new observable list for the status options.
        statusOptions.add("Completed"); // give the user a status option of Completed
        statusOptions.add("Incomplete"); // OR give the user a status option of Incomplete

    }
    
    /**
     * Reads the task lists and tasks from kit once, sets up all columns and listeners, builds the
     * first tree and applies saved column widths. It uses the injected FXML fields, so it must run
     * after loading.
     */
    public final void attach(ValvoVo kit){
        this.toolkit = kit;

        // Falls back to 11pt when no size has been stored; the same default is used by
        // resetLayout.
        this.fontSize = toolkit.prefs.getInt("fontSize", 11);
        taskTable.setStyle("-fx-font-size: "+this.fontSize+"pt;");

        taskTable.setColumnResizePolicy(TreeTableView.CONSTRAINED_RESIZE_POLICY);
        taskTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        taskTable.setEditable(true); // editable fields; to edit a cell we must double click.
        // rows handle drag and drop
        taskTable.setRowFactory(ttv -> this.createRow(ttv));
        //Populate all the columns in the Task List
        //-------------------------------------------
        //Parent List
        taskparentlist.setCellValueFactory((features) -> features.getValue().getValue().listNameProperty());
        
        taskparentlist.setOnEditCommit(new EventHandler<TreeTableColumn.CellEditEvent<TaskItem, String>>() {
            @Override
            public void handle(TreeTableColumn.CellEditEvent<TaskItem, String> t) {                  
                // The edited row is resolved through the selection model's model item for the edit
                // position. The task takes the chosen list name.
                TaskItem taskitem = t.getTreeTableView().getSelectionModel().getModelItem(t.getTreeTablePosition().getRow()).getValue();     
                taskitem.setListName(t.getNewValue());  // store the chosen list name in the task
                // The table is refreshed without losing the vertical scroll position.
                TasksController.keepScrollPosition(t.getTreeTableView());
            }
        });
        //Title
        tasktitle.setCellValueFactory((features) -> features.getValue().getValue().titleProperty());
        //Notes
        tasknotes.setCellValueFactory((features) -> features.getValue().getValue().notesProperty());
        //Status
        taskstatus.setCellValueFactory((features) -> features.getValue().getValue().statusProperty());
        taskstatus.setOnEditCommit(new EventHandler<TreeTableColumn.CellEditEvent<TaskItem, String>>() {
            @Override
            public void handle(TreeTableColumn.CellEditEvent<TaskItem, String> t) {
                TaskItem taskitem = t.getTreeTableView().getSelectionModel().getModelItem(t.getTreeTablePosition().getRow()).getValue();
                // map the displayed status to the stored status
                 if ("Completed".equals(t.getNewValue())) { // if the user chooses completed
                    // Any value other than the two display options leaves the stored status
                    // unchanged.
                    taskitem.setStatus("completed");
                } else if ("Incomplete".equals(t.getNewValue())) { // OR they choose Incomplete
                    taskitem.setStatus("needsAction");
                }
                TasksController.keepScrollPosition(t.getTreeTableView());
            }
        });
        //Due Date
        taskduedate.setCellValueFactory(new TreeItemPropertyValueFactory<TaskItem,Long>("due"));
        taskdelete.setCellValueFactory(new Callback<TreeTableColumn.CellDataFeatures<TaskItem, Boolean>, ObservableValue<Boolean>>() {
            @Override
            public ObservableValue<Boolean> call(TreeTableColumn.CellDataFeatures<TaskItem, Boolean> param) {
                TreeItem<TaskItem> treeItem = param.getValue();
                TaskItem taskitem = treeItem.getValue();
                // A new property is built on every call, so the Delete column shows the moved flag
                // as it was when the cell was last updated.
                return new SimpleBooleanProperty(taskitem.getMoved());
            }
            
        });
        //-------------------------------------------
        //Make the columns editable
        //-------------------------------------------
        //Make the Title column editable
        tasktitle.setCellFactory(p -> new TitleEditCell()); // again supports editable columns with TitleEditCell
        tasknotes.setCellFactory(p -> new NotesEditCell()); // again supports editable columns with NotesEditCell

        // create our original tasklistname list by adding any not null values
        // to the taskListNames observable list.
        this.taskLists = toolkit.taskLists;
        for (TaskPair tls : taskLists){
            String n = tls.getSecond();
            if(n != null) this.taskListNames.add(n);
        }
        //Add list items so the user can make changes to the Parent list.
        taskparentlist.setCellFactory(p -> new ParentListCell(this, new DefaultStringConverter(), this.taskListNames));

        //Add list items so the user can make changes to the Status column.
        taskstatus.setCellFactory(p -> new StatusCell(this, new DefaultStringConverter(), this.statusOptions));

        //Make the Due Date column editable using with TaskDateCell
        taskduedate.setCellFactory(new Callback<TreeTableColumn<TaskItem, Long>, TreeTableCell<TaskItem, Long>>() {
            @Override
            public TreeTableCell<TaskItem, Long> call(TreeTableColumn<TaskItem, Long> param) {
                // filteredTasks is read when each cell is created, not when this factory is set.
                // initFilter assigns it before the first rebuildTree puts rows on screen.
                TaskDateCell treeTableCell = new TaskDateCell(filteredTasks);
                // The picked date is committed on Enter or Tab key release.
                treeTableCell.addEventFilter(KeyEvent.KEY_RELEASED, keyEvent -> {
                    if (keyEvent.getCode() == KeyCode.ENTER || keyEvent.getCode() == KeyCode.TAB) {
                        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                        cal.clear();
                        LocalDate c = treeTableCell.getDatePicker().getValue();
                        
                        TaskItem taskitem = treeTableCell.getTreeTableRow().getItem();
                        // Empty rows and deleted tasks are not changed.
                        if (taskitem == null || taskitem.isDeleted()) return;
                        if(c == null){
                            // 0 stands for no due date.
                            taskitem.setDue(0L); // no date picked: clear the due date
                            TasksController.keepScrollPosition(treeTableCell.getTreeTableRow().getTreeTableView());
                            return;
                        }
                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                        sdf.setTimeZone(cal.getTimeZone());
                        // The Calendar was cleared to midnight UTC, so the stored value is a date
                        // as the Tasks API gives it. Calendar months are 0-based: a LocalDate month
                        // of 3 becomes Calendar.MONTH 2.
                        cal.set(Calendar.DAY_OF_MONTH, c.getDayOfMonth());
                        cal.set(Calendar.MONTH, c.getMonthValue() - 1);
                        cal.set(Calendar.YEAR, c.getYear());
                        
                        // The editor text is rewritten in dd/MM/yyyy so the field shows the
                        // committed value.
                        treeTableCell.getDatePicker().getEditor().setText(sdf.format(cal.getTime()));
                        // Stored as milliseconds since the epoch.
                        taskitem.setDue(cal.getTime().getTime());
                        
                        TasksController.keepScrollPosition(treeTableCell.getTreeTableRow().getTreeTableView());
                    }
                });
                return treeTableCell;
            }
        });
        taskdelete.setCellFactory(new Callback<TreeTableColumn<TaskItem, Boolean>, TreeTableCell<TaskItem, Boolean>>() {
            @Override            
            public TreeTableCell<TaskItem, Boolean> call(TreeTableColumn<TaskItem, Boolean> p) {
                TreeTableCell<TaskItem, Boolean> treeTableCell = new TaskCheckCell();
                treeTableCell.setAlignment(Pos.CENTER);
                return treeTableCell;
            }
        });

        // This must run before the checkbox listeners below, which replace the predicate on
        // filteredTasks.
        this.initFilter();
        
        //Filter checkbox listeners
        titleCB.setSelected(true);
        notesCB.setSelected(true);
        // At least one of title and notes must stay checked. Unchecking the last one re-checks it,
        // which fires this listener again with true and reapplies the filter.
        this.titleCB.selectedProperty().addListener((ov, old_val, new_val) -> {
            if(!new_val && !this.notesCB.isSelected()) titleCB.setSelected(true);
            else{
                // The predicate reads the filter text at evaluation time and otherwise matches the
                // text listener in initFilter.
                this.filteredTasks.setPredicate(task -> {
                    // If filter text is empty, display all tasks.
                    if (this.filterTaskTF.getText() == null || "".equals(this.filterTaskTF.getText())) return true;
                    // Compare task title with filter text.
                    String lowercaseFilter = this.filterTaskTF.getText().toLowerCase();
                    // A title match counts only while titleCB is checked; the notes fallback below
                    // counts only while notesCB is checked.
                    boolean show = (task.getTitle().toLowerCase().contains(lowercaseFilter) && this.titleCB.isSelected());
                    // Compare task notes with lowercase filter.
                    if (!show && task.getNotes() != null && task.getNotes().toLowerCase().contains(lowercaseFilter) && this.notesCB.isSelected()) show = true;
                    // No match.
                    return show;
                });
                // The tree is built from a snapshot of filteredTasks, so a new predicate has no
                // visible effect until the tree is rebuilt.
                this.rebuildTree();
            }
            filterTaskTF.requestFocus();                
        });
        this.notesCB.selectedProperty().addListener((ov, old_val, new_val) -> {
            if(!new_val && !this.titleCB.isSelected()) notesCB.setSelected(true);
            else{
                filteredTasks.setPredicate(task -> {
                    // If filter text is empty, display all tasks.
                    if (this.filterTaskTF.getText() == null || "".equals(this.filterTaskTF.getText())) return true;
                    // Compare task title with lowercase filter text.
                    String lowercaseFilter = this.filterTaskTF.getText().toLowerCase();
                    boolean show = (task.getTitle().toLowerCase().contains(lowercaseFilter) && this.titleCB.isSelected());
                    // Compare task notes with lowercase filter.
                    if (!show && task.getNotes() != null && task.getNotes().toLowerCase().contains(lowercaseFilter) && this.notesCB.isSelected()) show = true;
                    // No match.
                    return show;
                });
                this.rebuildTree();
            }
            filterTaskTF.requestFocus();
        });
        
        // Action on Clear Filter Button
        this.clearTaskList.setOnAction((event) -> {
            // If the field was not already empty, the text listener from initFilter shows all
            // tasks and rebuilds the tree.
            filterTaskTF.setText("");
            filterTaskTF.requestFocus();
        });
        //Sync the Task List with Google on a background thread
        this.synctogoogle.setOnAction((event) -> {
            try {
                // Returns as soon as the background sync has started; the outcome is handled by
                // the task's handlers.
                this.syncToGoogle();
            } catch (IOException ex) {
                Logger.getLogger(TasksController.class.getName()).log(Level.SEVERE, null, ex);
            }
        });
        this.deleteTasks.setOnAction((event) -> {
            markSelectedDeleted();
            keepScrollPosition(taskTable);
        });
        this.unDeleteTasks.setOnAction((event) -> {
            if(!FilterState.isActive()) toolkit.prepareUndelete();
            markSelectedUndeleted();
            keepScrollPosition(taskTable);
        });
        this.showdeletedCB.setOnAction((event) -> {
            // Deleted tasks are included or left out only while the tree is built.
            this.rebuildTree();
        });
        this.addTask.setOnAction((event) -> {
            this.addTask();
        });
        // Runs last so the saved widths apply to the fully configured columns.
        this.restoreColumnWidths();
    }

    /**
     * Wraps toolkit.tasks with a filter that shows everything, then rebuilds the tree straight
     * away. Every call registers one more listener on the filter text.
     */
    public final void initFilter(){        
        //Create an observable list of tasks from the toolkit
        ObservableList<TaskItem> tasks = toolkit.tasks;
        //Wrap the task list in a FilteredList; initially every task is shown.
        this.filteredTasks = new FilteredList<>(tasks, p -> true);
        // Set the filter Predicate whenever the filter changes.
        this.filterTaskTF.textProperty().addListener((observable, oldValue, newValue) -> {
            // newValue comes from the change event, whereas the checkbox listeners read the
            // field's current text.
            this.filteredTasks.setPredicate(task -> {
                // If filter text is empty, display all tasks.
                if (newValue == null || newValue.isEmpty()) return true;
                // Compare task title with lowercase filter text.
                String lowercaseFilter = newValue.toLowerCase();
                boolean show = (task.getTitle().toLowerCase().contains(lowercaseFilter) && this.titleCB.isSelected());
                // Compare task notes with lowercase filter.
                if (!show && task.getNotes() != null && task.getNotes().toLowerCase().contains(lowercaseFilter) && this.notesCB.isSelected()) show = true;
                // No match.
                return show;
            });
            this.rebuildTree(); // rebuild the whole task tree structure
        });
        this.rebuildTree();
    }

    /**
     * Disables the whole scene while the sync runs. Every outcome handler re-enables it; these
     * handlers are delivered on the JavaFX application thread.
     */
    public final void syncToGoogle() throws IOException {
        //Set the GUI to busy
        toolkit.getStage().getScene().getRoot().setDisable(true);
        // Create our new custom Task to process in the background
        final Task task = new SyncTask(this);
        task.setOnSucceeded((Event event) -> {
            //Reset the GUI to normal
            toolkit.getStage().getScene().getRoot().setDisable(false);
            keepScrollPosition(taskTable);
        });
        task.setOnFailed((Event event) -> {
            //Reset the GUI to normal
            toolkit.getStage().getScene().getRoot().setDisable(false);
            taskTable.refresh();
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Connection Error");
            alert.setHeaderText("Unknown Problem...");
            alert.setContentText("Please check your internet connection & firewall settings, click OK and try again"
                    + "\n" + task.getException().getMessage());
            alert.showAndWait();
        });
        task.setOnCancelled((Event event) -> {
            //Reset the GUI to normal
            toolkit.getStage().getScene().getRoot().setDisable(false);
            taskTable.refresh();
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Operation Cancelled");
            alert.setHeaderText("You cancelled the Sync To Google");
            alert.setContentText("");
            alert.showAndWait();
        });
        // call() runs on this thread, not the JavaFX application thread.
        new Thread(task).start(); // run the task on its own thread
    }
    
    public final void deleteSelected(){
        this.markSelectedDeleted();
    }

    public final void undeleteSelected(){
        this.markSelectedUndeleted();
    }

    /**
     * A task with pending changes first has its changed flag cleared, so it takes a second delete
     * to mark it moved. Rows without a task id and tasks already moved are skipped.
     */
    private void markSelectedDeleted() {
        ObservableList<TreeItem<TaskItem>> selected = taskTable.getSelectionModel().getSelectedItems();
        
        for (TreeItem<TaskItem> tti : selected) {
            // Skip list rows and tasks already marked for deletion.
            if(!tti.getValue().hasNoTaskId() && !tti.getValue().getMoved()){
                if (tti.getValue().getChanged()) {
                    tti.getValue().setChanged(Boolean.FALSE);
                } else if (!tti.getValue().isDeleted()) {
                    tti.getValue().setMoved(Boolean.TRUE);
                }
                // Children are found in toolkit.tasks, not in the tree, so children hidden by the
                // filter are marked too. Only direct children are matched: a child's parentId must
                // equal the selected task's id.
                for (TaskItem ti : toolkit.tasks){
                    // Apply the same to the children of the selected task.
                    if (ti != null && ti.getParentId() != null && ti.getParentId().equals(tti.getValue().getTaskId())){
                        if (ti.getChanged()) {
                            ti.setChanged(Boolean.FALSE);
                        } else if (!ti.isDeleted()) {
                            ti.setMoved(Boolean.TRUE);
                        }
                    }
                }
            }
        }
        this.keepScrollPosition(taskTable);
    }

    /**
     * A deleted task is restored and flagged as changed, and any moved flag is cleared. The same
     * applies to direct children in toolkit.tasks, including hidden ones.
     */
    private void markSelectedUndeleted() {
        ObservableList<TreeItem<TaskItem>> selectedTasks = this.taskTable.getSelectionModel().getSelectedItems();
        for (TreeItem<TaskItem> tti : selectedTasks) {
            // Skip list rows.
            if(!tti.getValue().hasNoTaskId()){
                // A deleted task is restored and marked as changed.
                if (tti.getValue().isDeleted()) {
                    tti.getValue().setMoved(Boolean.FALSE);
                    tti.getValue().setChanged(Boolean.TRUE);
                }
                if (tti.getValue().getMoved()) {
                    tti.getValue().setMoved(Boolean.FALSE);
                } 
                // Apply the same to the children of the selected task.
                for (TaskItem ti : toolkit.tasks){
                    if (ti != null && ti.getParentId() != null && ti.getParentId().equals(tti.getValue().getTaskId())){
                        if (ti.isDeleted()) {
                            ti.setMoved(Boolean.FALSE);
                            ti.setChanged(Boolean.TRUE);
                        }
                        if (ti.getMoved()) {
                            ti.setMoved(Boolean.FALSE);
                        }
                    }
                }
            }
        }
        this.keepScrollPosition(this.taskTable);
    }

    /**
     * Rebuilds the tree from scratch in three levels: list rows, top-level tasks and their
     * subtasks. Tasks are matched to a list when their list name equals the list row's. treeItems is keyed
     * by task id across all lists, so a task is placed at most once.
     */
    private void rebuildTree(){
        this.rootItem = new TreeItem();
        ObservableList<TaskPair> tasklists = toolkit.taskLists;
        Map<String, TreeItem> treeItems = new HashMap<>(); //tracks which treeItems that we've created.
        
        // build tasktree adding children to the rootItem based on their parentId
        tasklists.stream().forEach(tl -> {
            // List rows are built from the pair as (first, second); second is the list name.
            TreeItem firstLevelItem = new TreeItem(new TaskItem(tl.getFirst(),tl.getSecond()));
            firstLevelItem.setExpanded(true);
            filteredTasks.stream().forEach(task -> {
                if ((task.getListName() == null ? tl.getSecond() == null : task.getListName().equals(tl.getSecond())) // make sure we add the correct task to firstLevelItem
                    && (this.showdeletedCB.selectedProperty().get() || !task.isDeleted())){ // add deleted items to the tree if showdeletedCB is selected
                    // Items without a task id are never placed as tasks.
                    if(task.hasNoTaskId()){ return; }
                    TaskItem secondLevelItem = filteredTasks.stream().filter(t
                        -> (t.getTaskId().equals(task.getParentId()) && t.getParentId() == null)
                    ).findFirst().orElse(null);
                    // If the parent is filtered out, or is itself a subtask, the task is placed at
                    // the first level.
                    String parentTaskId = secondLevelItem!=null ? secondLevelItem.getTaskId() : ""; // empty when the task has no parent task
                    // A task whose parent's task id equals the list id also stays at the first level.
                    if (parentTaskId.equals("") || parentTaskId.equals(tl.getFirst())){
                        if (!treeItems.containsKey(task.getTaskId())){ // so we don't add the same task twice.
                            TreeItem ti = new TreeItem(task);
                            firstLevelItem.getChildren().add(ti); // add level one child (task) to parent task list
                            treeItems.put(task.getTaskId(), ti);
                        }
                    } else{
                        // Once the parent branch has been placed, it is removed and appended
                        // again. It therefore ends up after the items added so far.
                        if (treeItems.containsKey(secondLevelItem.getTaskId())){
                            // remove the parent's branch, add the task to it and add the branch again.
                            firstLevelItem.getChildren().remove(treeItems.get(secondLevelItem.getTaskId()));
                            TreeItem ti = treeItems.get(secondLevelItem.getTaskId());
                            TreeItem newTask = new TreeItem(task);
                            if(!treeItems.containsKey(task.getTaskId())){
                                ti.getChildren().add(newTask); // add the task below its parent task
                                treeItems.put(task.getTaskId(), newTask);
                            }
                            firstLevelItem.getChildren().add(ti);
                        } else if(!treeItems.containsKey(task.getTaskId())) {
                            TreeItem ti1 = new TreeItem(secondLevelItem);
                            TreeItem ti2 = new TreeItem(task);
                            ti1.getChildren().add(ti2); // add level two child (task) to level one child (task)
                            firstLevelItem.getChildren().add(ti1); // add level one child (task to) parent task list
                            treeItems.put(secondLevelItem.getTaskId(), ti1);
                            treeItems.put(task.getTaskId(), ti2);
                        }
                    }
                }
            });
            this.rootItem.getChildren().add(firstLevelItem); // add parent task list to the root
        });
        // The root is hidden so the list rows appear as the top rows.
        this.taskTable.setShowRoot(false);
        this.taskTable.setRoot(rootItem);
    }
    
    /**
     * Clearing the root and setting it back makes every row re-read its item, which refreshes
     * flags and edited values. The same TreeItems are reused, so their expanded state is kept. The
     * scroll value is restored afterwards; it is held in an array so the lambda can write it.
     */
    public static void keepScrollPosition(final TreeTableView tree) {
        final Optional<ScrollBar> vScroll = findScrollBar(tree, Orientation.VERTICAL);
        final double[] vPos = {0};
        final TreeItem root = tree.getRoot();
        vScroll.ifPresent(vs -> {
            vPos[0] = vs.getValue();
        });   
        tree.setRoot(null);
        tree.setRoot(root);
        findScrollBar((TreeTableView<TaskItem>) tree, Orientation.VERTICAL).ifPresent(vs -> vs.setValue(vPos[0]));
    }
    
    /**
     * Returns the filtered tasks whose parentId equals the given one. A null parentId gives an empty list.
     */
    public final ArrayList<TaskItem> findTasksByParentId(String parentId){
        ArrayList<TaskItem> r = new ArrayList<TaskItem>();
        for(TaskItem ti : filteredTasks){
            if(ti != null && ti.getParentId() != null && parentId != null && ti.getParentId().equals(parentId)) r.add(ti);
        }
        return r;
    }

    /**
     * The result is empty until the table's skin has created its scroll bars.
     */
    private static Optional<ScrollBar> findScrollBar(TreeTableView<TaskItem> treeTableView, Orientation scrollBarOrientation) {
        final Set<Node> nodes = treeTableView.lookupAll(".scroll-bar");
        return nodes.stream()
                .filter(node -> node instanceof ScrollBar)
                .filter(node -> ((ScrollBar) node).getOrientation() == scrollBarOrientation)
                .map(node -> (ScrollBar) node)
                .findFirst();
    }

    // Auxiliary method to create rows which manage D&D
    private TreeTableRow<TaskItem> createRow(TreeTableView<TaskItem> treeTableView) {
        // A drag can start only from a task row that has a task id and is not deleted, moved or
        // changed. The content carries the row index, which holds only as long as the visible rows
        // do not change during the drag.
        TreeTableRow<TaskItem> row = new TreeTableRow<>();
        row.setOnDragDetected((event) -> {
            if (!row.isEmpty()) {
                if(row.getItem().hasNoTaskId()) return;
                if (row.getItem().isDeleted() || row.getItem().getMoved() || row.getItem().getChanged()) return;
                    Integer index = row.getIndex();
                    Dragboard db = row.startDragAndDrop(TransferMode.MOVE);
                    db.setDragView(row.snapshot(null, null));
                    ClipboardContent cc = new ClipboardContent();
                    cc.put(dragFormat, index);
                    db.setContent(cc);
                    event.consume();
                }
        });
        row.setOnDragOver((DragEvent event) -> {
            if (!canDrop(event.getDragboard(), row)) return;
            event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
            // The hovered row is selected as a drop highlight; drag-exited clears it again.
            taskTable.getSelectionModel().select(row.getIndex());
            event.consume();
        });
        row.setOnDragExited((DragEvent event) -> {
            Dragboard dragboard = event.getDragboard();
            if (canDrop(dragboard, row)) {
                taskTable.getSelectionModel().clearSelection(row.getIndex());
            }
        });
        row.setOnDragDropped((DragEvent event) -> {
            Dragboard dragboard = event.getDragboard();
            if (canDrop(dragboard, row)) {
                int index = (Integer) dragboard.getContent(dragFormat);
                TreeItem<TaskItem> toMove = taskTable.getTreeItem(index); 
                // The item is detached before it is added, so it never has two parents. The target
                // is taken from the row, not from an index that the removal could shift.
                toMove.getParent().getChildren().remove(toMove);
                TreeItem<TaskItem> dropTarget = getDropTarget(row);
                TaskItem taskItem = dropTarget.getValue();
                // The new parent is recorded by its task id, and the item is inserted as the target's
                // first child.
                toMove.getValue().setParentId(taskItem.getTaskId()); // set as the parent's id.
                getDropTarget(row).getChildren().add(0, toMove);
                getDropTarget(row).setExpanded(true);
                event.setDropCompleted(true);
                taskTable.getSelectionModel().clearSelection();
                event.consume();
                keepScrollPosition(treeTableView);
            }
        });
        return row;
    }
    
    /**
     * A drop is allowed only when all of these hold: the row is not the dragged one; the target is
     * not deleted, moved or changed and is no subtask; it does not lie below the dragged item,
     * which is a leaf of the same list.
     */
    private boolean canDrop(Dragboard dragboard, TreeTableRow<TaskItem> ownRow) {
        if (dragboard.hasContent(dragFormat)) {
            Integer draggedIndex = (Integer) dragboard.getContent(dragFormat);
            if (ownRow.getIndex() == draggedIndex) {
                return false;
            }
            TreeItem<TaskItem> dropTarget = getDropTarget(ownRow);
            TreeItem<TaskItem> treeItem = taskTable.getTreeItem(draggedIndex);
            if(dropTarget == null || treeItem == null || treeItem.getValue() == null || dropTarget.getValue() == null) return false;
            if (dropTarget.getValue().isDeleted() || dropTarget.getValue().getMoved() || dropTarget.getValue().getChanged()) {
                return false;
            }
            String droppedTasklistId = treeItem.getValue().getListId();
            String targetTasklistId = dropTarget.getValue().getListId();
            String targetTaskId = dropTarget.getValue().getTaskId();
            TreeItem<TaskItem> r = dropTarget;
            boolean p = false;
            // the target must not lie below the dragged item
            while (!p) {
                if (r != null) {
                    if (r.getParent() == treeItem) {
                        p = true;
                    }
                    r = r.getParent();
                } else {
                    break;
                }
            }
            boolean isItem = !p;           
            // A list-row target counts as the same list when its task id equals the dragged item's
            // list id.
            boolean sameTaskList = (droppedTasklistId.equals(targetTasklistId) || droppedTasklistId.equals(targetTaskId));
            boolean targHigherdt = dropTarget.getValue().getParentId() != null; // the target is itself a subtask
            if(!isItem || !sameTaskList || !treeItem.isLeaf()|| targHigherdt) return false;
            return true;
        }
        return false;
    }
    
    private TreeItem<TaskItem> getDropTarget(TreeTableRow<TaskItem> r) {
        // Empty rows resolve to the root.
        TreeItem<TaskItem> dropTarget = taskTable.getRoot();
        if (!r.isEmpty()) {
            dropTarget = r.getTreeItem();
        }
        return dropTarget;
    }

    /**
     * Deleted tasks lose their changed flag. Other tasks that carry a Task have refreshFromTask
     * called on them and on their direct children in the tree, then the tree is rebuilt.
     */
    public final void purgeSelected(){
        for (TreeItem<TaskItem> tti : taskTable.getSelectionModel().getSelectedItems()) {
            // Skip list rows.
            if(!tti.getValue().hasNoTaskId()){
                if (tti.getValue().isDeleted()){
                    if(tti.getValue().getChanged()) tti.getValue().setChanged(Boolean.FALSE);
                }else{
                    TaskItem ti0 = tti.getValue();
                    if (ti0 != null && ti0.getTask() != null){
                        ti0.refreshFromTask();
                        if(!tti.isLeaf()){
                            for(TreeItem<TaskItem> tti0 : tti.getChildren()){
                                TaskItem ti = tti0.getValue();
                                ti.refreshFromTask();
                            }
                        }
                    }
                }
            }
        }
        this.rebuildTree();
    }

    public final ObservableList getSelectedItems(){
        return taskTable.getSelectionModel().getSelectedItems();
    }

    /**
     * The root's children are the list rows.
     */
    public final ObservableList<TreeItem<TaskItem>> getListItems(){
        return taskTable.getRoot().getChildren();
    }

    public final void clearSelection(){
        this.taskTable.getSelectionModel().clearSelection();
    }

    public final void selectAll(){
        this.taskTable.getSelectionModel().selectAll();
    }

    /**
     * Children are taken from the tree, so only children the filter shows are changed. Moved or
     * deleted items are skipped at both levels.
     */
    public final void markSelectedNeedsAction(){
        ObservableList<TreeItem<TaskItem>> sel = this.taskTable.getSelectionModel().getSelectedItems();
        for (TreeItem<TaskItem> tti : sel){
            // Skip tasks marked for deletion.
            if(!tti.getValue().getMoved() && !tti.getValue().isDeleted()){
                tti.getValue().setStatus("needsAction");
                if(!tti.isLeaf()){
                    for(TreeItem<TaskItem> tti0 : tti.getChildren()){
                        if(!tti0.getValue().getMoved() && !tti0.getValue().isDeleted()) tti0.getValue().setStatus("needsAction");
                    }
                }
            }
        }
    }

    /**
     * Unlike markSelectedNeedsAction, children are taken from toolkit.tasks, so children hidden by
     * the filter are completed too.
     */
    public final void markSelectedCompleted(){
        ObservableList<TreeItem<TaskItem>> sel = this.taskTable.getSelectionModel().getSelectedItems();
        for (TreeItem<TaskItem> tti : sel){
            // Skip tasks marked for deletion.
            if(!tti.getValue().getMoved() && !tti.getValue().isDeleted()){
                tti.getValue().setStatus("completed");
                for (TaskItem ti : this.toolkit.tasks){
                    // Children marked for deletion are not marked as completed.
                    if (ti != null && ti.getParentId() != null && !ti.getMoved() && !ti.isDeleted() && ti.getParentId().equals(tti.getValue().getTaskId()))
                        ti.setStatus("completed");
                } 
            }
        }
    }

     /**
    * Expands all nodes in the tree.
    */
    public final void expandAll() {
        // The hidden root is left as it is; expansion starts at the list rows.
        for(TreeItem<TaskItem> ti :  taskTable.getRoot().getChildren()){
            expandItem(ti);
        }
    }

    /**
     * Collapses all nodes in the tree.
     */
    public final void collapseAll() {
        for(TreeItem<TaskItem> ti :  taskTable.getRoot().getChildren()){
            collapseItem(ti);
        }
    }

    /**
     * Expands a TreeItem and all its children recursively.
     * @param item The TreeItem to expand.
     */
    private void expandItem(TreeItem<?> item) {
        if (item != null && !item.isLeaf()) {
            item.setExpanded(true);
            for (TreeItem<?> child : item.getChildren()) {
                 expandItem(child);
            }
        }
    }

    /**
     * Collapses a TreeItem and all its children recursively.
     * @param item The TreeItem to collapse.
     */
    private void collapseItem(TreeItem<?> item) {
        if (item != null && !item.isLeaf()) {
            item.setExpanded(false);
            for (TreeItem<?> child : item.getChildren()) {
                 collapseItem(child);
            }
        }
    }

    /**
     * Each call changes the size by 1pt and stores it immediately.
     */
    public final void increaseFontSize(){
        this.fontSize++;
        this.taskTable.setStyle("-fx-font-size: "+this.fontSize+"pt;");
        toolkit.prefs.putInt("fontSize", this.fontSize);
        try {
            toolkit.prefs.flush();
        } catch (BackingStoreException ex) {
            Logger.getLogger(TasksController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    public final void decreaseFontSize(){
        this.fontSize--;
        this.taskTable.setStyle("-fx-font-size: "+this.fontSize+"pt;");
        toolkit.prefs.putInt("fontSize", this.fontSize);
        try {
            toolkit.prefs.flush();
        } catch (BackingStoreException ex) {
            Logger.getLogger(TasksController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    /**
     * Keys are "width" and "visible" followed by the column header text. Renaming a header loses
     * its saved values, and columns with the same header share them.
     */
    public final void saveColumnWidths(){
        Preferences b = toolkit.prefs;
        for(int i=0; i<this.taskTable.getColumns().size(); i++){
             TreeTableColumn<TaskItem, ?> col = this.taskTable.getColumns().get(i);
             b.putDouble("width"+col.getText(), col.getWidth());
             b.putBoolean("visible"+col.getText(), col.isVisible());
        }
        try {
            b.flush();
        } catch (BackingStoreException ex) {
            Logger.getLogger(TasksController.class.getName()).log(Level.SEVERE, null, ex);
        }
            
    }

    /**
     * When locked, each column's min, pref and max width all equal the saved width, default 80, so
     * no column can be resized.
     */
    private void restoreColumnWidths(){
        Preferences b = toolkit.prefs;
        Boolean lc = b.getBoolean("lockcolumns", false);
        for(int i=0; i<this.taskTable.getColumns().size(); i++){
             TreeTableColumn<TaskItem, ?> col = this.taskTable.getColumns().get(i);
             if(lc){
                 col.setPrefWidth(b.getDouble("width"+col.getText(), 80));
                 col.setMinWidth(b.getDouble("width"+col.getText(), 80));
                 col.setMaxWidth(b.getDouble("width"+col.getText(), 80));
                 col.setVisible(b.getBoolean("visible"+col.getText(), true));
             }else{
                 // Narrow columns keep the saved width ±: with 100 saved, pref is 100, min 70 and
                 // max 220.
                 if( "Delete".equals(col.getText()) ||
                     "Due Date".equals(col.getText()) ||
                     "Status".equals(col.getText()) ||
                     "List".equals(col.getText()) ){
                    col.setPrefWidth(b.getDouble("width"+col.getText(), 80));
                    col.setMinWidth(b.getDouble("width"+col.getText(), 80)-30);
                    col.setMaxWidth(b.getDouble("width"+col.getText(), 80)+120);
                    col.setVisible(b.getBoolean("visible"+col.getText(), true));
                 }else{
                    // With nothing saved, pref is 150, min 50 and max 2500, because the max
                    // default is 500 rather than 150.
                    col.setPrefWidth(b.getDouble("width"+col.getText(), 150));
                    col.setMinWidth(b.getDouble("width"+col.getText(), 150)-100);
                    col.setMaxWidth(b.getDouble("width"+col.getText(), 500)+2000);
                    col.setVisible(b.getBoolean("visible"+col.getText(), true));
                 }
             }
        }
    }

    /**
     * Stored keys are removed before restoreColumnWidths runs, so it falls back to the defaults in
     * the unlocked branch.
     */
    public final void resetLayout(){
        toolkit.prefs.remove("lockcolumns");
        //Reset font size
        this.fontSize = 11;
        toolkit.prefs.putInt("fontSize", this.fontSize);
        this.taskTable.setStyle("-fx-font-size: "+this.fontSize+"pt;");
        //Shall start by clearing all column properties
        for(int i=0; i<this.taskTable.getColumns().size(); i++){
             TreeTableColumn<TaskItem, ?> col = this.taskTable.getColumns().get(i);
             toolkit.prefs.remove("width"+col.getText());
             toolkit.prefs.remove("visible"+col.getText());
        }
        //Reset screen dimensions
        toolkit.prefs.remove("screenwidth");
        toolkit.prefs.remove("screenheight");
        //Reset window positions
        toolkit.prefs.remove("windowx");
        toolkit.prefs.remove("windowy");
        try {
            toolkit.prefs.flush();
        } catch (BackingStoreException ex) {
            Logger.getLogger(TasksController.class.getName()).log(Level.SEVERE, null, ex);
        }
        toolkit.getStage().setHeight(800);
        toolkit.getStage().setWidth(1024);
        //Set all columns to default size,
        //  we shall use the restore column coding for this.
        this.restoreColumnWidths();
    }

    /**
     * The new item gets a random 10-character task id so the task id lookups used by rebuildTree and the
     * child loops can find it. It is inserted into the tree directly rather than through
     * rebuildTree.
     */
    public final void addTask(){
        TreeItem<TaskItem> rti = new TreeItem<>(new TaskItem());
        rti.getValue().setPlaceholder(true);
        rti.getValue().setTaskId(RandomStringUtils.randomAlphanumeric(10));
        TreeItem<TaskItem> selected = this.taskTable.getSelectionModel().getSelectedItem();
        // Under a selected top-level task that is not deleted or moved, the new task becomes its
        // subtask. Otherwise it goes first in the first list.
        if(selected != null && selected.getValue().getParentId() == null && !selected.getValue().isDeleted() && !selected.getValue().getMoved()){ // add the new task below the selected top level task
            rti.getValue().setListId(selected.getValue().getListId());
            rti.getValue().setListName(selected.getValue().getListName());
            rti.getValue().setParentId(selected.getValue().getTaskId());
            this.taskTable.getSelectionModel().getSelectedItem().getChildren().add(rti);
        }else{
            // get(0) throws when there are no list rows.
            TreeItem<TaskItem> root = this.taskTable.getRoot().getChildren().get(0);
            rti.getValue().setListId(root.getValue().getListId());
            rti.getValue().setListName(root.getValue().getListName());
            root.getChildren().add(0, rti);
            this.taskTable.scrollTo(0);
        }
        // Inserted at the front of toolkit.tasks, so filteredTasks also shows it if it passes the
        // predicate.
        toolkit.tasks.add(0, rti.getValue());
        rti.getParent().setExpanded(true);
        // The row index is read after the parent is expanded, so the new item has a visible row.
        int existingIndex = this.taskTable.getRow(rti);
        TreeTableColumn<TaskItem, ?> tc = this.taskTable.getColumns().get(1); // edit in title column
        this.taskTable.edit(existingIndex, tc);
    }

    public final void toggleLockColumns(){
        saveColumnWidths(); // store the current widths before toggling the lock
        boolean lc = toolkit.prefs.getBoolean("lockcolumns", false);
        toolkit.prefs.putBoolean("lockcolumns", !lc);
        // The new lock state is applied immediately.
        this.restoreColumnWidths();
    }

    /**
     * Acts only on a selected list row. The list is fetched and renamed on the server on the
     * calling thread. Afterwards listIds, taskLists, the combo names and every task list name equal to
     * the old name are updated locally; when either call fails, nothing changes locally.
     */
    public final void renameList(){
        TreeItem<TaskItem> tti = this.taskTable.getSelectionModel().getSelectedItem();
        if(tti != null && tti.getValue().hasNoTaskId()){
            String l = tti.getValue().getListName();
            TextInputDialog dialog = new TextInputDialog(l);
            dialog.setTitle("Rename " + l);
            dialog.setHeaderText("This will rename " + l + " and then reload all your Tasks");
            dialog.setContentText("Enter a new list name:");
            Optional<String> result = dialog.showAndWait();
            if(result.isPresent()){
                Tasks tasks = toolkit.getTasksService();
                TaskList tasklist = null;
                try {
                    tasklist = tasks.tasklists().get(tti.getValue().getListId()).execute();
                } catch (IOException ex) {
                    Logger.getLogger(TasksController.class.getName()).log(Level.SEVERE, null, ex);
                    return;
                }
                tasklist.setTitle(result.get());
                TaskList tl = null;
                try {
                    tl = tasks.tasklists().update(tasklist.getId(), tasklist).execute();
                } catch (IOException ex) {
                    Logger.getLogger(TasksController.class.getName()).log(Level.SEVERE, null, ex);
                    return;
                }
                tti.getValue().setListName(result.get());
                toolkit.listIds.remove(l);
                toolkit.listIds.put(result.get(), tl.getId());
                //Update tasklists
                for(TaskPair tls : toolkit.taskLists){
                    if((tls.getSecond() == null ? l == null : tls.getSecond().equals(l)) ){
                        toolkit.taskLists.remove(tls);
                        tls.setSecond(result.get());
                        // Removing and re-adding notifies observers of taskLists, and the pair
                        // ends up last. This changes its position in the next rebuildTree.
                        toolkit.taskLists.add(tls);
                        // Stops the for-each loop right after the list was modified; continuing
                        // would throw ConcurrentModificationException.
                        break;
                    }
                }
                this.reloadTaskLists();
                //update tasks with the new list name
                for(TaskItem ti : toolkit.tasks){
                    if(ti.getListName().equals(l)){
                        ti.setListName(result.get());
                        ti.setOriginalListName(result.get());                            
                    }
                }
            }
       }
    }

    /**
     * Asks for confirmation for each selected list row. Local data is removed only after the
     * server delete has returned.
     */
    public final void deleteList(){
        for (TreeItem<TaskItem> tti : taskTable.getSelectionModel().getSelectedItems()) {
            if(tti != null && tti.getValue().hasNoTaskId()){
                String l = tti.getValue().getListName();
                Alert dlg = new Alert(Alert.AlertType.CONFIRMATION);
                dlg.setTitle("Delete " + l + "?");
                dlg.setHeaderText("Are you sure want to delete " + l + " and all its Tasks?");
                dlg.setContentText("YOU CAN NOT UNDO THIS ACTION!");
                dlg.getButtonTypes().clear();
                dlg.getButtonTypes().addAll(ButtonType.YES, ButtonType.CANCEL);
                Button yesButton = (Button) dlg.getDialogPane().lookupButton(ButtonType.YES);
                yesButton.setText("Delete");
                yesButton.setDefaultButton(false); // Removes default behavior
                Button cancelButton = (Button) dlg.getDialogPane().lookupButton(ButtonType.CANCEL);
                // Cancel is the default so that pressing Enter does not delete.
                cancelButton.setDefaultButton(true); // Cancel is the default button
                Optional<ButtonType> result = dlg.showAndWait();
                if (result.get() == ButtonType.YES){
                    Tasks tasks = toolkit.getTasksService();
                    try {
                        tasks.tasklists().delete(tti.getValue().getListId()).execute();
                        toolkit.tasks.remove(tti.getValue());
                        this.filteredTasks.remove(tti.getValue());
                        toolkit.listIds.remove(tti.getValue().getListName());
                        for(TaskPair tls : toolkit.taskLists){
                            if( (tls.getSecond() == null ? tti.getValue().getListName() == null : tls.getSecond().equals(tti.getValue().getListName())) ){
                                toolkit.taskLists.remove(tls);
                                // Stops the for-each loop right after the list was modified;
                                // continuing would throw ConcurrentModificationException.
                                break;
                            }
                        }
                        this.reloadTaskLists();
                    } catch (IOException ex) {
                        Logger.getLogger(TasksController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        }
        this.rebuildTree();
    }
    
    /**
     * The list is created on the server first. Its row is put at the top of the tree, but the pair
     * is appended to taskLists, so the next rebuildTree shows it last.
     */
    public final void createList(String l){
        Tasks tasks = toolkit.getTasksService();
        TaskList tasklist = new TaskList();
        tasklist.setTitle(l);
        try {
            TaskList tl = tasks.tasklists().insert(tasklist).execute();
            TreeItem rti = new TreeItem(new TaskItem(tl.getId(),tl.getTitle()));
            TreeItem t = this.taskTable.getRoot();
            t.getChildren().add(0, rti);
            this.taskTable.scrollTo(0);
            toolkit.listIds.put(tl.getTitle(), tl.getId());
            toolkit.taskLists.add(new TaskPair(tl.getId(),tl.getTitle()));
            this.reloadTaskLists();
        } catch (IOException ex) {
            Logger.getLogger(TasksController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * The names list is cleared and refilled in place because the parent-list cells hold this same
     * list object. Null names are skipped.
     */
    private void reloadTaskLists(){
        this.taskListNames.clear();
        this.taskLists = toolkit.taskLists;
        for (TaskPair tls : this.taskLists){
            String n = tls.getSecond();
            if(n != null) this.taskListNames.add(n);
        }
    }
}
