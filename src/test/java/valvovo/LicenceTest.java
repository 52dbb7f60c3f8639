/*
 * Checks the licence notice at start and the Licence Details dialog, through the same preferences
 * node the program reads. The first test stores details that the check does not accept, starts a
 * fresh program and follows the countdown until OK unblocks the window. The second test checks
 * when Unlock is enabled, that Unlock stores both fields and that Cancel stores nothing.
 */
package valvovo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.prefs.Preferences;

import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.input.KeyCode;

import org.junit.jupiter.api.Test;
import org.testfx.api.FxToolkit;

class LicenceTest extends ProgramTest {

    /**
     * Same node as ValvoVo's prefs, so the values put here are what isLicensed reads; preferences
     * persist between runs.
     */
    final Preferences prefs = Preferences.userNodeForPackage(ValvoVo.class);

    @Test
    void refusedDetailsShowTheCountingNoticeBeforeTheWindow() throws Exception {
        prefs.put("email", "me@example.com");
        prefs.put("invoice", "INV-1");
        // Closes the stages already open, so the new program's start runs the licence check with
        // the stored details.
        FxToolkit.cleanupStages();
        DialogPane notice = launch(new ValvoVo());
        Node ok = notice.lookupButton(ButtonType.OK);
        assertTrue(ok.isDisabled());
        // The header counts down each second from 5; at 2 Seconds, OK must still be disabled.
        waitFor(() -> "Please Wait 2 Seconds...".equals(notice.getHeaderText()) ? notice : null);
        assertTrue(ok.isDisabled());
        // OK is enabled only when the countdown finishes, together with the closing header.
        waitFor(() -> ok.isDisabled() ? null : ok);
        assertEquals("You May Now Click OK to Continue.", notice.getHeaderText());
        // start is still blocked in showAndWait, so the main window has not been shown yet.
        assertFalse(app.getStage().isShowing());
        clickOn(ok);
        waitFor(() -> app.getStage().isShowing() ? app : null);
    }

    @Test
    void licenceDetailsUnlockStoresBothFieldsAndCancelStoresNothing() {
        menu("Options", "Licence Details");
        DialogPane dialog = waitFor(() -> dialog("Please fill in"));
        Node unlock = dialog.lookupButton(dialog.getButtonTypes().get(0));
        List<Node> fields = List.copyOf(dialog.lookupAll(".text-field"));
        assertTrue(unlock.isDisabled());
        // Clearing the email field leaves it empty; Unlock must stay disabled while either field
        // is empty.
        retype(fields.get(0), "");
        type(KeyCode.DELETE);
        assertTrue(unlock.isDisabled());
        write("me@example.com");
        retype(fields.get(1), "INV-7");
        // Both fields filled enables Unlock.
        assertFalse(unlock.isDisabled());
        clickOn(unlock);
        // Unlock is followed by a confirmation with an empty header.
        clickOn(waitFor(() -> dialog("")).lookupButton(ButtonType.OK));
        assertEquals("me@example.com", prefs.get("email", ""));
        assertEquals("INV-7", prefs.get("invoice", ""));

        menu("Options", "Licence Details");
        DialogPane again = waitFor(() -> dialog("Please fill in"));
        retype(again.lookup(".text-field"), "x");
        // Cancel discards the typed x, so the stored email is unchanged.
        clickOn(again.lookupButton(ButtonType.CANCEL));
        assertEquals("me@example.com", prefs.get("email", ""));
    }
}
