/*
 * A GameCanvas whose static fields hold all menu state: handleInput reads bit 16 (select) and bit
 * 32 (back) of inputFlags and acts on the first of three layers that is active: a confirmation
 * prompt, a one-time help dialog, or the menu picked by menuLevel and menuSelection. Menu entry
 * methods reset cursors and call renderScreen with a mode byte, while handlers that only change
 * state set needsRedraw. Equipment changes go through equipItem or the socket branches, which edit
 * a character's cellGrid, balance GameData item counts and then call refresh. clampMenuScroll
 * keeps the list cursors in range, and loadSaveSlots packs three save records into longs that
 * drawSaveSlot draws.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

  private final int screenWidth;
  private final int canvasHeight;
  protected static Effect2 activeSprite = null;
  private static int errorCode = 0;
  /**
   * Its low bit makes loadSaveSlots preselect top entry 1, and going back from the top menu sets
   * it to 4.
   */
  protected static short screenState = 0;
  private static Graphics screenGraphics = null;
  protected static int[][] cellGrid = null;
  protected static Equipment[] entities;
  private static int frameIndex;
  private static int visibleColEnd;
  private static int visibleRowEnd;
  private static int visibleColStart;
  private static int visibleRowStart;
  private static byte[] spriteData;
  private static byte collisionBit;
  /**
   * Set by handlers that change state without calling renderScreen themselves.
   */
  protected static boolean needsRedraw = false;
  /**
   * True while a help dialog is being stepped through: showDialog is called when it is set, and it
   * clears when advanceDialog returns false, so handleInput then only advances the dialog.
   */
  private static boolean helpDialogOpen = false;
  /**
   * Says which one-time help flag to clear when the dialog ends: 0 clears itemsHelp, 1 clears
   * spellsHelp, 2 clears statusHelp and 7 clears talentsHelp.
   */
  private static int dialogIndex = 0;
  private static int inputFlags = 0;
  protected static Image spriteSheet = null;
  protected static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  protected static int fontHeight = font.getHeight();
  protected static Image iconSheet = null;
  private static Image faceImage = null;
  /**
   * While this is true, each of the four flags below lets its help dialog show once.
   */
  private static boolean helpEnabled = true;
  private static boolean itemsHelp = true;
  private static boolean spellsHelp = true;
  private static boolean statusHelp = true;
  private static boolean talentsHelp = true;
  /**
   * Remembered selection for each menu level; index 0 is the top menu.
   */
  private static byte[] menuSelection = new byte[3];
  private static byte menuLevel = 0;
  private static byte menuRows = 0;
  private static int chooserIndex = 0;
  /**
   * Cursor and scroll for the candidate list in equipMode or runeMode; entry 0 means "remove",
   * so entry n is equipCandidates element n-1.
   */
  private static int listCursor = 0;
  private static Vector equipCandidates = new Vector();
  /**
   * Socket offset within a cellGrid row; the socket used is column itemSlot + 1.
   */
  private static int itemSlot = 0;
  /**
   * 1 shows a prompt that any key simply closes; 2 makes select call restart(false).
   */
  private static byte confirmMode = 0;
  private static boolean loadAllowed = false;
  /**
   * Three longs per slot: up to four 1-based equipment type bytes, the value shown after "L:", and
   * a value whose top bits feed the gauge.
   */
  private static long[] saveSlots = null;
  private static int listScroll = 0;
  private static byte[] cachedData = null;
  private static short listStart = 0;
  /**
   * On the item page rows 1 and 2 are the two fixed equipment rows, row 3 is a gap and rows from 4
   * map to GameData.items index pageRow - 4.
   */
  private static short pageRow = 1;
  private static short charIndex = 0;
  /**
   * The four flags below are sub-states of the item page; back clears them all at once.
   */
  private static boolean chooserOpen = false;
  private static boolean equipMode = false;
  private static boolean pickingSocket = false;
  private static boolean runeMode = false;

  /**
   * Each slot is a 56-pixel band from y = 40, so slot 1 covers y 96 to 143.
   */
  private static void drawSaveSlot(int slot) {
    screenGraphics.setColor(15196376);
    screenGraphics.fillRect(0, 40 + slot * 56, 208, 48);
    screenGraphics.setColor(0);
    // A zero low byte in the first long marks an empty slot, which gets only the background and
    // frame.
    if (slot < saveSlots.length / 3 && (saveSlots[slot * 3] & 0xFF) != 0) {
      int i;
      // Reads bytes from the low end and stops at the first zero, so i ends as the number of
      // icons; with 0x0302 it draws type indexes 1 and 2, and the text starts at x = 48.
      for (i = 0; i < 4 && (saveSlots[slot * 3] >> (i << 3) & 0xFF) != 0; ++i)
        GameData.equipmentTypes[(int)((saveSlots[slot * 3] >> (i << 3)) & 0xFF) - 1].draw(screenGraphics, 8 + i * 18, 48 + slot * 56, (byte)2);

      screenGraphics.drawString("L: " + saveSlots[slot * 3 + 1], 12 + i * 18, 48 + slot * 56, 20);
      drawGauge(screenGraphics, 12 + i * 18, 50 + slot * 56 + fontHeight, saveSlots[slot * 3 + 2] >> 5);
    }

    drawFrame(screenGraphics, 0, 40 + slot * 56, 208, 48);
    // The third slot is labelled as the auto save.
    if (slot == 2) {
      screenGraphics.drawString("Auto", 208 - font.stringWidth("Auto") - 6, 48 + slot * 56, 20);
      screenGraphics.drawString("save", 208 - font.stringWidth("save") - 6, 50 + slot * 56 + fontHeight, 20);
    }

  }

  /**
   * Zero-pads value to the digit count of limit - 1: value 7 with limit 100 uses divisors 10 and 1
   * and gives "07", while any value of 100 or more gives "99".
   */
  protected static String formatDigits(int value, int limit) {
    String result = "";
    if (value < limit) {
      for (int divisor = limit / 10; divisor > 0; divisor /= 10)
        result = result + value / divisor % 10;
    } else {
      result = "" + (limit - 1);
    }

    return result;
  }

  /**
   * The confirmation prompt takes priority over the help dialog, and both over the menus; each
   * handled bit is cleared so one press acts only once.
   */
  private void handleInput() {
    if (confirmMode != 0) {
      if ((inputFlags & 16) != 0) {
        if (confirmMode == 2) {
          confirmMode = 0;
          restart(false);
        } else {
          confirmMode = 0;
          needsRedraw = true;
        }

        // -17 is ~16, so only the select bit is cleared.
        inputFlags &= -17;
        return;
      }

      if ((inputFlags & 32) != 0) {
        confirmMode = 0;
        needsRedraw = true;
        inputFlags &= -33;
        return;
      }
    } else if (helpDialogOpen) {
      if ((inputFlags & 16) != 0) {
        // When the dialog ends, the flag for dialogIndex is cleared so that this help never shows
        // again.
        if (!(helpDialogOpen = advanceDialog())) {
          if (dialogIndex == 0)
            itemsHelp = false;
          else if (dialogIndex == 1) {
            spellsHelp = false;
          } else if (dialogIndex == 2) {
            statusHelp = false;
          } else if (dialogIndex == 7) {
            talentsHelp = false;
          }
        }

        inputFlags &= -17;
        return;
      }
    } else {
      if ((inputFlags & 16) != 0) {
        inputFlags &= -17;
        switch (menuLevel) {
          case 0:
            // Top entry 0 opens the item page on row 1, the first equipment row.
            if (menuSelection[0] == 0) {
              menuSelection[1] = 0;
              menuSelection[0] = 0;
              menuLevel = 1;
              pageRow = 1;
              listStart = 0;
              clampMenuScroll(true);
              renderScreen((byte)4);
              // The menu is drawn before the help dialog starts, so the dialog appears over the
              // new page.
              if (helpEnabled && itemsHelp) {
                helpDialogOpen = true;
                dialogIndex = 0;
                showDialog(3, 7);
                return;
              }
            } else if (menuSelection[0] == 1) {
              menuSelection[1] = 0;
              menuLevel = 1;
              pageRow = 0;
              listStart = 0;
              clampMenuScroll(true);
              renderScreen((byte)4);
              if (helpEnabled && talentsHelp) {
                helpDialogOpen = true;
                dialogIndex = 7;
                showDialog(7, 7);
                return;
              }
            } else {
              if (menuSelection[0] == 2) {
                openSpellsPage();
                if (helpEnabled && spellsHelp) {
                  helpDialogOpen = true;
                  dialogIndex = 1;
                  showDialog(4, 7);
                  return;
                }
              } else if (menuSelection[0] == 3) {
                openStatusPage();
                if (helpEnabled && statusHelp) {
                  helpDialogOpen = true;
                  dialogIndex = 2;
                  showDialog(5, 7);
                  return;
                }
              } else if (menuSelection[0] == 4) {
                loadSaveSlots(true);
                return;
              } else if (menuSelection[0] == 5) {
                // Mode 1 never restarts, because only mode 2 calls restart.
                confirmMode = 1;
                needsRedraw = true;
                return;
              }
            }

            return;
          case 1:
            // At level 1, top entry 4 is the save page; select writes the highlighted slot and
            // goes back to the top menu.
            if (menuSelection[0] == 4) {
              saveGame(menuSelection[1]);
              resetMenu();
              return;
            }

            // This page only reports through errorCode: 2 when the character has no equipment, and
            // 10 or 1 for an occupied slot, depending on whether the slot's low four bits are at
            // least 4.
            if (menuSelection[0] == 1) {
              if (GameData.characters[charIndex].equipCount > 0) {
                if (pageRow >= 0 && !GameData.characters[charIndex].isSlotFree(pageRow, false))
                  if ((GameData.characters[charIndex].slotInfo[pageRow] & 15) >= 4)
                    errorCode = 10;
                  else
                    errorCode = 1;

              } else {
                errorCode = 2;
              }

              needsRedraw = true;
              return;
            }

            Item item;
            // Rows 1 and 2 edit cellGrid rows 2 and 4; column 0 of a row holds an item id + 1 and
            // columns 1 to 4 hold its sockets.
            if (menuSelection[0] == 0 && pageRow > 0 && pageRow < 3) {
              if (chooserOpen) {
                // In the chooser, chooserIndex 0 closes it, 1 lists replacement items and 2 starts
                // socket picking.
                if (chooserIndex == 0) {
                  chooserOpen = false;
                  needsRedraw = true;
                  return;
                }

                if (chooserIndex == 1) {
                  equipCandidates.setSize(0);
                  int wantedType = -1;
                  switch (pageRow) {
                    case 1:
                      // Row 1 accepts itemType 33 and row 2 accepts itemType 48.
                      wantedType = 33;
                      break;
                    case 2:
                      wantedType = 48;
                  }

                  // the currently equipped item is listed first
                  if (GameData.characters[charIndex].cellGrid[pageRow == 1 ? 2 : 4][0] > 0)
                    equipCandidates.addElement(Item.itemTable[GameData.characters[charIndex].cellGrid[pageRow == 1 ? 2 : 4][0] - 1]);

                  // Walks the inventory backwards and skips any item already listed, so the
                  // equipped item appears only once, in first place.
                  for (int index = GameData.items.size() - 1; index != -1; --index) {
                    Item candidate;
                    if (!equipCandidates.contains(candidate = (Item)GameData.items.elementAt(index)) && candidate.itemType == wantedType && candidate.fitsLevel(GameData.characters[charIndex].level))
                      equipCandidates.addElement(candidate);
                  }

                  chooserOpen = false;
                  equipMode = true;
                  listCursor = 0;
                  listScroll = 0;
                  needsRedraw = true;
                  return;
                }

                if (chooserIndex == 2) {
                  pickingSocket = true;
                  itemSlot = 0;
                  listCursor = 0;
                  listScroll = 0;
                  chooserOpen = false;
                  needsRedraw = true;
                  return;
                }
              } else {
                if (runeMode) {
                  // Entry 0 empties the socket. Otherwise the chosen item goes through
                  // GameData.addItem and any previous socket item through removeItem, the same
                  // bookkeeping equipItem uses.
                  if (listCursor == 0) {
                    if (GameData.characters[charIndex].cellGrid[pageRow == 1 ? 2 : 4][itemSlot + 1] > 0) {
                      GameData.removeItem(GameData.characters[charIndex].cellGrid[pageRow == 1 ? 2 : 4][itemSlot + 1] - 1, 1);
                      GameData.characters[charIndex].cellGrid[pageRow == 1 ? 2 : 4][itemSlot + 1] = 0;
                      GameData.characters[charIndex].refresh();
                    }
                  } else {
                    GameData.addItem(item = (Item)equipCandidates.elementAt(listCursor - 1), 1);
                    if (GameData.characters[charIndex].cellGrid[pageRow == 1 ? 2 : 4][itemSlot + 1] > 0)
                      GameData.removeItem(GameData.characters[charIndex].cellGrid[pageRow == 1 ? 2 : 4][itemSlot + 1] - 1, 1);

                    GameData.characters[charIndex].cellGrid[pageRow == 1 ? 2 : 4][itemSlot + 1] = (short)(item.itemId + 1);
                    GameData.characters[charIndex].refresh();
                  }

                  runeMode = false;
                  needsRedraw = true;
                  return;
                }

                // Lists category 7 items that fit the character's level, then switches to
                // runeMode; itemSlot is still 0, so socket 1 is the one edited.
                if (pickingSocket) {
                  equipCandidates.setSize(0);

                  for (int index = GameData.items.size() - 1; index != -1; --index)
                    if ((item = (Item)GameData.items.elementAt(index)).category() == 7 && item.fitsLevel(GameData.characters[charIndex].level))
                      equipCandidates.addElement(item);

                  runeMode = true;
                  pickingSocket = false;
                  needsRedraw = true;
                  return;
                }

                if (equipMode) {
                  // Removing the main item also empties all four sockets and returns their items
                  // through removeItem.
                  if (listCursor == 0) {
                    if (GameData.characters[charIndex].cellGrid[pageRow == 1 ? 2 : 4][0] > 0) {
                      GameData.removeItem(GameData.characters[charIndex].cellGrid[pageRow == 1 ? 2 : 4][0] - 1, 1);

                      for (int socket = 1; socket < 5; ++socket)
                        if (GameData.characters[charIndex].cellGrid[pageRow == 1 ? 2 : 4][socket] > 0) {
                          GameData.removeItem(GameData.characters[charIndex].cellGrid[pageRow == 1 ? 2 : 4][socket] - 1, 1);
                          GameData.characters[charIndex].cellGrid[pageRow == 1 ? 2 : 4][socket] = 0;
                        }

                      GameData.characters[charIndex].cellGrid[pageRow == 1 ? 2 : 4][0] = 0;
                      GameData.characters[charIndex].refresh();
                    }
                  } else {
                    // When the slot is occupied, entry 1 is the equipped item itself, so choosing
                    // it changes nothing.
                    if (((GameData.characters[charIndex].cellGrid[pageRow == 1 ? 2 : 4][0] == 0 ? 1 : 0) | (listCursor > 1 ? 1 : 0)) != 0)
                      equipItem(item = (Item)equipCandidates.elementAt(listCursor - 1), pageRow == 1 ? 2 : 4);
                  }

                  equipMode = false;
                  needsRedraw = true;
                  return;
                }

                // A negative column 0 marks a locked row, and no chooser opens for it.
                if (GameData.characters[charIndex].cellGrid[pageRow == 1 ? 2 : 4][0] < 0)
                  return;

                chooserIndex = 1;
                chooserOpen = true;
                needsRedraw = true;
                return;
              }

              return;
            }

            if (menuSelection[0] == 0 && pageRow > 3) {
              // Category and kind pick the cellGrid row: category 2 kinds 0 to 4 go to rows 0, 2,
              // 3, 8 and 9; category 1 kind 1 goes to row 1; category 3 goes to row 4.
              if ((item = (Item)GameData.items.elementAt(pageRow - 4)).category() == 2) {
                if (item.kind() == 0) {
                  equipItem(item, 0);
                  return;
                }

                if (item.kind() == 1) {
                  equipItem(item, 2);
                  return;
                }

                if (item.kind() == 2) {
                  equipItem(item, 3);
                  return;
                }

                if (item.kind() == 3) {
                  equipItem(item, 8);
                  return;
                }

                if (item.kind() == 4) {
                  equipItem(item, 9);
                  return;
                }
              } else if (item.category() == 1) {
                if (item.kind() == 1) {
                  equipItem(item, 1);
                  return;
                }

                if (item.kind() == 0) {
                  // For category 1 kind 0, row 6 is used when it is empty or its item's bonus with
                  // argument 7 is not negative; otherwise row 7 is used.
                  if (GameData.characters[charIndex].cellGrid[6][0] <= 0) {
                    equipItem(item, 6);
                    return;
                  }

                  if (Item.itemTable[GameData.characters[charIndex].cellGrid[6][0] - 1].bonus(GameData.characters[charIndex], 7) >= 0) {
                    equipItem(item, 6);
                    return;
                  }

                  equipItem(item, 7);
                  return;
                }
              } else if (item.category() == 3) {
                equipItem(item, 4);
                return;
              }
            }

            return;
        }

        return;
      }

      if ((inputFlags & 32) != 0) {
        inputFlags &= -33;
        switch (menuLevel) {
          case 0:
            // Going back from the top menu drops save data, selects entry 5 and sets screenState to 4.
            releaseSaveData();
            menuSelection[0] = 5;
            clearState();
            screenState = 4;
            needsRedraw = true;
            return;
          case 1:
            if (menuSelection[0] == 1) {
              // The cached data is only dropped when leaving the page of top entry 1.
              cachedData = null;
              System.gc();
            }

            // Back first closes any open sub-state, and only a second back returns to the top
            // menu.
            if (!chooserOpen && !equipMode && !pickingSocket && !runeMode) {
              resetMenu();
              return;
            }

            equipMode = false;
            pickingSocket = false;
            chooserOpen = false;
            runeMode = false;
            needsRedraw = true;
            return;
          case 2:
            menuLevel = 1;
            return;
          case 3:
            menuLevel = 2;
        }
      }

    }
  }

  /**
   * A level mismatch only sets errorCode 4; a row holding -1 is locked and is left unchanged.
   */
  private static void equipItem(Item item, int slot) {
    if (!item.fitsLevel(GameData.characters[charIndex].level)) {
      errorCode = 4;
      needsRedraw = true;
    } else {
      if (GameData.characters[charIndex].cellGrid[slot][0] == -1)
        return;

      if (GameData.characters[charIndex].cellGrid[slot][0] == 0) {
        GameData.characters[charIndex].cellGrid[slot][0] = (short)(item.itemId + 1);
        GameData.addItem(item, 1);
        clampMenuScroll(false);
        GameData.characters[charIndex].refresh();
        needsRedraw = true;
      } else {
        // Replacing, for example, stored value 6 (item id 5) with item id 9: the sockets are
        // emptied, 10 is stored, then removeItem(5, 1) and addItem(item, 1) are called.
        int previousId = GameData.characters[charIndex].cellGrid[slot][0] - 1;

        for (int socket = 1; socket < 5; ++socket) {
          if (GameData.characters[charIndex].cellGrid[slot][socket] > 0) {
            GameData.removeItem(GameData.characters[charIndex].cellGrid[slot][socket] - 1, 1);
            GameData.characters[charIndex].cellGrid[slot][socket] = 0;
          }
        }

        GameData.characters[charIndex].cellGrid[slot][0] = (short)(item.itemId + 1);
        GameData.removeItem(previousId, 1);
        GameData.addItem(item, 1);
        GameData.characters[charIndex].refresh();
        needsRedraw = true;
      }

    }
  }

  protected static void showTitleMenu() {
    menuLevel = 0;
    // Load Game is offered when at least one save exists or hasAutoSave returns true.
    loadAllowed = countSaves() > 0 || hasAutoSave();
    menuRows = 4;
    // The top menu draws only entries 0 to 3 here, so a higher remembered selection is reset to 0.
    if (menuSelection[menuLevel] > 3) {
      menuSelection[menuLevel] = 0;
    }

    renderScreen((byte)1);
  }

  private static void resetMenu() {
    menuLevel = 0;
    menuRows = 6;
    loadAllowed = false;
    renderScreen((byte)2);
  }

  private static void openSpellsPage() {
    menuSelection[1] = 0;
    menuLevel = 1;
    pageRow = 0;
    listStart = 0;
    clampMenuScroll(true);
    renderScreen((byte)4);
  }

  protected static void loadSaveSlots(boolean advance) {
    // Odd screenState values make the load page start from top entry 1.
    if ((screenState & 1) != 0) {
      menuSelection[0] = 1;
    }

    menuLevel = 1;
    menuRows = countSaves();
    // With no saves and advance false, the cursor starts on slot 2, the auto save.
    menuSelection[1] = menuRows == 0 && !advance ? (byte)2 : 0;
    // three entries per save slot
    long[] slots = saveSlots = new long[9];
    byte[] data = null;
    ByteArrayInputStream byteStream =  null;
    DataInputStream dataStream =  null;

    for (int slotIndex = 0; slotIndex < slots.length / 3; ++slotIndex) {
      // Slots are read from records "VD_M0" to "VD_M2", and a slot whose record comes back null is
      // left at zero.
      if ((data = readRecord("VD_M" + slotIndex, 0)) != null) {
        byteStream = new ByteArrayInputStream(data);
        dataStream = new DataInputStream(byteStream);

        try {
          byte count = dataStream.readByte();
          slots[slotIndex * 3] = 0L;

          for (int slotPos = 0; slotPos < count; ++slotPos) {
            // The record starts with a count byte and then eight-byte entries; the first byte of
            // each entry plus one fills byte slotPos. Entries with first bytes 0 and 4 give
            // 0x0501.
            slots[slotIndex * 3] |= (long)((dataStream.readByte() & 255) + 1 << (slotPos << 3));
            dataStream.skipBytes(7);
          }

          // After the entries, one byte is skipped, then an int and a long are read as the second
          // and third values.
          dataStream.skipBytes(1);
          slots[slotIndex * 3 + 1] = dataStream.readInt();
          slots[slotIndex * 3 + 2] = dataStream.readLong();
        } catch (IOException readErr) {
          // a truncated record keeps what was read so far
        } finally {
          try {
            dataStream.close();
            byteStream.close();
          } catch (IOException closeErr) {
            closeErr.printStackTrace();
          }
        }

        System.gc();
      }
    }

    if (advance) {
      // menuRows starts as the save count, and advance raises it by one, to at most 2.
      menuRows = (byte)(menuRows < 2 ? menuRows + 1 : menuRows);
    }
    renderScreen((byte)8);
  }

  private static void openStatusPage() {
    menuSelection[1] = 0;
    menuLevel = 1;
    renderScreen((byte)16);
  }

  private static void releaseSaveData() {
    saveSlots = null;
    cachedData = null;
    menuSelection[0] = 0;
    System.gc();
  }

  private static void fillTiledArea(Graphics graphics, int x, int y, int width, int height, int anchor) {
    // Draws 16-pixel tiles from the sprite sheet at (16, 0) and rounds up, so a width of 40 uses
    // columns 0, 16 and 32 and draws past the edge to 48.
    for (int column = 0; column < width; column += 16) {
      for (int row = 0; row < height; row += 16) {
        drawRegion(graphics, spriteSheet, 16, 0, 16, 16, column + x, row + y, 20);
      }
    }

  }

  private static void drawFrame(Graphics graphics, int x, int y, int width, int height) {
    // The four corner tiles are drawn first; the edges then fill the space between them.
    drawRegion(graphics, iconSheet, 0, 0, 16, 16, x, y, 20);
    drawRegion(graphics, iconSheet, 16, 0, 16, 16, x + width - 16, y, 20);
    drawRegion(graphics, iconSheet, 0, 8, 16, 16, x, y + height - 16, 20);
    drawRegion(graphics, iconSheet, 16, 8, 16, 16, x + width - 16, y + height - 16, 20);
    // Reducing width and height by 16 makes the edge loops stop before the right and bottom
    // corners: a width of 208 puts edge tiles at 16 to 176.
    width -= 16;
    height -= 16;

    int offset;
    for (offset = 16; offset < width; offset += 16) {
      drawRegion(graphics, iconSheet, 8, 0, 16, 16, x + offset, y, 20);
      drawRegion(graphics, iconSheet, 8, 8, 16, 16, x + offset, y + height, 20);
    }

    for (offset = 16; offset < height; offset += 16) {
      drawRegion(graphics, iconSheet, 0, 4, 4, 16, x, y + offset, 20);
      // The side strips are 4 pixels wide, and x + width + 12 puts the right strip flush against
      // the original right edge.
      drawRegion(graphics, iconSheet, 28, 4, 4, 16, x + width + 12, y + offset, 20);
    }

  }

  /**
   * forward says which way row 3 is skipped: when true it snaps up to row 2, otherwise down to row
   * 4, or back to row 2 if the inventory is empty.
   */
  private static void clampMenuScroll(boolean forward) {
    int size;
    if (!equipMode && !runeMode) {
      if (menuSelection[0] == 0) {
        size = GameData.items.size();
        if (pageRow < 1) {
          pageRow = 1;
        } else if (pageRow == 3 && forward) {
          pageRow--;
        } else if (pageRow == 3 && !forward) {
          if (size > 0) {
            pageRow++;
          } else {
            pageRow--;
          }
        } else if (pageRow > size + 3) {
          if (size > 0) {
            pageRow = (short)(size + 3);
          } else {
            pageRow = 2;
          }
        }
      } else if (menuSelection[0] == 2 || menuSelection[0] == 1) {
        if (menuSelection[0] == 2 && GameData.characters[charIndex].actions == null || menuSelection[0] == 1 && GameData.characters[charIndex].slotInfo == null) {
          // -1 means the character has no list for this page.
          pageRow = -1;
        } else if (pageRow < 0) {
          pageRow = 0;
        } else if (pageRow >= (menuSelection[0] == 1 ? GameData.characters[charIndex].slotInfo.length - 1 : GameData.characters[charIndex].actions.length - 1)) {
          pageRow = (byte)(menuSelection[0] == 1 ? GameData.characters[charIndex].slotInfo.length - 1 : GameData.characters[charIndex].actions.length - 1);
        }
      }

      if (pageRow <= 0) {
        listStart = 0;
      } else if (pageRow > 0 && listStart >= pageRow) {
        listStart = (short)(pageRow - 1);
      } else if (pageRow - listStart > 84 / (fontHeight < 14 ? 14 : fontHeight) - 2) {
        listStart = (short)(pageRow - (84 / (fontHeight < 14 ? 14 : fontHeight) - 2));
      }
    } else {
      if (listCursor < 0) {
        listCursor = 0;
      } else if (listCursor + 1 > equipCandidates.size()) {
        listCursor = equipCandidates.size();
      }

      if (listCursor > 0 && listScroll >= listCursor) {
        listScroll = listCursor - 1;
      } else if (listCursor - listScroll > 94 / (fontHeight < 14 ? 14 : fontHeight) - 2) {
        listScroll = (short)(listCursor - (94 / (fontHeight < 14 ? 14 : fontHeight) - 2));
      }
    }

  }
}
