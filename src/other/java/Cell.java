/**
 * Plain state record; every field starts at its default value.
 */
public final class Cell {

	public byte kind = 0;

	public boolean hasAltMode = false;

	public short altEffect = 0;

	public byte level = 0;

	public byte count = 0;

	public byte pierceFlags = 0;

	public byte stage = 0;

	public short[] slotValues = null;

	public byte[] effectValues = null;

	public byte levelKind = 0;

	public byte attackDefense = 0;

	/**
	 * spriteIndex and poolIndex start at -1, while every other numeric field starts at 0.
	 */
	public short spriteIndex = -1;

	public short poolIndex = -1;

	/**
	 * Creates a fresh cell; the unit argument is not used.
	 */
	public Cell(Unit unit) {
	}
}
