/*
 * Plays the game through the Emulator harness, pressing keys and reading or writing its fields by
 * reflection, and checks a battle on bank 1 along with the rules beneath it. The game keeps
 * running across tests, so each test first calls restart or toBattle to return to a known stage.
 * The playing helpers move the cursor and heroes one tile per tap and pick routes with a
 * breadth-first search over the battle's moveRange grid. The rule tests swap the battle's random
 * source and monster array, or a status type's fields, and put the saved values back in finally,
 * so later tests see the game's own data.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The battle on bank 1 (a Bat and a Slime), played by keys: party turns, enemy turns, damage
 * numbers, victory, defeat. Then the rules they rest on: damage, level-up, status effects.
 */
public class BattleTest {

    /**
     * Class name the state helpers pass to Emulator to reach the battle's static fields.
     */
    static final String B = "Battlefield";
    /**
     * POTION and ELIXIR are indexes into Item.items read by count; F_WON is the flag the victory
     * test expects set.
     */
    static final int POTION = 10, ELIXIR = 9, F_WON = 3;

    /**
     * Runs once for the whole class: the emulator is started a single time, and every test shares
     * the running game afterwards.
     */
    @BeforeClass
    public static void startGame() throws Exception {
        Emulator.start();
        // The FIRE press is sent only after stage 0x40 is reached, and the setup then waits for
        // stage 1, the stage restart returns to.
        Emulator.waitForStage(0x40);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForStage(1);
    }

    @Test
    public void partyAttackDamagesEnemy() throws Exception {
        // toBattle asserts the party's turn on bank 1 with two living enemies, so both monster
        // slots are valid below.
        toBattle();
        // Up to six rounds, each hero acting once per round; the test ends on the first action
        // that lowers either enemy's health.
        for (int round = 0; round < 6; round++) {
            for (int i = 0; i < units().length; i++) {
                // Health of both enemies taken just before this hero acts, so any loss is due to
                // that action alone.
                int[] before = {hp(monster(0)), hp(monster(1))};
                act(units()[i]);
                for (int m = 0; m < 2; m++) {
                    int lost = before[m] - hp(monster(m));
                    if (lost > 0) {
                        // The number drawn over the enemy is the damage taken.
                        assertEquals(lost, Emulator.num(monster(m), "damageValue") & 1023);
                        return;
                    }
                }
            }
            // Waits out the enemy phase before the next round, since act does nothing outside the
            // party's turn.
            settle();
        }
        throw new AssertionError("no party attack hit an enemy");
    }

    @Test
    public void enemyTurnMovesAndAttacks() throws Exception {
        toBattle();
        // Tile columns before the enemies' first turn; after it both must stand in smaller
        // columns.
        int[] start = {tileX(monster(0)), tileX(monster(1))};
        endTurn();
        assertTrue(Emulator.get(monster(0), "hasActed") == Boolean.TRUE && Emulator.get(monster(1), "hasActed") == Boolean.TRUE);
        assertTrue(tileX(monster(0)) < start[0] && tileX(monster(1)) < start[1]);
        for (int round = 0; round < 6; round++) {
            // Each hero's health before the enemy phase, to compare with what was shown over that
            // hero.
            int[] before = new int[units().length];
            for (int i = 0; i < before.length; i++) before[i] = hp(units()[i]);
            endTurn();
            for (int i = 0; i < before.length; i++) {
                // Zero means nothing was shown over this hero; the first hero with a nonzero value
                // decides the test.
                int shown = Emulator.num(units()[i], "pendingDamage");
                if (shown != 0) {
                    // A hit shows its amount and takes it from health; a miss shows a label.
                    assertTrue((shown & 0xC000) != 0 || (shown & 0x3FF) > 0 && before[i] - hp(units()[i]) >= (shown & 0x3FF));
                    return;
                }
            }
        }
        throw new AssertionError("no enemy attacked");
    }

