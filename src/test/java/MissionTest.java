/*
 * Plays the first mission through Phone. startMission opens it from the main menu, picks the squad
 * and waits for play (screenState 2); after that, keys are held for whole game steps while the
 * tests read MainCanvas fields by name. Units 0–2 are the squad in pick order, with unit 0 leading
 * at first, and units 3–5 are the enemies. Positions are pixels at 16 per tile, so column 5, row
 * 120 is x 80, y 1920. Outside play, state 5 is the in-game menu, 10 the step before a restarted
 * mission, 11 the win screen and 12 the loss screen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The missions as a player runs them from the main menu, on the level in m0.dat: the squad starts
 * at column 5, row 120, the goal flag stands 8 rows up, the pickups lie on the start row to the
 * right, and a door in a wall lies up and to the left.
 */
public class MissionTest {
    private static final int FIRE = -5;
    /**
     * STAR through FOUR are the MIDP key codes for *, #, 0, 5 and 4, which equal their ASCII
     * values.
     */
    private static final int STAR = 42;
    private static final int POUND = 35;
    private static final int ZERO = 48;
    private static final int FIVE = 53;
    private static final int FOUR = 52;

    private final Phone phone = new Phone();

    /** 开始, the mission description, the team pick in the given order, its confirmation. */
    private void startMission(int... kinds) {
        phone.launchToMenu();
        phone.press(Phone.LEFT_SOFT);
        // With only stage 0 open, left soft on 开始 skips the stage list and goes straight to the
        // description (state 7).
        phone.waitFor(() -> phone.state() == 7, 2000);
        assertTrue(phone.screen().startsWith(GameText.missionNames[0]));
        pickTeam(kinds);
    }

    private void pickTeam(int... kinds) {
        // Left soft on the description opens the team pick.
        phone.press(Phone.LEFT_SOFT);
        for (int kind : kinds) {
            // Down moves selectedSquad until it names the wanted kind, and left soft then toggles
            // that kind in or out of the team.
            while ((Byte) phone.get("selectedSquad") != kind) {
                phone.press(Phone.DOWN);
            }
            phone.press(Phone.LEFT_SOFT);
        }
        // Right soft ends the pick, and left soft accepts the confirmation that follows.
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor(() -> phone.state() == 2, 2000);
    }

    /** A key held for three game steps, or until it leaves play. */
    private void tap(int key) {
        int pressed = tick();
        // Counting ticks instead of milliseconds makes the key last three steps however fast the
        // game thread runs. Leaving state 2 ends it early, so a key that opens a menu does not
        // wait out the full limit.
        phone.holdUntil(key, () -> tick() >= pressed + 3 || phone.state() != 2, 2000);
    }

    /** The engineer leads the medic and the soldier, and its charge hurts all three. */
    private void startHurtByACharge() {
        startMission(2, 4, 0);
        tap(STAR);
        // Waits until the blast has brought the engineer down from 3 hp to 1.
        phone.waitFor(() -> hp(0) == 1, 5000);
    }

    private int x(int unit) {
        return ((int[]) phone.get("unitPxX"))[unit];
    }

    private int y(int unit) {
        return ((int[]) phone.get("unitPxY"))[unit];
    }

    private byte hp(int unit) {
        return ((byte[]) phone.get("unitHp"))[unit];
    }

    private int ammo(int member) {
        return ((int[]) phone.get("squadAmmo"))[member];
    }

    private int tick() {
        return (Integer) phone.get("tick");
    }

    private byte leader() {
        return (Byte) phone.get("playerUnit");
    }

    private int tile(int column, int row) {
        // tileMap is indexed row first.
        return ((byte[][]) phone.get("tileMap"))[row][column];
    }

    private byte tileType(int column, int row) {
        return ((byte[]) phone.get("tileType"))[tile(column, row)];
    }

    /** The object slot a pickup or destructible covers, or -1. */
    private byte objectAt(int column, int row) {
        // tileHit is looked up by the cell's tile number, so the answer changes when the cell's
        // tile is replaced, as happens once a pickup is taken.
        return ((byte[]) phone.get("tileHit"))[tile(column, row)];
    }

    private byte objectKind(int slot) {
        return ((byte[]) phone.get("objectKind"))[slot];
    }

    private boolean objectListed(int slot) {
        byte[] next = (byte[]) phone.get("nextObject");
        // Follows nextObject from objectHead until a negative index ends the list.
        for (byte object = (Byte) phone.get("objectHead"); object >= 0; object = next[object]) {
            if (object == slot) {
                return true;
            }
        }
        return false;
    }

