import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** Primary game Canvas. */
public final class MainCanvas extends Canvas implements Runnable {

	public static boolean started = false;
	public static int baseX;
	public static boolean needsRepaint = true;
	public static boolean ready;
	public static Graphics g;
	public static DirectGraphics directGraphics;
	public static int screenStep;
	public static int frameIndex;
	public static boolean gameLoaded;
	public static int cursor;
	public static int bestLevel;
	public static byte[] resourceData;
	public static int pendingMenu = -1;
	public static int tick;
	public static int lastTick;
	public static int speed = 1;
	public static short[] shortTable;
	public static int menuIndex;
	public static int hitCount;
	public static int level;
	public static boolean paused2;
	public static int selectedSlot;
	public static byte[] dataBuffer;
	public static boolean gameOver2;
	public static int bestScore;
	public static int totalScore;
	public static int displayScore;
	public static int comboCount;
	public static int levelUpDelay;
	public static int mapY;
	public static int mapHeight;
	public static int spawnX;
	public static int spawnY;
	public static int fallSpeed;
	public static int jumpHeight;
	public static int landingMode;
	public static int slideSpeed;
	public static int releaseBuffers;
	public static int anchorX;
	public static int checkpointX;
	public static int animFrame;
	public static int moveState;
	public static int animTimer;
	public static int meterValue;
	public static int endingTimer;
	public static int phaseTimer;
	public static int meterMax;
	public static int meterFill;
	public static boolean stageFlag;
	public static boolean hudHidden;
	public static byte[] levelData;
	public static byte[] levelIndex;
	public static int retryCount;
	public static int slotW;
	public static int lifeIndex;
	public static int difficulty;
	public static boolean inGame;
	public static boolean finishedRun;
	public static int nextScreen2 = -1;
	public static short[] spriteA;
	public static short[] enemyData;
	public static short[] prevSprites;
	public static short[] scoreEntries;
	public static int inputCode;
	public static int keyHold;
	public static int keyRepeat;
	public static boolean introFlag;
	public static boolean needsRedraw;
	public static int digitIndex;
	public static int lastEntry;
	public static byte[] digitBuffer;
	public static short[] glyphShorts;
	public static byte[] digits = new byte[5];
	public static int cellX;
	public static short mapHeight2;
	public static int limitX;
	public static int scrollX;
	public static int scrollY;
	public static final short[] keyBuffer = new short[4];
	public static int drawFlag;
	public static byte[] digitWidths;
	public static short[] extraShortsC;
	public static byte[] extraBytesD;
	public static byte[] extraBytesE;
	public static short[] extraShortsD;

	private static final String PROG_STORAGE = "SaG";

	/** Scans down column x from startY for the first solid tile; returns its surface y or -1. */
	public static final int findGroundY(int x, int limitY, int startY, boolean updatePos, boolean skipLedge) {
		// Clamps the scan to the map's last pixel row (mapHeight2 rows of 16 px), then ORs 0x0f to
		// reach the bottom of that tile row. For example, 37 becomes 47.
		int y = Math.min(limitY, (mapHeight2 << 4) - 1) | 0x000f;
		// Checks one tile row per step and stops at the first solid tile. Columns outside
		// 0..limitX-1 count as empty.
		for (int i = startY; i <= y; i += 16) {
			if (x < 0 || x >= limitX) {
				slotW = 0;
			} else {
				slotW = getTile(x, i);
			}
			if (slotW > 0) {
				// Clears the low 4 bits to get the tile's top edge. For example, 53 becomes 48.
				int groundY = i & 0xfffffff0;
				switch (slotW) {
					case 1:
						if (skipLedge) {
							continue;
						}
						groundY += bestScore;
						break;
					case 3:
						break;
					case 2:
						groundY += 8;
						// Raising both bounds to this surface keeps the range check below from
						// rejecting a tile-2 landing.
						if (updatePos && moveState >= 4) {
							startY = groundY;
							limitY = groundY;
						}
						break;
					default:
						groundY += 8;
						if (updatePos && releaseBuffers != 29) {
							checkpointX = groundY;
							// slopes: surface height depends on the position inside the tile
							if (slotW == 4) {
								// x is non-negative here because out-of-range columns were treated
								// as empty. Slope 4 runs from top+15 at x%16=0 up to top+8 at
								// x%16=15, and slope 5 is the mirror image.
								groundY += (8 - ((x % 16) >> 1)) - 1;
								// With landingMode 0 the limit stretches down to the slope
								// surface, so the check below still accepts it.
								if (landingMode == 0 && limitY < groundY) {
									limitY = groundY;
								}
							} else if (slotW == 5) {
								groundY += (x % 16) >> 1;
								if (landingMode == 0 && limitY < groundY) {
									limitY = groundY;
								}
							}
						}
						break;
				}
				// Returns -1 for a surface above startY on a non-slope tile or below limitY.
				// Negative surfaces are never rejected.
				if (groundY >= 0 && (groundY < startY && slotW < 4 || groundY > limitY)) {
					return -1;
				}
				return groundY;
			}
		}
		return -1;
	}

