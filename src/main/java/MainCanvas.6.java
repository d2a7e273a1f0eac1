import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas implements Runnable {
    public static int status;
    public static Graphics bufferGraphics;
    public static Graphics imageGraphics;
    public static boolean running;
    public static int gameState;
    public static int menuIndex;
    public static int keyState;
    public static int levelNumber;
    public static byte[] levelData;
    public static Vector actors;
    public static short[] currentActor;
    public static boolean facingRight;
    public static int facing;
    public static int playerAction;
    public static int scrollSpeed;
    public static boolean inAir;
    public static int bonusCount;
    public static byte[] saveData;
    public static int playerX;
    public static int playerY;
    public static int playerState;
    public static int balloonCount;
    public static int standingObject;
    public static int effectTimer;
    public static byte[] stats;
    public static int frameCounter;
    public static int activeObject;
    public static int playerHitTimer;
    public static short[] enemies;
    public static short[] visibleObjects = new short[19];
    public static short[] objectData;
    public static int currentObject;
    public static byte[] overlapList;
    public static short[] balloons;
    public static int viewX;
    public static int viewY;
    public static final short[] clipBoundsCustom = new short[4];
    public static int clipMode; // -1 = custom, 0 = screen

    // Lands the player on the current object when standing at its top edge
    public static final boolean landOnObject(int offset) {
        int dx;
        // The front point is 15 pixels ahead of the player and may hang up to 4 pixels off the
        // left edge.
        if (playerY == objectData[currentObject + 2] + offset && (dx = playerX + facing * 15 - objectData[currentObject + 1]) >= -4 && dx <= objectData[currentObject + 3]) {
            standingObject = currentObject;
            inAir = false;
            return true;
        }
        return false;
    }

    public static final boolean landOnActor() {
        if (playerY == currentActor[2] && currentActor[9] <= 1 && abs(playerX + facing * 13 - currentActor[1]) <= currentActor[3]) {
            inAir = false;
            return true;
        }
        return false;
    }

    // Fills overlapList with everything touching the active object: enemy indices, 10 for the player,
    // 11 + n for actor n, terminated by -1
    public static final void collectOverlaps() {
        int count = 0;
        int x = objectData[activeObject + 1] + 14 - 14;
        int y = objectData[activeObject + 2] + 16;
        // Enemy records are 14 shorts, at most 10, ending at the first negative type, so enemy
        // indices stay below 10 and never clash with the player marker.
        for (int offset = 0; offset < 140 && enemies[offset + 0] >= 0; offset += 14) {
            if (enemies[offset + 0] < 16 && x <= enemies[offset + 1] + enemies[offset + 4] && x + 29 >= enemies[offset + 1]
                    && y - 42 <= enemies[offset + 2] + enemies[offset + 5] && y >= enemies[offset + 2]) {
                overlapList[count++] = (byte) (offset / 14);
            }
        }
        // The active object's box is 29 wide and 42 tall with its bottom 16 below the object y.
        if (abs(x - playerX) <= 29 && y - 42 <= playerY && y >= playerY - 33) {
            overlapList[count++] = 10;
            // Only a hit within 14 pixels, with no hit already running, starts the player's hit
            // timer.
            if (playerState == 32 && playerAction == 0 && playerHitTimer == 0 && abs(x - playerX) <= 14) {
                playerHitTimer = 255;
            }
        }
        for (int index = 0; index < actors.size(); index++) {
            currentActor = (short[]) actors.elementAt(index);
            if (abs(x - currentActor[1]) <= 14 + currentActor[5] && y - 42 <= currentActor[2] && y >= currentActor[2] - currentActor[4]) {
                overlapList[count++] = (byte) (11 + index);
            }
        }
        // overlapList must hold one more entry than the overlaps found, for this terminator.
        overlapList[count] = -1;
    }

    public static final void drawObjects() {
        for (int i = 0; (currentObject = visibleObjects[i]) >= 0; i++) {
            if (objectData[currentObject + 0] == 44) {
                setClipToObject();
                clipMode = -1;
                for (int j = 0; j < overlapList.length && overlapList[j] >= 0; j++) {
                    if (overlapList[j] < 10) {
                        hitEnemy(overlapList[j] * 14);
                    } else if (overlapList[j] == 10) {
                        // The object clip is set again before player and actor hits.
                        setClipToObject();
                        hitPlayer();
                    } else {
                        setClipToObject();
                        hitActor(overlapList[j] - 11);
                    }
                }
                clipMode = 0;
            } else if (objectData[currentObject + 0] == 31) {
                clipMode = -1;
                clipBoundsCustom[1] = 0;
                // Bottom clip is the object y rounded down to 16 plus 8, e.g. y 37 gives 40; the
                // frame is drawn at that world y before the bound is turned into a screen y.
                clipBoundsCustom[3] = (short) ((~0xf & objectData[currentObject + 2]) + 8);
                drawFrame(6, true, objectData[currentObject + 1] + 7, clipBoundsCustom[3]);
                clipBoundsCustom[3] -= viewY - 1;
            } else {
                clipMode = 0;
            }
            int screenX = objectData[currentObject + 1] - viewX;
            if (objectData[currentObject + 5] > 0) {
                // Values of 1000 and up are sprite numbers offset by 1000; smaller positive values
                // are image numbers.
                if (objectData[currentObject + 5] >= 1000) {
                    drawSprite(objectData[currentObject + 5] - 1000, screenX, objectData[currentObject + 2] - viewY);
                    if (objectData[currentObject + 0] == 53 && objectData[currentObject + 8] > 0) {
                        // Eight-frame animation, sprites 360 to 367, drawn above type-53 objects.
                        drawSprite(360 + frameCounter % 8, screenX + 6, objectData[currentObject + 2] - viewY - 16);
                    }
                } else {
                    drawImage(objectData[currentObject + 5], true, screenX, objectData[currentObject + 7] - viewY);
                }
            }
        }
    }

    public static final void setClipToObject() {
        clipBoundsCustom[0] = (short) (objectData[currentObject + 1] - viewX);
        clipBoundsCustom[1] = (short) (objectData[currentObject + 7] - viewY);
        // The +1 makes the 29 by 42 box edges inclusive: 30 by 43.
        clipBoundsCustom[2] = (short) (clipBoundsCustom[0] + 29 + 1);
        clipBoundsCustom[3] = (short) (clipBoundsCustom[1] + 42 + 1);
    }

    // Puts a balloon into the first free slot from startSlot on; slot 0 onwards holds the player's balloons
    public static final int spawnBalloon(int x, int y, int type, int startSlot) {
        // Slots are shorts offsets in steps of 12, eight slots in all; returns the offset, or 0
        // when none is free, which is also the first slot's offset.
        for (int slot = startSlot; slot < 96; slot += 12) {
            if (balloons[slot + 0] < 0) {
                balloons[slot + 0] = (short) type;
                balloons[slot + 1] = (short) x;
                balloons[slot + 2] = (short) y;
                balloons[slot + 5] = 18;
                balloons[slot + 6] = 0;
                if (startSlot == 0) {
                    // The second player balloon gets string length 21 and the third 16, so their
                    // tops sit at different heights.
                    balloons[slot + 5] = 18;
                    if (balloonCount == 1) {
                        balloons[slot + 5] += 3;
                    } else if (balloonCount == 2) {
                        balloons[slot + 5] -= 2;
                    }
                    balloonCount++;
                    stats[4]++;
                    if (balloonCount == 1) {
                        balloons[slot * 12 + 10] = 0;
                    } else {
                        // Rest offsets are -3,3 for two balloons and -3,0,3 for three, mirrored
                        // when facing left.
                        for (int n = 0; n < balloonCount; n++) {
                            if (balloonCount == 2) {
                                balloons[n * 12 + 10] = (short) (6 * n - 3);
                            } else {
                                balloons[n * 12 + 10] = (short) ((n - 1) * 3);
                            }
                            if (!facingRight) {
                                balloons[n * 12 + 10] = (short) -balloons[n * 12 + 10];
                            }
                        }
                    }
                }
                balloons[slot + 3] = balloons[slot + 1];
                balloons[slot + 4] = 0;
                balloons[slot + 9] = balloons[slot + 5];
                return slot;
            }
        }
        return 0;
    }

    public static final void updateBalloon(int slot, int dx, int dy, boolean released) {
        if (!released) {
            if (currentActor[20] != currentActor[10]) {
                // Parsed as (dir*6)<<1, so the anchor jumps 12 pixels in the new direction and the
                // top is left 12 pixels behind it to swing over.
                balloons[slot + 1] += currentActor[10] * 6 << 1;
                balloons[slot + 3] = (short) (balloons[slot + 1] - currentActor[10] * 12);
                currentActor[20] = currentActor[10];
            }
        } else if (balloons[slot + 0] >= 10) {
            // A released balloon of type 10 or more lingers until slot+10 passes 3, counted up
            // once per call.
            if (balloons[slot + 10] > 3) {
                balloonCount--;
                if (slot / 12 < balloonCount) {
                    // close the gap among the player's balloons and free the last one
                    System.arraycopy(balloons, slot + 12, balloons, slot, 36 - slot - 12);
                    slot = 24;
                }
                balloons[slot + 0] = -1;
                return;
            }
            balloons[slot + 10]++;
            return;
        }
        if (dy != 0) {
            balloons[slot + 2] += dy;
        }
        int offset = balloons[slot + 3] - balloons[slot + 1];
        if (dx != 0) {
            // While the player only walks, the balloon top stays put until the string leans 12
            // pixels, then it is dragged along.
            if (dy != 0 || abs(offset) >= 12) {
                balloons[slot + 3] += dx;
            }
            balloons[slot + 1] += dx;
            balloons[slot + 6] = 0;
        } else {
            int drift = offset - balloons[slot + 10];
            if (balloons[slot + 6] == 0) {
                if (drift != 0) {
                    // ease back towards the rest position in 4.12 fixed point
                    balloons[slot + 11] -= (drift << 12) / 5;
                    balloons[slot + 3] += balloons[slot + 11] >> 12;
                    balloons[slot + 11] = (short) (balloons[slot + 11] & 0xfff);
                } else {
                    balloons[slot + 6] = 1;
                }
            } else {
                // Once settled (slot+6 = 1), easing stays off until the drift reaches 2 again;
                // small drifts only jitter within one pixel of rest.
                if (abs(drift) >= 2) {
                    balloons[slot + 6] = 0;
                }
                if (balloons[slot + 7] <= 0) {
                    int wobble;
                    if (abs(wobble = drift + randomRange(-1, 1)) > 1) {
                        balloons[slot + 3] = (short) (balloons[slot + 1] + balloons[slot + 10]);
                        if (wobble > 0) {
                            balloons[slot + 3]++;
                        } else {
                            balloons[slot + 3]--;
                        }
                    } else {
                        balloons[slot + 3] = (short) (wobble + balloons[slot + 1] + balloons[slot + 10]);
                    }
                    balloons[slot + 7] = (short) randomRange(1, 3);
                } else {
                    balloons[slot + 7]--;
                }
                if (balloons[slot + 8] <= 0) {
                    balloons[slot + 4] += randomRange(-1, 1);
                    if (balloons[slot + 4] < -1) {
                        balloons[slot + 4] = -1;
                    } else if (balloons[slot + 4] > 1) {
                        balloons[slot + 4] = 1;
                    }
                    balloons[slot + 8] = (short) randomRange(1, 1);
                } else {
                    balloons[slot + 8]--;
                }
            }
        }
        int horizontal = balloons[slot + 3] - balloons[slot + 1];
        // height of the string from its length and horizontal offset
        balloons[slot + 9] = (short) sqrt(balloons[slot + 5] * balloons[slot + 5] - horizontal * horizontal);
    }

    public static final void drawBalloon(int slot) {
        int screenX;
        // Skipped when the balloon top is off the 176-pixel-wide screen by more than 7 pixels.
        if ((screenX = balloons[slot + 3] - viewX) + 7 >= 0 && screenX - 7 < 176) {
            int screenY = balloons[slot + 2] + balloons[slot + 4] - balloons[slot + 9] - viewY;
            resetClip();
            bufferGraphics.setColor(5592405);
            bufferGraphics.drawLine(balloons[slot + 1] - viewX, balloons[slot + 2] - viewY, screenX, screenY);
            int sprite;
            if (balloons[slot + 0] >= 10) {
                sprite = 280 + (balloons[slot + 0] - 10);
            } else {
                sprite = 277 + balloons[slot + 0];
            }
            drawSprite(sprite, screenX, screenY);
            return;
        }
    }
}