    private int shots(int type, int dirFrom, int dirTo) {
        byte[] next = (byte[]) phone.get("shotNext");
        byte[] types = (byte[]) phone.get("shotType");
        byte[] dirs = (byte[]) phone.get("shotDir");
        int count = 0;
        // Walks the live shot list and counts the shots of the given type whose direction lies in
        // the inclusive range.
        for (byte shot = (Byte) phone.get("shotHead"); shot >= 0; shot = next[shot]) {
            if (types[shot] == type && dirs[shot] >= dirFrom && dirs[shot] <= dirTo) {
                ++count;
            }
        }
        return count;
    }

    private boolean onScreen(int unit) {
        int cameraX = (Integer) phone.get("cameraX");
        int cameraY = (Integer) phone.get("cameraY");
        // The view spans 112 px from the camera corner on each axis, and both edges count as
        // inside.
        return y(unit) >= cameraY && y(unit) <= cameraY + 112 && x(unit) >= cameraX && x(unit) <= cameraX + 112;
    }

    private boolean enemyOnScreen() {
        // Units 3–5 are the enemies on this level, since firstEnemy is 3.
        return onScreen(3) || onScreen(4) || onScreen(5);
    }

    /** Up column 4, clear of the flag, until the first enemies come into view. */
    private void walkUpToTheEnemies() {
        // x 64 is column 4, one column left of the start.
        phone.holdUntil(Phone.LEFT, () -> x(0) == 64, 5000);
        phone.holdUntil(Phone.UP, this::enemyOnScreen, 15000);
    }

    @Test
    public void startingAMissionBuildsTheLevelWithThePickedTeam() {
        // Picking kind 1 a second time drops it again.
        startMission(0, 1, 1, 2, 3);
        // The team is soldier 0, engineer 2 and special forces 3, in pick order.
        assertArrayEquals(new byte[]{0, 2, 3}, (byte[]) phone.get("squadKind"));
        // The squad stands at the start entry, the followers one row down on either side.
        assertArrayEquals(new int[]{80, 64, 96}, new int[]{x(0), x(1), x(2)});
        // 1936 is row 121, and 64 and 96 are columns 4 and 6.
        assertArrayEquals(new int[]{1920, 1936, 1936}, new int[]{y(0), y(1), y(2)});
        // Starting hp by kind: soldier 2, engineer 3, special forces 2. Their ammo is 10, 5 and 0.
        assertArrayEquals(new byte[]{2, 3, 2}, new byte[]{hp(0), hp(1), hp(2)});
        assertArrayEquals(new int[]{10, 5, 0}, (int[]) phone.get("squadAmmo"));
        // The three enemies follow the squad in the unit chain, in reverse file order.
        assertEquals(3, (byte) (Byte) phone.get("firstEnemy"));
        // The enemies start at columns 5, 8 and 2, on rows 92, 96 and 96.
        assertArrayEquals(new int[]{80, 128, 32}, new int[]{x(3), x(4), x(5)});
        assertArrayEquals(new int[]{1472, 1536, 1536}, new int[]{y(3), y(4), y(5)});
        // Unit 5 closes the unit chain.
        assertEquals(-1, ((byte[]) phone.get("unitNextList"))[5]);
        // File type codes become tile types; objects retype the cells they cover.
        assertArrayEquals(new byte[]{4, 0, 2, 3, 0, 1, 5, 0},
                new byte[]{tileType(5, 60), tileType(0, 117), tileType(8, 123), tileType(5, 123),
                    tileType(10, 116), tileType(1, 117), tileType(2, 110), tileType(8, 107)});
        // Kind 7 sits at column 5, row 112, eight rows above the start. Kind 5 is the first pickup
        // on the start row, and kind 3 covers column 2 of the door row 117.
        assertEquals(7, objectKind(objectAt(5, 112)));
        assertEquals(5, objectKind(objectAt(7, 120)));
        assertEquals(3, objectKind(objectAt(2, 117)));
    }

