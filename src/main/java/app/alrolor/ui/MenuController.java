/*
 * Wires the application's menu items to actions on a ValvoVo instance, and runs the
 * licence-details dialog itself. JavaFX calls initialize after injecting the @FXML items; it loads
 * the preferences node and, on macOS, moves the menu bar into the system bar. bindActions must be
 * called after that with the ValvoVo instance, because every handler calls through the captured
 * toolkit and the licence handler needs the preferences node set by initialize. Most handlers
 * forward to one toolkit method and log checked exceptions. The help items open a browser on a new
 * thread, and the lock-columns item mirrors the stored lockcolumns preference.
 */
package app.alrolor.ui;

import valvovo.ValvoVo;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.util.Pair;

public class MenuController implements Initializable {

    /**
     * Preferences node for the ValvoVo class's package; the licence dialog reads and writes its
     * email and invoice entries.
     */
    private Preferences preferences;
    /**
     * Set by bindActions; the handler lambdas use the parameter they capture, so this field is
     * only a stored copy.
     */
    private ValvoVo toolkit;
    @FXML private MenuBar menuBar;
    @FXML private MenuItem exitMain;

    @FXML
    private MenuItem setToDeleteSelected;

    @FXML
    private MenuItem setToUndeleteSelected;

    @FXML
    private MenuItem renameListMI;

    @FXML
    private MenuItem deleteListMI;

    @FXML
    private MenuItem newTaskListMI;

    @FXML
    private MenuItem disconnectBtn;

    @FXML
    private MenuItem licenceDetailsBtn;

    @FXML
    private MenuItem undoChangesBtn;

    @FXML
    private MenuItem importMI;

    @FXML
    private MenuItem exportMI;

    @FXML
    private MenuItem selectNoneMI;

    @FXML
    private MenuItem selectAllMI;

    @FXML
    private MenuItem setCompletedMI;

    @FXML
    private MenuItem setIncompleteMI;

    @FXML
    private MenuItem expandAllMI;

    @FXML
    private MenuItem collapseAllMI;

    @FXML
    private MenuItem fontBiggerMI;

    @FXML
    private MenuItem fontSmallerMI;

    @FXML
    private MenuItem resetViewMI;

    @FXML
    private MenuItem newTaskMI;

    @FXML
    private MenuItem reloadTasksMI;

    @FXML
    private MenuItem syncToGoogleMI;

    /**
     * Its tick is made to match the stored lockcolumns preference when actions are bound and after
     * every toggle.
     */
    @FXML
    private CheckMenuItem lockColumnsMI;

    @FXML
    private MenuItem onlineHelp;

    @FXML
    private MenuItem updateMI;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        //License dialog preference storage
        preferences = Preferences.userNodeForPackage(ValvoVo.class);

