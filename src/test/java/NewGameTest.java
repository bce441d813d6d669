import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** New game loads bank 0, places the party and runs the map's start script; the loaders' reading of the data. */
public class NewGameTest {

    @BeforeClass
    public static void newGame() throws Exception {
        Emulator.start();
        Emulator.newGame();
    }

    static String text(byte[] glyphs) throws Exception {
        return (String) Emulator.call("Battlefield", "decodeText", new Class<?>[] {byte[].class}, glyphs);
    }

    static String line(int i) throws Exception {
        return Emulator.element(Emulator.get("Battlefield", "textLines"), i).toString();
    }

    static Object unit(int i) throws Exception {
        return Emulator.element(Emulator.get("Hero", "activeUnits"), i);
    }

    static int quantity(int item) throws Exception {
        return Emulator.num(Emulator.element(Emulator.get("Item", "items"), item), "quantity");
    }

    @Test
    public void startScriptRunsOnThePlacedParty() throws Exception {
        assertEquals(0, Emulator.num("Battlefield", "currentBank"));
        assertEquals(16, Emulator.num("Battlefield", "mapWidth"));
        // the party has walked out when the start script's dialog shows: Dee, Ben, Cid in a file along Dee's facing
        // (down), Dee's feet on (3,12), Ben's above, Cid's below the chest at (3,13)
        Emulator.waitFor("the intro dialog", () -> (Emulator.num("Battlefield", "renderFlags") & 0x80) != 0);
        String[] names = {"Dee", "Ben", "Cid"};
        int[] rows = {11, 10, 13};
        for (int i = 0; i < 3; i++) {
            assertEquals(names[i], text((byte[]) Emulator.get(unit(i), "name")));
            assertEquals(3 << 4, Emulator.num(unit(i), "posX"));
            assertEquals(rows[i] << 4, Emulator.num(unit(i), "posY"));
        }
        // its dialog: Dee's portrait (face 5), then Ben's (face 0)
        Emulator.waitForText();
        assertEquals(0x500, Emulator.num("Battlefield", "dialogHeader"));
        assertEquals("Where are we?", line(0));
        assertEquals("Let us look around.", line(1));
        Emulator.press(Emulator.FIRE);
        Emulator.waitForText();
        assertEquals(0x000, Emulator.num("Battlefield", "dialogHeader"));
        assertEquals("A chest!", line(0));
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the end of the start script", () -> Emulator.get("Battlefield", "activeScript") == null);
        // its effects: seven items (with New game's three potions), skills, 120 experience, flag 1
        int[] counts = {1, 1, 1, 1, 0, 1, 1, 1, 0, 0, 3};
        for (int i = 0; i < counts.length; i++) assertEquals("item " + i, counts[i], quantity(i));
        assertEquals(7 + 1, ((Vector<?>) Emulator.get("Hero", "inventory")).size());
        assertArrayEquals(new short[] {0x012}, (short[]) Emulator.get(unit(0), "learnedSkills"));
        assertArrayEquals(new short[] {0x101}, (short[]) Emulator.get(unit(2), "learnedSkills"));
        for (int i = 0; i < 3; i++) {
            assertEquals(120, Emulator.num(unit(i), "expGained"));
            assertEquals(2, Emulator.num(unit(i), "level"));
        }
        assertTrue((Boolean) Emulator.call("Battlefield", "isFlagSet", new Class<?>[] {int.class, boolean.class}, 1, true));
        assertEquals(2, Emulator.num("Battlefield", "battleState"));   // the cursor is free
    }

    @Test
    public void animationOfTwoHundredFramesLoads() throws Exception {
        Object buffer = Emulator.get("Battlefield", "dataBuffer"), pool = Emulator.get("Animation", "pool");
        byte[] data = new byte[3 + 200];
        data[0] = 1;                // one battle animation: type 0, 200 frames
        data[2] = (byte) 200;
        Emulator.set("Battlefield", "dataBuffer", data);
        try {
            assertEquals(data.length, Emulator.call("Battlefield", "readAnimationPool", new Class<?>[] {int.class}, 0));
            assertEquals(200, ((int[]) Emulator.get(Emulator.element(Emulator.get("Animation", "pool"), 0), "frames")).length);
        } finally {
            Emulator.set("Battlefield", "dataBuffer", buffer);
            Emulator.set("Animation", "pool", pool);
        }
    }

