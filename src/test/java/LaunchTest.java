/*
 * Launches on a fresh store and checks that the splash (state 0) is the first thing shown,
 * followed by the four-item main menu (state 1).
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class LaunchTest {

    @Test
    public void launchShowsSplashThenMainMenu() {
        Phone phone = new Phone();
        phone.launch();
        phone.waitFor(() -> Display.getDisplay(phone.midlet).getCurrent() == phone.midlet.gameCanvas, 5000);
        assertEquals(0, phone.state());
        // Allows up to 15 s for the splash to hand over.
        phone.waitFor(() -> phone.state() == 1, 15000);
        assertEquals("开始\n设置\n帮助\n退出\n", phone.screen());
    }
}
