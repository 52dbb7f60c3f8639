package valvovo;

import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.model.Task;

import java.util.Objects;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;

/**
 * Represents a task of the Tasks API together with its editable properties
 *
 */
public final class TaskItem {
    /**
     * originalListId and originalListName keep the values given at construction; refreshFromTask
     * restores listId and listName from them, and isModified compares the current list name against originalListName.
     */
    private String parentId, listId, originalListId, originalListName;
    /**
     * A blank Task by default, so isModified and refreshFromTask can read fields on a placeholder,
     * which never receives a Task.
     */
    private Task task = new Task();
    private final SimpleStringProperty listName = new SimpleStringProperty(""), taskId = new SimpleStringProperty(""), 
     title = new SimpleStringProperty(""), notes = new SimpleStringProperty(""), status = new SimpleStringProperty("");
    private final SimpleLongProperty due = new SimpleLongProperty();
    private final SimpleBooleanProperty moved = new SimpleBooleanProperty(), changed = new SimpleBooleanProperty(), placeholder = new SimpleBooleanProperty(), 
            deleted = new SimpleBooleanProperty(), hidden = new SimpleBooleanProperty();

    /** Constructor for a blank placeholder task */
    public TaskItem() {
    // A null list id and a null task make this a placeholder; "needsAction" shows as "Incomplete".
    this(null, null, "", "", "", "", "needsAction", null);
    }
    
    /** Constructor of a populated task; a placeholder when both the list id and the task are null */
    public TaskItem(String inputListId, Task task, String listName, String taskId, String title, String notes, String status, Long due) {
        // Only the pair (null list id, null task) counts as a placeholder.
        if((task == null) && (inputListId == null)) {
            placeholder.set(true);
        } else {
            placeholder.set(false);
            this.task = task;
            parentId = task.getParent();
        }
        
        this.listId = inputListId;
        this.originalListId = inputListId;
        setListName(listName);
        // Captured once here; later setId calls show up as a change in isModified.
        this.originalListName = listName;
        setTaskId(taskId);
        setTitle(title);
        setNotes(notes);
        setStatus(status);
        
        // A null due leaves the property at 0, which elsewhere means "no due date" (toCsv writes
        // nothing, isModified treats a missing API due as 0).
        if(due != null) { setDue(due); }
        setMoved(false);
        
        // getDeleted and getHidden return Boolean, so an absent value fails on unboxing and the
        // catch turns it into false.
        if((task != null) && (task.getId() != null)) {
            try {
                if(task.getDeleted()) { setDeleted(true); }
            } catch(Exception e) { setDeleted(false); }
            try {
                if(task.getHidden()) { setHidden(true); }
            } catch(Exception e) { setHidden(false); }
        } else {
            setDeleted(false);
            setHidden(false);
        }
    }
    
    /** Return whether the task id is null or not 
     * @return boolean */
    public final Boolean hasNoTaskId() {
        // Only null counts; the empty string set by the blank constructor is still a task id, so the
        // edit cells show their text field for it.
        return (taskId.get() == null);
    }
    
    /** Return whether the task item is a placeholder or not 
     * @return boolean */
    public final Boolean isPlaceholder() { 
        return placeholder.get(); 
    }
    
    /** Sets whether the task item is a placeholder or not 
     * @param value the placeholder flag */
    public final void setPlaceholder(Boolean value) { placeholder.set(value); }
    
