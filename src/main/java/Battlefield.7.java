/*
 * Turns a packed unit table in the static byte buffer into Unit2 roster entries, forms the active
 * party and places the player on the map, then draws the menu screens. All state is static:
 * decodeUnits moves a read offset through dataBuffer and returns it. renderPanel picks one layout
 * from its flag byte and draws it into backgroundImage2 through currentGraphics, then raises
 * needsRedraw. drawRuneRow draws through that same currentGraphics, so renderPanel must run first.
 * drawItemList and drawEquipTabs draw into a Graphics they are given, using the static cursor, tab
 * and entry fields.
 */
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// Game canvas: decodes the packed unit table and draws the item list, the equipment tabs,
// the menu panels and the save rows.
public class Battlefield extends GameCanvas implements Runnable {
   public static int state = 0;
   private final Graphics screenGraphics;
   /**
    * Set by renderPanel to the graphics of backgroundImage2; drawRuneRow draws through it and
    * relies on that.
    */
   private static Graphics currentGraphics = null;
   public static Image screenImage;
   private static int tickCount;
   /**
    * Created once, on the first renderPanel call, and reused after that. It is 160x160 but panels
    * fill only the top-left 128x128.
    */
   private static Image backgroundImage2 = null;
   public static Unit2 player;
   public static boolean needsRedraw = false;
   private long lastTime;
   public static boolean paused = false;
   private static byte modeLow = 2;
   private static byte modeHigh = 4;
   /**
    * Source bytes for decodeUnits; bytes 1 and 2 also give the player's starting tile.
    */
   private static byte[] dataBuffer = null;
   /**
    * MIDP constants: proportional face, plain style, small size. fontHeight is read once when the
    * class loads.
    */
   public static Font menuFont = Font.getFont(64, 0, 8);
   public static int fontHeight = menuFont.getHeight();
   public static Image iconSheet = null;
   /**
    * Panel centre used by the title-backed layouts; renderPanel sets both anchors to 64, and
    * layout bit 1 then lowers the Y anchor to 48.
    */
   private static int anchorX = 0;
   private static int anchorY2 = 0;
   public static Image menuBackground = null;
   private static byte menuPage = 0;
   /**
    * Number of save rows the bit 8 layout draws, counting down from cursorStep-1 to 0.
    */
   private static byte cursorStep = 0;
   /**
    * 0, 1 or 2 selects which of "<<", "Equip" or "Rune" gets the highlight bar.
    */
   private static int activeTab = 0;
   /**
    * Row 0 is the "none" row, and row c above 0 shows entries element c-1.
    */
   private static int cursorIndex = 0;
   private static Vector entries = new Vector<>();
   /**
    * Three longs per save row: packed roster indices, a level, and a time value.
    */
   private static long[] saveSlots = null;
   private static int listScroll2 = 0;
   /**
    * 1 makes drawEquipTabs test gear slot 2 and any other value slot 4; in combat, 2 selects item
    * draw mode 1 and any other value mode 2.
    */
   private static short cursorIndex2 = 1;
   private static short playerIndex = 0;
   private static boolean selecting = false;
   private static boolean isCombat = false;
   /**
    * The player's position in pixels; playerY sits 16 below the unit's posY.
    */
   public static int playerX = 0;
   public static int playerY = 0;
   public static int destX = 0;
   public static int destY = 0;

