import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * J7 (the bonus catch round earned inside the story) and stage 14's ending (J6 all-clear, which
 * unlocks J8), played with keys from the main menu. Stages 2 and 14 are reached with the
 * about-screen code (J17) in a new game.
 */
public class BonusAndEndingTest {
    /**
     * Key codes as the harness takes them: negative codes are the joystick and soft keys, and 53
     * and 54 are the digit keys 5 and 6.
     */
    static final int DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int KEY_5 = 53, KEY_6 = 54;

    @Test
    public void bonusRoundIsEarnedInStage2AndItsCatchesJoinTheStoryTotal() {
        enterStage(0, 3); // stage 2 (index 2): a kind-2 sprite stands 56 px right of the player
        earnBonusRound();

        // Stage 2 is cleared at the level's right end; the next intro card announces the round.
        EmulatorHarness.press(KEY_6);
        // Keep 6 held until the clear card (phase 11) is up, so the walk reaches the level's right
        // end.
        EmulatorHarness.waitFor("phase", 11, 10000);
        EmulatorHarness.release(KEY_6);
        assertEquals(3, EmulatorHarness.getInt("stage"));
        EmulatorHarness.waitFor("saveCountdown", 0, 3000); // save countdown done
        // The right soft key leaves the clear card for the next stage's intro card (phase 14).
        // Text 25 on that card means the bonus round is pending.
        EmulatorHarness.key(RIGHT_SOFT);
        EmulatorHarness.waitFor("phase", 14, 3000);
        assertEquals(25, EmulatorHarness.getInt("cardTextId"));

        // The left soft key starts play. With the round pending, play opens as the catch round
        // (arcadeMode 1), not as stage 3.
        EmulatorHarness.key(LEFT_SOFT);
        EmulatorHarness.waitFor("phase", 0, 3000);
        assertEquals(1, EmulatorHarness.getInt("arcadeMode"));
        // Taken before the round, so the sum checked below isolates the round's own catches.
        int storyTotal = EmulatorHarness.getInt("totalScore");

        // No keys: the catch round runs until its third miss, then the next stage's card follows.
        EmulatorHarness.waitFor("arcadeMode", 0, 60000);
        EmulatorHarness.waitFor("phase", 14, 3000);
        assertEquals(3, EmulatorHarness.getInt("misses"));
        assertEquals(storyTotal + EmulatorHarness.getInt("score"), EmulatorHarness.getInt("totalScore"));
        // The round leaves the stage index alone: stage 3 is still next, with its own card, text
        // 13.
        assertEquals(3, EmulatorHarness.getInt("stage"));
        assertEquals(13, EmulatorHarness.getInt("cardTextId"));
        assertEquals(0, EmulatorHarness.getInt("catchGamePending"));
        assertEquals("", EmulatorHarness.errors());
    }

    @Test
    public void failingTheStageDropsTheEarnedBonusRound() {
        enterStage(0, 3);
        earnBonusRound();
        EmulatorHarness.set("timeMeter", 1); // shrinks the time meter: the stage times out
        EmulatorHarness.waitFor("phase", 12, 5000);
        assertEquals(32, EmulatorHarness.getInt("cardTextId"));
        EmulatorHarness.waitFor("saveCountdown", 0, 3000);
        EmulatorHarness.key(RIGHT_SOFT);
        EmulatorHarness.waitFor("phase", 14, 3000);
        // The time-out clears the pending round, so the intro card is stage 2's again.
        assertEquals(0, EmulatorHarness.getInt("catchGamePending"));
        assertEquals(12, EmulatorHarness.getInt("cardTextId")); // stage 2's own card, not text 25
        // A new game starts with 3 lives, and the time-out costs one.
        assertEquals(2, EmulatorHarness.getInt("lives"));
        EmulatorHarness.key(LEFT_SOFT);
        EmulatorHarness.waitFor("phase", 0, 3000);
        assertEquals(0, EmulatorHarness.getInt("arcadeMode"));
        // The failed stage is played again; it is not skipped.
        assertEquals(2, EmulatorHarness.getInt("stage"));
        assertEquals("", EmulatorHarness.errors());
    }

