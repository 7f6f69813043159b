/*
 * Drives the screens around the missions with soft and arrow keys through Phone, and reads
 * MainCanvas state back by field name: screenState 1 is the main menu, 3 help, 4 settings, 6 the
 * stage list and 7 a mission description. Progress lives in record 1 of the memory store cod,
 * which holds the highest open stage, the difficulty and one four-byte best time per open stage. A
 * test that seeds that record has to boot the emulator before launching. A second launch inside
 * one test reads what the first one wrote.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import com.fourthpass.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The screens around the missions, run from the main menu. */
public class MenuTest {
    private final Phone phone = new Phone();

    /** A save as an earlier session leaves it: stages 0–2 unlocked, 34.5 s best on stage 1. */
    private void saveTwoStagesWon() throws Exception {
        phone.boot();
        // Byte 0 is maxStage 2 and byte 1 the difficulty (1 shows 难度: 高). After that comes one
        // big-endian int per open stage, in tenths of a second: bytes 6–9 give 1×256+89 = 345,
        // shown as 34.5.
        byte[] record = {2, 1, 0, 0, 0, 0, 0, 0, 1, 89, 0, 0, 0, 0};
        // Created here because the store is still empty after boot, and added before launch so the
        // game finds it when it starts.
        RecordStore.openRecordStore("cod", true).addRecord(record, 0, record.length);
    }

    private byte[] savedRecord() throws Exception {
        return phone.store.openRecordStore("cod", false).getRecord(1);
    }

    private short selected() {
        return (Short) phone.get("selectedItem");
    }

