/*
 * Opens the pause menu in the middle of a ride and checks its texts, switching sound, resuming
 * where the ride was, being sent to it when the canvas is hidden, restarting the ride, and leaving
 * for the main menu with the right soft key twice.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PauseTest {
   @Test
   void thePauseMenuResumesSwitchesSoundRestartsAndLeaves() {
      Emulator.toMainMenu();
      Emulator.toFirstRide();
      // Waits past the opening hints, dismissing them, so the right soft key below opens the pause
      // menu rather than acting on a hint.
      Emulator.waitFor(() -> GameLogic.state == 2 && !Emulator.message(), 10000, true);
      Emulator.key(Emulator.RIGHT_SOFT);
      Emulator.waitFor(() -> Emulator.onMenu(4), 3000);
      assertTrue(Emulator.shows(GameView.getText(27)), "Resume");
      assertEquals(GameView.getText(162), Emulator.softKey(false), "Menu");

      Emulator.choose(4, 5);
      Emulator.waitFor(() -> GameView.getSoundLevel() == 1, 3000);
      assertTrue(Emulator.shows(GameView.getText(167) + ": " + GameView.getText(164)), "Sound: On");
      Emulator.choose(4, 1);
      Emulator.waitFor(() -> Emulator.state() == 2, 3000);
      assertEquals(2, GameLogic.state, "the ride goes on where it was");

      // the system hides the game and shows it again
      ((GameView)Emulator.canvas()).hideNotify();
      // Hiding the canvas alone must bring up the pause menu, with no key pressed.
      Emulator.waitFor(() -> Emulator.onMenu(4), 3000);
      ((GameView)Emulator.canvas()).showNotify();
      Emulator.choose(4, 10);
      Emulator.waitFor(() -> Emulator.state() == 2, 3000);
      // GameLogic.state 0 marks a ride that has just started, unlike the 2 that resuming kept.
      assertEquals(0, GameLogic.state, "Restart starts the ride again");

      Emulator.key(Emulator.RIGHT_SOFT);
      Emulator.waitFor(() -> Emulator.onMenu(4), 3000);
      Emulator.key(Emulator.RIGHT_SOFT);
      Emulator.waitFor(() -> Emulator.onMenu(2), 3000);
   }
}
