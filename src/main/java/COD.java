/*
 * Shows a single MainCanvas only after TrialOnLaunches reports the trial as not expired; a static
 * flag limits that check to the first successful start of the session.
 */
import com.fourthpass.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class COD extends MIDlet {
    /**
     * Static, so it persists across pause and resume; it is set only after a check returns false.
     */
    private static boolean isMasTrialStarted = false;
    Display display = null;
    MainCanvas gameCanvas;

    public COD() {
        display = Display.getDisplay(this);
        gameCanvas = null;
    }

    protected void startApp() throws MIDletStateChangeException {
        // The trial check only runs on the first start of this session
        if (!COD.isMasTrialStarted) {
            boolean expiredMas = TrialOnLaunches.expirationOnLaunches(this);
            // Returns without setting the flag, so the next startApp checks again and no canvas is
            // shown.
            if (expiredMas) {
                return;
            }
            COD.isMasTrialStarted = true;
            TrialOnLaunches.setIsCheckedExpiration();
        }

        startGameCanvas();
    }

    @Override
    public void destroyApp(boolean unconditional) {
    }

    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }

    @Override
    public void pauseApp() {
        // An expired trial leaves no canvas to pause.
        if (gameCanvas != null) {
            gameCanvas.notifyPausedExit();
        }
    }

    public void startGameCanvas() throws MIDletStateChangeException {
        // Reuses the existing canvas on resume, so its state is kept.
        if (gameCanvas == null) {
            gameCanvas = new MainCanvas(this);
        }
        gameCanvas.repaint();
        display.setCurrent(gameCanvas);
    }
}