    @Test
    public void loadersReadTheShippedTables() throws Exception {
        // item.dat (tools/makedata.py): name, flags (type << 4 | subtype), value, icon of every item
        String[] names = {"Sword", "Bow", "Tunic", "Mail", "Ruby", "Bolt Scroll", "Heal Scroll", "Ether", "Gem", "Elixir", "Potion"};
        int[] flags = {0x30, 0x30, 0x21, 0x21, 0x70, 0x90, 0x90, 0x50, 0x00, 0x50, 0x50};
        int[] values = {50, 60, 30, 80, 40, 20, 20, 15, 100, 40, 10};
        Object items = Emulator.get("Item", "items");
        assertEquals(names.length, Array.getLength(items));
        Object[] item = new Object[names.length];
        for (int i = 0; i < names.length; i++) {
            item[i] = Emulator.element(items, i);
            assertEquals(names[i], text((byte[]) Emulator.get(item[i], "name")));
            assertEquals(names[i], flags[i], Emulator.num(item[i], "flags") & 0xFF);
            assertEquals(names[i], values[i], Emulator.num(item[i], "value"));
            assertEquals(names[i], i + 1, Emulator.num(item[i], "iconIndex"));
        }
        // the fields each type adds: weapon reach and classes, armour stats, skill of a scroll, potion effects
        assertEquals(1, Emulator.num(item[0], "weaponBits") & 15);
        assertArrayEquals(new int[] {8}, (int[]) Emulator.get(item[0], "entries"));
        assertEquals(3, Emulator.num(item[1], "weaponBits") & 15);
        assertArrayEquals(new byte[] {2, 3}, (byte[]) Emulator.get(item[1], "allowedHeroes"));
        assertEquals(0x0201, Emulator.num(item[2], "statsB"));
        assertEquals(1, Emulator.num(item[6], "skillIndex"));
        assertEquals(30, Emulator.num(item[7], "energyRestore"));
        assertEquals(40, Emulator.num(item[9], "healthRestore"));
        assertEquals(20, Emulator.num(item[9], "energyRestore"));
        assertEquals(50, Emulator.num(item[10], "healthRestore"));
        assertEquals(2, Emulator.num(item[10], "impactAnimation"));

        // m.dat bank 0 and 0.rts: size, tiles (wall, path, water, an overlay), tile flags
        assertEquals(16, Emulator.num("Battlefield", "mapHeight"));
        short[][] tiles = (short[][]) Emulator.get("Battlefield", "mapTiles");
        assertEquals(1, tiles[9][4]);
        assertEquals(1, tiles[9][9]);
        assertEquals(0, tiles[9][10]);
        assertEquals(2, tiles[3][2]);
        assertEquals(3, tiles[13][4]);
        assertEquals(0x100, tiles[12][12]);
        assertArrayEquals(new byte[] {(byte) 0xF0, 0, (byte) 0xF0, 0, 1}, (byte[]) Emulator.get("Battlefield", "tilePassage"));
        assertEquals(4, Emulator.num("Battlefield", "tileOffset"));
        // its objects: the chest at (3,13) with flag 100 holding Ruby and Gem, the tall animated torch at (6,10)
        Object chest = Emulator.element(Emulator.get("Battlefield", "mapObjects"), 0);
        Object torch = Emulator.element(Emulator.get("Battlefield", "mapObjects"), 1);
        assertEquals(3 << 4, Emulator.num(chest, "posX"));
        assertEquals(13 << 4, Emulator.num(chest, "posY"));
        assertEquals(100, Emulator.num(chest, "tileIndex"));
        assertArrayEquals(new byte[] {4, 8}, (byte[]) Emulator.get(chest, "pathData"));
        assertEquals(180, Emulator.num(chest, "baseFrame"));
        assertEquals(6 << 4, Emulator.num(torch, "posX"));
        assertEquals(10 << 4, Emulator.num(torch, "posY"));
        assertEquals(1, Emulator.num(torch, "behavior"));
        assertEquals(99, Emulator.num(torch, "baseFrame"));
        assertTrue((Boolean) Emulator.get(torch, "tall"));
        int[][] grid = (int[][]) Emulator.get("Battlefield", "gridCells");
        assertEquals(1, grid[3][13] & 0xFF);   // both on the blocking middle layer
        assertEquals(2, grid[6][10] & 0xFF);
        // the victory script: dialog 1, Ann joins, dialog 2, warp to bank 1 at (2,4) facing east
        assertArrayEquals(new byte[][] {{3, 0, 1}, {20, (byte) 0x80, 0}, {3, 0, 2}, {1, 1, 2, 4, 4}},
                (byte[][]) Emulator.get("Battlefield", "afterBattleScript"));
    }
}
