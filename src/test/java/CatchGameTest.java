import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The standalone catch game (J8), opened from the new-game menu once unlocked, and what it shows
 * of the menu's Continue row (J2) and the vibration option (J14).
 */
public class CatchGameTest {
    /**
     * Read through the game's class loader, like the canvas, so these counters are the ones the
     * running game updates.
     */
    static final String VIBRA = "com.nokia.mid.ui.DeviceControl";
    /** The key that puts the player at position 0..3 (left-low, left-high, right-high, right-low). */
    static final int[] KEY_FOR = {55, 52, 54, 57};

    @After
    public void stopGame() {
        EmulatorHarness.stop();
    }

    @Test
    public void threeMissesEndTheGameAndANewBestIsSavedAndShown() {
        openCatchGame();
        // Before anything falls (3 s): the four places by keys 7/4/6/9 and by the joystick.
        move(55, 0);
        move(MenuTest.UP, 1);
        move(MenuTest.RIGHT, 2);
        move(MenuTest.DOWN, 3);
        move(MenuTest.LEFT, 0);
        move(52, 1);
        move(54, 2);
        move(57, 3);

        // Nothing falls in the first 3 s: shorten that wait.
        EmulatorHarness.set("startTime", System.currentTimeMillis() - 3000);
        // Catch an item by moving under the lowest one, then dodge the lowest until three misses.
        long end = System.currentTimeMillis() + 40000;
        while (EmulatorHarness.getInt("misses") < 3 && System.currentTimeMillis() < end) {
            int lane = lowestItemLane();
            // Catch only until the first item lands; after that, dodge every item so the misses
            // reach 3.
            boolean catching = EmulatorHarness.getInt("score") < 1;
            // Act only when the player's place is wrong for the goal: outside the lane while
            // catching, or in it while dodging. Keys sent during a miss are dropped, so wait until
            // missActive is 0.
            if (lane >= 0 && (lane == EmulatorHarness.getInt("playerPosition")) != catching
                    && EmulatorHarness.getInt("missActive") == 0) {
                // lane ^ 3 swaps 0 and 3, and 1 and 2: the same height on the other side. Dodging
                // lane 1 moves the player to 2.
                EmulatorHarness.key(KEY_FOR[catching ? lane : lane ^ 3]);
            }
            EmulatorHarness.pause(20);
        }
        assertEquals(3, EmulatorHarness.getInt("misses"));
        assertTrue(EmulatorHarness.getInt("score") >= 1);
        // State 12 is the score table the game ends on.
        EmulatorHarness.waitFor("state", 12, 5000);
        int score = EmulatorHarness.getInt("score");
        // The stored best was 0, so this game's score, at least 1, becomes the new best.
        assertEquals(score, EmulatorHarness.getInt("bestScore"));
        MenuTest.shown(12);
        assertEquals(MenuTest.WHITE, MenuTest.rgb(MenuTest.screen(), 5, 194)); // the best line
        assertEquals("", EmulatorHarness.errors());

        EmulatorHarness.restart(); // SaH was written: the best comes back at the next start
        EmulatorHarness.waitFor("state", 5, 20000);
        assertEquals(score, EmulatorHarness.getInt("bestScore"));
        assertEquals("", EmulatorHarness.errors());
    }