   /**
    * Reads a count byte, then one record per unit: a name-length byte, the name, stat bytes, gear
    * flags, arrays and skill bytes. Returns the offset just past the last skill byte.
    */
   public static int decodeUnits(int p) {
      // The count is unsigned, so the roster holds 0 to 255 units.
      Unit2.unitRoster = new Unit2[dataBuffer[p++] & 255];
      // Cleared so the addActiveUnit calls below start from an empty party.
      Unit2.activeUnits = new Unit2[0];

      // Decode each unit from binary data
      for (int i = 0; i < Unit2.unitRoster.length; i++) {
         Unit2 unit = new Unit2((byte)1, (byte)i);
         Unit2.unitRoster[i] = unit;

         // Parse display name (length-prefixed byte array)
         int nameLen = dataBuffer[p] & 127;
         unit.extraBytes = new byte[nameLen];
         // The pre-increment steps past the length byte before the copy.
         System.arraycopy(dataBuffer, ++p, unit.extraBytes, 0, unit.extraBytes.length);

         // 4 stat bytes followed by packed bit fields
         p += unit.extraBytes.length;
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
         unit.isBuffed = (dataBuffer[p++] & 128) != 0;
         // levelCap and baseStats use the same 7+7 bit layout as strength and agility. That leaves
         // p on a byte whose low nibble holds the flags for gear slots 0 and 1. Both values stay
         // below 0x8000, so the short casts keep them positive.
         unit.levelCap = (short)(((dataBuffer[p] & 254) << 7) | ((dataBuffer[p++] & 1) << 6) | ((dataBuffer[p] & 252) >> 2));
         unit.baseStats = (short)(((dataBuffer[p++] & 3) << 13) | ((dataBuffer[p] & 248) << 5) | ((dataBuffer[p++] & 7) << 4) | ((dataBuffer[p] & 240) >> 4));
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
         unit.debuffs = new short[dataBuffer[p++] & 255];
         p = readShortArray(unit.debuffs, p);
         unit.bonusList = new short[dataBuffer[p++] & 255];
         p = readShortArray(unit.bonusList, p);
         // These two lengths come from the Item and Effect tables, not from the stream, and Java
         // fills them with zeros.
         unit.statTotals = new short[Item.tileRows.length];
         unit.resistances = new byte[Effect.types.length];
         unit.skillSlots = new short[dataBuffer[p++] & 255];
         for (int s = 0; s < unit.skillSlots.length; s++) {
            // Each skill byte is shifted left 4, so 5 becomes 80 and the low nibble is always
            // zero.
            unit.skillSlots[s] = (short)((dataBuffer[p++] & 255) << 4);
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
      Unit2.addActiveUnit(3);
      Unit2.addActiveUnit(1);
      Unit2.addActiveUnit(2);
      player = Unit2.activeUnits[1];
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
   private static void drawItemList(Graphics gf) {
      gf.setColor(231, 224, 216);
      int w = 108, h = 54;
      gf.fillRect(10, 10, w, h);
      drawFrame(gf, 10, 10, w, h);
      gf.fillRect(10, 64, w, h);
      drawFrame(gf, 10, 64, w, h);
      int c = listScroll2;
      // The clip covers x 6-110 and y 16-58, so text stays inside the upper panel.
      gf.setClip(6, 16, w - 4, h - 12);
      gf.setColor(0, 0, 0);
      // The loop runs while y < 54. With 14-pixel rows it draws at 16, 30 and 44, so three rows
      // show.
      for (int y = 16; y < h; c++, y += fontHeight < 14 ? 14 : fontHeight) {
         // Stops after row n when there are n entries. Row 0 needs no entry.
         if (c - 1 >= entries.size()) break;
         if (c == cursorIndex) {
            gf.setColor(250, 214, 9);
            gf.fillRect(16, y, 104, fontHeight < 14 ? 14 : fontHeight);
            gf.setColor(0, 0, 0);
            if (c > 0) {
               ((Item)entries.elementAt(c - 1)).draw(gf, 16, 70, 96, 42, isCombat ? (cursorIndex2 == 2 ? 1 : 2) : 0);
               // The list clip is set again so the rows that follow stay inside the upper panel,
               // whatever clip Item.draw leaves.
               gf.setClip(6, 16, w - 4, h - 12);
            }
         }

         if (c == 0) {
            if (isCombat) {
               // 0x14 is TOP|LEFT.
               gf.drawString("no rune", 24, y, 0x14);
            } else {
               gf.drawString("no Item", 24, y, 0x14);
            }
         } else {
            ((Item)entries.elementAt(c - 1)).drawSlot(gf, 16, y, false, true, fontHeight < 14 ? 14 : fontHeight, false, true);
         }
      }

   }

   /**
    * Draws a bar two font heights tall, centred on y 64, with three labels and a highlight behind
    * the active tab. "Rune" is greyed when the chosen gear slot is empty or its item's unusedG is
    * 0.
    */
   private static void drawEquipTabs(Graphics gf) {
      gf.setColor(231, 224, 216);
      int y = 64;
      gf.fillRect(5, y - fontHeight, 118, fontHeight << 1);
      drawFrame(gf, 5, y - fontHeight, 118, fontHeight << 1);
      // Moving up half a font height centres the text row on y 64.
      y -= fontHeight >> 1;
      gf.setColor(250, 214, 9);
      int w, x = 0;
      switch (activeTab) {
         case 0:
            x = 20;
            w = menuFont.stringWidth("<<");
            gf.fillRect(x, y, w, fontHeight);
            break;
         case 1:
            w = menuFont.stringWidth("Equip");
            // Parsed as (128 - w) >> 1, which centres the bar on x 64 to match the HCENTER label.
            // For example, w = 30 gives x = 49.
            x = 128 - w >> 1;
            gf.fillRect(x, y, w, fontHeight);
            break;
         case 2:
            w = menuFont.stringWidth("Rune");
            // Ends the bar at x 118, matching the RIGHT anchor of "Rune".
            x = 118 - w;
            gf.fillRect(x, y, w, fontHeight);
      }

      gf.setColor(0, 0, 0);
      gf.drawString("<<", 20, y, Graphics.TOP|Graphics.LEFT);
      gf.drawString("Equip", 64, y, Graphics.TOP|Graphics.HCENTER);
      if (Unit2.activeUnits[playerIndex].gearSlots[cursorIndex2 == 1 ? 2 : 4][0] > 0) {
         // The gear value is an item index plus one, so 1 is taken off before indexing Item.items.
         if (Item.items[Unit2.activeUnits[playerIndex].gearSlots[cursorIndex2 == 1 ? 2 : 4][0] - 1].unusedG == 0) {
            gf.setColor(125, 125, 125);
         }
      } else {
         gf.setColor(125, 125, 125);
      }

      // Drawn last, so a grey colour set above affects only this label.
      gf.drawString("Rune", 118, y, Graphics.TOP|Graphics.RIGHT);
   }

   /**
    * The flag byte chooses one layout, checked in this order: bit 7, bit 6, then bits 0 to 4. Only
    * the first set bit is drawn. If no bit is set, only the base fill is drawn.
    */
   private static void renderPanel(byte a0) {
      if (backgroundImage2 == null) {
         backgroundImage2 = Image.createImage(160, 160);
      }

      currentGraphics = backgroundImage2.getGraphics();
      currentGraphics.setFont(menuFont);
      currentGraphics.setColor(1772809);
      currentGraphics.fillRect(0, 0, 128, 128);
      int x;
      // -128 masks bit 7, the sign bit of the byte.
      if ((a0 & -128) != 0) {
         anchorX = 64;
         anchorY2 = 64;
         if (menuBackground == null) {
            loadTitleImage();
         }

         currentGraphics.setColor(0);
         currentGraphics.fillRect(0, 0, 128, 128);
         currentGraphics.drawImage(menuBackground, anchorX, anchorY2, Graphics.VCENTER|Graphics.HCENTER);
         currentGraphics.setClip(10, 10, 108, 108);
         // A full panel inset 10 pixels on every side.
         drawTiledImage(currentGraphics, 10, 10, 108, 108, 1);
         drawFrame(currentGraphics, 10, 10, 108, 108);
      } else if ((a0 & 64) != 0) {
         anchorX = 64;
         anchorY2 = 64;
         if (menuBackground == null) {
            loadTitleImage();
         }

         currentGraphics.setColor(0);
         currentGraphics.fillRect(0, 0, 128, 128);
         currentGraphics.drawImage(menuBackground, anchorX, anchorY2, Graphics.VCENTER|Graphics.HCENTER);
         // A band of height 40 + 3*fontHeight centred on anchorY2. For example, fontHeight 12
         // gives top 26 and height 76, ending at 102.
         currentGraphics.setClip(0, anchorY2 - 20 - fontHeight - (fontHeight >> 1), 128, 40 + fontHeight * 3);
         drawTiledImage(currentGraphics, 0, anchorY2 - 18 - fontHeight - (fontHeight >> 1), 128, 40 + fontHeight * 3, 1);
         drawFrame(currentGraphics, 0, anchorY2 - 20 - fontHeight - (fontHeight >> 1), 128, 40 + fontHeight * 3);
         // A 20x20 box at the right edge, centred vertically on anchorY2.
         drawFrame(currentGraphics, 128 - 26, anchorY2 - 10, 20, 20);
      } else {
         int c;
         int c2;
         // Uses the Y anchor 48 for four stacked frames, each 2*fontHeight tall and 64 wide,
         // starting at y 16. A small box sits bottom-left. The title image stays centred at y 64.
         if ((a0 & 1) != 0) {
            anchorX = 64;
            anchorY2 = 64;
            anchorY2 -= 16;
            x = 32;
            c2 = fontHeight << 1;
            if (menuBackground == null) {
               loadTitleImage();
            }

            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 0, 128, 128);
            currentGraphics.drawImage(menuBackground, anchorX, 64, Graphics.VCENTER|Graphics.HCENTER);
            currentGraphics.setClip(0, 128 - c2 - 8, x, c2 + 8);
            drawTiledImage(currentGraphics, 0, 128 - c2 - 8, x, c2 + 8, 1);
            drawFrame(currentGraphics, 0, 128 - c2 - 8, x, c2 + 8);
            currentGraphics.setColor(212, 180, 141);
            currentGraphics.drawString("7:", x >> 1, 128 - c2 - 4, Graphics.TOP|Graphics.HCENTER);
            currentGraphics.drawString("End", x >> 1, 128 - 4, Graphics.BOTTOM|Graphics.HCENTER);
            // The clip spans all four stacked frames. For example, fontHeight 12 gives frames at y
            // 16, 40, 64 and 88.
            currentGraphics.setClip(anchorX - x, anchorY2 - 32, x << 1, c2 * 4);
            drawTiledImage(currentGraphics, anchorX - x, anchorY2 - 32, x << 1, c2 * 4, 1);
            drawFrame(currentGraphics, anchorX - x, anchorY2 - 32, x << 1, c2);
            drawFrame(currentGraphics, anchorX - x, anchorY2 - 32 + c2, x << 1, c2);
            drawFrame(currentGraphics, anchorX - x, anchorY2 - 32 + c2 * 2, x << 1, c2);
            drawFrame(currentGraphics, anchorX - x, anchorY2 - 32 + c2 * 3, x << 1, c2);
         } else if ((a0 & 2) != 0) {
            // A party screen: fixed frames on the left and four 32-pixel cards on the right, one
            // per active unit, up to four.
            currentGraphics.setFont(menuFont);
            currentGraphics.setColor(231, 224, 216);
            currentGraphics.fillRect(0, 0, 128, 128);
            currentGraphics.setColor(0, 0, 0);
            currentGraphics.fillRect(0, 8 + fontHeight * 7, 64, 128 - fontHeight - 14 - (8 + fontHeight * 7));
            drawFrame(currentGraphics, 0, 0, 64, 8 + fontHeight * 7);
            drawFrame(currentGraphics, 0, 128 - fontHeight - 14, 64, fontHeight + 14);
            x = 32;

            for (c2 = 0; c2 < 4; ++c2) {
               // Each card is clipped so long names stop at its edge.
               currentGraphics.setClip(64, c2 * x, 64, 32);
               drawFrame(currentGraphics, 64, c2 * x, 64, 32);
               if (c2 < Unit2.activeUnits.length) {
                  currentGraphics.setColor(0, 0, 0);
                  currentGraphics.drawString(decodeText(Unit2.activeUnits[c2].extraBytes), 69, 5 + c2 * x, Graphics.TOP|Graphics.LEFT);
                  // Levels below 10 get a leading zero.
                  currentGraphics.drawString((Unit2.activeUnits[c2].level < 10 ? "0" : "") + Unit2.activeUnits[c2].level, 123, 5 + c2 * x, Graphics.TOP|Graphics.RIGHT);
                  // Health and energy as three digit sprites each
                  drawRegion(currentGraphics, iconSheet, 7 * ((Unit2.activeUnits[c2].health & 65535) / 100 % 10), 115, 7, 11, 0, 70, c2 * x + x - 6, Graphics.BOTTOM|Graphics.LEFT);
                  drawRegion(currentGraphics, iconSheet, 7 * ((Unit2.activeUnits[c2].health & 65535) / 10 % 10), 115, 7, 11, 0, 77, c2 * x + x - 6, Graphics.BOTTOM|Graphics.LEFT);
                  drawRegion(currentGraphics, iconSheet, 7 * ((Unit2.activeUnits[c2].health & 65535) % 10), 115, 7, 11, 0, 84, c2 * x + x - 6, Graphics.BOTTOM|Graphics.LEFT);
                  // The same scheme as health, but from the glyph row at y 104.
                  drawRegion(currentGraphics, iconSheet, 7 * ((Unit2.activeUnits[c2].energy & 65535) / 100 % 10), 104, 7, 11, 0, 98, c2 * x + x - 6, Graphics.BOTTOM|Graphics.LEFT);
                  drawRegion(currentGraphics, iconSheet, 7 * ((Unit2.activeUnits[c2].energy & 65535) / 10 % 10), 104, 7, 11, 0, 105, c2 * x + x - 6, Graphics.BOTTOM|Graphics.LEFT);
                  drawRegion(currentGraphics, iconSheet, 7 * ((Unit2.activeUnits[c2].energy & 65535) % 10), 104, 7, 11, 0, 112, c2 * x + x - 6, Graphics.BOTTOM|Graphics.LEFT);
                  currentGraphics.setColor(15196376);
               }
            }
         } else if ((a0 & 4) != 0) {
            // A 24-pixel header with two icons, a middle frame, and a bottom frame five text lines
            // tall.
            currentGraphics.setColor(15196376);
            currentGraphics.fillRect(0, 0, 128, 128);
            drawFrame(currentGraphics, 0, 0, 128, 24);
            // 20 is the TOP|LEFT anchor.
            drawRegion(currentGraphics, iconSheet, 32, 0, 8, 8, 0, 8, 8, 20);
            drawRegion(currentGraphics, iconSheet, 40, 0, 8, 8, 0, 112, 8, 20);
            drawFrame(currentGraphics, 0, 24, 128, 128 - 5 * fontHeight - 24);
            drawRegion(currentGraphics, iconSheet, 40, 8, 8, 8, 0, 116, 32, 20);
            drawRegion(currentGraphics, iconSheet, 32, 8, 8, 8, 0, 116, 128 - 5 * fontHeight - 16, 20);
            drawFrame(currentGraphics, 0, 128 - 5 * fontHeight, 128, 5 * fontHeight);
         } else if ((a0 & 8) != 0) {
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 0, 128, 128);
            currentGraphics.setColor(15196376);
            currentGraphics.fillRect(0, 0, 128, 32);
            drawFrame(currentGraphics, 0, 0, 128, 32);

            // If cursorStep is 0, c starts at -1 and no row is drawn.
            for (c = cursorStep - 1; c != -1; --c) {
               drawRuneRow(c);
            }

            if (hasAutoSlot()) {
               drawRuneRow(2);
            }
         } else if ((a0 & 16) != 0) {
            // The same header as the bit 4 layout, with a single frame filling the rest.
            currentGraphics.setColor(15196376);
            currentGraphics.fillRect(0, 0, 128, 128);
            drawFrame(currentGraphics, 0, 0, 128, 24);
            drawRegion(currentGraphics, iconSheet, 32, 0, 8, 8, 0, 8, 8, 20);
            drawRegion(currentGraphics, iconSheet, 40, 0, 8, 8, 0, 112, 8, 20);
            drawFrame(currentGraphics, 0, 24, 128, 128 - 24);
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
      currentGraphics.setColor(15196376);
      currentGraphics.fillRect(0, 32 + slot * 32, 128, 32);
      currentGraphics.setColor(0);
      if (slot < saveSlots.length/3 && (saveSlots[slot * 3] & 255L) != 0L) {
         int subunit;
         // Each byte of the first entry holds a roster index plus one
         for (subunit = 0; subunit < 4 && (int)((saveSlots[slot * 3] >> (subunit << 3)) & 255L) != 0; ++subunit) {
            Unit2.unitRoster[(int)((saveSlots[slot * 3] >> (subunit << 3)) & 255L) - 1].drawAt(currentGraphics, 4 + subunit * 16, 32 + slot * 32, (byte)2);
         }

         // The second long is drawn as the level, right-aligned to leave room for the " Auto"
         // label.
         currentGraphics.drawString("L " + saveSlots[slot * 3 + 1], 128 - menuFont.stringWidth(" Auto") - 6, 4 + 32 + slot * 32, Graphics.TOP|Graphics.RIGHT);
         // The third long, with its low five bits dropped, is passed to drawTimer.
         drawTimer(currentGraphics, 128 - menuFont.stringWidth("99:99:99 ") - 6, 4 + 32 + slot * 32 + fontHeight, saveSlots[slot * 3 + 2] >> 5);
      }

      drawFrame(currentGraphics, 0, 32 + slot * 32, 128, 32);
      // Row 2 is the row renderPanel adds when hasAutoSlot is true.
      if (slot == 2) {
         currentGraphics.drawString("Auto", 122, 4 + 32 + slot * 32, Graphics.TOP|Graphics.RIGHT);
      }

   }

}
