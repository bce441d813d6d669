/*
 * Runs the turn-based battle screen. All state lives in static fields that every method shares.
 * updateState is the per-frame input dispatcher: it reads the bit set in inputFlags and the
 * current state bit, acts on one input, and clears that input bit so a single press is handled
 * only once. The command menu (state 4) branches into target picking, skill and item lists, moving
 * a unit, or area-effect confirmation, and each branch returns to the menu when cancelled. Turn
 * order is driven by selectNextPartyUnit for own units and selectNextEnemy for actors. Random drop
 * rows are collected in pendingScript by queueDropRows.
 */
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private final int canvasHeight;
    /**
     * Scratch buffer. queueDropRows uses it briefly to hold the old pendingScript while that array
     * grows. Using a map object refills it with one four-byte row per colour id.
     */
    private static byte[][] mapData = null;
    protected static Vector effects = new Vector();
    protected static Effect2 primaryEffect = null;
    protected static Effect2 activeSprite = null;
    /**
     * Set to 8 (level too low), 3 (points short) or 9 (no target in range) when a skill or item is
     * refused; needsRedraw is raised alongside it.
     */
    private static int errorCode = 0;
    protected static short screenState = 0;
    /**
     * Indexed [x >> 4][y >> 4]. The low byte of a cell is a 1-based index into entities, and 0
     * means the tile holds nothing.
     */
    protected static int[][] cellGrid = null;
    protected static Equipment[] entities;
    private static int visibleColEnd;
    private static int tileOffsetX;
    private static int tileOffsetY;
    private static int colSpan;
    private static int rowSpan;
    private static int sliceSrcX;
    private static int sliceSrcY;
    private static int colIndex;
    private static byte collisionBit;
    private static int mapWidth;
    private static int mapHeight;
    private static GameData player;
    protected static boolean needsRedraw = false;
    private static boolean running = false;
    private static boolean helpDialogOpen = false;
    private static int dialogIndex = 0;
    /**
     * 0x10 confirms and 0x20 backs out in every state. Each handler clears the bit it consumed.
     */
    private static int inputFlags = 0;
    private static Equipment adjacentObject = null;
    private static Image faceImage = null;
    protected static Random random = new Random(System.currentTimeMillis());
    private static boolean battleHelp = true;
    /**
     * Only element 0 is used. Its values 0 to 6 select a case in the command switch of
     * updateState.
     */
    private static byte[] menuSelection = new byte[3];
    private static int actorIndex = 0;
    private static int bonusCount = 0;
    private static boolean hideCursor = false;
    private static boolean canAct = true;
    private static Item selectedItem = null;
    private static FrameEntry activeSkill = null;
    private static Item[] itemList = null;
    /**
     * Skill-list and item-list cursor positions are stored here when leaving those lists, so they
     * reopen on the same row.
     */
    private static short savedCursor = 0;
    private static short prevCursor = 0;
    /**
     * First visible list row, maintained by clampCursor.
     */
    private static int itemScroll = 0;
    private static short listRow = 0;
    /**
     * Map cursor in pixels. It is placed at a unit's x and y + 16 for own units, but at plain x
     * and y for actors.
     */
    protected static int cursorX = 0;
    protected static int cursorY = 0;
    private static int targetX = 0;
    private static int targetY = 0;
    protected static Enemy[] actors = null;
    private static Enemy enemy = null;
    // bit set of the current screen state
    protected static short state = 2;
    /**
     * Area grid centred on the cursor tile. applySkillToArea maps it onto the map by subtracting
     * half its size from the cursor tile.
     */
    private static boolean[][] moveMask = null;
    private static GameData activeUnit = null;
    /**
     * Growing list of four-byte drop rows. applySkillToArea resets it to null.
     */
    private static byte[][] pendingScript = null;
    private static boolean attacking = false;
    /**
     * Indices into actors for the current candidates; candidateIndex picks the one acted on.
     */
    private static byte[] attackTarget = null;
    private static byte candidateIndex = 0;

	// directions: 1 right, 2 down, 4 left, 8 up
	private static void steerPlayer(int x, int y) {
		// The facing is left unchanged when the target is the current position. Otherwise the
		// larger axis difference wins and ties go vertical, e.g. dx = 32 and dy = -16 face right
		// (1).
		if ((x - player.x != 0 || y - player.y != 0)) {
			if (Math.abs(x - player.x) > Math.abs(y - player.y))
				player.face(x > player.x ? (byte) 1 : (byte) 4);
			else
				player.face(y > player.y ? (byte) 2 : (byte) 8);
		}
		// While an area skill is being placed, the mask depends on the facing, so it is rebuilt.
		if ((state & 0x400) != 0)
			buildMoveMask();
	}

	/**
	 * Picks the first actor that is neither dead nor done. actorIndex is static, so afterwards it
	 * holds that actor's index. hideCursor and needsRedraw become true only when the cursor must
	 * travel to a new position. Returns false when no actor is left.
	 */
	private static boolean selectNextEnemy() {
		for (actorIndex = 0; actorIndex < actors.length; actorIndex++) {
			if (!actors[actorIndex].dead && !actors[actorIndex].acted) {
				state = 2;
				enemy = actors[actorIndex];
				hideCursor = (needsRedraw = (cursorX != (targetX = enemy.x) | cursorY != (targetY = enemy.y)));
				return true;
			}
		}
		return false;
	}

	/**
	 * Needs a non-null attackTarget with a valid candidateIndex. The cursor jumps to the chosen
	 * actor. If slot 4 holds an item (a 1-based index into Item.all), the projectile is spawned
	 * only when the item's low nibble exceeds 1, and it flies from the player to the target.
	 */
	private static void executeUnitAction() {
		cursorX = actors[attackTarget[candidateIndex]].x;
		cursorY = actors[attackTarget[candidateIndex]].y;
		actors[attackTarget[candidateIndex]].setMoveRange((int) player.moveRange);
		if (player.slots[4][0] > 0) {
			player.actionType = 3;
			final Item item = Item.all[player.slots[4][0] - 1];
			if (item.spriteId >= 0 && (item.attrBits & 0x0F) > 1)
				(activeSprite = Effect2.secondaries[item.spriteId].spawnAt(cursorX + 8, cursorY)).moveTo(player.x + 8, player.y + 16, cursorX + 8, cursorY);
			if (item.effectId >= 0)
				effects.addElement(Effect2.primaries[item.effectId].spawnAt(cursorX + 8, cursorY));
		}
	}

	private static void clampCursor(int count) {
		if ((listRow >= count))
			listRow = (short) (count - 1);
		if (listRow < 0)
			listRow = 0;
		if (listRow <= 0) {
			itemScroll = listRow;
			return;
		}
		if (itemScroll >= listRow && listRow > 0) {
			itemScroll = (listRow - 1);
			return;
		}
		if ((listRow - itemScroll > 2))
			itemScroll = listRow - 2;
	}

	// looks for a usable map object next to the unit, first in its facing direction, then from up around
	private static void findAdjacentTarget(GameData unit) {
		adjacentObject = null;
		byte facing = unit.facing;
		// Two passes over a fall-through switch. The first starts at the current facing and runs
		// on through the later cases in the order up, down, right, left. The second starts at up
		// and so covers all four. A hit also turns the unit toward it.
		for (int attempt = 2; attempt != 0; --attempt) {
			switch (facing) {
			case 8:
				// The unit occupies row (y + 16) >> 4, so row y >> 4 is the tile above it and (y +
				// 32) >> 4 is the tile below.
				if (unit.y >= 0 && (cellGrid[unit.x >> 4][unit.y >> 4] & 0xFF) != 0
						&& entities[(cellGrid[unit.x >> 4][unit.y >> 4] & 0xFF) - 1].active
						&& isFlagSet(entities[(cellGrid[unit.x >> 4][unit.y >> 4] & 0xFF) - 1].flagId, false)) {
					adjacentObject = entities[(cellGrid[unit.x >> 4][unit.y >> 4] & 0xFF) - 1];
					unit.face((byte) 8);
					return;
				}
			case 2:
				if (unit.y + 32 >> 4 < mapHeight && (cellGrid[unit.x >> 4][unit.y + 32 >> 4] & 0xFF) != 0
						&& entities[(cellGrid[unit.x >> 4][unit.y + 32 >> 4] & 0xFF) - 1].active
						&& isFlagSet(entities[(cellGrid[unit.x >> 4][unit.y + 32 >> 4] & 0xFF) - 1].flagId, false)) {
					adjacentObject = entities[(cellGrid[unit.x >> 4][unit.y + 32 >> 4] & 0xFF) - 1];
					unit.face((byte) 2);
					return;
				}
			case 1:
				if (unit.x + 16 >> 4 < mapWidth && (cellGrid[unit.x + 16 >> 4][unit.y + 16 >> 4] & 0xFF) != 0
						&& entities[(cellGrid[unit.x + 16 >> 4][unit.y + 16 >> 4] & 0xFF) - 1].active
						&& isFlagSet(entities[(cellGrid[unit.x + 16 >> 4][unit.y + 16 >> 4] & 0xFF) - 1].flagId, false)) {
					adjacentObject = entities[(cellGrid[unit.x + 16 >> 4][unit.y + 16 >> 4] & 0xFF) - 1];
					unit.face((byte) 1);
					return;
				}
			case 4:
				if (unit.x - 16 >> 4 >= 0 && (cellGrid[unit.x - 16 >> 4][unit.y + 16 >> 4] & 0xFF) != 0
						&& entities[(cellGrid[unit.x - 16 >> 4][unit.y + 16 >> 4] & 0xFF) - 1].active
						&& isFlagSet(entities[(cellGrid[unit.x - 16 >> 4][unit.y + 16 >> 4] & 0xFF) - 1].flagId, false)) {
					adjacentObject = entities[(cellGrid[unit.x - 16 >> 4][unit.y + 16 >> 4] & 0xFF) - 1];
					unit.face((byte) 4);
					return;
				}
				break;
			default:
				break;
			}
			facing = 8;
		}
	}

	/**
	 * Appends one row per dropChances entry, walking the entries from last to first. Example: with
	 * 2 existing rows and 3 chances the array grows to 5 rows, and rows 2, 3 and 4 come from
	 * entries 2, 1 and 0.
	 */
	protected static void queueDropRows(Enemy enemy) {
		int index = 0;
		if (enemy.dropChances != null) {
			if (pendingScript == null) {
				pendingScript = new byte[enemy.dropChances.length][4];
				index = 0;
			} else {
				index = pendingScript.length;
				mapData = pendingScript;
				pendingScript = new byte[index + enemy.dropChances.length][4];
				System.arraycopy(mapData, 0, pendingScript, 0, mapData.length);
				mapData = null;
			}
			for (int k = enemy.dropChances.length - 1; k != -1; k--, index++) {
				// The low byte is compared with nextInt(100), which returns 0 to 99. So 100 or
				// more always succeeds, and 0 still succeeds one time in a hundred. A successful
				// row stores the high byte in column 3, while a failed row gets only the marker
				// 60.
				if ((enemy.dropChances[k] & 0xFF) >= random.nextInt(100)) {
					pendingScript[index][0] = 12;
					pendingScript[index][1] = -127;
					pendingScript[index][2] = -128;
					pendingScript[index][3] = (byte) (enemy.dropChances[k] >> 8);
				} else
					pendingScript[index][0] = 60;
			}
		}
	}

	private static void updateState() {
		// State 0x200 blocks all input handling.
		if ((state & 0x200) != 0)
			return;
		// While helpDialogOpen, each confirm advances the dialogue. Once advanceDialog returns false,
		// the battle help is turned off if dialogue 6 was the one shown.
		if (helpDialogOpen) {
			if ((inputFlags & 0x10) != 0) {
				if (!(helpDialogOpen = advanceDialog())) {
					if (dialogIndex == 6)
						battleHelp = false;
				}
				inputFlags &= ~0x10;
			}
			return;
		}
		// State 0x2000 waits for confirm and then restarts.
		if ((state & 0x2000) != 0) {
			if ((inputFlags & 0x10) != 0) {
				restart(true);
				inputFlags &= ~0x10;
			}
			return;
		}
		// Input is taken only when the cursor lies on a 16-pixel boundary on at least one axis.
		if (canAct && ((cursorX & 0xF) == 0 || (cursorY & 0xF) == 0)) {
			// Command menu. The direction bits choose an entry, and the choices offered depend on
			// whether the active unit still has its turn.
			if ((state & 4) != 0) {
				if ((inputFlags & 0x01) != 0) {
					if (activeUnit != null && !activeUnit.finished) {
						attacking = true;
						menuSelection[0] = 0;
					} else
						menuSelection[0] = 6;
					inputFlags &= ~0x01;
				} else if ((inputFlags & 0x02) != 0) {
					// With no active unit the selection is kept. Otherwise it becomes 2 (use
					// object) when findAdjacentTarget found one, or 5 when it did not.
					menuSelection[0] = activeUnit == null ? menuSelection[0] : adjacentObject != null ? (byte) 2 : (byte) 5;
					inputFlags &= ~0x02;
				} else if ((inputFlags & 0x08) != 0) {
					menuSelection[0] = activeUnit != null && !activeUnit.finished ? (byte) 1 : (byte) 4;
					inputFlags &= ~0x08;
				} else if ((inputFlags & 0x04) != 0) {
					menuSelection[0] = activeUnit != null && !activeUnit.finished ? (byte) 3 : (byte) 5;
					inputFlags &= ~0x04;
				} else if ((inputFlags & 0x10) != 0) {
					inputFlags &= ~0x10;
					switch (menuSelection[0]) {
					case 0:
						// With exactly one candidate the attack happens at once. Several
						// candidates lead to target picking in state 8, and none ends the unit's
						// turn.
						if (attackTarget != null && activeUnit != null) {
							cycleCandidate(false, true);
							if (attackTarget.length == 1) {
								executeUnitAction();
								if (!enemy.acted)
									finishUnitTurn(false);
								needsRedraw = true;
								break;
							}
							state = 8;
							break;
						}
						finishUnitTurn(true);
						break;
					case 1:
						listRow = savedCursor;
						// A skill code keeps the frame index in bits 8 to 15 and the load argument
						// in bits 4 to 7.
						if (activeUnit.skillCodes != null && activeUnit.skillCodes.length > 0) {
							clampCursor(activeUnit.skillCodes.length);
							activeSkill = FrameEntry.frames[(player.skillCodes[listRow] >> 8) & 0xFF];
							activeSkill.load((player.skillCodes[listRow] >> 4) & 0x0F);
						} else
							activeSkill = null;
						state = 256;
						break;
					case 2:
						// Sets the object's flag and resets it, then queues one row per colour id
						// before ending the turn.
						if (activeUnit != null && adjacentObject != null) {
							setFlag(adjacentObject.flagId);
							adjacentObject.reset();
							mapData = new byte[adjacentObject.colorIds.length][4];
							for (int i = 0; i < mapData.length; i++) {
								mapData[i][0] = 12;
								mapData[i][1] = -127;
								mapData[i][2] = -128;
								mapData[i][3] = adjacentObject.colorIds[i];
							}
						}
						finishUnitTurn(true);
						break;
					case 3:
						state = 128;
						listRow = prevCursor;
						clampCursor(itemList.length);
						break;
					case 4:
						// Every unit with no moves left is marked finished before the next unit is
						// chosen.
						for (int i = GameData.units.length - 1; i != -1; i--) {
							if (!GameData.units[i].hasMoves())
								GameData.units[i].finished = true;
						}
						selectNextPartyUnit();
						break;
					case 5:
						resetMenu();
						menuSelection[0] = 0;
						screenState = 2;
						needsRedraw = true;
						break;
					case 6:
						selectNextPartyUnit();
						break;
					default:
						break;
					}
				} else if ((inputFlags & 0x20) != 0) {
					if (activeUnit != null && !activeUnit.finished)
						state = 64;
					else
						state = 2;
					needsRedraw = true;
					inputFlags &= ~0x20;
				}
				// Recomputed on every pass, so it always matches the current entry.
				attacking = (menuSelection[0] == 0);
				needsRedraw = true;
				return;
			}
			// Target picking: confirm strikes the current candidate, and cancel returns to the
			// menu at the player's position.
			if ((state & 8) != 0) {
				if ((inputFlags & 0x10) != 0) {
					executeUnitAction();
					if (!enemy.acted)
						finishUnitTurn(false);
					inputFlags &= ~0x10;
					needsRedraw = true;
					return;
				}
				if ((inputFlags & 0x20) != 0) {
					findAdjacentTarget(activeUnit = player);
					cursorX = activeUnit.x;
					cursorY = activeUnit.y + 16;
					needsRedraw = true;
					state = 4;
					inputFlags &= ~0x20;
					return;
				}
			} else {
				if ((state & 0x40) != 0) {
					// Moving unit: input waits until the unit is aligned to a whole tile on both
					// axes.
					if ((activeUnit.x & 0xF) == 0 && (activeUnit.y & 0xF) == 0) {
						if ((inputFlags & 0x10) != 0) {
							inputFlags &= ~0x10;
							// A unit cannot stop on an occupied tile.
							if (isTileOccupied(activeUnit.x, activeUnit.y, activeUnit))
								return;
							findAdjacentTarget(activeUnit);
							menuSelection[0] = adjacentObject != null ? (byte) 2 : (byte) 0;
							attacking = (menuSelection[0] == 0);
							cursorX = activeUnit.x;
							cursorY = activeUnit.y + 16;
							// The search radius is the equipped item's low nibble times 16 pixels,
							// e.g. 3 gives 48. With nothing equipped the radius is 16, one tile.
							if (player.slots[4][0] > 0)
								collectCandidates((Item.all[player.slots[4][0] - 1].attrBits & 0x0F) << 4, activeUnit.x, activeUnit.y + 16, true, true, null);
							else
								collectCandidates(16, activeUnit.x, activeUnit.y + 16, true, true, null);
							state = 4;
						} else if ((inputFlags & 0x40) != 0) {
							player.idle();
							inputFlags &= ~0x40;
						} else if ((inputFlags & 0x20) != 0) {
							inputFlags &= ~0x20;
							if (isTileOccupied(player.x, player.y, player))
								return;
							state = 2;
							cursorX = player.x;
							cursorY = player.y + 16;
						}
						needsRedraw = true;
						return;
					}
					return;
				}
				// Skill list. Cancel stores the row and rebuilds the attack candidates before
				// returning to the menu.
				if ((state & 0x100) != 0) {
					if ((inputFlags & 0x20) != 0) {
						inputFlags &= ~0x20;
						savedCursor = listRow;
						if (player.slots[4][0] > 0)
							collectCandidates((Item.all[player.slots[4][0] - 1].attrBits & 0x0F) << 4, player.x, player.y + 16, true, true, null);
						else
							collectCandidates(16, player.x, player.y + 16, true, true, null);
						state = 4;
						needsRedraw = true;
						return;
					}
					if ((inputFlags & 0x10) != 0) {
						inputFlags &= ~0x10;
						if (listRow == -1)
							return;
						activeUnit = player;
						cursorX = player.x;
						cursorY = player.y + 16;
						activeSkill = FrameEntry.frames[(player.skillCodes[listRow] >> 8) & 0xFF];
						activeSkill.load((player.skillCodes[listRow] >> 4) & 0x0F);
						// Checks run in order: level first, then the low 16 bits of points against
						// the cost, then targets for kinds 1 and 2.
						if (!activeSkill.meetsLevel(player.level)) {
							errorCode = 8;
							needsRedraw = true;
							return;
						}
						if ((player.points & 0xFFFF) - activeSkill.costOf() < 0) {
							errorCode = 3;
							needsRedraw = true;
							return;
						}
						switch (activeSkill.kind) {
						case 1:
						case 2:
							sortEnemiesByPosition();
							collectCandidates(activeSkill.rangeOf() << 4, player.x, player.y + 16, activeSkill.kind != 1, true, null);
							if (attackTarget != null) {
								cycleCandidate(false, activeSkill.kind != 1);
								break;
							}
							errorCode = 9;
							needsRedraw = true;
							return;
						// Other kinds need no candidate list.
						default:
							attackTarget = null;
							break;
						}
						savedCursor = listRow;
						buildMoveMask();
						state = 1024;
						needsRedraw = true;
						return;
					}
				} else if ((state & 0x80) != 0) {
					if ((inputFlags & 0x20) != 0) {
						inputFlags &= ~0x20;
						prevCursor = listRow;
						if (player.slots[4][0] > 0)
							collectCandidates((Item.all[player.slots[4][0] - 1].attrBits & 0x0F) << 4, player.x, player.y + 16, true, true, null);
						else
							collectCandidates(16, player.x, player.y + 16, true, true, null);
						findAdjacentTarget(player);
						selectedItem = null;
						state = 4;
						needsRedraw = true;
						return;
					}
					if ((inputFlags & 0x10) != 0) {
						inputFlags &= ~0x10;
						if (listRow > -1 && listRow < itemList.length) {
							// Type 5 items target a unit within one tile and go to state 2048.
							// Type 9 items act like a skill through frameId and frameArg. Other
							// types do nothing here.
							if (itemList[listRow].type() == 5) {
								collectCandidates(16, cursorX, cursorY, false, !itemList[listRow].isUsable(), itemList[listRow]);
								if (attackTarget == null) {
									errorCode = 9;
									needsRedraw = true;
									return;
								}
								cycleCandidate(false, false);
								state = 2048;
								return;
							}
							if (itemList[listRow].type() == 9) {
								selectedItem = itemList[listRow];
								cursorX = player.x;
								cursorY = player.y + 16;
								activeSkill = FrameEntry.frames[selectedItem.frameId & 0xFF];
								activeSkill.load(selectedItem.frameArg);
								switch (activeSkill.kind) {
								case 1:
								case 2:
									sortEnemiesByPosition();
									collectCandidates(activeSkill.rangeOf() << 4, player.x, player.y + 16, activeSkill.kind != 1, true, null);
									if (attackTarget != null) {
										cycleCandidate(false, activeSkill.kind != 1);
										break;
									}
									errorCode = 9;
									needsRedraw = true;
									return;
								default:
									attackTarget = null;
									break;
								}
								buildMoveMask();
								state = 1024;
								needsRedraw = true;
								return;
							}
						}
					}
				} else if ((state & 2) != 0) {
					if ((inputFlags & 0x10) != 0) {
						inputFlags &= ~0x10;
						if (activeUnit != null && !activeUnit.finished) {
							menuSelection[0] = 0;
							selectUnit(activeUnit);
							if (activeUnit.hasMoves()) {
								state = 16;
								bonusCount = activeUnit.bonus;
							} else
								state = 64;
							needsRedraw = true;
							return;
						}
						attacking = false;
						menuSelection[0] = 6;
						needsRedraw = true;
						state = 4;
						return;
					}
				} else if ((state & 0x400) != 0) {
					if ((inputFlags & 0x10) != 0) {
						inputFlags &= ~0x10;
						// Only the low 16 bits are reduced and the high bits are kept, e.g.
						// 0x00050064 with cost 30 becomes 0x00050046. The cost was checked against
						// these bits when the skill was chosen.
						if (selectedItem == null)
							player.points = player.points & ~0xFFFF | (player.points & 0xFFFF) - activeSkill.costOf();
						else {
							GameData.useItem(selectedItem, 1);
							refreshItems();
							selectedItem = null;
						}
						// A value of -1 means no effect. Otherwise bits 4 and up index the effect
						// table.
						if (activeSkill.data().effectBits > -1) {
							primaryEffect = Effect2.primaries[(activeSkill.data().effectBits >> 4) & 0xff].spawnAt(cursorX + 8, cursorY);
							if ((activeSkill.flags & 1) != 0)
								primaryEffect.facing = player.facing;
							effects.addElement(primaryEffect);
						}
						if (activeSkill.data().spriteBits > -1) {
							(activeSprite = Effect2.secondaries[(activeSkill.data().spriteBits >> 4) & 0xff].spawnAt(cursorX + 8, cursorY))
									.moveTo(player.x + 8, player.y + 16, cursorX + 8, cursorY);
						}
						// Mode 0 affects own units, and any other mode affects actors.
						applySkillToArea(activeSkill.mode == 0);
						selectTargetAtPlayer();
						// The turn ends unless state has gained bit 0x20.
						if ((state & 0x20) == 0)
							finishUnitTurn(false);
						needsRedraw = true;
						return;
					}
					if ((inputFlags & 0x40) != 0) {
						inputFlags &= ~0x40;
						// Only kind 0 skills react to 0x40: the unit idles and the area is
						// recomputed.
						if (activeSkill.kind == 0) {
							activeUnit.idle();
							buildMoveMask();
							needsRedraw = true;
							return;
						}
					} else if ((inputFlags & 0x20) != 0) {
						inputFlags &= ~0x20;
						// Cancelling returns to whichever list opened the effect, with its cursor
						// restored and clamped.
						cursorX = (activeUnit = player).x;
						cursorY = activeUnit.y + 16;
						if (selectedItem != null) {
							selectedItem = null;
							state = 128;
						} else {
							listRow = savedCursor;
							clampCursor(player.skillCodes.length);
							state = 256;
						}
						prepareTargets();
						needsRedraw = true;
						return;
					}
				} else if ((state & 0x800) != 0) {
					if ((inputFlags & 0x10) != 0) {
						inputFlags &= ~0x10;
						// Consumes one item before applying it, so the list is rebuilt at once.
						if (itemList[listRow].type() == 5) {
							Item item;
							GameData.useItem(item = itemList[listRow], 1);
							refreshItems();
							if (item.skillIds != null) {
								for (int i = (item.skillIds.length - 1); i != -1; i--) {
									if (((item.skillIds[i] >> 8) & 0xFF) == 0)
										activeUnit.addSkill(0);
									else
										activeUnit.addSkill((item.skillIds[i] >> 8) & 0xFF);
								}
							}
							if (item.equipIds != null) {
								for (int i = (item.equipIds.length - 1); i != -1; i--) {
									// A high byte of 0 clears the slot and gives the unit its turn
									// back. Any other value is merged into equipMask.
									if (((item.equipIds[i] >> 8) & 0xFF) == 0) {
										activeUnit.clearSlot();
										activeUnit.finished = false;
									} else
										activeUnit.equipMask = BitOps.mergeBits((item.equipIds[i] >> 8) & 0xFF, activeUnit.equipMask);
								}
							}
							if (!activeUnit.statsFixed) {
								activeUnit.applyEffect(item.hpGain, 100, true);
								activeUnit.applyEffect(item.mpGain, 0, true);
							}
							activeUnit.refreshStats();
							if (item.effectId >= 0)
								effects.addElement(Effect2.primaries[item.effectId].spawnAt(cursorX + 8, cursorY));
							finishUnitTurn(false);
							needsRedraw = true;
							return;
						}
					} else if ((inputFlags & 0x20) != 0) {
						cursorX = (activeUnit = player).x;
						cursorY = activeUnit.y + 16;
						state = 128;
						prepareTargets();
						needsRedraw = true;
						inputFlags &= ~0x20;
					}
				}
			}
			return;
		}
	}

	/**
	 * Copies GameData.items into an array indexed by listRow. It must run after any change to the
	 * items, or listRow may point at a stale entry.
	 */
	private static void refreshItems() {
		itemList = null;
		itemList = new Item[GameData.items.size()];
		GameData.items.copyInto(itemList);
	}

	private static void applySkillToArea(boolean ownUnits) {
		pendingScript = null;
		// Example: a 5-wide mask with cursorX = 160 (tile 10) gives startX = 8, so tiles 8 to 12
		// are covered.
		final int startX = (cursorX >> 4) - ((moveMask.length - 1) >> 1);
		final int startY = (cursorY >> 4) - ((moveMask[0].length - 1) >> 1);
		for (int i = ownUnits ? (GameData.units.length - 1) : actors.length - 1; i != -1; i--) {
			final int tx = ownUnits ? GameData.units[i].x >> 4 : actors[i].x >> 4;
			// Own units are matched on their row at y + 16, and actors on the row at y.
			final int ty = ownUnits ? GameData.units[i].y + 16 >> 4 : actors[i].y >> 4;
			if (tx - startX >= 0 && ty - startY >= 0 && tx - startX < moveMask.length && ty - startY < moveMask[0].length) {
				if (moveMask[tx - startX][ty - startY]) {
					if (ownUnits) {
						if (!GameData.units[i].statsFixed)
							GameData.units[i].applyFrame(activeSkill, GameData.units[i].x == cursorX && GameData.units[i].y + 16 == cursorY, null, true, false);
					} else {
						// Actors that have already acted are skipped.
						if (!actors[i].acted)
							actors[i].applyFrame(activeSkill, player.moveRange, actors[i].x == cursorX && actors[i].y == cursorY, false);
					}
				}
			}
		}
	}

	/**
	 * Scans units from last to first for one not yet finished and opens its move or menu state.
	 * When every unit is finished, stepTurn runs instead.
	 */
	private static void selectNextPartyUnit() {
		for (int i = GameData.units.length - 1; i != -1; i--) {
			if (!GameData.units[i].finished) {
				activeUnit = GameData.units[i];
				menuSelection[0] = 0;
				selectUnit(activeUnit);
				if (activeUnit.hasMoves()) {
					state = 16;
					bonusCount = activeUnit.bonus;
				} else
					state = 64;
				prepareTargets();
				needsRedraw = true;
				return;
			}
		}
		stepTurn();
	}

}
