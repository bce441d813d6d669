import javax.microedition.lcdui.Graphics;

/**
 * Character data stored by party.
 */
public final class Character {
  /**
   * Static, so drawHeader's loops share one counter across all characters.
   */
  private static int counter = 0;

  /* Character table */
  protected static Character[] roster = null;

  /* Character fields */
  protected int[] slotValues = null;
  /**
   * slotValues entries hold a skill id in bits 16-23 and its level in the low 16 bits. itemIds
   * entries hold an item id in bits 8-15 and a signed count in the low byte.
   */
  protected short[] itemIds = null;
  protected byte level = 0;

  /* Character data */
  protected byte icon = 0;
  protected byte[] nameBytes = null;
  /**
   * 0 is the base form. The slot, item and attack getters fall back to the character's own data or
   * the base form when this is 0.
   */
  private byte formIndex = 0; //Regular
  protected CharacterForm[] forms = null;
  protected byte flags = 0;
  protected byte mask = 0;

  /**
   * Create a new character info base.
   */
  protected final CharacterForm newForm() {
    //Create character form
    return new CharacterForm(this);
  }

  /**
   * Check if character lacks flag.
   */
  protected final boolean lacksFlag(final byte bits) {
    //Check if has flag
    if ((currentForm().flags&0xff&bits) == 0) {
      // True only when none of the given bits is set in the active form's flags.
      return true;
    }
    return false;
  }

  /**
   * Check if character has skill.
   */
  protected final boolean hasSlot(final int skill) {
    //Search for skill
    for (int i=slotValues.length-1; i != -1; --i) {
      //Check if skill found
      if (skill == ((slotValues[i]>>16)&0xff)) {
        return true;
      }
    }

    //Skill does not exist
    return false;
  }

