/*
 * Runs the menu and equipment screens of a game canvas. handleKeyAction serves the in-game menu
 * and its sub-screens, and handleSelectAction serves the main menu; both only change static fields
 * and set needsRedraw, and renderPanel does the drawing. subState holds the menu depth,
 * buttonStates[0] the top-level choice and buttonStates[1] the row inside a sub-screen, so the
 * same key does different things depending on these fields. The equipment screen moves through the
 * flags inMenu, equipMode, isInitialized and inCutscene while it edits the gear of
 * Unit.activeUnits[levelParamsBase]. scrollCursor keeps the cursor and scroll rows in range after
 * a cursor or list change.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class Battlefield extends GameCanvas implements Runnable {

    /**
     * Code of the last refused action, set to 1, 2, 4 or 10 by the handlers below, always together
     * with needsRedraw.
     */
    public static int failReason = 0x0;
    /**
     * Bit 0 makes openSaveGame force buttonStates[0] to 1; key 7 on the in-game menu sets the
     * value to 4.
     */
    public static short currentStage = 0x0;
    public static byte[] buffer;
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
     * Set after every state change in this class so the next frame is drawn again.
     */
    public static boolean needsRedraw = false;
    /**
     * While true, handleKeyAction ignores every key but Fire, which advances the dialog until
     * advanceDialog returns false.
     */
    public static boolean gameOver = false;
    /**
     * Chooses which one-time flag is cleared when the dialog ends: 0 clears helpEnabled, 1
     * saveEnabled, 2 hintOn and 7 allowSkip.
     */
    public static int pendingEvent = 0;
    private static boolean paused = false;
    private static byte actionMode = 2;
    public static boolean fullRedraw = false;

    public static Image spriteSheet = null;
    private static byte[] dataBuffer = null;
    /**
     * One small proportional font is shared by all menus, and its height is cached in fontHeight
     * for layout and scrolling sums.
     */
    public static Font menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                                               Font.SIZE_SMALL);
    public static int fontHeight = menuFont.getHeight();
    public static Image iconSheet = null;

    /**
     * musicEnabled gates every intro dialog of the in-game menu, and each of the next four flags
     * lets its own dialog show only until it has been read once.
     */
    public static boolean musicEnabled = true;
    public static boolean helpEnabled = true;
    public static boolean saveEnabled = true;
    public static boolean hintOn = true;
    public static boolean allowSkip = true;

    /**
     * Index 0 is the top-level menu choice and index 1 the row inside the open sub-screen; index 1
     * is passed as the slot number to saveLevel and loadGame.
     */
    public static final byte[] buttonStates = new byte[3];
    /**
     * 0 is the top-level menu and 1 a sub-screen; on key 7, values 2 and 3 step back one level.
     */
    private static byte subState = 0x0;
    /**
     * Set by each menu opener: 4 for the main menu, 6 for the in-game menu, 3 for options, 1 for
     * help, and from countLevels for the save screen.
     */
    private static byte cursorStep = 0x0;
    /**
     * Tab picked in the equipment popup: 0 closes it, 1 builds the item list for the weapon slot,
     * and 2 moves on to choosing a sub-slot.
     */
    private static int activeTab = 0x0;
    /**
     * Row in the entries list; row 0 is the empty-the-slot row, and row k > 0 stands for
     * entries.elementAt(k - 1).
     */
    private static int cursorIndex = 0x0;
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
    /**
     * 0 means no dialog; 1 and 2 draw the Cancel/End box with the highlight on Cancel or on End,
     * and Fire on 2 resets the scene.
     */
    public static byte dialogType = 0x0;
    private static boolean allowSlot1 = false;
    /**
     * Nine entries filled by loadSaveSlots when the save screen opens, and dropped again by
     * clearCache.
     */
    private static long[] saveSlots = null;
    /**
     * First visible row of the entries list, kept in step with cursorIndex by scrollCursor.
     */
    private static int listScroll2 = 0x0;
    private static int helpPage = 0x0;
    private static byte[] cacheBuffer = null;
    /**
     * First visible row of the equipment or skill list, kept in step with cursorIndex2 by
     * scrollCursor.
     */
    private static short itemListScroll = 0;
    /**
     * Row on the unit screen. On the item tab, rows 1 and 2 are the weapon slots (gear slots 2 and
     * 4), row 3 is always skipped, and row n >= 4 is Unit.skillQueue item n - 4. On the skill tabs
     * it indexes skillSlots or learnedSkills, and -1 means the array is null.
     */
    private static short cursorIndex2 = 1;
    /**
     * Index into Unit.activeUnits of the unit whose gear and skills the menus edit.
     */
    private static short levelParamsBase = 0;
    private static int animFrame = 0;
    /**
     * The four flags below are steps of the weapon-slot popup; the Fire handler checks them in the
     * order inMenu, inCutscene, isInitialized, equipMode.
     */
    private static boolean inMenu = false;
    private static boolean equipMode = false;
    private static boolean isInitialized = false;
    private static boolean inCutscene = false;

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

    public void handleKeyAction(int keyAction) {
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
        if (gameOver) {
            if (keyAction == Canvas.FIRE) {
                gameOver = advanceDialog();
                if (!gameOver) {
                    if (pendingEvent == 0x0) {
                        helpEnabled = false;
                    }
                    else if (pendingEvent == 0x1) {
                        saveEnabled = false;
                    }
                    else if (pendingEvent == 0x2) {
                        hintOn = false;
                    }
                    else if (pendingEvent == 7) {
                        allowSkip = false;
                    }
                }
            }
            return;
        }
        Object u;
        // Fire on the in-game menu (subState 0) opens the chosen sub-screen; rows 0 to 3 may also
        // start their one-time intro dialog.
        if (keyAction == Canvas.FIRE) {
            switch (subState) {
                case 0:
                    // Row 0 opens the item screen, and its intro dialog runs only while
                    // musicEnabled and helpEnabled are both set.
                    if (buttonStates[0] == 0) {
                        openItemMenu();
                        if (Battlefield.musicEnabled && Battlefield.helpEnabled) {
                            gameOver = true;
                            pendingEvent = 0;
                            showDialog(3, 7);
                        }
                    }
                    else if (buttonStates[0] == 1) {
                        openStatsMenu();
                        if (Battlefield.musicEnabled && Battlefield.allowSkip) {
                            gameOver = true;
                            pendingEvent = 7;
                            showDialog(7, 7);
                        }
                    }
                    else if (buttonStates[0] == 2) {
                        openSkillMenu();
                        if (Battlefield.musicEnabled && Battlefield.saveEnabled) {
                            gameOver = true;
                            pendingEvent = 1;
                            showDialog(4, 7);
                        }
                    }
                    else if (buttonStates[0] == 3) {
                        openSettingsMenu();
                        if (Battlefield.musicEnabled && Battlefield.hintOn) {
                            gameOver = true;
                            pendingEvent = 2;
                            showDialog(5, 7);
                        }
                    }
                    else if (buttonStates[0] == 4) {
                        // Row 4 opens the save screen in game mode, so a later Fire there with
                        // buttonStates[0] still 4 saves rather than loads.
                        openSaveGame(true);
                    }
                    else if (buttonStates[0] == 5) {
                        // Row 5 asks for confirmation with Cancel highlighted instead of ending at
                        // once.
                        dialogType = 1;
                        needsRedraw = true;
                    }
                    break;
                case 1:

                    // buttonStates[0] still holds the top-level row here, so it decides what Fire
                    // does inside the sub-screen.
                    if (buttonStates[0] == 4) {
                        saveLevel(buttonStates[1]);
                        returnToMenu();
                    }
                    else if (buttonStates[0] == 1) {
                        // Level-up: with no unspent points failReason becomes 2. A refused slot
                        // becomes 10 when its low nibble is already 4 or more (0x24 gives 4), and
                        // 1 otherwise.
                        if (Unit.activeUnits[levelParamsBase].unspentPoints > 0) {
                            if (cursorIndex2 >= 0 &&
                                !Unit.activeUnits[levelParamsBase].tryLevelUpSlot(
                                        cursorIndex2, false)) {
                                if ( (Unit.activeUnits[levelParamsBase].skillSlots[
                                        cursorIndex2] & 0x0f) >= 4) {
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
                    else if (buttonStates[0] == 0) {
                        // Rows 1 and 2 are the two weapon slots; the row picks gear slot 2 or 4 in
                        // every gearSlots access below.
                        if (cursorIndex2 > 0 && cursorIndex2 < 3) {
                            int pos;

                            // Tab popup: tab 0 closes it, tab 1 lists the equippable items, and
                            // tab 2 opens the sub-slot choice.
                            if (inMenu) {
                                if (activeTab == 0) {
                                    inMenu = false;
                                    needsRedraw = true;
                                    return;
                                }
                                if (activeTab == 1) {
                                    u = null;

                                    entries.setSize(0);
                                    pos = -1;
                                    // Items are listed for a slot only when their flags value
                                    // matches that slot's pos, 0x21 for row 1 and 0x30 for row 2.
                                    switch (cursorIndex2) {
                                        case 1:
                                            pos = 0x21;

                                            break;
                                        case 2:
                                            pos = 0x30;
                                            break;
                                        default:
                                    }

                                    // The item already in the slot is listed first, so it keeps
                                    // its place even though it is not in Unit.skillQueue.
                                    if (Unit.activeUnits[levelParamsBase].gearSlots[
                                        (cursorIndex2 == 1 ? 2 : 4)][0] > 0) {
                                        entries.addElement(Item.items[
                                                Unit.activeUnits[levelParamsBase].
                                                gearSlots[ (cursorIndex2 == 1 ?
                                                2 : 4)][0] - 1]);
                                    }

                                    Item item;
                                    // The queue is walked from its end, so newer entries come
                                    // first, and entries.contains stops an item appearing twice.
                                    for (int i = Unit.skillQueue.size() - 1; i != -1;
                                         --i) {
                                        item = (Item) Unit.skillQueue.elementAt(i);
                                        if (!entries.contains(item) &&
                                            item.flags == pos &&
                                            item.isAllowedFor(Unit.activeUnits[
                                                          levelParamsBase].side)) {
                                            entries.addElement(item);
                                        }
                                    }

                                    // Shows the list with the cursor on row 0, the empty-the-slot
                                    // row.
                                    inMenu = false;
                                    equipMode = true;
                                    cursorIndex = 0;
                                    listScroll2 = 0;
                                    needsRedraw = true;
                                    return;
                                }
                                // Begins sub-slot selection at the first sub-slot.
                                if (activeTab == 2) {
                                    isInitialized = true;
                                    itemCursor = 0;
                                    cursorIndex = 0;
                                    listScroll2 = 0;
                                    inMenu = false;
                                    needsRedraw = true;
                                }

                                break;
                            }
                            // Sub-slot item choice: row 0 empties the sub-slot, and any other row
                            // puts entries.elementAt(cursorIndex - 1) into it.
                            if (inCutscene) {
                                if (cursorIndex == 0) {
                                    if (Unit.activeUnits[levelParamsBase].gearSlots[
                                        (cursorIndex2 == 1 ? 2 : 4)][itemCursor + 1] > 0) {
                                        // A stored value v stands for item v - 1; it is handed
                                        // back through addSkillPoints before the slot is set to 0.
                                        Unit.addSkillPoints(Unit.activeUnits[
                                                levelParamsBase].gearSlots[ (
                                                cursorIndex2 == 1 ? 2 : 4)][
                                                itemCursor + 1] - 1, 1);
                                        Unit.activeUnits[levelParamsBase].gearSlots[ (
                                                cursorIndex2 == 1 ? 2 : 4)][
                                                itemCursor + 1] = 0;
                                        Unit.activeUnits[levelParamsBase].recalcStats();
                                    }
                                }
                                else {
                                    Item item = (Item) entries.elementAt(cursorIndex -
                                            1);
                                    // The new item is taken from the queue before the old one goes
                                    // back, and the slot then stores power + 1 so 0 can mean
                                    // empty.
                                    Unit.consumeSkill(item, 1);

                                    if (Unit.activeUnits[levelParamsBase].gearSlots[
                                        (cursorIndex2 == 1 ? 2 : 4)][itemCursor + 1] > 0) {
                                        Unit.addSkillPoints(Unit.activeUnits[
                                                levelParamsBase].gearSlots[ (
                                                cursorIndex2 == 1 ? 2 : 4)][
                                                itemCursor + 1] - 1, 1);
                                    }

                                    Unit.activeUnits[levelParamsBase].gearSlots[ (
                                            cursorIndex2 == 1 ? 2 : 4)][
                                            itemCursor + 1] = (short) (item.power +
                                            1);
                                    // Stats are recalculated after each gear change so the screen
                                    // shows the new values.
                                    Unit.activeUnits[levelParamsBase].recalcStats();

                                }
                                inCutscene = false;
                                needsRedraw = true;

                                break;
                            }
                            // Sub-slot step: lists only queue items of type 7 that the unit's side
                            // may use, then switches to the item-choice step.
                            if (isInitialized) {
                                u = null;
                                entries.setSize(0);

                                Item item;
                                for (int i = Unit.skillQueue.size() - 1; i != -1;
                                         --i) {
                                    item = (Item) Unit.skillQueue.elementAt(i);
                                    if (item.getType() == 7 &&
                                        item.isAllowedFor(Unit.activeUnits[
                                                          levelParamsBase].side)) {
                                        entries.addElement(item);
                                    }

                                }

                                inCutscene = true;
                                isInitialized = false;
                                needsRedraw = true;
                                break;
                            }
                            // Main-slot item choice: row 0 empties the slot together with its four
                            // sub-slots.
                            if (equipMode) {
                                if (cursorIndex == 0) {
                                    if (Unit.activeUnits[levelParamsBase].gearSlots[
                                        (cursorIndex2 == 1 ? 2 : 4)][0] > 0) {
                                        Unit.addSkillPoints(Unit.activeUnits[
                                                levelParamsBase].gearSlots[ (
                                                cursorIndex2 == 1 ? 2 : 4)][0] -
                                                1, 1);

                                        // Sub-slots 1 to 4 are emptied too, because they depend on
                                        // the main item being removed.
                                        for (int j = 1; j < 5; ++j) {
                                            if (Unit.activeUnits[levelParamsBase].
                                                gearSlots[ (cursorIndex2 == 1 ?
                                                2 : 4)][j] > 0) {
                                                Unit.
                                                        addSkillPoints(Unit.
                                                        activeUnits[
                                                        levelParamsBase].
                                                        gearSlots[ (cursorIndex2 ==
                                                                   1 ? 2 : 4)][
                                                        j] - 1, 1);
                                                Unit.activeUnits[levelParamsBase].gearSlots[ (
                                                        cursorIndex2 == 1 ? 2 : 4)][
                                                        j] = 0;
                                            }
                                        }

                                        Unit.activeUnits[levelParamsBase].gearSlots[ (
                                                cursorIndex2 == 1 ? 2 : 4)][0] = 0;
                                        Unit.activeUnits[levelParamsBase].recalcStats();
                                    }
                                }
                                else if ( (Unit.activeUnits[levelParamsBase].
                                           gearSlots[ (cursorIndex2 == 1 ? 2 : 4)][
                                                    0] == 0)
                                         | (cursorIndex > 1)) {
                                    // With the slot full, row 1 (the item already fitted) is
                                    // skipped, so only a different item is swapped in.
                                    equipItem( (Item) entries.elementAt(cursorIndex -
                                            1), (cursorIndex2 == 1 ? 2 : 4));
                                }
                                // Whatever row was picked, the list closes and the normal slot
                                // view returns.
                                equipMode = false;
                                needsRedraw = true;
                            }
                            else if (Unit.activeUnits[levelParamsBase].gearSlots[
                                     (cursorIndex2 == 1 ? 2 : 4)][0] >= 0) {
                                // Any slot that is not -1 opens the tab popup on tab 1.
                                activeTab = 1;
                                inMenu = true;
                                needsRedraw = true;
                            }
                        }
                        else if (cursorIndex2 > 3) {
                            // Rows above 3 map to queue items, and each item type and subtype has
                            // a fixed gear slot: type 2 subtypes 0 to 4 go to slots 0, 2, 3, 8 and
                            // 9; type 1 goes to slot 1 or to slots 6 and 7; type 3 goes to slot 4.
                            Item item = (Item) Unit.skillQueue.elementAt(
                                    cursorIndex2 - 4);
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
                                    if (Unit.activeUnits[levelParamsBase].gearSlots[
                                        6][0] <= 0) {
                                        equipItem(item, 6);
                                    }
                                    else { // есть слот 6
                                        // When slot 6 is full, a level gap of zero or more for its
                                        // item puts the new item into slot 6 in its place;
                                        // otherwise the item goes to slot 7.
                                        if (Item.items[Unit.activeUnits[
                                            levelParamsBase].gearSlots[6][0] -
                                            1].getLevelGap(
                                                Unit.activeUnits[
                                                        levelParamsBase], 7) >=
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
            switch (subState) {
                case 0:

                    // Leaving the in-game menu clears caches, selects row 5 and sets stage 4.
                    clearCache();
                    buttonStates[0] = 5;
                    redrawMap();
                    currentStage = 0x0004;
                    needsRedraw = true;
                    break;
                case 1:
                    // Leaving the stats screen frees its cache buffer.
                    if (buttonStates[0] == 1) {
                        cacheBuffer = null;
                        System.gc();
                    }
                    // With a popup open, key 7 closes all popup steps at once instead of leaving
                    // the screen.
                    if (!inMenu && !equipMode && !inCutscene && !isInitialized) {
                        returnToMenu();
                    }
                    else {
                        equipMode = false;
                        inCutscene = false;
                        inMenu = false;
                        isInitialized = false;
                        needsRedraw = true;
                    }
                    break;
                case 2:
                    // Deeper levels step back one level each.
                    subState = 1;
                    break;
                case 3:
                    subState = 2;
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
        if (!item.isAllowedFor(Unit.activeUnits[levelParamsBase].side)) {
            failReason = 0x4;
            needsRedraw = true;
            return;
        }
        if (Unit.activeUnits[levelParamsBase].gearSlots[slot][0] == -1) {
            return;
        }
        if (Unit.activeUnits[levelParamsBase].gearSlots[slot][0] == 0) {
            // Empty slot: the item's power + 1 is stored, the item leaves the queue, and
            // scrollCursor(false) moves the cursor back into range because the queue is now
            // shorter.
            Unit.activeUnits[levelParamsBase].gearSlots[slot][0] = (short) (item.
                    power + 1);
            Unit.consumeSkill(item, 1);
            scrollCursor(false);
            Unit.activeUnits[levelParamsBase].recalcStats();
            needsRedraw = true;
        }
        else {
            // Full slot: i is the queue index of the old item, since the stored value is that
            // index plus one.
            short itemId = Unit.activeUnits[levelParamsBase].gearSlots[slot][0];
            int i = itemId - 1;
            // Sub-slots 1 to 4 are emptied and their items returned before the main item is
            // replaced.
            for (int j = 1; j < 5; ++j) {
                if (Unit.activeUnits[levelParamsBase].gearSlots[slot][j] > 0) {
                    Unit.addSkillPoints(Unit.activeUnits[levelParamsBase].gearSlots[
                                     slot][j] - 1, 1);
                    Unit.activeUnits[levelParamsBase].gearSlots[slot][j] = 0;
                }
            }
            Unit.activeUnits[levelParamsBase].gearSlots[slot][0] = (short) (item.
                    power + 1);
            Unit.addSkillPoints(i, 1);
            Unit.consumeSkill(item, 1);
            Unit.activeUnits[levelParamsBase].recalcStats();
            needsRedraw = true;
        }
    }

    /**
     * allowSlot1 is set when a saved level or the VdM2 resource exists, and a top-level row above
     * 3 is reset to 0 because the main menu handles only rows 0 to 3.
     */
    public static void openMainMenu() {
        subState = 0x0;

        allowSlot1 = (countLevels() > 0x0) || hasVdM2Resource();
        cursorStep = (byte) 0x4;
        if (buttonStates[subState] > 0x3) {
            buttonStates[subState] = 0x0;

        }

        renderPanel( (byte) 0x1);
    }

    /**
     * Switches to the in-game menu, whose six rows 0 to 5 match the cases handleKeyAction accepts
     * at subState 0.
     */
    public static void returnToMenu() {
        subState = 0x0;
        cursorStep = (byte) 0x6;
        allowSlot1 = false;
        renderPanel( (byte) 0x2);
    }

    /**
     * The item screen starts on row 1, the first weapon slot, with both the top-level row and the
     * sub-row reset to 0.
     */
    private static void openItemMenu() {
        buttonStates[1] = 0x0;
        buttonStates[0] = 0x0;

        subState = 0x1;
        cursorIndex2 = 1;
        itemListScroll = 0;
        scrollCursor(true);

        renderPanel( (byte) 0x4);
    }

    /**
     * Row 0 is the first skill slot here, unlike the item screen, which starts on row 1.
     */
    private static void openStatsMenu() {
         buttonStates[1] = 0;
         subState = 1;
         cursorIndex2 = 0;
         itemListScroll = 0;
         scrollCursor(true);

         renderPanel((byte) 4);
    }

    private static void openSkillMenu() {
        buttonStates[1] = 0x0;
        subState = 0x1;
        cursorIndex2 = 0;
        itemListScroll = 0;
        scrollCursor(true);
        renderPanel( (byte) 0x4);
    }

    public static void openSaveGame(boolean inGame) {
        // Bit 0 of currentStage forces the load row as the top-level choice.
        if ( (currentStage & 0x0001) != 0x0) {
            buttonStates[0] = 0x0001;
        }
        subState = 0x0001;
        cursorStep = countLevels();
        // With no saved levels outside the game, the cursor starts on sub-row 2; otherwise on row
        // 0.
        buttonStates[1] = (cursorStep == 0x0) && (inGame == false) ? (byte) 0x2 :
                          (byte) 0x0;
        saveSlots = new long[9];
        loadSaveSlots(saveSlots);
        if (inGame) {
            // In game, a count of 0 becomes 1 and 1 becomes 2, while larger counts stay as they
            // are.
            cursorStep = (cursorStep < 0x2 ? (byte) (cursorStep + 0x1) :
                          cursorStep);
        }
        renderPanel( (byte) 0x8);
    }

    /**
     * Options rows: 1 toggles music and 2 saves and returns, as handled in handleSelectAction.
     */
    private static void openOptionsMenu() {
        buttonStates[1] = 0x0;
        subState = 0x0001;
        allowSlot1 = true;
        cursorStep = (byte) 0x0003;
        renderPanel( (byte) 0x40);
    }

    private static void openHelpMenu() {
        buttonStates[1] = 0x0;
        subState = 0x1;
        allowSlot1 = true;
        cursorStep = (byte) 0x1;
        helpPage = 0;
        renderPanel( (byte) 0x0080);
    }

    /**
     * animFrame is reset so the settings panel starts its animation from frame 0.
     */
    private static void openSettingsMenu() {
        buttonStates[1] = 0;
        subState = 1;
        animFrame = 0;
        renderPanel((byte) 16);
    }

    /**
     * Main-menu keys: Fire opens new game, load, options or help by buttonStates[0], and key 7
     * quits from the top or goes back from a sub-screen.
     */
    public void handleSelectAction(int keyAction) {
        if (keyAction == Canvas.FIRE) {
            switch (subState) {
                case 0:
                    if (buttonStates[0] == 0x0) {
                        // Caches are freed before a new game starts so the memory can be reused.
                        clearCache();
                        startNewGame();
                    }
                    else if (buttonStates[0] == 0x1) {
                        openSaveGame(false);
                    }
                    else if (buttonStates[0] == 0x2) {
                        openOptionsMenu();
                    }
                    else if (buttonStates[0] == 0x3) {
                        openHelpMenu();
                    }
                    break;
                case 1:

                    if (buttonStates[0] == 0x1) {
                        // The sub-row is the save slot to load.
                        loadGame(buttonStates[1]);
                    }
                    else if (buttonStates[0] == 0x2) {
                        if (buttonStates[1] == 1) {
                            musicEnabled = !musicEnabled;
                            needsRedraw = true;
                        }
                        else if (buttonStates[1] == 2) {
                            saveOptions();
                            openMainMenu();
                            needsRedraw = true;
                        }
                    }
                    else if (buttonStates[0] == 0x3) {
                        openMainMenu();
                    }
                    break;
                default:
            }
        }
        else if (keyAction == getGameAction(Canvas.KEY_NUM7)) {
            switch (subState) {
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
            if (buttonStates[0] == 0x2) {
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
        buttonStates[0] = 0;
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
    private static void scrollCursor(boolean flag) {
        if (equipMode || inCutscene) {
            // Popup rows run from 0 to entries.size(), because row 0 is the empty-the-slot row.
            if (cursorIndex < 0) {
                cursorIndex = 0;
            }
            else if (cursorIndex + 1 > entries.size()) {
                cursorIndex = entries.size();
            }
            if ( (cursorIndex > 0) && (listScroll2 >= cursorIndex)) {
                listScroll2 = cursorIndex - 1;
            }
            else {
                // Rows allowed below the scroll row = 54 / max(fontHeight, 14) - 2; with height 14
                // that is 1, so cursor 5 with scroll 2 (gap 3) moves the scroll to 4.
                int itemHeight = 54, c_siz = fontHeight, dy = cursorIndex -
                        listScroll2;
                if (dy > itemHeight / (c_siz < 14 ? 14 : c_siz) - 2) {
                    listScroll2 = (short) (cursorIndex - (itemHeight / (c_siz <
                            14 ? 14 : c_siz) - 2));
                }
            }
        }
        else {
            // Item tab: rows 1 and 2 are slots, row 3 is never kept, and rows 4 to 3 + len are
            // queue items.
            if (buttonStates[0] == 0) {
                int mx = 2;
                int len = Unit.skillQueue.size();

                if (cursorIndex2 < 1) {
                    cursorIndex2 = 1;
                }
                else if (cursorIndex2 == mx + 1 && flag == true) {
                    cursorIndex2--;
                }
                else if (cursorIndex2 == mx + 1 && flag == false) {
                    if (len > 0) {
                        cursorIndex2++;
                    }
                    else {
                        cursorIndex2--;
                    }
                }
                else if (cursorIndex2 > mx + 1 + len) {
                    if (len > 0) {
                        cursorIndex2 = (short) (mx + 1 + len);
                    }
                    else {
                        cursorIndex2 = (short) mx;
                    }
                }
            }
            else if (buttonStates[0] == 2 || buttonStates[0] == 1) {
                // Skill tabs: a null array gives row -1, otherwise the row is clamped to the range
                // 0 to length - 1.
                if ( (buttonStates[0] == 2 &&
                      Unit.activeUnits[levelParamsBase].learnedSkills == null) ||
                    (buttonStates[0] == 1 &&
                     Unit.activeUnits[levelParamsBase].skillSlots == null)) {
                    cursorIndex2 = - 1;
                }
                else if (cursorIndex2 < 0) {
                    cursorIndex2 = 0;
                }
                else if (cursorIndex2 >= (buttonStates[0] == 1 ?
                                          Unit.activeUnits[levelParamsBase].skillSlots.
                                          length - 1 :
                                          Unit.activeUnits[levelParamsBase].
                                          learnedSkills.length - 1)) {
                    cursorIndex2 = (short) (byte) (buttonStates[0] == 1 ?
                                            Unit.activeUnits[levelParamsBase].
                                            skillSlots.length - 1 :
                                            Unit.activeUnits[levelParamsBase].
                                            learnedSkills.length - 1);
                }
            }
            // Row 0 or below shows the list from its top.
            if (cursorIndex2 <= 0) {
                itemListScroll = 0;
            }
            else if (cursorIndex2 > 0 && itemListScroll >= cursorIndex2) {
                itemListScroll = (short) (cursorIndex2 - 1);
            }
            else {

                // The main list fits 128 - 5 * fontHeight - 32 pixels; with fontHeight 12 that is
                // 36, and 36 / 14 - 2 = 0, so any cursor below the scroll row moves the scroll row
                // onto the cursor.
                int itemHeight = 128 - fontHeight * 5 - 32,
                        c_siz = fontHeight,
                        dy = cursorIndex2 - itemListScroll;
                if (dy > itemHeight / (c_siz < 14 ? 14 : c_siz) - 2) {
                    itemListScroll = (short) (cursorIndex2 - (itemHeight / (c_siz <
                            14 ? 14 : c_siz) - 2));
                }
            }
        }
    }
}
