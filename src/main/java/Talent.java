import javax.microedition.lcdui.Graphics;

public class Talent {

	static public Talent tiers[] = null;
	public byte[] nameId = null;
	public byte count = 0;
	public byte unusedA = 0;
	public byte unusedB = 0;
	public byte unusedC = 0;
	public byte unusedD = 0;
	public byte unusedE = 0;
	public byte unusedF = 0;

	/**
	 * Draws up to 15 pips, taken from the low nibble of count. Pips are placed right-aligned 6
	 * pixels apart, leftwards from cycleOffset-18, and pips below value0to60 are overdrawn as
	 * filled.
	 */
	public void drawPips(Graphics g, int x, int y, int cycleOffset, int value0to60, int frameHeight) {
		g.drawString(Battlefield.decodeText(nameId), x, y, Graphics.TOP | Graphics.LEFT);
		int iterations = (count & 0xf) - 1;
		for (int pip = iterations; pip != -1; pip--) {
			Battlefield.drawRegion(g, Battlefield.iconSheet, 32, 16, 8, 8, 0, cycleOffset - (3 - pip) * 6, y + frameHeight,
					Graphics.VCENTER | Graphics.RIGHT);
			if (pip < value0to60) {
				Battlefield.drawRegion(g, Battlefield.iconSheet, 40, 16, 8, 8, 0, cycleOffset - (3 - pip) * 6, y + frameHeight,
						Graphics.VCENTER | Graphics.RIGHT);
			}
		}
	}
}
