import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A party member or enemy in battle and on the map. It holds packed stats, equipment cards, status
 * traits and movement state. Many statics here are scratch values shared by all instances, so no
 * two of these methods may interleave on different units.
 */
public final class Hero {
    protected int posX, posY;
    private Animation effect = null;
    protected byte sprite = 0;
    protected byte hitTimer = 0;
    private byte stateFlag = 0;
    private short baseFrame = 0;
    protected byte[] extraBytes = null;
    protected byte side = 0;
    protected static boolean effectPending = false;
    protected short[] skillSlots = null;
    protected short[] debuffs = null;
    protected short[] bonusList = null;
    protected short[] statTotals = null;
    protected byte[] resistances = null;
    protected int speed = 3;
    protected int prevX;
    protected int prevY = 0;
    protected short[] equipment = null;
    protected int baseStrength = 0;
    protected int baseAgility = 0;
    protected int baseIntellect = 0;
    protected int baseVitality = 0;
    protected int packedStats = 0;
    protected boolean isBuffed = false;
    protected int range = 0;
    // maximum in the high 16 bits, current value in the low 16 bits
    protected int health = 0;
    // maximum in the high 16 bits, current value in the low 16 bits
    protected int energy = 0;
    protected short levelCap;
    protected int growthData = 0;
    protected int nextThreshold = 0;
    private int prevThreshold = 0;
    protected int expGained = 0;
    protected byte level = 1;
    protected byte unspentPoints = 0;
    protected boolean highlighted = false;
    protected boolean isElite = false;
    protected short baseStats = 0;
    protected short baseAttack = 0;
    protected short dodgeChance = 0;
    protected short armor = 0;
    protected short critChance = 0;
    protected short bonusStat = 0;
    protected short attackRating = 0;
    protected short defenseRating = 0;
    protected short[] learnedSkills = null;
    /**
     * Ten card slots of five shorts each. Index 0 is the main card id plus one, indices 1 to 4 are
     * sub-card ids plus one, and 0 means empty. Slot 4 is read separately for crit and damage
     * bonuses.
     */
    protected final short[][] gearSlots = new short[10][5];
    protected static Vector skillQueue = new Vector();
    protected static Vector waitingList = new Vector();
    protected byte directionMask = -1;
    private static byte lastAction = 0;
    /**
     * Each direction has an eight-step walk cycle of frame numbers; frames points at one of these
     * four arrays.
     */
    private final int[] upFrames = new int[8];
    private final int[] downFrames = new int[8];
    private final int[] leftFrames = new int[8];
    private final int[] rightFrames = new int[8];
    private int[] frames = null;
    protected boolean moving = false;
    private static int targetX = 0;
    private static int targetY = 0;
    private static int actionMode = 0;
    protected byte bonusAttack = 0;
    protected byte bonusDefense = 0;
    protected byte bonusSpeed = 0;
    protected byte bonusMagic = 0;
    protected byte bonusCrit = 0;
    protected static int gold = 0;
    protected boolean isDead = false;
    private int pendingDamage = 0;
    private int shakeTimer = 0;
    /**
     * The active party. addActiveUnit and removeActiveUnit keep it between one and four entries,
     * all taken from unitRoster.
     */
    protected static Hero[] activeUnits = null;
    protected static Hero[] unitRoster = null;
    static boolean visible = true;
    private int frameIndex = 0;
    private byte frameSet = 0;
    private static int attackPower = 0;
    private static int defensePower = 0;
    private static int magicPower = 0;
    private static int resistPower = 0;
    private static Item currentCard = null;
    private static Item secondaryCard = null;
    private static int slotIndex = 0;
    private static int subSlot = 0;
    private static int entryIndex = 0;
    private static Status currentTrait = null;
    private boolean inBattle = false;
    protected boolean leveledUp = false;
    /**
     * Screen y of this unit's floating damage label while it shows, or -1. Other units read it so
     * their labels do not overlap.
     */
    private int lockedY = -1;
    private int yOffset = 0;
    private int stepX = 0;
    private int stepY = 0;
    private Enumeration path = null;
    private static PathNode currentWaypoint = null;
    private boolean noDamage = false;
    private static boolean changed = false;
    private byte typeCountA = 0;
    private byte typeCountB = 0;
    private byte typeCountC = 0;
    protected byte elementMask = 0;
    private byte setMask = 0;

    public Hero(final byte nothing2, final byte team2) {
        side = team2;
        frameSet = 1;
        stateFlag = 1;
    }

    protected final void setVisible(final boolean visible2) {
        visible = visible2;
    }

    protected final void setSelected(final int index) {
        // Ability entries hold the id in bits 8-15, the current level in bits 4-7 and the cap in
        // bits 0-3. The current level may rise only while it stays below cap minus one.
        if ((this.learnedSkills[index] >> 4 & 0xF) >= (this.learnedSkills[index] & 0xF) - 1) {
            return;
        }
        // Precedence: the shift applies to (level + 1), so only bits 4-7 change and the id and cap
        // bits are kept.
        this.learnedSkills[index] = (short)((this.learnedSkills[index] & 0xFF0F) | (this.learnedSkills[index] >> 4 & 0xF) + 1 << 4);
    }

    protected final void setFrameBase(final int index) {
        // The level never goes below zero.
        if ((this.learnedSkills[index] >> 4 & 0xF) <= 0) {
            return;
        }
        this.learnedSkills[index] = (short)((this.learnedSkills[index] & 0xFF0F) | (this.learnedSkills[index] >> 4 & 0xF) - 1 << 4);
    }

    protected final boolean tryLevelUpSlot(final int n, final boolean b) {
        // Skill entries hold the table index in bits 4-15 and the level in bits 0-3.
        final Talent skill = Talent.tiers[this.skillSlots[n] >> 4 & 0xFFF];
        // Refused when the skill is at its max level (low nibble of count). Unless b forces it,
        // also refused when level*10 exceeds rank; for example, raising from level 2 needs rank 20
        // or more.
        if ((0xF & skill.count) <= (this.skillSlots[n] & 0xF) || ((this.skillSlots[n] & 0xF) * 10 > this.level && !b)) {
            return false;
        }
        this.skillSlots[n] = (short)((this.skillSlots[n] & 0xFFF0) | (this.skillSlots[n] & 0xF) + 1);
        // Only an unforced raise spends one of the points counted by unspentPoints.
        if (!b) {
            --this.unspentPoints;
        }
        if (skill.unusedC > 0 && !b) {
            // Only unforced raises grant the group ability. Forced raises come from
            // raiseDependents, which is itself called from addSkill.
            this.addSkill(skill.unusedC - 1, this.skillSlots[n] & 0xF);
        }
        if (skill.unusedA > 0) {
            switch (skill.unusedA) {
                case 1: {
                    this.bonusAttack += skill.unusedF;
                    break;
                }
                case 2: {
                    this.bonusDefense += skill.unusedF;
                    break;
                }
                case 3: {
                    this.bonusSpeed += skill.unusedF;
                    break;
                }
                case 4: {
                    this.bonusMagic += skill.unusedF;
                    break;
                }
                case 5: {
                    this.bonusCrit += skill.unusedF;
                    break;
                }
            }
        }
        // Buffs changed above feed into derived stats, so they are rebuilt before returning.
        this.recalcStats();
        return true;
    }

    /**
     * Forces every owned skill whose group is n up to at least level n2, using forced raises that
     * skip the rank gate and the debt.
     */
    private void raiseDependents(final int n, final int n2) {
        Talent skill = null;
        int n3 = this.skillSlots.length - 1;
        while (n3 != -1) {
            if ((skill = Talent.tiers[this.skillSlots[n3] >> 4 & 0xFFF]).unusedC - 1 == n) {
                while ((this.skillSlots[n3] & 0xF) < n2) {
                    this.tryLevelUpSlot(n3, true);
                }
            }
            --n3;
        }
    }

    protected final boolean hasExtraSetBonus() {
        return (this.setMask & 0x30) != 0x0;
    }

    protected final void addSkill(final int n, final int n2) {
        if (this.learnedSkills == null) {
            this.learnedSkills = new short[1];
            // A new entry starts with its current level one below the cap n2; for example, n2 = 3
            // gives current level 2 and cap 3.
            this.learnedSkills[0] = (short)((n & 0xFF) << 8 | (n2 - 1 << 4 & 0xF0) | (n2 & 0xF));
            sortSkills(this.learnedSkills);
            this.raiseDependents(n, n2);
            return;
        }
        int n3 = this.learnedSkills.length - 1;
        while (n3 != -1) {
            if ((this.learnedSkills[n3] >> 8 & 0xFF) == n) {
                // An existing entry is only replaced when the new cap is higher, so a lower grant
                // never reduces it.
                if ((this.learnedSkills[n3] & 0xF) < n2) {
                    this.learnedSkills[n3] = (short)((n & 0xFF) << 8 | (n2 - 1 << 4 & 0xF0) | (n2 & 0xF));
                }
                sortSkills(this.learnedSkills);
                // Dependents are raised to the entry's cap whether or not it changed.
                this.raiseDependents(n, this.learnedSkills[n3] & 0xF);
                return;
            }
            --n3;
        }
        final short[] abilities = new short[this.learnedSkills.length + 1];
        System.arraycopy(this.learnedSkills, 0, abilities, 0, this.learnedSkills.length);
        // An appended entry is packed like a new one.
        abilities[abilities.length - 1] = (short)((n & 0xFF) << 8 | (n2 - 1 << 4 & 0xF0) | (n2 & 0xF));
        this.learnedSkills = abilities;
        sortSkills(this.learnedSkills);
        this.raiseDependents(n, n2);
    }

