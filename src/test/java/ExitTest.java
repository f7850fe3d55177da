/*
 * Checks that the right soft key on the main menu asks before exiting, that the right soft key
 * there goes back, and that the left soft key ends the MIDlet, leaving no current canvas.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ExitTest {
   @Test
   void exitAsksThenEndsTheMidlet() {
      Emulator.toMainMenu();
      Emulator.key(Emulator.RIGHT_SOFT);
      Emulator.waitFor(() -> Emulator.onMenu(3), 3000);
      assertTrue(Emulator.shows(GameView.getText(23)));
      Emulator.key(Emulator.RIGHT_SOFT);
      Emulator.waitFor(() -> Emulator.onMenu(2), 3000);
      Emulator.key(Emulator.RIGHT_SOFT);
      Emulator.waitFor(() -> Emulator.onMenu(3), 3000);
      Emulator.key(Emulator.LEFT_SOFT);
      Emulator.waitFor(() -> Emulator.canvas() == null, 3000);
   }
}
