/*
 * Runs the game in a windowless emulator and plays it as a user would. boot builds the emulator
 * around this object's store, launch starts COD, and the key methods post presses through the
 * MIDlet's display access. settle, waitFor and the hold methods keep a test in step with the
 * game's own threads. screen records what one paint draws, and get reads MainCanvas fields of the
 * running canvas by reflection. The same Phone can launch several times, and each launch sees what
 * the earlier ones saved.
 */
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

import static org.junit.Assert.assertTrue;

/**
 * Starts COD as org.microemu.app.Headless does, on a memory record store that outlives a launch,
 * and hands keys to it through the emulator's display.
 */
class Phone {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;

    /**
     * Shared by every boot of this Phone, which is what keeps saved progress across launches.
     */
    final MemoryRecordStoreManager store = new MemoryRecordStoreManager();
    /**
     * Set by launch and null before that, so get, screen and the key methods need a launch first.
     */
    COD midlet;

    /** Wires a fresh emulator to the store, so that record stores open before a MIDlet runs. */
    Common boot() {
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public java.io.InputStream getResourceAsStream(String name) {
                // Resources are loaded through the running MIDlet's class, so names resolve
                // against the class path COD came from.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                // Platform requests are refused.
                return false;
            }
        };
        Common emulator = new Common(context);
        // COD is loaded by the system class loader, so the COD and MainCanvas classes the tests
        // cast to and reflect on are the ones the game runs.
        emulator.initParams(new ArrayList<>(Arrays.asList("--appclassloader", "system", "COD")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        // Set before any MIDlet starts, so a test can open record stores right after boot.
        emulator.setRecordStoreManager(store);
        return emulator;
    }

    void launch() {
        boot().initMIDlet(true);
        // Keeps the MIDlet that initMIDlet made current, for the display and field lookups.
        midlet = (COD) MIDletBridge.getCurrentMIDlet();
    }

    /** Launches and waits out the splash until the main menu takes keys. */
    void launchToMenu() {
        launch();
        // The menu text alone is not enough: keys are sent only once inputEnabled is true as well.
        waitFor(() -> screen().contains("开始") && (Boolean) get("inputEnabled"), 15000);
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** A short press: down for two game steps, then up. */
    void press(int key) {
        hold(key, 120);
    }

    void hold(int key, long millis) {
        display().keyPressed(key);
        // Settling after the press starts the hold time only once the key has been handled.
        // Settling after the release lets the next step see its effect.
        settle();
        sleep(millis);
        display().keyReleased(key);
        settle();
    }

    /** Holds a key down until the condition holds. */
    void holdUntil(int key, BooleanSupplier condition, long millis) {
        display().keyPressed(key);
        waitFor(condition, millis);
        display().keyReleased(key);
        settle();
    }

    void keys(int... keys) {
        for (int key : keys) {
            press(key);
        }
    }

    /** Waits until the display's event queue has handled every key posted so far. */
    void settle() {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs the count-down after the events already queued, so an opened latch
        // means those keys were handled. Five seconds without it fails the test.
        Display.getDisplay(midlet).callSerially(done::countDown);
        try {
            assertTrue("event queue stuck", done.await(5, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Every string the canvas draws in one paint, a line each; nothing else is drawn. */
    String screen() {
        StringBuilder text = new StringBuilder();
        // A Graphics whose drawString records each string as a line while the other listed calls
        // do nothing. paint runs directly on the test thread.
        midlet.gameCanvas.paint(new Graphics() {
            public void drawString(String string, int x, int y, int anchor) {
                text.append(string).append('\n');
            }

            public void drawImage(Image image, int x, int y, int anchor) {
            }

            public void drawRect(int x, int y, int width, int height) {
            }

            public void fillRect(int x, int y, int width, int height) {
            }

            public void setClip(int x, int y, int width, int height) {
            }

            public void setColor(int rgb) {
            }

            public void setFont(Font font) {
            }
        });
        return text.toString();
    }

    /** The lines of the text screen shown, as setText wrapped them. */
    String text() {
        return String.join("\n", (String[]) get("menuItems"));
    }

    Object get(String name) {
        try {
            // Fields are looked up by name on MainCanvas and opened with setAccessible, so a
            // missing or renamed field shows up as an AssertionError.
            Field field = MainCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(midlet.gameCanvas);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    short state() {
        return (Short) get("screenState");
    }

    void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            try {
                // The condition is tried before the deadline is checked, so it gets one try even
                // when millis is 0.
                if (condition.getAsBoolean()) {
                    return;
                }
            } catch (RuntimeException e) {
                // the game thread may be between two screens
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
