/*
 * Runs the MIDlet lifecycle around one GameScreen. The constructor keeps the instance in app.
 * startApp creates and loads the game only on first start, then shows and resumes it every time.
 * pauseApp pauses it, and destroyApp releases static data and drops it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** Main application midlet */
public class VD extends MIDlet {
  static VD app;
  private static GameScreen game;
  protected static boolean destroying = false;

  /** Constructor */
  public VD() {
    app = this;
  }

  /** Application started */
  public void startApp() {
    if (game == null) {
      System.gc();

      //Create and load game engine
      game = new GameScreen();
      game.load();
    }
    Display.getDisplay(app).setCurrent(game);
    game.resume();
  }

  /** Application paused */
  public void pauseApp() {
    if (game != null) {
      game.pause();
    }
  }

  /** Application destroyed */
  public void destroyApp(final boolean unconditional) {
    destroying = true;
    destroying = false;

    //Destroy game
    if (game != null) {
      GameScreen.release();
      game.pause();
      game = null;
    }
    System.gc();
  }

  /** Quit application */
  public static void quitApp() {
    // notifyDestroyed does not itself call destroyApp, so cleanup runs first.
    app.destroyApp(false);
    app.notifyDestroyed();
    app = null;
  }
}
