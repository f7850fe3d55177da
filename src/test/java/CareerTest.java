/*
 * Plays the first level through the emulator as a player would and checks what a finished ride
 * leaves behind: the star count, the stored best score, the opened second level and the high-score
 * table. It then replays the ride from the result menu and expects the same score. Last, it
 * follows the menus back to the level list, where the newly opened level should be highlighted.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CareerTest {
   @Test
   void aFinishedLevelScoresStarsUnlocksTheNextAndReplays() {
      Emulator.toMainMenu();
      Emulator.toFirstRide();
      assertTrue(Emulator.message(), "the level's hint comes first");
      Emulator.ride(450.0F, 60000);
      int score = (Integer)Emulator.get(DCloop3d.class, "runScore");
      // Three stars need at least three fifths of the level's target, checked without division:
      // with a target of 1000, a score of 600 passes, since 600 * 5 = 3000 >= 3 * 1000.
      assertTrue(score * 5 >= 3 * LevelData.targetScores[0][0], "at least 3 stars: " + score);
      assertTrue((Boolean)Emulator.get(DCloop3d.class, "tallyActive"), "the tally counts up over the replay");
      assertEquals(0, GameLogic.result, "the replay runs behind the tally");
      Emulator.waitFor(() -> Emulator.message(), 3000);
      Emulator.key(Emulator.FIRE);
      Emulator.key(Emulator.LEFT_SOFT);
      Emulator.waitFor(() -> Emulator.onMenu(11), 3000);
      assertTrue(Emulator.shows(GameView.getText(127) + " " + score));
      assertTrue(Emulator.shows(GameView.getText(129)), "a new record");
      int[][] best = (int[][])Emulator.get(DCloop3d.class, "levelScores");
      assertEquals(score, best[0][0]);
      assertTrue((Integer)Emulator.get(DCloop3d.class, "resultStars") >= 3);
      assertTrue(((boolean[][])Emulator.get(DCloop3d.class, "levelOpen"))[0][1], "3 stars open level 2");
      assertEquals(score, ((OptionsScreen)Emulator.get(DCloop3d.class, "highScores")).getScores(0, 1)[0]);

      Emulator.key(Emulator.LEFT_SOFT);
      Emulator.choose(12, 2);
      Emulator.waitFor(() -> Emulator.state() == 2, 3000);
      // dismiss is set so that any hint shown during the replay is closed with FIRE instead of
      // stalling the wait until it times out.
      Emulator.waitFor(() -> Emulator.onMenu(11), 60000, true);
      assertEquals(score, GameLogic.getScore(), "the replay ends like its run");

      Emulator.key(Emulator.LEFT_SOFT);
      Emulator.choose(12, 1);
      Emulator.waitFor(() -> Emulator.onMenu(16), 3000);
      assertTrue(Emulator.shows(GameView.getText(55)), "the unlocked level's name");
      Emulator.key(Emulator.LEFT_SOFT);
      Emulator.waitFor(() -> Emulator.onMenu(28), 3000);
      Emulator.key(Emulator.LEFT_SOFT);
      Emulator.waitFor(() -> Emulator.onMenu(9), 3000);
      // Row 1 of this list was the first level chosen in toFirstRide, so row 2 is the level the
      // three stars opened.
      assertEquals(2, Emulator.menu(9).selectedIndex, "the new level is highlighted");
      assertFalse(Emulator.message());
   }
}
