/*
 * Sets the stored play count to 10 and checks that creating a LinkPrompt raises it to 11 and that,
 * after action 4, its soft keys offer Buy and Exit rather than Back.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PlayLimitTest {
   @Test
   void pastThePlayLimitTheUpsellOffersOnlyQuit() {
      Emulator.start();
      GameView.writeRecord("pc", new byte[]{10});
      LinkPrompt prompt = new LinkPrompt();
      assertEquals(11, GameView.readRecord("pc")[0]);
      prompt.handleAction(4);
      prompt.update(0);
      assertEquals(GameView.getText(247), Emulator.softKey(true), "Buy");
      assertEquals(GameView.getText(178), Emulator.softKey(false), "Exit, not Back");
   }
}
