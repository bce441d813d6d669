/*
 * Saves the game state as one byte record, builds the roster of characters from packed level
 * bytes, and paints fixed screen layouts into an offscreen image. loadCharacters fills
 * GameData.characters and GameData.party and sets player, cursorX/cursorY and targetX/targetY.
 * saveGame and the status layout of renderScreen then read those arrays, so loadCharacters must run
 * before either. saveGame writes a fixed order of fields, and any loader must read them back in
 * exactly that order. renderScreen chooses one layout from a flag byte and draws it through the
 * shared screenGraphics into backgroundImage.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
    private final int screenWidth;
    private final int canvasHeight;
    protected static Effect2 activeSprite = null;
    protected static short screenState = 0;
    /**
     * saveGame stores this as a short length followed by the raw bytes, and renderScreen is given
     * its selector byte as a separate argument.
     */
    protected static byte[] flagBits;
    /**
     * renderScreen points this at backgroundImage's Graphics on every call, so it holds the clip
     * and colour the last layout left.
     */
    private static Graphics screenGraphics = null;
    private static int tileRow = 0;
    private static int nextUnitRow = 0;
    /**
     * saveGame writes this with writeByte, which keeps only the low eight bits of the short.
     */
    protected static short currentMap = -1;
    private static int overlayTile;
    protected static int scrollX = 0;
    /**
     * Created once at 224x256 on first use and reused, while every layout draws only inside its
     * top-left 208x208 area.
     */
    private static Image backgroundImage = null;
    /**
     * loadCharacters points this at GameData.party[1]; saveGame writes its facing byte near the end of
     * the record.
     */
    private static GameData player;
    /**
     * Set to true when renderScreen finishes, to mark that the offscreen background has new
     * content.
     */
    protected static boolean needsRedraw = false;
    protected static long frameTime = 0L;
    private static boolean helpDialogOpen = false;
    private static boolean hasPendingMove = false;
    private static int currentMusicId = -1;
    private static int requestedMusicId = -1;
    /**
     * Packed level bytes read by loadCharacters. Bytes 1 and 2 hold the player's start cell, and the
     * character table starts at the offset passed in.
     */
    private static byte[] compressedData = null;
    protected static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Most layout arithmetic in renderScreen scales with this height, so a different font shifts
     * the box positions.
     */
    protected static int fontHeight = font.getHeight();
    /**
     * The digit glyphs sit in this sheet at y 104, each 7x11 pixels, with digit d starting at x
     * 7*d; 8x8 icons sit around x 32 to 40.
     */
    protected static Image iconSheet = null;
    private static boolean storeWritable = true;
    /**
     * Used as the loop counter while saveGame writes flagBits, so afterwards it equals
     * flagBits.length.
     */
    private static int loopCounter = 0;
    /**
     * Every framed layout in renderScreen sets this and centerY to 104, the middle of the 208
     * pixel area, before drawing around it.
     */
    private static int centerX = 0;
    private static int centerY = 0;
    /**
     * This and the other option flags below are written as single booleans in the save record, in
     * a fixed order.
     */
    private static boolean itemsHelp = true;
    private static boolean spellsHelp = true;
    private static boolean statusHelp = true;
    private static boolean battleHelp = true;
    private static boolean talentsHelp = true;
    /**
     * Loaded through loadBackdropImage only while it is still null, then drawn centred behind the
     * framed layouts.
     */
    private static Image backdropImage = null;
    /**
     * In the save-slot layout, slots menuRows-1 down to 0 are drawn, so this value is the number
     * of regular slots shown.
     */
    private static byte menuRows = 0;
    /**
     * saveGame records this hero's position within the party and writes its level.
     */
    private static GameData currentHero = null;
    /**
     * Saved in 16 pixel units (value >> 4) as one byte.
     */
    private static int cameraX;
    private static int cameraY;
    protected static int cursorX = 0;
    protected static int cursorY = 0;
    /**
     * loadCharacters sets targetX/targetY equal to cursorX/cursorY, so a freshly loaded level starts
     * with the target on the player.
     */
    private static int targetX = 0;
    private static int targetY = 0;
    /**
     * saveGame writes every entry in array order; a null entry or a null values array would throw
     * before anything is stored.
     */
    protected static Enemy[] actors = null;

    // Serializes the whole game state and stores it under the record "VD_M<slot>".
    private static void saveGame(final int slot) {
        // The whole record is built in memory first and handed to writeRecord as one byte array.
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(out);
        try {
            // Stays 0 when currentHero is not in the party, so the loader then selects the first
            // member.
            int heroIndex = 0;
            dataOutputStream.writeByte(GameData.party.length);
            // Each member is saved by its index into characters, found by comparing references, so
            // the party must hold the same objects as characters.
            for (int i = 0; i < GameData.party.length; ++i) {
                for (int j = 0; j < GameData.characters.length; ++j) {
                    if (GameData.party[i] == GameData.characters[j]) {
                        if (GameData.party[i] == currentHero) {
                            heroIndex = i;
                        }
                        dataOutputStream.writeByte(j);
                        // Positions are divided by 16 and kept in one byte, so only cells 0..255
                        // come back intact; for example posX 1616 becomes 101.
                        dataOutputStream.writeByte(GameData.party[i].posX >> 4);
                        dataOutputStream.writeByte(GameData.party[i].posY >> 4);
                        dataOutputStream.writeBoolean(GameData.party[i].visible);
                        dataOutputStream.writeBoolean(GameData.party[i].enabled);
                        dataOutputStream.writeByte(GameData.party[i].facing);
                        dataOutputStream.writeByte(GameData.party[i].destX >> 4);
                        dataOutputStream.writeByte(GameData.party[i].destY >> 4);
                        break;
                    }
                }
            }
            dataOutputStream.writeByte(heroIndex);
            dataOutputStream.writeInt(currentHero.level);
            // From here on, fields appear at fixed positions with no tags, and a loader has to
            // read them in the same order and with the same widths.
            dataOutputStream.writeLong(frameTime);
            dataOutputStream.writeByte(cameraX >> 4);
            dataOutputStream.writeByte(cameraY >> 4);
            dataOutputStream.writeByte(actors.length);
            for (int i = 0; i < actors.length; ++i) {
                dataOutputStream.writeByte(actors[i].type);
                dataOutputStream.writeByte(actors[i].posX >> 4);
                dataOutputStream.writeByte(actors[i].posY >> 4);
                // A null item list is written as a count of zero, so it comes back as an empty
                // list rather than null.
                if (actors[i].itemIds == null) {
                    dataOutputStream.writeByte(0);
                }
                else {
                    dataOutputStream.writeByte(actors[i].itemIds.length);
                    for (int j = 0; j < actors[i].itemIds.length; ++j) {
                        dataOutputStream.writeShort(actors[i].itemIds[j]);
                    }
                }
                dataOutputStream.writeByte(actors[i].values.length);
                for (int j = 0; j < actors[i].values.length; ++j) {
                    dataOutputStream.writeInt(actors[i].values[j]);
                }
                dataOutputStream.writeByte(actors[i].state);
                // Unlike the positions above, actor destinations are written as full ints, not in
                // 16 pixel units.
                dataOutputStream.writeInt(actors[i].destX);
                dataOutputStream.writeInt(actors[i].destY);
                dataOutputStream.writeBoolean(actors[i].active);
            }
            // Constant fields like this one carry no state, but they occupy bytes that a loader
            // must step over in order.
            dataOutputStream.writeShort(0);
            dataOutputStream.writeShort(flagBits.length);
            for (loopCounter = 0; loopCounter < flagBits.length; ++loopCounter) {
                dataOutputStream.writeByte(flagBits[loopCounter]);
            }
            // Only the low byte of the short map number is stored.
            dataOutputStream.writeByte(currentMap);
            for (int i = 0; i < GameData.characters.length; ++i) {
                dataOutputStream.writeInt(GameData.characters[i].experience);
                // Each slot row is saved as exactly five shorts, so every slots entry needs at
                // least five elements.
                for (int j = 0; j < GameData.characters[i].slots.length; ++j) {
                    dataOutputStream.writeShort(GameData.characters[i].slots[j][0]);
                    dataOutputStream.writeShort(GameData.characters[i].slots[j][1]);
                    dataOutputStream.writeShort(GameData.characters[i].slots[j][2]);
                    dataOutputStream.writeShort(GameData.characters[i].slots[j][3]);
                    dataOutputStream.writeShort(GameData.characters[i].slots[j][4]);
                }
            }
            dataOutputStream.writeInt(0);
            // The item count is written as a short, and each entry follows in enumeration order as
            // a short id and a byte count.
            dataOutputStream.writeShort(GameData.inventory.size());
            final Enumeration elements = GameData.inventory.elements();
            while (elements.hasMoreElements()) {
                Item item = (Item) elements.nextElement();
                dataOutputStream.writeShort(item.id);
                dataOutputStream.writeByte(item.count);
            }
            // Characters with a null skill list get a zero count, so a loader sees an empty list
            // for them.
            for (int i = 0; i < GameData.characters.length; ++i) {
                if (GameData.characters[i].skillIds != null) {
                    dataOutputStream.writeByte(GameData.characters[i].skillIds.length);
                    for (int j = 0; j < GameData.characters[i].skillIds.length; ++j) {
                        dataOutputStream.writeShort(GameData.characters[i].skillIds[j]);
                    }
                }
                else {
                    dataOutputStream.writeByte(0);
                }
            }
            dataOutputStream.writeByte(0);
            for (int i = 0; i < GameData.characters.length; ++i) {
                dataOutputStream.writeByte(GameData.characters[i].stats.length);
                for (int j = 0; j < GameData.characters[i].stats.length; ++j) {
                    // Only the low four bits of each stat are kept; loadCharacters builds stats as byte
                    // << 4, so 0x30 is written as 0.
                    dataOutputStream.writeByte(GameData.characters[i].stats[j] & 0xF);
                }
                dataOutputStream.writeByte(GameData.characters[i].rank);
            }
            dataOutputStream.writeShort(0);
            dataOutputStream.writeInt(0);
            dataOutputStream.writeBoolean(itemsHelp);
            dataOutputStream.writeBoolean(spellsHelp);
            dataOutputStream.writeBoolean(statusHelp);
            dataOutputStream.writeBoolean(false);
            dataOutputStream.writeBoolean(false);
            dataOutputStream.writeBoolean(false);
            dataOutputStream.writeBoolean(battleHelp);
            dataOutputStream.writeInt(currentMusicId);
            dataOutputStream.writeInt(requestedMusicId);
            dataOutputStream.writeInt(0);
            // HP and MP pairs are written from the last character back to the first, and the
            // loader must reverse that order.
            for (int i = GameData.characters.length - 1; i != -1; --i) {
                dataOutputStream.writeInt(GameData.characters[i].hp);
                dataOutputStream.writeInt(GameData.characters[i].mp);
            }
            dataOutputStream.writeBoolean(talentsHelp);
            dataOutputStream.writeByte(player.facing);
            // Party status lists are also written last to first, and so are the entries within
            // each list.
            for (int i = GameData.party.length - 1; i != -1; --i) {
                if (GameData.party[i].statusEffects == null) {
                    dataOutputStream.writeByte(0);
                }
                else {
                    dataOutputStream.writeByte(GameData.party[i].statusEffects.length);
                    for (int j = GameData.party[i].statusEffects.length - 1; j != -1; --j) {
                        dataOutputStream.writeShort(GameData.party[i].statusEffects[j]);
                    }
                }
            }
            dataOutputStream.writeBoolean(false);
            for (int i = 0; i < GameData.characters.length; ++i) {
                // Spawn coordinates are written as raw shorts, not in 16 pixel units.
                dataOutputStream.writeShort(GameData.characters[i].spawnX);
                dataOutputStream.writeShort(GameData.characters[i].spawnY);
            }
            for (int i = 0; i < GameData.characters.length; ++i) {
                dataOutputStream.writeByte(GameData.characters[i].strength);
                dataOutputStream.writeByte(GameData.characters[i].vitality);
                dataOutputStream.writeByte(GameData.characters[i].agility);
                dataOutputStream.writeByte(GameData.characters[i].intellect);
                dataOutputStream.writeByte(GameData.characters[i].luck);
            }
            dataOutputStream.flush();
            dataOutputStream.close();
        }
        catch (IOException ex) {}
        // Reached even when an IOException stopped serialization part way, in which case the
        // record holds only the bytes written up to that point.
        writeRecord(new StringBuffer().append("VD_M").append(slot).toString(), out.toByteArray(), 0, -1, true);
        try {
            dataOutputStream.close();
            out.close();
            System.gc();
        }
        catch (Exception ex) {}
    }

    // Builds all characters from the packed level data starting at offset; returns the offset after it.
    private static int loadCharacters(int offset) {
        // The first byte is the character count, read unsigned, so 0xFF means 255 characters.
        GameData.characters = new GameData[compressedData[offset++] & 255];
        GameData.party = new GameData[0];
        for (int i = 0; i < GameData.characters.length; ++i) {
            final GameData character = new GameData((byte) 1, (byte) i);
            GameData.characters[i] = character;
            // The name length uses the low seven bits of its byte, and the name bytes follow
            // directly.
            character.name = new byte[compressedData[offset] & 0x7F];
            ++offset;
            System.arraycopy(compressedData, offset, character.name, 0, character.name.length);
            offset += character.name.length;
            // Four whole bytes give bits 16..23 of maxHp, maxMp, attack and defense in that order.
            character.maxHp = (compressedData[offset++] & 0xFF) << 16;
            character.maxMp = (compressedData[offset++] & 0xFF) << 16;
            character.attack = (compressedData[offset++] & 0xFF) << 16;
            character.defense = (compressedData[offset++] & 0xFF) << 16;
            // the low 15 bits of the four values are packed back to back
            character.maxHp |= (compressedData[offset] & 0xFE) << 7;
            character.maxHp |= (compressedData[offset++] & 0x1) << 6 | (compressedData[offset] & 0xFC) >> 2;
            character.maxMp |= (compressedData[offset++] & 0x3) << 13 | (compressedData[offset] & 0xF8) << 5;
            character.maxMp |= (compressedData[offset++] & 0x7) << 4 | (compressedData[offset] & 0xF0) >> 4;
            character.attack |= (compressedData[offset++] & 0xF) << 11 | (compressedData[offset] & 0xE0) << 3;
            character.attack |= (compressedData[offset++] & 0x1F) << 2 | (compressedData[offset] & 0xC0) >> 6;
            character.defense |= (compressedData[offset++] & 0x3F) << 9 | (compressedData[offset] & 0x80) << 1;
            character.defense |= (compressedData[offset++] & 0x7F);
            // Three bytes form a 0xRRGGBB colour; for example 0x12, 0x34, 0x56 gives 0x123456.
            character.color = ((compressedData[offset++] & 0xFF) << 16 | (compressedData[offset++] & 0xFF) << 8 | (compressedData[offset++] & 0xFF));
            // One byte is skipped here, and the flag below comes from the top bit of the byte
            // after it.
            ++offset;
            character.special = ((compressedData[offset++] & 0x80) != 0x0);
            // Speed and evasion use the same bit layout as the packed stats above, spanning four
            // bytes between them.
            character.speed = (short)((compressedData[offset] & 0xFE) << 7 | (compressedData[offset++] & 0x1) << 6 | (compressedData[offset] & 0xFC) >> 2);
            character.evasion = (short)((compressedData[offset++] & 0x3) << 13 | (compressedData[offset] & 0xF8) << 5 | (compressedData[offset++] & 0x7) << 4 | (compressedData[offset] & 0xF0) >> 4);
            // two bits per slot: present flag, then its initial value
            character.slots[0][0] = (short)(((compressedData[offset] & 0x8) != 0x0) ? ((short)(((compressedData[offset] & 0x4) != 0x0) ? 1 : 0)) : -1);
            character.slots[1][0] = (short)(((compressedData[offset] & 0x2) != 0x0) ? ((short)(((compressedData[offset] & 0x1) != 0x0) ? 1 : 0)) : -1);
            character.slots[2][0] = (short)(((compressedData[++offset] & 0x80) != 0x0) ? ((short)(((compressedData[offset] & 0x40) != 0x0) ? 1 : 0)) : -1);
            character.slots[3][0] = (short)(((compressedData[offset] & 0x20) != 0x0) ? ((short)(((compressedData[offset] & 0x10) != 0x0) ? 1 : 0)) : -1);
            character.slots[4][0] = (short)(((compressedData[offset] & 0x8) != 0x0) ? ((short)(((compressedData[offset] & 0x4) != 0x0) ? 1 : 0)) : -1);
            character.slots[5][0] = (short)(((compressedData[offset] & 0x2) != 0x0) ? ((short)(((compressedData[offset] & 0x1) != 0x0) ? 1 : 0)) : -1);
            character.slots[6][0] = (short)(((compressedData[++offset] & 0x80) != 0x0) ? ((short)(((compressedData[offset] & 0x40) != 0x0) ? 1 : 0)) : -1);
            character.slots[7][0] = (short)(((compressedData[offset] & 0x20) != 0x0) ? ((short)(((compressedData[offset] & 0x10) != 0x0) ? 1 : 0)) : -1);
            character.slots[8][0] = (short)(((compressedData[offset] & 0x8) != 0x0) ? ((short)(((compressedData[offset] & 0x4) != 0x0) ? 1 : 0)) : -1);
            character.slots[9][0] = (short)(((compressedData[offset] & 0x2) != 0x0) ? ((short)(((compressedData[offset] & 0x1) != 0x0) ? 1 : 0)) : -1);
            ++offset;
            // Only slots marked present with a set value read another byte, stored plus one, so
            // byte 4 gives 5 and byte 0xFF gives 256. Slots that are 0 or -1 read nothing.
            for (int j = 0; j < character.slots.length; ++j) {
                if (character.slots[j][0] > 0) {
                    character.slots[j][0] = (short)((compressedData[offset++] & 0xFF) + 1);
                }
            }
            character.skillList = new short[compressedData[offset++] & 0xFF];
            // readShorts returns the offset after the list, which the next length byte depends on.
            offset = readShorts(character.skillList, offset);
            character.spellList = new short[compressedData[offset++] & 0xFF];
            offset = readShorts(character.spellList, offset);
            character.itemCounts = new short[Item.definitions.length];
            character.effectTurns = new byte[Effect.definitions.length];
            // Each stat byte is multiplied by 16, so a byte of 3 becomes 48.
            character.stats = new short[compressedData[offset++] & 0xFF];
            for (int k = 0; k < character.stats.length; ++k) {
                character.stats[k] = (short)((compressedData[offset++] & 0xFF) << 4);
            }
            // Only indexes 0 to 3 get a portrait, a base frame, a starting animation and a magic
            // flag; any further character keeps its defaults.
            switch (i) {
                case 0: {
                    character.portraitOffset = 1536;
                    character.baseFrame = 14;
                    character.setAnimation((short)11, (byte)0, true);
                    character.magicUser = false;
                    break;
                }
                case 1: {
                    character.portraitOffset = 0;
                    character.baseFrame = 19;
                    character.setAnimation((short)16, (byte)0, true);
                    character.magicUser = false;
                    break;
                }
                case 2: {
                    character.portraitOffset = 1024;
                    character.baseFrame = 24;
                    character.setAnimation((short)21, (byte)0, true);
                    character.magicUser = true;
                    break;
                }
                case 3: {
                    character.portraitOffset = 1280;
                    character.baseFrame = 9;
                    character.setAnimation((short)6, (byte)0, true);
                    character.magicUser = true;
                    break;
                }
            }
            // Runs only after all the fields above are filled.
            character.initialize();
        }
        // The party was reset to empty above, and addToParty is called with characters 3, 1 and 2,
        // after which party[1] becomes the player.
        GameData.addToParty(3);
        GameData.addToParty(1);
        GameData.addToParty(2);
        (player = GameData.party[1]).posX = compressedData[1] << 4;
        // The subtraction happens before the shift, so header bytes 5 and 7 give posX 80 and posY
        // 96, and cursorY then becomes 112.
        player.posY = (compressedData[2] - 1 << 4);
        cursorX = player.posX;
        cursorY = player.posY + 16;
        targetX = cursorX;
        targetY = cursorY;
        player.setFacing((byte)2);
        System.gc();
        // Returns the offset just past the last character, unchanged by playerIndexOffset.
        return playerIndexOffset(offset);
    }

    /**
     * Hands back the given offset as it is.
     */
    private static int playerIndexOffset(int offset) {
        return offset;
    }

    // Draws the static background of the screen selected by the flag bits into the offscreen image.
    private static void renderScreen(final byte layout) {
        // Only the first call allocates the image; later calls draw over the earlier contents.
        if (backgroundImage == null) {
            backgroundImage = Image.createImage(224, 256);
        }
        (GameScreen.screenGraphics = backgroundImage.getGraphics()).setFont(GameScreen.font);
        // Every layout first clears the 208x208 area to this colour, and most of them then paint
        // over it.
        GameScreen.screenGraphics.setColor(1772809);
        GameScreen.screenGraphics.setClip(0, 0, 208, 208);
        GameScreen.screenGraphics.fillRect(0, 0, 208, 208);
        // The byte is sign-extended, so this mask is nonzero exactly when bit 7 is set. The
        // branches are tested in the order 0x80, 0x40, 0x01, 0x02, 0x04, 0x08, 0x10, and only the
        // first match draws.
        if ((layout & 0xFFFFFF80) != 0x0) {
            GameScreen.centerX = 104;
            GameScreen.centerY = 104;
            if (GameScreen.backdropImage == null) {
                loadBackdropImage();
            }
            GameScreen.screenGraphics.setColor(0);
            GameScreen.screenGraphics.fillRect(0, 0, 208, 208);
            GameScreen.screenGraphics.drawImage(GameScreen.backdropImage, GameScreen.centerX, GameScreen.centerY, 3);
            // A single 188x188 panel inset by 10 pixels on every side, tiled and framed.
            GameScreen.screenGraphics.setClip(10, 10, 188, 188);
            fillTiledArea(GameScreen.screenGraphics, 10, 10, 188, 188, 1);
            drawFrame(GameScreen.screenGraphics, 10, 10, 188, 188);
        }
        else if ((layout & 0x40) != 0x0) {
            GameScreen.centerX = 104;
            GameScreen.centerY = 104;
            if (GameScreen.backdropImage == null) {
                loadBackdropImage();
            }
            GameScreen.screenGraphics.setColor(0);
            GameScreen.screenGraphics.fillRect(0, 0, 208, 208);
            GameScreen.screenGraphics.drawImage(GameScreen.backdropImage, GameScreen.centerX, GameScreen.centerY, 3);
            // The box is 40 + 3*fontHeight tall, starting 20 + 1.5*fontHeight above the centre.
            // With fontHeight 12 it spans y 66 to 142, and the tile fill starts 2 pixels lower
            // than the frame.
            GameScreen.screenGraphics.setClip(GameScreen.centerX - 80, GameScreen.centerY - 20 - GameScreen.fontHeight - (GameScreen.fontHeight >> 1), 160, 40 + GameScreen.fontHeight * 3);
            fillTiledArea(GameScreen.screenGraphics, GameScreen.centerX - 80, GameScreen.centerY - 18 - GameScreen.fontHeight - (GameScreen.fontHeight >> 1), 160, 40 + GameScreen.fontHeight * 3, 1);
            drawFrame(GameScreen.screenGraphics, GameScreen.centerX - 80, GameScreen.centerY - 20 - GameScreen.fontHeight - (GameScreen.fontHeight >> 1), 160, 40 + GameScreen.fontHeight * 3);
            // A separate 20x20 frame sits to the right of the centre, at x 154 and y 94 when the
            // centre is 104.
            drawFrame(GameScreen.screenGraphics, GameScreen.centerX + 50, GameScreen.centerY - 10, 20, 20);
        }
        else if ((layout & 0x1) != 0x0) {
            GameScreen.centerX = 104;
            GameScreen.centerY = 104;
            if (GameScreen.backdropImage == null) {
                loadBackdropImage();
            }
            GameScreen.screenGraphics.setColor(0);
            GameScreen.screenGraphics.fillRect(0, 0, 208, 208);
            GameScreen.screenGraphics.drawImage(GameScreen.backdropImage, GameScreen.centerX, 104, 3);
            // A 40x40 box in the bottom-left corner. Its two strings are centred horizontally, one
            // anchored at the top and one at the bottom.
            GameScreen.screenGraphics.setClip(0, 168, 40, 40);
            fillTiledArea(GameScreen.screenGraphics, 0, 168, 40, 40, 1);
            drawFrame(GameScreen.screenGraphics, 0, 168, 40, 40);
            GameScreen.screenGraphics.setColor(212, 180, 141);
            GameScreen.screenGraphics.drawString("7:", 20, 172, 17);
            GameScreen.screenGraphics.drawString("End", 20, 204, 33);
            // An 80x128 column from (64, 72), split into four 32 pixel frames drawn one below the
            // other.
            GameScreen.screenGraphics.setClip(GameScreen.centerX - 40, GameScreen.centerY - 32, 80, 128);
            fillTiledArea(GameScreen.screenGraphics, GameScreen.centerX - 40, GameScreen.centerY - 32, 80, 128, 1);
            drawFrame(GameScreen.screenGraphics, GameScreen.centerX - 40, GameScreen.centerY - 32, 80, 128 / 4);
            drawFrame(GameScreen.screenGraphics, GameScreen.centerX - 40, GameScreen.centerY - 32 + 128 / 4, 80, 128 / 4);
            drawFrame(GameScreen.screenGraphics, GameScreen.centerX - 40, GameScreen.centerY - 32 + 128 / 2, 80, 128 / 4);
            drawFrame(GameScreen.screenGraphics, GameScreen.centerX - 40, GameScreen.centerY - 32 + 128 * 3 / 4, 80, 128 / 4);
        }
        else if ((layout & 0x2) != 0x0) {
            GameScreen.screenGraphics.setFont(GameScreen.font);
            GameScreen.screenGraphics.setColor(231, 224, 216);
            GameScreen.screenGraphics.fillRect(0, 0, 208, 208);
            GameScreen.screenGraphics.setColor(0, 0, 0);
            // The top-left frame fits seven text lines plus 8 pixels. The bottom-left frame is one
            // line plus 14 pixels, and the black strip fills the height between them.
            final int sideHeight = GameScreen.fontHeight * 7 + 8;
            GameScreen.screenGraphics.fillRect(0, sideHeight, 64, 208 - GameScreen.fontHeight - 14 - sideHeight);
            drawFrame(GameScreen.screenGraphics, 0, 0, 64, sideHeight);
            drawFrame(GameScreen.screenGraphics, 0, 208 - GameScreen.fontHeight - 14, 64, GameScreen.fontHeight + 14);
            // one 52 pixel row per party member
            for (int i = 0; i < 4; ++i) {
                GameScreen.screenGraphics.setClip(64, i * 52, 144, 52);
                drawFrame(GameScreen.screenGraphics, 64, i * 52, 144, 52);
                // Rows beyond the party size get only their empty frame.
                if (i < GameData.party.length) {
                    GameScreen.screenGraphics.setColor(0, 0, 0);
                    GameScreen.screenGraphics.drawString(bytesToText(GameData.party[i].name), 110, i * 52 + 4, 20);
                    // Levels below 10 get a leading zero, so 7 is shown as "07".
                    GameScreen.screenGraphics.drawString(new StringBuffer().append((GameData.party[i].level < 10) ? "0" : "").append(GameData.party[i].level).toString(), 202, i * 52 + 4, 24);
                    drawUnitBar(GameScreen.screenGraphics, 104, i * 52 + 52 - 34, false, GameData.party[i].hp, false, GameData.party[i].magicUser, true, 0, 70);
                    drawUnitBar(GameScreen.screenGraphics, 104, i * 52 + 52 - 20, true, GameData.party[i].mp, false, GameData.party[i].magicUser, true, 0, 70);
                    // The row clip is set again so the digit glyphs stay within this row, whatever
                    // clip the bar drawing leaves.
                    GameScreen.screenGraphics.setClip(64, i * 52, 144, 52);
                    // HP is drawn as three glyphs for hundreds, tens and ones, using the low 16
                    // bits. For example 253 gives source x 14, 35 and 21, and 1253 also shows as
                    // 253.
                    drawRegion(GameScreen.screenGraphics, GameScreen.iconSheet, 0 + 7 * (((GameData.party[i].hp & 0xFFFF) / 100) % 10), 104, 7, 11, 178, i * 52 + 52 - 32, 20);
                    drawRegion(GameScreen.screenGraphics, GameScreen.iconSheet, 0 + 7 * (((GameData.party[i].hp & 0xFFFF) / 10) % 10), 104, 7, 11, 185, i * 52 + 52 - 32, 20);
                    drawRegion(GameScreen.screenGraphics, GameScreen.iconSheet, 0 + 7 * (((GameData.party[i].hp & 0xFFFF) % 10) % 10), 104, 7, 11, 192, i * 52 + 52 - 32, 20);
                    drawRegion(GameScreen.screenGraphics, GameScreen.iconSheet, 0 + 7 * ((GameData.party[i].mp & 0xFFFF) / 100 % 10), 104, 7, 11, 178, i * 52 + 52 - 18, 20);
                    drawRegion(GameScreen.screenGraphics, GameScreen.iconSheet, 0 + 7 * ((GameData.party[i].mp & 0xFFFF) / 10 % 10), 104, 7, 11, 185, i * 52 + 52 - 18, 20);
                    drawRegion(GameScreen.screenGraphics, GameScreen.iconSheet, 0 + 7 * ((GameData.party[i].mp & 0xFFFF) % 10), 104, 7, 11, 192, i * 52 + 52 - 18, 20);
                    drawPortrait(GameScreen.screenGraphics, 66, i * 52 + 52 / 2 - 18 - 2, GameData.party[i].portraitOffset);
                    if (GameData.party[i].statusEffects != null) {
                        for (int j = GameData.party[i].statusEffects.length - 1; j != -1; --j) {
                            // The high byte of each status entry indexes Effect.definitions, and
                            // the icons are spaced 8 pixels apart from x 66.
                            Effect.definitions[GameData.party[i].statusEffects[j] >> 8 & 0xFF].drawIcon(GameScreen.screenGraphics, 66 + (j << 3), i * 52 + 52 / 2 - 18 - 2);
                        }
                    }
                    GameScreen.screenGraphics.setColor(15196376);
                }
            }
        }
        else if ((layout & 0x4) != 0x0) {
            GameScreen.screenGraphics.setColor(15196376);
            GameScreen.screenGraphics.fillRect(0, 0, 208, 208);
            drawFrame(GameScreen.screenGraphics, 0, 0, 208, 32);
            // Two 8x8 icons from iconSheet mark the left and right ends of the 32 pixel header.
            drawRegion(GameScreen.screenGraphics, GameScreen.iconSheet, 32, 0, 8, 8, 8, 12, 20);
            drawRegion(GameScreen.screenGraphics, GameScreen.iconSheet, 32 + 8, 0, 8, 8, 208 - 16, 12, 20);
            drawFrame(GameScreen.screenGraphics, 0, 32, 192, 96);
            // A 16 pixel column to the right of the 192x96 panel holds two more icons, one near
            // its top and one near its bottom.
            drawFrame(GameScreen.screenGraphics, 208 - 16, 32, 16, 96);
            drawRegion(GameScreen.screenGraphics, GameScreen.iconSheet, 32 + 8, 8, 8, 8, 208 - 12, 32 + 8, 20);
            drawRegion(GameScreen.screenGraphics, GameScreen.iconSheet, 32, 8, 8, 8, 208 - 12, 32 + 80, 20);
            drawFrame(GameScreen.screenGraphics, 0, 32 + 96, 208, 208 - 32 - 96);
        }
        else if ((layout & 0x8) != 0x0) {
            GameScreen.screenGraphics.setColor(0);
            GameScreen.screenGraphics.fillRect(0, 0, 208, 208);
            GameScreen.screenGraphics.setColor(15196376);
            GameScreen.screenGraphics.fillRect(0, 0, 208, 32);
            drawFrame(GameScreen.screenGraphics, 0, 0, 208, 32);
            // With menuRows 2, slots 1 and 0 are drawn in that order.
            for (int k = GameScreen.menuRows - 1; k != -1; --k) {
                drawSaveSlot(k);
            }
            // Slot 2 is drawn only when hasAutoSave reports true.
            if (hasAutoSave()) {
                drawSaveSlot(2);
            }
        }
        else if ((layout & 0x10) != 0x0) {
            // Same header as the 0x04 layout, above a single 208x176 frame.
            GameScreen.screenGraphics.setColor(15196376);
            GameScreen.screenGraphics.fillRect(0, 0, 208, 208);
            drawFrame(GameScreen.screenGraphics, 0, 0, 208, 32);
            drawRegion(GameScreen.screenGraphics, GameScreen.iconSheet, 32, 0, 8, 8, 8, 12, 20);
            drawRegion(GameScreen.screenGraphics, GameScreen.iconSheet, 32 + 8, 0, 8, 8, 208 - 16, 12, 20);
            drawFrame(GameScreen.screenGraphics, 0, 32, 208, 176);
        }
        // Set on every call, including when no flag bit matched and only the background fill was
        // drawn.
        GameScreen.needsRedraw = true;
    }
}
