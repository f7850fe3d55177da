/*
 * Holds the rows of one screen, places them in `layout` and paints them in `draw`. Keys, soft keys
 * and pointer taps move the highlight or store a pending command, which `update` hands back once.
 * Callers use `setup` and then the `set*` methods, then `layout` with the available width and
 * height before the first `draw`. `open` registers the soft keys, and `openMenu` remembers the
 * menu that `releaseKeys` clears. Choice values and `relayout` tie row text to the layout.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every screen outside the ride. Kind 0 is a list of entries, 1 a text page and 2 a message box.
 * Row types: 0 entry, 1 text (or a centred image when it has no text), 6 spacer. A row never set,
 * or set with neither text nor images, takes no space.
 */
public class Menu {
   static final TextRenderer TEXT = new TextRenderer(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
   static final TextRenderer BOLD = new TextRenderer(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
   /**
    * Margin in pixels around the title, the cell text and the content's bottom edge.
    */
   private static final int PAD = 3;
   private static final int WHITE = 0xFFFFFF;
   private static final int DIMMED = 0x8C8C8C;
   private static final int HIGHLIGHT = 0xD87000;
   // the last opened menu, for releaseKeys
   private static Menu openMenu;

   /**
    * When set, a white border is drawn around the visible area.
    */
   public boolean framed = true;
   /**
    * Lets an overlong title scroll as a ticker; see `tickerPeriod`.
    */
   public boolean scrolling;
   public boolean gridLayout;
   public boolean wrapAround;
   /**
    * -1 means no background fill.
    */
   public int backgroundColor = -1;
   /**
    * Mapped action of the key held down, or 0 when none is held; key repeats (type 2) act only
    * while it is non-zero.
    */
   public int heldKey;
   public int selectedIndex;

   private int kind;
   /**
    * Bit 0 centres each wrapped line in its cell.
    */
   private int style;
   // null for a row never set
   private Row[] rows;
   private String title;
   private int titleStyle;
   private int titleHeight;
   /**
    * Command per side, -1 for none.
    */
   private int[] softKeys = new int[2];
   /**
    * Pending {1, command} from a chosen entry or {0, command} from a soft key, until `update`
    * takes it.
    */
   private int[] result;
   /**
    * Milliseconds of ticker time; the title shifts one pixel per 25 ms.
    */
   private int ticker;
   private int width;
   private int cellWidth;
   private int maxHeight;
   /**
    * Visible height, the content height capped at `maxHeight`.
    */
   private int height;
   private int contentHeight;
   private int scrollY;
   /**
    * Where the menu was last drawn, so `pointer` can turn screen points into menu coordinates.
    */
   private int lastX;
   private int lastY;

   private static final class Row {
      int type;
      String text;
      // {normal, selected, locked}
      Image[] images;
      int command;
      boolean locked;
      String[] choices;
      int value;
      // from layout: wrapped lines and the cell, y relative to the menu's top
      Vector lines;
      int x;
      int y;
      int height;
   }

   public Menu() {
      this.setup(1, 0, 0);
   }

   /**
    * Drops every row, so all items must be set again before the next `layout`; `width` is kept, so
    * `relayout` still works.
    */
   public void setup(int kind, int rows, int style) {
      this.kind = kind;
      this.style = style;
      this.rows = new Row[rows];
      this.title = null;
      this.softKeys[0] = -1;
      this.softKeys[1] = -1;
      this.selectedIndex = 0;
      this.scrollY = 0;
      this.result = null;
   }

   // the image is not drawn
   public void setTitle(String text, Image image, int style) {
      this.title = text;
      this.titleStyle = style;
      this.ticker = 0;
   }

   public void setItem(int row, int type, String text, Image[] images, int command) {
      if (row >= 0 && row < this.rows.length) {
         // A new `Row` replaces the old one, so its value, lock and choices start fresh.
         Row item = this.rows[row] = new Row();
         item.type = type;
         item.text = text;
         item.images = images;
         item.command = command;
         this.fixSelection();
      }
   }

   // an entry showing "text: values[value]"; choosing it steps the value
   public void setChoiceItem(int row, String text, Image[] images, String[] values, Image[] valueImages, int command) {
      this.setItem(row, 0, text, images, command);
      // The value starts at 0, so the text shows the first choice until `setOptionValue` or
      // `choose` changes it.
      this.rows[row].choices = values;
   }

   public int getOptionValue(int row) {
      return this.rows[row].value;
   }

   /**
    * The value must index `choices`; the text changes width, so the rows are laid out again.
    */
   public void setOptionValue(int row, int value) {
      this.rows[row].value = value;
      this.relayout();
   }

   // side 0 left, 1 right
   public void setSoftKey(int command, int side) {
      this.softKeys[side] = command;
   }

   /**
    * A non-entry index leaves the highlight where it is, but the list still scrolls to show it.
    */
   public void select(int row) {
      if (this.isEntry(row)) {
         this.selectedIndex = row;
      }

      this.fixSelection();
      this.showSelection();
   }

   // state 1 locks the row, 0 unlocks it
   public void setItemState(int row, int state) {
      if (this.rows[row] != null) {
         // A locked row is drawn dimmed with its third image and cannot be chosen, though it can
         // still be highlighted.
         this.rows[row].locked = state == 1;
      }
   }

   public void layout(int width, int height) {
      this.width = width;
      this.maxHeight = height;
      // The title band is one bold line plus `PAD` above and below.
      this.titleHeight = this.title != null ? BOLD.getHeight() + 2 * PAD : 0;
      this.cellWidth = this.gridLayout ? width >> 1 : width;
      int lineHeight = TEXT.getHeight();
      int top = this.titleHeight + PAD;
      int y = top;
      int pairY = y;
      int shown = 0;
      for (int i = 0; i < this.rows.length; ++i) {
         Row row = this.rows[i];
         if (!this.isShown(i)) {
            // a skipped row would start here
            this.rows[i] = row = row != null ? row : new Row();
            row.y = y;
            row.height = 0;
            continue;
         }

         int iconWidth = row.type == 0 ? iconSize(row, true) : 0;
         // Spacers take half a line.
         int h = lineHeight >> 1;
         row.lines = null;
         if (row.type != 6 && row.text == null) {
            // An image-only row is as tall as its tallest image plus `PAD`.
            h = iconSize(row, false) + PAD;
         } else if (row.type != 6) {
            String text = row.choices != null ? new StringBuffer(row.text).append(": ").append(row.choices[row.value]).toString() : row.text;
            // Entry text wraps beside its icon, so the icon's width plus `PAD` comes off the cell
            // width.
            row.lines = wrap(text, this.cellWidth - 2 * PAD - (iconWidth > 0 ? iconWidth + PAD : 0));
            h = row.lines.size() * lineHeight;
         }

         if (row.type == 0) {
            // For example, two 12-pixel lines next to a 16-pixel icon give max(24, 16) + 4 = 28.
            h = Math.max(h, iconSize(row, false)) + 4;
         }

         // the grid puts shown rows in pairs side by side
         if (this.gridLayout && (shown & 1) == 1) {
            // The second of a pair sits at its partner's y, and the next pair starts below the
            // taller one: a left row 20 high at y 10 and a right row 28 high give y = 38.
            row.x = this.cellWidth;
            row.y = pairY;
            y = Math.max(y, pairY + h);
         } else {
            row.x = 0;
            row.y = pairY = y;
            y += h;
         }

         row.height = h;
         ++shown;
      }

      // With no shown rows the menu is just the title band.
      this.contentHeight = y > top ? y + PAD : this.titleHeight;
      this.height = Math.min(this.contentHeight, height);
      // The content may have shrunk, so `scrollY` is clamped again before the highlight is
      // checked.
      this.scrollBy(0);
      this.fixSelection();
      this.showSelection();
   }

   public int getHeight() {
      return this.height;
   }

   public int getItemY(int row) {
      // Relative to the menu's top and scroll; a row not yet laid out reports the content's
      // bottom.
      return (this.rows[row] != null ? this.rows[row].y : this.contentHeight) - this.scrollY;
   }

   public void open() {
      GameView.clearCommands();
      for (int side = 0; side < 2; ++side) {
         if (this.softKeys[side] != -1) {
            // Side 0 goes to `GameView` slot 1 and side 1 to slot 2.
            GameView.addCommand(this.softKeys[side], side == 0 ? 1 : 2);
         }
      }

      this.result = null;
      this.heldKey = 0;
      openMenu = this;
   }

   public void draw(Graphics g, int x, int y) {
      this.lastX = x;
      this.lastY = y;
      // The caller's clip is saved, since the title and rows narrow it, and it is restored at the
      // end.
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipW = g.getClipWidth();
      int clipH = g.getClipHeight();
      int w = this.width;
      int h = this.height;
      if (this.backgroundColor != -1) {
         g.setColor(this.backgroundColor);
         g.fillRect(x, y, w, h);
      }

      if (this.title != null) {
         g.clipRect(x, y, w, this.titleHeight);
         if (this.titleStyle == 1) {
            drawGradient(g, x, y, w, this.titleHeight, 0x2A3C78, 0x0C1430, 4);
         }

         int textY = y + PAD;
         int period = this.tickerPeriod();
         if (period > 0) {
            // Two copies `period` pixels apart, so the second copy moves into view as the first
            // leaves.
            int left = x + PAD - this.ticker / 25;
            drawText(g, BOLD, this.title, left, textY, 20, WHITE);
            drawText(g, BOLD, this.title, left + period, textY, 20, WHITE);
         } else {
            // Centred as (w - title width) / 2, but never closer than `PAD` to the left edge.
            drawText(g, BOLD, this.title, x + Math.max(PAD, w - BOLD.stringWidth(this.title) >> 1), textY, 20, WHITE);
         }

         g.setClip(clipX, clipY, clipW, clipH);
      }

      g.clipRect(x, y + this.titleHeight, w, h - this.titleHeight);
      int lineHeight = TEXT.getHeight();
      for (int i = 0; i < this.rows.length; ++i) {
         Row row = this.rows[i];
         // A null row gets a top below the bottom, so the skip test below stops before reading its
         // fields.
         int top = row == null ? y + h : y + row.y - this.scrollY;
         if (top >= y + h || row.height == 0 || row.type == 6 || top + row.height <= y + this.titleHeight) {
            continue;
         }

         int left = x + row.x;
         int textLeft = left + PAD;
         boolean selected = this.kind == 0 && row.type == 0 && i == this.selectedIndex;
         if (selected) {
            g.setColor(HIGHLIGHT);
            g.fillRect(left + 1, top, this.cellWidth - 2, row.height);
         }

         if (row.type == 0 && row.images != null) {
            // Image index: 2 when locked, 1 when highlighted, else 0.
            Image icon = row.images[row.locked ? 2 : (selected ? 1 : 0)];
            if (icon != null) {
               g.drawImage(icon, textLeft, top + (row.height >> 1), Graphics.LEFT | Graphics.VCENTER);
            }

            int iconWidth = iconSize(row, true);
            textLeft += iconWidth > 0 ? iconWidth + PAD : 0;
         } else if (row.lines == null && row.images != null && row.images[0] != null) {
            g.drawImage(row.images[0], left + (this.cellWidth >> 1), top, Graphics.TOP | Graphics.HCENTER);
         }

         if (row.lines != null) {
            boolean centred = (this.style & 1) != 0;
            // The lines are centred vertically in the row, which can be taller than its text
            // because of icons.
            int lineY = top + (row.height - row.lines.size() * lineHeight >> 1);
            for (int j = 0; j < row.lines.size(); ++j) {
               String line = (String)row.lines.elementAt(j);
               // The midpoint between the text's left edge and the cell's right edge less `PAD`;
               // anchor 17 is HCENTER|TOP and 20 is LEFT|TOP.
               int lineX = centred ? textLeft + left + this.cellWidth - PAD >> 1 : textLeft;
               drawText(g, TEXT, line, lineX, lineY, centred ? 17 : 20, row.locked ? DIMMED : WHITE);
               lineY += lineHeight;
            }
         }
      }

      // scroll bar when the rows do not fit
      if (this.contentHeight > h) {
         // The thumb is track²/range long, placed at scrollY·track/range: with height 100, title
         // 20 and content 180, it is 40 long and reaches the bottom at the largest scroll of 80.
         int track = h - this.titleHeight;
         int range = this.contentHeight - this.titleHeight;
         g.setColor(WHITE);
         g.fillRect(x + w - 3, y + this.titleHeight + this.scrollY * track / range, 2, track * track / range);
      }

      g.setClip(clipX, clipY, clipW, clipH);
      if (this.framed && h > 0) {
         g.setColor(WHITE);
         g.drawRect(x, y, w - 1, h - 1);
      }
   }

   public void handleKey(int key, int type) {
      // type 3 is a soft-key command; 0 picks the highlighted entry of a list
      if (type == 3) {
         if (this.kind == 0 && key == 0) {
            this.choose();
         } else {
            this.result = new int[]{0, key};
         }

         return;
      }

      if (type == 1) {
         this.heldKey = 0;
         return;
      }

      int action = GameView.mapKey(key);
      // A press records the held action, a repeat goes on only while one is held, and other types
      // are ignored.
      if (type == 0) {
         this.heldKey = action;
      } else if (type != 2 || this.heldKey == 0) {
         return;
      }

      // In a grid, up and down skip a whole pair.
      int step = this.gridLayout ? 2 : 1;
      if (this.kind != 0) {
         if (action == 50 || action == 56) {
            // Text pages and message boxes scroll one line per step instead of moving a highlight.
            this.scrollBy(action == 50 ? -TEXT.getHeight() : TEXT.getHeight());
         }
      } else if (action == 50 || action == 56) {
         this.move(action == 50 ? -step : step);
      } else if (this.gridLayout && (action == 52 || action == 54)) {
         this.move(action == 52 ? -1 : 1);
      } else if (action == 53 && type == 0) {
         // Choosing reacts to a press only, so holding the key does not choose again.
         this.choose();
      }
   }

   // returns the pending {1, command} or {0, command} once
   public int[] update(int delta) {
      int period = this.tickerPeriod();
      if (period > 0) {
         // The modulo restarts the ticker after exactly one period of pixels, with no visible
         // jump.
         this.ticker = (this.ticker + delta) % (period * 25);
      }

      int[] pending = this.result;
      this.result = null;
      return pending;
   }

   public void pointer(int x, int y) {
      x -= this.lastX;
      y -= this.lastY;
      // Only entries are hit, only below the title; the tap highlights but does not choose.
      for (int i = 0; i < this.rows.length; ++i) {
         Row row = this.rows[i];
         if (this.isEntry(i) && y >= this.titleHeight && x >= row.x && x < row.x + this.cellWidth && y + this.scrollY >= row.y && y + this.scrollY < row.y + row.height) {
            this.selectedIndex = i;
         }
      }
   }

   public static void releaseKeys() {
      if (openMenu != null) {
         openMenu.heldKey = 0;
      }
   }

   // steps horizontal bands from the top colour to the bottom one
   public static void drawGradient(Graphics g, int x, int y, int w, int h, int from, int to, int steps) {
      // Dividing by steps - 1 makes the first band exactly `from` and the last exactly `to`; each
      // channel is (a + diff·i/last), shifted back into place.
      int last = Math.max(1, steps - 1);
      for (int i = 0; i < steps; ++i) {
         int color = 0;
         for (int shift = 0; shift <= 16; shift += 8) {
            int a = from >> shift & 255;
            color |= a + ((to >> shift & 255) - a) * i / last << shift;
         }

         // Band edges come from h·i/steps, so integer rounding leaves no gap and the bands fill h
         // exactly.
         int top = y + h * i / steps;
         g.setColor(color);
         g.fillRect(x, top, w, y + h * (i + 1) / steps - top);
      }
   }

   // phase 0..50 closes black bars from the top and bottom; 50 covers the screen
   public void drawTransition(Graphics g, Image image, int phase) {
      int w = GameView.getScreenWidth();
      int h = GameView.getScreenHeight();
      // Rounded up: with h 320 and phase 25, each bar is 80 pixels, and at 50 the two bars
      // together cover h.
      int cover = (h * phase + 99) / 100;
      g.setClip(0, 0, w, h);
      g.setColor(0);
      g.fillRect(0, 0, w, cover);
      g.fillRect(0, h - cover, w, cover);
      if (image != null) {
         g.drawImage(image, w >> 1, h >> 1, Graphics.HCENTER | Graphics.VCENTER);
      }
   }

   private boolean isShown(int index) {
      Row row = this.rows[index];
      return row != null && (row.type == 6 || row.text != null || row.images != null);
   }

   private boolean isEntry(int index) {
      // Accepts any index, including -1 and indices past the end.
      return index >= 0 && index < this.rows.length && this.isShown(index) && this.rows[index].type == 0;
   }

   // largest width or height among the row's images
   private static int iconSize(Row row, boolean width) {
      int size = 0;
      for (int i = 0; row.images != null && i < row.images.length; ++i) {
         if (row.images[i] != null) {
            size = Math.max(size, width ? row.images[i].getWidth() : row.images[i].getHeight());
         }
      }

      return size;
   }

   // lays out again after a choice changed its text, once a width is known
   private void relayout() {
      if (this.width > 0) {
         this.layout(this.width, this.maxHeight);
      }
   }

   private void fixSelection() {
      // Runs only while the selection is not an entry and takes the first entry; with no entries
      // the index stays as it is.
      for (int i = 0; i < this.rows.length && !this.isEntry(this.selectedIndex); ++i) {
         if (this.isEntry(i)) {
            this.selectedIndex = i;
         }
      }
   }

   // scrolls a list so that the highlighted entry is visible
   private void showSelection() {
      if (this.kind == 0 && this.isEntry(this.selectedIndex)) {
         Row row = this.rows[this.selectedIndex];
         // First the row's top is brought below the title, then its bottom above the visible
         // bottom; for a row taller than the view, its bottom wins.
         this.scrollY = Math.min(this.scrollY, row.y - this.titleHeight);
         this.scrollY = Math.max(this.scrollY, row.y + row.height - this.height);
         this.scrollBy(0);
      }
   }

   private void scrollBy(int delta) {
      // `height` never exceeds `contentHeight`, so the upper bound is never negative.
      this.scrollY = Math.max(0, Math.min(this.scrollY + delta, this.contentHeight - this.height));
   }

   // moves the highlight by step entries, wrapping only when wrapAround is set
   private void move(int step) {
      int index = this.selectedIndex;
      // Rows that are not entries are passed over without counting; if the highlight is not on an
      // entry, nothing moves.
      for (int left = Math.abs(step); left > 0 && this.isEntry(this.selectedIndex); ) {
         index += step > 0 ? 1 : -1;
         if (index < 0 || index >= this.rows.length) {
            if (!this.wrapAround) {
               // Without wrapping, a move past either end leaves the highlight unchanged.
               return;
            }

            index = index < 0 ? this.rows.length - 1 : 0;
         }

         if (this.isEntry(index)) {
            --left;
         }
      }

      this.selectedIndex = index;
      this.showSelection();
   }

   // the highlighted entry, unless locked; a choice steps its value first
   private void choose() {
      if (this.isEntry(this.selectedIndex) && !this.rows[this.selectedIndex].locked) {
         Row row = this.rows[this.selectedIndex];
         if (row.choices != null) {
            row.value = (row.value + 1) % row.choices.length;
            this.relayout();
         }

         // A locked or missing entry leaves no result.
         this.result = new int[]{1, row.command};
      }
   }

   // width of one ticker cycle, or 0 when the title fits or does not scroll
   private int tickerPeriod() {
      int textWidth = this.title != null ? BOLD.stringWidth(this.title) : 0;
      // One cycle is the title's width plus half the menu width of blank gap.
      return this.scrolling && textWidth > this.width - 2 * PAD ? textWidth + (this.width >> 1) : 0;
   }

   // white or dimmed text over a black shadow
   private static void drawText(Graphics g, TextRenderer renderer, String text, int x, int y, int anchor, int color) {
      g.setColor(0);
      // The shadow is offset one pixel right and down.
      renderer.drawString(g, text, x + 1, y + 1, anchor);
      g.setColor(color);
      renderer.drawString(g, text, x, y, anchor);
   }

   // breaks at spaces to fit the width, and always at '\n' and at backslash + 'n'
   private static Vector wrap(String text, int width) {
      Vector lines = new Vector();
      String line = "";
      int start = 0;
      int length = text.length();
      for (int i = 0; i <= length; ++i) {
         // A final '\n' past the end flushes the last line; empty text thus yields one empty line.
         char c = i < length ? text.charAt(i) : '\n';
         boolean escape = c == '\\' && i + 1 < length && text.charAt(i + 1) == 'n';
         if (c == ' ' || c == '\n' || escape) {
            String word = text.substring(start, i);
            String joined = line.length() == 0 ? word : new StringBuffer(line).append(' ').append(word).toString();
            // A word wider than the width is not split; it gets a line of its own.
            if (line.length() > 0 && TEXT.stringWidth(joined) > width) {
               lines.addElement(line);
               joined = word;
            }

            line = joined;
            if (c != ' ') {
               lines.addElement(line);
               line = "";
            }

            // The 'n' of a backslash pair is skipped, so it does not start the next word.
            i += escape ? 1 : 0;
            start = i + 1;
         }
      }

      return lines;
   }
}
