/*
 * Holds one unit's stats, gear, talents, skills and statuses, together with the shared party,
 * inventory and gold state, and turns them into derived combat values, map movement and drawing.
 * recalcStats is the hub: it rebuilds armor, typed armor, resistances, maximums, speed, crit and
 * attack from level-scaled base stats, gear cards, statuses and talents, and tryLevelUpSlot,
 * gainExp, applyDamage and the status paths of applySkill, resolveAttack and applyTurnEffects call
 * it after changing those inputs. Combat methods store a hit's outcome in pendingDamage and start
 * shakeTimer, which draw and drawEffect read tick by tick to shake the sprite and float a label.
 * Movement runs through startMove or setRoute, which set a path, then repeated stepMove calls that
 * take one waypoint per tile and 4-pixel steps in between.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A party member or enemy in battle and on the map. It holds packed stats, statuses cards, status
 * traits and movement state. Many statics here are scratch values shared by all instances, so no
 * two of these methods may interleave on different units.
 */
public final class Hero {
    /**
     * Pixel position of the sprite's top-left corner; shifting right by 4 gives tile coordinates,
     * and the move methods work from the row one tile below posY.
     */
    protected int posX, posY;
    /**
     * Overlay animation spawned by applyDamage; draw advances it only on even ticks and drops it
     * once animate returns false.
     */
    private Animation effect = null;
    /**
     * Column, times 16 pixels, in image 6 for the hit pose drawn while hitTimer is positive.
     */
    protected byte sprite = 0;
    /**
     * Counts down once every four ticks in draw; while it is positive, the hit pose replaces the
     * normal sprite.
     */
    protected byte hitTimer = 0;
    /**
     * savedFrameSet and baseFrame are what setInBattle(false) passes back to setFrameBase; only
     * setFrameBase with save true updates them.
     */
    private byte savedFrameSet = 0;
    private short baseFrame = 0;
    protected byte[] name = null;
    /**
     * Passed back to the caster when a confused unit reflects a skill.
     */
    protected byte rosterIndex = 0;
    /**
     * Shared by all units: true while any damage label or shake is still counting down.
     */
    protected static boolean effectPending = false;
    /**
     * Read by tryLevelUpSlot, raiseDependents and recalcStats; recalcStats reads its length, so it
     * has to be set before the first recalc.
     */
    protected short[] talentSlots = null;
    /**
     * Each entry has a type in the high byte (0 for plain armor, other values index typedArmor)
     * and an amount in the low byte; recalcStats reads its length, so it cannot be null there.
     */
    protected short[] baseArmor = null;
    /**
     * Each entry holds a status index in the high byte and a resistance percent in the low byte,
     * summed into resistances by recalcStats.
     */
    protected short[] baseResistances = null;
    /**
     * One value per damage type, indexed like Item.typeNames; recalcStats allocates it fresh each
     * time, and applySkill and resolveAttack subtract the matching entry from a typed hit.
     */
    protected short[] typedArmor = null;
    /**
     * One percent per status type, clamped to 0-100 at the end of recalcStats; failsToResist
     * compares it with a 0-99 roll.
     */
    protected byte[] resistances = null;
    protected int speed = 3;
    protected int prevX;
    protected int prevY = 0;
    /**
     * Each entry holds a Status.types index in the high byte and remaining turns in the low byte;
     * applyTurnEffects counts the low byte down.
     */
    protected short[] statuses = null;
    /**
     * The four base stats are each packed for scaleStat, and each feeds one of attack, defense,
     * magic and resist power in recalcStats.
     */
    protected int baseStrength = 0;
    protected int baseAgility = 0;
    protected int baseIntellect = 0;
    protected int baseVitality = 0;
    /**
     * Attack, defense, magic and resist from the high byte down, each kept to 8 bits, as built
     * after the gear pass in recalcStats.
     */
    protected int packedStats = 0;
    /**
     * When false, recalcStats sets regen to 0, so the enemy-phase heal in applyTurnEffects
     * restores nothing.
     */
    protected boolean hasRegen = false;
    protected int regen = 0;
    // maximum in the high 16 bits, current value in the low 16 bits
    protected int health = 0;
    // maximum in the high 16 bits, current value in the low 16 bits
    protected int energy = 0;
    /**
     * Only its low byte is compared with level; gainExp stores that value in level once the cap is
     * reached.
     */
    protected short levelCap;
    /**
     * Three fields feed the exp curve: bits 17-23 are multiplied by the new level, bits 0-7 times
     * 64 are divided by it, and bits 8-16 are added as they are.
     */
    protected int growthData = 0;
    /**
     * nextThreshold and prevThreshold bound the current level in total experience; expGained is
     * the running total since recalcExpThreshold, not the amount within the level.
     */
    protected int nextThreshold = 0;
    private int prevThreshold = 0;
    protected int expGained = 0;
    protected byte level = 1;
    /**
     * Raised by gainExp for each unforced level and lowered by each unforced tryLevelUpSlot call.
     */
    protected byte unspentPoints = 0;
    protected boolean highlighted = false;
    protected boolean isElite = false;
    /**
     * Crit rate in the high byte and crit damage percent in the low byte; recalcStats combines
     * them with the talent bonuses into critPacked.
     */
    protected short baseCrit = 0;
    protected short critPacked = 0;
    protected short attackDamage = 0;
    protected short armor = 0;
    /**
     * High byte is the hit chance and low byte the block chance; resolveAttack compares the low
     * byte with a 0-99 roll.
     */
    protected short accuracyBlock = 0;
    protected short bonusStat = 0;
    /**
     * Flat amounts added to the health and energy maximums, ahead of gear, in recalcStats.
     */
    protected short healthBonus = 0;
    protected short energyBonus = 0;
    /**
     * Each entry holds the skill id in bits 8-15, the current level in bits 4-7 and the cap in
     * bits 0-3; null when no skill is learned, and re-sorted by sortSkills after every add.
     */
    protected short[] learnedSkills = null;
    /**
     * Ten slots of five cards each: column 0 is the main card and columns 1-4 hold secondary
     * cards, each stored as an Item.items index plus one, so 0 means empty. Slot 4 gets extra
     * handling in recalcStats.
     */
    protected final short[][] gearSlots = new short[10][5];
    /**
     * Shared by every unit; addItem keeps one entry per card, and consumeItem removes it when its
     * quantity reaches zero.
     */
    protected static Vector inventory = new Vector();
    /**
     * Type 8 cards go here instead of the inventory, each held at most once.
     */
    protected static Vector waitingList = new Vector();
    /**
     * Facing bits are 8 up, 4 left, 2 down and 1 right; the initial -1 has all bits set, so
     * setFrameBase picks the up frames until a direction is set.
     */
    protected byte directionMask = -1;
    private static byte lastAction = 0;
    /**
     * Each direction holds eight frame numbers filled by setFrameBase; advanceFrame cycles
     * frameIndex through them.
     */
    private final int[] upFrames = new int[8];
    private final int[] leftFrames = new int[8];
    private final int[] downFrames = new int[8];
    private final int[] rightFrames = new int[8];
    /**
     * Points at one of the four tables; it stays null until setFrameBase or setDirection picks
     * one, and drawSprite reads it.
     */
    private int[] frames = null;
    /**
     * Set by startMove and setRoute, and cleared by stepMove when the path runs out.
     */
    protected boolean moving = false;
    /**
     * Target tile of the last startMove in pixels, kept so that stepMove can search a new path
     * after a blocked step.
     */
    private static int targetX = 0;
    private static int targetY = 0;
    /**
     * Low nibble is the final facing (1 up, 2 left, 3 down, 4 right) that stepMove applies; while
     * a move runs, bit 0x80 keeps the walk frames from advancing and from switching on a facing
     * change.
     */
    private static int actionMode = 0;
    /**
     * These five bonuses grow with each unforced or forced talent raise of the matching kind;
     * recalcStats reads them but does not reset them.
     */
    protected byte regenBonus = 0;
    protected byte speedBonus = 0;
    protected byte critChanceBonus = 0;
    protected byte critDamageBonus = 0;
    protected byte blockBonus = 0;
    protected static int gold = 0;
    protected boolean isDead = false;
    /**
     * Packs the last hit for drawEffect: bits 0-9 the amount, 0x1000 a heal, 0x2000 skill damage,
     * 0x4000 a miss, 0x8000 a block, 0x10000 a critical, and bits 17-23 the skill icon.
     */
    private int pendingDamage = 0;
    /**
     * Set to 18 when a hit lands and lowered every other tick by drawEffect; values of 14 and
     * above also make draw shake the sprite.
     */
    private int shakeTimer = 0;
    /**
     * The active party. addActiveUnit and removeActiveUnit keep it between one and four entries,
     * all taken from unitRoster.
     */
    protected static Hero[] activeUnits = null;
    /**
     * All units, indexed by rosterIndex; activeUnits holds references into it.
     */
    protected static Hero[] unitRoster = null;
    /**
     * Static, so hiding one unit with setVisible hides every unit drawn through drawSprite.
     */
    static boolean visible = true;
    private int frameIndex = 0;
    /**
     * Index into MapObject.images, chosen by setFrameBase.
     */
    private byte frameSet = 0;
    /**
     * Scratch totals used only inside recalcStats; a call for another unit overwrites them.
     */
    private static int attackPower = 0;
    private static int defensePower = 0;
    private static int magicPower = 0;
    private static int resistPower = 0;
    /**
     * Scratch references and loop counters shared by recalcStats, drawStatusIcons and the damage
     * methods.
     */
    private static Item currentCard = null;
    private static Item secondaryCard = null;
    private static int slotIndex = 0;
    private static int subSlot = 0;
    private static int entryIndex = 0;
    private static Status currentStatus = null;
    /**
     * Last value given to setInBattle, so the entering and leaving effects run once per change.
     */
    private boolean inBattle = false;
    protected boolean leveledUp = false;
    /**
     * Screen row of this unit's active label, or -1; isOccupiedAt checks it so labels of different
     * units do not overlap.
     */
    private int lockedY = -1;
    /**
     * Upward shift of the label in steps of 16 pixels; reset to 0 when the label finishes.
     */
    private int yOffset = 0;
    /**
     * Last step in pixels set by a move method; continueMove repeats it until the next tile
     * boundary.
     */
    private int stepX = 0;
    private int stepY = 0;
    /**
     * Remaining PathNode waypoints; each stepMove on a tile boundary takes one.
     */
    private Enumeration path = null;
    private static PathNode currentWaypoint = null;
    /**
     * Set when a skill changed statuses but dealt no damage, so drawEffect shows only the skill
     * icon instead of the zero label.
     */
    private boolean noDamage = false;
    private static boolean changed = false;
    /**
     * Counts statuses with flag 0x8; while it is nonzero, resolveAttack adds no untyped damage and
     * no base attack.
     */
    private byte blockCount = 0;
    /**
     * Counts statuses with flag 0x4; while it is nonzero, the block roll in resolveAttack is
     * skipped.
     */
    private byte bindCount = 0;
    /**
     * Counts statuses with flag 0x2; while it is nonzero, skills aimed at this unit without quiet
     * or redirected go back to the caster.
     */
    private byte confusedCount = 0;
    /**
     * Bitwise OR of the ailments of every current status.
     */
    protected byte ailmentMask = 0;
    /**
     * Bit k-1 is set for each status of kind k; skipsTurn tests bits 0-2 and movesAtRandom tests
     * bits 4-5.
     */
    private byte actionFlags = 0;

