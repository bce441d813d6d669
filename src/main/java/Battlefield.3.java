/*
 * Executes byte-coded event scripts, keeps story flags as single bits, plays looping MIDI music
 * and loads images and packed data for a game canvas. runScript runs one command of a script per
 * call and moves loadState forward, so calling it repeatedly walks the whole script. Commands that
 * change the bank or reset the scene stop the script and start a new thread on stateRunner. Flags
 * live bit by bit in the shared static buffer. All music goes through the single musicPlayer,
 * which is stopped before playTrack creates the next one. Packed files are cut out of /bin.dat
 * using an offset table that getFile loads lazily and getImage drops after each image.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class Battlefield
extends GameCanvas
implements Runnable
{

    /**
     * Index of the script command runScript runs next; set back to 0 when a script ends or a bank
     * change abandons it, and overwritten by the jump commands.
     */
    private static byte loadState = 0;
    /**
     * A script that runScript compares by reference and sets to null once it has run to its end,
     * so it is not run again.
     */
    private static byte dialogTexts[][] = (byte[][])null;
    private static byte eventScript[][] = (byte[][])null;
    public static Vector effects = new Vector();
    public static Effect2 activeActor = null;
    public static int gameCounter = 0;
    public static short currentStage = 0;
    public static byte buffer[];
    private final Graphics graphics;
    public static int grid[][] = (int[][])null;
    public static short currentBank = -1;
    public static MapObject mapObjects[];
    public static Image backgroundImage;
    private static int workX;
    private static int workY;
    private static int workWidth;
    private static int workHeight;
    private static int workStep;
    private static byte subState;
    public static int eventCode;
    /**
     * Bit mask: 0x80 marks a dialog already shown by command 3; 8 and 4 mark the pending item and
     * experience messages whose values sit in eventData.
     */
    private static byte renderFlags = 0;
    public static int eventData = 0;
    public static Hero player;
    public static boolean needsRedraw = false;
    private long startTime;
    private long endTime;
    private static int stepCount = 0;
    public static boolean busy = false;
    public static int menuIndex = 0;
    private static boolean paused = false;
    /**
     * Cleared by most commands once they have taken effect.
     */
    private static boolean paused2 = false;
    public static byte chapter = 0;
    /**
     * chapterCode, actionMode and loadModeForced are the values copied into chapter just before a
     * loading thread is started.
     */
    private static byte chapterCode = 1;
    private static byte actionMode = 2;
    private static byte loadModeForced = 8;
    private static byte idleMode = 0;
    /**
     * The only player in use; null whenever no music is playing.
     */
    private static Player musicPlayer = null;
    public static boolean muted = false;
    /**
     * -1 when nothing plays; while muted it still holds the requested track, so unmuting can
     * resume it.
     */
    public static int currentTrack = -1;
    public static int lastTrack = -1;
    public static int maxVolume = 120;
    public static int volume = 60;
    public static byte currentPack = -1;
    public static Image spriteSheet = null;
    private static DataInputStream dataStream = null;
    private static byte dataBuffer[] = null;
    public static Image iconSheet = null;
    /**
     * Absolute byte offsets of the packed files inside /bin.dat; null until loadFileTable reads
     * them.
     */
    private static int fileOffsets[];
    public static boolean musicEnabled = true;
    public static boolean optionEnabled = true;
    public static Image menuBackground = null;
    public static byte loadProgress = 0;
    public static String loadingMessage = "";
    public static boolean fadeIn = true;
    public static byte actorOrder[] = null;
    /**
     * destX and destY hold a pixel target, always a tile number times 16.
     */
    public static int destX = 0;
    public static int destY = 0;
    public static Unit monsters[] = null;
    public static short scrollSpeed = 2;

    /**
     * Each row of the script is one command: byte 0 is the opcode and the rest are operands, with
     * multi-byte numbers big-endian and masked with 0xff to undo sign extension. Commands that
     * return early leave loadState unchanged, so the same command runs again on the next call. An
     * empty script only resets the state.
     */
    private void runScript(byte abyte0[][])
    {
        if(abyte0.length == 0)
        {
            loadState = 0;
            if(abyte0 == Battlefield.dialogTexts)
                Battlefield.dialogTexts = (byte[][])null;
            paused2 = false;
            return;
        }
        switch(abyte0[loadState][0])
        {
        case 3: // '\003'
            paused2 = false;
            // While bit 0x80 is set this returns without advancing, so the dialog command waits
            // until that bit is cleared elsewhere.
            if((renderFlags & 0x80) != 0)
                return;
            // Two operand bytes form the dialog id, e.g. 0x01 and 0x2C give 300.
            showDialog((abyte0[loadState][1] & 0xff) << 8 | abyte0[loadState][2] & 0xff, 1);
            renderFlags |= 0x80;
            needsRedraw = true;
            break;

        case 1: // '\001'
            // A warp waits, without advancing, until the player has finished walking its current
            // route.
            if(player.hasRoute)
            {
                paused2 = false;
                return;
            }
            if(currentBank != abyte0[loadState][1])
                saveLevel(2);
            // Tile coordinates become pixels by shifting left 4; Y uses the row above, so row 5
            // gives posY 64.
            player.posX = abyte0[loadState][2] << 4;
            player.posY = (abyte0[loadState][3] - 1) << 4;
            // Facing codes 1 to 4 map to direction values 8, 4, 2 and 1; any other code keeps the
            // current facing.
            switch(abyte0[loadState][4])
            {
            case 1: // '\001'
                player.setDirection((byte)8);
                break;

            case 2: // '\002'
                player.setDirection((byte)4);
                break;

            case 3: // '\003'
                player.setDirection((byte)2);
                break;

            case 4: // '\004'
                player.setDirection((byte)1);
                break;
            }
            // Changing bank abandons the script (loadState 0, dialogTexts null), starts the loader
            // thread and returns, so loadState is not advanced.
            if(currentBank != abyte0[loadState][1])
            {
                currentBank = (short)(abyte0[loadState][1] & 0xff);
                loadProgress = 0;
                currentStage = 8;
                fadeIn = false;
                paused2 = false;
                Battlefield.dialogTexts = (byte[][])null;
                loadState = 0;
                chapter = actionMode;
                (new Thread(stateRunner)).start();
                needsRedraw = true;
                return;
            }
            // Within the same bank only a redraw is needed.
            redrawMap();
            paused2 = false;
            break;

        case 2: // '\002'
            // With bit 1 the command only clears paused2 once map object j exists; loadState still
            // advances either way.
            if((abyte0[loadState][1] & 1) != 0)
            {
                int j = (abyte0[loadState][2] & 0xff) << 8 | abyte0[loadState][3] & 0xff;
                if(mapObjects[j] != null)
                    paused2 = false;
            } else
            if((abyte0[loadState][1] & 2) != 0)
            {
                // With bit 2 the player is sent to a tile, and bit 0x10 ORs 0x80 into the last
                // argument; while a route is still active it returns without advancing.
                paused2 = false;
                if(player.hasRoute)
                    return;
                player.startMove(abyte0[loadState][3] & 0xff, abyte0[loadState][4] & 0xff, 0, (byte)((abyte0[loadState][1] & 0x10) == 0 ? abyte0[loadState][2] : abyte0[loadState][2] | 0x80));
            } else
            {
                // Otherwise a pixel destination is stored and paused set, e.g. tile (3,7) gives
                // (48,112).
                paused2 = false;
                paused = true;
                destX = (abyte0[loadState][3] & 0xff) << 4;
                destY = (abyte0[loadState][4] & 0xff) << 4;
                break;
            }
            break;

        case 23: // '\027'
            activeActor = Effect2.sprites[abyte0[loadState][1] & 0xff];
            if((abyte0[loadState][2] & 1) != 0)
            {
                // With bit 0 the two operand bytes name a target: 0 spawns nothing, 1 is the
                // player (offset 8,24), and n of 2 or more is map object n-2, lowered by 8 unless
                // big.
                if(((abyte0[loadState][3] & 0xff) << 8 | abyte0[loadState][4] & 0xff) == 0)
                    break;
                if(((abyte0[loadState][3] & 0xff) << 8 | abyte0[loadState][4] & 0xff) == 1)
                    effects.addElement(activeActor.spawnCopy(player.posX + 8, player.posY + 24));
                else
                    effects.addElement(activeActor.spawnCopy(mapObjects[((abyte0[loadState][3] & 0xff) << 8 | abyte0[loadState][4] & 0xff) - 2].pixelX + 8, mapObjects[((abyte0[loadState][3] & 0xff) << 8 | abyte0[loadState][4] & 0xff) - 2].pixelY + (mapObjects[((abyte0[loadState][3] & 0xff) << 8 | abyte0[loadState][4] & 0xff) - 2].big ? 0 : 8)));
            } else
            {
                // Otherwise the operands are a tile, centred by adding 8: tile (2,3) gives
                // (40,56).
                effects.addElement(activeActor.spawnCopy(((abyte0[loadState][3] & 0xff) << 4) + 8, ((abyte0[loadState][4] & 0xff) << 4) + 8));
            }
            break;

        case 32: // ' '
            resetScene(false);
            break;

        case -116: 
            // With bit 2 every flag in the range from k up to, but not including, the end value is
            // changed; bit 8 sets, bit 4 toggles, otherwise the flags are cleared, and a single
            // flag follows the same rule.
            if((abyte0[loadState][1] & 2) != 0)
            {
                int k = (abyte0[loadState][2] & 0xff) << 8 | abyte0[loadState][3] & 0xff;
                for(int i1 = (abyte0[loadState][4] & 0xff) << 8 | abyte0[loadState][5] & 0xff; k < i1; k++)
                    if((abyte0[loadState][1] & 8) != 0)
                        setFlag(k);
                    else
                    if((abyte0[loadState][1] & 4) != 0)
                        toggleFlag(k);
                    else
                        clearFlag(k);

            } else
            if((abyte0[loadState][1] & 8) != 0)
                setFlag((abyte0[loadState][2] & 0xff) << 8 | abyte0[loadState][3] & 0xff);
            else
            if((abyte0[loadState][1] & 4) != 0)
                toggleFlag((abyte0[loadState][2] & 0xff) << 8 | abyte0[loadState][3] & 0xff);
            else
                clearFlag((abyte0[loadState][2] & 0xff) << 8 | abyte0[loadState][3] & 0xff);
            for(int l = monsters.length - 1; l != -1; l--)
                monsters[l].dead = isFlagSet(monsters[l].pixelX, true);

            break;

        case -8: // '\370'
            // Jump: the last byte of the row becomes loadState, and the increment at the end of
            // the method then runs the command after it, e.g. a target of 5 runs command 6 next.
            loadState = (byte)(abyte0[loadState][abyte0[loadState].length - 1] & 0xff);
            break;

        case 12: // '\f'
            // Bit 0x80 of byte 2 asks for a message; eventData packs byte 1 into bits 16-23 above
            // the 15-bit id.
            if((abyte0[loadState][2] & 0x80) != 0)
            {
                renderFlags |= 8;
                eventData = (abyte0[loadState][1] & 0xff) << 16 | (abyte0[loadState][2] & 0x7f) << 8 | abyte0[loadState][3] & 0xff;
                paused2 = false;
                needsRedraw = true;
            }
            // Bit 0x80 of byte 1 chooses between adding and consuming, its low 7 bits give the
            // amount, and the id has 15 bits; copySkills runs after either one.
            if((abyte0[loadState][1] & 0x80) != 0)
                Hero.addSkillPoints((abyte0[loadState][2] & 0x7f) << 8 | abyte0[loadState][3] & 0xff, abyte0[loadState][1] & 0x7f);
            else
                Hero.consumeSkill(ItemTable.items[(abyte0[loadState][2] & 0x7f) << 8 | abyte0[loadState][3] & 0xff], abyte0[loadState][1] & 0x7f);
            copySkills();
            break;

        case 18: // '\022'
            // A 23-bit experience amount given to every active unit, e.g. bytes 0x00, 0x01, 0xF4
            // give 500.
            int i = (abyte0[loadState][1] & 0x7f) << 16 | (abyte0[loadState][2] & 0xff) << 8 | abyte0[loadState][3] & 0xff;
            for(int j1 = 0; j1 < Hero.activeUnits.length; j1++)
                Hero.activeUnits[j1].gainExp(i, false);

            if((abyte0[loadState][1] & 0x80) != 0)
            {
                renderFlags |= 4;
                // Bit 0x800000 marks this message apart from the item message, which uses the same
                // eventData.
                eventData = 0x800000 | (abyte0[loadState][1] & 0x7f) << 16 | (abyte0[loadState][2] & 0xff) << 8 | abyte0[loadState][3] & 0xff;
                paused2 = false;
                needsRedraw = true;
            }
            break;

        case 20: // '\024'
            if((abyte0[loadState][1] & 0x80) != 0)
                Hero.addActiveUnit(abyte0[loadState][2] & 0xff);
            else
                Hero.removeActiveUnit(abyte0[loadState][2] & 0xff);
            // The unit count may have changed, so the order is rebuilt as the identity: three
            // units give {0,1,2}.
            actorOrder = new byte[Hero.activeUnits.length];
            for(int k1 = actorOrder.length - 1; k1 != -1; k1--)
                actorOrder[k1] = (byte)k1;

            break;

        case 21: // '\025'
            {
                // The new leader joins the active units before it takes over as player.
                Hero.addActiveUnit(abyte0[loadState][1] & 0xff);
                // the new leader takes over the old one's place and facing
                int posX = player.posX;
                int posY = player.posY;
                byte direction = player.direction;
                player = Hero.unitRoster[abyte0[loadState][1] & 0xff];
                player.posX = posX;
                player.posY = posY;
                player.setDirection(direction);
                needsRedraw = true;
                paused2 = false;
                break;
            }

        case 22: // '\026'
            // The unit index is the low nibble of byte 1 followed by the high nibble of byte 2,
            // the skill id is 12 bits, and bits 4-5 of byte 1 give a 0-3 argument; e.g. 0x82,
            // 0x35, 0x10 add skill 1296 to unit 35 with argument 0.
            if((abyte0[loadState][1] & 0x80) != 0)
                Hero.unitRoster[(abyte0[loadState][1] & 0xf) << 4 | abyte0[loadState][2] >> 4 & 0xf].addSkill((abyte0[loadState][2] & 0xf) << 8 | abyte0[loadState][3] & 0xff, abyte0[loadState][1] >> 4 & 3);
            else
                Hero.unitRoster[(abyte0[loadState][1] & 0xf) << 4 | abyte0[loadState][2] >> 4 & 0xf].removeSkill((abyte0[loadState][2] & 0xf) << 8 | abyte0[loadState][3] & 0xff, abyte0[loadState][1] >> 4 & 3);
            break;

        case 25: // '\031'
            // Bit 0x80 adds the entry and otherwise removes it; recalcStats then rebuilds the
            // unit's stats from the new list.
            if((abyte0[loadState][1] & 0x80) != 0)
                Hero.unitRoster[abyte0[loadState][2] & 0xff].equipment = Effect.addEntry(abyte0[loadState][1] & 0x7f, Hero.unitRoster[abyte0[loadState][2] & 0xff].equipment);
            else
                Hero.unitRoster[abyte0[loadState][2] & 0xff].equipment = Effect.removeEntry(abyte0[loadState][1] & 0x7f, Hero.unitRoster[abyte0[loadState][2] & 0xff].equipment);
            Hero.unitRoster[abyte0[loadState][2] & 0xff].recalcStats();
            break;

        case -56: // '\310'
            // Conditional jump: when the flag test fails, execution continues after the target in
            // the row's last byte. Bit 0 of byte 4 chooses the test: 0 needs the flag set, 1 needs
            // it clear.
            if((abyte0[loadState][1] & 0x40) != 0)
            {
                if(!isFlagSet((abyte0[loadState][2] & 0xff) << 8 | abyte0[loadState][3] & 0xff, (abyte0[loadState][4] & 1) == 0))
                    loadState = (byte)(abyte0[loadState][abyte0[loadState].length - 1] & 0xff);
                break;
            }
            // level check without any action
            if((abyte0[loadState][1] & 0x7f) == 0 && (abyte0[loadState][3] & 0x40) != 0 && Hero.unitRoster[abyte0[loadState][2] & 0xff].level <= (abyte0[loadState][4] & 0xff))
            {
            }
            break;

        default:
            break;
        }
        // Reaching the end resets the script and, for dialogTexts, drops it by reference.
        if(++loadState == abyte0.length)
        {
            paused2 = false;
            loadState = 0;
            if(abyte0 == Battlefield.dialogTexts)
                Battlefield.dialogTexts = (byte[][])null;
        }
    }

    /**
     * Forgets the current bank and pack so nothing is reused, clears queued skills and images, and
     * then starts the loader thread. With needsGC true it loads without fade-in in mode
     * loadModeForced.
     */
    public static void resetScene(boolean needsGC)
    {
        loadProgress = 0;
        currentStage = 8;
        currentBank = -1;
        currentPack = -1;
        Hero.skillQueue.removeAllElements();
        Effect2.clearImage();
        fadeIn = !needsGC;
        chapter = needsGC ? loadModeForced : chapterCode;
        backgroundImage = null;
        System.gc();
        (new Thread(stateRunner)).start();
    }

    /**
     * Flag i is bit i%8 of buffer[i/8]; e.g. flag 19 is bit 3 of buffer[2].
     */
    private void toggleFlag(int i)
    {
        buffer[i / 8] ^= 1 << i % 8;
    }

    public static void setFlag(int i)
    {
        buffer[i / 8] |= 1 << i % 8;
    }

    public static void clearFlag(int i)
    {
        buffer[i / 8] &= ~(1 << i % 8);
    }

    /**
     * With flag true this reports whether the bit is set, and with false whether it is clear. Flag
     * 25 always returns musicEnabled, whatever the argument.
     */
    public static boolean isFlagSet(int i, boolean flag)
    {
        if(i == 25)
            return musicEnabled;
        if(flag && (buffer[i / 8] >> i % 8 & 1) != 0)
            return true;
        else
            return !flag && (buffer[i / 8] >> i % 8 & 1) == 0;
    }

    private static boolean hasVdM2Resource()
    {
        // True when readRecord finds record 0 in the named store.
        return readRecord("VD_M2", 0) != null;
    }

    /**
     * Loads the resource named after the number (track 4 reads "4.mid"), applies the mute and
     * volume settings, loops it forever and waits 250 ms. Any failure sets currentTrack to -1 so a
     * later call tries again. It never stops an older player; callers do that first.
     */
    private static void playTrack(int track)
    {
        currentTrack = track;
        try
        {
            musicPlayer = Manager.createPlayer(((Object)VD.instance).getClass().getResourceAsStream((new StringBuffer()).append(track).append(".mid").toString()), "audio/midi");
            musicPlayer.realize();
            ((VolumeControl)((Controllable)musicPlayer).getControl("VolumeControl")).setMute(muted);
            ((VolumeControl)((Controllable)musicPlayer).getControl("VolumeControl")).setLevel(volume);
            musicPlayer.setLoopCount(-1);
            musicPlayer.start();
            try
            {
                Thread.sleep(250L);
            }
            catch(Exception ex) { }
        }
        catch(Exception ex)
        {
            currentTrack = -1;
            return;
        }
        finally
        {
            System.gc();
        }
    }

    public static void restartMusic()
    {
        if(!muted && currentTrack >= 0)
        {
            // Copied first because stopMusic sets currentTrack to -1.
            int track = currentTrack;
            if(musicPlayer != null)
                stopMusic();
            playTrack(track);
        }
    }

    public static void playMusic(int track, boolean remember)
    {
        // Asking for the track already playing does nothing, and while muted only the request is
        // recorded, for setVolume or restartMusic to start later.
        if(currentTrack == track && musicPlayer != null)
            return;
        if(remember)
            lastTrack = track;
        if(muted)
        {
            currentTrack = track;
            return;
        }
        if(musicPlayer != null)
            stopMusic();
        playTrack(track);
    }

    public static void stopMusic()
    {
        // In the finally block the player is dropped even when stop or close throws
        // MediaException.
        currentTrack = -1;
        if(musicPlayer != null)
            try
            {
                musicPlayer.stop();
                musicPlayer.close();
                try
                {
                    Thread.sleep(250L);
                }
                catch(Exception ex) { }
            }
            catch(MediaException ex)
            {
                return;
            }
            finally
            {
                musicPlayer = null;
                System.gc();
            }
    }

    public static void setVolume(int level)
    {
        // Clamped to 0..maxVolume, e.g. 150 becomes 120 and -5 becomes 0 and mutes. With no player
        // and sound on, restartMusic starts a track recorded while muted.
        volume = level;
        if(volume < 0)
            volume = 0;
        if(volume > maxVolume)
            volume = maxVolume;
        muted = volume <= 0;
        if(musicPlayer != null)
        {
            ((VolumeControl)((Controllable)musicPlayer).getControl("VolumeControl")).setMute(muted);
            ((VolumeControl)((Controllable)musicPlayer).getControl("VolumeControl")).setLevel(volume);
        } else
        if(!muted)
            restartMusic();
    }

    public static void playMusicForMap(int map)
    {
        // Maps 0-26 choose track 4 or 8 and remember it; any other map leaves the music as it is.
        switch(map)
        {
        case 0: // '\0'
        case 2: // '\002'
        case 4: // '\004'
        case 5: // '\005'
        case 8: // '\b'
        case 9: // '\t'
        case 10: // '\n'
        case 18: // '\022'
        case 19: // '\023'
        case 20: // '\024'
        case 21: // '\025'
            playMusic(4, true);
            break;

        case 1: // '\001'
        case 3: // '\003'
        case 6: // '\006'
        case 7: // '\007'
        case 11: // '\013'
        case 12: // '\f'
        case 13: // '\r'
        case 14: // '\016'
        case 15: // '\017'
        case 16: // '\020'
        case 17: // '\021'
        case 22: // '\026'
        case 23: // '\027'
        case 24: // '\030'
        case 25: // '\031'
        case 26: // '\032'
            playMusic(8, true);
            break;

        default:
            break;
        }
    }

    private static void loadTitleImage()
    {
        try
        {
            // The old image is released and collected before the new one is decoded, so both are
            // never held at once; on failure the field stays null.
            menuBackground = null;
            System.gc();
            menuBackground = Image.createImage("/t.png");
        }
        catch(IOException ex)
        {
            return;
        }
        finally
        {
            System.gc();
        }
    }

    private static void loadUiImages()
    {
        try
        {
            iconSheet = null;
            spriteSheet = null;
            System.gc();
            // If sys.png fails, spriteSheet is not loaded and stays null too.
            iconSheet = Image.createImage("/sys.png");
            spriteSheet = Image.createImage("/trans.png");
        }
        catch(IOException ex)
        {
            return;
        }
        finally
        {
            System.gc();
        }
    }

    private static void loadResource(String s)
    {
        // Reads the whole resource into a new dataBuffer sized by available(); on IOException it
        // keeps whatever was read.
        dataStream = new DataInputStream(((Object)VD.instance).getClass().getResourceAsStream(s));
        try
        {
            dataBuffer = new byte[dataStream.available()];
            dataStream.read(dataBuffer);
            dataStream.close();
        }
        catch(IOException ex)
        {
            return;
        }
        finally
        {
            dataStream = null;
            System.gc();
        }

    }

    /**
     * /bin.dat starts with a count n and then n offsets relative to the end of that header; the
     * header size (n+1)*4 is added to each, e.g. n=3 turns offset 0 into 16. It only runs while
     * fileOffsets is null.
     */
    private static void loadFileTable()
    {
        if(fileOffsets == null)
            try
            {

                byte abyte0[] = new byte[1];
                DataInputStream datainputstream = new DataInputStream(abyte0.getClass().getResourceAsStream("/bin.dat"));
                int i = datainputstream.readInt();
                fileOffsets = new int[i];
                int j = (i + 1) * 4;
                for(int k = 0; k < i; k++)
                {
                    int l = datainputstream.readInt();
                    fileOffsets[k] = j + l;
                }

                datainputstream.close();
            }
            catch(Exception exception)
            {
                System.out.println((new StringBuffer()).append("BamFS getFileTable error: ").append(exception.toString()).toString());
            }
    }

    /**
     * File i spans fileOffsets[i] up to fileOffsets[i+1], so the last table entry only marks an
     * end. It reopens /bin.dat and skips to the start on every call, and returns a one-byte array
     * if anything fails.
     */
    public static byte[] getFile(int i)
    {
        loadFileTable();
        byte abyte0[] = new byte[1];
        try
        {
            DataInputStream datainputstream = new DataInputStream(abyte0.getClass().getResourceAsStream("/bin.dat"));
            abyte0 = new byte[fileOffsets[i + 1] - fileOffsets[i]];
            datainputstream.skipBytes(fileOffsets[i]);
            datainputstream.read(abyte0);
            datainputstream.close();
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("BamFS getFile error: ").append(exception.toString()).toString());
        }
        return abyte0;
    }

    public static Image getImage(int i)
    {
        Image image = null;
        try
        {
            byte abyte0[] = getFile(i);
            image = Image.createImage(abyte0, 0, abyte0.length);
            abyte0 = null;
            // Dropping the table makes the next getFile read it again from /bin.dat.
            fileOffsets = null;
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("BamFS createImage error:").append(exception.toString()).toString());
        }
        return image;
    }

    /**
     * Rebuilds the VDBattle store by deleting it and appending packed files 1 to 27 in order.
     * After each one loadProgress equals that file's number, and memory is collected after files
     * 9, 18 and 27.
     */
    private static void loadBattleSprites()
    {
        loadingMessage = "Create Sprites";
        needsRedraw = true;
        deleteStore("VDBattle");
        loadingMessage = "Create Sprites";
        needsRedraw = true;
        writeRecord("VDBattle", getFile(1), 0, -1, false);
        loadProgress = 1;
        writeRecord("VDBattle", getFile(2), 0, -1, false);
        loadProgress = 2;
        writeRecord("VDBattle", getFile(3), 0, -1, false);
        loadProgress = 3;
        writeRecord("VDBattle", getFile(4), 0, -1, false);
        loadProgress = 4;
        writeRecord("VDBattle", getFile(5), 0, -1, false);
        loadProgress = 5;
        writeRecord("VDBattle", getFile(6), 0, -1, false);
        loadProgress = 6;
        writeRecord("VDBattle", getFile(7), 0, -1, false);
        loadProgress = 7;
        writeRecord("VDBattle", getFile(8), 0, -1, false);
        loadProgress = 8;
        writeRecord("VDBattle", getFile(9), 0, -1, false);
        loadProgress = 9;
        System.gc();
        needsRedraw = true;
        writeRecord("VDBattle", getFile(10), 0, -1, false);
        loadProgress = 10;
        writeRecord("VDBattle", getFile(11), 0, -1, false);
        loadProgress = 11;
        writeRecord("VDBattle", getFile(12), 0, -1, false);
        loadProgress = 12;
        writeRecord("VDBattle", getFile(13), 0, -1, false);
        loadProgress = 13;
        writeRecord("VDBattle", getFile(14), 0, -1, false);
        loadProgress = 14;
        writeRecord("VDBattle", getFile(15), 0, -1, false);
        loadProgress = 15;
        writeRecord("VDBattle", getFile(16), 0, -1, false);
        loadProgress = 16;
        writeRecord("VDBattle", getFile(17), 0, -1, false);
        loadProgress = 17;
        writeRecord("VDBattle", getFile(18), 0, -1, false);
        loadProgress = 18;
        System.gc();
        writeRecord("VDBattle", getFile(19), 0, -1, false);
        loadProgress = 19;
        writeRecord("VDBattle", getFile(20), 0, -1, false);
        loadProgress = 20;
        writeRecord("VDBattle", getFile(21), 0, -1, false);
        loadProgress = 21;
        writeRecord("VDBattle", getFile(22), 0, -1, false);
        loadProgress = 22;
        writeRecord("VDBattle", getFile(23), 0, -1, false);
        loadProgress = 23;
        writeRecord("VDBattle", getFile(24), 0, -1, false);
        loadProgress = 24;
        writeRecord("VDBattle", getFile(25), 0, -1, false);
        loadProgress = 25;
        writeRecord("VDBattle", getFile(26), 0, -1, false);
        loadProgress = 26;
        writeRecord("VDBattle", getFile(27), 0, -1, false);
        loadProgress = 27;
        System.gc();
    }

    /**
     * Drops the shared tables so they can be collected; code that uses them afterwards needs them
     * loaded again.
     */
    private static void releaseData()
    {
        // release unused resources
        // release cache here
        ItemTable.items = null;
        ItemTable.tileRows = (byte[][])null;
        Effect2.pool = null;
        Effect2.sprites = null;
        Effect.types = null;
        Formation.entries = null;
        Unit.pool = null;
        Hero.unitRoster = null;
        Hero.activeUnits = null;
        Tier.tiers = null;

        System.gc();
    }

}
