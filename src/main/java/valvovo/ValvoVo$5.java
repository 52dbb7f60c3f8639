/*
 * Updates an alert's header on each call, counting down from the given number of seconds.
 */
package valvovo;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Alert;

final class ValvoVo$5 implements EventHandler<ActionEvent> {

    private int remainingSeconds;
    private int seconds;
    private ValvoVo toolkit;
    private Alert alert;

    ValvoVo$5(ValvoVo valvoVo, int pCountdownSeconds, Alert aAlert) {
        toolkit = valvoVo;
        seconds = pCountdownSeconds;
        alert = aAlert;
        remainingSeconds = seconds;
    }

    @Override
    public final void handle(ActionEvent event) {
        // The prefix decrement runs before the plural check. Starting from 3, calls show "Please
        // Wait 2 Seconds...", then "1 Second...", then the ready message; a start of 1 or less
        // shows the ready message at once.
        if (remainingSeconds > 1) {
            alert.setHeaderText("Please Wait " + --remainingSeconds + " Second" + ((remainingSeconds == 1) ? "..." : "s..."));
        } else {
            alert.setHeaderText("You May Now Click OK to Continue.");
        }
    }
}