    public static final void snapMapY() {
        int y;
        int checkX;
        int checkY = mapHeight - 30 + 1;
        int dir = (mapY >= levelUpDelay) ? 1 : -1;
        checkX = mapY + dir * 6;
        for (y = mapHeight - 1; y > checkY; y -= 16) {
            int t = getTile(checkX, y);
            // && binds tighter than ||, so tile 3 always blocks while tile 2 blocks only when y
            // lies in the lower half of its tile row. For example, y=60 gives 48+8=56, and 60>56
            // blocks.
            if ((t == 3) || (t == 2) && (y > (y & 0xfffffff0) + 8)) {
                // Pushes mapY 7 px clear of the blocking tile: the tile's left edge minus 7 when
                // moving right, or its right edge (left+16) plus 7 when moving left.
                mapY = checkX & 0xfffffff0;
                if (dir > 0) {
                    mapY -= 7;
                } else {
                    mapY = mapY + 23;
                }
                if (landingMode == 0) {
                    fallSpeed = 0;
                    hitCount = 0;
                }
                return;
            }
        }

        // If nothing blocks ahead, this probes 6 px behind on the bottom row only, for tile 3
        // only, and pushes the opposite way.
        if (getTile(checkX = mapY - dir * 6, mapHeight - 1) == 3) {
            mapY = checkX & 0xfffffff0;
            if (dir > 0) {
                mapY += 23;
            } else {
                mapY -= 7;
            }
            if (landingMode == 0) {
                fallSpeed = 0;
                hitCount = 0;
            }
        }
    }

    public static final void drawScorePopups() {
        // Popups occupy scoreEntries[96..116] as three 7-short records: [0] points (negative means
        // free), [1] x, [2] y, [3] width, [4] age, [5] tens digit, [6] ones digit. Live records
        // stay packed at the front, so the first free one ends the list.
        for (int i = 96; i < 117; i += 7) {
            if (scoreEntries[i] < 0) {
                break;
            }
            if (!paused2) {
                scoreEntries[i + 4]++;
                scoreEntries[i + 2] -= 2;
            }
            // A popup expires after 20 aged frames. Later records shift down one slot, and i -= 7
            // makes the loop re-examine the same index, which now holds the next record. At i=96
            // this moves 14 shorts (records two and three).
            if (scoreEntries[i + 4] > 20) {
				if (i < 110) {
					System.arraycopy(scoreEntries, i + 7, scoreEntries, i, 21 - (i - 96) - 7);
					scoreEntries[110] = -1;
				}
				i -= 7;
			} else {

                int x = scoreEntries[i + 1] - scrollX;
                if (scoreEntries[i + 5] > 0) {
                    drawClippedPart(446 + scoreEntries[i + 5], true,
                            x, scoreEntries[i + 2] - scrollY - 11);
                    x += digitWidths[446 + scoreEntries[i + 5]] + 1;
                }
                drawClippedPart(446 + scoreEntries[i + 6], true,
                        x, scoreEntries[i + 2] - scrollY - 11);
            }
        }
    }

