/*
 * From the main menu, picks option 0 of menu 2, waits for state 10, presses the left soft key and
 * expects the canvas to become null.
 */
import org.junit.jupiter.api.Test;

class UpsellTest {
   @Test
   void theUpsellLinkOpensThenTheGameQuits() {
      Emulator.toMainMenu();
      Emulator.choose(2, 0);
      Emulator.waitFor(() -> Emulator.state() == 10, 3000);
      Emulator.pause(300);
      Emulator.key(Emulator.LEFT_SOFT);
      Emulator.waitFor(() -> Emulator.canvas() == null, 3000);
   }
}
