import com.nokia.mid.ui.DirectGraphics;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class MainCanvas extends Canvas implements Runnable {
    public static int accumulatedErrorX;
    public static boolean invalid = true;
    public static DirectGraphics g;
    public static boolean redraw;
    public static int animTimer;
    public static int sleepTime;
    public static int enemyCount;
    public static boolean enemyActivated = false;
    public static int frameTick;
    public static byte[] levelData;
    public static short[] bg;
    public static Vector objects;
    public static short[] currentObject;
    public static int targetIndex;
    public static boolean facingRight;
    public static int direction;
    public static int inputDirection;
    public static int actionTimer;
    public static int difficulty;
    public static int bonus;
    public static byte[] tileData;
    public static int mapWidth;
    public static int mapHeight;
    public static int tileCount;
    public static int prevY;
    public static int playerX;
    public static int playerY;
    public static int posXFixed;
    public static int posYFixed;
    public static int velocityX;
    public static int playerFrame;
    public static int velocityY;
    public static int playerState;
    public static int carriedCount;
    public static boolean climbing;
    public static int subState;
    public static int animAccum;
    public static int animFrame;
    public static int waterLevel;
    public static int grabbedObject;
    public static int pushTimer;
    public static int triggerIndex;
    public static int ridingObject;
    public static int waterType;
    public static boolean hurt;
    public static int fallDistance;
    public static int jumpType;
    public static int damageTimer;
    public static int pendingItem;
    public static int lastSpread;
    public static boolean stateLocked;
    public static boolean softLanding;
    public static boolean suspended;
    public static byte[] particleDefs;
    public static int frameCounter;
    public static int surfaceType;
    public static int stateTimer;
    public static int heldItem = -1;
    public static boolean itemBehind;
    public static short[] particles;
    public static short[] zones;
    public static int zoneOffset;
    public static short[] carriedItems;
    public static int eventCode;
    public static short respawnRow;
    public static int viewX;
    public static int viewY;
    public static final short[] clip = new short[4];
    public static int clipMode;
    public static int stateStartY;

    public static final void paintPlayer() {
        for (int i = 0; i < carriedCount; i++) {
            paintObject(i * 12);
        }
        int x = playerX - viewX;
        int y = playerY - viewY;
        if (clipMode != 0) {
            x += 14;
            y -= 16;
        } else if (waterLevel > 0) {
            // clip the player at the water surface
            clip[0] = 0;
            clip[1] = 0;
            clip[2] = 176;
            // Indices 0 and 2 bound x and index 3 is the bottom edge, here the water surface in
            // screen space.
            clip[3] = (short) (waterLevel - viewY);
            clipMode = -1;
        }
        int frame = playerFrame;
        if (carriedCount > 0) {
            // Carrying picks the matching frame 83 entries later.
            frame += 83;
        }
        // Drawn before the player so the player sprite covers it. Under water the behind-held item
        // is not drawn.
        if (waterLevel > 0 && playerY >= waterLevel) {
            paintWater(waterType, facingRight, playerX, waterLevel);
        } else if (heldItem >= 0 && itemBehind) {
            paintObj(443 + heldItem, facingRight, x + direction * 14, y - 16, x != playerX - viewX);
        }
        paintObj(frame, facingRight, x, y, x != playerX - viewX);
        // In this state the bomb replaces the held-item drawing.
        if (playerState == 33) {
            paintBomb(x, y, facingRight, stateTimer);
            return;
        }
        if (heldItem >= 0 && !itemBehind) {
            if (playerState == 21) {
                paintObj(443 + heldItem, facingRight, x - direction * 16, y - 26, x != playerX - viewX);
                return;
            }
            if (!itemBehind) {
                // item bobs above the head
                int bob;
                // stateTimer 4..8 gives bob 0,1,2,1,0, lifting the item up to 10 px. Timers below
                // 4 make bob negative and draw it lower.
                if ((bob = stateTimer - 3 - 1) >= 2) {
                    bob = 4 - bob;
                }
                paintObj(443 + heldItem, facingRight, x + direction * 14, y - 33 - bob * 5, x != playerX - viewX);
            }
        }
    }

    public static final void paintWater(int type, boolean flip, int x, int y) {
        if (type == 4) {
            // x & ~0xf rounds down to the 16-px column. Type 4 ends the splash at that column's
            // right edge; type 5 ends it just left of its left edge.
            clip[2] = (short) ((x & ~0xf) - viewX + 16);
        } else if (type == 5) {
            clip[0] = (short) ((x & ~0xf) - viewX - 1);
        }
        // Lets the splash reach 16 px below the surface. This is undone after drawing, and x
        // bounds reset to 0..176 whatever they held before.
        clip[3] += 16;
        paintObj(374 + frameCounter % 3, flip, x - viewX, y - viewY, false);
        clip[0] = 0;
        clip[2] = 176;
        clip[3] -= 16;
    }

    public static final void paintBomb(int x, int y, boolean flip, int time) {
        // Hides everything below y. After time 10 the sprite sinks 2 px per tick (time 14 is 8 px
        // lower), passing below that line.
        clip[3] = (short) y;
        int drawY = y + 2 * Math.max(0, time - 10);
        if (clipMode < 0) {
            realignClip();
        } else {
            clip[0] = 0;
            clip[1] = 0;
            clip[2] = 176;
            clipMode = -1;
        }
        paintObj(337, flip, x, drawY, clipMode < 0);
    }

    public static final void applyGravity() {
        // carried objects reduce the gravity step
        int gravity = 136421 - 13642 * carriedCount >> 1;
        // At 16 px per tick (1048576) the fall is capped. Position moves exactly 16 px and
        // velocity stops growing.
        if (velocityY + gravity >= 1048576) {
            posYFixed += 1048576;
        } else {
            // Adds half this tick's acceleration to position and the full amount (gravity << 1) to
            // velocity.
            posYFixed += velocityY + gravity;
            velocityY += gravity << 1;
        }
        if (velocityY > 0) {
            fallDistance += (posYFixed >> 16) - playerY;
        }
    }

    public static final void accelerate(int deceleration) {
        if (deceleration == 0) {
            if (velocityX == 0) {
                // From rest, speed starts at 1.5 px per tick and then gains 0.5 px per call until
                // 6 px. The last step can overshoot to just under 6.5.
                velocityX = direction * 98304;
            } else if (abs(velocityX) < 393216) {
                velocityX += direction * 32768;
            }
        } else {
            velocityX -= direction * deceleration;
            // Below 2 px per tick minus one step, motion snaps to zero instead of reversing.
            // animAccum is left one short of 131072, so the first moving call does not advance the
            // frame.
            if (abs(velocityX) < 131072 - deceleration) {
                velocityX = 0;
                animAccum = 131071;
                animFrame = 0;
            }
        }
        posXFixed += velocityX;
    }

    public static final void updateRunFrame() {
        if (velocityX == 0) {
            playerFrame = 48;
            return;
        }
        // At 4 px per tick or faster, the four sprint frames 71-74 play, one per call.
        if (abs(velocityX) >= 262144) {
            if (animFrame >= 4) {
                animFrame = 0;
            }
            playerFrame = 71 + animFrame;
            animFrame++;
            return;
        }
        // Slower, frames 43-48 advance when the accumulator reaches 2.0. Each call adds 0.5 plus a
        // quarter of the speed, and the mask keeps the fraction.
        if (animAccum >= 131072) {
            animFrame++;
            animAccum &= 0xffff;
            if (animFrame >= 6) {
                animFrame = 0;
            }
        }
        animAccum += 32768 + abs(velocityX >> 2);
        playerFrame = 43 + animFrame;
    }

    public static final void resolveVertical() {
        if (stateLocked) {
            return;
        }
        surfaceType = 0;
        if (prevY > playerY) {
            // moving up: check the ceiling
            if (playerY - 33 <= viewY) {
                playerY = viewY + 30;
                setPlayerState(47);
            } else if (playerState == 2 && tileAt(playerX, playerY) == 3) {
                // Snaps the head just under the 16-px tile row it hit. Example: playerY 100 puts
                // the head at 67, in row 64, so the new playerY is 64+16+33+1 = 114.
                playerY = (playerY - 33 & ~0xf) + 16 + 33 + 1;
                setPlayerState(47);
            }
            startFalling();
            return;
        }
        if (!climbing && pushTimer == 0 && velocityY >= 0) {
            int groundY;
            if ((groundY = findGround(playerX, playerY, prevY, true, softLanding)) > 0) {
                if (groundY == prevY && playerState != 29) {
                    startFalling();
                }
                if (playerState == 43) {
                    // Sets the state directly, not through setPlayerState, so only this damage
                    // applies and case 16's does not stack on it.
                    stateTimer = 4;
                    playerState = 16;
                    AudioManager.warningVolume = 2;
                    addHealth(-5 - 2 * difficulty);
                    fallDistance = 0;
                } else if (surfaceType == 6) {
                    if (playerState != 29) {
                        setPlayerState(17);
                        if (waterType != 5 && waterType != 4) {
                            spawnParticle(14, playerX, groundY, true);
                        } else {
                            velocityY = 0;
                        }
                        // Keeps the current y instead of snapping to the found surface.
                        groundY = playerY;
                    }
                } else if (suspended) {
                    suspended = false;
                    stateTimer = 0;
                    actionTimer = 0;
                    playerFrame = 125;
                } else if (playerState == 2) {
                    if (surfaceType >= 4) {
                        // Cleared so the landing check in setPlayerState(0) never deals fall
                        // damage on these surfaces.
                        fallDistance = 0;
                    } else if (surfaceType == 2) {
                        subState = 0;
                    }
                    setPlayerState(0);
                } else if (playerState == 9) {
                    if (subState == 2) {
                        setPlayerState(10);
                    } else {
                        setPlayerState(0);
                    }
                    actionTimer = 0;
                }
                playerY = groundY;
            } else {
                startFalling();
                if (playerState == 0) {
                    setPlayerState(47);
                } else if (playerState == 32 && !suspended) {
                    velocityY = 0;
                    suspended = true;
                    stateTimer = 1;
                }
                surfaceType = 0;
            }
            if (waterLevel > 0 && surfaceType < 4) {
                waterLevel = 0;
            }
            if (playerState == 29) {
                // keep the ridden object under the player
                currentObject = (short[]) objects.elementAt(ridingObject);
                // The object's y field is held 35 px above playerY, two above the top of the 33-px
                // player.
                currentObject[2] = (short) (playerY - 35);
            }
            return;
        }
        startFalling();
    }

    public static final boolean insideZoneX(int margin) {
        // margin narrows the zone on both sides.
        if (playerX >= zones[zoneOffset + 1] + margin && playerX <= zones[zoneOffset + 6] - margin) {
            return true;
        }
        return false;
    }

    public static final boolean crossesZoneLine(int offset) {
        int lineY = offset + (zones[zoneOffset + 7] - 1);
        // True when the feet crossed or rest on the line this tick moving down; both ends
        // inclusive.
        if (prevY <= lineY && playerY >= lineY) {
            return true;
        }
        return false;
    }

    public static final boolean overlapsZoneY() {
        // Feet at or below zone field 7 and head (33 px up) at or above field 2, both inclusive.
        if (playerY >= zones[zoneOffset + 7] && playerY - 33 <= zones[zoneOffset + 2]) {
            return true;
        }
        return false;
    }

    public static final void setPlayerState(int state) {
        // Computed from the requested state, before 47, 48 and 49 are remapped.
        stateLocked = state == 5 || state == 6 || state == 10 || state == 34 || state == 17;
        heldItem = -1;
        stateTimer = 0;
        stateStartY = playerY;
        // Several cases fall through on purpose into the shared reset at 23/29/40. The "state =="
        // guards keep each entry's damage to its own state: 16 costs 10+3d, 27 costs 12+3d, 22
        // costs 5+2d.
        switch (state) {
            case 0:
                velocityY = 0;
                jumpType = 0;
                if (playerState == 2) {
                    actionTimer = 0;
                    if (velocityX == 0) {
                        playerFrame = 56;
                    } else {
                        animFrame = 4;
                        playerFrame = 59;
                    }
                    // a long fall hurts
                    if (fallDistance - 96 > carriedCount * 16 && !softLanding) {
                        // The nested call sets playerState itself, so returning skips the
                        // assignment at the end.
                        setPlayerState(16);
                        return;
                    }
                    fallDistance = 0;
                    break;
                }
                if (playerState == 29) {
                    currentObject = (short[]) objects.elementAt(ridingObject);
                    currentObject[9] = 0;
                    currentObject[6]++;
                    ridingObject = -1;
                }
                break;
            case 2:
                if (playerState == 28) {
                    if (inputDirection == direction) {
                        // From state 28, jumping forward gives 6 px per tick. Every jump starts
                        // upward at about 14.6 px per tick (954947).
                        velocityX = direction * 393216;
                        jumpType = 3;
                        velocityY = -954947;
                        break;
                    }
                    jumpType = 2;
                    velocityY = -954947;
                    break;
                }
                if (velocityX == 0) {
                    if (inputDirection == 0) {
                        jumpType = 0;
                        velocityY = -954947;
                        break;
                    }
                    // A standing jump with input, or a slow run, starts at 4.5 px per tick.
                    velocityX = direction * 294912;
                    jumpType = 1;
                    velocityY = -954947;
                    break;
                }
                if (abs(velocityX) < 294912) {
                    velocityX = direction * 294912;
                }
                jumpType = 1;
                stateTimer++;
                velocityY = -954947;
                break;
            case 9:
                velocityY = -954947;
                break;
            case 15:
                currentObject[11] = 0;
                addHealth(-5 - 2 * difficulty);
                AudioManager.warningVolume = 2;
                ridingObject = -1;
                triggerIndex = -1;
                break;
            case 16:
                subState = 0;
                addHealth(-10 - 3 * difficulty);
                AudioManager.warningVolume = 2;
            case 27:
                if (state == 27) {
                    addHealth(-12 - 3 * difficulty);
                    AudioManager.warningVolume = 2;
                }
                subState = 0;
                if (velocityY < 0 || pushTimer != 0) {
                    velocityY = 0;
                    pushTimer = 0;
                }
                hurt = true;
            case 17:
            case 28:
                if (state == 17) {
                    damageTimer = 0;
                }
            case 22:
                if (state == 22) {
                    addHealth(-5 - 2 * difficulty);
                    AudioManager.warningVolume = 2;
                }
            case 23:
            case 29:
            case 40:
                fallDistance = 0;
                ridingObject = -1;
                triggerIndex = -1;
                if (grabbedObject >= 0) {
                    ((short[]) objects.elementAt(grabbedObject))[9] = 2;
                }
                targetIndex = -1;
                if (carriedCount > 0) {
                    // drop everything being carried
                    for (int offset = 0; offset < carriedCount * 12; offset += 12) {
                        // Only carried items with id below 10 leave a particle. The offset is
                        // passed as y, which type 11 reads back as a carried-item offset.
                        if (carriedItems[offset + 0] < 10) {
                            spawnParticle(11, carriedItems[offset + 3], offset, true);
                        }
                        carriedItems[offset + 0] = -1;
                    }
                    carriedCount = 0;
                }
                stateStartY = playerY;
                break;
            case 34:
                if (pendingItem >= 0) {
                    pendingItem = -1;
                    eventCode = 33;
                }
                waterLevel = 0;
                // The addition binds before the shift, and << 20 turns a 16-px row into 16.16
                // pixels. respawnRow 10 gives y = 224.
                posYFixed = respawnRow + 4 << 20;
                break;
            case 47:
                velocityY = 0;
                // Becomes an ordinary jump state with no upward speed. stateTimer is 1 when
                // entering fresh; it is 2 when already jumping, and jumpType is then kept.
                state = 2;
                if (playerState != 2) {
                    stateTimer = 1;
                    jumpType = 0;
                    break;
                }
                stateTimer = 2;
                break;
            case 48:
                stateTimer = 3;
                state = 12;
                break;
            case 49:
                // Remapped after the switch already chose this case, so case 16's damage, reset
                // and carried-item drop do not run.
                state = 16;
                if (velocityY < 0) {
                    velocityY = 0;
                }
                AudioManager.warningVolume = 2;
                addHealth(-4 - 2 * difficulty);
                break;
            default:
                break;
        }
        playerState = state;
        // Horizontal speed carries over only into states 2 and 6.
        if (playerState != 47 && playerState != 2 && playerState != 6) {
            velocityX = 0;
        }
    }

    public static final void spawnParticle(int type, int x, int y, boolean special) {
        int slot = 0;
        // find a free slot (14 shorts per particle)
        while (slot < 140) {
            if (particles[slot + 0] >= 0) {
                slot += 14;
                continue;
            }
            for (int i = 0; i < 4; i++) {
                // Fields 4..7 come from particleDefs, four bytes per type starting at byte 14.
                particles[slot + 4 + i] = (short) particleDefs[14 + type * 4 + i];
            }
            particles[slot + 13] = 1;
            particles[slot + 8] = 0;
            particles[slot + 3] = 0;
            particles[slot + 12] = 0;
            switch (type) {
                case 0:
                    {
                        x--;
                        y -= 4;
                        int dx = playerX - x;
                        int dy = playerY - 16 - y;
                        int dist;
                        if ((dist = sqrt(dx * dx + dy * dy) / 8) == 0) {
                            // Target closer than 8 px: returns without writing field 0, so the
                            // slot stays free.
                            return;
                        }
                        particles[slot + 3] = 418;
                        // Velocity has length near 8 toward the player's mid-body. Example: dx 48,
                        // dy 64 gives dist 10 and velocity (4, 6).
                        particles[slot + 6] = (short) (dx / dist);
                        particles[slot + 7] = (short) (dy / dist);
                        break;
                    }
                case 1:
                    {
                        int item;
                        if (special) {
                            if (!facingRight) {
                                particles[slot + 6] = (short) -particles[slot + 6];
                                particles[slot + 13] = -1;
                            }
                            item = heldItem;
                        } else {
                            particles[slot + 6] = (short) -particles[slot + 6];
                            particles[slot + 13] = -1;
                            item = currentObject[22];
                        }
                        x -= 5;
                        particles[slot + 3] = (short) (443 + item);
                        break;
                    }
                case 2:
                    y -= particles[slot + 5];
                    break;
                case 5:
                    particles[slot + 3] = 7;
                    x -= 6;
                    if (!facingRight) {
                        particles[slot + 6] = (short) -particles[slot + 6];
                    }
                    break;
                case 6:
                    particles[slot + 3] = 21;
                    do {
                        particles[slot + 6] = (short) randomRange(3, 4);
                        particles[slot + 7] = (short) -randomRange(12, 17);
                    } while (particles[slot + 6] == (lastSpread & 0xff) || particles[slot + 7] == lastSpread >> 8);
                    lastSpread = particles[slot + 6] + (particles[slot + 6] << 8);
                    if (randomRange(0, 1) == 0) {
                        particles[slot + 6] = (short) -particles[slot + 6];
                    }
                    if (special) {
                        // Field 12 takes the flag instead, so field 11 ends up 0 for this type.
                        special = false;
                        particles[slot + 12] = 1;
                    }
                    break;
                case 7:
                    particles[slot + 3] = 452;
                    x += direction * 20;
                    y -= 16;
                    if (!facingRight) {
                        particles[slot + 13] = -1;
                        particles[slot + 6] = (short) -particles[slot + 6];
                    }
                    break;
                case 8:
                    particles[slot + 3] = 451;
                    x += direction * 20;
                    y -= 16;
                    if (!facingRight) {
                        particles[slot + 13] = -1;
                        particles[slot + 6] = (short) -particles[slot + 6];
                    }
                    break;
                case 9:
                    x += direction * 15 - 3 + randomRange(-2, 2);
                    y -= 18;
                    if (!facingRight) {
                        particles[slot + 6] = (short) -particles[slot + 6];
                        particles[slot + 13] = -1;
                    }
                    break;
                case 10:
                    y -= currentObject[11] * 6 + 9;
                    x += currentObject[10] * (currentObject[23] * 3 + 5);
                    if (currentObject[10] < 0) {
                        x -= 42;
                        particles[slot + 13] = -1;
                    }
                    break;
                case 11:
                    // y is the offset of a carried item here
                    particles[slot + 3] = (short) (277 + carriedItems[y + 0]);
                    // Once the item id is read, y is replaced by the height computed from fields
                    // 2, 4 and 9.
                    y = carriedItems[y + 2] + carriedItems[y + 4] - carriedItems[y + 9] + 2;
                    break;
                case 12:
                    particles[slot + 3] = 180;
                    y -= 24;
                    if (facingRight) {
                        x += 11;
                        break;
                    }
                    x -= 25;
                    particles[slot + 6] = (short) -particles[slot + 6];
                    particles[slot + 13] = -1;
                    break;
                case 13:
                    y += 14;
                    x -= 14;
                    AudioManager.warningVolume = 1;
                    break;
                case 14:
                    x -= 17;
                    break;
                case 15:
                    y += 5;
                    x -= 5;
                    break;
                case 16:
                    if (special) {
                        // Stamps the trigger zone's field 9 with the current frame and sizes the
                        // particle from zone fields 3 and 4.
                        zones[triggerIndex + 9] = (short) frameCounter;
                        particles[slot + 4] = zones[triggerIndex + 3];
                        particles[slot + 5] = zones[triggerIndex + 4];
                        break;
                    }
                    particles[slot + 4] = 12;
                    particles[slot + 5] = 36;
                    break;
                case 17:
                    particles[slot + 1] -= 6;
                    break;
                default:
                    break;
            }
            particles[slot + 2] = (short) y;
            particles[slot + 1] = (short) x;
            if (special) {
                particles[slot + 11] = 1;
            } else {
                particles[slot + 11] = 0;
            }
            // Written last, because setting the type is what marks the slot as taken.
            particles[slot + 0] = (short) type;
            particles[slot + 9] = (short) x;
            particles[slot + 10] = (short) y;
            return;
        }
    }
}
