import javax.microedition.lcdui.Graphics;

public class Talent {

	static public Talent talents[] = null;
	public byte[] name = null;
	public byte maxLevel = 0;
	public byte bonusKind = 0;
	public byte unusedB = 0;
	public byte grantedSkill = 0;
	public byte statSlot = 0;
	public byte resistSlot = 0;
	public byte perLevel = 0;

	/**
	 * Draws up to 15 pips, taken from the low nibble of maxLevel. Pips are placed right-aligned 6
	 * pixels apart, leftwards from rightX-18, and pips below level are overdrawn as
	 * filled.
	 */
	public void drawPips(Graphics g, int x, int y, int rightX, int level, int yOffset) {
		g.drawString(Battlefield.decodeText(name), x, y, Graphics.TOP | Graphics.LEFT);
		int iterations = (maxLevel & 0xf) - 1;
		for (int pip = iterations; pip != -1; pip--) {
			Battlefield.drawRegion(g, Battlefield.iconSheet, 32, 16, 8, 8, 0, rightX - (3 - pip) * 6, y + yOffset,
					Graphics.VCENTER | Graphics.RIGHT);
			if (pip < level) {
				Battlefield.drawRegion(g, Battlefield.iconSheet, 40, 16, 8, 8, 0, rightX - (3 - pip) * 6, y + yOffset,
						Graphics.VCENTER | Graphics.RIGHT);
			}
		}
	}
}
