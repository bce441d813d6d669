/*
 * Animates missiles. copyAt copies a template from a shared table to a position, setTarget aims
 * the copy, and move walks it toward the target in steps of about 8 px while advanceFrame steps
 * its frames. All missiles share one sheet image, loaded in copyAt, and the other methods do
 * nothing until it exists. A frame value packs an x offset in bits 16-23, a y offset in bits 8-15,
 * sign flags in bits 24-25 and a 32 px sheet column in bits 0-2.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Missile {
	// database of missiles
	public static Missile[] sprites = null;

	public static Missile[] activeSprites = null;

	//Images cache
	private static Image sheet	 = null;
	private static byte cachedKey      	 = -1;

	public byte kind    	  = 0;
	public int[][] framePaths  = null;
	public int[] frameData     = null;
	public byte frameIndex     = 0;
	public int posX       = 0;
	public int posY       = 0;
	public int targetX    = 0;
	public int targetY    = 0;
	public int startX     = 0;
	public int startY     = 0;
	public int distance   = 0;
	// direction bits: 1, 2, 4 or 8
	public byte direction = 2;

// psedo constructor 

	private Missile lastCopy = null; 
	/**
	 * The copy shares the template's frame arrays. With framePaths set, frameIndex starts at -1,
	 * so the first advanceFrame lands on path 0.
	 */
	public Missile copyAt(int x, int y) {
		lastCopy = new Missile();
		
		lastCopy.kind    = kind;
		lastCopy.framePaths = framePaths;
		lastCopy.frameData  = frameData;
		lastCopy.posX    = x;
		lastCopy.posY    = y;

		if ( lastCopy.framePaths!=null ) {
			lastCopy.frameIndex = -1;
			lastCopy.frameData  = lastCopy.framePaths[0];			
		} else {
			lastCopy.frameIndex = 0;
		}
		
		// The key is kind*9 plus bits 3-7 of the first frame value's low byte, so kind 2 with low
		// byte 19 gives 18+2 = 20. The sheet is reloaded only when the key changes.
		if ( (cachedKey&0xFF)!=((kind&0xFF)*9+((lastCopy.frameData[0]&0xFF)>>3)) ) {
			cachedKey = (byte)((kind&0xFF)*9+((lastCopy.frameData[0]&0xFF)>>3));
			byte[] buffer = Game.loadResource("VDBattle", cachedKey&0xFF);
			sheet = null;
			sheet = Image.createImage(buffer, 0, buffer.length); buffer = null;
		} 
		
		return lastCopy;
	}

	public static void clearCache() {
		cachedKey = -1;	
		sheet = null;
	}
	
	/**
	 * Returns false only when a path-based animation wraps back to path 0. A single frame list
	 * just cycles modulo its length.
	 */
	public boolean advanceFrame() {
		if ( sheet==null ) return true;
		
		frameIndex++;
		if ( framePaths!=null ) {
			if ( frameIndex<framePaths.length ) {
				frameData = framePaths[frameIndex];				
				return true;
			} else { //  frames ARE finished
				frameIndex = 0;
				frameData = framePaths[frameIndex];
				return false;
			}
		} else {
			frameIndex %= frameData.length; //  don't go out of bounds				
			return true;
		}                      				
	}	
	
	public boolean move() {
		if ( sheet==null ) return true;
		
		// Returns false once the missile is at the target. A step that passes the target is
		// clamped to it, and the result of advanceFrame is ignored.
		if ( posX==targetX && posY==targetY ) {  return false; }
		posX += stepX; 
		posY += stepY;
		if ( (stepX<0&&posX<=targetX)||(stepX>0&&posX>=targetX) ) {
			posX = targetX;
		}
		if ( (stepY<0&&posY<=targetY)||(stepY>0&&posY>=targetY) ) {
			posY = targetY;
		}	
		advanceFrame();
		return true;
	}
	
	/**
	 * Each step is about 8 px along the line: (0,0) to (30,40) gives length 50, stepX 4, stepY 6.
	 * Direction is 1 right, 4 left, 2 down, 8 up, and ties choose vertical. Zero distance keeps
	 * the old steps.
	 */
	public void setTarget(int fromX, int fromY, int toX, int toY) {
		posX = fromX; startX = fromX; 
		posY = fromY; startY = fromY;
		targetX = toX; targetY = toY;
		int length = (int)Math.sqrt((targetX-posX)*(targetX-posX)+(targetY-posY)*(targetY-posY));
		if ( length >0 ) {
			stepY = (8*(targetY-posY))/length; 		
			stepX = (8*(targetX-posX))/length;
			if ( stepX==0 && targetX!=posX ) stepX = ( targetX>posX?1:-1 );
			if ( stepY==0 && targetY!=posY ) stepY = ( targetY>posY?1:-1 );
		} 
		
		if ( Math.abs(fromX-toX) > Math.abs(fromY-toY) ) {
			direction = ( fromX>toX?(byte)4:(byte)1 );
		} else direction = ( fromY>toY?(byte)8:(byte)2 );
	}
	
	/**
	 * stepX and stepY are set only by setTarget. x and y are scratch shared with the draw helpers:
	 * they first hold a frame's offsets, then its screen position.
	 */
	private int stepX = 0;  
	private int stepY = 0;  
	private int i = 0;
	private int x = 0;
	private int y = 0;

	private void drawPlain(Graphics g, int frameValue) {
		// A set bit 25 adds the x offset and a clear one subtracts it. Bit 24 does the same for y,
		// and drawMirrorX reverses both.
		x = posX + ( ((frameValue&0x2000000)!=0)? x:(-x) ); 
		y = posY + ( ((frameValue&0x1000000)!=0)? y:(-y) ); 
		
		g.drawRegion(sheet, (((frameValue&0xFF)&7))<<5, 0,  32, 32, Sprite.TRANS_NONE, x-16, y-16, Graphics.TOP|Graphics.LEFT);    			
	}

	private void drawMirrorX(Graphics g, int frameValue) {
		x = posX + ( ((frameValue&0x2000000)!=0)? (-x):x ); 
		y = posY + ( ((frameValue&0x1000000)!=0)? (-y):y ); 
		
		g.drawRegion(sheet, (((frameValue&0xFF)&7))<<5, 0,  32, 32, Sprite.TRANS_NONE, x-16, y-16, Graphics.TOP|Graphics.LEFT);    			
	}

	private void drawTransposed(Graphics g, int frameValue) {
		// The axes are swapped, so the frame's y offset moves the sprite horizontally and its x
		// offset moves it vertically.
		x = posY + ( ((frameValue&0x2000000)!=0)? x:(-x) ); 
		y = posX + ( ((frameValue&0x1000000)!=0)? (-y):y ); 
		
		g.drawRegion(sheet, (((frameValue&0xFF)&7))<<5, 0,  32, 32, Sprite.TRANS_NONE, y-16, x-16, Graphics.TOP|Graphics.LEFT);    			
	}

	private void drawTransposedMirror(Graphics g, int frameValue) {
		x = posY + ( ((frameValue&0x2000000)!=0)? (-x):x ); 
		y = posX + ( ((frameValue&0x1000000)!=0)? y:(-y) ); 

		g.drawRegion(sheet, (((frameValue&0xFF)&7))<<5, 0,  32, 32, Sprite.TRANS_NONE, y-16, x-16, Graphics.TOP|Graphics.LEFT);    			
	}
					
	public void draw(Graphics g) {
		if ( sheet==null ) return;
		if ( framePaths!=null ) {
			// Every value of the current path is drawn from last to first, so value 0 ends up on
			// top. Direction bits are tested in the order 2, 1, 4, 8, and a direction with none of
			// them set draws nothing.
			for (i=frameData.length-1;i!=-1;i--) {
				x = (frameData[i]>>16)&0xFF;
				y = (frameData[i]>> 8)&0xFF;

			    if ( (direction&2)!=0 ) drawMirrorX(g, frameData[i]);
			    else if ( (direction&1)!=0 ) drawTransposed(g, frameData[i]);
			    else if ( (direction&4)!=0 ) drawTransposedMirror(g, frameData[i]);
			    else if ( (direction&8)!=0 ) drawPlain(g, frameData[i]);		    
			}
		} else {
			x = (frameData[frameIndex]>>16)&0xFF; 
			y = (frameData[frameIndex]>>8)&0xFF;
			
			if ( (direction&2)!=0 ) drawMirrorX(g, frameData[frameIndex]);
		    else if ( (direction&1)!=0  ) drawTransposed(g, frameData[frameIndex]);
		    else if ( (direction&4)!=0  ) drawTransposedMirror(g, frameData[frameIndex]);
		    else if ( (direction&8)!=0  ) drawPlain(g, frameData[frameIndex]);		    
		}
	}
}