  /**
   * Draw character info panel.
   */
  protected final void drawInfoPanel(final Graphics g,
      final int x, final int y,
      final int width, final int height,
      final boolean full, final boolean active) {
    //Set panel clip
    g.setClip(x, y, width, height);
    g.setColor(0x000000); 
    // cursorX is the running x cursor and cursorY the running y cursor.
    int cursorX = x;
    int cursorY = y;

    /* Draw entries */
    if (!full) {
      //Draw cost icon 
      GameScreen.drawRegion(g, GameScreen.iconSheet,
          32 + (((active) ? 0x00: 0x08)),
          48, 8, 16,
          cursorX, cursorY + (GameScreen.fontHeight>>1), Graphics.LEFT|Graphics.VCENTER);
      // Skips the 8-pixel icon plus a 4-pixel gap.
      cursorX += 12;

      //Draw character cost and icon
      g.drawString(GameScreen.formatNumber(formCost(), 1000),
          cursorX, cursorY, Graphics.LEFT|Graphics.TOP);
      cursorX += GameScreen.font.stringWidth(GameScreen.formatNumber(formCost(), 1000)) + 4;
      // Lowers the cursor so the 14-pixel dot diagram is centred on the text line.
      cursorY += (GameScreen.fontHeight>>1) - 7;
    }

    //Check character formation
    switch (formType()) {
    // Cases fall through. Formations 0 and 1 draw all nine dots of the 3 by 3 grid, 4 draws five,
    // 2 and 3 draw four, and 5 to 7 draw none.
    case 0:
    case 1:
      GameScreen.drawRegion(g, GameScreen.dotSheet,
          16, 0, 4, 4,
          cursorX, cursorY, Graphics.LEFT|Graphics.TOP);
      GameScreen.drawRegion(g, GameScreen.dotSheet,
          16, 0, 4, 4,
          cursorX + 10, cursorY,
          Graphics.LEFT|Graphics.TOP);
      GameScreen.drawRegion(g, GameScreen.dotSheet,
          16, 0, 4, 4,
          cursorX, cursorY + 10,
          Graphics.LEFT|Graphics.TOP);
      GameScreen.drawRegion(g, GameScreen.dotSheet,
          16, 0, 4, 4,
          cursorX + 10, cursorY + 10,
          Graphics.LEFT|Graphics.TOP);
    case 4:
      GameScreen.drawRegion(g, GameScreen.dotSheet,
          16, 0, 4, 4,
          cursorX + 10, cursorY + 5,
          Graphics.LEFT|Graphics.TOP);
    case 2:
    case 3:
      GameScreen.drawRegion(g, GameScreen.dotSheet,
          16, 0, 4, 4,
          cursorX + 5, cursorY,
          Graphics.LEFT|Graphics.TOP);
      GameScreen.drawRegion(g, GameScreen.dotSheet,
          16, 0, 4, 4,
          cursorX, cursorY + 5,
          Graphics.LEFT|Graphics.TOP);
      GameScreen.drawRegion(g, GameScreen.dotSheet,
          16, 0, 4, 4,
          cursorX + 5, cursorY + 5,
          Graphics.LEFT|Graphics.TOP);
      GameScreen.drawRegion(g, GameScreen.dotSheet,
          16, 0, 4, 4,
          cursorX + 5, cursorY + 10,
          Graphics.LEFT|Graphics.TOP);
    default:
      break;
    }
    // Skips the 16-pixel dot diagram. The attack shown is the larger of attackHigh and attackLow
    // plus one, so 3 and 5 show 6.
    cursorX += 16;
    cursorY = y;

    //Draw character attack
    g.drawString(GameScreen.formatNumber(
        ((attackHigh() > attackLow()) ? attackHigh() + 1: attackLow() + 1), 10),
        cursorX, cursorY, Graphics.LEFT|Graphics.TOP);
    // Leaves room for one digit plus a 4-pixel gap.
    cursorX += 4 + GameScreen.font.stringWidth("1");
    cursorY += (GameScreen.fontHeight>>1) - 4;

    //Draw attack icon and effect range
    GameScreen.drawRegion(g, GameScreen.iconSheet,
        80, 48, 16, 8,
        cursorX, cursorY, Graphics.LEFT|Graphics.TOP);
    cursorY = y;
    cursorX += 18;

    //Draw character effect range
    g.drawString(GameScreen.formatNumber(
        formRange(), 100),
        cursorX, cursorY, Graphics.LEFT|Graphics.TOP);
    cursorX = x;
    cursorY += 16;

    /* Draw character skills */
    //Check base form flag
    if (0 < forms.length && (forms[0].bonusFlags&0x80) == 0) {
      // Skill text is green while bit 0x80 of the base form's bonusFlags is clear, red otherwise.
      g.setColor(0x5E8F4B);
    } else {
      g.setColor(0xA70B0B);
    }

    //Check if any skills
    if (slotValues != null) {
      //Draw skills in list
      for (int i=0; i < slotValues.length; ++i) {
        //Check if skill has levels
        if (slotValue(i) == 0) {
          // Skills at level 0 are not listed.
          continue;
        }

        //Draw skill icon
        final int skill = (slotValues[i]>>16)&0xff;
        // Skill icons use cell skill+2 of a grid of 7-row columns starting at x 240. Skill 5 uses
        // x 256, y 0.
        GameScreen.drawRegion(g, GameScreen.iconSheet,
            240 + (((skill + 2)/7)<<4), ((skill + 2)%7)<<4, 16, 16,
            cursorX, cursorY + (GameScreen.fontHeight>>1), Graphics.LEFT|Graphics.VCENTER);

        //Draw skill effect strength
        g.drawString(GameScreen.formatNumber(
            slotValue(i), 100),
            cursorX + 16, cursorY,
            Graphics.LEFT|Graphics.TOP);
        // Rows are 17 pixels apart. When the next row would pass the bottom, a new column starts
        // to the right.
        cursorY += 17;

        //Check if offscreen
        if (cursorY + 8 >= y + height) {
          //Reset to next column to right
          cursorY = y + ((GameScreen.fontHeight < 16) ? 16: GameScreen.fontHeight);
          cursorX += GameScreen.font.stringWidth("99") + 16;

          //Check if offscreen
          if (cursorX + 16 > x + width) {
            // Returns from the whole method, so no items are drawn once the columns run out.
            return;
          }
        }
      }
    }

    //Check if any items
    if (itemIds != null) {
      //Draw items in list
      for (int i=0; i < itemIds.length; ++i) {
        //Check if item is owned
        if (itemCount(i) == 0) {
          continue;
        }

        //Draw item icon
        Item.items[itemKind(i)].drawFrame(g, cursorX, cursorY + (GameScreen.fontHeight>>1) - 8);
        // drawFrame may set its own 16 by 16 clip, so the panel clip is restored before the count
        // is drawn.
        g.setClip(x, y, width, height);
        // Positive counts are red, negative ones green.
        if (itemCount(i) > 0) {
          //Draw positive item count
          g.setColor(0xA70B0B); 
          g.drawString(GameScreen.formatNumber(itemCount(i), 100),
              cursorX + 16, cursorY,
              Graphics.LEFT|Graphics.TOP);
        } else {
          //Draw negative item count
          g.setColor(0x5E8F4B);
          g.drawString(GameScreen.formatNumber(itemCount(i), 100),
              cursorX + 16, cursorY,
              Graphics.LEFT|Graphics.TOP);
        }

        //Check for next column position
        cursorY += 17;

        //Check if offscreen
        if (cursorY + 8 >= y + height) {
          //Reset to next column to right
          cursorY = y + ((GameScreen.fontHeight < 16) ? 16: GameScreen.fontHeight);
          cursorX += GameScreen.font.stringWidth("99") + 16;

          //Check if offscreen
          if (cursorX + 16 > x + width) {
            return;
          }
        }
      }
    }
  }

