import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Bank 0's victory script (dialogs, Ann joins, warp with autosave) and bank 1's start script (conditional
 * jump, camera pan, NPC dialog, item, experience, flag); the rules of flags and script jumps.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {

    @BeforeClass
    public static void newGameAfterTheIntro() throws Exception {
        Emulator.start();
        Emulator.newGameAfterIntro();
    }

    static int num(String field) throws Exception {
        return Emulator.num("Battlefield", field);
    }

    /** Waits for the next dialog page and checks its portrait style and first line. */
    static void page(int portrait, String firstLine) throws Exception {
        Emulator.waitFor("a dialog page", () -> (num("renderFlags") & 0x80) != 0);
        Emulator.waitForText();
        assertEquals(firstLine, portrait, num("dialogHeader"));
        assertEquals(firstLine, Emulator.element(Emulator.get("Battlefield", "textLines"), 0).toString());
    }

    /** Waits for a result message (item 8, experience 4) and checks its value. */
    static void message(int kind, int value) throws Exception {
        Emulator.waitFor("a message", () -> (num("renderFlags") & kind) != 0);
        assertEquals(value, num("eventData") & 0x7FFF);
        Emulator.press(Emulator.FIRE);
    }

    @Test
    public void turnEndRunsTheVictoryScriptWhichWarpsToBankOne() throws Exception {
        // Dee waits (attack with nobody in reach), then "End turn" (RIGHT) ends the first turn
        Object dee = Emulator.get("Battlefield", "player");
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        assertTrue((Boolean) Emulator.get(dee, "highlighted"));
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        // no enemies on bank 0: the victory script talks, adds Ann (roster 0) and talks again
        page(0x500, "The way north is clear.");
        Emulator.press(Emulator.FIRE);
        page(0x600, "I will help you.");
        Object[] party = (Object[]) Emulator.get("Hero", "activeUnits");
        assertEquals(4, party.length);
        assertEquals(Emulator.element(Emulator.get("Hero", "unitRoster"), 0), party[3]);
        Emulator.press(Emulator.FIRE);
        // the warp saves to VD_M2 (the party of four, Ann last) and loads bank 1
        Emulator.waitFor("bank 1", () -> num("currentBank") == 1 && num("currentStage") == 4);
        byte[] autosave = (byte[]) Emulator.call("Battlefield", "readRecord", new Class<?>[] {String.class, int.class}, "VD_M2", 0);
        assertNotNull(autosave);
        assertEquals(4, autosave[0]);
        assertEquals(0, autosave[1 + 3 * 8]);
        // bank 1's start script: flag 2 is clear, so its conditional jump falls through; the cursor pans
        // to the NPC on (4,2), who speaks with its own portrait (face 2), gives a Gem and 50 experience
        page(0x200, "Halt, travellers!");
        assertEquals(4 << 4, num("playerX"));
        assertEquals(2 << 4, num("playerY"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitForText();   // the rest of the first page: "field."
        Emulator.press(Emulator.FIRE);
        page(0x500, "We will deal with them.");
        Emulator.press(Emulator.FIRE);
        page(0x200, "Take this gem.");
        Emulator.press(Emulator.FIRE);
        message(8, 8);
        assertEquals(1, Emulator.num(Emulator.element(Emulator.get("Item", "items"), 8), "quantity"));
        message(4, 50);
        assertEquals(120 + 50, Emulator.num(dee, "expGained"));
        Emulator.waitFor("the end of the script", () -> Emulator.get("Battlefield", "activeScript") == null);
        assertTrue(Emulator.flag(2));
    }

    /** Runs rows as the map's script and waits for its end. */
    static void run(int[][] rows) throws Exception {
        Emulator.waitFor("an idle map", () -> Emulator.get("Battlefield", "activeScript") == null
                && num("renderFlags") == 0 && !(Boolean) Emulator.get("Battlefield", "paused") && num("currentStage") == 4);
        byte[][] script = new byte[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            script[i] = new byte[rows[i].length];
            for (int j = 0; j < rows[i].length; j++) script[i][j] = (byte) rows[i][j];
        }
        Emulator.set("Battlefield", "activeScript", script);
        Emulator.waitFor("the end of the script", () -> Emulator.get("Battlefield", "activeScript") == null);
    }

    @Test
    public void flagsAndJumps() throws Exception {
        // 0x8C: set 200; set 201-203 (range, end excluded); toggle 201 and 204; clear 202
        run(new int[][] {{0x8C, 8, 0, 200}, {0x8C, 0x0A, 0, 201, 0, 204}, {0x8C, 4, 0, 201}, {0x8C, 4, 0, 204}, {0x8C, 0, 0, 202}});
        boolean[] expected = {true, false, false, true, true};
        for (int f = 200; f <= 204; f++) assertEquals("flag " + f, expected[f - 200], Emulator.flag(f));
        // 0xC8 jumps unless the flag is set (test 0) or clear (test 1); 0xF8 always jumps; the script
        // goes on with the row after the target
        run(new int[][] {
            {0xC8, 0x40, 0, 200, 0, 2}, {0x8C, 8, 0, 210},      // 200 is set: no jump, 210 is set
            {0xC8, 0x40, 0, 201, 0, 4}, {0x8C, 8, 0, 211},      // 201 is clear: jump to 4, on with row 5
            {0x8C, 8, 0, 212},
            {0xC8, 0x40, 0, 200, 1, 7}, {0x8C, 8, 0, 213},      // 200 is not clear: jump to 7, on with row 8
            {0x8C, 8, 0, 214},
            {0xF8, 9}, {0x8C, 8, 0, 215},                       // jump to 9, on with row 10
            {0x8C, 8, 0, 216}});
        boolean[] ran = {true, false, false, false, false, false, true};
        for (int f = 210; f <= 216; f++) assertEquals("flag " + f, ran[f - 210], Emulator.flag(f));
    }

    @Test
    public void unitJoiningAsLeaderKeepsTheMapRunning() throws Exception {
        // Ben (roster 1) leaves (20), then joins again as the leader (21), which leaves the draw order as it was
        run(new int[][] {{20, 0, 1}, {21, 1}});
        assertEquals(Emulator.element(Emulator.get("Hero", "unitRoster"), 1), Emulator.get("Battlefield", "player"));
        int time = num("currentTime");
        Thread.sleep(300);
        assertTrue(num("currentTime") > time);
    }
}
