/*
 * Spends the trial's launch allowance through TrialOnLaunches, then launches the MIDlet and checks
 * that neither a game canvas nor a current screen appears.
 */
import static org.junit.Assert.assertNull;

import com.fourthpass.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** A class of its own: it needs a JVM in which COD has not passed the trial check yet. */
public class TrialExpiryTest {

    @Test
    public void launchPastTheAllowanceShowsNoScreen() {
        Phone phone = new Phone();
        phone.boot();
        // Ten calls take the stored count from an empty store to 10, which reaches the allowance,
        // so expirationOnLaunches then answers true.
        for (int launch = 0; launch < 10; launch++) {
            TrialOnLaunches.setIsCheckedExpiration();
        }
        phone.launch();
        Phone.sleep(500);
        assertNull(phone.midlet.gameCanvas);
        assertNull(Display.getDisplay(phone.midlet).getCurrent());
        // The window pauses the MIDlet when it is minimised, with no canvas made.
        MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
    }
}
