/*
 * Runs the game as a MIDlet: startApp creates and initializes one Battlefield on first call, shows
 * it and starts it, and pauseApp stops it. destroyApp releases the game and drops it. quitApp
 * calls destroyApp(false) and then notifyDestroyed, so the busy wait happens only when the
 * platform destroys unconditionally.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class VD extends MIDlet {

   public static VD instance;
   public static Battlefield game;
   public static boolean destroying = false;
   
   public VD() {
      instance = this;
   }
   
    public void startApp() {
      // The game is kept across pause and resume, so init runs only once.
      if(game == null) {
         System.gc();
         game = new Battlefield();
         game.init();
      }
      Display.getDisplay(instance).setCurrent(game);
      game.start();
    }
    
    public void pauseApp() {
      if(game != null) {
         game.stop();
      }
    }
    
    public void destroyApp(boolean unconditional) {
      if(unconditional) {
         destroying = true; //wait until the game is no longer busy
         while(Battlefield.isBusy()) {}
         destroying = false;
      }
      if(game != null) {
         // MapObject are released before the game is stopped and the reference is dropped.
         Battlefield.releaseAll();
         game.stop();
         game = null;
      }
      System.gc();
    }
    
    public static void quitApp() {
      instance.destroyApp(false);
      instance.notifyDestroyed();
      instance = null;
    }
 
}
