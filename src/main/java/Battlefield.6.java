/*
 * Saves and restores the whole game state in MIDP record stores named "VD_M" plus a slot number.
 * saveLevel writes units, monsters, the shared byte buffer, roster progress, skills, options and
 * ratings to a DataOutputStream in a fixed order, and writeRecord stores the bytes as the only
 * record of that store. loadLevel gets them back through readRecord and reads them in exactly the
 * same order, so any field added to one method must be added at the same place in the other. Both
 * methods work on shared static state here and in Unit2, Unit and Resources rather than returning
 * values.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Battlefield extends GameCanvas implements Runnable {

	public static int unused = 0;
	/**
	 * Byte array saved and restored whole, with its length as a 16-bit prefix; loadLevel never
	 * shrinks it below its current length.
	 */
	public static byte[] buffer;
	public static short currentBank = -1;
	public static int eventData = 0;
	public static Unit2 player;
	public static long currentTimeMs = 0L;
	private static int frameTimer = 0;
	public static int pendingEvent = 0;
	public static int currentMusic = -1;
	public static int lastMusic = -1;
	private static boolean firstLoad = true;
	private static int loopIdx = 0;
	public static boolean helpEnabled = true;
	public static boolean saveEnabled = true;
	public static boolean hintOn = true;
	public static boolean musicOn = true;
	public static boolean allowSkip = true;
	private static byte stateCode = 0;
	private static boolean dirty = true;
	/**
	 * Points at the party leader after a load; saveLevel finds the leader's index by reference
	 * equality with this field.
	 */
	private static Unit2 playerHero = null;
	/**
	 * Pixel coordinates stored in the save as value >> 4, so after a load they are always
	 * multiples of 16.
	 */
	private static int originX;
	private static int originY;
	/**
	 * Filled with the identity order 0..n-1 on load; its length is the number of active units and
	 * sets each monster's slot count.
	 */
	public static byte[] actorOrder = null;
	public static int playerX = 0;
	public static int playerY = 0;
	public static Unit[] monsters = null;
	private static Unit2 activeSprite = null;

	// Restores the game state stored in record store "VD_M" + slot.
	public static void loadLevel(int slot) {
		byte[]buf = null;
		buf = readRecord(new StringBuffer().append("VD_M").append(slot).toString(), 0);
		// readRecord returns null when the store is absent, and the stream is built before the try
		// block, so the slot should exist before this is called.
		ByteArrayInputStream bais = new ByteArrayInputStream(buf);
		DataInputStream dis = new DataInputStream(bais);
		try {
			Unit2.activeUnits = new Unit2[dis.readByte() & 0xFF];
			actorOrder = new byte[Unit2.activeUnits.length];
			for (int u = 0; u < Unit2.activeUnits.length; u++) {
				// Saved units are stored as indices into unitRoster, so the active entries share
				// objects with the roster rather than being copies.
				Unit2.activeUnits[u] = Unit2.unitRoster[dis.readByte() & 0xFF];
				// Positions are saved as tile bytes (pixel >> 4) and scaled back by 16; for
				// example posX 200 saves as 12 and loads as 192, within 0..4080.
				Unit2.activeUnits[u].posX = (dis.readByte() & 0xFF) << 4;
				Unit2.activeUnits[u].posY = (dis.readByte() & 0xFF) << 4;
				Unit2.activeUnits[u].prevX = Unit2.activeUnits[u].posX;
				Unit2.activeUnits[u].prevY = Unit2.activeUnits[u].posY;
				Unit2.activeUnits[u].highlighted = dis.readBoolean();
				Unit2.activeUnits[u].isDead = dis.readBoolean();
				Unit2.activeUnits[u].setDirection(dis.readByte());
				// The prev values set just above are overwritten by the saved ones; they only
				// matter if the stream ends between the two reads.
				Unit2.activeUnits[u].prevX = (dis.readByte() & 0xFF) << 4;
				Unit2.activeUnits[u].prevY = (dis.readByte() & 0xFF) << 4;
				actorOrder[u] = (byte)u;
			}
			int leader = dis.readByte() & 0xFF;
			player = Unit2.activeUnits[leader];
			// Skips the leader's level that saveLevel writes; level is rebuilt later from
			// experience by gainExp.
			dis.readInt();

			currentTimeMs = dis.readLong();
			activeSprite = player;
			playerHero = player;
			originX = (dis.readByte() & 0xFF) << 4;
			originY = (dis.readByte() & 0xFF) << 4;
			dirty = true;
			playerX = player.posX;
			// The player's reference point sits one tile (16 px) below its stored posY.
			playerY = player.posY + 16;
			int monsterCount = dis.readByte() & 0xFF;
			int maxSlots = 0;
			monsters = new Unit[monsterCount];
			for (int m = 0; m < monsters.length; m++) {
				int mIdx = dis.readByte() & 0xFF;
				// Each monster is a fresh copy of the pool template at the saved type index, with
				// saved state laid over it.
				monsters[m] = Unit.pool[mIdx].copy();
				int tx = (dis.readByte() & 0xFF) << 4;
				int ty = (dis.readByte() & 0xFF) << 4;
				monsters[m].tileX = tx;
				monsters[m].tileY = ty;
				int buffCnt = dis.readByte() & 0xFF;
				monsters[m].buffIds = new short[buffCnt];
				// An empty buff list is kept as null, matching saveLevel, which writes 0 for a
				// null list.
				if (monsters[m].buffIds.length == 0) {
					monsters[m].buffIds = null;
				} else
					for (int i = 0; i < monsters[m].buffIds.length; i++) {
						monsters[m].buffIds[i] = (short) (dis.readShort() & 0xFFFF);
					}
				// Slots are sized from the active unit count before reading. Any saved ints beyond
				// that size are read and dropped so the stream stays aligned.
				monsters[m].initSlots(actorOrder.length);
				int slotLen = dis.readByte() & 0xFF;
				for (int i = 0; i < slotLen; i++) {
					if (i < monsters[m].unitSlots.length)
						monsters[m].unitSlots[i] = dis.readInt();
					else
						dis.readInt();
				}
				monsters[m].setFacing(dis.readByte());
				// hp, mp and dead are assigned after reset(), so they are the last values written
				// to the monster.
				monsters[m].reset();
				monsters[m].hpPacked = dis.readInt();
				monsters[m].mpPacked = dis.readInt();
				monsters[m].dead = dis.readBoolean();
				if (maxSlots < monsters[m].getSlotCount())
					maxSlots = monsters[m].getSlotCount();
			}
			// The old image reference is released before the replacement is loaded, so both are
			// never held at the same time.
			Resources.images[1] = null;
			// Image 29 is used when the largest slot count among monsters is exactly 2, otherwise
			// image 30.
			Resources.images[1] = getImage(maxSlots == 2 ? 29 : 30);
			short q;
			// saveLevel always writes 0 here, so this loop normally reads nothing; it still
			// consumes any shorts counted.
			short unused2 = (short) (0xFFFF & dis.readShort());
			for (int i = 0; i < unused2; i++) {
				dis.readShort();
			}
			short bufLen = (short) (0xFFFF & dis.readShort());
			// Keeps at least the current array length, so a shorter saved buffer leaves the tail
			// bytes zero.
			buffer = new byte[bufLen < buffer.length ? buffer.length : bufLen];
			for (int i = 0; i < bufLen; i++) {
				buffer[i] = dis.readByte();
			}
			currentBank = (short) dis.readByte();
			for (int u = 0; u < Unit2.unitRoster.length; u++) {
				// Experience is replayed through gainExp instead of being assigned, which rebuilds
				// whatever gainExp derives from it.
				Unit2.unitRoster[u].gainExp(dis.readInt(), true);
				for (int qq = 0; qq < Unit2.unitRoster[u].gearSlots.length; qq++) {
					Unit2.unitRoster[u].gearSlots[qq][0] = dis.readShort();
					Unit2.unitRoster[u].gearSlots[qq][1] = dis.readShort();
					Unit2.unitRoster[u].gearSlots[qq][2] = dis.readShort();
					Unit2.unitRoster[u].gearSlots[qq][3] = dis.readShort();
					Unit2.unitRoster[u].gearSlots[qq][4] = dis.readShort();
				}
			}
			dis.readInt();
			q = (short) (0xFFFF & dis.readShort());
			// The queue is rebuilt from scratch; each saved entry is a short (Item.power) and an
			// unsigned byte (Item.quantity).
			Unit2.skillQueue = new Vector<Item>();
			for (int i = 0; i < q; i++) {
				Unit2.addSkillPoints(dis.readShort(), dis.readByte() & 0xFF);
			}
			for (int u = 0; u < Unit2.unitRoster.length; u++) {
				Unit2.unitRoster[u].learnedSkills = new short[dis.readByte() & 0xFF];
				for (int i = 0; i < Unit2.unitRoster[u].learnedSkills.length; i++) {
					Unit2.unitRoster[u].learnedSkills[i] = dis.readShort();
				}
				// As with buffs, no learned skills is stored as null, and a non-empty list is
				// sorted after loading.
				if (Unit2.unitRoster[u].learnedSkills.length == 0) {
					Unit2.unitRoster[u].learnedSkills = null;
				} else
					Unit2.sortSkills(Unit2.unitRoster[u].learnedSkills);
			}
			// Skips a counted block of bytes. saveLevel writes a count of 0, which starts i at -1
			// and skips the loop.
			for (int i = dis.readByte() - 1; i != -1; i--) {
				dis.readByte();
			}
			for (int u = 0; u < Unit2.unitRoster.length; u++) {
				byte sLen = dis.readByte();
				for (int i = 0; i < sLen; i++) {
					if (i < Unit2.unitRoster[u].skillSlots.length) {
						// Only the low 4 bits of each skill slot are saved. The upper 12 bits
						// already in the slot are kept and the saved nibble is merged in.
						Unit2.unitRoster[u].skillSlots[i] = (short) ((Unit2.unitRoster[u].skillSlots[i] &
										0xFFF0) | (dis.readByte() & 0xF));
					} else
						dis.readByte();
				}
				Unit2.unitRoster[u].unspentPoints = dis.readByte();
			}
			// The next reads skip the placeholder short and int and the unread booleans that
			// saveLevel writes, keeping the stream aligned.
			dis.readShort();
			dis.readInt();
			helpEnabled = dis.readBoolean();
			saveEnabled = dis.readBoolean();
			hintOn = dis.readBoolean();
			dis.readBoolean();
			dis.readBoolean();
			dis.readBoolean();
			dis.readBoolean();
			currentMusic = dis.readInt();
			lastMusic = dis.readInt();
			dis.readInt();
			// Health and energy are read from the last roster unit to the first, mirroring the
			// order saveLevel writes them.
			for (int u = Unit2.unitRoster.length - 1; u != -1; u--) {
				Unit2.unitRoster[u].health = dis.readInt();
				Unit2.unitRoster[u].energy = dis.readInt();
			}
			allowSkip = dis.readBoolean();
			player.setDirection(dis.readByte());
			for (int u = Unit2.activeUnits.length - 1; u != -1; u--) {
				Unit2.activeUnits[u].equipment = new short[dis.readByte() & 0xFF];
				if (Unit2.activeUnits[u].equipment.length == 0) {
					Unit2.activeUnits[u].equipment = null;
				} else
					for (int i = Unit2.activeUnits[u].equipment.length - 1; i != -1; i--) {
						Unit2.activeUnits[u].equipment[i] = dis.readShort();
					}
			}
			dis.readBoolean();
			for (int u = 0; u < Unit2.unitRoster.length; u++) {
				Unit2.unitRoster[u].attackRating = dis.readShort();
				Unit2.unitRoster[u].defenseRating = dis.readShort();
			}
			for (int u = 0; u < Unit2.unitRoster.length; u++) {
				Unit2.unitRoster[u].bonusAttack = dis.readByte();
				Unit2.unitRoster[u].bonusDefense = dis.readByte();
				Unit2.unitRoster[u].bonusSpeed = dis.readByte();
				Unit2.unitRoster[u].bonusMagic = dis.readByte();
				Unit2.unitRoster[u].bonusCrit = dis.readByte();
			}
			bais.close();
			dis.close();
			bais = null;
			dis = null;
		} catch (Exception e) {
		}
		// These steps run even if reading stopped early with an exception, so derived stats,
		// skills and draw order are always rebuilt from whatever was restored.
		for (int u = 0; u < Unit2.unitRoster.length; u++)
			Unit2.unitRoster[u].recalcStats();
		copySkills();
		sortUnitsByY();
		sortCreaturesByY();
		bais = null;
		dis = null;
		System.gc();
	}

	/**
	 * Probes VD_M0, VD_M1 and so on, stopping at the first missing store, and breaks once i
	 * reaches 2 before incrementing. With slots 0, 1 and 2 present the result is 2, so it never
	 * exceeds 2.
	 */
	public static byte countLevels() {
		byte i;
		for (i = 0;readRecord(new StringBuffer().append("VD_M").append(i).toString(), 0) != null; i++) { if (i >= 2)break;
		}
		return (byte) i;
	}

	/**
	 * Checks the store list first, so openRecordStore with create=false is only tried on an
	 * existing store. Returns null when the store is missing or on any RecordStoreException.
	 */
	public static byte[] readRecord(String name, int rec) {
		RecordStore recordStore = null;
		byte[] buffer = null;
		int unused = 0;
		boolean found = false;
		String[] recColl = RecordStore
				.listRecordStores();
		for (int i = 0; recColl != null && i < recColl.length; i++) {
			if (recColl[i].equals(name)) {
				found = true;
				break;
			}
		}
		if (found) {
			try {
				recordStore = RecordStore.openRecordStore(name, false);
				// Record IDs start at 1, so rec 0 maps to record 1, the single record written by
				// writeRecord with add=true.
				buffer = recordStore.getRecord(rec + 1);
			} catch (RecordStoreException ex) {
				ex.printStackTrace();
			}
		}
		if (recordStore != null) {
			try {
				recordStore.closeRecordStore();
			} catch (RecordStoreException ex) {
				ex.printStackTrace();
			}
		}
		recordStore = null;
		recColl = null;
		System.gc();
		return buffer;
	}

	/**
	 * Deletes the named store only if it is listed, and returns after the first match.
	 */
	private static void deleteStore(String name) {
		String[] recColl = RecordStore
				.listRecordStores();
		for (int i = 0; recColl != null && i < recColl.length; i++) {
			if (recColl[i].equals(name)) {
				try {
					RecordStore.deleteRecordStore(name);
				} catch (RecordStoreException ex) {
					ex.printStackTrace();
				}
				return;
			}
		}
	}

	/**
	 * Stores buffer[offset..] as a record, using len bytes or the whole buffer length when len <=
	 * 0. Any RecordStoreException is printed and clears firstLoad.
	 */
	public static void writeRecord(String name, byte[] buffer,
			int offset, int len, boolean add) {
		RecordStore recordStore = null;
		int unused = 0;
		boolean found = false;
		String[] recColl = RecordStore
				.listRecordStores();
		int i = 0;
		while (recColl != null && i < recColl.length) {
			if (recColl[i].equals(name)) {
				found = true;
				break;
			}
			i++;
		}
		if (found) {
			// With add set, an existing store is deleted and recreated, so the new data becomes
			// record 1 and is the one readRecord(name, 0) returns.
			if (add) {
				try {
					RecordStore.deleteRecordStore(recColl[i]);
					recordStore = RecordStore.openRecordStore(name,
							true);
					recordStore.addRecord(buffer, offset,
							len > 0 ? len : buffer.length);
				} catch (RecordStoreException ex) {
					ex.printStackTrace();
					firstLoad = false;
				}
			} else {
				// Without add, the data is appended as another record and earlier records stay.
				try {
					recordStore = RecordStore.openRecordStore(name,
							true);
					recordStore.addRecord(buffer, offset,
							len > 0 ? len : buffer.length);
				} catch (RecordStoreException ex) {
					ex.printStackTrace();
					firstLoad = false;
				}
			}
		} else {
			try {
				recordStore = RecordStore.openRecordStore(name,
						true);
				recordStore.addRecord(buffer, offset,
						len > 0 ? len : buffer.length);
			} catch (RecordStoreException ex) {
				ex.printStackTrace();
				firstLoad = false;
			}
		}
		if (recordStore != null) {
			try {
				recordStore.closeRecordStore();
			} catch (RecordStoreException ex) {
				ex.printStackTrace();
				firstLoad = false;
			}
		}
		recordStore = null;
		recColl = null;
		buffer = null;
		System.gc();
	}

	// Writes the game state to record store "VD_M" + slot, in the layout read by loadLevel.
	public static void saveLevel(int slot) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			// Stays 0 if playerHero is not among the active units.
			int leader = 0;
			dos.writeByte(Unit2.activeUnits.length);
			for (int u = 0; u < Unit2.activeUnits.length; u++) {
				// Counts roster entries up to the reference-equal one, which gives the roster
				// index loadLevel uses to find the unit again.
				int oIdx = 0;
				for (int mm = 0; mm < Unit2.unitRoster.length; mm++) {
					if (Unit2.activeUnits[u] == Unit2.unitRoster[mm]) {
						if (Unit2.activeUnits[u] == playerHero) {
							leader = u;
						}
						dos.writeByte(oIdx);
						// Pixel >> 4 stored in one byte; any sub-tile offset is lost and loadLevel
						// restores a multiple of 16.
						dos.writeByte(Unit2.activeUnits[u].posX >> 4);
						dos.writeByte(Unit2.activeUnits[u].posY >> 4);
						dos.writeBoolean(Unit2.activeUnits[u].highlighted);
						dos.writeBoolean(Unit2.activeUnits[u].isDead);
						dos.writeByte(Unit2.activeUnits[u].directionMask);
						dos.writeByte(Unit2.activeUnits[u].prevX >> 4);
						dos.writeByte(Unit2.activeUnits[u].prevY >> 4);
						break;
					} else
						oIdx++;
				}
			}
			dos.writeByte(leader);
			// Written for layout only; loadLevel reads and discards this int.
			dos.writeInt(playerHero.level);
			dos.writeLong(currentTimeMs);
			dos.writeByte(originX >> 4);
			dos.writeByte(originY >> 4);
			dos.writeByte(monsters.length);
			for (int m = 0; m < monsters.length; m++) {
				dos.writeByte(monsters[m].typeId);
				dos.writeByte(monsters[m].tileX >> 4);
				dos.writeByte(monsters[m].tileY >> 4);
				if (monsters[m].buffIds == null) {
					dos.writeByte(0);
				} else {
					dos.writeByte(monsters[m].buffIds.length);
					for (int i = 0; i < monsters[m].buffIds.length; i++) {
						dos.writeShort(monsters[m].buffIds[i]);
					}
				}
				// All slot ints are written; on load the count is compared with the newly sized
				// array, and any extra values are dropped.
				dos.writeByte(monsters[m].unitSlots.length);
				for (int i = 0; i < monsters[m].unitSlots.length; i++) {
					dos.writeInt(monsters[m].unitSlots[i]);
				}
				dos.writeByte(monsters[m].facing);
				dos.writeInt(monsters[m].hpPacked);
				dos.writeInt(monsters[m].mpPacked);
				dos.writeBoolean(monsters[m].dead);
			}
			short q;
			q = 0;
			// Zero count for the block that loadLevel skips, followed by the buffer length and
			// bytes.
			dos.writeShort(q);
			dos.writeShort(buffer.length);
			for (loopIdx = 0; loopIdx < buffer.length; loopIdx++) {
				dos.writeByte(buffer[loopIdx]);
			}
			dos.writeByte(currentBank);
			for (int u = 0; u < Unit2.unitRoster.length; u++) {
				dos.writeInt(Unit2.unitRoster[u].expGained);
				for (int qq = 0; qq < Unit2.unitRoster[u].gearSlots.length; qq++) {
					dos.writeShort(Unit2.unitRoster[u].gearSlots[qq][0]);
					dos.writeShort(Unit2.unitRoster[u].gearSlots[qq][1]);
					dos.writeShort(Unit2.unitRoster[u].gearSlots[qq][2]);
					dos.writeShort(Unit2.unitRoster[u].gearSlots[qq][3]);
					dos.writeShort(Unit2.unitRoster[u].gearSlots[qq][4]);
				}
			}
			// Placeholder int that loadLevel reads and discards.
			dos.writeInt(0);
			dos.writeShort(Unit2.skillQueue.size());
			Enumeration esq = Unit2.skillQueue.elements();
			while (esq.hasMoreElements()) {
				Item h = (Item) esq.nextElement();
				dos.writeShort(h.power);
				dos.writeByte(h.quantity);
			}
			for (int u = 0; u < Unit2.unitRoster.length; u++) {
				if (Unit2.unitRoster[u].learnedSkills != null) {
					dos.writeByte(Unit2.unitRoster[u].learnedSkills.length);
					for (int i = 0; i < Unit2.unitRoster[u].learnedSkills.length; i++) {
						dos.writeShort(Unit2.unitRoster[u].learnedSkills[i]);
					}
				} else {
					dos.writeByte(0);
				}
			}
			// Zero count, so loadLevel's byte-skipping loop reads nothing.
			dos.writeByte(0);
			for (int u = 0; u < Unit2.unitRoster.length; u++) {
				dos.writeByte(Unit2.unitRoster[u].skillSlots.length);
				for (int i = 0; i < Unit2.unitRoster[u].skillSlots.length; i++) {
					// Only the low nibble of each slot is persisted; loadLevel keeps its own upper
					// 12 bits.
					dos.writeByte(Unit2.unitRoster[u].skillSlots[i] & 0xF);
				}
				dos.writeByte(Unit2.unitRoster[u].unspentPoints);
			}
			// Placeholder short and int, both read and discarded on load.
			q = 0;
			dos.writeShort(q);
			q = 0;
			dos.writeInt(q);
			dos.writeBoolean(helpEnabled);
			dos.writeBoolean(saveEnabled);
			dos.writeBoolean(hintOn);
			// Three placeholder booleans, then musicOn. loadLevel reads all four and discards
			// them, so musicOn is not restored.
			dos.writeBoolean(false);
			dos.writeBoolean(false);
			dos.writeBoolean(false);
			dos.writeBoolean(musicOn);
			dos.writeInt(currentMusic);
			dos.writeInt(lastMusic);
			dos.writeInt(0);
			// Reverse roster order; loadLevel reads with the same reversed loop.
			for (int u = Unit2.unitRoster.length - 1; u != -1; u--) {
				dos.writeInt(Unit2.unitRoster[u].health);
				dos.writeInt(Unit2.unitRoster[u].energy);
			}
			dos.writeBoolean(allowSkip);
			dos.writeByte(player.directionMask);
			for (int u = Unit2.activeUnits.length - 1; u != -1; u--) {
				if (Unit2.activeUnits[u].equipment == null) {
					dos.writeByte(0);
				} else {
					dos.writeByte(Unit2.activeUnits[u].equipment.length);
					for (int i = Unit2.activeUnits[u].equipment.length - 1; i != -1; i--) {
						dos.writeShort(Unit2.activeUnits[u].equipment[i]);
					}
				}
			}
			dos.writeBoolean(false);
			for (int u = 0; u < Unit2.unitRoster.length; u++) {
				dos.writeShort(Unit2.unitRoster[u].attackRating);
				dos.writeShort(Unit2.unitRoster[u].defenseRating);
			}
			for (int u = 0; u < Unit2.unitRoster.length; u++) {
				dos.writeByte(Unit2.unitRoster[u].bonusAttack);
				dos.writeByte(Unit2.unitRoster[u].bonusDefense);
				dos.writeByte(Unit2.unitRoster[u].bonusSpeed);
				dos.writeByte(Unit2.unitRoster[u].bonusMagic);
				dos.writeByte(Unit2.unitRoster[u].bonusCrit);
			}
			dos.flush();
			dos.close();
		} catch (IOException e) {
		}
		// Length -1 stores the whole array, and add=true replaces any earlier save in this slot.
		writeRecord(new StringBuffer().append("VD_M").append(slot).toString(),
				baos.toByteArray(), 0, -1, true);
		try {
			dos.close();
			baos.close();
			baos = null;
			dos = null;
			System.gc();
		} catch (Exception e) {
		}
	}

}
