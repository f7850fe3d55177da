/*
 * Picks a language on the options screen and checks that the choice is applied and that the menus
 * are built again with their texts.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LanguageTest {
   @Test
   void choosingALanguageRebuildsEveryText() {
      Emulator.toMainMenu();
      // The options menu is fetched before the change, so the check below can tell a rebuilt menu
      // from the same object.
      Menu options = Emulator.menu(5);
      Emulator.choose(2, 5);
      Emulator.choose(5, 9);
      Emulator.waitFor(() -> Emulator.onMenu(6), 3000);
      assertTrue(Emulator.shows(GameView.getText(0)), "English");
      Emulator.choose(6, 0);
      Emulator.waitFor(() -> Emulator.onMenu(5), 3000);
      assertEquals(0, GameView.getLanguage());
      assertNotSame(options, Emulator.menu(5), "the menus are built again");
      assertTrue(Emulator.shows(GameView.getText(7)), "Options");
      assertEquals(GameView.getText(177), Emulator.softKey(false), "Back");
   }
}