    /**
     * Both frame-set fields start at 1 and frames stays null, so setFrameBase or setDirection has
     * to run before the sprite is drawn.
     */
    public Hero(final byte unused, final byte rosterIndex) {
        this.rosterIndex = rosterIndex;
        frameSet = 1;
        savedFrameSet = 1;
    }

    protected final void setVisible(final boolean shown) {
        visible = shown;
    }

    /**
     * Raises the current level nibble by one, but only while it stays below cap minus one. For
     * example, with cap 3 a current level of 1 becomes 2, and a further raise is refused. An entry
     * added by addSkill already starts at cap minus one.
     */
    protected final void raiseSkillLevel(final int index) {
        if ((this.learnedSkills[index] >> 4 & 0xF) >= (this.learnedSkills[index] & 0xF) - 1) {
            return;
        }
        // The 0xFF0F mask keeps the id and cap while the new level is shifted back into bits 4-7.
        this.learnedSkills[index] = (short)((this.learnedSkills[index] & 0xFF0F) | (this.learnedSkills[index] >> 4 & 0xF) + 1 << 4);
    }

    /**
     * Lowers the current level nibble by one, stopping at 0; the id and cap are kept.
     */
    protected final void lowerSkillLevel(final int index) {
        if ((this.learnedSkills[index] >> 4 & 0xF) <= 0) {
            return;
        }
        this.learnedSkills[index] = (short)((this.learnedSkills[index] & 0xFF0F) | (this.learnedSkills[index] >> 4 & 0xF) - 1 << 4);
    }

    /**
     * Raises one talent level, grants its skill, adds its bonus kind and recomputes stats; returns
     * false with no change when refused. It does not test unspentPoints, and an unforced raise
     * decrements it whatever its value.
     */
    protected final boolean tryLevelUpSlot(final int slot, final boolean forced) {
        // Talent entries hold the table index in bits 4-15 and the level in bits 0-3.
        final Talent talent = Talent.talents[this.talentSlots[slot] >> 4 & 0xFFF];
        // Refused when the talent is at its max level (low nibble of maxLevel). Unless forced,
        // also refused when level*10 exceeds rank; for example, raising from level 2 needs rank 20
        // or more.
        if ((0xF & talent.maxLevel) <= (this.talentSlots[slot] & 0xF) || ((this.talentSlots[slot] & 0xF) * 10 > this.level && !forced)) {
            return false;
        }
        this.talentSlots[slot] = (short)((this.talentSlots[slot] & 0xFFF0) | (this.talentSlots[slot] & 0xF) + 1);
        // Only an unforced raise spends one of the points counted by unspentPoints.
        if (!forced) {
            --this.unspentPoints;
        }
        if (talent.grantedSkill > 0 && !forced) {
            // Only unforced raises grant the group ability. Forced raises come from
            // raiseDependents, which is itself called from addSkill.
            this.addSkill(talent.grantedSkill - 1, this.talentSlots[slot] & 0xF);
        }
        // Bonus kinds 1-5 add perLevel to the regen, speed, crit chance, crit damage and block
        // bonuses; each raise adds it once more.
        if (talent.bonusKind > 0) {
            switch (talent.bonusKind) {
                case 1: {
                    this.regenBonus += talent.perLevel;
                    break;
                }
                case 2: {
                    this.speedBonus += talent.perLevel;
                    break;
                }
                case 3: {
                    this.critChanceBonus += talent.perLevel;
                    break;
                }
                case 4: {
                    this.critDamageBonus += talent.perLevel;
                    break;
                }
                case 5: {
                    this.blockBonus += talent.perLevel;
                    break;
                }
            }
        }
        // Recomputes at once so the bonus and any statSlot or resistSlot contribution take effect.
        this.recalcStats();
        return true;
    }

    /**
     * Forces every owned talent that grants skillId up to at least minLevel, using forced raises
     * that skip the rank gate and the debt.
     */
    private void raiseDependents(final int skillId, final int minLevel) {
        Talent talent = null;
        int i = this.talentSlots.length - 1;
        while (i != -1) {
            // Forced raises skip addSkill, so this loop does not lead back into addSkill.
            if ((talent = Talent.talents[this.talentSlots[i] >> 4 & 0xFFF]).grantedSkill - 1 == skillId) {
                while ((this.talentSlots[i] & 0xF) < minLevel) {
                    this.tryLevelUpSlot(i, true);
                }
            }
            --i;
        }
    }

    /**
     * True while any status of kind 5 or 6 is active, by the bit layout built in recalcStats.
     */
    protected final boolean movesAtRandom() {
        return (this.actionFlags & 0x30) != 0x0;
    }

    /**
     * Learns skillId with the given cap, or raises the cap of a known skill, re-sorts the list,
     * then forces every talent that grants the skill up to the skill's cap.
     */
    protected final void addSkill(final int skillId, final int cap) {
        if (this.learnedSkills == null) {
            this.learnedSkills = new short[1];
            // A new entry starts with its current level one below the cap; for example, cap = 3
            // gives current level 2 and cap 3.
            this.learnedSkills[0] = (short)((skillId & 0xFF) << 8 | (cap - 1 << 4 & 0xF0) | (cap & 0xF));
            sortSkills(this.learnedSkills);
            this.raiseDependents(skillId, cap);
            return;
        }
        int i = this.learnedSkills.length - 1;
        while (i != -1) {
            if ((this.learnedSkills[i] >> 8 & 0xFF) == skillId) {
                // A lower stored cap is replaced and its current level reset to the new cap minus
                // one; an equal or higher cap leaves the entry as it is.
                if ((this.learnedSkills[i] & 0xF) < cap) {
                    this.learnedSkills[i] = (short)((skillId & 0xFF) << 8 | (cap - 1 << 4 & 0xF0) | (cap & 0xF));
                }
                sortSkills(this.learnedSkills);
                this.raiseDependents(skillId, this.learnedSkills[i] & 0xF);
                return;
            }
            --i;
        }
        // For an unknown id the array grows by one and the old entries are copied over.
        final short[] abilities = new short[this.learnedSkills.length + 1];
        System.arraycopy(this.learnedSkills, 0, abilities, 0, this.learnedSkills.length);
        // An appended entry is packed like a new one.
        abilities[abilities.length - 1] = (short)((skillId & 0xFF) << 8 | (cap - 1 << 4 & 0xF0) | (cap & 0xF));
        this.learnedSkills = abilities;
        sortSkills(this.learnedSkills);
        this.raiseDependents(skillId, cap);
    }

    // groups the entries by category; entries are swapped in place with xor
    protected static void sortSkills(final short[] array) {
        // Groups skills by damage type in type order: every skill with type 0 first, then type 1,
        // and so on. A skill with several types lands in the group of its lowest one, and skills
        // with none stay after all groups.
        int next = 0;
        int j;
        for (int i = 0; i < Item.typeNames.length; ++i) {
            j = next;
            while (j < array.length) {
                if (Skill.entries[array[j] >> 8 & 0xFF].hasDamageType(i)) {
                    // The guard is needed because an xor swap of a slot with itself would zero it.
                    if (next != j) {
                        array[next] ^= array[j];
                        array[j] ^= array[next];
                        array[next] ^= array[j];
                    }
                    ++next;
                }
                ++j;
            }
        }
    }

    /**
     * Scans from the end, so dropping entry i does not shift the entries still to be checked; an
     * id stored twice is removed each time, and removing the only entry sets learnedSkills to
     * null.
     */
    protected final void removeSkill(final int skillId) {
        if (this.learnedSkills == null) {
            return;
        }
        int i = this.learnedSkills.length - 1;
        while (i != -1) {
            if ((this.learnedSkills[i] >> 8 & 0xFF) == skillId) {
                if (this.learnedSkills.length == 1) {
                    this.learnedSkills = null;
                }
                else {
                    final short[] abilities = new short[this.learnedSkills.length - 1];
                    // Copies the entries before i, then those after i shifted down by one.
                    if (i > 0) {
                        System.arraycopy(this.learnedSkills, 0, abilities, 0, i);
                    }
                    if (i < abilities.length) {
                        System.arraycopy(this.learnedSkills, i + 1, abilities, i, abilities.length - i);
                    }
                    this.learnedSkills = abilities;
                }
            }
            --i;
        }
    }

    /**
     * Appends a roster unit to the party unless it already has four members or already holds that
     * unit; activeUnits has to be non-null.
     */
    protected static void addActiveUnit(final int rosterIndex) {
        if (Hero.activeUnits.length > 3) {
            return;
        }
        int i = Hero.activeUnits.length - 1;
        while (i != -1) {
            if (Hero.activeUnits[i] == Hero.unitRoster[rosterIndex]) {
                return;
            }
            --i;
        }
        final Hero[] party = new Hero[Hero.activeUnits.length + 1];
        System.arraycopy(Hero.activeUnits, 0, party, 0, Hero.activeUnits.length);
        party[party.length - 1] = Hero.unitRoster[rosterIndex];
        Hero.activeUnits = party;
    }