	public static final void addScorePopup(int points, int type, int index) {
		int i = 96;
		while (i < 117) {
			if (scoreEntries[i + 0] < 0) {
				break;
			}
			i += 7;
		}
		// All three slots are busy, so the popup is dropped and these points are not added to
		// totalScore either.
		if (i >= 117) {
			return;
		}
		switch (type) {
			case 0:
				scoreEntries[i + 1] = (short) ((prevSprites[index + 1] + (prevSprites[index + 3] >> 1)));
				// Records with [4] >= 117 use a fixed 101 px rise instead of half their height.
				if (prevSprites[index + 4] >= 117) {
					scoreEntries[i + 2] = (short) ((prevSprites[index + 2] - 101));
				} else {
					scoreEntries[i + 2] = (short) ((prevSprites[index + 2] - (prevSprites[index + 4] >> 1)));
				}
				break;
			case 1:
				scoreEntries[i + 1] = (short) ((spriteA[index + 1] + (spriteA[index + 4] >> 1)));
				scoreEntries[i + 2] = (short) ((spriteA[index + 2] - (spriteA[index + 5] >> 1)));
				break;
			default:
				scoreEntries[i + 1] = (short) ((shortTable[1] + shortTable[3]));
				scoreEntries[i + 2] = (short) ((shortTable[2] - (shortTable[4] >> 1)));
				break;
		}
		totalScore += points;
		// Shows two digits only. For example, 25 splits into tens 2 and ones 5.
		scoreEntries[i + 5] = (short) (points / 10);
		scoreEntries[i + 6] = (short) (points % 10);
		// Width is the ones glyph plus, when tens is nonzero, the tens glyph and a 1 px gap. Half
		// of it is taken off x so the number centers on the anchor.
		scoreEntries[i + 3] = (short) (digitWidths[446 + scoreEntries[i + 6]]);
		if (scoreEntries[i + 5] > 0) {
			scoreEntries[i + 3] += digitWidths[446 + scoreEntries[i + 5]] + 1;
		}
		scoreEntries[i + 1] -= scoreEntries[i + 3] >> 1;
		// The points field is written last because a non-negative value is what marks this slot as
		// taken.
		scoreEntries[i + 0] = (short) points;
		scoreEntries[i + 4] = 0;

	}

