import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game sprite
 */
public final class Sprite{
/**
* battle animations
*/
protected static Sprite[]animations=null;
/**
* currently active battle animations
*/
protected static Sprite[]activeAnimations=null;
/**
* battle animation sheet cache.
* battle animation sheet is cached, not animation itself.
*/
private static Image sheet=null;
/**
* battle animation sheet key
*/
private static byte sheetKey=-1;
/**
 * animation id to use
 */
protected byte animationId=0;
/**
 * individual sprite attributes array
 */
protected int[][]frames=null;
/**
 * individual sprite attributes reference 
 */
protected int[]frameData=null;
/**
* index of the current frame
*/
private byte frameIndex=0;//currentFrame;
/**
* x, y coordinates
*/
protected int x=0,y=0;
/**
* target x, y coordinates (if any)
*/
private int targetX=0;private int targetY=0;
/**
* direction flags: 1, 2, 4 or 8
*/
protected byte direction=2;
/**
 * last copy made of this sprite
 */
private Sprite lastCopy=null;

	/**
	 * steps by x, y per move
	 */
	private int dx=0,dy=0;
 /**
  * local. helps to loops
  */
 private int i=0;
 /**
  * local. drawing x offset
  */
private int offsetX=0;
 /**
  * local. drawing y offset
  */
private int offsetY=0;
/**
 * returns a copy of this sprite
 * @param nx X of the copy
 * @param ny Y of the copy
 */
protected final Sprite copyAt(final int nx,final int ny){lastCopy=new Sprite();
 lastCopy.animationId=animationId;lastCopy.frames=frames;lastCopy.frameData=frameData;
 lastCopy.x=nx;lastCopy.y=ny;
 // Frame-list sprites start at -1 so the first nextFrame lands on frame 0.
 if(lastCopy.frames!=null){lastCopy.frameIndex=-1;lastCopy.frameData=lastCopy.frames[0];}
 else lastCopy.frameIndex=0;
 // The sheet is reloaded only when the key changes; the key is animation id times 9 plus the top
 // bits of the first frame's low byte, for example id 2 with low byte 24 gives 21.
 if((sheetKey&0xff)!=(animationId&0xff)*9+((lastCopy.frameData[0]&0xff)>>3)){
  sheetKey=(byte)((animationId&0xff)*9+((lastCopy.frameData[0]&0xff)>>3));
  byte[]bdata=GameCanvas.loadResource("VDBattle",sheetKey&0xff);
  // Drops the old sheet before decoding the new one so both are not held at once.
  sheet=null;
  sheet=Image.createImage(bdata,0,bdata.length);
 }
 return lastCopy;}//copyAt

/**
 * resets sprite cache attributes
 */
protected static void resetCache(){sheetKey=-1;
 sheet=null;}
/**
* advances a frame.
* @return true while the animation is running,
* false when it has wrapped around to its first frame
*/
protected final boolean nextFrame(){
 // With no sheet loaded, sprites report they are still running.
 if(sheet==null)return true;
 frameIndex++;
 if(frames!=null){
  if(frameIndex<frames.length){frameData=frames[frameIndex];return true;}
  frameIndex=0;
  frameData=frames[frameIndex];
  // Returns false exactly when the frame list wraps back to its first frame.
  return false;
  }
 frameIndex%=frameData.length;
 return true;
}//nextFrame

/**
* moves a sprite.
* @return true if sprite is still traveling.
* false if sprite has come to its destination.
*/
protected final boolean move(){
 if(sheet==null)return true;
 if(x==targetX&&y==targetY)return false;
 x+=dx;y+=dy;
 // Clamps to the target so a step of 8 pixels cannot overshoot it.
 if((dx<0&&x<=targetX)||(dx>0&&x>=targetX))x=targetX;
 if((dy<0&&y<=targetY)||(dy>0&&y>=targetY))y=targetY;
 nextFrame();
 return true;
}//move