    // groups the entries by category; entries are swapped in place with xor
    protected static void sortSkills(final short[] array) {
        int n3 = 0;
        int n2;
        for (int i = 0; i < Item.tileRows.length; ++i) {
            n2 = n3;
            while (n2 < array.length) {
                if (Skill.entries[array[n2] >> 8 & 0xFF].containsId(i)) {
                    // The xor swap would zero the entry if both indices were the same, so the swap
                    // is skipped when they are equal.
                    if (n3 != n2) {
                        final short[] array2 = array;
                        final int n = n3;
                        array2[n] ^= array[n2];
                        final short[] array3 = array;
                        final int n4 = n2;
                        array3[n4] ^= array[n3];
                        final short[] array4 = array;
                        final int n5 = n3;
                        array4[n5] ^= array[n2];
                    }
                    ++n3;
                }
                ++n2;
            }
        }
    }

    protected final void removeSkill(final int n) {
        if (this.learnedSkills == null) {
            return;
        }
        int n2 = this.learnedSkills.length - 1;
        while (n2 != -1) {
            if ((this.learnedSkills[n2] >> 8 & 0xFF) == n) {
                // A list left empty becomes null, which every reader here tests for.
                if (this.learnedSkills.length == 1) {
                    this.learnedSkills = null;
                }
                else {
                    final short[] abilities = new short[this.learnedSkills.length - 1];
                    if (n2 > 0) {
                        System.arraycopy(this.learnedSkills, 0, abilities, 0, n2);
                    }
                    if (n2 < abilities.length) {
                        System.arraycopy(this.learnedSkills, n2 + 1, abilities, n2, abilities.length - n2);
                    }
                    this.learnedSkills = abilities;
                }
            }
            --n2;
        }
    }

    protected static void addActiveUnit(final int n) {
        // The party is capped at four; adding a fifth is ignored.
        if (Hero.activeUnits.length > 3) {
            return;
        }
        int n2 = Hero.activeUnits.length - 1;
        while (n2 != -1) {
            // Adding a unit that is already in the party is a no-op.
            if (Hero.activeUnits[n2] == Hero.unitRoster[n]) {
                return;
            }
            --n2;
        }
        final Hero[] allUnits = new Hero[Hero.activeUnits.length + 1];
        System.arraycopy(Hero.activeUnits, 0, allUnits, 0, Hero.activeUnits.length);
        allUnits[allUnits.length - 1] = Hero.unitRoster[n];
        Hero.activeUnits = allUnits;
    }

    protected static void removeActiveUnit(final int n) {
        // The last remaining member cannot be removed.
        if (Hero.activeUnits.length < 2) {
            return;
        }
        int n2 = Hero.activeUnits.length - 1;
        while (n2 != -1) {
            if (Hero.activeUnits[n2] == Hero.unitRoster[n]) {
                final Hero[] allUnits = new Hero[Hero.activeUnits.length - 1];
                if (n2 > 0) {
                    System.arraycopy(Hero.activeUnits, 0, allUnits, 0, n2);
                }
                if (n2 < allUnits.length) {
                    System.arraycopy(Hero.activeUnits, n2 + 1, allUnits, n2, allUnits.length - n2);
                }
                Hero.activeUnits = allUnits;
                return;
            }
            --n2;
        }
    }

    protected final void recalcExpThreshold() {
        this.prevThreshold = 0;
        this.expGained = 0;
        // The first threshold uses the three fields of growthData: bits 17-23, bits 0-7 times 64,
        // and bits 8-16. For example, a seed of 0x000102 gives 0 + 128 + 1 = 129.
        this.nextThreshold = ((this.growthData & 0xFE0000) >> 17) + ((this.growthData & 0xFF) << 6) + ((this.growthData & 0x1FF00) >> 8);
    }

    // scales a packed stat (curve in bits 16-23, max in bits 8-15, base in bits 0-7) by rank
    private int computeDamage(final int n) {
        // With rank r, curve c, max M and base B, the result is r*(M-B)*(r*(100-c)/99 + c)/99/100
        // + B. For example, c=50, M=200, B=10 gives 10 at rank 1 and 200 at rank 99.
        return this.level * ((n >> 8 & 0xFF) - (n & 0xFF)) * (this.level * (100 - (n >> 16 & 0xFF)) / 99 + (n >> 16 & 0xFF)) / 99 / 100 + (n & 0xFF);
    }

