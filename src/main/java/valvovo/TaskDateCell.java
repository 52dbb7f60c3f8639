package valvovo;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.TimeZone;

import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TreeTableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.util.StringConverter;

/**
 * Due-date cell with an always-shown DatePicker. The due value is epoch milliseconds, and 0 or
 * less means no date.
 */
public final class TaskDateCell extends TreeTableCell<TaskItem, Long> {

    private ObservableList<TaskItem> items;
    private DatePicker datePicker;

    public TaskDateCell(ObservableList<TaskItem> items) {
        super();
        this.items = items;
        if (datePicker == null) {
            datePicker = new DatePicker();
            datePicker.setPromptText("dd/mm/yyyy");
            datePicker.setEditable(true);

            //Convert user input to verify proper date format
            datePicker.setConverter(new StringConverter<LocalDate>() {
                // Input must match dd/MM/yyyy exactly. A single-digit day or month makes parse
                // throw DateTimeParseException, and blank text maps to no date.
                private DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy");

                @Override
                public LocalDate fromString(String string) {
                    if (string != null && !string.isEmpty()) {
                        return LocalDate.parse(string, formatter);
                    } else {
                        return null;
                    }
                }

                @Override
                public String toString(LocalDate date) {
                    if (date != null) {
                        return formatter.format(date);
                    } else {
                        return "";
                    }
                }
            });

            //Incase onAction event fails to fire (ie. onFocusLost) we ensure the date always saved.
            datePicker.getEditor().focusedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
                // On focus loss, a synthetic ENTER is fired at the editor so the typed text is
                // committed to the picker value before it is read below.
                if (!newValue) {
                    //Field has lost focus so handle as if enter pressed...
                    datePicker.getEditor().fireEvent(new KeyEvent(datePicker.getEditor(), datePicker.getEditor(), KeyEvent.KEY_PRESSED, null, null, KeyCode.ENTER, false, false, false, false));
                    // The Calendar is cleared to midnight UTC and only its day, month and year are
                    // set, so the stored due value is a date as the Tasks API gives it.
                    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    cal.clear();
                    LocalDate dpValue = datePicker.getValue();
                    TaskItem task = getTreeTableRow().getItem();
                    // Deleted tasks and rows without an item are not updated, and the cell is
                    // cleared instead.
                    if (task != null && !task.isDeleted()) {
                        if (dpValue == null) {
                            // A cleared picker stores 0, the same value updateItem treats as no
                            // due date.
                            task.setDue(0L);
                            return;
                        } else {
                            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
                            format.setTimeZone(cal.getTimeZone());
                            cal.set(Calendar.DAY_OF_MONTH, dpValue.getDayOfMonth());
                            // Calendar months start at 0 and LocalDate months at 1, so March is 3
                            // in LocalDate and 2 in Calendar.
                            cal.set(Calendar.MONTH, dpValue.getMonthValue() - 1);
                            cal.set(Calendar.YEAR, dpValue.getYear());
                            setText(format.format(cal.getTime()));
                            setGraphic(datePicker);
                            task.setDue(cal.getTime().getTime());
                        }
                    } else {
                        setText(null);
                        setGraphic(null);
                    }
                }
            });
            setAlignment(Pos.CENTER);
        }
        setGraphic(datePicker);
        setText(null);
        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
    }

    @Override
    public final void startEdit() {
        super.startEdit();
    }

    @Override
    public final void cancelEdit() {
        super.cancelEdit();
        // The picker stays shown after an edit ends, as the constructor set it.
        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
    }

    /**
     *
     * @return DatePicker field
     */
    public final DatePicker getDatePicker() {
        return datePicker;
    }

    @Override
    public final void commitEdit(Long object) {


    }

    @Override
    public final void updateItem(Long item, boolean empty) {
        super.updateItem(item, empty);
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        // Due values are dates at midnight UTC, so they are shown as UTC days.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        TaskItem thisItem = getTreeTableRow().getItem();
        if (!empty && thisItem != null) {
            datePicker.setVisible(true);
            // The picker is disabled for tasks with no task id or deleted tasks, and further down
            // also for moved tasks.
            if (thisItem.hasNoTaskId() || thisItem.isDeleted()) {
                datePicker.setDisable(true);
            } else {
                datePicker.setDisable(false);
            }

            // A null or non-positive due value means no date. Tasks without a task id then show
            // nothing at all.
            if (thisItem.getDue() == null || thisItem.getDue() <= 0) {
                if (!thisItem.hasNoTaskId()) {
                    datePicker.setValue(null);
                    setText(null);
                    setGraphic(datePicker);
                    datePicker.setEditable(true);
                } else {
                    setText(null);
                    setGraphic(null);
                    datePicker.setEditable(false);
                }
            } else {
                // The due value is formatted to text and parsed back, e.g. "07/03/yyyy" gives day
                // 7 and month 3.
                setDatepickerDate(format.format(thisItem.getDue()));
                setText(format.format(thisItem.getDue()));
                setGraphic(datePicker);
                datePicker.setEditable(true);
            }
            if (thisItem.getMoved()) {
                datePicker.setDisable(true);
            }
        } else {
            setText(null);
            setGraphic(null);
        }
    }

    /**
     * Expects dd/MM/yyyy: the day is taken from characters 0–1, the month from 3–4, and the year
     * from 6 to the end.
     */
    void setDatepickerDate(String dueDate) {
        int day = 0, month = 0, year = 0;
        try {
            day = Integer.parseInt(dueDate.substring(0, 2));
            month = Integer.parseInt(dueDate.substring(3, 5));
            year = Integer.parseInt(dueDate.substring(6, dueDate.length()));
        } catch (NumberFormatException e) {
            System.out.println("setDatepickerDate / unexpected error " + e);
        }
        LocalDate date = LocalDate.of(year, month, day);
        datePicker.setValue(date);
    }
}
