import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The story game as a player meets it, from the main menu (jobs J3-J6, J9, J10, J12): new game,
 * intro card, playing a stage, the end-of-stage cards, pause and resume, Continue after a restart,
 * and the name entry after game over.
 */
public class StoryTest {
    /**
     * Key codes as the emulator sends them; the soft keys are -6 (left) and -7 (right).
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSOFT = -6, RSOFT = -7;

    @After
    public void tearDown() {
        // Every test starts its own emulator, so it is stopped here even when an assertion fails.
        EmulatorHarness.stop();
    }

    // J3: New game, easy, with an old save and a story left at stage 1 with 0 lives: stage 0,
    // 3 lives, score 0, save gone.
    @Test
    public void newGameStartsStageZeroAndDropsTheSave() throws Exception {
        launch();
        EmulatorHarness.secretCode(0, 2); // writes a save (J17): stage 1, lives 0 from a fresh launch
        EmulatorHarness.cardKey(RSOFT);
        waitFor("phase", 14);
        EmulatorHarness.cardKey(RSOFT); // to the menu
        EmulatorHarness.menuWait();
        assertTrue(storeExists("SaG"));
        assertEquals(1, getInt("stage"));
        assertEquals(0, getInt("lives"));

        // Row 1 is New game; the cursor starts on row 0, Continue.
        menuSelect(1);
        EmulatorHarness.waitFor("state", 11, 3000);
        EmulatorHarness.itemWait();
        assertEquals(3, getInt("menuItem")); // normal
        // UP from normal (item 3) moves to easy, which becomes difficulty 0.
        EmulatorHarness.key(UP);
        EmulatorHarness.itemWait();
        EmulatorHarness.key(FIRE);
        waitFor("phase", 14);
        waitFor("state", 20);
        assertEquals(0, getInt("difficulty"));
        assertEquals(0, getInt("stage"));
        assertEquals(3, getInt("lives"));
        assertEquals(0, getInt("totalScore"));
        // Card texts run 10 + stage: stage 0 shows 10, stage 2 shows 12, stage 3 shows 13.
        assertEquals(10, getInt("cardTextId")); // stage 0 briefing
        // New game deletes the old save before play.
        assertFalse(storeExists("SaG"));
        assertEquals("", EmulatorHarness.errors());
    }

    // J4: the intro card: -7 leaves to the menu, Continue brings the card back, -6 starts play.
    @Test
    public void introCardQuitsToMenuOrStartsTheStage() {
        launch();
        newGame(0);
        EmulatorHarness.cardKey(RSOFT);
        EmulatorHarness.menuWait();
        assertEquals(0, getInt("menuCursor"));
        assertEquals(1, getInt("paused"));
        EmulatorHarness.key(FIRE); // Continue
        waitFor("phase", 14);
        assertEquals(10, getInt("cardTextId"));
        EmulatorHarness.cardKey(LSOFT);
        waitFor("phase", 0);
        assertNotNull(EmulatorHarness.get("tilesetImage"));
        assertEquals(0, getInt("arcadeMode"));
        assertEquals(100, getInt("health"));
        assertEquals(2500, getInt("timeMeterMax")); // 10 * 100 * 2.5 on normal
        assertEquals("", EmulatorHarness.errors());
    }

    // J5: act, items, points, time meter, moving and jumping on stage 0.
    @Test
    public void playerActsUsesItemsScoresMovesAndJumps() {
        playFirstStage(0);
        EmulatorHarness.pause(200);
        // A stage starts with two each of items 0 and 1 and none of the rest.
        assertArrayEquals(new byte[] {2, 2, 0, 0, 0}, (byte[]) EmulatorHarness.get("itemCounts"));

        // 5 acts on the type-28 object the player faces: a 4-point popup, goal counter 5.
        EmulatorHarness.key('5');
        waitFor("totalScore", 4);
        short[] popups = (short[]) EmulatorHarness.get("balloonsAndPopups");
        // The popup may land in any of three slots, so each one is checked.
        assertTrue(Arrays.toString(popups), popups[96] == 4 || popups[103] == 4 || popups[110] == 4);
        assertEquals(1, ((byte[]) EmulatorHarness.get("goalCounters"))[5]);
        waitFor("score", 4); // the shown score rolls up to the total
        assertEquals(9, getInt("goalsLeft")); // HUD goal count: 10 - (c1 + c5)
        assertTrue(getInt("timeMeter") < getInt("timeMeterMax")); // the time meter drains

        // -6 selects the next slot, 0 uses it.
        EmulatorHarness.key(LSOFT);
        waitFor("selectedSlot", 1);
        EmulatorHarness.key('0');
        // Waiting for the use state and then for 0 keeps the next key from arriving mid-action.
        waitFor("playerState", 21);
        waitFor("playerState", 0);
        assertArrayEquals(new byte[] {2, 1, 0, 0, 0}, (byte[]) EmulatorHarness.get("itemCounts"));
        EmulatorHarness.key(LSOFT);
        waitFor("selectedSlot", 0);
        EmulatorHarness.key('0');
        waitFor("playerState", 14);
        waitFor("playerState", 0);
        assertArrayEquals(new byte[] {1, 1, 0, 0, 0}, (byte[]) EmulatorHarness.get("itemCounts"));

        int x = getInt("playerX");
        EmulatorHarness.hold(RIGHT, 400);
        // Waiting until the speed is 0 lets the player stop sliding before the position is
        // compared.
        waitFor("velocityX", 0); // x speed
        assertTrue(getInt("playerX") > x);
        x = getInt("playerX");
        EmulatorHarness.hold(LEFT, 400);
        waitFor("velocityX", 0);
        assertTrue(getInt("playerX") < x);
        EmulatorHarness.hold(UP, 300);
        // A jump rises above the ground line at 232 and then lands on it again.
        assertTrue(getInt("playerY") < 232);
        waitFor("playerY", 232);
        assertEquals("", EmulatorHarness.errors());
    }

    // J6: time-out and health 0 each cost a life (failed card, retry); stage 2 is won by walking
    // to its right end (time bonus, save, stage 3 card); the last life lost is game over.
    @Test
    public void stagesFailOrClearAndTheLastLifeEndsTheGame() throws Exception {
        playFirstStage(0);

        EmulatorHarness.set("timeMeter", 5); // shortens the wait for the time-out
        // Phase 12 is the failed card; the time-out has already taken a life.
        waitFor("phase", 12);
        assertEquals(2, getInt("lives"));
        assertEquals(32, getInt("cardTextId"));
        EmulatorHarness.cardToPlay();
        assertEquals(0, getInt("stage")); // retry the same stage

        EmulatorHarness.set("health", 10); // one crash into the level edge takes the rest
        EmulatorHarness.press(RIGHT);
        waitFor("playerState", 16);
        EmulatorHarness.release(RIGHT);
        waitFor("phase", 12);
        assertEquals(0, getInt("health"));
        assertEquals(33, getInt("cardTextId"));
        assertEquals(1, getInt("lives"));
        EmulatorHarness.cardKey(RSOFT);
        // With lives left, -7 on the failed card leads to the stage card for a retry.
        waitFor("phase", 14);

        EmulatorHarness.cardKey(RSOFT); // to the menu, then the about-screen code to stage 2 (J17)
        EmulatorHarness.secretCode(0, 3);
        // The save is written only when the countdown reaches 0, so the store is read after that.
        waitFor("saveCountdown", 0);
        EmulatorHarness.cardToPlay();
        assertEquals(2, getInt("stage"));
        int total = getInt("totalScore");
        int time = getInt("timeMeter");
        EmulatorHarness.press(RIGHT);
        // Key release waits until the stage ending has begun, so the walk is not cut short.
        waitFor("endingTimer", 2);
        EmulatorHarness.release(RIGHT);
        waitFor("phase", 11);
        assertTrue(getInt("playerX") + 30 >= 176);
        assertEquals(3, getInt("stage"));
        assertEquals(30, getInt("cardTextId"));
        int bonus = getInt("totalScore") - total;
        // time left / 30 on normal; the walk took under 100 frames of the meter
        assertTrue("bonus " + bonus + " of " + time, bonus <= time / 30 && bonus >= (time - 100) / 30);
        waitFor("saveCountdown", 0);
        // Stage 3, 1 life, the new total, difficulty 1 (normal).
        assertArrayEquals(new int[] {3, 1, total + bonus, 1}, readSave());
        EmulatorHarness.cardKey(RSOFT);
        waitFor("phase", 14);
        assertEquals(13, getInt("cardTextId")); // stage 3's card

        EmulatorHarness.cardKey(LSOFT);
        waitFor("phase", 0);
        EmulatorHarness.set("timeMeter", 5);
        waitFor("phase", 12);
        assertEquals(0, getInt("lives"));
        waitFor("saveCountdown", 0);
        // Losing the last life deletes the save.
        assertFalse(storeExists("SaG"));
        EmulatorHarness.cardKey(RSOFT);
        EmulatorHarness.waitFor("state", 17, 3000); // the total ranks: name entry
        assertEquals("", EmulatorHarness.errors());
    }

    // J12: game over with a ranking total opens the letter grid; -7 stores the name.
    @Test
    public void gameOverWithRankingScoreStoresTheTypedName() throws Exception {
        playFirstStage(0);
        EmulatorHarness.key('5'); // 4 points
        waitFor("totalScore", 4);
        // Each time-out costs one life; after the last one, -7 opens the name entry instead of the
        // stage card.
        for (int life = 2; life >= 0; life--) {
            EmulatorHarness.set("timeMeter", 5);
            waitFor("phase", 12);
            assertEquals(life, getInt("lives"));
            EmulatorHarness.cardKey(RSOFT);
            if (life > 0) {
                waitFor("phase", 14);
                EmulatorHarness.cardKey(LSOFT);
                waitFor("phase", 0);
            }
        }
        EmulatorHarness.waitFor("state", 17, 3000);
        assertEquals(0, getInt("newRank"));
        gridKey(FIRE);      // cell 0
        gridKey(RIGHT);
        gridKey(FIRE);      // cell 1
        gridKey(FIRE);      // cell 1
        gridKey(LEFT);
        gridKey(LEFT);      // wraps to the last cell, which deletes
        gridKey(FIRE);
        // The grid types cell + 1: cells 0, 1, 1 give 1, 2, 2, and the delete cell drops the last
        // one, leaving 2 letters.
        assertEquals(2, getInt("charEnd"));
        EmulatorHarness.key(RSOFT);
        EmulatorHarness.waitFor("state", 12, 3000);
        byte[] names = (byte[]) EmulatorHarness.get("highScoreNames");
        assertArrayEquals(new byte[] {1, 2, 0, 0}, Arrays.copyOfRange(names, 0, 4));
        assertEquals(4, ((short[]) EmulatorHarness.get("highScores"))[0]);
        // SaH layout: an int, 132 name bytes, then the scores as shorts.
        DataInputStream in = record("SaH");
        in.readInt();
        byte[] stored = new byte[132];
        in.readFully(stored);
        assertArrayEquals(Arrays.copyOfRange(names, 0, 132), stored);
        assertEquals(4, in.readShort());
        assertEquals("", EmulatorHarness.errors());
    }

    // J9: hiding the canvas pauses play in place; -7 unfreezes it. -7 in play leaves to the menu,
    // and Continue resumes where play stopped.
    @Test
    public void hiddenPlayPausesAndContinueResumesIt() {
        playFirstStage(0);
        EmulatorHarness.hold(RIGHT, 300);
        EmulatorHarness.pause(300);

        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        Displayable canvas = (Displayable) EmulatorHarness.get("instance");
        display.setCurrent(new Form("Incoming call")); // the canvas is hidden: hideNotify
        waitFor("paused", 1);
        display.setCurrent(canvas);
        // setCurrent is applied asynchronously; sync waits until the canvas is shown again.
        EmulatorHarness.sync();
        EmulatorHarness.pause(300);
        int time = getInt("timeMeter");
        int frames = getInt("frameCounter");
        long drawn = ((Long) EmulatorHarness.get("lastFrameTime")).longValue();
        EmulatorHarness.pause(400);
        assertEquals(time, getInt("timeMeter")); // frozen...
        assertEquals(frames, getInt("frameCounter"));
        // While paused, frames are still drawn but the game does not advance.
        assertTrue(((Long) EmulatorHarness.get("lastFrameTime")).longValue() > drawn); // ...but drawn
        assertEquals(1, getInt("paused"));
        // In paused play, the first -7 only unfreezes; the second one goes to the menu.
        EmulatorHarness.key(RSOFT); // unfreezes
        assertEquals(0, getInt("paused"));
        EmulatorHarness.pause(300);
        assertTrue(getInt("timeMeter") < time);

        EmulatorHarness.key(RSOFT); // to the menu
        EmulatorHarness.menuWait();
        int x = getInt("playerX");
        time = getInt("timeMeter");
        assertEquals(0, getInt("menuCursor"));
        EmulatorHarness.key(FIRE); // Continue
        waitFor("state", 20);
        waitFor("phase", 0);
        assertEquals(x, getInt("playerX"));
        assertEquals(0, getInt("paused"));
        // The meter may drain a little between the reading and the resume, but by fewer than 50
        // frames.
        assertTrue(getInt("timeMeter") <= time && getInt("timeMeter") > time - 50);
        assertEquals("", EmulatorHarness.errors());
    }

    // J10: a save survives a restart; Continue loads it and shows that stage's card.
    @Test
    public void continueAfterRestartLoadsTheSavedStage() throws Exception {
        playFirstStage(1); // hard
        EmulatorHarness.key('5');
        waitFor("totalScore", 4);
        EmulatorHarness.key(RSOFT);
        // On the menu, this code jumps to stage 2 and saves, keeping score 4 and 3 lives; hard is
        // stored as 2.
        EmulatorHarness.secretCode(0, 3);
        waitFor("saveCountdown", 0);
        assertArrayEquals(new int[] {2, 3, 4, 2}, readSave());

        // The restart keeps the record stores, so only the save can bring the stage back.
        EmulatorHarness.restart();
        EmulatorHarness.menuWait();
        assertEquals(0, getInt("menuCursor"));
        EmulatorHarness.key(FIRE);
        waitFor("phase", 14);
        assertEquals(2, getInt("stage"));
        assertEquals(3, getInt("lives"));
        assertEquals(4, getInt("totalScore"));
        assertEquals(2, getInt("difficulty"));
        assertEquals(12, getInt("cardTextId"));
        assertEquals(0, getInt("hasSavedGame"));
        EmulatorHarness.cardKey(LSOFT);
        waitFor("phase", 0);
        assertNotNull(EmulatorHarness.get("tilesetImage"));
        assertEquals(1000, getInt("timeMeterMax")); // 10 * 100 on hard
        assertEquals("", EmulatorHarness.errors());
    }

    // ---- driving helpers ----

    static void launch() {
        EmulatorHarness.start();
        EmulatorHarness.menuWait();
    }

    static int getInt(String field) {
        return EmulatorHarness.getInt(field);
    }

    static void waitFor(String field, int value) {
        EmulatorHarness.waitFor(field, value, 5000);
    }

    static void menuSelect(int row) {
        EmulatorHarness.menuTo(row);
        EmulatorHarness.key(FIRE);
    }

    /** Fresh start, New game (downs as in newGame), -6 on the card: stage 0 in play. */
    static void playFirstStage(int downs) {
        launch();
        newGame(downs);
        EmulatorHarness.cardKey(LSOFT);
        waitFor("phase", 0);
    }

