/*
 * Starts the game on the first startApp by keeping the MIDlet and its Display in statics and
 * building the GameCanvas. Later startApp calls only put that same canvas back on screen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the game: it creates the one GameCanvas, which shows itself and runs its own
 * frame loop, and ends when the game asks it to.
 */
public final class GloftACRE extends MIDlet {

   static GloftACRE instance;

   static Display display;

   protected void startApp() {
      if (instance == null) {
         instance = this;
         display = Display.getDisplay(this);
         new GameCanvas(this, display);
      } else {
         display.setCurrent(GameCanvas.instance);
      }
   }

   protected void pauseApp() {
   }

   public void destroyApp(boolean unconditional) {
      notifyDestroyed();
   }
}
