/*
 * Holds one item definition and draws it, either as a one-line list row (drawEntry) or as a detail
 * panel (drawDetails). The definition is a packed kind/subtype byte, a name, packed stats and
 * several packed lists. drawDetails resets a cursor (drawX, drawY) and column width kept in static
 * fields, then calls helpers that draw entries, stats, effectRefs and effects. Each helper
 * advances that shared cursor and wraps to a new column near the bottom, so the helpers must only
 * run after drawDetails has set the cursor. Kind 7 adds a second list beside the first, kind 5
 * adds gold and shield lines, and kinds 1 to 4 add a grid of skill icons rated through
 * getSkillBonus.
 */
import javax.microedition.lcdui.Graphics;

public final class Item2
{

    protected static byte spriteTables[][] = null;
    // High nibble holds the kind, low nibble the subtype.
    protected byte packedKind;
    /**
     * Converted with GameScreen.toText to form the row label in drawEntry.
     */
    protected byte nameBytes[];
    /**
     * Shown as a count followed by "x" when drawEntry is asked to show quantity.
     */
    protected byte quantity;
    /**
     * Values 0 to 26 pick a 16x16 cell from the icon grid, and any larger value draws no icon.
     */
    protected byte iconIndex;
    /**
     * Compared against a required item's strength in getSkillBonus.
     */
    protected short strength;
    protected short extraValue;
    protected byte bannerBytes[] = null;
    /**
     * A null or empty array means every value passes isAllowed.
     */
    protected byte allowedValues[] = null;
    protected short statA;
    protected short statB;
    protected short statC;
    protected short statD;
    /**
     * Read as the ninth stat, getStat(8), and taken unsigned.
     */
    protected byte statE;
    // Each entry keeps its slot id in bits 16-23 and its value in the low 16 bits.
    protected int entries[] = null;
    /**
     * Packed like entries and drawn only in kind 7's second list.
     */
    protected int extraEntries[] = null;
    /**
     * Each value keeps an index into Item.items in bits 8-15 and a displayed value in the low 8
     * bits.
     */
    protected short effectRefs[] = null;
    /**
     * Packed the same way as effectRefs. An index byte of 0 counts as an empty slot.
     */
    protected short effects[] = null;
    protected byte reservedA = 0;
    protected byte reservedB = 0;
    protected byte reservedC;
    /**
     * Only the top bit is read, by isFlagged.
     */
    protected byte flagByte;
    /**
     * Drawn only for kind 5 items, and only when positive; shieldAmount follows the same rule.
     */
    protected short goldAmount;
    protected short shieldAmount;
    protected short entryIds[] = null;
    protected byte reservedD = 0;
    protected byte reservedE = 0;
    protected byte reservedF = 0;
    /**
     * The high nibble divides effects values in the first list, and the low nibble in the kind-7
     * second list.
     */
    protected byte levelBits = 0;
    /**
     * For kind 9, skillIndex picks a Character.roster entry and skillLevel picks its form, both
     * read unsigned.
     */
    protected byte skillIndex = 0;
    protected byte skillLevel = 0;
    protected byte reservedG = 0;
    protected byte reservedH = 0;
    /**
     * getSkillBonus reads this table with a 1-based index taken from a skill requirement.
     */
    protected static Item2 items[] = null;
    /**
     * Holds nine x,y pairs of sprite-sheet coordinates, one per stat, read at n<<1 and (n<<1)+1.
     */
    private static int spriteCoords[] = {
        0, 64, 16, 64, 32, 64, 48, 64, 80, 0, 40, 48, 48, 64, 144, 16, 
        64, 48
    };
    /**
     * The fields from here down are shared drawing state that drawDetails and its helpers pass
     * between each other.
     */
    private static int currentSlot = -1;
    private static Item currentEntry = null;
    private static int drawX = 0;
    private static int drawY = 0;
    private static int columnWidth = 0;

