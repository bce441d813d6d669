/*
 * Runs the turn-based battle screen: handleKey is a state machine driven by the single state bit
 * held in vali, moving between choosing a unit, placing it, an action menu, skill and item lists,
 * aiming and target choice. The cursor lives in cameraX4 and mapOffset, in pixels, with mapOffset
 * kept 16 above a unit's posY. Choosing a skill decodes it into insertMarkers, computeMoveRange
 * builds the attackRange tile mask around the cursor, and confirming runs refreshVisible to apply
 * the skill to everything under the mask. endAction marks the player highlighted, the flag the
 * code treats as having acted, and either returns to unit choice or sets 0x0200, after which all
 * keys are ignored.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class Battlefield extends GameCanvas implements Runnable {
	private static byte[][] dialogTexts = null;
	public static Vector effects = new Vector();
	public static Effect2 activeActor = null;
	public static Effect2 activeEffect2 = null;
	/**
	 * Code set when an action is refused: 3 when energy is short of the cost, 8 when the skill
	 * does not match the unit's elementMask, 9 when no target is in range.
	 */
	public static int failReason = 0;
	public static short currentStage = 0;
	private static int scrollX = 0;
	private static int scrollY;
	public static int mapHeight;
	public static Unit2 player;
	private static int keyStates;
	public static boolean needsRedraw = false;
	private static int cycleIndex = 0;
	private static int cycleCount = 0;
	public static boolean gameOver = false;
	public static int pendingEvent = 0;
	private int actorIndex = 0;
	private int anchorY = 0;
	/**
	 * While non-null, the action menu offers undo (option 2) and FIRE on it restores this data.
	 */
	static private Resources undoData = null;
	static private boolean paused = false;
	static private byte actionMode = 2;
	static private byte subState = 0;

	public static boolean fullRedraw = false;
	public static int fontHeight = Battlefield.menuFont.getHeight();
	public static boolean musicOn = true;
	/**
	 * Element 0 is the action menu choice: 0 attack, 1 skills, 2 undo, 3 items, 4 mark all
	 * remaining plain units done, 5 return to menu, 6 select the next free unit.
	 */
	public static final byte[] buttonStates = new byte[3];
	private static boolean pendingFlag = false;
	private static int pendingSpeed = 0;
	private static boolean repaint = true;
	static private Item activeEffect = null;
	/**
	 * Snapshot of Unit2.skillQueue shown as the item list and indexed by unitIndex.
	 */
	private static Item[] cells = null;
	/**
	 * unitIndex is the cursor shared by the skill and item lists; mainUnitIndex and savedItemIndex
	 * keep each list's position while the other is in use.
	 */
	private static short mainUnitIndex = 0;
	private static short savedItemIndex = 0;
	private static short unitIndex = 0;
	/**
	 * Cursor in pixels; mapOffset equals a unit's posY + 16 for the tile it stands on.
	 */
	public static int cameraX4 = 0;
	public static int mapOffset = 0;
	public static Monster[] monsters = null;
	private static Monster activeMonster = null;
	/**
	 * Current input state as one bit: 0x0002 unit choice, 0x0004 action menu, 0x0008 attack target
	 * choice, 0x0040 placing the unit, 0x0080 item list, 0x0100 skill list, 0x0400 aiming, 0x0800
	 * item target, 0x0200 input ended. handleKey tests them in a fixed order, so only the first
	 * matching bit is served.
	 */
	public static short vali = 2;
	private static Unit2 activeSprite = null;

	public void handleKey(int key) {
		// Once every unit has acted (0x0200), keys do nothing until vali changes.
		if ((vali & 0x200) != 0) {
			return;
		}

		if (gameOver) {
			switch (key) {
			case Canvas.FIRE:
				// FIRE retries loading; gameOver stays set while loadGameData returns true, and
				// pendingEvent 6 switches music off once it returns false.
				gameOver = loadGameData();
				if (!gameOver) {
					switch (pendingEvent) {
					case 6:
						musicOn = false;
						break;
					default:
					}
				}
				break;
			default:
				break;
			}
			return;
		}

		// This state only waits for FIRE to reset the scene.
		if ((vali & 0x2000) != 0) {
			switch (key) {
			case Canvas.FIRE:
				resetScene(true);
				break;
			default:
			}
			return;
		}

		// keys are only handled while the cursor is aligned to the tile grid on at least one axis
		if (!repaint || ((cameraX4 & 0xF) != 0 && (mapOffset & 0xF) != 0)) {
			return;
		}

		if ((vali & 0x0004) != 0) {
			switch (key) {
			case UP:
				// A missing or already highlighted unit cannot attack, so UP picks option 6
				// instead of attack option 0.
				if (activeSprite == null || activeSprite.highlighted) {
					buttonStates[0] = 6;
				} else {
					hasTarget = true;
					buttonStates[0] = 0;
				}
				break;
			case LEFT:
				// LEFT and RIGHT pick 5 or 4 for a unit that cannot act, otherwise items (3) or
				// skills (1).
				buttonStates[0] = (activeSprite == null || activeSprite.highlighted) ? (byte) 5 : (byte) 3;
				break;
			case RIGHT:
				buttonStates[0] = (activeSprite == null || activeSprite.highlighted) ? (byte) 4 : (byte) 1;
				break;
			case DOWN:
				if (activeSprite == null) {
				} else {
					// Undo is offered only while undoData exists; otherwise DOWN falls back to
					// option 5.
					buttonStates[0] = (undoData == null) ? 5 : (byte) 2; // undo
				}
				break;
			case FIRE:
				switch (buttonStates[0]) {
				case 0:
					// Without candidates in range or an active unit, attacking just ends the turn
					// with the camera back on the player.
					if (candidateIndices == null || activeSprite == null) {
						endAction(true);
					} else {
						cycleCandidate(false, true);
						// A single candidate is attacked at once; several switch to 0x0008 so the
						// player cycles through them before FIRE.
						if (candidateIndices.length == 1) {
							enterStage();
							// endAction is skipped when activeMonster is dead after enterStage.
							if (!activeMonster.dead) {
								endAction(false);
							}
							needsRedraw = true;
						} else {
							vali = 0x0008;
						}
					}
					break;
				case 1:
					unitIndex = mainUnitIndex;
					if (activeSprite.learnedSkills == null || activeSprite.learnedSkills.length <= 0) {
						insertMarkers = null;
					} else {
						clampSelection(activeSprite.learnedSkills.length);
						// Each learnedSkills entry packs the Formation.entries index in bits 8 to
						// 15 and the selected level in bits 4 to 7; for example 0x0320 gives entry
						// 3, level 2.
						insertMarkers = Formation.entries[player.learnedSkills[unitIndex] >> 8 & 0xFF];
						insertMarkers.setSelected(player.learnedSkills[unitIndex] >> 4 & 0xF);
					}
					vali = 0x0100;
					break;
				case 2: // undo
					if (activeSprite != null && undoData != null) {
						setFlag(undoData.tileIndex);
						undoData.resetToBase();
						// One 4-byte row per pathData byte, with the path byte last.
						dialogTexts = new byte[undoData.pathData.length][4];
						for (int index = 0; index < dialogTexts.length; index++) {
							dialogTexts[index][0] = (byte) 12;
							dialogTexts[index][1] = (byte) -127;
							dialogTexts[index][2] = (byte) -128;
							dialogTexts[index][3] = undoData.pathData[index];
						}
					}
					// Undo always ends the action, even when nothing was restored.
					endAction(true);
					break;
				case 3:
					vali = 0x0080;
					// Restore the item list cursor and keep it within cells.
					unitIndex = savedItemIndex;
					clampSelection(cells.length);
					break;
				case 4:
					// Every remaining unit without the extra set bonus is marked as having acted,
					// then control passes to one still free.
					for (int index = Unit2.activeUnits.length - 1; index != -1; index--) {
						if (!Unit2.activeUnits[index].hasExtraSetBonus()) {
							Unit2.activeUnits[index].highlighted = true;
						}
					}
					selectNextUnit();
					break;
				case 5:
					returnToMenu();
					buttonStates[0] = 0;
					currentStage = 2;
					needsRedraw = true;
					break;
				case 6:
					selectNextUnit();
					break;
				default:
				}
				break;
			default:
				// The key whose game action matches the 7 key's goes back: to unit choice if the
				// unit cannot act, otherwise to placing it.
				if (key == this.getGameAction(Canvas.KEY_NUM7)) {
					if (activeSprite == null || activeSprite.highlighted) {
						vali = 0x0002;
					} else {
						vali = 0x0040;
					}
					needsRedraw = true;
				}
				break;
			}
			// Attack (0) is the only choice that shows a target.
			hasTarget = buttonStates[0] == 0;
			needsRedraw = true;
		} else if ((vali & 0x0008) != 0) {
			switch (key) {
			case Canvas.FIRE:
				enterStage();
				if (!activeMonster.dead) {
					endAction(false);
				}
				needsRedraw = true;
				break;
			default:
				if (key == this.getGameAction(Canvas.KEY_NUM7)) {
					activeSprite = player;
					// Cancelling puts the cursor back on the player's tile; the +16 turns posY
					// into cursor Y as everywhere here.
					checkAdjacentRegions(activeSprite);
					cameraX4 = activeSprite.posX;
					mapOffset = activeSprite.posY + 16;
					redrawMap();
					needsRedraw = true;
					vali = 0x0004;
				}
				break;
			}
		} else if ((vali & 0x0040) != 0 && (activeSprite.posX & 0xF) == 0 && (activeSprite.posY & 0xF) == 0) {
			switch (key) {
			case FIRE:
				// The unit may not be confirmed where another active unit has the same pixel
				// position.
				if (isOccupied(activeSprite.posX, activeSprite.posY, activeSprite)) {
					return;
				}

				checkAdjacentRegions(activeSprite);
				buttonStates[0] = undoData != null ? (byte) 2 : (byte) 0;
				hasTarget = buttonStates[0] == 0;
				cameraX4 = activeSprite.posX;
				mapOffset = activeSprite.posY + 16;
				// Attack reach in pixels comes from the low nibble of unusedD of the one-based
				// item in gear slot 4; a nibble of 2 gives 32 pixels, two tiles, and an empty slot
				// gives one tile.
				if (player.gearSlots[4][0] > 0) {
					findNearbyTargets((Item.items[player.gearSlots[4][0] - 1].unusedD & 0xF) * 16, activeSprite.posX, activeSprite.posY + 16, true, true, null);
				} else {
					findNearbyTargets(16, activeSprite.posX, activeSprite.posY + 16, true, true, null);
				}
				vali = 0x0004;
				break;
			default:
				if (key == this.getGameAction(Canvas.KEY_NUM7)) {
					// Going back is refused while another unit stands on the player's position.
					if (isOccupied(player.posX, player.posY, player)) {
						return;
					}

					vali = 0x0002;
					cameraX4 = player.posX;
					mapOffset = player.posY + 16;
					break;
				}
				if (key == this.getGameAction(Canvas.KEY_NUM9)) {
					player.rotateDirection();
				}
				break;
			}
			needsRedraw = true;
		} else if ((vali & 0x0100) != 0) {
			switch (key) {
			case Canvas.FIRE:
				// -1 means the list has no selection.
				if (unitIndex == -1) {
					return;
				}
				activeSprite = player;
				cameraX4 = activeSprite.posX;
				mapOffset = activeSprite.posY + 16;
				insertMarkers = Formation.entries[activeSprite.learnedSkills[unitIndex] >> 8 & 0xFF];
				insertMarkers.setSelected(activeSprite.learnedSkills[unitIndex] >> 4 & 0xF);
				if (!insertMarkers.containsId(activeSprite.elementMask)) {
					failReason = 8;
					needsRedraw = true;
					return;
				}

				// The low 16 bits of energy are the pool and getNameId is the cost; with 20 left
				// and cost 25 the difference is -5 and failReason 3 is shown.
				if ((activeSprite.energy & 0xFFFF) - insertMarkers.getNameId() < 0) {
					failReason = 3;
					needsRedraw = true;
					return;
				}

				// Tiers 1 and 2 need a target within getLevel() tiles, shifted into pixels, and
				// tier 2 passes true where tier 1 passes false; other tiers aim freely, so
				// candidateIndices is cleared.
				switch (insertMarkers.tier) {
				case 1:
				case 2:
					sortCreaturesByY();
					findNearbyTargets(insertMarkers.getLevel() << 4, activeSprite.posX, activeSprite.posY + 16, insertMarkers.tier != 1, true, null);
					if (candidateIndices == null) {
						failReason = 9;
						needsRedraw = true;
						return;
					}

					cycleCandidate(false, insertMarkers.tier != 1);
					break;
				default:
					candidateIndices = null;
					break;
				}
				// Remember the list cursor and build the area mask before entering aiming.
				mainUnitIndex = unitIndex;
				computeMoveRange();
				vali = 0x0400;
				needsRedraw = true;
				break;
			default:
				if (key == this.getGameAction(Canvas.KEY_NUM7)) {
					mainUnitIndex = unitIndex;
					// Going back recomputes plain attack targets from weapon reach, since the
					// skill search replaced candidateIndices.
					if (player.gearSlots[4][0] > 0) {
						findNearbyTargets((Item.items[player.gearSlots[4][0] - 1].unusedD & 0xF) * 16, player.posX, player.posY + 16, true, true, null);
					} else {
						findNearbyTargets(16, player.posX, player.posY + 16, true, true, null);
					}
					vali = 0x0004;
					needsRedraw = true;
				}
				break;
			}
		} else if ((vali & 0x0080) != 0) {
			switch (key) {
			case Canvas.FIRE:
				// FIRE needs unitIndex inside cells; type 5 items target a unit within one tile of
				// the cursor, type 9 items cast a skill, other types do nothing.
				if (unitIndex > -1 && unitIndex < cells.length) {
					if (cells[unitIndex].getType() == 5) {
						findNearbyTargets(16, cameraX4, mapOffset, false, !cells[unitIndex].hasEmptyEffect(), cells[unitIndex]);
						if (candidateIndices == null) {
							failReason = 9;
							needsRedraw = true;
							return;
						}

						cycleCandidate(false, false);
						vali = 0x0800;
					} else if (cells[unitIndex].getType() == 9) {
						activeEffect = cells[unitIndex];
						cameraX4 = player.posX;
						mapOffset = player.posY + 16;
						// Type 9 items take the Formation index from the low byte of skillIndex
						// and the level from skillLevel; no energy is checked, since confirming
						// consumes the item instead.
						insertMarkers = Formation.entries[activeEffect.skillIndex & 0xFF];
						insertMarkers.setSelected(activeEffect.skillLevel);
						switch (insertMarkers.tier) {
						case 1:
						case 2:
							sortCreaturesByY();
							findNearbyTargets(insertMarkers.getLevel() << 4, player.posX, player.posY + 16, insertMarkers.tier != 1, true, null);
							if (candidateIndices == null) {
								failReason = 9;
								needsRedraw = true;
								return;
							}
							cycleCandidate(false, insertMarkers.tier != 1);
							break;
						default:
							candidateIndices = null;
							break;
						}
						computeMoveRange();
						vali = 0x0400;
						needsRedraw = true;
					}
				}
				break;
			default:
				if (key == this.getGameAction(Canvas.KEY_NUM7)) {
					// Save the item cursor so reopening the list restores it.
					savedItemIndex = unitIndex;
					if (player.gearSlots[4][0] > 0) {
						findNearbyTargets((Item.items[player.gearSlots[4][0] - 1].unusedD & 0xF) * 16, player.posX, player.posY + 16, true, true, null);
					} else {
						findNearbyTargets(16, player.posX, player.posY + 16, true, true, null);
					}
					checkAdjacentRegions(player);
					activeEffect = null;
					vali = 0x0004;
					needsRedraw = true;
				}
				break;
			}
		} else if ((vali & 0x0002) != 0) {
			switch (key) {
			case Canvas.FIRE:
				// A missing or highlighted unit opens the action menu on option 6 with no target.
				if (activeSprite == null || activeSprite.highlighted) {
					vali = 0x0004;
					hasTarget = false;
					buttonStates[0] = 6;
					needsRedraw = true;
				} else {
					buttonStates[0] = 0;
					setActiveUnit(activeSprite);
					// Units with the extra set bonus go to 0x0010 with their speed copied into
					// pendingSpeed; others go straight to placement.
					if (activeSprite.hasExtraSetBonus()) {
						vali = 0x0010;
						pendingSpeed = activeSprite.speed;
					} else {
						vali = 0x0040;
					}
					needsRedraw = true;
				}
				break;
			default:
				break;
			}
		} else if ((vali & 0x0400) != 0) {
			switch (key) {
			case Canvas.FIRE:
				if (activeEffect == null) {
					// Only the low 16 bits are reduced and the high half is kept: 0x00050030 with
					// cost 0x10 becomes 0x00050020. The skill list refuses a skill whose cost
					// exceeds the low half.
					player.energy = player.energy & 0xFFFF0000 | (player.energy & 0x0000FFFF) - insertMarkers.getNameId();
				} else {
					// Item casts consume one of the item and rebuild cells so list indices follow
					// skillQueue.
					Unit2.consumeSkill(activeEffect, 1);
					copySkills();
					activeEffect = null;
				}
				// spriteIndex and poolIndex hold their table index in bits 4 to 11, and a negative
				// value means no visual; +8 centres the effect on the cursor tile, and an odd
				// skill level makes it face the player's directionMask.
				if (insertMarkers.info().spriteIndex > -1) {
					activeActor = Effect2.sprites[insertMarkers.info().spriteIndex >> 4 & 0xFF].spawnCopy(cameraX4 + 8, mapOffset);
					if ((insertMarkers.level & 1) != 0) {
						activeActor.direction = player.directionMask;
					}
					effects.addElement(activeActor);
				}
				if (insertMarkers.info().poolIndex > -1) {
					// The pool effect is aimed from the player's tile centre at posY + 16 to the
					// cursor.
					activeEffect2 = Effect2.pool[insertMarkers.info().poolIndex >> 4 & 0xFF].spawnCopy(cameraX4 + 8, mapOffset);
					activeEffect2.setTarget(player.posX + 8, player.posY + 16, cameraX4 + 8, mapOffset);
				}
				// Rank 0 skills hit active units, other ranks hit monsters.
				refreshVisible(insertMarkers.rank == 0);
				selectTargetAt();
				// If selectTargetAt leaves 0x20 set in vali, the turn is not ended here.
				if ((vali & 0x20) == 0) {
					endAction(false);
				}
				needsRedraw = true;
				break;
			default:
				// Backing out returns to the item list when the skill came from an item, else to
				// the skill list with its cursor restored.
				if (key == this.getGameAction(Canvas.KEY_NUM7)) {
					activeSprite = player;
					cameraX4 = activeSprite.posX;
					mapOffset = activeSprite.posY + 16;
					if (activeEffect != null) {
						activeEffect = null;
						vali = 0x0080;
					} else {
						unitIndex = mainUnitIndex;
						clampSelection(player.learnedSkills.length);
						vali = 0x0100;
					}
					redrawMap();
					needsRedraw = true;
				} else if (key == this.getGameAction(Canvas.KEY_NUM9)) {
					// Only tier 0 skills can be turned, which rebuilds the mask for the new
					// facing.
					if (insertMarkers.tier == 0) {
						activeSprite.rotateDirection();
						computeMoveRange();
						needsRedraw = true;
					}
				}
			}
		} else if ((vali & 0x0800) != 0) {
			switch (key) {
			case FIRE:
				if (cells[unitIndex].getType() == 5) {
					Item item = cells[unitIndex];
					Unit2.consumeSkill(item, 1);
					copySkills();
					if (item.effectRefs != null) {
						for (int index = item.effectRefs.length - 1; index != -1; index--) {
							if ((item.effects[index] >> 8 & 0xFF) == 0) {
								activeSprite.rollResistance(0);
							} else {
								activeSprite.rollResistance(item.effects[index] >> 8 & 0xFF);
							}
						}
					}
					// An effect byte of 0 in bits 8 to 15 clears the guard and the highlight, so
					// the unit counts as free to act again; any other value removes that entry
					// from equipment.
					if (item.effects != null) {
						for (int index = item.effects.length - 1; index != -1; index--) {
							if ((item.effects[index] >> 8 & 0xFF) == 0) {
								activeSprite.clearGuard();
								activeSprite.highlighted = false;
							} else {
								activeSprite.equipment = Effect.removeEntry(item.effects[index] >> 8 & 0xFF, activeSprite.equipment);
							}
						}
					}
					// Only a living target receives the item's gold and crystals through
					// changeHealth; stats are recalculated either way.
					if (!activeSprite.isDead) {
						activeSprite.changeHealth(item.gold, 100, true);
						activeSprite.changeHealth(item.crystals, 0, true);
					}
					activeSprite.recalcStats();
					effects.addElement(Effect2.sprites[item.unusedN].spawnCopy(cameraX4 + 8, mapOffset));
					endAction(false);
					needsRedraw = true;
				}
				break;
			default:
				if (key == this.getGameAction(Canvas.KEY_NUM7)) {
					activeSprite = player;
					cameraX4 = activeSprite.posX;
					mapOffset = activeSprite.posY + 16;
					vali = 0x0080;
					redrawMap();
					needsRedraw = true;
				}
				break;
			}
		}
	}

	/**
	 * Tile mask indexed [x][y] of the current skill's area, centred on the cursor tile; built by
	 * computeMoveRange and read by refreshVisible.
	 */
	private static boolean[][] attackRange = null;

	/**
	 * Applies insertMarkers to every living unit or monster whose tile falls inside attackRange
	 * laid over the cursor. The mask's first tile is the cursor tile minus half its size: a 5-wide
	 * mask at cursor tile 10 covers tiles 8 to 12. applySkill is told whether the target stands on
	 * the cursor tile itself.
	 */
	private static void refreshVisible(boolean fromPlayers) {
		dropTable = null;
		int startX = (cameraX4 >> 4) - (attackRange.length - 1 >> 1);
		int startY = (mapOffset >> 4) - (attackRange[0].length - 1 >> 1);
		// The loop has no update clause; every branch decrements index.
		for (int index = fromPlayers ? Unit2.activeUnits.length - 1
				: monsters.length - 1; index != -1;) {
			// Units are measured at posY + 16, monsters at tileY, matching how mapOffset is set.
			int posX = fromPlayers ? Unit2.activeUnits[index].posX >> 4 : monsters[index].tileX >> 4;
			int posY = fromPlayers ? (Unit2.activeUnits[index].posY + 16 >> 4) : monsters[index].tileY >> 4;
			if (posX - startX >= 0 && posY - startY >= 0
					&& posX - startX < attackRange.length && posY - startY < attackRange[0].length
					&& attackRange[posX - startX][posY - startY]) {
				if (fromPlayers) {
					if (!Unit2.activeUnits[index].isDead) {
						Unit2.activeUnits[index].applySkill(insertMarkers,
								Unit2.activeUnits[index].posX == cameraX4 && Unit2.activeUnits[index].posY + 16 == mapOffset, null, true, false);
					}

					index--;
				} else {
					if (!monsters[index].dead) {
						monsters[index].applySkill(insertMarkers, player.side,
								monsters[index].tileX == cameraX4 && monsters[index].tileY == mapOffset, false);
					}

					index--;
				}
			} else {
				index--;
			}
		}
	}

	/**
	 * Scans from the last unit down for one not highlighted and starts it with the same state
	 * choice as FIRE in unit choice; with none left it calls selectNearestUnit.
	 */
	private static void selectNextUnit() {
		int idx = Unit2.activeUnits.length - 1;
		for (; idx != -1; idx--) {
			if (!Unit2.activeUnits[idx].highlighted) {
				activeSprite = Unit2.activeUnits[idx];
				buttonStates[0] = 0;
				setActiveUnit(activeSprite);
				if (activeSprite.hasExtraSetBonus()) {
					vali = 0x0010;
					pendingSpeed = activeSprite.speed;
				} else {
					vali = 0x0040;
				}
				redrawMap();
				needsRedraw = true;
				return;
			}
		}

		selectNearestUnit();
	}

	/**
	 * Kinds 0 and 1 are rectangles of (2*defense+1) by (2*attack+1) tiles, turned by facing; kinds
	 * 2 to 4 are squares of side 2*attack+1 where a cell is set when its Manhattan distance from
	 * (xStart, yStart) is at most attack. getKind() must be 0 to 4, since other kinds leave
	 * attackRange null for the length read below.
	 */
	private static void computeMoveRange() {
		int xStart = 0;
		int yStart = 0;
		int xEnd = 0;
		int yEnd = 0;
		int directional = 0;
		int centered = 0;
		int filled = 0;

		attackRange = null;

		switch (insertMarkers.getKind()) {
		case 1:
			directional = 1;
			// falls through
		case 0:
			// Facing bits 1 and 4 swap the axes; defense 2, attack 1 gives a mask 5 wide and 3
			// high.
			if ((player.directionMask & 5) != 0) {
				attackRange = new boolean[(insertMarkers.getDefense() << 1) + 1][(insertMarkers.getAttack() << 1) + 1];
			} else {
				attackRange = new boolean[(insertMarkers.getAttack() << 1) + 1][(insertMarkers.getDefense() << 1) + 1];
			}
			filled = 1;
			break;
		case 2:
			attackRange = new boolean[(insertMarkers.getAttack() << 1) + 1][(insertMarkers.getAttack() << 1) + 1];
			break;
		case 3:
			attackRange = new boolean[(insertMarkers.getAttack() << 1) + 1][(insertMarkers.getAttack() << 1) + 1];
			directional = 1;
			break;
		case 4:
			attackRange = new boolean[(insertMarkers.getAttack() << 1) + 1][(insertMarkers.getAttack() << 1) + 1];
			centered = 1;
			break;
		default:
			break;
		}

		xEnd = attackRange.length - 1;
		yEnd = attackRange[0].length - 1;

		// Loops run from the end index down to one above the countdown, so -1 covers index 0 and a
		// countdown of c stops at c + 1.
		int xCountdown = -1; // end at zero
		int yCountdown = -1;

		// Plain rectangles (kind 0) skip this block and are filled entirely.
		if (filled == 0 || directional != 0) {
			// Kind 4 centres the diamond: attack 2 gives a 5 by 5 mask with 13 cells set.
			if (centered != 0) {
				xStart = insertMarkers.getAttack();
				yStart = insertMarkers.getAttack();
			} else if ((player.directionMask & 1) != 0) {
				// Directional kinds keep the half including the centre line; for facing bit 1 with
				// centre 2, columns 2 to 4 are kept.
				if (directional != 0) {
					xStart = filled != 0 ? insertMarkers.getDefense() : insertMarkers.getAttack();
					yStart = insertMarkers.getAttack();
					xCountdown = (filled != 0 ? insertMarkers.getDefense() : insertMarkers.getAttack()) - 1;
				} else {
					// Kind 2 puts the diamond's centre on an edge cell, so only the half spreading
					// back from that edge fits: last column for bit 1, column 0 for bit 4, row 0
					// for bit 8, otherwise the last row.
					xStart = attackRange.length - 1;
					yStart = insertMarkers.getAttack();
				}
			} else if ((player.directionMask & 4) != 0) {
				if (directional != 0) {
					xStart = filled != 0 ? insertMarkers.getDefense() : insertMarkers.getAttack();
					yStart = insertMarkers.getAttack();
					// Facing bit 4 keeps columns 0 to centre; bit 8 below keeps rows 0 to centre;
					// other facings keep rows from centre to the end.
					xEnd = filled != 0 ? insertMarkers.getDefense() : insertMarkers.getAttack();
				} else {
					xStart = 0;
					yStart = insertMarkers.getAttack();
				}
			} else if ((player.directionMask & 8) != 0) {
				if (directional != 0) {
					xStart = insertMarkers.getAttack();
					yStart = filled != 0 ? insertMarkers.getDefense() : insertMarkers.getAttack();
					yEnd = filled != 0 ? insertMarkers.getDefense() : insertMarkers.getAttack();
				} else {
					xStart = insertMarkers.getAttack();
					yStart = 0;
				}
			} else {
				if (directional != 0) {
					xStart = insertMarkers.getAttack();
					yStart = filled != 0 ? insertMarkers.getDefense() : insertMarkers.getAttack();
					yCountdown = filled != 0 ? insertMarkers.getDefense() - 1 : insertMarkers.getAttack() - 1;
				} else {
					xStart = insertMarkers.getAttack();
					yStart = attackRange.length - 1;
				}
			}
		}

		for (int x = xEnd; x != xCountdown; x--) {
			for (int y = yEnd; y != yCountdown; y--) {
				// Filled kinds set every visited cell; the others keep only the diamond.
				if (filled != 0 || Math.abs(xStart - x) + Math.abs(yStart - y) <= insertMarkers.getAttack()) {
					attackRange[x][y] = true;
				}
			}
		}
	}

	private static byte[][] dropTable = null;
	private static boolean hasTarget = false;

	/**
	 * True when another active unit stands at exactly this pixel position; gamer itself is skipped
	 * so a unit never blocks its own tile.
	 */
	static private boolean isOccupied(int nx, int ny, Unit2 gamer) {
		for (int index = Unit2.activeUnits.length - 1; index != -1; index--) {
			if (Unit2.activeUnits[index] != gamer && Unit2.activeUnits[index].posX == nx && Unit2.activeUnits[index].posY == ny) {
				return true;
			}
		}

		return false;
	}

	private static byte[] candidateIndices = null;

	/**
	 * Draws a fixed 128 by 32 box at (0, 48); the text top is (128 - fontHeight) >> 1 since
	 * subtraction binds before the shift, so a 16-pixel font starts at 56.
	 */
	private static void drawDefeat(Graphics g) {
		int midX = 64;
		int midY = 64;
		midX -= 64;
		midY -= 16;

		drawTiledImage(g, midX, midY, 128, 32, 1);
		drawFrame(g, midX, midY, 128, 32);
		g.setColor(255, 255, 255);
		g.drawString("You were defeated", 64, 128 - fontHeight >> 1, Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * The item list indexes cells by unitIndex, so this is rerun after any use.
	 */
	private static void copySkills() {
		cells = null;
		cells = new Item[Unit2.skillQueue.size()];
		Unit2.skillQueue.copyInto(cells);
	}

	/**
	 * If any unit is still not highlighted, returns to unit choice, auto-selecting through
	 * selectNextUnit when the first such unit has the extra set bonus. When all are done vali
	 * becomes 0x0200 and handleKey ignores input. The camera moves to the player only when
	 * updateCameraPos is true.
	 */
	static private void endAction(boolean updateCameraPos) {
		player.highlighted = true;
		if (updateCameraPos) {
			cameraX4 = player.posX;
			mapOffset = player.posY + 16;
		}

		for (int index = 0; index < Unit2.activeUnits.length; index++) {
			if (!Unit2.activeUnits[index].highlighted) {
				vali = 0x0002;
				if (Unit2.activeUnits[index].hasExtraSetBonus()) {
					selectNextUnit();
				}
				return;
			}
		}

		vali = 0x0200;
	}

	/**
	 * Skill currently chosen or aimed; its tier, kind, level, attack and defense drive targeting
	 * and the area mask.
	 */
	static private Formation insertMarkers = null;
}
