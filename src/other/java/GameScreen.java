/*
 * Drives a full-screen MIDP game canvas. It detects the handset family to find the soft-key codes,
 * turns key presses into a shared bit mask in inputFlags, restores the saved music options, and
 * then either shows screenState 64 or starts a background loader. It pauses and resumes a worker
 * thread and mutes or unmutes the music as the canvas is hidden or shown. Nearly all state is static and
 * shared with other game classes, so the canvas behaves as a single instance. The map is drawn
 * into an off-screen 14x16 tile buffer that wraps like a ring: renderMapFull fills it, and
 * renderMapPartial then repaints only the column or row that scrolled in.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Implements Runnable so that resume can start a worker thread on this same canvas.
 */
public final class GameScreen extends GameCanvas implements Runnable  {
	
	private final String label;
	private final int lsKey;
	private final int rsKey;
	private static byte scriptRow = 0;
	private static byte[][] mapData = null;
	private static byte[][] nextMapData = null;
	protected static Vector effects = new Vector();
	protected static Effect2 activeSprite = null;
	protected static Effect2 overlaySprite = null;
	private static Vector cachedItems = new Vector();
	private static int effectCount = 0;
	protected static short screenState = 0;
	protected static byte[] recordData;
	private final Graphics canvasGraphics;
	private static Graphics screenGraphics = null;
	private static int tileCol = 0;
	private static int tileRow = 0;
	private static int scanIndex = 0;
	/**
	 * Indexed [column][row]. The low byte of each entry is a base tile index into tiles, and
	 * the next byte is a 1-based overlay number, where 0 means no overlay.
	 */
	private static short[][] mapTiles = null;
	protected static int[][] cellGrid = null;
	protected static short focusIndex = -1;
	protected static Equipment[] entities;
	private static int tileCount;
	protected static Image tiles;
	/**
	 * Added to an overlay number minus one to give its tile index, so overlay 1 maps to
	 * overlayOffset itself.
	 */
	private static int overlayOffset;
	private static int baseTile;
	private static int overlayTile;
	/**
	 * Both renderers compute the first visible tile as -scrollX >> 4 and -scrollY >> 4 and clamp
	 * the result at 0.
	 */
	protected static int scrollX = 0;
	protected static int scrollY = 0;
	/**
	 * Created once at 224x256 pixels, which is 14 by 16 tiles of 16 pixels each, and reused for
	 * every map.
	 */
	private static Image backgroundImage = null;
	private static int colIndex;
	private static int rowIndex;
	private static int startColIndex;
	private static int endCol;
	private static int endRow;
	private static int startCol;
	private static int startRow;
	private static int drawX;
	private static int drawY;
	private static int drawWidth;
	private static int drawHeight;
	private static int srcX;
	private static int srcY;
	private static int frameIndex;
	private static int nextUnitRow;
	private static int animTimer;
	private static int animDelay;
	/**
	 * Per-tile flag bytes; bit 0 decides whether an overlay is drawn over a base tile.
	 */
	private static byte[] spriteData;
	private static byte collisionBit;
	private static int mapWidth;
	private static int mapHeight;
	/**
	 * Holds the tile value last drawn into each of the 14x16 buffer slots; -1 marks a slot that
	 * must be redrawn.
	 */
	private static int[][] renderCache = null;
	private static byte scrollDirection = 0;
	protected static int resultValue = 0;
	private static GameData player;
	protected static boolean needsRedraw = false;
	private long frameStart;
	private long frameDuration;
	protected static long frameTime = 0L;
	private static int tickCount = 0;
	private static int frameCounter = 0;
	/**
	 * Starts true so that the first resume starts the worker thread.
	 */
	private static boolean threadStopped = true;
	private static boolean running = false;
	private static boolean helpDialogOpen = false;
	private static int lastInputFlags = 0;
	/**
	 * Bit mask of held keys, written by the key handlers and cleared in full while input is
	 * blocked.
	 */
	private static int inputFlags = 0;
	private static byte mapFlags = 0;
	private Enemy selectedEnemy = null;
	private int enemyIndex = 0;
	private GameData targetUnit = null;
	private int seconds = 0;
	private int minutes = 0;
	private int hours = 0;
	private static int centerX = 0;
	private static int centerY = 0;
	private static Equipment activeEquipment = null;
	private static boolean hasPendingMove = false;
	protected static int[] resultItems = null;
	private static Equipment previewEquipment = null;
	/**
	 * The load values are single bits (1, 2, 4, 8), so loadMode can combine and test them with
	 * masks.
	 */
	protected static byte loadMode = 0;
	private static byte normalLoadMode = 1;
	private static byte levelLoadMode = 2;
	private static byte saveLoadMode = 4;
	private static byte fullLoadMode = 8;
	private static byte queuedLoadMode = 0;
	private static final Runnable loaderTask = new LoaderTask();
	private static Player musicPlayer = null;
	private static boolean musicMuted = false;
	private static int currentMusicId = -1;
	private static int requestedMusicId = -1;
	private static int maxVolume = 120;
	/**
	 * Replaced by the options record. If that record cannot be read it becomes 30, and a value of
	 * 0 or less marks music as muted.
	 */
	private static int volume = 60;
	private static byte loopCount = -1;
	protected static Image spriteSheet = null;
	private static DataInputStream dataStream = null;
	private static byte[] streamBuffer = null;
	/**
	 * Proportional plain faces in the small and large sizes; fontHeight is read from the small
	 * font when the class loads.
	 */
	protected static Font font = Font.getFont(64, 0, 8);
	private static Font largeFont = Font.getFont(64, 0, 16);
	protected static int fontHeight = font.getHeight();
	protected static Image iconSheet = null;
	private static Image faceImage = null;
	/**
	 * Seeded with the current time, so each run gets a different sequence.
	 */
	protected static Random random = new Random(System.currentTimeMillis());
	private static int[] randomTable;
	private static boolean firstFrame = true;
	private static int idleTime = 0;
	private static short dragThreshold = 5;
	private static int scrollOffset = 0;
	private static int scrollTarget = 0;
	private static boolean clockDirty = false;
	private static boolean helpEnabled = true;
	private static boolean itemsHelp = true;
	private static boolean spellsHelp = true;
	private static boolean statusHelp = true;
	private static boolean battleHelp = true;
	private static boolean talentsHelp = true;
	private static Image backdropImage = null;
	private static byte[] menuSelection = new byte[3];
	private static byte menuLevel = 0;
	private static byte menuRows = 0;
	private static int listScroll = 0;
	private static int chooserIndex = 0;
	private static Vector optList = new Vector();
	private static int listCursor = 0;
	private static byte transferMode = 0;
	private static boolean recallMode = false;
	private static long[] saveSlots = null;
	private static int saveSlotIndex = 0;
	private static long lastInputTime = 0L;
	private static int creditScroll = 0;
	/**
	 * Text lines for the credits; the empty entries act as blank spacing lines.
	 */
	private static String[] creditLines = {
		"",
			"",
			"",
			"",
			"Sample Studio",
			"Vampires Dawn",
			"Deceit of Heretics",
			"",
			"Version 1.19.5",
			"",
			"",
			"",
			"Programming:",
			"Jan Weber",
			"",
			"Design:",
			"Tom Becker",
			"",
			"Graphic:",
			"Luca Rossi",
			"Paul Hoffmann",
			"Felix Braun",
			"Nightowl",
			"",
			"Music:",
			"Erik Wagner",
			"",
			"Testers:",
			"Max Schulz",
			"Ben Fischer",
			"",
			"More helper:",
			"Anna Wolf",
			"",
			"Homepage:",
			"www.studio.example"
	};
	private static byte[] saveData = null;
	private static short listTop = 0;
	private static short pageRow = 1;
	private static short listOffset = 0;
	private static String[] sectionLabels = {"< Chest >", "< Weapon >"};
	protected static byte fadeState = 0;
	protected static String loadStatus = "";
	private static boolean needsLoad = true;
	private static byte fadeStep = 0;
	private static boolean chooserOpen = false;
	private static boolean equipMode = false;
	private static boolean pickingSocket = false;
	private static boolean runeMode = false;
	private static int playSeconds = 0;
	private static int playMinutes = 0;
	private static int playHours = 0;
	private static StringBuffer timeBuffer = new StringBuffer();
	private static int scrollStart = 0;
	private static int scrollEnd = 0;
	private static boolean inBattle = false;
	private static boolean canAct = true;
	private static Item selectedItem = null;
	private static FrameEntry activeSkill = null;
	private static Item[] itemList = null;
	private static short listRow = 0;
	private static short prevCursor = 0;
	private static int itemCount = 0;
	private static short selectedSlot = 0;
	private static GameData partyMember = null;
	private static int targetX;
	private static int targetY;
	protected static short actionTimer = 0;
	private static byte[] dataBytes = null;
	protected static byte cursorDirection = 0;
	protected static int cursorX = 0;
	protected static int cursorY = 0;
	private static int pathX = 0;
	private static int pathY = 0;
	private static int pathLength = 0;
	protected static Enemy[] actors = null;
	private static Enemy currentActor = null;
	protected static short state = 2;
	private static boolean[][] visited = null;
	private static GameData activeUnit = null;
	private static Vector openNodes = null;
	private static Vector closedNodes = null;
	private static PathNode currentNode = null;
	private static PathNode pathTail = null;
	protected static int stepSize = 1;
	private static byte[][] pendingScript = null;
	private static boolean[][] blockedCells = null;
	private static boolean pathFound = false;
	private static byte[] pathDirections = null;
	private static byte candidateIndex = 0;
	private static StringBuffer[] textLines = null;
	private static short[] lineColors = null;
	private static int dialogHeight = 69;
	private static final String[] charTable = {
		"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
		"N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z",
		"Ä", "Ü", "Ö",
		"a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m",
		"n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z",
		"ä", "ü", "ö", "ß",
		"0", "1", "2", "3", "4", "5", "6", "7", "8", "9",
		",", ".", "!", "?", ":", "\"", "(", ")", "-", "+", "/", "%", "`", "´", "'"
	};
	private static int charIndex = 0;
	private static final int[] palette = {16777215, 15378140, 16368709, 12238050, 8243312, 9758563, 0};
	private static int textPos = 0;
	private static int drawPos = 0;
	private static int lineX = 0;
	private static int lineY = 0;
	private static int lineCur = 0;
	private static int lastText = 0;
	private static byte[] textData = null;
	private static boolean typing = false;
	private static boolean waitingInput = false;
	private static short portraitId = 0;
	private static int textIndex = 0;
	private static boolean scriptEnded = false;
	private static short scriptPos = 0;
	private static int scriptTimer;
	
