import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * High-score tables, each keeping its best 5 values in descending order with their names. They
 * are kept in the record "h", read on first use and written on every change.
 */
public class OptionsScreen {
   private static final int TABLES = 4;
   private static final int ENTRIES = 5;

   private int[][] scores;
   private String[][] names;
   private int table;
   private boolean left;

   public void addScore(int table, int[] values, String name) {
      this.load();
      int[] scores = this.scores[table];
      int place = 0;
      // Only values[0] ranks. An equal value goes below the ones already there, so older entries
      // win ties.
      while (place < ENTRIES && scores[place] >= values[0]) {
         ++place;
      }

      // A value below all five changes nothing and is not saved.
      if (place < ENTRIES) {
         // Shifting from the bottom up drops the fifth entry.
         for (int i = ENTRIES - 1; i > place; --i) {
            scores[i] = scores[i - 1];
            this.names[table][i] = this.names[table][i - 1];
         }

         scores[place] = values[0];
         this.names[table][place] = name;
         this.save();
      }
   }

   // the best count values, zeros where nothing is recorded
   public int[] getScores(int table, int count) {
      this.load();
      int[] best = new int[count];
      // A count over 5 leaves the extra places zero.
      System.arraycopy(this.scores[table], 0, best, 0, Math.min(count, ENTRIES));
      return best;
   }

   public void clear() {
      // The record is overwritten at once, with zero values and no names.
      this.scores = new int[TABLES][ENTRIES];
      this.names = new String[TABLES][ENTRIES];
      this.save();
   }

   public void open(int table) {
      this.table = table;
      this.left = false;
      GameView.clearCommands();
      GameView.addCommand(5, 2);
   }

   // 1 once the player has left the table, else 0
   public int update(int delta) {
      // Cleared so that each leave is reported only once.
      if (this.left) {
         this.left = false;
         return 1;
      }

      return 0;
   }

   public void draw(Graphics g) {
      this.load();
      int x = GameView.getScreenWidth() >> 1;
      int y = GameView.getScreenHeight() >> 3;
      g.setColor(0xFFFFFF);
      Menu.BOLD.drawString(g, GameView.getText(3), x, y, Graphics.TOP | Graphics.HCENTER);
      y += Menu.BOLD.getHeight() * 2;
      for (int i = 0; i < ENTRIES; ++i) {
         // Only the place and the value are drawn; the names are kept but not shown.
         String row = new StringBuffer().append(i + 1).append(". ").append(this.scores[this.table][i]).toString();
         Menu.TEXT.drawString(g, row, x, y, Graphics.TOP | Graphics.HCENTER);
         y += Menu.TEXT.getHeight() + 2;
      }
   }

   // the Back command (5) or fire leaves
   public void handleKey(int key, int type) {
      if (type == 3 && key == 5 || type == 0 && GameView.mapKey(key) == 53) {
         this.left = true;
      }
   }

   private void load() {
      // The record is read only on the first call; after that the arrays are used as they stand.
      if (this.scores != null) {
         return;
      }

      this.scores = new int[TABLES][ENTRIES];
      this.names = new String[TABLES][ENTRIES];
      byte[] data = GameView.readRecord("h");
      if (data != null) {
         // a short record keeps what was read before its end
         try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            for (int t = 0; t < TABLES; ++t) {
               for (int i = 0; i < ENTRIES; ++i) {
                  this.scores[t][i] = in.readInt();
                  // The order must match save exactly, or every later value is read from the wrong
                  // bytes.
                  this.names[t][i] = in.readBoolean() ? in.readUTF() : null;
               }
            }
         } catch (IOException e) {
         }
      }
   }

   // per table and entry: the value, whether a name follows, and the name
   private void save() {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      try {
         for (int t = 0; t < TABLES; ++t) {
            for (int i = 0; i < ENTRIES; ++i) {
               out.writeInt(this.scores[t][i]);
               out.writeBoolean(this.names[t][i] != null);
               if (this.names[t][i] != null) {
                  out.writeUTF(this.names[t][i]);
               }
            }
         }
      } catch (IOException e) {
      }

      GameView.writeRecord("h", bytes.toByteArray());
   }
}