    @Test
    public void settingsToggleDifficultyAndResetAfterConfirming() throws Exception {
        saveTwoStagesWon();
        phone.launchToMenu();
        // The second main-menu item opens settings.
        phone.keys(Phone.DOWN, Phone.LEFT_SOFT);
        assertEquals("设置\n选择\n返回\n难度: 高\n重新安排\n", phone.screen());
        phone.press(Phone.LEFT_SOFT);
        assertTrue(phone.screen().contains("难度: 低"));
        // The toggle reaches the store at once, before settings is left.
        assertEquals(0, savedRecord()[1]);

        phone.keys(Phone.DOWN, Phone.LEFT_SOFT);
        assertEquals("重新安排\n是否确定？\n确定\n返回\n", phone.screen());
        // Right soft confirms; the screen goes back to settings (state 4), and maxStage still
        // reads 2 at this point.
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(4, phone.state());
        assertEquals(2, (byte) (Byte) phone.get("maxStage"));

        phone.keys(Phone.LEFT_SOFT, Phone.LEFT_SOFT);
        assertEquals(1, phone.state());
        // Once settings is left the record has shrunk to six bytes: maxStage 0, difficulty 0 and a
        // single zero best time for stage 0.
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 0}, savedRecord());
        assertEquals(0, ((int[]) phone.get("bestTimes"))[1]);

        phone.keys(Phone.DOWN, Phone.LEFT_SOFT, Phone.RIGHT_SOFT);
        assertEquals(1, phone.state());
        assertEquals(2, selected());
    }

    @Test
    public void helpTopicsOpenScrollAndReturn() {
        phone.launchToMenu();
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.LEFT_SOFT);
        assertEquals(3, phone.state());
        assertArrayEquals(GameText.menuTitles, (String[]) phone.get("menuItems"));
        // Opens topic index 2.
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.LEFT_SOFT);
        assertTrue(phone.screen().startsWith(GameText.menuTitles[2] + "\n返回\n"));
        // Joining the shown lines gives the topic text with only its ~ markers removed, so
        // wrapping neither loses nor adds a character.
        assertEquals(GameText.storyTexts[2].replace("~", ""), phone.text().replace("\n", ""));
        String top = phone.screen();
        phone.press(Phone.DOWN);
        // A single down press sets listTopIndex to 2 and changes what is painted.
        assertEquals(2, (short) (Short) phone.get("listTopIndex"));
        assertTrue(!top.equals(phone.screen()));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, phone.state());
        assertEquals(3, selected());

        // 1 9 3 9 on the list unlocks every stage.
        phone.keys(49, 57, 51, 57);
        // Goes back to the main menu; two ups and left soft then open the stage list, which now
        // has nine entries.
        phone.keys(Phone.RIGHT_SOFT, Phone.UP, Phone.UP, Phone.LEFT_SOFT);
        assertEquals(6, phone.state());
        assertEquals(9, ((String[]) phone.get("menuItems")).length);
    }

    @Test
    public void wrappingALineWithNoSpaceKeepsEveryCharacter() throws Exception {
        phone.launchToMenu();
        // With the markers and spaces removed the string has no break points, so setText must
        // split it by width alone.
        String unbroken = GameText.storyTexts[1].replace("~", "").replace(" ", "");
        // setText is private, so it is called by reflection on the live canvas.
        Method setText = MainCanvas.class.getDeclaredMethod("setText", String.class);
        setText.setAccessible(true);
        setText.invoke(phone.midlet.gameCanvas, unbroken);
        assertTrue(((String[]) phone.get("menuItems")).length > 1);
        assertEquals(unbroken, phone.text().replace("\n", ""));
    }

    @Test
    public void stageListShowsUnlockedMissionsNewestFirst() throws Exception {
        saveTwoStagesWon();
        phone.launchToMenu();
        phone.press(Phone.LEFT_SOFT);
        // With maxStage 2 the list holds stages 2, 1 and 0, newest on top.
        assertArrayEquals(new String[]{GameText.missionNames[2], GameText.missionNames[1], GameText.missionNames[0]},
                (String[]) phone.get("menuItems"));
        phone.keys(Phone.DOWN, Phone.LEFT_SOFT);
        assertEquals(7, phone.state());
        assertTrue(phone.screen().startsWith(GameText.missionNames[1]));
        // The 345 tenths seeded in the record show up as 34.5 at the end of stage 1's description.
        assertTrue(phone.text().endsWith("最好的时间: 34.5"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(6, phone.state());
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.LEFT_SOFT);
        assertEquals(GameText.missionDescriptions[0].replace("~", ""), phone.text().replace("\n", ""));
    }

    @Test
    public void settingsAndUnlocksAreReadBackOnTheNextLaunch() {
        phone.launchToMenu();
        // Opens help, enters the unlock code 1 9 3 9, then goes back to the main menu.
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.LEFT_SOFT, 49, 57, 51, 57, Phone.RIGHT_SOFT);
        // Up and left soft open settings, and the second left soft switches to easy.
        phone.keys(Phone.UP, Phone.LEFT_SOFT, Phone.LEFT_SOFT);
        assertTrue(phone.screen().contains("难度: 低"));

        // Relaunching on the same Phone keeps its memory store, so the easy setting and the
        // nine-entry stage list must both come back from the saved record.
        phone.launchToMenu();
        phone.keys(Phone.DOWN, Phone.LEFT_SOFT);
        assertTrue(phone.screen().contains("难度: 低"));
        phone.keys(Phone.RIGHT_SOFT, Phone.UP, Phone.LEFT_SOFT);
        assertEquals(9, ((String[]) phone.get("menuItems")).length);
    }

    @Test
    public void exitShowsTheFarewellThenEndsTheMidlet() {
        phone.launchToMenu();
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.LEFT_SOFT);
        assertEquals("退出\n感谢您使用！ \n再见！\n", phone.screen());
        // Only the key-down is sent, because press would follow with a release and a settle on a
        // MIDlet that is shutting down. The test instead polls until the emulator drops the
        // MIDlet's context.
        phone.display().keyPressed(Phone.LEFT_SOFT);
        phone.waitFor(() -> MIDletBridge.getMIDletContext(phone.midlet) == null, 3000);
    }

    @Test
    public void resumeAfterPauseBringsBackTheSameCanvasWithoutATrialCheck() throws Exception {
        phone.launchToMenu();
        MainCanvas canvas = phone.midlet.gameCanvas;
        phone.keys(Phone.DOWN, Phone.LEFT_SOFT);
        // The pause happens while the settings screen is current.
        MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
        // Used up now, yet the resume does not check again.
        for (int launch = 0; launch < 10; launch++) {
            TrialOnLaunches.setIsCheckedExpiration();
        }
        MIDletBridge.getMIDletAccess(phone.midlet).startApp();
        // startApp after pauseApp keeps the existing canvas rather than building a new one, and
        // settings (state 4) comes back as the current screen.
        assertSame(canvas, phone.midlet.gameCanvas);
        phone.waitFor(() -> Display.getDisplay(phone.midlet).getCurrent() == canvas, 3000);
        assertEquals(4, phone.state());
    }
}