    @Test
    public void victoryGivesExperienceLevelDropsAndRunsScript() throws Exception {
        toBattle();
        // Experience is summed over the party, since the final check compares totals rather than
        // per-hero amounts.
        int exp = 0, potions = count(POTION), elixirs = count(ELIXIR);
        int[] level = new int[units().length], maxHp = new int[units().length];
        for (int i = 0; i < units().length; i++) {
            exp += Emulator.num(units()[i], "expGained");
            level[i] = Emulator.num(units()[i], "level");
            // The upper 16 bits of health hold the maximum and the lower 16 the current value,
            // which hp reads.
            maxHp[i] = Emulator.num(units()[i], "health") >> 16;
        }
        // Both loops stop once no enemy is alive, so no hero acts on a finished battle.
        for (int round = 0; round < 10 && alive() > 0; round++) {
            for (int i = 0; i < units().length && alive() > 0; i++) {
                Object u = units()[i];
                // A drop of alive from 2 to 1 during this hero's action marks it as the one that
                // made the first kill.
                int before = Emulator.num(u, "expGained"), was = alive();
                act(u);
                if (alive() == 1 && was == 2) {
                    // The first kill: its experience goes to the attacker, its flag is set.
                    assertEquals(before + 20, Emulator.num(u, "expGained"));
                    // Picks whichever enemy is flagged dead, so the test works whichever enemy
                    // fell first.
                    Object dead = Emulator.get(monster(0), "dead") == Boolean.TRUE ? monster(0) : monster(1);
                    assertTrue(Emulator.flag(Emulator.num(dead, "defeatFlag")));
                }
            }
            settle();
        }
        assertEquals(0, alive());
        // Two kills of 20 each, then the victory script's 100 for each of the four.
        int now = 0;
        boolean levelled = false;
        for (int i = 0; i < units().length; i++) {
            now += Emulator.num(units()[i], "expGained");
            if (Emulator.num(units()[i], "level") > level[i]) {
                levelled = true;
                // Any hero that rose a level must also have a larger maximum health.
                assertTrue(Emulator.num(units()[i], "health") >> 16 > maxHp[i]);
            }
        }
        assertEquals(exp + 40 + 400, now);
        assertTrue(levelled);
        // The victory gives exactly one more potion and one more elixir.
        assertEquals(potions + 1, count(POTION));
        assertEquals(elixirs + 1, count(ELIXIR));
        assertTrue(Emulator.flag(F_WON));
    }

    @Test
    public void defeatLeadsBackToLoad() throws Exception {
        toBattle();
        Object[] party = units();
        // last ends as the hero in the largest column; the later comment calls it the one nearest
        // the enemies.
        int last = 0;
        for (int i = 0; i < party.length; i++) if (tileX(party[i]) > tileX(party[last])) last = i;
        // Damage equal to current health for three heroes and current health minus one for the
        // last, passed through the game's own applyDamage.
        for (int i = 0; i < party.length; i++) {
            // The game's own damage: three heroes fall, the one nearest the enemies keeps one hit point.
            invoke(party[i], "applyDamage", new Class<?>[] {int.class, int.class, boolean.class, boolean.class},
                    hp(party[i]) - (i == last ? 1 : 0), 100, true, false);
        }
        // Up to eight enemy phases, stopping once battleState reaches 0x2000, the state settle
        // also returns on.
        for (int round = 0; round < 8 && Emulator.num(B, "battleState") != 0x2000; round++) {
            endTurn();
        }
        assertEquals(0x2000, Emulator.num(B, "battleState"));
        // One FIRE leaves the battle after defeat; the game then returns to stage 1.
        Emulator.press(Emulator.FIRE);
        Emulator.waitForStage(1);
        // The loader ends on the save slots, with the load row chosen.
        Emulator.waitFor("the load screen", new Emulator.Check() { public boolean ok() throws Exception {
            // Passes once menuLevel is 1 and the first selected row is 1.
            return Emulator.num(B, "menuLevel") == 1 && ((byte[]) Emulator.get(B, "selectedRows"))[0] == 1; } });
    }

