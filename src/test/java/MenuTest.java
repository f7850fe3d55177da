/*
 * Tests the menu and score-table classes directly, without playing: skipped rows and wrapping,
 * locked rows, Select and other soft keys, choice rows, and a score table that a new instance
 * reads back.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MenuTest {
   @BeforeAll
   static void start() {
      Emulator.start();
   }

   /**
    * Builds a five-row menu: row 0 is the spacer, rows 1, 3 and 4 carry the ids 10, 11 and 12, and
    * row 2 is never set.
    */
   private static Menu list() {
      Menu menu = new Menu();
      menu.setup(0, 5, 0);
      menu.setItem(0, 6, null, null, -1);
      menu.setItem(1, 0, "a", null, 10);
      menu.setItem(3, 0, "b", null, 11);
      menu.setItem(4, 0, "c", null, 12);
      menu.layout(240, 320);
      return menu;
   }

   /**
    * Each key goes in as handleKey with 0 and then 1 as the second argument; the soft keys below
    * use 3 instead.
    */
   private static void press(Menu menu, int key) {
      menu.handleKey(key, 0);
      menu.handleKey(key, 1);
   }

   @Test
   void rowsNeverSetAreSkipped() {
      Menu menu = list();
      assertEquals(1, menu.selectedIndex, "the first entry, past the spacer");
      assertEquals(menu.getItemY(3), menu.getItemY(2), "row 2 takes no space");
      press(menu, Emulator.DOWN);
      assertEquals(3, menu.selectedIndex);
      press(menu, Emulator.DOWN);
      press(menu, Emulator.DOWN);
      assertEquals(4, menu.selectedIndex, "no wrap at the end");
      menu.wrapAround = true;
      press(menu, Emulator.DOWN);
      assertEquals(1, menu.selectedIndex);
   }

   @Test
   void lockedRowsAreHighlightedButNotChosen() {
      Menu menu = list();
      menu.setItemState(3, 1);
      press(menu, Emulator.DOWN);
      assertEquals(3, menu.selectedIndex);
      press(menu, Emulator.FIRE);
      assertNull(menu.update(20));
      menu.setItemState(3, 0);
      menu.handleKey(0, 3);
      // The array holds 1 and the chosen row's id, here the 11 set on row 3.
      assertArrayEquals(new int[]{1, 11}, menu.update(20), "Select chooses like fire");
      assertNull(menu.update(20), "once");
      menu.handleKey(5, 3);
      assertArrayEquals(new int[]{0, 5}, menu.update(20), "another soft key is handed on");
   }

   @Test
   void aChoiceStepsItsValueAndFires() {
      Menu menu = list();
      menu.setChoiceItem(1, "Sound", null, new String[]{"Off", "On"}, null, 106);
      menu.setOptionValue(1, 1);
      press(menu, Emulator.FIRE);
      // FIRE on the choice row moves its value from 1 to 0 and reports the row's id, 106.
      assertArrayEquals(new int[]{1, 106}, menu.update(20));
      assertEquals(0, menu.getOptionValue(1));
   }

   @Test
   void theScoreTableKeepsTheBestFiveAcrossAReload() {
      OptionsScreen table = new OptionsScreen();
      // clear comes first because a new OptionsScreen reads back what an earlier one stored, as
      // the assertion below relies on.
      table.clear();
      for (int score : new int[]{300, 100, 500, 200, 400, 50}) {
         table.addScore(0, new int[]{score}, null);
      }
      // Six scores go in but the reloaded sixth place is 0, so 50 was dropped and 500 down to 100
      // were kept in descending order.
      assertArrayEquals(new int[]{500, 400, 300, 200, 100, 0}, new OptionsScreen().getScores(0, 6));
      assertArrayEquals(new int[]{0}, table.getScores(1, 1), "another table");
   }
}
