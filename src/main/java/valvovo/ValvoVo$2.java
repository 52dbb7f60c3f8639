/*
 * Handles a window event on the main stage by saving the main controller's column widths. It then
 * stores the stage's width, height and position in the toolkit's preferences so a later start can
 * restore them.
 */
package valvovo;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;

import javafx.event.EventHandler;
import javafx.stage.WindowEvent;

final class ValvoVo$2 implements EventHandler<WindowEvent> {

    private ValvoVo toolkit;

    ValvoVo$2(ValvoVo valvoVo) {
        this.toolkit = valvoVo;
    }

    @Override
    public final void handle(WindowEvent event) {
        toolkit.mainController.saveColumnWidths();

        //Save current screen size, position, etc for next time we open the app
        toolkit.prefs.putDouble("screenwidth", toolkit.stage.getWidth());
        toolkit.prefs.putDouble("screenheight", toolkit.stage.getHeight());
        toolkit.prefs.putDouble("windowx", toolkit.stage.getX());
        toolkit.prefs.putDouble("windowy", toolkit.stage.getY());
        try {
            // flush forces the four values to the backing store now; a failure is only logged, and
            // the handler still returns normally.
            toolkit.prefs.flush();
        } catch (BackingStoreException ex) {
            Logger.getLogger(ValvoVo.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
