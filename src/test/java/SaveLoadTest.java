import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Save to a slot from the in-game menu, set the options on the title, end the MIDlet, start it again from the
 * emulator's launcher (a new class loader: nothing but the record stores survives) and load the slot from the title:
 * the options and everything the save record holds come back.
 */
public class SaveLoadTest {

    static int num(String field) throws Exception {
        return Emulator.num("Battlefield", field);
    }

    static byte row(int depth) throws Exception {
        return ((byte[]) Emulator.get("Battlefield", "selectedRows"))[depth];
    }

    static String show(Object o, String... fields) throws Exception {
        StringBuilder s = new StringBuilder();
        for (String f : fields) s.append(' ').append(f).append('=').append(Arrays.deepToString(new Object[] {Emulator.get(o, f)}));
        return s.toString();
    }

    /** The display of the MIDlet on show (the emulator's launcher after End), once it shows something. */
    static DisplayAccess shown() {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        DisplayAccess d = m == null || MIDletBridge.getMIDletContext(m) == null ? null : MIDletBridge.getMIDletAccess(m).getDisplayAccess();
        return d == null || d.getCurrent() == null ? null : d;
    }

    /** Map, flags, party (place, points, experience, gear, skills, talents), items, enemies and the one-time help flags. */
    static String state() throws Exception {
        StringBuilder s = new StringBuilder("bank " + num("currentBank") + " flags " + Arrays.toString((byte[]) Emulator.get("Battlefield", "storyFlags")));
        for (Object u : (Object[]) Emulator.get("Hero", "activeUnits")) {
            s.append("\nunit").append(show(u, "posX", "posY", "health", "energy", "expGained", "level", "highlighted", "isDead",
                    "gearSlots", "statuses", "learnedSkills", "talentSlots", "unspentPoints"));
        }
        Vector<String> items = new Vector<String>();   // the list's order is not kept: load adds them one by one
        for (Object item : (Vector<?>) Emulator.get("Hero", "inventory")) items.add(show(item, "power", "quantity"));
        Collections.sort(items);
        s.append("\nitems").append(items);
        for (Object m : (Object[]) Emulator.get("Battlefield", "monsters")) s.append("\nenemy").append(show(m, "typeId", "posX", "posY", "hpPacked", "dead"));
        s.append("\nleader ").append(Emulator.num(Emulator.get("Battlefield", "playerHero"), "posX"));
        for (String f : new String[] {"itemsHelp", "spellsHelp", "statusHelp", "talentsHelp"}) s.append(' ').append(Emulator.get("Battlefield", f));
        return s.toString();
    }

    @Test
    public void saveInGameThenLoadFromTheTitleOfTheNextStart() throws Exception {
        Emulator.start();
        Emulator.newGameAfterIntro();                   // "No" at the sound prompt stores volume 0
        Object dee = Emulator.element(Emulator.get("Hero", "activeUnits"), 0);
        Emulator.field(dee.getClass(), "health").setInt(dee, Emulator.num(dee, "health") & 0xFFFF0000 | 7);
        Emulator.step(Emulator.RIGHT, 2);               // an empty tile: Fire, Left and Fire open the in-game menu
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForStage(2);
        Emulator.press(Emulator.DOWN, 4);               // Save, slot 0
        Emulator.press(Emulator.FIRE);
        assertEquals(1, num("menuRows"));
        String saved = state();
        long time = Emulator.num("Battlefield", "currentTime");
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);                  // the save screen now lists it: Dee, Ben, Cid (roster 3, 1, 2), level, time
        Emulator.waitFor("the save screen with slot 0 and a free slot 1", () -> num("menuRows") == 2);
        long[] slots = (long[]) Emulator.get("Battlefield", "saveSlots");
        assertEquals(4 | 2 << 8 | 3 << 16, slots[0]);
        assertEquals(Emulator.num(Emulator.get("Battlefield", "playerHero"), "level"), slots[1]);
        assertTrue(slots[2] >= time && slots[2] < time + 100);
        Emulator.press(Emulator.BACK);
        Emulator.press(Emulator.DOWN);                  // End, then "End" in its box: back to the title
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForStage(1);

        Emulator.press(Emulator.DOWN, 2);               // Options: volume 10, help off, Back stores them
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.RIGHT);                 // sound on again: the title music starts
        Emulator.waitFor("the title music", () -> Emulator.get("Battlefield", "musicPlayer") != null
                && num("currentTime") > num("lastInputTime") + num("keyRepeatDelay"));
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.BACK);                  // End quits; the launcher starts the suite again
        Emulator.waitFor("the launcher's list", () -> MIDletBridge.getMIDletContext(Emulator.midlet) == null && shown() != null);
        shown().keyPressed(Emulator.canvas.getKeyCode(Canvas.FIRE));
        shown().keyReleased(Emulator.canvas.getKeyCode(Canvas.FIRE));
        Emulator.waitFor("the suite's next start", () -> shown() != null && shown().getCurrent() instanceof Canvas);
        Emulator.midlet = MIDletBridge.getCurrentMIDlet();
        Emulator.canvas = (Canvas) Emulator.display().getCurrent();

        Emulator.waitForStage(0x40);                    // the options were read back: volume 10 asks about music
        assertEquals(10, num("volume"));
        assertFalse((Boolean) Emulator.get("Battlefield", "helpDialogs"));
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForStage(1);
        assertArrayEquals(new byte[] {0, 0, 10},
                (byte[]) Emulator.call("Battlefield", "readRecord", new Class<?>[] {String.class, int.class}, "VDOPTIONS", 0));
        Emulator.press(Emulator.DOWN);                  // Load, slot 0
        assertEquals(1, row(0));
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForStage(4);
        assertEquals(saved, state());
        assertTrue(Emulator.num("Battlefield", "currentTime") >= time);
        assertEquals(2, num("battleState"));             // the cursor is free, on the leader
        assertEquals(Emulator.num(Emulator.get("Battlefield", "player"), "posX"), num("playerX"));
    }
}