    /**
     * Rebuilds all derived stats from rank, traits, card slots, skills and bonuses. It must run
     * after any of those change. The current health and mana are kept except where they exceed the
     * new maximums.
     */
    protected final void recalcStats() {
        this.statTotals = null;
        this.resistances = null;
        this.statTotals = new short[Item.tileRows.length];
        this.resistances = new byte[Status.types.length];
        int n = this.attackRating;
        int n2 = this.defenseRating;
        int n3 = 0;
        int n4 = 0;
        int n5 = 0;
        int n6 = 0;
        // Multipliers in percent for attack, defense, magic, resist and speed. Each trait scales
        // them in turn; for example, traits of 50 and 80 give 100*50/100*80/100 = 40.
        int n7 = 100;
        int n8 = 100;
        int n9 = 100;
        int n10 = 100;
        int n11 = 100;
        int n12 = 0;
        // Counters and masks are rebuilt from the traits on each call.
        this.typeCountA = 0;
        this.typeCountB = 0;
        this.typeCountC = 0;
        this.elementMask = 0;
        this.setMask = 0;
        if (this.equipment != null && this.equipment.length > 0) {
            for (int i = this.equipment.length - 1; i != -1; --i) {
                Hero.currentTrait = Status.types[this.equipment[i] >> 8 & 0xFF];
                n7 = n7 * (Hero.currentTrait.maxHealth & 0xFF) / 100;
                n8 = n8 * (Hero.currentTrait.maxMana & 0xFF) / 100;
                n9 = n9 * (Hero.currentTrait.maxStamina & 0xFF) / 100;
                n10 = n10 * (Hero.currentTrait.maxEnergy & 0xFF) / 100;
                n11 = n11 * (Hero.currentTrait.maxMorale & 0xFF) / 100;
                n12 += Hero.currentTrait.speed;
                if ((Hero.currentTrait.level & 0x8) != 0x0) {
                    ++this.typeCountA;
                }
                else if ((Hero.currentTrait.level & 0x4) != 0x0) {
                    ++this.typeCountB;
                }
                else if ((Hero.currentTrait.level & 0x2) != 0x0) {
                    ++this.typeCountC;
                }
                if (Hero.currentTrait.kind > 0) {
                    this.setMask |= 1 << Hero.currentTrait.kind - 1;
                }
                this.elementMask |= Hero.currentTrait.experience;
                if (Hero.currentTrait.abilities != null) {
                    int length = Hero.currentTrait.abilities.length - 1;
                    while (length != -1) {
                        if ((Hero.currentTrait.abilities[length] >> 8 & 0xFF) == 0x0) {
                            this.armor += (short)(Hero.currentTrait.abilities[length] & 0xFF);
                        }
                        else {
                            this.statTotals[Hero.currentTrait.abilities[length] >> 8 & 0xFF] += (short)(Hero.currentTrait.abilities[length] & 0xFF);
                        }
                        --length;
                    }
                }
            }
        }
        Hero.currentTrait = null;
        // The base powers come from the rank curve and keep only the low byte before card stats
        // are added.
        Hero.attackPower = (this.computeDamage(this.baseStrength) & 0xFF);
        Hero.defensePower = (this.computeDamage(this.baseAgility) & 0xFF);
        Hero.magicPower = (this.computeDamage(this.baseIntellect) & 0xFF);
        Hero.resistPower = (this.computeDamage(this.baseVitality) & 0xFF);
        Hero.currentCard = null;
        Hero.secondaryCard = null;
        Hero.slotIndex = this.gearSlots.length - 1;
        while (Hero.slotIndex != -1) {
            if (this.gearSlots[Hero.slotIndex][0] > 0) {
                Hero.currentCard = Item.items[this.gearSlots[Hero.slotIndex][0] - 1];
                Hero.attackPower += Hero.currentCard.getStat(0);
                Hero.defensePower += Hero.currentCard.getStat(1);
                Hero.magicPower += Hero.currentCard.getStat(2);
                Hero.resistPower += Hero.currentCard.getStat(3);
                n += Hero.currentCard.getStat(4);
                n2 += Hero.currentCard.getStat(5);
                n3 += Hero.currentCard.getStat(6);
                n4 += Hero.currentCard.getStat(7);
                // Stat 8 of a main card goes to the damage bonus, except in slot 4, where it goes
                // to armor. Sub cards use the opposite rule through their icon index. In each case
                // the last one read wins; they do not add up.
                if (Hero.slotIndex != 4) {
                    n5 = Hero.currentCard.getStat(8);
                }
                else {
                    n6 = Hero.currentCard.getStat(8);
                }
                Hero.subSlot = 0;
                while (Hero.subSlot < 4) {
                    if (this.gearSlots[Hero.slotIndex][1 + Hero.subSlot] > 0) {
                        Hero.secondaryCard = Item.items[this.gearSlots[Hero.slotIndex][1 + Hero.subSlot] - 1];
                        Hero.attackPower += Hero.secondaryCard.getStat(0);
                        Hero.defensePower += Hero.secondaryCard.getStat(1);
                        Hero.magicPower += Hero.secondaryCard.getStat(2);
                        Hero.resistPower += Hero.secondaryCard.getStat(3);
                        n += Hero.secondaryCard.getStat(4);
                        n2 += Hero.secondaryCard.getStat(5);
                        n3 += Hero.secondaryCard.getStat(6);
                        n4 += Hero.secondaryCard.getStat(7);
                        if (Hero.slotIndex == 4) {
                            n5 = (Hero.secondaryCard.iconIndex & 0xFF);
                        }
                        else {
                            n6 = (Hero.secondaryCard.iconIndex & 0xFF);
                        }
                    }
                    ++Hero.subSlot;
                }
            }
            --Hero.slotIndex;
        }
        // The trait percentages are applied only after all card additions.
        Hero.attackPower = Hero.attackPower * n7 / 100;
        Hero.defensePower = Hero.defensePower * n8 / 100;
        Hero.magicPower = Hero.magicPower * n9 / 100;
        Hero.resistPower = Hero.resistPower * n10 / 100;
        // The four powers are packed one byte each: attack, defense, magic, resist from high to
        // low.
        this.packedStats = ((Hero.attackPower & 0xFF) << 24 | (Hero.defensePower & 0xFF) << 16 | (Hero.magicPower & 0xFF) << 8 | (Hero.resistPower & 0xFF));
        // A unit at full health is marked with current 0xFFFF, so the clamp below lifts it to the
        // new maximum. Otherwise current health is kept and only capped.
        if ((this.health >> 16 & 0xFFFF) == (this.health & 0xFFFF)) {
            this.health = 65535;
        }
        this.health &= 0xFFFF;
        // Max health = (magic*70 + attack*30)*12/100 + strength bonus and card stat 4. For
        // example, magic 10 and attack 20 give 156 before bonuses.
        this.health |= (((Hero.magicPower & 0xFF) * 70 + (Hero.attackPower & 0xFF) * 30) * 12 / 100 + n << 16);
        if ((this.health >> 16 & 0xFFFF) < (this.health & 0xFFFF)) {
            this.health = ((this.health & 0xFFFF0000) | this.health >> 16);
        }
        if ((this.energy >> 16 & 0xFFFF) == (this.energy & 0xFFFF)) {
            // Same full-value marker as health, applied with OR.
            this.energy |= 65535;
        }
        this.energy &= 0xFFFF;
        // Max mana = (defense*70 + magic*30)*12/100 + agility bonus and card stat 5.
        this.energy |= (((Hero.defensePower & 0xFF) * 70 + (Hero.magicPower & 0xFF) * 30) * 12 / 100 + n2 << 16);
        if ((this.energy >> 16 & 0xFFFF) < (this.energy & 0xFFFF)) {
            this.energy = ((this.energy & 0xFFFF0000) | this.energy >> 16);
        }
        // Speed is 2 + resist/5, then buffs and card stat 6 are added, and the trait speed
        // percentage is applied last.
        this.speed = 2 + (Hero.resistPower & 0xFF) / 5;
        this.speed += this.bonusDefense;
        this.speed += n3;
        this.speed = this.speed * n11 / 100;
        if (this.isBuffed) {
            this.range = 1 + this.bonusAttack + n4;
        }
        else {
            this.range = 0;
        }
        // High byte of critChance: 90 plus the trait speed sum, capped at 100. Low byte: 5 plus
        // the crit buff.
        n12 += 90;
        this.critChance = (short)(((n12 <= 100) ? n12 : 100) << 8);
        this.critChance |= 5 + this.bonusCrit;
        // attack*5 - 9, floored at zero before the card bonus is added.
        this.dodgeChance = (short)((Hero.attackPower & 0xFF) * 5 - 9);
        this.dodgeChance = ((this.dodgeChance < 0) ? 0 : this.dodgeChance);
        this.dodgeChance += (short)n5;
        if (this.gearSlots[4][0] > 0) {
            Hero.currentCard = Item.items[this.gearSlots[4][0] - 1];
            // The slot 4 card adds its unusedA to the high byte only.
            this.critChance = (short)((this.critChance >> 8) + Hero.currentCard.unusedA << 8 | this.critChance & 0xFF);
            if (Hero.currentCard.entries != null) {
                Hero.entryIndex = Hero.currentCard.entries.length - 1;
                while (Hero.entryIndex != -1) {
                    if ((Hero.currentCard.entries[Hero.entryIndex] >> 16 & 0xFF) == 0x0) {
                        this.dodgeChance += (short)(Hero.currentCard.entries[Hero.entryIndex] & 0xFFFF);
                    }
                    --Hero.entryIndex;
                }
            }
            Hero.subSlot = 0;
            while (Hero.subSlot < 4) {
                if (this.gearSlots[4][1 + Hero.subSlot] > 0) {
                    Hero.secondaryCard = Item.items[this.gearSlots[4][1 + Hero.subSlot] - 1];
                    if (Hero.secondaryCard.entries != null) {
                        int n13 = Hero.secondaryCard.entries.length - 1;
                        while (n13 != -1) {
                            if ((Hero.secondaryCard.entries[n13] >> 16 & 0xFF) == 0x0) {
                                this.dodgeChance += (short)(Hero.secondaryCard.entries[n13] & 0xFFFF);
                            }
                            --n13;
                        }
                    }
                }
                ++Hero.subSlot;
            }
        }
        // resist*3 + attack - 18, floored at zero.
        this.armor = (short)((Hero.resistPower & 0xFF) * 3 + (Hero.attackPower & 0xFF) - 18);
        this.armor = ((this.armor < 0) ? 0 : this.armor);
        this.armor += (short)n6;
        Hero.slotIndex = this.gearSlots.length - 1;
        while (Hero.slotIndex != -1) {
            // Only wieldable main cards contribute effects and resistances in this pass.
            if (this.gearSlots[Hero.slotIndex][0] > 0 && Item.items[this.gearSlots[Hero.slotIndex][0] - 1].isWieldable()) {
                Hero.currentCard = Item.items[this.gearSlots[Hero.slotIndex][0] - 1];
                if (Hero.currentCard.entries != null) {
                    Hero.entryIndex = Hero.currentCard.entries.length - 1;
                    while (Hero.entryIndex != -1) {
                        if ((Hero.currentCard.entries[Hero.entryIndex] >> 16 & 0xFF) == 0x0) {
                            this.armor += (short)(Hero.currentCard.entries[Hero.entryIndex] & 0xFFFF);
                        }
                        else {
                            this.statTotals[Hero.currentCard.entries[Hero.entryIndex] >> 16 & 0xFF] += (short)(Hero.currentCard.entries[Hero.entryIndex] & 0xFFFF);
                        }
                        --Hero.entryIndex;
                    }
                }
                if (Hero.currentCard.effectRefs != null) {
                    for (int n15 = Hero.currentCard.effectRefs.length - 1; n15 != -1; --n15) {
                        this.resistances[Hero.currentCard.effectRefs[n15] >> 8 & 0xFF] += (byte)(Hero.currentCard.effectRefs[n15] & 0xFF);
                    }
                }
                Hero.subSlot = 0;
                while (Hero.subSlot < 4) {
                    if (this.gearSlots[Hero.slotIndex][1 + Hero.subSlot] > 0) {
                        Hero.secondaryCard = Item.items[this.gearSlots[Hero.slotIndex][1 + Hero.subSlot] - 1];
                        if (Hero.secondaryCard.extraEntries != null) {
                            for (int n16 = Hero.secondaryCard.extraEntries.length - 1; n16 != -1; --n16) {
                                if ((Hero.secondaryCard.extraEntries[n16] >> 16 & 0xFF) == 0x0) {
                                    this.armor += (short)(Hero.secondaryCard.extraEntries[n16] & 0xFFFF);
                                }
                                else {
                                    this.statTotals[Hero.secondaryCard.extraEntries[n16] >> 16 & 0xFF] += (short)(Hero.secondaryCard.extraEntries[n16] & 0xFFFF);
                                }
                            }
                        }
                        if (Hero.secondaryCard.effectRefs != null) {
                            for (int n18 = Hero.secondaryCard.effectRefs.length - 1; n18 != -1; --n18) {
                                this.resistances[Hero.secondaryCard.effectRefs[n18] >> 8 & 0xFF] += (byte)(Hero.secondaryCard.effectRefs[n18] & 0xFF);
                            }
                        }
                    }
                    ++Hero.subSlot;
                }
            }
            --Hero.slotIndex;
        }
        final int n19 = (this.baseStats >> 8 & 0xFF) + this.bonusSpeed;
        int n20;
        // The low byte is capped at 250. The high byte is not capped.
        if ((n20 = (this.baseStats & 0xFF) + this.bonusMagic) > 250) {
            n20 = 250;
        }
        this.baseAttack = (short)(n19 << 8);
        this.baseAttack |= n20 & 0xFF;
        Hero.slotIndex = this.skillSlots.length - 1;
        while (Hero.slotIndex != -1) {
            final Talent skill;
            if ((skill = Talent.tiers[this.skillSlots[Hero.slotIndex] >> 4 & 0xFFF]).unusedD > 0) {
                // A skill side slot of 1 feeds armor; higher values feed statTotals at index
                // slot - 1.
                if (skill.unusedD - 1 == 0) {
                    this.armor += (short)((this.skillSlots[Hero.slotIndex] & 0xF) * skill.unusedF);
                }
                else {
                    this.statTotals[skill.unusedD - 1] += (short)((this.skillSlots[Hero.slotIndex] & 0xF) * skill.unusedF);
                }
            }
            else if (skill.unusedE > 0) {
                this.resistances[skill.unusedE - 1] += (byte)((this.skillSlots[Hero.slotIndex] & 0xF) * skill.unusedF);
            }
            --Hero.slotIndex;
        }
        Hero.slotIndex = this.debuffs.length - 1;
        while (Hero.slotIndex != -1) {
            if ((this.debuffs[Hero.slotIndex] >> 8 & 0xFF) == 0x0) {
                this.armor += (short)(this.debuffs[Hero.slotIndex] & 0xFF);
            }
            else {
                final short[] damageByType5 = this.statTotals;
                final int n21 = this.debuffs[Hero.slotIndex] >> 8 & 0xFF;
                damageByType5[n21] += (short)(this.debuffs[Hero.slotIndex] & 0xFF);
            }
            --Hero.slotIndex;
        }
        Hero.slotIndex = this.bonusList.length - 1;
        while (Hero.slotIndex != -1) {
            this.resistances[this.bonusList[Hero.slotIndex] >> 8 & 0xFF] += (byte)(this.bonusList[Hero.slotIndex] & 0xFF);
            --Hero.slotIndex;
        }
        // Resistances are percentages and are clamped to the range 0 to 100.
        Hero.slotIndex = this.resistances.length - 1;
        while (Hero.slotIndex != -1) {
            if (this.resistances[Hero.slotIndex] < 0) {
                this.resistances[Hero.slotIndex] = 0;
            }
            else if (this.resistances[Hero.slotIndex] > 100) {
                this.resistances[Hero.slotIndex] = 100;
            }
            --Hero.slotIndex;
        }
    }