    /** Return whether the task item has been modified or not 
     * @return boolean */
    public final boolean isModified() {
        // Check if any of the user-updatable properties is different from its version returned from the Tasks API
        boolean titleFlag = ( ((title.get() != null) && (!"".equals(title.get()))) ? (!(title.get()).equals(task.getTitle())) : ((task.getTitle() != null) && (!"".equals(task.getTitle()))) );
        // Null and "" count as the same on both sides: notes "" against API notes null is
        // unchanged, while notes "" against API notes "x" is a change.
        boolean notesFlag = ( ((notes.get() != null) && (!"".equals(notes.get()))) ? (!(notes.get()).equals(task.getNotes())) : ((task.getNotes() != null) && (!"".equals(task.getNotes()))) );
        boolean listNameFlag = !(listName.get()).equals(originalListName);
        // Null-safe comparison: both parents null means no change.
        boolean parentFlag = ( (parentId == null) ? (task.getParent() != null) : (!parentId.equals(task.getParent())) );
        // Both sides are compared as Long values, and a missing API due becomes 0L, so an item
        // without a due date matches a task without one.
        boolean dueFlag = !Objects.equals((task.getDue() != null ? new DateTime(true, task.getDue().getValue(), 0).getValue() : 0L), getDue()); //due date from the Tasks API compared as a date-only value
        // The display label is turned back into the API spelling before comparing, e.g.
        // "Completed" becomes "completed".
        boolean statusFlag = !(getApiStatus()).equals(task.getStatus());
        // A placeholder is always reported as modified, whatever its fields hold.
        return (isPlaceholder() || titleFlag || notesFlag || listNameFlag || dueFlag || statusFlag || getMoved() || getChanged() || parentFlag);
    }
        
    /** Constructor for a base task with a list id and a list name, ready to be populated */
    public TaskItem(String listId, String listName) {
        // originalListName and originalListId stay null here and the task stays a blank Task; set them
        // before relying on isModified or refreshFromTask. A null task id makes this a list row.
        setListName(listName);
        setTaskId(null);
        this.listId = listId;
        // Null notes are treated like "" by isModified and written as empty by toCsv.
        setNotes(null);
    }
    
    /** Set the parent id of the task item 
     * @param value the parent id */
    public final void setParentId(String value) { parentId = value; }
    
    /** Return the parent id of the task item 
     * @return String */
    public final String getParentId() { return parentId; }
    
    /** Set the list id of the task item 
     * @param value the list id */
    public final void setListId(String value) { listId = value; }
    
    /** Return the list id of the task item 
     * @return String */
    public final String getListId() { return listId; }
    
    /** Set the original list id of the task item 
     * @param value the original list id */
    public final void setOriginalListId(String value) { originalListId = value; }
    
    /** Return the original list id of the task item 
     * @return String */
    public final String getOriginalListId() { return originalListId; }
        
    /** Set the task item 
     * @param value the task */
    public final void setTask(Task value) { this.task = value; }
    
    /** Return whether the task item has been deleted or not 
     * @return boolean */
    public final boolean isDeleted() { return deleted.get(); }
    
    /** Return whether the task item has been hidden or not 
     * @return boolean */
    public final boolean isHidden() { return hidden.get(); }

    /** Sets the deleted flag for the task item
     * @param value the deleted flag */
    public final void setDeleted(boolean value) { deleted.set(value); }
    
    /** Sets the hidden flag for the task item 
     * @param value the hidden flag */
    private void setHidden(boolean value) { hidden.set(value); }

    /** Return the task item 
     * @return a Task object */
    public final Task getTask() { return task; }
    
    /** Return the task id of the task 
     * @return String */
    public final String getTaskId() { return taskId.get(); }
    
    /** Sets the task id of the task item 
     * @param value the task id */
    public final void setTaskId(String value) { this.taskId.set(value); }
    
    /** Return the title of the task item 
     * @return String */
    public final String getTitle() { return title.get(); }
    
    /** Sets the title of the task item 
     * @param value the title */
    public final void setTitle(String value) { this.title.set(value); }
    
    /** Return the title property of the task item 
     * @return A SimpleStringProperty object */
    public final SimpleStringProperty titleProperty() { return title; }
    
    /** Sets the notes of the task item 
     * @param value the notes */
    public final void setNotes(String value) { this.notes.set(value); }
    
    /** Return the notes of the task 
     * @return String */
    public final String getNotes() { return notes.get(); }
    
    /** Return the notes property of the task item 
     * @return A SimpleStringProperty object */
    public final SimpleStringProperty notesProperty() { return notes; }
    
