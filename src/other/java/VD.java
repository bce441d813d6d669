/*
 * Hosts GameCanvas as a MIDlet: startApp builds, initializes and displays the canvas only on first
 * call, then resumes it every time, and pauseApp pauses it. destroyApp stops, pauses and releases
 * the canvas, then drops it. quitApp destroys conditionally, notifies the platform and clears
 * instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class VD extends MIDlet {
/**
 * reference to the MIDP game canvas
 */
 protected static GameCanvas canvas;
 static VD instance;
 /**
  * exit flag, raised and lowered again on unconditional destroy
  */
 protected static boolean exiting=false;
 public VD(){
  instance=this;}
 public void startApp() {
  if(canvas==null){
   System.gc();
   canvas=new GameCanvas();
   canvas.init();
   Display.getDisplay(instance).setCurrent(canvas);
  }
  // This runs on every call, so it also restarts the game after pauseApp.
  canvas.resumeGame();
 }
 public void pauseApp() {
  if(canvas!=null)canvas.pauseGame();
 }
 public void destroyApp(boolean unconditional) {
  if(unconditional){exiting=true;exiting=false;}
  if(canvas!=null){
   GameCanvas.stopGame();
   canvas.pauseGame();
   GameCanvas.releaseResources();
   canvas=null;
  }
  System.gc();
 }
 public static void quitApp() {
  instance.destroyApp(false);
  instance.notifyDestroyed();
  instance=null;
  System.gc();
 }
}
