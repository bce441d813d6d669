/*
 * Holds an entry with item values, effect values and a list of UnitState states, and draws its
 * details panel and header line. The getters read the state chosen with setState; with state 0, or
 * when a state has no override array, they fall back to the base items and effects. canAttack
 * decides whether using the entry on a Unit4 target would have any effect.
 */
import javax.microedition.lcdui.Graphics;

public final class Unit3 {
  /**
   * Shared counter used by the pip loops in drawHeader.
   */
  private static int   loopIndex     = 0;
  protected static Unit3[] units   = null;
  /**
   * Each entry packs a type in bits 16 to 23 and a base value in the low 16 bits.
   */
  protected        int[]   items   = null;
  /**
   * Each entry packs an effect id in the high byte and a signed value in the low byte, read by
   * getEffectValue.
   */
  protected        short[] effects = null;
  protected        byte   level   = 0;
  protected        byte   icon    = 0;
  protected        byte[] name    = null;
  /**
   * Index into states set by setState; 0 selects the base values.
   */
  private          byte   stateIndex   = 0;
  protected        UnitState[]  states    = null;
  protected        byte   rangeX    = 0;
  protected        byte   rangeY    = 0;

  protected final UnitState createState() { return new UnitState(this); }

  /**
   * True when the current state's mask shares no bit with mask.
   */
  protected final boolean lacksFlag(byte mask) {
    if ((getState().mask & mask) == 0) return true;
    return false;
  }
  
  protected final boolean hasItem(int type) {
	for (int k = items.length - 1; k != -1; k--)
	  if (type == (items[k] >> 16 & 0xff)) return true; 
	return false;
  }
  
  /**
   * True when a type-0 item with a positive value can heal a target below its maximum health.
   * Otherwise a negative effect is useful only if the target's equipment holds that id, and a
   * positive one only if it does not.
   */
  protected final boolean canAttack(Unit4 target) {
    boolean useful = false;
    boolean heals = false;
    // packedHealth keeps the maximum in the high 16 bits and the current value in the low 16.
    if ((target.packedHealth >> 16 & 0xffff) > (target.packedHealth & 0xffff))
    {
      // value of the item of type 0, if this unit carries one
      int value = 0;
      if (items != null) {
        for (int k = items.length - 1; k != -1; k--) {
          if ((items[k] >> 16 & 0xff) == 0) {
            value = getItemValue(k);
            break;
          }
        }
      }
      if (value > 0)
		heals = true;
	}
		
	// Reached with useful true only from a type-0 item with a positive value, which then skips the
	// effect scan.
	useful    |= heals;
    if (!useful) {
      if (effects != null) {
        if (effects.length != 0) {
          for (int k = effects.length - 1; k != -1; k--) {
            if (getEffectValue(k) < 0) {
              if (target.equipment != null)
                for (int m = target.equipment.length - 1; m != -1; m--) {
                  if ((target.equipment[m] >> 8 & 0xff) == (effects[k] >> 8 & 0xff)) {
                    return true;
                  }
                }
            } else if (getEffectValue(k) != 0) {
              // A positive effect counts only when the target does not already hold the same id.
              useful = true;
              if (target.equipment != null)
                for (int m = target.equipment.length - 1; m != -1; m--) {
                  if ((target.equipment[m] >> 8 & 0xff) == (effects[k] >> 8 & 0xff)) {
                    useful = false;
                    break;
                  }
                }
              if (useful) return true;
            }
          } 
        }
      }
    }
    return useful;
  }
  
  /**
   * The result depends only on bit 7 of the first state's flags; it is false when states is empty.
   */
  protected final boolean isReady(int levelIndex, int indexPlus) {
    if (0 < states.length) {
      if ((states[0].flags & 0x80) == 0)
        return true;
      return false;
    }
    return false;
  }
  
