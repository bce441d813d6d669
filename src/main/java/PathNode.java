/**
 * Path-search node. estimate is the cost so far plus the Manhattan distance to the goal. At (2,3)
 * with goal (5,1) and costSoFar=4, it is 4+3+2=9.
 */
public class PathNode {

   public int x = 0;
   public int y = 0;
   public PathNode parent = null;
   public int estimate = 0;
   public int cost = 0;
   
   public PathNode(PathNode parent, int x, int y, int costSoFar, int endX, int endY) { //x,y = tile, costSoFar = cost so far, endX/Y = goal
      this.parent = parent; //previous entry
      this.x = x;
      this.y = y;
      cost = costSoFar;
      estimate = costSoFar;
      estimate += (x>endX) ? x-endX : endX-x; //distance to goal
      estimate += (y>endY) ? y-endY : endY-y;
   }
   
   public final boolean isAt(int x, int y) {
      return this.x == x && this.y == y;
   }
   
}
