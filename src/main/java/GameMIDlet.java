import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {

   public static GameMIDlet instance;
   public GameCanvas gameManager;
   public static Display display;
   public boolean paused;
   public boolean needsStart;
   
   public GameMIDlet() {
      instance = this;
      paused = false;
      needsStart = true;
      display = Display.getDisplay(this);
      gameManager = new GameCanvas();
   }

   /**
    * Runs on first launch and on every resume, so needsStart makes start run only once and paused
    * picks out a resume.
    */
   public void startApp() {
      if (needsStart) {
         gameManager.start();
         needsStart = false;
      }
      if (paused) {
         gameManager.restoreScreen();
         paused = false;
      }
   }

   /**
    * Flags the pause so that the next startApp call runs restoreScreen.
    */
   public void pauseApp() {
      paused = true;
      gameManager.pushScreen();
   }

   public void destroyApp(boolean unconditional) {
   }

   public static void setDisplayable(Displayable displayable) {
      display.setCurrent(displayable);
   }

   public static GameMIDlet getInstance() {
      return instance;
   }
}
