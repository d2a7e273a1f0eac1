import com.nokia.mid.ui.DirectGraphics;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements Runnable
{
    public static MainCanvas instance;
    public static int gameState;
    public static int subState;
    public static boolean running = true;
    public static boolean paused;
    public static Image spriteSheet;
    public static Image backBuffer;
    public static Graphics bufferGraphics;
    public static DirectGraphics directGraphics;
    public static int heldKeys;
    public static int pressedKeys;
    public static int lastKeyCode;
    public static int repeatCount;
    public static int cursorRow = -1;
    public static int cursorColumn;
    public static int selectedSlot;
    public static int elapsed;
    public static int distance;
    public static int combo;
    public static boolean canMove = false;
    public static int groundFlag;
    public static int frameTicks2;
    public static int fallSpeed;
    /**
     * Pairs of bytes per spawn slot. See resetSpawnSlots.
     */
    public static byte[] tileData;
    public static short[] entityData;
    /**
     * Vector of short[] sprite records. Index positions are stored in several fields and kept in
     * step on removal.
     */
    public static Vector sprites;
    public static short[] currentEntity;
    public static byte[] columnIndex;
    public static byte[] rowIndex;
    public static int activeIndex2;
    public static int anchorY;
    public static boolean facingRight;
    public static int difficulty;
    public static boolean fireRequested;
    public static int difficulty2;
    public static byte[] collisionMap;
    public static int frameTick;
    public static long lastKeyTime;
    public static int cameraTop;
    public static int playerX;
    public static int playerY;
    public static int velocityX;
    public static int animFrame;
    public static int velocityFrac;
    public static int playerState;
    public static int bonusState;
    public static int bulletIndex;
    public static int activeIndex;
    public static int baseSpeed;
    public static int currentAltitude;
    public static int altitude;
    public static int globalTick;
    public static byte[] animTable;
    public static byte[] counters;
    public static int groundTileType;
    public static byte columnCount;
    public static int actionFrames;
    public static int difficultyMode;
    public static boolean hasRespawn;
    public static long lastFrameTime;
    public static short[] objectData;
    public static int currentIndex;
    public static int cellRow;
    public static short[] enemies;
    public static short facingDir;
    public static int levelWidth;
    public static int viewX;
    public static int viewY;
    public static int jumpHeight;
    public static int lastHeight;

    /**
     * Resets the per-run counters, recreates the back buffer and clears the spawn slots.
     */
    public static final void initGame()
    {
        frameTick = 0;
        difficulty = randomInRange(0, 3);
        combo = 0;
        baseSpeed = 0;
        canMove = false;
        jumpHeight = 0;
        createBuffer();

        // Six pairs of bytes. The array must exist before resetSpawnSlots, which iterates its
        // length.
        tileData = new byte[12];
        resetSpawnSlots();

        // Both modes fall at 4. Only frameTicks2 differs between them.
        if (difficultyMode == 0)
        {
            fallSpeed = 4;
            frameTicks2 = 4;
        }
        else
        {
            fallSpeed = 4;
            frameTicks2 = 2;
        }

        // Both timers start from the same moment, so the first key and frame intervals are
        // measured from game start.
        lastKeyTime = System.currentTimeMillis();
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Translates a raw key code into a game action. The soft keys and 4, 6, 7 and 9 get codes
     * above the standard MIDP game actions (1 to 12), so they never collide with them.
     */
    public static final int mapKey(int keyCode)
    {
        if (keyCode == -6)
        {
            return 883;
        }
        else if (keyCode == -7)
        {
            return 884;
        }
        else if (keyCode == Canvas.KEY_NUM4)
        {
            return 901;
        }
        else if (keyCode == Canvas.KEY_NUM6)
        {
            return 902;
        }
        else if (keyCode == Canvas.KEY_NUM7)
        {
            return 903;
        }
        else if (keyCode == Canvas.KEY_NUM9)
        {
            return 904;
        }
        else if (keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.KEY_NUM8)
        {
            // Keys 2 and 8, and code -10, map to 0 so they never reach getGameAction, which would
            // otherwise report them as actions.
            return 0;
        }
        else if (keyCode == -10)
        {
            return 0;
        }
        else
        {
            // Needs instance to be set before any key arrives.
            return instance.getGameAction(keyCode);
        }
    }

    public static final void resetSpawnSlots()
    {
        // Walks pairs, so the length must be even. The first byte of each pair is set to -1 and
        // the second to 0.
        for (int i = 0; i < tileData.length; i += 2)
        {
            tileData[i + 0] = -1;
            tileData[i + 1] = 0;
        }
    }

    /**
     * Per-tick update of every sprite in the list, then a scan that spawns map objects near the
     * view. Each sprite is a short[] where [0] is the type (negative means dead), [1] and [2] are
     * position, [9] is the behaviour state, [10] the ±1 direction, [11] a tick counter and [18]
     * the frame drawn.
     */
    public static final void updateEntities2()
    {
        try
        {
            anchorY = -1;
            // anchorY is the live index of the sprite being processed. Other code reads it through
            // activeIndex, bulletIndex and activeIndex2.
            while (++anchorY < sprites.size())
            {
                currentEntity = (short[])sprites.elementAt(anchorY);
                if (currentEntity[0] < 0)
                {
                    // let the map object this entity came from spawn again
                    if (currentEntity[12] >= 0)
                    {
                        // Map objects use 8 shorts per record, and offset 7 is the spawned flag
                        // checked by the scan at the end of this method. Clearing it lets the
                        // object spawn again once it is back in range.
                        entityData[currentEntity[12] + 7] = 0;
                    }
                    // Removal shifts every later element down by one. The stored sprite indices
                    // above this slot are decremented so they keep naming the same entities.
                    sprites.removeElementAt(anchorY);
                    if (bulletIndex > anchorY)
                    {
                        bulletIndex--;
                    }
                    if (activeIndex > anchorY)
                    {
                        activeIndex--;
                    }
                    if (activeIndex2 > anchorY)
                    {
                        activeIndex2--;
                    }
                    // Step back so the ++ in the loop condition revisits this slot, which now
                    // holds the next entity.
                    anchorY--;
                    continue;
                }
                // Off-screen cull with 60 px side margins around the 176 px wide view (240 - 64).
                // Example: with viewX = 100, the entity is out when its right edge is below 39 or
                // its left edge is past 336. The vertical test applies only while playerState is
                // 0. Types 9 and 13 and entities already walking home (state 99) are never culled
                // here.
                if (currentEntity[0] != 9 && currentEntity[0] != 13 && ((currentEntity[1] + currentEntity[3]) < viewX - 60 - 1 || (currentEntity[1] - currentEntity[3]) > viewX + 240 - 64 + 60 || playerState == 0 && (currentEntity[2] < (viewY - 55) - 1 || (currentEntity[2] - currentEntity[4]) > viewY + 275 - 55 + 55)) && currentEntity[9] != 99)
                {
                    // Entities that came from a map object (or are type 7) and are away from their
                    // home x in [17] walk back instead of dying. [10] becomes the sign of the
                    // direction toward home.
                    if (currentEntity[1] != currentEntity[17] && (currentEntity[12] >= 0 || currentEntity[0] == 7))
                    {
                        currentEntity[9] = 99;
                        currentEntity[10] = (short)(currentEntity[17] <= currentEntity[1] ? -1 : 1);
                        continue;
                    }
                    // Marked dead here. The actual removal happens when a later pass reaches this
                    // slot.
                    currentEntity[0] = -1;
                    if (currentEntity[15] > 0)
                    {
                        // Only a positive [15] counts as a link into enemies, and the linked slot
                        // is freed by setting its first value to -1.
                        enemies[currentEntity[15] + 0] = -1;
                    }
                    continue;
                }
                // States 90 and up are outside the behaviour switch. 90 is a 9-tick death
                // countdown, and any other value in this range walks the entity back to [17].
                if (currentEntity[9] >= 90)
                {
                    if (currentEntity[9] == 90)
                    {
                        currentEntity[11] = (short)(currentEntity[11] + 1);
                        if (currentEntity[11] >= 9)
                        {
                            if (currentEntity[0] == 5)
                            {
                                counters[8] = (byte)(counters[8] + 1);
                            }
                            else if (currentEntity[0] == 4)
                            {
                                if (currentEntity[15] > 0)
                                {
                                    spawnEntity(11, enemies[currentEntity[15] + 3], currentEntity[15], true);
                                    currentEntity[15] = -1;
                                }
                                counters[6] = (byte)(counters[6] + 1);
                            }
                            currentEntity[0] = -1;
                        }
                    }
                    else
                    {
                        currentEntity[1] = (short)(currentEntity[1] + currentEntity[10] * currentEntity[8]);
                        // Direction times remaining distance is zero or negative once home is
                        // reached or overshot, so x snaps to [17] and normal behaviour resumes.
                        if (currentEntity[10] * (currentEntity[17] - currentEntity[1]) <= 0)
                        {
                            currentEntity[1] = currentEntity[17];
                            currentEntity[9] = 0;
                        }
                        if (currentEntity[1] + currentEntity[5] >= viewX || currentEntity[1] - currentEntity[5] < viewX + 240 - 64)
                        {
                            currentEntity[9] = 0;
                        }
                        if (currentEntity[15] > 0)
                        {
                            // x minus [16] (last tick's x) is the displacement for this tick,
                            // which keeps the linked segment moving with the entity.
                            updateSegment(currentEntity[15], currentEntity[1] - currentEntity[16], 0, false);
                        }
                    }
                }
                else
                {
                    // dx is an unsigned distance. dy is signed, player minus entity, and is
                    // positive when playerY is the larger value.
                    int dx = abs(playerX - currentEntity[1]);
                    int dy = playerY - currentEntity[2];
                    switch (currentEntity[0])
                    {
                        case 0:
                            advanceFrame();
                            currentEntity[1] = (short)(currentEntity[1] + currentEntity[10] * currentEntity[8]);
                            currentEntity[18] = (short)(250 + currentEntity[14]);
                            if (currentEntity[9] == 0)
                            {
                                if (currentEntity[19] == 0 && difficulty == currentEntity[10] && abs((playerX + difficulty * 5) - currentEntity[1]) <= 5)
                                {
                                    int targetY = currentEntity[2] + 35;
                                    // The grab happens only when the player is within 7 px of
                                    // targetY, or when targetY lies between cameraTop and playerY.
                                    // Any other case leaves the entity untouched this tick.
                                    if (abs(playerY - targetY) > 7 && (playerY > targetY || cameraTop < targetY) && (playerY < targetY || cameraTop > targetY))
                                    {
                                        break;
                                    }
                                    animFrame = 109;
                                    playerX = currentEntity[1] - difficulty * 5;
                                    playerY = targetY;
                                    currentEntity[9] = 1;
                                    setState(29);
                                    currentEntity[6] = (short)(currentEntity[6] - 1);
                                    currentEntity[19] = currentEntity[2];
                                    // velocityX is 16.16 fixed point, so << 16 turns a whole-pixel
                                    // speed into that format. The sign comes from difficulty,
                                    // which is compared against the ±1 direction in [10]
                                    // throughout this method.
                                    velocityX = difficulty * currentEntity[8] << 16;
                                    velocityFrac = 0;
                                    lastHeight = facingDir << 4;
                                    activeIndex = anchorY;
                                    break;
                                }
                                // [19] holds the y where the grab began. The entity climbs 3 px
                                // per tick until it is back at or above that y.
                                if (currentEntity[19] > 0 && currentEntity[19] < currentEntity[2])
                                {
                                    currentEntity[2] = (short)(currentEntity[2] - 3);
                                }
                            }
                            break;
                        case 1:
                            // [28] is the signed span from [19] to [20]. It is zeroed once the
                            // entity is more than 12 px past [20] in that direction.
                            currentEntity[28] = (short)(currentEntity[20] - currentEntity[19]);
                            if (currentEntity[28] > 0 && currentEntity[1] + 12 < currentEntity[20] || currentEntity[28] < 0 && currentEntity[1] - 12 > currentEntity[20])
                            {
                                currentEntity[28] = 0;
                            }
                            switch (currentEntity[9])
                            {
                                case 0:
                                    currentEntity[27] = (short)(currentEntity[27] - 1);
                                    if (currentEntity[14] == 2)
                                    {
                                        if (dy > 0 || dx > 64)
                                        {
                                            int aheadX = currentEntity[1] + currentEntity[10] * 11;
                                            // Looks 11 px ahead. Once that point leaves the
                                            // [19]..[20] range, the entity switches to wandering
                                            // with a fresh timer.
                                            if (currentEntity[10] < 0 && aheadX < Math.min(currentEntity[19], currentEntity[20]) || currentEntity[10] > 0 && aheadX > Math.max(currentEntity[19], currentEntity[20]))
                                            {
                                                currentEntity[9] = 1;
                                                currentEntity[11] = 0;
                                            }
                                        }
                                        else
                                        {
                                            currentEntity[9] = 3;
                                            currentEntity[10] = (short)(currentEntity[19] <= currentEntity[20] ? 1 : -1);
                                        }
                                    }
                                    if (currentEntity[9] == 0)
                                    {
                                        stepAndMeasure();
                                        if (currentEntity[18] == 237 && randomInRange(1, 100) >= 35)
                                        {
                                            currentEntity[9] = 1;
                                            currentEntity[11] = 0;
                                        }
                                    }
                                    break;
                                case 1:
                                    updateWander(false);
                                    // Every listed condition must fail before an attack starts.
                                    // The random threshold drops with difficulty2: with
                                    // difficulty2 = 2 it is 50 - 30 = 20.
                                    if (currentEntity[9] != 0 || playerState == 16 || dx > dy || currentEntity[27] > 0 || currentEntity[28] != 0 || randomInRange(1, 100) < (50 - difficulty2 * 15) || currentEntity[10] * (playerX - currentEntity[1]) <= 0 || bonusState == 2)
                                    {
                                        break;
                                    }
                                    currentEntity[9] = 2;
                                    // [11] counts up from -6, giving six aiming ticks with frame
                                    // 238 before the shot on tick 0.
                                    currentEntity[11] = -6;
                                    break;
                                case 2:
                                    if (dy <= 0)
                                    {
                                        currentEntity[9] = 0;
                                        currentEntity[11] = 0;
                                    }
                                    else if (currentEntity[11] < 0)
                                    {
                                        currentEntity[18] = 238;
                                        currentEntity[10] = (short)(playerX <= currentEntity[1] ? -1 : 1);
                                    }
                                    else
                                    {
                                        currentEntity[18] = 239;
                                        if (currentEntity[11] == 0)
                                        {
                                            spawnEntity(0, currentEntity[1] + currentEntity[10] * 4, currentEntity[2], false);
                                            // Cooldown before the next attack, decremented once
                                            // per tick in state 0. With difficulty2 = 2 it is 30 -
                                            // 14 = 16 ticks.
                                            currentEntity[27] = (short)(30 - difficulty2 * 7);
                                        }
                                        else if (currentEntity[11] >= 3)
                                        {
                                            currentEntity[9] = 1;
                                            currentEntity[11] = 0;
                                        }
                                    }
                                    currentEntity[11] = (short)(currentEntity[11] + 1);
                                    break;
                                case 3:
                                    stepAndMeasure();
                                    // Together with the call above, this moves the entity two
                                    // steps per tick in this state. Only the second result is
                                    // tested.
                                    if (stepAndMeasure() >= 0)
                                    {
                                        currentEntity[9] = 4;
                                    }
                                    break;
                                case 4:
                                    if (stepAndMeasure() > 20)
                                    {
                                        currentEntity[10] = (short)(-currentEntity[10]);
                                        currentEntity[9] = 5;
                                    }
                                    break;
                                case 5:
                                    if (dy > 0)
                                    {
                                        if (stepAndMeasure() <= 0)
                                        {
                                            currentEntity[9] = 0;
                                        }
                                    }
                                    else
                                    {
                                        currentEntity[1] = (short)(currentEntity[20] - currentEntity[10] * 20);
                                    }
                                    break;
                            }
                            break;
                        case 2:
                            if (fireRequested && dy == 0)
                            {
                                int gap;
                                // gap is the distance ahead of the player along its facing, minus
                                // 18. From -10 up to the entity's extent [3], the action starts
                                // immediately with 4 frames.
                                if ((gap = difficulty * (currentEntity[1] - playerX) - 18) > -10 && gap < currentEntity[3])
                                {
                                    setState(23);
                                    actionFrames = 4;
                                    velocityX = difficulty * (currentEntity[8] + 1) << 16;
                                    bulletIndex = anchorY;
                                    fireRequested = false;
                                }
                                else if (gap > 0 && gap <= 50)
                                {
                                    int boost;

                                    setState(23);
                                    if (velocityX != 0)
                                    {
                                        actionFrames = actionFrames + 1;
                                    }
                                    // Example: gap = 30, [8] = 2, actionFrames = 4 gives (30 + 4 *
                                    // 1) << 16 = 2228224. A quarter of that plus 1 is 557057,
                                    // about 8.5 px per tick. The cap 655360 is 10 px in 16.16.
                                    boost = (gap + (currentEntity[8] + 2) * (5 - actionFrames)) << 16;
                                    velocityX = difficulty * Math.min(1 + boost / 4, 655360);
                                    bulletIndex = anchorY;
                                    fireRequested = false;
                                }
                            }
                            if (currentEntity[9] >= 2 && currentEntity[9] <= 4)
                            {
                                releaseSprite();
                            }
                            switch (currentEntity[9])
                            {
                                case 0:
                                {
                                    int side;

                                    // side is negative when the player is behind the entity's
                                    // facing, and its size is the distance. The branches below
                                    // pick a reaction from distance bands.
                                    if ((side = currentEntity[10] * (playerX - currentEntity[1])) < 0)
                                    {
                                        if (side >= -difficulty * 8)
                                        {
                                            currentEntity[9] = 2;
                                            currentEntity[11] = -1;
                                        }
                                        else if (side >= -50)
                                        {
                                            currentEntity[9] = 5;
                                            currentEntity[20] = 3;
                                            currentEntity[11] = (short)(-1 + difficulty2);
                                        }
                                    }
                                    else if (currentEntity[19] > 0)
                                    {
                                        if (side <= 45)
                                        {
                                            currentEntity[9] = 2;
                                            currentEntity[10] = (short)(-currentEntity[10]);
                                            currentEntity[11] = -1;
                                        }
                                        else if (side <= 60)
                                        {
                                            currentEntity[9] = 3;
                                            currentEntity[11] = -1;
                                        }
                                    }
                                    else if (side <= 50)
                                    {
                                        currentEntity[10] = -1;
                                        currentEntity[9] = 2;
                                    }
                                    if (currentEntity[20] > 0)
                                    {
                                        if (currentEntity[20] == 1)
                                        {
                                            // Over [11] = 0..7 this shows frames 182 to 185,
                                            // advancing every 2 ticks.
                                            currentEntity[18] = (short)(182 + currentEntity[11] / 2);
                                            if (currentEntity[11] >= 7)
                                            {
                                                currentEntity[20] = 0;
                                                currentEntity[11] = -1;
                                            }
                                        }
                                        else if (currentEntity[11] <= 5)
                                        {
                                            currentEntity[18] = (short)(186 + currentEntity[11] / 2);
                                            if (currentEntity[11] == 5)
                                            {
                                                currentEntity[11] = (short)(-1 + difficulty2);
                                                currentEntity[9] = 5;
                                            }
                                        }
                                        else
                                        {
                                            currentEntity[18] = 191;
                                            if (currentEntity[11] >= 12)
                                            {
                                                currentEntity[20] = 0;
                                                currentEntity[11] = -1;
                                            }
                                        }
                                    }
                                    else
                                    {
                                        currentEntity[18] = 182;
                                        if (currentEntity[11] >= 23)
                                        {
                                            if (randomInRange(1, 100) > 133)
                                            {
                                                currentEntity[20] = 1;
                                            }
                                            else
                                            {
                                                currentEntity[20] = 2;
                                            }
                                            currentEntity[11] = -1;
                                        }
                                    }
                                    currentEntity[11] = (short)(currentEntity[11] + 1);
                                    break;
                                }
                                case 2:
                                    currentEntity[18] = 196;
                                    currentEntity[14] = (short)(currentEntity[14] + 1);
                                    // 196608 * 2 is 6 px per tick in 16.16. The player is knocked
                                    // into state 11 only when moving at least that fast in the
                                    // same direction and at least 28 px away.
                                    if (playerState == 0 && difficulty == currentEntity[10] && abs(velocityX) >= 196608 * 2 && dx >= 28)
                                    {
                                        playerState = 11;
                                    }
                                    if (currentEntity[14] >= 4)
                                    {
                                        currentEntity[14] = 0;
                                    }
                                    advanceFrame();
                                    if (currentEntity[8] < 12)
                                    {
                                        // [19] is a 12-bit fraction accumulator. Adding 2048 (half
                                        // a unit) each tick raises speed [8] by 1 every second
                                        // tick until it reaches 12.
                                        currentEntity[19] = (short)(currentEntity[19] + 2048);
                                        currentEntity[8] = (short)(currentEntity[8] + (currentEntity[19] >> 12));
                                        currentEntity[19] = (short)(currentEntity[19] & 0xfff);
                                    }
                                    currentEntity[1] = (short)(currentEntity[1] + currentEntity[10] * currentEntity[8]);
                                    // [14] cycles 0..3. It is divided by [6], so [6] must never be
                                    // 0 in this state.
                                    currentEntity[18] = (short)(currentEntity[18] + currentEntity[14] / currentEntity[6]);
                                    break;
                                case 3:
                                    if (currentEntity[11] < 6)
                                    {
                                        if (currentEntity[11] == 0)
                                        {
                                            currentEntity[22] = (short)randomFrame();
                                        }
                                        else if (currentEntity[11] == 3)
                                        {
                                            spawnEntity(1, currentEntity[1] - 7, currentEntity[2] - 13, false);
                                            currentEntity[22] = -1;
                                        }
                                        // Frames 200 and 201, three ticks each. The projectile
                                        // spawns on tick 3.
                                        currentEntity[18] = (short)(200 + currentEntity[11] / 3);
                                    }
                                    else
                                    {
                                        if (currentEntity[11] > 6)
                                        {
                                            currentEntity[10] = (short)(-currentEntity[10]);
                                            currentEntity[9] = 2;
                                        }
                                        currentEntity[18] = 182;
                                    }
                                    currentEntity[11] = (short)(currentEntity[11] + 1);
                                    break;
                                case 4:
                                    currentEntity[18] = 202;
                                    if (playerState == 0)
                                    {
                                        currentEntity[0] = -1;
                                        bulletIndex = -1;
                                        hasRespawn = true;
                                    }
                                    else if (playerState != 24)
                                    {
                                        currentEntity[9] = 2;
                                        bulletIndex = -1;
                                    }
                                    break;
                                case 5:
                                    currentEntity[18] = 189;
                                    if (currentEntity[11] == 5)
                                    {
                                        if (currentEntity[20] == 2)
                                        {
                                            // Jumps the counter to 10, so state 0 resumes at 11
                                            // instead of 0.
                                            currentEntity[11] = (short)(currentEntity[11] + 5);
                                            currentEntity[9] = 0;
                                        }
                                        else
                                        {
                                            currentEntity[9] = 2;
                                        }
                                    }
                                    else if (currentEntity[11] > 2)
                                    {
                                        currentEntity[18] = (short)(currentEntity[18] + 1);
                                        if (dx <= 50 && currentEntity[10] * (currentEntity[1] - playerX) >= 6)
                                        {
                                            currentEntity[20] = 3;
                                        }
                                    }
                                    currentEntity[11] = (short)(currentEntity[11] + 1);
                                    break;
                                case 6:
                                    advanceFrame();
                                    currentEntity[1] = (short)(currentEntity[1] + currentEntity[10] * 3);
                                    currentEntity[18] = (short)(192 + currentEntity[14]);
                                    // The entity stops 18 px short of [20]. [20] was set from
                                    // playerX in state 7, so equality means the player has not
                                    // moved since then.
                                    if (currentEntity[10] * (currentEntity[20] - currentEntity[1]) < 18)
                                    {
                                        currentEntity[1] = (short)(currentEntity[20] - currentEntity[10] * 18);
                                        if (currentEntity[20] == playerX)
                                        {
                                            currentEntity[9] = 8;
                                            setState(37);
                                        }
                                        else
                                        {
                                            currentEntity[9] = (short)(currentEntity[9] + 1);
                                        }
                                        currentEntity[11] = 0;
                                    }
                                    break;
                                case 7:
                                    currentEntity[11] = (short)(currentEntity[11] + 1);
                                    if (currentEntity[11] >= 5 && currentEntity[11] < 9)
                                    {
                                        // Frames 205 and 206 on ticks 5 to 8. The spawn fires
                                        // once, on tick 8.
                                        currentEntity[18] = (short)(205 + (currentEntity[11] - 5) / 2);
                                        if (currentEntity[11] == 8)
                                        {
                                            // From here currentEntity is element 0, so the spawn
                                            // uses element 0's position, and the [16] write at the
                                            // end of this pass also lands on element 0.
                                            currentEntity = (short[])(short[])sprites.elementAt(0);
                                            playSfx(99, 2, 0);
                                            spawnEntity(17, currentEntity[1], currentEntity[2], true);
                                        }
                                    }
                                    else
                                    {
                                        currentEntity[18] = 182;
                                        if (currentEntity[11] >= 14 && velocityX == 0)
                                        {
                                            currentEntity[20] = (short)playerX;
                                            // Returns to state 6 to approach the player's current
                                            // x. It waits for velocityX to reach 0 first.
                                            currentEntity[9] = (short)(currentEntity[9] - 1);
                                            facingRight = currentEntity[1] > playerX;
                                            currentEntity[10] = (short)(!facingRight ? 1 : -1);
                                        }
                                    }
                                    break;
                                case 8:
                                    currentEntity[11] = (short)(currentEntity[11] + 1);
                                    if (currentEntity[11] >= 5 && currentEntity[11] < 23)
                                    {
                                        // Alternates frames 203 and 204 every 3 ticks between
                                        // ticks 5 and 22.
                                        currentEntity[18] = (short)(203 + (currentEntity[11] - 5) / 3 % 2);
                                    }
                                    else
                                    {
                                        currentEntity[18] = 182;
                                    }
                                    break;
                            }
                            break;
                        case 3:
                            if (fireRequested && bufferGraphicsReady())
                            {
                                activeIndex = anchorY;
                                setState(19);
                            }
                            if (playerY >= currentEntity[2] && cameraTop < currentEntity[2] && abs(playerX - currentEntity[1]) <= currentEntity[3] && currentEntity[9] <= 3 && playerState != 16)
                            {
                                setState(22);
                                currentEntity[9] = 2;
                            }
                            switch (currentEntity[9])
                            {
                                case 0:
                                    patrol(245);
                                    break;
                                case 1:
                                    updateWander(false);
                                    break;
                                case 2:
                                    currentEntity[18] = 247;
                                    currentEntity[11] = (short)(currentEntity[11] + 1);
                                    if (currentEntity[11] >= 5)
                                    {
                                        currentEntity[9] = 0;
                                        currentEntity[11] = 0;
                                    }
                                    break;
                                case 3:
                                    advanceFrame();
                                    currentEntity[1] = (short)(currentEntity[1] + currentEntity[10] * 4);
                                    currentEntity[18] = (short)(245 + currentEntity[14]);
                                    currentEntity[11] = (short)(currentEntity[11] + 1);
                                    if (currentEntity[11] >= 50)
                                    {
                                        currentEntity[22] = 0;
                                        currentEntity[9] = 0;
                                        currentEntity[11] = 0;
                                    }
                                    else if (currentEntity[10] * (currentEntity[1] - currentEntity[17]) >= currentEntity[19])
                                    {
                                        currentEntity[10] = (short)(-currentEntity[10]);
                                    }
                                    break;
                                case 4:
                                {
                                    advanceFrame();
                                    currentEntity[18] = (short)(247 + currentEntity[14]);
                                    // [20] is vertical speed in 1/1024 px. Adding 2048 per tick
                                    // adds 2 px/tick, and the check keeps the sum inside the short
                                    // range.
                                    if (currentEntity[20] + 2048 <= 32767)
                                    {
                                        currentEntity[20] = (short)(currentEntity[20] + 2048);
                                    }
                                    currentEntity[2] = (short)(currentEntity[2] + (currentEntity[20] >> 10));
                                    // Horizontal speed [8] is in the same units and loses 256 (a
                                    // quarter pixel) per tick. It moves x only while positive.
                                    currentEntity[8] = (short)(currentEntity[8] - 256);
                                    if (currentEntity[8] > 0)
                                    {
                                        currentEntity[1] = (short)(currentEntity[1] + (currentEntity[10] * currentEntity[8] >> 10));
                                    }
                                    // Leaving the level marks the entity dead, but the rest of
                                    // this tick still runs on it.
                                    if (currentEntity[1] < 0 || currentEntity[1] >= levelWidth)
                                    {
                                        releaseSprite();
                                        currentEntity[0] = -1;
                                    }

                                    int groundY = probeGround(currentEntity[1], currentEntity[2], currentEntity[2] - (currentEntity[20] >> 10), false, false);

                                    if (groundY > 0)
                                    {
                                        if (groundTileType >= 4)
                                        {
                                            currentEntity[21] = (short)groundY;
                                            // [20] still equal to 2048 means only one tick of fall
                                            // before hitting the surface. That case takes the
                                            // shorter landing.
                                            if (currentEntity[20] == 2048)
                                            {
                                                currentEntity[2] = (short)(groundY + 11 - 5);
                                                currentEntity[11] = 8;
                                                drawSplash(false, currentEntity[1], groundY);
                                            }
                                            else
                                            {
                                                currentEntity[2] = (short)(groundY + 11);
                                                currentEntity[11] = 0;
                                                spawnEntity(14, currentEntity[1], groundY, true);
                                            }
                                            playSfx(11, 2, 0);
                                            currentEntity[8] = 2560;
                                            currentEntity[9] = 5;
                                            releaseSprite();
                                        }
                                        else
                                        {
                                            if (currentEntity[8] <= 0)
                                            {
                                                currentEntity[9] = 2;
                                                currentEntity[7] = (short)(currentEntity[7] - 1);
                                                currentEntity[6] = (short)(currentEntity[6] + 1);

                                                // animTable holds 6 bytes per type starting at 252,
                                                // and offset 5 is the restored speed. Example: type
                                                // 3 reads index 252 + 18 + 5 = 275.
                                                currentEntity[8] = (short)animTable[252 + 6 * currentEntity[0] + 5];
                                            }
                                            currentEntity[20] = 0;
                                            currentEntity[2] = (short)groundY;
                                        }
                                    }
                                    if (hitsWall())
                                    {
                                        currentEntity[10] = (short)(-currentEntity[10]);
                                        playSfx(5, 2, 0);
                                    }
                                    break;
                                }
                                case 5:
                                    if (currentEntity[11] < 8)
                                    {
                                        currentEntity[11] = (short)(currentEntity[11] + 1);
                                        break;
                                    }
                                    if (currentEntity[8] > 0)
                                    {
                                        currentEntity[8] = (short)(currentEntity[8] - 256);
                                        currentEntity[1] = (short)(currentEntity[1] + (currentEntity[10] * currentEntity[8] >> 10));
                                    }
                                    // Rises 1 px per tick until within 5 px of the surface y saved
                                    // in [21]. It settles into state 6 only once speed is also
                                    // spent, and [20] then keeps the rest y.
                                    if (currentEntity[2] - currentEntity[21] > 5)
                                    {
                                        currentEntity[2] = (short)(currentEntity[2] - 1);
                                    }
                                    else if (currentEntity[8] <= 0)
                                    {
                                        currentEntity[9] = 6;
                                        currentEntity[8] = 0;
                                        currentEntity[20] = currentEntity[2];
                                    }
                                    break;
                                case 6:
                                    // [27] paces the splash effect: one splash, then 16 ticks
                                    // before the next.
                                    if (currentEntity[27] == 0)
                                    {
                                        drawSplash(false, currentEntity[1], currentEntity[21]);
                                        currentEntity[27] = 16;
                                    }
                                    else
                                    {
                                        currentEntity[27] = (short)(currentEntity[27] - 1);
                                    }
                                    if (currentEntity[8] == 0)
                                    {
                                        // A new drift count in multiples of 3. The entity moves 1
                                        // px only at the end of a count, so it bobs slowly around
                                        // the rest y in [20].
                                        currentEntity[8] = (short)(randomInRange(-1, 1) * 3);
                                    }
                                    else if (currentEntity[8] > 0)
                                    {
                                        if (currentEntity[20] > currentEntity[2] - 2)
                                        {
                                            if (currentEntity[8] == 1)
                                            {
                                                currentEntity[2] = (short)(currentEntity[2] + 1);
                                            }
                                            currentEntity[8] = (short)(currentEntity[8] - 1);
                                        }
                                        else
                                        {
                                            currentEntity[8] = 0;
                                        }
                                    }
                                    else if (currentEntity[20] < currentEntity[2])
                                    {
                                        if (currentEntity[8] == -1)
                                        {
                                            currentEntity[2] = (short)(currentEntity[2] - 1);
                                        }
                                        currentEntity[8] = (short)(currentEntity[8] + 1);
                                    }
                                    else
                                    {
                                        currentEntity[8] = 0;
                                    }
                                    break;
                            }
                            break;
                        case 4:
                            if (fireRequested && currentEntity[15] >= 0 && dy == 0 && abs(playerX + difficulty * 14 - currentEntity[1]) <= 6 && currentEntity[9] <= 1)
                            {
                                activeIndex = anchorY;
                                setState(26);
                                fireRequested = false;
                            }
                            // A linked enemies slot whose first value reaches 10 ends this
                            // entity's normal behaviour. It is counted in counters[3] and switches
                            // to state 2.
                            if (currentEntity[9] <= 1 && currentEntity[15] > 0 && enemies[currentEntity[15] + 0] >= 10)
                            {
                                counters[3] = (byte)(counters[3] + 1);
                                currentEntity[9] = 2;
                                currentEntity[11] = 0;
                                releaseSprite();
                                currentEntity[17] = 0;
                            }
                            switch (currentEntity[9])
                            {
                                case 0:
                                    patrol(255);
                                    break;
                                case 1:
                                    updateWander(true);
                                    currentEntity[18] = 253;
                                    break;
                                case 2:
                                    if (currentEntity[26] > 0)
                                    {
                                        spawnEntity(6, currentEntity[1], currentEntity[2] - 35, false);
                                        currentEntity[26] = 0;
                                    }
                                    currentEntity[18] = 254;
                                    currentEntity[11] = (short)(currentEntity[11] + 1);
                                    if (currentEntity[11] >= 4)
                                    {
                                        currentEntity[11] = 0;
                                        currentEntity[9] = 3;
                                        triggerSpawns(currentEntity[1], currentEntity[2]);
                                        // triggerSpawns can leave currentEntity pointing at
                                        // another record, so this entity is fetched again by its
                                        // index before the remaining writes.
                                        currentEntity = (short[])(short[])sprites.elementAt(anchorY);
                                        SoundManager.pendingCommand = 6;
                                    }
                                    break;
                                case 3:
                                    if (currentEntity[15] > 0)
                                    {
                                        enemies[currentEntity[15] + 0] = -1;
                                        currentEntity[22] = 0;
                                        currentEntity[15] = -1;
                                    }
                                    if (currentEntity[11] < 8)
                                    {
                                        currentEntity[18] = (short)(261 + currentEntity[11] / 2 % 2);
                                    }
                                    else
                                    {
                                        currentEntity[18] = 263;
                                    }
                                    if (currentEntity[11] >= 12)
                                    {
                                        currentEntity[11] = 0;
                                    }
                                    else
                                    {
                                        currentEntity[11] = (short)(currentEntity[11] + 1);
                                    }
                                    break;
                            }
                            // With [25] == 2, frames up to 263 use the alternate set 11 frames
                            // further on.
                            if (currentEntity[25] == 2 && currentEntity[18] <= 263)
                            {
                                currentEntity[18] = (short)(currentEntity[18] + 11);
                            }
                            if (currentEntity[15] > 0 && currentEntity[9] < 2)
                            {
                                updateSegment(currentEntity[15], currentEntity[1] - currentEntity[16], 0, false);
                            }
                            break;
                        case 5:
                            if (currentEntity[9] <= 5)
                            {
                                updateSpriteState(dy, dx, 208);
                            }
                            else if (currentEntity[9] == 6)
                            {
                                currentEntity[18] = (short)(217 + currentEntity[11] / 2 % 2);
                                currentEntity[11] = (short)(currentEntity[11] + 1);
                                if (currentEntity[11] >= 9)
                                {
                                    currentEntity[11] = 0;
                                    activeIndex2 = -1;
                                    currentEntity[18] = 207;
                                    currentEntity[9] = 5;
                                }
                            }
                            else
                            {
                                currentEntity[18] = (short)(212 + currentEntity[11] / 2 % 2);
                                currentEntity[11] = (short)(currentEntity[11] + 1);
                                if (currentEntity[11] >= 12)
                                {
                                    currentEntity[11] = 0;
                                    currentEntity[9] = 5;
                                }
                            }
                            break;
                        case 6:
                            if (currentEntity[9] == 0)
                            {
                                patrol(219);
                                if (fireRequested && currentEntity[20] == 0 && bufferGraphicsReady())
                                {
                                    activeIndex = anchorY;
                                    setState(30);
                                    currentEntity[9] = 2;
                                    faceTarget();
                                }
                            }
                            else if (currentEntity[9] == 1)
                            {
                                updateWander(false);
                            }
                            else if (currentEntity[9] == 2)
                            {
                                if (abs(playerY - currentEntity[9]) < 20 && playerState != 2 && playerState != 30)
                                {
                                    currentEntity[9] = 0;
                                    activeIndex2 = -1;
                                    currentEntity[2] = (short)playerY;
                                }
                            }
                            break;
                        case 7:
                            // Type 7 rides on the entity just before it in the list and dies if
                            // that entity is not type 6. A type 7 must therefore never sit at
                            // index 0.
                            if (((short[])(short[])sprites.elementAt(anchorY - 1))[0] != 6)
                            {
                                currentEntity[0] = -1;
                                continue;
                            }
                            currentEntity[1] = ((short[])(short[])sprites.elementAt(anchorY - 1))[1];
                            currentEntity[2] = ((short[])(short[])sprites.elementAt(anchorY - 1))[2];
                            currentEntity[10] = ((short[])(short[])sprites.elementAt(anchorY - 1))[10];
                            advanceFrame();
                            if (currentEntity[9] == 0)
                            {
                                if (currentEntity[20] > 0)
                                {
                                    currentEntity[0] = -1;
                                }
                                else
                                {
                                    currentEntity[18] = 225;
                                    if (((short[])(short[])sprites.elementAt(anchorY - 1))[9] == 0)
                                    {
                                        // Copies the carrier's animation phase so both stay in
                                        // step while the carrier is idle.
                                        currentEntity[14] = ((short[])(short[])sprites.elementAt(anchorY - 1))[14];
                                    }
                                    else if (activeIndex2 == anchorY)
                                    {
                                        currentEntity[9] = 1;
                                        currentEntity[7] = (short)(currentEntity[7] - 2);
                                        currentEntity[6] = (short)(currentEntity[6] - 1);
                                    }
                                }
                            }
                            else
                            {
                                currentEntity[18] = 231;
                                if (currentEntity[9] == 0)
                                {
                                    currentEntity[7] = (short)(currentEntity[7] + 2);
                                    currentEntity[9] = 0;
                                    currentEntity[6] = (short)(currentEntity[6] + 1);
                                }
                                else if (activeIndex2 < 0)
                                {
                                    currentEntity[0] = -1;
                                    currentEntity[20] = 1;
                                }
                            }
                            currentEntity[18] = (short)(currentEntity[18] + currentEntity[14]);
                            break;
                        case 8:
                            if (currentEntity[25] == -2)
                            {
                                currentEntity[18] = (short)(326 + currentEntity[11] % 3);
                            }
                            else
                            {
                                currentEntity[18] = (short)(323 + currentEntity[11] % 9);
                            }
                            currentEntity[11] = (short)(currentEntity[11] + 1);
                            // Contact zone 38 px ahead of the entity, ±13 px, and within 36 px
                            // below its y.
                            if (currentEntity[2] - 36 < playerY && abs((currentEntity[1] + currentEntity[10] * 38) - playerX) <= 13)
                            {
                                if (playerState != 15 && playerState != 13)
                                {
                                    activeIndex2 = anchorY;
                                    setState(15);
                                }
                                else if (currentEntity[11] >= currentEntity[23])
                                {
                                    setState(33);
                                }
                            }
                            // anchorY is tested first so index 0 never reads element -1. This
                            // entity lives only while the previous one stays in state 6.
                            if (anchorY == 0 || ((short[])(short[])sprites.elementAt(anchorY - 1))[9] != 6)
                            {
                                currentEntity[0] = -1;
                            }
                            else if (currentEntity[11] >= currentEntity[23])
                            {
                                // [23] is this entity's lifetime in ticks. [25] picks what is
                                // released when it expires: 0 clears activeIndex2, -1 resets the
                                // sprite at index [27] (unless that sprite's state is 10 or
                                // above), and anything else clears flag 8 of the objectData record
                                // at [27].
                                if (currentEntity[25] == 0)
                                {
                                    activeIndex2 = -1;
                                }
                                else if (currentEntity[25] == -1)
                                {
                                    if (((short[])(short[])sprites.elementAt(currentEntity[27]))[9] < 10)
                                    {
                                        ((short[])(short[])sprites.elementAt(currentEntity[27]))[9] = 8;
                                        ((short[])(short[])sprites.elementAt(currentEntity[27]))[11] = 0;
                                        ((short[])(short[])sprites.elementAt(currentEntity[27]))[25] = 0;
                                    }
                                }
                                else
                                {
                                    objectData[currentEntity[27] + 8] = 0;
                                }
                                currentEntity[0] = -1;
                            }
                            break;
                        case 9:
                            altitude = currentAltitude;
                            updateTarget(dx);
                            // When the player is at a different height, within 30 px and facing
                            // the other way, this entity enters the ending sequence in state 3.
                            if (currentEntity[2] != playerY && dx <= 30 && difficulty != currentEntity[10] && currentEntity[9] < 3)
                            {
                                currentEntity[22] = -1;
                                currentEntity[9] = 3;
                                currentEntity[4] = 60;
                                currentEntity[11] = 0;
                            }
                            switch (currentEntity[9])
                            {
                                case 0:
                                    if (currentEntity[26] > 0)
                                    {
                                        // Walks toward the player while more than 35 px away. It
                                        // never walks within 60 px of the level's right end.
                                        if (dx > 35 && currentEntity[1] < levelWidth - 60)
                                        {
                                            advanceFrame();
                                            currentEntity[1] = (short)(currentEntity[1] + currentEntity[8]);
                                            currentEntity[18] = (short)(338 + currentEntity[14]);
                                        }
                                        else
                                        {
                                            currentEntity[9] = 1;
                                            currentEntity[11] = 0;
                                        }
                                        break;
                                    }
                                    if (dx < 88)
                                    {
                                        currentEntity[26] = 1;
                                    }
                                    currentEntity[18] = 341;
                                    break;
                                case 1:
                                    currentEntity[18] = 339;
                                    currentEntity[11] = (short)(currentEntity[11] + 1);
                                    if (currentEntity[11] >= 2)
                                    {
                                        if (dx > 35)
                                        {
                                            currentEntity[9] = 0;
                                        }
                                        else
                                        {
                                            currentEntity[9] = 2;
                                        }
                                        currentEntity[11] = 0;
                                    }
                                    break;
                                case 2:
                                    currentEntity[18] = (short)(342 + currentEntity[11] / 6);
                                    currentEntity[11] = (short)(currentEntity[11] + 1);
                                    if (currentEntity[11] >= 12)
                                    {
                                        if (dx > 35)
                                        {
                                            currentEntity[9] = 1;
                                        }
                                        currentEntity[11] = 0;
                                    }
                                    break;
                                case 3:
                                    currentEntity[18] = 344;
                                    if (currentEntity[2] == playerY)
                                    {
                                        currentEntity[11] = (short)(currentEntity[11] - 1);
                                        if (currentEntity[11] <= 0)
                                        {
                                            currentEntity[4] = 30;
                                            currentEntity[9] = 1;
                                            currentEntity[22] = 0;
                                            currentEntity[18] = 341;
                                        }
                                    }
                                    else if (currentEntity[11] <= 5)
                                    {
                                        currentEntity[11] = (short)(currentEntity[11] + 1);
                                    }
                                    break;
                                default:
                                    currentEntity[11] = (short)(currentEntity[11] + 1);
                                    if (currentEntity[11] >= 12)
                                    {
                                        // After 12 ticks this entity turns into type 13. Its
                                        // counter starts at -3.
                                        currentEntity[0] = 13;
                                        currentEntity[9] = 1;
                                        currentEntity[7] = (short)(currentEntity[7] + 2);
                                        currentEntity[11] = -3;
                                        currentEntity[8] = (short)(currentEntity[8] + 1);
                                        playSfx(35, 2, 0);
                                    }
                                    else if (currentEntity[11] == 1)
                                    {
                                        spawnEntity(17, currentEntity[1], currentEntity[2], false);
                                    }
                                    break;
                            }
                            break;
                        case 10:
                            if (currentEntity[9] <= 5)
                            {
                                updateSpriteState(dy, dx, 285);
                                if (currentEntity[9] <= 2 && playerState == 0 && dy == 0 && dx <= 50 && globalTick >= 20)
                                {
                                    currentEntity[9] = 3;
                                }
                            }
                            else if (currentEntity[9] == 6)
                            {
                                // Frames 291 to 296 cycle every 12 ticks. The whole sequence lasts
                                // 24 ticks.
                                currentEntity[18] = (short)(291 + currentEntity[11] % 12 / 2);
                                currentEntity[11] = (short)(currentEntity[11] + 1);
                                if (currentEntity[11] >= 24)
                                {
                                    counters[6] = (byte)(counters[6] + 1);
                                    currentEntity[11] = 0;
                                    currentEntity[9] = 1;
                                    currentEntity[20] = 0;
                                    animFrame = 125;
                                    setState(32);
                                    activeIndex2 = -1;
                                }
                                else if (currentEntity[11] % 3 == 0)
                                {
                                    // Every third tick, a type 15 effect spawns at a random spot
                                    // around the player.
                                    spawnEntity(15, playerX + randomInRange(-6, 6), playerY - randomInRange(0, 33), true);
                                }
                            }
                            else
                            {
                                updateSpriteAnimation(285);
                            }
                            updateAnimFrame();
                            break;
                        case 11:
                            if (currentEntity[9] <= 5)
                            {
                                updateSpriteState(dy, dx, 299);
                            }
                            else if (currentEntity[9] == 6)
                            {
                                currentEntity[18] = (short)(307 + currentEntity[11] / 2);
                                currentEntity[11] = (short)(currentEntity[11] + 1);
                                if (currentEntity[11] >= 4)
                                {
                                    activeIndex2 = -1;
                                    currentEntity[9] = 5;
                                }
                            }
                            else
                            {
                                updateSpriteAnimation(299);
                            }
                            updateAnimFrame();
                            break;
                        case 12:
                            if (currentEntity[9] <= 5)
                            {
                                findTarget();
                                updateSpriteState(dy, dx, 311);
                                if (playerState == 12 && dy == 0 && currentEntity[9] <= 2 && !isPathBlocked(playerX))
                                {
                                    currentEntity[9] = 3;
                                    currentEntity[11] = 0;
                                }
                            }
                            else if (currentEntity[9] == 6)
                            {
                                if (currentEntity[11] < 6)
                                {
                                    currentEntity[18] = (short)(320 + currentEntity[11] / 2);
                                }
                                else if (currentEntity[11] == 6)
                                {
                                    short[] newEntry;

                                    (newEntry = new short[29])[0] = 8;
                                    newEntry[1] = currentEntity[1];
                                    newEntry[2] = currentEntity[2];
                                    newEntry[12] = -1;
                                    newEntry[10] = currentEntity[10];
                                    newEntry[3] = 51;
                                    newEntry[5] = 51;
                                    newEntry[4] = 36;
                                    if (currentEntity[25] < 0)
                                    {
                                        newEntry[25] = currentEntity[25];
                                        newEntry[27] = currentEntity[27];
                                        if (newEntry[27] == activeIndex2)
                                        {
                                            activeIndex2 = -1;
                                        }
                                    }
                                    else
                                    {
                                        // The new entry sits at anchorY + 1, so activeIndex2
                                        // points at it. It is processed later in this same pass.
                                        activeIndex2 = anchorY + 1;
                                    }
                                    if (currentEntity[25] >= -1)
                                    {
                                        // Lifetime of the new entry in ticks: 18 normally, 6 when
                                        // [25] is below -1.
                                        newEntry[23] = 18;
                                    }
                                    else
                                    {
                                        newEntry[23] = 6;
                                    }
                                    currentEntity[25] = 0;
                                    sprites.insertElementAt(newEntry, anchorY + 1);
                                }
                                currentEntity[11] = (short)(currentEntity[11] + 1);
                                // State 6 lasts 25 ticks, or 13 when [25] is -2 or lower.
                                if (currentEntity[25] >= -1 && currentEntity[11] >= 25 || currentEntity[25] <= -2 && currentEntity[11] >= 13)
                                {
                                    currentEntity[11] = 0;
                                    currentEntity[20] = 0;
                                    currentEntity[9] = 1;
                                }
                            }
                            else if (currentEntity[9] <= 12)
                            {
                                updateSpriteAnimation(311);
                            }
                            else
                            {
                                advanceFrame();
                                currentEntity[1] = (short)(currentEntity[1] + currentEntity[10] * currentEntity[8]);
                                currentEntity[18] = (short)(311 + currentEntity[14]);
                                if (currentEntity[25] == -1)
                                {
                                    short[] target = (short[])(short[])sprites.elementAt(currentEntity[27]);
                                    int dist;

                                    // dist is the gap to the target minus the reach in [26].
                                    // Negative means contact. Less than speed [8] means the next
                                    // step would reach it, so the entity winds up in state 6
                                    // instead.
                                    if ((dist = abs(currentEntity[1] - target[1]) - currentEntity[26]) < 0)
                                    {
                                        currentEntity[9] = 9;
                                        if (target[9] == 9 || target[9] == 6 || target[9] == 5)
                                        {
                                            activeIndex2 = -1;
                                            setState(0);
                                        }
                                        target[9] = 7;
                                    }
                                    else if (dist < currentEntity[8])
                                    {
                                        currentEntity[11] = 0;
                                        currentEntity[9] = 6;
                                        target[9] = 7;
                                    }
                                }
                                else
                                {
                                    int dist;

                                    if ((dist = abs(currentEntity[1] - (objectData[currentEntity[27] + 1] + 6)) - currentEntity[26]) < 0)
                                    {
                                        currentEntity[9] = 9;
                                    }
                                    else if (dist < currentEntity[8])
                                    {
                                        currentEntity[11] = 0;
                                        currentEntity[9] = 6;
                                    }
                                }
                            }
                            updateAnimFrame();
                            break;
                        case 13:
                        {
                            int steps = 0;

                            // Run at least one step, then keep stepping while the entity is still
                            // well below the view or horizontally off-screen. && binds tighter
                            // than ||, so each clause has its own cap: up to difficulty2 + 2 steps
                            // for the vertical case and difficulty2 steps for the horizontal case.
                            do
                            {
                                updatePlayer(dx);
                                steps++;
                            }
                            while (currentEntity[2] - 30 - currentEntity[11] * 6 >= viewY + 220 && steps <= difficulty2 + 2 || (currentEntity[1] < viewX - 24 || currentEntity[1] >= viewX + 176 + 24) && steps <= difficulty2);
                            break;
                        }
                    }
                }

                // Remember this tick's x so next tick's x minus [16] gives the displacement passed
                // to updateSegment.
                currentEntity[16] = currentEntity[1];
            }

            // Spawn scan over the map. columnIndex holds start offsets into rowIndex for each
            // cell, laid out columnCount cells per row. It covers the cell before cellRow (unless
            // cellRow is in the first column) through up to two cells after it, never past the end
            // of the row.
            int reverse = 0;
            byte lowBound;
            if (cellRow % columnCount == 0)
            {
                lowBound = columnIndex[cellRow];
            }
            else
            {
                lowBound = columnIndex[cellRow - 1];
            }
            int span;
            // Example: with columnCount = 5 and cellRow = 7, the column is 2, span is 5 - 2 - 1 =
            // 2, lowBound is columnIndex[6] and highBound is columnIndex[10]. columnIndex must
            // hold at least cellRow + 2 + span entries.
            if ((span = columnCount - cellRow % columnCount - 1) > 2)
            {
                span = 2;
            }

            byte highBound = columnIndex[cellRow + 1 + span];
            int scan = columnIndex[cellRow + 1];

            // walk the map objects leftwards from the current cell first, then rightwards, spawning the visible ones
            while (true)
            {
                if (reverse != 0)
                {
                    // The rightward pass ends at highBound or at the first object starting 45 px
                    // or more past the right edge of the 176 px view. That return is also the end
                    // of this method.
                    if (++scan >= highBound || entityData[(currentIndex = rowIndex[scan] * 8) + 1] >= viewX + 176 + 45)
                    {
                        return;
                    }
                }
                else
                {
                    // The leftward pass starts at the last entry of the current cell and stops at
                    // lowBound or at the first object whose right edge lies more than 45 px left
                    // of the view.
                    if (--scan >= 0)
                    {
                        currentIndex = rowIndex[scan] * 8;
                    }
                    if (scan < lowBound || entityData[currentIndex + 1] + entityData[currentIndex + 3] < viewX - 45)
                    {
                        // Switch to the rightward pass. The next ++ lands on columnIndex[cellRow +
                        // 1], the first entry after the current cell, so no entry is visited
                        // twice.
                        scan = (columnIndex[cellRow + 1] - 1);
                        reverse = 1;
                        continue;
                    }
                }
                // Only objects inside the vertical window, with 55 px margins, whose spawned flag
                // at offset 7 is clear get a sprite. The flag is cleared again when the sprite
                // dies.
                if (entityData[currentIndex + 2] >= viewY - 55 && entityData[currentIndex + 2] - entityData[currentIndex + 4] < viewY + 220 + 55 && entityData[currentIndex + 7] == 0)
                {
                    spawnSprite((short)currentIndex, 0, (short)-1);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
