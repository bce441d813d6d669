import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Projectile effect data.
 */
public final class Projectile {

  /* Effect table */
  protected static Projectile[] pool = null;

  /* Spare projectiles */
  protected static Projectile[] spare = null;

  /* Effect image cache */
  private static Image image = null;
  /**
   * -1 means no image is loaded. The key is kind*9 plus the top five bits of the first path word,
   * compared as an unsigned byte. Kind 2 with a first word of 0x10 gives key 20.
   */
  private static byte loadedKey = -1;

  /* Effect data */
  protected byte kind = 0;
  protected int paths[][] = null;
  protected int[] path = null;
  private byte pathIndex = 0;
  private int posX = 0;
  private int posY = 0;
  private int targetX = 0;
  private int targetY = 0;
  protected byte direction = 2; //Down
  private Projectile lastCopy = null;
  private int stepX = 0;
  private int stepY = 0;
  private int index = 0;
  private int drawX = 0;
  private int drawY = 0;

  /**
   * Spawn a new effect.
   */
  protected final Projectile spawn(final int x, final int y) {
    //Spawn effect
    lastCopy = new Projectile();

    //Copy effect data
    lastCopy.kind = this.kind;
    // The path arrays are shared with the template, not copied.
    lastCopy.paths = this.paths;
    lastCopy.path = this.path;
    lastCopy.posX = x;
    lastCopy.posY = y;

    //Reset frame index
    if (lastCopy.paths != null) {
      // Starts one before the first path, so the first advancePath lands on paths[0].
      lastCopy.pathIndex = -1;
      lastCopy.path = lastCopy.paths[0];
    } else {
      lastCopy.pathIndex = 0;
    }

    //Check if image changed
    if ((loadedKey&0xff) != (0xff&this.kind)*9
        + ((0xff&lastCopy.path[0])>>3)) {

      //Load image data
      loadedKey = (byte) ((0xff&this.kind)*9 + ((0xff&lastCopy.path[0])>>3));
      // The image is static and shared by every projectile, so loading a new key also changes what
      // projectiles already on screen draw.
      final byte[] data = GameScreen.loadBlock("VDBattle",
          loadedKey&0xff);

      //Load image
      image = null;
      image = Image.createImage(data, 0, data.length);
    }

    //Return effect
    return lastCopy;
  }

  /**
   * Clear cached effect.
   */
  protected static void clearCache() {
    //Clear image reference
    loadedKey = -1;
    image = null;
  }

  /**
   * Play lastCopy pattern in loop.
   */
  protected final boolean advancePath() {
    //Check if no image
    if (image == null) {
      // Without an image the effect reports itself as still running.
      return true;
    }

    //Play lastCopy path
    ++pathIndex;

    //Check if compound path
    if (paths != null) {
      //Check if path set over
      if (pathIndex < paths.length) {
        path = paths[pathIndex];
        return true;
      } else {
        //Loop path set
        pathIndex = 0;
        // A compound set rewinds to its first path and reports that one pass is over. A single
        // path below only wraps and never reports an end.
        path = paths[pathIndex];

        //Path set over
        return false;
      }
    }

    //Loop path
    pathIndex = (byte) (pathIndex%path.length);

    //Path loops
    return true;
  }

  /**
   * Update movement of effect.
   */
  protected final boolean move() {
    //Check if no image
    if (image == null) {
      return true;
    }

    //Check if at target
    if (posX == targetX && posY == targetY) {
      // Being at the target is the only case where move returns false.
      return false;
    }

    //Move projectile
    posX += stepX;
    posY += stepY;

    //Check if moved past target
    if ((stepX < 0 && posX <= targetX)
        || (stepX > 0 && posX >= targetX)) {
      // Snaps to the target so a step never overshoots it.
      posX = targetX;
    }
    if ((stepY < 0 && posY <= targetY)
        || (stepY > 0 && posY >= targetY)) {
      posY = targetY;
    }

    //Update pattern
    advancePath();

    //Not over path set
    return true;
  }

