/*
 * Walks the three help pages from the help menu and the about screen from the main menu, checking
 * that each shows its title and text and that the right soft key steps back each time.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class HelpTest {
   @Test
   void helpPagesAndAbout() {
      Emulator.toMainMenu();
      Emulator.choose(2, 8);
      // row, screen, title and text of each page
      int[][] pages = {{1, 18, 10, 11}, {2, 19, 15, 16}, {3, 20, 12, 14}};
      for (int[] page : pages) {
         Emulator.choose(17, page[0]);
         Emulator.waitFor(() -> Emulator.onMenu(page[1]), 3000);
         assertTrue(Emulator.shows(GameView.getText(page[2])));
         assertTrue(Emulator.shows(GameView.getText(page[3])));
         // The right soft key returns to the help list, which the next choose waits for.
         Emulator.key(Emulator.RIGHT_SOFT);
      }
      Emulator.waitFor(() -> Emulator.onMenu(17), 3000);
      Emulator.key(Emulator.RIGHT_SOFT);
      Emulator.choose(2, 9);
      Emulator.waitFor(() -> Emulator.onMenu(21), 3000);
      assertTrue(Emulator.shows(GameView.getText(17)) && Emulator.shows(GameView.getText(20)));
      Emulator.key(Emulator.RIGHT_SOFT);
      Emulator.waitFor(() -> Emulator.onMenu(2), 3000);
   }
}
