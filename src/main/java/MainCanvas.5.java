import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements Runnable {
	public static int gameMode;
	public static boolean firstFrame = true;
	public static boolean paused;
	public static Image bufferImage;
	public static int menuSelection;
	public static boolean soundOn;
	public static int stage;
	public static byte[] stageData;
	public static boolean stageLoaded;
	public static int lives;
	public static int score;
	public static int frameCounter;
	public static boolean gameOver = false;
	public static int timer;
	public static byte[] tileFlags;
	public static int mapWidth;
	public static short[] tileFrames;
	public static int scrollX;
	public static int pipeWalking;
	public static int scrollY;
	public static boolean facingRight;
	public static int difficulty;
	public static int megamanAccelerate;
	public static int verticalInput;
	public static boolean fireRequested;
	public static int difficulty2;
	public static byte[] collisionMap;
	public static int previousPlayerY;
	public static int playerX;
	public static int playerY;
	public static int velocityX;
	public static int velocityY;
	public static int playerState;
	public static boolean standingOnObject;
	public static int megamanHitPosition;
	public static int ladderTop;
	public static int bigEnemyAnimation;
	public static int bossEnergy;
	public static int transportReachedDestination;
	public static int megamanProblematicHitByEnemy;
	public static int maxSpeed;
	public static int normalSpeed;
	public static boolean resetCursedKeys;
	public static boolean interactionBlocked;
	public static boolean jumpActive;
	public static byte[] SPRITE_SIZES;
	public static byte[] statCounters;
	public static int animStep;
	public static byte[][] cellLists;
	public static int hatchClosePowerQuanityBlock;
	public static int curseState;
	public static int currentDifficulty;
	public static short[] entities;
	public static short[] activeSlots = new short[19];
	// Each object takes 10 shorts: type, x, bottom y, width, height, sprite frame,
	// right x, top y and two state counters.
	public static short[] objectData;
	public static int objectIndex;
	public static int cellRow;
	public static byte[] mapBuffer;
	public static short mapStride;
	public static int viewX;
	public static int viewY;
	public static int deltaX;

	public static final void updateObjects() {
		boolean touchedMegaman = false;
		// Objects that carry the player ignore it in these two states.
		boolean megamanFrozen = playerState == 16 || playerState == 43;
		// activeSlots is read until its first negative entry, so collectVisibleObjects must have
		// run and written the -1 terminator before this loop.
		for (int o = 0; (objectIndex = activeSlots[o++]) >= 0;) {
			switch (objectData[objectIndex + 0]) {
			case 16:
				if (isInRange() && isInsideX(-6) && collisionMap[2] < 3) {
					collisionMap[2]++;
					removeObjectFromCells();
				}
				continue;
			case 17:
				if (isInRange() && isInsideX(-6)) {
					// At difficulty 14, pickups cut normalSpeed by an eighth of maxSpeed, to no
					// less than 2. Otherwise they raise normalSpeed and lift the cap with it.
					if (currentDifficulty == 14) {
						normalSpeed -= maxSpeed >> 3;
						if (normalSpeed < 2) {
							normalSpeed = 2;
						}
					} else {
						normalSpeed += 300 - 50 * difficulty2;
						if (normalSpeed > maxSpeed) {
							maxSpeed = normalSpeed;
						}
					}
					removeObjectFromCells();
				}
				continue;
			case 18:
				if (isInRange() && isInsideX(-6) && collisionMap[0] < 20) {
					collisionMap[0] += 10;
					// The counter is capped at 20 even when an add of 10 overshoots.
					if (collisionMap[0] > 20) {
						collisionMap[0] = 20;
					}
					removeObjectFromCells();
				}
				continue;
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
				if (velocityX != 0 && isInRange() && isInsideX(-6) && collisionMap[1] < 15) {
					collisionMap[1]++;
					removeObjectFromCells();
				}
				continue;
			case 26:
				if (velocityX != 0 && isInRange() && isInsideX(-6)) {
					setState(16);
					removeObjectFromCells();
				}
				continue;
			case 27:
				if (isInRange() && isInsideX(-6) && collisionMap[3] < 5) {
					collisionMap[3]++;
					removeObjectFromCells();
				}
				continue;
			case 28:
				if (fireRequested && matchesEntry(1)) {
					setState(19);
				}
				continue;
			case 29:
				if (isInRange() && isInsideX(-6) && curseState < 9) {
					curseState++;
					removeObjectFromCells();
					resetCursedKeys = true;
				}
				continue;
			case 30:
				if (playerState != 27 && isInsideX(0) && reachedLimit(10)) {
					if (velocityY > 0) {
						setState(0);
					}
					playerY = objectData[objectIndex + 7] + 10 - 1;
					touchedMegaman = true;
				}
				continue;
			case 31:
				if (isInsideX(0) && reachedLimit(2)) {
					boolean refresh = false;
					if (velocityY < 0) {
						refresh = true;
					} else if (!standingOnObject) {
						// Counter 8 holds the offset from the rest line, (bottom & ~15) + 8. With
						// bottom 45, the rest line is 40 and the offset is -5.
						objectData[objectIndex + 8] = (short) ((~0xf & objectData[objectIndex + 2]) + 8
								- objectData[objectIndex + 2]);
						playerY = objectData[objectIndex + 7] + 1;
						if (velocityY > 0) {
							megamanProblematicHitByEnemy = 0;
							setState(0);
						}
						refresh = true;
					} else if (objectData[objectIndex + 8] > -6) {
						// While the player stands on it, the object sinks one pixel per frame,
						// down to 6 below rest.
						objectData[objectIndex + 8]--;
						objectData[objectIndex + 7]++;
						objectData[objectIndex + 2]++;
						playerY++;
						if (objectData[objectIndex + 8] == -6) {
							refresh = true;
						}
					}
					if (refresh) {
						refreshTile(false, objectData[objectIndex + 1] + 7, (~0xf & objectData[objectIndex + 2]) + 8);
					}
					touchedMegaman = true;
					continue;
				}
				if (objectData[objectIndex + 8] != 0) {
					if (objectData[objectIndex + 8] > 0) {
						objectData[objectIndex + 2]++;
						objectData[objectIndex + 7]++;
						objectData[objectIndex + 8]--;
						continue;
					}
					objectData[objectIndex + 2]--;
					objectData[objectIndex + 7]--;
					objectData[objectIndex + 8]++;
					continue;
				}
				if (objectData[objectIndex + 9] == 0) {
					// When idle, a random step of -1..1 is kept only if it leaves the bottom 0..2
					// below rest. Counter 9 then holds it for 2 frames.
					objectData[objectIndex + 8] = (short) randomInRange(-1, 1);
					int deltaAbs;
					if ((deltaAbs = objectData[objectIndex + 2] + objectData[objectIndex + 8]
							- ((~0xf & objectData[objectIndex + 2]) + 8)) >= 0 && deltaAbs <= 2
							&& objectData[objectIndex + 8] != 0) {
						objectData[objectIndex + 9] = 2;
						continue;
					}
					objectData[objectIndex + 8] = 0;
					continue;
				}
				objectData[objectIndex + 9]--;
				continue;
			case 32:
			case 33:
			case 34:
			case 35:
			case 36:
			case 37:
				if (fireRequested && matchesEntry(0)) {
					setState(19);
				}
				continue;
			case 39:
				if (isInsideX(-6) && playerState == 0 && verticalInput > 0
						&& objectData[objectIndex + 2] + 13 == playerY) {
					// The value is (x + 17) << 16 plus difficulty * (24 << 16).
					megamanHitPosition = (objectData[objectIndex + 1] + 17 << 16) + difficulty * 1572864;
					computeMegamanJump(false);
					setState(5);
				}
				continue;
			case 40:
				if (fireRequested && matchesEntry(0)) {
					setState(40);
					transportReachedDestination = objectIndex;
				}
				if (objectData[objectIndex + 8] == 0) {
					// Entity records are 14 shorts, at most 10 of them, and the list ends at the
					// first negative type. A matched entity is consumed by setting type 66.
					for (int e = 0; e < 140 && entities[e + 0] >= 0; e += 14) {
						if (entities[e + 0] == 9 && objectData[objectIndex + 1] < entities[e + 1]
								&& objectData[objectIndex + 1] + objectData[objectIndex + 3] >= entities[e + 1]
								&& objectData[objectIndex + 7] <= entities[e + 2]
								&& objectData[objectIndex + 2] >= entities[e + 2]) {
							entities[e + 0] = 66;
							objectData[objectIndex + 8]++;
							spawnEntity(13, objectData[objectIndex + 1] + 7, objectData[objectIndex + 2] - 12, true);
							emitEffect(9, 0, objectIndex);
						}
					}
					continue;
				}
				// After a hit the counter keeps running, and the object is removed when it reaches
				// 9.
				if (objectData[objectIndex + 8] >= 9) {
					objectData[objectIndex + 0] = -1;
				}
				objectData[objectIndex + 8]++;
				continue;
			case 41:
				if (objectData[objectIndex + 8] != 0) {
					objectData[objectIndex + 8]++;
					// Counter steps 2 and 3 lower the frame and player by one, and the next step
					// raises both by two. That returns them to where they started and ends the
					// sequence.
					switch (objectData[objectIndex + 8]) {
					case 2:
						objectData[objectIndex + 5]++;
						if (playerState != 16) {
							playerY++;
						}
						break;
					case 3:
						objectData[objectIndex + 5]++;
						if (playerState != 16) {
							playerY++;
						}
						break;
					default:
						objectData[objectIndex + 5] -= 2;
						if (playerState != 16) {
							playerY -= 2;
						}
						objectData[objectIndex + 8] = 0;
						setState(2);
						break;
					}
					touchedMegaman = true;
					continue;
				}
				if (isInsideX(3) && reachedLimit(3)) {
					if (!standingOnObject) {
						playerY = objectData[objectIndex + 7] + 3 - 1;
						if (velocityY > 0) {
							setState(0);
							playerState = 28;
						}
						objectData[objectIndex + 8]++;
					}
					touchedMegaman = true;
				}
				continue;
			case 42:
			case 43:
				if (objectData[objectIndex + 9] == 0) {
					if (fireRequested && matchesEntry(0)) {
						setState(18);
					}
					continue;
				}
				if (tickCounter(9)) {
					emitEffect(4, 0, objectIndex);
					spawnEntity(6, objectData[objectIndex + 1] + 7, objectData[objectIndex + 2] - 25, true);
					objectData[objectIndex + 0] = 30;
					objectData[objectIndex + 4] = 33;
					// The object becomes type 30, 33 pixels tall, with its top moved to match.
					objectData[objectIndex + 7] = (short) (objectData[objectIndex + 2] - 33);
					objectData[objectIndex + 5] = 15;
					continue;
				}
				if (objectData[objectIndex + 0] == 42 && playerState != 16
						&& playerY <= objectData[objectIndex + 2] && playerY > objectData[objectIndex + 7]
						&& abs(objectData[objectIndex + 1] + 7 - playerX) <= 30) {
					setState(16);
					setJumpSpeed(-100);
					// 393216 is 6 << 16. The push is directed away from the object.
					velocityX = 393216;
					if (objectData[objectIndex + 1] + 14 > playerX) {
						velocityX = -velocityX;
					}
					velocityY = -477474;
				}
				continue;
			case 44:
				if (objectData[objectIndex + 9] == 0) {
					if (fireRequested && matchesEntry(13)) {
						objectData[objectIndex + 8]++;
						setState(18);
					}
				} else if (tickCounter(30)) {
					// Tiles are 16 pixels. A 2-wide, 3-high block with tile values 0..5 is written
					// from the object's top-left tile.
					int i = (objectData[objectIndex + 1] >> 4) + (objectData[objectIndex + 7] >> 4) * mapStride;
					for (int l = 0; l <= 2; l++) {
						mapBuffer[i] = (byte) (2 * l);
						mapBuffer[i + 1] = (byte) (2 * l + 1);
						i += mapStride;
					}
					redrawMap();
					objectData[objectIndex + 0] = 62;
					objectData[objectIndex + 5] = 1036;
				}
				hatchClosePowerQuanityBlock = objectIndex;
				continue;
			case 45:
				if (objectData[objectIndex + 9] == 0) {
					if (!interactionBlocked && playerState != 16 && isInsideX(1) && reachedLimit(3)) {
						if (velocityY > 0) {
							setState(0);
						}
						playerY = objectData[objectIndex + 7] + 3 - 1;
						touchedMegaman = true;
					}
					continue;
				}
				if (tickCounter(15)) {
					objectData[objectIndex + 0] = 68;
					objectData[objectIndex + 5] = 1032;
					continue;
				}
				if (objectData[objectIndex + 8] >= 9) {
					if (objectData[objectIndex + 8] == 9) {
						objectData[objectIndex + 4] += 10;
						objectData[objectIndex + 2] += 10;
					}
					// Frame is 1031 + |(c - 13) >> 1|. c = 9 gives 1033 and c = 13 gives 1031. At
					// c = 9 the object also grows 10 pixels taller, just once.
					objectData[objectIndex + 5] = (short) (1031 + abs(objectData[objectIndex + 8] - 9 - 4 >> 1));
				}
				continue;
			case 46: {
				if (objectData[objectIndex + 5] == 1010) {
					if (tickCounter(20)) {
						objectData[objectIndex + 5]--;
						objectData[objectIndex + 8] = 0;
					}
					continue;
				}
				int distance;
				if (!megamanFrozen && isInsideX(0)
						&& (distance = abs(objectData[objectIndex + 1] + 17 - playerX)) <= 20) {
					int limit;
					if (distance <= 5) {
						limit = 0;
					} else {
						// The landing height drops by half a pixel per pixel beyond 5 from the
						// centre. A distance of 15 gives limit 5.
						limit = distance - 5 >> 1;
					}
					if (standingOnObject && isInRange() || reachedLimit(limit)) {
						playerY = objectData[objectIndex + 7] + limit;
						touchedMegaman = true;
						if (velocityY > 0) {
							setState(0);
						}
						if (objectData[objectIndex + 8] == 0) {
							objectData[objectIndex + 8]++;
						}
					}
				}
				if (objectData[objectIndex + 8] > 0) {
					objectData[objectIndex + 8]++;
					if (objectData[objectIndex + 8] >= 20) {
						objectData[objectIndex + 9] = (short) animStep;
						objectData[objectIndex + 5]++;
						objectData[objectIndex + 8] = 0;
					}
				}
				continue;
			}
			case 47:
				if (bigEnemyAnimation == 0 && !megamanFrozen && playerState != 27 && playerState != 9
						&& isInsideX(0)) {
					if (verticalInput > 0 && playerState == 0 && playerY >= objectData[objectIndex + 7] - 1) {
						setState(9);
						ladderTop = objectData[objectIndex + 7] << 16;
						continue;
					}
					if (reachedLimit(0) && isInsideX(5)) {
						playerY = 0;
					} else {
						if (!reachedLimit(15)) {
							continue;
						}
						playerY = 15;
					}
					playerY += objectData[objectIndex + 7] - 1;
					touchedMegaman = true;
					if (velocityY > 0) {
						setState(0);
					}
				}
				continue;
			case 48:
			case 49:
				if (objectData[objectIndex + 9] == 0) {
					int e = 0;
					while (e < 140 && entities[e + 0] >= 0) {
						// An entity of type 1 counts only within 12 pixels horizontally and 10
						// vertically of the point 101 above the bottom.
						if (entities[e + 0] != 1
								|| abs(objectData[objectIndex + 1] + 7 - (entities[e + 1] + 5)) >= 12
								|| abs(objectData[objectIndex + 2] - 101 - (entities[e + 2] - 3)) >= 10) {
							e += 14;
							continue;
						}
						objectData[objectIndex + 9] = (short) animStep;
						spawnEntity(13, objectData[objectIndex + 1] + 7, objectData[objectIndex + 2] - 101, true);
						emitEffect(7, 0, objectIndex);
						statCounters[5]++;
						objectData[objectIndex + 8] = 0;
						entities[e + 0] = 66;
						break;
					}
					continue;
				}
				if (tickCounter(9)) {
					// The type advances by 15 when the delay ends, so 48 becomes 63 and 49 becomes
					// 64.
					objectData[objectIndex + 0] += 15;
					objectData[objectIndex + 5]++;
				}
				continue;
			case 50:
				if (objectData[objectIndex + 9] == 0) {
					if (fireRequested && matchesEntry(-2)) {
						setState(18);
					}
				} else if (tickCounter(30)) {
					initObject(objectIndex, (short) 58, objectData[objectIndex + 1], objectData[objectIndex + 2]);
					emitEffect(7, 0, objectIndex);
					// process the replaced object in this same slot again
					o--;
					continue;
				}
				if (isInsideX(-6)) {
					if (reachedLimit(0) && isInsideX(4)) {
						touchedMegaman = true;
						playerY = objectData[objectIndex + 7] - 1;
						if (velocityY > 0) {
							if (playerState == 16) {
								velocityY = 0;
								continue;
							}
							setState(0);
						}
						continue;
					}
					if (isInRange()) {
						handleGroundHit();
					}
				}
				continue;
			case 53:
				if (fireRequested && matchesEntry(2)) {
					setState(19);
				}
				for (int e = 0; e < 140 && entities[e + 0] >= 0; e += 14) {
					if (entities[e + 0] == 9) {
						int switchY = objectData[objectIndex + 2] - 15;
						int hitX;
						if (entities[e + 2] >= switchY && entities[e + 10] <= switchY
								&& (hitX = 3 + (switchY + entities[e + 9] * (entities[e + 7] - 3) - entities[e + 10])
										/ (entities[e + 7] - 3)) >= objectData[objectIndex + 1] + 1
								&& hitX <= objectData[objectIndex + 6] - 1) {
							if (objectData[objectIndex + 8] == 0) {
								objectData[objectIndex + 8]++;
								if (objectData[objectIndex + 9] == 0) {
									objectData[objectIndex + 9]++;
									emitEffect(4, 0, objectIndex);
									statCounters[2]++;
								}
								if (currentDifficulty >= 10) {
									applySwitchAt(objectData[objectIndex + 2] + 2);
								}
							}
							entities[e + 0] = 66;
						}
					}
				}
				continue;
			case 54:
				if (isInRange() && isInsideX(-6) && collisionMap[4] < 3) {
					collisionMap[4]++;
					removeObjectFromCells();
				}
				continue;
			case 55:
				if (objectData[objectIndex + 8] < 10) {
					// The frame advances every two ticks for the first 10 ticks, and 0 is shown
					// after that. The cycle restarts every 45 ticks.
					objectData[objectIndex + 5] = (short) (1037 + objectData[objectIndex + 8] / 2);
					if (!interactionBlocked && isInsideX(0) && isInRange() && playerState != 16
							&& playerState != 46) {
						setState(46);
						velocityX = 0;
					} else if (objectData[objectIndex + 8] == 5) {
						SoundManager.pendingCommand = 7;
					}
				} else {
					objectData[objectIndex + 5] = 0;
				}
				if (tickCounter(45)) {
					objectData[objectIndex + 9] = (short) animStep;
					objectData[objectIndex + 8] = 0;
				}
				continue;
			case 56:
				if (isInRange() && isInsideX(-6)) {
					statCounters[0]++;
					removeObjectFromCells();
					emitEffect(1, 0, objectIndex);
				}
				if (tickCounter(4)) {
					objectData[objectIndex + 9] = (short) animStep;
					objectData[objectIndex + 8] = 0;
				}
				// The frame follows the 4-tick cycle counter, 1021..1024.
				objectData[objectIndex + 5] = (short) (1021 + objectData[objectIndex + 8]);
				continue;
			case 58:
				if (isInsideX(-6)) {
					if (playerX >= objectData[objectIndex + 1] && playerX <= objectData[objectIndex + 6] - 7) {
						// The surface rises one pixel for every two pixels to the right. It sits
						// at top + 7 at the left edge and at top at x + 14.
						int slopeY = objectData[objectIndex + 7] - 1 + 8 - (playerX - objectData[objectIndex + 1] >> 1);
						if (velocityY < 0 && playerY <= slopeY) {
							continue;
						}
						if (velocityX > 0 && playerY >= slopeY && previousPlayerY <= slopeY
								|| verticalInput == 0 && abs(playerY - slopeY) <= 3) {
							playerY = slopeY;
							touchedMegaman = true;
							if (velocityY > 0) {
								setState(0);
							}
							continue;
						}
					}
					if (isInRange()) {
						handleGroundHit();
					}
				}
				continue;
			case 59:
				if (playerState != 16 && reachedLimit(0) && isInsideX(0)) {
					touchedMegaman = true;
					playerY = objectData[objectIndex + 7] - 1;
					if (velocityY > 0) {
						if (playerState == 32) {
							velocityY = 0;
							jumpActive = false;
							continue;
						}
						setState(0);
					}
				}
				continue;
			case 60:
				if (tickCounter(20)) {
					spawnSprite((short) 0, 0, objectData[objectIndex + 2]);
					objectData[objectIndex + 9] = (short) animStep;
					objectData[objectIndex + 8] = 0;
				}
				continue;
			default:
				continue;
			}
		}
		// This is true only if some object supported the player during this pass.
		standingOnObject = touchedMegaman;
	}

	public static final void removeObjectFromCells() {
		objectData[objectIndex + 0] = -1;
		SoundManager.pendingCommand = 3;
		int i;
		// Cells are 176 pixels wide. An object whose right edge lies in the next cell was added to
		// both lists, so both are compacted.
		compactCellRow(i = objectData[objectIndex + 1] / 176);
		int j = (objectData[objectIndex + 1] + objectData[objectIndex + 3]) / 176;
		if (i != j) {
			compactCellRow(j);
		}
	}

	// Moves removed objects to the end of the cell list and drops the last entry.
	public static final void compactCellRow(int j) {
		for (int k = 0; k < cellLists[j].length - 1; k++) {
			if (objectData[cellLists[j][k] * 10 + 0] < 0) {
				byte b = cellLists[j][k];
				cellLists[j][k] = cellLists[j][k + 1];
				cellLists[j][k + 1] = b;
			}
		}
		if (objectData[cellLists[j][cellLists[j].length - 1] * 10 + 0] >= 0) {
			System.out.println("EBANUCCA");
			return;
		}
		byte[] b = new byte[cellLists[j].length - 1];
		System.arraycopy(cellLists[j], 0, b, 0, b.length);
		cellLists[j] = b;
	}

	// Pushes the player out of the object sideways.
	public static final void handleGroundHit() {
		// The player is placed 7 pixels outside whichever edge is nearer, judged by being less
		// than 12 past the left edge.
		if (playerX - objectData[objectIndex + 1] < 12) {
			playerX = objectData[objectIndex + 1] - 6 - 1;
		} else {
			playerX = objectData[objectIndex + 6] + 6 + 1;
		}
		// 262144 is 4 << 16, so only fast running knocks the player back.
		if (playerState == 29 || playerState == 0 && abs(velocityX) > 262144) {
			pipeWalking = -1;
			setState(16);
		}
		if (velocityY == 0) {
			velocityX = 0;
			megamanAccelerate = 0;
		}
	}

	public static final boolean tickCounter(int j) {
		// Counter 9 holds the start step and counter 8 the elapsed steps. If they disagree with
		// animStep, counter 8 is resynced before the increment. For example, start 100 at animStep
		// 105 gives 6, which is not yet done for a limit of 9.
		if (animStep - (objectData[objectIndex + 9] + objectData[objectIndex + 8]) != 0) {
			objectData[objectIndex + 8] = (short) (animStep - objectData[objectIndex + 9]);
		}
		objectData[objectIndex + 8]++;
		if (objectData[objectIndex + 8] >= j) {
			return true;
		}
		return false;
	}

	public static final void collectVisibleObjects() {
		cellRow = viewX / 176;
		try {
			int size = 0;
			int xtile = cellRow;
			if (viewX % 176 != 0) {
				xtile++;
			}
			int fromX = viewX;
			// The window is one cell plus 30 pixels, widened on the side the view is moving.
			// Vertically it covers 220 rows from viewY.
			int toX = viewX + 176 + 30;
			if (deltaX > 0) {
				toX += deltaX;
			} else if (deltaX < 0) {
				fromX += deltaX;
			}
			xtileloop:
			for (int xx = cellRow; xx <= xtile; xx++) {
				for (int x = 0; x < cellLists[xx].length; x++) {
					objectIndex = cellLists[xx][x] * 10;
					// the first object starting beyond the visible range ends the scan
					if (objectData[objectIndex + 1] >= toX) {
						break xtileloop;
					}
					if (objectData[objectIndex + 6] < fromX) {
						continue;
					}
					boolean ret = objectData[objectIndex + 0] >= 0;
					if (objectData[objectIndex + 2] < viewY) {
						continue;
					}
					if (objectData[objectIndex + 7] >= viewY + 220) {
						continue;
					}
					// An object wider than a cell boundary is listed in both cells, so it is
					// skipped here if it is already in activeSlots.
					for (int j = 0; j < size; j++) {
						if (activeSlots[j] == objectIndex) {
							ret = false;
							break;
						}
					}
					if (ret) {
						activeSlots[size++] = (short) objectIndex;
					}
				}
			}
			// The -1 terminator takes one of the 19 slots, so at most 18 visible objects are
			// listed.
			activeSlots[size] = -1;
		} catch (Exception e) {
			System.out.println("OBJ " + objectIndex);
			e.printStackTrace();
		}
	}

	public static final void spawnObject(int aliens, int x, int y) {
		int spaceFound = -1;
		int c = x / 176;
		for (int o = 0; o < objectData.length; o += 10) {
			if (objectData[o + 0] < 0) {
				spaceFound = o;
				break;
			}
		}
		// If no free slot (type < 0) exists, the spawn is dropped.
		if (spaceFound < 0) {
			return;
		}
		initObject(spaceFound, (short) aliens, x, y);
		addObjectToCell(c, spaceFound);
		int c2 = (x + objectData[spaceFound + 3]) / 176;
		if (c != c2) {
			addObjectToCell(c2, spaceFound);
		}
	}

	public static final void initObject(int o, short aliens, int x, int y) {
		objectData[o + 0] = aliens;
		if (aliens == 57) {
			if (facingRight) {
				x += 5;
			} else {
				x -= 9;
			}
			objectData[o + 5] = (short) (188 + difficulty);
			objectData[o + 0] = (short) (66 + difficulty);
		} else {
			objectData[o + 5] = getSpriteFrame(aliens);
		}
		objectData[o + 1] = (short) x;
		// Types 19..25 sit one pixel lower and type 26 sits four pixels lower.
		if (aliens >= 19 && aliens <= 25) {
			y++;
		} else if (aliens == 26) {
			y += 4;
		}
		objectData[o + 2] = (short) y;
		// Each type from 16 up has 3 bytes at offset 120. For type 19 that is 129, with width at
		// 130 and height at 131. Type 57 still reads its own entry, although it is stored as 66 +
		// difficulty.
		objectData[o + 3] = (short) SPRITE_SIZES[120 + 3 * (aliens - 16) + 1];
		objectData[o + 4] = (short) SPRITE_SIZES[120 + 3 * (aliens - 16) + 2];
		objectData[o + 6] = (short) (x + objectData[o + 3]);
		objectData[o + 7] = (short) (y - objectData[o + 4]);
	}

	public static final void addObjectToCell(int c, int objI) {
		byte[] b = new byte[cellLists[c].length + 1];
		System.arraycopy(cellLists[c], 0, b, 0, cellLists[c].length);
		// Cell lists hold slot numbers (offset / 10) as bytes, so slot numbers above 127 would
		// turn negative.
		b[cellLists[c].length] = (byte) (objI / 10);
		cellLists[c] = b;
		sortCellRow(c);
	}

	public static final void sortCellRow(int xx) {
		for (int x = 0; x < cellLists[xx].length; x++) {
			for (int y = cellLists[xx].length - 1; y > x; y--) {
				// A pair is swapped only if the later object lies wholly left of the earlier one's
				// start, or its bottom is no lower. Overlapping pairs keep their order.
				if (objectData[cellLists[xx][y - 1] * 10 + 1] > objectData[cellLists[xx][y] * 10 + 1]
						&& (objectData[cellLists[xx][y] * 10 + 6] <= objectData[cellLists[xx][y - 1] * 10 + 1]
								|| objectData[cellLists[xx][y] * 10 + 2] <= objectData[cellLists[xx][y - 1] * 10 + 2])) {
					byte b = cellLists[xx][y];
					cellLists[xx][y] = cellLists[xx][y - 1];
					cellLists[xx][y - 1] = b;
				}
			}
		}
	}
}
