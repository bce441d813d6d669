/*
 * Decodes level resources into static map, equipment and actor tables, and saves and restores game
 * and option state through MIDP record stores. loadLevel finds the level's chunk in /m.dat, loads
 * the .rts file that the chunk names, and then reads one byte stream in a fixed order: tables,
 * tiles, equipment and, optionally, actors. While it works it steps fadeState from 0 to 100.
 * loadGame reads a "VD_M" record field by field, so its read order must match whatever wrote the
 * record. readRecord, writeRecord and deleteRecordStore wrap RecordStore, and all state lives in
 * static fields shared by every caller.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameScreen extends GameCanvas implements Runnable {

    private final int canvasMode;
    /**
     * Filled by loadLevel with the first group of length-prefixed tables from the level chunk, one
     * byte array per table.
     */
    private static byte[][] mapData = null;
    /**
     * Second group of length-prefixed tables, read directly after mapData's group and in the same
     * layout.
     */
    private static byte[][] nextMapData = null;
    private static Vector cachedItems = new Vector();
    /**
     * loadGame replaces this with an array whose length is the larger of the stored length and the
     * current length, so it must already be allocated before a load.
     */
    protected static byte[] flagBits;
    private final Graphics canvasGraphics;
    /**
     * Indexed [row][column]; each value holds a 7-bit low part and, for two-byte tiles, a second
     * byte shifted left by 8.
     */
    private static short[][] mapTiles = null;
    /**
     * Allocated by loadLevel with the same dimensions as mapTiles and left zeroed there.
     */
    protected static int[][] cellGrid = null;
    /**
     * Stays -1 until a level or save sets it.
     */
    protected static short currentMap = -1;
    /**
     * Indexed by the entry index stored in the level data; loadLevel trims it after its last
     * non-null slot.
     */
    protected static Equipment[] entities;
    protected static Image tiles;
    private static int overlayOffset;
    private static int rowSpan;
    private static int scrollY;
    private static int sliceRow;
    /**
     * Holds overlayOffset + actorCount bytes copied from offset 3 of the level's .rts file.
     */
    private static byte[] spriteData;
    private static int mapWidth;
    private static int mapHeight;
    private static GameData player;
    protected static long frameTime = 0L;
    private static int currentMusicId = -1;
    private static int requestedMusicId = -1;
    private static int volume = 60;
    /**
     * Starts at -1 so that the first loadLevel reads the tiles image; loadLevel then sets it
     * to 0, so later calls reuse the loaded image.
     */
    private static byte loadedFlag = -1;
    /**
     * loadLevel reads this right after each loadDataFile call and nulls it afterwards to free the
     * buffer.
     */
    private static byte[] compressedData = null;
    /**
     * writeRecord clears this when a record store open, add or close fails.
     */
    private static boolean storeWritable = true;
    /**
     * Static counter that loadLevel uses for its equipment loop and its trimming loop.
     */
    private static int loopCounter = 0;
    private static boolean helpEnabled = true;
    private static boolean itemsHelp = true;
    private static boolean spellsHelp = true;
    private static boolean statusHelp = true;
    private static boolean talentsHelp = true;
    /**
     * loadLevel raises this through fixed checkpoints from 0 to 100 as loading advances.
     */
    protected static byte fadeState = 0;
    private static boolean canAct = true;
    private static GameData currentHero = null;
    private static int cameraX;
    private static int cameraY;
    /**
     * loadGame gives it one slot per hero and stores each slot's own index in it.
     */
    private static byte[] dataBytes = null;
    protected static int cursorX = 0;
    protected static int cursorY = 0;
    protected static Enemy[] actors = null;
    private static GameData activeUnit = null;

    /**
     * Loads everything in a fixed order, and each stage's read offset depends on the stage before
     * it. When loadActors is true the actor section is not read and actors keep their current
     * value.
     */
    protected static void loadLevel(int levelId, boolean loadActors) {
        fadeState = 0;
        mapTiles = null;
        spriteData = null;
        int chunkOffset = 0;
        GameScreen.currentMap = (short)levelId;
        if (GameScreen.loadedFlag != 0) {
            GameScreen.loadedFlag = 0;
            GameScreen.tiles = null;
            GameScreen.tiles = readImageEntry(0);
        }
        fadeState = 10;
        loadTileTables();
        fadeState = 12;
        // Entry indexes come from one unsigned byte, so this table is sized before the count is
        // known and trimmed later.
        entities = new Equipment[255];
        loadDataFile("/m.dat");
        // chunks are laid out as id, 16-bit length, payload
        while ((GameScreen.compressedData[chunkOffset] & 0xFF) != levelId) {
            // The high length byte is not masked while the low one is: bytes 0x01,0x20 give 288,
            // and 3 more skip the header. levelId must be in the file, because the scan has no
            // other stop.
            chunkOffset += GameScreen.compressedData[chunkOffset + 1] << 8 | GameScreen.compressedData[chunkOffset + 2] & 0xFF;
            chunkOffset += 3;
        }
        fadeState = 20;
        // The payload is copied out so that the whole /m.dat buffer can be released before the
        // next file is loaded.
        byte[] mapEntryData = new byte[GameScreen.compressedData[chunkOffset + 1] << 8 | GameScreen.compressedData[chunkOffset + 2] & 0xFF];
        System.arraycopy(GameScreen.compressedData, chunkOffset + 3, mapEntryData, 0, mapEntryData.length);
        fadeState = 25;
        GameScreen.compressedData = null;
        System.gc();
        // Chunk header: byte 0 names the .rts file, bytes 1 and 2 give rows and columns in units
        // of 8, byte 3 is the equipment count and byte 4 the first table count. A row byte of 12
        // gives 96 rows.
        int mapY = (mapEntryData[1] & 0xFF) << 3;
        int mapX = (mapEntryData[2] & 0xFF) << 3;
        int equipCount = mapEntryData[3] & 0xFF;
        // A first byte of 3 loads "/3.rts".
        loadDataFile("/" + (mapEntryData[0] & 0xFF) + ".rts");
        byte[] equipDataFull = GameScreen.compressedData;
        fadeState = 27;
        // The .rts header has overlayOffset at byte 0 and actorCount at byte 2, and the copied data
        // starts at byte 3. Byte 1 is not read here.
        GameScreen.overlayOffset = equipDataFull[0] & 0xFF;
        int actorCount = equipDataFull[2] & 0xFF;
        GameScreen.spriteData = new byte[GameScreen.overlayOffset + actorCount];
        System.arraycopy(equipDataFull, 3, GameScreen.spriteData, 0, GameScreen.spriteData.length);
        fadeState = 30;
        GameScreen.compressedData = null;
        System.gc();
        mapTiles = new short[mapY][mapX];
        cellGrid = new int[mapY][mapX];
        fadeState = 32;
        // Used from here on as the read offset into mapEntryData; it starts at 5, just past the
        // five header bytes.
        int offset = 4;
        offset++;
        byte tableCount = mapEntryData[4];
        GameScreen.mapData = new byte[tableCount][0];
        // Each table is one length byte followed by that many bytes; the masked length allows 0 to
        // 255.
        for (int i = 0; i < tableCount; ++i) {
            byte length = mapEntryData[offset];
            offset++;
            byte[] result = new byte[length & 0xFF];
            System.arraycopy(mapEntryData, offset, result, 0, length & 0xFF);
            offset += length & 0xFF;
            GameScreen.mapData[i] = result;
        }
        fadeState = 35;
        byte nextTableCount;
        GameScreen.nextMapData = new byte[nextTableCount = mapEntryData[offset++]][0];
        for (int i = 0; i < nextTableCount; ++i) {
            byte length = mapEntryData[offset];
            offset++;
            byte[] result = new byte[length & 0xFF];
            System.arraycopy(mapEntryData, offset, result, 0, length & 0xFF);
            offset += length & 0xFF;
            GameScreen.nextMapData[i] = result;
        }
        fadeState = 37;
        // tiles use one byte, or two when the high bit is set
        for (short i = 0; i < mapX; ++i) {
            for (short j = 0; j < mapY; ++j) {
                mapTiles[j][i] = (byte)(mapEntryData[offset] & 0x7F);
                if ((mapEntryData[offset] & 0x80) != 0x0) {
                    ++offset;
                    // A cell encoded 0x85,0x02 gives 5 | 0x200 = 517.
                    mapTiles[j][i] = (short)(mapTiles[j][i] | mapEntryData[offset] << 8);
                }
                ++offset;
            }
        }
        fadeState = 50;
        // Every equipment record starts with 4 bytes (index, rowData, rowStart, flags); the flags
        // choose which of three layouts follows. The id is index + 1, so ids start at 1.
        if (equipCount > 0) {
            loopCounter = 0;
            while (loopCounter < equipCount) {
                int entryIndex = mapEntryData[offset++] & 0xFF;
                int rowData = mapEntryData[offset++] & 0xFF;
                int rowStart = mapEntryData[offset++] & 0xFF;
                byte flags = mapEntryData[offset++];
                final Equipment currMapEntry = new Equipment(rowData, rowStart, (byte)(entryIndex + 1));
                // Special layout: bit 6 enabled, bits 5-4 state, and the low 4 bits plus the next
                // byte form a 12-bit targetId. Flags 0xD3 with next byte 0x45 give enabled, state
                // 1 and targetId 0x345. A link byte of 128 means no link (-1).
                if ((flags & 0x80) != 0x0) {
                    currMapEntry.special = true;
                    currMapEntry.enabled = ((flags & 0x40) != 0x0);
                    currMapEntry.setState(flags >> 4 & 0x3);
                    currMapEntry.targetId = (short)((flags & 0xF) << 8 | (mapEntryData[offset++] & 0xFF));
                    currMapEntry.linkIndex = (((mapEntryData[offset] & 0xFF) == 128) ? -1 : (mapEntryData[offset] & 0xFF));
                    offset++;
                    entities[entryIndex] = currMapEntry;
                }
                else {
                    // Sequence layout: bit 5 enabled and the low 5 bits the sequence length (0 to
                    // 31). extraValue is the next byte times 16 plus the high nibble of the packed
                    // byte, and targetId is the packed low nibble with the following byte. After
                    // the link byte come the sequence bytes. The state is always 1.
                    if ((flags & 0x40) != 0x0) {
                        currMapEntry.special = false;
                        currMapEntry.hasSequence = true;
                        currMapEntry.enabled = ((flags & 0x20) != 0x0);
                        currMapEntry.sequence = new byte[flags & 0x1F];
                        currMapEntry.setState(1);
                        currMapEntry.extraValue = (mapEntryData[offset++] & 0xFF) << 4;
                        byte packed = mapEntryData[offset++];
                        currMapEntry.extraValue |= (packed >> 4 & 0xF);
                        currMapEntry.targetId = (short)((packed & 0xF) << 8);
                        currMapEntry.targetId |= (short)(mapEntryData[offset++] & 0xFF);
                        currMapEntry.linkIndex = (((mapEntryData[offset] & 0xFF) == 128) ? -1 : (mapEntryData[offset] & 0xFF));
                        offset++;
                        for (int i = 0; i < currMapEntry.sequence.length; ++i) {
                            currMapEntry.sequence[i] = mapEntryData[offset++];
                        }
                        entities[entryIndex] = currMapEntry;
                    }
                    else {
                        // Plain layout: bit 5 enabled, bits 4-3 state and bits 2-0 variant, then a
                        // 12-bit targetId from the low nibble of one byte and the whole next byte,
                        // then the link byte.
                        currMapEntry.special = false;
                        currMapEntry.hasSequence = false;
                        currMapEntry.enabled = ((flags & 0x20) != 0x0);
                        currMapEntry.setState(flags >> 3 & 0x3);
                        currMapEntry.variant = (byte)(flags & 0x7);
                        currMapEntry.targetId = (short)((mapEntryData[offset++] & 0xF) << 8);
                        currMapEntry.targetId |= (short)(mapEntryData[offset++] & 0xFF);
                        currMapEntry.linkIndex = (((mapEntryData[offset] & 0xFF) == 128) ? -1 : (mapEntryData[offset] & 0xFF));
                        offset++;
                        entities[entryIndex] = currMapEntry;
                    }
                }
                // Runs only after the layout-specific fields are set.
                currMapEntry.init();
                ++loopCounter;
            }
        }
        fadeState = 75;
        // trim the table after its last used slot
        Equipment[] tempEntries = new Equipment[0];
        // If the last non-null slot is 17 the table becomes 18 long; if every slot is null it
        // stays empty.
        for (loopCounter = entities.length - 1; loopCounter >= 0; --loopCounter) {
            if (entities[loopCounter] != null) {
                tempEntries = new Equipment[loopCounter + 1];
                System.arraycopy(entities, 0, tempEntries, 0, tempEntries.length);
                break;
            }
        }
        entities = null;
        entities = tempEntries;
        fadeState = 80;
        if (!loadActors) {
            int largestSize = 0;
            // Actor section: a count byte, then 4 bytes per actor (type, packed direction and
            // speed, x, y).
            actors = new Enemy[mapEntryData[offset++] & 0xFF];
            for (int i = 0; i < actors.length; ++i) {
                actors[i] = Enemy.types[mapEntryData[offset] & 0xFF].copy();
                // The largest size seen chooses the shared image: entry 29 when it is 2, otherwise
                // 30.
                if (largestSize < actors[i].size()) {
                    largestSize = actors[i].size();
                }
                ++offset;
                final byte packedFlags = mapEntryData[offset++];
                // The top two bits choose a direction of 1, 2, 4 or 8 and the low six give speed
                // 0-63; 0x85 gives direction 4 and speed 5.
                actors[i].setDirection((byte)(1 << (packedFlags >> 6 & 0x3)));
                actors[i].speed = (short)(packedFlags & 0x3F);
                // Positions are stored in units of 16, so a byte of 3 places the actor at 48.
                actors[i].posX = (mapEntryData[offset++] & 0xFF) << 4;
                actors[i].posY = (mapEntryData[offset++] & 0xFF) << 4;
                actors[i].reset();
                actors[i].setOwnerCount(GameData.heroes.length);
            }
            Equipment.images[1] = null;
            Equipment.images[1] = readImageEntry((largestSize == 2) ? 29 : 30);
            System.gc();
        }
        fadeState = 90;
        // mapWidth gets the row count (the first index) and mapHeight the column count.
        GameScreen.mapWidth = mapTiles.length;
        GameScreen.mapHeight = mapTiles[0].length;
        fadeState = 99;
        GameScreen.compressedData = null;
        fadeState = 100;
        System.gc();
    }

    /**
     * Stores helpEnabled and then volume as a short in "VDOPTIONS", deleting the old store
     * first. The record is written with whatever bytes reached the buffer, even if a write threw.
     */
    private static void saveOptions() {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeBoolean(helpEnabled);
            dataOutputStream.writeShort(volume);
            dataOutputStream.flush();
            dataOutputStream.close();
        }
        catch (IOException ex) {}
        writeRecord("VDOPTIONS", byteArrayOutputStream.toByteArray(), 0, -1, true);
        try {
            dataOutputStream.close();
            byteArrayOutputStream.close();
            System.gc();
        }
        catch (Exception ex) {}
    }

    /**
     * Reads record 0 of "VD_M" + slot. If reading stops early, the fields read so far keep their
     * new values and the rebuild and sort steps at the end still run.
     */
    protected static void loadGame(int slot) {
        int loadVersion = 0, j = 0, temp = 0;
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(readRecord("VD_M" + slot, 0));
        final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        try {
            // Each hero entry is: type index, x, y, flagA, flagB, direction, home x, home y. The
            // home is first copied from the position and then replaced by the stored home.
            GameData.heroes = new GameData[dataInputStream.readByte() & 0xFF];
            dataBytes = new byte[GameData.heroes.length];
            for (int k = 0; k < GameData.heroes.length; ++k) {
                // The hero is the same object as the unitTypes entry, so changes made through
                // either array show in both.
                GameData.heroes[k] = GameData.unitTypes[dataInputStream.readByte() & 0xFF];
                GameData.heroes[k].posX = (dataInputStream.readByte() & 0xFF) << 4;
                GameData.heroes[k].posY = (dataInputStream.readByte() & 0xFF) << 4;
                GameData.heroes[k].homeX = GameData.heroes[k].posX;
                GameData.heroes[k].homeY = GameData.heroes[k].posY;
                GameData.heroes[k].flagA = dataInputStream.readBoolean();
                GameData.heroes[k].flagB = dataInputStream.readBoolean();
                GameData.heroes[k].setDirection(dataInputStream.readByte());
                GameData.heroes[k].homeX = (dataInputStream.readByte() & 0xFF) << 4;
                GameData.heroes[k].homeY = (dataInputStream.readByte() & 0xFF) << 4;
                dataBytes[k] = (byte)k;
            }
            GameScreen.player = GameData.heroes[dataInputStream.readByte() & 0xFF];
            loadVersion = dataInputStream.readInt();
            frameTime = dataInputStream.readLong();
            activeUnit = GameScreen.player;
            currentHero = GameScreen.player;
            cameraX = (dataInputStream.readByte() & 0xFF) << 4;
            cameraY = (dataInputStream.readByte() & 0xFF) << 4;
            canAct = true;
            cursorX = GameScreen.player.posX;
            // The tracked point sits 16 below the player's stored position.
            cursorY = GameScreen.player.posY + 16;
            final int actorCount = dataInputStream.readByte() & 0xFF;
            int largestSize = 0;
            actors = new Enemy[actorCount];
            // Each actor record is: type, x, y, item count and shorts, stat count and ints,
            // direction, two int home coordinates, and ready.
            for (j = 0; j < actors.length; ++j) {
                actors[j] = Enemy.types[dataInputStream.readByte() & 0xFF].copy();
                temp = (dataInputStream.readByte() & 0xFF) << 4;
                final int posY = (dataInputStream.readByte() & 0xFF) << 4;
                actors[j].posX = temp;
                actors[j].posY = posY;
                temp = (dataInputStream.readByte() & 0xFF);
                actors[j].items = new short[temp];
                // An item count of zero leaves items null rather than empty.
                if (actors[j].items.length == 0) {
                    actors[j].items = null;
                }
                else {
                    for (int k = 0; k < actors[j].items.length; ++k) {
                        actors[j].items[k] = dataInputStream.readShort();
                    }
                }
                actors[j].setOwnerCount(dataBytes.length);
                temp = (dataInputStream.readByte() & 0xFF);
                for (int k = 0; k < temp; ++k) {
                    // Stored stats beyond the actor's stats array are still read and discarded so
                    // that the stream stays aligned.
                    if (k < actors[j].stats.length) {
                        actors[j].stats[k] = dataInputStream.readInt();
                    }
                    else {
                        dataInputStream.readInt();
                    }
                }
                actors[j].setDirection(dataInputStream.readByte());
                actors[j].reset();
                actors[j].homeX = dataInputStream.readInt();
                actors[j].homeY = dataInputStream.readInt();
                actors[j].ready = dataInputStream.readBoolean();
                if (largestSize < actors[j].size()) {
                    largestSize = actors[j].size();
                }
            }
            Equipment.images[1] = null;
            // Picks the shared image the same way loadLevel does, from the largest actor size.
            Equipment.images[1] = readImageEntry((largestSize == 2) ? 29 : 30);
            // A short count followed by that many shorts, all skipped.
            final short skipCount = dataInputStream.readShort();
            for (int k = 0; k < skipCount; ++k) {
                dataInputStream.readShort();
            }
            temp = dataInputStream.readShort();
            // With a current length of 64 and a stored length of 40, a new 64-byte array gets the
            // first 40 bytes and the rest stay zero.
            GameScreen.flagBits = new byte[(temp < GameScreen.flagBits.length) ? GameScreen.flagBits.length : temp];
            for (int k = 0; k < temp; ++k) {
                GameScreen.flagBits[k] = dataInputStream.readByte();
            }
            currentMap = dataInputStream.readByte();
            // Per unit type: a route int, then five shorts for each frame row.
            for (int k = 0; k < GameData.unitTypes.length; ++k) {
                GameData.unitTypes[k].setRoute(dataInputStream.readInt(), true);
                for (int l = 0; l < GameData.unitTypes[k].frames.length; ++l) {
                    GameData.unitTypes[k].frames[l][0] = dataInputStream.readShort();
                    GameData.unitTypes[k].frames[l][1] = dataInputStream.readShort();
                    GameData.unitTypes[k].frames[l][2] = dataInputStream.readShort();
                    GameData.unitTypes[k].frames[l][3] = dataInputStream.readShort();
                    GameData.unitTypes[k].frames[l][4] = dataInputStream.readShort();
                }
            }
            largestSize = dataInputStream.readInt();
            final short eventCount = dataInputStream.readShort();
            // Pending events are rebuilt from short and unsigned-byte pairs.
            GameData.pendingEvents = new Vector();
            for (int k = 0; k < eventCount; ++k) {
                GameData.addEvent(dataInputStream.readShort(), dataInputStream.readByte() & 0xFF);
            }
            for (int k = 0; k < GameData.unitTypes.length; ++k) {
                // A links count byte and that many shorts; an empty list becomes null and any
                // other is sorted.
                GameData.unitTypes[k].links = new short[dataInputStream.readByte() & 0xFF];
                for (int l = 0; l < GameData.unitTypes[k].links.length; ++l) {
                    GameData.unitTypes[k].links[l] = dataInputStream.readShort();
                }
                if (GameData.unitTypes[k].links.length == 0) {
                    GameData.unitTypes[k].links = null;
                }
                else {
                    GameData.sortShorts(GameData.unitTypes[k].links);
                }
            }
            // A signed count byte and that many skipped bytes; a count of 0 starts k at -1 and
            // reads nothing.
            for (int k = dataInputStream.readByte() - 1; k != -1; --k) {
                dataInputStream.readByte();
            }
            for (int k = 0; k < GameData.unitTypes.length; ++k) {
                // Only the low 4 bits of each rank are restored: rank 0x0123 with byte 0x0A
                // becomes 0x012A. Extra bytes are read and dropped.
                temp = dataInputStream.readByte();
                for (int m = 0; m < temp; ++m) {
                    if (m < GameData.unitTypes[k].ranks.length) {
                        GameData.unitTypes[k].ranks[m] = (short)((GameData.unitTypes[k].ranks[m] & 0xFFF0) | (dataInputStream.readByte() & 15));
                    }
                    else {
                        dataInputStream.readByte();
                    }
                }
                GameData.unitTypes[k].level = dataInputStream.readByte();
            }
            temp = dataInputStream.readShort();
            loadVersion = dataInputStream.readInt();
            itemsHelp = dataInputStream.readBoolean();
            spellsHelp = dataInputStream.readBoolean();
            statusHelp = dataInputStream.readBoolean();
            // Four stored flags are read only to keep the stream aligned.
            dataInputStream.readBoolean();
            dataInputStream.readBoolean();
            dataInputStream.readBoolean();
            dataInputStream.readBoolean();
            currentMusicId = dataInputStream.readInt();
            requestedMusicId = dataInputStream.readInt();
            loadVersion = dataInputStream.readInt();
            // Tick pairs are stored from the last unit type to the first, so the writer must use
            // the same order.
            for (int k = GameData.unitTypes.length - 1; k != -1; --k) {
                GameData.unitTypes[k].tickA = dataInputStream.readInt();
                GameData.unitTypes[k].tickB = dataInputStream.readInt();
            }
            talentsHelp = dataInputStream.readBoolean();
            GameScreen.player.setDirection(dataInputStream.readByte());
            // Routes go from the last hero to the first, and each route fills from its last index
            // down to its first.
            for (int k = GameData.heroes.length - 1; k != -1; --k) {
                GameData.heroes[k].route = new short[dataInputStream.readByte() & 0xFF];
                if (GameData.heroes[k].route.length == 0) {
                    GameData.heroes[k].route = null;
                }
                else {
                    for (int l = GameData.heroes[k].route.length - 1; l != -1; --l) {
                        GameData.heroes[k].route[l] = dataInputStream.readShort();
                    }
                }
            }
            // A stored flag read only to keep alignment before the unit positions.
            temp = (dataInputStream.readBoolean() ? 1 : 0);
            for (int k = 0; k < GameData.unitTypes.length; ++k) {
                GameData.unitTypes[k].lastX = dataInputStream.readShort();
                GameData.unitTypes[k].lastY = dataInputStream.readShort();
            }
            for (int k = 0; k < GameData.unitTypes.length; ++k) {
                GameData.unitTypes[k].mode = dataInputStream.readByte();
                GameData.unitTypes[k].phase = dataInputStream.readByte();
                GameData.unitTypes[k].facing = dataInputStream.readByte();
                GameData.unitTypes[k].animFrame = dataInputStream.readByte();
                GameData.unitTypes[k].hits = dataInputStream.readByte();
            }
        }
        catch (Exception ex) {}
        finally {
            try {
                dataInputStream.close();
                byteArrayInputStream.close();
            }
            catch (IOException ex) {}
        }
        // Runs after the read whether or not it finished: every unit type is rebuilt, then items
        // are refreshed and units and enemies re-sorted.
        for (int k = 0; k < GameData.unitTypes.length; ++k) {
            GameData.unitTypes[k].rebuild();
        }
        refreshItems();
        sortUnitsByPosition();
        sortEnemiesByPosition();
        System.gc();
    }

    /**
     * Checks slots in order: slot 0 missing returns 0, only slot 0 present returns 1, and slots 0
     * and 1 present return 2 whatever slot 2 holds.
     */
    protected static byte countSaves() {
        for (byte i = 0; i >= 0; ++i) {
            if (readRecord("VD_M" + i, 0) == null) {
                return i;
            }
            if (i >= 2) {
                return 2;
            }
        }
        return 0;
    }

    /**
     * Returns null when the store is missing or the read fails. Index 0 maps to record id 1,
     * because record ids start at 1.
     */
    protected static byte[] readRecord(String recordName, int index) {
        RecordStore recordStore = null;
        byte[] data = null;
        boolean recordExists = false;
        int n = 0;
        // The store list is searched first so that the open call with create set to false is tried
        // only for a store that exists.
        final String[] list = RecordStore.listRecordStores();
        while (list != null) {
            if (n >= list.length) {
                break;
            }
            if (list[n].equals(recordName)) {
                recordExists = true;
                break;
            }
            ++n;
        }
        if (recordExists) {
            try {
                data = (recordStore = RecordStore.openRecordStore(recordName, false)).getRecord(index + 1);
            }
            catch (RecordStoreException cause) {
                cause.printStackTrace();
            }
        }
        // Closes the store after a successful open, even when getRecord threw.
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            }
            catch (RecordStoreException cause) {
                cause.printStackTrace();
            }
        }
        System.gc();
        return data;
    }

    /**
     * Deletes the named store only if it appears in the store list.
     */
    private static void deleteRecordStore(final String recordName) {
        boolean found = false;
        int n = 0;
        final String[] list = RecordStore.listRecordStores();
        while (list != null) {
            if (n >= list.length) {
                break;
            }
            if (list[n].equals(recordName)) {
                found = true;
                break;
            }
            ++n;
        }
        if (found) {
            try {
                RecordStore.deleteRecordStore(recordName);
            }
            catch (RecordStoreException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * When replace is true the store is deleted first, so the new record becomes id 1 in a fresh
     * store, the id that readRecord(name, 0) reads. data is written from offset, and a length of
     * 0 or less means data.length.
     */
    private static void writeRecord(final String recordName, final byte[] data, final int offset, final int length, final boolean replace) {
        RecordStore recordStore = null;
        if (replace) {
            deleteRecordStore(recordName);
        }
        try {
            recordStore = RecordStore.openRecordStore(recordName, true);
            recordStore.addRecord(data, offset, (length > 0) ? length : data.length);
        }
        catch (RecordStoreException ex) {
            ex.printStackTrace();
            GameScreen.storeWritable = false;
        }
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            }
            catch (RecordStoreException ex) {
                ex.printStackTrace();
                GameScreen.storeWritable = false;
            }
        }
        System.gc();
    }

}
