import com.nokia.mid.ui.DirectGraphics;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements Runnable
{
	public static int baseX=0x0000;
	public static boolean paused;
	public static Image backBuffer;
	public static Graphics graphics;
	public static DirectGraphics directGraphics;
	public static int cursorX, cursorY;
	public static short rowCount;
	public static int selectedSlot = -1;
	public static int elapsed, altitude, combo, counter, frameTicks2,
	                  fallSpeed, timer, hintCount, speedLevel = 1;
	public static byte[] tileData;
	public static int coinCount;
	public static Vector sprites;
	public static short[] currentEntity;
	public static int cameraX2, activeIndex2, anchorY;
	public static boolean facingRight;
	public static int difficulty, bonusTimer, actionTimer;
	public static boolean fireRequested;
	public static int difficulty2;
	public static boolean menuOpen, landed;
	public static int entryCount;
	public static byte[] collisionMap;
	public static boolean soundOn;
	public static int newScore, frameTick, moveCounter;
	public static long lastKeyTime;
	public static int prevViewX,
	                  cameraTop, playerX, playerY, playerXFixed, playerYFixed, velocityX, animFrame,
	                  spawnCounter, playerState, activeCount, bonusState, bossHealth,
	                  animTick;
	public static int checkpointX, idleTicks, bulletIndex, ammo, lockedTarget,
	                  activeIndex, checkpointType, hitCount, countdown, groundFlag, bonusCount,
	                  baseSpeed, comboCount;
	public static boolean inTransition, exiting;
	public static int globalTick;
	public static byte[] animTable;
	public static byte[] counters;
	public static int animFrame2, cameraLag, activeObject, lastSelection = -1,
	                  difficultyMode;
	public static boolean loadingDone, hasRespawn;
	public static int modeState=-1;
	public static long lastFrameTime;
	public static short[] entities,
	                                                                queueData,
	                                                                activeSlots = new short[19],
	                                                                objectData;
	public static int currentIndex;
	public static byte[] hitList;
	public static short[] enemies;
	public static int lastKeyCode;
	public static byte[] pixelBuffer2;
	public static short[] tileIndex;
	public static short bottomLimit, rightLimit, rowWidth, facingDir,
	                       maxCameraX, maxCameraY;
	public static int levelWidth;
	public static short tileOffset;
	public static int viewX, viewY;
	public static int deltaX, deltaY;
	public static final short
	clipBoundsCustom[] = new short[4];
	public static int clipMode, lastHeight;

	// Points the current entity at the first reachable sprite or object target.
	public static final void findTarget()
	{
		for (int i = 0; i < sprites.size(); i++)
		{
			if (((short[]) sprites.elementAt(i))[25] == 1 && ((short[]) sprites.elementAt(i))[9] < 10)
			{
				// The target is taken from sprites first. [25] is set to -1 for a sprite index or
				// -2 for an objectData offset, and [27] holds that index.
				if (!isPathBlocked(((short[]) sprites.elementAt(i))[1]))
				{
					currentEntity[9] = 13;
					currentEntity[11] = 0;
					currentEntity[27] = (short) i;
					currentEntity[25] = -1;
					if (currentEntity[1] < ((short[]) sprites.elementAt(i))[1])
					{
						currentEntity[10] = 1;
					}
					else
					{
						currentEntity[10] = -1;
					}
					return;
				}
			}
		}
		int i = 0;
		// This scan stops at the first negative entry, so activeSlots must hold a negative value
		// before its end.
		while ((currentIndex = activeSlots[i++]) >= 0)
		{
			if (objectData[currentIndex + 0] == 53)
			{
				if (objectData[currentIndex + 8] > 0)
				{
					currentEntity[11] = 0;
					currentEntity[9] = 13;
					currentEntity[11] = 0;
					currentEntity[27] = (short) currentIndex;
					currentEntity[25] = -2;
					if (currentEntity[1] < objectData[currentIndex + 1])
					{
						currentEntity[10] = 1;
					}
					else
					{
						currentEntity[10] = -1;
					}
					return;
				}
			}
		}
	}

	public static final void drawEntity(int index)
	{
		currentEntity = (short[]) sprites.elementAt(index);
		int screenX = currentEntity[1] - viewX,
		                 screenY = currentEntity[2] - viewY;
		// clipMode here is still the value set for the previously drawn entity.
		if (clipMode != 0)
		{
			screenX += 14;
			screenY -= 16;
		}
		// Culls against the 176x220 screen, treating [5] as a half-width and [4] as the height
		// above the anchor.
		if (screenX + currentEntity[5] < 0 || screenX - currentEntity[5] >= 176 ||
		    screenY < 0 || screenY - currentEntity[4] >= 220)
		{
			return;
		}
		if (currentEntity[0] == 1)
		{
			if (currentEntity[28] != 0)
			{
				clipBoundsCustom[1] = 0;
				clipBoundsCustom[3] = 176;
				if (currentEntity[28] > 0)
				{
					clipBoundsCustom[0] = 0;
					clipBoundsCustom[2] = (short) (currentEntity[20] - viewX + 4);
				}
				else
				{
					clipBoundsCustom[0] = (short) (currentEntity[20] - viewX - 4);
					clipBoundsCustom[2] = 176;
				}
				clipMode = -1;
			}
			else
			{
				clipMode = 0;
			}
		}
		else if (currentEntity[21] > 0)
		{
			clipBoundsCustom[1] = 0;
			if (currentEntity[11] >= 8)
			{
				drawEffect(getTile(currentEntity[1], currentEntity[2]), true,
				              currentEntity[1], currentEntity[21]);
			}
			clipBoundsCustom[0] = 0;
			clipBoundsCustom[2] = 176;
			clipBoundsCustom[3] = (short) (currentEntity[21] - viewY);
			clipMode = -1;
		}
		if (currentEntity[18] > 0)
		{
			try
			{
				if (currentEntity[22] < 0)
				{
					if (currentEntity[0] == 9 || currentEntity[0] == 13)
					{
						drawChain(screenX, screenY);
						screenY -= currentEntity[11] * 6;
						if (currentEntity[18] == 354)
						{
							drawTail(screenX, screenY);
						}
					}
					else if (currentEntity[0] == 4)
					{
						if (currentEntity[15] > 0)
						{
							drawSegment(currentEntity[15]);
						}
						else
						{
							drawClippedPart(267, currentEntity[10] > 0,
							                   screenX + currentEntity[10] * 6 - 2, screenY - 17);
						}
					}
				}
				// True only when the clip offset above shifted the draw position.
				boolean organism = screenX != currentEntity[1] - viewX;
				drawPartAt(currentEntity[18], currentEntity[10] > 0, screenX,
				              screenY, organism);
				if (currentEntity[22] > 0)
				{
					if (currentEntity[0] == 2)
					{
						if (currentEntity[9] == 3)
						{
							drawPartAt(443 + currentEntity[22], currentEntity[10] > 0,
							              screenX - currentEntity[10] * 7, screenY - 19, organism);
						}
					}
					else if (currentEntity[0] == 3)
					{
						drawPartAt(119, currentEntity[10] > 0,
						              screenX + currentEntity[20] * currentEntity[10], screenY - 5, false);
					}
					else if (currentEntity[0] >= 10)
					{
						drawPartAt(currentEntity[22], currentEntity[10] > 0, screenX, screenY +
						              currentEntity[15] + 1, organism);
						if (currentEntity[9] == 8)
						{
							drawBanner(screenX, screenY, currentEntity[10] > 0, currentEntity[11]);
						}
						else if (currentEntity[25] > 0)
						{
							// Cycles through 8 frames, advancing once per world update.
							drawPartAt(360 + animFrame2 % 8, true, screenX + 6, screenY - 36, organism);
						}
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public static final void updateAnimFrame()
	{
		if (currentEntity[28] == 12 && currentEntity[11] > 6)
		{
			currentEntity[22] = 0;
		}
		else
		{
			currentEntity[15] = -1;
			currentEntity[23]++;
			if (currentEntity[28] <= 9 && currentEntity[28] != 6)
			{
				// On odd values of [14], [15] becomes -2 instead of -1.
				currentEntity[15] -= currentEntity[14] % 2;
			}
			if (currentEntity[0] == 10)
			{
				currentEntity[22] = 289;
				if (currentEntity[28] >= 10)
				{
					currentEntity[22]++;
				}
			}
			else if (currentEntity[0] == 11)
			{
				currentEntity[22] = 303;
				if (currentEntity[28] >= 3)
				{
					currentEntity[22] += currentEntity[23] % 2;
					if (currentEntity[28] >= 10)
					{
						currentEntity[22] += 2;
					}
				}
			}
			else
			{
				currentEntity[22] = 315;
				if (currentEntity[28] >= 10 && currentEntity[28] < 13)
				{
					currentEntity[22] += 4;
				}
				else if (currentEntity[28] >= 3)
				{
					currentEntity[22] += currentEntity[23] % 4;
				}
			}
			// [28] keeps this call's [9], so the checks above always see the state from the
			// previous call.
			currentEntity[28] = currentEntity[9];
		}
	}

	public static final void advanceFrame()
	{
		currentEntity[13]++;
		if (currentEntity[13] >= currentEntity[6])
		{
			currentEntity[14]++;
			currentEntity[13] = 0;
			// [14] loops from 0 to [7]-1 and advances once every [6] calls. For example, [6]=3 and
			// [7]=4 give frames 0,1,2,3,0 with each frame held for 3 calls.
			if (currentEntity[14] >= currentEntity[7])
			{
				currentEntity[14] = 0;
			}
		}
	}

	public static final void die(boolean implant)
	{
		// A state of 2 or more means already dead, so counters[6] is counted only once.
		if (currentEntity[9] >= 2)
		{
			return;
		}
		counters[6]++;
		currentEntity[9] = 2;
		currentEntity[11] = 0;
		releaseSprite();
		currentEntity[17] = 0;
		currentEntity[22] = 0;
		if (currentEntity[15] > 0)
		{
			if (implant && activeCount < 3)
			{
				startAction(3, 2, 0);
				allocSegment(playerX + difficulty * (9 + activeCount),
				                playerY - 14, enemies[currentEntity[15] + 0], 0);
			}
			else
			{
				startAction(5, 2, 0);
				spawnEntity(11, enemies[currentEntity[15] + 3], currentEntity[15], true);
				counters[4]++;
			}
			// A -1 in the first field marks the enemy slot as free.
			enemies[currentEntity[15] + 0] = -1;
			setState(0);
		}
		else if (implant)
		{
			startAction(4, 2, 0);
			setState(31);
		}
		else
		{
			setState(0);
		}
		currentEntity[15] = -1;
	}

	public static final boolean isPathClear()
	{
		int type;
		// Probes the tile [3] pixels ahead in the facing direction. Only tile types 1 and 2 block.
		if ((type = getTile(currentEntity[1] + currentEntity[10] * currentEntity[3],
		                       currentEntity[2])) == 0 || type > 2)
		{
			return true;
		}
		return false;
	}

	// Tile type under the given pixel position.
	public static final int getTile(int x, int y)
	{
		// Tiles are 16 pixels square. For example, x=40, y=35 and rowWidth=20 give map cell 2 +
		// 2*20 = 42.
		return tileIndex[pixelBuffer2[(x >> 4) + (y >> 4) * rowWidth] +
		                 tileOffset];
	}

	// A value of 2 is redrawn from 2..4 until it differs from the previous result.
	public static final short nextRandom(int state)
	{
		if (state == 0)
		{
			state = randomInRange(1, 2);
		}
		if (state == 2)
		{
			while ((state = randomInRange(2, 4)) == cameraX2)
			{
			}
		}
		// The result is kept so the next draw of 2 can avoid repeating it.
		cameraX2 = state;
		return (short) state;
	}

	public static final void resetState()
	{
		currentEntity[11] = 0;
		if ((playerState == 15 || playerState == 13) &&
		    (currentEntity[9] == 9 || currentEntity[9] == 6))
		{
			setState(0);
		}
		currentEntity[9] = 10;
		releaseSprite();
	}

	public static final void tickTimer()
	{
		currentEntity[24]++;
		// The state resets after 3 + difficulty2 ticks, unless [9] is already 10 or more.
		if (currentEntity[24] >= 3 + difficulty2 && currentEntity[9] < 10)
		{
			resetState();
		}
	}

	public static final void updateFrame()
	{
		// Any non-zero mode runs only the transition, with no world update or drawing.
		if (modeState != 0)
		{
			updateTransition();
			return;
		}
		// Cleared each frame so that only a sound requested during this frame is played at the end
		// of it.
		SoundManager.pendingCommand = -1;
		// With the menu open the world is frozen but still redrawn below.
		if (!menuOpen)
		{
			updateState();
			updateEntities();
			updateObjects();
			updatePlayer();
			checkpointType = cameraLag;
			updateEntities2();
			advanceEntities();
			if (fireRequested)
			{
				fireRequested = false;
			}
			if (playerX != prevViewX)
			{
				deltaX = playerX - prevViewX;
				prevViewX = playerX;
			}
			if (playerY != cameraTop)
			{
				deltaY = playerY - cameraTop;
				cameraTop = playerY;
			}
			for (int i = 0; i < activeCount; i++)
			{
				updateSegment(i * 12, deltaX, deltaY, true);
			}
			updateCamera();
			collectVisibleObjects();
			// The movement deltas are used only by this frame's segment pass and are zeroed so
			// they are not applied again.
			deltaX = 0;
			deltaY = 0;
			if (activeObject >= 0)
			{
				collectHits();
			}
			animFrame2++;
		}
		scrollMap();
		// drawEntity reads clipMode as left by the previous entity, so it is reset before the
		// first one is drawn.
		clipMode = 0;
		if (bonusState == 2)
		{
			drawCursor();
		}
		updatePhysics();
		updateCollisions();
		sortAndDrawList();
		drawEntities();
		updateProjectiles();
		updateParticles();
		if (SoundManager.pendingCommand >= 0)
		{
			SoundManager.play();
		}
		// Each frame is padded to at least 79 ms, which caps the loop at about 12.6 frames per
		// second; a slower frame gets no sleep.
		throttle(79L);
	}

    public static final void onKeyPressed(int code) {
        lastKeyCode = code;
        // The key code is still recorded even while input is ignored.
        if(exiting || groundFlag != 0 || modeState != 0) {
            return;
        }
        if(menuOpen) {
            // While the menu is open, 884 is the only key acted on.
            if(code == 884) {
                    menuOpen = false;
            }
        } else {
            // After 40 idle ticks, the first key press resets the selection and state before it is
            // handled.
            if(idleTicks >= 40) {
                lastSelection = -1;
                setState(0);
            }
            idleTicks = 0;
            switch(code) {
                case 1:
                    actionTimer = -1;
                    break;

                case 2:
                    bonusTimer = -1;
                    break;

                case 5:
                    bonusTimer = 1;
                    break;

                case 6:
                    actionTimer = 1;
                    lastKeyTime = System.currentTimeMillis();
                    break;

                case 8:
                    if(playerState == 0 || playerState == 12 || playerState == 41) {
                        fireRequested = true;
                    }
                    break;

                case 883:
                    soundOn = true;
                    break;

                case 884:
                    menuOpen = true;
                    // A non-zero mode sends the next updateFrame into the transition.
                    modeState = 13;
                    break;

                case 888:
                    landed = true;
                    break;

                case 901:
                    bonusTimer = -1;
                    actionTimer = -1;
                    break;

                case 902:
                    bonusTimer = 1;
                    actionTimer = -1;
                    break;
            }
        }
    }

	public static final void onKeyReleased(int code)
	{
		switch (code)
		{
		case 1:
		// Releasing a key returns its axis to 0, which ends the -1/1 value set on press.
		case 6:
			actionTimer = 0;
			break;

		case 2:
		case 5:
			bonusTimer = 0;
			break;

		case 901:
		case 902:
			bonusTimer = 0;
			actionTimer = 0;
			break;

		}
	}

    public static final void initLevel()
	{
		// The level width in pixels is 16 times the number of tile columns.
		levelWidth = rowWidth << 4;
		animFrame2 = 0;
		inTransition = false;
		// For example, a table value of 3 gives 300. For modes below 14, difficulty2 0 makes this
		// 1200 and 1 makes it 750. For mode 14 and above, difficulty2 2 makes it 450.
		baseSpeed = animTable[330 + difficultyMode] * 100;
		if (difficultyMode < 14)
		{
			if (difficulty2 == 0)
			{
				baseSpeed = 4 * baseSpeed;
			}
			else if (difficulty2 == 1)
			{
				baseSpeed = 5 * baseSpeed >> 1;
			}
		}
		else
		{
			baseSpeed += (difficulty2 * baseSpeed) >> 2;
		}
		comboCount = baseSpeed;
		menuOpen = false;
		bonusCount = 0;
		globalTick = 0;
		hitCount = 0;
		activeIndex = -1;
		bulletIndex = -1;
		lockedTarget = -1;
		activeIndex2 = -1;
		frameTick = newScore;
		moveCounter = 0;
		loadingDone = false;
		hasRespawn = false;
		countdown = 100;
		groundFlag = 0;
		playerState = 0;
		animFrame = 48;
		ammo = 0;
		fireRequested = false;
		idleTicks = 0;
		bonusState = 0;
		difficulty = 1;
		bonusTimer = 0;
		actionTimer = 0;
		velocityX = 0;
		spawnCounter = 0;
		bossHealth = 0;
		animTick = 0;
		counters = new byte[9];
		collisionMap = new byte[5];
		collisionMap[0] = animTable[90 + (difficultyMode * 2) + 0];
		collisionMap[1] = animTable[90 + (difficultyMode * 2) + 1];
		entryCount = 0;
		activeObject = -1;
		checkpointX = 0;
		entities = new short[140];
		// This sets up 10 slots of 14 shorts, and -1 in the first field means the slot is empty.
		for (int i = 0; i < 140; i += 14)
		{
			entities[i + 0] = -1;
		}
		queueData = new short[30];
		// This sets up 5 slots of 6 shorts.
		for (int i = 0; i < 30; i += 6)
		{
			queueData[i + 0] = -1;
		}
		prevViewX = playerX;
		// The first updateFrame therefore sees deltaY = 1 even if the player has not moved.
		cameraTop = playerY - 1;
		lastHeight = playerY;
		facingRight = playerX < (levelWidth >> 1);
		// This centres the player in the 176-pixel-wide view, clamped at the left edge.
		viewX = playerX - 88;
		if (viewX < 0)
		{
			viewX = 0;
		}
		sprites = new Vector();
		hitList = new byte[8];
		hitList[0] = -1;
		activeCount = 0;
		enemies = new short[117];
		// Here there are 8 slots of 12 shorts, and 3 slots of 7 shorts start at offset 96.
		for (int i = 0; i < 96; i += 12)
		{
			enemies[i] = -1;
		}
		for (int i = 96; i < 117; i += 7)
		{
			enemies[i] = -1;
		}
		maxCameraX = (short) (levelWidth - 176);
		// facingDir is used here as the map height in tiles.
		maxCameraY = (short) ((facingDir << 4) - 220);
		bottomLimit = (short) ((facingDir - 15));
		rightLimit = (short) (rowWidth - 12);
		viewY = Math.min(maxCameraY, playerY - 171);
		createBuffer();
		if (difficultyMode == 14)
		{
			spawnSprite((short) 0, 0, (short) -1);
		}
		updateCamera();
		updateCamera();
		collectVisibleObjects();
		updateEntities2();
		System.gc();
		// The timestamp is set last so the first throttle does not count loading time.
		lastFrameTime = System.currentTimeMillis();
	}

    // Sleeps for whatever is left of the frame period since the last call.
    public static final void throttle(long milliseconds)
    {
        long remaining;
        if((remaining = milliseconds - (System.currentTimeMillis() - lastFrameTime)) > 0L)
            try
            {
                Thread.sleep(remaining);
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
        // The timestamp is taken after the sleep, so the next frame's budget starts from when this
        // one actually ended.
        lastFrameTime = System.currentTimeMillis();
    }
}
