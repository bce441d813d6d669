/*
 * Draws the menu screens and turns the bit flags in inputFlags into cursor moves across them.
 * Every piece of state is static and shared: menuLevel picks which entry of menuSelection the
 * arrows move, menuRows gives that level's row count, and charIndex, listStart and pageRow
 * pick the party member and row for the inventory, skill and status pages. The two input methods
 * accept a step only when frameTime has moved at least dragThreshold from lastInputTime, and they
 * set needsRedraw after every change. The draw methods only read this state, except drawCredits,
 * which advances its own scroll offset on each call.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Menu renderer and input handler for the title, options, save,
 * credits, inventory and status screens.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private final int screenWidth;
    private final int canvasHeight;
    protected static Effect2 activeSprite;
    protected static EntityStatus[] entities;
    private static int posY;
    private static int posZ;
    private static byte screenState;
    protected static Font font;
    protected static int fontHeight;
    protected static Image iconSheet;

    /**
     * Set by every accepted input step and by each credits frame, so it signals that what the
     * menus show has changed.
     */
    protected static boolean needsRedraw = false;
    protected static long frameTime = 0;
    /**
     * While true, handleMenuKeys ignores all movement; only the every-16-frame clockDirty check
     * still runs.
     */
    private static boolean helpDialogOpen = false;
    /**
     * Bit 1 steps back through a list and bit 2 steps forward; bits 8 and 4 step sideways, forward
     * and back, or change values.
     */
    private static int inputFlags = 0;
    /**
     * Goes in the high 16 bits of the options bar value, with volume in the low 16 bits.
     */
    private static int maxVolume = 120;
    /**
     * Holds the level shown on the Volume bar, which adjustOption moves in steps of 5 through
     * setVolume.
     */
    private static int volume = 60;
    private static int centerX = 0;
    private static int centerY = 0;
    /**
     * One selected row for each menu level, indexed by menuLevel; menuSelection[0] is the
     * top-level choice and menuSelection[1] the row inside it.
     */
    private static byte[] menuSelection = new byte[3];
    private static byte menuLevel = 0;
    /**
     * Row count at the current level, used as the modulus for wrapping; a zero would make the
     * modulo steps throw, which is why adjustOption returns early on it at level 1.
     */
    private static byte menuRows = 0;
    /**
     * Sideways position in the chooser: cycles over 0..1, or over 0..2 when the selected equipment
     * holds an item with at least one slot.
     */
    private static int chooserIndex = 0;
    private static int listCursor = 0;
    /**
     * Socket index on the selected equipment item, always kept below that item's slotCount.
     */
    private static int itemSlot = 0;
    /**
     * Time of the last accepted step; input is taken only once frameTime has moved dragThreshold
     * away from it.
     */
    private static long lastInputTime = 0;
    /**
     * Dropped and followed by System.gc() whenever the list cursor or party member changes while
     * menuSelection[0] is 1.
     */
    private static byte[] cachedData = null;
    /**
     * Placeholder text for equipment rows 1 and 2 when nothing is equipped there.
     */
    private static String[] sectionLabels = {"< Chest >", "< Weapon >"};
    /**
     * In the chooser and while picking a socket, up and down are ignored and sideways keys move
     * chooserIndex or itemSlot instead.
     */
    private static boolean chooserOpen = false;
    private static boolean equipMode = false;
    private static boolean pickingSocket = false;
    private static boolean runeMode = false;

    static {
        activeSprite = null;
        // Built once at class load; fontHeight sets the row spacing in every list drawn here.
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = font.getHeight();
        iconSheet = null;
    }

    private static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);

    /**
     * Shared loop counter for the stat rows in drawStatus.
     */
    private static int loopCounter = 0;
    /**
     * Minimum gap, in frameTime units, between two accepted input steps.
     */
    private static short dragThreshold = 5;
    /**
     * Raised on every 16th frame while at menu level 0.
     */
    private static boolean clockDirty = false;
    private static boolean helpEnabled = true;
    /**
     * 0 means no prompt is open; otherwise it holds the chosen answer, 1 or 2.
     */
    private static byte confirmMode = 0;
    /**
     * When false, menu stepping outside level 1 skips row 1 (Load Game).
     */
    private static boolean loadAllowed = false;
    /**
     * Pixel offset of the credits scroll; drawCredits wraps it at the total text height.
     */
    private static int scrollOffset = 0;
    /**
     * Index of the first list row drawn in the skill and inventory lists.
     */
    private static short listStart = 0;
    /**
     * Selected row. In the inventory, rows 1 and 2 are the two equipment rows, so its starting
     * value of 1 is the first of them.
     */
    private static short pageRow = 1;
    /**
     * Index into GameData.party of the member whose pages are shown.
     */
    private static short charIndex = 0;

	/**
	 * Handles list and character movement. A confirmation prompt, if open, takes every key first.
	 * Otherwise up and down move the equipment cursor, the list cursor or the menu row, and
	 * sideways keys cycle sockets, chooser positions or party members, depending on the mode flags.
	 */
	private static void handleMenuKeys() {
        // frameTime & 0x0F is zero once every 16 frames.
        if ((menuLevel == 0) && (GameScreen.frameTime & 0x0F) == 0) {
            clockDirty = true;
        }

        // Debounce: a held key repeats only once every dragThreshold ticks, so a step can't fire
        // on every frame.
        if (Math.abs(lastInputTime - frameTime) >= dragThreshold && !helpDialogOpen) {
            if (confirmMode != 0) {
                if ((inputFlags & 8) != 0) {
                    lastInputTime = frameTime;
                    // Sideways keys only toggle between the two answers: 1 becomes 2 and 2 becomes
                    // 1. Both directions give the same result.
                    confirmMode = (byte) (confirmMode + 1 > 2 ? 1 : 2);
                } else if ((inputFlags & 4) != 0) {
                    lastInputTime = frameTime;
                    confirmMode = (byte) (confirmMode - 1 < 1 ? 2 : 1);
                } else {
                    // While the prompt is open, every other key is consumed with no redraw.
                    return;
                }

                GameScreen.needsRedraw = true;
                return;
            }

            if ((inputFlags & 1) != 0
                    && !chooserOpen
                    && !pickingSocket) {
                lastInputTime = frameTime;
                // equipMode and runeMode move listCursor, the candidate row, in place of pageRow.
                if (equipMode || runeMode) {
                    listCursor--;
                    clampMenuScroll(false);
                } else if (menuLevel == 1 && menuSelection[0] < 3) {
                    if (menuSelection[0] == 1) {
                        cachedData = null;
                        System.gc();
                    }

                    pageRow--;
                    clampMenuScroll(true);
                } else {
                    // Backward wrap without a negative result: with menuRows 4, row 0 becomes (0 +
                    // 4 - 1) % 4 = 3.
                    menuSelection[menuLevel]
                            = (byte) ((menuSelection[menuLevel] + menuRows - 1)
                            % menuRows);
                }

                GameScreen.needsRedraw = true;
            } else if ((inputFlags & 2) != 0
                    && !chooserOpen
                    && !pickingSocket) {
                lastInputTime = frameTime;
                if (equipMode || runeMode) {
                    listCursor++;
                    clampMenuScroll(false);
                } else if (menuLevel == 1 && menuSelection[0] < 4) {
                    if (menuSelection[0] == 1) {
                        cachedData = null;
                        System.gc();
                    }

                    pageRow++;
                    clampMenuScroll(false);
                } else {
                    menuSelection[menuLevel]
                            = (byte) ((menuSelection[menuLevel] + 1) % menuRows);
                }

                GameScreen.needsRedraw = true;
            } else if ((inputFlags & 8) != 0 && !equipMode
                    && !runeMode) {
                // The selected equipment row picks the equipment array: pageRow 1 uses
                // equipment[2] and any other row uses equipment[4]. Element [0] holds the catalog
                // index plus one, and the elements after it hold the socket contents.
                if (menuLevel == 1 && pickingSocket) {
                    lastInputTime = frameTime;
                    // Forward wrap over the sockets; the equipped item must exist and have a
                    // nonzero slotCount, or the catalog lookup or the modulo fails.
                    itemSlot = ++itemSlot
                            % Item.catalog[GameData.party[charIndex].equipment[pageRow
                            == 1 ? 2 : 4][0] - 1].slotCount;
                    GameScreen.needsRedraw = true;
                    return;
                }

                if (menuLevel == 1 && chooserOpen) {
                    lastInputTime = frameTime;
                    chooserIndex++;
                    // An equipped item with no slots gives two chooser positions and one with slots
                    // gives three; an empty equipment row also gives two.
                    if (GameData.party[charIndex].equipment[pageRow
                            == 1 ? 2 : 4][0] > 0) {
                        chooserIndex %= Item.catalog[GameData.party[charIndex].equipment[pageRow
                                == 1 ? 2 : 4][0] - 1].slotCount == 0 ? 2 : 3;
                    } else {
                        chooserIndex %= 2;
                    }

                    GameScreen.needsRedraw = true;
                    return;
                }

                if (menuLevel == 1 && menuSelection[0] < 4) {
                    lastInputTime = frameTime;
                    if (menuSelection[0] == 1) {
                        cachedData = null;
                        System.gc();
                    }

                    // Moves to the next party member and wraps to 0 after the last.
                    charIndex = ++charIndex < GameData.party.length ? charIndex
                            : (short) 0;
                    clampMenuScroll(true);
                    GameScreen.needsRedraw = true;
                }
            } else if ((inputFlags & 4) != 0 && !equipMode
                    && !runeMode) {
                if (menuLevel == 1 && pickingSocket) {
                    lastInputTime = frameTime;
                    // Steps back by adding slotCount - 1: with 3 slots, socket 0 becomes (0 + 2) %
                    // 3 = 2.
                    itemSlot
                            = (itemSlot
                            += Item.catalog[GameData.party[charIndex].equipment[pageRow
                            == 1 ? 2 : 4][0] - 1].slotCount - 1)
                            % Item.catalog[GameData.party[charIndex].equipment[pageRow == 1 ? 2 : 4][0]
                            - 1].slotCount;
                    GameScreen.needsRedraw = true;
                    return;
                }

                if (menuLevel == 1 && chooserOpen) {
                    lastInputTime = frameTime;
                    if (GameData.party[charIndex].equipment[pageRow
                            == 1 ? 2 : 4][0] > 0) {
                        // The same add-count-minus-one trick as for sockets: with three positions,
                        // 0 becomes (0 + 2) % 3 = 2, and with two it becomes (0 + 1) % 2 = 1.
                        chooserIndex
                                = (chooserIndex
                                += Item.catalog[GameData.party[charIndex].equipment[pageRow
                                == 1 ? 2 : 4][0] - 1].slotCount == 0 ? 1 : 2)
                                % (Item.catalog[GameData.party[charIndex].equipment[pageRow
                                        == 1 ? 2 : 4][0] - 1].slotCount == 0 ? 2 : 3);
                    } else {
                        // With only two positions, stepping back is the same as stepping forward.
                        chooserIndex = ++chooserIndex % 2;
                    }

                    GameScreen.needsRedraw = true;
                    return;
                }

                if (menuLevel == 1 && menuSelection[0] < 4) {
                    lastInputTime = frameTime;
                    if (menuSelection[0] == 1) {
                        cachedData = null;
                        System.gc();
                    }

                    // Wraps from the first member to the last, party.length - 1.
                    charIndex = charIndex != 0 ? --charIndex : (short) (byte) (GameData.party.length - 1);
                    clampMenuScroll(true);
                    GameScreen.needsRedraw = true;
                }
            }
        }
    }

    /**
     * Handles the options and save menus. Sideways keys change the volume, but only on options row
     * 0. Up and down move the row, level 1 with its own wrap rules and other levels skipping Load
     * Game when loadAllowed is false.
     */
    private static void adjustOption() {
        if (Math.abs(lastInputTime - frameTime) < dragThreshold) {
            return;
        }

        if ((inputFlags & 8) != 0) {
            // Sideways keys act only when the top-level choice is 2 and the level-1 row is 0, the
            // Volume row.
            if (menuSelection[0] != 2 || menuSelection[1] != 0) {
                return;
            }

            lastInputTime = frameTime;
            setVolume(volume + 5);
        } else if ((inputFlags & 4) != 0) {
            if (menuSelection[0] != 2 || menuSelection[1] != 0) {
                return;
            }

            lastInputTime = frameTime;
            setVolume(volume - 5);
        } else if ((inputFlags & 1) != 0) {
            lastInputTime = frameTime;
            if (menuLevel == 1) {
                // lastInputTime has already been updated, so even this empty step waits out the
                // debounce.
                if (menuRows == 0) {
                    return;
                }

                menuSelection[menuLevel]--;
                // After a decrement the value can equal menuRows only if it was menuRows + 1
                // before; it is then reset to 0.
                if (menuSelection[menuLevel] == menuRows) {
                    menuSelection[menuLevel] = 0;
                } else if (menuSelection[menuLevel] < 0) {
                    // Going up from row 0 wraps to row 2 when hasAutoSave() is true, and
                    // otherwise to the last row.
                    menuSelection[menuLevel]
                            = (byte) (hasAutoSave() ? 2 : menuRows - 1);
                }
            } else {
                menuSelection[menuLevel]
                        = (byte) ((menuSelection[menuLevel] + menuRows - 1)
                        % menuRows);
                // A second step skips Load Game: with menuRows 3, going up from row 2 lands on 1
                // and then moves on to 0.
                if (!loadAllowed && menuSelection[menuLevel] == 1) {
                    menuSelection[menuLevel]
                            = (byte) ((menuSelection[menuLevel] + menuRows - 1)
                            % menuRows);
                }
            }
        } else {
            if ((inputFlags & 2) == 0) {
                return;
            }

            lastInputTime = frameTime;
            if (menuLevel == 1) {
                if (menuRows == 0) {
                    return;
                }

                menuSelection[menuLevel]++;
                if (menuSelection[menuLevel] == menuRows) {
                    // Level-1 rows stay within 0..2: passing the end lands on 2 or 0, and anything
                    // above 2 falls back to 0.
                    menuSelection[menuLevel]
                            = hasAutoSave() ? (byte) 2 : (byte) 0;
                } else if (menuSelection[menuLevel] > 2) {
                    menuSelection[menuLevel] = 0;
                }
            } else {
                menuSelection[menuLevel]
                        = (byte) ((menuSelection[menuLevel] + 1) % menuRows);
                // Skips Load Game going down: row 0 goes to 1 and then on to 2.
                if (!loadAllowed && menuSelection[menuLevel] == 1) {
                    menuSelection[menuLevel]
                            = (byte) ((menuSelection[menuLevel] + 1) % menuRows);
                }
            }
        }

        GameScreen.needsRedraw = true;
    }

    /**
     * Draws the options page: three labels in a column left of centre, a gold frame around the
     * selected one, the volume bar beside the top row and an icon when helpEnabled is set.
     */
    private static void drawOptionsMenu(Graphics graphics) {
        graphics.setColor(0xFCEADC);
        // The rows sit fontHeight + 10 above centre, at centre and 10 below, each lifted half a
        // font height; 20 is TOP|LEFT.
        graphics.drawString("Volume", centerX - 70,
                centerY - 10 - fontHeight - (fontHeight >> 1), 20);
        graphics.drawString("Help       ", centerX - 70,
                centerY - (fontHeight >> 1), 20);
        graphics.drawString("Back", centerX - 70,
                centerY + 10 + (fontHeight >> 1), 20);
        graphics.setColor(0xEEB630);
        if (menuSelection[menuLevel] == 0) {
            graphics.drawRect(centerX - 73,
                    centerY - 10 - fontHeight - (fontHeight >> 1),
                    font.stringWidth("Volume") + 6, fontHeight);
        } else if (menuSelection[menuLevel] == 1) {
            // The frame is sized to "Help" without the padding spaces in the drawn label.
            graphics.drawRect(centerX - 73, centerY - (fontHeight >> 1),
                    font.stringWidth("Help") + 6, fontHeight);
        } else if (menuSelection[menuLevel] == 2) {
            graphics.drawRect(centerX - 73,
                    centerY + 10 + (fontHeight >> 1),
                    font.stringWidth("Back") + 6, fontHeight);
        }

        // The packed value carries both the bar's maximum and its current level in one int.
        drawUnitBar(graphics,
                centerX + 8,
                centerY - 10 - fontHeight - 8,
                true,
                maxVolume << 16 | volume & 0xFFFF, false, false, false, 0,
                62);
        if (helpEnabled) {
            // The clip limits the blit to the 16x16 icon cell and stays set after this method
            // returns.
            graphics.setClip(centerX + 52, centerY - 8, 16, 16);
            drawRegion(graphics, iconSheet, 80, 16, 16, 16,
                    centerX + 60, centerY, 3);
        }
    }

    /**
     * Draws the credits as an endless loop that moves up one pixel per call. It sets needsRedraw
     * every time so drawing never stops while this page is shown. An empty creditLines array would
     * cause a division by zero here.
     */
    private static void drawCredits(Graphics g) {
        scrollOffset %= fontHeight * creditLines.length;
        int lineIndex = scrollOffset / fontHeight;
        g.setClip(10, 18, 188, 172);
        g.setColor(0xFFFFFF);

        for (int y = 14 - scrollOffset % fontHeight; y < 188; y += fontHeight) {
            // Line indices wrap modulo the line count, so the top of the text follows its end with
            // no gap; 17 is TOP|HCENTER.
            g.drawString(creditLines[lineIndex % creditLines.length], centerX,
                    y, 17);
            lineIndex++;
        }

        scrollOffset++;
        GameScreen.needsRedraw = true;
    }

    private static void drawSaveGames(Graphics graphics) {
        graphics.setColor(0);
        graphics.setFont(largeFont);
        graphics.drawString("Savegames", 104,
                16 - (largeFont.getHeight() >> 1), 17);
        // Save slots are 56 pixels apart, starting at y 46, and menuSelection[1] picks the framed
        // one.
        graphics.drawRect(6, 46 + menuSelection[1] * 56, 196, 36);
    }

    /**
     * Draws four 32-pixel title rows starting at centerY - 32. The selected row gets a gold frame
     * and light text, and the others are drawn in a dimmer tone.
     */
    private static void drawTitleMenu(Graphics graphics) {
        graphics.setFont(font);
        if (menuSelection[0] != 0) {
            graphics.setColor(0xD4B48D);
        } else {
            graphics.setColor(0xEEB630);
            graphics.drawRect(centerX - 40, centerY - 32, 79, 32);
            graphics.setColor(0xFCEADC);
        }

        // Shift binds looser than minus, so this is (32 - height) >> 1; a 14-pixel font gives 9
        // and centres the text in its row.
        graphics.drawString("New Game", centerX,
                centerY - 32 + (32 - font.getHeight() >> 1), 17);
        if (menuSelection[0] != 1) {
            graphics.setColor(0xD4B48D);
        } else {
            graphics.setColor(0xEEB630);
            graphics.drawRect(centerX - 40, centerY - 32 + 32, 79, 32);
            graphics.setColor(0xFCEADC);
        }

        graphics.drawString("Load Game", centerX,
                centerY - 32 + 32
                + (32 - font.getHeight() >> 1), 17);
        if (menuSelection[0] != 2) {
            graphics.setColor(0xD4B48D);
        } else {
            graphics.setColor(0xEEB630);
            graphics.drawRect(centerX - 40, centerY - 32 + 64, 79, 32);
            graphics.setColor(0xFCEADC);
        }

        graphics.drawString("Options", centerX,
                centerY - 32 + 64
                + (32 - font.getHeight() >> 1), 17);
        if (menuSelection[0] != 3) {
            graphics.setColor(0xD4B48D);
        } else {
            graphics.setColor(0xEEB630);
            graphics.drawRect(centerX - 40, centerY - 32 + 96, 79, 32);
            graphics.setColor(0xFCEADC);
        }

        graphics.drawString("Credits", centerX,
                centerY - 32 + 96
                + (32 - font.getHeight() >> 1), 17);
    }

    /**
     * Draws the skill list of the current member in the box from y 38 to 122, with the selected
     * skill's detail panel below it. It returns after the header when the member has no skills.
     */
    private static void drawSpellList(Graphics g) {
        drawHeader(g);
        g.setColor(0);
        if (GameData.party[charIndex].skills == null || GameData.party[charIndex].skills.length == 0) {
            return;
        }

        int i = listStart;
        // Scroll position in percent: cursor 5 of 20 skills gives 25.
        int scrollbarY = pageRow * 100 / GameData.party[charIndex].skills.length;
        drawScrollBar(g, 198, 53, 60, scrollbarY);
        g.setClip(6, 38, 180, 84);

        // Bits 8-15 pick the FrameEntry.table entry, bits 4-7 give a level that is shown plus one,
        // and bits 0-3 are the last argument to drawRow. Rows stop at the box bottom or at the end
        // of the list.
        int drawY = 38;
        // each skill entry packs table index, level and value into one number
        for (; drawY < 122 && i < GameData.party[charIndex].skills.length; drawY += fontHeight, i++) {
            if (i == pageRow) {
                g.setColor(0xEEB630);
                g.fillRect(6, drawY, 180, fontHeight);
                // setLevel changes the shared table entry before its details are drawn, so the
                // panel shows this skill's level.
                FrameEntry.table[GameData.party[charIndex].skills[i] >> 8 & 0xFF]
                        .setLevel(GameData.party[charIndex].skills[i] >> 4 & 15);
                FrameEntry.table[GameData.party[charIndex].skills[i] >> 8 & 0xFF].drawDetails(
                        g, 6, 134, 196, 68, false,
                        GameData.party[charIndex].altState);
            }

            // The list clip is applied again before each row, so every row stays inside the box
            // after the detail panel has been drawn.
            g.setClip(6, 38, 180, 84);
            g.setColor(0);
            FrameEntry.table[GameData.party[charIndex].skills[i] >> 8 & 0xFF].drawRow(g,
                    6, drawY,
                    (GameData.party[charIndex].skills[i] >> 4 & 0xf) + 1,
                    GameData.party[charIndex].skills[i] & 15,
                    180);
        }
    }

    private static void drawScrollBar(Graphics g, int x, int y,
            int length, int percent) {
        g.setClip(198, 53, 4, 64);
        // Percent is clamped at 100, so the 4-pixel thumb moves over 60 pixels from y 53: 50
        // percent puts it at 83.
        if (percent > 100) {
            percent = 100;
        }

        drawRegion(g, iconSheet, 64, 92, 4, 4, 198,
                53 + percent * 60 / 100, 20);
    }

    /**
     * Draws the member's equipment and inventory as one scrolling list. Row 0 is an Equipment
     * header, rows 1 and 2 are the two equipment pieces with their sockets, row 3 is an Items
     * header, and row n from 4 on is inventory element n - 4.
     */
    private static void drawInventoryList(Graphics g) {
        g.setFont(font);
        drawHeader(g);
        int startIndex = listStart;
        // The divisor size + 3 is the index of the last row, so the thumb reaches the bottom on
        // the last item.
        int scrollbarY = pageRow * 100 / (GameData.inventory.size() + 3);
        drawScrollBar(g, 198, 53, 60, scrollbarY);
        g.setClip(6, 38, 180, 84);

        Item item = null;
        int i = 0;
        // The loop ends when the box is full or past row size + 3, the last inventory row; rows
        // are at least 14 pixels tall.
        int y = 38;
        // rows 0-2 are the equipment section, row 3 the items header, then the inventory
        for (i = 0; y < 122 && startIndex - 4 < GameData.inventory.size(); y += fontHeight, startIndex++) {
            if (startIndex == pageRow) {
                g.setColor(0xEEB630);
                // While picking, only the 10-pixel socket cell at 147 + 10 * itemSlot is
                // highlighted, and the panel shows the item in that socket, if any.
                if (pickingSocket) {
                    g.fillRect(147 + itemSlot * 10, y, 10,
                            fontHeight < 14 ? 14 : fontHeight);
                    if (GameData.party[charIndex].equipment[pageRow
                            == 1 ? 2 : 4][itemSlot + 1] > 0) {
                        item = Item.catalog[GameData.party[charIndex].equipment[pageRow
                                == 1 ? 2 : 4][itemSlot + 1] - 1];
                        item.drawDetails(g, 6, 134, 196, 68,
                                pageRow == 2 ? 1 : 2);
                    }
                } else {
                    // Equipment rows get a narrower highlight, 139 pixels, so the socket icons to
                    // the right stay unmarked.
                    item = null;
                    if (startIndex < 3) {
                        g.fillRect(6, y, 139, fontHeight < 14 ? 14 : fontHeight);
                        if (GameData.party[charIndex].equipment[pageRow
                                == 1 ? 2 : 4][0] > 0) {
                            item = Item.catalog[GameData.party[charIndex].equipment[pageRow
                                    == 1 ? 2 : 4][0] - 1];
                        }
                    } else {
                        g.fillRect(6, y, 180, fontHeight < 14 ? 14 : fontHeight);
                        item = (Item) GameData.inventory.elementAt(startIndex - 4);
                    }

                    if (item != null) {
                        item.drawDetails(g, 6, 134, 196, 78, 0);
                    }
                }

                g.setClip(6, 38, 180, 84);
            }

            if (startIndex == 0) {
                g.setColor(0xEF1000);
                g.fillRect(6, y, 180, fontHeight < 14 ? 14 : fontHeight);
                g.setColor(0);
                g.drawString("Equipment", 8, y, 20);
            } else if (startIndex < 3) {
                short itemId;
                // An id of 0 or less means nothing is equipped and the placeholder label is drawn;
                // otherwise the catalog entry is id - 1.
                if ((itemId = GameData.party[charIndex].equipment[startIndex == 1 ? 2 : 4][0]) > 0) {
                    item = Item.catalog[itemId - 1];
                    item.drawRow(g, 6, y, false, true,
                            fontHeight < 14 ? 14 : fontHeight, false, true);
                    // Each socket draws an empty icon, and a filled icon over it when its entry
                    // after [0] is positive.
                    for (i = 0; i < item.slotCount; i++) {
                        drawRegion(g, iconSheet, 32, 16, 8, 8,
                                148 + i * 10, y + 7, 6);
                        if (GameData.party[charIndex].equipment[startIndex == 1 ? 2 : 4][i + 1] > 0) {
                            drawRegion(g, iconSheet, 40,
                                    16, 8, 8,
                                    148 + i * 10, y + 7, 6);
                        }
                    }
                } else {
                    g.setColor(0, 0, 0);
                    g.drawString(sectionLabels[startIndex == 1 ? 0 : 1],
                            24, y, 20);
                }
            } else if (startIndex == 3) {
                g.setColor(0xEF1000);
                g.fillRect(6, y, 180, fontHeight < 14 ? 14 : fontHeight);
                g.setColor(0, 0, 0);
                g.drawString("Items", 8, y, 20);
            } else {
                item = (Item) GameData.inventory.elementAt(startIndex - 4);
                item.drawRow(g, 6, y, false, true,
                        fontHeight < 14 ? 14 : fontHeight, true, true);
            }
        }
    }

    /**
     * Draws the top bar: the previous member's name at the left, the next one's at the right, and
     * the current one centred at x 104 on a red band 64 pixels wide.
     */
    private static void drawHeader(Graphics g) {
        g.setColor(0, 0, 0);
        // Adding party.length before the modulo keeps the index non-negative: with 3 members and
        // charIndex 0, the previous member is 2 and the next is 1.
        g.drawString(bytesToText(GameData.party[(charIndex
                + GameData.party.length - 1) % GameData.party.length].name), 17,
                16 - (fontHeight >> 1), 20);
        g.drawString(bytesToText(GameData.party[(charIndex + 1) % GameData.party.length].name),
                191, 16 - (fontHeight >> 1), 24);
        g.setColor(0xEF1000);
        g.fillRect(72, 16 - (fontHeight >> 1), 64, fontHeight);
        g.setColor(0, 0, 0);
        g.drawString(bytesToText(GameData.party[charIndex].name), 104, 16 - (fontHeight >> 1), 17);
    }

    /**
     * Draws a 54-pixel gauge frame from three pieces and fills it with ten 5-pixel segments. The
     * clip shows only width / 2 pixels of them: 100 shows all 50, and 60 shows 30, which is six
     * segments.
     */
    private static void drawGauge(Graphics graphics, int x,
            int y, int width) {
        drawRegion(graphics, iconSheet, 0, 56, 16, 8, x, y, 20);
        drawRegion(graphics, iconSheet, 4, 56, 22, 8, x + 16, y, 20);
        drawRegion(graphics, iconSheet, 16, 56, 16, 8, x + 38, y, 20);
        graphics.setClip(x + 2, y + 2, width >> 1, 5);

        for (int i = 0; i < 50; i += 5) {
            drawRegion(graphics, iconSheet, 85, 50, 5, 4, x + 2 + i, y + 2, 20);
        }
    }

    /**
     * Draws the status page for the current member: the portrait, health and mana as current/max,
     * attack and defense, the experience gauge, four byte stats, one extra stat and the talent
     * grid.
     */
    private static void drawStatus(Graphics g) {
        drawHeader(g);
        // Width of the widest current/max text; the attack and defense column is placed just past
        // it.
        int valueWidth = font.stringWidth("999/999");

        g.setColor(0, 0, 0);
        drawPortrait(g, 6, 38, GameData.party[charIndex].portrait);
        // The full-screen clip is restored after the portrait so the icons and text that follow
        // aren't cut off.
        g.setClip(0, 0, 208, 208);
        drawRegion(g, iconSheet, 80, 0, 16, 16, 50, 40, 20);
        // maximum in the high 16 bits, current value in the low 16 bits
        int maxHp = GameData.party[charIndex].hp >> 16 & 0xffff;
        int hp = GameData.party[charIndex].hp & 0xffff;
        g.drawString(formatDigits(hp, 1000) + "/"
                + formatDigits(maxHp, 1000), 70, 48
                - (fontHeight >> 1), 20);
        int maxMp = GameData.party[charIndex].mp >> 16 & 0xffff;
        int mp = GameData.party[charIndex].mp & 0xffff;
        g.drawString(formatDigits(mp, 1000) + "/"
                + formatDigits(maxMp, 1000), 70, 64
                - (fontHeight >> 1), 20);
        // altState picks which of two 8x16 icons is shown between the two value rows.
        if (GameData.party[charIndex].altState) {
            drawRegion(g, iconSheet, 32, 48, 8, 16, 54, 56,
                    20);
        } else {
            drawRegion(g, iconSheet, 40, 48, 8, 16, 54, 56,
                    20);
        }

        drawRegion(g, iconSheet, 64, 48, 16, 16, 74 + valueWidth, 40,
                20);
        g.drawString("" + formatDigits(GameData.party[charIndex].attack, 1000),
                94 + valueWidth, 40, 20);
        drawRegion(g, iconSheet, 80, 64, 16, 16,
                74 + valueWidth, 56, 20);
        g.drawString("" + formatDigits(GameData.party[charIndex].defense, 1000),
                94 + valueWidth, 56, 20);
        drawRegion(g, iconSheet, 64, 64, 16, 16, 6, 80, 20);
        drawGauge(g, 26, 84, GameData.party[charIndex].expPercent());
        g.setClip(0, 0, 208, 208);
        // Experience numbers are shown only while the level is below the low byte of levelCap; at
        // the cap a fixed placeholder is drawn.
        if ((GameData.party[charIndex].levelCap & 255) > GameData.party[charIndex].level) {
            g.drawString(formatDigits(GameData.party[charIndex].exp, 100000)
                    + "/"
                    + formatDigits(GameData.party[charIndex].nextExp, 100000),
                    202, 80, 24);
        } else {
            g.drawString("xxxxx/xxxxx", 202, 80, 24);
        }

        // four stats packed one byte each
        loopCounter = 3;
        // Row i shows byte (3 - i) * 8: row 0 at y 100 shows bits 24-31 and row 3 at y 154 shows
        // bits 0-7, each next to the icon at source x 16 * i.
        while (loopCounter != -1) {
            drawRegion(g, iconSheet, loopCounter << 4, 64, 16,
                    16, 10,
                    100 + loopCounter * 18, 20);
            g.drawString(
                    formatDigits(GameData.party[charIndex].stats
                            >> (3 - loopCounter << 3)
                            & 0xFF, 100),
                    30, 100 + loopCounter * 18, 20);
            --loopCounter;
        }

        drawRegion(g, iconSheet, 144, 16, 16, 16, 10, 172, 20);
        g.drawString(formatDigits(GameData.party[charIndex].extraStat, 100), 30, 172, 20);
        // The talent grid starts just right of the two-digit stat column, in line with the first
        // stat row.
        drawTalentGrid(g, 30 + font.stringWidth("99"), 100, 18);
    }
}