	GameScreen() {
		// Passing false keeps key events flowing to keyPressed and keyReleased instead of
		// suppressing them.
		super(false);
		setFullScreenMode(true);
		canvasGraphics = getGraphics();
		canvasGraphics.setFont(font);
		// label must be set before the two soft-key lookups, because both branch on it.
		label = detectPlatform();
		lsKey = leftSoftKey();
		rsKey = rightSoftKey();
	}
	
	// Guesses the handset maker from system properties, vendor classes and key names
	private String detectPlatform() {
		String s;
		
		// getProperty returns null when the property is undefined; the resulting exception is
		// caught, and detection moves on to the class probes.
		try {
			s = System.getProperty("microedition.platform");
			
			if(s.indexOf("Nokia") != -1) {
				return "nokia";
			} else {
				if(s.indexOf("SonyEricsson") != -1) {
					return "SE";
				} 
			}
		} catch(Throwable t) {
			
		}
		
		// Each probe loads a vendor class, and a missing class throws and is ignored. The first
		// class found decides the result, so the order of the probes sets their priority.
		try {
			Class.forName("com.samsung.util.Vibration");
			return "samsung";
		} catch (Throwable t) {

		}
		
		
		try {
			Class.forName("com.motorola.multimedia.Vibrator");
			return "motorola";
		} catch (Throwable t) {

		}
		
		try {
			Class.forName("com.motorola.graphics.j3d.Effect3D");
			return "motorola";
		} catch (Throwable t) {

		}
		
		try {
			Class.forName("com.motorola.multimedia.Lighting");
			return "motorola";
		} catch (Throwable t) {

		}
		
		try {
			Class.forName("com.motorola.multimedia.FunLight");
			return "motorola";
		} catch (Throwable t) {

		}
		
		// the next key code is only tried when the previous one is not known
		try
		{
			// A known key whose name lacks SOFT does not fall through to the other codes;
			// detection simply moves on to the Siemens probe.
			if(getKeyName(-21).toUpperCase().indexOf("SOFT") > -1)
				return "motorola";
		}
		catch(Throwable t)
		{
			try
			{
				if(getKeyName(21).toUpperCase().indexOf("SOFT") > -1)
					return "motorola";
			}
			catch(Throwable t2)
			{
				try
				{
					if(getKeyName(-20).toUpperCase().indexOf("SOFT") > -1)
						return "motorola";
				}
				catch(Throwable t3){}
			}
		}
		
		try {
			Class.forName("com.siemens.mp.io.File");
			return "siemens";
		} catch (Throwable t) {

		}
		
		try {
			Class.forName("mmpp.media.MediaPlayer");
			return "LG";
		} catch (Throwable t) {

		}
		
		try {
			Class.forName("mmpp.phone.Phone");
			return "LG";
		} catch (Throwable t) {

		}
		
		try {
			Class.forName("mmpp.lang.MathFP");
			return "LG";
		} catch (Throwable t) {

		}
		
		try {
			Class.forName("mmpp.media.BackLight");
			return "LG";
		} catch (Throwable t) {

		}

		// NA makes both soft-key lookups scan key codes instead of using fixed ones.
		return "NA";
	}
	
