/*
 * Implements a gate screen that counts launches in the "pc" record, caps play by launch count
 * (string 12) and by playing time in seconds (string 11), and can open a link (string 10) on a
 * background thread. Four menus, one per state, are built on the first update after a reset. Texts
 * and soft keys are chosen from the limits and from whether a link exists. The caller runs update
 * and tick each frame and forwards keys and pointer input. A nonzero result from update (4 or 3,
 * where 3 also calls destroyApp) resets the screen to state 0 and drops its menus.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LinkPrompt implements Runnable {
   private Menu menu;
   private Menu[] menus;
   private String linkUrl;
   /**
    * Indexes menus; update reopens the menu whenever this changes.
    */
   private int state = 0;
   /**
    * The link thread sets linkFinished and update polls it.
    */
   private boolean linkStarted;
   private boolean linkFinished;
   /**
    * Grows only while timing is on and a time limit is set.
    */
   private int elapsedMs;
   private int timeLimitMs;
   private boolean timing;
   private int playCount;
   private int maxPlays;
   private boolean hasLink;
   private Image[] images;

   public LinkPrompt() {
      this.linkUrl = GameView.getString(10);
      // The value "nolink" disables every link soft key.
      this.hasLink = !"nolink".equals(this.linkUrl);
      String limit;
      if ((limit = GameView.getString(11)) != null) {
         // Seconds to milliseconds: "300" gives 300000. A value that is not a number throws
         // NumberFormatException out of the constructor.
         this.timeLimitMs = Integer.parseInt(limit) * 1000;
      }

      String plays;
      if ((plays = GameView.getString(12)) != null) {
         this.maxPlays = Integer.parseInt(plays);
         // A limit of 0 turns the launch count off, and the record is then neither read nor
         // written.
         if (this.maxPlays != 0) {
            // play counter kept in the "pc" record
            byte[] record;
            if ((record = GameView.readRecord("pc")) != null) {
               this.playCount = record[0];
            } else {
               record = new byte[1];
            }

            this.playCount++;
            record[0] = (byte)this.playCount;
            // Saving is turned on first so the count is written even if saves were off.
            GameView.setSaveEnabled(true);
            GameView.writeRecord("pc", record);
            // With maxPlays 5, the sixth launch brings the count to 6 and opens in state 1.
            if (this.playCount > this.maxPlays) {
               this.state = 1;
            }
         }
      }
   }

   public final boolean handleAction(int action) {
      // Action 2 turns saving off and rechecks the launch limit. Action 3 moves to state 3 and
      // action 4, after stopping the timer, to state 2; both return true. Every other action
      // returns false.
      if (action == 2) {
         GameView.setSaveEnabled(false);
         if (this.playCount > this.maxPlays) {
            this.state = 1;
         }
      } else {
         if (action == 3) {
            this.state = 3;
            return true;
         }

         if (action == 4) {
            this.timing = false;
            this.state = 2;
            return true;
         }
      }

      return false;
   }

   public final int update(int deltaMs) {
      int result = 0;
      boolean quit = false;
      if (this.menus == null) {
         this.buildMenus();
      }

      // The first update after a state change only opens that state's menu, so a selection takes
      // effect on the next frame.
      if (this.menu != null && this.menu == this.menus[this.state]) {
         int[] selection;
         if ((selection = this.menu.update(deltaMs)) != null) {
            if (selection[1] == 19) {
               if (this.state == 3) {
                  // Continuing from state 3 restarts the timer.
                  this.timing = true;
               }

               result = 4;
            } else {
               if (selection[1] == 24) {
                  if (!this.linkStarted) {
                     this.linkStarted = true;
                     // The link opens on its own thread so update keeps running; linkStarted
                     // blocks a second thread.
                     new Thread(this).start();
                  }
               } else if (selection[1] == 5) {
                  this.timing = true;
                  result = 4;
               } else if (selection[1] == 6) {
                  result = 3;
                  quit = true;
               }
            }
         }
      } else {
         this.menu = this.menus[this.state];
         this.menu.open();
      }

      // A finished link ends the screen with result 3 and quits, whatever was selected.
      if (this.linkStarted && this.linkFinished) {
         result = 3;
         this.linkStarted = false;
         quit = true;
      }

      if (result != 0) {
         // The menus are rebuilt on the next update, so their texts reflect the current counts and
         // language.
         this.state = 0;
         GameView.clearCommands();
         this.menu = null;
         this.menus = null;
      }

      if (quit) {
         try {
            GameBase.getInstance().destroyApp(false);
         } catch (Exception e) {
         }
      }

      return result;
   }

   public final void drawMenu(Graphics g) {
      if (this.menu != null) {
         // The whole screen is filled red behind the menu.
         g.setColor(16711680);
         g.fillRect(0, 0, GameView.getScreenWidth(), GameView.getScreenHeight());
         this.menu.draw(g, 0, 0);
      }

   }

   public final void handleKey(int key, int type) {
      if (this.menu != null) {
         this.menu.handleKey(key, type);
      }

   }

   public final void handlePointer(int x, int y) {
      if (this.menu != null) {
         this.menu.pointer(x, y);
      }

   }

   public final void tick(int deltaMs) {
      // Passing the limit moves to state 1, stops the timer and sets the game state to 5.
      if (this.timing && this.timeLimitMs != 0) {
         this.elapsedMs += deltaMs;
         (new StringBuffer().append("time:")).append(this.elapsedMs).toString();
         if (this.elapsedMs > this.timeLimitMs) {
            this.state = 1;
            this.timing = false;
            GameBase.getInstance().setState(5);
         }
      }

   }

   public final String getTitle() {
      return GameView.getText(245);
   }

   public final void run() {
      this.linkFinished = false;
      // Blocks this thread until openUrl returns.
      GameBase.openUrl(this.linkUrl);
      this.linkFinished = true;
   }

   private void buildMenus() {
      // Image id 65557 is entry 21 of pack "r1".
      this.images = new Image[]{GameView.loadImage(65557)};
      String introText = GameView.getText(239);
      String timeoutText = GameView.getText(236);
      String[] timeoutArgs = new String[]{(new StringBuffer()).append("").append(this.timeLimitMs / 1000).toString()};
      timeoutText = GameView.formatText(timeoutText, timeoutArgs);
      String limitText;
      if (this.maxPlays > 0) {
         // Shows the plays left, including this one: with maxPlays 5 and playCount 2 the value is
         // 4. "\\n" appends a backslash and an n, not a newline character.
         introText = (new StringBuffer()).append(introText).append("\\n").append(GameView.formatText(GameView.getText(242), new String[]{(new StringBuffer()).append("").append(this.maxPlays - this.playCount + 1).toString()})).toString();
         if (this.playCount > this.maxPlays) {
            limitText = GameView.getText(241);
         } else {
            limitText = (new StringBuffer()).append(GameView.getText(240)).append("\\n").toString();
         }
      } else {
         limitText = (new StringBuffer()).append(GameView.getText(240)).append("\\n").toString();
      }

      String expiredText;
      String upsellText;
      if (this.hasLink) {
         // Rank 0 makes addCommand put the link item on the left in mode 0.
         GameView.registerCommand(24, 247, null, 0);
         expiredText = (new StringBuffer()).append(limitText).append("\\n").append(GameView.getText(243)).toString();
         upsellText = GameView.getText(246);
      } else {
         expiredText = (new StringBuffer()).append(limitText).append("\\n").append(GameView.getText(244)).toString();
         upsellText = GameView.getText(244);
      }

      this.menus = new Menu[4];
      this.menus[0] = GameBase.getInstance().createMenu();
      this.menus[0].setup(1, 2, 1);
      this.menus[0].setTitle(GameView.getText(2), null, 1);
      this.menus[0].setItem(0, 1, null, this.images, 0);
      this.menus[0].setItem(1, 1, introText, null, 0);
      this.menus[0].setSoftKey(19, 0);
      this.menus[0].layout(GameView.getScreenWidth(), GameView.getScreenHeight());
      this.menus[1] = GameBase.getInstance().createMenu();
      this.menus[1].setup(1, 2, 1);
      this.menus[1].setTitle(GameView.getText(2), null, 1);
      this.menus[1].setItem(0, 1, null, this.images, 0);
      this.menus[1].setItem(1, 1, expiredText, null, 0);
      if (this.hasLink) {
         this.menus[1].setSoftKey(24, 0);
      }

      this.menus[1].setSoftKey(6, 1);
      this.menus[1].layout(GameView.getScreenWidth(), GameView.getScreenHeight());
      this.menus[2] = GameBase.getInstance().createMenu();
      this.menus[2].setup(1, 2, 1);
      this.menus[2].setTitle(GameView.getText(2), null, 1);
      this.menus[2].setItem(0, 1, null, this.images, 0);
      this.menus[2].setItem(1, 1, upsellText, null, 0);
      if (this.hasLink) {
         this.menus[2].setSoftKey(24, 0);
      }

      // When the launch limit is exceeded, soft key 6 (quit) replaces soft key 5 (continue).
      if (this.playCount > this.maxPlays) {
         this.menus[2].setSoftKey(6, 1);
      } else {
         this.menus[2].setSoftKey(5, 1);
      }

      this.menus[2].layout(GameView.getScreenWidth(), GameView.getScreenHeight());
      this.menus[3] = GameBase.getInstance().createMenu();
      this.menus[3].setup(1, 2, 1);
      this.menus[3].setTitle(GameView.getText(2), null, 1);
      this.menus[3].setItem(0, 1, null, this.images, 0);
      this.menus[3].setItem(1, 1, timeoutText, null, 0);
      this.menus[3].setSoftKey(19, 0);
      this.menus[3].setSoftKey(6, 1);
      this.menus[3].layout(GameView.getScreenWidth(), GameView.getScreenHeight());

      // All four menus are set to neither wrap nor scroll.
      for(int index = 0; index < this.menus.length; ++index) {
         this.menus[index].wrapAround = false;
         this.menus[index].scrolling = false;
      }

   }
}
