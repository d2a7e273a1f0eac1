import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends Canvas implements Runnable {
    public static MainCanvas instance;
    public static boolean running = false;
    public static int state;
    public static int nextState;
    public static boolean needsRedraw = true;
    public static boolean selectionChanged;
    public static Image splashImage;
    public static Image menuImage;
    public static Image backgroundImage;
    public static Graphics bufferGraphics;
    public static Graphics graphics;
    public static DirectGraphics directGraphics;
    public static Graphics screenGraphics;
    public static DirectGraphics screenDirectGraphics;
    public static int firstMenuItem;
    public static int menuCursor;
    public static int menuShown;
    public static boolean hasSavedGame;
    public static int cursorColumn;
    public static int cursorRow;
    public static int shownColumn;
    public static int shownRow;
    public static int newRank;
    public static short charRows;
    public static byte[] nameChars;
    public static byte[] highScoreNames;
    public static short[] highScores;
    public static int bestScore = -1;
    public static boolean backRequested;
    public static long loadStartTime;
    public static int shownMenuItem;
    public static int menuItem;
    public static Image[] images;
    // Key sequence typed on the about screen; the last two entries receive the typed stage number
    public static final short[] secretCode = {57, 49, 57, 49, 0, 0};
    public static int codeIndex;
    public static int loadProgress;
    public static int misses;
    public static boolean missActive = false;
    public static boolean missRight = false;
    public static int missFrame;
    public static int tickDelay;
    public static int spawnDelay;
    public static int caughtCount;
    public static int tickCounter;
    public static int spawnCounter = 1;
    // Pairs of (lane, step) for each falling item; lane < 0 marks a free slot
    public static byte[] items;
    public static short[] layout;
    public static int missTimer;
    public static short[] mapObjects;
    public static Vector sprites;
    public static short[] currentEntity;
    public static byte[] columnMapObjectStarts;
    public static byte[] columnMapObjects;
    public static int previousRandom;
    public static int linkedSpriteIndex;
    public static int spriteIndex;
    public static boolean facingRight;
    public static int playerPosition;
    public static int horizontalInput;
    public static int verticalInput;
    public static boolean actionRequested;
    public static int difficulty;
    public static boolean paused;
    public static boolean useItemRequested;
    public static int selectedSlot;
    public static byte[] itemCounts;
    public static boolean nextSlotRequested;
    public static int ledgeOffset;
    public static int totalScore;
    public static int score;
    public static int scoreRollPhase;
    public static long startTime;
    public static int lastPlayerX;
    public static int lastPlayerY;
    public static int playerX;
    public static int playerY;
    public static int playerXFixed;
    public static int playerYFixed;
    public static int velocityX;
    public static int playerFrame;
    public static int velocityY;
    public static int jumpGravity;
    public static int playerState;
    public static int carriedCount;
    public static boolean standingOnObject;
    public static int moveTargetX;
    public static int moveTargetY;
    public static int playerLayer;
    public static int runAnimAccum;
    public static int playerAnimStep;
    public static int waterSurfaceY;
    public static int idleTicks;
    public static int grabbedSprite;
    public static int sinkDepth;
    public static int targetObject;
    public static int targetSprite;
    public static int standingTileType;
    public static boolean knockbackPending;
    public static int fallDistance;
    public static int jumpType;
    public static int health;
    public static int endingTimer;
    public static int goalsLeft;
    public static int timeMeterMax;
    public static int timeMeter;
    public static int lastParticleSpeeds;
    public static int fallSteps;
    public static boolean extraLifeTaken;
    public static boolean scriptedMove;
    public static boolean stageCleared;
    public static boolean airborne;
    public static int stageTime;
    public static byte[] gameData;
    public static byte[] goalCounters;
    public static int frameCounter;
    public static int groundTileType;
    public static byte[][] columnObjects;
    public static byte columnCount;
    public static int activeObject;
    public static int stateTimer;
    public static int selectedItem = -1;
    public static boolean itemHeld;
    public static int lives;
    public static int stage;
    public static boolean arcadeMode;
    public static boolean catchGamePending;
    public static int phase = -1;
    public static long lastFrameTime;
    public static short[] particles;
    public static short[] markers;
    public static short[] visibleObjects = new short[19];
    public static short[] objectData;
    public static int objectOffset;
    public static int viewCell;
    public static byte[] overlapList;
    public static short[] balloonsAndPopups;
    public static int pendingKey;
    public static int saveCountdown;
    public static int cardTextId;
    public static boolean reloadTileset;
    public static boolean reloadTileTable;
    public static RecordStore recordStore;
    public static int charStart;
    public static int charEnd;
    public static short[] tableOffsets;
    public static byte[] charTable;
    public static byte[] wrappedText;
    public static short[] lineOffsets;
    public static byte[] digits = new byte[5];
    public static Image fontImage;
    public static byte[] glyphSheetX;
    public static byte[] glyphSheetY;
    public static byte[] glyphWidthTable;
    public static byte fontHeight;
    public static byte spaceWidth;
    public static int lineCount;
    public static int textScroll;
    public static int maxTextScroll;
    public static long lastScrollTime;
    public static Image tilesetImage;
    public static byte[] tileMap;
    public static short[] tileCoords;
    public static short maxFirstRow;
    public static short maxFirstColumn;
    public static short mapColumns;
    public static short mapRows;
    public static short tileCount;
    public static short maxViewLeft;
    public static short maxViewTop;
    public static int levelWidth;
    public static short tileTypeOffset;
    public static int viewLeft;
    public static int viewTop;
    private static int firstColumn;
    private static int firstRow;
    private static int columnOffset;
    private static int rowOffset;
    public static int playerDeltaX;
    public static int playerDeltaY;
    public static final short[] screenRect = {0, 0, 176, 220};
    public static final short[] clipRect = new short[4];
    public static int clipMode; // -1 = custom, 0 = screen
    private static final int[] alignShifts = {31, 1, 0};
    private static final Random random = new Random(System.currentTimeMillis());
    public static byte[] pieceImageIndex;
    public static short[] pieceX;
    public static short[] pieceY;
    public static byte[] pieceWidths;
    public static byte[] pieceHeights;
    public static short[] pieceTransforms = new short[2000];
    public static short[] frameStarts;
    public static byte[] partX;
    public static byte[] partY;
    public static short[] partPieces;
    private static final int[] drawnPixels = new int[2500];
    private static final int[] imagePixels = new int[2500];
    public static int wobbleTicks;
    public static int wobbleOffset;
    public static int playerSortY;

    public MainCanvas() {
        // Set before the thread starts, because mapKey calls getGameAction through it.
        instance = this;
        setFullScreenMode(true);
        new Thread(this).start();
    }

    public final void run() {
        loadSplash(0);
        nextState = 1;
        loadStartTime = System.currentTimeMillis();
        // repaintNow adds one to loadProgress, so the decrement keeps the bar still while the
        // first splash is repainted for 2.9 seconds.
        while (System.currentTimeMillis() - loadStartTime < 2900L) {
            loadProgress--;
            repaintNow();
        }
        loadSplash(1);
        loadProgress--;
        repaintNow();
        nextState = 3;
        loadStartTime = System.currentTimeMillis();
        // From here, each repaintNow advances the loading bar one of its 30 steps.
        hasSavedGame = recordStoreExists("SaG");
        repaintNow();
        images = new Image[12];
        loadImages(0);
        loadImages(1);
        loadHighScores();
        repaintNow();
        loadSettings();
        repaintNow();
        DataInputStream stream = openResource("data");
        int[] offsets = null;
        try {
            offsets = readIntArray(stream);
        } catch (Exception e) {}
        repaintNow();
        // The data sections are read in order from one stream. gameData takes what follows, sized
        // by the gap between offsets 4 and 5.
        loadFont(stream, offsets);
        repaintNow();
        loadFrames(stream);
        repaintNow();
        gameData = new byte[offsets[5] - offsets[4]];
        try {
            stream.readFully(gameData);
            stream.close();
        } catch (Exception e) {}
        repaintNow();
        SoundManager.loadPlayers();
        repaintNow();
        SoundManager.requestedTrack = 0;
        SoundManager.play();
        // Keeps the splash up until three seconds after loading began, holding progress still
        // meanwhile.
        if (System.currentTimeMillis() - loadStartTime < 3000L) {
            nextState = 4;
            do {
                loadProgress--;
                repaintNow();
                nextState = 4;
            } while (System.currentTimeMillis() - loadStartTime < 3000L);
        }
        nextState = 5;
        // paint asks for another repaint whenever running is set, so from here the screen redraws
        // continuously and each paint drives one frame.
        running = true;
        repaint();
    }

    public final void paint(Graphics screen) {
        screenGraphics = screen;
        screenDirectGraphics = DirectUtils.getDirectGraphics(screenGraphics);
        useScreenGraphics();
        boolean stateChanged = false;
        // A state change requested anywhere takes effect only at the start of a paint. 0 means
        // none is pending, and stateChanged lets a state run its setup once.
        if (nextState != 0) {
            stateChanged = true;
            // Leaving help drops the background. State 10 rebuilds it with initMapBuffer before
            // resuming.
            if (state == 14) {
                backgroundImage = null;
            }
            needsRedraw = true;
            state = nextState;
            nextState = 0;
        }
        try {
            advanceWobble();
            switch (state) {
                case 1:
                    graphics.drawImage(splashImage, 0, 0, 0);
                    break;
                case 3:
                    // Loading screen with progress bar
                    graphics.drawImage(splashImage, 0, 0, 0);
                    graphics.setColor(0);
                    graphics.drawRect(5, 216, 166, 3);
                    graphics.setClip(6, 217, 165, 2);
                    graphics.setColor(16646401);
                    // loadProgress counts toward 30, so at 15 the fill is 82 pixels wide. The clip
                    // keeps any overshoot inside the bar.
                    graphics.fillRect(6, 217, 165 * loadProgress / 30, 2);
                    break;
                case 4:
                    graphics.drawImage(splashImage, 0, 0, 0);
                    break;
                case 5:
                    if (stateChanged) {
                        initMainMenu();
                    }
                    drawMainMenu();
                    break;
                case 10:
                    // A saved game takes precedence. The flag is cleared once it is loaded.
                    if (hasSavedGame) {
                        loadGame();
                        hasSavedGame = false;
                        nextState = 20;
                        reloadTileset = true;
                        reloadTileTable = true;
                        setPhase(14);
                        break;
                    }
                    System.out.println(pendingKey);
                    nextState = 20;
                    // An existing session resumes without restarting. Arcade play comes back
                    // paused.
                    if (tilesetImage != null && (frameCounter != 0 || arcadeMode && stage == 0)) {
                        paused = arcadeMode;
                        phase = 0;
                        if (backgroundImage == null) {
                            initMapBuffer();
                        }
                        break;
                    }
                    setPhase(14);
                    paused = false;
                    break;
                case 11:
                    if (stateChanged) {
                        menuItem = 3;
                        shownMenuItem = menuItem;
                    }
                    drawDifficultyMenu();
                    break;
                case 12:
                    drawScoreTable();
                    break;
                case 13:
                    if (stateChanged) {
                        menuItem = 0;
                        shownMenuItem = menuItem;
                    }
                    drawOptionsMenu();
                    break;
                case 14:
                    if (stateChanged) {
                        wrapHelpText();
                    }
                    drawHelpScreen();
                    break;
                case 15:
                    drawCreditsScreen();
                    break;
                case 16:
                    drawExitScreen();
                    break;
                case 17:
                    if (stateChanged) {
                        initNameEntry();
                    }
                    drawNameEntry();
                    break;
                case 18:
                    prepareArcadeGame();
                    phase = 10;
                    catchGamePending = true;
                    if (paused && stage > 0) {
                        hasSavedGame = true;
                    }
                    paused = false;
                    stage = 0;
                    reloadTileset = true;
                    reloadTileTable = false;
                    nextState = 20;
                    break;
                case 19:
                    startNewGame();
                    nextState = 20;
                    setPhase(14);
                    break;
                case 20:
                    if (arcadeMode) {
                        gameTick();
                        break;
                    }
                    updateFrame();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (running) {
            repaint();
        }
    }

    public final void keyPressed(int keyCode) {
        int action = mapKey(keyCode);
        switch (state) {
            case 5:
                // Input is ignored until the menu has drawn the current selection.
                if (menuCursor != menuShown) {
                    return;
                }
                if (action == 1) {
                    if (menuCursor > firstMenuItem) {
                        menuCursor--;
                    } else {
                        menuCursor = 6;
                    }
                    selectionChanged = true;
                    return;
                }
                if (action == 6) {
                    if (menuCursor < 6) {
                        menuCursor++;
                    } else {
                        menuCursor = firstMenuItem;
                    }
                    selectionChanged = true;
                    return;
                }
                if (action != 8 && action != 883) {
                    break;
                }
                // Ignores a selection while the menu itself is still pending as the next state.
                if (nextState == state) {
                    return;
                }
                SoundManager.stopCurrentTrack();
                // Menu rows 0 to 6 lead to states 10 to 16.
                nextState = 10 + menuCursor;
                return;
            case 11:
                if (menuItem == shownMenuItem && !selectionChanged && !needsRedraw) {
                    int lastItem;
                    // The last row exists only once a best score has been recorded.
                    if (bestScore < 0) {
                        lastItem = 4;
                    } else {
                        lastItem = 5;
                    }
                    if (action == 1) {
                        if (menuItem > 2) {
                            menuItem--;
                        } else {
                            menuItem = lastItem;
                        }
                        selectionChanged = true;
                        return;
                    }
                    if (action == 6) {
                        if (menuItem < lastItem) {
                            menuItem++;
                        } else {
                            menuItem = 2;
                        }
                        selectionChanged = true;
                        return;
                    }
                    if (action != 8 && action != 883) {
                        if (action == 884) {
                            nextState = 5;
                            return;
                        }
                        break;
                    }
                    // Rows 2 to 5 give difficulty 0 to 3. Difficulty 3 starts state 18, and the
                    // rest start state 19.
                    difficulty = menuItem - 2;
                    if (difficulty >= 3) {
                        nextState = 18;
                        return;
                    }
                    nextState = 19;
                    return;
                }
                return;
            case 12:
                if (action == 884) {
                    nextState = 5;
                    return;
                }
                break;
            case 13:
                if (menuItem == shownMenuItem && !selectionChanged && !needsRedraw) {
                    if (action == 1) {
                        if (menuItem > 0) {
                            menuItem--;
                        } else {
                            menuItem = 1;
                        }
                        selectionChanged = true;
                        return;
                    }
                    if (action == 6) {
                        if (menuItem < 1) {
                            menuItem++;
                        } else {
                            menuItem = 0;
                        }
                        selectionChanged = true;
                        return;
                    }
                    if (action != 8 && action != 883) {
                        // Back is taken only when no other state change is pending.
                        if (action == 884 && nextState == 0) {
                            backRequested = true;
                            return;
                        }
                        break;
                    }
                    if (menuItem == 0) {
                        SoundManager.soundEnabled = !SoundManager.soundEnabled;
                    } else {
                        SoundManager.vibrationEnabled = !SoundManager.vibrationEnabled;
                    }
                    selectionChanged = true;
                    return;
                }
                return;
            case 14:
                if (action == 1) {
                    verticalInput = -1;
                    return;
                }
                if (action == 6) {
                    verticalInput = 1;
                    return;
                }
                if (action == 884) {
                    nextState = 5;
                    return;
                }
                break;
            case 15:
                if (action == 884) {
                    nextState = 5;
                    return;
                }
                // The first four code keys must match in order, and a wrong key restarts the
                // sequence.
                if (codeIndex < secretCode.length - 2) {
                    if (keyCode == secretCode[codeIndex]) {
                        codeIndex++;
                        return;
                    }
                    codeIndex = 0;
                    return;
                }
                // Two digit keys then form a number. A value from 1 to 15 selects that number
                // minus 2 as the stage, e.g. 0 then 5 gives stage 3. A non-digit key restarts the
                // sequence.
                if (keyCode >= 48 && keyCode <= 57) {
                    secretCode[codeIndex] = (short) (keyCode - 48);
                    codeIndex++;
                    if (codeIndex == secretCode.length) {
                        int typedStage;
                        if ((typedStage = secretCode[codeIndex - 2] * 10 + secretCode[codeIndex - 1]) > 0 && typedStage <= 15) {
                            stage = typedStage - 2;
                            reloadTileTable = true;
                            nextState = 20;
                            phase = 0;
                            setPhase(11);
                        }
                        codeIndex = 0;
                        return;
                    }
                    break;
                }
                codeIndex = 0;
                return;
            case 16:
                if (action == 883) {
                    running = false;
                    MainMidlet.midlet.notifyDestroyed();
                    return;
                }
                if (action == 884) {
                    nextState = 5;
                }
                break;
            case 17:
                if (action == 884 && nextState == 0) {
                    backRequested = true;
                }
                // Moves are ignored until the grid has drawn the cursor at its current cell.
                if (cursorColumn == shownColumn && cursorRow == shownRow) {
                    if (action == 2) {
                        if (cursorColumn > 0) {
                            cursorColumn--;
                        } else {
                            cursorColumn = 7;
                        }
                    } else if (action == 5) {
                        if (cursorColumn < 7) {
                            cursorColumn++;
                        } else {
                            cursorColumn = 0;
                        }
                    } else if (action == 1) {
                        if (cursorRow > 0) {
                            cursorRow--;
                        } else {
                            cursorRow = charRows - 1;
                        }
                    } else if (action == 6) {
                        if (cursorRow < charRows - 1) {
                            cursorRow++;
                        } else {
                            cursorRow = 0;
                        }
                    } else if (action == 8 || action == 883) {
                        // The cell index is column + row * 8. Letters come from charTable at
                        // tableOffsets[8] + cell, and names hold at most 11 of them.
                        int cell;
                        // The last cell of the grid deletes a character
                        if ((cell = cursorColumn + cursorRow * 8) == 8 * charRows - 1) {
                            if (charEnd > 0) {
                                selectionChanged = true;
                                charEnd--;
                            }
                        } else if (charEnd < 11) {
                            selectionChanged = true;
                            nameChars[charEnd++] = charTable[tableOffsets[8] + cell];
                        }
                    }
                    // Any cursor move flags a redraw.
                    if (cursorColumn == shownColumn && cursorRow == shownRow) {
                        break;
                    }
                    selectionChanged = true;
                    return;
                }
                return;
            case 20:
                if (arcadeMode) {
                    setGameKey(translateKey(keyCode));
                    return;
                }
                onKeyPressed(action);
                return;
            default:
                break;
        }
    }

    public final void keyReleased(int keyCode) {
        int action = mapKey(keyCode);
        switch (state) {
            case 14:
                // Help scrolls only while a key is held.
                verticalInput = 0;
                return;
            case 20:
                if (!arcadeMode) {
                    onKeyReleased(action);
                }
                break;
            default:
                break;
        }
    }

    // Maps soft keys and the number pad to the game's own action codes
    public static final int mapKey(int keyCode) {
        // Number keys 2, 4, 6, 8 and 5 give the MIDP game action codes for up, left, right, down
        // and fire. These match what getGameAction returns for other keys. Corner keys and 0 get
        // codes above 887 that no game action uses, and -6 and -7 become 883 and 884.
        switch (keyCode) {
            case -10:
                return 0;
            case -7:
                return 884;
            case -6:
                return 883;
            case -5:
            case 53:
                return 8;
            case 48:
                return 888;
            case 49:
                return 901;
            case 50:
                return 1;
            case 51:
                return 902;
            case 52:
                return 2;
            case 54:
                return 5;
            case 55:
                return 903;
            case 56:
                return 6;
            case 57:
                return 904;
            default:
                return instance.getGameAction(keyCode);
        }
    }

    public static final void useBufferGraphics() {
        graphics = bufferGraphics;
        // directGraphics is null while drawing into the off-screen buffer.
        directGraphics = null;
    }

    public static final void useScreenGraphics() {
        graphics = screenGraphics;
        directGraphics = screenDirectGraphics;
    }

    public final void repaintNow() {
        // Each call advances the loading bar one step and paints synchronously before returning.
        loadProgress++;
        repaint();
        serviceRepaints();
    }

    public static final void initMainMenu() {
        if (menuImage == null) {
            loadSplash(2);
        }
        // Row 0, which leads to state 10, is offered only when a saved or paused game exists. The
        // cursor is pulled onto the first valid row.
        if (!hasSavedGame && !paused) {
            firstMenuItem = 1;
        } else {
            firstMenuItem = 0;
        }
        if (menuCursor < firstMenuItem) {
            menuCursor = firstMenuItem;
        }
        menuShown = menuCursor;
    }

    public static final void initNameEntry() {
        cursorColumn = 0;
        cursorRow = 0;
        charStart = 0;
        charEnd = 0;
        nameChars = new byte[11];
    }

    public static final void findHighScoreRank() {
        newRank = -1;
        // Walks the 12-entry table from the bottom and expects it sorted high to low. It stops at
        // the first entry at least equal to totalScore, so ties keep the older entry. With
        // 50, 40, 30 at ranks 9 to 11 and a total of 45, newRank is 10. It stays -1 if nothing is
        // beaten.
        for (int rank = 11; rank >= 0; rank--) {
            if (highScores[rank] >= totalScore) {
                return;
            }
            newRank = rank;
        }
    }

    // Splits a number into at most five decimal digits, right-aligned in digits
    public static final void toDigits(int value) {
        // 305 leaves digits[2..4] = 3, 0, 5 and charStart 2. A value of 0 yields a single 0 at
        // index 4. This overwrites charEnd.
        charEnd = 5;
        charStart = 4;
        while (charStart >= 0) {
            digits[charStart] = (byte) (value % 10);
            if ((value /= 10) <= 0) {
                return;
            }
            charStart--;
        }
    }

    public final void hideNotify() {
        // Only live play is paused. The game-over countdown carries on.
        if (phase == 0 && endingTimer == 0) {
            paused = true;
        }
        needsRedraw = true;
        super.hideNotify();
    }

    public static final void loadSplash(int index) {
        try {
            DataInputStream stream = openResource("n");
            int[] offsets = readIntArray(stream);
            switch (index) {
                case 0:
                    splashImage = readImage(stream, offsets[0], offsets[1]);
                    break;
                case 1:
                    {
                        // readIntArray leaves the stream at the first section, so later images are
                        // reached by skipping the earlier ones. A read error leaves the previous
                        // images in place.
                        stream.skip(offsets[1] - offsets[0]);
                        splashImage = readImage(stream, offsets[1], offsets[2]);
                        break;
                    }
                default:
                    {
                        stream.skip(offsets[2] - offsets[0]);
                        splashImage = readImage(stream, offsets[2], offsets[3]);
                        menuImage = readImage(stream, offsets[3], offsets[4]);
                        break;
                    }
            }
            stream.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    public static final void gameTick() {
        if (phase != 0) {
            runStateMachine();
            return;
        }
        handleGameKey();
        // Cleared every frame, so only a sound requested by this frame's update plays after
        // drawing.
        SoundManager.requestedTrack = -1;
        if (!paused) {
            updateGame();
        }
        drawGame();
        if (!paused) {
            // The reload happens after updateGame, so the frame that sees zero is the one that
            // performs the step.
            if (tickCounter <= 0) {
                if (missActive) {
                    tickCounter = 1;
                } else {
                    tickCounter = tickDelay;
                }
            } else {
                tickCounter--;
            }
        }
        if (SoundManager.requestedTrack >= 0) {
            SoundManager.play();
        }
        throttle(59L);
    }

    public static final void setGameKey(int key) {
        pendingKey = key;
    }

    public static final void handleGameKey() {
        // Only the last key stored by setGameKey since the previous frame is acted on, and it is
        // cleared once handled.
        if (pendingKey <= 0) {
            return;
        }
        // 883 resumes play even when pressed outside a pause.
        if (pendingKey == 883) {
            paused = false;
        }
        if (paused) {
            if (pendingKey == 884) {
                paused = false;
            }
        } else {
            // Keys pressed during a miss or the game-over countdown are discarded, not queued.
            if (missActive || endingTimer > 0) {
                pendingKey = 0;
                return;
            }
            // Positions 0..3; bit 1 selects the side, bit 0 the height
            switch (pendingKey) {
                // Up lifts within the same side: 0 to 1, 3 to 2.
                case 1:
                    if (playerPosition == 0) {
                        playerPosition = 1;
                        break;
                    }
                    if (playerPosition == 3) {
                        playerPosition = 2;
                    }
                    break;
                // Changing side XORs with 3, which keeps the height: 2 to 1, 3 to 0.
                case 2:
                    if (playerPosition > 1) {
                        playerPosition ^= 3;
                    }
                    break;
                // 0 to 3, 1 to 2.
                case 5:
                    if (playerPosition <= 1) {
                        playerPosition ^= 3;
                    }
                    break;
                // Down: 1 to 0, 2 to 3.
                case 6:
                    if (playerPosition == 1) {
                        playerPosition = 0;
                        break;
                    }
                    if (playerPosition == 2) {
                        playerPosition = 3;
                    }
                    break;
                // gameTick runs runStateMachine instead of play until phase returns to 0.
                case 884:
                    paused = true;
                    phase = 13;
                    break;
                // Corner keys jump straight to a position: 901 and 903 give left positions 1 and
                // 0, 902 and 904 give right positions 2 and 3.
                case 901:
                    playerPosition = 1;
                    break;
                case 902:
                    playerPosition = 2;
                    break;
                case 903:
                    playerPosition = 0;
                    break;
                case 904:
                    playerPosition = 3;
                    break;
                default:
                    break;
            }
        }
        pendingKey = 0;
    }

    public static final void updateGame() {
        if (endingTimer > 0) {
            // Counts frames up from 1 and ends the round on frame 25. Stage 0 ends the session and
            // keeps a new best score. Other stages add the score to totalScore and move to
            // the next stage.
            endingTimer++;
            if (endingTimer >= 25) {
                if (stage == 0) {
                    if (bestScore < score) {
                        bestScore = (short) score;
                        saveHighScores();
                        nextState = 12;
                    } else {
                        nextState = 5;
                    }
                } else {
                    totalScore += score;
                    saveAfterBonusRound();
                    phase = 16;
                    reloadTileset = true;
                    arcadeMode = false;
                }
                needsRedraw = true;
            }
            return;
        }
        // gameTick reloads tickCounter after this call, so a step happens once every tickDelay + 1
        // frames. For example, with tickDelay 4 a step happens every 5th frame.
        boolean tick = tickCounter <= 0;
        if (missActive) {
            if (tick) {
                missTimer++;
            }
            // missTimer stays non-negative while the fly-away runs. drawGame sets it to -2 once
            // the sprite leaves the screen, which ends the miss on the next update.
            if (missTimer >= 0) {
                return;
            }
            missActive = false;
            resetSpawnSlots();
            // The third miss starts the game-over countdown instead of resuming play.
            if (misses >= 3) {
                endingTimer++;
                return;
            }
        }
        if (tick) {
            boolean spawn;
            if (spawnCounter <= 0) {
                spawnCounter = spawnDelay;
                spawn = true;
            } else {
                spawnCounter--;
                spawn = false;
            }
            // Nothing falls or spawns in the first three seconds after startTime, but the spawn
            // counter keeps counting down.
            if (System.currentTimeMillis() - startTime >= 3000L) {
                // Each tick advances every item one step. The catch test runs first, so an item in
                // the player's lane scores at step 5 or 6. One that reaches step 6 in any other
                // lane is a miss.
                for (int slot = 0; slot < items.length; slot += 2) {
                    if (items[slot] >= 0) {
                        items[slot + 1]++;
                        if (items[slot + 1] >= 5 && items[slot] == playerPosition) {
                            score++;
                            caughtCount++;
                            if (stage != 0) {
                                // On multiples of 80 only the first branch runs. Catch 80
                                // therefore raises spawnDelay by 3 with no extra decrement, and
                                // also shortens the tick delay.
                                if (caughtCount % 80 == 0) {
                                    tickDelay--;
                                    spawnDelay += 3;
                                } else if (caughtCount % 20 == 0) {
                                    spawnDelay--;
                                }
                            } else {
                                // Classic play scales by score. Every 150 points shortens the tick
                                // delay, and other multiples of 30 shorten the spawn delay.
                                if (score % 150 == 0) {
                                    tickDelay--;
                                } else if (score % 30 == 0) {
                                    spawnDelay--;
                                }
                                // Every 200 catches eases spawning by 4 and forgives one miss. The
                                // counter restarts, so this repeats.
                                if (caughtCount == 200) {
                                    spawnDelay += 4;
                                    caughtCount = 0;
                                    if (misses > 0) {
                                        misses--;
                                    }
                                }
                            }
                            items[slot] = -1;
                            SoundManager.requestedTrack = 10;
                        } else if (items[slot + 1] >= 6) {
                            misses++;
                            missActive = true;
                            missFrame = 0;
                            // Holds the miss pose for 16 frames before the fly-away starts. While
                            // a miss is active, gameTick reloads the counter to 1, so later ticks
                            // come every second frame.
                            tickCounter = 16;
                            missTimer = 0;
                            // Lanes 2 and 3 are the right side.
                            missRight = items[slot] >> 1 > 0;
                            items[slot] = -1;
                            SoundManager.requestedTrack = 9;
                            // Returning here leaves the later slots unadvanced for this tick.
                            return;
                        }
                    } else if (spawn) {
                        // At most one item spawns per tick, into the first free slot. If every
                        // slot is taken, that spawn is lost.
                        items[slot] = (byte) randomInRange(0, 3);
                        items[slot + 1] = 0;
                        spawn = false;
                    }
                }
            }
        }
    }

    /**
     * Ends an in-story bonus round. The stage was already advanced when it was cleared, so this
     * only saves the story again, now with the round's catches in the total.
     */
    public static final void saveAfterBonusRound() {
        saveGame();
    }

    /**
     * Starts the standalone catch game from the game menu; frees a world level left behind.
     */
    public static final void prepareArcadeGame() {
        unloadLevel();
    }

    public static final void prepareDraw() {
        clipMode = 0;
        resetClip();
    }

    public static final void drawGame() {
        prepareDraw();
        graphics.drawImage(backgroundImage, 0, 0, 0);
        // One icon per miss, with x from layout[18] onward and y from layout[17].
        for (int miss = 1; miss <= misses; miss++) {
            drawClippedPart(293, true, layout[17 + miss], layout[17]);
        }
        toDigits(score);
        // Digits are left-aligned from layout[21], 7 pixels apart, so 305 fills three places.
        for (int pos = charStart; pos < 5; pos++) {
            drawClippedPart(434 + digits[pos], true, layout[21] + (pos - charStart) * 7, layout[22]);
        }
        if (missActive) {
            int x = layout[24];
            if (missRight) {
                x = 175 - x;
            }
            drawPartAt(381, missRight, x, layout[23], false);
            if (missTimer > 0) {
                int flyX;
                if (missRight) {
                    // The flying sprite sits 10 + 3 * missFrame pixels from the miss position,
                    // e.g. 22 pixels at frame 4. Passing the screen edge sets missTimer to -2,
                    // which ends the miss.
                    if ((flyX = x + (10 + 3 * missFrame)) >= 176) {
                        missTimer = -2;
                    }
                } else if ((flyX = x - (10 + 3 * missFrame)) <= 0) {
                    missTimer = -2;
                }
                // Switches between two sprites every two frames.
                drawPartAt(382 + (missFrame >> 1 & 1), missRight, flyX, layout[23], false);
                missFrame++;
            }
        } else {
            for (int slot = 0; slot < items.length; slot += 2) {
                if (items[slot] >= 0) {
                    // Each step has an (x, y) pair in layout starting at index 5. Step 3 reads
                    // layout[11] and layout[12], and drawn steps 0 to 5 use indices 5 to 16.
                    int base = 5 + (items[slot + 1] << 1);
                    int x = layout[base];
                    // Lanes 2 and 3 mirror the left-side x across the 176-pixel screen width.
                    if (items[slot] > 1) {
                        x = 175 - x;
                    }
                    int y = layout[base + 1];
                    // Lanes 1 and 2 have layout[4] subtracted from y.
                    if (items[slot] > 0 && items[slot] < 3) {
                        y -= layout[4];
                    }
                    // The sprite alternates with step parity, and left-side lanes are drawn
                    // flipped.
                    drawPartAt(275 + items[slot + 1] % 2, items[slot] <= 1, x, y, false);
                }
            }
        }
        int sprite = 472;
        // Positions 0 and 3 use the next sprite. Positions 2 and 3 are drawn flipped and take x
        // from layout[1].
        if (playerPosition == 0 || playerPosition == 3) {
            sprite++;
        }
        drawPartAt(sprite, playerPosition >= 2, layout[0 + (playerPosition >> 1)], 100 + layout[2], false);
        // Shown steadily during play, hidden during a miss, and blinking half of each second while
        // paused.
        if (!paused && !missActive || paused && System.currentTimeMillis() % 1000L >= 500L) {
            drawClippedPart(427, true, 163, 203);
        }
    }


    /**
     * Resets the per-run counters, recreates the back buffer and clears the spawn slots.
     */
    public static final void initGame()
    {
        score = 0;
        playerPosition = randomInRange(0, 3);
        misses = 0;
        endingTimer = 0;
        missActive = false;
        clipMode = 0;
        initMapBuffer();

        // Six pairs of bytes. The array must exist before resetSpawnSlots, which iterates its
        // length.
        items = new byte[12];
        resetSpawnSlots();

        // Both modes fall at 4. Only tickDelay differs between them.
        if (stage == 0)
        {
            spawnDelay = 4;
            tickDelay = 4;
        }
        else
        {
            spawnDelay = 4;
            tickDelay = 2;
        }

        // Both timers start from the same moment, so the first key and frame intervals are
        // measured from game start.
        startTime = System.currentTimeMillis();
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Translates a raw key code into a game action. The soft keys and 4, 6, 7 and 9 get codes
     * above the standard MIDP game actions (1 to 12), so they never collide with them.
     */
    public static final int translateKey(int keyCode)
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
        for (int i = 0; i < items.length; i += 2)
        {
            items[i + 0] = -1;
            items[i + 1] = 0;
        }
    }

    /**
     * Per-tick update of every sprite in the list, then a scan that spawns map objects near the
     * view. Each sprite is a short[] where [0] is the type (negative means dead), [1] and [2] are
     * position, [9] is the behaviour state, [10] the ±1 direction, [11] a tick counter and [18]
     * the frame drawn.
     */
    public static final void updateSprites()
    {
        try
        {
            spriteIndex = -1;
            // spriteIndex is the live index of the sprite being processed. Other code reads it through
            // targetSprite, grabbedSprite and linkedSpriteIndex.
            while (++spriteIndex < sprites.size())
            {
                currentEntity = (short[])sprites.elementAt(spriteIndex);
                if (currentEntity[0] < 0)
                {
                    // let the map object this entity came from spawn again
                    if (currentEntity[12] >= 0)
                    {
                        // Map objects use 8 shorts per record, and offset 7 is the spawned flag
                        // checked by the scan at the end of this method. Clearing it lets the
                        // object spawn again once it is back in range.
                        mapObjects[currentEntity[12] + 7] = 0;
                    }
                    // Removal shifts every later element down by one. The stored sprite indices
                    // above this slot are decremented so they keep naming the same entities.
                    sprites.removeElementAt(spriteIndex);
                    if (grabbedSprite > spriteIndex)
                    {
                        grabbedSprite--;
                    }
                    if (targetSprite > spriteIndex)
                    {
                        targetSprite--;
                    }
                    if (linkedSpriteIndex > spriteIndex)
                    {
                        linkedSpriteIndex--;
                    }
                    // Step back so the ++ in the loop condition revisits this slot, which now
                    // holds the next entity.
                    spriteIndex--;
                    continue;
                }
                // Off-screen cull with 60 px side margins around the 176 px wide view (240 - 64).
                // Example: with viewLeft = 100, the entity is out when its right edge is below 39 or
                // its left edge is past 336. The vertical test applies only while playerState is
                // 0. Types 9 and 13 and entities already walking home (state 99) are never culled
                // here.
                if (currentEntity[0] != 9 && currentEntity[0] != 13 && ((currentEntity[1] + currentEntity[3]) < viewLeft - 60 - 1 || (currentEntity[1] - currentEntity[3]) > viewLeft + 240 - 64 + 60 || playerState == 0 && (currentEntity[2] < (viewTop - 55) - 1 || (currentEntity[2] - currentEntity[4]) > viewTop + 275 - 55 + 55)) && currentEntity[9] != 99)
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
                        // Only a positive [15] counts as a link into balloonsAndPopups, and the linked slot
                        // is freed by setting its first value to -1.
                        balloonsAndPopups[currentEntity[15] + 0] = -1;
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
                                goalCounters[8] = (byte)(goalCounters[8] + 1);
                            }
                            else if (currentEntity[0] == 4)
                            {
                                if (currentEntity[15] > 0)
                                {
                                    spawnParticle(11, balloonsAndPopups[currentEntity[15] + 3], currentEntity[15], true);
                                    currentEntity[15] = -1;
                                }
                                goalCounters[6] = (byte)(goalCounters[6] + 1);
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
                        if (currentEntity[1] + currentEntity[5] >= viewLeft || currentEntity[1] - currentEntity[5] < viewLeft + 240 - 64)
                        {
                            currentEntity[9] = 0;
                        }
                        if (currentEntity[15] > 0)
                        {
                            // x minus [16] (last tick's x) is the displacement for this tick,
                            // which keeps the linked segment moving with the entity.
                            updateBalloon(currentEntity[15], currentEntity[1] - currentEntity[16], 0, false);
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
                                if (currentEntity[19] == 0 && playerPosition == currentEntity[10] && abs((playerX + playerPosition * 5) - currentEntity[1]) <= 5)
                                {
                                    int grabY = currentEntity[2] + 35;
                                    // The grab happens only when the player is within 7 px of
                                    // grabY, or when grabY lies between lastPlayerY and playerY.
                                    // Any other case leaves the entity untouched this tick.
                                    if (abs(playerY - grabY) > 7 && (playerY > grabY || lastPlayerY < grabY) && (playerY < grabY || lastPlayerY > grabY))
                                    {
                                        break;
                                    }
                                    playerFrame = 109;
                                    playerX = currentEntity[1] - playerPosition * 5;
                                    playerY = grabY;
                                    currentEntity[9] = 1;
                                    setPlayerState(29);
                                    currentEntity[6] = (short)(currentEntity[6] - 1);
                                    currentEntity[19] = currentEntity[2];
                                    // velocityX is 16.16 fixed point, so << 16 turns a whole-pixel
                                    // speed into that format. The sign comes from playerPosition,
                                    // which is compared against the ±1 direction in [10]
                                    // throughout this method.
                                    velocityX = playerPosition * currentEntity[8] << 16;
                                    velocityY = 0;
                                    playerSortY = mapRows << 4;
                                    targetSprite = spriteIndex;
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
                                    // The random threshold drops with difficulty: with
                                    // difficulty = 2 it is 50 - 30 = 20.
                                    if (currentEntity[9] != 0 || playerState == 16 || dx > dy || currentEntity[27] > 0 || currentEntity[28] != 0 || randomInRange(1, 100) < (50 - difficulty * 15) || currentEntity[10] * (playerX - currentEntity[1]) <= 0 || playerLayer == 2)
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
                                            spawnParticle(0, currentEntity[1] + currentEntity[10] * 4, currentEntity[2], false);
                                            // Cooldown before the next attack, decremented once
                                            // per tick in state 0. With difficulty = 2 it is 30 -
                                            // 14 = 16 ticks.
                                            currentEntity[27] = (short)(30 - difficulty * 7);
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
                            if (actionRequested && dy == 0)
                            {
                                int gap;
                                // gap is the distance ahead of the player along its facing, minus
                                // 18. From -10 up to the entity's extent [3], the action starts
                                // immediately with 4 frames.
                                if ((gap = playerPosition * (currentEntity[1] - playerX) - 18) > -10 && gap < currentEntity[3])
                                {
                                    setPlayerState(23);
                                    stateTimer = 4;
                                    velocityX = playerPosition * (currentEntity[8] + 1) << 16;
                                    grabbedSprite = spriteIndex;
                                    actionRequested = false;
                                }
                                else if (gap > 0 && gap <= 50)
                                {
                                    int boost;

                                    setPlayerState(23);
                                    if (velocityX != 0)
                                    {
                                        stateTimer = stateTimer + 1;
                                    }
                                    // Example: gap = 30, [8] = 2, stateTimer = 4 gives (30 + 4 *
                                    // 1) << 16 = 2228224. A quarter of that plus 1 is 557057,
                                    // about 8.5 px per tick. The cap 655360 is 10 px in 16.16.
                                    boost = (gap + (currentEntity[8] + 2) * (5 - stateTimer)) << 16;
                                    velocityX = playerPosition * Math.min(1 + boost / 4, 655360);
                                    grabbedSprite = spriteIndex;
                                    actionRequested = false;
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
                                        if (side >= -playerPosition * 8)
                                        {
                                            currentEntity[9] = 2;
                                            currentEntity[11] = -1;
                                        }
                                        else if (side >= -50)
                                        {
                                            currentEntity[9] = 5;
                                            currentEntity[20] = 3;
                                            currentEntity[11] = (short)(-1 + difficulty);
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
                                                currentEntity[11] = (short)(-1 + difficulty);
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
                                    if (playerState == 0 && playerPosition == currentEntity[10] && abs(velocityX) >= 196608 * 2 && dx >= 28)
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
                                            currentEntity[22] = (short)randomItem();
                                        }
                                        else if (currentEntity[11] == 3)
                                        {
                                            spawnParticle(1, currentEntity[1] - 7, currentEntity[2] - 13, false);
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
                                        grabbedSprite = -1;
                                        catchGamePending = true;
                                    }
                                    else if (playerState != 24)
                                    {
                                        currentEntity[9] = 2;
                                        grabbedSprite = -1;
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
                                            setPlayerState(37);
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
                                            currentEntity = (short[])sprites.elementAt(0);
                                            addScorePopup(99, 2, 0);
                                            spawnParticle(17, currentEntity[1], currentEntity[2], true);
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
                            if (actionRequested && landOnActor())
                            {
                                targetSprite = spriteIndex;
                                setPlayerState(19);
                            }
                            if (playerY >= currentEntity[2] && lastPlayerY < currentEntity[2] && abs(playerX - currentEntity[1]) <= currentEntity[3] && currentEntity[9] <= 3 && playerState != 16)
                            {
                                setPlayerState(22);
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

                                    int groundY = findGroundY(currentEntity[1], currentEntity[2], currentEntity[2] - (currentEntity[20] >> 10), false, false);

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
                                                spawnMarker(false, currentEntity[1], groundY);
                                            }
                                            else
                                            {
                                                currentEntity[2] = (short)(groundY + 11);
                                                currentEntity[11] = 0;
                                                spawnParticle(14, currentEntity[1], groundY, true);
                                            }
                                            addScorePopup(11, 2, 0);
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

                                                // gameData holds 6 bytes per type starting at 252,
                                                // and offset 5 is the restored speed. Example: type
                                                // 3 reads index 252 + 18 + 5 = 275.
                                                currentEntity[8] = gameData[252 + 6 * currentEntity[0] + 5];
                                            }
                                            currentEntity[20] = 0;
                                            currentEntity[2] = (short)groundY;
                                        }
                                    }
                                    if (hitsWall())
                                    {
                                        currentEntity[10] = (short)(-currentEntity[10]);
                                        addScorePopup(5, 2, 0);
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
                                        spawnMarker(false, currentEntity[1], currentEntity[21]);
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
                            if (actionRequested && currentEntity[15] >= 0 && dy == 0 && abs(playerX + playerPosition * 14 - currentEntity[1]) <= 6 && currentEntity[9] <= 1)
                            {
                                targetSprite = spriteIndex;
                                setPlayerState(26);
                                actionRequested = false;
                            }
                            // A linked balloonsAndPopups slot whose first value reaches 10 ends this
                            // entity's normal behaviour. It is counted in goalCounters[3] and switches
                            // to state 2.
                            if (currentEntity[9] <= 1 && currentEntity[15] > 0 && balloonsAndPopups[currentEntity[15] + 0] >= 10)
                            {
                                goalCounters[3] = (byte)(goalCounters[3] + 1);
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
                                        spawnParticle(6, currentEntity[1], currentEntity[2] - 35, false);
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
                                        currentEntity = (short[])sprites.elementAt(spriteIndex);
                                        SoundManager.requestedTrack = 6;
                                    }
                                    break;
                                case 3:
                                    if (currentEntity[15] > 0)
                                    {
                                        balloonsAndPopups[currentEntity[15] + 0] = -1;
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
                                updateBalloon(currentEntity[15], currentEntity[1] - currentEntity[16], 0, false);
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
                                    linkedSpriteIndex = -1;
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
                                if (actionRequested && currentEntity[20] == 0 && landOnActor())
                                {
                                    targetSprite = spriteIndex;
                                    setPlayerState(30);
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
                                    linkedSpriteIndex = -1;
                                    currentEntity[2] = (short)playerY;
                                }
                            }
                            break;
                        case 7:
                            // Type 7 rides on the entity just before it in the list and dies if
                            // that entity is not type 6. A type 7 must therefore never sit at
                            // index 0.
                            if (((short[])sprites.elementAt(spriteIndex - 1))[0] != 6)
                            {
                                currentEntity[0] = -1;
                                continue;
                            }
                            currentEntity[1] = ((short[])sprites.elementAt(spriteIndex - 1))[1];
                            currentEntity[2] = ((short[])sprites.elementAt(spriteIndex - 1))[2];
                            currentEntity[10] = ((short[])sprites.elementAt(spriteIndex - 1))[10];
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
                                    if (((short[])sprites.elementAt(spriteIndex - 1))[9] == 0)
                                    {
                                        // Copies the carrier's animation phase so both stay in
                                        // step while the carrier is idle.
                                        currentEntity[14] = ((short[])sprites.elementAt(spriteIndex - 1))[14];
                                    }
                                    else if (linkedSpriteIndex == spriteIndex)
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
                                else if (linkedSpriteIndex < 0)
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
                                    linkedSpriteIndex = spriteIndex;
                                    setPlayerState(15);
                                }
                                else if (currentEntity[11] >= currentEntity[23])
                                {
                                    setPlayerState(33);
                                }
                            }
                            // spriteIndex is tested first so index 0 never reads element -1. This
                            // entity lives only while the previous one stays in state 6.
                            if (spriteIndex == 0 || ((short[])sprites.elementAt(spriteIndex - 1))[9] != 6)
                            {
                                currentEntity[0] = -1;
                            }
                            else if (currentEntity[11] >= currentEntity[23])
                            {
                                // [23] is this entity's lifetime in ticks. [25] picks what is
                                // released when it expires: 0 clears linkedSpriteIndex, -1 resets the
                                // sprite at index [27] (unless that sprite's state is 10 or
                                // above), and anything else clears flag 8 of the objectData record
                                // at [27].
                                if (currentEntity[25] == 0)
                                {
                                    linkedSpriteIndex = -1;
                                }
                                else if (currentEntity[25] == -1)
                                {
                                    if (((short[])sprites.elementAt(currentEntity[27]))[9] < 10)
                                    {
                                        ((short[])sprites.elementAt(currentEntity[27]))[9] = 8;
                                        ((short[])sprites.elementAt(currentEntity[27]))[11] = 0;
                                        ((short[])sprites.elementAt(currentEntity[27]))[25] = 0;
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
                            lastParticleSpeeds = goalsLeft;
                            pushPlayerOutOfSprite(dx);
                            // When the player is at a different height, within 30 px and facing
                            // the other way, this entity enters the ending sequence in state 3.
                            if (currentEntity[2] != playerY && dx <= 30 && playerPosition != currentEntity[10] && currentEntity[9] < 3)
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
                                        addScorePopup(35, 2, 0);
                                    }
                                    else if (currentEntity[11] == 1)
                                    {
                                        spawnParticle(17, currentEntity[1], currentEntity[2], false);
                                    }
                                    break;
                            }
                            break;
                        case 10:
                            if (currentEntity[9] <= 5)
                            {
                                updateSpriteState(dy, dx, 285);
                                if (currentEntity[9] <= 2 && playerState == 0 && dy == 0 && dx <= 50 && stageTime >= 20)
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
                                    goalCounters[6] = (byte)(goalCounters[6] + 1);
                                    currentEntity[11] = 0;
                                    currentEntity[9] = 1;
                                    currentEntity[20] = 0;
                                    playerFrame = 125;
                                    setPlayerState(32);
                                    linkedSpriteIndex = -1;
                                }
                                else if (currentEntity[11] % 3 == 0)
                                {
                                    // Every third tick, a type 15 effect spawns at a random spot
                                    // around the player.
                                    spawnParticle(15, playerX + randomInRange(-6, 6), playerY - randomInRange(0, 33), true);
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
                                    linkedSpriteIndex = -1;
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
                                        if (newEntry[27] == linkedSpriteIndex)
                                        {
                                            linkedSpriteIndex = -1;
                                        }
                                    }
                                    else
                                    {
                                        // The new entry sits at spriteIndex + 1, so linkedSpriteIndex
                                        // points at it. It is processed later in this same pass.
                                        linkedSpriteIndex = spriteIndex + 1;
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
                                    sprites.insertElementAt(newEntry, spriteIndex + 1);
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
                                    short[] target = (short[])sprites.elementAt(currentEntity[27]);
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
                                            linkedSpriteIndex = -1;
                                            setPlayerState(0);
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
                            // than ||, so each clause has its own cap: up to difficulty + 2 steps
                            // for the vertical case and difficulty steps for the horizontal case.
                            do
                            {
                                updateChainSprite(dx);
                                steps++;
                            }
                            while (currentEntity[2] - 30 - currentEntity[11] * 6 >= viewTop + 220 && steps <= difficulty + 2 || (currentEntity[1] < viewLeft - 24 || currentEntity[1] >= viewLeft + 176 + 24) && steps <= difficulty);
                            break;
                        }
                    }
                }

                // Remember this tick's x so next tick's x minus [16] gives the displacement passed
                // to updateBalloon.
                currentEntity[16] = currentEntity[1];
            }

            // Spawn scan over the map. columnMapObjectStarts holds start offsets into columnMapObjects for each
            // cell, laid out columnCount cells per row. It covers the cell before viewCell (unless
            // viewCell is in the first column) through up to two cells after it, never past the end
            // of the row.
            int reverse = 0;
            byte lowBound;
            if (viewCell % columnCount == 0)
            {
                lowBound = columnMapObjectStarts[viewCell];
            }
            else
            {
                lowBound = columnMapObjectStarts[viewCell - 1];
            }
            int span;
            // Example: with columnCount = 5 and viewCell = 7, the column is 2, span is 5 - 2 - 1 =
            // 2, lowBound is columnMapObjectStarts[6] and highBound is columnMapObjectStarts[10]. columnMapObjectStarts must
            // hold at least viewCell + 2 + span entries.
            if ((span = columnCount - viewCell % columnCount - 1) > 2)
            {
                span = 2;
            }

            byte highBound = columnMapObjectStarts[viewCell + 1 + span];
            int scan = columnMapObjectStarts[viewCell + 1];

            // walk the map objects leftwards from the current cell first, then rightwards, spawning the visible ones
            while (true)
            {
                if (reverse != 0)
                {
                    // The rightward pass ends at highBound or at the first object starting 45 px
                    // or more past the right edge of the 176 px view. That return is also the end
                    // of this method.
                    if (++scan >= highBound || mapObjects[(objectOffset = columnMapObjects[scan] * 8) + 1] >= viewLeft + 176 + 45)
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
                        objectOffset = columnMapObjects[scan] * 8;
                    }
                    if (scan < lowBound || mapObjects[objectOffset + 1] + mapObjects[objectOffset + 3] < viewLeft - 45)
                    {
                        // Switch to the rightward pass. The next ++ lands on columnMapObjectStarts[viewCell +
                        // 1], the first entry after the current cell, so no entry is visited
                        // twice.
                        scan = (columnMapObjectStarts[viewCell + 1] - 1);
                        reverse = 1;
                        continue;
                    }
                }
                // Only objects inside the vertical window, with 55 px margins, whose spawned flag
                // at offset 7 is clear get a sprite. The flag is cleared again when the sprite
                // dies.
                if (mapObjects[objectOffset + 2] >= viewTop - 55 && mapObjects[objectOffset + 2] - mapObjects[objectOffset + 4] < viewTop + 220 + 55 && mapObjects[objectOffset + 7] == 0)
                {
                    spawnSprite((short)objectOffset, 0, (short)-1);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }


    static final int      SPRINT_SPEED  = 262144;
    static final int      NEAR_DISTANCE       = 50;
    static final int      FIXTURE_STRIDE        = 10;


    // Per-tick update: target check, exit trigger, then the state machine.
    public static final void updateChainSprite(int distanceX) {
        pushPlayerOutOfSprite(distanceX);
        // Exit is taken only from states 0 and 1. facingRight is true when the player is right of
        // the entity and the entity is at least 132 from the right edge, or the player is left of
        // it and it lies within 132 of the left edge.
        if (timeMeter == 2 && currentEntity[9] <= 1) {
            stageCleared         = true;
            currentEntity[9]    = 5;
            horizontalInput      = 0;
            verticalInput = 0;
             facingRight = (playerX >= currentEntity[1] && currentEntity[1] <= levelWidth - 132)
                       || (playerX <  currentEntity[1] && currentEntity[1] < 132);
        }
        // currentEntity[27] is a skip counter: while it is positive, the tick only counts it down.
        // Transitions load it with 2 - difficulty, so at difficulty 0 the entity idles two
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
                if (distanceX > NEAR_DISTANCE) return;
                currentEntity[9] = 1;
                return;
            case 1:
                currentEntity[18] = 349;
                ++currentEntity[11];
                if (distanceX > NEAR_DISTANCE) {
                    currentEntity[9]        = 0;
                } else {
                    currentEntity[20]         = 0;
                    currentEntity[9]        = 2;
                    currentEntity[27] = (short)(2 - difficulty);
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
                if (distanceX > NEAR_DISTANCE) {
                    currentEntity[25] = 0;
                } else if (playerState == 16) {
                    // Rounds the vertical gap up to whole 6-pixel links, the spacing drawChain and
                    // currentEntity[4] use. A gap of 13 gives (13 + 5) / 6 = 3 links.
                    currentEntity[25] = (short) ((currentEntity[2] - playerY + 5) / 6);
                } else if (currentEntity[25] == 666) {
                    if (velocityY == 0) {
                        currentEntity[25] = (short) ((currentEntity[2] - playerY + 5) / 6);
                        return;
                    }
                    // Nothing follows the switch, so this break ends the tick like a return. The
                    // chain stays pending while velocityY is not 0.
                    break;
                }
                faceTarget();
                if (currentEntity[25] - currentEntity[11] == 0) {
                    if (currentEntity[11] == 0 && distanceX > NEAR_DISTANCE) {
                        currentEntity[9]        = 0;
                        currentEntity[22]    = 0;
                        currentEntity[18] = 349;
                    } else if (currentEntity[26] <= 0 && endingTimer == 0) {
                        currentEntity[27]           = (short)(2 - difficulty);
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
                // Height follows the chain: 30 plus 6 per link, so 3 links give 48. pushPlayerOutOfSprite
                // treats currentEntity[2] - currentEntity[4] as the entity's top.
                currentEntity[4] = (short) (30 + currentEntity[11] * 6);
                return;
            case 3:
                currentEntity[18] = 354;
                // A negative currentEntity[25] means retract. The tail shrinks one segment per
                // tick, and once it is at 0 control goes back to state 2 with a pending target.
                if (currentEntity[23] == 0 && currentEntity[25] < 0) {
                    currentEntity[27]           = (short)(2 - difficulty);
                    currentEntity[9]      = 2;
                    currentEntity[25]      = 666;
                    currentEntity[18] = 353;
                    return;
                }
                if (currentEntity[25] >= 0) {
                    if (currentEntity[23] < currentEntity[25]) {
                        ++currentEntity[23];
                    } else {
                        currentEntity[27]         = (short)(2 - difficulty);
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
                    spawnParticle(10, currentEntity[1], currentEntity[2], false);
                }
                ++currentEntity[26];
                if (currentEntity[26] < 8) return;
                ++currentEntity[20];
                if (currentEntity[20] < 5 - difficulty || currentEntity[20] > 8 - difficulty) {
                    currentEntity[27]   = (short)(2 - difficulty);
                    currentEntity[9] = 3;
                    currentEntity[25]  = -1;
                } else {
                    currentEntity[26] = 3;
                }
                if (playerState == 16) {
                    // currentEntity[26] is the cooldown that state 2 counts down before it may
                    // extend again. While the player is in state 16 it is 25 - stateTimer.
                    currentEntity[26] = (short) ((19 - stateTimer) + 6);
                    return;
                }
                currentEntity[26] = 0;
                return;
            case 5:
                faceTarget();
                currentEntity[18] = 349;
                if (sprites.size() == 1
                        && (currentEntity[2] - (171 + viewTop) == 0 || viewTop >= maxViewTop)
                        && (currentEntity[1] - (88 + viewLeft) == 0
                        || (currentEntity[1] <= 88 && viewLeft <= 0)
                        || (currentEntity[1] >= levelWidth - 88 && viewLeft >= maxViewLeft))) {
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
    public static final void pushPlayerOutOfSprite(int distanceX) {
        // Acts only while not exiting, for distanceX values up to 10, and when playerY is below the
        // entity's top.
        if (stageCleared || distanceX > 10 || playerY <= currentEntity[2] - currentEntity[4]) return;
        // Puts the player 11 pixels out on the side given by lastPlayerX.
        if (lastPlayerX > currentEntity[1]) {
            playerX     = currentEntity[1] + 11;
        } else {
            playerX        = currentEntity[1] - 11;
        }
        horizontalInput      = 0;
        if (abs(velocityX) > SPRINT_SPEED) {
            setPlayerState(49);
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

    public static final void updateSpriteState(int offsetY, int distanceX, int baseFrame) {
        switch (currentEntity[9]) {
            case 0:
                patrol(baseFrame);
                if (currentEntity[20] > 0) {
                    if (distanceX >= 60 || (playerState == 0 && offsetY <= -70)) {
                        currentEntity[20] = 0;
                    } else if (offsetY <= 16 && offsetY >= -33 && playerLayer != 2 && !isPathBlocked(playerX)) {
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
                if (offsetY < -33 || offsetY >= 33 || playerLayer == 2) {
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
                    if (offsetY == 0 && currentEntity[10] == playerPosition) {
                        if (distanceX <= 19 && distanceX >= 15 && velocityX == 0) {
                            currentEntity[9] = 6;
                            setPlayerState(15);
                            linkedSpriteIndex = spriteIndex;
                        } else if (distanceX < 15) {
                            currentEntity[9] = 7;
                            setPlayerState(27);
                        }
                    } else if (distanceX <= 31 && distanceX >= 27 && velocityX == 0) {
                        currentEntity[9] = 7;
                        if (offsetY != 0) {
                            setPlayerState(27);
                        } else {
                            setPlayerState(15);
                        }
                    } else if (distanceX < 27) {
                        currentEntity[9] = 7;
                        setPlayerState(27);
                    }
                    currentEntity[20] = (short) (playerX);
                } else if (distanceX > currentEntity[26] || playerState == 2) {
                    currentEntity[20] = (short) (playerX);
                } else {
                    if (currentEntity[0] == 11) {
                        facingRight = currentEntity[10] < 0;
                    }
                    currentEntity[9] = 9;
                    // Checks room to back away behind the entity. If that and the far side of the
                    // player are both blocked, it gives up and wanders.
                    if (isPathBlocked(currentEntity[1] - currentEntity[10] * ((currentEntity[26] - distanceX) + currentEntity[8] + 6))) {
                        if (isPathBlocked(playerX + currentEntity[10] * ((currentEntity[26] + currentEntity[8]) + 6))) {
                            currentEntity[9] = 1;
                            currentEntity[11] = 0;
                            break;
                        }
                        currentEntity[10] = (short) (-currentEntity[10]);
                    }
                    // State 12 is advanced straight to 13 without setPlayerState.
                    if (playerState == 12) {
                        ++playerState;
                        return;
                    } else {
                        setPlayerState(15);
                        return;
                    }
                }
                currentEntity[11] = 0;
                if (currentEntity[9] == 3) {
                    // Off-level positions skip the wall checks. hitsWall may snap currentEntity[1]
                    // against a wall as a side effect.
                    if (currentEntity[1] < 0 || currentEntity[1] > levelWidth || (!hitsWall() && !noFloorAhead())) {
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
                if ((currentEntity[1] > playerX) != (currentEntity[10] > 0) || offsetY < -currentEntity[4]) {
                    if ((currentEntity[11] == 0 && (currentEntity[1] < viewLeft - currentEntity[3] || currentEntity[1] >= viewLeft + 176 + currentEntity[3])) || currentEntity[0] != 5) {
                        currentEntity[9] = 3;
                    } else if (currentEntity[11] > 1 && currentEntity[11] <= 6) {
                        // For counter values 2 to 6 this gives frames 215, 216, 216, 215, 215. The
                        // sound command is queued when the counter is 4.
                        currentEntity[18] = (short) (215 + (((currentEntity[11] - 1) / 2) % 2));
                        if (currentEntity[11] - 1 == 3) {
                            SoundManager.requestedTrack = 4;
                        }
                    } else {
                        currentEntity[18] = 214;
                        if (currentEntity[11] >= 7) {
                            currentEntity[9] = 3;
                        }
                    }
                    if (currentEntity[9] == 3) {
                        if (currentEntity[20] == 1 || playerLayer == 2 || offsetY < -33 || offsetY >= 33) {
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
                    ++goalCounters[7];
                    currentEntity[20] = 0;
                    if (currentEntity[0] == 5) {
                        setPlayerState(0);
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
        int distance;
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
                distance = abs(currentEntity[1] - playerX);
            } else if (currentEntity[25] == -1) {
                distance = abs(currentEntity[1] - ((short[]) sprites.elementAt(currentEntity[27]))[1]);
            } else {
                distance = abs(currentEntity[1] - (objectData[currentEntity[27] + 1] + 6));
            }
            // Keeps backing off until the distance reaches currentEntity[26], which spawnSprite
            // sets per kind (17, 20 or 45).
            if (distance < currentEntity[26]) {
                advanceFrame();
                currentEntity[1] -= currentEntity[10] * currentEntity[8];
                currentEntity[18] = (short) (baseFrame + currentEntity[14]);
                return;
            } else {
                currentEntity[9] = 6;
                currentEntity[11] = 0;
                if (currentEntity[25] >= 0 && currentEntity[0] != 12) {
                    linkedSpriteIndex = spriteIndex;
                    if (currentEntity[0] == 11) {
                        ++stateTimer;
                        currentEntity[20] = 0;
                        return;
                    }
                    return;
                }
            }
        } else if (currentEntity[9] == 10) {
            currentEntity[18] = (short)baseFrame;
            if (currentEntity[11] == 1) {
            	addScorePopup(10, 2, 0);
                goalCounters[8]++;
                spawnParticle(17, currentEntity[1], currentEntity[2], false);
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
                    setPlayerState(16);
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
                    spawnParticle(16, currentEntity[1] - 6, currentEntity[2], false);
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
        int probeX = currentEntity[1] + currentEntity[10] * currentEntity[3];
        int col = probeX / 176;
        if (col < 0 || col >= columnCount) return true;
        for (int i = 0; i < columnObjects[col].length; i++) {
            // columnObjects hold fixture numbers, which are scaled by FIXTURE_STRIDE to reach the
            // record in objectData.
            objectOffset = columnObjects[col][i] * FIXTURE_STRIDE;
            // Only fixture types 50 and 58 count as walls. Offsets 1 and 6 are the left and right
            // edges, and 2 and 7 must bracket the entity's y.
            if (objectData[objectOffset + 0] == 50 || objectData[objectOffset + 0] == 58) {
                if (currentEntity[10] > 0) {
                    if (objectData[objectOffset + 1] > probeX) return false;
                    if (objectData[objectOffset + 1] > currentEntity[16]
                            && objectData[objectOffset + 2] >= currentEntity[2]
                            && objectData[objectOffset + 7] < currentEntity[2]) {
                        // Snaps the entity so its leading edge touches the wall.
                        currentEntity[1] = (short) (objectData[objectOffset + 1] - currentEntity[3]);
                        return true;
                    }
                } else if (objectData[objectOffset + 6] >= probeX
                        && objectData[objectOffset + 6] < currentEntity[16]
                        && objectData[objectOffset + 2] >= currentEntity[2]
                        && objectData[objectOffset + 7] < currentEntity[2]) {
                    currentEntity[1] = (short) (objectData[objectOffset + 6] + currentEntity[3]);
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
            if (allowBackward || hitsWall() || noFloorAhead() || randomInRange(1, 100) > 50) {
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
            return currentEntity[10] * (currentEntity[1] - currentEntity[20]);
        }
        
    }

    public static final void patrol(int baseFrame) {
        ++currentEntity[11];
        // Turns at walls, at open paths or at the patrol range currentEntity[19] from home.
        // Off-level positions force the facing back toward the level.
        if (hitsWall() || noFloorAhead() || currentEntity[10] * (currentEntity[1] - currentEntity[17]) >= currentEntity[19]) {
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
        // currentEntity[12] is the sprite's entry offset in mapObjects, or -1. Resetting it makes
        // a second call do nothing.
        if (currentEntity[12] >= 0) {
            mapObjects[currentEntity[12] + 0] = -1;
            currentEntity[12] = -1;
        }
    }

    //  Turn the sprite to face the player.
    public static final void faceTarget() {
        int delta = currentEntity[1] - playerX;
        // The 5-pixel dead zone keeps facing unchanged while the player overlaps the sprite, so it
        // does not flip every tick.
        if (delta >= 5) {
            currentEntity[10] = -1; // face left
        } else if (delta <= -5) {
            currentEntity[10] = 1;
        }
    }

    // Creates a new entity array, either from a level entry or from a kind and position, and adds it to the sprite list.
    public static final void spawnSprite(short kind, int x, short y) {
        int j;

        // spawnSprite replaces currentEntity with the new array. A caller that still needs the
        // previous entity must hold its own reference. With y < 0, kind is an offset
        // into mapObjects, not a kind.
        currentEntity = new short[29];
        if (y < 0) {
            System.arraycopy(mapObjects, kind, currentEntity, 0, 3);
            currentEntity[19] = mapObjects[kind + 5];
            currentEntity[20] = mapObjects[kind + 6];
        } else {
            currentEntity[0] = kind;
            if (x > 0) {
                currentEntity[1] = (short) (x);
                currentEntity[17] = (short) (x);
                currentEntity[2] = y;
                currentEntity[10] = (short) (-playerPosition);
            } else {
                currentEntity[2] = y;
                switch (kind) {
                    case 0:
                        currentEntity[10] = 1;
                        currentEntity[1] = (short) (viewLeft - 12);
                        break;
                    case 2:
                        if (playerX > viewLeft + 88)
                            currentEntity[10] = 1;
                        else
                            currentEntity[10] = -1;
                        currentEntity[9] = 6;
                        currentEntity[20] = (short) (-x);
                        tryPlaceAtEdge(playerX);
                        break;
                    case 5:
                    case 12:
                        // Maps a random 0 or 1 to a facing of -1 or 1.
                        currentEntity[10] = (short) ((randomInRange(0, 1) << 1) - 1);
                        // When both edges are blocked the method returns before addElement, so no
                        // sprite is added.
                        if (tryPlaceAtEdge(-x)) {
                            currentEntity[10] = (short) (-currentEntity[10]);
                            if (tryPlaceAtEdge(-x))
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
            currentEntity[3 + j] = gameData[252 + currentEntity[0] * 6 + j];
        }
        if (y < 0) {
            // Level entries store the left edge, so x is shifted by the half-width.
            currentEntity[1] += currentEntity[3];
            currentEntity[12] = kind;
            mapObjects[kind + 7] = 1;
            currentEntity[17] = currentEntity[1];
            faceTarget();
            if (currentEntity[0] == 2) {
                if (mapObjects[kind + 5] > 0)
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
                currentEntity[20] = nextRandom(0);
            }
            if (currentEntity[20] == 1) {
                currentEntity[15] = 0;
            } else {
                currentEntity[15] = (short)spawnBalloon(currentEntity[1] + currentEntity[10] * 6, currentEntity[2] - 10, currentEntity[20] - 2, 36);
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
    public static final boolean tryPlaceAtEdge(int x) {
        if (currentEntity[10] == 1) {
            // The sprite is placed 42 pixels beyond the left or right screen edge, with the screen
            // 176 wide.
            currentEntity[1] = (short) (viewLeft - 45 + 3);
        } else {
            currentEntity[1] = (short) (viewLeft + 176 + 45 - 3);
        }
        return isPathBlocked(x);
    }

    public static final boolean isPathBlocked(int x) {
        // Orders the span between the entity's x and the given x and clamps it to the level.
        int left = currentEntity[1];
        int right = left;
        if (x > left) {
            if (x >= levelWidth) x = levelWidth - 1;
            right = x;
            x = left;
            if (x < 0) x = 0;
        } else if (x < 0) {
            x = 0;
        }
        for (int col = x / 176; col <= right / 176; col++) {
            for (int i = 0; i < columnObjects[col].length; i++) {
                objectOffset = columnObjects[col][i] * FIXTURE_STRIDE;
                // In each column the first wall fixture at or after the span start decides it:
                // blocked if it lies inside the span, otherwise the scan goes on to the next
                // column.
                if ((objectData[objectOffset + 0] == 50 || objectData[objectOffset + 0] == 58) && objectData[objectOffset + 1] >= x) {
                    if (objectData[objectOffset + 1] <= right) return true;
                    break;
                }
            }
        }
        // Rounds up to the last pixel of its 16-pixel block. A span from 40 to 70 tests 40, 56 and
        // 72, and any value other than 2 blocks.
        int stepEnd = right | 15;
        for (int k = x; k <= stepEnd; k += 16) {
            if (getTile(k, currentEntity[2]) != 2) return true;
        }
        return false;
    }

    public static final void triggerSpawns(int x, int y) {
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
        if (x != 0 && actorLive == 0) {
            // A new one is spawned only when neither kind is present, choosing kind 11 once
            // stage reaches 10.
            spawnSprite(stage >= 10 ? (short) 11 : (short) 5, -x, (short) y);
        }
    }

    //  Spawns a kind-12 sprite unless one in state 5 or lower is already live.
    public static final void spawnIfAbsent(int y) {
        int i = 0;
        while (true) {
            if (i >= sprites.size()) {
                // Uses the current entity's x, so currentEntity must be set. A kind-12 sprite in
                // state 5 or lower blocks the spawn.
                spawnSprite((short) 12, -currentEntity[1], (short) y);
                return;
            } else if (((short[]) sprites.elementAt(i))[0] != 12 || ((short[]) sprites.elementAt(i))[9] > 5) {
                i++;
            } else {
                return;
            }
        }
    }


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
		// This scan stops at the first negative entry, so visibleObjects must hold a negative value
		// before its end.
		while ((objectOffset = visibleObjects[i++]) >= 0)
		{
			if (objectData[objectOffset + 0] == 53)
			{
				if (objectData[objectOffset + 8] > 0)
				{
					currentEntity[11] = 0;
					currentEntity[9] = 13;
					currentEntity[11] = 0;
					currentEntity[27] = (short) objectOffset;
					currentEntity[25] = -2;
					if (currentEntity[1] < objectData[objectOffset + 1])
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
		int screenX = currentEntity[1] - viewLeft,
		                 screenY = currentEntity[2] - viewTop;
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
				clipRect[1] = 0;
				clipRect[3] = 176;
				if (currentEntity[28] > 0)
				{
					clipRect[0] = 0;
					clipRect[2] = (short) (currentEntity[20] - viewLeft + 4);
				}
				else
				{
					clipRect[0] = (short) (currentEntity[20] - viewLeft - 4);
					clipRect[2] = 176;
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
			clipRect[1] = 0;
			if (currentEntity[11] >= 8)
			{
				paintWater(getTile(currentEntity[1], currentEntity[2]), true,
				              currentEntity[1], currentEntity[21]);
			}
			clipRect[0] = 0;
			clipRect[2] = 176;
			clipRect[3] = (short) (currentEntity[21] - viewTop);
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
							drawBalloon(currentEntity[15]);
						}
						else
						{
							drawClippedPart(267, currentEntity[10] > 0,
							                   screenX + currentEntity[10] * 6 - 2, screenY - 17);
						}
					}
				}
				// True only when the clip offset above shifted the draw position.
				boolean masked = screenX != currentEntity[1] - viewLeft;
				drawPartAt(currentEntity[18], currentEntity[10] > 0, screenX,
				              screenY, masked);
				if (currentEntity[22] > 0)
				{
					if (currentEntity[0] == 2)
					{
						if (currentEntity[9] == 3)
						{
							drawPartAt(443 + currentEntity[22], currentEntity[10] > 0,
							              screenX - currentEntity[10] * 7, screenY - 19, masked);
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
						              currentEntity[15] + 1, masked);
						if (currentEntity[9] == 8)
						{
							paintBomb(screenX, screenY, currentEntity[10] > 0, currentEntity[11]);
						}
						else if (currentEntity[25] > 0)
						{
							// Cycles through 8 frames, advancing once per world update.
							drawPartAt(360 + frameCounter % 8, true, screenX + 6, screenY - 36, masked);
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

	public static final void die(boolean byPlayer)
	{
		// A state of 2 or more means already dead, so goalCounters[6] is counted only once.
		if (currentEntity[9] >= 2)
		{
			return;
		}
		goalCounters[6]++;
		currentEntity[9] = 2;
		currentEntity[11] = 0;
		releaseSprite();
		currentEntity[17] = 0;
		currentEntity[22] = 0;
		if (currentEntity[15] > 0)
		{
			if (byPlayer && carriedCount < 3)
			{
				addScorePopup(3, 2, 0);
				spawnBalloon(playerX + playerPosition * (9 + carriedCount),
				                playerY - 14, balloonsAndPopups[currentEntity[15] + 0], 0);
			}
			else
			{
				addScorePopup(5, 2, 0);
				spawnParticle(11, balloonsAndPopups[currentEntity[15] + 3], currentEntity[15], true);
				goalCounters[4]++;
			}
			// A -1 in the first field marks the enemy slot as free.
			balloonsAndPopups[currentEntity[15] + 0] = -1;
			setPlayerState(0);
		}
		else if (byPlayer)
		{
			addScorePopup(4, 2, 0);
			setPlayerState(31);
		}
		else
		{
			setPlayerState(0);
		}
		currentEntity[15] = -1;
	}

	public static final boolean noFloorAhead()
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
		// Tiles are 16 pixels square. For example, x=40, y=35 and mapColumns=20 give map cell 2 +
		// 2*20 = 42.
		return tileCoords[tileMap[(x >> 4) + (y >> 4) * mapColumns] +
		                 tileTypeOffset];
	}

	// A value of 2 is redrawn from 2..4 until it differs from the previous result.
	public static final short nextRandom(int value)
	{
		if (value == 0)
		{
			value = randomInRange(1, 2);
		}
		if (value == 2)
		{
			while ((value = randomInRange(2, 4)) == previousRandom)
			{
			}
		}
		// The result is kept so the next draw of 2 can avoid repeating it.
		previousRandom = value;
		return (short) value;
	}

	public static final void resetState()
	{
		currentEntity[11] = 0;
		if ((playerState == 15 || playerState == 13) &&
		    (currentEntity[9] == 9 || currentEntity[9] == 6))
		{
			setPlayerState(0);
		}
		currentEntity[9] = 10;
		releaseSprite();
	}

	public static final void tickTimer()
	{
		currentEntity[24]++;
		// The state resets after 3 + difficulty ticks, unless [9] is already 10 or more.
		if (currentEntity[24] >= 3 + difficulty && currentEntity[9] < 10)
		{
			resetState();
		}
	}

	public static final void updateFrame()
	{
		// Any non-zero mode runs only the transition, with no world update or drawing.
		if (phase != 0)
		{
			runStateMachine();
			return;
		}
		// Cleared each frame so that only a sound requested during this frame is played at the end
		// of it.
		SoundManager.requestedTrack = -1;
		// With the menu open the world is frozen but still redrawn below.
		if (!paused)
		{
			updateState();
			updateParticles();
			updateObjects();
			resolveVertical();
			standingTileType = groundTileType;
			updateSprites();
			advanceParticles();
			if (actionRequested)
			{
				actionRequested = false;
			}
			if (playerX != lastPlayerX)
			{
				playerDeltaX = playerX - lastPlayerX;
				lastPlayerX = playerX;
			}
			if (playerY != lastPlayerY)
			{
				playerDeltaY = playerY - lastPlayerY;
				lastPlayerY = playerY;
			}
			for (int i = 0; i < carriedCount; i++)
			{
				updateBalloon(i * 12, playerDeltaX, playerDeltaY, true);
			}
			updateCamera();
			collectVisibleObjects();
			// The movement deltas are used only by this frame's segment pass and are zeroed so
			// they are not applied again.
			playerDeltaX = 0;
			playerDeltaY = 0;
			if (activeObject >= 0)
			{
				collectOverlaps();
			}
			frameCounter++;
		}
		scrollMap();
		// drawEntity reads clipMode as left by the previous entity, so it is reset before the
		// first one is drawn.
		clipMode = 0;
		if (playerLayer == 2)
		{
			paintPlayer();
		}
		drawObjects();
		drawMarkers();
		sortAndDrawList();
		drawParticles();
		drawScorePopups();
		updateScoreHud();
		if (SoundManager.requestedTrack >= 0)
		{
			SoundManager.play();
		}
		// Each frame is padded to at least 79 ms, which caps the loop at about 12.6 frames per
		// second; a slower frame gets no sleep.
		throttle(79L);
	}

    public static final void onKeyPressed(int code) {
        pendingKey = code;
        // The key code is still recorded even while input is ignored.
        if(stageCleared || endingTimer != 0 || phase != 0) {
            return;
        }
        if(paused) {
            // While the menu is open, 884 is the only key acted on.
            if(code == 884) {
                    paused = false;
            }
        } else {
            // After 40 idle ticks, the first key press resets the selection and state before it is
            // handled.
            if(idleTicks >= 40) {
                selectedItem = -1;
                setPlayerState(0);
            }
            idleTicks = 0;
            switch(code) {
                case 1:
                    verticalInput = -1;
                    break;

                case 2:
                    horizontalInput = -1;
                    break;

                case 5:
                    horizontalInput = 1;
                    break;

                case 6:
                    verticalInput = 1;
                    startTime = System.currentTimeMillis();
                    break;

                case 8:
                    if(playerState == 0 || playerState == 12 || playerState == 41) {
                        actionRequested = true;
                    }
                    break;

                case 883:
                    nextSlotRequested = true;
                    break;

                case 884:
                    paused = true;
                    // A non-zero mode sends the next updateFrame into the transition.
                    phase = 13;
                    break;

                case 888:
                    useItemRequested = true;
                    break;

                case 901:
                    horizontalInput = -1;
                    verticalInput = -1;
                    break;

                case 902:
                    horizontalInput = 1;
                    verticalInput = -1;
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
			verticalInput = 0;
			break;

		case 2:
		case 5:
			horizontalInput = 0;
			break;

		case 901:
		case 902:
			horizontalInput = 0;
			verticalInput = 0;
			break;

		}
	}

    public static final void initLevel()
	{
		// The level width in pixels is 16 times the number of tile columns.
		levelWidth = mapColumns << 4;
		frameCounter = 0;
		scriptedMove = false;
		// For example, a table value of 3 gives 300. For modes below 14, difficulty 0 makes this
		// 1200 and 1 makes it 750. For mode 14 and above, difficulty 2 makes it 450.
		timeMeterMax = gameData[330 + stage] * 100;
		if (stage < 14)
		{
			if (difficulty == 0)
			{
				timeMeterMax = 4 * timeMeterMax;
			}
			else if (difficulty == 1)
			{
				timeMeterMax = 5 * timeMeterMax >> 1;
			}
		}
		else
		{
			timeMeterMax += (difficulty * timeMeterMax) >> 2;
		}
		timeMeter = timeMeterMax;
		paused = false;
		goalsLeft = 0;
		stageTime = 0;
		fallDistance = 0;
		targetSprite = -1;
		grabbedSprite = -1;
		targetObject = -1;
		linkedSpriteIndex = -1;
		score = totalScore;
		scoreRollPhase = 0;
		arcadeMode = false;
		catchGamePending = false;
		health = 100;
		endingTimer = 0;
		playerState = 0;
		playerFrame = 48;
		sinkDepth = 0;
		actionRequested = false;
		idleTicks = 0;
		playerLayer = 0;
		playerPosition = 1;
		horizontalInput = 0;
		verticalInput = 0;
		velocityX = 0;
		velocityY = 0;
		runAnimAccum = 0;
		playerAnimStep = 0;
		goalCounters = new byte[9];
		itemCounts = new byte[5];
		itemCounts[0] = gameData[90 + (stage * 2) + 0];
		itemCounts[1] = gameData[90 + (stage * 2) + 1];
		selectedSlot = 0;
		activeObject = -1;
		waterSurfaceY = 0;
		particles = new short[140];
		// This sets up 10 slots of 14 shorts, and -1 in the first field means the slot is empty.
		for (int i = 0; i < 140; i += 14)
		{
			particles[i + 0] = -1;
		}
		markers = new short[30];
		// This sets up 5 slots of 6 shorts.
		for (int i = 0; i < 30; i += 6)
		{
			markers[i + 0] = -1;
		}
		lastPlayerX = playerX;
		// The first updateFrame therefore sees playerDeltaY = 1 even if the player has not moved.
		lastPlayerY = playerY - 1;
		playerSortY = playerY;
		facingRight = playerX < (levelWidth >> 1);
		// This centres the player in the 176-pixel-wide view, clamped at the left edge.
		viewLeft = playerX - 88;
		if (viewLeft < 0)
		{
			viewLeft = 0;
		}
		sprites = new Vector();
		overlapList = new byte[8];
		overlapList[0] = -1;
		carriedCount = 0;
		balloonsAndPopups = new short[117];
		// Here there are 8 slots of 12 shorts, and 3 slots of 7 shorts start at offset 96.
		for (int i = 0; i < 96; i += 12)
		{
			balloonsAndPopups[i] = -1;
		}
		for (int i = 96; i < 117; i += 7)
		{
			balloonsAndPopups[i] = -1;
		}
		maxViewLeft = (short) (levelWidth - 176);
		// mapRows is used here as the map height in tiles.
		maxViewTop = (short) ((mapRows << 4) - 220);
		maxFirstRow = (short) ((mapRows - 15));
		maxFirstColumn = (short) (mapColumns - 12);
		viewTop = Math.min(maxViewTop, playerY - 171);
		initMapBuffer();
		if (stage == 14)
		{
			spawnSprite((short) 0, 0, (short) -1);
		}
		updateCamera();
		updateCamera();
		collectVisibleObjects();
		updateSprites();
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


	public static final void updateObjects() {
		boolean touchedMegaman = false;
		// Objects that carry the player ignore it in these two states.
		boolean megamanFrozen = playerState == 16 || playerState == 43;
		// visibleObjects is read until its first negative entry, so collectVisibleObjects must have
		// run and written the -1 terminator before this loop.
		for (int o = 0; (objectOffset = visibleObjects[o++]) >= 0;) {
			switch (objectData[objectOffset + 0]) {
			case 16:
				if (overlapsZoneY() && insideZoneX(-6) && itemCounts[2] < 3) {
					itemCounts[2]++;
					removeObjectFromCells();
				}
				continue;
			case 17:
				if (overlapsZoneY() && insideZoneX(-6)) {
					// At stage 14, pickups cut timeMeter by an eighth of timeMeterMax, to no
					// less than 2. Otherwise they raise timeMeter and lift the cap with it.
					if (stage == 14) {
						timeMeter -= timeMeterMax >> 3;
						if (timeMeter < 2) {
							timeMeter = 2;
						}
					} else {
						timeMeter += 300 - 50 * difficulty;
						if (timeMeter > timeMeterMax) {
							timeMeterMax = timeMeter;
						}
					}
					removeObjectFromCells();
				}
				continue;
			case 18:
				if (overlapsZoneY() && insideZoneX(-6) && itemCounts[0] < 20) {
					itemCounts[0] += 10;
					// The counter is capped at 20 even when an add of 10 overshoots.
					if (itemCounts[0] > 20) {
						itemCounts[0] = 20;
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
				if (velocityX != 0 && overlapsZoneY() && insideZoneX(-6) && itemCounts[1] < 15) {
					itemCounts[1]++;
					removeObjectFromCells();
				}
				continue;
			case 26:
				if (velocityX != 0 && overlapsZoneY() && insideZoneX(-6)) {
					setPlayerState(16);
					removeObjectFromCells();
				}
				continue;
			case 27:
				if (overlapsZoneY() && insideZoneX(-6) && itemCounts[3] < 5) {
					itemCounts[3]++;
					removeObjectFromCells();
				}
				continue;
			case 28:
				if (actionRequested && landOnObject(1)) {
					setPlayerState(19);
				}
				continue;
			case 29:
				if (overlapsZoneY() && insideZoneX(-6) && lives < 9) {
					lives++;
					removeObjectFromCells();
					extraLifeTaken = true;
				}
				continue;
			case 30:
				if (playerState != 27 && insideZoneX(0) && crossesZoneLine(10)) {
					if (velocityY > 0) {
						setPlayerState(0);
					}
					playerY = objectData[objectOffset + 7] + 10 - 1;
					touchedMegaman = true;
				}
				continue;
			case 31:
				if (insideZoneX(0) && crossesZoneLine(2)) {
					boolean refresh = false;
					if (velocityY < 0) {
						refresh = true;
					} else if (!standingOnObject) {
						// Counter 8 holds the offset from the rest line, (bottom & ~15) + 8. With
						// bottom 45, the rest line is 40 and the offset is -5.
						objectData[objectOffset + 8] = (short) ((~0xf & objectData[objectOffset + 2]) + 8
								- objectData[objectOffset + 2]);
						playerY = objectData[objectOffset + 7] + 1;
						if (velocityY > 0) {
							fallDistance = 0;
							setPlayerState(0);
						}
						refresh = true;
					} else if (objectData[objectOffset + 8] > -6) {
						// While the player stands on it, the object sinks one pixel per frame,
						// down to 6 below rest.
						objectData[objectOffset + 8]--;
						objectData[objectOffset + 7]++;
						objectData[objectOffset + 2]++;
						playerY++;
						if (objectData[objectOffset + 8] == -6) {
							refresh = true;
						}
					}
					if (refresh) {
						spawnMarker(false, objectData[objectOffset + 1] + 7, (~0xf & objectData[objectOffset + 2]) + 8);
					}
					touchedMegaman = true;
					continue;
				}
				if (objectData[objectOffset + 8] != 0) {
					if (objectData[objectOffset + 8] > 0) {
						objectData[objectOffset + 2]++;
						objectData[objectOffset + 7]++;
						objectData[objectOffset + 8]--;
						continue;
					}
					objectData[objectOffset + 2]--;
					objectData[objectOffset + 7]--;
					objectData[objectOffset + 8]++;
					continue;
				}
				if (objectData[objectOffset + 9] == 0) {
					// When idle, a random step of -1..1 is kept only if it leaves the bottom 0..2
					// below rest. Counter 9 then holds it for 2 frames.
					objectData[objectOffset + 8] = (short) randomInRange(-1, 1);
					int belowRest;
					if ((belowRest = objectData[objectOffset + 2] + objectData[objectOffset + 8]
							- ((~0xf & objectData[objectOffset + 2]) + 8)) >= 0 && belowRest <= 2
							&& objectData[objectOffset + 8] != 0) {
						objectData[objectOffset + 9] = 2;
						continue;
					}
					objectData[objectOffset + 8] = 0;
					continue;
				}
				objectData[objectOffset + 9]--;
				continue;
			case 32:
			case 33:
			case 34:
			case 35:
			case 36:
			case 37:
				if (actionRequested && landOnObject(0)) {
					setPlayerState(19);
				}
				continue;
			case 39:
				if (insideZoneX(-6) && playerState == 0 && verticalInput > 0
						&& objectData[objectOffset + 2] + 13 == playerY) {
					// The value is (x + 17) << 16 plus playerPosition * (24 << 16).
					moveTargetX = (objectData[objectOffset + 1] + 17 << 16) + playerPosition * 1572864;
					computeJump(false);
					setPlayerState(5);
				}
				continue;
			case 40:
				if (actionRequested && landOnObject(0)) {
					setPlayerState(40);
					targetObject = objectOffset;
				}
				if (objectData[objectOffset + 8] == 0) {
					// Entity records are 14 shorts, at most 10 of them, and the list ends at the
					// first negative type. A matched entity is consumed by setting type 66.
					for (int e = 0; e < 140 && particles[e + 0] >= 0; e += 14) {
						if (particles[e + 0] == 9 && objectData[objectOffset + 1] < particles[e + 1]
								&& objectData[objectOffset + 1] + objectData[objectOffset + 3] >= particles[e + 1]
								&& objectData[objectOffset + 7] <= particles[e + 2]
								&& objectData[objectOffset + 2] >= particles[e + 2]) {
							particles[e + 0] = 66;
							objectData[objectOffset + 8]++;
							spawnParticle(13, objectData[objectOffset + 1] + 7, objectData[objectOffset + 2] - 12, true);
							addScorePopup(9, 0, objectOffset);
						}
					}
					continue;
				}
				// After a hit the counter keeps running, and the object is removed when it reaches
				// 9.
				if (objectData[objectOffset + 8] >= 9) {
					objectData[objectOffset + 0] = -1;
				}
				objectData[objectOffset + 8]++;
				continue;
			case 41:
				if (objectData[objectOffset + 8] != 0) {
					objectData[objectOffset + 8]++;
					// Counter steps 2 and 3 lower the frame and player by one, and the next step
					// raises both by two. That returns them to where they started and ends the
					// sequence.
					switch (objectData[objectOffset + 8]) {
					case 2:
						objectData[objectOffset + 5]++;
						if (playerState != 16) {
							playerY++;
						}
						break;
					case 3:
						objectData[objectOffset + 5]++;
						if (playerState != 16) {
							playerY++;
						}
						break;
					default:
						objectData[objectOffset + 5] -= 2;
						if (playerState != 16) {
							playerY -= 2;
						}
						objectData[objectOffset + 8] = 0;
						setPlayerState(2);
						break;
					}
					touchedMegaman = true;
					continue;
				}
				if (insideZoneX(3) && crossesZoneLine(3)) {
					if (!standingOnObject) {
						playerY = objectData[objectOffset + 7] + 3 - 1;
						if (velocityY > 0) {
							setPlayerState(0);
							playerState = 28;
						}
						objectData[objectOffset + 8]++;
					}
					touchedMegaman = true;
				}
				continue;
			case 42:
			case 43:
				if (objectData[objectOffset + 9] == 0) {
					if (actionRequested && landOnObject(0)) {
						setPlayerState(18);
					}
					continue;
				}
				if (objectTimerReached(9)) {
					addScorePopup(4, 0, objectOffset);
					spawnParticle(6, objectData[objectOffset + 1] + 7, objectData[objectOffset + 2] - 25, true);
					objectData[objectOffset + 0] = 30;
					objectData[objectOffset + 4] = 33;
					// The object becomes type 30, 33 pixels tall, with its top moved to match.
					objectData[objectOffset + 7] = (short) (objectData[objectOffset + 2] - 33);
					objectData[objectOffset + 5] = 15;
					continue;
				}
				if (objectData[objectOffset + 0] == 42 && playerState != 16
						&& playerY <= objectData[objectOffset + 2] && playerY > objectData[objectOffset + 7]
						&& abs(objectData[objectOffset + 1] + 7 - playerX) <= 30) {
					setPlayerState(16);
					addMeter(-100);
					// 393216 is 6 << 16. The push is directed away from the object.
					velocityX = 393216;
					if (objectData[objectOffset + 1] + 14 > playerX) {
						velocityX = -velocityX;
					}
					velocityY = -477474;
				}
				continue;
			case 44:
				if (objectData[objectOffset + 9] == 0) {
					if (actionRequested && landOnObject(13)) {
						objectData[objectOffset + 8]++;
						setPlayerState(18);
					}
				} else if (objectTimerReached(30)) {
					// Tiles are 16 pixels. A 2-wide, 3-high block with tile values 0..5 is written
					// from the object's top-left tile.
					int i = (objectData[objectOffset + 1] >> 4) + (objectData[objectOffset + 7] >> 4) * mapColumns;
					for (int row = 0; row <= 2; row++) {
						tileMap[i] = (byte) (2 * row);
						tileMap[i + 1] = (byte) (2 * row + 1);
						i += mapColumns;
					}
					fillMapBuffer();
					objectData[objectOffset + 0] = 62;
					objectData[objectOffset + 5] = 1036;
				}
				activeObject = objectOffset;
				continue;
			case 45:
				if (objectData[objectOffset + 9] == 0) {
					if (!scriptedMove && playerState != 16 && insideZoneX(1) && crossesZoneLine(3)) {
						if (velocityY > 0) {
							setPlayerState(0);
						}
						playerY = objectData[objectOffset + 7] + 3 - 1;
						touchedMegaman = true;
					}
					continue;
				}
				if (objectTimerReached(15)) {
					objectData[objectOffset + 0] = 68;
					objectData[objectOffset + 5] = 1032;
					continue;
				}
				if (objectData[objectOffset + 8] >= 9) {
					if (objectData[objectOffset + 8] == 9) {
						objectData[objectOffset + 4] += 10;
						objectData[objectOffset + 2] += 10;
					}
					// Frame is 1031 + |(c - 13) >> 1|. c = 9 gives 1033 and c = 13 gives 1031. At
					// c = 9 the object also grows 10 pixels taller, just once.
					objectData[objectOffset + 5] = (short) (1031 + abs(objectData[objectOffset + 8] - 9 - 4 >> 1));
				}
				continue;
			case 46: {
				if (objectData[objectOffset + 5] == 1010) {
					if (objectTimerReached(20)) {
						objectData[objectOffset + 5]--;
						objectData[objectOffset + 8] = 0;
					}
					continue;
				}
				int distance;
				if (!megamanFrozen && insideZoneX(0)
						&& (distance = abs(objectData[objectOffset + 1] + 17 - playerX)) <= 20) {
					int limit;
					if (distance <= 5) {
						limit = 0;
					} else {
						// The landing height drops by half a pixel per pixel beyond 5 from the
						// centre. A distance of 15 gives limit 5.
						limit = distance - 5 >> 1;
					}
					if (standingOnObject && overlapsZoneY() || crossesZoneLine(limit)) {
						playerY = objectData[objectOffset + 7] + limit;
						touchedMegaman = true;
						if (velocityY > 0) {
							setPlayerState(0);
						}
						if (objectData[objectOffset + 8] == 0) {
							objectData[objectOffset + 8]++;
						}
					}
				}
				if (objectData[objectOffset + 8] > 0) {
					objectData[objectOffset + 8]++;
					if (objectData[objectOffset + 8] >= 20) {
						objectData[objectOffset + 9] = (short) frameCounter;
						objectData[objectOffset + 5]++;
						objectData[objectOffset + 8] = 0;
					}
				}
				continue;
			}
			case 47:
				if (playerLayer == 0 && !megamanFrozen && playerState != 27 && playerState != 9
						&& insideZoneX(0)) {
					if (verticalInput > 0 && playerState == 0 && playerY >= objectData[objectOffset + 7] - 1) {
						setPlayerState(9);
						moveTargetY = objectData[objectOffset + 7] << 16;
						continue;
					}
					if (crossesZoneLine(0) && insideZoneX(5)) {
						playerY = 0;
					} else {
						if (!crossesZoneLine(15)) {
							continue;
						}
						playerY = 15;
					}
					playerY += objectData[objectOffset + 7] - 1;
					touchedMegaman = true;
					if (velocityY > 0) {
						setPlayerState(0);
					}
				}
				continue;
			case 48:
			case 49:
				if (objectData[objectOffset + 9] == 0) {
					int e = 0;
					while (e < 140 && particles[e + 0] >= 0) {
						// An entity of type 1 counts only within 12 pixels horizontally and 10
						// vertically of the point 101 above the bottom.
						if (particles[e + 0] != 1
								|| abs(objectData[objectOffset + 1] + 7 - (particles[e + 1] + 5)) >= 12
								|| abs(objectData[objectOffset + 2] - 101 - (particles[e + 2] - 3)) >= 10) {
							e += 14;
							continue;
						}
						objectData[objectOffset + 9] = (short) frameCounter;
						spawnParticle(13, objectData[objectOffset + 1] + 7, objectData[objectOffset + 2] - 101, true);
						addScorePopup(7, 0, objectOffset);
						goalCounters[5]++;
						objectData[objectOffset + 8] = 0;
						particles[e + 0] = 66;
						break;
					}
					continue;
				}
				if (objectTimerReached(9)) {
					// The type advances by 15 when the delay ends, so 48 becomes 63 and 49 becomes
					// 64.
					objectData[objectOffset + 0] += 15;
					objectData[objectOffset + 5]++;
				}
				continue;
			case 50:
				if (objectData[objectOffset + 9] == 0) {
					if (actionRequested && landOnObject(-2)) {
						setPlayerState(18);
					}
				} else if (objectTimerReached(30)) {
					initObject(objectOffset, (short) 58, objectData[objectOffset + 1], objectData[objectOffset + 2]);
					addScorePopup(7, 0, objectOffset);
					// process the replaced object in this same slot again
					o--;
					continue;
				}
				if (insideZoneX(-6)) {
					if (crossesZoneLine(0) && insideZoneX(4)) {
						touchedMegaman = true;
						playerY = objectData[objectOffset + 7] - 1;
						if (velocityY > 0) {
							if (playerState == 16) {
								velocityY = 0;
								continue;
							}
							setPlayerState(0);
						}
						continue;
					}
					if (overlapsZoneY()) {
						pushPlayerOutOfObject();
					}
				}
				continue;
			case 53:
				if (actionRequested && landOnObject(2)) {
					setPlayerState(19);
				}
				for (int e = 0; e < 140 && particles[e + 0] >= 0; e += 14) {
					if (particles[e + 0] == 9) {
						int switchY = objectData[objectOffset + 2] - 15;
						int hitX;
						if (particles[e + 2] >= switchY && particles[e + 10] <= switchY
								&& (hitX = 3 + (switchY + particles[e + 9] * (particles[e + 7] - 3) - particles[e + 10])
										/ (particles[e + 7] - 3)) >= objectData[objectOffset + 1] + 1
								&& hitX <= objectData[objectOffset + 6] - 1) {
							if (objectData[objectOffset + 8] == 0) {
								objectData[objectOffset + 8]++;
								if (objectData[objectOffset + 9] == 0) {
									objectData[objectOffset + 9]++;
									addScorePopup(4, 0, objectOffset);
									goalCounters[2]++;
								}
								if (stage >= 10) {
									spawnIfAbsent(objectData[objectOffset + 2] + 2);
								}
							}
							particles[e + 0] = 66;
						}
					}
				}
				continue;
			case 54:
				if (overlapsZoneY() && insideZoneX(-6) && itemCounts[4] < 3) {
					itemCounts[4]++;
					removeObjectFromCells();
				}
				continue;
			case 55:
				if (objectData[objectOffset + 8] < 10) {
					// The frame advances every two ticks for the first 10 ticks, and 0 is shown
					// after that. The cycle restarts every 45 ticks.
					objectData[objectOffset + 5] = (short) (1037 + objectData[objectOffset + 8] / 2);
					if (!scriptedMove && insideZoneX(0) && overlapsZoneY() && playerState != 16
							&& playerState != 46) {
						setPlayerState(46);
						velocityX = 0;
					} else if (objectData[objectOffset + 8] == 5) {
						SoundManager.requestedTrack = 7;
					}
				} else {
					objectData[objectOffset + 5] = 0;
				}
				if (objectTimerReached(45)) {
					objectData[objectOffset + 9] = (short) frameCounter;
					objectData[objectOffset + 8] = 0;
				}
				continue;
			case 56:
				if (overlapsZoneY() && insideZoneX(-6)) {
					goalCounters[0]++;
					removeObjectFromCells();
					addScorePopup(1, 0, objectOffset);
				}
				if (objectTimerReached(4)) {
					objectData[objectOffset + 9] = (short) frameCounter;
					objectData[objectOffset + 8] = 0;
				}
				// The frame follows the 4-tick cycle counter, 1021..1024.
				objectData[objectOffset + 5] = (short) (1021 + objectData[objectOffset + 8]);
				continue;
			case 58:
				if (insideZoneX(-6)) {
					if (playerX >= objectData[objectOffset + 1] && playerX <= objectData[objectOffset + 6] - 7) {
						// The surface rises one pixel for every two pixels to the right. It sits
						// at top + 7 at the left edge and at top at x + 14.
						int slopeY = objectData[objectOffset + 7] - 1 + 8 - (playerX - objectData[objectOffset + 1] >> 1);
						if (velocityY < 0 && playerY <= slopeY) {
							continue;
						}
						if (velocityX > 0 && playerY >= slopeY && lastPlayerY <= slopeY
								|| verticalInput == 0 && abs(playerY - slopeY) <= 3) {
							playerY = slopeY;
							touchedMegaman = true;
							if (velocityY > 0) {
								setPlayerState(0);
							}
							continue;
						}
					}
					if (overlapsZoneY()) {
						pushPlayerOutOfObject();
					}
				}
				continue;
			case 59:
				if (playerState != 16 && crossesZoneLine(0) && insideZoneX(0)) {
					touchedMegaman = true;
					playerY = objectData[objectOffset + 7] - 1;
					if (velocityY > 0) {
						if (playerState == 32) {
							velocityY = 0;
							airborne = false;
							continue;
						}
						setPlayerState(0);
					}
				}
				continue;
			case 60:
				if (objectTimerReached(20)) {
					spawnSprite((short) 0, 0, objectData[objectOffset + 2]);
					objectData[objectOffset + 9] = (short) frameCounter;
					objectData[objectOffset + 8] = 0;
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
		objectData[objectOffset + 0] = -1;
		SoundManager.requestedTrack = 3;
		int i;
		// Cells are 176 pixels wide. An object whose right edge lies in the next cell was added to
		// both lists, so both are compacted.
		compactCellRow(i = objectData[objectOffset + 1] / 176);
		int j = (objectData[objectOffset + 1] + objectData[objectOffset + 3]) / 176;
		if (i != j) {
			compactCellRow(j);
		}
	}

	// Moves removed objects to the end of the cell list and drops the last entry.
	public static final void compactCellRow(int j) {
		for (int k = 0; k < columnObjects[j].length - 1; k++) {
			if (objectData[columnObjects[j][k] * FIXTURE_STRIDE + 0] < 0) {
				byte b = columnObjects[j][k];
				columnObjects[j][k] = columnObjects[j][k + 1];
				columnObjects[j][k + 1] = b;
			}
		}
		if (objectData[columnObjects[j][columnObjects[j].length - 1] * FIXTURE_STRIDE + 0] >= 0) {
			System.out.println("EBANUCCA");
			return;
		}
		byte[] b = new byte[columnObjects[j].length - 1];
		System.arraycopy(columnObjects[j], 0, b, 0, b.length);
		columnObjects[j] = b;
	}

	// Pushes the player out of the object sideways.
	public static final void pushPlayerOutOfObject() {
		// The player is placed 7 pixels outside whichever edge is nearer, judged by being less
		// than 12 past the left edge.
		if (playerX - objectData[objectOffset + 1] < 12) {
			playerX = objectData[objectOffset + 1] - 6 - 1;
		} else {
			playerX = objectData[objectOffset + 6] + 6 + 1;
		}
		// SPRINT_SPEED is 4 << 16, so only fast running knocks the player back.
		if (playerState == 29 || playerState == 0 && abs(velocityX) > SPRINT_SPEED) {
			linkedSpriteIndex = -1;
			setPlayerState(16);
		}
		if (velocityY == 0) {
			velocityX = 0;
			horizontalInput = 0;
		}
	}

	public static final boolean objectTimerReached(int limit) {
		// Counter 9 holds the start step and counter 8 the elapsed steps. If they disagree with
		// frameCounter, counter 8 is resynced before the increment. For example, start 100 at frameCounter
		// 105 gives 6, which is not yet done for a limit of 9.
		if (frameCounter - (objectData[objectOffset + 9] + objectData[objectOffset + 8]) != 0) {
			objectData[objectOffset + 8] = (short) (frameCounter - objectData[objectOffset + 9]);
		}
		objectData[objectOffset + 8]++;
		if (objectData[objectOffset + 8] >= limit) {
			return true;
		}
		return false;
	}

	public static final void collectVisibleObjects() {
		viewCell = viewLeft / 176;
		try {
			int size = 0;
			int lastCell = viewCell;
			if (viewLeft % 176 != 0) {
				lastCell++;
			}
			int fromX = viewLeft;
			// The window is one cell plus 30 pixels, widened on the side the view is moving.
			// Vertically it covers 220 rows from viewTop.
			int toX = viewLeft + 176 + 30;
			if (playerDeltaX > 0) {
				toX += playerDeltaX;
			} else if (playerDeltaX < 0) {
				fromX += playerDeltaX;
			}
			xtileloop:
			for (int xx = viewCell; xx <= lastCell; xx++) {
				for (int x = 0; x < columnObjects[xx].length; x++) {
					objectOffset = columnObjects[xx][x] * FIXTURE_STRIDE;
					// the first object starting beyond the visible range ends the scan
					if (objectData[objectOffset + 1] >= toX) {
						break xtileloop;
					}
					if (objectData[objectOffset + 6] < fromX) {
						continue;
					}
					boolean include = objectData[objectOffset + 0] >= 0;
					if (objectData[objectOffset + 2] < viewTop) {
						continue;
					}
					if (objectData[objectOffset + 7] >= viewTop + 220) {
						continue;
					}
					// An object wider than a cell boundary is listed in both cells, so it is
					// skipped here if it is already in visibleObjects.
					for (int j = 0; j < size; j++) {
						if (visibleObjects[j] == objectOffset) {
							include = false;
							break;
						}
					}
					if (include) {
						visibleObjects[size++] = (short) objectOffset;
					}
				}
			}
			// The -1 terminator takes one of the 19 slots, so at most 18 visible objects are
			// listed.
			visibleObjects[size] = -1;
		} catch (Exception e) {
			System.out.println("OBJ " + objectOffset);
			e.printStackTrace();
		}
	}

	public static final void spawnObject(int type, int x, int y) {
		int spaceFound = -1;
		int c = x / 176;
		for (int o = 0; o < objectData.length; o += FIXTURE_STRIDE) {
			if (objectData[o + 0] < 0) {
				spaceFound = o;
				break;
			}
		}
		// If no free slot (type < 0) exists, the spawn is dropped.
		if (spaceFound < 0) {
			return;
		}
		initObject(spaceFound, (short) type, x, y);
		addObjectToCell(c, spaceFound);
		int c2 = (x + objectData[spaceFound + 3]) / 176;
		if (c != c2) {
			addObjectToCell(c2, spaceFound);
		}
	}

	public static final void initObject(int o, short type, int x, int y) {
		objectData[o + 0] = type;
		if (type == 57) {
			if (facingRight) {
				x += 5;
			} else {
				x -= 9;
			}
			objectData[o + 5] = (short) (188 + playerPosition);
			objectData[o + 0] = (short) (66 + playerPosition);
		} else {
			objectData[o + 5] = lookupCode(type);
		}
		objectData[o + 1] = (short) x;
		// Types 19..25 sit one pixel lower and type 26 sits four pixels lower.
		if (type >= 19 && type <= 25) {
			y++;
		} else if (type == 26) {
			y += 4;
		}
		objectData[o + 2] = (short) y;
		// Each type from 16 up has 3 bytes at offset 120. For type 19 that is 129, with width at
		// 130 and height at 131. Type 57 still reads its own entry, although it is stored as 66 +
		// playerPosition.
		objectData[o + 3] = gameData[120 + 3 * (type - 16) + 1];
		objectData[o + 4] = gameData[120 + 3 * (type - 16) + 2];
		objectData[o + 6] = (short) (x + objectData[o + 3]);
		objectData[o + 7] = (short) (y - objectData[o + 4]);
	}

	public static final void addObjectToCell(int c, int objI) {
		byte[] b = new byte[columnObjects[c].length + 1];
		System.arraycopy(columnObjects[c], 0, b, 0, columnObjects[c].length);
		// Cell lists hold slot numbers (offset / 10) as bytes, so slot numbers above 127 would
		// turn negative.
		b[columnObjects[c].length] = (byte) (objI / FIXTURE_STRIDE);
		columnObjects[c] = b;
		sortCellRow(c);
	}

	public static final void sortCellRow(int xx) {
		for (int x = 0; x < columnObjects[xx].length; x++) {
			for (int y = columnObjects[xx].length - 1; y > x; y--) {
				// A pair is swapped only if the later object lies wholly left of the earlier one's
				// start, or its bottom is no lower. Overlapping pairs keep their order.
				if (objectData[columnObjects[xx][y - 1] * FIXTURE_STRIDE + 1] > objectData[columnObjects[xx][y] * FIXTURE_STRIDE + 1]
						&& (objectData[columnObjects[xx][y] * FIXTURE_STRIDE + 6] <= objectData[columnObjects[xx][y - 1] * FIXTURE_STRIDE + 1]
								|| objectData[columnObjects[xx][y] * FIXTURE_STRIDE + 2] <= objectData[columnObjects[xx][y - 1] * FIXTURE_STRIDE + 2])) {
					byte b = columnObjects[xx][y];
					columnObjects[xx][y] = columnObjects[xx][y - 1];
					columnObjects[xx][y - 1] = b;
				}
			}
		}
	}

    // Lands the player on the current object when standing at its top edge
    public static final boolean landOnObject(int offset) {
        int dx;
        // The front point is 15 pixels ahead of the player and may hang up to 4 pixels off the
        // left edge.
        if (playerY == objectData[objectOffset + 2] + offset && (dx = playerX + playerPosition * 15 - objectData[objectOffset + 1]) >= -4 && dx <= objectData[objectOffset + 3]) {
            targetObject = objectOffset;
            actionRequested = false;
            return true;
        }
        return false;
    }

    public static final boolean landOnActor() {
        if (playerY == currentEntity[2] && currentEntity[9] <= 1 && abs(playerX + playerPosition * 13 - currentEntity[1]) <= currentEntity[3]) {
            actionRequested = false;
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
        for (int offset = 0; offset < 140 && particles[offset + 0] >= 0; offset += 14) {
            if (particles[offset + 0] < 16 && x <= particles[offset + 1] + particles[offset + 4] && x + 29 >= particles[offset + 1]
                    && y - 42 <= particles[offset + 2] + particles[offset + 5] && y >= particles[offset + 2]) {
                overlapList[count++] = (byte) (offset / 14);
            }
        }
        // The active object's box is 29 wide and 42 tall with its bottom 16 below the object y.
        if (abs(x - playerX) <= 29 && y - 42 <= playerY && y >= playerY - 33) {
            overlapList[count++] = 10;
            // Only a hit within 14 pixels, with no hit already running, starts the player's hit
            // timer.
            if (playerState == 32 && horizontalInput == 0 && stateTimer == 0 && abs(x - playerX) <= 14) {
                stateTimer = 255;
            }
        }
        for (int index = 0; index < sprites.size(); index++) {
            currentEntity = (short[]) sprites.elementAt(index);
            if (abs(x - currentEntity[1]) <= 14 + currentEntity[5] && y - 42 <= currentEntity[2] && y >= currentEntity[2] - currentEntity[4]) {
                overlapList[count++] = (byte) (11 + index);
            }
        }
        // overlapList must hold one more entry than the overlaps found, for this terminator.
        overlapList[count] = -1;
    }

    public static final void drawObjects() {
        for (int i = 0; (objectOffset = visibleObjects[i]) >= 0; i++) {
            if (objectData[objectOffset + 0] == 44) {
                setClipToObject();
                clipMode = -1;
                for (int j = 0; j < overlapList.length && overlapList[j] >= 0; j++) {
                    if (overlapList[j] < 10) {
                        drawParticle(overlapList[j] * 14);
                    } else if (overlapList[j] == 10) {
                        // The object clip is set again before player and actor hits.
                        setClipToObject();
                        paintPlayer();
                    } else {
                        setClipToObject();
                        drawEntity(overlapList[j] - 11);
                    }
                }
                clipMode = 0;
            } else if (objectData[objectOffset + 0] == 31) {
                clipMode = -1;
                clipRect[1] = 0;
                // Bottom clip is the object y rounded down to 16 plus 8, e.g. y 37 gives 40; the
                // frame is drawn at that world y before the bound is turned into a screen y.
                clipRect[3] = (short) ((~0xf & objectData[objectOffset + 2]) + 8);
                paintWater(6, true, objectData[objectOffset + 1] + 7, clipRect[3]);
                clipRect[3] -= viewTop - 1;
            } else {
                clipMode = 0;
            }
            int screenX = objectData[objectOffset + 1] - viewLeft;
            if (objectData[objectOffset + 5] > 0) {
                // Values of 1000 and up are sprite numbers offset by 1000; smaller positive values
                // are image numbers.
                if (objectData[objectOffset + 5] >= 1000) {
                    drawSpriteRows(objectData[objectOffset + 5] - 1000, screenX, objectData[objectOffset + 2] - viewTop);
                    if (objectData[objectOffset + 0] == 53 && objectData[objectOffset + 8] > 0) {
                        // Eight-frame animation, sprites 360 to 367, drawn above type-53 objects.
                        drawSpriteRows(360 + frameCounter % 8, screenX + 6, objectData[objectOffset + 2] - viewTop - 16);
                    }
                } else {
                    drawClippedPart(objectData[objectOffset + 5], true, screenX, objectData[objectOffset + 7] - viewTop);
                }
            }
        }
    }

    public static final void setClipToObject() {
        clipRect[0] = (short) (objectData[objectOffset + 1] - viewLeft);
        clipRect[1] = (short) (objectData[objectOffset + 7] - viewTop);
        // The +1 makes the 29 by 42 box edges inclusive: 30 by 43.
        clipRect[2] = (short) (clipRect[0] + 29 + 1);
        clipRect[3] = (short) (clipRect[1] + 42 + 1);
    }

    // Puts a balloon into the first free slot from startSlot on; slot 0 onwards holds the player's balloons
    public static final int spawnBalloon(int x, int y, int type, int startSlot) {
        // Slots are shorts offsets in steps of 12, eight slots in all; returns the offset, or 0
        // when none is free, which is also the first slot's offset.
        for (int slot = startSlot; slot < 96; slot += 12) {
            if (balloonsAndPopups[slot + 0] < 0) {
                balloonsAndPopups[slot + 0] = (short) type;
                balloonsAndPopups[slot + 1] = (short) x;
                balloonsAndPopups[slot + 2] = (short) y;
                balloonsAndPopups[slot + 5] = 18;
                balloonsAndPopups[slot + 6] = 0;
                if (startSlot == 0) {
                    // The second player balloon gets string length 21 and the third 16, so their
                    // tops sit at different heights.
                    balloonsAndPopups[slot + 5] = 18;
                    if (carriedCount == 1) {
                        balloonsAndPopups[slot + 5] += 3;
                    } else if (carriedCount == 2) {
                        balloonsAndPopups[slot + 5] -= 2;
                    }
                    carriedCount++;
                    goalCounters[4]++;
                    if (carriedCount == 1) {
                        balloonsAndPopups[slot * 12 + 10] = 0;
                    } else {
                        // Rest offsets are -3,3 for two balloons and -3,0,3 for three, mirrored
                        // when facing left.
                        for (int n = 0; n < carriedCount; n++) {
                            if (carriedCount == 2) {
                                balloonsAndPopups[n * 12 + 10] = (short) (6 * n - 3);
                            } else {
                                balloonsAndPopups[n * 12 + 10] = (short) ((n - 1) * 3);
                            }
                            if (!facingRight) {
                                balloonsAndPopups[n * 12 + 10] = (short) -balloonsAndPopups[n * 12 + 10];
                            }
                        }
                    }
                }
                balloonsAndPopups[slot + 3] = balloonsAndPopups[slot + 1];
                balloonsAndPopups[slot + 4] = 0;
                balloonsAndPopups[slot + 9] = balloonsAndPopups[slot + 5];
                return slot;
            }
        }
        return 0;
    }

    public static final void updateBalloon(int slot, int dx, int dy, boolean playerBalloon) {
        if (!playerBalloon) {
            if (currentEntity[20] != currentEntity[10]) {
                // Parsed as (dir*6)<<1, so the anchor jumps 12 pixels in the new direction and the
                // top is left 12 pixels behind it to swing over.
                balloonsAndPopups[slot + 1] += currentEntity[10] * 6 << 1;
                balloonsAndPopups[slot + 3] = (short) (balloonsAndPopups[slot + 1] - currentEntity[10] * 12);
                currentEntity[20] = currentEntity[10];
            }
        } else if (balloonsAndPopups[slot + 0] >= 10) {
            // A released balloon of type 10 or more lingers until slot+10 passes 3, counted up
            // once per call.
            if (balloonsAndPopups[slot + 10] > 3) {
                carriedCount--;
                if (slot / 12 < carriedCount) {
                    // close the gap among the player's balloons and free the last one
                    System.arraycopy(balloonsAndPopups, slot + 12, balloonsAndPopups, slot, 36 - slot - 12);
                    slot = 24;
                }
                balloonsAndPopups[slot + 0] = -1;
                return;
            }
            balloonsAndPopups[slot + 10]++;
            return;
        }
        if (dy != 0) {
            balloonsAndPopups[slot + 2] += dy;
        }
        int offset = balloonsAndPopups[slot + 3] - balloonsAndPopups[slot + 1];
        if (dx != 0) {
            // While the player only walks, the balloon top stays put until the string leans 12
            // pixels, then it is dragged along.
            if (dy != 0 || abs(offset) >= 12) {
                balloonsAndPopups[slot + 3] += dx;
            }
            balloonsAndPopups[slot + 1] += dx;
            balloonsAndPopups[slot + 6] = 0;
        } else {
            int drift = offset - balloonsAndPopups[slot + 10];
            if (balloonsAndPopups[slot + 6] == 0) {
                if (drift != 0) {
                    // ease back towards the rest position in 4.12 fixed point
                    balloonsAndPopups[slot + 11] -= (drift << 12) / 5;
                    balloonsAndPopups[slot + 3] += balloonsAndPopups[slot + 11] >> 12;
                    balloonsAndPopups[slot + 11] = (short) (balloonsAndPopups[slot + 11] & 0xfff);
                } else {
                    balloonsAndPopups[slot + 6] = 1;
                }
            } else {
                // Once settled (slot+6 = 1), easing stays off until the drift reaches 2 again;
                // small drifts only jitter within one pixel of rest.
                if (abs(drift) >= 2) {
                    balloonsAndPopups[slot + 6] = 0;
                }
                if (balloonsAndPopups[slot + 7] <= 0) {
                    int wobble;
                    if (abs(wobble = drift + randomInRange(-1, 1)) > 1) {
                        balloonsAndPopups[slot + 3] = (short) (balloonsAndPopups[slot + 1] + balloonsAndPopups[slot + 10]);
                        if (wobble > 0) {
                            balloonsAndPopups[slot + 3]++;
                        } else {
                            balloonsAndPopups[slot + 3]--;
                        }
                    } else {
                        balloonsAndPopups[slot + 3] = (short) (wobble + balloonsAndPopups[slot + 1] + balloonsAndPopups[slot + 10]);
                    }
                    balloonsAndPopups[slot + 7] = (short) randomInRange(1, 3);
                } else {
                    balloonsAndPopups[slot + 7]--;
                }
                if (balloonsAndPopups[slot + 8] <= 0) {
                    balloonsAndPopups[slot + 4] += randomInRange(-1, 1);
                    if (balloonsAndPopups[slot + 4] < -1) {
                        balloonsAndPopups[slot + 4] = -1;
                    } else if (balloonsAndPopups[slot + 4] > 1) {
                        balloonsAndPopups[slot + 4] = 1;
                    }
                    balloonsAndPopups[slot + 8] = (short) randomInRange(1, 1);
                } else {
                    balloonsAndPopups[slot + 8]--;
                }
            }
        }
        int horizontal = balloonsAndPopups[slot + 3] - balloonsAndPopups[slot + 1];
        // height of the string from its length and horizontal offset
        balloonsAndPopups[slot + 9] = (short) isqrt(balloonsAndPopups[slot + 5] * balloonsAndPopups[slot + 5] - horizontal * horizontal);
    }

    public static final void drawBalloon(int slot) {
        int screenX;
        // Skipped when the balloon top is off the 176-pixel-wide screen by more than 7 pixels.
        if ((screenX = balloonsAndPopups[slot + 3] - viewLeft) + 7 >= 0 && screenX - 7 < 176) {
            int screenY = balloonsAndPopups[slot + 2] + balloonsAndPopups[slot + 4] - balloonsAndPopups[slot + 9] - viewTop;
            resetClip();
            graphics.setColor(5592405);
            graphics.drawLine(balloonsAndPopups[slot + 1] - viewLeft, balloonsAndPopups[slot + 2] - viewTop, screenX, screenY);
            int sprite;
            if (balloonsAndPopups[slot + 0] >= 10) {
                sprite = 280 + (balloonsAndPopups[slot + 0] - 10);
            } else {
                sprite = 277 + balloonsAndPopups[slot + 0];
            }
            drawSpriteRows(sprite, screenX, screenY);
            return;
        }
    }


  // Advances the player state machine by one frame.
  public static final void updateState() {
    // playerX/playerY are written directly elsewhere, for example by the edge clamp at the end of
    // this method. When they no longer match the fixed-point copy, the fixed value is rebuilt from
    // them, and the fractional part is dropped.
    if(playerYFixed >> 16 != playerY) {
      playerYFixed = playerY << 16;
    }
    if(playerXFixed >> 16 != playerX) {
      playerXFixed = playerX << 16;
    }
    if(useItemRequested) {
      useItemRequested = false;
      // Landing starts an item action only from state 0, below 4 px/frame (262144). It also needs
      // a nonzero count in itemCounts for the selected selectedSlot. Those counts are decremented
      // by states 14, 21, 36 and 35.
      if(playerState == 0 && abs(velocityX) < SPRINT_SPEED && itemCounts[selectedSlot] > 0) {
        switch(selectedSlot) {
          case 0:
            int slot;
            // Checks enemy slots at offsets 36..84, 12 shorts each. A slot whose [0] is negative
            // is empty. A hit needs [3] within 15 px of the point 20 px ahead and a vertical
            // offset between -10 and 20.
            for(slot = 36; slot < 96; slot += 12) {
              if(balloonsAndPopups[slot + 0] < 0) {
                continue;
              }
              if(abs(playerX + playerPosition * 20 - balloonsAndPopups[slot + 3]) > 15) {
                continue;
              }
              int offsetY = playerY - 26 - (balloonsAndPopups[slot + 2] - 18);
              if(offsetY < -10 || offsetY > 20) {
                continue;
              }
              setPlayerState(25);
              break;
            }

            // Falls back to state 14 only when the scan above left the state at 0.
            if(playerState == 0) {
              setPlayerState(14);
            }
            break;

          case 1:
            setPlayerState(21);
            break;

          case 2:
            setPlayerState(36);
            break;

          case 3:
            setPlayerState(35);
            break;

          default:
            setPlayerState(20);
            break;
        }
      }
    }
    stageTime++;
    // Fires once per countdown expiry. Setting endingTimer to -1 blocks a repeat until state 37
    // raises it again.
    if(health <= 0 && endingTimer >= 0) {
      endingTimer = -1;
      cardTextId = 33;
      if(playerState != 16 && playerState != 27 && playerState != 17 && playerState != 15) {
        setPlayerState(16);
      }
    }
    else if(stageCleared && playerState == 0) {
      if(playerY < ((short[]) sprites.elementAt(0))[2]) {
        setPlayerState(47);
      }
      else if(abs(playerX - ((short[]) sprites.elementAt(0))[1]) < 98) {
        horizontalInput = playerPosition;
      }
      else {
        horizontalInput = 0;
      }
    }
    switch(playerState) {
      case 0:
        // The sign of horizontalInput is the wanted direction. Facing only flips once velocityX is 0;
        // until then accelerate(65536) is applied.
        if(horizontalInput != 0 && horizontalInput > 0 != facingRight) {
          if(velocityX == 0) {
            facingRight = horizontalInput > 0;
          }
          else {
            accelerate(65536);
          }
          updateRunFrame();
        }
        else {
          if(verticalInput < 0) {
            setPlayerState(2);
          }
          else {
            if(horizontalInput != 0) {
              accelerate(0);
            }
            else {
              accelerate(32768);
            }
          }
          if(velocityX == 0 && velocityY == 0 && !stageCleared) {
            idleTicks++;
            // After 40 motionless frames, an idle action is chosen by selectedSlot. It needs no
            // pending action, endingTimer 0 and a nonzero item count.
            if(idleTicks >= 40 && verticalInput == 0 && endingTimer == 0 && itemCounts[selectedSlot] > 0) {
              if(selectedSlot == 0) {
                setPlayerState(12);
              }
              else if(selectedSlot == 1) {
                setPlayerState(39);
              }
              else if(selectedSlot == 2) {
                if(carriedCount == 0) {
                  setPlayerState(45);
                }
              }
              else if(selectedSlot == 3) {
                setPlayerState(38);
              }
              else {
                setPlayerState(44);
              }
            }
          }
          updateRunFrame();
        }
        break;

      case 2:
        if(horizontalInput != 0) {
          if(horizontalInput > 0 != facingRight) {
            if(velocityX == 0 && (jumpType & 1) == 0) {
              facingRight = !facingRight;
            }
            else {
              accelerate(32768);
            }
          }
          else
          if((jumpType & 1) == 0) {
            playerXFixed += playerPosition * 196608;
          }
          else {
            playerXFixed += velocityX;
          }
        }
        else {
          accelerate(16384);
        }
        if(stateTimer == 0 && (jumpType & 1) == 0) {
          stateTimer++;
          playerFrame = 56;
        }
        else {
          applyGravity();
        }
        if(stateTimer <= 1) {
          stateTimer = 2;
          playerFrame = 57;
        }
        else {
          playerFrame = 58;
          // Ends in state 47 while still rising, with verticalInput nonnegative and jumpType below
          // 2.
          if(verticalInput >= 0 && velocityY < 0 && jumpType < 2) {
            setPlayerState(47);
          }
        }
        break;

      case 5:
        // Arrival test for both axes. x has reached moveTargetX in the facing direction, and y
        // has reached moveTargetY in the direction gravity pulls.
        if(facingRight == playerXFixed >= moveTargetX && jumpGravity > 0 == playerYFixed >= moveTargetY) {
          playerYFixed = moveTargetY;
          if(jumpGravity < 0) {
            setPlayerState(6);
            // With negative gravity the jump turns into a walk back 24 px (1572864) in state 6.
            // Otherwise the jump ends in state 0.
            moveTargetX -= playerPosition * 1572864;
            facingRight = !facingRight;
            velocityX = -velocityX;
            playerLayer = 2;
          }
          else {
            playerState = 0;
            playerLayer = 0;
            velocityY = 0;
          }
        }
        else {
          accelerate(0);
          velocityY += jumpGravity;
          playerYFixed += velocityY;
        }
        updateRunFrame();
        break;

      case 6:
        if(facingRight == playerXFixed >= moveTargetX) {
          setPlayerState(7);
          horizontalInput = 0;
          verticalInput = 0;
        }
        else {
          playerXFixed += velocityX;
          updateRunFrame();
        }
        break;

      case 7:
        playerFrame = 58;
        if(horizontalInput != 0 || verticalInput != 0) {
          // States 5 to 8 form a loop. State 7 waits for input, then moves the target 24 px
          // forward, and state 8 turns and jumps back toward a target 24 px behind.
          moveTargetX += playerPosition * 1572864;
          velocityY = 0;
          setPlayerState(8);
        }
        break;

      case 8:
        if(facingRight == playerXFixed >= moveTargetX) {
          facingRight = !facingRight;
          moveTargetX -= playerPosition * 1572864;
          velocityX = -velocityX;
          computeJump(true);
          playerLayer = 1;
          playerState = 5;
        }
        else {
          accelerate(0);
          updateRunFrame();
        }
        break;

      case 9:
        applyGravity();
        if(velocityY < 0) {
          if(playerYFixed <= moveTargetY) {
            velocityY = 0;
            // playerLayer cycles 0, 2, 1, 0 at each top of the climb. The climb target moves 20 px
            // (1310720) down every time.
            if(playerLayer == 0) {
              playerLayer += 2;
            }
            else {
              playerLayer--;
            }
            moveTargetY += 1310720;
          }
        }
        else
        if(playerYFixed >= moveTargetY) {
          // Landing with playerLayer 1 leaves the climb for state 2. Any other value waits in state
          // 10 until input raises the target 20 px again.
          if(playerLayer == 1) {
            stateTimer = 2;
            playerState = 2;
            scriptedMove = false;
          }
          else {
            setPlayerState(10);
            playerYFixed = moveTargetY;
            verticalInput = 0;
          }
        }
        playerFrame = 58;
        break;

      case 10:
        playerFrame = 58;
        if(horizontalInput != 0 || verticalInput != 0) {
          moveTargetY -= 1310720;
          setPlayerState(9);
        }
        break;

      case 11:
        if(velocityX != 0) {
          accelerate(65536);
          updateRunFrame();
        }
        else {
          playerFrame = 94 + stateTimer / 3 % 2;
          stateTimer++;
          if(stateTimer >= 30) {
            setPlayerState(0);
          }
          else
          if(stateTimer == 1) {
            SoundManager.requestedTrack = 11;
          }
        }
        break;

      case 12:
      case 13:
        if(stateTimer < 14) {
          if(stateTimer == 6) {
            spawnParticle(12, playerX, playerY, true);
          }
          playerFrame = 60 + stateTimer / 2;
        }
        stateTimer++;
        if(stateTimer >= 26) {
          stateTimer = 0;
        }
        break;

      case 14:
        playerFrame = 66 + stateTimer / 2;
        stateTimer++;
        if(stateTimer >= 6) {
          setPlayerState(0);
        }
        else
        if(stateTimer == 5) {
          spawnParticle(9, playerX, playerY, true);
          itemCounts[0]--;
        }
        break;

      case 15:
        if(stateTimer > 0) {
          stateTimer++;
          playerFrame = 179;
          if(stateTimer == 44) {
            spawnParticle(15, playerX + playerPosition * 9, playerY - 15, true);
          }
          else
          if(stateTimer >= 49) {
            setPlayerState(0);
          }
        }
        else {
          playerFrame = 48;
        }
        break;

      case 16:
        if(velocityX != 0) {
          if(velocityX * playerPosition > 0) {
            accelerate(32768);
          }
          else {
            accelerate(-32768);
          }
        }
        if(knockbackPending) {
          // A pending knockbackPending pushes the player 8 px (524288) against the facing direction once.
          playerXFixed -= playerPosition * 524288;
          knockbackPending = false;
        }
        // While standingTileType <= 0 and standingOnObject is false, stateTimer is reset to 0 and then
        // incremented to 1. The state therefore holds its first frames. Once stateTimer passes
        // 3, recovery at frame 19 needs health > 0; otherwise frames 462/463 loop.
        if(stateTimer < 4) {
          playerFrame = 460 + stateTimer / 2;
          if(standingTileType <= 0 && !standingOnObject) {
            applyGravity();
            stateTimer = 0;
            fallDistance = 0;
            playerSortY = playerYFixed >> 16;
          }
        }
        else
        if(stateTimer >= 16 && health > 0) {
          if(stateTimer < 19) {
            playerFrame = 464;
          }
          else {
            setPlayerState(0);
          }
        }
        else {
          playerFrame = 462 + (stateTimer - 4) / 2 % 2;
        }
        stateTimer++;
        break;

      case 17:
        if(velocityY == 0) {
          stateTimer++;
          // sinkDepth tracks the vertical offset in 5 px steps. It rises here as the player sinks 5 px
          // (327680) per frame, and state 23 takes it back.
          sinkDepth += 5;
          playerYFixed += 327680;
          // Sinking stops 40 px below waterSurfaceY. The player is then moved there and switched to
          // state 34.
          if(playerYFixed >> 16 > waterSurfaceY + 40) {
            spawnMarker(false, playerX, waterSurfaceY);
            setPlayerState(34);
          }
        }
        else {
          setPlayerState(34);
        }
        playerFrame = 114;
        break;

      case 18:
        playerFrame = 53 + stateTimer / 2;
        stateTimer++;
        if(stateTimer >= 6) {
          SoundManager.requestedTrack = 5;
          if(targetObject >= 0) {
            if(objectData[targetObject + 0] == 50) {
              objectData[targetObject + 8]++;
              // Type 50 objects need two hits before they release spawns. The counter in [8] is
              // then cleared and the time is stored in [9].
              if(objectData[targetObject + 8] >= 2) {
                spawnParticle(16, objectData[targetObject + 1], objectData[targetObject + 2], true);
                for(int k = 0; k < 3; k++) {
                  spawnParticle(6, objectData[targetObject + 1] + (objectData[targetObject + 3] >> 1), objectData[targetObject + 2] - 25, true);
                }

                objectData[targetObject + 9] = (short) frameCounter;
                objectData[targetObject + 8] = 0;
                triggerSpawns(playerX, playerY);
              }
              else {
                spawnParticle(13, objectData[targetObject + 1] + 12, objectData[targetObject + 2] - 19, true);
              }
            }
            else
            if(objectData[targetObject + 0] == 44) {
              addScorePopup(9, 0, objectOffset);
              goalCounters[4]++;
              objectOffset = targetObject;
              spawnParticle(16, objectData[targetObject + 1], objectData[targetObject + 2], true);
              triggerSpawns(playerX, playerY);
            }
            else {
              objectData[targetObject + 9] = (short) frameCounter;
              spawnParticle(13, objectData[targetObject + 1] + 7, objectData[targetObject + 2] - 33 - 3, true);
            }

            targetObject = -1;
          }
          setPlayerState(0);
        }
        break;

      case 19:
        playerFrame = 51 + stateTimer / 2;
        stateTimer++;
        if(stateTimer >= 4) {
          SoundManager.requestedTrack = 5;
          if(targetSprite >= 0) {
            currentEntity = (short[]) sprites.elementAt(targetSprite);
            currentEntity[10] = (short) playerPosition;
            currentEntity[8] = 6144;
            currentEntity[20] = -10240;
            currentEntity[9] = 4;
            currentEntity[7]++;
            currentEntity[6]--;
            targetSprite = -1;
            setPlayerState(22);
            addScorePopup(8, 2, 0);
          }
          else
          if(targetObject >= 0) {
            if(objectData[targetObject + 0] >= 32 && objectData[targetObject + 0] <= 37) {
              addScorePopup(2, 0, targetObject);
              initObject(targetObject, (short) 20, objectData[targetObject + 1], objectData[targetObject + 2]);
              goalCounters[3]++;
              setPlayerState(0);
            }
            else
            if(objectData[targetObject + 0] == 28) {
              addScorePopup(4, 0, targetObject);
              goalCounters[5]++;
              initObject(targetObject, (short) 38, objectData[targetObject + 1], objectData[targetObject + 2]);
              setPlayerState(0);
            }
            else {
              triggerSpawns(0, 0);
              addScorePopup(6, 0, targetObject);
              initObject(targetObject, (short) 57, objectData[targetObject + 1], objectData[targetObject + 2]);
              goalCounters[1]++;
              // Column index of the object's x in 176 px cells.
              sortCellRow(objectData[targetObject + 1] / 176);
              if(facingRight) {
                // After this shift, objectData[targetObject] on the next use reads field 6 of the
                // slot when facing right, and field 1 (x) when facing left.
                targetObject += 6;
              }
              else {
                targetObject++;
              }
              int spawnIndex;
              // Half the time spawnIndex is 26. Otherwise stage 10 and up chooses 20 over
              // 19.
              if(randomInRange(0, 1) == 0) {
                spawnIndex = 26;
              }
              else
              if(stage >= 10) {
                spawnIndex = 20;
              }
              else {
                spawnIndex = 19;
              }
              spawnObject(spawnIndex, objectData[targetObject] - 9, playerY);
              setPlayerState(0);
            }
            targetObject = -1;
          }
        }
        break;

      case 20:
        playerFrame = 104;
        if(stateTimer < 6) {
          playerFrame += stateTimer / 2;
        }
        else
        if(stateTimer < 8) {
          playerFrame += 3 + (stateTimer - 6);
        }
        stateTimer++;
        if(stateTimer == 7) {
          SoundManager.requestedTrack = 5;
          spawnParticle(3, playerX + playerPosition * 24 - 7, playerY - 15, true);
        }
        else
        if(stateTimer >= 10) {
          setPlayerState(0);
        }
        break;

      case 21:
        playerFrame = 69 + stateTimer / 3;
        if(stateTimer == 0) {
          selectedItem = randomItem();
        }
        else
        if(stateTimer == 3) {
          spawnParticle(1, playerX + playerPosition * 15, playerY - 18, true);
          itemCounts[1]--;
          selectedItem = -1;
        }
        else
        if(stateTimer >= 3) {
          setPlayerState(0);
        }
        stateTimer++;
        break;

      case 22:
        playerFrame = 96 + stateTimer / 2 % 2;
        stateTimer++;
        if(stateTimer >= 18) {
          setPlayerState(0);
        }
        break;

      case 23:
        if(stateTimer < 5) {
          playerFrame = 98 + stateTimer;
          if(stateTimer > 0) {
            playerXFixed += velocityX;
            // Frames 1-2 lift the player 5 px each and frames 3-4 lower them again. sinkDepth mirrors
            // this, and frame 4 adds one more lift while sinkDepth is positive.
            if(stateTimer <= 2) {
              sinkDepth -= 5;
              playerYFixed -= 327680;
            }
            else {
              sinkDepth += 5;
              playerYFixed += 327680;
            }
          }
          if(stateTimer == 4) {
            if(sinkDepth > 0) {
              sinkDepth -= 5;
              playerYFixed -= 327680;
            }
            currentEntity = (short[]) sprites.elementAt(grabbedSprite);
            // The sprite at grabbedSprite must lie ahead of the player and no more than 18 px in
            // front, measured in the facing direction.
            if(playerPosition * (currentEntity[1] - (playerXFixed >> 16)) > 0 && playerPosition * ((playerXFixed >> 16) + playerPosition * 18 - currentEntity[1]) >= 0) {
              currentEntity[1] = (short) (playerX + playerPosition * 20);
              currentEntity[8] = 0;
              setPlayerState(24);
              currentEntity[1] = (short) ((playerXFixed >> 16) + playerPosition * 18);
              velocityX = 0;
              currentEntity[8] = 0;
            }
          }
          stateTimer++;
        }
        else {
          if(stateTimer == 5) {
            // Caps speed at 6 px/frame and gives it the sign of playerPosition.
            velocityX = playerPosition * Math.min(393216, abs(velocityX));
            stateTimer++;
          }
          if(velocityX == 0) {
            setPlayerState(11);
          }
          else {
            updateRunFrame();
            accelerate(65536);
          }
        }
        break;

      case 24:
        stateTimer++;
        currentEntity = (short[]) sprites.elementAt(grabbedSprite);
        if(stateTimer == 2) {
          playerFrame = 103;
          currentEntity[9] = 4;
          currentEntity[1] = (short) (playerX + 16 * playerPosition);
        }
        else
        if(stateTimer >= 16) {
          setPlayerState(0);
        }
        break;

      case 25:
        playerFrame = 83 + stateTimer / 2 % 2;
        stateTimer++;
        if(stateTimer >= 6) {
          setPlayerState(0);
        }
        else
        if(stateTimer >= 2) {
          spawnParticle(2, playerX + playerPosition * 20, playerY - 26, true);
        }
        break;

      case 26:
        playerFrame = 80 + stateTimer / 2;
        stateTimer++;
        if(stateTimer >= 6) {
          currentEntity = (short[]) sprites.elementAt(targetSprite);
          die(stage != 6);
          targetSprite = -1;
          // die leaves the state alone for a sprite that was already hit meanwhile.
          if(playerState == 26) {
            setPlayerState(0);
          }
        }
        break;

      case 27:
        if(knockbackPending) {
          playerXFixed -= playerPosition * 524288;
          knockbackPending = false;
        }
        if(stateTimer < 4) {
          playerFrame = 460 + stateTimer / 2;
          if(stateTimer < 2 && standingTileType <= 0) {
            applyGravity();
            stateTimer = 1;
            playerSortY = playerYFixed >> 16;
          }
          else {
            stateTimer++;
          }
        }
        else {
          stateTimer++;
          playerFrame = 464;
          if(stateTimer >= 20) {
            setPlayerState(0);
          }
        }
        break;

      case 28:
        playerFrame = 48;
        break;

      case 29:
        currentEntity = (short[]) sprites.elementAt(targetSprite);
        // Rides the sprite at targetSprite. Its [8] is a whole-pixel x speed, and both fall 3 px
        // per frame.
        playerXFixed += currentEntity[8] << 16;
        playerYFixed += 196608;
        currentEntity[2] += 3;
        if(standingTileType > 0) {
          // playerAnimStep wraps 0..3, giving frames 110..113.
          if(playerAnimStep >= 4) {
            playerAnimStep = 0;
          }
          playerFrame = 110 + playerAnimStep;
          playerAnimStep++;
        }
        else {
          playerFrame = 109;
        }
        if(standingTileType == 2) {
          playerYFixed = lastPlayerY << 16;
          playerState = 0;
          targetSprite = -1;
        }
        break;

      case 30:
        currentEntity = (short[]) sprites.elementAt(targetSprite);
        if(stateTimer < 2 || stateTimer >= 8) {
          if(stateTimer == 8) {
            currentEntity[2] = (short) playerY;
            currentEntity[20] = 1;
            linkedSpriteIndex = -1;
            releaseSprite();
            triggerSpawns(0, 0);
          }
          else
          if(stateTimer >= 10) {
            currentEntity[9] = 1;
            setPlayerState(48);
            idleTicks = 40;
            addScorePopup(15, 2, targetSprite);
            // The count for item 0 is capped at 20.
            if(itemCounts[0] < 20) {
              itemCounts[0]++;
            }
            targetSprite = -1;
          }
          playerFrame = 49;
        }
        else {
          if(stateTimer == 2) {
            currentEntity[1] = (short) (playerX + playerPosition * 16);
            currentEntity[2] = (short) (playerY - 7);
            // Stored as targetSprite + 1. Frame 8 resets it to -1 when the sprite is dropped.
            linkedSpriteIndex = targetSprite + 1;
          }
          playerFrame = 50;
        }
        stateTimer++;
        break;

      case 31:
        playerFrame = 75 + stateTimer / 3;
        stateTimer++;
        if(stateTimer >= 15) {
          setPlayerState(0);
          addMeter(15);
        }
        else
        if(stateTimer == 13) {
          spawnParticle(8, playerX, playerY, true);
        }
        break;

      case 32:
        // Values of 255 and up are a separate phase. The spawn happens at 257 and the reset after
        // 267, so this counter never overlaps the frames used by the dying animation below.
        if(stateTimer >= 255) {
          stateTimer++;
          if(stateTimer == 257) {
            spawnParticle(17, playerX, playerY, true);
          }
          else
          if(stateTimer > 267) {
            stageTime = 0;
            setPlayerState(0);
          }
        }
        else {
          if(verticalInput < 0 && !airborne) {
            airborne = true;
            // Initial upward speed of about 9.7 px/frame.
            velocityY = -636631;
            stateTimer = 0;
          }
          if(horizontalInput != 0) {
            if(horizontalInput > 0 != facingRight) {
              facingRight = horizontalInput > 0;
            }
            else {
              playerXFixed += horizontalInput * 2 << 16;
              playerFrame = 120 + (playerAnimStep >> 1);
              playerAnimStep++;
              if(playerAnimStep >= 12) {
                playerAnimStep = 0;
              }
            }
          }
          else {
            playerFrame = 125;
          }
        }
        if(airborne) {
          applyGravity();
          switch(stateTimer) {
            default:
              playerFrame = 387;
              break;

            case 0:
              playerFrame = 385;
              break;

            case 1:
              playerFrame = 386;
              break;
          }
          stateTimer++;
          if(verticalInput >= 0 && velocityY < 0) {
            velocityY = 0;
          }
        }
        else {
          fallDistance = 0;
        }
        break;

      case 33:
        playerFrame = 48;
        stateTimer++;
        if(stateTimer >= 30) {
          stageTime = 0;
          idleTicks = 0;
          setPlayerState(0);
        }
        break;

      case 35:
        playerFrame = 90 + stateTimer / 2;
        stateTimer++;
        if(stateTimer >= 8) {
          setPlayerState(0);
          itemCounts[3]--;
          addMeter(35 - difficulty * 5);
        }
        else
        if(stateTimer == 7) {
          spawnParticle(7, playerX, playerY, true);
        }
        break;

      case 36:
        playerFrame = 85 + stateTimer / 2;
        stateTimer++;
        if(stateTimer == 5) {
          spawnParticle(5, playerX + playerPosition * 16 - 6, playerY - 6, true);
          itemCounts[2]--;
        }
        else
        if(stateTimer >= 6) {
          setPlayerState(0);
        }
        break;

      case 37:
        stateTimer++;
        if(stateTimer >= 5 && stateTimer < 23) {
          playerFrame = 389 + (stateTimer - 5) / 3 % 2;
        }
        else {
          playerFrame = 48;
          if(stateTimer == 28) {
            timeMeter = 0;
            endingTimer++;
          }
        }
        break;

      case 38:
      case 39:
        if(stateTimer >= 3 && stateTimer < 8) {
          itemHeld = false;
          playerFrame = 89;
        }
        else
        if(stateTimer >= 11) {
          playerFrame = 48;
          selectedItem = -1;
          if(stateTimer >= 21) {
            // -1 is incremented to 0 below, so the 21-frame cycle restarts with a fresh
            // selectedItem.
            stateTimer = -1;
          }
        }
        else {
          if(stateTimer == 0) {
            if(playerState == 38) {
              // State 38 always uses 7, which is outside both ranges randomItem returns.
              selectedItem = 7;
            }
            else {
              selectedItem = randomItem();
            }
          }
          itemHeld = true;
          playerFrame = 88;
        }
        stateTimer++;
        break;

      case 40:
        playerFrame = 426 + stateTimer / 2;
        stateTimer++;
        if(stateTimer >= 8) {
          setPlayerState(41);
        }
        else
        if(stateTimer == 1) {
          objectData[targetObject] = -1;
          targetObject = -1;
        }
        break;

      case 41:
        playerFrame = 429 + stateTimer / 3 % 3;
        stateTimer++;
        playerYFixed -= 131072;
        if(horizontalInput == playerPosition) {
          playerXFixed += playerPosition * 65536;
        }
        // Climbs 2 px/frame until y is at most 38 px (2490368) or fire is requested.
        if(playerYFixed <= 2490368 || actionRequested) {
          setPlayerState(42);
          spawnParticle(13, playerX, playerY - 23, true);
        }
        break;

      case 42:
        playerFrame = 429 + stateTimer / 3 % 3;
        if(stateTimer >= 9) {
          int savedY = playerYFixed;
          fallSteps = 1;
          // Steps applyGravity until findGroundY returns a nonnegative value. fallSteps counts the
          // steps, and the loop has no other exit. playerYFixed is restored afterwards, so only
          // lastPlayerY and fallSteps carry the result.
          while(true) {
            applyGravity();
            if(findGroundY(playerX, playerYFixed >> 16, lastPlayerY, true, stageCleared) >= 0) {
              break;
            }
            fallSteps++;
            lastPlayerY = playerYFixed >> 16;
          }
          playerYFixed = savedY;
          setPlayerState(43);
          velocityY = 0;
        }
        else {
          stateTimer++;
        }
        break;

      case 43:
        if(fallSteps < 6) {
          playerFrame = 460;
        }
        else
        if(fallSteps > 8 && fallSteps - stateTimer > 8) {
          playerFrame = 453;
        }
        else {
          playerFrame = 453 + stateTimer + (8 - fallSteps);
        }
        stateTimer++;
        applyGravity();
        break;

      case 44:
        playerFrame = 465 + stateTimer / 2;
        stateTimer++;
        if(stateTimer >= 14) {
          playerFrame = 48;
          if(stateTimer >= 24) {
            stateTimer = 0;
          }
        }
        break;

      case 45:
        playerFrame = 436 + stateTimer / 2;
        stateTimer++;
        if(stateTimer >= 14) {
          playerFrame = 48;
          if(stateTimer >= 24) {
            stateTimer = 0;
          }
        }
        break;

      case 46:
        playerFrame = 432 + stateTimer / 3;
        stateTimer++;
        if(stateTimer >= 12) {
          setPlayerState(16);
        }
        break;
    }
    playerX = playerXFixed >> 16;
    playerY = playerYFixed >> 16;
    // The clamp writes playerX only. The fixed-point copy is corrected from it at the top of the
    // next call. Hitting either edge from state 0 at 4 px/frame or more starts state 16.
    if(playerX < 6) {
      playerX = 6;
      horizontalInput = 0;
      if(playerState == 0 && velocityX <= -SPRINT_SPEED) {
        setPlayerState(16);
      }
    }
    else
    if(playerX >= levelWidth) {
      playerX = (levelWidth - 6) - 1;
      horizontalInput = 0;
      if(playerState == 0 && velocityX >= SPRINT_SPEED) {
        setPlayerState(16);
      }
    }
    // playerPosition carries the facing sign and is negated whenever it disagrees with facingRight.
    if(facingRight != playerPosition > 0) {
      playerPosition = -playerPosition;
      if(carriedCount > 0) {
        // Mirrors the first three enemy slots to the new side. Each one is shifted by 18 px plus 2
        // px per slot index, and [3] is kept within 12 px of [1]. The loop stops at the first
        // empty slot.
        for(int slot = 0; slot < 3 * 12; slot += 12) {
          if(balloonsAndPopups[slot + 0] < 0) {
            break;
          }
          balloonsAndPopups[slot + 1] += playerPosition * 18 + playerPosition * (slot / 12 << 1);
          if(abs(balloonsAndPopups[slot + 3] - balloonsAndPopups[slot + 1]) > 12) {
            balloonsAndPopups[slot + 3] = (short) (balloonsAndPopups[slot + 1] - playerPosition * 12);
          }
          balloonsAndPopups[slot + 10] = (short) -balloonsAndPopups[slot + 10];
        }

      }
    }
  }

  /**
   * The range depends on stage: (0,2) from 10 up, (3,6) below.
   */
  public static final int randomItem() {
    if(stage >= 10) {
      return randomInRange(0, 2);
    }
    else {
      return randomInRange(3, 6);
    }
  }

  /**
   * Sets up a jump toward the target x in moveTargetX. Values are 16.16 fixed point, so 65536 is
   * one pixel. It picks a flight time in frames, called flightFrames, and a gravity that covers 14 px
   * vertically in that time.
   */
  public static final void computeJump(boolean upward) {
    // Frames needed to reach 6 px/frame (393216) while gaining 0.5 px/frame each frame. For
    // example, at velocityX 2 px (131072) this is (393216-131072)/32768 = 8.
    int steps = (393216 - abs(velocityX)) / 32768;
    int gap;
    int excess;
    int flightFrames;
    // excess is the gap left after the acceleration phase, which covers v*steps + 0.5*steps²/2.
    // With v = 2 px and steps = 8 that is 16 px + 16 px = 32 px, so a 40 px gap gives an excess of
    // 8 px.
    if((excess = (gap = abs(moveTargetX - playerXFixed)) - (abs(velocityX) * steps + 32768 * (steps * steps) / 2)) <= 0) {
      // The whole gap fits inside the acceleration phase, so the time comes from the gap in
      // quarter pixels. A 16 px gap gives isqrt(64).
      flightFrames = isqrt(gap / 16384);
    }
    else {
      // Remaining distance at the 6 px/frame top speed. An 8 px excess adds 524288/393216 = 1
      // frame, so flightFrames becomes 9.
      flightFrames = steps + excess / 393216;
    }
    // Since 28 px = 2*14 px, gravity*flightFrames²/2 equals the 14 px offset applied to moveTargetY. It is
    // capped at 1 px/frame². For example, flightFrames 9 gives 1835008/81 = 22654.
    jumpGravity = Math.min(1835008 / (flightFrames * flightFrames), 65536);
    if(upward) {
      // moveTargetY is the landing y. upward lands 14 px lower in screen space with positive gravity.
      // Otherwise it lands 14 px higher with the sign flipped.
      moveTargetY = playerYFixed + 917504;
    }
    else {
      moveTargetY = playerYFixed - 917504;
      jumpGravity = -jumpGravity;
    }
  }


    public static final void paintPlayer() {
        for (int i = 0; i < carriedCount; i++) {
            drawBalloon(i * 12);
        }
        int x = playerX - viewLeft;
        int y = playerY - viewTop;
        if (clipMode != 0) {
            x += 14;
            y -= 16;
        } else if (waterSurfaceY > 0) {
            // clip the player at the water surface
            clipRect[0] = 0;
            clipRect[1] = 0;
            clipRect[2] = 176;
            // Indices 0 and 2 bound x and index 3 is the bottom edge, here the water surface in
            // screen space.
            clipRect[3] = (short) (waterSurfaceY - viewTop);
            clipMode = -1;
        }
        int frame = playerFrame;
        if (carriedCount > 0) {
            // Carrying picks the matching frame 83 entries later.
            frame += 83;
        }
        // Drawn before the player so the player sprite covers it. Under water the behind-held item
        // is not drawn.
        if (waterSurfaceY > 0 && playerY >= waterSurfaceY) {
            paintWater(standingTileType, facingRight, playerX, waterSurfaceY);
        } else if (selectedItem >= 0 && itemHeld) {
            drawPartAt(443 + selectedItem, facingRight, x + playerPosition * 14, y - 16, x != playerX - viewLeft);
        }
        drawPartAt(frame, facingRight, x, y, x != playerX - viewLeft);
        // In this state the bomb replaces the held-item drawing.
        if (playerState == 33) {
            paintBomb(x, y, facingRight, stateTimer);
            return;
        }
        if (selectedItem >= 0 && !itemHeld) {
            if (playerState == 21) {
                drawPartAt(443 + selectedItem, facingRight, x - playerPosition * 16, y - 26, x != playerX - viewLeft);
                return;
            }
            if (!itemHeld) {
                // item bobs above the head
                int bob;
                // stateTimer 4..8 gives bob 0,1,2,1,0, lifting the item up to 10 px. Timers below
                // 4 make bob negative and draw it lower.
                if ((bob = stateTimer - 3 - 1) >= 2) {
                    bob = 4 - bob;
                }
                drawPartAt(443 + selectedItem, facingRight, x + playerPosition * 14, y - 33 - bob * 5, x != playerX - viewLeft);
            }
        }
    }

    public static final void paintWater(int type, boolean flip, int x, int y) {
        if (type == 4) {
            // x & ~0xf rounds down to the 16-px column. Type 4 ends the splash at that column's
            // right edge; type 5 ends it just left of its left edge.
            clipRect[2] = (short) ((x & ~0xf) - viewLeft + 16);
        } else if (type == 5) {
            clipRect[0] = (short) ((x & ~0xf) - viewLeft - 1);
        }
        // Lets the splash reach 16 px below the surface. This is undone after drawing, and x
        // bounds reset to 0..176 whatever they held before.
        clipRect[3] += 16;
        drawPartAt(374 + frameCounter % 3, flip, x - viewLeft, y - viewTop, false);
        clipRect[0] = 0;
        clipRect[2] = 176;
        clipRect[3] -= 16;
    }

    public static final void paintBomb(int x, int y, boolean flip, int time) {
        // Hides everything below y. After time 10 the sprite sinks 2 px per tick (time 14 is 8 px
        // lower), passing below that line.
        clipRect[3] = (short) y;
        int drawY = y + 2 * Math.max(0, time - 10);
        if (clipMode < 0) {
            realignClip();
        } else {
            clipRect[0] = 0;
            clipRect[1] = 0;
            clipRect[2] = 176;
            clipMode = -1;
        }
        drawPartAt(337, flip, x, drawY, clipMode < 0);
    }

    /**
     * Called when the custom clip is already in use: its sides stay, and the feet line just set
     * stays as its bottom.
     */
    public static final void realignClip() {
    }

    public static final void applyGravity() {
        // carried objects reduce the gravity step
        int gravity = 136421 - 13642 * carriedCount >> 1;
        // At 16 px per tick (1048576) the fall is capped. Position moves exactly 16 px and
        // velocity stops growing.
        if (velocityY + gravity >= 1048576) {
            playerYFixed += 1048576;
        } else {
            // Adds half this tick's acceleration to position and the full amount (gravity << 1) to
            // velocity.
            playerYFixed += velocityY + gravity;
            velocityY += gravity << 1;
        }
        if (velocityY > 0) {
            fallDistance += (playerYFixed >> 16) - playerY;
        }
    }

    public static final void accelerate(int deceleration) {
        if (deceleration == 0) {
            if (velocityX == 0) {
                // From rest, speed starts at 1.5 px per tick and then gains 0.5 px per call until
                // 6 px. The last step can overshoot to just under 6.5.
                velocityX = playerPosition * 98304;
            } else if (abs(velocityX) < 393216) {
                velocityX += playerPosition * 32768;
            }
        } else {
            velocityX -= playerPosition * deceleration;
            // Below 2 px per tick minus one step, motion snaps to zero instead of reversing.
            // runAnimAccum is left one short of 131072, so the first moving call does not advance the
            // frame.
            if (abs(velocityX) < 131072 - deceleration) {
                velocityX = 0;
                runAnimAccum = 131071;
                playerAnimStep = 0;
            }
        }
        playerXFixed += velocityX;
    }

    public static final void updateRunFrame() {
        if (velocityX == 0) {
            playerFrame = 48;
            return;
        }
        // At 4 px per tick or faster, the four sprint frames 71-74 play, one per call.
        if (abs(velocityX) >= SPRINT_SPEED) {
            if (playerAnimStep >= 4) {
                playerAnimStep = 0;
            }
            playerFrame = 71 + playerAnimStep;
            playerAnimStep++;
            return;
        }
        // Slower, frames 43-48 advance when the accumulator reaches 2.0. Each call adds 0.5 plus a
        // quarter of the speed, and the mask keeps the fraction.
        if (runAnimAccum >= 131072) {
            playerAnimStep++;
            runAnimAccum &= 0xffff;
            if (playerAnimStep >= 6) {
                playerAnimStep = 0;
            }
        }
        runAnimAccum += 32768 + abs(velocityX >> 2);
        playerFrame = 43 + playerAnimStep;
    }

    public static final void resolveVertical() {
        if (scriptedMove) {
            return;
        }
        groundTileType = 0;
        if (lastPlayerY > playerY) {
            // moving up: check the ceiling
            if (playerY - 33 <= viewTop) {
                playerY = viewTop + 30;
                setPlayerState(47);
            } else if (playerState == 2 && getTile(playerX, playerY) == 3) {
                // Snaps the head just under the 16-px tile row it hit. Example: playerY 100 puts
                // the head at 67, in row 64, so the new playerY is 64+16+33+1 = 114.
                playerY = (playerY - 33 & ~0xf) + 16 + 33 + 1;
                setPlayerState(47);
            }
            resolveHorizontal();
            return;
        }
        if (!standingOnObject && sinkDepth == 0 && velocityY >= 0) {
            int groundY;
            if ((groundY = findGroundY(playerX, playerY, lastPlayerY, true, stageCleared)) > 0) {
                if (groundY == lastPlayerY && playerState != 29) {
                    resolveHorizontal();
                }
                if (playerState == 43) {
                    // Sets the state directly, not through setPlayerState, so only this damage
                    // applies and case 16's does not stack on it.
                    stateTimer = 4;
                    playerState = 16;
                    SoundManager.requestedTrack = 2;
                    addMeter(-5 - 2 * difficulty);
                    fallDistance = 0;
                } else if (groundTileType == 6) {
                    if (playerState != 29) {
                        setPlayerState(17);
                        if (standingTileType != 5 && standingTileType != 4) {
                            spawnParticle(14, playerX, groundY, true);
                        } else {
                            velocityY = 0;
                        }
                        // Keeps the current y instead of snapping to the found surface.
                        groundY = playerY;
                    }
                } else if (airborne) {
                    airborne = false;
                    stateTimer = 0;
                    verticalInput = 0;
                    playerFrame = 125;
                } else if (playerState == 2) {
                    if (groundTileType >= 4) {
                        // Cleared so the landing check in setPlayerState(0) never deals fall
                        // damage on these surfaces.
                        fallDistance = 0;
                    } else if (groundTileType == 2) {
                        playerLayer = 0;
                    }
                    setPlayerState(0);
                } else if (playerState == 9) {
                    if (playerLayer == 2) {
                        setPlayerState(10);
                    } else {
                        setPlayerState(0);
                    }
                    verticalInput = 0;
                }
                playerY = groundY;
            } else {
                resolveHorizontal();
                if (playerState == 0) {
                    setPlayerState(47);
                } else if (playerState == 32 && !airborne) {
                    velocityY = 0;
                    airborne = true;
                    stateTimer = 1;
                }
                groundTileType = 0;
            }
            if (waterSurfaceY > 0 && groundTileType < 4) {
                waterSurfaceY = 0;
            }
            if (playerState == 29) {
                // keep the ridden object under the player
                currentEntity = (short[]) sprites.elementAt(targetSprite);
                // The object's y field is held 35 px above playerY, two above the top of the 33-px
                // player.
                currentEntity[2] = (short) (playerY - 35);
            }
            return;
        }
        resolveHorizontal();
    }

    public static final boolean insideZoneX(int margin) {
        // margin narrows the zone on both sides.
        if (playerX >= objectData[objectOffset + 1] + margin && playerX <= objectData[objectOffset + 6] - margin) {
            return true;
        }
        return false;
    }

    public static final boolean crossesZoneLine(int offset) {
        int lineY = offset + (objectData[objectOffset + 7] - 1);
        // True when the feet crossed or rest on the line this tick moving down; both ends
        // inclusive.
        if (lastPlayerY <= lineY && playerY >= lineY) {
            return true;
        }
        return false;
    }

    public static final boolean overlapsZoneY() {
        // Feet at or below zone field 7 and head (33 px up) at or above field 2, both inclusive.
        if (playerY >= objectData[objectOffset + 7] && playerY - 33 <= objectData[objectOffset + 2]) {
            return true;
        }
        return false;
    }

    public static final void setPlayerState(int state) {
        // Computed from the requested state, before 47, 48 and 49 are remapped.
        scriptedMove = state == 5 || state == 6 || state == 10 || state == 34 || state == 17;
        selectedItem = -1;
        stateTimer = 0;
        playerSortY = playerY;
        // Several cases fall through on purpose into the shared reset at 23/29/40. The "state =="
        // guards keep each entry's damage to its own state: 16 costs 10+3d, 27 costs 12+3d, 22
        // costs 5+2d.
        switch (state) {
            case 0:
                velocityY = 0;
                jumpType = 0;
                if (playerState == 2) {
                    verticalInput = 0;
                    if (velocityX == 0) {
                        playerFrame = 56;
                    } else {
                        playerAnimStep = 4;
                        playerFrame = 59;
                    }
                    // a long fall hurts
                    if (fallDistance - 96 > carriedCount * 16 && !stageCleared) {
                        // The nested call sets playerState itself, so returning skips the
                        // assignment at the end.
                        setPlayerState(16);
                        return;
                    }
                    fallDistance = 0;
                    break;
                }
                if (playerState == 29) {
                    currentEntity = (short[]) sprites.elementAt(targetSprite);
                    currentEntity[9] = 0;
                    currentEntity[6]++;
                    targetSprite = -1;
                }
                break;
            case 2:
                if (playerState == 28) {
                    if (horizontalInput == playerPosition) {
                        // From state 28, jumping forward gives 6 px per tick. Every jump starts
                        // upward at about 14.6 px per tick (954947).
                        velocityX = playerPosition * 393216;
                        jumpType = 3;
                        velocityY = -954947;
                        break;
                    }
                    jumpType = 2;
                    velocityY = -954947;
                    break;
                }
                if (velocityX == 0) {
                    if (horizontalInput == 0) {
                        jumpType = 0;
                        velocityY = -954947;
                        break;
                    }
                    // A standing jump with input, or a slow run, starts at 4.5 px per tick.
                    velocityX = playerPosition * 294912;
                    jumpType = 1;
                    velocityY = -954947;
                    break;
                }
                if (abs(velocityX) < 294912) {
                    velocityX = playerPosition * 294912;
                }
                jumpType = 1;
                stateTimer++;
                velocityY = -954947;
                break;
            case 9:
                velocityY = -954947;
                break;
            case 15:
                currentEntity[11] = 0;
                addMeter(-5 - 2 * difficulty);
                SoundManager.requestedTrack = 2;
                targetSprite = -1;
                targetObject = -1;
                break;
            case 16:
                playerLayer = 0;
                addMeter(-10 - 3 * difficulty);
                SoundManager.requestedTrack = 2;
            case 27:
                if (state == 27) {
                    addMeter(-12 - 3 * difficulty);
                    SoundManager.requestedTrack = 2;
                }
                playerLayer = 0;
                if (velocityY < 0 || sinkDepth != 0) {
                    velocityY = 0;
                    sinkDepth = 0;
                }
                knockbackPending = true;
            case 17:
            case 28:
                if (state == 17) {
                    health = 0;
                }
            case 22:
                if (state == 22) {
                    addMeter(-5 - 2 * difficulty);
                    SoundManager.requestedTrack = 2;
                }
            case 23:
            case 29:
            case 40:
                fallDistance = 0;
                targetSprite = -1;
                targetObject = -1;
                if (grabbedSprite >= 0) {
                    ((short[]) sprites.elementAt(grabbedSprite))[9] = 2;
                }
                linkedSpriteIndex = -1;
                if (carriedCount > 0) {
                    // drop everything being carried
                    for (int offset = 0; offset < carriedCount * 12; offset += 12) {
                        // Only carried items with id below 10 leave a particle. The offset is
                        // passed as y, which type 11 reads back as a carried-item offset.
                        if (balloonsAndPopups[offset + 0] < 10) {
                            spawnParticle(11, balloonsAndPopups[offset + 3], offset, true);
                        }
                        balloonsAndPopups[offset + 0] = -1;
                    }
                    carriedCount = 0;
                }
                playerSortY = playerY;
                break;
            case 34:
                if (endingTimer >= 0) {
                    endingTimer = -1;
                    cardTextId = 33;
                }
                waterSurfaceY = 0;
                // The addition binds before the shift, and << 20 turns a 16-px row into 16.16
                // pixels. mapRows 10 gives y = 224.
                playerYFixed = mapRows + 4 << 20;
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
                SoundManager.requestedTrack = 2;
                addMeter(-4 - 2 * difficulty);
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
                // Fields 4..7 come from gameData, four bytes per type starting at byte 14.
                particles[slot + 4 + i] = gameData[14 + type * 4 + i];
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
                        if ((dist = isqrt(dx * dx + dy * dy) / 8) == 0) {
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
                            item = selectedItem;
                        } else {
                            particles[slot + 6] = (short) -particles[slot + 6];
                            particles[slot + 13] = -1;
                            item = currentEntity[22];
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
                        particles[slot + 6] = (short) randomInRange(3, 4);
                        particles[slot + 7] = (short) -randomInRange(12, 17);
                    } while (particles[slot + 6] == (lastParticleSpeeds & 0xff) || particles[slot + 7] == lastParticleSpeeds >> 8);
                    lastParticleSpeeds = particles[slot + 6] + (particles[slot + 6] << 8);
                    if (randomInRange(0, 1) == 0) {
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
                    x += playerPosition * 20;
                    y -= 16;
                    if (!facingRight) {
                        particles[slot + 13] = -1;
                        particles[slot + 6] = (short) -particles[slot + 6];
                    }
                    break;
                case 8:
                    particles[slot + 3] = 451;
                    x += playerPosition * 20;
                    y -= 16;
                    if (!facingRight) {
                        particles[slot + 13] = -1;
                        particles[slot + 6] = (short) -particles[slot + 6];
                    }
                    break;
                case 9:
                    x += playerPosition * 15 - 3 + randomInRange(-2, 2);
                    y -= 18;
                    if (!facingRight) {
                        particles[slot + 6] = (short) -particles[slot + 6];
                        particles[slot + 13] = -1;
                    }
                    break;
                case 10:
                    y -= currentEntity[11] * 6 + 9;
                    x += currentEntity[10] * (currentEntity[23] * 3 + 5);
                    if (currentEntity[10] < 0) {
                        x -= 42;
                        particles[slot + 13] = -1;
                    }
                    break;
                case 11:
                    // y is the offset of a carried item here
                    particles[slot + 3] = (short) (277 + balloonsAndPopups[y + 0]);
                    // Once the item id is read, y is replaced by the height computed from fields
                    // 2, 4 and 9.
                    y = balloonsAndPopups[y + 2] + balloonsAndPopups[y + 4] - balloonsAndPopups[y + 9] + 2;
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
                    SoundManager.requestedTrack = 1;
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
                        objectData[targetObject + 9] = (short) frameCounter;
                        particles[slot + 4] = objectData[targetObject + 3];
                        particles[slot + 5] = objectData[targetObject + 4];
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


    public static final void updateParticles() {
        entityLoop:
        for (int entity = 0; entity < 140; entity += 14) {
            // Relies on advanceParticles keeping live records packed at the front.
            if (particles[entity + 0] < 0) return;

            particles[entity + 1] += particles[entity + 6];
            // A dy of -99 means the record does not move vertically. Types 0, 11 and 12 also get
            // no added fall speed.
            if (particles[entity + 7] != -99) {
                if (particles[entity + 0] != 0 && particles[entity + 0] != 11 && particles[entity + 0] != 12) {
                    particles[entity + 7] += 3;
                }
                particles[entity + 2] += particles[entity + 7];
            }
            // Types 9 and up are driven by animateParticle instead of this switch. Types 9 and 10
            // still go on to the hit checks below.
            if (particles[entity + 0] >= 9) {
                animateParticle(entity);
            } else {
                switch (particles[entity + 0]) {
                    case 2:
                    case 3:
                        if (particles[entity + 8] >= 1) particles[entity + 0] = 66;
                        break;
                    case 4:
                        if (particles[entity + 7] == -99 && particles[entity + 8] > 30) {
                            particles[entity + 0] = 66;
                        }
                        // Type 4 skips every hit check. It is removed 30 ticks after it settles.
                        continue;
                    case 5:
                        if (particles[entity + 7] == -99 && particles[entity + 8] >= 6) {
                            // typ starts at 7 so the loop runs at least once. Any draw from 7 to
                            // 16 is redrawn, so only 3 to 6 or 17 and up get through.
                            int typ = 7;
                            while (typ >= 7 && typ <= 16) {
                                typ = randomInRange(3, 27);
                            }
                            // After the loop, typ of 16 or more is always 17 or more and becomes
                            // an object. 3 to 6 become sprites.
                            if (typ >= 16) {
                                spawnObject(typ, particles[entity + 1], particles[entity + 2]);
                            } else {
                                spawnSprite((short)typ, particles[entity + 1] + 6, particles[entity + 2]);
                            }
                            particles[entity + 0] = 66;
                        }
                        break;
                    case 6:
                        if (particles[entity + 1] < 0) {
                            particles[entity + 1] = 0;
                            particles[entity + 6] = (short)(-particles[entity + 6]);
                        } else if (particles[entity + 1] + 7 >= levelWidth) {
                            // The record is 7 wide, so the right clamp keeps x + 7 inside the
                            // level. Example: levelWidth 400 gives x 392.
                            particles[entity + 1] = (short)(levelWidth - 7 - 1);
                            particles[entity + 6] = (short)(-particles[entity + 6]);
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
            if (particles[entity + 0] >= 11) continue;

            short entityX = particles[entity + 1];
            short entityY = particles[entity + 2];

            // A positive field 11 sends the record against sprites and objects. Otherwise, outside
            // bonus state, it is tested against enemies and the player.
            if (particles[entity + 11] > 0) {
                if (particles[entity + 0] != 2) {
                    for (int i = 0; i < sprites.size(); i++) {
                        currentEntity = (short[])sprites.elementAt(i);
                        if (currentEntity[0] == 0) continue;
                        if (currentEntity[0] >= 6 && currentEntity[0] <= 8) continue;
                        if (currentEntity[0] == 1 && currentEntity[9] >= 4) continue;
                        if (currentEntity[0] == 4 && currentEntity[9] >= 2) continue;
                        if (currentEntity[0] == 3 && currentEntity[9] >= 4) continue;

                        // Overlap test: the sprite spans x - [3] to x + [3] and y - [4] to y. The
                        // entity spans x to x + width and y - height to y.
                        if (currentEntity[1] - currentEntity[3] > entityX + particles[entity + 4]
                          || currentEntity[1] + currentEntity[3] < entityX
                          || currentEntity[2] < entityY - particles[entity + 5]
                          || currentEntity[2] - currentEntity[4] > entityY) continue;

                        if (particles[entity + 0] == 5) {
                            addScorePopup(7, 1, entity);
                            particles[entity + 0] = 66;
                            currentEntity[11] = 0;
                            currentEntity[9] = 90;
                            releaseSprite();
                            spawnParticle(15, currentEntity[1], currentEntity[2] - (currentEntity[4] >> 1), true);
                            triggerSpawns(currentEntity[1], currentEntity[2]);
                        } else if (particles[entity + 0] == 3) {
                            if (currentEntity[9] < 10) {
                                resetState();
                                itemCounts[selectedSlot]--;
                            }
                        } else if (currentEntity[0] == 1) {
                            if (particles[entity + 0] == 9) {
                                currentEntity[9] = 3;
                                addScorePopup(25, 2, 0);
                            }
                            particles[entity + 0] = 66;
                        } else if (currentEntity[0] == 2) {
                            if (currentEntity[9] < 2) currentEntity[9] = 2;
                        } else if (currentEntity[0] == 3) {
                            if (particles[entity + 0] == 9) {
                                currentEntity[9] = 3;
                                currentEntity[11] = 0;
                                currentEntity[22] = 1;
                                // Facing times the distance from the entity's horizontal centre to
                                // the sprite.
                                currentEntity[20] = (short)(currentEntity[10]
                                    * (((particles[entity + 1] + (particles[entity + 4] >> 1)) - currentEntity[1])));
                                particles[entity + 0] = 66;
                                addScorePopup(4, 2, 0);
                            }
                        } else if (currentEntity[0] == 4) {
                            die(false);
                            particles[entity + 0] = 66;
                        } else if (currentEntity[0] == 12 || currentEntity[0] == 9 || currentEntity[0] == 13) {
                            if (particles[entity + 0] == 9) {
                                resetParticle(entity);
                                continue entityLoop;
                            } else if (currentEntity[0] == 12) {
                                if (currentEntity[9] <= 4) currentEntity[9] = 3;
                                if (currentEntity[9] < 10) { tickTimer(); addScorePopup(2, 2, 0); }
                            } else if (currentEntity[0] == 13) {
                                addScorePopup(10, 2, 0);
                            }
                            spawnParticle(13, particles[entity + 1] + 5, particles[entity + 2], true);
                            particles[entity + 0] = 66;
                        } else if (currentEntity[0] == 10 || currentEntity[0] == 11) {
                            if (currentEntity[9] <= 4) currentEntity[9] = 3;
                            if (particles[entity + 0] == 9) {
                                if (currentEntity[9] != 7 && currentEntity[9] != 8
                                  && currentEntity[25] == 0 && currentEntity[9] < 10) {
                                    currentEntity[25]++;
                                    addScorePopup(3, 2, 0);
                                    spawnIfAbsent(currentEntity[2]);
                                }
                            } else {
                                if (currentEntity[9] < 10) { tickTimer(); addScorePopup(2, 2, 0); }
                                spawnParticle(13, particles[entity + 1] + 5, particles[entity + 2], true);
                            }
                            particles[entity + 0] = 66;
                        } else {
                            addScorePopup(3, 2, 0);
                            if (currentEntity[9] < 3) { currentEntity[9] = 4; currentEntity[11] = 0; }
                            particles[entity + 0] = 66;
                        }
                        // a hit ends this entity's update for this tick
                        continue entityLoop;
                    }
                    // Only objects whose field 9 is still 0 can be hit. Storing frameCounter there
                    // marks each one so it is hit once.
                    if (particles[entity + 0] == 1) {
                        int slot = 0;
                        // visibleObjects is read until its negative terminator.
                        while ((objectOffset = visibleObjects[slot++]) >= 0) {
                            if ((objectData[objectOffset + 0] == 45 || objectData[objectOffset + 0] == 42
                                    || objectData[objectOffset + 0] == 43)
                              && objectData[objectOffset + 1] < particles[entity + 1] + 5
                              && objectData[objectOffset + 1] + objectData[objectOffset + 3] > particles[entity + 1] - 5
                              && objectData[objectOffset + 7] <= particles[entity + 2]
                              && objectData[objectOffset + 2] >= particles[entity + 2] - 7
                              && objectData[objectOffset + 9] == 0) {
                                objectData[objectOffset + 9] = (short)frameCounter;
                                if (objectData[objectOffset + 0] == 45) {
                                    goalCounters[5]++;
                                    addScorePopup(6, 0, objectOffset);
                                }
                                spawnParticle(13, objectData[objectOffset + 1] + (objectData[objectOffset + 3] >> 1),
                                  objectData[objectOffset + 2] - (objectData[objectOffset + 4] >> 1), true);
                                triggerSpawns(0, 0);
                                particles[entity + 0] = 66;
                                continue entityLoop;
                            }
                        }
                    }
                }
                // Reached only when no sprite was hit. Enemies 0 to 2 are checked by one branch
                // and enemies 3 to 7 by the other.
                if (particles[entity + 0] == 2 || particles[entity + 0] == 9) {
                    hitBalloon(entity, 36, 96, true);
                }
            } else if (playerLayer == 0) {
                // Acts only while age is 1.
                if (particles[entity + 0] == 10 && particles[entity + 8] == 1) {
                    SoundManager.requestedTrack = 7;
                    // columnObjects holds one list per 176-pixel column, and the effect is taken as 42
                    // wide. Example: x 160 scans columns 0 and 1.
                    int k, lastColumn = (particles[entity + 1] + 42) / 176;
                    for (int j = particles[entity + 1] / 176; j <= lastColumn; j++) {
                        for (k = 0; k < columnObjects[j].length; k++) {
                            objectOffset = columnObjects[j][k] * FIXTURE_STRIDE;
                            if (objectData[objectOffset + 0] == 45
                              && objectData[objectOffset + 2] > particles[entity + 2]
                              && objectData[objectOffset + 1] < particles[entity + 1] + 42
                              && objectData[objectOffset + 1] + 15 > particles[entity + 1]) {
                                objectData[objectOffset + 9] = (short)frameCounter;
                                spawnParticle(13, objectData[objectOffset + 1] + (objectData[objectOffset + 3] >> 1),
                                  objectData[objectOffset + 2] - (objectData[objectOffset + 4] >> 1), true);
                            }
                        }
                    }
                } else if (particles[entity + 0] == 0) {
                    hitBalloon(entity, 0, 36, false);
                }
                // The player box is 12 wide around playerX and 33 tall above playerY. In state 16,
                // only type 6 can still touch the player.
                if ((playerState != 16 || particles[entity + 0] == 6)
                  && playerX - 6 <= particles[entity + 1] + particles[entity + 4]
                  && playerX + 6 >= particles[entity + 1]
                  && playerY >= particles[entity + 2] - particles[entity + 5]
                  && playerY - 33 <= particles[entity + 2]) {
                    if (particles[entity + 0] == 10) {
                        setPlayerState(49);
                    } else if (particles[entity + 0] == 6) {
                        goalCounters[0]++;
                        addScorePopup(1, 1, entity);
                        particles[entity + 0] = 66;
                        SoundManager.requestedTrack = 3;
                    } else {
                        particles[entity + 0] = 66;
                        setPlayerState(16);
                    }
                }
            }
        }
    }

    /**
     * Scans enemy records of 12 shorts from start up to end. Adding 10 to the type marks an enemy
     * as hit, and types of 10 or more are skipped. At most one enemy is hit per call.
     */
    public static final void hitBalloon(int entity, int start, int end, boolean playEffect) {
        for (int k = start; k < end; k += 12) {
            if (balloonsAndPopups[k + 0] < 0 || balloonsAndPopups[k + 0] >= 10) continue;
            // The entity's horizontal centre must be within 7 of enemy field 3.
            if (abs(particles[entity + 1] + (particles[entity + 4] >> 1) - balloonsAndPopups[k + 3]) <= 7) {
                int topY = balloonsAndPopups[k + 2] + balloonsAndPopups[k + 4] - balloonsAndPopups[k + 9];
                if (particles[entity + 2] <= topY && particles[entity + 2] >= topY - 13) {
                    if (playEffect) addScorePopup(3, 1, entity);
                    particles[entity + 0] = 66;
                    balloonsAndPopups[k + 0] += 10;
                    balloonsAndPopups[k + 10] = 0;
                    SoundManager.requestedTrack = 8;
                    break;
                }
            }
        }
    }

    public static final void advanceParticles() {
        int deadCount = 0;

        for (int k = 0; k < 140; k += 14) {
            // The first free record ends the scan because compaction leaves no live records behind
            // a free one.
            if (particles[k + 0] < 0) break; // reached end of active entities

            // Records marked 66 during the update are freed only here, so they keep their slot
            // until this pass.
            if (particles[k + 0] >= 66) {
                // mark for removal
                particles[k + 0] = -1;
            } else {
                particles[k + 8]++;
                if (particles[k + 0] <= 9) {

                    // entities outside the view (except type 6) are removed
                    if (particles[k + 0] != 6
                      && (particles[k + 1] + particles[k + 4] < viewLeft
                       || particles[k + 1] >= viewLeft + 176
                       || particles[k + 2] < viewTop
                       || particles[k + 2] - particles[k + 5] > viewTop + 220)) {
                        particles[k + 0] = -1;
                    } else {
                        // ground height reached this tick, or <= 0 when none
                        int groundY = 0;
                        // Only falling records look for ground, starting from last tick's y in
                        // field 10.
                        if (particles[k + 7] > 0) { // falling
                            groundY = findGroundY(
                              particles[k + 1] + (particles[k + 4] >> 1), particles[k + 2],
                              particles[k + 10], false, particles[k + 0] == 0);
                        }

                        if (particles[k + 6] != 0 && groundY <= 0) { // moving horizontally, no floor
                            int checkX = particles[k + 1];
                            if (particles[k + 6] > 0) checkX += particles[k + 4]; // moving right -> check right edge
                            int bounceX = -1;

                            int tileAhead = getTile(checkX, particles[k + 2]);
                            // Tile 3 blocks the whole cell. Tile 2 blocks only its lower half,
                            // where y % 16 >= 8.
                            if (tileAhead == 3 || (tileAhead == 2 && particles[k + 2] % 16 >= 8)) {
                                // Wall: snap to tile edge
                                int tileLeft = checkX & ~0x0F;
                                bounceX = particles[k + 6] > 0 ? tileLeft - 1 : tileLeft + 16 + 1;
                            } else if (particles[k + 12] == 0) {
                                // scan the column for blocking objects (types 50/58)
                                int boxCol = checkX / 176;
                                for (int bi = 0; bi < columnObjects[boxCol].length; bi++) {
                                    objectOffset = columnObjects[boxCol][bi] * FIXTURE_STRIDE;
                                    if ((objectData[objectOffset + 0] == 50 || objectData[objectOffset + 0] == 58)
                                      && checkX >= objectData[objectOffset + 1] && checkX <= objectData[objectOffset + 6]
                                      && particles[k + 2] <= objectData[objectOffset + 2]
                                      && particles[k + 2] >= objectData[objectOffset + 7]) {
                                        bounceX = particles[k + 6] > 0
                                          ? objectData[objectOffset + 1] - 1
                                          : objectData[objectOffset + 6] + 1;
                                        break;
                                    }
                                }
                            }

                            // A bounceX of -1 means nothing blocked the move.
                            if (bounceX > 0) {
                                groundY = findGroundY(bounceX, particles[k + 2], particles[k + 10], false, particles[k + 0] == 0);
                                particles[k + 1] = (short)bounceX;
                                // Moving right, this puts the right edge, not x, at bounceX.
                                if (particles[k + 6] > 0) particles[k + 1] -= particles[k + 4];
                                if (particles[k + 0] == 9) {
                                    resetParticle(k);
                                } else if (particles[k + 0] == 5 || particles[k + 0] == 6) {
                                    particles[k + 6] = (short)(-particles[k + 6]);
                                } else if (particles[k + 0] == 1) {
                                    particles[k + 0] = -1;
                                    spawnParticle(13, bounceX, particles[k + 2], true);
                                    continue;
                                } else {
                                    particles[k + 0] = -1;
                                    continue;
                                }
                            }
                        }

                        if (groundY > 0) {
                            // When groundTileType is 4 or more, landing destroys the record and spawns
                            // a hit effect at ground height.
                            if (groundTileType >= 4) {
                                particles[k + 0] = 66;
                                particles[k + 3] = 0;
                                spawnMarker(true, particles[k + 1], groundY);
                                continue;
                            } else {
                                particles[k + 2] = (short)groundY;
                                particles[k + 8] = 0;

                                if (particles[k + 0] == 9) {
                                    // interpolate x to the landing point
                                    particles[k + 1] = (short)(particles[k + 9]
                                      + (particles[k + 6] * (particles[k + 2] - particles[k + 10]) / particles[k + 7]));
                                    resetParticle(k);
                                    particles[k + 7] = -99;
                                } else if (particles[k + 0] == 5) {
                                    // bounce with half the speed, stop when slow
                                    particles[k + 7] = (short)((-particles[k + 7]) >> 1);
                                    if (particles[k + 7] >= -3) {
                                        particles[k + 7] = -99;
                                        particles[k + 6] = 0;
                                        spawnParticle(15, particles[k + 1] + 6, particles[k + 2] - 6, true);
                                        continue;
                                    }
                                } else if (particles[k + 0] == 6) {
                                    // Type 6 bounces only while inside the level. Outside it,
                                    // landing removes it.
                                    if (particles[k + 1] + 7 >= 0 && particles[k + 1] < levelWidth) {
                                        particles[k + 7] = (short)((-particles[k + 7]) >> 1);
                                        if (particles[k + 7] >= -3) {
                                            particles[k + 0] = 66;
                                            spawnObject(56, particles[k + 1], particles[k + 2]);
                                            continue;
                                        }
                                    } else {
                                        particles[k + 0] = 66;
                                    }
                                } else if (particles[k + 0] != 4) {
                                    particles[k + 0] = -1;
                                }
                            }
                        }

                        // record the position for the next tick
                        particles[k + 9] = particles[k + 1];
                        particles[k + 10] = particles[k + 2];
                    }
                }
            }

            // compact array: shift live entries left over dead rows
            if (particles[k + 0] < 0) {
                deadCount++;
            } else if (deadCount > 0) {
                // Compaction keeps live records contiguous from slot 0, which the early exits in
                // updateParticles and drawParticles rely on. Example: rows 0 and 1 dead, row 2 live
                // gives deadCount 2, so row 2 is copied to row 0 and its old slot is freed.
                System.arraycopy(particles, k, particles, k - deadCount * 14, 14);
                particles[k + 0] = -1;
            }
        }
    }

    /**
     * Turns the record into a resting type 4 with frame 119 and restarts its age, which updateParticles
     * uses to time its removal.
     */
    public static final void resetParticle(int entity) {
        particles[entity + 0] = 4;
        particles[entity + 6] = 0;
        particles[entity + 3] = 119;
        particles[entity + 8] = 0;
    }

    public static final void drawParticles() {
        clipMode = 0;
        for (int entity = 0; entity < 140; entity += 14) {
            if (particles[entity + 0] < 0) break;
            drawParticle(entity);
        }
    }

    public static final void drawParticle(int entity) {
        // A frame of 0 or less is never drawn.
        if (particles[entity + 3] <= 0) return;
        int x = particles[entity + 1] - viewLeft;
        int y = particles[entity + 2] - viewTop;
        // A nonzero clipMode shifts every record right 14 and up 16 and is passed through to the
        // draw call.
        if (clipMode != 0) { x += 14; y -= 16; }
        if (particles[entity + 0] == 11) {
            resetClip();
            graphics.setColor(0x555555);
            graphics.drawLine(x, y, x, y + 18);
        } else if (particles[entity + 13] < 0) {
            x += particles[entity + 4]; // x is entity right edge
        }
        drawPartAt(particles[entity + 3], particles[entity + 13] > 0, x, y, clipMode != 0);
    }

    public static final void animateParticle(int entity) {
        switch (particles[entity]) {
            case 9:
                // Cycles frames 115 to 118, one per tick.
                particles[entity + 3] = (short)(115 + (particles[entity + 8] % 4));
                return;
            case 10:
                if (particles[entity + 8] >= 3) { particles[entity] = 66; return; }
                particles[entity + 3] = (short)(357 + particles[entity + 8]);
                return;
            case 11:
                // After age 2, draws above 66 nudge x by up to one pixel and restart the age.
                if (particles[entity + 8] > 2 && randomInRange(1, 100) > 66) {
                    particles[entity + 1] += randomInRange(-1, 1);
                    particles[entity + 8] = 0;
                    return;
                }
                // Removed once its 18-pixel line is wholly above the view.
                if (particles[entity + 2] + 18 < viewTop) { particles[entity] = 66; return; }
                break;
            case 12:
                if (particles[entity + 8] == 2) { particles[entity + 3]++; return; }
                if (particles[entity + 8] >= 8) { particles[entity] = 66; return; }
                break;
            case 13:
                // Frames 240 to 244, two ticks each. Removed at age 9.
                particles[entity + 3] = (short)(240 + (particles[entity + 8] >> 1));
                if (particles[entity + 8] >= 9) { particles[entity] = 66; return; }
                break;
            case 14:
                particles[entity + 3] = (short)(377 + (particles[entity + 8] >> 1));
                if (particles[entity + 8] >= 8) {
                    particles[entity] = 66;
                    spawnMarker(false, (particles[entity + 1] >> 16) + 17, particles[entity + 2] >> 16);
                    return;
                }
                break;
            case 15:
                particles[entity + 3] = (short)(391 + (particles[entity + 8] >> 1));
                if (particles[entity + 8] >= 6) { particles[entity] = 66; return; }
                break;
            case 16:
                if (particles[entity + 8] >= 30) { particles[entity] = 66; }
                else if (particles[entity + 8] % 5 == 1) {
                    spawnParticle(13, particles[entity + 1] + randomInRange(0, particles[entity + 4]),
                      particles[entity + 2] - randomInRange(0, particles[entity + 5]), true);
                }
                break;
            case 17:
                if (particles[entity + 8] >= 12) { particles[entity] = 66; }
                else if (particles[entity + 8] % 3 == 1) {
                    spawnParticle(15, particles[entity + 1] + randomInRange(-6, 6),
                      particles[entity + 2] - randomInRange(0, 33), true);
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

        if (stageCleared) {
            // On exit, the camera follows sprite 0 when it is alone, otherwise sprite 1.
            if (sprites.size() == 1) {
                targetX = ((short[])sprites.elementAt(0))[1];
                targetY = ((short[])sprites.elementAt(0))[2];
                // Offset of sprite 0 from the view centre divided by 16. Example: 64 pixels right
                // of centre gives 4.
                targetDeltaX = (((short[])sprites.elementAt(0))[1] - viewLeft - 88) >> 4;
                targetFacingRight = ((short[])sprites.elementAt(0))[1] >= viewLeft + 88;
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
            targetDeltaX = playerDeltaX;
            targetDeltaY = playerDeltaY;
            targetFacingRight = facingRight;
            if (velocityX != 0) {
                // Example: velocityX 65536 with playerPosition 0 gives 7, so displayX becomes 81.
                displayX = 88 - (((velocityX + (playerPosition << 17)) * 7) >> 16);
            }
            // Having verticalInput positive and no key for more than 600 ms moves the anchor to 48
            // from the view top.
            if (verticalInput > 0 && System.currentTimeMillis() - startTime > 600L) {
                displayY = 48;
            }
        }

        // ── Horizontal ─────────────────────────────────────────────────────────────────────
        int gap = targetX - (displayX + viewLeft);
        // Facing the same way as the gap, the camera moves with the target's speed plus up to 3.
        // Otherwise it eases back by at most 2.
        if (targetFacingRight) {
            if (gap > 0) {
                if (targetDeltaX > 0) {
                    viewLeft += Math.min(targetDeltaX, gap);
                }
                // The gap is recomputed after the first move, so the camera never overshoots the
                // anchor.
                viewLeft += Math.min(3, targetX - (displayX + viewLeft));
            } else {
                viewLeft -= Math.min(2, -gap);
            }
        } else {
            if (gap < 0) {
                if (targetDeltaX < 0) {
                    viewLeft -= Math.min(-targetDeltaX, -gap);
                }
                viewLeft -= Math.min(3, (displayX + viewLeft) - targetX);
            } else {
                viewLeft += Math.min(2, gap);
            }
        }

        if (viewLeft > maxViewLeft) { viewLeft = maxViewLeft; }
        else if (viewLeft < 0)     { viewLeft = 0; }

        // ── Vertical ─────────────────────────────────────────────────────────────────────────
        // In states 2 and 9, no vertical follow while the target moves vertically
        // and is still inside the band from 49 to 171 below the view top.
        if (targetDeltaY != 0 && (playerState == 2 || playerState == 9)
            && targetY - viewTop <= 171 && targetY - viewTop >= 49) {
            return;
        }

        // gap is reused for the vertical direction.
        gap = targetY - (displayY + viewTop);
        if (gap <= 0) {
            if (gap < 0) {
                if (targetDeltaY < 0) {
                    viewTop += targetDeltaY;
                } else {
                    viewTop -= Math.min(3, -gap);
                }
                if (viewTop < 0) viewTop = 0;
            }
        } else {
            if (targetDeltaY > 0) {
                viewTop += targetDeltaY;
            } else {
                // The second bound is at least 16 here, so the step is at most 3.
                viewTop += Math.min(Math.min(3, gap), 16 - targetDeltaY);
            }
            if (viewTop > maxViewTop) viewTop = maxViewTop;
        }
    }


	private static final String PROG_STORAGE = "SaG";

	/** Scans down column x from startY for the first solid tile; returns its surface y or -1. */
	public static final int findGroundY(int x, int limitY, int startY, boolean updatePos, boolean skipLedge) {
		// Clamps the scan to the map's last pixel row (mapRows rows of 16 px), then ORs 0x0f to
		// reach the bottom of that tile row. For example, 37 becomes 47.
		int y = Math.min(limitY, (mapRows << 4) - 1) | 0x000f;
		// Checks one tile row per step and stops at the first solid tile. Columns outside
		// 0..levelWidth-1 count as empty.
		for (int i = startY; i <= y; i += 16) {
			if (x < 0 || x >= levelWidth) {
				groundTileType = 0;
			} else {
				groundTileType = getTile(x, i);
			}
			if (groundTileType > 0) {
				// Clears the low 4 bits to get the tile's top edge. For example, 53 becomes 48.
				int groundY = i & 0xfffffff0;
				switch (groundTileType) {
					case 1:
						if (skipLedge) {
							continue;
						}
						groundY += ledgeOffset;
						break;
					case 3:
						break;
					case 2:
						groundY += 8;
						// Raising both bounds to this surface keeps the range check below from
						// rejecting a tile-2 landing.
						if (updatePos && standingTileType >= 4) {
							startY = groundY;
							limitY = groundY;
						}
						break;
					default:
						groundY += 8;
						if (updatePos && playerState != 29) {
							waterSurfaceY = groundY;
							// slopes: surface height depends on the position inside the tile
							if (groundTileType == 4) {
								// x is non-negative here because out-of-range columns were treated
								// as empty. Slope 4 runs from top+15 at x%16=0 up to top+8 at
								// x%16=15, and slope 5 is the mirror image.
								groundY += (8 - ((x % 16) >> 1)) - 1;
								// With velocityY 0 the limit stretches down to the slope
								// surface, so the check below still accepts it.
								if (velocityY == 0 && limitY < groundY) {
									limitY = groundY;
								}
							} else if (groundTileType == 5) {
								groundY += (x % 16) >> 1;
								if (velocityY == 0 && limitY < groundY) {
									limitY = groundY;
								}
							}
						}
						break;
				}
				// Returns -1 for a surface above startY on a non-slope tile or below limitY.
				// Negative surfaces are never rejected.
				if (groundY >= 0 && (groundY < startY && groundTileType < 4 || groundY > limitY)) {
					return -1;
				}
				return groundY;
			}
		}
		return -1;
	}

    public static final void resolveHorizontal() {
        int y;
        int checkX;
        int checkY = playerY - 30 + 1;
        int dir = (playerX >= lastPlayerX) ? 1 : -1;
        checkX = playerX + dir * 6;
        for (y = playerY - 1; y > checkY; y -= 16) {
            int t = getTile(checkX, y);
            // && binds tighter than ||, so tile 3 always blocks while tile 2 blocks only when y
            // lies in the lower half of its tile row. For example, y=60 gives 48+8=56, and 60>56
            // blocks.
            if ((t == 3) || (t == 2) && (y > (y & 0xfffffff0) + 8)) {
                // Pushes playerX 7 px clear of the blocking tile: the tile's left edge minus 7 when
                // moving right, or its right edge (left+16) plus 7 when moving left.
                playerX = checkX & 0xfffffff0;
                if (dir > 0) {
                    playerX -= 7;
                } else {
                    playerX = playerX + 23;
                }
                if (velocityY == 0) {
                    velocityX = 0;
                    horizontalInput = 0;
                }
                return;
            }
        }

        // If nothing blocks ahead, this probes 6 px behind on the bottom row only, for tile 3
        // only, and pushes the opposite way.
        if (getTile(checkX = playerX - dir * 6, playerY - 1) == 3) {
            playerX = checkX & 0xfffffff0;
            if (dir > 0) {
                playerX += 23;
            } else {
                playerX -= 7;
            }
            if (velocityY == 0) {
                velocityX = 0;
                horizontalInput = 0;
            }
        }
    }

    public static final void drawScorePopups() {
        // Popups occupy balloonsAndPopups[96..116] as three 7-short records: [0] points (negative means
        // free), [1] x, [2] y, [3] width, [4] age, [5] tens digit, [6] ones digit. Live records
        // stay packed at the front, so the first free one ends the list.
        for (int i = 96; i < 117; i += 7) {
            if (balloonsAndPopups[i] < 0) {
                break;
            }
            if (!paused) {
                balloonsAndPopups[i + 4]++;
                balloonsAndPopups[i + 2] -= 2;
            }
            // A popup expires after 20 aged frames. Later records shift down one slot, and i -= 7
            // makes the loop re-examine the same index, which now holds the next record. At i=96
            // this moves 14 shorts (records two and three).
            if (balloonsAndPopups[i + 4] > 20) {
				if (i < 110) {
					System.arraycopy(balloonsAndPopups, i + 7, balloonsAndPopups, i, 21 - (i - 96) - 7);
					balloonsAndPopups[110] = -1;
				}
				i -= 7;
			} else {

                int x = balloonsAndPopups[i + 1] - viewLeft;
                if (balloonsAndPopups[i + 5] > 0) {
                    drawClippedPart(446 + balloonsAndPopups[i + 5], true,
                            x, balloonsAndPopups[i + 2] - viewTop - 11);
                    x += pieceWidths[446 + balloonsAndPopups[i + 5]] + 1;
                }
                drawClippedPart(446 + balloonsAndPopups[i + 6], true,
                        x, balloonsAndPopups[i + 2] - viewTop - 11);
            }
        }
    }

	public static final void addScorePopup(int points, int type, int index) {
		int i = 96;
		while (i < 117) {
			if (balloonsAndPopups[i + 0] < 0) {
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
				balloonsAndPopups[i + 1] = (short) ((objectData[index + 1] + (objectData[index + 3] >> 1)));
				// Records with [4] >= 117 use a fixed 101 px rise instead of half their height.
				if (objectData[index + 4] >= 117) {
					balloonsAndPopups[i + 2] = (short) ((objectData[index + 2] - 101));
				} else {
					balloonsAndPopups[i + 2] = (short) ((objectData[index + 2] - (objectData[index + 4] >> 1)));
				}
				break;
			case 1:
				balloonsAndPopups[i + 1] = (short) ((particles[index + 1] + (particles[index + 4] >> 1)));
				balloonsAndPopups[i + 2] = (short) ((particles[index + 2] - (particles[index + 5] >> 1)));
				break;
			default:
				balloonsAndPopups[i + 1] = (short) ((currentEntity[1] + currentEntity[3]));
				balloonsAndPopups[i + 2] = (short) ((currentEntity[2] - (currentEntity[4] >> 1)));
				break;
		}
		totalScore += points;
		// Shows two digits only. For example, 25 splits into tens 2 and ones 5.
		balloonsAndPopups[i + 5] = (short) (points / 10);
		balloonsAndPopups[i + 6] = (short) (points % 10);
		// Width is the ones glyph plus, when tens is nonzero, the tens glyph and a 1 px gap. Half
		// of it is taken off x so the number centers on the anchor.
		balloonsAndPopups[i + 3] = pieceWidths[446 + balloonsAndPopups[i + 6]];
		if (balloonsAndPopups[i + 5] > 0) {
			balloonsAndPopups[i + 3] += pieceWidths[446 + balloonsAndPopups[i + 5]] + 1;
		}
		balloonsAndPopups[i + 1] -= balloonsAndPopups[i + 3] >> 1;
		// The points field is written last because a non-negative value is what marks this slot as
		// taken.
		balloonsAndPopups[i + 0] = (short) points;
		balloonsAndPopups[i + 4] = 0;

	}

    public static final void updateScoreHud() {
        // Searches forward through the 5 slots, wrapping after 4 via i=-1, for one with a positive
        // count. If the search comes back round to selectedSlot, that slot is kept. The nextSlotRequested
        // flag is cleared either way.
        if (nextSlotRequested || itemCounts[selectedSlot] <= 0) {
            int i = selectedSlot;
            while (true) {
                if (++i != selectedSlot) {
                    if (i >= 5) {
                        i = -1;
                        continue;
                    }
                    if (itemCounts[i] <= 0) {
                        continue;
                    }
                    selectedSlot = i;
                }
                nextSlotRequested = false;
                break;
            }
        }
        if (!paused) {
            // endingTimer: 0 means playing, positive counts up to stage success (state 11 at 25),
            // negative counts down to failure (state 12 at -25). The -1 frame is where one life is
            // taken.
            if (endingTimer == 0) {
                // timeMeter drains one per unpaused frame. Reaching 0 starts failure with message
                // 32.
                timeMeter--;
                if (timeMeter <= 0 && endingTimer >= 0) {
                    cardTextId = 32;
                    endingTimer = -1;
                } else {
                    // Each stage has its own goal. goalsLeft is the remaining count
                    // from the goalCounters counters, and reaching 0 starts success. Some stages
                    // fail when another counter passes a limit, stage 2 succeeds by position, and
                    // stage 14 never drains below 2.
                    switch (stage) {
                        case 0:
                            goalsLeft = 10 - (goalCounters[1] + goalCounters[5]);
                            if (goalsLeft <= 0) {
                                endingTimer++;
                            }
                            break;
                        case 1:
                            goalsLeft = 10 - goalCounters[3];
                            if (goalsLeft <= 0) {
                                endingTimer++;
                            } else {
                                if (goalCounters[4] > 2) {
                                    endingTimer--;
                                }
                            }
                            break;
                        case 2:
                            if (playerState == 0 && standingTileType == 2 && playerX + 30 >= levelWidth) {
                                velocityX = 0;
                                endingTimer++;
                            }
                            break;
                        case 3:
                            goalsLeft = 9 - goalCounters[2];
                            if (goalsLeft <= 0) {
                                endingTimer++;
                            } else {
                                if (goalCounters[1] > 1) {
                                    endingTimer--;
                                }
                            }
                            break;
                        case 4:
                            goalsLeft = 15 - goalCounters[0];
                            if (goalsLeft <= 0) {
                                endingTimer++;
                            }
                            break;
                        case 5:
                            goalsLeft = 7 - goalCounters[5];
                            if (goalsLeft <= 0) {
                                endingTimer++;
                            }
                            break;
                        case 6:
                            goalsLeft = 13 - goalCounters[4];
                            if (goalsLeft <= 0) {
                                endingTimer++;
                            } else {
                                if (goalCounters[3] > 0) {
                                    endingTimer--;
                                }
                            }
                            break;
                        case 7:
                            goalsLeft = 21 - goalCounters[0];
                            if (goalsLeft <= 0) {
                                endingTimer++;
                            }
                            break;
                        case 8:
                            goalsLeft = 7 - goalCounters[8];
                            if (goalsLeft <= 0) {
                                endingTimer++;
                            }
                            break;
                        case 9:
                            if (goalCounters[7] >= 1) {
                                endingTimer--;
                            } else {
                                goalsLeft = 15 - goalCounters[6];
                                if (goalsLeft <= 0) {
                                    endingTimer++;
                                }
                            }
                            break;
                        case 10:
                            goalsLeft = 15 - goalCounters[5];
                            if (goalsLeft <= 0) {
                                endingTimer++;
                            }
                            break;
                        case 11:
                            goalsLeft = 16 - goalCounters[3];
                            if (goalsLeft <= 0) {
                                endingTimer++;
                            }
                            break;
                        case 12:
                            goalsLeft = 5 - goalCounters[4];
                            if (goalCounters[6] >= 1) {
                                endingTimer--;
                            } else {
                                if (goalsLeft <= 0) {
                                    endingTimer++;
                                }
                            }
                            break;
                        case 13:
                            goalsLeft = 10 - goalCounters[8];
                            if (goalsLeft <= 0) {
                                endingTimer++;
                            }
                            break;
                        case 14:
                            if (timeMeter < 2) {
                                timeMeter = 2;
                            }
                            break;
                    }
                    // Failure caused by a stage rule shows message 34 rather than the timeout
                    // message 32.
                    if (endingTimer < 0) {
                        cardTextId = 34;
                    }
                }
            } else if (endingTimer > 0) {
                if (endingTimer >= 25) {
                    setPhase(11);
                }
                endingTimer++;
            } else {
                if (endingTimer == -1) {
                    lives--;
                } else {
                    if (endingTimer <= -25) {
                        setPhase(12);
                    }
                }
                endingTimer--;
            }
        }
        drawPartAt(384, true, 2, 3, false);
        drawClippedPart(444, true, 43, 14);
        drawClippedPart(434 + lives, true, 52, 12);
        for (int i = 0; i < 7; i++) {
            // Seven pips, one per 15 meter points: pip i is lit when health > 15*i, so 46
            // lights four. Pip positions are x,y byte pairs in gameData.
            if (health > i * 15) {
                drawClippedPart(445, true, gameData[0 + (i << 1)],
                        gameData[0 + (i << 1) + 1]);
            }
        }
        int x = 31;
        if (!stageCleared && endingTimer >= 0) {
            if (endingTimer == 0) {
                if (itemCounts[selectedSlot] > 0) {
                    drawPartAt(332 + selectedSlot, true, 19, 218, false);
                    drawClippedPart(444, true, 22, 208);
                    toDigits(itemCounts[selectedSlot]);
                    for (int i = charStart; i < charEnd; i++) {
                        drawClippedPart(434 + digits[i], true, x, 205);
                        x += 9;
                    }
                }
                // While paused, this icon blinks, visible during the second half of each
                // wall-clock second.
                if (!paused || System.currentTimeMillis() % 1000L >= 500L) {
                    drawClippedPart(427, true, 163, 203);
                }
                if (goalsLeft > 0) {
                    clipMode = 0;
                    drawClippedPart(456, true, 90, 203);
                    toDigits(goalsLeft);
                    // Centres the digits near x=100: 4 px left per digit against a 9 px advance.
                    int timerX = 100 - 4 * (charEnd - charStart);
                    for (int k = charStart; k < charEnd; k++) {
                        drawClippedPart(434 + digits[k], true, timerX, 205);
                        timerX += 9;
                    }
                }
            }
            resetClip();
            graphics.setColor(3576252);
            // Bar height rounds up, ceil(11*fill/max). Fill 1 of 100 gives (11+99)/100 = 1 px, so
            // any remaining fill stays visible. timeMeterMax must be nonzero.
            int barHeight = (11 * timeMeter + timeMeterMax - 1) / timeMeterMax;
            graphics.fillRect(85, 7 + (11 - barHeight), 11, barHeight);
            graphics.setColor(12346934);
            graphics.fillRect(85, 7, 11, 11 - barHeight);
            drawClippedPart(458, true, 82, 3);
        }
        if (!paused) {
            if (endingTimer > 0) {
                // On success, leftover timeMeter becomes bonus: fill/50 at level 0, fill/30 at
                // level 1. The shown score then jumps to the total.
                totalScore += timeMeter / (50 - difficulty * 2 * 10);
                timeMeter = 0;
                score = totalScore;
                scoreRollPhase = 0;
            } else {
                // score counts up toward totalScore by 1 every third frame. scoreRollPhase (1
                // or 2) is the roll phase used to offset the digits below.
                if (scoreRollPhase > 0) {
                    scoreRollPhase++;
                    if (scoreRollPhase >= 3) {
                        scoreRollPhase = 0;
                        score++;
                    }
                } else if (totalScore > score && scoreRollPhase == 0) {
                    scoreRollPhase++;
                }
            }
        }
        toDigits(score);
        int scoreX = 156 - (charEnd - charStart) * 4;
        // clipMode -1 clips drawing to clipRect, with [0],[2] as the horizontal bounds and
        // [1],[3] as the vertical ones. Here that is the score row, so rolling digits are cut off
        // above and below.
        clipMode = -1;
        clipRect[0] = 0;
        clipRect[2] = 176;
        clipRect[1] = 5;
        clipRect[3] = 16;
        for (int i = charStart; i < charEnd; i++) {
            int j = 434 + digits[i];
            // rolling digit animation while the displayed score counts up
            if (scoreRollPhase > 0 && (i + 1 == charEnd || digits[i + 1] == 9)) {
                drawClippedPart(j, true, scoreX, 5 - scoreRollPhase * 4);
                if (digits[i] < 9) {
                    j++;
                } else {
                    j -= 9;
                }
                drawClippedPart(j, true, scoreX, 17 - scoreRollPhase * 4);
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
            if (markers[i + 0] < 0) {
                markers[i + 3] = 0;
                markers[i + 1] = (short) (x - 18);
                markers[i + 2] = (short) (y + 6);
                markers[i + 4] = -1;
                markers[i + 5] = -1;
                // Only one side gets a clip. With a tile below 4 on the left, the clip is that
                // tile's right edge; for example, x=40 gives 32. Otherwise a tile below 4 on the
                // right gives its left edge minus 1; for example, x=40 gives 47.
                if (getTile(x - 16, y) < 4) {
                    markers[i + 4] = (short) ((x - 16 & 0xfffffff0) + 16);
                } else {
                    if (getTile(x + 16, y) < 4) {
                        markers[i + 5] = (short) ((x + 16 & 0xfffffff0) - 1);
                    }
                }
                if (type) {
                    markers[i + 0] = 368;
                } else {
                    markers[i + 0] = 370;
                }
                break;
            }
        }
    }

    public static final void drawMarkers() {

        clipRect[1] = 0;
        clipRect[3] = 220;
        int i, j = 0;
        for (i = 0; i < 30; i += 6) {
            if (markers[i + 0] < 0) {
                break;
            }
            if (markers[i + 3] >= 8) {
                markers[i + 0] = -1;
            } else {
                // clip the marker against the wall stored in slot 4 (left) or 5 (right)
                if (markers[i + 4] >= 0) {
                    clipRect[0] = (short) (markers[i + 4] - viewLeft);
                    clipRect[2] = 176;
                    clipMode = -1;
                } else {
                    if (markers[i + 5] >= 0) {
                        clipRect[0] = 0;
                        clipRect[2] = (short) (markers[i + 5] - viewLeft);
                        clipMode = -1;
                    } else {
                        clipMode = 0;
                    }
                }
                // Each marker lives 8 frames, and the frame drawn is base + age/2, so each image
                // shows for two frames.
                drawPartAt(markers[i + 0] + (markers[i + 3] >> 1), true,
                        markers[i + 1] - viewLeft, markers[i + 2] - viewTop, false);
                markers[i + 3]++;
            }
            // j counts freed records so far, and each live record moves down j slots. This keeps
            // the list packed, which the early break above relies on.
            if (markers[i + 0] < 0) {
                j++;
            } else {
                if (j > 0) {
                    System.arraycopy(markers, i, markers, i - j * 6, 6);
                    markers[i + 0] = -1;
                }
            }
        }
        clipMode = 0;
    }

    public static final void addMeter(int delta) {
        // Ignored once the stage is ending. The result is clamped to 0..100.
        if (endingTimer != 0) {
            return;
        }
        health += delta;
        if (delta >= 0) {
            if (health > 100) {
                health = 100;
            }
        } else {
            if (health < 0) {
                health = 0;
            }
        }
    }

    public static final void startNewGame() {
        deleteRecordStore(PROG_STORAGE);
        hasSavedGame = false;
        arcadeMode = false;
        catchGamePending = false;
        extraLifeTaken = false;
        reloadTileset = true;
        reloadTileTable = true;
        unloadLevel();
        totalScore = 0;
        lives = 3;
        stage = 0;
    }

    public static final void runStateMachine() {
        switch (phase) {
            case 10:
                // catchGamePending decides between a full game init and a stage init. It is cleared
                // before either runs.
                arcadeMode = catchGamePending;
                catchGamePending = false;
                lineOffsets = null;
                loadLevel();
                if (arcadeMode) {
                    initGame();
                } else {
                    initLevel();
                }
                phase = 0;
                cardTextId = 0;
                break;
            case 11:
                // Confirm only counts when no save or load countdown is pending (saveCountdown 0).
                if (saveCountdown == 0 && pendingKey == 884) {
                    // Past the last stage, lives are zeroed so state 17 goes on to the score
                    // screen.
                    if (stage > 14) {
                        if (bestScore < 0) {
                            bestScore = 0;
                        }
                        lives = 0;
                        phase = 17;
                    } else {
                        phase = 16;
                    }
                }
                if (stage >= 14) {
                    stageCleared = false;
                    drawMenuScreen(416, 0, 425);
                    break;
                }
                drawMenuScreen(417, 0, 425);
                break;
            case 12:
                arcadeMode = false;
                if (saveCountdown == 0 && pendingKey == 884) {
                    catchGamePending = false;
                    phase = 17;
                }
                if (lives > 0) {
                    drawMenuScreen(415, 0, 425);
                    break;
                }
                drawMenuScreen(414, 0, 425);
                break;
            case 13:
                MainMidlet.leaveGame();
                nextState = 5;
                menuCursor = 0;
                break;
            case 14:
                if (saveCountdown == 0) {
                    if (pendingKey == 883) {
                        phase = 10;
                    } else {
                        if (pendingKey == 884) {
                            frameCounter = 0;
                            paused = true;
                            phase = 13;
                        }
                    }
                }
                drawMenuScreen(413, 412, 411);
                break;
            case 16:
                reloadTileset = true;
                if (stage == 0 || stage == 5 || stage == 10 || stage == 14) {
                    reloadTileTable = true;
                }
                unloadLevel();
                setPhase(14);
                break;
            case 17:
                unloadLevel();
                if (lives > 0) {
                    setPhase(14);
                } else {
                    deleteRecordStore(PROG_STORAGE);
                    findHighScoreRank();
                    // A non-negative newRank after findHighScoreRank sends the game to screen 17
                    // instead of leaving.
                    if (newRank >= 0) {
                        nextState = 17;
                    } else {
                        phase = 13;
                    }
                }
                break;
        }
        // Clearing the input each frame makes one key press act only once.
        pendingKey = 0;
    }

    public static final void setPhase(int newPhase) {
        if (newPhase == 14) {
            if (catchGamePending) {
                cardTextId = 25;
            } else {
                cardTextId = 10 + stage;
            }
        } else {
            if (newPhase == 11) {
                extraLifeTaken = false;
                // Clearing a stage advances stage and queues a save. Past stage 14 it instead
                // queues a record-store reopen and message 31.
                stage++;
                if (stage > 14) {
                    saveCountdown = -1;
                    cardTextId = 31;
                } else {
                    saveCountdown = 1;
                    cardTextId = 30;
                }
            } else {
                if (stage > 0) {
                    if (lives > 0) {
                        saveCountdown = 1;
                    } else {
                        saveCountdown = -1;
                    }
                }
            }
        }
        if (cardTextId > 0) {
            layoutMessage(cardTextId);
        }

        phase = newPhase;
        pendingKey = 0;
        needsRedraw = true;
    }

    public static final void drawMenuScreen(int titleFrame, int leftFrame, int rightFrame) {
        int i, lineY;
        clipMode = 0;
        drawBackground();
        drawTitle(titleFrame);
        drawArrows(leftFrame, rightFrame, 217);
        // Starts the text block at y 110 minus the half-height that layoutMessage stored in the icon
        // line's first byte. Lines are 17 px apart.
        lineY = 110 - wrappedText[lineOffsets[lineCount - 1] + 0];
        for (i = 0; i < lineCount - 1; i++) {
            drawText(wrappedText, lineOffsets[i], lineOffsets[i + 1],
                    88, lineY, 1, 0);
            lineY += 17;
        }
        if (lineOffsets[lineCount] - lineOffsets[lineCount - 1] > 1) {
            lineY += wrappedText[lineOffsets[lineCount - 1] + 1];
            for (i = lineOffsets[lineCount - 1] + 2; i < lineOffsets[lineCount];
                    i += 2) {
                drawPartAt(wrappedText[i + 0], true,
                        88 + wrappedText[i + 1], lineY, false);
            }
        }
        needsRedraw = false;
        // A positive saveCountdown counts 1→2 over menu frames and saves on the second, after the screen
        // has been drawn. A negative one counts down to -2 and then reopens the record store.
        if (saveCountdown > 0) {
            if (saveCountdown == 2) {
                saveGame();
                saveCountdown = 0;
            } else {
                saveCountdown++;
            }
        } else if (saveCountdown < 0) {
            if (saveCountdown == -2) {
                deleteRecordStore(PROG_STORAGE);
                saveCountdown = 0;
            } else {
                saveCountdown--;
            }
        }
        pendingKey = 0;
    }

    /**
     * Rewrites the icon line of wrappedText in place: each (tens, ones) pair becomes a part id and
     * an x offset. The result can only be built once per loaded text, and every value must fit in
     * a signed byte.
     */
    public static final void layoutMessage(int n) {
        wrapText(n, 172);
        int i, j, blockHeight, totalWidth, iconHeight, iconX;
        blockHeight = 17 * (lineCount - 1);
        if (lineOffsets[lineCount] - lineOffsets[lineCount - 1] > 1) {
            iconHeight = 0;
            totalWidth = 0;
            for (i = lineOffsets[lineCount - 1] + 2; i < lineOffsets[lineCount]; i += 2) {
                wrappedText[i + 0] = (byte) (10 * wrappedText[i + 0] +
                        wrappedText[i + 1]);
                n = 0;
                for (j = frameStarts[wrappedText[i + 0]]; j < frameStarts[wrappedText[i + 0] + 1]; j++) {
                    int rightEdge = partX[j] + pieceWidths[partPieces[j]];
                    // An icon's width is the furthest right edge among its pieces, plus a 5 px
                    // gap. iconHeight tracks the tallest upward extent.
                    if (rightEdge > n) {
                        n = rightEdge;
                    }
                    if (-partY[j] > iconHeight) {
                        iconHeight = -partY[j];
                    }
                }
                n += 5;
                wrappedText[i + 1] = (byte) n;
                totalWidth += n;
            }
            totalWidth -= 5;
            wrappedText[lineOffsets[lineCount - 1] + 1] = (byte) iconHeight;
            blockHeight += iconHeight;
            // Turns the widths into offsets centred on 0. For example, widths 25 and 35 make totalWidth=55,
            // so the offsets are -27 and -2.
            iconX = -totalWidth / 2;
            for (i = lineOffsets[lineCount - 1] + 2; i < lineOffsets[lineCount];
                    i += 2) {
                n = wrappedText[i + 1];
                wrappedText[i + 1] = (byte) iconX;
                iconX += n;
            }
        }
        // Stores half the block height (17 px per text line plus iconHeight) for vertical centring.
        wrappedText[lineOffsets[lineCount - 1] + 0] = (byte) (blockHeight / 2);
    }



	public static final void loadLevel()
	{
		try
		{
			byte tileset = 0;
			DataInputStream dataInputStream = openResource("l");
			byte levelCount;
			levelCount = dataInputStream.readByte();
			for (int i = 0; i < levelCount; i++)
			{
				short size = dataInputStream.readShort();
				// Bonus mode always takes the last entry; otherwise the entry at index level.
				// Every entry is read or skipped by its size so the tile tables that follow start
				// at the right place.
				if ((arcadeMode && i == levelCount - 1) || (!arcadeMode && i == stage))
				{
					tileset = dataInputStream.readByte();
					if (arcadeMode)
					{
						layout = readShorts(dataInputStream, 29);
						continue;
					}
					ledgeOffset = dataInputStream.readByte();
					mapColumns = dataInputStream.readShort();
					mapRows = dataInputStream.readShort();
					tileMap = readBytes(dataInputStream, mapColumns * mapRows);
					columnCount = dataInputStream.readByte();
					columnObjects = new byte[columnCount][];
					playerX = dataInputStream.readShort();
					playerY = dataInputStream.readShort();
					for (int j = 0; j < columnObjects.length; j++)
					{
						columnObjects[j] = new byte[dataInputStream.readByte()];
						dataInputStream.readFully(columnObjects[j]);
					}

					columnMapObjectStarts = new byte[columnObjects.length + 1];
					// Slot 0 stays 0, so group g spans columnMapObjectStarts[g] to columnMapObjectStarts[g + 1]; the
					// last offset is the length of columnMapObjects.
					dataInputStream.readFully(columnMapObjectStarts, 1, columnMapObjectStarts.length - 1);
					columnMapObjects = new byte[columnMapObjectStarts[columnMapObjectStarts.length - 1]];
					dataInputStream.readFully(columnMapObjects);
					byte itemCount = dataInputStream.readByte();
					// ten shorts per item; the first seven slots stay empty
					objectData = new short[(itemCount + 7) * FIXTURE_STRIDE];
					// Type -1 marks the seven reserved slots as unused.
					for (int j = 0; j < 7 * FIXTURE_STRIDE; j += FIXTURE_STRIDE)
					{
						objectData[j + 0] = -1;
					}

					for (int j = 7 * FIXTURE_STRIDE; j < objectData.length; j += FIXTURE_STRIDE)
					{
						objectData[j + 0] = dataInputStream.readByte();
						objectData[j + 1] = dataInputStream.readShort();
						objectData[j + 2] = dataInputStream.readShort();
						if (objectData[j + 0] < 60)
						{
							// A type 29 item whose special item is already taken keeps fields 3 to
							// 7 at 0.
							if (objectData[j + 0] == 29 && extraLifeTaken)
							{
								continue;
							}
							// Templates for item types 16 and up start at byte 120, three bytes
							// each; type 20 uses bytes 133 and 134.
							objectData[j + 3] = gameData[120 + (3 * (objectData[j + 0] - 16)) + 1];
							objectData[j + 4] = gameData[120 + (3 * (objectData[j + 0] - 16)) + 2];
							objectData[j + 5] = lookupCode(objectData[j + 0]);
						}

						// Types 60 and above skip the template lookup, so fields 3 and 4 are 0 and
						// fields 6 and 7 equal the position.
						objectData[j + 6] = (short) (objectData[j + 1] + objectData[j + 3]);
						objectData[j + 7] = (short) (objectData[j + 2] - objectData[j + 4]);
					}

					byte objectCount = dataInputStream.readByte();
					// eight shorts per map object
					mapObjects = new short[objectCount * 8];
					for (int k = 0; k < mapObjects.length; k += 8)
					{
						mapObjects[k + 0] = dataInputStream.readByte();
						mapObjects[k + 1] = dataInputStream.readShort();
						mapObjects[k + 2] = dataInputStream.readShort();
						for (int l = 0; l < 2; l++)
						{
							mapObjects[k + 5 + l] = dataInputStream.readByte();
						}

						// Object templates start at byte 252, six bytes each; field 7 is never set
						// here.
						mapObjects[k + 3] = (short) (gameData[(21 * 12) + (6 * mapObjects[k + 0]) + 0] << 1);
						mapObjects[k + 4] = gameData[(21 * 12) + (6 * mapObjects[k + 0]) + 1];
						if (mapObjects[k + 0] == 4)
						{
							mapObjects[k + 6] = nextRandom(mapObjects[k + 6]);
							// Object type 4 keeps its converted parameter in the low byte and a
							// random value in the high byte.
							mapObjects[k + 6] += (randomInRange(1, 2) << 8);
						}
					}

				}
				else
				{
					dataInputStream.skip(size);
				}
			}

			if (reloadTileset)
			{
				if (reloadTileTable)
				{
					// The tile tables follow the level entries in the same resource, so this read
					// only works after the loop above.
					byte tableCount = dataInputStream.readByte();
					for (int i = 0; i < tableCount; i++)
					{
						short size = dataInputStream.readShort();
						if (i == tileset)
						{
							tileCount = dataInputStream.readByte();
							// Two tile counts mark where the third block of tileCoords begins.
							tileTypeOffset = (short) (tileCount << 1);
							tileCoords = readShorts(dataInputStream, tileCount * 3);
						}
						else
						{
							dataInputStream.skip(size);
						}
					}

					reloadTileTable = false;
				}
				dataInputStream.close();
				DataInputStream imageStream = openResource("f");
				int imageOffsets[] = readIntArray(imageStream);
				// Skip to where this tileset's image starts; the image ends at the next offset.
				imageStream.skip(imageOffsets[tileset]);
				tilesetImage = readImage(imageStream, imageOffsets[tileset], imageOffsets[tileset + 1]);
				imageStream.close();
				reloadTileset = false;
			}
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}


	/**
	 * Types 59 and up map to 0, types 16 to 40 map to 1 to 25, and the rest map to 1000 plus a
	 * template byte.
	 */
	public static final short lookupCode(int type)
	{
		if (type >= 59)
		{
			return 0;
		}
		type -= 16;
		if (type <= 24)
		{
			return ((short) (1 + type));
		}
		return ((short) (1000 + gameData[120 + (3 * type) + 0]));
	}


	public static final void unloadLevel()
	{
		itemCounts = null;
		columnObjects = null;
		particles = null;
		markers = null;
		objectData = null;
		overlapList = null;
		balloonsAndPopups = null;
		goalCounters = null;
		tileMap = null;
		mapObjects = null;
		sprites = null;
		columnMapObjectStarts = null;
		columnMapObjects = null;
		// Tile graphics are freed only when the next level needs another set, matching loadLevel.
		if (reloadTileset)
		{
			tilesetImage = null;
			if (reloadTileTable)
			{
				tileCoords = null;
			}

		}
		System.gc();
	}


	public static final void loadImages(int i)
	{
		DataInputStream dataInputStream;
		if (i == 0)
		{
			dataInputStream = openResource("p0");
		}
		else
		{
			dataInputStream = openResource("p1");
		}
		try
		{
			int imageOffsets[] = readIntArray(dataInputStream);
			byte imageIds[];
			if (i == 0)
			{
				imageIds = new byte[dataInputStream.readByte()];
				dataInputStream.readFully(imageIds);
			}
			else
			{
				// Only one of the five lists is read and it is then discarded; images 4 to 11 are
				// always loaded for this set.
				for (int j = 0; j < 5; j++)
				{
					if (i - 1 == j)
					{
						dataInputStream.readFully(new byte[dataInputStream.readByte()]);
						continue;
					}
					dataInputStream.skip(dataInputStream.readByte());
				}

				imageIds = new byte[8];
				for (int k = 0; k < 8; k++)
				{
					imageIds[k] = (byte) (k + 4);
				}

				// Indices in imageIds are taken relative to i, so 4 makes image 4 the first.
				i = 4;
			}
			int nextImage = 0;
			for (int n = 0; n < imageIds.length; n++)
			{
				// Skips only the gap from the end of the last image read, so the indices in imageIds
				// must be ascending.
				dataInputStream.skip(imageOffsets[(imageIds[n] - i + 1)] - imageOffsets[nextImage + 1]);
				nextImage = imageIds[n] - i;
				images[nextImage + i] = readImage(dataInputStream, imageOffsets[nextImage + 1], imageOffsets[nextImage + 1 + 1]);
				instance.repaintNow();
				nextImage++;
			}

			dataInputStream.close();
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}


	public static final boolean recordStoreExists(String name)
	{
		closeRecordStore();
		try
		{
			recordStore = RecordStore.openRecordStore(name, false);
			// Reading record 1 checks that the store holds a record, not just that it exists.
			recordStore.getRecord(1);
			closeRecordStore();
			return true;
		}
		catch (Exception exception)
		{
			return false;
		}
	}


	public static final void deleteRecordStore(String name)
	{
		closeRecordStore();
		try
		{
			RecordStore.deleteRecordStore(name);
		}
		catch (Exception exception)
		{
		}
	}


	public static final void closeRecordStore()
	{
		try
		{
			// With no store open, the exception is swallowed, so this can be called at any time.
			recordStore.closeRecordStore();
			recordStore = null;
		}
		catch (Exception exception)
		{
		}
	}


	public static final void saveHighScores()
	{
		// Deleting first makes the new record record 1, the only one the loader reads.
		deleteRecordStore("SaH");
		try
		{
			recordStore = RecordStore.openRecordStore("SaH", true);
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(byteStream);
			dataOutputStream.writeInt(bestScore);
			dataOutputStream.write(highScoreNames);
			for (int i = 0; i < 12; i++)
			{
				dataOutputStream.writeShort(highScores[i]);
			}

			byte recordBytes[] = byteStream.toByteArray();
			recordStore.addRecord(recordBytes, 0, recordBytes.length);
			recordStore.closeRecordStore();
		}
		catch (Exception exception)
		{
		}
	}


	public static final void loadHighScores()
	{
		// Allocated before opening the store, so empty scores exist when nothing is saved.
		highScoreNames = new byte[12 * 11];
		highScores = new short[12];
		closeRecordStore();
		try
		{
			recordStore = RecordStore.openRecordStore("SaH", false);
			DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
			bestScore = dataInputStream.readInt();
			dataInputStream.read(highScoreNames);
			for (int i = 0; i < 12; i++)
			{
				highScores[i] = dataInputStream.readShort();
			}

			recordStore.closeRecordStore();
			recordStore = null;
		}
		catch (Exception exception)
		{
		}
	}


	public static final void saveGame()
	{
		deleteRecordStore(PROG_STORAGE);
		try
		{
			recordStore = RecordStore.openRecordStore(PROG_STORAGE, true);
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(byteStream);
			dataOutputStream.writeByte(stage);
			dataOutputStream.writeByte(lives);
			dataOutputStream.writeShort(totalScore);
			dataOutputStream.writeByte(difficulty);
			dataOutputStream.writeBoolean(extraLifeTaken);
			byte recordBytes[] = byteStream.toByteArray();
			recordStore.addRecord(recordBytes, 0, recordBytes.length);
			recordStore.closeRecordStore();
		}
		catch (Exception exception)
		{
		}
	}


	public static final void loadGame()
	{
		closeRecordStore();
		try
		{
			recordStore = RecordStore.openRecordStore(PROG_STORAGE, false);
			DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
			stage = dataInputStream.readByte();
			lives = dataInputStream.readByte();
			totalScore = dataInputStream.readShort();
			difficulty = dataInputStream.readByte();
			extraLifeTaken = dataInputStream.readBoolean();
			recordStore.closeRecordStore();
			recordStore = null;
		}
		catch (Exception exception)
		{
		}
	}


	public static final void saveSettings()
	{
		deleteRecordStore("SaS");
		try
		{
			recordStore = RecordStore.openRecordStore("SaS", true);
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(byteStream);
			dataOutputStream.writeBoolean(SoundManager.soundEnabled);
			dataOutputStream.writeBoolean(SoundManager.vibrationEnabled);
			byte recordBytes[] = byteStream.toByteArray();
			recordStore.addRecord(recordBytes, 0, recordBytes.length);
			recordStore.closeRecordStore();
		}
		catch (Exception exception)
		{
		}
	}


	public static final void loadSettings()
	{
		closeRecordStore();
		try
		{
			recordStore = RecordStore.openRecordStore("SaS", false);
			ByteArrayInputStream byteStream = new ByteArrayInputStream(recordStore.getRecord(1));
			DataInputStream dataInputStream = new DataInputStream(byteStream);
			SoundManager.soundEnabled = dataInputStream.readBoolean();
			SoundManager.vibrationEnabled = dataInputStream.readBoolean();
			recordStore.closeRecordStore();
			recordStore = null;
		}
		catch (Exception exception)
		{
		}
	}



	public static final void loadFont(DataInputStream dataInputStream, int offsets[])
	{
		try
		{
			fontImage = readImage(dataInputStream, offsets[0], offsets[1]);
			int glyphCount = dataInputStream.readUnsignedByte();
			glyphSheetX = readBytes(dataInputStream, glyphCount);
			glyphSheetY = readBytes(dataInputStream, glyphCount);
			glyphWidthTable = readBytes(dataInputStream, glyphCount);
			fontHeight = dataInputStream.readByte();
			spaceWidth = dataInputStream.readByte();
			// One byte of the font data is skipped.
			dataInputStream.readByte();
			tableOffsets = readShorts(dataInputStream, dataInputStream.readUnsignedShort());
			charTable = readBytes(dataInputStream, dataInputStream.readUnsignedShort());
			// Rounds up by 8: an entry 17 bytes long gives 3 pages.
			charRows = (short) ((tableOffsets[9] - tableOffsets[8] - 1) / 8 + 1);
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}


	/*
	 * Width of a text code: glyphs are >= 0, -1 is a space, -2/-3/-4 are
	 * control codes, and codes from -16 down are spaces of a given width.
	 */
	public static final int charWidth(int code)
	{
		try
		{
			if (code >= 0)
			{
				return glyphWidthTable[code];
			}
			if (code == -3 || code == -4 || code == -2)
			{
				return 0;
			}
			if (code == -1)
			{
				return spaceWidth;
			}
			if (code > -16)
			{
				return glyphWidthTable[code];
			}
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
			return 0;
		}
		// Codes from -16 down are spaces of width -13 - code: -16 gives 3, -18 gives 5.
		return -16 - code + 3;
	}


	public static final int drawChar(int code, int x, int y, int align, int region)
	{
		int width = charWidth(code);
		if (code >= 0)
		{
			x += negativeShift(align & 3, width);
			y += negativeShift(align >>> 2, fontHeight);
			setRegionClip(region);
			graphics.clipRect(x, y, width, fontHeight);
			// Anchor 20 is TOP | LEFT; the clip cuts the glyph out of the font sheet.
			graphics.drawImage(fontImage, x - glyphSheetX[code], y - glyphSheetY[code], 20);
		}
		return width;
	}


	public static final int textWidth(int index)
	{
		return textWidth(charTable, tableOffsets[index], tableOffsets[index + 1]);
	}


	public static final int textWidth(byte text[], int start, int end)
	{
		int width = 0;
		for (int l = start; l < end; l++)
		{
			// One pixel of spacing follows every character.
			width += charWidth(text[l]) + 1;
		}

		return width;
	}

	public static final void drawText(int index, int x, int y,
			int align, int region)
	{
		drawText(charTable, tableOffsets[index], tableOffsets[index + 1], x, y, align, region);
	}

	public static final void drawText(byte text[],
			int start, int end, int x, int y, int align, int region)
	{
		if ((align & 3) != 0)
		{
			x += negativeShift(align & 3, textWidth(text, start, end));
		}
		if (align > 3)
		{
			y += negativeShift(align >>> 2, fontHeight);
		}
		for (int pos = start; pos < end; pos++)
		{
			// Alignment was already applied to the whole string, so each character is drawn
			// unaligned.
			x += 1 + drawChar(text[pos], x, y, 0, region);
		}
	}

	/*
	 * Breaks text entry index into lines no wider than maxWidth, filling
	 * wrappedText and lineOffsets.
	 */
	public static final void wrapText(int index, int maxWidth)
	{
		// Output never grows past the input, because each space becomes at most one byte.
		byte wrapped[] = new byte[tableOffsets[index + 1] - tableOffsets[index] << 1];
		short lines[] = new short[(wrapped.length >> 3) + 2];
		short lineStart = tableOffsets[index];
		short lastBreak = lineStart;
		short pos = lineStart;
		short outPos = 0;
		short lineIndex = 1;
		// lines holds end offsets into wrappedText, so line n runs from lines[n] to lines[n + 1].
		lines[0] = 0;
		do
		{
			int width = textWidth(charTable, lineStart, pos);
			// A line starting with -4 is indented by a width-5 space.
			if (charTable[lineStart] == -4)
			{
				width += charWidth(-18);
			}
			// A -2 or the end of the entry forces a break; otherwise a line breaks only at a
			// space.
			if (charTable[pos] != -2 && pos != tableOffsets[index + 1])
			{
				if (charTable[pos] == -1)
				{
					if (width > maxWidth)
					{
						outPos = justifyLine(wrapped, lineStart, outPos, lastBreak - lineStart, maxWidth);
						lines[lineIndex++] = outPos;
						lineStart = (short) (lastBreak + 1);
					}
					// lastBreak is the last space seen, where an overlong line is cut.
					lastBreak = pos;
				}
			}
			else
			{
				if (width > maxWidth)
				{
					short end = justifyLine(wrapped, lineStart, outPos, lastBreak - lineStart, maxWidth);
					lines[lineIndex++] = end;
					outPos = justifyLine(wrapped, lastBreak + 1, end, pos - (lastBreak + 1), maxWidth);
					lines[lineIndex++] = outPos;
				}
				else
				{
					outPos = justifyLine(wrapped, lineStart, outPos, pos - lineStart, maxWidth);
					lines[lineIndex++] = outPos;
				}
				lineStart = (short) (pos + 1);
				lastBreak = (short) (pos + 1);
			}
		}
		while (++pos <= tableOffsets[index + 1]);
		wrappedText = new byte[lines[lineIndex - 1]];
		lineOffsets = new short[lineIndex];
		System.arraycopy(wrapped, 0, wrappedText, 0, wrappedText.length);
		System.arraycopy(lines, 0, lineOffsets, 0, lineOffsets.length);
		lineCount = lineIndex - 1;
		// 14 lines fit on screen
		if (lineIndex <= 14)
		{
			maxTextScroll = 0;
		}
		else
		{
			// For example, 20 lines give lineIndex 21 and let the text scroll by 6.
			maxTextScroll = lineIndex - 14 - 1;
		}
		textScroll = 0;
	}

	/*
	 * Copies one line of charTable into wrapped at outPos, widening its spaces,
	 * and returns the position after the line.
	 */
	public static final short justifyLine(byte wrapped[], int start, int outPos, int length, int width)
	{
		int gaps = 0;
		if (length == 0)
		{
			return (short) outPos;
		}
		if (charTable[start] == -4)
		{
			width -= charWidth(-18);
		}
		int i = start;
		// A line starting with -3 counts no gaps, so it is copied unchanged.
		if (charTable[start] != -3)
		{
			for (; i < start + length - 1; i++)
			{
				// Only a space that directly follows a glyph counts as a gap.
				if (charTable[i] >= 0 && charTable[i + 1] == -1)
				{
					gaps++;
				}
			}
		}
		int spare = width - (textWidth(charTable, start, start + length) - gaps * spaceWidth);
		int extra = 0;
		int gapWidth;
		if (gaps >= 1 && spare < 81 && state == 14)
		{
			// Spare width is split evenly and the remainder goes to the first gaps: spare 10 over
			// 3 gaps gives 4, 3, 3.
			gapWidth = spare / gaps;
			extra = spare % gaps;
		}
		else
		{
			gapWidth = gaps * 2;
		}
		int pos = start;
		while (gaps > 0)
		{
			if (charTable[pos] == -1)
			{
				System.arraycopy(charTable, start, wrapped, outPos, pos - start);
				gaps--;
				int space = gapWidth;
				if (extra > 0)
				{
					space++;
					extra--;
				}
				length -= pos - start + 1;
				outPos += pos - start;
				start = pos + 1;
				// Width 2 stays a plain space, wider gaps become a width code, and narrower ones
				// are dropped.
				if (space == 2)
				{
					wrapped[outPos++] = -1;
				}
				else if (space > 2)
				{
					wrapped[outPos++] = (byte) (-13 - space);
				}
			}
			pos++;
		}
		System.arraycopy(charTable, start, wrapped, outPos, length);
		return (short) (outPos + length);
	}

	public static final void scrollText()
	{
		if (maxTextScroll > 0 && verticalInput != 0 && !selectionChanged && !needsRedraw)
		{
			if (verticalInput < 0)
			{
				if (textScroll <= 0)
				{
					return;
				}
			}
			else if (textScroll >= maxTextScroll)
			{
				return;
			}
			// Scrolls at most one line every 100 ms and stops at either end.
			if (System.currentTimeMillis() - lastScrollTime >= 100L)
			{
				selectionChanged = true;
				textScroll += verticalInput;
				lastScrollTime = System.currentTimeMillis();
			}
		}
	}


	public static final void initMapBuffer()
	{
		if (arcadeMode)
		{
			// Bonus mode draws from the tile image itself rather than a scroll buffer.
			backgroundImage = tilesetImage;
			return;
		}
		// The buffer is 12 by 15 tiles of 16 pixels.
		backgroundImage = Image.createImage(192, 240);
		bufferGraphics = backgroundImage.getGraphics();
		fillMapBuffer();
	}


	public static final void fillMapBuffer()
	{
		useBufferGraphics();
		// Offsets reset to 0 so buffer row and column 0 again hold the first visible tile.
		columnOffset = 0;
		rowOffset = 0;
		firstColumn = viewLeft >> 4;
		firstRow = viewTop >> 4;
		for (int i = 0; i < 12 && i + firstColumn < mapColumns; i++)
		{
			int x = i << 4;
			for (int j = 0; j < 15 && j + firstRow < mapRows; j++)
			{
				int y = j << 4;
				graphics.setClip(x, y, 16, 16);
				byte tile = tileMap[firstColumn + i + ((j + firstRow) * mapColumns)];
				// tileCoords holds x values at [t] and y values at [tileCount + t]; shifting the
				// tile sheet by these puts tile t in the 16x16 clip.
				graphics.drawImage(tilesetImage, x - tileCoords[tile], y - tileCoords[tileCount + tile], 0);
			}

		}

		useScreenGraphics();
	}


	/*
	 * The buffer is a wrapping 12x15 grid of tiles: only a newly exposed row
	 * or column is redrawn, then the buffer is drawn to the screen in four
	 * pieces.
	 */
	public static final void scrollMap()
	{
		useBufferGraphics();
		int leftColumn = viewLeft >> 4;
		int topRow = viewTop >> 4;
		int newRow = -1;
		int rowSlot = 0;
		// rowOffset is the buffer row that holds firstRow. Scrolling up moves it back and redraws
		// there; scrolling down redraws the slot it leaves, which now shows the row 14 below the
		// new top.
		if (topRow != firstRow)
		{
			if (topRow < firstRow)
			{
				rowOffset--;
				if (rowOffset < 0)
				{
					rowOffset = 14;
				}
				newRow = topRow;
				rowSlot = rowOffset;
			}
			else
			{
				rowSlot = rowOffset;
				rowOffset++;
				if (rowOffset >= 15)
				{
					rowOffset = 0;
				}
				newRow = topRow + 15 - 1;
			}
			firstRow = topRow;
		}
		int newColumn = -1;
		int columnSlot = 0;
		if (leftColumn != firstColumn)
		{
			if (leftColumn < firstColumn)
			{
				columnOffset--;
				if (columnOffset < 0)
				{
					columnOffset = 11;
				}
				newColumn = leftColumn;
				columnSlot = columnOffset;
			}
			else
			{
				columnSlot = columnOffset;
				columnOffset++;
				if (columnOffset >= 12)
				{
					columnOffset = 0;
				}
				newColumn = leftColumn + 12 - 1;
			}
			firstColumn = leftColumn;
		}
		if (newRow >= 0 && topRow <= maxFirstRow)
		{
			int y = rowSlot << 4;
			int x = columnOffset << 4;
			for (int column = 0; column < 12 && column + firstColumn < mapColumns; column++)
			{
				// Wrap to the buffer width, since drawing starts at columnOffset rather than 0.
				x %= 192;
				graphics.setClip(x, y, 16, 16);
				byte tile = tileMap[column + leftColumn + (newRow * mapColumns)];
				graphics.drawImage(tilesetImage, x - tileCoords[tile], y - tileCoords[tileCount + tile], 0);
				x += 16;
			}

		}
		if (newColumn >= 0 && leftColumn <= maxFirstColumn)
		{
			int x = columnSlot << 4;
			int y = rowOffset << 4;
			for (int row = 0; row < 15 && row + topRow < mapRows; row++)
			{
				y %= 240;
				graphics.setClip(x, y, 16, 16);
				byte tile = tileMap[newColumn + ((row + topRow) * mapColumns)];
				graphics.drawImage(tilesetImage, x - tileCoords[tile], y - tileCoords[tileCount + tile], 0);
				y += 16;
			}

		}
		useScreenGraphics();
		int offsetX = viewLeft % 16 + (columnOffset << 4);
		int offsetY = viewTop % 16 + (rowOffset << 4);
		resetClip();
		// The buffer wraps at 192x240, so the view can straddle its right and bottom edges;
		// drawing it at four offsets fills the screen. For example, viewLeft 37 with columnOffset 3
		// gives offsetX = 5 + 48 = 53, drawn at -53 and 139.
		graphics.drawImage(backgroundImage, -offsetX, -offsetY, 0);
		graphics.drawImage(backgroundImage, 192 - offsetX, -offsetY, 0);
		graphics.drawImage(backgroundImage, -offsetX, 240 - offsetY, 0);
		graphics.drawImage(backgroundImage, 192 - offsetX, 240 - offsetY, 0);
	}



	public static final DataInputStream openResource(String file)
	{
		// The leading slash makes the name absolute from the root of the jar.
		return new DataInputStream(
				MainMidlet.midlet.getClass().getResourceAsStream("/" + file));
	}


       public static final byte[] readBytes(final DataInputStream dataInputStream, final int length) throws Exception {
              final byte[] array = new byte[length];
              // Read until the array is full; a stream that ends first throws.
              dataInputStream.readFully(array);
              return array;
       }

       public static final short[] readShorts(final DataInputStream dataInputStream, final int count) throws Exception {
              final short[] array = new short[count];
              for (int i = 0; i < count; ++i) {
                     // Each short is read as two big-endian bytes.
                     array[i] = dataInputStream.readShort();
              }
              return array;
       }

       public static final int negativeShift(final int index, final int value) {
              return -(value >>> MainCanvas.alignShifts[index]);
       }

       public static final void resetClip() {
              graphics.setClip(0, 0, 176, 220);
       }

       public static final void setRegionClip(final int region) {
              short[] bounds;
              int offset;
              if (region < 0) {
                     bounds = MainCanvas.clipRect;
                     offset = 0;
              } else {
                     bounds = MainCanvas.screenRect;
                     offset = region;
              }
              // Bounds are stored as left, top, right, bottom and turned into width and height
              // here, so {0, 0, 176, 220} becomes setClip(0, 0, 176, 220). A negative region
              // selects clipRect, and any other value is used as the start offset into
              // screenRect.
              graphics.setClip(bounds[offset], bounds[offset + 1], bounds[offset + 2] - bounds[offset], bounds[offset + 3] - bounds[offset + 1]);
       }

       public static final int randomInRange(final int min, final int max) {
              // An empty or one-value range returns min without drawing a number.
              if (min >= max) {
                     return min;
              }
              // Both ends are inclusive, so randomInRange(3, 5) yields 3, 4 or 5. Clearing the
              // sign bit keeps the remainder non-negative.
              return min + (random.nextInt() & 0x7FFFFFFF) % (max - min + 1);
       }

       public static final int[] readIntArray(final DataInputStream dataInputStream) throws IOException {
              // The leading int is read and discarded. The unsigned short after it is one less
              // than the element count, so 0 yields one int and at most 65536 are read.
              dataInputStream.readInt();
              final int[] array = new int[dataInputStream.readUnsignedShort() + 1];
              for (int i = 0; i < array.length; ++i) {
                     array[i] = dataInputStream.readInt();
              }
              return array;
       }

       public static final Image readImage(final DataInputStream dataInputStream, final int start, final int end) {
              byte[] array = null;
              try {
                     array = new byte[end - start];
                     // A failed read is ignored, and the array is decoded as far as it was filled.
                     dataInputStream.readFully(array);
              } catch (Exception ex) {}
              return Image.createImage(array, 0, array.length);
       }

       public static final void loadFrames(final DataInputStream dataInputStream) {
              try {
                     // The stream order must match exactly: piece count, five per-piece tables,
                     // frame count, frame starts, part count, then three per-part tables. On any
                     // error the message is printed; tables already read keep their new values and
                     // the rest keep their old ones.
                     final short pieceCount = dataInputStream.readShort();
                     MainCanvas.pieceImageIndex = readBytes(dataInputStream, pieceCount);
                     MainCanvas.pieceX = readShorts(dataInputStream, pieceCount);
                     MainCanvas.pieceY = readShorts(dataInputStream, pieceCount);
                     MainCanvas.pieceWidths = readBytes(dataInputStream, pieceCount);
                     MainCanvas.pieceHeights = readBytes(dataInputStream, pieceCount);
                     final short frameCount = dataInputStream.readShort();
                     System.out.println(new StringBuffer().append(frameCount).append(" frames requested.").toString());
                     MainCanvas.frameStarts = readShorts(dataInputStream, frameCount);
                     final short partCount = dataInputStream.readShort();
                     System.out.println(new StringBuffer().append(partCount).append(" parts requested.").toString());
                     MainCanvas.partPieces = readShorts(dataInputStream, partCount);
                     MainCanvas.partX = readBytes(dataInputStream, partCount);
                     MainCanvas.partY = readBytes(dataInputStream, partCount);
              } catch (Exception ex) {
                     System.out.println("FRAMES ERRORS");
              }
       }

       public static final void drawPart(final int piece, final int x, final int y) {
              // Anchor 20 is top-left. The caller's clip limits the draw to the piece's rectangle.
              graphics.drawImage(MainCanvas.images[MainCanvas.pieceImageIndex[piece]], x - MainCanvas.pieceX[piece], y - MainCanvas.pieceY[piece], 20);
       }

       public static final void drawPartMirrored(final int piece, final int x, final int y) {
              // Flag 8192 is DirectGraphics' horizontal flip. After flipping, the piece starts at
              // image width - piece offset - piece width. An image 100 wide with offset 10 and width 20 puts
              // the piece at column 70, so the image is drawn at x - 70.
              MainCanvas.directGraphics.drawImage(MainCanvas.images[MainCanvas.pieceImageIndex[piece]], x - (MainCanvas.images[MainCanvas.pieceImageIndex[piece]].getWidth() - MainCanvas.pieceX[piece] - MainCanvas.pieceWidths[piece]), y - MainCanvas.pieceY[piece], 20, 8192);
       }

       public static final void drawClippedPart(final int piece, final boolean upright, final int x, final int y) {
              // A nonzero clipMode narrows the custom bounds to the piece. Otherwise the piece's
              // rectangle alone becomes the clip.
              if (MainCanvas.clipMode != 0) {
                     setRegionClip(-1);
                     graphics.clipRect(x, y, MainCanvas.pieceWidths[piece], MainCanvas.pieceHeights[piece]);
              } else {
                     graphics.setClip(x, y, MainCanvas.pieceWidths[piece], MainCanvas.pieceHeights[piece]);
              }
              if (graphics.getClipWidth() <= 0 || graphics.getClipWidth() <= 0) {
                     return;
              }
              if (upright) {
                     drawPart(piece, x, y);
              } else {
                     drawPartMirrored(piece, x, y);
              }
       }

       public static final void drawPartAt(final int frame, final boolean upright, final int x, final int y, final boolean masked) {
              if (masked) {
                     if (upright) {
                           drawSpriteMasked(frame, x, y);
                     } else {
                           drawSpriteMaskedMirrored(frame, x, y);
                     }
              } else if (upright) {
                     drawSpriteRows(frame, x, y);
              } else {
                     drawSpriteRowsMirrored(frame, x, y);
              }
       }

       public static final void drawSpriteRows(final int frame, final int x, final int y) {
              try {
                     // Frame f owns the parts from frameStarts[f] up to but not including
                     // frameStarts[f + 1], so frameStarts needs one entry past any frame drawn. An
                     // exception ends the frame after the stack trace, and parts already drawn
                     // stay on screen.
                     for (int i = MainCanvas.frameStarts[frame]; i < MainCanvas.frameStarts[frame + 1]; ++i) {
                           final short piece = MainCanvas.partPieces[i];
                           // The clip is rebuilt for each part because clipRect only narrows the
                           // clip already in place.
                           setRegionClip(MainCanvas.clipMode);
                           final int left = x + MainCanvas.partX[i];
                           final int top = y + MainCanvas.partY[i];
                           graphics.clipRect(left, top, MainCanvas.pieceWidths[piece], MainCanvas.pieceHeights[piece]);
                           if (graphics.getClipHeight() <= 0 || graphics.getClipWidth() <= 0) {
                                  continue;
                           }
                           if (MainCanvas.images[MainCanvas.pieceImageIndex[piece]] == null) {
                                  System.out.println(new StringBuffer().append("img ").append(MainCanvas.pieceImageIndex[piece]).append(" ").append(frame).toString());
                           }
                           // Anchor 20 is top-left. The whole source image is drawn shifted back
                           // by the piece's offset inside it, and only the clip set above limits
                           // the result to the piece. The last argument passes the piece's
                           // DirectGraphics flags.
                           MainCanvas.directGraphics.drawImage(MainCanvas.images[MainCanvas.pieceImageIndex[piece]], left - MainCanvas.pieceX[piece], top - MainCanvas.pieceY[piece], 20, MainCanvas.pieceTransforms[piece]);
                     }
              } catch (Exception ex) {
                     ex.printStackTrace();
              }
       }

       public static final void drawSpriteRowsMirrored(final int frame, final int x, final int y) {
              try {
                     for (int i = MainCanvas.frameStarts[frame]; i < MainCanvas.frameStarts[frame + 1]; ++i) {
                           final short piece = MainCanvas.partPieces[i];
                           final byte width = MainCanvas.pieceWidths[piece];
                           final int top = y + MainCanvas.partY[i];
                           // Mirrored frames use x as the axis. Part offsets are subtracted, and
                           // each part spans its width to the left of its point.
                           final int right = x - MainCanvas.partX[i];
                           setRegionClip(MainCanvas.clipMode);
                           graphics.clipRect(right - width, top, width, MainCanvas.pieceHeights[piece]);
                           if (graphics.getClipHeight() <= 0 || graphics.getClipWidth() <= 0) {
                                  continue;
                           }
                           if (MainCanvas.images[MainCanvas.pieceImageIndex[piece]] == null) {
                                  System.out.println(new StringBuffer().append("img ").append(MainCanvas.pieceImageIndex[piece]).append(" ").append(frame).toString());
                           }
                           // XOR with 0x2000 toggles DirectGraphics' horizontal flip, so a piece
                           // stored flipped comes out unflipped. For an image 100 wide with offset
                           // 10, the image is drawn from right - 90, which puts the piece's right
                           // edge at right.
                           MainCanvas.directGraphics.drawImage(MainCanvas.images[MainCanvas.pieceImageIndex[piece]], right - MainCanvas.images[MainCanvas.pieceImageIndex[piece]].getWidth() + MainCanvas.pieceX[piece], top - MainCanvas.pieceY[piece], 20, (MainCanvas.pieceTransforms[piece] ^ 0x2000));
                     }
              } catch (Exception ex) {
                     ex.printStackTrace();
              }
       }

       public static final void drawSpriteMasked(final int frame, final int x, final int y) {
              for (int i = MainCanvas.frameStarts[frame]; i < MainCanvas.frameStarts[frame + 1]; ++i) {
                     final short piece = MainCanvas.partPieces[i];
                     final int left = x + MainCanvas.partX[i];
                     final int top = y + MainCanvas.partY[i];
                     setRegionClip(-1);
                     graphics.clipRect(left, top, MainCanvas.pieceWidths[piece], MainCanvas.pieceHeights[piece]);
                     if (graphics.getClipWidth() <= 0 || graphics.getClipHeight() <= 0) {
                            continue;
                     }
                     if (MainCanvas.images[MainCanvas.pieceImageIndex[piece]] == null) {
                            System.out.println(new StringBuffer().append("img ").append(MainCanvas.pieceImageIndex[piece]).append(" ").append(frame).toString());
                     }
                     // Negative offsets are written back as zero into the shared table, so every
                     // later draw of this piece, masked or not, uses zero.
                     if (MainCanvas.pieceX[piece] < 0) {
                            MainCanvas.pieceX[piece] = 0;
                     }
                     if (MainCanvas.pieceY[piece] < 0) {
                            MainCanvas.pieceY[piece] = 0;
                     }
                     renderMaskedPixels(piece, left, top, false);
              }
       }

       // Copies a piece's pixels, brightens the opaque ones, optionally flips them horizontally and draws them.
       public static final void renderMaskedPixels(final int piece, final int x, final int y, final boolean mirrored) {
              // Rows are packed with a scan length equal to the piece width. Width times height
              // must not exceed the 2500 entries of imagePixels and drawnPixels.
              MainCanvas.images[MainCanvas.pieceImageIndex[piece]].getRGB(MainCanvas.imagePixels, 0, MainCanvas.pieceWidths[piece], MainCanvas.pieceX[piece], MainCanvas.pieceY[piece], MainCanvas.pieceWidths[piece], MainCanvas.pieceHeights[piece]);
              if (mirrored) {
                     int source = 0;
                     int target = MainCanvas.pieceWidths[piece] - 1;
                     for (int row = 0; row < MainCanvas.pieceHeights[piece]; ++row) {
                            for (int column = 0; column < MainCanvas.pieceWidths[piece]; ++column) {
                                   // Only pixels with the top alpha bit set, which makes the int
                                   // negative, are kept, made fully opaque and brightened. The
                                   // rest become 0, which drawRGB with alpha processing leaves
                                   // transparent.
                                   if (MainCanvas.imagePixels[source] < 0) {
                                          MainCanvas.drawnPixels[target] = (0xFF000000 | maskChannel(source, 2097152, 16711680) | maskChannel(source, 8192, 65280) | maskChannel(source, 32, 255));
                                   } else {
                                          MainCanvas.drawnPixels[target] = 0;
                                   }
                                   ++source;
                                   --target;
                            }
                            // Target walks back across a row and ends one before that row's start.
                            // Adding twice the width lands on the last column of the next row. For
                            // width 4 it runs 3, 2, 1, 0, then -1 + 8 = 7.
                            target += MainCanvas.pieceWidths[piece] << 1;
                     }
              } else {
                     final int pixelCount = MainCanvas.pieceWidths[piece] * MainCanvas.pieceHeights[piece];
                     for (int k = 0; k < pixelCount; ++k) {
                            if (MainCanvas.imagePixels[k] < 0) {
                                   if (MainCanvas.imagePixels[k] == -197380) {
                                          MainCanvas.imagePixels[k] = -197380;
                                   }
                                   MainCanvas.drawnPixels[k] = (0xFF000000 | maskChannel(k, 2097152, 16711680) | maskChannel(k, 8192, 65280) | maskChannel(k, 32, 255));
                            } else {
                                   MainCanvas.drawnPixels[k] = 0;
                            }
                     }
              }
              graphics.drawRGB(MainCanvas.drawnPixels, 0, MainCanvas.pieceWidths[piece], x, y, MainCanvas.pieceWidths[piece], MainCanvas.pieceHeights[piece], true);
       }

       // Adds to one colour channel of a buffered pixel, saturating at the channel's mask on overflow.
       public static final int maskChannel(final int index, final int increment, final int mask) {
              final int channel = MainCanvas.imagePixels[index] + increment & mask;
              // Each increment is 32 shifted into its channel. The sum is masked to that channel,
              // and a result below the increment means the add carried out of it, so the full mask
              // comes back. For red 0xF0: 0xF00000 + 0x200000 masks to 0x100000, below 0x200000,
              // giving 0xFF0000. Each channel is masked on its own, so one channel's carry never
              // shows up in another's result.
              if (channel < increment) {
                     return mask;
              }
              return channel;
       }

       public static final void drawSpriteMaskedMirrored(final int frame, final int x, final int y) {
              for (int i = MainCanvas.frameStarts[frame]; i < MainCanvas.frameStarts[frame + 1]; ++i) {
                     final short piece = MainCanvas.partPieces[i];
                     final int left = x - MainCanvas.partX[i] - MainCanvas.pieceWidths[piece];
                     final int top = y + MainCanvas.partY[i];
                     setRegionClip(-1);
                     graphics.clipRect(left, top, MainCanvas.pieceWidths[piece], MainCanvas.pieceHeights[piece]);
                     if (graphics.getClipWidth() <= 0 || graphics.getClipHeight() <= 0) {
                            continue;
                     }
                     // As in drawSpriteMasked, negative offsets are stored back as zero for all
                     // later draws of the piece.
                     if (MainCanvas.pieceX[piece] < 0) {
                            MainCanvas.pieceX[piece] = 0;
                     }
                     if (MainCanvas.pieceY[piece] < 0) {
                            MainCanvas.pieceY[piece] = 0;
                     }
                     renderMaskedPixels(piece, left, top, true);
              }
       }

       // Integer square root by eight Newton steps in 16.16 fixed point.
       public static final int isqrt(final int value) {
              // The input must stay below 65535, or the first guess (value + 1) << 15 leaves the
              // int range. The guess starts at half the input and the error roughly halves per
              // step while far off, so small inputs converge: 100 runs 50.5, 26.2, 15.0, 10.8,
              // 10.0 and returns 10, and 0 returns 0.
              int root = value + 1 << 15;
              for (int i = 0; i < 8; ++i) {
                     root = (int) (root + ((long) value << 32) / root) >> 1;
              }
              return root >> 16;
       }

       public static final int abs(final int value) {
              // value >> 31 is -1 for negatives and 0 otherwise, and OR with 1 gives the sign to
              // multiply by. Integer.MIN_VALUE stays negative.
              return (value >> 31 | 0x1) * value;
       }

       public static final void advanceWobble() {
              ++MainCanvas.wobbleTicks;
              // Over four ticks the offset runs 1, 0, -1, 0 for wobbleTicks % 4 of 0, 1, 2, 3.
              MainCanvas.wobbleOffset = abs(2 - MainCanvas.wobbleTicks % 4) - 1;
       }

       // Draws a frame's parts; when wobbling, alternate parts move up and down by the wobble offset.
       public static final void drawWobblingParts(final int frame, final int x, final int y, final boolean wobble) {
              short first = MainCanvas.frameStarts[frame];
              for (int i = first; i < MainCanvas.frameStarts[frame + 1]; ++i) {
                     final short piece = MainCanvas.partPieces[i];
                     // Always clips to the full-screen region 0, whatever clipMode holds.
                     setRegionClip(0);
                     final int left = x + MainCanvas.partX[i];
                     int top = y + MainCanvas.partY[i];
                     if (wobble) {
                            // Odd-numbered parts within the frame move down by the offset and
                            // even-numbered ones up, so neighbours move in opposite directions.
                            if ((i - first) % 2 > 0) {
                                   top += MainCanvas.wobbleOffset;
                            } else {
                                   top -= MainCanvas.wobbleOffset;
                            }
                     }
                     graphics.clipRect(left, top, MainCanvas.pieceWidths[piece], MainCanvas.pieceHeights[piece]);
                     if (graphics.getClipHeight() <= 0 || graphics.getClipWidth() <= 0) {
                            continue;
                     }
                     MainCanvas.directGraphics.drawImage(MainCanvas.images[MainCanvas.pieceImageIndex[piece]], left - MainCanvas.pieceX[piece], top - MainCanvas.pieceY[piece], 20, MainCanvas.pieceTransforms[piece]);
              }
       }

       public static final void drawBackground() {
              graphics.drawImage(MainCanvas.menuImage, 0, 0, 0);
       }

       public static final void drawMainMenu() {
              resetClip();
              drawBackground();
              graphics.drawImage(MainCanvas.splashImage, 8, 8, 0);
              // Every row except the highlighted one is drawn plain first. The highlighted row is
              // drawn last so nothing paints over it.
              for (int i = MainCanvas.firstMenuItem; i < 7; ++i) {
                     if (i != MainCanvas.menuCursor) {
                            drawMenuRow(i, false);
                     }
              }
              MainCanvas.needsRedraw = false;
              MainCanvas.selectionChanged = false;
              drawMenuRow(MainCanvas.menuCursor, true);
              // Records which row was drawn highlighted.
              MainCanvas.menuShown = MainCanvas.menuCursor;
              throttle(58L);
       }

       public static final void drawMenuRow(final int row, final boolean highlighted) {
              // Rows are 21 px apart starting at 63, and the block shifts up 10 when firstMenuItem >
              // 0: row 2 gets top 105, or 95. The row's label is frame 394 + row, anchored at x 88
              // and top + 15.
              int top = 63 + row * 21;
              if (MainCanvas.firstMenuItem > 0) {
                     top -= 10;
              }
              graphics.setClip(0, top, 176, 22);
              drawBackground();
              drawWobblingParts(394 + row, 88, top + 4 + 12 - 1, highlighted);
       }

       public static final void drawArrows(final int left, final int right, final int y) {
              // A frame of 0 or less leaves that side empty. Arrows sit at x 1 and 174.
              if (left > 0) {
                     drawWobblingParts(left, 1, y, false);
              }
              if (right > 0) {
                     drawWobblingParts(right, 174, y, false);
              }
       }

       public static final void drawTitle(final int frame) {
              drawWobblingParts(frame, 88, 16, false);
       }

       public static final void drawOptionsMenu() {
              resetClip();
              drawBackground();
              drawTitle(397);
              drawArrows(410, 411, 217);
              drawMenuItem(0, false);
              drawMenuItem(1, false);
              MainCanvas.needsRedraw = false;
              MainCanvas.selectionChanged = false;
              drawMenuItem(MainCanvas.menuItem, true);
              MainCanvas.shownMenuItem = MainCanvas.menuItem;
              // A pending action is handled once: options are saved, nextState becomes 5 and the flag
              // is cleared.
              if (MainCanvas.backRequested) {
                     saveSettings();
                     MainCanvas.nextState = 5;
                     MainCanvas.backRequested = false;
              }
              throttle(58L);
       }

       public static final void drawMenuItem(final int item, final boolean highlighted) {
              int top;
              int label;
              int value;
              if (item == 0) {
                     top = 92;
                     label = 406;
                     value = 408;
                     // The value frame is 408 when the setting is on and 409 when it is off.
                     if (!SoundManager.soundEnabled) {
                            value += 1;
                     }
              } else if (item == 1) {
                     top = 116;
                     label = 407;
                     value = 408;
                     if (!SoundManager.vibrationEnabled) {
                            value += 1;
                     }
              } else {
                     // Items 2 and up are slot rows 18 px apart. With no selected slot they start
                     // at 86. Otherwise they start at 68, with slot 3 and later pushed one more
                     // row down, so item 5 lands at 140.
                     final int slot = item - 2;
                     if (MainCanvas.bestScore < 0) {
                            top = 86 + slot * 18;
                     } else {
                            top = 68 + slot * 18;
                            if (slot >= 3) {
                                   top += 18;
                            }
                     }
                     label = 402 + slot;
                     value = 0;
              }
              // The clip starts a pixel above top and is 15 rows high, so only this item is
              // cleared and redrawn.
              graphics.setClip(0, top - 1, 176, 15);
              drawBackground();
              final int baseline = top + 12;
              // A value of 0 means a single label anchored at x 88. Toggle items put the label at
              // x 7 and the value at x 168.
              if (value == 0) {
                     drawWobblingParts(label, 88, baseline, highlighted);
              } else {
                     drawWobblingParts(label, 7, baseline, highlighted);
                     drawWobblingParts(value, 168, baseline, highlighted);
              }
       }

       public static final void drawDifficultyMenu() {
              resetClip();
              drawBackground();
              drawTitle(401);
              drawArrows(410, 411, 217);
              drawMenuItem(2, false);
              drawMenuItem(3, false);
              drawMenuItem(4, false);
              if (MainCanvas.bestScore >= 0) {
                     drawMenuItem(5, false);
              }
              MainCanvas.needsRedraw = false;
              MainCanvas.selectionChanged = false;
              drawMenuItem(MainCanvas.menuItem, true);
              MainCanvas.shownMenuItem = MainCanvas.menuItem;
              throttle(58L);
       }

       public static final void drawScoreTable() {
              resetClip();
              drawBackground();
              drawTitle(396);
              drawArrows(0, 411, 217);
              for (int rank = 0; rank < 11; ++rank) {
                     // Eleven ranks 16 px apart, with tops from 15 to 175.
                     final int top = 15 + rank * 16;
                     final int start = rank * 11;
                     int length = 0;
                     // Each name takes 11 bytes and ends at the first zero byte or after 11 bytes.
                     for (int c = 0; c < 11 && MainCanvas.highScoreNames[start + c] != 0; ++c) {
                            ++length;
                     }
                     // Names are shown only for ranks with a positive score. Without a name, the
                     // rule line starts at x 18.
                     if (MainCanvas.highScores[rank] > 0) {
                            drawText(MainCanvas.highScoreNames, start, start + length, 17, top, 0, 0);
                     }
                     toDigits(rank + 1);
                     drawText(MainCanvas.digits, MainCanvas.charStart, MainCanvas.charEnd, 12, top, 2, 0);
                     toDigits(MainCanvas.highScores[rank]);
                     drawText(MainCanvas.digits, MainCanvas.charStart, MainCanvas.charEnd, 151, top, 0, 0);
                     resetClip();
                     graphics.setColor(-1);
                     graphics.drawLine(18 + ((MainCanvas.highScores[rank] > 0) ? textWidth(MainCanvas.highScoreNames, start, start + length) : 0), top + 13, 145, top + 13);
              }
              if (MainCanvas.bestScore >= 0) {
                     drawText(56, 3, 191, 0, 0);
                     toDigits(MainCanvas.bestScore);
                     drawText(MainCanvas.digits, MainCanvas.charStart, MainCanvas.charEnd, 151, 191, 0, 0);
              }
              MainCanvas.needsRedraw = false;
       }

       public static final void wrapHelpText() {
              wrapText(0, 159);
       }

       public static final void drawHelpScreen() {
              scrollText();
              // needsRedraw requests a full redraw, including the frame and the scroll-bar ends. With
              // selectionChanged alone, only the text area is redrawn, and it is cleared first because the
              // full-redraw path has not painted it.
              if (MainCanvas.needsRedraw) {
                     MainCanvas.clipMode = 0;
                     resetClip();
                     drawBackground();
                     drawTitle(398);
                     drawArrows(0, 411, 217);
                     drawClippedPart(496, true, 163, 17);
                     drawClippedPart(497, true, 163, 194);
                     MainCanvas.selectionChanged = true;
              }
              if (MainCanvas.selectionChanged) {
                     if (!MainCanvas.needsRedraw) {
                            graphics.setClip(2, 20, 159, 182);
                            drawBackground();
                     } else {
                            MainCanvas.needsRedraw = false;
                     }
                     for (int i = 0; i < 14; ++i) {
                            drawHelpLine(i);
                     }
                     if (MainCanvas.maxTextScroll > 0) {
                            graphics.setClip(165, 26, 8, 168);
                            drawBackground();
                            resetClip();
                            // The thumb travels 152 px from y 26, so offset 5 of 10 puts it at
                            // 102. The maxTextScroll check keeps the division from hitting zero.
                            drawClippedPart(498, true, 165, 26 + 152 * MainCanvas.textScroll / MainCanvas.maxTextScroll);
                     }
                     MainCanvas.selectionChanged = false;
              }
              throttle(58L);
       }

       public static final void drawHelpLine(final int row) {
              final int top = 20 + row * 13;
              // Fourteen lines 13 px apart show text from lineOffsets[textScroll] onward. Each
              // line ends at the next index, so lineOffsets needs entries up to textScroll + 14.
              final int line = row + MainCanvas.textScroll;
              int left = 2;
              int align;
              // A line whose first byte is -3 is drawn with alignment 1 from x 81. One starting
              // with -4 starts at 2 + charWidth(-18).
              if (MainCanvas.wrappedText[MainCanvas.lineOffsets[line]] == -3) {
                     align = 1;
                     left += 79;
              } else {
                     align = 0;
                     if (MainCanvas.wrappedText[MainCanvas.lineOffsets[line]] == -4) {
                            left = 2 + charWidth(-18);
                     }
              }
              drawText(MainCanvas.wrappedText, MainCanvas.lineOffsets[line], MainCanvas.lineOffsets[line + 1], left, top, align, 0);
       }

       public static final void drawCreditsScreen() {
              resetClip();
              drawBackground();
              drawTitle(399);
              drawArrows(0, 411, 217);
              int top = 45;
              drawText(35, 88, 45, 1, 0);
              // Half the combined width of label 36 and the version digits, so both sit as one
              // group around x 88. A combined width of 80 puts the label at 48 and the digits at
              // 128.
              final int halfWidth = textWidth(36) + textWidth(MainMidlet.versionDigits, 0, MainMidlet.versionDigits.length) >> 1;
              top += 15;
              drawText(36, 88 - halfWidth, 60, 0, 0);
              drawText(MainMidlet.versionDigits, 0, MainMidlet.versionDigits.length, 88 + halfWidth, 60, 2, 0);
              top += 20;
              for (int i = 0; i < 6; ++i) {
                     drawText(37 + i, 88, top, 1, 0);
                     top += 15;
                     // An extra 5 px gap follows the third line.
                     if (i == 2) {
                            top += 5;
                     }
              }
              MainCanvas.needsRedraw = false;
       }

       public static final void drawExitScreen() {
              MainCanvas.clipMode = 0;
              resetClip();
              drawBackground();
              graphics.drawImage(MainCanvas.splashImage, 8, 8, 0);
              drawArrows(419, 420, 217);
              drawSpriteRows(421, 88, 135);
              MainCanvas.needsRedraw = false;
       }

       public static final void drawNameEntry() {
              if (MainCanvas.needsRedraw) {
                     drawBackground();
                     drawTitle(424);
                     drawArrows(423, 422, 217);
                     for (int row = 0; row < MainCanvas.charRows; ++row) {
                            for (int column = 0; column < 8; ++column) {
                                   // Grid glyphs start at charTable[tableOffsets[8]], eight per row.
                                   drawChar(MainCanvas.charTable[MainCanvas.tableOffsets[8] + column + row * 8], 18 + column * 20, 102 + 23 * row, 5, 0);
                            }
                     }
                     MainCanvas.selectionChanged = true;
              }
              graphics.setClip(10, 44, 166, 13);
              drawBackground();
              if (MainCanvas.charEnd > 0) {
                     drawText(MainCanvas.nameChars, MainCanvas.charStart, MainCanvas.charEnd, 88, 44, 1, 0);
              }
              final int caretX = 88 + textWidth(MainCanvas.nameChars, MainCanvas.charStart, MainCanvas.charEnd) / 2;
              // Bit 9 of the clock toggles every 512 ms, so the caret shows for 512 ms and then
              // hides for 512 ms.
              if ((System.currentTimeMillis() & 0x200L) >= 256L) {
                     resetClip();
                     graphics.setColor(-1);
                     graphics.drawLine(caretX, 44, caretX, 56);
              }
              if (MainCanvas.selectionChanged) {
                     for (int row = 0; row < MainCanvas.charRows; ++row) {
                            for (int column = 0; column < 8; ++column) {
                                   drawChar(MainCanvas.charTable[MainCanvas.tableOffsets[8] + column + row * 8], 18 + column * 20, 102 + 23 * row, 5, 0);
                            }
                     }
                     // shownColumn and shownRow hold the cell boxed last time. That cell is cleared and
                     // redrawn plain, then the current cell at cursorColumn and cursorRow gets the box.
                     // Cell (column, row) sits at 18 + 20 * column, 102 + 23 * row.
                     graphics.setClip(18 + MainCanvas.shownColumn * 20 - 10, 102 + 23 * MainCanvas.shownRow - 11, 21, 24);
                     drawBackground();
                     drawChar(MainCanvas.charTable[MainCanvas.tableOffsets[8] + MainCanvas.shownColumn + MainCanvas.shownRow * 8], 18 + MainCanvas.shownColumn * 20, 102 + 23 * MainCanvas.shownRow, 5, 0);
                     drawChar(MainCanvas.charTable[MainCanvas.tableOffsets[8] + MainCanvas.cursorColumn + MainCanvas.cursorRow * 8], 18 + MainCanvas.cursorColumn * 20, 102 + 23 * MainCanvas.cursorRow, 5, 0);
                     resetClip();
                     graphics.setColor(-1);
                     graphics.drawRoundRect(18 + MainCanvas.cursorColumn * 20 - 10, 102 + 23 * MainCanvas.cursorRow - 11, 20, 23, 4, 4);
                     MainCanvas.needsRedraw = false;
                     MainCanvas.selectionChanged = false;
              }
              if (MainCanvas.backRequested) {
                     // Shifts ranks newRank to 10 down by one to make room. Rank 10 moves into
                     // slot 11, so highScoreNames needs 12 rows of 11 bytes and highScores needs 12
                     // entries.
                     for (int rank = 10; rank >= MainCanvas.newRank; --rank) {
                            for (int c = 0; c < 11; ++c) {
                                   MainCanvas.highScoreNames[(rank + 1) * 11 + c] = MainCanvas.highScoreNames[rank * 11 + c];
                            }
                            MainCanvas.highScores[rank + 1] = MainCanvas.highScores[rank];
                     }
                     // The name is copied from nameChars index 0 and zero-padded to 11 bytes.
                     // charEnd must not exceed 11, or the copy runs into the next rank's bytes.
                     for (int c = 0; c < MainCanvas.charEnd; ++c) {
                            MainCanvas.highScoreNames[MainCanvas.newRank * 11 + c] = MainCanvas.nameChars[c];
                     }
                     for (int c = MainCanvas.charEnd; c < 11; ++c) {
                            MainCanvas.highScoreNames[MainCanvas.newRank * 11 + c] = 0;
                     }
                     // Stored as a short, so scores above 32767 wrap.
                     MainCanvas.highScores[MainCanvas.newRank] = (short)MainCanvas.totalScore;
                     saveHighScores();
                     MainCanvas.nextState = 12;
                     MainCanvas.backRequested = false;
              }
              // Remembers the boxed cell so the next call can erase it.
              MainCanvas.shownColumn = MainCanvas.cursorColumn;
              MainCanvas.shownRow = MainCanvas.cursorRow;
              throttle(58L);
       }

       // Orders the sprites, plus the cursor unless playerLayer is 2, for drawing and then draws them in that order.
       public static final void sortAndDrawList() {
              int size = MainCanvas.sprites.size();
              byte[] drawOrder;
              if (MainCanvas.playerLayer != 2) {
                     // Sprite indices are stored as bytes, so the sprite count must stay below
                     // 128; a larger index would turn negative and be taken for the cursor.
                     drawOrder = new byte[size + 1];
                     drawOrder[size] = -1;
              } else {
                     drawOrder = new byte[size];
              }
              for (int i = 0; i < size; ++i) {
                     drawOrder[i] = (byte)i;
              }
              if (MainCanvas.playerLayer != 2) {
                     ++size;
              }
              // Each pass walks down from the end and swaps a pair when the lower sprite's element
              // 0 is 0 or its element 2 is larger than the upper one's. Later entries are drawn
              // over earlier ones. The cursor, stored as -1, is compared through playerSortY and
              // moves ahead of a sprite whose element 2 exceeds playerSortY. A pair whose lower
              // position equals linkedSpriteIndex is always swapped, and one whose upper position
              // equals it never is.
              for (int j = 0; j < size; ++j) {
                     for (int k = size - 1; k > j; --k) {
                            if (drawOrder[k - 1] >= 0) {
                                   MainCanvas.currentEntity = (short[])MainCanvas.sprites.elementAt(drawOrder[k - 1]);
                            }
                            if (MainCanvas.linkedSpriteIndex != k && (MainCanvas.linkedSpriteIndex == k - 1 || drawOrder[k] >= 0 && drawOrder[k - 1] >= 0
                                          && (MainCanvas.currentEntity[0] == 0 || ((short[])MainCanvas.sprites.elementAt(drawOrder[k]))[2] < MainCanvas.currentEntity[2]) || drawOrder[k] < 0 && MainCanvas.playerSortY < MainCanvas.currentEntity[2])) {
                                   final byte swap = drawOrder[k];
                                   drawOrder[k] = drawOrder[k - 1];
                                   drawOrder[k - 1] = swap;
                            }
                     }
              }
              for (int l = 0; l < size; ++l) {
                     if (drawOrder[l] < 0) {
                            // Set before each draw, so every entry starts from clip mode 0
                            // whatever the previous draw left.
                            MainCanvas.clipMode = 0;
                            paintPlayer();
                     } else {
                            MainCanvas.clipMode = 0;
                            drawEntity(drawOrder[l]);
                     }
              }
       }
}