    protected final void setInBattle(final boolean inBattle) {
        // Entering battle switches to frame set 2 at base 3, adds the entry effect and clears
        // trait 19 from every party member.
        if (inBattle && !this.inBattle) {
            this.setFrameBase((short)3, (byte)2, false);
            Battlefield.effects.addElement(Animation.sprites[50].spawnCopy(this.posX + 8, this.posY + 24));
            int n = Hero.activeUnits.length - 1;
            while (n != -1) {
                if (Hero.activeUnits[n].equipment != null) {
                    Hero.activeUnits[n].equipment = Status.removeEntry(19, Hero.activeUnits[n].equipment);
                }
                --n;
            }
        }
        else if (!inBattle && this.inBattle) {
            // Leaving battle restores the frames saved by the last setFrameBase call with b true.
            this.setFrameBase(this.baseFrame, this.stateFlag, false);
        }
        this.inBattle = inBattle;
    }

    protected final void setFrameBase(final short baseFrame, final byte frameSet, final boolean b) {
        this.frameSet = frameSet;
        // Only calls with b true change what setInBattle restores to.
        if (b) {
            this.stateFlag = frameSet;
            this.baseFrame = baseFrame;
        }
        // The sheet has 18 frames per row. Up, right, left and down start at offsets 0, 18, 36 and
        // 54 from the base, and each walk cycle alternates around the middle frame.
        this.upFrames[0] = baseFrame + 1;
        this.upFrames[1] = baseFrame + 2;
        this.upFrames[2] = baseFrame + 2;
        this.upFrames[3] = baseFrame + 1;
        this.upFrames[4] = baseFrame + 1;
        this.upFrames[5] = baseFrame;
        this.upFrames[6] = baseFrame;
        this.upFrames[7] = baseFrame + 1;
        this.downFrames[0] = baseFrame + 55;
        this.downFrames[1] = baseFrame + 54;
        this.downFrames[2] = baseFrame + 54;
        this.downFrames[3] = baseFrame + 55;
        this.downFrames[4] = baseFrame + 55;
        this.downFrames[5] = baseFrame + 56;
        this.downFrames[6] = baseFrame + 56;
        this.downFrames[7] = baseFrame + 55;
        this.leftFrames[0] = baseFrame + 37;
        this.leftFrames[1] = baseFrame + 36;
        this.leftFrames[2] = baseFrame + 36;
        this.leftFrames[3] = baseFrame + 37;
        this.leftFrames[4] = baseFrame + 37;
        this.leftFrames[5] = baseFrame + 38;
        this.leftFrames[6] = baseFrame + 38;
        this.leftFrames[7] = baseFrame + 37;
        this.rightFrames[0] = baseFrame + 19;
        this.rightFrames[1] = baseFrame + 18;
        this.rightFrames[2] = baseFrame + 18;
        this.rightFrames[3] = baseFrame + 19;
        this.rightFrames[4] = baseFrame + 19;
        this.rightFrames[5] = baseFrame + 20;
        this.rightFrames[6] = baseFrame + 20;
        this.rightFrames[7] = baseFrame + 19;
        // Facing bits: 8 up, 4 down, 2 left, 1 right. When several bits are set, the highest one
        // wins.
        if ((this.directionMask & 0x8) != 0x0) {
            this.frames = this.upFrames;
            return;
        }
        if ((this.directionMask & 0x4) != 0x0) {
            this.frames = this.downFrames;
            return;
        }
        if ((this.directionMask & 0x2) != 0x0) {
            this.frames = this.leftFrames;
            return;
        }
        if ((this.directionMask & 0x1) != 0x0) {
            this.frames = this.rightFrames;
        }
    }

    protected final void setDirection(final byte b) {
        if (b != this.directionMask) {
            this.directionMask = b;
            // While a scripted move runs with bit 0x80 set in actionMode, the facing is stored but
            // the displayed frames are left unchanged.
            if (!this.moving || (Hero.actionMode & 0x80) == 0x0) {
                if ((this.directionMask & 0x8) != 0x0) {
                    this.frames = this.upFrames;
                    return;
                }
                if ((this.directionMask & 0x4) != 0x0) {
                    this.frames = this.downFrames;
                    return;
                }
                if ((this.directionMask & 0x2) != 0x0) {
                    this.frames = this.leftFrames;
                    return;
                }
                if ((this.directionMask & 0x1) != 0x0) {
                    this.frames = this.rightFrames;
                }
            }
        }
    }

    protected final void gainExp(final int n, final boolean b) {
        this.expGained += n;
        if (this.expGained >= this.nextThreshold) {
            // At the cap, the rank is pinned to the cap and progress is held one below the
            // threshold, so it cannot cross it again.
            if ((this.levelCap & 0xFF) <= this.level) {
                this.level = (byte)this.levelCap;
                this.expGained = this.nextThreshold - 1;
                return;
            }
            do {
                if (!b) {
                    // Points are banked only for ranks gained without b.
                    ++this.unspentPoints;
                }
                ++this.level;
                this.prevThreshold = this.nextThreshold;
                // Each step adds (bits 17-23)*rank + (bits 0-7)*64/rank + (bits 8-16), so later
                // ranks need more.
                this.nextThreshold = this.prevThreshold + ((this.growthData & 0xFE0000) >> 17) * this.level + ((this.growthData & 0xFF) << 6) / this.level + ((this.growthData & 0x1FF00) >> 8);
                if ((this.levelCap & 0xFF) <= this.level) {
                    this.level = (byte)this.levelCap;
                    this.expGained = this.nextThreshold - 1;
                }
            } while (this.expGained >= this.nextThreshold);
            this.recalcStats();
            // A rebuild is requested only when the rank-up was not forced.
            this.leveledUp = !b;
        }
    }

    protected final int getExpProgress() {
        // Progress within the current rank. For example, prev 100, next 300 and progress 150 give
        // 25. prevThreshold must differ from nextThreshold.
        return (this.expGained - this.prevThreshold) * 100 / (this.nextThreshold - this.prevThreshold);
    }

