/*
 * Game objects on a tile map that pick a display state from switch and variable conditions, then
 * walk along a found path or wander at random while drawing animated sprites. Every per-state
 * array is indexed by the state number given to the constructor, and currentIndex selects the live
 * entry. update is meant to run once per tick: it re-checks conditions when idle, serves pauses,
 * then either consumes one PathNode of the path set up by startPath or does in-place animation and
 * wandering. Movement keeps a three-byte mark per tile in Game.occupancy current and sets
 * Game.dirty so the scene is redrawn, and draw renders the frame chosen by setFacing,
 * advanceAnimation or applyBehavior.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 地图上的移动对象，按条件切换状态
 */
public final class Mover {
	
	// 行走动画的帧偏移序列
	private static short[] stepPattern = { 1, 2, 2, 1, 1, 0, 0, 1 };
	
	protected boolean active = false;
	
	// 当前行走动画序号
	private byte animIndex = 0;
	// 当前朝向的基准帧
	private short baseFrame = 0;
	
	// 寻路参数：低4位为到达后的朝向，高4位为起步朝向，0x80 时锁定动画
	private byte behaviorFlags = 0;
	
	// 当前朝向：8上 4左 2下 1右
	private byte facing = 0xFFFFFFFF;
	
	// 当前状态的属性值
	protected int speed = 0;
	
	// 寻路关联对象的编号（从1开始）
	private byte ownerId = 0;
	
	// 随机相位，错开各对象的行动时机
	private byte jitter = 0;
	
	
	// 各状态的出现条件，标志位：
	// 0x80 检查开关A
	// 0x40 检查开关B
	// 0x20 比较变量C
	//   0:大于
	//   1:小于
	//   2:大于等于
	//   3:小于等于
	//   4:等于
	//   5:不等于
	protected byte[] conditionFlags;
	// A开关
	protected short[] conditionBitA;
	// B开关
	protected short[] conditionBitB;
	// 变量
	protected short[] conditionSlot;
	// 变量算符
	protected byte[] conditionOp;
	// 变量值
	protected byte[] conditionValue;
	
	protected byte[] extraData;
	
	// 各状态使用的图片序号
	protected int[] spriteIndex;
	
	// 各状态的初始帧
	protected short[] frameOffset;
	
	// 各状态是否为 16x32 的高图
	protected boolean[] tallFlags;
	
	// 各状态占用标记所在的层：1 低字节，2 高字节，否则中间字节
	protected byte[] layerMask;
	
	// 各状态的原地动画方式
	protected byte[] behaviorType;
	
	// 各状态的类型，3 为随机游走
	protected byte[] category;
	
	// 游走节奏，2 为慢速
	protected byte[] tempo;
	
	// 游走范围（格），0 为不限
	protected byte[] wanderRange;
	
	// 各状态的属性位
	protected byte[] attributes;
	
	// 游走的中心位置
	private int homeX = 0;
	private int homeY = 0;
	
	// 各状态附带的数据
	protected Object[] entries;
	
	// 当前状态序号，-1 为无
	private int currentIndex = -1;

	// 角色图片
	protected static Image[] tileImages;
	
	// 当前图片序号，小于0 时使用瓦片图
	private byte spriteId;
	
	// 当前帧
	private short frame = -1;
	
	// 是否显示
	private boolean visible = true;
	
	// 以本对象为寻路关联对象、尚未到达的对象数
	protected byte occupants = 0;
	
	// 是否等待其他对象到达
	protected boolean waiting = false;
	
	// 剩余暂停帧数
	private int pauseTicks = 0;
	
	// 是否为 16x32 的高图
	protected boolean tall = false;
	// 是否允许开始移动
	private boolean enabled = true;
	// 是否正在寻路移动
	private boolean moving = false;
	
	// 当前像素坐标X
	protected int posX;
	// 当前像素坐标Y
	protected int posY;
	