    @Test
    public void damageIsAttackMinusDefenceAndShown() throws Exception {
        restart();
        // Element 1 of the hero roster, the same hero the level-up test uses.
        Object hero = Emulator.element(Emulator.get("Hero", "unitRoster"), 1);
        Object bat = spawn(0);
        // Both shared values are saved here and restored in finally, even if an assertion fails.
        Random random = (Random) Emulator.get(B, "random");
        Object monsters = Emulator.get(B, "monsters");
        // Rolls that never succeed: no critical hits. Attacks from behind skip the hit rolls.
        Emulator.set(B, "random", new Random() { public int nextInt(int n) { return n - 1; } });
        // An empty monster array of the enemies' own class is installed while the hits below are
        // resolved.
        Emulator.set(B, "monsters", java.lang.reflect.Array.newInstance(bat.getClass(), 0));
        try {
            // attackDefense packs attack in its high 16 bits and defence in its low 16; the
            // expected damage is the hero's attack minus that defence, so attack 20 against
            // defence 5 takes 15.
            int attack = Emulator.num(hero, "attackDamage"), defence = Emulator.num(bat, "attackDefense") & 0xFFFF;
            // Hero and bat both get direction 4, the from-behind case that skips the hit rolls.
            invoke(hero, "setDirection", new Class<?>[] {byte.class}, (byte) 4);
            invoke(bat, "setFacing", new Class<?>[] {byte.class}, (byte) 4);
            int full = hp(bat);
            invoke(bat, "takeHeroAttack", new Class<?>[] {int.class}, 1);
            assertEquals(full - (attack - defence), hp(bat));
            assertEquals(attack - defence, Emulator.num(bat, "damageValue") & 1023);
            // An armour modifier (category 0, defensive, 10) takes 10 more off.
            Object armoured = spawn(0);
            Emulator.field(armoured.getClass(), "modifiers").set(armoured, new int[] {0x8000 | 10});
            invoke(armoured, "setFacing", new Class<?>[] {byte.class}, (byte) 4);
            invoke(armoured, "takeHeroAttack", new Class<?>[] {int.class}, 1);
            assertEquals(attack - defence - 10, Emulator.num(armoured, "damageValue") & 1023);
            // The other way: the enemy's attack value against the hero's armour, shown and taken.
            int heroHp = hp(hero), hit = (Emulator.num(bat, "attackDefense") >> 16) - Emulator.num(hero, "armor");
            invoke(hero, "resolveAttack", new Class<?>[] {bat.getClass()}, bat);
            assertEquals(hit, Emulator.num(hero, "pendingDamage") & 0x3FF);
            assertEquals(heroHp - hit, hp(hero));
        } finally {
            Emulator.set(B, "random", random);
            Emulator.set(B, "monsters", monsters);
            // effectPending is cleared so the hit just resolved leaves nothing queued for the next
            // test.
            Emulator.set("Hero", "effectPending", Boolean.FALSE);
        }
    }

    @Test
    public void enemyHitOnEnemyDealsTheDamageItShows() throws Exception {
        restart();
        Object bat = spawn(0), other = spawn(0);
        Random random = (Random) Emulator.get(B, "random");
        Object monsters = Emulator.get(B, "monsters");
        // A two-element array of the enemy class lets targetUnitIndex 1 point at the second enemy.
        Object both = java.lang.reflect.Array.newInstance(bat.getClass(), 2);
        java.lang.reflect.Array.set(both, 0, bat);
        java.lang.reflect.Array.set(both, 1, other);
        // Rolls that always succeed: a critical hit. The bat attacks the other enemy from behind.
        Emulator.set(B, "random", new Random() { public int nextInt(int n) { return 0; } });
        Emulator.set(B, "monsters", both);
        try {
            set(bat, "actionFlags", 8);
            set(bat, "critChance", 50);
            // Index 1 selects other in the installed monster array.
            Emulator.field(bat.getClass(), "targetUnitIndex").setInt(bat, 1);
            invoke(bat, "setFacing", new Class<?>[] {byte.class}, (byte) 4);
            invoke(other, "setFacing", new Class<?>[] {byte.class}, (byte) 4);
            int full = hp(other);
            // beginTurn carries out the bat's attack on its target.
            invoke(bat, "beginTurn", new Class<?>[0]);
            int shown = Emulator.num(other, "damageValue");
            // With every roll succeeding, bit 0x10000 of damageValue is set for the critical hit.
            assertTrue((shown & 0x10000) != 0);
            // The health lost equals the low ten bits of the shown value exactly.
            assertEquals(full - (shown & 1023), hp(other));
            assertEquals(Boolean.FALSE, Emulator.get(other, "dead"));
        } finally {
            Emulator.set(B, "random", random);
            Emulator.set(B, "monsters", monsters);
        }
    }