    protected final void rotateDirection() {
        // Turns only on exact 16-pixel tile boundaries, rotating the facing bit 1 to 2 to 4 to 8
        // and back to 1.
        if ((this.posX & 0xF) == 0x0 && (this.posY & 0xF) == 0x0) {
            this.setDirection(((this.directionMask << 1 & 0xF) != 0x0) ? (byte)(this.directionMask << 1) : 1);
        }
    }

    private void advanceFrame() {
        ++this.frameIndex;
        this.frameIndex = ((this.frameIndex < this.frames.length) ? this.frameIndex : 0);
    }

    protected final boolean moveUp() {
        this.setDirection((byte) 8);
        // isBlocked returning false means the tile is free. Tiles are 16 pixels and a step is 4
        // pixels, so one tile takes four calls. posY+16 is the tile under the feet of the
        // 32-pixel-tall sprite.
        if (!Battlefield.isBlocked(this.posX >> 4, (this.posY >> 4) + 1, this.posX >> 4, this.posY >> 4, 5, true, false)) {
            this.stepX = 0;
            this.stepY = -4;
            this.posY += this.stepY;
            if (!this.moving || (Hero.actionMode & 0x80) == 0x0) {
                this.advanceFrame();
            }
            // While flag 0x4000 is set, moving does not notify the game.
            if ((Battlefield.battleState & 0x4000) == 0x0) {
                Battlefield.updateMap();
            }
            return true;
        }
        // A blocked move still asks for a redraw, since the facing may have changed.
        Battlefield.needsRedraw = true;
        return false;
    }

    protected final boolean moveDown() {
        // Value 2 selects the left frames in setFrameBase, although this moves down.
        this.setDirection((byte) 2);
        if (!Battlefield.isBlocked(this.posX >> 4, (this.posY >> 4) + 1, this.posX >> 4, (this.posY >> 4) + 2, 7, true, false)) {
            this.stepX = 0;
            this.stepY = 4;
            this.posY += this.stepY;
            if (!this.moving || (Hero.actionMode & 0x80) == 0x0) {
                this.advanceFrame();
            }
            if ((Battlefield.battleState & 0x4000) == 0x0) {
                Battlefield.updateMap();
            }
            return true;
        }
        Battlefield.needsRedraw = true;
        return false;
    }

    protected final boolean moveRight() {
        this.setDirection((byte) 1);
        if (!Battlefield.isBlocked(this.posX >> 4, (this.posY >> 4) + 1, (this.posX >> 4) + 1, (this.posY >> 4) + 1, 6, true, false)) {
            this.stepX = 4;
            this.stepY = 0;
            this.posX += this.stepX;
            if (!this.moving || (Hero.actionMode & 0x80) == 0x0) {
                this.advanceFrame();
            }
            if ((Battlefield.battleState & 0x4000) == 0x0) {
                Battlefield.updateMap();
            }
            return true;
        }
        Battlefield.needsRedraw = true;
        return false;
    }

    protected final boolean moveLeft() {
        // Value 4 selects the down frames in setFrameBase, although this moves left.
        this.setDirection((byte) 4);
        if (!Battlefield.isBlocked(this.posX >> 4, (this.posY >> 4) + 1, (this.posX >> 4) - 1, (this.posY >> 4) + 1, 4, true, false)) {
            this.stepX = -4;
            this.stepY = 0;
            this.posX += this.stepX;
            if (!this.moving || (Hero.actionMode & 0x80) == 0x0) {
                this.advanceFrame();
            }
            if ((Battlefield.battleState & 0x4000) == 0x0) {
                Battlefield.updateMap();
            }
            return true;
        }
        Battlefield.needsRedraw = true;
        return false;
    }

    protected final void drawEquipmentIcons(final Graphics graphics) {
        if (this.equipment != null) {
            Hero.slotIndex = this.equipment.length - 1;
            while (Hero.slotIndex != -1) {
                Status.types[this.equipment[Hero.slotIndex] >> 8 & 0xFF].drawAnimated(graphics, 110, 2 + Hero.slotIndex * 18);
                --Hero.slotIndex;
            }
        }
    }

    protected final void drawSprite(final Graphics graphics) {
        if (!Hero.visible) {
            return;
        }
        // Frame f sits at column f%18 and row f/18 of 16x32 cells; for example, frame 40 is at
        // (64, 64).
        Battlefield.drawRegion(graphics, MapObject.images[this.frameSet], (this.frames[this.frameIndex] % 18) * 16, (this.frames[this.frameIndex] / 18) * 32, 16, 32, 0, this.posX, this.posY, 20);
    }

    /**
     * Draws a front-facing copy at another position, then puts back the unit's position and
     * facing.
     */
    public final void drawAt(final Graphics graphics, final int posX, final int posY, final byte b) {
        final int posX2 = this.posX;
        final int posY2 = this.posY;
        final byte facing = this.directionMask;
        this.posX = posX;
        this.posY = posY;
        this.setDirection((byte) 2);
        this.drawSprite(graphics);
        this.posX = posX2;
        this.posY = posY2;
        this.setDirection(facing);
    }

    public final void draw(final Graphics graphics) {
        if (this.hitTimer > 0 && MapObject.images.length > 6) {
            // The flash counts down once every four ticks.
            if ((Battlefield.currentTime & 0x3L) == 0x0L) {
                --this.hitTimer;
            }
            if ((this.directionMask & 0x8) != 0x0) {
                Battlefield.drawRegion(graphics, MapObject.images[6], this.sprite * 16, 0, 32, 32, 0, this.posX - 8, this.posY, 20);
            }
            if ((this.directionMask & 0x4) != 0x0) {
                Battlefield.drawRegion(graphics, MapObject.images[6], this.sprite * 16, 96, 32, 32, 0, this.posX - 8, this.posY, 20);
            }
            if ((this.directionMask & 0x2) != 0x0) {
                Battlefield.drawRegion(graphics, MapObject.images[6], this.sprite * 16, 64, 32, 32, 0, this.posX - 8, this.posY, 20);
            }
            if ((this.directionMask & 0x1) != 0x0) {
                Battlefield.drawRegion(graphics, MapObject.images[6], this.sprite * 16, 32, 32, 32, 0, this.posX - 8, this.posY, 20);
            }
        }
        else if (this.shakeTimer >= 14 && this.pendingDamage > 0) {
            this.posX += (((this.shakeTimer & 0x1) == 0x0) ? -1 : 1);
            this.drawSprite(graphics);
            this.posX -= (((this.shakeTimer & 0x1) == 0x0) ? -1 : 1);
        }
        else if (this.isDead) {
            Battlefield.drawRegion(graphics, Battlefield.iconSheet, 80, 92, 16, 23, 0, this.posX, this.posY + 9, 20);
        }
        else {
            this.drawSprite(graphics);
        }
        if (this.effect != null) {
            // The effect advances only on even ticks and is dropped once it reports that it has
            // finished.
            if ((Battlefield.currentTime & 0x1L) != 0x0L || this.effect.animate()) {
                graphics.setClip(this.posX - 8, this.posY, 32, 32);
                this.effect.draw(graphics);
            }
            else {
                this.effect = null;
            }
        }
        if (this.highlighted && !this.isDead) {
            Battlefield.drawRegion(graphics, Battlefield.iconSheet, 32, 16, 8, 8, 0, this.posX, this.posY + 32, 36);
            Battlefield.drawRegion(graphics, Battlefield.iconSheet, 42, 18, 4, 4, 0, this.posX + 2, this.posY + 30, 36);
        }
        // The shake keeps the screen redrawing until the timer reaches zero.
        if (this.shakeTimer != 0) {
            Hero.effectPending = true;
        }
    }

    private boolean isOccupiedAt(final int n) {
        int n2 = Hero.activeUnits.length - 1;
        while (n2 != -1) {
            if (Hero.activeUnits[n2] != this && Hero.activeUnits[n2].lockedY == n) {
                return true;
            }
            --n2;
        }
        return false;
    }

    /**
     * Moves the label up in 16-pixel steps until no other unit's label holds that row.
     */
    private void raiseLabelOffset() {
        do {
            this.yOffset -= 16;
        } while (this.isOccupiedAt(this.posY + this.yOffset));
    }

