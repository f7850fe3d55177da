import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class OptionsTest {
   @Test
   void soundResetAndTheirSettingsRecord() throws IOException {
      Emulator.toMainMenu();
      Emulator.choose(2, 5);
      Emulator.waitFor(() -> Emulator.onMenu(5), 3000);
      assertTrue(Emulator.shows(GameView.getText(167) + ": " + GameView.getText(165)), "Sound: Off");
      Emulator.choose(5, 5);
      Emulator.waitFor(() -> GameView.getSoundLevel() == 1, 3000);

      int[][] best = (int[][])Emulator.get(DCloop3d.class, "levelScores");
      best[0][0] = 500;
      Emulator.choose(5, 8);
      Emulator.waitFor(() -> Emulator.onMenu(26), 3000);
      assertTrue(Emulator.shows(GameView.getText(25)));
      Emulator.key(Emulator.RIGHT_SOFT);
      Emulator.waitFor(() -> Emulator.onMenu(5), 3000);
      assertEquals(500, best[0][0], "No keeps the progress");
      Emulator.choose(5, 8);
      Emulator.waitFor(() -> Emulator.onMenu(26), 3000);
      Emulator.key(Emulator.LEFT_SOFT);
      Emulator.waitFor(() -> Emulator.onMenu(5), 3000);
      assertEquals(0, best[0][0], "Yes resets it");

      // Back saves the changed settings, though the trial has switched saving off
      Emulator.key(Emulator.RIGHT_SOFT);
      Emulator.waitFor(() -> Emulator.onMenu(2), 3000);
      DataInputStream settings = new DataInputStream(new ByteArrayInputStream(GameView.readRecord("s")));
      assertEquals(1, settings.readInt(), "sound");
      assertEquals(0, settings.readInt(), "language");
      GameView.writeRecord("c", new byte[1]);
      assertEquals(null, GameView.readRecord("c"), "progress is not saved in the trial");
   }
}
