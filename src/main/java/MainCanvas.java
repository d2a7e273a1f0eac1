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
    public static byte[] fontWidths;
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
    public static short[] itemData;
    public static Vector messages;
    public static short[] tileOffsets;
    public static byte[] tileData;
    public static byte[] tileFlags;
    public static int viewX;
    public static int viewY;
    public static int viewZ;
    public static boolean moving;
    public static int playerPosition;
    public static int facing;
    public static int scrollDirection;
    public static boolean jumping;
    public static int difficulty;
    public static boolean paused;
    public static boolean waiting;
    public static int animFrame;
    public static byte[] collisionMap;
    public static boolean collected;
    public static int targetScore;
    public static int stageTotalScore;
    public static int score;
    public static int bonus;
    public static long startTime;
    public static int posX;
    public static int posY;
    public static int velX;
    public static int velY;
    public static int targetX;
    public static int targetY;
    public static int mapWidth;
    public static int mapHeight;
    public static int scrollX;
    public static int scrollY;
    public static int tileX;
    public static int tileY;
    public static boolean scrolling;
    public static int enemyCount;
    public static int enemyX;
    public static int enemyY;
    public static int enemyDir;
    public static int enemyTimer;
    public static int itemCount;
    public static int itemX;
    public static int itemY;
    public static int doorX;
    public static int doorY;
    public static int keyCount;
    public static int timeLeft;
    public static boolean doorOpen;
    public static int blinkTimer;
    public static int textLine;
    public static int textLines;
    public static int gameOverTimer;
    public static int messageTimer;
    public static int messageId;
    public static int hintTimer;
    public static int hintId;
    public static int flashTimer;
    public static boolean showMessage;
    public static boolean showHint;
    public static boolean stageCleared;
    public static boolean timeUp;
    public static int stageTime;
    public static byte[] mapData;
    public static byte[] stageData;
    public static int worldState;
    public static int stageCount;
    public static byte[][] stageLayers;
    public static byte stageType;
    public static int spawnX;
    public static int spawnY;
    public static int selectedItem = -1;
    public static boolean itemHeld;
    public static int heldItem;
    public static int stage;
    public static boolean arcadeMode;
    public static boolean freshStart;
    public static int phase = -1;
    public static long lastFrameTime;
    public static short[] spriteOffsets;
    public static short[] spriteSizes;
    public static short[] counters = new short[19];
    public static short[] frameData;
    public static int animIndex;
    public static int animTimer;
    public static byte[] animData;
    public static short[] animOffsets;
    public static int pendingKey;
    public static int textX;
    public static int textY;
    public static boolean phaseRedraw;
    public static boolean resumeGame;
    public static RecordStore recordStore;
    public static int charStart;
    public static int charCount;
    public static short[] tableOffsets;
    public static byte[] charTable;
    public static byte[] charWidths;
    public static short[] textOffsets;
    public static byte[] digits = new byte[5];
    public static Image fontImage;
    public static byte[] glyphWidths;
    public static byte[] glyphX;
    public static byte[] glyphY;
    public static byte fontHeight;
    public static byte lineSpacing;
    public static int textWidth;
    public static int textHeight;
    public static int textColor;
    public static long messageTime;
    public static Image worldImage;
    public static byte[] textData;
    public static short[] textIndex;
    public static short boxX;
    public static short boxY;
    public static short boxWidth;
    public static short boxHeight;
    public static short boxColor;
    public static short boxBorder;
    public static short boxPadding;
    public static int boxLines;
    public static short boxOffset;
    public static int clipX;
    public static int clipY;
    private static int clipLeft;
    private static int clipTop;
    private static int clipRight;
    private static int clipBottom;
    public static int clipWidth;
    public static int clipHeight;
    public static final short[] screenRect = {0, 0, 176, 220};
    public static final short[] clipRect = new short[4];
    public static int clipDepth; // -1 = custom, 0 = screen
    private static final int[] fadeSteps = {31, 1, 0};
    private static final Random random = new Random(System.currentTimeMillis());
    public static byte[] paletteData;
    public static short[] paletteOffsets;
    public static short[] paletteColors;
    public static byte[] pixelData;
    public static byte[] maskData;
    public static short[] drawQueue = new short[2000];
    public static short[] queueOrder;
    public static byte[] queueFlags;
    public static byte[] queueLayers;
    public static short[] queueIndex;
    private static final int[] sourcePixels = new int[2500];
    private static final int[] targetPixels = new int[2500];
    public static int queueSize;
    public static int queueStart;
    public static int queueEnd;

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
        // The data sections are read in order from one stream. mapData takes what follows, sized
        // by the gap between offsets 4 and 5.
        loadFont(stream, offsets);
        repaintNow();
        loadFrames(stream);
        repaintNow();
        mapData = new byte[offsets[5] - offsets[4]];
        try {
            stream.readFully(mapData);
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
                        phaseRedraw = true;
                        resumeGame = true;
                        setPhase(14);
                        break;
                    }
                    System.out.println(pendingKey);
                    nextState = 20;
                    // An existing session resumes without restarting. Arcade play comes back
                    // paused.
                    if (worldImage != null && (worldState != 0 || arcadeMode && stage == 0)) {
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
                    drawSettingsMenu();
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
                        drawHelpHeader();
                    }
                    drawHighScores();
                    break;
                case 15:
                    drawCreditsScreen();
                    break;
                case 16:
                    drawAboutScreen();
                    break;
                case 17:
                    if (stateChanged) {
                        initNameEntry();
                    }
                    drawNameEntry();
                    break;
                case 18:
                    startStageGame();
                    phase = 10;
                    freshStart = true;
                    if (paused && stage > 0) {
                        hasSavedGame = true;
                    }
                    paused = false;
                    stage = 0;
                    phaseRedraw = true;
                    resumeGame = false;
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
                SoundManager.stop2();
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
                    scrollDirection = -1;
                    return;
                }
                if (action == 6) {
                    scrollDirection = 1;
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
                            resumeGame = true;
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
                            if (charCount > 0) {
                                selectionChanged = true;
                                charCount--;
                            }
                        } else if (charCount < 11) {
                            selectionChanged = true;
                            nameChars[charCount++] = charTable[tableOffsets[8] + cell];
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
                scrollDirection = 0;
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
        charCount = 0;
        nameChars = new byte[11];
    }

    public static final void findHighScoreRank() {
        newRank = -1;
        // Walks the 12-entry table from the bottom and expects it sorted high to low. It stops at
        // the first entry at least equal to stageTotalScore, so ties keep the older entry. With
        // 50, 40, 30 at ranks 9 to 11 and a total of 45, newRank is 10. It stays -1 if nothing is
        // beaten.
        for (int rank = 11; rank >= 0; rank--) {
            if (highScores[rank] >= stageTotalScore) {
                return;
            }
            newRank = rank;
        }
    }

    // Splits a number into at most five decimal digits, right-aligned in digits
    public static final void toDigits(int value) {
        // 305 leaves digits[2..4] = 3, 0, 5 and charStart 2. A value of 0 yields a single 0 at
        // index 4. This overwrites charCount.
        charCount = 5;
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
        if (phase == 0 && gameOverTimer == 0) {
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
            if (missActive || gameOverTimer > 0) {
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
        if (gameOverTimer > 0) {
            // Counts frames up from 1 and ends the round on frame 25. Stage 0 ends the session and
            // keeps a new best score. Other stages add the score to stageTotalScore and move to
            // the next stage.
            gameOverTimer++;
            if (gameOverTimer >= 25) {
                if (stage == 0) {
                    if (bestScore < score) {
                        bestScore = (short) score;
                        saveHighScores();
                        nextState = 12;
                    } else {
                        nextState = 5;
                    }
                } else {
                    stageTotalScore += score;
                    nextStage();
                    phase = 16;
                    phaseRedraw = true;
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
                gameOverTimer++;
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
    public static final void nextStage() {
        saveGame();
    }

    /**
     * Starts the standalone catch game from the game menu; frees a world level left behind.
     */
    public static final void startStageGame() {
        unloadLevel();
    }

    public static final void prepareDraw() {
        clipDepth = 0;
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
        gameOverTimer = 0;
        missActive = false;
        clipDepth = 0;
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
    public static final void updateEntities2()
    {
        try
        {
            viewZ = -1;
            // viewZ is the live index of the sprite being processed. Other code reads it through
            // keyCount, itemY and viewY.
            while (++viewZ < messages.size())
            {
                tileOffsets = (short[])messages.elementAt(viewZ);
                if (tileOffsets[0] < 0)
                {
                    // let the map object this entity came from spawn again
                    if (tileOffsets[12] >= 0)
                    {
                        // Map objects use 8 shorts per record, and offset 7 is the spawned flag
                        // checked by the scan at the end of this method. Clearing it lets the
                        // object spawn again once it is back in range.
                        itemData[tileOffsets[12] + 7] = 0;
                    }
                    // Removal shifts every later element down by one. The stored sprite indices
                    // above this slot are decremented so they keep naming the same entities.
                    messages.removeElementAt(viewZ);
                    if (itemY > viewZ)
                    {
                        itemY--;
                    }
                    if (keyCount > viewZ)
                    {
                        keyCount--;
                    }
                    if (viewY > viewZ)
                    {
                        viewY--;
                    }
                    // Step back so the ++ in the loop condition revisits this slot, which now
                    // holds the next entity.
                    viewZ--;
                    continue;
                }
                // Off-screen cull with 60 px side margins around the 176 px wide view (240 - 64).
                // Example: with clipX = 100, the entity is out when its right edge is below 39 or
                // its left edge is past 336. The vertical test applies only while tileX is
                // 0. Types 9 and 13 and entities already walking home (state 99) are never culled
                // here.
                if (tileOffsets[0] != 9 && tileOffsets[0] != 13 && ((tileOffsets[1] + tileOffsets[3]) < clipX - 60 - 1 || (tileOffsets[1] - tileOffsets[3]) > clipX + 240 - 64 + 60 || tileX == 0 && (tileOffsets[2] < (clipY - 55) - 1 || (tileOffsets[2] - tileOffsets[4]) > clipY + 275 - 55 + 55)) && tileOffsets[9] != 99)
                {
                    // Entities that came from a map object (or are type 7) and are away from their
                    // home x in [17] walk back instead of dying. [10] becomes the sign of the
                    // direction toward home.
                    if (tileOffsets[1] != tileOffsets[17] && (tileOffsets[12] >= 0 || tileOffsets[0] == 7))
                    {
                        tileOffsets[9] = 99;
                        tileOffsets[10] = (short)(tileOffsets[17] <= tileOffsets[1] ? -1 : 1);
                        continue;
                    }
                    // Marked dead here. The actual removal happens when a later pass reaches this
                    // slot.
                    tileOffsets[0] = -1;
                    if (tileOffsets[15] > 0)
                    {
                        // Only a positive [15] counts as a link into animOffsets, and the linked slot
                        // is freed by setting its first value to -1.
                        animOffsets[tileOffsets[15] + 0] = -1;
                    }
                    continue;
                }
                // States 90 and up are outside the behaviour switch. 90 is a 9-tick death
                // countdown, and any other value in this range walks the entity back to [17].
                if (tileOffsets[9] >= 90)
                {
                    if (tileOffsets[9] == 90)
                    {
                        tileOffsets[11] = (short)(tileOffsets[11] + 1);
                        if (tileOffsets[11] >= 9)
                        {
                            if (tileOffsets[0] == 5)
                            {
                                stageData[8] = (byte)(stageData[8] + 1);
                            }
                            else if (tileOffsets[0] == 4)
                            {
                                if (tileOffsets[15] > 0)
                                {
                                    spawnParticle(11, animOffsets[tileOffsets[15] + 3], tileOffsets[15], true);
                                    tileOffsets[15] = -1;
                                }
                                stageData[6] = (byte)(stageData[6] + 1);
                            }
                            tileOffsets[0] = -1;
                        }
                    }
                    else
                    {
                        tileOffsets[1] = (short)(tileOffsets[1] + tileOffsets[10] * tileOffsets[8]);
                        // Direction times remaining distance is zero or negative once home is
                        // reached or overshot, so x snaps to [17] and normal behaviour resumes.
                        if (tileOffsets[10] * (tileOffsets[17] - tileOffsets[1]) <= 0)
                        {
                            tileOffsets[1] = tileOffsets[17];
                            tileOffsets[9] = 0;
                        }
                        if (tileOffsets[1] + tileOffsets[5] >= clipX || tileOffsets[1] - tileOffsets[5] < clipX + 240 - 64)
                        {
                            tileOffsets[9] = 0;
                        }
                        if (tileOffsets[15] > 0)
                        {
                            // x minus [16] (last tick's x) is the displacement for this tick,
                            // which keeps the linked segment moving with the entity.
                            updateBalloon(tileOffsets[15], tileOffsets[1] - tileOffsets[16], 0, false);
                        }
                    }
                }
                else
                {
                    // dx is an unsigned distance. dy is signed, player minus entity, and is
                    // positive when velY is the larger value.
                    int dx = abs(velX - tileOffsets[1]);
                    int dy = velY - tileOffsets[2];
                    switch (tileOffsets[0])
                    {
                        case 0:
                            advanceFrame();
                            tileOffsets[1] = (short)(tileOffsets[1] + tileOffsets[10] * tileOffsets[8]);
                            tileOffsets[18] = (short)(250 + tileOffsets[14]);
                            if (tileOffsets[9] == 0)
                            {
                                if (tileOffsets[19] == 0 && playerPosition == tileOffsets[10] && abs((velX + playerPosition * 5) - tileOffsets[1]) <= 5)
                                {
                                    int grabY = tileOffsets[2] + 35;
                                    // The grab happens only when the player is within 7 px of
                                    // grabY, or when grabY lies between posY and velY.
                                    // Any other case leaves the entity untouched this tick.
                                    if (abs(velY - grabY) > 7 && (velY > grabY || posY < grabY) && (velY < grabY || posY > grabY))
                                    {
                                        break;
                                    }
                                    mapHeight = 109;
                                    velX = tileOffsets[1] - playerPosition * 5;
                                    velY = grabY;
                                    tileOffsets[9] = 1;
                                    setPlayerState(29);
                                    tileOffsets[6] = (short)(tileOffsets[6] - 1);
                                    tileOffsets[19] = tileOffsets[2];
                                    // mapWidth is 16.16 fixed point, so << 16 turns a whole-pixel
                                    // speed into that format. The sign comes from playerPosition,
                                    // which is compared against the ±1 direction in [10]
                                    // throughout this method.
                                    mapWidth = playerPosition * tileOffsets[8] << 16;
                                    scrollX = 0;
                                    queueEnd = boxHeight << 4;
                                    keyCount = viewZ;
                                    break;
                                }
                                // [19] holds the y where the grab began. The entity climbs 3 px
                                // per tick until it is back at or above that y.
                                if (tileOffsets[19] > 0 && tileOffsets[19] < tileOffsets[2])
                                {
                                    tileOffsets[2] = (short)(tileOffsets[2] - 3);
                                }
                            }
                            break;
                        case 1:
                            // [28] is the signed span from [19] to [20]. It is zeroed once the
                            // entity is more than 12 px past [20] in that direction.
                            tileOffsets[28] = (short)(tileOffsets[20] - tileOffsets[19]);
                            if (tileOffsets[28] > 0 && tileOffsets[1] + 12 < tileOffsets[20] || tileOffsets[28] < 0 && tileOffsets[1] - 12 > tileOffsets[20])
                            {
                                tileOffsets[28] = 0;
                            }
                            switch (tileOffsets[9])
                            {
                                case 0:
                                    tileOffsets[27] = (short)(tileOffsets[27] - 1);
                                    if (tileOffsets[14] == 2)
                                    {
                                        if (dy > 0 || dx > 64)
                                        {
                                            int aheadX = tileOffsets[1] + tileOffsets[10] * 11;
                                            // Looks 11 px ahead. Once that point leaves the
                                            // [19]..[20] range, the entity switches to wandering
                                            // with a fresh timer.
                                            if (tileOffsets[10] < 0 && aheadX < Math.min(tileOffsets[19], tileOffsets[20]) || tileOffsets[10] > 0 && aheadX > Math.max(tileOffsets[19], tileOffsets[20]))
                                            {
                                                tileOffsets[9] = 1;
                                                tileOffsets[11] = 0;
                                            }
                                        }
                                        else
                                        {
                                            tileOffsets[9] = 3;
                                            tileOffsets[10] = (short)(tileOffsets[19] <= tileOffsets[20] ? 1 : -1);
                                        }
                                    }
                                    if (tileOffsets[9] == 0)
                                    {
                                        stepAndMeasure();
                                        if (tileOffsets[18] == 237 && randomInRange(1, 100) >= 35)
                                        {
                                            tileOffsets[9] = 1;
                                            tileOffsets[11] = 0;
                                        }
                                    }
                                    break;
                                case 1:
                                    updateWander(false);
                                    // Every listed condition must fail before an attack starts.
                                    // The random threshold drops with difficulty: with
                                    // difficulty = 2 it is 50 - 30 = 20.
                                    if (tileOffsets[9] != 0 || tileX == 16 || dx > dy || tileOffsets[27] > 0 || tileOffsets[28] != 0 || randomInRange(1, 100) < (50 - difficulty * 15) || tileOffsets[10] * (velX - tileOffsets[1]) <= 0 || enemyY == 2)
                                    {
                                        break;
                                    }
                                    tileOffsets[9] = 2;
                                    // [11] counts up from -6, giving six aiming ticks with frame
                                    // 238 before the shot on tick 0.
                                    tileOffsets[11] = -6;
                                    break;
                                case 2:
                                    if (dy <= 0)
                                    {
                                        tileOffsets[9] = 0;
                                        tileOffsets[11] = 0;
                                    }
                                    else if (tileOffsets[11] < 0)
                                    {
                                        tileOffsets[18] = 238;
                                        tileOffsets[10] = (short)(velX <= tileOffsets[1] ? -1 : 1);
                                    }
                                    else
                                    {
                                        tileOffsets[18] = 239;
                                        if (tileOffsets[11] == 0)
                                        {
                                            spawnParticle(0, tileOffsets[1] + tileOffsets[10] * 4, tileOffsets[2], false);
                                            // Cooldown before the next attack, decremented once
                                            // per tick in state 0. With difficulty = 2 it is 30 -
                                            // 14 = 16 ticks.
                                            tileOffsets[27] = (short)(30 - difficulty * 7);
                                        }
                                        else if (tileOffsets[11] >= 3)
                                        {
                                            tileOffsets[9] = 1;
                                            tileOffsets[11] = 0;
                                        }
                                    }
                                    tileOffsets[11] = (short)(tileOffsets[11] + 1);
                                    break;
                                case 3:
                                    stepAndMeasure();
                                    // Together with the call above, this moves the entity two
                                    // steps per tick in this state. Only the second result is
                                    // tested.
                                    if (stepAndMeasure() >= 0)
                                    {
                                        tileOffsets[9] = 4;
                                    }
                                    break;
                                case 4:
                                    if (stepAndMeasure() > 20)
                                    {
                                        tileOffsets[10] = (short)(-tileOffsets[10]);
                                        tileOffsets[9] = 5;
                                    }
                                    break;
                                case 5:
                                    if (dy > 0)
                                    {
                                        if (stepAndMeasure() <= 0)
                                        {
                                            tileOffsets[9] = 0;
                                        }
                                    }
                                    else
                                    {
                                        tileOffsets[1] = (short)(tileOffsets[20] - tileOffsets[10] * 20);
                                    }
                                    break;
                            }
                            break;
                        case 2:
                            if (jumping && dy == 0)
                            {
                                int gap;
                                // gap is the distance ahead of the player along its facing, minus
                                // 18. From -10 up to the entity's extent [3], the action starts
                                // immediately with 4 frames.
                                if ((gap = playerPosition * (tileOffsets[1] - velX) - 18) > -10 && gap < tileOffsets[3])
                                {
                                    setPlayerState(23);
                                    spawnY = 4;
                                    mapWidth = playerPosition * (tileOffsets[8] + 1) << 16;
                                    itemY = viewZ;
                                    jumping = false;
                                }
                                else if (gap > 0 && gap <= 50)
                                {
                                    int boost;

                                    setPlayerState(23);
                                    if (mapWidth != 0)
                                    {
                                        spawnY = spawnY + 1;
                                    }
                                    // Example: gap = 30, [8] = 2, spawnY = 4 gives (30 + 4 *
                                    // 1) << 16 = 2228224. A quarter of that plus 1 is 557057,
                                    // about 8.5 px per tick. The cap 655360 is 10 px in 16.16.
                                    boost = (gap + (tileOffsets[8] + 2) * (5 - spawnY)) << 16;
                                    mapWidth = playerPosition * Math.min(1 + boost / 4, 655360);
                                    itemY = viewZ;
                                    jumping = false;
                                }
                            }
                            if (tileOffsets[9] >= 2 && tileOffsets[9] <= 4)
                            {
                                releaseSprite();
                            }
                            switch (tileOffsets[9])
                            {
                                case 0:
                                {
                                    int side;

                                    // side is negative when the player is behind the entity's
                                    // facing, and its size is the distance. The branches below
                                    // pick a reaction from distance bands.
                                    if ((side = tileOffsets[10] * (velX - tileOffsets[1])) < 0)
                                    {
                                        if (side >= -playerPosition * 8)
                                        {
                                            tileOffsets[9] = 2;
                                            tileOffsets[11] = -1;
                                        }
                                        else if (side >= -50)
                                        {
                                            tileOffsets[9] = 5;
                                            tileOffsets[20] = 3;
                                            tileOffsets[11] = (short)(-1 + difficulty);
                                        }
                                    }
                                    else if (tileOffsets[19] > 0)
                                    {
                                        if (side <= 45)
                                        {
                                            tileOffsets[9] = 2;
                                            tileOffsets[10] = (short)(-tileOffsets[10]);
                                            tileOffsets[11] = -1;
                                        }
                                        else if (side <= 60)
                                        {
                                            tileOffsets[9] = 3;
                                            tileOffsets[11] = -1;
                                        }
                                    }
                                    else if (side <= 50)
                                    {
                                        tileOffsets[10] = -1;
                                        tileOffsets[9] = 2;
                                    }
                                    if (tileOffsets[20] > 0)
                                    {
                                        if (tileOffsets[20] == 1)
                                        {
                                            // Over [11] = 0..7 this shows frames 182 to 185,
                                            // advancing every 2 ticks.
                                            tileOffsets[18] = (short)(182 + tileOffsets[11] / 2);
                                            if (tileOffsets[11] >= 7)
                                            {
                                                tileOffsets[20] = 0;
                                                tileOffsets[11] = -1;
                                            }
                                        }
                                        else if (tileOffsets[11] <= 5)
                                        {
                                            tileOffsets[18] = (short)(186 + tileOffsets[11] / 2);
                                            if (tileOffsets[11] == 5)
                                            {
                                                tileOffsets[11] = (short)(-1 + difficulty);
                                                tileOffsets[9] = 5;
                                            }
                                        }
                                        else
                                        {
                                            tileOffsets[18] = 191;
                                            if (tileOffsets[11] >= 12)
                                            {
                                                tileOffsets[20] = 0;
                                                tileOffsets[11] = -1;
                                            }
                                        }
                                    }
                                    else
                                    {
                                        tileOffsets[18] = 182;
                                        if (tileOffsets[11] >= 23)
                                        {
                                            if (randomInRange(1, 100) > 133)
                                            {
                                                tileOffsets[20] = 1;
                                            }
                                            else
                                            {
                                                tileOffsets[20] = 2;
                                            }
                                            tileOffsets[11] = -1;
                                        }
                                    }
                                    tileOffsets[11] = (short)(tileOffsets[11] + 1);
                                    break;
                                }
                                case 2:
                                    tileOffsets[18] = 196;
                                    tileOffsets[14] = (short)(tileOffsets[14] + 1);
                                    // 196608 * 2 is 6 px per tick in 16.16. The player is knocked
                                    // into state 11 only when moving at least that fast in the
                                    // same direction and at least 28 px away.
                                    if (tileX == 0 && playerPosition == tileOffsets[10] && abs(mapWidth) >= 196608 * 2 && dx >= 28)
                                    {
                                        tileX = 11;
                                    }
                                    if (tileOffsets[14] >= 4)
                                    {
                                        tileOffsets[14] = 0;
                                    }
                                    advanceFrame();
                                    if (tileOffsets[8] < 12)
                                    {
                                        // [19] is a 12-bit fraction accumulator. Adding 2048 (half
                                        // a unit) each tick raises speed [8] by 1 every second
                                        // tick until it reaches 12.
                                        tileOffsets[19] = (short)(tileOffsets[19] + 2048);
                                        tileOffsets[8] = (short)(tileOffsets[8] + (tileOffsets[19] >> 12));
                                        tileOffsets[19] = (short)(tileOffsets[19] & 0xfff);
                                    }
                                    tileOffsets[1] = (short)(tileOffsets[1] + tileOffsets[10] * tileOffsets[8]);
                                    // [14] cycles 0..3. It is divided by [6], so [6] must never be
                                    // 0 in this state.
                                    tileOffsets[18] = (short)(tileOffsets[18] + tileOffsets[14] / tileOffsets[6]);
                                    break;
                                case 3:
                                    if (tileOffsets[11] < 6)
                                    {
                                        if (tileOffsets[11] == 0)
                                        {
                                            tileOffsets[22] = (short)randomFrame();
                                        }
                                        else if (tileOffsets[11] == 3)
                                        {
                                            spawnParticle(1, tileOffsets[1] - 7, tileOffsets[2] - 13, false);
                                            tileOffsets[22] = -1;
                                        }
                                        // Frames 200 and 201, three ticks each. The projectile
                                        // spawns on tick 3.
                                        tileOffsets[18] = (short)(200 + tileOffsets[11] / 3);
                                    }
                                    else
                                    {
                                        if (tileOffsets[11] > 6)
                                        {
                                            tileOffsets[10] = (short)(-tileOffsets[10]);
                                            tileOffsets[9] = 2;
                                        }
                                        tileOffsets[18] = 182;
                                    }
                                    tileOffsets[11] = (short)(tileOffsets[11] + 1);
                                    break;
                                case 4:
                                    tileOffsets[18] = 202;
                                    if (tileX == 0)
                                    {
                                        tileOffsets[0] = -1;
                                        itemY = -1;
                                        freshStart = true;
                                    }
                                    else if (tileX != 24)
                                    {
                                        tileOffsets[9] = 2;
                                        itemY = -1;
                                    }
                                    break;
                                case 5:
                                    tileOffsets[18] = 189;
                                    if (tileOffsets[11] == 5)
                                    {
                                        if (tileOffsets[20] == 2)
                                        {
                                            // Jumps the counter to 10, so state 0 resumes at 11
                                            // instead of 0.
                                            tileOffsets[11] = (short)(tileOffsets[11] + 5);
                                            tileOffsets[9] = 0;
                                        }
                                        else
                                        {
                                            tileOffsets[9] = 2;
                                        }
                                    }
                                    else if (tileOffsets[11] > 2)
                                    {
                                        tileOffsets[18] = (short)(tileOffsets[18] + 1);
                                        if (dx <= 50 && tileOffsets[10] * (tileOffsets[1] - velX) >= 6)
                                        {
                                            tileOffsets[20] = 3;
                                        }
                                    }
                                    tileOffsets[11] = (short)(tileOffsets[11] + 1);
                                    break;
                                case 6:
                                    advanceFrame();
                                    tileOffsets[1] = (short)(tileOffsets[1] + tileOffsets[10] * 3);
                                    tileOffsets[18] = (short)(192 + tileOffsets[14]);
                                    // The entity stops 18 px short of [20]. [20] was set from
                                    // velX in state 7, so equality means the player has not
                                    // moved since then.
                                    if (tileOffsets[10] * (tileOffsets[20] - tileOffsets[1]) < 18)
                                    {
                                        tileOffsets[1] = (short)(tileOffsets[20] - tileOffsets[10] * 18);
                                        if (tileOffsets[20] == velX)
                                        {
                                            tileOffsets[9] = 8;
                                            setPlayerState(37);
                                        }
                                        else
                                        {
                                            tileOffsets[9] = (short)(tileOffsets[9] + 1);
                                        }
                                        tileOffsets[11] = 0;
                                    }
                                    break;
                                case 7:
                                    tileOffsets[11] = (short)(tileOffsets[11] + 1);
                                    if (tileOffsets[11] >= 5 && tileOffsets[11] < 9)
                                    {
                                        // Frames 205 and 206 on ticks 5 to 8. The spawn fires
                                        // once, on tick 8.
                                        tileOffsets[18] = (short)(205 + (tileOffsets[11] - 5) / 2);
                                        if (tileOffsets[11] == 8)
                                        {
                                            // From here tileOffsets is element 0, so the spawn
                                            // uses element 0's position, and the [16] write at the
                                            // end of this pass also lands on element 0.
                                            tileOffsets = (short[])messages.elementAt(0);
                                            addScorePopup(99, 2, 0);
                                            spawnParticle(17, tileOffsets[1], tileOffsets[2], true);
                                        }
                                    }
                                    else
                                    {
                                        tileOffsets[18] = 182;
                                        if (tileOffsets[11] >= 14 && mapWidth == 0)
                                        {
                                            tileOffsets[20] = (short)velX;
                                            // Returns to state 6 to approach the player's current
                                            // x. It waits for mapWidth to reach 0 first.
                                            tileOffsets[9] = (short)(tileOffsets[9] - 1);
                                            moving = tileOffsets[1] > velX;
                                            tileOffsets[10] = (short)(!moving ? 1 : -1);
                                        }
                                    }
                                    break;
                                case 8:
                                    tileOffsets[11] = (short)(tileOffsets[11] + 1);
                                    if (tileOffsets[11] >= 5 && tileOffsets[11] < 23)
                                    {
                                        // Alternates frames 203 and 204 every 3 ticks between
                                        // ticks 5 and 22.
                                        tileOffsets[18] = (short)(203 + (tileOffsets[11] - 5) / 3 % 2);
                                    }
                                    else
                                    {
                                        tileOffsets[18] = 182;
                                    }
                                    break;
                            }
                            break;
                        case 3:
                            if (jumping && landOnActor())
                            {
                                keyCount = viewZ;
                                setPlayerState(19);
                            }
                            if (velY >= tileOffsets[2] && posY < tileOffsets[2] && abs(velX - tileOffsets[1]) <= tileOffsets[3] && tileOffsets[9] <= 3 && tileX != 16)
                            {
                                setPlayerState(22);
                                tileOffsets[9] = 2;
                            }
                            switch (tileOffsets[9])
                            {
                                case 0:
                                    patrol(245);
                                    break;
                                case 1:
                                    updateWander(false);
                                    break;
                                case 2:
                                    tileOffsets[18] = 247;
                                    tileOffsets[11] = (short)(tileOffsets[11] + 1);
                                    if (tileOffsets[11] >= 5)
                                    {
                                        tileOffsets[9] = 0;
                                        tileOffsets[11] = 0;
                                    }
                                    break;
                                case 3:
                                    advanceFrame();
                                    tileOffsets[1] = (short)(tileOffsets[1] + tileOffsets[10] * 4);
                                    tileOffsets[18] = (short)(245 + tileOffsets[14]);
                                    tileOffsets[11] = (short)(tileOffsets[11] + 1);
                                    if (tileOffsets[11] >= 50)
                                    {
                                        tileOffsets[22] = 0;
                                        tileOffsets[9] = 0;
                                        tileOffsets[11] = 0;
                                    }
                                    else if (tileOffsets[10] * (tileOffsets[1] - tileOffsets[17]) >= tileOffsets[19])
                                    {
                                        tileOffsets[10] = (short)(-tileOffsets[10]);
                                    }
                                    break;
                                case 4:
                                {
                                    advanceFrame();
                                    tileOffsets[18] = (short)(247 + tileOffsets[14]);
                                    // [20] is vertical speed in 1/1024 px. Adding 2048 per tick
                                    // adds 2 px/tick, and the check keeps the sum inside the short
                                    // range.
                                    if (tileOffsets[20] + 2048 <= 32767)
                                    {
                                        tileOffsets[20] = (short)(tileOffsets[20] + 2048);
                                    }
                                    tileOffsets[2] = (short)(tileOffsets[2] + (tileOffsets[20] >> 10));
                                    // Horizontal speed [8] is in the same units and loses 256 (a
                                    // quarter pixel) per tick. It moves x only while positive.
                                    tileOffsets[8] = (short)(tileOffsets[8] - 256);
                                    if (tileOffsets[8] > 0)
                                    {
                                        tileOffsets[1] = (short)(tileOffsets[1] + (tileOffsets[10] * tileOffsets[8] >> 10));
                                    }
                                    // Leaving the level marks the entity dead, but the rest of
                                    // this tick still runs on it.
                                    if (tileOffsets[1] < 0 || tileOffsets[1] >= boxLines)
                                    {
                                        releaseSprite();
                                        tileOffsets[0] = -1;
                                    }

                                    int groundY = findGroundY(tileOffsets[1], tileOffsets[2], tileOffsets[2] - (tileOffsets[20] >> 10), false, false);

                                    if (groundY > 0)
                                    {
                                        if (stageCount >= 4)
                                        {
                                            tileOffsets[21] = (short)groundY;
                                            // [20] still equal to 2048 means only one tick of fall
                                            // before hitting the surface. That case takes the
                                            // shorter landing.
                                            if (tileOffsets[20] == 2048)
                                            {
                                                tileOffsets[2] = (short)(groundY + 11 - 5);
                                                tileOffsets[11] = 8;
                                                spawnMarker(false, tileOffsets[1], groundY);
                                            }
                                            else
                                            {
                                                tileOffsets[2] = (short)(groundY + 11);
                                                tileOffsets[11] = 0;
                                                spawnParticle(14, tileOffsets[1], groundY, true);
                                            }
                                            addScorePopup(11, 2, 0);
                                            tileOffsets[8] = 2560;
                                            tileOffsets[9] = 5;
                                            releaseSprite();
                                        }
                                        else
                                        {
                                            if (tileOffsets[8] <= 0)
                                            {
                                                tileOffsets[9] = 2;
                                                tileOffsets[7] = (short)(tileOffsets[7] - 1);
                                                tileOffsets[6] = (short)(tileOffsets[6] + 1);

                                                // mapData holds 6 bytes per type starting at 252,
                                                // and offset 5 is the restored speed. Example: type
                                                // 3 reads index 252 + 18 + 5 = 275.
                                                tileOffsets[8] = mapData[252 + 6 * tileOffsets[0] + 5];
                                            }
                                            tileOffsets[20] = 0;
                                            tileOffsets[2] = (short)groundY;
                                        }
                                    }
                                    if (hitsWall())
                                    {
                                        tileOffsets[10] = (short)(-tileOffsets[10]);
                                        addScorePopup(5, 2, 0);
                                    }
                                    break;
                                }
                                case 5:
                                    if (tileOffsets[11] < 8)
                                    {
                                        tileOffsets[11] = (short)(tileOffsets[11] + 1);
                                        break;
                                    }
                                    if (tileOffsets[8] > 0)
                                    {
                                        tileOffsets[8] = (short)(tileOffsets[8] - 256);
                                        tileOffsets[1] = (short)(tileOffsets[1] + (tileOffsets[10] * tileOffsets[8] >> 10));
                                    }
                                    // Rises 1 px per tick until within 5 px of the surface y saved
                                    // in [21]. It settles into state 6 only once speed is also
                                    // spent, and [20] then keeps the rest y.
                                    if (tileOffsets[2] - tileOffsets[21] > 5)
                                    {
                                        tileOffsets[2] = (short)(tileOffsets[2] - 1);
                                    }
                                    else if (tileOffsets[8] <= 0)
                                    {
                                        tileOffsets[9] = 6;
                                        tileOffsets[8] = 0;
                                        tileOffsets[20] = tileOffsets[2];
                                    }
                                    break;
                                case 6:
                                    // [27] paces the splash effect: one splash, then 16 ticks
                                    // before the next.
                                    if (tileOffsets[27] == 0)
                                    {
                                        spawnMarker(false, tileOffsets[1], tileOffsets[21]);
                                        tileOffsets[27] = 16;
                                    }
                                    else
                                    {
                                        tileOffsets[27] = (short)(tileOffsets[27] - 1);
                                    }
                                    if (tileOffsets[8] == 0)
                                    {
                                        // A new drift count in multiples of 3. The entity moves 1
                                        // px only at the end of a count, so it bobs slowly around
                                        // the rest y in [20].
                                        tileOffsets[8] = (short)(randomInRange(-1, 1) * 3);
                                    }
                                    else if (tileOffsets[8] > 0)
                                    {
                                        if (tileOffsets[20] > tileOffsets[2] - 2)
                                        {
                                            if (tileOffsets[8] == 1)
                                            {
                                                tileOffsets[2] = (short)(tileOffsets[2] + 1);
                                            }
                                            tileOffsets[8] = (short)(tileOffsets[8] - 1);
                                        }
                                        else
                                        {
                                            tileOffsets[8] = 0;
                                        }
                                    }
                                    else if (tileOffsets[20] < tileOffsets[2])
                                    {
                                        if (tileOffsets[8] == -1)
                                        {
                                            tileOffsets[2] = (short)(tileOffsets[2] - 1);
                                        }
                                        tileOffsets[8] = (short)(tileOffsets[8] + 1);
                                    }
                                    else
                                    {
                                        tileOffsets[8] = 0;
                                    }
                                    break;
                            }
                            break;
                        case 4:
                            if (jumping && tileOffsets[15] >= 0 && dy == 0 && abs(velX + playerPosition * 14 - tileOffsets[1]) <= 6 && tileOffsets[9] <= 1)
                            {
                                keyCount = viewZ;
                                setPlayerState(26);
                                jumping = false;
                            }
                            // A linked animOffsets slot whose first value reaches 10 ends this
                            // entity's normal behaviour. It is counted in stageData[3] and switches
                            // to state 2.
                            if (tileOffsets[9] <= 1 && tileOffsets[15] > 0 && animOffsets[tileOffsets[15] + 0] >= 10)
                            {
                                stageData[3] = (byte)(stageData[3] + 1);
                                tileOffsets[9] = 2;
                                tileOffsets[11] = 0;
                                releaseSprite();
                                tileOffsets[17] = 0;
                            }
                            switch (tileOffsets[9])
                            {
                                case 0:
                                    patrol(255);
                                    break;
                                case 1:
                                    updateWander(true);
                                    tileOffsets[18] = 253;
                                    break;
                                case 2:
                                    if (tileOffsets[26] > 0)
                                    {
                                        spawnParticle(6, tileOffsets[1], tileOffsets[2] - 35, false);
                                        tileOffsets[26] = 0;
                                    }
                                    tileOffsets[18] = 254;
                                    tileOffsets[11] = (short)(tileOffsets[11] + 1);
                                    if (tileOffsets[11] >= 4)
                                    {
                                        tileOffsets[11] = 0;
                                        tileOffsets[9] = 3;
                                        triggerSpawns(tileOffsets[1], tileOffsets[2]);
                                        // triggerSpawns can leave tileOffsets pointing at
                                        // another record, so this entity is fetched again by its
                                        // index before the remaining writes.
                                        tileOffsets = (short[])messages.elementAt(viewZ);
                                        SoundManager.requestedTrack = 6;
                                    }
                                    break;
                                case 3:
                                    if (tileOffsets[15] > 0)
                                    {
                                        animOffsets[tileOffsets[15] + 0] = -1;
                                        tileOffsets[22] = 0;
                                        tileOffsets[15] = -1;
                                    }
                                    if (tileOffsets[11] < 8)
                                    {
                                        tileOffsets[18] = (short)(261 + tileOffsets[11] / 2 % 2);
                                    }
                                    else
                                    {
                                        tileOffsets[18] = 263;
                                    }
                                    if (tileOffsets[11] >= 12)
                                    {
                                        tileOffsets[11] = 0;
                                    }
                                    else
                                    {
                                        tileOffsets[11] = (short)(tileOffsets[11] + 1);
                                    }
                                    break;
                            }
                            // With [25] == 2, frames up to 263 use the alternate set 11 frames
                            // further on.
                            if (tileOffsets[25] == 2 && tileOffsets[18] <= 263)
                            {
                                tileOffsets[18] = (short)(tileOffsets[18] + 11);
                            }
                            if (tileOffsets[15] > 0 && tileOffsets[9] < 2)
                            {
                                updateBalloon(tileOffsets[15], tileOffsets[1] - tileOffsets[16], 0, false);
                            }
                            break;
                        case 5:
                            if (tileOffsets[9] <= 5)
                            {
                                updateSpriteState(dy, dx, 208);
                            }
                            else if (tileOffsets[9] == 6)
                            {
                                tileOffsets[18] = (short)(217 + tileOffsets[11] / 2 % 2);
                                tileOffsets[11] = (short)(tileOffsets[11] + 1);
                                if (tileOffsets[11] >= 9)
                                {
                                    tileOffsets[11] = 0;
                                    viewY = -1;
                                    tileOffsets[18] = 207;
                                    tileOffsets[9] = 5;
                                }
                            }
                            else
                            {
                                tileOffsets[18] = (short)(212 + tileOffsets[11] / 2 % 2);
                                tileOffsets[11] = (short)(tileOffsets[11] + 1);
                                if (tileOffsets[11] >= 12)
                                {
                                    tileOffsets[11] = 0;
                                    tileOffsets[9] = 5;
                                }
                            }
                            break;
                        case 6:
                            if (tileOffsets[9] == 0)
                            {
                                patrol(219);
                                if (jumping && tileOffsets[20] == 0 && landOnActor())
                                {
                                    keyCount = viewZ;
                                    setPlayerState(30);
                                    tileOffsets[9] = 2;
                                    faceTarget();
                                }
                            }
                            else if (tileOffsets[9] == 1)
                            {
                                updateWander(false);
                            }
                            else if (tileOffsets[9] == 2)
                            {
                                if (abs(velY - tileOffsets[9]) < 20 && tileX != 2 && tileX != 30)
                                {
                                    tileOffsets[9] = 0;
                                    viewY = -1;
                                    tileOffsets[2] = (short)velY;
                                }
                            }
                            break;
                        case 7:
                            // Type 7 rides on the entity just before it in the list and dies if
                            // that entity is not type 6. A type 7 must therefore never sit at
                            // index 0.
                            if (((short[])messages.elementAt(viewZ - 1))[0] != 6)
                            {
                                tileOffsets[0] = -1;
                                continue;
                            }
                            tileOffsets[1] = ((short[])messages.elementAt(viewZ - 1))[1];
                            tileOffsets[2] = ((short[])messages.elementAt(viewZ - 1))[2];
                            tileOffsets[10] = ((short[])messages.elementAt(viewZ - 1))[10];
                            advanceFrame();
                            if (tileOffsets[9] == 0)
                            {
                                if (tileOffsets[20] > 0)
                                {
                                    tileOffsets[0] = -1;
                                }
                                else
                                {
                                    tileOffsets[18] = 225;
                                    if (((short[])messages.elementAt(viewZ - 1))[9] == 0)
                                    {
                                        // Copies the carrier's animation phase so both stay in
                                        // step while the carrier is idle.
                                        tileOffsets[14] = ((short[])messages.elementAt(viewZ - 1))[14];
                                    }
                                    else if (viewY == viewZ)
                                    {
                                        tileOffsets[9] = 1;
                                        tileOffsets[7] = (short)(tileOffsets[7] - 2);
                                        tileOffsets[6] = (short)(tileOffsets[6] - 1);
                                    }
                                }
                            }
                            else
                            {
                                tileOffsets[18] = 231;
                                if (tileOffsets[9] == 0)
                                {
                                    tileOffsets[7] = (short)(tileOffsets[7] + 2);
                                    tileOffsets[9] = 0;
                                    tileOffsets[6] = (short)(tileOffsets[6] + 1);
                                }
                                else if (viewY < 0)
                                {
                                    tileOffsets[0] = -1;
                                    tileOffsets[20] = 1;
                                }
                            }
                            tileOffsets[18] = (short)(tileOffsets[18] + tileOffsets[14]);
                            break;
                        case 8:
                            if (tileOffsets[25] == -2)
                            {
                                tileOffsets[18] = (short)(326 + tileOffsets[11] % 3);
                            }
                            else
                            {
                                tileOffsets[18] = (short)(323 + tileOffsets[11] % 9);
                            }
                            tileOffsets[11] = (short)(tileOffsets[11] + 1);
                            // Contact zone 38 px ahead of the entity, ±13 px, and within 36 px
                            // below its y.
                            if (tileOffsets[2] - 36 < velY && abs((tileOffsets[1] + tileOffsets[10] * 38) - velX) <= 13)
                            {
                                if (tileX != 15 && tileX != 13)
                                {
                                    viewY = viewZ;
                                    setPlayerState(15);
                                }
                                else if (tileOffsets[11] >= tileOffsets[23])
                                {
                                    setPlayerState(33);
                                }
                            }
                            // viewZ is tested first so index 0 never reads element -1. This
                            // entity lives only while the previous one stays in state 6.
                            if (viewZ == 0 || ((short[])messages.elementAt(viewZ - 1))[9] != 6)
                            {
                                tileOffsets[0] = -1;
                            }
                            else if (tileOffsets[11] >= tileOffsets[23])
                            {
                                // [23] is this entity's lifetime in ticks. [25] picks what is
                                // released when it expires: 0 clears viewY, -1 resets the
                                // sprite at index [27] (unless that sprite's state is 10 or
                                // above), and anything else clears flag 8 of the frameData record
                                // at [27].
                                if (tileOffsets[25] == 0)
                                {
                                    viewY = -1;
                                }
                                else if (tileOffsets[25] == -1)
                                {
                                    if (((short[])messages.elementAt(tileOffsets[27]))[9] < 10)
                                    {
                                        ((short[])messages.elementAt(tileOffsets[27]))[9] = 8;
                                        ((short[])messages.elementAt(tileOffsets[27]))[11] = 0;
                                        ((short[])messages.elementAt(tileOffsets[27]))[25] = 0;
                                    }
                                }
                                else
                                {
                                    frameData[tileOffsets[27] + 8] = 0;
                                }
                                tileOffsets[0] = -1;
                            }
                            break;
                        case 9:
                            hintId = messageTimer;
                            updateTarget(dx);
                            // When the player is at a different height, within 30 px and facing
                            // the other way, this entity enters the ending sequence in state 3.
                            if (tileOffsets[2] != velY && dx <= 30 && playerPosition != tileOffsets[10] && tileOffsets[9] < 3)
                            {
                                tileOffsets[22] = -1;
                                tileOffsets[9] = 3;
                                tileOffsets[4] = 60;
                                tileOffsets[11] = 0;
                            }
                            switch (tileOffsets[9])
                            {
                                case 0:
                                    if (tileOffsets[26] > 0)
                                    {
                                        // Walks toward the player while more than 35 px away. It
                                        // never walks within 60 px of the level's right end.
                                        if (dx > 35 && tileOffsets[1] < boxLines - 60)
                                        {
                                            advanceFrame();
                                            tileOffsets[1] = (short)(tileOffsets[1] + tileOffsets[8]);
                                            tileOffsets[18] = (short)(338 + tileOffsets[14]);
                                        }
                                        else
                                        {
                                            tileOffsets[9] = 1;
                                            tileOffsets[11] = 0;
                                        }
                                        break;
                                    }
                                    if (dx < 88)
                                    {
                                        tileOffsets[26] = 1;
                                    }
                                    tileOffsets[18] = 341;
                                    break;
                                case 1:
                                    tileOffsets[18] = 339;
                                    tileOffsets[11] = (short)(tileOffsets[11] + 1);
                                    if (tileOffsets[11] >= 2)
                                    {
                                        if (dx > 35)
                                        {
                                            tileOffsets[9] = 0;
                                        }
                                        else
                                        {
                                            tileOffsets[9] = 2;
                                        }
                                        tileOffsets[11] = 0;
                                    }
                                    break;
                                case 2:
                                    tileOffsets[18] = (short)(342 + tileOffsets[11] / 6);
                                    tileOffsets[11] = (short)(tileOffsets[11] + 1);
                                    if (tileOffsets[11] >= 12)
                                    {
                                        if (dx > 35)
                                        {
                                            tileOffsets[9] = 1;
                                        }
                                        tileOffsets[11] = 0;
                                    }
                                    break;
                                case 3:
                                    tileOffsets[18] = 344;
                                    if (tileOffsets[2] == velY)
                                    {
                                        tileOffsets[11] = (short)(tileOffsets[11] - 1);
                                        if (tileOffsets[11] <= 0)
                                        {
                                            tileOffsets[4] = 30;
                                            tileOffsets[9] = 1;
                                            tileOffsets[22] = 0;
                                            tileOffsets[18] = 341;
                                        }
                                    }
                                    else if (tileOffsets[11] <= 5)
                                    {
                                        tileOffsets[11] = (short)(tileOffsets[11] + 1);
                                    }
                                    break;
                                default:
                                    tileOffsets[11] = (short)(tileOffsets[11] + 1);
                                    if (tileOffsets[11] >= 12)
                                    {
                                        // After 12 ticks this entity turns into type 13. Its
                                        // counter starts at -3.
                                        tileOffsets[0] = 13;
                                        tileOffsets[9] = 1;
                                        tileOffsets[7] = (short)(tileOffsets[7] + 2);
                                        tileOffsets[11] = -3;
                                        tileOffsets[8] = (short)(tileOffsets[8] + 1);
                                        addScorePopup(35, 2, 0);
                                    }
                                    else if (tileOffsets[11] == 1)
                                    {
                                        spawnParticle(17, tileOffsets[1], tileOffsets[2], false);
                                    }
                                    break;
                            }
                            break;
                        case 10:
                            if (tileOffsets[9] <= 5)
                            {
                                updateSpriteState(dy, dx, 285);
                                if (tileOffsets[9] <= 2 && tileX == 0 && dy == 0 && dx <= 50 && stageTime >= 20)
                                {
                                    tileOffsets[9] = 3;
                                }
                            }
                            else if (tileOffsets[9] == 6)
                            {
                                // Frames 291 to 296 cycle every 12 ticks. The whole sequence lasts
                                // 24 ticks.
                                tileOffsets[18] = (short)(291 + tileOffsets[11] % 12 / 2);
                                tileOffsets[11] = (short)(tileOffsets[11] + 1);
                                if (tileOffsets[11] >= 24)
                                {
                                    stageData[6] = (byte)(stageData[6] + 1);
                                    tileOffsets[11] = 0;
                                    tileOffsets[9] = 1;
                                    tileOffsets[20] = 0;
                                    mapHeight = 125;
                                    setPlayerState(32);
                                    viewY = -1;
                                }
                                else if (tileOffsets[11] % 3 == 0)
                                {
                                    // Every third tick, a type 15 effect spawns at a random spot
                                    // around the player.
                                    spawnParticle(15, velX + randomInRange(-6, 6), velY - randomInRange(0, 33), true);
                                }
                            }
                            else
                            {
                                updateSpriteAnimation(285);
                            }
                            updateAnimFrame();
                            break;
                        case 11:
                            if (tileOffsets[9] <= 5)
                            {
                                updateSpriteState(dy, dx, 299);
                            }
                            else if (tileOffsets[9] == 6)
                            {
                                tileOffsets[18] = (short)(307 + tileOffsets[11] / 2);
                                tileOffsets[11] = (short)(tileOffsets[11] + 1);
                                if (tileOffsets[11] >= 4)
                                {
                                    viewY = -1;
                                    tileOffsets[9] = 5;
                                }
                            }
                            else
                            {
                                updateSpriteAnimation(299);
                            }
                            updateAnimFrame();
                            break;
                        case 12:
                            if (tileOffsets[9] <= 5)
                            {
                                findTarget();
                                updateSpriteState(dy, dx, 311);
                                if (tileX == 12 && dy == 0 && tileOffsets[9] <= 2 && !isPathBlocked(velX))
                                {
                                    tileOffsets[9] = 3;
                                    tileOffsets[11] = 0;
                                }
                            }
                            else if (tileOffsets[9] == 6)
                            {
                                if (tileOffsets[11] < 6)
                                {
                                    tileOffsets[18] = (short)(320 + tileOffsets[11] / 2);
                                }
                                else if (tileOffsets[11] == 6)
                                {
                                    short[] newEntry;

                                    (newEntry = new short[29])[0] = 8;
                                    newEntry[1] = tileOffsets[1];
                                    newEntry[2] = tileOffsets[2];
                                    newEntry[12] = -1;
                                    newEntry[10] = tileOffsets[10];
                                    newEntry[3] = 51;
                                    newEntry[5] = 51;
                                    newEntry[4] = 36;
                                    if (tileOffsets[25] < 0)
                                    {
                                        newEntry[25] = tileOffsets[25];
                                        newEntry[27] = tileOffsets[27];
                                        if (newEntry[27] == viewY)
                                        {
                                            viewY = -1;
                                        }
                                    }
                                    else
                                    {
                                        // The new entry sits at viewZ + 1, so viewY
                                        // points at it. It is processed later in this same pass.
                                        viewY = viewZ + 1;
                                    }
                                    if (tileOffsets[25] >= -1)
                                    {
                                        // Lifetime of the new entry in ticks: 18 normally, 6 when
                                        // [25] is below -1.
                                        newEntry[23] = 18;
                                    }
                                    else
                                    {
                                        newEntry[23] = 6;
                                    }
                                    tileOffsets[25] = 0;
                                    messages.insertElementAt(newEntry, viewZ + 1);
                                }
                                tileOffsets[11] = (short)(tileOffsets[11] + 1);
                                // State 6 lasts 25 ticks, or 13 when [25] is -2 or lower.
                                if (tileOffsets[25] >= -1 && tileOffsets[11] >= 25 || tileOffsets[25] <= -2 && tileOffsets[11] >= 13)
                                {
                                    tileOffsets[11] = 0;
                                    tileOffsets[20] = 0;
                                    tileOffsets[9] = 1;
                                }
                            }
                            else if (tileOffsets[9] <= 12)
                            {
                                updateSpriteAnimation(311);
                            }
                            else
                            {
                                advanceFrame();
                                tileOffsets[1] = (short)(tileOffsets[1] + tileOffsets[10] * tileOffsets[8]);
                                tileOffsets[18] = (short)(311 + tileOffsets[14]);
                                if (tileOffsets[25] == -1)
                                {
                                    short[] target = (short[])messages.elementAt(tileOffsets[27]);
                                    int dist;

                                    // dist is the gap to the target minus the reach in [26].
                                    // Negative means contact. Less than speed [8] means the next
                                    // step would reach it, so the entity winds up in state 6
                                    // instead.
                                    if ((dist = abs(tileOffsets[1] - target[1]) - tileOffsets[26]) < 0)
                                    {
                                        tileOffsets[9] = 9;
                                        if (target[9] == 9 || target[9] == 6 || target[9] == 5)
                                        {
                                            viewY = -1;
                                            setPlayerState(0);
                                        }
                                        target[9] = 7;
                                    }
                                    else if (dist < tileOffsets[8])
                                    {
                                        tileOffsets[11] = 0;
                                        tileOffsets[9] = 6;
                                        target[9] = 7;
                                    }
                                }
                                else
                                {
                                    int dist;

                                    if ((dist = abs(tileOffsets[1] - (frameData[tileOffsets[27] + 1] + 6)) - tileOffsets[26]) < 0)
                                    {
                                        tileOffsets[9] = 9;
                                    }
                                    else if (dist < tileOffsets[8])
                                    {
                                        tileOffsets[11] = 0;
                                        tileOffsets[9] = 6;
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
                                updatePlayer(dx);
                                steps++;
                            }
                            while (tileOffsets[2] - 30 - tileOffsets[11] * 6 >= clipY + 220 && steps <= difficulty + 2 || (tileOffsets[1] < clipX - 24 || tileOffsets[1] >= clipX + 176 + 24) && steps <= difficulty);
                            break;
                        }
                    }
                }

                // Remember this tick's x so next tick's x minus [16] gives the displacement passed
                // to updateBalloon.
                tileOffsets[16] = tileOffsets[1];
            }

            // Spawn scan over the map. tileData holds start offsets into tileFlags for each
            // cell, laid out stageType cells per row. It covers the cell before animTimer (unless
            // animTimer is in the first column) through up to two cells after it, never past the end
            // of the row.
            int reverse = 0;
            byte lowBound;
            if (animTimer % stageType == 0)
            {
                lowBound = tileData[animTimer];
            }
            else
            {
                lowBound = tileData[animTimer - 1];
            }
            int span;
            // Example: with stageType = 5 and animTimer = 7, the column is 2, span is 5 - 2 - 1 =
            // 2, lowBound is tileData[6] and highBound is tileData[10]. tileData must
            // hold at least animTimer + 2 + span entries.
            if ((span = stageType - animTimer % stageType - 1) > 2)
            {
                span = 2;
            }

            byte highBound = tileData[animTimer + 1 + span];
            int scan = tileData[animTimer + 1];

            // walk the map objects leftwards from the current cell first, then rightwards, spawning the visible ones
            while (true)
            {
                if (reverse != 0)
                {
                    // The rightward pass ends at highBound or at the first object starting 45 px
                    // or more past the right edge of the 176 px view. That return is also the end
                    // of this method.
                    if (++scan >= highBound || itemData[(animIndex = tileFlags[scan] * 8) + 1] >= clipX + 176 + 45)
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
                        animIndex = tileFlags[scan] * 8;
                    }
                    if (scan < lowBound || itemData[animIndex + 1] + itemData[animIndex + 3] < clipX - 45)
                    {
                        // Switch to the rightward pass. The next ++ lands on tileData[animTimer +
                        // 1], the first entry after the current cell, so no entry is visited
                        // twice.
                        scan = (tileData[animTimer + 1] - 1);
                        reverse = 1;
                        continue;
                    }
                }
                // Only objects inside the vertical window, with 55 px margins, whose spawned flag
                // at offset 7 is clear get a sprite. The flag is cleared again when the sprite
                // dies.
                if (itemData[animIndex + 2] >= clipY - 55 && itemData[animIndex + 2] - itemData[animIndex + 4] < clipY + 220 + 55 && itemData[animIndex + 7] == 0)
                {
                    spawnSprite((short)animIndex, 0, (short)-1);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }


    static final int      PLAYER_RUN_SPEED_MAX  = 262144;
    static final int      MAX_TIMER_TICKS       = 50;
    static final int      FIXTURE_STRIDE        = 10;


    // Per-tick update: target check, exit trigger, then the state machine.
    public static final void updatePlayer(int distanceX) {
        updateTarget(distanceX);
        // Exit is taken only from states 0 and 1. moving is true when the player is right of
        // the entity and the entity is at least 132 from the right edge, or the player is left of
        // it and it lies within 132 of the left edge.
        if (hintTimer == 2 && tileOffsets[9] <= 1) {
            stageCleared         = true;
            tileOffsets[9]    = 5;
            facing      = 0;
            scrollDirection = 0;
             moving = (velX >= tileOffsets[1] && tileOffsets[1] <= boxLines - 132)
                       || (velX <  tileOffsets[1] && tileOffsets[1] < 132);
        }
        // tileOffsets[27] is a skip counter: while it is positive, the tick only counts it down.
        // Transitions load it with 2 - difficulty, so at difficulty 0 the entity idles two
        // ticks, and at 2 it does not idle.
        if (tileOffsets[27] > 0) {
            --tileOffsets[27];
            return;
        }
        switch (tileOffsets[9]) {
            case 0:
                faceTarget();
                advanceFrame();
                tileOffsets[1]          += tileOffsets[10] * tileOffsets[8];
                tileOffsets[18] = (short) (347 + tileOffsets[14]);
                if (distanceX > MAX_TIMER_TICKS) return;
                tileOffsets[9] = 1;
                return;
            case 1:
                tileOffsets[18] = 349;
                ++tileOffsets[11];
                if (distanceX > MAX_TIMER_TICKS) {
                    tileOffsets[9]        = 0;
                } else {
                    tileOffsets[20]         = 0;
                    tileOffsets[9]        = 2;
                    tileOffsets[27] = (short)(2 - difficulty);
                    // 666 in tileOffsets[25] marks the target length as pending. State 2
                    // replaces it with a computed value before the chain moves.
                    tileOffsets[25] = 666;
                    tileOffsets[22]    = -1;
                }
                tileOffsets[11] = 0;
                return;
            case 2:
                tileOffsets[18] = 353;
                if (tileOffsets[26] > 0) {
                    --tileOffsets[26];
                }
                if (distanceX > MAX_TIMER_TICKS) {
                    tileOffsets[25] = 0;
                } else if (tileX == 16) {
                    // Rounds the vertical gap up to whole 6-pixel links, the spacing drawChain and
                    // tileOffsets[4] use. A gap of 13 gives (13 + 5) / 6 = 3 links.
                    tileOffsets[25] = (short) ((tileOffsets[2] - velY + 5) / 6);
                } else if (tileOffsets[25] == 666) {
                    if (scrollX == 0) {
                        tileOffsets[25] = (short) ((tileOffsets[2] - velY + 5) / 6);
                        return;
                    }
                    // Nothing follows the switch, so this break ends the tick like a return. The
                    // chain stays pending while scrollX is not 0.
                    break;
                }
                faceTarget();
                if (tileOffsets[25] - tileOffsets[11] == 0) {
                    if (tileOffsets[11] == 0 && distanceX > MAX_TIMER_TICKS) {
                        tileOffsets[9]        = 0;
                        tileOffsets[22]    = 0;
                        tileOffsets[18] = 349;
                    } else if (tileOffsets[26] <= 0 && gameOverTimer == 0) {
                        tileOffsets[27]           = (short)(2 - difficulty);
                        tileOffsets[9]      = 3;
                        tileOffsets[23] = -1;
                        // Ceiling of (|dx| - 30) / 3, since each tail segment adds 3 pixels. At
                        // |dx| = 40 this is (10 + 2) / 3 = 4. A player much closer than 30 gives a
                        // negative value, hence the clamp to 0.
                        tileOffsets[25]      = (short) (((abs(velX - tileOffsets[1]) - 30) + 3 - 1) / 3);
                        if (tileOffsets[25] < 0) {
                            tileOffsets[25] = 0;
                        }
                    }
                } else if (tileOffsets[25] > tileOffsets[11]) {
                    ++tileOffsets[11];
                } else {
                    --tileOffsets[11];
                }
                // Height follows the chain: 30 plus 6 per link, so 3 links give 48. updateTarget
                // treats tileOffsets[2] - tileOffsets[4] as the entity's top.
                tileOffsets[4] = (short) (30 + tileOffsets[11] * 6);
                return;
            case 3:
                tileOffsets[18] = 354;
                // A negative tileOffsets[25] means retract. The tail shrinks one segment per
                // tick, and once it is at 0 control goes back to state 2 with a pending target.
                if (tileOffsets[23] == 0 && tileOffsets[25] < 0) {
                    tileOffsets[27]           = (short)(2 - difficulty);
                    tileOffsets[9]      = 2;
                    tileOffsets[25]      = 666;
                    tileOffsets[18] = 353;
                    return;
                }
                if (tileOffsets[25] >= 0) {
                    if (tileOffsets[23] < tileOffsets[25]) {
                        ++tileOffsets[23];
                    } else {
                        tileOffsets[27]         = (short)(2 - difficulty);
                        ++tileOffsets[9];
                    }
                } else {
                    tileOffsets[23] = (short)(tileOffsets[23] - 1);
                }
                // Grows 3 pixels per segment, the same step drawTail advances per segment.
                tileOffsets[5] = (short) (7 + tileOffsets[23] * 3);
                return;
            case 4:
                if (tileOffsets[26] == 3) {
                    spawnParticle(10, tileOffsets[1], tileOffsets[2], false);
                }
                ++tileOffsets[26];
                if (tileOffsets[26] < 8) return;
                ++tileOffsets[20];
                if (tileOffsets[20] < 5 - difficulty || tileOffsets[20] > 8 - difficulty) {
                    tileOffsets[27]   = (short)(2 - difficulty);
                    tileOffsets[9] = 3;
                    tileOffsets[25]  = -1;
                } else {
                    tileOffsets[26] = 3;
                }
                if (tileX == 16) {
                    // tileOffsets[26] is the cooldown that state 2 counts down before it may
                    // extend again. While the player is in state 16 it is 25 - spawnY.
                    tileOffsets[26] = (short) ((19 - spawnY) + 6);
                    return;
                }
                tileOffsets[26] = 0;
                return;
            case 5:
                faceTarget();
                tileOffsets[18] = 349;
                if (messages.size() == 1
                        && (tileOffsets[2] - (171 + clipY) == 0 || clipY >= boxPadding)
                        && (tileOffsets[1] - (88 + clipX) == 0
                        || (tileOffsets[1] <= 88 && clipX <= 0)
                        || (tileOffsets[1] >= boxLines - 88 && clipX >= boxBorder))) {
                    // The new sprite raises messages.size() above 1, which keeps this from firing
                    // on later ticks. tileOffsets now refers to the new sprite, so the method
                    // must return at once.
                    spawnSprite((short) 2, -tileOffsets[1], tileOffsets[2]);
                }
                return;
            default:
                return;
        }
    }

    // Pins the player's X beside the entity when the player runs into it.
    public static final void updateTarget(int distanceX) {
        // Acts only while not exiting, for distanceX values up to 10, and when velY is below the
        // entity's top.
        if (stageCleared || distanceX > 10 || velY <= tileOffsets[2] - tileOffsets[4]) return;
        // Puts the player 11 pixels out on the side given by posX.
        if (posX > tileOffsets[1]) {
            velX     = tileOffsets[1] + 11;
        } else {
            velX        = tileOffsets[1] - 11;
        }
        facing      = 0;
        if (abs(mapWidth) > PLAYER_RUN_SPEED_MAX) {
            setPlayerState(49);
        }
    }

    public static final void drawChain(int screenX, int screenY) {
        // Kinds 0 to 12 use offset 0, and kinds 13 to 25 use offset 1.
        int variantOffset = tileOffsets[0] / 13;
        drawPartAt(345 + variantOffset, tileOffsets[10] > 0, screenX, screenY, false);
        screenY -= 6;
        screenX -= 3;
        if (tileOffsets[10] < 0 && variantOffset > 0) --screenX;
        // Draws tileOffsets[11] links, each 6 pixels above the last.
        for (int i = 1; i <= tileOffsets[11]; i++) {
            screenY -= 6;
            drawClippedPart(382 + variantOffset, tileOffsets[10] > 0, screenX, screenY);
        }
    }

    public static final void drawTail(int screenX, int screenY) {
        screenY -= 15;
        // Segments start 5 pixels out and step 3 pixels in the facing direction. Facing right from
        // x with two segments gives parts at x+5 and x+8, then the end piece at x+11.
        int seg = screenX + tileOffsets[10] * 5;
        for (int i = 1; i <= tileOffsets[23]; i++) {
            drawPartAt(355, tileOffsets[10] > 0, seg, screenY, false);
            seg += tileOffsets[10] * 3;
        }
        drawPartAt(356, tileOffsets[10] > 0, seg, screenY, false);
    }

    public static final void updateSpriteState(int offsetY, int distanceX, int baseFrame) {
        switch (tileOffsets[9]) {
            case 0:
                patrol(baseFrame);
                if (tileOffsets[20] > 0) {
                    if (distanceX >= 60 || (tileX == 0 && offsetY <= -70)) {
                        tileOffsets[20] = 0;
                    } else if (offsetY <= 16 && offsetY >= -33 && enemyY != 2 && !isPathBlocked(velX)) {
                        tileOffsets[9] = 3;
                    }
                }
                break;
            case 1:
                updateWander(true);
                tileOffsets[18] = 0;
                break;
            case 2:
                ++tileOffsets[11];
                if (tileOffsets[11] == 3 || tileOffsets[11] == 7) {
                    tileOffsets[10] = (short) (-tileOffsets[10]);
                } else if (tileOffsets[11] >= 9) {
                    tileOffsets[11] = 0;
                    tileOffsets[9] = 0;
                }
                tileOffsets[18] = 0;
                break;
            case 3:
                faceTarget();
                if (offsetY < -33 || offsetY >= 33 || enemyY == 2) {
                    // Zero or negative when the stored target x is level with the entity or behind
                    // it relative to its facing.
                    if (tileOffsets[10] * (tileOffsets[20] - tileOffsets[1]) <= 0) {
                        tileOffsets[9] = 4;
                    }
                } else if (tileX == 15 || tileX == 27 || tileX == 16 || tileX == 46 || tileX == 13) {
                    tileOffsets[9] = 1;
                    tileOffsets[20] = 0;
                    break;
                } else if (tileOffsets[0] == 5) {
                    if (offsetY == 0 && tileOffsets[10] == playerPosition) {
                        if (distanceX <= 19 && distanceX >= 15 && mapWidth == 0) {
                            tileOffsets[9] = 6;
                            setPlayerState(15);
                            viewY = viewZ;
                        } else if (distanceX < 15) {
                            tileOffsets[9] = 7;
                            setPlayerState(27);
                        }
                    } else if (distanceX <= 31 && distanceX >= 27 && mapWidth == 0) {
                        tileOffsets[9] = 7;
                        if (offsetY != 0) {
                            setPlayerState(27);
                        } else {
                            setPlayerState(15);
                        }
                    } else if (distanceX < 27) {
                        tileOffsets[9] = 7;
                        setPlayerState(27);
                    }
                    tileOffsets[20] = (short) (velX);
                } else if (distanceX > tileOffsets[26] || tileX == 2) {
                    tileOffsets[20] = (short) (velX);
                } else {
                    if (tileOffsets[0] == 11) {
                        moving = tileOffsets[10] < 0;
                    }
                    tileOffsets[9] = 9;
                    // Checks room to back away behind the entity. If that and the far side of the
                    // player are both blocked, it gives up and wanders.
                    if (isPathBlocked(tileOffsets[1] - tileOffsets[10] * ((tileOffsets[26] - distanceX) + tileOffsets[8] + 6))) {
                        if (isPathBlocked(velX + tileOffsets[10] * ((tileOffsets[26] + tileOffsets[8]) + 6))) {
                            tileOffsets[9] = 1;
                            tileOffsets[11] = 0;
                            break;
                        }
                        tileOffsets[10] = (short) (-tileOffsets[10]);
                    }
                    // State 12 is advanced straight to 13 without setPlayerState.
                    if (tileX == 12) {
                        ++tileX;
                        return;
                    } else {
                        setPlayerState(15);
                        return;
                    }
                }
                tileOffsets[11] = 0;
                if (tileOffsets[9] == 3) {
                    // Off-level positions skip the wall checks. hitsWall may snap tileOffsets[1]
                    // against a wall as a side effect.
                    if (tileOffsets[1] < 0 || tileOffsets[1] > boxLines || (!hitsWall() && !isPathClear())) {
                        advanceFrame();
                        tileOffsets[18] = (short) (baseFrame + tileOffsets[14]);
                        tileOffsets[1] += tileOffsets[10] * (tileOffsets[8] + 1);
                        break;
                    } else {
                        tileOffsets[20] = 1;
                        tileOffsets[9] = 4;
                    }
                }
                break;
            case 4:
                if ((tileOffsets[1] > velX) != (tileOffsets[10] > 0) || offsetY < -tileOffsets[4]) {
                    if ((tileOffsets[11] == 0 && (tileOffsets[1] < clipX - tileOffsets[3] || tileOffsets[1] >= clipX + 176 + tileOffsets[3])) || tileOffsets[0] != 5) {
                        tileOffsets[9] = 3;
                    } else if (tileOffsets[11] > 1 && tileOffsets[11] <= 6) {
                        // For counter values 2 to 6 this gives frames 215, 216, 216, 215, 215. The
                        // sound command is queued when the counter is 4.
                        tileOffsets[18] = (short) (215 + (((tileOffsets[11] - 1) / 2) % 2));
                        if (tileOffsets[11] - 1 == 3) {
                            SoundManager.requestedTrack = 4;
                        }
                    } else {
                        tileOffsets[18] = 214;
                        if (tileOffsets[11] >= 7) {
                            tileOffsets[9] = 3;
                        }
                    }
                    if (tileOffsets[9] == 3) {
                        if (tileOffsets[20] == 1 || enemyY == 2 || offsetY < -33 || offsetY >= 33) {
                            tileOffsets[9] = 0;
                            tileOffsets[20] = (short) (velX);
                        }
                    }
                    ++tileOffsets[11];
                    break;
                }
                tileOffsets[10] = (short) (-tileOffsets[10]);
                tileOffsets[18] = 0;
                break;
            case 5:
                tileOffsets[18] = 0;
                ++tileOffsets[11];
                if (tileOffsets[11] >= 20) {
                    if (tileOffsets[17] > tileOffsets[1]) {
                        tileOffsets[10] = 1;
                    } else {
                        tileOffsets[10] = -1;
                    }
                    tileOffsets[9] = 0;
                    ++stageData[7];
                    tileOffsets[20] = 0;
                    if (tileOffsets[0] == 5) {
                        setPlayerState(0);
                    }
                }
                break;
            default:
                break;
        }
        // 0 means no state chose a frame this tick, so the base frame is used.
        if (tileOffsets[18] == 0) {
            if (tileOffsets[0] == 5) {
                tileOffsets[18] = (short) (baseFrame - 1);
            } else {
                tileOffsets[18] = (short) (baseFrame + tileOffsets[14]);
            }
        }
    }

    // Per-tick behaviour for states 7 to 11 and the fallback state. Sets tileOffsets[18] to the sprite frame id.
    public static final void updateSpriteAnimation(int baseFrame) {
        int distance;
        ++tileOffsets[11];
        if (tileOffsets[9] == 7) {
            tileOffsets[18] = (short) baseFrame;
            return;
        }
        if (tileOffsets[9] == 8) {
            if (tileOffsets[11] >= 30) {
                tileOffsets[9] = 1;
                tickTimer();
                return;
            }
        } else if (tileOffsets[9] == 9) {
            // tileOffsets[25] chooses what to back away from: the player when 0 or more, the
            // sprite indexed by tileOffsets[27] when -1, otherwise the fixture at frameData
            // offset tileOffsets[27].
            if (tileOffsets[25] >= 0) {
                distance = abs(tileOffsets[1] - velX);
            } else if (tileOffsets[25] == -1) {
                distance = abs(tileOffsets[1] - ((short[]) messages.elementAt(tileOffsets[27]))[1]);
            } else {
                distance = abs(tileOffsets[1] - (frameData[tileOffsets[27] + 1] + 6));
            }
            // Keeps backing off until the distance reaches tileOffsets[26], which spawnSprite
            // sets per kind (17, 20 or 45).
            if (distance < tileOffsets[26]) {
                advanceFrame();
                tileOffsets[1] -= tileOffsets[10] * tileOffsets[8];
                tileOffsets[18] = (short) (baseFrame + tileOffsets[14]);
                return;
            } else {
                tileOffsets[9] = 6;
                tileOffsets[11] = 0;
                if (tileOffsets[25] >= 0 && tileOffsets[0] != 12) {
                    viewY = viewZ;
                    if (tileOffsets[0] == 11) {
                        ++spawnY;
                        tileOffsets[20] = 0;
                        return;
                    }
                    return;
                }
            }
        } else if (tileOffsets[9] == 10) {
            tileOffsets[18] = (short)baseFrame;
            if (tileOffsets[11] == 1) {
            	addScorePopup(10, 2, 0);
                stageData[8]++;
                spawnParticle(17, tileOffsets[1], tileOffsets[2], false);
                return;
            } else if (tileOffsets[11] >= 12) {
                tileOffsets[11] = 0;
                tileOffsets[9]++;
            }
            return;
        } else if (tileOffsets[9] == 11) {
            // The first 9 ticks only wait. From tick 10 it walks, bouncing at tileOffsets[19]
            // from its home x in tileOffsets[17], and leaves the state at tick 60.
            if (tileOffsets[11] >= 10) {
                advanceFrame();
                tileOffsets[1] += tileOffsets[10] * (tileOffsets[8] + 1);
                tileOffsets[18] = (short) (baseFrame + tileOffsets[14]);
                if (tileOffsets[11] >= 60) {
                    ++tileOffsets[9];
                    tileOffsets[11] = 0;
                } else if (tileOffsets[10] * (tileOffsets[1] - tileOffsets[17]) >= tileOffsets[19]) {
                    tileOffsets[10] = (short) (-tileOffsets[10]);
                }
                if (tileX != 16 && abs(tileOffsets[1] - velX) < 20 && velY >= tileOffsets[2] - 36 + 3 && velY <= tileOffsets[2]) {
                    setPlayerState(16);
                    return;
                }
            } else {
                return;
            }
        } else {
            tileOffsets[18] = (short) (baseFrame - 1);
            // The entity spawns kind 16 at tick 6 and is replaced by an object at tick 36, with
            // tileOffsets[0] set to -1.
            if (tileOffsets[11] <= 6) {
                --tileOffsets[18];
                if (tileOffsets[11] == 6) {
                    spawnParticle(16, tileOffsets[1] - 6, tileOffsets[2], false);
                    return;
                }
            } else {
                if (tileOffsets[11] >= 36) {
                    spawnObject(21, tileOffsets[1] - 9, tileOffsets[2]);
                    tileOffsets[0] = -1;
                    return;
                }
                return;
            }
        }
    }

    //  Probes ahead from tileOffsets[1] to detect walls blocking horizontal motion.
    public static final boolean hitsWall() {
        // Probes at the leading edge: x plus half-width tileOffsets[3] in the facing direction.
        // Columns are 176 pixels wide.
        int probeX = tileOffsets[1] + tileOffsets[10] * tileOffsets[3];
        int col = probeX / 176;
        if (col < 0 || col >= stageType) return true;
        for (int i = 0; i < stageLayers[col].length; i++) {
            // stageLayers hold fixture numbers, which are scaled by FIXTURE_STRIDE to reach the
            // record in frameData.
            animIndex = stageLayers[col][i] * FIXTURE_STRIDE;
            // Only fixture types 50 and 58 count as walls. Offsets 1 and 6 are the left and right
            // edges, and 2 and 7 must bracket the entity's y.
            if (frameData[animIndex + 0] == 50 || frameData[animIndex + 0] == 58) {
                if (tileOffsets[10] > 0) {
                    if (frameData[animIndex + 1] > probeX) return false;
                    if (frameData[animIndex + 1] > tileOffsets[16]
                            && frameData[animIndex + 2] >= tileOffsets[2]
                            && frameData[animIndex + 7] < tileOffsets[2]) {
                        // Snaps the entity so its leading edge touches the wall.
                        tileOffsets[1] = (short) (frameData[animIndex + 1] - tileOffsets[3]);
                        return true;
                    }
                } else if (frameData[animIndex + 6] >= probeX
                        && frameData[animIndex + 6] < tileOffsets[16]
                        && frameData[animIndex + 2] >= tileOffsets[2]
                        && frameData[animIndex + 7] < tileOffsets[2]) {
                    tileOffsets[1] = (short) (frameData[animIndex + 6] + tileOffsets[3]);
                    return true;
                }
            }
        }
        return false;
    }

    //  Counts down a random pause, then turns around or waits longer.
    public static final void updateWander(boolean allowBackward) {
        if (tileOffsets[11] == 0) {
            tileOffsets[11] = (short) randomInRange(3, 6);
        }
        // After a turn the counter is -1, and it reaches -3 two ticks later, returning to state 0.
        --tileOffsets[11];
        if (tileOffsets[11] == 1) {
            // With allowBackward true the turn is unconditional, and hitsWall is not evaluated.
            if (allowBackward || hitsWall() || isPathClear() || randomInRange(1, 100) > 50) {
                tileOffsets[10] = (short) (-tileOffsets[10]);
                tileOffsets[11] = -1;
            } else {
                tileOffsets[11] = -15;
            }
        } else if (tileOffsets[11] < -2) {
            tileOffsets[11] = 0;
            tileOffsets[9] = 0;
        }
    }

    // Steps forward and returns the signed distance from the position stored in tileOffsets[20].
    public static final int stepAndMeasure() {
        advanceFrame();
        tileOffsets[1] += tileOffsets[10] * tileOffsets[8];
        tileOffsets[18] = (short) (235 + tileOffsets[14]);
        // Frame 237 with tileOffsets[13] at 0 adds an extra 8-pixel step.
        if (tileOffsets[18] == 237 && tileOffsets[13] == 0) {
            tileOffsets[1] += tileOffsets[10] * 8;
        }
        
        {
            // Positive once the entity has passed tileOffsets[20] in its facing direction.
            // Facing right at x 120 with a mark of 100 gives 20.
            return tileOffsets[10] * (tileOffsets[1] - tileOffsets[20]);
        }
        
    }

    public static final void patrol(int baseFrame) {
        ++tileOffsets[11];
        // Turns at walls, at open paths or at the patrol range tileOffsets[19] from home.
        // Off-level positions force the facing back toward the level.
        if (hitsWall() || isPathClear() || tileOffsets[10] * (tileOffsets[1] - tileOffsets[17]) >= tileOffsets[19]) {
            if (tileOffsets[1] < 0) {
                tileOffsets[10] = 1;
            } else if (tileOffsets[1] >= boxLines) {
                tileOffsets[10] = -1;
            } else {
                tileOffsets[9] = 1;
                tileOffsets[11] = 0;
            }
        } else if (tileOffsets[11] > 8) {
            if (randomInRange(1, 100) > 66) {
                tileOffsets[9] = 1;
                // Kinds 5 and 10 or more may also choose state 2 and look both ways.
                if (tileOffsets[0] == 5 || tileOffsets[0] >= 10) {
                    tileOffsets[9] = (short) (1 + randomInRange(0, 1));
                }
            }
            tileOffsets[11] = 0;
        }
        if (tileOffsets[9] != 1) {
            tileOffsets[1] += tileOffsets[10] * tileOffsets[8];
            advanceFrame();
            tileOffsets[18] = (short) (baseFrame + tileOffsets[14]);
        }
    }

    public static final void releaseSprite() {
        // tileOffsets[12] is the sprite's entry offset in itemData, or -1. Resetting it makes
        // a second call do nothing.
        if (tileOffsets[12] >= 0) {
            itemData[tileOffsets[12] + 0] = -1;
            tileOffsets[12] = -1;
        }
    }

    //  Turn the sprite to face the player.
    public static final void faceTarget() {
        int delta = tileOffsets[1] - velX;
        // The 5-pixel dead zone keeps facing unchanged while the player overlaps the sprite, so it
        // does not flip every tick.
        if (delta >= 5) {
            tileOffsets[10] = -1; // face left
        } else if (delta <= -5) {
            tileOffsets[10] = 1;
        }
    }

    // Creates a new entity array, either from a level entry or from a kind and position, and adds it to the sprite list.
    public static final void spawnSprite(short kind, int x, short y) {
        int j;

        // spawnSprite replaces tileOffsets with the new array. A caller that still needs the
        // previous entity must hold its own reference. With y < 0, kind is an offset
        // into itemData, not a kind.
        tileOffsets = new short[29];
        if (y < 0) {
            System.arraycopy(itemData, kind, tileOffsets, 0, 3);
            tileOffsets[19] = itemData[kind + 5];
            tileOffsets[20] = itemData[kind + 6];
        } else {
            tileOffsets[0] = kind;
            if (x > 0) {
                tileOffsets[1] = (short) (x);
                tileOffsets[17] = (short) (x);
                tileOffsets[2] = y;
                tileOffsets[10] = (short) (-playerPosition);
            } else {
                tileOffsets[2] = y;
                switch (kind) {
                    case 0:
                        tileOffsets[10] = 1;
                        tileOffsets[1] = (short) (clipX - 12);
                        break;
                    case 2:
                        if (velX > clipX + 88)
                            tileOffsets[10] = 1;
                        else
                            tileOffsets[10] = -1;
                        tileOffsets[9] = 6;
                        tileOffsets[20] = (short) (-x);
                        tryPlaceAtEdge(velX);
                        break;
                    case 5:
                    case 12:
                        // Maps a random 0 or 1 to a facing of -1 or 1.
                        tileOffsets[10] = (short) ((randomInRange(0, 1) << 1) - 1);
                        // When both edges are blocked the method returns before addElement, so no
                        // sprite is added.
                        if (tryPlaceAtEdge(-x)) {
                            tileOffsets[10] = (short) (-tileOffsets[10]);
                            if (tryPlaceAtEdge(-x))
                                return;
                        }
                        tileOffsets[9] = 4;
                        break;
                    default:
                        break;
                }
            }
            tileOffsets[17] = tileOffsets[1];
            tileOffsets[12] = -1;
        }
        for (j = 0; j < 6; j++) {
            // Six signed bytes per kind fill fields 3 to 8. hitsWall reads field 3 as half-width,
            // field 4 is height and field 8 is speed.
            tileOffsets[3 + j] = mapData[252 + tileOffsets[0] * 6 + j];
        }
        if (y < 0) {
            // Level entries store the left edge, so x is shifted by the half-width.
            tileOffsets[1] += tileOffsets[3];
            tileOffsets[12] = kind;
            itemData[kind + 7] = 1;
            tileOffsets[17] = tileOffsets[1];
            faceTarget();
            if (tileOffsets[0] == 2) {
                if (itemData[kind + 5] > 0)
                    tileOffsets[10] = -1;
                else
                    tileOffsets[10] = 1;
            } else if (tileOffsets[0] == 1) {
                tileOffsets[9] = 5;
                // Both range values are scaled by 16.
                tileOffsets[19] <<= 4;
                tileOffsets[20] <<= 4;
                if (tileOffsets[19] < tileOffsets[20])
                    tileOffsets[10] = -1;
                else
                    tileOffsets[10] = 1;
            }
        }
        if (tileOffsets[10] == 0) {
            if (tileOffsets[1] < velX)
                tileOffsets[10] = -1;
            else
                tileOffsets[10] = 1;
        }
        if (tileOffsets[0] == 4) {
            // Values of 255 or more carry a count in the high byte. 0x0203 gives tileOffsets[25]
            // = 2 and a low byte of 3.
            if (tileOffsets[20] < 255)
                tileOffsets[25] = (short) randomInRange(1, 2);
            else
                tileOffsets[25] = (short) (tileOffsets[20] >> 8);
            tileOffsets[20] = (short) (tileOffsets[20] & 255);
            if (tileOffsets[20] == 0) {
                tileOffsets[20] = nextRandom(0);
            }
            if (tileOffsets[20] == 1) {
                tileOffsets[15] = 0;
            } else {
                tileOffsets[15] = (short)spawnBalloon(tileOffsets[1] + tileOffsets[10] * 6, tileOffsets[2] - 10, tileOffsets[20] - 2, 36);
            }
            tileOffsets[20] = tileOffsets[10];
            tileOffsets[22] = -1;
            if (tileOffsets[19] < 0) {
                tileOffsets[19] = (short) (-tileOffsets[19]);
                tileOffsets[26] = 1;
            }
        }
        tileOffsets[16] = tileOffsets[1];
        // Kinds other than 0, 2 and 7 default to a patrol range of 50.
        if (tileOffsets[0] != 2 && tileOffsets[0] != 0 && tileOffsets[0] != 7 && tileOffsets[19] == 0) {
            tileOffsets[19] = 50;
        }
        if (tileOffsets[0] == 10) {
            tileOffsets[26] = 17;
        } else if (tileOffsets[0] == 11) {
            tileOffsets[26] = 20;
        } else if (tileOffsets[0] == 12) {
            tileOffsets[26] = 45;
        }
        
        // The companion for kind 6 is added after its parent. When this returns, tileOffsets
        // refers to the kind 7 sprite.
        messages.addElement(tileOffsets);
        
        if (tileOffsets[0] == 6) {
            spawnSprite((short) 7, tileOffsets[1], tileOffsets[2]);
        }
    }

    // Places a new sprite just off-screen on the side it enters from. Returns true if the way to the given x is blocked.
    public static final boolean tryPlaceAtEdge(int x) {
        if (tileOffsets[10] == 1) {
            // The sprite is placed 42 pixels beyond the left or right screen edge, with the screen
            // 176 wide.
            tileOffsets[1] = (short) (clipX - 45 + 3);
        } else {
            tileOffsets[1] = (short) (clipX + 176 + 45 - 3);
        }
        return isPathBlocked(x);
    }

    public static final boolean isPathBlocked(int x) {
        // Orders the span between the entity's x and the given x and clamps it to the level.
        int left = tileOffsets[1];
        int right = left;
        if (x > left) {
            if (x >= boxLines) x = boxLines - 1;
            right = x;
            x = left;
            if (x < 0) x = 0;
        } else if (x < 0) {
            x = 0;
        }
        for (int col = x / 176; col <= right / 176; col++) {
            for (int i = 0; i < stageLayers[col].length; i++) {
                animIndex = stageLayers[col][i] * FIXTURE_STRIDE;
                // In each column the first wall fixture at or after the span start decides it:
                // blocked if it lies inside the span, otherwise the scan goes on to the next
                // column.
                if ((frameData[animIndex + 0] == 50 || frameData[animIndex + 0] == 58) && frameData[animIndex + 1] >= x) {
                    if (frameData[animIndex + 1] <= right) return true;
                    break;
                }
            }
        }
        // Rounds up to the last pixel of its 16-pixel block. A span from 40 to 70 tests 40, 56 and
        // 72, and any value other than 2 blocks.
        int stepEnd = right | 15;
        for (int k = x; k <= stepEnd; k += 16) {
            if (getTile(k, tileOffsets[2]) != 2) return true;
        }
        return false;
    }

    public static final void triggerSpawns(int x, int y) {
        int actorLive;
        actorLive = 0;
        // Leaves tileOffsets on the last sprite examined. Kinds 5 and 11 below state 3 are
        // pushed into state 4.
        for (int i = 0; i < messages.size(); i++) {
            tileOffsets = (short[]) messages.elementAt(i);
            if (tileOffsets[0] == 5 || tileOffsets[0] == 11) {
                if (tileOffsets[9] < 3) {
                    tileOffsets[11] = 0;
                    tileOffsets[9] = 4;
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
            if (i >= messages.size()) {
                // Uses the current entity's x, so tileOffsets must be set. A kind-12 sprite in
                // state 5 or lower blocks the spawn.
                spawnSprite((short) 12, -tileOffsets[1], (short) y);
                return;
            } else if (((short[]) messages.elementAt(i))[0] != 12 || ((short[]) messages.elementAt(i))[9] > 5) {
                i++;
            } else {
                return;
            }
        }
    }


	// Points the current entity at the first reachable sprite or object target.
	public static final void findTarget()
	{
		for (int i = 0; i < messages.size(); i++)
		{
			if (((short[]) messages.elementAt(i))[25] == 1 && ((short[]) messages.elementAt(i))[9] < 10)
			{
				// The target is taken from sprites first. [25] is set to -1 for a sprite index or
				// -2 for an frameData offset, and [27] holds that index.
				if (!isPathBlocked(((short[]) messages.elementAt(i))[1]))
				{
					tileOffsets[9] = 13;
					tileOffsets[11] = 0;
					tileOffsets[27] = (short) i;
					tileOffsets[25] = -1;
					if (tileOffsets[1] < ((short[]) messages.elementAt(i))[1])
					{
						tileOffsets[10] = 1;
					}
					else
					{
						tileOffsets[10] = -1;
					}
					return;
				}
			}
		}
		int i = 0;
		// This scan stops at the first negative entry, so counters must hold a negative value
		// before its end.
		while ((animIndex = counters[i++]) >= 0)
		{
			if (frameData[animIndex + 0] == 53)
			{
				if (frameData[animIndex + 8] > 0)
				{
					tileOffsets[11] = 0;
					tileOffsets[9] = 13;
					tileOffsets[11] = 0;
					tileOffsets[27] = (short) animIndex;
					tileOffsets[25] = -2;
					if (tileOffsets[1] < frameData[animIndex + 1])
					{
						tileOffsets[10] = 1;
					}
					else
					{
						tileOffsets[10] = -1;
					}
					return;
				}
			}
		}
	}

	public static final void drawEntity(int index)
	{
		tileOffsets = (short[]) messages.elementAt(index);
		int screenX = tileOffsets[1] - clipX,
		                 screenY = tileOffsets[2] - clipY;
		// clipDepth here is still the value set for the previously drawn entity.
		if (clipDepth != 0)
		{
			screenX += 14;
			screenY -= 16;
		}
		// Culls against the 176x220 screen, treating [5] as a half-width and [4] as the height
		// above the anchor.
		if (screenX + tileOffsets[5] < 0 || screenX - tileOffsets[5] >= 176 ||
		    screenY < 0 || screenY - tileOffsets[4] >= 220)
		{
			return;
		}
		if (tileOffsets[0] == 1)
		{
			if (tileOffsets[28] != 0)
			{
				clipRect[1] = 0;
				clipRect[3] = 176;
				if (tileOffsets[28] > 0)
				{
					clipRect[0] = 0;
					clipRect[2] = (short) (tileOffsets[20] - clipX + 4);
				}
				else
				{
					clipRect[0] = (short) (tileOffsets[20] - clipX - 4);
					clipRect[2] = 176;
				}
				clipDepth = -1;
			}
			else
			{
				clipDepth = 0;
			}
		}
		else if (tileOffsets[21] > 0)
		{
			clipRect[1] = 0;
			if (tileOffsets[11] >= 8)
			{
				paintWater(getTile(tileOffsets[1], tileOffsets[2]), true,
				              tileOffsets[1], tileOffsets[21]);
			}
			clipRect[0] = 0;
			clipRect[2] = 176;
			clipRect[3] = (short) (tileOffsets[21] - clipY);
			clipDepth = -1;
		}
		if (tileOffsets[18] > 0)
		{
			try
			{
				if (tileOffsets[22] < 0)
				{
					if (tileOffsets[0] == 9 || tileOffsets[0] == 13)
					{
						drawChain(screenX, screenY);
						screenY -= tileOffsets[11] * 6;
						if (tileOffsets[18] == 354)
						{
							drawTail(screenX, screenY);
						}
					}
					else if (tileOffsets[0] == 4)
					{
						if (tileOffsets[15] > 0)
						{
							drawBalloon(tileOffsets[15]);
						}
						else
						{
							drawClippedPart(267, tileOffsets[10] > 0,
							                   screenX + tileOffsets[10] * 6 - 2, screenY - 17);
						}
					}
				}
				// True only when the clip offset above shifted the draw position.
				boolean masked = screenX != tileOffsets[1] - clipX;
				drawPartAt(tileOffsets[18], tileOffsets[10] > 0, screenX,
				              screenY, masked);
				if (tileOffsets[22] > 0)
				{
					if (tileOffsets[0] == 2)
					{
						if (tileOffsets[9] == 3)
						{
							drawPartAt(443 + tileOffsets[22], tileOffsets[10] > 0,
							              screenX - tileOffsets[10] * 7, screenY - 19, masked);
						}
					}
					else if (tileOffsets[0] == 3)
					{
						drawPartAt(119, tileOffsets[10] > 0,
						              screenX + tileOffsets[20] * tileOffsets[10], screenY - 5, false);
					}
					else if (tileOffsets[0] >= 10)
					{
						drawPartAt(tileOffsets[22], tileOffsets[10] > 0, screenX, screenY +
						              tileOffsets[15] + 1, masked);
						if (tileOffsets[9] == 8)
						{
							paintBomb(screenX, screenY, tileOffsets[10] > 0, tileOffsets[11]);
						}
						else if (tileOffsets[25] > 0)
						{
							// Cycles through 8 frames, advancing once per world update.
							drawPartAt(360 + worldState % 8, true, screenX + 6, screenY - 36, masked);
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
		if (tileOffsets[28] == 12 && tileOffsets[11] > 6)
		{
			tileOffsets[22] = 0;
		}
		else
		{
			tileOffsets[15] = -1;
			tileOffsets[23]++;
			if (tileOffsets[28] <= 9 && tileOffsets[28] != 6)
			{
				// On odd values of [14], [15] becomes -2 instead of -1.
				tileOffsets[15] -= tileOffsets[14] % 2;
			}
			if (tileOffsets[0] == 10)
			{
				tileOffsets[22] = 289;
				if (tileOffsets[28] >= 10)
				{
					tileOffsets[22]++;
				}
			}
			else if (tileOffsets[0] == 11)
			{
				tileOffsets[22] = 303;
				if (tileOffsets[28] >= 3)
				{
					tileOffsets[22] += tileOffsets[23] % 2;
					if (tileOffsets[28] >= 10)
					{
						tileOffsets[22] += 2;
					}
				}
			}
			else
			{
				tileOffsets[22] = 315;
				if (tileOffsets[28] >= 10 && tileOffsets[28] < 13)
				{
					tileOffsets[22] += 4;
				}
				else if (tileOffsets[28] >= 3)
				{
					tileOffsets[22] += tileOffsets[23] % 4;
				}
			}
			// [28] keeps this call's [9], so the checks above always see the state from the
			// previous call.
			tileOffsets[28] = tileOffsets[9];
		}
	}

	public static final void advanceFrame()
	{
		tileOffsets[13]++;
		if (tileOffsets[13] >= tileOffsets[6])
		{
			tileOffsets[14]++;
			tileOffsets[13] = 0;
			// [14] loops from 0 to [7]-1 and advances once every [6] calls. For example, [6]=3 and
			// [7]=4 give frames 0,1,2,3,0 with each frame held for 3 calls.
			if (tileOffsets[14] >= tileOffsets[7])
			{
				tileOffsets[14] = 0;
			}
		}
	}

	public static final void die(boolean byPlayer)
	{
		// A state of 2 or more means already dead, so stageData[6] is counted only once.
		if (tileOffsets[9] >= 2)
		{
			return;
		}
		stageData[6]++;
		tileOffsets[9] = 2;
		tileOffsets[11] = 0;
		releaseSprite();
		tileOffsets[17] = 0;
		tileOffsets[22] = 0;
		if (tileOffsets[15] > 0)
		{
			if (byPlayer && tileY < 3)
			{
				addScorePopup(3, 2, 0);
				spawnBalloon(velX + playerPosition * (9 + tileY),
				                velY - 14, animOffsets[tileOffsets[15] + 0], 0);
			}
			else
			{
				addScorePopup(5, 2, 0);
				spawnParticle(11, animOffsets[tileOffsets[15] + 3], tileOffsets[15], true);
				stageData[4]++;
			}
			// A -1 in the first field marks the enemy slot as free.
			animOffsets[tileOffsets[15] + 0] = -1;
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
		tileOffsets[15] = -1;
	}

	public static final boolean isPathClear()
	{
		int type;
		// Probes the tile [3] pixels ahead in the facing direction. Only tile types 1 and 2 block.
		if ((type = getTile(tileOffsets[1] + tileOffsets[10] * tileOffsets[3],
		                       tileOffsets[2])) == 0 || type > 2)
		{
			return true;
		}
		return false;
	}

	// Tile type under the given pixel position.
	public static final int getTile(int x, int y)
	{
		// Tiles are 16 pixels square. For example, x=40, y=35 and boxWidth=20 give map cell 2 +
		// 2*20 = 42.
		return textIndex[textData[(x >> 4) + (y >> 4) * boxWidth] +
		                 boxOffset];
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
			while ((value = randomInRange(2, 4)) == viewX)
			{
			}
		}
		// The result is kept so the next draw of 2 can avoid repeating it.
		viewX = value;
		return (short) value;
	}

	public static final void resetState()
	{
		tileOffsets[11] = 0;
		if ((tileX == 15 || tileX == 13) &&
		    (tileOffsets[9] == 9 || tileOffsets[9] == 6))
		{
			setPlayerState(0);
		}
		tileOffsets[9] = 10;
		releaseSprite();
	}

	public static final void tickTimer()
	{
		tileOffsets[24]++;
		// The state resets after 3 + difficulty ticks, unless [9] is already 10 or more.
		if (tileOffsets[24] >= 3 + difficulty && tileOffsets[9] < 10)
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
			updateEntities();
			updateObjects();
			resolveVertical();
			timeLeft = stageCount;
			updateEntities2();
			advanceEntities();
			if (jumping)
			{
				jumping = false;
			}
			if (velX != posX)
			{
				clipWidth = velX - posX;
				posX = velX;
			}
			if (velY != posY)
			{
				clipHeight = velY - posY;
				posY = velY;
			}
			for (int i = 0; i < tileY; i++)
			{
				updateBalloon(i * 12, clipWidth, clipHeight, true);
			}
			updateCamera();
			collectVisibleObjects();
			// The movement deltas are used only by this frame's segment pass and are zeroed so
			// they are not applied again.
			clipWidth = 0;
			clipHeight = 0;
			if (spawnX >= 0)
			{
				collectOverlaps();
			}
			worldState++;
		}
		scrollMap();
		// drawEntity reads clipDepth as left by the previous entity, so it is reset before the
		// first one is drawn.
		clipDepth = 0;
		if (enemyY == 2)
		{
			paintPlayer();
		}
		drawObjects();
		drawMarkers();
		sortAndDrawList();
		drawEntities();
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
        if(stageCleared || gameOverTimer != 0 || phase != 0) {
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
            if(itemX >= 40) {
                selectedItem = -1;
                setPlayerState(0);
            }
            itemX = 0;
            switch(code) {
                case 1:
                    scrollDirection = -1;
                    break;

                case 2:
                    facing = -1;
                    break;

                case 5:
                    facing = 1;
                    break;

                case 6:
                    scrollDirection = 1;
                    startTime = System.currentTimeMillis();
                    break;

                case 8:
                    if(tileX == 0 || tileX == 12 || tileX == 41) {
                        jumping = true;
                    }
                    break;

                case 883:
                    collected = true;
                    break;

                case 884:
                    paused = true;
                    // A non-zero mode sends the next updateFrame into the transition.
                    phase = 13;
                    break;

                case 888:
                    waiting = true;
                    break;

                case 901:
                    facing = -1;
                    scrollDirection = -1;
                    break;

                case 902:
                    facing = 1;
                    scrollDirection = -1;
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
			scrollDirection = 0;
			break;

		case 2:
		case 5:
			facing = 0;
			break;

		case 901:
		case 902:
			facing = 0;
			scrollDirection = 0;
			break;

		}
	}

    public static final void initLevel()
	{
		// The level width in pixels is 16 times the number of tile columns.
		boxLines = boxWidth << 4;
		worldState = 0;
		showHint = false;
		// For example, a table value of 3 gives 300. For modes below 14, difficulty 0 makes this
		// 1200 and 1 makes it 750. For mode 14 and above, difficulty 2 makes it 450.
		messageId = mapData[330 + stage] * 100;
		if (stage < 14)
		{
			if (difficulty == 0)
			{
				messageId = 4 * messageId;
			}
			else if (difficulty == 1)
			{
				messageId = 5 * messageId >> 1;
			}
		}
		else
		{
			messageId += (difficulty * messageId) >> 2;
		}
		hintTimer = messageId;
		paused = false;
		messageTimer = 0;
		stageTime = 0;
		blinkTimer = 0;
		keyCount = -1;
		itemY = -1;
		doorY = -1;
		viewY = -1;
		score = stageTotalScore;
		bonus = 0;
		arcadeMode = false;
		freshStart = false;
		textLines = 100;
		gameOverTimer = 0;
		tileX = 0;
		mapHeight = 48;
		doorX = 0;
		jumping = false;
		itemX = 0;
		enemyY = 0;
		playerPosition = 1;
		facing = 0;
		scrollDirection = 0;
		mapWidth = 0;
		scrollX = 0;
		enemyDir = 0;
		enemyTimer = 0;
		stageData = new byte[9];
		collisionMap = new byte[5];
		collisionMap[0] = mapData[90 + (stage * 2) + 0];
		collisionMap[1] = mapData[90 + (stage * 2) + 1];
		animFrame = 0;
		spawnX = -1;
		itemCount = 0;
		spriteOffsets = new short[140];
		// This sets up 10 slots of 14 shorts, and -1 in the first field means the slot is empty.
		for (int i = 0; i < 140; i += 14)
		{
			spriteOffsets[i + 0] = -1;
		}
		spriteSizes = new short[30];
		// This sets up 5 slots of 6 shorts.
		for (int i = 0; i < 30; i += 6)
		{
			spriteSizes[i + 0] = -1;
		}
		posX = velX;
		// The first updateFrame therefore sees clipHeight = 1 even if the player has not moved.
		posY = velY - 1;
		queueEnd = velY;
		moving = velX < (boxLines >> 1);
		// This centres the player in the 176-pixel-wide view, clamped at the left edge.
		clipX = velX - 88;
		if (clipX < 0)
		{
			clipX = 0;
		}
		messages = new Vector();
		animData = new byte[8];
		animData[0] = -1;
		tileY = 0;
		animOffsets = new short[117];
		// Here there are 8 slots of 12 shorts, and 3 slots of 7 shorts start at offset 96.
		for (int i = 0; i < 96; i += 12)
		{
			animOffsets[i] = -1;
		}
		for (int i = 96; i < 117; i += 7)
		{
			animOffsets[i] = -1;
		}
		boxBorder = (short) (boxLines - 176);
		// boxHeight is used here as the map height in tiles.
		boxPadding = (short) ((boxHeight << 4) - 220);
		boxX = (short) ((boxHeight - 15));
		boxY = (short) (boxWidth - 12);
		clipY = Math.min(boxPadding, velY - 171);
		initMapBuffer();
		if (stage == 14)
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


	public static final void updateObjects() {
		boolean touchedMegaman = false;
		// Objects that carry the player ignore it in these two states.
		boolean megamanFrozen = tileX == 16 || tileX == 43;
		// counters is read until its first negative entry, so collectVisibleObjects must have
		// run and written the -1 terminator before this loop.
		for (int o = 0; (animIndex = counters[o++]) >= 0;) {
			switch (frameData[animIndex + 0]) {
			case 16:
				if (overlapsZoneY() && insideZoneX(-6) && collisionMap[2] < 3) {
					collisionMap[2]++;
					removeObjectFromCells();
				}
				continue;
			case 17:
				if (overlapsZoneY() && insideZoneX(-6)) {
					// At stage 14, pickups cut hintTimer by an eighth of messageId, to no
					// less than 2. Otherwise they raise hintTimer and lift the cap with it.
					if (stage == 14) {
						hintTimer -= messageId >> 3;
						if (hintTimer < 2) {
							hintTimer = 2;
						}
					} else {
						hintTimer += 300 - 50 * difficulty;
						if (hintTimer > messageId) {
							messageId = hintTimer;
						}
					}
					removeObjectFromCells();
				}
				continue;
			case 18:
				if (overlapsZoneY() && insideZoneX(-6) && collisionMap[0] < 20) {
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
				if (mapWidth != 0 && overlapsZoneY() && insideZoneX(-6) && collisionMap[1] < 15) {
					collisionMap[1]++;
					removeObjectFromCells();
				}
				continue;
			case 26:
				if (mapWidth != 0 && overlapsZoneY() && insideZoneX(-6)) {
					setPlayerState(16);
					removeObjectFromCells();
				}
				continue;
			case 27:
				if (overlapsZoneY() && insideZoneX(-6) && collisionMap[3] < 5) {
					collisionMap[3]++;
					removeObjectFromCells();
				}
				continue;
			case 28:
				if (jumping && landOnObject(1)) {
					setPlayerState(19);
				}
				continue;
			case 29:
				if (overlapsZoneY() && insideZoneX(-6) && heldItem < 9) {
					heldItem++;
					removeObjectFromCells();
					showMessage = true;
				}
				continue;
			case 30:
				if (tileX != 27 && insideZoneX(0) && crossesZoneLine(10)) {
					if (scrollX > 0) {
						setPlayerState(0);
					}
					velY = frameData[animIndex + 7] + 10 - 1;
					touchedMegaman = true;
				}
				continue;
			case 31:
				if (insideZoneX(0) && crossesZoneLine(2)) {
					boolean refresh = false;
					if (scrollX < 0) {
						refresh = true;
					} else if (!scrolling) {
						// Counter 8 holds the offset from the rest line, (bottom & ~15) + 8. With
						// bottom 45, the rest line is 40 and the offset is -5.
						frameData[animIndex + 8] = (short) ((~0xf & frameData[animIndex + 2]) + 8
								- frameData[animIndex + 2]);
						velY = frameData[animIndex + 7] + 1;
						if (scrollX > 0) {
							blinkTimer = 0;
							setPlayerState(0);
						}
						refresh = true;
					} else if (frameData[animIndex + 8] > -6) {
						// While the player stands on it, the object sinks one pixel per frame,
						// down to 6 below rest.
						frameData[animIndex + 8]--;
						frameData[animIndex + 7]++;
						frameData[animIndex + 2]++;
						velY++;
						if (frameData[animIndex + 8] == -6) {
							refresh = true;
						}
					}
					if (refresh) {
						spawnMarker(false, frameData[animIndex + 1] + 7, (~0xf & frameData[animIndex + 2]) + 8);
					}
					touchedMegaman = true;
					continue;
				}
				if (frameData[animIndex + 8] != 0) {
					if (frameData[animIndex + 8] > 0) {
						frameData[animIndex + 2]++;
						frameData[animIndex + 7]++;
						frameData[animIndex + 8]--;
						continue;
					}
					frameData[animIndex + 2]--;
					frameData[animIndex + 7]--;
					frameData[animIndex + 8]++;
					continue;
				}
				if (frameData[animIndex + 9] == 0) {
					// When idle, a random step of -1..1 is kept only if it leaves the bottom 0..2
					// below rest. Counter 9 then holds it for 2 frames.
					frameData[animIndex + 8] = (short) randomInRange(-1, 1);
					int belowRest;
					if ((belowRest = frameData[animIndex + 2] + frameData[animIndex + 8]
							- ((~0xf & frameData[animIndex + 2]) + 8)) >= 0 && belowRest <= 2
							&& frameData[animIndex + 8] != 0) {
						frameData[animIndex + 9] = 2;
						continue;
					}
					frameData[animIndex + 8] = 0;
					continue;
				}
				frameData[animIndex + 9]--;
				continue;
			case 32:
			case 33:
			case 34:
			case 35:
			case 36:
			case 37:
				if (jumping && landOnObject(0)) {
					setPlayerState(19);
				}
				continue;
			case 39:
				if (insideZoneX(-6) && tileX == 0 && scrollDirection > 0
						&& frameData[animIndex + 2] + 13 == velY) {
					// The value is (x + 17) << 16 plus playerPosition * (24 << 16).
					enemyCount = (frameData[animIndex + 1] + 17 << 16) + playerPosition * 1572864;
					computeJump(false);
					setPlayerState(5);
				}
				continue;
			case 40:
				if (jumping && landOnObject(0)) {
					setPlayerState(40);
					doorY = animIndex;
				}
				if (frameData[animIndex + 8] == 0) {
					// Entity records are 14 shorts, at most 10 of them, and the list ends at the
					// first negative type. A matched entity is consumed by setting type 66.
					for (int e = 0; e < 140 && spriteOffsets[e + 0] >= 0; e += 14) {
						if (spriteOffsets[e + 0] == 9 && frameData[animIndex + 1] < spriteOffsets[e + 1]
								&& frameData[animIndex + 1] + frameData[animIndex + 3] >= spriteOffsets[e + 1]
								&& frameData[animIndex + 7] <= spriteOffsets[e + 2]
								&& frameData[animIndex + 2] >= spriteOffsets[e + 2]) {
							spriteOffsets[e + 0] = 66;
							frameData[animIndex + 8]++;
							spawnParticle(13, frameData[animIndex + 1] + 7, frameData[animIndex + 2] - 12, true);
							addScorePopup(9, 0, animIndex);
						}
					}
					continue;
				}
				// After a hit the counter keeps running, and the object is removed when it reaches
				// 9.
				if (frameData[animIndex + 8] >= 9) {
					frameData[animIndex + 0] = -1;
				}
				frameData[animIndex + 8]++;
				continue;
			case 41:
				if (frameData[animIndex + 8] != 0) {
					frameData[animIndex + 8]++;
					// Counter steps 2 and 3 lower the frame and player by one, and the next step
					// raises both by two. That returns them to where they started and ends the
					// sequence.
					switch (frameData[animIndex + 8]) {
					case 2:
						frameData[animIndex + 5]++;
						if (tileX != 16) {
							velY++;
						}
						break;
					case 3:
						frameData[animIndex + 5]++;
						if (tileX != 16) {
							velY++;
						}
						break;
					default:
						frameData[animIndex + 5] -= 2;
						if (tileX != 16) {
							velY -= 2;
						}
						frameData[animIndex + 8] = 0;
						setPlayerState(2);
						break;
					}
					touchedMegaman = true;
					continue;
				}
				if (insideZoneX(3) && crossesZoneLine(3)) {
					if (!scrolling) {
						velY = frameData[animIndex + 7] + 3 - 1;
						if (scrollX > 0) {
							setPlayerState(0);
							tileX = 28;
						}
						frameData[animIndex + 8]++;
					}
					touchedMegaman = true;
				}
				continue;
			case 42:
			case 43:
				if (frameData[animIndex + 9] == 0) {
					if (jumping && landOnObject(0)) {
						setPlayerState(18);
					}
					continue;
				}
				if (tickCounter(9)) {
					addScorePopup(4, 0, animIndex);
					spawnParticle(6, frameData[animIndex + 1] + 7, frameData[animIndex + 2] - 25, true);
					frameData[animIndex + 0] = 30;
					frameData[animIndex + 4] = 33;
					// The object becomes type 30, 33 pixels tall, with its top moved to match.
					frameData[animIndex + 7] = (short) (frameData[animIndex + 2] - 33);
					frameData[animIndex + 5] = 15;
					continue;
				}
				if (frameData[animIndex + 0] == 42 && tileX != 16
						&& velY <= frameData[animIndex + 2] && velY > frameData[animIndex + 7]
						&& abs(frameData[animIndex + 1] + 7 - velX) <= 30) {
					setPlayerState(16);
					addMeter(-100);
					// 393216 is 6 << 16. The push is directed away from the object.
					mapWidth = 393216;
					if (frameData[animIndex + 1] + 14 > velX) {
						mapWidth = -mapWidth;
					}
					scrollX = -477474;
				}
				continue;
			case 44:
				if (frameData[animIndex + 9] == 0) {
					if (jumping && landOnObject(13)) {
						frameData[animIndex + 8]++;
						setPlayerState(18);
					}
				} else if (tickCounter(30)) {
					// Tiles are 16 pixels. A 2-wide, 3-high block with tile values 0..5 is written
					// from the object's top-left tile.
					int i = (frameData[animIndex + 1] >> 4) + (frameData[animIndex + 7] >> 4) * boxWidth;
					for (int row = 0; row <= 2; row++) {
						textData[i] = (byte) (2 * row);
						textData[i + 1] = (byte) (2 * row + 1);
						i += boxWidth;
					}
					fillMapBuffer();
					frameData[animIndex + 0] = 62;
					frameData[animIndex + 5] = 1036;
				}
				spawnX = animIndex;
				continue;
			case 45:
				if (frameData[animIndex + 9] == 0) {
					if (!showHint && tileX != 16 && insideZoneX(1) && crossesZoneLine(3)) {
						if (scrollX > 0) {
							setPlayerState(0);
						}
						velY = frameData[animIndex + 7] + 3 - 1;
						touchedMegaman = true;
					}
					continue;
				}
				if (tickCounter(15)) {
					frameData[animIndex + 0] = 68;
					frameData[animIndex + 5] = 1032;
					continue;
				}
				if (frameData[animIndex + 8] >= 9) {
					if (frameData[animIndex + 8] == 9) {
						frameData[animIndex + 4] += 10;
						frameData[animIndex + 2] += 10;
					}
					// Frame is 1031 + |(c - 13) >> 1|. c = 9 gives 1033 and c = 13 gives 1031. At
					// c = 9 the object also grows 10 pixels taller, just once.
					frameData[animIndex + 5] = (short) (1031 + abs(frameData[animIndex + 8] - 9 - 4 >> 1));
				}
				continue;
			case 46: {
				if (frameData[animIndex + 5] == 1010) {
					if (tickCounter(20)) {
						frameData[animIndex + 5]--;
						frameData[animIndex + 8] = 0;
					}
					continue;
				}
				int distance;
				if (!megamanFrozen && insideZoneX(0)
						&& (distance = abs(frameData[animIndex + 1] + 17 - velX)) <= 20) {
					int limit;
					if (distance <= 5) {
						limit = 0;
					} else {
						// The landing height drops by half a pixel per pixel beyond 5 from the
						// centre. A distance of 15 gives limit 5.
						limit = distance - 5 >> 1;
					}
					if (scrolling && overlapsZoneY() || crossesZoneLine(limit)) {
						velY = frameData[animIndex + 7] + limit;
						touchedMegaman = true;
						if (scrollX > 0) {
							setPlayerState(0);
						}
						if (frameData[animIndex + 8] == 0) {
							frameData[animIndex + 8]++;
						}
					}
				}
				if (frameData[animIndex + 8] > 0) {
					frameData[animIndex + 8]++;
					if (frameData[animIndex + 8] >= 20) {
						frameData[animIndex + 9] = (short) worldState;
						frameData[animIndex + 5]++;
						frameData[animIndex + 8] = 0;
					}
				}
				continue;
			}
			case 47:
				if (enemyY == 0 && !megamanFrozen && tileX != 27 && tileX != 9
						&& insideZoneX(0)) {
					if (scrollDirection > 0 && tileX == 0 && velY >= frameData[animIndex + 7] - 1) {
						setPlayerState(9);
						enemyX = frameData[animIndex + 7] << 16;
						continue;
					}
					if (crossesZoneLine(0) && insideZoneX(5)) {
						velY = 0;
					} else {
						if (!crossesZoneLine(15)) {
							continue;
						}
						velY = 15;
					}
					velY += frameData[animIndex + 7] - 1;
					touchedMegaman = true;
					if (scrollX > 0) {
						setPlayerState(0);
					}
				}
				continue;
			case 48:
			case 49:
				if (frameData[animIndex + 9] == 0) {
					int e = 0;
					while (e < 140 && spriteOffsets[e + 0] >= 0) {
						// An entity of type 1 counts only within 12 pixels horizontally and 10
						// vertically of the point 101 above the bottom.
						if (spriteOffsets[e + 0] != 1
								|| abs(frameData[animIndex + 1] + 7 - (spriteOffsets[e + 1] + 5)) >= 12
								|| abs(frameData[animIndex + 2] - 101 - (spriteOffsets[e + 2] - 3)) >= 10) {
							e += 14;
							continue;
						}
						frameData[animIndex + 9] = (short) worldState;
						spawnParticle(13, frameData[animIndex + 1] + 7, frameData[animIndex + 2] - 101, true);
						addScorePopup(7, 0, animIndex);
						stageData[5]++;
						frameData[animIndex + 8] = 0;
						spriteOffsets[e + 0] = 66;
						break;
					}
					continue;
				}
				if (tickCounter(9)) {
					// The type advances by 15 when the delay ends, so 48 becomes 63 and 49 becomes
					// 64.
					frameData[animIndex + 0] += 15;
					frameData[animIndex + 5]++;
				}
				continue;
			case 50:
				if (frameData[animIndex + 9] == 0) {
					if (jumping && landOnObject(-2)) {
						setPlayerState(18);
					}
				} else if (tickCounter(30)) {
					initObject(animIndex, (short) 58, frameData[animIndex + 1], frameData[animIndex + 2]);
					addScorePopup(7, 0, animIndex);
					// process the replaced object in this same slot again
					o--;
					continue;
				}
				if (insideZoneX(-6)) {
					if (crossesZoneLine(0) && insideZoneX(4)) {
						touchedMegaman = true;
						velY = frameData[animIndex + 7] - 1;
						if (scrollX > 0) {
							if (tileX == 16) {
								scrollX = 0;
								continue;
							}
							setPlayerState(0);
						}
						continue;
					}
					if (overlapsZoneY()) {
						handleGroundHit();
					}
				}
				continue;
			case 53:
				if (jumping && landOnObject(2)) {
					setPlayerState(19);
				}
				for (int e = 0; e < 140 && spriteOffsets[e + 0] >= 0; e += 14) {
					if (spriteOffsets[e + 0] == 9) {
						int switchY = frameData[animIndex + 2] - 15;
						int hitX;
						if (spriteOffsets[e + 2] >= switchY && spriteOffsets[e + 10] <= switchY
								&& (hitX = 3 + (switchY + spriteOffsets[e + 9] * (spriteOffsets[e + 7] - 3) - spriteOffsets[e + 10])
										/ (spriteOffsets[e + 7] - 3)) >= frameData[animIndex + 1] + 1
								&& hitX <= frameData[animIndex + 6] - 1) {
							if (frameData[animIndex + 8] == 0) {
								frameData[animIndex + 8]++;
								if (frameData[animIndex + 9] == 0) {
									frameData[animIndex + 9]++;
									addScorePopup(4, 0, animIndex);
									stageData[2]++;
								}
								if (stage >= 10) {
									spawnIfAbsent(frameData[animIndex + 2] + 2);
								}
							}
							spriteOffsets[e + 0] = 66;
						}
					}
				}
				continue;
			case 54:
				if (overlapsZoneY() && insideZoneX(-6) && collisionMap[4] < 3) {
					collisionMap[4]++;
					removeObjectFromCells();
				}
				continue;
			case 55:
				if (frameData[animIndex + 8] < 10) {
					// The frame advances every two ticks for the first 10 ticks, and 0 is shown
					// after that. The cycle restarts every 45 ticks.
					frameData[animIndex + 5] = (short) (1037 + frameData[animIndex + 8] / 2);
					if (!showHint && insideZoneX(0) && overlapsZoneY() && tileX != 16
							&& tileX != 46) {
						setPlayerState(46);
						mapWidth = 0;
					} else if (frameData[animIndex + 8] == 5) {
						SoundManager.requestedTrack = 7;
					}
				} else {
					frameData[animIndex + 5] = 0;
				}
				if (tickCounter(45)) {
					frameData[animIndex + 9] = (short) worldState;
					frameData[animIndex + 8] = 0;
				}
				continue;
			case 56:
				if (overlapsZoneY() && insideZoneX(-6)) {
					stageData[0]++;
					removeObjectFromCells();
					addScorePopup(1, 0, animIndex);
				}
				if (tickCounter(4)) {
					frameData[animIndex + 9] = (short) worldState;
					frameData[animIndex + 8] = 0;
				}
				// The frame follows the 4-tick cycle counter, 1021..1024.
				frameData[animIndex + 5] = (short) (1021 + frameData[animIndex + 8]);
				continue;
			case 58:
				if (insideZoneX(-6)) {
					if (velX >= frameData[animIndex + 1] && velX <= frameData[animIndex + 6] - 7) {
						// The surface rises one pixel for every two pixels to the right. It sits
						// at top + 7 at the left edge and at top at x + 14.
						int slopeY = frameData[animIndex + 7] - 1 + 8 - (velX - frameData[animIndex + 1] >> 1);
						if (scrollX < 0 && velY <= slopeY) {
							continue;
						}
						if (mapWidth > 0 && velY >= slopeY && posY <= slopeY
								|| scrollDirection == 0 && abs(velY - slopeY) <= 3) {
							velY = slopeY;
							touchedMegaman = true;
							if (scrollX > 0) {
								setPlayerState(0);
							}
							continue;
						}
					}
					if (overlapsZoneY()) {
						handleGroundHit();
					}
				}
				continue;
			case 59:
				if (tileX != 16 && crossesZoneLine(0) && insideZoneX(0)) {
					touchedMegaman = true;
					velY = frameData[animIndex + 7] - 1;
					if (scrollX > 0) {
						if (tileX == 32) {
							scrollX = 0;
							timeUp = false;
							continue;
						}
						setPlayerState(0);
					}
				}
				continue;
			case 60:
				if (tickCounter(20)) {
					spawnSprite((short) 0, 0, frameData[animIndex + 2]);
					frameData[animIndex + 9] = (short) worldState;
					frameData[animIndex + 8] = 0;
				}
				continue;
			default:
				continue;
			}
		}
		// This is true only if some object supported the player during this pass.
		scrolling = touchedMegaman;
	}

	public static final void removeObjectFromCells() {
		frameData[animIndex + 0] = -1;
		SoundManager.requestedTrack = 3;
		int i;
		// Cells are 176 pixels wide. An object whose right edge lies in the next cell was added to
		// both lists, so both are compacted.
		compactCellRow(i = frameData[animIndex + 1] / 176);
		int j = (frameData[animIndex + 1] + frameData[animIndex + 3]) / 176;
		if (i != j) {
			compactCellRow(j);
		}
	}

	// Moves removed objects to the end of the cell list and drops the last entry.
	public static final void compactCellRow(int j) {
		for (int k = 0; k < stageLayers[j].length - 1; k++) {
			if (frameData[stageLayers[j][k] * FIXTURE_STRIDE + 0] < 0) {
				byte b = stageLayers[j][k];
				stageLayers[j][k] = stageLayers[j][k + 1];
				stageLayers[j][k + 1] = b;
			}
		}
		if (frameData[stageLayers[j][stageLayers[j].length - 1] * FIXTURE_STRIDE + 0] >= 0) {
			System.out.println("EBANUCCA");
			return;
		}
		byte[] b = new byte[stageLayers[j].length - 1];
		System.arraycopy(stageLayers[j], 0, b, 0, b.length);
		stageLayers[j] = b;
	}

	// Pushes the player out of the object sideways.
	public static final void handleGroundHit() {
		// The player is placed 7 pixels outside whichever edge is nearer, judged by being less
		// than 12 past the left edge.
		if (velX - frameData[animIndex + 1] < 12) {
			velX = frameData[animIndex + 1] - 6 - 1;
		} else {
			velX = frameData[animIndex + 6] + 6 + 1;
		}
		// PLAYER_RUN_SPEED_MAX is 4 << 16, so only fast running knocks the player back.
		if (tileX == 29 || tileX == 0 && abs(mapWidth) > PLAYER_RUN_SPEED_MAX) {
			viewY = -1;
			setPlayerState(16);
		}
		if (scrollX == 0) {
			mapWidth = 0;
			facing = 0;
		}
	}

	public static final boolean tickCounter(int limit) {
		// Counter 9 holds the start step and counter 8 the elapsed steps. If they disagree with
		// worldState, counter 8 is resynced before the increment. For example, start 100 at worldState
		// 105 gives 6, which is not yet done for a limit of 9.
		if (worldState - (frameData[animIndex + 9] + frameData[animIndex + 8]) != 0) {
			frameData[animIndex + 8] = (short) (worldState - frameData[animIndex + 9]);
		}
		frameData[animIndex + 8]++;
		if (frameData[animIndex + 8] >= limit) {
			return true;
		}
		return false;
	}

	public static final void collectVisibleObjects() {
		animTimer = clipX / 176;
		try {
			int size = 0;
			int lastCell = animTimer;
			if (clipX % 176 != 0) {
				lastCell++;
			}
			int fromX = clipX;
			// The window is one cell plus 30 pixels, widened on the side the view is moving.
			// Vertically it covers 220 rows from clipY.
			int toX = clipX + 176 + 30;
			if (clipWidth > 0) {
				toX += clipWidth;
			} else if (clipWidth < 0) {
				fromX += clipWidth;
			}
			xtileloop:
			for (int xx = animTimer; xx <= lastCell; xx++) {
				for (int x = 0; x < stageLayers[xx].length; x++) {
					animIndex = stageLayers[xx][x] * FIXTURE_STRIDE;
					// the first object starting beyond the visible range ends the scan
					if (frameData[animIndex + 1] >= toX) {
						break xtileloop;
					}
					if (frameData[animIndex + 6] < fromX) {
						continue;
					}
					boolean include = frameData[animIndex + 0] >= 0;
					if (frameData[animIndex + 2] < clipY) {
						continue;
					}
					if (frameData[animIndex + 7] >= clipY + 220) {
						continue;
					}
					// An object wider than a cell boundary is listed in both cells, so it is
					// skipped here if it is already in counters.
					for (int j = 0; j < size; j++) {
						if (counters[j] == animIndex) {
							include = false;
							break;
						}
					}
					if (include) {
						counters[size++] = (short) animIndex;
					}
				}
			}
			// The -1 terminator takes one of the 19 slots, so at most 18 visible objects are
			// listed.
			counters[size] = -1;
		} catch (Exception e) {
			System.out.println("OBJ " + animIndex);
			e.printStackTrace();
		}
	}

	public static final void spawnObject(int type, int x, int y) {
		int spaceFound = -1;
		int c = x / 176;
		for (int o = 0; o < frameData.length; o += FIXTURE_STRIDE) {
			if (frameData[o + 0] < 0) {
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
		int c2 = (x + frameData[spaceFound + 3]) / 176;
		if (c != c2) {
			addObjectToCell(c2, spaceFound);
		}
	}

	public static final void initObject(int o, short type, int x, int y) {
		frameData[o + 0] = type;
		if (type == 57) {
			if (moving) {
				x += 5;
			} else {
				x -= 9;
			}
			frameData[o + 5] = (short) (188 + playerPosition);
			frameData[o + 0] = (short) (66 + playerPosition);
		} else {
			frameData[o + 5] = lookupCode(type);
		}
		frameData[o + 1] = (short) x;
		// Types 19..25 sit one pixel lower and type 26 sits four pixels lower.
		if (type >= 19 && type <= 25) {
			y++;
		} else if (type == 26) {
			y += 4;
		}
		frameData[o + 2] = (short) y;
		// Each type from 16 up has 3 bytes at offset 120. For type 19 that is 129, with width at
		// 130 and height at 131. Type 57 still reads its own entry, although it is stored as 66 +
		// playerPosition.
		frameData[o + 3] = mapData[120 + 3 * (type - 16) + 1];
		frameData[o + 4] = mapData[120 + 3 * (type - 16) + 2];
		frameData[o + 6] = (short) (x + frameData[o + 3]);
		frameData[o + 7] = (short) (y - frameData[o + 4]);
	}

	public static final void addObjectToCell(int c, int objI) {
		byte[] b = new byte[stageLayers[c].length + 1];
		System.arraycopy(stageLayers[c], 0, b, 0, stageLayers[c].length);
		// Cell lists hold slot numbers (offset / 10) as bytes, so slot numbers above 127 would
		// turn negative.
		b[stageLayers[c].length] = (byte) (objI / FIXTURE_STRIDE);
		stageLayers[c] = b;
		sortCellRow(c);
	}

	public static final void sortCellRow(int xx) {
		for (int x = 0; x < stageLayers[xx].length; x++) {
			for (int y = stageLayers[xx].length - 1; y > x; y--) {
				// A pair is swapped only if the later object lies wholly left of the earlier one's
				// start, or its bottom is no lower. Overlapping pairs keep their order.
				if (frameData[stageLayers[xx][y - 1] * FIXTURE_STRIDE + 1] > frameData[stageLayers[xx][y] * FIXTURE_STRIDE + 1]
						&& (frameData[stageLayers[xx][y] * FIXTURE_STRIDE + 6] <= frameData[stageLayers[xx][y - 1] * FIXTURE_STRIDE + 1]
								|| frameData[stageLayers[xx][y] * FIXTURE_STRIDE + 2] <= frameData[stageLayers[xx][y - 1] * FIXTURE_STRIDE + 2])) {
					byte b = stageLayers[xx][y];
					stageLayers[xx][y] = stageLayers[xx][y - 1];
					stageLayers[xx][y - 1] = b;
				}
			}
		}
	}

    // Lands the player on the current object when standing at its top edge
    public static final boolean landOnObject(int offset) {
        int dx;
        // The front point is 15 pixels ahead of the player and may hang up to 4 pixels off the
        // left edge.
        if (velY == frameData[animIndex + 2] + offset && (dx = velX + playerPosition * 15 - frameData[animIndex + 1]) >= -4 && dx <= frameData[animIndex + 3]) {
            doorY = animIndex;
            jumping = false;
            return true;
        }
        return false;
    }

    public static final boolean landOnActor() {
        if (velY == tileOffsets[2] && tileOffsets[9] <= 1 && abs(velX + playerPosition * 13 - tileOffsets[1]) <= tileOffsets[3]) {
            jumping = false;
            return true;
        }
        return false;
    }

    // Fills animData with everything touching the active object: enemy indices, 10 for the player,
    // 11 + n for actor n, terminated by -1
    public static final void collectOverlaps() {
        int count = 0;
        int x = frameData[spawnX + 1] + 14 - 14;
        int y = frameData[spawnX + 2] + 16;
        // Enemy records are 14 shorts, at most 10, ending at the first negative type, so enemy
        // indices stay below 10 and never clash with the player marker.
        for (int offset = 0; offset < 140 && spriteOffsets[offset + 0] >= 0; offset += 14) {
            if (spriteOffsets[offset + 0] < 16 && x <= spriteOffsets[offset + 1] + spriteOffsets[offset + 4] && x + 29 >= spriteOffsets[offset + 1]
                    && y - 42 <= spriteOffsets[offset + 2] + spriteOffsets[offset + 5] && y >= spriteOffsets[offset + 2]) {
                animData[count++] = (byte) (offset / 14);
            }
        }
        // The active object's box is 29 wide and 42 tall with its bottom 16 below the object y.
        if (abs(x - velX) <= 29 && y - 42 <= velY && y >= velY - 33) {
            animData[count++] = 10;
            // Only a hit within 14 pixels, with no hit already running, starts the player's hit
            // timer.
            if (tileX == 32 && facing == 0 && spawnY == 0 && abs(x - velX) <= 14) {
                spawnY = 255;
            }
        }
        for (int index = 0; index < messages.size(); index++) {
            tileOffsets = (short[]) messages.elementAt(index);
            if (abs(x - tileOffsets[1]) <= 14 + tileOffsets[5] && y - 42 <= tileOffsets[2] && y >= tileOffsets[2] - tileOffsets[4]) {
                animData[count++] = (byte) (11 + index);
            }
        }
        // animData must hold one more entry than the overlaps found, for this terminator.
        animData[count] = -1;
    }

    public static final void drawObjects() {
        for (int i = 0; (animIndex = counters[i]) >= 0; i++) {
            if (frameData[animIndex + 0] == 44) {
                setClipToObject();
                clipDepth = -1;
                for (int j = 0; j < animData.length && animData[j] >= 0; j++) {
                    if (animData[j] < 10) {
                        drawEntity2(animData[j] * 14);
                    } else if (animData[j] == 10) {
                        // The object clip is set again before player and actor hits.
                        setClipToObject();
                        paintPlayer();
                    } else {
                        setClipToObject();
                        drawEntity(animData[j] - 11);
                    }
                }
                clipDepth = 0;
            } else if (frameData[animIndex + 0] == 31) {
                clipDepth = -1;
                clipRect[1] = 0;
                // Bottom clip is the object y rounded down to 16 plus 8, e.g. y 37 gives 40; the
                // frame is drawn at that world y before the bound is turned into a screen y.
                clipRect[3] = (short) ((~0xf & frameData[animIndex + 2]) + 8);
                paintWater(6, true, frameData[animIndex + 1] + 7, clipRect[3]);
                clipRect[3] -= clipY - 1;
            } else {
                clipDepth = 0;
            }
            int screenX = frameData[animIndex + 1] - clipX;
            if (frameData[animIndex + 5] > 0) {
                // Values of 1000 and up are sprite numbers offset by 1000; smaller positive values
                // are image numbers.
                if (frameData[animIndex + 5] >= 1000) {
                    drawSpriteRows(frameData[animIndex + 5] - 1000, screenX, frameData[animIndex + 2] - clipY);
                    if (frameData[animIndex + 0] == 53 && frameData[animIndex + 8] > 0) {
                        // Eight-frame animation, sprites 360 to 367, drawn above type-53 objects.
                        drawSpriteRows(360 + worldState % 8, screenX + 6, frameData[animIndex + 2] - clipY - 16);
                    }
                } else {
                    drawClippedPart(frameData[animIndex + 5], true, screenX, frameData[animIndex + 7] - clipY);
                }
            }
        }
    }

    public static final void setClipToObject() {
        clipRect[0] = (short) (frameData[animIndex + 1] - clipX);
        clipRect[1] = (short) (frameData[animIndex + 7] - clipY);
        // The +1 makes the 29 by 42 box edges inclusive: 30 by 43.
        clipRect[2] = (short) (clipRect[0] + 29 + 1);
        clipRect[3] = (short) (clipRect[1] + 42 + 1);
    }

    // Puts a balloon into the first free slot from startSlot on; slot 0 onwards holds the player's balloons
    public static final int spawnBalloon(int x, int y, int type, int startSlot) {
        // Slots are shorts offsets in steps of 12, eight slots in all; returns the offset, or 0
        // when none is free, which is also the first slot's offset.
        for (int slot = startSlot; slot < 96; slot += 12) {
            if (animOffsets[slot + 0] < 0) {
                animOffsets[slot + 0] = (short) type;
                animOffsets[slot + 1] = (short) x;
                animOffsets[slot + 2] = (short) y;
                animOffsets[slot + 5] = 18;
                animOffsets[slot + 6] = 0;
                if (startSlot == 0) {
                    // The second player balloon gets string length 21 and the third 16, so their
                    // tops sit at different heights.
                    animOffsets[slot + 5] = 18;
                    if (tileY == 1) {
                        animOffsets[slot + 5] += 3;
                    } else if (tileY == 2) {
                        animOffsets[slot + 5] -= 2;
                    }
                    tileY++;
                    stageData[4]++;
                    if (tileY == 1) {
                        animOffsets[slot * 12 + 10] = 0;
                    } else {
                        // Rest offsets are -3,3 for two balloons and -3,0,3 for three, mirrored
                        // when facing left.
                        for (int n = 0; n < tileY; n++) {
                            if (tileY == 2) {
                                animOffsets[n * 12 + 10] = (short) (6 * n - 3);
                            } else {
                                animOffsets[n * 12 + 10] = (short) ((n - 1) * 3);
                            }
                            if (!moving) {
                                animOffsets[n * 12 + 10] = (short) -animOffsets[n * 12 + 10];
                            }
                        }
                    }
                }
                animOffsets[slot + 3] = animOffsets[slot + 1];
                animOffsets[slot + 4] = 0;
                animOffsets[slot + 9] = animOffsets[slot + 5];
                return slot;
            }
        }
        return 0;
    }

    public static final void updateBalloon(int slot, int dx, int dy, boolean playerBalloon) {
        if (!playerBalloon) {
            if (tileOffsets[20] != tileOffsets[10]) {
                // Parsed as (dir*6)<<1, so the anchor jumps 12 pixels in the new direction and the
                // top is left 12 pixels behind it to swing over.
                animOffsets[slot + 1] += tileOffsets[10] * 6 << 1;
                animOffsets[slot + 3] = (short) (animOffsets[slot + 1] - tileOffsets[10] * 12);
                tileOffsets[20] = tileOffsets[10];
            }
        } else if (animOffsets[slot + 0] >= 10) {
            // A released balloon of type 10 or more lingers until slot+10 passes 3, counted up
            // once per call.
            if (animOffsets[slot + 10] > 3) {
                tileY--;
                if (slot / 12 < tileY) {
                    // close the gap among the player's balloons and free the last one
                    System.arraycopy(animOffsets, slot + 12, animOffsets, slot, 36 - slot - 12);
                    slot = 24;
                }
                animOffsets[slot + 0] = -1;
                return;
            }
            animOffsets[slot + 10]++;
            return;
        }
        if (dy != 0) {
            animOffsets[slot + 2] += dy;
        }
        int offset = animOffsets[slot + 3] - animOffsets[slot + 1];
        if (dx != 0) {
            // While the player only walks, the balloon top stays put until the string leans 12
            // pixels, then it is dragged along.
            if (dy != 0 || abs(offset) >= 12) {
                animOffsets[slot + 3] += dx;
            }
            animOffsets[slot + 1] += dx;
            animOffsets[slot + 6] = 0;
        } else {
            int drift = offset - animOffsets[slot + 10];
            if (animOffsets[slot + 6] == 0) {
                if (drift != 0) {
                    // ease back towards the rest position in 4.12 fixed point
                    animOffsets[slot + 11] -= (drift << 12) / 5;
                    animOffsets[slot + 3] += animOffsets[slot + 11] >> 12;
                    animOffsets[slot + 11] = (short) (animOffsets[slot + 11] & 0xfff);
                } else {
                    animOffsets[slot + 6] = 1;
                }
            } else {
                // Once settled (slot+6 = 1), easing stays off until the drift reaches 2 again;
                // small drifts only jitter within one pixel of rest.
                if (abs(drift) >= 2) {
                    animOffsets[slot + 6] = 0;
                }
                if (animOffsets[slot + 7] <= 0) {
                    int wobble;
                    if (abs(wobble = drift + randomInRange(-1, 1)) > 1) {
                        animOffsets[slot + 3] = (short) (animOffsets[slot + 1] + animOffsets[slot + 10]);
                        if (wobble > 0) {
                            animOffsets[slot + 3]++;
                        } else {
                            animOffsets[slot + 3]--;
                        }
                    } else {
                        animOffsets[slot + 3] = (short) (wobble + animOffsets[slot + 1] + animOffsets[slot + 10]);
                    }
                    animOffsets[slot + 7] = (short) randomInRange(1, 3);
                } else {
                    animOffsets[slot + 7]--;
                }
                if (animOffsets[slot + 8] <= 0) {
                    animOffsets[slot + 4] += randomInRange(-1, 1);
                    if (animOffsets[slot + 4] < -1) {
                        animOffsets[slot + 4] = -1;
                    } else if (animOffsets[slot + 4] > 1) {
                        animOffsets[slot + 4] = 1;
                    }
                    animOffsets[slot + 8] = (short) randomInRange(1, 1);
                } else {
                    animOffsets[slot + 8]--;
                }
            }
        }
        int horizontal = animOffsets[slot + 3] - animOffsets[slot + 1];
        // height of the string from its length and horizontal offset
        animOffsets[slot + 9] = (short) isqrt(animOffsets[slot + 5] * animOffsets[slot + 5] - horizontal * horizontal);
    }

    public static final void drawBalloon(int slot) {
        int screenX;
        // Skipped when the balloon top is off the 176-pixel-wide screen by more than 7 pixels.
        if ((screenX = animOffsets[slot + 3] - clipX) + 7 >= 0 && screenX - 7 < 176) {
            int screenY = animOffsets[slot + 2] + animOffsets[slot + 4] - animOffsets[slot + 9] - clipY;
            resetClip();
            graphics.setColor(5592405);
            graphics.drawLine(animOffsets[slot + 1] - clipX, animOffsets[slot + 2] - clipY, screenX, screenY);
            int sprite;
            if (animOffsets[slot + 0] >= 10) {
                sprite = 280 + (animOffsets[slot + 0] - 10);
            } else {
                sprite = 277 + animOffsets[slot + 0];
            }
            drawSpriteRows(sprite, screenX, screenY);
            return;
        }
    }


  // Advances the player state machine by one frame.
  public static final void updateState() {
    // velX/velY are written directly elsewhere, for example by the edge clamp at the end of
    // this method. When they no longer match the fixed-point copy, the fixed value is rebuilt from
    // them, and the fractional part is dropped.
    if(targetY >> 16 != velY) {
      targetY = velY << 16;
    }
    if(targetX >> 16 != velX) {
      targetX = velX << 16;
    }
    if(waiting) {
      waiting = false;
      // Landing starts an item action only from state 0, below 4 px/frame (262144). It also needs
      // a nonzero count in collisionMap for the selected animFrame. Those counts are decremented
      // by states 14, 21, 36 and 35.
      if(tileX == 0 && abs(mapWidth) < PLAYER_RUN_SPEED_MAX && collisionMap[animFrame] > 0) {
        switch(animFrame) {
          case 0: // '\0'
            int slot;
            // Checks enemy slots at offsets 36..84, 12 shorts each. A slot whose [0] is negative
            // is empty. A hit needs [3] within 15 px of the point 20 px ahead and a vertical
            // offset between -10 and 20.
            for(slot = 36; slot < 96; slot += 12) {
              if(animOffsets[slot + 0] < 0) {
                continue;
              }
              if(abs(velX + playerPosition * 20 - animOffsets[slot + 3]) > 15) {
                continue;
              }
              int offsetY = velY - 26 - (animOffsets[slot + 2] - 18);
              if(offsetY < -10 || offsetY > 20) {
                continue;
              }
              setPlayerState(25);
              break;
            }

            // Falls back to state 14 only when the scan above left the state at 0.
            if(tileX == 0) {
              setPlayerState(14);
            }
            break;

          case 1: // '\001'
            setPlayerState(21);
            break;

          case 2: // '\002'
            setPlayerState(36);
            break;

          case 3: // '\003'
            setPlayerState(35);
            break;

          default:
            setPlayerState(20);
            break;
        }
      }
    }
    stageTime++;
    // Fires once per countdown expiry. Setting gameOverTimer to -1 blocks a repeat until state 37
    // raises it again.
    if(textLines <= 0 && gameOverTimer >= 0) {
      gameOverTimer = -1;
      textY = 33;
      if(tileX != 16 && tileX != 27 && tileX != 17 && tileX != 15) {
        setPlayerState(16);
      }
    }
    else if(stageCleared && tileX == 0) {
      if(velY < ((short[]) messages.elementAt(0))[2]) {
        setPlayerState(47);
      }
      else if(abs(velX - ((short[]) messages.elementAt(0))[1]) < 98) {
        facing = playerPosition;
      }
      else {
        facing = 0;
      }
    }
    switch(tileX) {
      case 0: // '\0'
        // The sign of facing is the wanted direction. Facing only flips once mapWidth is 0;
        // until then accelerate(65536) is applied.
        if(facing != 0 && facing > 0 != moving) {
          if(mapWidth == 0) {
            moving = facing > 0;
          }
          else {
            accelerate(65536);
          }
          updateRunFrame();
        }
        else {
          if(scrollDirection < 0) {
            setPlayerState(2);
          }
          else {
            if(facing != 0) {
              accelerate(0);
            }
            else {
              accelerate(32768);
            }
          }
          if(mapWidth == 0 && scrollX == 0 && !stageCleared) {
            itemX++;
            // After 40 motionless frames, an idle action is chosen by animFrame. It needs no
            // pending action, gameOverTimer 0 and a nonzero item count.
            if(itemX >= 40 && scrollDirection == 0 && gameOverTimer == 0 && collisionMap[animFrame] > 0) {
              if(animFrame == 0) {
                setPlayerState(12);
              }
              else if(animFrame == 1) {
                setPlayerState(39);
              }
              else if(animFrame == 2) {
                if(tileY == 0) {
                  setPlayerState(45);
                }
              }
              else if(animFrame == 3) {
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

      case 2: // '\002'
        if(facing != 0) {
          if(facing > 0 != moving) {
            if(mapWidth == 0 && (textLine & 1) == 0) {
              moving = !moving;
            }
            else {
              accelerate(32768);
            }
          }
          else
          if((textLine & 1) == 0) {
            targetX += playerPosition * 196608;
          }
          else {
            targetX += mapWidth;
          }
        }
        else {
          accelerate(16384);
        }
        if(spawnY == 0 && (textLine & 1) == 0) {
          spawnY++;
          mapHeight = 56;
        }
        else {
          applyGravity();
        }
        if(spawnY <= 1) {
          spawnY = 2;
          mapHeight = 57;
        }
        else {
          mapHeight = 58;
          // Ends in state 47 while still rising, with scrollDirection nonnegative and textLine below
          // 2.
          if(scrollDirection >= 0 && scrollX < 0 && textLine < 2) {
            setPlayerState(47);
          }
        }
        break;

      case 5: // '\005'
        // Arrival test for both axes. x has reached enemyCount in the facing direction, and y
        // has reached enemyX in the direction gravity pulls.
        if(moving == targetX >= enemyCount && scrollY > 0 == targetY >= enemyX) {
          targetY = enemyX;
          if(scrollY < 0) {
            setPlayerState(6);
            // With negative gravity the jump turns into a walk back 24 px (1572864) in state 6.
            // Otherwise the jump ends in state 0.
            enemyCount -= playerPosition * 1572864;
            moving = !moving;
            mapWidth = -mapWidth;
            enemyY = 2;
          }
          else {
            tileX = 0;
            enemyY = 0;
            scrollX = 0;
          }
        }
        else {
          accelerate(0);
          scrollX += scrollY;
          targetY += scrollX;
        }
        updateRunFrame();
        break;

      case 6: // '\006'
        if(moving == targetX >= enemyCount) {
          setPlayerState(7);
          facing = 0;
          scrollDirection = 0;
        }
        else {
          targetX += mapWidth;
          updateRunFrame();
        }
        break;

      case 7: // '\007'
        mapHeight = 58;
        if(facing != 0 || scrollDirection != 0) {
          // States 5 to 8 form a loop. State 7 waits for input, then moves the target 24 px
          // forward, and state 8 turns and jumps back toward a target 24 px behind.
          enemyCount += playerPosition * 1572864;
          scrollX = 0;
          setPlayerState(8);
        }
        break;

      case 8: // '\b'
        if(moving == targetX >= enemyCount) {
          moving = !moving;
          enemyCount -= playerPosition * 1572864;
          mapWidth = -mapWidth;
          computeJump(true);
          enemyY = 1;
          tileX = 5;
        }
        else {
          accelerate(0);
          updateRunFrame();
        }
        break;

      case 9: // '\t'
        applyGravity();
        if(scrollX < 0) {
          if(targetY <= enemyX) {
            scrollX = 0;
            // enemyY cycles 0, 2, 1, 0 at each top of the climb. The climb target moves 20 px
            // (1310720) down every time.
            if(enemyY == 0) {
              enemyY += 2;
            }
            else {
              enemyY--;
            }
            enemyX += 1310720;
          }
        }
        else
        if(targetY >= enemyX) {
          // Landing with enemyY 1 leaves the climb for state 2. Any other value waits in state
          // 10 until input raises the target 20 px again.
          if(enemyY == 1) {
            spawnY = 2;
            tileX = 2;
            showHint = false;
          }
          else {
            setPlayerState(10);
            targetY = enemyX;
            scrollDirection = 0;
          }
        }
        mapHeight = 58;
        break;

      case 10: // '\n'
        mapHeight = 58;
        if(facing != 0 || scrollDirection != 0) {
          enemyX -= 1310720;
          setPlayerState(9);
        }
        break;

      case 11: // '\013'
        if(mapWidth != 0) {
          accelerate(65536);
          updateRunFrame();
        }
        else {
          mapHeight = 94 + spawnY / 3 % 2;
          spawnY++;
          if(spawnY >= 30) {
            setPlayerState(0);
          }
          else
          if(spawnY == 1) {
            SoundManager.requestedTrack = 11;
          }
        }
        break;

      case 12: // '\f'
      case 13: // '\r'
        if(spawnY < 14) {
          if(spawnY == 6) {
            spawnParticle(12, velX, velY, true);
          }
          mapHeight = 60 + spawnY / 2;
        }
        spawnY++;
        if(spawnY >= 26) {
          spawnY = 0;
        }
        break;

      case 14: // '\016'
        mapHeight = 66 + spawnY / 2;
        spawnY++;
        if(spawnY >= 6) {
          setPlayerState(0);
        }
        else
        if(spawnY == 5) {
          spawnParticle(9, velX, velY, true);
          collisionMap[0]--;
        }
        break;

      case 15: // '\017'
        if(spawnY > 0) {
          spawnY++;
          mapHeight = 179;
          if(spawnY == 44) {
            spawnParticle(15, velX + playerPosition * 9, velY - 15, true);
          }
          else
          if(spawnY >= 49) {
            setPlayerState(0);
          }
        }
        else {
          mapHeight = 48;
        }
        break;

      case 16: // '\020'
        if(mapWidth != 0) {
          if(mapWidth * playerPosition > 0) {
            accelerate(32768);
          }
          else {
            accelerate(-32768);
          }
        }
        if(doorOpen) {
          // A pending doorOpen pushes the player 8 px (524288) against the facing direction once.
          targetX -= playerPosition * 524288;
          doorOpen = false;
        }
        // While timeLeft <= 0 and scrolling is false, spawnY is reset to 0 and then
        // incremented to 1. The state therefore holds its first frames. Once spawnY passes
        // 3, recovery at frame 19 needs textLines > 0; otherwise frames 462/463 loop.
        if(spawnY < 4) {
          mapHeight = 460 + spawnY / 2;
          if(timeLeft <= 0 && !scrolling) {
            applyGravity();
            spawnY = 0;
            blinkTimer = 0;
            queueEnd = targetY >> 16;
          }
        }
        else
        if(spawnY >= 16 && textLines > 0) {
          if(spawnY < 19) {
            mapHeight = 464;
          }
          else {
            setPlayerState(0);
          }
        }
        else {
          mapHeight = 462 + (spawnY - 4) / 2 % 2;
        }
        spawnY++;
        break;

      case 17: // '\021'
        if(scrollX == 0) {
          spawnY++;
          // doorX tracks the vertical offset in 5 px steps. It rises here as the player sinks 5 px
          // (327680) per frame, and state 23 takes it back.
          doorX += 5;
          targetY += 327680;
          // Sinking stops 40 px below itemCount. The player is then moved there and switched to
          // state 34.
          if(targetY >> 16 > itemCount + 40) {
            spawnMarker(false, velX, itemCount);
            setPlayerState(34);
          }
        }
        else {
          setPlayerState(34);
        }
        mapHeight = 114;
        break;

      case 18: // '\022'
        mapHeight = 53 + spawnY / 2;
        spawnY++;
        if(spawnY >= 6) {
          SoundManager.requestedTrack = 5;
          if(doorY >= 0) {
            if(frameData[doorY + 0] == 50) {
              frameData[doorY + 8]++;
              // Type 50 objects need two hits before they release spawns. The counter in [8] is
              // then cleared and the time is stored in [9].
              if(frameData[doorY + 8] >= 2) {
                spawnParticle(16, frameData[doorY + 1], frameData[doorY + 2], true);
                for(int k = 0; k < 3; k++) {
                  spawnParticle(6, frameData[doorY + 1] + (frameData[doorY + 3] >> 1), frameData[doorY + 2] - 25, true);
                }

                frameData[doorY + 9] = (short) worldState;
                frameData[doorY + 8] = 0;
                triggerSpawns(velX, velY);
              }
              else {
                spawnParticle(13, frameData[doorY + 1] + 12, frameData[doorY + 2] - 19, true);
              }
            }
            else
            if(frameData[doorY + 0] == 44) {
              addScorePopup(9, 0, animIndex);
              stageData[4]++;
              animIndex = doorY;
              spawnParticle(16, frameData[doorY + 1], frameData[doorY + 2], true);
              triggerSpawns(velX, velY);
            }
            else {
              frameData[doorY + 9] = (short) worldState;
              spawnParticle(13, frameData[doorY + 1] + 7, frameData[doorY + 2] - 33 - 3, true);
            }

            doorY = -1;
          }
          setPlayerState(0);
        }
        break;

      case 19: // '\023'
        mapHeight = 51 + spawnY / 2;
        spawnY++;
        if(spawnY >= 4) {
          SoundManager.requestedTrack = 5;
          if(keyCount >= 0) {
            tileOffsets = (short[]) messages.elementAt(keyCount);
            tileOffsets[10] = (short) playerPosition;
            tileOffsets[8] = 6144;
            tileOffsets[20] = -10240;
            tileOffsets[9] = 4;
            tileOffsets[7]++;
            tileOffsets[6]--;
            keyCount = -1;
            setPlayerState(22);
            addScorePopup(8, 2, 0);
          }
          else
          if(doorY >= 0) {
            if(frameData[doorY + 0] >= 32 && frameData[doorY + 0] <= 37) {
              addScorePopup(2, 0, doorY);
              initObject(doorY, (short) 20, frameData[doorY + 1], frameData[doorY + 2]);
              stageData[3]++;
              setPlayerState(0);
            }
            else
            if(frameData[doorY + 0] == 28) {
              addScorePopup(4, 0, doorY);
              stageData[5]++;
              initObject(doorY, (short) 38, frameData[doorY + 1], frameData[doorY + 2]);
              setPlayerState(0);
            }
            else {
              triggerSpawns(0, 0);
              addScorePopup(6, 0, doorY);
              initObject(doorY, (short) 57, frameData[doorY + 1], frameData[doorY + 2]);
              stageData[1]++;
              // Column index of the object's x in 176 px cells.
              sortCellRow(frameData[doorY + 1] / 176);
              if(moving) {
                // After this shift, frameData[doorY] on the next use reads field 6 of the
                // slot when facing right, and field 1 (x) when facing left.
                doorY += 6;
              }
              else {
                doorY++;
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
              spawnObject(spawnIndex, frameData[doorY] - 9, velY);
              setPlayerState(0);
            }
            doorY = -1;
          }
        }
        break;

      case 20: // '\024'
        mapHeight = 104;
        if(spawnY < 6) {
          mapHeight += spawnY / 2;
        }
        else
        if(spawnY < 8) {
          mapHeight += 3 + (spawnY - 6);
        }
        spawnY++;
        if(spawnY == 7) {
          SoundManager.requestedTrack = 5;
          spawnParticle(3, velX + playerPosition * 24 - 7, velY - 15, true);
        }
        else
        if(spawnY >= 10) {
          setPlayerState(0);
        }
        break;

      case 21: // '\025'
        mapHeight = 69 + spawnY / 3;
        if(spawnY == 0) {
          selectedItem = randomFrame();
        }
        else
        if(spawnY == 3) {
          spawnParticle(1, velX + playerPosition * 15, velY - 18, true);
          collisionMap[1]--;
          selectedItem = -1;
        }
        else
        if(spawnY >= 3) {
          setPlayerState(0);
        }
        spawnY++;
        break;

      case 22: // '\026'
        mapHeight = 96 + spawnY / 2 % 2;
        spawnY++;
        if(spawnY >= 18) {
          setPlayerState(0);
        }
        break;

      case 23: // '\027'
        if(spawnY < 5) {
          mapHeight = 98 + spawnY;
          if(spawnY > 0) {
            targetX += mapWidth;
            // Frames 1-2 lift the player 5 px each and frames 3-4 lower them again. doorX mirrors
            // this, and frame 4 adds one more lift while doorX is positive.
            if(spawnY <= 2) {
              doorX -= 5;
              targetY -= 327680;
            }
            else {
              doorX += 5;
              targetY += 327680;
            }
          }
          if(spawnY == 4) {
            if(doorX > 0) {
              doorX -= 5;
              targetY -= 327680;
            }
            tileOffsets = (short[]) messages.elementAt(itemY);
            // The sprite at itemY must lie ahead of the player and no more than 18 px in
            // front, measured in the facing direction.
            if(playerPosition * (tileOffsets[1] - (targetX >> 16)) > 0 && playerPosition * ((targetX >> 16) + playerPosition * 18 - tileOffsets[1]) >= 0) {
              tileOffsets[1] = (short) (velX + playerPosition * 20);
              tileOffsets[8] = 0;
              setPlayerState(24);
              tileOffsets[1] = (short) ((targetX >> 16) + playerPosition * 18);
              mapWidth = 0;
              tileOffsets[8] = 0;
            }
          }
          spawnY++;
        }
        else {
          if(spawnY == 5) {
            // Caps speed at 6 px/frame and gives it the sign of playerPosition.
            mapWidth = playerPosition * Math.min(393216, abs(mapWidth));
            spawnY++;
          }
          if(mapWidth == 0) {
            setPlayerState(11);
          }
          else {
            updateRunFrame();
            accelerate(65536);
          }
        }
        break;

      case 24: // '\030'
        spawnY++;
        tileOffsets = (short[]) messages.elementAt(itemY);
        if(spawnY == 2) {
          mapHeight = 103;
          tileOffsets[9] = 4;
          tileOffsets[1] = (short) (velX + 16 * playerPosition);
        }
        else
        if(spawnY >= 16) {
          setPlayerState(0);
        }
        break;

      case 25: // '\031'
        mapHeight = 83 + spawnY / 2 % 2;
        spawnY++;
        if(spawnY >= 6) {
          setPlayerState(0);
        }
        else
        if(spawnY >= 2) {
          spawnParticle(2, velX + playerPosition * 20, velY - 26, true);
        }
        break;

      case 26: // '\032'
        mapHeight = 80 + spawnY / 2;
        spawnY++;
        if(spawnY >= 6) {
          tileOffsets = (short[]) messages.elementAt(keyCount);
          die(stage != 6);
          keyCount = -1;
          // die leaves the state alone for a sprite that was already hit meanwhile.
          if(tileX == 26) {
            setPlayerState(0);
          }
        }
        break;

      case 27: // '\033'
        if(doorOpen) {
          targetX -= playerPosition * 524288;
          doorOpen = false;
        }
        if(spawnY < 4) {
          mapHeight = 460 + spawnY / 2;
          if(spawnY < 2 && timeLeft <= 0) {
            applyGravity();
            spawnY = 1;
            queueEnd = targetY >> 16;
          }
          else {
            spawnY++;
          }
        }
        else {
          spawnY++;
          mapHeight = 464;
          if(spawnY >= 20) {
            setPlayerState(0);
          }
        }
        break;

      case 28: // '\034'
        mapHeight = 48;
        break;

      case 29: // '\035'
        tileOffsets = (short[]) messages.elementAt(keyCount);
        // Rides the sprite at keyCount. Its [8] is a whole-pixel x speed, and both fall 3 px
        // per frame.
        targetX += tileOffsets[8] << 16;
        targetY += 196608;
        tileOffsets[2] += 3;
        if(timeLeft > 0) {
          // enemyTimer wraps 0..3, giving frames 110..113.
          if(enemyTimer >= 4) {
            enemyTimer = 0;
          }
          mapHeight = 110 + enemyTimer;
          enemyTimer++;
        }
        else {
          mapHeight = 109;
        }
        if(timeLeft == 2) {
          targetY = posY << 16;
          tileX = 0;
          keyCount = -1;
        }
        break;

      case 30: // '\036'
        tileOffsets = (short[]) messages.elementAt(keyCount);
        if(spawnY < 2 || spawnY >= 8) {
          if(spawnY == 8) {
            tileOffsets[2] = (short) velY;
            tileOffsets[20] = 1;
            viewY = -1;
            releaseSprite();
            triggerSpawns(0, 0);
          }
          else
          if(spawnY >= 10) {
            tileOffsets[9] = 1;
            setPlayerState(48);
            itemX = 40;
            addScorePopup(15, 2, keyCount);
            // The count for item 0 is capped at 20.
            if(collisionMap[0] < 20) {
              collisionMap[0]++;
            }
            keyCount = -1;
          }
          mapHeight = 49;
        }
        else {
          if(spawnY == 2) {
            tileOffsets[1] = (short) (velX + playerPosition * 16);
            tileOffsets[2] = (short) (velY - 7);
            // Stored as keyCount + 1. Frame 8 resets it to -1 when the sprite is dropped.
            viewY = keyCount + 1;
          }
          mapHeight = 50;
        }
        spawnY++;
        break;

      case 31: // '\037'
        mapHeight = 75 + spawnY / 3;
        spawnY++;
        if(spawnY >= 15) {
          setPlayerState(0);
          addMeter(15);
        }
        else
        if(spawnY == 13) {
          spawnParticle(8, velX, velY, true);
        }
        break;

      case 32: // ' '
        // Values of 255 and up are a separate phase. The spawn happens at 257 and the reset after
        // 267, so this counter never overlaps the frames used by the dying animation below.
        if(spawnY >= 255) {
          spawnY++;
          if(spawnY == 257) {
            spawnParticle(17, velX, velY, true);
          }
          else
          if(spawnY > 267) {
            stageTime = 0;
            setPlayerState(0);
          }
        }
        else {
          if(scrollDirection < 0 && !timeUp) {
            timeUp = true;
            // Initial upward speed of about 9.7 px/frame.
            scrollX = -636631;
            spawnY = 0;
          }
          if(facing != 0) {
            if(facing > 0 != moving) {
              moving = facing > 0;
            }
            else {
              targetX += facing * 2 << 16;
              mapHeight = 120 + (enemyTimer >> 1);
              enemyTimer++;
              if(enemyTimer >= 12) {
                enemyTimer = 0;
              }
            }
          }
          else {
            mapHeight = 125;
          }
        }
        if(timeUp) {
          applyGravity();
          switch(spawnY) {
            default:
              mapHeight = 387;
              break;

            case 0: // '\0'
              mapHeight = 385;
              break;

            case 1: // '\001'
              mapHeight = 386;
              break;
          }
          spawnY++;
          if(scrollDirection >= 0 && scrollX < 0) {
            scrollX = 0;
          }
        }
        else {
          blinkTimer = 0;
        }
        break;

      case 33: // '!'
        mapHeight = 48;
        spawnY++;
        if(spawnY >= 30) {
          stageTime = 0;
          itemX = 0;
          setPlayerState(0);
        }
        break;

      case 35: // '#'
        mapHeight = 90 + spawnY / 2;
        spawnY++;
        if(spawnY >= 8) {
          setPlayerState(0);
          collisionMap[3]--;
          addMeter(35 - difficulty * 5);
        }
        else
        if(spawnY == 7) {
          spawnParticle(7, velX, velY, true);
        }
        break;

      case 36: // '$'
        mapHeight = 85 + spawnY / 2;
        spawnY++;
        if(spawnY == 5) {
          spawnParticle(5, velX + playerPosition * 16 - 6, velY - 6, true);
          collisionMap[2]--;
        }
        else
        if(spawnY >= 6) {
          setPlayerState(0);
        }
        break;

      case 37: // '%'
        spawnY++;
        if(spawnY >= 5 && spawnY < 23) {
          mapHeight = 389 + (spawnY - 5) / 3 % 2;
        }
        else {
          mapHeight = 48;
          if(spawnY == 28) {
            hintTimer = 0;
            gameOverTimer++;
          }
        }
        break;

      case 38: // '&'
      case 39: // '\''
        if(spawnY >= 3 && spawnY < 8) {
          itemHeld = false;
          mapHeight = 89;
        }
        else
        if(spawnY >= 11) {
          mapHeight = 48;
          selectedItem = -1;
          if(spawnY >= 21) {
            // -1 is incremented to 0 below, so the 21-frame cycle restarts with a fresh
            // selectedItem.
            spawnY = -1;
          }
        }
        else {
          if(spawnY == 0) {
            if(tileX == 38) {
              // State 38 always uses 7, which is outside both ranges randomFrame returns.
              selectedItem = 7;
            }
            else {
              selectedItem = randomFrame();
            }
          }
          itemHeld = true;
          mapHeight = 88;
        }
        spawnY++;
        break;

      case 40: // '('
        mapHeight = 426 + spawnY / 2;
        spawnY++;
        if(spawnY >= 8) {
          setPlayerState(41);
        }
        else
        if(spawnY == 1) {
          frameData[doorY] = -1;
          doorY = -1;
        }
        break;

      case 41: // ')'
        mapHeight = 429 + spawnY / 3 % 3;
        spawnY++;
        targetY -= 131072;
        if(facing == playerPosition) {
          targetX += playerPosition * 65536;
        }
        // Climbs 2 px/frame until y is at most 38 px (2490368) or fire is requested.
        if(targetY <= 2490368 || jumping) {
          setPlayerState(42);
          spawnParticle(13, velX, velY - 23, true);
        }
        break;

      case 42: // '*'
        mapHeight = 429 + spawnY / 3 % 3;
        if(spawnY >= 9) {
          int savedY = targetY;
          flashTimer = 1;
          // Steps applyGravity until findGroundY returns a nonnegative value. flashTimer counts the
          // steps, and the loop has no other exit. targetY is restored afterwards, so only
          // posY and flashTimer carry the result.
          while(true) {
            applyGravity();
            if(findGroundY(velX, targetY >> 16, posY, true, stageCleared) >= 0) {
              break;
            }
            flashTimer++;
            posY = targetY >> 16;
          }
          targetY = savedY;
          setPlayerState(43);
          scrollX = 0;
        }
        else {
          spawnY++;
        }
        break;

      case 43: // '+'
        if(flashTimer < 6) {
          mapHeight = 460;
        }
        else
        if(flashTimer > 8 && flashTimer - spawnY > 8) {
          mapHeight = 453;
        }
        else {
          mapHeight = 453 + spawnY + (8 - flashTimer);
        }
        spawnY++;
        applyGravity();
        break;

      case 44: // ','
        mapHeight = 465 + spawnY / 2;
        spawnY++;
        if(spawnY >= 14) {
          mapHeight = 48;
          if(spawnY >= 24) {
            spawnY = 0;
          }
        }
        break;

      case 45: // '-'
        mapHeight = 436 + spawnY / 2;
        spawnY++;
        if(spawnY >= 14) {
          mapHeight = 48;
          if(spawnY >= 24) {
            spawnY = 0;
          }
        }
        break;

      case 46: // '.'
        mapHeight = 432 + spawnY / 3;
        spawnY++;
        if(spawnY >= 12) {
          setPlayerState(16);
        }
        break;
    }
    velX = targetX >> 16;
    velY = targetY >> 16;
    // The clamp writes velX only. The fixed-point copy is corrected from it at the top of the
    // next call. Hitting either edge from state 0 at 4 px/frame or more starts state 16.
    if(velX < 6) {
      velX = 6;
      facing = 0;
      if(tileX == 0 && mapWidth <= -PLAYER_RUN_SPEED_MAX) {
        setPlayerState(16);
      }
    }
    else
    if(velX >= boxLines) {
      velX = (boxLines - 6) - 1;
      facing = 0;
      if(tileX == 0 && mapWidth >= PLAYER_RUN_SPEED_MAX) {
        setPlayerState(16);
      }
    }
    // playerPosition carries the facing sign and is negated whenever it disagrees with moving.
    if(moving != playerPosition > 0) {
      playerPosition = -playerPosition;
      if(tileY > 0) {
        // Mirrors the first three enemy slots to the new side. Each one is shifted by 18 px plus 2
        // px per slot index, and [3] is kept within 12 px of [1]. The loop stops at the first
        // empty slot.
        for(int slot = 0; slot < 3 * 12; slot += 12) {
          if(animOffsets[slot + 0] < 0) {
            break;
          }
          animOffsets[slot + 1] += playerPosition * 18 + playerPosition * (slot / 12 << 1);
          if(abs(animOffsets[slot + 3] - animOffsets[slot + 1]) > 12) {
            animOffsets[slot + 3] = (short) (animOffsets[slot + 1] - playerPosition * 12);
          }
          animOffsets[slot + 10] = (short) -animOffsets[slot + 10];
        }

      }
    }
  }

  /**
   * The range depends on stage: (0,2) from 10 up, (3,6) below.
   */
  public static final int randomFrame() {
    if(stage >= 10) {
      return randomInRange(0, 2);
    }
    else {
      return randomInRange(3, 6);
    }
  }

  /**
   * Sets up a jump toward the target x in enemyCount. Values are 16.16 fixed point, so 65536 is
   * one pixel. It picks a flight time in frames, called flightFrames, and a gravity that covers 14 px
   * vertically in that time.
   */
  public static final void computeJump(boolean upward) {
    // Frames needed to reach 6 px/frame (393216) while gaining 0.5 px/frame each frame. For
    // example, at mapWidth 2 px (131072) this is (393216-131072)/32768 = 8.
    int steps = (393216 - abs(mapWidth)) / 32768;
    int gap;
    int excess;
    int flightFrames;
    // excess is the gap left after the acceleration phase, which covers v*steps + 0.5*steps²/2.
    // With v = 2 px and steps = 8 that is 16 px + 16 px = 32 px, so a 40 px gap gives an excess of
    // 8 px.
    if((excess = (gap = abs(enemyCount - targetX)) - (abs(mapWidth) * steps + 32768 * (steps * steps) / 2)) <= 0) {
      // The whole gap fits inside the acceleration phase, so the time comes from the gap in
      // quarter pixels. A 16 px gap gives isqrt(64).
      flightFrames = isqrt(gap / 16384);
    }
    else {
      // Remaining distance at the 6 px/frame top speed. An 8 px excess adds 524288/393216 = 1
      // frame, so flightFrames becomes 9.
      flightFrames = steps + excess / 393216;
    }
    // Since 28 px = 2*14 px, gravity*flightFrames²/2 equals the 14 px offset applied to enemyX. It is
    // capped at 1 px/frame². For example, flightFrames 9 gives 1835008/81 = 22654.
    scrollY = Math.min(1835008 / (flightFrames * flightFrames), 65536);
    if(upward) {
      // enemyX is the landing y. upward lands 14 px lower in screen space with positive gravity.
      // Otherwise it lands 14 px higher with the sign flipped.
      enemyX = targetY + 917504;
    }
    else {
      enemyX = targetY - 917504;
      scrollY = -scrollY;
    }
  }


    public static final void paintPlayer() {
        for (int i = 0; i < tileY; i++) {
            drawBalloon(i * 12);
        }
        int x = velX - clipX;
        int y = velY - clipY;
        if (clipDepth != 0) {
            x += 14;
            y -= 16;
        } else if (itemCount > 0) {
            // clip the player at the water surface
            clipRect[0] = 0;
            clipRect[1] = 0;
            clipRect[2] = 176;
            // Indices 0 and 2 bound x and index 3 is the bottom edge, here the water surface in
            // screen space.
            clipRect[3] = (short) (itemCount - clipY);
            clipDepth = -1;
        }
        int frame = mapHeight;
        if (tileY > 0) {
            // Carrying picks the matching frame 83 entries later.
            frame += 83;
        }
        // Drawn before the player so the player sprite covers it. Under water the behind-held item
        // is not drawn.
        if (itemCount > 0 && velY >= itemCount) {
            paintWater(timeLeft, moving, velX, itemCount);
        } else if (selectedItem >= 0 && itemHeld) {
            drawPartAt(443 + selectedItem, moving, x + playerPosition * 14, y - 16, x != velX - clipX);
        }
        drawPartAt(frame, moving, x, y, x != velX - clipX);
        // In this state the bomb replaces the held-item drawing.
        if (tileX == 33) {
            paintBomb(x, y, moving, spawnY);
            return;
        }
        if (selectedItem >= 0 && !itemHeld) {
            if (tileX == 21) {
                drawPartAt(443 + selectedItem, moving, x - playerPosition * 16, y - 26, x != velX - clipX);
                return;
            }
            if (!itemHeld) {
                // item bobs above the head
                int bob;
                // spawnY 4..8 gives bob 0,1,2,1,0, lifting the item up to 10 px. Timers below
                // 4 make bob negative and draw it lower.
                if ((bob = spawnY - 3 - 1) >= 2) {
                    bob = 4 - bob;
                }
                drawPartAt(443 + selectedItem, moving, x + playerPosition * 14, y - 33 - bob * 5, x != velX - clipX);
            }
        }
    }

    public static final void paintWater(int type, boolean flip, int x, int y) {
        if (type == 4) {
            // x & ~0xf rounds down to the 16-px column. Type 4 ends the splash at that column's
            // right edge; type 5 ends it just left of its left edge.
            clipRect[2] = (short) ((x & ~0xf) - clipX + 16);
        } else if (type == 5) {
            clipRect[0] = (short) ((x & ~0xf) - clipX - 1);
        }
        // Lets the splash reach 16 px below the surface. This is undone after drawing, and x
        // bounds reset to 0..176 whatever they held before.
        clipRect[3] += 16;
        drawPartAt(374 + worldState % 3, flip, x - clipX, y - clipY, false);
        clipRect[0] = 0;
        clipRect[2] = 176;
        clipRect[3] -= 16;
    }

    public static final void paintBomb(int x, int y, boolean flip, int time) {
        // Hides everything below y. After time 10 the sprite sinks 2 px per tick (time 14 is 8 px
        // lower), passing below that line.
        clipRect[3] = (short) y;
        int drawY = y + 2 * Math.max(0, time - 10);
        if (clipDepth < 0) {
            realignClip();
        } else {
            clipRect[0] = 0;
            clipRect[1] = 0;
            clipRect[2] = 176;
            clipDepth = -1;
        }
        drawPartAt(337, flip, x, drawY, clipDepth < 0);
    }

    /**
     * Called when the custom clip is already in use: its sides stay, and the feet line just set
     * stays as its bottom.
     */
    public static final void realignClip() {
    }

    public static final void applyGravity() {
        // carried objects reduce the gravity step
        int gravity = 136421 - 13642 * tileY >> 1;
        // At 16 px per tick (1048576) the fall is capped. Position moves exactly 16 px and
        // velocity stops growing.
        if (scrollX + gravity >= 1048576) {
            targetY += 1048576;
        } else {
            // Adds half this tick's acceleration to position and the full amount (gravity << 1) to
            // velocity.
            targetY += scrollX + gravity;
            scrollX += gravity << 1;
        }
        if (scrollX > 0) {
            blinkTimer += (targetY >> 16) - velY;
        }
    }

    public static final void accelerate(int deceleration) {
        if (deceleration == 0) {
            if (mapWidth == 0) {
                // From rest, speed starts at 1.5 px per tick and then gains 0.5 px per call until
                // 6 px. The last step can overshoot to just under 6.5.
                mapWidth = playerPosition * 98304;
            } else if (abs(mapWidth) < 393216) {
                mapWidth += playerPosition * 32768;
            }
        } else {
            mapWidth -= playerPosition * deceleration;
            // Below 2 px per tick minus one step, motion snaps to zero instead of reversing.
            // enemyDir is left one short of 131072, so the first moving call does not advance the
            // frame.
            if (abs(mapWidth) < 131072 - deceleration) {
                mapWidth = 0;
                enemyDir = 131071;
                enemyTimer = 0;
            }
        }
        targetX += mapWidth;
    }

    public static final void updateRunFrame() {
        if (mapWidth == 0) {
            mapHeight = 48;
            return;
        }
        // At 4 px per tick or faster, the four sprint frames 71-74 play, one per call.
        if (abs(mapWidth) >= PLAYER_RUN_SPEED_MAX) {
            if (enemyTimer >= 4) {
                enemyTimer = 0;
            }
            mapHeight = 71 + enemyTimer;
            enemyTimer++;
            return;
        }
        // Slower, frames 43-48 advance when the accumulator reaches 2.0. Each call adds 0.5 plus a
        // quarter of the speed, and the mask keeps the fraction.
        if (enemyDir >= 131072) {
            enemyTimer++;
            enemyDir &= 0xffff;
            if (enemyTimer >= 6) {
                enemyTimer = 0;
            }
        }
        enemyDir += 32768 + abs(mapWidth >> 2);
        mapHeight = 43 + enemyTimer;
    }

    public static final void resolveVertical() {
        if (showHint) {
            return;
        }
        stageCount = 0;
        if (posY > velY) {
            // moving up: check the ceiling
            if (velY - 33 <= clipY) {
                velY = clipY + 30;
                setPlayerState(47);
            } else if (tileX == 2 && getTile(velX, velY) == 3) {
                // Snaps the head just under the 16-px tile row it hit. Example: velY 100 puts
                // the head at 67, in row 64, so the new velY is 64+16+33+1 = 114.
                velY = (velY - 33 & ~0xf) + 16 + 33 + 1;
                setPlayerState(47);
            }
            snapMapY();
            return;
        }
        if (!scrolling && doorX == 0 && scrollX >= 0) {
            int groundY;
            if ((groundY = findGroundY(velX, velY, posY, true, stageCleared)) > 0) {
                if (groundY == posY && tileX != 29) {
                    snapMapY();
                }
                if (tileX == 43) {
                    // Sets the state directly, not through setPlayerState, so only this damage
                    // applies and case 16's does not stack on it.
                    spawnY = 4;
                    tileX = 16;
                    SoundManager.requestedTrack = 2;
                    addMeter(-5 - 2 * difficulty);
                    blinkTimer = 0;
                } else if (stageCount == 6) {
                    if (tileX != 29) {
                        setPlayerState(17);
                        if (timeLeft != 5 && timeLeft != 4) {
                            spawnParticle(14, velX, groundY, true);
                        } else {
                            scrollX = 0;
                        }
                        // Keeps the current y instead of snapping to the found surface.
                        groundY = velY;
                    }
                } else if (timeUp) {
                    timeUp = false;
                    spawnY = 0;
                    scrollDirection = 0;
                    mapHeight = 125;
                } else if (tileX == 2) {
                    if (stageCount >= 4) {
                        // Cleared so the landing check in setPlayerState(0) never deals fall
                        // damage on these surfaces.
                        blinkTimer = 0;
                    } else if (stageCount == 2) {
                        enemyY = 0;
                    }
                    setPlayerState(0);
                } else if (tileX == 9) {
                    if (enemyY == 2) {
                        setPlayerState(10);
                    } else {
                        setPlayerState(0);
                    }
                    scrollDirection = 0;
                }
                velY = groundY;
            } else {
                snapMapY();
                if (tileX == 0) {
                    setPlayerState(47);
                } else if (tileX == 32 && !timeUp) {
                    scrollX = 0;
                    timeUp = true;
                    spawnY = 1;
                }
                stageCount = 0;
            }
            if (itemCount > 0 && stageCount < 4) {
                itemCount = 0;
            }
            if (tileX == 29) {
                // keep the ridden object under the player
                tileOffsets = (short[]) messages.elementAt(keyCount);
                // The object's y field is held 35 px above velY, two above the top of the 33-px
                // player.
                tileOffsets[2] = (short) (velY - 35);
            }
            return;
        }
        snapMapY();
    }

    public static final boolean insideZoneX(int margin) {
        // margin narrows the zone on both sides.
        if (velX >= frameData[animIndex + 1] + margin && velX <= frameData[animIndex + 6] - margin) {
            return true;
        }
        return false;
    }

    public static final boolean crossesZoneLine(int offset) {
        int lineY = offset + (frameData[animIndex + 7] - 1);
        // True when the feet crossed or rest on the line this tick moving down; both ends
        // inclusive.
        if (posY <= lineY && velY >= lineY) {
            return true;
        }
        return false;
    }

    public static final boolean overlapsZoneY() {
        // Feet at or below zone field 7 and head (33 px up) at or above field 2, both inclusive.
        if (velY >= frameData[animIndex + 7] && velY - 33 <= frameData[animIndex + 2]) {
            return true;
        }
        return false;
    }

    public static final void setPlayerState(int state) {
        // Computed from the requested state, before 47, 48 and 49 are remapped.
        showHint = state == 5 || state == 6 || state == 10 || state == 34 || state == 17;
        selectedItem = -1;
        spawnY = 0;
        queueEnd = velY;
        // Several cases fall through on purpose into the shared reset at 23/29/40. The "state =="
        // guards keep each entry's damage to its own state: 16 costs 10+3d, 27 costs 12+3d, 22
        // costs 5+2d.
        switch (state) {
            case 0:
                scrollX = 0;
                textLine = 0;
                if (tileX == 2) {
                    scrollDirection = 0;
                    if (mapWidth == 0) {
                        mapHeight = 56;
                    } else {
                        enemyTimer = 4;
                        mapHeight = 59;
                    }
                    // a long fall hurts
                    if (blinkTimer - 96 > tileY * 16 && !stageCleared) {
                        // The nested call sets tileX itself, so returning skips the
                        // assignment at the end.
                        setPlayerState(16);
                        return;
                    }
                    blinkTimer = 0;
                    break;
                }
                if (tileX == 29) {
                    tileOffsets = (short[]) messages.elementAt(keyCount);
                    tileOffsets[9] = 0;
                    tileOffsets[6]++;
                    keyCount = -1;
                }
                break;
            case 2:
                if (tileX == 28) {
                    if (facing == playerPosition) {
                        // From state 28, jumping forward gives 6 px per tick. Every jump starts
                        // upward at about 14.6 px per tick (954947).
                        mapWidth = playerPosition * 393216;
                        textLine = 3;
                        scrollX = -954947;
                        break;
                    }
                    textLine = 2;
                    scrollX = -954947;
                    break;
                }
                if (mapWidth == 0) {
                    if (facing == 0) {
                        textLine = 0;
                        scrollX = -954947;
                        break;
                    }
                    // A standing jump with input, or a slow run, starts at 4.5 px per tick.
                    mapWidth = playerPosition * 294912;
                    textLine = 1;
                    scrollX = -954947;
                    break;
                }
                if (abs(mapWidth) < 294912) {
                    mapWidth = playerPosition * 294912;
                }
                textLine = 1;
                spawnY++;
                scrollX = -954947;
                break;
            case 9:
                scrollX = -954947;
                break;
            case 15:
                tileOffsets[11] = 0;
                addMeter(-5 - 2 * difficulty);
                SoundManager.requestedTrack = 2;
                keyCount = -1;
                doorY = -1;
                break;
            case 16:
                enemyY = 0;
                addMeter(-10 - 3 * difficulty);
                SoundManager.requestedTrack = 2;
            case 27:
                if (state == 27) {
                    addMeter(-12 - 3 * difficulty);
                    SoundManager.requestedTrack = 2;
                }
                enemyY = 0;
                if (scrollX < 0 || doorX != 0) {
                    scrollX = 0;
                    doorX = 0;
                }
                doorOpen = true;
            case 17:
            case 28:
                if (state == 17) {
                    textLines = 0;
                }
            case 22:
                if (state == 22) {
                    addMeter(-5 - 2 * difficulty);
                    SoundManager.requestedTrack = 2;
                }
            case 23:
            case 29:
            case 40:
                blinkTimer = 0;
                keyCount = -1;
                doorY = -1;
                if (itemY >= 0) {
                    ((short[]) messages.elementAt(itemY))[9] = 2;
                }
                viewY = -1;
                if (tileY > 0) {
                    // drop everything being carried
                    for (int offset = 0; offset < tileY * 12; offset += 12) {
                        // Only carried items with id below 10 leave a particle. The offset is
                        // passed as y, which type 11 reads back as a carried-item offset.
                        if (animOffsets[offset + 0] < 10) {
                            spawnParticle(11, animOffsets[offset + 3], offset, true);
                        }
                        animOffsets[offset + 0] = -1;
                    }
                    tileY = 0;
                }
                queueEnd = velY;
                break;
            case 34:
                if (gameOverTimer >= 0) {
                    gameOverTimer = -1;
                    textY = 33;
                }
                itemCount = 0;
                // The addition binds before the shift, and << 20 turns a 16-px row into 16.16
                // pixels. boxHeight 10 gives y = 224.
                targetY = boxHeight + 4 << 20;
                break;
            case 47:
                scrollX = 0;
                // Becomes an ordinary jump state with no upward speed. spawnY is 1 when
                // entering fresh; it is 2 when already jumping, and textLine is then kept.
                state = 2;
                if (tileX != 2) {
                    spawnY = 1;
                    textLine = 0;
                    break;
                }
                spawnY = 2;
                break;
            case 48:
                spawnY = 3;
                state = 12;
                break;
            case 49:
                // Remapped after the switch already chose this case, so case 16's damage, reset
                // and carried-item drop do not run.
                state = 16;
                if (scrollX < 0) {
                    scrollX = 0;
                }
                SoundManager.requestedTrack = 2;
                addMeter(-4 - 2 * difficulty);
                break;
            default:
                break;
        }
        tileX = state;
        // Horizontal speed carries over only into states 2 and 6.
        if (tileX != 47 && tileX != 2 && tileX != 6) {
            mapWidth = 0;
        }
    }

    public static final void spawnParticle(int type, int x, int y, boolean special) {
        int slot = 0;
        // find a free slot (14 shorts per particle)
        while (slot < 140) {
            if (spriteOffsets[slot + 0] >= 0) {
                slot += 14;
                continue;
            }
            for (int i = 0; i < 4; i++) {
                // Fields 4..7 come from mapData, four bytes per type starting at byte 14.
                spriteOffsets[slot + 4 + i] = mapData[14 + type * 4 + i];
            }
            spriteOffsets[slot + 13] = 1;
            spriteOffsets[slot + 8] = 0;
            spriteOffsets[slot + 3] = 0;
            spriteOffsets[slot + 12] = 0;
            switch (type) {
                case 0:
                    {
                        x--;
                        y -= 4;
                        int dx = velX - x;
                        int dy = velY - 16 - y;
                        int dist;
                        if ((dist = isqrt(dx * dx + dy * dy) / 8) == 0) {
                            // Target closer than 8 px: returns without writing field 0, so the
                            // slot stays free.
                            return;
                        }
                        spriteOffsets[slot + 3] = 418;
                        // Velocity has length near 8 toward the player's mid-body. Example: dx 48,
                        // dy 64 gives dist 10 and velocity (4, 6).
                        spriteOffsets[slot + 6] = (short) (dx / dist);
                        spriteOffsets[slot + 7] = (short) (dy / dist);
                        break;
                    }
                case 1:
                    {
                        int item;
                        if (special) {
                            if (!moving) {
                                spriteOffsets[slot + 6] = (short) -spriteOffsets[slot + 6];
                                spriteOffsets[slot + 13] = -1;
                            }
                            item = selectedItem;
                        } else {
                            spriteOffsets[slot + 6] = (short) -spriteOffsets[slot + 6];
                            spriteOffsets[slot + 13] = -1;
                            item = tileOffsets[22];
                        }
                        x -= 5;
                        spriteOffsets[slot + 3] = (short) (443 + item);
                        break;
                    }
                case 2:
                    y -= spriteOffsets[slot + 5];
                    break;
                case 5:
                    spriteOffsets[slot + 3] = 7;
                    x -= 6;
                    if (!moving) {
                        spriteOffsets[slot + 6] = (short) -spriteOffsets[slot + 6];
                    }
                    break;
                case 6:
                    spriteOffsets[slot + 3] = 21;
                    do {
                        spriteOffsets[slot + 6] = (short) randomInRange(3, 4);
                        spriteOffsets[slot + 7] = (short) -randomInRange(12, 17);
                    } while (spriteOffsets[slot + 6] == (hintId & 0xff) || spriteOffsets[slot + 7] == hintId >> 8);
                    hintId = spriteOffsets[slot + 6] + (spriteOffsets[slot + 6] << 8);
                    if (randomInRange(0, 1) == 0) {
                        spriteOffsets[slot + 6] = (short) -spriteOffsets[slot + 6];
                    }
                    if (special) {
                        // Field 12 takes the flag instead, so field 11 ends up 0 for this type.
                        special = false;
                        spriteOffsets[slot + 12] = 1;
                    }
                    break;
                case 7:
                    spriteOffsets[slot + 3] = 452;
                    x += playerPosition * 20;
                    y -= 16;
                    if (!moving) {
                        spriteOffsets[slot + 13] = -1;
                        spriteOffsets[slot + 6] = (short) -spriteOffsets[slot + 6];
                    }
                    break;
                case 8:
                    spriteOffsets[slot + 3] = 451;
                    x += playerPosition * 20;
                    y -= 16;
                    if (!moving) {
                        spriteOffsets[slot + 13] = -1;
                        spriteOffsets[slot + 6] = (short) -spriteOffsets[slot + 6];
                    }
                    break;
                case 9:
                    x += playerPosition * 15 - 3 + randomInRange(-2, 2);
                    y -= 18;
                    if (!moving) {
                        spriteOffsets[slot + 6] = (short) -spriteOffsets[slot + 6];
                        spriteOffsets[slot + 13] = -1;
                    }
                    break;
                case 10:
                    y -= tileOffsets[11] * 6 + 9;
                    x += tileOffsets[10] * (tileOffsets[23] * 3 + 5);
                    if (tileOffsets[10] < 0) {
                        x -= 42;
                        spriteOffsets[slot + 13] = -1;
                    }
                    break;
                case 11:
                    // y is the offset of a carried item here
                    spriteOffsets[slot + 3] = (short) (277 + animOffsets[y + 0]);
                    // Once the item id is read, y is replaced by the height computed from fields
                    // 2, 4 and 9.
                    y = animOffsets[y + 2] + animOffsets[y + 4] - animOffsets[y + 9] + 2;
                    break;
                case 12:
                    spriteOffsets[slot + 3] = 180;
                    y -= 24;
                    if (moving) {
                        x += 11;
                        break;
                    }
                    x -= 25;
                    spriteOffsets[slot + 6] = (short) -spriteOffsets[slot + 6];
                    spriteOffsets[slot + 13] = -1;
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
                        frameData[doorY + 9] = (short) worldState;
                        spriteOffsets[slot + 4] = frameData[doorY + 3];
                        spriteOffsets[slot + 5] = frameData[doorY + 4];
                        break;
                    }
                    spriteOffsets[slot + 4] = 12;
                    spriteOffsets[slot + 5] = 36;
                    break;
                case 17:
                    spriteOffsets[slot + 1] -= 6;
                    break;
                default:
                    break;
            }
            spriteOffsets[slot + 2] = (short) y;
            spriteOffsets[slot + 1] = (short) x;
            if (special) {
                spriteOffsets[slot + 11] = 1;
            } else {
                spriteOffsets[slot + 11] = 0;
            }
            // Written last, because setting the type is what marks the slot as taken.
            spriteOffsets[slot + 0] = (short) type;
            spriteOffsets[slot + 9] = (short) x;
            spriteOffsets[slot + 10] = (short) y;
            return;
        }
    }


    public static final void updateEntities() {
        entityLoop:
        for (int entity = 0; entity < 140; entity += 14) {
            // Relies on advanceEntities keeping live records packed at the front.
            if (spriteOffsets[entity + 0] < 0) return;

            spriteOffsets[entity + 1] += spriteOffsets[entity + 6];
            // A dy of -99 means the record does not move vertically. Types 0, 11 and 12 also get
            // no added fall speed.
            if (spriteOffsets[entity + 7] != -99) {
                if (spriteOffsets[entity + 0] != 0 && spriteOffsets[entity + 0] != 11 && spriteOffsets[entity + 0] != 12) {
                    spriteOffsets[entity + 7] += 3;
                }
                spriteOffsets[entity + 2] += spriteOffsets[entity + 7];
            }
            // Types 9 and up are driven by animateEntity instead of this switch. Types 9 and 10
            // still go on to the hit checks below.
            if (spriteOffsets[entity + 0] >= 9) {
                animateEntity(entity);
            } else {
                switch (spriteOffsets[entity + 0]) {
                    case 2:
                    case 3:
                        if (spriteOffsets[entity + 8] >= 1) spriteOffsets[entity + 0] = 66;
                        break;
                    case 4:
                        if (spriteOffsets[entity + 7] == -99 && spriteOffsets[entity + 8] > 30) {
                            spriteOffsets[entity + 0] = 66;
                        }
                        // Type 4 skips every hit check. It is removed 30 ticks after it settles.
                        continue;
                    case 5:
                        if (spriteOffsets[entity + 7] == -99 && spriteOffsets[entity + 8] >= 6) {
                            // typ starts at 7 so the loop runs at least once. Any draw from 7 to
                            // 16 is redrawn, so only 3 to 6 or 17 and up get through.
                            int typ = 7;
                            while (typ >= 7 && typ <= 16) {
                                typ = randomInRange(3, 27);
                            }
                            // After the loop, typ of 16 or more is always 17 or more and becomes
                            // an object. 3 to 6 become sprites.
                            if (typ >= 16) {
                                spawnObject(typ, spriteOffsets[entity + 1], spriteOffsets[entity + 2]);
                            } else {
                                spawnSprite((short)typ, spriteOffsets[entity + 1] + 6, spriteOffsets[entity + 2]);
                            }
                            spriteOffsets[entity + 0] = 66;
                        }
                        break;
                    case 6:
                        if (spriteOffsets[entity + 1] < 0) {
                            spriteOffsets[entity + 1] = 0;
                            spriteOffsets[entity + 6] = (short)(-spriteOffsets[entity + 6]);
                        } else if (spriteOffsets[entity + 1] + 7 >= boxLines) {
                            // The record is 7 wide, so the right clamp keeps x + 7 inside the
                            // level. Example: boxLines 400 gives x 392.
                            spriteOffsets[entity + 1] = (short)(boxLines - 7 - 1);
                            spriteOffsets[entity + 6] = (short)(-spriteOffsets[entity + 6]);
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
            if (spriteOffsets[entity + 0] >= 11) continue;

            short entityX = spriteOffsets[entity + 1];
            short entityY = spriteOffsets[entity + 2];

            // A positive field 11 sends the record against sprites and objects. Otherwise, outside
            // bonus state, it is tested against enemies and the player.
            if (spriteOffsets[entity + 11] > 0) {
                if (spriteOffsets[entity + 0] != 2) {
                    for (int i = 0; i < messages.size(); i++) {
                        tileOffsets = (short[])messages.elementAt(i);
                        if (tileOffsets[0] == 0) continue;
                        if (tileOffsets[0] >= 6 && tileOffsets[0] <= 8) continue;
                        if (tileOffsets[0] == 1 && tileOffsets[9] >= 4) continue;
                        if (tileOffsets[0] == 4 && tileOffsets[9] >= 2) continue;
                        if (tileOffsets[0] == 3 && tileOffsets[9] >= 4) continue;

                        // Overlap test: the sprite spans x - [3] to x + [3] and y - [4] to y. The
                        // entity spans x to x + width and y - height to y.
                        if (tileOffsets[1] - tileOffsets[3] > entityX + spriteOffsets[entity + 4]
                          || tileOffsets[1] + tileOffsets[3] < entityX
                          || tileOffsets[2] < entityY - spriteOffsets[entity + 5]
                          || tileOffsets[2] - tileOffsets[4] > entityY) continue;

                        if (spriteOffsets[entity + 0] == 5) {
                            addScorePopup(7, 1, entity);
                            spriteOffsets[entity + 0] = 66;
                            tileOffsets[11] = 0;
                            tileOffsets[9] = 90;
                            releaseSprite();
                            spawnParticle(15, tileOffsets[1], tileOffsets[2] - (tileOffsets[4] >> 1), true);
                            triggerSpawns(tileOffsets[1], tileOffsets[2]);
                        } else if (spriteOffsets[entity + 0] == 3) {
                            if (tileOffsets[9] < 10) {
                                resetState();
                                collisionMap[animFrame]--;
                            }
                        } else if (tileOffsets[0] == 1) {
                            if (spriteOffsets[entity + 0] == 9) {
                                tileOffsets[9] = 3;
                                addScorePopup(25, 2, 0);
                            }
                            spriteOffsets[entity + 0] = 66;
                        } else if (tileOffsets[0] == 2) {
                            if (tileOffsets[9] < 2) tileOffsets[9] = 2;
                        } else if (tileOffsets[0] == 3) {
                            if (spriteOffsets[entity + 0] == 9) {
                                tileOffsets[9] = 3;
                                tileOffsets[11] = 0;
                                tileOffsets[22] = 1;
                                // Facing times the distance from the entity's horizontal centre to
                                // the sprite.
                                tileOffsets[20] = (short)(tileOffsets[10]
                                    * (((spriteOffsets[entity + 1] + (spriteOffsets[entity + 4] >> 1)) - tileOffsets[1])));
                                spriteOffsets[entity + 0] = 66;
                                addScorePopup(4, 2, 0);
                            }
                        } else if (tileOffsets[0] == 4) {
                            die(false);
                            spriteOffsets[entity + 0] = 66;
                        } else if (tileOffsets[0] == 12 || tileOffsets[0] == 9 || tileOffsets[0] == 13) {
                            if (spriteOffsets[entity + 0] == 9) {
                                resetEntity(entity);
                                continue entityLoop;
                            } else if (tileOffsets[0] == 12) {
                                if (tileOffsets[9] <= 4) tileOffsets[9] = 3;
                                if (tileOffsets[9] < 10) { tickTimer(); addScorePopup(2, 2, 0); }
                            } else if (tileOffsets[0] == 13) {
                                addScorePopup(10, 2, 0);
                            }
                            spawnParticle(13, spriteOffsets[entity + 1] + 5, spriteOffsets[entity + 2], true);
                            spriteOffsets[entity + 0] = 66;
                        } else if (tileOffsets[0] == 10 || tileOffsets[0] == 11) {
                            if (tileOffsets[9] <= 4) tileOffsets[9] = 3;
                            if (spriteOffsets[entity + 0] == 9) {
                                if (tileOffsets[9] != 7 && tileOffsets[9] != 8
                                  && tileOffsets[25] == 0 && tileOffsets[9] < 10) {
                                    tileOffsets[25]++;
                                    addScorePopup(3, 2, 0);
                                    spawnIfAbsent(tileOffsets[2]);
                                }
                            } else {
                                if (tileOffsets[9] < 10) { tickTimer(); addScorePopup(2, 2, 0); }
                                spawnParticle(13, spriteOffsets[entity + 1] + 5, spriteOffsets[entity + 2], true);
                            }
                            spriteOffsets[entity + 0] = 66;
                        } else {
                            addScorePopup(3, 2, 0);
                            if (tileOffsets[9] < 3) { tileOffsets[9] = 4; tileOffsets[11] = 0; }
                            spriteOffsets[entity + 0] = 66;
                        }
                        // a hit ends this entity's update for this tick
                        continue entityLoop;
                    }
                    // Only objects whose field 9 is still 0 can be hit. Storing worldState there
                    // marks each one so it is hit once.
                    if (spriteOffsets[entity + 0] == 1) {
                        int slot = 0;
                        // counters is read until its negative terminator.
                        while ((animIndex = counters[slot++]) >= 0) {
                            if ((frameData[animIndex + 0] == 45 || frameData[animIndex + 0] == 42
                                    || frameData[animIndex + 0] == 43)
                              && frameData[animIndex + 1] < spriteOffsets[entity + 1] + 5
                              && frameData[animIndex + 1] + frameData[animIndex + 3] > spriteOffsets[entity + 1] - 5
                              && frameData[animIndex + 7] <= spriteOffsets[entity + 2]
                              && frameData[animIndex + 2] >= spriteOffsets[entity + 2] - 7
                              && frameData[animIndex + 9] == 0) {
                                frameData[animIndex + 9] = (short)worldState;
                                if (frameData[animIndex + 0] == 45) {
                                    stageData[5]++;
                                    addScorePopup(6, 0, animIndex);
                                }
                                spawnParticle(13, frameData[animIndex + 1] + (frameData[animIndex + 3] >> 1),
                                  frameData[animIndex + 2] - (frameData[animIndex + 4] >> 1), true);
                                triggerSpawns(0, 0);
                                spriteOffsets[entity + 0] = 66;
                                continue entityLoop;
                            }
                        }
                    }
                }
                // Reached only when no sprite was hit. Enemies 0 to 2 are checked by one branch
                // and enemies 3 to 7 by the other.
                if (spriteOffsets[entity + 0] == 2 || spriteOffsets[entity + 0] == 9) {
                    hitEnemy(entity, 36, 96, true);
                }
            } else if (enemyY == 0) {
                // Acts only while age is 1.
                if (spriteOffsets[entity + 0] == 10 && spriteOffsets[entity + 8] == 1) {
                    SoundManager.requestedTrack = 7;
                    // stageLayers holds one list per 176-pixel column, and the effect is taken as 42
                    // wide. Example: x 160 scans columns 0 and 1.
                    int k, lastColumn = (spriteOffsets[entity + 1] + 42) / 176;
                    for (int j = spriteOffsets[entity + 1] / 176; j <= lastColumn; j++) {
                        for (k = 0; k < stageLayers[j].length; k++) {
                            animIndex = stageLayers[j][k] * FIXTURE_STRIDE;
                            if (frameData[animIndex + 0] == 45
                              && frameData[animIndex + 2] > spriteOffsets[entity + 2]
                              && frameData[animIndex + 1] < spriteOffsets[entity + 1] + 42
                              && frameData[animIndex + 1] + 15 > spriteOffsets[entity + 1]) {
                                frameData[animIndex + 9] = (short)worldState;
                                spawnParticle(13, frameData[animIndex + 1] + (frameData[animIndex + 3] >> 1),
                                  frameData[animIndex + 2] - (frameData[animIndex + 4] >> 1), true);
                            }
                        }
                    }
                } else if (spriteOffsets[entity + 0] == 0) {
                    hitEnemy(entity, 0, 36, false);
                }
                // The player box is 12 wide around velX and 33 tall above velY. In state 16,
                // only type 6 can still touch the player.
                if ((tileX != 16 || spriteOffsets[entity + 0] == 6)
                  && velX - 6 <= spriteOffsets[entity + 1] + spriteOffsets[entity + 4]
                  && velX + 6 >= spriteOffsets[entity + 1]
                  && velY >= spriteOffsets[entity + 2] - spriteOffsets[entity + 5]
                  && velY - 33 <= spriteOffsets[entity + 2]) {
                    if (spriteOffsets[entity + 0] == 10) {
                        setPlayerState(49);
                    } else if (spriteOffsets[entity + 0] == 6) {
                        stageData[0]++;
                        addScorePopup(1, 1, entity);
                        spriteOffsets[entity + 0] = 66;
                        SoundManager.requestedTrack = 3;
                    } else {
                        spriteOffsets[entity + 0] = 66;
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
    public static final void hitEnemy(int entity, int start, int end, boolean playEffect) {
        for (int k = start; k < end; k += 12) {
            if (animOffsets[k + 0] < 0 || animOffsets[k + 0] >= 10) continue;
            // The entity's horizontal centre must be within 7 of enemy field 3.
            if (abs(spriteOffsets[entity + 1] + (spriteOffsets[entity + 4] >> 1) - animOffsets[k + 3]) <= 7) {
                int topY = animOffsets[k + 2] + animOffsets[k + 4] - animOffsets[k + 9];
                if (spriteOffsets[entity + 2] <= topY && spriteOffsets[entity + 2] >= topY - 13) {
                    if (playEffect) addScorePopup(3, 1, entity);
                    spriteOffsets[entity + 0] = 66;
                    animOffsets[k + 0] += 10;
                    animOffsets[k + 10] = 0;
                    SoundManager.requestedTrack = 8;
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
            if (spriteOffsets[k + 0] < 0) break; // reached end of active entities

            // Records marked 66 during the update are freed only here, so they keep their slot
            // until this pass.
            if (spriteOffsets[k + 0] >= 66) {
                // mark for removal
                spriteOffsets[k + 0] = -1;
            } else {
                spriteOffsets[k + 8]++;
                if (spriteOffsets[k + 0] <= 9) {

                    // entities outside the view (except type 6) are removed
                    if (spriteOffsets[k + 0] != 6
                      && (spriteOffsets[k + 1] + spriteOffsets[k + 4] < clipX
                       || spriteOffsets[k + 1] >= clipX + 176
                       || spriteOffsets[k + 2] < clipY
                       || spriteOffsets[k + 2] - spriteOffsets[k + 5] > clipY + 220)) {
                        spriteOffsets[k + 0] = -1;
                    } else {
                        // ground height reached this tick, or <= 0 when none
                        int groundY = 0;
                        // Only falling records look for ground, starting from last tick's y in
                        // field 10.
                        if (spriteOffsets[k + 7] > 0) { // falling
                            groundY = findGroundY(
                              spriteOffsets[k + 1] + (spriteOffsets[k + 4] >> 1), spriteOffsets[k + 2],
                              spriteOffsets[k + 10], false, spriteOffsets[k + 0] == 0);
                        }

                        if (spriteOffsets[k + 6] != 0 && groundY <= 0) { // moving horizontally, no floor
                            int checkX = spriteOffsets[k + 1];
                            if (spriteOffsets[k + 6] > 0) checkX += spriteOffsets[k + 4]; // moving right -> check right edge
                            int bounceX = -1;

                            int tileAhead = getTile(checkX, spriteOffsets[k + 2]);
                            // Tile 3 blocks the whole cell. Tile 2 blocks only its lower half,
                            // where y % 16 >= 8.
                            if (tileAhead == 3 || (tileAhead == 2 && spriteOffsets[k + 2] % 16 >= 8)) {
                                // Wall: snap to tile edge
                                int tileLeft = checkX & ~0x0F;
                                bounceX = spriteOffsets[k + 6] > 0 ? tileLeft - 1 : tileLeft + 16 + 1;
                            } else if (spriteOffsets[k + 12] == 0) {
                                // scan the column for blocking objects (types 50/58)
                                int boxCol = checkX / 176;
                                for (int bi = 0; bi < stageLayers[boxCol].length; bi++) {
                                    animIndex = stageLayers[boxCol][bi] * FIXTURE_STRIDE;
                                    if ((frameData[animIndex + 0] == 50 || frameData[animIndex + 0] == 58)
                                      && checkX >= frameData[animIndex + 1] && checkX <= frameData[animIndex + 6]
                                      && spriteOffsets[k + 2] <= frameData[animIndex + 2]
                                      && spriteOffsets[k + 2] >= frameData[animIndex + 7]) {
                                        bounceX = spriteOffsets[k + 6] > 0
                                          ? frameData[animIndex + 1] - 1
                                          : frameData[animIndex + 6] + 1;
                                        break;
                                    }
                                }
                            }

                            // A bounceX of -1 means nothing blocked the move.
                            if (bounceX > 0) {
                                groundY = findGroundY(bounceX, spriteOffsets[k + 2], spriteOffsets[k + 10], false, spriteOffsets[k + 0] == 0);
                                spriteOffsets[k + 1] = (short)bounceX;
                                // Moving right, this puts the right edge, not x, at bounceX.
                                if (spriteOffsets[k + 6] > 0) spriteOffsets[k + 1] -= spriteOffsets[k + 4];
                                if (spriteOffsets[k + 0] == 9) {
                                    resetEntity(k);
                                } else if (spriteOffsets[k + 0] == 5 || spriteOffsets[k + 0] == 6) {
                                    spriteOffsets[k + 6] = (short)(-spriteOffsets[k + 6]);
                                } else if (spriteOffsets[k + 0] == 1) {
                                    spriteOffsets[k + 0] = -1;
                                    spawnParticle(13, bounceX, spriteOffsets[k + 2], true);
                                    continue;
                                } else {
                                    spriteOffsets[k + 0] = -1;
                                    continue;
                                }
                            }
                        }

                        if (groundY > 0) {
                            // When stageCount is 4 or more, landing destroys the record and spawns
                            // a hit effect at ground height.
                            if (stageCount >= 4) {
                                spriteOffsets[k + 0] = 66;
                                spriteOffsets[k + 3] = 0;
                                spawnMarker(true, spriteOffsets[k + 1], groundY);
                                continue;
                            } else {
                                spriteOffsets[k + 2] = (short)groundY;
                                spriteOffsets[k + 8] = 0;

                                if (spriteOffsets[k + 0] == 9) {
                                    // interpolate x to the landing point
                                    spriteOffsets[k + 1] = (short)(spriteOffsets[k + 9]
                                      + (spriteOffsets[k + 6] * (spriteOffsets[k + 2] - spriteOffsets[k + 10]) / spriteOffsets[k + 7]));
                                    resetEntity(k);
                                    spriteOffsets[k + 7] = -99;
                                } else if (spriteOffsets[k + 0] == 5) {
                                    // bounce with half the speed, stop when slow
                                    spriteOffsets[k + 7] = (short)((-spriteOffsets[k + 7]) >> 1);
                                    if (spriteOffsets[k + 7] >= -3) {
                                        spriteOffsets[k + 7] = -99;
                                        spriteOffsets[k + 6] = 0;
                                        spawnParticle(15, spriteOffsets[k + 1] + 6, spriteOffsets[k + 2] - 6, true);
                                        continue;
                                    }
                                } else if (spriteOffsets[k + 0] == 6) {
                                    // Type 6 bounces only while inside the level. Outside it,
                                    // landing removes it.
                                    if (spriteOffsets[k + 1] + 7 >= 0 && spriteOffsets[k + 1] < boxLines) {
                                        spriteOffsets[k + 7] = (short)((-spriteOffsets[k + 7]) >> 1);
                                        if (spriteOffsets[k + 7] >= -3) {
                                            spriteOffsets[k + 0] = 66;
                                            spawnObject(56, spriteOffsets[k + 1], spriteOffsets[k + 2]);
                                            continue;
                                        }
                                    } else {
                                        spriteOffsets[k + 0] = 66;
                                    }
                                } else if (spriteOffsets[k + 0] != 4) {
                                    spriteOffsets[k + 0] = -1;
                                }
                            }
                        }

                        // record the position for the next tick
                        spriteOffsets[k + 9] = spriteOffsets[k + 1];
                        spriteOffsets[k + 10] = spriteOffsets[k + 2];
                    }
                }
            }

            // compact array: shift live entries left over dead rows
            if (spriteOffsets[k + 0] < 0) {
                deadCount++;
            } else if (deadCount > 0) {
                // Compaction keeps live records contiguous from slot 0, which the early exits in
                // updateEntities and drawEntities rely on. Example: rows 0 and 1 dead, row 2 live
                // gives deadCount 2, so row 2 is copied to row 0 and its old slot is freed.
                System.arraycopy(spriteOffsets, k, spriteOffsets, k - deadCount * 14, 14);
                spriteOffsets[k + 0] = -1;
            }
        }
    }

    /**
     * Turns the record into a resting type 4 with frame 119 and restarts its age, which line 90
     * uses to time its removal.
     */
    public static final void resetEntity(int entity) {
        spriteOffsets[entity + 0] = 4;
        spriteOffsets[entity + 6] = 0;
        spriteOffsets[entity + 3] = 119;
        spriteOffsets[entity + 8] = 0;
    }

    public static final void drawEntities() {
        clipDepth = 0;
        for (int entity = 0; entity < 140; entity += 14) {
            if (spriteOffsets[entity + 0] < 0) break;
            drawEntity2(entity);
        }
    }

    public static final void drawEntity2(int entity) {
        // A frame of 0 or less is never drawn.
        if (spriteOffsets[entity + 3] <= 0) return;
        int x = spriteOffsets[entity + 1] - clipX;
        int y = spriteOffsets[entity + 2] - clipY;
        // A nonzero clipDepth shifts every record right 14 and up 16 and is passed through to the
        // draw call.
        if (clipDepth != 0) { x += 14; y -= 16; }
        if (spriteOffsets[entity + 0] == 11) {
            resetClip();
            graphics.setColor(0x555555);
            graphics.drawLine(x, y, x, y + 18);
        } else if (spriteOffsets[entity + 13] < 0) {
            x += spriteOffsets[entity + 4]; // x is entity right edge
        }
        drawPartAt(spriteOffsets[entity + 3], spriteOffsets[entity + 13] > 0, x, y, clipDepth != 0);
    }

    public static final void animateEntity(int entity) {
        switch (spriteOffsets[entity]) {
            case 9:
                // Cycles frames 115 to 118, one per tick.
                spriteOffsets[entity + 3] = (short)(115 + (spriteOffsets[entity + 8] % 4));
                return;
            case 10:
                if (spriteOffsets[entity + 8] >= 3) { spriteOffsets[entity] = 66; return; }
                spriteOffsets[entity + 3] = (short)(357 + spriteOffsets[entity + 8]);
                return;
            case 11:
                // After age 2, draws above 66 nudge x by up to one pixel and restart the age.
                if (spriteOffsets[entity + 8] > 2 && randomInRange(1, 100) > 66) {
                    spriteOffsets[entity + 1] += randomInRange(-1, 1);
                    spriteOffsets[entity + 8] = 0;
                    return;
                }
                // Removed once its 18-pixel line is wholly above the view.
                if (spriteOffsets[entity + 2] + 18 < clipY) { spriteOffsets[entity] = 66; return; }
                break;
            case 12:
                if (spriteOffsets[entity + 8] == 2) { spriteOffsets[entity + 3]++; return; }
                if (spriteOffsets[entity + 8] >= 8) { spriteOffsets[entity] = 66; return; }
                break;
            case 13:
                // Frames 240 to 244, two ticks each. Removed at age 9.
                spriteOffsets[entity + 3] = (short)(240 + (spriteOffsets[entity + 8] >> 1));
                if (spriteOffsets[entity + 8] >= 9) { spriteOffsets[entity] = 66; return; }
                break;
            case 14:
                spriteOffsets[entity + 3] = (short)(377 + (spriteOffsets[entity + 8] >> 1));
                if (spriteOffsets[entity + 8] >= 8) {
                    spriteOffsets[entity] = 66;
                    spawnMarker(false, (spriteOffsets[entity + 1] >> 16) + 17, spriteOffsets[entity + 2] >> 16);
                    return;
                }
                break;
            case 15:
                spriteOffsets[entity + 3] = (short)(391 + (spriteOffsets[entity + 8] >> 1));
                if (spriteOffsets[entity + 8] >= 6) { spriteOffsets[entity] = 66; return; }
                break;
            case 16:
                if (spriteOffsets[entity + 8] >= 30) { spriteOffsets[entity] = 66; }
                else if (spriteOffsets[entity + 8] % 5 == 1) {
                    spawnParticle(13, spriteOffsets[entity + 1] + randomInRange(0, spriteOffsets[entity + 4]),
                      spriteOffsets[entity + 2] - randomInRange(0, spriteOffsets[entity + 5]), true);
                }
                break;
            case 17:
                if (spriteOffsets[entity + 8] >= 12) { spriteOffsets[entity] = 66; }
                else if (spriteOffsets[entity + 8] % 3 == 1) {
                    spawnParticle(15, spriteOffsets[entity + 1] + randomInRange(-6, 6),
                      spriteOffsets[entity + 2] - randomInRange(0, 33), true);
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
            if (messages.size() == 1) {
                targetX = ((short[])messages.elementAt(0))[1];
                targetY = ((short[])messages.elementAt(0))[2];
                // Offset of sprite 0 from the view centre divided by 16. Example: 64 pixels right
                // of centre gives 4.
                targetDeltaX = (((short[])messages.elementAt(0))[1] - clipX - 88) >> 4;
                targetFacingRight = ((short[])messages.elementAt(0))[1] >= clipX + 88;
                targetDeltaY = 0;
            } else {
                targetX = ((short[])messages.elementAt(1))[1];
                targetY = ((short[])messages.elementAt(1))[2];
                targetDeltaX = tileOffsets[10] * 3;
                targetFacingRight = ((short[])messages.elementAt(1))[10] > 0;
                targetDeltaY = 0;
            }
        } else {
            targetX = velX;
            targetY = velY;
            targetDeltaX = clipWidth;
            targetDeltaY = clipHeight;
            targetFacingRight = moving;
            if (mapWidth != 0) {
                // Example: mapWidth 65536 with playerPosition 0 gives 7, so displayX becomes 81.
                displayX = 88 - (((mapWidth + (playerPosition << 17)) * 7) >> 16);
            }
            // Having scrollDirection positive and no key for more than 600 ms moves the anchor to 48
            // from the view top.
            if (scrollDirection > 0 && System.currentTimeMillis() - startTime > 600L) {
                displayY = 48;
            }
        }

        // ── Horizontal ─────────────────────────────────────────────────────────────────────
        int gap = targetX - (displayX + clipX);
        // Facing the same way as the gap, the camera moves with the target's speed plus up to 3.
        // Otherwise it eases back by at most 2.
        if (targetFacingRight) {
            if (gap > 0) {
                if (targetDeltaX > 0) {
                    clipX += Math.min(targetDeltaX, gap);
                }
                // The gap is recomputed after the first move, so the camera never overshoots the
                // anchor.
                clipX += Math.min(3, targetX - (displayX + clipX));
            } else {
                clipX -= Math.min(2, -gap);
            }
        } else {
            if (gap < 0) {
                if (targetDeltaX < 0) {
                    clipX -= Math.min(-targetDeltaX, -gap);
                }
                clipX -= Math.min(3, (displayX + clipX) - targetX);
            } else {
                clipX += Math.min(2, gap);
            }
        }

        if (clipX > boxBorder) { clipX = boxBorder; }
        else if (clipX < 0)     { clipX = 0; }

        // ── Vertical ─────────────────────────────────────────────────────────────────────────
        // In states 2 and 9, no vertical follow while the target moves vertically
        // and is still inside the band from 49 to 171 below the view top.
        if (targetDeltaY != 0 && (tileX == 2 || tileX == 9)
            && targetY - clipY <= 171 && targetY - clipY >= 49) {
            return;
        }

        // gap is reused for the vertical direction.
        gap = targetY - (displayY + clipY);
        if (gap <= 0) {
            if (gap < 0) {
                if (targetDeltaY < 0) {
                    clipY += targetDeltaY;
                } else {
                    clipY -= Math.min(3, -gap);
                }
                if (clipY < 0) clipY = 0;
            }
        } else {
            if (targetDeltaY > 0) {
                clipY += targetDeltaY;
            } else {
                // The second bound is at least 16 here, so the step is at most 3.
                clipY += Math.min(Math.min(3, gap), 16 - targetDeltaY);
            }
            if (clipY > boxPadding) clipY = boxPadding;
        }
    }


	private static final String PROG_STORAGE = "SaG";

	/** Scans down column x from startY for the first solid tile; returns its surface y or -1. */
	public static final int findGroundY(int x, int limitY, int startY, boolean updatePos, boolean skipLedge) {
		// Clamps the scan to the map's last pixel row (boxHeight rows of 16 px), then ORs 0x0f to
		// reach the bottom of that tile row. For example, 37 becomes 47.
		int y = Math.min(limitY, (boxHeight << 4) - 1) | 0x000f;
		// Checks one tile row per step and stops at the first solid tile. Columns outside
		// 0..boxLines-1 count as empty.
		for (int i = startY; i <= y; i += 16) {
			if (x < 0 || x >= boxLines) {
				stageCount = 0;
			} else {
				stageCount = getTile(x, i);
			}
			if (stageCount > 0) {
				// Clears the low 4 bits to get the tile's top edge. For example, 53 becomes 48.
				int groundY = i & 0xfffffff0;
				switch (stageCount) {
					case 1:
						if (skipLedge) {
							continue;
						}
						groundY += targetScore;
						break;
					case 3:
						break;
					case 2:
						groundY += 8;
						// Raising both bounds to this surface keeps the range check below from
						// rejecting a tile-2 landing.
						if (updatePos && timeLeft >= 4) {
							startY = groundY;
							limitY = groundY;
						}
						break;
					default:
						groundY += 8;
						if (updatePos && tileX != 29) {
							itemCount = groundY;
							// slopes: surface height depends on the position inside the tile
							if (stageCount == 4) {
								// x is non-negative here because out-of-range columns were treated
								// as empty. Slope 4 runs from top+15 at x%16=0 up to top+8 at
								// x%16=15, and slope 5 is the mirror image.
								groundY += (8 - ((x % 16) >> 1)) - 1;
								// With scrollX 0 the limit stretches down to the slope
								// surface, so the check below still accepts it.
								if (scrollX == 0 && limitY < groundY) {
									limitY = groundY;
								}
							} else if (stageCount == 5) {
								groundY += (x % 16) >> 1;
								if (scrollX == 0 && limitY < groundY) {
									limitY = groundY;
								}
							}
						}
						break;
				}
				// Returns -1 for a surface above startY on a non-slope tile or below limitY.
				// Negative surfaces are never rejected.
				if (groundY >= 0 && (groundY < startY && stageCount < 4 || groundY > limitY)) {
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
        int checkY = velY - 30 + 1;
        int dir = (velX >= posX) ? 1 : -1;
        checkX = velX + dir * 6;
        for (y = velY - 1; y > checkY; y -= 16) {
            int t = getTile(checkX, y);
            // && binds tighter than ||, so tile 3 always blocks while tile 2 blocks only when y
            // lies in the lower half of its tile row. For example, y=60 gives 48+8=56, and 60>56
            // blocks.
            if ((t == 3) || (t == 2) && (y > (y & 0xfffffff0) + 8)) {
                // Pushes velX 7 px clear of the blocking tile: the tile's left edge minus 7 when
                // moving right, or its right edge (left+16) plus 7 when moving left.
                velX = checkX & 0xfffffff0;
                if (dir > 0) {
                    velX -= 7;
                } else {
                    velX = velX + 23;
                }
                if (scrollX == 0) {
                    mapWidth = 0;
                    facing = 0;
                }
                return;
            }
        }

        // If nothing blocks ahead, this probes 6 px behind on the bottom row only, for tile 3
        // only, and pushes the opposite way.
        if (getTile(checkX = velX - dir * 6, velY - 1) == 3) {
            velX = checkX & 0xfffffff0;
            if (dir > 0) {
                velX += 23;
            } else {
                velX -= 7;
            }
            if (scrollX == 0) {
                mapWidth = 0;
                facing = 0;
            }
        }
    }

    public static final void drawScorePopups() {
        // Popups occupy animOffsets[96..116] as three 7-short records: [0] points (negative means
        // free), [1] x, [2] y, [3] width, [4] age, [5] tens digit, [6] ones digit. Live records
        // stay packed at the front, so the first free one ends the list.
        for (int i = 96; i < 117; i += 7) {
            if (animOffsets[i] < 0) {
                break;
            }
            if (!paused) {
                animOffsets[i + 4]++;
                animOffsets[i + 2] -= 2;
            }
            // A popup expires after 20 aged frames. Later records shift down one slot, and i -= 7
            // makes the loop re-examine the same index, which now holds the next record. At i=96
            // this moves 14 shorts (records two and three).
            if (animOffsets[i + 4] > 20) {
				if (i < 110) {
					System.arraycopy(animOffsets, i + 7, animOffsets, i, 21 - (i - 96) - 7);
					animOffsets[110] = -1;
				}
				i -= 7;
			} else {

                int x = animOffsets[i + 1] - clipX;
                if (animOffsets[i + 5] > 0) {
                    drawClippedPart(446 + animOffsets[i + 5], true,
                            x, animOffsets[i + 2] - clipY - 11);
                    x += pixelData[446 + animOffsets[i + 5]] + 1;
                }
                drawClippedPart(446 + animOffsets[i + 6], true,
                        x, animOffsets[i + 2] - clipY - 11);
            }
        }
    }

	public static final void addScorePopup(int points, int type, int index) {
		int i = 96;
		while (i < 117) {
			if (animOffsets[i + 0] < 0) {
				break;
			}
			i += 7;
		}
		// All three slots are busy, so the popup is dropped and these points are not added to
		// stageTotalScore either.
		if (i >= 117) {
			return;
		}
		switch (type) {
			case 0:
				animOffsets[i + 1] = (short) ((frameData[index + 1] + (frameData[index + 3] >> 1)));
				// Records with [4] >= 117 use a fixed 101 px rise instead of half their height.
				if (frameData[index + 4] >= 117) {
					animOffsets[i + 2] = (short) ((frameData[index + 2] - 101));
				} else {
					animOffsets[i + 2] = (short) ((frameData[index + 2] - (frameData[index + 4] >> 1)));
				}
				break;
			case 1:
				animOffsets[i + 1] = (short) ((spriteOffsets[index + 1] + (spriteOffsets[index + 4] >> 1)));
				animOffsets[i + 2] = (short) ((spriteOffsets[index + 2] - (spriteOffsets[index + 5] >> 1)));
				break;
			default:
				animOffsets[i + 1] = (short) ((tileOffsets[1] + tileOffsets[3]));
				animOffsets[i + 2] = (short) ((tileOffsets[2] - (tileOffsets[4] >> 1)));
				break;
		}
		stageTotalScore += points;
		// Shows two digits only. For example, 25 splits into tens 2 and ones 5.
		animOffsets[i + 5] = (short) (points / 10);
		animOffsets[i + 6] = (short) (points % 10);
		// Width is the ones glyph plus, when tens is nonzero, the tens glyph and a 1 px gap. Half
		// of it is taken off x so the number centers on the anchor.
		animOffsets[i + 3] = pixelData[446 + animOffsets[i + 6]];
		if (animOffsets[i + 5] > 0) {
			animOffsets[i + 3] += pixelData[446 + animOffsets[i + 5]] + 1;
		}
		animOffsets[i + 1] -= animOffsets[i + 3] >> 1;
		// The points field is written last because a non-negative value is what marks this slot as
		// taken.
		animOffsets[i + 0] = (short) points;
		animOffsets[i + 4] = 0;

	}

    public static final void updateScoreHud() {
        // Searches forward through the 5 slots, wrapping after 4 via i=-1, for one with a positive
        // count. If the search comes back round to animFrame, that slot is kept. The collected
        // request is cleared either way.
        if (collected || collisionMap[animFrame] <= 0) {
            int i = animFrame;
            while (true) {
                if (++i != animFrame) {
                    if (i >= 5) {
                        i = -1;
                        continue;
                    }
                    if (collisionMap[i] <= 0) {
                        continue;
                    }
                    animFrame = i;
                }
                collected = false;
                break;
            }
        }
        if (!paused) {
            // gameOverTimer: 0 means playing, positive counts up to stage success (state 11 at 25),
            // negative counts down to failure (state 12 at -25). The -1 frame is where one life is
            // taken.
            if (gameOverTimer == 0) {
                // hintTimer drains one per unpaused frame. Reaching 0 starts failure with message
                // 32.
                hintTimer--;
                if (hintTimer <= 0 && gameOverTimer >= 0) {
                    textY = 32;
                    gameOverTimer = -1;
                } else {
                    // Each stage has its own goal. messageTimer is the remaining count
                    // from the stageData counters, and reaching 0 starts success. Some stages
                    // fail when another counter passes a limit, stage 2 succeeds by position, and
                    // stage 14 never drains below 2.
                    switch (stage) {
                        case 0:
                            messageTimer = 10 - (stageData[1] + stageData[5]);
                            if (messageTimer <= 0) {
                                gameOverTimer++;
                            }
                            break;
                        case 1:
                            messageTimer = 10 - stageData[3];
                            if (messageTimer <= 0) {
                                gameOverTimer++;
                            } else {
                                if (stageData[4] > 2) {
                                    gameOverTimer--;
                                }
                            }
                            break;
                        case 2:
                            if (tileX == 0 && timeLeft == 2 && velX + 30 >= boxLines) {
                                mapWidth = 0;
                                gameOverTimer++;
                            }
                            break;
                        case 3:
                            messageTimer = 9 - stageData[2];
                            if (messageTimer <= 0) {
                                gameOverTimer++;
                            } else {
                                if (stageData[1] > 1) {
                                    gameOverTimer--;
                                }
                            }
                            break;
                        case 4:
                            messageTimer = 15 - stageData[0];
                            if (messageTimer <= 0) {
                                gameOverTimer++;
                            }
                            break;
                        case 5:
                            messageTimer = 7 - stageData[5];
                            if (messageTimer <= 0) {
                                gameOverTimer++;
                            }
                            break;
                        case 6:
                            messageTimer = 13 - stageData[4];
                            if (messageTimer <= 0) {
                                gameOverTimer++;
                            } else {
                                if (stageData[3] > 0) {
                                    gameOverTimer--;
                                }
                            }
                            break;
                        case 7:
                            messageTimer = 21 - stageData[0];
                            if (messageTimer <= 0) {
                                gameOverTimer++;
                            }
                            break;
                        case 8:
                            messageTimer = 7 - stageData[8];
                            if (messageTimer <= 0) {
                                gameOverTimer++;
                            }
                            break;
                        case 9:
                            if (stageData[7] >= 1) {
                                gameOverTimer--;
                            } else {
                                messageTimer = 15 - stageData[6];
                                if (messageTimer <= 0) {
                                    gameOverTimer++;
                                }
                            }
                            break;
                        case 10:
                            messageTimer = 15 - stageData[5];
                            if (messageTimer <= 0) {
                                gameOverTimer++;
                            }
                            break;
                        case 11:
                            messageTimer = 16 - stageData[3];
                            if (messageTimer <= 0) {
                                gameOverTimer++;
                            }
                            break;
                        case 12:
                            messageTimer = 5 - stageData[4];
                            if (stageData[6] >= 1) {
                                gameOverTimer--;
                            } else {
                                if (messageTimer <= 0) {
                                    gameOverTimer++;
                                }
                            }
                            break;
                        case 13:
                            messageTimer = 10 - stageData[8];
                            if (messageTimer <= 0) {
                                gameOverTimer++;
                            }
                            break;
                        case 14:
                            if (hintTimer < 2) {
                                hintTimer = 2;
                            }
                            break;
                    }
                    // Failure caused by a stage rule shows message 34 rather than the timeout
                    // message 32.
                    if (gameOverTimer < 0) {
                        textY = 34;
                    }
                }
            } else if (gameOverTimer > 0) {
                if (gameOverTimer >= 25) {
                    setPhase(11);
                }
                gameOverTimer++;
            } else {
                if (gameOverTimer == -1) {
                    heldItem--;
                } else {
                    if (gameOverTimer <= -25) {
                        setPhase(12);
                    }
                }
                gameOverTimer--;
            }
        }
        drawPartAt(384, true, 2, 3, false);
        drawClippedPart(444, true, 43, 14);
        drawClippedPart(434 + heldItem, true, 52, 12);
        for (int i = 0; i < 7; i++) {
            // Seven pips, one per 15 meter points: pip i is lit when textLines > 15*i, so 46
            // lights four. Pip positions are x,y byte pairs in mapData.
            if (textLines > i * 15) {
                drawClippedPart(445, true, mapData[0 + (i << 1)],
                        mapData[0 + (i << 1) + 1]);
            }
        }
        int x = 31;
        if (!stageCleared && gameOverTimer >= 0) {
            if (gameOverTimer == 0) {
                if (collisionMap[animFrame] > 0) {
                    drawPartAt(332 + animFrame, true, 19, 218, false);
                    drawClippedPart(444, true, 22, 208);
                    toDigits(collisionMap[animFrame]);
                    for (int i = charStart; i < charCount; i++) {
                        drawClippedPart(434 + digits[i], true, x, 205);
                        x += 9;
                    }
                }
                // While paused, this icon blinks, visible during the second half of each
                // wall-clock second.
                if (!paused || System.currentTimeMillis() % 1000L >= 500L) {
                    drawClippedPart(427, true, 163, 203);
                }
                if (messageTimer > 0) {
                    clipDepth = 0;
                    drawClippedPart(456, true, 90, 203);
                    toDigits(messageTimer);
                    // Centres the digits near x=100: 4 px left per digit against a 9 px advance.
                    int timerX = 100 - 4 * (charCount - charStart);
                    for (int k = charStart; k < charCount; k++) {
                        drawClippedPart(434 + digits[k], true, timerX, 205);
                        timerX += 9;
                    }
                }
            }
            resetClip();
            graphics.setColor(3576252);
            // Bar height rounds up, ceil(11*fill/max). Fill 1 of 100 gives (11+99)/100 = 1 px, so
            // any remaining fill stays visible. messageId must be nonzero.
            int barHeight = (11 * hintTimer + messageId - 1) / messageId;
            graphics.fillRect(85, 7 + (11 - barHeight), 11, barHeight);
            graphics.setColor(12346934);
            graphics.fillRect(85, 7, 11, 11 - barHeight);
            drawClippedPart(458, true, 82, 3);
        }
        if (!paused) {
            if (gameOverTimer > 0) {
                // On success, leftover hintTimer becomes bonus: fill/50 at level 0, fill/30 at
                // level 1. The shown score then jumps to the total.
                stageTotalScore += hintTimer / (50 - difficulty * 2 * 10);
                hintTimer = 0;
                score = stageTotalScore;
                bonus = 0;
            } else {
                // score counts up toward stageTotalScore by 1 every third frame. bonus (1
                // or 2) is the roll phase used to offset the digits below.
                if (bonus > 0) {
                    bonus++;
                    if (bonus >= 3) {
                        bonus = 0;
                        score++;
                    }
                } else if (stageTotalScore > score && bonus == 0) {
                    bonus++;
                }
            }
        }
        toDigits(score);
        int scoreX = 156 - (charCount - charStart) * 4;
        // clipDepth -1 clips drawing to clipRect, with [0],[2] as the horizontal bounds and
        // [1],[3] as the vertical ones. Here that is the score row, so rolling digits are cut off
        // above and below.
        clipDepth = -1;
        clipRect[0] = 0;
        clipRect[2] = 176;
        clipRect[1] = 5;
        clipRect[3] = 16;
        for (int i = charStart; i < charCount; i++) {
            int j = 434 + digits[i];
            // rolling digit animation while the displayed score counts up
            if (bonus > 0 && (i + 1 == charCount || digits[i + 1] == 9)) {
                drawClippedPart(j, true, scoreX, 5 - bonus * 4);
                if (digits[i] < 9) {
                    j++;
                } else {
                    j -= 9;
                }
                drawClippedPart(j, true, scoreX, 17 - bonus * 4);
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
            if (spriteSizes[i + 0] < 0) {
                spriteSizes[i + 3] = 0;
                spriteSizes[i + 1] = (short) (x - 18);
                spriteSizes[i + 2] = (short) (y + 6);
                spriteSizes[i + 4] = -1;
                spriteSizes[i + 5] = -1;
                // Only one side gets a clip. With a tile below 4 on the left, the clip is that
                // tile's right edge; for example, x=40 gives 32. Otherwise a tile below 4 on the
                // right gives its left edge minus 1; for example, x=40 gives 47.
                if (getTile(x - 16, y) < 4) {
                    spriteSizes[i + 4] = (short) ((x - 16 & 0xfffffff0) + 16);
                } else {
                    if (getTile(x + 16, y) < 4) {
                        spriteSizes[i + 5] = (short) ((x + 16 & 0xfffffff0) - 1);
                    }
                }
                if (type) {
                    spriteSizes[i + 0] = 368;
                } else {
                    spriteSizes[i + 0] = 370;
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
            if (spriteSizes[i + 0] < 0) {
                break;
            }
            if (spriteSizes[i + 3] >= 8) {
                spriteSizes[i + 0] = -1;
            } else {
                // clip the marker against the wall stored in slot 4 (left) or 5 (right)
                if (spriteSizes[i + 4] >= 0) {
                    clipRect[0] = (short) (spriteSizes[i + 4] - clipX);
                    clipRect[2] = 176;
                    clipDepth = -1;
                } else {
                    if (spriteSizes[i + 5] >= 0) {
                        clipRect[0] = 0;
                        clipRect[2] = (short) (spriteSizes[i + 5] - clipX);
                        clipDepth = -1;
                    } else {
                        clipDepth = 0;
                    }
                }
                // Each marker lives 8 frames, and the frame drawn is base + age/2, so each image
                // shows for two frames.
                drawPartAt(spriteSizes[i + 0] + (spriteSizes[i + 3] >> 1), true,
                        spriteSizes[i + 1] - clipX, spriteSizes[i + 2] - clipY, false);
                spriteSizes[i + 3]++;
            }
            // j counts freed records so far, and each live record moves down j slots. This keeps
            // the list packed, which the early break above relies on.
            if (spriteSizes[i + 0] < 0) {
                j++;
            } else {
                if (j > 0) {
                    System.arraycopy(spriteSizes, i, spriteSizes, i - j * 6, 6);
                    spriteSizes[i + 0] = -1;
                }
            }
        }
        clipDepth = 0;
    }

    public static final void addMeter(int delta) {
        // Ignored once the stage is ending. The result is clamped to 0..100.
        if (gameOverTimer != 0) {
            return;
        }
        textLines += delta;
        if (delta >= 0) {
            if (textLines > 100) {
                textLines = 100;
            }
        } else {
            if (textLines < 0) {
                textLines = 0;
            }
        }
    }

    public static final void startNewGame() {
        deleteRecordStore(PROG_STORAGE);
        hasSavedGame = false;
        arcadeMode = false;
        freshStart = false;
        showMessage = false;
        phaseRedraw = true;
        resumeGame = true;
        unloadLevel();
        stageTotalScore = 0;
        heldItem = 3;
        stage = 0;
    }

    public static final void runStateMachine() {
        switch (phase) {
            case 10:
                // freshStart decides between a full game init and a stage init. It is cleared
                // before either runs.
                arcadeMode = freshStart;
                freshStart = false;
                textOffsets = null;
                loadLevel();
                if (arcadeMode) {
                    initGame();
                } else {
                    initLevel();
                }
                phase = 0;
                textY = 0;
                break;
            case 11:
                // Confirm only counts when no save or load countdown is pending (textX 0).
                if (textX == 0 && pendingKey == 884) {
                    // Past the last stage, lives are zeroed so state 17 goes on to the score
                    // screen.
                    if (stage > 14) {
                        if (bestScore < 0) {
                            bestScore = 0;
                        }
                        heldItem = 0;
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
                if (textX == 0 && pendingKey == 884) {
                    freshStart = false;
                    phase = 17;
                }
                if (heldItem > 0) {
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
                if (textX == 0) {
                    if (pendingKey == 883) {
                        phase = 10;
                    } else {
                        if (pendingKey == 884) {
                            worldState = 0;
                            paused = true;
                            phase = 13;
                        }
                    }
                }
                drawMenuScreen(413, 412, 411);
                break;
            case 16:
                phaseRedraw = true;
                if (stage == 0 || stage == 5 || stage == 10 || stage == 14) {
                    resumeGame = true;
                }
                unloadLevel();
                setPhase(14);
                break;
            case 17:
                unloadLevel();
                if (heldItem > 0) {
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
            if (freshStart) {
                textY = 25;
            } else {
                textY = 10 + stage;
            }
        } else {
            if (newPhase == 11) {
                showMessage = false;
                // Clearing a stage advances stage and queues a save. Past stage 14 it instead
                // queues a record-store reopen and message 31.
                stage++;
                if (stage > 14) {
                    textX = -1;
                    textY = 31;
                } else {
                    textX = 1;
                    textY = 30;
                }
            } else {
                if (stage > 0) {
                    if (heldItem > 0) {
                        textX = 1;
                    } else {
                        textX = -1;
                    }
                }
            }
        }
        if (textY > 0) {
            layoutCell(textY);
        }

        phase = newPhase;
        pendingKey = 0;
        needsRedraw = true;
    }

    public static final void drawMenuScreen(int titleFrame, int leftFrame, int rightFrame) {
        int i, lineY;
        clipDepth = 0;
        drawBackground();
        drawTitle(titleFrame);
        drawArrows(leftFrame, rightFrame, 217);
        // Starts the text block at y 110 minus the half-height that layoutCell stored in the icon
        // line's first byte. Lines are 17 px apart.
        lineY = 110 - charWidths[textOffsets[textWidth - 1] + 0];
        for (i = 0; i < textWidth - 1; i++) {
            drawText(charWidths, textOffsets[i], textOffsets[i + 1],
                    88, lineY, 1, 0);
            lineY += 17;
        }
        if (textOffsets[textWidth] - textOffsets[textWidth - 1] > 1) {
            lineY += charWidths[textOffsets[textWidth - 1] + 1];
            for (i = textOffsets[textWidth - 1] + 2; i < textOffsets[textWidth];
                    i += 2) {
                drawPartAt(charWidths[i + 0], true,
                        88 + charWidths[i + 1], lineY, false);
            }
        }
        needsRedraw = false;
        // A positive textX counts 1→2 over menu frames and saves on the second, after the screen
        // has been drawn. A negative one counts down to -2 and then reopens the record store.
        if (textX > 0) {
            if (textX == 2) {
                saveGame();
                textX = 0;
            } else {
                textX++;
            }
        } else if (textX < 0) {
            if (textX == -2) {
                deleteRecordStore(PROG_STORAGE);
                textX = 0;
            } else {
                textX--;
            }
        }
        pendingKey = 0;
    }

    /**
     * Rewrites the icon line of charWidths in place: each (tens, ones) pair becomes a part id and
     * an x offset. The result can only be built once per loaded text, and every value must fit in
     * a signed byte.
     */
    public static final void layoutCell(int n) {
        wrapText(n, 172);
        int i, j, blockHeight, totalWidth, iconHeight, iconX;
        blockHeight = 17 * (textWidth - 1);
        if (textOffsets[textWidth] - textOffsets[textWidth - 1] > 1) {
            iconHeight = 0;
            totalWidth = 0;
            for (i = textOffsets[textWidth - 1] + 2; i < textOffsets[textWidth]; i += 2) {
                charWidths[i + 0] = (byte) (10 * charWidths[i + 0] +
                        charWidths[i + 1]);
                n = 0;
                for (j = queueOrder[charWidths[i + 0]]; j < queueOrder[charWidths[i + 0] + 1]; j++) {
                    int rightEdge = queueFlags[j] + pixelData[queueIndex[j]];
                    // An icon's width is the furthest right edge among its pieces, plus a 5 px
                    // gap. q tracks the tallest upward extent.
                    if (rightEdge > n) {
                        n = rightEdge;
                    }
                    if (-queueLayers[j] > iconHeight) {
                        iconHeight = -queueLayers[j];
                    }
                }
                n += 5;
                charWidths[i + 1] = (byte) n;
                totalWidth += n;
            }
            totalWidth -= 5;
            charWidths[textOffsets[textWidth - 1] + 1] = (byte) iconHeight;
            blockHeight += iconHeight;
            // Turns the widths into offsets centred on 0. For example, widths 25 and 35 make m=55,
            // so the offsets are -27 and -2.
            iconX = -totalWidth / 2;
            for (i = textOffsets[textWidth - 1] + 2; i < textOffsets[textWidth];
                    i += 2) {
                n = charWidths[i + 1];
                charWidths[i + 1] = (byte) iconX;
                iconX += n;
            }
        }
        // Stores half the block height (17 px per text line plus q) for vertical centring.
        charWidths[textOffsets[textWidth - 1] + 0] = (byte) (blockHeight / 2);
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
					targetScore = dataInputStream.readByte();
					boxWidth = dataInputStream.readShort();
					boxHeight = dataInputStream.readShort();
					textData = readBytes(dataInputStream, boxWidth * boxHeight);
					stageType = dataInputStream.readByte();
					stageLayers = new byte[stageType][];
					velX = dataInputStream.readShort();
					velY = dataInputStream.readShort();
					for (int j = 0; j < stageLayers.length; j++)
					{
						stageLayers[j] = new byte[dataInputStream.readByte()];
						dataInputStream.readFully(stageLayers[j]);
					}

					tileData = new byte[stageLayers.length + 1];
					// Slot 0 stays 0, so group g spans tileData[g] to tileData[g + 1]; the
					// last offset is the length of tileFlags.
					dataInputStream.readFully(tileData, 1, tileData.length - 1);
					tileFlags = new byte[tileData[tileData.length - 1]];
					dataInputStream.readFully(tileFlags);
					byte itemCount = dataInputStream.readByte();
					// ten shorts per item; the first seven slots stay empty
					frameData = new short[(itemCount + 7) * FIXTURE_STRIDE];
					// Type -1 marks the seven reserved slots as unused.
					for (int j = 0; j < 7 * FIXTURE_STRIDE; j += FIXTURE_STRIDE)
					{
						frameData[j + 0] = -1;
					}

					for (int j = 7 * FIXTURE_STRIDE; j < frameData.length; j += FIXTURE_STRIDE)
					{
						frameData[j + 0] = dataInputStream.readByte();
						frameData[j + 1] = dataInputStream.readShort();
						frameData[j + 2] = dataInputStream.readShort();
						if (frameData[j + 0] < 60)
						{
							// A type 29 item whose special item is already taken keeps fields 3 to
							// 7 at 0.
							if (frameData[j + 0] == 29 && showMessage)
							{
								continue;
							}
							// Templates for item types 16 and up start at byte 120, three bytes
							// each; type 20 uses bytes 133 and 134.
							frameData[j + 3] = mapData[120 + (3 * (frameData[j + 0] - 16)) + 1];
							frameData[j + 4] = mapData[120 + (3 * (frameData[j + 0] - 16)) + 2];
							frameData[j + 5] = lookupCode(frameData[j + 0]);
						}

						// Types 60 and above skip the template lookup, so fields 3 and 4 are 0 and
						// fields 6 and 7 equal the position.
						frameData[j + 6] = (short) (frameData[j + 1] + frameData[j + 3]);
						frameData[j + 7] = (short) (frameData[j + 2] - frameData[j + 4]);
					}

					byte objectCount = dataInputStream.readByte();
					// eight shorts per map object
					itemData = new short[objectCount * 8];
					for (int k = 0; k < itemData.length; k += 8)
					{
						itemData[k + 0] = dataInputStream.readByte();
						itemData[k + 1] = dataInputStream.readShort();
						itemData[k + 2] = dataInputStream.readShort();
						for (int l = 0; l < 2; l++)
						{
							itemData[k + 5 + l] = dataInputStream.readByte();
						}

						// Object templates start at byte 252, six bytes each; field 7 is never set
						// here.
						itemData[k + 3] = (short) (mapData[(21 * 12) + (6 * itemData[k + 0]) + 0] << 1);
						itemData[k + 4] = mapData[(21 * 12) + (6 * itemData[k + 0]) + 1];
						if (itemData[k + 0] == 4)
						{
							itemData[k + 6] = nextRandom(itemData[k + 6]);
							// Object type 4 keeps its converted parameter in the low byte and a
							// random value in the high byte.
							itemData[k + 6] += (randomInRange(1, 2) << 8);
						}
					}

				}
				else
				{
					dataInputStream.skip(size);
				}
			}

			if (phaseRedraw)
			{
				if (resumeGame)
				{
					// The tile tables follow the level entries in the same resource, so this read
					// only works after the loop above.
					byte tableCount = dataInputStream.readByte();
					for (int i = 0; i < tableCount; i++)
					{
						short size = dataInputStream.readShort();
						if (i == tileset)
						{
							boxColor = dataInputStream.readByte();
							// Two tile counts mark where the third block of textIndex begins.
							boxOffset = (short) (boxColor << 1);
							textIndex = readShorts(dataInputStream, boxColor * 3);
						}
						else
						{
							dataInputStream.skip(size);
						}
					}

					resumeGame = false;
				}
				dataInputStream.close();
				DataInputStream imageStream = openResource("f");
				int imageOffsets[] = readIntArray(imageStream);
				// Skip to where this tileset's image starts; the image ends at the next offset.
				imageStream.skip(imageOffsets[tileset]);
				worldImage = readImage(imageStream, imageOffsets[tileset], imageOffsets[tileset + 1]);
				imageStream.close();
				phaseRedraw = false;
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
		return ((short) (1000 + mapData[120 + (3 * type) + 0]));
	}


	public static final void unloadLevel()
	{
		collisionMap = null;
		stageLayers = null;
		spriteOffsets = null;
		spriteSizes = null;
		frameData = null;
		animData = null;
		animOffsets = null;
		stageData = null;
		textData = null;
		itemData = null;
		messages = null;
		tileData = null;
		tileFlags = null;
		// Tile graphics are freed only when the next level needs another set, matching loadLevel.
		if (phaseRedraw)
		{
			worldImage = null;
			if (resumeGame)
			{
				textIndex = null;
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
			dataOutputStream.write(fontWidths);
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
		fontWidths = new byte[12 * 11];
		highScores = new short[12];
		closeRecordStore();
		try
		{
			recordStore = RecordStore.openRecordStore("SaH", false);
			DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
			bestScore = dataInputStream.readInt();
			dataInputStream.read(fontWidths);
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
			dataOutputStream.writeByte(heldItem);
			dataOutputStream.writeShort(stageTotalScore);
			dataOutputStream.writeByte(difficulty);
			dataOutputStream.writeBoolean(showMessage);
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
			heldItem = dataInputStream.readByte();
			stageTotalScore = dataInputStream.readShort();
			difficulty = dataInputStream.readByte();
			showMessage = dataInputStream.readBoolean();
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
			glyphWidths = readBytes(dataInputStream, glyphCount);
			glyphX = readBytes(dataInputStream, glyphCount);
			glyphY = readBytes(dataInputStream, glyphCount);
			fontHeight = dataInputStream.readByte();
			lineSpacing = dataInputStream.readByte();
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
				return glyphY[code];
			}
			if (code == -3 || code == -4 || code == -2)
			{
				return 0;
			}
			if (code == -1)
			{
				return lineSpacing;
			}
			if (code > -16)
			{
				return glyphY[code];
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
			graphics.drawImage(fontImage, x - glyphWidths[code], y - glyphX[code], 20);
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
	 * charWidths and textOffsets.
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
		// lines holds end offsets into charWidths, so line n runs from lines[n] to lines[n + 1].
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
		charWidths = new byte[lines[lineIndex - 1]];
		textOffsets = new short[lineIndex];
		System.arraycopy(wrapped, 0, charWidths, 0, charWidths.length);
		System.arraycopy(lines, 0, textOffsets, 0, textOffsets.length);
		textWidth = lineIndex - 1;
		// 14 lines fit on screen
		if (lineIndex <= 14)
		{
			textColor = 0;
		}
		else
		{
			// For example, 20 lines give lineIndex 21 and let the text scroll by 6.
			textColor = lineIndex - 14 - 1;
		}
		textHeight = 0;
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
		int spare = width - (textWidth(charTable, start, start + length) - gaps * lineSpacing);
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
		if (textColor > 0 && scrollDirection != 0 && !selectionChanged && !needsRedraw)
		{
			if (scrollDirection < 0)
			{
				if (textHeight <= 0)
				{
					return;
				}
			}
			else if (textHeight >= textColor)
			{
				return;
			}
			// Scrolls at most one line every 100 ms and stops at either end.
			if (System.currentTimeMillis() - messageTime >= 100L)
			{
				selectionChanged = true;
				textHeight += scrollDirection;
				messageTime = System.currentTimeMillis();
			}
		}
	}


	public static final void initMapBuffer()
	{
		if (arcadeMode)
		{
			// Bonus mode draws from the tile image itself rather than a scroll buffer.
			backgroundImage = worldImage;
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
		clipRight = 0;
		clipBottom = 0;
		clipLeft = clipX >> 4;
		clipTop = clipY >> 4;
		for (int i = 0; i < 12 && i + clipLeft < boxWidth; i++)
		{
			int x = i << 4;
			for (int j = 0; j < 15 && j + clipTop < boxHeight; j++)
			{
				int y = j << 4;
				graphics.setClip(x, y, 16, 16);
				byte tile = textData[clipLeft + i + ((j + clipTop) * boxWidth)];
				// textIndex holds x values at [t] and y values at [boxColor + t]; shifting the
				// tile sheet by these puts tile t in the 16x16 clip.
				graphics.drawImage(worldImage, x - textIndex[tile], y - textIndex[boxColor + tile], 0);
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
		int leftColumn = clipX >> 4;
		int topRow = clipY >> 4;
		int newRow = -1;
		int rowSlot = 0;
		// clipBottom is the buffer row that holds clipTop. Scrolling up moves it back and redraws
		// there; scrolling down redraws the slot it leaves, which now shows the row 14 below the
		// new top.
		if (topRow != clipTop)
		{
			if (topRow < clipTop)
			{
				clipBottom--;
				if (clipBottom < 0)
				{
					clipBottom = 14;
				}
				newRow = topRow;
				rowSlot = clipBottom;
			}
			else
			{
				rowSlot = clipBottom;
				clipBottom++;
				if (clipBottom >= 15)
				{
					clipBottom = 0;
				}
				newRow = topRow + 15 - 1;
			}
			clipTop = topRow;
		}
		int newColumn = -1;
		int columnSlot = 0;
		if (leftColumn != clipLeft)
		{
			if (leftColumn < clipLeft)
			{
				clipRight--;
				if (clipRight < 0)
				{
					clipRight = 11;
				}
				newColumn = leftColumn;
				columnSlot = clipRight;
			}
			else
			{
				columnSlot = clipRight;
				clipRight++;
				if (clipRight >= 12)
				{
					clipRight = 0;
				}
				newColumn = leftColumn + 12 - 1;
			}
			clipLeft = leftColumn;
		}
		if (newRow >= 0 && topRow <= boxX)
		{
			int y = rowSlot << 4;
			int x = clipRight << 4;
			for (int column = 0; column < 12 && column + clipLeft < boxWidth; column++)
			{
				// Wrap to the buffer width, since drawing starts at clipRight rather than 0.
				x %= 192;
				graphics.setClip(x, y, 16, 16);
				byte tile = textData[column + leftColumn + (newRow * boxWidth)];
				graphics.drawImage(worldImage, x - textIndex[tile], y - textIndex[boxColor + tile], 0);
				x += 16;
			}

		}
		if (newColumn >= 0 && leftColumn <= boxY)
		{
			int x = columnSlot << 4;
			int y = clipBottom << 4;
			for (int row = 0; row < 15 && row + topRow < boxHeight; row++)
			{
				y %= 240;
				graphics.setClip(x, y, 16, 16);
				byte tile = textData[newColumn + ((row + topRow) * boxWidth)];
				graphics.drawImage(worldImage, x - textIndex[tile], y - textIndex[boxColor + tile], 0);
				y += 16;
			}

		}
		useScreenGraphics();
		int offsetX = clipX % 16 + (clipRight << 4);
		int offsetY = clipY % 16 + (clipBottom << 4);
		resetClip();
		// The buffer wraps at 192x240, so the view can straddle its right and bottom edges;
		// drawing it at four offsets fills the screen. For example, clipX 37 with clipRight 3
		// gives k = 5 + 48 = 53, drawn at -53 and 139.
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
              return -(value >>> MainCanvas.fadeSteps[index]);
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
                     MainCanvas.paletteData = readBytes(dataInputStream, pieceCount);
                     MainCanvas.paletteOffsets = readShorts(dataInputStream, pieceCount);
                     MainCanvas.paletteColors = readShorts(dataInputStream, pieceCount);
                     MainCanvas.pixelData = readBytes(dataInputStream, pieceCount);
                     MainCanvas.maskData = readBytes(dataInputStream, pieceCount);
                     final short frameCount = dataInputStream.readShort();
                     System.out.println(new StringBuffer().append(frameCount).append(" frames requested.").toString());
                     MainCanvas.queueOrder = readShorts(dataInputStream, frameCount);
                     final short partCount = dataInputStream.readShort();
                     System.out.println(new StringBuffer().append(partCount).append(" parts requested.").toString());
                     MainCanvas.queueIndex = readShorts(dataInputStream, partCount);
                     MainCanvas.queueFlags = readBytes(dataInputStream, partCount);
                     MainCanvas.queueLayers = readBytes(dataInputStream, partCount);
              } catch (Exception ex) {
                     System.out.println("FRAMES ERRORS");
              }
       }

       public static final void drawPart(final int piece, final int x, final int y) {
              // Anchor 20 is top-left. The caller's clip limits the draw to the piece's rectangle.
              graphics.drawImage(MainCanvas.images[MainCanvas.paletteData[piece]], x - MainCanvas.paletteOffsets[piece], y - MainCanvas.paletteColors[piece], 20);
       }

       public static final void drawPartMirrored(final int piece, final int x, final int y) {
              // Flag 8192 is DirectGraphics' horizontal flip. After flipping, the piece starts at
              // image width - piece offset - piece width. An image 100 wide with offset 10 and width 20 puts
              // the piece at column 70, so the image is drawn at x - 70.
              MainCanvas.directGraphics.drawImage(MainCanvas.images[MainCanvas.paletteData[piece]], x - (MainCanvas.images[MainCanvas.paletteData[piece]].getWidth() - MainCanvas.paletteOffsets[piece] - MainCanvas.pixelData[piece]), y - MainCanvas.paletteColors[piece], 20, 8192);
       }

       public static final void drawClippedPart(final int piece, final boolean upright, final int x, final int y) {
              // A nonzero clipDepth narrows the custom bounds to the piece. Otherwise the piece's
              // rectangle alone becomes the clip.
              if (MainCanvas.clipDepth != 0) {
                     setRegionClip(-1);
                     graphics.clipRect(x, y, MainCanvas.pixelData[piece], MainCanvas.maskData[piece]);
              } else {
                     graphics.setClip(x, y, MainCanvas.pixelData[piece], MainCanvas.maskData[piece]);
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
                     // Frame f owns the parts from queueOrder[f] up to but not including
                     // queueOrder[f + 1], so queueOrder needs one entry past any frame drawn. An
                     // exception ends the frame after the stack trace, and parts already drawn
                     // stay on screen.
                     for (int i = MainCanvas.queueOrder[frame]; i < MainCanvas.queueOrder[frame + 1]; ++i) {
                           final short piece = MainCanvas.queueIndex[i];
                           // The clip is rebuilt for each part because clipRect only narrows the
                           // clip already in place.
                           setRegionClip(MainCanvas.clipDepth);
                           final int left = x + MainCanvas.queueFlags[i];
                           final int top = y + MainCanvas.queueLayers[i];
                           graphics.clipRect(left, top, MainCanvas.pixelData[piece], MainCanvas.maskData[piece]);
                           if (graphics.getClipHeight() <= 0 || graphics.getClipWidth() <= 0) {
                                  continue;
                           }
                           if (MainCanvas.images[MainCanvas.paletteData[piece]] == null) {
                                  System.out.println(new StringBuffer().append("img ").append(MainCanvas.paletteData[piece]).append(" ").append(frame).toString());
                           }
                           // Anchor 20 is top-left. The whole source image is drawn shifted back
                           // by the piece's offset inside it, and only the clip set above limits
                           // the result to the piece. The last argument passes the piece's
                           // DirectGraphics flags.
                           MainCanvas.directGraphics.drawImage(MainCanvas.images[MainCanvas.paletteData[piece]], left - MainCanvas.paletteOffsets[piece], top - MainCanvas.paletteColors[piece], 20, MainCanvas.drawQueue[piece]);
                     }
              } catch (Exception ex) {
                     ex.printStackTrace();
              }
       }

       public static final void drawSpriteRowsMirrored(final int frame, final int x, final int y) {
              try {
                     for (int i = MainCanvas.queueOrder[frame]; i < MainCanvas.queueOrder[frame + 1]; ++i) {
                           final short piece = MainCanvas.queueIndex[i];
                           final byte width = MainCanvas.pixelData[piece];
                           final int top = y + MainCanvas.queueLayers[i];
                           // Mirrored frames use x as the axis. Part offsets are subtracted, and
                           // each part spans its width to the left of its point.
                           final int right = x - MainCanvas.queueFlags[i];
                           setRegionClip(MainCanvas.clipDepth);
                           graphics.clipRect(right - width, top, width, MainCanvas.maskData[piece]);
                           if (graphics.getClipHeight() <= 0 || graphics.getClipWidth() <= 0) {
                                  continue;
                           }
                           if (MainCanvas.images[MainCanvas.paletteData[piece]] == null) {
                                  System.out.println(new StringBuffer().append("img ").append(MainCanvas.paletteData[piece]).append(" ").append(frame).toString());
                           }
                           // XOR with 0x2000 toggles DirectGraphics' horizontal flip, so a piece
                           // stored flipped comes out unflipped. For an image 100 wide with offset
                           // 10, the image is drawn from right - 90, which puts the piece's right
                           // edge at right.
                           MainCanvas.directGraphics.drawImage(MainCanvas.images[MainCanvas.paletteData[piece]], right - MainCanvas.images[MainCanvas.paletteData[piece]].getWidth() + MainCanvas.paletteOffsets[piece], top - MainCanvas.paletteColors[piece], 20, (MainCanvas.drawQueue[piece] ^ 0x2000));
                     }
              } catch (Exception ex) {
                     ex.printStackTrace();
              }
       }

       public static final void drawSpriteMasked(final int frame, final int x, final int y) {
              for (int i = MainCanvas.queueOrder[frame]; i < MainCanvas.queueOrder[frame + 1]; ++i) {
                     final short piece = MainCanvas.queueIndex[i];
                     final int left = x + MainCanvas.queueFlags[i];
                     final int top = y + MainCanvas.queueLayers[i];
                     setRegionClip(-1);
                     graphics.clipRect(left, top, MainCanvas.pixelData[piece], MainCanvas.maskData[piece]);
                     if (graphics.getClipWidth() <= 0 || graphics.getClipHeight() <= 0) {
                            continue;
                     }
                     if (MainCanvas.images[MainCanvas.paletteData[piece]] == null) {
                            System.out.println(new StringBuffer().append("img ").append(MainCanvas.paletteData[piece]).append(" ").append(frame).toString());
                     }
                     // Negative offsets are written back as zero into the shared table, so every
                     // later draw of this piece, masked or not, uses zero.
                     if (MainCanvas.paletteOffsets[piece] < 0) {
                            MainCanvas.paletteOffsets[piece] = 0;
                     }
                     if (MainCanvas.paletteColors[piece] < 0) {
                            MainCanvas.paletteColors[piece] = 0;
                     }
                     renderMaskedPixels(piece, left, top, false);
              }
       }

       // Copies a piece's pixels, brightens the opaque ones, optionally flips them horizontally and draws them.
       public static final void renderMaskedPixels(final int piece, final int x, final int y, final boolean mirrored) {
              // Rows are packed with a scan length equal to the piece width. Width times height
              // must not exceed the 2500 entries of targetPixels and sourcePixels.
              MainCanvas.images[MainCanvas.paletteData[piece]].getRGB(MainCanvas.targetPixels, 0, MainCanvas.pixelData[piece], MainCanvas.paletteOffsets[piece], MainCanvas.paletteColors[piece], MainCanvas.pixelData[piece], MainCanvas.maskData[piece]);
              if (mirrored) {
                     int source = 0;
                     int target = MainCanvas.pixelData[piece] - 1;
                     for (int row = 0; row < MainCanvas.maskData[piece]; ++row) {
                            for (int column = 0; column < MainCanvas.pixelData[piece]; ++column) {
                                   // Only pixels with the top alpha bit set, which makes the int
                                   // negative, are kept, made fully opaque and brightened. The
                                   // rest become 0, which drawRGB with alpha processing leaves
                                   // transparent.
                                   if (MainCanvas.targetPixels[source] < 0) {
                                          MainCanvas.sourcePixels[target] = (0xFF000000 | maskChannel(source, 2097152, 16711680) | maskChannel(source, 8192, 65280) | maskChannel(source, 32, 255));
                                   } else {
                                          MainCanvas.sourcePixels[target] = 0;
                                   }
                                   ++source;
                                   --target;
                            }
                            // Target walks back across a row and ends one before that row's start.
                            // Adding twice the width lands on the last column of the next row. For
                            // width 4 it runs 3, 2, 1, 0, then -1 + 8 = 7.
                            target += MainCanvas.pixelData[piece] << 1;
                     }
              } else {
                     final int pixelCount = MainCanvas.pixelData[piece] * MainCanvas.maskData[piece];
                     for (int k = 0; k < pixelCount; ++k) {
                            if (MainCanvas.targetPixels[k] < 0) {
                                   if (MainCanvas.targetPixels[k] == -197380) {
                                          MainCanvas.targetPixels[k] = -197380;
                                   }
                                   MainCanvas.sourcePixels[k] = (0xFF000000 | maskChannel(k, 2097152, 16711680) | maskChannel(k, 8192, 65280) | maskChannel(k, 32, 255));
                            } else {
                                   MainCanvas.sourcePixels[k] = 0;
                            }
                     }
              }
              graphics.drawRGB(MainCanvas.sourcePixels, 0, MainCanvas.pixelData[piece], x, y, MainCanvas.pixelData[piece], MainCanvas.maskData[piece], true);
       }

       // Adds to one colour channel of a buffered pixel, saturating at the channel's mask on overflow.
       public static final int maskChannel(final int index, final int increment, final int mask) {
              final int channel = MainCanvas.targetPixels[index] + increment & mask;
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
              for (int i = MainCanvas.queueOrder[frame]; i < MainCanvas.queueOrder[frame + 1]; ++i) {
                     final short piece = MainCanvas.queueIndex[i];
                     final int left = x - MainCanvas.queueFlags[i] - MainCanvas.pixelData[piece];
                     final int top = y + MainCanvas.queueLayers[i];
                     setRegionClip(-1);
                     graphics.clipRect(left, top, MainCanvas.pixelData[piece], MainCanvas.maskData[piece]);
                     if (graphics.getClipWidth() <= 0 || graphics.getClipHeight() <= 0) {
                            continue;
                     }
                     // As in drawSpriteMasked, negative offsets are stored back as zero for all
                     // later draws of the piece.
                     if (MainCanvas.paletteOffsets[piece] < 0) {
                            MainCanvas.paletteOffsets[piece] = 0;
                     }
                     if (MainCanvas.paletteColors[piece] < 0) {
                            MainCanvas.paletteColors[piece] = 0;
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
              ++MainCanvas.queueSize;
              // Over four ticks the offset runs 1, 0, -1, 0 for queueSize % 4 of 0, 1, 2, 3.
              MainCanvas.queueStart = abs(2 - MainCanvas.queueSize % 4) - 1;
       }

       // Draws a frame's parts; when wobbling, alternate parts move up and down by the wobble offset.
       public static final void drawWobblingParts(final int frame, final int x, final int y, final boolean wobble) {
              short first = MainCanvas.queueOrder[frame];
              for (int i = first; i < MainCanvas.queueOrder[frame + 1]; ++i) {
                     final short piece = MainCanvas.queueIndex[i];
                     // Always clips to the full-screen region 0, whatever clipDepth holds.
                     setRegionClip(0);
                     final int left = x + MainCanvas.queueFlags[i];
                     int top = y + MainCanvas.queueLayers[i];
                     if (wobble) {
                            // Odd-numbered parts within the frame move down by the offset and
                            // even-numbered ones up, so neighbours move in opposite directions.
                            if ((i - first) % 2 > 0) {
                                   top += MainCanvas.queueStart;
                            } else {
                                   top -= MainCanvas.queueStart;
                            }
                     }
                     graphics.clipRect(left, top, MainCanvas.pixelData[piece], MainCanvas.maskData[piece]);
                     if (graphics.getClipHeight() <= 0 || graphics.getClipWidth() <= 0) {
                            continue;
                     }
                     MainCanvas.directGraphics.drawImage(MainCanvas.images[MainCanvas.paletteData[piece]], left - MainCanvas.paletteOffsets[piece], top - MainCanvas.paletteColors[piece], 20, MainCanvas.drawQueue[piece]);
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

       public static final void drawSettingsMenu() {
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
                     for (int c = 0; c < 11 && MainCanvas.fontWidths[start + c] != 0; ++c) {
                            ++length;
                     }
                     // Names are shown only for ranks with a positive score. Without a name, the
                     // rule line starts at x 18.
                     if (MainCanvas.highScores[rank] > 0) {
                            drawText(MainCanvas.fontWidths, start, start + length, 17, top, 0, 0);
                     }
                     toDigits(rank + 1);
                     drawText(MainCanvas.digits, MainCanvas.charStart, MainCanvas.charCount, 12, top, 2, 0);
                     toDigits(MainCanvas.highScores[rank]);
                     drawText(MainCanvas.digits, MainCanvas.charStart, MainCanvas.charCount, 151, top, 0, 0);
                     resetClip();
                     graphics.setColor(-1);
                     graphics.drawLine(18 + ((MainCanvas.highScores[rank] > 0) ? textWidth(MainCanvas.fontWidths, start, start + length) : 0), top + 13, 145, top + 13);
              }
              if (MainCanvas.bestScore >= 0) {
                     drawText(56, 3, 191, 0, 0);
                     toDigits(MainCanvas.bestScore);
                     drawText(MainCanvas.digits, MainCanvas.charStart, MainCanvas.charCount, 151, 191, 0, 0);
              }
              MainCanvas.needsRedraw = false;
       }

       public static final void drawHelpHeader() {
              wrapText(0, 159);
       }

       public static final void drawHighScores() {
              scrollText();
              // needsRedraw requests a full redraw, including the frame and the scroll-bar ends. With
              // selectionChanged alone, only the text area is redrawn, and it is cleared first because the
              // full-redraw path has not painted it.
              if (MainCanvas.needsRedraw) {
                     MainCanvas.clipDepth = 0;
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
                            drawStatLine(i);
                     }
                     if (MainCanvas.textColor > 0) {
                            graphics.setClip(165, 26, 8, 168);
                            drawBackground();
                            resetClip();
                            // The thumb travels 152 px from y 26, so offset 5 of 10 puts it at
                            // 102. The textColor check keeps the division from hitting zero.
                            drawClippedPart(498, true, 165, 26 + 152 * MainCanvas.textHeight / MainCanvas.textColor);
                     }
                     MainCanvas.selectionChanged = false;
              }
              throttle(58L);
       }

       public static final void drawStatLine(final int row) {
              final int top = 20 + row * 13;
              // Fourteen lines 13 px apart show text from textOffsets[textHeight] onward. Each
              // line ends at the next index, so textOffsets needs entries up to textHeight + 14.
              final int line = row + MainCanvas.textHeight;
              int left = 2;
              int align;
              // A line whose first byte is -3 is drawn with alignment 1 from x 81. One starting
              // with -4 starts at 2 + charWidth(-18).
              if (MainCanvas.charWidths[MainCanvas.textOffsets[line]] == -3) {
                     align = 1;
                     left += 79;
              } else {
                     align = 0;
                     if (MainCanvas.charWidths[MainCanvas.textOffsets[line]] == -4) {
                            left = 2 + charWidth(-18);
                     }
              }
              drawText(MainCanvas.charWidths, MainCanvas.textOffsets[line], MainCanvas.textOffsets[line + 1], left, top, align, 0);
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

       public static final void drawAboutScreen() {
              MainCanvas.clipDepth = 0;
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
              if (MainCanvas.charCount > 0) {
                     drawText(MainCanvas.nameChars, MainCanvas.charStart, MainCanvas.charCount, 88, 44, 1, 0);
              }
              final int caretX = 88 + textWidth(MainCanvas.nameChars, MainCanvas.charStart, MainCanvas.charCount) / 2;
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
                     // slot 11, so fontWidths needs 12 rows of 11 bytes and highScores needs 12
                     // entries.
                     for (int rank = 10; rank >= MainCanvas.newRank; --rank) {
                            for (int c = 0; c < 11; ++c) {
                                   MainCanvas.fontWidths[(rank + 1) * 11 + c] = MainCanvas.fontWidths[rank * 11 + c];
                            }
                            MainCanvas.highScores[rank + 1] = MainCanvas.highScores[rank];
                     }
                     // The name is copied from nameChars index 0 and zero-padded to 11 bytes.
                     // charCount must not exceed 11, or the copy runs into the next rank's bytes.
                     for (int c = 0; c < MainCanvas.charCount; ++c) {
                            MainCanvas.fontWidths[MainCanvas.newRank * 11 + c] = MainCanvas.nameChars[c];
                     }
                     for (int c = MainCanvas.charCount; c < 11; ++c) {
                            MainCanvas.fontWidths[MainCanvas.newRank * 11 + c] = 0;
                     }
                     // Stored as a short, so scores above 32767 wrap.
                     MainCanvas.highScores[MainCanvas.newRank] = (short)MainCanvas.stageTotalScore;
                     saveHighScores();
                     MainCanvas.nextState = 12;
                     MainCanvas.backRequested = false;
              }
              // Remembers the boxed cell so the next call can erase it.
              MainCanvas.shownColumn = MainCanvas.cursorColumn;
              MainCanvas.shownRow = MainCanvas.cursorRow;
              throttle(58L);
       }

       // Orders the sprites, plus the cursor unless enemyY is 2, for drawing and then draws them in that order.
       public static final void sortAndDrawList() {
              int size = MainCanvas.messages.size();
              byte[] drawOrder;
              if (MainCanvas.enemyY != 2) {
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
              if (MainCanvas.enemyY != 2) {
                     ++size;
              }
              // Each pass walks down from the end and swaps a pair when the lower sprite's element
              // 0 is 0 or its element 2 is larger than the upper one's. Later entries are drawn
              // over earlier ones. The cursor, stored as -1, is compared through queueEnd and
              // moves ahead of a sprite whose element 2 exceeds queueEnd. A pair whose lower
              // position equals viewY is always swapped, and one whose upper position
              // equals it never is.
              for (int j = 0; j < size; ++j) {
                     for (int k = size - 1; k > j; --k) {
                            if (drawOrder[k - 1] >= 0) {
                                   MainCanvas.tileOffsets = (short[])MainCanvas.messages.elementAt(drawOrder[k - 1]);
                            }
                            if (MainCanvas.viewY != k && (MainCanvas.viewY == k - 1 || drawOrder[k] >= 0 && drawOrder[k - 1] >= 0
                                          && (MainCanvas.tileOffsets[0] == 0 || ((short[])MainCanvas.messages.elementAt(drawOrder[k]))[2] < MainCanvas.tileOffsets[2]) || drawOrder[k] < 0 && MainCanvas.queueEnd < MainCanvas.tileOffsets[2])) {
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
                            MainCanvas.clipDepth = 0;
                            paintPlayer();
                     } else {
                            MainCanvas.clipDepth = 0;
                            drawEntity(drawOrder[l]);
                     }
              }
       }
}
