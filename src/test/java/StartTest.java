/*
 * Drives a cold start through the emulator: it waits for menu 1 and checks that menu 0 is null and
 * that text 169 shows. It answers with the left soft key, which should set sound level 3, and
 * waits for state 1 and then state 9 while GameLogic.state reads 4. Fire then leads to menu 2,
 * whose texts and Terrain segment count are checked.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StartTest {
   @Test
   void firstRunReachesTheMainMenuOverTheMenuTrack() {
      Emulator.start();
      Emulator.waitFor(() -> Emulator.onMenu(1), 3000);
      assertNull(Emulator.menu(0), "one language is offered, so no language grid comes first");
      assertTrue(Emulator.shows(GameView.getText(169)), "the sound prompt asks");
      Emulator.key(Emulator.LEFT_SOFT);
      Emulator.waitFor(() -> Emulator.state() == 1, 3000);
      assertEquals(3, GameView.getSoundLevel(), "Yes turns sound on");
      Emulator.waitFor(() -> Emulator.state() == 9, 15000);
      assertEquals(4, GameLogic.state, "the demo rides level 30 by itself");
      Emulator.key(Emulator.FIRE);
      Emulator.waitFor(() -> Emulator.onMenu(2), 3000);
      assertTrue(Emulator.shows(GameView.getText(187)), "Play");
      assertEquals(GameView.getText(178), Emulator.softKey(false), "Exit");
      assertTrue(Terrain.segmentCount > 100, "the menu fly-through track is built");
   }
}
