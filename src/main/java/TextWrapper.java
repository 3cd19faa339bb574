import java.util.Vector;

import javax.microedition.lcdui.Font;

final class TextWrapper {
   // Splits at separator, then breaks each part into lines no wider than width. Chinese has no
   // spaces, so a line may break between any two characters.
   static String[] wrap(String text, int width, Font font, char separator) {
      Vector lines = new Vector();
      int start = 0;
      int lineWidth = 0;
      for (int i = 0; i < text.length(); ++i) {
         char c = text.charAt(i);
         if (c == separator) {
            lines.addElement(text.substring(start, i));
            start = i + 1;
            lineWidth = 0;
            continue;
         }
         int w = font.charWidth(c);
         if (lineWidth + w > width && i > start) {
            lines.addElement(text.substring(start, i));
            start = i;
            lineWidth = 0;
         }
         lineWidth += w;
      }
      lines.addElement(text.substring(start));
      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }
}