    /**
     * The row is 16 px tall, and text is centred by (16 - textHeight) >> 1, so a 12 px font sits 2
     * px down. Dimmed wins over selected. The quantity is right-anchored at 128 - x - 16.
     */
    protected final void drawEntry(Graphics g, int x, int y, boolean selected, boolean marked, int textHeight, boolean showQuantity,
            boolean dimmed)
    {
        // The icon grid starts at x 240 with seven 16 px cells per column, offset by 2. Icon 5
        // gives (7/7)<<4 = 16, so x = 256, and (7%7)<<4 = 0, so y = 0.
        if(iconIndex <= 26)
            GameScreen.drawRegion(g, GameScreen.spriteSheet, 240 + ((iconIndex + 2) / 7 << 4), (iconIndex + 2) % 7 << 4, 16, 16, x, y,
                    20);
        if(dimmed)
            g.setColor(0);
        else
        if(selected)
            g.setColor(0xf7ce10);
        else
            g.setColor(0xbabce2);
        g.drawString(GameScreen.toText(nameBytes), x + 18, y + (16 - textHeight >> 1), 20);
        if(showQuantity)
            g.drawString((new StringBuffer()).append(quantity).append("x").toString(), 128 - x - 16, y + (16 - textHeight >> 1),
                    24);
    }

    // Each stat short packs two values: high byte first, then low byte.
    protected final int getStat(int index)
    {
        // Any index outside 0 to 8 returns 0. For example statA = 0x0305 gives stat 0 = 3 and stat
        // 1 = 5.
        switch(index)
        {
        default:
            break;

        case 0:
            return statA >> 8 & 0xff;

        case 1:
            return statA & 0xff;

        case 2:
            return statB >> 8 & 0xff;

        case 3:
            return statB & 0xff;

        case 4:
            return statC >> 8 & 0xff;

        case 5:
            return statC & 0xff;

        case 6:
            return statD >> 8 & 0xff;

        case 7:
            return statD & 0xff;

        case 8:
            return statE & 0xff;
        }
        return 0;
    }

    /**
     * True only if some effects entry has item index 0. A null array gives false.
     */
    protected final boolean hasEmptyEffect()
    {
        if(effects != null)
        {
            for(int i = effects.length - 1; i != -1; i--)
                if((effects[i] >> 8 & 0xff) == 0)
                    return true;

        }
        return false;
    }

    protected final boolean isFlagged()
    {
        if((flagByte & 0x80) != 0)
            return true;
        else
            return false;
    }

    /**
     * Returns the low 16 bits of the entry whose slot byte matches, or 0 when none matches or
     * entries is null. For example 0x00020064 with slot 2 gives 100. The scan runs from the end,
     * so with duplicate slots the later entry wins.
     */
    protected final int findEntryValue(int slot)
    {
        if(entries != null)
        {
            for(int j = entries.length - 1; j != -1; j--)
                if((entries[j] >> 16 & 0xff) == slot)
                    return entries[j] & 0xffff;

        }
        return 0;
    }

    /**
     * Draws each ref's Item frame with its value at the shared cursor. Kind 7 in mode 0 formats
     * against 100 instead of 1000 to fit its narrower column.
     */
    private void drawEffectRefs(Graphics g, int x, int y, int width, int height, int mode)
    {
        if(effectRefs != null)
        {
            for(int n = 0; n < effectRefs.length; n++)
            {
                currentEntry = Item.items[effectRefs[n] >> 8 & 0xff];
                currentEntry.drawFrame(g, x + drawX, y + drawY - 8);
                g.setClip(x, y, width, height);
                if(getKind() == 7 && mode == 0)
                    g.drawString(GameScreen.formatValue(effectRefs[n] & 0xff, 100), x + drawX + 16, y
                            + drawY - (GameScreen.fontHeight >> 1), 20);
                else
                    g.drawString(GameScreen.formatValue(effectRefs[n] & 0xff, 1000), x + drawX + 16, y
                            + drawY - (GameScreen.fontHeight >> 1), 20);
                // Each line takes 17 px. With height 80 and a start of 8, lines land at 8, 25, 42
                // and 59. The next value, 76, fails 76 + 8 < 80, so the cursor returns to the top
                // and steps right by columnWidth + 16.
                drawY += 17;
                if(drawY + 8 >= height)
                {
                    // Below the Weapon/Armor header when it is shown, otherwise at the top margin.
                    if(getKind() == 7 && mode == 0)
                        drawY = 8 + GameScreen.fontHeight;
                    else
                        drawY = 8;
                    drawX += columnWidth + 16;
                }
            }

        }
    }

