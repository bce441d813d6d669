/*
 * Holds per-type stats and icon data in the static types table, plus helpers for short arrays
 * whose entries pair a type index with that type's code. drawSprite picks a 16x16 icon from
 * Game.iconSheet by spriteNo and the animation frame, and drawAnimated also advances that frame
 * every fourth tick. The array helpers return a new array when the array grows or shrinks, so
 * callers must keep the returned reference.
 */
import javax.microedition.lcdui.Graphics;

public final class UnitType
{
  public static UnitType[] types = null;
  
  public byte typeId = 0;
  public byte[] extraData = null;
  public boolean hidden = false;
  public byte code = 0;
  public byte level = 0;
  public byte dropChance = 0;
  public byte rank = 0;
  public byte power = 100;
  public byte speed = 100;
  public byte reach = 100;
  public byte defense = 100;
  public byte morale = 100;
  public byte count = 0;
  public byte cooldownSteps = 0;
  public byte spriteNo = 0;
  public byte costA = 0;
  public byte costB = 0;
  public byte costC = 0;
  public byte costD = 0;
  
  private byte animFrame = 0;
  private byte animStep = 1;
  public short[] effects = null;
  
  /**
   * The frame moves by animStep every fourth tick, and animStep flips whenever the frame is not 1.
   * Starting from 0 it runs 1, 2, 1, 0 and repeats, covering three icon columns.
   */
  public final void drawAnimated(final Graphics g, final int x, final int y)
  {
    drawSprite(g, x, y);
    
    if ((Game.frameTick & 3L) == 0L) {
      this.animFrame = ((byte)(this.animFrame + this.animStep));
      if (this.animFrame != 1) {
        this.animStep = ((byte)(this.animStep * -1));
      }
    }
    Game.dirty = true;
  }
  
  /**
   * spriteNo 0 draws the cell at x 240. Other icons sit seven to a column block: spriteNo 9 gives
   * block (9-1)/7 = 1, so x is 96 + 48 + 16*frame and the row is (8%7)*16 = 16. The caller's clip
   * is restored afterwards.
   */
  public final void drawSprite(final Graphics g, final int x, final int y)
  {
    if (this.spriteNo == 0) {
      g.drawRegion(Game.iconSheet, 240, 0, 16, 16, 0, x, y, 20);
    } else {
      final int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
      g.setClip(x, y, 16, 16);
      g.drawRegion(Game.iconSheet, 96 + (this.spriteNo - 1) / 7 * 48 + (this.animFrame << 4), (this.spriteNo - 1) % 7 * 16, 16, 16, 0, x, y, 20);
      g.setClip(clipX, clipY, clipW, clipH);
    }
  }
  
  // Entries pack the type index in the high byte and its code in the low byte
  public static short[] addEntry(final int id, short[] entries)
  {
    // An existing entry for id is refreshed in place with the current code; otherwise a copy one
    // longer is returned with the entry appended. A null array counts as empty, and id 3 with code
    // 7 packs to 0x0307.
    if (entries == null) {
      entries = new short[0];
    }
    for (int i = entries.length - 1; i != -1; i--) {
      if ((entries[i] >> 8 & 0xFF) == id)
      {
        entries[i] = ((short)(id << 8 & 0xFF00 | types[id].code & 0xFF));
        return entries;
      }
    }
    final short[] newEntries = new short[entries.length + 1];
    System.arraycopy(entries, 0, newEntries, 0, entries.length);
    newEntries[(newEntries.length - 1)] = ((short)(id << 8 & 0xFF00 | types[id].code & 0xFF));
    
    return newEntries;
  }
  
  /**
   * Removes each entry with a chance of its type's dropChance percent, scanning from the end so
   * removals don't shift unvisited entries. Returns null rather than an empty array once every
   * entry is removed.
   */
  public static short[] pruneByChance(short[] entries)
  {
    if (entries == null) {
      return null;
    }
    for (int i = entries.length - 1; i != -1; i--) {
      if (types[(entries[i] >> 8 & 0xFF)].dropChance > Game.random.nextInt( 100 ))
      {
        
        short[] newEntries = new short[entries.length - 1];
        if (newEntries.length > 0)
        {
          if (i > 0) {
            System.arraycopy(entries, 0, newEntries, 0, i);
          }
          if (i < newEntries.length) {
            System.arraycopy(entries, i + 1, newEntries, i, newEntries.length - i);
          }
        }
        else
        {
          newEntries = null;
        }
        entries = newEntries;
      }
    }
    return entries;
  }
  
  /**
   * Removes the last matching entry, since the scan runs from the end. Null input gives an empty
   * array, removing the only entry gives null, and an absent id returns the same array.
   */
  public static short[] removeEntry(final int id, final short[] entries)
  {
    if (entries == null) {
      return new short[0];
    }
    for (int i = entries.length - 1; i != -1; i--) {
      if ((entries[i] >> 8 & 0xFF) == id)
      {
        short[] newEntries = new short[entries.length - 1];
        if (newEntries.length > 0)
        {
          if (i > 0) {
            System.arraycopy(entries, 0, newEntries, 0, i);
          }
          if (i < newEntries.length) {
            System.arraycopy(entries, i + 1, newEntries, i, newEntries.length - i);
          }
        }
        else
        {
          newEntries = null;
        }
        return newEntries;
      }
    }
    return entries;
  }
}
