import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A party member or enemy in battle and on the map. It holds packed stats, equipment cards, status
 * traits and movement state. Many statics here are scratch values shared by all instances, so no
 * two of these methods may interleave on different units.
 */
public final class Unit4 {
    protected int posX, posY;
    private Sprite effect = null;
    protected byte spriteCol = 0;
    protected byte flashTimer = 0;
    private byte stateFlag = 0;
    private short baseFrame = 0;
    protected byte[] extraBuffer = null;
    protected byte team = 0;
    protected static boolean redrawNeeded = false;
    protected short[] skillLevels = null;
    protected short[] passiveBonuses = null;
    protected short[] resistBonuses = null;
    protected short[] damageByType = null;
    protected byte[] resistances = null;
    protected int moveSpeed = 3;
    protected int range;
    protected int charge = 0;
    protected short[] equipment = null;
    protected int strength = 0;
    protected int agility = 0;
    protected int wisdom = 0;
    protected int luck = 0;
    protected int packedStats = 0;
    protected boolean boostEnabled = false;
    protected int bonusDamage = 0;
    // maximum in the high 16 bits, current value in the low 16 bits
    protected int healthPacked = 0;
    // maximum in the high 16 bits, current value in the low 16 bits
    protected int manaPacked = 0;
    protected short maxRank;
    protected int statSeed = 0;
    protected int nextThreshold = 0;
    private int prevThreshold = 0;
    protected int progress = 0;
    protected byte rank = 1;
    protected byte rankDebt = 0;
    protected boolean showMarker = false;
    protected boolean elite = false;
    protected short baseDefense = 0;
    protected short baseAttack = 0;
    protected short damageBonus = 0;
    protected short armor = 0;
    protected short critChance = 0;
    protected short accuracy = 0;
    protected short strengthBonus = 0;
    protected short agilityBonus = 0;
    protected short[] abilities = null;
    /**
     * Ten card slots of five shorts each. Index 0 is the main card id plus one, indices 1 to 4 are
     * sub-card ids plus one, and 0 means empty. Slot 4 is read separately for crit and damage
     * bonuses.
     */
    protected final short[][] equipSlots = new short[10][5];
    protected static Vector activeQueue = new Vector();
    protected static Vector waitingList = new Vector();
    protected byte facing = -1;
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
    protected boolean scripted = false;
    private static int targetX = 0;
    private static int targetY = 0;
    private static int actionMode = 0;
    protected byte attackBuff = 0;
    protected byte defenseBuff = 0;
    protected byte speedBuff = 0;
    protected byte luckBuff = 0;
    protected byte critBuff = 0;
    protected static int gold = 0;
    protected boolean dead = false;
    private int pendingDamage = 0;
    private int shakeTimer = 0;
    /**
     * The active party. addActiveUnit and removeActiveUnit keep it between one and four entries,
     * all taken from unitPool.
     */
    protected static Unit4[] allUnits = null;
    protected static Unit4[] unitPool = null;
    static boolean visible = true;
    private int frameIndex = 0;
    private byte frameSet = 0;
    private static int attackPower = 0;
    private static int defensePower = 0;
    private static int magicPower = 0;
    private static int resistPower = 0;
    private static Card currentCard = null;
    private static Card secondaryCard = null;
    private static int slotIndex = 0;
    private static int subSlot = 0;
    private static int entryIndex = 0;
    private static Unit currentTrait = null;
    private boolean inBattle = false;
    protected boolean needsRebuild = false;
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

    public Unit4(final byte nothing2, final byte team2) {
        team = team2;
        frameSet = 1;
        stateFlag = 1;
    }

    protected final void setVisible(final boolean visible2) {
        visible = visible2;
    }

    protected final void upgradeAbility(final int index) {
        // Ability entries hold the id in bits 8-15, the current level in bits 4-7 and the cap in
        // bits 0-3. The current level may rise only while it stays below cap minus one.
        if ((this.abilities[index] >> 4 & 0xF) >= (this.abilities[index] & 0xF) - 1) {
            return;
        }
        // Precedence: the shift applies to (level + 1), so only bits 4-7 change and the id and cap
        // bits are kept.
        this.abilities[index] = (short)((this.abilities[index] & 0xFF0F) | (this.abilities[index] >> 4 & 0xF) + 1 << 4);
    }

    protected final void downgradeAbility(final int index) {
        // The level never goes below zero.
        if ((this.abilities[index] >> 4 & 0xF) <= 0) {
            return;
        }
        this.abilities[index] = (short)((this.abilities[index] & 0xFF0F) | (this.abilities[index] >> 4 & 0xF) - 1 << 4);
    }

    protected final boolean upgradeSkill(final int n, final boolean b) {
        // Skill entries hold the table index in bits 4-15 and the level in bits 0-3.
        final Skill skill = Skill.table[this.skillLevels[n] >> 4 & 0xFFF];
        // Refused when the skill is at its max level (low nibble of maxLevel). Unless b forces it,
        // also refused when level*10 exceeds rank; for example, raising from level 2 needs rank 20
        // or more.
        if ((0xF & skill.maxLevel) <= (this.skillLevels[n] & 0xF) || ((this.skillLevels[n] & 0xF) * 10 > this.rank && !b)) {
            return false;
        }
        this.skillLevels[n] = (short)((this.skillLevels[n] & 0xFFF0) | (this.skillLevels[n] & 0xF) + 1);
        // Only an unforced raise spends one of the points counted by rankDebt.
        if (!b) {
            --this.rankDebt;
        }
        if (skill.gameSlot > 0) {
            // The global value slot is 1-based in the skill and stores the total for the new
            // level, not an increment.
            Game.gameValues[(0xFF & skill.gameSlot) - 1] = (short)((this.skillLevels[n] & 0xF) * skill.perLevel);
        }
        if (skill.groupId > 0 && !b) {
            // Only unforced raises grant the group ability. Forced raises come from
            // raiseDependents, which is itself called from addAbility.
            this.addAbility(skill.groupId - 1, this.skillLevels[n] & 0xF);
        }
        if (skill.bonusKind > 0) {
            switch (skill.bonusKind) {
                case 1: {
                    this.attackBuff += skill.perLevel;
                    break;
                }
                case 2: {
                    this.defenseBuff += skill.perLevel;
                    break;
                }
                case 3: {
                    this.speedBuff += skill.perLevel;
                    break;
                }
                case 4: {
                    this.luckBuff += skill.perLevel;
                    break;
                }
                case 5: {
                    this.critBuff += skill.perLevel;
                    break;
                }
            }
        }
        // Buffs changed above feed into derived stats, so they are rebuilt before returning.
        this.recalculateStats();
        return true;
    }

    /**
     * Forces every owned skill whose group is n up to at least level n2, using forced raises that
     * skip the rank gate and the debt.
     */
    private void raiseDependents(final int n, final int n2) {
        Skill skill = null;
        int n3 = this.skillLevels.length - 1;
        while (n3 != -1) {
            if ((skill = Skill.table[this.skillLevels[n3] >> 4 & 0xFFF]).groupId - 1 == n) {
                while ((this.skillLevels[n3] & 0xF) < n2) {
                    this.upgradeSkill(n3, true);
                }
            }
            --n3;
        }
    }

    /**
     * Same as raiseDependents, but on the shared skill list; it compares the nibble in bits 4-7 of
     * maxLevel.
     */
    private static void raiseGlobalDependents(final int n, final int n2) {
        Skill skill = null;
        int n3 = Skill.all.length - 1;
        while (n3 != -1) {
            if ((skill = Skill.all[n3]).groupId - 1 == n) {
                while ((skill.maxLevel >> 4 & 0xF) < n2) {
                    skill.upgrade(true, 100, true);
                }
            }
            --n3;
        }
    }

    protected final boolean hasAdvancedSet() {
        return (this.setMask & 0x30) != 0x0;
    }

