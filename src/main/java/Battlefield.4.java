/*
 * Decodes the game's packed data resources into static tables held by other classes. loadGameData
 * reads "/game.dat" into the shared dataBuffer and then passes a single offset through a fixed
 * chain of private readers. Each reader decodes one table and returns the offset just past the
 * bytes it used, so the readers must run in exactly this order. Loading progress and a status text
 * go into static fields, with immediateRepaint set so a loading screen can show them. Dialog
 * blocks are copied into a record store once, guarded by a flag record.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class Battlefield extends GameCanvas implements Runnable
	{
	public static Effect2 primaryEffect = null;
	public static Effect2 secondaryEffect = null;
	
	public static int actionIdx = 0;
	public static short currentStage = 0;
	/**
	 * One bit per entry: loadGameData sizes it from the 16-bit count in header bytes 5 and 6.
	 */
	public static byte[] buffer;
	/**
	 * Set from byte 0 of game.dat.
	 */
	public static short currentBank = -1;
	private static int widthUnit;
	private static int heightUnit;
	private static int areaUnit;
	public static int tickCount;
	public static boolean immediateRepaint = false;
	private long begin;
	public static boolean gameOver = false;
	public static byte chapter = 0;
	private static byte chapterCode = 1;
	/**
	 * Holds whichever resource was loaded last. Every reader indexes into it, so it must hold
	 * game.dat while they run.
	 */
	private static byte[] dataBuffer = null;
	public static Image faceImage = null;
	/**
	 * loadGameData always sets this to true.
	 */
	private static boolean firstLoad = true;
	public static boolean musicEnabled = true;
	public static byte loadProgress = 0;
	public static String loadingMessage = "";
	private static boolean initialized = false;
	
	/**
	 * firstTime gates the sprite, image, face and dialog loading. The tables from game.dat are
	 * decoded on every call.
	 */
	public static void loadGameData(boolean firstTime) {
		boolean reloadNPCs = true;
		int dp;
		firstLoad = reloadNPCs;
		releaseCaches();
		loadingMessage = "Create Sprites";
		immediateRepaint = true;
		if (firstTime) {
			loadBattleSprites();
		}
		loadingMessage = "Init Graphics";
		immediateRepaint = true;
		
		loadProgress = 28;
		
		loadingMessage = "Loading Items";
		immediateRepaint = true;
		loadItemData();
		loadProgress = 35;
		loadingMessage = "Loading NPCs";
		immediateRepaint = true;
		System.gc();
		loadResource("/game.dat");
		// Big-endian unsigned count. For example, bytes 0x01,0x2C give 300, so buffer gets 300/8+1
		// = 38 bytes.
		int buf = (dataBuffer[5] & 255) << 8 | dataBuffer[6] & 255;
		buffer = new byte[buf / 8 + 1];
		
		loadProgress = 37;
		if (firstTime) {
			// Only slot 0 is filled; slot 1 is passed on as null.
			Image[] imgs = new Image[2];
			imgs[0] = getImage(28);
			System.gc();
			Resources.setImages(imgs);
			imgs = null;
		}
		loadProgress = 55;
		immediateRepaint = true;
		loadingMessage = "Loading Faces";
		if (firstTime) {
			faceImage = getImage(31);
			System.gc();
		}
		loadProgress = 60;
		loadingMessage = "Init Dialogs";
		immediateRepaint = true;
		// The dialogs are copied only when no VDMFlag record exists yet. The loop also stops early
		// once VD.destroying is set.
		if (firstTime && !VD.destroying) {
			byte[] flg = readRecord("VDMFlag", 0);
			if (flg == null) {
				deleteStore("VDMDialog");
				// loadResource replaces dataBuffer, so game.dat is parked in tmp and restored
				// below. The readers that follow depend on getting it back.
				byte[] tmp = dataBuffer;
				dataBuffer = null;
				loadResource("/story.dat");
				loadProgress = 65;
				// copy every dialog block listed in game.dat's index from story.dat into the record store
				for (int i = 0; i < ((tmp[11] & 255) << 8 | tmp[12] & 255)
				&& !VD.destroying; i++) {
					// Index entries are 5 bytes each, starting at offset 13; entry i begins at
					// 13+5i. Bytes 2–4 form a 24-bit value that becomes the third argument, and
					// bytes 0–1 a 16-bit value that becomes the fourth.
					writeRecord("VDMDialog", dataBuffer,
					(tmp[13 + i * 5 + 2] & 255)
					<< 16 | (tmp[13 + i * 5 + 3] & 255) << 8
					| tmp[13 + i * 5 + 4] & 255,
					(tmp[13 + i * 5] & 255) << 8
					| tmp[13 + i * 5 + 1] & 255,
					false);
				}
				
				dataBuffer = null;
				dataBuffer = tmp;
				tmp = null;
				System.gc();
			} else {
				
				System.err.println("Dialog muss nicht geladen werden");
			}
		}
		
		loadProgress = 80;
		immediateRepaint = true;
		currentBank = (short) dataBuffer[0];
		// The string tables start right after the index. With 4 index entries, they start at
		// 13+4*5 = 33.
		int dptr = 13 + ((dataBuffer[11] & 255) << 8 | dataBuffer[12] & 255) * 5;
		dp = readStrings(dptr);
		loadProgress = 82;
		loadingMessage = "Init Battlesystem";
		immediateRepaint = true;
		dp = readDialogs(dp);
		loadProgress = 85;
		loadingMessage = "Create Skills";
		immediateRepaint = true;
		dp = readMonsters(dp);
		loadProgress = 87;
		loadingMessage = "Create Enemies";
		immediateRepaint = true;
		dp = readItems(dp);
		loadProgress = 90;
		loadingMessage = "Create Heros";
		immediateRepaint = true;
		dp = decodeUnits(dp);
		loadProgress = 92;
		loadingMessage = "Create Talents";
		immediateRepaint = true;
		// This first group of talents is read into Tier objects that are not stored here; the loop
		// moves dp past their bytes. The second group is kept in Tier.tiers.
		int ntal = dataBuffer[dp++] & 255;
		for (int i = ntal - 1; i != -1; i--) {
			Tier t = new Tier();
			dp = readTalent(t, dp);
		}
		
		int tcnt = dataBuffer[dp++] & 255;
		Tier.tiers = new Tier[tcnt];
		for (int i = 0; i < Tier.tiers.length; i++) {
			Tier.tiers[i] = new Tier();
			dp = readTalent(Tier.tiers[i], dp);
		}
		loadProgress = 95;
		loadingMessage = "Create Menu";
		immediateRepaint = true;
		
		dp = readMapGroups(dp);
		loadProgress = 90;
		immediateRepaint = true;
		dp = readEventGroups(dp);
		loadProgress = 97;
		immediateRepaint = true;
		// Runs only after every table has been decoded.
		for (int i = 0; i < Unit2.unitRoster.length; i++) {
			Unit2.unitRoster[i].recalcStats();
		}
		
		// firstLoad is always true at this point. If the flag record is missing, it is written, so
		// the dialog copy above is skipped on later first loads.
		if (firstLoad) {
			byte[] flg = readRecord("VDMFlag", 0);
			if (flg == null && !VD.destroying)
				writeRecord("VDMFlag", new byte[1], 0, -1, true);
		}
		System.gc();
	}
	
	/**
	 * True only in stage 8 while chapter equals chapterCode, which the shown code never changes
	 * from 1.
	 */
	public static boolean isInBattleState() {
		return currentStage == 8 && chapter == chapterCode;
	}
	
	/**
	 * Layout: a count byte, then for each sprite a type byte and a path count. Each path has a
	 * length byte followed by 3 bytes per entry.
	 */
	private static int readMapGroups(int dp) {
		int limit = dataBuffer[dp++] & 255;
		Effect2.sprites = new Effect2[limit];
		int dst = 0;
		int src = 0;
		for (int i = 0; i < Effect2.sprites.length; i++) {
			Effect2 s = new Effect2();
			Effect2.sprites[i] = s;
			s.type = dataBuffer[dp++];
			s.pathFrames = new int[dataBuffer[dp++] & 255][0];
			for (int j = 0; j < s.pathFrames.length; j++) {
				s.pathFrames[j] = new int[dataBuffer[dp++] & 255];
				for (int k = 0; k < s.pathFrames[j].length; k++) {
					// three bytes packed into one int, with the sign bits of the upper two moved up
					dst = dataBuffer[dp++] & 255;
					src = dataBuffer[dp++];
					// Worked case: the bytes 0x05,0x81,0x02 give 5 | 1<<25 | 1<<16 | 2<<8 =
					// 0x02010205.
					dst |= (src & 128) << 18 | (src & 127) << 16;
					src = dataBuffer[dp++];
					dst |= (src & 128) << 17 | (src & 127) << 8;
					s.pathFrames[j][k] = dst;
				}
			}
		}
		limit = 0;
		dst = 0;
		src = 0;
		System.gc();
		return dp;
	}
	
	/**
	 * For each pool entry: a type byte, a frame count, and one unsigned byte (0–255) per frame.
	 */
	private static int readEventGroups(int dp) {
		int limit = dataBuffer[dp++] & 255;
		Effect2.pool = new Effect2[limit];
		int off = 0;
		int rc = 0;
		for (int i = 0; i < Effect2.pool.length; i++) {
			Effect2 s = new Effect2();
			Effect2.pool[i] = s;
			s.type = dataBuffer[dp++];
			s.frames = new int[dataBuffer[dp++]];
			for (int j = 0; j < s.frames.length; j++) {
				s.frames[j] = dataBuffer[dp++] & 255;
			}
		}
		limit = 0;
		rc = 0;
		off = 0;
		System.gc();
		return dp;
	}
	
	/**
	 * Each row's length is the low 7 bits of its length byte, so a row holds at most 127 bytes;
	 * the top bit is ignored.
	 */
	private static int readStrings(int dp) {
		int rows = dataBuffer[dp] & 255;
		Item.tileRows = new byte[rows][0];
		dp++;
		for (int i = 0; i < Item.tileRows.length; i++) {
			int cols = dataBuffer[dp] & 127;
			Item.tileRows[i] = new byte[cols];
			dp++;
			System.arraycopy(dataBuffer, dp,
			Item.tileRows[i], 0, Item.tileRows[i].length);
			dp += Item.tileRows[i].length;
		}
		return dp;
	}
	
	private static int readDialogs(int dp) {
		int limit = dataBuffer[dp++] & 255;
		Effect.types = new Effect[limit];
		Effect t = null;
		int b = 0;
		for (int i = 0; i < Effect.types.length; i++) {
			t = new Effect();
			Effect.types[i] = t;
			// The top 3 bits give kind and the low 5 bits give the frame count. For example, 0xA3
			// gives kind 5 and 3 frames.
			t.kind = (byte) (dataBuffer[dp] >> 5 & 7);
			t.frames = new byte[dataBuffer[dp] & 31];
			dp++;
			System.arraycopy(dataBuffer, dp, t.frames, 0,
			t.frames.length);
			dp += t.frames.length;
			// In one byte, the top bit marks solid and the low 7 bits hold hitPoints.
			t.solid = (dataBuffer[dp] & 128) != 0;
			t.hitPoints = (byte) (dataBuffer[dp++] & 127);
			// the first entry carries no further data
			if (i <= 0)
				continue;
			// Each set bit, from 128 down to 1, means that stat follows in the stream. Bit 64 adds
			// two bytes: attack and then defense.
			b = dataBuffer[dp++];
			if ((b & 128) != 0) {
				t.speed = dataBuffer[dp++];
			}
			if ((b & 64) != 0) {
				t.attack = dataBuffer[dp++];
				t.defense = dataBuffer[dp++];
			}
			if ((b & 32) != 0) {
				t.dropChance = dataBuffer[dp++];
			}
			if ((b & 16) != 0) {
				t.maxHealth = dataBuffer[dp++];
			}
			if ((b & 8) != 0) {
				t.maxMana = dataBuffer[dp++];
			}
			if ((b & 4) != 0) {
				t.maxStamina = dataBuffer[dp++];
			}
			if ((b & 2) != 0) {
				t.maxEnergy = dataBuffer[dp++];
			}
			if ((b & 1) != 0) {
				t.maxMorale = dataBuffer[dp++];
			}
			// The high nibble is level and the low nibble is experience.
			t.level = (byte) (dataBuffer[dp] >> 4 & 15);
			t.experience = (byte) (dataBuffer[dp++] & 15);
			if (i <= 0)
				continue;
			t.spriteIndex = dataBuffer[dp++];
			b = dataBuffer[dp++];
			if ((b & 128) != 0) {
				t.abilities = new short[dataBuffer[dp++] & 255];
				dp = readShortArray(t.abilities, dp);
			}
			// Bits 5–6 of b go to team bits 0–1 and bit 4 goes to the byte's sign bit. For
			// example, b = 0x70 gives team 0x83, so the cooldown is read.
			t.team = (byte) (b >> 5 & 3);
			t.team |= (byte) ((b >> 4 & 1) << 7);
			if ((t.team & 3) != 0) {
				t.cooldown = dataBuffer[dp++];
				if (t.solid) {
					t.range = dataBuffer[dp++];
					t.rarity = dataBuffer[dp++];
				}
			}
			// Same scheme as team, one field lower: bits 2–3 become weight bits 0–1, and bit 1
			// becomes bit 7.
			t.weight = (byte) (b >> 2 & 3);
			t.weight |= (byte) ((b >> 1 & 1) << 7);
			if ((t.weight & 3) != 0) {
				t.value = dataBuffer[dp++];
				if (t.solid) {
					t.tier = dataBuffer[dp++];
					t.flags = dataBuffer[dp++];
				}
			}
		}
		t = null;
		b = 0;
		System.gc();
		return dp;
	}
	
	private static int readMonsters(int dp) {
		Formation.entries = new Formation[dataBuffer[dp++] & 255];
		Formation m = null;
		byte[] str = null;
		int off = 0;
		int b = 0;
		for (int i = 0; i < Formation.entries.length; i++) {
			m = new Formation();
			Formation.entries[i] = m;
			m.label = new byte[dataBuffer[dp] & 31];
			dp++;
			System.arraycopy(dataBuffer, dp, m.label, 0,
			m.label.length);
			dp += m.label.length;
			off = dp++;
			// Bits 6–7 give the number of infos minus one (1 to 4). Bits 4–5 give tier, bit 3
			// gives rank, and bits 0–2 go into b.
			m.infos = new TileInfo[(dataBuffer[off] >> 6 & 3) + 1];
			m.infos[0] = m.createInfo();
			m.tier = (byte) (dataBuffer[off] >> 4 & 3);
			m.rank = (byte) (dataBuffer[off] >> 3 & 1);
			m.infos[0].sprite = dataBuffer[dp++];
			m.infos[0].palette = (byte) (dataBuffer[dp] >> 4 & 15);
			m.infos[0].flipFlags = (byte) ((dataBuffer[dp] >> 2
			& 1) << 4);
			m.infos[0].flipFlags |= (byte) (dataBuffer[dp] >> 1 & 1);
			// b gathers the low 3 bits of the first header byte and, as bit 3, bit 0 of the
			// second. Bit 1 governs strength, 2 rangeCost, 4 moveCost and 8 tiles.
			b = (byte) (dataBuffer[off] & 7
			| (dataBuffer[dp] & 1) << 3);
			off = 0;
			// Bit 3 of the second byte says a shade byte follows.
			if ((dataBuffer[dp++] & 8) != 0) {
				m.infos[0].shade = dataBuffer[dp++];
			}
			m.infos[0].kindCode = dataBuffer[dp++];
			m.infos[0].blocked = (b & 1) != 0;
			if ((b & 1) != 0) {
				m.infos[0].strength = (short) (dataBuffer[dp++] << 4
				| dataBuffer[dp++]);
			}
			m.unitIds = new int[dataBuffer[dp++] & 255];
			dp = readMediumIntArray(m.unitIds, dp);
			if ((b & 8) != 0) {
				m.tiles = new short[dataBuffer[dp++] & 255];
				dp = readShortArray(m.tiles, dp);
			} else {

				m.tiles = new short[0];
			}
			
			// The two offset fields are split across two bytes. With the bytes 0x35,0xA7 and a
			// non-zero tier, offsetA = 0x30|0x07 = 0x37 and offsetB = 0x50|0x0A = 0x5A. When tier
			// is 0, offsetA keeps only 0x30.
			m.infos[0].offsetA = (byte) (dataBuffer[dp] & 112
			| ((m.tier == 0) ? 0 : (dataBuffer[dp + 1] & 15)));
			m.infos[0].offsetB = (byte) ((dataBuffer[dp] & 15) << 4
			| (dataBuffer[dp + 1] & 240) >> 4);
			dp += 2;
			if ((b & 4) != 0) {
				m.infos[0].moveCost = (short) (dataBuffer[dp++] << 4
				| dataBuffer[dp++] & 15);
			}
			if ((b & 2) != 0) {
				m.infos[0].rangeCost = (short) (dataBuffer[dp++] << 4
				| dataBuffer[dp++] & 15);
			}
			// The low 2 bits give level and the upper 6 bits give count.
			m.level = (byte) (dataBuffer[dp] & 3);
			m.count = (byte) (dataBuffer[dp++] >> 2 & 63);
			// further entries only store what differs from the first one
			for (int j = 1; j < m.infos.length; j++) {
				m.infos[j] = m.createInfo();
				// a and c are flag bytes. A set bit reads the field from the stream; a clear bit
				// copies it from infos[0].
				byte a = dataBuffer[dp++];
				byte c = dataBuffer[dp++];
				if ((a & 8) != 0) {
					m.infos[j].palette = (byte) (dataBuffer[dp++] >> 4
					& 15);
				} else {
					
					m.infos[j].palette = m.infos[0].palette;
				}
				// When a's bit 7 is set but c's bit 7 is clear, shade is neither read nor copied.
				if ((a & 128) != 0) {
					if ((c & 128) != 0) {
						m.infos[j].shade = dataBuffer[dp++];
					}
				} else {
					
					m.infos[j].shade = m.infos[0].shade;
				}
				
				if ((a & 64) != 0) {
					m.infos[j].kindCode = dataBuffer[dp++];
					m.infos[j].flipFlags = (byte) ((c & 64) >> 2);
				} else {
					
					m.infos[j].kindCode = m.infos[0].kindCode;
					
					m.infos[j].flipFlags = (byte) (m.infos[0].flipFlags
					& 240);
				}
				
				if ((a & 32) != 0) {
					m.infos[j].blocked = (c & 8) != 0;
					if ((c & 8) != 0) {
						m.infos[j].strength = (short) (dataBuffer[dp++] << 4
						| dataBuffer[dp++]);
						m.infos[j].flipFlags |= (byte) ((c & 32) >> 5);
					}
				} else {
					m.infos[j].blocked = m.infos[0].blocked;
					m.infos[j].strength = m.infos[0].strength;
					
					m.infos[j].flipFlags |= (byte) (m.infos[0].flipFlags & 15);
				}
				
				if ((a & 16) != 0) {
					m.infos[j].sprite = dataBuffer[dp++];
				} else {
					m.infos[j].sprite = m.infos[0].sprite;
				}
				
				if ((c & 16) != 0) {
					m.infos[j].offsetA = (byte) (dataBuffer[dp] & 15);
				} else {
					
					m.infos[j].offsetA = (byte) (m.infos[0].offsetA & 15);
				}
				// The offset byte is shared by c's bit 4 and a's bit 2. When its bit 4 is clear,
				// entry 0's upper bits are reused and bit 7 is set as a marker.
				if ((a & 4) != 0) {
					
					if ((dataBuffer[dp] & 16) != 0) {
						m.infos[j].offsetA |= (byte) (dataBuffer[dp] & 112);
					} else {
						
						m.infos[j].offsetA |= m.infos[0].offsetA & 112;
						
						m.infos[j].offsetA |= 128;
					}
					
					m.infos[j].offsetB = dataBuffer[dp + 1];
					dp++;
				} else {
					
					m.infos[j].offsetA |= m.infos[0].offsetA & 112;
					m.infos[j].offsetB = m.infos[0].offsetB;
				}
				// The shared offset byte is consumed once, whichever flag caused it to be read.
				if ((c & 16) != 0 || (a & 4) != 0) {
					
					dp++;
				}
				off = 0;
				if ((c & 4) != 0) {
					// values derived from the base table, scaled by a signed percentage
					m.infos[j].scaledTiles = new short[m.unitIds.length];
					off = dataBuffer[dp++] & 255;
					off = ((off & 128) != 0) ? -off : off;
					for (int k = m.unitIds.length - 1; k != -1; k--) {
						
						m.infos[j].scaledTiles[k] = (short) (m.unitIds[k] & 65535);
						
						m.infos[j].scaledTiles[k] = (short) (m.infos[j].scaledTiles[k] + m.infos[j].scaledTiles[k]
						* off / 100);
					}
				}
				else if ((a & 2) != 0) {
					
					m.infos[j].scaledTiles = new short[m.unitIds.length];
					dp = readShortArray(m.infos[j].scaledTiles, dp);
				}
				off = 0;
				if ((c & 2) != 0) {
					
					// Works like scaledTiles but starts from the low byte of each tiles value, so
					// the results wrap to byte range.
					m.infos[j].scaledBytes = new byte[m.tiles.length];
					off = dataBuffer[dp++] & 255;
					off = ((off & 128) != 0) ? -off : off;
					for (int k = m.tiles.length - 1; k != -1; k--) {
						
						m.infos[j].scaledBytes[k] = (byte) (m.tiles[k] & 255);
						
						m.infos[j].scaledBytes[k] = (byte) (m.infos[j].scaledBytes[k] + m.infos[j].scaledBytes[k]
						* off / 100);
					}
					
				} else if ((a & 1) != 0) {
					m.infos[j].scaledBytes = new byte[m.tiles.length];
					System.arraycopy(dataBuffer, dp, m.infos[j].scaledBytes,
					0, m.infos[j].scaledBytes.length);
					dp += m.infos[j].scaledBytes.length;
				}
				// The top bit means an override follows in the low 7 bits, scaled by 16. For
				// example, 0x85 gives 80; otherwise entry 0's cost is copied.
				off = dataBuffer[dp++];
				if ((off & 128) != 0) {
					m.infos[j].moveCost = (short) ((off & 127) << 4);
				} else {
					m.infos[j].moveCost = m.infos[0].moveCost;
				}
				off = dataBuffer[dp++];
				if ((off & 128) != 0) {
					m.infos[j].rangeCost = (short) ((off & 127) << 4);
				} else {
					m.infos[j].rangeCost = m.infos[0].rangeCost;
				}
			}
		}
		m = null;
		str = null;
		off = 0;
		System.gc();
		return dp;
	}
	
	private static int readItems(int dp) {
		int count = dataBuffer[dp++] & 255;
		Unit.pool = new Unit[count];
		Unit sk = null;
		byte[] bb = null;
		int off = 0;
		int b = 0;
		for (int i = 0; i < Unit.pool.length; i++) {
			sk = new Unit();
			sk.typeId = i;
			Unit.pool[i] = sk;
			sk.animSequence = new byte[dataBuffer[dp] & 255];
			dp++;
			System.arraycopy(dataBuffer, dp, sk.animSequence,
			0, sk.animSequence.length);
			dp += sk.animSequence.length;
			// attackPower is a 12-bit value: a full byte shifted left by 4, plus the next byte's
			// high nibble. For example, 0x12,0x3F gives 0x123. The low nibble and one more byte
			// are then skipped.
			sk.attackPower = (short) (dataBuffer[dp++] << 4);
			sk.attackPower |= (short) (dataBuffer[dp] >> 4 & 15);
			dp++;
			dp++;
			sk.attackRange = (short) dataBuffer[dp++];
			b = dataBuffer[dp++];
			// The high nibble plus one gives owner, 1 to 16. Bits 3, 2 and 1 of b select the
			// optional resist, unusedTable and immuneTypes arrays.
			sk.owner = (byte) ((b >> 4 & 15) + 1);
			sk.skillTable = new int[dataBuffer[dp++] & 255];
			for (int j = 0; j < sk.skillTable.length; j++) {
				// The first byte fills bits 24–31 and the top 7 bits of the second fill bits
				// 16–22. If bit 0 of the second byte is set, a third byte fills bits 0–7. For
				// example, 0x02,0x05,0x40 gives 0x02020040.
				sk.skillTable[j] = dataBuffer[dp++] << 24;
				sk.skillTable[j] |= (dataBuffer[dp] & 254) << 15;
				if ((dataBuffer[dp++] & 1) != 0) {
					sk.skillTable[j] |= dataBuffer[dp++] & 255;
				}
			}
			sk.armorTable = new int[dataBuffer[dp++] & 255];
			off = dp;
			dp = readMediumIntArray(sk.armorTable, off);
			if ((b & 8) != 0) {
				sk.resistTable = new short[dataBuffer[dp++] & 255];
				dp = readShortArray(sk.resistTable, dp);
			}
			if ((b & 4) != 0) {
				sk.unusedTable = new short[dataBuffer[dp++] & 255];
				dp = readShortArray(sk.unusedTable, dp);
			}
			if ((b & 2) != 0) {
				sk.immuneTypes = new byte[dataBuffer[dp++] & 255];
				System.arraycopy(dataBuffer, dp, sk.immuneTypes,
				0, sk.immuneTypes.length);
				dp += sk.immuneTypes.length;
			}
			sk.blockTable = new short[dataBuffer[dp++] & 255];
			dp = readShortArray(sk.blockTable, dp);
			// the following stats are bit-packed across byte boundaries
			sk.setHpPacked((short) ((short) ((dataBuffer[dp++] & 255) << 3)
			| (short) ((dataBuffer[dp] & 224) >> 5)));
			sk.setMpPacked((short) ((short) ((dataBuffer[dp++] & 31) << 6)
			| (short) ((dataBuffer[dp] & 254) >> 2)));
			b = (short) ((short) ((dataBuffer[dp++] & 3) << 8)
			| (short) (dataBuffer[dp++] & 255));
			sk.setCombatBits((byte) ((b & 512) >> 2 | b & 31),
			(byte) ((b & 480) >> 5));
			// The next eight values are 7 bits each, packed back to back, so they fill exactly
			// seven bytes. Each field takes the bits the previous one left in the current byte and
			// the rest from the next byte.
			sk.baseHp = (byte) (dataBuffer[dp] >> 1 & 127);
			sk.baseMp = (byte) ((dataBuffer[dp++] & 1) << 6);
			sk.baseMp |= (byte) ((dataBuffer[dp] & 252) >> 2);
			sk.baseArmor = (byte) ((dataBuffer[dp++] & 3) << 5);
			sk.baseArmor |= (byte) ((dataBuffer[dp] & 248) >> 3);
			sk.baseSpeed = (byte) ((dataBuffer[dp++] & 7) << 4);
			sk.baseSpeed |= (byte) ((dataBuffer[dp] & 240) >> 4);
			sk.critChance = (byte) ((dataBuffer[dp++] & 15) << 3);
			sk.critChance |= (byte) ((dataBuffer[dp] & 224) >> 5);
			sk.critBonus = (byte) ((dataBuffer[dp++] & 31) << 2);
			sk.critBonus |= (byte) ((dataBuffer[dp] & 192) >> 6);
			// The seventh 7-bit value goes into bits 8–14 and the eighth into bits 0–6.
			sk.damageInfo = (short) (((dataBuffer[dp++] & 63) << 1
			| (byte) ((dataBuffer[dp] & 128) >> 7)) << 8);
			sk.damageInfo |= dataBuffer[dp++] & 127;
			sk.attackSpeed = dataBuffer[dp++];
			sk.spawnKind = dataBuffer[dp++];
		}
		sk = null;
		bb = null;
		b = 0;
		off = 0;
		System.gc();
		return dp;
	}
	
	/**
	 * Layout: a name length byte and the name, then a byte whose bits 4–5 give count minus one and
	 * whose low nibble gives unusedF. Bits 3 to 0 of the next byte each mean an optional byte
	 * follows, stored plus one; a stored 255 wraps to 0.
	 */
	private static int readTalent(Tier tier, int dp) {
		tier.nameId = new byte[dataBuffer[dp] & 255];
		dp++;
		System.arraycopy(dataBuffer, dp, tier.nameId,
		0, tier.nameId.length);
		dp += tier.nameId.length;
		byte b = dataBuffer[dp++];
		tier.count = (byte) (1 + (b >> 4 & 3));
		tier.unusedF = (byte) (b & 15);
		b = dataBuffer[dp++];
		tier.unusedA = (byte) (b >> 4 & 15);
		if ((b & 8) != 0) {
			tier.unusedB = (byte) (1 + (dataBuffer[dp++] & 255));
		}
		if ((b & 4) != 0) {
			tier.unusedC = (byte) (1 + (dataBuffer[dp++] & 255));
		}
		if ((b & 2) != 0) {
			tier.unusedD = (byte) (1 + (dataBuffer[dp++] & 255));
		}
		if ((b & 1) != 0) {
			tier.unusedE = (byte) (1 + (dataBuffer[dp++] & 255));
		}
		return dp;
	}
}
