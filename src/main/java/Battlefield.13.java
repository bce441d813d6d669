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
import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The game canvas. Draws the battle menu and the dialog window, and keeps
 * the state of the units on the map.
 */
public class Battlefield extends GameCanvas implements Runnable {

    /**
     * Holds the array given to setMapCells, which returns this same reference.
     */
    private static byte [][]  dialogTexts = null;
    
    /**
     * getMapAttributes returns this array as it stands.
     */
    private static byte [][]  hintTexts = null;

    public static Vector      effects = new Vector();
    public static Vector      eventQueue = new Vector();

    private static Graphics   currentGraphics = null;
    private static int        animFrame3 = 0;

    public static int [][]    gridCells = null;
    public static Resources[] mapObjects;
    public static Image       backgroundImage;

    private static int        cameraHeight;

    public static int         mapWidth;
    public static int         mapHeight;

    /** A reference to the current playable unit. */
    public static Unit2    player;

    /** The update flag. */
    public static boolean     needsRedraw = false;
    private long              lastTickTime;

    private static int        cycleIndex = 0;

    private int               anchorY = 0;
    private int               monsterIndex = 0;

    private static boolean    paused2 = false;
    private static byte actionMode = 2;
    private static byte menuMode = 4;
    /**
     * Returned unchanged by getMode.
     */
    private static byte subState = 0;

    public static boolean fullRedraw = false;

    private static byte [] dataBuffer = null;

    /** Index of the highlighted menu entry. */
    private static short      selectedIndex = 0;
    /** Index of the first visible menu entry. */
    private static int        scrollIndex = 0;
    /** Font for the menu and dialog text. */
    public static Font     menuFont = Font.getFont(Font.FACE_PROPORTIONAL,
                                                          Font.STYLE_PLAIN,
                                                          Font.SIZE_SMALL);
    /** Font height. */
    public static int      fontHeight = menuFont.getHeight();
    /** Icon sheet image. */
    public static Image    iconSheet = null;
    /** Portrait sheet image. */
    public static Image    faceImage = null;
    private static short      menuEntries = 0;
    /**
     * Three button slots. setActiveUnit clears slot 0 whenever a new unit takes control.
     */
    public static final byte[] buttonStates = new byte[3];


    private static byte       cursorDirection = 0;
    private static byte       cursorStep = 0;

    private static boolean    equipMode = false;
    private static boolean    isPrimary = false;

    /**
     * Static loop counter shared by both loops of selectNearestUnit and by its recursive call.
     * Each loop sets it back to zero before using it.
     */
    private static int        loopIndex2 = 0;

    /**
     * Turn phase flag for selectNearestUnit. While it is false, the next call sets up a turn and
     * sets it to true. While it is true, the next call ends the turn. resetUnits sets it back to
     * false.
     */
    private static boolean    dirty = true;

    /**
     * drawMenu reads the low 7 bits of getCurrent().value from this. The highlighted-row digits
     * dereference it without a null check, while the second stat bar falls back to 0 when it is
     * null.
     */
    private static Formation currentMap = null;

    /**
     * resetUnits stores the previous player here before activeUnits[0] takes over.
     */
    private static Unit2 playerHero = null;
    /**
     * The leader's position rounded down to a multiple of 16 pixels. resetUnits places every party
     * unit here before each unit walks its route out.
     */
    private static int originX, originY;
    /** The order of the units, sorted by position. */
    public static byte []     actorOrder = null;

    /** The cursor X coordinate, in pixels. */
    public static int         playerX = 0;
    /** The cursor Y coordinate, in pixels. */
    public static int         playerY = 0;

    /**
     * Kept sorted by sortCreaturesByY. findNearbyTargets and cycleCandidate store and read indices
     * into this sorted order.
     */
    public static Unit []   monsters = null;
    /** The currently selected monster. */
    private static Unit  activeMonster = null;

    /** Flags of areas to be invalidated. */
    public static short       dirtyFlags = 0x02;
    /** The currently selected unit. */
    private static Unit2    activeSprite = null;