	// 寻路终点X（像素）
	private int targetX;
	// 寻路终点Y（像素）
	private int targetY;
	
	// 大于0 时暂停条件检查
	protected int suspendCount;
	
	// 瓦片占用标记
	protected byte markValue = 0;
	
	// 条件检查的中间结果
	private boolean conditionsMet = true;
	// 是否需要重新检查条件
	private boolean idle = true;
	
	// 剩余路径
	private Enumeration path = null;
	/**
	 * Shared by all movers; holds only the node most recently taken from a path inside update.
	 */
	private static PathNode lastNode = null;
	
	/**
	 * Either 1 or -1; flips each time behaviour type 2 runs past the edge of its three-frame
	 * group.
	 */
	private int bounceDirection = 1;
	
	// 每次移动的像素数
	private byte stepSize = 4;
	
	// 寻路时忽略阻挡
	private boolean ignoreWalls = false;
	
	// len 为状态数，x、y 为初始格坐标
	public Mover(int len, int x, int y, byte markValue) {
		// Tile coordinates become pixels by shifting left 4, so tile (3,2) starts at pixel
		// (48,32), and the start position is also the wander centre.
		this.markValue = markValue;
		// jitter ends up between 0 and 9 and offsets the 32-tick slow-wander timer so movers
		// created together do not all step on the same tick.
		this.jitter += Game.random.nextInt(10);
		this.conditionFlags = new byte[len];
		this.conditionBitA = new short[len];
		this.conditionBitB = new short[len];
		this.conditionSlot = new short[len];
		this.conditionOp = new byte[len];
		this.conditionValue = new byte[len];
		this.extraData = new byte[len];
		this.spriteIndex = new int[len];
		this.frameOffset = new short[len];
		this.tallFlags = new boolean[len];
		this.layerMask = new byte[len];
		this.behaviorType = new byte[len];
		this.category = new byte[len];
		this.tempo = new byte[len];
		this.wanderRange = new byte[len];
		this.attributes = new byte[len];
		this.entries = new Object[len];
		targetX = posX = x << 4;
		targetY = posY = y << 4;
		homeX = posX;
		homeY = posY;
	}
	
	/**
	 * Drops every state array of each mover in Game.movers and empties its slot, walking the array
	 * from the end; it does nothing when Game.movers is null.
	 */
	protected static void releaseEntries() {
		if (Game.movers == null) return;
		
		for (int i = Game.movers.length - 1; i != -1; i--) {
			if (Game.movers[i] != null) {
				Game.movers[i].conditionFlags = null;
				Game.movers[i].conditionBitA = null;
				Game.movers[i].conditionBitB = null;
				Game.movers[i].conditionSlot = null;
				Game.movers[i].conditionOp = null;
				Game.movers[i].conditionValue = null;
				Game.movers[i].extraData = null;
				Game.movers[i].spriteIndex = null;
				Game.movers[i].frameOffset = null;
				Game.movers[i].tallFlags = null;
				Game.movers[i].layerMask = null;
				Game.movers[i].behaviorType = null;
				Game.movers[i].category = null;
				Game.movers[i].tempo = null;
				Game.movers[i].wanderRange = null;
				Game.movers[i].attributes = null;
				Game.movers[i].entries = null;
				Game.movers[i] = null;
			}
		}
	}
	
