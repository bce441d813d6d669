/*
 * Draws the in-game menus and overlays onto a fixed 208x208 area, and drives a map cursor with a
 * grid pathfinder. Almost all state is static and shared: the menu routines read menuLevel,
 * menuSelection and the various mode flags to pick what to draw. moveCursor moves the cursor 16
 * pixels per tile, in steps. Once a step ends on a tile, updateCursorTarget records the character
 * or map object under it. findPath and tryNeighbour share openList, closedList, currentNode and
 * loopIndex, so tryNeighbour only works while findPath is running.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

	private final int canvasWidth;
	private final int canvasHeight;
	private static int errorCode = 0;
	protected static short screenState = 0;
	protected static Sprite[] sprites;
	protected static Image mapImage;
	private static int loadStep;
	private static Image backgroundImage = null;
	private static int mapOffset;
	private static byte gameMode;
	private static int mapWidth;
	private static int mapHeight;
	private static GameData player;
	protected static boolean needsRedraw = false;
	protected static long frameTime = 0L;
	/**
	 * Text is drawn with this font, and fontHeight sets the row height for every list and menu
	 * below.
	 */
	protected static Font font = Font.getFont(64, 0, 8);
	protected static int fontHeight = font.getHeight();
	protected static Image iconSheet = null;
	private static boolean clockDirty = false;
	private static Image backdropImage = null;
	/**
	 * Only index 0 is read here; it holds the main menu entry that drawMenuPanel highlights and
	 * branches on.
	 */
	private static byte[] menuSelection = new byte[3];
	private static byte menuLevel = 0;
	private static int chooserIndex = 0;
	private static int listCursor = 0;
	private static Vector equipCandidates = new Vector();
	private static byte confirmMode = 0;
	private static int listScroll = 0;
	private static byte[] cachedData = null;
	private static short listStart = 0;
	private static short pageRow = 1;
	private static short charIndex = 0;
	protected static byte fadeState = 0;
	protected static String loadStatus = "";
	private static boolean needsLoad = true;
	private static byte animFrame = 0;
	private static boolean chooserOpen = false;
	private static boolean equipMode = false;
	private static boolean runeMode = false;
	private static int seconds = 0;
	private static int minutes = 0;
	private static int hours = 0;
	private static StringBuffer clockText = new StringBuffer();
	/**
	 * Loop counter shared by findPath, tryNeighbour and updateCursorTarget; each of them resets it
	 * before looping.
	 */
	private static int loopIndex = 0;
	private static boolean walkMode = true;
	private static Spell activeSpell = null;
	protected static byte cursorDirection = 0;
	/**
	 * Cursor position in pixels; it rests on tile boundaries, which are multiples of 16, and is
	 * between tiles only while a step is running.
	 */
	protected static int cursorX = 0;
	protected static int cursorY = 0;
	/**
	 * Signed pixel amount added on each frame of a step: ±4 in walk mode, so four frames per tile,
	 * otherwise ±8, so two frames.
	 */
	private static int cursorStep = 0;
	protected static MapObject[] mapObjects = null;
	private static MapObject objectAtCursor = null;
	protected static short state = 2;
	private static GameData characterAtCursor = null;
	/**
	 * Working lists of the pathfinder; findPath reuses closedList to hold the finished path before
	 * it returns.
	 */
	private static Vector openList = null;
	private static Vector closedList = null;
	private static PathNode currentNode = null;
	private static PathNode pathNode = null;

	/**
	 * Two groups are drawn in 18-pixel rows from y=100. First comes a column with an icon and
	 * value for each entry of Item.statTypes from index 1. The icon for index n comes from sheet
	 * column 240+((n+2)/7)*16 and row ((n+2)%7)*16, so n=5 uses x=256, y=0. Under that column a
	 * fixed row at y=190 always shows 0. The parameter w is not read.
	 */
	private static void drawTalentGrid(Graphics graphics, int x, int y,
			int w) {
		int index = 0;

		// Width of three digits, so each value column leaves room for up to "999".
		int valueWidth = font.stringWidth("999");

		for (int n = 1; n < Item.statTypes.length; n++) {
			drawRegion(graphics, iconSheet, 240 + (((n + 2) / 7) << 4),
					((n + 2) % 7) << 4, 16, 16, x + 4, 100 + ((n - 1)
							* (18)), Graphics.TOP | Graphics.LEFT);
			graphics.drawString(formatDigits(
					GameData.party[charIndex].attributes[n],
					1000), x + 20 + 4, 100 + ((n - 1)
					* (18)) + ((18 - fontHeight) >> 1), Graphics.TOP
					| Graphics.LEFT);
		}

		drawRegion(graphics, iconSheet, 240, 32, 16, 16, x + 4, 190,
				Graphics.TOP | Graphics.LEFT);
		graphics.drawString(formatDigits(0, 1000), x + 20 + 4, 190
				+ ((18 - fontHeight) >> 1), Graphics.TOP
				| Graphics.LEFT);

		// Twelve stat entries in two columns of six; n/6 picks the column at offset
		// (1+n/6)*(valueWidth+22) and n%6 picks the row. Entry n=7 lands in column 2, row 1.
		for (int n = 0; n < 12; n++) {
			switch (n) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				// For entries 0 to 7 the icon sits at sheet x 96+(n/7)*48 and y (n%7)*16, so n=7
				// takes x=144, y=0, and the value shown is stats[n+1].
				drawRegion(graphics, iconSheet, (96 + ((n / 7) * 48)),
						(n % 7) << 4, 16, 16, x - 2 + (valueWidth + 22)
								* (1 + (n / 6)) + 4, 100 + ((n % 6) * (18)),
						Graphics.TOP | Graphics.LEFT);
				graphics.drawString(formatDigits(
						GameData.party[charIndex].stats[n + 1],
						1000), x - 2 + (valueWidth + 22)
						* (1 + (n / 6)) + 16 + 3 + 4, 100 + ((n % 6) * (18))
						+ ((18 - fontHeight) >> 1), Graphics.TOP
						| Graphics.LEFT);
				break;
			// Entry 8 shows stats[12], and entries 9 to 11 below show stats[19] to stats[21]; the
			// stats indices in between are skipped.
			case 8:
				drawRegion(graphics, iconSheet, 144, 64, 16, 16, x - 2 + (valueWidth + 22)
						* (1 + (n / 6)) + 4, 100 + ((n % 6) * (18)),
						Graphics.TOP | Graphics.LEFT);
				graphics.drawString(formatDigits(
						GameData.party[charIndex].stats[n + 4],
						1000), x - 2 + (valueWidth + 22)
						* (1 + (n / 6)) + 16 + 3 + 4, 100 + ((n % 6) * (18))
						+ ((18 - fontHeight) >> 1), Graphics.TOP
						| Graphics.LEFT);
				break;
			case 9:
			case 10:
			case 11:
				drawRegion(graphics, iconSheet, 192, (n - 9) << 4, 16, 16,
						x - 2 + (valueWidth + 22) * (1 + (n / 6)) + 4, 100
								+ ((n % 6) * (18)), Graphics.TOP
								| Graphics.LEFT);
				graphics.drawString(formatDigits(
						GameData.party[charIndex].stats[n + 10],
						1000), x - 2 + (valueWidth + 22)
						* (1 + (n / 6)) + 16 + 3 + 4, 100 + ((n % 6) * (18))
						+ ((18 - fontHeight) >> 1), Graphics.TOP
						| Graphics.LEFT);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Loading screen, synchronized on the class. While needsLoad is set, it shows the overlay
	 * image centred on a black fill together with loadStatus. When needsLoad is clear, only the
	 * black fill is drawn. In both cases a bar and an animated icon are then drawn at (10,99).
	 */
	private static synchronized void drawOverlay(Graphics graphics) {
		graphics.setClip(0, 0, 208, 208);
		if (needsLoad) {
			// Loaded lazily, only on the first draw that needs it; later frames reuse the same
			// image.
			if (backdropImage == null) {
				loadBackdropImage();
			}
			graphics.setColor(0);
			graphics.fillRect(0, 0, 208, 208);
			graphics.drawImage(backdropImage, 104, 104,
					Graphics.HCENTER | Graphics.VCENTER);
		} else {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 208, 208);
		}

		if (needsLoad) {
			graphics.setColor(0xffffff);
			graphics.drawString(loadStatus, 26, 104 - fontHeight,
					Graphics.TOP | Graphics.LEFT);
		}
		drawUnitBar(graphics, 10, 99, true, 0x640000 | (fadeState & 0xffff),
				false, false, false, 0, 188);

		// The full clip is set again so the icon is drawn against the whole area, whatever clip
		// drawUnitBar left behind.
		graphics.setClip(0, 0, 208, 208);
		// animFrame picks a 16-pixel column on the icon sheet: frame 2 draws from x=128.
		drawRegion(graphics, iconSheet, 96 + (animFrame << 4), 32, 16, 16, 10, 99,
				Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Two-line message chosen by errorCode, in a 160x60 box that is centred on (104,104). The anchor
	 * is HCENTER|TOP: the first line ends 2 pixels above the centre and the second starts 2
	 * pixels below it. Codes not listed draw only the empty box.
	 */
	private static void drawPopupMessage(Graphics graphics) {
		graphics.setColor(255, 255, 255);
		graphics.setClip(24, 74, 160, 60);
		if (screenState == 2) {
			graphics.setColor(15987181);
			graphics.fillRect(24, 74, 160, 60);
			graphics.setColor(0);
		} else {
			fillTiledArea(graphics, 24, 74, 160, 60, 1);
		}
		drawFrame(graphics, 24, 74, 160, 60);
		switch (errorCode) {
		case 1:
			graphics.drawString("Talentlevel available", 104, 104
					- fontHeight - 2, Graphics.TOP | Graphics.HCENTER);
			// The level is rounded up to the next multiple of ten: level 23 gives 30, and level 30
			// gives 40.
			graphics.drawString("at level "
					+ (((GameData.party[charIndex].level / 10) + 1) * 10)
					+ " m\u00f6glich", 104, 106, Graphics.TOP | Graphics.HCENTER);
			break;
		case 2:
			graphics.drawString(
					(new StringBuffer()).append(
							nameOf(GameData.party[charIndex].nameId))
							.append(" has no more").toString(), 104,
					104 - fontHeight - 2, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString("talent points left", 104, 106, Graphics.TOP | Graphics.HCENTER);
			break;
		case 3:
			graphics.drawString(
					(new StringBuffer()).append(nameOf(player.nameId)).append(
							" has not").toString(), 104, 104 - fontHeight
							- 2, Graphics.TOP | Graphics.HCENTER);
			// The second line depends on which resource the player character spends.
			if (player.usesSoulpower) {
				graphics.drawString("enough soulpower", 104, 106, Graphics.TOP | Graphics.HCENTER);
			} else {
				graphics.drawString("enough blood points", 104, 106, Graphics.TOP | Graphics.HCENTER);
			}
			break;
		case 4:
			graphics.drawString(
					(new StringBuffer()).append(
							nameOf(GameData.party[charIndex].nameId))
							.append(" cannot").toString(), 104, 104
							- fontHeight - 2, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString("use this item", 104, 106, Graphics.TOP | Graphics.HCENTER);
			break;
		case 8:
			graphics.drawString(
					(new StringBuffer()).append(nameOf(player.nameId)).append(
							" can\u00b4t cast").toString(), 104, 104
							- fontHeight - 2, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString("that spell now", 104, 106, Graphics.TOP | Graphics.HCENTER);
			break;
		case 9:
			graphics.drawString("No target", 104, 104 - fontHeight - 2, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString("in reach", 104, 106, Graphics.TOP | Graphics.HCENTER);
			break;
		case 10:
			graphics.drawString("maximum level", 104, 104 - fontHeight - 2,
					Graphics.TOP | Graphics.HCENTER);
			graphics.drawString("reached", 104, 106, Graphics.TOP | Graphics.HCENTER);
			break;
		default:
			break;
		}
	}

	/**
	 * menuLevel 0 draws the main menu with its clock and the end-confirmation box. menuLevel 1
	 * draws the screen for the chosen entry. The background image is only drawn when none of the
	 * chooser, equip or rune modes is active, so those dialogs draw over the previous frame.
	 */
	private static void drawMenuPanel(Graphics graphics) {
		graphics.setClip(0, 0, 208, 208);
		if (!chooserOpen && !equipMode && !runeMode) {
			graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		switch (menuLevel) {
		case 0: {
			// first part menu
			graphics.setFont(font);
			graphics.setColor(11314074);
			// The selected entry is drawn in black and the others in grey. With a BOTTOM anchor,
			// y=4+k*fontHeight puts entry k on row k. Save and End skip row 5 and sit on rows 6
			// and 7.
			if (menuSelection[0] == 0) {
				graphics.setColor(0);
				graphics.drawString("Items", 6, 4 + fontHeight,
						Graphics.BOTTOM | Graphics.LEFT);
				graphics.setColor(11314074);
			} else {
				graphics.drawString("Items", 6, 4 + fontHeight,
						Graphics.BOTTOM | Graphics.LEFT);
			}
			if (menuSelection[0] == 1) {
				graphics.setColor(0);
				graphics.drawString("Talents", 6, 4 + (fontHeight << 1),
						Graphics.BOTTOM | Graphics.LEFT);
				graphics.setColor(11314074);
			} else {
				graphics.drawString("Talents", 6, 4 + (fontHeight << 1),
						Graphics.BOTTOM | Graphics.LEFT);
			}
			if (menuSelection[0] == 2) {
				graphics.setColor(0);
				graphics.drawString("Spells", 6, 4 + fontHeight * 3,
						Graphics.BOTTOM | Graphics.LEFT);
				graphics.setColor(11314074);
			} else {
				graphics.drawString("Spells", 6, 4 + fontHeight * 3,
						Graphics.BOTTOM | Graphics.LEFT);
			}
			if (menuSelection[0] == 3) {
				graphics.setColor(0);
				graphics.drawString("Status", 6, 4 + (fontHeight << 2),
						Graphics.BOTTOM | Graphics.LEFT);
				graphics.setColor(11314074);
			} else {
				graphics.drawString("Status", 6, 4 + (fontHeight << 2),
						Graphics.BOTTOM | Graphics.LEFT);
			}
			if (menuSelection[0] == 4) {
				graphics.setColor(0);
				graphics.drawString("Save", 6, 4 + fontHeight * 6,
						Graphics.BOTTOM | Graphics.LEFT);
				graphics.setColor(11314074);
			} else {
				graphics.drawString("Save", 6, 4 + fontHeight * 6,
						Graphics.BOTTOM | Graphics.LEFT);
			}
			if (menuSelection[0] == 5) {
				graphics.setColor(0);
				graphics.drawString("End", 6, 4 + fontHeight * 7,
						Graphics.BOTTOM | Graphics.LEFT);
				graphics.setColor(11314074);
			} else {
				graphics.drawString("End", 6, 4 + fontHeight * 7,
						Graphics.BOTTOM | Graphics.LEFT);
			}
			// clock part
			graphics.setColor(0);
			drawClock(graphics, 4, 208 - fontHeight - 4, frameTime >> 5);

			// end game screen
			if (confirmMode != 0) {
				// The highlight rectangle is centred on 88-12=76 for confirmMode 1 or on
				// 148-12=136 otherwise, which matches the HCENTER x of the Cancel and End labels.
				int x = 32;
				int y = 88;
				int w = 144;
				int h = 32;

				fillTiledArea(graphics, x, y, w, h, 1);
				drawFrame(graphics, x, y, w, h);

				graphics.setColor(239, 16, 0);
				int labelWidth = 0;
				if (confirmMode == 1) {
					labelWidth = font.stringWidth("Cancel");
					graphics.fillRect(88 - 12 - (labelWidth >> 1), 104
							- (fontHeight >> 1), labelWidth, fontHeight);
				} else {
					labelWidth = font.stringWidth("End");
					graphics.fillRect(148 - 12 - (labelWidth >> 1), 104
							- (fontHeight >> 1), labelWidth, fontHeight);
				}
				graphics.setColor(0xffffff);
				graphics.drawString("Cancel", 76, 104 - (fontHeight >> 1),
						Graphics.TOP | Graphics.HCENTER);
				graphics.drawString("End", 136, 104 - (fontHeight >> 1),
						Graphics.TOP | Graphics.HCENTER);
			}
			break;
		}
		case 1:
			// second part menu

			switch (menuSelection[0]) {
			case 0:
				// Action bar with Back, Equip and Rune; chooserIndex 0 to 2 says which label gets
				// the highlight fill.
				if (chooserOpen) {
					graphics.setColor(231, 224, 216);

					int x = 0;
					int y = 0;
					int w = 0;
					int h = 0;
					int labelWidth = 0;
					int labelHeight = 0;

					x = 10;
					w = 188;
					y = 104 - fontHeight;
					h = fontHeight << 1;

					graphics.fillRect(x, y, w, h);
					drawFrame(graphics, x, y, w, h);

					y = 104 - (fontHeight >> 1);

					graphics.setColor(250, 214, 9);

					switch (chooserIndex) {
					case 0:
						labelWidth = font.stringWidth("Back");
						labelHeight = fontHeight;
						x = 20;
						graphics.fillRect(x, y, labelWidth, labelHeight);
						break;
					case 1:
						labelWidth = font.stringWidth("Equip");
						labelHeight = fontHeight;
						x = (208 - labelWidth) >> 1;
						graphics.fillRect(x, y, labelWidth, labelHeight);
						break;
					case 2:
						labelWidth = font.stringWidth("Rune");
						labelHeight = fontHeight;
						x = 188 - labelWidth;
						graphics.fillRect(x, y, labelWidth, labelHeight);
						break;
					default:
						break;
					}
					graphics.setColor(0x000000);
					graphics.drawString("Back", 20, y,
							Graphics.TOP | Graphics.LEFT);
					graphics.drawString("Equip", 104, y,
							Graphics.TOP | Graphics.HCENTER);
					// pageRow picks equipment slot 2 when it is 1 and slot 4 otherwise. A slot
					// stores a 1-based catalog index, so 0 or less means empty. Rune is greyed out
					// when the slot is empty or its item has no rune slots.
					if ((GameData.party[charIndex].equipment[((pageRow == 1) ? 2
							: 4)][0] <= 0)
							|| (Item.catalog[GameData.party[charIndex].equipment[((pageRow == 1) ? 2
									: 4)][0] - 1].runeSlots == 0)) {
						graphics.setColor(125, 125, 125);
					}
					graphics.drawString("Rune", 188, y,
							Graphics.TOP | Graphics.RIGHT);
				} else if (equipMode || runeMode) {
					graphics.setColor(231, 224, 216);
					int x = 10;
					int y = 10;
					int w = 188;
					int h = 94;
					graphics.fillRect(x, y, w, h);
					drawFrame(graphics, x, y, w, h);

					y += 94;

					graphics.fillRect(x, y, w, h);
					drawFrame(graphics, x, y, w, h);

					int n = listScroll;
					graphics.setClip(6, 16, 184, 82);
					Item item = null;

					graphics.setColor(0x000000);
					y = 16;
					// List row 0 is the "no Item"/"no rune" choice, and row n>0 maps to
					// equipCandidates[n-1], so the loop stops after n equals the list size. Rows are at
					// least 14 pixels tall.
					while ((y < 94) && ((n - 1) < equipCandidates.size())) {
						if (n == listCursor) {
							graphics.setColor(250, 214, 9);
							graphics.fillRect(16, y, 184,
									((fontHeight < 14) ? 14 : fontHeight));
							graphics.setColor(0x000000);
							if (n > 0) {
								((Item) equipCandidates.elementAt(n - 1)).drawDetails(
										graphics, 16, 110, 176, 82,
										runeMode ? (pageRow == 2 ? 1 : 2) : 0);
								// drawDetails paints into the lower panel, so the list clip has to
								// be set again before the next row is drawn.
								graphics.setClip(6, 16, 184, 82);
							}
						}
						if (n == 0) {
							if (runeMode) {
								graphics.drawString("no rune", 18 + 6, y,
										Graphics.TOP | Graphics.LEFT);
							} else {
								graphics.drawString("no Item", 18 + 6, y,
										Graphics.TOP | Graphics.LEFT);
							}
						} else {
							item = (Item) equipCandidates.elementAt(n - 1);
							item.drawEntry(graphics, 16, y, false, true,
									((fontHeight < 14) ? 14 : fontHeight),
									false, true);
						}
						n++;
						y += ((fontHeight < 14) ? 14 : fontHeight);
					}
				} else {
					drawInventoryList(graphics);
				}
				break;
			// Talent list. Each talent value keeps an entry id in bits 4 to 11 and a 4-bit value
			// in the low bits, which is passed to the entry's draw. The scroll bar position is
			// pageRow*100/(talents+2) percent.
			case 1: {
				drawHeader(graphics);

				int n = listStart;

				drawScrollBar(graphics, 198, 53, 60, pageRow * 100
						/ (2 + GameData.party[charIndex].talents.length));

				int x = 6;
				int y = 38;
				int h = 84;
				int w = 180;

				graphics.setClip(x, y, w, h);

				graphics.setColor(5898240);
				graphics.fillRect(x, y, w, fontHeight);

				graphics.setColor(15644208);
				graphics.drawString("Talent points "
						+ formatDigits(GameData.party[charIndex].talentPoints, 100),
						x + w, y, Graphics.TOP | Graphics.RIGHT);

				graphics.setColor(0x000000);
				y += fontHeight;
				while ((y < (38 + h)) && (n < GameData.party[charIndex].talents.length)) {
					if (n == pageRow) {
						graphics.setColor(15644208);
						graphics.fillRect(x, y, w, fontHeight);
						graphics.setColor(0x000000);
						graphics.setClip(0, 130, 208, 78);
						// The description record (10 + entry id) is read only while cachedData is
						// null. It is reused on later frames until cachedData is set back to null.
						if (cachedData == null) {
							cachedData = readRecord(
									"VDMDialog",
									10 + ((GameData.party[charIndex].talents[n] >> 4) & 255));
						}
						drawWrappedText(graphics, cachedData, x, 130,
								196, 2);
						graphics.setClip(x, 38, w, h);
					}
					ChunkHeader.entries[((GameData.party[charIndex].talents[n] >> 4) & 255)]
							.draw(graphics, x + 2, y, w + 6,
									(GameData.party[charIndex].talents[n] & 15),
									fontHeight >> 1);
					n++;
					y += fontHeight;
				}
				break;
			}
			case 2:
				drawSpellList(graphics);
				break;
			case 3:
				drawStatus(graphics);
				break;
			case 4:
				drawSaveGames(graphics);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Formats time as zero-padded HH:MM:SS in a 56-pixel box, and clears clockDirty. A time of
	 * 3725 gives 01:02:05. Hours are not wrapped, so from 100 hours on they take three digits.
	 */
	private static void drawClock(Graphics graphics, int x, int y, long time) {
		clockDirty = false;
		graphics.setColor(15196376);
		graphics.fillRect(x, y, 56, fontHeight);
		clockText.setLength(0);
		hours = (minutes = (seconds = (int) time) / 60) / 60;
		seconds %= 60;
		minutes %= 60;
		if (hours < 10) {
			clockText.append('0');
		}
		clockText.append(hours);
		clockText.append(":");
		if (minutes < 10) {
			clockText.append('0');
		}
		clockText.append(minutes);
		clockText.append(":");
		if (seconds < 10) {
			clockText.append('0');
		}
		clockText.append(seconds);
		graphics.setColor(0);
		graphics.drawString(clockText.toString(), x + 2, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Grid search from the start to any tile whose Manhattan distance to the target is at most
	 * range. Each round takes the open node with the lowest cost, closes it, and adds its four
	 * neighbours through tryNeighbour. The result enumerates the path from the first step after
	 * the start up to the reached tile. It returns null when the open list runs empty.
	 */
	protected static Enumeration findPath(int startX, int startY, int targetX,
			int targetY, int range, boolean strict) {
		openList = new Vector();
		closedList = new Vector();
		openList.addElement(new PathNode(null, startX, startY, 0, targetX, targetY));
		while (!openList.isEmpty()) {
			// take the open node with the lowest cost
			currentNode = null;
			loopIndex = openList.size() - 1;
			while (loopIndex != -1) {
				// The scan runs from the last element to the first and replaces the current pick
				// unless it is strictly cheaper. On equal cost, the node with the lower index in
				// openList wins.
				currentNode = currentNode != null
						&& currentNode.cost < ((PathNode) openList.elementAt(loopIndex)).cost
						? currentNode
						: (PathNode) openList.elementAt(loopIndex);
				loopIndex--;
			}
			if (currentNode == null) {
				break;
			}
			closedList.addElement(currentNode);
			openList.removeElement(currentNode);
			int nodeX = currentNode.x;
			int nodeY = currentNode.y;
			// This goal test lets the search stop short of the target. With range 1 it stops on a
			// tile next to the target.
			if ((nodeX > targetX ? nodeX - targetX : targetX - nodeX)
					+ (nodeY > targetY ? nodeY - targetY : targetY - nodeY) <= range) {
				// follow the parents back and return the path from the start
				pathNode = (PathNode) closedList.lastElement();
				(openList = new Vector()).addElement(pathNode);
				while (pathNode.parent != null) {
					pathNode = pathNode.parent;
					openList.addElement(pathNode);
				}
				closedList = null;
				closedList = new Vector();
				// Copying from size-2 down to 0 reverses the order and leaves out the start node.
				// For the chain (2,0),(1,0),(0,0) the result is (1,0) then (2,0).
				loopIndex = openList.size() - 2;
				while (loopIndex >= 0) {
					closedList.addElement(openList.elementAt(loopIndex));
					loopIndex--;
				}
				openList = null;
				return closedList.elements();
			}
			tryNeighbour(1, 0, targetX, targetY, 6, strict);
			tryNeighbour(-1, 0, targetX, targetY, 4, strict);
			tryNeighbour(0, 1, targetX, targetY, 7, strict);
			tryNeighbour(0, -1, targetX, targetY, 5, strict);
		}
		openList = null;
		closedList = null;
		return null;
	}

	/**
	 * Adds the neighbour of currentNode at (dx,dy) to the open list, with one more step than
	 * currentNode, unless it already appears in the closed or open list. A node that is already
	 * known is never updated, even if this route to it is shorter.
	 */
	private static void tryNeighbour(int dx, int dy, int targetX, int targetY,
			int direction, boolean strict) {
		// A blocked neighbour is still accepted when walkMode is off and that neighbour is exactly
		// the target tile, so the search can end on an occupied target.
		if (!isBlocked(currentNode.x, currentNode.y, currentNode.x + dx,
				currentNode.y + dy, direction, strict, true)
				|| !walkMode && currentNode.x + dx - targetX == 0
						&& currentNode.y + dy - targetY == 0) {
			loopIndex = closedList.size() - 1;
			while (loopIndex != -1) {
				if (((PathNode) closedList.elementAt(loopIndex)).isAt(
						currentNode.x + dx, currentNode.y + dy)) {
					return;
				}
				loopIndex--;
			}
			loopIndex = openList.size() - 1;
			while (loopIndex != -1) {
				if (((PathNode) openList.elementAt(loopIndex)).isAt(
						currentNode.x + dx, currentNode.y + dy)) {
					return;
				}
				loopIndex--;
			}
			openList.addElement(new PathNode(currentNode, currentNode.x + dx,
					currentNode.y + dy, currentNode.steps + 1, targetX, targetY));
		}
	}

	/**
	 * On a tile boundary, one pressed direction starts a step. The order of preference is bit 1
	 * (up), then 2 (down), then 8 (right), then 4 (left); the other bits are ignored for that
	 * frame. Between tiles, the current step carries on along whichever axis is off the grid.
	 */
	private void moveCursor(int keys) {
		if ((cursorX & 0xf) == 0 && (cursorY & 0xf) == 0) {
			// on a tile: start a step in the pressed direction, limited to the spell range when aiming
			if ((keys & 1) != 0) {
				// While bit 0x400 of state is set, a step is only allowed if the destination
				// tile stays within the spell's range. That range is converted to pixels with <<4,
				// so range 3 allows 48 pixels of Manhattan distance. The cursor's y is compared to
				// posY+16.
				if (((state & 0x400) == 0
						|| Math.abs(cursorX - player.posX)
								+ Math.abs(cursorY - 16 - (player.posY + 16)) <= activeSpell.getRange() << 4)
						&& cursorY > 0) {
					if (walkMode) {
						cursorStep = -4;
					} else {
						cursorStep = -8;
					}
					cursorY += cursorStep;
					cursorDirection = 8;
					cursorMoved();
				}
				return;
			}
			if ((keys & 2) != 0) {
				if (((state & 0x400) == 0
						|| Math.abs(cursorX - player.posX)
								+ Math.abs(cursorY + 16 - (player.posY + 16)) <= activeSpell.getRange() << 4)
						&& cursorY < (mapHeight << 4) - 16) {
					if (walkMode) {
						cursorStep = 4;
					} else {
						cursorStep = 8;
					}
					cursorY += cursorStep;
					cursorDirection = 2;
					cursorMoved();
				}
				return;
			}
			if ((keys & 8) != 0) {
				if (((state & 0x400) == 0
						|| Math.abs(cursorX + 16 - player.posX)
								+ Math.abs(cursorY - (player.posY + 16)) <= activeSpell.getRange() << 4)
						&& cursorX < (mapWidth << 4) - 16) {
					if (walkMode) {
						cursorStep = 4;
					} else {
						cursorStep = 8;
					}
					cursorX += cursorStep;
					cursorDirection = 1;
					cursorMoved();
				}
				return;
			}
			if ((keys & 4) != 0) {
				if (((state & 0x400) == 0
						|| Math.abs(cursorX - 16 - player.posX)
								+ Math.abs(cursorY - (player.posY + 16)) <= activeSpell.getRange() << 4)
						&& cursorX > 0) {
					if (walkMode) {
						cursorStep = -4;
					} else {
						cursorStep = -8;
					}
					cursorX += cursorStep;
					cursorDirection = 4;
					cursorMoved();
				}
				return;
			}
		} else {
			// between tiles: finish the current step
			if ((cursorX & 0xf) != 0) {
				cursorX += cursorStep;
			} else {
				cursorY += cursorStep;
			}
			// Only in walk mode does arriving on a tile re-aim the spell and refresh the target
			// under the cursor.
			if (walkMode && (cursorX & 0xf) == 0 && (cursorY & 0xf) == 0) {
				if ((state & 0x400) != 0) {
					aimAt(cursorX, cursorY - 16);
				}
				updateCursorTarget();
			}
			needsRedraw = true;
		}
	}

	/**
	 * Finds what is under the cursor. Party members match when posY+16 equals cursorY, while map
	 * objects match on posY directly. Objects are only searched when no party member matches, and
	 * removed ones are skipped. Both loops run backwards, so among several matches the one with
	 * the lowest index is kept.
	 */
	private static void updateCursorTarget() {
		characterAtCursor = null;
		objectAtCursor = null;
		loopIndex = GameData.party.length - 1;
		while (loopIndex != -1) {
			if (GameData.party[loopIndex].posX == cursorX
					&& GameData.party[loopIndex].posY + 16 == cursorY) {
				characterAtCursor = GameData.party[loopIndex];
			}
			loopIndex--;
		}
		if (characterAtCursor == null) {
			loopIndex = mapObjects.length - 1;
			while (loopIndex != -1) {
				if (!mapObjects[loopIndex].removed && mapObjects[loopIndex].posX == cursorX
						&& mapObjects[loopIndex].posY == cursorY) {
					objectAtCursor = mapObjects[loopIndex];
				}
				loopIndex--;
			}
		}
	}
}