    /**
     * Removes a roster unit from the party unless it is the only member; a unit not in the party
     * leaves it unchanged.
     */
    protected static void removeActiveUnit(final int rosterIndex) {
        if (Hero.activeUnits.length < 2) {
            return;
        }
        int i = Hero.activeUnits.length - 1;
        while (i != -1) {
            if (Hero.activeUnits[i] == Hero.unitRoster[rosterIndex]) {
                final Hero[] party = new Hero[Hero.activeUnits.length - 1];
                if (i > 0) {
                    System.arraycopy(Hero.activeUnits, 0, party, 0, i);
                }
                if (i < party.length) {
                    System.arraycopy(Hero.activeUnits, i + 1, party, i, party.length - i);
                }
                Hero.activeUnits = party;
                return;
            }
            --i;
        }
    }

    /**
     * Restarts the exp curve from zero without touching level; the first threshold equals the
     * gainExp step formula taken at level 1.
     */
    protected final void recalcExpThreshold() {
        this.prevThreshold = 0;
        this.expGained = 0;
        // The first threshold uses the three fields of growthData: bits 17-23, bits 0-7 times 64,
        // and bits 8-16. For example, a seed of 0x000102 gives 0 + 128 + 1 = 129.
        this.nextThreshold = ((this.growthData & 0xFE0000) >> 17) + ((this.growthData & 0xFF) << 6) + ((this.growthData & 0x1FF00) >> 8);
    }

    // scales a packed stat (curve in bits 16-23, max in bits 8-15, base in bits 0-7) by rank
    private int scaleStat(final int packed) {
        // Interpolates from base toward max by level, with curve 100 giving a straight line and
        // lower curves bending it. For example, base 10, max 109 and curve 100 give 10 + level, so
        // level 50 yields 60; with curve 0, level 50 yields 10 + 50*99*50/99/100 = 35. The integer
        // divisions run left to right.
        return this.level * ((packed >> 8 & 0xFF) - (packed & 0xFF)) * (this.level * (100 - (packed >> 16 & 0xFF)) / 99 + (packed >> 16 & 0xFF)) / 99 / 100 + (packed & 0xFF);
    }