	/**
	 * sets target parameters.
	 * @param cx current x
	 * @param cy current y
	 * @param tx target x
	 * @param ty target y
	 */
protected final void setTarget(int cx,int cy,int tx,int ty){
 int pixels=8;
 x=cx;y=cy;
 targetX=tx;targetY=ty;
 int distX=targetX-x;
 int distY=targetY-y;
 int dist;
 // Steps are scaled to about 8 pixels per move; distance 0 keeps the previous step.
 dist=distX*distX+distY*distY;dist=(int)Math.sqrt(dist);
 if(dist>0){
  dx=distX*pixels/dist;
  dy=distY*pixels/dist;
  if(dx==0&&distX!=0)dx=distX>0?1:-1;
  if(dy==0&&distY!=0)dy=distY>0?1:-1;
 }
 // The longer axis decides facing: 4 or 1 horizontally, 8 or 2 vertically.
 if(Math.abs(cx-tx)>Math.abs(cy-ty))direction=cx>tx?(byte)4:(byte)1;
 else direction=cy>ty?(byte)8:(byte)2;
}//setTarget

 private void drawOffsetX(final Graphics graphics,final int frame){
  // Bits 25 and 24 of the frame word choose the sign of the x and y offsets; the low three bits
  // pick a 32-pixel column on the sheet.
  offsetX=x+((frame&0x2000000)!=0?offsetX:-offsetX);
  offsetY=y+((frame&0x1000000)!=0?offsetY:-offsetY);
  GameCanvas.drawRegion(graphics,sheet,(frame&0xff&0x07)<<5,0,32,32,offsetX-16,offsetY-16, Graphics.LEFT|Graphics.TOP);
 }
 private void drawOffsetXFlipped(final Graphics graphics,final int frame){
  offsetX=x+((frame&0x2000000)!=0?-offsetX:offsetX);
  offsetY=y+((frame&0x1000000)!=0?-offsetY:offsetY);
  GameCanvas.drawRegion(graphics,sheet,(frame&0xff&0x07)<<5,0,32,32,offsetX-16,offsetY-16, Graphics.LEFT|Graphics.TOP);
 }
 private void drawOffsetY(final Graphics graphics,final int frame){
  // Vertical facings swap the roles of x and y before drawing.
  offsetX=y+((frame&0x2000000)!=0?offsetX:-offsetX);
  offsetY=x+((frame&0x1000000)!=0?-offsetY:offsetY);
  GameCanvas.drawRegion(graphics,sheet,(frame&0xff&0x07)<<5,0,32,32,offsetY-16,offsetX-16, Graphics.LEFT|Graphics.TOP);
 }
 private void drawOffsetYFlipped(final Graphics graphics,final int frame){
  offsetX=y+((frame&0x2000000)!=0?-offsetX:offsetX);
  offsetY=x+((frame&0x1000000)!=0?offsetY:-offsetY);
  GameCanvas.drawRegion(graphics,sheet,(frame&0xff&0x07)<<5,0,32,32,offsetY-16,offsetX-16, Graphics.LEFT|Graphics.TOP);
 }
 /**
  * paints a frame.
  * @param g current graphics
  */
protected final void paint(Graphics g){if(sheet==null)return;
	if (frames != null){
		// Parts are drawn from last to first, so the first entry ends up on top.
		i = frameData.length - 1;
		while (i != -1){
			offsetX = frameData[i] >> 16 & 0xff;
			offsetY = frameData[i] >> 8 & 0xff;
			if ((direction & 2) != 0) drawOffsetXFlipped(g, frameData[i]);
			else if ((direction & 1) != 0) drawOffsetY(g, frameData[i]);
			else if ((direction & 4) != 0) drawOffsetYFlipped(g, frameData[i]);
			else if ((direction & 8) != 0) drawOffsetX(g, frameData[i]);
			i--;
		}//loop
	}else{
	 offsetX=frameData[frameIndex]>>16&0xff;
  offsetY=frameData[frameIndex]>>8&0xff;
	 if((direction&2)!=0)drawOffsetXFlipped(g,frameData[frameIndex]);
	 else if((direction&1)!=0)drawOffsetY(g,frameData[frameIndex]);
	 else if((direction&4)!=0)drawOffsetYFlipped(g,frameData[frameIndex]);
	 else if((direction&8)!=0)drawOffsetX(g,frameData[frameIndex]);
	}
}//paint
}//Sprite