    /**
     * The low byte of each effect is divided by divisor before display. For example a divisor of 2
     * turns 50 into 25. Text is drawn green and black is restored afterwards.
     */
    private void drawEffects(Graphics g, int x, int y, int width, int height, int divisor, int mode)
    {
        if(effects != null)
        {
            for(int n = 0; n < effects.length; n++)
            {
                currentEntry = Item.items[effects[n] >> 8 & 0xff];
                currentEntry.drawFrame(g, x + drawX, y + drawY - 8);
                g.setClip(x, y, width, height);
                g.setColor(94, 143, 75);
                if(getKind() == 7 && mode == 0)
                    g.drawString(GameScreen.formatValue((effects[n] & 0xff) / divisor, 100), x + drawX + 16, y
                            + drawY - (GameScreen.fontHeight >> 1), 20);
                else
                    g.drawString(GameScreen.formatValue((effects[n] & 0xff) / divisor, 1000), x + drawX + 18, y
                            + drawY - (GameScreen.fontHeight >> 1), 20);
                g.setColor(0, 0, 0);
                drawY += 17;
                if(drawY + 8 >= height)
                {
                    if(getKind() == 7 && mode == 0)
                        drawY = 8 + GameScreen.fontHeight;
                    else
                        drawY = 8;
                    drawX += columnWidth + 16;
                }
            }

        }
    }

    /**
     * Skips stats whose value is 0. Stat 5 uses an 8 px wide sprite shifted 4 px right so it lines
     * up with the 16 px icons. Here columns step by columnWidth + 18.
     */
    private void drawStats(Graphics g, int x, int y, int height, int mode)
    {
        for(int n = 0; n < 9; n++)
            if(getStat(n) != 0)
            {
                GameScreen.drawRegion(g, GameScreen.spriteSheet, spriteCoords[n << 1], spriteCoords[(n << 1) + 1], 
                        16 - (n != 5 ? 0 : 8), 16, (x + drawX) - (n != 5 ? 0 : -4), y
                        + drawY, 6);
                g.drawString(GameScreen.formatValue(getStat(n), 1000), x + drawX + 18, y
                        + drawY - (GameScreen.fontHeight >> 1), 20);
                drawY += 17;
                if(drawY + 8 >= height)
                {
                    if(getKind() == 7 && mode == 0)
                        drawY = 8 + GameScreen.fontHeight;
                    else
                        drawY = 8;
                    drawX += columnWidth + 18;
                }
            }

    }

