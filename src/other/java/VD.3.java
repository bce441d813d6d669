import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Application entry point. Owns the singleton screen lifecycle and exposes
 * launch/shutdown controls (launch, destroy, and exit).
 */
public class VD extends MIDlet {

	/** Singleton instance of the running midlet. */
	public static VD instance;

	/** The active game screen (lazily created on first show). */
	public static GameWorld screen;

	/** Briefly raised during an unconditional teardown. */
	public static boolean destroying = false;

	/** Number of times the midlet has been launched (first launch spawns the main loop). */
	public static int launchCount = 0;

	/**
	 * On the first launch, spawns the game's main loop; on later launches,
	 * just brings the existing screen to the foreground.
	 */
	@Override
	public void startApp() {
		// Only the first launch builds the game loop; launchCount is raised nowhere else, so it
		// stays at 1 and later calls only reshow the screen.
		if (launchCount == 0) {
			new GameWorld(this).start();
			++launchCount;
		} else {
			showScreen();
		}
	}

	/** Pauses the screen when the midlet loses focus. */
	@Override
	public void pauseApp() {
		if (screen != null) {
			screen.pause();
		}
	}

	/**
	 * Tears the midlet down.
	 *
	 * @param unconditional if {@code true}, the {@link #destroying} flag is
	 *                      raised and cleared again before the screen teardown
	 */
	@Override
	public void destroyApp(boolean unconditional) {
		if (unconditional) {
			destroying = true;
			destroying = false;
		}

		if (screen != null) {
			// Flushes before pausing and closing; clearing screen last makes the next showScreen
			// build a fresh one.
			GameWorld.flush();
			screen.pause();
			GameWorld.close();
			screen = null;
		}
		System.gc();
	}

	/** Requests a clean shutdown of the midlet. */
	public static void exit() {
		// Requires register() to have run; instance is null afterwards.
		instance.destroyApp(false);
		instance.notifyDestroyed();
		instance = null;
		System.gc();
	}

	/** Registers this instance as the singleton, allowing static facades to reach it. */
	public void register() {
		instance = this;
	}

	/** Lazily constructs the game screen, then activates it on the device display. */
	public void showScreen() {
		if (screen == null) {
			System.gc();
			screen = new GameWorld();
			screen.init();
			// The display is set only when the screen is created, while enter() runs on every
			// call.
			Display.getDisplay(instance).setCurrent(screen);
		}
		screen.enter();
	}

	/** Convenience wrapper for {@link #register()}. */
	public void setup() {
		register();
	}

	/** Reshows the game screen; same as {@link #showScreen()}. */
	public void resume() {
		showScreen();
	}
}
