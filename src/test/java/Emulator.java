import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator without a window, in this JVM (each test class gets a JVM of
 * its own), and plays it through the canvas's keys as a player does.
 */
final class Emulator {
   /**
    * The soft keys use negative codes, -6 for the left and -7 for the right.
    */
   static final int LEFT_SOFT = -6;
   static final int RIGHT_SOFT = -7;
   /**
    * UP, LEFT, FIRE, RIGHT and DOWN are the number keys 2, 4, 5, 6 and 8, given by their character
    * codes.
    */
   static final int UP = 50;
   static final int LEFT = 52;
   static final int FIRE = 53;
   static final int RIGHT = 54;
   static final int DOWN = 56;

   private Emulator() {
   }

   static void start() {
      // A game that is already running is reused, so every test in a class plays the same game.
      if (canvas() != null) {
         return;
      }
      // Headless blocks until the MIDlet ends, so it runs on its own daemon thread, which does not
      // keep the JVM alive. The 240x320 device matches the capture image used in texts().
      Thread thread = new Thread(() -> Headless.main(new String[]{
         "--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320", "DCloop3d"}));
      thread.setDaemon(true);
      thread.start();
      // State 0 is the menus, the state that onMenu checks for.
      waitFor(() -> canvas() != null && state() == 0, 10000);
   }

   static Canvas canvas() {
      try {
         // Any RuntimeException from this lookup, such as one before the MIDlet is up or after it
         // has ended, is read as no canvas.
         return (Canvas)MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
      } catch (RuntimeException e) {
         return null;
      }
   }

   /**
    * The canvas handlers are called directly on the test thread.
    */
   static void press(int key) {
      ((GameView)canvas()).keyPressed(key);
   }

   static void release(int key) {
      ((GameView)canvas()).keyReleased(key);
   }

   static void key(int key) {
      press(key);
      // The key is held for 40 ms. Release is skipped when the key has closed the game, and the
      // 160 ms afterwards gives the game frames to react before the next key.
      pause(40);
      if (canvas() != null) {
         release(key);
      }
      pause(160);
   }

   static int state() {
      return (Integer)get(DCloop3d.class, "screenState");
   }

   static int screen() {
      return (Integer)get(DCloop3d.class, "currentScreen");
   }

   static boolean onMenu(int screen) {
      // A menu only counts as shown when no screen change is pending or queued, so a wait never
      // ends in the middle of a transition.
      return state() == 0 && screen() == screen && (Integer)get(DCloop3d.class, "pendingScreen") == -1
         && (Integer)get(DCloop3d.class, "nextScreen") == -1;
   }

   static Menu menu(int screen) {
      return ((Menu[])get(DCloop3d.class, "menus"))[screen];
   }

   static boolean message() {
      return (Boolean)get(DCloop3d.class, "messageShown");
   }

   /**
    * The texts that a frame of the game draws, soft-key labels left out.
    */
   static List<String> texts() {
      TextCapture capture = new TextCapture(Image.createImage(240, 320).getGraphics());
      GameBase.getInstance().paint(capture);
      return capture.texts;
   }

   /** A Graphics that draws into an image and keeps every string it is given. */
   private static final class TextCapture extends Graphics {
      final List<String> texts = new ArrayList<>();
      private final Graphics g;

      TextCapture(Graphics g) {
         this.g = g;
      }

      @Override public void drawString(String s, int x, int y, int a) { keep(s); g.drawString(s, x, y, a); }
      // a text drawn twice in a row is its shadow
      private void keep(String s) {
         // Only the last kept text is compared, so the same text drawn again after a different one
         // is kept again.
         if (texts.isEmpty() || !texts.get(texts.size() - 1).equals(s)) {
            texts.add(s);
         }
      }