    @Test
    public void animationArrivesHalfATileAcrossAndFiveDown() throws Exception {
        restart();
        // A copy of animation sprite 0 placed at 0,0, then sent from 0,0 toward 8,80.
        Object sprite = invoke(Emulator.element(Emulator.get("Animation", "sprites"), 0), "spawnCopy", new Class<?>[] {int.class, int.class}, 0, 0);
        invoke(sprite, "setTarget", new Class<?>[] {int.class, int.class, int.class, int.class}, 0, 0, 8, 80);
        // Counts calls to step that return true, capped at 13.
        int steps = 0;
        // 10 steps of 8 px down; fewer than 15 calls, after which the JVM's reflection can't reach the suite's classes
        while (Boolean.TRUE.equals(invoke(sprite, "step", new Class<?>[0])) && steps < 13) steps++;
        // The sprite must end exactly on its target, 8 across and 80 down.
        assertEquals(8, Emulator.num(sprite, "posX"));
        assertEquals(80, Emulator.num(sprite, "posY"));
    }

    @Test
    public void statusIconLeavesTheClipForTheIconsAfterIt() throws Exception {
        restart();
        // Status type 5, whose spriteIndex is saved and put back in finally.
        Object type = Emulator.element(Emulator.get("Status", "types"), 5);
        Object sprite = Emulator.get(type, "spriteIndex");
        // A fresh 128 by 128 image's graphics starts with its clip covering the whole image.
        Graphics g = Image.createImage(128, 128).getGraphics();
        try {
            set(type, "spriteIndex", 1);
            // Drawn at x 110, near the image's right edge.
            invoke(type, "drawFrame", new Class<?>[] {Graphics.class, int.class, int.class}, g, 110, 2);
            // After drawing, the clip must again cover the full 128 by 128, so icons drawn after
            // this one are not cut off.
            assertEquals(128, g.getClipWidth());
            assertEquals(128, g.getClipHeight());
        } finally {
            Emulator.field(type.getClass(), "spriteIndex").set(type, sprite);
        }
    }

    @Test
    public void levelUpFollowsThresholdsAndRaisesStats() throws Exception {
        restart();
        Object hero = Emulator.element(Emulator.get("Hero", "unitRoster"), 1);
        assertEquals(1, Emulator.num(hero, "level"));
        // Curve of the data: a=10 (bits 17-23), c=40 (bits 8-16), b=1 (bits 0-7): 10 + 64 + 40 = 114.
        assertEquals(114, Emulator.num(hero, "nextThreshold"));
        // Maximum health and talent points before any experience, for the later comparisons.
        int maxHp = Emulator.num(hero, "health") >> 16, points = Emulator.num(hero, "unspentPoints");
        // 113 leaves the hero one point short of the threshold of 114.
        gainExp(hero, 113, false);
        assertEquals(1, Emulator.num(hero, "level"));
        // The single point that reaches 114 exactly raises the level.
        gainExp(hero, 1, false);
        assertEquals(2, Emulator.num(hero, "level"));
        // The normal gain adds exactly one talent point.
        assertEquals(points + 1, Emulator.num(hero, "unspentPoints"));
        assertEquals(Boolean.TRUE, Emulator.get(hero, "leveledUp"));
        // The next rank needs 10*2 + 64/2 + 40 more.
        assertEquals(114 + 20 + 32 + 40, Emulator.num(hero, "nextThreshold"));
        // Ranks given with the flag bank no talent points; the cap holds the rank; stats grow with it.
        Emulator.field(hero.getClass(), "levelCap").set(hero, Short.valueOf((short) 10));
        // 50000 with silent true is far beyond what the cap of 10 allows.
        gainExp(hero, 50000, true);
        assertEquals(10, Emulator.num(hero, "level"));
        assertEquals(points + 1, Emulator.num(hero, "unspentPoints"));
        // At the cap, experience stops one below the next threshold, so no further rank can be
        // reached.
        assertEquals(Emulator.num(hero, "nextThreshold") - 1, Emulator.num(hero, "expGained"));
        assertTrue(Emulator.num(hero, "health") >> 16 > maxHp);
    }