	/*
	 * 从后往前找第一个满足条件的状态并切换到它，都不满足时隐藏
	 */
	protected final void selectActiveCondition() {
		// A positive suspendCount leaves idle set, so update calls this again later instead of
		// losing the check.
		if (this.suspendCount > 0) {
			// 暂停中，稍后重新检查
			this.idle = true;
			return;
		}
		
		this.idle = false;
		
		// States are scanned from the highest index down, so the first state whose conditions hold
		// wins and later states take priority over earlier ones.
		for (int state = this.conditionFlags.length - 1; state >= 0; state--) {
			// Reset for each state, because the three checks below are ANDed together and a state
			// with no flag bits always matches.
			this.conditionsMet = true;
			
			// 检测开关 - A
			if ((this.conditionFlags[state] & 0x80) != 0)
				this.conditionsMet = this.conditionsMet && (Game.switches[this.conditionBitA[state] / 8] >> this.conditionBitA[state] % 8 & 1) != 0;
			// 检测开关 - B
			if ((this.conditionFlags[state] & 0x40) != 0)
				this.conditionsMet = this.conditionsMet && (Game.switches[this.conditionBitB[state] / 8] >> this.conditionBitB[state] % 8 & 1) != 0;
			// 检测变量 - C
			if ((this.conditionFlags[state] & 0x20) != 0) {
				switch (this.conditionOp[state]) {
				case 0:
					// Switch bit n is read from byte n/8 at bit n%8 (bit 19 is byte 2, bit 3); the
					// variable slot is one-based, since (slot-1)&0xFF turns slot 1 into index 0
					// and slot 0 into 255.
					this.conditionsMet = this.conditionsMet && Game.variables[0XFF & this.conditionSlot[state] - 1] > this.conditionValue[state];
					break;
				case 1:
					this.conditionsMet = this.conditionsMet && Game.variables[0XFF & this.conditionSlot[state] - 1] < this.conditionValue[state];
					break;
				case 2:
					this.conditionsMet = this.conditionsMet && Game.variables[0XFF & this.conditionSlot[state] - 1] >= this.conditionValue[state];
					break;
				case 3:
					this.conditionsMet = this.conditionsMet && Game.variables[0XFF & this.conditionSlot[state] - 1] <= this.conditionValue[state];
					break;
				case 4:
					this.conditionsMet = this.conditionsMet && Game.variables[0XFF & this.conditionSlot[state] - 1] == this.conditionValue[state];
					break;
				case 5:
					this.conditionsMet = this.conditionsMet && Game.variables[0XFF & this.conditionSlot[state] - 1] != this.conditionValue[state];
					break;
				default:
					break;
				}
			}
			
			if (this.conditionsMet) {
				// State data is reloaded only when the winning state changes; staying in the same
				// state keeps the running animation frame.
				if (this.currentIndex != state) {
					// 清除旧状态的占用标记
					if (this.currentIndex >= 0) this.clearMark(this.posX, this.posY);
					
					// 载入新状态的信息
					this.currentIndex = state;
					// clearMark above has to run while currentIndex still names the old state,
					// because it reads that state's layerMask.
					this.tall = this.tallFlags[this.currentIndex];
					this.speed = this.attributes[this.currentIndex];
					this.spriteId = (byte) this.spriteIndex[this.currentIndex];
					this.frame = this.frameOffset[this.currentIndex];
					
					this.markCell(this.posX, this.posY);
					Game.dirty = true;
					
				}
				
				// Attribute bit 0x04 registers the mover every time this state is chosen, not only
				// when it changes.
				if ((this.attributes[this.currentIndex] & 0x04) != 0)
					Game.registerMover(this);
					
				this.visible = true;
				return;
			}
		}
		
		// No state matched: the tile mark is removed and the mover is hidden until a later check
		// finds one.
		if (this.currentIndex >= 0) this.clearMark(this.posX, this.posY);
		
		this.currentIndex = -1;
		this.visible = false;
	}
	
	protected final void setDelay(int delay) {
		this.pauseTicks = delay;
	}
	