    @Test
    public void rightSoftPausesToMenuContinueResumesAndVibrationFollowsTheOption() {
        openCatchGame();
        // Taken now, so vibrations before this test's miss do not count.
        int calls = EmulatorHarness.getInt(VIBRA, "vibraCalls");
        EmulatorHarness.waitFor("misses", 1, 20000);
        EmulatorHarness.pause(200); // the frame that counts the miss plays its track after drawing
        // Vibration is on by default: the miss (track 9) reaches the vibrator for 400 ms.
        assertEquals(calls + 1, EmulatorHarness.getInt(VIBRA, "vibraCalls"));
        assertEquals(400, EmulatorHarness.getInt(VIBRA, "lastVibraDuration"));
        EmulatorHarness.waitFor("missActive", 0, 10000); // keys are dropped during a miss
        int score = EmulatorHarness.getInt("score");

        EmulatorHarness.key(MenuTest.RSOFT);
        MenuTest.shown(5);
        assertEquals(0, EmulatorHarness.getInt("firstMenuItem")); // Continue offered, cursor on it
        assertEquals(0, EmulatorHarness.getInt("menuCursor"));
        // Three rows down from Continue (row 0) is Options, state 13.
        for (int i = 0; i < 3; i++) {
            MenuTest.menuKey(MenuTest.DOWN);
        }
        MenuTest.menuKey(MenuTest.FIRE);
        MenuTest.shown(13);
        // Down to item 1 (vibration), then fire toggles it off.
        MenuTest.itemKey(MenuTest.DOWN);
        MenuTest.itemKey(MenuTest.FIRE);
        MenuTest.itemKey(MenuTest.RSOFT);
        MenuTest.shown(5);
        assertEquals(0, EmulatorHarness.getInt("SoundManager", "vibrationEnabled"));
        // Three rows up returns to Continue.
        for (int i = 0; i < 3; i++) {
            MenuTest.menuKey(MenuTest.UP);
        }
        MenuTest.menuKey(MenuTest.FIRE);
        EmulatorHarness.waitFor("state", 20, 3000);
        // The catch game comes back where it was, paused until -6.
        assertEquals(0, EmulatorHarness.getInt("phase"));
        assertEquals(1, EmulatorHarness.getInt("paused"));
        assertEquals(1, EmulatorHarness.getInt("misses"));
        assertEquals(score, EmulatorHarness.getInt("score"));
        EmulatorHarness.key(MenuTest.LSOFT);
        EmulatorHarness.waitFor("paused", 0, 2000);

        EmulatorHarness.waitFor("misses", 2, 20000);
        EmulatorHarness.pause(200);
        // Unchanged after the second miss: the off option reached the game.
        assertEquals(calls + 1, EmulatorHarness.getInt(VIBRA, "vibraCalls")); // now off: no call
        assertEquals("", EmulatorHarness.errors());
    }

    /** Main menu, unlock precondition, New game, down twice to the catch game, select. */
    static void openCatchGame() {
        MenuTest.startToMenu();
        // Unlock precondition (normally set by clearing the story's 15th stage): a best of 0.
        EmulatorHarness.set("bestScore", 0);
        MenuTest.menuKey(MenuTest.FIRE);
        MenuTest.shown(11);
        MenuTest.itemKey(MenuTest.DOWN);
        // Key 8 moves down like the joystick; these two steps must land on item 5.
        MenuTest.itemKey(56);
        assertEquals(5, EmulatorHarness.getInt("menuItem"));
        MenuTest.itemKey(MenuTest.FIRE);
        EmulatorHarness.waitFor("state", 20, 3000);
        EmulatorHarness.waitFor("phase", 0, 3000);
        assertEquals(1, EmulatorHarness.getInt("arcadeMode"));
        assertEquals(0, EmulatorHarness.getInt("stage"));
    }

    static void move(int key, int position) {
        EmulatorHarness.key(key);
        EmulatorHarness.waitFor("playerPosition", position, 2000);
    }

    /** The lane of the falling item furthest down, or -1. */
    static int lowestItemLane() {
        byte[] items = (byte[]) EmulatorHarness.get("items");
        int lane = -1;
        int step = -1;
        // Slots are pairs of lane and step. A negative lane marks an empty slot, and the higher
        // step is lower on screen.
        for (int slot = 0; slot < items.length; slot += 2) {
            if (items[slot] >= 0 && items[slot + 1] > step) {
                lane = items[slot];
                step = items[slot + 1];
            }
        }
        return lane;
    }
}