    @Test
    public void statusEffectAppliesAndExpires() throws Exception {
        restart();
        Object bat = spawn(0);
        Object type = Emulator.element(Emulator.get("Status", "types"), 5);
        String[] names = {"duration", "healthTick", "healthAmount", "attackPercent"};
        Object[] saved = new Object[names.length];
        // Saves the four status fields changed below, restored in finally.
        for (int i = 0; i < names.length; i++) saved[i] = Emulator.get(type, names[i]);
        try {
            // Two turns, 7 damage a turn, attack (mobility) at half.
            set(type, "duration", 2);
            set(type, "healthTick", 1);
            set(type, "healthAmount", 7);
            set(type, "attackPercent", 50);
            // The bat's attack before the status, for the final check that it returns.
            int attack = Emulator.num(bat, "attackDefense") >> 16;
            // addEntry returns a new status array for id 5, which is stored back on the bat before
            // stats are recalculated.
            Object buffs = Emulator.call("Status", "addEntry", new Class<?>[] {int.class, short[].class}, 5, Emulator.get(bat, "statuses"));
            Emulator.field(bat.getClass(), "statuses").set(bat, buffs);
            invoke(bat, "recalcStats", new Class<?>[0]);
            // The expression evaluates to (6 * 5) - 9 = 21.
            assertEquals(((12 * 50 / 100) * 5) - 9, Emulator.num(bat, "attackDefense") >> 16);
            int full = hp(bat);
            // Each end of turn takes healthAmount, so two turns give full - 7 and then full - 14.
            invoke(bat, "endTurn", new Class<?>[0]);
            assertEquals(full - 7, hp(bat));
            invoke(bat, "endTurn", new Class<?>[0]);
            assertEquals(full - 14, hp(bat));
            assertNotNull(Emulator.get(bat, "statuses"));
            // The third end of turn finds the duration spent: no damage, statuses becomes null and
            // attack is restored.
            invoke(bat, "endTurn", new Class<?>[0]);
            assertEquals(full - 14, hp(bat));
            assertNull(Emulator.get(bat, "statuses"));
            assertEquals(attack, Emulator.num(bat, "attackDefense") >> 16);
        } finally {
            // Restores every saved field, so later tests see the status type's own data.
            for (int i = 0; i < names.length; i++) Emulator.field(type.getClass(), names[i]).set(type, saved[i]);
        }
    }

    // ---------------------------------------------------------------- playing helpers

    /** The game's own pause, its defeat reset (reloads all data) and resume: back to stage 1. */
    static void restart() throws Exception {
        // Nothing to do when already on stage 1.
        if (Emulator.num(B, "currentStage") == 1) return;
        // The canvas is stopped and given 200 ms so its loop is idle before resetScene reloads
        // data.
        invoke(Emulator.canvas, "stop", new Class<?>[0]);
        Thread.sleep(200);
        Emulator.call(B, "resetScene", new Class<?>[] {boolean.class}, true);
        invoke(Emulator.canvas, "start", new Class<?>[0]);
        Emulator.waitForStage(1);
        Thread.sleep(1500);    // the loader still reads the save slots after the stage changes
    }