	/**
	 * 按状态播放原地动画，每4帧一次，且只在屏幕附近时播放
	 */
	protected final void applyBehavior() {
		// Runs only when the low two tick bits are zero, which is one tick in four, and only for a
		// live state with a non-zero behaviour type.
		if ((Game.tick & 0x03) != 0 || this.currentIndex < 0 || this.behaviorType[this.currentIndex] == 0)
			return;
			
		// Skips movers outside the area 176 by 220 pixels that starts at (-offsetX, -offsetY),
		// with a 16-pixel margin on the left and top.
		if (this.posX <= -Game.offsetX - 16 || this.posX >= -Game.offsetX + 176 || this.posY <= -Game.offsetY - 16
				|| this.posY >= -Game.offsetY + 220)
			return;
			
		switch (this.behaviorType[this.currentIndex]) {
		case 1:
			// Type 1 loops inside the group of three holding frameOffset: with offset 7 the group
			// is 6 to 8, so 8 steps to 9, leaves the group and wraps to 6.
			this.frame++;
			// 在同一组3帧内循环
			if (this.frame / 3 != this.frameOffset[this.currentIndex] / 3) {
				this.frame = (short) (this.frameOffset[this.currentIndex] / 3 * 3);
			}
			Game.dirty = true;
			break;
			
		case 2:
			// Type 2 swings back and forth; starting at 7 going up the frames run 8, 8, 7, 6, 6,
			// 7, because the step that leaves the group is undone.
			this.frame += this.bounceDirection;
			// 在同一组3帧内往返
			if (this.frame / 3 != this.frameOffset[this.currentIndex] / 3) {
				this.bounceDirection = -this.bounceDirection;
				this.frame += this.bounceDirection;
			}
			Game.dirty = true;
			break;
			
		case 3:
			// Type 3 jumps one 18-frame direction row at a time inside a 72-frame block: offset 5
			// gives 5, 23, 41, 59, then 77 leaves the block and resets to 5.
			this.frame += 18;
			// 依次切换四个朝向
			if (this.frame / 72 != this.frameOffset[this.currentIndex] / 72) {
				this.frame = (short) (this.frameOffset[this.currentIndex] / 72 * 72
						+ this.frameOffset[this.currentIndex] % 72);
			}
			Game.dirty = true;
			break;
			
		case 0:
		}
	}
	