    public static final void updateScoreHud() {
        // Searches forward through the 5 slots, wrapping after 4 via i=-1, for one with a positive
        // count. If the search comes back round to selectedSlot, that slot is kept. The gameOver2
        // request is cleared either way.
        if (gameOver2 || dataBuffer[selectedSlot] <= 0) {
            int i = selectedSlot;
            while (true) {
                if (++i != selectedSlot) {
                    if (i >= 5) {
                        i = -1;
                        continue;
                    }
                    if (dataBuffer[i] <= 0) {
                        continue;
                    }
                    selectedSlot = i;
                }
                gameOver2 = false;
                break;
            }
        }
        if (!paused2) {
            // endingTimer: 0 means playing, positive counts up to stage success (state 11 at 25),
            // negative counts down to failure (state 12 at -25). The -1 frame is where one life is
            // taken.
            if (endingTimer == 0) {
                // meterFill drains one per unpaused frame. Reaching 0 starts failure with message
                // 32.
                meterFill--;
                if (meterFill <= 0 && endingTimer >= 0) {
                    keyRepeat = 32;
                    endingTimer = -1;
                } else {
                    // Each stage (difficulty) has its own goal. phaseTimer is the remaining count
                    // from the levelIndex counters, and reaching 0 starts success. Some stages
                    // fail when another counter passes a limit, stage 2 succeeds by position, and
                    // stage 14 never drains below 2.
                    switch (difficulty) {
                        case 0:
                            phaseTimer = 10 - (levelIndex[1] + levelIndex[5]);
                            if (phaseTimer <= 0) {
                                endingTimer++;
                            }
                            break;
                        case 1:
                            phaseTimer = 10 - levelIndex[3];
                            if (phaseTimer <= 0) {
                                endingTimer++;
                            } else {
                                if (levelIndex[4] > 2) {
                                    endingTimer--;
                                }
                            }
                            break;
                        case 2:
                            if (releaseBuffers == 0 && moveState == 2 && mapY + 30 >= limitX) {
                                fallSpeed = 0;
                                endingTimer++;
                            }
                            break;
                        case 3:
                            phaseTimer = 9 - levelIndex[2];
                            if (phaseTimer <= 0) {
                                endingTimer++;
                            } else {
                                if (levelIndex[1] > 1) {
                                    endingTimer--;
                                }
                            }
                            break;
                        case 4:
                            phaseTimer = 15 - levelIndex[0];
                            if (phaseTimer <= 0) {
                                endingTimer++;
                            }
                            break;
                        case 5:
                            phaseTimer = 7 - levelIndex[5];
                            if (phaseTimer <= 0) {
                                endingTimer++;
                            }
                            break;
                        case 6:
                            phaseTimer = 13 - levelIndex[4];
                            if (phaseTimer <= 0) {
                                endingTimer++;
                            } else {
                                if (levelIndex[3] > 0) {
                                    endingTimer--;
                                }
                            }
                            break;
                        case 7:
                            phaseTimer = 21 - levelIndex[0];
                            if (phaseTimer <= 0) {
                                endingTimer++;
                            }
                            break;
                        case 8:
                            phaseTimer = 7 - levelIndex[8];
                            if (phaseTimer <= 0) {
                                endingTimer++;
                            }
                            break;
                        case 9:
                            if (levelIndex[7] >= 1) {
                                endingTimer--;
                            } else {
                                phaseTimer = 15 - levelIndex[6];
                                if (phaseTimer <= 0) {
                                    endingTimer++;
                                }
                            }
                            break;
                        case 10:
                            phaseTimer = 15 - levelIndex[5];
                            if (phaseTimer <= 0) {
                                endingTimer++;
                            }
                            break;
                        case 11:
                            phaseTimer = 16 - levelIndex[3];
                            if (phaseTimer <= 0) {
                                endingTimer++;
                            }
                            break;
                        case 12:
                            phaseTimer = 5 - levelIndex[4];
                            if (levelIndex[6] >= 1) {
                                endingTimer--;
                            } else {
                                if (phaseTimer <= 0) {
                                    endingTimer++;
                                }
                            }
                            break;
                        case 13:
                            phaseTimer = 10 - levelIndex[8];
                            if (phaseTimer <= 0) {
                                endingTimer++;
                            }
                            break;
                        case 14:
                            if (meterFill < 2) {
                                meterFill = 2;
                            }
                            break;
                    }
                    // Failure caused by a stage rule shows message 34 rather than the timeout
                    // message 32.
                    if (endingTimer < 0) {
                        keyRepeat = 34;
                    }
                }
            } else if (endingTimer > 0) {
                if (endingTimer >= 25) {
                    setState(11);
                }
                endingTimer++;
            } else {
                if (endingTimer == -1) {
                    lifeIndex--;
                } else {
                    if (endingTimer <= -25) {
                        setState(12);
                    }
                }
                endingTimer--;
            }
        }
        drawPartAtIK(384, true, 2, 3, false);
        drawClippedPart(444, true, 43, 14);
        drawClippedPart(434 + lifeIndex, true, 52, 12);
        for (int i = 0; i < 7; i++) {
            // Seven pips, one per 15 meter points: pip i is lit when meterValue > 15*i, so 46
            // lights four. Pip positions are x,y byte pairs in levelData.
            if (meterValue > i * 15) {
                drawClippedPart(445, true, levelData[0 + (i << 1)],
                        levelData[0 + (i << 1) + 1]);
            }
        }
        int x = 31;
        if (!hudHidden && endingTimer >= 0) {
            if (endingTimer == 0) {
                if (dataBuffer[selectedSlot] > 0) {
                    drawPartAtIK(332 + selectedSlot, true, 19, 218, false);
                    drawClippedPart(444, true, 22, 208);
                    drawNumber(dataBuffer[selectedSlot]);
                    for (int i = digitIndex; i < lastEntry; i++) {
                        drawClippedPart(434 + digits[i], true, x, 205);
                        x += 9;
                    }
                }
                // While paused, this icon blinks, visible during the second half of each
                // wall-clock second.
                if (!paused2 || System.currentTimeMillis() % 1000L >= 500L) {
                    drawClippedPart(427, true, 163, 203);
                }
                if (phaseTimer > 0) {
                    drawFlag = 0;
                    drawClippedPart(456, true, 90, 203);
                    drawNumber(phaseTimer);
                    // Centres the digits near x=100: 4 px left per digit against a 9 px advance.
                    int i = 100 - 4 * (lastEntry - digitIndex);
                    for (int k = digitIndex; k < lastEntry; k++) {
                        drawClippedPart(434 + digits[k], true, i, 205);
                        i += 9;
                    }
                }
            }
            resetClip();
            g.setColor(3576252);
            // Bar height rounds up, ceil(11*fill/max). Fill 1 of 100 gives (11+99)/100 = 1 px, so
            // any remaining fill stays visible. meterMax must be nonzero.
            int stateHeight = (11 * meterFill + meterMax - 1) / meterMax;
            g.fillRect(85, 7 + (11 - stateHeight), 11, stateHeight);
            g.setColor(12346934);
            g.fillRect(85, 7, 11, 11 - stateHeight);
            drawClippedPart(458, true, 82, 3);
        }
        if (!paused2) {
            if (endingTimer > 0) {
                // On success, leftover meterFill becomes bonus: fill/50 at level 0, fill/30 at
                // level 1. The shown score then jumps to the total.
                totalScore += meterFill / (50 - level * 2 * 10);
                meterFill = 0;
                displayScore = totalScore;
                comboCount = 0;
            } else {
                // displayScore counts up toward totalScore by 1 every third frame. comboCount (1
                // or 2) is the roll phase used to offset the digits below.
                if (comboCount > 0) {
                    comboCount++;
                    if (comboCount >= 3) {
                        comboCount = 0;
                        displayScore++;
                    }
                } else if (totalScore > displayScore && comboCount == 0) {
                    comboCount++;
                }
            }
        }
        drawNumber(displayScore);
        int scoreX = 156 - (lastEntry - digitIndex) * 4;
        // drawFlag -1 clips drawing to keyBuffer, with [0],[2] as the horizontal bounds and
        // [1],[3] as the vertical ones. Here that is the score row, so rolling digits are cut off
        // above and below.
        drawFlag = -1;
        keyBuffer[0] = 0;
        keyBuffer[2] = 176;
        keyBuffer[1] = 5;
        keyBuffer[3] = 16;
        for (int i = digitIndex; i < lastEntry; i++) {
            int j = 434 + digits[i];
            // rolling digit animation while the displayed score counts up
            if (comboCount > 0 && (i + 1 == lastEntry || digits[i + 1] == 9)) {
                drawClippedPart(j, true, scoreX, 5 - comboCount * 4);
                if (digits[i] < 9) {
                    j++;
                } else {
                    j -= 9;
                }
                drawClippedPart(j, true, scoreX, 17 - comboCount * 4);
            } else {
                drawClippedPart(j, true, scoreX, 5);
            }
            scoreX += 9;
        }
    }