    /** An array of the cells from within the movement range. */
    private static boolean [][] moveRange = null;
    /** Indices of the units that can currently be picked. */
    private static byte []      candidateIndices = null;
    /** The index of candidateIndices currently viewed. */
    private static byte         candidateCursor = 0;

    /** The text lines of the dialog window. */
    private static StringBuffer []   textLines = null;
    /** The colour of each text line. */
    private static short []    lineColors = null;
    /** The height of the dialog text area in pixels. */
    private static int        textAreaHeight = 42;
    /** The number of dialog pages shown so far. */
    private static int        dialogIndex = 0;

    /**
     * Text colours for the dialog lines. A lineColors value c from 1 to 7 selects palette[c - 1],
     * and 0 keeps the colour of the line before. With dialogColor 7 the text is black, and
     * drawDialogPanel pairs it with a light flat fill.
     */
    private static final int [] palette = {        0x00ffffff, // WHITE
                                                   0x00eaa6dc,
                                                   0x00f9c445,
                                                   0x00babce2,
                                                   0x007dc870,
                                                   0x0094e763,
                                                   0x00000000  // BLACK
    };

    /**
     * One past the last byte of dialogData scanned ahead by advanceText. textPos never passes it.
     * While textPos is less than textEnd, scanned glyphs are still waiting to be revealed.
     */
    private static int        textEnd = 0;
    /**
     * Index in dialogData of the next byte to reveal. It starts at 2, just past the two header
     * bytes.
     */
    private static int        textPos = 0;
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
    /** The loaded text data. */
    private static byte []    dialogData = null;

    /**
     * Set when a word wraps past the last visible line. advanceDialog then clears the box and
     * carries on with the same text, without reading a new page header.
     */
    private static boolean    pageBreak = false;

    /** Whether the dialog text is still being written out. */
    public static boolean     dialogActive = false;

    /**
     * Two-byte big-endian header read at the start of each page. drawDialogPanel passes it to
     * drawPortrait as the portrait style.
     */
    private static short    dialogHeader = 0;


    private static  int lineIndex = 0;
    /**
     * Set by advanceDialog when input arrives while text is still being revealed. drawTextLines
     * then keeps calling advanceText until the page is fully shown.
     */
    private static  boolean   dialogDone = false;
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
    private static final void drawMenu(Graphics graphics) {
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
                    drawRegion(graphics, iconSheet, 0 + 7 * ((currentMap.getCurrent().value & 0x7f) / 10 % 10), 104, 7, 11, 0, 110, 48, Graphics.LEFT | Graphics.TOP);
                    drawRegion(graphics, iconSheet, 0 + 7 * ((currentMap.getCurrent().value & 0x7f) % 10), 104, 7, 11, 0, 117, 48, Graphics.LEFT | Graphics.TOP);

                    graphics.setColor(0xf7ce10);
                }