    protected final void addAbility(final int n, final int n2) {
        if (this.abilities == null) {
            this.abilities = new short[1];
            // A new entry starts with its current level one below the cap n2; for example, n2 = 3
            // gives current level 2 and cap 3.
            this.abilities[0] = (short)((n & 0xFF) << 8 | (n2 - 1 << 4 & 0xF0) | (n2 & 0xF));
            sortAbilities(this.abilities);
            this.raiseDependents(n, n2);
            raiseGlobalDependents(n, n2);
            return;
        }
        int n3 = this.abilities.length - 1;
        while (n3 != -1) {
            if ((this.abilities[n3] >> 8 & 0xFF) == n) {
                // An existing entry is only replaced when the new cap is higher, so a lower grant
                // never reduces it.
                if ((this.abilities[n3] & 0xF) < n2) {
                    this.abilities[n3] = (short)((n & 0xFF) << 8 | (n2 - 1 << 4 & 0xF0) | (n2 & 0xF));
                }
                sortAbilities(this.abilities);
                // Dependents are raised to the entry's cap whether or not it changed.
                this.raiseDependents(n, this.abilities[n3] & 0xF);
                raiseGlobalDependents(n, this.abilities[n3] & 0xF);
                return;
            }
            --n3;
        }
        final short[] abilities = new short[this.abilities.length + 1];
        System.arraycopy(this.abilities, 0, abilities, 0, this.abilities.length);
        // An appended entry takes n2 as given in its low byte.
        abilities[abilities.length - 1] = (short)((n & 0xFF) << 8 | (n2 & 0xFF));
        this.abilities = abilities;
        sortAbilities(this.abilities);
        this.raiseDependents(n, n2);
        raiseGlobalDependents(n, n2);
    }

