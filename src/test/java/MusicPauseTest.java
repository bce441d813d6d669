/*
 * Checks that volume, mute, pause, resume and track requests from the game reach its music player.
 * The class setup waits for the title music, then swaps Battlefield.musicPlayer for a dynamic
 * proxy that appends each call, and each call on the volume control it hands out, to the shared
 * list told. The tests run in name order on one MIDlet and one recording player, so the volume
 * left by test a and the thread restarted by test b carry into the next test. Test c ends by
 * checking that a different player replaced the recorder.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The options screen's volume and mute reach the music player; pausing the MIDlet (as the emulator does when
 * its window is hidden) stops the game thread and the music, and resuming starts both again. The title music's
 * player is replaced by one that writes down what it is told (the emulator's own volume control does nothing).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MusicPauseTest {

    /**
     * Each entry is a method name followed by its first argument, as in "setLevel 35". It is
     * shared by every test, and a Vector's methods are synchronized, so entries added from the
     * game's thread are seen by the test thread.
     */
    static final Vector<String> told = new Vector<String>();

    @BeforeClass
    public static void titleWithMusic() throws Exception {
        Emulator.start();
        Emulator.waitForStage(0x40);
        Emulator.press(Emulator.LEFT);                  // "Yes": music on, at the default volume 30
        Emulator.press(Emulator.FIRE);
        Emulator.waitForStage(1);
        assertNotNull(Emulator.get("Battlefield", "musicPlayer"));
        assertEquals(8, Emulator.num("Battlefield", "currentTrack"));
        InvocationHandler recorder = new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) {
                // getControl is answered with a VolumeControl proxy using this same handler, so
                // setLevel and setMute on the control are recorded, while getControl itself is
                // not.
                if (m.getName().equals("getControl")) {
                    return Proxy.newProxyInstance(VolumeControl.class.getClassLoader(), new Class<?>[] {VolumeControl.class}, this);
                }
                told.add(m.getName() + (args == null ? "" : " " + args[0]));
                Class<?> r = m.getReturnType();
                // A proxy method with a primitive return type cannot return null (unboxing would
                // throw), so int, long and boolean get zero or false.
                return r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : r == boolean.class ? (Object) false : null;
            }
        };
        // The player is swapped only after the title music has started, so nothing from startup is
        // recorded.
        Emulator.set("Battlefield", "musicPlayer", Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class}, recorder));
    }

    @Test
    public void a_optionsVolumeAndMuteReachThePlayer() throws Exception {
        Emulator.press(Emulator.DOWN);                  // no saves: Load is skipped
        Emulator.press(Emulator.FIRE);
        // Load is skipped, so one DOWN gives row 2, Options.
        assertEquals(2, ((byte[]) Emulator.get("Battlefield", "selectedRows"))[0]);
        Emulator.press(Emulator.RIGHT);
        // One RIGHT from the default 30 gives 35, and the player is unmuted before its level is
        // set.
        assertEquals(35, Emulator.num("Battlefield", "volume"));
        assertEquals("[setMute false, setLevel 35]", told.toString());
        told.clear();
        // Seven presses take 35 down to 0 and the eighth leaves it there. Every press records
        // calls, so only the last two entries are compared.
        Emulator.press(Emulator.LEFT, 8);               // down to 0 and no lower: muted
        assertEquals(0, Emulator.num("Battlefield", "volume"));
        assertEquals(Boolean.TRUE, Emulator.get("Battlefield", "muted"));
        assertEquals("[setMute true, setLevel 0]", told.subList(told.size() - 2, told.size()).toString());
        Emulator.press(Emulator.RIGHT);
        assertEquals("[setMute false, setLevel 5]", told.subList(told.size() - 2, told.size()).toString());
    }

    @Test
    public void b_pauseStopsTheGameThreadAndMusicResumeStartsThem() throws Exception {
        Object game = Emulator.get("VD", "game");
        final Thread running = (Thread) Emulator.get(game, "gameThread");
        assertTrue(running.isAlive());
        told.clear();
        // Calls pauseApp directly, as the emulator does when its window is hidden.
        MIDletBridge.getMIDletAccess(Emulator.midlet).pauseApp();
        Emulator.waitFor("the game thread's end", new Emulator.Check() { public boolean ok() {
            return !running.isAlive(); } });
        assertNull(Emulator.get(game, "gameThread"));
        assertEquals("[stop]", told.toString());
        // currentTime must not advance during the 300 ms while paused.
        long time = Emulator.num("Battlefield", "currentTime");
        Thread.sleep(300);
        assertEquals(time, Emulator.num("Battlefield", "currentTime"));

        // startApp must create a new game thread, since the old one has ended, which is checked
        // below, and must restart the player.
        MIDletBridge.getMIDletAccess(Emulator.midlet).startApp();
        assertTrue(((Thread) Emulator.get(game, "gameThread")).isAlive());
        assertEquals("[stop, start]", told.toString());
        // A DOWN that moves the Options submenu's row, together with a later currentTime, shows
        // the new thread handles input and time.
        Emulator.press(Emulator.DOWN);
        assertEquals(1, ((byte[]) Emulator.get("Battlefield", "selectedRows"))[1]);
        assertTrue(Emulator.num("Battlefield", "currentTime") > time);
        assertFalse(running.isAlive());
    }

    @Test
    public void c_trackAskedForWhileMutedPlaysWhenTheVolumeComesBack() throws Exception {
        Object title = Emulator.get("Battlefield", "musicPlayer");
        Class<?>[] level = {int.class};
        Emulator.call("Battlefield", "setVolume", level, 0);
        // Track 4 is requested while the volume is 0. After the volume returns to 30, it must be
        // the current track, played by a player other than the recording proxy.
        Emulator.call("Battlefield", "playMusic", new Class<?>[] {int.class, boolean.class}, 4, true);
        Emulator.call("Battlefield", "setVolume", level, 30);
        assertEquals(4, Emulator.num("Battlefield", "currentTrack"));
        assertNotNull(Emulator.get("Battlefield", "musicPlayer"));
        assertNotSame(title, Emulator.get("Battlefield", "musicPlayer"));
    }
}
