import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * A levelled upgrade. Each level raises a world value, a party slot or a
 * party stat, depending on which of its indexes are set.
 */
public final class Card {

	/** Primary card table. */
	public static Card[] slots = null;

	/** Secondary card table. */
	public static Card[] allSlots = null;

	/** Encoded label, decoded by {@link GameWorld#lookupText}. */
	public byte[] label = null;

	/** Low nibble = maximum level, high nibble = current level. */
	public byte levels = 0;

	/** Bonus value applied per level. */
	public byte bonus = 0;

	/** 1-based index into {@link GameWorld#cellValues}; 0 for none. */
	public byte cellIndex = 0;

	/** 1-based slot set on every party member; 0 for none. */
	public byte unitIndex = 0;

	public byte tier = 0;

	public byte cost = 0;

	/** Which party stat this card boosts (1..5); 0 for none. */
	public byte effectType = 0;

	/**
	 * Attempts to raise the card by one level. The next level needs
	 * {@code currentLevel * 10 <= ownerLevel} unless {@code forced} is set.
	 *
	 * @return {@code true} if the upgrade succeeded
	 */
	public final boolean tryUpgrade(boolean firstTwoOnly, int ownerLevel,
				boolean forced) {
		// levels 0x13 means level 1 of 3: the upgrade needs ownerLevel of at least 10 unless
		// forced is set, and yields 0x23. A card at its maximum never upgrades.
		if (!((this.levels & 0x0F) > (this.levels >> 4 & 0x0F)
				&& ((this.levels >> 4 & 0x0F) * 10 <= ownerLevel || forced))) {
			return false;
		}

		this.levels = (byte) (this.levels & 0x0F
				| ((this.levels >> 4 & 0x0F) + 1) << 4);

		if (this.cellIndex > 0) {
			// An absolute value, not an increment: level 2 with bonus 5 stores 10.
			GameWorld.cellValues[this.cellIndex - 1] =
					(short) ((this.levels >> 4 & 0x0F) * this.bonus);
		}

		if (this.unitIndex > 0) {
			for (int i = 0; i < Target.party.length; ++i) {
				// firstTwoOnly limits the slot update to the first two party members;
				// forced skips it for everyone.
				if (!firstTwoOnly || i <= 1) {
					if (!forced) {
						Target.party[i].setSlot(this.unitIndex - 1,
								this.levels >> 4 & 0x0F);
					}
				}
			}
		}

		if (this.effectType > 0) {
			for (int i = 0; i < Target.party.length; ++i) {
				// A range or morale card zeroes its own bonus on every member before adding, so effect
				// types 4 and 5 hold only this bonus while types 1 to 3 accumulate.
				if (this.effectType == 4) Target.party[i].rngBonus = 0;
				if (this.effectType == 5) Target.party[i].moraleBonus = 0;
				switch (this.effectType) {
				case 1: Target.party[i].atkBonus += this.bonus; break;
				case 2: Target.party[i].defBonus += this.bonus; break;
				case 3: Target.party[i].spdBonus += this.bonus; break;
				case 4: Target.party[i].rngBonus += this.bonus; break;
				case 5: Target.party[i].moraleBonus += this.bonus; break;
				}
				Target.party[i].recalculate();
			}
		}
		return true;
	}

	/**
	 * Renders the card label with its level indicators.
	 */
	public final void draw(Graphics g, int cx, int cy, int totalW,
				int filled, int yOffset) {
		g.drawString(GameWorld.lookupText(this.label),
				cx, cy, Graphics.TOP | Graphics.LEFT);
		// One icon per maximum level, right to left; (3 - level) << 3 puts level 2 at totalW - 8
		// and level 0 at totalW - 24. Levels below filled get the overlay.
		for (int level = (this.levels & 0x0F) - 1; level != -1; --level) {
			g.drawRegion(GameWorld.spriteSheet, 32, 16, 8, 8,
					Sprite.TRANS_NONE, totalW - (3 - level << 3),
					cy + yOffset, Graphics.RIGHT | Graphics.VCENTER);
			if (level < filled) {
				g.drawRegion(GameWorld.spriteSheet, 40, 16, 8, 8,
						Sprite.TRANS_NONE, totalW - (3 - level << 3),
						cy + yOffset, Graphics.RIGHT | Graphics.VCENTER);
			}
		}
	}
}
