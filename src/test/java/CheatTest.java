/*
 * Enters the cheat key sequence ending in 8 during the first ride and checks that the ride ends
 * with five stars and a level score equal to the target, while neither the progress record nor the
 * high-score table is written.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class CheatTest {
   @Test
   void theKeySequenceEndsTheRideWithFiveStarsAndSavesNothing() {
      Emulator.toMainMenu();
      Emulator.toFirstRide();
      Emulator.cheat(56);
      Emulator.key(Emulator.LEFT_SOFT);
      Emulator.waitFor(() -> Emulator.onMenu(11), 3000, true);
      assertEquals(5, Emulator.get(DCloop3d.class, "resultStars"));
      assertEquals(LevelData.targetScores[0][0], ((int[][])Emulator.get(DCloop3d.class, "levelScores"))[0][0]);
      assertNull(GameView.readRecord("c"), "no progress record");
      assertEquals(0, ((OptionsScreen)Emulator.get(DCloop3d.class, "highScores")).getScores(0, 1)[0], "no high score");
   }
}