	/**
	 * Motorola picks among -21, 21 and -20, preferring a name containing SOFT and 1 over one
	 * containing SOFT and LEFT. Nokia, Samsung and SE return -6 directly, and Siemens accepts -1
	 * only if its name matches. Any case that finds nothing, or any exception, ends in -6.
	 */
	private int leftSoftKey() {
		int lsKeyCode = 0;
		
		try
		{
			if(label.equals("motorola"))
			{
				String keyName0 = "";
				String keyName1 = "";
				String keyName2 = "";
				
				// Each name is read separately, so an invalid code leaves its name empty without
				// stopping the other two.
				try
				{
					keyName0 = getKeyName(-21).toUpperCase();
				}
				catch(IllegalArgumentException iae){}
				
				try
				{
					keyName1 = getKeyName(21).toUpperCase();
				}
				catch(IllegalArgumentException iae){}
				
				try
				{
					keyName2 = getKeyName(-20).toUpperCase();
				}
				catch(IllegalArgumentException iae){}
				
				if(keyName0.indexOf("SOFT") >= 0 && keyName0.indexOf("1") >= 0)
					lsKeyCode = -21;
				else
				if(keyName1.indexOf("SOFT") >= 0 && keyName1.indexOf("1") >= 0)
					lsKeyCode = 21;
				else
				if(keyName2.indexOf("SOFT") >= 0 && keyName2.indexOf("1") >= 0)
					lsKeyCode = -20;
				else
				if(keyName0.indexOf("SOFT") >= 0 && keyName0.indexOf("LEFT") >= 0)
					lsKeyCode = -21;
				else
				if(keyName1.indexOf("SOFT") >= 0 && keyName1.indexOf("LEFT") >= 0)
					lsKeyCode = 21;
				else
				if(keyName2.indexOf("SOFT") >= 0 && keyName2.indexOf("LEFT") >= 0)
					lsKeyCode = -20;
			}
			else
			if(label.equals("nokia"))
			{
				return -6;
			}
			else
			if(label.equals("samsung"))
			{
				return -6;
			}
			else
			if(label.equals("siemens"))
			{
				String keyName = getKeyName(-1).toUpperCase();
				
				if(keyName.indexOf("SOFT") >= 0)
				{
					if(keyName.indexOf("1") >= 0)
						return -1;
					else
					if(keyName.indexOf("LEFT") >= 0)
						return -1;
				}
			}
			else
			if(label.equals("SE"))
			{
				return -6;
			}
			else
			if(label.equals("NA"))
			{
				// Scans -125 to 125 and takes the first name containing SOFT together with 1 or
				// LEFT. An exception from getKeyName at any code in that range ends the whole scan
				// through the outer catch, which returns -6.
				int i = -125;
				
				for(;i <= 125; i++)
				{
					// Zero is skipped by stepping to 1 within the same pass.
					if(i == 0)
						i ++;
					
					String keyName = getKeyName(i).toUpperCase();
									
					if(keyName.indexOf("SOFT") >= 0)
						if(keyName.indexOf("1") >= 0)
						{
							lsKeyCode = i;
							break;
						}
						else
						if(keyName.indexOf("LEFT") >= 0)
						{
							lsKeyCode = i;
							break;
						}
				}
			}
			
			// 0 means no branch found a code, including a Siemens name that did not match, so the
			// default -6 is returned.
			if(lsKeyCode != 0)
				return lsKeyCode;
			else
				return -6;
		}
		catch(Throwable t)
		{
			return -6;
		}
	}
	
