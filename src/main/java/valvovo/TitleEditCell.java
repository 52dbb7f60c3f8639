/*
 * Edits a task's title in a tree table through a text field kept as the cell graphic, and adds
 * keyboard movement between cells. Enter and focus loss store the text in the row's TaskItem. Tab
 * stores it and then moves selection and focus to the Notes column of the same row, and Escape
 * restores the Task's title. Starting an edit focuses the field and selects its text, so typing
 * replaces the whole title.
 */
package valvovo;

import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import app.alrolor.ui.TasksController;

public final class TitleEditCell extends TreeTableCell<TaskItem, String> {
    
    final TextField textField = new TextField();
    /**
     * Set on Tab and cleared the next time the field loses focus.
     */
    boolean tabPressed = false;

    public TitleEditCell() {
        textField.setMaxWidth(Integer.MAX_VALUE);
        textField.focusedProperty().addListener(new ChangeListener<Boolean>(){
            @Override
            public final void changed(ObservableValue<? extends Boolean> observable,
                Boolean oldValue,
                Boolean newValue) {
                if (!newValue && (getTreeTableRow().getItem() != null)) {
                    getTreeTableRow().getItem().setTitle(textField.getText());
                    if(tabPressed) { tabPressed = false; }
                }
            }
        });        
        
   textField.addEventFilter(KeyEvent.KEY_PRESSED, (KeyEvent event) -> {
        if(event.getCode() == KeyCode.ENTER) {
            getTreeTableRow().getItem().setTitle(textField.getText());
            getTreeTableView().requestFocus();
            TasksController.keepScrollPosition(getTreeTableView());
        } else if(event.getCode() == KeyCode.TAB) {
            tabPressed = true;
            getTreeTableRow().getItem().setTitle(textField.getText());
            // Index of this cell's tree item among the view's currently shown rows, captured now
            // for use by the deferred selection.
            int row = getTreeTableView().getRow(getTreeTableRow().getTreeItem());
            // Move the selection and focus to the Notes column of the same row
            for(TreeTableColumn tc : getTreeTableView().getColumns()) {
                // Columns are matched by header text, so the first column titled exactly "Notes"
                // is used; without such a column, Tab only saves the title.
                if(tc.getText().equals("Notes")) {
                    // Deferred so the selection and focus change happen after the current key
                    // event has been handled.
                    Platform.runLater(() -> {
                        getTreeTableView().getSelectionModel().select(row, tc);
                        getTreeTableView().getFocusModel().focus(row, tc);
                    });
                    // Ends the handler at the first matching column.
                    return;
                }
            }
        } else if(event.getCode() == KeyCode.ESCAPE) {
            // Moving focus first lets the focus listener save the typed text, which the next line
            // then replaces with the API title, or "" for a new task; the item's task must not be
            // null.
            getTreeTableView().requestFocus();
            getTreeTableRow().getItem().setTitle(Objects.toString(getTreeTableRow().getItem().getTask().getTitle(), ""));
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
        
        // Runs after the base edit setup, focusing the field only if it does not already have
        // focus.
        Platform.runLater( () -> {
            if (!textField.isFocused()) {
                    textField.requestFocus();
                    textField.selectAll();
            }
            });
    }

    @Override
    public final void cancelEdit() {
        super.cancelEdit();
    }

    @Override
    protected final void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        
        if (!empty && getTreeTableRow().getItem() != null) {
            // Each check sets both states, so a field hidden or disabled for one row does not stay
            // that way when the cell is reused for another.
            if (getTreeTableRow().getItem().hasNoTaskId()) {
                textField.setVisible(false);
            } else {
                textField.setVisible(true);
            }
                                      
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
