/*
 * Models one combatant or party member: packed progression data (level, experience, skill slots
 * and equipment), combat stats derived from perks, equipped items and skill cards, hit resolution
 * into a packed attackResult, and tile-by-tile movement along a path. recalculateStats is the hub
 * that rebuilds every derived stat, and level-ups, perk changes and deaths all call it after
 * changing its inputs. performAttack and castSpell fill attackResult and animFrames, which
 * drawUnit and drawDamageNumbers then animate frame by frame. Static fields hold shared state: the
 * party and roster, gold, the item lists, scripted-move data, and scratch values such as loopIndex
 * and totalStatA..D, which any nested call that uses them overwrites.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Target
{
	/**
	 * Pixel position of the top-left of a 16x32 sprite. Tile coordinates are pos >> 4, and the
	 * feet tile is (posY >> 4) + 1.
	 */
	public int posX, posY;

	/**
	 * One-shot animation drawn over the unit. drawUnit drops it once its advanceFrame returns
	 * false.
	 */
	private AnimatedSprite effect = null;
	/**
	 * Horizontal cell, in 16-pixel units, of the flash frame taken from sheet 6.
	 */
	public byte spriteCol = 0;
	/**
	 * While positive, drawUnit draws the flash frame instead of the sprite and decrements this
	 * every fourth frameTime2 tick.
	 */
	public byte flashTimer = 0;
	/**
	 * Sheet and first frame recorded by setAnimation(..., true); setPreparing(false) restores
	 * them.
	 */
	private byte baseSheet = 0;
	private short baseAnim = 0;
	public byte [] extraBytes = null;
	public byte kind = 0;

	/**
	 * currentFrames stays null until setAnimation or setFacing picks a cycle, so one of them must
	 * run before drawSprite.
	 */
	public Target(final byte spriteSet, final byte kind)
	{
		this.kind = kind;
		this.spriteSet = spriteSet;
		this.baseSheet = spriteSet;
	}

	/**
	 * Writes the static flag, so it hides or shows every Target, not just this one.
	 */
	public final void setDrawEnabled(final boolean enabled)
	{
		Target.drawEnabled = enabled;
	}

	/**
	 * Static, shared by all units: true while any unit still has damage-number frames to play.
	 */
	public static boolean animating = false;
	// entries: card index << 4 | current level
	public short [] skillSlots = null;
	/**
	 * Entries are type << 8 | amount; type 0 adds to defense and other types add to
	 * elementBonuses[type] in recalculateStats.
	 */
	public short [] passiveSlots = null;
	/**
	 * Entries are resistance index << 8 | amount, summed into resistances.
	 */
	public short [] statusSlots = null;
	/**
	 * Rebuilt on each recalculateStats, one entry per element (Character.tileMap.length).
	 * Subtracted from matching element damage when hit.
	 */
	public short [] elementBonuses = null;
	/**
	 * Rebuilt on each recalculateStats, one entry per UnitType, clamped to 0..100. canApplyStatus
	 * compares it with a roll of 0..99.
	 */
	public byte [] resistances = null;
	/**
	 * Recomputed as 2 + statD / 5 plus bonuses, then scaled by the perk morale multiplier.
	 */
	public int moveRange = 3;
	/**
	 * Raises the middle nibble of a learnedSkills entry while it stays below low nibble - 1. For
	 * 0x0513: 1 < 3 - 1, so it becomes 0x0523. Mask 0xFF0F keeps the unit byte and low nibble.
	 */
	public final void raiseSkillLevel(final int i)
	{
		if((learnedSkills[i] >> 4 & 0xF) < ((learnedSkills[i]) & 0xF) - 1)
			learnedSkills[i] = (short)((learnedSkills[i] & 0xFF0F) | (((learnedSkills[i] >> 4 & 0xF) + 1) << 4));
	}


	/**
	 * Lowers the middle nibble, stopping at 0.
	 */
	public final void lowerSkillLevel(final int i)
	{
		if((learnedSkills[i] >> 4 & 0xF) > 0)
			learnedSkills[i] = (short)((learnedSkills[i] & 0xFF0F) | (((learnedSkills[i] >> 4 & 0xF) - 1) << 4));
	}


	/**
	 * Raises the given skill slot by one level if the card's max (low nibble of card.levels) allows it.
	 * Unless forced, the character level must be at least current level * 10, so level 2 to 3
	 * needs level 20. Returns false with nothing changed otherwise.
	 */
	public final boolean tryLevelSkill(int slot, final boolean forced)
	{
		final Card card;
		if(((card = Card.slots[skillSlots[slot] >> 4 & 0xFFF]).levels & 0xF) > (skillSlots[slot] & 0xF) && ((skillSlots[slot] & 0xF) * 10 <= this.level || forced))
		{
			// 0xFFF0 keeps the card index and replaces only the level nibble.
			skillSlots[slot] = (short)((skillSlots[slot] & 0xFFF0) | (skillSlots[slot] & 0xF) + 1);
			if(!forced)
			{
				// Only unforced raises spend a level-up point earned in gainExp.
				--this.levelUpCount;
			}
			if(card.cellIndex > 0)
			{
				// The shared cell cost is set, not added, to newLevel * bonus, so it always
				// matches the current skill level.
				GameWorld.cellCost[(card.cellIndex & 0xFF) - 1] = (short) ((skillSlots[slot] & 0xF) * card.bonus);
			}
			// Forced raises skip addSkill, so the refresh calls below never recurse back into
			// addSkill.
			if(card.unitIndex > 0 && !forced )
			{
				this.addSkill(card.unitIndex - 1, skillSlots[slot] & 0xF);
			}
			// effectType 1..5 feed bonusChannel1..5, which recalculateStats reads as aura, moveRange,
			// bonusB high byte, bonusB low byte and dodge.
			if(card.effectType > 0)
			{
				switch(card.effectType)
				{
					case 1 :
					{
						this.bonusChannel1 += card.bonus;
						break;
					}
					case 2 :
					{
						this.bonusChannel2 += card.bonus;
						break;
					}
					case 3 :
					{
						this.bonusChannel3 += card.bonus;
						break;
					}
					case 4 :
					{
						this.bonusChannel4 += card.bonus;
						break;
					}
					case 5 :
					{
						this.bonusChannel5 += card.bonus;
						break;
					}
				}
			}
			this.recalculateStats();
			return true;
		}
		return false;
	}


	/**
	 * Forces every slot whose card belongs to skill skillId up to level minLevel, one tryLevelSkill(i, true)
	 * step at a time.
	 */
	private void refreshSkillLevels(int skillId, final int minLevel)
	{
		for(int i = this.skillSlots.length - 1; i != -1; --i)
		{
			if(Card.slots[this.skillSlots[i] >> 4 & 0xFFF].unitIndex - 1 == skillId)
			{
				while((this.skillSlots[i] & 0xF) < minLevel)
				{
					this.tryLevelSkill(i, true);
				}
			}
		}
	}
	/**
	 * Same as refreshSkillLevels but over the global Card.allSlots, using the high nibble of
	 * card.levels as the current level.
	 */
	private static void refreshSharedSkillLevels(int skillId, final int minLevel)
	{
		Card card = null;
		for(int i = Card.allSlots.length - 1; i != -1; --i)
		{
			if((card = Card.allSlots[i]).unitIndex - 1 == skillId)
			{
				while((card.levels >> 4 & 0xF) < minLevel)
				{
					card.tryUpgrade(true, 100, true);
				}
			}
		}
	}
	/**
	 * Bits 4 and 5 of typeFlags come from perks with typeId 5 or 6 (1 << typeId - 1).
	 */
	public final boolean hasSpecialType()
	{
		return (this.typeFlags & 48) != 0;
	}
	// learnedSkills entries: unit index << 8 | (level - 1) << 4 | level
	public final void addSkill(int skillId, final int level)
	{
		// First entry: for skillId = 5, level = 3 the entry is 5 << 8 | 2 << 4 | 3 = 0x0523.
		if(this.learnedSkills == null)
		{
			this.learnedSkills = new short[1];
			this.learnedSkills[0] = (short)((skillId & 0xFF) << 8 | level - 1 << 4 & 0xF0 | level & 0xF);
			sortSkillsByGroup(this.learnedSkills);
			this.refreshSkillLevels(skillId, level);
			refreshSharedSkillLevels(skillId, level);
			return;
		}
		for(int i = this.learnedSkills.length - 1; i != -1; --i)
		{
			if((this.learnedSkills[i] >> 8 & 0xFF) == skillId)
			{
				// An existing entry is only raised, never lowered. The refresh below uses the
				// stored level, which may exceed the given level.
				if((this.learnedSkills[i] & 0xF) < level)
				{
					this.learnedSkills[i] = (short)((skillId & 0xFF) << 8 | level - 1 << 4 & 0xF0 | level & 0xF);
				}
				sortSkillsByGroup(this.learnedSkills);
				this.refreshSkillLevels(skillId, this.learnedSkills[i] & 0xF);
				refreshSharedSkillLevels(skillId, this.learnedSkills[i] & 0xF);
				return;
			}
		}
		final short[] learnedSkills = new short[this.learnedSkills.length + 1];
		System.arraycopy(this.learnedSkills, 0, learnedSkills, 0, this.learnedSkills.length);
		learnedSkills[learnedSkills.length - 1] = (short)((skillId & 0xFF) << 8 | level - 1 << 4 & 0xF0 | level & 0xF);
		this.learnedSkills = learnedSkills;
		// Each change re-sorts so entries stay grouped by slot id.
		sortSkillsByGroup(this.learnedSkills);
		this.refreshSkillLevels(skillId, level);
		refreshSharedSkillLevels(skillId, level);
	}


	/**
	 * Partitions in place by group. For each k in tileMap order, entries whose Unit has slot id k
	 * move to the front block. An entry matching several groups lands under the first one. Entries
	 * matching none end up last in their old relative order.
	 */
	public static void sortSkillsByGroup(final short[] array)
	{
		int i = 0;
		int j;
		for(int k = 0; k < Character.tileMap.length; ++k)
		{
			for (j = i; j < array.length; ++j)
			{
				if (Unit.units[array[j] >> 8 & 0xFF].hasSlotId(k))
				{
					if (i != j) {
						//sort
						final short first = array[i];
						final short second = array[j];
						array[i] = (short)(second ^ first);

						array[j] = (short)(array[i] ^ second);

						array[i] = (short)(array[j] ^ array[i]);
					}
					++i;
				}
			}
		}
	}
	/**
	 * Removes the entry for skill skillId by copying the elements before and after index i into an array
	 * one shorter. The array becomes null when its last entry goes.
	 */
	public final void removeSkill(final int skillId)
	{
		if(this.learnedSkills == null)
		{
			return;
		}
		for(int i = this.learnedSkills.length - 1; i != -1; --i)
		{
			if((this.learnedSkills[i] >> 8 & 0xFF) == skillId)
			{
				if(this.learnedSkills.length == 1)
				{
					this.learnedSkills = null;
				}
				else
				{
					final short[] learnedSkills = new short[this.learnedSkills.length - 1];
					if(i > 0)
					{
						// Elements before i keep their index; those after i shift down by one.
						System.arraycopy(this.learnedSkills, 0, learnedSkills, 0, i);
					}
					if(i < learnedSkills.length)
					{
						System.arraycopy(this.learnedSkills, i + 1, learnedSkills, i, learnedSkills.length - i);
					}
					this.learnedSkills = learnedSkills;
				}
			}
		}
	}
	/**
	 * Appends roster[rosterIndex] unless the party already has four members or already holds that same
	 * object. party must already be non-null.
	 */
	public static void addToParty(final int rosterIndex)
	{
		if(Target.party.length > 3)
		{
			return;
		}
		for(int i = Target.party.length - 1; i != -1; --i)
		{
			if(Target.party[i] == Target.roster[rosterIndex])
			{
				return;
			}
		}
		final Target[] party = new Target[Target.party.length + 1];
		System.arraycopy(Target.party, 0, party, 0, Target.party.length);
		party[party.length - 1] = Target.roster[rosterIndex];
		Target.party = party;
	}
	public static void removeFromParty(final int rosterIndex)
	{
		// The last remaining member is never removed.
		if(Target.party.length < 2)
		{
			return;
		}
		for(int i = Target.party.length - 1; i != -1; --i)
		{
			if(Target.party[i] == Target.roster[rosterIndex])
			{
				final Target[] party = new Target[Target.party.length - 1];
				if(i > 0)
				{
					System.arraycopy(Target.party, 0, party, 0, i);
				}
				if(i < party.length)
				{
					System.arraycopy(Target.party, i + 1, party, i, party.length - i);
				}
				Target.party = party;
				return;
			}
		}
	}
	/**
	 * Packed growth: bits 17-23 are multiplied by level, bits 0-7 (shifted left 6) are divided by
	 * level, and bits 8-16 are added as a constant.
	 */
	public int expRaw = 0;
	public int expNeeded = 0;
	private int expBase = 0;
	public int expProgress = 0;
	/**
	 * Resets progress to zero and computes the first threshold as if at level 1, whatever the
	 * current level. With fields 2, 4 and 10: 2 * 1 + (4 << 6) / 1 + 10 = 268.
	 */
	public final void recalcExpTarget()
	{
		this.expProgress = (this.expBase = 0);
		this.expNeeded = ((this.expRaw & 0xFE0000) >> 17) * 1 + ((this.expRaw & 0xFF) << 6) / 1 + ((this.expRaw & 0x1FF00) >> 8);
	}
	public byte level = 1;
	/**
	 * Incremented by unforced level-ups and spent by tryLevelSkill.
	 */
	public byte levelUpCount = 0;
	public boolean isSelected = false;
	public boolean isElite = false;
	public short bonusA = 0;
	public short bonusB = 0;
	/**
	 * packed holds growth << 16 | max << 8 | min. Result = level * (max - min) * (level * (100 - g) /
	 * 99 + g) / 99 / 100 + min. With min 10, max 109, g 50: level 10 gives 15 and level 99 gives
	 * 109. g = 100 grows linearly; a smaller g starts slower.
	 */
	private int computeStat(final int packed)
	{
		return this.level * ((packed >> 8 & 0xFF) - (packed & 0xFF)) * (this.level * (100 - (packed >> 16 & 0xFF)) / 99 + (packed >> 16 & 0xFF)) / 99 / 100 + (packed & 0xFF);
	}

	public int spareValue;
	public int spareCount = 0;
	// entries: status type << 8 | remaining turns
	public short [] perks = null;
	// growth packed as growth << 16 | max << 8 | min
	public int baseStrength = 0;
	public int baseAgility = 0;
	public int baseWisdom = 0;
	public int baseVitality = 0;
	/**
	 * Final stats A..D, one byte each, high to low, after the perk multipliers.
	 */
	public int packedStats = 0;
	/**
	 * When set, regenAmount = 1 + bonusChannel1 + item bonus. tickStatuses restores that much each
	 * tick while GameWorld.isDialogOpen().
	 */
	public boolean hasAura = false;
	public int regenAmount = 0;
	// maximum << 16 | current
	public int hpPacked = 0;
	public int mpPacked = 0;
	public short maxLevel;
	/**
	 * dodgeRate holds hit chance in the high byte and dodge percent in the low byte.
	 */
	public short damage = 0;
	public short defense = 0;
	public short dodgeRate = 0;
	public short spareStat = 0;
	public short baseHp = 0;
	public short baseMp = 0;
	public short [] learnedSkills = null;
	/**
	 * Ten rows of [item, sub-item x4], each 1 + an index into Character.allHeroes, with 0 meaning
	 * empty. Row 4 also feeds damage and the hit byte.
	 */
	public final short[][] gearSlots = new short[10][5];
	/**
	 * Static loop counter shared by several methods; a nested call that also uses it resets it.
	 */
	private static int loopIndex = 0;

	/**
	 * Accumulated by tryLevelSkill per card effectType; they are never reset here.
	 */
	public byte bonusChannel1 = 0;
	public byte bonusChannel2 = 0;
	public byte bonusChannel3 = 0;
	public byte bonusChannel4 = 0;
	public byte bonusChannel5 = 0;
	public static int gold = 0;
	/**
	 * Rebuilds every derived stat from perks, base growth, gearSlots items, skill cards and
	 * slots. Call it after changing any of these. The final stat values live only in packedStats,
	 * because totalStatA..D are static scratch.
	 */
	public final void recalculateStats()
	{
		// New arrays on each call keep old bonuses from piling up.
		this.resistances = null;
		this.resistances = new byte[UnitType.types.length];
		this.elementBonuses = null;
		this.elementBonuses = new short[Character.tileMap.length];
		int maxHp = this.baseHp;
		int maxMp = this.baseMp;
		int moveBonus = 0;
		int regenBonus = 0;
		int damageBonus = 0;
		int defenseBonus = 0;
		// Percent multipliers for stats A, B, C, D and moveRange. Each perk multiplies them, so
		// perks of 50% and 120% give 100 * 50 / 100 * 120 / 100 = 60%.
		int percentA = 100;
		int percentB = 100;
		int percentC = 100;
		int percentD = 100;
		int movePercent = 100;
		// Sum of perk ranks, later added to 90 to give the hit byte.
		int rankSum = 0;
		this.shieldCount = 0;
		this.hasteCount = 0;
		this.slowCount = 0;
		this.statusFlags = 0;
		this.typeFlags = 0;
		if(this.perks != null && this.perks.length > 0)
		{
			for(int i = this.perks.length - 1; i != -1; --i)
			{
				curPerk = UnitType.types[this.perks[i]>>8&0xFF];
				percentA = (percentA * (curPerk.power & 0xFF)) / 100;
				percentB = (percentB * (curPerk.speed & 0xFF)) / 100;
				percentC = (percentC * (curPerk.reach & 0xFF)) / 100;
				percentD = (percentD * (curPerk.defense & 0xFF)) / 100;
				movePercent = (movePercent * (curPerk.morale & 0xFF)) / 100;
				rankSum += curPerk.rank;
				// Each perk counts toward only the first of the 8, 4, 2 bits it has.
				if((curPerk.count & 0x8) != 0) {++this.shieldCount;}
				else if((curPerk.count & 0x4) != 0) {++this.hasteCount;}
				else if((curPerk.count & 0x2) != 0) {++this.slowCount;}
				// typeId 1..8 maps to bit typeId - 1.
				if(curPerk.typeId > 0) {this.typeFlags |= 1 << curPerk.typeId - 1;}
				this.statusFlags |= curPerk.cooldownSteps;
				if(curPerk.effects != null)
				{
					for(int j = curPerk.effects.length - 1; j != -1; --j)
					{
						if((curPerk.effects[j] >> 8 & 0xFF) == 0)
						{
							this.defense += (curPerk.effects[j] & 0xFF);
						}
						else
						{
							elementBonuses[(curPerk.effects[j] >> 8 & 0xFF)] += (curPerk.effects[j] & 0xFF);
						}
					}
				}
			}
		}
		curPerk = null;
		// Base growth values, each masked to a byte before item bonuses are added.
		this.totalStatA = this.computeStat(this.baseStrength) & 0xFF;
		this.totalStatB = this.computeStat(this.baseAgility) & 0xFF;
		this.totalStatC = this.computeStat(this.baseWisdom) & 0xFF;
		this.totalStatD = this.computeStat(this.baseVitality) & 0xFF;
		curItem = null;
		curSubItem = null;
		for(loopIndex = this.gearSlots.length - 1; loopIndex != -1; --loopIndex)
		{
			if(this.gearSlots[loopIndex][0] > 0)
			{
				curItem = Character.allHeroes[this.gearSlots[loopIndex][0] - 1];
				this.totalStatA += curItem.getStat(0);
				this.totalStatB += curItem.getStat(1);
				this.totalStatC += curItem.getStat(2);
				this.totalStatD += curItem.getStat(3);
				maxHp += curItem.getStat(4);
				maxMp += curItem.getStat(5);
				moveBonus += curItem.getStat(6);
				regenBonus += curItem.getStat(7);
				// Stat 8 is assigned rather than summed, and rows run from 9 down to 0, so the
				// lowest non-4 row decides damageBonus.
				if(loopIndex != 4)
				{
					damageBonus = curItem.getStat(8);
				}
				else
				{
					defenseBonus = curItem.getStat(8);
				}
				for(slotIndex = 0; slotIndex < 4; ++slotIndex)
				{
					if(this.gearSlots[loopIndex][1 + slotIndex] > 0)
					{
						curSubItem = Character.allHeroes[this.gearSlots[loopIndex][1 + slotIndex] - 1];
						this.totalStatA += curSubItem.getStat(0);
						this.totalStatB += curSubItem.getStat(1);
						this.totalStatC += curSubItem.getStat(2);
						this.totalStatD += curSubItem.getStat(3);
						maxHp += curSubItem.getStat(4);
						maxMp += curSubItem.getStat(5);
						moveBonus += curSubItem.getStat(6);
						regenBonus += curSubItem.getStat(7);
						if(loopIndex == 4)
						{
							damageBonus = (curSubItem.morale & 0xFF);
						}
						else
						{
							defenseBonus = (curSubItem.morale & 0xFF);
						}
					}
				}
			}
		}
		// Perk multipliers apply after item bonuses are added.
		this.totalStatA = this.totalStatA * percentA / 100;
		this.totalStatB = this.totalStatB * percentB / 100;
		this.totalStatC = this.totalStatC * percentC / 100;
		this.totalStatD = this.totalStatD * percentD / 100;
		this.packedStats = ((this.totalStatA & 0xFF) << 24 | (this.totalStatB & 0xFF) << 16 | (this.totalStatC & 0xFF) << 8 | (this.totalStatD & 0xFF));
		// At full HP, current is forced to 0xFFFF so the clamp below refills it to the new
		// maximum. A unit at full health therefore stays full when its maximum rises.
		if((this.hpPacked >> 16 & 0xFFFF) == (this.hpPacked & 0xFFFF))
		{
			this.hpPacked = 65535;
		}
		this.hpPacked &= 65535;
		// Max HP = attack sum + (C * 70 + A * 30) * 12 / 100. C = 20 and A = 10 add 1700 * 12 /
		// 100 = 204.
		this.hpPacked |= ((maxHp += (((this.totalStatC & 0xFF) * 70 + (this.totalStatA & 0xFF) * 30) * 12 / 100)) << 16);
		if((this.hpPacked >> 16 & 0xFFFF) < (this.hpPacked & 0xFFFF))
		{
			// Clamps current HP to the new maximum.
			this.hpPacked = (this.hpPacked & 0xFFFF0000) | this.hpPacked >> 16;
		}
		if((this.mpPacked >> 16 & 0xFFFF) == (this.mpPacked & 0xFFFF))
		{
			this.mpPacked |= 65535;
		}
		this.mpPacked &= 65535;
		// Max MP uses B and C the same way, on top of the sum maxMp.
		this.mpPacked |= ((maxMp += (((this.totalStatB & 0xFF) * 70 + (this.totalStatC & 0xFF) * 30) * 12 / 100)) << 16);
		if((this.mpPacked >> 16 & 0xFFFF) < (this.mpPacked & 0xFFFF))
		{
			this.mpPacked = (this.mpPacked & 0xFFFF0000) | this.mpPacked >> 16;
		}
		// statD 17 gives 2 + 3 = 5 before bonuses.
		this.moveRange = 2 + (this.totalStatD & 0xFF) / 5;
		this.moveRange += this.bonusChannel2;
		this.moveRange += moveBonus;
		this.moveRange = this.moveRange * movePercent / 100;
		if(this.hasAura)
		{
			this.regenAmount = 1 + this.bonusChannel1 + regenBonus;
		}
		else
		{
			this.regenAmount = 0;
		}
		// Hit chance 90 + perk ranks, capped at 100; ranks summing to 4 give 94.
		this.dodgeRate = (short)(((rankSum += 90) <= 100 ? rankSum : 100) << 8);
		this.dodgeRate |= 5 + this.bonusChannel5;
		// Damage = A * 5 - 9, floored at 0. A = 3 gives 6.
		if((this.damage = (short) ((this.totalStatA & 0xFF) * 5 - 9)) < 0)
		{
			this.damage = 0;
		}
		this.damage += damageBonus;
		if(this.gearSlots[4][0] > 0)
		{
			curItem = Character.allHeroes[this.gearSlots[4][0] - 1];
			this.dodgeRate = (short)((this.dodgeRate >> 8) + curItem.rank << 8 | this.dodgeRate & 0xFF);
			if(curItem.equipItems != null)
			{
				for(entryIndex = curItem.equipItems.length - 1; entryIndex != -1; --entryIndex)
				{
					// Only element-0 entries (bits 16-23 zero) add their low 16 bits to damage.
					if((curItem.equipItems[entryIndex] >> 16 & 0xFF) == 0)
					{
						this.damage += (curItem.equipItems[entryIndex] & 0xFFFF);
					}
				}
			}
			for(slotIndex = 0; slotIndex < 4; ++slotIndex)
			{
				if(this.gearSlots[4][1 + slotIndex] > 0)
				{
					curSubItem = Character.allHeroes[this.gearSlots[4][1 + slotIndex] - 1];
					if(curSubItem.equipItems != null)
					{
						for(int i = curSubItem.equipItems.length - 1; i != -1; --i)
						{
							if((curSubItem.equipItems[i] >> 16 & 0xFF) == 0)
							{
								this.damage += (curSubItem.equipItems[i] & 0xFFFF);
							}
						}
					}
				}
			}
		}
		// Reassigned here, so defense = D * 3 + A - 18, floored at 0; D 10 and A 8 give 20. Only
		// later additions survive.
		if ((this.defense = (short) ((this.totalStatD & 0xFF) * 3 + (this.totalStatA & 0xFF) - 18)) < 0)
		{
			this.defense = 0;
		}
		this.defense += defenseBonus;
		// Only rows whose item reports hasSpecialType contribute defense, element and resistance
		// entries.
		for(loopIndex = this.gearSlots.length - 1; loopIndex != -1; --loopIndex)
		{
			if(this.gearSlots[loopIndex][0] > 0 && Character.allHeroes[this.gearSlots[loopIndex][0] - 1].hasSpecialType())
			{
				curItem = Character.allHeroes[this.gearSlots[loopIndex][0] - 1];
				if(curItem.equipItems != null)
				{
					for(entryIndex = curItem.equipItems.length - 1; entryIndex != -1; --entryIndex)
					{
						if((curItem.equipItems[entryIndex] >> 16 & 0xFF) == 0)
						{
							this.defense += (curItem.equipItems[entryIndex] & 0xFFFF);
						}
						else
						{
							elementBonuses[(curItem.equipItems[entryIndex] >> 16 & 0xFF)] += (curItem.equipItems[entryIndex] & 0xFFFF);
						}
					}
				}
				if(curItem.requiredSkills != null)
				{
					for(int i = curItem.requiredSkills.length - 1; i != -1; --i)
					{
						resistances[(curItem.requiredSkills[i] >> 8 & 0xFF)] += (curItem.requiredSkills[i] & 0xFF);
					}
				}
				for(slotIndex = 0; slotIndex < 4; ++slotIndex)
				{
					if(this.gearSlots[loopIndex][1 + slotIndex] > 0)
					{
						curSubItem = Character.allHeroes[this.gearSlots[loopIndex][1 + slotIndex] - 1];
						if(curSubItem.passiveItems != null)
						{
							for(int i = curSubItem.passiveItems.length - 1; i != -1; --i)
							{
								if((curSubItem.passiveItems[i] >> 16 & 0xFF) == 0)
								{
									this.defense += (curSubItem.passiveItems[i] & 0xFFFF);
								}
								else
								{
									elementBonuses[(curSubItem.passiveItems[i] >> 16 & 0xFF)] += (curSubItem.passiveItems[i] & 0xFFFF);
								}
							}
						}
						if(curSubItem.requiredSkills != null)
						{
							for(int i = curSubItem.requiredSkills.length - 1; i != -1; --i)
							{
								resistances[(curSubItem.requiredSkills[i] >> 8 & 0xFF)] += (curSubItem.requiredSkills[i] & 0xFF);
							}
						}
					}
				}
			}
		}
		// bonusB high byte = bonusA high + channel 3; low byte = bonusA low + channel 4, capped at
		// 250.
		final int highByte = (this.bonusA >> 8 & 0xFF) + this.bonusChannel3;
		int lowByte = (this.bonusA & 0xFF) + this.bonusChannel4;
		if(lowByte > 250)
		{
			lowByte = 250;
		}
		this.bonusB = (short)(highByte << 8);
		this.bonusB |= (lowByte & 0xFF);
		Card card = null;
		// Tier 1 cards add to defense, higher tiers add to elementBonuses[tier - 1], otherwise
		// cost > 0 adds to resistances[cost - 1]. Each adds level * bonus, so level 3 with bonus 4
		// adds 12.
		for(int i = this.skillSlots.length - 1; i != -1; --i)
		{
			card = Card.slots[this.skillSlots[i] >> 4 & 0xFFF];
			if(card.tier > 0)
			{
				if(card.tier - 1 == 0)
				{
					this.defense += (this.skillSlots[i] & 0xF) * card.bonus;
				}
				else
				{
					elementBonuses[card.tier - 1] += (this.skillSlots[i] & 0xF) * card.bonus;
				}
			}
			else if(card.cost > 0)
			{
				resistances[card.cost - 1] += (this.skillSlots[i] & 0xF) * card.bonus;
			}
		}
		for(int i = this.passiveSlots.length - 1; i != -1; --i)
		{
			if((this.passiveSlots[i] >> 8 & 0xFF) == 0)
			{
				this.defense += (this.passiveSlots[i] & 0xFF);
			}
			else
			{
				elementBonuses[(this.passiveSlots[i] >> 8 & 0xFF)] += (this.passiveSlots[i] & 0xFF);
			}
		}
		for(int i = this.statusSlots.length - 1; i != -1; --i)
		{
			resistances[(this.statusSlots[i] >> 8 & 0xFF)] += (this.statusSlots[i] & 0xFF);
		}
		// Clamps each resistance to 0..100.
		for(loopIndex = this.resistances.length - 1; loopIndex != -1; --loopIndex)
		{
			if(this.resistances[loopIndex] < 0)
			{
				this.resistances[loopIndex] = 0;
			}
			else if(this.resistances[loopIndex] > 100)
			{
				this.resistances[loopIndex] = 100;
			}
		}
	}
	/**
	 * Acts only on a change of state. Entering plays animation 3 on sheet 2 without recording it
	 * as base, spawns effect 50, and strips perk 19 from every party member. Leaving restores the
	 * base animation.
	 */
	public final void setPreparing(final boolean preparing)
	{
		if(preparing && !this.isPreparing)
		{
			this.setAnimation((short)3, (byte)2, false);
			GameWorld.effects.addElement(AnimatedSprite.pool[50].copyAt(this.posX + 8, this.posY + 24));
			for (int i= party.length-1; i !=-1; --i)
				if (party[i].perks != null)
					party[i].perks = UnitType.removeEntry(19, party[i].perks);

		}
		else
			if (!preparing && this.isPreparing)
				this.setAnimation(this.baseAnim, this.baseSheet, false);
		this.isPreparing = preparing;
	}
	/**
	 * Four 8-step walk cycles, one per facing. Frame numbers index a sheet 18 frames wide, so
	 * offsets of 18, 36 and 54 select the rows below frame n.
	 */
	private final int [] framesLoop8 = new int [8];
	private final int[] framesLoop4 = new int [8];
	private final int[] framesLoop2 = new int [8];
	private final int[] framesLoop1 = new int [8];
	private int[] currentFrames = null;

	/**
	 * When asBase is true, the animation becomes the base that setPreparing restores.
	 */
	public final void setAnimation(final short firstFrame, final byte sheet, final boolean asBase) {
		spriteSet = sheet;
		if (asBase) {
			this.baseSheet = sheet;
			baseAnim = firstFrame;
		}

		// Stepping pattern middle, step, step, middle, middle, other step, other step, middle; for
		// firstFrame = 0 it is 1,2,2,1,1,0,0,1.
		framesLoop8[0] = firstFrame + 1;
		framesLoop8[1] = firstFrame + 2;
		framesLoop8[2] = firstFrame + 2;
		framesLoop8[3] = firstFrame + 1;
		framesLoop8[4] = firstFrame + 1;
		framesLoop8[5] = firstFrame;
		framesLoop8[6] = firstFrame;
		framesLoop8[7] = firstFrame + 1;
		framesLoop4[0] = firstFrame + 55;
		framesLoop4[1] = firstFrame + 54;
		framesLoop4[2] = firstFrame + 54;
		framesLoop4[3] = firstFrame + 55;
		framesLoop4[4] = firstFrame + 55;
		framesLoop4[5] = firstFrame + 56;
		framesLoop4[6] = firstFrame + 56;
		framesLoop4[7] = firstFrame + 55;
		framesLoop2[0] = firstFrame + 37;
		framesLoop2[1] = firstFrame + 36;
		framesLoop2[2] = firstFrame + 36;
		framesLoop2[3] = firstFrame + 37;
		framesLoop2[4] = firstFrame + 37;
		framesLoop2[5] = firstFrame + 38;
		framesLoop2[6] = firstFrame + 38;
		framesLoop2[7] = firstFrame + 37;
		framesLoop1[0] = firstFrame + 19;
		framesLoop1[1] = firstFrame + 18;
		framesLoop1[2] = firstFrame + 18;
		framesLoop1[3] = firstFrame + 19;
		framesLoop1[4] = firstFrame + 19;
		framesLoop1[5] = firstFrame + 20;
		framesLoop1[6] = firstFrame + 20;
		framesLoop1[7] = firstFrame + 19;

		// Facing -1 has all bits set and resolves to north; facing 0 leaves the previous cycle.
		if ((facing & 8) != 0)
			currentFrames = framesLoop8;
		else if ((facing & 4) != 0)
			currentFrames = framesLoop4;
		else if ((facing & 2) != 0)
			currentFrames = framesLoop2;
		else if ((facing & 1) != 0)
			currentFrames = framesLoop1;
	}
	// direction bits: 8 north, 4 west, 2 south, 1 east
	public byte facing = -1;
	/**
	 * While a scripted move has bit 0x80 of scriptState set, facing changes but the frame cycle is
	 * kept.
	 */
	public final void setFacing(byte direction)
	{
		if(direction != this.facing)
		{
			this.facing = direction;
			if (isScripted && (scriptState & 0x80)!=0) return;
			if ((facing & 8) != 0)
				currentFrames = framesLoop8;
			else if ((facing & 4) != 0)
				currentFrames = framesLoop4;
			else if ((facing & 2) != 0)
				currentFrames = framesLoop2;
			else if ((facing & 1) != 0)
				currentFrames = framesLoop1;
		}
	}
	/**
	 * Adds experience and may level up several times, because each pass computes the next
	 * threshold and repeats while progress still reaches it. With silent true no level-up points are
	 * granted and levelChanged stays false.
	 */
	public final void gainExp(final int amount, final boolean silent)
	{
		this.expProgress += amount;
		if(this.expProgress >= this.expNeeded)
		{
			// Already capped: progress is pinned one below the threshold, with no recalculation.
			if((this.maxLevel & 0xFF) <= this.level)
			{
				this.level = (byte)(this.maxLevel & 0xFF);
				this.expProgress = this.expNeeded - 1;
				return;
			}
			do
			{
				if(!silent)
				{
					++this.levelUpCount;
				}
				++this.level;
				this.expBase = this.expNeeded;
				// Next threshold = previous + a * level + (b << 6) / level + c. From 268 with 2,
				// 4, 10 at level 2: 268 + 4 + 128 + 10 = 410.
				this.expNeeded = this.expBase
						+ ((this.expRaw & 0xFE0000) >> 17) * this.level
						+ ((this.expRaw & 0xFF) << 6) / this.level
						+ ((this.expRaw & 0x1FF00) >> 8);
				if((this.maxLevel & 0xFF) <= this.level)
				{
					this.level = (byte)(this.maxLevel & 0xFF);
					// Reaching the cap pins progress one below the threshold, which also ends the
					// loop.
					this.expProgress = this.expNeeded - 1;
				}
			}
			while(this.expProgress >= this.expNeeded);
			this.recalculateStats();
			this.levelChanged = !silent;
		}
	}
	public boolean levelChanged = false;
	/**
	 * Percent of the way from the last threshold to the next: base 268, needed 410, progress 339
	 * gives 71 * 100 / 142 = 50.
	 */
	public final int getExpPercent()
	{
		return (this.expProgress - this.expBase) * 100 / (this.expNeeded - this.expBase);
	}
	/**
	 * Screen y where this unit's damage number is drawn, or -1 when none. stackOffset lifts it in
	 * 16-pixel steps to avoid other party members' numbers.
	 */
	private int occupiedY = -1;
	private int stackOffset = 0;

	/**
	 * Rotates facing east, south, west, north and back to east, only when posX is on a 16-pixel
	 * boundary.
	 */
	public final void cycleFacing()
	{
		if((this.posX & 15) == 0 && (this.posX & 15) == 0)
		{
			setFacing((this.facing << 1 & 0xF) != 0
				? (byte)(this.facing << 1)
				: 1);
		}

	}

	/**
	 * Wraps the index over the eight entries of the cycle.
	 */
	private void advanceFrame() {
		++frameIndex;
		frameIndex = frameIndex < currentFrames.length ? frameIndex : 0;
	}

	/**
	 * Turns north, then moves 4 pixels if GameWorld.isBlocked allows. A full tile takes this call
	 * plus three stepMove calls. On block nothing moves, a redraw is requested and false is
	 * returned.
	 */
	public final boolean moveNorth()
	{
		setFacing((byte)(8));
		if(!GameWorld.isBlocked(this.posX >> 4, (this.posY >> 4) + 1, this.posX >> 4, (this.posY >> 4), 5, true, false))
		{
			this.moveDeltaX = 0;
			this.moveDeltaY = -4;
			this.posY += this.moveDeltaY;
			if (!isScripted || (scriptState & 0x80)==0)
				advanceFrame();
			// The tile cache refresh is skipped while bit 0x4000 of GameWorld.flagBits is set.
			if ((GameWorld.flagBits & 0x4000)==0)
				GameWorld.updateTileCache();
			return true;
		}
		else
		{
			GameWorld.needsRedraw = true;
		}
		return false;
	}
	public final boolean moveSouth()
	{
		this.setFacing((byte)(2));
		if(!GameWorld.isBlocked(this.posX >> 4, (this.posY >> 4) + 1, this.posX >> 4, (this.posY >> 4) + 2, 7, true, false))
		{
			this.moveDeltaX = 0;
			this.moveDeltaY = 4;
			this.posY += this.moveDeltaY;

			if (!isScripted || (scriptState & 0x80)==0)
				advanceFrame();
			if ((GameWorld.flagBits & 0x4000)==0)
				GameWorld.updateTileCache();
			return true;
		}
		else
		{
			GameWorld.needsRedraw = true;
		}
		return false;
	}
	public final boolean moveEast()
	{
		this.setFacing((byte)(1));
		if(!GameWorld.isBlocked(this.posX >> 4, (this.posY >> 4) + 1, (this.posX >> 4) + 1, (this.posY >> 4) + 1, 6, true, false))
		{
			this.moveDeltaX = 4;
			this.moveDeltaY = 0;
			this.posX += this.moveDeltaX;
			if (!isScripted || (scriptState & 0x80)==0)
				advanceFrame();
			if ((GameWorld.flagBits & 0x4000)==0)
				GameWorld.updateTileCache();
			return true;
		}
		else
		{
			GameWorld.needsRedraw = true;
		}
		return false;
	}
	public final boolean moveWest()
	{
		this.setFacing((byte)(4));
		if(!GameWorld.isBlocked(this.posX >> 4, (this.posY >> 4) + 1, (this.posX >> 4) - 1, (this.posY >> 4) + 1, 4, true, false))
		{
			this.moveDeltaX = -4;
			this.moveDeltaY = 0;
			this.posX = (this.moveDeltaX + this.posX);
			if (!isScripted || (scriptState & 0x80)==0)
				advanceFrame();
			if ((GameWorld.flagBits & 0x4000)==0)
				GameWorld.updateTileCache();
			return true;
		}
		else
		{
			GameWorld.needsRedraw = true;
		}
		return false;
	}
	/**
	 * Direction of the last successful move; stepMove repeats it to finish the tile.
	 */
	private int moveDeltaX = 0;
	private int moveDeltaY = 0;
	/**
	 * Remaining PathNode steps from GameWorld.findPath, or null.
	 */
	private Enumeration pathSteps = null;
	private static PathNode pathTarget = null;
	public boolean statusOnly = false;
	private static boolean perkChanged = false;
	/**
	 * Draws each perk icon in a column at x 222, 18 pixels apart, starting at y 2.
	 */
	public final void drawPerks(final Graphics graphics)
	{
		if(this.perks != null)
		{
			for(loopIndex = this.perks.length - 1; loopIndex != -1; --loopIndex)
			{
				UnitType.types[this.perks[loopIndex]>>8&0xFF].drawAnimated(graphics, 222, 2 + loopIndex * 18);
			}
		}
	}

	/**
	 * Rebuilt in recalculateStats. A nonzero shieldCount drops defense-type damage parts and the
	 * attacker's base term in performAttack. A nonzero hasteCount disables dodging. A nonzero
	 * slowCount sends spells to animation.receiveSpell instead.
	 */
	private byte shieldCount = 0;
	private byte hasteCount = 0;
	private byte slowCount = 0;
	/**
	 * OR of all perk cooldownSteps values.
	 */
	public byte statusFlags = 0;
	private byte typeFlags = 0;

	/**
	 * A frame f comes from column f % 18 and row f / 18 of a grid of 16x32 cells. Anchor 20 is TOP
	 * | LEFT.
	 */
	public final void drawSprite(final Graphics graphics) {
		if (!drawEnabled) return;
		graphics.drawRegion(Monster2.sheets[spriteSet], (currentFrames[frameIndex] % 18) << 4, (currentFrames[frameIndex] / 18) << 5, 16, 32, 0, posX, posY, 20);
	}
	/**
	 * Draws at another spot and facing by swapping position and facing in, drawing, then restoring
	 * both.
	 */
	public final void drawAt(final Graphics graphics, final int x, final int y, byte facing) {
		if (GameWorld.isLicenseValidA()) return;
		final int savedX = this.posX;
		final int savedY = this.posY;
		final byte savedFacing = this.facing;
		this.posX = x;
		this.posY = y;
		setFacing(facing);
		this.drawSprite(graphics);
		this.posX = savedX;
		this.posY = savedY;
		this.setFacing(savedFacing);
	}
	/**
	 * Drawing priority: flash frame, then sideways shake while a hit number starts, then the dead
	 * icon, then the normal sprite. The effect overlay and selection marker are drawn on top.
	 */
	public final void drawUnit(final Graphics graphics) {
		if (this.flashTimer > 0) {
			if ((GameWorld.frameTime2 & 3) == 0) {
				--this.flashTimer;
			}
			if ((this.facing & 8) != 0) {
				// Flash frames are 32 wide, so x is shifted by -8 to centre them on the 16-wide
				// unit. Rows: north 0, east 1, south 2, west 3.
				graphics.drawRegion(Monster2.sheets[6], (this.spriteCol << 4), (0 << 5), 32, 32, 0, this.posX - 8, this.posY, 20);
			}
			if ((this.facing & 4) != 0) {
				graphics.drawRegion(Monster2.sheets[6], (this.spriteCol << 4), (3 << 5), 32, 32, 0, this.posX - 8, this.posY, 20);
			}
			if ((this.facing & 2) != 0) {
				graphics.drawRegion(Monster2.sheets[6], (this.spriteCol << 4), (2 << 5), 32, 32, 0, this.posX - 8, this.posY, 20);
			}
			if ((this.facing & 1) != 0) {
				graphics.drawRegion(Monster2.sheets[6], (this.spriteCol << 4), (1 << 5), 32, 32, 0, this.posX - 8, this.posY, 20);
			}
		} else if (this.animFrames >= 14 && this.attackResult > 0) {
			// shake sideways while hit
			this.posX += (this.animFrames & 1) == 0 ? -1 : 1;
			this.drawSprite(graphics);
			this.posX += (this.animFrames & 1) == 0 ? 1 : -1;
		} else if (isDead) {
			graphics.drawRegion(GameWorld.iconSheet, 80, 92, 16, 23, 0, this.posX, this.posY + 9, 20);
		} else {
			this.drawSprite(graphics);
		}
		if (this.effect != null) {
			// The effect advances on even frameTime2 ticks only and is clipped to the unit's 32x32
			// cell.
			if ((GameWorld.frameTime2 & 1) == 0 && !this.effect.advanceFrame()) {
				this.effect = null;
			} else {
				graphics.setClip(this.posX - 8, this.posY, 32, 32);
				this.effect.draw(graphics);
			}
		}
		if (this.isSelected && !isDead) {
			// Anchor 36 is BOTTOM | LEFT, so the marker sits under the feet.
			graphics.drawRegion(GameWorld.iconSheet, 32, 16, 8, 8, 0, this.posX, this.posY + 32, 36);
			graphics.drawRegion(GameWorld.iconSheet, 42, 18, 4, 4, 0, this.posX + 2, this.posY + 32 - 2, 36);
		}
		if (this.animFrames != 0) {
			Target.animating = true;
		}
	}
	/**
	 * Checks only other party members' occupiedY, so enemy numbers are not avoided.
	 */
	private boolean isTileOccupied(final int y)
	{
		for(int i = Target.party.length - 1; i != -1; --i)
		{
			if(Target.party[i] != this && Target.party[i].occupiedY == y)
			{
				return true;
			}
		}
		return false;
	}
	/**
	 * Lifts the number 16 pixels at a time until no other party member uses that y; with at most
	 * four members this ends quickly.
	 */
	private void resolveOverlap()
	{
		this.stackOffset -= 16;
		if(this.isTileOccupied(this.posY + this.stackOffset))
		{
			this.resolveOverlap();
		}
	}
	// attackResult: 0x4000 miss, 0x8000 dodged, 0x1000 heal, 0x2000 damage, 0x10000 critical, bits 17+ element icon, low 10 bits amount
	public final void drawDamageNumbers(final Graphics graphics)
	{
		// Runs only when no world effects are queued, so numbers appear after hit effects finish.
		// floatOffsets indexed by 18 - animFrames gives the bounce.
		if(this.animFrames != 0 && GameWorld.effects.isEmpty())
		{
			if((this.attackResult & 65535 & 16384) != 0)
			{
				if(this.isTileOccupied(this.posY + this.stackOffset))
				{
					this.resolveOverlap();
				}
				graphics.setClip(this.posX - 16, this.posY + this.stackOffset - 24, 47, 32);
				graphics.drawRegion(GameWorld.iconSheet, 48, 80, 40, 12, 0, this.posX - 12, this.posY + this.stackOffset + Animation.floatOffsets[18 - this.animFrames], 20);
			}
			else if((this.attackResult & 65535 & -32768) != 0)
			{
				if(this.isTileOccupied(this.posY + this.stackOffset))
				{
					this.resolveOverlap();
				}
				graphics.setClip(this.posX - 16, this.posY + this.stackOffset - 24, 47, 32);
				graphics.drawRegion(GameWorld.iconSheet, 0, 80, 47, 12, 0, this.posX - 16, this.posY + this.stackOffset + Animation.floatOffsets[18 - this.animFrames], 20);
			}
			else
			{
				int column;
				if(this.isTileOccupied(this.posY + this.stackOffset))
				{
					this.resolveOverlap();
				}
				if((this.attackResult & 1023) > 0)
				{
					graphics.setClip(this.posX - 10, this.posY - 24 + this.stackOffset, 37, 32);
					if((this.attackResult & 0x10000) != 0)
					{
						graphics.drawRegion(GameWorld.iconSheet, 192, 96, 37, 12, 0, this.posX - 10, this.posY - 13 + Animation.floatOffsets[18 - this.animFrames] + this.stackOffset, 20);
					}
					// Shows three digits of the low 10 bits, so 237 draws 2, 3 and 7 at x - 3, + 4
					// and + 11. A heal (0x1000) uses the glyph row 11 pixels lower. Each digit
					// reads a different floatOffsets step, so they bounce in a wave.
					column = (this.attackResult & 1023) / 100 % 10;
					graphics.drawRegion(GameWorld.iconSheet, 7 * column, 104 + (((this.attackResult & 65535 & 4096) != 0) ? 11 : 0), 7, 11, 0, this.posX - 3, this.posY + Animation.floatOffsets[20 - this.animFrames] + this.stackOffset, 20);
					graphics.drawRegion(GameWorld.iconSheet, 7 * ((this.attackResult & 1023) / 10 % 10), 104 + (((this.attackResult & 65535 & 4096) != 0) ? 11 : 0), 7, 11, 0, this.posX + 4, this.posY + Animation.floatOffsets[19 - this.animFrames] + this.stackOffset, 20);
					graphics.drawRegion(GameWorld.iconSheet, 7 * ((this.attackResult & 1023) % 10), 104 + (((this.attackResult & 65535 & 4096) != 0) ? 11 : 0), 7, 11, 0, this.posX + 11, this.posY + Animation.floatOffsets[18 - this.animFrames] + this.stackOffset, 20);
				}
				else if(!statusOnly)
				{
					graphics.setClip(this.posX - 22, this.posY + this.stackOffset - 24, 60, 32);
					graphics.drawRegion(GameWorld.iconSheet, 0, 92, 60, 12, 0, this.posX - 22, this.posY + this.stackOffset + Animation.floatOffsets[18 - this.animFrames], 20);
				}
				// Icon index = element bits + 2. Column = index / 7 and row = index % 7 on a
				// 16-pixel grid from x 240. Bits 5 give index 7, which draws from (256, 0).
				if(((this.attackResult & 65535 & 8192) != 0 && (this.attackResult & 1023) > 0) || statusOnly)
				{
					graphics.setClip(this.posX - (statusOnly?0:22), this.posY - 26 + this.stackOffset, 16, 32);
					column = ((this.attackResult >> 17 & 127) + 2) / 7;
					graphics.drawRegion(GameWorld.iconSheet, 240 + column * 16, ((this.attackResult >> 17 & 127) + 2) % 7 * 16, 16, 16, 0, this.posX - (statusOnly?0:22), this.posY - 2 + Animation.floatOffsets[20 - this.animFrames] + this.stackOffset, 20);
				}
			}
			// Counts down on even ticks only, so a number lasts about 36 frames. Its y is held in
			// occupiedY until done.
			if((GameWorld.frameTime2 & 1) == 0)
			{
				--this.animFrames;
			}
			Target.animating = this.animFrames != 0;
			if(!Target.animating)
			{
				this.occupiedY = -1;
				this.stackOffset = 0;
			}
			else
			{
				this.occupiedY = this.posY + this.stackOffset;
			}
			GameWorld.needsRedraw = true;
		}
	}
	public boolean isDead = false;
	private int attackResult = 0;
	private int animFrames = 0;
	/**
	 * party holds references taken from roster and is compared by identity.
	 */
	public static Target[] party = null;
	public static Target[] roster = null;
	public static boolean drawEnabled = true;
	/**
	 * Index 0..7 into currentFrames.
	 */
	private int frameIndex = 0;
	/**
	 * Index into Monster2.sheets used by drawSprite.
	 */
	private byte spriteSet = 0;
	private static int totalStatA = 0;
	private static int totalStatB = 0;
	private static int totalStatC = 0;
	private static int totalStatD = 0;
	private static Character curItem = null;
	private static Character curSubItem = null;
	private static int entryIndex = 0;
	private static int slotIndex = 0;
	private static UnitType curPerk = null;
	/**
	 * Finishes a tile already started by a move method, repeating its 4-pixel step without another
	 * block check.
	 */
	public void stepMove()
	{
		if (!isScripted || (scriptState & 0x80)==0)
			advanceFrame();
		this.posX += this.moveDeltaX;
		this.posY += this.moveDeltaY;
		GameWorld.needsRedraw = true;
	}
	public boolean isScripted = false;
	private boolean isPreparing = false;
	/**
	 * Starts following a given path. The first of bits 8, 4, 2, 1 picks the arrival facing 1..4.
	 * If none is set, the static scriptState keeps its previous value.
	 */
	public void setPath(final Enumeration pathSteps, final byte arrival) {
		targetActor = 0;

		if((arrival & 8) != 0)
		{
			scriptState = 1;
		}else if((arrival & 4) != 0)
		{
			scriptState = 2;
		}else if((arrival & 2) != 0)
		{
			scriptState = 3;
		}else if((arrival & 1) != 0)
		{
			scriptState = 4;
		}

		this.isScripted = true;
		this.pathSteps = pathSteps;
	}
	/**
	 * Destination in pixels, kept for re-planning. These and scriptState are static, so all
	 * scripted moves share them.
	 */
	private static int targetX = 0;
	private static int targetY = 0;
	// high nibble: facing while walking, low nibble: facing on arrival
	private static int scriptState = 0;
	/**
	 * Paths from the feet tile to tile (tileX, tileY). Bits 4-7 of facings set the walking facing and bits 0-3
	 * the arrival facing. While moving, actorSlot - 1 names an actor whose mpPacked is incremented here
	 * and decremented on arrival, so actorSlot must be at least 1.
	 */
	public void startMove(final int tileX, final int tileY, final int unused, final byte actorSlot, final byte facings) {
		if (GameWorld.isLicenseValidA()) return;
		targetActor = actorSlot;
		scriptState = facings;
		switch ((facings & 240))
		{
			case 16 :
				setFacing((byte)8);
				break;
			case 32 :
				setFacing((byte)4);
				break;
			case 48 :
				setFacing((byte)2);
				break;
			case 64 :
				setFacing((byte)1);
				break;
		}
		if(GameWorld.actors[(targetActor & 0xFF) - 1] != null) {
			GameWorld.actors[(targetActor & 0xFF) - 1].mpPacked++;
		}
		this.isScripted = true;
		this.pathSteps = GameWorld.findPath(this.posX >> 4, this.posY + 16 >> 4, tileX, tileY, 0, true);
		Target.targetX = tileX << 4;
		Target.targetY = tileY << 4;
	}
	/**
	 * Call once per frame. Between tile boundaries it finishes the current 4-pixel steps. On a
	 * boundary it takes the next node, moving horizontally before vertically. If a move is blocked
	 * it re-plans from the current tile to the stored destination. When the path runs out it
	 * releases the actor and turns to the arrival facing.
	 */
	public void updateMove()
	{
		if ((this.posX & 15) == 0 && (this.posY & 15) == 0)
		{
			if(this.pathSteps != null && this.pathSteps.hasMoreElements())
			{
				Target.pathTarget = (PathNode)this.pathSteps.nextElement();
				boolean moved = false;
				if(this.posX < Target.pathTarget.column << 4)
				{
					moved = this.moveEast();
				}
				else if(this.posX > Target.pathTarget.column << 4)
				{
					moved = this.moveWest();
				}
				else if(this.posY + 16 < Target.pathTarget.row << 4)
				{
					moved = this.moveSouth();
				}
				else
				{
					moved = this.moveNorth();
				}
				if(!moved)
				{
					this.pathSteps = GameWorld.findPath(this.posX >> 4, this.posY + 16 >> 4, Target.targetX >> 4, Target.targetY >> 4, 0, true);
				}
				return;
			}
			else
			{
				if((targetActor & 255) > 0 && GameWorld.actors[(targetActor & 255) - 1] != null)
				{
					GameWorld.actors[(targetActor & 255) - 1].mpPacked--;
				}
				this.isScripted = false;
				switch (scriptState & 15)
				{
					case 1 :
						setFacing((byte)8);
						break;
					case 2 :
						setFacing((byte)4);
						break;
					case 3 :
						setFacing((byte)2);
						break;
					case 4 :
						setFacing((byte)1);
						break;
				}
				GameWorld.needsRedraw = true;
			}
		}
		else
		{
			this.stepMove();
		}
	}
	public static byte targetActor = 0;
	/**
	 * Makes the given number of rolls on a type-12 item. Each roll picks items by weight from the low bytes of
	 * item.unlocks until atkGrowth are granted, stopping a pass after defGrowth. With spdGrowth%
	 * chance it adds gold in [rngGrowth, hpCap). GameWorld.colorTable gets 0x10000 | index per
	 * item and 0x800000 | amount for gold, rebuilt each roll, so only the last roll's list
	 * remains.
	 */
	private static void rollItemDrops(final Character item, final int rolls)
	{
		GameWorld.buttonOffset = (GameWorld.buttonOffset & 0xFF0000 | 32768);
		final int[] drops = new int[item.defGrowth + 1];
		int dropCount = 0;
		for(int i = rolls; i != 0; --i)
		{
			if(item.unlocks.length > 0)
			{
				int totalWeight = 0;
				for(int k = item.unlocks.length - 1; k != -1; --k)
				{
					totalWeight += (item.unlocks[k] & 255);
				}
				// Weighted pick: the roll falls inside the cumulative weight span of entry j, and
				// a new roll is drawn after each hit.
				int generatedRandom = GameWorld.random.nextInt(totalWeight);
				int picked = 0;
				dropCount = 0;
				int j;
				while(picked < item.atkGrowth)
				{
					j = 0;
					int elementWeight = 0;
					// weighted pick over the unlock table
					for (; j < item.unlocks.length && picked < item.defGrowth; ++j)
					{
						if (elementWeight <= generatedRandom && elementWeight + (item.unlocks[j] & 255) > generatedRandom)
						{
							++picked;
							if (dropCount < drops.length)
							{
								drops[dropCount] = 65536 | item.unlocks[j] >> 8 & 255;
								++dropCount;
							}
							grantItem(item.unlocks[j] >> 8 & 255, 1);
							generatedRandom = GameWorld.random.nextInt(totalWeight);
						}
						elementWeight += (item.unlocks[j] & 255);
					}
				}
			}
			if(item.spdGrowth > GameWorld.random.nextInt(100))
			{
				final int moneyValue = item.rngGrowth + GameWorld.random.nextInt(item.hpCap - item.rngGrowth);
				if(dropCount < drops.length)
				{
					drops[dropCount] = 8388608 | (moneyValue & 255);
					++dropCount;
				}
				gold += moneyValue;
			}
			GameWorld.colorTable = null;
			GameWorld.colorTable = new int[dropCount];
			System.arraycopy(drops, 0, GameWorld.colorTable, 0, dropCount);
		}
	}

	/**
	 * Held items, inserted while walking from the end before the first element whose cost exceeds
	 * the new index, else appended.
	 */
	public static Vector itemList = new Vector();
	/**
	 * Type-8 items, held once each with no count.
	 */
	public static Vector deferredItems = new Vector();
	/**
	 * Indexes past allHeroes are ignored. Type 8 goes to deferredItems once, type 12 expands
	 * through rollItemDrops, and anything else adds to its count, capped at 99, and is listed
	 * once.
	 */
	public static void grantItem(final int index, final int count) {
		if (index >= Character.allHeroes.length) return;
		if (Character.allHeroes[index].getType() == 8)// type 8 defer
		{
			if (!deferredItems.contains(Character.allHeroes[index]))
				deferredItems.addElement(Character.allHeroes[index]);
		} else if (Character.allHeroes[index].getType() == 12)
			rollItemDrops(Character.allHeroes[index], count);
		else {
			Character.allHeroes[index].count += count;
			if (Character.allHeroes[index].count > 99) Character.allHeroes[index].count = 99;
			if (!Target.itemList.contains(Character.allHeroes[index])) {
				for (int i = itemList.size() - 1; i != -1; --i)
					if (((Character) itemList.elementAt(i)).cost > index) {
						itemList.insertElementAt(Character.allHeroes[index], i);
						return;
					}
				itemList.addElement(Character.allHeroes[index]);
			}
		}
	}

	/**
	 * Resolves a physical hit from the attacker described by animation into attackResult and
	 * applies it to HP. The order is miss, dodge, damage parts, base attack, critical.
	 */
	public final void performAttack(final Animation animation) {
		this.statusOnly = false;
		this.animFrames = 18;
		Target.animating = true;
		this.attackResult = 0;
		// noDodge: attacker not facing us head-on, so no dodge; noMiss: attacked from behind, so no miss
		boolean noDodge = false;
		boolean noMiss = false;
		// Same facing means the attacker is behind. A facing OR of 10 (north|south) or 5
		// (west|east) means they face each other.
		if(this.facing == animation.facing)
		{
			noDodge = (noMiss = true);
		}
		else if((this.facing | animation.facing) != 10 && (this.facing | animation.facing) != 5)
		{
			noDodge = true;
		}
		// Hit chance = hitStats high bits + hitBonus, against a roll of 0..99.
		if(!noMiss && (animation.hitStats >> 8) + animation.hitBonus < GameWorld.random.nextInt(100))
		{
			this.attackResult = 16384;
			return;
		}
		// Dodge uses the low byte of dodgeRate and is impossible while hasteCount is nonzero.
		if(!noDodge && (this.dodgeRate & 255) > GameWorld.random.nextInt(100) && this.hasteCount == 0)
		{
			this.attackResult = -32768;
			return;
		}
		int defensePool = this.defense;
		// Each part is element << 16 | flag 0x8000 | amount; flagged parts are skipped. Element-0
		// parts use up a shared defense pool: with defense 30 and parts 20 and 25, the first is
		// fully absorbed and the second deals 15. Other elements subtract elementBonuses[element].
		for(loopIndex = animation.damageParts.length - 1; loopIndex != -1; --loopIndex)
		{
			final int element = animation.damageParts[loopIndex] >> 16;
			if((animation.damageParts[loopIndex] & 0x8000) == 0)
			{
				int reduction = 0;
				if(element == 0)
				{
					if((animation.damageParts[loopIndex] & 0x7FFF) >= defensePool)
					{
						reduction += defensePool;
						defensePool = 0;
					}
					else
					{
						reduction += (animation.damageParts[loopIndex] & 0x7FFF);
						defensePool -= (animation.damageParts[loopIndex] & 0x7FFF);
					}
				}
				else
				{
					reduction += (this.elementBonuses[animation.damageParts[loopIndex] >> 16] & 0xFFFF);
				}
				final int amount = (animation.damageParts[loopIndex] & 0x7FFF) - reduction;
				this.attackResult += ((amount >= 0 && (element != 0 || this.shieldCount == 0)) ? amount : 0);
			}
		}
		if (this.shieldCount == 0) {
			// The attacker's base attack minus the remaining defense pool is added, then floored
			// at 0.
			this.attackResult += (short) ((animation.attackStats >> 16 & 0xFFFF) - defensePool);
			this.attackResult = ((this.attackResult < 0) ? 0 : this.attackResult);
		}
		// Narrowed to a signed 16-bit value and floored at 0.
		this.attackResult = ((this.attackResult < 0) ? 0 : ((int) (short)this.attackResult));
		// A critical adds critBonus% and sets 0x10000: 40 with bonus 50 becomes 60.
		if((animation.critChance & 255) > GameWorld.random.nextInt(100))
		{
			this.attackResult += this.attackResult * (animation.critBonus & 255) / 100;
			this.attackResult |= 65536;
		}
		// Only the low 10 bits are taken from HP, all of it (100%) to HP.
		this.applyDamage(this.attackResult & 1023, 100, false, false);
		if(this.perks != null && this.perks.length > 0) {
			this.perks = UnitType.pruneByChance(this.perks);
			this.recalculateStats();
		}
	}

	/**
	 * Applies a spell: unit gives the damage slots and status entries, alternate selects the alternate
	 * form, and silent suppresses the hit animation. Unless redirected or silent is set, a target with slowCount
	 * hands the spell to animation.receiveSpell instead.
	 */
	public final void castSpell(final Unit unit, final boolean alternate, final Animation animation, final boolean redirected, final boolean silent) {
		this.statusOnly = false;
		if(!silent && !redirected && this.slowCount != 0)
		{
			animation.receiveSpell(unit, this.kind, true, true);
			return;
		}
		this.animFrames = (silent ? 0 : 18);
		Target.animating = !silent;
		int pierce = 0;
		// A nonzero pierce (the form's pierce bit, or a heal) skips defense and element reductions.
		if(alternate && unit.currentForm().hasAltMode)
		{
			pierce = (((unit.currentForm().pierceFlags & 1) != 0) ? 1 : 0) | (((unit.currentForm().altEffect & 128) == 0) ? 1 : 0);
		}
		else
		{
			pierce = (((unit.currentForm().pierceFlags & 16) != 0) ? 1 : 0) | (((unit.currentForm().effect & 128) == 0) ? 1 : 0);
		}
		int defensePool = this.defense;
		this.attackResult = 0;
		for(loopIndex = unit.slots.length - 1; loopIndex != -1; --loopIndex)
		{
			final int element = unit.slots[loopIndex] >> 16 & 255;
			int reduction = 0;
			if(pierce == 0)
			{
				if(element == 0)
				{
					if(unit.getValue(loopIndex) >= defensePool)
					{
						reduction += defensePool;
						defensePool = 0;
					}
					else
					{
						reduction += unit.getValue(loopIndex);
						defensePool -= unit.getValue(loopIndex);
					}
				}
				else
				{
					reduction += (this.elementBonuses[element] & 0xFFFF);
				}
			}
			final int amount = unit.getValue(loopIndex) - reduction;
			this.attackResult += ((amount < 0) ? 0 : amount);
		}
		if(alternate && unit.currentForm().hasAltMode)
		{
			// The alternate form scales the amount by the percent in bits 8-15 of altEffect.
			this.attackResult = ((short)(this.attackResult * (unit.currentForm().altEffect >> 8 & 255) / 100));
			// Bit 7 clear means recovery, marked 0x1000; set means damage, marked 0x2000. The low
			// 7 bits give the HP share in percent.
			if((unit.currentForm().altEffect & 128) == 0)
			{
				this.applyRecovery(this.attackResult, unit.currentForm().altEffect & 127, false);
				this.attackResult |= 4096;
			}
			else
			{
				this.applyDamage(this.attackResult, unit.currentForm().altEffect & 127, false, true);
				if (this.perks != null && this.perks.length > 0) {
					this.perks = UnitType.pruneByChance(this.perks);
					this.recalculateStats();
				}
				this.attackResult |= 8192;
			}
		}
		else if((unit.currentForm().effect & 128) == 0)
		{
			this.applyRecovery(this.attackResult, unit.currentForm().effect & 127, false);
			this.attackResult |= 4096;
		}
		else
		{
			this.applyDamage(this.attackResult, unit.currentForm().effect & 127, false, true);
			if (this.perks != null && this.perks.length > 0) {
				this.perks = UnitType.pruneByChance(this.perks);
				this.recalculateStats();
			}
			this.attackResult |= 8192;
		}
		// The caster recovers (speed & 127)% of the amount, all to HP when bit 7 is set, else all
		// to MP.
		if(animation != null && unit.getSpeed() != 0)
		{
			animation.recover((this.attackResult & 1023) * (unit.getSpeed() & 127) / 100, (unit.getSpeed() & 128) != 0
					? 100
					: 0);
		}
		this.attackResult |= unit.flags << 17;
		// A negative effect is a percent chance to remove status id. A positive one is a chance to
		// add it if canApplyStatus agrees. Id 0 kills at once and stops the loop. statusOnly marks
		// a status-only result with no number.
		for(int i = unit.entries.length - 1; i != -1; --i)
		{
			if(unit.getEffect(i) < 0)
			{
				if(-unit.getEffect(i) > GameWorld.random.nextInt(100))
				{
					this.perks = UnitType.removeEntry(unit.getId(i), this.perks);
					this.statusOnly = (this.attackResult & 1023) == 0;
					this.recalculateStats();
				}
			}
			else if(unit.getEffect(i) > GameWorld.random.nextInt(100) && this.canApplyStatus(unit.getId(i)))
			{
				this.statusOnly = (this.attackResult & 1023) == 0;
				if(unit.getId(i) == 0)
				{
					this.isDead = true;
					this.hpPacked = (this.hpPacked & 0xFFFF0000 | 0);
					break;
				}
				this.perks = UnitType.addEntry(unit.getId(i), this.perks);
				this.recalculateStats();
			}
		}
	}
	/**
	 * Once the gate passes, a status lands when the resistance is below a roll of 0..99, so 100
	 * always blocks. The gate needs a nonzero id whose type is hidden, or an open dialog.
	 */
	public final boolean canApplyStatus(final int statusId)
	{
		if (GameWorld.isLicenseValidA()) return false;
		if ((statusId != 0 && UnitType.types[statusId].hidden) || GameWorld.isDialogOpen())
		{
			return this.resistances[statusId] < GameWorld.random.nextInt(100);
		}
		return false;
	}

	/**
	 * Per-turn status upkeep. Each perk may expire with chance level%. Timed perks (code nonzero)
	 * lose a turn and expire at zero. costA/costB and costC/costD drain or restore: low bits 1
	 * mean damage, bit 7 means a percent of max HP. One recalculateStats runs at the end if
	 * anything expired.
	 */
	public final void tickStatuses() {
		if (this.isDead) return;
		perkChanged = false;
		if(this.perks != null && this.perks.length > 0)
		{
			// perks is re-checked for null after each removal.
			for(int i = this.perks.length - 1; this.perks != null && i != -1; --i)
			{
				curPerk = UnitType.types[this.perks[i] >> 8 & 255];
				if(curPerk.level > GameWorld.random.nextInt(100))
				{
					perkChanged = true;
					this.perks = UnitType.removeEntry(this.perks[i] >> 8 & 255, this.perks);
				}
				else
				{
					if(curPerk.code != 0)
					{
						if((this.perks[i] & 255) == 0)
						{
							perkChanged = true;
							this.perks = UnitType.removeEntry(this.perks[i] >> 8 & 255, this.perks);
							continue;
						}
						this.perks[i] = (short)((this.perks[i] & 0xFF00) | (this.perks[i] & 255) - 1);
					}
					if(curPerk.costA != 0)
					{
						if((curPerk.costA & 3) == 1)
						{
							if((curPerk.costA & 128) != 0)
							{
								this.applyDamage((this.hpPacked >> 16 & 65535) * curPerk.costB / 100, 100, true, false);
							}
							else
							{
								this.applyDamage(curPerk.costB, 100, true, false);
							}
						}
						else if((curPerk.costA & 128) != 0)
						{
							this.applyRecovery((this.hpPacked >> 16 & 65535) * curPerk.costB / 100, 100, false);
						}
						else
						{
							this.applyRecovery(curPerk.costB, 100, false);
						}
					}
					if(curPerk != null && curPerk.costC != 0)
					{
						if((curPerk.costC & 3) == 1)
						{
							if((curPerk.costC & 128) != 0)
							{
								this.applyDamage((this.mpPacked >> 16 & 65535) * curPerk.costD / 100, 0, true, false);
							}
							else
							{
								this.applyDamage(curPerk.costD, 0, true, false);
							}
						}
						else if((curPerk.costC & 128) != 0)
						{
							this.applyRecovery((this.mpPacked >> 16 & 65535) * curPerk.costD / 100, 0, false);
						}
						else
						{
							this.applyRecovery(curPerk.costD, 0, false);
						}
					}
				}
			}
		}
		if(perkChanged)
		{
			this.recalculateStats();
		}
		if(!this.isDead && GameWorld.isDialogOpen())
		{
			this.applyRecovery(this.regenAmount, 100, false);
		}
		curPerk = null;
	}
	/**
	 * A dead unit comes back with 1 HP; perks are not restored.
	 */
	public final void revive()
	{
		if(this.isDead)
		{
			this.hpPacked = (this.hpPacked & 0xFFFF0000 | 1);
			this.isDead = false;
		}
	}
	/**
	 * Bits 0-2 come from perks with typeId 1..3.
	 */
	public final boolean hasElementalFlags()
	{
		return (this.typeFlags & 7) != 0;
	}
	/**
	 * Also true for an empty party.
	 */
	public static boolean allDefeated()
	{
		for(int i = party.length - 1; i != -1; --i)
		{
			if(!party[i].isDead)
			{
				return false;
			}
		}
		return true;
	}
	// hpPercent is the percentage of amount that goes to HP, the rest goes to MP
	public final void applyRecovery(final int amount, final int hpPercent, final boolean show)
	{
		if(this.isDead)
		{
			return;
		}
		if (show && amount > 0) {
			animFrames = 18;
			attackResult = amount;
			attackResult |= 4096;
		}
		this.hpPacked = (((this.hpPacked >> 16 & 65535) <= ((this.hpPacked & 65535) + amount * hpPercent / 100)) ? (this.hpPacked & 0xFFFF0000 | this.hpPacked >> 16 & 65535) : (this.hpPacked & 0xFFFF0000 | (this.hpPacked & 65535) + amount * hpPercent / 100 & 65535));
		this.mpPacked = (((this.mpPacked >> 16 & 65535) <= ((this.mpPacked & 65535) + amount * (100 - hpPercent) / 100)) ? (this.mpPacked & 0xFFFF0000 | this.mpPacked >> 16 & 65535) : (this.mpPacked & 0xFFFF0000 | (this.mpPacked & 65535) + amount * (100 - hpPercent) / 100 & 65535));
	}

	/**
	 * Subtracts amount * hpPercent / 100 from HP and the rest from MP, each floored at 0. quiet suppresses the hit
	 * effect; spell, for spell hits, shows no effect. Without an open dialog HP never stays at 0.
	 * With one, reaching 0 sets isDead and clears perks, keeping perk 19 on non-elite units.
	 */
	public final void applyDamage(final int amount, final int hpPercent, final boolean quiet, final boolean spell)
	{
		if (amount > 0 && !quiet)
		{
			if(this.isElite && !spell)
			{
				this.effect = (AnimatedSprite.pool[27].copyAt(this.posX + 8, this.posY + 16));
			}
			else if(!spell)
			{
				this.effect = (AnimatedSprite.pool[spell ? 24 : 51].copyAt(this.posX + 8, this.posY + 16));
			}
		}
		this.hpPacked = ((this.hpPacked & 0xFFFF) < amount * hpPercent / 100
				? (this.hpPacked & 0xFFFF0000)
				: (this.hpPacked & 0xFFFF0000 | (this.hpPacked & 65535) - amount * hpPercent / 100 & 65535));
		if(!GameWorld.isDialogOpen())
		{
			if((hpPacked & 0xffff) <= 0)//如果角色HP<=0
				applyRecovery(1, 100, false);//把角色回复为1
		}
		else
		{
			this.isDead = ((this.hpPacked & 65535) <= 0);
			if(this.isDead)
			{
				boolean keepMark = false;
				if(this.perks != null && !this.isElite)
				{
					for(int i = this.perks.length - 1; i != -1; --i)
					{
						if ((this.perks[i] >> 8 & 0xFF) == 19)
						{
							keepMark = true;
						}
					}
				}
				this.perks = null;
				if(keepMark)
				{
					this.perks = UnitType.addEntry(19, this.perks);
				}
				this.recalculateStats();
			}
		}
		this.mpPacked = ((this.mpPacked & 0xFFFF) < amount * (100 - hpPercent) / 100
				? (this.mpPacked & 0xFFFF0000)
				: (this.mpPacked & 0xFFFF0000 | (this.mpPacked & 65535) - amount * (100 - hpPercent) / 100 & 65535));
	}

	/**
	 * Type-8 items leave deferredItems whatever amount is. Listed items lose amount and are unlisted at 0 or
	 * below. Unlisted items just have their count reset to 0.
	 */
	public static void consumeItem(final Character item, final int amount)
	{
		if(item.getType() == 8)
		{
			deferredItems.removeElement(item);
			return;
		}
		if(Target.itemList.contains(item))
		{
			item.count -= amount;
			if(item.count <= 0)
			{
				item.count = 0;
				Target.itemList.removeElement(item);
			}
		}
		else
		{
			item.count = 0;
		}
	}
}
