/*
 * Renders a scrolling map of 16-pixel tiles with entities, units and actors, and advances the game
 * one tick at a time. updateGame runs map entities, scripts, unit and cursor movement, and a phase
 * machine keyed on the bits of state; each branch returns early, so only one phase acts per tick.
 * renderFrame updates effects, centers the view with centerView, then draws the background, three
 * entity layers, units and actors in row order. drawTile repaints map tiles over freshly drawn
 * sprites, and isBlocked answers movement queries. All of this shares the static map arrays, so
 * cellGrid, mapTiles, spriteData, entities, actors, dataBytes and player must be set before either
 * method runs.
 */
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

	private final String label;
	private final int canvasHeight;
	// script run state, 0 once the script has finished
	private static byte scriptRow = 0;

	// map scripts
	private static byte[][] mapData = null;
	private static byte[][] nextMapData = null;

	protected static Vector effects = new Vector();
	// Displays a 2d effect
	protected static Effect2 activeSprite = null;

	private static Vector cachedItems = new Vector();

	protected static short screenState = 0;
	protected static byte[] flagBits;
	// global graphics
	private final Graphics canvasGraphics;

	private static int tileCol = 0;

	private static int tileRow = 0;
	private static int nextUnitRow = 0;

	// low byte: base tile, high byte: 1-based overlay tile
	private static short[][] mapTiles = null;
	// three layers per cell, each a 1-based index into entities, 0 meaning empty
	protected static int[][] cellGrid = null;

	protected static Equipment[] entities;

	/**
	 * Scratch copy of the cellGrid cell being drawn: bits 16-23 are drawn in the first pass, the
	 * low byte together with units and actors, and bits 8-15 in the last pass.
	 */
	private static int cellValue;

	// tile sheet
	protected static Image tiles;

	// index of the first overlay tile in spriteData
	private static int overlayOffset;
	/**
	 * Reused as the decoded base tile index by drawTile and isBlocked, so either call overwrites
	 * it.
	 */
	private static int baseTile;
	/**
	 * Reused as the decoded overlay tile index, after it has been shifted into spriteData range.
	 */
	private static int overlayTile;
	// scroll, x, y
	protected static int scrollX = 0;
	protected static int scrollY = 0;
	private static Image backgroundImage = null;

	// run support var
	private static int bgOffsetX;
	/**
	 * Background offsets wrapped to the background image size, always zero or negative because
	 * scrollX and scrollY are.
	 */
	private static int bgOffsetY;
	/**
	 * visibleColEnd and visibleRowEnd are the exclusive column and row ends of the visible cell
	 * range; visibleColStart and visibleRowStart are its starts.
	 */
	private static int visibleColEnd;
	private static int visibleRowEnd;
	private static int visibleColStart;
	private static int visibleRowStart;

	private static int sliceX;
	private static int sliceY;

	private static int tileOffsetX;
	private static int tileOffsetY;
	private static int colSpan;
	private static int rowSpan;
	private static int sliceSrcX;
	private static int sliceSrcY;

	private static int colIndex;
	private static int sliceRow;

	private static int mapWidth;

	private static int mapHeight;

	// tile attributes: bit 0 set means the tile is drawn and passable
	private static byte[] spriteData;
	/**
	 * Result of the side-passability checks in isBlocked; 0 means the side is closed.
	 */
	private static byte collisionBit;

	/**
	 * Bit 0x80 makes renderFrame draw the dialog box after the HUD.
	 */
	private static byte flags = 0;

	private static GameData player = null;

	// global state have update unit
	protected static boolean needsRedraw = false;

	private long frameDuration;
	// static global frame
	protected static long frameTime = 0;
	private static int loopIndex = 0;
	private static int randomValue = 0;

	// the frame loop runs while this is set
	private static boolean running = false;

	/**
	 * While true, updateGame returns before any player input or enemy turn is handled.
	 */
	private static boolean helpDialogOpen = false;

	// pressed direction keys: 1 up, 2 down, 4 left, 8 right
	private static int inputFlags = 0;

	private Enemy nextActor = null;
	private int nextUnitIndex = 0;

	private GameData nextUnit = null;

	private int nextActorRow = 0;
	private int nextActorIndex = 0;
	private int index = 0;

	// scroll var
	private static int camX = 0;
	private static int camY = 0;

	/**
	 * While true, updateGame moves cursorX/cursorY toward targetX/targetY one moveCursor call per
	 * tick, and renderFrame skips drawMapOverlay.
	 */
	private static boolean hasPendingMove = false;

	private static Equipment currentMapObject = null;

	// class random
	protected static Random random = new Random(System.currentTimeMillis());

	private static boolean storeWritable = true;

	// frames between two menu inputs
	private static short dragThreshold = 5;

	private static Image backdropImage = null;

	// frame of the last handled menu input
	private static long lastInputTime = 0;
	/**
	 * Random steps still to take by activeUnit in state 16; a step is consumed even when all four
	 * tries fail.
	 */
	private static int bonusCount = 0;
	/**
	 * In the enemy phase with state 2, true while the cursor is still panning to targetX/targetY;
	 * false lets enemy.planTurn run.
	 */
	private static boolean hideCursor = false;
	/**
	 * Selects the player-input branch of updateGame; when false the enemy-turn branch runs
	 * instead.
	 */
	private static boolean canAct = true;
	private static FrameEntry activeSkill = null;
	private static Item[] itemList = null;
	private static short prevCursor = 0;
	/**
	 * Selected row in the item or skill list, -1 when nothing can be selected.
	 */
	private static short listRow = 0;

	/**
	 * Remaining amount to heal in state 32, reduced by stepSize per tick.
	 */
	protected static short actionTimer = 0;

	/**
	 * Indexes into GameData.units; renderFrame draws them in this order and assumes it runs by
	 * ascending row.
	 */
	private static byte[] dataBytes = null;

	// position
	protected static int cursorX = 0;
	protected static int cursorY = 0;
	// position to move to
	private static int targetX = 0;
	private static int targetY = 0;

	/**
	 * renderFrame assumes actors are ordered by ascending row, as it draws them while walking
	 * rows.
	 */
	protected static Enemy[] actors = null;
	private static Enemy enemy = null;

	/**
	 * Bit set selecting the current phase; 2 is free cursor movement, 16384 waits for units to
	 * stop moving.
	 */
	protected static short state = 2;
	private static GameData activeUnit = null;

	protected static int stepSize = 1;

	private static byte[][] pendingScript = null;

	/**
	 * In state 1024, null means the cursor moves freely instead of cycling through candidates.
	 */
	private static byte[] attackTarget = null;

	// redraws the map tiles under the given pixel rectangle
	private final void drawTile(final int x , final int y , final int w , final int h) {
		// Steps can be read from sliceX/sliceY, which end up holding the pixel position of the
		// last slice drawn.
		this.sliceX = x;
		this.sliceY = y;

		// Split the pixel position into a tile and an offset inside it, e.g. x = 37 gives tile
		// column 2 at offset 5.
		this.tileOffsetX = x & 0x000f;
		this.tileOffsetY = y & 0x000f;
		int startTileX = x >> 4;
		int startTileY = y >> 4;

		// Width is always one 16-pixel strip, so one column when aligned and two otherwise; w is
		// not used.
		this.colSpan = 1 + (15 + this.tileOffsetX >> 4);
		// Rows needed to cover h pixels, e.g. h = 32 with offset 0 gives 2 rows and with offset 4
		// gives 3.
		this.rowSpan = 1 + (h - 1 + this.tileOffsetY >> 4);

		for(colIndex = 0;colIndex < this.colSpan;colIndex++) {
			int sliceW;
			// The first column starts tileOffsetX pixels into its tile; a trailing partial column
			// takes the leftover tileOffsetX pixels from the tile's left edge.
			if(colIndex == 0) {
				sliceW = 16 - this.tileOffsetX;
				this.sliceSrcX = this.tileOffsetX;
			}else if(colIndex == this.colSpan - 1 && this.tileOffsetX != 0) {
				sliceW = this.tileOffsetX;
				this.sliceSrcX = 0;
				this.sliceX = startTileX + colIndex << 4;
			}else {
				sliceW = 16;
				this.sliceSrcX = 0;
				this.sliceX = startTileX + colIndex << 4;
			}

			for(sliceRow = 0;sliceRow < this.rowSpan;sliceRow++) {
				// Tall sprites on row 0 reach above the map, so negative rows are skipped.
				if(startTileY + sliceRow < 0) {
					continue;
				}

				int sliceH;
				if(sliceRow == 0) {
					sliceH = 16 - this.tileOffsetY;
					this.sliceSrcY = this.tileOffsetY;
					this.sliceY = (startTileY << 4) + this.tileOffsetY;
				}else if(sliceRow == this.rowSpan - 1 && this.tileOffsetY != 0) {
					sliceH = this.tileOffsetY;
					this.sliceSrcY = 0;
					this.sliceY = startTileY + sliceRow << 4;
				}else {
					sliceH = 16;
					this.sliceSrcY = 0;
					this.sliceY = startTileY + sliceRow << 4;
				}

				// The low byte is the base tile and the high byte the 1-based overlay tile.
				baseTile = mapTiles[startTileX + colIndex][startTileY + sliceRow] & 0xff;
				overlayTile = mapTiles[startTileX + colIndex][startTileY + sliceRow] >> 8 & 0xff;

				// Only tiles whose attribute bit 0 is set are repainted over sprites; the sheet is
				// 8 tiles wide, so tile 13 is cut from (80, 16).
				if((spriteData[baseTile] & 1) != 0) {
					drawRegion(this.canvasGraphics, tiles, ((baseTile & 7) << 4) + this.sliceSrcX , ((baseTile >> 3) << 4) + this.sliceSrcY , sliceW , sliceH, this.sliceX, this.sliceY ,20);
				}

				// Overlay n maps to sheet and attribute index n + overlayOffset - 1, e.g. overlay 3
				// with overlayOffset 40 is tile 42.
				if(overlayTile > 0 && (spriteData[overlayTile + overlayOffset - 1] & 1) != 0) {
					overlayTile += overlayOffset - 1;
					drawRegion(this.canvasGraphics, tiles, ((overlayTile & 7) << 4) + this.sliceSrcX , ((overlayTile >> 3) << 4) + this.sliceSrcY , sliceW , sliceH , this.sliceX, this.sliceY, 20);
				}
			}
		}
	}

	// draws a region of the image at (x, y), honouring the center/right/bottom anchor bits
	protected static void drawRegion(final Graphics graphics , final Image image, int srcX, int srcY, final int width, final int height, int x, int y, final int anchor) {
		// Saves the clip so it can be restored after the temporary clip below.
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();

		// Anchor bits follow the Graphics constants: 2 VCENTER, 1 HCENTER, 8 RIGHT, 32 BOTTOM; the
		// default is top-left.
		if ((anchor & 2) != 0) {
			y -= height >> 1;
		}
		if ((anchor & 1) != 0) {
			x -= width >> 1;
		}
		if ((anchor & 8) != 0) {
			x -= width;
		}
		if ((anchor & 32) != 0) {
			y -= height;
		}

		// clipRect intersects with the current clip, so the region drawn is limited to both; the
		// whole image is shifted by the source offset so only the region shows.
		graphics.clipRect(x, y, width, height);
		graphics.drawImage(image, x - srcX, y - srcY, 20);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Draws one frame into the 208x208 viewport; layer order decides what covers what, so
	 * reordering the passes changes the picture.
	 */
	private final void renderFrame() {
		// update effects
		if (activeSprite != null) {
			// Only one effect source is updated per frame: activeSprite first, else the effects list,
			// else cachedItems.
			if (!activeSprite.update()) {
				activeSprite = null;
			}
		}else if(!effects.isEmpty()) {
			for(index = effects.size() - 1;index != -1;index--) {
				// On odd frameTime nothing is updated or removed, so listed effects advance every
				// other frame; walking backwards keeps removals from skipping elements.
				if((frameTime & 1L) != 0L || ((Effect2)effects.elementAt(index)).updateTimed()) {
					continue;
				}
				effects.removeElementAt(index);
			}
		}else if(!cachedItems.isEmpty()) {
			for(index = cachedItems.size() - 1;index != -1;index--) {
				if((frameTime & 1L) != 0L || ((Effect2)cachedItems.elementAt(index)).update()) {
					continue;
				}
				cachedItems.removeElementAt(index);
			}
		}
		// draw background
		this.canvasGraphics.setClip(0, 0, 208, 208);
		// center the view
		if ((state & 80) == 0 && (mapData == null || !player.moving)) {
			// cursorY holds a unit's posY + 16, so 16 is taken off; states 16 and 64, or an
			// ongoing move under a map script, follow the player unit's own position.
			centerView(cursorX, cursorY - 16);
		} else {
			centerView(player.posX, player.posY);
		}
		// wrap the background offset
		bgOffsetX = scrollX % 224;
		bgOffsetY = scrollY % 256;
		// tile the background
		this.canvasGraphics.drawImage(backgroundImage, bgOffsetX, bgOffsetY, 20);
		this.canvasGraphics.drawImage(backgroundImage, bgOffsetX + 224, bgOffsetY, 20);
		this.canvasGraphics.drawImage(backgroundImage, bgOffsetX, bgOffsetY + 256, 20);
		this.canvasGraphics.drawImage(backgroundImage, bgOffsetX + 224, bgOffsetY + 256, 20);

		// set global translate = {x,y}
		camX = scrollX; camY = scrollY;
		// From here on drawing uses map pixel coordinates.
		canvasGraphics.translate(camX, camY);

		// visible cell range
		visibleColStart = (-camX - 16) >> 4;
		// Rows start at the top visible row; columns start one tile left of the view, e.g. camX =
		// -100 gives (84 >> 4) = 5 while the view starts in column 6.
		visibleRowStart = (-camY) >> 4;
		visibleColStart = visibleColStart < 0 ? 0 : visibleColStart;
		visibleRowStart = visibleRowStart < 0 ? 0 : visibleRowStart;

		// 13 tiles fill the view, plus 2 spare, clamped to the map size.
		visibleColEnd = visibleColStart + 13 + 2;
		visibleRowEnd = visibleRowStart + 13 + 2;
		visibleColEnd = visibleColEnd < mapWidth ? visibleColEnd : mapWidth;
		visibleRowEnd = visibleRowEnd < mapHeight ? visibleRowEnd : mapHeight;

		// bottom entity layer
		for (tileRow = visibleRowStart; tileRow < visibleRowEnd; tileRow++) {
			for (tileCol = visibleColStart; tileCol < visibleColEnd; tileCol++) {
				cellValue = cellGrid[tileCol][tileRow];

				// Bottom-layer entities are drawn first, then map tiles with bit 0 are repainted
				// over their 16x16 or 16x32 area.
				if ((cellValue & 16711680) != 0) {
					Equipment entity = entities[((cellValue >> 16) & 255) - 1];
					entity.draw(this.canvasGraphics);
					if (entity.tall) {
						drawTile(entity.posX, entity.posY - 16, 16, 32);
					} else {
						drawTile(entity.posX, entity.posY, 16, 16);
					}
				}
			}
		}

		// The overlay sits above the bottom layer and below units and actors.
		if(mapData == null && !hasPendingMove)
			drawMapOverlay(this.canvasGraphics);

		// first actor and unit in a visible row
		nextActorIndex = 0;
		// Skip actors above the view; if none is visible, nextActorRow keeps a row above the view and
		// never matches.
		for (; nextActorIndex < actors.length; nextActorIndex++) {
			nextActor = actors[nextActorIndex];

			nextActorRow = nextActor.posY >> 4;

			if (nextActorRow >= visibleRowStart)
				break;

		}

		// Units are drawn on the row below their posY row, matching cursorY = posY + 16.
		nextUnitIndex = 0;
		for (; nextUnitIndex < dataBytes.length; nextUnitIndex++) {
			nextUnit = GameData.units[dataBytes[nextUnitIndex]];

			nextUnitRow = (nextUnit.posY >> 4) + 1;

			if (nextUnitRow >= visibleRowStart)
				break;
		}

		// draw units, actors and the middle entity layer row by row
		for (tileRow = visibleRowStart; tileRow < visibleRowEnd; tileRow++) {
			for (tileCol = visibleColStart; tileCol < visibleColEnd; tileCol++) {
				cellValue = cellGrid[tileCol][tileRow];

				// At most one unit and one actor are drawn per cell visit; several on the same row
				// come out on successive cells of that row, before that cell's middle entity.
				if (tileRow == nextUnitRow) {
					this.canvasGraphics.setClip(nextUnit.posX, nextUnit.posY, 16, 32);
					nextUnit.draw(this.canvasGraphics);
					drawTile( nextUnit.posX, nextUnit.posY, 16, 32);
					nextUnitIndex++;

					if (nextUnitIndex < dataBytes.length) {
						nextUnit = GameData.units[dataBytes[nextUnitIndex]];
						nextUnitRow = (nextUnit.posY >> 4) + 1;
					} else {
						nextUnitRow = -1;
					}
				}

				if (tileRow == nextActorRow) {
					nextActor.draw(this.canvasGraphics);
					drawTile(nextActor.posX, nextActor.posY - 16, 16, 32);
					nextActorIndex++;

					if (nextActorIndex < actors.length) {
						nextActor = actors[nextActorIndex & 255];
						nextActorRow = nextActor.posY >> 4;
					} else {
						nextActorRow = -1;
					}
				}

				// Middle-layer entities are drawn after units and actors of the same cell, so they
				// cover them.
				if ((cellValue & 255) != 0) {
					Equipment entity = entities[(cellValue & 255) - 1];

					entity.draw(this.canvasGraphics);

					if (entity.tall) {
						drawTile(entity.posX, entity.posY - 16,16, 32);
					} else {
						drawTile(entity.posX, entity.posY, 16, 16);
					}
				}
			}
		}

		// top entity layer
		for (tileRow = visibleRowStart; tileRow < visibleRowEnd; tileRow++) {
			for (tileCol = visibleColStart; tileCol < visibleColEnd; tileCol++) {
				cellValue = cellGrid[tileCol][tileRow];

				// The top layer gets no tile repaint, so it stays above everything on the map.
				if ((cellValue & '\uff00') != 0) {
					Equipment entity = entities[(cellValue >> 8 & 255) - 1];

					entity.draw(this.canvasGraphics);
				}
			}
		}

		// draw enemy markers
		if (Enemy.redrawMarkers) {
			// Markers are drawn in only one frame per request, as the flag is cleared here.
			Enemy.redrawMarkers = false;
			tileRow = 0;

			for (; tileRow < actors.length; tileRow++) {
				actors[tileRow].drawMarker(this.canvasGraphics);
			}
		}

		// draw unit status
		if (GameData.showStatus) {
			tileRow = 0;

			for (; tileRow < dataBytes.length; tileRow++) {
				GameData.units[dataBytes[tileRow]].drawStatus(this.canvasGraphics);
			}
		}

		// Effects are clipped to the viewport expressed in translated coordinates.
		if (activeSprite != null) {
			canvasGraphics.setClip(-camX, -camY, 208, 208);
			activeSprite.draw(canvasGraphics);
		}else if(!effects.isEmpty()){
			canvasGraphics.setClip(-camX , -camY , 208 , 208);
			for(index = effects.size() - 1;index != -1;index--) {
				((Effect2)effects.elementAt(index)).draw(this.canvasGraphics);
			}
		}else if(!cachedItems.isEmpty()){
			canvasGraphics.setClip(-camX , -camY , 208 , 208);
			for(index = cachedItems.size() - 1;index != -1;index--) {
				((Effect2)cachedItems.elementAt(index)).draw(this.canvasGraphics);
			}
		}
		// .translate in zero point
		this.canvasGraphics.translate(-camX, -camY);

		// Translation was undone above, so the HUD is drawn in screen coordinates.
		this.canvasGraphics.setClip(0, 0, 208, 208);

		drawHud(this.canvasGraphics);
		if ((flags & 0x80) != 0) {
			drawDialogBox(this.canvasGraphics);
		}
	}

	// scroll so that the given point is centered, clamped to the map
	private static void centerView(final int x, final int y) {
		// Example: a 30-tile-wide map is 480 px, x = 200 gives 104 - 208 = -104; from x + 8 >= 376
		// it stays at 208 - 480 = -272.
		if (208 >= mapWidth << 4) {
			scrollX = 0;
		} else if (x + 8 <= 104) {
			scrollX = 0;
		} else if (x + 8 >= (mapWidth << 4) - 104) {
			scrollX = 208 - (mapWidth << 4);
		} else {
			scrollX = 104 - x - 8;
		}

		if (208 >= mapHeight << 4) {
			scrollY = 0;
		} else if (y + 16 <= 104) {
			scrollY = 0;
		} else if (y + 16 >= (mapHeight << 4) - 104) {
			scrollY = 208 - (mapHeight << 4);
		} else {
			scrollY = 104 - y - 16;
		}
	}

	// whether a step from cell (x, y) to cell (toX, toY) in direction bit type is blocked
	protected static boolean isBlocked(final int x, final int y, final int toX, final int toY, final int type, final boolean hasUnit, final boolean ignoreRange) {
		// Moves are one cell, so only the exact width and height need checking.
		if (toX == mapWidth || toY == mapHeight) {
			return true;
		}

		if (toX < 0 || toY < 0) {
			return true;
		}

		// A middle-layer entity blocks the cell.
		if ((cellGrid[toX][toY] & 255) != 0) {
			return true;
		}

		int index = 0;

		// Any active actor in the target cell blocks it.
		index = actors.length - 1;
		for (; index != -1; index--) {
			if ((actors[index].posX >> 4) == toX && (actors[index].posY >> 4) == toY && !actors[index].inactive) {
				return true;
			}
		}

		if (hasUnit && !ignoreRange) {
			// out of the player's move range
			if (player.moveRange < Math.abs((x - toX) + (player.startX >> 4) - (player.posX >> 4))
					+ Math.abs((y - toY) + (player.startY >> 4) - (player.posY >> 4))) {
				// Manhattan distance from the start cell; with x,y the player's current cell,
				// moveRange 3 and start (5,5), (7,6) is allowed and (8,6) is blocked.
				return true;
			}
		} else if (!hasUnit) {
			// occupied by a unit
			index = GameData.units.length - 1;
			// A unit stored with posY on row toY - 1 stands on row toY, so that cell is taken.
			for (; index != -1; index--) {
				if (toX == GameData.units[index].posX >> 4 && (toY - 1) == GameData.units[index].posY >> 4) {
					return true;
				}
			}
		}

		// can the target cell be entered from this side
		if ((cellGrid[toX][toY] & 16711680) == 0) {
			baseTile = mapTiles[toX][toY] & 255;
			overlayTile = (mapTiles[toX][toY] >> 8 & 255) - 1 + overlayOffset;

			if ((spriteData[baseTile] & 1) == 1) {
				collisionBit = 1;
			} else {
				collisionBit = (byte) (spriteData[baseTile] >> type & 1);
			}

			if (collisionBit == 1 && overlayTile >= overlayOffset && (spriteData[overlayTile] & 1) != 1) {
				collisionBit = (byte) (spriteData[overlayTile] >> type & 1);
			}
		} else {
			collisionBit = 1;
		}

		if (collisionBit == 0) {
			return true;
		}

		// can the source cell be left towards the target
		int oppositeSide = type ^ 2;

		// type ^ 2 checks the opposite side of the source cell, pairing bits 0 with 2 and 1 with
		// 3.
		if ((cellGrid[x][y] & 16711680) == 0) {
			baseTile = mapTiles[x][y] & 255;
			overlayTile = (mapTiles[x][y] >> 8 & 255) - 1 + overlayOffset;

			if ((spriteData[baseTile] & 1) == 1) {
				collisionBit = 1;
			} else {
				collisionBit = (byte) (spriteData[baseTile] >> oppositeSide & 1); 
			}

			if (collisionBit == 1 && overlayTile >= overlayOffset && (spriteData[overlayTile] & 1) != 1) {
				collisionBit = (byte) (spriteData[overlayTile] >> oppositeSide & 1);
			}
		} else {
			collisionBit = 1;
		}

		// True means blocked, the same as the earlier returns.
		return collisionBit == 0;
	}

	// update game class
	private final void updateGame() {
		// update map entities
		loopIndex = entities.length - 1;
		for (; loopIndex != -1; loopIndex--) {
			if ((currentMapObject = entities[loopIndex]) == null) {
				continue;
			}

			if (!currentMapObject.stopped) {
				currentMapObject.update();
			}
		}

		// run the pending script
		if (pendingScript != null) {
			// The pending script runs every tick and is dropped once scriptRow reads 0 after the call.
			executeScript(pendingScript);

			if (scriptRow == 0) {
				pendingScript = null;
			}
			return;
		}

		// state is reset to 2 and set back to 16384 while any unit still moves; once all have
		// stopped, stepTurn runs.
		if ((state & 16384) != 0) {
			state = 2;

			for (int index = GameData.units.length - 1; index != -1; index--) {
				activeUnit = GameData.units[index];

				if (!activeUnit.moving) {
					continue;
				}

				state = 16384;
				activeUnit.stepMotion();
			}

			sortUnitsByPosition();

			if ((state & 2) != 0) {
				stepTurn();
			}

			needsRedraw = true;
			return;
		}

		// The x axis is aligned first, then y; direction bits are 8 right, 4 left, 2 down, 1 up.
		if (hasPendingMove) {
			if ((cursorX & 15) == 0 && cursorX == targetX) {
				if ((cursorY & 15) == 0 && cursorY == targetY) {
					hasPendingMove = false;
				} else {
					moveCursor(cursorY < targetY ? 2 : 1);
				}
			} else {
				moveCursor(cursorX < targetX ? 8 : 4);
			}

			return;
		}

		if (player.moving) {

			// When the player unit stops, the cursor is synced to it, with cursorY one tile below
			// posY.
			player.stepMotion();

			if (!player.moving) {
				cursorX = player.posX;
				cursorY = player.posY + 16;
			}

			sortUnitsByPosition();

			return;
		}

		// play script
		if (mapData != null) {
			executeScript(mapData);
			return;
		}

		if (Enemy.redrawMarkers || GameData.showStatus) {
			needsRedraw = true;
		}

		// State 512 waits until markers and status are no longer shown before stepping the turn.
		if ((state & 512) != 0) {
			if (!Enemy.redrawMarkers && !GameData.showStatus) {
				stepTurn();
				return;
			}
		} else {
			if (helpDialogOpen) {
				return;
			}

			if (canAct) {
				if ((state & 64) != 0) {
					// the player unit walks tile by tile
					GameData unit = player;
					// A new step starts only on a tile boundary, checking left, right, up, down in
					// that order; mid-tile, stepToTile carries on.
					if ((unit.posX & 15) == 0 && (unit.posY & 15) == 0) {
						if ((inputFlags & 4) != 0) {
							if (!unit.moveLeft()) {
								return;
							}

							sortUnitsByPosition();
						} else if ((inputFlags & 8) != 0) {
							if (!unit.moveRight()) {
								return;
							}

							sortUnitsByPosition();
						} else if ((inputFlags & 1) != 0) {
							if (!unit.moveUp()) {
								return;
							}

							sortUnitsByPosition();
						} else if ((inputFlags & 2) != 0 ) {
							if (!unit.moveDown()) {
								return;
							}

							sortUnitsByPosition();
						} else {
							return;
						}
					} else {
						unit.stepToTile();
						return;
					}
				} else {
					// State 2 moves the cursor freely with the pressed direction bits.
					if ((state & 2) != 0) {
						moveCursor(inputFlags);
						return;
					} else if ((state & 32) != 0) {
						if ((effects.isEmpty() && !Enemy.redrawMarkers)) {
							// Heals stepSize per tick while hp is below the low byte of statBits,
							// e.g. actionTimer 10 with stepSize 2 takes 5 ticks, then the turn
							// ends.
							if (actionTimer > 0 && player.hp < (player.statBits & 255)) {
								actionTimer -= stepSize;

								player.addHp(stepSize, false);
							} else {
								player.healing = false;

								actionTimer = 0;

								scriptRow = 0;
								pendingScript = null;

								if (!endTurn()) {
									finishUnitTurn(false);
								}
							}
						}

						needsRedraw = true;
					} else if ((state & 16) != 0) {
						if (((activeUnit.posX & 15) == 0 && (activeUnit.posY & 15) == 0)) {
							// wander in random directions for the remaining steps
							if (bonusCount > 0) {
								for (int i = 0; i < 4; i++) {
									randomValue = random.nextInt();

									// Gives 0 to 3 for any value, Integer.MIN_VALUE included,
									// since its remainder by 4 is 0.
									switch (randomValue < 0 ? -randomValue % 4 : randomValue % 4) {
									case 0:// up
										if (activeUnit.moveUp()) {
											bonusCount--;
											sortUnitsByPosition();
											return;
										}

										break;
									case 1:// right
										if (activeUnit.moveRight()) {
											bonusCount--;
											sortUnitsByPosition();
											return;
										}

										break;
									case 2:// down
										if (activeUnit.moveDown()) {
											bonusCount--;
											sortUnitsByPosition();
											return;
										}

										break;
									case 3:// left
										if (activeUnit.moveLeft()) {
											bonusCount--;
											sortUnitsByPosition();
											return;
										}

										break;
									}
								}

								// No direction worked in four tries, but a step is spent anyway so
								// the loop cannot stall.
								bonusCount--;

								return;
							}

							cursorX = activeUnit.posX;
							cursorY = activeUnit.posY + 16;
							selectTargetAtPlayer();

							finishUnitTurn(false);

							needsRedraw = true;
						} else {
							activeUnit.stepToTile();
						}
					} else if ((state & 1024) != 0) {
						// In state 1024, candidates cycle only after dragThreshold frames have
						// passed since the last input.
						if (attackTarget == null) {
							moveCursor(inputFlags);

							return;
						}

						if (Math.abs(frameTime - lastInputTime) > dragThreshold ) {
							// Mask 10 is right or down and steps one way; mask 5 is up or left and
							// steps the other.
							if ((inputFlags & 10) != 0) {
								cycleCandidate(false, activeSkill.type != 1);
								lastInputTime = frameTime;

								needsRedraw = true;

								return;
								
							} else if ((inputFlags & 5) != 0) {

								cycleCandidate(true, activeSkill.type != 1);

								lastInputTime = frameTime;

								needsRedraw = true;
							}
						}
					} else if ((state & 384) != 0 && Math.abs(frameTime - lastInputTime) > dragThreshold) {
						// key up
						if ((inputFlags & 1) != 0) {
							// Up in state 384: bit 256 set means the skill list, clear means the
							// item list.
							listRow--;

							// item list
							if ((state & 256) == 0) {

								// check if no item
								if (itemList.length == 0) {
									listRow = -1;
									return;
								}

								// Unselectable entries are skipped upward; only type 9, or an
								// unspent type 5, can be chosen, and running off the top restores
								// the old position.
								if (listRow < 0) {
									listRow = 0;
									prevCursor = 0;
								} else {
									prevCursor = (short) (listRow + 1);
								}

								// skip entries that cannot be chosen
								while ((itemList[listRow].getType() != 5 || itemList[listRow].isSpent())
										&& itemList[listRow].getType() != 9) {
									listRow--;

									if (listRow < 0) {
										listRow = prevCursor;
										break;
									}
								}

								clampCursor(itemList.length);

							} else if (activeUnit.skills != null) {
								clampCursor(activeUnit.skills.length);
							} else {
								listRow = -1;
							}

							lastInputTime = frameTime;
							needsRedraw = true;
							// key down
						} else if ((inputFlags & 2) != 0) {
							listRow++;

							// item list
							if ((state & 256) == 0) {

								// prevCursor keeps the old position so the downward skip can fall
								// back to it past the end.
								prevCursor = (short) (listRow - 1);

								// skip entries that cannot be chosen
								while (listRow < itemList.length && (itemList[listRow].getType() != 5 || itemList[listRow].isSpent())
										&& itemList[listRow].getType() != 9) {
									listRow++;

									if (listRow > itemList.length - 1) {
										listRow = prevCursor;
										break;
									}
								}

								clampCursor(itemList.length);

							} else if (activeUnit.skills != null) {
								clampCursor(activeUnit.skills.length);
							} else {
								listRow = -1;
							}

							lastInputTime = frameTime;
							needsRedraw = true;
							// key right
						} else if ((inputFlags & 8) != 0) {
							// Left and right change the chosen level or entry of the selected
							// skill only in the skill list.
							if ((state & 256) != 0 && listRow != -1) {
								player.selectSkillNext(listRow);
								lastInputTime = frameTime;
								needsRedraw = true;
							}

							// key left
						} else if ((inputFlags & 4) != 0) {
							if ((state & 256) != 0 && listRow != -1) {
								player.selectSkillPrevious(listRow);
								lastInputTime = frameTime;
								needsRedraw = true;
							}
						}

						// show the chosen skill
						if ((state & 256) != 0 && listRow >= 0 && player.skills != null) {
							// Skill word bits 8-15 select the FrameEntry and bits 4-7 the level,
							// e.g. 0x0325 is entry 3 at level 2.
							activeSkill = FrameEntry.entries[(player.skills[listRow] >> 8) & 255];

							activeSkill.setLevel((player.skills[listRow] >> 4) & 15);
							return;
						}
					} else if ((state & 2056) != 0 && Math.abs(frameTime - lastInputTime) > 3) {
						// State 2048 or 8 cycles candidates with a fixed 3-frame throttle; the
						// second argument tells which of the two bits is set.
						if ((inputFlags & 10) != 0) {
							cycleCandidate(false, (state & 8) != 0);
							lastInputTime = frameTime;

							needsRedraw = true;

							return;
						} else if ((inputFlags & 5) != 0) {
							cycleCandidate(true, (state & 8) != 0);

							lastInputTime = frameTime;

							needsRedraw = true;
						}
					}
				}
			} else {
				// enemy turn
				if ((state & 2) != 0) {

					// In the enemy phase, nothing proceeds while markers or status are shown.
					if (Enemy.redrawMarkers || GameData.showStatus) {
						needsRedraw = true;
						return;
					}

					// When hideCursor is false the enemy plans at once and the phase moves to
					// 4096; otherwise the cursor pans one step toward the target per tick.
					if (!hideCursor) {
						enemy.planTurn();
						state = 4096;
						return;
					}

					if ((cursorX & 15) == 0 && cursorX == targetX) {
						if ((cursorY & 15) != 0 || cursorY != targetY) {
							moveCursor(cursorY < targetY ? 2 : 1);
						}
					} else {
						moveCursor(cursorX < targetX ? 8 : 4);
					}

					hideCursor = (cursorX != targetX || cursorY != targetY);

				} else if ((state & 4096) != 0) {
					// The enemy acts each tick until updateTurn returns false, then state 8 wraps
					// up.
					if (!enemy.updateTurn()) {
						state = 8;
					}
					return;

				} else if ((state & 8) != 0) {
					// The first tick finishes the enemy's turn; later ticks end the battle, pick
					// the next unit, or step the turn when none is left.
					if (!enemy.turnDone) {
						enemy.finishTurn();
						enemy.turnDone = true;
					} else {
						if (GameData.isBattleOver()) {
							state = 8192;
						} else {
							if (!GameData.showStatus) {
								if (!selectNextEnemy()) {
									stepTurn();
								}
							}
						}
					}
				} else {
					return;
				}

				needsRedraw = true;

			}
		}
	}
}
