/*
 * Runs the game canvas's shared state from static helpers: a bit array of game flags, one looping
 * MIDI player, and the loading of packed game data. restart resets map and entity state, then
 * starts loaderTask on a new thread. loadGameData optionally copies entries of /bin.dat into
 * record stores, then parses /game.dat from compressedData. It passes a running byte offset from
 * parser to parser, so they must run in the order the file was written. Loading progress is
 * published through fadeState, loadStatus and needsRedraw. The music methods share musicPlayer,
 * currentMusicId and musicMuted, and each start is preceded by a stop so that only one player
 * exists.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable
{

    private final int canvasWidth;
    private final int canvasHeight;
    protected static Effect2 activeSprite;
    protected static short screenState;
    /**
     * One bit per flag: flag idx lives in byte idx / 8 at bit idx % 8. loadGameData sizes the
     * array from a count stored in game.dat.
     */
    protected static byte[] flagBits;
    private final Graphics canvasGraphics;
    private static short tileIds[][] = null;
    protected static short currentMap;
    protected static Image tiles;
    private static int itemScrollIndex;
    private static byte itemIndex;
    private static Image battleImage = null;
    private static int counter;
    /**
     * Set to true after each loading step so that the progress shown can be refreshed.
     */
    protected static boolean needsRedraw = false;
    private static boolean hasPendingMove = false;
    /**
     * restart picks the value, either normalLoadMode (1) or fullLoadMode (8), as set in the static
     * initializer.
     */
    protected static byte loadMode;
    private static byte normalLoadMode;
    private static byte fullLoadMode;
    private static final Runnable loaderTask = new LoaderTask();
    private static Player musicPlayer = null;
    private static boolean musicMuted = false;
    /**
     * -1 means no track. While muted, this still holds the wanted track so that resumeMusic can
     * start it later.
     */
    private static int currentMusicId = -1;
    /**
     * Only updated when requestMusic is called with override set; selectMusic always sets it.
     */
    private static int requestedMusicId = -1;
    /**
     * Upper bound that setVolume clamps volume to.
     */
    private static int maxVolume = 120;
    /**
     * Current player level; setVolume treats 0 as mute.
     */
    private static int volume = 60;
    private static byte loadedFlag = -1;
    private static DataInputStream resourceStream = null;
    /**
     * Whole contents of the last file read by loadDataFile; the parsers index into it with
     * explicit offsets.
     */
    private static byte compressedData[] = null;
    private static Image faceImage = null;
    /**
     * Absolute byte offsets of /bin.dat entries, cached until readImageEntry drops them and the
     * next read rebuilds the table.
     */
    private static int fileOffsets[];
    private static boolean storeWritable;
    private static boolean helpEnabled;
    private static Image backdropImage = null;
    protected static byte fadeState = 0;
    protected static String loadStatus = "";
    private static boolean needsLoad;

    /**
     * Puts the game back to a clean state and starts loaderTask on a new thread. restart(false)
     * gives loadMode 1 with needsLoad true; restart(true) gives loadMode 8 with needsLoad false.
     */
    private static void restart(boolean fullLoad)
    {
        fadeState = 0;
        screenState = 8;
        currentMap = -1;
        loadedFlag = -1;
        GameData.entities.removeAllElements();
        Effect2.reset();
        needsLoad = !fullLoad;
        loadMode = fullLoad ? fullLoadMode : normalLoadMode;
        tiles = null;
        // tiles is dropped just before this so its memory can be reclaimed before the loader
        // allocates again.
        System.gc();
        new Thread(loaderTask).start();
    }

    private static void toggleFlag(int idx)
    {
        // XOR flips only the chosen bit; for example, idx 13 touches byte 1 with mask 0x20.
        flagBits[idx / 8] ^= 1 << idx % 8;
    }

    private static void setFlag(int idx)
    {
        flagBits[idx / 8] |= 1 << idx % 8;
    }

    private static void clearFlag(int idx)
    {
        // The mask XOR 0xffffffff is the bitwise complement, so ANDing clears only this bit. The
        // compound assignment narrows the result back to a byte.
        flagBits[idx / 8] &= (1 << idx % 8 ^ 0xffffffff);
    }

    /**
     * Flag 25 is answered from helpEnabled and never from the bit array. For the others, a
     * true expectSet asks whether the bit is set, and false asks whether it is clear. A set
     * bit 9 gives true for (9, true) and false for (9, false).
     */
    protected static boolean isFlagSet(int idx, boolean expectSet)
    {
        if(idx == 25)
            return helpEnabled;
        if(expectSet && (flagBits[idx / 8] >> idx % 8 & 1) != 0)
            return true;
        if(!expectSet && (flagBits[idx / 8] >> idx % 8 & 1) == 0)
            return true;
        return false;
    }

    /**
     * True when readRecord gives back a non-null record 0 from the "VD_M2" store.
     */
    private static boolean hasAutoSave()
    {
        if(readRecord("VD_M2", 0) != null)
            return true;
        return false;
    }

    /**
     * Opens "<musicId>.mid" as a looping MIDI player, so 4 becomes "4.mid", and applies the
     * current mute state and level. It overwrites musicPlayer, so callers stop any previous player
     * first. On any failure, currentMusicId goes back to -1, so resumeMusic will not retry that
     * track.
     */
    private static void playMusic(int musicId)
    {
        currentMusicId = musicId;
        try
        {
            // The name has no leading slash, so it is resolved relative to the package of the
            // class of the object in VD.midlet.
            InputStream inputstream = VD.midlet.getClass().getResourceAsStream((new StringBuffer()).append(musicId).append(".mid").toString());
            musicPlayer = Manager.createPlayer(inputstream, "audio/midi");
            // Realizing comes before getControl because MMAPI players throw IllegalStateException
            // for getControl while unrealized.
            musicPlayer.realize();
            ((VolumeControl)musicPlayer.getControl("VolumeControl")).setMute(musicMuted);
            ((VolumeControl)musicPlayer.getControl("VolumeControl")).setLevel(volume);
            // A loop count of -1 repeats the track until stopMusic.
            musicPlayer.setLoopCount(-1);
            musicPlayer.start();
            try
            {
                Thread.sleep(250L);
            }
            catch(Exception exception)
            {  }
        }
        catch(Exception exception)
        {
            currentMusicId = -1;
        }
        finally
        {
            System.gc();
        }
    }

    /**
     * Restarts the remembered track if sound is on. The id is copied first because stopMusic
     * resets currentMusicId to -1.
     */
    protected static void resumeMusic()
    {
        if(!musicMuted && currentMusicId >= 0)
        {
            int musicId = currentMusicId;
            if(musicPlayer != null)
                stopMusic();
            playMusic(musicId);
            return;
        }
    }

    /**
     * Does nothing when that track already has a player. While muted, it only records the id, so a
     * later setVolume above 0 can start it through resumeMusic.
     */
    protected static void requestMusic(int musicId, boolean override)
    {
        if(currentMusicId == musicId && musicPlayer != null)
            return;
        if(override)
            requestedMusicId = musicId;
        if(musicMuted)
        {
            currentMusicId = musicId;
            return;
        }
        if(musicPlayer != null)
            stopMusic();
        playMusic(musicId);
    }

    /**
     * The id is cleared before the null check, so calling this without a player still forgets the
     * track. The finally block drops the player even if stop or close throws.
     */
    protected static void stopMusic()
    {
        currentMusicId = -1;
        if(musicPlayer == null)
            return;
        try
        {
            musicPlayer.stop();
            musicPlayer.close();
            try
            {
                Thread.sleep(250L);
            }
            catch(Exception exception)
            { }
        }
        catch(MediaException mediaexception) { }
        finally
        {
            musicPlayer = null;
            System.gc();
        }
    }

    /**
     * Clamps the level to 0..maxVolume: 150 becomes 120, and -5 becomes 0, which mutes. With no
     * player and a nonzero level, resumeMusic starts the remembered track, if there is one.
     */
    private static void setVolume(int level)
    {
        volume = level;
        if(volume < 0)
            volume = 0;
        if(volume > maxVolume)
            volume = maxVolume;
        musicMuted = volume <= 0;
        if(musicPlayer != null)
        {
            ((VolumeControl)musicPlayer.getControl("VolumeControl")).setMute(musicMuted);
            ((VolumeControl)musicPlayer.getControl("VolumeControl")).setLevel(volume);
        }
        else
        if(!musicMuted)
            resumeMusic();
    }

    /**
     * Maps a music set to track 4 or 8 with override; for example, 5 plays 4 and 13 plays 8. Sets
     * not listed leave the current music unchanged.
     */
    protected static void selectMusic(int musicSet)
    {
        switch(musicSet)
        {
        default:
            break;

        case 0:
        case 2:
        case 4:
        case 5:
        case 8:
        case 9:
        case 10:
        case 18:
        case 19:
        case 20:
        case 21:
            requestMusic(4, true);
            break;

        case 1:
        case 3:
        case 6:
        case 7:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
            requestMusic(8, true);
            break;
        }
    }

    /**
     * Replaces compressedData with the resource's bytes, sized by available() and filled by
     * readFully.
     */
    private static void loadDataFile(String name)
    {
        resourceStream = new DataInputStream(VD.midlet.getClass().getResourceAsStream(name));
        try
        {
            compressedData = new byte[resourceStream.available()];
            resourceStream.readFully(compressedData);
            resourceStream.close();
        }
        catch(IOException ioexception) { }
        finally
        {
            resourceStream = null;
            System.gc();
        }
    }

    /**
     * The old image is released before /t.png is decoded so that both are never held together.
     */
    private static void loadBackdropImage()
    {
        try
        {
            backdropImage = null;
            System.gc();
            backdropImage = Image.createImage("/t.png");
        }
        catch(IOException ioexception) { }
        finally
        {
            System.gc();
        }
    }

    /**
     * Returns entry index as a byte array; entry index + 1 must exist in the table because it
     * marks the end. On failure, the error is printed and a one-byte array is returned.
     */
    private static byte[] readFileEntry(int index)
    {
        // /bin.dat begins with an entry count and a table of offsets that count from the end of that table
        if(fileOffsets == null)
            try
            {
                // Any Class serves for getResourceAsStream here, since the path is absolute.
                DataInputStream inputstream = new DataInputStream((new byte[1]).getClass().getResourceAsStream("/bin.dat"));
                int total = inputstream.readInt();
                fileOffsets = new int[total];

                int offset = 0;
                // The table header is 4 bytes of count plus 4 per offset. With total 3, limit is
                // 16, so a stored offset of 0 becomes byte 16.
                int limit = (total << 2) + 4;
                int i = 0;
                while(i < total) 
                {
                    offset = inputstream.readInt();
                    fileOffsets[i] = offset + limit;
                    i++;
                }
                inputstream.close();
            }
            catch(Exception exception)
            {
                System.out.println((new StringBuffer()).append("BamFS getFileTable error: ").append(exception.toString()).toString());
            }
        byte data[] = new byte[1];
        try
        {
            // A fresh stream is opened for every entry so that skipBytes counts from the start of
            // the file.
            DataInputStream datainputstream = new DataInputStream((new byte[1]).getClass().getResourceAsStream("/bin.dat"));
            // Entry length is the gap to the next offset; stored offsets 0 and 40 give a 40-byte
            // entry.
            data = new byte[fileOffsets[index + 1] - fileOffsets[index]];
            datainputstream.skipBytes(fileOffsets[index]);
            datainputstream.readFully(data);
            datainputstream.close();
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("BamFS getFile error: ").append(exception.toString()).toString());
        }
        return data;
    }

    /**
     * Decodes an entry as an image and returns null if that fails. The offset table is dropped
     * afterwards to free it, and is rebuilt on the next read.
     */
    private static Image readImageEntry(int index)
    {
        Image image = null;
        try
        {
            byte data[] = readFileEntry(index);
            image = Image.createImage(data, 0, data.length);
            fileOffsets = null;
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("BamFS createImage error:").append(exception.toString()).toString());
        }
        return image;
    }

    /**
     * With loadBattle set, this first refreshes the "VDBattle" store with entries 1 to 27, loads
     * images from entries 28 and 31, and copies dialogs into "VDMDialog". It then always parses
     * game.dat in a fixed order, each step consuming the offset left by the previous one.
     */
    protected static void loadGameData(boolean loadBattle)
    {
        // Every table is cleared before parsing so the old data can be collected while the new is
        // built.
        storeWritable = true;
        Item.itemTable = null;
        Item.itemData = null;
        Effect2.altEffectList = null;
        Effect2.effectList = null;
        Effect.effectTable = null;
        FrameEntry.frameList = null;
        Enemy.enemyTable = null;
        GameData.spriteData = null;
        GameData.heroData = null;
        ChunkHeader.chunkTable = null;
        System.gc();
        loadStatus = "Create Sprites";
        needsRedraw = true;
        if(loadBattle)
        {
            loadStatus = "Create Sprites";
            needsRedraw = true;
            // The store is removed first so that it holds only the entries copied below.
            deleteRecordStore("VDBattle");
            loadStatus = "Create Sprites";
            needsRedraw = true;
            writeRecord("VDBattle", readFileEntry(1), 0, -1, false);
            // During the copy, fadeState equals the number of entries written so far, 1 to 27.
            fadeState = 1;
            writeRecord("VDBattle", readFileEntry(2), 0, -1, false);
            fadeState = 2;
            writeRecord("VDBattle", readFileEntry(3), 0, -1, false);
            fadeState = 3;
            writeRecord("VDBattle", readFileEntry(4), 0, -1, false);
            fadeState = 4;
            writeRecord("VDBattle", readFileEntry(5), 0, -1, false);
            fadeState = 5;
            writeRecord("VDBattle", readFileEntry(6), 0, -1, false);
            fadeState = 6;
            writeRecord("VDBattle", readFileEntry(7), 0, -1, false);
            fadeState = 7;
            writeRecord("VDBattle", readFileEntry(8), 0, -1, false);
            fadeState = 8;
            writeRecord("VDBattle", readFileEntry(9), 0, -1, false);
            fadeState = 9;
            System.gc();
            needsRedraw = true;
            writeRecord("VDBattle", readFileEntry(10), 0, -1, false);
            fadeState = 10;
            writeRecord("VDBattle", readFileEntry(11), 0, -1, false);
            fadeState = 11;
            writeRecord("VDBattle", readFileEntry(12), 0, -1, false);
            fadeState = 12;
            writeRecord("VDBattle", readFileEntry(13), 0, -1, false);
            fadeState = 13;
            writeRecord("VDBattle", readFileEntry(14), 0, -1, false);
            fadeState = 14;
            writeRecord("VDBattle", readFileEntry(15), 0, -1, false);
            fadeState = 15;
            writeRecord("VDBattle", readFileEntry(16), 0, -1, false);
            fadeState = 16;
            writeRecord("VDBattle", readFileEntry(17), 0, -1, false);
            fadeState = 17;
            writeRecord("VDBattle", readFileEntry(18), 0, -1, false);
            fadeState = 18;
            System.gc();
            writeRecord("VDBattle", readFileEntry(19), 0, -1, false);
            fadeState = 19;
            writeRecord("VDBattle", readFileEntry(20), 0, -1, false);
            fadeState = 20;
            writeRecord("VDBattle", readFileEntry(21), 0, -1, false);
            fadeState = 21;
            writeRecord("VDBattle", readFileEntry(22), 0, -1, false);
            fadeState = 22;
            writeRecord("VDBattle", readFileEntry(23), 0, -1, false);
            fadeState = 23;
            writeRecord("VDBattle", readFileEntry(24), 0, -1, false);
            fadeState = 24;
            writeRecord("VDBattle", readFileEntry(25), 0, -1, false);
            fadeState = 25;
            writeRecord("VDBattle", readFileEntry(26), 0, -1, false);
            fadeState = 26;
            writeRecord("VDBattle", readFileEntry(27), 0, -1, false);
            fadeState = 27;
            System.gc();
        }
        loadStatus = "Init Graphics";
        needsRedraw = true;
        fadeState = 28;
        loadStatus = "Loading Items";
        needsRedraw = true;
        loadItems();
        fadeState = 35;
        loadStatus = "Loading NPCs";
        needsRedraw = true;
        System.gc();
        loadDataFile("/game.dat");
        // Bytes 5 and 6 hold the flag count in big-endian order. A count of 100 gives 100 / 8 + 1
        // = 13 bytes, enough for bits 0 to 99.
        flagBits = new byte[(((compressedData[5] & 0xff) << 8 | compressedData[6] & 0xff) / 8) + 1];
        fadeState = 37;
        if(loadBattle)
        {
            Image images[] = new Image[2];
            images[0] = readImageEntry(28);
            System.gc();
            Equipment.setImages(images);
        }
        fadeState = 55;
        needsRedraw = true;
        loadStatus = "Loading Faces";
        if(loadBattle)
        {
            faceImage = readImageEntry(31);
            System.gc();
        }
        fadeState = 60;
        loadStatus = "Init Dialogs";
        needsRedraw = true;
        if(loadBattle && !VD.exitRequested)
        {
            deleteRecordStore("VDMDialog");
            // The game.dat bytes are set aside while compressedData briefly holds story.dat; they
            // must be restored, because all later parsing reads game.dat.
            byte gameData[] = compressedData;
            compressedData = null;
            loadDataFile("/story.dat");
            fadeState = 65;
            // each dialog entry in game.dat holds a 2-byte length and a 3-byte offset into story.dat
            for(int l = 0; l < ((gameData[11] & 0xff) << 8 | gameData[12] & 0xff) && !VD.exitRequested; l++)
                writeRecord("VDMDialog", compressedData, (gameData[13 + l * 5 + 2] & 0xff) << 16 | (gameData[13 + l * 5 + 3] & 0xff) << 8 | gameData[13 + l * 5 + 4] & 0xff, (gameData[13 + l * 5] & 0xff) << 8 | gameData[13 + l * 5 + 1] & 0xff, false);
            // Puts game.dat back. As an example of the entry format, the bytes 00 10 00 01 20
            // copied 16 bytes from story.dat offset 288.
            compressedData = null;
            compressedData = gameData;
            System.gc();
        }
        fadeState = 80;
        needsRedraw = true;
        // Byte 0 of game.dat is the starting map.
        currentMap = compressedData[0];
        // Skips the 13-byte header and the 5-byte dialog entries; 4 dialogs put i at 33. The item
        // count is there, then each item's length in its low 7 bits, followed by its bytes.
        int i = 13 + ((compressedData[11] & 0xff) << 8 | compressedData[12] & 0xff) * 5;
        Item.itemData = new byte[compressedData[i] & 0xff][0];
        i++;
        for(int j = 0; j < Item.itemData.length; j++)
        {
            Item.itemData[j] = new byte[compressedData[i] & 0x7f];
            i++;
            System.arraycopy(compressedData, i, Item.itemData[j], 0, Item.itemData[j].length);
            i += Item.itemData[j].length;
        }

        fadeState = 82;
        loadStatus = "Init Battlesystem";
        needsRedraw = true;
        Effect.effectTable = new Effect[compressedData[i++] & 0xff];
        for(int effectIndex = 0; effectIndex < Effect.effectTable.length; effectIndex++)
        {
            // The first byte packs the category into its top 3 bits and the name length into its
            // low 5; 0x45 gives category 2 and a 5-byte name.
            Effect effect = new Effect();
            Effect.effectTable[effectIndex] = effect;
            effect.category = (byte)(compressedData[i] >> 5 & 7);
            effect.nameData = new byte[compressedData[i] & 0x1f];
            i++;
            System.arraycopy(compressedData, i, effect.nameData, 0, effect.nameData.length);
            i += effect.nameData.length;
            // Only the high bit of this byte is read; the byte is consumed in full.
            effect.flagged = (compressedData[i] & 0x80) != 0;
            i++;
            // Entry 0 stores only its name and flag byte; every later entry has the attribute and
            // target sections.
            if(effectIndex > 0)
            {
                // each set bit marks an attribute byte that follows
                byte presentMask;
                if(((presentMask = compressedData[i++]) & 0x80) != 0)
                    effect.attr0 = compressedData[i++];
                if((presentMask & 0x40) != 0)
                {
                    effect.attr1 = compressedData[i++];
                    effect.attr2 = compressedData[i++];
                }
                if((presentMask & 0x20) != 0)
                    effect.attr3 = compressedData[i++];
                if((presentMask & 0x10) != 0)
                    effect.attr4 = compressedData[i++];
                if((presentMask & 8) != 0)
                    effect.attr5 = compressedData[i++];
                if((presentMask & 4) != 0)
                    effect.attr6 = compressedData[i++];
                if((presentMask & 2) != 0)
                    effect.attr7 = compressedData[i++];
                if((presentMask & 1) != 0)
                    effect.attr8 = compressedData[i++];
                // One byte is split into nibbles; 0x3A gives hi 3 and lo 10.
                effect.hi = (byte)(compressedData[i] >> 4 & 0xf);
                effect.lo = (byte)(compressedData[i++] & 0xf);
            }
            if(effectIndex > 0)
            {
                effect.count = compressedData[i++];
                byte modeBits;
                // Bit 7 means a target list follows; bits 6 to 5 are mode and bit 4 becomes mode's
                // bit 7; bits 3 to 2 are mode2 and bit 1 becomes its bit 7. 0xB4 gives targets,
                // mode 0x81 and mode2 1.
                if(((modeBits = compressedData[i++]) & 0x80) != 0)
                {
                    effect.targets = new short[compressedData[i++] & 0xff];
                    // readShorts fills the targets and returns the offset just past them.
                    i = readShorts(effect.targets, i);
                }
                effect.mode = (byte)(modeBits >> 5 & 3);
                effect.mode |= (byte)((modeBits >> 4 & 1) << 7);
                // A parameter byte follows only when the low two mode bits are nonzero; flagged
                // effects then carry two more bytes, which are skipped.
                if((effect.mode & 3) != 0)
                {
                    effect.param0 = compressedData[i++];
                    if(effect.flagged)
                    {
                        i++;
                        i++;
                    }
                }
                effect.mode2 = (byte)(modeBits >> 2 & 3);
                effect.mode2 |= (byte)((modeBits >> 1 & 1) << 7);
                if((effect.mode2 & 3) != 0)
                {
                    effect.param1 = compressedData[i++];
                    if(effect.flagged)
                    {
                        i++;
                        i++;
                    }
                }
            }
        }

        System.gc();
        fadeState = 85;
        loadStatus = "Create Skills";
        needsRedraw = true;
        // loadFrames, loadEnemies and loadCharacters each take the current offset and return the next, so
        // their order must match the file.
        i = loadFrames(i);
        fadeState = 87;
        loadStatus = "Create Enemies";
        needsRedraw = true;
        i = loadEnemies(i);
        fadeState = 90;
        loadStatus = "Create Heros";
        needsRedraw = true;
        i = loadCharacters(i);
        fadeState = 92;
        loadStatus = "Create Talents";
        needsRedraw = true;
        int j;
        // Runs count times: a count of 3 runs 3 times and 0 runs none. The headers are read into
        // throwaway objects only to advance i.
        for(j = compressedData[i++] & 0xff; --j != -1;)
            i = readChunkHeader(new ChunkHeader(), i);

        ChunkHeader.chunkTable = new ChunkHeader[compressedData[i++] & 0xff];
        for(j = 0; j < ChunkHeader.chunkTable.length; j++)
        {
            ChunkHeader.chunkTable[j] = new ChunkHeader();
            i = readChunkHeader(ChunkHeader.chunkTable[j], i);
        }

        fadeState = 95;
        loadStatus = "Create Menu";
        needsRedraw = true;
        // The offset after the effect list is where the alternate effect list starts.
        j = parseEffectList(i);
        fadeState = 96;
        needsRedraw = true;
        parseAltEffectList(j);
        fadeState = 97;
        needsRedraw = true;
        // Sprites are prepared only once all the tables above exist.
        for(int k = 0; k < GameData.spriteData.length; k++)
            GameData.spriteData[k].prepare();

        // storeWritable is set to true at the top, so the "VDMFlag" marker is written whenever the
        // record is missing and no exit was requested.
        if(storeWritable && readRecord("VDMFlag", 0) == null && !VD.exitRequested)
            writeRecord("VDMFlag", new byte[1], 0, -1, true);
        System.gc();
    }

    /**
     * Reads the effectList entries: a kind byte, then groups of packed ints, each group led by its
     * length. Returns the offset past the last entry.
     */
    private static int parseEffectList(int offset)
    {
        int pos = offset;
        Effect2.effectList = new Effect2[compressedData[pos++] & 0xff];
        int i = 0;
        int j = 0;
        int k = 0;
        for(int l = 0; l < Effect2.effectList.length; l++)
        {
            Effect2 entry = new Effect2();
            Effect2.effectList[l] = entry;
            entry.kind = compressedData[pos++];
            entry.groups = new int[compressedData[pos++] & 0xff][0];
            for(int groupIndex = 0; groupIndex < entry.groups.length; groupIndex++)
            {
                entry.groups[groupIndex] = new int[compressedData[pos++] & 0xff];
                for(int valueIndex = 0; valueIndex < entry.groups[groupIndex].length; valueIndex++)
                {
                    // three bytes packed into one int; the high bits of the 2nd and 3rd byte go to bits 25 and 24
                    i = compressedData[pos++] & 0xff;
                    k = compressedData[pos++];
                    // Bytes 0x34, 0x85, 0x02 pack to 0x2050234: 0x34 is the low byte, 0x85 gives
                    // bit 25 and 5 in bits 16 to 22, and 0x02 gives 2 in bits 8 to 14.
                    i = i | (k & 0x80) << 18 | (k & 0x7f) << 16;
                    j = compressedData[pos++];
                    i = i | (j & 0x80) << 17 | (j & 0x7f) << 8;
                    entry.groups[groupIndex][valueIndex] = i;
                }

            }

        }

        System.gc();
        return pos;
    }

    /**
     * Reads altEffectList: a count, then per entry a kind byte, a length byte and that many
     * unsigned values. Returns the offset past the data.
     */
    private static int parseAltEffectList(int offset)
    {
		int pos = offset;
        Effect2.altEffectList = new Effect2[compressedData[pos++] & 0xff];
        for(int i = 0; i < Effect2.altEffectList.length; i++)
        {
            Effect2 entry = new Effect2();
            Effect2.altEffectList[i] = entry;
            entry.kind = compressedData[pos++];
            entry.values = new int[compressedData[pos++] & 0xff];
            for(int j = 0; j < entry.values.length; j++)
                entry.values[j] = compressedData[pos++] & 0xff;
        }

        System.gc();
        return pos;
    }

    /**
     * Sets the defaults read before any load, including the two loadMode values that restart
     * chooses between.
     */
    static 
    {
        screenState = 0;
        currentMap = -1;
        itemScrollIndex = 0;
        itemIndex = 0;
        normalLoadMode = 1;
        fullLoadMode = 8;
        storeWritable = true;
        helpEnabled = true;
        needsLoad = true;
    }
}
