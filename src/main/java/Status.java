/*
 * Describes a status effect type, draws its icon animating through three frames, and edits status
 * lists packed as kind<<8 plus a duration byte. addEntry inserts or refreshes one kind,
 * removeRandomEntry drops entries by each type's dropChance, and removeEntry drops one kind. The
 * last two may return a new, shorter array, or null.
 */
import javax.microedition.lcdui.Graphics;

public class Status {

   public static Status[] types = null;
   public byte kind = 0;
   public byte[] frames = null;
   public boolean solid = false;
   public byte hitPoints = 0;
   public byte duration = 0;
   public byte cureChance = 0;
   public byte dropChance = 0;
   public byte accuracyBonus = 0;
   public byte attackPercent = 100;
   public byte defensePercent = 100;
   public byte magicPercent = 100;
   public byte resistPercent = 100;
   public byte speedPercent = 100;
   public byte specialFlags = 0;
   public byte ailments = 0;
   public byte gold = 0;
   public byte spriteIndex = 0;
   public byte healthTick = 0;
   public byte healthAmount = 0;
   public byte range = 0;
   public byte rarity = 0;
   public byte energyTick = 0;
   public byte energyAmount = 0;
   public byte tier = 0;
   public byte flags = 0;
   
   /**
    * frame and frameStep live on the Status object, so every draw of one Status advances the same
    * counter.
    */
   private byte frame = 0;
   private byte frameStep = 1;
   public short[] armorBonuses = null;
   
   public void drawAnimated(Graphics g, int x, int y) {
      drawFrame(g,x,y);
      if((Battlefield.currentTime&3) == 0) {
         // The step flips whenever the new frame is not 1, which gives 0, 1, 2, 1, 0, 1 on every
         // fourth time value. needsRedraw keeps the icon being repainted.
         frame += frameStep;
         if(frame != 1) {
            frameStep *= -1;
         }
      }
      Battlefield.needsRedraw = true;
   }
   
   public void drawFrame(Graphics g, int x, int y) {
      if(spriteIndex == 0) {
         Battlefield.drawRegion(g, Battlefield.iconSheet, 240, 0, 16, 16, 0, x, y, Graphics.TOP|Graphics.LEFT);
      } else {
         int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
         g.setClip(x, y, 16, 16);
         // Icons sit in blocks of seven rows by three 16-pixel frames starting at x 96.
         // spriteIndex 9 is block 1, row 1, so frame 2 reads x 176, y 16. The caller's clip is
         // restored afterwards.
         Battlefield.drawRegion(g, Battlefield.iconSheet, 96
                 + ((spriteIndex - 1) / 7) * 48
                 + (frame << 4), (spriteIndex - 1) % 7 * 16, 16, 16, 0, x, y, Graphics.TOP|Graphics.LEFT);
         g.setClip(clipX, clipY, clipW, clipH);
      }
   }

   /**
    * Each entry is packed as kind<<8 | types[kind].duration. An existing entry for the kind is
    * overwritten in the passed array. Otherwise a copy one element longer is returned. Null counts
    * as empty.
    */
   public static short[] addEntry(int kind, short[] entries) {
      if(entries == null) {
         entries = new short[0];
      }
      for(int i = entries.length - 1; i != -1; i--) {
         if(((entries[i] >> 8) & 0xFF) == kind) {
            entries[i] = (short)(((kind << 8) & 0xFF00) | (types[kind].duration & 0xFF));
            return entries;
         }
      }
      short[] newEntries = new short[entries.length + 1];
      System.arraycopy(entries, 0, newEntries, 0, entries.length);
      newEntries[newEntries.length-1] = (short)(((kind << 8) & 0xFF00) | (types[kind].duration & 0xFF));
      return newEntries;
   }

   public static short[] removeRandomEntry(short[] entries) {
      if(entries == null) {
         return null;
      }
      short[] newEntries;
      for(int i = entries.length - 1; i != -1; i--) {
         // Each entry is dropped with dropChance percent odds, since nextInt(100) gives 0-99, and
         // several may go in one call. Walking down from the end means a removal never shifts the
         // indices still to visit.
         if(types[(entries[i] >> 8) & 0xFF].dropChance > Battlefield.random.nextInt(100)) {
            newEntries = new short[entries.length - 1];
            if(newEntries.length > 0) {
               if(i > 0) {
                  System.arraycopy(entries, 0, newEntries, 0, i);
               }
               if(i < newEntries.length) {
                  System.arraycopy(entries, i + 1, newEntries, i, newEntries.length-i);
               }
            } else {
               // Removing the last entry yields null rather than an empty array.
               newEntries = null;
            }
            entries = newEntries;
            newEntries = null;
         }
      }
      return entries;
   }
   
   public static short[] removeEntry(int kind, short[] entries) {
      if(entries == null) {
         // Unlike removeRandomEntry, a null input gives an empty array.
         return new short[0];
      }
      short[] newEntries;
      for(int i = entries.length - 1; i != -1; i--) {
         // Only the last matching entry is removed, and an absent kind returns the same array.
         if(((entries[i] >> 8) & 0xFF) == kind) {
            newEntries = new short[entries.length - 1];
            if(newEntries.length > 0) {
               if(i > 0) {
                  System.arraycopy(entries, 0, newEntries, 0, i);
               }
               if(i < newEntries.length) {
                  System.arraycopy(entries, i + 1, newEntries, i, newEntries.length-i);
               }
            } else {
               newEntries = null;
            }
            return newEntries;
         }
      }
      return entries;
   }

}