    /**
     * A fresh battle on bank 1: the autosave taken by the warp when there is one (the title's Load),
     * else a new game; then fire through the scripts until the party's first turn.
     */
    static void toBattle() throws Exception {
        restart();
        // With the resource, slot 2 is loaded; otherwise a new game is started.
        if (((Boolean) Emulator.call(B, "hasVdM2Resource", new Class<?>[0])).booleanValue()) {
            Emulator.call(B, "loadGame", new Class<?>[] {int.class}, 2);
        } else {
            Emulator.call(B, "startNewGame", new Class<?>[0]);
        }
        // Up to 200 polls of 100 ms; FIRE is pressed only on stage 4 while on bank 0 or while
        // renderFlags is nonzero, to move through scripts and messages.
        for (int i = 0; i < 200 && !(Emulator.num(B, "currentBank") == 1 && partyTurn()); i++) {
            if (Emulator.num(B, "currentStage") == 4 && (Emulator.num(B, "currentBank") == 0 || Emulator.num(B, "renderFlags") != 0)) {
                Emulator.press(Emulator.FIRE);
            }
            Thread.sleep(100);
        }
        assertTrue(partyTurn() && Emulator.num(B, "currentBank") == 1 && alive() == 2);
    }

    static boolean partyTurn() throws Exception {
        // Every condition must hold before keys are sent, or presses could land in a script, a
        // message or the paused screen.
        return Emulator.num(B, "currentStage") == 4 && Emulator.get(B, "playerTurn") == Boolean.TRUE
                && Emulator.num(B, "battleState") == 2 && Emulator.num(B, "renderFlags") == 0
                && Emulator.get(B, "activeScript") == null && Emulator.get(B, "paused") == Boolean.FALSE;
    }

    /** Fires through messages and waits out the enemy phase: back to the party's turn, or defeat. */
    static void settle() throws Exception {
        // Up to 400 passes; FIRE is pressed while renderFlags is nonzero, otherwise the loop
        // sleeps 100 ms.
        for (int i = 0; i < 400; i++) {
            if (Emulator.num(B, "battleState") == 0x2000 || partyTurn()) return;
            if (Emulator.num(B, "renderFlags") != 0) Emulator.press(Emulator.FIRE);
            else Thread.sleep(100);
        }
        throw new AssertionError("the battle did not settle");
    }

    /** Ends the party's turn: fire on a tile without a free hero, then End turn. */
    static void endTurn() throws Exception {
        // While activeHero is set and not highlighted, the cursor moves up twice, then right
        // twice, at most four taps.
        for (int i = 0; i < 4 && Emulator.get(B, "activeHero") != null && Emulator.get(Emulator.get(B, "activeHero"), "highlighted") == Boolean.FALSE; i++) {
            tap(i < 2 ? Emulator.UP : Emulator.RIGHT);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.RIGHT);
        // The RIGHT press must leave row 4 selected, the End turn row, before FIRE confirms it.
        assertEquals(4, ((byte[]) Emulator.get(B, "selectedRows"))[0]);
        Emulator.press(Emulator.FIRE);
        Thread.sleep(300);
        settle();
    }

    /** One hero's action: choose it, walk toward the nearest enemy, attack if one is next to it. */
    static void act(Object u) throws Exception {
        // Returns at once outside the party's turn or for a hero already highlighted.
        if (!partyTurn() || Emulator.get(u, "highlighted") == Boolean.TRUE) return;
        cursorTo(tileX(u), tileY(u));
        Emulator.press(Emulator.FIRE);
        // Continues only in state 0x40, where moveRange holds the hero's reachable tiles for
        // destination and next.
        if (Emulator.num(B, "battleState") != 0x40) return;
        int[] dest = destination(u);
        // At most 12 steps; next returns 0 when no route exists, which ends the walk.
        for (int step = 0; step < 12 && (tileX(u) != dest[0] || tileY(u) != dest[1]); step++) {
            int key = next(u, dest);
            if (key == 0) break;
            tap(key);
        }
        Emulator.press(Emulator.FIRE);
        // Only state 4 offers the menu used below; anything else ends the action.
        if (Emulator.num(B, "battleState") != 4) return;
        if (((byte[]) Emulator.get(B, "selectedRows"))[0] != 0) {
            Emulator.press(Emulator.UP);    // Attack, or Finish hero: never the chest here
        }
        Emulator.press(Emulator.FIRE);
        // State 8 takes one more FIRE to confirm.
        if (Emulator.num(B, "battleState") == 8) Emulator.press(Emulator.FIRE);
        Thread.sleep(300);
        settle();
    }