	/**
	 * 每帧更新
	 */
	protected final void update() {
		// Only the low byte of suspendCount is tested here; conditions are never re-checked while
		// a path is being walked.
		if ((this.suspendCount & 0xFF) == 0 && this.idle && !this.moving)
			this.selectActiveCondition();
			
		if (this.currentIndex < 0)
			return;
			
		if (this.pauseTicks > 0) {
			this.pauseTicks--;
			return;
		}
		
		// 沿路径移动
		if (this.moving) {
			
			// 未对齐格子时继续走完这一格
			if ((this.posX & 0x0F) != 0 || (this.posY & 0x0F) != 0) {
				this.stepForward();
				
				return;
			}
			
			// 路径走完
			if (this.path == null || !this.path.hasMoreElements()) {
				// ownerId is one-based into Game.movers; the owner's occupants count was raised in
				// startPath and drops here on arrival, which lets canStartMove release a waiting
				// owner.
				if (Game.movers[(this.ownerId & 0xFF) - 1] != null) Game.movers[(this.ownerId & 0xFF) - 1].occupants--;
				// The arrival tile becomes the new wander centre, so wanderRange is measured from
				// where the path ended.
				this.homeX = this.posX;
				this.homeY = this.posY;
				this.ignoreWalls = false;
				this.moving = false;
				// The low nibble of behaviorFlags gives the final facing: 1 up, 2 left, 3 down, 4
				// right; other values keep the facing from the last step.
				switch (this.behaviorFlags & 0x0F) {
				case 1:
					this.setFacing((byte) 8);
					break;
				case 2:
					this.setFacing((byte) 4);
					break;
				case 3:
					this.setFacing((byte) 2);
					break;
				case 4:
					this.setFacing((byte) 1);
					break;
				default:
					break;
				}
				Game.dirty = true;
				return;
			}
			int failed = 0;
			// The current mark is removed before moving; a successful move marks the new tile, and
			// a failed one is re-marked after re-pathing below.
			this.clearMark(this.posX, this.posY);
			lastNode = (PathNode) this.path.nextElement();
			// Node tiles are compared in pixels (tile times 16) and only one axis moves per node,
			// with x tried first, then y.
			if (this.posX < lastNode.tileX << 4) failed = !this.moveRight() ? 1 : 0;
			else if (this.posX > lastNode.tileX << 4) failed = !this.moveLeft() ? 1 : 0;
			else if (this.posY < lastNode.tileY << 4) failed = !this.moveDown() ? 1 : 0;
			else failed = !this.moveUp() ? 1 : 0;
			// 被挡住时重新寻路
			if (failed != 0) {
				// Re-pathing starts from the tile still held, because a failed move puts the
				// position back; targetX and targetY are kept in pixels, hence the shift right 4.
				this.path = Game.findPath(this.posX >> 4, this.posY >> 4, this.targetX >> 4, this.targetY >> 4, 0, this.ignoreWalls);
				this.markCell(this.posX, this.posY);
			}
			
			return;
		}
		
		this.applyBehavior();
		if ((this.posX & 0x0F) != 0 || (this.posY & 0x0F) != 0) {
			this.stepForward();
			return;
		}
		
		// 只有类型3的状态随机游走
		if (this.category[this.currentIndex] != 3) return;
		// 慢速时每32帧才行动一次
		if (this.tempo[this.currentIndex] == 2 && ((this.jitter + Game.tick) & 0x1F) != 0) return;
		
		// Tempo 2 walks 2 pixels per call and tempo 0 walks 4; any other tempo keeps the last
		// stepSize.
		if (this.tempo[this.currentIndex] == 2) this.stepSize = 2;
		else if (this.tempo[this.currentIndex] == 0) this.stepSize = 4;

		// 随机转向或走一步，超出游走范围或被挡时重试，最多4次
		for (int i = 0; i < 4; i++) {
			// Values 0 to 3 only turn in place (4 in 16), and 4-6, 7-9, 10-12 and 13-15 try left,
			// right, up and down, 3 in 16 each.
			switch (Game.random.nextInt(16)) {
			case 0:
				this.setFacing((byte) 4);
				Game.dirty = true;
				return;
				
			case 1:
				this.setFacing((byte) 1);
				Game.dirty = true;
				return;
				
			case 2:
				this.setFacing((byte) 8);
				Game.dirty = true;
				return;
				
			case 3:
				this.setFacing((byte) 2);
				Game.dirty = true;
				return;
				
			case 4:
			case 5:
			case 6:
				this.clearMark(this.posX, this.posY);
				// && binds tighter than ||, so the move is tried only when the range check passes;
				// with range 2, home 64 and posX 32 the next tile is 48 pixels from home, over 32,
				// so the step is refused, the mark restored and another roll made.
				if (this.wanderRange[this.currentIndex] > 0 && Math.abs(this.posX - 16 - this.homeX) > this.wanderRange[this.currentIndex] << 4 || !this.moveLeft()) {
					this.markCell(this.posX, this.posY);
					break;
				}
				return;
				
			case 7:
			case 8:
			case 9:
				this.clearMark(this.posX, this.posY);
				if (this.wanderRange[this.currentIndex] > 0 && Math.abs(this.posX + 16 - this.homeX) > this.wanderRange[this.currentIndex] << 4 || !this.moveRight()) {
					this.markCell(this.posX, this.posY);
					break;
				}
				return;
				
			case 10:
			case 11:
			case 12:
				this.clearMark(this.posX, this.posY);
				if (this.wanderRange[this.currentIndex] > 0 && Math.abs(this.posY - 16 - this.homeY) > this.wanderRange[this.currentIndex] << 4 || !this.moveUp()) {
					this.markCell(this.posX, this.posY);
					break;
				}
				return;
				
			case 13:
			case 14:
			case 15:
				this.clearMark(this.posX, this.posY);
				if (this.wanderRange[this.currentIndex] > 0 && Math.abs(this.posY + 16 - this.homeY) > this.wanderRange[this.currentIndex] << 4 || !this.moveDown()) {
					this.markCell(this.posX, this.posY);
					break;
				}
				return;
			}
		}
		// Reached after four refused moves, with the mover unmoved and its mark restored.
		return;
	}
	
