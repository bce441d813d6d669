import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The in-game menu (items, talents, spells, status, save, end, first-use help) on the shipped data, then
 * the equip and talent rules. The tests share one game and run in name order; each starts and ends on the root
 * menu, except the first, which uses a potion on the map and opens the menu. Party: Dee, Ben, Cid.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMenuTest {

    static final int ITEMS = 0, TALENTS = 1, SPELLS = 2, STATUS = 3, SAVE = 4, END = 5;

    @BeforeClass
    public static void newGame() throws Exception {
        Emulator.start();
        Emulator.newGame();
        Emulator.waitFor("the intro dialog", new Emulator.Check() { public boolean ok() throws Exception {
            return (num("renderFlags") & 0x80) != 0; } });
        commandMenu();   // Dee's, with the chest below him
    }

    /** Fire through dialogs and unit choice until the command menu (battleState 4) shows. */
    static void commandMenu() throws Exception {
        for (int i = 0; i < 30 && (Emulator.get("Battlefield", "activeScript") != null || num("renderFlags") != 0
                || num("battleState") != 4); i++) {
            Emulator.press(Emulator.FIRE);
        }
        assertEquals(4, num("battleState"));
    }

    static Object unit(int i) throws Exception {
        return Emulator.element(Emulator.get("Hero", "activeUnits"), i);
    }

    static Vector queue() throws Exception {
        return (Vector) Emulator.get("Hero", "inventory");
    }

    static Object item(int id) throws Exception {
        return Emulator.element(Emulator.get("Item", "items"), id);
    }

    static final int SWORD = 0, BOW = 1, POTION = 10;   // item.dat order (tools/makedata.py)

    static int num(String field) throws Exception {
        return Emulator.num("Battlefield", field);
    }

    /** Root menu row and Fire; pages through the first-use help dialog and tells whether one opened. */
    static boolean open(int row) throws Exception {
        while (((byte[]) Emulator.get("Battlefield", "selectedRows"))[0] != row) Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        boolean help = false;
        while (Emulator.get("Battlefield", "helpDialogOpen") == Boolean.TRUE) {
            help = true;
            Emulator.press(Emulator.FIRE);
        }
        return help;
    }

    /** Steps the open tab to party member i (0 Dee, 1 Ben, 2 Cid). */
    static void hero(int i) throws Exception {
        while (num("partyIndex") != i) Emulator.press(Emulator.RIGHT);
    }

    /** Moves the list cursor of the open tab to the row. */
    static void row(int row) throws Exception {
        for (int i = 0; i < 20 && num("listCursor") != row; i++) {
            Emulator.press(num("listCursor") < row ? Emulator.DOWN : Emulator.UP);
        }
        assertEquals(row, num("listCursor"));
    }

    /** The item tab row of an item in the inventory (rows 4 on list Hero.inventory). */
    static int rowOf(int id) throws Exception {
        return 4 + queue().indexOf(item(id));
    }

    static void back() throws Exception {
        Emulator.press(Emulator.BACK);
        assertEquals(0, num("menuLevel"));
    }

    @Test
    public void a_itemsPotionUsedEquipWeapon() throws Exception {
        // Items command on the map: the potion goes to Dee, one of three is used up
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.FIRE);
        assertEquals(0x80, num("battleState"));
        Object[] cells = (Object[]) Emulator.get("Battlefield", "usableItems");
        while (cells[num("selectedIndex")] != item(POTION)) Emulator.press(Emulator.DOWN);
        // this potion also lists a status to give (5) and none to cure, and has no animation (-1)
        Emulator.field(item(POTION).getClass(), "effectRefs").set(item(POTION), new short[] {0x0500});
        Emulator.field(item(POTION).getClass(), "impactAnimation").set(item(POTION), Byte.valueOf((byte) -1));
        Emulator.press(Emulator.FIRE);
        for (int i = 0; i < 10 && num("battleState") == 0x800; i++) Emulator.press(Emulator.FIRE);
        Emulator.field(item(POTION).getClass(), "effectRefs").set(item(POTION), null);
        Emulator.field(item(POTION).getClass(), "impactAnimation").set(item(POTION), Byte.valueOf((byte) 2));
        assertEquals(2, Emulator.num(item(POTION), "quantity"));
        assertEquals(Boolean.TRUE, Emulator.get(unit(0), "highlighted"));
        commandMenu();   // Dee has acted: Left is the menu command
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForStage(2);
        assertEquals(0, num("menuLevel"));

        assertTrue(open(ITEMS));
        hero(0);
        row(rowOf(SWORD));
        Emulator.press(Emulator.FIRE);
        short[][] gear = (short[][]) Emulator.get(unit(0), "gearSlots");
        assertEquals(SWORD + 1, gear[4][0]);
        // the weapon keeps the evasion chance (low byte): 5 plus the buff
        assertEquals(5 + Emulator.num(unit(0), "blockBonus"), Emulator.num(unit(0), "accuracyBlock") & 0xFF);
        assertFalse(queue().contains(item(SWORD)));
        back();
    }

    @Test
    public void b_helpDialogShowsOnce() throws Exception {
        assertFalse(open(ITEMS));
        assertEquals(1, num("menuLevel"));
        back();
    }

    @Test
    public void c_talentPointSpent() throws Exception {
        assertTrue(open(TALENTS));
        hero(0);
        Emulator.press(Emulator.FIRE);
        assertEquals(0, Emulator.num(unit(0), "unspentPoints"));
        assertEquals(1, ((short[]) Emulator.get(unit(0), "talentSlots"))[0] & 15);
        back();
    }

    @Test
    public void d_spellsListed() throws Exception {
        assertTrue(open(SPELLS));
        hero(0);
        assertEquals(0, num("listCursor"));
        Emulator.press(Emulator.DOWN);   // Dee knows Bolt only
        assertEquals(0, num("listCursor"));
        Emulator.press(Emulator.RIGHT);  // Ben knows Bolt and Heal
        assertEquals(1, num("partyIndex"));
        Emulator.press(Emulator.DOWN);
        assertEquals(1, num("listCursor"));
        back();
    }

    @Test
    public void e_statusPagesTurnAndSwitchHeroes() throws Exception {
        assertTrue(open(STATUS));
        assertEquals(1 << 8, ((short[]) Emulator.get(unit(0), "statuses"))[0]);   // the start script's status 1
        Emulator.press(Emulator.DOWN);                  // the second page: element stats and resistances
        assertEquals(1, num("animFrame"));
        Emulator.press(Emulator.UP);
        assertEquals(0, num("animFrame"));
        hero(1);
        Emulator.press(Emulator.RIGHT);
        assertEquals(2, num("partyIndex"));
        Emulator.press(Emulator.RIGHT);
        assertEquals(0, num("partyIndex"));
        Emulator.press(Emulator.LEFT);
        assertEquals(2, num("partyIndex"));
        back();
    }

    @Test
    public void f_saveTabOpensSlots() throws Exception {
        open(SAVE);
        assertEquals(1, num("menuLevel"));
        assertTrue(num("menuRows") >= 1);
        back();
    }

    @Test
    public void r1_equipRefusedForClassAndOldItemReturns() throws Exception {
        open(ITEMS);
        hero(1);                                        // Ben: the Bow is for Cid and Dee only
        row(rowOf(BOW));
        Emulator.press(Emulator.FIRE);
        assertEquals(4, num("failReason"));
        Emulator.press(Emulator.FIRE);
        assertEquals(0, ((short[][]) Emulator.get(unit(1), "gearSlots"))[4][0]);
        assertTrue(queue().contains(item(BOW)));

        hero(0);                                        // Dee swaps the Sword for the Bow
        row(rowOf(BOW));
        Emulator.press(Emulator.FIRE);
        assertEquals(BOW + 1, ((short[][]) Emulator.get(unit(0), "gearSlots"))[4][0]);
        assertTrue(queue().contains(item(SWORD)));
        assertFalse(queue().contains(item(BOW)));
        back();
    }

    @Test
    public void r2_talentRulesNoPointsAndMaxLevel() throws Exception {
        open(TALENTS);                                  // Dee spent the point in c_
        hero(0);
        Emulator.press(Emulator.FIRE);
        assertEquals(2, num("failReason"));
        Emulator.press(Emulator.FIRE);
        assertEquals(1, ((short[]) Emulator.get(unit(0), "talentSlots"))[0] & 15);

        Object ben = unit(1);                           // rank high enough for every level, points to spare
        Emulator.field(ben.getClass(), "level").set(ben, (byte) 50);
        Emulator.field(ben.getClass(), "unspentPoints").set(ben, (byte) 5);
        hero(1);
        for (int i = 0; i < 3; i++) Emulator.press(Emulator.FIRE);
        assertEquals(3, ((short[]) Emulator.get(ben, "talentSlots"))[0] & 15);   // Stride's maximum
        assertEquals(2, Emulator.num(ben, "unspentPoints"));
        Emulator.press(Emulator.FIRE);
        assertTrue(num("failReason") != 0);
        Emulator.press(Emulator.FIRE);
        assertEquals(3, ((short[]) Emulator.get(ben, "talentSlots"))[0] & 15);
        assertEquals(2, Emulator.num(ben, "unspentPoints"));
        back();
    }

    @Test
    public void z_endAsksThenReturnsToTitle() throws Exception {
        open(END);
        assertEquals(1, num("dialogType"));
        Emulator.press(Emulator.FIRE);                  // Cancel
        assertEquals(0, num("dialogType"));
        assertEquals(2, num("currentStage"));
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.RIGHT);                 // End
        assertEquals(2, num("dialogType"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitForStage(1);
    }
}
