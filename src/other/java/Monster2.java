/*
 * Runs one scripted map object on a 16-pixel tile grid, whose per-state arrays describe
 * conditions, sprites and behaviour. selectActiveSprite picks the state whose conditions hold,
 * testing global flag bits and variables. update drives each tick: it reselects the state when
 * flagged, then counts down cooldown, follows a path started by startPath, finishes a partial
 * step, or wanders. A move goes ahead only when Game.tryMove returns false for the target tile. It
 * then claims a layer of that tile in Game.tileOccupancy after releasing the old one, so the grid
 * follows positions. paint draws the current frame from Game.spriteSheet or from sheets.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Monster2
{
  /**
   * Offsets added to baseFrame for the eight walk-cycle steps. advanceFrame cycles frameIndex
   * through 0..7 and wraps to 0, so the frame swings 1,2,2,1,1,0,0,1 within the three frames
   * starting at baseFrame.
   */
  private static short[] frameSteps = { 
    1, 2, 2, 1, 1, 0, 0, 1
  };
  
  public boolean enabled = false;
  private byte frameIndex = 0;
  private short baseFrame = 0;
  private byte moveMode = 0;
  /**
   * Last direction bit set by setMoveDirection; the move methods use 8, 4, 2 and 1. It starts at
   * -1 so a first call with any of those counts as a change, and step reads it to continue a
   * partial move.
   */
  private byte lastDir = -1;
  
  public int spriteFlags = 0;
  public byte ownerId = 0;
  /**
   * Random 0..9 added to frameTick in wander, which shifts which tick passes the
   * once-every-32-ticks test for each object.
   */
  private byte jitter = 0;
  
  /**
   * Per-state arrays, all of length stateCount and indexed by state. In conditionFlags, bit 0x80
   * enables the condBitA flag test, 0x40 the condBitB test, and 0x20 the comparison of a variable
   * against condThreshold by condOp.
   */
  public byte[] conditionFlags;
  public short[] condBitA;
  public short[] condBitB;
  public short[] condIndex;
  public byte[] condOp;
  public byte[] condThreshold;
  public byte[] scratch;
  public int[] spriteId;
  public short[] baseSprite;
  public boolean[] tall;
  public byte[] layerMask;
  public byte[] animType;
  public byte[] behavior;
  public byte[] tempo;
  public byte[] range;
  public byte[] flagsArr;
  public int homeX = 0;
  public int homeY = 0;
  public Object[] payload;
  /**
   * Index of the active state, or -1 when no state's conditions hold. Most per-state arrays are
   * read at this index, so the methods using them need current >= 0.
   */
  public int current = -1;
  public static Image[] sheets;
  
  private byte spriteIndex;
  private short spriteFrame = -1;
  private boolean visible = true;
  
  /**
   * Count of objects that named this one as owner in startPath and haven't finished their path.
   * isReady holds a waiting object until it drops to zero.
   */
  public byte occupants = 0;
  public boolean waiting = false;
  
  public int cooldown = 0;
  public boolean isTall = false;
  public boolean ready = true;
  
  private boolean pathing = false;
  
  /**
   * Pixel position. A multiple of 16 means the object sits exactly on a tile; anything else means
   * it is mid-step.
   */
  public int posX;
  public int posY;
  public int goalX;
  public int goalY;
  
  /**
   * While positive, selectActiveSprite defers and leaves needsUpdate set. update only calls it
   * when the low byte is zero.
   */
  public int pauseTimer;
  public byte markValue = 0;
  
  private boolean conditionsMet = true;
  public boolean needsUpdate = true;
  
  /**
   * Waypoints from Game.findPath, consumed one tile at a time by followPath. currentWaypoint is
   * static, so it holds the last waypoint taken by any object.
   */
  private Enumeration pathSteps = null;
  private static PathNode currentWaypoint = null;
  /**
   * Either +1 or -1. Animation type 2 uses it to bounce the frame back and forth within its group
   * of three.
   */
  private int patrolStep = 1;
  
  /**
   * Pixels moved per tick. Both 4 and 2 divide 16, so a move reaches the next tile in 4 or 8
   * ticks.
   */
  private byte stepSize = 4;
  private boolean ignoreBlocks = false;
  
  /**
   * Allocates every per-state array at stateCount and places the object at tile (tileX, tileY),
   * converted to pixels with <<4 (tile 3 gives 48). The home point used for the wander range and
   * the goal both start there.
   */
  public Monster2(final int stateCount, final int tileX, final int tileY, final byte markValue)
  {
    this.markValue = markValue;
    this.jitter += Game.random.nextInt( 10 );
    
    this.conditionFlags = new byte[stateCount];
    this.condBitA = new short[stateCount];
    this.condBitB = new short[stateCount];
    this.condIndex = new short[stateCount];
    this.condOp = new byte[stateCount];
    this.condThreshold = new byte[stateCount];
    this.scratch = new byte[stateCount];
    this.spriteId = new int[stateCount];
    this.baseSprite = new short[stateCount];
    this.tall = new boolean[stateCount];
    this.layerMask = new byte[stateCount];
    this.animType = new byte[stateCount];
    this.behavior = new byte[stateCount];
    this.tempo = new byte[stateCount];
    this.range = new byte[stateCount];
    this.flagsArr = new byte[stateCount];
    this.payload = new Object[stateCount];
    this.goalX = (this.posX = tileX << 4);
    this.goalY = (this.posY = tileY << 4);
    this.homeX = this.posX;
    this.homeY = this.posY;
  }
  
  /**
   * Drops each slot's per-state arrays and empties every slot of Game.monsterSlots, walking from
   * the end. Does nothing if the slot table itself is null.
   */
  public static void releaseAll() {
    if ( Game.monsterSlots == null ) {
      return;
    }
    for (int n = Game.monsterSlots.length - 1; n != -1; n--) {
      if (Game.monsterSlots[n] != null) {
        Game.monsterSlots[n].range = null;
        Game.monsterSlots[n].tempo = null;
        Game.monsterSlots[n].behavior = null;
        Game.monsterSlots[n].animType = null;
        Game.monsterSlots[n].layerMask = null;
        Game.monsterSlots[n].tall = null;
        Game.monsterSlots[n].baseSprite = null;
        Game.monsterSlots[n].spriteId = null;
        Game.monsterSlots[n].scratch = null;
        Game.monsterSlots[n].condThreshold = null;
        Game.monsterSlots[n].condOp = null;
        Game.monsterSlots[n].condIndex = null;
        Game.monsterSlots[n].condBitB = null;
        Game.monsterSlots[n].condBitA = null;
        Game.monsterSlots[n].conditionFlags = null;
        Game.monsterSlots[n].flagsArr = null;
        Game.monsterSlots[n].payload = null;
        Game.monsterSlots[n] = null;
      }
    }
  }
  
  /**
   * Picks the active state from global flags and variables. On a state change it releases the old
   * state's occupancy, loads the new state's sprite and claims occupancy for it. Any match also
   * raises Game.onArrive when that state's flag 0x4 is set, and no match hides the object.
   */
  public final void selectActiveSprite()
  {
    if (this.pauseTimer > 0) {
      this.needsUpdate = true;
      return;
    }
    this.needsUpdate = false;
    
    // The last state whose conditions all hold becomes the active one
    for (int i = conditionFlags.length - 1; i >= 0; i--)
    {
      // A state with none of the 0x80, 0x40 or 0x20 bits has no tests and always matches, so the
      // scan stops there.
      this.conditionsMet = true;
      // Flag bit number condBitA is bit condBitA%8 of byte condBitA/8. For example, 19 is bit 3 of byte 2.
      if ((this.conditionFlags[i] & 0x80) != 0) {
        this.conditionsMet = ((this.conditionsMet) && 
          ((Game.flagBits[(this.condBitA[i] / 8)] >> this.condBitA[i] % 8 & 0x1) != 0));
      }
      if ((this.conditionFlags[i] & 0x40) != 0) {
        this.conditionsMet = ((this.conditionsMet) && 
          ((Game.flagBits[(this.condBitB[i] / 8)] >> this.condBitB[i] % 8 & 0x1) != 0));
      }
      if ((this.conditionFlags[i] & 0x20) != 0)
      {
        
        // condOp 0..5 means >, <, >=, <=, == and != against condThreshold; any other op leaves the
        // state matching. condIndex is 1-based: index 1 reads varValues[0], and index 0 wraps to
        // 255 through & 0xFF.
        switch (this.condOp[i])
        {
        case 0: 
          this.conditionsMet = ((this.conditionsMet) && 
            (Game.varValues[(this.condIndex[i] - 1 & 0xFF)] > this.condThreshold[i]));
          break;
        case 1: 
          this.conditionsMet = ((this.conditionsMet) && 
            (Game.varValues[(this.condIndex[i] - 1 & 0xFF)] < this.condThreshold[i]));
          break;
        case 2: 
          this.conditionsMet = ((this.conditionsMet) && 
            (Game.varValues[(this.condIndex[i] - 1 & 0xFF)] >= this.condThreshold[i]));
          break;
        case 3: 
          this.conditionsMet = ((this.conditionsMet) && 
            (Game.varValues[(this.condIndex[i] - 1 & 0xFF)] <= this.condThreshold[i]));
          break;
        case 4: 
          this.conditionsMet = ((this.conditionsMet) && 
            (Game.varValues[(this.condIndex[i] - 1 & 0xFF)] == this.condThreshold[i]));
          break;
        case 5: 
          this.conditionsMet = ((this.conditionsMet) && 
            (Game.varValues[(this.condIndex[i] - 1 & 0xFF)] != this.condThreshold[i]));
        }
      }
      if (this.conditionsMet) {
        if (this.current != i)
        {
          // Clear before switching, because clearLayer reads layerMask at current, which must
          // still be the old state.
          if (this.current >= 0) {
            clearLayer(this.posX, this.posY);
          }
          this.current = i;
          loadSprite();
          claimLayer(this.posX, this.posY);
          
          Game.dirty = true;
        }
        if ((this.flagsArr[this.current] & 0x4) != 0) {
          Game.onArrive(this);
        }
        this.visible = true;
        return;
      }
    }
    if (this.current >= 0) {
      clearLayer(this.posX, this.posY);
    }
    this.current = -1;
    this.visible = false;
  }
  
  /**
   * Advances the idle animation every fourth tick, and only while the object's tile overlaps the
   * view. The view spans 240 pixels across and 320 down from (-scrollX, -scrollY), with a 16-pixel
   * margin for a partly visible tile.
   */
  public final void animate()
  {
    if (((Game.frameTick & 3L) != 0L) || (this.current < 0) || (this.animType[this.current] == 0)) {
      return;
    }
    if ((this.posX <= -Game.scrollX - 16) || (this.posX >= -Game.scrollX + 240) || (this.posY <= -Game.scrollY - 16) || (this.posY >= -Game.scrollY + 320)) {
      return;
    }
    switch (this.animType[this.current])
    {
    case 0: 
      break;
    // Loops through the three frames of baseSprite's group. With base 7 the group is 6..8, so 8
    // steps to 9, leaves the group and wraps to 6.
    case 1: 
      this.spriteFrame = ((short)(this.spriteFrame + 1));
      if (this.spriteFrame / 3 != this.baseSprite[this.current] / 3) {
        this.spriteFrame = ((short)(this.baseSprite[this.current] / 3 * 3));
      }
      Game.dirty = true;
      break;
    // Ping-pongs: stepping past either end of the group reverses patrolStep and steps back. In
    // group 6..8, frame 8 goes to 9, returns to 8, then counts down.
    case 2: 
      this.spriteFrame = ((short)(this.spriteFrame + this.patrolStep));
      if (this.spriteFrame / 3 != this.baseSprite[this.current] / 3)
      {
        this.patrolStep = (-this.patrolStep);
        this.spriteFrame = ((short)(this.spriteFrame + this.patrolStep));
      }
      Game.dirty = true;
      break;
    // Steps by rows of 18 within a block of 72 frames; leaving the block wraps back to
    // baseSprite's offset. With base 5 the frames are 5, 23, 41, 59, then 77 leaves 0..71 and
    // returns to 5.
    case 3: 
      this.spriteFrame = ((short)(this.spriteFrame + 18));
      if (this.spriteFrame / 72 != this.baseSprite[this.current] / 72) {
        this.spriteFrame = ((short)(this.baseSprite[this.current] / 72 * 72 + this.baseSprite[this.current] % 72));
      }
      Game.dirty = true;
    }
  }
  
  /**
   * Tries up to four random picks. Values 0..3 only turn in place and end the attempt. Values
   * 4..15 pick west, east, north or south and try to move; a refused move restores the occupancy
   * claim and the next pick is tried.
   */
  private void wander()
  {
    if (Game.isPaused()) {
      return;
    }
    // Objects with tempo 2 try to move only once every 32 ticks, at half step.
    if ((this.tempo[this.current] == 2) && ((Game.frameTick + this.jitter & 0x1F) != 0L)) {
      return;
    }
    // Tempo values other than 0 and 2 leave stepSize as it was.
    if (this.tempo[this.current] == 2) {
      this.stepSize = 2;
    } else if (this.tempo[this.current] == 0) {
      this.stepSize = 4;
    }
    for (int i = 0; i < 4; i++) {
      switch (Game.random.nextInt( 16 ))
      {
      case 0: 
        setMoveDirection((byte)4);
        Game.dirty = true;
        return;
      case 1: 
        setMoveDirection((byte)1);
        Game.dirty = true;
        return;
      case 2: 
        setMoveDirection((byte)8);
        Game.dirty = true;
        return;
      case 3: 
        setMoveDirection((byte)2);
        Game.dirty = true;
        return;
      case 4: 
      case 5: 
      case 6: 
        clearLayer(this.posX, this.posY);
        // A positive range caps the distance from home in tiles. With range 2 the limit is 32
        // pixels, so west steps are allowed until the object is two tiles west of home.
        if (((this.range[this.current] <= 0) || 
          (Math.abs(this.posX - 16 - this.homeX) <= this.range[this.current] << 4)) && 
          (moveLeft())) {
          return;
        }
        claimLayer(this.posX, this.posY);
        break;
      case 7: 
      case 8: 
      case 9: 
        clearLayer(this.posX, this.posY);
        if (((this.range[this.current] <= 0) || 
          (Math.abs(this.posX + 16 - this.homeX) <= this.range[this.current] << 4)) && 
          (moveEast())) {
          return;
        }
        claimLayer(this.posX, this.posY);
        break;
      case 10: 
      case 11: 
      case 12: 
        clearLayer(this.posX, this.posY);
        if (((this.range[this.current] <= 0) || 
          (Math.abs(this.posY - 16 - this.homeY) <= this.range[this.current] << 4)) && 
          (moveNorth())) {
          return;
        }
        claimLayer(this.posX, this.posY);
        break;
      case 13: 
      case 14: 
      case 15: 
        clearLayer(this.posX, this.posY);
        if (((this.range[this.current] <= 0) || 
          (Math.abs(this.posY + 16 - this.homeY) <= this.range[this.current] << 4)) && 
          (moveSouth())) {
          return;
        }
        claimLayer(this.posX, this.posY);
      }
    }
  }
  
  /**
   * Per-tick driver, and its order matters. State reselection comes first so current is valid,
   * then cooldown blocks all movement and a path takes priority. A mid-tile object always finishes
   * its step before wander may start a new one, and only behavior 3 wanders.
   */
  public final void update() {
    if (((this.pauseTimer & 0xFF) == 0) && (this.needsUpdate) && (!this.pathing)) {
      selectActiveSprite();
    }
    if (this.current < 0) {
      return;
    }
    if (this.cooldown > 0)
    {
      this.cooldown -= 1;return;
    }
    if (this.pathing)
    {
      followPath();return;
    }
    animate();
    if (((this.posX & 0xF) != 0) || ((this.posY & 0xF) != 0))
    {
      step();return;
    }
    if (this.behavior[this.current] == 3)
    {
      wander();return;
    }
  }
  
  /**
   * Moves one tile toward the next waypoint, comparing x first, so horizontal moves come before
   * vertical ones. A refused move asks findPath for a new route from the current tile and
   * re-claims this tile. Once the waypoints run out it tells the owner one fewer is pending, makes
   * the end tile the new home, ends pathing and turns to the facing in moveMode's low four bits.
   */
  private void followPath()
  {
    if (((this.posX & 0xF) != 0) || ((this.posY & 0xF) != 0))
    {
      step();return;
    }
    if ((this.pathSteps != null) && (this.pathSteps.hasMoreElements())) {
      // The current tile is released before the move, because each move method claims the target
      // tile itself.
      clearLayer(this.posX, this.posY);
      currentWaypoint = (PathNode)this.pathSteps.nextElement();
      boolean blocked = false;
      
      if (this.posX < currentWaypoint.x << 4)
      {
        blocked = !moveEast();
      }
      else if (this.posX > currentWaypoint.x << 4)
      {
        blocked = !moveLeft();
      }
      else if (this.posY < currentWaypoint.y << 4)
      {
        blocked = !moveSouth();
      }
      else
      {
        blocked = !moveNorth();
      }
      if (blocked)
      {
        // Recompute the route from the current tile
        this.pathSteps = Game.findPath(this.posX >> 4, this.posY >> 4, this.goalX >> 4, this.goalY >> 4, 0, this.ignoreBlocks);
        claimLayer(this.posX, this.posY);
      }
      return;
    }
    // ownerId is a 1-based slot number into Game.monsterSlots.
    if (Game.monsterSlots[((this.ownerId & 0xFF) - 1)] != null)
    {
      Game.monsterSlots[((this.ownerId & 0xFF) - 1)].occupants--;
    }
    this.homeX = this.posX;
    this.homeY = this.posY;
    
    this.ignoreBlocks = false;
    this.pathing = false;
    
    switch (this.moveMode & 0xF)
    {
    case 1: 
      setMoveDirection((byte)8);
      break;
    case 2: 
      setMoveDirection((byte)4);
      break;
    case 3: 
      setMoveDirection((byte)2);
      break;
    case 4: 
      setMoveDirection((byte)1);
    }
    Game.dirty = true;
  }
  
  /**
   * Turns north. If Game.tryMove returns false for the tile above, it takes the first stepSize
   * pixels and claims that tile, and a failed claim undoes the step. The state's flag 0x80 or
   * ignoreBlocks is passed on to tryMove. Returns whether the move started; step finishes it on
   * later ticks.
   */
  private boolean moveNorth()
  {
    setMoveDirection((byte)8);
    Game.dirty = true;
    if (!Game.tryMove(this.posX >> 4, this.posY >> 4, this.posX >> 4, (this.posY >> 4) - 1, 5, ((this.flagsArr[this.current] & 0x80) != 0) || (this.ignoreBlocks), false))
    {
      this.posY -= this.stepSize;
      if (!claimLayer(this.posX, this.posY))
      {
        this.posY += this.stepSize;
        return false;
      }
      advanceFrame();
      return true;
    }
    return false;
  }
  
  private boolean moveSouth() {
    setMoveDirection((byte)2);
    Game.dirty = true;
    if (!Game.tryMove(this.posX >> 4, this.posY >> 4, this.posX >> 4, (this.posY >> 4) + 1, 7, ((this.flagsArr[this.current] & 0x80) != 0) || (this.ignoreBlocks), false))
    {
      this.posY += this.stepSize;
      // posY + 16 lands on the tile below, because posY has only moved by stepSize and still
      // floors to the current tile.
      if (!claimLayer(this.posX, this.posY + 16))
      {
        this.posY -= this.stepSize;
        return false;
      }
      advanceFrame();
      return true;
    }
    return false;
  }
  
  private boolean moveEast() {
    setMoveDirection((byte)1);
    Game.dirty = true;
    if (!Game.tryMove(this.posX >> 4, this.posY >> 4, (this.posX >> 4) + 1, this.posY >> 4, 6, ((this.flagsArr[this.current] & 0x80) != 0) || (this.ignoreBlocks), false))
    {
      this.posX += this.stepSize;
      // posX + 16 names the tile to the east for the same reason, since posX is still inside the
      // current tile.
      if (!claimLayer(this.posX + 16, this.posY))
      {
        this.posX -= this.stepSize;
        return false;
      }
      advanceFrame();
      return true;
    }
    return false;
  }
  
  private boolean moveLeft() {
    setMoveDirection((byte)4);
    Game.dirty = true;
    if (!Game.tryMove(this.posX >> 4, this.posY >> 4, (this.posX >> 4) - 1, this.posY >> 4, 4, ((this.flagsArr[this.current] & 0x80) != 0) || (this.ignoreBlocks), false))
    {
      this.posX -= this.stepSize;
      if (!claimLayer(this.posX, this.posY))
      {
        this.posX += this.stepSize;
        return false;
      }
      advanceFrame();
      return true;
    }
    return false;
  }
  
  // Occupancy cells pack three layers: bits 0-7, 8-15 and 16-23
  private void clearLayer(final int x, final int y)
  {
    // Releases whichever layer holds this object's mark. Bits 0x1 and 0x2 of layerMask select the
    // low and high byte when that byte holds markValue; otherwise the middle byte is zeroed
    // without checking who holds it.
    if (((this.layerMask[this.current] & 0x1) != 0) && ((Game.tileOccupancy[(x >> 4)][(y >> 4)] & 0xFF) == (this.markValue & 0xFF))) {
      Game.tileOccupancy[(x >> 4)][(y >> 4)] &= 0xFFFF00;
    } else if (((this.layerMask[this.current] & 0x2) != 0) && ((Game.tileOccupancy[(x >> 4)][(y >> 4)] >> 16 & 0xFF) == (this.markValue & 0xFF))) {
      Game.tileOccupancy[(x >> 4)][(y >> 4)] &= 0xFFFF;
    } else {
      Game.tileOccupancy[(x >> 4)][(y >> 4)] &= 0xFF00FF;
    }
  }
  
  /**
   * Claims the first free layer this state allows, low byte first and then high byte, and
   * otherwise falls back to the middle byte. It returns false only when that middle byte is taken,
   * so a cell 0x000500 with layerMask 0 refuses.
   */
  private boolean claimLayer(final int x, final int y)
  {
    if (((this.layerMask[this.current] & 0x1) != 0) && ((Game.tileOccupancy[(x >> 4)][(y >> 4)] & 0xFF) == 0)) {
      Game.tileOccupancy[(x >> 4)][(y >> 4)] |= this.markValue & 0xFF;
    } else if (((this.layerMask[this.current] & 0x2) != 0) && ((Game.tileOccupancy[(x >> 4)][(y >> 4)] & 0xFF0000) == 0)) {
      Game.tileOccupancy[(x >> 4)][(y >> 4)] |= this.markValue << 16 & 0xFF0000;
    } else {
      if ((Game.tileOccupancy[(x >> 4)][(y >> 4)] & 0xFF00) != 0) {
        return false;
      }
      Game.tileOccupancy[(x >> 4)][(y >> 4)] |= this.markValue << 8 & 0xFF00;
    }
    return true;
  }
  
  /**
   * Converts between two direction encodings. Values in bits 0-1 are shifted up by two (1 becomes
   * 4), and higher bits are shifted down (8 becomes 2).
   */
  public final void setDirection(final byte direction)
  {
    if ((direction & 0x3) != 0) {
      setMoveDirection((byte)(direction << 2));
    } else {
      setMoveDirection((byte)(direction >> 2));
    }
  }
  
  /**
   * Only a change of direction resets the walk cycle. The new base keeps the column group within
   * its row (frame/3*3 % 18) and the 72-frame block, then adds the direction's row: 8 adds 0, 4
   * adds 54, 2 adds 36 and 1 adds 18. For example, frame 40 gives 3 in block 0, so direction 4
   * gives base 57 and frame 58. While pathing with moveMode bit 0x80 the frame is left alone.
   */
  private void setMoveDirection(final byte direction)
  {
    if (direction != this.lastDir)
    {
      this.lastDir = direction;
      this.frameIndex = 0;
      if ((!this.pathing) || ((this.moveMode & 0x80) == 0))
      {
        this.baseFrame = ((short)(this.spriteFrame / 3 * 3 % 18 + this.spriteFrame / 72 * 72));
        if ((direction & 0x8) != 0) {
          this.baseFrame = ((short)(this.baseFrame + 0));
        } else if ((direction & 0x4) != 0) {
          this.baseFrame = ((short)(this.baseFrame + 54));
        } else if ((direction & 0x2) != 0) {
          this.baseFrame = ((short)(this.baseFrame + 36));
        } else if ((direction & 0x1) != 0) {
          this.baseFrame = ((short)(this.baseFrame + 18));
        }
        this.spriteFrame = ((short)(this.baseFrame + frameSteps[this.frameIndex]));
      }
    }
  }
  
  private void advanceFrame()
  {
    if ((this.pathing) && ((this.moveMode & 0x80) != 0)) {
      return;
    }
    // Wraps back to 0 after the eighth step.
    this.frameIndex = (++this.frameIndex < frameSteps.length ? this.frameIndex : (byte) 0);
    this.spriteFrame = ((short)(this.baseFrame + frameSteps[this.frameIndex]));
  }
  
  /**
   * Continues the move already begun in lastDir by stepSize pixels without checking tiles. update
   * and followPath call it until the position is a multiple of 16 again.
   */
  private void step() {
    advanceFrame();
    if ((this.lastDir & 0x8) != 0) {
      this.posY -= this.stepSize;
    } else if ((this.lastDir & 0x4) != 0) {
      this.posX -= this.stepSize;
    } else if ((this.lastDir & 0x2) != 0) {
      this.posY += this.stepSize;
    } else if ((this.lastDir & 0x1) != 0) {
      this.posX += this.stepSize;
    }
    Game.dirty = true;
  }
  
  /**
   * Ignored while the object is hidden. Registers with the 1-based owner slot so the owner can
   * wait on occupants, then turns to the facing in moveMode's high nibble (16, 32, 48 or 64). It
   * fetches the route and stores the goal in pixels for later rerouting; movement happens on the
   * following update calls.
   */
  public final void startPath(final int goalTileX, final int goalTileY, final int steps, final byte owner, final byte moveMode, final boolean ignoreBlocks)
  {
    if (!this.visible) {
      return;
    }
    this.ignoreBlocks = ignoreBlocks;
    
    this.stepSize = this.stepSize;
    this.ownerId = owner;
    if (Game.monsterSlots[((this.ownerId & 0xFF) - 1)] != null)
    {
      Game.monsterSlots[((this.ownerId & 0xFF) - 1)].occupants++;
    }
    this.moveMode = moveMode;
    switch (moveMode & 0xF0)
    {
    case 16: 
      setMoveDirection((byte)8);
      break;
    case 32: 
      setMoveDirection((byte)4);
      break;
    case 48: 
      setMoveDirection((byte)2);
      break;
    case 64: 
      setMoveDirection((byte)1);
    }
    this.pathSteps = Game.findPath(this.posX >> 4, this.posY >> 4, goalTileX, goalTileY, 0, ignoreBlocks);
    
    this.goalX = (goalTileX << 4);
    this.goalY = (goalTileY << 4);
    this.pathing = true;
  }
  
  /**
   * False while mid-step. A waiting object stays not ready until every object it owns has finished
   * its path, then clears waiting; cooldown is not checked on that release tick.
   */
  public final boolean isReady()
  {
    if (((this.posX & 0xF) != 0) || ((this.posY & 0xF) != 0)) {
      return false;
    }
    if (this.waiting) {
      if (this.occupants <= 0) {
        this.waiting = false;
        return (!this.pathing) & (this.ready);
      }
      return false;
    }
    return (!this.pathing) & (this.ready) & (this.cooldown <= 0);
  }
  
  /**
   * Returns null while the game is paused; otherwise returns the current state's payload, which
   * needs current >= 0.
   */
  public final Object[] getPayload()
  {
    if (Game.isPaused()) {
      return null;
    }
    return (Object[])this.payload[this.current];
  }
  
  /**
   * Copies the current state's sprite settings into the fields paint reads; spriteId is narrowed
   * to a byte.
   */
  private void loadSprite()
  {
    this.isTall = this.tall[this.current];
    this.spriteFlags = this.flagsArr[this.current];
    this.spriteIndex = ((byte)this.spriteId[this.current]);
    this.spriteFrame = this.baseSprite[this.current];
  }
  
  public final void setSprite(final byte sheet, final int frame, final boolean tall)
  {
    this.isTall = tall;
    this.spriteIndex = sheet;
    this.spriteFrame = ((short)frame);
  }
  
  /**
   * A negative spriteIndex draws a 16x16 cell from Game.spriteSheet, 8 per row, so frame 11 is
   * column 3, row 1. Otherwise it draws from sheets with 18 frames per row, and tall sprites are
   * 32 pixels high and drawn one tile up. The clip is left set to the sprite.
   */
  public final void paint(final Graphics g)
  {
    if (!this.visible) {
      return;
    }
    if (this.spriteIndex < 0)
    {
      g.setClip(this.posX, this.posY, 16, 16);
      g.drawRegion(Game.spriteSheet, (this.spriteFrame & 0x7) << 4, this.spriteFrame >> 3 << 4, 16, 16, 0, this.posX, this.posY, 20);
    }
    else if (this.isTall)
    {
      g.setClip(this.posX, this.posY - 16, 16, 32);
      g.drawRegion(sheets[this.spriteIndex], this.spriteFrame % 18 << 4, this.spriteFrame / 18 << 5, 16, 32, 0, this.posX, this.posY - 16, 20);
    }
    else
    {
      g.setClip(this.posX, this.posY, 16, 16);
      g.drawRegion(sheets[this.spriteIndex], this.spriteFrame % 18 << 4, this.spriteFrame / 18 << 4, 16, 16, 0, this.posX, this.posY, 20);
    }
  }
}