    public static final void spawnMarker(boolean type, int x, int y) {
        // Markers are five 6-short records: [0] part base (negative means free), [1] x, [2] y, [3]
        // age, [4] left clip x, [5] right clip x. With no free record, nothing is spawned.
        for (int i = 0; i < 30; i += 6) {
            if (enemyData[i + 0] < 0) {
                enemyData[i + 3] = 0;
                enemyData[i + 1] = (short) (x - 18);
                enemyData[i + 2] = (short) (y + 6);
                enemyData[i + 4] = (short) (-1);
                enemyData[i + 5] = (short) (-1);
                // Only one side gets a clip. With a tile below 4 on the left, the clip is that
                // tile's right edge; for example, x=40 gives 32. Otherwise a tile below 4 on the
                // right gives its left edge minus 1; for example, x=40 gives 47.
                if (getTile(x - 16, y) < 4) {
                    enemyData[i + 4] = (short) ((x - 16 & 0xfffffff0) + 16);
                } else {
                    if (getTile(x + 16, y) < 4) {
                        enemyData[i + 5] = (short) ((x + 16 & 0xfffffff0) - 1);
                    }
                }
                if (type) {
                    enemyData[i + 0] = 368;
                } else {
                    enemyData[i + 0] = 370;
                }
                break;
            }
        }
    }

    public static final void drawMarkers() {

        keyBuffer[1] = 0;
        keyBuffer[3] = 220;
        int i, j = 0;
        for (i = 0; i < 30; i += 6) {
            if (enemyData[i + 0] < 0) {
                break;
            }
            if (enemyData[i + 3] >= 8) {
                enemyData[i + 0] = (short) (-1);
            } else {
                // clip the marker against the wall stored in slot 4 (left) or 5 (right)
                if (enemyData[i + 4] >= 0) {
                    keyBuffer[0] = (short) (enemyData[i + 4] - scrollX);
                    keyBuffer[2] = 176;
                    drawFlag = -1;
                } else {
                    if (enemyData[i + 5] >= 0) {
                        keyBuffer[0] = 0;
                        keyBuffer[2] = (short) (enemyData[i + 5] - scrollX);
                        drawFlag = -1;
                    } else {
                        drawFlag = 0;
                    }
                }
                // Each marker lives 8 frames, and the frame drawn is base + age/2, so each image
                // shows for two frames.
                drawPartAtIK(enemyData[i + 0] + (enemyData[i + 3] >> 1), true,
                        enemyData[i + 1] - scrollX, enemyData[i + 2] - scrollY, false);
                enemyData[i + 3]++;
            }
            // j counts freed records so far, and each live record moves down j slots. This keeps
            // the list packed, which the early break above relies on.
            if (enemyData[i + 0] < 0) {
                j++;
            } else {
                if (j > 0) {
                    System.arraycopy(enemyData, i, enemyData, i - j * 6, 6);
                    enemyData[i + 0] = (short) (-1);
                }
            }
        }
        drawFlag = 0;
    }