    protected final void drawEffect(final Graphics graphics) {
        // pendingDamage layout: bits 0-9 are the amount, 0x1000 selects the second digit row,
        // 0x2000 shows the icon, 0x4000 and 0x8000 select two fixed labels, 0x10000 adds an
        // overlay, and bits 17-23 hold the icon.
        if (this.shakeTimer != 0 && Battlefield.effects.isEmpty()) {
            if ((this.pendingDamage & 0xFFFF & 0x4000) != 0x0) {
                if (this.isOccupiedAt(this.posY + this.yOffset)) {
                    this.raiseLabelOffset();
                }
                graphics.setClip(this.posX - 16, this.posY + this.yOffset - 24, 47, 32);
                Battlefield.drawRegion(graphics, Battlefield.iconSheet, 48, 80, 40, 12, 0, this.posX - 12, this.posY + this.yOffset + Monster.textBobOffsets[18 - this.shakeTimer], 20);
            }
            else if ((this.pendingDamage & 0xFFFF & 0xFFFF8000) != 0x0) {
                if (this.isOccupiedAt(this.posY + this.yOffset)) {
                    this.raiseLabelOffset();
                }
                graphics.setClip(this.posX - 16, this.posY + this.yOffset - 24, 47, 32);
                Battlefield.drawRegion(graphics, Battlefield.iconSheet, 0, 80, 47, 12, 0, this.posX - 16, this.posY + this.yOffset + Monster.textBobOffsets[18 - this.shakeTimer], 20);
            }
            else {
                if (this.isOccupiedAt(this.posY + this.yOffset)) {
                    this.raiseLabelOffset();
                }
                if ((this.pendingDamage & 0x3FF) > 0) {
                    graphics.setClip(this.posX - 10, this.posY - 24 + this.yOffset, 37, 32);
                    if ((this.pendingDamage & 0x10000) != 0x0) {
                        Battlefield.drawRegion(graphics, Battlefield.iconSheet, 192, 96, 37, 12, 0, this.posX - 10, this.posY - 13 + Monster.textBobOffsets[18 - this.shakeTimer] + this.yOffset, 20);
                    }
                    // Three digits of 7 pixels each; 345 draws 3, 4 and 5 at x-3, x+4 and x+11.
                    // Amounts above 999 lose their thousands digit.
                    Battlefield.drawRegion(graphics, Battlefield.iconSheet, 7 * ((this.pendingDamage & 0x3FF) / 100 % 10), 104 + (((this.pendingDamage & 0xFFFF & 0x1000) != 0x0) ? 11 : 0), 7, 11, 0, this.posX - 3, this.posY + Monster.textBobOffsets[20 - this.shakeTimer] + this.yOffset, 20);
                    Battlefield.drawRegion(graphics, Battlefield.iconSheet, 7 * ((this.pendingDamage & 0x3FF) / 10 % 10), 104 + (((this.pendingDamage & 0xFFFF & 0x1000) != 0x0) ? 11 : 0), 7, 11, 0, this.posX + 4, this.posY + Monster.textBobOffsets[19 - this.shakeTimer] + this.yOffset, 20);
                    Battlefield.drawRegion(graphics, Battlefield.iconSheet, 7 * ((this.pendingDamage & 0x3FF) % 10), 104 + (((this.pendingDamage & 0xFFFF & 0x1000) != 0x0) ? 11 : 0), 7, 11, 0, this.posX + 11, this.posY + Monster.textBobOffsets[18 - this.shakeTimer] + this.yOffset, 20);
                }
                else if (!this.noDamage) {
                    graphics.setClip(this.posX - 22, this.posY + this.yOffset - 24, 60, 32);
                    Battlefield.drawRegion(graphics, Battlefield.iconSheet, 0, 92, 60, 12, 0, this.posX - 22, this.posY + this.yOffset + Monster.textBobOffsets[18 - this.shakeTimer], 20);
                }
                if ((this.pendingDamage & 0xFFFF & 0x2000) != 0x0 && (this.pendingDamage & 0x3FF) > 0 || this.noDamage) {
                    graphics.setClip(this.posX - (this.noDamage ? 0 : 22), this.posY - 26 + this.yOffset, 16, 32);
                    // Icon cell index i = icon + 2 gives x = 240 + (i/7)*16 and y = (i%7)*16; icon
                    // 5 gives (256, 0).
                    Battlefield.drawRegion(graphics, Battlefield.iconSheet, 240 + (((this.pendingDamage >> 17 & 0x7F) + 2) / 7 << 4), ((this.pendingDamage >> 17 & 0x7F) + 2) % 7 << 4, 16, 16, 0, this.posX - (this.noDamage ? 0 : 22), this.posY - 2 + Monster.textBobOffsets[20 - this.shakeTimer] + this.yOffset, 20);
                }
            }
            if ((Battlefield.currentTime & 0x1L) == 0x0L) {
                // The timer counts down every other tick, starting from 18, so the table indices
                // 18 - t to 20 - t stay in range.
                --this.shakeTimer;
            }
            // Assignment is intended: the shared flag tracks whether this label is still
            // animating.
            if (Hero.effectPending = (this.shakeTimer != 0)) {
                this.lockedY = this.posY + this.yOffset;
            }
            else {
                this.lockedY = -1;
                this.yOffset = 0;
            }
            Battlefield.needsRedraw = true;
        }
    }

    protected final void continueMove() {
        if (!this.moving || (Hero.actionMode & 0x80) == 0x0) {
            this.advanceFrame();
        }
        this.posX += this.stepX;
        this.posY += this.stepY;
        Battlefield.needsRedraw = true;
    }

    protected final void setRoute(final Enumeration path, final byte b) {
        // Sets the facing to take at the end of the path: 8 gives mode 1 (up), 4 gives 2, 2 gives
        // 3, and 1 gives 4.
        Hero.lastAction = 0;
        if ((b & 0x8) != 0x0) {
            Hero.actionMode = 1;
        }
        else if ((b & 0x4) != 0x0) {
            Hero.actionMode = 2;
        }
        else if ((b & 0x2) != 0x0) {
            Hero.actionMode = 3;
        }
        else if ((b & 0x1) != 0x0) {
            Hero.actionMode = 4;
        }
        this.moving = true;
        this.path = path;
    }

    protected final void startMove(final int x, final int y, final int n2, final byte b2) {
        // Bits 4-7 of b2 set the starting facing and bits 0-3 set the final facing.
        Hero.actionMode = b2;
        switch (b2 & 0xF0) {
            case 16: {
                this.setDirection((byte) 8);
                break;
            }
            case 32: {
                this.setDirection((byte) 4);
                break;
            }
            case 48: {
                this.setDirection((byte) 2);
                break;
            }
            case 64: {
                this.setDirection((byte) 1);
                break;
            }
        }
        this.moving = true;
        this.path = Battlefield.findPath(this.posX >> 4, this.posY + 16 >> 4, x, y, 0, true);
        // The target is kept in pixels so a blocked step can search again.
        Hero.targetX = x << 4;
        Hero.targetY = y << 4;
    }

    protected final void stepMove() {
        // Path steps are taken only on tile boundaries; between them, the current 4-pixel step
        // continues.
        if ((this.posX & 0x0F) == 0x0 && (this.posY & 0x0F) == 0x0) {
            if (this.path != null && this.path.hasMoreElements()) {
                int n = 0;
                Hero.currentWaypoint = (PathNode)this.path.nextElement();
                if (this.posX < Hero.currentWaypoint.x << 4) {
                    n = (this.moveRight() ? 0 : 1);
                }
                else if (this.posX > Hero.currentWaypoint.x << 4) {
                    n = (this.moveLeft() ? 0 : 1);
                }
                else if (this.posY + 16 < Hero.currentWaypoint.y << 4) {
                    n = (this.moveDown() ? 0 : 1);
                }
                else {
                    n = (this.moveUp() ? 0 : 1);
                }
                if (n != 0) {
                    // blocked: search a new path to the stored target
                    this.path = Battlefield.findPath(this.posX >> 4, this.posY + 16 >> 4, Hero.targetX >> 4, Hero.targetY >> 4, 0, true);
                }
                return;
            }
            this.moving = false;
            switch (Hero.actionMode & 0xF) {
                case 1: {
                    this.setDirection((byte) 8);
                    break;
                }
                case 2: {
                    this.setDirection((byte) 4);
                    break;
                }
                case 3: {
                    this.setDirection((byte) 2);
                    break;
                }
                case 4: {
                    this.setDirection((byte) 1);
                    break;
                }
            }
            Battlefield.needsRedraw = true;
            return;
        }
        this.continueMove();
    }

