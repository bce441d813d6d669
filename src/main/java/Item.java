/*
 * Holds one item's data, decodes its packed bytes through getType, getSubtype, getStat and
 * isAllowedFor, and renders its list slot and its detail panel. draw is the panel's entry point.
 * It sets the clip and resets the static cursor and columnWidth, then calls the list helpers. Each
 * helper draws one 17-pixel row per entry and starts a new column when the height runs out. The
 * helpers rely on draw having set that shared cursor first, so only one panel can be drawn at a
 * time.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Item {
	public static byte typeNames[][] = null;
	/**
	 * Nine x,y pairs on the icon sheet, one per getStat index, read by drawStats at positions i*2
	 * and i*2+1.
	 */
	private static int iconCoords[] = new int [] {
		0, 64, 
		16, 64,
		32, 64,
		48, 64,
		80, 0,
		40, 48, 
		48, 64, 
		144, 16,
		64, 48,
	};

	public static Item items[] = null;
	public static Image iconSheet = null;
	public byte flags;
	public byte name[] = null;
	public byte text[] = null;
	public byte quantity;
	public byte allowedHeroes[] = null;
	public short power;
	public short statsA;
	public short statsB;
	public short statsC;
	public short statsD;
	public short value;
	public byte statsE;
	public byte unusedA;
	public byte unusedB;
	public byte unusedC;
	public byte lockFlags;
	public short healthRestore;
	public short energyRestore;
	/**
	 * Each int packs an icon index in bits 16 to 23 and a value in the low 16 bits, so 0x0003002A
	 * is icon 3 with value 42; extraEntries uses the same layout.
	 */
	public int entries[] = null;
	public int extraEntries[] = null;
	public short effectRefs[] = null;
	/**
	 * Same packing as effectRefs; hasEmptyEffect looks for a zero Status index here.
	 */
	public short effects[] = null;
	public byte iconIndex;
	public byte weaponBits = 0;
	public byte unusedE = 0;
	public byte unusedF = 0;
	public byte sockets = 0;
	
	// stuff for display only
	private static int currentIcon = -1;
	private static Status currentStatus = null;
	/**
	 * drawX and drawY are offsets from the panel's x and y; columnWidth is added when a list wraps
	 * to a new column.
	 */
	private static int drawX = 0;
	private static int drawY = 0;
	private static int columnWidth = 0;
	
	/**
	 * Sheet cells are 16 pixels, seven per column from x 240, with the index shifted by 2:
	 * iconIndex 5 gives cell 7, so column 1 (x 256), row 0. Indexes above 26 draw nothing.
	 */
	public void drawIcon(Graphics g, int x, int y) {
		if (iconIndex > 26) return;
		g.drawRegion(Battlefield.iconSheet, (iconIndex+2)/7 * 16 + 240, (iconIndex+2)%7 * 16, 16, 16, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
	}
	
	public void drawSlot(Graphics g, int x, int y, boolean selected, boolean withIcon, int iconHeight, boolean showQuantity, boolean disabled) {
		if (withIcon) {
			drawIcon(g,x,y);
		}
		// Disabled wins over selected and always draws black.
		if (disabled) {
			g.setColor(0x000000);
		} else if (selected) {
			g.setColor(0xF7CE10);
		} else {
			g.setColor(0xBABCE2);
		}

		// The shift binds after the subtraction, so iconHeight 10 centres the name with an offset
		// of 3 inside a 16-pixel row.
		g.drawString(Battlefield.decodeText(name), x + 18, y + (16 - iconHeight >> 1), Graphics.TOP | Graphics.LEFT);

		if (showQuantity) {
			g.drawString(quantity + "x", 128 - x - 16, y + (16 - iconHeight >> 1), Graphics.TOP | Graphics.RIGHT);
		}
	}
	
	/**
	 * Each of the four stat shorts packs two 8-bit values: an even index reads the high byte and
	 * an odd index the low byte. For example, statsA 0x0305 gives 3 for index 0 and 5 for index 1.
	 * Indices above 8 return 0.
	 */
	public int getStat(int index) {
		switch (index) {
			case 0: return statsA >> 8 & 0xFF;
			case 1: return statsA & 0xFF;
			case 2: return statsB >> 8 & 0xFF;
			case 3: return statsB & 0xFF;
			case 4: return statsC >> 8 & 0xFF;
			case 5: return statsC & 0xFF;
			case 6: return statsD >> 8 & 0xFF;
			case 7: return statsD & 0xFF;
			case 8: return statsE & 0xFF;
			default: return 0;			
		}
	}
	
	/**
	 * Scans from the end for an effect whose Status index (high byte) is 0; a null list gives
	 * false.
	 */
	public boolean hasEmptyEffect() {
		if (effects != null) {
			for (int i = effects.length-1; i != -1; i--) {
				if ((effects[i] >> 8 & 0xFF) == 0) 
					return true;
			}
		}
		return false;
	}
	
	public boolean isDisabled() {
		return (lockFlags & 0x80) != 0; // top bit
	}
	
	// draws each weapon entry with its value, wrapping into a new column when the height is used up
	private void drawWeapons(Graphics g, int x, int y, int maxHeight, int page) {
		if (entries != null) {
			for (int i = 0; i < entries.length; i++) {
				currentIcon = (entries[i] >> 16) & 0xFF;
				// Icon 0 has no sheet cell of its own: kinds 3 and 7 draw it at 64,48 with red
				// text, other kinds at 80,64 with green. Other icons keep whatever colour was set.
				if (currentIcon == 0) {
					if (getType() == 3 || getType() == 7) {
						g.drawRegion(Battlefield.iconSheet, 64, 48, 16, 16, Sprite.TRANS_NONE, x + drawX, y + drawY, Graphics.VCENTER | Graphics.LEFT);
						g.setColor(0xA70B0B);
					} else {
						g.setColor(0x5E8F4B);
						g.drawRegion(Battlefield.iconSheet, 80, 64, 16, 16, Sprite.TRANS_NONE, x + drawX, y + drawY, Graphics.VCENTER | Graphics.LEFT);
					}
				} else {
					g.drawRegion(Battlefield.iconSheet, (currentIcon+2)/7 * 16 + 240, (currentIcon+2)%7 * 16, 16, 16, Sprite.TRANS_NONE, x + drawX, y + drawY, Graphics.VCENTER | Graphics.LEFT);
				}
				// Kind 7 on page 0 passes 100 instead of 1000 to formatDigits, matching the
				// narrower "99" column set in draw.
				if (getType() == 7 && page == 0) {
					g.drawString(Battlefield.formatDigits(entries[i] & 0xFFFF, 100), x + drawX + 16, y + drawY - (Battlefield.fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
				} else {
					g.drawString(Battlefield.formatDigits(entries[i] & 0xFFFF, 1000), x + drawX + 16, y + drawY - (Battlefield.fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
				}
				drawY += 17;
				// Wraps when the next row would reach the height: with height 60, rows at 8, 25
				// and 42 fit, then 59 + 8 >= 60 starts a new column at 8, or below the header on
				// kind 7 page 0.
				if (drawY + 8 >= maxHeight) {
					drawY = getType() == 7 && page == 0 ? 8 + Battlefield.fontHeight : 8;
					drawX += columnWidth + 16;
				}
			}
		}
	}	
	
	/**
	 * Returns the value of the last entry whose icon byte equals index, or 0 when none matches or
	 * entries is null.
	 */
	public int getWeaponValue(int index) {
		if (entries != null) {
			for (int i = entries.length-1; i != -1; i--) {
				if ((entries[i] >> 16 & 0xFF) == index) {
					return entries[i] & 0xFFFF;
				}
			}
		}
		return 0;
	}
	
	private void drawItems(Graphics g, int x, int y, int maxHeight, int page) {
		if (extraEntries != null) {
			g.setColor(0x5E8F4B);
			for (int i = 0; i < extraEntries.length; i++) {
				currentIcon = (extraEntries[i] >> 16) & 0xFF;
				if (currentIcon == 0) {
					g.drawRegion(Battlefield.iconSheet, 80, 64, 16, 16, Sprite.TRANS_NONE, x + drawX, y + drawY, Graphics.VCENTER | Graphics.LEFT);
				} else {
					g.drawRegion(Battlefield.iconSheet, (currentIcon+2)/7 * 16 + 240, (currentIcon+2)%7 * 16, 16, 16, Sprite.TRANS_NONE, x + drawX, y + drawY, Graphics.VCENTER | Graphics.LEFT);
				}
				if (getType() == 7 && page == 0) {
					g.drawString(Battlefield.formatDigits(extraEntries[i] & 0xFFFF, 100), x + drawX + 16, y + drawY - (Battlefield.fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
				} else {
					g.drawString(Battlefield.formatDigits(extraEntries[i] & 0xFFFF, 1000), x + drawX + 16, y + drawY - (Battlefield.fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
				}
				drawY += 17;
				if (drawY + 8 >= maxHeight) {
					drawY = getType() == 7 && page == 0 ? 8 + Battlefield.fontHeight : 8;
					drawX += columnWidth + 16;
				}
			}
		}
	}	
	
	private void drawSkills(Graphics g, int x, int y, int w, int h, int page) {
		if (effectRefs != null) {
			for (int i = 0; i < effectRefs.length; i++) {
				// Skills and effects pack an Status index in the high byte and a value in the
				// low byte.
				currentStatus = Status.types[effectRefs[i] >> 8 & 0xFF];
				// The clip is set back to the whole panel after each Status frame, before the
				// unscaled value byte is drawn.
				currentStatus.drawFrame(g, x + drawX, y + drawY - 8);
				g.setClip(x, y, w, h);
				
				if (getType() == 7 && page == 0) {
					g.drawString(Battlefield.formatDigits(effectRefs[i] & 0xFF, 100), x + drawX + 16, y + drawY - (Battlefield.fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
				} else {
					g.drawString(Battlefield.formatDigits(effectRefs[i] & 0xFF, 1000), x + drawX + 16, y + drawY - (Battlefield.fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
				}
				drawY += 17;
				if (drawY + 8 >= h) {
					drawY = getType() == 7 && page == 0 ? 8 + Battlefield.fontHeight : 8;
					drawX += columnWidth + 16;
				}
			}
		}
	}	
	
	/**
	 * divisor comes from a slotCounts nibble plus one, so it is 1 to 16: a value byte of 200 with
	 * nibble 3 shows 50. Only the number is green; the colour returns to black after each row.
	 */
	private void drawEffects(Graphics g, int x, int y, int w, int h, int divisor, int page) {
		if (effects != null) {
			for (int i = 0; i < effects.length; i++) {
				currentStatus = Status.types[effects[i] >> 8 & 0xFF];
				currentStatus.drawFrame(g, x + drawX, y + drawY - 8);
				g.setClip(x, y, w, h);
				g.setColor(0x5E8F4B);
				if (getType() == 7 && page == 0) {
					g.drawString(Battlefield.formatDigits((effects[i] & 0xFF) / divisor, 100), x + drawX + 16, y + drawY - (Battlefield.fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
				} else {
					g.drawString(Battlefield.formatDigits((effects[i] & 0xFF) / divisor, 1000), x + drawX + 18, y + drawY - (Battlefield.fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
				}
				g.setColor(0x000000);
				drawY += 17;
				if (drawY + 8 >= h) {
					drawY = getType() == 7 && page == 0 ? 8 + Battlefield.fontHeight : 8;
					drawX += columnWidth + 16;
				}
			}
		}
	}
	
	private void drawStats(Graphics g, int x, int y, int maxHeight, int page) {
		// Only nonzero stats get a row. Stat 5's icon is 8 pixels wide and shifted 4 right to stay
		// centred in its 16-pixel cell.
		for (int i = 0; i < 9; i++) {
			if (getStat(i) != 0) {
				g.drawRegion(Battlefield.iconSheet, iconCoords[i<<1], iconCoords[(i<<1)+1], 16 - (i == 5 ? 8 : 0), 16, Sprite.TRANS_NONE, x + drawX + (i == 5 ? 4 : 0), y + drawY, Graphics.VCENTER | Graphics.LEFT);
				// text
				g.drawString(Battlefield.formatDigits(getStat(i), 1000), x + drawX + 18, y + drawY - (Battlefield.fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
				drawY += 17;
				if (drawY + 8 >= maxHeight) {
					drawY = getType() == 7 && page == 0 ? 8 + Battlefield.fontHeight : 8;
					drawX += columnWidth + 18;
				}
			}
		}
	}	
	
	public void draw(Graphics g, int x, int y, int w, int h, int page) {
		// Kind 9 first draws its Skill panel at the stored level and then continues as an ordinary
		// item; kind 8 shows only its wrapped text.
		if (getType() == 9) {
			Skill.entries[skillIndex & 0xFF].setSelected(skillLevel & 0xFF);
			Skill.entries[skillIndex & 0xFF].drawPanel(g, x, y, w, h, true, false);
		}
		
		g.setClip(x,y,w,h);
		g.setColor(0x000000);
		
		if (getType() == 8) {
			Battlefield.drawWrappedText(g, text, x, y, w, 0);
			return;
		}
		
		drawX = 0;
		// Rows are vertically centred on drawY, so 8 places the first 16-pixel icon at the panel
		// top.
		drawY = 8;
		
		if (getType() == 7 && page == 0) {
			g.setColor(0xEF1000);
			g.fillRect(x, y, (w >> 1) - 1, Battlefield.fontHeight);
			g.fillRect(x + 1 + (w >> 1), y, w, Battlefield.fontHeight);
			g.setColor(0x000000);
			g.drawString("Weapon", x + (w >> 2), y, Graphics.TOP | Graphics.HCENTER);
			g.drawString("Armor", x + w - (w >> 2), y, Graphics.TOP | Graphics.HCENTER);
			drawY += Battlefield.fontHeight;
		}
		
		// The left half is drawn for every case except kind 7 page 2. The right half below runs
		// only for kind 7 on pages 0 and 2, so page 1 shows only the left half and page 2 only the
		// right.
		if (getType() != 7 || page != 2) {
	
			if (getType() == 7) {
				columnWidth = Battlefield.menuFont.stringWidth("99");
			} else {
				columnWidth = Battlefield.menuFont.stringWidth("999");
			}
			
			drawWeapons(g,x,y,h,page);
			g.setColor(0);
			
			drawStats(g,x,y,h,page);
			
			// Kind 7 shows effectRefs only in its right half.
			if (getType() != 7) {
				drawSkills(g,x,y,w,h,page);
			}
			// The high nibble of slotCounts sets the divisor for the left list; the low nibble at
			// the call below sets it for the right list.
			drawEffects(g,x,y,w,h,(slotCounts >> 4 & 0xF) + 1, page);
		}
		
		if (getType() == 7 && page != 1) {
			if (page == 0) {
				// On page 0 the right half starts near the middle, below the headers; on page 2
				// the cursor stays where it was reset above.
				drawX = x - 4 + (w >> 1);
				drawY = 8 + Battlefield.fontHeight;
			}
			drawItems(g,x,y,h,page);
			g.setColor(0);
			
			drawStats(g,x,y,h,page);			
			drawSkills(g,x,y,w,h,page);
			drawEffects(g,x,y,w,h,(slotCounts & 0xF) + 1, page);
		}
		
		currentStatus = null;
		
		// Kind 5 adds a row for each positive restore amount; wraps here always reset drawY to 8.
		if (getType() == 5) {
			// draw healthRestore
			if (healthRestore > 0) {
				g.setColor(0x5E8F4B);
				g.drawRegion(Battlefield.iconSheet, 80, 0, 16, 16, Sprite.TRANS_NONE, x + drawX, y + drawY, Graphics.VCENTER | Graphics.LEFT);
				g.drawString(Battlefield.formatDigits(healthRestore,1000), x + drawX + 18, y + drawY - (Battlefield.fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
				g.setColor(0x000000);
				drawY += 17;
				if (drawY + 8 >= h) {
					drawY = 8;
					drawX += columnWidth + 18;
				}
			}
			if (energyRestore > 0) {
				g.setColor(0x5E8F4B);
				// The gem sprite differs depending on whether hero 0 is allowed.
				if (isAllowedFor(0)) {
					g.drawRegion(Battlefield.iconSheet, 40, 48, 8, 16, Sprite.TRANS_NONE, x + drawX + 4, y + drawY, Graphics.VCENTER | Graphics.LEFT);
				} else {
					g.drawRegion(Battlefield.iconSheet, 32, 48, 8, 16, Sprite.TRANS_NONE, x + drawX + 4, y + drawY, Graphics.VCENTER | Graphics.LEFT);					
				}
				g.drawString(Battlefield.formatDigits(energyRestore,1000), x + drawX + 18, y + drawY - (Battlefield.fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
				g.setColor(0x000000);
				drawY += 17;
				if (drawY + 8 >= h) {
					drawY = 8;
					drawX += columnWidth + 18;
				}
			}
		}

		// For kinds 1 to 4, a marker is drawn for each allowed spell by comparing this power with
		// the item the spell requires. A marker also appears when delta is 0 or when no
		// requirement exists, because getLevelGap then returns 1.
		if (getType() > 0 && getType() < 5) {
			// Portraits fill a grid from the right edge, two 16-pixel cells per row at w-32 and
			// w-16, then 18 pixels lower. With w 120 the cells are at 88 and 104, and the third
			// hero wraps.
			drawY = 4;
			drawX = w - 32;
			
			Hero hero = null;
			
			for (int i = Hero.activeUnits.length - 1; i != -1; i--) {
				hero = Hero.activeUnits[i];
				if (isAllowedFor(hero.rosterIndex)) {
					// Limits the hero sprite to its cell, then restores the panel clip.
					g.setClip(x + drawX, y + drawY, 16, 16);
					hero.drawAt(g,x + drawX, y + drawY, (byte) 2);
					g.setClip(x,y,w,h);
					int delta = 0;
					// Kind 1 subtype 0 uses slot 7 when that gap is positive, otherwise slot 6;
					// other kind 1 subtypes use slot 1. Kind 2 uses slot 0, 2 or 9 for subtype 0,
					// 1 or 4. Kind 3 uses slot 4. Kind 4 and other kind 2 subtypes keep delta 0.
					switch (getType()) {
						case 1: {
							if (getSubtype() == 0) {
								if (getLevelGap(hero,7) > 0) {
									delta = getLevelGap(hero,7);
								} else {
									delta = getLevelGap(hero,6);
								}
							} else {
								delta = getLevelGap(hero,1);					
							}
							break;
						}
						case 2: {
							if (getSubtype() == 0) {
								delta = getLevelGap(hero,0);
							} else if (getSubtype() == 1) {
								delta = getLevelGap(hero,2);
							} else if (getSubtype() == 4) {
								delta = getLevelGap(hero,9);
							}
							break;
						}
						case 3: {
							delta = getLevelGap(hero,4);
							break;
						}
					}
					// draw a less than, equal or greater than icon depending on delta
					if (delta < 0) {
						g.drawRegion(Battlefield.iconSheet, 24, 50, 8, 4, Sprite.TRANS_NONE, x + 4 + drawX, y + drawY - 2, Graphics.TOP | Graphics.LEFT);
					} else if (delta == 0) {
						g.drawRegion(Battlefield.iconSheet, 76, 92, 4, 4, Sprite.TRANS_NONE, x + 6 + drawX, y + drawY - 2, Graphics.TOP | Graphics.LEFT);
					} else {
						g.drawRegion(Battlefield.iconSheet, 16, 48, 8, 8, Sprite.TRANS_NONE, x + 4 + drawX, y + drawY - 4, Graphics.TOP | Graphics.LEFT);
					}
					
					drawX += 16;
					if (drawX > w-16) {
						drawY += 18;
						drawX = w - 32;
					}
				}
			}
		}
		
		g.setColor(0,0,0);
		
	}

	
	public byte slotCounts = 0;
	public byte unusedH = 0;
	/**
	 * draw reads skillLevel and skillIndex as unsigned bytes for kind 9.
	 */
	public byte skillLevel = 0;
	public byte skillIndex = 0;
	
	/**
	 * A requirement value of 0 means none, in which case the result is 1. Otherwise the value is a
	 * 1-based index into items.
	 */
	public int getLevelGap(Hero hero, int slot) {
		// Power 12 against an equipped item of power 9 gives 3; a negative result means the
		// equipped item has more power.
		if (hero.gearSlots[slot][0] > 0) 
			return power - (items[hero.gearSlots[slot][0]-1]).power;
		else 
			return 1;
	}
	
	public boolean isWieldable() {
		return getType() == 1 || getType() == 2 || getType() == 4;
	}
	
	/**
	 * flags stores the subtype in the low nibble and the kind in the high nibble, so 0x21 is
	 * kind 2, subtype 1.
	 */
	public byte getSubtype() {
		return (byte)(flags & 0xF);
	}
	
	public byte getType() {
		return (byte)((flags >> 4) & 0xF);
	}
	
	public byte unusedI = 0;
	public byte unusedJ = 0;

	/**
	 * A null or empty list allows every hero.
	 */
	public boolean isAllowedFor(int index) {
		if (allowedHeroes != null && allowedHeroes.length > 0) {
			for (int i = allowedHeroes.length-1; i != -1; i--) {
				if (allowedHeroes[i] == index) return true;
			}
			return false;
		} else {
			return true;
		}
	}
	
	public byte unusedK = 0;
	public byte unusedL = 0;
	public byte unusedM = 0;
	public byte impactAnimation = 0;
	
	public short loot[] = null;

	public byte projectileAnimation;
	
}
