/*
 * The constructor stores the MIDlet in midlet. startApp builds the canvas only on the first start,
 * so a resume shows the same canvas, and quit ends the application.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Game extends MIDlet {
   static Game midlet;
   private GameCanvas canvas;

   public Game() {
      midlet = this;
   }

   protected final void startApp() {
      if (this.canvas == null) {
         this.canvas = new GameCanvas(this);
      }
      Display.getDisplay(this).setCurrent(this.canvas);
   }

   protected final void pauseApp() {
   }

   protected final void destroyApp(boolean unconditional) {
   }

   final void quit() {
      this.destroyApp(true);
      this.notifyDestroyed();
   }
}
