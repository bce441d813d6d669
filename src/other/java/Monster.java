/*
 * A map enemy that wanders within a box around its start tile and starts a battle when the hero
 * comes within range and can be reached. canMove gates drawing and movement on the defeat and
 * required flags. chooseMove first finishes any 2-pixel step in progress, then lets the static
 * chaseHero check every monster, and only then tries up to four random moves, reserving tiles in
 * Game.occupancy so monsters do not overlap. Drawing and facing go through a Unit2 template chosen
 * by animIds[0], shared by every monster that uses it.
 */
import javax.microedition.lcdui.Graphics;

public final class Monster {
  /**
   * Every monster on the map; chaseHero walks this array.
   */
  protected static Monster[]           allMonsters = null;
  /**
   * Written to Game.occupancy as speedLevel + 1, so an occupied tile is never 0.
   */
  protected        byte               speedLevel   = 0;
  protected        byte[]             animIds  = null;
  protected        byte[]             extraData  = null;
  /**
   * Direction bits: 1 right, 2 down, 4 left, 8 up. rangeX and rangeY limit wandering to that many
   * tiles from the start position.
   */
  protected        byte               direction = 2, 
									  rangeX    = 0, 
									  rangeY    = 0;
  protected        int                posX, 
									  posY      = 0;
  /**
   * Start position set by setPosition; wandering is measured from it.
   */
  private          int                targetX, 
									  targetY   = 0;
  /**
   * Shared scratch template; draw and chaseHero set it before each use.
   */
  private static   Unit2     currentTemplate = null;
  protected        short              defeatFlag, 
									  requiredFlag;
  protected        boolean            dying     = false;
  protected        short              itemId;
  protected        byte               rewardInfo;
  private          byte               frame  = 0;
  /**
   * Tiles already seen by canReach, sized to the search window and created again for each check.
   */
  private static boolean[][] visited = null;
  
  /**
   * Also records the start position used as the centre of the wander box.
   */
  protected final void setPosition(int x, int y) {
    this.posX = x;
    this.targetX = x;
    this.posY = y;
    this.targetY = y;
  }
  
  /**
   * A monster needs flag defeatFlag clear, and when requiredFlag is positive also flag requiredFlag set.
   */
  public final boolean canMove() {
    if (this.requiredFlag > 0) {
    if (Game.checkFlag(this.defeatFlag, false) && Game.checkFlag(this.requiredFlag, true))
       return true;
    return false;
    }
	return Game.checkFlag(this.defeatFlag, false);
  }
  
  /**
   * Sets the monster's flag, then gives a reward only for a nonzero item id; bit 0x20 of
   * rewardInfo picks 8 over 4, and the low five bits are passed as the third argument.
   */
  protected final void setDefeated() {
    Game.setFlag(this.defeatFlag);
    if ((this.itemId & 0xFFFF) > 0)
      Game.giveReward(
                this.itemId & 0xFFFF, 
                ((this.rewardInfo & 0x20) != 0) ? 8 : 4, 
                this.rewardInfo & 0x1F);
  }
  
  /**
   * Cycles through eight walking frames.
   */
  private void nextFrame() { this.frame = (byte)(++this.frame % 8); }
  
  /**
   * The template is shared, so its facing and position are set just before each paint.
   */
  protected final void draw(Graphics g) {
    if (!canMove()) return;
    currentTemplate = Unit2.all[this.animIds[0] & 0xFF];
    currentTemplate.setFacing(this.direction);
    currentTemplate.setPosition(this.posX, this.posY);
    currentTemplate.paintSprite( g, this.frame);
  }
  
  protected final boolean isFinished() {
	return (Unit2.all[this.animIds[0] & 0xFF]).isAlly();
  }
  
  /**
   * Moves 2 pixels in the current direction; eight calls cross a 16-pixel tile.
   */
  private void step() {
    nextFrame();
    if ((this.direction & 8) != 0) { this.posY -= 2; }
    else if ((this.direction & 4) != 0) { this.posX -= 2; }
    else if ((this.direction & 2) != 0) { this.posY += 2; }
    else if ((this.direction & 1) != 0)
      this.posX += 2; 
    Game.needsRepaint = true;
  }

