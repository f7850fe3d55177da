/*
 * Drives the second level to a crash and checks the failed ride: no cars left, a result of 2, the
 * failure text, Retry highlighted and no score recorded for that level. FIRE on that menu must
 * then restart the ride with two cars again.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CrashTest {
   @Test
   void losingEveryCarEndsOnRetry() {
      Emulator.toMainMenu();
      Emulator.toFirstRide();
      // three stars on the first level open the second, whose hills throw a train held at full speed
      Emulator.cheat(50);
      Emulator.key(Emulator.LEFT_SOFT);
      Emulator.waitFor(() -> Emulator.onMenu(11), 3000, true);
      Emulator.key(Emulator.LEFT_SOFT);
      Emulator.choose(12, 1);
      Emulator.waitFor(() -> Emulator.onMenu(16), 3000, true);
      Emulator.key(Emulator.LEFT_SOFT);
      Emulator.key(Emulator.LEFT_SOFT);
      // Row 2 of the level list is the level that the three stars on the first level opened.
      Emulator.choose(9, 2);
      Emulator.waitFor(() -> Emulator.onMenu(23), 3000);
      Emulator.key(Emulator.LEFT_SOFT);
      Emulator.waitFor(() -> Emulator.state() == 2, 3000);

      // A cruising speed of 5000 keeps RIGHT held for as long as the train's velocity stays below
      // it.
      Emulator.ride(5000.0F, 60000);
      Emulator.waitFor(() -> Emulator.onMenu(12), 5000);
      assertEquals(0, ((RaceState)Emulator.get(GameLogic.class, "train")).carCount);
      assertEquals(2, GameLogic.result);
      assertTrue(Emulator.shows(GameView.getText(32)), "the ride failed");
      assertEquals(2, Emulator.menu(12).selectedIndex, "Retry is highlighted");
      // levelScores[0][1] is the second level's entry, the one this ride played.
      assertEquals(0, ((int[][])Emulator.get(DCloop3d.class, "levelScores"))[0][1], "nothing recorded");

      Emulator.key(Emulator.FIRE);
      Emulator.waitFor(() -> Emulator.state() == 2, 3000);
      assertEquals(0, GameLogic.state, "the ride starts again");
      assertEquals(2, ((RaceState)Emulator.get(GameLogic.class, "train")).carCount);
   }
}