    protected static void addSkillPoints(final int n, final int n2) {
        // Card ids past the table are ignored.
        if (n >= Item.items.length) {
            return;
        }
        // Type 8 cards are only listed once in waitingList and have no count.
        if (Item.items[n].getType() == 8) {
            if (!Hero.waitingList.contains(Item.items[n])) {
                Hero.waitingList.addElement(Item.items[n]);
                return;
            }
        }
        else {
            if (Item.items[n].getType() == 12) {
                final Item card = Item.items[n];
                final int n3 = n2;
                final Item card2 = card;
                // Type 12 cards are loot. They roll n2 times, and Battlefield.resultItems holds the
                // result of the last roll only.
                Battlefield.eventData = (Battlefield.eventData & 0xFF0000) | 32768;
                final int[] dropped = new int[card2.unusedJ + 1];
                int length = 0;
                for (int i = n3; i != 0; --i) {
                    if (card2.spareList.length > 0) {
                        int length2 = 0;
                        for (int j = card2.spareList.length - 1; j != -1; --j) {
                            length2 += (card2.spareList[j] & 0xFF);
                        }
                        // Weighted pick over the low bytes of spareList. The range of each entry
                        // excludes its upper end, so each value matches one entry.
                        // Random.nextInt needs a positive total.
                        int nextInt = Battlefield.random.nextInt(length2);
                        int k = 0;
                        length = 0;
                        while (k < card2.unusedI) {
                            int l = 0;
                            int n4 = 0;
                            while (l < card2.spareList.length && k < card2.unusedJ) {
                                if (n4 <= nextInt && n4 + (card2.spareList[l] & 0xFF) > nextInt) {
                                    ++k;
                                    if (length < dropped.length) {
                                        // Dropped item entries are marked 0x10000 plus the card
                                        // id. Each one is granted recursively with count 1.
                                        dropped[length] = (0x10000 | (card2.spareList[l] >> 8 & 0xFF));
                                        ++length;
                                    }
                                    addSkillPoints(card2.spareList[l] >> 8 & 0xFF, 1);
                                    nextInt = Battlefield.random.nextInt(length2);
                                }
                                ++l;
                                n4 += (card2.spareList[l - 1] & 0xFF);
                            }
                        }
                    }
                    if (card2.unusedK > Battlefield.random.nextInt(100)) {
                        // The gold amount runs from min up to max-1. Random.nextInt needs max to
                        // be greater than min.
                        final int n5 = card2.unusedL + Battlefield.random.nextInt(card2.unusedM - card2.unusedL);
                        if (length < dropped.length) {
                            // Gold entries are marked 0x800000 plus the low byte of the amount.
                            dropped[length] = (0x800000 | (n5 & 0xFF));
                            ++length;
                        }
                        Hero.gold += n5;
                    }
                    Battlefield.resultItems = null;
                    Battlefield.resultItems = new int[length];
                    System.arraycopy(dropped, 0, Battlefield.resultItems, 0, length);
                }
                return;
            }
            final Item[] cards = Item.items;
            final int n6 = n;
            // Stacks cap at 99.
            cards[n6].quantity += n2;
            if (Item.items[n].quantity > 99) {
                Item.items[n].quantity = 99;
            }
            if (!Hero.skillQueue.contains(Item.items[n])) {
                // Inserted before the last card whose power is greater than this id; otherwise
                // appended.
                int index = Hero.skillQueue.size() - 1;
                while (index != -1) {
                    if (((Item)Hero.skillQueue.elementAt(index)).power > n) {
                        Hero.skillQueue.insertElementAt(Item.items[n], index);
                        return;
                    }
                    --index;
                }
                Hero.skillQueue.addElement(Item.items[n]);
            }
        }
    }

    protected final void resolveAttack(final Monster unit2) {
        this.noDamage = false;
        this.shakeTimer = 18;
        Hero.effectPending = true;
        this.pendingDamage = 0;
        int n = 0;
        int n2 = 0;
        // A matching facing skips both the evasion roll and the block roll. Facing pairs that do
        // not OR to 10 or 5 skip only the block roll.
        if (this.directionMask == unit2.facing) {
            n2 = (n = 1);
        }
        else if ((this.directionMask | unit2.facing) != 10 && (this.directionMask | unit2.facing) != 5) {
            n = 1;
        }
        if (n2 == 0 && (unit2.damageInfo >> 8) + unit2.levelBonus < Battlefield.random.nextInt(100)) {
            // 0x4000 shows the miss label and deals no damage.
            this.pendingDamage = 16384;
            return;
        }
        if (n == 0 && (this.critChance & 0xFF) > Battlefield.random.nextInt(100) && this.typeCountB == 0) {
            // Sets bit 0x8000, which shows the other label. Any trait of type B disables this
            // block.
            this.pendingDamage = -32768;
            return;
        }
        int n3 = this.armor;
        for (Hero.slotIndex = unit2.armorTable.length - 1; Hero.slotIndex != -1; --Hero.slotIndex) {
            final int n6 = unit2.armorTable[Hero.slotIndex] >> 16;
            if ((unit2.armorTable[Hero.slotIndex] & 0x8000) == 0x0) {
                int n4;
                if (n6 == 0) {
                    // Untyped hits are absorbed by armor, which is used up across entries. Typed
                    // hits subtract the unit's statTotals for that type.
                    if ((unit2.armorTable[Hero.slotIndex] & 0x7FFF) >= n3) {
                        n4 = n3;
                        n3 = 0;
                    }
                    else {
                        n4 = (unit2.armorTable[Hero.slotIndex] & 0x7FFF);
                        n3 -= (unit2.armorTable[Hero.slotIndex] & 0x7FFF);
                    }
                }
                else {
                    n4 = (this.statTotals[unit2.armorTable[Hero.slotIndex] >> 16] & 0xFFFF);
                }
                final int n7 = (unit2.armorTable[Hero.slotIndex] & 0x7FFF) - n4;
                // Untyped damage is ignored while any type A trait is present.
                this.pendingDamage += ((n7 >= 0 && (n6 != 0 || this.typeCountA == 0)) ? n7 : 0);
            }
        }
        if (this.typeCountA == 0) {
            this.pendingDamage += (short)((unit2.turnBonus >> 16 & 0xFFFF) - n3);
            this.pendingDamage = ((this.pendingDamage < 0) ? 0 : this.pendingDamage);
        }
        // Damage is reduced to 16 bits, then floored at zero.
        this.pendingDamage = ((this.pendingDamage < 0) ? 0 : ((int)(short)this.pendingDamage));
        if ((unit2.critChance & 0xFF) > Battlefield.random.nextInt(100)) {
            this.pendingDamage += this.pendingDamage * (unit2.critBonus & 0xFF) / 100;
            // 0x10000 marks a critical hit for the overlay; the extra damage is critBonus
            // percent.
            this.pendingDamage |= 65536;
        }
        // Only bits 0-9 are dealt, all of it to health.
        this.applyDamage(this.pendingDamage & 0x3FF, 100, false, false);
        if (this.equipment != null && this.equipment.length > 0) {
            this.equipment = Status.removeRandomEntry(this.equipment);
            this.recalcStats();
        }
    }

    protected final void applySkill(final Skill unit3, final boolean b, final Monster unit4, final boolean b2, final boolean b3) {
        this.noDamage = false;
        // A type C trait sends a normal skill back to the caster. The returned call passes both
        // flags true, so it cannot bounce again.
        if (!b3 && !b2 && this.typeCountC != 0) {
            unit4.applySkill(unit3, this.side, true, true);
            return;
        }
        // With b3 the hit is applied without the shake or label.
        this.shakeTimer = (b3 ? 0 : 18);
        Hero.effectPending = !b3;
        boolean b4;
        if (b && unit3.currentInfo().blocked) {
            final boolean b5 = (unit3.currentInfo().flipFlags & 0x1) != 0x0;
            // When b4 is true, armor and typed defenses are skipped.
            b4 = ((unit3.currentInfo().strength & 0x80) == 0x0 | b5);
        }
        else {
            final boolean b6 = (unit3.currentInfo().flipFlags & 0x10) != 0x0;
            b4 = ((unit3.currentInfo().kindCode & 0x80) == 0x0 | b6);
        }
        int n2 = this.armor;
        this.pendingDamage = 0;
        for (Hero.slotIndex = unit3.unitIds.length - 1; Hero.slotIndex != -1; --Hero.slotIndex) {
            final int n5 = unit3.unitIds[Hero.slotIndex] >> 16 & 0xFF;
            int n3 = 0;
            if (!b4) {
                if (n5 == 0) {
                    if (unit3.getUnitId(Hero.slotIndex) >= n2) {
                        n3 += n2;
                        n2 = 0;
                    }
                    else {
                        n3 += unit3.getUnitId(Hero.slotIndex);
                        n2 -= unit3.getUnitId(Hero.slotIndex);
                    }
                }
                else {
                    n3 += (this.statTotals[n5] & 0xFFFF);
                }
            }
            final int n6 = unit3.getUnitId(Hero.slotIndex) - n3;
            this.pendingDamage += ((n6 < 0) ? 0 : n6);
        }
        if (b && unit3.currentInfo().blocked) {
            this.pendingDamage = (short)(this.pendingDamage * (unit3.currentInfo().strength >> 8 & 0xFF) / 100);
            if ((unit3.currentInfo().strength & 0x80) == 0x0) {
                this.changeHealth(this.pendingDamage, unit3.currentInfo().strength & 0x7F, false);
                // 0x1000 marks a restore for the digit colour; 0x2000 marks damage and shows the
                // icon.
                this.pendingDamage |= 4096;
            }
            else {
                this.applyDamage(this.pendingDamage, unit3.currentInfo().strength & 0x7F, false, true);
                if (this.equipment != null && this.equipment.length > 0) {
                    this.equipment = Status.removeRandomEntry(this.equipment);
                    this.recalcStats();
                }
                this.pendingDamage |= 8192;
            }
        }
        else if ((unit3.currentInfo().kindCode & 0x80) == 0x0) {
            this.changeHealth(this.pendingDamage, unit3.currentInfo().kindCode & 0x7F, false);
            this.pendingDamage |= 4096;
        }
        else {
            this.applyDamage(this.pendingDamage, unit3.currentInfo().kindCode & 0x7F, false, true);
            if (this.equipment != null && this.equipment.length > 0) {
                this.equipment = Status.removeRandomEntry(this.equipment);
                this.recalcStats();
            }
            this.pendingDamage |= 8192;
        }
        if (unit4 != null && unit3.getCost() != 0) {
            // Drain: the caster gets cost percent of the amount, to health if cost bit 0x80 is
            // set, otherwise to mana.
            unit4.heal((this.pendingDamage & 0x3FF) * (unit3.getCost() & 0x7F) / 100, ((unit3.getCost() & 0x80) != 0x0) ? 100 : 0);
        }
        this.pendingDamage |= unit3.count << 17;
        for (int i = unit3.tiles.length - 1; i != -1; --i) {
            // A negative effect value is a percent chance to remove that trait. A positive one is
            // a chance to add it, blocked by resistance.
            if (unit3.getCount(i) < 0) {
                if (-unit3.getCount(i) > Battlefield.random.nextInt(100)) {
                    this.equipment = Status.removeEntry(unit3.getTileIndex(i), this.equipment);
                    this.noDamage = ((this.pendingDamage & 0x3FF) == 0x0);
                    this.recalcStats();
                }
            }
            else if (unit3.getCount(i) > Battlefield.random.nextInt(100) && this.rollResistance(unit3.getTileIndex(i))) {
                this.noDamage = ((this.pendingDamage & 0x3FF) == 0x0);
                // Status id 0 kills outright and ends the skill, keeping the health maximum.
                if (unit3.getTileIndex(i) == 0) {
                    this.isDead = true;
                    this.health &= 0xFFFF0000;
                    return;
                }
                this.equipment = Status.addEntry(unit3.getTileIndex(i), this.equipment);
                this.recalcStats();
            }
        }
    }

