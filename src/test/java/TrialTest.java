/*
 * Walks the trial flow from the main menu, whose start should leave 1 in the first field of record
 * "pc". Option 0 of menu 2 shows text 246 with text 247 as a soft key, and the right soft key
 * returns to menu 2. Option 1 shows text 236 filled with 300, and the left soft key leads to menu
 * 25.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TrialTest {
   @Test
   void theNoticeThenTheClockRunsOutAndExitQuits() {
      Emulator.toMainMenu();
      assertEquals(1, GameView.readRecord("pc")[0], "this start counts one play");

      Emulator.choose(2, 0);
      Emulator.waitFor(() -> Emulator.state() == 10, 3000);
      Emulator.pause(300);
      assertTrue(Emulator.shows(GameView.getText(246)), "the upsell");
      assertEquals(GameView.getText(247), Emulator.softKey(true), "Buy");
      Emulator.key(Emulator.RIGHT_SOFT);
      Emulator.waitFor(() -> Emulator.onMenu(2), 3000);

      Emulator.choose(2, 1);
      Emulator.waitFor(() -> Emulator.state() == 10, 3000);
      Emulator.pause(300);
      assertTrue(Emulator.shows(GameView.formatText(GameView.getText(236), new String[]{"300"})));
      Emulator.key(Emulator.LEFT_SOFT);
      Emulator.waitFor(() -> Emulator.onMenu(25), 3000);

      // 300001 is one more than 300 times 1000, matching the 300 filled into text 236; after this
      // tick, text 240 and then the right soft key should leave no canvas.
      GameView.getLinkPrompt().tick(300001);
      Emulator.waitFor(() -> Emulator.state() == 10, 3000);
      Emulator.pause(300);
      assertTrue(Emulator.shows(GameView.getText(240)), "time is up");
      assertEquals(GameView.getText(178), Emulator.softKey(false), "Exit");
      Emulator.key(Emulator.RIGHT_SOFT);
      Emulator.waitFor(() -> Emulator.canvas() == null, 3000);
   }
}
