import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * A labelled row of pip characters.
 */
public class PipRow {
	/** Loaded pip rows. */
	public static PipRow[] allRows = null;

	public byte[] label = null;
	public byte pipCount = 0;
	public byte spare1 = 0;
	public byte spare2 = 0;
	public byte spare3 = 0;
	public byte spare4 = 0;
	public byte spare5 = 0;
	public byte spare6 = 0;

	/**
	 * Draws the label and the {@code filled} leading pips at the supplied
	 * coordinates.
	 */
	public void drawPips(Graphics graphics, int x, int y, int rightX, int filled, int textHeight) {
		graphics.drawString(UiAssets.toText(label), x, y, Graphics.TOP | Graphics.LEFT);
		// Only the low nibble of pipCount is used. Each pip's x is rightX - (3 - i) * 6, so with
		// four pips they end at rightX and are spaced 6 pixels apart.
		for (int i = (pipCount & 0xF) - 1; i != -1; i--) {
			graphics.drawRegion(UiAssets.sprites, 32, 16, 8, 8, Sprite.TRANS_NONE, rightX - (3 - i) * 6,
					y + textHeight, Graphics.VCENTER | Graphics.RIGHT);
			// A filled pip is drawn over the empty one for each index below filled.
			if (i < filled) {
				graphics.drawRegion(UiAssets.sprites, 40, 16, 8, 8, Sprite.TRANS_NONE,
						rightX - (3 - i) * 6, y + textHeight, Graphics.VCENTER | Graphics.RIGHT);
			}
		}
	}
}