    @Test
    public void stage14EndingCompletesTheGameAndUnlocksTheCatchGame() {
        enterStage(1, 5); // stage 14 (index 14): initLevel spawns the kind-13 sprite (record 0)
        EmulatorHarness.pause(300);
        EmulatorHarness.set("timeMeter", 5); // shrinks the time meter to its last frames
        // The meter counts down from 5 to 2 and then must stop there. The pause gives it time to
        // go lower if it were going to.
        EmulatorHarness.waitFor("timeMeter", 2, 3000);
        EmulatorHarness.pause(500);
        // Stage 14 holds the time at 2: no time-out.
        assertEquals(2, EmulatorHarness.getInt("timeMeter"));
        assertEquals(0, EmulatorHarness.getInt("endingTimer"));

        // Getting more than 50 px away lets the kind-13 sprite leave its attack for state 5; it
        // sends a type-2 sprite that walks up to the player, who stands still: state 37.
        EmulatorHarness.hold(KEY_6, 800);
        EmulatorHarness.waitFor("playerState", 37, 15000);
        EmulatorHarness.waitFor("phase", 11, 5000);
        assertEquals(15, EmulatorHarness.getInt("stage"));
        assertEquals(31, EmulatorHarness.getInt("cardTextId"));
        // -1 until the ending is ranked. The 0 it becomes is the value other tests set by hand to
        // unlock the catch game.
        assertEquals(-1, EmulatorHarness.getInt("bestScore"));
        Vector<?> sprites = (Vector<?>) EmulatorHarness.get("sprites");
        assertEquals(5, ((short[]) sprites.get(0))[9]); // kind 13, state 5
        assertEquals(2, ((short[]) sprites.get(1))[0]); // the type-2 sprite it sent ...
        assertEquals(8, ((short[]) sprites.get(1))[9]); // ... past behaviours 6 and 7

        EmulatorHarness.waitFor("saveCountdown", 0, 3000); // save deleted
        EmulatorHarness.key(RIGHT_SOFT);
        EmulatorHarness.waitFor("state", 17, 3000); // phase 17: the story total ranks
        assertEquals(0, EmulatorHarness.getInt("bestScore"));
        assertEquals(0, EmulatorHarness.getInt("lives"));

        // Name entry, score table, menu; the new-game menu now has row 5 (the catch game).
        EmulatorHarness.key(RIGHT_SOFT);
        EmulatorHarness.waitFor("state", 12, 3000);
        EmulatorHarness.key(RIGHT_SOFT);
        // Row 1 is New game, which opens state 11.
        EmulatorHarness.menuTo(1);
        EmulatorHarness.key(FIRE);
        EmulatorHarness.waitFor("state", 11, 3000);
        EmulatorHarness.itemWait();
        EmulatorHarness.key(DOWN);
        EmulatorHarness.itemWait();
        EmulatorHarness.key(DOWN);
        EmulatorHarness.itemWait();
        // Two steps down reach item 5 only because the ending unlocked it.
        assertEquals(5, EmulatorHarness.getInt("menuItem"));
        assertEquals("", EmulatorHarness.errors());
    }

    @Test
    public void stage14EndingAlsoFiresRightOfTheScreenCentre() {
        enterStage(1, 5);
        // Walking right draws the kind-13 sprite after the player; the time runs out while it
        // walks, right of x 88, and it sends the type-2 sprite from there too.
        Vector<?> sprites = (Vector<?>) EmulatorHarness.get("sprites");
        // The game's own array, reached through its Vector, so the loop below sees its state and x
        // change live.
        short[] sprite = (short[]) sprites.get(0);
        EmulatorHarness.press(KEY_6);
        long end = System.currentTimeMillis() + 10000;
        // 88 is half the 176 px screen width. Wait for state 0 right of the centre.
        while (sprite[9] != 0 || sprite[1] <= 88) {
            assertTrue("the sprite does not follow", System.currentTimeMillis() < end);
            EmulatorHarness.pause(2);
        }
        // Stage 14 holds the meter at 2, so setting it there ends the time at once.
        EmulatorHarness.set("timeMeter", 2);
        EmulatorHarness.release(KEY_6);
        EmulatorHarness.pause(1000);
        assertTrue(sprite[9] == 5 && sprite[1] > 88);
        // Two sprites: the kind-13 sprite and the type-2 sprite it sent.
        assertEquals(2, sprites.size());
        assertEquals(2, ((short[]) sprites.get(1))[0]);
        assertEquals("", EmulatorHarness.errors());
    }

    /** New game (3 lives), back to the menu from its card, then the about-screen code 9 1 9 1 a b. */
    static void enterStage(int a, int b) {
        StoryTest.launch();
        StoryTest.newGame(0);
        EmulatorHarness.cardKey(RIGHT_SOFT);
        EmulatorHarness.secretCode(a, b);
        EmulatorHarness.cardToPlay();
        // The code's digits count stages from 1 and the index counts from 0. Digits 1 and 5 give
        // index 10 * 1 + 5 - 1 = 14.
        assertEquals(10 * a + b - 1, EmulatorHarness.getInt("stage"));
    }

    /** Stage 2: face the kind-2 sprite and press 5; states 23, 24, 0 and behaviour 4 follow. */
    static void earnBonusRound() {
        EmulatorHarness.press(KEY_6); // turn right without walking off
        EmulatorHarness.waitFor("playerPosition", 1, 2000);
        EmulatorHarness.release(KEY_6);
        EmulatorHarness.key(KEY_5);
        EmulatorHarness.waitFor("playerState", 23, 1000);
        EmulatorHarness.waitFor("playerState", 24, 2000);
        EmulatorHarness.waitFor("catchGamePending", 1, 3000); // set where behaviour 4 removes the sprite
        assertEquals(0, EmulatorHarness.getInt("playerState"));
    }
}