	private boolean moveUp() {
		this.setFacing((byte) 8);
		Game.dirty = true;
		// Attribute bit 0x80 or ignoreWalls is passed to the blocking test; the facing is set even
		// when the step is refused.
		if (!Game.isBlocked(this.posX >> 4, this.posY >> 4, this.posX >> 4, (this.posY >> 4) - 1, 5, ((this.attributes[this.currentIndex] & 0x80) != 0 || this.ignoreWalls), false)) {
			this.posY -= this.stepSize;
			// After stepping up the position is off the grid, so y >> 4 already names the tile
			// above (48 - 4 = 44 is tile 2); a taken middle layer undoes the step.
			if (!this.markCell(this.posX, this.posY)) {
				this.posY += this.stepSize;
				return false;
			}
			
			this.advanceAnimation();
			return true;
		}
		return false;
	}
	
	private boolean moveDown() {
		this.setFacing((byte) 2);
		Game.dirty = true;
		if (!Game.isBlocked(this.posX >> 4, this.posY >> 4, this.posX >> 4, (this.posY >> 4) + 1, 7, ((this.attributes[this.currentIndex] & 0x80) != 0 || this.ignoreWalls), false)) {
			this.posY += this.stepSize;
			// Moving down marks posY + 16, the tile being entered: 48 + 4 = 52, plus 16 gives 68,
			// which is tile 4.
			if (!this.markCell(this.posX, this.posY + 16)) {
				this.posY -= this.stepSize;
				return false;
			}
			
			this.advanceAnimation();
			return true;
		}
		return false;
	}
	
	private boolean moveRight() {
		this.setFacing((byte) 1);
		Game.dirty = true;
		if (!Game.isBlocked(this.posX >> 4, this.posY >> 4, (this.posX >> 4) + 1, this.posY >> 4, 6, ((this.attributes[this.currentIndex] & 0x80) != 0 || this.ignoreWalls), false)) {
			this.posX += this.stepSize;
			// Moving right marks posX + 16 for the same reason: the tile being entered lies one
			// tile right of the new, unaligned posX.
			if (!this.markCell(this.posX + 16, this.posY)) {
				this.posX -= this.stepSize;
				return false;
			}
			
			this.advanceAnimation();
			return true;
		}
		return false;
	}
	
	private boolean moveLeft() {
		this.setFacing((byte) 4);
		Game.dirty = true;
		if (!Game.isBlocked(this.posX >> 4, this.posY >> 4, (this.posX >> 4) - 1, this.posY >> 4, 4, ((this.attributes[this.currentIndex] & 0x80) != 0 || this.ignoreWalls), false)) {
			this.posX -= this.stepSize;
			// As with up, the shifted posX already points into the tile on the left.
			if (!this.markCell(this.posX, this.posY)) {
				this.posX += this.stepSize;
				return false;
			}
			
			this.advanceAnimation();
			return true;
		}
		return false;
	}
	
	/**
	 * 清除本对象在占用表中所在层的标记
	 * @param x 像素坐标X
	 * @param y 像素坐标Y
	 */
	private void clearMark(int x, int y) {
		// Clears the one byte that holds this object's mark and keeps the other two; a low or high
		// mark that markCell moved to the middle byte is cleared there.
		if ((this.layerMask[this.currentIndex] & 1) != 0 && (Game.occupancy[x >> 4][y >> 4] & 0XFF) == (this.markValue & 0XFF)) Game.occupancy[x >> 4][y >> 4] &= 0xFFFF00;
		else if ((this.layerMask[this.currentIndex] & 2) != 0 && (Game.occupancy[x >> 4][y >> 4] >> 16 & 0XFF) == (this.markValue & 0XFF)) Game.occupancy[x >> 4][y >> 4] &= 0xFFFF;
		else Game.occupancy[x >> 4][y >> 4] &= 0xFF00FF;
	}
	