	/**
	 * Mirrors leftSoftKey for the right key, matching 2, 4 or RIGHT in the key names. The Motorola
	 * candidates are 21, -22 and 22, and Siemens checks -4. Like leftSoftKey, it returns its default
	 * -7 when no branch finds a code or when a call throws.
	 */
	private int rightSoftKey() {
		int rsKeyCode = 0;
		
		try
		{
			if(label.equals("motorola"))
			{
				String keyName0 = "";
				String keyName1 = "";
				String keyName2 = "";
				
				try
				{
					keyName0 = getKeyName(21).toUpperCase();
				}
				catch(IllegalArgumentException iae){}
				
				try
				{
					keyName1 = getKeyName(-22).toUpperCase();
				}
				catch(IllegalArgumentException iae){}
				
				try
				{
					keyName2 = getKeyName(22).toUpperCase();
				}
				catch(IllegalArgumentException iae){}
				
				if(keyName1.indexOf("SOFT") >= 0 && keyName1.indexOf("2") >= 0)
					rsKeyCode = -22;
				else
				if(keyName0.indexOf("SOFT") >= 0 && keyName0.indexOf("2") >= 0)
					rsKeyCode = 21;
				else
				if(keyName2.indexOf("SOFT") >= 0 && keyName2.indexOf("2") >= 0)
					rsKeyCode = 22;
				else
				if(keyName1.indexOf("SOFT") >= 0 && keyName1.indexOf("RIGHT") >= 0)
					rsKeyCode = -22;
				else
				if(keyName0.indexOf("SOFT") >= 0 && keyName0.indexOf("RIGHT") >= 0)
					rsKeyCode = 21;
				else		
				if(keyName2.indexOf("SOFT") >= 0 && keyName2.indexOf("RIGHT") >= 0)
					rsKeyCode = 22;
			}
			else
			if(label.equals("nokia"))
			{
				return -7;
			}
			else
			if(label.equals("samsung"))
			{
				return -7;
			}
			else
			if(label.equals("siemens"))
			{
				String keyName = getKeyName(-4).toUpperCase();
				
				if(keyName.indexOf("SOFT") >= 0)
				{
					if(keyName.indexOf("4") >= 0)
						return -4;
					else
					if(keyName.indexOf("RIGHT") >= 0)
						return -4;
				}
			}
			else
			if(label.equals("SE"))
			{
				return -7;
			}
			else
			if(label.equals("NA"))
			{
				int i = -125;
				
				for(;i <= 125; i++)
				{
					if(i == 0)
						i ++;
					
					String keyName = getKeyName(i).toUpperCase();
					
					if(keyName.indexOf("SOFT") >= 0)
						if(keyName.indexOf("2") >= 0)
						{
							rsKeyCode = i;
							break;
						}
						else
						if(keyName.indexOf("4") >= 0)
						{
							rsKeyCode = i;
							break;
						}
						else
						if(keyName.indexOf("RIGHT") >= 0)
						{
							rsKeyCode = i;
							break;
						}
				}
			}
			
			// 0 means no branch found a code, including a Siemens name that did not match, so the
			// default -7 is returned.
			return rsKeyCode != 0 ? rsKeyCode : -7;
		}
		catch(Throwable t)
		{
			return -7;
		}
	}
	