        //Use the system menu bar on OSX, remove existing quit option.
        String os = System.getProperty("os.name");
        // os.name may be absent, hence the null check; a value such as "Mac OS X" matches the
        // prefix.
        if (os != null && os.startsWith("Mac")) {
            menuBar.useSystemMenuBarProperty().set(true);
            // The system menu bar on macOS has its own quit entry, so the in-window exit item is
            // hidden to avoid showing it twice.
            exitMain.setVisible(false);
        }
    }

    /**
     * Binds event actions to (menu) items.
     *
     * @param toolkit Reference to Main class instance
     */
    public final void bindActions(ValvoVo toolkit) {

        // Kept for later use; the lambdas below capture the parameter directly.
        this.toolkit = toolkit;

        //Tasklist Menu
        //------------------------------------------------

        //Start of the "set tasks to be deleted" feature
        setToDeleteSelected.setOnAction((ActionEvent event) -> {
            try {
                toolkit.setSelectedToDelete();
            } catch (IOException ex) {
                // Failures are only logged at SEVERE with a null message, and the action does
                // nothing further.
                Logger.getLogger(MenuController.class.getName()).log(Level.SEVERE, null, ex);
            }
        });

        //Start of the "set tasks to be undeleted" feature
        setToUndeleteSelected.setOnAction((ActionEvent event) -> {
            try {
                toolkit.setSelectedToUndelete();
            } catch (IOException ex) {
                Logger.getLogger(MenuController.class.getName()).log(Level.SEVERE, null, ex);
            }
        });

        //Start of the "rename selected" feature
        renameListMI.setOnAction((ActionEvent event) -> {
            toolkit.renameList();
        });

        //Start of the "delete selected" feature
        deleteListMI.setOnAction((ActionEvent event) -> {
            toolkit.deleteList();
        });

        //Start of the "create new tasklist" feature
        newTaskListMI.setOnAction((ActionEvent event) -> {
            toolkit.newTaskList();
        });

        //Start of the "exit" feature
        exitMain.setOnAction((ActionEvent event) -> {
            toolkit.getStage().close();
        });
        //------------------------------------------------

        //Options Menu
        //------------------------------------------------
        //Start of the "Licence Details" feature
        licenceDetailsBtn.setOnAction((ActionEvent event) -> {
            // The empty-string default means a missing entry reads as "", and the fields below
            // then fall back to fixed text.
            String emailAddress = preferences.get("email", "");
            String invoiceNo = preferences.get("invoice", "");

            Dialog<Pair<String, String>> dialog = new Dialog<>();
            dialog.setTitle("Unlock AlroLor Toolkit");
            dialog.setHeaderText("Please fill in your registered email address and invoice number");

            ButtonType unlockButtonType = new ButtonType("Unlock", ButtonBar.ButtonData.OK_DONE);
            dialog.getDialogPane().getButtonTypes().addAll(unlockButtonType, ButtonType.CANCEL);

            GridPane grid = new GridPane();
            grid.setHgap(10);
            grid.setVgap(10);
            grid.setPadding(new Insets(20, 20, 10, 10));

            TextField rEmailAddress = new TextField();
            // With no saved email the field gets the literal text "Registered Email", which is
            // real text and not a prompt, so the listeners count it as non-blank.
            if (emailAddress.equals("")) {
                rEmailAddress.setText("Registered Email");
            } else {
                rEmailAddress.setText(emailAddress);
            }
            rEmailAddress.setPrefWidth(300);
            PasswordField rInvoiceNo = new PasswordField();
            if (invoiceNo.equals("")) {
                // Same fallback for the invoice; the PasswordField masks whatever is set, whether
                // it is a saved value or the fallback text.
                rInvoiceNo.setText("Invoice");
            } else {
                rInvoiceNo.setText(invoiceNo);
            }
            rInvoiceNo.setPrefWidth(300);

            grid.add(new Label("Email:"), 0, 0);
            grid.add(rEmailAddress, 1, 0);
            grid.add(new Label("Invoice:"), 0, 1);
            grid.add(rInvoiceNo, 1, 1);
            Node unlockButton = dialog.getDialogPane().lookupButton(unlockButtonType);
            // The Unlock button starts disabled whatever the prefilled values are, and only the
            // listeners below re-enable it. The user must edit a field at least once, leaving both
            // non-blank, before Unlock can be pressed.
            unlockButton.setDisable(true);
            rEmailAddress.textProperty().addListener((observable, oldValue, newValue) -> {
                // Emptiness is tested after trimming: with email "   " and invoice "123" the
                // button stays disabled, because "   ".trim() is empty.
                unlockButton.setDisable(newValue.trim().isEmpty() || rInvoiceNo.textProperty().get().trim().isEmpty());
            });
            rInvoiceNo.textProperty().addListener((observable, oldValue, newValue) -> {
                unlockButton.setDisable(newValue.trim().isEmpty() || rEmailAddress.textProperty().get().trim().isEmpty());
            });

            dialog.getDialogPane().setContent(grid);

            dialog.setResultConverter(dialogButton -> {
                // Only the Unlock button yields a value. Cancel or closing the dialog returns
                // null, which showAndWait turns into an empty Optional, so nothing is saved.
                if (dialogButton == unlockButtonType) {
                    return new Pair<String, String>(rEmailAddress.getText(), rInvoiceNo.getText());
                }
                return null;
            });

            Optional<Pair<String, String>> result = dialog.showAndWait();
            result.ifPresent(usernamePassword -> {
                // The pair's key is the email and its value is the invoice; both are stored as
                // typed, without trimming.
                preferences.put("email", usernamePassword.getKey());
                preferences.put("invoice", usernamePassword.getValue());

                Alert formAlert = new Alert(Alert.AlertType.INFORMATION);
                formAlert.setTitle("Licence Details Saved");
                formAlert.setHeaderText(null);
                // The saved details are not applied here; the message asks for a restart instead.
                formAlert.setContentText("Please Restart AlroLor Toolkit");

                formAlert.showAndWait();
            });
        });

        //Start of the "undo changes" feature
        undoChangesBtn.setOnAction((ActionEvent event) -> {
            toolkit.undoChanges();
        });
        //------------------------------------------------

        //Task Menu
        //------------------------------------------------

        //Start of the "import" feature
        importMI.setOnAction((ActionEvent event) -> {
            toolkit.importTasks();
        });

        //Start of the "export" feature
        exportMI.setOnAction((ActionEvent event) -> {
            toolkit.exportTasks();
        });

        selectAllMI.setOnAction((ActionEvent event) -> {
            toolkit.selectAll();
        });

        selectNoneMI.setOnAction((ActionEvent event) -> {
            toolkit.selectNone();
        });

        setIncompleteMI.setOnAction((ActionEvent event) -> {
            toolkit.setIncomplete();
        });

        setCompletedMI.setOnAction((ActionEvent event) -> {
            toolkit.setCompleted();
        });
        //------------------------------------------------

        //View Menu
        //------------------------------------------------
        expandAllMI.setOnAction((ActionEvent event) -> {
            toolkit.expandAll();
        });

        collapseAllMI.setOnAction((ActionEvent event) -> {
            toolkit.collapseAll();
        });

        fontBiggerMI.setOnAction((ActionEvent event) -> {
            toolkit.fontBigger();
        });

        fontSmallerMI.setOnAction((ActionEvent event) -> {
            toolkit.fontSmaller();
        });

        resetViewMI.setOnAction((ActionEvent event) -> {
            toolkit.resetView();
            // The lock item is only unticked here; this handler neither calls toggleLockColumns
            // nor writes lockcolumns itself.
            lockColumnsMI.setSelected(false);
        });
        //------------------------------------------------

        //Help Menu
        //------------------------------------------------
       // The browser is opened on its own thread: Desktop.browse called on the JavaFX thread can
       // block for good on some Linux desktops.
       onlineHelp.setOnAction((ActionEvent event) -> new Thread(() -> {
            try {
                // toURI can throw URISyntaxException and browse can throw IOException; both are
                // swallowed, so a failure is silent. Desktop.getDesktop throws unchecked
                // exceptions where browsing is unsupported, and those are not caught, so they end
                // only this helper thread.
                Desktop.getDesktop().browse(new URL("https://www.vendor.example/contact").toURI());
            } catch (URISyntaxException | IOException ex) {
                //It looks like there's a problem
            }
        }).start());

       // Same pattern as the help item: a new thread for each click, with errors ignored.
       updateMI.setOnAction((ActionEvent event) -> new Thread(() -> {
            try {
                Desktop.getDesktop().browse(new URL("https://www.vendor.example/downloads").toURI());
            } catch (URISyntaxException | IOException ex) {
                //It looks like there's a problem
            }
        }).start());
        //------------------------------------------------

        //Lower Button Bar
        //------------------------------------------------
        //Start of the "Add Task" button feature
        newTaskMI.setOnAction((ActionEvent event) -> {
            toolkit.newTask();
        });

        //Start of the "Sync" button feature
        syncToGoogleMI.setOnAction((ActionEvent event) -> {
            toolkit.syncToGoogle();
        });

        //Start of the "Reload" button feature
        reloadTasksMI.setOnAction((ActionEvent event) -> {
            try {
                // reloadTasks may throw either checked exception; both are logged the same way and
                // the menu stays usable.
                toolkit.reloadTasks(); //Reload all tasks
            } catch (GeneralSecurityException ex) {
                Logger.getLogger(MenuController.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(MenuController.class.getName()).log(Level.SEVERE, null, ex);
            }
        });

        lockColumnsMI.setOnAction((ActionEvent event) -> {
            toolkit.toggleLockColumns();
            // The tick is read back from the preference rather than left as the click flipped it,
            // so the item shows whatever toggleLockColumns stored.
            boolean lockColumns = toolkit.prefs.getBoolean("lockcolumns", false);
            lockColumnsMI.setSelected(lockColumns);
        });

        // The initial tick reads the same key with a default of false, so when no value is stored
        // yet the columns show as unlocked.
        boolean lockColumns = toolkit.prefs.getBoolean("lockcolumns", false);
        lockColumnsMI.setSelected(lockColumns);

        disconnectBtn.setOnAction((ActionEvent event) -> {
            try {
                // disconnect is static and is called on the ValvoVo class, not on the bound
                // instance.
                ValvoVo.disconnect();
            } catch (IOException ex) {
                Logger.getLogger(MenuController.class.getName()).log(Level.SEVERE, null, ex);
            }
        });
        //------------------------------------------------
    }
}