    /** Return the status property of the task item
     * @return A SimpleStringProperty object */
    public final SimpleStringProperty statusProperty() { return status; }
    
    /** Sets the status of the task item
     * @param value the status */
    public final void setStatus(String value) {
        // Any other value, including null, leaves the current label unchanged.
        if ("completed".equals(value)) {
            status.set("Completed");
        } else if ("needsAction".equals(value)) {
            status.set("Incomplete");
        }
    }
    
    /** Return the status of the task item
     * @return String */
    public final String getApiStatus() {
        // Any label other than the two known ones, including the initial "", gives "Unknown".
        if ("Completed".equals(status.get())) {
            return "completed";
        } else if ("Incomplete".equals(status.get())) {
            return "needsAction";
        } else {
            return "Unknown";
        }
    }
    
    /** Sets the due of the task item
     * @param value the due */
    public final void setDue(Long value) { this.due.set(value); }
    
    /** Return the due of the task item
     * @return A long object */
    public final Long getDue() { return due.get(); }
    
    /** Sets the moved flag of the task item
     * @param value the moved flag */
    public final void setMoved(Boolean value) { this.moved.set(value); }
    
    /** Return the moved flag of the task item
     * @return A boolean object */
    public final Boolean getMoved() { return moved.get(); }
    
    /** Sets the updated flag of the task item
     * @param value the updated flag */
    public final void setChanged(Boolean value) { this.changed.set(value); }
    
    /** Return the updated flag of the task item
     * @return A boolean object */
    public final Boolean getChanged() { return changed.get(); }
    
    /** Sets the list name of the task item
     * @param value the list name */
    public final void setListName(String value) { this.listName.set(value); }
    
    /** Sets the original list name of the task item
     * @param value the original list name */
    public final void setOriginalListName(String value) { this.originalListName = value; }
    
    /** Return the list name of the task item
     * @return String */
    public final String getListName() { return listName.get(); }
    
    /** Return the original list name of the task item
     * @return String */
    public final String getOriginalListName() { return originalListName; }
    
    /** Return the list name property of the task item
     * @return A SimpleStringProperty object */
    public final SimpleStringProperty listNameProperty() { return listName; }
    
    /** Return a CSV representation of the task item
     * @return String */
    public final String toCsv() {
        
        // Each field is quoted, with embedded quotes doubled, e.g. He said "hi" becomes "He said
        // ""hi""". The task id and parent id are written as hash codes. The due is written only when
        // positive. listName, task id and title must not be null here.
        return new StringBuilder()
                                    .append('"').append(listName.get().replaceAll("\"", "\"\"")).append('"').append(',')
                                    .append('"').append(taskId.get().hashCode()).append('"').append(',')
                                    .append('"').append(title.get().replaceAll("\"", "\"\"")).append('"').append(',')
                                    .append('"').append((notes.get() == null) ? "" : notes.get().replaceAll("\"", "\"\"")).append('"').append(',')
                                    .append('"').append(getApiStatus()).append('"').append(',')
                                    .append('"').append(getDue() > 0 ? getDue() : "").append('"').append(',')
                                    .append('"').append(parentId != null ? parentId.hashCode() : "").append('"').toString();
    }
    
    /** Refreshes the task item with the content of its associated Task object */
    public final void refreshFromTask() {
        // Without a task there is nothing to copy from.
        if(task == null) return;
        // A missing API due becomes 0, the "no due date" value.
        setDue((task.getDue() != null) ? task.getDue().getValue() : 0L);
        setTitle(task.getTitle());
        setNotes(task.getNotes());
        parentId = task.getParent();
        // Undoes any move or list name change by restoring the values captured at construction or through
        // setOriginalListId and setOriginalListName.
        listId = originalListId;
        setListName(originalListName);
        // An unrecognized API status keeps the current label.
        setStatus(task.getStatus());
        // Clears the flags so that, after the refresh, isModified only reports placeholders and
        // differences from the task.
        setMoved(false);
        setChanged(false);
        
    }
}
