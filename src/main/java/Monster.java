/*
 * A battle unit that moves on a 16-pixel tile grid, picks a target and an action each turn, takes
 * hits and skills, ticks its status effects and draws its sprite and floating damage text. A turn
 * starts in beginAction, which picks a hero or monster target and a skill or basic attack and asks
 * Battlefield.findPath for a path. isMoving (or stepAlongPath) is then called repeatedly, moving 4
 * pixels per call until the path ends, the speed budget runs out or a status stops movement.
 * beginTurn then strikes if the target is in range, and endTurn ticks the statuses. Any change to
 * statuses must be followed by recalcStats, which rebuilds the packed health, stamina and defense
 * values; several statics (stepCounter, turnIndex, currentWaypoint, currentStatus) are shared by
 * all units.
 */
import java.util.Enumeration;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Monster {
	/**
	 * Hit animation spawned by takeDamage at this unit; draw advances it and drops it when it
	 * finishes.
	 */
	private Animation overlay = null;
	/**
	 * Shared by all units: set while any unit still has floating text to show, cleared by
	 * drawEffect when a unit's text ends.
	 */
	protected static boolean isShowingText = false;

	/**
	 * Eight-step walking cycles, one table per direction; each entry is a cell index on the sprite
	 * sheet, to which frameOffset is added.
	 */
	private static final byte[] upFrames = {
		  1,  2,  2,  1,  1,  0,  0,  1
	};
	private static final byte[] rightFrames = {
		 19, 20, 20, 19, 19, 18, 18, 19
	};
	private static final byte[] downFrames = {
		 37, 38, 38, 37, 37, 36, 36, 37
	};
	private static final byte[] leftFrames = {
		 55, 56, 56, 55, 55, 54, 54, 55
	};
	/**
	 * Variants for wide sprites: entries step by 2 cells, since a 32-pixel sprite spans two
	 * 16-pixel sheet columns.
	 */
	private static final byte[] upFramesAlt = {
		  2,  4,  4,  2,  2,  0,  0,  2
	};
	private static final byte[] rightFramesAlt = {
		 20, 22, 22, 20, 20, 18, 18, 20
	};
	private static final byte[] downFramesAlt = {
		 38, 40, 40, 38, 38, 36, 36, 38
	};
	private static final byte[] leftFramesAlt = {
		 56, 58, 58, 56, 56, 54, 54, 56
	};
	/**
	 * Table picked by setFacing from the facing and the sprite width.
	 */
	private byte[] frames = downFrames;
	/**
	 * frameIndex is the position in frames, wrapped at its length; frameOffset is added to every
	 * entry to reach this type's block on the sheet.
	 */
	private byte frameIndex, frameOffset;
	protected boolean hasActed = false;

	/**
	 * Positions are in pixels; the tile is the position shifted right by 4.
	 */
	protected int typeId = 0, posX, posY = 0, hpPacked = 0;
	protected int mpPacked = 0;
	protected byte[] animSequence = null;
	protected short expReward = 0, attackRange = 0, defeatFlag = 0;
	protected byte size = 0;

	protected boolean ignoresTerrain = false;
	protected int[] skillTable = null;
	/**
	 * Facing bits: 1 right, 2 down, 4 left, 8 up.
	 */
	protected byte facing = 2;
	/**
	 * Skill slot passed to Skill.setSelected before the skill's area and range are read.
	 */
	private byte selectedSlot = 0;
	/**
	 * Each entry packs a status id in the high byte and its remaining duration in the low byte.
	 */
	protected short[] statuses = null;
	/**
	 * heroBias entries pack a roster index in the high byte and an extra target priority in the
	 * low byte.
	 */
	protected short[] heroBias = null, drops = null, statusResists = null;
	private short idleFrame = 0, attackFrame = 0;
	private byte spriteWidth = 0, spriteIndex = 0;
	/**
	 * reach is the basic attack range in tiles; hitEffect is a 1-based index into
	 * Animation.sprites, with 0 meaning no hit animation.
	 */
	protected byte baseAttack = 0, baseDefense = 0, baseMagic = 0, baseResist = 0, critChance = 0, critBonus = 0, reach = 1, hitEffect = 0;
	protected byte[] immuneTypes = null;
	/**
	 * shakeTimer counts the frames of the hit shake; speed is the number of steps allowed per move
	 * phase, set by recalcStats.
	 */
	private byte shakeTimer = 0, speed = 0;
	/**
	 * High byte is this unit's hit chance in percent, low byte its evasion chance.
	 */
	protected short accuracyEvasion = 0;
	protected boolean dead = false;
	private boolean lowHealth;

	private Monster target = null;

	/**
	 * Vertical offsets for floating text, indexed by 18, 19 or 20 minus waitTicks; waitTicks runs
	 * from 18 down to 1, so indexes stay between 0 and 19, and each digit reads one step apart to
	 * give a wave.
	 */
	protected static byte[] textBobOffsets = { -23, -23, -23, -19, -15, -11, -13, -11, -12, -11, -11, -11, -11, -11, -11, -11, -11, -11, -11, -11 };

	/**
	 * Each entry packs a damage type in the high 16 bits, a defensive flag in bit 15 and an amount
	 * in the low 15 bits.
	 */
	protected int modifiers[] = null;

	/**
	 * Percent multipliers rebuilt from statuses by recalcStats.
	 */
	private int attackScale = 100, defenseScale = 100, magicScale = 100, resistScale = 100, speedScale = 100;

	/**
	 * attackDefense is rebuilt by recalcStats; accuracyBonus is the sum of the statuses' accuracy
	 * bonuses.
	 */
	protected int attackDefense = 0, accuracyBonus = 0;
	/**
	 * blockCount, bindCount and confusedCount count statuses with those special flags; actionFlags
	 * collects one bit per status kind.
	 */
	private byte blockCount = 0, bindCount = 0, confusedCount = 0, ailmentMask = 0, actionFlags = 0;
	/**
	 * Scratch reference shared by endTurn and recalcStats while they walk the status list.
	 */
	private static Status currentStatus = null;
	
	/**
	 * One entry per party member: roster index in the top 8 bits, accumulated target priority in
	 * the low 24 bits.
	 */
	protected int unitSlots[] = null;
	/**
	 * Packed value read by drawEffect: low 10 bits are the amount shown, higher bits select the
	 * text style; bit 15 set draws the evade text.
	 */
	private int damageValue = -32768;
	/**
	 * Frames of floating text left; every hit or skill sets it to 18.
	 */
	private short waitTicks = 0;
	private static int stepCounter = 0;

	private static boolean statusesChanged = false;
	private boolean missed = false;

	/**
	 * Position in the sorted unitSlots, shared between selectNextTarget and the loops in
	 * beginAction.
	 */
	private static byte turnIndex = 0;
	/**
	 * targetIndex is a roster index when attacking a hero, but holds a Battlefield.monsters index
	 * when target is set; actionIndex is 0 for a basic attack, a Skill.entries index plus one for
	 * a skill, or -1 when the unit has no skills.
	 */
	private int targetIndex = -1, actionIndex = 0;

	protected static Monster[] pool = null;
	/**
	 * Enumeration of PathNode waypoints from Battlefield.findPath; null means no path.
	 */
	private Enumeration path = null;
	/**
	 * actionRange is the reach of the chosen action in tiles; targetUnitIndex is the monster
	 * attacked while actionFlags bit 8 is set.
	 */
	private int actionRange = 1, targetUnitIndex = -1;
	private static PathNode currentWaypoint = null;
	/**
	 * Facing restored when stepAlongPath runs out of waypoints.
	 */
	protected byte idleAction = 0;

	/**
	 * Counts the draws in pickRandomTarget, capped at 4.
	 */
	private static int randomTries = 0;

	// Screen row of the floating damage text, used to keep texts from overlapping
	private int textY = -1, textOffset = 0;

	public Monster() { }

	protected final void setIdleFrame(short frame) {
		idleFrame = frame;
	}

	protected final void setAttackFrame(short frame) {
		attackFrame = frame;
	}

	/**
	 * Does nothing when the facing is unchanged; bits are tested in the order 8, 4, 2, 1, so a
	 * value with several bits set takes the first match.
	 */
	protected final void setFacing(byte dir) {
		if (facing != dir) {
			facing = dir;
			if ((facing & 8) != 0)
				frames = (spriteIndex & 0x80) == 0 ? upFrames : upFramesAlt;
			else if ((facing & 4) != 0)
				frames = (spriteIndex & 0x80) == 0 ? leftFrames : leftFramesAlt;
			else if ((facing & 2) != 0)
				frames = (spriteIndex & 0x80) == 0 ? downFrames : downFramesAlt;
			else if ((facing & 1) != 0)
				frames = (spriteIndex & 0x80) == 0 ? rightFrames : rightFramesAlt;
			Battlefield.needsRedraw = true;
		}
	}

	/**
	 * Bit 7 of spriteIndex marks a 32-pixel-wide sprite. Facing is set to -1 first so setFacing(2)
	 * always sees a change and picks the frame table matching the new width.
	 */
	protected final void setAppearance(byte spriteIndex, byte spriteFrame) {
		this.spriteIndex = spriteIndex;
		this.frameOffset = spriteFrame;
		this.spriteWidth = (byte)((spriteIndex & 0x80) == 0 ? 16 : 32);
		facing = -1; setFacing((byte)2);
	}

	protected final void setPosition(int x, int y) {
		posX = x; posY = y;
	}

	/**
	 * Continues a step between tiles in the current facing; four calls of 4 pixels cross one
	 * 16-pixel tile.
	 */
	private void advanceAlongPath() {
		advanceFrame();
		if ((facing & 8) != 0)
			posY -= 4;
		else if ((facing & 4) != 0)
			posX -= 4;
		else if ((facing & 2) != 0)
			posY += 4;
		else if ((facing & 1) != 0)
			posX += 4;
		// With bit 16384 of battleState set, the moving unit's position is not copied into
		// Battlefield.playerX and playerY.
		if ((Battlefield.battleState & 16384) != 0) return;
		Battlefield.playerX = posX;
		Battlefield.playerY = posY;
		Battlefield.needsRedraw = true;
	}

	/**
	 * Example: with 8 entries, index 7 wraps to 0.
	 */
	private void advanceFrame() {
		frameIndex = (byte)(++frameIndex % frames.length);
	}

	/**
	 * Starts a step to the right; the other three move methods follow the same pattern, and also
	 * pass the facing to Battlefield.moveDirection and call updateMap unless bit 16384 of
	 * battleState is set.
	 */
	private void moveRight() {
		setFacing((byte)1);
		advanceFrame();
		posX += 4;
		if ((Battlefield.battleState & 16384) != 0) return;
		Battlefield.playerX = posX;
		Battlefield.moveDirection = facing;
		Battlefield.updateMap();
	}

	private void moveLeft() {
		setFacing((byte)4);
		advanceFrame();
		posX -= 4;
		if ((Battlefield.battleState & 16384) != 0) return;
		Battlefield.playerX = posX;
		Battlefield.moveDirection = facing;
		Battlefield.updateMap();
	}

	private void moveDown() {
		setFacing((byte)2);
		advanceFrame();
		posY += 4;
		if ((Battlefield.battleState & 16384) != 0) return;
		Battlefield.playerY = posY;
		Battlefield.moveDirection = facing;
		Battlefield.updateMap();
	}

	private void moveUp() {
		setFacing((byte)8);
		advanceFrame();
		posY -= 4;
		if ((Battlefield.battleState & 16384) != 0) return;
		Battlefield.playerY = posY;
		Battlefield.moveDirection = facing;
		Battlefield.updateMap();
	}

	/**
	 * Faces along the axis with the larger distance; a tie faces vertically. Example: dx 48, dy 16
	 * faces right or left.
	 */
	private void faceTowardsUnit(Monster unit) {
		if (Math.abs(posX - unit.posX) > Math.abs(posY - unit.posY))
			setFacing(posX < unit.posX ? (byte)1 : (byte)4);
		else
			setFacing(posY < unit.posY ? (byte)2 : (byte)8);
	}

	/**
	 * Same as faceTowardsUnit, but compares against the hero's position 16 pixels lower, where the
	 * hero's feet are.
	 */
	private void faceTowardsHero(Hero hero) {
		if (Math.abs(posX - hero.posX) > Math.abs(posY - (hero.posY + 16)))
			setFacing(posX < hero.posX ? (byte)1 : (byte)4);
		else
			setFacing(posY < hero.posY + 16 ? (byte)2 : (byte)8);
	}

	protected final void setPath(Enumeration p) {
		path = p;
	}

	/**
	 * Returns true while the unit is still walking. A step is finished first if the unit is
	 * between tiles; only at a tile boundary is the next waypoint taken.
	 */
	protected final boolean stepAlongPath() {
		if ((posX & 0xF) != 0 || (posY & 0xF) != 0) {
			advanceAlongPath();
			return true;
		} else if (path == null || !path.hasMoreElements()) {
			setFacing(idleAction); path = null;
			return false;
		} else {
			currentWaypoint = (PathNode)path.nextElement();
			// Waypoints are in tiles and are shifted left by 4 into pixels; the x difference is
			// handled before y, and a waypoint equal to the position falls through to moveUp.
			if (posX < currentWaypoint.x << 4)
				moveRight();
			else if (posX > currentWaypoint.x << 4)
				moveLeft();
			else if (posY < currentWaypoint.y << 4)
				moveDown();
			else
				moveUp();
			return true;
		}
	}

	/**
	 * Returns true while the unit is still moving this phase and false once it is ready to act.
	 * Checks run in order: finish a partial step, wander, status-blocked movement, path ended,
	 * speed budget spent, then take the next waypoint.
	 */
	protected final boolean isMoving() {
		if ((posX & 0xF) != 0 || (posY & 0xF) != 0) {
			advanceAlongPath();
			return true;
		}
		if ((actionFlags & 32) != 0) {
			// stepCounter is static and shared by all units. Wandering stops once it passes
			// speed.
			if (++stepCounter > speed) { stepCounter = 0; return false; }
			// When all four tries hit blocked tiles the unit stays put and still returns true.
			for (int i = 0; i < 4; ++i) { switch (Battlefield.random.nextInt(4)) {
			case 0:
				// A move is taken only when isBlocked returns false for that neighbouring tile; up
				// to four random directions are tried.
				if (!Battlefield.isBlocked(posX >> 4, posY >> 4, posX >> 4, (posY >> 4) - 1, 5, false, false)) {
					moveUp();
					Battlefield.sortCreaturesByY();
					return true;
				}
				break;
			case 1:
				if (!Battlefield.isBlocked(posX >> 4, posY >> 4, (posX >> 4) + 1, posY >> 4, 6, false, false)) {
					moveRight();
					Battlefield.sortCreaturesByY();
					return true;
				}
				break;
			case 2:
				if (!Battlefield.isBlocked(posX >> 4, posY >> 4, posX >> 4, (posY >> 4) + 1, 7, false, false)) {
					moveDown();
					Battlefield.sortCreaturesByY();
					return true;
				}
				break;
			case 3:
				if (!Battlefield.isBlocked(posX >> 4, posY >> 4, (posX >> 4) - 1, posY >> 4, 4, false, false)) {
					moveLeft();
					Battlefield.sortCreaturesByY();
					return true;
				}
				break;
			}}
			return true;
		} else if ((actionFlags & 7) != 0) {
			path = null;
			if ((actionFlags & 5) != 0) ;
			else if (target != null) faceTowardsUnit(target);
			else if ((actionFlags & 8) != 0 && targetUnitIndex >= 0) faceTowardsUnit(Battlefield.monsters[targetUnitIndex]);
			else if (targetIndex >= 0) faceTowardsHero(Hero.unitRoster[targetIndex]);
			return false;
		} else if (path == null || !path.hasMoreElements()) {
			path = null;
			stepCounter = 0;
			if (target != null) faceTowardsUnit(target);
			else if ((actionFlags & 8) != 0 && targetUnitIndex >= 0) faceTowardsUnit(Battlefield.monsters[targetUnitIndex]);
			else if (targetIndex >= 0) faceTowardsHero(Hero.unitRoster[targetIndex]);
			return false;
		} else if (++stepCounter > speed) {
			stepCounter = 0;
			if (target != null) faceTowardsUnit(target);
			else if ((actionFlags & 8) != 0 && targetUnitIndex >= 0) faceTowardsUnit(Battlefield.monsters[targetUnitIndex]);
			else if (targetIndex >= 0) faceTowardsHero(Hero.unitRoster[targetIndex]);
			return false;
		} else {
			currentWaypoint = (PathNode)path.nextElement();
			if (posX < currentWaypoint.x << 4)
				moveRight();
			else if (posX > currentWaypoint.x << 4)
				moveLeft();
			else if (posY < currentWaypoint.y << 4)
				moveDown();
			else
				moveUp();
			Battlefield.sortCreaturesByY();
			return true;
		}
	}

	/**
	 * Subtracts every defensive modifier for this type. The high 16 bits hold the type, bit 15
	 * marks it defensive and the low 15 bits hold the amount.
	 */
	private int reduceByModifiers(int type, int damage) {
		// The result can go negative; values below -1 become 0, and callers clamp the sum again.
		for (int i = modifiers.length - 1; i != -1; --i)
			if (modifiers[i] >> 16 == type && (modifiers[i] & 32768) != 0)
				damage -= ((short)(modifiers[i] & 32767));
		return damage < -1 ? 0 : damage;
	}

	// i is the index of the attacking hero in Hero.unitRoster
	protected final void takeHeroAttack(int i) {
		missed = false; waitTicks = 18;
		Hero hero = Hero.unitRoster[i];
		boolean hits = false, crits = false;
		damageValue = 0;
		// Same facing (struck from behind) sets hits and crits, skipping both the hit roll and the
		// evasion roll; opposite facings (8|2 or 4|1) leave hits false so the target may evade;
		// side hits set hits only.
		if (hero.directionMask == facing) {
			hits = crits = true;
		} else if ((hero.directionMask | facing) == 10 || (hero.directionMask | facing) == 5) {
			;
		} else {
			hits = true;
		}
		// The accuracy chance is in the high byte of accuracyBlock; a miss is stored as bit 14 of
		// damageValue.
		if (!crits && (hero.accuracyBlock >> 8) < Battlefield.random.nextInt(100)) {
			// Hit roll failed
			damageValue = 1 << 14;
		} else if (!hits && (accuracyEvasion & 255) > Battlefield.random.nextInt(100) && bindCount == 0) {
			// Target evaded
			damageValue = -32768;
		} else {
			// An attack hit
			int damage;
			// Weapon slots hold up to five 1-based item ids, 0 being empty. Each type from the
			// last down to 1 is summed over the slots and reduced by its defensive modifiers; type
			// 0 is handled by the base attack below.
			if (hero.gearSlots[4][0] > 0) {
				damage = 0;
				for (int j = Item.typeNames.length - 1; j != 0; --j) {
					int total = 0;
					for (int k = 0; k < 5; ++k) if (hero.gearSlots[4][k] > 0) {
						total += Item.items[hero.gearSlots[4][k] - 1].getWeaponValue(j);
					}
					damage += (short)reduceByModifiers(j, total);
				}
			} else {
				damage = 0;
			}
			// With a blocking status only the type-0 base attack is skipped; typed weapon damage
			// still applies.
			if (blockCount == 0)
				damage += (short)reduceByModifiers(0, (hero.attackDamage - (attackDefense & 65535)));
			damage = damage < 0 ? 0 : (short)damage;
			damageValue = damage;
			// A positive hit starts an 8-frame shake.
			shakeTimer = damageValue > 0 ? (byte)8 : (byte)0;
			// Crit chance comes from the high byte of critPacked and the extra percent from the
			// low byte; bit 16 marks a crit for the text.
			if (((hero.critPacked >> 8) & 255) > Battlefield.random.nextInt(100)){
				// Example: damage 40 with a crit bonus of 25 becomes 40 + 40 * 25 / 100 = 50.
				damageValue += damageValue * (hero.critPacked & 255) / 100;
				damageValue |= 65536;
			}
			// Only the low 10 bits reach takeDamage; the hit animation is skipped when the
			// attacker is roster entry 0.
			takeDamage(damageValue & 1023, 100, false, i == 0);
			// A defeating hit puts the canvas into reward mode 0x20, which hands out the experience.
			if (dead) Battlefield.battleState = 0x20;
			// Every landed hit removes one random status.
			if (statuses != null && statuses.length > 0) {
				statuses = Status.removeRandomEntry(statuses);
				recalcStats();
			}
			
			// Damage taken raises the attacker's priority in unitSlots, making it more likely to
			// be chosen as the next target.
			boostTargetPriority(i, damageValue & 1023);
			// Applying ailments from the incoming attack; chances after the first slot are divided by the skill's stack rank
			int rankAdjusted = 0;
			for (int j = 0; j < 5; ++j)
				if (hero.gearSlots[4][j] > 0) {
					short[] chances = Item.items[hero.gearSlots[4][j] - 1].effects;
					// Example: chance 60 in the third slot with a rank field of 2 gives 60 / 3 =
					// 20 percent.
					rankAdjusted = j == 0 ? 1 : ((Item.items[hero.gearSlots[4][j] - 1].weaponBits >> 4) & 15) + 1;
					if (chances == null) continue;
					for (int k = chances.length - 1; k != -1; --k) {
						if ((chances[k] & 255) / rankAdjusted > Battlefield.random.nextInt(100))
							if (failsToResist((chances[k] >> 8) & 255)) {
								statuses = Status.addEntry((chances[k] >> 8) & 255, statuses);
								recalcStats();
							}
					}
				}
		}
	}

	/**
	 * Splits baseAmount between health and stamina: percent of it goes to health and the rest to
	 * stamina, each capped at its maximum. Example: amount 50, percent 60 gives 30 health and 20
	 * stamina.
	 */
	protected final void heal(int baseAmount, int percent) {
		hpPacked = ((hpPacked >> 16) & 65535) <= (hpPacked & 65535) + (baseAmount * percent) / 100 ?
			(hpPacked & ~65535) | ((hpPacked >> 16) & 65535) :
			(hpPacked & ~65535) | (((hpPacked & 65535) + (baseAmount * percent) / 100) & 65535);
		// At or below 40 percent of maximum health the unit is marked low, which lets other
		// monsters pick it as a support target in beginAction.
		lowHealth = (100 * (hpPacked & 65535) / ((hpPacked >> 16) & 65535)) <= 40;
		mpPacked = ((mpPacked >> 16) & 65535) <= (mpPacked & 65535) + (baseAmount * (100 - percent)) / 100 ? 
			(mpPacked & ~65535) | ((mpPacked >> 16) & 65535) :
			(mpPacked & ~65535) | (((mpPacked & 65535) + (baseAmount * (100 - percent)) / 100) & 65535);
	}

	/**
	 * Uses the same percent split as heal but subtracts, flooring each value at 0. Clearing
	 * targetIndex and path makes a hit unit plan again on its next action.
	 */
	private void takeDamage(int baseAmount, int percent, boolean ailmentDamage, boolean skipOverlay) {
		// A terrain overlay is only spawned for real incoming damage: not for ailment ticks, not
		// when skipOverlay is set, and only when hitEffect is at least 1, since it indexes
		// pool slot hitEffect - 1.
		if (baseAmount > 0 && !ailmentDamage && hitEffect > 0 && !skipOverlay)
			overlay = Animation.sprites[hitEffect - 1].spawnCopy(posX + 8, posY);
		targetIndex = -1; path = null;
		hpPacked = (hpPacked & 65535) < (baseAmount * percent) / 100 ? 
			(hpPacked & ~65535) :
			(hpPacked & ~65535) | (((hpPacked & 65535) - (baseAmount * percent) / 100) & 65535);
		// Defeat is latched once, so only the first defeating hit adds the experience to the
		// canvas's pool, rolls the drops and sets defeatFlag, which keeps the enemy dead when
		// scripts change flags later.
		if (!dead) {
			dead = (hpPacked & 65535) <= 0;
			lowHealth = !dead && (100 * (hpPacked & 65535) / ((hpPacked >> 16) & 65535)) <= 40;
			if (dead) {
				Battlefield.pendingExp += expReward;
				Battlefield.addDropEntries(this);
				Battlefield.setFlag(defeatFlag);
			}
		}
		mpPacked = (mpPacked & 65535) < (baseAmount * (100 - percent)) / 100 ?
			(mpPacked & ~65535) :
			(mpPacked & ~65535) | (((mpPacked & 65535) - (baseAmount * (100 - percent)) / 100) & 65535);
	}

	// Ticks the active status effects: removal rolls, duration countdown and per-turn health or stamina changes
	protected final void endTurn() {
		statusesChanged = false;
		if (statuses != null && statuses.length > 0) {
			for (int i = statuses.length - 1; i != -1; --i) {
				currentStatus = Status.types[(statuses[i] >> 8) & 255];
				boolean immunity = false;
				if (immuneTypes != null)
					for (int j = immuneTypes.length - 1; j != -1; --j)
						if (immuneTypes[j] == ((statuses[i] >> 8) & 255)) {
							immunity = true;
							break;
						}
				// An immune unit's entry is neither cured nor counted down, but its health and
				// stamina ticks still run.
				if (!immunity) {
					// The effect's cureChance is read as a per-tick removal chance, and it is
					// skipped for effects the unit is immune to.
					if (currentStatus.cureChance > Battlefield.random.nextInt(100)) {
						statusesChanged = true;
						statuses = Status.removeEntry((statuses[i] >> 8) & 255, statuses);
						continue;
					} else if (currentStatus.duration != 0) {
						// Example: a low byte of 2 counts 2, 1, 0 over two ticks and is removed on
						// the third, unless a cure roll removes it earlier.
						if ((statuses[i] & 255) == 0) {
							statusesChanged = true;
							statuses = Status.removeEntry((statuses[i] >> 8) & 255, statuses);
							continue;
						}
						// Only the low byte is decremented; the status id in the high byte is
						// kept.
						statuses[i] = (short)((statuses[i] & 65280) | ((statuses[i] & 255) - 1));
					}
				}
				if (currentStatus.healthTick != 0) {
					// healthTick bits: a low two-bit value of 1 means damage, otherwise heal; bit 7
					// makes healthAmount a percentage of the maximum health.
					if ((currentStatus.healthTick & 3) == 1) // Status effect damages user's health
						if ((currentStatus.healthTick & 128) != 0)
							takeDamage(((hpPacked >> 16) & 65535) * currentStatus.healthAmount / 100, 100, true, false);
						else
							takeDamage(currentStatus.healthAmount, 100, true, false);
					else if ((currentStatus.healthTick & 128) != 0)
						heal(((hpPacked >> 16) & 65535) * currentStatus.healthAmount / 100, 100);
					else
						heal(currentStatus.healthAmount, 100);
				}
				// Stamina changes pass percent 0, so the whole amount goes to stamina and health
				// is untouched.
				if (currentStatus.energyTick != 0) {
					if ((currentStatus.energyTick & 3) == 1) // Status effect drains user's stamina
						if ((currentStatus.energyTick & 128) != 0)
							takeDamage(((mpPacked >> 16) & 65535) * currentStatus.energyAmount / 100, 0, true, false);
						else
							takeDamage(currentStatus.energyAmount, 0, true, false);
					else if ((currentStatus.energyTick & 128) != 0)
						heal(((hpPacked >> 16) & 65535) * currentStatus.energyAmount / 100, 0);
					else
						heal(currentStatus.energyAmount, 0);
				}
			}
			// Stats are rebuilt once after the loop rather than after each removal.
			if (statusesChanged)
				recalcStats();
		}
	}

	/**
	 * idx is the roster index of the hero using the skill, or -1 when a monster uses it. A
	 * confused unit, unless takesPriority is set, turns the skill back on the hero. isFull is true
	 * when this unit stands exactly at the impact point, which selects the alternate effect if the
	 * skill has one.
	 */
	protected final void applySkill(Skill activeSkill, int idx, boolean isFull, boolean takesPriority) {
		missed = false;
		if (confusedCount != 0 && !takesPriority && idx >= 0) { Hero.unitRoster[idx].applySkill(activeSkill, true, this, true, false); return; }
		waitTicks = 18;
		// multiplied is true for a piercing skill or a heal; then defensive modifiers are not
		// subtracted.
		boolean multiplied = false;
		if (isFull && activeSkill.currentInfo().hasAltEffect)
			multiplied = (activeSkill.currentInfo().pierceFlags & 1) != 0 || ((activeSkill.currentInfo().altEffect & 128) == 0);
		else
			multiplied = (activeSkill.currentInfo().pierceFlags & 16) != 0 || ((activeSkill.currentInfo().effect & 128) == 0);
		int intermediateValue = 0, finalValue = 0;
		damageValue = 0;
		// Each damage entry carries its type in bits 16 to 23; the matching defensive modifiers
		// are subtracted and each entry is floored at 0 before summing.
		for (int j = activeSkill.damages.length - 1; j != -1; --j) {
			// Adding item value to damageValue (subtracting associated modifier first)
			intermediateValue = (activeSkill.damages[j] >> 16) & 255;
			finalValue = 0;
			if (!multiplied)
				for (int k = modifiers.length - 1; k != -1; --k)
					if (((modifiers[k] >> 16) & 255) == intermediateValue && (modifiers[k] & 32768) != 0)
						finalValue += (short)(modifiers[k] & 32767);
			intermediateValue = activeSkill.getDamage(j) - finalValue;
			damageValue += (intermediateValue < 0 ? 0 : intermediateValue);
		}
		// The alternate effect's high byte scales the total in percent. Example: 200 with a high
		// byte of 150 becomes 300; bit 7 then chooses damage over healing and the low 7 bits give
		// the health share.
		if (isFull && activeSkill.currentInfo().hasAltEffect) {
			damageValue = (short)(damageValue * ((activeSkill.currentInfo().altEffect >> 8) & 255) / 100);
			if ((activeSkill.currentInfo().altEffect & 128) == 0) {
				heal(damageValue, activeSkill.currentInfo().altEffect & 127);
				// Bit 12 marks a heal and bit 13 marks skill damage for drawEffect.
				damageValue |= 4096;
			} else {
				takeDamage(damageValue, activeSkill.currentInfo().altEffect & 127, false, true);
				if (statuses != null && statuses.length > 0) {
					statuses = Status.removeRandomEntry(statuses);
					recalcStats();
				}
				shakeTimer = damageValue > 0 ? (byte)8 : (byte)0;
				damageValue |= 8192;
				if (idx >= 0) boostTargetPriority(idx, damageValue & 1023);
			}
		} else {
			if ((activeSkill.currentInfo().effect & 128) == 0) {
				heal(damageValue, activeSkill.currentInfo().effect & 127);
				damageValue |= 4096;
			} else {
				takeDamage(damageValue, activeSkill.currentInfo().effect & 127, false, true);
				if (statuses != null && statuses.length > 0) {
					statuses = Status.removeRandomEntry(statuses);
					recalcStats();
				}
				shakeTimer = damageValue > 0 ? (byte)8 : (byte)0;
				damageValue |= 8192;
				if (idx >= 0) boostTargetPriority(idx, damageValue & 1023);
			}
		}
		// The drain's low 7 bits are a percent of the amount dealt, and bit 7 sends it to health
		// instead of stamina. Example: 80 dealt with drain 25 gives the hero 20.
		if (activeSkill.getDrain() != 0 && idx >= 0) {
			Hero.unitRoster[idx].heal(((damageValue & 1023) * (activeSkill.getDrain() & 127) / 100), (activeSkill.getDrain() & 128) != 0 ? 100 : 0, false);
		}
		// Bits 17 and up carry the skill icon, used for the icon drawn in drawEffect.
		damageValue |= activeSkill.icon << 17;
		// A negative chance is a cure chance for that status. Status id 0 defeats outright with
		// 3000 damage and ends the loop. missed is set when a status lands but no damage was
		// dealt, so drawEffect shows only the skill icon.
		for (int j = activeSkill.statusChances.length - 1; j != -1; --j) {
			if (activeSkill.getStatusChance(j) < 0) {
				if (-activeSkill.getStatusChance(j) > Battlefield.random.nextInt(100)) {
					statuses = Status.removeEntry(activeSkill.getStatusId(j), statuses);
					missed = ((damageValue & 1023) == 0);
					recalcStats();
				}
			} else if (activeSkill.getStatusChance(j) > Battlefield.random.nextInt(100)) {
				if (failsToResist(activeSkill.getStatusId(j))) {
					missed = ((damageValue & 1023) == 0);
					if (activeSkill.getStatusId(j) == 0) { takeDamage(3000, 100, true, true); break; }
					statuses = Status.addEntry(activeSkill.getStatusId(j), statuses);
					recalcStats();
				}
			}
		}
		// Recomputed here so a defeat from any of the steps above is seen, including the status-0
		// defeat.
		dead = (hpPacked & 65535) <= 0;
		// Only a party member's skill (idx >= 0) puts the canvas into reward mode.
		if (dead && idx >= 0) Battlefield.battleState = 0x20;
	}

	/**
	 * A status with no matching entry always fails to be resisted. statusResists must not be null.
	 */
	private boolean failsToResist(int statusId) {
		for (int i = statusResists.length - 1; i != -1; --i) {
			// Each entry packs a status ID in the high byte and a resist chance in the low byte; a
			// roll at or under the chance resists. Example: chance 30 resists on rolls 0 to 30.
			if (statusId == (((statusResists[i]) >> 8) & 255))
				if ((statusResists[i] & 255) >= Battlefield.random.nextInt(100))
					return false;
		}
		return true;
	}

	// Returns true if target is in range
	private boolean isTargetInRange() {
		// Range is Manhattan distance in pixels, and actionRange tiles are 16 pixels each. Spot
		// positions are shifted 16 down to match unit feet.
		return (Math.abs((target != null ? target.posX : Hero.unitRoster[targetIndex].posX) - posX) +
			Math.abs((target != null ? target.posY : Hero.unitRoster[targetIndex].posY + 16) - posY)) <= (actionRange << 4);
	}

	/**
	 * Carries out the planned action once the unit has finished moving: a monster strike under
	 * actionFlags bit 8, otherwise a skill or basic attack if the target is in range.
	 */
	protected final void beginTurn() {
		// Statuses with bit 1 or 4 drop the hero target, so no attack happens this turn.
		if ((actionFlags & 5) != 0) {
			targetIndex = -1;
		} else if ((actionFlags & 8) != 0) {
			// Hit targetUnitIndex if within range
			if (targetUnitIndex > 0 && Math.abs(Battlefield.monsters[targetUnitIndex].posX - posX) +
				Math.abs(Battlefield.monsters[targetUnitIndex].posY - posY) <= (actionRange << 4)) {
				animTimer = 6;
				Monster other = Battlefield.monsters[targetUnitIndex];
				other.waitTicks = 18;
				boolean hits = false, crits = false;
				// Uses the same facing rules as takeHeroAttack: same facing skips both rolls,
				// opposite facing allows evasion.
				if (facing == other.facing) {
					hits = crits = true;
				} else if ((facing | other.facing) != 10 && (facing | other.facing) != 5) {
					hits = true;
				}
				if (!crits && (accuracyEvasion >> 8) + accuracyBonus < Battlefield.random.nextInt(100)) {
					// Hit roll failed
					other.damageValue = 1 << 14;
				} else if (!hits && (other.accuracyEvasion & 255) > Battlefield.random.nextInt(100) && other.bindCount == 0) {
					// Target evaded
					other.damageValue = -32768;
				} else {
					// An attack hit
					other.damageValue = 0;
					// Offensive type-0 modifiers count three times; the target's defensive type-0
					// modifiers and the low half of its attackDefense are subtracted. Example:
					// offensive 10 gives 30, minus 5 and 12 leaves 13.
					for (int j = modifiers.length - 1; j != -1; --j)
						if ((modifiers[j] & 32768) == 0 && (modifiers[j] >> 16) == 0) other.damageValue += (short)((modifiers[j] & 32767) * 3);
					for (int j = other.modifiers.length - 1; j != -1; --j)
						if ((other.modifiers[j] >> 16) == 0 && (other.modifiers[j] & 32768) != 0) other.damageValue -= ((short)(other.modifiers[j] & 32767));
					other.damageValue -= (other.attackDefense & 65535);
					// A blocking status on the target zeroes the damage.
					other.damageValue = other.damageValue < 0 ? 0 : (other.blockCount != 0 ? 0 : (short)other.damageValue);
					other.shakeTimer = other.damageValue > 0 ? (byte)8 : (byte)0;
					// The crit chance and bonus come from this unit's own critChance and critBonus
					// bytes.
					if ((critChance & 255) > Battlefield.random.nextInt(100)) {
						other.damageValue += (other.damageValue * (critBonus & 255) / 100);
						other.damageValue |= (65536);
					}
					other.takeDamage(other.damageValue & 1023, 100, false, false);
					if (other.statuses != null && other.statuses.length > 0) {
						other.statuses = Status.removeRandomEntry(other.statuses);
						other.recalcStats();
					}
				}
				targetUnitIndex = -1;
			}
		} else if (targetIndex != -1 || target != null) {
			// isTargetInRange reads Hero.unitRoster[targetIndex] when target is null, so
			// targetIndex must then be a valid roster index.
			if (isTargetInRange()) {
				if (actionIndex > 0) {
					Skill chosenSkill = Skill.entries[actionIndex - 1];
					// tier 0 acts from the user's position, 1 on the target unit, 2 and 3 on the target spot
					switch (chosenSkill.tier) {
					case 0:
						executeSkill(chosenSkill, posX, posY - (target == null ? 16 : 0), target == null);
						break;
					case 1:
						executeSkill(chosenSkill, target.posX, target.posY, false);
						break;
					case 2: case 3:
						executeSkill(chosenSkill, Hero.unitRoster[targetIndex].posX, Hero.unitRoster[targetIndex].posY, target == null);
						break;
					}
				} else {
					// Basic attack
					if (Math.abs(Hero.unitRoster[targetIndex].posX - posX) +
						Math.abs(Hero.unitRoster[targetIndex].posY + 16 - posY) <= (actionRange << 4)) {
						// animTimer 6 makes draw show the ready frame for three counts and then
						// the attack frame for three, each count lasting two time ticks.
						animTimer = 6;
						Hero.unitRoster[targetIndex].resolveAttack(this);
						targetIndex = -1;
					}
				}
			}
		}
	}
	/**
	 * Pays the stamina cost only when current stamina covers it. normalizeRange is true when the
	 * skill is aimed at a hero spot; it moves the impact 16 pixels down to the hero's feet and
	 * makes the area hit heroes instead of monsters.
	 */
	private void executeSkill(Skill skill, int impactX, int impactY, boolean normalizeRange) {
		if ((mpPacked & 65535) - skill.getEnergyCost() >= 0)
			mpPacked = (mpPacked & -65536) | ((mpPacked & 65535) - skill.getEnergyCost());
		animTimer = 6;
		if (skill.currentInfo().impactAnimation > -1) {
			Battlefield.activeActor = Animation.sprites[(skill.currentInfo().impactAnimation >> 4) & 255].spawnCopy(
				impactX + 8, impactY + ((normalizeRange) ? 16 : 0));
			Battlefield.effects.addElement(Battlefield.activeActor);
			// When bit 0 of the skill level is set, the impact animation takes the user's facing.
			if ((skill.level & 1) != 0) {
				Battlefield.activeActor.direction = facing;
			}
			Battlefield.activeActor = null;
		}
		// The projectile flies from the user's position to the impact point.
		if (skill.currentInfo().projectileAnimation > -1) {
			Battlefield.projectile =
				(Animation.pool[(skill.currentInfo().projectileAnimation >> 4) & 255])
				.spawnCopy(impactX + 8, impactY + ((normalizeRange) ? 16 : 0));
			Battlefield.projectile.setTarget(posX + 8, posY, impactX + 8, impactY + ((normalizeRange) ? 16 : 0));
		}
		// From here impactY is in foot coordinates, matching the spots compared below.
		impactY += normalizeRange ? 16 : 0;
		// impactRadius is the horizontal extent of the area, impactHalf the vertical one
		int maxX = 0, maxY = 0, minX = 0, minY = 0, impactRadius = 0, impactHalf = 0; boolean areaOfEffect = normalizeRange, rectangle = false, frontRect = false, verticalRect = false;
		skill.setSelected(selectedSlot);
		// Kind 0 is a box centred on the impact; kind 1 is the front half of that box; kind 2 is a
		// diamond whose box is moved in front of the user; kind 3 is a diamond clipped to the
		// front half; kind 4 is a centred diamond. Depth runs along the facing, width across it.
		switch (skill.getKind()) {
		case 1:
			frontRect = true;
		case 0:
			rectangle = true;
			if ((facing & 5) != 0) {
				impactRadius = skill.getAreaDepth() << 4;
				impactHalf = skill.getAreaWidth() << 4;
			} else {
				impactRadius = skill.getAreaWidth() << 4;
				impactHalf = skill.getAreaDepth() << 4;
			}
			break;
		case 2:
			impactRadius = skill.getAreaWidth() << 4;
			impactHalf = skill.getAreaWidth() << 4;
			break;
		case 3:
			frontRect = true;
			impactRadius = skill.getAreaWidth() << 4;
			impactHalf = skill.getAreaWidth() << 4;
			break;
		case 4:
			verticalRect = true;
			impactRadius = skill.getAreaWidth() << 4;
			impactHalf = skill.getAreaWidth() << 4;
			break;
		}
		// Example: impact x 100 and width 2 give a 32-pixel radius and bounds 68 to 132; for kind
		// 2 facing right, the bounds become 100 to 132 and the diamond centre moves to 132.
		maxX = impactX + impactRadius; maxY = impactY + impactHalf;
		minX = impactX - impactRadius; minY = impactY - impactHalf;
		// Shift the area in front of the user along its facing
		if ((!rectangle || frontRect) && !verticalRect) {
			if ((facing & 1) != 0) {
				if (frontRect) minX = impactX;
				else { minX = impactX; impactX += impactRadius; }
			} else if ((facing & 4) != 0) {
				if (frontRect) maxX = impactX;
				else { maxX = impactX; impactX -= impactRadius; }
			} else if ((facing & 8) != 0) {
				if (frontRect) maxY = impactY;
				else { maxY = impactY; impactY -= impactHalf; }
			} else {
				if (frontRect) minY = impactY;
				else { minY = impactY; impactY += impactHalf; }
			}
		}
		// Dead units are skipped; a unit standing exactly on the impact point receives the full or
		// alternate effect.
		if (areaOfEffect) {
			for (int i = Hero.activeUnits.length - 1; i != -1; --i) {
				if (Hero.activeUnits[i].isDead) continue;
				int spotX = Hero.activeUnits[i].posX, spotY = Hero.activeUnits[i].posY + 16;
				if (spotX >= minX && spotY >= minY && spotX <= maxX && spotY <= maxY) {
					// Rectangle kinds take every unit inside the bounds; the others also need
					// Manhattan distance within the radius.
					if (rectangle || Math.abs(impactX - spotX) + Math.abs(impactY - spotY) <= impactRadius)
						Hero.activeUnits[i].applySkill(skill, (impactX == spotX && impactY == spotY), this, false, false);
				}
			}
		} else {
			for (int i = Battlefield.monsters.length - 1; i != -1; --i) {
				if (Battlefield.monsters[i].dead) continue;
				int spotX = Battlefield.monsters[i].posX, spotY = Battlefield.monsters[i].posY;
				if (spotX >= minX && spotY >= minY && spotX <= maxX && spotY <= maxY) {
					if (rectangle || Math.abs(impactX - spotX) + Math.abs(impactY - spotY) <= impactRadius)
						Battlefield.monsters[i].applySkill(skill, -1, (impactX == spotX && impactY == spotY), false);
				}
			}
		}
		// Both targets are cleared so the next beginAction plans a new one.
		targetIndex = -1; target = null;
	}

	/**
	 * Adds damage to the low 24 bits of each slot for that hero, keeping the roster index in the
	 * top byte.
	 */
	private void boostTargetPriority(int spotIndex, int damage) {
		for (int i = unitSlots.length - 1; i != -1; --i)
			if ((unitSlots[i] >>> 24) == spotIndex)
				unitSlots[i] = (unitSlots[i] & -16777216) | ((unitSlots[i] & 16777215) + damage);
	}

	/**
	 * Rebuilds all derived values from the base stats and the current statuses; it must run after
	 * any change to statuses. Percent multipliers compound: two statuses of 50 and 80 percent give
	 * 100 * 50 / 100 = 50, then 50 * 80 / 100 = 40.
	 */
	protected final void recalcStats() {
		attackScale = defenseScale = magicScale = resistScale = speedScale = 100; accuracyBonus = 0;
		blockCount = bindCount = ailmentMask = actionFlags = 0;
		if (statuses != null && statuses.length > 0) {
			for (int i = statuses.length - 1; i != -1; --i) {
				currentStatus = Status.types[(statuses[i] >> 8) & 255];
				attackScale *= (currentStatus.attackPercent & 255);
				attackScale /= 100;
				defenseScale *= (currentStatus.defensePercent & 255);
				defenseScale /= 100;
				magicScale *= (currentStatus.magicPercent & 255);
				magicScale /= 100;
				resistScale *= (currentStatus.resistPercent & 255);
				resistScale /= 100;
				speedScale *= (currentStatus.speedPercent & 255);
				speedScale /= 100;
				accuracyBonus += currentStatus.accuracyBonus;
				// Only the first matching flag is counted for each status: block, then bind, then
				// confuse.
				if ((currentStatus.specialFlags & 8) != 0)
					++blockCount;
				else if ((currentStatus.specialFlags & 4) != 0)
					++bindCount;
				else if ((currentStatus.specialFlags & 2) != 0)
					++confusedCount;
				// Status kind n sets bit n - 1 of actionFlags; kind 0 sets none. The bits read
				// elsewhere are 1, 4 and 5 (act but do not move), 8 (attack other units) and 32
				// (wander and skip the turn).
				if (currentStatus.kind > 0) actionFlags |= (1 << (currentStatus.kind - 1));
				ailmentMask |= currentStatus.ailments;
			}
		}
		// The random generator is created here when missing, and initSlots and the combat rolls
		// use it afterwards.
		if (Battlefield.random == null)
			Battlefield.random = new Random(System.currentTimeMillis());
		int attack = (baseAttack * attackScale / 100), defense = (baseDefense * defenseScale / 100), resist = (baseResist * resistScale / 100), magic = (baseMagic * magicScale / 100);
		// High 16 bits hold the maximum, low 16 bits the current value
		// A full value stays full after the maximum changes
		if (((hpPacked >> 16) & 65535) == (hpPacked & 65535))
			hpPacked = (hpPacked & -65536) | 65535;
		// Keeps only the current value; with a full bar the 65535 placeholder is then cut to the
		// new maximum, so 500 of 500 becomes 564 of 564.
		hpPacked = (hpPacked & 65535);
		// The new maximum is 12 percent of a 70/30 mix of adjusted magic and attack. Example:
		// magic 50, attack 40 gives (3500 + 1200) * 12 / 100 = 564.
		hpPacked |= (((magic * 70) + (attack * 30)) * 12 / 100) << 16;
		// Current must never be bigger than max
		if (((hpPacked >> 16) & 65535) < (hpPacked & 65535))
			hpPacked = (hpPacked & -65536) | (hpPacked >> 16);
		// Stamina
		if (((mpPacked >> 16) & 65535) == (mpPacked & 65535))
			mpPacked |= 65535;
		mpPacked = (mpPacked & 65535);
		// Stamina maximum uses the same 12 percent of a 70/30 mix, here of adjusted defense and
		// magic.
		mpPacked |= (((defense * 70) + (magic * 30)) * 12 / 100) << 16;
		if (((mpPacked >> 16) & 65535) < (mpPacked & 65535))
			mpPacked = (mpPacked & -65536) | (mpPacked >> 16);
		// attackDefense holds two packed values: the high 16 bits are attack * 5 - 9, clamped at 0,
		// and the low 16 bits are resist * 3 + attack - 18.
		attackDefense = (attack * 5) - 9;
		attackDefense = attackDefense < 0 ? 0 : (attackDefense << 16);
		attackDefense |= ((resist * 3) + (attack) - 18) & 65535;
		// Example: attack 3 and resist 2 give a high half of 6 and a low half of 6 + 3 - 18 = -9,
		// which is negative and cleared to 0.
		attackDefense = (short)attackDefense < 0 ? (attackDefense & (-65536)) : attackDefense;
		// Example: resist 25 and speedScale 100 give (2 + 5) * 100 / 100 = 7 steps per move
		// phase.
		speed = (byte)((2 + (resist & 255) / 5) * speedScale / 100);
	}

	/**
	 * Gives each party member a slot with its roster index and a random starting priority from 0
	 * to 4; Battlefield.random must already exist.
	 */
	protected final void initSlots(int partySize) {
		unitSlots = new int[partySize];
		for (int i = unitSlots.length - 1; i != -1; --i)
			unitSlots[i] = Hero.activeUnits[i].rosterIndex << 24 | Battlefield.random.nextInt(5);
	}
	// Sorts unitSlots by priority weighted with distance, then picks the next spot that is not dead
	private int selectNextTarget() {
		for (int i = unitSlots.length; i > 0; --i) {
			int least = i - 1;
			// Distance in tiles to the hero.
			int leastScore = Math.abs(posX - Hero.unitRoster[unitSlots[i - 1] >>> 24].posX) +
				Math.abs(posY - Hero.unitRoster[unitSlots[i - 1] >>> 24].posY + 16) >> 4;
			// Score is (hero bias + priority) divided by one plus a third of the distance.
			// Example: bias 6, priority 14 and 7 tiles give 20 / 3 = 6.
			leastScore = (getHeroBias(unitSlots[i - 1] >>> 24) + (unitSlots[i - 1] & 16777215)) / (1 + (leastScore / 3));
			for (int j = 0; j < i - 1; ++j) {
				int score = Math.abs(posX - Hero.unitRoster[unitSlots[j] >>> 24].posX) +
					Math.abs(posY - Hero.unitRoster[unitSlots[j] >>> 24].posY + 16) >> 4;
				if (leastScore > (score = (getHeroBias(unitSlots[j] >>> 24) + (unitSlots[j] & 16777215)) / (1 + (score / 3)))) {
					leastScore = score;
					least = j;
				}
			}
			// Each pass moves the lowest score to the end, so the array ends sorted with the
			// highest score at index 0.
			if (i - 1 != least) {
				// An XOR swap; i - 1 differs from least, so it never zeroes an entry.
				unitSlots[i - 1] ^= unitSlots[least];
				unitSlots[least] ^= unitSlots[i - 1];
				unitSlots[i - 1] ^= unitSlots[least];
			}
		}
		// Continues from the shared turnIndex and skips dead heroes; if the last one reached is
		// dead, -1 is returned. turnIndex must be below unitSlots.length on entry.
		do {
			targetIndex = unitSlots[turnIndex] >>> 24;
		} while (++turnIndex < unitSlots.length && Hero.unitRoster[targetIndex].isDead);
		if (Hero.unitRoster[targetIndex].isDead) targetIndex = -1;
		return targetIndex;
	}

	/**
	 * Makes up to four random draws, rejecting notThis and dead monsters, and returns -1 if none
	 * succeeds; the result is also kept in targetUnitIndex.
	 */
	private int pickRandomTarget(Monster notThis) {
		randomTries = 0;
		do {
			targetUnitIndex = Battlefield.random.nextInt(Battlefield.monsters.length);
			randomTries++;
			if (Battlefield.monsters[targetUnitIndex] == notThis || Battlefield.monsters[targetUnitIndex].dead) targetUnitIndex = -1;
		} while (targetUnitIndex < 0 && randomTries < 4);

		return targetUnitIndex;
	}

	/**
	 * Plans this unit's turn: drops dead targets, chooses an action and a target, and sets path.
	 * Wandering units plan nothing; under actionFlags bit 8 it paths to a random other monster.
	 */
	protected final void beginAction() {
		if ((actionFlags & 32) != 0) return;
		if ((actionFlags & 8) != 0) {
			if (targetUnitIndex != -1 && Battlefield.monsters[targetUnitIndex].dead) targetUnitIndex = -1;
			if (targetUnitIndex == -1) {
				if ((targetUnitIndex = pickRandomTarget(this)) < 0) {
					path = null;
					return;
				}
			}
			path = Battlefield.findPath(posX >> 4, posY >> 4, Battlefield.monsters[targetUnitIndex].posX >> 4, Battlefield.monsters[targetUnitIndex].posY >> 4, reach, false);
			return;
		}
		if (target != null) { if (target.dead) { targetIndex = -1; target = null; } }
		else if (targetIndex != -1 && Hero.unitRoster[targetIndex].isDead) {
			targetIndex = -1;
		}
		// The last monster at low health, scanned from the end of the list, becomes a support
		// target; this can be the unit itself.
		if (targetIndex == -1 && target == null) {
			int i = Battlefield.monsters.length - 1; targetIndex = -1;
			for (; i != -1; --i) {
				if (Battlefield.monsters[i].lowHealth && !Battlefield.monsters[i].dead) { targetIndex = i; break; }
			}
			if (targetIndex != -1) target = Battlefield.monsters[targetIndex];
			i = 0;
			// skillTable entries pack a skill id plus one in the top byte (0 is a basic attack), a
			// weight in bits 16 to 23 and a slot in the low 4 bits.
			if (skillTable.length == 0)
				actionIndex = -1;
			else {
				// Counts the weights of the eligible entries: basic attacks and damaging skills,
				// or every entry when a support target exists.
				for (int j = skillTable.length - 1; j != -1; --j) {
					if ((skillTable[j] >>> 24) == 0 || target != null || (Skill.entries[(skillTable[j] >>> 24) - 1].currentInfo().effect & 128) != 0)
						i += ((skillTable[j] >> 16) & 255);
				}
				// Random.nextInt needs a positive bound, so at least one eligible entry must have
				// a positive weight.
				int threshold = Battlefield.random.nextInt(i);
				i = 0;
				boolean chosen = false;
				// Example: weights 30, 50, 20 with threshold 65 scan from the end as 20, then 70,
				// so the middle entry is chosen.
				for (int j = skillTable.length - 1; j != -1; --j) {
					if ((skillTable[j] >>> 24) == 0 || target != null || (Skill.entries[(skillTable[j] >>> 24) - 1].currentInfo().effect & 128) != 0)
						i += ((skillTable[j] >> 16) & 255);
					else continue;
					if (threshold < i) {
						if ((skillTable[j] >>> 24) != 0) {
							// A skill blocked by the current ailments is passed over, and the scan
							// continues with the entries before it.
							if (!Skill.entries[(skillTable[j] >>> 24) - 1].isUsableWith(ailmentMask))
								continue;
							// Too little stamina for the chosen skill falls back to a basic
							// attack.
							if ((mpPacked & 65535) - Skill.entries[(skillTable[j] >>> 24) - 1].getEnergyCost() < 0) {
								target = null; actionIndex = 0; chosen = true; break;
							}
							// A tier-1 skill without a support target gets a random monster; a
							// rank-1 skill drops the support target and aims at a hero instead.
							if (target == null) {
								if (Skill.entries[(skillTable[j] >>> 24) - 1].tier == 1) {
									int picked = pickRandomTarget(null);
									target = picked < 0 ? null : Battlefield.monsters[picked];
								} else
									target = null;
							} else
								target = Skill.entries[(skillTable[j] >>> 24) - 1].rank == 1 ? null : target;
							selectedSlot = (byte)(skillTable[j] & 15);
						} else target = null;
						actionIndex = (skillTable[j] >>> 24);
						chosen = true;
						break;
					}
				}
				// No entry reached the threshold, so the unit uses a basic attack.
				if (!chosen) { actionIndex = 0; target = null; }
			}
			// A unit without skills does nothing this turn.
			if (actionIndex == -1) { targetIndex = -1; target = null; path = null; return; }
			turnIndex = 0;
			// Tries heroes in score order until one has a path or is already in range, with at
			// most one try per party slot.
			do {
				if (target == null)
					selectNextTarget();
				++turnIndex;
				if (actionIndex > 0) {
					Skill.entries[actionIndex - 1].setSelected(selectedSlot);
					if (Skill.entries[actionIndex - 1].tier == 0) {
						if (Skill.entries[actionIndex - 1].getKind() < 2)
							actionRange = Skill.entries[actionIndex - 1].getAreaDepth();
						else
							actionRange = Skill.entries[actionIndex - 1].getAreaWidth();
					} else {
						actionRange = Skill.entries[actionIndex - 1].getRange();
					}
				} else {
					target = null;
					actionRange = reach;
				}
				// Range for a tier-0 skill is its area depth for kinds 0 and 1 and its width
				// otherwise; other tiers use the skill range, and a basic attack uses reach.
				if (targetIndex >= 0 || target != null)
					path = Battlefield.findPath(posX >> 4, posY >> 4, target != null ? (target.posX >> 4) : (Hero.unitRoster[targetIndex].posX >> 4),
						target != null ? (target.posY >> 4) : (Hero.unitRoster[targetIndex].posY + 16 >> 4), actionRange, false);
			} while (path == null && turnIndex < unitSlots.length && !isTargetInRange());
		} else {
			// Use path to target if available
			// Otherwise search for another target
			path = Battlefield.findPath(posX >> 4, posY >> 4, target != null ? (target.posX >> 4) : (Hero.unitRoster[targetIndex].posX >> 4),
				target != null ? (target.posY >> 4) : (Hero.unitRoster[targetIndex].posY + 16 >> 4), actionRange, false);
			// An unreachable support target that is out of range is dropped, and the unit waits
			// for the next turn.
			if (target != null) {
				if (path == null && !isTargetInRange()) {
					target = null;
					targetIndex = -1;
					return;
				}
			} else {
				// A hero target without a path is replaced by the next hero in score order until
				// one has a path.
				turnIndex = 0;
				while (path == null && turnIndex < unitSlots.length) {
					selectNextTarget();
					++turnIndex;
					if (targetIndex != -1)
						path = Battlefield.findPath(posX >> 4, posY >> 4, (Hero.unitRoster[targetIndex].posX >> 4),
							(Hero.unitRoster[targetIndex].posY + 16 >> 4), actionRange, false);
				}
				if (path == null && !isTargetInRange()) {
					targetIndex = -1;
					return;
				}
			}
		}
	}
	protected final boolean isWandering() {
		if ((actionFlags & 32) != 0) return true;
		return false;
	}
	/**
	 * Returns the decoded skill label, or "Attacks" for a basic attack.
	 */
	protected final String getActionName() {
		if (actionIndex > 0)
			return Battlefield.decodeText(Skill.entries[actionIndex - 1].label);
		return "Attacks";
	}
	/**
	 * Returns the low byte of the first entry for that hero, or 0 when none matches.
	 */
	private int getHeroBias(int heroIndex) {
		if (heroBias == null) { return 0; }
		for (int i = 0; i < heroBias.length; ++i) {
			if (((heroBias[i] >> 8) & 255) == heroIndex)
				return (heroBias[i] & 255);
		}
		return 0;
	}

	// Chooses the monster sheet: the canvas loads image 29 when the largest size is 2.
	protected final int getSize() {
		return size;
	}

	/**
	 * Bit 7 of spriteIndex marks a 32-pixel-wide sprite.
	 */
	protected final boolean isWide() {
		return (spriteIndex & 128) != 0;
	}

	/**
	 * The sheet has 18 columns of 16 pixels and rows of 32 pixels. Example: cell 37 is column 1,
	 * row 2, at x 16, y 64. Anchor 17 is HCENTER and TOP, so the sprite is centred on posX + 8.
	 */
	protected final void paintSprite(Graphics g, int index) {
		g.setClip(posX - 8, posY - 16, 32, 32);
		Battlefield.drawRegion(g, MapObject.images[spriteIndex & 31],
			((frames[index] + frameOffset) % 18) << 4, ((frames[index] + frameOffset) / 18) << 5,
			spriteWidth, 32, 0, posX + 8, posY - 16, 17);
	}

	/**
	 * One icon per status, stacked every 18 pixels from the top at x 110.
	 */
	protected final void drawStatusIcons(Graphics g) {
		if (statuses != null)
			for (int i = statuses.length - 1; i != -1; --i) {
				Status.types[(statuses[i] >> 8) & 255].drawFrame(g, 110, 2 + i * 18);
			}
	}

	/**
	 * True when another monster's text is already drawn at that row.
	 */
	private boolean isOccupied(int testCoord) {
		for (int i = Battlefield.monsters.length - 1; i != -1; --i) {
			if (Battlefield.monsters[i] == this) continue;
			if (Battlefield.monsters[i].textY == testCoord) return true;
		}
		return false;
	}
	/**
	 * Moves this unit's text up in 16-pixel steps until it reaches a free row.
	 */
	private void shiftTextUp() {
		do { textOffset -= 16; } while (isOccupied(posY + textOffset));
	}
	/**
	 * Draws the floating result of the last hit only while no effect animation is playing.
	 * waitTicks goes down every other time tick, so the text lasts 36 ticks.
	 */
	protected final void drawEffect(Graphics g) {
		if (waitTicks != 0 && Battlefield.effects.isEmpty()) {
			// Checked first, so a failed hit roll takes precedence over the other bits.
			if ((damageValue & 65535 & 16384) != 0) {
				if (isOccupied(posY + textOffset))
					shiftTextUp();
				g.setClip(posX - 12, posY + textOffset - 40, 40, 32);
				Battlefield.drawRegion(g, Battlefield.iconSheet, 48, 80, 40, 12, 0, posX - 12, posY + textOffset - 16 + textBobOffsets[18 - waitTicks], 20);
			} else if ((damageValue & 65535 & ~32767) != 0) {
				if (isOccupied(posY + textOffset))
					shiftTextUp();
				g.setClip(posX - 16, posY + textOffset - 40, 47, 32);
				Battlefield.drawRegion(g, Battlefield.iconSheet, 0, 80, 47, 12, 0, posX - 16, posY + textOffset - 16 + textBobOffsets[18 - waitTicks], 20);
			} else {
				if (isOccupied(posY + textOffset))
					shiftTextUp();
				// The amount is drawn as three digits, hundreds, tens and units, each 7 pixels
				// wide. A heal (bit 12) reads the digit row at y 115 instead of 104. Example: 357
				// draws cells 3, 5 and 7.
				if ((damageValue & 1023) > 0) {
					g.setClip(posX - 10, posY + textOffset - 16 - 37, 37, 46);
					if ((damageValue & 65536) != 0)
						Battlefield.drawRegion(g, Battlefield.iconSheet, 16 * 12, 96, 37, 12, 0, posX - 10, posY - 29 + textBobOffsets[18 - waitTicks] + textOffset, 20);
					Battlefield.drawRegion(g, Battlefield.iconSheet, 0 + 7 * ((damageValue & 1023) / 100 % 10), 104 + (((damageValue & 65535 & 4096) != 0) ? 11 : 0), 7, 11, 0, posX - 2, posY - 16 + textBobOffsets[20 - waitTicks] + textOffset, 20);
					Battlefield.drawRegion(g, Battlefield.iconSheet, 0 + 7 * ((damageValue & 1023) / 10 % 10), 104 + (((damageValue & 65535 & 4096) != 0) ? 11 : 0), 7, 11, 0, posX + 5, posY - 16 + textBobOffsets[19 - waitTicks] + textOffset, 20);
					Battlefield.drawRegion(g, Battlefield.iconSheet, 0 + 7 * ((damageValue & 1023) % 10), 104 + (((damageValue & 65535 & 4096) != 0) ? 11 : 0), 7, 11, 0, posX + 12, posY - 16 + textBobOffsets[18 - waitTicks] + textOffset, 20);
				} else if (!missed) {
					// Zero damage with no status landed draws the 60-pixel text strip from row 92.
					g.setClip(posX - 22, posY + textOffset - 40, 60, 32);
					Battlefield.drawRegion(g, Battlefield.iconSheet, 0, 92, 60, 12, 0, posX - 22, posY + textOffset - 16 + textBobOffsets[18 - waitTicks], 20);
				}
				// The skill icon is drawn for skill damage, or on its own when only a status
				// landed.
				if (((damageValue & 65535 & 8192) != 0 && (damageValue & 1023) > 0) || missed) {
					// Skill icon taken from the icon bits of damageValue
					g.setClip(posX - (missed ? 0 : 22), posY - 14 - 26 + textOffset, 16, 32);
					// Icons sit in columns of seven 16-pixel cells starting at x 240, indexed by
					// icon + 2. Example: icon 5 gives index 7, at x 256, y 0.
					Battlefield.drawRegion(g, Battlefield.iconSheet, (240) + (0 + ((((damageValue >> 17) & 127) + 2) / 7) * 16), (((((damageValue >> 17) & 127) + 2) % 7)) * 16, 16, 16, 0, posX - (missed ? 0 : 22), posY - 18 + textBobOffsets[20 - waitTicks] + textOffset, 20);
				}
			}
			if ((Battlefield.currentTime & 1) == 0)
				--waitTicks;
			// textY records the row in use for other units' overlap checks and is reset when the
			// text ends.
			if (!(isShowingText = (waitTicks != 0))) {
				textY = -1;
				textOffset = 0;
			} else {
				textY = posY + textOffset;
			}
			Battlefield.needsRedraw = true;
		}
	}

	private int animTimer = 0;

	/**
	 * Draws the body, then the hit animation, then updates the shake. A dead unit skips the body
	 * but still finishes its hit animation.
	 */
	protected final void draw(Graphics g) {
		g.setClip(posX - 8, posY - 16, 32, 32);
		if (!dead) {
			if (animTimer > 0) {
				// The attack or idle frame packs an image index in the low 5 bits, a column in
				// bits 5 to 9 and a wide flag in bit 10; the row comes from the facing: up 0,
				// right 32, down 64, left 96.
				int frame = actionIndex > 0 ? attackFrame : idleFrame;
				// While animTimer is above 3 the second walking frame is shown as a ready pose.
				if (animTimer > 3) {
					Battlefield.drawRegion(g, MapObject.images[spriteIndex & 31],
						((frames[1] + frameOffset) % 18) << 4, ((frames[1] + frameOffset) / 18) << 5,
						spriteWidth, 32, 0, posX + 8, posY - 16, 17);
				} else {
					if ((facing & 8) != 0) {
						Battlefield.drawRegion(g, MapObject.images[frame & 31],
							((frame >> 5) & 31) << 4, 0,
							((frame & 1024) != 0) ? 32 : 16, 32, 0, posX + 8, posY - 16, 17);
					} else if ((facing & 4) != 0) {
						Battlefield.drawRegion(g, MapObject.images[frame & 31],
							((frame >> 5) & 31) << 4, 96,
							((frame & 1024) != 0) ? 32 : 16, 32, 0, posX + 8, posY - 16, 17);
					} else if ((facing & 2) != 0) {
						Battlefield.drawRegion(g, MapObject.images[frame & 31],
							((frame >> 5) & 31) << 4, 64,
							((frame & 1024) != 0) ? 32 : 16, 32, 0, posX + 8, posY - 16, 17);
					} else if ((facing & 1) != 0) {
						Battlefield.drawRegion(g, MapObject.images[frame & 31],
							((frame >> 5) & 31) << 4, 32,
							((frame & 1024) != 0) ? 32 : 16, 32, 0, posX + 8, posY - 16, 17);
					}
				}
				if ((Battlefield.currentTime & 1) == 0) {
					--animTimer;
				}
				return;
			}
			// While shaking, and with no projectile in flight, the sprite is drawn one pixel left
			// and right on alternate values.
			Battlefield.drawRegion(g, MapObject.images[spriteIndex & 31],
				((frames[frameIndex] + frameOffset) % 18) << 4, ((frames[frameIndex] + frameOffset) / 18) << 5,
				spriteWidth, 32, 0, posX + 8 + (shakeTimer > 0 && Battlefield.projectile == null ? (shakeTimer & 1) == 0 ? -1 : 1 : 0), posY - 16, 17);
		}
		if (overlay != null) {
			// The hit animation advances every other time tick and is dropped once animate returns
			// false.
			if ((Battlefield.currentTime & 1) == 0 && !overlay.animate()) overlay = null;
			else overlay.draw(g);
		}
		// The shake counts down only while effects are playing and no projectile is active; it is
		// cleared once the effects end.
		if (Battlefield.effects != null && !Battlefield.effects.isEmpty()) {
			if (Battlefield.projectile == null) {
				--shakeTimer;
			}
		} else {
			shakeTimer = 0;
		}
		if (waitTicks != 0) isShowingText = true;
	}

	/**
	 * Copies the type data and appearance; the array fields point to the same arrays as this unit.
	 * hpPacked, mpPacked, unitSlots and the derived stats are not copied, so recalcStats and
	 * initSlots must run before the copy acts.
	 */
	public final Monster copy() {
		Monster copy = new Monster();

		copy.frameOffset = frameOffset;
		copy.spriteWidth = spriteWidth;
		copy.posX = posX;
		copy.posY = posY;
		copy.facing = facing;
		copy.frames = frames;
		copy.frameIndex = frameIndex;

		copy.animSequence = animSequence;
		copy.expReward = expReward;
		copy.attackRange = attackRange;
		copy.defeatFlag = defeatFlag;
		copy.size = size;
		copy.typeId = typeId;
		copy.ignoresTerrain = ignoresTerrain;
		copy.skillTable = skillTable;
		copy.modifiers = modifiers;
		copy.heroBias = heroBias;
		copy.drops = drops;
		copy.immuneTypes = immuneTypes;
		copy.statusResists = statusResists;
		copy.idleFrame = idleFrame;
		copy.attackFrame = attackFrame;
		copy.spriteIndex = spriteIndex;
		copy.baseAttack = baseAttack;
		copy.baseDefense = baseDefense;
		copy.baseMagic = baseMagic;
		copy.baseResist = baseResist;
		copy.critChance = critChance;
		copy.critBonus = critBonus;
		copy.accuracyEvasion = accuracyEvasion;

		// Each immune type is added as a status entry, so the copy starts with it, and endTurn
		// neither cures it nor counts it down.
		if (immuneTypes != null) for (int i = immuneTypes.length - 1; i != -1; --i)
			statuses = Status.addEntry(copy.immuneTypes[i] & 255, statuses);
		copy.statuses = statuses;
		copy.reach = reach;
		copy.hitEffect = hitEffect;

		return copy;
	}
}