    /**
     * Mode controls kind 7 layout: 0 puts both lists side by side under a header, 1 shows only the
     * first list, 2 shows only the second. Other kinds always draw the first list.
     */
    protected final void drawDetails(Graphics g, int x, int y, int width, int height, int mode)
    {
        // The roster panel is drawn first, and the method then carries on drawing over it instead
        // of returning.
        if(getKind() == 9)
        {
            Character.roster[skillIndex & 0xff].selectForm(skillLevel & 0xff);
            Character.roster[skillIndex & 0xff].drawInfoPanel(g, x, y, width, height, true, false);
        }
        // Starts at 0 and is reassigned only in the kind and subtype cases of the skill switch
        // below.
        int bonus = 0;
        g.setClip(x, y, width, height);
        g.setColor(0);
        if(getKind() == 8)
        {
            GameScreen.drawTextBlock(g, bannerBytes, x, y, width, 0);
            return;
        }
        // Resets the shared cursor that every helper below advances.
        drawX = 0;
        drawY = 8;
        // Two red bars split at width/2, with labels centred at the quarter points (anchor 17 is
        // TOP|HCENTER).
        if(getKind() == 7 && mode == 0)
        {
            g.setColor(239, 16, 0);
            g.fillRect(x, y, (width >> 1) - 1, GameScreen.fontHeight);
            g.fillRect(x + 1 + (width >> 1), y, width, GameScreen.fontHeight);
            g.setColor(0, 0, 0);
            g.drawString("Weapon", x + (width >> 2), y, 17);
            g.drawString("Armor", x + width - (width >> 2), y, 17);
            drawY += GameScreen.fontHeight;
        }
        if(getKind() != 7 || mode != 2)
        {
            // The width of two or three digits sets how far each wrap moves the cursor right.
            if(getKind() == 7)
                columnWidth = GameScreen.font.stringWidth("99");
            else
                columnWidth = GameScreen.font.stringWidth("999");
            if(entries != null)
            {
                for(int n = 0; n < entries.length; n++)
                {
                    currentSlot = entries[n] >> 16 & 0xff;
                    // Slot 0 uses a fixed sprite, red-tinted text for kinds 3 and 7 and green
                    // otherwise. Other slots use the same icon grid as drawEntry.
                    if(currentSlot == 0)
                    {
                        if(getKind() == 3 || getKind() == 7)
                        {
                            GameScreen.drawRegion(g, GameScreen.spriteSheet, 64, 48, 16, 16, x + drawX, y + drawY, 6);
                            g.setColor(167, 11, 11);
                        } else
                        {
                            g.setColor(94, 143, 75);
                            GameScreen.drawRegion(g, GameScreen.spriteSheet, 80, 64, 16, 16, x + drawX, y + drawY, 6);
                        }
                    } else
                    {
                        GameScreen.drawRegion(g, GameScreen.spriteSheet, 240 + ((currentSlot + 2) / 7 << 4), (currentSlot + 2) % 7 << 4, 
                                16, 16, x + drawX, y + drawY, 6);
                    }
                    if(getKind() == 7 && mode == 0)
                        g.drawString(GameScreen.formatValue(entries[n] & 0xffff, 100), x + drawX + 16, y
                                + drawY - (GameScreen.fontHeight >> 1), 20);
                    else
                        g.drawString(GameScreen.formatValue(entries[n] & 0xffff, 1000), x + drawX + 16, y
                                + drawY - (GameScreen.fontHeight >> 1), 20);
                    drawY += 17;
                    if(drawY + 8 >= height)
                    {
                        if(getKind() == 7 && mode == 0)
                            drawY = 8 + GameScreen.fontHeight;
                        else
                            drawY = 8;
                        drawX += columnWidth + 16;
                    }
                }

            }
            g.setColor(0, 0, 0);
            drawStats(g, x, y, height, mode);
            // Kind 7 lists effectRefs only in its second list.
            if(getKind() != 7)
                drawEffectRefs(g, x, y, width, height, mode);
            // Adding 1 keeps the divisor at least 1, so a nibble of 0 shows values unchanged.
            drawEffects(g, x, y, width, height, (levelBits >> 4 & 0xf) + 1, mode);
        }
        if(getKind() == 7 && mode != 1)
        {
            // In mode 0 the second list starts in the right half, at width/2 - 4, under the
            // header. In mode 2 it starts from the top-left cursor set earlier.
            if(mode == 0)
            {
                drawX = (width >> 1) - 4;
                drawY = 8 + GameScreen.fontHeight;
            }
            if(extraEntries != null)
            {
                g.setColor(94, 143, 75);
                for(int n = 0; n < extraEntries.length; n++)
                {
                    currentSlot = extraEntries[n] >> 16 & 0xff;
                    if(currentSlot == 0)
                        GameScreen.drawRegion(g, GameScreen.spriteSheet, 80, 64, 16, 16, x + drawX, y + drawY, 6);
                    else
                        GameScreen.drawRegion(g, GameScreen.spriteSheet, 240 + ((currentSlot + 2) / 7 << 4), (currentSlot + 2) % 7 << 4, 
                                16, 16, x + drawX, y + drawY, 6);
                    if(getKind() == 7 && mode == 0)
                        g.drawString(GameScreen.formatValue(extraEntries[n] & 0xffff, 100), x + drawX + 16, y
                                + drawY - (GameScreen.fontHeight >> 1), 20);
                    else
                        g.drawString(GameScreen.formatValue(extraEntries[n] & 0xffff, 1000), x + drawX + 16, y
                                + drawY - (GameScreen.fontHeight >> 1), 20);
                    drawY += 17;
                    if(drawY + 8 >= height)
                    {
                        if(getKind() == 7 && mode == 0)
                            drawY = 8 + GameScreen.fontHeight;
                        else
                            drawY = 8;
                        drawX += columnWidth + 16;
                    }
                }

            }
            g.setColor(0, 0, 0);
            drawStats(g, x, y, height, mode);
            drawEffectRefs(g, x, y, width, height, mode);
            // The low nibble plus 1 divides this list's effects.
            drawEffects(g, x, y, width, height, (levelBits & 0xf) + 1, mode);
        }
        // Drops the last Item reference that the helpers left in the static field.
        currentEntry = null;
        if(getKind() == 5)
        {
            if(goldAmount > 0)
            {
                g.setColor(94, 143, 75);
                GameScreen.drawRegion(g, GameScreen.spriteSheet, 80, 0, 16, 16, x + drawX, y + drawY, 6);
                g.drawString(GameScreen.formatValue(goldAmount, 1000), x + drawX + 18, y
                        + drawY - (GameScreen.fontHeight >> 1), 20);
                g.setColor(0);
                drawY += 17;
                if(drawY + 8 >= height)
                {
                    drawY = 8;
                    drawX += columnWidth + 18;
                }
            }
            if(shieldAmount > 0)
            {
                g.setColor(94, 143, 75);
                // The shield sprite is taken from x 40 when value 0 is allowed, and from x 32
                // otherwise.
                GameScreen.drawRegion(g, GameScreen.spriteSheet, !isAllowed(0) ? 32 : 40, 48, 8, 16, x + drawX + 4, y
                        + drawY, 6);
                g.drawString(GameScreen.formatValue(shieldAmount, 1000), x + drawX + 18, y
                        + drawY - (GameScreen.fontHeight >> 1), 20);
                g.setColor(0);
                drawY += 17;
                if(drawY + 8 >= height)
                {
                    drawY = 8;
                    drawX += columnWidth + 18;
                }
            }
        }
        // Icons fill rightward from width - 32 and wrap 18 px down after passing width - 16. With
        // width 128 that gives two per row, at 96 and 112.
        if(getKind() > 0 && getKind() < 5)
        {
            Skill skill = null;
            drawY = 4;
            drawX = width - 32;
            // Marks each allowed skill with a worse, equal or better indicator.
            for(int n = Skill.skills.length - 1; n != -1; n--)
            {
                skill = Skill.skills[n];
                if(!isAllowed(skill.typeId))
                    continue;
                // The clip is narrowed to the 16x16 cell for the icon, then restored for the
                // indicator.
                g.setClip(x + drawX, y + drawY, 16, 16);
                skill.drawIcon(g, x + drawX, y + drawY, (byte)2);
                g.setClip(x, y, width, height);
                switch(getKind())
                {
                case 1:
                    // Subtype 0 uses requirement slot 7 when it gives a positive result, and
                    // otherwise falls back to slot 6.
                    if(getSubtype() == 0)
                    {
                        if(getSkillBonus(skill, 7) > 0)
                            bonus = getSkillBonus(skill, 7);
                        else
                            bonus = getSkillBonus(skill, 6);
                    } else
                    {
                        bonus = getSkillBonus(skill, 1);
                    }
                    break;

                case 2:
                    if(getSubtype() == 0)
                        bonus = getSkillBonus(skill, 0);
                    else
                    if(getSubtype() == 1)
                        bonus = getSkillBonus(skill, 2);
                    else
                    if(getSubtype() == 4)
                        bonus = getSkillBonus(skill, 9);
                    break;

                case 3:
                    bonus = getSkillBonus(skill, 4);
                    break;
                }
                // One of three small sprites is drawn over the icon for a negative, zero or
                // positive bonus.
                if(bonus < 0)
                    GameScreen.drawRegion(g, GameScreen.spriteSheet, 24, 50, 8, 4, (x + 4) - -drawX, (y + drawY) - 2, 20);
                else
                if(bonus == 0)
                    GameScreen.drawRegion(g, GameScreen.spriteSheet, 76, 92, 4, 4, (x + 6) - -drawX, (y + drawY) - 2, 20);
                else
                    GameScreen.drawRegion(g, GameScreen.spriteSheet, 16, 48, 8, 8, (x + 4) - -drawX, (y + drawY) - 4, 20);
                drawX += 16;
                if(drawX > width - 16)
                {
                    drawY += 18;
                    drawX = width - 32;
                }
            }

        }
        g.setColor(0, 0, 0);
    }

