/*
 * Works the options screen with the phone's record storage swapped for an in-memory store whose
 * free space the test sets. It checks the sound toggle, the reset confirmation with both answers,
 * and that Back writes the settings record as two ints, sound and then language. With no free
 * space left, a later save must leave the earlier record in place, and progress cannot be written
 * in the trial at all.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

class OptionsTest {
   /** The phone's record storage, with a given number of bytes free. */
   static final class Storage extends MemoryRecordStoreManager {
      int free = 4096;

      @Override
      public int getSizeAvailable(RecordStoreImpl store) {
         return free;
      }
   }

   @Test
   void soundResetAndTheirSettingsRecord() throws IOException {
      Emulator.toMainMenu();
      Storage storage = new Storage();
      ((Common)MIDletBridge.getMicroEmulator()).setRecordStoreManager(storage);
      Emulator.choose(2, 5);
      Emulator.waitFor(() -> Emulator.onMenu(5), 3000);
      assertTrue(Emulator.shows(GameView.getText(167) + ": " + GameView.getText(165)), "Sound: Off");
      Emulator.choose(5, 5);
      Emulator.waitFor(() -> GameView.getSoundLevel() == 1, 3000);

      int[][] best = (int[][])Emulator.get(DCloop3d.class, "levelScores");
      // The best score is set by hand to give the reset something to clear; the same array is
      // checked afterwards, so the reset has to clear it in place rather than replace it.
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
      // The record is read back as two ints in this order, so it must hold at least eight bytes or
      // readInt throws.
      DataInputStream settings = new DataInputStream(new ByteArrayInputStream(GameView.readRecord("s")));
      assertEquals(1, settings.readInt(), "sound");
      assertEquals(0, settings.readInt(), "language");

      // a save into full storage keeps the one before it
      storage.free = 0;
      Emulator.choose(2, 5);
      Emulator.choose(5, 5);
      // Sound goes back to 0, so a save that succeeded would change the stored value.
      Emulator.waitFor(() -> GameView.getSoundLevel() == 0, 3000);
      Emulator.key(Emulator.RIGHT_SOFT);
      Emulator.waitFor(() -> Emulator.onMenu(2), 3000);
      assertNotNull(GameView.readRecord("s"), "the settings are still saved");
      // Reading 1 shows that the earlier record survived the save into full storage.
      assertEquals(1, new DataInputStream(new ByteArrayInputStream(GameView.readRecord("s"))).readInt(), "sound");
      // A one-byte write is enough to tell whether the progress record can be stored at all.
      GameView.writeRecord("c", new byte[1]);
      assertEquals(null, GameView.readRecord("c"), "progress is not saved in the trial");
   }
}