      @Override public void drawSubstring(String s, int o, int n, int x, int y, int a) { keep(s.substring(o, o + n)); }
      @Override public void clipRect(int x, int y, int w, int h) { g.clipRect(x, y, w, h); }
      @Override public void setClip(int x, int y, int w, int h) { g.setClip(x, y, w, h); }
      @Override public int getClipX() { return g.getClipX(); }
      @Override public int getClipY() { return g.getClipY(); }
      @Override public int getClipWidth() { return g.getClipWidth(); }
      @Override public int getClipHeight() { return g.getClipHeight(); }
      @Override public void translate(int x, int y) { g.translate(x, y); }
      @Override public int getTranslateX() { return g.getTranslateX(); }
      @Override public int getTranslateY() { return g.getTranslateY(); }
      @Override public void setColor(int c) { g.setColor(c); }
      @Override public void setColor(int r, int gr, int b) { g.setColor(r, gr, b); }
      @Override public int getColor() { return g.getColor(); }
      @Override public void setFont(Font f) { g.setFont(f); }
      @Override public Font getFont() { return g.getFont(); }
      @Override public void drawImage(Image i, int x, int y, int a) { g.drawImage(i, x, y, a); }
      @Override public void drawRegion(Image i, int sx, int sy, int w, int h, int t, int x, int y, int a) { g.drawRegion(i, sx, sy, w, h, t, x, y, a); }
      @Override public void drawLine(int a, int b, int c, int d) { g.drawLine(a, b, c, d); }
      @Override public void drawRect(int x, int y, int w, int h) { g.drawRect(x, y, w, h); }
      @Override public void fillRect(int x, int y, int w, int h) { g.fillRect(x, y, w, h); }
      @Override public void drawRoundRect(int x, int y, int w, int h, int a, int b) { g.drawRoundRect(x, y, w, h, a, b); }
      @Override public void fillRoundRect(int x, int y, int w, int h, int a, int b) { g.fillRoundRect(x, y, w, h, a, b); }
      @Override public void drawArc(int x, int y, int w, int h, int s, int a) { g.drawArc(x, y, w, h, s, a); }
      @Override public void fillArc(int x, int y, int w, int h, int s, int a) { g.fillArc(x, y, w, h, s, a); }
      @Override public void fillTriangle(int a, int b, int c, int d, int e, int f) { g.fillTriangle(a, b, c, d, e, f); }
      @Override public void drawRGB(int[] d, int o, int l, int x, int y, int w, int h, boolean a) { g.drawRGB(d, o, l, x, y, w, h, a); }
   }

   /** Whether the frame shows text, which may be wrapped over several lines. */
   static boolean shows(String text) {
      // A line break in a text is the two characters backslash and n. Both these and the wrapped
      // lines become single spaces, so "A\nB" drawn on two lines still matches.
      return String.join(" ", texts()).contains(text.replace("\\n", " "));
   }

   static String softKey(boolean left) {
      // The labels are read from GameView's fields, since texts() leaves the soft keys out.
      return (String)get(GameView.class, left ? "leftLabel" : "rightLabel");
   }

   static Object get(Class<?> type, String name) {
      try {
         // Only static fields work, because the value is read with a null instance. Any lookup
         // failure surfaces as an IllegalStateException.
         Field field = type.getDeclaredField(name);
         field.setAccessible(true);
         return field.get(null);
      } catch (ReflectiveOperationException e) {
         throw new IllegalStateException(e);
      }
   }

   static void pause(long ms) {
      try {
         Thread.sleep(ms);
      } catch (InterruptedException e) {
         throw new IllegalStateException(e);
      }
   }

   static void waitFor(BooleanSupplier condition, long timeoutMs) {
      waitFor(condition, timeoutMs, false);
   }

