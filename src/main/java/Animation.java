/*
 * Plays sprite animations: spawnCopy makes a positioned copy of a template and loads its image
 * strip, setTarget aims the copy, step moves it toward the target while animate advances frames,
 * and draw renders the current frame. One decoded image is cached statically, so every live
 * animation draws from the strip loaded last, and clearImage drops it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Animation {

   public static Animation[] sprites = null;
   public static Animation[] pool = null;
   
   /**
    * While null, animate and step return true without changing anything and draw does nothing.
    */
   private static Image image = null;
   private static byte imageKey = -1;
   
   public byte type = 0;
   /**
    * Non-null means path mode: each inner array is one frame, and every entry in it is drawn.
    */
   public int[][] pathFrames = null;
   public int[] frames = null;
   public byte frameIndex = 0;
   public int posX = 0;
   public int posY = 0;
   public int targetX = 0;
   public int targetY = 0;
   public int startX = 0;
   public int startY = 0;
   public int speed = 0;
   private int dx = 0;
   private int dy = 0;
   private int index = 0;
   private int drawX = 0;
   private int drawY = 0;
   public byte direction = 2;
   private Animation next = null;
   
   public Animation spawnCopy(int srcX, int srcY) {
      next = new Animation();
      next.type = type;
      next.pathFrames = pathFrames;
      next.frames = frames;
      next.posX = srcX;
      next.posY = srcY;
      if(next.pathFrames != null) {
         // Starting at -1 means the first animate lands on pathFrames[0].
         next.frameIndex = -1;
         next.frames = next.pathFrames[0];
      } else {
         next.frameIndex = 0;
      }
      // The record number is type*9 plus the first entry's low byte shifted right by 3, so type 2
      // with entry 0x13 gives 18+2=20. The record is read only when this differs from the cached
      // key. frames needs at least one entry.
      if((imageKey&0xFF) != (type&0xFF)*9+((next.frames[0]&0xFF)>>3)) {
         imageKey = (byte)((type&0xFF) * 9 + ((next.frames[0]&0xFF) >> 3));
         byte[] buffer = Battlefield.readRecord("VDBattle", imageKey&0xFF);
         image = null;
         image = Image.createImage(buffer, 0, buffer.length);
         buffer = null;
      }
      return next;
   }
   
   public static void clearImage() {
      imageKey = -1;
      image = null;
   }
   
   public boolean animate() { //returns false if the animation should not continue
      if(image == null) {
         return true;
      }
      frameIndex++;
      // With three path frames and a start of -1, the calls land on 0, 1 and 2 and return true,
      // then reset to 0 and return false. Loop mode wraps by modulo and never returns false.
      if(pathFrames != null) {
         if(frameIndex < pathFrames.length) {
            frames = pathFrames[frameIndex];
            return true;
         } else {
            frameIndex = 0;
            frames = pathFrames[frameIndex];
            return false;
         }
      } else {
         frameIndex %= frames.length;
         return true;
      }
   }
   
   public boolean step() { //true if animation still playing
      if(image == null) {
         return true;
      }
      // Each axis is clamped once it reaches or passes its target, and the call after both match
      // returns false. The result of animate is ignored here.
      if(posX == targetX && posY == targetY) {
         return false;
      }
      posX += dx;
      posY += dy;
      if((dx < 0 && posX <= targetX) || (dx > 0 && posX >= targetX)) {
         posX = targetX;
      }
      if((dy < 0 && posY <= targetY) || (dy > 0 && posY >= targetY)) {
         posY = targetY;
      }
      animate();
      return true;
   }
   
   public void setTarget(int startX, int startY, int targetX, int targetY) {
      posX = startX;
      posY = startY;
      this.startX = startX;
      this.startY = startY;
      this.targetX = targetX;
      this.targetY = targetY;
      // Speed is about 8 per step: from (0,0) to (30,40) the distance is 50, so dx is 240/50=4 and
      // dy is 320/50=6. A nonzero axis that truncates to 0 gets 1 or -1, so from (0,0) to (100,3)
      // dy becomes 1. When start equals target the old dx and dy stay.
      int dx = this.targetX - posX, dy = this.targetY - posY;
      int scale = 0;
      scale = (int)(Math.sqrt(dx*dx+dy*dy));
      if(scale > 0) {
         this.dy = 8*dy / scale;
         this.dx = 8*dx / scale;
         if(this.dx == 0 && dx != 0) this.dx = dx > 0 ? 1 : -1;
         if(this.dy == 0 && dy != 0) this.dy = dy > 0 ? 1 : -1;
      }
      
      // Ties count as vertical. The values are single bits: 0x01 right, 0x04 left, 0x02 down, 0x08
      // up.
      if(Math.abs(startX - targetX) > Math.abs(startY - targetY)) { //line is more horizontal
         direction = (startX > targetX ? (byte)0x04 : (byte)0x01);
      } else { //line is more vertical
         direction = (startY > targetY ? (byte)0x08 : (byte)0x02);
      }
   }
   
   /**
    * Entries pack an x offset in bits 16-23 and a y offset in bits 8-15, with their signs in bits
    * 25 and 24, and the low three bits pick one of eight 32-pixel cells. drawX and drawY come in
    * as raw offsets and leave as the point the cell is centred on. Here both signed offsets are
    * negated, which is a half turn from drawHorizontalFlip.
    */
   private void drawHorizontal(Graphics g, int entry) {
      drawX = posX + ((entry & 0x2000000) != 0 ? drawX : -drawX);
      drawY = posY + ((entry & 0x1000000) != 0 ? drawY : -drawY);
      Battlefield.drawRegion(g, image, (((entry&0xFF)&7) << 5), 0, 32, 32, 0, drawX - 16, drawY - 16, Graphics.TOP|Graphics.LEFT);
   }
   
   /**
    * A set sign bit makes the offset negative, and it is added along its own axis.
    */
   private void drawHorizontalFlip(Graphics g, int entry) {
      drawX = posX + ((entry & 0x2000000) != 0 ? -drawX : drawX);
      drawY = posY + ((entry & 0x1000000) != 0 ? -drawY : drawY);
      Battlefield.drawRegion(g, image, (((entry&0xFF)&7) << 5) , 0, 32, 32, 0, drawX - 16, drawY - 16, Graphics.TOP|Graphics.LEFT);
   }
   
   /**
    * This is a quarter turn: the signed y offset moves along x and the negated signed x offset
    * along y, with drawX holding the screen y.
    */
   private void drawVertical(Graphics g, int entry) {
      drawX = posY + ((entry & 0x2000000) != 0 ? drawX : -drawX);
      drawY = posX + ((entry & 0x1000000) != 0 ? -drawY : drawY);
      Battlefield.drawRegion(g, image, (((entry&0xFF)&7) << 5), 0, 32, 32, 0, drawY - 16, drawX - 16, Graphics.TOP|Graphics.LEFT);
   }

   /**
    * This is the opposite quarter turn: the negated signed y offset moves along x and the signed x
    * offset along y.
    */
   private void drawVerticalFlip(Graphics g, int entry) {
      drawX = posY + ((entry & 0x2000000) != 0 ? -drawX : drawX);
      drawY = posX + ((entry & 0x1000000) != 0 ? drawY : -drawY);
      Battlefield.drawRegion(g, image, (((entry&0xFF)&7) << 5), 0, 32, 32, 0, drawY - 16, drawX - 16, Graphics.TOP|Graphics.LEFT);
   }
   
   public void draw(Graphics g) {
      if(image == null) {
         return;
      }
      if(pathFrames != null) {
         // Entries are drawn last to first, so entry 0 lands on top. A direction with none of the
         // tested bits draws nothing.
         for(index = frames.length - 1; index != -1; index--) {
            drawX = (frames[index] >> 16) & 0xFF;
            drawY = (frames[index] >> 8) & 0xFF;
            if((direction&2) != 0) {
               drawHorizontalFlip(g, frames[index]);
            } else if((direction&1) != 0) {
               drawVertical(g, frames[index]);
            } else if((direction&4) != 0) {
               drawVerticalFlip(g, frames[index]);
            } else if((direction&8) != 0) {
               drawHorizontal(g, frames[index]);
            }
         }
      } else {
         drawX = (frames[frameIndex] >> 16) & 0xFF;
         drawY = (frames[frameIndex] >> 8) & 0xFF;
         if((direction&2) != 0) {
            drawHorizontalFlip(g, frames[frameIndex]);
         } else if((direction&1) != 0) {
            drawVertical(g, frames[frameIndex]);
         } else if((direction&4) != 0) {
            drawVerticalFlip(g, frames[frameIndex]);
         } else if((direction&8) != 0) {
            drawHorizontal(g, frames[frameIndex]);
         }
      }
   }

}
