import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;

import org.junit.BeforeClass;
import org.junit.Test;

/** The map cursor and the leader move and the camera follows; map objects animate and block; a chest opens. */
public class MapTest {

    @BeforeClass
    public static void newGameAfterTheIntro() throws Exception {
        Emulator.start();
        Emulator.newGameAfterIntro();
    }

    static int num(String field) throws Exception {
        return Emulator.num("Battlefield", field);
    }

    static Object mapObject(int i) throws Exception {
        return Emulator.element(Emulator.get("Battlefield", "mapObjects"), i);
    }

    @Test
    public void cursorAndLeaderMoveTheTorchAnimatesTheChestBlocksAndOpens() throws Exception {
        // the cursor starts on Dee's feet (3,12); the camera shows the map's bottom rows 8-15
        assertEquals(3 << 4, num("playerX"));
        assertEquals(12 << 4, num("playerY"));
        assertEquals(-128, num("scrollY"));
        Emulator.step(Emulator.UP, 6);
        assertEquals(6 << 4, num("playerY"));
        assertEquals(-32, num("scrollY"));
        Emulator.step(Emulator.UP, 4);
        assertEquals(2 << 4, num("playerY"));
        assertEquals(0, num("scrollY"));
        // back on Dee, FIRE chooses him; he walks up two tiles and the camera follows him
        Emulator.step(Emulator.DOWN, 10);
        Emulator.press(Emulator.FIRE);
        assertEquals(0x40, num("battleState"));
        Object dee = Emulator.get("Battlefield", "player");
        Emulator.step(Emulator.UP, 2);
        assertEquals(9 << 4, Emulator.num(dee, "posY"));
        assertEquals(-96, num("scrollY"));
        // the torch at (6,10) cycles its three frames
        final Object torch = mapObject(1);
        final int frame = Emulator.num(torch, "frame");
        Emulator.waitFor("the torch's next frame", () -> Emulator.num(torch, "frame") != frame);
        // back down to (3,12): the third step down is blocked by the chest on (3,13)
        Emulator.step(Emulator.DOWN, 3);
        assertEquals(11 << 4, Emulator.num(dee, "posY"));
        // FIRE places Dee: next to the chest the action menu offers "Open chest" (2), and FIRE opens it
        Emulator.press(Emulator.FIRE);
        assertEquals(4, num("battleState"));
        assertEquals(2, ((byte[]) Emulator.get("Battlefield", "selectedRows"))[0]);
        Emulator.press(Emulator.FIRE);
        // one message per item: Ruby (4), then Gem (8)
        for (int item : new int[] {4, 8}) {
            Emulator.waitFor("the item message", () -> (num("renderFlags") & 8) != 0);
            assertEquals(item, num("eventData") & 0x7FFF);
            assertEquals(1, Emulator.num(Emulator.element(Emulator.get("Item", "items"), item), "quantity"));
            Emulator.press(Emulator.FIRE);
        }
        Emulator.waitFor("the end of the chest", () -> num("renderFlags") == 0 && Emulator.get("Battlefield", "activeScript") == null);
        assertTrue((Boolean) Emulator.call("Battlefield", "isFlagSet", new Class<?>[] {int.class, boolean.class}, 100, true));
        assertEquals(182, Emulator.num(mapObject(0), "frame"));   // drawn open
        assertTrue((Boolean) Emulator.get(dee, "highlighted"));   // Dee has acted
    }

    static Enumeration<?> path(int sx, int sy, int tx, int ty) throws Exception {
        return (Enumeration<?>) Emulator.call("Battlefield", "findPath",
                new Class<?>[] {int.class, int.class, int.class, int.class, int.class, boolean.class}, sx, sy, tx, ty, 0, true);
    }

    @Test
    public void pathsGoAroundTheWallAndNeverIntoABlockedTile() throws Exception {
        // the wall column x = 9, rows 4-9, stands between (8,6) and (10,6): the shortest way passes row 3
        Enumeration<?> route = path(8, 6, 10, 6);
        int x = 8, y = 6, steps = 0;
        while (route.hasMoreElements()) {
            Object node = route.nextElement();
            int nx = Emulator.num(node, "x"), ny = Emulator.num(node, "y");
            assertEquals("one tile per step", 1, Math.abs(nx - x) + Math.abs(ny - y));
            assertFalse("through the wall at " + nx + "," + ny, nx == 9 && ny >= 4 && ny <= 9);
            x = nx;
            y = ny;
            steps++;
        }
        assertEquals(10, x);
        assertEquals(6, y);
        assertEquals(8, steps);
        // no way ends on the torch, the chest, a wall or water
        assertNull(path(5, 10, 6, 10));
        assertNull(path(3, 14, 3, 13));
        assertNull(path(8, 6, 9, 6));
        assertNull(path(11, 3, 12, 3));
        assertTrue(path(5, 10, 5, 11).hasMoreElements());
    }
}
