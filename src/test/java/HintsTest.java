/*
 * Checks that the level's hint and the riding hint each come up once on the first ride and do not
 * come again after the ride is restarted from the pause menu.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class HintsTest {
   @Test
   void eachHintShowsOnce() {
      Emulator.toMainMenu();
      Emulator.toFirstRide();
      assertEquals(GameView.getText(54), Emulator.get(DCloop3d.class, "messageText"), "the level's hint");
      Emulator.key(Emulator.FIRE);
      Emulator.waitFor(() -> Emulator.message(), 5000);
      assertEquals(GameView.getText(151), Emulator.get(DCloop3d.class, "messageText"), "how to ride");
      Emulator.key(Emulator.FIRE);

      Emulator.key(Emulator.RIGHT_SOFT);
      Emulator.choose(4, 10);
      Emulator.waitFor(() -> Emulator.state() == 2 && GameLogic.state == 2, 5000);
      // Half a second gives a hint that would come up at the start of the ride time to appear
      // before the check.
      Emulator.pause(500);
      assertFalse(Emulator.message(), "neither hint comes again");
   }
}
