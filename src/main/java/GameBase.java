import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet frame of the game: start, pause and end, the game loop and its frame clock. The
 * first startApp hands the MIDlet to GameView, sends event 2 and starts the loop; a later
 * startApp sends event 1 and pauseApp sends event 0. Paint happens only in the loop, through
 * GameView.repaintNow.
 */
public abstract class GameBase extends MIDlet implements Runnable {
   private static GameBase instance;

   public boolean exitRequested = false;
   private boolean started = false;
   private long lastTime;
   private int frameTime;

   public GameBase() {
      instance = this;
   }

   public static GameBase getInstance() {
      return instance;
   }

   public abstract Menu createMenu();

   public abstract void handleKey(int key, int type);

   public abstract void onEvent(int event);

   public abstract void update(int delta);

   public abstract void paint(Graphics g);

   public abstract String[][] getLanguages();

   public abstract String formatNumber(int value);

   public void startApp() {
      if (!this.started) {
         this.started = true;
         GameView.setMidlet(this);
         GameView.loadMenus();
         this.onEvent(2);
         GameView.activate(true);
         // The clock starts after loading, so the first delta does not include loading time.
         this.resetClock();
         new Thread(this).start();
      } else {
         this.onEvent(1);
      }
   }

   /**
    * The loop goes on while the game is hidden: event 0 takes a ride to the pause menu.
    */
   public void pauseApp() {
      this.onEvent(0);
   }

   public void destroyApp(boolean unconditional) {
      this.exitRequested = true;
   }

   /**
    * One frame: the time since the last one, update, the trial clock and a repaint. Frames are
    * at least 20 ms apart.
    */
   public void run() {
      while (!this.exitRequested) {
         long start = System.currentTimeMillis();
         // The delta covers the previous frame's sleep as well, so it is about 20 ms when frames
         // keep time.
         this.frameTime = (int)(start - this.lastTime);
         this.lastTime = start;
         this.update(this.frameTime);
         GameView.getLinkPrompt().tick(this.frameTime);
         GameView.repaintNow();

         // Sleeps what is left of 20 ms, and at least 1 ms when the frame overran: a 35 ms frame
         // still sleeps 1 ms.
         long rest = 20L - (System.currentTimeMillis() - start);
         try {
            Thread.sleep(rest > 1L ? rest : 1L);
         } catch (InterruptedException e) {
         }
      }

      // destroyApp only sets the flag; the loop thread releases the music and ends the MIDlet
      // after its last frame.
      GameView.releaseMusic();
      this.notifyDestroyed();
   }

   public int getFrameTime() {
      return this.frameTime;
   }

   public void resetClock() {
      this.lastTime = System.currentTimeMillis();
      this.frameTime = 0;
   }

   /**
    * Event 5 is the trial clock running out.
    */
   public void setState(int event) {
      this.onEvent(event);
   }

   /**
    * Lets the system's own threads run on the menus, where the loop has nothing urgent to do.
    */
   public static void keepAlive() {
      Thread.yield();
   }

   /**
    * Storage and resource reads block the loop. The frame clock starts again after them, so the
    * time they take is not counted as play, nor on the trial clock.
    */
   public static void lockStorage() {
      if (instance != null) {
         instance.lastTime = System.currentTimeMillis();
      }
   }

   public static void openUrl(String url) {
      try {
         // Any exception from the request is dropped and the game carries on.
         instance.platformRequest(url);
      } catch (Exception e) {
      }
   }

   public static void show(Displayable displayable) {
      Display.getDisplay(instance).setCurrent(displayable);
   }
}