                // Each skill entry is packed: bits 8 to 15 index Formation.entries, bits 4 to 7
                // plus one form one argument, and bits 0 to 3 form another. For 0x0123 this gives
                // entry 1 with arguments 3 and 3. The y offset centres the text in a 16-pixel row,
                // so a 12-pixel font is shifted down (16 - 12) >> 1 = 2 pixels.
                Formation.entries[(player.learnedSkills[menuIndex] >> 8) & 0xff].drawStatBar(graphics, 4, menuY + (fontHeight < 16 ? 16 - fontHeight >> 1 : fontHeight - 16 >> 1), ((player.learnedSkills[menuIndex] >> 4) & 0xf) + 1, player.learnedSkills[menuIndex] & 0xf, 0, 120);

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
        drawStatBar(graphics, 66, 128 - menuBottom - 16, true, player.energy, true, player.isElite, true, currentMap != null ? (currentMap.getCurrent().value & 0x7f) : 0, 62);
    }

    /**
     * Gives control to the unit: it becomes both player and activeSprite, and the cursor moves
     * onto it. The reachable grid is rebuilt as a square with sides of 2 * speed + 1 tiles,
     * centred on the unit's starting tile. For speed 3 this is a 7x7 grid whose corner lies 3
     * tiles left of and above that tile.
     */
    private static void setActiveUnit(Unit2 unit) {
        player = activeSprite = unit;
        playerX = unit.posX;
        // Cursor Y is always the unit's posY plus 16 throughout this class, and other methods
        // subtract the 16 again when they convert back.
        playerY = unit.posY + 16;
        buttonStates[0] = 0;
        moveRange = null;
        moveRange = new boolean[(player.speed << 1) + 1][(player.speed << 1) + 1];
        markReachable(player.prevX >> 4, player.prevY + 16 >> 4, (player.prevX >> 4) - player.speed, (player.prevY + 16 >> 4) - player.speed);
    }

    /**
     * Collects, in the same units as the coordinates, every candidate whose Manhattan distance
     * from (_x, _y) is at most _range. When active is true it scans living monsters by tileX and
     * tileY. Otherwise it scans party units in actorOrder order at (posX, posY + 16), keeps only
     * those the item allows for their side, and keeps only living units when bits is true and only
     * dead ones when it is false. For example, a unit 16 pixels to the right counts when _range is
     * 16 or more.
     */
    private static void findNearbyTargets(int _range, int _x, int _y, boolean active, boolean bits, Item item) {
        byte [] nearbyUnits;
        int resultCount = 0;

        // Sized for the case where every unit matches, then copied down to the real count.
        nearbyUnits = new byte[active ? monsters.length : actorOrder.length];

        for (int index = 0; index < nearbyUnits.length; index++) {
            if ((active && monsters[index].isDead) || Math.abs((active ? monsters[index].tileX : Unit2.activeUnits[actorOrder[index]].posX) - _x) + Math.abs((active ? monsters[index].tileY : Unit2.activeUnits[actorOrder[index]].posY + 16) - _y) > _range || (!active && ((item != null && !item.isAllowedFor(Unit2.activeUnits[actorOrder[index]].side)) || (bits && Unit2.activeUnits[actorOrder[index]].isDead) || (!bits && !Unit2.activeUnits[actorOrder[index]].isDead)))) {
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
                activeSprite = null;
                playerX = activeMonster.tileX;
                playerY = activeMonster.tileY;
            } else {
                activeSprite = Unit2.activeUnits[actorOrder[candidateIndices[candidateCursor]]];
                activeMonster = null;
                playerX = activeSprite.posX;
                playerY = activeSprite.posY + 16;
            }

            redrawMap();
            // Passes playerY - 16 so the facing uses the unit's own coordinate rather than the
            // cursor offset.
            turnToward(playerX, playerY - 16);
        }
    }

    /**
     * When dirty is false, starts a turn: each unit gets its turn effects applied and its position
     * saved into prevX and prevY. Units that are dead or have their primary set bonus are marked
     * highlighted and are not selected. The cursor then jumps to the unhighlighted unit nearest to
     * it by Manhattan distance. When dirty is true, ends the turn for the monsters and, if
     * advanceTurn returns false, sets up the next stage.
     */
    private static void selectNearestUnit() {
        if (!dirty) {
            dirty = true;
            dirtyFlags = 0x02;
            int shortest = -1;
            int temp;
            int active = 0;

            for (loopIndex2 = 0; loopIndex2 < Unit2.activeUnits.length; loopIndex2++) {
                activeSprite = Unit2.activeUnits[loopIndex2];
                activeSprite.applyTurnEffects();
                activeSprite.highlighted = activeSprite.isDead || activeSprite.hasPrimarySetBonus();
                activeSprite.prevX = activeSprite.posX;
                activeSprite.prevY = activeSprite.posY;            

                if (!activeSprite.highlighted) {
                    // The first eligible unit sets the first shortest distance. Because the
                    // comparison below is strict, a tie keeps the lower index.
                    if (shortest < 0) {
                        shortest = Math.abs(playerX - activeSprite.prevX) + Math.abs(playerY - (activeSprite.prevY + 16));
                        active = loopIndex2;
                    } else {
                        temp = Math.abs(playerX - activeSprite.prevX) + Math.abs(playerY - (activeSprite.prevY + 16));

                        if (shortest > temp) {
                            shortest = temp;
                            active = loopIndex2;
                        }
                    }
                }
            }

            // active stays at 0 when no unit was eligible, so unit 0 may still be highlighted
            // here.
            activeSprite = Unit2.activeUnits[active];

            if (!activeSprite.highlighted) {
                playerX = activeSprite.posX;
                playerY = activeSprite.posY + 16;
                redrawMap();
            } else {
                // This is reached only when every unit was highlighted, so the loop finds nothing.
                // The recursive call then runs with dirty already true and takes the end-of-turn
                // branch.
                for (loopIndex2 = 0; loopIndex2 < Unit2.activeUnits.length; loopIndex2++) {
                    activeSprite = Unit2.activeUnits[loopIndex2];

                    if (!activeSprite.highlighted) {
                        playerX = activeSprite.posX;
                        playerY = activeSprite.posY + 16;
                        redrawMap();

                        return;
                    }
                }

                selectNearestUnit();
            }
        } else {
            // End of turn: nothing is selected, and every monster has inRange cleared and endTurn
            // called.
            activeSprite = null;

            for (loopIndex2 = 0; loopIndex2 < monsters.length; loopIndex2++) {           
                monsters[loopIndex2].inRange = false;
                monsters[loopIndex2].endTurn();
            }

            // When advanceTurn returns false, dirty is set back to false before findNextStage, so
            // the next call starts a fresh turn.
            if (!advanceTurn()) {
                dirtyFlags = 0x02;
                dirty = false;

                findNextStage();
            }
        }
    }

    /**
     * Regroups the party around the leader. Unit 0 takes the leader's facing and becomes player.
     * All units are put on the leader's tile, then fillUnitSlots gives each one a target and a
     * route. Both draw orders are then re-sorted and the skills copied. Unit2.activeUnits must be
     * non-empty and player must already be set.
     */
    public static void resetUnits() {
        activeSprite = Unit2.activeUnits[0];
        playerHero = player;
        // Shifting right then left by 4 clears the low four bits, which rounds down to the tile
        // edge: 37 becomes 32.
        originX = player.posX >> 4 << 4;
        originY = player.posY >> 4 << 4;

        activeSprite.setDirection(player.directionMask);
        player = activeSprite;
        actorOrder = null;
        actorOrder = new byte[Unit2.activeUnits.length];

        // Every unit must stand on the origin before placement, because each route found below
        // starts from the leader's tile.
        for (int index = Unit2.activeUnits.length - 1; index != -1; index--) {
            Unit2.activeUnits[index].posX = originX;
            Unit2.activeUnits[index].posY = originY;
        }

        playerX = originX;
        playerY = originY + 16;

        fillUnitSlots((player.directionMask & 4 | 1) != 0, player.directionMask);
        sortUnitsByY();
        sortCreaturesByY();

        dirty = false;

        dirtyFlags = 0x4000;
        activeSprite = player;

        copySkills();
    }

    /**
     * Sets up one party slot. The unit's index goes into actorOrder, its direction and route are
     * set, its target is stored in prevX and prevY (with the 16-pixel cursor offset removed), and
     * its position is reset to the origin so it walks there. Slots of units that never get a route
     * keep the value 0 in actorOrder.
     */
    private static void placeUnit(int _unit, int _x, int _y, byte _direction, Enumeration _route) {
        actorOrder[_unit] = (byte) _unit;
        activeSprite = Unit2.activeUnits[_unit];
        activeSprite.setDirection(_direction);
        activeSprite.setRoute(_route, _direction);
        activeSprite.prevX = _x;
        activeSprite.prevY = _y - 16;
        activeSprite.posX = originX;
        activeSprite.posY = originY;
    }

    /**
     * Tries target tiles around the cursor tile in a fixed order and gives each one with a path to
     * the next unit. With vertical set, the x offset comes from temp2 and the y offset from temp.
     * The order is (0,0), (1,0), (-1,0), (2,0), (-2,0), then (0,1), (1,1), (-1,1), (2,1), (-2,1),
     * then (0,-1), and so on through row 2 and row -2, for at most 25 tiles. Without vertical the
     * axes swap. It returns as soon as every unit has a slot.
     */
    private static void fillUnitSlots(boolean vertical, byte _direction) {
        int temp, temp2;
        int active = 0;
        Enumeration route = null;

        for (temp = 0; temp < 3; temp++) {
            for (temp2 = 0; temp2 < 3; temp2++) {
                if (active >= Unit2.activeUnits.length) {
                    return;
                }

                // playerY already includes the 16-pixel offset, so playerY >> 4 is the leader's
                // grid row. A null route means the tile cannot be reached, and the tile is skipped
                // without using up a unit.
                route = findPath(playerX >> 4, playerY >> 4, (playerX >> 4) + (vertical ? temp2 : temp), (playerY >> 4) + (vertical ? temp : temp2), 0, false);

                if (route != null) {
                    placeUnit(active++, playerX + ((vertical ? temp2 : temp) << 4), playerY + ((vertical ? temp : temp2) << 4), _direction, route);
                }

                // Offset 0 has no mirror, so this skip keeps the same tile from being tried twice.
                if (temp2 == 0) {
                    continue;
                }

                if (active >= Unit2.activeUnits.length) {
                    return;
                }

                route = findPath(playerX >> 4, playerY >> 4, (playerX >> 4) + (vertical ? -temp2 : temp), (playerY >> 4) + (vertical ? temp : -temp2), 0, false);

                if (route != null) {
                    placeUnit(active++, playerX + ((vertical ? -temp2 : temp) << 4), playerY + ((vertical ? temp : -temp2) << 4), _direction, route);
                }
            }

            // Mirrors the row above to negative offsets. It starts at temp 1 so the centre row is
            // not repeated.
            for (temp2 = 0; temp2 < 3 && temp > 0; temp2++) {
                if (active >= Unit2.activeUnits.length) {
                    return;
                }

                route = findPath(playerX >> 4, playerY >> 4, (playerX >> 4) + (vertical ? temp2 : -temp), (playerY >> 4) + (vertical ? -temp : temp2), 0, false);

                if (route != null) {
                    placeUnit(active++, playerX + ((vertical ? temp2 : -temp) << 4), playerY + ((vertical ? -temp : temp2) << 4), _direction, route);
                }

                if (temp2 == 0) {
                    continue;
                }

                if (active >= Unit2.activeUnits.length) {
                    return;
                }

                route = findPath(playerX >> 4, playerY >> 4, (playerX >> 4) + (vertical ? -temp2 : -temp), (playerY >> 4) + (vertical ? -temp : -temp2), 0, false);

                if (route != null) {
                    placeUnit(active++, playerX + ((vertical ? -temp2 : -temp) << 4), playerY + ((vertical ? -temp : -temp2) << 4), _direction, route);
                }
            }
        }

        route = null;

        System.gc();
    }

    /**
     * Selection sort that puts monsters in ascending order by tileY, breaking ties by tileX. Each
     * pass finds the largest of the first temp2 entries and swaps it into slot temp2 - 1. For
     * tileYs [48, 16, 32] the first pass gives [32, 16, 48] and the second gives [16, 32, 48].
     */
    public static void sortCreaturesByY() {
        int temp2, current;
        Unit temp;

        byte temp3;

        for (temp2 = monsters.length; temp2 > 0; temp2--) {
            current = 0;

            for (int i = 1; i < temp2; i++) {
                if (monsters[i].tileY > monsters[current].tileY || (monsters[i].tileY == monsters[current].tileY && monsters[i].tileX > monsters[current].tileX)) {
                    current = i;
                }
            }

            if ((temp2 - 1) == current) {
                continue;
            }

            temp = monsters[current];
            monsters[current] = monsters[temp2 - 1];
            monsters[temp2 - 1] = temp;
        }

        temp3 = 0;

        temp = null;
    }

    /**
     * Applies the same ascending posY, then posX, ordering to actorOrder. Only the index bytes
     * move, and Unit2.activeUnits keeps its order.
     */
    public static void sortUnitsByY() {
        int current, temp2;

        for (current = actorOrder.length; current > 0; current--) {
            temp2 = 0;

            for (int i = 1; i < current; i++) {
                if (Unit2.activeUnits[actorOrder[i]].posY > Unit2.activeUnits[actorOrder[temp2]].posY
                        || (Unit2.activeUnits[actorOrder[i]].posY == Unit2.activeUnits[actorOrder[temp2]].posY && Unit2.activeUnits[actorOrder[i]].posX > Unit2.activeUnits[actorOrder[temp2]].posX)) {
                    temp2 = i;
                }
            }

            // Besides saving work, this skip is needed: if both indices were the same, the XOR
            // swap below would set the entry to zero.
            if ((current - 1) == temp2) {
                continue;
            }
            
            // swap by XOR
            actorOrder[current - 1] ^= actorOrder[temp2];
            actorOrder[temp2] ^= actorOrder[current - 1];
            actorOrder[current - 1] ^= actorOrder[temp2];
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
     * @param _width maximum line width
     * @param _start index of the first byte to draw
     */
    public static void drawWrappedText(Graphics graphics, byte [] buffer, int x, int y, int _width, int _start) {
        // Measures each run of glyph bytes and, at each space or control byte, draws every byte
        // from _start up to that point. If the measured width goes past _width in the middle of a
        // word, the pen moves to the next line before that word is drawn. The width already drawn
        // on the old line is subtracted, leaving only the word's width.
        int lineWidth = 0, characterX = x;
        int temp3, temp = buffer.length;
        int currentY = y;

        for (temp3 = _start; temp3 < temp; temp3++) {
            // Bytes with the high bit clear, other than 0, are glyphs. Byte 0 is a space, and
            // bytes with the high bit set are control bytes.
            if ((buffer[temp3] & 0x80) == 0 && (buffer[temp3] & 0xff) != 0) {
                lineWidth += menuFont.stringWidth(glyphSet[buffer[temp3] - 1]);

                if (lineWidth > _width) {
                    // Example: with _width 50, a line that already holds 40 pixels plus a 20-pixel
                    // word reaches 60. Subtracting the 40 leaves 20, and the word starts at x on
                    // the next line.
                    lineWidth -= characterX - x;
                    characterX = x;
                    currentY += menuFont.getHeight();
                }

                continue;
            }

            if ((buffer[temp3] & 0xff) == 0) {
                lineWidth += menuFont.stringWidth(" ");
            }

            while (_start <= temp3) {
                if ((buffer[_start] & 0x80) != 0) {
                    // Of the control bytes, only 0x80 does anything here, and it starts a new
                    // line. The others are skipped.
                    if ((buffer[_start] & 0xff) == 0x80) {
                        lineWidth -= characterX - x;
                        characterX = x;
                        currentY += menuFont.getHeight();
                    }                    
                } else if ((buffer[_start] & 0xFF) != 0) {
                    graphics.drawString(glyphSet[buffer[_start] - 1], characterX, currentY, Graphics.LEFT | Graphics.TOP);
                    characterX += menuFont.stringWidth(glyphSet[buffer[_start] - 1]);
                } else {
                    characterX += menuFont.stringWidth(" ");
                }

                _start++;
            }
        }
        
        // Draws the bytes left after the last separator, which the loop above only measured.
        while (_start < temp3) {
            if ((buffer[_start] & 0x80) != 0) {
                if ((buffer[_start] & 0xff) == 0x80) {
                    lineWidth -= characterX - x;
                    characterX = x;
                    currentY += menuFont.getHeight();
                }
            } else if ((buffer[_start] & 0xFF) != 0) {
                graphics.drawString(glyphSet[buffer[_start] - 1], characterX, currentY, Graphics.LEFT | Graphics.TOP);
                characterX += menuFont.stringWidth(glyphSet[buffer[_start] - 1]);
            } else {
                characterX += menuFont.stringWidth(" ");
            }

            _start++;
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
        returnToMenu2();
    }

    public static byte getMode() {
        return subState;
    }
    
    /**
     * Stores the array and returns the same reference.
     */
    public static byte[][] setMapCells(byte [][] _adviceData) {
        return dialogTexts = _adviceData;
    }

    public static byte[][] getMapAttributes() {
        return hintTexts;
    }

    public static boolean isWaitingInput() {
        return hasVdM2Resource();
    }
}
