/*
 * Runs the game's frame loop on its own thread. Each pass reads the key bits in inputFlags, acts
 * on the screen chosen by the bits of screenState (title menu, music prompt, loading overlay, map
 * play or the handleInput screen), then draws and flushes the 208x208 canvas and sleeps to hold about
 * 32 ms per frame. Almost all state is static and is shared with the loader thread started from
 * loaderTask and with other classes. Map scripts are byte rows that executeScript runs one row per
 * call, with scriptRow as the row cursor. drawResults paints the popup that script opcodes request
 * through flags and resultValue.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// Main game canvas: runs the game loop, draws the result popups and interprets map scripts.
public final class GameScreen extends GameCanvas implements Runnable {
	
	private final Graphics canvasGraphics;
	
	private final String label;
	
	protected static Equipment[] entities;

	private final int screenWidth, canvasHeight;
	
	/**
	 * screenState is tested as bit flags for the current screen: 1 title menu, 2 handleInput
	 * screen, 4 map play, 8 loading overlay, 0x40 music prompt.
	 */
	protected static short state = 2, screenState, currentMap = -1;
	
	/**
	 * scriptRow is the index of the next script row to run. The bits of flags mark pending
	 * popups: 0x80 dialog, 8 item result, 4 experience result, 2 Filar result. Bit 0x40 is masked
	 * out by the 0xbf tests in run.
	 */
	private static byte scriptRow, menuRows, menuLevel, loadSlot, saveLoadMode = 4, levelLoadMode = 2, animFrame, flags, collisionBit;
	
	protected static byte loadMode, loadProgress;
	
	private static byte[][] mapData;
	
	/**
	 * Index 0 holds the top-level menu choice and index 1 the choice inside the opened submenu.
	 */
	private static byte[] menuSelection = new byte[3], dataBytes, spriteData;
	
	protected static byte[] flagBits;
	
	private static Image backgroundImage, faceImage, backdropImage;
	
	protected static Font font = Font.getFont(64, 0, 8);
	
	protected static int fontHeight = font.getHeight();
	
	private static Vector cachedItems = new Vector();
	
	protected static Vector effects = new Vector();
	
	private static int nextUnitRow, sliceX, colSpan, rowSpan, errorCode, cellValue, overlayOffset, baseTile, overlayTile, bgOffsetX, bgOffsetY, frameIndex, sliceY, visibleRowStart, scrollOffset, targetX, targetY;
	
	/**
	 * Packed popup value: bit 0x800000 picks "You got" over "You lose", bits 16-22 hold a count
	 * and the low 15 bits an item index. With bit 0x8000 set and resultItems present, the list is
	 * drawn instead.
	 */
	protected static int resultValue;
	
	/**
	 * Each entry is packed like resultValue; with bit 0x800000 set, its low 15 bits are drawn as a
	 * Filar amount instead of an item.
	 */
	protected static int resultItems[];
	
	protected static boolean needsRedraw;
	
	private static boolean helpEnabled = true, titleShown = true, clockDirty, needsLoad;
	
	protected static Effect2 primaryEffect, activeSprite;
	
	protected static int cursorX;
	
	private long frameStart, frameDuration;
	
	/**
	 * Rises by one per loop pass; run uses it to step animFrame every fourth frame and passes
	 * frameTime >> 5 to drawClock.
	 */
	protected static long frameTime;
	
	private static GameData player;
	
	protected static Enemy[] actors;
	
	/**
	 * The loop in run continues only while running is true; threadStopped is set once the loop has
	 * ended.
	 */
	private static boolean threadStopped = true, running, helpDialogOpen;
	
	/**
	 * inputFlags holds pending key bits: 0x10 is handled as confirm on every screen, 0x20 as back
	 * in the title menu, and 0x8 / 0x4 choose No / Yes in the music prompt.
	 */
	private static int loopIndex, inputFlags;
	
	private static boolean hasPendingMove;
	
	/**
	 * One Runnable is shared, but a new Thread is started on it for each load.
	 */
	private static final Runnable loaderTask = new LoaderTask();
	
	/**
	 * Draws the framed, centred popup for whichever of flags bits 8, 4 or 2 is set. The box height
	 * grows with resultItems.length, or by one line when a level up is shown.
	 */
	private void drawResults() {
		canvasGraphics.setColor(0xffffff);
		int top;
		boolean levelUp = false;
		// For the experience popup, the stepSize of every enemy is ORed and then cleared, so only
		// the first draw of that popup can add the "Level up" line.
		if ((flags & 4) != 0) {
			for (loopIndex = GameData.enemies.length - 1; loopIndex != -1; --loopIndex) {
				levelUp |= GameData.enemies[loopIndex].stepSize;
				GameData.enemies[loopIndex].stepSize = false;
			}
		}
		if ((resultValue & 0x8000) != 0 && resultItems != null) {
			// Example with fontHeight 16 and two items: top = (208 - 48 - 8) >> 1 = 76 and height
			// = 16 * 4 + 9 = 73.
			top = (208 - fontHeight * (1 + resultItems.length) - 8) >> 1;
			canvasGraphics.setClip(44, top, 128, fontHeight * (2 + resultItems.length) + 9);
			fillTiledArea(canvasGraphics, 44, top, 128, fontHeight * (2 + resultItems.length) + 9, 1);
			drawFrame(canvasGraphics, 44, top, 128, fontHeight * (2 + resultItems.length) + 9);
		} else {			
			// Example with fontHeight 16: top = (208 - 48 - 8) >> 1 = 76, and height is 57, or 73
			// with the level-up line.
			top = (208 - fontHeight * 3 - 8) >> 1;
			canvasGraphics.setClip(44, top, 128, (fontHeight * 3) + 9 + (levelUp ? fontHeight : 0));
			fillTiledArea(canvasGraphics, 44, top, 128, (fontHeight * 3) + 9 + (levelUp ? fontHeight : 0), 1);
			drawFrame(canvasGraphics, 44, top, 128, (fontHeight * 3) + 9 + (levelUp ? fontHeight : 0));
		}
		canvasGraphics.setFont(font);
		if ((resultValue & 0x800000) != 0) {
			// Anchor 17 is HCENTER | TOP, so every line is centred on x = 104, the middle of the
			// 208-pixel width.
			canvasGraphics.drawString("You got", 104, top + 4, 17);
		} else {
			canvasGraphics.drawString("You lose", 104, top + 4, 17);
		}
		if ((flags & 8) != 0) {
			String formatted = null;
			if ((resultValue & 0x8000) != 0) {
				
				if (resultItems != null) {
					for (int i = 0; i < resultItems.length; ++i) {
						// Example: an entry of 0x8000FA draws "250 Filar", while 0x030005 draws
						// "3x " plus the name of Item.items[5].
						if ((resultItems[i] & 0x800000) != 0) {
							formatted = (resultItems[i] & 0x7fff) + " Filar";
							canvasGraphics.drawString(formatted, 104, top + 4 + fontHeight * (i + 1), 17);
						} else {
							formatted = ((resultItems[i] >> 16) & 0x7f) + "x " + getText(Item.items[resultItems[i] & 0x7fff].name);
							canvasGraphics.drawString(formatted, 104, top + 4 + fontHeight * (i + 1), 17);
						}
					}
				}
			} else {
				// Example: resultValue 0x02000C gives count 2 and item index 12.
				formatted = ((resultValue >> 16) & 0x7f) + "X " + getText(Item.items[resultValue & 0x7fff].name);
				canvasGraphics.drawString(formatted, 104, top + 4 + fontHeight, 17);
			}
		} else if ((flags & 4) != 0) {
			String formatted = (resultValue & 0x7fffff) + " Experience";
			canvasGraphics.drawString(formatted, 104, top + 4 + fontHeight, 17);
			canvasGraphics.setColor(238, 182, 48);
			if (levelUp) {
				canvasGraphics.drawString("Level up", 104, top + fontHeight * 3 + 4, 17);
			}
			canvasGraphics.setColor(0xffffff);
		} else if ((flags & 2) != 0) {
			// Only 22 bits are kept here, while the experience popup keeps 23.
			String formatted = (resultValue & 0x3fffff) + " Filar";
			canvasGraphics.drawString(formatted, 104, top + 4 + fontHeight, 17);
		}
	}
	
	/**
	 * Runs the row at script[scriptRow], then advances scriptRow. It wraps to 0 at the end and drops mapData
	 * if that was the running script. Cases that return early skip the advance, so the same row
	 * runs again on the next call.
	 */
	private void executeScript(byte[][] script) {
		if (script.length == 0) {
			scriptRow = 0;
			if (script == mapData) {
				mapData = null;
			}
			return;
		}
		// the first byte of a row is its opcode; jumps take their target row from the row's last byte
		switch (script[scriptRow][0]) {
			// Unconditional jump. Because scriptRow is incremented after the switch, a target byte of 4
			// makes row 5 the next one to run.
			case (byte) 0xF8:
				scriptRow = script[scriptRow][script[scriptRow].length - 1];
				break;
			// When bit 0x40 is set, the flag id comes from bytes 2-3 and bit 0 of byte 4 selects
			// the sense passed to isFlagSet. A false result jumps as opcode 0xF8 does.
			case (byte) 0xC8:
				if ((script[scriptRow][1] & 0x40) != 0) {
					if (!isFlagSet((script[scriptRow][2] & 0xff) << 8 | script[scriptRow][3] & 0xff, (script[scriptRow][4] & 1) == 0)) {
						scriptRow = script[scriptRow][script[scriptRow].length - 1];
					}
				} else if (((script[scriptRow][1] & 0x7f) == 0) && (script[scriptRow][3] & 0x40) != 0) {
					if ((GameData.units[(script[scriptRow][2] & 0xff)].hp <= (script[scriptRow][4] & 0xff))) {
					}
				}		
				break;
			// Bit 2 works over the half-open range of flags from bytes 2-3 up to bytes 4-5, for
			// example 0x0010..0x0013 touching 16, 17 and 18. Bit 8 sets, else bit 4 toggles, else
			// the flag is cleared.
			case (byte) 0x8C:
				if ((script[scriptRow][1] & 2) != 0) {
					int start = (script[scriptRow][2] & 0xff) << 8 | script[scriptRow][3] & 0xff;
					int end = (script[scriptRow][4] & 0xff) << 8 | script[scriptRow][5] & 0xff;
					while (start < end) {
						if ((script[scriptRow][1] & 8) != 0) {
							setFlag(start);
						} else {
							if ((script[scriptRow][1] & 4) != 0) {
								toggleFlag(start);
							} else {
								clearFlag(start);
							}
						}
						++start;
					}
				} else {
					if ((script[scriptRow][1] & 8) != 0) {
						setFlag((script[scriptRow][2] & 0xff) << 8 | script[scriptRow][3] & 0xff);
					} else {
						if ((script[scriptRow][1] & 4) != 0) {
							toggleFlag((script[scriptRow][2] & 0xff) << 8 | script[scriptRow][3] & 0xff);
						} else {
							clearFlag((script[scriptRow][2] & 0xff) << 8 | script[scriptRow][3] & 0xff);
						}
					}
				}
				// After any flag change, each actor's value is recomputed from the flag numbered
				// by its kind.
				for (int i = actors.length - 1; i != -1; --i) {
					actors[i].value = isFlagSet(actors[i].kind, true);
				}
				break;
			// Warp: byte 1 is the map, bytes 2-3 are tile coordinates scaled by 16. For example, 5
			// and 7 give posX 80 and posY 96, one row above the given tile.
			case 1:
				// While the player is locked, the row is retried each frame because scriptRow is not
				// advanced.
				if (player.locked) {
					return;
				}
				if (currentMap != script[scriptRow][1]) {
					saveGame(2);
				}
				player.posX = script[scriptRow][2] << 4;
				player.posY = (script[scriptRow][3] - 1) << 4;
				// Direction codes 1-4 map to face values 8, 4, 2 and 1; any other code keeps the
				// current facing.
				switch (script[scriptRow][4]) {
					case 1:
						player.face((byte) 8);
						break;
					case 2:
						player.face((byte) 4);
						break;
					case 3:
						player.face((byte) 2);
						break;
					case 4:
						player.face((byte) 1);
						break;
				}
				// A different map resets the script, starts the loader thread with the loading
				// overlay and returns without advancing. A same-map warp only calls
				// refreshVisible.
				if (currentMap != script[scriptRow][1]) {
					currentMap = (short) (script[scriptRow][1] & 0xff);
					loadProgress = 0;
					screenState = 8;
					titleShown = false;
					mapData = null;
					scriptRow = 0;
					loadMode = levelLoadMode;
					new Thread(loaderTask).start();
					needsRedraw = true;
					return;
				}
				refreshVisible();
				break;
			case 2:
				if ((script[scriptRow][1] & 1) != 0) {
					// no action for this flag
				} else if ((script[scriptRow][1] & 2) != 0) {
					if (player.locked) {
						return;
					}
					// Bit 0x10 of byte 1 adds 0x80 to the value taken from byte 2.
					player.setTarget(script[scriptRow][3] & 0xff, script[scriptRow][4] & 0xff, (byte) ((script[scriptRow][1] & 0x10) != 0 ? 0x80 | script[scriptRow][2] : script[scriptRow][2]));
				} else {
					// Otherwise the tile in bytes 3-4 is stored in pixels. While hasPendingMove is
					// true, run does not call updateState.
					hasPendingMove = true;
					targetX = (script[scriptRow][3] & 0xff) << 4;
					targetY = (script[scriptRow][4] & 0xff) << 4;
				}
				break;
			// Waits until run clears the dialog bit, then opens the dialog whose 16-bit text id is
			// in bytes 1-2.
			case 3:
				if ((flags & 0x80) != 0) {
					return;
				}
				showDialog(((script[scriptRow][1] & 0xff) << 8) | (script[scriptRow][2] & 0xff), 1);
				flags |= 0x80;
				needsRedraw = true;
				break;
			case 12:
				if ((script[scriptRow][2] & 0x80) != 0) {
					flags |= 8;
					// Example: bytes 0x83, 0x80, 0x05 give resultValue 0x830005, which shows "You
					// got" and "3X" with item 5. When bit 7 of byte 1 is clear, "You lose" is
					// shown instead.
					resultValue = ((script[scriptRow][1] & 0xff) << 16) | ((script[scriptRow][2] & 0x7f) << 8) | (script[scriptRow][3] & 0xff);
					needsRedraw = true;
				}
				if ((script[scriptRow][1] & 0x80) != 0) {
					// Byte 1 bit 0x80 calls GameData.select with the index; otherwise
					// GameData.equip receives the Item. In both cases the count is byte 1 & 0x7f.
					GameData.select((((script[scriptRow][2] & 0x7f) << 8) | script[scriptRow][3] & 0xff), script[scriptRow][1] & 0x7f);
				} else {
					GameData.equip(Item.items[(((script[scriptRow][2] & 0x7f) << 8)) | (script[scriptRow][3] & 0xff)], script[scriptRow][1] & 0x7f);
				}
				refreshItems();
				break;
			case 18: {
				// The amount is 23 bits wide: 7 from byte 1 and 8 each from bytes 2 and 3. It is
				// passed to setDelay on every enemy.
				final int amount = ((script[scriptRow][1] & 0x7f) << 16) | ((script[scriptRow][2] & 0xff) << 8) | (script[scriptRow][3] & 0xff);
				for (int i = 0; i < GameData.enemies.length; ++i) {
					GameData.enemies[i].setDelay(amount, false);
				}
				if ((script[scriptRow][1] & 0x80) != 0) {
					flags |= 4;
					resultValue = 0x800000 | amount;
					needsRedraw = true;
				}
				break;
			}
			case 20:
				if ((script[scriptRow][1] & 0x80) != 0) {
					GameData.lock(script[scriptRow][2] & 0xff);
				} else {
					GameData.unlock(script[scriptRow][2] & 0xff);
				}
				// After locking or unlocking, dataBytes is rebuilt as 0..n-1 over
				// GameData.enemies.
				dataBytes = new byte[GameData.enemies.length];
				for (int i = dataBytes.length - 1; i != -1; --i) {
					dataBytes[i] = (byte) i;
				}				
				break;
			case 21:
				// Control moves to another unit, which takes over the old position and facing.
				GameData.lock(script[scriptRow][1] & 0xff);
				final int x = player.posX;
				final int y = player.posY;
				final byte direction = (byte) (player.facing);
				player = GameData.units[script[scriptRow][1] & 0xff];
				player.posX = x;
				player.posY = y;
				player.face(direction);
				needsRedraw = true;
				break;
			case 22:
				if ((script[scriptRow][1] & 128) != 0) {
					// The unit index is the low nibble of byte 1 followed by the high nibble of
					// byte 2. Example: 0x81, 0x23, 0x45 calls unit 18 moveTo(0x345, 0), since
					// (byte) 0x81 >> 4 is -8 and -8 & 3 is 0.
					GameData.units[((script[scriptRow][1] & 0xf) << 4) | ((script[scriptRow][2] >> 4) & 0xf)].moveTo((((script[scriptRow][2] & 0xf) << 8) | (script[scriptRow][3] & 0xff)), (script[scriptRow][1] >> 4) & 3);
				} else {
					GameData.units[((script[scriptRow][1] & 0xf) << 4) | ((script[scriptRow][2] >> 4) & 0xf)].setSprite((((script[scriptRow][2] & 0xf) << 8) | (script[scriptRow][3] & 0xff)));
				}
				break;
			case 23:
				primaryEffect = Effect2.types[script[scriptRow][1] & 0xff];
				// With bit 1 set, bytes 3-4 name the anchor: 0 spawns nothing, 1 uses the player
				// at (+8, +24), and n >= 2 uses entities[n - 2] at +8 and +8 unless flipped.
				// Otherwise the bytes are a tile whose centre receives the effect.
				if ((script[scriptRow][2] & 1) != 0) {
					if ((((script[scriptRow][3] & 0xff) << 8) | (script[scriptRow][4] & 0xff)) != 0) {
						if ((((script[scriptRow][3] & 0xff) << 8) | (script[scriptRow][4] & 0xff)) == 1) {
							effects.addElement(primaryEffect.spawn(player.posX + 8, player.posY + 24));
						} else {
							effects.addElement(primaryEffect.spawn(entities[(((script[scriptRow][3] & 0xff) << 8) | (script[scriptRow][4] & 0xff)) - 2].x + 8, entities[(((script[scriptRow][3] & 0xff) << 8) | (script[scriptRow][4] & 0xff)) - 2].y + (entities[(((script[scriptRow][3] & 0xff) << 8) | (script[scriptRow][4] & 0xff)) - 2].flipped ? 0 : 8)));
						}
					}
				} else {
					effects.addElement(primaryEffect.spawn(((script[scriptRow][3] & 0xff) << 4) + 8, ((script[scriptRow][4] & 0xff) << 4) + 8));
				}
				break;
			case 25:
				if ((script[scriptRow][1] & 128) != 0) {
					// Bit number byte 1 & 0x7f is set or cleared in the unit's pathState before it
					// updates.
					GameData.units[(script[scriptRow][2] & 0xff)].pathState = Effect.set((script[scriptRow][1] & 0x7f), GameData.units[(script[scriptRow][2] & 0xff)].pathState);
				} else {
					GameData.units[(script[scriptRow][2] & 0xff)].pathState = Effect.clear((script[scriptRow][1] & 0x7f), GameData.units[(script[scriptRow][2] & 0xff)].pathState);
				}
				GameData.units[(script[scriptRow][2] & 0xff)].update();
				break;
			case 32:
				restart(false);
				break;
			default:
				break;
		}
		// The advance happens only after a completed row; early returns above leave scriptRow
		// unchanged.
		if (++scriptRow == script.length) {
			scriptRow = 0;
			if (script == mapData) {
				mapData = null;
			}
		}
	}
	
	/**
	 * Each pass first handles input, then draws for the current screen. The loop runs until running
	 * turns false or an exception escapes into the catch.
	 */
	public final void run() {
		try {
			while (running) {
				
				frameStart = System.currentTimeMillis();
				++frameTime;
				
				// input is only handled while no effect, sprite or movement is pending
				if ((state & 4) != 0 || !((((screenState & 4) != 0) && (inputFlags & 0x70) == 0) | inputFlags == 0)) {
					if ((screenState & 0x8) == 0 && effects.isEmpty() && activeSprite == null && !Enemy.moving) {
						// Music prompt: confirm applies No by setting volume 0 and saving options
						// before the menu closes.
						if ((screenState & 0x40) != 0) {
							if ((inputFlags & 0x10) != 0) {
								if (menuSelection[0] == 1) {
									menuSelection[0] = 0;
									setVolume(0);
									saveOptions();
								}
								closeMenu();
								inputFlags &= ~0x10;
							} else if (((inputFlags & 0x8) != 0)) {
								menuSelection[0] = 1;
								needsRedraw = true;
								inputFlags &= ~0x8;
							} else if (((inputFlags & 0x4) != 0)) {
								menuSelection[0] = 0;
								needsRedraw = true;
								inputFlags &= ~0x4;
							}
						} else {
							// While an error popup is up, any key dismisses it and discards all
							// pending input.
							if (errorCode != 0 && inputFlags != 0) {
								errorCode = 0;
								needsRedraw = true;
								inputFlags = 0;
							} else if ((screenState & 0x4) != 0) {
								// While a popup, a script or a pending move is active, only
								// confirm is processed. It keeps bit 0x80 only while advanceDialog
								// returns true.
								if (flags != 0 || mapData != null || hasPendingMove) {
									if ((flags & 128) != 0) {
										if ((inputFlags & 0x10) != 0) {
											flags = advanceDialog() ? (byte) (128 | flags & 0x7f) : (byte) (flags & 0x7f);											
											inputFlags &= ~0x10;
										}
									} else {
										if ((flags & 0xe) != 0) {
											if ((inputFlags & 0x10) != 0) {
												resultValue = 0;
												// Mask 0xf1 clears the result bits 2, 4 and 8 and
												// keeps the dialog bit.
												flags &= 0xf1;
												needsRedraw = true;
												inputFlags &= ~0x10;
											}
										}
									}
								} else if (!player.locked) {		
									updateState();
								}
							} else if ((screenState & 0x2) != 0) {
								
								handleInput();
							} else if ((screenState & 0x1) != 0) {
								if ((inputFlags & 0x10) != 0) {
									
									// Title menu level 0: choice 0 starts the loader with loadMode
									// levelLoadMode, choice 1 loads save slots, and 2 and 3 open
									// submenus through renderScreen.
									switch (menuLevel) {
										case 0:
											if (menuSelection[0] == 0) {
												releaseSaveData();
												loadProgress = 0;
												screenState = 8;
												titleShown = false;
												stopMusic();
												loadMode = levelLoadMode;
												// The image is dropped and a collection is requested
												// before the loader thread starts, so its memory can
												// be reclaimed during loading.
												if (backdropImage != null) {
													backdropImage = null;
													System.gc();
												}
												new Thread(loaderTask).start();
												GameData.select(10, 3);
												GameData.units[0].setDelay(500, false);
												frameTime = 0;
											} else if (menuSelection[0] == 1) {	
												loadSaveSlots(false);
											} else if (menuSelection[0] == 2) {
												menuSelection[1] = 0;
												menuLevel = 1;
												needsLoad = true;
												menuRows = 3;
												renderScreen((byte) 64);
											} else if (menuSelection[0] == 3) {
												menuSelection[1] = 0;
												menuLevel = 1;
												needsLoad = true;
												menuRows = 1;
												scrollOffset = 0;
												renderScreen((byte) -128);
											}
											break;
										case 1:
											if (menuSelection[0] == 1) {												
												// In the save-slot submenu, the chosen slot goes
												// into loadSlot, and loading uses loadMode
												// saveLoadMode.
												final byte save = menuSelection[1];
												loadProgress = 0;
												screenState = 8;
												stopMusic();
												loadMode = saveLoadMode;
												loadSlot = save;
												titleShown = false;
												if (backdropImage != null) {
													backdropImage = null;
													System.gc();
												}
												new Thread(loaderTask).start();
											} else if (menuSelection[0] == 2) {
												if (menuSelection[1] == 1) {	
													helpEnabled = !helpEnabled;
													needsRedraw = true;
												} else if (menuSelection[1] == 2) {
													saveOptions();
													showTitleMenu();
													needsRedraw = true;
												}
											} else if (menuSelection[0] == 3) {
												showTitleMenu();
											}
											break;
										default:
											break;
									}
									
									inputFlags &= ~0x10;
								} else if ((inputFlags & 0x20) != 0) {
									switch (menuLevel) {
										case 0:
											VD.quitApp();
										case 1:
											if (menuSelection[0] == 2) {
												saveOptions();
											}
											showTitleMenu();
											break;
										default:
											break;
									}
									inputFlags &= ~0x20;
								}
							}
						}
					}
				}

				// An error popup replaces all screen drawing and is repainted only when
				// needsRedraw is set.
				if (errorCode != 0) {
					if (needsRedraw) {
						drawPopupMessage(canvasGraphics);
						needsRedraw = false;
						flushGraphics(0, 0, 208, 208); 
					}					
				} else {
					switch (screenState) {
						case 2:
							handleMenuKeys();
							if (!helpDialogOpen && clockDirty) {
								drawClock(canvasGraphics, 4, 208 - fontHeight - 4, frameTime >> 5);
								flushGraphics(0, 0, 208, 208); 
							}
							if (helpDialogOpen) {
								drawMenuPanel(canvasGraphics);
								drawDialogBox(canvasGraphics);
								drawDialogText(canvasGraphics);
								flushGraphics(0, 0, 208, 208); 
							} else if (needsRedraw) {
								drawMenuPanel(canvasGraphics);
								needsRedraw = false;
								flushGraphics(0, 0, 208, 208);
							}
							break;
						case 0x1:
							adjustOption();
							if (needsRedraw) {
								needsRedraw = false;
								final Graphics g = canvasGraphics;
								g.setClip(0, 0, 208, 208);
								g.drawImage(backgroundImage, 0, 0, 20);
								switch (menuLevel) {
									case 0:
										drawTitleMenu(g);
										break;
									case 1:
										switch (menuSelection[0]) {
											case 1:
												drawSaveGames(g);
												break;
											case 2:
												drawOptionsMenu(g);
												break;
											case 3:
												drawCredits(g);
												break;
										}
										break;
									default:
										break;
								}
								flushGraphics(0, 0, 208, 208);
							}
							break;
						case 0x40:
							if (needsRedraw) {	
								needsRedraw = false;
								final Graphics g = canvasGraphics;
								g.setClip(0, 0, 208, 208);
								if (backdropImage == null) {
									loadBackdropImage();
								}
								g.setColor(0);
								g.fillRect(0, 0, 208, 208);
								g.drawImage(backdropImage, 104, 104, 3);
								g.setColor(0xffffff);
								g.setClip(54, 80, 100, 48);
								fillTiledArea(g, 54, 80, 100, 48, 1);
								drawFrame(g, 54, 80, 100, 48);
								g.drawString("Music?", 104, 104 - fontHeight, 17);
								g.drawString("Yes", 64, 104, 20);
								g.drawString("No", 144, 104, 24);
								g.setColor(0xeeb630);
								if (menuSelection[0] == 0) {									
									g.drawRect(62, 104, font.stringWidth("Yes") + 4, fontHeight);
								} else {
									g.drawRect(144 - font.stringWidth("No") - 2, 104, font.stringWidth("No") + 4, fontHeight);
								}
								flushGraphics(0, 0, 208, 208);
							}
							break;
						case 8:
							// Every fourth frame, animFrame steps through 0, 1 and 2 and forces a
							// redraw of the overlay.
							if ((frameTime & 3) == 0) {
								++animFrame;
								animFrame %= 3;
								needsRedraw = true;
							}
							if (needsRedraw) {
								needsRedraw = false;
								drawOverlay(canvasGraphics);
								flushGraphics(0, 0, 208, 208);
							}
							break;
						case 4: 
							// Game logic advances only when no effects, cached items, enemy
							// movement or GameData.busy remain; otherwise the map is just redrawn
							// every frame.
							if (effects.isEmpty() && cachedItems.isEmpty() && !Enemy.moving && !GameData.busy) {
								if ((flags & 0xbf) != 0) { 
									if ((flags & 0x80) != 0) {
										// While the dialog is open, visible entities keep
										// animating and the text is drawn every frame, whereas a
										// result popup is drawn once.
										for (loopIndex = entities.length - 1; loopIndex != -1; --loopIndex) {
											if (entities[loopIndex] != null && !entities[loopIndex].hidden) {
												entities[loopIndex].animate();
											}
										}
										if (needsRedraw) {
											needsRedraw = false;
											renderFrame();
										}
										drawDialogText(canvasGraphics);
										flushGraphics(0, 0, 208, 208);
									} else if ((flags & 0xe) != 0) {
										if (needsRedraw) {
											needsRedraw = false;
											drawResults();
											flushGraphics(0, 0, 208, 208);
										}
									}
									break;
								} else {						
									updateGame();
								}
								if (screenState != 8 && needsRedraw || helpDialogOpen) {
									// needsRedraw stays set when updateGame raised a popup, and
									// the flush is skipped so the bare map is not shown before the
									// popup is drawn over it.
									needsRedraw = (flags & 0xbf) != 0;
									renderFrame();
									if ((flags & 0xbf) == 0) {									
										flushGraphics(0, 0, 208, 208);
									}
								}
							} else {
								renderFrame();
								flushGraphics(0, 0, 208, 208);	
							}
							break;
					}
				}
				
				// Frame pacing: for example, 12 ms of work leads to a 20 ms sleep, while 32 ms or
				// more only yields.
				frameDuration = System.currentTimeMillis() - frameStart;
				if (frameDuration < 32) {
					synchronized (this) {
						Thread.sleep(32 - frameDuration);
					}
				} else {
					Thread.yield();
				}
			}
		} catch (Exception ex) {
			
		}
		// Reached both when the loop ends and after an exception, so the thread is always marked
		// as stopped.
		running = false;
		threadStopped = true;
	}	
}
