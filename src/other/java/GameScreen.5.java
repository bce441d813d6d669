/*
 * Parses packed binary tables out of the shared compressedData buffer into the static arrays
 * FrameEntry.frames, Enemy.enemies and Item.items, and into a caller-supplied ChunkHeader. Each
 * loader except loadItems takes a start offset, walks forward byte by byte and returns the offset
 * just past what it consumed, so a caller can chain loaders over one buffer. Optional fields are
 * gated by flag bits, so every loader must consume exactly the bytes the flags announce or every
 * later field is misread. All multi-byte numbers are big-endian and go through readShorts and
 * readInts.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// Loaders for the packed frame, enemy, item and chunk header tables held in the shared
// data block. The other members of this class are declared elsewhere.
public final class GameScreen extends GameCanvas implements Runnable {

    private static int bgOffsetX;

    /**
     * Shared source buffer for every loader here; all reads index into it directly and none of
     * them check bounds, so a truncated table throws ArrayIndexOutOfBoundsException.
     */
    private static byte[] compressedData = null;

    private final int canvasHeight;
    private final int screenWidth;

    private long frameDuration;

    private static Image backgroundImage = null;


    /**
     * Reads a count byte (0 to 255 frames), then per frame a base part 0 followed by up to three
     * extra parts. Each extra part either reads a field or copies it from part 0, so part 0 must
     * be filled completely before the extra-part loop runs.
     */
    private static int loadFrames(int offset) {
        FrameEntry.frames = new FrameEntry[compressedData[offset++] & 255];
        FrameEntry entry = null;
        int flags = 0;
        int extraParts = 0;
        int partFlags = 0;
        for(int frameIndex = 0; frameIndex < FrameEntry.frames.length; frameIndex++) {
            entry = new FrameEntry();
            FrameEntry.frames[frameIndex] = entry;
            // Only the low five bits give the data length, so at most 31 bytes are copied.
            entry.data = new byte[compressedData[offset] & 0x1f]; offset++;
            System.arraycopy(compressedData, offset, entry.data, 0, entry.data.length); offset += entry.data.length;
            flags = compressedData[offset++] & 255;
            // Bits 7 and 6 give the number of extra parts, so a frame has 1 to 4 parts; bits 5 and
            // 4 are the layout, bit 3 the variant, and bits 2 to 0 are kept in flags as presence
            // bits for later fields.
            extraParts = flags >> 6 & 3;
            entry.parts = new FramePart[extraParts + 1];
            entry.parts[0] = entry.newPart();
            entry.layout = (byte)(flags >> 4 & 3);
            entry.variant = (byte)(flags >> 3 & 1);
            entry.parts[0].sprite = compressedData[offset++];
            entry.parts[0].palette = (byte)(compressedData[offset] >> 4 & 15);
            // One packed byte feeds several fields: high nibble is the palette, bit 2 becomes
            // mirror bit 4, bit 1 becomes mirror bit 0, bit 0 is moved into flags bit 3 (offsets
            // table present) and bit 3 says an overlay byte follows.
            entry.parts[0].mirror = (byte)((compressedData[offset] >> 2 & 1) << 4);
            entry.parts[0].mirror |= (byte)(compressedData[offset] >> 1 & 1);
            flags &= 7;
            flags |= (compressedData[offset] & 1) << 3;
            if((compressedData[offset++] & 8) != 0) {
                entry.parts[0].overlay = compressedData[offset++];
            }
            entry.parts[0].id = compressedData[offset++];
            entry.parts[0].flipped = (flags & 1) != 0;
            if((flags & 1) != 0) {
                entry.parts[0].extra = (short)(compressedData[offset++] << 4 | compressedData[offset++]);
            }
            // Index table: a count byte, then that many 3-byte unsigned values.
            entry.indices = new int[compressedData[offset++] & 255];
            offset = readInts(entry.indices, offset);
            if((flags & 8) != 0) {
                entry.offsets = new short[compressedData[offset++] & 255];
                offset = readShorts(entry.offsets, offset);
            } else {
                entry.offsets = new short[0];
            }
            // Anchor keeps bits 6 to 4 of the first byte and, only when layout is non-zero, the
            // low nibble of the second; offset joins the low nibble of the first with the high
            // nibble of the second. For bytes 0x35 0xA7 with layout 1, anchor is 0x37 and offset
            // is 0x5A.
            entry.parts[0].anchor = (byte)((compressedData[offset] & 0x70) | ((entry.layout == 0) ? 0 : (compressedData[offset + 1] & 15)));
            entry.parts[0].offset = (byte)(((compressedData[offset] & 15) << 4) | ((compressedData[offset + 1] & 0xf0) >> 4));
            offset += 2;
            // Flags bits 2 and 1 mark optional originX and originY, each two bytes: the first
            // shifted left four, plus the low nibble of the second.
            if((flags & 4) != 0) {
                entry.parts[0].originX = (short)(compressedData[offset++] << 4 | compressedData[offset++] & 0x0f);
            }
            if((flags & 2) != 0) {
                entry.parts[0].originY = (short)(compressedData[offset++] << 4 | compressedData[offset++] & 0x0f);
            }
            // Low two bits are the kind and bits 7 to 2 the duration, 0 to 63.
            entry.kind = (byte)(compressedData[offset] & 3);
            entry.duration = (byte)(compressedData[offset++] >> 2 & 63);
            for(int partIndex = 1; partIndex < entry.parts.length; partIndex++) {
                entry.parts[partIndex] = entry.newPart();
                // Two flag bytes per extra part: bits in flags choose between reading a field and
                // inheriting it from part 0, while partFlags carries the values or a second choice
                // for some of those fields.
                flags = compressedData[offset++];
                partFlags = compressedData[offset++];
                if((flags & 8) != 0) {
                    entry.parts[partIndex].palette = (byte)(compressedData[offset++] >> 4 & 15);
                } else {
                    entry.parts[partIndex].palette = entry.parts[0].palette;
                }
                if((flags & 0x80) != 0) {
                    // Overlay is read only when both flags bit 7 and partFlags bit 7 are set; with
                    // flags bit 7 set but partFlags bit 7 clear, it stays as newPart made it
                    // rather than copying part 0.
                    if((partFlags & 0x80) != 0) {
                        entry.parts[partIndex].overlay = compressedData[offset++];
                    }
                } else {
                    entry.parts[partIndex].overlay = entry.parts[0].overlay;
                }
                if((flags & 0x40) != 0) {
                    entry.parts[partIndex].id = compressedData[offset++];
                    // partFlags bit 6 moves down to mirror bit 4, matching where part 0 keeps that
                    // bit.
                    entry.parts[partIndex].mirror = (byte)((partFlags & 0x40) >> 2);
                } else {
                    entry.parts[partIndex].id = entry.parts[0].id;
                    entry.parts[partIndex].mirror = (byte)(entry.parts[0].mirror & 0xf0);
                }
                if((flags & 0x20) != 0) {
                    entry.parts[partIndex].flipped = (partFlags & 8) != 0;
                    if((partFlags & 8) != 0) {
                        entry.parts[partIndex].extra = (short)(compressedData[offset++] << 4 | compressedData[offset++]);
                        entry.parts[partIndex].mirror |= (byte)((partFlags & 0x20) >> 5);
                    }
                } else {
                    entry.parts[partIndex].flipped = entry.parts[0].flipped;
                    entry.parts[partIndex].extra = entry.parts[0].extra;
                    // The low mirror bit is OR-ed onto the high bit set just above, so the id
                    // branch must run before this one.
                    entry.parts[partIndex].mirror |= (byte)(entry.parts[0].mirror & 0x0f);
                }
                if((flags & 0x10) != 0) {
                    entry.parts[partIndex].sprite = compressedData[offset++];
                } else {
                    entry.parts[partIndex].sprite = entry.parts[0].sprite;
                }
                // partFlags bit 4 and flags bit 2 may both read the same current byte: the low
                // nibble for the anchor, bits 6 to 4 for its upper part.
                if((partFlags & 0x10) != 0) {
                    entry.parts[partIndex].anchor = (byte)(compressedData[offset] & 0x0f);
                } else {
                    entry.parts[partIndex].anchor = (byte)(entry.parts[0].anchor & 0x0f);
                }
                if((flags & 4) != 0) {
                    if((compressedData[offset] & 0x10) != 0) {
                        entry.parts[partIndex].anchor |= (byte)(compressedData[offset] & 0x70);
                    } else {
                        entry.parts[partIndex].anchor |= entry.parts[0].anchor & 0x70;
                        // When the upper anchor bits are inherited, bit 7 is also set in the
                        // anchor.
                        entry.parts[partIndex].anchor |= 0x80;
                    }
                    // The offset comes from the byte after the anchor byte; together with the step
                    // below, this branch consumes two bytes.
                    entry.parts[partIndex].offset = compressedData[offset + 1];
                    offset++;
                } else {
                    entry.parts[partIndex].anchor |= entry.parts[0].anchor & 0x70;
                    entry.parts[partIndex].offset = entry.parts[0].offset;
                }
                // Moves past the anchor byte once whether one or both branches above read it.
                if((partFlags & 0x10) != 0 || (flags & 4) != 0) {
                    offset++;
                }
                // Values are either the base values adjusted by a percentage read from
                // the next byte, or stored explicitly.
                int scale = 0;
                if((partFlags & 4) != 0) {
                    entry.parts[partIndex].deltas = new short[entry.indices.length];
                    int raw = compressedData[offset++] & 255;
                    // With the percentage byte 10 and an index of 200, the loop stores 200 + 200 *
                    // 10 / 100 = 220; the division truncates toward zero, and the short cast keeps
                    // only the low 16 bits of each index.
                    scale = ((raw & 0x80) != 0) ? -(raw & 0x7f) : raw;
                    for(int idx = entry.indices.length - 1; idx != -1; idx--) {
                        entry.parts[partIndex].deltas[idx] = (short)entry.indices[idx];
                        entry.parts[partIndex].deltas[idx] += entry.parts[partIndex].deltas[idx] * scale / 100;
                    }
                } else if((flags & 2) != 0) {
                    entry.parts[partIndex].deltas = new short[entry.indices.length];
                    offset = readShorts(entry.parts[partIndex].deltas, offset);
                }
                if((partFlags & 2) != 0) {
                    // Same scheme as the deltas, but applied to the offsets table, and each result
                    // is cut to one byte.
                    entry.parts[partIndex].rawBytes = new byte[entry.offsets.length];
                    int raw = compressedData[offset++] & 255;
                    scale = ((raw & 0x80) != 0) ? -(raw & 0x7f) : raw;
                    for(int idx = entry.offsets.length - 1; idx != -1; idx--) {
                        entry.parts[partIndex].rawBytes[idx] = (byte)entry.offsets[idx];
                        entry.parts[partIndex].rawBytes[idx] += entry.parts[partIndex].rawBytes[idx] * scale / 100;
                    }
                } else if((flags & 1) != 0) {
                    entry.parts[partIndex].rawBytes = new byte[entry.offsets.length];
                    System.arraycopy(compressedData, offset, entry.parts[partIndex].rawBytes, 0, entry.parts[partIndex].rawBytes.length);
                    offset += entry.parts[partIndex].rawBytes.length;
                }
                // An origin byte is always consumed; with bit 7 set its low seven bits times 16
                // are used, so 0x83 gives 48, otherwise part 0's value is copied.
                byte originBits = compressedData[offset++];
                if((originBits & 0x80) != 0) {
                    entry.parts[partIndex].originX = (short)((originBits & 0x7f) << 4);
                } else {
                    entry.parts[partIndex].originX = entry.parts[0].originX;
                }
                originBits = compressedData[offset++];
                if((originBits & 0x80) != 0) {
                    entry.parts[partIndex].originY = (short)((originBits & 0x7f) << 4);
                } else {
                    entry.parts[partIndex].originY = entry.parts[0].originY;
                }
            }
        }
        // Hints that the temporary objects from parsing can be collected before play continues.
        System.gc();
        return offset;
    }


    /**
     * Fills Enemy.enemies: a count byte, then per enemy a length-prefixed
     * sprite block, variable tables and a run of bit-packed codes.
     */
    private static int loadEnemies(int i) {
        Enemy.enemies = new Enemy[compressedData[i++] & 255];
        Enemy enemy = null;
        int flags = 0;
        for(int index = 0; index < Enemy.enemies.length; index++) {
            enemy = new Enemy();
            enemy.index = index;
            Enemy.enemies[index] = enemy;
            enemy.spriteData = new byte[compressedData[i] & 255];
            i++;
            System.arraycopy(compressedData, i, enemy.spriteData, 0, enemy.spriteData.length);
            i += enemy.spriteData.length;
            // The sprite id takes 12 bits: one byte shifted left four, plus the high nibble of the
            // next.
            enemy.spriteId = (short)(compressedData[i++] << 4);
            enemy.spriteId |= ((compressedData[i]) >> 4) & 15;
            // The first step passes the byte whose high nibble was just used; the second passes
            // one byte that is not read.
            i++;
            i++;
            enemy.level = compressedData[i++];
            flags = compressedData[i++] & 255;
            // The high nibble stores count minus one, so count ranges from 1 to 16.
            enemy.count = (byte)(((flags >> 4) & 15) + 1);
            enemy.pathPoints = new int[compressedData[i++] & 255];
            for(int point = 0; point < enemy.pathPoints.length; point++) {
                // Each path point puts its first byte in bits 31 to 24 and bits 7 to 1 of the
                // second in bits 22 to 16; bit 0 of the second byte says a third byte supplies
                // bits 7 to 0, otherwise they stay zero.
                enemy.pathPoints[point] = (compressedData[i++] << 24);
                enemy.pathPoints[point] |= ((compressedData[i]) & 0xfe) << 15;
                if((compressedData[i++] & 1) != 0) {
                    enemy.pathPoints[point] |= (compressedData[i++] & 255);
                }
            }
            enemy.stepCodes = new int[compressedData[i++] & 255];
            i = readInts(enemy.stepCodes, i);
            // Flags bits 3, 2 and 1 gate the speeds, ranges and extra bytes tables in that order;
            // the weights table after them is always present.
            if((flags & 8) != 0) {
                enemy.speeds = new short[compressedData[i++] & 255];
                i = readShorts(enemy.speeds, i);
            }
            if((flags & 4) != 0) {
                enemy.ranges = new short[compressedData[i++] & 255];
                i = readShorts(enemy.ranges, i);
            }
            if((flags & 2) != 0) {
                enemy.extraBytes = new byte[compressedData[i++] & 255];
                System.arraycopy(compressedData, i, enemy.extraBytes, 0, enemy.extraBytes.length); i += enemy.extraBytes.length;
            }
            enemy.weights = new short[compressedData[i++] & 255];
            i = readShorts(enemy.weights, i);
            // From here the fields are packed across byte boundaries, so each line takes the
            // leftover low bits of one byte as high bits and the top bits of the next byte as low
            // bits; each step advances only when a byte is fully used.
            enemy.setFirstCode((short)((compressedData[i++] & 255) << 3 | (compressedData[i] & 0xe0) >> 5));
            enemy.setSecondCode((short)((compressedData[i++] & 0x1f) << 6 | (compressedData[i] & 0xfe) >> 2));
            short cellBits = (short)((compressedData[i++] & 3) << 8 | compressedData[i++] & 0xff);
            // The first cell value is the low five bits of cellBits plus bit 9 moved to bit 7; the
            // second is bits 8 to 5.
            enemy.setCell((byte)((cellBits & 0x1f) | ((cellBits & 0x200) >> 2)), (byte)((cellBits & 0x1e0) >> 5));
            // Six 7-bit codes follow in a chain: slot from bits 7 to 1, then each next code takes
            // the bits left over in the current byte and the top of the next.
            enemy.slot = (byte)((compressedData[i] >> 1) & 127);
            enemy.moveCode = (byte)((compressedData[i++] & 1) << 6);
            enemy.moveCode |= (byte)((compressedData[i] & 0xfc) >> 2);
            enemy.attackCode = (byte)((compressedData[i++] & 3) << 5);
            enemy.attackCode |= (byte)((compressedData[i] & 0xf8) >> 3);
            enemy.defenseCode = (byte)((compressedData[i++] & 7) << 4);
            enemy.defenseCode |= (byte)((compressedData[i] & 0xf0) >> 4);
            enemy.healCode = (byte)((compressedData[i++] & 15) << 3);
            enemy.healCode |= (byte)((compressedData[i] & 0xe0) >> 5);
            enemy.statusCode = (byte)((compressedData[i++] & 31) << 2);
            enemy.statusCode |= (byte)((compressedData[i] & 0xc0) >> 6);
            // The reward code keeps seven bits split over two bytes in its high byte and seven
            // more bits in its low byte.
            enemy.rewardCode = (short)(((compressedData[i++] & 0x3f) << 1 | (byte)((compressedData[i] & 0x80) >> 7)) << 8);
            enemy.rewardCode |= (compressedData[i++] & 0x7f);
            enemy.tileX = compressedData[i++];
            enemy.tileY = compressedData[i++];
        }
        System.gc();
        return i;
    }


    /**
     * Fills the given header from offset i and returns the offset after it; the header object is
     * supplied by the caller.
     */
    private static int readChunkHeader(ChunkHeader header, int i) {
        int flags = 0;
        header.payload = new byte[compressedData[i] & 255];
        i++;
        System.arraycopy(compressedData, i, header.payload, 0, header.payload.length);
        i += header.payload.length;
        flags = compressedData[i++];
        // Bits 5 and 4 store count minus one, giving 1 to 4, and the low nibble is the tag.
        header.count = (byte)((flags >> 4 & 3) + 1);
        header.tag = (byte)(flags & 0xf);
        flags = compressedData[i++];
        header.kind = (byte)(flags >> 4 & 0xf);
        // Bit 3 marks one byte that is skipped without being read.
        if((flags & 8) != 0) {
            i++;
        }
        if((flags & 4) != 0) {
            // Each present length is stored minus one, so a stored 0 means length 1; absent
            // lengths keep the header's previous value.
            header.lenA = (byte)((compressedData[i++] & 0xff) + 1);
        }
        if((flags & 2) != 0) {
            header.lenB = (byte)((compressedData[i++] & 0xff) + 1);
        }
        if((flags & 1) != 0) {
            header.lenC = (byte)((compressedData[i++] & 0xff) + 1);
        }
        return i;
    }


    /**
     * Unlike the other loaders, it has no offset parameter and returns nothing; it reads from
     * index 0 of compressedData.
     */
    private static void loadItems() {
        int i = 0;
        // The reads below assume this call leaves the item table at the start of compressedData.
        loadDataFile("/item.dat");
        Item.items = new Item[compressedData[0] & 255];
        Item item = null;
        for(short itemId = (short)i; itemId < Item.items.length; itemId++) {
            // Each item's parsing ends with i on its last consumed byte, so this step moves onto
            // the next item's first byte, and on the first pass past the count byte.
            i++;
            Item.items[itemId] = item = new Item();
            item.id = itemId;
            item.rarity = compressedData[i];
            i++;
            item.data = new byte[compressedData[i] & 255];
            i++;
            System.arraycopy(compressedData, i, item.data, 0, item.data.length);
            i += item.data.length;
            // Types 12 and 8 have no value or level; for the rest, value is a big-endian short and
            // level the low seven bits of the next byte, which i still points at.
            if(item.getType() != 12 && item.getType() != 8) {
                item.value = (short)((compressedData[i] & 0xff) << 8 | compressedData[i + 1] & 0xff);
                i += 2;
                item.level = (byte)(compressedData[i] & 0x7f);
            }
            if(item.getType() != 0 && item.getType() != 12 && item.getType() != 8) {
                // The high bit of the level byte says a length-prefixed extra block follows; in
                // either branch i ends past the level byte.
                if((compressedData[i] & 0x80) != 0) {
                    i++;
                    item.extra = new byte[compressedData[i] & 255];
                    i++;
                    System.arraycopy(compressedData, i, item.extra, 0, item.extra.length);
                    i += item.extra.length;
                } else {
                    i++;
                }
            }
            // Types 1 to 7 have a stat-flags byte: bits 4 to 1 gate four two-byte stats, bit 0 a
            // one-byte mod, bit 7 the effect lists and bits 6 and 5 two short tables.
            if(item.getType() > 0 && item.getType() < 8) {
                short statFlags = compressedData[i];
                i++;
                if((statFlags & 0x10) != 0) {
                    item.statA = (short)((compressedData[i] & 255) << 8 | compressedData[i + 1] & 255);
                    i += 2;
                }
                if((statFlags & 8) != 0) {
                    item.statB = (short)((compressedData[i] & 255) << 8 | compressedData[i + 1] & 255);
                    i += 2;
                }
                if((statFlags & 4) != 0) {
                    item.statC = (short)((compressedData[i] & 255) << 8 | compressedData[i + 1] & 255);
                    i += 2;
                }
                if((statFlags & 2) != 0) {
                    item.statD = (short)((compressedData[i] & 255) << 8 | compressedData[i + 1] & 255);
                    i += 2;
                }
                if((statFlags & 1) != 0) {
                    item.mod = compressedData[i++];
                }
                if((statFlags & 0x80) != 0) {
                    item.effectIds = new int[compressedData[i++] & 255];
                    i = readInts(item.effectIds, i);
                    // Type 7 carries a second effect list straight after the first.
                    if(item.getType() == 7) {
                        item.effectIds2 = new int[compressedData[i++] & 255];
                        i = readInts(item.effectIds2, i);
                    }
                }
                if((statFlags & 0x40) != 0) {
                    item.params = new short[compressedData[i++] & 255];
                    i = readShorts(item.params, i);
                }
                if((statFlags & 0x20) != 0) {
                    item.params2 = new short[compressedData[i] & 255];
                    i++;
                    i = readShorts(item.params2, i);
                }
            }
            if(item.getType() == 1 || item.getType() == 2 || item.getType() == 4) {
                // Skips one byte and takes the subtype from the low nibble of the next.
                i++;
                item.subtype = (byte)(compressedData[i] & 15);
            } else if(item.getType() == 3) {
                byte bits = compressedData[i];
                i++;
                // The slot joins the low two bits of one byte with the high nibble of the next,
                // then one more byte is passed without reading.
                item.slot = (byte)((bits & 3) << 4 | (compressedData[i] >> 4) & 0xf);
                i++;
                i++;
                item.info = compressedData[i];
                item.subtype = (byte)((item.info >> 5) & 7);
                i++;
                item.cost = compressedData[i];
                // A second cost byte exists only when the low nibble of info is above 1.
                if((item.info & 15) > 1) {
                    i++;
                    item.cost2 = compressedData[i];
                }
            } else if(item.getType() == 5) {
                byte bits = compressedData[i];
                // Power takes the high nibble of the byte, plus bit 3 moved up to bit 7; a byte of
                // 0x50 gives power 5.
                item.power = (byte)((bits & 8) << 4 | (bits >> 4) & 0xf);
                if((bits & 4) != 0) {
                    i++;
                    // Each bonus reads two bytes but advances only one, leaving i on its second
                    // byte so the next step moves past it.
                    item.bonusA = (short)((compressedData[i] & 255) << 8 | compressedData[i + 1] & 255);
                    i++;
                }
                if((bits & 2) != 0) {
                    i++;
                    item.bonusB = (short)((compressedData[i] & 255) << 8 | compressedData[i + 1] & 255);
                    i++;
                }
                if((bits & 1) != 0) {
                    i++;
                }
                // Bit 3 clear also means a cost byte follows.
                if((bits & 8) == 0) {
                    i++;
                    item.cost = compressedData[i];
                }
            } else if(item.getType() == 6) {
                item.power = (byte)((compressedData[i] >> 4) & 15);
            } else if(item.getType() == 7) {
                item.range = compressedData[i];
            } else if(item.getType() == 8) {
                // The blob length is a 16-bit big-endian value, so up to 65535 bytes.
                item.blob = new byte[(compressedData[i++] & 255) << 8 | (compressedData[i++] & 255)];
                System.arraycopy(compressedData, i, item.blob, 0, item.blob.length);
                i += item.blob.length;
                item.level = compressedData[i];
            } else if(item.getType() == 9 || item.getType() == 10) {
                item.attribute = compressedData[i];
                i++;
                item.attributeValue = compressedData[i];
            } else if(item.getType() == 12) {
                item.costs = new short[compressedData[i] & 255];
                i++;
                i = readShorts(item.costs, i);
                item.wait = compressedData[i];
                i++;
                item.timer = compressedData[i];
                i++;
                item.loop = compressedData[i];
                // A positive loop value is followed by two bytes that are passed over, leaving i
                // on the last of them.
                if(item.loop > 0) {
                    i++;
                    i++;
                }
            }
        }
        System.gc();
    }


    /**
     * Reads values.length big-endian 16-bit values, two bytes each, and returns the offset after
     * them; bytes 0x01 0x2C give 300, and an empty array reads nothing.
     */
    private static int readShorts(short[] values, int offset) {
        for(int n = 0; n < values.length; n++) {
            values[n] = (short)((compressedData[offset++] & 255) << 8 | compressedData[offset++] & 255);
        }
        return offset;
    }

    /**
     * Reads unsigned 24-bit big-endian values, three bytes each, so every result is 0 to 16777215;
     * bytes 0x01 0x00 0x02 give 65538.
     */
    private static int readInts(int[] values, int offset) {
        for(int n = 0; n < values.length; n++) {
            values[n] = (compressedData[offset++] & 255) << 16 | (compressedData[offset++] & 255) << 8 | (compressedData[offset++] & 255);
        }
        return offset;
    }
}
