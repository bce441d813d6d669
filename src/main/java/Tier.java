import javax.microedition.lcdui.Graphics;

public class Tier {

	static public Tier tiers[] = null;
	public byte[] nameId = null;
	public byte count = 0;
	public byte imm_0 = 0;
	public byte imm_1 = 0;
	public byte imm_2 = 0;
	public byte imm_3 = 0;
	public byte imm_4 = 0;
	public byte imm_5 = 0;

	/**
	 * Draws up to 15 pips, taken from the low nibble of count. Pips are placed right-aligned 6
	 * pixels apart, leftwards from cycleOffset-18, and pips below value0to60 are overdrawn as
	 * filled.
	 */
	public void drawPips(Graphics g, int x, int y, int cycleOffset, int value0to60, int frameHeight) {
		g.drawString(Ui.decodeText(nameId), x, y, Graphics.TOP | Graphics.LEFT);
		int iterations = (count & 0xf) - 1;
		for (int pip = iterations; pip != -1; pip--) {
			Ui.drawRegion(g, Ui.sprites, 32, 16, 8, 8, 0, cycleOffset - (3 - pip) * 6, y + frameHeight,
					Graphics.VCENTER | Graphics.RIGHT);
			if (pip < value0to60) {
				Ui.drawRegion(g, Ui.sprites, 40, 16, 8, 8, 0, cycleOffset - (3 - pip) * 6, y + frameHeight,
						Graphics.VCENTER | Graphics.RIGHT);
			}
		}
	}
}