	/**
	 * Loads the system and transition images, the backdrop image and the music options, then either
	 * enters screenState 64 or starts loading.
	 */
	public final void initialize() {
		try {
			iconSheet = null;
			spriteSheet = null;
			// Old references are dropped and a collection is requested before the new images are
			// created. An IOException is swallowed, so a failed image is left null.
			System.gc();
			iconSheet = Image.createImage("/sys.png");
			spriteSheet = Image.createImage("/trans.png");
		} catch(IOException ioe) {
		} finally {
			System.gc();
		}
				
		loadBackdropImage();
		
		// options record: help flag, then volume
		try {
			byte[] data = readRecord("VDOPTIONS", 0);
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream in = new DataInputStream(bais);
			// Reads a boolean and then a short. If reading the short fails, the inner catch keeps
			// the boolean already read and leaves volume at its previous value, for example the
			// initial 60. A failure in readRecord or the stream setup goes to the outer catch and
			// its defaults.
			try {
				helpEnabled = in.readBoolean();
				volume = in.readShort();
				// Any volume of zero or below counts as muted.
				musicMuted = volume<=0;
				in.close();
				bais.close();
			} catch(IOException e) {
			} finally {
				in.close();
				bais.close();
			}
		} catch(Exception e){
			helpEnabled = true;
			volume = 30;
			musicMuted = false; 
		}
		// A positive volume, including the default 30, sets menuSelection[0] to 1 and screenState to
		// 64 and returns without starting the loader. Only a volume of 0 or less goes straight to
		// startLoader. For example, a record holding true and 45 leads to screenState 64.
		if(volume>0){
			menuSelection[0] = 1;
			screenState = 64;
			needsRedraw = true;
			return;
		}
		startLoader();
	}
	
