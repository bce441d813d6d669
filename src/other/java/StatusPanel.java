/*
 * Holds a hero's card and effect lists plus one Stats record per stage, and every getter reads the
 * record chosen by stage. setStage switches records, and both draw methods then read the selected
 * one through the getters. drawInfo lays out a header line followed by columns of card values and
 * effect counts inside a clipped box. drawStats draws the name row with its markers and state
 * icon.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public class StatusPanel {
	
	public static StatusPanel[] heroes = null;	
	
	public int[] cardIds  = null;
	public short[] cardEntries = null;
	public byte level     = 0;
	public byte state     = 0;
	public byte[] names	  = null;
	public byte stage;
	public Stats[] forms = null;
	public byte rank = 0;
	public byte exp = 0;

	/**
	 * Stats is an inner class, so each record is bound to a panel, and newForm creates one from a
	 * panel instance.
	 */
	public class Stats {
		public byte mode = 0;
		public boolean hasAltMode = false;
		public short altEffect = 0;
		public byte  tier,
			freeMask,		
			pierceFlags,
			cooldown;
		public short[] bonuses  = null;
		public byte[]  counts = null;
		public byte flags,
			stats;
		public short spriteIndex = -1;
		public short poolIndex = -1;
	}

	public Stats newForm() {
		return new Stats();
	}

	
	public boolean isFree(byte mask) {
		// True when none of the mask bits are set in the current form's freeMask.
		return ( (getForm().freeMask&mask)==0 );
	}
	
	public boolean containsCard(int cardIdx) {
		// Card ids sit in bits 16-23 of each cardIds value, and the low 16 bits hold the base
		// value. cardIds must be non-null.
		for (int i=cardIds.length-1;i!=-1;i--) {
			if ( cardIdx==((cardIds[i]>>16)&0xFF) )
				return true;
		}
		return false;
	}
	
	public boolean isUnlocked(int form, int status) {
		// True only for an existing form index below status whose mode has bit 7 clear.
		if ( form<forms.length && form<status ) {
			return ((forms[form].mode&0x80)==0);
		}
		return false;
	}
	
	public void drawInfo(Graphics g, int x0, int y0, int maxWidth, int maxHeight, boolean alignLeft, boolean isPlayer) {		
		g.setClip(x0, y0, maxWidth, maxHeight);		
		g.setColor(0, 0, 0);
		int x = x0, y = y0;
		// Only the right-aligned layout draws the side icon (8 px further right for non-players)
		// and the tier number, then lowers y for the rarity dots.
		if ( !alignLeft ) {
			g.drawRegion(Game.iconSheet, 32+(isPlayer?0:8), 48, 8, 16, 
					Sprite.TRANS_NONE, x,   y+(Game.fontHeight>>1),  Graphics.VCENTER|Graphics.LEFT);				
			x += 12;  
			g.drawString(Game.formatNumber(getTier(), 1000), x, y, Graphics.TOP|Graphics.LEFT);
			x += Game.font.stringWidth(Game.formatNumber(getTier(), 1000))+4; y += (Game.fontHeight>>1)-7;
		}		
		// The cases fall through: rarity 0 or 1 draws nine dots in a full 3x3 grid, 4 draws a
		// five-dot plus, and 2 or 3 draws four dots. Rarities 5 to 7 draw none.
		switch( getRarity()	) {
			case 0:
			case 1:
				g.drawRegion(Game.dotSheet, 16, 0, 4, 4, Sprite.TRANS_NONE, x+ 0, y+ 0, 
						Graphics.TOP|Graphics.LEFT);
				g.drawRegion(Game.dotSheet, 16, 0, 4, 4, Sprite.TRANS_NONE, x+10, y+ 0, 
						Graphics.TOP|Graphics.LEFT);
				g.drawRegion(Game.dotSheet, 16, 0, 4, 4, Sprite.TRANS_NONE, x+ 0, y+10, 
						Graphics.TOP|Graphics.LEFT);
				g.drawRegion(Game.dotSheet, 16, 0, 4, 4, Sprite.TRANS_NONE, x+10, y+10, 
						Graphics.TOP|Graphics.LEFT);
			case 4:
				g.drawRegion(Game.dotSheet, 16, 0, 4, 4, Sprite.TRANS_NONE, x+10, y+ 5, 
						Graphics.TOP|Graphics.LEFT);	
			case 2:
			case 3:
				g.drawRegion(Game.dotSheet, 16, 0, 4, 4, Sprite.TRANS_NONE, x+5, y+ 0, 
						Graphics.TOP|Graphics.LEFT);
				g.drawRegion(Game.dotSheet, 16, 0, 4, 4, Sprite.TRANS_NONE, x+ 0, y+5, 
						Graphics.TOP|Graphics.LEFT);
				g.drawRegion(Game.dotSheet, 16, 0, 4, 4, Sprite.TRANS_NONE, x+ 5, y+5, 
						Graphics.TOP|Graphics.LEFT);
				g.drawRegion(Game.dotSheet, 16, 0, 4, 4, Sprite.TRANS_NONE, x+ 5, y+ 10, 
						Graphics.TOP|Graphics.LEFT);
				break;
			default:
				break;
		}
		x += 16;
		g.drawString(Game.formatNumber(getAttack()>getDefense()?(getAttack()+1):(getDefense()+1), 10), x, y0, Graphics.TOP|Graphics.LEFT);
		x += Game.font.stringWidth("1")+4; y = y0+(Game.fontHeight>>1)-4;
		g.drawRegion(Game.iconSheet, 80, 48, 16, 8, Sprite.TRANS_NONE, x,   y,  Graphics.TOP|Graphics.LEFT);				
		x += 18;		
		g.drawString(Game.formatNumber(getPower(), 100), x, y0, Graphics.TOP|Graphics.LEFT);

		y = y0+16; x = x0;
		// This colour, chosen by form 0's lock state, is used for every card value drawn below.
		if ( isUnlocked(0, 1) ) {	
			g.setColor(94<<16 | 143<<8 | 75);
		} else {
			g.setColor(167<<16 | 11<<8 | 11);
		}
		
		
		if ( cardIds!=null )
		for (int idx=0;idx<cardIds.length;idx++) {
			if ( getCardValue(idx)==0 ) continue;

			// Card ids map to icons the same way as in drawStar: id+2 picks a 16 px cell in
			// seven-row columns starting at x 240.
			g.drawRegion(Game.iconSheet, 
					240 +   ((((cardIds[idx]>>16)&0xFF)+2)/7)*16, 
					  ((((cardIds[idx]>>16)&0xFF)+2)%7)*16, 
					16, 16, Sprite.TRANS_NONE, x,   y+(Game.fontHeight>>1),  Graphics.VCENTER|Graphics.LEFT);	
		    g.drawString(Game.formatNumber(getCardValue(idx), 100), x+16, y, Graphics.TOP|Graphics.LEFT);

		    // wrap into the next column when the panel is full
		    y += 17;
		    // When a row would reach the bottom, y goes back to the first row under the header (at
		    // least 16 px down) and x moves one column right. If that column does not fit, the
		    // method returns before drawing any effect counts.
		    if ( y+8>=y0+maxHeight ) {  
		    	y = (y0+(Game.fontHeight<16?16:Game.fontHeight)); x+=4+Game.font.stringWidth("99")+12;
		    	if ( x+16>x0+maxWidth )
		    		return;
		    }			    		    
		    
		}
		    
		EffectIcon ef;
		if ( cardEntries!=null )
	    for (int idx=0;idx<cardEntries.length;idx++) {
	    	if ( getCount(idx)==0 ) continue;

	    	ef = EffectIcon.types[(cardEntries[idx]>>8)&0xFF];
	    	ef.drawFrame(g, x, y+(Game.fontHeight>>1)-8);
        	// drawFrame can narrow the clip to the icon, so the box clip is restored before the
        	// count is drawn.
        	g.setClip(x0, y0, maxWidth, maxHeight);
	    	if ( getCount(idx)>0 ) {	    		
	    		g.setColor(167<<16 | 11<<8 | 11);
		        g.drawString(Game.formatNumber(getCount(idx), 100), x+16, y, Graphics.TOP|Graphics.LEFT);
	    	} else {
	    		g.setColor(94<<16 | 143<<8 | 75);
		        g.drawString(Game.formatNumber(getCount(idx), 100), x+16, y, Graphics.TOP|Graphics.LEFT);
	    	}

	    	y += 17;
		    if ( y+8>=y0+maxHeight ) {  
		    	y = (y0+(Game.fontHeight<16?16:Game.fontHeight)); x+=4+Game.font.stringWidth("99")+12;
		    	if ( x+16>x0+maxWidth )
		    		break;
		    }			    		    	    	
	    }
	    
	    ef = null;

		
	}
	
	private static int loopIndex = 0;
	public void drawStar(Graphics g, int x, int y) {
		// States above 26 have no icon. State 5 gives cell 7, at x 256 and y 0.
		if ( state>26 ) return;
		g.drawRegion(Game.iconSheet, 
				240 +  ((state+2)/7<<4),
				((state+2)%7)<<4, 
		16, 16, 
		Sprite.TRANS_NONE, x, y, 
		Graphics.TOP|Graphics.LEFT);
	}
	
	//  draw the name, two rows of markers and the state icon
	public void drawStats(Graphics g, int x, int y, int filled, int count, int height, int width) {
		g.drawString(Game.decodeText(names), x, y, Graphics.TOP|Graphics.LEFT);
		g.drawRegion(Game.iconSheet, 32, 16, 8, 8, Sprite.TRANS_NONE,
				x+width-40,   y+(Game.fontHeight>>1),  Graphics.VCENTER|Graphics.LEFT);				
		// The first marker sits at offset 0, then count-1 more follow 6 px apart. Filled markers are
		// redrawn from offset 0 over them, and both are capped by forms.length. loopIndex is
		// static, so it is shared by all panels.
		for (loopIndex=1;loopIndex<count && loopIndex<forms.length;loopIndex++) {		
			g.drawRegion(Game.iconSheet, 32, 16, 8, 8, Sprite.TRANS_NONE, x+width-40+loopIndex*6,   y+(Game.fontHeight>>1),  Graphics.VCENTER|Graphics.LEFT);								
		}
		for (loopIndex=0;loopIndex<filled  && loopIndex<forms.length;loopIndex++) {		
			g.drawRegion(Game.iconSheet, 40, 16, 8, 8, Sprite.TRANS_NONE, x+width-40+loopIndex*6,   y+(Game.fontHeight>>1),  Graphics.VCENTER|Graphics.LEFT);
		}
		drawStar(g, x+width-16, y+(Game.fontHeight>>1)-8);
	}		
		
	public void setStage(int newStage) {
		// Larger values are ignored, which keeps stage a valid upper index into forms.
		if ( newStage<forms.length ) {
			stage = (byte)newStage;			
		}
	}

	public Stats getForm() {
		return forms[stage];
	}

	public int getCardValue(int slot) {
		// Stage 0, or a form without bonuses, uses the base value from cardIds. Any other stage
		// uses the form's bonus for that slot.
		if ( stage==0 ) {
			return cardIds[slot]&0xFFFF;
		} else {
			if ( forms[stage].bonuses==null ) 
				return cardIds[slot]&0xFFFF;
			return forms[stage].bonuses[slot]&0xFFFF;
		}
	}
	
	public int getCardSlot(int slot) {
		// Bits 8-15 hold the effect type id, in the same layout EffectIcon.addEntry builds.
		return (cardEntries[slot]>>8)&0xFF;
	}
	
	public int getCount(int slot) {
		// The low byte is read as a signed count: 0x05 gives 5, 0x85 gives -123, 0xFF gives -1 and
		// 0x80 gives 0. The form's counts replace cardEntries when the stage is above 0 and counts
		// exist.
		if ( stage==0 ) {
			if ( (cardEntries[slot]&0x80)!=0 ) 
				return -(-cardEntries[slot]&0x7F);
			else
				return cardEntries[slot]&0x7F;
		} else {
			if ( forms[stage].counts==null ) {
				if ( (cardEntries[slot]&0x80)!=0 ) 
					return -(-cardEntries[slot]&0x7F);
				else
					return cardEntries[slot]&0x7F;
			} else {
				if ( (forms[stage].counts[slot]&0x80)!=0 ) 
					return -(-forms[stage].counts[slot]&0x7F);
				else
					return forms[stage].counts[slot]&0x7F;				
			}
		}
	}	

	public int getPower() {
		// Power is the low nibble of flags and rarity is bits 4-6. Bit 7 is the additive flag read
		// by getAttack and getDefense.
		return ( forms[stage].flags&0xF );
	}
	
	public int getRarity() {
		return ( (forms[stage].flags>>4)&7 );
	}
	
	public int getAttack() {
		// With flag bit 7 set, the stage form's high nibble of stats adds to form 0's, so stats
		// 0x32 and 0x21 give attack 5. getDefense adds the low nibbles the same way, giving 3.
		if ( stage>0 && (forms[stage].flags&0x80)!=0 )
			return ((forms[0].stats>>4)&0xF)+((forms[stage].stats>>4)&0xF);
		else 
			return ( (forms[stage].stats>>4)&0xF );
	}
	
	public int getDefense() {
		if ( stage>0 && (forms[stage].flags&0x80)!=0 )
			return (forms[0].stats&0xF)+(forms[stage].stats&0xF);
		else
			return ( forms[stage].stats&0xF );
	}
	
	public byte getTier() {
		return forms[stage].tier;
	}
	
	public byte getCooldown() {
		return forms[stage].cooldown;
	}

}
