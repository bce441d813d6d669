/*
 * Drives the title menu with simulated key presses and reads the game's fields and methods by
 * reflection, mostly on the Battlefield class. The class setup starts the emulator, answers the
 * sound prompt and waits for the title, and all three tests then share that one running MIDlet.
 * Methods run in name order, and each test starts where the one before left the cursor. The End
 * test must stay last, since it stops the MIDlet the others need.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The title menu: Options (volume, help on/off, stored on Back), Credits, and End, which quits the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /**
     * Row indexes of the title menu as held in selectedRows[0]; with no save present, LOAD is
     * never selected here.
     */
    static final int NEW_GAME = 0, LOAD = 1, OPTIONS = 2, CREDITS = 3;

    @BeforeClass
    public static void title() throws Exception {
        Emulator.start();
        // Stage 0x40 is the one at which the two presses below answer the prompt, and stage 1 is
        // the title the tests start from.
        Emulator.waitForStage(0x40);
        Emulator.press(Emulator.LEFT);                  // "Yes": the volume stays at its default, 30
        Emulator.press(Emulator.FIRE);
        Emulator.waitForStage(1);
    }

    /**
     * Depth 0 is the title menu's row and depth 1 is the row inside the submenu opened from it.
     */
    static byte row(int depth) throws Exception {
        return ((byte[]) Emulator.get("Battlefield", "selectedRows"))[depth];
    }

    static int num(String field) throws Exception {
        return Emulator.num("Battlefield", field);
    }

    @Test
    public void a_optionsChangeVolumeAndHelpAndBackStoresThem() throws Exception {
        Emulator.press(Emulator.DOWN);                  // without saves, Load is skipped both ways
        assertEquals(OPTIONS, row(0));
        Emulator.press(Emulator.UP);
        assertEquals(NEW_GAME, row(0));
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(1, num("menuLevel"));
        // Each sideways press moves the volume by 5: 30 + 3 × 5 − 5 = 40.
        Emulator.press(Emulator.RIGHT, 3);
        Emulator.press(Emulator.LEFT);
        assertEquals(40, num("volume"));
        Emulator.press(Emulator.DOWN);                  // Help: Fire turns the help dialogs off, sideways keys do nothing
        Emulator.press(Emulator.RIGHT);
        assertEquals(40, num("volume"));
        assertEquals(Boolean.TRUE, Emulator.get("Battlefield", "helpDialogs"));
        Emulator.press(Emulator.FIRE);
        assertEquals(Boolean.FALSE, Emulator.get("Battlefield", "helpDialogs"));
        // Before Back the options record does not exist yet, so the new volume and help setting
        // live only in memory until then.
        assertNull(Emulator.call("Battlefield", "readRecord", new Class<?>[] {String.class, int.class}, "VDOPTIONS", 0));
        Emulator.press(Emulator.DOWN);                  // Back stores help off and volume 40, then shows the title
        Emulator.press(Emulator.FIRE);
        assertEquals(0, num("menuLevel"));
        // The third byte of the stored record is the volume, 40.
        assertArrayEquals(new byte[] {0, 0, 40},
                (byte[]) Emulator.call("Battlefield", "readRecord", new Class<?>[] {String.class, int.class}, "VDOPTIONS", 0));
    }

    @Test
    public void b_creditsScrollUntilKey7() throws Exception {
        // Test a left the cursor on Options (row 2), so one DOWN reaches Credits.
        Emulator.press(Emulator.DOWN);
        assertEquals(CREDITS, row(0));
        Emulator.press(Emulator.FIRE);
        assertEquals(1, num("menuLevel"));
        int scroll = num("creditsScroll");
        // No key is pressed during the sleep, so a larger creditsScroll shows the credits advance
        // on their own.
        Thread.sleep(300);
        assertTrue(num("creditsScroll") > scroll);
        Emulator.press(Emulator.BACK);
        assertEquals(0, num("menuLevel"));
        assertEquals(CREDITS, row(0));
    }

    @Test
    public void c_key7OnTheTitleEndsTheMidlet() throws Exception {
        // The game thread is fetched before BACK because the game object and its fields are
        // cleared once the MIDlet ends.
        final Object game = Emulator.get("VD", "game");
        final Thread running = (Thread) Emulator.get(game, "gameThread");
        Emulator.press(Emulator.BACK);
        // Both conditions are needed: the emulator has dropped the MIDlet's context, and the old
        // game thread has actually finished.
        Emulator.waitFor("the MIDlet's end", new Emulator.Check() { public boolean ok() {
            return MIDletBridge.getMIDletContext(Emulator.midlet) == null && !running.isAlive(); } });
        assertNull(Emulator.get("VD", "instance"));
        assertNull(Emulator.get("VD", "game"));
        assertFalse(MIDletBridge.getCurrentMIDlet() == Emulator.midlet);
    }
}