  /**
   * x and y are the top-left corner of the clip box; all drawing stays inside it.
   */
  protected final void drawDetails(Graphics g, int x, int y, int width, int height, boolean showState, boolean showBonus) {
    g.setClip(x, y, width, height);
    int xPos = x;
    int yPos = y;
    g.setColor(0x000000);
    // Without showState a marker and the level are drawn first, and the pip pattern moves to the
    // right of the level.
    if (!showState) {
      Game.drawRegion( g, Game.iconsImage, 32 + (showBonus ? 0 : 8), 48, 8, 16, xPos, yPos + (Game.fontHeight >> 1), 6);
      
      // level
      xPos += 12;
      g.drawString(Game.formatNumber(getLevel(), 1000), xPos, yPos, 20);
      xPos += Game.font.stringWidth(Game.formatNumber(getLevel(), 1000)) + 4;
      yPos += (Game.fontHeight >> 1) - 7;
    } 
    // The cases fall through: kinds 0 and 1 fill a 3 by 3 grid of pips, kind 4 draws a plus, kinds
    // 2 and 3 draw a plus without its right arm, and other kinds draw no pips.
    switch (getKind()) {
      case 0:
      case 1:
        Game.drawRegion( g, Game.pipImage, 16, 0, 4, 4, xPos, yPos, 20);
        Game.drawRegion( g, Game.pipImage, 16, 0, 4, 4, xPos + 10, yPos, 20);
        Game.drawRegion( g, Game.pipImage, 16, 0, 4, 4, xPos, yPos + 10, 20);
        Game.drawRegion( g, Game.pipImage, 16, 0, 4, 4, xPos + 10, yPos + 10, 20);
      case 4:
        Game.drawRegion( g, Game.pipImage, 16, 0, 4, 4, xPos + 10, yPos + 5, 20);
      case 2:
      case 3:
        Game.drawRegion( g, Game.pipImage, 16, 0, 4, 4, xPos + 5, yPos, 20);
        Game.drawRegion( g, Game.pipImage, 16, 0, 4, 4, xPos, yPos + 5, 20);
        Game.drawRegion( g, Game.pipImage, 16, 0, 4, 4, xPos + 5, yPos + 5, 20);
        Game.drawRegion( g, Game.pipImage, 16, 0, 4, 4, xPos + 5, yPos + 10, 20);
        break;
    } 
    int statX = xPos + 16;
    int statY = y;
    // Shows the larger of the two damage values plus one. Example: min 2 and max 4 show 5.
    g.drawString(Game.formatNumber((getMinDamage() > getMaxDamage()) ? (getMinDamage() + 1) : (getMaxDamage() + 1), 10), statX, statY, 20);
    statX += Game.font.stringWidth("1") + 4;
    statY += (Game.fontHeight >> 1) - 4;
    Game.drawRegion( g, Game.iconsImage, 80, 48, 16, 8, statX, statY, 20);
    statY = y;
    statX += 18;
    g.drawString(Game.formatNumber(getRank(), 100), statX, statY, 20);
    yPos = statY + 16;
    xPos = x;
    // Item values are drawn in green when isReady holds, otherwise in red.
    if (isReady(0, 1)) { g.setColor(0x5E8F4B); }
    else { g.setColor(0xA70B0B); }
    int k = 0;
    if (items != null) {
      for (k = 0; k < items.length; k++) {
        if (getItemValue(k) != 0) {
          int value = items[k] >> 16 & 0xff;
          // Same icon grid as the skill icons: columns of seven 16-pixel cells from x 240, indexed
          // by type + 2.
          Game.drawRegion( g, Game.iconsImage, 240 + ((value + 2) / 7 << 4), (value + 2) % 7 << 4, 16, 16, xPos, yPos + (Game.fontHeight >> 1), 6);
          g.drawString(Game.formatNumber( getItemValue(k), 1000), xPos + 18, yPos, 20);
          yPos += 17;
          // When the next row would reach the bottom of the box, drawing moves to a new column at
          // the top.
          if (yPos + 8 >= y + height) {
            yPos  = y + Game.fontHeight;
            xPos += Game.font.stringWidth("999") + 18;
          } 
        } 
      } 
    }
    Unit unit = null;
    if (effects != null) {
      for (k = 0; k < effects.length; k++) {
        if (getEffectValue(k) != 0) {
          unit = Unit.all[effects[k] >> 8 & 0xff];
          unit.paintIcon( g, xPos, yPos + (Game.fontHeight >> 1) - 8);
          g.setClip(x, y, width, height);
          // Positive effect values are drawn in red, negative ones in green as their magnitude.
          if (getEffectValue(k) > 0) {
            g.setColor(0xA70B0B);
            g.drawString(Game.formatNumber( getEffectValue(k), 1000), xPos + 18, yPos, 20);
          } else {
            g.setColor(0x5E8F4B);
            g.drawString(Game.formatNumber(-getEffectValue(k), 1000), xPos + 18, yPos, 20);
          } 
          yPos += 17;
          if (yPos + 8 >= y + height) {
            yPos  = y + Game.fontHeight;
            xPos += Game.font.stringWidth("999") + 18;
          } 
        } 
      } 
    }
  }