	// 在占用表中写入标记，中间层已被占用时返回 false
	private boolean markCell(int x, int y) {
		// Low layer first, then high layer, each only if its byte is empty; otherwise the middle
		// byte is used, and only a taken middle byte makes the call fail.
		if ((this.layerMask[this.currentIndex] & 1) != 0 && (Game.occupancy[x >> 4][y >> 4] & 0XFF) == 0) {
			Game.occupancy[x >> 4][y >> 4] |= this.markValue & 0XFF;
		} else if ((this.layerMask[this.currentIndex] & 2) != 0 && (Game.occupancy[x >> 4][y >> 4] & 0XFF0000) == 0) {
			// Masking after the shift stops a negative markValue from spreading into other bytes;
			// markValue -1 gives 0xFF0000.
			Game.occupancy[x >> 4][y >> 4] |= this.markValue << 16 & 0XFF0000;
		} else {
			if ((Game.occupancy[x >> 4][y >> 4] & 0XFF00) != 0) {
				return false;
			}
			Game.occupancy[x >> 4][y >> 4] |= this.markValue << 8 & 0XFF00;
		}
		return true;
	}
	
	protected final void setDirection(byte direction) {
		// The given direction is mapped to its opposite: 1 becomes 4, 2 becomes 8, 4 becomes 1 and
		// 8 becomes 2.
		if ((direction & 0x03) != 0) {
			this.setFacing((byte) (direction << 2));
		} else {
			this.setFacing((byte) (direction >> 2));
		}
	}
	
	// 朝向：8上 4左 2下 1右
	private void setFacing(byte facing) {
		if (facing != this.facing) {
			this.facing = facing;
			this.animIndex = 0;
			
			// When a path is walked with the 0x80 lock bit set, the facing changes but the frame
			// stays as it is.
			if (!this.moving || (this.behaviorFlags & 0x80) == 0) {
				// Keeps the three-frame column group and the 72-frame block of the current frame,
				// then adds the direction row; frame 100 gives 81, facing left adds 54 for 135,
				// and stepPattern[0] makes it 136.
				this.baseFrame = (short) (3 * ((short) (this.frame / 3) % 6) + (short) (this.frame / 72) * 72);
				if ((facing & 0x08) != 0) {
					this.baseFrame += 0;
				} else if ((facing & 0x04) != 0) {
					this.baseFrame += 54;
				} else if ((facing & 0x02) != 0) {
					this.baseFrame += 36;
				} else if ((facing & 0x01) != 0) {
					this.baseFrame += 18;
				}
				
				this.frame = (short) (this.baseFrame + stepPattern[this.animIndex]);
			}
		}
	}
	
	private void advanceAnimation() {
		if (this.moving && (this.behaviorFlags & 0x80) != 0) {
			return;
		}
		// animIndex cycles 0 to 7, so frames run baseFrame plus 1, 2, 2, 1, 1, 0, 0, 1.
		this.animIndex = ++this.animIndex < stepPattern.length ? this.animIndex : 0;
		this.frame = (short) (this.baseFrame + stepPattern[this.animIndex]);
	}
	
	/**
	 * 沿当前朝向前进一步
	 */
	private void stepForward() {
		// Finishes a tile already begun: the facing bits are tested up, left, down, right and the
		// first set one decides the direction.
		this.advanceAnimation();
		
		if ((this.facing & 0x08) != 0) {
			this.posY -= this.stepSize;
		} else if ((this.facing & 0x04) != 0) {
			this.posX -= this.stepSize;
		} else if ((this.facing & 0x02) != 0) {
			this.posY += this.stepSize;
		} else if ((this.facing & 0x01) != 0) {
			this.posX += this.stepSize;
		}
		Game.dirty = true;
	}
	