	/**
	 * Resets the load state before the thread starts, so the loader sees screenState 8 and
	 * normalLoadMode. Every call starts a new thread running the same shared loaderTask.
	 */
	private static void startLoader() {
		needsLoad = true;
		fadeState = 0;
		screenState = 8;
		loadMode = normalLoadMode;
		new Thread(loaderTask).start();
	}
	
	/**
	 * Drops the map arrays and the equipment so that gc can reclaim them. mapTiles and spriteData
	 * stay null afterwards, so neither renderer may run until a map is loaded again.
	 */
	protected static void releaseMapData() {
		cellGrid = null;
		Equipment.clear();		
		mapTiles = null;
		spriteData = null;
		System.gc();
	}
	
	/**
	 * The canvas calls this when it is hidden, and showNotify below when it is shown again.
	 */
	public final void hideNotify() {
		pause();
	}
	
	public final void showNotify() {
		resume();
	}
	
	/**
	 * Synchronized with pause so the two sets of flags change together. It restores the saved mute
	 * setting, and it clears threadStopped before starting the thread, so repeated resumes start
	 * only one thread until threadStopped is set true again.
	 */
	public final synchronized void resume() {
		if(musicPlayer != null) {
			((VolumeControl) musicPlayer.getControl("VolumeControl")).setMute(musicMuted);
		}
		if(threadStopped) {
			Thread thread = new Thread(this);
			threadStopped = false;
			running = true;
			thread.start();
		}
		needsRedraw = true;
	}
	
	/**
	 * Clears running and mutes the player without stopping it. It never sets threadStopped, so a
	 * following resume starts no new thread unless threadStopped has been set since.
	 */
	public final synchronized void pause() {
		running = false;
		if(musicPlayer != null) {
			((VolumeControl) musicPlayer.getControl("VolumeControl")).setMute(true);
		}
	}
	
	// input bits: 1 up, 2 down, 4 left, 8 right, 16 fire, 32 menu, 64 key 9
	protected final void keyReleased(int keyCode) {
		// While input is blocked, a release clears every bit, so no key stays held once the block
		// ends.
		if(VD.inputBlocked) {
			inputFlags = 0;
			return;
		}
		
		// Game actions are checked first. A key mapped to a direction or to fire returns here and
		// never reaches the soft-key checks below.
		switch(getGameAction(keyCode)) {
		case UP:
			inputFlags &= ~1;
			return;
		case LEFT:
			inputFlags &= ~4;
			return;
		case RIGHT:
			inputFlags &= ~8;
			return;
		case DOWN:
			inputFlags &= ~2;
			return;
		case FIRE:
			inputFlags &= ~16;
			return;
		default:
			break;
		}
		// The right soft key doubles as fire (16). Key code 55, which is KEY_NUM7, and the left
		// soft key both drive the menu bit 32.
		if(keyCode == rsKey)
			inputFlags &= ~16;
		else if(keyCode == 55 || keyCode == lsKey)
			inputFlags &= ~32;
		else if(keyCode == 57)
			inputFlags &= ~64;
	}
	