  /**
   * Draws the name, one empty pip per state up to count, filled pips for the first filled states,
   * and the icon; pips run right from x 128 - offsetX, 8 pixels apart.
   */
  protected final void drawHeader(Graphics g, int x, int y, int filled, int count, int offsetX) {
    g.drawString(Game.getText(name), x, y, 20);
    // The first pip is always drawn, even when count is 0 or states is empty.
    Game.drawRegion( g, Game.iconsImage, 32, 16, 8, 8, 128 - offsetX, y + 7, 6);
    // The first empty pip was drawn above, so this loop starts at index 1.
    loopIndex = 1;
    while (loopIndex < count && loopIndex < states.length) {
      Game.drawRegion( g, Game.iconsImage, 32, 16, 8, 8, 128 + (loopIndex << 3) - offsetX, y + 7, 6);
      loopIndex++;
    }
    // Filled pips for filled states are drawn over the empty ones, which start at index 1.
    for (loopIndex = 0; loopIndex < filled && loopIndex < states.length; loopIndex++)
      Game.drawRegion( g, Game.iconsImage, 40, 16, 8, 8, 128 + (loopIndex << 3) - offsetX, y + 7, 6);
    int iconY = y + (Game.fontHeight >> 1) - 8;
    // Icons above 26 are not drawn.
    if (icon <= 26)
      Game.drawRegion( g, Game.iconsImage, 240 + ((icon + 2) / 7 << 4), (icon + 2) % 7 << 4, 16, 16, 91, iconY, 20);
  }
  
  /**
   * An index at or beyond states.length is ignored and the current state is kept.
   */
  protected final void setState(int index) {
    // VALIDATION
    if (index < states.length) {
      this.stateIndex = (byte)index;
    }
  }
  
  protected final UnitState getState() {
    return states[stateIndex];
  }
  
  /**
   * State 0, or a state without item overrides, returns the base value.
   */
  protected final int getItemValue(int index) {
    if (this.stateIndex == 0) return this.items[index] & 0xFFFF;
    if (this.states[this.stateIndex].itemValues == null)
      return this.items[index] & 0xFFFF; 
    return this.states[this.stateIndex].itemValues[index] & 0xFFFF;
  }
  
  protected final int getEffectId(int index) {
	// Extract bits
    return this.effects[index] >> 8 & 0xFF;
  }
  
  /**
   * The low byte is a two's-complement value with bit 7 as the sign. Example: a low byte of 0xFB
   * gives -(0x05) = -5, and 0x05 gives 5. A state's effectValues array overrides the base effects
   * when present.
   */
  protected final int getEffectValue(int index) {
    if (this.stateIndex == 0) {
      if ((this.effects[index] & 0x80) != 0)
        return -(-this.effects[index] & 0x7F);
      return this.effects[index] & 0x7F;
    } 
    if (this.states[this.stateIndex].effectValues == null) {
      if ((this.effects[index] & 0x80) != 0)
        return -(-this.effects[index] & 0x7F);
      return this.effects[index] & 0x7F;
    } 
    if ((this.states[this.stateIndex].effectValues[index] & 0x80) != 0)
      return -(-this.states[this.stateIndex].effectValues[index] & 0x7F);
    return this.states[this.stateIndex].effectValues[index] & 0x7F;
  }
  
  /**
   * The type byte packs rank in the low 4 bits, kind in bits 4 to 6, and in bit 7 a flag that
   * makes the damage range add to the base state's.
   */
  protected final int getRank() {
    return this.states[this.stateIndex].type & 0xF;
  }
  
  protected final int getKind() {
    return this.states[this.stateIndex].type >> 4 & 0x7;
  }
  
  /**
   * Power packs the minimum in the high 4 bits and the maximum in the low 4. Example: base 0x23
   * and a flagged state 0x11 give a minimum of 3 and a maximum of 4.
   */
  protected final int getMinDamage() {
    if (this.stateIndex > 0 && (this.states[this.stateIndex].type & 0x80) != 0)
      return (this.states[0].power >> 4 & 0xF) + (this.states[this.stateIndex].power >> 4 & 0xF); 
    return this.states[this.stateIndex].power >> 4 & 0xF;
  }
  
  protected final int getMaxDamage() {
    if (this.stateIndex > 0 && (this.states[this.stateIndex].type & 0x80) != 0)
      return (this.states[0].power & 0xF) + (this.states[this.stateIndex].power & 0xF); 
    return this.states[this.stateIndex].power & 0xF;
  }
  
  protected final byte getLevel() {
    return this.states[this.stateIndex].level;
  }
  
  protected final byte getCost() {
    return this.states[this.stateIndex].cost;
  }
}