	/**
	 * 开始寻路移动
	 * @param targetX 终点格坐标X
	 * @param targetY 终点格坐标Y
	 * @param speed 未使用
	 * @param owner 关联对象编号（从1开始）
	 * @param moveFlags 寻路参数，见 behaviorFlags
	 * @param ignoreWalls 是否忽略阻挡
	 */
	protected final void startPath(int targetX, int targetY, int speed, byte owner, byte moveFlags, boolean ignoreWalls) {
		
		// A hidden mover ignores the request, so the owner's occupants count is not raised.
		if (!this.visible) {
			return;
		}
		
		this.ignoreWalls = ignoreWalls;
		
		this.ownerId = owner;
		// Raised here and lowered in update when the path is used up.
		if (Game.movers[(this.ownerId & 0xFF) - 1] != null) Game.movers[(this.ownerId & 0xFF) - 1].occupants++;
		
		this.behaviorFlags = moveFlags;
		// The high nibble picks the starting facing: 16 up, 32 left, 48 down, 64 right; with the
		// 0x80 bit set the masked value is at least 128, so no starting facing is applied.
		switch (this.behaviorFlags & 240) {
		case 16:
			this.setFacing((byte) 8);
			break;
			
		case 32:
			this.setFacing((byte) 4);
			break;
			
		case 48:
			this.setFacing((byte) 2);
			break;
			
		case 64:
			this.setFacing((byte) 1);
			break;
			
		default:
			break;
		}
		
		// Path search works in tiles; the target is then stored in pixels for re-pathing in
		// update.
		this.path = Game.findPath(this.posX >> 4, this.posY >> 4, targetX, targetY, 0, ignoreWalls);
		this.targetX = targetX << 4;
		this.targetY = targetY << 4;
		this.moving = true;
	}
	
	protected final boolean canStartMove() {
		// Only a mover aligned to a tile can start a move.
		if ((this.posX & 0x0F) == 0 && (this.posY & 0x0F) == 0) {
			// A waiting mover stays held while any mover it owns is still walking; once they have
			// all arrived it clears waiting and skips the pause check.
			if (this.waiting) {
				if (this.occupants > 0) {
					return false;
				}
				
				this.waiting = false;
				
				return !this.moving & this.enabled;
			}
			
			if (this.pauseTicks > 0) return false;
			
			return !this.moving & this.enabled;
		}
		return false;
	}

	protected final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	protected final Object[] getCurrentEntries() {
		// Valid only while a state is active; with currentIndex -1 the array access fails.
		return (Object[]) this.entries[this.currentIndex];
	}
	
	/**
	 * 设置图片和帧
	 * @param spriteId 图片序号
	 * @param frame 帧序号
	 * @param tall 是否为 16x32 的高图
	 */
	public final void setSprite(byte spriteId, int frame, boolean tall) {
		this.tall = tall;
		this.spriteId = spriteId;
		this.frame = (short) frame;
	}
	
	/**
	 * 绘制
	 * @param g
	 */
	protected final void draw(Graphics g) {
		if (!this.visible) {
			return;
		}
		
		// 使用瓦片图，每行8帧
		if (this.spriteId < 0) {
			g.setClip(this.posX, this.posY, 16, 16);
			Game.drawRegion(g, Game.tileImage, (this.frame & 0x07) << 4, this.frame >> 3 << 4, 16, 16, this.posX, this.posY, 20);
			return;
		}
		
		// 高图为16*32，普通为16*16，每行18帧
		if (this.tall) {
			g.setClip(this.posX, this.posY - 16, 16, 32);
			Game.drawRegion(g, tileImages[this.spriteId], (this.frame % 18) << 4, (this.frame / 18) << 5, 16, 32, this.posX,
					this.posY - 16, 20);
		} else {
			g.setClip(this.posX, this.posY, 16, 16);
			Game.drawRegion(g, tileImages[this.spriteId], (this.frame % 18) << 4, (this.frame / 18) << 4, 16, 16, this.posX,
					this.posY, 20);
		}
	}
}
