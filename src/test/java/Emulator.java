import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the built suite in MicroEmulator as the README's start command does (the emulator's own MIDlet class
 * loader, no window) and plays it through the real canvas: key presses, and the state the game keeps.
 */
final class Emulator {

    static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, FIRE = Canvas.FIRE;
    static final int BACK = Canvas.KEY_NUM7;

    static MIDlet midlet;
    static Canvas canvas;

    /** Starts the suite once per test JVM (each test class runs in its own JVM) with record stores in memory. */
    static void start() throws Exception {
        Headless.main(new String[] {"--rms", "memory", System.getProperty("suite.jar", "target/vd.jar")});
        midlet = MIDletBridge.getCurrentMIDlet();
        waitFor("the canvas", new Check() { public boolean ok() {
            return display().getCurrent() instanceof Canvas; } });
        canvas = (Canvas) display().getCurrent();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** One press and release of a game action (Canvas.UP ...) or a key code (Canvas.KEY_NUM7 ...). */
    static void press(int key) throws Exception {
        int code = key >= Canvas.KEY_NUM0 ? key : canvas.getKeyCode(key);
        display().keyPressed(code);
        Thread.sleep(120);
        display().keyReleased(code);
        Thread.sleep(150);
    }

    static void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) press(key);
    }

    static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A static field of one of the game's classes. */
    static Object get(String className, String name) throws Exception {
        return field(type(className), name).get(null);
    }

    /** A field of one of the game's objects. */
    static Object get(Object o, String name) throws Exception {
        return field(o.getClass(), name).get(o);
    }

    static int num(String className, String name) throws Exception {
        return ((Number) get(className, name)).intValue();
    }

    static int num(Object o, String name) throws Exception {
        return ((Number) get(o, name)).intValue();
    }

    static void set(String className, String name, Object value) throws Exception {
        field(type(className), name).set(null, value);
    }

    static Object element(Object array, int i) {
        return Array.get(array, i);
    }

    static Object call(String className, String name, Class<?>[] types, Object... args) throws Exception {
        Method m = type(className).getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    interface Check { boolean ok() throws Exception; }

    static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    /** Whether the game flag is set (Battlefield.isFlagSet). */
    static boolean flag(int i) throws Exception {
        return ((Boolean) call("Battlefield", "isFlagSet", new Class<?>[] {int.class, boolean.class}, i, true)).booleanValue();
    }

    /** Waits until the canvas is in the given stage (Battlefield.currentStage). */
    static void waitForStage(final int stage) throws Exception {
        waitFor("stage " + stage, new Check() { public boolean ok() throws Exception {
            return num("Battlefield", "currentStage") == stage; } });
    }

    /** From the sound prompt through the title menu's New game until the first map is shown (stage 4). */
    static void newGame() throws Exception {
        waitForStage(0x40);
        press(FIRE);
        waitForStage(1);
        press(FIRE);
        waitForStage(4);
    }

    /** New game, then the start script's dialog (two pages) is read to its end: the map cursor is free. */
    static void newGameAfterIntro() throws Exception {
        newGame();
        for (int page = 0; page < 2; page++) {
            waitFor("an intro page", new Check() { public boolean ok() throws Exception {
                return (num("Battlefield", "renderFlags") & 0x80) != 0; } });
            waitForText();
            press(FIRE);
        }
        waitFor("the end of the start script", new Check() { public boolean ok() throws Exception {
            return get("Battlefield", "activeScript") == null; } });
    }

    /**
     * Moves the map cursor or the chosen unit one tile: the direction is held until the move has started (off the
     * 16-px grid; at most 150 ms, for a blocked move) and the move then ends by itself.
     */
    static void step(int action, int times) throws Exception {
        int code = canvas.getKeyCode(action);
        final Check offGrid = new Check() { public boolean ok() throws Exception {
            Object unit = get("Battlefield", "player");
            return ((num("Battlefield", "playerX") | num("Battlefield", "playerY") | num(unit, "posX") | num(unit, "posY")) & 15) != 0; } };
        for (int i = 0; i < times; i++) {
            display().keyPressed(code);
            for (long end = System.currentTimeMillis() + 150; !offGrid.ok() && System.currentTimeMillis() < end; ) Thread.sleep(2);
            display().keyReleased(code);
            waitFor("the end of the move", new Check() { public boolean ok() throws Exception { return !offGrid.ok(); } });
            Thread.sleep(100);
        }
    }

    /** Waits until the dialog page on show is written out in full. */
    static void waitForText() throws Exception {
        waitFor("the dialog text", new Check() { public boolean ok() throws Exception {
            return !((Boolean) get("Battlefield", "dialogActive")).booleanValue(); } });
    }
}
