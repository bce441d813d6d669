/**
 * Plain state record; every field starts at its default value.
 */
public final class Cell {

	public byte kind = 0;

	public boolean visible = false;

	public short index = 0;

	public byte level = 0;

	public byte count = 0;

	public byte state = 0;

	public byte stage = 0;

	public short[] cells = null;

	public byte[] data = null;

	public byte row = 0;

	public byte col = 0;

	/**
	 * target and parent start at -1, while every other numeric field starts at 0.
	 */
	public short target = -1;

	public short parent = -1;

	/**
	 * Creates a fresh cell; the unit argument is not used.
	 */
	public Cell(Unit unit) {
	}
}
