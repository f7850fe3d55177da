import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text with one font in the current colour of the Graphics.
 */
public class TextRenderer {
   private final Font font;

   public TextRenderer(Font font) {
      this.font = font;
   }

   public int getHeight() {
      return this.font.getHeight();
   }

   public int stringWidth(String text) {
      // A null text measures 0 wide, which matches drawString: it draws nothing for null and
      // leaves the Graphics font unchanged.
      return text == null ? 0 : this.font.stringWidth(text);
   }

   // anchor is a Graphics anchor, e.g. 17 = TOP|HCENTER, 20 = TOP|LEFT
   public void drawString(Graphics g, String text, int x, int y, int anchor) {
      if (text != null) {
         g.setFont(this.font);
         g.drawString(text, x, y, anchor);
      }
   }
}