    public static final void addMeter(int delta) {
        // Ignored once the stage is ending. The result is clamped to 0..100.
        if (endingTimer != 0) {
            return;
        }
        meterValue += delta;
        if (delta >= 0) {
            if (meterValue > 100) {
                meterValue = 100;
            }
        } else {
            meterValue += delta;
            if (meterValue < 0) {
                meterValue = 0;
            }
        }
    }

    public static final void startNewGame() {
        openRecord(PROG_STORAGE);
        gameLoaded = false;
        inGame = false;
        finishedRun = false;
        stageFlag = false;
        introFlag = true;
        needsRedraw = true;
        freeBuffers();
        totalScore = 0;
        lifeIndex = 3;
        difficulty = 0;
    }

    public static final void runStateMachine() {
        switch (nextScreen2) {
            case 10:
                // finishedRun decides between a full game init and a stage init. It is cleared
                // before either runs.
                inGame = finishedRun;
                finishedRun = false;
                glyphShorts = null;
                resetSession();
                if (inGame) {
                    initGame();
                } else {
                    initLevel();
                }
                nextScreen2 = 0;
                keyRepeat = 0;
                break;
            case 11:
                // Confirm only counts when no save or load countdown is pending (keyHold 0).
                if (keyHold == 0 && inputCode == 884) {
                    // Past the last stage, lives are zeroed so state 17 goes on to the score
                    // screen.
                    if (difficulty > 14) {
                        if (pendingMenu < 0) {
                            pendingMenu = 0;
                        }
                        lifeIndex = 0;
                        nextScreen2 = 17;
                    } else {
                        nextScreen2 = 16;
                    }
                }
                if (difficulty >= 14) {
                    hudHidden = false;
                    drawMenuScreen(416, 0, 425);
                    break;
                }
                drawMenuScreen(417, 0, 425);
                break;
            case 12:
                inGame = false;
                if (keyHold == 0 && inputCode == 884) {
                    finishedRun = false;
                    nextScreen2 = 17;
                }
                if (lifeIndex > 0) {
                    drawMenuScreen(415, 0, 425);
                    break;
                }
                drawMenuScreen(414, 0, 425);
                break;
            case 13:
                GameMidlet.leaveGame();
                baseX = 5;
                screenStep = 0;
                break;
            case 14:
                if (keyHold == 0) {
                    if (inputCode == 883) {
                        nextScreen2 = 10;
                    } else {
                        if (inputCode == 884) {
                            retryCount = 0;
                            paused2 = true;
                            nextScreen2 = 13;
                        }
                    }
                }
                drawMenuScreen(413, 412, 411);
                break;
            case 16:
                introFlag = true;
                if (difficulty == 0 || difficulty == 5 || difficulty == 10 || difficulty == 14) {
                    needsRedraw = true;
                }
                freeBuffers();
                setState(14);
                break;
            case 17:
                freeBuffers();
                if (lifeIndex > 0) {
                    setState(14);
                } else {
                    openRecord(PROG_STORAGE);
                    loadScores();
                    // A non-negative bestLevel after loadScores sends the game to screen 17
                    // instead of leaving.
                    if (bestLevel >= 0) {
                        baseX = 17;
                    } else {
                        nextScreen2 = 13;
                    }
                }
                break;
        }
        // Clearing the input each frame makes one key press act only once.
        inputCode = 0;
    }

