/*
 * Holds the shared static state of a tactical battle screen (camera, units, cursor, menus) and
 * draws its overlays and HUD on a MIDP GameCanvas. The dirtyFlags bitmask picks the mode:
 * drawOverlay2 paints range circles, movement tiles, attack tiles or the cursor, and drawHud
 * paints one panel plus the bottom portrait and stat bars. markReachable fills moveRange, which
 * drawOverlay2 paints in the 0x40 mode, so it must run before that draw. All of these read player,
 * activeSprite, cells and selectedIndex, which the rest of the program sets. advanceTurn ends a
 * battle once every monster is dead and puts the fields back into cursor mode.
 */
import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class Battlefield extends GameCanvas
  implements Runnable
{
  /**
   * Reset to 0 by advanceTurn when the battle ends.
   */
  private static byte loadState = 0;
  private static byte[][] dialogTexts = (byte[][])null;
  /**
   * advanceTurn moves these texts into dialogTexts and then clears this field.
   */
  private static byte[][] hintTexts = (byte[][])null;
  /**
   * drawHud shows the experience bar only while effects is empty.
   */
  public static Vector effects = new Vector(); public static Effect2 activeActor = null; public static Effect2 activeEffect2 = null; public static Vector eventQueue = new Vector(); 
  public static short currentStage = 0;

  public static byte[] buffer = null;
  private final Graphics screenGraphics;
  private static Graphics offscreenGraphics = null;
  private static int cameraX4 = 0; private static int cameraY4 = 0;

  private static int tileOffset = 0; private static int cameraHeight = 0;

  public static int cameraX2 = 0;

  public static int cameraY2 = 0; private static byte[] packedData = null; private static byte collisionBit;

  /**
   * player is the unit that range circles and moveRange are centred on; needsRedraw is set by
   * drawHud after it draws the defeat screen.
   */
  public static Unit2 player = null; public static boolean needsRedraw = false;

  private long lastTickTime = 0L;

  public static boolean gameOver = false; public static int pendingEvent = 0; private static Resources activeEffect = null;

  private static boolean paused = false;

  private static byte actionMode = 2;

  private static byte menuMode = 4;

  public static Image spriteSheet = null;

  /**
   * The MIDP constants 64, 0 and 8 are FACE_PROPORTIONAL, STYLE_PLAIN and SIZE_SMALL.
   */
  public static Font menuFont = Font.getFont(64, 0, 8);

  public static int fontHeight = menuFont.getHeight();

  public static Image iconSheet = null;

  public static Image faceImage = null;

  /**
   * Only element 0 is read here: values 0 to 6 choose the lit action button and the label drawHud
   * shows for it.
   */
  public static final byte[] buttonStates = new byte[3];

  private static short cursorScroll = 0;

  private static boolean needsMove = false;

  /**
   * When false, drawOverlay2 skips all range overlays and draws only the cursor under flag 0x2.
   */
  private static boolean dirty = true;

  private static Formation currentMap = null;

  /**
   * Rows of the item menu; selectedIndex indexes this array and scrollIndex is the first visible
   * row.
   */
  private static Item[] cells = null;

  private static int scrollIndex = 0;

  private static short selectedIndex = 0;

  /**
   * The hero that advanceTurn restores as player.
   */
  private static Unit2 playerHero = null;
  /**
   * playerX/playerY are the pixel top-left of the 16x16 cursor and the centre of the attack grid.
   */
  public static int playerX = 0; public static int playerY = 0; public static int destX = 0; public static int destY = 0;
  public static Unit[] monsters = null;
  private static Unit activeMonster = null;
  /**
   * Bit mask of display modes as read below: 0x2 cursor, 0x4 action buttons, 0x8 monster name,
   * 0x20 experience bar, 0x40 movement tiles, 0x80 item menu, 0x100 spell menu, 0x400 attack grid,
   * 0x1000 fleeing, 0x2000 unit info.
   */
  public static short dirtyFlags = 2;
  /**
   * Odd-sized grid centred on the cursor; with length 5 the centre index is 2, so cell 0 is drawn
   * 32 px left of playerX.
   */
  private static boolean[][] attackRange = (boolean[][])null;
  private static Unit2 activeSprite = null;
  /**
   * Grid of (2*speed+1) tiles per side centred on the unit's previous tile; index 0 lies speed
   * tiles left of prevX.
   */
  private static boolean[][] moveRange = (boolean[][])null;
  private static boolean hasTarget = false;
  /**
   * When non-null, state 0 is labelled "Attack" instead of "Finish hero" and the up button gets a
   * different icon.
   */
  private static byte[] candidateIndices = (byte[])null;

  /**
   * Draws a diamond of buttons around (64,64), 16 px apart. Each button draws a frame, taken from
   * source x 0 when lit or 24 when not, then an icon over it. Anchor 3 is HCENTER|VCENTER. The up,
   * right and left icons change with whether a non-highlighted hero is selected.
   */
  private static void drawActionButtons(Graphics graphics) {
    int x = 64; int y = 64;
    int offset = 16;

    if ((activeSprite == null) || 
      (activeSprite.highlighted))
    {
      // With no selected hero the up button stands for state 6 ("Next hero"); otherwise it stands
      // for state 0.
      if (buttonStates[0] == 6)
        drawRegion(graphics, iconSheet, 0, 24, 24, 24, 0, x, y - offset, 3);
      else
        drawRegion(graphics, iconSheet, 24, 24, 24, 24, 0, x, y - offset, 3);
    }
    else if (buttonStates[0] == 0) {
      drawRegion(graphics, iconSheet, 0, 24, 24, 24, 0, x, y - offset, 3);
    }
    else {
      drawRegion(graphics, iconSheet, 24, 24, 24, 24, 0, x, y - offset, 3);
    }

    if ((activeSprite == null) || 
      (activeSprite.highlighted))
      drawRegion(graphics, iconSheet, 80, 48, 16, 8, 0, x, y - offset, 3);
    else if (candidateIndices != null)
      drawRegion(graphics, iconSheet, 64, 48, 16, 16, 0, x, y - offset, 3);
    else {
      drawRegion(graphics, iconSheet, 80, 16, 16, 16, 0, x, y - offset, 3);
    }

    // The right button is shared by states 1 ("Cast spell") and 4 ("End turn").
    if ((buttonStates[0] == 1) || (buttonStates[0] == 4))
      drawRegion(graphics, iconSheet, 0, 24, 24, 24, 0, x + offset, y, 3);
    else {
      drawRegion(graphics, iconSheet, 24, 24, 24, 24, 0, x + offset, y, 3);
    }
    if ((activeSprite == null) || 
      (activeSprite.highlighted))
      drawRegion(graphics, iconSheet, 80, 16, 16, 16, 0, x + offset, y, 3);
    else {
      drawRegion(graphics, iconSheet, 48, 48, 16, 16, 0, x + offset, y, 3);
    }

    // The lower button is only shown while a hero is selected
    if ((activeSprite != null) && 
      (!activeSprite.highlighted))
    {
      if ((buttonStates[0] == 2) || (buttonStates[0] == 5))
        drawRegion(graphics, iconSheet, 0, 24, 24, 24, 0, x, y + offset, 3);
      else {
        drawRegion(graphics, iconSheet, 24, 24, 24, 24, 0, x, y + offset, 3);
      }
      if (activeEffect != null)
        drawRegion(graphics, iconSheet, 64, 32, 16, 16, 0, x, y + offset, 3);
      else {
        drawRegion(graphics, iconSheet, 48, 0, 16, 16, 0, x, y + offset, 3);
      }
    }

    // The left button is lit for state 3, or for state 5 when no non-highlighted hero is selected.
    if ((buttonStates[0] != 3) && (((activeSprite != null) && (!activeSprite.highlighted)) || (buttonStates[0] != 5)))
    {
      drawRegion(graphics, iconSheet, 24, 24, 24, 24, 0, x - offset, y, 3);
    }
    else drawRegion(graphics, iconSheet, 0, 24, 24, 24, 0, x - offset, y, 3);

    if ((activeSprite == null) || 
      (activeSprite.highlighted))
      drawRegion(graphics, iconSheet, 48, 0, 16, 16, 0, x - offset, y, 3);
    else
      drawRegion(graphics, iconSheet, 272, 96, 16, 16, 0, x - offset, y, 3);
  }

  /**
   * Draws the cursor from four 8x8 corner pieces inside a clip of the 16x16 tile at
   * playerX/playerY. Anchor 20 is TOP|LEFT.
   */
  public final void drawCursor(Graphics graphics)
  {
    graphics.setClip(playerX, playerY, 16, 16);

    drawRegion(graphics, iconSheet, 0, 0, 8, 8, 0, playerX, playerY, 20);

    drawRegion(graphics, iconSheet, 24, 0, 8, 8, 0, playerX + 8, playerY, 20);

    drawRegion(graphics, iconSheet, 0, 16, 8, 8, 0, playerX, playerY + 8, 20);

    drawRegion(graphics, iconSheet, 24, 16, 8, 8, 0, playerX + 8, playerY + 8, 20);

    // drawTilesAt is skipped in attack mode 0x400, where drawOverlay2 has just painted the attack
    // tiles under the cursor.
    if ((dirtyFlags & 0x400) == 0)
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
  public final void drawOverlay2(Graphics graphics)
  {
    if (dirty) {
      if (((dirtyFlags & 0x500) != 0) && (currentMap != null))
      {
        drawRangeCircle(graphics, player.posX, player.posY + 16, currentMap.getLevel() << 4);
      }
      else if (((dirtyFlags & 0x880) != 0) && (cells.length > 0))
      {
        // Type 9 cells use the level of the Formation entry they point to; & 0xFF reads the byte
        // index as 0 to 255.
        if (cells[selectedIndex].getType() == 9)
          drawRangeCircle(graphics, player.posX, player.posY + 16, Formation.entries[(cells[selectedIndex].skillIndex & 0xFF)].getLevel() << 4);
        else {
          drawRangeCircle(graphics, player.posX, player.posY + 16, 16);
        }
      }
      else if (((dirtyFlags & 0xC) != 0) && (hasTarget)) {
        // A slot value above 0 is an item index plus one; its range is the low 4 bits of unusedD,
        // so 0 to 15 tiles, and an empty slot gives one tile.
        if (player.gearSlots[4][0] > 0)
          drawRangeCircle(graphics, player.posX, player.posY + 16, (Item.items[(player.gearSlots[4][0] - 1)].unusedD & 0xF) << 4);
        else {
          drawRangeCircle(graphics, player.posX, player.posY + 16, 16);
        }
      }

      if (((dirtyFlags & 0x80A) != 0) && (!needsMove))
      {
        drawCursor(graphics);
      }
      else if ((dirtyFlags & 0x40) != 0)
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
              drawRegion(graphics, spriteSheet, 0, 0, 16, 16, 0, (tileX - player.speed << 4) + player.prevX, (tileY - player.speed << 4) + player.prevY + 16, 20);

              drawTilesAt((tileX - player.speed << 4) + player.prevX, (tileY - player.speed << 4) + player.prevY + 16, 16, 16);
            }
          }
        }
      }
      else if ((dirtyFlags & 0x400) != 0)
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
              drawRegion(graphics, spriteSheet, 16, 0, 16, 16, 0, (tileX - (attackRange.length - 1 >> 1) << 4) + playerX, (tileY - (attackRange[0].length - 1 >> 1) << 4) + playerY, 20);
            }
          }
        }

        drawCursor(graphics);
      }
    }
    else if ((dirtyFlags & 0x2) != 0)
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
          drawRegion(graphics, spriteSheet, 32, 0, 16, 16, 0, tileX, tileY, 20);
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

    if ((tileY - baseY - 1 >= 0) && (!moveRange[(tileX - baseX)][(tileY - baseY - 1)]) && (!canMove(tileX, tileY, tileX, tileY - 1, 5, true, true)))
    {
      markReachable(tileX, tileY - 1, baseX, baseY);
    }

    if ((tileX - baseX - 1 >= 0) && (!moveRange[(tileX - baseX - 1)][(tileY - baseY)]) && (!canMove(tileX, tileY, tileX - 1, tileY, 4, true, true)))
    {
      markReachable(tileX - 1, tileY, baseX, baseY);
    }

    if ((tileY - baseY + 1 < moveRange[0].length) && (!moveRange[(tileX - baseX)][(tileY - baseY + 1)]) && (!canMove(tileX, tileY, tileX, tileY + 1, 7, true, true)))
    {
      markReachable(tileX, tileY + 1, baseX, baseY);
    }

    if ((tileX - baseX + 1 < moveRange.length) && (!moveRange[(tileX - baseX + 1)][(tileY - baseY)]) && (!canMove(tileX, tileY, tileX + 1, tileY, 6, true, true)))
    {
      markReachable(tileX + 1, tileY, baseX, baseY);
    }
  }

  /**
   * Draws at most one top panel, in this priority: experience bar, monster name, "Flees", defeat
   * screen, unit info, action buttons with their label, skill or item name, spell menu, item menu.
   * It then draws the bottom portrait and stat bars unless a full panel already drew its own.
   */
  public static final void drawHud(Graphics graphics)
  {
    // levelCap & 0xFF reads the cap as unsigned; at the cap the bar is hidden and later branches
    // run instead.
    if (((dirtyFlags & 0x20) != 0) && (effects.isEmpty()) && (!Unit.isShowingText) && (player.level < (player.levelCap & 0xFF)))
    {
      if (player.leveledUp)
        drawRegion(graphics, iconSheet, 40, 8, 8, 8, 0, player.posX + cameraX2 + 30, player.posY - 10 + cameraY2, 20);

      drawProgressBar(graphics, player.posX + cameraX2 - 27, player.posY - 10 + cameraY2, player.getExpProgress());
    }
    else
    {
      if (((dirtyFlags & 0x8) != 0) && (Unit2.needsRedraw))
      {
        graphics.setFont(menuFont);

        graphics.setClip(32, 0, 64, 32);

        drawTiledImage(graphics, 32, 0, 64, 32, 1);

        drawFrame(graphics, 32, 0, 64, 32);

        graphics.setColor(247, 206, 16);

        // Anchor 17 is TOP|HCENTER; (32 - fontHeight) >> 1 centres the text vertically, for
        // example 9 for a 14-px font.
        graphics.drawString(activeMonster.getName(), 32 + (64 >> 1), 32 - fontHeight >> 1, 17);
      }
      else if (((dirtyFlags & 0x1000) != 0) && (activeMonster.isFleeing()))
      {
        drawTiledImage(graphics, 32, 0, 64, 32, 1);

        drawFrame(graphics, 32, 0, 64, 32);

        graphics.setColor(247, 206, 16);

        graphics.drawString("Flees", 32 + (64 >> 1), 32 - fontHeight >> 1, 17);
      }
      else
      {
        // The defeat screen returns early, so the bottom portrait and bars are not drawn over it.
        if (gameOver)
        {
          drawDefeat(graphics);

          drawDefeatPanel(graphics);

          needsRedraw = true;

          return;
        }

        if ((dirtyFlags & 0x2000) != 0)
        {
          drawUnitInfo(graphics);
        }
        else if ((dirtyFlags & 0x2) == 0)
        {
          if ((dirtyFlags & 0x4) != 0)
          {
            drawActionButtons(graphics);

            graphics.setFont(menuFont);

            // 84 is the horizontal centre of the 88-px box that starts at x 40.
            int textX = 40 + 44;

            graphics.setClip(40, 0, 88, 32);

            drawTiledImage(graphics, 40, 0, 88, 32, 1);

            drawFrame(graphics, 40, 0, 88, 32);

            graphics.setColor(247, 206, 16);

            switch (buttonStates[0])
            {
            case 0:
              if ((activeSprite != null) && (candidateIndices != null))
                graphics.drawString("Attack", textX, 32 - fontHeight >> 1, 17);
              else
                graphics.drawString("Finish hero", textX, 32 - fontHeight >> 1, 17);
              break;
            case 1:
              graphics.drawString("Cast spell", textX, 32 - fontHeight >> 1, 17);
              break;
            case 4:
              graphics.drawString("End turn", textX, 32 - fontHeight >> 1, 17);
              break;
            case 5:
              graphics.drawString("Open menu", textX, 32 - fontHeight >> 1, 17);
              break;
            case 6:
              graphics.drawString("Next hero", textX, 32 - fontHeight >> 1, 17);
              break;
            case 2:
              graphics.drawString("Open chest", textX, 32 - fontHeight >> 1, 17);
              break;
            case 3:
              graphics.drawString("Items", textX, 32 - fontHeight >> 1, 17);
            }

          }
          else if ((dirtyFlags & 0xC00) != 0)
          {
            graphics.setFont(menuFont);

            drawTiledImage(graphics, 32, 0, 64, 32, 1);

            drawFrame(graphics, 32, 0, 64, 32);

            graphics.setColor(247, 206, 16);

            // In attack mode the name comes from the map skill's label; otherwise it comes from
            // the selected cell's nameId, both passed through loadGame.
            if ((dirtyFlags & 0x400) != 0)
              graphics.drawString(loadGame(currentMap.label), 32 + (64 >> 1), 32 - fontHeight >> 1, 17);
            else {
              graphics.drawString(loadGame(cells[selectedIndex].nameId), 32 + (64 >> 1), 32 - fontHeight >> 1, 17);
            }

          }
          else if (((dirtyFlags & 0x100) != 0) && (dirty))
          {
            drawSpellMenu(graphics);

            if (activeSprite != null)
              drawPortrait(graphics, 0, 0, activeSprite.bonusStat);
          }
          else if ((dirtyFlags & 0x80) != 0)
          {
            drawItemMenu(graphics);

            if (activeSprite != null)
              drawPortrait(graphics, 0, 0, activeSprite.bonusStat);
          }
        }
      }
    }
    // 0x2180 is unit info, spell menu and item menu together, which draw their own portraits or
    // bars. Otherwise the selected hero gets portrait, equipment, health and energy, or a monster
    // gets only health.
    if ((dirtyFlags & 0x2180) == 0)
    {
      if (activeSprite != null) {
        drawPortrait(graphics, 0, 0, activeSprite.bonusStat);

        activeSprite.drawEquipmentIcons(graphics);

        drawStatBar(graphics, 0, 112, false, activeSprite.health, true, (activeSprite != null) && (activeSprite.isElite), true, 0, 62);

        drawStatBar(graphics, 64, 112, true, activeSprite.energy, true, (activeSprite != null) && (activeSprite.isElite), true, 0, 62); }
      else if (activeMonster != null)
      {
        activeMonster.draw(graphics);

        drawStatBar(graphics, 0, 112, false, activeMonster.hpPacked, true, (activeSprite != null) && (activeSprite.isElite), true, 0, 62);
      }
    }
  }

  // statValue packs the current value in the low 16 bits and the maximum in the high 16 bits
  public static void drawStatBar(Graphics graphics, int x, int y, boolean isEnergy, int statValue, boolean drawLabels, boolean highlighted, boolean drawArrow, int damageOffset, int barWidth)
  {
    int offset = 0;

    graphics.setClip(x, y, barWidth, 16);

    drawRegion(graphics, iconSheet, 0, 56, 16, 8, 0, x + 8, y + 4, 20);

    drawRegion(graphics, iconSheet, 16, 56, 16, 8, 0, x + barWidth - 16, y + 4, 20);

    // Middle segments fill between the two end caps; width 62 gives i = 0 and 16, so segments at
    // x+24 and x+40.
    for (int i = 0; i < barWidth - 40; i += 16)
    {
      drawRegion(graphics, iconSheet, 8, 56, 16, 8, 0, x + 24 + i, y + 4, 20);
    }

    if ((isEnergy) && (damageOffset > 0))
    {
      graphics.setClip(x + 10, y + 6, (statValue & 0xFFFF) * 100 / (statValue >> 16 & 0xFFFF) * (barWidth - 12) / 100, 4);

      // Draws (barWidth-12)/16 + 1 strips, 4 for width 62, and the clip trims them to the fill
      // width.
      for (int i = 0; i <= barWidth - 12 >> 4; i++)
      {
        drawRegion(graphics, iconSheet, 64, 100, 16, 4, 0, x + 10 + (i << 4), y + 6, 20);
      }
    }

    graphics.setClip(x + 10, y + 6, ((statValue & 0xFFFF) - damageOffset) * 100 / (statValue >> 16 & 0xFFFF) * (barWidth - 12) / 100, 4);

    for (int i = 0; i <= barWidth - 12 >> 4; i++)
    {
      // Strip source: highlighted energy (64,96), plain energy (0,52), health (0,48).
      drawRegion(graphics, iconSheet, (highlighted) && (isEnergy) ? 64 : 0, isEnergy ? highlighted ? 96 : 52 : 48, 16, 4, 0, x + 10 + (i << 4), y + 6, 20);
    }

    if (drawArrow)
    {
      graphics.setClip(x, y, 16, 16);
      if (!isEnergy) {
        drawRegion(graphics, iconSheet, 80, 0, 16, 16, 0, x, y, 20);
      }
      else if (highlighted) {
        drawRegion(graphics, iconSheet, 32, 48, 8, 16, 0, x + 4, y, 20);
      }
      else {
        drawRegion(graphics, iconSheet, 40, 48, 8, 16, 0, x + 4, y, 20);
      }
    }

    // Current and maximum are each drawn as three 7-px digits, taken from the glyph row at y 104
    // at x = 7 * digit. 125 draws 1, 2, 5, and values above 999 show only their last three digits.
    // Labels sit 6 px above y, and the maximum starts 24 px after the current value.
    if (drawLabels)
    {
      graphics.setClip(x + 16, y + 6 - 12, 21, 11);

      drawRegion(graphics, iconSheet, 0 + 7 * ((statValue & 0xFFFF) / 100 % 10), 104, 7, 11, 0, x + 16, y + 6 - 12, 20);

      drawRegion(graphics, iconSheet, 0 + 7 * ((statValue & 0xFFFF) / 10 % 10), 104, 7, 11, 0, x + 16 + 7, y + 6 - 12, 20);

      drawRegion(graphics, iconSheet, 0 + 7 * ((statValue & 0xFFFF) % 10), 104, 7, 11, 0, x + 16 + 14, y + 6 - 12, 20);

      graphics.setClip(x + 16 + 24, y + 6 - 12, 21, 11);

      drawRegion(graphics, iconSheet, 0 + 7 * ((statValue >> 16 & 0xFFFF) / 100 % 10), 104, 7, 11, 0, x + 16 + 24, y + 6 - 12, 20);

      drawRegion(graphics, iconSheet, 0 + 7 * ((statValue >> 16 & 0xFFFF) / 10 % 10), 104, 7, 11, 0, x + 16 + 24 + 7, y + 6 - 12, 20);

      drawRegion(graphics, iconSheet, 0 + 7 * ((statValue >> 16 & 0xFFFF) % 10), 104, 7, 11, 0, x + 16 + 24 + 14, y + 6 - 12, 20);
    }
  }

  /**
   * Panel height is three rows of max(fontHeight,16) plus 12, so a 14-px font gives 60 px starting
   * at y 68. Rows stop at y 124 or at the end of cells. The up and down arrows show when rows are
   * hidden above or below.
   */
  private static final void drawItemMenu(Graphics graphics)
  {
    graphics.setFont(menuFont);

    int menuHeight = (fontHeight < 16 ? 16 : fontHeight) * 3 + 12;

    drawTiledImage(graphics, 0, 128 - menuHeight, 128, menuHeight, 1);

    drawFrame(graphics, 0, 128 - menuHeight, 128, menuHeight);

    if (scrollIndex > 0)
    {
      drawRegion(graphics, iconSheet, 40, 8, 8, 8, 0, 116, 128 - menuHeight + 4, 20);
    }

    graphics.setClip(4, 128 - menuHeight + 4, 120, menuHeight - 8);

    int slotIndex = scrollIndex;
    int rowY = 128 - menuHeight + 4;

    while ((rowY < 124) && (slotIndex < cells.length))
    {
      if (slotIndex == selectedIndex)
      {
        graphics.setColor(239, 16, 0);
        // The selected row gets a red bar one pixel inside its row height.
        graphics.fillRect(6, rowY + 1, 108, (fontHeight < 16 ? 16 : fontHeight) - 2);
      }

      cells[slotIndex].drawSlot(graphics, 8, rowY, ((cells[slotIndex].getType() == 5) && (!cells[slotIndex].isLocked())) || (cells[slotIndex].getType() == 9), true, fontHeight, true, false);

      slotIndex++;

      rowY += (fontHeight < 16 ? 16 : fontHeight);
    }

    graphics.setClip(0, 0, 128, 128);

    if (slotIndex < cells.length)
    {
      drawRegion(graphics, iconSheet, 32, 8, 8, 8, 0, 116, 116, 20);
    }

    // activeSprite must be set here, since its health and energy are read directly; the bars sit
    // just above the panel.
    drawStatBar(graphics, 0, 112 - menuHeight, false, activeSprite.health, true, (activeSprite != null) && (activeSprite.isElite), true, 0, 62);

    drawStatBar(graphics, 66, 112 - menuHeight, true, activeSprite.energy, true, (activeSprite != null) && (activeSprite.isElite), true, 0, 62);
  }

  /**
   * Returns false while any monster is alive; an empty monsters array counts as all dead. On
   * victory, every active unit is reset and every unit other than playerHero loses its route. The
   * hero becomes player again, and the screen returns to cursor mode, paused, with the destination
   * on the hero's tile.
   */
  public static boolean advanceTurn()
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

    Object route = null;

    for (int i = 0; i < Unit2.activeUnits.length; i++)
    {
      // After the loop activeSprite is left at the last unit in activeUnits.
      activeSprite = Unit2.activeUnits[i];

      activeSprite.resetState();

      if (activeSprite != playerHero)
      {
        activeSprite.setRoute((Enumeration)null, (byte)0);

        // Both positions move to -32 so that drawing and the move-range centre, which uses prevY,
        // agree.
        activeSprite.posY = -32;
        activeSprite.prevY = -32;
      }
    }

    player = playerHero;
    dialogTexts = hintTexts;
    hintTexts = (byte[][])null;
    loadState = 0;
    dirtyFlags = 2;
    paused = true;
    destX = playerHero.posX;
    // The +16 matches the tile-row offset used for unit positions in the drawing code.
    destY = (playerHero.posY + 16);
    return true;
  }
}
