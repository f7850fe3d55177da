/*
 * Exercises the game view's static helpers in a started emulator: text lookup by id, template
 * filling, image loading, and which side each soft-key label lands on for the commands added.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GameViewTest {
   @BeforeAll
   static void start() {
      Emulator.start();
   }

   @Test
   void textsTemplatesAndImagesComeFromThePacks() {
      assertEquals("Play", GameView.getText(187));
      assertNull(GameView.getText(4), "an id with no text");
      // The template's markers are filled in order from the array, the first with 2 and the second
      // with 1500.
      assertEquals("Round 2: 1500 points", GameView.formatText(GameView.getText(137), new String[]{"2", "1500"}));
      assertEquals("Locked: 9 stars", GameView.formatText(GameView.getText(158), new String[]{"9"}));
      // A text with no marker comes back unchanged, and an argument with nowhere to go is ignored.
      assertEquals("no marker", GameView.formatText("no marker", new String[]{"1"}));
      assertEquals(16, GameView.loadImage(65571).getWidth(), "the star");
      // scoreIcon may already be loaded by the game; when it is not, the image is loaded directly,
      // and either way it must be 48 pixels wide.
      assertEquals(48, GameLogic.scoreIcon == null ? GameView.loadImage(65570).getWidth() : GameLogic.scoreIcon.getWidth());
   }

   @Test
   void softKeysArePlacedByRank() {
      // Each case clears the commands first, so labels left by an earlier case cannot decide the
      // sides.
      GameView.clearCommands();
      GameView.addCommand(6, 0);
      GameView.addCommand(0, 0);
      assertEquals(GameView.getText(173), Emulator.softKey(true), "rank 0 goes left");
      assertEquals(GameView.getText(178), Emulator.softKey(false), "rank 3 goes right");

      GameView.clearCommands();
      GameView.addCommand(0, 0);
      GameView.addCommand(14, 0);
      assertEquals(GameView.getText(171), Emulator.softKey(false), "a rank no lower than the left one goes right");

      GameView.clearCommands();
      // The order matters here: command 3 is added before command 1, which then takes the left
      // from it.
      GameView.addCommand(3, 0);
      GameView.addCommand(1, 0);
      assertEquals(GameView.getText(172), Emulator.softKey(true), "a lower rank takes the left");
      assertEquals(GameView.getText(175), Emulator.softKey(false), "and moves the other right");
   }
}
