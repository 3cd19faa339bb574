/*
 * Holds the shared system font and a single-screen view over the canvas. update leaves the view
 * once either key flag is set: it clears both flags and the canvas's inSubScreen, then repaints
 * and sleeps 50 ms for each frame. paint uses the size given to setSize.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The game's font, and the sub-screen that GameCanvas shows while inSubScreen is set.
final class Fonts {
   static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
   static GameCanvas canvas;
   static boolean backPressed;
   static boolean advancePressed;
   private static int width;
   private static int height;

   /**
    * paint clips and fills with these values, so this must be called before drawing; while they
    * are zero, the clip is empty.
    */
   static void setSize(int w, int h) {
      width = w;
      height = h;
   }

   static void clearInput() {
      backPressed = false;
      advancePressed = false;
   }

   final void update() {
      // The flags are cleared before the canvas leaves the view, so the press does not carry over
      // to the next screen.
      if (backPressed || advancePressed) {
         clearInput();
         canvas.inSubScreen = false;
      }
      GameCanvas.repaintCanvas();
      GameCanvas.sleepFrame(50);
   }

   final void paint(Graphics g, Image image) {
      g.setClip(0, 0, width, height);
      g.setColor(0);
      g.fillRect(0, 0, width, height);
      if (image != null) {
         g.drawImage(image, 0, 0, 0);
      }
   }
}
