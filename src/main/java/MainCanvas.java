import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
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
    public static int clipDepth;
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
        hasSavedGame = recordExists("SaG");
        repaintNow();
        images = new Image[12];
        loadImages(0);
        loadImages(1);
        loadSprites();
        repaintNow();
        loadTexts();
        repaintNow();
        DataInputStream stream = openResource("data");
        int[] offsets = null;
        try {
            offsets = readOffsets(stream);
        } catch (Exception e) {}
        repaintNow();
        // The data sections are read in order from one stream. mapData takes what follows, sized
        // by the gap between offsets 4 and 5.
        readSpriteTable(stream, offsets);
        repaintNow();
        readTables(stream);
        repaintNow();
        mapData = new byte[offsets[5] - offsets[4]];
        try {
            stream.read(mapData);
            stream.close();
        } catch (Exception e) {}
        repaintNow();
        Sound.init();
        repaintNow();
        Sound.pending = 0;
        Sound.play();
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
            // Leaving help drops the background. State 10 rebuilds it with createBackground before
            // resuming.
            if (state == 14) {
                backgroundImage = null;
            }
            needsRedraw = true;
            state = nextState;
            nextState = 0;
        }
        try {
            beginFrame();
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
                            createBackground();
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
                    drawGameMenu();
                    break;
                case 12:
                    drawScoreScreen();
                    break;
                case 13:
                    if (stateChanged) {
                        menuItem = 0;
                        shownMenuItem = menuItem;
                    }
                    drawOptions();
                    break;
                case 14:
                    if (stateChanged) {
                        initHelp();
                    }
                    drawHelp();
                    break;
                case 15:
                    drawAbout();
                    break;
                case 16:
                    drawExitConfirm();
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
                    startClassicGame();
                    nextState = 20;
                    setPhase(14);
                    break;
                case 20:
                    if (arcadeMode) {
                        gameTick();
                        break;
                    }
                    updateWorld();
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
                Sound.stop();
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
                        Sound.soundOn = !Sound.soundOn;
                    } else {
                        Sound.vibrationOn = !Sound.vibrationOn;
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
                    ((MIDlet) GameMIDlet.instance).notifyDestroyed();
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
                worldKeyPressed(action);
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
                    worldKeyReleased(action);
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
            int[] offsets = readOffsets(stream);
            switch (index) {
                case 0:
                    splashImage = readImage(stream, offsets[0], offsets[1]);
                    break;
                case 1:
                    {
                        // readOffsets leaves the stream at the first section, so later images are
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
            updatePhase();
            return;
        }
        handleGameKey();
        // Cleared every frame, so only a sound requested by this frame's update plays after
        // drawing.
        Sound.pending = -1;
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
        if (Sound.pending >= 0) {
            Sound.play();
        }
        sleepFrame(59L);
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
                // gameTick runs updatePhase instead of play until phase returns to 0.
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
                        saveBestScore();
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
            resetRound();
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
                            Sound.pending = 10;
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
                            Sound.pending = 9;
                            // Returning here leaves the later slots unadvanced for this tick.
                            return;
                        }
                    } else if (spawn) {
                        // At most one item spawns per tick, into the first free slot. If every
                        // slot is taken, that spawn is lost.
                        items[slot] = (byte) randomRange(0, 3);
                        items[slot + 1] = 0;
                        spawn = false;
                    }
                }
            }
        }
    }

    public static final void drawGame() {
        prepareDraw();
        graphics.drawImage(backgroundImage, 0, 0, 0);
        // One icon per miss, with x from layout[18] onward and y from layout[17].
        for (int miss = 1; miss <= misses; miss++) {
            drawFrame(293, true, layout[17 + miss], layout[17]);
        }
        toDigits(score);
        // Digits are left-aligned from layout[21], 7 pixels apart, so 305 fills three places.
        for (int pos = charStart; pos < 5; pos++) {
            drawFrame(434 + digits[pos], true, layout[21] + (pos - charStart) * 7, layout[22]);
        }
        if (missActive) {
            int x = layout[24];
            if (missRight) {
                x = 175 - x;
            }
            drawSprite(381, missRight, x, layout[23], false);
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
                drawSprite(382 + (missFrame >> 1 & 1), missRight, flyX, layout[23], false);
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
                    drawSprite(275 + items[slot + 1] % 2, items[slot] <= 1, x, y, false);
                }
            }
        }
        int sprite = 472;
        // Positions 0 and 3 use the next sprite. Positions 2 and 3 are drawn flipped and take x
        // from layout[1].
        if (playerPosition == 0 || playerPosition == 3) {
            sprite++;
        }
        drawSprite(sprite, playerPosition >= 2, layout[0 + (playerPosition >> 1)], 100 + layout[2], false);
        // Shown steadily during play, hidden during a miss, and blinking half of each second while
        // paused.
        if (!paused && !missActive || paused && System.currentTimeMillis() % 1000L >= 500L) {
            drawFrame(427, true, 163, 203);
        }
    }
}