   /** Waits; a player dismissing each hint that comes up on the way when dismiss is set. */
   static void waitFor(BooleanSupplier condition, long timeoutMs, boolean dismiss) {
      // The condition is always tried once before the deadline is checked. A key(FIRE) that closes
      // a hint takes 200 ms, and that time counts against the timeout.
      long end = System.currentTimeMillis() + timeoutMs;
      while (!condition.getAsBoolean()) {
         if (dismiss && message()) {
            key(FIRE);
         }
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out: state " + state() + ", screen " + screen());
         }
         pause(20);
      }
   }

   /**
    * The first run: sound prompt (No; one language is offered, so no language grid), splash and
    * loading, the demo, which any key leaves for the main menu.
    */
   static void toMainMenu() {
      start();
      waitFor(() -> onMenu(1), 3000);
      // The right soft key answers No, so sound starts off, which OptionsTest relies on. The 15 s
      // wait covers the splash and the loading before the demo (state 9).
      key(RIGHT_SOFT);
      waitFor(() -> state() == 9, 15000);
      key(FIRE);
      waitFor(() -> onMenu(2), 3000);
   }

   /**
    * Rides as a careful player: holds 6 below the cruising speed and lets go above it, and
    * dismisses each hint, until the ride ends or its tally starts.
    */
   static void ride(float cruise, long timeoutMs) {
      // This is the game's own RaceState, so each pass reads the current velocity.
      RaceState train = (RaceState)get(GameLogic.class, "train");
      boolean held = false;
      long end = System.currentTimeMillis() + timeoutMs;
      while (state() == 2 && !(Boolean)get(DCloop3d.class, "tallyActive")) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("the ride did not end");
         }
         if (message()) {
            key(FIRE);
            // RIGHT counts as let go after a hint, so on the next pass it is pressed again if the
            // train is below cruise.
            held = false;
         } else if (held != train.velocity < cruise) {
            held = !held;
            if (held) {
               press(RIGHT);
            } else {
               release(RIGHT);
            }
         }
         pause(10);
      }
      // The key is let go so that the next screen does not start with RIGHT stuck down.
      if (held) {
         release(RIGHT);
      }
   }

   /**
    * During a ride: the key sequence 5,6,6,7,7,8,7,4, then 2 (3 stars) or 8 (5 stars) ends it.
    */
   static void cheat(int last) {
      // GameLogic.state 2 means the train is riding. Hints are closed while waiting.
      waitFor(() -> GameLogic.state == 2, 10000, true);
      // The sequence is sent again until the game sets cheatUnlocked, with any hint closed first,
      // so a run cut short by a hint is retried.
      while (!(Boolean)get(DCloop3d.class, "cheatUnlocked")) {
         waitFor(() -> !message(), 3000, true);
         // These are the character codes of the digits, e.g. 53 for 5 and 52 for 4.
         for (int key : new int[]{53, 54, 54, 55, 55, 56, 55, 52}) {
            key(key);
         }
      }
      // The last key stays held until the tally starts.
      press(last);
      waitFor(() -> (Boolean)get(DCloop3d.class, "tallyActive"), 3000);
      release(last);
   }

   /**
    * From the main menu: Play, the trial notice, the tutorial on the first time, the worlds and
    * the first level of the first world, its preview while it loads, and the ride's start.
    */
   static void toFirstRide() {
      choose(2, 1);
      // State 10 is the trial notice shown after Play.
      waitFor(() -> state() == 10, 3000);
      key(LEFT_SOFT);
      waitFor(() -> onMenu(25) || onMenu(8), 3000);
      // Screen 25, the tutorial, comes up only the first time. Its left soft key leads to screen
      // 27, whose hint FIRE closes.
      if (screen() == 25) {
         key(LEFT_SOFT);
         waitFor(() -> onMenu(27) && message(), 3000);
         key(FIRE);
      }
      // Row 1 on screen 8 is the first world and row 1 on screen 9 is its first level. Screen 23
      // is the preview.
      choose(8, 1);
      choose(9, 1);
      waitFor(() -> onMenu(23), 3000);
      key(LEFT_SOFT);
      waitFor(() -> state() == 2, 3000);
   }

   /**
    * Chooses the highlighted entry of the menu on screen with the Select soft key, after moving
    * the highlight to row.
    */
   static void choose(int screen, int row) {
      waitFor(() -> onMenu(screen), 5000);
      Menu menu = menu(screen);
      // The highlight moves at most 20 times, so a row it cannot reach ends the loop, and Select
      // then takes whatever is highlighted.
      for (int i = 0; i < 20 && menu.selectedIndex != row; i++) {
         key(menu.selectedIndex < row ? DOWN : UP);
      }
      key(LEFT_SOFT);
   }
}
