/*
 * Draws the game's 128×128 screens and moves a map cursor, all on one GameCanvas that keeps its
 * state in static fields. Screens draw by reading that shared state: the loading backdrop, the
 * music prompt, the failure message box, the menu tabs, the character sheet and the clock.
 * drawPlaying and drawOverlay choose a screen from menuMode and buttonStates[0]. The cursor moves
 * in 4- or 8-pixel steps across 16-pixel tiles and picks the unit or monster under it when a step
 * ends on a tile. findPath runs a grid search whose open and closed lists and current node are
 * static fields shared with expandNeighbor, so only one search can be under way at a time.
 */
import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class Battlefield extends GameCanvas implements Runnable {

    /**
     * Chooses the two-line text that drawTalentMessage shows; a value with no case there draws
     * only the empty framed box.
     */
    public static int failReason = 0;

    /**
     * When 2, drawTalentMessage fills its box with a flat light colour and black text instead of
     * the tiled image.
     */
    public static short actionMode = 0;

    private static int buttonState = 0;
    private static int tmpY = 0;

    private static short[][] mapTiles = (short[][]) null;

    private static int round;

    private static Image backgroundImage2 = null;

    private static int scrollX;
    private static int scrollY;
    private static int viewWidth;
    private static int viewHeight;
    private static int mapOffset;
    public static int mapWidth;
    public static int mapHeight;

    public static Unit2 player;

    public static boolean needsRedraw = false;

    private int actorIndex = 0;

    private static boolean menuActive = false;

    private static boolean menuChanged = false;

    private static byte menuPageCount = 2;

    private static byte menuPage = 0;

    /**
     * Proportional, plain, small system font. fontHeight below is read from it during class
     * initialisation, so this field must stay declared before fontHeight.
     */
    public static Font menuFont = Font.getFont(64, 0, 8);

    public static int fontHeight = Battlefield.menuFont.getHeight();

    public static Image iconSheet = null;

    private static int statIndex = 0;

    public static boolean timeDirty = false;

    public static Image menuBackground = null;

    /**
     * Element 0 holds the current selection: 0 highlights Yes in the music prompt, and in the
     * menus it picks the tab that drawPlaying and drawOverlay draw.
     */
    public static final byte[] buttonStates = new byte[3];

    private static byte menuMode = 0;

    private static byte subMenuMode = 0;

    private static short playerIndex = 0;

    private static int animFrame = 0;

    public static byte loadProgress = 0;

    public static String loadingMessage = "";

    public static boolean fadeIn = true;

    public static byte animFrame2 = 0;

    private static boolean inMenu = false;

    private static boolean equipMode = false;

    private static boolean listMode = false;

    private static boolean inCutscene = false;

    private static int timerSeconds = 0;

    private static int timerMinutes = 0;

    private static int timerHours = 0;

    /**
     * Reused by every drawTime call and cleared at its start, so the text is only valid until the
     * next call.
     */
    private static StringBuffer textBuffer = new StringBuffer();

    /**
     * Loop counter shared by findPath, expandNeighbor and selectTargetAt; each method finishes its
     * own loop before it calls another method that uses it.
     */
    private static int loopIndex2 = 0;

    /**
     * When set, cursor steps are 4 pixels instead of 8 and the target under the cursor is
     * re-picked each time a step lands on a tile; expandNeighbor also reads it.
     */
    private static boolean dirty = true;

    private static GameMap currentMap = null;

    public static byte moveDirection = 0;

    /**
     * Cursor position in pixels; at rest both are multiples of 16. A unit on the cursor's tile has
     * posX equal to playerX and posY 16 less than playerY.
     */
    public static int playerX = 0;

    public static int playerY = 0;

    /**
     * Kept between calls so moveOnGrid can finish a tile-to-tile move with the same signed step
     * that started it.
     */
    private static int moveStep = 0;

    public static Unit[] monsters = null;

    private static Unit activeMonster = null;

    public static short dirtyFlags = 2;

    private static Unit2 activeSprite = null;

    /**
     * Exist only while findPath runs; both are set back to null before it returns.
     */
    private static Vector openList = null;

    private static Vector closedList = null;

    /**
     * Node that findPath is expanding; expandNeighbor adds its neighbours relative to this node's
     * x and y.
     */
    private static Entry currentNode = null;

    private static Entry pathEnd = null;


    /**
     * Draws a bar from three pieces of iconSheet, then fills it with ten 5-pixel segments through
     * a clip whose width is half of progress. The clip is left in place, so callers reset it
     * afterwards.
     */
    public static void drawProgressBar(Graphics g, int x, int y, int progress) {
        drawRegion(g, iconSheet, 0, 56, 16, 8, 0, x, y, 20);
        drawRegion(g, iconSheet, 4, 56, 22, 8, 0, x + 16, y, 20);
        drawRegion(g, iconSheet, 16, 56, 16, 8, 0, x + 38, y, 20);
        // Progress 100 gives a 50-pixel clip, which shows all ten segments; progress 40 shows 20
        // pixels, which is four segments.
        g.setClip(x + 2, y + 2, progress >> 1, 5);
        for (int i = 0; i < 50; i += 5) {
            drawRegion(g, iconSheet, 85, 50, 5, 4, 0, x + 2 + i, y + 2, 20);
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
            drawPortrait(g, 6, 30, Unit2.activeUnits[playerIndex].bonusStat);
            g.setClip(0, 0, 128, 128);
            drawRegion(g,iconSheet,  80, 0, 16, 16,0, 50, 32,   20);

            // health packs two 16-bit halves. The low half is printed before the slash and the
            // high half after it, so 0x00640032 shows 50/100; energy uses the same layout.
            i = Unit2.activeUnits[playerIndex].health >> 16 & 0xffff;
            int j = Unit2.activeUnits[playerIndex].health & 0xffff;
            g.drawString(new StringBuffer().append(formatDigits(j, 1000)).append("/").append(formatDigits(i, 1000)).toString(), 70, 40 - (Battlefield.fontHeight >> 1), 20);

            i = Unit2.activeUnits[playerIndex].energy >> 16 & 0xffff;
            j = Unit2.activeUnits[playerIndex].energy & 0xffff;
            g.drawString(new StringBuffer().append(formatDigits(j, 1000)).append("/").append(formatDigits(i, 1000)).toString(), 70, 56 - (Battlefield.fontHeight >> 1), 20);

            if (Unit2.activeUnits[playerIndex].isElite) {
                drawRegion(g,iconSheet,  32, 48,  8, 16,0, 54, 48,   20);
            } else {
                drawRegion(g, iconSheet, 40, 48,  8, 16,0, 54, 48,   20);
            }
            drawRegion(g, iconSheet,  64, 48, 16, 16,0, 8, 72,   20);

            g.drawString(new StringBuffer().append("").append(formatDigits(Unit2.activeUnits[playerIndex].dodgeChance, 1000)).toString(), 26, 80 - (Battlefield.fontHeight >> 1), 20);

            drawRegion(g, iconSheet,  80, 64, 16, 16,0, 24 + (digitWidth >> 1), 72,   20);
            g.drawString(new StringBuffer().append("").append(formatDigits(Unit2.activeUnits[playerIndex].armor, 1000)).toString(), 42 + (digitWidth >> 1), 80 - (Battlefield.fontHeight >> 1), 20);
            drawRegion(g, iconSheet,64, 64, 16, 16,0,  8, 90,   20);

            drawProgressBar(g, 26, 94, Unit2.activeUnits[playerIndex].getExpProgress());
            g.setClip(0, 0, 128, 128);
            // Reads one byte per icon: statIndex 3 takes the lowest byte (shift 0) and statIndex 0
            // takes the highest (shift 24), so the leftmost icon shows the top byte.
            for (statIndex = 3; statIndex != -1; statIndex--) {
                drawRegion(g, iconSheet,  statIndex << 4, 64, 16, 16,0, 6 + statIndex * (17 + Battlefield.menuFont.stringWidth("99")), 106,   20);
                g.drawString(formatDigits(Unit2.activeUnits[playerIndex].packedStats >> (3 - statIndex) * 8 & 0xff, 100), 22 + statIndex * (17 + Battlefield.menuFont.stringWidth("99")), 114 - (Battlefield.fontHeight >> 1), 20);
            }

            drawRegion(g, iconSheet,144, 16, 16, 16,0, 42 + digitWidth, 72,   20);
            g.drawString(formatDigits(Unit2.activeUnits[playerIndex].range, 100), 58 + digitWidth, 80 - (Battlefield.fontHeight >> 1), 20);
        } else {

            drawSkillList(g, 0, 28, 16);
        }
        return;
    }


    /**
     * Draws two icon grids with rows k pixels apart, starting at x i and y j. One column lists
     * statTotals for each row of Item.tileRows after the first. Two more columns hold twelve
     * slots, six per column, and indexes 5 and 11 are left blank.
     */
    private static void drawSkillList(Graphics g, int i, int j, int k) {
        int digitWidth = Battlefield.menuFont.stringWidth("999");

        int itemIdx;

        for (itemIdx = 1; itemIdx < Item.tileRows.length; itemIdx++) {
            drawRegion(g, iconSheet, 240 + (itemIdx + 2) / 7 * 16, (itemIdx + 2) % 7 * 16, 16, 16, 0, i + 4, j + (itemIdx - 1) * k, 20);
            // Shift binds looser than subtraction, so the text offset is (k - fontHeight) / 2,
            // which centres the text in a row of height k.
            g.drawString(formatDigits(Unit2.activeUnits[playerIndex].statTotals[itemIdx], 1000), i + 20 + 4, j + (itemIdx - 1) * k + (k - Battlefield.fontHeight >> 1), 20);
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
                    drawRegion(g,iconSheet, 96 + itemIdx / 7 * 48, itemIdx % 7 * 16, 16, 16, 0, i - 2 + (digitWidth + 22) * (1 + itemIdx / 6) + 4, j + itemIdx % 6 * k, 20);
                    g.drawString(formatDigits(Unit2.activeUnits[playerIndex].resistances[itemIdx + 1], 1000), i - 2 + (digitWidth + 22) * (1 + itemIdx / 6) + 19 + 4, j + itemIdx % 6 * k + (k - Battlefield.fontHeight >> 1), 20);
                    break;
                // Slots 8, 9 and 10 read resistances at their own offsets (12, 19 and 20), not at
                // n+1 like the other slots.
                case 8:
                    drawRegion(g, iconSheet, 144, 64, 16, 16, 0, i - 2 + (digitWidth + 22) * (1 + itemIdx / 6) + 4, j + itemIdx % 6 * k, 20);
                    g.drawString(formatDigits(Unit2.activeUnits[playerIndex].resistances[itemIdx + 4], 1000), i - 2 + (digitWidth + 22) * (1 + itemIdx / 6) + 19 + 4, j + itemIdx % 6 * k + (k - Battlefield.fontHeight >> 1), 20);
                    break;
                case 9:
                case 10:
                    drawRegion(g, iconSheet, 192, (itemIdx - 9) * 16, 16, 16, 0, i - 2 + (digitWidth + 22) * (1 + itemIdx / 6) + 4, j + itemIdx % 6 * k, 20);
                    g.drawString(formatDigits(Unit2.activeUnits[playerIndex].resistances[itemIdx + 10], 1000), i - 2 + (digitWidth + 22) * (1 + itemIdx / 6) + 19 + 4, j + itemIdx % 6 * k + (k - Battlefield.fontHeight >> 1), 20);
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
    * bar and animFrame2's icon are drawn on top.
    */
   public static void drawBackdrop(Graphics g) {
        g.setClip(0, 0, 128, 128);
        if (fadeIn) {
            if (Battlefield.menuBackground == null) {
                loadTitleImage();
            }

            g.setColor(0);
            g.fillRect(0, 0, 128, 128);
            g.drawImage(Battlefield.menuBackground, 64, 64, 3);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, 128, 128);
        }
        if (fadeIn == true) {
            g.setColor(0xFFFFFF);

            g.drawString(Battlefield.loadingMessage, 26, 64 - Battlefield.fontHeight, 20);
        }

        // & binds tighter than |, so this packs 100 into the upper 16 bits and loadProgress into
        // the lower 16, the same split that health uses.
        drawStatBar(g, 10, 59, true, 0x640000 | Battlefield.loadProgress & 0xffff, false, false, false, 0, 108);
        g.setClip(0, 0, 128, 128);
        drawRegion(g, iconSheet,96 + (animFrame2 << 4), 32,16, 16,0, 10, 59,   20);
    }

   /**
    * Draws the Yes/No music question in a framed box over the title image. buttonStates[0] decides
    * which word gets the highlight rectangle.
    */
   public static void drawMusicPrompt(Graphics g) {
        g.setClip(0, 0, 128, 128);
        if (Battlefield.menuBackground == null) {
            loadTitleImage();
        }

        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        g.drawImage(Battlefield.menuBackground, 64, 64, 3);
        g.setColor(0xFFFFFF);
        g.setClip(14, 40, 100, 48);
        drawTiledImage(g, 14, 40, 100, 48, 1);
        drawFrame(g, 14, 40, 100, 48);
        // 17 is TOP|HCENTER, so the text is centred on x 64 and sits one font height above the
        // middle.
        g.drawString("Music?", 64, 64 - Battlefield.fontHeight, 17 | 17);

        g.drawString("Yes", 24, 64, 20);
        // Anchored TOP|RIGHT, so "No" ends at x 104, matching the right edge of its highlight
        // rectangle.
        g.drawString("No", 104, 64, 8 | 0x10);

        g.setColor(0xEEB630);
        if (Battlefield.buttonStates[0] == 0) {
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
   public static void drawTalentMessage(Graphics g) {
        g.setColor(255, 255, 255);
        g.setClip(0, 34, 128, 60);
        if (Battlefield.actionMode == 2) {
            g.setColor(0xF3F1ED);
            g.fillRect(0, 34, 128, 60);
            g.setColor(0);
        } else {
            drawTiledImage(g, 0, 34, 128, 60, 1);
        }
        drawFrame(g, 0, 34, 128, 60);

        switch (failReason) {
            case 1:
                g.drawString("Talentlevel available", 64, 64 - Battlefield.fontHeight - 2, 0x10 | 1);
                // Rounds up to the next multiple of ten above the level: level 23 gives (2 + 1) *
                // 10 = 30, and level 30 gives 40.
                g.drawString(new StringBuffer().append("at level ").append(((Unit2.activeUnits[playerIndex].level / 10) + 1) * 10).append(" m\u00f6glich").toString(), 64, 66, 0x10 | 1);
                break;
            case 2:
                g.drawString(new StringBuffer().append(getCharacterName(Unit2.activeUnits[playerIndex].extraBytes)).append(" has no more").toString(), 64, 64 - Battlefield.fontHeight - 2, 0x10 | 1);
                g.drawString("talent points left", 64, 66, 0x10 | 1);
                break;
            case 3:
                g.drawString(new StringBuffer().append(getCharacterName(player.extraBytes)).append(" has not").toString(), 64, 64 - Battlefield.fontHeight - 2, 0x10 | 1);
                // The second line depends on player.isElite, even though the first line names
                // player.
                if (player.isElite) {
                    g.drawString("enough soulpower", 64, 66, 0x10 | 1);
                } else {
                    g.drawString("enough blood points", 64, 66, 0x10 | 1);
                }
                break;
            case 4:
                g.drawString(new StringBuffer().append(getCharacterName(Unit2.activeUnits[playerIndex].extraBytes)).append(" cannot").toString(), 64, 64 - Battlefield.fontHeight - 2, 0x10 | 1);
                g.drawString("use this item", 64, 66, 0x10 | 1);
                break;
            case 8:
                g.drawString(new StringBuffer().append(getCharacterName(player.extraBytes)).append(" can\u00b4t cast").toString(), 64, 64 - Battlefield.fontHeight - 2, 0x10 | 1);
                g.drawString("that spell now", 64, 66, 0x10 | 1);
                break;
            case 9:
                g.drawString("No target", 64, 64 - Battlefield.fontHeight - 2, 0x10 | 1);
                g.drawString("in reach", 64, 66, 0x10 | 1);
                break;
            case 10:
                g.drawString("maximum level", 64, 64 - Battlefield.fontHeight - 2, 0x10 | 1);
                g.drawString("reached", 64, 66, 0x10 | 1);
                break;
        }
        return;
    }


    /**
     * Draws the in-game menu. menuMode 0 shows the main menu; menuMode 1 shows the tab chosen by
     * buttonStates[0], and tab 0 splits further on inMenu, equipMode and inCutscene.
     */
    public static void drawPlaying(Graphics g) {
        g.setClip(0, 0, 128, 128);
        // The plain background is drawn only when none of the three sub-modes is active; those
        // screens paint their own full area.
        if (!inMenu && !equipMode && !inCutscene) {
            g.drawImage(backgroundImage2, 0, 0, 20);
        }

        switch (menuMode) {
            case 0:
                drawMainMenu(g);
                break;
            case 1:
                switch (buttonStates[0]) {
                    case 0:
                        if (inMenu) {
                            drawEquipTabs(g);
                        } else {
                            if (equipMode || inCutscene) {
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
                        drawMapInfo(g);
                }
        }
        return;
    }


   /**
    * Title-side counterpart of drawPlaying: it always draws the background first, then the title
    * menu for menuMode 0 or the map info, options or credits screen for tabs 1 to 3. Tab 0 adds
    * nothing.
    */
   public static void drawOverlay(Graphics g) {
        g.setClip(0, 0, 128, 128);
        g.drawImage(backgroundImage2, 0, 0, 20);
        switch (menuMode) {
            case 0:
                drawTitleMenu(g);
                return;
            case 1:
                switch (buttonStates[0]) {
                    case 1:
                        drawMapInfo(g);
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
        g.drawString(textBuffer.toString(), x + 2, y, 20);
    }


    /**
     * Searches the grid from (sx, sy) with the open and closed lists. It returns the steps as an
     * Enumeration of Entry nodes, ordered from the first move away from the start to the node that
     * ended the search. It returns null when the open list runs out.
     */
    public static Enumeration findPath(int sx, int sy, int tx, int ty, int maxSteps, boolean active) {

        openList = new Vector<Entry>();
        closedList = new Vector<Entry>();
        openList.addElement(new Entry(null, sx, sy, 0, tx, ty));

        while (!openList.isEmpty()) {

            // pick the open node with the lowest estimate
            currentNode = null;
            // Scans from the back and replaces the pick on equal estimates, so ties go to the node
            // added earliest.
            for (loopIndex2 = openList.size() - 1; loopIndex2 != -1; loopIndex2--) {
                if (currentNode == null) {
                    currentNode = (Entry) openList.elementAt(loopIndex2);
                } else {
                    currentNode = (currentNode.estimate < ((Entry) openList.elementAt(loopIndex2)).estimate ? currentNode : (Entry) openList.elementAt(loopIndex2));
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
                pathEnd = (Entry) closedList.lastElement();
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
                for (loopIndex2 = openList.size() - 2; loopIndex2 >= 0; loopIndex2--) {
                    closedList.addElement(openList.elementAt(loopIndex2));
                }

                openList = null;
                return closedList.elements();
            }

            // The last argument is the direction code passed to canMove for each step: right 6,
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
     * When the condition on canMove, dirty and the target tile holds, it adds the neighbour at
     * (dx, dy) as a child of currentNode with cost one higher. A tile already in the closed or
     * open list is skipped, so each tile is queued at most once per search.
     */
    private static void expandNeighbor(int dx, int dy, int tx, int ty, int el, boolean active) {

        if (!canMove(currentNode.x, currentNode.y, currentNode.x + dx, currentNode.y + dy, el, active, true)
                || !dirty && currentNode.x + dx - tx == 0 && currentNode.y + dy - ty == 0)
        {

            for (loopIndex2 = closedList.size() - 1; loopIndex2 != -1; loopIndex2--) {

                if (((Entry) closedList.elementAt(loopIndex2)).isAt(currentNode.x + dx, currentNode.y + dy)) {
                    return;
                }
            }


            for (loopIndex2 = openList.size() - 1; loopIndex2 != -1; loopIndex2--) {

                if (((Entry) openList.elementAt(loopIndex2)).isAt(currentNode.x + dx, currentNode.y + dy)) {
                    return;
                }
            }


            openList.addElement(new Entry(currentNode, currentNode.x + dx, currentNode.y + dy, currentNode.cost + 1, tx, ty));
        }
    }


    /**
     * Advances the cursor one step to the right and redraws the map. The range check runs before
     * the bounds check, so with flag 0x400 a move whose next tile is farther than getLevel() tiles
     * (times 16 pixels) from player is dropped.
     */
    private void moveRight() {
        // with flag 0x400 the cursor stays within the player's range
        if ((dirtyFlags & 0x400) != 0 && Math.abs(playerX + 16 - player.posX) + Math.abs(playerY - (player.posY + 16)) > currentMap.getLevel() << 4) {
            return;
        }
        // Keeps the cursor's left edge at most one tile short of the map's pixel width, so it
        // never leaves the last column.
        if (playerX < (Battlefield.mapWidth << 4) - 16) {
            if (dirty) {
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
        if ((dirtyFlags & 0x400) != 0 && Math.abs(playerX - 16 - player.posX) + Math.abs(playerY - (player.posY + 16)) > currentMap.getLevel() << 4) {
            return;
        }
        if (playerX > 0) {
            if (dirty) {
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
        if ((dirtyFlags & 0x400) != 0 && Math.abs(playerX - player.posX) + Math.abs(playerY - 16 - (player.posY + 16)) > currentMap.getLevel() << 4) {
            return;
        }
        if (playerY > 0) {
            if (dirty) {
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
        if ((dirtyFlags & 0x400) != 0 && Math.abs(playerX - player.posX) + Math.abs(playerY + 16 - (player.posY + 16)) > currentMap.getLevel() << 4) {
            return;
        }
        // Keeps the cursor on the last row of the map, which is mapHeight × 16 − 16 pixels down.
        if (playerY < (Battlefield.mapHeight << 4) - 16) {
            if (dirty) {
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
            if (dirty && (playerX & 0xf) == 0 && (playerY & 0xf) == 0) {
                if ((dirtyFlags & 0x400) != 0) {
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
        activeSprite = null;
        activeMonster = null;
        loopIndex2 = Unit2.activeUnits.length - 1;
        while (loopIndex2 != -1) {
            // The unit's posY is compared 16 pixels lower because units sit one tile above the
            // cursor's y.
            if (Unit2.activeUnits[loopIndex2].posX == playerX && Unit2.activeUnits[loopIndex2].posY + 16 == playerY) {
                activeSprite = Unit2.activeUnits[loopIndex2];
            }

            loopIndex2--;
        }

        if (activeSprite == null) {
            loopIndex2 = monsters.length - 1;
            while (loopIndex2 != -1) {
                if (!monsters[loopIndex2].dead &&
                        monsters[loopIndex2].tileX == playerX &&
                        monsters[loopIndex2].tileY == playerY) {
                    activeMonster = monsters[loopIndex2];
                }

                loopIndex2--;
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
        if ((dirtyFlags & 0x400) != 0) {
            computeMoveRange();
        }
    }

}