	protected final void keyPressed(int keyCode) {
		// Presses during a block are ignored but leave existing bits set, unlike keyReleased,
		// which clears them all.
		if(VD.inputBlocked)
			return;
		
		switch(getGameAction(keyCode)) {
		case UP:
			inputFlags |= 1;
			return;
		case LEFT:
			inputFlags |= 4;
			return;
		case RIGHT:
			inputFlags |= 8;
			return;
		case DOWN:
			inputFlags |= 2;
			return;
		case FIRE:
			inputFlags |= 16;
			return;
		default:
			break;
		}
		
		if(keyCode == rsKey)
			inputFlags |= 16;
		else if(keyCode == 55 || keyCode == lsKey)
			inputFlags |= 32;
		else if(keyCode == 57)
			inputFlags |= 64;
	}
	
	// Redraws every visible tile into the wrapping 14x16 tile buffer
	protected static void renderMapFull() {
		int i, j, firstCol, firstRow, lastCol, lastRow, cacheColBase, tile, overlay;
		// Cleared while the buffer is being rebuilt and set again once every visible tile has been
		// drawn.
		needsRedraw = false;
		if(backgroundImage == null) backgroundImage = Image.createImage(224, 256);
		screenGraphics = backgroundImage.getGraphics();
		
		// Setting every slot to -1 forces renderMapPartial to redraw any slot this pass does not
		// fill, such as slots lying beyond the map edge.
		if(renderCache == null) renderCache = new int[14][16];
		for(i = 0; i < 14; i++)
			for(j = 0; j < 16; j++)
				renderCache[i][j] = -1;
		
		// Recentres the view before the visible range is computed, on the player's fields in one
		// case and on cursorX, cursorY - 16 in the other; which one depends on hasPendingMove,
		// mapData and the state mask.
		if(!hasPendingMove && (mapData != null || (state & 0x5d8e) == 0)) {
			centerView(player.mapData, player.startCell);
		} else
		{
			centerView(cursorX, cursorY - 16);
		}
		
		// Example: scrollX -200 gives 200 >> 4 = 12, so drawing starts at map column 12.
		firstCol = -scrollX >> 4;
		firstRow = -scrollY >> 4;
		firstCol = firstCol < 0 ? 0 : firstCol;
		firstRow = firstRow < 0 ? 0 : firstRow;
		rowIndex = firstRow % 16;
		lastCol = firstCol + 14;
		lastRow = firstRow + 16;
		// The modulo maps a map column to a buffer slot, so the ring reuses slots as the view
		// moves. Column 17 goes to slot 3, and stepping past slot 13 wraps back to 0.
		cacheColBase = firstCol % 14;
		// Clamped so that small maps never read past mapWidth or mapHeight.
		lastRow = lastRow < mapHeight ? lastRow : mapHeight;
		lastCol = lastCol < mapWidth ? lastCol : mapWidth;
		for(i = firstRow; i < lastRow; i++)
		{
			colIndex = cacheColBase;
			for(j = firstCol; j < lastCol; j++) {
				// tiles holds 8 tiles per row. Tile 19 is therefore taken from x = (19 & 7) *
				// 16 = 48 and y = (19 >> 3) * 16 = 32.
				tile = mapTiles[j][i] & 0xff;
				overlay = mapTiles[j][i] >> 8 & 0xff;
				renderCache[colIndex][rowIndex] = mapTiles[j][i];
				
				drawRegion(screenGraphics, tiles, ((tile & 7) << 4), tile >> 3 << 4, 16, 16, colIndex << 4, rowIndex << 4, Graphics.LEFT | Graphics.TOP);
				
				// Example: overlay byte 3 with overlayOffset 40 gives tile 42. The overlay is
				// drawn when its own bit 0 is set, or when the base tile's bit 0 is clear.
				if(overlay > 0) {
					overlay = overlay + overlayOffset - 1;
					if((spriteData[overlay] & 1) == 1
							|| (spriteData[tile] & 1) != 1)
						drawRegion(screenGraphics, tiles, ((overlay & 7) << 4), overlay >> 3 << 4, 16, 16, colIndex << 4, rowIndex << 4, Graphics.LEFT | Graphics.TOP);
				}

				if(++colIndex == 14) colIndex = 0;
			}
			if(++rowIndex == 16) rowIndex = 0;
		}
		needsRedraw = true;
	}
	
