/*
 * Runs the game's full-screen canvas: it receives key releases, routes them by the bits of
 * currentStage, and loads stages on fresh background threads through one shared Runnable picked by
 * chapter. The map is a grid of shorts holding two 16x16 tile indices each: the low byte is the
 * base tile and the high byte is an overlay offset by tileOffset-1. Both are cut from
 * backgroundImage, which has eight tiles per row. redrawMap fills a 10x10 ring of tiles on a
 * 160x160 offscreen image around the camera, and updateMap then repaints only the strip entering
 * view. Almost all state is static and shared by the loader thread, the game thread and the key
 * callbacks.
 */
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public class Battlefield extends GameCanvas implements Runnable {

    private static byte loadState = 0;
    private static byte[][] dialogTexts = null;
    private static byte[][] storedTexts = null;
    public static Vector effects = new Vector();
    public static Effect activeEffect = null;
    public static Effect activeEffect2 = null;
    public static Vector pendingEffects = new Vector();
    public static int failReason = 0;
    public static short currentStage = 0;
    public static byte[] buffer;
    private final Graphics screenGraphics;
    private static Graphics backGroundGraphics = null;
    private static int animFrame3 = 0;
    private static int frameCounter = 0;
    private static int tileCounter = 0;
    /**
     * Indexed [column][row]; each value packs the base tile in bits 0-7 and a 1-based overlay
     * index in bits 8-15, where 0 means no overlay.
     */
    private static short[][] mapTiles = null;
    public static int[][] gridCells = null;
    public static short currentBank = -1;
    public static Resources[] resources;
    private static int tileSetIndex;
    public static Image backgroundImage;
    private static int tileOffset;
    private static int cameraHeight;
    private static int listScroll;
    /**
     * These hold the negated camera scroll in pixels, so -cameraX2 >> 4 is the leftmost visible
     * tile column.
     */
    public static int cameraX2 = 0;
    public static int cameraY2 = 0;
    private static Image backgroundImage2 = null;
    private static int cameraX;
    private static int cameraY;
    private static int tickD;
    private static int endCol;
    private static int endRow;
    private static int menuTop;
    private static int menuWidth;
    private static int menuHeight;
    private static int scrollStep;
    private static int scrollLimit;
    private static int lastTick;
    private static int scrollX;
    private static int scrollY;
    private static int viewWidth;
    private static int viewHeight;
    private static int mapOffset;
    private static int rowIndex;
    private static byte[] packedData;
    private static byte frameTick;
    public static int mapWidth;
    public static int mapHeight;
    /**
     * Holds the packed map value last drawn into each slot of the 10x10 ring; -1 marks a slot that
     * matches no map cell.
     */
    private static int[][] drawnTiles = null;
    /**
     * Bit 0x80 means a dialog is advancing and bits 0x0E mean a message is waiting to be
     * dismissed; 0 lets keys reach normal play.
     */
    private static byte renderFlags = 0;
    public static int eventData = 0;
    public static Unit2 player;
    private static int scrollSpeed;
    public static boolean needsRedraw = false;
    private volatile Thread gameThread = null;
    private long lastFrameTime;
    private long frameStart;
    public static long currentTime = 0L;
    private static int tickCount = 0;
    private static int idleTicks = 0;
    public static boolean inputLocked = false;
    public static int keyState = 0;
    /**
     * 0xFFFFFF is the "no key" sentinel, and processInput resets the field to it once it takes a
     * key.
     */
    public static int pendingKey = 0xFFFFFF;
    private static byte scrollFlags = 0;
    private Unit selectedUnit = null;
    private int selectedIndex = 0;
    private Unit2 targetUnit = null;
    private int cursorX = 0;
    private int cursorY = 0;
    private int cursorStep = 0;
    public static int offsetX = 0;
    public static int offsetY = 0;
    private static Resources currentResource = null;
    private static boolean paused = false;
    public static int[] intBuffer = null;
    private static boolean blocked = false;
    private static Resources nextResource = null;
    public static byte chapter = 0;
    /**
     * These values match the cases of stateRunner: 1 finishes loading, 2 starts a new game, 4
     * loads a saved game and 8 does the first load.
     */
    private static byte chapterCode = 1;
    private static byte actionMode = 2;
    private static byte menuMode = 4;
    private static byte loadModeForced = 8;
    private static byte subState = 0;

    /**
     * Each start builds a new Thread on this object, so callers must set chapter, and for chapter
     * 4 subState, before starting it. Every branch sets needsRedraw so the game thread repaints,
     * and loadingMessage is cleared after any chapter, the default included.
     */
    private static final Runnable stateRunner = new Runnable() {

        public void run() {
            needsRedraw = true;
            switch (chapter) {
                case 1:

                    // The argument is true only when Resources.images hasn't been filled yet, so a
                    // second run doesn't reload the images.
                    Battlefield.loadGameData(Resources.images == null);
                    // 0x64 is 100, meaning the load is complete.
                    loadProgress = 0x64;
                    needsRedraw = true;
                    endDialog();

                    break;
                case 2:

                	// The menu background is dropped and the collector runs before the level
                	// loads, so its memory is free for the map data.
                	if(menuBackground!=null)
                	{
                		menuBackground=null;
                		System.gc();
                	}
                    // Zeroes every element from the last index down to 0, and the loop stops once
                    // i has become -1.
                    for (int i = buffer.length - 1; i != -1; buffer[i--] = 0x00)
                        ;

                    loadLevel(currentBank, false);

                    // Units are reset before redrawMap because redrawMap centres the camera on
                    // player.posX/posY.
                    resetUnits();
                    redrawMap();
                    playMusicForScene(currentBank);
                    // Stage 0x04 sends later keys to handleMenuKey in processInput.
                    currentStage = 0x04;
                    needsRedraw = true;

                    break;
                case 0x04:

                    // Old tile references are released before the saved level is rebuilt.
                    clearMapData();

                    if(menuBackground!=null)
                	{
                		menuBackground=null;
                		System.gc();
                	}
                    loadLevel(getMode());
                    loadLevel(currentBank, true);

                    dirtyFlags = 2;

                    // Only mode 2 passes the map's attribute cells; other modes clear them by
                    // passing null.
                    if (getMode() == 2)
                        setMapCells(getMapAttributes());
                    else
                        setMapCells(null);
                    redrawMap();
                    resumeMusic();
                    currentStage = 0x04;
                    needsRedraw = true;

                    break;

                case 8:
                    Battlefield.loadGameData(false);

                    switchMusic(8, false);
                    currentStage = 0x01;

                    // The save-game screen is shown when input is awaited or at least one saved
                    // level exists; otherwise the main menu opens.
                    if (isWaitingInput() || (countLevels() > 0))
                        openSaveGame(false);
                    else
                        openMainMenu();

                    break;
                default:
                    break;
            }
            loadingMessage = "";
        }
    };

    private static Player musicPlayer = null;
    public static boolean fullRedraw = false;
    public static int currentMusic = -1;
    public static int lastMusic = -1;
    public static int volumeMax = 120;
    public static int frameRate = 60;
    public static byte currentPack = -1;
    public static Image spriteSheet = null;
    private static DataInputStream dataStream = null;
    private static byte[] dataBuffer = null;
    /**
     * Font.getFont(64, 0, 8) asks for a proportional, plain, small font, and size 16 asks for the
     * large one. fontHeight is taken from the small font.
     */
    public static Font menuFont = Font.getFont(64, 0, 8);
    public static Font largeFont = Font.getFont(64, 0, 16);
    public static int fontHeight = menuFont.getHeight();
    public static Image iconSheet = null;
    public static Image faceImage = null;
    /**
     * Seeded from the clock, so random sequences differ on every run.
     */
    public static Random random = new Random(System.currentTimeMillis());
    private static int[] fileOffsets;
    private static boolean firstLoad = true;
    private static int textScroll = 0;
    public static short dragThreshold = 5;
    private static int scrollPos = 0;
    private static int scrollPos2 = 0;
    private static short menuEntries = 0;
    public static boolean fastMode = false;
    public static boolean showHints = true;
    public static boolean showDamage = true;
    public static boolean showGrid = true;
    public static boolean autoSave = true;
    public static boolean soundEffects = true;
    public static boolean musicEnabled = true;
    public static Image menuBackground = null;
    /**
     * Element 0 holds the yes/no choice on the stage-0x40 start screen; 1 is the preselected
     * option.
     */
    public static final byte[] buttonStates = new byte[3];
    private static byte menuIndex = 0;
    private static byte menuPage = 0;
    private static int listIndex = 0;
    private static int listTop = 0;
    private static Vector messages = new Vector();
    private static int messageX = 0;
    private static int messageY = 0;
    public static byte gameState = 0;
    private static boolean timerRunning = false;
    private static long[] timers = null;
    private static int timerIndex = 0;
    public static long playTime = 0L;
    private static int creditsOffset = 0;

    private static  String[]      credits = new String[]{ "",
        "",
        "",
        "",
        "Moonlit Studio",
        "Vampires Dawn",
        "Deceit of Heretics",
        "",
        "Version 1.19",
        "",
        "",
        "",
        "Programming:",
        "Peter Lange",
        "",
        "Design:",
        "Jonas Brandt",
        "",
        "Graphic:",
        "Marco Rossi",
        "Felix Wagner",
        "Stefan Hoffmann",
        "Nightowl",
        "",
        "Music:",
        "Ralf Schulz",
        "",
        "Testers:",
        "Simon Krause",
        "Daniel Vogel",
        "",
        "More helper:",
        "Anna Keller",
        "",
        "Homepage:",
        "www.studio.example"
    };

    private static byte[] dialogData = null;
    private static short textColor = 0;
    private static short dialogHeader2 = 1;
    private static short textColor2 = 0;
    private static String[] equipLabels = {"< Chest >", "< Weapon >"};
    private static int equipIndex = 0;
    public static byte loadProgress = 0;
    public static String loadingMessage = "";
    public static boolean fadeIn = true;
    public static byte dialogType = 0;
    private static boolean pageBreak = false;
    private static boolean dialogActive = false;
    private static boolean dialogDone = false;
    private static boolean dialogLoaded = false;
    private static int dialogHeader = 0;
    private static int lineIndex = 0;
    private static int textCount = 0;
    private static StringBuffer textBuffer = new StringBuffer();
    private static int textPos = 0;
    private static int textEnd = 0;
    private static boolean needsMove = false;
    private static boolean dirty = true;
    private static Panel activePanel = null;
    private static Popup activePopup = null;
    private static Panel[] panels = null;
    private static short panelX = 0;
    private static short panelY = 0;
    private static int panelWidth = 0;
    private static short panelHeight = 0;
    private static byte panelMode = 0;
    private static Unit2 actingUnit = null;
    private static int anchorX;
    private static int anchorY;
    public static short currentPart = 0;
    public static byte[] eventFlags = null;
    public static byte moveDirection = 0;
    public static int playerX = 0;
    public static int playerY = 0;
    public static int lastX = 0;
    public static int lastY = 0;
    private static int selectionIndex = 0;
    public static Unit[] units = null;
    private static Unit activeUnit = null;
    public static short dirtyFlags = 2;
    private static boolean[][] reachable = null;
    private static Unit2 focusUnit = null;
    private static Vector openList = null;
    private static Vector closedList = null;
    private static Script currentScript = null;
    private static Script nextScript = null;
    public static int speedFactor = 1;
    private static byte[][] mapCells = null;
    private static boolean[][] visited = null;
    private static boolean pathFound = false;
    private static byte[] nameChars = null;
    private static byte nameLength = 0;
    private static StringBuffer[] lineBuffers = null;
    private static short[] lineWidths = null;
    private static int maxLineWidth = 42;

    /**
     * A glyph's position in this array is its index, so reordering the entries changes which
     * character every index produces.
     */
    private static final String glyphSet[] = new String[]{"A","B","C","D","E","F","G","H",
            "I","J","K","L","M","N","O","P",
            "Q","R","S","T","U","V","W","X",
            "Y","Z","Ä","Ü","Ö","a","b","c",
            "d","e","f","g","h","i","j","k",
            "l","m","n","o","p","q","r","s",
            "t","u","v","w","x","y","z","ä",
            "ü","ö","ß","0","1","2","3","4",
            "5","6","7","8","9",",",".","!",
            "?",":","\"","(",")","-","+","/",
            "%","`","´","'"};

    private static int glyphIndex = 0;

    final private static int palette[] = new int[]{16777215,
        15378140,
        16368709,
        12238050,
        8243312,
        9758563,
        0};

    private static int colorIndex = 0;
    private static int fadeLevel = 0;
    private static int fadeStep = 0;
    private static int shakeX = 0;
    private static int shakeY = 0;
    private static int shakeTime = 0;
    private static byte[] saveData = null;
    private static boolean saving = false;
    public static boolean gameOver = false;
    private static short turnCount = 0;
    private static int turnTimer = 0;
    private static boolean turnEnded = false;
    private static int enemyIndex = 0;
    private static short enemyCount = 0;
    private static int lastKey;


    /**
     * Images and options must load first, because the branch depends on frameRate read from the
     * options. A positive value shows the two-choice screen (stage 64, 0x40) before loading;
     * otherwise loading starts at once.
     */
    public void init() {

        loadUiImages();

        loadTitleImage();

        loadOptions();

        if (frameRate > 0) {
            buttonStates[0] = 1;
            currentStage = 64;
            needsRedraw = true;
        } else
            startStateThread();

    }

    /**
     * Stage 8 makes processInput discard every key while the loader thread runs chapter 1.
     */
    private void startStateThread() {
        fadeIn = true;
        loadProgress = 0;
        currentStage = 8;
        chapter = chapterCode;
        new Thread(stateRunner).start();
    }

    private static void returnToMenu2() {
        openMainMenu();
        switchMusic(8, false);
        currentStage = 0x01;
        needsRedraw = true;
    }

    /**
     * Only the loading of the level runs on the new thread. The skill points, the roster's first
     * unit's experience and the time reset run on the caller's thread right after start, while the
     * loader may still be working.
     */
    public static void startNewGame() {
        loadProgress = 0;
        currentStage = 8;
        fadeIn = false;
        stopMusic();

        chapter = actionMode;

        new Thread(stateRunner).start();

        Unit2.addSkillPoints(10, 3);
        Unit2.unitRoster[0].gainExp(500, false);

        currentTime = 0;
    }

    /**
     * The slot number travels to the loader thread through subState, and the loader runs chapter
     * 4.
     */
    public static void loadGame(int slot) {
        loadProgress = 0;
        currentStage = 8;
        stopMusic();
        chapter = menuMode;
        subState = (byte) slot;
        fadeIn = false;
        new Thread(stateRunner).start();
    }

    /**
     * The references are nulled before System.gc() so the collector can reclaim the old map.
     */
    public static void clearMapData() {

        gridCells = null;
        Resources.clearTileRefs();
        mapTiles = null;
        packedData = null;
        System.gc();
    }

    /**
     * The screen Graphics is fetched once and reused by drawTilesAt; setting its font here means
     * text drawn with it uses the small menu font unless changed.
     */
    public Battlefield() {
        super(false);
        setFullScreenMode(true);
        this.screenGraphics = getGraphics();
        screenGraphics.setFont(menuFont);
    }

    public synchronized void startThread() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Only clears the reference, which is volatile so other threads see the change; the thread is
     * not interrupted.
     */
    public synchronized void stopThread() {
        gameThread = null;
    }



    /**
     * Normal play receives the key only when no flags, no dialog and no pause are active, and keys
     * are ignored while the player follows a route. With bit 0x80 set, fire (8) advances the
     * dialog and the bit stays set while advanceDialog returns true. Otherwise fire dismisses a
     * pending message: masking with 0xF1 clears bits 1-3 and eventData resets.
     */
    private void handleMenuKey(int paramInt) {
        if ((renderFlags == 0x00) && (dialogTexts == null&&!paused)) {
            if (player.hasRoute)
                return;
            handleKey(paramInt);
        } else if ((renderFlags & 0x80) != 0) {
            if (paramInt == 0x08)
                renderFlags = (byte) ((advanceDialog()) ? renderFlags | 0x80
                        : renderFlags & 0x7F);
        } else if (((renderFlags & 0x0E) != 0) && (paramInt == 0x08)) {
            eventData = 0x00;
            renderFlags = (byte) (renderFlags & 0xF1);
            needsRedraw = true;
        }
    }

    /**
     * Handles at most one key per call. The order of the checks sets the priority: the stage-0x40
     * start screen, then a pending failure message, then stage bits 0x04, 0x02 and 0x01.
     */
    private final void processInput() {
        if (pendingKey == 0xFFFFFF)
            return;
        int key = pendingKey;
        // The sentinel is restored before the checks below, so a key that arrives during loading,
        // an effect or a text display is dropped, not kept for later.
        pendingKey = 0xFFFFFF;

        if ((currentStage & 0x08) != 0)
            return;
        // Keys are ignored while any effect is queued or playing, or while a unit shows text.
        if ((effects.isEmpty()) && (activeEffect2 == null) && (!Unit.isShowingText)) {
            if ((currentStage & 0x40) != 0) {
                switch (getGameAction(key)) {
                    case 2:
                        buttonStates[0] = 0;
                        needsRedraw = true;
                        break;
                    case 5:
                        buttonStates[0] = 1;
                        needsRedraw = true;
                        break;
                    case 8:
                        // Confirming with option 1 sets the volume to 0 and saves that choice
                        // before loading begins; option 0 loads with the volume unchanged.
                        if (buttonStates[0] == 1) {
                            buttonStates[0] = 0;
                            setVolume(0);
                            saveOptions();
                        }
                        startStateThread();
                        break;
                    default:
                        break;
                }
            } else if (failReason != 0) {
                failReason = 0;
                needsRedraw = true;
            } else if ((currentStage & 0x04) != 0)
                handleMenuKey(getGameAction(key));
            else if ((currentStage & 0x02) != 0)
                handleKeyAction(getGameAction(key));
            else if ((currentStage & 0x01) != 0)
                handleSelectAction(getGameAction(key));
        }
    }

    /**
     * Only the latest release is kept; a key not yet processed is overwritten by the next one.
     */
    public synchronized void keyReleased(int keyCode) {
        pendingKey = keyCode;
    }

    /**
     * Width comes from the outer array and height from column 0, so tiles must have at least one
     * column and all columns the same length.
     */
    public static void setMapData(byte[] tileFlags, int tileOffset, short[][] tiles) {
        mapWidth = tiles.length;
        mapHeight = tiles[0].length;
        Battlefield.tileOffset = tileOffset;
        packedData = tileFlags;
        mapTiles = tiles;
    }



    /**
     * Draws the tiles covering a view of the given pixel size straight to the screen, starting at
     * world pixel (pPosX, pPosY). The tile index is the position >> 4 and the sub-tile offset is
     * position & 0x0F. For example, pPosX = 37 with a width of 176 gives tile 2, offset 5, and
     * ((175 + 5) >> 4) + 1 = 12 columns.
     */
    private  void drawTilesAt(final int pPosX, final int pPosY,
                              final int pView_Width_Real,   final int pView_Height_Real) {

        menuHeight = pPosX;
        scrollStep = pPosY;

        scrollLimit = pPosX & 0x0F;
        lastTick  = pPosY & 0x0F;

        final int lBrushXTile  = pPosX >> 4;
        final int lBrushYTile  = pPosY >> 4;


        scrollX = ((pView_Width_Real - 1 + scrollLimit) >> 4) + 1;
        scrollY = ((pView_Height_Real - 1 + lastTick) >> 4) + 1;


        mapOffset = 0;

        while (mapOffset < scrollX) {
            int lSrcW = 16;

            // The first column shows only the right part of its tile: with offset 5, the source
            // starts 5 pixels in and is 11 pixels wide.
            if (mapOffset == 0) {
                lSrcW = 16 - scrollLimit;
                viewWidth = scrollLimit;
            } else if ((mapOffset == (scrollX - 1)) && (scrollLimit != 0)) {
                lSrcW = scrollLimit;
                viewWidth = 0;
                menuHeight = (((lBrushXTile + mapOffset) << 4));
            } else {
                viewWidth = 0;
                menuHeight = (((lBrushXTile + mapOffset) << 4));
            }

            rowIndex = 0;

            while (rowIndex < scrollY) {

                // Rows with a negative tile index lie above the map and are skipped.
                if ((lBrushYTile + rowIndex) >= 0) {
                    int lSrcH = 16;
                    if (rowIndex == 0) {
                        lSrcH = 16 - lastTick;
                        viewHeight = lastTick;
                        scrollStep = ((lBrushYTile << 4) + lastTick);
                    } else if ((rowIndex == (scrollY - 1)) && (lastTick != 0)) {
                        lSrcH = lastTick;
                        viewHeight = 0;
                        scrollStep = (((lBrushYTile + rowIndex) << 4));
                    } else {
                        viewHeight = 0;
                        scrollStep = (((lBrushYTile + rowIndex) << 4));
                    }

                    cameraHeight = mapTiles[lBrushXTile + mapOffset][lBrushYTile + rowIndex] & 0xFF;
                    listScroll = (mapTiles[lBrushXTile + mapOffset][lBrushYTile + rowIndex] >> 8) & 0xFF;

                    // Bit 0 of a tile's packedData entry decides whether its base tile is drawn in
                    // this pass.
                    if ((packedData[cameraHeight] & 0x01) != 0) {
                        // Tile index n sits at column n & 7 and row n >> 3 of the 8-wide sheet;
                        // tile 19, for example, starts at (48, 32).
                        drawRegion(screenGraphics, backgroundImage,
                                (((cameraHeight & 0x07) << 4) + viewWidth),
                                (((cameraHeight >> 3) << 4) + viewHeight),
                                lSrcW, lSrcH, 0x0, menuHeight, scrollStep,
                                Graphics.LEFT | Graphics.TOP);
                    }

                    // The overlay byte is 1-based, so index k maps to tile k + tileOffset - 1, and
                    // 0 means there is no overlay.
                    if ((listScroll > 0)
                            && ((packedData[listScroll + tileOffset - 1] & 0x01) != 0)) {
                        listScroll += tileOffset - 1;

                        drawRegion(screenGraphics, backgroundImage,
                                (((listScroll & 0x07) << 4) + viewWidth),
                                (((listScroll >> 3) << 4) + viewHeight),
                                lSrcW, lSrcH, 0x0, menuHeight, scrollStep,
                                Graphics.LEFT | Graphics.TOP);

                    }
                }
                ++rowIndex;
            }
            ++mapOffset;
        }
    }

    // draws a sub-region of the image by clipping to the destination rectangle
    public static void drawRegion(Graphics g, Image img, int x_src, int y_src,
                                  int width, int height, int transform, int x_dest, int y_dest, int anchor) {

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth  = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        // The anchor shifts the destination to its top-left corner; with HCENTER, a 16-pixel width
        // and x_dest 100, the drawing starts at 92.
        if ((anchor & Graphics.VCENTER) != 0) {
            y_dest -= height >> 1;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x_dest -= width >> 1;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            x_dest -= width;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y_dest -= height;
        }

        // clipRect intersects with the caller's clip, so nothing is drawn outside the old clip.
        // The whole image is then positioned so that the source point lands on the destination.
        g.clipRect(x_dest, y_dest, width, height);
        g.drawImage(img, x_dest - x_src, y_dest - y_src, Graphics.LEFT | Graphics.TOP);
        // The clip is restored so later draws on the same Graphics aren't confined to this tile.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    // background tiles are cached in a 10x10 ring buffer on a 160x160 image
    public static void redrawMap() {

        // The offscreen image is created once and reused on every full redraw.
        if(backgroundImage2==null)
            backgroundImage2 = Image.createImage(160, 160);
        backGroundGraphics = backgroundImage2.getGraphics();

        if (drawnTiles == null)
            drawnTiles = new int[10][10];

        // All slots are marked stale first, so slots for cells outside the map stay at -1 and
        // won't match any map value in updateMap.
        for (int i = 0; i < 10; i++)
            for (int j = 0; j < 10; j++) {
                drawnTiles[i][j] = -1;
            }

        // The camera follows the player unless the game is paused or a bit of mask 0x5D8E is set
        // with no dialog; then it follows playerX with playerY raised by 16.
        if (!paused && ((dialogTexts != null) || ((dirtyFlags & 0x5D8E) == 0)))
            centerCamera(player.posX, player.posY);
        else
            centerCamera(playerX, playerY - 16);

        int lBrushXTile  = -cameraX2 >> 4;
        int lBrushYTile  = -cameraY2 >> 4;

        // A negative tile index is clamped to 0, so drawing never starts before the map's first
        // row or column.
        int startX = (lBrushXTile < 0) ? 0 : lBrushXTile;
        int startY = (lBrushYTile < 0) ? 0 : lBrushYTile;

        // A tile's ring slot is its index mod 10, so tile 23 goes to slot 3. updateMap uses the
        // same mapping, so later strips land in the slots this pass filled.
        cameraY = startY % 10;

        int lastCol = startX + 10;
        int lastRow = startY + 10;

        int startCol = startX % 10;

        // The 10-tile window is cut off at the map edge, so small maps leave some slots unfilled.
        lastRow = (lastRow < mapHeight) ? lastRow : mapHeight;
        lastCol = (lastCol < mapWidth) ? lastCol : mapWidth;

        for (int row = startY; row < lastRow; ++row) {
            cameraX = startCol;

            for (int col = startX; col < lastCol; ++col) {

                final int currentTile = (mapTiles[col][row]) & 0xFF;
                final int scrollTile = ((mapTiles[col][row]) >> 8) & 0xFF;

                drawnTiles[cameraX][cameraY] = mapTiles[col][row];
                drawRegion(backGroundGraphics, backgroundImage,
                        ((currentTile & 0x07) << 4),
                        ((currentTile >> 3) << 4), 16, 16,
                        0x0, cameraX << 4,
                        cameraY << 4, Graphics.LEFT|Graphics.TOP);

                if (scrollTile > 0) {
                    // The overlay is drawn when its own flag bit is set, or when the base tile's
                    // bit is clear.
                    if (((packedData[scrollTile + tileOffset - 1] & 0x01) == 0x01)
                            || ((packedData[currentTile] & 0x01) != 0x01)) {
                        drawRegion(
                                backGroundGraphics,
                                backgroundImage,
                                (((scrollTile + tileOffset - 1) & 0x07) << 4),
                                (((scrollTile + tileOffset - 1) >> 3) << 4),
                                16, 16, 0x0,
                                cameraX << 4,
                                cameraY << 4, Graphics.LEFT|Graphics.TOP);
                    }
                }

                ++cameraX;

                // The slot column wraps from 9 back to 0, so columns past the ring's width reuse
                // the slots on the left.
                if (cameraX == 10)
                    cameraX = 0;
            }

            ++cameraY;

            if (cameraY == 10)
                cameraY = 0;

        }

        needsRedraw = true;
    }

    /**
     * Refreshes only the strip of the ring that scrolling has brought into view, using the same
     * camera rule as redrawMap but with mask 0x5402. The scroll direction comes from the player's
     * directionMask or from moveDirection.
     */
    public static void updateMap() {

        if (!paused && ((dialogTexts != null) || ((dirtyFlags & 0x5402) == 0))) {
            centerCamera(player.posX, player.posY);
            scrollFlags = player.directionMask;
        } else {
            centerCamera(playerX, playerY - 16);
            scrollFlags = moveDirection;
        }

        // Bits 0x05 mean horizontal movement, so one column of ten rows is refreshed; otherwise
        // one row of ten columns.
        if ((scrollFlags & 0x05) != 0) {
            menuWidth = -cameraY2 >> 4;

            if ((scrollFlags & 0x01) != 0) {
                // Bit 0x01 refreshes a column at the far side of the view. With -cameraX2 = 48 the
                // leftmost tile is 3, so column 12 (slot 2) is redrawn, or column 11 when
                // needsMove is set and dirty is clear. Without that bit, the column just left of
                // the view is redrawn.
                menuTop = (-cameraX2 >> 4) + 10 - ((dirty || (!needsMove)) ? 1 : 2);
            } else {
                menuTop = (-cameraX2 >> 4) - 1;
            }

            // Negative indices are clamped so the ring slot (index mod 10) and the map lookup
            // never go below 0.
            menuTop = (menuTop < 0) ? 0 : menuTop;
            menuWidth = (menuWidth < 0) ? 0 : menuWidth;

            tickD = menuTop % 10;
            cameraY = menuWidth % 10;

            endCol  = menuTop + 1;
            endRow = menuWidth + 10;
        } else {
            menuTop = -cameraX2 >> 4;

            if ((scrollFlags & 0x02) != 0) {
                // Bit 0x02 refreshes the last visible row; otherwise the first one.
                menuWidth = (-cameraY2 >> 4) + 10 - 1;
            } else {
                menuWidth = -cameraY2 >> 4;
            }

            menuTop = (menuTop < 0) ? 0 : menuTop;
            menuWidth = (menuWidth < 0) ? 0 : menuWidth;

            tickD = menuTop % 10;
            cameraY = menuWidth % 10;

            endCol  = menuTop + 10;
            endRow = menuWidth + 1;
        }

        // The strip is cut off at the map edge so mapTiles is never read past its bounds.
        endRow = (endRow > mapHeight) ? mapHeight : endRow;
        endCol  = (endCol > mapWidth) ? mapWidth :endCol;

        // The loop counters here are static fields shared with drawTilesAt and redrawMap, not
        // locals.
        for (frameCounter = menuWidth; frameCounter < endRow; ++frameCounter) {
            for (cameraX = tickD, animFrame3 = menuTop; animFrame3 < endCol; ++animFrame3) {

                // A slot is redrawn only when its cached value differs from the map cell, so cells
                // already shown cost nothing.
                if (drawnTiles[cameraX][cameraY] != mapTiles[animFrame3][frameCounter]) {
                    drawnTiles[cameraX][cameraY] = mapTiles[animFrame3][frameCounter];
                    cameraHeight = mapTiles[animFrame3][frameCounter] & 0xFF;
                    listScroll = (mapTiles[animFrame3][frameCounter] >> 8) & 0xFF;

                    drawRegion(backGroundGraphics, backgroundImage,
                            ((cameraHeight & 0x07) << 4),
                            ((cameraHeight >> 3) << 4), 16, 16,
                            0x0, cameraX << 4,
                            cameraY << 4, Graphics.LEFT|Graphics.TOP);

                    if (listScroll > 0) {
                        // Converts the 1-based overlay byte into a tile index on the sheet, just
                        // as redrawMap does.
                        listScroll += tileOffset;
                        listScroll--;
                        if (((packedData[listScroll] & 0x01) == 0x01)
                                || ((packedData[cameraHeight] & 0x01) != 0x01)) {
                            drawRegion(
                                    backGroundGraphics,
                                    backgroundImage,
                                    ((listScroll & 0x07) << 4),
                                    ((listScroll >> 3) << 4),
                                    16, 16, 0x0, cameraX << 4,
                                    cameraY << 4, Graphics.LEFT|Graphics.TOP);
                        }

                    }
                }

                ++cameraX;

                // The slot column wraps modulo 10, matching the slot mapping used by redrawMap.
                if (cameraX == 10)
                    cameraX = 0;
            }


            ++cameraY;

            if (cameraY == 10)
                cameraY = 0;

        }

        // Only the cached image changes here; needsRedraw asks the game thread to repaint the
        // screen.
        needsRedraw = true;
    }
}
