/*
 * Runs the game's full-screen canvas: it receives key releases, routes them by the bits of
 * currentStage, and loads stages on fresh background threads through one shared Runnable picked by
 * loaderTask. The map is a grid of shorts holding two 16x16 tile indices each: the low byte is the
 * base tile and the high byte is an overlay offset by tileOffset-1. Both are cut from
 * backgroundImage, which has eight tiles per row. redrawMap fills a 10x10 ring of tiles on a
 * 160x160 offscreen image around the camera, and updateMap then repaints only the strip entering
 * view. Almost all state is static and shared by the loader thread, the game thread and the key
 * callbacks.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Battlefield extends GameCanvas implements Runnable {

    /**
     * Index of the script command runScript runs next; set back to 0 when a script ends or a bank
     * change abandons it, and overwritten by the jump commands.
     */
    private static byte scriptStep = 0;
    /**
     * A script that runScript compares by reference and sets to null once it has run to its end,
     * so it is not run again.
     */
    private static byte[][] activeScript = null;
    private static byte[][] storedTexts = null;
    /**
     * Effects advanced and drawn only when projectile is null; a non-empty list also makes
     * stage 4 skip updateState().
     */
    public static Vector effects = new Vector();
    public static Animation projectile = null;
    public static Vector pendingEffects = new Vector();
    /**
     * Any nonzero value makes run() draw only drawMessageBox() instead of the stage screens.
     */
    public static int failReason = 0;
    /**
     * Bit 0 makes openSaveGame force selectedRows[0] to 1; key 7 on the in-game menu sets the
     * value to 4.
     */
    public static short currentStage = 0;
    /**
     * One bit per entry: loadGameData sizes it from the 16-bit count in header bytes 5 and 6.
     */
    public static byte[] storyFlags;
    private final Graphics screenGraphics;
    private static Graphics ringGraphics = null;
    private static int tileCol = 0;
    private static int tileRow = 0;
    private static int tileCounter = 0;
    /**
     * Indexed [column][row]; each value packs the base tile in bits 0-7 and a 1-based overlay
     * index in bits 8-15, where 0 means no overlay.
     */
    private static short[][] mapTiles = null;
    /**
     * Packed per cell, indexed [column][row]: bits 16-23 hold a bottom-layer mapObjects index plus
     * one, bits 8-15 a top-layer one, bits 0-7 a middle-layer one; zero means no object.
     */
    public static int[][] gridCells = null;
    /**
     * Set from byte 0 of game.dat.
     */
    public static short currentBank = -1;
    private static int tileSetIndex;
    public static Image backgroundImage;
    private static int tileOffset;
    private static int baseTile;
    private static int overlayTile;
    /**
     * These hold the negated camera scroll in pixels, so -scrollX >> 4 is the leftmost visible
     * tile column.
     */
    public static int scrollX = 0;
    public static int scrollY = 0;
    /**
     * Created once, on the first renderPanel call, and reused after that. It is 160x160 but panels
     * fill only the top-left 128x128.
     */
    private static Image offscreenImage = null;
    private static int ringX;
    private static int ringY;
    private static int ringStartX;
    private static int endCol;
    private static int endRow;
    private static int beginCol;
    private static int beginRow;
    private static int tileDrawX;
    private static int tileDrawY;
    private static int subTileX;
    private static int subTileY;
    private static int colCount;
    private static int rowCount;
    private static int srcOffsetX;
    private static int srcOffsetY;
    private static int colIndex;
    private static int rowIndex;
    /**
     * Per-tile passage flags: bit 0 set opens a tile on every side, otherwise bit number direction
     * tells whether that side can be passed.
     */
    private static byte[] tilePassage;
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
    /**
     * Result payload read by drawResultScreen(); bit 23 picks the heading and the low bits carry
     * the amount or item.
     */
    public static int eventData = 0;
    /**
     * player is the unit that range circles and moveRange are centred on; needsRedraw is set by
     * drawHud while it draws the tutorial dialog.
     */
    public static Hero player;
    /**
     * Set after every state change in this class so the next frame is drawn again.
     */
    public static boolean needsRedraw = false;
    private volatile Thread gameThread = null;
    private long lastFrameTime;
    private long frameStart;
    public static long currentTime = 0L;
    private static int idleTicks = 0;
    public static boolean inputLocked = false;
    public static int keyState = 0;
    /**
     * 0xFFFFFF is the "no key" sentinel, and processInput resets the field to it once it takes a
     * key.
     */
    public static int pendingKey = 0xFFFFFF;
    private static byte scrollDirection = 0;
    private Monster selectedUnit = null;
    private Hero targetUnit = null;
    private int cursorX = 0;
    private int cursorY = 0;
    public static int offsetX = 0;
    public static int offsetY = 0;
    private static MapObject currentResource = null;
    public static int[] intBuffer = null;
    private static boolean blocked = false;
    private static MapObject nextResource = null;
    public static byte loaderTask = 0;
    /**
     * These values match the cases of stateRunner: 1 finishes loading, 2 starts a new game, 4
     * loads a saved game and 8 does the first load.
     */
    private static byte taskStartup = 1;
    private static byte taskNewGame = 2;
    private static byte taskLoadGame = 4;
    private static byte taskRestart = 8;
    /**
     * Returned unchanged by getLoadSlot.
     */
    private static byte loadSlot = 0;

    /**
     * Each start builds a new Thread on this object, so callers must set loaderTask, and for task
     * 4 loadSlot, before starting it. Every branch sets needsRedraw so the game thread repaints,
     * and loadingMessage is cleared after any task, the default included.
     */
    private static final Runnable stateRunner = new Runnable() {

        public void run() {
            needsRedraw = true;
            switch (loaderTask) {
                case 1:

                    // The argument is true only when MapObject.images hasn't been filled yet, so a
                    // second run doesn't reload the images.
                    Battlefield.loadGameData(MapObject.images == null);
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
                    for (int i = storyFlags.length - 1; i != -1; storyFlags[i--] = 0x00)
                        ;

                    loadLevel(currentBank, false);

                    // Units are reset before redrawMap because redrawMap centres the camera on
                    // player.posX/posY.
                    resetUnits();
                    redrawMap();
                    playMusicForMap(currentBank);
                    // Stage 0x04 sends later keys to handleMapKey in processInput.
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
                    readSave(getLoadSlot());
                    loadLevel(currentBank, true);

                    battleState = 2;

                    // Only slot 2 passes the after-battle script; other slots clear the active script by
                    // passing null.
                    if (getLoadSlot() == 2)
                        setActiveScript(getAfterBattleScript());
                    else
                        setActiveScript(null);
                    redrawMap();
                    restartMusic();
                    currentStage = 0x04;
                    needsRedraw = true;

                    break;

                case 8:
                    Battlefield.loadGameData(false);

                    playMusic(8, false);
                    currentStage = 0x01;

                    // The save-game screen is shown when the auto save or at least one saved
                    // level exists; otherwise the main menu opens.
                    if (hasAutoSave() || (countLevels() > 0))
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

    /**
     * The only player in use; null whenever no music is playing.
     */
    private static Player musicPlayer = null;
    public static boolean muted = false;
    /**
     * -1 when nothing plays; while muted it still holds the requested track, so unmuting can
     * resume it.
     */
    public static int currentTrack = -1;
    public static int lastTrack = -1;
    public static int maxVolume = 120;
    public static int volume = 60;
    public static byte currentPack = -1;
    public static Image spriteSheet = null;
    private static DataInputStream dataStream = null;
    /**
     * Holds whichever resource was loaded last. Every reader indexes into it, so it must hold
     * game.dat while they run.
     */
    private static byte[] dataBuffer = null;
    /**
     * Font.getFont(64, 0, 8) asks for a proportional, plain, small font, and size 16 asks for the
     * large one. fontHeight is taken from the small font.
     */
    public static Font menuFont = Font.getFont(64, 0, 8);
    public static Font largeFont = Font.getFont(64, 0, 16);
    /** Font height. */
    public static int fontHeight = menuFont.getHeight();
    /** Icon sheet image. */
    public static Image iconSheet = null;
    /** Portrait sheet image. */
    public static Image faceImage = null;
    /**
     * Seeded from the clock, so random sequences differ on every run.
     */
    public static Random random = new Random(System.currentTimeMillis());
    /**
     * Absolute byte offsets of the packed files inside /bin.dat; null until loadFileTable reads
     * them.
     */
    private static int[] fileOffsets;
    /**
     * loadGameData always sets this to true.
     */
    private static boolean firstLoad = true;
    private static int textScroll = 0;
    /**
     * Minimum tick gap between accepted key presses in the candidate and list modes, compared with
     * the absolute value of currentTime - lastInputTime.
     */
    public static short keyRepeatDelay = 5;
    private static int scrollPos = 0;
    private static int scrollPos2 = 0;
    private static short menuEntries = 0;
    public static boolean fastMode = false;
    public static boolean showHints = true;
    public static boolean showDamage = true;
    public static boolean showGrid = true;
    public static boolean autoSave = true;
    public static boolean soundEffects = true;
    /**
     * helpDialogs gates every intro dialog of the in-game menu, and each of the next four flags
     * lets its own dialog show only until it has been read once.
     */
    public static boolean helpDialogs = true;
    public static Image menuBackground = null;
    /**
     * Element 0 holds the yes/no choice on the stage-0x40 start screen; 1 is the preselected
     * option.
     */
    public static final byte[] selectedRows = new byte[3];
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

    /** The loaded text data. */
    private static byte[] dialogData = null;
    private static short textColor = 0;
    private static short dialogHeader2 = 1;
    private static short textColor2 = 0;
    private static String[] equipLabels = {"< Chest >", "< Weapon >"};
    private static int equipIndex = 0;
    public static byte loadProgress = 0;
    public static String loadingMessage = "";
    public static boolean fadeIn = true;
    /**
     * 0 means no dialog; 1 and 2 draw the Cancel/End box with the highlight on Cancel or on End,
     * and Fire on 2 resets the scene.
     */
    public static byte dialogType = 0;
    /**
     * Set when a word wraps past the last visible line. advanceDialog then clears the box and
     * carries on with the same text, without reading a new page header.
     */
    private static boolean pageBreak = false;
    /**
     * Set by advanceDialog when input arrives while text is still being revealed. drawTextLines
     * then keeps calling advanceText until the page is fully shown.
     */
    private static boolean dialogDone = false;
    private static boolean dialogLoaded = false;
    private static int lineIndex = 0;
    private static int textCount = 0;
    /**
     * Reused by every drawTime call and cleared at its start, so the text is only valid until the
     * next call.
     */
    private static StringBuffer textBuffer = new StringBuffer();
    /**
     * Index in dialogData of the next byte to reveal. It starts at 2, just past the two header
     * bytes.
     */
    private static int textPos = 0;
    /**
     * One past the last byte of dialogData scanned ahead by advanceText. textPos never passes it.
     * While textPos is less than textEnd, scanned glyphs are still waiting to be revealed.
     */
    private static int textEnd = 0;
    private static boolean needsMove = false;
    /**
     * When set, cursor steps are 4 pixels instead of 8 and the target under the cursor is
     * re-picked each time a step lands on a tile; expandNeighbor also reads it.
     */
    private static boolean playerTurn = true;
    private static Item activePanel = null;
    private static Skill activePopup = null;
    private static Item[] panels = null;
    private static short panelX = 0;
    private static short panelY = 0;
    private static int panelWidth = 0;
    private static short panelHeight = 0;
    private static byte panelMode = 0;
    private static Hero actingUnit = null;
    /**
     * Panel centre used by the title-backed layouts; renderPanel sets both anchors to 64, and
     * layout bit 1 then lowers the Y anchor to 48.
     */
    private static int anchorX;
    public static short currentPart = 0;
    public static byte[] eventFlags = null;
    public static byte moveDirection = 0;
    /**
     * The player's position in pixels; playerY sits 16 below the unit's posY.
     */
    public static int playerX = 0;
    /** The cursor Y coordinate, in pixels. */
    public static int playerY = 0;
    public static int lastX = 0;
    public static int lastY = 0;
    private static int selectionIndex = 0;
    public static Monster[] units = null;
    private static Monster activeUnit = null;
    /**
     * Bit flags steering camera target, the group-move phase (16384) and nearest-unit selection
     * (2, 512).
     */
    public static short battleState = 2;
    private static boolean[][] reachable = null;
    private static Hero focusUnit = null;
    /**
     * Exist only while findPath runs; both are set back to null before it returns.
     */
    private static Vector openList = null;
    private static Vector closedList = null;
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

    /**
     * Text colours for the dialog lines. A lineColors value c from 1 to 7 selects palette[c - 1],
     * and 0 keeps the colour of the line before. With dialogColor 7 the text is black, and
     * drawDialogPanel pairs it with a light flat fill.
     */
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
    /**
     * While true, handleGameMenuKey ignores every key but Fire, which advances the dialog until
     * advanceDialog returns false.
     */
    public static boolean helpDialogOpen = false;
    private static short turnCount = 0;
    private static int turnTimer = 0;
    private static boolean turnEnded = false;
    private static int enemyIndex = 0;
    private static short enemyCount = 0;
    private static int lastKey;


    /**
     * Images and options must load first, because the branch depends on volume read from the
     * options. A positive value shows the two-choice screen (stage 64, 0x40) before loading;
     * otherwise loading starts at once.
     */
    public void init() {

        loadUiImages();

        loadTitleImage();

        loadOptions();

        if (volume > 0) {
            selectedRows[0] = 1;
            currentStage = 64;
            needsRedraw = true;
        } else
            startStateThread();

    }

    /**
     * Stage 8 makes processInput discard every key while the loader thread runs task 1.
     */
    private void startStateThread() {
        fadeIn = true;
        loadProgress = 0;
        currentStage = 8;
        loaderTask = taskStartup;
        new Thread(stateRunner).start();
    }

    private static void showTitleMenu() {
        openMainMenu();
        playMusic(8, false);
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

        loaderTask = taskNewGame;

        new Thread(stateRunner).start();

        Hero.addItem(10, 3);
        Hero.unitRoster[0].gainExp(500, false);

        currentTime = 0;
    }

    /**
     * The slot number travels to the loader thread through loadSlot, and the loader runs task
     * 4.
     */
    public static void loadGame(int slot) {
        loadProgress = 0;
        currentStage = 8;
        stopMusic();
        loaderTask = taskLoadGame;
        loadSlot = (byte) slot;
        fadeIn = false;
        new Thread(stateRunner).start();
    }

    /**
     * The references are nulled before System.gc() so the collector can reclaim the old map.
     */
    public static void clearMapData() {

        gridCells = null;
        MapObject.clearTileRefs();
        mapTiles = null;
        tilePassage = null;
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

    public synchronized void start() {
        gameThread = new Thread(this);
        gameThread.start();
        // A resume plays the music on from where stop paused it.
        try {
            if (musicPlayer != null)
                musicPlayer.start();
        } catch (MediaException ex) { }
    }

    /**
     * Clears the reference, which is volatile so other threads see the change; the thread is
     * not interrupted.
     */
    public synchronized void stop() {
        gameThread = null;
        // Pausing stops the music where it is, and start plays it on.
        try {
            if (musicPlayer != null)
                musicPlayer.stop();
        } catch (MediaException ex) { }
    }

    /**
     * Called by VD before the MIDlet is destroyed: stops the music and drops the shared tables.
     */
    public static void releaseAll() {
        stopMusic();
        releaseData();
    }



    /**
     * Normal play receives the key only when no flags, no dialog and no pause are active, and keys
     * are ignored while the player follows a route. With bit 0x80 set, fire (8) advances the
     * dialog and the bit stays set while advanceDialog returns true. Otherwise fire dismisses a
     * pending message: masking with 0xF1 clears bits 1-3 and eventData resets.
     */
    private void handleMapKey(int key) {
        if ((renderFlags == 0x00) && (activeScript == null&&!paused)) {
            if (player.moving)
                return;
            handleKey(key);
        } else if ((renderFlags & 0x80) != 0) {
            if (key == Canvas.FIRE)
                renderFlags = (byte) ((advanceDialog()) ? renderFlags | 0x80
                        : renderFlags & 0x7F);
        } else if (((renderFlags & 0x0E) != 0) && (key == Canvas.FIRE)) {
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
        if ((effects.isEmpty()) && (projectile == null) && (!Monster.isShowingText)) {
            if ((currentStage & 0x40) != 0) {
                switch (getGameAction(key)) {
                    case LEFT:
                        selectedRows[0] = 0;
                        needsRedraw = true;
                        break;
                    case RIGHT:
                        selectedRows[0] = 1;
                        needsRedraw = true;
                        break;
                    case FIRE:
                        // Confirming with option 1 sets the volume to 0 and saves that choice
                        // before loading begins; option 0 loads with the volume unchanged.
                        if (selectedRows[0] == 1) {
                            selectedRows[0] = 0;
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
                handleMapKey(getGameAction(key));
            else if ((currentStage & 0x02) != 0)
                handleGameMenuKey(getGameAction(key));
            else if ((currentStage & 0x01) != 0)
                handleTitleMenuKey(getGameAction(key));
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
        tilePassage = tileFlags;
        mapTiles = tiles;
    }



    /**
     * Draws the tiles covering a view of the given pixel size straight to the screen, starting at
     * world pixel (worldX, worldY). The tile index is the position >> 4 and the sub-tile offset is
     * position & 0x0F. For example, worldX = 37 with a width of 176 gives tile 2, offset 5, and
     * ((175 + 5) >> 4) + 1 = 12 columns.
     */
    private  void drawTilesAt(final int worldX, final int worldY,
                              final int viewPixelWidth,   final int viewPixelHeight) {

        tileDrawX = worldX;
        tileDrawY = worldY;

        subTileX = worldX & 0x0F;
        subTileY  = worldY & 0x0F;

        final int firstCol  = worldX >> 4;
        final int firstRow  = worldY >> 4;


        colCount = ((viewPixelWidth - 1 + subTileX) >> 4) + 1;
        rowCount = ((viewPixelHeight - 1 + subTileY) >> 4) + 1;


        colIndex = 0;

        while (colIndex < colCount) {
            int srcWidth = 16;

            // The first column shows only the right part of its tile: with offset 5, the source
            // starts 5 pixels in and is 11 pixels wide.
            if (colIndex == 0) {
                srcWidth = 16 - subTileX;
                srcOffsetX = subTileX;
            } else if ((colIndex == (colCount - 1)) && (subTileX != 0)) {
                srcWidth = subTileX;
                srcOffsetX = 0;
                tileDrawX = (((firstCol + colIndex) << 4));
            } else {
                srcOffsetX = 0;
                tileDrawX = (((firstCol + colIndex) << 4));
            }

            rowIndex = 0;

            while (rowIndex < rowCount) {

                // Rows with a negative tile index lie above the map and are skipped.
                if ((firstRow + rowIndex) >= 0) {
                    int srcHeight = 16;
                    if (rowIndex == 0) {
                        srcHeight = 16 - subTileY;
                        srcOffsetY = subTileY;
                        tileDrawY = ((firstRow << 4) + subTileY);
                    } else if ((rowIndex == (rowCount - 1)) && (subTileY != 0)) {
                        srcHeight = subTileY;
                        srcOffsetY = 0;
                        tileDrawY = (((firstRow + rowIndex) << 4));
                    } else {
                        srcOffsetY = 0;
                        tileDrawY = (((firstRow + rowIndex) << 4));
                    }

                    baseTile = mapTiles[firstCol + colIndex][firstRow + rowIndex] & 0xFF;
                    overlayTile = (mapTiles[firstCol + colIndex][firstRow + rowIndex] >> 8) & 0xFF;

                    // Bit 0 of a tile's tilePassage entry decides whether its base tile is drawn in
                    // this pass.
                    if ((tilePassage[baseTile] & 0x01) != 0) {
                        // Tile index n sits at column n & 7 and row n >> 3 of the 8-wide sheet;
                        // tile 19, for example, starts at (48, 32).
                        drawRegion(screenGraphics, backgroundImage,
                                (((baseTile & 0x07) << 4) + srcOffsetX),
                                (((baseTile >> 3) << 4) + srcOffsetY),
                                srcWidth, srcHeight, 0x0, tileDrawX, tileDrawY,
                                Graphics.LEFT | Graphics.TOP);
                    }

                    // The overlay byte is 1-based, so index k maps to tile k + tileOffset - 1, and
                    // 0 means there is no overlay.
                    if ((overlayTile > 0)
                            && ((tilePassage[overlayTile + tileOffset - 1] & 0x01) != 0)) {
                        overlayTile += tileOffset - 1;

                        drawRegion(screenGraphics, backgroundImage,
                                (((overlayTile & 0x07) << 4) + srcOffsetX),
                                (((overlayTile >> 3) << 4) + srcOffsetY),
                                srcWidth, srcHeight, 0x0, tileDrawX, tileDrawY,
                                Graphics.LEFT | Graphics.TOP);

                    }
                }
                ++rowIndex;
            }
            ++colIndex;
        }
    }

    // draws a sub-region of the image by clipping to the destination rectangle
    public static void drawRegion(Graphics g, Image img, int srcX, int srcY,
                                  int width, int height, int transform, int dstX, int dstY, int anchor) {

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth  = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        // The anchor shifts the destination to its top-left corner; with HCENTER, a 16-pixel width
        // and dstX 100, the drawing starts at 92.
        if ((anchor & Graphics.VCENTER) != 0) {
            dstY -= height >> 1;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            dstX -= width >> 1;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            dstX -= width;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            dstY -= height;
        }

        // clipRect intersects with the caller's clip, so nothing is drawn outside the old clip.
        // The whole image is then positioned so that the source point lands on the destination.
        g.clipRect(dstX, dstY, width, height);
        g.drawImage(img, dstX - srcX, dstY - srcY, Graphics.LEFT | Graphics.TOP);
        // The clip is restored so later draws on the same Graphics aren't confined to this tile.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    // background tiles are cached in a 10x10 ring buffer on a 160x160 image
    public static void redrawMap() {

        // The offscreen image is created once and reused on every full redraw.
        if(offscreenImage==null)
            offscreenImage = Image.createImage(160, 160);
        ringGraphics = offscreenImage.getGraphics();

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
        if (!paused && ((activeScript != null) || ((battleState & 0x5D8E) == 0)))
            centerCamera(player.posX, player.posY);
        else
            centerCamera(playerX, playerY - 16);

        int firstCol  = -scrollX >> 4;
        int firstRow  = -scrollY >> 4;

        // A negative tile index is clamped to 0, so drawing never starts before the map's first
        // row or column.
        int startX = (firstCol < 0) ? 0 : firstCol;
        int startY = (firstRow < 0) ? 0 : firstRow;

        // A tile's ring slot is its index mod 10, so tile 23 goes to slot 3. updateMap uses the
        // same mapping, so later strips land in the slots this pass filled.
        ringY = startY % 10;

        int lastCol = startX + 10;
        int lastRow = startY + 10;

        int startCol = startX % 10;

        // The 10-tile window is cut off at the map edge, so small maps leave some slots unfilled.
        lastRow = (lastRow < mapHeight) ? lastRow : mapHeight;
        lastCol = (lastCol < mapWidth) ? lastCol : mapWidth;

        for (int row = startY; row < lastRow; ++row) {
            ringX = startCol;

            for (int col = startX; col < lastCol; ++col) {

                final int currentTile = (mapTiles[col][row]) & 0xFF;
                final int scrollTile = ((mapTiles[col][row]) >> 8) & 0xFF;

                drawnTiles[ringX][ringY] = mapTiles[col][row];
                drawRegion(ringGraphics, backgroundImage,
                        ((currentTile & 0x07) << 4),
                        ((currentTile >> 3) << 4), 16, 16,
                        0x0, ringX << 4,
                        ringY << 4, Graphics.LEFT|Graphics.TOP);

                if (scrollTile > 0) {
                    // The overlay is drawn when its own flag bit is set, or when the base tile's
                    // bit is clear.
                    if (((tilePassage[scrollTile + tileOffset - 1] & 0x01) == 0x01)
                            || ((tilePassage[currentTile] & 0x01) != 0x01)) {
                        drawRegion(
                                ringGraphics,
                                backgroundImage,
                                (((scrollTile + tileOffset - 1) & 0x07) << 4),
                                (((scrollTile + tileOffset - 1) >> 3) << 4),
                                16, 16, 0x0,
                                ringX << 4,
                                ringY << 4, Graphics.LEFT|Graphics.TOP);
                    }
                }

                ++ringX;

                // The slot column wraps from 9 back to 0, so columns past the ring's width reuse
                // the slots on the left.
                if (ringX == 10)
                    ringX = 0;
            }

            ++ringY;

            if (ringY == 10)
                ringY = 0;

        }

        needsRedraw = true;
    }

    /**
     * Refreshes only the strip of the ring that scrolling has brought into view, using the same
     * camera rule as redrawMap but with mask 0x5402. The scroll direction comes from the player's
     * directionMask or from moveDirection.
     */
    public static void updateMap() {

        if (!paused && ((activeScript != null) || ((battleState & 0x5402) == 0))) {
            centerCamera(player.posX, player.posY);
            scrollDirection = player.directionMask;
        } else {
            centerCamera(playerX, playerY - 16);
            scrollDirection = moveDirection;
        }

        // Bits 0x05 mean horizontal movement, so one column of ten rows is refreshed; otherwise
        // one row of ten columns.
        if ((scrollDirection & 0x05) != 0) {
            beginRow = -scrollY >> 4;

            if ((scrollDirection & 0x01) != 0) {
                // Bit 0x01 refreshes a column at the far side of the view. With -scrollX = 48 the
                // leftmost tile is 3, so column 12 (slot 2) is redrawn, or column 11 when
                // needsMove is set and playerTurn is clear. Without that bit, the column just left of
                // the view is redrawn.
                beginCol = (-scrollX >> 4) + 10 - ((playerTurn || (!needsMove)) ? 1 : 2);
            } else {
                beginCol = (-scrollX >> 4) - 1;
            }

            // Negative indices are clamped so the ring slot (index mod 10) and the map lookup
            // never go below 0.
            beginCol = (beginCol < 0) ? 0 : beginCol;
            beginRow = (beginRow < 0) ? 0 : beginRow;

            ringStartX = beginCol % 10;
            ringY = beginRow % 10;

            endCol  = beginCol + 1;
            endRow = beginRow + 10;
        } else {
            beginCol = -scrollX >> 4;

            if ((scrollDirection & 0x02) != 0) {
                // Bit 0x02 refreshes the last visible row; otherwise the first one.
                beginRow = (-scrollY >> 4) + 10 - 1;
            } else {
                beginRow = -scrollY >> 4;
            }

            beginCol = (beginCol < 0) ? 0 : beginCol;
            beginRow = (beginRow < 0) ? 0 : beginRow;

            ringStartX = beginCol % 10;
            ringY = beginRow % 10;

            endCol  = beginCol + 10;
            endRow = beginRow + 1;
        }

        // The strip is cut off at the map edge so mapTiles is never read past its bounds.
        endRow = (endRow > mapHeight) ? mapHeight : endRow;
        endCol  = (endCol > mapWidth) ? mapWidth :endCol;

        // The loop counters here are static fields shared with drawTilesAt and redrawMap, not
        // locals.
        for (tileRow = beginRow; tileRow < endRow; ++tileRow) {
            for (ringX = ringStartX, tileCol = beginCol; tileCol < endCol; ++tileCol) {

                // A slot is redrawn only when its cached value differs from the map cell, so cells
                // already shown cost nothing.
                if (drawnTiles[ringX][ringY] != mapTiles[tileCol][tileRow]) {
                    drawnTiles[ringX][ringY] = mapTiles[tileCol][tileRow];
                    baseTile = mapTiles[tileCol][tileRow] & 0xFF;
                    overlayTile = (mapTiles[tileCol][tileRow] >> 8) & 0xFF;

                    drawRegion(ringGraphics, backgroundImage,
                            ((baseTile & 0x07) << 4),
                            ((baseTile >> 3) << 4), 16, 16,
                            0x0, ringX << 4,
                            ringY << 4, Graphics.LEFT|Graphics.TOP);

                    if (overlayTile > 0) {
                        // Converts the 1-based overlay byte into a tile index on the sheet, just
                        // as redrawMap does.
                        overlayTile += tileOffset;
                        overlayTile--;
                        if (((tilePassage[overlayTile] & 0x01) == 0x01)
                                || ((tilePassage[baseTile] & 0x01) != 0x01)) {
                            drawRegion(
                                    ringGraphics,
                                    backgroundImage,
                                    ((overlayTile & 0x07) << 4),
                                    ((overlayTile >> 3) << 4),
                                    16, 16, 0x0, ringX << 4,
                                    ringY << 4, Graphics.LEFT|Graphics.TOP);
                        }

                    }
                }

                ++ringX;

                // The slot column wraps modulo 10, matching the slot mapping used by redrawMap.
                if (ringX == 10)
                    ringX = 0;
            }


            ++ringY;

            if (ringY == 10)
                ringY = 0;

        }

        // Only the cached image changes here; needsRedraw asks the game thread to repaint the
        // screen.
        needsRedraw = true;
    }

    /*
     * Runs the game loop and draws a tile-based battle map on a 128 by 128 pixel MIDP GameCanvas.
     * run() ticks about every 32 ms and dispatches on currentStage. In stage 4 it either advances
     * pending effects or calls updateState(), and then renderScene() draws the map in layers. Almost
     * all state sits in static fields shared with Hero, Monster, MapObject and Animation, so drawing and
     * the collision test in isBlocked() read the same gridCells, mapTiles and tilePassage arrays.
     * renderScene() walks monsters and actorOrder in list order alongside the rows, so both must be
     * ordered by tile row to be drawn completely.
     */

    private static byte[][] origDialogTexts = null;
    public static Animation activeActor = null;
    /**
     * Second list of Animation objects, handled only when both projectile and effects are empty.
     */
    public static Vector eventQueue = new Vector();
    private static int heroRow = 0;


    private static int cellBits;
    private static int lastRow;
    private static byte collisionBit;

    private static int keyStates;
    private long lastTickTime;    
    private static int cycleIndex = 0;
    private Monster currentCreature = null;
    private int actorIndex = 0;
    private Hero currentHero = null;
    private int monsterRow = 0;
    private int monsterIndex = 0;
    private int effectIndex = 0;
    public static int translateX = 0;
    public static int translateY = 0;

    public static int[] resultItems = null;
    private static MapObject currentMapObject = null;
    public static boolean timeDirty = false;

    private static byte cursorDirection = 0;
    /**
     * Number of save rows the bit 8 layout draws, counting down from menuRows-1 to 0.
     */
    private static byte menuRows = 0;
    private static short cursorScroll = 0;
    
    public static byte spinnerFrame = 0;
    private static boolean equipMode = false;

    private static boolean initialized = false;
    /**
     * Indices into Hero.activeUnits in the order renderScene() draws them.
     */
    public static byte[] actorOrder = null;
    /**
     * destX and destY hold a pixel target, always a tile number times 16.
     */
    public static int destX = 0;
    public static int destY = 0;

    /**
     * Kept sorted by sortCreaturesByY. findNearbyTargets and cycleCandidate store and read indices
     * into this sorted order.
     */
    public static Monster[] monsters = null;
    /** The currently selected unit. */
    private static Hero activeHero = null;
    private static byte[][] dropTable = null;    

    private final void renderScene() {
        // update effects
        if (projectile != null) {
            // Only one effect source advances per frame, in priority: projectile alone, else
            // the effects list, else eventQueue.
            if (!projectile.step()) {
                projectile = null;
            }
        } else if (!effects.isEmpty()) {
            // Walks backwards so removeElementAt does not shift entries still to be visited; on
            // odd ticks the test short-circuits, so entries are advanced and removed only every
            // second frame.
            this.effectIndex = effects.size() - 1;
            while (this.effectIndex != -1) {
                if ((currentTime & 1L) != 0L || ((Animation) effects.elementAt(this.effectIndex)).animate()) {
                    this.effectIndex--;
                    continue;
                }
                effects.removeElementAt(this.effectIndex);
                --this.effectIndex;
            }
        } else if (!eventQueue.isEmpty()) {
            this.effectIndex = eventQueue.size() - 1;
            while (this.effectIndex != -1) {
                if ((currentTime & 1L) != 0L || ((Animation) eventQueue.elementAt(this.effectIndex)).step()) {
                    this.effectIndex--;
                    continue;
                }
                eventQueue.removeElementAt(this.effectIndex);
                --this.effectIndex;
            }
        }

        // reset clip to the screen
        this.screenGraphics.setClip(0, 0, 128, 128);

        // scroll camera
        if ((battleState & 0x50) == 0 && (activeScript == null || !player.moving)) {
            centerCamera(playerX, playerY - 16);
        } else {
            centerCamera(player.posX, player.posY);
        }

        // scrollX is never positive, so the remainder lies in (-160, 0]; e.g. -200 gives -40, and
        // the 2 by 2 copies of the 160 pixel background at anchor TOP|LEFT cover the screen.
        ringX = scrollX % 160;
        ringY = scrollY % 160;

        this.screenGraphics.drawImage(offscreenImage, ringX, ringY, Graphics.TOP | Graphics.LEFT);
        this.screenGraphics.drawImage(offscreenImage, ringX + 160, ringY, Graphics.TOP | Graphics.LEFT);
        this.screenGraphics.drawImage(offscreenImage, ringX, ringY + 160, Graphics.TOP | Graphics.LEFT);
        this.screenGraphics.drawImage(offscreenImage, ringX + 160, ringY + 160, Graphics.TOP | Graphics.LEFT);
        translateX = scrollX;
        translateY = scrollY;
        // From here on drawing uses map coordinates.
        this.screenGraphics.translate(translateX, translateY);

        // First visible column and row in tiles; the extra 16 px starts one column early, e.g.
        // translateX = -40 gives (40 - 16) >> 4 = 1 while pixel 40 is in column 2.
        beginCol = -translateX - 16 >> 4;
        beginRow = -translateY >> 4;

        beginCol = beginCol < 0 ? 0 : beginCol;
        beginRow = beginRow < 0 ? 0 : beginRow;
        // Eight tiles fill 128 px; two more cover partly visible cells, and the end is exclusive
        // and clamped to the map size.
        endCol = (beginCol + 8) + 2;
        endRow = (beginRow + 8) + 2;
        endCol = endCol < mapWidth ? endCol : mapWidth;
        endRow = endRow < mapHeight ? endRow : mapHeight;

        MapObject mapObject;
        // Bottom layer: objects from bits 16-23, each followed by drawTilesAt over its box, 32 px
        // tall from one row higher when tall.
        tileRow = beginRow;
        while (tileRow < endRow) {
            tileCol = beginCol;
            while (this.tileCol < endCol) {
                cellBits = gridCells[this.tileCol][tileRow];

                if ((cellBits & 0xFF0000) != 0) {
                    mapObject = mapObjects[(cellBits >> 16 & 0xFF) - 1];
                    mapObject.draw(this.screenGraphics);
                    if (mapObject.tall) {
                        drawTilesAt(mapObject.posX, mapObject.posY - 16, 16, 32);
                    } else {
                        drawTilesAt(mapObject.posX, mapObject.posY, 16, 16);
                    }
                }
                ++this.tileCol;
            }
            ++tileRow;
        }

        if (activeScript == null && !paused) {
            drawRangeOverlay(this.screenGraphics);
        }

        // find the first visible monster and unit rows
        // (-1 first, so a map without monsters matches no row)
        this.monsterRow = -1;
        this.monsterIndex = 0;
        while (this.monsterIndex < monsters.length) {
            currentCreature = monsters[this.monsterIndex];
            this.monsterRow = currentCreature.posY >> 4;
            if (this.monsterRow >= beginRow) break;
            ++this.monsterIndex;
        }
        actorIndex = 0;
        while (actorIndex < actorOrder.length) {
            currentHero = Hero.activeUnits[actorOrder[actorIndex]];
            heroRow = (currentHero.posY >> 4) + 1;
            if (heroRow >= beginRow) break;
            ++actorIndex;
        }
        // row
        tileRow = beginRow;
        while (tileRow < endRow) {
            // column
            tileCol = beginCol;
            while (this.tileCol < endCol) {
                cellBits = gridCells[this.tileCol][tileRow];
                if (tileRow == heroRow) {
                    // The clip keeps the unit and the drawTilesAt call inside its 16 by 32 box.
                    this.screenGraphics.setClip(currentHero.posX, currentHero.posY, 16, 32);
                    currentHero.draw(this.screenGraphics);
                    drawTilesAt(currentHero.posX, currentHero.posY, 16, 32);
                    ++actorIndex;
                    if (actorIndex < actorOrder.length) {
                        currentHero = Hero.activeUnits[actorOrder[actorIndex]];
                        heroRow = (currentHero.posY >> 4) + 1;
                    } else {
                        // -1 never equals a row, so no more units are drawn this frame.
                        heroRow = -1;
                    }
                }
                if (tileRow == this.monsterRow) {
                    currentCreature.draw(this.screenGraphics);
                    drawTilesAt(currentCreature.posX, currentCreature.posY - 16, 16, 32);
                    ++this.monsterIndex;
                    if (this.monsterIndex < monsters.length) {
                        currentCreature = monsters[255 & this.monsterIndex];
                        this.monsterRow = currentCreature.posY >> 4;
                    } else {
                        this.monsterRow = -1;
                    }
                }
                if ((cellBits & 255) != 0) {
                    mapObject = mapObjects[(cellBits & 255) - 1];
                    mapObject.draw(this.screenGraphics);
                    if (mapObject.tall) {
                        drawTilesAt(mapObject.posX, mapObject.posY - 16, 16, 32);
                    } else {
                        drawTilesAt(mapObject.posX, mapObject.posY, 16, 16);
                    }
                }
                ++this.tileCol;
            }
            ++tileRow;
        }
        // top layer
        tileRow = beginRow;
        while (tileRow < endRow) {
            tileCol = beginCol;
            while (this.tileCol < endCol) {
                cellBits = gridCells[this.tileCol][tileRow];

                if ((cellBits & 65280) != 0) {
                    mapObjects[(cellBits >> 8 & 255) - 1].draw(this.screenGraphics);
                }
                ++this.tileCol;
            }
            ++tileRow;
        }

        // effects
        if (Monster.isShowingText) {
            Monster.isShowingText = false;
            tileRow = 0;
            while (tileRow < monsters.length) {
                monsters[tileRow].drawEffect(this.screenGraphics);
                ++tileRow;
            }
        }
        if (Hero.effectPending) {
            tileRow = 0;
            while (tileRow < actorOrder.length) {
                Hero.activeUnits[actorOrder[tileRow]].drawEffect(this.screenGraphics);
                ++tileRow;
            }
        }

        // effects
        if (projectile != null) {
            this.screenGraphics.setClip(-translateX, -translateY, 128, 128);
            projectile.draw(this.screenGraphics);
        } else if (!effects.isEmpty()) {
            this.screenGraphics.setClip(-translateX, -translateY, 128, 128);
            this.effectIndex = effects.size() - 1;

            while (this.effectIndex != -1) {
                ((Animation) effects.elementAt(this.effectIndex)).draw(this.screenGraphics);
                --this.effectIndex;
            }
        } else if (!eventQueue.isEmpty()) {
            this.screenGraphics.setClip(-translateX, -translateY, 128, 128);
            this.effectIndex = eventQueue.size() - 1;

            while (this.effectIndex != -1) {
                ((Animation) eventQueue.elementAt(this.effectIndex)).draw(this.screenGraphics);
                --this.effectIndex;
            }
        }

        // draw HUD
        this.screenGraphics.translate(-translateX, -translateY);

        this.screenGraphics.setClip(0, 0, 128, 128);
        drawHud(screenGraphics);

        if ((renderFlags & 128) != 0) {
            drawDialogPanel(this.screenGraphics);
        }
    }

    /**
     * Computes a non-positive offset that centres a 16 by 32 sprite on the 128 px screen, pinned
     * at the map edges; e.g. a 20-column map (320 px) and targetX 100 give 108 between 64 and 256,
     * so scrollX = 64 - 100 - 8 = -44, while the right edge pins it at 128 - 320 = -192.
     */
    private static void centerCamera(int targetX, int targetY) {
        if (128 >= mapWidth << 4) {
            scrollX = 0;
        } else if (targetX + 8 <= 64) {
            scrollX = 0;
        } else if (targetX + 8 >= (mapWidth << 4) - 64) {
            scrollX = 128 - (mapWidth << 4);
        } else {
            scrollX = 64 - targetX - 8;
        }

        // Same rule vertically, with 16 as half the sprite height.
        if (128 >= mapHeight << 4) {
            scrollY = 0;
        } else if (targetY + 16 <= 64) {
            scrollY = 0;
        } else if (targetY + 16 >= (mapHeight << 4) - 64) {
            scrollY = 128 - (mapHeight << 4);
        } else {
            scrollY = 64 - targetY - 16;
        }
    }

    // returns true when the step from (fromX, fromY) to (targetX, targetY) is blocked
    public static boolean isBlocked(int fromX, int fromY, int targetX, int targetY, int direction, boolean checkUnits, boolean ignoreRange) {
        int scratch = 0;

        // Targets outside the map are blocked.
        if (targetX == mapWidth || targetY == mapHeight || targetX < 0 || targetY < 0) {
            return true;
        }
        // A middle-layer object blocks the cell.
        if (((gridCells[targetX][targetY] & 255) != 0)) {
            return true;
        }

        scratch = 0;
        // A monster on the target tile blocks unless it is dead.
        for (scratch = monsters.length - 1; scratch != -1; scratch--) {
            if (monsters[scratch].posX >> 4 == targetX && monsters[scratch].posY >> 4 == targetY) {
                if (monsters[scratch].dead) {
                    continue;
                }
                return true;
            }
        }

        // With checkUnits false, a unit whose lower tile is the target blocks. With checkUnits
        // true and ignoreRange false, a step blocks when the player's Manhattan distance from
        // prevX/prevY would exceed speed; e.g. speed 3, two tiles right of start, stepping
        // right gives |-2 - 1| = 3, not above 3, so allowed.
        if (!checkUnits || ignoreRange) {
            if (!checkUnits) {
                for (scratch = Hero.activeUnits.length - 1; scratch != -1; scratch--) {
                    if (targetX == Hero.activeUnits[scratch].posX >> 4 && targetY - 1 == Hero.activeUnits[scratch].posY >> 4) {
                        return true;
                    }
                }
            }
        } else if (player.speed < Math.abs((player.prevX >> 4) - (player.posX >> 4) + (fromX - targetX)) + Math.abs((player.prevY >> 4) - (player.posY >> 4) + (fromY - targetY))) {
            return true;
        }

        // Walls are read only where no bottom-layer object sits; such a cell counts as open.
        if ((gridCells[targetX][targetY] & 0xFF0000) == 0) {
            // get map tile
            baseTile = mapTiles[targetX][targetY] & 255;
            // A zero overlay byte gives tileOffset - 1, which fails the >= tileOffset test below,
            // so that tile's flags alone decide.
            overlayTile = ((mapTiles[targetX][targetY] >> 8) & 255) - 1 + tileOffset;

            if ((tilePassage[baseTile] & 1) == 1) {
                collisionBit = 1;
            } else {
                collisionBit = (byte) (tilePassage[baseTile] >> direction & 1);
            }

            // The overlay can only close a side the base tile left open, and an overlay with bit 0
            // set keeps it open.
            if (collisionBit == 1 && overlayTile >= tileOffset) {
                if ((tilePassage[overlayTile] & 1) != 1) {
                    collisionBit = (byte) (tilePassage[overlayTile] >> direction & 1);
                }
            }
        } else {
            collisionBit = 1;
        }
        if (collisionBit == 0) {
            return true;
        }

        // Flips bit 1 of direction (e.g. 1 becomes 3), and the same test runs on the source tile,
        // so both cells must allow the step.
        direction ^= 2;
        if ((gridCells[fromX][fromY] & 0xFF0000) == 0) {
            // get map tile
            baseTile = mapTiles[fromX][fromY] & 255;
            overlayTile = ((mapTiles[fromX][fromY] >> 8) & 255) - 1 + tileOffset;

            if ((tilePassage[baseTile] & 1) == 1) {
                collisionBit = 1;
            } else {
                collisionBit = (byte) (tilePassage[baseTile] >> direction & 1);
            }

            if (collisionBit == 1 && overlayTile >= tileOffset) {
                if ((tilePassage[overlayTile] & 1) != 1) {
                    collisionBit = (byte) (tilePassage[overlayTile] >> direction & 1);
                }
            }
        } else {
            collisionBit = 1;
        }
        if (collisionBit == 0) {
            return true;
        }

        return false;
    }

    /**
     * Mid-move units just continue and keys are ignored; on the 16 px grid one key is read with
     * left, right, up, down priority (GameCanvas LEFT_PRESSED 4, RIGHT_PRESSED 32, UP_PRESSED 2,
     * DOWN_PRESSED 64), and a successful move calls sortUnitsByY().
     */
    private void walkUnit(Hero unit) {
        if ((unit.posX & 15) != 0 || (unit.posY & 15) != 0) {
            unit.continueMove();
            return;
        }
        keyStates = getKeyStates();
        if ((keyStates & LEFT_PRESSED) != 0) {
            if (unit.moveLeft()) {
                sortUnitsByY();
            }
        } else if ((keyStates & RIGHT_PRESSED) != 0) {
            if (unit.moveRight()) {
                sortUnitsByY();
            }
        } else if ((keyStates & UP_PRESSED) != 0) {
            if (unit.moveUp()) {
                sortUnitsByY();
            }
        } else if ((keyStates & DOWN_PRESSED) != 0 && unit.moveDown()) {
            sortUnitsByY();
        }
    }

    /**
     * One logic tick: ticks non-idle map objects, then runs only one branch in priority order:
     * drop script, group move, cursor glide, player move, dialog script, then idle or key
     * handling.
     */
    private final void updateState() {
        cycleIndex = mapObjects.length - 1;
        while (cycleIndex != -1) {
            if (((currentMapObject = mapObjects[cycleIndex]) != null) && !currentMapObject.idle) {
                currentMapObject.tick();
            }
            --cycleIndex;
        }

        // The same script is run again each tick until scriptStep reaches 0.
        if (dropTable != null) {
            runScript(dropTable);
            if (scriptStep == 0) {
                dropTable = null;
            }
        } else if ((battleState & 16384) != 0) {
            // clear old event flags
            battleState = 2;

            for (int i = Hero.activeUnits.length - 1; i != -1; i--) {
                if ((activeHero = Hero.activeUnits[i]).moving) {
                    battleState = 16384;
                    activeHero.stepMove();
                }
            }
            sortUnitsByY();

            if ((battleState & 2) != 0) {
                selectNearestUnit();
            }

            needsRedraw = true;
        } else if (paused) {
            // Glides the cursor one moveOnGrid step per tick: first finish the current 16 px cell
            // on X, then reach destX, then the same on Y; 32/4 and 64/2 are the right/left and
            // down/up key bits.
            if ((playerX & 15) != 0) {
                moveOnGrid(playerX < destX ? 32 : 4);
            } else if (playerX != destX) {
                moveOnGrid(playerX < destX ? 32 : 4);
            } else if ((playerY & 15) != 0) {
                moveOnGrid(playerY < destY ? 64 : 2);
            } else if (playerY != destY) {
                moveOnGrid(playerY < destY ? 64 : 2);
            } else {
                paused = false;
            }
        } else if (player.moving) {
            player.stepMove();

            if (!player.moving) {
                // The cursor snaps onto the stopped player, 16 px below its top so it marks the
                // unit's lower tile.
                playerX = player.posX;
                playerY = player.posY + 16;
            }
            sortUnitsByY();
        } else if (activeScript != null) {
            runScript(activeScript);
        } else {

            if (Monster.isShowingText || Hero.effectPending) {
                needsRedraw = true;
            }

            // Bit 512 defers selectNearestUnit() until no effect is pending.
            if ((battleState & 512) != 0) {
                if (!(Monster.isShowingText || Hero.effectPending)) {
                    selectNearestUnit();
                }
            } else if (!helpDialogOpen) {
                if (!playerTurn) {
                    updateEnemyTurn();
                } else {
                    updatePlayerTurn(getKeyStates());
                }
            }
        }
    }

    public final void run() {
        try {
            // The loop ends once gameThread is set to any other thread or null.
            while (gameThread == Thread.currentThread()) {
                frameStart = System.currentTimeMillis();
                ++currentTime;

                processInput();

                if (failReason != 0) {
                    if (needsRedraw) {
                        drawMessageBox(this.screenGraphics);
                        needsRedraw = false;
                        this.flushGraphics();
                    }
                } else {
                    switch (currentStage) {
                        case 1:
                            handleTitleMenuHeld(getKeyStates());
                            if (needsRedraw) {
                                needsRedraw = false;
                                drawTitleScreen(this.screenGraphics);
                                this.flushGraphics();
                            }
                            break;
                        case 2:
                            handleGameMenuHeld(getKeyStates());
                            if (!helpDialogOpen && timeDirty) {
                                // currentTime >> 5 counts steps of 32 frames, about one second at
                                // the 32 ms pace.
                                drawTime(this.screenGraphics, 4, 128 - fontHeight - 4, currentTime >> 5);
                                this.flushGraphics();
                            }
                            if (helpDialogOpen) {
                                drawGameMenu(this.screenGraphics);
                                drawDialogPanel(this.screenGraphics);
                                drawTextLines(this.screenGraphics);
                                this.flushGraphics();
                            } else if (needsRedraw) {
                                drawGameMenu(this.screenGraphics);
                                needsRedraw = false;
                                this.flushGraphics();
                            }
                            break;
                        case 4:
                            // While any effect is pending only effects animate and draw; state
                            // updates wait.
                            if (!effects.isEmpty() || !eventQueue.isEmpty() || Monster.isShowingText || Hero.effectPending) {
                                renderScene();
                                this.flushGraphics();
                            } else if (((renderFlags & 191) == 0)) {
                                updateState();
                                if (currentStage != 8 && needsRedraw || helpDialogOpen) {
                                    needsRedraw = (renderFlags & 191) != 0;

                                    renderScene();
                                    if ((renderFlags & 191) == 0) {
                                        this.flushGraphics();
                                    }
                                }
                            } else if ((renderFlags & 128) != 0) {
                                // tick map objects
                                cycleIndex = mapObjects.length - 1;
                                while (cycleIndex != -1) {
                                    if ((mapObjects[cycleIndex] != null) && !mapObjects[cycleIndex].idle) {
                                        mapObjects[cycleIndex].tick();
                                    }
                                    --cycleIndex;
                                }

                                if (needsRedraw) {
                                    needsRedraw = false;
                                    renderScene();
                                }
                                drawTextLines(this.screenGraphics);
                                this.flushGraphics();
                            } else if (((renderFlags & 14) != 0) && needsRedraw) {
                                needsRedraw = false;
                                drawResultScreen();
                                this.flushGraphics();
                            }
                            break;
                        case 8:
                            // Every fourth frame spinnerFrame cycles 0, 1, 2.
                            if ((currentTime & 3) == 0) {
                                spinnerFrame = (byte) (++spinnerFrame % 3);
                                needsRedraw = true;
                            }

                            if (needsRedraw) {
                                needsRedraw = false;
                                drawLoadingScreen(this.screenGraphics);
                                this.flushGraphics();
                            }
                            break;
                        case 64:
                            if (needsRedraw) {
                                needsRedraw = false;
                                drawMusicPrompt(this.screenGraphics);
                                this.flushGraphics();
                            }
                            break;
                        default:
                            break;
                    }
                }
                lastTickTime = System.currentTimeMillis() - frameStart;

                // Waits out the rest of the 32 ms on this object's monitor, so a notify ends the
                // wait early; frames of 32 ms or more only yield.
                if (lastTickTime < 32L) {
                    synchronized (this) {
                        wait(32L - lastTickTime);
                    }
                } else {
                    Thread.yield();
                }
            }
        } catch (InterruptedException interruptedException) {
        }
    }

    /**
     * Draws a centred framed box with a heading picked by eventData bit 23 and lines picked by
     * renderFlags: 8 for items or money, 4 for experience, 2 for money.
     */
    private void drawResultScreen() {
        int boxX;

        this.screenGraphics.setColor(0xffffff);
        boxX = 4;
        boolean leveledUp = false;
        int boxY = 4;
        // Level-up flags of all units are read and cleared in one pass, so the notice shows only
        // once; it adds a line of height to the box.
        if ((renderFlags & 4) != 0) {
            cycleIndex = Hero.activeUnits.length - 1;
            while (cycleIndex != -1) {
                leveledUp |= (Hero.activeUnits[cycleIndex]).leveledUp;
                (Hero.activeUnits[cycleIndex]).leveledUp = false;
                --cycleIndex;
            }
        }
        if (((eventData & 32768) != 0) && resultItems != null) {
            // Centres the box vertically; e.g. fontHeight 13 and two items: (128 - 39 - 8) >> 1 =
            // 40.
            boxY = 128 - fontHeight * (1 + resultItems.length) - 8 >> 1;
            this.screenGraphics.setClip(boxX, boxY, 128 - boxX, fontHeight * (2 + resultItems.length) + 9);
            drawTiledImage(this.screenGraphics, boxX, boxY, 128 - boxX, fontHeight * (2 + resultItems.length) + 9, 1);
            drawFrame(this.screenGraphics, boxX, boxY, 128 - boxX, fontHeight * (2 + resultItems.length) + 9);
        } else {
            boxY = 128 - fontHeight * 3 - 8 >> 1;
            this.screenGraphics.setClip(boxX, boxY, 128 - boxX, fontHeight * 3 + 9 + (leveledUp ? fontHeight : 0));
            drawTiledImage(this.screenGraphics, boxX, boxY, 128 - boxX, fontHeight * 3 + 9 + (leveledUp ? fontHeight : 0), 1);
            drawFrame(this.screenGraphics, boxX, boxY, 128 - boxX, fontHeight * 3 + 9 + (leveledUp ? fontHeight : 0));
        }
        this.screenGraphics.setFont(menuFont);
        if ((eventData & 8388608) != 0) {
            this.screenGraphics.drawString("You got", 64, boxY + 4, Graphics.TOP | Graphics.HCENTER);
        } else {
            this.screenGraphics.drawString("You lose", 64, boxY + 4, Graphics.TOP | Graphics.HCENTER);
        }
        if ((renderFlags & 8) != 0) {
            if ((eventData & 32768) != 0) {
                int i = 0;
                String line = null;
                if (resultItems != null) {
                    for (i = 0; i < resultItems.length; ++i) {
                        // Bit 23 marks money with the amount in the low 15 bits; otherwise bits
                        // 16-22 hold the count and the low 15 bits index Item.items, whose name
                        // goes to decodeText for the text.
                        if ((resultItems[i] & 8388608) != 0) {
                            line = new StringBuffer().append(resultItems[i] & 32767).append(" Filar").toString();
                        } else {
                            line = new StringBuffer().append((resultItems[i] >> 16) & 127).append("x ").append(decodeText(Item.items[resultItems[i] & 32767].name)).toString();
                        }
                        this.screenGraphics.drawString(line, 64, boxY + 4 + fontHeight * (i + 1), Graphics.TOP | Graphics.HCENTER);
                    }
                }
            } else {
                // Single item from eventData in the same layout: count in bits 16-22, Item.items
                // index in the low 15 bits.
                String line = new StringBuffer().append((eventData >> 16) & 127).append("X ").append(decodeText(Item.items[eventData & 32767].name)).toString();
                this.screenGraphics.drawString(line, 64, boxY + 4 + fontHeight, Graphics.TOP | Graphics.HCENTER);
            }
        } else if ((renderFlags & 4) != 0) {
            // Experience is the low 23 bits; a level-up line follows two lines lower in gold (238,
            // 182, 48), then the colour goes back to white.
            String string = new StringBuffer().append(eventData & 8388607).append(" Experience").toString();
            this.screenGraphics.drawString(string, 64, boxY + 4 + fontHeight, Graphics.TOP | Graphics.HCENTER);
            this.screenGraphics.setColor(238, 182, 48);
            if (leveledUp) {
                this.screenGraphics.drawString("Level up", 64, boxY + fontHeight * 3 + 4, Graphics.TOP | Graphics.HCENTER);
            }
            this.screenGraphics.setColor(0xffffff);
        } else if ((renderFlags & 2) != 0) {
            // Money is the low 22 bits of eventData.
            String string = new StringBuffer().append(eventData & 4194303).append(" Filar").toString();
            this.screenGraphics.drawString(string, 64, boxY + 4 + fontHeight, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /*
     * Executes byte-coded event scripts, keeps story flags as single bits, plays looping MIDI music
     * and loads images and packed data for a game canvas. runScript runs one command of a script per
     * call and moves scriptStep forward, so calling it repeatedly walks the whole script. Commands that
     * change the bank or reset the scene stop the script and start a new thread on stateRunner. Flags
     * live bit by bit in the shared static buffer. All music goes through the single musicPlayer,
     * which is stopped before playTrack creates the next one. Packed files are cut out of /bin.dat
     * using an offset table that getFile loads lazily and getImage drops after each image.
     */

    private static byte eventScript[][] = null;
    public static int gameCounter = 0;
    public static int grid[][] = null;
    private static int workX;
    private static int workY;
    private static int workWidth;
    private static int workHeight;
    private static int workStep;
    public static int eventCode;
    private long startTime;
    private long endTime;
    private static int stepCount = 0;
    public static boolean busy = false;
    public static int menuIndex = 0;
    /**
     * Cleared by most commands once they have taken effect.
     */
    private static boolean paused2 = false;
    private static byte idleMode = 0;
    public static boolean optionEnabled = true;
    public static short scrollSpeed = 2;

    /**
     * Each row of the script is one command: byte 0 is the opcode and the rest are operands, with
     * multi-byte numbers big-endian and masked with 0xff to undo sign extension. Commands that
     * return early leave scriptStep unchanged, so the same command runs again on the next call. An
     * empty script only resets the state.
     */
    private void runScript(byte script[][])
    {
        if(script.length == 0)
        {
            scriptStep = 0;
            if(script == Battlefield.activeScript)
                Battlefield.activeScript = null;
            paused2 = false;
            return;
        }
        switch(script[scriptStep][0])
        {
        case 3: // '\003'
            paused2 = false;
            // While bit 0x80 is set this returns without advancing, so the dialog command waits
            // until that bit is cleared elsewhere.
            if((renderFlags & 0x80) != 0)
                return;
            // Two operand bytes form the dialog id, e.g. 0x01 and 0x2C give 300.
            showDialog((script[scriptStep][1] & 0xff) << 8 | script[scriptStep][2] & 0xff, 1);
            renderFlags |= 0x80;
            needsRedraw = true;
            break;

        case 1: // '\001'
            // A warp waits, without advancing, until the player has finished walking its current
            // route.
            if(player.moving)
            {
                paused2 = false;
                return;
            }
            if(currentBank != script[scriptStep][1])
                writeSave(2);
            // Tile coordinates become pixels by shifting left 4; Y uses the row above, so row 5
            // gives posY 64.
            player.posX = script[scriptStep][2] << 4;
            player.posY = (script[scriptStep][3] - 1) << 4;
            // Facing codes 1 to 4 map to direction values 8, 4, 2 and 1; any other code keeps the
            // current facing.
            switch(script[scriptStep][4])
            {
            case 1: // '\001'
                player.setDirection((byte)8);
                break;

            case 2: // '\002'
                player.setDirection((byte)4);
                break;

            case 3: // '\003'
                player.setDirection((byte)2);
                break;

            case 4: // '\004'
                player.setDirection((byte)1);
                break;
            }
            // Changing bank abandons the script (scriptStep 0, activeScript null), starts the loader
            // thread and returns, so scriptStep is not advanced.
            if(currentBank != script[scriptStep][1])
            {
                currentBank = (short)(script[scriptStep][1] & 0xff);
                loadProgress = 0;
                currentStage = 8;
                fadeIn = false;
                paused2 = false;
                Battlefield.activeScript = null;
                scriptStep = 0;
                loaderTask = taskNewGame;
                (new Thread(stateRunner)).start();
                needsRedraw = true;
                return;
            }
            // Within the same bank only a redraw is needed.
            redrawMap();
            paused2 = false;
            break;

        case 2: // '\002'
            // With bit 1 the command only clears paused2 once map object objectIndex exists; scriptStep still
            // advances either way.
            if((script[scriptStep][1] & 1) != 0)
            {
                int objectIndex = (script[scriptStep][2] & 0xff) << 8 | script[scriptStep][3] & 0xff;
                if(mapObjects[objectIndex] != null)
                    paused2 = false;
            } else
            if((script[scriptStep][1] & 2) != 0)
            {
                // With bit 2 the player is sent to a tile, and bit 0x10 ORs 0x80 into the last
                // argument; while a route is still active it returns without advancing.
                paused2 = false;
                if(player.moving)
                    return;
                player.startMove(script[scriptStep][3] & 0xff, script[scriptStep][4] & 0xff, 0, (byte)((script[scriptStep][1] & 0x10) == 0 ? script[scriptStep][2] : script[scriptStep][2] | 0x80));
            } else
            {
                // Otherwise a pixel destination is stored and paused set, e.g. tile (3,7) gives
                // (48,112).
                paused2 = false;
                paused = true;
                destX = (script[scriptStep][3] & 0xff) << 4;
                destY = (script[scriptStep][4] & 0xff) << 4;
                break;
            }
            break;

        case 23: // '\027'
            activeActor = Animation.sprites[script[scriptStep][1] & 0xff];
            if((script[scriptStep][2] & 1) != 0)
            {
                // With bit 0 the two operand bytes name a target: 0 spawns nothing, 1 is the
                // player (offset 8,24), and n of 2 or more is map object n-2, lowered by 8 unless
                // tall.
                if(((script[scriptStep][3] & 0xff) << 8 | script[scriptStep][4] & 0xff) == 0)
                    break;
                if(((script[scriptStep][3] & 0xff) << 8 | script[scriptStep][4] & 0xff) == 1)
                    effects.addElement(activeActor.spawnCopy(player.posX + 8, player.posY + 24));
                else
                    effects.addElement(activeActor.spawnCopy(mapObjects[((script[scriptStep][3] & 0xff) << 8 | script[scriptStep][4] & 0xff) - 2].posX + 8, mapObjects[((script[scriptStep][3] & 0xff) << 8 | script[scriptStep][4] & 0xff) - 2].posY + (mapObjects[((script[scriptStep][3] & 0xff) << 8 | script[scriptStep][4] & 0xff) - 2].tall ? 0 : 8)));
            } else
            {
                // Otherwise the operands are a tile, centred by adding 8: tile (2,3) gives
                // (40,56).
                effects.addElement(activeActor.spawnCopy(((script[scriptStep][3] & 0xff) << 4) + 8, ((script[scriptStep][4] & 0xff) << 4) + 8));
            }
            break;

        case 32: // ' '
            resetScene(false);
            break;

        case -116: 
            // With bit 2 every flag in the range from flagId up to, but not including, the end value is
            // changed; bit 8 sets, bit 4 toggles, otherwise the flags are cleared, and a single
            // flag follows the same rule.
            if((script[scriptStep][1] & 2) != 0)
            {
                int flagId = (script[scriptStep][2] & 0xff) << 8 | script[scriptStep][3] & 0xff;
                for(int endFlag = (script[scriptStep][4] & 0xff) << 8 | script[scriptStep][5] & 0xff; flagId < endFlag; flagId++)
                    if((script[scriptStep][1] & 8) != 0)
                        setFlag(flagId);
                    else
                    if((script[scriptStep][1] & 4) != 0)
                        toggleFlag(flagId);
                    else
                        clearFlag(flagId);

            } else
            if((script[scriptStep][1] & 8) != 0)
                setFlag((script[scriptStep][2] & 0xff) << 8 | script[scriptStep][3] & 0xff);
            else
            if((script[scriptStep][1] & 4) != 0)
                toggleFlag((script[scriptStep][2] & 0xff) << 8 | script[scriptStep][3] & 0xff);
            else
                clearFlag((script[scriptStep][2] & 0xff) << 8 | script[scriptStep][3] & 0xff);
            for(int m = monsters.length - 1; m != -1; m--)
                monsters[m].dead = isFlagSet(monsters[m].defeatFlag, true);

            break;

        case -8: // '\370'
            // Jump: the last byte of the row becomes scriptStep, and the increment at the end of
            // the method then runs the command after it, e.g. a target of 5 runs command 6 next.
            scriptStep = (byte)(script[scriptStep][script[scriptStep].length - 1] & 0xff);
            break;

        case 12: // '\f'
            // Bit 0x80 of byte 2 asks for a message; eventData packs byte 1 into bits 16-23 above
            // the 15-bit id.
            if((script[scriptStep][2] & 0x80) != 0)
            {
                renderFlags |= 8;
                eventData = (script[scriptStep][1] & 0xff) << 16 | (script[scriptStep][2] & 0x7f) << 8 | script[scriptStep][3] & 0xff;
                paused2 = false;
                needsRedraw = true;
            }
            // Bit 0x80 of byte 1 chooses between adding and consuming, its low 7 bits give the
            // amount, and the id has 15 bits; copySkills runs after either one.
            if((script[scriptStep][1] & 0x80) != 0)
                Hero.addItem((script[scriptStep][2] & 0x7f) << 8 | script[scriptStep][3] & 0xff, script[scriptStep][1] & 0x7f);
            else
                Hero.consumeItem(Item.items[(script[scriptStep][2] & 0x7f) << 8 | script[scriptStep][3] & 0xff], script[scriptStep][1] & 0x7f);
            copySkills();
            break;

        case 18: // '\022'
            // A 23-bit experience amount given to every active unit, e.g. bytes 0x00, 0x01, 0xF4
            // give 500.
            int exp = (script[scriptStep][1] & 0x7f) << 16 | (script[scriptStep][2] & 0xff) << 8 | script[scriptStep][3] & 0xff;
            for(int u = 0; u < Hero.activeUnits.length; u++)
                Hero.activeUnits[u].gainExp(exp, false);

            if((script[scriptStep][1] & 0x80) != 0)
            {
                renderFlags |= 4;
                // Bit 0x800000 marks this message apart from the item message, which uses the same
                // eventData.
                eventData = 0x800000 | (script[scriptStep][1] & 0x7f) << 16 | (script[scriptStep][2] & 0xff) << 8 | script[scriptStep][3] & 0xff;
                paused2 = false;
                needsRedraw = true;
            }
            break;

        case 20: // '\024'
            if((script[scriptStep][1] & 0x80) != 0)
                Hero.addActiveUnit(script[scriptStep][2] & 0xff);
            else
                Hero.removeActiveUnit(script[scriptStep][2] & 0xff);
            // The unit count may have changed, so the order is rebuilt as the identity: three
            // units give {0,1,2}.
            actorOrder = new byte[Hero.activeUnits.length];
            for(int n = actorOrder.length - 1; n != -1; n--)
                actorOrder[n] = (byte)n;

            break;

        case 21: // '\025'
            {
                // The new leader joins the active units before it takes over as player.
                Hero.addActiveUnit(script[scriptStep][1] & 0xff);
                // the new leader takes over the old one's place and facing
                int posX = player.posX;
                int posY = player.posY;
                byte direction = player.directionMask;
                player = Hero.unitRoster[script[scriptStep][1] & 0xff];
                player.posX = posX;
                player.posY = posY;
                player.setDirection(direction);
                needsRedraw = true;
                paused2 = false;
                break;
            }

        case 22: // '\026'
            // The unit index is the low nibble of byte 1 followed by the high nibble of byte 2,
            // the skill id is 12 bits, and bits 4-5 of byte 1 give a 0-3 argument; e.g. 0x82,
            // 0x35, 0x10 add skill 1296 to unit 35 with argument 0.
            if((script[scriptStep][1] & 0x80) != 0)
                Hero.unitRoster[(script[scriptStep][1] & 0xf) << 4 | script[scriptStep][2] >> 4 & 0xf].addSkill((script[scriptStep][2] & 0xf) << 8 | script[scriptStep][3] & 0xff, script[scriptStep][1] >> 4 & 3);
            else
                Hero.unitRoster[(script[scriptStep][1] & 0xf) << 4 | script[scriptStep][2] >> 4 & 0xf].removeSkill((script[scriptStep][2] & 0xf) << 8 | script[scriptStep][3] & 0xff);
            break;

        case 25: // '\031'
            // Bit 0x80 adds the entry and otherwise removes it; recalcStats then rebuilds the
            // unit's stats from the new list.
            if((script[scriptStep][1] & 0x80) != 0)
                Hero.unitRoster[script[scriptStep][2] & 0xff].statuses = Status.addEntry(script[scriptStep][1] & 0x7f, Hero.unitRoster[script[scriptStep][2] & 0xff].statuses);
            else
                Hero.unitRoster[script[scriptStep][2] & 0xff].statuses = Status.removeEntry(script[scriptStep][1] & 0x7f, Hero.unitRoster[script[scriptStep][2] & 0xff].statuses);
            Hero.unitRoster[script[scriptStep][2] & 0xff].recalcStats();
            break;

        case -56: // '\310'
            // Conditional jump: when the flag test fails, execution continues after the target in
            // the row's last byte. Bit 0 of byte 4 chooses the test: 0 needs the flag set, 1 needs
            // it clear.
            if((script[scriptStep][1] & 0x40) != 0)
            {
                if(!isFlagSet((script[scriptStep][2] & 0xff) << 8 | script[scriptStep][3] & 0xff, (script[scriptStep][4] & 1) == 0))
                    scriptStep = (byte)(script[scriptStep][script[scriptStep].length - 1] & 0xff);
                break;
            }
            // level check without any action
            if((script[scriptStep][1] & 0x7f) == 0 && (script[scriptStep][3] & 0x40) != 0 && Hero.unitRoster[script[scriptStep][2] & 0xff].level <= (script[scriptStep][4] & 0xff))
            {
            }
            break;

        default:
            break;
        }
        // Reaching the end resets the script and, for activeScript, drops it by reference.
        if(++scriptStep == script.length)
        {
            paused2 = false;
            scriptStep = 0;
            if(script == Battlefield.activeScript)
                Battlefield.activeScript = null;
        }
    }

    /**
     * Forgets the current bank and pack so nothing is reused, clears queued skills and images, and
     * then starts the loader thread. With restart true it loads without fade-in in mode
     * taskRestart.
     */
    public static void resetScene(boolean restart)
    {
        loadProgress = 0;
        currentStage = 8;
        currentBank = -1;
        currentPack = -1;
        Hero.inventory.removeAllElements();
        Animation.clearImage();
        fadeIn = !restart;
        loaderTask = restart ? taskRestart : taskStartup;
        backgroundImage = null;
        System.gc();
        (new Thread(stateRunner)).start();
    }

    /**
     * Flag i is bit i%8 of storyFlags[i/8]; e.g. flag 19 is bit 3 of storyFlags[2].
     */
    private void toggleFlag(int i)
    {
        storyFlags[i / 8] ^= 1 << i % 8;
    }

    public static void setFlag(int i)
    {
        storyFlags[i / 8] |= 1 << i % 8;
    }

    public static void clearFlag(int i)
    {
        storyFlags[i / 8] &= ~(1 << i % 8);
    }

    /**
     * With flag true this reports whether the bit is set, and with false whether it is clear. Flag
     * 25 always returns helpDialogs, whatever the argument.
     */
    public static boolean isFlagSet(int i, boolean set)
    {
        if(i == 25)
            return helpDialogs;
        if(set && (storyFlags[i / 8] >> i % 8 & 1) != 0)
            return true;
        else
            return !set && (storyFlags[i / 8] >> i % 8 & 1) == 0;
    }

    private static boolean hasVdM2Resource()
    {
        // True when readRecord finds record 0 in the named store.
        return readRecord("VD_M2", 0) != null;
    }

    /**
     * Loads the resource named after the number (track 4 reads "4.mid"), applies the mute and
     * volume settings, loops it forever and waits 250 ms. Any failure sets currentTrack to -1 so a
     * later call tries again. It never stops an older player; callers do that first.
     */
    private static void playTrack(int track)
    {
        currentTrack = track;
        try
        {
            musicPlayer = Manager.createPlayer(((Object)VD.instance).getClass().getResourceAsStream((new StringBuffer()).append(track).append(".mid").toString()), "audio/midi");
            musicPlayer.realize();
            ((VolumeControl)((Controllable)musicPlayer).getControl("VolumeControl")).setMute(muted);
            ((VolumeControl)((Controllable)musicPlayer).getControl("VolumeControl")).setLevel(volume);
            musicPlayer.setLoopCount(-1);
            musicPlayer.start();
            try
            {
                Thread.sleep(250L);
            }
            catch(Exception ex) { }
        }
        catch(Exception ex)
        {
            currentTrack = -1;
            return;
        }
        finally
        {
            System.gc();
        }
    }

    public static void restartMusic()
    {
        if(!muted && currentTrack >= 0)
        {
            // Copied first because stopMusic sets currentTrack to -1.
            int track = currentTrack;
            if(musicPlayer != null)
                stopMusic();
            playTrack(track);
        }
    }

    public static void playMusic(int track, boolean remember)
    {
        // Asking for the track already playing does nothing. The old track is stopped, and while
        // muted only the request is recorded, for setVolume or restartMusic to start later.
        if(currentTrack == track && musicPlayer != null)
            return;
        if(remember)
            lastTrack = track;
        if(musicPlayer != null)
            stopMusic();
        if(muted)
        {
            currentTrack = track;
            return;
        }
        playTrack(track);
    }

    public static void stopMusic()
    {
        // In the finally block the player is dropped even when stop or close throws
        // MediaException.
        currentTrack = -1;
        if(musicPlayer != null)
            try
            {
                musicPlayer.stop();
                musicPlayer.close();
                try
                {
                    Thread.sleep(250L);
                }
                catch(Exception ex) { }
            }
            catch(MediaException ex)
            {
                return;
            }
            finally
            {
                musicPlayer = null;
                System.gc();
            }
    }

    public static void setVolume(int level)
    {
        // Clamped to 0..maxVolume, e.g. 150 becomes 120 and -5 becomes 0 and mutes. With no player
        // and sound on, restartMusic starts a track recorded while muted.
        volume = level;
        if(volume < 0)
            volume = 0;
        if(volume > maxVolume)
            volume = maxVolume;
        muted = volume <= 0;
        if(musicPlayer != null)
        {
            ((VolumeControl)((Controllable)musicPlayer).getControl("VolumeControl")).setMute(muted);
            ((VolumeControl)((Controllable)musicPlayer).getControl("VolumeControl")).setLevel(volume);
        } else
        if(!muted)
            restartMusic();
    }

    public static void playMusicForMap(int map)
    {
        // Maps 0-26 choose track 4 or 8 and remember it; any other map leaves the music as it is.
        switch(map)
        {
        case 0: // '\0'
        case 2: // '\002'
        case 4: // '\004'
        case 5: // '\005'
        case 8: // '\b'
        case 9: // '\t'
        case 10: // '\n'
        case 18: // '\022'
        case 19: // '\023'
        case 20: // '\024'
        case 21: // '\025'
            playMusic(4, true);
            break;

        case 1: // '\001'
        case 3: // '\003'
        case 6: // '\006'
        case 7: // '\007'
        case 11: // '\013'
        case 12: // '\f'
        case 13: // '\r'
        case 14: // '\016'
        case 15: // '\017'
        case 16: // '\020'
        case 17: // '\021'
        case 22: // '\026'
        case 23: // '\027'
        case 24: // '\030'
        case 25: // '\031'
        case 26: // '\032'
            playMusic(8, true);
            break;

        default:
            break;
        }
    }

    private static void loadTitleImage()
    {
        try
        {
            // The old image is released and collected before the new one is decoded, so both are
            // never held at once; on failure the field stays null.
            menuBackground = null;
            System.gc();
            menuBackground = Image.createImage("/t.png");
        }
        catch(IOException ex)
        {
            return;
        }
        finally
        {
            System.gc();
        }
    }

    private static void loadUiImages()
    {
        try
        {
            iconSheet = null;
            spriteSheet = null;
            System.gc();
            // If sys.png fails, spriteSheet is not loaded and stays null too.
            iconSheet = Image.createImage("/sys.png");
            spriteSheet = Image.createImage("/trans.png");
        }
        catch(IOException ex)
        {
            return;
        }
        finally
        {
            System.gc();
        }
    }

    private static void loadResource(String s)
    {
        // Reads the whole resource into a new dataBuffer sized by available(); on IOException it
        // keeps whatever was read.
        dataStream = new DataInputStream(((Object)VD.instance).getClass().getResourceAsStream(s));
        try
        {
            dataBuffer = new byte[dataStream.available()];
            dataStream.readFully(dataBuffer);
            dataStream.close();
        }
        catch(IOException ex)
        {
            return;
        }
        finally
        {
            dataStream = null;
            System.gc();
        }

    }

    /**
     * /bin.dat starts with a count n and then n offsets relative to the end of that header; the
     * header size (n+1)*4 is added to each, e.g. n=3 turns offset 0 into 16. It only runs while
     * fileOffsets is null.
     */
    private static void loadFileTable()
    {
        if(fileOffsets == null)
            try
            {

                byte dummy[] = new byte[1];
                DataInputStream in = new DataInputStream(dummy.getClass().getResourceAsStream("/bin.dat"));
                int i = in.readInt();
                fileOffsets = new int[i];
                int headerSize = (i + 1) * 4;
                for(int k = 0; k < i; k++)
                {
                    int l = in.readInt();
                    fileOffsets[k] = headerSize + l;
                }

                in.close();
            }
            catch(Exception exception)
            {
                System.out.println((new StringBuffer()).append("BamFS getFileTable error: ").append(exception.toString()).toString());
            }
    }

    /**
     * File i spans fileOffsets[i] up to fileOffsets[i+1], so the last table entry only marks an
     * end. It reopens /bin.dat and skips to the start on every call, and returns a one-byte array
     * if anything fails.
     */
    public static byte[] getFile(int i)
    {
        loadFileTable();
        byte data[] = new byte[1];
        try
        {
            DataInputStream in = new DataInputStream(data.getClass().getResourceAsStream("/bin.dat"));
            data = new byte[fileOffsets[i + 1] - fileOffsets[i]];
            in.skipBytes(fileOffsets[i]);
            in.readFully(data);
            in.close();
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("BamFS getFile error: ").append(exception.toString()).toString());
        }
        return data;
    }

    public static Image getImage(int i)
    {
        Image image = null;
        try
        {
            byte data[] = getFile(i);
            image = Image.createImage(data, 0, data.length);
            data = null;
            // Dropping the table makes the next getFile read it again from /bin.dat.
            fileOffsets = null;
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("BamFS createImage error:").append(exception.toString()).toString());
        }
        return image;
    }

    /**
     * Rebuilds the VDBattle store by deleting it and appending packed files 1 to 27 in order.
     * After each one loadProgress equals that file's number, and memory is collected after files
     * 9, 18 and 27.
     */
    private static void loadBattleSprites()
    {
        loadingMessage = "Create Sprites";
        needsRedraw = true;
        deleteStore("VDBattle");
        loadingMessage = "Create Sprites";
        needsRedraw = true;
        writeRecord("VDBattle", getFile(1), 0, -1, false);
        loadProgress = 1;
        writeRecord("VDBattle", getFile(2), 0, -1, false);
        loadProgress = 2;
        writeRecord("VDBattle", getFile(3), 0, -1, false);
        loadProgress = 3;
        writeRecord("VDBattle", getFile(4), 0, -1, false);
        loadProgress = 4;
        writeRecord("VDBattle", getFile(5), 0, -1, false);
        loadProgress = 5;
        writeRecord("VDBattle", getFile(6), 0, -1, false);
        loadProgress = 6;
        writeRecord("VDBattle", getFile(7), 0, -1, false);
        loadProgress = 7;
        writeRecord("VDBattle", getFile(8), 0, -1, false);
        loadProgress = 8;
        writeRecord("VDBattle", getFile(9), 0, -1, false);
        loadProgress = 9;
        System.gc();
        needsRedraw = true;
        writeRecord("VDBattle", getFile(10), 0, -1, false);
        loadProgress = 10;
        writeRecord("VDBattle", getFile(11), 0, -1, false);
        loadProgress = 11;
        writeRecord("VDBattle", getFile(12), 0, -1, false);
        loadProgress = 12;
        writeRecord("VDBattle", getFile(13), 0, -1, false);
        loadProgress = 13;
        writeRecord("VDBattle", getFile(14), 0, -1, false);
        loadProgress = 14;
        writeRecord("VDBattle", getFile(15), 0, -1, false);
        loadProgress = 15;
        writeRecord("VDBattle", getFile(16), 0, -1, false);
        loadProgress = 16;
        writeRecord("VDBattle", getFile(17), 0, -1, false);
        loadProgress = 17;
        writeRecord("VDBattle", getFile(18), 0, -1, false);
        loadProgress = 18;
        System.gc();
        writeRecord("VDBattle", getFile(19), 0, -1, false);
        loadProgress = 19;
        writeRecord("VDBattle", getFile(20), 0, -1, false);
        loadProgress = 20;
        writeRecord("VDBattle", getFile(21), 0, -1, false);
        loadProgress = 21;
        writeRecord("VDBattle", getFile(22), 0, -1, false);
        loadProgress = 22;
        writeRecord("VDBattle", getFile(23), 0, -1, false);
        loadProgress = 23;
        writeRecord("VDBattle", getFile(24), 0, -1, false);
        loadProgress = 24;
        writeRecord("VDBattle", getFile(25), 0, -1, false);
        loadProgress = 25;
        writeRecord("VDBattle", getFile(26), 0, -1, false);
        loadProgress = 26;
        writeRecord("VDBattle", getFile(27), 0, -1, false);
        loadProgress = 27;
        System.gc();
    }

    /**
     * Drops the shared tables so they can be collected; code that uses them afterwards needs them
     * loaded again.
     */
    private static void releaseData()
    {
        // release unused resources
        // release cache here
        Item.items = null;
        Item.typeNames = null;
        Animation.pool = null;
        Animation.sprites = null;
        Status.types = null;
        Skill.entries = null;
        Monster.pool = null;
        Hero.unitRoster = null;
        Hero.activeUnits = null;
        Talent.talents = null;

        System.gc();
    }

    /*
     * Decodes the game's packed data resources into static tables held by other classes. loadGameData
     * reads "/game.dat" into the shared dataBuffer and then passes a single offset through a fixed
     * chain of private readers. Each reader decodes one table and returns the offset just past the
     * bytes it used, so the readers must run in exactly this order. Loading progress and a status text
     * go into static fields, with needsRedraw set so a loading screen can show them. Dialog
     * blocks are copied into a record store once, guarded by a flag record.
     */

	public static Animation primaryEffect = null;
	public static Animation secondaryEffect = null;
	
	public static int actionIdx = 0;
	private static int widthUnit;
	private static int heightUnit;
	private static int areaUnit;
	public static int tickCount;
	private long begin;
	
	/**
	 * firstTime gates the sprite, image, face and dialog loading. The tables from game.dat are
	 * decoded on every call.
	 */
	public static void loadGameData(boolean firstTime) {
		int dp;
		firstLoad = true;
		releaseData();
		loadingMessage = "Create Sprites";
		needsRedraw = true;
		if (firstTime) {
			loadBattleSprites();
		}
		loadingMessage = "Init Graphics";
		needsRedraw = true;
		
		loadProgress = 28;
		
		loadingMessage = "Loading Items";
		needsRedraw = true;
		loadItemData();
		loadProgress = 35;
		loadingMessage = "Loading NPCs";
		needsRedraw = true;
		System.gc();
		loadResource("/game.dat");
		// Big-endian unsigned count. For example, bytes 0x01,0x2C give 300, so storyFlags gets 300/8+1
		// = 38 bytes.
		int buf = (dataBuffer[5] & 255) << 8 | dataBuffer[6] & 255;
		storyFlags = new byte[buf / 8 + 1];
		
		loadProgress = 37;
		if (firstTime) {
			// Only slot 0 is filled; slot 1 is passed on as null.
			Image[] imgs = new Image[2];
			imgs[0] = getImage(28);
			System.gc();
			MapObject.setImages(imgs);
			imgs = null;
		}
		loadProgress = 55;
		needsRedraw = true;
		loadingMessage = "Loading Faces";
		if (firstTime) {
			faceImage = getImage(31);
			System.gc();
		}
		loadProgress = 60;
		loadingMessage = "Init Dialogs";
		needsRedraw = true;
		// The dialogs are copied only when no VDMFlag record exists yet. The loop also stops early
		// once VD.destroying is set.
		if (firstTime && !VD.destroying) {
			byte[] flg = readRecord("VDMFlag", 0);
			if (flg == null) {
				deleteStore("VDMDialog");
				// loadResource replaces dataBuffer, so game.dat is parked in gameData and restored
				// below. The readers that follow depend on getting it back.
				byte[] gameData = dataBuffer;
				dataBuffer = null;
				loadResource("/story.dat");
				loadProgress = 65;
				// copy every dialog block listed in game.dat's index from story.dat into the record store
				for (int i = 0; i < ((gameData[11] & 255) << 8 | gameData[12] & 255)
				&& !VD.destroying; i++) {
					// Index entries are 5 bytes each, starting at offset 13; entry i begins at
					// 13+5i. Bytes 2–4 form a 24-bit value that becomes the third argument, and
					// bytes 0–1 a 16-bit value that becomes the fourth.
					writeRecord("VDMDialog", dataBuffer,
					(gameData[13 + i * 5 + 2] & 255)
					<< 16 | (gameData[13 + i * 5 + 3] & 255) << 8
					| gameData[13 + i * 5 + 4] & 255,
					(gameData[13 + i * 5] & 255) << 8
					| gameData[13 + i * 5 + 1] & 255,
					false);
				}
				
				dataBuffer = null;
				dataBuffer = gameData;
				gameData = null;
				System.gc();
			} else {
				
				System.err.println("Dialog muss nicht geladen werden");
			}
		}
		
		loadProgress = 80;
		needsRedraw = true;
		currentBank = (short) dataBuffer[0];
		// The string tables start right after the index. With 4 index entries, they start at
		// 13+4*5 = 33.
		int dptr = 13 + ((dataBuffer[11] & 255) << 8 | dataBuffer[12] & 255) * 5;
		dp = readStrings(dptr);
		loadProgress = 82;
		loadingMessage = "Init Battlesystem";
		needsRedraw = true;
		dp = readStatuses(dp);
		loadProgress = 85;
		loadingMessage = "Create Skills";
		needsRedraw = true;
		dp = readSkills(dp);
		loadProgress = 87;
		loadingMessage = "Create Enemies";
		needsRedraw = true;
		dp = readMonsters(dp);
		loadProgress = 90;
		loadingMessage = "Create Heros";
		needsRedraw = true;
		dp = decodeUnits(dp);
		loadProgress = 92;
		loadingMessage = "Create Talents";
		needsRedraw = true;
		// This first group of talents is read into Talent objects that are not stored here; the loop
		// moves dp past their bytes. The second group is kept in Talent.talents.
		int ntal = dataBuffer[dp++] & 255;
		for (int i = ntal - 1; i != -1; i--) {
			Talent t = new Talent();
			dp = readTalent(t, dp);
		}
		
		int tcnt = dataBuffer[dp++] & 255;
		Talent.talents = new Talent[tcnt];
		for (int i = 0; i < Talent.talents.length; i++) {
			Talent.talents[i] = new Talent();
			dp = readTalent(Talent.talents[i], dp);
		}
		loadProgress = 95;
		loadingMessage = "Create Menu";
		needsRedraw = true;
		
		dp = readSprites(dp);
		loadProgress = 96;
		needsRedraw = true;
		dp = readAnimationPool(dp);
		loadProgress = 97;
		needsRedraw = true;
		// Runs only after every table has been decoded.
		for (int i = 0; i < Hero.unitRoster.length; i++) {
			Hero.unitRoster[i].recalcStats();
		}
		
		// firstLoad is always true at this point. If the flag record is missing, it is written, so
		// the dialog copy above is skipped on later first loads.
		if (firstLoad) {
			byte[] flg = readRecord("VDMFlag", 0);
			if (flg == null && !VD.destroying)
				writeRecord("VDMFlag", new byte[1], 0, -1, true);
		}
		System.gc();
	}
	
	/**
	 * True only in stage 8 while loaderTask equals taskStartup, which the shown code never changes
	 * from 1.
	 */
	public static boolean isBusy() {
		return currentStage == 8 && loaderTask == taskStartup;
	}
	
	/**
	 * Layout: a count byte, then for each sprite a type byte and a path count. Each path has a
	 * length byte followed by 3 bytes per entry.
	 */
	private static int readSprites(int dp) {
		int limit = dataBuffer[dp++] & 255;
		Animation.sprites = new Animation[limit];
		int dst = 0;
		int src = 0;
		for (int i = 0; i < Animation.sprites.length; i++) {
			Animation sprite = new Animation();
			Animation.sprites[i] = sprite;
			sprite.type = dataBuffer[dp++];
			sprite.pathFrames = new int[dataBuffer[dp++] & 255][0];
			for (int j = 0; j < sprite.pathFrames.length; j++) {
				sprite.pathFrames[j] = new int[dataBuffer[dp++] & 255];
				for (int k = 0; k < sprite.pathFrames[j].length; k++) {
					// three bytes packed into one int, with the sign bits of the upper two moved up
					dst = dataBuffer[dp++] & 255;
					src = dataBuffer[dp++];
					// Worked case: the bytes 0x05,0x81,0x02 give 5 | 1<<25 | 1<<16 | 2<<8 =
					// 0x02010205.
					dst |= (src & 128) << 18 | (src & 127) << 16;
					src = dataBuffer[dp++];
					dst |= (src & 128) << 17 | (src & 127) << 8;
					sprite.pathFrames[j][k] = dst;
				}
			}
		}
		limit = 0;
		dst = 0;
		src = 0;
		System.gc();
		return dp;
	}
	
	/**
	 * For each pool entry: a type byte, a frame count, and one unsigned byte (0–255) per frame.
	 */
	private static int readAnimationPool(int dp) {
		int limit = dataBuffer[dp++] & 255;
		Animation.pool = new Animation[limit];
		int off = 0;
		int rc = 0;
		for (int i = 0; i < Animation.pool.length; i++) {
			Animation anim = new Animation();
			Animation.pool[i] = anim;
			anim.type = dataBuffer[dp++];
			anim.frames = new int[dataBuffer[dp++] & 255];
			for (int j = 0; j < anim.frames.length; j++) {
				anim.frames[j] = dataBuffer[dp++] & 255;
			}
		}
		limit = 0;
		rc = 0;
		off = 0;
		System.gc();
		return dp;
	}
	
	/**
	 * Each row's length is the low 7 bits of its length byte, so a row holds at most 127 bytes;
	 * the top bit is ignored.
	 */
	private static int readStrings(int dp) {
		int rows = dataBuffer[dp] & 255;
		Item.typeNames = new byte[rows][0];
		dp++;
		for (int i = 0; i < Item.typeNames.length; i++) {
			int cols = dataBuffer[dp] & 127;
			Item.typeNames[i] = new byte[cols];
			dp++;
			System.arraycopy(dataBuffer, dp,
			Item.typeNames[i], 0, Item.typeNames[i].length);
			dp += Item.typeNames[i].length;
		}
		return dp;
	}
	
	private static int readStatuses(int dp) {
		int limit = dataBuffer[dp++] & 255;
		Status.types = new Status[limit];
		Status status = null;
		int b = 0;
		for (int i = 0; i < Status.types.length; i++) {
			status = new Status();
			Status.types[i] = status;
			// The top 3 bits give kind and the low 5 bits give the frame count. For example, 0xA3
			// gives kind 5 and 3 frames.
			status.kind = (byte) (dataBuffer[dp] >> 5 & 7);
			status.frames = new byte[dataBuffer[dp] & 31];
			dp++;
			System.arraycopy(dataBuffer, dp, status.frames, 0,
			status.frames.length);
			dp += status.frames.length;
			// In one byte, the top bit marks solid and the low 7 bits hold hitPoints.
			status.solid = (dataBuffer[dp] & 128) != 0;
			status.hitPoints = (byte) (dataBuffer[dp++] & 127);
			// the first entry carries no further data
			if (i <= 0)
				continue;
			// Each set bit, from 128 down to 1, means that stat follows in the stream. Bit 64 adds
			// two bytes: attack and then defense.
			b = dataBuffer[dp++];
			if ((b & 128) != 0) {
				status.accuracyBonus = dataBuffer[dp++];
			}
			if ((b & 64) != 0) {
				status.duration = dataBuffer[dp++];
				status.cureChance = dataBuffer[dp++];
			}
			if ((b & 32) != 0) {
				status.dropChance = dataBuffer[dp++];
			}
			if ((b & 16) != 0) {
				status.attackPercent = dataBuffer[dp++];
			}
			if ((b & 8) != 0) {
				status.defensePercent = dataBuffer[dp++];
			}
			if ((b & 4) != 0) {
				status.magicPercent = dataBuffer[dp++];
			}
			if ((b & 2) != 0) {
				status.resistPercent = dataBuffer[dp++];
			}
			if ((b & 1) != 0) {
				status.speedPercent = dataBuffer[dp++];
			}
			// The high nibble is level and the low nibble is experience.
			status.specialFlags = (byte) (dataBuffer[dp] >> 4 & 15);
			status.ailments = (byte) (dataBuffer[dp++] & 15);
			if (i <= 0)
				continue;
			status.spriteIndex = dataBuffer[dp++];
			b = dataBuffer[dp++];
			if ((b & 128) != 0) {
				status.armorBonuses = new short[dataBuffer[dp++] & 255];
				dp = readShortArray(status.armorBonuses, dp);
			}
			// Bits 5–6 of b go to team bits 0–1 and bit 4 goes to the byte's sign bit. For
			// example, b = 0x70 gives team 0x83, so the cooldown is read.
			status.healthTick = (byte) (b >> 5 & 3);
			status.healthTick |= (byte) ((b >> 4 & 1) << 7);
			if ((status.healthTick & 3) != 0) {
				status.healthAmount = dataBuffer[dp++];
				if (status.solid) {
					status.range = dataBuffer[dp++];
					status.rarity = dataBuffer[dp++];
				}
			}
			// Same scheme as team, one field lower: bits 2–3 become weight bits 0–1, and bit 1
			// becomes bit 7.
			status.energyTick = (byte) (b >> 2 & 3);
			status.energyTick |= (byte) ((b >> 1 & 1) << 7);
			if ((status.energyTick & 3) != 0) {
				status.energyAmount = dataBuffer[dp++];
				if (status.solid) {
					status.tier = dataBuffer[dp++];
					status.flags = dataBuffer[dp++];
				}
			}
		}
		status = null;
		b = 0;
		System.gc();
		return dp;
	}
	
	private static int readSkills(int dp) {
		Skill.entries = new Skill[dataBuffer[dp++] & 255];
		Skill skill = null;
		byte[] str = null;
		int off = 0;
		int b = 0;
		for (int i = 0; i < Skill.entries.length; i++) {
			skill = new Skill();
			Skill.entries[i] = skill;
			skill.label = new byte[dataBuffer[dp] & 31];
			dp++;
			System.arraycopy(dataBuffer, dp, skill.label, 0,
			skill.label.length);
			dp += skill.label.length;
			off = dp++;
			// Bits 6–7 give the number of infos minus one (1 to 4). Bits 4–5 give tier, bit 3
			// gives rank, and bits 0–2 go into b.
			skill.infos = new SkillLevel[(dataBuffer[off] >> 6 & 3) + 1];
			skill.infos[0] = skill.createInfo();
			skill.tier = (byte) (dataBuffer[off] >> 4 & 3);
			skill.rank = (byte) (dataBuffer[off] >> 3 & 1);
			skill.infos[0].energyCost = dataBuffer[dp++];
			skill.infos[0].blockingAilments = (byte) (dataBuffer[dp] >> 4 & 15);
			skill.infos[0].pierceFlags = (byte) ((dataBuffer[dp] >> 2
			& 1) << 4);
			skill.infos[0].pierceFlags |= (byte) (dataBuffer[dp] >> 1 & 1);
			// b gathers the low 3 bits of the first header byte and, as bit 3, bit 0 of the
			// second. Bit 1 governs altEffect, 2 projectileAnimation, 4 impactAnimation and 8 statusChances.
			b = (byte) (dataBuffer[off] & 7
			| (dataBuffer[dp] & 1) << 3);
			off = 0;
			// Bit 3 of the second byte says a drain byte follows.
			if ((dataBuffer[dp++] & 8) != 0) {
				skill.infos[0].drain = dataBuffer[dp++];
			}
			skill.infos[0].effect = dataBuffer[dp++];
			skill.infos[0].hasAltEffect = (b & 1) != 0;
			if ((b & 1) != 0) {
				skill.infos[0].altEffect = (short) (dataBuffer[dp++] << 4
				| dataBuffer[dp++]);
			}
			skill.damages = new int[dataBuffer[dp++] & 255];
			dp = readMediumIntArray(skill.damages, dp);
			if ((b & 8) != 0) {
				skill.statusChances = new short[dataBuffer[dp++] & 255];
				dp = readShortArray(skill.statusChances, dp);
			} else {

				skill.statusChances = new short[0];
			}
			
			// rangeKind and areaSize are split across two bytes. With the bytes 0x35,0xA7 and a
			// non-zero tier, rangeKind = 0x30|0x07 = 0x37 and areaSize = 0x50|0x0A = 0x5A. When tier
			// is 0, rangeKind keeps only 0x30.
			skill.infos[0].rangeKind = (byte) (dataBuffer[dp] & 112
			| ((skill.tier == 0) ? 0 : (dataBuffer[dp + 1] & 15)));
			skill.infos[0].areaSize = (byte) ((dataBuffer[dp] & 15) << 4
			| (dataBuffer[dp + 1] & 240) >> 4);
			dp += 2;
			if ((b & 4) != 0) {
				skill.infos[0].impactAnimation = (short) (dataBuffer[dp++] << 4
				| dataBuffer[dp++] & 15);
			}
			if ((b & 2) != 0) {
				skill.infos[0].projectileAnimation = (short) (dataBuffer[dp++] << 4
				| dataBuffer[dp++] & 15);
			}
			// The low 2 bits give level and the upper 6 bits give count.
			skill.level = (byte) (dataBuffer[dp] & 3);
			skill.icon = (byte) (dataBuffer[dp++] >> 2 & 63);
			// further entries only store what differs from the first one
			for (int j = 1; j < skill.infos.length; j++) {
				skill.infos[j] = skill.createInfo();
				// a and c are flag bytes. A set bit reads the field from the stream; a clear bit
				// copies it from infos[0].
				byte a = dataBuffer[dp++];
				byte c = dataBuffer[dp++];
				if ((a & 8) != 0) {
					skill.infos[j].blockingAilments = (byte) (dataBuffer[dp++] >> 4
					& 15);
				} else {
					
					skill.infos[j].blockingAilments = skill.infos[0].blockingAilments;
				}
				// When a's bit 7 is set but c's bit 7 is clear, drain is neither read nor copied.
				if ((a & 128) != 0) {
					if ((c & 128) != 0) {
						skill.infos[j].drain = dataBuffer[dp++];
					}
				} else {
					
					skill.infos[j].drain = skill.infos[0].drain;
				}
				
				if ((a & 64) != 0) {
					skill.infos[j].effect = dataBuffer[dp++];
					skill.infos[j].pierceFlags = (byte) ((c & 64) >> 2);
				} else {
					
					skill.infos[j].effect = skill.infos[0].effect;
					
					skill.infos[j].pierceFlags = (byte) (skill.infos[0].pierceFlags
					& 240);
				}
				
				if ((a & 32) != 0) {
					skill.infos[j].hasAltEffect = (c & 8) != 0;
					if ((c & 8) != 0) {
						skill.infos[j].altEffect = (short) (dataBuffer[dp++] << 4
						| dataBuffer[dp++]);
						skill.infos[j].pierceFlags |= (byte) ((c & 32) >> 5);
					}
				} else {
					skill.infos[j].hasAltEffect = skill.infos[0].hasAltEffect;
					skill.infos[j].altEffect = skill.infos[0].altEffect;
					
					skill.infos[j].pierceFlags |= (byte) (skill.infos[0].pierceFlags & 15);
				}
				
				if ((a & 16) != 0) {
					skill.infos[j].energyCost = dataBuffer[dp++];
				} else {
					skill.infos[j].energyCost = skill.infos[0].energyCost;
				}
				
				if ((c & 16) != 0) {
					skill.infos[j].rangeKind = (byte) (dataBuffer[dp] & 15);
				} else {
					
					skill.infos[j].rangeKind = (byte) (skill.infos[0].rangeKind & 15);
				}
				// The offset byte is shared by c's bit 4 and a's bit 2. When its bit 4 is clear,
				// entry 0's upper bits are reused and bit 7 is set as a marker.
				if ((a & 4) != 0) {
					
					if ((dataBuffer[dp] & 16) != 0) {
						skill.infos[j].rangeKind |= (byte) (dataBuffer[dp] & 112);
					} else {
						
						skill.infos[j].rangeKind |= skill.infos[0].rangeKind & 112;
						
						skill.infos[j].rangeKind |= 128;
					}
					
					skill.infos[j].areaSize = dataBuffer[dp + 1];
					dp++;
				} else {
					
					skill.infos[j].rangeKind |= skill.infos[0].rangeKind & 112;
					skill.infos[j].areaSize = skill.infos[0].areaSize;
				}
				// The shared offset byte is consumed once, whichever flag caused it to be read.
				if ((c & 16) != 0 || (a & 4) != 0) {
					
					dp++;
				}
				off = 0;
				if ((c & 4) != 0) {
					// values derived from the base table, scaled by a signed percentage
					skill.infos[j].levelDamages = new short[skill.damages.length];
					off = dataBuffer[dp++] & 255;
					off = ((off & 128) != 0) ? -off : off;
					for (int k = skill.damages.length - 1; k != -1; k--) {
						
						skill.infos[j].levelDamages[k] = (short) (skill.damages[k] & 65535);
						
						skill.infos[j].levelDamages[k] = (short) (skill.infos[j].levelDamages[k] + skill.infos[j].levelDamages[k]
						* off / 100);
					}
				}
				else if ((a & 2) != 0) {
					
					skill.infos[j].levelDamages = new short[skill.damages.length];
					dp = readShortArray(skill.infos[j].levelDamages, dp);
				}
				off = 0;
				if ((c & 2) != 0) {
					
					// Works like levelDamages but starts from the low byte of each statusChances value, so
					// the results wrap to byte range.
					skill.infos[j].levelChances = new byte[skill.statusChances.length];
					off = dataBuffer[dp++] & 255;
					off = ((off & 128) != 0) ? -off : off;
					for (int k = skill.statusChances.length - 1; k != -1; k--) {
						
						skill.infos[j].levelChances[k] = (byte) (skill.statusChances[k] & 255);
						
						skill.infos[j].levelChances[k] = (byte) (skill.infos[j].levelChances[k] + skill.infos[j].levelChances[k]
						* off / 100);
					}
					
				} else if ((a & 1) != 0) {
					skill.infos[j].levelChances = new byte[skill.statusChances.length];
					System.arraycopy(dataBuffer, dp, skill.infos[j].levelChances,
					0, skill.infos[j].levelChances.length);
					dp += skill.infos[j].levelChances.length;
				}
				// The top bit means an override follows in the low 7 bits, scaled by 16. For
				// example, 0x85 gives 80; otherwise entry 0's cost is copied.
				off = dataBuffer[dp++];
				if ((off & 128) != 0) {
					skill.infos[j].impactAnimation = (short) ((off & 127) << 4);
				} else {
					skill.infos[j].impactAnimation = skill.infos[0].impactAnimation;
				}
				off = dataBuffer[dp++];
				if ((off & 128) != 0) {
					skill.infos[j].projectileAnimation = (short) ((off & 127) << 4);
				} else {
					skill.infos[j].projectileAnimation = skill.infos[0].projectileAnimation;
				}
			}
		}
		skill = null;
		str = null;
		off = 0;
		System.gc();
		return dp;
	}
	
	private static int readMonsters(int dp) {
		int count = dataBuffer[dp++] & 255;
		Monster.pool = new Monster[count];
		Monster monster = null;
		byte[] bb = null;
		int off = 0;
		int b = 0;
		for (int i = 0; i < Monster.pool.length; i++) {
			monster = new Monster();
			monster.typeId = i;
			Monster.pool[i] = monster;
			monster.animSequence = new byte[dataBuffer[dp] & 255];
			dp++;
			System.arraycopy(dataBuffer, dp, monster.animSequence,
			0, monster.animSequence.length);
			dp += monster.animSequence.length;
			// attackPower is a 12-bit value: a full byte shifted left by 4, plus the next byte's
			// high nibble. For example, 0x12,0x3F gives 0x123. The low nibble and one more byte
			// are then skipped.
			monster.expReward = (short) (dataBuffer[dp++] << 4);
			monster.expReward |= (short) (dataBuffer[dp] >> 4 & 15);
			dp++;
			dp++;
			monster.attackRange = (short) dataBuffer[dp++];
			b = dataBuffer[dp++];
			// The high nibble plus one gives owner, 1 to 16. Bits 3, 2 and 1 of b select the
			// optional resist, drops and immuneTypes arrays.
			monster.size = (byte) ((b >> 4 & 15) + 1);
			monster.skillTable = new int[dataBuffer[dp++] & 255];
			for (int j = 0; j < monster.skillTable.length; j++) {
				// The first byte fills bits 24–31 and the top 7 bits of the second fill bits
				// 16–22. If bit 0 of the second byte is set, a third byte fills bits 0–7. For
				// example, 0x02,0x05,0x40 gives 0x02020040.
				monster.skillTable[j] = dataBuffer[dp++] << 24;
				monster.skillTable[j] |= (dataBuffer[dp] & 254) << 15;
				if ((dataBuffer[dp++] & 1) != 0) {
					monster.skillTable[j] |= dataBuffer[dp++] & 255;
				}
			}
			monster.modifiers = new int[dataBuffer[dp++] & 255];
			off = dp;
			dp = readMediumIntArray(monster.modifiers, off);
			if ((b & 8) != 0) {
				monster.heroBias = new short[dataBuffer[dp++] & 255];
				dp = readShortArray(monster.heroBias, dp);
			}
			if ((b & 4) != 0) {
				monster.drops = new short[dataBuffer[dp++] & 255];
				dp = readShortArray(monster.drops, dp);
			}
			if ((b & 2) != 0) {
				monster.immuneTypes = new byte[dataBuffer[dp++] & 255];
				System.arraycopy(dataBuffer, dp, monster.immuneTypes,
				0, monster.immuneTypes.length);
				dp += monster.immuneTypes.length;
			}
			monster.statusResists = new short[dataBuffer[dp++] & 255];
			dp = readShortArray(monster.statusResists, dp);
			// the following stats are bit-packed across byte boundaries
			monster.setIdleFrame((short) ((short) ((dataBuffer[dp++] & 255) << 3)
			| (short) ((dataBuffer[dp] & 224) >> 5)));
			monster.setAttackFrame((short) ((short) ((dataBuffer[dp++] & 31) << 6)
			| (short) ((dataBuffer[dp] & 254) >> 2)));
			b = (short) ((short) ((dataBuffer[dp++] & 3) << 8)
			| (short) (dataBuffer[dp++] & 255));
			monster.setAppearance((byte) ((b & 512) >> 2 | b & 31),
			(byte) ((b & 480) >> 5));
			// The next eight values are 7 bits each, packed back to back, so they fill exactly
			// seven bytes. Each field takes the bits the previous one left in the current byte and
			// the rest from the next byte.
			monster.baseAttack = (byte) (dataBuffer[dp] >> 1 & 127);
			monster.baseDefense = (byte) ((dataBuffer[dp++] & 1) << 6);
			monster.baseDefense |= (byte) ((dataBuffer[dp] & 252) >> 2);
			monster.baseMagic = (byte) ((dataBuffer[dp++] & 3) << 5);
			monster.baseMagic |= (byte) ((dataBuffer[dp] & 248) >> 3);
			monster.baseResist = (byte) ((dataBuffer[dp++] & 7) << 4);
			monster.baseResist |= (byte) ((dataBuffer[dp] & 240) >> 4);
			monster.critChance = (byte) ((dataBuffer[dp++] & 15) << 3);
			monster.critChance |= (byte) ((dataBuffer[dp] & 224) >> 5);
			monster.critBonus = (byte) ((dataBuffer[dp++] & 31) << 2);
			monster.critBonus |= (byte) ((dataBuffer[dp] & 192) >> 6);
			// The seventh 7-bit value goes into bits 8–14 and the eighth into bits 0–6.
			monster.accuracyEvasion = (short) (((dataBuffer[dp++] & 63) << 1
			| (byte) ((dataBuffer[dp] & 128) >> 7)) << 8);
			monster.accuracyEvasion |= dataBuffer[dp++] & 127;
			monster.reach = dataBuffer[dp++];
			monster.hitEffect = dataBuffer[dp++];
		}
		monster = null;
		bb = null;
		b = 0;
		off = 0;
		System.gc();
		return dp;
	}
	
	/**
	 * Layout: a name length byte and the name, then a byte whose bits 4–5 give count minus one and
	 * whose low nibble gives unusedF. Bits 3 to 0 of the next byte each mean an optional byte
	 * follows, stored plus one; a stored 255 wraps to 0.
	 */
	private static int readTalent(Talent tier, int dp) {
		tier.name = new byte[dataBuffer[dp] & 255];
		dp++;
		System.arraycopy(dataBuffer, dp, tier.name,
		0, tier.name.length);
		dp += tier.name.length;
		byte b = dataBuffer[dp++];
		tier.maxLevel = (byte) (1 + (b >> 4 & 3));
		tier.perLevel = (byte) (b & 15);
		b = dataBuffer[dp++];
		tier.bonusKind = (byte) (b >> 4 & 15);
		if ((b & 8) != 0) {
			tier.unusedB = (byte) (1 + (dataBuffer[dp++] & 255));
		}
		if ((b & 4) != 0) {
			tier.grantedSkill = (byte) (1 + (dataBuffer[dp++] & 255));
		}
		if ((b & 2) != 0) {
			tier.statSlot = (byte) (1 + (dataBuffer[dp++] & 255));
		}
		if ((b & 1) != 0) {
			tier.resistSlot = (byte) (1 + (dataBuffer[dp++] & 255));
		}
		return dp;
	}

    /*
     * Holds the game's level state in static fields and fills it from packed binary resources. Item
     * definitions go into Item.items, and a level record from /m.dat plus its tile set becomes the map
     * grid, the active and after-battle scripts, placed objects (mapObjects) and monsters, which are then
     * handed to setMapData. Every parser reads from the shared dataBuffer that loadResource fills, so each must
     * finish reading before the next load replaces it. loadProgress climbs from 0 to 100 during
     * loadLevel. Options and save-slot summaries go through readRecord and writeRecord.
     */

    /**
     * endBattleIfWon moves this script into activeScript and then clears this field.
     */
    private static byte[][] afterBattleScript					= null;
    									
    public static MapObject mapObjects[]						= null;   		// Резиденты текущей карты
    	    
    public static Image buff;
	private static Image buff2					= null;

	private static int idx;		//..Содержимое последнего загруженного ресурса

	private static int loopIndex  			= 0;

    /**
     * Byte 0 is the item count (0..255). Each record's last field is read in place without
     * advancing mPointer, and the increment at the top of the next iteration steps past it. On the
     * first pass that same increment skips the count byte, so flags start at offset 1.
     */
    private static void loadItemData() {
        int mPointer=0;
        int i, k;
        Item item;
        loadResource("/item.dat");
        Item.items = new Item[dataBuffer[0]&0xFF];
        for (i=0; i<Item.items.length; i++) {
            mPointer++;
            item=new Item();
            Item.items[i]=item;
            // power is just the item's position in the table.
            item.power = (short) i;
            item.flags = dataBuffer[mPointer];
            mPointer++;
            item.name = new byte[dataBuffer[mPointer]&0xFF];
            mPointer++;
            System.arraycopy(dataBuffer, mPointer, item.name, 0, item.name.length);
            mPointer+=item.name.length;
            // Types 12 and 8 have no 16-bit big-endian value or icon byte. The icon takes only the
            // low 7 bits and mPointer is not advanced, because bit 7 of that same byte is the flag
            // tested just below.
            if ((item.getType() != 12) && (item.getType() != 8)) {
                item.value = (short) (((dataBuffer[mPointer]&0xFF)<<8)
                				|(dataBuffer[mPointer+1]&0xFF));
                mPointer += 2;
				item.iconIndex = (byte) (dataBuffer[mPointer]&0x7F);
            }
            
            // If bit 7 of the icon byte is set, a length byte and that many class bytes follow.
            // Otherwise the pointer just steps past the icon byte. Type 0 stops here, with its
            // icon byte consumed by the next loop's increment.
            if ((item.getType()!=0) && (item.getType()!=12) && (item.getType()!=8)) {
                if ((dataBuffer[mPointer]&0x80)!=0) {
                    mPointer++;
                    item.allowedHeroes = new byte[dataBuffer[mPointer]&0xFF];
                    mPointer++;
                    System.arraycopy(dataBuffer, mPointer, item.allowedHeroes, 0, item.allowedHeroes.length);
                    mPointer+=item.allowedHeroes.length;
                }
                else mPointer++;
            }
            // For types 1 to 7, a mask byte selects optional fields. They appear in the stream in
            // the order the bits are tested (0x10, 0x08, 0x04, 0x02, 0x01, 0x80, 0x40, 0x20), so
            // reordering these checks breaks parsing.
            if ((item.getType()>0) && (item.getType()<8)) {
                k=dataBuffer[mPointer];
                mPointer++;
                if ((k&0x10)!=0) {
                    item.statsA = (short)( ((dataBuffer[mPointer]&0xff)<<8)
                                      |  (dataBuffer[mPointer+1]&0xff));
                    mPointer+=2;
                }
                if ((k&0x8)!=0) {
                    item.statsB = (short)( ((dataBuffer[mPointer]&0xff)<<8)
                                       |  (dataBuffer[mPointer+1]&0xff));
                    mPointer+=2;
                }
                if ((k&0x4)!=0) {
                    item.statsC = (short)( ((dataBuffer[mPointer]&0xff)<<8)
                                       |  (dataBuffer[mPointer+1]&0xff));
                    mPointer+=2;
                }
                if ((k&0x2)!=0) {
                    item.statsD = (short)( ((dataBuffer[mPointer]&0xff)<<8)
                                       |  (dataBuffer[mPointer+1]&0xff));
                    mPointer+=2;
                }
                if ((k&0x1)!=0) {
					item.statsE = dataBuffer[mPointer++];
                }
                if ((k&0x80)!=0) {
                    // A count byte, then that many 3-byte values. Only type 7 is followed by a
                    // second such list.
                    item.entries = new int[dataBuffer[mPointer++]&0xff];
                    mPointer=readMediumIntArray(item.entries, mPointer);
                    if (item.getType()==7) {
                        item.extraEntries = new int[dataBuffer[mPointer++]&0xff];
                        mPointer=readMediumIntArray(item.extraEntries, mPointer);
                    }
                }
                if ((k&0x40)!=0) {
                    item.effectRefs = new short[dataBuffer[mPointer++]&0xff];
                    mPointer=readShortArray(item.effectRefs, mPointer);
                }
                if ((k&0x20)!=0) {
                    item.effects = new short[dataBuffer[mPointer]&0xff];
                    mPointer++;
                    mPointer=readShortArray(item.effects, mPointer);
				}
            }
            // Three values are packed into two bytes as 6, 6 and 4 bits. For example, bytes 0xA7,
            // 0x5C give unusedE=41, unusedF=(3<<4)|5=53 and sockets=12. The second byte is left
            // unadvanced as the record's last byte.
            if ((item.getType()==1) || (item.getType()==2) || (item.getType()==4)) {
				k=dataBuffer[mPointer++];
                item.unusedE =(byte) ((k>>2)&0x3F);
				item.unusedF=(byte) (((k&3)<<4)|((dataBuffer[mPointer]>>4)&0xf));
                item.sockets =(byte) (dataBuffer[mPointer] & 0xF);
			}
			else if (item.getType()==3) {
				// Three 6-bit fields span two and a half bytes. The next byte's top 3 bits give
				// sockets, then comes impactAnimation. projectileAnimation is present only when weaponBits' low nibble
				// exceeds 1.
				k=dataBuffer[mPointer++];
                item.unusedE =(byte) ((k>>2)&0x3F);
                item.unusedA=(byte) (((k&3)<<4)|((dataBuffer[mPointer]>>4)&0xf));
                k=dataBuffer[mPointer++];
                item.unusedB =(byte) (((k & 0xF)<<2)|((dataBuffer[mPointer]>>6)&3));
                item.unusedC =(byte) ((dataBuffer[mPointer]&0x3F));
                mPointer++;
                item.weaponBits =dataBuffer[mPointer];
                item.sockets =(byte) ((item.weaponBits>>5)&0x7);
				mPointer++;
				item.impactAnimation = dataBuffer[mPointer];
                if ((item.weaponBits&0xF)>1) {
                    mPointer++;
					item.projectileAnimation = dataBuffer[mPointer];
                }
            }
            else if (item.getType()==5) {
                // lockFlags moves bit 3 of k to bit 7 and puts k's high nibble in the low bits.
                // For example, k=0x5C gives 0x80|5=0x85. Each optional 16-bit field advances only
                // onto its second byte, keeping the last-byte-in-place rule.
                k=dataBuffer[mPointer];
                item.lockFlags = (byte) ((((k&8)<<4)|((k>>4)&0xF)));
                if ((k&4)!=0) {
					mPointer++;
                    item.healthRestore = (short)(((dataBuffer[mPointer]&0xFF)<<8) | (dataBuffer[mPointer+1]&0xFF));
					mPointer++;
				}
                if ((k&2)!=0) {
					mPointer++;
                    item.energyRestore = (short)(((dataBuffer[mPointer]&0xFF)<<8) | (dataBuffer[mPointer+1]&0xFF));
					mPointer++;
				}
                if ((k&1)!=0) {
					mPointer++;
					item.unusedH = dataBuffer[mPointer];
				}
                // impactAnimation follows only when bit 3 of the flag byte is clear.
                if ((k&8)==0) {
					mPointer++;
					item.impactAnimation = dataBuffer[mPointer];
				}
            }
            else if (item.getType() == 6) {
                item.lockFlags = (byte)((dataBuffer[mPointer]>>4)&0xF); 
            }
            else if (item.getType()==7) {
                item.slotCounts = dataBuffer[mPointer];
            }
            else if (item.getType()==8) {
                // Java evaluates the two post-increments left to right, so the length is read
                // big-endian. The icon byte sits right after the image bytes.
                item.text = new byte[ ((dataBuffer[mPointer++]&0xff)<<8)
                                             |   (dataBuffer[mPointer++]&0xff)
                                        ];
                System.arraycopy(dataBuffer, mPointer, item.text, 0, item.text.length);
                mPointer+=item.text.length;
                item.iconIndex = (byte) (dataBuffer[mPointer] & 0xFF);
            }
            else if ((item.getType()==9) || (item.getType()==10)) {
                item.skillIndex = dataBuffer[mPointer];
                mPointer++;
				item.skillLevel = dataBuffer[mPointer];
            }
            else if (item.getType()==12) {
                // unusedK is a signed byte, so a raw value of 0x80 or above counts as not positive
                // and the last two bytes are absent.
                item.loot = new short[dataBuffer[mPointer]&0xff];
                mPointer++;
                mPointer=readShortArray(item.loot, mPointer);
                item.unusedI = dataBuffer[mPointer];
                mPointer++;
				item.unusedJ = dataBuffer[mPointer];
                mPointer++;
				item.unusedK = dataBuffer[mPointer];
                if (item.unusedK>0) {
                    mPointer++;
					item.unusedL = dataBuffer[mPointer];
                    mPointer++;
					item.unusedM = dataBuffer[mPointer];
				}
			}
		}	
        System.gc();
	}

    /**
     * Fills every slot of a with big-endian 16-bit values starting at ofs. It returns the offset
     * just past the last pair, or ofs unchanged for an empty array.
     */
    private static int readShortArray(short[] a, int ofs) {
        int i;
        for (i=0; i<a.length; i++) {
            a[i] = (short)(((dataBuffer[ofs]&0xFF)<<8) | (dataBuffer[ofs+1]&0xFF) );
            ofs+=2;
        }
        return ofs;
    }

    /**
     * Each entry is an unsigned big-endian 24-bit value (0..16777215). For example, bytes 01 02 03
     * give 66051. Returns the offset past the last triple.
     */
    private static int readMediumIntArray(int[] a, int ofs) {
        int i;
        for (i=0; i<a.length; i++) {
            a[i] = ( ( (dataBuffer[ofs]&0xFF)<<16)
                 | ( ( (dataBuffer[ofs+1]&0xFF)<<8)
                 | (  (dataBuffer[ofs+2]&0xFF)
                                                           )));
            ofs+=3;
        }
        return ofs;
    }
    
    
    // Загрузка карты level; при fromSave монстры не расставляются
    public static void loadLevel(int level, boolean fromSave) {
        int mPointer=0;
		loadProgress = 0;
        int width, height, objCount, tileCount, n, p;
        byte bt;
        MapObject obj=null;
        currentBank = (short) level;
		
        // The shared image for pack 0 is loaded only when switching from another pack, so repeated
        // level loads reuse it.
        if (currentPack!=0) {
            currentPack = 0;
            backgroundImage = null;
            backgroundImage = getImage(0); 
        }
		
        loadProgress=10;

        clearMapData();
        loadProgress=12;
        // This temporary table is indexed by each object's index byte and trimmed to size further
        // down.
        mapObjects = new MapObject[255];
        // Вынимаем данные о новой карте:
        loadResource("/m.dat");

        mPointer=0;
        // /m.dat is a sequence of records: an id byte, a 16-bit length and a body. Records are
        // skipped by 3+length until the id matches. For example, length bytes 0x01, 0x20 skip
        // 3+288=291 bytes.
        while ((dataBuffer[mPointer]&0xff)!=level) {
            mPointer+=3+((dataBuffer[mPointer+1]<<8)|(dataBuffer[mPointer+2]&0xFF));
        }

        loadProgress=20;

		// The body is copied out so the whole /m.dat buffer can be dropped before the tile set
		// loads into dataBuffer.
		byte[] b = new byte[(dataBuffer[mPointer+1]<<8)|(dataBuffer[mPointer+2]&0xFF)];
        System.arraycopy(dataBuffer, mPointer+3, b, 0, b.length);
		loadProgress=25;
		dataBuffer = null;
		System.gc();

        // Both dimensions are stored divided by 8. For example, a stored byte of 4 becomes 32.
        width=(b[1]&0xff)<<3;   // Ширина карты в ячейках !!!
        height=(b[2]&0xff)<<3; // Высота карты в ячейках !!!
		
		objCount=b[3]&0xff;
        // b[0] names the tile set resource. For example, 3 loads "/3.rts".
        loadResource("/"+(b[0]&0xff)+".rts");
		byte[] block=dataBuffer;
		loadProgress=27;
        tileCount=block[0]&0xff;

        // The tile bytes start at offset 3 and number block[0]+block[2]. tileCount is passed to
        // setMapData separately so it can tell the two parts apart.
        byte[] tiles = new byte[tileCount+(block[2]&0xff)];
        System.arraycopy(block, 3, tiles, 0, tiles.length);
		loadProgress=30;
		block=null;
		dataBuffer = null;
		System.gc();

        // tileGrid is indexed [x][y], while the data below is stored row by row.
        short[][] tileGrid= new short[width][height];

        gridCells = new int[width][height];

        loadProgress=32;
        
			// After the tile set, size and object count bytes, the body holds two text tables.
			// Each is a count byte followed by length-prefixed byte strings of up to 255 bytes.
			mPointer=4;

			n=b[mPointer++]; p=0;
            activeScript=new byte[n][0];
            while (p<n) {
                bt=b[mPointer];
                mPointer++;
                activeScript[p] = new byte[bt&0xff];
                System.arraycopy(b, mPointer, activeScript[p], 0, bt&0xFF);
                mPointer+=bt&0xFF;
                p++;
            }

			loadProgress=35;
						
            n=b[mPointer++]; p=0;
            afterBattleScript=new byte[n][0];
            while (p<n) {
                bt=b[mPointer];
                mPointer++;
                afterBattleScript[p] = new byte[bt&0xff];
                System.arraycopy(b, mPointer, afterBattleScript[p], 0, bt&0xFF);
                mPointer+=bt&0xFF;
                p++;
            }
            
		loadProgress=37;

        int j=0;
        while (j<height) {
            int l=0;
            while (l<width) {
                // A cell is one byte holding 7 bits. If bit 7 is set, the next byte supplies the
                // bits from 8 up. For example, 0x85, 0x02 gives 5|0x200=517.
                tileGrid[l][j]=(short)(b[mPointer]&0x7F);
                if ((b[mPointer]&0x80)!=0) {
                    mPointer++;
                    tileGrid[l][j] |= b[mPointer]<<8;
                }
                mPointer++;
                l++;
            }
			j++;
        }
        
		loadProgress=50;
        if (objCount>0) {
            loopIndex=0;
        // Each object record starts with index, x, y and a flag byte. Bits 7 and 6 of the flag
        // choose one of three layouts.
        while (loopIndex<objCount) {
            int index=b[mPointer++]&0xFF;
			int x=b[mPointer++]&0xFF;
            int y=b[mPointer++]&0xFF;
						
			bt=b[mPointer++];
                obj = new MapObject(x, y, (byte) (index+1));
            // Visible layout: bit 6 sets tall, bits 5-4 the tile mark, and the low nibble plus the
            // next byte a 12-bit baseFrame. An image byte of 0x80 means -1 (none).
            if ((bt&0x80)!=0) {
                obj.idle=true;
                obj.tall=(bt&0x40)!=0;
                obj.markTile((bt>>4)&0x3);
                obj.baseFrame = (short) (((bt&0xF)<<8)|(b[mPointer++]&0xFF));
                obj.imageIndex=(b[mPointer]&0xFF)==0x80?-1:(b[mPointer]&0xFF);
                mPointer++;
                    mapObjects[index] = obj;
            }
            else {
                // Hidden layout with a target: bit 5 sets tall and the low 5 bits give a path
                // length of 0..31. tileIndex is a byte shifted left 4 plus the high nibble of the
                // next byte, whose low nibble starts baseFrame.
                if ((bt&0x40)!=0) {
                    obj.idle=false;
                    obj.hasTarget=true;
                    obj.tall=(bt&0x20)!=0;
                    obj.pathData = new byte[bt&0x1F];
                    obj.markTile(1);
                    obj.tileIndex = (b[mPointer++]&0xFF)<<4;
                    bt=b[mPointer++];
                    obj.tileIndex |= (bt>>4)&0xF;
                    obj.baseFrame = (short) ((bt&0xF)<<8);
                    obj.baseFrame = (short) (obj.baseFrame|(b[mPointer++]&0xFF));
                    obj.imageIndex=(b[mPointer]&0xFF)==0x80?-1:(b[mPointer]&0xFF);
                    mPointer++;
                    for (int f=0; f<obj.pathData.length; f++) {
                        obj.pathData[f] = (byte)(b[mPointer++]&0xFF);
                    }
                    mapObjects[index] = obj;
                }
                else {
                    // Hidden layout without a target: bits 4-3 give the tile mark and bits 2-0 the
                    // behavior. baseFrame takes only the low nibble of the next byte as its high
                    // bits.
                    obj.idle=false;
                    obj.hasTarget=false;
                    obj.tall=(bt&0x20)!=0;
                    obj.markTile((bt>>3)&0x3);
                    obj.behavior= (byte)(bt&0x7);
                    obj.baseFrame = (short) ((b[mPointer++]&0xF)<<8);
                    obj.baseFrame = (short) (obj.baseFrame|(b[mPointer++]&0xFF));
                    obj.imageIndex=(b[mPointer]&0xFF)==0x80?-1:(b[mPointer]&0xFF);
                    mPointer++;
                    mapObjects[index] = obj;
                }
            }
                // Called after every field is set, so it sees the final baseFrame and image.
                obj.resetToBase();
            loopIndex++;
			}
        }
		loadProgress=75;
        // mapObjects is trimmed to the highest occupied index plus one, leaving gaps as null. For
        // example, a highest index of 6 gives length 7. With no objects the result is empty.
        MapObject[] trimmed = new MapObject[0];
			
        loopIndex=mapObjects.length-1;
        while (loopIndex>=0) {
            if (mapObjects[loopIndex]!=null) {
				trimmed = new MapObject[loopIndex+1];
                System.arraycopy(mapObjects, 0, trimmed, 0, trimmed.length);
            	break;
			}
            loopIndex--;
		}
        
        mapObjects = null;
        mapObjects=trimmed;
        obj=null;
        loadProgress=80;
        
        // The monster section is read only here. With fromSave nothing after the objects is
        // read from b, and monsters keeps its previous array.
        if (!fromSave) {
            int maxSize=0;
            int u=0;

            // Each monster is 4 bytes: pool index, then a byte whose top 2 bits become flags 1, 2,
            // 4 or 8 and whose low 6 bits give defeatFlag, then tileX and tileY, each multiplied by
            // 16.
            monsters=new Monster[b[mPointer++]&0xFF];
            while (u<monsters.length) {
                monsters[u]=Monster.pool[b[mPointer]&0xff].copy();
                if (maxSize<monsters[u].getSize()) {
                    maxSize=monsters[u].getSize();
					}
                mPointer++;
                bt=b[mPointer++];
                monsters[u].setFacing((byte) (1<<((bt>>6)&3)) );
                monsters[u].defeatFlag=(short)(bt&0x3f);
                monsters[u].posX = (b[mPointer++]&0xFF)<<4;
                monsters[u].posY = (b[mPointer++]&0xFF)<<4;
                // reset runs before the slot count is sized to Hero.activeUnits.length.
                monsters[u].recalcStats();
                monsters[u].initSlots(Hero.activeUnits.length);
                u++;
			}
        MapObject.images[1] = null;
        // Image slot 1 is chosen by the largest monster size: image 29 when it is 2, otherwise 30.
        MapObject.images[1] = getImage((maxSize==2)?29:30);
        System.gc();
		}


        loadProgress=90;
		// gridCells was allocated above at the map size before setMapData runs.
		setMapData(tiles,tileCount,tileGrid);
        loadProgress=99;
		dataBuffer = null;
		loadProgress=100;
		System.gc();
	}
	
	/**
	 * The VDOPTIONS record holds a boolean and then a short. If the read or stream setup throws,
	 * the defaults apply (music on, 30, no full redraw). A short stream ends in the inner catch,
	 * keeping whatever was already read.
	 */
	public static void loadOptions() {
		ByteArrayInputStream bai=null;
		DataInputStream dis=null;
		byte[] b=null;
		try {
			b=readRecord("VDOPTIONS", 0);
			bai=new ByteArrayInputStream(b);
			dis=new DataInputStream(bai);
			try {
				helpDialogs = dis.readBoolean();
				volume=dis.readShort();
                // A frame rate of zero or below switches to full redraws.
                muted = volume<=0;
			} catch (IOException e) {
			}
		} catch (Exception e) {
			helpDialogs=true;
			volume = 30;
            muted = false;
		}
		dis=null;
		bai=null;
	}
	
	public static void saveOptions() {
		ByteArrayOutputStream bao=new ByteArrayOutputStream();
		DataOutputStream dos=new DataOutputStream(bao);
		try {
				// Writes the same 3-byte layout that loadOptions reads.
				dos.writeBoolean(helpDialogs);
				dos.writeShort(volume);
			dos.flush();
			dos.close();
		} catch (IOException e) {
               }                             
		writeRecord("VDOPTIONS", bao.toByteArray(), 0, -1, true);
		try {
			dos.close();
			bao.close();
			dos=null;
			bao=null;
			System.gc();
		} catch (Exception e) {
                }
	}
	
	/**
	 * available holds three longs per slot, and the slot count is available.length/3. A missing
	 * VD_M record leaves that slot's entries untouched.
	 */
	public static void loadSaveSlots(long[] available) {
		ByteArrayInputStream bai=null;
		DataInputStream dis=null;
		byte[] b=null;
		for (int i=0; i<available.length/3; i++) {
			b=readRecord("VD_M"+i, 0);
			if (b==null) continue;
			bai=new ByteArrayInputStream(b);
			dis=new DataInputStream(bai);
			try {
				// A count byte precedes 8-byte entries, of which only the first byte is kept. Each
				// kept byte, plus 1, is placed in byte j of the first long, so zero means empty.
				// For example, first bytes 4 and 9 give 5|(10<<8)=2565.
				byte count=dis.readByte();
				available[i*3]=0;
				for (int j=0; j<count; j++) {
					available[i*3]|=(long)((dis.readByte()&0xFF)+1)<<(j<<3);
					dis.skipBytes(7);
				}
				// One byte is skipped, then an int and a long fill the slot's other two entries.
				// An IOException leaves the slot partly filled.
				dis.skipBytes(1);
				available[i*3+1]=dis.readInt();
				available[i*3+2]=dis.readLong();
			} catch (IOException e) {
                }
			dis=null;
			bai=null;
			System.gc();
		}
	}

    /*
     * Saves and restores the whole game state in MIDP record stores named "VD_M" plus a slot number.
     * writeSave writes units, monsters, the shared byte buffer, roster progress, skills, options and
     * ratings to a DataOutputStream in a fixed order, and writeRecord stores the bytes as the only
     * record of that store. readSave gets them back through readRecord and reads them in exactly the
     * same order, so any field added to one method must be added at the same place in the other. Both
     * methods work on shared static state here and in Hero, Monster and MapObject rather than returning
     * values.
     */

	public static int unused = 0;
	public static long currentTimeMs = 0L;
	private static int frameTimer = 0;
	/**
	 * Chooses which one-time flag is cleared when the dialog ends: 0 clears itemsHelp, 1
	 * spellsHelp, 2 statusHelp and 7 talentsHelp.
	 */
	public static int pendingEvent = 0;
	private static int loopIdx = 0;
	public static boolean itemsHelp = true;
	public static boolean spellsHelp = true;
	public static boolean statusHelp = true;
	public static boolean musicOn = true;
	public static boolean talentsHelp = true;
	private static byte stateCode = 0;
	/**
	 * Points at the party leader after a load; writeSave finds the leader's index by reference
	 * equality with this field.
	 */
	private static Hero playerHero = null;
	/**
	 * Pixel coordinates stored in the save as value >> 4, so after a load they are always
	 * multiples of 16.
	 */
	private static int originX;
	private static int originY;

	// Restores the game state stored in record store "VD_M" + slot.
	public static void readSave(int slot) {
		byte[]buf = null;
		buf = readRecord(new StringBuffer().append("VD_M").append(slot).toString(), 0);
		// readRecord returns null when the store is absent, and the stream is built before the try
		// block, so the slot should exist before this is called.
		ByteArrayInputStream bais = new ByteArrayInputStream(buf);
		DataInputStream dis = new DataInputStream(bais);
		try {
			Hero.activeUnits = new Hero[dis.readByte() & 0xFF];
			actorOrder = new byte[Hero.activeUnits.length];
			for (int u = 0; u < Hero.activeUnits.length; u++) {
				// Saved units are stored as indices into unitRoster, so the active entries share
				// objects with the roster rather than being copies.
				Hero.activeUnits[u] = Hero.unitRoster[dis.readByte() & 0xFF];
				// Positions are saved as tile bytes (pixel >> 4) and scaled back by 16; for
				// example posX 200 saves as 12 and loads as 192, within 0..4080.
				Hero.activeUnits[u].posX = (dis.readByte() & 0xFF) << 4;
				Hero.activeUnits[u].posY = (dis.readByte() & 0xFF) << 4;
				Hero.activeUnits[u].prevX = Hero.activeUnits[u].posX;
				Hero.activeUnits[u].prevY = Hero.activeUnits[u].posY;
				Hero.activeUnits[u].highlighted = dis.readBoolean();
				Hero.activeUnits[u].isDead = dis.readBoolean();
				Hero.activeUnits[u].setDirection(dis.readByte());
				// The prev values set just above are overwritten by the saved ones; they only
				// matter if the stream ends between the two reads.
				Hero.activeUnits[u].prevX = (dis.readByte() & 0xFF) << 4;
				Hero.activeUnits[u].prevY = (dis.readByte() & 0xFF) << 4;
				actorOrder[u] = (byte)u;
			}
			int leader = dis.readByte() & 0xFF;
			player = Hero.activeUnits[leader];
			// Skips the leader's level that writeSave writes; level is rebuilt later from
			// experience by gainExp.
			dis.readInt();

			currentTime = dis.readLong();
			activeHero = player;
			playerHero = player;
			originX = (dis.readByte() & 0xFF) << 4;
			originY = (dis.readByte() & 0xFF) << 4;
			playerTurn = true;
			playerX = player.posX;
			// The player's reference point sits one tile (16 px) below its stored posY.
			playerY = player.posY + 16;
			int monsterCount = dis.readByte() & 0xFF;
			int maxSlots = 0;
			monsters = new Monster[monsterCount];
			for (int m = 0; m < monsters.length; m++) {
				int mIdx = dis.readByte() & 0xFF;
				// Each monster is a fresh copy of the pool template at the saved type index, with
				// saved state laid over it.
				monsters[m] = Monster.pool[mIdx].copy();
				int tx = (dis.readByte() & 0xFF) << 4;
				int ty = (dis.readByte() & 0xFF) << 4;
				monsters[m].posX = tx;
				monsters[m].posY = ty;
				int buffCnt = dis.readByte() & 0xFF;
				monsters[m].statuses = new short[buffCnt];
				// An empty buff list is kept as null, matching writeSave, which writes 0 for a
				// null list.
				if (monsters[m].statuses.length == 0) {
					monsters[m].statuses = null;
				} else
					for (int i = 0; i < monsters[m].statuses.length; i++) {
						monsters[m].statuses[i] = (short) (dis.readShort() & 0xFFFF);
					}
				// Slots are sized from the active unit count before reading. Any saved ints beyond
				// that size are read and dropped so the stream stays aligned.
				monsters[m].initSlots(actorOrder.length);
				int slotLen = dis.readByte() & 0xFF;
				for (int i = 0; i < slotLen; i++) {
					if (i < monsters[m].unitSlots.length)
						monsters[m].unitSlots[i] = dis.readInt();
					else
						dis.readInt();
				}
				monsters[m].setFacing(dis.readByte());
				// hp, mp and dead are assigned after reset(), so they are the last values written
				// to the monster.
				monsters[m].recalcStats();
				monsters[m].hpPacked = dis.readInt();
				monsters[m].mpPacked = dis.readInt();
				monsters[m].dead = dis.readBoolean();
				if (maxSlots < monsters[m].getSize())
					maxSlots = monsters[m].getSize();
			}
			// The old image reference is released before the replacement is loaded, so both are
			// never held at the same time.
			MapObject.images[1] = null;
			// Image 29 is used when the largest slot count among monsters is exactly 2, otherwise
			// image 30.
			MapObject.images[1] = getImage(maxSlots == 2 ? 29 : 30);
			short q;
			// writeSave always writes 0 here, so this loop normally reads nothing; it still
			// consumes any shorts counted.
			short extraCount = (short) (0xFFFF & dis.readShort());
			for (int i = 0; i < extraCount; i++) {
				dis.readShort();
			}
			short bufLen = (short) (0xFFFF & dis.readShort());
			// Keeps at least the current array length, so a shorter saved buffer leaves the tail
			// bytes zero.
			storyFlags = new byte[bufLen < storyFlags.length ? storyFlags.length : bufLen];
			for (int i = 0; i < bufLen; i++) {
				storyFlags[i] = dis.readByte();
			}
			currentBank = (short) dis.readByte();
			for (int u = 0; u < Hero.unitRoster.length; u++) {
				// Experience is replayed through gainExp instead of being assigned, which rebuilds
				// whatever gainExp derives from it.
				Hero.unitRoster[u].gainExp(dis.readInt(), true);
				for (int gear = 0; gear < Hero.unitRoster[u].gearSlots.length; gear++) {
					Hero.unitRoster[u].gearSlots[gear][0] = dis.readShort();
					Hero.unitRoster[u].gearSlots[gear][1] = dis.readShort();
					Hero.unitRoster[u].gearSlots[gear][2] = dis.readShort();
					Hero.unitRoster[u].gearSlots[gear][3] = dis.readShort();
					Hero.unitRoster[u].gearSlots[gear][4] = dis.readShort();
				}
			}
			dis.readInt();
			q = (short) (0xFFFF & dis.readShort());
			// The queue is rebuilt from scratch; each saved entry is a short (Item.power) and an
			// unsigned byte (Item.quantity).
			Hero.inventory = new Vector();
			for (int i = 0; i < q; i++) {
				Hero.addItem(dis.readShort(), dis.readByte() & 0xFF);
			}
			for (int u = 0; u < Hero.unitRoster.length; u++) {
				Hero.unitRoster[u].learnedSkills = new short[dis.readByte() & 0xFF];
				for (int i = 0; i < Hero.unitRoster[u].learnedSkills.length; i++) {
					Hero.unitRoster[u].learnedSkills[i] = dis.readShort();
				}
				// As with buffs, no learned skills is stored as null, and a non-empty list is
				// sorted after loading.
				if (Hero.unitRoster[u].learnedSkills.length == 0) {
					Hero.unitRoster[u].learnedSkills = null;
				} else
					Hero.sortSkills(Hero.unitRoster[u].learnedSkills);
			}
			// Skips a counted block of bytes. writeSave writes a count of 0, which starts i at -1
			// and skips the loop.
			for (int i = dis.readByte() - 1; i != -1; i--) {
				dis.readByte();
			}
			for (int u = 0; u < Hero.unitRoster.length; u++) {
				byte sLen = dis.readByte();
				for (int i = 0; i < sLen; i++) {
					if (i < Hero.unitRoster[u].talentSlots.length) {
						// Only the low 4 bits of each skill slot are saved. The upper 12 bits
						// already in the slot are kept and the saved nibble is merged in.
						Hero.unitRoster[u].talentSlots[i] = (short) ((Hero.unitRoster[u].talentSlots[i] &
										0xFFF0) | (dis.readByte() & 0xF));
					} else
						dis.readByte();
				}
				Hero.unitRoster[u].unspentPoints = dis.readByte();
			}
			// The next reads skip the placeholder short and int and the unread booleans that
			// writeSave writes, keeping the stream aligned.
			dis.readShort();
			dis.readInt();
			itemsHelp = dis.readBoolean();
			spellsHelp = dis.readBoolean();
			statusHelp = dis.readBoolean();
			dis.readBoolean();
			dis.readBoolean();
			dis.readBoolean();
			dis.readBoolean();
			currentTrack = dis.readInt();
			lastTrack = dis.readInt();
			dis.readInt();
			// Health and energy are read from the last roster unit to the first, mirroring the
			// order writeSave writes them.
			for (int u = Hero.unitRoster.length - 1; u != -1; u--) {
				Hero.unitRoster[u].health = dis.readInt();
				Hero.unitRoster[u].energy = dis.readInt();
			}
			talentsHelp = dis.readBoolean();
			player.setDirection(dis.readByte());
			for (int u = Hero.activeUnits.length - 1; u != -1; u--) {
				Hero.activeUnits[u].statuses = new short[dis.readByte() & 0xFF];
				if (Hero.activeUnits[u].statuses.length == 0) {
					Hero.activeUnits[u].statuses = null;
				} else
					for (int i = Hero.activeUnits[u].statuses.length - 1; i != -1; i--) {
						Hero.activeUnits[u].statuses[i] = dis.readShort();
					}
			}
			dis.readBoolean();
			for (int u = 0; u < Hero.unitRoster.length; u++) {
				Hero.unitRoster[u].healthBonus = dis.readShort();
				Hero.unitRoster[u].energyBonus = dis.readShort();
			}
			for (int u = 0; u < Hero.unitRoster.length; u++) {
				Hero.unitRoster[u].regenBonus = dis.readByte();
				Hero.unitRoster[u].speedBonus = dis.readByte();
				Hero.unitRoster[u].critChanceBonus = dis.readByte();
				Hero.unitRoster[u].critDamageBonus = dis.readByte();
				Hero.unitRoster[u].blockBonus = dis.readByte();
			}
			bais.close();
			dis.close();
			bais = null;
			dis = null;
		} catch (Exception e) {
		}
		// These steps run even if reading stopped early with an exception, so derived stats,
		// skills and draw order are always rebuilt from whatever was restored.
		for (int u = 0; u < Hero.unitRoster.length; u++)
			Hero.unitRoster[u].recalcStats();
		copySkills();
		sortUnitsByY();
		sortCreaturesByY();
		bais = null;
		dis = null;
		System.gc();
	}

	/**
	 * Probes VD_M0, VD_M1 and so on, stopping at the first missing store, and breaks once i
	 * reaches 2 before incrementing. With slots 0, 1 and 2 present the result is 2, so it never
	 * exceeds 2.
	 */
	public static byte countLevels() {
		byte i;
		for (i = 0;readRecord(new StringBuffer().append("VD_M").append(i).toString(), 0) != null; i++) { if (i >= 2)break;
		}
		return i;
	}

	/**
	 * Checks the store list first, so openRecordStore with create=false is only tried on an
	 * existing store. Returns null when the store is missing or on any RecordStoreException.
	 */
	public static byte[] readRecord(String name, int rec) {
		RecordStore recordStore = null;
		byte[] buffer = null;
		boolean found = false;
		String[] recColl = RecordStore
				.listRecordStores();
		for (int i = 0; recColl != null && i < recColl.length; i++) {
			if (recColl[i].equals(name)) {
				found = true;
				break;
			}
		}
		if (found) {
			try {
				recordStore = RecordStore.openRecordStore(name, false);
				// Record IDs start at 1, so rec 0 maps to record 1, the single record written by
				// writeRecord with add=true.
				buffer = recordStore.getRecord(rec + 1);
			} catch (RecordStoreException ex) {
				ex.printStackTrace();
			}
		}
		if (recordStore != null) {
			try {
				recordStore.closeRecordStore();
			} catch (RecordStoreException ex) {
				ex.printStackTrace();
			}
		}
		recordStore = null;
		recColl = null;
		System.gc();
		return buffer;
	}

	/**
	 * Deletes the named store only if it is listed, and returns after the first match.
	 */
	private static void deleteStore(String name) {
		String[] recColl = RecordStore
				.listRecordStores();
		for (int i = 0; recColl != null && i < recColl.length; i++) {
			if (recColl[i].equals(name)) {
				try {
					RecordStore.deleteRecordStore(name);
				} catch (RecordStoreException ex) {
					ex.printStackTrace();
				}
				return;
			}
		}
	}

	/**
	 * Stores buffer[offset..] as a record, using len bytes or the whole buffer length when len <=
	 * 0. Any RecordStoreException is printed and clears firstLoad.
	 */
	public static void writeRecord(String name, byte[] buffer,
			int offset, int len, boolean add) {
		RecordStore recordStore = null;
		boolean found = false;
		String[] recColl = RecordStore
				.listRecordStores();
		int i = 0;
		while (recColl != null && i < recColl.length) {
			if (recColl[i].equals(name)) {
				found = true;
				break;
			}
			i++;
		}
		if (found) {
			// With add set, an existing store is deleted and recreated, so the new data becomes
			// record 1 and is the one readRecord(name, 0) returns.
			if (add) {
				try {
					RecordStore.deleteRecordStore(recColl[i]);
					recordStore = RecordStore.openRecordStore(name,
							true);
					recordStore.addRecord(buffer, offset,
							len > 0 ? len : buffer.length);
				} catch (RecordStoreException ex) {
					ex.printStackTrace();
					firstLoad = false;
				}
			} else {
				// Without add, the data is appended as another record and earlier records stay.
				try {
					recordStore = RecordStore.openRecordStore(name,
							true);
					recordStore.addRecord(buffer, offset,
							len > 0 ? len : buffer.length);
				} catch (RecordStoreException ex) {
					ex.printStackTrace();
					firstLoad = false;
				}
			}
		} else {
			try {
				recordStore = RecordStore.openRecordStore(name,
						true);
				recordStore.addRecord(buffer, offset,
						len > 0 ? len : buffer.length);
			} catch (RecordStoreException ex) {
				ex.printStackTrace();
				firstLoad = false;
			}
		}
		if (recordStore != null) {
			try {
				recordStore.closeRecordStore();
			} catch (RecordStoreException ex) {
				ex.printStackTrace();
				firstLoad = false;
			}
		}
		recordStore = null;
		recColl = null;
		buffer = null;
		System.gc();
	}

	// Writes the game state to record store "VD_M" + slot, in the layout read by readSave.
	public static void writeSave(int slot) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			// Stays 0 if playerHero is not among the active units.
			int leader = 0;
			dos.writeByte(Hero.activeUnits.length);
			for (int u = 0; u < Hero.activeUnits.length; u++) {
				// Counts roster entries up to the reference-equal one, which gives the roster
				// index readSave uses to find the unit again.
				int rosterIndex = 0;
				for (int r = 0; r < Hero.unitRoster.length; r++) {
					if (Hero.activeUnits[u] == Hero.unitRoster[r]) {
						if (Hero.activeUnits[u] == playerHero) {
							leader = u;
						}
						dos.writeByte(rosterIndex);
						// Pixel >> 4 stored in one byte; any sub-tile offset is lost and readSave
						// restores a multiple of 16.
						dos.writeByte(Hero.activeUnits[u].posX >> 4);
						dos.writeByte(Hero.activeUnits[u].posY >> 4);
						dos.writeBoolean(Hero.activeUnits[u].highlighted);
						dos.writeBoolean(Hero.activeUnits[u].isDead);
						dos.writeByte(Hero.activeUnits[u].directionMask);
						dos.writeByte(Hero.activeUnits[u].prevX >> 4);
						dos.writeByte(Hero.activeUnits[u].prevY >> 4);
						break;
					} else
						rosterIndex++;
				}
			}
			dos.writeByte(leader);
			// Written for layout only; readSave reads and discards this int.
			dos.writeInt(playerHero.level);
			dos.writeLong(currentTime);
			dos.writeByte(originX >> 4);
			dos.writeByte(originY >> 4);
			dos.writeByte(monsters.length);
			for (int m = 0; m < monsters.length; m++) {
				dos.writeByte(monsters[m].typeId);
				dos.writeByte(monsters[m].posX >> 4);
				dos.writeByte(monsters[m].posY >> 4);
				if (monsters[m].statuses == null) {
					dos.writeByte(0);
				} else {
					dos.writeByte(monsters[m].statuses.length);
					for (int i = 0; i < monsters[m].statuses.length; i++) {
						dos.writeShort(monsters[m].statuses[i]);
					}
				}
				// All slot ints are written; on load the count is compared with the newly sized
				// array, and any extra values are dropped.
				dos.writeByte(monsters[m].unitSlots.length);
				for (int i = 0; i < monsters[m].unitSlots.length; i++) {
					dos.writeInt(monsters[m].unitSlots[i]);
				}
				dos.writeByte(monsters[m].facing);
				dos.writeInt(monsters[m].hpPacked);
				dos.writeInt(monsters[m].mpPacked);
				dos.writeBoolean(monsters[m].dead);
			}
			short q;
			q = 0;
			// Zero count for the block that readSave skips, followed by the buffer length and
			// bytes.
			dos.writeShort(q);
			dos.writeShort(storyFlags.length);
			for (loopIdx = 0; loopIdx < storyFlags.length; loopIdx++) {
				dos.writeByte(storyFlags[loopIdx]);
			}
			dos.writeByte(currentBank);
			for (int u = 0; u < Hero.unitRoster.length; u++) {
				dos.writeInt(Hero.unitRoster[u].expGained);
				for (int gear = 0; gear < Hero.unitRoster[u].gearSlots.length; gear++) {
					dos.writeShort(Hero.unitRoster[u].gearSlots[gear][0]);
					dos.writeShort(Hero.unitRoster[u].gearSlots[gear][1]);
					dos.writeShort(Hero.unitRoster[u].gearSlots[gear][2]);
					dos.writeShort(Hero.unitRoster[u].gearSlots[gear][3]);
					dos.writeShort(Hero.unitRoster[u].gearSlots[gear][4]);
				}
			}
			// Placeholder int that readSave reads and discards.
			dos.writeInt(0);
			dos.writeShort(Hero.inventory.size());
			Enumeration queue = Hero.inventory.elements();
			while (queue.hasMoreElements()) {
				Item item = (Item) queue.nextElement();
				dos.writeShort(item.power);
				dos.writeByte(item.quantity);
			}
			for (int u = 0; u < Hero.unitRoster.length; u++) {
				if (Hero.unitRoster[u].learnedSkills != null) {
					dos.writeByte(Hero.unitRoster[u].learnedSkills.length);
					for (int i = 0; i < Hero.unitRoster[u].learnedSkills.length; i++) {
						dos.writeShort(Hero.unitRoster[u].learnedSkills[i]);
					}
				} else {
					dos.writeByte(0);
				}
			}
			// Zero count, so readSave's byte-skipping loop reads nothing.
			dos.writeByte(0);
			for (int u = 0; u < Hero.unitRoster.length; u++) {
				dos.writeByte(Hero.unitRoster[u].talentSlots.length);
				for (int i = 0; i < Hero.unitRoster[u].talentSlots.length; i++) {
					// Only the low nibble of each slot is persisted; readSave keeps its own upper
					// 12 bits.
					dos.writeByte(Hero.unitRoster[u].talentSlots[i] & 0xF);
				}
				dos.writeByte(Hero.unitRoster[u].unspentPoints);
			}
			// Placeholder short and int, both read and discarded on load.
			q = 0;
			dos.writeShort(q);
			q = 0;
			dos.writeInt(q);
			dos.writeBoolean(itemsHelp);
			dos.writeBoolean(spellsHelp);
			dos.writeBoolean(statusHelp);
			// Three placeholder booleans, then musicOn. readSave reads all four and discards
			// them, so musicOn is not restored.
			dos.writeBoolean(false);
			dos.writeBoolean(false);
			dos.writeBoolean(false);
			dos.writeBoolean(musicOn);
			dos.writeInt(currentTrack);
			dos.writeInt(lastTrack);
			dos.writeInt(0);
			// Reverse roster order; readSave reads with the same reversed loop.
			for (int u = Hero.unitRoster.length - 1; u != -1; u--) {
				dos.writeInt(Hero.unitRoster[u].health);
				dos.writeInt(Hero.unitRoster[u].energy);
			}
			dos.writeBoolean(talentsHelp);
			dos.writeByte(player.directionMask);
			for (int u = Hero.activeUnits.length - 1; u != -1; u--) {
				if (Hero.activeUnits[u].statuses == null) {
					dos.writeByte(0);
				} else {
					dos.writeByte(Hero.activeUnits[u].statuses.length);
					for (int i = Hero.activeUnits[u].statuses.length - 1; i != -1; i--) {
						dos.writeShort(Hero.activeUnits[u].statuses[i]);
					}
				}
			}
			dos.writeBoolean(false);
			for (int u = 0; u < Hero.unitRoster.length; u++) {
				dos.writeShort(Hero.unitRoster[u].healthBonus);
				dos.writeShort(Hero.unitRoster[u].energyBonus);
			}
			for (int u = 0; u < Hero.unitRoster.length; u++) {
				dos.writeByte(Hero.unitRoster[u].regenBonus);
				dos.writeByte(Hero.unitRoster[u].speedBonus);
				dos.writeByte(Hero.unitRoster[u].critChanceBonus);
				dos.writeByte(Hero.unitRoster[u].critDamageBonus);
				dos.writeByte(Hero.unitRoster[u].blockBonus);
			}
			dos.flush();
			dos.close();
		} catch (IOException e) {
		}
		// Length -1 stores the whole array, and add=true replaces any earlier save in this slot.
		writeRecord(new StringBuffer().append("VD_M").append(slot).toString(),
				baos.toByteArray(), 0, -1, true);
		try {
			dos.close();
			baos.close();
			baos = null;
			dos = null;
			System.gc();
		} catch (Exception e) {
		}
	}

    /*
     * Turns a packed unit table in the static byte buffer into Hero roster entries, forms the active
     * party and places the player on the map, then draws the menu screens. All state is static:
     * decodeUnits moves a read offset through dataBuffer and returns it. renderPanel picks one layout
     * from its flag byte and draws it into offscreenImage through panelGraphics, then raises
     * needsRedraw. drawRuneRow draws through that same panelGraphics, so renderPanel must run first.
     * drawItemList and drawEquipTabs draw into a Graphics they are given, using the static cursor, tab
     * and entry fields.
     */

   public static int state = 0;
   /**
    * Set by renderPanel to the graphics of offscreenImage; drawRuneRow draws through it and
    * relies on that.
    */
   private static Graphics panelGraphics = null;
   public static Image screenImage;
   private long lastTime;
   public static boolean paused = false;
   private static byte modeLow = 2;
   private static byte modeHigh = 4;
   private static int anchorY = 0;
   /**
    * 0, 1 or 2 selects which of "<<", "Equip" or "Rune" gets the highlight bar.
    */
   private static int activeTab = 0;
   /**
    * Row 0 is the "none" row, and row c above 0 shows entries element c-1.
    */
   private static int entryCursor = 0;
   /**
    * Three longs per save row: packed roster indices, a level, and a time value.
    */
   private static long[] saveSlots = null;
   /**
    * First visible row of the entries list, kept in step with entryCursor by scrollCursor.
    */
   private static int entryScroll = 0;
   /**
    * 1 makes drawEquipTabs test gear slot 2 and any other value slot 4; in combat, 2 selects item
    * draw mode 1 and any other value mode 2.
    */
   private static short listCursor = 1;
   /**
    * Index into Hero.activeUnits of the unit whose gear and skills the menus edit.
    */
   private static short partyIndex = 0;
   private static boolean selecting = false;
   private static boolean runeListOpen = false;

   /**
    * Reads a count byte, then one record per unit: a name-length byte, the name, stat bytes, gear
    * flags, arrays and skill bytes. Returns the offset just past the last skill byte.
    */
   public static int decodeUnits(int p) {
      // The count is unsigned, so the roster holds 0 to 255 units.
      Hero.unitRoster = new Hero[dataBuffer[p++] & 255];
      // Cleared so the addActiveUnit calls below start from an empty party.
      Hero.activeUnits = new Hero[0];

      // Decode each unit from binary data
      for (int i = 0; i < Hero.unitRoster.length; i++) {
         Hero unit = new Hero((byte)1, (byte)i);
         Hero.unitRoster[i] = unit;

         // Parse display name (length-prefixed byte array)
         int nameLen = dataBuffer[p] & 127;
         unit.name = new byte[nameLen];
         // The pre-increment steps past the length byte before the copy.
         System.arraycopy(dataBuffer, ++p, unit.name, 0, unit.name.length);

         // 4 stat bytes followed by packed bit fields
         p += unit.name.length;
         // Each of these four bytes becomes bits 16-23 of its stat. The low bits come from the
         // seven bytes that follow.
         unit.baseStrength = (dataBuffer[p++] & 255) << 16;
         unit.baseAgility = (dataBuffer[p++] & 255) << 16;
         unit.baseIntellect = (dataBuffer[p++] & 255) << 16;
         unit.baseVitality = (dataBuffer[p++] & 255) << 16;
         // The seven bytes hold eight 7-bit groups, read high bit first. Each stat gets one group
         // in bits 8-14 and one in bits 0-6, so bits 7 and 15 stay clear. For example, a first
         // byte of 0xFF gives strength 0x7F00 before the low group is added.
         unit.baseStrength |= (dataBuffer[p] & 254) << 7;
         unit.baseStrength |= (dataBuffer[p++] & 1) << 6 | (dataBuffer[p] & 252) >> 2;
         unit.baseAgility |= (dataBuffer[p++] & 3) << 13 | (dataBuffer[p] & 248) << 5;
         unit.baseAgility |= (dataBuffer[p++] & 7) << 4 | (dataBuffer[p] & 240) >> 4;
         unit.baseIntellect |= (dataBuffer[p++] & 15) << 11 | (dataBuffer[p] & 224) << 3;
         unit.baseIntellect |= (dataBuffer[p++] & 31) << 2 | (dataBuffer[p] & 192) >> 6;
         unit.baseVitality |= (dataBuffer[p++] & 63) << 9 | (dataBuffer[p] & 128) << 1;
         unit.baseVitality |= dataBuffer[p++] & 127;
         // A 24-bit big-endian value made from three bytes.
         unit.growthData = ((dataBuffer[p++] & 255) << 16) | ((dataBuffer[p++] & 255) << 8) | (dataBuffer[p++] & 255);
         // This byte is skipped without being read.
         p++;
         // Only the top bit of this byte is used.
         unit.hasRegen = (dataBuffer[p++] & 128) != 0;
         // levelCap and baseCrit use the same 7+7 bit layout as strength and agility. That leaves
         // p on a byte whose low nibble holds the flags for gear slots 0 and 1. Both values stay
         // below 0x8000, so the short casts keep them positive.
         unit.levelCap = (short)(((dataBuffer[p] & 254) << 7) | ((dataBuffer[p++] & 1) << 6) | ((dataBuffer[p] & 252) >> 2));
         unit.baseCrit = (short)(((dataBuffer[p++] & 3) << 13) | ((dataBuffer[p] & 248) << 5) | ((dataBuffer[p++] & 7) << 4) | ((dataBuffer[p] & 240) >> 4));
         // Each gear slot uses two bits: a presence bit, then a value bit. An absent slot becomes
         // -1, a present one 1 or 0. For example, low nibble 1100 gives slot 0 the value 1 and
         // slot 1 the value -1.
         if ((dataBuffer[p] & 8) != 0) {
            unit.gearSlots[0][0] = (dataBuffer[p] & 4) != 0 ? (short)1 : (short)0;
         } else {
            unit.gearSlots[0][0] = -1;
         }

         if ((dataBuffer[p] & 2) != 0) {
            unit.gearSlots[1][0] = (dataBuffer[p] & 1) != 0 ? (short)1 : (short)0;
         } else {
            unit.gearSlots[1][0] = -1;
         }

         p++;
         // -128 masks bit 7 of the byte. This byte holds the flags for slots 2-5 and the next byte
         // those for slots 6-9.
         if ((dataBuffer[p] & -128) != 0) {
            unit.gearSlots[2][0] = (dataBuffer[p] & 64) != 0 ? (short)1 : (short)0;
         } else {
            unit.gearSlots[2][0] = -1;
         }

         if ((dataBuffer[p] & 32) != 0) {
            unit.gearSlots[3][0] = (dataBuffer[p] & 16) != 0 ? (short)1 : (short)0;
         } else {
            unit.gearSlots[3][0] = -1;
         }

         if ((dataBuffer[p] & 8) != 0) {
            unit.gearSlots[4][0] = (dataBuffer[p] & 4) != 0 ? (short)1 : (short)0;
         } else {
            unit.gearSlots[4][0] = -1;
         }

         if ((dataBuffer[p] & 2) != 0) {
            unit.gearSlots[5][0] = (dataBuffer[p] & 1) != 0 ? (short)1 : (short)0;
         } else {
            unit.gearSlots[5][0] = -1;
         }

         p++;
         if ((dataBuffer[p] & -128) != 0) {
            unit.gearSlots[6][0] = (dataBuffer[p] & 64) != 0 ? (short)1 : (short)0;
         } else {
            unit.gearSlots[6][0] = -1;
         }

         if ((dataBuffer[p] & 32) != 0) {
            unit.gearSlots[7][0] = (dataBuffer[p] & 16) != 0 ? (short)1 : (short)0;
         } else {
            unit.gearSlots[7][0] = -1;
         }

         if ((dataBuffer[p] & 8) != 0) {
            unit.gearSlots[8][0] = (dataBuffer[p] & 4) != 0 ? (short)1 : (short)0;
         } else {
            unit.gearSlots[8][0] = -1;
         }

         if ((dataBuffer[p] & 2) != 0) {
            unit.gearSlots[9][0] = (dataBuffer[p] & 1) != 0 ? (short)1 : (short)0;
         } else {
            unit.gearSlots[9][0] = -1;
         }

         // Only slots flagged 1 read a further byte, taken in slot order. The value stored is the
         // byte plus one, so a positive value always means an item index plus one, as
         // drawEquipTabs expects. The pre-increment leaves p on the last byte consumed.
         for (int slot = 0; slot < unit.gearSlots.length; slot++) {
            if (unit.gearSlots[slot][0] > 0) {
               unit.gearSlots[slot][0] = (short)((dataBuffer[++p] & 255) + 1);
            }
         }

         // Parse debuff array, bonus array, and stat totals per slot
         p++;
         // Counts are unsigned bytes. readShortArray's return value is taken as the next offset.
         unit.baseArmor = new short[dataBuffer[p++] & 255];
         p = readShortArray(unit.baseArmor, p);
         unit.baseResistances = new short[dataBuffer[p++] & 255];
         p = readShortArray(unit.baseResistances, p);
         // These two lengths come from the Item and Status tables, not from the stream, and Java
         // fills them with zeros.
         unit.typedArmor = new short[Item.typeNames.length];
         unit.resistances = new byte[Status.types.length];
         unit.talentSlots = new short[dataBuffer[p++] & 255];
         for (int s = 0; s < unit.talentSlots.length; s++) {
            // Each skill byte is shifted left 4, so 5 becomes 80 and the low nibble is always
            // zero.
            unit.talentSlots[s] = (short)((dataBuffer[p++] & 255) << 4);
         }

         // Fixed presets for the first four units
         switch (i) {
            case 0:
               unit.bonusStat = 1536;
               unit.sprite = 14;
               unit.setFrameBase((short)11, (byte)0, true);
               unit.isElite = false;
               break;
            case 1:
               unit.bonusStat = 0;
               unit.sprite = 19;
               unit.setFrameBase((short)16, (byte)0, true);
               unit.isElite = false;
               break;
            case 2:
               unit.bonusStat = 1024;
               unit.sprite = 24;
               unit.setFrameBase((short)21, (byte)0, true);
               unit.isElite = true;
               break;
            case 3:
               unit.bonusStat = 1280;
               unit.sprite = 9;
               unit.setFrameBase((short)6, (byte)0, true);
               unit.isElite = true;
         }

         // Called after the presets so the threshold sees the final fields.
         unit.recalcExpThreshold();
      }

      // Activate recruited units and set player position
      Hero.addActiveUnit(3);
      Hero.addActiveUnit(1);
      Hero.addActiveUnit(2);
      player = Hero.activeUnits[1];
      // Tile coordinates are signed bytes times 16. For example, byte 2 = 5 gives posY (5-1)*16 =
      // 64 and playerY 80.
      player.posX = dataBuffer[1] << 4;
      player.posY = (dataBuffer[2] - 1 << 4);
      playerX = player.posX;
      playerY = player.posY + 16;
      // The destination starts equal to the current position.
      destX = playerX; destY = playerY;
      player.setDirection((byte)2);
      System.gc();
      return p;
   }

   /**
    * Draws two 108x54 panels: the list above and, below at y 70, the detail of the highlighted
    * entry. Rows are fontHeight tall but never shorter than 14.
    */
   private static void drawItemList(Graphics g) {
      g.setColor(231, 224, 216);
      int w = 108, h = 54;
      g.fillRect(10, 10, w, h);
      drawFrame(g, 10, 10, w, h);
      g.fillRect(10, 64, w, h);
      drawFrame(g, 10, 64, w, h);
      int c = entryScroll;
      // The clip covers x 6-110 and y 16-58, so text stays inside the upper panel.
      g.setClip(6, 16, w - 4, h - 12);
      g.setColor(0, 0, 0);
      // The loop runs while y < 54. With 14-pixel rows it draws at 16, 30 and 44, so three rows
      // show.
      for (int y = 16; y < h; c++, y += fontHeight < 14 ? 14 : fontHeight) {
         // Stops after row n when there are n entries. Row 0 needs no entry.
         if (c - 1 >= entries.size()) break;
         if (c == entryCursor) {
            g.setColor(250, 214, 9);
            g.fillRect(16, y, 104, fontHeight < 14 ? 14 : fontHeight);
            g.setColor(0, 0, 0);
            if (c > 0) {
               ((Item)entries.elementAt(c - 1)).draw(g, 16, 70, 96, 42, runeListOpen ? (listCursor == 2 ? 1 : 2) : 0);
               // The list clip is set again so the rows that follow stay inside the upper panel,
               // whatever clip Item.draw leaves.
               g.setClip(6, 16, w - 4, h - 12);
            }
         }

         if (c == 0) {
            if (runeListOpen) {
               g.drawString("no rune", 24, y, Graphics.TOP | Graphics.LEFT);
            } else {
               g.drawString("no Item", 24, y, Graphics.TOP | Graphics.LEFT);
            }
         } else {
            ((Item)entries.elementAt(c - 1)).drawSlot(g, 16, y, false, true, fontHeight < 14 ? 14 : fontHeight, false, true);
         }
      }

   }

   /**
    * Draws a bar two font heights tall, centred on y 64, with three labels and a highlight behind
    * the active tab. "Rune" is greyed when the chosen gear slot is empty or its item's sockets is
    * 0.
    */
   private static void drawEquipTabs(Graphics g) {
      g.setColor(231, 224, 216);
      int y = 64;
      g.fillRect(5, y - fontHeight, 118, fontHeight << 1);
      drawFrame(g, 5, y - fontHeight, 118, fontHeight << 1);
      // Moving up half a font height centres the text row on y 64.
      y -= fontHeight >> 1;
      g.setColor(250, 214, 9);
      int w, x = 0;
      switch (activeTab) {
         case 0:
            x = 20;
            w = menuFont.stringWidth("<<");
            g.fillRect(x, y, w, fontHeight);
            break;
         case 1:
            w = menuFont.stringWidth("Equip");
            // Parsed as (128 - w) >> 1, which centres the bar on x 64 to match the HCENTER label.
            // For example, w = 30 gives x = 49.
            x = 128 - w >> 1;
            g.fillRect(x, y, w, fontHeight);
            break;
         case 2:
            w = menuFont.stringWidth("Rune");
            // Ends the bar at x 118, matching the RIGHT anchor of "Rune".
            x = 118 - w;
            g.fillRect(x, y, w, fontHeight);
      }

      g.setColor(0, 0, 0);
      g.drawString("<<", 20, y, Graphics.TOP|Graphics.LEFT);
      g.drawString("Equip", 64, y, Graphics.TOP|Graphics.HCENTER);
      if (Hero.activeUnits[partyIndex].gearSlots[listCursor == 1 ? 2 : 4][0] > 0) {
         // The gear value is an item index plus one, so 1 is taken off before indexing Item.items.
         if (Item.items[Hero.activeUnits[partyIndex].gearSlots[listCursor == 1 ? 2 : 4][0] - 1].sockets == 0) {
            g.setColor(125, 125, 125);
         }
      } else {
         g.setColor(125, 125, 125);
      }

      // Drawn last, so a grey colour set above affects only this label.
      g.drawString("Rune", 118, y, Graphics.TOP|Graphics.RIGHT);
   }

   /**
    * The flag byte chooses one layout, checked in this order: bit 7, bit 6, then bits 0 to 4. Only
    * the first set bit is drawn. If no bit is set, only the base fill is drawn.
    */
   private static void renderPanel(byte layout) {
      if (offscreenImage == null) {
         offscreenImage = Image.createImage(160, 160);
      }

      panelGraphics = offscreenImage.getGraphics();
      panelGraphics.setFont(menuFont);
      panelGraphics.setColor(1772809);
      panelGraphics.fillRect(0, 0, 128, 128);
      int x;
      // -128 masks bit 7, the sign bit of the byte.
      if ((layout & -128) != 0) {
         anchorX = 64;
         anchorY = 64;
         if (menuBackground == null) {
            loadTitleImage();
         }

         panelGraphics.setColor(0);
         panelGraphics.fillRect(0, 0, 128, 128);
         panelGraphics.drawImage(menuBackground, anchorX, anchorY, Graphics.VCENTER|Graphics.HCENTER);
         panelGraphics.setClip(10, 10, 108, 108);
         // A full panel inset 10 pixels on every side.
         drawTiledImage(panelGraphics, 10, 10, 108, 108, 1);
         drawFrame(panelGraphics, 10, 10, 108, 108);
      } else if ((layout & 64) != 0) {
         anchorX = 64;
         anchorY = 64;
         if (menuBackground == null) {
            loadTitleImage();
         }

         panelGraphics.setColor(0);
         panelGraphics.fillRect(0, 0, 128, 128);
         panelGraphics.drawImage(menuBackground, anchorX, anchorY, Graphics.VCENTER|Graphics.HCENTER);
         // A band of height 40 + 3*fontHeight centred on anchorY. For example, fontHeight 12
         // gives top 26 and height 76, ending at 102.
         panelGraphics.setClip(0, anchorY - 20 - fontHeight - (fontHeight >> 1), 128, 40 + fontHeight * 3);
         drawTiledImage(panelGraphics, 0, anchorY - 18 - fontHeight - (fontHeight >> 1), 128, 40 + fontHeight * 3, 1);
         drawFrame(panelGraphics, 0, anchorY - 20 - fontHeight - (fontHeight >> 1), 128, 40 + fontHeight * 3);
         // A 20x20 box at the right edge, centred vertically on anchorY.
         drawFrame(panelGraphics, 128 - 26, anchorY - 10, 20, 20);
      } else {
         int c;
         int c2;
         // Uses the Y anchor 48 for four stacked frames, each 2*fontHeight tall and 64 wide,
         // starting at y 16. A small box sits bottom-left. The title image stays centred at y 64.
         if ((layout & 1) != 0) {
            anchorX = 64;
            anchorY = 64;
            anchorY -= 16;
            x = 32;
            c2 = fontHeight << 1;
            if (menuBackground == null) {
               loadTitleImage();
            }

            panelGraphics.setColor(0);
            panelGraphics.fillRect(0, 0, 128, 128);
            panelGraphics.drawImage(menuBackground, anchorX, 64, Graphics.VCENTER|Graphics.HCENTER);
            panelGraphics.setClip(0, 128 - c2 - 8, x, c2 + 8);
            drawTiledImage(panelGraphics, 0, 128 - c2 - 8, x, c2 + 8, 1);
            drawFrame(panelGraphics, 0, 128 - c2 - 8, x, c2 + 8);
            panelGraphics.setColor(212, 180, 141);
            panelGraphics.drawString("7:", x >> 1, 128 - c2 - 4, Graphics.TOP|Graphics.HCENTER);
            panelGraphics.drawString("End", x >> 1, 128 - 4, Graphics.BOTTOM|Graphics.HCENTER);
            // The clip spans all four stacked frames. For example, fontHeight 12 gives frames at y
            // 16, 40, 64 and 88.
            panelGraphics.setClip(anchorX - x, anchorY - 32, x << 1, c2 * 4);
            drawTiledImage(panelGraphics, anchorX - x, anchorY - 32, x << 1, c2 * 4, 1);
            drawFrame(panelGraphics, anchorX - x, anchorY - 32, x << 1, c2);
            drawFrame(panelGraphics, anchorX - x, anchorY - 32 + c2, x << 1, c2);
            drawFrame(panelGraphics, anchorX - x, anchorY - 32 + c2 * 2, x << 1, c2);
            drawFrame(panelGraphics, anchorX - x, anchorY - 32 + c2 * 3, x << 1, c2);
         } else if ((layout & 2) != 0) {
            // A party screen: fixed frames on the left and four 32-pixel cards on the right, one
            // per active unit, up to four.
            panelGraphics.setFont(menuFont);
            panelGraphics.setColor(231, 224, 216);
            panelGraphics.fillRect(0, 0, 128, 128);
            panelGraphics.setColor(0, 0, 0);
            panelGraphics.fillRect(0, 8 + fontHeight * 7, 64, 128 - fontHeight - 14 - (8 + fontHeight * 7));
            drawFrame(panelGraphics, 0, 0, 64, 8 + fontHeight * 7);
            drawFrame(panelGraphics, 0, 128 - fontHeight - 14, 64, fontHeight + 14);
            x = 32;

            for (c2 = 0; c2 < 4; ++c2) {
               // Each card is clipped so long names stop at its edge.
               panelGraphics.setClip(64, c2 * x, 64, 32);
               drawFrame(panelGraphics, 64, c2 * x, 64, 32);
               if (c2 < Hero.activeUnits.length) {
                  panelGraphics.setColor(0, 0, 0);
                  panelGraphics.drawString(decodeText(Hero.activeUnits[c2].name), 69, 5 + c2 * x, Graphics.TOP|Graphics.LEFT);
                  // Levels below 10 get a leading zero.
                  panelGraphics.drawString((Hero.activeUnits[c2].level < 10 ? "0" : "") + Hero.activeUnits[c2].level, 123, 5 + c2 * x, Graphics.TOP|Graphics.RIGHT);
                  // Health and energy as three digit sprites each
                  drawRegion(panelGraphics, iconSheet, 7 * ((Hero.activeUnits[c2].health & 65535) / 100 % 10), 115, 7, 11, 0, 70, c2 * x + x - 6, Graphics.BOTTOM|Graphics.LEFT);
                  drawRegion(panelGraphics, iconSheet, 7 * ((Hero.activeUnits[c2].health & 65535) / 10 % 10), 115, 7, 11, 0, 77, c2 * x + x - 6, Graphics.BOTTOM|Graphics.LEFT);
                  drawRegion(panelGraphics, iconSheet, 7 * ((Hero.activeUnits[c2].health & 65535) % 10), 115, 7, 11, 0, 84, c2 * x + x - 6, Graphics.BOTTOM|Graphics.LEFT);
                  // The same scheme as health, but from the glyph row at y 104.
                  drawRegion(panelGraphics, iconSheet, 7 * ((Hero.activeUnits[c2].energy & 65535) / 100 % 10), 104, 7, 11, 0, 98, c2 * x + x - 6, Graphics.BOTTOM|Graphics.LEFT);
                  drawRegion(panelGraphics, iconSheet, 7 * ((Hero.activeUnits[c2].energy & 65535) / 10 % 10), 104, 7, 11, 0, 105, c2 * x + x - 6, Graphics.BOTTOM|Graphics.LEFT);
                  drawRegion(panelGraphics, iconSheet, 7 * ((Hero.activeUnits[c2].energy & 65535) % 10), 104, 7, 11, 0, 112, c2 * x + x - 6, Graphics.BOTTOM|Graphics.LEFT);
                  panelGraphics.setColor(15196376);
               }
            }
         } else if ((layout & 4) != 0) {
            // A 24-pixel header with two icons, a middle frame, and a bottom frame five text lines
            // tall.
            panelGraphics.setColor(15196376);
            panelGraphics.fillRect(0, 0, 128, 128);
            drawFrame(panelGraphics, 0, 0, 128, 24);
            drawRegion(panelGraphics, iconSheet, 32, 0, 8, 8, 0, 8, 8, Graphics.TOP | Graphics.LEFT);
            drawRegion(panelGraphics, iconSheet, 40, 0, 8, 8, 0, 112, 8, Graphics.TOP | Graphics.LEFT);
            drawFrame(panelGraphics, 0, 24, 128, 128 - 5 * fontHeight - 24);
            drawRegion(panelGraphics, iconSheet, 40, 8, 8, 8, 0, 116, 32, Graphics.TOP | Graphics.LEFT);
            drawRegion(panelGraphics, iconSheet, 32, 8, 8, 8, 0, 116, 128 - 5 * fontHeight - 16, Graphics.TOP | Graphics.LEFT);
            drawFrame(panelGraphics, 0, 128 - 5 * fontHeight, 128, 5 * fontHeight);
         } else if ((layout & 8) != 0) {
            panelGraphics.setColor(0);
            panelGraphics.fillRect(0, 0, 128, 128);
            panelGraphics.setColor(15196376);
            panelGraphics.fillRect(0, 0, 128, 32);
            drawFrame(panelGraphics, 0, 0, 128, 32);

            // If menuRows is 0, c starts at -1 and no row is drawn.
            for (c = menuRows - 1; c != -1; --c) {
               drawRuneRow(c);
            }

            if (hasVdM2Resource()) {
               drawRuneRow(2);
            }
         } else if ((layout & 16) != 0) {
            // The same header as the bit 4 layout, with a single frame filling the rest.
            panelGraphics.setColor(15196376);
            panelGraphics.fillRect(0, 0, 128, 128);
            drawFrame(panelGraphics, 0, 0, 128, 24);
            drawRegion(panelGraphics, iconSheet, 32, 0, 8, 8, 0, 8, 8, Graphics.TOP | Graphics.LEFT);
            drawRegion(panelGraphics, iconSheet, 40, 0, 8, 8, 0, 112, 8, Graphics.TOP | Graphics.LEFT);
            drawFrame(panelGraphics, 0, 24, 128, 128 - 24);
         }
      }

      // Set on every call, including when no layout bit was set.
      needsRedraw = true;
   }

   /**
    * Draws save row slot at y 32 + slot*32. The row stays blank if slot has no group of three
    * longs or the first long's low byte is 0.
    */
   private static void drawRuneRow(int slot) {
      panelGraphics.setColor(15196376);
      panelGraphics.fillRect(0, 32 + slot * 32, 128, 32);
      panelGraphics.setColor(0);
      if (slot < saveSlots.length/3 && (saveSlots[slot * 3] & 255L) != 0L) {
         int subunit;
         // Each byte of the first entry holds a roster index plus one
         for (subunit = 0; subunit < 4 && (int)((saveSlots[slot * 3] >> (subunit << 3)) & 255L) != 0; ++subunit) {
            Hero.unitRoster[(int)((saveSlots[slot * 3] >> (subunit << 3)) & 255L) - 1].drawAt(panelGraphics, 4 + subunit * 16, 32 + slot * 32, (byte)2);
         }

         // The second long is drawn as the level, right-aligned to leave room for the " Auto"
         // label.
         panelGraphics.drawString("L " + saveSlots[slot * 3 + 1], 128 - menuFont.stringWidth(" Auto") - 6, 4 + 32 + slot * 32, Graphics.TOP|Graphics.RIGHT);
         // The third long, with its low five bits dropped, is passed to drawTime.
         drawTime(panelGraphics, 128 - menuFont.stringWidth("99:99:99 ") - 6, 4 + 32 + slot * 32 + fontHeight, saveSlots[slot * 3 + 2] >> 5);
      }

      drawFrame(panelGraphics, 0, 32 + slot * 32, 128, 32);
      // Row 2 is the row renderPanel adds when hasVdM2Resource is true.
      if (slot == 2) {
         panelGraphics.drawString("Auto", 122, 4 + 32 + slot * 32, Graphics.TOP|Graphics.RIGHT);
      }

   }

    /*
     * Runs the menu and equipment screens of a game canvas. handleGameMenuKey serves the in-game menu
     * and its sub-screens, and handleTitleMenuKey serves the main menu; both only change static fields
     * and set needsRedraw, and renderPanel does the drawing. menuLevel holds the menu depth,
     * selectedRows[0] the top-level choice and selectedRows[1] the row inside a sub-screen, so the
     * same key does different things depending on these fields. The equipment screen moves through the
     * flags tabPopupOpen, equipMode, runeSlotChoice and runeListOpen while it edits the gear of
     * Hero.activeUnits[partyIndex]. scrollCursor keeps the cursor and scroll rows in range after
     * a cursor or list change.
     */

    public static int[][] mapGrid = null;
    private static int gridOffsetX;
    private static int gridOffsetY;
    private static int topVisibleRow;
    private static int bottomVisibleRow;
    private static int leftVisibleCol;
    private static int rightVisibleCol;
    private static int rightVisibleCol2;
    private static byte tileBlockShift;
    /**
     * 0 is the top-level menu and 1 a sub-screen; on key 7, values 2 and 3 step back one level.
     */
    private static byte menuLevel = 0x0;
    /**
     * Items offered for the slot being edited; it is cleared and filled again each time a list
     * opens.
     */
    private static Vector entries = new Vector();
    /**
     * Sub-slot being edited; it addresses gearSlots[slot][itemCursor + 1], because element 0 holds
     * the main item.
     */
    private static int itemCursor = 0x0;
    private static boolean allowSlot1 = false;
    private static int creditsScroll = 0x0;
    private static byte[] cacheBuffer = null;
    /**
     * First visible row of the equipment or skill list, kept in step with listCursor by
     * scrollCursor.
     */
    private static short itemListScroll = 0;
    private static int animFrame = 0;
    /**
     * The four flags below are steps of the weapon-slot popup; the Fire handler checks them in the
     * order tabPopupOpen, runeListOpen, runeSlotChoice, equipMode.
     */
    private static boolean tabPopupOpen = false;
    private static boolean runeSlotChoice = false;

    // zero-padded digits of value, or limit - 1 when value does not fit
    public static String formatDigits(int value, int limit) {
        // Prints one digit for each power of ten below limit, so limit should be a power of ten:
        // value 42 with limit 1000 gives "042", and value 1000 with limit 1000 gives "999".
        String str = "";
        int i;
        if (value < limit) {
            for (i = limit / 10; i > 0; i /= 10) {
                str = (new StringBuffer()).append(str).append(value / i % 10).
                        toString();
            }
        }
        else {
            str = (new StringBuffer()).append("").append(limit - 1).toString();
        }
        return str;
    }

    /**
     * Draws a 144 by 32 box with a Cancel choice centred at x + 44 and an End choice at x + 104,
     * both vertically centred on y + 16.
     */
    private static void drawConfirmDialog(Graphics g, int x, int y) {
        drawTiledImage(g, x, y, 0x90, 0x20, 1);
        drawFrame(g, x, y, 0x90, 0x20);
        // The red rectangle is filled behind the chosen word first, so the white text drawn after
        // it stays readable on top.
        g.setColor(0xef1000);
        int width = 0;
        if (dialogType == 1) {
            width = menuFont.stringWidth("Cancel");
            int px = x + 0x2c - (width >> 1);
            int py = y + 0x10 - (fontHeight >> 1);
            g.fillRect(px, py, width, fontHeight);
        }
        else {
            width = menuFont.stringWidth("End");
            int px = x + 104 - (width >> 1);
            int py = y + 0x10 - (fontHeight >> 1);
            g.fillRect(px, py, width, fontHeight);
        }
        g.setColor(0xffffff);
        g.drawString("Cancel", x + 0x2c, y + 0x10 - (fontHeight >> 1),
                     Graphics.HCENTER | Graphics.TOP);
        g.drawString("End", x + 104, y + 0x10 - (fontHeight >> 1),
                     Graphics.HCENTER | Graphics.TOP);
    }

    public void handleGameMenuKey(int keyAction) {
        // An open confirm dialog takes every key, so nothing below runs until it is closed.
        if (dialogType != 0x0) {
            if (keyAction == Canvas.FIRE) {
                // Fire on dialogType 2 resets the scene; Fire on 1, like key 7 on any type, only
                // closes the box.
                if (dialogType == 2) {
                    dialogType = 0;
                    resetScene(false);
                }
                else {
                    dialogType = 0;
                    needsRedraw = true;
                }
            }
            else if (keyAction == getGameAction(Canvas.KEY_NUM7)) {
                dialogType = 0;
                needsRedraw = true;
            }
            return;
        }
        // Intro dialog mode: only Fire is handled, and the flag named by pendingEvent is cleared
        // once so this dialog does not show again.
        if (helpDialogOpen) {
            if (keyAction == Canvas.FIRE) {
                helpDialogOpen = advanceDialog();
                if (!helpDialogOpen) {
                    if (pendingEvent == 0x0) {
                        itemsHelp = false;
                    }
                    else if (pendingEvent == 0x1) {
                        spellsHelp = false;
                    }
                    else if (pendingEvent == 0x2) {
                        statusHelp = false;
                    }
                    else if (pendingEvent == 7) {
                        talentsHelp = false;
                    }
                }
            }
            return;
        }
        Object u;
        // Fire on the in-game menu (menuLevel 0) opens the chosen sub-screen; rows 0 to 3 may also
        // start their one-time intro dialog.
        if (keyAction == Canvas.FIRE) {
            switch (menuLevel) {
                case 0:
                    // Row 0 opens the item screen, and its intro dialog runs only while
                    // helpDialogs and itemsHelp are both set.
                    if (selectedRows[0] == 0) {
                        openItemMenu();
                        if (Battlefield.helpDialogs && Battlefield.itemsHelp) {
                            helpDialogOpen = true;
                            pendingEvent = 0;
                            showDialog(3, 7);
                        }
                    }
                    else if (selectedRows[0] == 1) {
                        openTalentMenu();
                        if (Battlefield.helpDialogs && Battlefield.talentsHelp) {
                            helpDialogOpen = true;
                            pendingEvent = 7;
                            showDialog(7, 7);
                        }
                    }
                    else if (selectedRows[0] == 2) {
                        openSkillMenu();
                        if (Battlefield.helpDialogs && Battlefield.spellsHelp) {
                            helpDialogOpen = true;
                            pendingEvent = 1;
                            showDialog(4, 7);
                        }
                    }
                    else if (selectedRows[0] == 3) {
                        openStatusMenu();
                        if (Battlefield.helpDialogs && Battlefield.statusHelp) {
                            helpDialogOpen = true;
                            pendingEvent = 2;
                            showDialog(5, 7);
                        }
                    }
                    else if (selectedRows[0] == 4) {
                        // Row 4 opens the save screen in game mode, so a later Fire there with
                        // selectedRows[0] still 4 saves rather than loads.
                        openSaveGame(true);
                    }
                    else if (selectedRows[0] == 5) {
                        // Row 5 asks for confirmation with Cancel highlighted instead of ending at
                        // once.
                        dialogType = 1;
                        needsRedraw = true;
                    }
                    break;
                case 1:

                    // selectedRows[0] still holds the top-level row here, so it decides what Fire
                    // does inside the sub-screen.
                    if (selectedRows[0] == 4) {
                        writeSave(selectedRows[1]);
                        returnToMenu();
                    }
                    else if (selectedRows[0] == 1) {
                        // Level-up: with no unspent points failReason becomes 2. A refused slot
                        // becomes 10 when its low nibble is already 4 or more (0x24 gives 4), and
                        // 1 otherwise.
                        if (Hero.activeUnits[partyIndex].unspentPoints > 0) {
                            if (listCursor >= 0 &&
                                !Hero.activeUnits[partyIndex].tryLevelUpSlot(
                                        listCursor, false)) {
                                if ( (Hero.activeUnits[partyIndex].talentSlots[
                                        listCursor] & 0x0f) >= 4) {
                                    failReason = 10;
                                }
                                else {
                                    failReason = 1;
                                }
                            }
                        }
                        else {
                            failReason = 2;
                        }

                        needsRedraw = true;
                    }
                    else if (selectedRows[0] == 0) {
                        // Rows 1 and 2 are the two weapon slots; the row picks gear slot 2 or 4 in
                        // every gearSlots access below.
                        if (listCursor > 0 && listCursor < 3) {
                            int pos;

                            // Tab popup: tab 0 closes it, tab 1 lists the equippable items, and
                            // tab 2 opens the sub-slot choice.
                            if (tabPopupOpen) {
                                if (activeTab == 0) {
                                    tabPopupOpen = false;
                                    needsRedraw = true;
                                    return;
                                }
                                if (activeTab == 1) {
                                    u = null;

                                    entries.setSize(0);
                                    pos = -1;
                                    // Items are listed for a slot only when their flags value
                                    // matches that slot's pos, 0x21 for row 1 and 0x30 for row 2.
                                    switch (listCursor) {
                                        case 1:
                                            pos = 0x21;

                                            break;
                                        case 2:
                                            pos = 0x30;
                                            break;
                                        default:
                                    }

                                    // The item already in the slot is listed first, so it keeps
                                    // its place even though it is not in Hero.inventory.
                                    if (Hero.activeUnits[partyIndex].gearSlots[
                                        (listCursor == 1 ? 2 : 4)][0] > 0) {
                                        entries.addElement(Item.items[
                                                Hero.activeUnits[partyIndex].
                                                gearSlots[ (listCursor == 1 ?
                                                2 : 4)][0] - 1]);
                                    }

                                    Item item;
                                    // The queue is walked from its end, so newer entries come
                                    // first, and entries.contains stops an item appearing twice.
                                    for (int i = Hero.inventory.size() - 1; i != -1;
                                         --i) {
                                        item = (Item) Hero.inventory.elementAt(i);
                                        if (!entries.contains(item) &&
                                            item.flags == pos &&
                                            item.isAllowedFor(Hero.activeUnits[
                                                          partyIndex].rosterIndex)) {
                                            entries.addElement(item);
                                        }
                                    }

                                    // Shows the list with the cursor on row 0, the empty-the-slot
                                    // row.
                                    tabPopupOpen = false;
                                    equipMode = true;
                                    entryCursor = 0;
                                    entryScroll = 0;
                                    needsRedraw = true;
                                    return;
                                }
                                // Begins sub-slot selection at the first sub-slot.
                                if (activeTab == 2) {
                                    runeSlotChoice = true;
                                    itemCursor = 0;
                                    entryCursor = 0;
                                    entryScroll = 0;
                                    tabPopupOpen = false;
                                    needsRedraw = true;
                                }

                                break;
                            }
                            // Sub-slot item choice: row 0 empties the sub-slot, and any other row
                            // puts entries.elementAt(entryCursor - 1) into it.
                            if (runeListOpen) {
                                if (entryCursor == 0) {
                                    if (Hero.activeUnits[partyIndex].gearSlots[
                                        (listCursor == 1 ? 2 : 4)][itemCursor + 1] > 0) {
                                        // A stored value v stands for item v - 1; it is handed
                                        // back through addItem before the slot is set to 0.
                                        Hero.addItem(Hero.activeUnits[
                                                partyIndex].gearSlots[ (
                                                listCursor == 1 ? 2 : 4)][
                                                itemCursor + 1] - 1, 1);
                                        Hero.activeUnits[partyIndex].gearSlots[ (
                                                listCursor == 1 ? 2 : 4)][
                                                itemCursor + 1] = 0;
                                        Hero.activeUnits[partyIndex].recalcStats();
                                    }
                                }
                                else {
                                    Item item = (Item) entries.elementAt(entryCursor -
                                            1);
                                    // The new item is taken from the queue before the old one goes
                                    // back, and the slot then stores power + 1 so 0 can mean
                                    // empty.
                                    Hero.consumeItem(item, 1);

                                    if (Hero.activeUnits[partyIndex].gearSlots[
                                        (listCursor == 1 ? 2 : 4)][itemCursor + 1] > 0) {
                                        Hero.addItem(Hero.activeUnits[
                                                partyIndex].gearSlots[ (
                                                listCursor == 1 ? 2 : 4)][
                                                itemCursor + 1] - 1, 1);
                                    }

                                    Hero.activeUnits[partyIndex].gearSlots[ (
                                            listCursor == 1 ? 2 : 4)][
                                            itemCursor + 1] = (short) (item.power +
                                            1);
                                    // Stats are recalculated after each gear change so the screen
                                    // shows the new values.
                                    Hero.activeUnits[partyIndex].recalcStats();

                                }
                                runeListOpen = false;
                                needsRedraw = true;

                                break;
                            }
                            // Sub-slot step: lists only queue items of type 7 that the unit's side
                            // may use, then switches to the item-choice step.
                            if (runeSlotChoice) {
                                u = null;
                                entries.setSize(0);

                                Item item;
                                for (int i = Hero.inventory.size() - 1; i != -1;
                                         --i) {
                                    item = (Item) Hero.inventory.elementAt(i);
                                    if (item.getType() == 7 &&
                                        item.isAllowedFor(Hero.activeUnits[
                                                          partyIndex].rosterIndex)) {
                                        entries.addElement(item);
                                    }

                                }

                                runeListOpen = true;
                                runeSlotChoice = false;
                                needsRedraw = true;
                                break;
                            }
                            // Main-slot item choice: row 0 empties the slot together with its four
                            // sub-slots.
                            if (equipMode) {
                                if (entryCursor == 0) {
                                    if (Hero.activeUnits[partyIndex].gearSlots[
                                        (listCursor == 1 ? 2 : 4)][0] > 0) {
                                        Hero.addItem(Hero.activeUnits[
                                                partyIndex].gearSlots[ (
                                                listCursor == 1 ? 2 : 4)][0] -
                                                1, 1);

                                        // Sub-slots 1 to 4 are emptied too, because they depend on
                                        // the main item being removed.
                                        for (int j = 1; j < 5; ++j) {
                                            if (Hero.activeUnits[partyIndex].
                                                gearSlots[ (listCursor == 1 ?
                                                2 : 4)][j] > 0) {
                                                Hero.
                                                        addItem(Hero.
                                                        activeUnits[
                                                        partyIndex].
                                                        gearSlots[ (listCursor ==
                                                                   1 ? 2 : 4)][
                                                        j] - 1, 1);
                                                Hero.activeUnits[partyIndex].gearSlots[ (
                                                        listCursor == 1 ? 2 : 4)][
                                                        j] = 0;
                                            }
                                        }

                                        Hero.activeUnits[partyIndex].gearSlots[ (
                                                listCursor == 1 ? 2 : 4)][0] = 0;
                                        Hero.activeUnits[partyIndex].recalcStats();
                                    }
                                }
                                else if ( (Hero.activeUnits[partyIndex].
                                           gearSlots[ (listCursor == 1 ? 2 : 4)][
                                                    0] == 0)
                                         | (entryCursor > 1)) {
                                    // With the slot full, row 1 (the item already fitted) is
                                    // skipped, so only a different item is swapped in.
                                    equipItem( (Item) entries.elementAt(entryCursor -
                                            1), (listCursor == 1 ? 2 : 4));
                                }
                                // Whatever row was picked, the list closes and the normal slot
                                // view returns.
                                equipMode = false;
                                needsRedraw = true;
                            }
                            else if (Hero.activeUnits[partyIndex].gearSlots[
                                     (listCursor == 1 ? 2 : 4)][0] >= 0) {
                                // Any slot that is not -1 opens the tab popup on tab 1.
                                activeTab = 1;
                                tabPopupOpen = true;
                                needsRedraw = true;
                            }
                        }
                        else if (listCursor > 3) {
                            // Rows above 3 map to queue items, and each item type and subtype has
                            // a fixed gear slot: type 2 subtypes 0 to 4 go to slots 0, 2, 3, 8 and
                            // 9; type 1 goes to slot 1 or to slots 6 and 7; type 3 goes to slot 4.
                            Item item = (Item) Hero.inventory.elementAt(
                                    listCursor - 4);
                            if (item.getType() == 2) {
                                if (item.getSubtype() == 0) {
                                    equipItem(item, 0);
                                }
                                else if (item.getSubtype() == 1) {
                                    equipItem(item, 2);
                                }
                                else if (item.getSubtype() == 2) {
                                    equipItem(item, 3);
                                }
                                else if (item.getSubtype() == 3) {
                                    equipItem(item, 8);
                                }
                                else if (item.getSubtype() == 4) {
                                    equipItem(item, 9);
                                }
                            }
                            else if (item.getType() == 1) {
                                if (item.getSubtype() == 1) {
                                    equipItem(item, 1);
                                }
                                else if (item.getSubtype() == 0) {
                                    // Slot 6 is filled first when it is empty.
                                    if (Hero.activeUnits[partyIndex].gearSlots[
                                        6][0] <= 0) {
                                        equipItem(item, 6);
                                    }
                                    else { // есть слот 6
                                        // When slot 6 is full, a level gap of zero or more for its
                                        // item puts the new item into slot 6 in its place;
                                        // otherwise the item goes to slot 7.
                                        if (Item.items[Hero.activeUnits[
                                            partyIndex].gearSlots[6][0] -
                                            1].getLevelGap(
                                                Hero.activeUnits[
                                                        partyIndex], 7) >=
                                            0) {
                                            equipItem(item, 6);
                                        }
                                        else {
                                            equipItem(item, 7);
                                        }
                                    }
                                }
                            }
                            else if (item.getType() == 3) {
                                equipItem(item, 4);
                            }
                        }
                    }

                    break;

                default:
            }
        }
        else if (keyAction == getGameAction(Canvas.KEY_NUM7)) {
            // Key 7 means back, one level at a time.
            switch (menuLevel) {
                case 0:

                    // Leaving the in-game menu clears caches, selects row 5 and sets stage 4.
                    clearCache();
                    selectedRows[0] = 5;
                    redrawMap();
                    currentStage = 0x0004;
                    needsRedraw = true;
                    break;
                case 1:
                    // Leaving the stats screen frees its cache buffer.
                    if (selectedRows[0] == 1) {
                        cacheBuffer = null;
                        System.gc();
                    }
                    // With a popup open, key 7 closes all popup steps at once instead of leaving
                    // the screen.
                    if (!tabPopupOpen && !equipMode && !runeListOpen && !runeSlotChoice) {
                        returnToMenu();
                    }
                    else {
                        equipMode = false;
                        runeListOpen = false;
                        tabPopupOpen = false;
                        runeSlotChoice = false;
                        needsRedraw = true;
                    }
                    break;
                case 2:
                    // Deeper levels step back one level each.
                    menuLevel = 1;
                    break;
                case 3:
                    menuLevel = 2;
                    break;
                default:
            }
        }
    }

    /**
     * Fits item into gearSlots[slot] of the edited unit. A side mismatch sets failReason 4, and a
     * slot holding -1 is left alone.
     */
    private static void equipItem(Item item, int slot) {
        if (!item.isAllowedFor(Hero.activeUnits[partyIndex].rosterIndex)) {
            failReason = 0x4;
            needsRedraw = true;
            return;
        }
        if (Hero.activeUnits[partyIndex].gearSlots[slot][0] == -1) {
            return;
        }
        if (Hero.activeUnits[partyIndex].gearSlots[slot][0] == 0) {
            // Empty slot: the item's power + 1 is stored, the item leaves the queue, and
            // scrollCursor(false) moves the cursor back into range because the queue is now
            // shorter.
            Hero.activeUnits[partyIndex].gearSlots[slot][0] = (short) (item.
                    power + 1);
            Hero.consumeItem(item, 1);
            scrollCursor(false);
            Hero.activeUnits[partyIndex].recalcStats();
            needsRedraw = true;
        }
        else {
            // Full slot: i is the queue index of the old item, since the stored value is that
            // index plus one.
            short itemId = Hero.activeUnits[partyIndex].gearSlots[slot][0];
            int i = itemId - 1;
            // Sub-slots 1 to 4 are emptied and their items returned before the main item is
            // replaced.
            for (int j = 1; j < 5; ++j) {
                if (Hero.activeUnits[partyIndex].gearSlots[slot][j] > 0) {
                    Hero.addItem(Hero.activeUnits[partyIndex].gearSlots[
                                     slot][j] - 1, 1);
                    Hero.activeUnits[partyIndex].gearSlots[slot][j] = 0;
                }
            }
            Hero.activeUnits[partyIndex].gearSlots[slot][0] = (short) (item.
                    power + 1);
            Hero.addItem(i, 1);
            Hero.consumeItem(item, 1);
            Hero.activeUnits[partyIndex].recalcStats();
            needsRedraw = true;
        }
    }

    /**
     * allowSlot1 is set when a saved level or the VdM2 resource exists, and a top-level row above
     * 3 is reset to 0 because the main menu handles only rows 0 to 3.
     */
    public static void openMainMenu() {
        menuLevel = 0x0;

        allowSlot1 = (countLevels() > 0x0) || hasVdM2Resource();
        menuRows = 0x4;
        if (selectedRows[menuLevel] > 0x3) {
            selectedRows[menuLevel] = 0x0;

        }

        renderPanel( (byte) 0x1);
    }

    /**
     * Switches to the in-game menu, whose six rows 0 to 5 match the cases handleGameMenuKey accepts
     * at menuLevel 0.
     */
    public static void returnToMenu() {
        menuLevel = 0x0;
        menuRows = 0x6;
        allowSlot1 = false;
        renderPanel( (byte) 0x2);
    }

    /**
     * The item screen starts on row 1, the first weapon slot, with both the top-level row and the
     * sub-row reset to 0.
     */
    private static void openItemMenu() {
        selectedRows[1] = 0x0;
        selectedRows[0] = 0x0;

        menuLevel = 0x1;
        listCursor = 1;
        itemListScroll = 0;
        scrollCursor(true);

        renderPanel( (byte) 0x4);
    }

    /**
     * Row 0 is the first skill slot here, unlike the item screen, which starts on row 1.
     */
    private static void openTalentMenu() {
         selectedRows[1] = 0;
         menuLevel = 1;
         listCursor = 0;
         itemListScroll = 0;
         scrollCursor(true);

         renderPanel((byte) 4);
    }

    private static void openSkillMenu() {
        selectedRows[1] = 0x0;
        menuLevel = 0x1;
        listCursor = 0;
        itemListScroll = 0;
        scrollCursor(true);
        renderPanel( (byte) 0x4);
    }

    public static void openSaveGame(boolean inGame) {
        // Bit 0 of currentStage forces the load row as the top-level choice.
        if ( (currentStage & 0x0001) != 0x0) {
            selectedRows[0] = 0x0001;
        }
        menuLevel = 0x0001;
        menuRows = countLevels();
        // With no saved levels outside the game, the cursor starts on sub-row 2; otherwise on row
        // 0.
        selectedRows[1] = (menuRows == 0x0) && (inGame == false) ? (byte) 0x2 :
                          (byte) 0x0;
        saveSlots = new long[9];
        loadSaveSlots(saveSlots);
        if (inGame) {
            // In game, a count of 0 becomes 1 and 1 becomes 2, while larger counts stay as they
            // are.
            menuRows = (menuRows < 0x2 ? (byte) (menuRows + 0x1) :
                          menuRows);
        }
        renderPanel( (byte) 0x8);
    }

    /**
     * Options rows: 1 toggles music and 2 saves and returns, as handled in handleTitleMenuKey.
     */
    private static void openOptionsMenu() {
        selectedRows[1] = 0x0;
        menuLevel = 0x0001;
        allowSlot1 = true;
        menuRows = 0x0003;
        renderPanel( (byte) 0x40);
    }

    private static void openCredits() {
        selectedRows[1] = 0x0;
        menuLevel = 0x1;
        allowSlot1 = true;
        menuRows = 0x1;
        creditsScroll = 0;
        renderPanel( (byte) 0x0080);
    }

    /**
     * animFrame is reset so the settings panel starts its animation from frame 0.
     */
    private static void openStatusMenu() {
        selectedRows[1] = 0;
        menuLevel = 1;
        animFrame = 0;
        renderPanel((byte) 16);
    }

    /**
     * Main-menu keys: Fire opens new game, load, options or credits by selectedRows[0], and key 7
     * quits from the top or goes back from a sub-screen.
     */
    public void handleTitleMenuKey(int keyAction) {
        if (keyAction == Canvas.FIRE) {
            switch (menuLevel) {
                case 0:
                    if (selectedRows[0] == 0x0) {
                        // Caches are freed before a new game starts so the memory can be reused.
                        clearCache();
                        startNewGame();
                    }
                    else if (selectedRows[0] == 0x1) {
                        openSaveGame(false);
                    }
                    else if (selectedRows[0] == 0x2) {
                        openOptionsMenu();
                    }
                    else if (selectedRows[0] == 0x3) {
                        openCredits();
                    }
                    break;
                case 1:

                    if (selectedRows[0] == 0x1) {
                        // The sub-row is the save slot to load.
                        loadGame(selectedRows[1]);
                    }
                    else if (selectedRows[0] == 0x2) {
                        if (selectedRows[1] == 1) {
                            helpDialogs = !helpDialogs;
                            needsRedraw = true;
                        }
                        else if (selectedRows[1] == 2) {
                            saveOptions();
                            openMainMenu();
                            needsRedraw = true;
                        }
                    }
                    else if (selectedRows[0] == 0x3) {
                        openMainMenu();
                    }
                    break;
                default:
            }
        }
        else if (keyAction == getGameAction(Canvas.KEY_NUM7)) {
            switch (menuLevel) {
                case 0:
                    // After quitApp returns, the code below still runs and reopens the main menu.
                    VD.quitApp();
                    break;
                case 1:
                    break;
                default:
                    return;
            }
            // Leaving options by key 7 still saves them, just as the save row does.
            if (selectedRows[0] == 0x2) {
                saveOptions();
            }
            openMainMenu();
        }
    }

    /**
     * Drops the save list and cache buffer, resets the top-level row and asks for garbage
     * collection.
     */
    private static void clearCache() {
        saveSlots = null;
        cacheBuffer = null;
        selectedRows[0] = 0;
        System.gc();
    }

    /**
     * Covers width by height with 16 by 16 tiles cut from column index of spriteSheet. Sizes round
     * up to whole tiles, so 144 by 32 draws 9 by 2 tiles.
     */
    public static void drawTiledImage(Graphics g, int x, int y, int width,
                                      int height, int index) {
        for (int i = 0; i < width; i += 16) {
            for (int j = 0; j < height; j += 16) {
                drawRegion(g, spriteSheet, index * 16, 0, 16, 16, 0, i + x,
                           j + y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws four 16 by 16 corners, repeats 16-pixel edge pieces along the top and bottom, and
     * 4-pixel strips down both sides.
     */
    public static void drawFrame(Graphics g, int x, int y, int width, int height) {
        drawRegion(g, iconSheet, 0, 0, 16, 16, 0, x, y, Graphics.TOP |
                   Graphics.LEFT);
        drawRegion(g, iconSheet, 16, 0, 16, 16, 0, x + width - 16, y,
                   Graphics.TOP | Graphics.LEFT);
        drawRegion(g, iconSheet, 0, 8, 16, 16, 0, x, y + height - 16,
                   Graphics.TOP | Graphics.LEFT);
        drawRegion(g, iconSheet, 16, 8, 16, 16, 0, x + width - 16,
                   y + height - 16, Graphics.TOP | Graphics.LEFT);
        // Width and height are reduced by 16 so the edge loops stop before the far corners; for
        // width 144, edges are drawn at offsets 16 to 112, which is 7 pieces.
        width -= 16;
        height -= 16;
        for (int i = 16; i < width; i += 16) {
            drawRegion(g, iconSheet, 8, 0, 16, 16, 0, x + i, y,
                       Graphics.TOP | Graphics.LEFT);
            drawRegion(g, iconSheet, 8, 8, 16, 16, 0, x + i, y + height,
                       Graphics.TOP | Graphics.LEFT);
        }
        for (int i = 16; i < height; i += 16) {
            drawRegion(g, iconSheet, 0, 4, 4, 16, 0, x, y + i,
                       Graphics.TOP | Graphics.LEFT);
            // x + width + 12 equals the original x + width - 4, so the 4-pixel strip sits flush
            // with the right edge.
            drawRegion(g, iconSheet, 28, 4, 4, 16, 0, x + width + 12, y + i,
                       Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Clamps the active cursor and moves its scroll row so the cursor stays visible; the popup
     * list and the main list each use their own pair of fields.
     */
    private static void scrollCursor(boolean upward) {
        if (equipMode || runeListOpen) {
            // Popup rows run from 0 to entries.size(), because row 0 is the empty-the-slot row.
            if (entryCursor < 0) {
                entryCursor = 0;
            }
            else if (entryCursor + 1 > entries.size()) {
                entryCursor = entries.size();
            }
            if ( (entryCursor > 0) && (entryScroll >= entryCursor)) {
                entryScroll = entryCursor - 1;
            }
            else {
                // Rows allowed below the scroll row = 54 / max(fontHeight, 14) - 2; with height 14
                // that is 1, so cursor 5 with scroll 2 (gap 3) moves the scroll to 4.
                int listHeight = 54, rowHeight = fontHeight, dy = entryCursor -
                        entryScroll;
                if (dy > listHeight / (rowHeight < 14 ? 14 : rowHeight) - 2) {
                    entryScroll = (short) (entryCursor - (listHeight / (rowHeight <
                            14 ? 14 : rowHeight) - 2));
                }
            }
        }
        else {
            // Item tab: rows 1 and 2 are slots, row 3 is never kept, and rows 4 to 3 + len are
            // queue items.
            if (selectedRows[0] == 0) {
                int mx = 2;
                int len = Hero.inventory.size();

                if (listCursor < 1) {
                    listCursor = 1;
                }
                else if (listCursor == mx + 1 && upward == true) {
                    listCursor--;
                }
                else if (listCursor == mx + 1 && upward == false) {
                    if (len > 0) {
                        listCursor++;
                    }
                    else {
                        listCursor--;
                    }
                }
                else if (listCursor > mx + 1 + len) {
                    if (len > 0) {
                        listCursor = (short) (mx + 1 + len);
                    }
                    else {
                        listCursor = (short) mx;
                    }
                }
            }
            else if (selectedRows[0] == 2 || selectedRows[0] == 1) {
                // Skill tabs: a null array gives row -1, otherwise the row is clamped to the range
                // 0 to length - 1.
                if ( (selectedRows[0] == 2 &&
                      Hero.activeUnits[partyIndex].learnedSkills == null) ||
                    (selectedRows[0] == 1 &&
                     Hero.activeUnits[partyIndex].talentSlots == null)) {
                    listCursor = - 1;
                }
                else if (listCursor < 0) {
                    listCursor = 0;
                }
                else if (listCursor >= (selectedRows[0] == 1 ?
                                          Hero.activeUnits[partyIndex].talentSlots.
                                          length - 1 :
                                          Hero.activeUnits[partyIndex].
                                          learnedSkills.length - 1)) {
                    listCursor = (short) (byte) (selectedRows[0] == 1 ?
                                            Hero.activeUnits[partyIndex].
                                            talentSlots.length - 1 :
                                            Hero.activeUnits[partyIndex].
                                            learnedSkills.length - 1);
                }
            }
            // Row 0 or below shows the list from its top.
            if (listCursor <= 0) {
                itemListScroll = 0;
            }
            else if (listCursor > 0 && itemListScroll >= listCursor) {
                itemListScroll = (short) (listCursor - 1);
            }
            else {

                // The main list fits 128 - 5 * fontHeight - 32 pixels; with fontHeight 12 that is
                // 36, and 36 / 14 - 2 = 0, so any cursor below the scroll row moves the scroll row
                // onto the cursor.
                int listHeight = 128 - fontHeight * 5 - 32,
                        rowHeight = fontHeight,
                        dy = listCursor - itemListScroll;
                if (dy > listHeight / (rowHeight < 14 ? 14 : rowHeight) - 2) {
                    itemListScroll = (short) (listCursor - (listHeight / (rowHeight <
                            14 ? 14 : rowHeight) - 2));
                }
            }
        }
    }

    /*
     * Draws the game's 128×128 screens and moves a map cursor, all on one GameCanvas that keeps its
     * state in static fields. Screens draw by reading that shared state: the loading backdrop, the
     * music prompt, the failure message box, the menu tabs, the character sheet and the clock.
     * drawGameMenu and drawTitleScreen choose a screen from menuLevel and selectedRows[0]. The cursor moves
     * in 4- or 8-pixel steps across 16-pixel tiles and picks the unit or monster under it when a step
     * ends on a tile. findPath runs a grid search whose open and closed lists and current node are
     * static fields shared with expandNeighbor, so only one search can be under way at a time.
     */

    private static int buttonState = 0;
    private static int tmpY = 0;

    private static int round;

    private static boolean menuActive = false;

    private static boolean menuChanged = false;

    private static byte menuPageCount = 2;

    private static int statIndex = 0;

    private static byte subMenuMode = 0;

    private static boolean listMode = false;

    private static int timerSeconds = 0;

    private static int timerMinutes = 0;

    private static int timerHours = 0;

    /**
     * Loop counter shared by findPath, expandNeighbor and selectTargetAt; each method finishes its
     * own loop before it calls another method that uses it.
     */
    private static int scanIndex = 0;

    /**
     * Skill currently chosen or aimed; its tier, kind, level, attack and defense drive targeting
     * and the area mask.
     */
    private static Skill currentSkill = null;

    /**
     * Kept between calls so moveOnGrid can finish a tile-to-tile move with the same signed step
     * that started it.
     */
    private static int moveStep = 0;

    /** The currently selected monster. */
    private static Monster activeMonster = null;

    /**
     * Node that findPath is expanding; expandNeighbor adds its neighbours relative to this node's
     * x and y.
     */
    private static PathNode currentNode = null;

    private static PathNode pathEnd = null;


    /**
     * Draws a bar from three pieces of iconSheet, then fills it with ten 5-pixel segments through
     * a clip whose width is half of progress. The clip is left in place, so callers reset it
     * afterwards.
     */
    public static void drawProgressBar(Graphics g, int x, int y, int progress) {
        drawRegion(g, iconSheet, 0, 56, 16, 8, 0, x, y, Graphics.TOP | Graphics.LEFT);
        drawRegion(g, iconSheet, 4, 56, 22, 8, 0, x + 16, y, Graphics.TOP | Graphics.LEFT);
        drawRegion(g, iconSheet, 16, 56, 16, 8, 0, x + 38, y, Graphics.TOP | Graphics.LEFT);
        // Progress 100 gives a 50-pixel clip, which shows all ten segments; progress 40 shows 20
        // pixels, which is four segments.
        g.setClip(x + 2, y + 2, progress >> 1, 5);
        for (int i = 0; i < 50; i += 5) {
            drawRegion(g, iconSheet, 85, 50, 5, 4, 0, x + 2 + i, y + 2, Graphics.TOP | Graphics.LEFT);
        }

    }


    /**
     * When animFrame is 0, draws the selected active unit's sheet: portrait, health, energy,
     * dodge, armor, experience bar, four packed stats and range. Any other animFrame draws the
     * skill list under the same header instead.
     */
    private static void drawCharacterInfo(Graphics g) {
        drawHeader(g);
        if (animFrame == 0) {
            // Width of the widest expected value, used to place the armor and range columns beside
            // it.
            int digitWidth = Battlefield.menuFont.stringWidth("999/999");
            // Character data

            int i = 0;
            g.setColor(0x0);
            drawPortrait(g, 6, 30, Hero.activeUnits[partyIndex].bonusStat);
            g.setClip(0, 0, 128, 128);
            drawRegion(g,iconSheet,  80, 0, 16, 16,0, 50, 32,   Graphics.TOP | Graphics.LEFT);

            // health packs two 16-bit halves. The low half is printed before the slash and the
            // high half after it, so 0x00640032 shows 50/100; energy uses the same layout.
            i = Hero.activeUnits[partyIndex].health >> 16 & 0xffff;
            int j = Hero.activeUnits[partyIndex].health & 0xffff;
            g.drawString(new StringBuffer().append(formatDigits(j, 1000)).append("/").append(formatDigits(i, 1000)).toString(), 70, 40 - (Battlefield.fontHeight >> 1), Graphics.TOP | Graphics.LEFT);

            i = Hero.activeUnits[partyIndex].energy >> 16 & 0xffff;
            j = Hero.activeUnits[partyIndex].energy & 0xffff;
            g.drawString(new StringBuffer().append(formatDigits(j, 1000)).append("/").append(formatDigits(i, 1000)).toString(), 70, 56 - (Battlefield.fontHeight >> 1), Graphics.TOP | Graphics.LEFT);

            if (Hero.activeUnits[partyIndex].isElite) {
                drawRegion(g,iconSheet,  32, 48,  8, 16,0, 54, 48,   Graphics.TOP | Graphics.LEFT);
            } else {
                drawRegion(g, iconSheet, 40, 48,  8, 16,0, 54, 48,   Graphics.TOP | Graphics.LEFT);
            }
            drawRegion(g, iconSheet,  64, 48, 16, 16,0, 8, 72,   Graphics.TOP | Graphics.LEFT);

            g.drawString(new StringBuffer().append("").append(formatDigits(Hero.activeUnits[partyIndex].attackDamage, 1000)).toString(), 26, 80 - (Battlefield.fontHeight >> 1), Graphics.TOP | Graphics.LEFT);

            drawRegion(g, iconSheet,  80, 64, 16, 16,0, 24 + (digitWidth >> 1), 72,   Graphics.TOP | Graphics.LEFT);
            g.drawString(new StringBuffer().append("").append(formatDigits(Hero.activeUnits[partyIndex].armor, 1000)).toString(), 42 + (digitWidth >> 1), 80 - (Battlefield.fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
            drawRegion(g, iconSheet,64, 64, 16, 16,0,  8, 90,   Graphics.TOP | Graphics.LEFT);

            drawProgressBar(g, 26, 94, Hero.activeUnits[partyIndex].getExpProgress());
            g.setClip(0, 0, 128, 128);
            // Reads one byte per icon: statIndex 3 takes the lowest byte (shift 0) and statIndex 0
            // takes the highest (shift 24), so the leftmost icon shows the top byte.
            for (statIndex = 3; statIndex != -1; statIndex--) {
                drawRegion(g, iconSheet,  statIndex << 4, 64, 16, 16,0, 6 + statIndex * (17 + Battlefield.menuFont.stringWidth("99")), 106,   Graphics.TOP | Graphics.LEFT);
                g.drawString(formatDigits(Hero.activeUnits[partyIndex].packedStats >> (3 - statIndex) * 8 & 0xff, 100), 22 + statIndex * (17 + Battlefield.menuFont.stringWidth("99")), 114 - (Battlefield.fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
            }

            drawRegion(g, iconSheet,144, 16, 16, 16,0, 42 + digitWidth, 72,   Graphics.TOP | Graphics.LEFT);
            g.drawString(formatDigits(Hero.activeUnits[partyIndex].regen, 100), 58 + digitWidth, 80 - (Battlefield.fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
        } else {

            drawSkillList(g, 0, 28, 16);
        }
        return;
    }


    /**
     * Draws two icon grids with rows rowHeight pixels apart, starting at x and y. One column lists
     * typedArmor for each row of Item.typeNames after the first. Two more columns hold twelve
     * slots, six per column, and indexes 5 and 11 are left blank.
     */
    private static void drawSkillList(Graphics g, int x, int y, int rowHeight) {
        int digitWidth = Battlefield.menuFont.stringWidth("999");

        int itemIdx;

        for (itemIdx = 1; itemIdx < Item.typeNames.length; itemIdx++) {
            drawRegion(g, iconSheet, 240 + (itemIdx + 2) / 7 * 16, (itemIdx + 2) % 7 * 16, 16, 16, 0, x + 4, y + (itemIdx - 1) * rowHeight, Graphics.TOP | Graphics.LEFT);
            // Shift binds looser than subtraction, so the text offset is (rowHeight - fontHeight) / 2,
            // which centres the text in a row of height rowHeight.
            g.drawString(formatDigits(Hero.activeUnits[partyIndex].typedArmor[itemIdx], 1000), x + 20 + 4, y + (itemIdx - 1) * rowHeight + (rowHeight - Battlefield.fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
        }

        // Slot n goes in column 1 + n/6 and row n%6. For example, n = 7 lands in column 2, row 1,
        // with its icon at sheet (144, 0) and the value resistances[8].
        for (itemIdx = 0; itemIdx < 12; itemIdx++) {

            switch (itemIdx) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 6:
                case 7:
                    drawRegion(g,iconSheet, 96 + itemIdx / 7 * 48, itemIdx % 7 * 16, 16, 16, 0, x - 2 + (digitWidth + 22) * (1 + itemIdx / 6) + 4, y + itemIdx % 6 * rowHeight, Graphics.TOP | Graphics.LEFT);
                    g.drawString(formatDigits(Hero.activeUnits[partyIndex].resistances[itemIdx + 1], 1000), x - 2 + (digitWidth + 22) * (1 + itemIdx / 6) + 19 + 4, y + itemIdx % 6 * rowHeight + (rowHeight - Battlefield.fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
                    break;
                // Slots 8, 9 and 10 read resistances at their own offsets (12, 19 and 20), not at
                // n+1 like the other slots.
                case 8:
                    drawRegion(g, iconSheet, 144, 64, 16, 16, 0, x - 2 + (digitWidth + 22) * (1 + itemIdx / 6) + 4, y + itemIdx % 6 * rowHeight, Graphics.TOP | Graphics.LEFT);
                    g.drawString(formatDigits(Hero.activeUnits[partyIndex].resistances[itemIdx + 4], 1000), x - 2 + (digitWidth + 22) * (1 + itemIdx / 6) + 19 + 4, y + itemIdx % 6 * rowHeight + (rowHeight - Battlefield.fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
                    break;
                case 9:
                case 10:
                    drawRegion(g, iconSheet, 192, (itemIdx - 9) * 16, 16, 16, 0, x - 2 + (digitWidth + 22) * (1 + itemIdx / 6) + 4, y + itemIdx % 6 * rowHeight, Graphics.TOP | Graphics.LEFT);
                    g.drawString(formatDigits(Hero.activeUnits[partyIndex].resistances[itemIdx + 10], 1000), x - 2 + (digitWidth + 22) * (1 + itemIdx / 6) + 19 + 4, y + itemIdx % 6 * rowHeight + (rowHeight - Battlefield.fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
                    break;
                default:
                    break;
            }

        }
        return;
    }


   /**
    * Loading screen. When fadeIn is set, it loads the title image on first use, centres it on
    * black and draws loadingMessage; otherwise it draws plain black. In both cases the progress
    * bar and spinnerFrame's icon are drawn on top.
    */
   public static void drawLoadingScreen(Graphics g) {
        g.setClip(0, 0, 128, 128);
        if (fadeIn) {
            if (Battlefield.menuBackground == null) {
                loadTitleImage();
            }

            g.setColor(0);
            g.fillRect(0, 0, 128, 128);
            g.drawImage(Battlefield.menuBackground, 64, 64, Graphics.VCENTER | Graphics.HCENTER);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, 128, 128);
        }
        if (fadeIn == true) {
            g.setColor(0xFFFFFF);

            g.drawString(Battlefield.loadingMessage, 26, 64 - Battlefield.fontHeight, Graphics.TOP | Graphics.LEFT);
        }

        // & binds tighter than |, so this packs 100 into the upper 16 bits and loadProgress into
        // the lower 16, the same split that health uses.
        drawStatBar(g, 10, 59, true, 0x640000 | Battlefield.loadProgress & 0xffff, false, false, false, 0, 108);
        g.setClip(0, 0, 128, 128);
        drawRegion(g, iconSheet,96 + (spinnerFrame << 4), 32,16, 16,0, 10, 59,   Graphics.TOP | Graphics.LEFT);
    }

   /**
    * Draws the Yes/No music question in a framed box over the title image. selectedRows[0] decides
    * which word gets the highlight rectangle.
    */
   public static void drawMusicPrompt(Graphics g) {
        g.setClip(0, 0, 128, 128);
        if (Battlefield.menuBackground == null) {
            loadTitleImage();
        }

        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        g.drawImage(Battlefield.menuBackground, 64, 64, Graphics.VCENTER | Graphics.HCENTER);
        g.setColor(0xFFFFFF);
        g.setClip(14, 40, 100, 48);
        drawTiledImage(g, 14, 40, 100, 48, 1);
        drawFrame(g, 14, 40, 100, 48);
        // The anchor is TOP|HCENTER, so the text is centred on x 64 and sits one font height above the
        // middle.
        g.drawString("Music?", 64, 64 - Battlefield.fontHeight, Graphics.TOP | Graphics.HCENTER);

        g.drawString("Yes", 24, 64, Graphics.TOP | Graphics.LEFT);
        // Anchored TOP|RIGHT, so "No" ends at x 104, matching the right edge of its highlight
        // rectangle.
        g.drawString("No", 104, 64, Graphics.TOP | Graphics.RIGHT);

        g.setColor(0xEEB630);
        if (Battlefield.selectedRows[0] == 0) {
            // Yes is selected

            g.drawRect(22, 64, Battlefield.menuFont.stringWidth("Yes") + 4, Battlefield.fontHeight);
        } else {
            // No is selected

            g.drawRect(104 - Battlefield.menuFont.stringWidth("No") - 2, 64, Battlefield.menuFont.stringWidth("No") + 4, Battlefield.fontHeight);
        }

        return;
    }


   /**
    * Draws the message chosen by failReason in a box across the middle of the screen. Some cases
    * name the selected active unit and others name player, so both must be set before this runs.
    */
   public static void drawMessageBox(Graphics g) {
        g.setColor(255, 255, 255);
        g.setClip(0, 34, 128, 60);
        if (Battlefield.currentStage == 2) {
            g.setColor(0xF3F1ED);
            g.fillRect(0, 34, 128, 60);
            g.setColor(0);
        } else {
            drawTiledImage(g, 0, 34, 128, 60, 1);
        }
        drawFrame(g, 0, 34, 128, 60);

        switch (failReason) {
            case 1:
                g.drawString("Talentlevel available", 64, 64 - Battlefield.fontHeight - 2, Graphics.TOP | Graphics.HCENTER);
                // Rounds up to the next multiple of ten above the level: level 23 gives (2 + 1) *
                // 10 = 30, and level 30 gives 40.
                g.drawString(new StringBuffer().append("at level ").append(((Hero.activeUnits[partyIndex].level / 10) + 1) * 10).append(" m\u00f6glich").toString(), 64, 66, Graphics.TOP | Graphics.HCENTER);
                break;
            case 2:
                g.drawString(new StringBuffer().append(decodeText(Hero.activeUnits[partyIndex].name)).append(" has no more").toString(), 64, 64 - Battlefield.fontHeight - 2, Graphics.TOP | Graphics.HCENTER);
                g.drawString("talent points left", 64, 66, Graphics.TOP | Graphics.HCENTER);
                break;
            case 3:
                g.drawString(new StringBuffer().append(decodeText(player.name)).append(" has not").toString(), 64, 64 - Battlefield.fontHeight - 2, Graphics.TOP | Graphics.HCENTER);
                // The second line depends on player.isElite, even though the first line names
                // player.
                if (player.isElite) {
                    g.drawString("enough soulpower", 64, 66, Graphics.TOP | Graphics.HCENTER);
                } else {
                    g.drawString("enough blood points", 64, 66, Graphics.TOP | Graphics.HCENTER);
                }
                break;
            case 4:
                g.drawString(new StringBuffer().append(decodeText(Hero.activeUnits[partyIndex].name)).append(" cannot").toString(), 64, 64 - Battlefield.fontHeight - 2, Graphics.TOP | Graphics.HCENTER);
                g.drawString("use this item", 64, 66, Graphics.TOP | Graphics.HCENTER);
                break;
            case 8:
                g.drawString(new StringBuffer().append(decodeText(player.name)).append(" can\u00b4t cast").toString(), 64, 64 - Battlefield.fontHeight - 2, Graphics.TOP | Graphics.HCENTER);
                g.drawString("that spell now", 64, 66, Graphics.TOP | Graphics.HCENTER);
                break;
            case 9:
                g.drawString("No target", 64, 64 - Battlefield.fontHeight - 2, Graphics.TOP | Graphics.HCENTER);
                g.drawString("in reach", 64, 66, Graphics.TOP | Graphics.HCENTER);
                break;
            case 10:
                g.drawString("maximum level", 64, 64 - Battlefield.fontHeight - 2, Graphics.TOP | Graphics.HCENTER);
                g.drawString("reached", 64, 66, Graphics.TOP | Graphics.HCENTER);
                break;
        }
        return;
    }


    /**
     * Draws the in-game menu. menuLevel 0 shows the main menu; menuLevel 1 shows the tab chosen by
     * selectedRows[0], and tab 0 splits further on tabPopupOpen, equipMode and runeListOpen.
     */
    public static void drawGameMenu(Graphics g) {
        g.setClip(0, 0, 128, 128);
        // The plain background is drawn only when none of the three sub-modes is active; those
        // screens paint their own full area.
        if (!tabPopupOpen && !equipMode && !runeListOpen) {
            g.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        switch (menuLevel) {
            case 0:
                drawMainMenu(g);
                break;
            case 1:
                switch (selectedRows[0]) {
                    case 0:
                        if (tabPopupOpen) {
                            drawEquipTabs(g);
                        } else {
                            if (equipMode || runeListOpen) {
                                drawItemList(g);
                            } else {
                                drawInventory(g);
                            }
                        }

                        break;
                    case 1:
                        drawTalents(g);
                        break;
                    case 2:
                        drawSpells(g);
                        break;
                    case 3:
                        drawCharacterInfo(g);
                        break;
                    case 4:
                        drawSaveSlots(g);
                }
        }
        return;
    }


   /**
    * Title-side counterpart of drawGameMenu: it always draws the background first, then the title
    * menu for menuLevel 0 or the save-slot, options or credits screen for tabs 1 to 3. Tab 0 adds
    * nothing.
    */
   public static void drawTitleScreen(Graphics g) {
        g.setClip(0, 0, 128, 128);
        g.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        switch (menuLevel) {
            case 0:
                drawTitleMenu(g);
                return;
            case 1:
                switch (selectedRows[0]) {
                    case 1:
                        drawSaveSlots(g);
                        break;
                    case 2:
                        drawOptionsMenu(g);
                        break;
                    case 3:
                        drawCredits(g);
                        break;
                    default:
                        break;
                }

        }
        return;
    }


    // draws a time given in seconds as hh:mm:ss
    public static void drawTime(Graphics g, int x, int y, long seconds) {
        // Clears timeDirty so callers know the clock is current, then paints its own 56-pixel
        // background so the old text is covered.
        timeDirty = false;
        g.setColor(0xE7E0D8);
        g.fillRect(x, y, 56, Battlefield.fontHeight);
        textBuffer.setLength(0);
        // Example: 3725 seconds gives 62 minutes and 1 hour, then 5 seconds and 2 minutes after
        // the remainders, shown as 01:02:05. Hours of 100 or more print with more than two digits.
        timerSeconds = (int) seconds;
        timerMinutes = timerSeconds / 60;
        timerHours = timerMinutes / 60;
        timerSeconds %= 60;
        timerMinutes %= 60;
        if (timerHours < 10) {
            textBuffer.append('0');
        }
        textBuffer.append(timerHours);
        textBuffer.append(":");
        if (timerMinutes < 10) {
            textBuffer.append('0');
        }
        textBuffer.append(timerMinutes);
        textBuffer.append(":");
        if (timerSeconds < 10) {
            textBuffer.append('0');
        }
        textBuffer.append(timerSeconds);
        g.setColor(0);
        g.drawString(textBuffer.toString(), x + 2, y, Graphics.TOP | Graphics.LEFT);
    }


    /**
     * Searches the grid from (sx, sy) with the open and closed lists. It returns the steps as an
     * Enumeration of PathNode nodes, ordered from the first move away from the start to the node that
     * ended the search. It returns null when the open list runs out.
     */
    public static Enumeration findPath(int sx, int sy, int tx, int ty, int maxSteps, boolean active) {

        openList = new Vector();
        closedList = new Vector();
        openList.addElement(new PathNode(null, sx, sy, 0, tx, ty));

        while (!openList.isEmpty()) {

            // pick the open node with the lowest estimate
            currentNode = null;
            // Scans from the back and replaces the pick on equal estimates, so ties go to the node
            // added earliest.
            for (scanIndex = openList.size() - 1; scanIndex != -1; scanIndex--) {
                if (currentNode == null) {
                    currentNode = (PathNode) openList.elementAt(scanIndex);
                } else {
                    currentNode = (currentNode.estimate < ((PathNode) openList.elementAt(scanIndex)).estimate ? currentNode : (PathNode) openList.elementAt(scanIndex));
                }
            }

            if (currentNode == null) {
                break;
            }

            closedList.addElement(currentNode);
            openList.removeElement(currentNode);

            int px = currentNode.x;
            int py = currentNode.y;

            // Ends the search at the first closed node whose Manhattan distance to the target is
            // at most maxSteps. With maxSteps 0 the node must be the target itself.
            if ((px > tx ? px - tx : tx - px) + (py > ty ? py - ty : ty - py) <= maxSteps) {
                pathEnd = (PathNode) closedList.lastElement();
                openList = new Vector();
                openList.addElement(pathEnd);
                while (pathEnd.parent != null) {
                    pathEnd = pathEnd.parent;
                    openList.addElement(pathEnd);
                }

                closedList = null;
                closedList = new Vector();
                // openList now runs from the end node back to the start. Copying from size-2 down
                // to 0 reverses it and leaves out the start node: a chain end, B, start comes back
                // as B, end.
                for (scanIndex = openList.size() - 2; scanIndex >= 0; scanIndex--) {
                    closedList.addElement(openList.elementAt(scanIndex));
                }

                openList = null;
                return closedList.elements();
            }

            // The last argument is the direction code passed to isBlocked for each step: right 6,
            // left 4, down 7, up 5.
            expandNeighbor(1, 0, tx, ty, 6, active);
            expandNeighbor(-1, 0, tx, ty, 4, active);
            expandNeighbor(0, 1, tx, ty, 7, active);
            expandNeighbor(0, -1, tx, ty, 5, active);
        }

        openList = null;
        closedList = null;
        return null;
    }


    /**
     * When the condition on isBlocked, playerTurn and the target tile holds, it adds the neighbour at
     * (dx, dy) as a child of currentNode with cost one higher. A tile already in the closed or
     * open list is skipped, so each tile is queued at most once per search.
     */
    private static void expandNeighbor(int dx, int dy, int tx, int ty, int direction, boolean active) {

        if (!isBlocked(currentNode.x, currentNode.y, currentNode.x + dx, currentNode.y + dy, direction, active, true)
                || !playerTurn && currentNode.x + dx - tx == 0 && currentNode.y + dy - ty == 0)
        {

            for (scanIndex = closedList.size() - 1; scanIndex != -1; scanIndex--) {

                if (((PathNode) closedList.elementAt(scanIndex)).isAt(currentNode.x + dx, currentNode.y + dy)) {
                    return;
                }
            }


            for (scanIndex = openList.size() - 1; scanIndex != -1; scanIndex--) {

                if (((PathNode) openList.elementAt(scanIndex)).isAt(currentNode.x + dx, currentNode.y + dy)) {
                    return;
                }
            }


            openList.addElement(new PathNode(currentNode, currentNode.x + dx, currentNode.y + dy, currentNode.cost + 1, tx, ty));
        }
    }


    /**
     * Advances the cursor one step to the right and redraws the map. The range check runs before
     * the bounds check, so with flag 0x400 a move whose next tile is farther than getRange() tiles
     * (times 16 pixels) from player is dropped.
     */
    private void moveRight() {
        // with flag 0x400 the cursor stays within the player's range
        if ((battleState & 0x400) != 0 && Math.abs(playerX + 16 - player.posX) + Math.abs(playerY - (player.posY + 16)) > currentSkill.getRange() << 4) {
            return;
        }
        // Keeps the cursor's left edge at most one tile short of the map's pixel width, so it
        // never leaves the last column.
        if (playerX < (Battlefield.mapWidth << 4) - 16) {
            if (playerTurn) {
                moveStep = 4;
            } else {
                moveStep = 8;
            }
            playerX += moveStep;
            // Direction codes 1, 4, 8 and 2 (right, left, up, down) are the same values turnToward
            // passes to setDirection.
            moveDirection = 1;

            updateMap();
        }
    }

    private void moveLeft() {
        // Same rule as moveRight, measured to the tile on the left; the bound stops at x 0.
        if ((battleState & 0x400) != 0 && Math.abs(playerX - 16 - player.posX) + Math.abs(playerY - (player.posY + 16)) > currentSkill.getRange() << 4) {
            return;
        }
        if (playerX > 0) {
            if (playerTurn) {
                moveStep = -4;
            } else {
                moveStep = -8;
            }
            playerX += moveStep;
            moveDirection = 4;

            updateMap();
        }
    }

    private void moveUp() {
        // Measured to the tile above; the bound stops at y 0.
        if ((battleState & 0x400) != 0 && Math.abs(playerX - player.posX) + Math.abs(playerY - 16 - (player.posY + 16)) > currentSkill.getRange() << 4) {
            return;
        }
        if (playerY > 0) {
            if (playerTurn) {
                moveStep = -4;
            } else {
                moveStep = -8;
            }
            playerY += moveStep;
            moveDirection = 8;

            updateMap();
        }
    }


   private void moveDown() {
        if ((battleState & 0x400) != 0 && Math.abs(playerX - player.posX) + Math.abs(playerY + 16 - (player.posY + 16)) > currentSkill.getRange() << 4) {
            return;
        }
        // Keeps the cursor on the last row of the map, which is mapHeight × 16 − 16 pixels down.
        if (playerY < (Battlefield.mapHeight << 4) - 16) {
            if (playerTurn) {
                moveStep = 4;
            } else {
                moveStep = 8;
            }
            playerY += moveStep;
            moveDirection = 2;

            updateMap();
        }
    }


   /**
    * Takes a new direction only when the cursor rests exactly on a tile. Between tiles it ignores
    * direction and repeats the last moveStep, so a 16-pixel move takes four calls with 4-pixel
    * steps or two calls with 8-pixel steps.
    */
   private void moveOnGrid(int direction) {
        if ((playerX & 0xf) == 0 && (playerY & 0xf) == 0) {
            switch (direction) {
                case 2:
                    moveUp();
                    break;
                case 4:
                    moveLeft();
                    break;
                case 32:
                    moveRight();
                    break;
                case 64:
                    moveDown();
            }

        }
        else {
            // Only one axis is ever off the grid during a move, so whichever one is unaligned is
            // the axis to continue on.
            if ((playerX & 0xf) != 0) {
                playerX += moveStep;
            } else {
                playerY += moveStep;
            }

            // Only in the 4-pixel mode does landing on a tile face the player toward the tile
            // above the cursor (under flag 0x400) and re-pick the target.
            if (playerTurn && (playerX & 0xf) == 0 && (playerY & 0xf) == 0) {
                if ((battleState & 0x400) != 0) {
                    turnToward(playerX, playerY - 16);
                }
                selectTargetAt();
            }
            needsRedraw = true;
        }
    }


    /**
     * Clears both targets, then looks for an active unit standing on the cursor tile. Only if none
     * is found does it look for a living monster there. The scans run from high index to low, so
     * when two match, the lowest index wins.
     */
    private static void selectTargetAt() {
        activeHero = null;
        activeMonster = null;
        scanIndex = Hero.activeUnits.length - 1;
        while (scanIndex != -1) {
            // The unit's posY is compared 16 pixels lower because units sit one tile above the
            // cursor's y.
            if (Hero.activeUnits[scanIndex].posX == playerX && Hero.activeUnits[scanIndex].posY + 16 == playerY) {
                activeHero = Hero.activeUnits[scanIndex];
            }

            scanIndex--;
        }

        if (activeHero == null) {
            scanIndex = monsters.length - 1;
            while (scanIndex != -1) {
                if (!monsters[scanIndex].dead &&
                        monsters[scanIndex].posX == playerX &&
                        monsters[scanIndex].posY == playerY) {
                    activeMonster = monsters[scanIndex];
                }

                scanIndex--;
            }

        }
    }

    /**
     * Turns player along the axis with the larger difference to the target; equal differences
     * choose the vertical axis. A target 32 pixels right and 16 up gives direction 1. No turn
     * happens when the target is at the player's own position.
     */
    private static void turnToward(int targetX, int targetY) {
        // face the player toward the target

        if (targetX - player.posX != 0 || targetY - player.posY != 0) {
            if (Math.abs(targetX - player.posX) > Math.abs(targetY - player.posY)) {
                player.setDirection(targetX > player.posX ? (byte) 1 : (byte) 4);
            } else {
                player.setDirection(targetY > player.posY ? (byte) 2 : (byte) 8);
            }
        }

        // Under flag 0x400, the move range is recomputed after every turn, whether or not the
        // direction changed.
        if ((battleState & 0x400) != 0) {
            computeMoveRange();
        }
    }

    /*
     * Runs a tile-based battle map on a game canvas, keeping the grid, units, cursor, list selection
     * and reward state in static fields that every method reads and writes. The bitmask battleState
     * picks the current mode. updatePlayerTurn turns one key press into an action for that mode, and
     * updateEnemyTurn steps the automated phases: walking the cursor to each monster, letting it act,
     * then taking the next one. findNextMonster and attackCandidate pick and attack a monster target.
     * clampSelection keeps item and skill list cursors in range and scrolled. checkAdjacentRegions
     * finds a map object next to a unit, and addDropEntries appends rolled drop rows to dropTable,
     * which updatePlayerTurn clears when rewards end.
     */

    private static int mapScroll;

    /**
     * While non-null, the action menu offers Open chest (option 2) and FIRE on it runs its path.
     */
    private static MapObject adjacentObject = null;
    private static short waitCounter = 0;
    private static byte minimapX = 0;
    private static byte minimapY = 0;
    public static long lastInputTime = 0L;
    private static boolean playerIsFriendly = false;
    private static boolean pendingFlag = false;
    private static int remainingSteps = 0;
    /**
     * Item list walked by up and down keys; only entries of type 5 that are not disabled, or of
     * type 9, can be selected.
     */
    private static Item[] usableItems = null;
    /**
     * Index to fall back to when an item scan runs off either end of usableItems.
     */
    private static short prevIndex = 0;
    /**
     * First visible row of the list; clampSelection keeps selectedIndex within three rows of it.
     */
    private static int scrollIndex = 0;
    /**
     * A value of -1 means nothing is selected, and the skill code below then skips the Skill
     * lookup.
     */
    private static short selectedIndex = 0;
    /**
     * Experience still to hand out in mode 0x20, reduced by expPerTick on each tick until it reaches
     * 0 or the level cap is hit.
     */
    public static short pendingExp = 0;
    public static int expPerTick = 1;
    /**
     * When non-null, state 0 is labelled "Attack" instead of "Finish hero" and the up button gets a
     * different icon.
     */
    private static byte[] candidateIndices = null;    //当前可被攻击单位的指针
    private static byte candidateCursor = 0;

    /**
     * Only one branch runs per call, chosen by the first matching battleState bit; some branches
     * act whatever keyCode is, so they also serve as per-tick steps.
     */
    private void updatePlayerTurn(int keys) {

        if ((battleState & 0x40) != 0) {
            walkUnit(player);

        } else if ((battleState & 2) != 0) {
            moveOnGrid(keys);

        } else if ((battleState & 0x20) != 0) {
            // The next chunk of experience waits until every effect has finished and no text is
            // showing, so level-up effects play one at a time.
            if (effects.isEmpty() && !Monster.isShowingText) {
                // levelCap is read unsigned; for example the byte -56 becomes 200.
                if (pendingExp > 0 && player.level < (player.levelCap & 0xff)) {
                    pendingExp -= expPerTick;
                    player.gainExp(expPerTick, false);
                } else {
                    // Rewards are over: clear the reward state and the drop rows, then let
                    // endBattleIfWon continue, ending the action only when it returns false.
                    player.leveledUp = false;
                    pendingExp = 0;
                    scriptStep = 0;
                    dropTable = null;

                    if (!endBattleIfWon()) {
                        endAction(false);
                    }
                }
            }

            needsRedraw = true;

        } else if ((battleState & 0x10) != 0) {
            // A new step is chosen only when the sprite sits exactly on a 16-pixel tile; between
            // tiles continueMove carries on the current slide.
            if ((activeHero.posX & 15) == 0 && (activeHero.posY & 15) == 0) {
                if (remainingSteps > 0) {
                    // 随机尝试向四个方向移动
                    for (int tries = 0; tries < 4; tries++) {
                        // Up to four random picks, which may repeat, so an open direction can be
                        // missed; the first move that succeeds spends one step, re-sorts units by
                        // Y, and returns.
                        switch (random.nextInt(4)) {
                            case 0:
                                if (activeHero.moveUp()) {
                                    remainingSteps--;
                                    sortUnitsByY();
                                    return;
                                }
                                break;
                            case 1:
                                if (activeHero.moveRight()) {
                                    remainingSteps--;
                                    sortUnitsByY();
                                    return;
                                }
                                break;
                            case 2:
                                if (activeHero.moveDown()) {
                                    remainingSteps--;
                                    sortUnitsByY();
                                    return;
                                }
                                break;
                            case 3:
                                if (activeHero.moveLeft()) {
                                    remainingSteps--;
                                    sortUnitsByY();
                                    return;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // Even when all four tries fail a step is spent, so a blocked sprite still
                    // runs out of steps and the wander ends.
                    remainingSteps--;
                } else {
                    // When steps run out, the cursor goes to the sprite's tile one row lower (posY
                    // + 16), a target is selected there, and the action ends.
                    playerX = activeHero.posX;
                    playerY = activeHero.posY + 16; //当前游标位置的象素坐标
                    selectTargetAt();
                    endAction(false);
                    needsRedraw = true;
                }
            } else {
                activeHero.continueMove();
            }

        } else if ((battleState & 0x400) != 0) {
            if (candidateIndices != null) {
                //防止按键太快
                if (Math.abs(currentTime - lastInputTime) <= keyRepeatDelay) return;
                switch (keys) {
                    case UP_PRESSED:
                    case LEFT_PRESSED:
                        // The second argument is true unless the current Skill has tier 1.
                        cycleCandidate(true, currentSkill.tier != 1);
                        lastInputTime = currentTime;
                        needsRedraw = true;
                        break;
                    case RIGHT_PRESSED:
                    case DOWN_PRESSED:
                        cycleCandidate(false, currentSkill.tier != 1);
                        lastInputTime = currentTime;
                        needsRedraw = true;
                        break;
                    default:
                        break;
                }
            } else {
                moveOnGrid(keys);
            }

        } else if ((battleState & 0x180) != 0 && Math.abs(currentTime - lastInputTime) > keyRepeatDelay) {
            // Bit 0x100 marks the skill list; otherwise the up and down keys walk the item list in
            // usableItems.
            switch (keys) {
                case UP_PRESSED:

                    selectedIndex--;

                    if ((battleState & 0x100) == 0) {
                        //道具列表
                        if (usableItems.length == 0) {
                            // With an empty item list there is nothing to select, so -1 is stored
                            // and the rest of the handler is skipped.
                            selectedIndex = -1;
                            return;
                        }

                        // Going up from row 0 gives -1, which is pulled back to 0; otherwise
                        // prevIndex remembers the row the key was pressed on.
                        if (selectedIndex < 0) {
                            selectedIndex = 0;
                            prevIndex = 0;
                        } else {
                            prevIndex = (short) (selectedIndex + 1);
                        }
                        // Skips upward past rows that cannot be selected. With types [5,3,3] and
                        // row 2 selected, pressing up tries row 1 (type 3), then row 0 (type 5),
                        // and stops there; if the scan passes row 0 the cursor returns to
                        // prevIndex.
                        while ((usableItems[selectedIndex].getType() != 5 || usableItems[selectedIndex].isDisabled()) && usableItems[selectedIndex].getType() != 9) {
                            selectedIndex--;
                            if (selectedIndex < 0) {
                                selectedIndex = prevIndex;
                                break;
                            }
                        }
                        clampSelection(usableItems.length);

                    } else { //技能列表
                        if (activeHero.learnedSkills != null) {
                            clampSelection(activeHero.learnedSkills.length);
                        } else {
                            selectedIndex = -1;
                        }
                    }

                    lastInputTime = currentTime;
                    needsRedraw = true;
                    break;

                case LEFT_PRESSED:
                    if ((battleState & 0x100) != 0 && selectedIndex != -1) {
                        player.lowerSkillLevel(selectedIndex);
                        lastInputTime = currentTime;
                        needsRedraw = true;
                    }
                    break;

                case RIGHT_PRESSED:
                    if ((battleState & 0x100) != 0 && selectedIndex != -1) {
                        player.raiseSkillLevel(selectedIndex);
                        lastInputTime = currentTime;
                        needsRedraw = true;
                    }
                    break;

                case DOWN_PRESSED:

                    selectedIndex++;
                    if ((battleState & 0x100) == 0) {
                        //道具列表
                        prevIndex = (short) (selectedIndex - 1);
                        // Skips downward the same way. When the increment lands exactly on
                        // usableItems.length the loop does not run, and clampSelection pulls the cursor
                        // back to the last row.
                        while (selectedIndex < usableItems.length && (usableItems[selectedIndex].getType() != 5 || usableItems[selectedIndex].isDisabled()) && usableItems[selectedIndex].getType() != 9) {
                            selectedIndex++;
                            if (selectedIndex > usableItems.length - 1) {
                                selectedIndex = prevIndex;
                                break;
                            }
                        }
                        clampSelection(usableItems.length);
                    } else { //技能列表
                        if (activeHero.learnedSkills != null) {
                            clampSelection(activeHero.learnedSkills.length);
                        } else {
                            selectedIndex = -1;
                        }
                    }
                    lastInputTime = currentTime;
                    needsRedraw = true;
                    break;

                default:
                    break;
            }

            // 更新所选技能
            if ((battleState & 0x100) != 0 && selectedIndex >= 0 && player.learnedSkills != null) {
                // Each learnedSkills entry packs a Skill.entries index in bits 8-15 and a
                // value for setSelected in bits 4-7; for example 0x0230 gives entry 2 and value 3.
                currentSkill = Skill.entries[player.learnedSkills[selectedIndex] >> 8 & 0xff];
                currentSkill.setSelected(player.learnedSkills[selectedIndex] >> 4 & 0xf);
            }

        } else if ((battleState & 0x808) != 0 && Math.abs(currentTime - lastInputTime) > 3L) {
            // Uses a fixed gap of 3 ticks instead of keyRepeatDelay, and bit 8 sets the second
            // argument of cycleCandidate.
            switch (keys) {
                case UP_PRESSED:
                case LEFT_PRESSED:
                    cycleCandidate(true, (battleState & 8) != 0);
                    lastInputTime = currentTime;
                    needsRedraw = true;
                    break;
                case RIGHT_PRESSED:
                case DOWN_PRESSED:
                    cycleCandidate(false, (battleState & 8) != 0);
                    lastInputTime = currentTime;
                    needsRedraw = true;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Steps the automated phases: 2 walks the cursor to destX/destY, 0x1000 waits on the active
     * monster, 8 starts each monster's turn and picks the next one, and 8192 follows once all
     * units are done.
     */
    private void updateEnemyTurn() {
        if ((battleState & 2) != 0) {
            if (Monster.isShowingText || Hero.effectPending) {
                needsRedraw = true;
            } else if (needsMove) {
                // 先对齐横向，再移动纵向
                if ((playerX & 15) == 0 && playerX == destX) {
                    if ((playerY & 15) != 0 || playerY != destY) {
                        moveOnGrid(playerY < destY ? DOWN_PRESSED : UP_PRESSED);
                    }
                } else {
                    moveOnGrid(playerX < destX ? RIGHT_PRESSED : LEFT_PRESSED);
                }
                needsMove = playerX != destX || playerY != destY;
                needsRedraw = true;
            } else {   //已经无需移动
                // The cursor has arrived, so the monster starts its action and the mode becomes
                // 0x1000.
                activeMonster.beginAction();
                battleState = 4096;
            }
        } else if ((battleState & 0x1000) != 0) {
            // The mode moves on to 8 only once isMoving returns false.
            if (!activeMonster.isMoving()) {
                battleState = 8;
            }
        } else if ((battleState & 8) != 0) {
            // hasActed marks a monster whose turn has begun; the first pass calls beginTurn and
            // sets it, and later passes wait for animations.
            if (!activeMonster.hasActed) {
                activeMonster.beginTurn();
                activeMonster.hasActed = true;
            } else if (Hero.isPartyDefeated()) {
                battleState = 8192;

            } else if (!Hero.effectPending) {
                // Moves on to the next monster that has not acted and is not dead; if none is
                // left, selectNearestUnit is called.
                if (!findNextMonster()) {
                    selectNearestUnit();
                }
            }

            needsRedraw = true;
        }
    }

    /**
     * Scans monsters in array order with the shared static scanIndex and aims the cursor at the
     * first one that has not acted and is not dead. It returns false when none is left, and it
     * requests a redraw only when the cursor must actually move.
     */
    private static boolean findNextMonster() {
        for (scanIndex = 0; scanIndex < monsters.length; scanIndex++) {
            if (!monsters[scanIndex].hasActed && !monsters[scanIndex].dead) {
                battleState = 2;
                activeMonster = monsters[scanIndex];
                destX = activeMonster.posX;
                destY = activeMonster.posY;
                needsMove = playerX != destX || playerY != destY;
                needsRedraw = needsMove;

                return true;
            }
        }
        return false;
    }

    /**
     * Puts the cursor on the candidate monster under candidateCursor and gives that monster the
     * player's side. It only adds effects when gear slot 4 holds a 1-based item id.
     */
    private static void attackCandidate() {
        playerX = monsters[candidateIndices[candidateCursor]].posX;
        playerY = monsters[candidateIndices[candidateCursor]].posY;

        monsters[candidateIndices[candidateCursor]].takeHeroAttack(player.rosterIndex);

        if (player.gearSlots[4][0] > 0) {
            player.hitTimer = 3;

            Item item = Item.items[player.gearSlots[4][0] - 1];

            // A projectile is spawned only when projectileAnimation is a valid pool index and the low nibble
            // of weaponBits is above 1; it flies from the player (posX + 8, posY + 16) to the target
            // (playerX + 8, playerY).
            if (item.projectileAnimation >= 0 && (item.weaponBits & 0xf) > 1) {
                projectile = Animation.pool[item.projectileAnimation].spawnCopy(playerX + 8, playerY);
                projectile.setTarget(player.posX + 8, player.posY + 16, playerX + 8, playerY);
            }

            if (item.impactAnimation >= 0) {
                effects.addElement(Animation.sprites[item.impactAnimation].spawnCopy(playerX + 8, playerY));
            }
        }
    }

    /**
     * Limits selectedIndex to 0 through stopIndex - 1; with stopIndex 0 it first becomes -1 and is
     * then set to 0. It then scrolls so the selection stays within three visible rows.
     */
    private static void clampSelection(int stopIndex) {
        if (selectedIndex >= stopIndex) {
            selectedIndex = (short) (stopIndex - 1);
        }

        if (selectedIndex < 0) selectedIndex = 0;

        // 保持选中项在可见范围内
        if (selectedIndex <= 0) {
            scrollIndex = selectedIndex;
        } else if ((scrollIndex >= selectedIndex) && selectedIndex > 0) {
            scrollIndex = selectedIndex - 1;
        } else if ((selectedIndex - scrollIndex) > 2) {
            scrollIndex = selectedIndex - 2;
        }
    }

    /**
     * Looks for an object with hasTarget next to the unit and stores it in adjacentObject, turning
     * the unit to face it. The search starts at the unit's current facing.
     */
    private static void checkAdjacentRegions(Hero unit) {
        adjacentObject = null;

        byte direction = unit.directionMask;
        for (int iteration = 2; iteration != 0; iteration--) {
            // 各方向依次落入下一个分支检查，第二轮从8开始检查全部方向
            switch (direction) {
                case 8:
                    if (unit.posY >= 0 && (gridCells[unit.posX >> 4][unit.posY >> 4] & 0xff) != 0
                            && mapObjects[(gridCells[unit.posX >> 4][unit.posY >> 4] & 0xff) - 1].hasTarget
                            && isFlagSet(mapObjects[(gridCells[unit.posX >> 4][unit.posY >> 4] & 0xff) - 1].tileIndex, false)) {
                        adjacentObject = mapObjects[(gridCells[unit.posX >> 4][unit.posY >> 4] & 0xff) - 1];
                        unit.setDirection((byte) 8);
                        return;
                    }
                case 2:
                    if (unit.posY + 32 >> 4 < mapHeight && (gridCells[unit.posX >> 4][unit.posY + 32 >> 4] & 0xff) != 0
                            && mapObjects[(gridCells[unit.posX >> 4][unit.posY + 32 >> 4] & 0xff) - 1].hasTarget
                            && isFlagSet(mapObjects[(gridCells[unit.posX >> 4][unit.posY + 32 >> 4] & 0xff) - 1].tileIndex, false)) {
                        adjacentObject = mapObjects[(gridCells[unit.posX >> 4][unit.posY + 32 >> 4] & 0xff) - 1];
                        unit.setDirection((byte) 2);
                        return;
                    }
                case 1:
                    if (unit.posX + 16 >> 4 < mapWidth && (gridCells[unit.posX + 16 >> 4][unit.posY + 16 >> 4] & 0xff) != 0
                            && mapObjects[(gridCells[unit.posX + 16 >> 4][unit.posY + 16 >> 4] & 0xff) - 1].hasTarget
                            && isFlagSet(mapObjects[(gridCells[unit.posX + 16 >> 4][unit.posY + 16 >> 4] & 0xff) - 1].tileIndex, false)) {
                        adjacentObject = mapObjects[(gridCells[unit.posX + 16 >> 4][unit.posY + 16 >> 4] & 0xff) - 1];
                        unit.setDirection((byte) 1);
                        return;
                    }
                case 4:
                    if (unit.posX - 16 >> 4 >= 0 && (gridCells[unit.posX - 16 >> 4][unit.posY + 16 >> 4] & 0xff) != 0
                            && mapObjects[(gridCells[unit.posX - 16 >> 4][unit.posY + 16 >> 4] & 0xff) - 1].hasTarget
                            && isFlagSet(mapObjects[(gridCells[unit.posX - 16 >> 4][unit.posY + 16 >> 4] & 0xff) - 1].tileIndex, false)) {
                        adjacentObject = mapObjects[(gridCells[unit.posX - 16 >> 4][unit.posY + 16 >> 4] & 0xff) - 1];
                        unit.setDirection((byte) 4);
                        return;
                    }
                    break;
                default:
                    break;
            }
            // The second pass starts at 8 so that every direction is tried once the first pass has
            // fallen out of the switch.
            direction = 8;
        }

    }

    /**
     * Grows dropTable by one row for each drops entry, copying the old rows first, and rolls
     * each entry from last to first.
     */
    public static void addDropEntries(Monster unit) {
        if (unit.drops != null) {
            int contentLen;
            if (dropTable == null) {
                dropTable = new byte[unit.drops.length][4];
                contentLen = 0;
            } else {
                contentLen = dropTable.length;
                activeScript = dropTable;
                dropTable = new byte[contentLen + unit.drops.length][4];
                System.arraycopy(activeScript, 0, dropTable, 0, activeScript.length);
                activeScript = null;
            }

            for (int index = unit.drops.length - 1; index != -1; index--) {
                // The low byte is a percent chance compared with nextInt(100), which gives 0 to
                // 99, so 100 or more always hits and 0 still hits when the roll is 0. A hit stores
                // the item id from bits 8-15; a miss sets only column 0.
                if ((unit.drops[index] & 0xff) >= random.nextInt(100)) {
                    dropTable[contentLen][0] = 12;
                    dropTable[contentLen][1] = -127;
                    dropTable[contentLen][2] = -128;
                    dropTable[contentLen][3] = (byte) (unit.drops[index] >> 8 & 0xff);
                } else {
                    dropTable[contentLen][0] = 60;
                }
                contentLen++;
            }
        }
    }

    /*
     * Runs the turn-based battle screen: handleKey is a state machine driven by the single state bit
     * held in battleState, moving between choosing a unit, placing it, an action menu, skill and item lists,
     * aiming and target choice. The cursor lives in playerX and playerY, in pixels, with playerY
     * kept 16 above a unit's posY. Choosing a skill decodes it into currentSkill, computeMoveRange
     * builds the attackRange tile mask around the cursor, and confirming runs applySkillArea to apply
     * the skill to everything under the mask. endAction marks the player highlighted, the flag the
     * code treats as having acted, and either returns to unit choice or sets 0x0200, after which all
     * keys are ignored.
     */

	private static int cycleCount = 0;
	private static int pendingSpeed = 0;
	static private Item selectedItem = null;
	/**
	 * selectedIndex is the cursor shared by the skill and item lists; mainUnitIndex and savedItemIndex
	 * keep each list's position while the other is in use.
	 */
	private static short mainUnitIndex = 0;
	private static short savedItemIndex = 0;

	public void handleKey(int key) {
		// Once every unit has acted (0x0200), keys do nothing until battleState changes.
		if ((battleState & 0x200) != 0) {
			return;
		}

		if (helpDialogOpen) {
			switch (key) {
			case Canvas.FIRE:
				// FIRE advances the dialog; helpDialogOpen stays set while advanceDialog returns true, and
				// pendingEvent 6 clears musicOn once it returns false.
				helpDialogOpen = advanceDialog();
				if (!helpDialogOpen) {
					switch (pendingEvent) {
					case 6:
						musicOn = false;
						break;
					default:
					}
				}
				break;
			default:
				break;
			}
			return;
		}

		// This state only waits for FIRE to reset the scene.
		if ((battleState & 0x2000) != 0) {
			switch (key) {
			case Canvas.FIRE:
				resetScene(true);
				break;
			default:
			}
			return;
		}

		// keys are only handled while the cursor is aligned to the tile grid on at least one axis
		if (!playerTurn || ((playerX & 0xF) != 0 && (playerY & 0xF) != 0)) {
			return;
		}

		if ((battleState & 0x0004) != 0) {
			switch (key) {
			case UP:
				// A missing or already highlighted unit cannot attack, so UP picks option 6
				// instead of attack option 0.
				if (activeHero == null || activeHero.highlighted) {
					selectedRows[0] = 6;
				} else {
					hasTarget = true;
					selectedRows[0] = 0;
				}
				break;
			case LEFT:
				// LEFT and RIGHT pick 5 or 4 for a unit that cannot act, otherwise items (3) or
				// skills (1).
				selectedRows[0] = (activeHero == null || activeHero.highlighted) ? (byte) 5 : (byte) 3;
				break;
			case RIGHT:
				selectedRows[0] = (activeHero == null || activeHero.highlighted) ? (byte) 4 : (byte) 1;
				break;
			case DOWN:
				if (activeHero == null) {
				} else {
					// Opening a chest is offered only while adjacentObject exists; otherwise DOWN falls back to
					// option 5.
					selectedRows[0] = (adjacentObject == null) ? 5 : (byte) 2; // open chest
				}
				break;
			case FIRE:
				switch (selectedRows[0]) {
				case 0:
					// Without candidates in range or an active unit, attacking just ends the turn
					// with the camera back on the player.
					if (candidateIndices == null || activeHero == null) {
						endAction(true);
					} else {
						cycleCandidate(false, true);
						// A single candidate is attacked at once; several switch to 0x0008 so the
						// player cycles through them before FIRE.
						if (candidateIndices.length == 1) {
							attackCandidate();
							// endAction is skipped when activeMonster is dead after attackCandidate.
							if (!activeMonster.dead) {
								endAction(false);
							}
							needsRedraw = true;
						} else {
							battleState = 0x0008;
						}
					}
					break;
				case 1:
					selectedIndex = mainUnitIndex;
					if (activeHero.learnedSkills == null || activeHero.learnedSkills.length <= 0) {
						currentSkill = null;
					} else {
						clampSelection(activeHero.learnedSkills.length);
						// Each learnedSkills entry packs the Skill.entries index in bits 8 to
						// 15 and the selected level in bits 4 to 7; for example 0x0320 gives entry
						// 3, level 2.
						currentSkill = Skill.entries[player.learnedSkills[selectedIndex] >> 8 & 0xFF];
						currentSkill.setSelected(player.learnedSkills[selectedIndex] >> 4 & 0xF);
					}
					battleState = 0x0100;
					break;
				case 2: // open chest
					if (activeHero != null && adjacentObject != null) {
						setFlag(adjacentObject.tileIndex);
						adjacentObject.resetToBase();
						// One 4-byte row per pathData byte, with the path byte last.
						activeScript = new byte[adjacentObject.pathData.length][4];
						for (int index = 0; index < activeScript.length; index++) {
							activeScript[index][0] = 12;
							activeScript[index][1] = -127;
							activeScript[index][2] = -128;
							activeScript[index][3] = adjacentObject.pathData[index];
						}
					}
					// Opening always ends the action, even when no chest was there.
					endAction(true);
					break;
				case 3:
					battleState = 0x0080;
					// Restore the item list cursor and keep it within usableItems.
					selectedIndex = savedItemIndex;
					clampSelection(usableItems.length);
					break;
				case 4:
					// Every remaining unit that does not move at random is marked as having acted,
					// then control passes to one still free.
					for (int index = Hero.activeUnits.length - 1; index != -1; index--) {
						if (!Hero.activeUnits[index].movesAtRandom()) {
							Hero.activeUnits[index].highlighted = true;
						}
					}
					selectNextUnit();
					break;
				case 5:
					returnToMenu();
					selectedRows[0] = 0;
					currentStage = 2;
					needsRedraw = true;
					break;
				case 6:
					selectNextUnit();
					break;
				default:
				}
				break;
			default:
				// The key whose game action matches the 7 key's goes back: to unit choice if the
				// unit cannot act, otherwise to placing it.
				if (key == this.getGameAction(Canvas.KEY_NUM7)) {
					if (activeHero == null || activeHero.highlighted) {
						battleState = 0x0002;
					} else {
						battleState = 0x0040;
					}
					needsRedraw = true;
				}
				break;
			}
			// Attack (0) is the only choice that shows a target.
			hasTarget = selectedRows[0] == 0;
			needsRedraw = true;
		} else if ((battleState & 0x0008) != 0) {
			switch (key) {
			case Canvas.FIRE:
				attackCandidate();
				if (!activeMonster.dead) {
					endAction(false);
				}
				needsRedraw = true;
				break;
			default:
				if (key == this.getGameAction(Canvas.KEY_NUM7)) {
					activeHero = player;
					// Cancelling puts the cursor back on the player's tile; the +16 turns posY
					// into cursor Y as everywhere here.
					checkAdjacentRegions(activeHero);
					playerX = activeHero.posX;
					playerY = activeHero.posY + 16;
					redrawMap();
					needsRedraw = true;
					battleState = 0x0004;
				}
				break;
			}
		} else if ((battleState & 0x0040) != 0 && (activeHero.posX & 0xF) == 0 && (activeHero.posY & 0xF) == 0) {
			switch (key) {
			case FIRE:
				// The unit may not be confirmed where another active unit has the same pixel
				// position.
				if (isOccupied(activeHero.posX, activeHero.posY, activeHero)) {
					return;
				}

				checkAdjacentRegions(activeHero);
				selectedRows[0] = adjacentObject != null ? (byte) 2 : (byte) 0;
				hasTarget = selectedRows[0] == 0;
				playerX = activeHero.posX;
				playerY = activeHero.posY + 16;
				// Attack reach in pixels comes from the low nibble of weaponBits of the one-based
				// item in gear slot 4; a nibble of 2 gives 32 pixels, two tiles, and an empty slot
				// gives one tile.
				if (player.gearSlots[4][0] > 0) {
					findNearbyTargets((Item.items[player.gearSlots[4][0] - 1].weaponBits & 0xF) * 16, activeHero.posX, activeHero.posY + 16, true, true, null);
				} else {
					findNearbyTargets(16, activeHero.posX, activeHero.posY + 16, true, true, null);
				}
				battleState = 0x0004;
				break;
			default:
				if (key == this.getGameAction(Canvas.KEY_NUM7)) {
					// Going back is refused while another unit stands on the player's position.
					if (isOccupied(player.posX, player.posY, player)) {
						return;
					}

					battleState = 0x0002;
					playerX = player.posX;
					playerY = player.posY + 16;
					break;
				}
				if (key == this.getGameAction(Canvas.KEY_NUM9)) {
					player.rotateDirection();
				}
				break;
			}
			needsRedraw = true;
		} else if ((battleState & 0x0100) != 0) {
			switch (key) {
			case Canvas.FIRE:
				// -1 means the list has no selection.
				if (selectedIndex == -1) {
					return;
				}
				activeHero = player;
				playerX = activeHero.posX;
				playerY = activeHero.posY + 16;
				currentSkill = Skill.entries[activeHero.learnedSkills[selectedIndex] >> 8 & 0xFF];
				currentSkill.setSelected(activeHero.learnedSkills[selectedIndex] >> 4 & 0xF);
				if (!currentSkill.hasDamageType(activeHero.ailmentMask)) {
					failReason = 8;
					needsRedraw = true;
					return;
				}

				// The low 16 bits of energy are the pool and getEnergyCost is the cost; with 20 left
				// and cost 25 the difference is -5 and failReason 3 is shown.
				if ((activeHero.energy & 0xFFFF) - currentSkill.getEnergyCost() < 0) {
					failReason = 3;
					needsRedraw = true;
					return;
				}

				// Tiers 1 and 2 need a target within getRange() tiles, shifted into pixels, and
				// tier 2 passes true where tier 1 passes false; other tiers aim freely, so
				// candidateIndices is cleared.
				switch (currentSkill.tier) {
				case 1:
				case 2:
					sortCreaturesByY();
					findNearbyTargets(currentSkill.getRange() << 4, activeHero.posX, activeHero.posY + 16, currentSkill.tier != 1, true, null);
					if (candidateIndices == null) {
						failReason = 9;
						needsRedraw = true;
						return;
					}

					cycleCandidate(false, currentSkill.tier != 1);
					break;
				default:
					candidateIndices = null;
					break;
				}
				// Remember the list cursor and build the area mask before entering aiming.
				mainUnitIndex = selectedIndex;
				computeMoveRange();
				battleState = 0x0400;
				needsRedraw = true;
				break;
			default:
				if (key == this.getGameAction(Canvas.KEY_NUM7)) {
					mainUnitIndex = selectedIndex;
					// Going back recomputes plain attack targets from weapon reach, since the
					// skill search replaced candidateIndices.
					if (player.gearSlots[4][0] > 0) {
						findNearbyTargets((Item.items[player.gearSlots[4][0] - 1].weaponBits & 0xF) * 16, player.posX, player.posY + 16, true, true, null);
					} else {
						findNearbyTargets(16, player.posX, player.posY + 16, true, true, null);
					}
					battleState = 0x0004;
					needsRedraw = true;
				}
				break;
			}
		} else if ((battleState & 0x0080) != 0) {
			switch (key) {
			case Canvas.FIRE:
				// FIRE needs selectedIndex inside usableItems; type 5 items target a unit within one tile of
				// the cursor, type 9 items cast a skill, other types do nothing.
				if (selectedIndex > -1 && selectedIndex < usableItems.length) {
					if (usableItems[selectedIndex].getType() == 5) {
						findNearbyTargets(16, playerX, playerY, false, !usableItems[selectedIndex].hasEmptyEffect(), usableItems[selectedIndex]);
						if (candidateIndices == null) {
							failReason = 9;
							needsRedraw = true;
							return;
						}

						cycleCandidate(false, false);
						battleState = 0x0800;
					} else if (usableItems[selectedIndex].getType() == 9) {
						selectedItem = usableItems[selectedIndex];
						playerX = player.posX;
						playerY = player.posY + 16;
						// Type 9 items take the Skill index from the low byte of skillIndex
						// and the level from skillLevel; no energy is checked, since confirming
						// consumes the item instead.
						currentSkill = Skill.entries[selectedItem.skillIndex & 0xFF];
						currentSkill.setSelected(selectedItem.skillLevel);
						switch (currentSkill.tier) {
						case 1:
						case 2:
							sortCreaturesByY();
							findNearbyTargets(currentSkill.getRange() << 4, player.posX, player.posY + 16, currentSkill.tier != 1, true, null);
							if (candidateIndices == null) {
								failReason = 9;
								needsRedraw = true;
								return;
							}
							cycleCandidate(false, currentSkill.tier != 1);
							break;
						default:
							candidateIndices = null;
							break;
						}
						computeMoveRange();
						battleState = 0x0400;
						needsRedraw = true;
					}
				}
				break;
			default:
				if (key == this.getGameAction(Canvas.KEY_NUM7)) {
					// Save the item cursor so reopening the list restores it.
					savedItemIndex = selectedIndex;
					if (player.gearSlots[4][0] > 0) {
						findNearbyTargets((Item.items[player.gearSlots[4][0] - 1].weaponBits & 0xF) * 16, player.posX, player.posY + 16, true, true, null);
					} else {
						findNearbyTargets(16, player.posX, player.posY + 16, true, true, null);
					}
					checkAdjacentRegions(player);
					selectedItem = null;
					battleState = 0x0004;
					needsRedraw = true;
				}
				break;
			}
		} else if ((battleState & 0x0002) != 0) {
			switch (key) {
			case Canvas.FIRE:
				// A missing or highlighted unit opens the action menu on option 6 with no target.
				if (activeHero == null || activeHero.highlighted) {
					battleState = 0x0004;
					hasTarget = false;
					selectedRows[0] = 6;
					needsRedraw = true;
				} else {
					selectedRows[0] = 0;
					setActiveUnit(activeHero);
					// Units that move at random go to 0x0010 with their speed copied into
					// pendingSpeed; others go straight to placement.
					if (activeHero.movesAtRandom()) {
						battleState = 0x0010;
						pendingSpeed = activeHero.speed;
					} else {
						battleState = 0x0040;
					}
					needsRedraw = true;
				}
				break;
			default:
				break;
			}
		} else if ((battleState & 0x0400) != 0) {
			switch (key) {
			case Canvas.FIRE:
				if (selectedItem == null) {
					// Only the low 16 bits are reduced and the high half is kept: 0x00050030 with
					// cost 0x10 becomes 0x00050020. The skill list refuses a skill whose cost
					// exceeds the low half.
					player.energy = player.energy & 0xFFFF0000 | (player.energy & 0x0000FFFF) - currentSkill.getEnergyCost();
				} else {
					// Item casts consume one of the item and rebuild usableItems so list indices follow
					// inventory.
					Hero.consumeItem(selectedItem, 1);
					copySkills();
					selectedItem = null;
				}
				// impactAnimation and projectileAnimation hold their table index in bits 4 to 11, and a negative
				// value means no visual; +8 centres the effect on the cursor tile, and an odd
				// skill level makes it face the player's directionMask.
				if (currentSkill.currentInfo().impactAnimation > -1) {
					activeActor = Animation.sprites[currentSkill.currentInfo().impactAnimation >> 4 & 0xFF].spawnCopy(playerX + 8, playerY);
					if ((currentSkill.level & 1) != 0) {
						activeActor.direction = player.directionMask;
					}
					effects.addElement(activeActor);
				}
				if (currentSkill.currentInfo().projectileAnimation > -1) {
					// The pool effect is aimed from the player's tile centre at posY + 16 to the
					// cursor.
					projectile = Animation.pool[currentSkill.currentInfo().projectileAnimation >> 4 & 0xFF].spawnCopy(playerX + 8, playerY);
					projectile.setTarget(player.posX + 8, player.posY + 16, playerX + 8, playerY);
				}
				// Rank 0 skills hit active units, other ranks hit monsters.
				applySkillArea(currentSkill.rank == 0);
				selectTargetAt();
				// If selectTargetAt leaves 0x20 set in battleState, the turn is not ended here.
				if ((battleState & 0x20) == 0) {
					endAction(false);
				}
				needsRedraw = true;
				break;
			default:
				// Backing out returns to the item list when the skill came from an item, else to
				// the skill list with its cursor restored.
				if (key == this.getGameAction(Canvas.KEY_NUM7)) {
					activeHero = player;
					playerX = activeHero.posX;
					playerY = activeHero.posY + 16;
					if (selectedItem != null) {
						selectedItem = null;
						battleState = 0x0080;
					} else {
						selectedIndex = mainUnitIndex;
						clampSelection(player.learnedSkills.length);
						battleState = 0x0100;
					}
					redrawMap();
					needsRedraw = true;
				} else if (key == this.getGameAction(Canvas.KEY_NUM9)) {
					// Only tier 0 skills can be turned, which rebuilds the mask for the new
					// facing.
					if (currentSkill.tier == 0) {
						activeHero.rotateDirection();
						computeMoveRange();
						needsRedraw = true;
					}
				}
			}
		} else if ((battleState & 0x0800) != 0) {
			switch (key) {
			case FIRE:
				if (usableItems[selectedIndex].getType() == 5) {
					Item item = usableItems[selectedIndex];
					Hero.consumeItem(item, 1);
					copySkills();
					if (item.effectRefs != null) {
						for (int index = item.effectRefs.length - 1; index != -1; index--) {
							if ((item.effectRefs[index] >> 8 & 0xFF) == 0) {
								activeHero.failsToResist(0);
							} else {
								activeHero.failsToResist(item.effectRefs[index] >> 8 & 0xFF);
							}
						}
					}
					// An effect byte of 0 in bits 8 to 15 clears the guard and the highlight, so
					// the unit counts as free to act again; any other value removes that entry
					// from equipment.
					if (item.effects != null) {
						for (int index = item.effects.length - 1; index != -1; index--) {
							if ((item.effects[index] >> 8 & 0xFF) == 0) {
								activeHero.revive();
								activeHero.highlighted = false;
							} else {
								activeHero.statuses = Status.removeEntry(item.effects[index] >> 8 & 0xFF, activeHero.statuses);
							}
						}
					}
					// Only a living target receives the item's gold and crystals through
					// heal; stats are recalculated either way.
					if (!activeHero.isDead) {
						activeHero.heal(item.healthRestore, 100, true);
						activeHero.heal(item.energyRestore, 0, true);
					}
					activeHero.recalcStats();
					if (item.impactAnimation >= 0)
						effects.addElement(Animation.sprites[item.impactAnimation].spawnCopy(playerX + 8, playerY));
					endAction(false);
					needsRedraw = true;
				}
				break;
			default:
				if (key == this.getGameAction(Canvas.KEY_NUM7)) {
					activeHero = player;
					playerX = activeHero.posX;
					playerY = activeHero.posY + 16;
					battleState = 0x0080;
					redrawMap();
					needsRedraw = true;
				}
				break;
			}
		}
	}

	/**
	 * Tile mask indexed [x][y] of the current skill's area, centred on the cursor tile; built by
	 * computeMoveRange and read by applySkillArea.
	 */
	private static boolean[][] attackRange = null;

	/**
	 * Applies currentSkill to every living unit or monster whose tile falls inside attackRange
	 * laid over the cursor. The mask's first tile is the cursor tile minus half its size: a 5-wide
	 * mask at cursor tile 10 covers tiles 8 to 12. applySkill is told whether the target stands on
	 * the cursor tile itself.
	 */
	private static void applySkillArea(boolean fromPlayers) {
		dropTable = null;
		int startX = (playerX >> 4) - (attackRange.length - 1 >> 1);
		int startY = (playerY >> 4) - (attackRange[0].length - 1 >> 1);
		// The loop has no update clause; every branch decrements index.
		for (int index = fromPlayers ? Hero.activeUnits.length - 1
				: monsters.length - 1; index != -1;) {
			// Units are measured at posY + 16, monsters at posY, matching how playerY is set.
			int posX = fromPlayers ? Hero.activeUnits[index].posX >> 4 : monsters[index].posX >> 4;
			int posY = fromPlayers ? (Hero.activeUnits[index].posY + 16 >> 4) : monsters[index].posY >> 4;
			if (posX - startX >= 0 && posY - startY >= 0
					&& posX - startX < attackRange.length && posY - startY < attackRange[0].length
					&& attackRange[posX - startX][posY - startY]) {
				if (fromPlayers) {
					if (!Hero.activeUnits[index].isDead) {
						Hero.activeUnits[index].applySkill(currentSkill,
								Hero.activeUnits[index].posX == playerX && Hero.activeUnits[index].posY + 16 == playerY, null, true, false);
					}

					index--;
				} else {
					if (!monsters[index].dead) {
						monsters[index].applySkill(currentSkill, player.rosterIndex,
								monsters[index].posX == playerX && monsters[index].posY == playerY, false);
					}

					index--;
				}
			} else {
				index--;
			}
		}
	}

	/**
	 * Scans from the last unit down for one not highlighted and starts it with the same state
	 * choice as FIRE in unit choice; with none left it calls selectNearestUnit.
	 */
	private static void selectNextUnit() {
		int idx = Hero.activeUnits.length - 1;
		for (; idx != -1; idx--) {
			if (!Hero.activeUnits[idx].highlighted) {
				activeHero = Hero.activeUnits[idx];
				selectedRows[0] = 0;
				setActiveUnit(activeHero);
				if (activeHero.movesAtRandom()) {
					battleState = 0x0010;
					pendingSpeed = activeHero.speed;
				} else {
					battleState = 0x0040;
				}
				redrawMap();
				needsRedraw = true;
				return;
			}
		}

		selectNearestUnit();
	}

	/**
	 * Kinds 0 and 1 are rectangles of (2*defense+1) by (2*attack+1) tiles, turned by facing; kinds
	 * 2 to 4 are squares of side 2*attack+1 where a cell is set when its Manhattan distance from
	 * (xStart, yStart) is at most attack. getKind() must be 0 to 4, since other kinds leave
	 * attackRange null for the length read below.
	 */
	private static void computeMoveRange() {
		int xStart = 0;
		int yStart = 0;
		int xEnd = 0;
		int yEnd = 0;
		int directional = 0;
		int centered = 0;
		int filled = 0;

		attackRange = null;

		switch (currentSkill.getKind()) {
		case 1:
			directional = 1;
			// falls through
		case 0:
			// Facing bits 1 and 4 swap the axes; defense 2, attack 1 gives a mask 5 wide and 3
			// high.
			if ((player.directionMask & 5) != 0) {
				attackRange = new boolean[(currentSkill.getAreaDepth() << 1) + 1][(currentSkill.getAreaWidth() << 1) + 1];
			} else {
				attackRange = new boolean[(currentSkill.getAreaWidth() << 1) + 1][(currentSkill.getAreaDepth() << 1) + 1];
			}
			filled = 1;
			break;
		case 2:
			attackRange = new boolean[(currentSkill.getAreaWidth() << 1) + 1][(currentSkill.getAreaWidth() << 1) + 1];
			break;
		case 3:
			attackRange = new boolean[(currentSkill.getAreaWidth() << 1) + 1][(currentSkill.getAreaWidth() << 1) + 1];
			directional = 1;
			break;
		case 4:
			attackRange = new boolean[(currentSkill.getAreaWidth() << 1) + 1][(currentSkill.getAreaWidth() << 1) + 1];
			centered = 1;
			break;
		default:
			break;
		}

		xEnd = attackRange.length - 1;
		yEnd = attackRange[0].length - 1;

		// Loops run from the end index down to one above the countdown, so -1 covers index 0 and a
		// countdown of c stops at c + 1.
		int xCountdown = -1; // end at zero
		int yCountdown = -1;

		// Plain rectangles (kind 0) skip this block and are filled entirely.
		if (filled == 0 || directional != 0) {
			// Kind 4 centres the diamond: attack 2 gives a 5 by 5 mask with 13 cells set.
			if (centered != 0) {
				xStart = currentSkill.getAreaWidth();
				yStart = currentSkill.getAreaWidth();
			} else if ((player.directionMask & 1) != 0) {
				// Directional kinds keep the half including the centre line; for facing bit 1 with
				// centre 2, columns 2 to 4 are kept.
				if (directional != 0) {
					xStart = filled != 0 ? currentSkill.getAreaDepth() : currentSkill.getAreaWidth();
					yStart = currentSkill.getAreaWidth();
					xCountdown = (filled != 0 ? currentSkill.getAreaDepth() : currentSkill.getAreaWidth()) - 1;
				} else {
					// Kind 2 puts the diamond's centre on an edge cell, so only the half spreading
					// back from that edge fits: last column for bit 1, column 0 for bit 4, row 0
					// for bit 8, otherwise the last row.
					xStart = attackRange.length - 1;
					yStart = currentSkill.getAreaWidth();
				}
			} else if ((player.directionMask & 4) != 0) {
				if (directional != 0) {
					xStart = filled != 0 ? currentSkill.getAreaDepth() : currentSkill.getAreaWidth();
					yStart = currentSkill.getAreaWidth();
					// Facing bit 4 keeps columns 0 to centre; bit 8 below keeps rows 0 to centre;
					// other facings keep rows from centre to the end.
					xEnd = filled != 0 ? currentSkill.getAreaDepth() : currentSkill.getAreaWidth();
				} else {
					xStart = 0;
					yStart = currentSkill.getAreaWidth();
				}
			} else if ((player.directionMask & 8) != 0) {
				if (directional != 0) {
					xStart = currentSkill.getAreaWidth();
					yStart = filled != 0 ? currentSkill.getAreaDepth() : currentSkill.getAreaWidth();
					yEnd = filled != 0 ? currentSkill.getAreaDepth() : currentSkill.getAreaWidth();
				} else {
					xStart = currentSkill.getAreaWidth();
					yStart = 0;
				}
			} else {
				if (directional != 0) {
					xStart = currentSkill.getAreaWidth();
					yStart = filled != 0 ? currentSkill.getAreaDepth() : currentSkill.getAreaWidth();
					yCountdown = filled != 0 ? currentSkill.getAreaDepth() - 1 : currentSkill.getAreaWidth() - 1;
				} else {
					xStart = currentSkill.getAreaWidth();
					yStart = attackRange.length - 1;
				}
			}
		}

		for (int x = xEnd; x != xCountdown; x--) {
			for (int y = yEnd; y != yCountdown; y--) {
				// Filled kinds set every visited cell; the others keep only the diamond.
				if (filled != 0 || Math.abs(xStart - x) + Math.abs(yStart - y) <= currentSkill.getAreaWidth()) {
					attackRange[x][y] = true;
				}
			}
		}
	}
	private static boolean hasTarget = false;

	/**
	 * True when another active unit stands at exactly this pixel position; unit itself is skipped
	 * so a unit never blocks its own tile.
	 */
	static private boolean isOccupied(int nx, int ny, Hero unit) {
		for (int index = Hero.activeUnits.length - 1; index != -1; index--) {
			if (Hero.activeUnits[index] != unit && Hero.activeUnits[index].posX == nx && Hero.activeUnits[index].posY == ny) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Draws a fixed 128 by 32 box at (0, 48); the text top is (128 - fontHeight) >> 1 since
	 * subtraction binds before the shift, so a 16-pixel font starts at 56.
	 */
	private static void drawDefeat(Graphics g) {
		int midX = 64;
		int midY = 64;
		midX -= 64;
		midY -= 16;

		drawTiledImage(g, midX, midY, 128, 32, 1);
		drawFrame(g, midX, midY, 128, 32);
		g.setColor(255, 255, 255);
		g.drawString("You were defeated", 64, 128 - fontHeight >> 1, Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * The item list indexes usableItems by selectedIndex, so this is rerun after any use.
	 */
	private static void copySkills() {
		usableItems = null;
		usableItems = new Item[Hero.inventory.size()];
		Hero.inventory.copyInto(usableItems);
	}

	/**
	 * If any unit is still not highlighted, returns to unit choice, auto-selecting through
	 * selectNextUnit when the first such unit moves at random. When all are done battleState
	 * becomes 0x0200 and handleKey ignores input. The camera moves to the player only when
	 * updateCameraPos is true.
	 */
	static private void endAction(boolean updateCameraPos) {
		player.highlighted = true;
		if (updateCameraPos) {
			playerX = player.posX;
			playerY = player.posY + 16;
		}

		for (int index = 0; index < Hero.activeUnits.length; index++) {
			if (!Hero.activeUnits[index].highlighted) {
				battleState = 0x0002;
				if (Hero.activeUnits[index].movesAtRandom()) {
					selectNextUnit();
				}
				return;
			}
		}

		battleState = 0x0200;
	}

    /*
     * Holds the shared static state of a tactical battle screen (camera, units, cursor, menus) and
     * draws its overlays and HUD on a MIDP GameCanvas. The battleState bitmask picks the mode:
     * drawRangeOverlay paints range circles, movement tiles, attack tiles or the cursor, and drawHud
     * paints one panel plus the bottom portrait and stat bars. markReachable fills moveRange, which
     * drawRangeOverlay paints in the 0x40 mode, so it must run before that draw. All of these read player,
     * activeHero, usableItems and selectedIndex, which the rest of the program sets. endBattleIfWon ends a
     * battle once every monster is dead and puts the fields back into cursor mode.
     */

  private static Graphics offscreenGraphics = null;
  /**
   * Grid of (2*speed+1) tiles per side centred on the unit's previous tile; index 0 lies speed
   * tiles left of prevX.
   */
  private static boolean[][] moveRange = null;

  /**
   * Draws a diamond of buttons around (64,64), 16 px apart. Each button draws a frame, taken from
   * source x 0 when lit or 24 when not, then an icon over it. The up,
   * right and left icons change with whether a non-highlighted hero is selected.
   */
  private static void drawActionButtons(Graphics graphics) {
    int x = 64; int y = 64;
    int offset = 16;

    if ((activeHero == null) || 
      (activeHero.highlighted))
    {
      // With no selected hero the up button stands for state 6 ("Next hero"); otherwise it stands
      // for state 0.
      if (selectedRows[0] == 6)
        drawRegion(graphics, iconSheet, 0, 24, 24, 24, 0, x, y - offset, Graphics.VCENTER | Graphics.HCENTER);
      else
        drawRegion(graphics, iconSheet, 24, 24, 24, 24, 0, x, y - offset, Graphics.VCENTER | Graphics.HCENTER);
    }
    else if (selectedRows[0] == 0) {
      drawRegion(graphics, iconSheet, 0, 24, 24, 24, 0, x, y - offset, Graphics.VCENTER | Graphics.HCENTER);
    }
    else {
      drawRegion(graphics, iconSheet, 24, 24, 24, 24, 0, x, y - offset, Graphics.VCENTER | Graphics.HCENTER);
    }

    if ((activeHero == null) || 
      (activeHero.highlighted))
      drawRegion(graphics, iconSheet, 80, 48, 16, 8, 0, x, y - offset, Graphics.VCENTER | Graphics.HCENTER);
    else if (candidateIndices != null)
      drawRegion(graphics, iconSheet, 64, 48, 16, 16, 0, x, y - offset, Graphics.VCENTER | Graphics.HCENTER);
    else {
      drawRegion(graphics, iconSheet, 80, 16, 16, 16, 0, x, y - offset, Graphics.VCENTER | Graphics.HCENTER);
    }

    // The right button is shared by states 1 ("Cast spell") and 4 ("End turn").
    if ((selectedRows[0] == 1) || (selectedRows[0] == 4))
      drawRegion(graphics, iconSheet, 0, 24, 24, 24, 0, x + offset, y, Graphics.VCENTER | Graphics.HCENTER);
    else {
      drawRegion(graphics, iconSheet, 24, 24, 24, 24, 0, x + offset, y, Graphics.VCENTER | Graphics.HCENTER);
    }
    if ((activeHero == null) || 
      (activeHero.highlighted))
      drawRegion(graphics, iconSheet, 80, 16, 16, 16, 0, x + offset, y, Graphics.VCENTER | Graphics.HCENTER);
    else {
      drawRegion(graphics, iconSheet, 48, 48, 16, 16, 0, x + offset, y, Graphics.VCENTER | Graphics.HCENTER);
    }

    // The lower button is only shown while a hero is selected
    if ((activeHero != null) && 
      (!activeHero.highlighted))
    {
      if ((selectedRows[0] == 2) || (selectedRows[0] == 5))
        drawRegion(graphics, iconSheet, 0, 24, 24, 24, 0, x, y + offset, Graphics.VCENTER | Graphics.HCENTER);
      else {
        drawRegion(graphics, iconSheet, 24, 24, 24, 24, 0, x, y + offset, Graphics.VCENTER | Graphics.HCENTER);
      }
      if (adjacentObject != null)
        drawRegion(graphics, iconSheet, 64, 32, 16, 16, 0, x, y + offset, Graphics.VCENTER | Graphics.HCENTER);
      else {
        drawRegion(graphics, iconSheet, 48, 0, 16, 16, 0, x, y + offset, Graphics.VCENTER | Graphics.HCENTER);
      }
    }

    // The left button is lit for state 3, or for state 5 when no non-highlighted hero is selected.
    if ((selectedRows[0] != 3) && (((activeHero != null) && (!activeHero.highlighted)) || (selectedRows[0] != 5)))
    {
      drawRegion(graphics, iconSheet, 24, 24, 24, 24, 0, x - offset, y, Graphics.VCENTER | Graphics.HCENTER);
    }
    else drawRegion(graphics, iconSheet, 0, 24, 24, 24, 0, x - offset, y, Graphics.VCENTER | Graphics.HCENTER);

    if ((activeHero == null) || 
      (activeHero.highlighted))
      drawRegion(graphics, iconSheet, 48, 0, 16, 16, 0, x - offset, y, Graphics.VCENTER | Graphics.HCENTER);
    else
      drawRegion(graphics, iconSheet, 272, 96, 16, 16, 0, x - offset, y, Graphics.VCENTER | Graphics.HCENTER);
  }

  /**
   * Draws the cursor from four 8x8 corner pieces inside a clip of the 16x16 tile at
   * playerX/playerY.
   */
  public final void drawCursor(Graphics graphics)
  {
    graphics.setClip(playerX, playerY, 16, 16);

    drawRegion(graphics, iconSheet, 0, 0, 8, 8, 0, playerX, playerY, Graphics.TOP | Graphics.LEFT);

    drawRegion(graphics, iconSheet, 24, 0, 8, 8, 0, playerX + 8, playerY, Graphics.TOP | Graphics.LEFT);

    drawRegion(graphics, iconSheet, 0, 16, 8, 8, 0, playerX, playerY + 8, Graphics.TOP | Graphics.LEFT);

    drawRegion(graphics, iconSheet, 24, 16, 8, 8, 0, playerX + 8, playerY + 8, Graphics.TOP | Graphics.LEFT);

    // drawTilesAt is skipped in attack mode 0x400, where drawRangeOverlay has just painted the attack
    // tiles under the cursor.
    if ((battleState & 0x400) == 0)
    {
      drawTilesAt(playerX, playerY, 16, 16);
    }
  }

  /**
   * Picks one range circle by priority: map skill (0x500), selected item or skill (0x880), then
   * weapon range (0xC). It then draws the cursor, the movement tiles or the attack grid. Radii are
   * tiles shifted left by 4, so level 3 gives 48 px. The centre is posY + 16, the same tile-row
   * offset that markReachable uses.
   */
  public final void drawRangeOverlay(Graphics graphics)
  {
    if (playerTurn) {
      if (((battleState & 0x500) != 0) && (currentSkill != null))
      {
        drawRangeCircle(graphics, player.posX, player.posY + 16, currentSkill.getRange() << 4);
      }
      else if (((battleState & 0x880) != 0) && (usableItems.length > 0))
      {
        // Type 9 items use the level of the Skill entry they point to; & 0xFF reads the byte
        // index as 0 to 255.
        if (usableItems[selectedIndex].getType() == 9)
          drawRangeCircle(graphics, player.posX, player.posY + 16, Skill.entries[(usableItems[selectedIndex].skillIndex & 0xFF)].getRange() << 4);
        else {
          drawRangeCircle(graphics, player.posX, player.posY + 16, 16);
        }
      }
      else if (((battleState & 0xC) != 0) && (hasTarget)) {
        // A slot value above 0 is an item index plus one; its range is the low 4 bits of weaponBits,
        // so 0 to 15 tiles, and an empty slot gives one tile.
        if (player.gearSlots[4][0] > 0)
          drawRangeCircle(graphics, player.posX, player.posY + 16, (Item.items[(player.gearSlots[4][0] - 1)].weaponBits & 0xF) << 4);
        else {
          drawRangeCircle(graphics, player.posX, player.posY + 16, 16);
        }
      }

      if (((battleState & 0x80A) != 0) && (!needsMove))
      {
        drawCursor(graphics);
      }
      else if ((battleState & 0x40) != 0)
      {
        // Clip covers the whole moveRange square; with speed 3 it starts 48 px left of prevX and
        // is 112 px wide.
        graphics.setClip(player.prevX - (player.speed << 4), player.prevY + 16 - (player.speed << 4), (player.speed << 5) + 16, (player.speed << 5) + 16);

        for (int tileX = moveRange.length - 1; tileX != -1; tileX--)
        {
          for (int tileY = moveRange[0].length - 1; tileY != -1; tileY--)
          {
            if (moveRange[tileX][tileY])
            {
              // Shift binds looser than minus, so this is (tileX - speed) * 16 + prevX; with speed
              // 3, tileX 0 lands at prevX - 48.
              drawRegion(graphics, spriteSheet, 0, 0, 16, 16, 0, (tileX - player.speed << 4) + player.prevX, (tileY - player.speed << 4) + player.prevY + 16, Graphics.TOP | Graphics.LEFT);

              drawTilesAt((tileX - player.speed << 4) + player.prevX, (tileY - player.speed << 4) + player.prevY + 16, 16, 16);
            }
          }
        }
      }
      else if ((battleState & 0x400) != 0)
      {
        // (length - 1) << 3 equals half the grid, in whole tiles, times 16 for odd lengths; with
        // length 5 the clip starts 32 px left of playerX and is 80 px wide.
        graphics.setClip(playerX - (attackRange.length - 1 << 3), playerY - (attackRange[0].length - 1 << 3), attackRange.length << 4, attackRange[0].length << 4);

        for (int tileX = attackRange.length - 1; tileX != -1; tileX--)
        {
          for (int tileY = attackRange[0].length - 1; tileY != -1; tileY--)
          {
            if (attackRange[tileX][tileY])
            {
              drawRegion(graphics, spriteSheet, 16, 0, 16, 16, 0, (tileX - (attackRange.length - 1 >> 1) << 4) + playerX, (tileY - (attackRange[0].length - 1 >> 1) << 4) + playerY, Graphics.TOP | Graphics.LEFT);
            }
          }
        }

        drawCursor(graphics);
      }
    }
    else if ((battleState & 0x2) != 0)
    {
      drawCursor(graphics);
    }
  }

  // Marks every tile whose Manhattan distance from the center is within the radius
  private static final void drawRangeCircle(Graphics graphics, int centerX, int centerY, int radius)
  {
    graphics.setClip(centerX - radius, centerY - radius, (radius << 1) + 16, (radius << 1) + 16);

    for (int tileX = centerX - radius; tileX <= centerX + radius; tileX += 16)
    {
      for (int tileY = centerY - radius; tileY <= centerY + radius; tileY += 16)
      {
        if (((tileX > centerX) ? tileX - centerX : centerX - tileX) + ((tileY > centerY) ? tileY - centerY : centerY - tileY) <= radius)
        {
          drawRegion(graphics, spriteSheet, 32, 0, 16, 16, 0, tileX, tileY, Graphics.TOP | Graphics.LEFT);
        }
      }
    }
  }

  // Flood fill of the tiles the current unit can reach within its speed
  private static void markReachable(int tileX, int tileY, int baseX, int baseY)
  {
    // The start tile comes from the previous pixel position; prevX 48 and prevY 16 give tile
    // (3,2).
    int startX = player.prevX >> 4;
    int rangeLeft = startX < tileX ? tileX - startX : startX - tileX;
    int startY = player.prevY + 16 >> 4;
    int rangeRight = startY < tileY ? tileY - startY : startY - tileY;

    // With speed 2 and start (3,2), tile (5,3) is 3 away, so it is rejected and not marked.
    if (player.speed < rangeLeft + rangeRight) {
      return;
    }
    // Marking before the recursive calls keeps neighbours from re-entering this tile, which bounds
    // the recursion depth by the grid size.
    moveRange[(tileX - baseX)][(tileY - baseY)] = true;

    if ((tileY - baseY - 1 >= 0) && (!moveRange[(tileX - baseX)][(tileY - baseY - 1)]) && (!isBlocked(tileX, tileY, tileX, tileY - 1, 5, true, true)))
    {
      markReachable(tileX, tileY - 1, baseX, baseY);
    }

    if ((tileX - baseX - 1 >= 0) && (!moveRange[(tileX - baseX - 1)][(tileY - baseY)]) && (!isBlocked(tileX, tileY, tileX - 1, tileY, 4, true, true)))
    {
      markReachable(tileX - 1, tileY, baseX, baseY);
    }

    if ((tileY - baseY + 1 < moveRange[0].length) && (!moveRange[(tileX - baseX)][(tileY - baseY + 1)]) && (!isBlocked(tileX, tileY, tileX, tileY + 1, 7, true, true)))
    {
      markReachable(tileX, tileY + 1, baseX, baseY);
    }

    if ((tileX - baseX + 1 < moveRange.length) && (!moveRange[(tileX - baseX + 1)][(tileY - baseY)]) && (!isBlocked(tileX, tileY, tileX + 1, tileY, 6, true, true)))
    {
      markReachable(tileX + 1, tileY, baseX, baseY);
    }
  }

  /**
   * Draws at most one top panel, in this priority: experience bar, monster name, "Flees", tutorial
   * dialog, defeat box, action buttons with their label, skill or item name, spell menu, item menu.
   * It then draws the bottom portrait and stat bars unless a full panel already drew its own.
   */
  public static final void drawHud(Graphics graphics)
  {
    // levelCap & 0xFF reads the cap as unsigned; at the cap the bar is hidden and later branches
    // run instead.
    if (((battleState & 0x20) != 0) && (effects.isEmpty()) && (!Monster.isShowingText) && (player.level < (player.levelCap & 0xFF)))
    {
      if (player.leveledUp)
        drawRegion(graphics, iconSheet, 40, 8, 8, 8, 0, player.posX + scrollX + 30, player.posY - 10 + scrollY, Graphics.TOP | Graphics.LEFT);

      drawProgressBar(graphics, player.posX + scrollX - 27, player.posY - 10 + scrollY, player.getExpProgress());
    }
    else
    {
      if (((battleState & 0x8) != 0) && (Hero.effectPending))
      {
        graphics.setFont(menuFont);

        graphics.setClip(32, 0, 64, 32);

        drawTiledImage(graphics, 32, 0, 64, 32, 1);

        drawFrame(graphics, 32, 0, 64, 32);

        graphics.setColor(247, 206, 16);

        // (32 - fontHeight) >> 1 centres the text vertically, for
        // example 9 for a 14-px font.
        graphics.drawString(activeMonster.getActionName(), 32 + (64 >> 1), 32 - fontHeight >> 1, Graphics.TOP | Graphics.HCENTER);
      }
      else if (((battleState & 0x1000) != 0) && (activeMonster.isWandering()))
      {
        drawTiledImage(graphics, 32, 0, 64, 32, 1);

        drawFrame(graphics, 32, 0, 64, 32);

        graphics.setColor(247, 206, 16);

        graphics.drawString("Flees", 32 + (64 >> 1), 32 - fontHeight >> 1, Graphics.TOP | Graphics.HCENTER);
      }
      else
      {
        // The tutorial dialog returns early, so the bottom portrait and bars are not drawn over it.
        if (helpDialogOpen)
        {
          drawDialogPanel(graphics);

          drawTextLines(graphics);

          needsRedraw = true;

          return;
        }

        if ((battleState & 0x2000) != 0)
        {
          drawDefeat(graphics);
        }
        else if ((battleState & 0x2) == 0)
        {
          if ((battleState & 0x4) != 0)
          {
            drawActionButtons(graphics);

            graphics.setFont(menuFont);

            // 84 is the horizontal centre of the 88-px box that starts at x 40.
            int textX = 40 + 44;

            graphics.setClip(40, 0, 88, 32);

            drawTiledImage(graphics, 40, 0, 88, 32, 1);

            drawFrame(graphics, 40, 0, 88, 32);

            graphics.setColor(247, 206, 16);

            switch (selectedRows[0])
            {
            case 0:
              if ((activeHero != null) && (candidateIndices != null))
                graphics.drawString("Attack", textX, 32 - fontHeight >> 1, Graphics.TOP | Graphics.HCENTER);
              else
                graphics.drawString("Finish hero", textX, 32 - fontHeight >> 1, Graphics.TOP | Graphics.HCENTER);
              break;
            case 1:
              graphics.drawString("Cast spell", textX, 32 - fontHeight >> 1, Graphics.TOP | Graphics.HCENTER);
              break;
            case 4:
              graphics.drawString("End turn", textX, 32 - fontHeight >> 1, Graphics.TOP | Graphics.HCENTER);
              break;
            case 5:
              graphics.drawString("Open menu", textX, 32 - fontHeight >> 1, Graphics.TOP | Graphics.HCENTER);
              break;
            case 6:
              graphics.drawString("Next hero", textX, 32 - fontHeight >> 1, Graphics.TOP | Graphics.HCENTER);
              break;
            case 2:
              graphics.drawString("Open chest", textX, 32 - fontHeight >> 1, Graphics.TOP | Graphics.HCENTER);
              break;
            case 3:
              graphics.drawString("Items", textX, 32 - fontHeight >> 1, Graphics.TOP | Graphics.HCENTER);
            }

          }
          else if ((battleState & 0xC00) != 0)
          {
            graphics.setFont(menuFont);

            drawTiledImage(graphics, 32, 0, 64, 32, 1);

            drawFrame(graphics, 32, 0, 64, 32);

            graphics.setColor(247, 206, 16);

            // In attack mode the name comes from the map skill's label; otherwise it comes from
            // the selected item's name, both passed through decodeText.
            if ((battleState & 0x400) != 0)
              graphics.drawString(decodeText(currentSkill.label), 32 + (64 >> 1), 32 - fontHeight >> 1, Graphics.TOP | Graphics.HCENTER);
            else {
              graphics.drawString(decodeText(usableItems[selectedIndex].name), 32 + (64 >> 1), 32 - fontHeight >> 1, Graphics.TOP | Graphics.HCENTER);
            }

          }
          else if (((battleState & 0x100) != 0) && (playerTurn))
          {
            drawSkillMenu(graphics);

            if (activeHero != null)
              drawPortrait(graphics, 0, 0, activeHero.bonusStat);
          }
          else if ((battleState & 0x80) != 0)
          {
            drawItemMenu(graphics);

            if (activeHero != null)
              drawPortrait(graphics, 0, 0, activeHero.bonusStat);
          }
        }
      }
    }
    // 0x2180 is unit info, spell menu and item menu together, which draw their own portraits or
    // bars. Otherwise the selected hero gets portrait, equipment, health and energy, or a monster
    // gets only health.
    if ((battleState & 0x2180) == 0)
    {
      if (activeHero != null) {
        drawPortrait(graphics, 0, 0, activeHero.bonusStat);

        activeHero.drawStatusIcons(graphics);

        drawStatBar(graphics, 0, 112, false, activeHero.health, true, (activeHero != null) && (activeHero.isElite), true, 0, 62);

        drawStatBar(graphics, 64, 112, true, activeHero.energy, true, (activeHero != null) && (activeHero.isElite), true, 0, 62); }
      else if (activeMonster != null)
      {
        activeMonster.drawStatusIcons(graphics);

        drawStatBar(graphics, 0, 112, false, activeMonster.hpPacked, true, (activeHero != null) && (activeHero.isElite), true, 0, 62);
      }
    }
  }

  // statValue packs the current value in the low 16 bits and the maximum in the high 16 bits
  public static void drawStatBar(Graphics graphics, int x, int y, boolean isEnergy, int statValue, boolean drawLabels, boolean highlighted, boolean drawArrow, int damageOffset, int barWidth)
  {
    graphics.setClip(x, y, barWidth, 16);

    drawRegion(graphics, iconSheet, 0, 56, 16, 8, 0, x + 8, y + 4, Graphics.TOP | Graphics.LEFT);

    drawRegion(graphics, iconSheet, 16, 56, 16, 8, 0, x + barWidth - 16, y + 4, Graphics.TOP | Graphics.LEFT);

    // Middle segments fill between the two end caps; width 62 gives i = 0 and 16, so segments at
    // x+24 and x+40.
    for (int i = 0; i < barWidth - 40; i += 16)
    {
      drawRegion(graphics, iconSheet, 8, 56, 16, 8, 0, x + 24 + i, y + 4, Graphics.TOP | Graphics.LEFT);
    }

    if ((isEnergy) && (damageOffset > 0))
    {
      graphics.setClip(x + 10, y + 6, (statValue & 0xFFFF) * 100 / (statValue >> 16 & 0xFFFF) * (barWidth - 12) / 100, 4);

      // Draws (barWidth-12)/16 + 1 strips, 4 for width 62, and the clip trims them to the fill
      // width.
      for (int i = 0; i <= barWidth - 12 >> 4; i++)
      {
        drawRegion(graphics, iconSheet, 64, 100, 16, 4, 0, x + 10 + (i << 4), y + 6, Graphics.TOP | Graphics.LEFT);
      }
    }

    graphics.setClip(x + 10, y + 6, ((statValue & 0xFFFF) - damageOffset) * 100 / (statValue >> 16 & 0xFFFF) * (barWidth - 12) / 100, 4);

    for (int i = 0; i <= barWidth - 12 >> 4; i++)
    {
      // Strip source: highlighted energy (64,96), plain energy (0,52), health (0,48).
      drawRegion(graphics, iconSheet, (highlighted) && (isEnergy) ? 64 : 0, isEnergy ? highlighted ? 96 : 52 : 48, 16, 4, 0, x + 10 + (i << 4), y + 6, Graphics.TOP | Graphics.LEFT);
    }

    if (drawArrow)
    {
      graphics.setClip(x, y, 16, 16);
      if (!isEnergy) {
        drawRegion(graphics, iconSheet, 80, 0, 16, 16, 0, x, y, Graphics.TOP | Graphics.LEFT);
      }
      else if (highlighted) {
        drawRegion(graphics, iconSheet, 32, 48, 8, 16, 0, x + 4, y, Graphics.TOP | Graphics.LEFT);
      }
      else {
        drawRegion(graphics, iconSheet, 40, 48, 8, 16, 0, x + 4, y, Graphics.TOP | Graphics.LEFT);
      }
    }

    // Current and maximum are each drawn as three 7-px digits, taken from the glyph row at y 104
    // at x = 7 * digit. 125 draws 1, 2, 5, and values above 999 show only their last three digits.
    // Labels sit 6 px above y, and the maximum starts 24 px after the current value.
    if (drawLabels)
    {
      graphics.setClip(x + 16, y + 6 - 12, 21, 11);

      drawRegion(graphics, iconSheet, 0 + 7 * ((statValue & 0xFFFF) / 100 % 10), 104, 7, 11, 0, x + 16, y + 6 - 12, Graphics.TOP | Graphics.LEFT);

      drawRegion(graphics, iconSheet, 0 + 7 * ((statValue & 0xFFFF) / 10 % 10), 104, 7, 11, 0, x + 16 + 7, y + 6 - 12, Graphics.TOP | Graphics.LEFT);

      drawRegion(graphics, iconSheet, 0 + 7 * ((statValue & 0xFFFF) % 10), 104, 7, 11, 0, x + 16 + 14, y + 6 - 12, Graphics.TOP | Graphics.LEFT);

      graphics.setClip(x + 16 + 24, y + 6 - 12, 21, 11);

      drawRegion(graphics, iconSheet, 0 + 7 * ((statValue >> 16 & 0xFFFF) / 100 % 10), 104, 7, 11, 0, x + 16 + 24, y + 6 - 12, Graphics.TOP | Graphics.LEFT);

      drawRegion(graphics, iconSheet, 0 + 7 * ((statValue >> 16 & 0xFFFF) / 10 % 10), 104, 7, 11, 0, x + 16 + 24 + 7, y + 6 - 12, Graphics.TOP | Graphics.LEFT);

      drawRegion(graphics, iconSheet, 0 + 7 * ((statValue >> 16 & 0xFFFF) % 10), 104, 7, 11, 0, x + 16 + 24 + 14, y + 6 - 12, Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * Panel height is three rows of max(fontHeight,16) plus 12, so a 14-px font gives 60 px starting
   * at y 68. Rows stop where one would pass y 124, or at the end of usableItems. The up and down arrows
   * show when rows are hidden above or below.
   */
  private static final void drawItemMenu(Graphics graphics)
  {
    graphics.setFont(menuFont);

    int menuHeight = (fontHeight < 16 ? 16 : fontHeight) * 3 + 12;

    drawTiledImage(graphics, 0, 128 - menuHeight, 128, menuHeight, 1);

    drawFrame(graphics, 0, 128 - menuHeight, 128, menuHeight);

    if (scrollIndex > 0)
    {
      drawRegion(graphics, iconSheet, 40, 8, 8, 8, 0, 116, 128 - menuHeight + 4, Graphics.TOP | Graphics.LEFT);
    }

    graphics.setClip(4, 128 - menuHeight + 4, 120, menuHeight - 8);

    int slotIndex = scrollIndex;
    int rowY = 128 - menuHeight + 4;

    while ((rowY + (fontHeight < 16 ? 16 : fontHeight) <= 124) && (slotIndex < usableItems.length))
    {
      if (slotIndex == selectedIndex)
      {
        graphics.setColor(239, 16, 0);
        // The selected row gets a red bar one pixel inside its row height.
        graphics.fillRect(6, rowY + 1, 108, (fontHeight < 16 ? 16 : fontHeight) - 2);
      }

      usableItems[slotIndex].drawSlot(graphics, 8, rowY, ((usableItems[slotIndex].getType() == 5) && (!usableItems[slotIndex].isDisabled())) || (usableItems[slotIndex].getType() == 9), true, fontHeight, true, false);

      slotIndex++;

      rowY += (fontHeight < 16 ? 16 : fontHeight);
    }

    graphics.setClip(0, 0, 128, 128);

    if (slotIndex < usableItems.length)
    {
      drawRegion(graphics, iconSheet, 32, 8, 8, 8, 0, 116, 116, Graphics.TOP | Graphics.LEFT);
    }

    // activeHero must be set here, since its health and energy are read directly; the bars sit
    // just above the panel.
    drawStatBar(graphics, 0, 112 - menuHeight, false, activeHero.health, true, (activeHero != null) && (activeHero.isElite), true, 0, 62);

    drawStatBar(graphics, 66, 112 - menuHeight, true, activeHero.energy, true, (activeHero != null) && (activeHero.isElite), true, 0, 62);
  }

  /**
   * Returns false while any monster is alive; an empty monsters array counts as all dead. On
   * victory, every active unit is reset and every unit other than playerHero loses its route. The
   * hero becomes player again, and the screen returns to cursor mode, paused, with the destination
   * on the hero's tile.
   */
  public static boolean endBattleIfWon()
  {
    boolean allDead = true;

    for (int i = monsters.length - 1; i != -1; i--)
    {
      if (!monsters[i].dead)
      {
        allDead = false;

        break;
      }
    }

    if (!allDead)
    {
      return false;
    }

    for (int i = 0; i < Hero.activeUnits.length; i++)
    {
      // After the loop activeHero is left at the last unit in activeUnits.
      activeHero = Hero.activeUnits[i];

      activeHero.revive();

      if (activeHero != playerHero)
      {
        activeHero.setRoute(null, (byte)0);

        // Both positions move to -32 so that drawing and the move-range centre, which uses prevY,
        // agree.
        activeHero.posY = -32;
        activeHero.prevY = -32;
      }
    }

    player = playerHero;
    activeScript = afterBattleScript;
    afterBattleScript = null;
    scriptStep = 0;
    battleState = 2;
    paused = true;
    destX = playerHero.posX;
    // The +16 matches the tile-row offset used for unit positions in the drawing code.
    destY = (playerHero.posY + 16);
    return true;
  }

  /**
   * True while a battle is under way, that is while any monster on the map is still alive.
   */
  public static boolean anyMonsterAlive()
  {
    for (int i = monsters.length - 1; i != -1; i--)
    {
      if (!monsters[i].dead)
      {
        return true;
      }
    }

    return false;
  }

    /*
     * Runs the 128-pixel battle screen: a skill menu with two stat bars, a portrait dialog box that
     * reveals its text over several frames, and the bookkeeping for party units and monsters on the
     * grid. Nearly all state lives in static fields that these methods share. On the unit side,
     * resetUnits gathers the party on the leader's tile, fans the units out along found paths and
     * sorts both draw orders. selectNearestUnit then starts or ends a turn, and findNearbyTargets with
     * cycleCandidate build and step through a target list. On the dialog side, showDialog loads a
     * record, drawTextLines calls advanceText each frame to reveal characters, and advanceDialog moves
     * to the next page or clears the dialog.
     */

    private static boolean    isPrimary = false;

    /** The text lines of the dialog window. */
    private static StringBuffer []   textLines = null;
    /** The colour of each text line. */
    private static short []    lineColors = null;
    /** The height of the dialog text area in pixels. */
    private static int        textAreaHeight = 42;
    /** The number of dialog pages shown so far. */
    private static int        dialogIndex = 0;
    /** The already displayed number of pixels. */
    private static int        lineWidthUsed = 0;
    /** The current top Y coordinate for the text rectangle. */
    private static int        lineY = 0;
    /**
     * Number of advanceText calls still to skip. A 0x82 control byte sets it to twice its
     * parameter byte.
     */
    private static int        pauseDelay = 0;
    /** The current character. */
    private static int        currentChar = 0;

    /** Whether the dialog text is still being written out. */
    public static boolean     dialogActive = false;

    /**
     * Two-byte big-endian header read at the start of each page. drawDialogPanel passes it to
     * drawPortrait as the portrait style.
     */
    private static short    dialogHeader = 0;
    /**
     * The starting colour of every dialog line. The value 7 also selects the flat background in
     * drawDialogPanel.
     */
    private static  short   dialogColor = 0;
    /**
     * Index of the textLines buffer that advanceText is filling now.
     */
    private static  int       currentLine;


    /**
     * Draws the panel at the bottom of the screen. Its height is three rows of max(fontHeight, 16)
     * pixels plus 12 of padding. For a 14-pixel font each row is 16, so the panel is 60 pixels
     * tall and starts at y 68, and the stat bars sit 16 pixels above it at y 52.
     */
    private static final void drawSkillMenu(Graphics graphics) {
        graphics.setFont(menuFont);

        int menuHeight = fontHeight < 16 ? 16 : fontHeight;
        int menuBottom;

        menuBottom = menuHeight * 3 + 12;
        drawTiledImage(graphics, 0, 128 - menuBottom, 128, menuBottom, 1);
        drawFrame(graphics, 0, 128 - menuBottom, 128, menuBottom);

        // With no learned skills, only the panel frame and the two stat bars are drawn.
        if (player.learnedSkills != null) {
            int menuY = 0, menuIndex = 0;

            // Clips to the inner area so a row that starts near the bottom is cut off instead of
            // drawing over the frame.
            graphics.setClip(4, 128 - menuBottom + 4, 120, menuBottom - 8);
            graphics.setColor(0xf7ce10);

            // Starts at the first scrolled-in entry and stops when a row would start at y 122 or
            // beyond, or when the skills run out. The final menuIndex is the first entry not
            // drawn, and the down arrow below depends on it.
            for (menuY = 128 - menuBottom + 4, menuIndex = scrollIndex; menuY < 122 && menuIndex < player.learnedSkills.length; menuIndex++) {
                // The highlighted row gets a red bar and a two-digit number taken from the map's
                // current value, cut to 7 bits and drawn from 7-pixel digit cells. For a value of
                // 42, cell 4 goes at x 110 and cell 2 at x 117. A value of 127 shows as 27.
                if (menuIndex == selectedIndex) {
                    graphics.setColor(0xef1000);
                    graphics.fillRect(5, menuY + 1, 118, (fontHeight < 16 ? 16 : fontHeight) - 2);
                    drawRegion(graphics, iconSheet, 37, 104, 4, 3, 0, 105, 52, Graphics.LEFT | Graphics.TOP);
                    drawRegion(graphics, iconSheet, 0 + 7 * ((currentSkill.currentInfo().energyCost & 0x7f) / 10 % 10), 104, 7, 11, 0, 110, 48, Graphics.LEFT | Graphics.TOP);
                    drawRegion(graphics, iconSheet, 0 + 7 * ((currentSkill.currentInfo().energyCost & 0x7f) % 10), 104, 7, 11, 0, 117, 48, Graphics.LEFT | Graphics.TOP);

                    graphics.setColor(0xf7ce10);
                }

                // Each skill entry is packed: bits 8 to 15 index Skill.entries, bits 4 to 7
                // plus one form one argument, and bits 0 to 3 form another. For 0x0123 this gives
                // entry 1 with arguments 3 and 3. The y offset centres the text in a 16-pixel row,
                // so a 12-pixel font is shifted down (16 - 12) >> 1 = 2 pixels.
                Skill.entries[(player.learnedSkills[menuIndex] >> 8) & 0xff].drawStatBar(graphics, 4, menuY + (fontHeight < 16 ? 16 - fontHeight >> 1 : fontHeight - 16 >> 1), ((player.learnedSkills[menuIndex] >> 4) & 0xf) + 1, player.learnedSkills[menuIndex] & 0xf, 0, 120);

                menuY += fontHeight < 16 ? 16 : fontHeight;
            }

            // Restores the full screen clip so the arrows and stat bars outside the list area can
            // be drawn.
            graphics.setClip(0, 0, 128, 128);

            // An up arrow shows when entries above the first visible row are scrolled out.
            if (scrollIndex > 0) {
                drawRegion(graphics, iconSheet, (1 + 1) * 20, 8, 8, 8, 0, 116, 128 - menuBottom + 4, Graphics.LEFT | Graphics.TOP);
            }

            // A down arrow shows when the loop stopped before the last skill.
            if (menuIndex < player.learnedSkills.length) {
                drawRegion(graphics, iconSheet, (1 + 1) * 16, 8, 8, 8, 0, 116, 116, Graphics.LEFT | Graphics.TOP);
            }
        }

        // Two 62-pixel bars sit side by side, at x 0 and x 66, in the strip just above the panel.
        drawStatBar(graphics, 0, 128 - menuBottom - 16, false, player.health, true, player.isElite, true, 0, 62);
        drawStatBar(graphics, 66, 128 - menuBottom - 16, true, player.energy, true, player.isElite, true, currentSkill != null ? (currentSkill.currentInfo().energyCost & 0x7f) : 0, 62);
    }

    /**
     * Gives control to the unit: it becomes both player and activeHero, and the cursor moves
     * onto it. The reachable grid is rebuilt as a square with sides of 2 * speed + 1 tiles,
     * centred on the unit's starting tile. For speed 3 this is a 7x7 grid whose corner lies 3
     * tiles left of and above that tile.
     */
    private static void setActiveUnit(Hero unit) {
        player = activeHero = unit;
        playerX = unit.posX;
        // Cursor Y is always the unit's posY plus 16 throughout this class, and other methods
        // subtract the 16 again when they convert back.
        playerY = unit.posY + 16;
        selectedRows[0] = 0;
        moveRange = null;
        moveRange = new boolean[(player.speed << 1) + 1][(player.speed << 1) + 1];
        markReachable(player.prevX >> 4, player.prevY + 16 >> 4, (player.prevX >> 4) - player.speed, (player.prevY + 16 >> 4) - player.speed);
    }

    /**
     * Collects, in the same units as the coordinates, every candidate whose Manhattan distance
     * from (x, y) is at most range. When active is true it scans living monsters by posX and
     * posY. Otherwise it scans party units in actorOrder order at (posX, posY + 16), keeps only
     * those the item allows for their side, and keeps only living units when bits is true and only
     * dead ones when it is false. For example, a unit 16 pixels to the right counts when range is
     * 16 or more.
     */
    private static void findNearbyTargets(int range, int x, int y, boolean active, boolean bits, Item item) {
        byte [] nearbyUnits;
        int resultCount = 0;

        // Sized for the case where every unit matches, then copied down to the real count.
        nearbyUnits = new byte[active ? monsters.length : actorOrder.length];

        for (int index = 0; index < nearbyUnits.length; index++) {
            if ((active && monsters[index].dead) || Math.abs((active ? monsters[index].posX : Hero.activeUnits[actorOrder[index]].posX) - x) + Math.abs((active ? monsters[index].posY : Hero.activeUnits[actorOrder[index]].posY + 16) - y) > range || (!active && ((item != null && !item.isAllowedFor(Hero.activeUnits[actorOrder[index]].rosterIndex)) || (bits && Hero.activeUnits[actorOrder[index]].isDead) || (!bits && !Hero.activeUnits[actorOrder[index]].isDead)))) {
                continue;
            }

            nearbyUnits[resultCount++] = (byte) index;
        }

        // The cursor always returns to the first candidate. candidateIndices is left null when
        // nothing matched.
        candidateCursor = 0;

        if (resultCount > 0) {
            candidateIndices = null;
            candidateIndices = new byte[resultCount];
            System.arraycopy(nearbyUnits, 0, candidateIndices, 0, resultCount);
            nearbyUnits = null;
        } else {
            candidateIndices = null;
        }
    }

    /**
     * Moves to the next or previous candidate with wraparound and aims the cursor and facing at
     * it. With 3 candidates, going backwards from 0 gives (-1 + 3) % 3 = 2, and going forwards
     * from 2 gives 3 % 3 = 0. Choosing a monster clears the selected unit, and choosing a unit
     * clears the selected monster.
     */
    private static void cycleCandidate(boolean backwards, boolean active) {
        if (candidateIndices.length > 0) {
            candidateCursor = backwards ? (byte) (--candidateCursor + candidateIndices.length) : ++candidateCursor;
            candidateCursor %= candidateIndices.length;

            if (active) {
                activeMonster = monsters[candidateIndices[candidateCursor]];
                activeHero = null;
                playerX = activeMonster.posX;
                playerY = activeMonster.posY;
            } else {
                activeHero = Hero.activeUnits[actorOrder[candidateIndices[candidateCursor]]];
                activeMonster = null;
                playerX = activeHero.posX;
                playerY = activeHero.posY + 16;
            }

            redrawMap();
            // Passes playerY - 16 so the facing uses the unit's own coordinate rather than the
            // cursor offset.
            turnToward(playerX, playerY - 16);
        }
    }

    /**
     * When playerTurn is false, starts a turn: each unit gets its turn effects applied and its position
     * saved into prevX and prevY. Units that are dead or skip their turn are marked
     * highlighted and are not selected. The cursor then jumps to the unhighlighted unit nearest to
     * it by Manhattan distance. When playerTurn is true, ends the turn for the monsters and, if
     * endBattleIfWon returns false, sets up the next stage.
     */
    private static void selectNearestUnit() {
        if (!playerTurn) {
            playerTurn = true;
            battleState = 0x02;
            int shortest = -1;
            int distance;
            int active = 0;

            for (scanIndex = 0; scanIndex < Hero.activeUnits.length; scanIndex++) {
                activeHero = Hero.activeUnits[scanIndex];
                activeHero.applyTurnEffects();
                activeHero.highlighted = activeHero.isDead || activeHero.skipsTurn();
                activeHero.prevX = activeHero.posX;
                activeHero.prevY = activeHero.posY;            

                if (!activeHero.highlighted) {
                    // The first eligible unit sets the first shortest distance. Because the
                    // comparison below is strict, a tie keeps the lower index.
                    if (shortest < 0) {
                        shortest = Math.abs(playerX - activeHero.prevX) + Math.abs(playerY - (activeHero.prevY + 16));
                        active = scanIndex;
                    } else {
                        distance = Math.abs(playerX - activeHero.prevX) + Math.abs(playerY - (activeHero.prevY + 16));

                        if (shortest > distance) {
                            shortest = distance;
                            active = scanIndex;
                        }
                    }
                }
            }

            // active stays at 0 when no unit was eligible, so unit 0 may still be highlighted
            // here.
            activeHero = Hero.activeUnits[active];

            if (!activeHero.highlighted) {
                playerX = activeHero.posX;
                playerY = activeHero.posY + 16;
                redrawMap();
            } else {
                // This is reached only when every unit was highlighted, so the loop finds nothing.
                // The recursive call then runs with playerTurn already true and takes the end-of-turn
                // branch.
                for (scanIndex = 0; scanIndex < Hero.activeUnits.length; scanIndex++) {
                    activeHero = Hero.activeUnits[scanIndex];

                    if (!activeHero.highlighted) {
                        playerX = activeHero.posX;
                        playerY = activeHero.posY + 16;
                        redrawMap();

                        return;
                    }
                }

                selectNearestUnit();
            }
        } else {
            // End of turn: nothing is selected, and every monster has hasActed cleared and endTurn
            // called.
            activeHero = null;

            for (scanIndex = 0; scanIndex < monsters.length; scanIndex++) {           
                monsters[scanIndex].hasActed = false;
                monsters[scanIndex].endTurn();
            }

            // When endBattleIfWon returns false, playerTurn is set back to false before findNextMonster, so
            // the next call starts a fresh turn.
            if (!endBattleIfWon()) {
                battleState = 0x02;
                playerTurn = false;

                findNextMonster();
            }
        }
    }

    /**
     * Regroups the party around the leader. Unit 0 takes the leader's facing and becomes player.
     * All units are put on the leader's tile, then fillUnitSlots gives each one a target and a
     * route. Both draw orders are then re-sorted and the skills copied. Hero.activeUnits must be
     * non-empty and player must already be set.
     */
    public static void resetUnits() {
        activeHero = Hero.activeUnits[0];
        playerHero = player;
        // Shifting right then left by 4 clears the low four bits, which rounds down to the tile
        // edge: 37 becomes 32.
        originX = player.posX >> 4 << 4;
        originY = player.posY >> 4 << 4;

        activeHero.setDirection(player.directionMask);
        player = activeHero;
        actorOrder = null;
        actorOrder = new byte[Hero.activeUnits.length];

        // Every unit must stand on the origin before placement, because each route found below
        // starts from the leader's tile.
        for (int index = Hero.activeUnits.length - 1; index != -1; index--) {
            Hero.activeUnits[index].posX = originX;
            Hero.activeUnits[index].posY = originY;
        }

        playerX = originX;
        playerY = originY + 16;

        fillUnitSlots((player.directionMask & (4 | 1)) != 0, player.directionMask);
        sortUnitsByY();
        sortCreaturesByY();

        playerTurn = false;

        battleState = 0x4000;
        activeHero = player;

        copySkills();
    }

    /**
     * Sets up one party slot. The unit's index goes into actorOrder, its direction and route are
     * set, its target is stored in prevX and prevY (with the 16-pixel cursor offset removed), and
     * its position is reset to the origin so it walks there. Slots of units that never get a route
     * keep the value 0 in actorOrder.
     */
    private static void placeUnit(int index, int x, int y, byte direction, Enumeration route) {
        actorOrder[index] = (byte) index;
        activeHero = Hero.activeUnits[index];
        activeHero.setDirection(direction);
        activeHero.setRoute(route, direction);
        activeHero.prevX = x;
        activeHero.prevY = y - 16;
        activeHero.posX = originX;
        activeHero.posY = originY;
    }

    /**
     * Tries target tiles around the cursor tile in a fixed order and gives each one with a path to
     * the next unit. With vertical set, the x offset comes from column and the y offset from row.
     * The order is (0,0), (1,0), (-1,0), (2,0), (-2,0), then (0,1), (1,1), (-1,1), (2,1), (-2,1),
     * then (0,-1), and so on through row 2 and row -2, for at most 25 tiles. Without vertical the
     * axes swap. It returns as soon as every unit has a slot.
     */
    private static void fillUnitSlots(boolean vertical, byte direction) {
        int row, column;
        int active = 0;
        Enumeration route = null;

        for (row = 0; row < 3; row++) {
            for (column = 0; column < 3; column++) {
                if (active >= Hero.activeUnits.length) {
                    return;
                }

                // playerY already includes the 16-pixel offset, so playerY >> 4 is the leader's
                // grid row. A null route means the tile cannot be reached, and the tile is skipped
                // without using up a unit.
                route = findPath(playerX >> 4, playerY >> 4, (playerX >> 4) + (vertical ? column : row), (playerY >> 4) + (vertical ? row : column), 0, false);

                if (route != null) {
                    placeUnit(active++, playerX + ((vertical ? column : row) << 4), playerY + ((vertical ? row : column) << 4), direction, route);
                }

                // Offset 0 has no mirror, so this skip keeps the same tile from being tried twice.
                if (column == 0) {
                    continue;
                }

                if (active >= Hero.activeUnits.length) {
                    return;
                }

                route = findPath(playerX >> 4, playerY >> 4, (playerX >> 4) + (vertical ? -column : row), (playerY >> 4) + (vertical ? row : -column), 0, false);

                if (route != null) {
                    placeUnit(active++, playerX + ((vertical ? -column : row) << 4), playerY + ((vertical ? row : -column) << 4), direction, route);
                }
            }

            // Mirrors the row above to negative offsets. It starts at row 1 so the centre row is
            // not repeated.
            for (column = 0; column < 3 && row > 0; column++) {
                if (active >= Hero.activeUnits.length) {
                    return;
                }

                route = findPath(playerX >> 4, playerY >> 4, (playerX >> 4) + (vertical ? column : -row), (playerY >> 4) + (vertical ? -row : column), 0, false);

                if (route != null) {
                    placeUnit(active++, playerX + ((vertical ? column : -row) << 4), playerY + ((vertical ? -row : column) << 4), direction, route);
                }

                if (column == 0) {
                    continue;
                }

                if (active >= Hero.activeUnits.length) {
                    return;
                }

                route = findPath(playerX >> 4, playerY >> 4, (playerX >> 4) + (vertical ? -column : -row), (playerY >> 4) + (vertical ? -row : -column), 0, false);

                if (route != null) {
                    placeUnit(active++, playerX + ((vertical ? -column : -row) << 4), playerY + ((vertical ? -row : -column) << 4), direction, route);
                }
            }
        }

        route = null;

        System.gc();
    }

    /**
     * Selection sort that puts monsters in ascending order by posY, breaking ties by posX. Each
     * pass finds the largest of the first count entries and swaps it into slot count - 1. For
     * posYs [48, 16, 32] the first pass gives [32, 16, 48] and the second gives [16, 32, 48].
     */
    public static void sortCreaturesByY() {
        int count, current;
        Monster swap;

        for (count = monsters.length; count > 0; count--) {
            current = 0;

            for (int i = 1; i < count; i++) {
                if (monsters[i].posY > monsters[current].posY || (monsters[i].posY == monsters[current].posY && monsters[i].posX > monsters[current].posX)) {
                    current = i;
                }
            }

            if ((count - 1) == current) {
                continue;
            }

            swap = monsters[current];
            monsters[current] = monsters[count - 1];
            monsters[count - 1] = swap;
        }

        swap = null;
    }

    /**
     * Applies the same ascending posY, then posX, ordering to actorOrder. Only the index bytes
     * move, and Hero.activeUnits keeps its order.
     */
    public static void sortUnitsByY() {
        int current, largest;

        for (current = actorOrder.length; current > 0; current--) {
            largest = 0;

            for (int i = 1; i < current; i++) {
                if (Hero.activeUnits[actorOrder[i]].posY > Hero.activeUnits[actorOrder[largest]].posY
                        || (Hero.activeUnits[actorOrder[i]].posY == Hero.activeUnits[actorOrder[largest]].posY && Hero.activeUnits[actorOrder[i]].posX > Hero.activeUnits[actorOrder[largest]].posX)) {
                    largest = i;
                }
            }

            // Besides saving work, this skip is needed: if both indices were the same, the XOR
            // swap below would set the entry to zero.
            if ((current - 1) == largest) {
                continue;
            }
            
            // swap by XOR
            actorOrder[current - 1] ^= actorOrder[largest];
            actorOrder[largest] ^= actorOrder[current - 1];
            actorOrder[current - 1] ^= actorOrder[largest];
        }
    }
    
        /**
         * Clears the text line buffers and resets the line colours to the
         * dialog colour.
         */
    private static void clearTextBuffers() {
        // Resets the dialog box to its first line and empties every buffer, keeping the
        // StringBuffer objects for reuse.
        currentLine = 0;

        if (textLines == null) {
            // The number of visible lines is (textAreaHeight - 9) / fontHeight, plus one spare
            // buffer. For example, 42 pixels and an 11-pixel font give 3 visible lines and 4
            // buffers. The spare last buffer is never drawn, and decodeText uses it as scratch.
            // Both arrays are sized only once.
            textLines = new StringBuffer[(textAreaHeight - 9) / menuFont.getHeight() + 1];
        }

        if (lineColors == null) {
            lineColors = new short[(textAreaHeight - 9) / menuFont.getHeight()];
        }

        for (int index = textLines.length - 1; index != -1; index--) {
            if (textLines[index] == null) {
                textLines[index] = new StringBuffer();
            } else {
                textLines[index].setLength(0);
            }

            // lineColors is one shorter than textLines, so the scratch buffer has no colour.
            if (index < lineColors.length) {
                lineColors[index] = dialogColor;
            }
        }
    }

    /**
     * Loads a dialog record and puts the reveal cursor right after its two header bytes. A
     * lineWidthUsed of 5 matches the left margin, and lineY starts 5 pixels below the top of the
     * text area.
     */
    public void showDialog(int dialog, int textColor) {
        dialogColor = (short) textColor;
        clearTextBuffers();
        
        dialogData = null;        
        dialogData = readRecord("VDMDialog", dialog);
        dialogIndex = 0;
        // The two bytes are read big-endian, so 0x01 followed by 0x23 gives 0x0123.
        dialogHeader = (short) (((dialogData[0] & 0xff) << 8) | (dialogData[1] & 0xff));
        textEnd = 2;
        pauseDelay = 0;
        textPos = 2;
        lineWidthUsed = 5;
        lineY = 128 - textAreaHeight + 5;
        needsRedraw = true;
        dialogActive = true;
    }

    /**
     * Builds a 40x40 portrait from face-sheet pieces chosen by style. Bits 8 to 15 choose the
     * face: the low bit picks column x 0 or 61, and the rest times 32 gives the row. The three
     * overlays lie at sheet x + 32, + 42 and + 52, with widths 10, 10 and 9, which together fill
     * the 61-pixel column. Their 8-pixel row offsets come from bits 5 to 7, bits 2 to 4 and bits 0
     * to 1. Style 0x0325 gives x 61, y 32, and offsets of 8 for all three overlays.
     */
    public static void drawPortrait(Graphics graphics, int x, int y, int style) {
        // The clip is left at this box when the method returns, so callers set their own clip
        // afterwards.
        graphics.setClip(x, y, 40, 40);
        drawFrame(graphics, x, y, 40, 40);

        int portraitX;
        int portraitY;
        int portraitW1;
        int portraitH1;
        int portraitW2;
        int portraitH2;
        int portraitW3;
        int portraitH3;
        portraitX = ((style >> 8) & 0xff & 1) * 61;
        portraitY = ((style >> 8) & 0xff) >> 1;
        portraitH1 = ((style >> 5) & 7) * 8;
        portraitH2 = ((style >> 2) & 7) * 8;
        portraitH3 = (style & 3) * 8;
        portraitW1 = 32;
        portraitW2 = 10;
        portraitW3 = 9;
        portraitY *= 32;

        drawRegion(graphics, faceImage, portraitX, portraitY, portraitW1, 32, 0, x + 4, y + 4, Graphics.LEFT | Graphics.TOP);
        drawRegion(graphics, faceImage, portraitX + portraitW1, portraitY + portraitH1, portraitW2, 8, 0, x + 9, y + 12, Graphics.LEFT | Graphics.TOP);
        drawRegion(graphics, faceImage, portraitX + portraitW1 + portraitW2, portraitY + portraitH2, portraitW2, 8, 0, x + 20, y + 12, Graphics.LEFT | Graphics.TOP);
        drawRegion(graphics, faceImage, portraitX + portraitW1 + portraitW2 + portraitW2, portraitY + portraitH3, portraitW3, 8, 0, x + 15, y + 25, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws the portrait just above the text area at the left edge, then the text area's
     * background and frame. The flat light fill is used only for dialogColor 7.
     */
    public static final void drawDialogPanel(Graphics graphics) {
        graphics.setFont(menuFont);

        drawPortrait(graphics, 0, (128 - textAreaHeight) - 40, dialogHeader);
        graphics.setClip(0, 128 - textAreaHeight, 128, textAreaHeight);

        if (dialogColor == 7) {
            graphics.setColor(0x00f3f1ed);
            graphics.fillRect(0, 128 - textAreaHeight, 128, textAreaHeight);
        } else {
            drawTiledImage(graphics, 0, 128 - textAreaHeight, 128, textAreaHeight, 1);
        }

        drawFrame(graphics, 0, 128 - textAreaHeight, 128, textAreaHeight);
    }

    /**
     * Reveals text and draws the visible lines. Normally the loop runs once, giving two
     * advanceText calls per frame. After advanceDialog sets dialogDone, the loop repeats until the
     * page stops, so the rest of the page appears at once.
     */
    public static final void drawTextLines(Graphics graphics) {
        graphics.setClip(0, 128 - textAreaHeight, 128, textAreaHeight);

        while (dialogActive && dialogData != null) {
            advanceText();

            if (dialogActive) {
                advanceText();
            }

            if (!dialogDone) {
                break;
            }
        }

        graphics.setColor(palette[0]);

        if (textLines != null) {
            // Stops before the last buffer, which is only scratch for decodeText.
            for (lineIndex = 0; lineIndex < textLines.length - 1; lineIndex++) {
                // A colour of 0 keeps the colour of the line before, which starts as white.
                if (lineColors[lineIndex] > 0) {
                    graphics.setColor(palette[lineColors[lineIndex] - 1]);
                }

                // Line n is drawn at the text area top plus 4 plus n times fontHeight pixels.
                graphics.drawString(textLines[lineIndex].toString(), 6, (128 - textAreaHeight + 4) + lineIndex * fontHeight, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * Adds one more letter to the text dialog.
     */
    public static void advanceText() {
        // A pending pause uses up this call without revealing anything.
        if (pauseDelay > 0) {
            --pauseDelay;
            return;
        }

        currentChar = 0;

        // Glyphs already scanned are revealed one per call. A byte b is drawn as glyphSet[b - 1].
        if (textPos < textEnd) {
            if (currentLine < textLines.length - 1) {
                currentChar = dialogData[textPos++] & 0xFF;
                textLines[currentLine].append(glyphSet[currentChar - 1]);
                lineWidthUsed += menuFont.stringWidth(glyphSet[currentChar - 1]);
            } else {
                clearTextBuffers();
            }
        } else {
            // All pending glyphs are revealed, so the next word is scanned ahead here and its
            // pixel width added up. A control byte is acted on only when nothing is pending.
            // Otherwise the scan stops so the word in front of it is revealed first.
            int currentWidth = 0;
            boolean lookingForBreak = true;

            while (lookingForBreak) {
                currentChar = dialogData[textEnd] & 0xFF;

                switch (currentChar) {
                    // Byte 0 is a space. It is appended straight away and is not part of the width
                    // scan.
                    case 0:
                        if (textPos < textEnd) {
                            lookingForBreak = false;
                            break;
                        }

                        if (currentLine < textLines.length - 1) {
                            textLines[currentLine].append(" ");
                            lineWidthUsed += menuFont.stringWidth(" ");
                            textEnd++;
                            textPos++;
                        } else {
                            clearTextBuffers();
                        }

                        break;
                    // Byte 0x80 starts a new line. currentLine does not go past the last visible
                    // line.
                    case 0x80:
                        if (textPos < textEnd) {
                            lookingForBreak = false;
                            break;
                        }

                        if (currentLine < textLines.length - 1) {
                            currentLine++;
                        }

                        lineY += menuFont.getHeight();
                        lineWidthUsed = 5;
                        textEnd++;
                        textPos++;
                        break;
                    // Byte 0x81 is followed by a colour byte, which sets the current line's
                    // colour. drawTextLines later looks it up as palette[value - 1].
                    case 0x81:
                        if (textPos < textEnd) {
                            lookingForBreak = false;
                            break;
                        }

                        lineColors[currentLine] = (short) (dialogData[++textEnd] & 0xFF);
                        textEnd++;
                        textPos += 2;
                        break;
                    // Byte 0x82 is followed by a count n. It pauses for 2n calls and ends the
                    // scan. Because drawTextLines calls advanceText twice per frame, n = 5 gives
                    // 10 calls, which is about 5 frames.
                    case 0x82:
                        if (textPos < textEnd) {
                            lookingForBreak = false;
                            break;
                        }

                        pauseDelay = (dialogData[++textEnd] & 0xFF) << 1;
                        textEnd++;
                        textPos += 2;
                        lookingForBreak = false;

                        break;
                    // Byte 255 ends the page. Clearing dialogActive hands control to
                    // advanceDialog, which reads the next page if any bytes remain.
                    case 255:
                        if (textPos < textEnd) {
                            lookingForBreak = false;
                            break;
                        }

                        textEnd++;
                        textPos++;
                        lookingForBreak = false;
                        dialogActive = false;

                        break;
                    default:
                        currentWidth += menuFont.stringWidth(glyphSet[currentChar - 1]);
                        textEnd++;

                        // Stops the scan once the word is 114 pixels or wider, so a word too long
                        // for one line is cut into pieces instead of being scanned without end.
                        if (7 + currentWidth >= 128 - 7) {
                            lookingForBreak = false;
                        }

                        break;
                }
            }

            if (textPos < textEnd) {
                // Wraps before revealing the word's first glyph if the whole word would not fit.
                // For example, 90 pixels already used plus a 40-pixel word gives 130, which is
                // more than 121, so the word moves to a new line starting at the margin of 5.
                if (lineWidthUsed + currentWidth > (128 - 7)) {
                    currentLine++;
                    lineY += menuFont.getHeight();
                    lineWidthUsed = 5;
                }

                // Running past the last visible line ends this page and sets pageBreak. textPos
                // has not moved, so after advanceDialog clears the box the same word is revealed
                // first.
                if (currentLine >= textLines.length - 1) {
                    dialogActive = false;
                    pageBreak = true;
                    return;
                } else if (currentLine < textLines.length - 1) {
                    currentChar = dialogData[textPos++] & 0xFF;
                    textLines[currentLine].append(glyphSet[currentChar - 1]);
                    lineWidthUsed += menuFont.stringWidth(glyphSet[currentChar - 1]);
                } else {
                    clearTextBuffers();
                }
            }
        }
    }

    /**
     * Draws a text buffer, moving words that do not fit the given width to
     * the next line. Accounts for the line break command of the encoding.
     *
     * @param graphics rendering buffer
     * @param buffer text encoded in the engine format
     * @param x left X coordinate of the text
     * @param y top Y coordinate of the text
     * @param width maximum line width
     * @param start index of the first byte to draw
     */
    public static void drawWrappedText(Graphics graphics, byte [] buffer, int x, int y, int width, int start) {
        // Measures each run of glyph bytes and, at each space or control byte, draws every byte
        // from start up to that point. If the measured width goes past width in the middle of a
        // word, the pen moves to the next line before that word is drawn. The width already drawn
        // on the old line is subtracted, leaving only the word's width.
        int lineWidth = 0, characterX = x;
        int pos, length = buffer.length;
        int currentY = y;

        for (pos = start; pos < length; pos++) {
            // Bytes with the high bit clear, other than 0, are glyphs. Byte 0 is a space, and
            // bytes with the high bit set are control bytes.
            if ((buffer[pos] & 0x80) == 0 && (buffer[pos] & 0xff) != 0) {
                lineWidth += menuFont.stringWidth(glyphSet[buffer[pos] - 1]);

                if (lineWidth > width) {
                    // Example: with width 50, a line that already holds 40 pixels plus a 20-pixel
                    // word reaches 60. Subtracting the 40 leaves 20, and the word starts at x on
                    // the next line.
                    lineWidth -= characterX - x;
                    characterX = x;
                    currentY += menuFont.getHeight();
                }

                continue;
            }

            if ((buffer[pos] & 0xff) == 0) {
                lineWidth += menuFont.stringWidth(" ");
            }

            while (start <= pos) {
                if ((buffer[start] & 0x80) != 0) {
                    // Of the control bytes, only 0x80 does anything here, and it starts a new
                    // line. The others are skipped.
                    if ((buffer[start] & 0xff) == 0x80) {
                        lineWidth -= characterX - x;
                        characterX = x;
                        currentY += menuFont.getHeight();
                    }                    
                } else if ((buffer[start] & 0xFF) != 0) {
                    graphics.drawString(glyphSet[buffer[start] - 1], characterX, currentY, Graphics.LEFT | Graphics.TOP);
                    characterX += menuFont.stringWidth(glyphSet[buffer[start] - 1]);
                } else {
                    characterX += menuFont.stringWidth(" ");
                }

                start++;
            }
        }
        
        // Draws the bytes left after the last separator, which the loop above only measured.
        while (start < pos) {
            if ((buffer[start] & 0x80) != 0) {
                if ((buffer[start] & 0xff) == 0x80) {
                    lineWidth -= characterX - x;
                    characterX = x;
                    currentY += menuFont.getHeight();
                }
            } else if ((buffer[start] & 0xFF) != 0) {
                graphics.drawString(glyphSet[buffer[start] - 1], characterX, currentY, Graphics.LEFT | Graphics.TOP);
                characterX += menuFont.stringWidth(glyphSet[buffer[start] - 1]);
            } else {
                characterX += menuFont.stringWidth(" ");
            }

            start++;
        }
    }
    
    /**
     * Turns encoded bytes into a String using the spare last buffer of textLines: byte 0 becomes a
     * space and every other byte a glyph. Control bytes get no special handling. The buffers are
     * created first if no dialog has run yet.
     */
    public static String decodeText(byte [] data) {
        if (textLines == null) {
            clearTextBuffers();
        } else {
            textLines[textLines.length - 1].setLength(0);
        }

        for (int index = 0; index < data.length; index++) {
            if ((data[index] & 0xff) == 0) {
                textLines[textLines.length - 1].append(" ");
            } else {
                textLines[textLines.length - 1].append(glyphSet[data[index] - 1]);
            }
        }

        return textLines[textLines.length - 1].toString();
    }

    /**
     * On input: while a page is still being revealed, it sets dialogDone so the rest of the page
     * shows at once, and returns true. Otherwise, if bytes remain, it starts the next page,
     * reading a new header unless the page only overflowed. When everything has been read it
     * clears the dialog and returns false.
     */
    public static boolean advanceDialog() {
        if (dialogActive) {
            dialogDone = true;
            return true;
        }

        // After a page's 255 byte, textPos and textEnd are equal and point at the next page's
        // header.
        if (textPos < dialogData.length) {
            clearTextBuffers();

            if (!pageBreak) {
                dialogIndex++;
                // Reads the next page's header big-endian, as showDialog does. Both cursors move
                // two bytes, so they stay equal.
                dialogHeader = (short) (((dialogData[textEnd++] & 0xff) << 8) | (dialogData[textEnd++] & 0xff));
                textPos += 2;
                pauseDelay = 0;
            } else {
                pageBreak = false;
            }

            lineWidthUsed = 5;
            lineY = (128 - textAreaHeight) + 5;
            dialogActive = true;
            dialogDone = false;
            needsRedraw = true;

            System.gc();

            return true;
        } else {
            clearDialog();
            needsRedraw = true;

            return false;
        }
    }

    /**
     * Dropping dialogData also stops the reveal loop in drawTextLines, which checks for null.
     */
    public static void clearDialog() {
        dialogDone = false;
        dialogData = null;
        System.gc();
    }

    public static void endDialog() {
        showTitleMenu();
    }

    public static byte getLoadSlot() {
        return loadSlot;
    }
    
    /**
     * Stores the array and returns the same reference.
     */
    public static byte[][] setActiveScript(byte [][] texts) {
        return activeScript = texts;
    }

    public static byte[][] getAfterBattleScript() {
        return afterBattleScript;
    }

    public static boolean hasAutoSave() {
        return hasVdM2Resource();
    }

    /**
     * Draws four title rows in the frames that renderPanel(1) stacks from anchorY - 32, each two
     * font heights tall. The selected row gets a gold frame and light text, the others a dimmer
     * tone.
     */
    private static void drawTitleMenu(Graphics g) {
        g.setFont(menuFont);
        if (selectedRows[0] != 0) {
            g.setColor(0xD4B48D);
        } else {
            g.setColor(0xEEB630);
            g.drawRect(anchorX - 32, anchorY - 32, 63, fontHeight << 1);
            g.setColor(0xFCEADC);
        }

        // Shift binds looser than minus, so this is (2 * fontHeight - height) >> 1, which centres
        // the text in its row.
        g.drawString("New Game", anchorX,
                anchorY - 32 + ((fontHeight << 1) - menuFont.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
        if (selectedRows[0] != 1) {
            g.setColor(0xD4B48D);
        } else {
            g.setColor(0xEEB630);
            g.drawRect(anchorX - 32, anchorY - 32 + (fontHeight << 1), 63, fontHeight << 1);
            g.setColor(0xFCEADC);
        }

        g.drawString("Load Game", anchorX,
                anchorY - 32 + (fontHeight << 1)
                + ((fontHeight << 1) - menuFont.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
        if (selectedRows[0] != 2) {
            g.setColor(0xD4B48D);
        } else {
            g.setColor(0xEEB630);
            g.drawRect(anchorX - 32, anchorY - 32 + (fontHeight << 2), 63, fontHeight << 1);
            g.setColor(0xFCEADC);
        }

        g.drawString("Options", anchorX,
                anchorY - 32 + (fontHeight << 2)
                + ((fontHeight << 1) - menuFont.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
        if (selectedRows[0] != 3) {
            g.setColor(0xD4B48D);
        } else {
            g.setColor(0xEEB630);
            g.drawRect(anchorX - 32, anchorY - 32 + fontHeight * 6, 63, fontHeight << 1);
            g.setColor(0xFCEADC);
        }

        g.drawString("Credits", anchorX,
                anchorY - 32 + fontHeight * 6
                + ((fontHeight << 1) - menuFont.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Draws the options page: three labels at the left of the band, a gold frame around the
     * selected one, the volume bar beside the top row and an icon in the box while helpDialogs
     * (the help dialogs) is set.
     */
    private static void drawOptionsMenu(Graphics g) {
        g.setColor(0xFCEADC);
        // The rows sit fontHeight + 10 above centre, at centre and 10 below, each lifted half a
        // font height.
        g.drawString("Volume", anchorX - 54,
                anchorY - 10 - fontHeight - (fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
        g.drawString("Help       ", anchorX - 54,
                anchorY - (fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
        g.drawString("Back", anchorX - 54,
                anchorY + 10 + (fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
        g.setColor(0xEEB630);
        if (selectedRows[menuLevel] == 0) {
            g.drawRect(anchorX - 57,
                    anchorY - 10 - fontHeight - (fontHeight >> 1),
                    menuFont.stringWidth("Volume") + 6, fontHeight);
        } else if (selectedRows[menuLevel] == 1) {
            // The frame is sized to "Help" without the padding spaces in the drawn label.
            g.drawRect(anchorX - 57, anchorY - (fontHeight >> 1),
                    menuFont.stringWidth("Help") + 6, fontHeight);
        } else if (selectedRows[menuLevel] == 2) {
            g.drawRect(anchorX - 57,
                    anchorY + 10 + (fontHeight >> 1),
                    menuFont.stringWidth("Back") + 6, fontHeight);
        }

        // The bar ends at the right edge of the box below it; the packed value carries both the
        // bar's maximum and its current level.
        drawStatBar(g, anchorX - 4, anchorY - 10 - fontHeight - 8, true,
                maxVolume << 16 | volume & 0xFFFF, false, false, false, 0, 62);
        if (helpDialogs) {
            // The clip limits the blit to the 16x16 icon cell and stays set after this method
            // returns.
            g.setClip(anchorX + 40, anchorY - 8, 16, 16);
            drawRegion(g, iconSheet, 80, 16, 16, 16, 0, anchorX + 48, anchorY, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    /**
     * Draws the credits as an endless loop that moves up one pixel per call, inside the panel of
     * renderPanel(0x80). It sets needsRedraw every time so drawing never stops on this page.
     */
    private static void drawCredits(Graphics g) {
        creditsScroll %= fontHeight * credits.length;
        int lineIndex = creditsScroll / fontHeight;
        g.setClip(10, 18, 108, 92);
        g.setColor(0xFFFFFF);

        for (int y = 14 - creditsScroll % fontHeight; y < 108; y += fontHeight) {
            // Line indices wrap modulo the line count, so the top of the text follows its end with
            // no gap.
            g.drawString(credits[lineIndex % credits.length], anchorX, y, Graphics.TOP | Graphics.HCENTER);
            lineIndex++;
        }

        creditsScroll++;
        needsRedraw = true;
    }

    /**
     * Save-slot screen for the title's Load and the in-game Save: the heading in the 32-pixel top
     * bar and a frame inside the selected 32-pixel row that renderPanel(8) drew.
     */
    private static void drawSaveSlots(Graphics g) {
        g.setColor(0);
        g.setFont(largeFont);
        g.drawString("Savegames", 64, 16 - (largeFont.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
        g.drawRect(2, 34 + selectedRows[1] * 32, 123, 27);
    }

    /**
     * In-game root menu: six entries in the left frame (Save and End skip row 5), the play time in
     * the lower left frame, and the Cancel/End box while dialogType is set.
     */
    private static void drawMainMenu(Graphics g) {
        g.setFont(menuFont);
        g.setColor(125, 125, 125);
        // The selected entry is drawn in black and the others in grey. With a BOTTOM anchor,
        // y = 4 + k * fontHeight puts entry k on row k.
        if (selectedRows[0] == 0) {
            g.setColor(0);
            g.drawString("Items", 6, 4 + fontHeight, Graphics.BOTTOM | Graphics.LEFT);
            g.setColor(125, 125, 125);
        } else {
            g.drawString("Items", 6, 4 + fontHeight, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (selectedRows[0] == 1) {
            g.setColor(0);
            g.drawString("Talents", 6, 4 + (fontHeight << 1), Graphics.BOTTOM | Graphics.LEFT);
            g.setColor(125, 125, 125);
        } else {
            g.drawString("Talents", 6, 4 + (fontHeight << 1), Graphics.BOTTOM | Graphics.LEFT);
        }
        if (selectedRows[0] == 2) {
            g.setColor(0);
            g.drawString("Spells", 6, 4 + fontHeight * 3, Graphics.BOTTOM | Graphics.LEFT);
            g.setColor(125, 125, 125);
        } else {
            g.drawString("Spells", 6, 4 + fontHeight * 3, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (selectedRows[0] == 3) {
            g.setColor(0);
            g.drawString("Status", 6, 4 + (fontHeight << 2), Graphics.BOTTOM | Graphics.LEFT);
            g.setColor(125, 125, 125);
        } else {
            g.drawString("Status", 6, 4 + (fontHeight << 2), Graphics.BOTTOM | Graphics.LEFT);
        }
        if (selectedRows[0] == 4) {
            g.setColor(0);
            g.drawString("Save", 6, 4 + fontHeight * 6, Graphics.BOTTOM | Graphics.LEFT);
            g.setColor(125, 125, 125);
        } else {
            g.drawString("Save", 6, 4 + fontHeight * 6, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (selectedRows[0] == 5) {
            g.setColor(0);
            g.drawString("End", 6, 4 + fontHeight * 7, Graphics.BOTTOM | Graphics.LEFT);
            g.setColor(125, 125, 125);
        } else {
            g.drawString("End", 6, 4 + fontHeight * 7, Graphics.BOTTOM | Graphics.LEFT);
        }
        // clock part
        g.setColor(0);
        drawTime(g, 4, 128 - fontHeight - 4, currentTime >> 5);

        // end game box, centred on the screen; at 144 pixels it is wider than the 128 of the
        // screen, so it starts at x -8
        if (dialogType != 0) {
            drawConfirmDialog(g, -8, 48);
        }
    }

    /**
     * Draws the member's equipment and inventory as one scrolling list. Row 0 is an Equipment
     * header, rows 1 and 2 are the two equipment pieces with their sockets, row 3 is an Items
     * header, and row n from 4 on is Hero.inventory element n - 4. The highlighted entry is
     * detailed in the bottom frame.
     */
    private static void drawInventory(Graphics g) {
        g.setFont(menuFont);
        drawHeader(g);
        int startIndex = itemListScroll;
        g.setClip(4, 28, 108, 128 - 5 * fontHeight - 32);

        Item item = null;
        int i = 0;
        // The loop ends when the list frame is full or past row size + 3, the last inventory row;
        // rows are at least 14 pixels tall.
        int y = 28;
        for (i = 0; y < 128 - 5 * fontHeight - 4 && startIndex - 4 < Hero.inventory.size(); y += fontHeight, startIndex++) {
            if (startIndex == listCursor) {
                g.setColor(0xEEB630);
                // While picking, only the 10-pixel socket cell is highlighted, and the bottom frame
                // shows the item in that socket, if any.
                if (runeSlotChoice) {
                    g.fillRect(73 + itemCursor * 10, y, 10,
                            fontHeight < 14 ? 14 : fontHeight);
                    if (Hero.activeUnits[partyIndex].gearSlots[listCursor
                            == 1 ? 2 : 4][itemCursor + 1] > 0) {
                        item = Item.items[Hero.activeUnits[partyIndex].gearSlots[listCursor
                                == 1 ? 2 : 4][itemCursor + 1] - 1];
                        item.draw(g, 4, 132 - 5 * fontHeight, 120, 5 * fontHeight - 8,
                                listCursor == 2 ? 1 : 2);
                    }
                } else {
                    // Equipment rows get a narrower highlight so the socket icons to the right
                    // stay unmarked.
                    item = null;
                    if (startIndex < 3) {
                        g.fillRect(4, y, 67, fontHeight < 14 ? 14 : fontHeight);
                        if (Hero.activeUnits[partyIndex].gearSlots[listCursor
                                == 1 ? 2 : 4][0] > 0) {
                            item = Item.items[Hero.activeUnits[partyIndex].gearSlots[listCursor
                                    == 1 ? 2 : 4][0] - 1];
                        }
                    } else {
                        g.fillRect(4, y, 108, fontHeight < 14 ? 14 : fontHeight);
                        item = (Item) Hero.inventory.elementAt(startIndex - 4);
                    }

                    if (item != null) {
                        item.draw(g, 4, 132 - 5 * fontHeight, 120, 5 * fontHeight + 2, 0);
                    }
                }

                g.setClip(4, 28, 108, 128 - 5 * fontHeight - 32);
            }

            if (startIndex == 0) {
                g.setColor(0xEF1000);
                g.fillRect(4, y, 108, fontHeight < 14 ? 14 : fontHeight);
                g.setColor(0);
                g.drawString("Equipment", 6, y, Graphics.TOP | Graphics.LEFT);
            } else if (startIndex < 3) {
                short itemId;
                // An id of 0 or less means nothing is equipped and the placeholder label is drawn;
                // otherwise the item is id - 1.
                if ((itemId = Hero.activeUnits[partyIndex].gearSlots[startIndex == 1 ? 2 : 4][0]) > 0) {
                    item = Item.items[itemId - 1];
                    item.drawSlot(g, 4, y, false, true,
                            fontHeight < 14 ? 14 : fontHeight, false, true);
                    // Each socket draws an empty icon, and a filled icon over it when its entry
                    // after [0] is positive.
                    for (i = 0; i < item.sockets; i++) {
                        drawRegion(g, iconSheet, 32, 16, 8, 8, 0,
                                74 + i * 10, y + 7, Graphics.VCENTER | Graphics.LEFT);
                        if (Hero.activeUnits[partyIndex].gearSlots[startIndex == 1 ? 2 : 4][i + 1] > 0) {
                            drawRegion(g, iconSheet, 40, 16, 8, 8, 0,
                                    74 + i * 10, y + 7, Graphics.VCENTER | Graphics.LEFT);
                        }
                    }
                } else {
                    g.setColor(0, 0, 0);
                    g.drawString(equipLabels[startIndex == 1 ? 0 : 1], 22, y, Graphics.TOP | Graphics.LEFT);
                }
            } else if (startIndex == 3) {
                g.setColor(0xEF1000);
                g.fillRect(4, y, 108, fontHeight < 14 ? 14 : fontHeight);
                g.setColor(0, 0, 0);
                g.drawString("Items", 6, y, Graphics.TOP | Graphics.LEFT);
            } else {
                item = (Item) Hero.inventory.elementAt(startIndex - 4);
                item.drawSlot(g, 4, y, false, true,
                        fontHeight < 14 ? 14 : fontHeight, true, true);
            }
        }
    }

    /**
     * Talent list of the current member under a bar with the unspent points. Each talentSlots
     * value keeps a Talent.talents index in bits 4 to 11 and its level in the low bits; the
     * highlighted talent's description from record 10 + index is wrapped into the bottom frame.
     */
    private static void drawTalents(Graphics g) {
        drawHeader(g);

        int n = itemListScroll;
        int x = 4;
        int y = 28;
        int h = 128 - 5 * fontHeight - 32;
        int w = 108;

        g.setClip(x, y, w, h);

        g.setColor(5898240);
        g.fillRect(x, y, w, fontHeight);

        g.setColor(15644208);
        g.drawString("Talent points "
                + formatDigits(Hero.activeUnits[partyIndex].unspentPoints, 100),
                x + w, y, Graphics.TOP | Graphics.RIGHT);

        g.setColor(0);
        y += fontHeight;
        while (y < 28 + h && n < Hero.activeUnits[partyIndex].talentSlots.length) {
            if (n == listCursor) {
                g.setColor(15644208);
                g.fillRect(x, y, w, fontHeight);
                g.setColor(0);
                g.setClip(0, 130 - 5 * fontHeight, 128, 5 * fontHeight - 2);
                // The description record is read only while cacheBuffer is null, and reused until
                // a cursor or member change drops it.
                if (cacheBuffer == null) {
                    cacheBuffer = readRecord("VDMDialog",
                            10 + (Hero.activeUnits[partyIndex].talentSlots[n] >> 4 & 255));
                }
                drawWrappedText(g, cacheBuffer, x, 130 - 5 * fontHeight, 120, 2);
                g.setClip(x, 28, w, h);
            }
            Talent.talents[Hero.activeUnits[partyIndex].talentSlots[n] >> 4 & 255]
                    .drawPips(g, x + 2, y, x + w,
                            Hero.activeUnits[partyIndex].talentSlots[n] & 15,
                            fontHeight >> 1);
            n++;
            y += fontHeight;
        }
    }

    /**
     * Spell list of the current member, with the highlighted spell's panel in the bottom frame.
     * It returns after the header when the member has no spells.
     */
    private static void drawSpells(Graphics g) {
        drawHeader(g);
        g.setColor(0);
        if (Hero.activeUnits[partyIndex].learnedSkills == null || Hero.activeUnits[partyIndex].learnedSkills.length == 0) {
            return;
        }

        int i = itemListScroll;
        g.setClip(4, 28, 108, 128 - 5 * fontHeight - 32);

        // Bits 8-15 pick the Skill.entries entry, bits 4-7 give a level that is shown plus
        // one, and bits 0-3 are the pips drawn after it.
        int drawY = 28;
        for (; drawY < 128 - 5 * fontHeight - 4 && i < Hero.activeUnits[partyIndex].learnedSkills.length; drawY += fontHeight, i++) {
            if (i == listCursor) {
                g.setColor(0xEEB630);
                g.fillRect(4, drawY, 108, fontHeight);
                // setSelected changes the shared entry before its panel is drawn, so the panel
                // shows this spell's level.
                Skill.entries[Hero.activeUnits[partyIndex].learnedSkills[i] >> 8 & 0xFF]
                        .setSelected(Hero.activeUnits[partyIndex].learnedSkills[i] >> 4 & 15);
                Skill.entries[Hero.activeUnits[partyIndex].learnedSkills[i] >> 8 & 0xFF].drawPanel(
                        g, 4, 132 - 5 * fontHeight, 120, 5 * fontHeight - 8, false,
                        Hero.activeUnits[partyIndex].isElite);
            }

            // The list clip is applied again before each row, so every row stays inside the frame
            // after the panel has been drawn.
            g.setClip(4, 28, 108, 128 - 5 * fontHeight - 32);
            g.setColor(0);
            Skill.entries[Hero.activeUnits[partyIndex].learnedSkills[i] >> 8 & 0xFF].drawStatBar(g,
                    4, drawY,
                    (Hero.activeUnits[partyIndex].learnedSkills[i] >> 4 & 0xf) + 1,
                    Hero.activeUnits[partyIndex].learnedSkills[i] & 15,
                    0, 108);
        }
    }

    /**
     * Draws the 24-pixel top bar: the previous member's name right of the left arrow, the next
     * one's left of the right arrow, and the current one centred at x 64 on a red band 64 pixels
     * wide that covers whatever of the other two reaches under it.
     */
    private static void drawHeader(Graphics g) {
        g.setColor(0, 0, 0);
        // Adding the party size before the modulo keeps the index non-negative.
        g.drawString(decodeText(Hero.activeUnits[(partyIndex
                + Hero.activeUnits.length - 1) % Hero.activeUnits.length].name), 17,
                12 - (fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
        g.drawString(decodeText(Hero.activeUnits[(partyIndex + 1) % Hero.activeUnits.length].name),
                111, 12 - (fontHeight >> 1), Graphics.TOP | Graphics.RIGHT);
        g.setColor(0xEF1000);
        g.fillRect(32, 12 - (fontHeight >> 1), 64, fontHeight);
        g.setColor(0, 0, 0);
        g.drawString(decodeText(Hero.activeUnits[partyIndex].name), 64, 12 - (fontHeight >> 1), Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Held keys of the in-game menu. A confirmation box, if open, takes every key first.
     * Otherwise up and down move the popup cursor, the list cursor or the menu row, or turn the
     * status page, and sideways keys cycle sockets, tabs or party members, depending on the mode
     * flags. Every 16th frame at menu depth 0 raises timeDirty so run() redraws the clock.
     */
    private static void handleGameMenuHeld(int keys) {
        if (menuLevel == 0 && (currentTime & 0x0F) == 0) {
            timeDirty = true;
        }

        // A held key repeats only once every keyRepeatDelay ticks.
        if (Math.abs(lastInputTime - currentTime) >= keyRepeatDelay && !helpDialogOpen) {
            if (dialogType != 0) {
                if ((keys & RIGHT_PRESSED) != 0) {
                    lastInputTime = currentTime;
                    dialogType = (byte) (dialogType + 1 > 2 ? 1 : 2);
                } else if ((keys & LEFT_PRESSED) != 0) {
                    lastInputTime = currentTime;
                    dialogType = (byte) (dialogType - 1 < 1 ? 2 : 1);
                } else {
                    return;
                }

                needsRedraw = true;
                return;
            }

            if ((keys & UP_PRESSED) != 0
                    && !tabPopupOpen
                    && !runeSlotChoice) {
                lastInputTime = currentTime;
                if (equipMode || runeListOpen) {
                    entryCursor--;
                    scrollCursor(false);
                } else if (menuLevel == 1 && selectedRows[0] == 3) {
                    // Up and down turn the status screen between its two pages.
                    animFrame ^= 1;
                } else if (menuLevel == 1 && selectedRows[0] < 3) {
                    if (selectedRows[0] == 1) {
                        cacheBuffer = null;
                        System.gc();
                    }

                    listCursor--;
                    scrollCursor(true);
                } else {
                    // Backward wrap without a negative result: with menuRows 6, row 0 becomes 5.
                    selectedRows[menuLevel]
                            = (byte) ((selectedRows[menuLevel] + menuRows - 1)
                            % menuRows);
                }

                needsRedraw = true;
            } else if ((keys & DOWN_PRESSED) != 0
                    && !tabPopupOpen
                    && !runeSlotChoice) {
                lastInputTime = currentTime;
                if (equipMode || runeListOpen) {
                    entryCursor++;
                    scrollCursor(false);
                } else if (menuLevel == 1 && selectedRows[0] == 3) {
                    animFrame ^= 1;
                } else if (menuLevel == 1 && selectedRows[0] < 4) {
                    if (selectedRows[0] == 1) {
                        cacheBuffer = null;
                        System.gc();
                    }

                    listCursor++;
                    scrollCursor(false);
                } else {
                    selectedRows[menuLevel]
                            = (byte) ((selectedRows[menuLevel] + 1) % menuRows);
                }

                needsRedraw = true;
            } else if ((keys & RIGHT_PRESSED) != 0 && !equipMode
                    && !runeListOpen) {
                // Row 1 edits gear slot 2 and any other row gear slot 4; element [0] holds the item
                // index plus one, and the elements after it hold the socket contents.
                if (menuLevel == 1 && runeSlotChoice) {
                    lastInputTime = currentTime;
                    itemCursor = ++itemCursor
                            % Item.items[Hero.activeUnits[partyIndex].gearSlots[listCursor
                            == 1 ? 2 : 4][0] - 1].sockets;
                    needsRedraw = true;
                    return;
                }

                if (menuLevel == 1 && tabPopupOpen) {
                    lastInputTime = currentTime;
                    activeTab++;
                    // An item with no sockets, or an empty slot, gives two tabs; one with sockets
                    // gives three.
                    if (Hero.activeUnits[partyIndex].gearSlots[listCursor
                            == 1 ? 2 : 4][0] > 0) {
                        activeTab %= Item.items[Hero.activeUnits[partyIndex].gearSlots[listCursor
                                == 1 ? 2 : 4][0] - 1].sockets == 0 ? 2 : 3;
                    } else {
                        activeTab %= 2;
                    }

                    needsRedraw = true;
                    return;
                }

                if (menuLevel == 1 && selectedRows[0] < 4) {
                    lastInputTime = currentTime;
                    if (selectedRows[0] == 1) {
                        cacheBuffer = null;
                        System.gc();
                    }

                    // Moves to the next party member and wraps to 0 after the last.
                    partyIndex = ++partyIndex < Hero.activeUnits.length ? partyIndex
                            : (short) 0;
                    scrollCursor(true);
                    needsRedraw = true;
                }
            } else if ((keys & LEFT_PRESSED) != 0 && !equipMode
                    && !runeListOpen) {
                if (menuLevel == 1 && runeSlotChoice) {
                    lastInputTime = currentTime;
                    // Steps back by adding the socket count minus one.
                    itemCursor
                            = (itemCursor
                            += Item.items[Hero.activeUnits[partyIndex].gearSlots[listCursor
                            == 1 ? 2 : 4][0] - 1].sockets - 1)
                            % Item.items[Hero.activeUnits[partyIndex].gearSlots[listCursor == 1 ? 2 : 4][0]
                            - 1].sockets;
                    needsRedraw = true;
                    return;
                }

                if (menuLevel == 1 && tabPopupOpen) {
                    lastInputTime = currentTime;
                    if (Hero.activeUnits[partyIndex].gearSlots[listCursor
                            == 1 ? 2 : 4][0] > 0) {
                        // The same add-count-minus-one step: with three tabs, 0 becomes 2, and
                        // with two it becomes 1.
                        activeTab
                                = (activeTab
                                += Item.items[Hero.activeUnits[partyIndex].gearSlots[listCursor
                                == 1 ? 2 : 4][0] - 1].sockets == 0 ? 1 : 2)
                                % (Item.items[Hero.activeUnits[partyIndex].gearSlots[listCursor
                                        == 1 ? 2 : 4][0] - 1].sockets == 0 ? 2 : 3);
                    } else {
                        // With only two tabs, stepping back is the same as stepping forward.
                        activeTab = ++activeTab % 2;
                    }

                    needsRedraw = true;
                    return;
                }

                if (menuLevel == 1 && selectedRows[0] < 4) {
                    lastInputTime = currentTime;
                    if (selectedRows[0] == 1) {
                        cacheBuffer = null;
                        System.gc();
                    }

                    // Wraps from the first member to the last.
                    partyIndex = partyIndex != 0 ? --partyIndex : (short) (byte) (Hero.activeUnits.length - 1);
                    scrollCursor(true);
                    needsRedraw = true;
                }
            }
        }
    }

    /**
     * Held keys of the title menu and its screens. Sideways keys change the volume, but only on
     * options row 0. Up and down move the row: depth 1 with the save-slot wrap, depth 0 skipping
     * Load while allowSlot1 is false.
     */
    private static void handleTitleMenuHeld(int keys) {
        if (Math.abs(lastInputTime - currentTime) < keyRepeatDelay) {
            return;
        }

        if ((keys & RIGHT_PRESSED) != 0) {
            // Only the Volume row of the options screen takes sideways keys.
            if (selectedRows[0] != 2 || selectedRows[1] != 0) {
                return;
            }

            lastInputTime = currentTime;
            setVolume(volume + 5);
        } else if ((keys & LEFT_PRESSED) != 0) {
            if (selectedRows[0] != 2 || selectedRows[1] != 0) {
                return;
            }

            lastInputTime = currentTime;
            setVolume(volume - 5);
        } else if ((keys & UP_PRESSED) != 0) {
            lastInputTime = currentTime;
            if (menuLevel == 1) {
                if (menuRows == 0) {
                    return;
                }

                selectedRows[menuLevel]--;
                if (selectedRows[menuLevel] == menuRows) {
                    selectedRows[menuLevel] = 0;
                } else if (selectedRows[menuLevel] < 0) {
                    // Going up from row 0 wraps to the auto-save row 2 when it exists, and
                    // otherwise to the last row.
                    selectedRows[menuLevel]
                            = (byte) (hasVdM2Resource() ? 2 : menuRows - 1);
                }
            } else {
                selectedRows[menuLevel]
                        = (byte) ((selectedRows[menuLevel] + menuRows - 1)
                        % menuRows);
                if (!allowSlot1 && selectedRows[menuLevel] == 1) {
                    selectedRows[menuLevel]
                            = (byte) ((selectedRows[menuLevel] + menuRows - 1)
                            % menuRows);
                }
            }
        } else {
            if ((keys & DOWN_PRESSED) == 0) {
                return;
            }

            lastInputTime = currentTime;
            if (menuLevel == 1) {
                if (menuRows == 0) {
                    return;
                }

                selectedRows[menuLevel]++;
                if (selectedRows[menuLevel] == menuRows) {
                    // Passing the last saved row lands on the auto-save row 2 when it exists.
                    selectedRows[menuLevel]
                            = hasVdM2Resource() ? (byte) 2 : (byte) 0;
                } else if (selectedRows[menuLevel] > 2) {
                    selectedRows[menuLevel] = 0;
                }
            } else {
                selectedRows[menuLevel]
                        = (byte) ((selectedRows[menuLevel] + 1) % menuRows);
                if (!allowSlot1 && selectedRows[menuLevel] == 1) {
                    selectedRows[menuLevel]
                            = (byte) ((selectedRows[menuLevel] + 1) % menuRows);
                }
            }
        }

        needsRedraw = true;
    }
}
