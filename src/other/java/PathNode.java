/**
 * 寻路结点
 */
public final class PathNode {

	// 结点格坐标
	protected int tileX;
	protected int tileY = 0;
	
	// 父结点
	protected PathNode parent = null;

	// 从起点到此结点的代价
	protected int steps = 0;

	// 代价加上到目标的曼哈顿距离
	protected int cost = 0;

	/**
	 * @param parent 父结点
	 * @param tileX 结点格坐标X
	 * @param tileY 结点格坐标Y
	 * @param steps 从起点到此结点的代价
	 * @param targetX 目标格坐标X
	 * @param targetY 目标格坐标Y
	 */
	public PathNode(PathNode parent, int tileX, int tileY, int steps, int targetX, int targetY) {
		this.parent = parent;
		this.tileX = tileX;
		this.tileY = tileY;
		this.steps = steps;
		
		// Heuristic is the Manhattan distance to the target; node (2,5) with steps 3 toward (6,1)
		// gets 3+4+4 = 11.
		this.cost = steps + (tileX > targetX ? tileX - targetX : targetX - tileX) + (tileY > targetY ? tileY - targetY : targetY - tileY);
	}

	/**
	 * 是否位于指定格
	 * 
	 * @param x
	 *            格坐标X
	 * @param y
	 *            格坐标Y
	 * @return 位于该格时为 true
	 */
	public final boolean isAt(int x, int y) {
		// Compares tile coordinates only; cost and parent are ignored.
		if (this.tileX == x && this.tileY == y) {
			return true;
		}
		return false;
	}
}