    protected final boolean rollResistance(final int n) {
        // Resistance is a percent chance to block. Trait 0 and inactive traits apply only in the
        // enemy phase.
        return ((n != 0 && Status.types[n].solid) || Battlefield.anyMonsterAlive()) && this.resistances[n] < Battlefield.random.nextInt(100);
    }

    protected final void applyTurnEffects() {
        if (this.isDead) {
            return;
        }
        Hero.changed = false;
        if (this.equipment != null && this.equipment.length > 0) {
            for (int i = this.equipment.length - 1; this.equipment != null && i != -1; --i) {
                Hero.currentTrait = Status.types[this.equipment[i] >> 8 & 0xFF];
                // A trait's defense value is its percent chance to wear off this turn.
                if (Hero.currentTrait.defense > Battlefield.random.nextInt(100)) {
                    Hero.changed = true;
                    this.equipment = Status.removeEntry(this.equipment[i] >> 8 & 0xFF, this.equipment);
                }
                else {
                    if (Hero.currentTrait.attack != 0) {
                        // Timed traits count down in the low byte and are removed when they reach
                        // zero.
                        if ((this.equipment[i] & 0xFF) == 0x0) {
                            Hero.changed = true;
                            this.equipment = Status.removeEntry(this.equipment[i] >> 8 & 0xFF, this.equipment);
                            continue;
                        }
                        this.equipment[i] = (short)((this.equipment[i] & 0xFF00) | (this.equipment[i] & 0xFF) - 1);
                    }
                    if (Hero.currentTrait.team != 0) {
                        // Cooldown and stars use bit 1 to lower health or mana; otherwise they
                        // restore it. Bit 0x80 makes the amount a percent of the maximum; for
                        // example, max 200 at rank 10 gives 20.
                        if ((Hero.currentTrait.team & 0x3) == 0x1) {
                            if ((Hero.currentTrait.team & 0x80) != 0x0) {
                                this.applyDamage((this.health >> 16 & 0xFFFF) * Hero.currentTrait.cooldown / 100, 100, true, false);
                            }
                            else {
                                this.applyDamage(Hero.currentTrait.cooldown, 100, true, false);
                            }
                        }
                        else if ((Hero.currentTrait.team & 0x80) != 0x0) {
                            this.changeHealth((this.health >> 16 & 0xFFFF) * Hero.currentTrait.cooldown / 100, 100, false);
                        }
                        else {
                            this.changeHealth(Hero.currentTrait.cooldown, 100, false);
                        }
                    }
                    if (Hero.currentTrait != null && Hero.currentTrait.weight != 0) {
                        if ((Hero.currentTrait.weight & 0x3) == 0x1) {
                            if ((Hero.currentTrait.weight & 0x80) != 0x0) {
                                this.applyDamage((this.energy >> 16 & 0xFFFF) * Hero.currentTrait.value / 100, 0, true, false);
                            }
                            else {
                                this.applyDamage(Hero.currentTrait.value, 0, true, false);
                            }
                        }
                        else if ((Hero.currentTrait.weight & 0x80) != 0x0) {
                            this.changeHealth((this.energy >> 16 & 0xFFFF) * Hero.currentTrait.value / 100, 0, false);
                        }
                        else {
                            this.changeHealth(Hero.currentTrait.value, 0, false);
                        }
                    }
                }
            }
        }
        if (Hero.changed) {
            this.recalcStats();
        }
        // Living units in the enemy phase regain this.range health.
        if (!this.isDead && Battlefield.anyMonsterAlive()) {
            this.changeHealth(this.range, 100, false);
        }
        Hero.currentTrait = null;
    }

    protected final boolean hasPrimarySetBonus() {
        return (this.setMask & 0x7) != 0x0;
    }

    protected final void clearGuard() {
        if (this.isDead) {
            // A dead unit comes back with 1 health.
            this.health = (this.health & 0xFFFF0000 | 0x1);
            this.isDead = false;
        }
    }

    // restores n, split between health (n2 percent) and mana (the rest), capped at the maximums
    protected final void changeHealth(final int n, final int n2, final boolean b) {
        if (this.isDead) {
            return;
        }
        if (b && n > 0) {
            this.shakeTimer = 18;
            this.pendingDamage = n;
            this.pendingDamage |= 4096;
        }
        // n*n2/100 goes to health and the rest to mana, each capped at its maximum. For example,
        // n=50 and n2=60 give 30 health and 20 mana.
        this.health = (((this.health >> 16 & 0xFFFF) <= (this.health & 0xFFFF) + n * n2 / 100) ? (this.health & 0xFFFF0000 | (this.health >> 16 & 0xFFFF)) : (this.health & 0xFFFF0000 | ((this.health & 0xFFFF) + n * n2 / 100 & 0xFFFF)));
        this.energy = (((this.energy >> 16 & 0xFFFF) <= (this.energy & 0xFFFF) + n * (100 - n2) / 100) ? (this.energy & 0xFFFF0000 | (this.energy >> 16 & 0xFFFF)) : (this.energy & 0xFFFF0000 | ((this.energy & 0xFFFF) + n * (100 - n2) / 100 & 0xFFFF)));
    }

    protected static boolean allUnitsDone() {
        for (int i = Hero.activeUnits.length - 1; i != -1; --i) {
            if (!Hero.activeUnits[i].isDead) {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes n split like changeHealth, each part floored at zero. b skips the hit effect. Outside
     * the enemy phase health cannot stay at zero.
     */
    protected final void applyDamage(final int n, final int n2, final boolean b, final boolean b2) {
        if (n > 0 && !b) {
            if (this.isElite && !b2) {
                if (!b2) {
                    this.effect = Animation.sprites[27].spawnCopy(this.posX + 8, this.posY + 16);
                }
            }
            else if (!b2) {
                this.effect = Animation.sprites[b2 ? 24 : 51].spawnCopy(this.posX + 8, this.posY + 16);
            }
        }
        this.health = (((this.health & 0xFFFF) < n * n2 / 100) ? (this.health & 0xFFFF0000) : (this.health & 0xFFFF0000 | ((this.health & 0xFFFF) - n * n2 / 100 & 0xFFFF)));
        if (!Battlefield.anyMonsterAlive()) {
            if ((this.health & 0xFFFF) <= 0) {
                this.changeHealth(1, 100, false);
            }
        }
        else {
            if (this.isDead = ((this.health & 0xFFFF) <= 0)) {
                boolean b3 = false;
                // Death clears every trait; only trait 19 is kept, and only for non-elite units.
                if (this.equipment != null && !this.isElite) {
                    for (int i = this.equipment.length - 1; i != -1; --i) {
                        if ((this.equipment[i] >> 8 & 0xFF) == 19) {
                            b3 = true;
                        }
                    }
                }
                this.equipment = null;
                if (b3) {
                    this.equipment = Status.addEntry(19, this.equipment);
                }
                this.recalcStats();
            }
        }
        this.energy = (((this.energy & 0xFFFF) < n * (100 - n2) / 100) ? (this.energy & 0xFFFF0000) : (this.energy & 0xFFFF0000 | ((this.energy & 0xFFFF) - n * (100 - n2) / 100 & 0xFFFF)));
    }

    protected static void consumeSkill(final Item card, final int n) {
        // Type 8 cards have no count and leave the waiting list entirely.
        if (card.getType() == 8) {
            Hero.waitingList.removeElement(card);
            return;
        }
        if (!Hero.skillQueue.contains(card)) {
            // A card not in the queue is reset to zero instead of being reduced.
            card.quantity = 0;
        }
        else {
            card.quantity -= n;
            if (card.quantity <= 0) {
                card.quantity = 0;
                Hero.skillQueue.removeElement(card);
            }
        }
    }
}
