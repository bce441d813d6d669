/*
 * Keeps a shared table of effect types that draw 16x16 icons from the icon sheet, either still or
 * stepping through three frames. The static helpers edit short arrays whose entries carry a type
 * id in bits 8-15. They may return a new array, or null, so callers must store the result.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public class EffectIcon {
	
	//  DATABASE of effects
	public static EffectIcon[] types = null;
	public byte subtype      = 0;
	public byte[] payload    = null;

	public boolean changed = false;
	public byte kind = 0;
	public byte tileId = 0;
	public byte group = 0;
	public byte dropChance = 0;
	public byte cost = 0;
	public byte power = 100;
	public byte speed = 100;
	public byte range = 100;
	public byte delay = 100;
	public byte strength = 100;
	public byte armor = 0;
	public byte mana = 0;
	public byte rank = 0;
	public byte spriteIndex = 0;
	public byte slot = 0;
	public byte rarity = 0;
	public byte tier = 0;
	public byte weight = 0;
	public byte reward = 0;
	public byte bonus = 0;
	public byte penalty = 0;
	public byte count = 0;
	private byte animStep = 0;
	private byte animDir = +1;
	
	public short[] effects = null;
	
	public void drawAnimated(Graphics g, int x, int y) {		
		drawFrame(g, x, y);
		// animStep changes on every fourth tick. Starting from 0 with animDir +1, it runs 1, 2
		// (direction flips), 1, 0 (flips again).
		if ( (Game.tick&3) == 0 ) {
			// step back and forth over the three frames
			animStep += animDir;
			if ( (animStep)!=+1 ) { 
				animDir *= -1;
			}
		}
		Game.repaintNeeded = true;
	}
	
	public void drawFrame(Graphics g, int x, int y) {
		// Any other index picks a 48 px block of three frames in seven-row columns, so spriteIndex
		// 9 gives x 144 + animStep*16 and y 16. The clip set in this branch stays in force after
		// the call.
		if ( spriteIndex==0 ) {			
			g.drawRegion(Game.iconSheet, 240, 0, 16, 16, Sprite.TRANS_NONE, x, y, Graphics.TOP|Graphics.LEFT);
		} else {
			g.setClip(x, y, 16, 16);
			g.drawRegion(Game.iconSheet, 
				96 +((spriteIndex-1)/7)*48 + ((animStep)<<4), 
				((spriteIndex-1)%7)*16, 
					16, 16, 
				Sprite.TRANS_NONE, x, y, Graphics.TOP|Graphics.LEFT);
		}
	}

	/**
	 * Each entry is id<<8 | types[id].tileId, so id 3 with tileId 5 gives 0x0305. An
	 * existing entry for the id is rewritten in place and the same array returned; otherwise a
	 * copy one longer is returned. Null counts as empty.
	 */
	public static short[] addEntry(int id, short[] array) {
		if ( array==null ) array = new short[0];
		
		// The search runs from the end, so only the last entry with this id is rewritten.
		for (int idx=array.length-1;idx!=-1;idx--)
			if ( ((array[idx]>>8)&0xFF)==id ) {
				array[idx] = (short)(((id<<8)&0xFF00)|(types[id].tileId&0xFF));
				return array;
			}
				
		short[] tmp = new short[array.length+1];		
		System.arraycopy(array, 0, tmp, 0, array.length);				
		tmp[tmp.length-1] = (short)(((id<<8)&0xFF00)|(types[id].tileId&0xFF));

		return tmp;	
	}
	
	public static short[] dropRandom(short array[]) {
		if ( array==null ) return null;
		// Entries are tested from the end, so a removal never shifts entries not yet tested. A
		// dropChance of 30 removes an entry when nextInt(100) gives 0 to 29, and removing the last
		// remaining entry gives null.
		for (int idx=array.length-1;idx!=-1;idx--) {
			if ( types[(array[idx]>>8)&0xFF].dropChance>Game.random.nextInt(100))  {
				short[] tmp = new short[array.length-1];		
				if ( tmp.length>0 ) {
					if ( idx>0 ) 
						System.arraycopy(array, 0, tmp, 0, idx);
					if ( idx<tmp.length ) 
						System.arraycopy(array, idx+1, tmp, idx, tmp.length-idx);
				} else { 
					tmp = null; 
				}
				array = tmp;
				tmp = null; 
			}
		}
		return array;
	}	
	
	public static short[] removeEntry(int id, short[] array) {
		// Null input gives an empty array, but removing the only entry gives null. Only the last
		// match is removed.
		if ( array==null ) return new short[0];
		
		for (int idx=array.length-1;idx!=-1;idx--)
			if ( ((array[idx]>>8)&0xFF)==id ) {
				short[] tmp = new short[array.length-1];		
				if ( tmp.length>0 ) {
					if ( idx>0 ) 
						System.arraycopy(array, 0, tmp, 0, idx);
					if ( idx<tmp.length ) 
						System.arraycopy(array, idx+1, tmp, idx, tmp.length-idx);
				} else { tmp = null; }
				return tmp;
			}
				
		return array;
	}
}