	// Redraws only the tile column or row that has scrolled into view
	protected static void renderMapPartial() {
		// Centres the view like renderMapFull but with mask 0x5402. It also takes mapFlags, from
		// the player's flagBits or from cursorDirection, which decides which edge gets repainted.
		if(!hasPendingMove && (mapData != null || (state & 0x5402) == 0)) {
			centerView(player.mapData, player.startCell);
			mapFlags = player.flagBits;
		} else {
			centerView(cursorX, cursorY - 16);
			mapFlags = cursorDirection;
		}
		
		// Bits 1 or 4 select one full-height column: the last visible column (first + 13) when bit
		// 1 is set, otherwise the first. Example: scrollX -160 with bit 1 set gives column 10 + 13
		// = 23, which is slot 9.
		if((mapFlags & 5) != 0) {
			startRow = -scrollY >> 4;

			if((mapFlags & 1) != 0)
				startCol = (-scrollX >> 4) + 14 - 1;
			else startCol = -scrollX >> 4;
			
			startCol = startCol < 0 ? 0 : startCol;
			startRow = startRow < 0 ? 0 : startRow;
			startColIndex = startCol % 14;
			rowIndex = startRow % 16;
			endCol = startCol + 1;
			endRow = startRow + 16;
		} else {
			// Otherwise one full-width row is repainted. With bit 2 it is 14 or 15 rows below the
			// first visible row; without it, it is the row above, clamped to 0. Example: scrollY
			// -64, bit 2 set, canAct false and state bit 0x1000 set give 4 + 15 = 19, which is
			// slot 3.
			startCol = -scrollX >> 4;
			if((mapFlags & 2) != 0)
				startRow = (-scrollY >> 4) + 16 - (!canAct && (state & 0x1000) != 0 ? 1 : 2);
			else startRow = (-scrollY >> 4) - 1;

			startCol = startCol < 0 ? 0 : startCol;
			startRow = startRow < 0 ? 0 : startRow;
			startColIndex = startCol % 14;
			rowIndex = startRow % 16;
			endCol = startCol + 14;
			endRow = startRow + 1;
		}

		// Clamped to the map so that edge rows and columns beyond it are skipped.
		endRow = endRow > mapHeight ? mapHeight : endRow;
		endCol = endCol > mapWidth ? mapWidth : endCol;
		tileRow = startRow;
		while(tileRow < endRow) {
			colIndex = startColIndex;
			tileCol = startCol;
			while(tileCol < endCol) {
				// Only slots whose cached value differs are drawn, so repeating a call on an
				// unchanged edge draws nothing. This reads renderCache and screenGraphics, so
				// renderMapFull must have run first.
				if(renderCache[colIndex][rowIndex] != mapTiles[tileCol][tileRow]) {
					renderCache[colIndex][rowIndex] = mapTiles[tileCol][tileRow];
					baseTile = mapTiles[tileCol][tileRow] & 0xff;
					overlayTile = mapTiles[tileCol][tileRow] >> 8 & 0xff;
					drawRegion(screenGraphics, tiles, ((baseTile & 7) << 4), baseTile >> 3 << 4, 16, 16, colIndex << 4, rowIndex << 4, Graphics.LEFT | Graphics.TOP);
					
					if(overlayTile > 0) {
						overlayTile = overlayTile + overlayOffset - 1;
						if((spriteData[overlayTile] & 1) == 1
								|| (spriteData[baseTile] & 1) != 1)
							drawRegion(screenGraphics, tiles, ((overlayTile & 7) << 4), overlayTile >> 3 << 4, 16, 16, colIndex << 4, rowIndex << 4, Graphics.LEFT | Graphics.TOP);
					}
				}
				if(++colIndex == 14) colIndex = 0;
				tileCol++;
			}
			
			if(++rowIndex == 16) rowIndex = 0;
			tileRow++;
		}
		
		needsRedraw = true;
	}
}