    /**
     * A requirement of 0 or less counts as met and returns 1. Otherwise the result is this item's
     * strength minus the required item's, where the index is 1-based. For example 30 against 25
     * gives 5.
     */
    protected final int getSkillBonus(Skill skill, int slot)
    {
        if(skill.requirements[slot][0] <= 0)
            return 1;
        else
            return strength - items[skill.requirements[slot][0] - 1].strength;
    }

    /**
     * True only for kinds 1, 2 and 4.
     */
    protected final boolean isUsable()
    {
        if(getKind() != 1 && getKind() != 2 && getKind() != 4)
            return false;
        else
            return true;
    }

    protected final byte getSubtype()
    {
        return (byte)(packedKind & 0xf);
    }

    /**
     * The mask removes sign extension from the byte, so 0x72 gives kind 7 and subtype 2, and 0xF2
     * gives kind 15.
     */
    protected final byte getKind()
    {
        return (byte)(packedKind >> 4 & 0xf);
    }

    /**
     * With a non-empty array, only an exact match returns true.
     */
    protected final boolean isAllowed(int value)
    {
        if(allowedValues != null && allowedValues.length > 0)
        {
            for(int j = allowedValues.length - 1; j != -1; j--)
                if(allowedValues[j] == value)
                    return true;

        } else
        {
            return true;
        }
        return false;
    }
}
