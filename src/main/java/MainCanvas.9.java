import com.nokia.mid.ui.DirectGraphics;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas implements Runnable {

    public static int baseX;
    public static boolean enabled = true;
    public static boolean animPaused;

    public static Graphics g;
    public static DirectGraphics dg;

    public static int prevViewX;
    public static int cameraTop;
    public static int cameraLag;
    public static int moveCounter;
    public static int combo;
    public static int timer;
    public static int cameraLag2;

    public static byte[] tileData;

    // Active actors, each one a short[] record
    public static Vector sprites;
    public static short[] currentEntity;

    public static boolean facingRight;
    public static int difficulty;
    public static int actionTimer;
    public static int entryCount;
    public static byte[] collisionMap;
    public static int lives;
    public static long lastKeyTime;
    public static int altitude;
    public static int activeIndex;
    public static int playerX, playerY;
    public static int velocityX;
    public static int playerState;
    public static int bonusState;
    public static int watchdog;
    public static boolean shouldExit;
    public static byte[] counters;
    public static int counter;
    public static int animFrame;

    /**
     * Lists of object numbers per 176-pixel column. An object's data starts at number * 10 in
     * objectData.
     */
    public static byte[][] cellLists;

    // Up to 10 records of 14 shorts: type (66 = remove next tick, negative = free), x, y, frame,
    // width, height, dx, dy (-99 = no vertical motion), age in ticks, previous x, previous y, ..., facing
    public static short[] entities;

    // Offsets into objectData, ended by a negative value
    public static short[] nearbyObjects = new short[19];
    public static short[] objectData;
    public static int currentIndex; // index in objectData array
    /**
     * Records of 12 shorts. A type of 10 or more marks an enemy already hit.
     */
    public static short[] enemies;

    public static short maxCameraX;
    public static short maxCameraY;
    public static int levelWidth;
    public static int viewX, viewY;
    public static int deltaX, deltaY;
    public static int renderX;

    public static final void updateEntities() {
        entityLoop:
        for (int b = 0; b < 140; b += 14) {
            // Relies on advanceEntities keeping live records packed at the front.
            if (entities[b + 0] < 0) return;

            entities[b + 1] += entities[b + 6];
            // A dy of -99 means the record does not move vertically. Types 0, 11 and 12 also get
            // no added fall speed.
            if (entities[b + 7] != -99) {
                if (entities[b + 0] != 0 && entities[b + 0] != 11 && entities[b + 0] != 12) {
                    entities[b + 7] += 3;
                }
                entities[b + 2] += entities[b + 7];
            }
            // Types 9 and up are driven by animateEntity instead of this switch. Types 9 and 10
            // still go on to the hit checks below.
            if (entities[b + 0] >= 9) {
                animateEntity(b);
            } else {
                switch (entities[b + 0]) {
                    case 2:
                    case 3:
                        if (entities[b + 8] >= 1) entities[b + 0] = 66;
                        break;
                    case 4:
                        if (entities[b + 7] == -99 && entities[b + 8] > 30) {
                            entities[b + 0] = 66;
                        }
                        // Type 4 skips every hit check. It is removed 30 ticks after it settles.
                        continue;
                    case 5:
                        if (entities[b + 7] == -99 && entities[b + 8] >= 6) {
                            // typ starts at 7 so the loop runs at least once. Any draw from 7 to
                            // 16 is redrawn, so only 3 to 6 or 17 and up get through.
                            int typ = 7;
                            while (typ >= 7 && typ <= 16) {
                                typ = randomInRange(3, 27);
                            }
                            // After the loop, typ of 16 or more is always 17 or more and becomes
                            // an object. 3 to 6 become sprites.
                            if (typ >= 16) {
                                spawnObject(typ, entities[b + 1], entities[b + 2]);
                            } else {
                                spawnSprite((short)typ, entities[b + 1] + 6, entities[b + 2]);
                            }
                            entities[b + 0] = 66;
                        }
                        break;
                    case 6:
                        if (entities[b + 1] < 0) {
                            entities[b + 1] = 0;
                            entities[b + 6] = (short)(-entities[b + 6]);
                        } else if (entities[b + 1] + 7 >= levelWidth) {
                            // The record is 7 wide, so the right clamp keeps x + 7 inside the
                            // level. Example: levelWidth 400 gives x 392.
                            entities[b + 1] = (short)(levelWidth - 7 - 1);
                            entities[b + 6] = (short)(-entities[b + 6]);
                        }
                        break;
                    case 7:
                    case 8:
                        continue;
                    default:
                        break;
                }
            }

            // Types 11 and up never collide.
            if (entities[b + 0] >= 11) continue;

            short e1 = entities[b + 1];
            short e2 = entities[b + 2];

            // A positive field 11 sends the record against sprites and objects. Otherwise, outside
            // bonus state, it is tested against enemies and the player.
            if (entities[b + 11] > 0) {
                if (entities[b + 0] != 2) {
                    for (int i = 0; i < sprites.size(); i++) {
                        currentEntity = (short[])sprites.elementAt(i);
                        if (currentEntity[0] == 0) continue;
                        if (currentEntity[0] >= 6 && currentEntity[0] <= 8) continue;
                        if (currentEntity[0] == 1 && currentEntity[9] >= 4) continue;
                        if (currentEntity[0] == 4 && currentEntity[9] >= 2) continue;
                        if (currentEntity[0] == 3 && currentEntity[9] >= 4) continue;

                        // Overlap test: the sprite spans x - [3] to x + [3] and y - [4] to y. The
                        // entity spans x to x + width and y - height to y.
                        if (currentEntity[1] - currentEntity[3] > e1 + entities[b + 4]
                          || currentEntity[1] + currentEntity[3] < e1
                          || currentEntity[2] < e2 - entities[b + 5]
                          || currentEntity[2] - currentEntity[4] > e2) continue;

                        if (entities[b + 0] == 5) {
                            playEffect(7, 1, b);
                            entities[b + 0] = (short)66;
                            currentEntity[11] = (short)0;
                            currentEntity[9] = (short)90;
                            releaseSprite();
                            spawnEntity(15, currentEntity[1], currentEntity[2] - (currentEntity[4] >> 1), true);
                            triggerSpawns(currentEntity[1], currentEntity[2]);
                        } else if (entities[b + 0] == 3) {
                            if (currentEntity[9] < 10) {
                                resetState();
                                collisionMap[entryCount]--;
                            }
                        } else if (currentEntity[0] == 1) {
                            if (entities[b + 0] == 9) {
                                currentEntity[9] = (short)3;
                                playEffect(25, 2, 0);
                            }
                            entities[b + 0] = (short)66;
                        } else if (currentEntity[0] == 2) {
                            if (currentEntity[9] < 2) currentEntity[9] = (short)2;
                        } else if (currentEntity[0] == 3) {
                            if (entities[b + 0] == 9) {
                                currentEntity[9] = (short)3;
                                currentEntity[11] = (short)0;
                                currentEntity[22] = (short)1;
                                // Facing times the distance from the entity's horizontal centre to
                                // the sprite.
                                currentEntity[20] = (short)(currentEntity[10]
                                    * (((entities[b + 1] + (entities[b + 4] >> 1)) - currentEntity[1])));
                                entities[b + 0] = (short)66;
                                playEffect(4, 2, 0);
                            }
                        } else if (currentEntity[0] == 4) {
                            die(false);
                            entities[b + 0] = (short)66;
                        } else if (currentEntity[0] == 12 || currentEntity[0] == 9 || currentEntity[0] == 13) {
                            if (entities[b + 0] == 9) {
                                resetEntity(b);
                                continue entityLoop;
                            } else if (currentEntity[0] == 12) {
                                if (currentEntity[9] <= 4) currentEntity[9] = (short)3;
                                if (currentEntity[9] < 10) { tickTimer(); playEffect(2, 2, 0); }
                            } else if (currentEntity[0] == 13) {
                                playEffect(10, 2, 0);
                            }
                            spawnEntity(13, entities[b + 1] + 5, entities[b + 2], true);
                            entities[b + 0] = (short)66;
                        } else if (currentEntity[0] == 10 || currentEntity[0] == 11) {
                            if (currentEntity[9] <= 4) currentEntity[9] = (short)3;
                            if (entities[b + 0] == 9) {
                                if (currentEntity[9] != 7 && currentEntity[9] != 8
                                  && currentEntity[25] == 0 && currentEntity[9] < 10) {
                                    currentEntity[25]++;
                                    playEffect(3, 2, 0);
                                    spawnIfAbsent(currentEntity[2]);
                                }
                            } else {
                                if (currentEntity[9] < 10) { tickTimer(); playEffect(2, 2, 0); }
                                spawnEntity(13, entities[b + 1] + 5, entities[b + 2], true);
                            }
                            entities[b + 0] = (short)66;
                        } else {
                            playEffect(3, 2, 0);
                            if (currentEntity[9] < 3) { currentEntity[9] = (short)4; currentEntity[11] = (short)0; }
                            entities[b + 0] = (short)66;
                        }
                        // a hit ends this entity's update for this tick
                        continue entityLoop;
                    }
                    // Only objects whose field 9 is still 0 can be hit. Storing counter there
                    // marks each one so it is hit once.
                    if (entities[b + 0] == 1) {
                        int slot = 0;
                        // nearbyObjects is read until its negative terminator.
                        while ((currentIndex = nearbyObjects[slot++]) >= 0) {
                            if ((objectData[currentIndex + 0] == 45 || objectData[currentIndex + 0] == 42
                                    || objectData[currentIndex + 0] == 43)
                              && objectData[currentIndex + 1] < entities[b + 1] + 5
                              && objectData[currentIndex + 1] + objectData[currentIndex + 3] > entities[b + 1] - 5
                              && objectData[currentIndex + 7] <= entities[b + 2]
                              && objectData[currentIndex + 2] >= entities[b + 2] - 7
                              && objectData[currentIndex + 9] == 0) {
                                objectData[currentIndex + 9] = (short)counter;
                                if (objectData[currentIndex + 0] == 45) {
                                    counters[5]++;
                                    playEffect(6, 0, currentIndex);
                                }
                                spawnEntity(13, objectData[currentIndex + 1] + (objectData[currentIndex + 3] >> 1),
                                  objectData[currentIndex + 2] - (objectData[currentIndex + 4] >> 1), true);
                                triggerSpawns(0, 0);
                                entities[b + 0] = (short)66;
                                continue entityLoop;
                            }
                        }
                    }
                }
                // Reached only when no sprite was hit. Enemies 0 to 2 are checked by one branch
                // and enemies 3 to 7 by the other.
                if (entities[b + 0] == 2 || entities[b + 0] == 9) {
                    hitEnemy(b, 36, 96, true);
                }
            } else if (bonusState == 0) {
                // Acts only while age is 1.
                if (entities[b + 0] == 10 && entities[b + 8] == 1) {
                    Game.pendingCommand = 7;
                    // cellLists holds one list per 176-pixel column, and the effect is taken as 42
                    // wide. Example: x 160 scans columns 0 and 1.
                    int k, maxm = (entities[b + 1] + 42) / 176;
                    for (int j = entities[b + 1] / 176; j <= maxm; j++) {
                        for (k = 0; k < cellLists[j].length; k++) {
                            currentIndex = cellLists[j][k] * 10;
                            if (objectData[currentIndex + 0] == 45
                              && objectData[currentIndex + 2] > entities[b + 2]
                              && objectData[currentIndex + 1] < entities[b + 1] + 42
                              && objectData[currentIndex + 1] + 15 > entities[b + 1]) {
                                objectData[currentIndex + 9] = (short)counter;
                                spawnEntity(13, objectData[currentIndex + 1] + (objectData[currentIndex + 3] >> 1),
                                  objectData[currentIndex + 2] - (objectData[currentIndex + 4] >> 1), true);
                            }
                        }
                    }
                } else if (entities[b + 0] == 0) {
                    hitEnemy(b, 0, 36, false);
                }
                // The player box is 12 wide around playerX and 33 tall above playerY. In state 16,
                // only type 6 can still touch the player.
                if ((playerState != 16 || entities[b + 0] == 6)
                  && playerX - 6 <= entities[b + 1] + entities[b + 4]
                  && playerX + 6 >= entities[b + 1]
                  && playerY >= entities[b + 2] - entities[b + 5]
                  && playerY - 33 <= entities[b + 2]) {
                    if (entities[b + 0] == 10) {
                        setState(49);
                    } else if (entities[b + 0] == 6) {
                        counters[0]++;
                        playEffect(1, 1, b);
                        entities[b + 0] = (short)66;
                        Game.pendingCommand = 3;
                    } else {
                        entities[b + 0] = (short)66;
                        setState(16);
                    }
                }
            }
        }
    }

    /**
     * Scans enemy records of 12 shorts from start up to end. Adding 10 to the type marks an enemy
     * as hit, and types of 10 or more are skipped. At most one enemy is hit per call.
     */
    public static final void hitEnemy(int b, int start, int end, boolean playEffect) {
        for (int k = start; k < end; k += 12) {
            if (enemies[k + 0] < 0 || enemies[k + 0] >= 10) continue;
            // The entity's horizontal centre must be within 7 of enemy field 3.
            if (abs(entities[b + 1] + (entities[b + 4] >> 1) - enemies[k + 3]) <= 7) {
                int yCompare = enemies[k + 2] + enemies[k + 4] - enemies[k + 9];
                if (entities[b + 2] <= yCompare && entities[b + 2] >= yCompare - 13) {
                    if (playEffect) playEffect(3, 1, b);
                    entities[b + 0] = (short)66;
                    enemies[k + 0] += 10;
                    enemies[k + 10] = 0;
                    Game.pendingCommand = 8;
                    break;
                }
            }
        }
    }

    public static final void advanceEntities() {
        int deadCount = 0;

        for (int k = 0; k < 140; k += 14) {
            // The first free record ends the scan because compaction leaves no live records behind
            // a free one.
            if (entities[k + 0] < 0) break; // reached end of active entities

            // Records marked 66 during the update are freed only here, so they keep their slot
            // until this pass.
            if (entities[k + 0] >= 66) {
                // mark for removal
                entities[k + 0] = -1;
            } else {
                entities[k + 8]++;
                if (entities[k + 0] <= 9) {

                    // entities outside the view (except type 6) are removed
                    if (entities[k + 0] != 6
                      && (entities[k + 1] + entities[k + 4] < viewX
                       || entities[k + 1] >= viewX + 176
                       || entities[k + 2] < viewY
                       || entities[k + 2] - entities[k + 5] > viewY + 220)) {
                        entities[k + 0] = -1;
                    } else {
                        // ground height reached this tick, or <= 0 when none
                        int opp = 0;
                        // Only falling records look for ground, starting from last tick's y in
                        // field 10.
                        if (entities[k + 7] > 0) { // falling
                            opp = findGround(
                              entities[k + 1] + (entities[k + 4] >> 1), entities[k + 2],
                              entities[k + 10], false, entities[k + 0] == 0);
                        }

                        if (entities[k + 6] != 0 && opp <= 0) { // moving horizontally, no floor
                            int checkX = entities[k + 1];
                            if (entities[k + 6] > 0) checkX += entities[k + 4]; // moving right -> check right edge
                            int bounceX = -1;

                            int tileAhead = getTile(checkX, entities[k + 2]);
                            // Tile 3 blocks the whole cell. Tile 2 blocks only its lower half,
                            // where y % 16 >= 8.
                            if (tileAhead == 3 || (tileAhead == 2 && entities[k + 2] % 16 >= 8)) {
                                // Wall: snap to tile edge
                                int tileLeft = checkX & ~0x0F;
                                bounceX = entities[k + 6] > 0 ? tileLeft - 1 : tileLeft + 16 + 1;
                            } else if (entities[k + 12] == 0) {
                                // scan the column for blocking objects (types 50/58)
                                int boxCol = checkX / 176;
                                for (int bi = 0; bi < cellLists[boxCol].length; bi++) {
                                    currentIndex = cellLists[boxCol][bi] * 10;
                                    if ((objectData[currentIndex + 0] == 50 || objectData[currentIndex + 0] == 58)
                                      && checkX >= objectData[currentIndex + 1] && checkX <= objectData[currentIndex + 6]
                                      && entities[k + 2] <= objectData[currentIndex + 2]
                                      && entities[k + 2] >= objectData[currentIndex + 7]) {
                                        bounceX = entities[k + 6] > 0
                                          ? objectData[currentIndex + 1] - 1
                                          : objectData[currentIndex + 6] + 1;
                                        break;
                                    }
                                }
                            }

                            // A bounceX of -1 means nothing blocked the move.
                            if (bounceX > 0) {
                                opp = findGround(bounceX, entities[k + 2], entities[k + 10], false, entities[k + 0] == 0);
                                entities[k + 1] = (short)bounceX;
                                // Moving right, this puts the right edge, not x, at bounceX.
                                if (entities[k + 6] > 0) entities[k + 1] -= entities[k + 4];
                                if (entities[k + 0] == 9) {
                                    resetEntity(k);
                                } else if (entities[k + 0] == 5 || entities[k + 0] == 6) {
                                    entities[k + 6] = (short)(-entities[k + 6]);
                                } else if (entities[k + 0] == 1) {
                                    entities[k + 0] = -1;
                                    spawnEntity(13, bounceX, entities[k + 2], true);
                                    continue;
                                } else {
                                    entities[k + 0] = -1;
                                    continue;
                                }
                            }
                        }

                        if (opp > 0) {
                            // When animFrame is 4 or more, landing destroys the record and spawns
                            // a hit effect at ground height.
                            if (animFrame >= 4) {
                                entities[k + 0] = (short)66;
                                entities[k + 3] = 0;
                                spawnHitEffect(true, entities[k + 1], opp);
                                continue;
                            } else {
                                entities[k + 2] = (short)opp;
                                entities[k + 8] = 0;

                                if (entities[k + 0] == 9) {
                                    // interpolate x to the landing point
                                    entities[k + 1] = (short)(entities[k + 9]
                                      + (entities[k + 6] * (entities[k + 2] - entities[k + 10]) / entities[k + 7]));
                                    resetEntity(k);
                                    entities[k + 7] = (short)-99;
                                } else if (entities[k + 0] == 5) {
                                    // bounce with half the speed, stop when slow
                                    entities[k + 7] = (short)((-entities[k + 7]) >> 1);
                                    if (entities[k + 7] >= -3) {
                                        entities[k + 7] = (short)-99;
                                        entities[k + 6] = 0;
                                        spawnEntity(15, entities[k + 1] + 6, entities[k + 2] - 6, true);
                                        continue;
                                    }
                                } else if (entities[k + 0] == 6) {
                                    // Type 6 bounces only while inside the level. Outside it,
                                    // landing removes it.
                                    if (entities[k + 1] + 7 >= 0 && entities[k + 1] < levelWidth) {
                                        entities[k + 7] = (short)((-entities[k + 7]) >> 1);
                                        if (entities[k + 7] >= -3) {
                                            entities[k + 0] = (short)66;
                                            spawnObject(56, entities[k + 1], entities[k + 2]);
                                            continue;
                                        }
                                    } else {
                                        entities[k + 0] = (short)66;
                                    }
                                } else if (entities[k + 0] != 4) {
                                    entities[k + 0] = -1;
                                }
                            }
                        }

                        // record the position for the next tick
                        entities[k + 9] = entities[k + 1];
                        entities[k + 10] = entities[k + 2];
                    }
                }
            }

            // compact array: shift live entries left over dead rows
            if (entities[k + 0] < 0) {
                deadCount++;
            } else if (deadCount > 0) {
                // Compaction keeps live records contiguous from slot 0, which the early exits in
                // updateEntities and drawEntities rely on. Example: rows 0 and 1 dead, row 2 live
                // gives deadCount 2, so row 2 is copied to row 0 and its old slot is freed.
                System.arraycopy(entities, k, entities, k - deadCount * 14, 14);
                entities[k + 0] = (short)-1;
            }
        }
    }

    /**
     * Turns the record into a resting type 4 with frame 119 and restarts its age, which line 90
     * uses to time its removal.
     */
    public static final void resetEntity(int b) {
        entities[b + 0] = (short)4;
        entities[b + 6] = (short)0;
        entities[b + 3] = (short)119;
        entities[b + 8] = (short)0;
    }

    public static final void drawEntities() {
        renderX = 0;
        for (int b = 0; b < 140; b += 14) {
            if (entities[b + 0] < 0) break;
            drawEntity2(b);
        }
    }

    public static final void drawEntity2(int b) {
        // A frame of 0 or less is never drawn.
        if (entities[b + 3] <= 0) return;
        int x = entities[b + 1] - viewX;
        int y = entities[b + 2] - viewY;
        // A nonzero renderX shifts every record right 14 and up 16 and is passed through to the
        // draw call.
        if (renderX != 0) { x += 14; y -= 16; }
        if (entities[b + 0] == 11) {
            resetClip();
            g.setColor(0x555555);
            g.drawLine(x, y, x, y + 18);
        } else if (entities[b + 13] < 0) {
            x += entities[b + 4]; // x is entity right edge
        }
        drawSegmentEntity(entities[b + 3], entities[b + 13] > 0, x, y, renderX != 0);
    }

    public static final void animateEntity(int b) {
        switch (entities[b]) {
            case 9:
                // Cycles frames 115 to 118, one per tick.
                entities[b + 3] = (short)(115 + (entities[b + 8] % 4));
                return;
            case 10:
                if (entities[b + 8] >= 3) { entities[b] = (short)66; return; }
                entities[b + 3] = (short)(357 + entities[b + 8]);
                return;
            case 11:
                // After age 2, draws above 66 nudge x by up to one pixel and restart the age.
                if (entities[b + 8] > 2 && randomInRange(1, 100) > 66) {
                    entities[b + 1] += randomInRange(-1, 1);
                    entities[b + 8] = 0;
                    return;
                }
                // Removed once its 18-pixel line is wholly above the view.
                if (entities[b + 2] + 18 < viewY) { entities[b] = (short)66; return; }
                break;
            case 12:
                if (entities[b + 8] == 2) { entities[b + 3]++; return; }
                if (entities[b + 8] >= 8) { entities[b] = (short)66; return; }
                break;
            case 13:
                // Frames 240 to 244, two ticks each. Removed at age 9.
                entities[b + 3] = (short)(240 + (entities[b + 8] >> 1));
                if (entities[b + 8] >= 9) { entities[b] = (short)66; return; }
                break;
            case 14:
                entities[b + 3] = (short)(377 + (entities[b + 8] >> 1));
                if (entities[b + 8] >= 8) {
                    entities[b] = (short)66;
                    spawnHitEffect(false, (entities[b + 1] >> 16) + 17, entities[b + 2] >> 16);
                    return;
                }
                break;
            case 15:
                entities[b + 3] = (short)(391 + (entities[b + 8] >> 1));
                if (entities[b + 8] >= 6) { entities[b] = (short)66; return; }
                break;
            case 16:
                if (entities[b + 8] >= 30) { entities[b] = (short)66; }
                else if (entities[b + 8] % 5 == 1) {
                    spawnEntity(13, entities[b + 1] + randomInRange(0, entities[b + 4]),
                      entities[b + 2] - randomInRange(0, entities[b + 5]), true);
                }
                break;
            case 17:
                if (entities[b + 8] >= 12) { entities[b] = (short)66; }
                else if (entities[b + 8] % 3 == 1) {
                    spawnEntity(15, entities[b + 1] + randomInRange(-6, 6),
                      entities[b + 2] - randomInRange(0, 33), true);
                }
                break;
        }
    }

    public static final void updateCamera() {
        // 88 is half the 176-pixel view width. The target is held at displayX, displayY in view
        // coordinates.
        int displayX = 88;
        int displayY = 171;

        int targetX, targetY, targetDeltaX, targetDeltaY;
        boolean targetFacingRight;

        if (shouldExit) {
            // On exit, the camera follows sprite 0 when it is alone, otherwise sprite 1.
            if (sprites.size() == 1) {
                targetX = ((short[])sprites.elementAt(0))[1];
                targetY = ((short[])sprites.elementAt(0))[2];
                // Offset of sprite 0 from the view centre divided by 16. Example: 64 pixels right
                // of centre gives 4.
                targetDeltaX = (((short[])sprites.elementAt(0))[1] - viewX - 88) >> 4;
                targetFacingRight = ((short[])sprites.elementAt(0))[1] >= viewX + 88;
                targetDeltaY = 0;
            } else {
                targetX = ((short[])sprites.elementAt(1))[1];
                targetY = ((short[])sprites.elementAt(1))[2];
                targetDeltaX = currentEntity[10] * 3;
                targetFacingRight = ((short[])sprites.elementAt(1))[10] > 0;
                targetDeltaY = 0;
            }
        } else {
            targetX = playerX;
            targetY = playerY;
            targetDeltaX = deltaX;
            targetDeltaY = deltaY;
            targetFacingRight = facingRight;
            if (velocityX != 0) {
                // Example: velocityX 65536 with difficulty 0 gives 7, so displayX becomes 81.
                displayX = 88 - (((velocityX + (difficulty << 17)) * 7) >> 16);
            }
            // Having actionTimer positive and no key for more than 600 ms moves the anchor to 48
            // from the view top.
            if (actionTimer > 0 && System.currentTimeMillis() - lastKeyTime > 600L) {
                displayY = 48;
            }
        }

        // ── Horizontal ─────────────────────────────────────────────────────────────────────
        int diffX = targetX - (displayX + viewX);
        // Facing the same way as the gap, the camera moves with the target's speed plus up to 3.
        // Otherwise it eases back by at most 2.
        if (targetFacingRight) {
            if (diffX > 0) {
                if (targetDeltaX > 0) {
                    viewX += Math.min(targetDeltaX, diffX);
                }
                // The gap is recomputed after the first move, so the camera never overshoots the
                // anchor.
                viewX += Math.min(3, targetX - (displayX + viewX));
            } else {
                viewX -= Math.min(2, -diffX);
            }
        } else {
            if (diffX < 0) {
                if (targetDeltaX < 0) {
                    viewX -= Math.min(-targetDeltaX, -diffX);
                }
                viewX -= Math.min(3, (displayX + viewX) - targetX);
            } else {
                viewX += Math.min(2, diffX);
            }
        }

        if (viewX > maxCameraX) { viewX = maxCameraX; }
        else if (viewX < 0)     { viewX = 0; }

        // ── Vertical ─────────────────────────────────────────────────────────────────────────
        // In states 2 and 9, no vertical follow while the target moves vertically
        // and is still inside the band from 49 to 171 below the view top.
        if (targetDeltaY != 0 && (playerState == 2 || playerState == 9)
            && targetY - viewY <= 171 && targetY - viewY >= 49) {
            return;
        }

        // diffX is reused for the vertical gap.
        diffX = targetY - (displayY + viewY);
        if (diffX <= 0) {
            if (diffX < 0) {
                if (targetDeltaY < 0) {
                    viewY += targetDeltaY;
                } else {
                    viewY -= Math.min(3, -diffX);
                }
                if (viewY < 0) viewY = 0;
            }
        } else {
            if (targetDeltaY > 0) {
                viewY += targetDeltaY;
            } else {
                // The second bound is at least 16 here, so the step is at most 3.
                viewY += Math.min(Math.min(3, diffX), 16 - targetDeltaY);
            }
            if (viewY > maxCameraY) viewY = maxCameraY;
        }
    }
}
