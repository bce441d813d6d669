/*
 * Draws one labelled row of pips: the label at x 8, then up to 15 pips, one for each count in the
 * low nibble of countByte. The first `filled` pips are shown as filled.
 */
import javax.microedition.lcdui.Graphics;

public final class StatRow
{

    protected static StatRow rowTemplates[] = null;
    protected byte labelBytes[] = null;
    protected byte countByte = 0;
    protected byte bonusOne = 0;
    protected byte bonusTwo = 0;
    protected byte bonusThree = 0;
    protected byte bonusFour = 0;
    protected byte bonusFive = 0;

    protected final void drawRow(Graphics g, int x, int y, int width, int filled, int offsetY)
    {
        g.drawString(GameScreen.toText(labelBytes), 8, y, 20);
        // Empty pips for the full count, filled pips over the first ones.
        for(int n = (countByte & 0xf) - 1; n != -1; n--)
        {
            // Pips are right-anchored at 114 - (3 - n) * 6, so a count of 4 puts them at 96, 102,
            // 108 and 114. Anchor 10 is VCENTER|RIGHT.
            GameScreen.drawRegion(g, GameScreen.spriteSheet, 32, 16, 8, 8, 114 - (3 - n) * 6, y + offsetY, 10);
            // Filled pips overlay the empty ones, starting from the leftmost.
            if(n < filled)
                GameScreen.drawRegion(g, GameScreen.spriteSheet, 40, 16, 8, 8, 114 - (3 - n) * 6, y + offsetY, 10);
        }

    }
}