    /** The free tile of the hero's move range nearest to a living enemy. */
    static int[] destination(Object u) throws Exception {
        // moveRange is indexed from bx, by, the hero's previous tile minus its speed: prevX 80
        // with speed 3 gives bx = 5 - 3 = 2, so range[0] is column 2.
        boolean[][] range = (boolean[][]) Emulator.get(B, "moveRange");
        int speed = Emulator.num(u, "speed");
        int bx = (Emulator.num(u, "prevX") >> 4) - speed, by = (Emulator.num(u, "prevY") + 16 >> 4) - speed;
        int[] best = {tileX(u), tileY(u)};
        int bestDist = 1000;
        for (int x = 0; x < range.length; x++) {
            for (int y = 0; y < range[x].length; y++) {
                // Skips tiles outside the range and tiles held by another unit; the hero's own
                // tile stays a candidate.
                if (!range[x][y] || (occupied(bx + x, by + y) && (bx + x != tileX(u) || by + y != tileY(u)))) continue;
                for (int m = 0; m < 2; m++) {
                    if (Emulator.get(monster(m), "dead") == Boolean.TRUE) continue;
                    int d = Math.abs(tileX(monster(m)) - bx - x) + Math.abs(tileY(monster(m)) - by - y);
                    // Manhattan distance; d > 0 excludes the enemy's own tile, and the strict
                    // comparison keeps the first tile found on a tie.
                    if (d > 0 && d < bestDist) {
                        bestDist = d;
                        best = new int[] {bx + x, by + y};
                    }
                }
            }
        }
        return best;
    }

    /** The first step of a shortest walk to dest inside the move range (breadth first). */
    static int next(Object u, int[] dest) throws Exception {
        boolean[][] range = (boolean[][]) Emulator.get(B, "moveRange");
        int speed = Emulator.num(u, "speed");
        int bx = (Emulator.num(u, "prevX") >> 4) - speed, by = (Emulator.num(u, "prevY") + 16 >> 4) - speed;
        int w = range.length, h = range[0].length;
        int[] from = new int[w * h];
        java.util.Arrays.fill(from, -1);
        int[] queue = new int[w * h];
        // The search starts at the goal, so from[c] names the next cell toward the goal; cells are
        // coded x * h + y, so with h 7, x 2, y 3 is 17.
        int head = 0, tail = 0, goal = (dest[0] - bx) * h + dest[1] - by;
        queue[tail++] = goal;
        from[goal] = goal;
        int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        while (head < tail) {
            int c = queue[head++];
            for (int[] d : dirs) {
                int x = c / h + d[0], y = c % h + d[1];
                if (x < 0 || y < 0 || x >= w || y >= h || !range[x][y] || from[x * h + y] >= 0) continue;
                if (occupied(bx + x, by + y) && (bx + x != tileX(u) || by + y != tileY(u))) continue;
                from[x * h + y] = c;
                queue[tail++] = x * h + y;
            }
        }
        int here = (tileX(u) - bx) * h + tileY(u) - by;
        // A start outside the grid or unreached by the search returns 0, the no-route value act
        // checks.
        if (here < 0 || here >= from.length || from[here] < 0) return 0;
        int step = from[here];
        // The difference between the next cell and the current one gives a single unit step,
        // mapped to a direction key.
        int dx = step / h - here / h, dy = step % h - here % h;
        return dx > 0 ? Emulator.RIGHT : dx < 0 ? Emulator.LEFT : dy > 0 ? Emulator.DOWN : Emulator.UP;
    }

    static boolean occupied(int x, int y) throws Exception {
        // Heroes block whatever their state; enemies block only while not dead.
        for (Object o : units()) if (tileX(o) == x && tileY(o) == y) return true;
        for (int m = 0; m < 2; m++) {
            if (Emulator.get(monster(m), "dead") == Boolean.FALSE && tileX(monster(m)) == x && tileY(monster(m)) == y) return true;
        }
        return false;
    }

