/*
 * Edits a task's notes in a tree table through a text field that stays set as the cell's graphic.
 * The typed text is written into the row's TaskItem when the field loses focus or on Enter or Tab,
 * while Escape puts back the notes of the item's Task. updateItem decides for each row whether the
 * field shows and whether it accepts input.
 */
package valvovo;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeTableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import app.alrolor.ui.TasksController;

public final class NotesEditCell extends TreeTableCell<TaskItem, String> {
    
    /**
     * One field per cell, reused as the cell is recycled across rows, so updateItem must reset its
     * text, visibility and disabled state every time.
     */
    final TextField textField = new TextField();

    public NotesEditCell() {
        textField.setMaxWidth(Integer.MAX_VALUE);
        textField.focusedProperty().addListener(new ChangeListener<Boolean>(){
            @Override
            public final void changed(ObservableValue<? extends Boolean> observable,
                Boolean oldValue,
                Boolean newValue) {
                // Acts only when focus is lost, and skips rows that have no item.
                if (!newValue && (getTreeTableRow().getItem() != null)) {
                    getTreeTableRow().getItem().setNotes(textField.getText());
                } 
            }
        });   
        
   textField.addEventFilter(KeyEvent.KEY_PRESSED, (KeyEvent event) -> {
       if(event.getCode() == KeyCode.ENTER || event.getCode() == KeyCode.TAB) {
        getTreeTableRow().getItem().setNotes(textField.getText());
        // Taking focus back to the table also fires the focus listener, which stores the same text
        // a second time.
        getTreeTableView().requestFocus();
        TasksController.keepScrollPosition(getTreeTableView());
        } else if(event.getCode() == KeyCode.ESCAPE) {
            getTreeTableView().requestFocus();
            // Focus moves first, so the listener's save of the typed text is then overwritten by
            // the Task's notes, which may be null.
            getTreeTableRow().getItem().setNotes(getTreeTableRow().getItem().getTask().getNotes());
       }
   });
       
        setGraphic(textField);
    }

    @Override
    public final void startEdit() {
        if (getTreeTableRow() != null)
        {
            if(!getTreeTableRow().isEditable()) {
                return;
            }
        }
        super.startEdit();
    }

    @Override
    public final void cancelEdit() {
        super.cancelEdit();
    }

    @Override
    protected final void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        
        if (!empty && getTreeTableRow().getItem() != null) {
            // Items whose task id is null show no text field.
            if (getTreeTableRow().getItem().hasNoTaskId()) {
                textField.setVisible(false);
            } else {
                textField.setVisible(true);
            }
                                      
            // Moved or deleted items still show their notes but cannot be typed into.
            if (getTreeTableRow().getItem().getMoved() || getTreeTableRow().getItem().isDeleted()) {
                textField.setDisable(true);
            } else {
                textField.setDisable(false);
            }
            
            textField.setText(item);
        } else {
            // Empty rows and rows without an item show no field.
            textField.setVisible(false);
        }
    }
}