    @Test
    public void movementAndFireKeysDriveTheLeaderUntilADoorStopsIt() {
        startMission(0, 1, 2);
        tap(FIRE);
        // One fire tap adds exactly one shot of type 99 with direction 1.
        assertEquals(1, shots(99, 1, 1));
        tap(FIVE);
        // Key 5 fires as well.
        assertTrue(shots(99, 1, 1) >= 1);
        // Key 4 walks the leader left to column 1 along row 120.
        phone.holdUntil(FOUR, () -> x(0) == 16, 5000);
        assertEquals(1920, y(0));
        // The door's row (117) blocks everyone but the special forces.
        phone.holdUntil(Phone.UP, () -> y(0) == 1888, 3000);
        phone.hold(Phone.UP, 500);
        // The leader stops at row 118, just below the door row, and further up presses change
        // nothing.
        assertEquals(1888, y(0));
        assertEquals(16, x(0));
    }

    @Test
    public void poundChangesTheLeaderAndZeroTogglesCover() {
        startMission(0, 1, 2);
        tap(POUND);
        assertEquals(1, leader());
        // Switching the leader sets squadBarUntil[0] to a tick still ahead of the current one.
        assertTrue(((int[]) phone.get("squadBarUntil"))[0] > tick());
        tap(ZERO);
        assertTrue((Boolean) phone.get("coverMode"));
        assertTrue(phone.screen().contains("掩护"));
        tap(ZERO);
        assertFalse((Boolean) phone.get("coverMode"));
        assertTrue(phone.screen().contains("跟随"));
    }

    @Test
    public void rightSoftKeyOpensTheInGameMenu() {
        startMission(0, 1, 2);
        tap(Phone.RIGHT_SOFT);
        assertEquals(5, phone.state());
        // The in-game menu (state 5) lists difficulty, restart and main menu. Left soft toggles
        // the difficulty as in settings, and right soft resumes play with the ticks moving again.
        assertTrue(phone.screen().contains("难度: 高\n重新开始\n主菜单"));
        phone.press(Phone.LEFT_SOFT);
        assertTrue(phone.screen().contains("难度: 低"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, phone.state());
        int resumed = tick();
        phone.waitFor(() -> tick() > resumed + 5, 2000);

        tap(Phone.RIGHT_SOFT);
        phone.keys(Phone.DOWN, Phone.LEFT_SOFT);
        // Restart passes through state 10, and left soft there puts the squad back on row 120 (y
        // 1920).
        phone.waitFor(() -> phone.state() == 10, 2000);
        phone.press(Phone.LEFT_SOFT);
        assertEquals(2, phone.state());
        assertEquals(1920, y(0));

        tap(Phone.RIGHT_SOFT);
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.LEFT_SOFT);
        // The third item goes back to the main menu.
        assertEquals(1, phone.state());
        assertEquals("开始\n设置\n帮助\n退出\n", phone.screen());
    }

    @Test
    public void grenadesWreckAnObject() {
        startMission(0, 1, 2);
        byte slot = objectAt(7, 116);
        // The leader stands on row 120; 48 px is three rows, so the burst lands on row 117, next
        // to this kind 1 object on row 116.
        assertEquals(1, objectKind(slot));
        tap(STAR);
        // A grenade flies 48 px up and bursts beside the object: one of its two points.
        phone.waitFor(() -> ((byte[]) phone.get("objectHp"))[slot] == 1, 2000);
        assertEquals(1, objectKind(slot));
        Phone.sleep(300);
        tap(STAR);
        // The second hit sets the kind to -2 and turns the cell into tile type 4. Two grenades
        // leave 8 of the soldier's 10.
        phone.waitFor(() -> objectKind(slot) == -2, 2000);
        assertEquals(4, tileType(7, 116));
        assertEquals(8, ammo(0));
    }

    @Test
    public void sniperShotHitsAnEnemyInSight() {
        startMission(1, 0, 2);
        walkUpToTheEnemies();
        tap(STAR);
        // One sniper shot spends one of its five rounds.
        assertEquals(4, ammo(0));
        // Negative hp marks a dead unit, and any enemy in view counts as the target.
        assertTrue((onScreen(4) && hp(4) < 0) || (onScreen(5) && hp(5) < 0) || (onScreen(3) && hp(3) < 0));
    }