  protected final void chooseMove() {
	// stop if the monster can't move at all
	int tries;
    // A monster with zero range on both axes never wanders and never triggers a chase from here.
    if (!canMove() || (this.rangeX == 0 && this.rangeY == 0)) return;
    
    // finish the current step until aligned to the 16-pixel grid
    if ((this.posX & 0xF) != 0 || (this.posY & 0xF) != 0) { step(); return; }
    
    // chaseHero checks every monster, not only this one, and also returns true while an event is
    // active, which skips the random move.
    if (chaseHero()) return; // if chase hero success, then return
    // up to 4 random move attempts
    for (tries = 0; tries < 4; tries++) {
      // The monster's own tile is released before each try, so it can move back into it.
      Game.occupancy[posX >> 4][posY >> 4] = 0;
      int attempt = Game.random.nextInt(4);
      switch (attempt) { // pick a random direction
        case 0: {
          setDirection((byte) 1);
          // The tile to the right must stay within rangeX tiles of the start. Example: start x 64
          // and rangeX 2 allow posX + 16 up to 96.
          if (Math.abs(this.targetX - (this.posX + 16)) <= (this.rangeX << 4) &&
            !Game.isBlocked(this.posX >> 4, this.posY >> 4, (this.posX >> 4) + 1, (this.posY >> 4), 6, false, false)) {
            this.posX += 2;
            // Reserves the destination tile; if another monster holds it the 2-pixel step is
            // undone.
            if (markTile(this.posX + 16, this.posY)) {
              nextFrame();
              Game.needsRepaint = true;
			  return; // if 1 move from 4 is success
			}
			else // move back to the previous location
              this.posX -= 2;
          }
          else Game.needsRepaint = true;
          break;
		}
        case 1: {
          setDirection((byte) 2);
          if (Math.abs(this.targetY - (this.posY + 16)) <= (this.rangeY << 4) &&
            !Game.isBlocked(this.posX >> 4, this.posY >> 4, this.posX >> 4, (this.posY >> 4) + 1, 7, false, false)) {
            this.posY += 2;
            if (markTile(this.posX, this.posY + 16)) {
              nextFrame();
              Game.needsRepaint = true;
              return;
            }
            else this.posY -= 2;
          } 
          else Game.needsRepaint = true; 
          break;
		}
        case 2: {
          setDirection((byte) 4);
          if (Math.abs(this.targetX - (this.posX - 16)) <= (this.rangeX << 4) &&
            !Game.isBlocked(this.posX >> 4, this.posY >> 4, (this.posX >> 4) - 1, this.posY >> 4, 4, false, false)) {
            this.posX -= 2;
            // For left and up the position has already moved 2 pixels, so it falls in the
            // neighbouring tile. Example: posX 64 becomes 62, which is tile 3.
            if (markTile(this.posX, this.posY)) {
              nextFrame();
              Game.needsRepaint = true;
              return;
            }
            else this.posX += 2;
          } 
		  else Game.needsRepaint = true; 
		  break;
	    }
        case 3: {
          setDirection((byte) 8);
          if (Math.abs(this.targetY - (this.posY - 16)) <= this.rangeY << 4 &&
            !Game.isBlocked(this.posX >> 4, this.posY >> 4, this.posX >> 4, (this.posY >> 4) - 1, 5, false, false)) {
            this.posY -= 2;
            if (markTile(this.posX, this.posY)) {
              nextFrame();
              Game.needsRepaint = true;
              return;
            }
            else this.posY += 2;
          } 
          else Game.needsRepaint = true; 
		  break;
		}
      }
      // After a failed try the current tile is reserved again.
      markTile(this.posX, this.posY);
	}
  }
	
  /**
   * Converts pixels to tiles and claims the tile only if it is free.
   */
  private boolean markTile(int x, int y) {
    x >>= 4;
	y >>= 4;
	if ((Game.occupancy[x][y] & 0xFF) == 0) { Game.occupancy[x][y] = (byte) (this.speedLevel  + 1); return true; }
	return false;
  }
  