    /**
     * Rebuilds every derived value from scratch in a fixed order: status percentages and flags,
     * level-scaled stats plus gear, health and energy maximums, speed, regen, accuracy and block,
     * attack damage, armor, gear typed armor and resistances, crit, talents, then the unit's own
     * armor and resistances. These values are refreshed only here, so changes to level, gear,
     * statuses or talents show only after a call.
     */
    protected final void recalcStats() {
        this.typedArmor = null;
        this.resistances = null;
        // Fresh arrays each call, so typed armor and resistances do not carry over from an earlier
        // recalc.
        this.typedArmor = new short[Item.typeNames.length];
        this.resistances = new byte[Status.types.length];
        int healthAdd = this.healthBonus;
        int energyAdd = this.energyBonus;
        int speedAdd = 0;
        int regenAdd = 0;
        int attackAdd = 0;
        int armorAdd = 0;
        // Percent multipliers start at 100 and each status scales them in turn; statuses at 50 and
        // 80 give 100*50/100 = 50, then 50*80/100 = 40.
        int attackScale = 100;
        int defenseScale = 100;
        int magicScale = 100;
        int resistScale = 100;
        int speedScale = 100;
        int accuracy = 0;
        // Counters and masks are rebuilt from the current statuses only.
        this.blockCount = 0;
        this.bindCount = 0;
        this.confusedCount = 0;
        this.ailmentMask = 0;
        this.actionFlags = 0;
        if (this.statuses != null && this.statuses.length > 0) {
            for (int i = this.statuses.length - 1; i != -1; --i) {
                Hero.currentStatus = Status.types[this.statuses[i] >> 8 & 0xFF];
                attackScale = attackScale * (Hero.currentStatus.attackPercent & 0xFF) / 100;
                defenseScale = defenseScale * (Hero.currentStatus.defensePercent & 0xFF) / 100;
                magicScale = magicScale * (Hero.currentStatus.magicPercent & 0xFF) / 100;
                resistScale = resistScale * (Hero.currentStatus.resistPercent & 0xFF) / 100;
                speedScale = speedScale * (Hero.currentStatus.speedPercent & 0xFF) / 100;
                accuracy += Hero.currentStatus.accuracyBonus;
                // A status counts toward at most one of block, bind and confuse, checked in that
                // order.
                if ((Hero.currentStatus.specialFlags & 0x8) != 0x0) {
                    ++this.blockCount;
                }
                else if ((Hero.currentStatus.specialFlags & 0x4) != 0x0) {
                    ++this.bindCount;
                }
                else if ((Hero.currentStatus.specialFlags & 0x2) != 0x0) {
                    ++this.confusedCount;
                }
                if (Hero.currentStatus.kind > 0) {
                    this.actionFlags |= 1 << Hero.currentStatus.kind - 1;
                }
                this.ailmentMask |= Hero.currentStatus.ailments;
                if (Hero.currentStatus.armorBonuses != null) {
                    int j = Hero.currentStatus.armorBonuses.length - 1;
                    while (j != -1) {
                        if ((Hero.currentStatus.armorBonuses[j] >> 8 & 0xFF) == 0x0) {
                            this.armor += (short)(Hero.currentStatus.armorBonuses[j] & 0xFF);
                        }
                        else {
                            this.typedArmor[Hero.currentStatus.armorBonuses[j] >> 8 & 0xFF] += (short)(Hero.currentStatus.armorBonuses[j] & 0xFF);
                        }
                        --j;
                    }
                }
            }
        }
        Hero.currentStatus = null;
        // Level-scaled base stats, cut to one byte each before gear is added.
        Hero.attackPower = (this.scaleStat(this.baseStrength) & 0xFF);
        Hero.defensePower = (this.scaleStat(this.baseAgility) & 0xFF);
        Hero.magicPower = (this.scaleStat(this.baseIntellect) & 0xFF);
        Hero.resistPower = (this.scaleStat(this.baseVitality) & 0xFF);
        Hero.currentCard = null;
        Hero.secondaryCard = null;
        // Gear pass: each occupied main card adds its stats, and its secondary cards are read only
        // when that slot's main card is present.
        Hero.slotIndex = this.gearSlots.length - 1;
        while (Hero.slotIndex != -1) {
            if (this.gearSlots[Hero.slotIndex][0] > 0) {
                Hero.currentCard = Item.items[this.gearSlots[Hero.slotIndex][0] - 1];
                Hero.attackPower += Hero.currentCard.getStat(0);
                Hero.defensePower += Hero.currentCard.getStat(1);
                Hero.magicPower += Hero.currentCard.getStat(2);
                Hero.resistPower += Hero.currentCard.getStat(3);
                healthAdd += Hero.currentCard.getStat(4);
                energyAdd += Hero.currentCard.getStat(5);
                speedAdd += Hero.currentCard.getStat(6);
                regenAdd += Hero.currentCard.getStat(7);
                if (Hero.slotIndex != 4) {
                    attackAdd = Hero.currentCard.getStat(8);
                }
                else {
                    armorAdd = Hero.currentCard.getStat(8);
                }
                Hero.subSlot = 0;
                while (Hero.subSlot < 4) {
                    if (this.gearSlots[Hero.slotIndex][1 + Hero.subSlot] > 0) {
                        Hero.secondaryCard = Item.items[this.gearSlots[Hero.slotIndex][1 + Hero.subSlot] - 1];
                        Hero.attackPower += Hero.secondaryCard.getStat(0);
                        Hero.defensePower += Hero.secondaryCard.getStat(1);
                        Hero.magicPower += Hero.secondaryCard.getStat(2);
                        Hero.resistPower += Hero.secondaryCard.getStat(3);
                        healthAdd += Hero.secondaryCard.getStat(4);
                        energyAdd += Hero.secondaryCard.getStat(5);
                        speedAdd += Hero.secondaryCard.getStat(6);
                        regenAdd += Hero.secondaryCard.getStat(7);
                        if (Hero.slotIndex == 4) {
                            attackAdd = (Hero.secondaryCard.iconIndex & 0xFF);
                        }
                        else {
                            armorAdd = (Hero.secondaryCard.iconIndex & 0xFF);
                        }
                    }
                    ++Hero.subSlot;
                }
            }
            --Hero.slotIndex;
        }
        // Status percentages are applied after gear, so they scale gear stats as well.
        Hero.attackPower = Hero.attackPower * attackScale / 100;
        Hero.defensePower = Hero.defensePower * defenseScale / 100;
        Hero.magicPower = Hero.magicPower * magicScale / 100;
        Hero.resistPower = Hero.resistPower * resistScale / 100;
        // Each stat is masked to 8 bits here and wherever it is read below.
        this.packedStats = ((Hero.attackPower & 0xFF) << 24 | (Hero.defensePower & 0xFF) << 16 | (Hero.magicPower & 0xFF) << 8 | (Hero.resistPower & 0xFF));
        // A unit at full health stays full: its current value is raised to 65535 so the clamp
        // below sets it to the new maximum; otherwise the current value is kept and only cut down
        // to the maximum. For example, 100/100 with a new maximum of 120 becomes 120/120, while
        // 80/100 becomes 80/120.
        if ((this.health >> 16 & 0xFFFF) == (this.health & 0xFFFF)) {
            this.health = 65535;
        }
        this.health &= 0xFFFF;
        // Maximum health is (magic*70 + attack*30)*12/100 plus the flat additions; magic 20 and
        // attack 10 give 1700*12/100 = 204.
        this.health |= (((Hero.magicPower & 0xFF) * 70 + (Hero.attackPower & 0xFF) * 30) * 12 / 100 + healthAdd << 16);
        if ((this.health >> 16 & 0xFFFF) < (this.health & 0xFFFF)) {
            this.health = ((this.health & 0xFFFF0000) | this.health >> 16);
        }
        // Energy follows the same keep-full rule as health.
        if ((this.energy >> 16 & 0xFFFF) == (this.energy & 0xFFFF)) {
            this.energy |= 65535;
        }
        this.energy &= 0xFFFF;
        // Maximum energy uses defense and magic the same way; defense 20 and magic 10 give 204.
        this.energy |= (((Hero.defensePower & 0xFF) * 70 + (Hero.magicPower & 0xFF) * 30) * 12 / 100 + energyAdd << 16);
        if ((this.energy >> 16 & 0xFFFF) < (this.energy & 0xFFFF)) {
            this.energy = ((this.energy & 0xFFFF0000) | this.energy >> 16);
        }
        // Base speed grows by one per 5 resist, so resist 15 gives 5 before bonuses, then statuses
        // scale the total.
        this.speed = 2 + (Hero.resistPower & 0xFF) / 5;
        this.speed += this.speedBonus;
        this.speed += speedAdd;
        this.speed = this.speed * speedScale / 100;
        if (this.hasRegen) {
            this.regen = 1 + this.regenBonus + regenAdd;
        }
        else {
            this.regen = 0;
        }
        // High byte of accuracyBlock: 90 plus the trait speed sum, capped at 100. Low byte: 5 plus
        // the crit buff.
        accuracy += 90;
        this.accuracyBlock = (short)(((accuracy <= 100) ? accuracy : 100) << 8);
        this.accuracyBlock |= 5 + this.blockBonus;
        // Attack damage is attack*5 - 9, floored at 0 before gear is added; attack 1 gives 0 and
        // attack 4 gives 11.
        this.attackDamage = (short)((Hero.attackPower & 0xFF) * 5 - 9);
        this.attackDamage = ((this.attackDamage < 0) ? 0 : this.attackDamage);
        this.attackDamage += (short)attackAdd;
        // Only slot 4 adds card entries to attackDamage, and only entries whose type byte is 0.
        if (this.gearSlots[4][0] > 0) {
            Hero.currentCard = Item.items[this.gearSlots[4][0] - 1];
            // The slot 4 card adds its unusedA to the high byte only.
            this.accuracyBlock = (short)((this.accuracyBlock >> 8) + Hero.currentCard.unusedA << 8 | this.accuracyBlock & 0xFF);
            if (Hero.currentCard.entries != null) {
                Hero.entryIndex = Hero.currentCard.entries.length - 1;
                while (Hero.entryIndex != -1) {
                    if ((Hero.currentCard.entries[Hero.entryIndex] >> 16 & 0xFF) == 0x0) {
                        this.attackDamage += (short)(Hero.currentCard.entries[Hero.entryIndex] & 0xFFFF);
                    }
                    --Hero.entryIndex;
                }
            }
            Hero.subSlot = 0;
            while (Hero.subSlot < 4) {
                if (this.gearSlots[4][1 + Hero.subSlot] > 0) {
                    Hero.secondaryCard = Item.items[this.gearSlots[4][1 + Hero.subSlot] - 1];
                    if (Hero.secondaryCard.entries != null) {
                        int j = Hero.secondaryCard.entries.length - 1;
                        while (j != -1) {
                            if ((Hero.secondaryCard.entries[j] >> 16 & 0xFF) == 0x0) {
                                this.attackDamage += (short)(Hero.secondaryCard.entries[j] & 0xFFFF);
                            }
                            --j;
                        }
                    }
                }
                ++Hero.subSlot;
            }
        }
        // Armor is resist*3 + attack - 18, floored at 0; resist 5 and attack 3 give 0, resist 10
        // and attack 4 give 16.
        this.armor = (short)((Hero.resistPower & 0xFF) * 3 + (Hero.attackPower & 0xFF) - 18);
        this.armor = ((this.armor < 0) ? 0 : this.armor);
        this.armor += (short)armorAdd;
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
                            this.typedArmor[Hero.currentCard.entries[Hero.entryIndex] >> 16 & 0xFF] += (short)(Hero.currentCard.entries[Hero.entryIndex] & 0xFFFF);
                        }
                        --Hero.entryIndex;
                    }
                }
                if (Hero.currentCard.effectRefs != null) {
                    for (int j = Hero.currentCard.effectRefs.length - 1; j != -1; --j) {
                        this.resistances[Hero.currentCard.effectRefs[j] >> 8 & 0xFF] += (byte)(Hero.currentCard.effectRefs[j] & 0xFF);
                    }
                }
                Hero.subSlot = 0;
                while (Hero.subSlot < 4) {
                    if (this.gearSlots[Hero.slotIndex][1 + Hero.subSlot] > 0) {
                        Hero.secondaryCard = Item.items[this.gearSlots[Hero.slotIndex][1 + Hero.subSlot] - 1];
                        if (Hero.secondaryCard.extraEntries != null) {
                            for (int j = Hero.secondaryCard.extraEntries.length - 1; j != -1; --j) {
                                if ((Hero.secondaryCard.extraEntries[j] >> 16 & 0xFF) == 0x0) {
                                    this.armor += (short)(Hero.secondaryCard.extraEntries[j] & 0xFFFF);
                                }
                                else {
                                    this.typedArmor[Hero.secondaryCard.extraEntries[j] >> 16 & 0xFF] += (short)(Hero.secondaryCard.extraEntries[j] & 0xFFFF);
                                }
                            }
                        }
                        if (Hero.secondaryCard.effectRefs != null) {
                            for (int j = Hero.secondaryCard.effectRefs.length - 1; j != -1; --j) {
                                this.resistances[Hero.secondaryCard.effectRefs[j] >> 8 & 0xFF] += (byte)(Hero.secondaryCard.effectRefs[j] & 0xFF);
                            }
                        }
                    }
                    ++Hero.subSlot;
                }
            }
            --Hero.slotIndex;
        }
        // The crit rate gets no cap here; only the crit damage percent is held at 250.
        final int critRate = (this.baseCrit >> 8 & 0xFF) + this.critChanceBonus;
        int critBonus;
        if ((critBonus = (this.baseCrit & 0xFF) + this.critDamageBonus) > 250) {
            critBonus = 250;
        }
        this.critPacked = (short)(critRate << 8);
        this.critPacked |= critBonus & 0xFF;
        // Each talent adds its level times perLevel to armor, to a typed armor entry or to a
        // resistance.
        Hero.slotIndex = this.talentSlots.length - 1;
        while (Hero.slotIndex != -1) {
            final Talent talent;
            if ((talent = Talent.talents[this.talentSlots[Hero.slotIndex] >> 4 & 0xFFF]).statSlot > 0) {
                // A talent statSlot of 1 feeds armor; higher values feed typedArmor at index
                // slot - 1.
                if (talent.statSlot - 1 == 0) {
                    this.armor += (short)((this.talentSlots[Hero.slotIndex] & 0xF) * talent.perLevel);
                }
                else {
                    this.typedArmor[talent.statSlot - 1] += (short)((this.talentSlots[Hero.slotIndex] & 0xF) * talent.perLevel);
                }
            }
            else if (talent.resistSlot > 0) {
                this.resistances[talent.resistSlot - 1] += (byte)((this.talentSlots[Hero.slotIndex] & 0xF) * talent.perLevel);
            }
            --Hero.slotIndex;
        }
        // The unit's own armor and resistance entries are added last.
        Hero.slotIndex = this.baseArmor.length - 1;
        while (Hero.slotIndex != -1) {
            if ((this.baseArmor[Hero.slotIndex] >> 8 & 0xFF) == 0x0) {
                this.armor += (short)(this.baseArmor[Hero.slotIndex] & 0xFF);
            }
            else {
                this.typedArmor[this.baseArmor[Hero.slotIndex] >> 8 & 0xFF] += (short)(this.baseArmor[Hero.slotIndex] & 0xFF);
            }
            --Hero.slotIndex;
        }
        Hero.slotIndex = this.baseResistances.length - 1;
        while (Hero.slotIndex != -1) {
            this.resistances[this.baseResistances[Hero.slotIndex] >> 8 & 0xFF] += (byte)(this.baseResistances[Hero.slotIndex] & 0xFF);
            --Hero.slotIndex;
        }
        // Clamped after every source is summed, so negative entries can offset positive ones
        // before the bounds apply.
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

    /**
     * Entering battle switches to base frame 3 of frame set 2 without saving, spawns sprite 50 at
     * the unit and strips status 19 from every active unit; leaving restores the saved frames. A
     * repeated call with the same value only stores it.
     */
    protected final void setInBattle(final boolean inBattle) {
        if (inBattle && !this.inBattle) {
            this.setFrameBase((short)3, (byte)2, false);
            Battlefield.effects.addElement(Animation.sprites[50].spawnCopy(this.posX + 8, this.posY + 24));
            int i = Hero.activeUnits.length - 1;
            while (i != -1) {
                if (Hero.activeUnits[i].statuses != null) {
                    Hero.activeUnits[i].statuses = Status.removeEntry(19, Hero.activeUnits[i].statuses);
                }
                --i;
            }
        }
        else if (!inBattle && this.inBattle) {
            // Leaving battle restores the frames saved by the last setFrameBase call with save true.
            this.setFrameBase(this.baseFrame, this.savedFrameSet, false);
        }
        this.inBattle = inBattle;
    }

    /**
     * Refills all four direction tables from baseFrame and picks the one for the current facing;
     * frameIndex is kept, and every table has eight entries, so it stays in range.
     */
    protected final void setFrameBase(final short baseFrame, final byte frameSet, final boolean save) {
        this.frameSet = frameSet;
        // Only calls with save true change what setInBattle restores to.
        if (save) {
            this.savedFrameSet = frameSet;
            this.baseFrame = baseFrame;
        }
        // The sheet has 18 frames per row. Up, right, down and left start at offsets 0, 18, 36 and
        // 54 from the base, and each walk cycle alternates around the middle frame.
        this.upFrames[0] = baseFrame + 1;
        this.upFrames[1] = baseFrame + 2;
        this.upFrames[2] = baseFrame + 2;
        this.upFrames[3] = baseFrame + 1;
        this.upFrames[4] = baseFrame + 1;
        this.upFrames[5] = baseFrame;
        this.upFrames[6] = baseFrame;
        this.upFrames[7] = baseFrame + 1;
        this.leftFrames[0] = baseFrame + 55;
        this.leftFrames[1] = baseFrame + 54;
        this.leftFrames[2] = baseFrame + 54;
        this.leftFrames[3] = baseFrame + 55;
        this.leftFrames[4] = baseFrame + 55;
        this.leftFrames[5] = baseFrame + 56;
        this.leftFrames[6] = baseFrame + 56;
        this.leftFrames[7] = baseFrame + 55;
        this.downFrames[0] = baseFrame + 37;
        this.downFrames[1] = baseFrame + 36;
        this.downFrames[2] = baseFrame + 36;
        this.downFrames[3] = baseFrame + 37;
        this.downFrames[4] = baseFrame + 37;
        this.downFrames[5] = baseFrame + 38;
        this.downFrames[6] = baseFrame + 38;
        this.downFrames[7] = baseFrame + 37;
        this.rightFrames[0] = baseFrame + 19;
        this.rightFrames[1] = baseFrame + 18;
        this.rightFrames[2] = baseFrame + 18;
        this.rightFrames[3] = baseFrame + 19;
        this.rightFrames[4] = baseFrame + 19;
        this.rightFrames[5] = baseFrame + 20;
        this.rightFrames[6] = baseFrame + 20;
        this.rightFrames[7] = baseFrame + 19;
        // Facing bits: 8 up, 4 left, 2 down, 1 right. When several bits are set, the highest one
        // wins.
        if ((this.directionMask & 0x8) != 0x0) {
            this.frames = this.upFrames;
            return;
        }
        if ((this.directionMask & 0x4) != 0x0) {
            this.frames = this.leftFrames;
            return;
        }
        if ((this.directionMask & 0x2) != 0x0) {
            this.frames = this.downFrames;
            return;
        }
        // With none of the four bits set, frames keeps its previous table.
        if ((this.directionMask & 0x1) != 0x0) {
            this.frames = this.rightFrames;
        }
    }

    /**
     * Uses the same facing choice as setFrameBase, but only when the facing changes and the walk
     * frames are not frozen by actionMode bit 0x80 during a move; directionMask is updated even
     * when they are frozen.
     */
    protected final void setDirection(final byte direction) {
        if (direction != this.directionMask) {
            this.directionMask = direction;
            if (!this.moving || (Hero.actionMode & 0x80) == 0x0) {
                if ((this.directionMask & 0x8) != 0x0) {
                    this.frames = this.upFrames;
                    return;
                }
                if ((this.directionMask & 0x4) != 0x0) {
                    this.frames = this.leftFrames;
                    return;
                }
                if ((this.directionMask & 0x2) != 0x0) {
                    this.frames = this.downFrames;
                    return;
                }
                if ((this.directionMask & 0x1) != 0x0) {
                    this.frames = this.rightFrames;
                }
            }
        }
    }

    /**
     * Adds experience and, when the total reaches the threshold, raises level once per threshold
     * passed, then recomputes stats once. At the cap the total is held one below the threshold, so
     * later gains land back in the cap branch.
     */
    protected final void gainExp(final int amount, final boolean forced) {
        this.expGained += amount;
        if (this.expGained >= this.nextThreshold) {
            // Already at the cap: no levels, no points, and no recalc.
            if ((this.levelCap & 0xFF) <= this.level) {
                this.level = (byte)this.levelCap;
                this.expGained = this.nextThreshold - 1;
                return;
            }
            do {
                if (!forced) {
                    // Points are banked only for ranks that are not forced.
                    ++this.unspentPoints;
                }
                ++this.level;
                this.prevThreshold = this.nextThreshold;
                // Each step adds a*level + b*64/level + c, with a from bits 17-23, b from bits 0-7
                // and c from bits 8-16 of growthData. With a=1, b=2 and c=1 the first threshold is
                // 130, and reaching level 2 sets the next at 130 + 2 + 64 + 1 = 197.
                this.nextThreshold = this.prevThreshold + ((this.growthData & 0xFE0000) >> 17) * this.level + ((this.growthData & 0xFF) << 6) / this.level + ((this.growthData & 0x1FF00) >> 8);
                if ((this.levelCap & 0xFF) <= this.level) {
                    this.level = (byte)this.levelCap;
                    this.expGained = this.nextThreshold - 1;
                }
            } while (this.expGained >= this.nextThreshold);
            this.recalcStats();
            // Forced gains clear leveledUp and unforced ones set it; a gain that passes no
            // threshold leaves it as it was.
            this.leveledUp = !forced;
        }
    }

    protected final int getExpProgress() {
        // Percent of the way from the previous to the next threshold; prev 130, next 197 and total
        // 163 give 33*100/67 = 49.
        return (this.expGained - this.prevThreshold) * 100 / (this.nextThreshold - this.prevThreshold);
    }

    protected final void rotateDirection() {
        // Turns only on exact tile boundaries; the facing cycles right, down, left, up and back to
        // right.
        if ((this.posX & 0xF) == 0x0 && (this.posY & 0xF) == 0x0) {
            this.setDirection(((this.directionMask << 1 & 0xF) != 0x0) ? (byte)(this.directionMask << 1) : 1);
        }
    }

    private void advanceFrame() {
        // Wraps at the table length, so frameIndex runs from 0 to 7.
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
            // Map updates are skipped while Battlefield.battleState has bit 0x4000 set.
            if ((Battlefield.battleState & 0x4000) == 0x0) {
                Battlefield.updateMap();
            }
            return true;
        }
        // A refused step has still turned the unit, so a redraw is requested to show the new
        // facing.
        Battlefield.needsRedraw = true;
        return false;
    }

    protected final boolean moveDown() {
        // Value 2 selects the down frames in setFrameBase.
        this.setDirection((byte) 2);
        // Checks the tile below the feet tile; if it is free the sprite moves 4 pixels down.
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
        // Checks the tile to the right of the feet tile.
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
        // Value 4 selects the left frames in setFrameBase.
        this.setDirection((byte) 4);
        // Checks the tile to the left of the feet tile.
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

    protected final void drawStatusIcons(final Graphics graphics) {
        // Draws one icon per status at x 110, 18 pixels apart downward in list order, borrowing
        // the shared slotIndex.
        if (this.statuses != null) {
            Hero.slotIndex = this.statuses.length - 1;
            while (Hero.slotIndex != -1) {
                Status.types[this.statuses[Hero.slotIndex] >> 8 & 0xFF].drawAnimated(graphics, 110, 2 + Hero.slotIndex * 18);
                --Hero.slotIndex;
            }
        }
    }

    protected final void drawSprite(final Graphics graphics) {
        // visible is shared, so this hides every unit at once.
        if (!Hero.visible) {
            return;
        }
        // Frame numbers map to an 18-column sheet of 16x32 cells; frame 40 is column 4, row 2, at
        // pixel 64, 64. Anchor 20 is Graphics.TOP | Graphics.LEFT.
        Battlefield.drawRegion(graphics, MapObject.images[this.frameSet], (this.frames[this.frameIndex] % 18) * 16, (this.frames[this.frameIndex] / 18) * 32, 16, 32, 0, this.posX, this.posY, 20);
    }

    public final void drawAt(final Graphics graphics, final int posX, final int posY, final byte unused) {
        // Draws the unit facing down at another spot, then puts back the position and facing;
        // setDirection is used so the frame table follows the facing.
        final int savedX = this.posX;
        final int savedY = this.posY;
        final byte facing = this.directionMask;
        this.posX = posX;
        this.posY = posY;
        this.setDirection((byte) 2);
        this.drawSprite(graphics);
        this.posX = savedX;
        this.posY = savedY;
        this.setDirection(facing);
    }

    public final void draw(final Graphics graphics) {
        // Only one body is drawn per call, chosen in order: hit pose, shaking sprite, dead marker,
        // normal sprite. The hit pose also needs more than six images loaded.
        if (this.hitTimer > 0 && MapObject.images.length > 6) {
            if ((Battlefield.currentTime & 0x3L) == 0x0L) {
                --this.hitTimer;
            }
            // The hit pose is 32 pixels wide, so it starts 8 pixels to the left; rows 0, 32, 64
            // and 96 hold up, right, down and left.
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
            // Shakes one pixel left or right by the parity of shakeTimer and undoes the shift
            // after drawing, so posX is left unchanged.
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
            // The effect advances only on even ticks and is dropped once animate reports its end.
            if ((Battlefield.currentTime & 0x1L) != 0x0L || this.effect.animate()) {
                graphics.setClip(this.posX - 8, this.posY, 32, 32);
                this.effect.draw(graphics);
            }
            else {
                this.effect = null;
            }
        }
        // Two marker pieces drawn with anchor 36, Graphics.BOTTOM | Graphics.LEFT, below the
        // sprite.
        if (this.highlighted && !this.isDead) {
            Battlefield.drawRegion(graphics, Battlefield.iconSheet, 32, 16, 8, 8, 0, this.posX, this.posY + 32, 36);
            Battlefield.drawRegion(graphics, Battlefield.iconSheet, 42, 18, 4, 4, 0, this.posX + 2, this.posY + 30, 36);
        }
        // Keeps the shared flag raised while this unit's label is running.
        if (this.shakeTimer != 0) {
            Hero.effectPending = true;
        }
    }

    /**
     * True when another active unit's label already sits on row labelY.
     */
    private boolean isOccupiedAt(final int labelY) {
        int i = Hero.activeUnits.length - 1;
        while (i != -1) {
            if (Hero.activeUnits[i] != this && Hero.activeUnits[i].lockedY == labelY) {
                return true;
            }
            --i;
        }
        return false;
    }

    /**
     * Moves the label up 16 pixels at a time until no other label occupies that row; at least one
     * step is taken.
     */
    private void raiseLabelOffset() {
        do {
            this.yOffset -= 16;
        } while (this.isOccupiedAt(this.posY + this.yOffset));
    }

    protected final void drawEffect(final Graphics graphics) {
        // Runs only once Battlefield.effects is empty, so the label waits for pending animations;
        // each branch first moves the label clear of other units' labels.
        if (this.shakeTimer != 0 && Battlefield.effects.isEmpty()) {
            // Miss label, from the 0x4000 flag set by resolveAttack.
            if ((this.pendingDamage & 0xFFFF & 0x4000) != 0x0) {
                if (this.isOccupiedAt(this.posY + this.yOffset)) {
                    this.raiseLabelOffset();
                }
                graphics.setClip(this.posX - 16, this.posY + this.yOffset - 24, 47, 32);
                Battlefield.drawRegion(graphics, Battlefield.iconSheet, 48, 80, 40, 12, 0, this.posX - 12, this.posY + this.yOffset + Monster.textBobOffsets[18 - this.shakeTimer], 20);
            }
            else if ((this.pendingDamage & 0xFFFF & 0xFFFF8000) != 0x0) {
                // Block label; the 0x8000 bit comes from the -32768 that resolveAttack stores.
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
                // Amounts are drawn as three 7-pixel digits, hundreds, tens and units, at x
                // offsets -3, +4 and +11, so 152 shows 1, 5 and 2. Heals use the digit row 11
                // pixels lower, and each digit takes a different bob offset index, so the digits
                // bounce in turn.
                if ((this.pendingDamage & 0x3FF) > 0) {
                    graphics.setClip(this.posX - 10, this.posY - 24 + this.yOffset, 37, 32);
                    // Critical hits add a banner above the digits.
                    if ((this.pendingDamage & 0x10000) != 0x0) {
                        Battlefield.drawRegion(graphics, Battlefield.iconSheet, 192, 96, 37, 12, 0, this.posX - 10, this.posY - 13 + Monster.textBobOffsets[18 - this.shakeTimer] + this.yOffset, 20);
                    }
                    Battlefield.drawRegion(graphics, Battlefield.iconSheet, 7 * ((this.pendingDamage & 0x3FF) / 100 % 10), 104 + (((this.pendingDamage & 0xFFFF & 0x1000) != 0x0) ? 11 : 0), 7, 11, 0, this.posX - 3, this.posY + Monster.textBobOffsets[20 - this.shakeTimer] + this.yOffset, 20);
                    Battlefield.drawRegion(graphics, Battlefield.iconSheet, 7 * ((this.pendingDamage & 0x3FF) / 10 % 10), 104 + (((this.pendingDamage & 0xFFFF & 0x1000) != 0x0) ? 11 : 0), 7, 11, 0, this.posX + 4, this.posY + Monster.textBobOffsets[19 - this.shakeTimer] + this.yOffset, 20);
                    Battlefield.drawRegion(graphics, Battlefield.iconSheet, 7 * ((this.pendingDamage & 0x3FF) % 10), 104 + (((this.pendingDamage & 0xFFFF & 0x1000) != 0x0) ? 11 : 0), 7, 11, 0, this.posX + 11, this.posY + Monster.textBobOffsets[18 - this.shakeTimer] + this.yOffset, 20);
                }
                else if (!this.noDamage) {
                    // A zero amount with no status change shows the wider zero label instead of
                    // digits.
                    graphics.setClip(this.posX - 22, this.posY + this.yOffset - 24, 60, 32);
                    Battlefield.drawRegion(graphics, Battlefield.iconSheet, 0, 92, 60, 12, 0, this.posX - 22, this.posY + this.yOffset + Monster.textBobOffsets[18 - this.shakeTimer], 20);
                }
                // The skill icon shows beside skill damage, or alone when noDamage is set. Icon n
                // is cell n + 2 of a grid seven cells tall starting at x 240, so icon 5 sits at x
                // 256, y 0.
                if ((this.pendingDamage & 0xFFFF & 0x2000) != 0x0 && (this.pendingDamage & 0x3FF) > 0 || this.noDamage) {
                    graphics.setClip(this.posX - (this.noDamage ? 0 : 22), this.posY - 26 + this.yOffset, 16, 32);
                    Battlefield.drawRegion(graphics, Battlefield.iconSheet, 240 + (((this.pendingDamage >> 17 & 0x7F) + 2) / 7 << 4), ((this.pendingDamage >> 17 & 0x7F) + 2) % 7 << 4, 16, 16, 0, this.posX - (this.noDamage ? 0 : 22), this.posY - 2 + Monster.textBobOffsets[20 - this.shakeTimer] + this.yOffset, 20);
                }
            }
            // The countdown moves on even ticks only.
            if ((Battlefield.currentTime & 0x1L) == 0x0L) {
                --this.shakeTimer;
            }
            // While the label runs its row stays locked for isOccupiedAt; when it ends, the row
            // and the offset are released.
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
        // Repeats the last 4-pixel step; after a move method starts a tile, three calls here
        // finish it.
        if (!this.moving || (Hero.actionMode & 0x80) == 0x0) {
            this.advanceFrame();
        }
        this.posX += this.stepX;
        this.posY += this.stepY;
        Battlefield.needsRedraw = true;
    }

    protected final void setRoute(final Enumeration path, final byte endFacing) {
        // Takes a ready path; endFacing bits 8, 4, 2 and 1 become final facings 1-4 for stepMove.
        // The new actionMode has no 0x80 bit, so walk frames advance; with no facing bit set,
        // actionMode keeps its old value.
        Hero.lastAction = 0;
        if ((endFacing & 0x8) != 0x0) {
            Hero.actionMode = 1;
        }
        else if ((endFacing & 0x4) != 0x0) {
            Hero.actionMode = 2;
        }
        else if ((endFacing & 0x2) != 0x0) {
            Hero.actionMode = 3;
        }
        else if ((endFacing & 0x1) != 0x0) {
            Hero.actionMode = 4;
        }
        this.moving = true;
        this.path = path;
    }

    protected final void startMove(final int x, final int y, final int unused, final byte facings) {
        // Bits 4-7 of facings set the starting facing and bits 0-3 set the final facing.
        Hero.actionMode = facings;
        // A high nibble with bit 0x80, such as 0x90, matches no case, so the facing stays and the
        // walk frames stay frozen until the move ends.
        switch (facings & 0xF0) {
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
        // The path runs from the feet tile to tile (x, y); the target is also kept in pixels for
        // re-pathing.
        this.path = Battlefield.findPath(this.posX >> 4, this.posY + 16 >> 4, x, y, 0, true);
        Hero.targetX = x << 4;
        Hero.targetY = y << 4;
    }

    protected final void stepMove() {
        // New steps start only on tile boundaries; in between, continueMove finishes the current
        // tile.
        if ((this.posX & 0x0F) == 0x0 && (this.posY & 0x0F) == 0x0) {
            if (this.path != null && this.path.hasMoreElements()) {
                int blocked = 0;
                Hero.currentWaypoint = (PathNode)this.path.nextElement();
                // Horizontal differences are resolved before vertical ones, and the vertical test
                // compares against the feet row.
                if (this.posX < Hero.currentWaypoint.x << 4) {
                    blocked = (this.moveRight() ? 0 : 1);
                }
                else if (this.posX > Hero.currentWaypoint.x << 4) {
                    blocked = (this.moveLeft() ? 0 : 1);
                }
                else if (this.posY + 16 < Hero.currentWaypoint.y << 4) {
                    blocked = (this.moveDown() ? 0 : 1);
                }
                else {
                    blocked = (this.moveUp() ? 0 : 1);
                }
                // The waypoint is consumed even when the step fails, and the new search starts
                // from the current feet tile.
                if (blocked != 0) {
                    // blocked: search a new path to the stored target
                    this.path = Battlefield.findPath(this.posX >> 4, this.posY + 16 >> 4, Hero.targetX >> 4, Hero.targetY >> 4, 0, true);
                }
                return;
            }
            // Path done: the unit stops and turns to the final facing held in the low nibble of
            // actionMode.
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

    protected static void addItem(final int itemId, final int count) {
        // Ids past the table are ignored. Type 8 cards go to waitingList once, type 12 cards are
        // opened as loot and not stored, and other cards gain count, capped at 99, and join the
        // inventory once.
        if (itemId >= Item.items.length) {
            return;
        }
        if (Item.items[itemId].getType() == 8) {
            // A type 8 card that is already waiting is not added twice, and count plays no part.
            if (!Hero.waitingList.contains(Item.items[itemId])) {
                Hero.waitingList.addElement(Item.items[itemId]);
                return;
            }
        }
        else {
            if (Item.items[itemId].getType() == 12) {
                final Item card = Item.items[itemId];
                // Type 12 cards are loot. They roll count times, and Battlefield.resultItems holds the
                // result of the last roll only.
                Battlefield.eventData = (Battlefield.eventData & 0xFF0000) | 32768;
                // One slot per possible item plus one for gold; item entries are 0x10000 | id and
                // gold entries are 0x800000 | the low byte of the amount.
                final int[] dropped = new int[card.unusedJ + 1];
                int dropCount = 0;
                for (int i = count; i != 0; --i) {
                    // With an empty loot table only the gold roll runs.
                    if (card.loot.length > 0) {
                        int totalWeight = 0;
                        for (int j = card.loot.length - 1; j != -1; --j) {
                            totalWeight += (card.loot[j] & 0xFF);
                        }
                        // Weighted pick over the low bytes of loot. The range of each entry
                        // excludes its upper end, so each value matches one entry.
                        // Random.nextInt needs a positive total.
                        int roll = Battlefield.random.nextInt(totalWeight);
                        int picked = 0;
                        dropCount = 0;
                        // Each pass walks the entries once. When the roll falls in an entry's
                        // range, that item is granted and a new roll is drawn, and later entries
                        // in the same pass are tested against the new roll. Passes repeat until
                        // unusedI items are picked. With weights 3 and 5 (total 8), a roll of 4
                        // lands in [3, 8) and picks the second entry.
                        while (picked < card.unusedI) {
                            int entry = 0;
                            int weight = 0;
                            while (entry < card.loot.length && picked < card.unusedJ) {
                                if (weight <= roll && weight + (card.loot[entry] & 0xFF) > roll) {
                                    ++picked;
                                    if (dropCount < dropped.length) {
                                        dropped[dropCount] = (0x10000 | (card.loot[entry] >> 8 & 0xFF));
                                        ++dropCount;
                                    }
                                    // Granting goes through addItem, so a loot entry that is
                                    // itself a type 12 card is opened in turn.
                                    addItem(card.loot[entry] >> 8 & 0xFF, 1);
                                    roll = Battlefield.random.nextInt(totalWeight);
                                }
                                ++entry;
                                weight += (card.loot[entry - 1] & 0xFF);
                            }
                        }
                    }
                    // Gold drops with a chance of unusedK percent, with an amount in [unusedL,
                    // unusedM); nextInt needs unusedM above unusedL.
                    if (card.unusedK > Battlefield.random.nextInt(100)) {
                        final int goldAmount = card.unusedL + Battlefield.random.nextInt(card.unusedM - card.unusedL);
                        if (dropCount < dropped.length) {
                            dropped[dropCount] = (0x800000 | (goldAmount & 0xFF));
                            ++dropCount;
                        }
                        Hero.gold += goldAmount;
                    }
                    // Each roll replaces resultItems with its own drops.
                    Battlefield.resultItems = null;
                    Battlefield.resultItems = new int[dropCount];
                    System.arraycopy(dropped, 0, Battlefield.resultItems, 0, dropCount);
                }
                return;
            }
            Item.items[itemId].quantity += count;
            if (Item.items[itemId].quantity > 99) {
                Item.items[itemId].quantity = 99;
            }
            // A card already held only gains quantity.
            if (!Hero.inventory.contains(Item.items[itemId])) {
                // Inserted before the last card whose power is greater than this id; otherwise
                // appended.
                int index = Hero.inventory.size() - 1;
                while (index != -1) {
                    if (((Item)Hero.inventory.elementAt(index)).power > itemId) {
                        Hero.inventory.insertElementAt(Item.items[itemId], index);
                        return;
                    }
                    --index;
                }
                Hero.inventory.addElement(Item.items[itemId]);
            }
        }
    }

    /**
     * Resolves a monster's basic attack: decides a miss or block from facing and rolls, sums
     * modifier and base damage after armor, applies a crit, then takes the hit on health and
     * removes one random status. The outcome stays in pendingDamage for drawEffect.
     */
    protected final void resolveAttack(final Monster monster) {
        this.noDamage = false;
        this.shakeTimer = 18;
        Hero.effectPending = true;
        this.pendingDamage = 0;
        int skipBlock = 0;
        int fromBehind = 0;
        // Sharing the monster's facing means it attacks from behind: no dodge and no block.
        // Facings that are not opposite (up with down is 10, left with right is 5) mean a side
        // hit: a dodge is allowed but a block is not.
        if (this.directionMask == monster.facing) {
            fromBehind = (skipBlock = 1);
        }
        else if ((this.directionMask | monster.facing) != 10 && (this.directionMask | monster.facing) != 5) {
            skipBlock = 1;
        }
        // The attack misses when the monster's accuracy byte plus accuracyBonus is below a 0-99
        // roll; a total of 80 misses on rolls 81-99.
        if (fromBehind == 0 && (monster.accuracyEvasion >> 8) + monster.accuracyBonus < Battlefield.random.nextInt(100)) {
            this.pendingDamage = 16384;
            return;
        }
        // A bound unit cannot block.
        if (skipBlock == 0 && (this.accuracyBlock & 0xFF) > Battlefield.random.nextInt(100) && this.bindCount == 0) {
            this.pendingDamage = -32768;
            return;
        }
        int armorLeft = this.armor;
        for (Hero.slotIndex = monster.modifiers.length - 1; Hero.slotIndex != -1; --Hero.slotIndex) {
            final int type = monster.modifiers[Hero.slotIndex] >> 16;
            // Entries with bit 0x8000 are skipped; bits 16 and up give the type and bits 0-14 the
            // amount.
            if ((monster.modifiers[Hero.slotIndex] & 0x8000) == 0x0) {
                int absorbed;
                if (type == 0) {
                    // Untyped hits are absorbed by armor, which is used up across entries. Typed
                    // hits subtract the unit's typedArmor for that type.
                    if ((monster.modifiers[Hero.slotIndex] & 0x7FFF) >= armorLeft) {
                        absorbed = armorLeft;
                        armorLeft = 0;
                    }
                    else {
                        absorbed = (monster.modifiers[Hero.slotIndex] & 0x7FFF);
                        armorLeft -= (monster.modifiers[Hero.slotIndex] & 0x7FFF);
                    }
                }
                else {
                    absorbed = (this.typedArmor[monster.modifiers[Hero.slotIndex] >> 16] & 0xFFFF);
                }
                // Negative results count as zero, and while blockCount is nonzero untyped entries
                // add nothing.
                final int damage = (monster.modifiers[Hero.slotIndex] & 0x7FFF) - absorbed;
                this.pendingDamage += ((damage >= 0 && (type != 0 || this.blockCount == 0)) ? damage : 0);
            }
        }
        if (this.blockCount == 0) {
            // The base attack meets whatever armor the untyped entries left; armor 10 with one
            // untyped entry of 6 leaves 4, so a base attack of 15 adds 11.
            this.pendingDamage += (short)((monster.attackDefense >> 16 & 0xFFFF) - armorLeft);
            this.pendingDamage = ((this.pendingDamage < 0) ? 0 : this.pendingDamage);
        }
        // Negative totals become 0; otherwise the value is cut to 16 bits.
        this.pendingDamage = ((this.pendingDamage < 0) ? 0 : ((short)this.pendingDamage));
        if ((monster.critChance & 0xFF) > Battlefield.random.nextInt(100)) {
            // A crit adds critBonus percent, so 40 damage with a bonus of 50 becomes 60.
            this.pendingDamage += this.pendingDamage * (monster.critBonus & 0xFF) / 100;
            // 0x10000 marks a critical hit for the overlay; the extra damage is critBonus
            // percent.
            this.pendingDamage |= 65536;
        }
        // Only the low 10 bits reach health, with no share going to mana.
        this.applyDamage(this.pendingDamage & 0x3FF, 100, false, false);
        if (this.statuses != null && this.statuses.length > 0) {
            // Any hit that gets this far removes one random status.
            this.statuses = Status.removeRandomEntry(this.statuses);
            this.recalcStats();
        }
    }

    /**
     * Resolves a skill on this unit. Bit 0x80 of the effect byte chooses damage over healing, and
     * its low 7 bits give the health share; with full, altEffect is used when the current level
     * has one. The amount, heal or skill flag and icon go to pendingDamage, and statuses are added
     * or removed by chance.
     */
    protected final void applySkill(final Skill skill, final boolean full, final Monster caster, final boolean redirected, final boolean quiet) {
        this.noDamage = false;
        // A confused unit hands the skill back to the caster's applySkill with this unit's
        // rosterIndex and takes no effect itself; redirected or quiet calls bypass this.
        if (!quiet && !redirected && this.confusedCount != 0) {
            caster.applySkill(skill, this.rosterIndex, true, true);
            return;
        }
        // With quiet the hit is applied without the shake or label.
        this.shakeTimer = (quiet ? 0 : 18);
        Hero.effectPending = !quiet;
        boolean ignoreDefense;
        if (full && skill.currentInfo().hasAltEffect) {
            // When ignoreDefense is true, armor and typed defenses are skipped.
            ignoreDefense = ((skill.currentInfo().altEffect & 0x80) == 0x0 | (skill.currentInfo().pierceFlags & 0x1) != 0x0);
        }
        else {
            // Healing effects, with bit 0x80 clear, always ignore defenses.
            ignoreDefense = ((skill.currentInfo().effect & 0x80) == 0x0 | (skill.currentInfo().pierceFlags & 0x10) != 0x0);
        }
        int armorLeft = this.armor;
        this.pendingDamage = 0;
        for (Hero.slotIndex = skill.damages.length - 1; Hero.slotIndex != -1; --Hero.slotIndex) {
            final int type = skill.damages[Hero.slotIndex] >> 16 & 0xFF;
            int absorbed = 0;
            if (!ignoreDefense) {
                if (type == 0) {
                    // Armor is used as in resolveAttack: plain damage draws down the shared armor,
                    // while typed damage subtracts typedArmor per entry.
                    if (skill.getDamage(Hero.slotIndex) >= armorLeft) {
                        absorbed += armorLeft;
                        armorLeft = 0;
                    }
                    else {
                        absorbed += skill.getDamage(Hero.slotIndex);
                        armorLeft -= skill.getDamage(Hero.slotIndex);
                    }
                }
                else {
                    absorbed += (this.typedArmor[type] & 0xFFFF);
                }
            }
            final int damage = skill.getDamage(Hero.slotIndex) - absorbed;
            this.pendingDamage += ((damage < 0) ? 0 : damage);
        }
        if (full && skill.currentInfo().hasAltEffect) {
            // The alt effect scales the sum by bits 8-15 of altEffect as a percent, so 60 damage
            // at 50 gives 30.
            this.pendingDamage = (short)(this.pendingDamage * (skill.currentInfo().altEffect >> 8 & 0xFF) / 100);
            if ((skill.currentInfo().altEffect & 0x80) == 0x0) {
                this.heal(this.pendingDamage, skill.currentInfo().altEffect & 0x7F, false);
                this.pendingDamage |= 4096;
            }
            else {
                this.applyDamage(this.pendingDamage, skill.currentInfo().altEffect & 0x7F, false, true);
                if (this.statuses != null && this.statuses.length > 0) {
                    this.statuses = Status.removeRandomEntry(this.statuses);
                    this.recalcStats();
                }
                this.pendingDamage |= 8192;
            }
        }
        else if ((skill.currentInfo().effect & 0x80) == 0x0) {
            this.heal(this.pendingDamage, skill.currentInfo().effect & 0x7F, false);
            this.pendingDamage |= 4096;
        }
        else {
            this.applyDamage(this.pendingDamage, skill.currentInfo().effect & 0x7F, false, true);
            if (this.statuses != null && this.statuses.length > 0) {
                this.statuses = Status.removeRandomEntry(this.statuses);
                this.recalcStats();
            }
            this.pendingDamage |= 8192;
        }
        // Drain heals the caster by a percent of the dealt amount, passing 100 or 0 as the second
        // argument by bit 0x80 of the drain value.
        if (caster != null && skill.getDrain() != 0) {
            caster.heal((this.pendingDamage & 0x3FF) * (skill.getDrain() & 0x7F) / 100, ((skill.getDrain() & 0x80) != 0x0) ? 100 : 0);
        }
        // The icon is stored from bit 17 up for drawEffect.
        this.pendingDamage |= skill.icon << 17;
        for (int i = skill.statusChances.length - 1; i != -1; --i) {
            // Negative chances remove a status with that percent; positive ones add it when the
            // roll passes and failsToResist agrees.
            if (skill.getStatusChance(i) < 0) {
                if (-skill.getStatusChance(i) > Battlefield.random.nextInt(100)) {
                    this.statuses = Status.removeEntry(skill.getStatusId(i), this.statuses);
                    this.noDamage = ((this.pendingDamage & 0x3FF) == 0x0);
                    this.recalcStats();
                }
            }
            else if (skill.getStatusChance(i) > Battlefield.random.nextInt(100) && this.failsToResist(skill.getStatusId(i))) {
                this.noDamage = ((this.pendingDamage & 0x3FF) == 0x0);
                // Status id 0 kills outright and ends the skill, keeping the health maximum.
                if (skill.getStatusId(i) == 0) {
                    this.isDead = true;
                    this.health &= 0xFFFF0000;
                    return;
                }
                this.statuses = Status.addEntry(skill.getStatusId(i), this.statuses);
                this.recalcStats();
            }
        }
    }

    protected final boolean failsToResist(final int statusId) {
        // The status lands only if it is a solid status other than 0, or any monster is alive, and
        // the resistance is below a 0-99 roll; resistance 30 fails on rolls 31-99.
        return ((statusId != 0 && Status.types[statusId].solid) || Battlefield.anyMonsterAlive()) && this.resistances[statusId] < Battlefield.random.nextInt(100);
    }

    protected final void applyTurnEffects() {
        // Dead units skip status ticks and regen.
        if (this.isDead) {
            return;
        }
        Hero.changed = false;
        if (this.statuses != null && this.statuses.length > 0) {
            // The loop also stops if statuses becomes null after a removal.
            for (int i = this.statuses.length - 1; this.statuses != null && i != -1; --i) {
                Hero.currentStatus = Status.types[this.statuses[i] >> 8 & 0xFF];
                // A trait's cureChance is its percent chance to wear off this turn.
                if (Hero.currentStatus.cureChance > Battlefield.random.nextInt(100)) {
                    Hero.changed = true;
                    this.statuses = Status.removeEntry(this.statuses[i] >> 8 & 0xFF, this.statuses);
                }
                else {
                    if (Hero.currentStatus.duration != 0) {
                        // A status whose counter has already reached 0 ends now, before ticking;
                        // otherwise the counter drops by one, so a counter of 2 ticks on two more
                        // turns and is removed on the third.
                        if ((this.statuses[i] & 0xFF) == 0x0) {
                            Hero.changed = true;
                            this.statuses = Status.removeEntry(this.statuses[i] >> 8 & 0xFF, this.statuses);
                            continue;
                        }
                        this.statuses[i] = (short)((this.statuses[i] & 0xFF00) | (this.statuses[i] & 0xFF) - 1);
                    }
                    if (Hero.currentStatus.healthTick != 0) {
                        // healthTick and energyTick use bit 1 to lower health or mana; otherwise they
                        // restore it. Bit 0x80 makes the amount a percent of the maximum; for
                        // example, max 200 at rank 10 gives 20.
                        if ((Hero.currentStatus.healthTick & 0x3) == 0x1) {
                            if ((Hero.currentStatus.healthTick & 0x80) != 0x0) {
                                // Status ticks pass statusTick, so no hit animation plays.
                                this.applyDamage((this.health >> 16 & 0xFFFF) * Hero.currentStatus.healthAmount / 100, 100, true, false);
                            }
                            else {
                                this.applyDamage(Hero.currentStatus.healthAmount, 100, true, false);
                            }
                        }
                        else if ((Hero.currentStatus.healthTick & 0x80) != 0x0) {
                            this.heal((this.health >> 16 & 0xFFFF) * Hero.currentStatus.healthAmount / 100, 100, false);
                        }
                        else {
                            this.heal(Hero.currentStatus.healthAmount, 100, false);
                        }
                    }
                    if (Hero.currentStatus != null && Hero.currentStatus.energyTick != 0) {
                        // Energy ticks use a health share of 0, so the whole amount goes to mana.
                        if ((Hero.currentStatus.energyTick & 0x3) == 0x1) {
                            if ((Hero.currentStatus.energyTick & 0x80) != 0x0) {
                                this.applyDamage((this.energy >> 16 & 0xFFFF) * Hero.currentStatus.energyAmount / 100, 0, true, false);
                            }
                            else {
                                this.applyDamage(Hero.currentStatus.energyAmount, 0, true, false);
                            }
                        }
                        else if ((Hero.currentStatus.energyTick & 0x80) != 0x0) {
                            this.heal((this.energy >> 16 & 0xFFFF) * Hero.currentStatus.energyAmount / 100, 0, false);
                        }
                        else {
                            this.heal(Hero.currentStatus.energyAmount, 0, false);
                        }
                    }
                }
            }
        }
        // Stats are recomputed once if any status ended.
        if (Hero.changed) {
            this.recalcStats();
        }
        // Living units in the enemy phase regain this.regen health.
        if (!this.isDead && Battlefield.anyMonsterAlive()) {
            this.heal(this.regen, 100, false);
        }
        Hero.currentStatus = null;
    }

    protected final boolean skipsTurn() {
        // True while a status of kind 1, 2 or 3 is active.
        return (this.actionFlags & 0x7) != 0x0;
    }

    protected final void revive() {
        if (this.isDead) {
            // The unit comes back with 1 health and the same maximum.
            this.health = (this.health & 0xFFFF0000 | 0x1);
            this.isDead = false;
        }
    }

    // restores amount, split between health (healthShare percent) and mana (the rest), capped at
    // the maximums
    protected final void heal(final int amount, final int healthShare, final boolean showLabel) {
        if (this.isDead) {
            return;
        }
        // With showLabel, a positive amount is shown as a heal label.
        if (showLabel && amount > 0) {
            this.shakeTimer = 18;
            this.pendingDamage = amount;
            this.pendingDamage |= 4096;
        }
        // amount*healthShare/100 goes to health and the rest to mana, each capped at its maximum. For
        // example, amount=50 and healthShare=60 give 30 health and 20 mana.
        this.health = (((this.health >> 16 & 0xFFFF) <= (this.health & 0xFFFF) + amount * healthShare / 100) ? (this.health & 0xFFFF0000 | (this.health >> 16 & 0xFFFF)) : (this.health & 0xFFFF0000 | ((this.health & 0xFFFF) + amount * healthShare / 100 & 0xFFFF)));
        this.energy = (((this.energy >> 16 & 0xFFFF) <= (this.energy & 0xFFFF) + amount * (100 - healthShare) / 100) ? (this.energy & 0xFFFF0000 | (this.energy >> 16 & 0xFFFF)) : (this.energy & 0xFFFF0000 | ((this.energy & 0xFFFF) + amount * (100 - healthShare) / 100 & 0xFFFF)));
    }

    protected static boolean isPartyDefeated() {
        // An empty party also counts as defeated.
        for (int i = Hero.activeUnits.length - 1; i != -1; --i) {
            if (!Hero.activeUnits[i].isDead) {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes amount split like heal, each part floored at zero. statusTick skips the hit effect.
     * Outside the enemy phase health cannot stay at zero.
     */
    protected final void applyDamage(final int amount, final int healthShare, final boolean statusTick, final boolean bySkill) {
        if (amount > 0 && !statusTick) {
            // Only non-skill hits spawn a hit animation: sprite 27 for elite units and sprite 51
            // for the rest.
            if (this.isElite && !bySkill) {
                if (!bySkill) {
                    this.effect = Animation.sprites[27].spawnCopy(this.posX + 8, this.posY + 16);
                }
            }
            else if (!bySkill) {
                this.effect = Animation.sprites[bySkill ? 24 : 51].spawnCopy(this.posX + 8, this.posY + 16);
            }
        }
        // Health loses amount*healthShare/100, floored at 0; amount 40 with share 75 takes 30
        // health and 10 mana.
        this.health = (((this.health & 0xFFFF) < amount * healthShare / 100) ? (this.health & 0xFFFF0000) : (this.health & 0xFFFF0000 | ((this.health & 0xFFFF) - amount * healthShare / 100 & 0xFFFF)));
        // With no monster alive, a unit left at 0 health is healed to 1 and not marked dead.
        if (!Battlefield.anyMonsterAlive()) {
            if ((this.health & 0xFFFF) <= 0) {
                this.heal(1, 100, false);
            }
        }
        else {
            // Death clears all statuses; a non-elite unit that had status 19 gets it back.
            if (this.isDead = ((this.health & 0xFFFF) <= 0)) {
                boolean hadStatus19 = false;
                if (this.statuses != null && !this.isElite) {
                    for (int i = this.statuses.length - 1; i != -1; --i) {
                        if ((this.statuses[i] >> 8 & 0xFF) == 19) {
                            hadStatus19 = true;
                        }
                    }
                }
                this.statuses = null;
                if (hadStatus19) {
                    this.statuses = Status.addEntry(19, this.statuses);
                }
                this.recalcStats();
            }
        }
        this.energy = (((this.energy & 0xFFFF) < amount * (100 - healthShare) / 100) ? (this.energy & 0xFFFF0000) : (this.energy & 0xFFFF0000 | ((this.energy & 0xFFFF) - amount * (100 - healthShare) / 100 & 0xFFFF)));
    }

    /**
     * Type 8 cards are only removed from waitingList, whatever count is. Cards not in the
     * inventory have quantity set to 0; others lose count and leave the inventory once they reach
     * 0 or below.
     */
    protected static void consumeItem(final Item card, final int count) {
        if (card.getType() == 8) {
            Hero.waitingList.removeElement(card);
            return;
        }
        if (!Hero.inventory.contains(card)) {
            card.quantity = 0;
        }
        else {
            card.quantity -= count;
            if (card.quantity <= 0) {
                card.quantity = 0;
                Hero.inventory.removeElement(card);
            }
        }
    }
}