  /**
   * Draw character info header.
   */
  protected final void drawHeader(final Graphics g,
      int x, int y, final int level, final int levels,
      final int width) {
    //Draw name
    g.drawString(GameScreen.decodeText(nameBytes),
        x, y, Graphics.LEFT|Graphics.TOP);

    //Draw form dots
    GameScreen.drawRegion(g, GameScreen.iconSheet,
        32, 16, 8, 8,
        x + width - 40, y + (GameScreen.fontHeight>>1),
        Graphics.LEFT|Graphics.VCENTER);
    // One empty dot per level up to levels, 6 pixels apart and never more than the number of
    // forms; the first dot is always drawn. The filled dots for the first level entries are then
    // drawn over them.
    counter = 1;
    while (counter < levels && counter < forms.length) {
      GameScreen.drawRegion(g, GameScreen.iconSheet,
          32, 16, 8, 8,
          x + width - 40 + counter*6,
          y + (GameScreen.fontHeight>>1),
          Graphics.LEFT|Graphics.VCENTER);
      ++counter;
    }

    //Draw marked form dots
    counter = 0;
    while (counter < level && counter < forms.length) {
      GameScreen.drawRegion(g, GameScreen.iconSheet,
          40, 16, 8, 8,
          x + width - 40 + counter*6,
          y + (GameScreen.fontHeight>>1),
          Graphics.LEFT|Graphics.VCENTER);
      ++counter;
    }

    //Draw icon position
    y += (GameScreen.fontHeight>>1) - 8;
    x = x + width - 16;

    //Check if character icon exists
    if (this.icon > 26) {
      return;
    }

    //Draw icon for character
    GameScreen.drawRegion(g, GameScreen.iconSheet,
        240 + ((this.icon + 2)/7<<4), ((this.icon + 2)%7<<4), 16, 16,
        x, y, Graphics.LEFT|Graphics.TOP);
  }

