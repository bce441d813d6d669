import java.util.Enumeration;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Unit2 {
	private Sprite overlay = null;
	protected static boolean hasDamageText = false;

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
	private byte[] frames = downFrames;
	private byte frameIndex, frameOffset;
	protected boolean dead = false;

	protected int kind = 0, posX, posY = 0, health = 0;
	private int stamina = 0;
	protected byte[] spriteFlags = null;
	protected short attack = 0, defense = 0, spawnColumn = 0;

	protected boolean ignoresTerrain = false;
	protected int[] skills = null;
	protected byte facing = 2;
	private byte selectedSlot = 0;
	private short[] buffs = null;
	protected short[] bonuses = null, growths = null, blockedSkills = null;
	private short idleFrame = 0, attackFrame = 0;
	private byte spriteWidth = 0, spriteIndex = 0;
	protected byte baseMobility = 0, baseArmor = 0, baseHealth = 0, baseSpirit = 0, critChance = 0, critMultiplier = 0, attackRange = 1, terrainType = 0;
	protected byte[] immunities = null;
	private byte shakeTimer = 0, retryLimit = 0;
	protected short evasion = 0;
	protected boolean defeated = false;
	private boolean lowHealth;

	private Unit2 target = null;

	protected static byte[] textBobOffsets = { -23, -23, -23, -19, -15, -11, -13, -11, -12, -11, -11, -11, -11, -11, -11, -11, -11, -11, -11, -11 };

	protected int modifiers[] = null;

	private int attackScale = 100, defenseScale = 100, speedScale = 100, accuracyScale = 100, evasionScale = 100;

	protected int turnBonus = 0, levelBonus = 0;
	private byte blockCount = 0, bindCount = 0, confusedTurns = 0, ailmentMask = 0, actionFlags = 0;
	private static Unit currentEffect = null;
	
	private int targetOrder[] = null, damageValue = -32768;
	private short waitTicks = 0;
	private static int stepCounter = 0;

	private static boolean buffsChanged = false;
	private boolean missed = false;

	private static byte turnIndex = 0;
	private int targetIndex = -1, actionIndex = 0;

	protected static Unit2[] unitList = null;
	private Enumeration path = null;
	private int moveRange = 1, targetUnitIndex = -1;
	private static PathNode currentWaypoint = null;
	protected byte idleAction = 0;

	private static int randomTries = 0;

	// Screen row of the floating damage text, used to keep texts from overlapping
	private int textY = -1, textOffset = 0;

	public Unit2() { }

	protected final void setIdleFrame(short frame) {
		idleFrame = frame;
	}

	protected final void setAttackFrame(short frame) {
		attackFrame = frame;
	}

	protected final void setFacing(byte dir) {
		if (facing != dir) {
			facing = dir;
			// Facing is a bit set checked in order up, left, down, right. Changing it does not
			// reset frameIndex.
			if ((facing & 8) != 0)
				frames = (spriteIndex & 0x80) == 0 ? upFrames : upFramesAlt;
			else if ((facing & 4) != 0)
				frames = (spriteIndex & 0x80) == 0 ? leftFrames : leftFramesAlt;
			else if ((facing & 2) != 0)
				frames = (spriteIndex & 0x80) == 0 ? downFrames : downFramesAlt;
			else if ((facing & 1) != 0)
				frames = (spriteIndex & 0x80) == 0 ? rightFrames : rightFramesAlt;
			Game.redraw = true;
		}
	}

	protected final void initAppearance(byte spriteIndex, byte spriteFrame) {
		this.spriteIndex = spriteIndex;
		this.frameOffset = spriteFrame;
		this.spriteWidth = (byte)((spriteIndex & 0x80) == 0 ? 16 : 32);
		// Setting facing to -1 first forces setFacing to pick a frame table even when the unit
		// already faces down.
		facing = -1; setFacing((byte)2);
	}

	protected final void setPosition(int x, int y) {
		posX = x; posY = y;
	}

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
		// Hero flag bit 14 keeps the hero position from following this unit.
		if ((Game.heroFlags & 16384) != 0) return;
		Game.heroX = posX;
		Game.heroY = posY;
		Game.redraw = true;
	}

	private void advanceFrame() {
		frameIndex = (byte)(++frameIndex % frames.length);
	}

	private void moveRight() {
		setFacing((byte)1);
		advanceFrame();
		posX += 4;
		if ((Game.heroFlags & 16384) != 0) return;
		Game.heroX = posX;
		Game.heroFacing = facing;
		Game.commitMove();
	}

	private void moveLeft() {
		setFacing((byte)4);
		advanceFrame();
		posX -= 4;
		if ((Game.heroFlags & 16384) != 0) return;
		Game.heroX = posX;
		Game.heroFacing = facing;
		Game.commitMove();
	}

	private void moveDown() {
		setFacing((byte)2);
		advanceFrame();
		posY += 4;
		if ((Game.heroFlags & 16384) != 0) return;
		Game.heroY = posY;
		Game.heroFacing = facing;
		Game.commitMove();
	}

	private void moveUp() {
		setFacing((byte)8);
		advanceFrame();
		posY -= 4;
		if ((Game.heroFlags & 16384) != 0) return;
		Game.heroY = posY;
		Game.heroFacing = facing;
		Game.commitMove();
	}

	private void faceTowardsUnit(Unit2 unit) {
		if (Math.abs(posX - unit.posX) > Math.abs(posY - unit.posY))
			setFacing(posX < unit.posX ? (byte)1 : (byte)4);
		else
			setFacing(posY < unit.posY ? (byte)2 : (byte)8);
	}

	private void faceTowardsSpot(Unit4 spot) {
		if (Math.abs(posX - spot.posX) > Math.abs(posY - (spot.posY + 16)))
			setFacing(posX < spot.posX ? (byte)1 : (byte)4);
		else
			setFacing(posY < spot.posY + 16 ? (byte)2 : (byte)8);
	}

	protected final void setPath(Enumeration p) {
		path = p;
	}

	protected final boolean stepAlongPath() {
		// While between 16-pixel tiles the unit keeps stepping 4 pixels in its facing, so a tile
		// takes 4 ticks; new waypoints are only taken on tile boundaries.
		if ((posX & 0xF) != 0 || (posY & 0xF) != 0) {
			advanceAlongPath();
			return true;
		} else if (path == null || !path.hasMoreElements()) {
			setFacing(idleAction); path = null;
			return false;
		} else {
			currentWaypoint = (PathNode)path.nextElement();
			// Horizontal distance is closed before vertical; a waypoint equal to the current tile
			// still moves up.
			if (posX < currentWaypoint.tileX << 4)
				moveRight();
			else if (posX > currentWaypoint.tileX << 4)
				moveLeft();
			else if (posY < currentWaypoint.tileY << 4)
				moveDown();
			else
				moveUp();
			return true;
		}
	}

	protected final boolean updateAi() {
		if ((posX & 0xF) != 0 || (posY & 0xF) != 0) {
			advanceAlongPath();
			return true;
		}
		if ((actionFlags & 32) != 0) {
			// stepCounter is static and shared by all units. Wandering stops once it passes
			// retryLimit.
			if (++stepCounter > retryLimit) { stepCounter = 0; return false; }
			for (int i = 0; i < 4; ++i) { switch (Game.random.nextInt(4)) {
			case 0:
				// A move is taken only when canMove returns false for that neighbouring tile; up
				// to four random directions are tried.
				if (!Game.canMove(posX >> 4, posY >> 4, posX >> 4, (posY >> 4) - 1, 5, false, false)) {
					moveUp();
					Game.refreshPaths();
					return true;
				}
				break;
			case 1:
				if (!Game.canMove(posX >> 4, posY >> 4, (posX >> 4) + 1, posY >> 4, 6, false, false)) {
					moveRight();
					Game.refreshPaths();
					return true;
				}
				break;
			case 2:
				if (!Game.canMove(posX >> 4, posY >> 4, posX >> 4, (posY >> 4) + 1, 7, false, false)) {
					moveDown();
					Game.refreshPaths();
					return true;
				}
				break;
			case 3:
				if (!Game.canMove(posX >> 4, posY >> 4, (posX >> 4) - 1, posY >> 4, 4, false, false)) {
					moveLeft();
					Game.refreshPaths();
					return true;
				}
				break;
			}}
			return true;
		} else if ((actionFlags & 7) != 0) {
			path = null;
			// Flags 1 and 4 skip turning entirely.
			if ((actionFlags & 5) != 0) ;
			else if (target != null) faceTowardsUnit(target);
			else if ((actionFlags & 8) != 0 && targetUnitIndex >= 0) faceTowardsUnit(Game.units[targetUnitIndex]);
			else if (targetIndex >= 0) faceTowardsSpot(Unit4.unitPool[targetIndex]);
			return false;
		} else if (path == null || !path.hasMoreElements()) {
			path = null;
			stepCounter = 0;
			if (target != null) faceTowardsUnit(target);
			else if ((actionFlags & 8) != 0 && targetUnitIndex >= 0) faceTowardsUnit(Game.units[targetUnitIndex]);
			else if (targetIndex >= 0) faceTowardsSpot(Unit4.unitPool[targetIndex]);
			return false;
		} else if (++stepCounter > retryLimit) {
			stepCounter = 0;
			if (target != null) faceTowardsUnit(target);
			else if ((actionFlags & 8) != 0 && targetUnitIndex >= 0) faceTowardsUnit(Game.units[targetUnitIndex]);
			else if (targetIndex >= 0) faceTowardsSpot(Unit4.unitPool[targetIndex]);
			return false;
		} else {
			currentWaypoint = (PathNode)path.nextElement();
			if (posX < currentWaypoint.tileX << 4)
				moveRight();
			else if (posX > currentWaypoint.tileX << 4)
				moveLeft();
			else if (posY < currentWaypoint.tileY << 4)
				moveDown();
			else
				moveUp();
			Game.refreshPaths();
			return true;
		}
	}

	/**
	 * Subtracts every defensive modifier for this skill ID. The high 16 bits hold the ID, bit 15
	 * marks it defensive and the low 15 bits hold the amount.
	 */
	private int reduceByModifiers(int skillID, int damage) {
		for (int i = modifiers.length - 1; i != -1; --i)
			if (modifiers[i] >> 16 == skillID && (modifiers[i] & 32768) != 0)
				damage -= ((short)(modifiers[i] & 32767));
		// Only results below -1 are clamped to zero, so -1 passes through; callers clamp again.
		return damage < -1 ? 0 : damage;
	}

	// i is the index of the attacking spot in Unit4.unitPool
	protected final void chooseAttack(int i) {
		missed = false; waitTicks = 18;
		Unit4 spot = Unit4.unitPool[i];
		boolean hits = false, crits = false;
		damageValue = 0;
		// Same facing means the attack comes from behind: it always hits and skips both the
		// accuracy and evasion rolls. Opposite facings (bit union 10 or 5) leave hits false, so
		// evasion may apply; side angles force hits.
		if (spot.facing == facing) {
			hits = crits = true;
		} else if ((spot.facing | facing) == 10 || (spot.facing | facing) == 5) {
			;
		} else {
			hits = true;
		}
		// The accuracy chance is in the high byte of critChance; a miss is stored as bit 14 of
		// damageValue.
		if (!crits && (spot.critChance >> 8) < Game.random.nextInt(100)) {
			// Hit roll failed
			damageValue = 1 << 14;
		} else if (!hits && (evasion & 255) > Game.random.nextInt(100) && bindCount == 0) {
			// Target evaded
			damageValue = -32768;
		} else {
			// An attack hit
			int damage;
			if (spot.equipSlots[4][0] > 0) {
				damage = 0;
				// The loop stops before category 0; category 0 is handled below from the raw
				// damage bonus.
				for (int j = Card.categories.length - 1; j != 0; --j) {
					int total = 0;
					for (int k = 0; k < 5; ++k) if (spot.equipSlots[4][k] > 0) {
						total += Card.skills[spot.equipSlots[4][k] - 1].valueFor(j);
					}
					damage += (short)reduceByModifiers(j, total);
				}
			} else {
				damage = 0;
			}
			// An active block effect skips the physical part of the damage but keeps the category
			// damage.
			if (blockCount == 0)
				damage += (short)reduceByModifiers(0, (spot.damageBonus - (turnBonus & 65535)));
			damage = damage < 0 ? 0 : (short)damage;
			damageValue = damage;
			shakeTimer = damageValue > 0 ? (byte)8 : (byte)0;
			// Crit chance comes from the high byte of baseAmount and the extra percent from the
			// low byte; bit 16 marks a crit for the text.
			if (((spot.baseAttack >> 8) & 255) > Game.random.nextInt(100)){
				damageValue += damageValue * (spot.baseAttack & 255) / 100;
				damageValue |= 65536;
			}
			// Only the low 10 bits are the amount, so damage above 1023 wraps in display and
			// application.
			takeDamage(damageValue & 1023, 100, false, i == 0);
			if (buffs != null && buffs.length > 0) {
				buffs = Unit.onHit(buffs);
				recalculateStats();
			}
			
			boostTargetPriority(i, damageValue & 1023);
			// Applying ailments from the incoming attack; chances after the first slot are divided by the skill's stack rank
			int rankAdjusted = 0;
			for (int j = 0; j < 5; ++j)
				if (spot.equipSlots[4][j] > 0) {
					short[] skills = Card.skills[spot.equipSlots[4][j] - 1].triggeredSkills;
					// The first slot triggers at full chance; later slots divide the chance by
					// their stack rank plus one. Example: 60 percent at rank 2 gives 20.
					rankAdjusted = j == 0 ? 1 : ((Card.skills[spot.equipSlots[4][j] - 1].stackCount >> 4) & 15) + 1;
					if (skills == null) continue;
					for (int k = skills.length - 1; k != -1; --k) {
						if ((skills[k] & 255) / rankAdjusted > Game.random.nextInt(100))
							if (isSkillBlocked((skills[k] >> 8) & 255)) {
								buffs = Unit.addSkill((skills[k] >> 8) & 255, buffs);
								recalculateStats();
							}
					}
				}
		}
	}

	protected final void heal(int baseAmount, int percent) {
		// Health packs the maximum in the high 16 bits and the current value in the low 16 bits;
		// the heal is clamped to the maximum. Example: max 120, current 100, baseAmount 40 at
		// percent 100 gives 140, so current becomes 120.
		health = ((health >> 16) & 65535) <= (health & 65535) + (baseAmount * percent) / 100 ?
			(health & ~65535) | ((health >> 16) & 65535) :
			(health & ~65535) | (((health & 65535) + (baseAmount * percent) / 100) & 65535);
		// Low health means at most 40 percent of the maximum; this divides by the maximum, so a
		// zero maximum throws.
		lowHealth = (100 * (health & 65535) / ((health >> 16) & 65535)) <= 40;
		// The share not given to health (100 - percent) goes to stamina, which is clamped to its
		// own maximum. Example: baseAmount 50 at percent 60 adds 30 health and 20 stamina.
		stamina = ((stamina >> 16) & 65535) <= (stamina & 65535) + (baseAmount * (100 - percent)) / 100 ? 
			(stamina & ~65535) | ((stamina >> 16) & 65535) :
			(stamina & ~65535) | (((stamina & 65535) + (baseAmount * (100 - percent)) / 100) & 65535);
	}

	private void takeDamage(int baseAmount, int percent, boolean ailmentDamage, boolean lowerStamina) {
		// A terrain overlay is only spawned for real incoming damage: not for ailment ticks, not
		// when the stamina flag is set, and only when terrainType is at least 1, since it indexes
		// pool slot terrainType - 1.
		if (baseAmount > 0 && !ailmentDamage && terrainType > 0 && !lowerStamina)
			overlay = Sprite.pool[terrainType - 1].copyAt(posX + 8, posY);
		// Any damage cancels the current spot target and path, so planning starts over next turn.
		targetIndex = -1; path = null;
		// A hit larger than the current value floors it at zero, so the low 16 bits never wrap
		// negative; the maximum in the high bits is kept.
		health = (health & 65535) < (baseAmount * percent) / 100 ? 
			(health & ~65535) :
			(health & ~65535) | (((health & 65535) - (baseAmount * percent) / 100) & 65535);
		// Defeat is latched once, so the applyHit calls on pool slots 2 and 3 run only on the
		// first defeating hit.
		if (!defeated) {
			defeated = (health & 65535) <= 0;
			lowHealth = !defeated && (100 * (health & 65535) / ((health >> 16) & 65535)) <= 40;
			if (defeated) {
				Unit4.unitPool[2].applyHit(spawnColumn, 0, false);
				Unit4.unitPool[3].applyHit(spawnColumn, 0, false);
			}
		}
		// Stamina takes the (100 - percent) share, so percent 100 only hits health and percent 0
		// only drains stamina.
		stamina = (stamina & 65535) < (baseAmount * (100 - percent)) / 100 ?
			(stamina & ~65535) :
			(stamina & ~65535) | (((stamina & 65535) - (baseAmount * (100 - percent)) / 100) & 65535);
	}

	// Ticks the active status effects: removal rolls, duration countdown and per-turn health or stamina changes
	protected final void updateStatusEffects() {
		buffsChanged = false;
		if (buffs != null && buffs.length > 0) {
			for (int i = buffs.length - 1; i != -1; --i) {
				currentEffect = Unit.templates[(buffs[i] >> 8) & 255];
				boolean immunity = false;
				if (immunities != null)
					for (int j = immunities.length - 1; j != -1; --j)
						if (immunities[j] == ((buffs[i] >> 8) & 255)) {
							immunity = true;
							break;
						}
				if (!immunity) {
					// The effect's defense field is read as a per-tick removal chance, and it is
					// skipped for effects the unit is immune to.
					if (currentEffect.defense > Game.random.nextInt(100)) {
						buffsChanged = true;
						buffs = Unit.removeSkill((buffs[i] >> 8) & 255, buffs);
						continue;
					} else if (currentEffect.attack != 0) {
						if ((buffs[i] & 255) == 0) {
							buffsChanged = true;
							buffs = Unit.removeSkill((buffs[i] >> 8) & 255, buffs);
							continue;
						}
						// The duration sits in the low byte; it counts down each tick and the
						// effect is removed when it reaches 0.
						buffs[i] = (short)((buffs[i] & 65280) | ((buffs[i] & 255) - 1));
					}
				}
				if (currentEffect.cooldown != 0) {
					// Cooldown bits: a low two-bit value of 1 means damage, otherwise heal; bit 7
					// makes rank a percentage of the maximum health.
					if ((currentEffect.cooldown & 3) == 1) // Status effect damages user's health
						if ((currentEffect.cooldown & 128) != 0)
							takeDamage(((health >> 16) & 65535) * currentEffect.rank / 100, 100, true, false);
						else
							takeDamage(currentEffect.rank, 100, true, false);
					else if ((currentEffect.cooldown & 128) != 0)
						heal(((health >> 16) & 65535) * currentEffect.rank / 100, 100);
					else
						heal(currentEffect.rank, 100);
				}
				if (currentEffect.stars != 0) {
					if ((currentEffect.stars & 3) == 1) // Status effect drains user's stamina
						if ((currentEffect.stars & 128) != 0)
							takeDamage(((stamina >> 16) & 65535) * currentEffect.cost / 100, 0, true, false);
						else
							takeDamage(currentEffect.cost, 0, true, false);
					else if ((currentEffect.stars & 128) != 0)
						heal(((health >> 16) & 65535) * currentEffect.cost / 100, 0);
					else
						heal(currentEffect.cost, 0);
				}
			}
			if (buffsChanged)
				recalculateStats();
		}
	}

	protected final void useSkill(Unit3 activeSkill, int idx, boolean isFull, boolean takesPriority) {
		missed = false;
		// A confused unit redirects the skill at the pool spot instead, unless the call takes
		// priority or has no spot index.
		if (confusedTurns != 0 && !takesPriority && idx >= 0) { Unit4.unitPool[idx].executeSkill(activeSkill, true, this, true, false); return; }
		waitTicks = 18;
		boolean multiplied = false;
		if (isFull && activeSkill.getState().visible)
			multiplied = (activeSkill.getState().bonus & 1) != 0 || ((activeSkill.getState().id & 128) == 0);
		else
			multiplied = (activeSkill.getState().bonus & 16) != 0 || ((activeSkill.getState().flags & 128) == 0);
		int intermediateValue = 0, finalValue = 0;
		damageValue = 0;
		for (int j = activeSkill.items.length - 1; j != -1; --j) {
			// Adding item value to damageValue (subtracting associated modifier first)
			intermediateValue = (activeSkill.items[j] >> 16) & 255;
			finalValue = 0;
			if (!multiplied)
				for (int k = modifiers.length - 1; k != -1; --k)
					if (((modifiers[k] >> 16) & 255) == intermediateValue && (modifiers[k] & 32768) != 0)
						finalValue += (short)(modifiers[k] & 32767);
			intermediateValue = activeSkill.getItemValue(j) - finalValue;
			damageValue += (intermediateValue < 0 ? 0 : intermediateValue);
		}
		if (isFull && activeSkill.getState().visible) {
			// The full-hit multiplier is a percentage in bits 8 to 15 of id; bit 7 picks damage
			// over heal and the low 7 bits give the health share.
			damageValue = (short)(damageValue * ((activeSkill.getState().id >> 8) & 255) / 100);
			if ((activeSkill.getState().id & 128) == 0) {
				heal(damageValue, activeSkill.getState().id & 127);
				// Bit 12 marks a heal and bit 13 marks skill damage for paintStatus.
				damageValue |= 4096;
			} else {
				takeDamage(damageValue, activeSkill.getState().id & 127, false, true);
				if (buffs != null && buffs.length > 0) {
					buffs = Unit.onHit(buffs);
					recalculateStats();
				}
				shakeTimer = damageValue > 0 ? (byte)8 : (byte)0;
				damageValue |= 8192;
				if (idx >= 0) boostTargetPriority(idx, damageValue & 1023);
			}
		} else {
			if ((activeSkill.getState().flags & 128) == 0) {
				heal(damageValue, activeSkill.getState().flags & 127);
				damageValue |= 4096;
			} else {
				takeDamage(damageValue, activeSkill.getState().flags & 127, false, true);
				if (buffs != null && buffs.length > 0) {
					buffs = Unit.onHit(buffs);
					recalculateStats();
				}
				shakeTimer = damageValue > 0 ? (byte)8 : (byte)0;
				damageValue |= 8192;
				if (idx >= 0) boostTargetPriority(idx, damageValue & 1023);
			}
		}
		if (activeSkill.getCost() != 0 && idx >= 0) {
			// Cost bit 7 sends the reflected share to health, otherwise to stamina; the low 7 bits
			// are the percent of the dealt amount.
			Unit4.unitPool[idx].applyHit(((damageValue & 1023) * (activeSkill.getCost() & 127) / 100), (activeSkill.getCost() & 128) != 0 ? 100 : 0, false);
		}
		// Bits 17 and up carry the skill icon, used for the icon drawn in paintStatus.
		damageValue |= activeSkill.icon << 17;
		for (int j = activeSkill.effects.length - 1; j != -1; --j) {
			// A negative effect value is a removal chance for that effect, and a positive one is
			// an apply chance.
			if (activeSkill.getEffectValue(j) < 0) {
				if (-activeSkill.getEffectValue(j) > Game.random.nextInt(100)) {
					buffs = Unit.removeSkill(activeSkill.getEffectId(j), buffs);
					missed = ((damageValue & 1023) == 0);
					recalculateStats();
				}
			} else if (activeSkill.getEffectValue(j) > Game.random.nextInt(100)) {
				if (isSkillBlocked(activeSkill.getEffectId(j))) {
					missed = ((damageValue & 1023) == 0);
					// Effect ID 0 is instant defeat: 3000 damage to health, and the rest of the
					// effects are skipped.
					if (activeSkill.getEffectId(j) == 0) { defeated = true; takeDamage(3000, 100, true, true); return; }
					buffs = Unit.addSkill(activeSkill.getEffectId(j), buffs);
					recalculateStats();
				}
			}
		}
		defeated = (health & 65535) <= 0;
	}

	private boolean isSkillBlocked(int skillID) {
		for (int i = blockedSkills.length - 1; i != -1; --i) {
			// Each entry packs a skill ID in the high byte and a resist chance in the low byte; a
			// roll at or under the chance resists. Example: chance 30 resists on rolls 0 to 30.
			if (skillID == (((blockedSkills[i]) >> 8) & 255))
				if ((blockedSkills[i] & 255) >= Game.random.nextInt(100))
					return false;
		}
		return true;
	}

	// Returns true if target is in range
	private boolean isTargetInRange() {
		// Range is Manhattan distance in pixels, and moveRange tiles are 16 pixels each. Spot
		// positions are shifted 16 down to match unit feet.
		return (Math.abs((target != null ? target.posX : Unit4.unitPool[targetIndex].posX) - posX) +
			Math.abs((target != null ? target.posY : Unit4.unitPool[targetIndex].posY + 16) - posY)) <= (moveRange << 4);
	}

	protected final void updateTurn() {
		if ((actionFlags & 5) != 0) {
			targetIndex = -1;
		} else if ((actionFlags & 8) != 0) {
			// Hit targetUnitIndex if within range
			if (targetUnitIndex > 0 && Math.abs(Game.units[targetUnitIndex].posX - posX) +
				Math.abs(Game.units[targetUnitIndex].posY - posY) <= (moveRange << 4)) {
				animTimer = 6;
				Unit2 spot = Game.units[targetUnitIndex];
				spot.waitTicks = 18;
				boolean hits = false, crits = false;
				if (facing == spot.facing) {
					hits = crits = true;
				} else if ((facing & 5) == 0 && (spot.facing & 5) == 0 || (facing & 10) == 0 && (spot.facing & 10) == 0) {
					hits = true;
				}
				if (!crits && (evasion >> 8) + levelBonus < Game.random.nextInt(100)) {
					// Hit roll failed
					spot.damageValue = 1 << 14;
				} else if (!hits && (spot.evasion & 255) > Game.random.nextInt(100) && spot.bindCount == 0) {
					// Target evaded
					spot.damageValue = -32768;
				} else {
					// An attack hit
					spot.damageValue = 0;
					for (int j = modifiers.length - 1; j != -1; --j)
						if ((modifiers[j] & 32768) == 0 && (modifiers[j] >> 16) == 0) spot.damageValue += (short)((modifiers[j] & 32767) * 3);
					for (int j = spot.modifiers.length - 1; j != -1; --j)
						if ((spot.modifiers[j] >> 16) == 0 && (spot.modifiers[j] & 32768) != 0) spot.damageValue -= ((short)(spot.modifiers[j] & 32767));
					spot.damageValue -= (spot.turnBonus & 65535);
					// The target's block effect cancels the damage entirely.
					spot.damageValue = spot.damageValue < 0 ? 0 : (spot.blockCount != 0 ? 0 : (short)spot.damageValue);
					spot.shakeTimer = spot.damageValue > 0 ? (byte)8 : (byte)0;
					if ((critChance & 255) > Game.random.nextInt(100)) {
						spot.damageValue += (spot.damageValue * (critMultiplier & 255) / 100);
						spot.damageValue |= (65536);
					}
					spot.takeDamage(spot.damageValue, 100, false, false);
					if (spot.buffs != null && spot.buffs.length > 0) {
						spot.buffs = Unit.onHit(spot.buffs);
						spot.recalculateStats();
					}
				}
				targetUnitIndex = -1;
			}
		} else if (targetIndex != -1 || target != null) {
			if (isTargetInRange()) {
				if (actionIndex > 0) {
					Unit3 chosenSkill = Unit3.units[actionIndex - 1];
					// rangeX 0 acts from the user's position, 1 on the target unit, 2 and 3 on the target spot
					switch (chosenSkill.rangeX) {
					case 0:
						// A self-centred skill with no unit target aims 16 pixels up, which
						// executeSkill offsets back.
						executeSkill(chosenSkill, posX, posY - (target == null ? 16 : 0), target == null);
						break;
					case 1:
						executeSkill(chosenSkill, target.posX, target.posY, false);
						break;
					case 2: case 3:
						executeSkill(chosenSkill, Unit4.unitPool[targetIndex].posX, Unit4.unitPool[targetIndex].posY, target == null);
						break;
					}
				} else {
					// Basic attack
					if (Math.abs(Unit4.unitPool[targetIndex].posX - posX) +
						Math.abs(Unit4.unitPool[targetIndex].posY + 16 - posY) <= (moveRange << 4)) {
						animTimer = 6;
						Unit4.unitPool[targetIndex].resolveAttack(this);
						targetIndex = -1;
					}
				}
			}
		}
	}
	private void executeSkill(Unit3 skill, int impactX, int impactY, boolean normalizeRange) {
		// Stamina is only spent when enough is left, but the skill is used either way.
		if ((stamina & 65535) - skill.getLevel() >= 0)
			stamina = (stamina & -65536) | ((stamina & 65535) - skill.getLevel());
		animTimer = 6;
		if (skill.getState().limitA > -1) {
			Game.tempSprite = Sprite.pool[(skill.getState().limitA >> 4) & 255].copyAt(
				impactX + 8, impactY + ((normalizeRange) ? 16 : 0));
			Game.sprites.addElement(Game.tempSprite);
			if ((skill.level & 1) != 0) {
				Game.tempSprite.direction = facing;
			}
			Game.tempSprite = null;
		}
		if (skill.getState().limitB > -1) {
			Game.currentSprite =
				(Sprite.activePool[(skill.getState().limitB >> 4) & 255])
				.copyAt(impactX + 8, impactY + ((normalizeRange) ? 16 : 0));
			Game.currentSprite.setTarget(posX + 8, posY, impactX + 8, impactY + ((normalizeRange) ? 16 : 0));
		}
		// From here impactY is in foot space, matching the spotY + 16 used below.
		impactY += normalizeRange ? 16 : 0;
		// impactRadius is the horizontal extent of the area, impactHalf the vertical one
		int maxX = 0, maxY = 0, minX = 0, minY = 0, impactRadius = 0, impactHalf = 0; boolean areaOfEffect = normalizeRange, rectangle = false, frontRect = false, verticalRect = false;
		skill.setState(selectedSlot);
		switch (skill.getKind()) {
		// Kind 1 is a rectangle anchored in front of the user, falling through into the kind 0
		// rectangle.
		case 1:
			frontRect = true;
		case 0:
			rectangle = true;
			if ((facing & 5) != 0) {
				// For horizontal facing the long axis (max) runs along x; for vertical facing it
				// runs along y.
				impactRadius = skill.getMaxDamage() << 4;
				impactHalf = skill.getMinDamage() << 4;
			} else {
				impactRadius = skill.getMinDamage() << 4;
				impactHalf = skill.getMaxDamage() << 4;
			}
			break;
		case 2:
			impactRadius = skill.getMinDamage() << 4;
			impactHalf = skill.getMinDamage() << 4;
			break;
		case 3:
			frontRect = true;
			impactRadius = skill.getMinDamage() << 4;
			impactHalf = skill.getMinDamage() << 4;
			break;
		case 4:
			verticalRect = true;
			impactRadius = skill.getMinDamage() << 4;
			impactHalf = skill.getMinDamage() << 4;
			break;
		}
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
		if (areaOfEffect) {
			for (int i = Unit4.allUnits.length - 1; i != -1; --i) {
				if (Unit4.allUnits[i].dead) continue;
				int spotX = Unit4.allUnits[i].posX, spotY = Unit4.allUnits[i].posY + 16;
				if (spotX >= minX && spotY >= minY && spotX <= maxX && spotY <= maxY) {
					// Diamond shapes use Manhattan distance against impactRadius only, so
					// impactHalf just bounds the box.
					if (rectangle || Math.abs(impactX - spotX) + Math.abs(impactY - spotY) <= impactRadius)
						Unit4.allUnits[i].executeSkill(skill, (impactX == spotX && impactY == spotY), this, false, false);
				}
			}
		} else {
			for (int i = Game.units.length - 1; i != -1; --i) {
				if (Game.units[i].defeated) continue;
				int spotX = Game.units[i].posX, spotY = Game.units[i].posY;
				if (spotX >= minX && spotY >= minY && spotX <= maxX && spotY <= maxY) {
					if (rectangle || Math.abs(impactX - spotX) + Math.abs(impactY - spotY) <= impactRadius)
						Game.units[i].useSkill(skill, -1, (impactX == spotX && impactY == spotY), false);
				}
			}
		}
		targetIndex = -1; target = null;
	}

	private void boostTargetPriority(int spotIndex, int damage) {
		for (int i = targetOrder.length - 1; i != -1; --i)
			if ((targetOrder[i] >>> 24) == spotIndex)
				targetOrder[i] = (targetOrder[i] & -16777216) | ((targetOrder[i] & 16777215) + damage);
	}

	protected final void recalculateStats() {
		// Every scale is reset to 100 percent and then multiplied by each active effect's
		// percentage, truncating after each one. Example: two 50 percent effects on attack give
		// 100 * 50 / 100 = 50, then 25.
		attackScale = defenseScale = speedScale = accuracyScale = evasionScale = 100; levelBonus = 0;
		blockCount = bindCount = ailmentMask = actionFlags = 0;
		if (buffs != null && buffs.length > 0) {
			for (int i = buffs.length - 1; i != -1; --i) {
				currentEffect = Unit.templates[(buffs[i] >> 8) & 255];
				attackScale *= (currentEffect.maxHp & 255);
				attackScale /= 100;
				defenseScale *= (currentEffect.maxMp & 255);
				defenseScale /= 100;
				speedScale *= (currentEffect.maxAttack & 255);
				speedScale /= 100;
				accuracyScale *= (currentEffect.maxDefense & 255);
				accuracyScale /= 100;
				evasionScale *= (currentEffect.maxSpeed & 255);
				evasionScale /= 100;
				levelBonus += currentEffect.speed;
				if ((currentEffect.level & 8) != 0)
					++blockCount;
				else if ((currentEffect.level & 4) != 0)
					++bindCount;
				else if ((currentEffect.level & 2) != 0)
					++confusedTurns;
				// Effect kind n sets bit n - 1 of actionFlags; kind 0 sets none. The bits read
				// elsewhere are 1, 4 and 5 (act but do not move), 8 (attack other units) and 32
				// (wander and skip the turn).
				if (currentEffect.kind > 0) actionFlags |= (1 << (currentEffect.kind - 1));
				ailmentMask |= currentEffect.exp;
			}
		}
		// The shared random source is created here if it is still missing, because the rolls
		// elsewhere need it.
		if (Game.random == null)
			Game.random = new Random(System.currentTimeMillis());
		int adjustedMobility = (baseMobility * attackScale / 100), adjustedArmor = (baseArmor * defenseScale / 100), adjustedSpirit = (baseSpirit * accuracyScale / 100), adjustedHealth = (baseHealth * speedScale / 100);
		// High 16 bits hold the maximum, low 16 bits the current value
		// A full value stays full after the maximum changes
		if (((health >> 16) & 65535) == (health & 65535))
			health = (health & -65536) | 65535;
		// Clearing the high bits before OR-ing in the new maximum stops old and new maximum bits
		// from mixing.
		health = (health & 65535);
		// The new maximum is 12 percent of a 70/30 mix of adjusted health and mobility. Example:
		// health 50, mobility 40 gives (3500 + 1200) * 12 / 100 = 564.
		health |= (((adjustedHealth * 70) + (adjustedMobility * 30)) * 12 / 100) << 16;
		// Current must never be bigger than max
		if (((health >> 16) & 65535) < (health & 65535))
			health = (health & -65536) | (health >> 16);
		// Stamina
		if (((stamina >> 16) & 65535) == (stamina & 65535))
			stamina |= 65535;
		stamina = (stamina & 65535);
		// Stamina maximum uses the same 12 percent of a 70/30 mix, here of adjusted armor and
		// health.
		stamina |= (((adjustedArmor * 70) + (adjustedHealth * 30)) * 12 / 100) << 16;
		if (((stamina >> 16) & 65535) < (stamina & 65535))
			stamina = (stamina & -65536) | (stamina >> 16);
		// turnBonus holds two packed values: the high 16 bits are mobility * 5 - 9, clamped at 0,
		// and the low 16 bits are spirit * 3 + mobility - 18.
		turnBonus = (adjustedMobility * 5) - 9;
		turnBonus = turnBonus < 0 ? 0 : (turnBonus << 16);
		turnBonus |= (adjustedSpirit * 3) + (adjustedMobility) - 18;
		// A negative low half is cleared to zero so it cannot borrow into the high half when read
		// through & 65535.
		turnBonus = (short)turnBonus < 0 ? (turnBonus & (-65536)) : turnBonus;
		// Example: spirit 25 and evasionScale 100 give (2 + 5) * 100 / 100 = 7 steps per move
		// phase.
		retryLimit = (byte)((2 + (adjustedSpirit & 255) / 5) * evasionScale / 100);
	}

	protected final void initTargetOrder(int endTeam) {
		targetOrder = new int[endTeam];
		for (int i = targetOrder.length - 1; i != -1; --i)
			targetOrder[i] = Unit4.allUnits[i].team << 24 | Game.random.nextInt(5);
	}
	// Sorts targetOrder by priority weighted with distance, then picks the next spot that is not dead
	private int selectNextTarget() {
		for (int i = targetOrder.length; i > 0; --i) {
			int largest = i - 1;
			int leastRemaining = Math.abs(posX - Unit4.unitPool[targetOrder[i - 1] >>> 24].posX) +
				Math.abs(posY - Unit4.unitPool[targetOrder[i - 1] >>> 24].posY + 16) >> 4;
			// Score is threat divided by 1 + tiles / 3, and the smallest score is moved to the end
			// each pass, so the order runs from high to low.
			leastRemaining = (getResistance(targetOrder[i - 1] >>> 24) + (targetOrder[i - 1] & 16777215)) / (1 + (leastRemaining / 3));
			for (int j = 0; j < i - 1; ++j) {
				int remaining = Math.abs(posX - Unit4.unitPool[targetOrder[j] >>> 24].posX) +
					Math.abs(posY - Unit4.unitPool[targetOrder[j] >>> 24].posY + 16) >> 4;
				if (leastRemaining > (remaining = (getResistance(targetOrder[j] >>> 24) + (targetOrder[j] & 16777215)) / (1 + (remaining / 3)))) {
					leastRemaining = remaining;
					largest = j;
				}
			}
			if (i - 1 != largest) {
				// An XOR swap; i - 1 differs from largest, so it never zeroes an entry.
				targetOrder[i - 1] ^= targetOrder[largest];
				targetOrder[largest] ^= targetOrder[i - 1];
				targetOrder[i - 1] ^= targetOrder[largest];
			}
		}
		// turnIndex is static and shared, and it advances past dead spots; the loop may end on a
		// dead one, caught below.
		do {
			targetIndex = targetOrder[turnIndex] >>> 24;
		} while (++turnIndex < targetOrder.length && Unit4.unitPool[targetIndex].dead);
		if (Unit4.unitPool[targetIndex].dead) targetIndex = -1;
		return targetIndex;
	}

	private int pickRandomTarget(Unit2 notThis) {
		randomTries = 0;
		do {
			// Gives up after 4 tries and returns -1, even if a live unit exists.
			targetUnitIndex = Game.random.nextInt(Game.units.length);
			randomTries++;
			if (Game.units[targetUnitIndex] == notThis || Game.units[targetUnitIndex].defeated) targetUnitIndex = -1;
		} while (targetUnitIndex < 0 && randomTries < 4);

		return targetUnitIndex;
	}

	protected final void planMove() {
		if ((actionFlags & 32) != 0) return;
		if ((actionFlags & 8) != 0) {
			if (targetUnitIndex != -1 && Game.units[targetUnitIndex].defeated) targetUnitIndex = -1;
			if (targetUnitIndex == -1) {
				if ((targetUnitIndex = pickRandomTarget(this)) < 0) {
					path = null;
					return;
				}
			}
			path = Game.findPath(posX >> 4, posY >> 4, Game.units[targetUnitIndex].posX >> 4, Game.units[targetUnitIndex].posY >> 4, attackRange, false);
			return;
		}
		if (target != null) { if (target.defeated) { targetIndex = -1; target = null; } }
		else if (targetIndex != -1 && Unit4.unitPool[targetIndex].dead) {
			targetIndex = -1;
		}
		if (targetIndex == -1 && target == null) {
			int i = Game.units.length - 1; targetIndex = -1;
			for (; i != -1; --i) {
				// A low-health unit is preferred as a unit target.
				if (Game.units[i].lowHealth && !Game.units[i].defeated) { targetIndex = i; break; }
			}
			if (targetIndex != -1) target = Game.units[targetIndex];
			i = 0;
			if (skills.length == 0)
				actionIndex = -1;
			else {
				for (int j = skills.length - 1; j != -1; --j) {
					// Weights are bits 16 to 23, the skill number is the top byte, with 0 meaning
					// a basic attack. Skills that need a target count only when a target exists or
					// when flag bit 7 is set.
					if ((skills[j] >>> 24) == 0 || target != null || (Unit3.units[(skills[j] >>> 24) - 1].getState().flags & 128) != 0)
						i += ((skills[j] >> 16) & 255);
				}
				// nextInt throws if every weight is zero.
				int threshold = Game.random.nextInt(i);
				i = 0;
				boolean chosen = false;
				for (int j = skills.length - 1; j != -1; --j) {
					if ((skills[j] >>> 24) == 0 || target != null || (Unit3.units[(skills[j] >>> 24) - 1].getState().flags & 128) != 0)
						i += ((skills[j] >> 16) & 255);
					else continue;
					if (threshold < i) {
						if ((skills[j] >>> 24) != 0) {
							// A skill blocked by the current ailments is skipped and the walk goes
							// on to later entries.
							if (!Unit3.units[(skills[j] >>> 24) - 1].lacksFlag(ailmentMask))
								continue;
							// Not enough stamina falls back to a basic attack.
							if ((stamina & 65535) - Unit3.units[(skills[j] >>> 24) - 1].getLevel() < 0) {
								target = null; actionIndex = 0; chosen = true; break;
							}
							if (target == null) {
								if (Unit3.units[(skills[j] >>> 24) - 1].rangeX == 1) {
									int picked = pickRandomTarget(null);
									target = picked < 0 ? null : Game.units[picked];
								} else
									target = null;
							} else
								target = Unit3.units[(skills[j] >>> 24) - 1].rangeY == 1 ? null : target;
							// The low 4 bits pick the skill state slot.
							selectedSlot = (byte)(skills[j] & 15);
						} else target = null;
						actionIndex = (skills[j] >>> 24);
						chosen = true;
						break;
					}
				}
				if (!chosen) { actionIndex = 0; target = null; }
			}
			if (actionIndex == -1) { targetIndex = -1; target = null; path = null; return; }
			turnIndex = 0;
			do {
				if (target == null)
					selectNextTarget();
				++turnIndex;
				if (actionIndex > 0) {
					Unit3.units[actionIndex - 1].setState(selectedSlot);
					if (Unit3.units[actionIndex - 1].rangeX == 0) {
						if (Unit3.units[actionIndex - 1].getKind() < 2)
							moveRange = Unit3.units[actionIndex - 1].getMaxDamage();
						else
							moveRange = Unit3.units[actionIndex - 1].getMinDamage();
					} else {
						moveRange = Unit3.units[actionIndex - 1].getRank();
					}
				} else {
					target = null;
					moveRange = attackRange;
				}
				if (targetIndex >= 0 || target != null)
					path = Game.findPath(posX >> 4, posY >> 4, target != null ? (target.posX >> 4) : (Unit4.unitPool[targetIndex].posX >> 4),
						target != null ? (target.posY >> 4) : (Unit4.unitPool[targetIndex].posY + 16 >> 4), moveRange, false);
			} while (path == null && turnIndex < targetOrder.length && !isTargetInRange());
		} else {
			// Use path to target if available
			// Otherwise search for another target
			path = Game.findPath(posX >> 4, posY >> 4, target != null ? (target.posX >> 4) : (Unit4.unitPool[targetIndex].posX >> 4),
				target != null ? (target.posY >> 4) : (Unit4.unitPool[targetIndex].posY + 16 >> 4), moveRange, false);
			if (target != null) {
				if (path == null && !isTargetInRange()) {
					target = null;
					targetIndex = -1;
					return;
				}
			} else {
				turnIndex = 0;
				while (path == null && turnIndex < targetOrder.length) {
					selectNextTarget();
					++turnIndex;
					if (targetIndex != -1)
						path = Game.findPath(posX >> 4, posY >> 4, (Unit4.unitPool[targetIndex].posX >> 4),
							(Unit4.unitPool[targetIndex].posY + 16 >> 4), moveRange, false);
				}
				if (path == null && !isTargetInRange()) {
					targetIndex = -1;
					return;
				}
			}
		}
	}
	protected final boolean isTurnSkipped() {
		if ((actionFlags & 32) != 0) return true;
		return false;
	}
	protected final String getActionName() {
		if (actionIndex > 0)
			return Game.localize(Unit3.units[actionIndex - 1].name);
		return "Attacks";
	}
	private int getResistance(int skillID) {
		if (bonuses == null) { return 0; }
		for (int i = 0; i < bonuses.length; ++i) {
			if (((bonuses[i] >> 8) & 255) == skillID)
				return (bonuses[i] & 255);
		}
		return 0;
	}

	protected final boolean isAlly() {
		return (spriteIndex & 128) != 0;
	}

	protected final void paintSprite(Graphics g, int index) {
		g.setClip(posX - 8, posY - 16, 32, 32);
		// The sheet is 18 cells wide, with 16-pixel columns and 32-pixel rows. The high bit of
		// spriteIndex picks the wide frame sets, which move two cells per step.
		Game.drawRegion(g, Mover.tileImages[spriteIndex & 31],
			((frames[index] + frameOffset) % 18) << 4, ((frames[index] + frameOffset) / 18) << 5,
			spriteWidth, 32, posX + 8, posY - 16, 17);
	}

	protected final void paintAttackIcons(Graphics g) {
		if (buffs != null)
			for (int i = buffs.length - 1; i != -1; --i) {
				Unit.templates[(buffs[i] >> 8) & 255].paintIcon(g, 158, 2 + i * 18);
			}
	}

	private boolean isOccupied(int testCoord) {
		for (int i = Game.units.length - 1; i != -1; --i) {
			if (Game.units[i] == this) continue;
			if (Game.units[i].textY == testCoord) return true;
		}
		return false;
	}
	private void shiftTextUp() {
		// The text moves up 16 pixels at a time until no other unit's text shares that row.
		do { textOffset -= 16; } while (isOccupied(posY + textOffset));
	}
	protected final void paintStatus(Graphics g) {
		if (waitTicks != 0 && Game.sprites.isEmpty()) {
			// Bit 14 is a miss, and bit 15 or a negative value is an evasion.
			if ((damageValue & 65535 & 16384) != 0) {
				if (isOccupied(posY + textOffset))
					shiftTextUp();
				g.setClip(posX - 12, posY + textOffset - 40, 40, 32);
				Game.drawRegion(g, Game.textSheet, 48, 80, 40, 12, posX - 12, posY + textOffset - 16 + textBobOffsets[18 - waitTicks], 20);
			} else if ((damageValue & 65535 & ~32767) != 0) {
				if (isOccupied(posY + textOffset))
					shiftTextUp();
				g.setClip(posX - 16, posY + textOffset - 40, 47, 32);
				Game.drawRegion(g, Game.textSheet, 0, 80, 47, 12, posX - 16, posY + textOffset - 16 + textBobOffsets[18 - waitTicks], 20);
			} else {
				if (isOccupied(posY + textOffset))
					shiftTextUp();
				if ((damageValue & 1023) > 0) {
					g.setClip(posX - 10, posY + textOffset - 16 - 37, 37, 46);
					if ((damageValue & 65536) != 0)
						Game.drawRegion(g, Game.textSheet, 16 * 12, 96, 37, 12, posX - 10, posY - 29 + textBobOffsets[18 - waitTicks] + textOffset, 20);
					// Each digit is drawn with a different bob index so they bounce one after
					// another. A heal uses the second digit row.
					Game.drawRegion(g, Game.textSheet, 0 + 7 * ((damageValue & 1023) / 100 % 10), 104 + (((damageValue & 65535 & 4096) != 0) ? 11 : 0), 7, 11, posX - 2, posY - 16 + textBobOffsets[20 - waitTicks] + textOffset, 20);
					Game.drawRegion(g, Game.textSheet, 0 + 7 * ((damageValue & 1023) / 10 % 10), 104 + (((damageValue & 65535 & 4096) != 0) ? 11 : 0), 7, 11, posX + 5, posY - 16 + textBobOffsets[19 - waitTicks] + textOffset, 20);
					Game.drawRegion(g, Game.textSheet, 0 + 7 * ((damageValue & 1023) % 10), 104 + (((damageValue & 65535 & 4096) != 0) ? 11 : 0), 7, 11, posX + 12, posY - 16 + textBobOffsets[18 - waitTicks] + textOffset, 20);
				} else if (!missed) {
					g.setClip(posX - 22, posY + textOffset - 40, 60, 32);
					Game.drawRegion(g, Game.textSheet, 0, 92, 60, 12, posX - 22, posY + textOffset - 16 + textBobOffsets[18 - waitTicks], 20);
				}
				if (((damageValue & 65535 & 8192) != 0 && (damageValue & 1023) > 0) || missed) {
					// Skill icon taken from the icon bits of damageValue
					g.setClip(posX - (missed ? 0 : 22), posY - 14 - 26 + textOffset, 16, 32);
					// The icon grid is 7 cells tall starting at x 240; the index is offset by 2.
					Game.drawRegion(g, Game.textSheet, (240) + (0 + ((((damageValue >> 17) & 127) + 2) / 7) * 16), (((((damageValue >> 17) & 127) + 2) % 7)) * 16, 16, 16, posX - (missed ? 0 : 22), posY - 18 + textBobOffsets[20 - waitTicks] + textOffset, 20);
				}
			}
			// Counters step down every other frame.
			if ((Game.frameFlags & 1) == 0)
				--waitTicks;
			if (!(hasDamageText = (waitTicks != 0))) {
				textY = -1;
				textOffset = 0;
			} else {
				textY = posY + textOffset;
			}
			Game.redraw = true;
		}
	}

	private int animTimer = 0;

	protected final void paintUnit(Graphics g) {
		g.setClip(posX - 8, posY - 16, 32, 32);
		if (!defeated) {
			if (animTimer > 0) {
				int frame = actionIndex > 0 ? attackFrame : idleFrame;
				// Wind-up shows walk frame 1 for the first ticks, then the pose from the frame's
				// bits: image in the low 5 bits, column in bits 5 to 9, bit 10 for width. The row
				// comes from the facing.
				if (animTimer > 3) {
					Game.drawRegion(g, Mover.tileImages[spriteIndex & 31],
						((frames[1] + frameOffset) % 18) << 4, ((frames[1] + frameOffset) / 18) << 5,
						spriteWidth, 32, posX + 8, posY - 16, 17);
				} else {
					if ((facing & 8) != 0) {
						Game.drawRegion(g, Mover.tileImages[frame & 31],
							((frame >> 5) & 31) << 4, 0,
							((frame & 1024) != 0) ? 32 : 16, 32, posX + 8, posY - 16, 17);
					} else if ((facing & 4) != 0) {
						Game.drawRegion(g, Mover.tileImages[frame & 31],
							((frame >> 5) & 31) << 4, 96,
							((frame & 1024) != 0) ? 32 : 16, 32, posX + 8, posY - 16, 17);
					} else if ((facing & 2) != 0) {
						Game.drawRegion(g, Mover.tileImages[frame & 31],
							((frame >> 5) & 31) << 4, 64,
							((frame & 1024) != 0) ? 32 : 16, 32, posX + 8, posY - 16, 17);
					} else if ((facing & 1) != 0) {
						Game.drawRegion(g, Mover.tileImages[frame & 31],
							((frame >> 5) & 31) << 4, 32,
							((frame & 1024) != 0) ? 32 : 16, 32, posX + 8, posY - 16, 17);
					}
				}
				if ((Game.frameFlags & 1) == 0) {
					--animTimer;
				}
				return;
			}
			Game.drawRegion(g, Mover.tileImages[spriteIndex & 31],
				((frames[frameIndex] + frameOffset) % 18) << 4, ((frames[frameIndex] + frameOffset) / 18) << 5,
				spriteWidth, 32, posX + 8 + (shakeTimer > 0 && Game.currentSprite == null ? (shakeTimer & 1) == 0 ? -1 : 1 : 0), posY - 16, 17);
		}
		if (overlay != null) {
			if ((Game.frameFlags & 1) == 0 && !overlay.advanceFrame()) overlay = null;
			else overlay.paint(g);
		}
		if (Game.sprites != null && !Game.sprites.isEmpty()) {
			if (Game.currentSprite == null) {
				--shakeTimer;
			}
		} else {
			shakeTimer = 0;
		}
		if (waitTicks != 0) hasDamageText = true;
	}

	public final Unit2 copy() {
		Unit2 temp = new Unit2();

		temp.frameOffset = frameOffset;
		temp.spriteWidth = spriteWidth;
		temp.posX = posX;
		temp.posY = posY;
		temp.facing = facing;
		temp.frames = frames;
		temp.frameIndex = frameIndex;

		temp.spriteFlags = spriteFlags;
		temp.attack = attack;
		temp.defense = defense;
		temp.spawnColumn = spawnColumn;
		temp.kind = kind;
		temp.ignoresTerrain = ignoresTerrain;
		temp.skills = skills;
		temp.modifiers = modifiers;
		temp.bonuses = bonuses;
		temp.growths = growths;
		temp.immunities = immunities;
		temp.blockedSkills = blockedSkills;
		temp.idleFrame = idleFrame;
		temp.attackFrame = attackFrame;
		temp.spriteIndex = spriteIndex;
		temp.baseMobility = baseMobility;
		temp.baseArmor = baseArmor;
		temp.baseHealth = baseHealth;
		temp.baseSpirit = baseSpirit;
		temp.critChance = critChance;
		temp.critMultiplier = critMultiplier;
		temp.evasion = evasion;

		// Immunities are added to this unit's buffs, not the copy's, and the copy shares the same
		// array.
		if (immunities != null) for (int i = immunities.length - 1; i != -1; --i)
			buffs = Unit.addSkill(temp.immunities[i] & 255, buffs);
		temp.buffs = buffs;
		temp.attackRange = attackRange;
		temp.terrainType = terrainType;

		return temp;
	}
}