  /**
   * Move to target.
   */
  protected final void setTarget(final int x, final int y,
      final int targetX, final int targetY) {
    //Set position and target
    this.posX = x;
    this.posY = y;
    this.targetX = targetX;
    this.targetY = targetY;

    //Set movement step
    int distX = this.targetX - this.posX;
    int distY = this.targetY - this.posY;
    int dist = 0;
    // Each axis step is its share of 8 pixels, truncated. From (0,0) to (30,40) the distance is
    // 50, so stepX is 4 and stepY is 6; a moving axis gets at least 1. Distance 0 keeps old steps.
    if ((dist = (int) Math.sqrt(distX * distX + distY * distY)) > 0) {
      stepY = distY * 8 / dist;
      stepX = distX * 8 / dist;
      if (stepX == 0 && distX != 0) stepX = distX > 0 ? 1 : -1;
      if (stepY == 0 && distY != 0) stepY = distY > 0 ? 1 : -1;
    }

    //Face direction
    if (Math.abs(x - targetX) > Math.abs(y - targetY)) {
      // This branch is taken only when the x distance is strictly larger, so ties face up or down.
      // 4 means left and 1 right.
      direction = ((x > targetX) ? (byte) 4: (byte) 1);
    } else {
      // 8 means up and 2 down.
      direction = ((y > targetY) ? (byte) 8: (byte) 2);
    }
  }

  /**
   * Draw normal sprite.
   */
  private void drawSpriteNormal(final Graphics g, final int pattern) {
    //Draw sprite
    drawX = posX + (((pattern&0x2000000) != 0) ? drawX: -drawX);
    drawY = posY + (((pattern&0x1000000) != 0) ? drawY: -drawY);
    GameScreen.drawRegion(g, image,
        (((0xff&(pattern&0xff))&0x7)<<5), 0, 32, 32,
        drawX-16, drawY-16, Graphics.LEFT|Graphics.TOP);
  }

  /**
   * Draw horizontally flipped sprite.
   */
  private void drawSpriteFlipX(final Graphics g, final int pattern) {
    //Draw sprite
    drawX = posX + (((pattern&0x2000000) != 0) ? -drawX: drawX);
    drawY = posY + (((pattern&0x1000000) != 0) ? -drawY: drawY);
    GameScreen.drawRegion(g, image,
        (((0xff&(pattern&0xff))&0x7)<<5), 0, 32, 32,
        drawX-16, drawY-16, Graphics.LEFT|Graphics.TOP);
  }

  /**
   * Draw rotated sprite.
   */
  private void drawSpriteRot(final Graphics g, final int pattern) {
    //Draw sprite
    drawX = posY + (((pattern&0x2000000) != 0) ? drawX: -drawX);
    // The pattern's x offset moves the sprite vertically and its y offset horizontally, because
    // the axes are swapped here and swapped back in drawRegion.
    drawY = posX + (((pattern&0x1000000) != 0) ? -drawY: drawY);
    GameScreen.drawRegion(g, image,
        (((0xff&(pattern&0xff))&0x7)<<5), 0, 32, 32,
        drawY-16, drawX-16, Graphics.LEFT|Graphics.TOP);
  }

  /**
   * Draw rotated-flipped sprite.
   */
  private void drawSpriteRotFlip(final Graphics g, final int pattern) {
    //Draw sprite
    drawX = posY + (((pattern&0x2000000) != 0) ? -drawX: drawX);
    drawY = posX + (((pattern&0x1000000) != 0) ? drawY: -drawY);
    GameScreen.drawRegion(g, image,
        (((0xff&(pattern&0xff))&0x7)<<5), 0, 32, 32,
        drawY-16, drawX-16, Graphics.LEFT|Graphics.TOP);
  }

  /**
   * Draw effect.
   */
  protected final void draw(final Graphics g) {
    //Check if no image
    if (image == null) {
      return;
    }

    //Check if compound effect
    if (paths != null) {
      //Set compound effect patterns
      for (index=path.length-1; index != -1; --index) {
        //Set position and frame
        drawX = 0xff&(path[index]>>16);
        drawY = 0xff&(path[index]>>8);

        //Check if flipped horizontally
        if ((direction&0x2) != 0) {
          drawSpriteFlipX(g, path[index]);
        } else if ((direction&0x1) != 0) {
          drawSpriteRot(g, path[index]);
        } else if ((direction&0x4) != 0) {
          drawSpriteRotFlip(g, path[index]);
        } else if ((direction&0x8) != 0) {
          drawSpriteNormal(g, path[index]);
        }
      }
    } else {
      //Set position and frame
      drawX = 0xff&(path[pathIndex]>>16);
      drawY = 0xff&(path[pathIndex]>>8);

      //Check if flipped horizontally
      if ((direction&0x2) != 0) {
        //Draw frame flipped
        drawSpriteFlipX(g, path[pathIndex]);
        return;
      } else if ((direction&0x1) != 0) {
        //Draw frame rotated
        drawSpriteRot(g, path[pathIndex]);
        return;
      } else if ((direction&0x4) != 0) {
        //Draw frame rotated and flipped
        drawSpriteRotFlip(g, path[pathIndex]);
        return;
      } else if ((direction&0x8) != 0) {
        //Draw frame normal
        drawSpriteNormal(g, path[pathIndex]);
      }
    }
  }
}