    @Test
    public void explosivesThatKillTheSquadLoseTheMission() {
        // The engineer leads: hp 3, the sniper 1, the soldier 2.
        startMission(2, 1, 0);
        tap(STAR);
        Phone.sleep(600);
        tap(STAR);
        // The charges wait 38 steps before they burst.
        assertArrayEquals(new byte[]{3, 1, 2}, new byte[]{hp(0), hp(1), hp(2)});
        // Two charges placed together kill the whole squad, and the loss screen (state 12) appears
        // within 10 s.
        phone.waitFor(() -> phone.state() == 12, 10000);
        assertEquals("重新开始\n菜单\n失败！！！\n", phone.screen());

        phone.press(Phone.LEFT_SOFT);
        // Left soft on the loss screen restarts through state 10, with the same team back at full
        // hp.
        phone.waitFor(() -> phone.state() == 10, 2000);
        phone.press(Phone.LEFT_SOFT);
        assertEquals(2, phone.state());
        assertArrayEquals(new byte[]{2, 1, 0}, (byte[]) phone.get("squadKind"));
        assertArrayEquals(new byte[]{3, 1, 2}, new byte[]{hp(0), hp(1), hp(2)});

        tap(STAR);
        Phone.sleep(600);
        tap(STAR);
        phone.waitFor(() -> phone.state() == 12, 10000);
        // Right soft on the loss screen goes to the main menu instead.
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, phone.state());
    }

    @Test
    public void leaderDeathHandsControlToALivingMember() {
        startMission(1, 2, 0);
        // Switches to the engineer to set a charge, then two more # presses cycle 1→2→0 back to
        // the sniper, which is left standing in the blast.
        tap(POUND);
        tap(STAR);
        tap(POUND);
        tap(POUND);
        assertEquals(0, leader());
        phone.waitFor(() -> hp(0) < 0, 5000);
        // When the leader dies, control passes to unit 1, which is still alive.
        assertEquals(1, leader());
        assertTrue(hp(1) >= 0);
        // The sniper leaves the unit chain once its death animation has run.
        phone.waitFor(() -> (Byte) phone.get("firstUnitHead") == 1, 5000);
        assertEquals(2, phone.state());
    }

    @Test
    public void specialForcesMemberPassesADoor() {
        startMission(3, 0, 1);
        phone.holdUntil(Phone.LEFT, () -> x(0) == 16, 5000);
        phone.holdUntil(Phone.UP, () -> y(0) <= 1856, 5000);
        // Entering the door starts the guard; crossing the exit marking ends it.
        assertTrue(ammo(0) > tick());
        phone.holdUntil(Phone.UP, () -> y(0) <= 1744, 5000);
        assertEquals(0, ammo(0));
    }

    @Test
    public void medicHealsTheAllyItBumps() {
        startHurtByACharge();
        // The blast also left the medic at 1 hp.
        assertEquals(1, hp(1));
        tap(POUND);
        assertEquals(1, leader());
        // The medic leads in cover mode: the engineer takes cover under the object up right.
        phone.waitFor(() -> x(0) == 112 && y(0) == 1888, 3000);
        phone.holdUntil(Phone.UP, () -> y(1) == 1888, 3000);
        // Bumping the engineer gives it the medic's own hp.
        phone.holdUntil(Phone.RIGHT, () -> hp(0) == 2, 3000);
        assertEquals(1, hp(1));
    }

    @Test
    public void hurtLeaderTakesHealProtectionAndAmmo() {
        startHurtByACharge();
        // The engineer has spent one of its five charges.
        assertEquals(4, ammo(0));
        byte heal = objectAt(7, 120);
        byte protection = objectAt(8, 120);
        byte refill = objectAt(9, 120);
        // x 144 is column 9, so the leader has passed the heal at column 7, the protection at 8
        // and the refill at 9 on row 120.
        phone.holdUntil(Phone.RIGHT, () -> x(0) >= 144, 5000);
        assertEquals(2, hp(0));
        // The heal brings hp from 1 to 2, the refill brings ammo from 4 to 5, and the protection
        // sets a deadline ahead of tick.
        assertEquals(5, ammo(0));
        assertTrue(((int[]) phone.get("squadProtectedUntil"))[0] > tick());
        // All three pickups leave the object list once taken, and the heal's cell no longer maps
        // to any object.
        assertFalse(objectListed(heal) || objectListed(protection) || objectListed(refill));
        assertEquals(-1, objectAt(7, 120));
    }

    @Test
    public void unneededPickupsStayAndProtectionStopsABlast() {
        startMission(2, 4, 0);
        byte heal = objectAt(7, 120);
        byte refill = objectAt(9, 120);
        phone.holdUntil(Phone.RIGHT, () -> x(0) >= 144, 5000);
        // A full-health engineer with full ammo leaves the heal and the refill on the ground.
        assertTrue(objectListed(heal) && objectListed(refill));
        tap(STAR);
        phone.waitFor(() -> hp(1) < 3 || hp(2) < 2, 5000);
        // The charge hurts a follower, but the engineer took the protection on its way and keeps 3
        // hp.
        assertEquals(3, hp(0));
    }

    @Test
    public void followersDetourAroundAWall() {
        startMission(0, 1, 2);
        phone.holdUntil(Phone.LEFT, () -> x(0) == 64, 5000);
        // A one-element array, so the lambdas can set the flag.
        boolean[] detour = {false};
        // Follower 1 trails one column left of the leader, into the wall at column 3, row 117.
        phone.holdUntil(Phone.UP, () -> {
            // A pathX[0] of 0 or more marks a detour in progress. It is sampled on every poll
            // because it can clear again before the end.
            detour[0] |= ((int[]) phone.get("pathX"))[0] >= 0;
            return y(0) <= 1760;
        }, 8000);
        phone.waitFor(() -> {
            detour[0] |= ((int[]) phone.get("pathX"))[0] >= 0;
            // A y below 1872 means follower 1 has passed row 117.
            return y(1) < 1872;
        }, 5000);
        assertTrue(detour[0]);
    }

    @Test
    public void squadAndEnemiesTradeFire() {
        startMission(0, 1, 2);
        walkUpToTheEnemies();
        boolean[] seen = {false, false, false};
        phone.waitFor(() -> {
            // Enemies stand above the squad, so a shot heading down is theirs.
            seen[0] |= shots(99, 6, 8) > 0;
            // Enemies 4 and 5 have left their start cells at columns 8 and 2 on row 96.
            seen[1] |= x(4) != 128 || y(4) != 1536 || x(5) != 32 || y(5) != 1536;
            // At least one enemy has been killed.
            seen[2] |= hp(3) < 0 || hp(4) < 0 || hp(5) < 0;
            return seen[0] && seen[1] && seen[2];
        }, 10000);
    }

    @Test
    public void reachingTheFlagWinsAndOpensTheNextMission() throws Exception {
        startMission(0, 1, 2);
        // Holding up from the start reaches the flag eight rows above, which opens the win screen
        // (state 11).
        phone.holdUntil(Phone.UP, () -> phone.state() == 11, 8000);
        assertTrue(phone.screen().startsWith(GameText.missionNames[0] + "\n继续\n菜单\n"));
        assertTrue(phone.text().contains("新的时间: "));
        assertEquals(1, (byte) (Byte) phone.get("maxStage"));
        // The unlock is stored at once: maxStage becomes 1, and so does byte 0 of the record.
        assertEquals(1, phone.store.openRecordStore("cod", false).getRecord(1)[0]);
        phone.press(Phone.LEFT_SOFT);
        // Left soft shows the next mission's screen (state 8), headed by stage 1's name.
        assertEquals(8, phone.state());
        assertTrue(phone.screen().startsWith(GameText.missionNames[1] + "\n继续\n菜单\n"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, phone.state());
    }

    @Test
    public void replayingAnOlderStageKeepsTheUnlockAndABetterBestTime() {
        startMission(0, 1, 2);
        phone.holdUntil(Phone.UP, () -> phone.state() == 11, 8000);
        int saved = ((int[]) phone.get("bestTimes"))[0];
        assertTrue(saved > 0);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, phone.state());
        // A best time no run can beat.
        ((int[]) phone.get("bestTimes"))[0] = 1;
        phone.press(Phone.LEFT_SOFT);
        assertEquals(6, phone.state());
        // Two stages are open now, so left soft shows the stage list; down then picks stage 0,
        // listed below stage 1.
        phone.keys(Phone.DOWN, Phone.LEFT_SOFT);
        assertTrue(phone.text().endsWith("最好的时间: 0.1"));
        pickTeam(0, 1, 2);
        phone.holdUntil(Phone.UP, () -> phone.state() == 11, 8000);
        // A slower run shows the plain time label and no new-time text.
        assertTrue(phone.text().contains("时间: ") && !phone.text().contains("新的时间"));
        assertEquals(1, (byte) (Byte) phone.get("maxStage"));

        phone.launchToMenu();
        // A fresh launch rereads the record. maxStage stays 1, and stage 0's best is still the
        // first run's, because the 1 was set in memory only and the slower run saved nothing.
        assertEquals(1, (byte) (Byte) phone.get("maxStage"));
        assertEquals(saved, ((int[]) phone.get("bestTimes"))[0]);
    }
}