  /**
   * Select character form.
   */
  protected final void selectForm(final int index) {
    //Check if form exists
    if (index < forms.length) {
      // An index past the last form is ignored and the current form kept.
      formIndex = (byte) index;
    }
  }

  /**
   * Get active character form data.
   */
  protected final CharacterForm currentForm() {
    return forms[formIndex];
  }

  /**
   * Get character skill count.
   */
  protected final int slotValue(final int index) {
    //Check if from normal form
    if (formIndex == 0) {
      // The base form, and any form without its own slot values, use the character's own list.
      return 0xffff&slotValues[index];
    }

    //Check if slots are overwritten
    if (forms[formIndex].slotValues == null) {
      return 0xffff&slotValues[index];
    }

    //Get skill count from active form
    return 0xffff&forms[formIndex].slotValues[index];
  }

  /**
   * Get character item id.
   */
  protected final int itemKind(final int index) {
    return (itemIds[index]>>8)&0xff;
  }

  /**
   * Get character item count.
   */
  protected final int itemCount(final int index) {
    //Check if from normal form
    if (formIndex == 0) {
      if ((itemIds[index]&0xff&0x80) != 0) {
        // The low byte is a signed count, so 0xFD reads as -3 and 0x05 as 5. The id bits above it
        // do not affect the result.
        return -(-itemIds[index]&0x7f);
      } else {
        return (itemIds[index]&0x7f);
      }
    }

    //Check if items overwritten
    if (forms[formIndex].itemCounts == null) {
      if ((itemIds[index]&0xff&0x80) != 0) {
        return -(-itemIds[index]&0x7f);
      } else {
        return (itemIds[index]&0x7f);
      }
    }

    //Get item count from active form
    if ((forms[formIndex].itemCounts[index]&0xff&0x80) != 0) {
       return -(-forms[formIndex].itemCounts[index]&0x7f);
    } else {
      return (forms[formIndex].itemCounts[index]&0x7f);
    }
  }

  /**
   * Get character effect range.
   */
  protected final int formRange() {
    // typeRange packs the range in bits 0-3 and the formation in bits 4-6. Bit 7 says whether
    // attack adds to the base form.
    return (0xff&forms[formIndex].typeRange)&0xf;
  }

  /**
   * Get character formation.
   */
  protected final int formType() {
    return ((0xff&forms[formIndex].typeRange)>>4)&0x7;
  }

  /**
   * Get character max attack.
   */
  protected final int attackHigh() {
    //Check if from normal form
    if (formIndex <= 0) {
      // attack packs the max in its high nibble and the min in its low one, so 0x35 gives a max of
      // 3 and a min of 5.
      return (0xff&forms[formIndex].attack>>4)&0xf;
    }

    //Check if attack is overwritten
    if ((forms[formIndex].typeRange&0xff&0x80) == 0) {
      // With bit 7 clear the form's own value replaces the base form's. With it set the two are
      // added, so base 0x21 and form 0x12 give a max of 3.
      return (0xff&forms[formIndex].attack>>4)&0xf;
    }

    //Get attack from normal and active form
    return ((0xff&forms[0].attack>>4)&0xf)
        + ((0xff&forms[formIndex].attack>>4)&0xf);
  }

  /**
   * Get character min attack.
   */
  protected final int attackLow() {
    //Check if from normal form
    if (formIndex <= 0) {
      return (0xff&forms[formIndex].attack)&0xf;
    }

    //Check if attack is overwritten
    if ((forms[formIndex].typeRange&0xff&0x80) == 0) {
      return (0xff&forms[formIndex].attack)&0xf;
    }

    //Get attack from normal and active form
    return ((0xff&forms[0].attack)&0xf)
        + ((0xff&forms[formIndex].attack)&0xf);
  }

  /**
   * Get character MP cost.
   */
  protected final byte formCost() {
    return forms[formIndex].cost;
  }

  /**
   * Get character weight.
   */
  protected final byte formWeight() {
    return this.forms[formIndex].weight;
  }
}
