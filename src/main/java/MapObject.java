/*
 * Places a 16-pixel map object, animates its frame while it is on screen, records its id in the
 * battle grid and draws it from the background or a sprite sheet. tick changes frame on every
 * fourth time value according to behavior, and resetToBase restores it. draw turns frame into a
 * sheet cell.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapObject {
   
   public boolean idle = false;
   public boolean hasTarget = false;
   private short frame = 0;
   private byte animTimer = 0;
   public int tileIndex = 0;
   public byte[] pathData = null;
   public int imageIndex;
   public short baseFrame;
   public boolean tall;
   public byte behavior;
   public static Image[] images;
   public int posX;
   public int posY;
   public byte gridId = 0;
   private boolean moving = true;
   public boolean active = true;
   private Enumeration pending = null;
   private static PathNode pathStart = null;
   private int frameStep = 1;
   
   public MapObject(int x, int y, byte id) {
      gridId = id;
      // Tile coordinates become pixels, so tile (3,2) sits at (48,32).
      posX = x << 4;
      posY = y << 4;
      animTimer += Battlefield.random.nextInt(10);
   }
   
   public static void clearTileRefs() {
      if(Battlefield.mapObjects == null) {
         return;
      }
      // Every slot is nulled, but the array and its length stay.
      for(int i = Battlefield.mapObjects.length - 1; i != -1; i--) { //clear all object entries
         if(Battlefield.mapObjects[i] != null) {
            Battlefield.mapObjects[i] = null;
         }
      }
   }
   
   public void tick() {
      // It runs only when currentTime is a multiple of 4.
      if((Battlefield.currentTime&3) != 0) {
         return;
      }
      if(behavior == 0) {
         return;
      }
      //only animate while on screen
      if(posX <= -Battlefield.scrollX -16 || posX >= -Battlefield.scrollX + 128) {
         return;
      }
      if(posY <= -Battlefield.scrollY -16 || posY >= -Battlefield.scrollY + 128) {
         return;
      }
      switch(behavior) {
         case 1: { //cycle through the group of three frames
            frame++;
            // The frame wraps within the group of three that holds baseFrame, so base 7 cycles 6,
            // 7, 8.
            if(frame/3 != baseFrame/3) {
               frame = (short)((baseFrame/3)*3);
            }
            Battlefield.needsRedraw = true;
         } break;
         
         case 2: { //ping-pong within the group of three frames
            frame += frameStep;
            // The step reverses at the group edges, so base 6 runs 6, 7, 8, 7, 6, 7.
            if(frame/3 != baseFrame/3) {
               frameStep *= -1;
               frame += frameStep;
            }
            Battlefield.needsRedraw = true;
         } break;
         
         case 3: {
            // Adding 18 moves one row down the 18-column sheet. Blocks hold four rows of 72, after
            // which the frame returns to baseFrame, so base 5 runs 5, 23, 41, 59, 5.
            frame += (18);
            if(frame/72 != baseFrame/72) {
               frame = (short)(((baseFrame/72)*72)+(baseFrame%72));
            }
            Battlefield.needsRedraw = true;
         } break;
         
      }
   }
   
   public void resetToBase() {
      frame = baseFrame;
      if(hasTarget) {
         // The frame shows two past base only when imageIndex is non-negative and the flag for
         // tileIndex is set.
         if(Battlefield.isFlagSet(tileIndex, true)) {
            if(imageIndex >= 0) {
               frame = (short)(frame + 2);
            }
         }
      }
   }
   
   public void markTile(int priority) {
      // The cell packs three ids in bits 0-7, 16-23 and 8-15. Slots are tried in order: low if
      // priority bit 1 is set, high if priority bit 2 is set, then middle. The first empty one
      // gets the id, and if none is empty nothing changes.
      if((priority&1) != 0 && (Battlefield.gridCells[posX>>4][posY>>4]&0xFF) == 0) {
         Battlefield.gridCells[posX>>4][posY>>4] |= gridId&0xFF;
      } else if((priority&2) != 0 && (Battlefield.gridCells[posX>>4][posY>>4]&0xFF0000) == 0) {
         Battlefield.gridCells[posX>>4][posY>>4] |= (gridId<<16)&0xFF0000;
      } else if((Battlefield.gridCells[posX>>4][posY>>4]&0xFF00) == 0) {
         Battlefield.gridCells[posX>>4][posY>>4] |= (gridId<<8)&0xFF00;
      }
   }

   public void draw(Graphics g) {
      // A negative imageIndex draws from the background sheet, eight 16-pixel cells per row, so
      // frame 11 is column 3, row 1.
      if(imageIndex < 0) {
         g.setClip(posX, posY, 16, 16);
         Battlefield.drawRegion(g, Battlefield.backgroundImage, (frame&0x7) << 4, (frame>>3) << 4,
                 16, 16, 0, posX, posY, Graphics.TOP|Graphics.LEFT);
      } else {
         if(tall) {
            // Tall sprites are 16x32 and drawn one tile up, so their base sits on their own tile.
            // The clip stays set on g after return.
            g.setClip(posX, posY - 16, 16, 32);
            // Sprite sheets are 18 cells wide, and imageIndex>>1 picks the sheet, so indices 2 and
            // 3 both use images[1].
            Battlefield.drawRegion(g, images[imageIndex>>1], 
                    (frame%18) << 4, 
                    (frame/18) << 5, 
                    16, 32, 0, posX, posY - 16, Graphics.TOP|Graphics.LEFT);
         } else {
            g.setClip(posX, posY, 16, 16);
            Battlefield.drawRegion(g, images[imageIndex>>1], 
                    (frame%18) << 4, 
                    (frame/18) << 4, 
                    16, 16, 0, posX, posY, Graphics.TOP|Graphics.LEFT);
         }
      }
   }
   
   public static void setImages(Image[] images) {
      MapObject.images = images;
   }
   
}
