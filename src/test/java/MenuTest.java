import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The main menu and the screens it opens (J2, J13-J18), each driven from the main menu with keys
 * as a player presses them.
 */
public class MenuTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSOFT = -6, RSOFT = -7;
    static final int WHITE = 0xFFFFFF;

    @After
    public void stopGame() {
        EmulatorHarness.stop();
    }

    // ---- J2 ----

    @Test
    public void mainMenuWrapsAndOpensEveryRow() {
        startToMenu();
        // No saved or paused game: Continue (row 0) is hidden and the cursor starts on row 1.
        assertEquals(1, EmulatorHarness.getInt("firstMenuItem"));
        assertEquals(1, EmulatorHarness.getInt("menuCursor"));
        menuKey(UP);
        // Up from row 1 wraps to row 6, and key 8 moves down from 6 back to 1.
        assertEquals(6, EmulatorHarness.getInt("menuCursor"));
        menuKey(56);
        assertEquals(1, EmulatorHarness.getInt("menuCursor"));
        // select[row % 3] cycles 53, LSOFT, FIRE from row 1, so each select key opens two rows.
        int[] select = {FIRE, 53, LSOFT};
        for (int row = 1; row <= 6; row++) {
            if (row > 1) {
                // Down and key 8 alternate; each moves one row.
                menuKey(row % 2 == 0 ? DOWN : 56);
            }
            menuKey(select[row % 3]);
            // Row r opens state 10 + r: row 1 gives 11 (New game) and row 6 gives 16 (Exit).
            shown(10 + row);
            EmulatorHarness.key(RSOFT);
            shown(5);
            // Coming back keeps the cursor on the row that was opened.
            assertEquals(row, EmulatorHarness.getInt("menuCursor"));
        }
        assertEquals("", EmulatorHarness.errors());
    }

    // ---- J13 ----

    @Test
    public void scoreTableShowsElevenRanksAndTheCatchBestOnceUnlocked() {
        startToMenu();
        menuKey(DOWN);
        menuKey(FIRE);
        shown(12);
        int[] screen = screen();
        // A rule line under each of the eleven ranks (tops 15 + 16 * rank), none for a twelfth.
        for (int rank = 0; rank < 11; rank++) {
            // The rule lines sit 13 px below each top: rank 0 at y 28 and rank 10 at y 188. y 204
            // must stay unlit.
            assertEquals("rank " + (rank + 1), WHITE, rgb(screen, 100, 28 + rank * 16));
        }
        assertTrue(rgb(screen, 100, 28 + 11 * 16) != WHITE);
        // Still locked: no best-score line (label text 56 at (3, 191)).
        assertTrue(rgb(screen, 5, 194) != WHITE);
        EmulatorHarness.key(RSOFT);
        shown(5);

        // Unlock precondition (normally set by clearing the 15th stage): a catch best of 0.
        EmulatorHarness.set("bestScore", 0);
        menuKey(FIRE);
        shown(12);
        screen = screen();
        assertEquals(WHITE, rgb(screen, 5, 194));
        assertEquals(WHITE, rgb(screen, 153, 194));
        EmulatorHarness.key(RSOFT);
        shown(5);
        assertEquals("", EmulatorHarness.errors());
    }

    // ---- J14 ----

    @Test
    public void optionsAreSavedAndReadBackAtTheNextStart() {
        startToMenu();
        menuKey(DOWN);
        menuKey(56);
        menuKey(FIRE);
        shown(13);
        // Both options start on with fresh record stores.
        assertTrue(sound("soundEnabled") && sound("vibrationEnabled"));
        // Fire on item 0 toggles sound; 53 on item 1 toggles vibration.
        itemKey(FIRE);
        itemKey(UP); // wraps from sound (item 0) to vibration (item 1)
        assertEquals(1, EmulatorHarness.getInt("menuItem"));
        itemKey(53);
        assertFalse(sound("soundEnabled"));
        assertFalse(sound("vibrationEnabled"));
        itemKey(RSOFT);
        shown(5);

        // Record stores survive the restart, so both offs must come back from the save.
        EmulatorHarness.restart();
        EmulatorHarness.waitFor("state", 5, 20000);
        assertFalse(sound("soundEnabled"));
        assertFalse(sound("vibrationEnabled"));
        assertEquals("", EmulatorHarness.errors());
    }

    // ---- J15 ----

    @Test
    public void helpScrollsWhileUpOrDownIsHeld() {
        startToMenu();
        for (int i = 0; i < 3; i++) {
            menuKey(DOWN);
        }
        menuKey(FIRE);
        shown(14);
        // More lines than the 14 on screen, so the text scrolls by the difference.
        int lines = EmulatorHarness.getInt("lineCount");
        assertTrue(lines + " lines", lines > 14);
        // 20 lines would give a maximum scroll of 20 - 14 = 6.
        assertEquals(lines - 14, EmulatorHarness.getInt("maxTextScroll"));
        assertEquals(0, EmulatorHarness.getInt("textScroll"));

        // Held for 450 ms, the scroll must move at least 2 lines.
        EmulatorHarness.hold(DOWN, 450);
        int offset = EmulatorHarness.getInt("textScroll");
        assertTrue("scrolled " + offset, offset >= 2);
        EmulatorHarness.pause(300);
        assertEquals(offset, EmulatorHarness.getInt("textScroll")); // release stops it
        EmulatorHarness.hold(50, 2000); // held past the top end, it stops there
        assertEquals(0, EmulatorHarness.getInt("textScroll"));
        // Key 8 held for 3 s reaches the bottom end and stops there.
        EmulatorHarness.hold(56, 3000);
        assertEquals(lines - 14, EmulatorHarness.getInt("textScroll"));

        EmulatorHarness.key(RSOFT);
        shown(5);
        assertEquals("", EmulatorHarness.errors());
    }

    // ---- J16 ----

    @Test
    public void aboutShowsTheVersionAndReturns() {
        startToMenu();
        for (int i = 0; i < 4; i++) {
            menuKey(DOWN);
        }
        menuKey(FIRE);
        shown(15);
        // MIDlet-Version 1.0.0 as digits, '.' as 10.
        assertArrayEquals(new byte[] {1, 10, 0, 10, 0},
                (byte[]) EmulatorHarness.get("MainMidlet", "versionDigits"));
        EmulatorHarness.key(RSOFT);
        shown(5);
        assertEquals("", EmulatorHarness.errors());

        // A version of more than five characters starts the game and shows all its digits.
        EmulatorHarness.start("1.10.2");
        EmulatorHarness.menuTo(5);
        menuKey(FIRE);
        shown(15);
        // Each digit is kept separately: "1.10.2" gives 1, '.', 1, 0, '.', 2.
        assertArrayEquals(new byte[] {1, 10, 1, 0, 10, 2},
                (byte[]) EmulatorHarness.get("MainMidlet", "versionDigits"));
        assertEquals("", EmulatorHarness.errors());
    }

    // ---- J17 (and J2's Continue row for a saved game) ----

    @Test
    public void secretCodeOnAboutJumpsToTheStageCard() {
        startToMenu();
        for (int i = 0; i < 4; i++) {
            menuKey(56);
        }
        menuKey(FIRE);
        shown(15);
        // A wrong key restarts the sequence, and so does a number outside 01..15.
        keys(57, 49, 57, 50);
        assertEquals(0, EmulatorHarness.getInt("codeIndex"));
        // 16 is outside 01..15, so the count resets and About stays open.
        keys(57, 49, 57, 49, 49, 54);
        assertEquals(0, EmulatorHarness.getInt("codeIndex"));
        assertEquals(15, EmulatorHarness.getInt("state"));
        // 07 is accepted: state 20 with the stage card (phase 11) and index 6.
        keys(57, 49, 57, 49, 48, 55);
        EmulatorHarness.waitFor("state", 20, 2000);
        assertEquals(11, EmulatorHarness.getInt("phase"));
        assertEquals(6, EmulatorHarness.getInt("stage")); // stage 07 counted from 1
        EmulatorHarness.waitFor("saveCountdown", 0, 2000); // the card's save countdown has written SaG
        EmulatorHarness.cardToPlay(); // the stage loads its own tile table and plays
        EmulatorHarness.pause(300);
        assertEquals("", EmulatorHarness.errors());

        // The save offers Continue at the next start, with the cursor on it.
        EmulatorHarness.restart();
        EmulatorHarness.waitFor("state", 5, 20000);
        shown(5);
        assertEquals(0, EmulatorHarness.getInt("firstMenuItem"));
        assertEquals(0, EmulatorHarness.getInt("menuCursor"));
        // Fire on Continue resumes at the saved stage's intro card (phase 14).
        menuKey(FIRE);
        EmulatorHarness.waitFor("state", 20, 2000);
        assertEquals(14, EmulatorHarness.getInt("phase"));
        assertEquals(6, EmulatorHarness.getInt("stage"));
        assertEquals("", EmulatorHarness.errors());
    }

    // ---- J18 ----

    @Test
    public void exitAsksFirstThenEndsTheMidlet() {
        startToMenu();
        menuKey(UP); // wraps from New game to Exit
        menuKey(FIRE);
        shown(16);
        EmulatorHarness.key(RSOFT);
        shown(5);
        menuKey(FIRE);
        shown(16);
        EmulatorHarness.key(53); // select does nothing here
        EmulatorHarness.pause(100);
        assertEquals(16, EmulatorHarness.getInt("state"));
        EmulatorHarness.key(LSOFT);
        // key() returns after sync, which stops waiting once the game ends, so this is already
        // false.
        assertFalse(EmulatorHarness.running());
        assertEquals("", EmulatorHarness.errors());
    }

    // ---- helpers ----

    /** Fresh record stores, the main menu drawn. */
    static void startToMenu() {
        EmulatorHarness.start();
        EmulatorHarness.waitFor("state", 5, 20000);
        shown(5);
    }

    /** A key on the main menu, once it has drawn the current row. */
    static void menuKey(int code) {
        EmulatorHarness.menuWait();
        EmulatorHarness.key(code);
    }

    /** A key on the new-game or options menu, once it has drawn the current item. */
    static void itemKey(int code) {
        EmulatorHarness.itemWait();
        EmulatorHarness.key(code);
    }

    static void keys(int... codes) {
        for (int code : codes) {
            EmulatorHarness.key(code);
        }
    }

    /** Waits until a screen state is entered and drawn once. */
    static void shown(int state) {
        EmulatorHarness.waitFor("state", state, 3000);
        // needsRedraw 0 marks the paint as due, and sync lets the event thread finish it.
        EmulatorHarness.waitFor("needsRedraw", 0, 3000);
        EmulatorHarness.sync();
    }

    static boolean sound(String field) {
        return EmulatorHarness.getInt("SoundManager", field) != 0;
    }

    /** The phone screen (176x220 RGB), read between two event-thread jobs, so never mid-paint. */
    static int[] screen() {
        final int[][] out = new int[1][];
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
            public void run() {
                BufferedImage image = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice()
                        .getDeviceDisplay().getDisplayImage()).getImage();
                synchronized (out) {
                    // A scansize of 176 gives row-major pixels, so (x, y) is at y * 176 + x, as
                    // rgb reads it.
                    out[0] = image.getRGB(0, 0, 176, 220, null, 0, 176);
                    out.notifyAll();
                }
            }
        });
        synchronized (out) {
            long end = System.currentTimeMillis() + 3000;
            // After 3 s with no result the loop gives up, and null is returned.
            while (out[0] == null && System.currentTimeMillis() < end) {
                try {
                    out.wait(20);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return out[0];
    }

    static int rgb(int[] screen, int x, int y) {
        // The mask drops alpha so pixels compare equal to WHITE.
        return screen[y * 176 + x] & 0xFFFFFF;
    }
}
