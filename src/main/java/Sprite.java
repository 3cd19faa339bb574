import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// An image cut into cols x rows equal frames, numbered row by row.
final class Sprite {
   private Image image;
   int imageWidth;
   int imageHeight;
   int frameWidth;
   int frameHeight;
   int frameCount;
   private int cols;

   Sprite(String path, int cols, int rows, boolean unused) {
      try {
         this.image = Image.createImage(path);
      } catch (IOException e) {
         System.out.println("Sprite: File not found ".concat(path));
         return;
      }
      this.cols = cols;
      this.imageWidth = this.image.getWidth();
      this.imageHeight = this.image.getHeight();
      this.frameWidth = this.imageWidth / cols;
      this.frameHeight = this.imageHeight / rows;
      this.frameCount = cols * rows;
   }

   final void draw(Graphics g, int x, int y) {
      g.drawImage(this.image, x, y, 0);
   }

   final void drawFrame(Graphics g, int x, int y, int frame) {
      int cx = g.getClipX();
      int cy = g.getClipY();
      int cw = g.getClipWidth();
      int ch = g.getClipHeight();
      g.clipRect(x, y, this.frameWidth, this.frameHeight);
      g.drawImage(this.image, x - frame % this.cols * this.frameWidth, y - frame / this.cols * this.frameHeight, 0);
      g.setClip(cx, cy, cw, ch);
   }

   // x is the frame's centre, y its bottom
   final void drawLayer(Graphics g, int x, int y, int frame) {
      this.drawFrame(g, x - (this.frameWidth >> 1), y - this.frameHeight, frame);
   }

   // a negative x or y counts back from the screen's right or bottom edge
   final void drawAnchored(Graphics g, int x, int y, int anchor) {
      if (x < 0) {
         x += 240;
      }
      if (y < 0) {
         y += 320;
      }
      g.drawImage(this.image, x, y, anchor);
   }
}
