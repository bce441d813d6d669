import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Actor data such as moving tiles and npcs.
 */
public final class Actor {

  /* Sprites */
  protected static Image[] sprites = null;

  /* Actor data */
  protected boolean blocked = false;
  protected boolean hasTarget = false;
  private short frame = 0;
  private byte phase = 0;
  protected int tileIndex = 0;
  protected byte frames[] = null;
  /**
   * Negative means a map tile. Otherwise every two values share one image in sprites, whose sheets
   * hold 18 frames per row.
   */
  protected int spriteIndex;
  protected short startFrame;
  protected boolean tall;
  protected byte behavior;
  protected int x;
  protected int y;
  private byte mark = 0x0;
  private int stepDir = 1;

  public Actor(final int x,
      final int y, final byte mark) {
    //Set initial values
    this.mark = mark;
    // Positions are kept in pixels, 16 per tile. markTile converts them back with >>4.
    this.x = x<<4;
    this.y = y<<4;

    //Different animation phases
    phase += GameScreen.random.nextInt(10);
  }

  /**
   * Clear sprite cache entries.
   */
  protected static void clearMarks() {
    //Clear sprite cache
    if (GameScreen.spriteCache == null) {
      return;
    }
    for (int i=GameScreen.spriteCache.length - 1; i != -1; --i) {
      if (GameScreen.spriteCache[i] != null) {
        GameScreen.spriteCache[i] = null;
      }
    }
  }

  /**
   * Update animation and frame.
   */
  protected final void update() {
    //Check animation timing
    if ((GameScreen.frameTicks&0x3) != 0) {
      // Animation advances only on every fourth frame tick, and only for actors inside the 128 by
      // 160 view plus a 16-pixel margin.
      return;
    }

    //Check if wait animation
    if (behavior == 0) {
      return;
    }

    //Check if actor offscreen
    if (x <= -GameScreen.cameraX - 16
        || x >= -GameScreen.cameraX + 128
        || y <= -GameScreen.cameraY - 16
        || y >= -GameScreen.cameraY + 160) {
      return;
    }

    //Check behaviour
    switch (behavior) {
    case 0: //Wait
      break;
    case 1: //Loop
      // Cycles within the group of three that holds startFrame. Start 7 plays 8, 6, 7, 8.
      frame += 1;
      if (frame/3 != startFrame/3) {
        frame = (short) (startFrame/3*3);
      }

      //Mark screen dirty for animation update
      GameScreen.dirty = true;
      break;
    case 2: //Bounce
      // Reverses at either edge of the group of three, so each edge frame shows for two steps.
      // Start 6 plays 7, 8, 8, 7, 6, 6, 7.
      frame += stepDir;
      if (frame/3 != startFrame/3) {
        stepDir = -stepDir;
        frame += stepDir;
      }

      //Mark screen dirty for animation update
      GameScreen.dirty = true;
      break;
    case 3: //Directional
      // Steps one 18-frame sprite row down while staying inside the 72-frame block of four rows.
      // Start 20 plays 38, 56, then 20 again.
      frame += 18;
      if (frame/72 != startFrame/72) {
        frame = (short) (startFrame/72*72 + startFrame%72);
      }

      //Mark screen dirty for animation update
      GameScreen.dirty = true;
    default:
      break;
    }
  }

  /**
   * Reset actor animation.
   */
  protected final void reset() {
    //Reset to start frame
    this.frame = this.startFrame;
    if (hasTarget && GameScreen.canMove(tileIndex, true)
        && spriteIndex >= 0) {
      // An actor with a target on a tile it can move onto starts two frames later in its group.
      this.frame += 2;
    }
  }

  /**
   * Mark tile for actor.
   */
  protected final void markTile(final int flags) {
    //Check if closed tile
    if ((flags&0x1) != 0
        && (0xff&GameScreen.tileFlags[x>>4][y>>4]) == 0) {
      // tileFlags packs three marks per tile: bits 0-7 closed, 8-15 occupied, 16-23 opened. The
      // first requested slot that is still empty takes the mark, and the occupied slot is the
      // fallback.
      GameScreen.tileFlags[x>>4][y>>4] |= (0xff&mark);
      return;
    }

    //Check if opened tile
    if ((flags&0x2) != 0
        && (0xff0000&GameScreen.tileFlags[x>>4][y>>4]) == 0) {
      GameScreen.tileFlags[x>>4][y>>4] |= (0xff0000&(mark<<16));
      return;
    }

    //Check if not occupied
    if ((0xff00&GameScreen.tileFlags[x>>4][y>>4]) == 0) {
      GameScreen.tileFlags[x>>4][y>>4] |= (0xff00&(mark<<8));
    }
  }

  /**
   * Draw actor.
   */
  protected final void draw(final Graphics g) {
    //Check if drawing a tile
    if (spriteIndex < 0) {
      //Draw tile
      g.setClip(x, y, 16, 16);
      // Tile cells come eight per row. Tall actors are 32 pixels high and drawn 16 pixels above
      // their tile.
      GameScreen.drawRegion(g, GameScreen.tiles,
          (frame&0x7)<<4,
          (frame>>3)<<4, 16, 16,
          x, y, Graphics.LEFT|Graphics.TOP);
    } else //Check if drawing a tall actor
      if (tall) {
      //Set actor clip
       g.setClip(x, y - 16, 16, 32);

      //Draw actor
      GameScreen.drawRegion(g, sprites[spriteIndex>>1],
          (frame%18)<<4, (frame/18)<<5, 16, 32,
          x, y - 16, Graphics.LEFT|Graphics.TOP);
    } else {
      //Set actor clip
      g.setClip(x, y, 16, 16);

      //Draw walker
      GameScreen.drawRegion(g, sprites[spriteIndex>>1],
          (frame%18)<<4, (frame/18)<<4, 16, 16,
          x, y, Graphics.LEFT|Graphics.TOP);
    }
  }

  /**
   * Set actor sprites.
   */
  public static void setSprites(Image[] images) {
    sprites = images;
  }
}