  /**
   * Depth-first flood from a tile to the hero's foot tile, bounded by the search window starting
   * at originX,originY; each tile is visited once.
   */
  private static boolean canReach(int tileX, int tileY, int originX, int originY) {
    // Succeeds on the hero's foot tile, 16 pixels below the hero's position.
    if (Game.hero.posX >> 4 == tileX && (Game.hero.posY + 16 >> 4) == tileY) return true;
    visited[tileX - originX][tileY - originY] = true;
	// Tries up, left, down and right in order, staying inside the search window and passing only
	// where isBlocked allows.
	if (tileY - originY - 1 >= 0 && !visited[tileX - originX][tileY - originY - 1] && /* try up */
	 !Game.isBlocked(tileX, tileY, tileX, tileY - 1, 5, true, true) && 
	 canReach(tileX, tileY - 1, originX, originY)) return true;
	if (tileX - originX - 1 >= 0 && !visited[tileX - originX - 1][tileY - originY] && /* try left */ 
	 !Game.isBlocked(tileX, tileY, tileX - 1, tileY, 4, true, true) && 
	 canReach(tileX - 1, tileY, originX, originY)) return true;
	if (tileY - originY + 1 < visited[0].length && !visited[tileX - originX][tileY - originY + 1] && /* try down */ 
	 !Game.isBlocked(tileX, tileY, tileX, tileY + 1, 7, true, true) && 
	 canReach(tileX, tileY + 1, originX, originY)) return true;
    if (tileX - originX + 1 < visited.length && !visited[tileX - originX + 1][tileY - originY] && /* try right */
	 !Game.isBlocked(tileX, tileY, tileX + 1, tileY, 6, true, true) && 
	 canReach(tileX + 1, tileY, originX, originY)) return true;
    return false;
  }
    
  /**
   * For each active monster within detectRange tiles of the hero's feet, measured as Manhattan
   * distance in pixels, it checks whether a walkable route exists; the first one that succeeds
   * starts an encounter. Example: detectRange 3 allows 48 pixels.
   */
  protected static synchronized boolean chaseHero() {
    // While an event runs, true is returned without checking, which also stops wandering.
    if (Game.isEventActive()) return true;
    int targetX = Game.hero.posX,
	    targetY = Game.hero.posY + 16;
    for (int k = 0; k < allMonsters.length; k++) {
      final Monster monster;
      if ((monster = allMonsters[k]).canMove()) {
        currentTemplate = Unit2.all[monster.animIds[0] & 0xFF];
        if (((targetX > monster.posX) ? 
				(targetX - monster.posX) : 
				(monster.posX - targetX)) +
				((targetY > monster.posY) ? 
				(targetY - monster.posY) : 
				(monster.posY - targetY)) <= currentTemplate.detectRange << 4) {
          // The search window is placed at the monster's tile-aligned position.
          Game.setSearchOrigin(monster.posX >> 4 << 4, monster.posY >> 4 << 4);
          visited = new boolean[Game.searchWidth][Game.searchHeight];
          // Before the battle starts, the monster and the hero finish their current steps so both
          // stand on tile boundaries.
          if (canReach(monster.posX >> 4, monster.posY >> 4, Game.searchLeft, Game.searchTop)) {
            while ((monster.posX & 0xF) != 0 || (monster.posY & 0xF) != 0) monster.step();
            while ((Game.hero.posX & 0xF) != 0 || (Game.hero.posY & 0xF) != 0) Game.hero.advanceMove();
            Game.startEncounter(monster);
            Game.startBattle();
            return true;
		  }
		  // The search state is cleared when the hero cannot be reached.
		  Game.clearSearch();
        } 
      } 
    } 
    return false;
  }
  
  /**
   * Updates the shared template's facing as well as this monster's direction.
   */
  private void setDirection(byte dir) {
    this.direction = dir;
    Unit2.all[this.animIds[0] & 0xFF].setFacing(dir);
  }
}