    /** New game from the main menu; downs = rows below normal (0 normal, 1 hard). */
    static void newGame(int downs) {
        menuSelect(1);
        EmulatorHarness.waitFor("state", 11, 3000);
        for (int i = 0; i < downs; i++) {
            EmulatorHarness.itemWait();
            EmulatorHarness.key(DOWN);
        }
        EmulatorHarness.itemWait();
        EmulatorHarness.key(FIRE);
        waitFor("phase", 14);
        waitFor("state", 20);
    }

    /** A key on the name-entry grid, once it has drawn the box at the current cell. */
    static void gridKey(int key) {
        // Keys sent before the box is drawn at the cursor cell could be lost; gives up after 3
        // seconds.
        long end = System.currentTimeMillis() + 3000;
        while (getInt("nextState") != 0 || getInt("cursorColumn") != getInt("shownColumn")
                || getInt("selectionChanged") != 0) {
            assertTrue("grid not drawn", System.currentTimeMillis() < end);
            EmulatorHarness.pause(10);
        }
        EmulatorHarness.key(key);
    }

    // ---- record stores (the emulator's in-memory stores the game uses) ----

    static boolean storeExists(String name) {
        String[] names = RecordStore.listRecordStores();
        // listRecordStores gives null when no store exists.
        return names != null && Arrays.asList(names).contains(name);
    }

    static DataInputStream record(String name) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, false);
        try {
            // Each store read here holds its data in record 1. getRecord returns a copy, so the
            // stream stays readable after the close.
            return new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        } finally {
            rs.closeRecordStore();
        }
    }

    /** SaG: stage, lives, total score, difficulty. */
    static int[] readSave() throws Exception {
        DataInputStream in = record("SaG");
        // The score is a short, so a saved total tops out at 32767.
        return new int[] {in.readByte(), in.readByte(), in.readShort(), in.readByte()};
    }
}
