import com.nokia.mid.ui.DirectGraphics;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements Runnable {

    static final int      PLAYER_RUN_SPEED_MAX  = 262144;
    static final int      MAX_TIMER_TICKS       = 50;
    static final int      FIXTURE_STRIDE        = 10;

    public static int      frame;
    public static int      baseX;
    public static boolean  paused;
    public static Image    spriteSheet;
    public static Image    backBuffer;
    public static Graphics screenGraphics;
    public static Graphics graphics;
    public static DirectGraphics directGraphics;
    public static int      cameraX;
    public static int      cursorRow;
    public static int      lives;
    public static int      altitude2;
    public static int      timer;
    public static short    playerInvulnFrames;
    public static int      rowCount;
    public static int      altitude;
    public static int      distance;
    public static int      combo;
    public static int      selectedIndex;
    public static byte[]   byteTable;
    public static short[]  entityData;
    public static Vector   sprites;
    public static short[]  currentEntity;
    public static int      activeIndex2;
    public static int      anchorY;
    public static boolean  facingRight;
    public static int      difficulty;
    public static int      bonusTimer;
    public static int      actionTimer;
    public static int      difficulty2;
    public static byte[]   flagBytes;
    public static int      prevViewX;
    public static int      playerX;
    public static int      playerY;
    public static int      velocityX;
    public static int      flagCount;
    public static int      playerState;
    public static int      bonusState;
    public static int      groundFlag;
    public static int      comboCount;
    public static boolean  exiting;
    public static byte[]   levelData;
    public static byte[]   counters;
    // Per-column lists of fixture indices into objectData.
    public static byte[][] cellLists;
    public static byte     columnCount;
    public static int      actionFrames;
    public static int      difficultyMode;
    public static short[]  objectData;
    public static int      currentIndex;
    public static short    maxCameraY;
    public static int      levelWidth;
    public static int      viewX;
    public static int      viewY;

    // --- update methods ---

    // Per-tick update: target check, exit trigger, then the state machine.
    public static final void updatePlayer(int frame) {
        updateTarget(frame);
        // Exit is taken only from states 0 and 1. facingRight is true when the player is right of
        // the entity and the entity is at least 132 from the right edge, or the player is left of
        // it and it lies within 132 of the left edge.
        if (comboCount == 2 && currentEntity[9] <= 1) {
            exiting         = true;
            currentEntity[9]    = 5;
            bonusTimer      = 0;
            actionTimer = 0;
             facingRight = (playerX >= currentEntity[1] && currentEntity[1] <= levelWidth - 132)
                       || (playerX <  currentEntity[1] && currentEntity[1] < 132);
        }
        // currentEntity[27] is a skip counter: while it is positive, the tick only counts it down.
        // Transitions load it with 2 - difficulty2, so at difficulty2 0 the entity idles two
        // ticks, and at 2 it does not idle.
        if (currentEntity[27] > 0) {
            --currentEntity[27];
            return;
        }
        switch (currentEntity[9]) {
            case 0:
                faceTarget();
                advanceFrame();
                currentEntity[1]          += currentEntity[10] * currentEntity[8];
                currentEntity[18] = (short) (347 + currentEntity[14]);
                if (frame > MAX_TIMER_TICKS) return;
                currentEntity[9] = 1;
                return;
            case 1:
                currentEntity[18] = 349;
                ++currentEntity[11];
                if (frame > MAX_TIMER_TICKS) {
                    currentEntity[9]        = 0;
                } else {
                    currentEntity[20]         = 0;
                    currentEntity[9]        = 2;
                    currentEntity[27] = (short)(2 - difficulty2);
                    // 666 in currentEntity[25] marks the target length as pending. State 2
                    // replaces it with a computed value before the chain moves.
                    currentEntity[25] = 666;
                    currentEntity[22]    = -1;
                }
                currentEntity[11] = 0;
                return;
            case 2:
                currentEntity[18] = 353;
                if (currentEntity[26] > 0) {
                    --currentEntity[26];
                }
                if (frame > MAX_TIMER_TICKS) {
                    currentEntity[25] = 0;
                } else if (playerState == 16) {
                    // Rounds the vertical gap up to whole 6-pixel links, the spacing drawChain and
                    // currentEntity[4] use. A gap of 13 gives (13 + 5) / 6 = 3 links.
                    currentEntity[25] = (short) ((currentEntity[2] - playerY + 5) / 6);
                } else if (currentEntity[25] == 666) {
                    if (flagCount == 0) {
                        currentEntity[25] = (short) ((currentEntity[2] - playerY + 5) / 6);
                        return;
                    }
                    // Nothing follows the switch, so this break ends the tick like a return. The
                    // chain stays pending while flagCount is not 0.
                    break;
                }
                faceTarget();
                if (currentEntity[25] - currentEntity[11] == 0) {
                    if (currentEntity[11] == 0 && frame > MAX_TIMER_TICKS) {
                        currentEntity[9]        = 0;
                        currentEntity[22]    = 0;
                        currentEntity[18] = 349;
                    } else if (currentEntity[26] <= 0 && groundFlag == 0) {
                        currentEntity[27]           = (short)(2 - difficulty2);
                        currentEntity[9]      = 3;
                        currentEntity[23] = -1;
                        // Ceiling of (|dx| - 30) / 3, since each tail segment adds 3 pixels. At
                        // |dx| = 40 this is (10 + 2) / 3 = 4. A player much closer than 30 gives a
                        // negative value, hence the clamp to 0.
                        currentEntity[25]      = (short) (((abs(playerX - currentEntity[1]) - 30) + 3 - 1) / 3);
                        if (currentEntity[25] < 0) {
                            currentEntity[25] = 0;
                        }
                    }
                } else if (currentEntity[25] > currentEntity[11]) {
                    ++currentEntity[11];
                } else {
                    --currentEntity[11];
                }
                // Height follows the chain: 30 plus 6 per link, so 3 links give 48. updateTarget
                // treats currentEntity[2] - currentEntity[4] as the entity's top.
                currentEntity[4] = (short) (30 + currentEntity[11] * 6);
                return;
            case 3:
                currentEntity[18] = 354;
                // A negative currentEntity[25] means retract. The tail shrinks one segment per
                // tick, and once it is at 0 control goes back to state 2 with a pending target.
                if (currentEntity[23] == 0 && currentEntity[25] < 0) {
                    currentEntity[27]           = (short)(2 - difficulty2);
                    currentEntity[9]      = 2;
                    currentEntity[25]      = 666;
                    currentEntity[18] = 353;
                    return;
                }
                if (currentEntity[25] >= 0) {
                    if (currentEntity[23] < currentEntity[25]) {
                        ++currentEntity[23];
                    } else {
                        currentEntity[27]         = (short)(2 - difficulty2);
                        ++currentEntity[9];
                    }
                } else {
                    currentEntity[23] = (short)(currentEntity[23] - 1);
                }
                // Grows 3 pixels per segment, the same step drawTail advances per segment.
                currentEntity[5] = (short) (7 + currentEntity[23] * 3);
                return;
            case 4:
                if (currentEntity[26] == 3) {
                    spawnEntity(10, currentEntity[1], currentEntity[2], false);
                }
                ++currentEntity[26];
                if (currentEntity[26] < 8) return;
                ++currentEntity[20];
                if (currentEntity[20] < 5 - difficulty2 || currentEntity[20] > 8 - difficulty2) {
                    currentEntity[27]   = (short)(2 - difficulty2);
                    currentEntity[9] = 3;
                    currentEntity[25]  = -1;
                } else {
                    currentEntity[26] = 3;
                }
                if (playerState == 16) {
                    // currentEntity[26] is the cooldown that state 2 counts down before it may
                    // extend again. While the player is in state 16 it is 25 - actionFrames.
                    currentEntity[26] = (short) ((19 - actionFrames) + 6);
                    return;
                }
                currentEntity[26] = 0;
                return;
            case 5:
                faceTarget();
                currentEntity[18] = 349;
                if (sprites.size() == 1
                        && (currentEntity[2] - (171 + viewY) == 0 || viewY >= maxCameraY)
                        && (currentEntity[1] - (88 + viewX) == 0
                        || (currentEntity[1] <= 88 && viewX <= 0)
                        || (currentEntity[1] >= levelWidth - 88 && viewX >= maxCameraY))) {
                    // The new sprite raises sprites.size() above 1, which keeps this from firing
                    // on later ticks. currentEntity now refers to the new sprite, so the method
                    // must return at once.
                    spawnSprite((short) 2, -currentEntity[1], currentEntity[2]);
                }
                return;
            default:
                return;
        }
    }

    // Pins the player's X beside the entity when the player runs into it.
    public static final void updateTarget(int frame) {
        // Acts only while not exiting, for frame values up to 10, and when playerY is below the
        // entity's top.
        if (exiting || frame > 10 || playerY <= currentEntity[2] - currentEntity[4]) return;
        // Puts the player 11 pixels out on the side given by prevViewX.
        if (prevViewX > currentEntity[1]) {
            playerX     = currentEntity[1] + 11;
        } else {
            playerX        = currentEntity[1] - 11;
        }
        bonusTimer      = 0;
        if (abs(velocityX) > PLAYER_RUN_SPEED_MAX) {
            setState(49);
        }
    }

    public static final void drawChain(int screenX, int screenY) {
        // Kinds 0 to 12 use offset 0, and kinds 13 to 25 use offset 1.
        int variantOffset = currentEntity[0] / 13;
        drawPartAt(345 + variantOffset, currentEntity[10] > 0, screenX, screenY, false);
        screenY -= 6;
        screenX -= 3;
        if (currentEntity[10] < 0 && variantOffset > 0) --screenX;
        // Draws currentEntity[11] links, each 6 pixels above the last.
        for (int i = 1; i <= currentEntity[11]; i++) {
            screenY -= 6;
            drawClippedPart(382 + variantOffset, currentEntity[10] > 0, screenX, screenY);
        }
    }

    public static final void drawTail(int screenX, int screenY) {
        screenY -= 15;
        // Segments start 5 pixels out and step 3 pixels in the facing direction. Facing right from
        // x with two segments gives parts at x+5 and x+8, then the end piece at x+11.
        int seg = screenX + currentEntity[10] * 5;
        for (int i = 1; i <= currentEntity[23]; i++) {
            drawPartAt(355, currentEntity[10] > 0, seg, screenY, false);
            seg += currentEntity[10] * 3;
        }
        drawPartAt(356, currentEntity[10] > 0, seg, screenY, false);
    }

    public static final void updateSpriteState(int dx, int dy, int baseFrame) {
        switch (currentEntity[9]) {
            case 0:
                patrol(baseFrame);
                if (currentEntity[20] > 0) {
                    if (dy >= 60 || (playerState == 0 && dx <= -70)) {
                        currentEntity[20] = 0;
                    } else if (dx <= 16 && dx >= -33 && bonusState != 2 && !isPathBlocked(playerX)) {
                        currentEntity[9] = 3;
                    }
                }
                break;
            case 1:
                updateWander(true);
                currentEntity[18] = 0;
                break;
            case 2:
                ++currentEntity[11];
                if (currentEntity[11] == 3 || currentEntity[11] == 7) {
                    currentEntity[10] = (short) (-currentEntity[10]);
                } else if (currentEntity[11] >= 9) {
                    currentEntity[11] = 0;
                    currentEntity[9] = 0;
                }
                currentEntity[18] = 0;
                break;
            case 3:
                faceTarget();
                if (dx < -33 || dx >= 33 || bonusState == 2) {
                    // Zero or negative when the stored target x is level with the entity or behind
                    // it relative to its facing.
                    if (currentEntity[10] * (currentEntity[20] - currentEntity[1]) <= 0) {
                        currentEntity[9] = 4;
                    }
                } else if (playerState == 15 || playerState == 27 || playerState == 16 || playerState == 46 || playerState == 13) {
                    currentEntity[9] = 1;
                    currentEntity[20] = 0;
                    break;
                } else if (currentEntity[0] == 5) {
                    if (dx == 0 && currentEntity[10] == difficulty) {
                        if (dy <= 19 && dy >= 15 && velocityX == 0) {
                            currentEntity[9] = 6;
                            setState(15);
                            activeIndex2 = anchorY;
                        } else if (dy < 15) {
                            currentEntity[9] = 7;
                            setState(27);
                        }
                    } else if (dy <= 31 && dy >= 27 && velocityX == 0) {
                        currentEntity[9] = 7;
                        if (dx != 0) {
                            setState(27);
                        } else {
                            setState(15);
                        }
                    } else if (dy < 27) {
                        currentEntity[9] = 7;
                        setState(27);
                    }
                    currentEntity[20] = (short) (playerX);
                } else if (dy > currentEntity[26] || playerState == 2) {
                    currentEntity[20] = (short) (playerX);
                } else {
                    if (currentEntity[0] == 11) {
                        facingRight = currentEntity[10] < 0;
                    }
                    currentEntity[9] = 9;
                    // Checks room to back away behind the entity. If that and the far side of the
                    // player are both blocked, it gives up and wanders.
                    if (isPathBlocked(currentEntity[1] - currentEntity[10] * ((currentEntity[26] - dy) + currentEntity[8] + 6))) {
                        if (isPathBlocked(playerX + currentEntity[10] * ((currentEntity[26] + currentEntity[8]) + 6))) {
                            currentEntity[9] = 1;
                            currentEntity[11] = 0;
                            break;
                        }
                        currentEntity[10] = (short) (-currentEntity[10]);
                    }
                    // State 12 is advanced straight to 13 without setState.
                    if (playerState == 12) {
                        ++playerState;
                        return;
                    } else {
                        setState(15);
                        return;
                    }
                }
                currentEntity[11] = 0;
                if (currentEntity[9] == 3) {
                    // Off-level positions skip the wall checks. hitsWall may snap currentEntity[1]
                    // against a wall as a side effect.
                    if (currentEntity[1] < 0 || currentEntity[1] > levelWidth || (!hitsWall() && !isPathClear())) {
                        advanceFrame();
                        currentEntity[18] = (short) (baseFrame + currentEntity[14]);
                        currentEntity[1] += currentEntity[10] * (currentEntity[8] + 1);
                        break;
                    } else {
                        currentEntity[20] = 1;
                        currentEntity[9] = 4;
                    }
                }
                break;
            case 4:
                if ((currentEntity[1] > playerX) != (currentEntity[10] > 0) || dx < -currentEntity[4]) {
                    if ((currentEntity[11] == 0 && (currentEntity[1] < viewX - currentEntity[3] || currentEntity[1] >= viewX + 176 + currentEntity[3])) || currentEntity[0] != 5) {
                        currentEntity[9] = 3;
                    } else if (currentEntity[11] > 1 && currentEntity[11] <= 6) {
                        // For counter values 2 to 6 this gives frames 215, 216, 216, 215, 215. The
                        // sound command is queued when the counter is 4.
                        currentEntity[18] = (short) (215 + (((currentEntity[11] - 1) / 2) % 2));
                        if (currentEntity[11] - 1 == 3) {
                            SoundManager.pendingCommand = 4;
                        }
                    } else {
                        currentEntity[18] = 214;
                        if (currentEntity[11] >= 7) {
                            currentEntity[9] = 3;
                        }
                    }
                    if (currentEntity[9] == 3) {
                        if (currentEntity[20] == 1 || bonusState == 2 || dx < -33 || dx >= 33) {
                            currentEntity[9] = 0;
                            currentEntity[20] = (short) (playerX);
                        }
                    }
                    ++currentEntity[11];
                    break;
                }
                currentEntity[10] = (short) (-currentEntity[10]);
                currentEntity[18] = 0;
                break;
            case 5:
                currentEntity[18] = 0;
                ++currentEntity[11];
                if (currentEntity[11] >= 20) {
                    if (currentEntity[17] > currentEntity[1]) {
                        currentEntity[10] = 1;
                    } else {
                        currentEntity[10] = -1;
                    }
                    currentEntity[9] = 0;
                    ++counters[7];
                    currentEntity[20] = 0;
                    if (currentEntity[0] == 5) {
                        setState(0);
                    }
                }
                break;
            default:
                break;
        }
        // 0 means no state chose a frame this tick, so the base frame is used.
        if (currentEntity[18] == 0) {
            if (currentEntity[0] == 5) {
                currentEntity[18] = (short) (baseFrame - 1);
            } else {
                currentEntity[18] = (short) (baseFrame + currentEntity[14]);
            }
        }
    }

    // Per-tick behaviour for states 7 to 11 and the fallback state. Sets currentEntity[18] to the sprite frame id.
    public static final void updateSpriteAnimation(int baseFrame) {
        int d2;
        ++currentEntity[11];
        if (currentEntity[9] == 7) {
            currentEntity[18] = (short) baseFrame;
            return;
        }
        if (currentEntity[9] == 8) {
            if (currentEntity[11] >= 30) {
                currentEntity[9] = 1;
                tickTimer();
                return;
            }
        } else if (currentEntity[9] == 9) {
            // currentEntity[25] chooses what to back away from: the player when 0 or more, the
            // sprite indexed by currentEntity[27] when -1, otherwise the fixture at objectData
            // offset currentEntity[27].
            if (currentEntity[25] >= 0) {
                d2 = abs(currentEntity[1] - playerX);
            } else if (currentEntity[25] == -1) {
                d2 = abs(currentEntity[1] - ((short[]) sprites.elementAt(currentEntity[27]))[1]);
            } else {
                d2 = abs(currentEntity[1] - (objectData[currentEntity[27] + 1] + 6));
            }
            // Keeps backing off until the distance reaches currentEntity[26], which spawnSprite
            // sets per kind (17, 20 or 45).
            if (d2 < currentEntity[26]) {
                advanceFrame();
                currentEntity[1] -= currentEntity[10] * currentEntity[8];
                currentEntity[18] = (short) (baseFrame + currentEntity[14]);
                return;
            } else {
                currentEntity[9] = 6;
                currentEntity[11] = 0;
                if (currentEntity[25] >= 0 && currentEntity[0] != 12) {
                    activeIndex2 = anchorY;
                    if (currentEntity[0] == 11) {
                        ++actionFrames;
                        currentEntity[20] = 0;
                        return;
                    }
                    return;
                }
            }
        } else if (currentEntity[9] == 10) {
            currentEntity[18] = (short)baseFrame;
            if (currentEntity[11] == 1) {
            	applyHit(10, 2, 0);
                counters[8]++;
                spawnEntity(17, currentEntity[1], currentEntity[2], false);
                return;
            } else if (currentEntity[11] >= 12) {
                currentEntity[11] = 0;
                currentEntity[9]++;
            }
            return;
        } else if (currentEntity[9] == 11) {
            // The first 9 ticks only wait. From tick 10 it walks, bouncing at currentEntity[19]
            // from its home x in currentEntity[17], and leaves the state at tick 60.
            if (currentEntity[11] >= 10) {
                advanceFrame();
                currentEntity[1] += currentEntity[10] * (currentEntity[8] + 1);
                currentEntity[18] = (short) (baseFrame + currentEntity[14]);
                if (currentEntity[11] >= 60) {
                    ++currentEntity[9];
                    currentEntity[11] = 0;
                } else if (currentEntity[10] * (currentEntity[1] - currentEntity[17]) >= currentEntity[19]) {
                    currentEntity[10] = (short) (-currentEntity[10]);
                }
                if (playerState != 16 && abs(currentEntity[1] - playerX) < 20 && playerY >= currentEntity[2] - 36 + 3 && playerY <= currentEntity[2]) {
                    setState(16);
                    return;
                }
            } else {
                return;
            }
        } else {
            currentEntity[18] = (short) (baseFrame - 1);
            // The entity spawns kind 16 at tick 6 and is replaced by an object at tick 36, with
            // currentEntity[0] set to -1.
            if (currentEntity[11] <= 6) {
                --currentEntity[18];
                if (currentEntity[11] == 6) {
                    spawnEntity(16, currentEntity[1] - 6, currentEntity[2], false);
                    return;
                }
            } else {
                if (currentEntity[11] >= 36) {
                    spawnObject(21, currentEntity[1] - 9, currentEntity[2]);
                    currentEntity[0] = -1;
                    return;
                }
                return;
            }
        }
    }

    //  Probes ahead from currentEntity[1] to detect walls blocking horizontal motion.
    public static final boolean hitsWall() {
        // Probes at the leading edge: x plus half-width currentEntity[3] in the facing direction.
        // Columns are 176 pixels wide.
        int p2 = currentEntity[1] + currentEntity[10] * currentEntity[3];
        int col = p2 / 176;
        if (col < 0 || col >= columnCount) return true;
        for (int i = 0; i < cellLists[col].length; i++) {
            // cellLists hold fixture numbers, which are scaled by FIXTURE_STRIDE to reach the
            // record in objectData.
            currentIndex = cellLists[col][i] * FIXTURE_STRIDE;
            // Only fixture types 50 and 58 count as walls. Offsets 1 and 6 are the left and right
            // edges, and 2 and 7 must bracket the entity's y.
            if (objectData[currentIndex + 0] == 50 || objectData[currentIndex + 0] == 58) {
                if (currentEntity[10] > 0) {
                    if (objectData[currentIndex + 1] > p2) return false;
                    if (objectData[currentIndex + 1] > currentEntity[16]
                            && objectData[currentIndex + 2] >= currentEntity[2]
                            && objectData[currentIndex + 7] < currentEntity[2]) {
                        // Snaps the entity so its leading edge touches the wall.
                        currentEntity[1] = (short) (objectData[currentIndex + 1] - currentEntity[3]);
                        return true;
                    }
                } else if (objectData[currentIndex + 6] >= p2
                        && objectData[currentIndex + 6] < currentEntity[16]
                        && objectData[currentIndex + 2] >= currentEntity[2]
                        && objectData[currentIndex + 7] < currentEntity[2]) {
                    currentEntity[1] = (short) (objectData[currentIndex + 6] + currentEntity[3]);
                    return true;
                }
            }
        }
        return false;
    }

    //  Counts down a random pause, then turns around or waits longer.
    public static final void updateWander(boolean allowBackward) {
        if (currentEntity[11] == 0) {
            currentEntity[11] = (short) randomInRange(3, 6);
        }
        // After a turn the counter is -1, and it reaches -3 two ticks later, returning to state 0.
        --currentEntity[11];
        if (currentEntity[11] == 1) {
            // With allowBackward true the turn is unconditional, and hitsWall is not evaluated.
            if (allowBackward || hitsWall() || isPathClear() || randomInRange(1, 100) > 50) {
                currentEntity[10] = (short) (-currentEntity[10]);
                currentEntity[11] = -1;
            } else {
                currentEntity[11] = -15;
            }
        } else if (currentEntity[11] < -2) {
            currentEntity[11] = 0;
            currentEntity[9] = 0;
        }
    }

    // Steps forward and returns the signed distance from the position stored in currentEntity[20].
    public static final int stepAndMeasure() {
        advanceFrame();
        currentEntity[1] += currentEntity[10] * currentEntity[8];
        currentEntity[18] = (short) (235 + currentEntity[14]);
        // Frame 237 with currentEntity[13] at 0 adds an extra 8-pixel step.
        if (currentEntity[18] == 237 && currentEntity[13] == 0) {
            currentEntity[1] += currentEntity[10] * 8;
        }
        
        {
            // Positive once the entity has passed currentEntity[20] in its facing direction.
            // Facing right at x 120 with a mark of 100 gives 20.
            int d = currentEntity[10] * (currentEntity[1] - currentEntity[20]);
            return d;
        }
        
    }

    public static final void patrol(int baseFrame) {
        ++currentEntity[11];
        // Turns at walls, at open paths or at the patrol range currentEntity[19] from home.
        // Off-level positions force the facing back toward the level.
        if (hitsWall() || isPathClear() || currentEntity[10] * (currentEntity[1] - currentEntity[17]) >= currentEntity[19]) {
            if (currentEntity[1] < 0) {
                currentEntity[10] = 1;
            } else if (currentEntity[1] >= levelWidth) {
                currentEntity[10] = -1;
            } else {
                currentEntity[9] = 1;
                currentEntity[11] = 0;
            }
        } else if (currentEntity[11] > 8) {
            if (randomInRange(1, 100) > 66) {
                currentEntity[9] = 1;
                // Kinds 5 and 10 or more may also choose state 2 and look both ways.
                if (currentEntity[0] == 5 || currentEntity[0] >= 10) {
                    currentEntity[9] = (short) (1 + randomInRange(0, 1));
                }
            }
            currentEntity[11] = 0;
        }
        if (currentEntity[9] != 1) {
            currentEntity[1] += currentEntity[10] * currentEntity[8];
            advanceFrame();
            currentEntity[18] = (short) (baseFrame + currentEntity[14]);
        }
    }

    public static final void releaseSprite() {
        // currentEntity[12] is the sprite's entry offset in entityData, or -1. Resetting it makes
        // a second call do nothing.
        if (currentEntity[12] >= 0) {
            entityData[currentEntity[12] + 0] = (short)-1;
            currentEntity[12] = -1;
        }
    }

    //  Turn the sprite to face the player.
    public static final void faceTarget() {
        int delta = currentEntity[1] - playerX;
        // The 5-pixel dead zone keeps facing unchanged while the player overlaps the sprite, so it
        // does not flip every tick.
        if (delta >= 5) {
            currentEntity[10] = (short)-1; // face left
        } else if (delta <= -5) {
            currentEntity[10] = 1;
        }
    }

    // Creates a new entity array, either from a level entry or from a kind and position, and adds it to the sprite list.
    public static final void spawnSprite(short kind, int alt, short activeIndex) {
        int j;

        // spawnSprite replaces currentEntity with the new array. A caller that still needs the
        // previous entity must hold its own reference. With activeIndex < 0, kind is an offset
        // into entityData, not a kind.
        currentEntity = new short[29];
        if (activeIndex < 0) {
            System.arraycopy(entityData, kind, currentEntity, 0, 3);
            currentEntity[19] = entityData[kind + 5];
            currentEntity[20] = entityData[kind + 6];
        } else {
            currentEntity[0] = kind;
            if (alt > 0) {
                currentEntity[1] = (short) (alt);
                currentEntity[17] = (short) (alt);
                currentEntity[2] = activeIndex;
                currentEntity[10] = (short) (-difficulty);
            } else {
                currentEntity[2] = activeIndex;
                switch (kind) {
                    case 0:
                        currentEntity[10] = 1;
                        currentEntity[1] = (short) (viewX - 12);
                        break;
                    case 2:
                        if (playerX > viewX + 88)
                            currentEntity[10] = 1;
                        else
                            currentEntity[10] = -1;
                        currentEntity[9] = 6;
                        currentEntity[20] = (short) (-alt);
                        tryPlaceAtEdge(playerX);
                        break;
                    case 5:
                    case 12:
                        // Maps a random 0 or 1 to a facing of -1 or 1.
                        currentEntity[10] = (short) ((randomInRange(0, 1) << 1) - 1);
                        // When both edges are blocked the method returns before addElement, so no
                        // sprite is added.
                        if (tryPlaceAtEdge(-alt)) {
                            currentEntity[10] = (short) (-currentEntity[10]);
                            if (tryPlaceAtEdge(-alt))
                                return;
                        }
                        currentEntity[9] = 4;
                        break;
                    default:
                        break;
                }
            }
            currentEntity[17] = currentEntity[1];
            currentEntity[12] = -1;
        }
        for (j = 0; j < 6; j++) {
            // Six signed bytes per kind fill fields 3 to 8. hitsWall reads field 3 as half-width,
            // field 4 is height and field 8 is speed.
            currentEntity[3 + j] = (short) levelData[252 + currentEntity[0] * 6 + j];
        }
        if (activeIndex < 0) {
            // Level entries store the left edge, so x is shifted by the half-width.
            currentEntity[1] += currentEntity[3];
            currentEntity[12] = kind;
            entityData[kind + 7] = 1;
            currentEntity[17] = currentEntity[1];
            faceTarget();
            if (currentEntity[0] == 2) {
                if (entityData[kind + 5] > 0)
                    currentEntity[10] = -1;
                else
                    currentEntity[10] = 1;
            } else if (currentEntity[0] == 1) {
                currentEntity[9] = 5;
                // Both range values are scaled by 16.
                currentEntity[19] <<= 4;
                currentEntity[20] <<= 4;
                if (currentEntity[19] < currentEntity[20])
                    currentEntity[10] = -1;
                else
                    currentEntity[10] = 1;
            }
        }
        if (currentEntity[10] == 0) {
            if (currentEntity[1] < playerX)
                currentEntity[10] = -1;
            else
                currentEntity[10] = 1;
        }
        if (currentEntity[0] == 4) {
            // Values of 255 or more carry a count in the high byte. 0x0203 gives currentEntity[25]
            // = 2 and a low byte of 3.
            if (currentEntity[20] < 255)
                currentEntity[25] = (short) randomInRange(1, 2);
            else
                currentEntity[25] = (short) (currentEntity[20] >> 8);
            currentEntity[20] = (short) (currentEntity[20] & 255);
            if (currentEntity[20] == 0) {
                currentEntity[20] = (short) nextRandom(0);
            }
            if (currentEntity[20] == 1) {
                currentEntity[15] = 0;
            } else {
                currentEntity[15] = (short)allocSegment(currentEntity[1] + currentEntity[10] * 6, currentEntity[2] - 10, currentEntity[20] - 2, 36);
            }
            currentEntity[20] = currentEntity[10];
            currentEntity[22] = -1;
            if (currentEntity[19] < 0) {
                currentEntity[19] = (short) (-currentEntity[19]);
                currentEntity[26] = 1;
            }
        }
        currentEntity[16] = currentEntity[1];
        // Kinds other than 0, 2 and 7 default to a patrol range of 50.
        if (currentEntity[0] != 2 && currentEntity[0] != 0 && currentEntity[0] != 7 && currentEntity[19] == 0) {
            currentEntity[19] = 50;
        }
        if (currentEntity[0] == 10) {
            currentEntity[26] = 17;
        } else if (currentEntity[0] == 11) {
            currentEntity[26] = 20;
        } else if (currentEntity[0] == 12) {
            currentEntity[26] = 45;
        }
        
        // The companion for kind 6 is added after its parent. When this returns, currentEntity
        // refers to the kind 7 sprite.
        sprites.addElement(currentEntity);
        
        if (currentEntity[0] == 6) {
            spawnSprite((short) 7, currentEntity[1], currentEntity[2]);
        }
    }

    // Places a new sprite just off-screen on the side it enters from. Returns true if the way to the given x is blocked.
    public static final boolean tryPlaceAtEdge(int height) {
        if (currentEntity[10] == 1) {
            // The sprite is placed 42 pixels beyond the left or right screen edge, with the screen
            // 176 wide.
            currentEntity[1] = (short) (viewX - 45 + 3);
        } else {
            currentEntity[1] = (short) (viewX + 176 + 45 - 3);
        }
        return isPathBlocked(height);
    }

    public static final boolean isPathBlocked(int height) {
        // Orders the span between the entity's x and the given x and clamps it to the level.
        int left = currentEntity[1];
        int right = left;
        if (height > left) {
            if (height >= levelWidth) height = levelWidth - 1;
            right = height;
            height = left;
            if (height < 0) height = 0;
        } else if (height < 0) {
            height = 0;
        }
        for (int col = height / 176; col <= right / 176; col++) {
            for (int i = 0; i < cellLists[col].length; i++) {
                currentIndex = cellLists[col][i] * FIXTURE_STRIDE;
                // In each column the first wall fixture at or after the span start decides it:
                // blocked if it lies inside the span, otherwise the scan goes on to the next
                // column.
                if ((objectData[currentIndex + 0] == 50 || objectData[currentIndex + 0] == 58) && objectData[currentIndex + 1] >= height) {
                    if (objectData[currentIndex + 1] <= right) return true;
                    break;
                }
            }
        }
        // Rounds up to the last pixel of its 16-pixel block. A span from 40 to 70 tests 40, 56 and
        // 72, and any value other than 2 blocks.
        int stepEnd = right | 15;
        for (int k = height; k <= stepEnd; k += 16) {
            if (getTile(k, currentEntity[2]) != 2) return true;
        }
        return false;
    }

    public static final void triggerSpawns(int goTo, int dir) {
        int actorLive;
        actorLive = 0;
        // Leaves currentEntity on the last sprite examined. Kinds 5 and 11 below state 3 are
        // pushed into state 4.
        for (int i = 0; i < sprites.size(); i++) {
            currentEntity = (short[]) sprites.elementAt(i);
            if (currentEntity[0] == 5 || currentEntity[0] == 11) {
                if (currentEntity[9] < 3) {
                    currentEntity[11] = 0;
                    currentEntity[9] = 4;
                }
                actorLive++;
            }
        }
        if (goTo != 0 && actorLive == 0) {
            // A new one is spawned only when neither kind is present, choosing kind 11 once
            // difficultyMode reaches 10.
            spawnSprite(difficultyMode >= 10 ? (short) 11 : (short) 5, -goTo, (short) dir);
        }
    }

    //  Spawns a kind-12 sprite unless one in state 5 or lower is already live.
    public static final void spawnIfAbsent(int objectRow) {
        int i = 0;
        while (true) {
            if (i >= sprites.size()) {
                // Uses the current entity's x, so currentEntity must be set. A kind-12 sprite in
                // state 5 or lower blocks the spawn.
                spawnSprite((short) 12, -currentEntity[1], (short) objectRow);
                return;
            } else if (((short[]) sprites.elementAt(i))[0] != 12 || ((short[]) sprites.elementAt(i))[9] > 5) {
                i++;
            } else {
                return;
            }
        }
    }

    
}