    // groups the entries by category; entries are swapped in place with xor
    protected static void sortAbilities(final short[] array) {
        int n3 = 0;
        int n2;
        for (int i = 0; i < Card.categories.length; ++i) {
            n2 = n3;
            while (n2 < array.length) {
                if (Unit3.units[array[n2] >> 8 & 0xFF].hasItem(i)) {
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

    protected final void removeAbility(final int n) {
        if (this.abilities == null) {
            return;
        }
        int n2 = this.abilities.length - 1;
        while (n2 != -1) {
            if ((this.abilities[n2] >> 8 & 0xFF) == n) {
                // A list left empty becomes null, which every reader here tests for.
                if (this.abilities.length == 1) {
                    this.abilities = null;
                }
                else {
                    final short[] abilities = new short[this.abilities.length - 1];
                    if (n2 > 0) {
                        System.arraycopy(this.abilities, 0, abilities, 0, n2);
                    }
                    if (n2 < abilities.length) {
                        System.arraycopy(this.abilities, n2 + 1, abilities, n2, abilities.length - n2);
                    }
                    this.abilities = abilities;
                }
            }
            --n2;
        }
    }

    protected static void addActiveUnit(final int n) {
        // The party is capped at four; adding a fifth is ignored.
        if (Unit4.allUnits.length > 3) {
            return;
        }
        int n2 = Unit4.allUnits.length - 1;
        while (n2 != -1) {
            // Adding a unit that is already in the party is a no-op.
            if (Unit4.allUnits[n2] == Unit4.unitPool[n]) {
                return;
            }
            --n2;
        }
        final Unit4[] allUnits = new Unit4[Unit4.allUnits.length + 1];
        System.arraycopy(Unit4.allUnits, 0, allUnits, 0, Unit4.allUnits.length);
        allUnits[allUnits.length - 1] = Unit4.unitPool[n];
        Unit4.allUnits = allUnits;
    }

    protected static void removeActiveUnit(final int n) {
        // The last remaining member cannot be removed.
        if (Unit4.allUnits.length < 2) {
            return;
        }
        int n2 = Unit4.allUnits.length - 1;
        while (n2 != -1) {
            if (Unit4.allUnits[n2] == Unit4.unitPool[n]) {
                final Unit4[] allUnits = new Unit4[Unit4.allUnits.length - 1];
                if (n2 > 0) {
                    System.arraycopy(Unit4.allUnits, 0, allUnits, 0, n2);
                }
                if (n2 < allUnits.length) {
                    System.arraycopy(Unit4.allUnits, n2 + 1, allUnits, n2, allUnits.length - n2);
                }
                Unit4.allUnits = allUnits;
                return;
            }
            --n2;
        }
    }

    protected final void resetProgress() {
        this.prevThreshold = 0;
        this.progress = 0;
        // The first threshold uses the three fields of statSeed: bits 17-23, bits 0-7 times 64,
        // and bits 8-16. For example, a seed of 0x000102 gives 0 + 128 + 1 = 129.
        this.nextThreshold = ((this.statSeed & 0xFE0000) >> 17) + ((this.statSeed & 0xFF) << 6) + ((this.statSeed & 0x1FF00) >> 8);
    }

    // scales a packed stat (curve in bits 16-23, max in bits 8-15, base in bits 0-7) by rank
    private int computeDamage(final int n) {
        // With rank r, curve c, max M and base B, the result is r*(M-B)*(r*(100-c)/99 + c)/99/100
        // + B. For example, c=50, M=200, B=10 gives 10 at rank 1 and 200 at rank 99.
        return this.rank * ((n >> 8 & 0xFF) - (n & 0xFF)) * (this.rank * (100 - (n >> 16 & 0xFF)) / 99 + (n >> 16 & 0xFF)) / 99 / 100 + (n & 0xFF);
    }

    /**
     * Rebuilds all derived stats from rank, traits, card slots, skills and bonuses. It must run
     * after any of those change. The current health and mana are kept except where they exceed the
     * new maximums.
     */
    protected final void recalculateStats() {
        this.damageByType = null;
        this.resistances = null;
        this.damageByType = new short[Card.categories.length];
        this.resistances = new byte[Unit.templates.length];
        int n = this.strengthBonus;
        int n2 = this.agilityBonus;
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
                Unit4.currentTrait = Unit.templates[this.equipment[i] >> 8 & 0xFF];
                n7 = n7 * (Unit4.currentTrait.maxHp & 0xFF) / 100;
                n8 = n8 * (Unit4.currentTrait.maxMp & 0xFF) / 100;
                n9 = n9 * (Unit4.currentTrait.maxAttack & 0xFF) / 100;
                n10 = n10 * (Unit4.currentTrait.maxDefense & 0xFF) / 100;
                n11 = n11 * (Unit4.currentTrait.maxSpeed & 0xFF) / 100;
                n12 += Unit4.currentTrait.speed;
                if ((Unit4.currentTrait.level & 0x8) != 0x0) {
                    ++this.typeCountA;
                }
                else if ((Unit4.currentTrait.level & 0x4) != 0x0) {
                    ++this.typeCountB;
                }
                else if ((Unit4.currentTrait.level & 0x2) != 0x0) {
                    ++this.typeCountC;
                }
                if (Unit4.currentTrait.kind > 0) {
                    this.setMask |= 1 << Unit4.currentTrait.kind - 1;
                }
                this.elementMask |= Unit4.currentTrait.exp;
                if (Unit4.currentTrait.skills != null) {
                    int length = Unit4.currentTrait.skills.length - 1;
                    while (length != -1) {
                        if ((Unit4.currentTrait.skills[length] >> 8 & 0xFF) == 0x0) {
                            this.armor += (short)(Unit4.currentTrait.skills[length] & 0xFF);
                        }
                        else {
                            this.damageByType[Unit4.currentTrait.skills[length] >> 8 & 0xFF] += (short)(Unit4.currentTrait.skills[length] & 0xFF);
                        }
                        --length;
                    }
                }
            }
        }
        Unit4.currentTrait = null;
        // The base powers come from the rank curve and keep only the low byte before card stats
        // are added.
        Unit4.attackPower = (this.computeDamage(this.strength) & 0xFF);
        Unit4.defensePower = (this.computeDamage(this.agility) & 0xFF);
        Unit4.magicPower = (this.computeDamage(this.wisdom) & 0xFF);
        Unit4.resistPower = (this.computeDamage(this.luck) & 0xFF);
        Unit4.currentCard = null;
        Unit4.secondaryCard = null;
        Unit4.slotIndex = this.equipSlots.length - 1;
        while (Unit4.slotIndex != -1) {
            if (this.equipSlots[Unit4.slotIndex][0] > 0) {
                Unit4.currentCard = Card.cards[this.equipSlots[Unit4.slotIndex][0] - 1];
                Unit4.attackPower += Unit4.currentCard.getStat(0);
                Unit4.defensePower += Unit4.currentCard.getStat(1);
                Unit4.magicPower += Unit4.currentCard.getStat(2);
                Unit4.resistPower += Unit4.currentCard.getStat(3);
                n += Unit4.currentCard.getStat(4);
                n2 += Unit4.currentCard.getStat(5);
                n3 += Unit4.currentCard.getStat(6);
                n4 += Unit4.currentCard.getStat(7);
                // Stat 8 of a main card goes to the damage bonus, except in slot 4, where it goes
                // to armor. Sub cards use the opposite rule through their icon index. In each case
                // the last one read wins; they do not add up.
                if (Unit4.slotIndex != 4) {
                    n5 = Unit4.currentCard.getStat(8);
                }
                else {
                    n6 = Unit4.currentCard.getStat(8);
                }
                Unit4.subSlot = 0;
                while (Unit4.subSlot < 4) {
                    if (this.equipSlots[Unit4.slotIndex][1 + Unit4.subSlot] > 0) {
                        Unit4.secondaryCard = Card.cards[this.equipSlots[Unit4.slotIndex][1 + Unit4.subSlot] - 1];
                        Unit4.attackPower += Unit4.secondaryCard.getStat(0);
                        Unit4.defensePower += Unit4.secondaryCard.getStat(1);
                        Unit4.magicPower += Unit4.secondaryCard.getStat(2);
                        Unit4.resistPower += Unit4.secondaryCard.getStat(3);
                        n += Unit4.secondaryCard.getStat(4);
                        n2 += Unit4.secondaryCard.getStat(5);
                        n3 += Unit4.secondaryCard.getStat(6);
                        n4 += Unit4.secondaryCard.getStat(7);
                        if (Unit4.slotIndex == 4) {
                            n5 = (Unit4.secondaryCard.iconIndex & 0xFF);
                        }
                        else {
                            n6 = (Unit4.secondaryCard.iconIndex & 0xFF);
                        }
                    }
                    ++Unit4.subSlot;
                }
            }
            --Unit4.slotIndex;
        }
        // The trait percentages are applied only after all card additions.
        Unit4.attackPower = Unit4.attackPower * n7 / 100;
        Unit4.defensePower = Unit4.defensePower * n8 / 100;
        Unit4.magicPower = Unit4.magicPower * n9 / 100;
        Unit4.resistPower = Unit4.resistPower * n10 / 100;
        // The four powers are packed one byte each: attack, defense, magic, resist from high to
        // low.
        this.packedStats = ((Unit4.attackPower & 0xFF) << 24 | (Unit4.defensePower & 0xFF) << 16 | (Unit4.magicPower & 0xFF) << 8 | (Unit4.resistPower & 0xFF));
        // A unit at full health is marked with current 0xFFFF, so the clamp below lifts it to the
        // new maximum. Otherwise current health is kept and only capped.
        if ((this.healthPacked >> 16 & 0xFFFF) == (this.healthPacked & 0xFFFF)) {
            this.healthPacked = 65535;
        }
        this.healthPacked &= 0xFFFF;
        // Max health = (magic*70 + attack*30)*12/100 + strength bonus and card stat 4. For
        // example, magic 10 and attack 20 give 156 before bonuses.
        this.healthPacked |= (((Unit4.magicPower & 0xFF) * 70 + (Unit4.attackPower & 0xFF) * 30) * 12 / 100 + n << 16);
        if ((this.healthPacked >> 16 & 0xFFFF) < (this.healthPacked & 0xFFFF)) {
            this.healthPacked = ((this.healthPacked & 0xFFFF0000) | this.healthPacked >> 16);
        }
        if ((this.manaPacked >> 16 & 0xFFFF) == (this.manaPacked & 0xFFFF)) {
            // Same full-value marker as health, applied with OR.
            this.manaPacked |= 65535;
        }
        this.manaPacked &= 0xFFFF;
        // Max mana = (defense*70 + magic*30)*12/100 + agility bonus and card stat 5.
        this.manaPacked |= (((Unit4.defensePower & 0xFF) * 70 + (Unit4.magicPower & 0xFF) * 30) * 12 / 100 + n2 << 16);
        if ((this.manaPacked >> 16 & 0xFFFF) < (this.manaPacked & 0xFFFF)) {
            this.manaPacked = ((this.manaPacked & 0xFFFF0000) | this.manaPacked >> 16);
        }
        // Speed is 2 + resist/5, then buffs and card stat 6 are added, and the trait speed
        // percentage is applied last.
        this.moveSpeed = 2 + (Unit4.resistPower & 0xFF) / 5;
        this.moveSpeed += this.defenseBuff;
        this.moveSpeed += n3;
        this.moveSpeed = this.moveSpeed * n11 / 100;
        if (this.boostEnabled) {
            this.bonusDamage = 1 + this.attackBuff + n4;
        }
        else {
            this.bonusDamage = 0;
        }
        // High byte of critChance: 90 plus the trait speed sum, capped at 100. Low byte: 5 plus
        // the crit buff.
        n12 += 90;
        this.critChance = (short)(((n12 <= 100) ? n12 : 100) << 8);
        this.critChance |= 5 + this.critBuff;
        // attack*5 - 9, floored at zero before the card bonus is added.
        this.damageBonus = (short)((Unit4.attackPower & 0xFF) * 5 - 9);
        this.damageBonus = ((this.damageBonus < 0) ? 0 : this.damageBonus);
        this.damageBonus += (short)n5;
        if (this.equipSlots[4][0] > 0) {
            Unit4.currentCard = Card.cards[this.equipSlots[4][0] - 1];
            // The slot 4 card adds its critBonus to the high byte only.
            this.critChance = (short)((this.critChance >> 8) + Unit4.currentCard.critBonus << 8);
            if (Unit4.currentCard.effects != null) {
                Unit4.entryIndex = Unit4.currentCard.effects.length - 1;
                while (Unit4.entryIndex != -1) {
                    if ((Unit4.currentCard.effects[Unit4.entryIndex] >> 16 & 0xFF) == 0x0) {
                        this.damageBonus += (short)(Unit4.currentCard.effects[Unit4.entryIndex] & 0xFFFF);
                    }
                    --Unit4.entryIndex;
                }
            }
            Unit4.subSlot = 0;
            while (Unit4.subSlot < 4) {
                if (this.equipSlots[4][1 + Unit4.subSlot] > 0) {
                    Unit4.secondaryCard = Card.cards[this.equipSlots[4][1 + Unit4.subSlot] - 1];
                    if (Unit4.secondaryCard.effects != null) {
                        int n13 = Unit4.secondaryCard.effects.length - 1;
                        while (n13 != -1) {
                            if ((Unit4.secondaryCard.effects[n13] >> 16 & 0xFF) == 0x0) {
                                this.damageBonus += (short)(Unit4.secondaryCard.effects[n13] & 0xFFFF);
                            }
                            --n13;
                        }
                    }
                }
                ++Unit4.subSlot;
            }
        }
        // resist*3 + attack - 18, floored at zero.
        this.armor = (short)((Unit4.resistPower & 0xFF) * 3 + (Unit4.attackPower & 0xFF) - 18);
        this.armor = ((this.armor < 0) ? 0 : this.armor);
        this.armor += (short)n6;
        Unit4.slotIndex = this.equipSlots.length - 1;
        while (Unit4.slotIndex != -1) {
            // Only main cards that have sub cards contribute effects and resistances in this pass.
            if (this.equipSlots[Unit4.slotIndex][0] > 0 && Card.cards[this.equipSlots[Unit4.slotIndex][0] - 1].hasSubCards()) {
                Unit4.currentCard = Card.cards[this.equipSlots[Unit4.slotIndex][0] - 1];
                if (Unit4.currentCard.effects != null) {
                    Unit4.entryIndex = Unit4.currentCard.effects.length - 1;
                    while (Unit4.entryIndex != -1) {
                        if ((Unit4.currentCard.effects[Unit4.entryIndex] >> 16 & 0xFF) == 0x0) {
                            this.armor += (short)(Unit4.currentCard.effects[Unit4.entryIndex] & 0xFFFF);
                        }
                        else {
                            this.damageByType[Unit4.currentCard.effects[Unit4.entryIndex] >> 16 & 0xFF] += (short)(Unit4.currentCard.effects[Unit4.entryIndex] & 0xFFFF);
                        }
                        --Unit4.entryIndex;
                    }
                }
                if (Unit4.currentCard.resistMods != null) {
                    for (int n15 = Unit4.currentCard.resistMods.length - 1; n15 != -1; --n15) {
                        this.resistances[Unit4.currentCard.resistMods[n15] >> 8 & 0xFF] += (byte)(Unit4.currentCard.resistMods[n15] & 0xFF);
                    }
                }
                Unit4.subSlot = 0;
                while (Unit4.subSlot < 4) {
                    if (this.equipSlots[Unit4.slotIndex][1 + Unit4.subSlot] > 0) {
                        Unit4.secondaryCard = Card.cards[this.equipSlots[Unit4.slotIndex][1 + Unit4.subSlot] - 1];
                        if (Unit4.secondaryCard.bonuses != null) {
                            for (int n16 = Unit4.secondaryCard.bonuses.length - 1; n16 != -1; --n16) {
                                if ((Unit4.secondaryCard.bonuses[n16] >> 16 & 0xFF) == 0x0) {
                                    this.armor += (short)(Unit4.secondaryCard.bonuses[n16] & 0xFFFF);
                                }
                                else {
                                    this.damageByType[Unit4.secondaryCard.bonuses[n16] >> 16 & 0xFF] += (short)(Unit4.secondaryCard.bonuses[n16] & 0xFFFF);
                                }
                            }
                        }
                        if (Unit4.secondaryCard.resistMods != null) {
                            for (int n18 = Unit4.secondaryCard.resistMods.length - 1; n18 != -1; --n18) {
                                this.resistances[Unit4.secondaryCard.resistMods[n18] >> 8 & 0xFF] += (byte)(Unit4.secondaryCard.resistMods[n18] & 0xFF);
                            }
                        }
                    }
                    ++Unit4.subSlot;
                }
            }
            --Unit4.slotIndex;
        }
        final int n19 = (this.baseDefense >> 8 & 0xFF) + this.speedBuff;
        int n20;
        // The low byte is capped at 250. The high byte is not capped.
        if ((n20 = (this.baseDefense & 0xFF) + this.luckBuff) > 250) {
            n20 = 250;
        }
        this.baseAttack = (short)(n19 << 8);
        this.baseAttack |= n20 & 0xFF;
        Unit4.slotIndex = this.skillLevels.length - 1;
        while (Unit4.slotIndex != -1) {
            final Skill skill;
            if ((skill = Skill.table[this.skillLevels[Unit4.slotIndex] >> 4 & 0xFFF]).sideSlot > 0) {
                // A skill side slot of 1 feeds armor; higher values feed damageByType at index
                // slot - 1.
                if (skill.sideSlot - 1 == 0) {
                    this.armor += (short)((this.skillLevels[Unit4.slotIndex] & 0xF) * skill.perLevel);
                }
                else {
                    this.damageByType[skill.sideSlot - 1] += (short)((this.skillLevels[Unit4.slotIndex] & 0xF) * skill.perLevel);
                }
            }
            else if (skill.itemSlot > 0) {
                this.resistances[skill.itemSlot - 1] += (byte)((this.skillLevels[Unit4.slotIndex] & 0xF) * skill.perLevel);
            }
            --Unit4.slotIndex;
        }
        Unit4.slotIndex = this.passiveBonuses.length - 1;
        while (Unit4.slotIndex != -1) {
            if ((this.passiveBonuses[Unit4.slotIndex] >> 8 & 0xFF) == 0x0) {
                this.armor += (short)(this.passiveBonuses[Unit4.slotIndex] & 0xFF);
            }
            else {
                final short[] damageByType5 = this.damageByType;
                final int n21 = this.passiveBonuses[Unit4.slotIndex] >> 8 & 0xFF;
                damageByType5[n21] += (short)(this.passiveBonuses[Unit4.slotIndex] & 0xFF);
            }
            --Unit4.slotIndex;
        }
        Unit4.slotIndex = this.resistBonuses.length - 1;
        while (Unit4.slotIndex != -1) {
            this.resistances[this.resistBonuses[Unit4.slotIndex] >> 8 & 0xFF] += (byte)(this.resistBonuses[Unit4.slotIndex] & 0xFF);
            --Unit4.slotIndex;
        }
        // Resistances are percentages and are clamped to the range 0 to 100.
        Unit4.slotIndex = this.resistances.length - 1;
        while (Unit4.slotIndex != -1) {
            if (this.resistances[Unit4.slotIndex] < 0) {
                this.resistances[Unit4.slotIndex] = 0;
            }
            else if (this.resistances[Unit4.slotIndex] > 100) {
                this.resistances[Unit4.slotIndex] = 100;
            }
            --Unit4.slotIndex;
        }
    }

    protected final void setInBattle(final boolean inBattle) {
        // Entering battle switches to frame set 2 at base 3, adds the entry effect and clears
        // trait 19 from every party member.
        if (inBattle && !this.inBattle) {
            this.setFrameSet((short)3, (byte)2, false);
            Game.sprites.addElement(Sprite.pool[50].copyAt(this.posX + 8, this.posY + 24));
            int n = Unit4.allUnits.length - 1;
            while (n != -1) {
                if (Unit4.allUnits[n].equipment != null) {
                    Unit4.allUnits[n].equipment = Unit.removeSkill(19, Unit4.allUnits[n].equipment);
                }
                --n;
            }
        }
        else if (!inBattle && this.inBattle) {
            // Leaving battle restores the frames saved by the last setFrameSet call with b true.
            this.setFrameSet(this.baseFrame, this.stateFlag, false);
        }
        this.inBattle = inBattle;
    }

    protected final void setFrameSet(final short baseFrame, final byte frameSet, final boolean b) {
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
        if ((this.facing & 0x8) != 0x0) {
            this.frames = this.upFrames;
            return;
        }
        if ((this.facing & 0x4) != 0x0) {
            this.frames = this.downFrames;
            return;
        }
        if ((this.facing & 0x2) != 0x0) {
            this.frames = this.leftFrames;
            return;
        }
        if ((this.facing & 0x1) != 0x0) {
            this.frames = this.rightFrames;
        }
    }

    protected final void setFacing(final byte b) {
        if (b != this.facing) {
            this.facing = b;
            // While a scripted move runs with bit 0x80 set in actionMode, the facing is stored but
            // the displayed frames are left unchanged.
            if (!this.scripted || (Unit4.actionMode & 0x80) == 0x0) {
                if ((this.facing & 0x8) != 0x0) {
                    this.frames = this.upFrames;
                    return;
                }
                if ((this.facing & 0x4) != 0x0) {
                    this.frames = this.downFrames;
                    return;
                }
                if ((this.facing & 0x2) != 0x0) {
                    this.frames = this.leftFrames;
                    return;
                }
                if ((this.facing & 0x1) != 0x0) {
                    this.frames = this.rightFrames;
                }
            }
        }
    }

    protected final void addProgress(final int n, final boolean b) {
        this.progress += n;
        if (this.progress >= this.nextThreshold) {
            // At the cap, the rank is pinned to the cap and progress is held one below the
            // threshold, so it cannot cross it again.
            if ((this.maxRank & 0xFF) <= this.rank) {
                this.rank = (byte)this.maxRank;
                this.progress = this.nextThreshold - 1;
                return;
            }
            do {
                if (!b) {
                    // Points are banked only for ranks gained without b.
                    ++this.rankDebt;
                }
                ++this.rank;
                this.prevThreshold = this.nextThreshold;
                // Each step adds (bits 17-23)*rank + (bits 0-7)*64/rank + (bits 8-16), so later
                // ranks need more.
                this.nextThreshold = this.prevThreshold + ((this.statSeed & 0xFE0000) >> 17) * this.rank + ((this.statSeed & 0xFF) << 6) / this.rank + ((this.statSeed & 0x1FF00) >> 8);
                if ((this.maxRank & 0xFF) <= this.rank) {
                    this.rank = (byte)this.maxRank;
                    this.progress = this.nextThreshold - 1;
                }
            } while (this.progress >= this.nextThreshold);
            this.recalculateStats();
            // A rebuild is requested only when the rank-up was not forced.
            this.needsRebuild = !b;
        }
    }

    protected final int getProgressPercent() {
        // Progress within the current rank. For example, prev 100, next 300 and progress 150 give
        // 25. prevThreshold must differ from nextThreshold.
        return (this.progress - this.prevThreshold) * 100 / (this.nextThreshold - this.prevThreshold);
    }

    protected final void alignFacing() {
        // Turns only on exact 16-pixel tile boundaries, rotating the facing bit 1 to 2 to 4 to 8
        // and back to 1.
        if ((this.posX & 0xF) == 0x0 && (this.posY & 0xF) == 0x0) {
            this.setFacing(((this.facing << 1 & 0xF) != 0x0) ? (byte)(this.facing << 1) : 1);
        }
    }

    private void advanceFrame() {
        ++this.frameIndex;
        this.frameIndex = ((this.frameIndex < this.frames.length) ? this.frameIndex : 0);
    }

    protected final boolean tryMoveUp() {
        this.setFacing((byte) 8);
        // canStep returning false means the tile is free. Tiles are 16 pixels and a step is 4
        // pixels, so one tile takes four calls. posY+16 is the tile under the feet of the
        // 32-pixel-tall sprite.
        if (!Game.canStep(this.posX >> 4, (this.posY >> 4) + 1, this.posX >> 4, this.posY >> 4, 5, true, false)) {
            this.stepX = 0;
            this.stepY = -4;
            this.posY += this.stepY;
            if (!this.scripted || (Unit4.actionMode & 0x80) == 0x0) {
                this.advanceFrame();
            }
            // While flag 0x4000 is set, moving does not notify the game.
            if ((Game.flags & 0x4000) == 0x0) {
                Game.onMoved();
            }
            return true;
        }
        // A blocked move still asks for a redraw, since the facing may have changed.
        Game.needsRedraw = true;
        return false;
    }

    protected final boolean tryMoveDown() {
        // Value 2 selects the left frames in setFrameSet, although this moves down.
        this.setFacing((byte) 2);
        if (!Game.canStep(this.posX >> 4, (this.posY >> 4) + 1, this.posX >> 4, (this.posY >> 4) + 2, 7, true, false)) {
            this.stepX = 0;
            this.stepY = 4;
            this.posY += this.stepY;
            if (!this.scripted || (Unit4.actionMode & 0x80) == 0x0) {
                this.advanceFrame();
            }
            if ((Game.flags & 0x4000) == 0x0) {
                Game.onMoved();
            }
            return true;
        }
        Game.needsRedraw = true;
        return false;
    }

    protected final boolean tryMoveRight() {
        this.setFacing((byte) 1);
        if (!Game.canStep(this.posX >> 4, (this.posY >> 4) + 1, (this.posX >> 4) + 1, (this.posY >> 4) + 1, 6, true, false)) {
            this.stepX = 4;
            this.stepY = 0;
            this.posX += this.stepX;
            if (!this.scripted || (Unit4.actionMode & 0x80) == 0x0) {
                this.advanceFrame();
            }
            if ((Game.flags & 0x4000) == 0x0) {
                Game.onMoved();
            }
            return true;
        }
        Game.needsRedraw = true;
        return false;
    }

    protected final boolean tryMoveLeft() {
        // Value 4 selects the down frames in setFrameSet, although this moves left.
        this.setFacing((byte) 4);
        if (!Game.canStep(this.posX >> 4, (this.posY >> 4) + 1, (this.posX >> 4) - 1, (this.posY >> 4) + 1, 4, true, false)) {
            this.stepX = -4;
            this.stepY = 0;
            this.posX += this.stepX;
            if (!this.scripted || (Unit4.actionMode & 0x80) == 0x0) {
                this.advanceFrame();
            }
            if ((Game.flags & 0x4000) == 0x0) {
                Game.onMoved();
            }
            return true;
        }
        Game.needsRedraw = true;
        return false;
    }

    protected final void drawEquipment(final Graphics graphics) {
        if (this.equipment != null) {
            Unit4.slotIndex = this.equipment.length - 1;
            while (Unit4.slotIndex != -1) {
                Unit.templates[this.equipment[Unit4.slotIndex] >> 8 & 0xFF].paintAnimated(graphics, 158, 2 + Unit4.slotIndex * 18);
                --Unit4.slotIndex;
            }
        }
    }

    protected final void drawSprite(final Graphics graphics) {
        if (!Unit4.visible) {
            return;
        }
        // Frame f sits at column f%18 and row f/18 of 16x32 cells; for example, frame 40 is at
        // (64, 64).
        Game.drawRegion(graphics, Mover.tileImages[this.frameSet], (this.frames[this.frameIndex] % 18) * 16, (this.frames[this.frameIndex] / 18) * 32, 16, 32, this.posX, this.posY, 20);
    }

    /**
     * Draws a front-facing copy at another position, then puts back the unit's position and
     * facing.
     */
    public final void drawAt(final Graphics graphics, final int posX, final int posY, final byte b) {
        final int posX2 = this.posX;
        final int posY2 = this.posY;
        final byte facing = this.facing;
        this.posX = posX;
        this.posY = posY;
        this.setFacing((byte) 2);
        this.drawSprite(graphics);
        this.posX = posX2;
        this.posY = posY2;
        this.setFacing(facing);
    }

    public final void draw(final Graphics graphics) {
        if (this.flashTimer > 0) {
            // The flash counts down once every four ticks.
            if ((Game.tickCount & 0x3L) == 0x0L) {
                --this.flashTimer;
            }
            if ((this.facing & 0x8) != 0x0) {
                Game.drawRegion(graphics, Mover.tileImages[6], this.spriteCol * 16, 0, 32, 32, this.posX - 8, this.posY, 20);
            }
            if ((this.facing & 0x4) != 0x0) {
                Game.drawRegion(graphics, Mover.tileImages[6], this.spriteCol * 16, 96, 32, 32, this.posX - 8, this.posY, 20);
            }
            if ((this.facing & 0x2) != 0x0) {
                Game.drawRegion(graphics, Mover.tileImages[6], this.spriteCol * 16, 64, 32, 32, this.posX - 8, this.posY, 20);
            }
            if ((this.facing & 0x1) != 0x0) {
                Game.drawRegion(graphics, Mover.tileImages[6], this.spriteCol * 16, 32, 32, 32, this.posX - 8, this.posY, 20);
            }
        }
        else if (this.shakeTimer >= 14 && this.pendingDamage > 0) {
            this.posX += (((this.shakeTimer & 0x1) == 0x0) ? -1 : 1);
            this.drawSprite(graphics);
            this.posX -= (((this.shakeTimer & 0x1) == 0x0) ? -1 : 1);
        }
        else if (this.dead) {
            Game.drawRegion(graphics, Game.uiImage, 80, 92, 16, 23, this.posX, this.posY + 9, 20);
        }
        else {
            this.drawSprite(graphics);
        }
        if (this.effect != null) {
            // The effect advances only on even ticks and is dropped once it reports that it has
            // finished.
            if ((Game.tickCount & 0x1L) != 0x0L || this.effect.advanceFrame()) {
                graphics.setClip(this.posX - 8, this.posY, 32, 32);
                this.effect.paint(graphics);
            }
            else {
                this.effect = null;
            }
        }
        if (this.showMarker && !this.dead) {
            Game.drawRegion(graphics, Game.uiImage, 32, 16, 8, 8, this.posX, this.posY + 32, 36);
            Game.drawRegion(graphics, Game.uiImage, 42, 18, 4, 4, this.posX + 2, this.posY + 30, 36);
        }
        // The shake keeps the screen redrawing until the timer reaches zero.
        if (this.shakeTimer != 0) {
            Unit4.redrawNeeded = true;
        }
    }

    private boolean isOccupiedAt(final int n) {
        int n2 = Unit4.allUnits.length - 1;
        while (n2 != -1) {
            if (Unit4.allUnits[n2] != this && Unit4.allUnits[n2].lockedY == n) {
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

    protected final void drawDamageNumbers(final Graphics graphics) {
        // pendingDamage layout: bits 0-9 are the amount, 0x1000 selects the second digit row,
        // 0x2000 shows the icon, 0x4000 and 0x8000 select two fixed labels, 0x10000 adds an
        // overlay, and bits 17-23 hold the icon.
        if (this.shakeTimer != 0 && Game.sprites.isEmpty()) {
            if ((this.pendingDamage & 0xFFFF & 0x4000) != 0x0) {
                if (this.isOccupiedAt(this.posY + this.yOffset)) {
                    this.raiseLabelOffset();
                }
                graphics.setClip(this.posX - 16, this.posY + this.yOffset - 24, 47, 32);
                Game.drawRegion(graphics, Game.uiImage, 48, 80, 40, 12, this.posX - 12, this.posY + this.yOffset + Unit2.attackRange[18 - this.shakeTimer], 20);
            }
            else if ((this.pendingDamage & 0xFFFF & 0xFFFF8000) != 0x0) {
                if (this.isOccupiedAt(this.posY + this.yOffset)) {
                    this.raiseLabelOffset();
                }
                graphics.setClip(this.posX - 16, this.posY + this.yOffset - 24, 47, 32);
                Game.drawRegion(graphics, Game.uiImage, 0, 80, 47, 12, this.posX - 16, this.posY + this.yOffset + Unit2.attackRange[18 - this.shakeTimer], 20);
            }
            else {
                if (this.isOccupiedAt(this.posY + this.yOffset)) {
                    this.raiseLabelOffset();
                }
                if ((this.pendingDamage & 0x3FF) > 0) {
                    graphics.setClip(this.posX - 10, this.posY - 24 + this.yOffset, 37, 32);
                    if ((this.pendingDamage & 0x10000) != 0x0) {
                        Game.drawRegion(graphics, Game.uiImage, 192, 96, 37, 12, this.posX - 10, this.posY - 13 + Unit2.attackRange[18 - this.shakeTimer] + this.yOffset, 20);
                    }
                    // Three digits of 7 pixels each; 345 draws 3, 4 and 5 at x-3, x+4 and x+11.
                    // Amounts above 999 lose their thousands digit.
                    Game.drawRegion(graphics, Game.uiImage, 7 * ((this.pendingDamage & 0x3FF) / 100 % 10), 104 + (((this.pendingDamage & 0xFFFF & 0x1000) != 0x0) ? 11 : 0), 7, 11, this.posX - 3, this.posY + Unit2.attackRange[20 - this.shakeTimer] + this.yOffset, 20);
                    Game.drawRegion(graphics, Game.uiImage, 7 * ((this.pendingDamage & 0x3FF) / 10 % 10), 104 + (((this.pendingDamage & 0xFFFF & 0x1000) != 0x0) ? 11 : 0), 7, 11, this.posX + 4, this.posY + Unit2.attackRange[19 - this.shakeTimer] + this.yOffset, 20);
                    Game.drawRegion(graphics, Game.uiImage, 7 * ((this.pendingDamage & 0x3FF) % 10), 104 + (((this.pendingDamage & 0xFFFF & 0x1000) != 0x0) ? 11 : 0), 7, 11, this.posX + 11, this.posY + Unit2.attackRange[18 - this.shakeTimer] + this.yOffset, 20);
                }
                else if (!this.noDamage) {
                    graphics.setClip(this.posX - 22, this.posY + this.yOffset - 24, 60, 32);
                    Game.drawRegion(graphics, Game.uiImage, 0, 92, 60, 12, this.posX - 22, this.posY + this.yOffset + Unit2.attackRange[18 - this.shakeTimer], 20);
                }
                if ((this.pendingDamage & 0xFFFF & 0x2000) != 0x0 && (this.pendingDamage & 0x3FF) > 0 || this.noDamage) {
                    graphics.setClip(this.posX - (this.noDamage ? 0 : 22), this.posY - 26 + this.yOffset, 16, 32);
                    // Icon cell index i = icon + 2 gives x = 240 + (i/7)*16 and y = (i%7)*16; icon
                    // 5 gives (256, 0).
                    Game.drawRegion(graphics, Game.uiImage, 240 + (((this.pendingDamage >> 17 & 0x7F) + 2) / 7 << 4), ((this.pendingDamage >> 17 & 0x7F) + 2) % 7 << 4, 16, 16, this.posX - (this.noDamage ? 0 : 22), this.posY - 2 + Unit2.attackRange[20 - this.shakeTimer] + this.yOffset, 20);
                }
            }
            if ((Game.tickCount & 0x1L) == 0x0L) {
                // The timer counts down every other tick, starting from 18, so the table indices
                // 18 - t to 20 - t stay in range.
                --this.shakeTimer;
            }
            // Assignment is intended: the shared flag tracks whether this label is still
            // animating.
            if (Unit4.redrawNeeded = (this.shakeTimer != 0)) {
                this.lockedY = this.posY + this.yOffset;
            }
            else {
                this.lockedY = -1;
                this.yOffset = 0;
            }
            Game.needsRedraw = true;
        }
    }

    protected final void advanceMove() {
        if (!this.scripted || (Unit4.actionMode & 0x80) == 0x0) {
            this.advanceFrame();
        }
        this.posX += this.stepX;
        this.posY += this.stepY;
        Game.needsRedraw = true;
    }

    protected final void setPath(final Enumeration path, final byte b) {
        // Sets the facing to take at the end of the path: 8 gives mode 1 (up), 4 gives 2, 2 gives
        // 3, and 1 gives 4.
        Unit4.lastAction = 0;
        if ((b & 0x8) != 0x0) {
            Unit4.actionMode = 1;
        }
        else if ((b & 0x4) != 0x0) {
            Unit4.actionMode = 2;
        }
        else if ((b & 0x2) != 0x0) {
            Unit4.actionMode = 3;
        }
        else if ((b & 0x1) != 0x0) {
            Unit4.actionMode = 4;
        }
        this.scripted = true;
        this.path = path;
    }

    protected final void startMove(final int x, final int y, final int n2, final byte b, final byte b2) {
        // b is a 1-based mover index or 0. Bits 4-7 of b2 set the starting facing and bits 0-3 set
        // the final facing.
        Unit4.lastAction = b;
        Unit4.actionMode = b2;
        switch (b2 & 0xF0) {
            case 16: {
                this.setFacing((byte) 8);
                break;
            }
            case 32: {
                this.setFacing((byte) 4);
                break;
            }
            case 48: {
                this.setFacing((byte) 2);
                break;
            }
            case 64: {
                this.setFacing((byte) 1);
                break;
            }
        }
        // b must be at least 1 here, because index b - 1 is read without a check.
        if (Game.movers[(Unit4.lastAction & 0xFF) - 1] != null) {
            ++Game.movers[(Unit4.lastAction & 0xFF) - 1].occupants;
        }
        this.scripted = true;
        this.path = Game.findPath(this.posX >> 4, this.posY + 16 >> 4, x, y, 0, true);
        // The target is kept in pixels so a blocked step can search again.
        Unit4.targetX = x << 4;
        Unit4.targetY = y << 4;
    }

    protected final void updateMovement() {
        // Path steps are taken only on tile boundaries; between them, the current 4-pixel step
        // continues.
        if ((this.posX & 0x0F) == 0x0 && (this.posY & 0x0F) == 0x0) {
            if (this.path != null && this.path.hasMoreElements()) {
                int n = 0;
                Unit4.currentWaypoint = (PathNode)this.path.nextElement();
                if (this.posX < Unit4.currentWaypoint.tileX << 4) {
                    n = (this.tryMoveRight() ? 0 : 1);
                }
                else if (this.posX > Unit4.currentWaypoint.tileX << 4) {
                    n = (this.tryMoveLeft() ? 0 : 1);
                }
                else if (this.posY + 16 < Unit4.currentWaypoint.tileY << 4) {
                    n = (this.tryMoveDown() ? 0 : 1);
                }
                else {
                    n = (this.tryMoveUp() ? 0 : 1);
                }
                if (n != 0) {
                    // blocked: search a new path to the stored target
                    this.path = Game.findPath(this.posX >> 4, this.posY + 16 >> 4, Unit4.targetX >> 4, Unit4.targetY >> 4, 0, true);
                }
                return;
            }
            // The mover count raised in startMove is released when the path ends.
            if ((Unit4.lastAction & 0xFF) > 0 && Game.movers[(Unit4.lastAction & 0xFF) - 1] != null) {
                --Game.movers[(Unit4.lastAction & 0xFF) - 1].occupants;
            }
            this.scripted = false;
            switch (Unit4.actionMode & 0xF) {
                case 1: {
                    this.setFacing((byte) 8);
                    break;
                }
                case 2: {
                    this.setFacing((byte) 4);
                    break;
                }
                case 3: {
                    this.setFacing((byte) 2);
                    break;
                }
                case 4: {
                    this.setFacing((byte) 1);
                    break;
                }
            }
            Game.needsRedraw = true;
            return;
        }
        this.advanceMove();
    }

    protected static void applyCardEffect(final int n, final int n2) {
        // Card ids past the table are ignored.
        if (n >= Card.cards.length) {
            return;
        }
        // Type 8 cards are only listed once in waitingList and have no count.
        if (Card.cards[n].getType() == 8) {
            if (!Unit4.waitingList.contains(Card.cards[n])) {
                Unit4.waitingList.addElement(Card.cards[n]);
                return;
            }
        }
        else {
            if (Card.cards[n].getType() == 12) {
                final Card card = Card.cards[n];
                final int n3 = n2;
                final Card card2 = card;
                // Type 12 cards are loot. They roll n2 times, and Game.dropped holds the result of
                // the last roll only.
                Game.screenFlags = (Game.screenFlags & 0xFF0000) | 32768;
                final int[] dropped = new int[card2.maxSlots + 1];
                int length = 0;
                for (int i = n3; i != 0; --i) {
                    if (card2.weights.length > 0) {
                        int length2 = 0;
                        for (int j = card2.weights.length - 1; j != -1; --j) {
                            length2 += (card2.weights[j] & 0xFF);
                        }
                        // Weighted pick over the low bytes of weights. The range of each entry
                        // includes both ends, so a value on a boundary matches two entries.
                        // Random.nextInt needs a positive total.
                        int nextInt = Game.random.nextInt(length2);
                        int k = 0;
                        length = 0;
                        while (k < card2.slots) {
                            int l = 0;
                            int n4 = 0;
                            while (l < card2.weights.length && k < card2.maxSlots) {
                                if (n4 <= nextInt && n4 + (card2.weights[l] & 0xFF) >= nextInt) {
                                    ++k;
                                    if (length < dropped.length) {
                                        // Dropped item entries are marked 0x10000 plus the card
                                        // id. Each one is granted recursively with count 1.
                                        dropped[length] = (0x10000 | (card2.weights[l] >> 8 & 0xFF));
                                        ++length;
                                    }
                                    applyCardEffect(card2.weights[l] >> 8 & 0xFF, 1);
                                    nextInt = Game.random.nextInt(length2);
                                }
                                ++l;
                                n4 += (card2.weights[l - 1] & 0xFF);
                            }
                        }
                    }
                    if (card2.chance > Game.random.nextInt(100)) {
                        // The gold amount runs from min up to max-1. Random.nextInt needs max to
                        // be greater than min.
                        final int n5 = card2.minAmount + Game.random.nextInt(card2.maxAmount - card2.minAmount);
                        if (length < dropped.length) {
                            // Gold entries are marked 0x800000 plus the low byte of the amount.
                            dropped[length] = (0x800000 | (n5 & 0xFF));
                            ++length;
                        }
                        Unit4.gold += n5;
                    }
                    Game.dropped = null;
                    Game.dropped = new int[length];
                    System.arraycopy(dropped, 0, Game.dropped, 0, length);
                }
                return;
            }
            final Card[] cards = Card.cards;
            final int n6 = n;
            // Stacks cap at 99.
            cards[n6].count += n2;
            if (Card.cards[n].count > 99) {
                Card.cards[n].count = 99;
            }
            if (!Unit4.activeQueue.contains(Card.cards[n])) {
                // Inserted before the last card whose sortOrder is greater than this id; otherwise
                // appended.
                int index = Unit4.activeQueue.size() - 1;
                while (index != -1) {
                    if (((Card)Unit4.activeQueue.elementAt(index)).sortOrder > n) {
                        Unit4.activeQueue.insertElementAt(Card.cards[n], index);
                        return;
                    }
                    --index;
                }
                Unit4.activeQueue.addElement(Card.cards[n]);
            }
        }
    }

    protected final void resolveAttack(final Unit2 unit2) {
        this.noDamage = false;
        this.shakeTimer = 18;
        Unit4.redrawNeeded = true;
        this.pendingDamage = 0;
        int n = 0;
        int n2 = 0;
        // A matching facing skips both the evasion roll and the block roll. Facing pairs that do
        // not OR to 10 or 5 skip only the block roll.
        if (this.facing == unit2.elementType) {
            n2 = (n = 1);
        }
        else if ((this.facing | unit2.elementType) != 10 && (this.facing | unit2.elementType) != 5) {
            n = 1;
        }
        if (n2 == 0 && (unit2.evasion >> 8) + unit2.levelBonus < Game.random.nextInt(100)) {
            // 0x4000 shows the miss label and deals no damage.
            this.pendingDamage = 16384;
            return;
        }
        if (n == 0 && (this.critChance & 0xFF) > Game.random.nextInt(100) && this.typeCountB == 0) {
            // Sets bit 0x8000, which shows the other label. Any trait of type B disables this
            // block.
            this.pendingDamage = -32768;
            return;
        }
        int n3 = this.armor;
        for (Unit4.slotIndex = unit2.modifiers.length - 1; Unit4.slotIndex != -1; --Unit4.slotIndex) {
            final int n6 = unit2.modifiers[Unit4.slotIndex] >> 16;
            if ((unit2.modifiers[Unit4.slotIndex] & 0x8000) == 0x0) {
                int n4;
                if (n6 == 0) {
                    // Untyped hits are absorbed by armor, which is used up across entries. Typed
                    // hits subtract the unit's damageByType for that type.
                    if ((unit2.modifiers[Unit4.slotIndex] & 0x7FFF) >= n3) {
                        n4 = n3;
                        n3 = 0;
                    }
                    else {
                        n4 = (unit2.modifiers[Unit4.slotIndex] & 0x7FFF);
                        n3 -= (unit2.modifiers[Unit4.slotIndex] & 0x7FFF);
                    }
                }
                else {
                    n4 = (this.damageByType[unit2.modifiers[Unit4.slotIndex] >> 16] & 0xFFFF);
                }
                final int n7 = (unit2.modifiers[Unit4.slotIndex] & 0x7FFF) - n4;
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
        if ((unit2.critChance & 0xFF) > Game.random.nextInt(100)) {
            this.pendingDamage += this.pendingDamage * (unit2.critMultiplier & 0xFF) / 100;
            // 0x10000 marks a critical hit for the overlay; the extra damage is critMultiplier
            // percent.
            this.pendingDamage |= 65536;
        }
        // Only bits 0-9 are dealt, all of it to health.
        this.applyDamage(this.pendingDamage & 0x3FF, 100, false, false);
        if (this.equipment != null && this.equipment.length > 0) {
            this.equipment = Unit.pruneSkills(this.equipment);
            this.recalculateStats();
        }
    }

    protected final void executeSkill(final Unit3 unit3, final boolean b, final Unit2 unit4, final boolean b2, final boolean b3) {
        this.noDamage = false;
        // A type C trait sends a normal skill back to the caster. The returned call passes both
        // flags true, so it cannot bounce again.
        if (!b3 && !b2 && this.typeCountC != 0) {
            unit4.executeSkill(unit3, this.team, true, true);
            return;
        }
        // With b3 the hit is applied without the shake or label.
        this.shakeTimer = (b3 ? 0 : 18);
        Unit4.redrawNeeded = !b3;
        boolean b4;
        if (b && unit3.getState().visible) {
            final boolean b5 = (unit3.getState().bonus & 0x1) != 0x0;
            // When b4 is true, armor and typed defenses are skipped.
            b4 = ((unit3.getState().power & 0x80) == 0x0 | b5);
        }
        else {
            final boolean b6 = (unit3.getState().bonus & 0x10) != 0x0;
            b4 = ((unit3.getState().flags & 0x80) == 0x0 | b6);
        }
        int n2 = this.armor;
        this.pendingDamage = 0;
        for (Unit4.slotIndex = unit3.items.length - 1; Unit4.slotIndex != -1; --Unit4.slotIndex) {
            final int n5 = unit3.items[Unit4.slotIndex] >> 16 & 0xFF;
            int n3 = 0;
            if (!b4) {
                if (n5 == 0) {
                    if (unit3.getItemValue(Unit4.slotIndex) >= n2) {
                        n3 += n2;
                        n2 = 0;
                    }
                    else {
                        n3 += unit3.getItemValue(Unit4.slotIndex);
                        n2 -= unit3.getItemValue(Unit4.slotIndex);
                    }
                }
                else {
                    n3 += (this.damageByType[n5] & 0xFFFF);
                }
            }
            final int n6 = unit3.getItemValue(Unit4.slotIndex) - n3;
            this.pendingDamage += ((n6 < 0) ? 0 : n6);
        }
        if (b && unit3.getState().visible) {
            this.pendingDamage = (short)(this.pendingDamage * (unit3.getState().power >> 8 & 0xFF) / 100);
            if ((unit3.getState().power & 0x80) == 0x0) {
                this.applyHit(this.pendingDamage, unit3.getState().power & 0x7F, false);
                // 0x1000 marks a restore for the digit colour; 0x2000 marks damage and shows the
                // icon.
                this.pendingDamage |= 4096;
            }
            else {
                this.applyDamage(this.pendingDamage, unit3.getState().power & 0x7F, false, true);
                if (this.equipment != null && this.equipment.length > 0) {
                    this.equipment = Unit.pruneSkills(this.equipment);
                    this.recalculateStats();
                }
                this.pendingDamage |= 8192;
            }
        }
        else if ((unit3.getState().flags & 0x80) == 0x0) {
            this.applyHit(this.pendingDamage, unit3.getState().flags & 0x7F, false);
            this.pendingDamage |= 4096;
        }
        else {
            this.applyDamage(this.pendingDamage, unit3.getState().flags & 0x7F, false, true);
            if (this.equipment != null && this.equipment.length > 0) {
                this.equipment = Unit.pruneSkills(this.equipment);
                this.recalculateStats();
            }
            this.pendingDamage |= 8192;
        }
        if (unit4 != null && unit3.getCost() != 0) {
            // Drain: the caster gets cost percent of the amount, to health if cost bit 0x80 is
            // set, otherwise to mana.
            unit4.heal((this.pendingDamage & 0x3FF) * (unit3.getCost() & 0x7F) / 100, ((unit3.getCost() & 0x80) != 0x0) ? 100 : 0);
        }
        this.pendingDamage |= unit3.icon << 17;
        for (int i = unit3.effects.length - 1; i != -1; --i) {
            // A negative effect value is a percent chance to remove that trait. A positive one is
            // a chance to add it, blocked by resistance.
            if (unit3.getEffectValue(i) < 0) {
                if (-unit3.getEffectValue(i) > Game.random.nextInt(100)) {
                    this.equipment = Unit.removeSkill(unit3.getEffectId(i), this.equipment);
                    this.noDamage = ((this.pendingDamage & 0x3FF) == 0x0);
                    this.recalculateStats();
                }
            }
            else if (unit3.getEffectValue(i) > Game.random.nextInt(100) && this.canUseItem(unit3.getEffectId(i))) {
                this.noDamage = ((this.pendingDamage & 0x3FF) == 0x0);
                // Effect id 0 kills outright and ends the skill, keeping the health maximum.
                if (unit3.getEffectId(i) == 0) {
                    this.dead = true;
                    this.healthPacked &= 0xFFFF0000;
                    return;
                }
                this.equipment = Unit.addSkill(unit3.getEffectId(i), this.equipment);
                this.recalculateStats();
            }
        }
    }

    protected final boolean canUseItem(final int n) {
        // Resistance is a percent chance to block. Trait 0 and inactive traits apply only in the
        // enemy phase.
        return ((n != 0 && Unit.templates[n].active) || Game.isEnemyPhase()) && this.resistances[n] < Game.random.nextInt(100);
    }

    protected final void applyTurnEffects() {
        if (this.dead) {
            return;
        }
        Unit4.changed = false;
        if (this.equipment != null && this.equipment.length > 0) {
            for (int i = this.equipment.length - 1; this.equipment != null && i != -1; --i) {
                Unit4.currentTrait = Unit.templates[this.equipment[i] >> 8 & 0xFF];
                // A trait's defense value is its percent chance to wear off this turn.
                if (Unit4.currentTrait.defense > Game.random.nextInt(100)) {
                    Unit4.changed = true;
                    this.equipment = Unit.removeSkill(this.equipment[i] >> 8 & 0xFF, this.equipment);
                }
                else {
                    if (Unit4.currentTrait.attack != 0) {
                        // Timed traits count down in the low byte and are removed when they reach
                        // zero.
                        if ((this.equipment[i] & 0xFF) == 0x0) {
                            Unit4.changed = true;
                            this.equipment = Unit.removeSkill(this.equipment[i] >> 8 & 0xFF, this.equipment);
                            continue;
                        }
                        this.equipment[i] = (short)((this.equipment[i] & 0xFF00) | (this.equipment[i] & 0xFF) - 1);
                    }
                    if (Unit4.currentTrait.cooldown != 0) {
                        // Cooldown and stars use bit 1 to lower health or mana; otherwise they
                        // restore it. Bit 0x80 makes the amount a percent of the maximum; for
                        // example, max 200 at rank 10 gives 20.
                        if ((Unit4.currentTrait.cooldown & 0x3) == 0x1) {
                            if ((Unit4.currentTrait.cooldown & 0x80) != 0x0) {
                                this.applyDamage((this.healthPacked >> 16 & 0xFFFF) * Unit4.currentTrait.rank / 100, 100, true, false);
                            }
                            else {
                                this.applyDamage(Unit4.currentTrait.rank, 100, true, false);
                            }
                        }
                        else if ((Unit4.currentTrait.cooldown & 0x80) != 0x0) {
                            this.applyHit((this.healthPacked >> 16 & 0xFFFF) * Unit4.currentTrait.rank / 100, 100, false);
                        }
                        else {
                            this.applyHit(Unit4.currentTrait.rank, 100, false);
                        }
                    }
                    if (Unit4.currentTrait != null && Unit4.currentTrait.stars != 0) {
                        if ((Unit4.currentTrait.stars & 0x3) == 0x1) {
                            if ((Unit4.currentTrait.stars & 0x80) != 0x0) {
                                this.applyDamage((this.manaPacked >> 16 & 0xFFFF) * Unit4.currentTrait.cost / 100, 0, true, false);
                            }
                            else {
                                this.applyDamage(Unit4.currentTrait.cost, 0, true, false);
                            }
                        }
                        else if ((Unit4.currentTrait.stars & 0x80) != 0x0) {
                            this.applyHit((this.manaPacked >> 16 & 0xFFFF) * Unit4.currentTrait.cost / 100, 0, false);
                        }
                        else {
                            this.applyHit(Unit4.currentTrait.cost, 0, false);
                        }
                    }
                }
            }
        }
        if (Unit4.changed) {
            this.recalculateStats();
        }
        // Living units in the enemy phase regain bonusDamage health.
        if (!this.dead && Game.isEnemyPhase()) {
            this.applyHit(this.bonusDamage, 100, false);
        }
        Unit4.currentTrait = null;
    }

    protected final boolean hasMagicSet() {
        return (this.setMask & 0x7) != 0x0;
    }

    protected final void revive() {
        if (this.dead) {
            // A dead unit comes back with 1 health.
            this.healthPacked = (this.healthPacked & 0xFFFF0000 | 0x1);
            this.dead = false;
        }
    }

    // restores n, split between health (n2 percent) and mana (the rest), capped at the maximums
    protected final void applyHit(final int n, final int n2, final boolean b) {
        if (this.dead) {
            return;
        }
        if (b && n > 0) {
            this.shakeTimer = 18;
            this.pendingDamage = n;
            this.pendingDamage |= 4096;
        }
        // n*n2/100 goes to health and the rest to mana, each capped at its maximum. For example,
        // n=50 and n2=60 give 30 health and 20 mana.
        this.healthPacked = (((this.healthPacked >> 16 & 0xFFFF) <= (this.healthPacked & 0xFFFF) + n * n2 / 100) ? (this.healthPacked & 0xFFFF0000 | (this.healthPacked >> 16 & 0xFFFF)) : (this.healthPacked & 0xFFFF0000 | ((this.healthPacked & 0xFFFF) + n * n2 / 100 & 0xFFFF)));
        this.manaPacked = (((this.manaPacked >> 16 & 0xFFFF) <= (this.manaPacked & 0xFFFF) + n * (100 - n2) / 100) ? (this.manaPacked & 0xFFFF0000 | (this.manaPacked >> 16 & 0xFFFF)) : (this.manaPacked & 0xFFFF0000 | ((this.manaPacked & 0xFFFF) + n * (100 - n2) / 100 & 0xFFFF)));
    }

    protected static boolean isPartyDefeated() {
        for (int i = Unit4.allUnits.length - 1; i != -1; --i) {
            if (!Unit4.allUnits[i].dead) {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes n split like applyHit, each part floored at zero. b skips the hit effect. Outside
     * the enemy phase health cannot stay at zero.
     */
    protected final void applyDamage(final int n, final int n2, final boolean b, final boolean b2) {
        if (n > 0 && !b) {
            if (this.elite && !b2) {
                if (!b2) {
                    this.effect = Sprite.pool[27].copyAt(this.posX + 8, this.posY + 16);
                }
            }
            else if (!b2) {
                this.effect = Sprite.pool[b2 ? 24 : 51].copyAt(this.posX + 8, this.posY + 16);
            }
        }
        this.healthPacked = (((this.healthPacked & 0xFFFF) < n * n2 / 100) ? (this.healthPacked & 0xFFFF0000) : (this.healthPacked & 0xFFFF0000 | ((this.healthPacked & 0xFFFF) - n * n2 / 100 & 0xFFFF)));
        if (!Game.isEnemyPhase()) {
            if ((this.healthPacked & 0xFFFF) <= 0) {
                this.applyHit(1, 100, false);
            }
        }
        else {
            if (this.dead = ((this.healthPacked & 0xFFFF) <= 0)) {
                boolean b3 = false;
                // Death clears every trait; only trait 19 is kept, and only for non-elite units.
                if (this.equipment != null && !this.elite) {
                    for (int i = this.equipment.length - 1; i != -1; --i) {
                        if ((this.equipment[i] >> 8 & 0xFF) == 19) {
                            b3 = true;
                        }
                    }
                }
                this.equipment = null;
                if (b3) {
                    this.equipment = Unit.addSkill(19, this.equipment);
                }
                this.recalculateStats();
            }
        }
        this.manaPacked = (((this.manaPacked & 0xFFFF) < n * (100 - n2) / 100) ? (this.manaPacked & 0xFFFF0000) : (this.manaPacked & 0xFFFF0000 | ((this.manaPacked & 0xFFFF) - n * (100 - n2) / 100 & 0xFFFF)));
    }

    protected static void reduceCardCount(final Card card, final int n) {
        // Type 8 cards have no count and leave the waiting list entirely.
        if (card.getType() == 8) {
            Unit4.waitingList.removeElement(card);
            return;
        }
        if (!Unit4.activeQueue.contains(card)) {
            // A card not in the queue is reset to zero instead of being reduced.
            card.count = 0;
        }
        else {
            card.count -= n;
            if (card.count <= 0) {
                card.count = 0;
                Unit4.activeQueue.removeElement(card);
            }
        }
    }
}