    public static final void setState(int state) {
        if (state == 14) {
            if (finishedRun) {
                keyRepeat = 25;
            } else {
                keyRepeat = 10 + difficulty;
            }
        } else {
            if (state == 11) {
                stageFlag = false;
                // Clearing a stage advances difficulty and queues a save. Past stage 14 it instead
                // queues a record-store reopen and message 31.
                difficulty++;
                if (difficulty > 14) {
                    keyHold = -1;
                    keyRepeat = 31;
                } else {
                    keyHold = 1;
                    keyRepeat = 30;
                }
            } else {
                if (difficulty > 0) {
                    if (lifeIndex > 0) {
                        keyHold = 1;
                    } else {
                        keyHold = -1;
                    }
                }
            }
        }
        if (keyRepeat > 0) {
            layoutCell(keyRepeat);
        }

        nextScreen2 = state;
        inputCode = 0;
        needsRepaint = true;
    }

    public static final void drawMenuScreen(int centerText, int leftTreme, int rightTreme) {
        int i, k;
        drawFlag = 0;
        drawBackground();
        drawTitle(centerText);
        drawArrows(leftTreme, rightTreme, 217);
        // Starts the text block at y 110 minus the half-height that layoutCell stored in the icon
        // line's first byte. Lines are 17 px apart.
        k = 110 - digitBuffer[glyphShorts[cellX - 1] + 0];
        for (i = 0; i < cellX - 1; i++) {
            drawGlyphs(digitBuffer, glyphShorts[i], glyphShorts[i + 1],
                    88, k, 1, 0);
            k += 17;
        }
        if (glyphShorts[cellX] - glyphShorts[cellX - 1] > 1) {
            k += digitBuffer[glyphShorts[cellX - 1] + 1];
            for (i = glyphShorts[cellX - 1] + 2; i < glyphShorts[cellX];
                    i += 2) {
                drawPartAtIK(digitBuffer[i + 0], true,
                        88 + digitBuffer[i + 1], k, false);
            }
        }
        needsRepaint = false;
        // A positive keyHold counts 1→2 over menu frames and saves on the second, after the screen
        // has been drawn. A negative one counts down to -2 and then reopens the record store.
        if (keyHold > 0) {
            if (keyHold == 2) {
                saveProgress();
                keyHold = 0;
            } else {
                keyHold++;
            }
        } else if (keyHold < 0) {
            if (keyHold == -2) {
                openRecord(PROG_STORAGE);
                keyHold = 0;
            } else {
                keyHold--;
            }
        }
        inputCode = 0;
    }

    /**
     * Rewrites the icon line of digitBuffer in place: each (tens, ones) pair becomes a part id and
     * an x offset. The result can only be built once per loaded text, and every value must fit in
     * a signed byte.
     */
    public static final void layoutCell(int n) {
        drawCellTitle(n, 172);
        int i, j, k, m, q, r;
        k = 17 * (cellX - 1);
        if (glyphShorts[cellX] - glyphShorts[cellX - 1] > 1) {
            q = 0;
            m = 0;
            for (i = glyphShorts[cellX - 1] + 2; i < glyphShorts[cellX]; i += 2) {
                digitBuffer[i + 0] = (byte) (10 * digitBuffer[i + 0] +
                        digitBuffer[i + 1]);
                n = 0;
                for (j = extraShortsC[digitBuffer[i + 0]]; j < extraShortsC[digitBuffer[i + 0] + 1]; j++) {
                    int i2;
                    // An icon's width is the furthest right edge among its pieces, plus a 5 px
                    // gap. q tracks the tallest upward extent.
                    if ((i2 = extraBytesD[j] + digitWidths[extraShortsD[j]]) > n) {
                        n = i2;
                    }
                    if (-extraBytesE[j] > q) {
                        q = -extraBytesE[j];
                    }
                }
                n += 5;
                digitBuffer[i + 1] = (byte) n;
                m += n;
            }
            m -= 5;
            digitBuffer[glyphShorts[cellX - 1] + 1] = (byte) q;
            k += q;
            // Turns the widths into offsets centred on 0. For example, widths 25 and 35 make m=55,
            // so the offsets are -27 and -2.
            r = -m / 2;
            for (i = glyphShorts[cellX - 1] + 2; i < glyphShorts[cellX];
                    i += 2) {
                n = digitBuffer[i + 1];
                digitBuffer[i + 1] = (byte) r;
                r += n;
            }
        }
        // Stores half the block height (17 px per text line plus q) for vertical centring.
        digitBuffer[glyphShorts[cellX - 1] + 0] = (byte) (k / 2);
    }
}