    static void cursorTo(int x, int y) throws Exception {
        // At most 40 taps, closing the column first and then the row.
        for (int i = 0; i < 40 && (Emulator.num(B, "playerX") >> 4 != x || Emulator.num(B, "playerY") >> 4 != y); i++) {
            int cx = Emulator.num(B, "playerX") >> 4, cy = Emulator.num(B, "playerY") >> 4;
            tap(cx < x ? Emulator.RIGHT : cx > x ? Emulator.LEFT : cy < y ? Emulator.DOWN : Emulator.UP);
        }
    }

    /** A short press: the held-key readers see it once, so the cursor or hero moves one tile. */
    static void tap(int action) throws Exception {
        // The game action is mapped to this canvas's key code; the 40 ms hold and 250 ms pause
        // follow the helper's comment.
        int code = Emulator.canvas.getKeyCode(action);
        Emulator.display().keyPressed(code);
        Thread.sleep(40);
        Emulator.display().keyReleased(code);
        Thread.sleep(250);
    }

    // ---------------------------------------------------------------- state helpers

    static Object[] units() throws Exception {
        // Copies the array into Object[] one element at a time, since its component type is a game
        // class.
        Object a = Emulator.get("Hero", "activeUnits");
        Object[] r = new Object[java.lang.reflect.Array.getLength(a)];
        for (int i = 0; i < r.length; i++) r[i] = Emulator.element(a, i);
        return r;
    }

    static Object monster(int i) throws Exception {
        return Emulator.element(Emulator.get(B, "monsters"), i);
    }

    static int alive() throws Exception {
        int n = 0;
        for (int m = 0; m < 2; m++) if (Emulator.get(monster(m), "dead") == Boolean.FALSE) n++;
        return n;
    }

    /** Tile of a hero's feet (posY + 16) or of an enemy (posY is its feet). */
    static int tileX(Object o) throws Exception {
        return Emulator.num(o, "posX") >> 4;
    }

    static int tileY(Object o) throws Exception {
        // Only the Hero class adds 16 to posY; any other object's posY is used as it is.
        return (Emulator.num(o, "posY") + (o.getClass().getName().equals("Hero") ? 16 : 0)) >> 4;
    }

    static int hp(Object o) throws Exception {
        // The low 16 bits hold current health, for heroes in health and for enemies in hpPacked.
        return Emulator.num(o, o.getClass().getName().equals("Hero") ? "health" : "hpPacked") & 0xFFFF;
    }

    static int count(int item) throws Exception {
        return Emulator.num(Emulator.element(Emulator.get("Item", "items"), item), "quantity");
    }

    /** A battle copy of enemy template k, as the level loader spawns it. */
    static Object spawn(int k) throws Exception {
        // Copies pool template k, recalculates its stats and sizes its slots by the number of
        // active heroes.
        Object m = invoke(Emulator.element(Emulator.get("Monster", "pool"), k), "copy", new Class<?>[0]);
        invoke(m, "recalcStats", new Class<?>[0]);
        invoke(m, "initSlots", new Class<?>[] {int.class}, java.lang.reflect.Array.getLength(Emulator.get("Hero", "activeUnits")));
        return m;
    }

    static void gainExp(Object hero, int n, boolean silent) throws Exception {
        invoke(hero, "gainExp", new Class<?>[] {int.class, boolean.class}, n, silent);
    }

    static void set(Object o, String name, int v) throws Exception {
        // Fields are written as Byte, so v is cut to a byte: 200 would become -56.
        Emulator.field(o.getClass(), name).set(o, Byte.valueOf((byte) v));
    }

    /**
     * Walks up the superclass chain because getDeclaredMethod sees only methods declared on that
     * exact class; setAccessible allows private ones, and the last NoSuchMethodException is
     * rethrown once no superclass is left.
     */
    static Object invoke(Object o, String name, Class<?>[] types, Object... args) throws Exception {
        Class<?> c = o.getClass();
        while (true) {
            try {
                Method m = c.getDeclaredMethod(name, types);
                m.setAccessible(true);
                return m.invoke(o, args);
            } catch (NoSuchMethodException e) {
                if ((c = c.getSuperclass()) == null) throw e;
            }
        }
    }
}
