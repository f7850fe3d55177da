/*
 * Runs a three-world, ten-level ride game as one static state machine. handleKey and onEvent
 * record input and requests, update advances whichever screenState is active, and paint draws that
 * same state, with an optional message box layered on top. Screen changes are two-step requests:
 * setNextScreen names the next screenState and setPendingScreen names the menu to open, and update
 * applies the first and then the second, so a request made during one frame takes effect at the
 * start of the next. Player progress lives in the world-by-level arrays and is written to record
 * "c", while sound and language go to record "s". Stars come from the best score measured against
 * LevelData's target, and every third star in a world opens one more level or, at the end, the
 * next world.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The instance methods work only on static fields, so every instance shares all game state.
 */
public class DCloop3d extends GameBase {
   /**
    * Requested value for screenState. applyScreenRequest copies it over at the start of the next
    * update and then resets it to -1, which means no request. Its initial 0 makes the first update
    * enter the menu state.
    */
   private static int nextScreen;
   /**
    * Selects the branch that update, paint and handleKey take: 0 menus, 1 intro and asset loading,
    * 2 the ride, 4 high scores, 6 a transition, 7 loading a level, 8 loading the demo, 9 the demo,
    * 10 the event screen.
    */
   private static int screenState;
   /**
    * screenState saved by event 0, so that event 1 restores a hidden message only if the pause
    * happened on a menu.
    */
   private static int previousState;
   /**
    * Menus indexed by screen number, with 29 slots. Because currentScreen and pendingScreen index
    * into it, handleCommand can use a command from 1 to 28 directly as a screen number.
    */
   private static Menu[] menus;
   /**
    * Screen that Back (menu result 5) returns to, per menu. buildMenus fills it, and any slot it
    * never sets stays 0.
    */
   private static int[] parentMenus;
   /**
    * Menu screen waiting to open. applyPendingScreen uses it only while screenState is 0, so a
    * menu requested together with a loading state such as 7 waits until loading ends. -1 means
    * nothing is pending.
    */
   private static int pendingScreen;
   /**
    * Menu that receives keys, updates and drawing in state 0. Several checks in update, drawScreen
    * and handleKey also read it while other states run.
    */
   private static int currentScreen;
   /**
    * One-row overlay shown by showMessage. update ticks it and paint draws it last, at messageX
    * and messageY, above whatever state is active.
    */
   private static Menu messageBox;
   private static boolean messageShown = false;
   /**
    * Set by event 0 when a message was up, so that event 1 or the resume command 108 can bring the
    * message back.
    */
   private static boolean resumeMessage = false;
   /**
    * Set when resume command 108 restores a message, so that entering the ride posts only command
    * 1, the command that dismisses that message.
    */
   private static boolean pendingTutorial = false;
   /**
    * Picks the wide layout in layoutMessage. Every showMessage call sets it again.
    */
   private static boolean wideMessage = false;
   private static String messageText = "";
   private static Image[] splashImages;
   /**
    * Resource ids, loaded in this order into logoImages. Menus pick icons by their position in
    * that array, so the entries must keep their order.
    */
   private static final int[] logoImageIds = new int[]{65585, 65586, 65587, 65588, 65589, 65590, 65591, 65592, 65593, 65594, 65595, 65596, 65597, 65598, 65599, 65600, 65601, 65602, 65603, 65604, 65605, 65606, 65607, 65608};
   /**
    * Three layer images per world, indexed [world][layer] by drawMap, which draws each layer along
    * the bottom edge of the screen.
    */
   private static final int[][] mapLayerIds = new int[][]{{65559, 65558, 65560}, {65561, 65562, 65563}, {65566, 65564, 65565}};
   /**
    * Per-world upward shift of layer 0 in drawMap. The same amount lowers the bottom of the sky
    * fill, so the fill ends exactly at the top of that layer.
    */
   private static final int[] mapOffsets = new int[]{30, 0, 10};
   /**
    * Per-world RGB fill for the area above the map layers.
    */
   private static final int[] backgroundColors = new int[]{9091317, 3355494, 10012152};
   /**
    * Loaded into arrowImages. paint draws entry 0 or 1 on the left (1 when leftPressed) and entry
    * 2 or 3 on the right (3 when rightPressed).
    */
   private static final int[] arrowImageIds = new int[]{65574, 65575, 65576, 65577};
   private static Image splashLogo;
   private static Image[] logoImages;
   private static Image[] arrowImages;
   private static Image[][] tileImages;
   private static Image iconImage;
   private static Image bonusImage;
   private static Image backgroundTile;
   private static Image treeImage;
   private static Image groundImage;
   private static Image starImage;
   private static Image starEmptyImage;
   private static Image starFullImage;
   /**
    * Whether paint shows the steering arrows in mode 1. It is saved with progress, and
    * resetProgress sets it to true.
    */
   private static boolean arrowsVisible;
   /**
    * Three frames of the marker drawn at the current terrain point by drawLevelPreview. Each frame
    * is shown for 100 ms of a 300 ms cycle.
    */
   private static final int[] markerImageIds = new int[]{65582, 65583, 65584};
   private static Image[] markerImages;
   /**
    * Milliseconds spent in the ride while GameLogic.triggersHint7 is true. Commands 151 and 102
    * reset it.
    */
   private static int rewardTimer;
   /**
    * Milliseconds of demo play. Once it passes 5000, paint shows bonusImage over the demo.
    */
   private static int demoTime;
   /**
    * Set by checkCheat. From then on saveProgress and submitScore return without doing anything,
    * and the 2 and 8 keys can end a mode-1 ride with a set score.
    */
   private static boolean cheatUnlocked = false;
   /**
    * Low four bits of each of the last eight pressed keys, with the newest in the lowest nibble.
    * checkCheat compares it with a fixed value.
    */
   private static int keyHistory;
   /**
    * partialReward and fullReward make updateRide treat the ride as finished. finishLevel then
    * replaces runScore with three fifths of the target or with the whole target, and clears the
    * flag.
    */
   private static boolean partialReward = false;
   private static boolean fullReward = false;
   /**
    * Texts per [world][level], filled by loadLevelTexts from the id tables below. levelNames
    * titles the level list and the preview; levelHints is shown as a message when a ride starts.
    */
   private static String[][] levelNames;
   private static String[][] levelHints;
   /**
    * Text ids of the level names. For each level, the hint table below holds the next id after the
    * name's id.
    */
   private static final int[][] levelNameIds = new int[][]{
      {53, 55, 57, 59, 61, 63, 65, 67, 69, 71},
      {73, 75, 77, 79, 81, 83, 85, 87, 89, 91},
      {93, 95, 97, 99, 101, 103, 105, 107, 109, 111}
   };
   private static final int[][] levelHintIds = new int[][]{
      {54, 56, 58, 60, 62, 64, 66, 68, 70, 72},
      {74, 76, 78, 80, 82, 84, 86, 88, 90, 92},
      {94, 96, 98, 100, 102, 104, 106, 108, 110, 112}
   };
   /**
    * Held-input bits: 1 left (key 4), 2 right (key 6), 4 the 2 key, 8 the 8 key, 0x10 fire (key
    * 5). The intro and the demo treat any set bit as a request to move on.
    */
   private static int inputFlags;
   public static final Font menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   public static TextRenderer textRenderer = null;
   private static OptionsScreen highScores;
   private static LinkPrompt eventScreen;
   /**
    * Milliseconds since the intro state was entered. applyScreenRequest resets it, and updateIntro
    * waits for 3000 before moving on.
    */
   public static int elapsedTime;
   /**
    * Shared slots. Slot 0 is the menu-music state (0 at start or after a pause, 1 armed, 2
    * playing). Slot 1 is the step of the intro or transition. Slot 2 means settings exist or a
    * language was chosen. Slot 3 means settings changed and are not yet saved. Slots 4 and 7 hold
    * the screenState and menu a transition leads to. Slots 5 and 6 hold the screenState and menu
    * to go to after the event screen.
    */
   private static int[] stateFlags = new int[8];
   /**
    * Number of stages in the longest multi-stage run. stageScores has one slot per stage, indexed
    * by stageNumber - 1. Menu 10 offers modes 2 to 4, which fit these four slots.
    */
   private static int maxRounds = 4;
   private static int[] stageScores = new int[DCloop3d.maxRounds];
   /**
    * Best score per [world][level]. Stars used for progress are derived from it through getStars
    * rather than stored.
    */
   private static int[][] levelScores = new int[3][10];
   /**
    * Times each level was started from the preview. applyPendingScreen uses a zero count to
    * preselect a newly opened, unplayed level, and buildStats uses the counts to find the most
    * played level.
    */
   private static int[][] playCounts = new int[3][10];
   /**
    * Which levels can be chosen. loadProgress and resetProgress always open world 0 level 0, and
    * unlockNextLevel opens the rest.
    */
   private static boolean[][] levelOpen = new boolean[3][10];
   /**
    * Per level, which of the five collectibles have ever been taken. finishLevel only sets entries
    * and never clears them.
    */
   private static boolean[][][] levelBonuses = new boolean[3][10][5];
   /**
    * Coins summed over all finished mode-1 runs, shown on the stats screen.
    */
   private static int totalCoins = 0;
   /**
    * Level indices opened by the last recordLevelResult, in two slots; newlyUnlockedCount says how
    * many are valid. buildUnlockMenu lists their names.
    */
   private static int[] newlyUnlocked = new int[2];
   private static int newlyUnlockedCount;
   /**
    * Score of the finished ride, taken when the tally starts. finishLevel may overwrite it with a
    * reward score before comparing it with the best.
    */
   private static int runScore;
   /**
    * Stars earned by runScore, drawn on result screen 11.
    */
   private static int resultStars = 0;
   /**
    * Best score before this run, captured by finishLevel so that refreshResultMenu can tell
    * whether the run set a new best.
    */
   private static int previousBest;
   /**
    * Set by unlockNextLevel when something opened. worldUnlocked says that what opened was the
    * next world's first level rather than a level in this world.
    */
   private static boolean levelUnlocked;
   private static boolean worldUnlocked;
   /**
    * Set when the world's star count passes 12 or 24 (halfwayNotice) or 6, 18 or 30
    * (milestoneNotice). buildUnlockMenu shows one of them, and milestoneNotice also lets hint 9
    * appear.
    */
   private static boolean halfwayNotice;
   private static boolean milestoneNotice;
   /**
    * Result flags from recordLevelResult. Command 140 uses them to choose between celebration
    * screen 22, the completion message, the unlock screens and the level list. celebrationShown,
    * allStarsShown and completionShown are saved, so each celebration appears once.
    */
   private static boolean allThreeStars = false;
   private static boolean celebrationShown = false;
   private static boolean allStarsShown = false;
   private static boolean allFiveStars = false;
   private static boolean lastLevelUnlocked = false;
   private static boolean completionShown = false;
   /**
    * True while the end-of-ride score tally or a replay runs. It swaps the ride's soft command
    * from 9 to 14 and makes paint draw the tally.
    */
   private static boolean tallyActive = false;
   /**
    * Set by command 14 during the tally, so the next updateRide treats the tally as done.
    */
   private static boolean skipRequested = false;
   /**
    * True until the first Play. While it is true, command 150 opens the introductory screen 25
    * instead of the world list. It is saved with progress.
    */
   private static boolean firstLaunch = true;
   /**
    * When false, entering the ride shows the level hint first. Retry, restart and resume set it so
    * the hint is not repeated.
    */
   private static boolean hintShown = false;
   /**
    * Latched when GameLogic reports result 2 and kept until command 140 or 141 clears it, so a
    * later finish still counts as a failure.
    */
   private static boolean levelFailed = false;
   /**
    * Hides the score tally during a replay started by command 144.
    */
   private static boolean hudHidden = false;
   /**
    * Marks a replay of a finished run; updateRide then skips recordLevelResult, so the replay
    * cannot change progress.
    */
   private static boolean replayMode = false;
   /**
    * Load step, 0 to 6. States 7 and 8 call GameLogic.loadLevel once per frame with it, and paint
    * shows it as a percentage.
    */
   private static int loadingStep = 0;
   /**
    * 10 * worldIndex + stageIndex, set when state 7 starts. For world 1 stage 4 this is 14.
    */
   private static int loadingLevel = 0;
   /**
    * Level within worldIndex, 0 to 9, set by the level commands 120 to 129.
    */
   public static int stageIndex;
   public static int worldIndex;
   /**
    * 1 means single-level play with stars and progress. 2 to 4 are the multi-stage modes, where
    * that many stages are ridden in turn.
    */
   public static int gameMode;
   /**
    * 1-based stage of the current multi-stage run. It equals gameMode on the last stage.
    */
   private static int stageNumber;
   /**
    * World and level opened by the last unlockNextLevel, used to preselect them and to pick the
    * world-unlocked text and map.
    */
   private static int unlockedWorld;
   private static int unlockedLevel;
   /**
    * hintsShown marks which of the ten one-time hints have been displayed, and hintTextIds maps a
    * hint index to its text id. hintsShown is saved with progress.
    */
   private static int hintCount = 10;
   private static boolean[] hintsShown = new boolean[DCloop3d.hintCount];
   private static int[] hintTextIds = new int[]{147, 148, 149, 150, 151, 152, 153, 154, 155, 156};
   /**
    * Top-left corner of the message box, computed by layoutMessage.
    */
   private static int messageX;
   private static int messageY;
   /**
    * titleY is where the level list draws the selected level's stars, and bottomY is the top of
    * the level list below them. buildMenus computes both.
    */
   private static int titleY = 0;
   /**
    * Y of the stars on result screen 11, set by refreshResultMenu.
    */
   private static int statusY = 0;
   /**
    * Y of the star total bar on the world and level screens, set by buildLevelStatus.
    */
   private static int stageBarY = 0;
   private static int bottomY = 0;
   /**
    * Header drawn above the level list on screen 9.
    */
   private static Menu stageHeader;
   /**
    * Title bar drawn above the main menu on screen 2. mainMenuY is its height and is used to place
    * menus[2] below it.
    */
   private static Menu mainMenu;
   private static int mainMenuY = 0;
   /**
    * Per burst, 40 particles. The even index holds a position in 1/256 pixel, and the odd index
    * after it holds that particle's velocity.
    */
   private static int[][] particleX;
   private static int[][] particleY;
   /**
    * Per burst: whether it is drawing, the milliseconds until it restarts, and its colour.
    */
   private static boolean[] burstActive;
   private static int[] burstTimers;
   private static int[] burstColors;
   /**
    * Language pairs from GameView for the language grid. Entry [i][0] labels grid item i, and
    * [i][1] replaces label 0 while item i is selected.
    */
   private static String[][] gridLanguages;
   /**
    * Grid selection last shown. -1 forces the first update to set the label.
    */
   private static int lastSelection = -1;
   /**
    * Milliseconds used for map scrolling, particle drift and marker frames. It is reset when the
    * world-unlocked screen opens.
    */
   private static int animationTime = 0;
   /**
    * Milliseconds spent in the ride, saved with progress and shown by buildStats.
    */
   private static int totalPlayTime = 0;
   /**
    * Milliseconds on the level preview, wrapped by drawLevelPreview to one pass along the track.
    */
   private static int previewTime = 0;
   /**
    * Milliseconds since the tally began; drawScoreTally caps it at 5000.
    */
   private static int tallyTime = 0;
   /**
    * Music calls run only while this is negative.
    */
   private static long soundDelay = -1000L;
   /**
    * Set from inputFlags by updateRide on every ride frame, and read by paint to draw the pressed
    * arrow.
    */
   public static boolean rightPressed = false;
   public static boolean leftPressed = false;

   /**
    * Returns a fresh Menu with default settings.
    */
   public final Menu createMenu() {
      return new Menu();
   }

   /**
    * Message box with one row, no frame and a fixed dark background. It is reused for every
    * message.
    */
   private static void initMessageMenu() {
      messageBox = new Menu();
      messageBox.setup(2, 1, 1);
      messageBox.framed = false;
      messageBox.backgroundColor = 394758;
   }

   /**
    * showMessage clears the soft commands before layoutMessage adds command 1, so while the
    * message is up the only soft command is the one that dismisses it.
    */
   private static void showMessage(String text, boolean wide) {
      GameView.clearCommands();
      wideMessage = wide;
      messageShown = true;
      messageText = text;
      layoutMessage(messageText);
   }

   /**
    * Lays the message out in one of two sizes. For a 240 x 320 screen, the wide box is 180 x 192
    * at x 30, and the narrow one is 192 x 160 at x 24. Both start just below the height of
    * menus[27], the wide one 4 pixels lower, so buildMenus must have run before any message is
    * shown.
    */
   private static void layoutMessage(String text) {
      messageBox.setItem(0, 1, text, null, -1);
      int width = GameView.getScreenWidth();
      int height = GameView.getScreenHeight();
      int boxWidth;
      int boxHeight;
      if (wideMessage) {
         int margin = width >> 3;
         messageY = DCloop3d.menus[27].getHeight() + 5 + 4;
         messageX = margin;
         boxWidth = width - (margin << 1);
         boxHeight = height * 3 / 5;
      } else {
         boxWidth = width * 4 / 5;
         boxHeight = height / 2;
         messageX = (width - boxWidth) >> 1;
         messageY = DCloop3d.menus[27].getHeight() + 5;
      }

      messageBox.layout(boxWidth, boxHeight);
      messageBox.open();
      GameView.addCommand(1, 0);
   }

   /**
    * Each hint appears at most once per saved progress, and only in single-level mode.
    * resetProgress clears the record of shown hints.
    */
   private static void showHint(int index) {
      if (!hintsShown[index] && gameMode == 1) {
         showMessage(GameView.getText(hintTextIds[index]), false);
         hintsShown[index] = true;
      }

   }

   public final void handleKey(int key, int type) {
      // With a message up, every input goes to the message box, and inputFlags is cleared so that
      // no held direction survives the message.
      if (messageShown) {
         inputFlags = 0;
         // Command 1 or the 5 key closes the message.
         if (type == 3 && key == 1 || type == 0 && GameView.mapKey(key) == Canvas.KEY_NUM5) {
            messageShown = false;
            // On a menu, closing the message also sends command 1 to that menu. The early return
            // also leaves this key out of keyHistory.
            if (screenState != 2) {
               if (screenState == 0) {
                  menus[currentScreen].handleKey(1, 3);
               }

               return;
            }

            // In the ride, the soft command removed by showMessage is put back: 14 to skip the
            // tally, otherwise 9 for the pause menu.
            GameView.clearCommands();
            if (tallyActive) {
               GameView.addCommand(14, 0);
            } else {
               GameView.addCommand(9, 0);
            }
         } else {
            DCloop3d.messageBox.handleKey(key, type);
         }
      } else {
         switch(screenState) {
            case 0:
               // A key press on a menu after a pause rearms menu music, which applyPendingScreen
               // starts on the next screen change.
               if (stateFlags[0] == 0) {
                  stateFlags[0] = 1;
               }

               // On these screens the 5 key also acts as command 1, whose result 1
               // handleMenuResult uses to move on. The key itself is still passed to the menu
               // below.
               if (type == 0 && GameView.mapKey(key) == Canvas.KEY_NUM5) {
                  switch(currentScreen) {
                     case 11:
                     case 16:
                     case 22:
                     case 23:
                     case 25:
                     case 28:
                        menus[currentScreen].handleKey(1, 3);
                        break;
                     default:
                        break;
                  }
               }

               menus[currentScreen].handleKey(key, type);
               break;
            case 1:
               if (type == 0) {
                  // Any press sets input, which lets updateIntro leave the splash before 3000 ms
                  // once loading is done.
                  inputFlags |= 0x10;
               }

               updateIntro();
               break;
            case 2:
               // A press sets and a release clears one direction bit: 4 sets 1, 6 sets 2, 2 sets
               // 4, 8 sets 8 and 5 sets 0x10.
               if (type == 0) {
                  switch(GameView.mapKey(key)) {
                     case Canvas.KEY_NUM2:
                        inputFlags |= 4;
                        break;
                     case Canvas.KEY_NUM4:
                        inputFlags |= 1;
                        break;
                     case Canvas.KEY_NUM5:
                        inputFlags |= 0x10;
                        break;
                     case Canvas.KEY_NUM6:
                        inputFlags |= 2;
                        break;
                     case Canvas.KEY_NUM8:
                        inputFlags |= 8;
                        break;
                     default:
                        break;
                  }
               }

               if (type == 1) {
                  switch(GameView.mapKey(key)) {
                     case Canvas.KEY_NUM2:
                        inputFlags &= ~4;
                        break;
                     case Canvas.KEY_NUM4:
                        inputFlags &= ~1;
                        break;
                     case Canvas.KEY_NUM5:
                        inputFlags &= ~0x10;
                        break;
                     case Canvas.KEY_NUM6:
                        inputFlags &= ~2;
                        break;
                     case Canvas.KEY_NUM8:
                        inputFlags &= ~8;
                        break;
                     default:
                        break;
                  }
               }

               // Command 9 leaves the ride for pause menu 4. Command 14 during the tally asks
               // updateRide to finish the tally.
               if (type == 3) {
                  if (key == 9) {
                     setNextScreen(0);
                     setPendingScreen(4);
                  }

                  if (key == 14 && tallyActive) {
                     skipRequested = true;
                  }
               }
               break;
            case 4:
               highScores.handleKey(key, type);
               break;
            case 9:
               // Fire or command 14 during the demo sets input, which makes updateDemo return to
               // the main menu.
               if (type == 0 && GameView.mapKey(key) == Canvas.KEY_NUM5 || type == 3 && key == 14) {
                  inputFlags |= 0x10;
               }
               break;
            case 10:
               eventScreen.handleKey(key, type);
               break;
            default:
               break;
         }
      }

      // Remember the low nibble of every pressed key for the cheat sequence
      if (type == 0) {
         // Eight presses fill the 32-bit value, and older keys shift out at the top.
         keyHistory <<= 4;
         keyHistory |= key & 15;
      }

   }

   /**
    * Event 2 is startup. It chooses the language menu when no settings exist and several languages
    * are offered, or "p" names no language.
    */
   public final void onEvent(int event) {
      if (event == 2) {
         loadSettings();
         if (stateFlags[2] == 0 && GameView.getString(7) != null && GameView.getLanguages().length < 2) {
            stateFlags[2] = 1;
         }

         // Only the splash images, fonts and soft commands load here. The remaining assets load in
         // the intro state, in updateIntro.
         loadLogo();
         initFonts();
         registerCommands();
         // The arrays are created here, before any menu is built. buildMenus keeps this array and
         // fills its slots.
         menus = new Menu[29];
         parentMenus = new int[29];
         // Screen 0 is the language grid and screen 1 the sound question. In both cases nextScreen
         // 0 makes the first update enter the menu state.
         if (stateFlags[2] == 0) {
            buildMenu(0);
            setPendingScreen(0);
            setNextScreen(0);
         } else {
            buildMenu(1);
            setPendingScreen(1);
            setNextScreen(0);
         }
      }

      // Event 0 releases held keys and clears the music state. A ride is left for the pause menu,
      // a menu forgets its held key, and a visible message is hidden but remembered.
      if (event == 0) {
         Menu.releaseKeys();
         stateFlags[0] = 0;
         if (screenState == 2) {
            setNextScreen(0);
            setPendingScreen(4);
         } else if (screenState == 0) {
            menus[currentScreen].heldKey = 0;
         }

         resumeMessage = messageShown;
         previousState = screenState;
         messageShown = false;
      }

      // Event 1 releases keys again. A message hidden by event 0 on a menu comes back at once; one
      // hidden during a ride waits for resume command 108.
      if (event == 1) {
         Menu.releaseKeys();
         if (resumeMessage && previousState == 0) {
            messageShown = true;
            resumeMessage = false;
         }
      }

      // Event 5 drops any message and opens the event screen, which afterwards returns to
      // screenState 0 and menu 2.
      if (event == 5) {
         messageShown = false;
         setNextScreen(10);
         stateFlags[5] = 0;
         stateFlags[6] = 2;
      }

   }

   /**
    * A single language entry built from texts 48 and 49.
    */
   public final String[][] getLanguages() {
      return new String[][]{{GameView.getText(48), GameView.getText(49)}};
   }

   /**
    * Decimal text of the value.
    */
   public final String formatNumber(int value) {
      return "" + value;
   }

   /**
    * Rebuilds result-actions menu 12. Row 0 is an empty type-6 row, then continue (140),
    * optionally retry (141), then replay (144). With retry the rows are 0 to 3 and callers select
    * row 2, the retry row. Without it, replay takes row 2 and callers select row 1, continue.
    */
   private static void buildResultMenu(boolean withRetry) {
      int row = 0;
      menus[12].setup(0, 4, 0);
      if (levelFailed) {
         menus[12].setTitle(GameView.getText(32), null, 0);
      } else {
         menus[12].setTitle(GameView.getText(31), null, 0);
      }

      menus[12].setItem(row++, 6, null, null, -1);
      menus[12].setItem(row++, 0, GameView.getText(34), new Image[]{logoImages[4], logoImages[4], logoImages[9]}, 140);
      if (withRetry) {
         menus[12].setItem(row++, 0, GameView.getText(24), new Image[]{logoImages[13], logoImages[13], logoImages[9]}, 141);
      }

      menus[12].setItem(row, 0, GameView.getText(36), new Image[]{logoImages[22], logoImages[22], logoImages[9]}, 144);
      menus[12].layout(GameView.getScreenWidth(), GameView.getScreenHeight());
      menus[12].setSoftKey(0, 0);
   }

   /**
    * Blanks rows 0 to 4 of unlock menu 16, so that lines from an earlier, longer unlock list do
    * not remain.
    */
   private static final void clearUnlockMenu() {
      int row = 0;

      for(int i = 0; i < 5; ++i) {
         menus[16].setItem(row++, 1, null, null, -1);
      }

   }

   /**
    * Stores the run through finishLevel, then walks through every star gained in this world.
    * Example: 5 stars before and 9 after visits 6, 7, 8 and 9, so stars 6 and 9 each call
    * unlockNextLevel, and star 6 also sets milestoneNotice.
    */
   private static final void recordLevelResult() {
      int starsBefore = sumStars(worldIndex);
      finishLevel();
      int starsAfter;
      // The walk stops at 30, the star count that reaches the tenth unlock: the nine further
      // levels plus the next world's first level.
      if ((starsAfter = sumStars(worldIndex)) > 30) {
         starsAfter = 30;
      }

      newlyUnlockedCount = 0;

      for(int stars = starsBefore + 1; stars <= starsAfter; ++stars) {
         // Every third star unlocks another level
         if (stars % 3 == 0) {
            unlockNextLevel();
            newlyUnlocked[newlyUnlockedCount++] = unlockedLevel;
         }

         if (stars == 6) {
            milestoneNotice = true;
         }

         if (stars == 12) {
            halfwayNotice = true;
         }

         if (stars == 18) {
            milestoneNotice = true;
         }

         if (stars == 24) {
            halfwayNotice = true;
         }

         if (stars == 30) {
            milestoneNotice = true;
         }
      }

      // allThreeStars is recomputed only until the first celebration. It is true when every one of
      // the 30 levels has at least 3 stars.
      if (!celebrationShown) {
         allThreeStars = true;

         for(int world = 0; world < 3; ++world) {
            for(int level = 0; level < 10; ++level) {
               if (getStars(world, level) < 3) {
                  allThreeStars = false;
               }
            }
         }
      } else {
         allThreeStars = false;
      }

      // lastLevelUnlocked follows whether world 2 level 9 is open, but is updated only while
      // neither the three-star result nor the shown completion message applies.
      if (!allThreeStars && !completionShown) {
         if (levelOpen[2][9]) {
            lastLevelUnlocked = true;
         } else {
            lastLevelUnlocked = false;
         }
      }

      // allFiveStars stays true only if nothing unlocked in this run and every level has 5 stars.
      // The first level short of 5 clears it and returns.
      allFiveStars = true;
      if (!levelUnlocked) {
         for(int world = 0; world < 3; ++world) {
            for(int level = 0; level < 10; ++level) {
               if (getStars(world, level) < 5) {
                  allFiveStars = false;
                  return;
               }
            }
         }
      } else {
         allFiveStars = false;
      }

   }

   /**
    * Clamps a frame time to 20..120 ms, so the simulation never takes a smaller or larger step: 5
    * becomes 20 and 300 becomes 120.
    */
   private static int clampDelta(int delta) {
      int atLeast = Math.max(delta, 20);
      return Math.min(atLeast, 120);
   }

   /**
    * Any non-zero result from GameLogic, or any input, ends the demo. The main menu then opens,
    * with the world list's first row preselected for later.
    */
   private static void updateDemo(int delta) {
      int step = clampDelta(delta);
      demoTime += step;
      if (GameLogic.update(step) != 0 || inputFlags != 0) {
         setNextScreen(0);
         setPendingScreen(2);
         menus[8].select(1);
      }

   }

   /**
    * On the final stage of a multi-stage run, the stage scores go to results screen 14. Otherwise
    * the next stage's intro screen 13 opens with its updated number.
    */
   private static final void advanceStage() {
      if (stageNumber == gameMode) {
         recordScore();
         refreshStageList();
         setNextScreen(0);
         setPendingScreen(14);
         return;
      }

      recordScore();
      ++stageNumber;
      refreshStatusText();
      setNextScreen(0);
      setPendingScreen(13);
   }

   /**
    * Clears rows 1 to 4, then writes one line per stage from text 137, with stage number and
    * score. For mode 3, rows 1 to 3 hold stages 1 to 3.
    */
   private static void refreshStageList() {
      if (stageNumber == gameMode) {
         for(int i = 0; i < 4; ++i) {
            menus[14].setItem(i + 1, 1, "", null, -1);
         }

         for(int i = 0; i < gameMode; ++i) {
            String line = GameView.formatText(GameView.getText(137), new String[]{"" + (i + 1), "" + stageScores[i]});
            menus[14].setItem(i + 1, 1, line, null, -1);
         }

         menus[14].layout(GameView.getScreenWidth(), GameView.getScreenHeight());
         return;
      }

      refreshStatusText();
   }

   /**
    * Writes text 138, filled with the current stage number, into row 1 of stage-intro menu 13.
    */
   private static void refreshStatusText() {
      String line = GameView.formatText(GameView.getText(138), new String[]{"" + stageNumber});
      menus[13].setItem(1, 1, line, null, -1);
      menus[13].layout(GameView.getScreenWidth(), GameView.getScreenHeight());
   }

   /**
    * Runs one ride frame and turns GameLogic's result into screen changes: 0 keeps riding, 1 is a
    * finish and 2 a failure. In single-level mode the first finish starts the score tally, and the
    * next finish, from GameLogic or from a skip, records the result and opens result screen 11. A
    * failure opens action menu 12 with retry selected. Multi-stage modes pass both outcomes to
    * advanceStage.
    */
   private static void updateRide(int delta) {
      int step = clampDelta(delta);
      rightPressed = (inputFlags & 2) != 0;
      leftPressed = (inputFlags & 1) != 0;
      if (cheatUnlocked) {
         if (gameMode == 1 && (inputFlags & 4) != 0) {
            partialReward = true;
         }

         if (gameMode == 1 && (inputFlags & 8) != 0) {
            fullReward = true;
         }
      }

      int result = GameLogic.update(step);
      // Reward flags and a tally skip replace GameLogic's result with a finish for this frame.
      // skipRequested is consumed here.
      if (partialReward || fullReward || skipRequested) {
         skipRequested = false;
         result = 1;
      }

      if (result == 2) {
         levelFailed = true;
      }

      // Once a failure has been seen, a later finish is still reported as a failure.
      if (result == 1 && levelFailed) {
         result = 2;
      }

      switch(result) {
         case 1:
            if (gameMode == 1) {
               // The first finish in mode 1 only starts the tally: the score is fixed, GameLogic
               // prepares the replay, command 14 (skip) replaces 9, and the method returns without
               // leaving the ride.
               if (!tallyActive) {
                  tallyActive = true;
                  runScore = GameLogic.getScore();
                  GameLogic.prepareReplay();
                  hudHidden = false;
                  GameView.clearCommands();
                  GameView.addCommand(14, 0);
                  showHint(8);
                  tallyTime = 0;
                  return;
               }

               // The second finish ends the tally and resets the per-ride display flags.
               hudHidden = false;
               tallyActive = false;
               hintShown = false;
               arrowsVisible = false;
               milestoneNotice = false;
               // A replay does not record progress again.
               if (!replayMode) {
                  recordLevelResult();
               }

               // recordLevelResult has already run at this point, so the result screen sees the
               // updated best, previousBest and any reward score.
               setNextScreen(0);
               setPendingScreen(11);
               buildResultMenu(false);
               menus[12].select(1);
               refreshResultMenu();
               resultStars = computeStars(worldIndex, stageIndex, runScore);
               return;
            }

            advanceStage();
            break;
         case 2:
            // A mode-1 failure goes straight to action menu 12 with retry selected; the total of
            // best scores is still submitted.
            if (gameMode == 1) {
               setNextScreen(0);
               setPendingScreen(12);
               buildResultMenu(true);
               menus[12].select(2);
               submitScore();
               return;
            }

            advanceStage();
            return;
         default:
            break;
      }

   }

   /**
    * Fills result screen 11. Row 1 shows the run score. Row 2 shows a new-best line (text 129)
    * when runScore beats previousBest, and otherwise text 128 with the stored best. The star row
    * is placed one star height below row 3. The unlock menu's title is reset here as well.
    */
   private static void refreshResultMenu() {
      menus[16].setTitle(GameView.getText(31), null, 0);
      menus[16].layout(GameView.getScreenWidth(), GameView.getScreenHeight());
      menus[11].setItem(1, 1, GameView.getText(127) + " " + runScore, null, -1);
      if (runScore > previousBest) {
         menus[11].setItem(2, 1, GameView.getText(129), null, -1);
      } else {
         menus[11].setItem(2, 1, GameView.getText(128) + " " + levelScores[worldIndex][stageIndex], null, -1);
      }

      menus[11].layout(GameView.getScreenWidth(), GameView.getScreenHeight());
      statusY = menus[11].getItemY(3) + starImage.getHeight();
   }

   /**
    * Compares keyHistory with a fixed value. It is called only from the ride state, and clearing
    * keyHistory makes the match fire once.
    */
   private static void checkCheat() {
      if (keyHistory == 1449621620) {
         keyHistory = 0;
         cheatUnlocked = true;
      }

   }

   /**
    * Stops all four bursts and staggers their first start by a random offset around 300 ms, so
    * they do not fire together.
    */
   private static void resetBursts() {
      for(int i = 0; i < 4; ++i) {
         burstActive[i] = false;
         burstTimers[i] = 300 + Random.nextInt() % 300;
      }

   }

   /**
    * Restarts one burst at (x, y) with a life of 1400 to 2299 ms, one of three shapes and one of
    * four colours. Every particle starts at the centre, stored as pixel * 256, with a velocity
    * built from its angle and a speed.
    */
   private static void spawnParticles(int burst, int x, int y) {
      burstTimers[burst] = 1400 + Math.abs(Random.nextInt() % 900);
      int shape;
      // Java's % keeps the sign of its left operand, so Math.abs keeps the shape in 0 to 2. Shape
      // 0 spreads 40 particles evenly around the circle, 9 degrees apart, each with its own random
      // speed.
      if ((shape = Math.abs(Random.nextInt() % 3)) == 0) {
         for(int i = 0; i < 40; ++i) {
            int index = i << 1;
            int angle = 360 * i / 40;
            int speed = 1024 + Random.nextInt() % 700;
            int velocityX = Random.sin(angle, 16) * speed;
            int velocityY = Random.sin(angle + 90, 16) * speed;
            particleX[burst][index] = x << 8;
            particleY[burst][index] = y << 8;
            particleX[burst][index + 1] = velocityX;
            particleY[burst][index + 1] = velocityY;
         }
      }

      if (shape == 1) {
         // Shape 1 gives all particles one base speed with only a small variation, which forms a
         // tighter ring.
         int baseSpeed = 1500 + Random.nextInt() % 200;

         for(int i = 0; i < 40; ++i) {
            int index = i << 1;
            int angle = 360 * i / 40;
            int speed = baseSpeed + Random.nextInt() % 100;
            int velocityX = Random.sin(angle, 16) * speed;
            int velocityY = Random.sin(angle + 90, 16) * speed;
            particleX[burst][index] = x << 8;
            particleY[burst][index] = y << 8;
            particleX[burst][index + 1] = velocityX;
            particleY[burst][index + 1] = velocityY;
         }
      }

      // Shape 2 gives each particle a random angle instead of even spacing.
      if (shape == 2) {
         for(int i = 0; i < 40; ++i) {
            int index = i << 1;
            int angle = Random.nextInt() % 360;
            int speed = 1024 + Random.nextInt() % 700;
            int velocityX = Random.sin(angle, 16) * speed;
            int velocityY = Random.sin(angle + 90, 16) * speed;
            particleX[burst][index] = x << 8;
            particleY[burst][index] = y << 8;
            particleX[burst][index + 1] = velocityX;
            particleY[burst][index + 1] = velocityY;
         }
      }

      // The same Math.abs step keeps the colour choice in 0 to 3.
      switch(Math.abs(Random.nextInt() % 4)) {
         case 0:
            burstColors[burst] = 16729139;
            break;
         case 1:
            burstColors[burst] = 16772642;
            break;
         case 2:
            burstColors[burst] = 4513279;
            break;
         case 3:
            burstColors[burst] = 8978312;
            break;
         default:
            break;
      }

      burstActive[burst] = true;
   }

   /**
    * Counts each burst's timer down and restarts the burst when the timer expires. Movement is
    * position += velocity * delta >> 16 << 4, plus 150 (about 0.6 pixel) downward per call. A
    * velocity of 20480 over 50 ms gives 1024000 >> 16 = 15, shifted to 240, just under one pixel.
    */
   private static void updateParticles(int delta) {
      int width = GameView.getScreenWidth();
      int height = GameView.getScreenHeight();

      for(int burst = 0; burst < 4; ++burst) {
         burstTimers[burst] -= delta;
         if (burstTimers[burst] <= 0) {
            // The new burst's X lies within a quarter width of the centre, and its Y between the
            // top and the middle of the screen.
            spawnParticles(burst, (width >> 1) + Random.nextInt() % (width >> 2), (height >> 1) - Math.abs(Random.nextInt() % (height >> 1)));
         }

         if (burstActive[burst]) {
            for(int i = 0; i < 40; ++i) {
               int index = i << 1;
               particleX[burst][index] += particleX[burst][index + 1] * delta >> 16 << 4;
               particleY[burst][index] += (particleY[burst][index + 1] * delta >> 16 << 4) + 150;
            }
         }
      }

   }

   /**
    * Draws each active burst as small dots that shrink as its timer runs out: 2 x 2, then 1 pixel
    * wide below 700 ms, then 1 x 1 below 350 ms. offsetX shifts the whole display sideways,
    * wrapped at the screen width.
    */
   private static void drawParticles(Graphics graphics, int offsetX) {
      int width = GameView.getScreenWidth();

      for(int burst = 0; burst < 4; ++burst) {
         if (burstActive[burst]) {
            graphics.setColor(burstColors[burst]);
            int dotHeight = 2;
            int dotWidth = 2;
            if (burstTimers[burst] < 700) {
               dotWidth = 1;
            }

            if (burstTimers[burst] < 350) {
               dotHeight = 1;
            }

            for(int i = 0; i < 40; ++i) {
               int index = i << 1;
               int x = particleX[burst][index] >> 8;
               int y = particleY[burst][index] >> 8;
               graphics.fillRect((x + offsetX) % width, y, dotWidth, dotHeight);
            }
         }
      }

   }

   /**
    * Checks each hint condition on every ride frame. showHint ignores hints already shown, so
    * repeated calls show nothing new.
    */
   private static final void showRideHints() {
      if (GameLogic.result == 1) {
         showHint(0);
      }

      if (GameLogic.result == 1 && milestoneNotice) {
         showHint(9);
      }

      if (GameLogic.hintStage == 1) {
         showHint(4);
      }

      if (GameLogic.hintStage == 2) {
         showHint(5);
      }

      if (GameLogic.hintStage == 3) {
         showHint(6);
      }

      if (GameLogic.triggersHint2()) {
         showHint(2);
      }

      if (GameLogic.triggersHint3()) {
         showHint(3);
      }

      if (GameLogic.triggersHint7()) {
         showHint(7);
      }

      if (GameLogic.triggersHint1()) {
         showHint(1);
      }

   }

   /**
    * Per-frame driver. Timers advance first, then the requested state and the pending menu are
    * applied in that order, so a pair set together, such as state 0 with menu 2, takes effect in
    * one frame. The active state then runs. An exception is printed and the rest of the frame is
    * dropped.
    */
   public final void update(int delta) {
      // keepAlive runs only outside gameplay, and not on the listed menu screens.
      if (screenState != 2 && currentScreen != 8 && currentScreen != 23 && currentScreen != 9 && currentScreen != 25 && currentScreen != 27 && currentScreen != 22 && currentScreen != 10 && currentScreen != 13 && currentScreen != 14 && currentScreen != 15 && currentScreen != 16 && currentScreen != 28 && currentScreen != 12 && currentScreen != 11 && currentScreen != 24) {
         GameBase.keepAlive();
      }

      try {
         animationTime += delta;
         if (screenState == 0 && currentScreen == 23) {
            // Preview time runs only while the level preview is shown.
            previewTime += delta;
         }

         if (tallyActive) {
            tallyTime += delta;
         }

         // Fireworks move only on celebration screen 22, and only after a celebration.
         if (screenState == 0 && currentScreen == 22 && celebrationShown) {
            updateParticles(delta);
         }

         // applyPendingScreen needs screenState 0, so it must run after applyScreenRequest has
         // switched states.
         applyScreenRequest();
         applyPendingScreen();
         if (messageShown) {
            messageBox.update(delta);
         }

         switch(screenState) {
            case 0:
               if (currentScreen == 2) {
                  mainMenu.update(delta);
               }

               updateMenuSelection();
               break;
            case 1:
               updateIntro();
               break;
            case 2:
               // While a message is up the ride is frozen, but hints are still checked.
               if (!messageShown) {
                  checkCheat();
                  totalPlayTime += delta;
                  updateRide(delta);
                  if (GameLogic.triggersHint7()) {
                     rewardTimer += delta;
                  }
               }

               showRideHints();
               break;
            case 4:
               // Result 1 from the high-score screen returns to the main menu.
               if (highScores.update(delta) == 1) {
                  GameView.activate(true);
                  setNextScreen(0);
                  setPendingScreen(2);
               }
               break;
            case 6:
               updateTransition();
               break;
            case 7:
               // Loads the chosen level over six frames, one step per frame, passing the world's
               // car count and reward value derived from its stars. State 0 then opens the pending
               // preview screen 23.
               GameLogic.loadLevel(loadingLevel, loadingStep, worldIndex, getCarCount(worldIndex), getRewardValue(worldIndex));
               ++loadingStep;
               if (loadingStep >= 6) {
                  setNextScreen(0);
               }
               break;
            case 8:
               // The demo loads level index 30, past the 0 to 29 that loadingLevel can reach, in
               // world 0, then starts the demo state.
               GameLogic.loadLevel(30, loadingStep, 0, 4, 6);
               ++loadingStep;
               if (loadingStep >= 6) {
                  GameLogic.startDemo();
                  setNextScreen(9);
                  demoTime = 0;
               }
               break;
            case 9:
               updateDemo(delta);
               break;
            case 10:
               int result;
               // When the event screen ends: result 3 with a stored state of 2 goes to the main
               // menu; a stored state of 6 uses a transition to menu 2; a stored state of 0 opens
               // the stored menu; any other value becomes the next state.
               if ((result = eventScreen.update(delta)) != 0) {
                  if (result == 3 && stateFlags[5] == 2) {
                     setNextScreen(0);
                     setPendingScreen(2);
                  } else if (stateFlags[5] == 6) {
                     enterState(0, 2);
                  } else if (stateFlags[5] == 0) {
                     setNextScreen(0);
                     setPendingScreen(stateFlags[6]);
                  } else {
                     setNextScreen(stateFlags[5]);
                  }

                  GameView.activate(true);
               }
               break;
            default:
               break;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private static final void setNextScreen(int screen) {
      nextScreen = screen;
   }

   private static final void setPendingScreen(int screen) {
      pendingScreen = screen;
   }

   /**
    * Opens the pending menu when one is waiting and the menu state is active, and prepares three
    * screens first. Level list 9 preselects the first open level that was never played. Screen 12
    * is rebuilt for the failed or finished case. Preview 23 is titled with the chosen level. It
    * then manages menu music.
    */
   private static final void applyPendingScreen() {
      if (pendingScreen != -1 && screenState == 0) {
         currentScreen = pendingScreen;
         switch(currentScreen) {
            case 9:
               boolean selectCurrent = true;
               boolean found = false;

               for(int level = 0; level < 10; ++level) {
                  if (levelOpen[worldIndex][level] && playCounts[worldIndex][level] == 0) {
                     menus[9].select(level + 1);
                     selectCurrent = false;
                     found = true;
                     break;
                  }
               }

               // With no unplayed open level, the current stage stays selected.
               if (!found) {
                  if (selectCurrent) {
                     menus[9].select(stageIndex + 1);
                     break;
                  }

                  menus[9].select(1);
               }
               break;
            case 12:
               if (levelFailed) {
                  buildResultMenu(true);
                  menus[12].select(2);
                  break;
               }

               buildResultMenu(false);
               menus[12].select(1);
               break;
            case 23:
               menus[23].setTitle(levelNames[worldIndex][stageIndex], null, 0);
               menus[23].layout(GameView.getScreenWidth(), GameView.getScreenHeight());
               previewTime = 0;
               break;
            default:
               break;
         }

         menus[currentScreen].open();
         pendingScreen = -1;
         // Music rules: the language screen 0 and sound screen 1 leave music alone. Menus 4 and 5
         // stop the music and rearm it. Any other menu starts menu music if it is armed and marks
         // it playing, so moving between menus does not restart it.
         if (currentScreen != 1 && currentScreen != 0) {
            if (currentScreen == 4 || currentScreen == 5) {
               GameView.releaseMusic();
               stateFlags[0] = 1;
               return;
            }

            if (stateFlags[0] == 1) {
               GameView.playSound(65543, -1);
               stateFlags[0] = 2;
            }
         }
      }
   }

   /**
    * Menu music, outside the intro state and while soundDelay is negative. playMenuMusicOnce below
    * passes a count of 1 instead of -1.
    */
   private static final void startMenuMusic() {
      if (screenState != 1 && soundDelay < 0L) {
         GameView.playSound(65543, -1);
      }

   }

   private static final void playMenuMusicOnce() {
      if (screenState != 1 && soundDelay < 0L) {
         GameView.playSound(65543, 1);
      }

   }

   /**
    * One track per world, 0 to 2; any other value plays nothing.
    */
   private static final void playLevelMusic(int world) {
      if (soundDelay < 0L) {
         switch(world) {
            case 0:
               GameView.playSound(65540, -1);
               return;
            case 1:
               GameView.playSound(65541, -1);
               return;
            case 2:
               GameView.playSound(65542, -1);
               break;
            default:
               break;
         }
      }

   }

   /**
    * Commits nextScreen to screenState, first running the entry work for the new state. -1 returns
    * at once and leaves screenState unchanged.
    */
   private static final void applyScreenRequest() {
      switch(nextScreen) {
         case -1:
            return;
         case 0:
            // Leaving the demo restarts the menu background scene. Returning from the demo, the
            // ride, loading or high scores restarts menu music, unless the target is pause menu 4.
            if (screenState == 9) {
               GameLogic.scene.start();
            }

            if (pendingScreen != 4 && (screenState == 9 || screenState == 2 || screenState == 7 || screenState == 4)) {
               startMenuMusic();
            }
            break;
         case 1:
            // The intro restarts from step 0, with its clock and input cleared.
            stateFlags[1] = 0;
            elapsedTime = 0;
            inputFlags = 0;
            GameBase.getInstance().resetClock();
            GameView.clearCommands();
            break;
         case 2:
            // Entering the ride starts level music, clears input, then sets one soft command. The
            // level hint message comes first unless hintShown is set, GameLogic's last result is
            // 2, or the ride resumes from menu 4.
            playLevelMusic(worldIndex);
            inputFlags = 0;
            if (!hintShown && GameLogic.result != 2 && currentScreen != 4) {
               showMessage(levelHints[worldIndex][stageIndex], false);
               break;
            }

            if (pendingTutorial) {
               pendingTutorial = false;
               GameView.clearCommands();
               GameView.addCommand(1, 0);
               break;
            }

            if (tallyActive) {
               GameView.clearCommands();
               GameView.addCommand(14, 0);
               break;
            }

            GameView.clearCommands();
            GameView.addCommand(9, 0);
            break;
         case 4:
            GameView.activate(false);
            GameView.clearCommands();
            highScores.open(0);
            break;
         case 7:
            GameView.clearCommands();
            GameView.releaseMusic();
            loadingStep = 0;
            // For example, world 2 stage 3 loads level 23.
            loadingLevel = 10 * worldIndex + stageIndex;
            break;
         case 8:
            GameView.clearCommands();
            loadingStep = 0;
            break;
         case 9:
            inputFlags = 0;
            GameView.clearCommands();
            GameView.addCommand(14, 0);
            playMenuMusicOnce();
            break;
         case 10:
            GameView.activate(false);
            GameView.clearCommands();
            break;
         default:
            break;
      }

      screenState = nextScreen;
      nextScreen = -1;
   }

   /**
    * Fills a stars-needed menu. With 7 stars in the world, 2 more reach the next level (3 - 7 % 3)
    * and 23 more reach 30 (30 - 7 % 30). A count of 1 uses the separate texts 140 and 142 without
    * a number. The last world has no next world, so row 1 is blank there.
    */
   private static final void buildStarsNeededMenu(int menu) {
      int stars = sumStars(worldIndex);
      int starsToLevel = 3 - stars % 3;
      int starsToWorld = 30 - stars % 30;
      menus[menu].setTitle(GameView.getText(47), null, 0);
      if (starsToLevel == 1) {
         menus[menu].setItem(0, 1, GameView.getText(140), null, -1);
      } else {
         String line = GameView.formatText(GameView.getText(139), new String[]{"" + starsToLevel});
         menus[menu].setItem(0, 1, line, null, -1);
      }

      if (worldIndex != 2) {
         if (starsToWorld == 1) {
            menus[menu].setItem(1, 1, GameView.getText(142), null, -1);
         } else {
            menus[menu].setItem(1, 1, GameView.formatText(GameView.getText(141), new String[]{"" + starsToWorld}), null, -1);
         }
      } else {
         menus[menu].setItem(1, 1, null, null, -1);
      }

      menus[menu].layout(GameView.getScreenWidth(), GameView.getScreenHeight());
   }

   /**
    * Updates the current menu with the frame time. An action whose first element is 1 carries a
    * command for handleCommand; one whose first element is 0 carries a result code for
    * handleMenuResult. Exceptions are ignored and the frame continues.
    */
   private static final void updateMenuSelection() {
      try {
         int[] action = menus[currentScreen].update(GameBase.getInstance().getFrameTime());
         int selected;
         // On the language grid, label 0 follows the highlighted language.
         if (currentScreen == 0 && (selected = menus[currentScreen].selectedIndex) != lastSelection) {
            lastSelection = selected;
            GameView.updateItemLabel(0, gridLanguages[lastSelection][1]);
         }

         if (action != null) {
            if (action[0] == 1) {
               handleCommand(action[1]);
            }

            if (action[0] == 0) {
               handleMenuResult(action[1]);
            }
         }
      } catch (Exception e) {
      }
   }

   /**
    * Acts on a command from a menu item. Values 1 to 28 open that menu screen, refreshing its
    * lists first where needed. The numbered ranges below start games, change settings or navigate.
    */
   private static final void handleCommand(int command) {
      if (command > 0 && command < 29) {
         setPendingScreen(command);
         if (command == 8) {
            buildLevelStatus();
         }

         if (command == 10) {
            buildLevelStatus();
            DCloop3d.menus[8].select(1);
         }

         if (command == 24) {
            buildStats();
         }
      }

      // 103 opens the high scores.
      if (command == 103) {
         setNextScreen(4);
      }

      // 152 opens the event screen, which returns to main menu 2.
      if (command == 152) {
         stateFlags[5] = 0;
         stateFlags[6] = 2;
         eventScreen.handleAction(4);
         setNextScreen(10);
      }

      // 109 restarts the intro.
      if (command == 109) {
         setNextScreen(1);
      }

      // 106 reads the sound choice in row 5 as the sound level, 0 or 1. Settings are marked
      // changed, so leaving menu 4 or 5 saves them, and both sound rows are synced.
      if (command == 106) {
         GameView.setSoundLevel(DCloop3d.menus[currentScreen].getOptionValue(5));
         stateFlags[3] = 1;
         refreshSoundMenu();
      }

      // 200 to 210 is a language from the first-run grid. Texts, images and menus are rebuilt in
      // that language, then a transition, which saves settings, opens sound question screen 1.
      if (command >= 200 && command <= 210) {
         GameView.setLanguage(command - 200);
         buildMenu(1);
         registerCommands();
         loadLevelTexts();
         loadImages();
         buildMenus();
         enterState(0, 1);
      }

      // 101 is the language highlighted in menu 6. Menus are rebuilt, then a saving transition
      // returns to options menu 5.
      if (command == 101) {
         GameView.setLanguage(DCloop3d.menus[6].selectedIndex);
         registerCommands();
         loadLevelTexts();
         buildMenu(1);
         buildMenus();
         enterState(0, 5);
      }

      // 150 is Play. If the event screen wants to show first, it opens and later returns to screen
      // 25 on the first play, or to world list 8 otherwise; if not, those screens open directly.
      // In both cases single-level mode starts at stage 1.
      if (command == 150) {
         buildLevelStatus();
         if (eventScreen.handleAction(3)) {
            if (firstLaunch) {
               firstLaunch = false;
               stateFlags[5] = 0;
               stateFlags[6] = 25;
               setNextScreen(10);
            } else {
               stateFlags[5] = 0;
               stateFlags[6] = 8;
               setNextScreen(10);
            }
         } else if (firstLaunch) {
            firstLaunch = false;
            setPendingScreen(25);
         } else {
            setPendingScreen(8);
         }

         gameMode = 1;
         stageNumber = 1;
      }

      // 151 restarts from the pause menu: the level restarts without showing its hint again, and
      // the tally is cleared.
      if (command == 151) {
         rewardTimer = 0;
         hintShown = true;
         GameLogic.restart();
         setNextScreen(2);
         tallyActive = false;
      }

      // 102 starts a stage from intro 13. Stage 1 uses the freshly loaded level as is; later
      // stages restart it.
      if (command == 102) {
         rewardTimer = 0;
         if (stageNumber == 1) {
            setNextScreen(2);
         } else {
            GameLogic.restart();
            setNextScreen(2);
         }

         tallyActive = false;
      }

      // 108 resumes. Unsaved settings go through a transition to state 2, which saves them;
      // otherwise the ride resumes directly with the hint suppressed. A message hidden by a pause
      // comes back with pendingTutorial set, so the ride shows only its dismiss command.
      if (command == 108) {
         Menu.releaseKeys();
         if (stateFlags[3] == 1) {
            enterState(2, -1);
         } else {
            hintShown = true;
            setNextScreen(2);
         }

         if (resumeMessage) {
            messageShown = true;
            resumeMessage = false;
            pendingTutorial = true;
         }
      }

      // 130 to 133 select a multi-stage mode with 2 to 5 stages, starting at stage 1 on the world
      // list.
      if (command >= 130 && command < 134) {
         gameMode = command - 130 + 2;
         stageNumber = 1;
         setPendingScreen(8);
      }

      // 111 to 113 select a world, but only if its first level is open.
      if (command >= 111 && command < 114) {
         int world = command - 111;
         if (levelOpen[world][0]) {
            worldIndex = world;
            buildLevelStatus();
            setPendingScreen(9);
         }
      }

      // 120 to 129 select a level, but only if it is open. The preview 23 waits while state 7
      // loads the level, and multi-stage modes also refresh the stage text.
      if (command >= 120 && command < 130) {
         stageIndex = command - 120;
         if (levelOpen[worldIndex][stageIndex]) {
            if (gameMode == 1) {
               setPendingScreen(23);
               setNextScreen(7);
            } else {
               setPendingScreen(23);
               setNextScreen(7);
               refreshStatusText();
            }
         }
      }

      // 142 opens mode selection menu 10.
      if (command == 142) {
         setPendingScreen(10);
      }

      // 143 restarts the multi-stage run from stage 1.
      if (command == 143) {
         stageNumber = 1;
         tallyActive = false;
         GameLogic.restart();
         setPendingScreen(13);
         refreshStatusText();
      }

      // 140 continues after a result. In priority order: the three-star celebration (unless five
      // stars also applies); the five-star celebration, once; the unlock or stars-needed screen
      // while the last level of the last world is closed; the one-time completion message;
      // otherwise the level list. Celebrations save progress and reset the fireworks.
      if (command == 140) {
         replayMode = false;
         levelFailed = false;
         GameLogic.scene.start();
         buildLevelStatus();
         tallyActive = false;
         if (allThreeStars && !allFiveStars) {
            celebrationShown = true;
            DCloop3d.menus[22].setItem(0, 1, GameView.getText(114), null, -1);
            DCloop3d.menus[22].layout(GameView.getScreenWidth(), GameView.getScreenHeight());
            setPendingScreen(22);
            saveProgress();
            resetBursts();
            allThreeStars = false;
         } else if (allFiveStars) {
            celebrationShown = true;
            if (!allStarsShown) {
               allStarsShown = true;
               DCloop3d.menus[22].setItem(0, 1, GameView.getText(116), null, -1);
               DCloop3d.menus[22].layout(GameView.getScreenWidth(), GameView.getScreenHeight());
               setPendingScreen(22);
               resetBursts();
               saveProgress();
            } else {
               setPendingScreen(9);
            }
         } else if (!levelOpen[2][9]) {
            if (levelUnlocked) {
               setPendingScreen(16);
               buildUnlockMenu();
            } else if (!levelOpen[worldIndex][9]) {
               buildStarsNeededMenu(28);
               setPendingScreen(28);
            } else {
               setPendingScreen(9);
            }
         } else if (lastLevelUnlocked && !completionShown && !celebrationShown) {
            completionShown = true;
            setPendingScreen(22);
            DCloop3d.menus[22].layout(GameView.getScreenWidth(), GameView.getScreenHeight());
            showMessage(GameView.getText(115), false);
         } else {
            setPendingScreen(9);
         }
      }

      // 141 retries: it clears the failure and restarts without the hint.
      if (command == 141) {
         levelFailed = false;
         hintShown = true;
         GameLogic.restart();
         setNextScreen(2);
         tallyActive = false;
      }

      // 144 starts the prepared replay in the ride state, with the tally hidden and replayMode
      // set, so nothing is recorded.
      if (command == 144) {
         GameLogic.prepareReplay();
         setNextScreen(2);
         hudHidden = true;
         replayMode = true;
         tallyActive = true;
      }

   }

   /**
    * Fills unlock menu 16 from row 1. It writes either a world-unlock line, or a one-level or
    * several-level heading followed by the level names, then one notice line. halfwayNotice is
    * cleared once shown, while milestoneNotice is not. Menu 28 is refreshed too, since screen 16
    * can lead to it.
    */
   private static void buildUnlockMenu() {
      int row = 1;
      clearUnlockMenu();
      menus[16].setTitle(GameView.getText(46), null, 0);
      if (worldUnlocked) {
         menus[16].setItem(row++, 1, GameView.getText(122), null, -1);
      } else {
         if (newlyUnlockedCount == 1) {
            menus[16].setItem(row++, 1, GameView.getText(123), null, -1);
         } else {
            menus[16].setItem(row++, 1, GameView.getText(124), null, -1);
         }

         for(int i = 0; i < newlyUnlockedCount; ++i) {
            menus[16].setItem(row++, 1, levelNames[worldIndex][newlyUnlocked[i]], null, -1);
         }
      }

      if (milestoneNotice) {
         menus[16].setItem(row, 1, GameView.getText(125), null, -1);
      } else if (halfwayNotice) {
         menus[16].setItem(row, 1, GameView.getText(126), null, -1);
         halfwayNotice = false;
      } else {
         menus[16].setItem(row, 1, null, null, -1);
      }

      menus[16].layout(GameView.getScreenWidth(), GameView.getScreenHeight());
      buildStarsNeededMenu(28);
   }

   /**
    * Acts on a result code from the current menu. 5 is Back and 13 quits to the main menu; after
    * those, each screen interprets its own codes.
    */
   private static final void handleMenuResult(int result) {
      if (result == 5) {
         // Back normally returns to the parent listed in parentMenus. Screens 4 and 5 with unsaved
         // settings go through a transition so the settings get saved.
         if (currentScreen != 4 && currentScreen != 5 || stateFlags[3] != 1) {
            setPendingScreen(parentMenus[currentScreen]);
            if (parentMenus[currentScreen] == 2) {
               GameLogic.scene.start();
            }
         } else {
            enterState(0, parentMenus[currentScreen]);
         }
      }

      // 13 returns to main menu 2, through a saving transition when settings changed.
      if (result == 13) {
         GameLogic.scene.start();
         hudHidden = false;
         tallyActive = false;
         if (stateFlags[3] == 1) {
            enterState(0, 2);
         } else {
            setNextScreen(0);
            setPendingScreen(2);
         }
      }

      switch(currentScreen) {
         // On sound question screen 1, result 2 turns sound on and any other result turns sound
         // and effects off. A transition, which saves settings, is used only when a level actually
         // changes; otherwise the intro starts directly.
         case 1:
            if (result == 2) {
               if (GameView.getSoundLevel() == 0) {
                  GameView.setSoundLevel(3);
                  enterState(1, 2);
                  return;
               }

               setNextScreen(1);
               return;
            }

            if (GameView.getSoundLevel() == 0 && GameView.getEffectsLevel() == 0) {
               setNextScreen(1);
               return;
            }

            GameView.setSoundLevel(0);
            GameView.setEffectsLevel(0);
            enterState(1, 2);
            return;
         case 2:
            if (result == 6) {
               setPendingScreen(3);
               return;
            }
            break;
         case 3:
            if (result == 2) {
               // On exit confirmation 3, result 2 asks the game to exit; anything else returns to
               // the main menu.
               GameBase.getInstance().exitRequested = true;
               return;
            }

            setPendingScreen(2);
            return;
         case 7:
            if (result == 1) {
               setPendingScreen(5);
               return;
            }
            break;
         case 11:
            if (result == 1) {
               setPendingScreen(12);
               return;
            }
            break;
         case 14:
            if (result == 1) {
               setPendingScreen(15);
               return;
            }
            break;
         case 16:
            // When unlock screen 16 is confirmed and a new world opened, world-unlock screen 27
            // opens with its message and that world's row is preselected (world 1 is row 3). When
            // a new level opened, it is preselected and stars-needed screen 28 shows.
            if (result == 1) {
               if (levelUnlocked) {
                  levelUnlocked = false;
                  if (worldUnlocked) {
                     if (unlockedWorld == 1) {
                        menus[27].setItem(1, 1, GameView.getText(145), null, -1);
                        showMessage(GameView.getText(145), true);
                     } else {
                        menus[27].setItem(1, 1, GameView.getText(146), null, -1);
                        showMessage(GameView.getText(146), true);
                     }

                     menus[27].layout(GameView.getScreenWidth(), GameView.getScreenHeight());
                     setPendingScreen(27);
                     animationTime = 0;
                     menus[8].select(unlockedWorld * 2 + 1);
                     menus[9].select(1);
                     return;
                  }

                  menus[9].select(unlockedLevel + 1);
                  setPendingScreen(28);
                  return;
               }

               setPendingScreen(9);
               return;
            }
            break;
         case 22:
            if (result == 1) {
               setPendingScreen(8);
               return;
            }
            break;
         case 23:
            if (result == 1) {
               // When preview 23 is confirmed in single-level mode, the level is already loaded,
               // so the ride starts; multi-stage modes show stage intro 13 first. The play count
               // is raised in both cases.
               if (gameMode == 1) {
                  setNextScreen(2);
               } else {
                  setPendingScreen(13);
                  refreshStatusText();
               }

               playCounts[worldIndex][stageIndex]++;
            }
            break;
         case 25:
            // When first-play screen 25 is confirmed, world 0 is preselected and world screen 27
            // opens with message 144.
            if (result == 1) {
               unlockedWorld = 0;
               menus[8].select(1);
               setPendingScreen(27);
               showMessage(GameView.getText(144), true);
               return;
            }
            break;
         case 26:
            // On reset confirmation 26, result 2 clears high scores and progress and saves; both 2
            // and 7 return to options menu 5.
            if (result == 2) {
               highScores.clear();
               resetProgress();
               saveProgress();
               setPendingScreen(5);
            }

            if (result == 7) {
               setPendingScreen(5);
               return;
            }
            break;
         case 27:
            if (result == 1) {
               setPendingScreen(8);
               return;
            }
            break;
         case 28:
            if (result == 1) {
               setPendingScreen(9);
               return;
            }
            break;
         default:
            break;
      }

   }

   /**
    * Creates textRenderer with menuFont, calling GameView.openArchive and loadImage with -1 before
    * each renderer is made. An IOException is ignored.
    */
   private static final void initFonts() {
      try {
         GameView.openArchive(-1);
         GameView.loadImage(-1);
         textRenderer = new TextRenderer(menuFont);
         GameView.openArchive(-1);
         GameView.loadImage(-1);
         new TextRenderer(menuFont);
      } catch (IOException e) {
      }

   }

   /**
    * Runs in three steps driven by stateFlags[1]. Step 0 spends one frame so the splash gets
    * painted. Step 25 loads every remaining asset and the saved progress. Step 50 waits for 3000
    * ms or any input, then opens the event screen if it asks to show, or otherwise starts demo
    * loading.
    */
   private static final void updateIntro() {
      elapsedTime += GameBase.getInstance().getFrameTime();
      if (stateFlags[1] == 0) {
         stateFlags[1] = 25;
         return;
      }

      if (stateFlags[1] == 25) {
         Random.seed();
         Terrain.init();
         GameLogic.init();
         loadLevelTexts();
         loadImages();
         buildMenus();
         loadSounds();
         initMessageMenu();
         // resetProgress runs before loadProgress, so anything missing from a short or absent
         // record keeps its default.
         resetProgress();
         loadProgress();
         // Particle arrays: 4 bursts of 40 particles, two ints per particle.
         particleX = new int[4][80];
         particleY = new int[4][80];
         burstActive = new boolean[4];
         burstTimers = new int[4];
         burstColors = new int[4];
         stateFlags[0] = 1;
         stateFlags[1] = 50;
         return;
      }

      if (stateFlags[1] == 50 && (elapsedTime >= 3000 || inputFlags != 0)) {
         if (eventScreen.handleAction(2)) {
            setNextScreen(10);
            // The event screen returns to state 8, demo loading.
            stateFlags[5] = 8;
            return;
         }

         setNextScreen(8);
         inputFlags = 0;
      }

   }

   /**
    * Requests a transition. State 6 draws for one frame, then updateTransition switches to the
    * given state and menu and saves settings. -1 as the menu leaves no menu pending.
    */
   private static final void enterState(int state, int screen) {
      stateFlags[4] = state;
      stateFlags[7] = screen;
      stateFlags[1] = 0;
      setNextScreen(6);
   }

   private static final void updateTransition() {
      if (stateFlags[1] == 0) {
         stateFlags[1] = 50;
         return;
      }

      setNextScreen(stateFlags[4]);
      setPendingScreen(stateFlags[7]);
      saveSettings();
   }

   private static final void refreshSoundMenu() {
      // Sets row 5 of both option menus to 0 when sound is off and to 1 otherwise.
      menus[5].setOptionValue(5, GameView.getSoundLevel() == 0 ? 0 : 1);
      menus[4].setOptionValue(5, GameView.getSoundLevel() == 0 ? 0 : 1);
   }

   /**
    * Writes record "c". For each level in world-then-level order it writes the score (int), play
    * count (int), open flag (byte) and five bonus bytes: 14 bytes each, 420 for all 30 levels.
    * Then come play time, five flag bytes, coins and ten hint bytes, 443 bytes in all.
    * loadProgress reads the same order, so the two must change together. With the cheat on,
    * nothing is written.
    */
   private static final void saveProgress() {
      if (cheatUnlocked) {
         return;
      }

      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         for(int world = 0; world < 3; ++world) {
            for(int level = 0; level < 10; ++level) {
               out.writeInt(levelScores[world][level]);
               out.writeInt(playCounts[world][level]);
               out.writeByte(levelOpen[world][level] ? 1 : 0);

               for(int bonus = 0; bonus < 5; ++bonus) {
                  out.writeByte(levelBonuses[world][level][bonus] ? 1 : 0);
               }
            }
         }

         out.writeInt(totalPlayTime);
         out.writeByte(celebrationShown ? 1 : 0);
         out.writeByte(firstLaunch ? 1 : 0);
         out.writeByte(arrowsVisible ? 1 : 0);
         out.writeByte(allStarsShown ? 1 : 0);
         out.writeByte(completionShown ? 1 : 0);
         out.writeInt(totalCoins);

         for(int i = 0; i < hintCount; ++i) {
            out.writeByte(hintsShown[i] ? 1 : 0);
         }
      } catch (IOException e) {
      }

      GameView.writeRecord("c", bytes.toByteArray());
   }

   /**
    * Reads record "c" in the order saveProgress writes it. A read error stops at that point and
    * leaves later fields as they were. World 0 level 0 is opened in every case.
    */
   private static final void loadProgress() {
      byte[] data;
      if ((data = GameView.readRecord("c")) != null) {
         try {
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bytes);

            for(int world = 0; world < 3; ++world) {
               for(int level = 0; level < 10; ++level) {
                  levelScores[world][level] = in.readInt();
                  playCounts[world][level] = in.readInt();
                  levelOpen[world][level] = in.readByte() == 1;

                  for(int bonus = 0; bonus < 5; ++bonus) {
                     levelBonuses[world][level][bonus] = in.readByte() == 1;
                  }
               }
            }

            totalPlayTime = in.readInt();
            celebrationShown = in.readByte() == 1;
            firstLaunch = in.readByte() == 1;
            arrowsVisible = in.readByte() == 1;
            allStarsShown = in.readByte() == 1;
            completionShown = in.readByte() == 1;
            totalCoins = in.readInt();

            for(int i = 0; i < hintCount; ++i) {
               hintsShown[i] = in.readByte() == 1;
            }
         } catch (IOException e) {
         }
      }

      levelOpen[0][0] = true;
   }

   /**
    * Returns progress to a new game: every level closed except world 0 level 0, arrows on, first
    * launch set, and all celebrations and hints unseen.
    */
   private static final void resetProgress() {
      for(int world = 0; world < 3; ++world) {
         for(int level = 0; level < 10; ++level) {
            levelScores[world][level] = 0;
            playCounts[world][level] = 0;
            levelOpen[world][level] = false;

            for(int bonus = 0; bonus < 5; ++bonus) {
               levelBonuses[world][level][bonus] = false;
            }
         }
      }

      levelOpen[0][0] = true;
      totalPlayTime = 0;
      celebrationShown = false;
      firstLaunch = true;
      arrowsVisible = true;
      allStarsShown = false;
      allFiveStars = false;
      completionShown = false;
      lastLevelUnlocked = false;
      milestoneNotice = false;
      totalCoins = 0;

      for(int i = 0; i < hintCount; ++i) {
         hintsShown[i] = false;
      }

   }

   /**
    * Writes record "s": the sound level, then the language, as two ints. It also clears the
    * unsaved-settings mark.
    */
   private static final void saveSettings() {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         out.writeInt(GameView.getSoundLevel());
         out.writeInt(GameView.getLanguage());
      } catch (Exception e) {
      }

      // Saving is switched on around the record write only when property 10 is present, so the
      // settings are kept while the trial has saving switched off.
      if (GameView.getString(10) != null) {
         GameView.setSaveEnabled(true);
      }

      GameView.writeRecord("s", bytes.toByteArray());
      if (GameView.getString(10) != null) {
         GameView.setSaveEnabled(false);
      }

      stateFlags[3] = 0;
   }

   /**
    * Defaults to sound and effects level 3, with saving on. Only when record "s" exists are sound
    * and language read and stateFlags[2] set, which lets startup skip the language choice.
    */
   private static final void loadSettings() {
      byte[] data = GameView.readRecord("s");
      GameView.setSoundLevel(3);
      GameView.setEffectsLevel(3);
      GameView.setSaveEnabled(true);
      if (data == null) {
         return;
      }

      try {
         ByteArrayInputStream bytes = new ByteArrayInputStream(data);
         DataInputStream in = new DataInputStream(bytes);
         GameView.setSoundLevel(in.readInt());
         GameView.setLanguage(in.readInt());
      } catch (Exception e) {
      }

      stateFlags[2] = 1;
   }

   /**
    * Draws a black screen with a white outlined bar centred across three quarters of the width;
    * percent 50 fills half of it. During loading, steps 0 to 5 give 0 to 83 percent.
    */
   private static void drawProgressBar(Graphics graphics, int percent) {
      int height = GameView.getScreenHeight();
      int width = GameView.getScreenWidth();
      graphics.setColor(0);
      graphics.fillRect(0, 0, width, height);
      int barY = height >> 1;
      int barX = width >> 3;
      int barWidth = width - barX * 2;
      graphics.setColor(16777215);
      graphics.drawRect(barX - 2, barY - 2, barWidth + 3, 6);
      graphics.fillRect(barX, barY, barWidth * percent / 100, 3);
   }

   /**
    * Draws a world's three layers, tiled across the screen and anchored to the bottom, each
    * scrolled by animationTime. Layer 0 shifts by animationTime >> 7, layer 1 by >> 6 and layer 2
    * by >> 5, so at 1280 ms they are 10, 20 and 40 pixels along. The sky colour then fills the
    * space above layer 0.
    */
   private static final void drawMap(Graphics graphics, int world) {
      int width = GameView.getScreenWidth();
      int height = GameView.getScreenHeight();
      int tileWidth = tileImages[world][0].getWidth();

      for(int layer = 0; layer < 3; ++layer) {
         int layerHeight = tileImages[world][layer].getHeight();
         int offsetY = 0;
         if (layer == 0) {
            offsetY = -mapOffsets[world];
         }

         // Deeper layers scroll more slowly
         int x = -((animationTime >> 7 - layer) % width);
         graphics.setClip(0, 0, width, height);

         for(; x < width; x += tileWidth) {
            graphics.drawImage(tileImages[world][layer], x, height - layerHeight + offsetY, Graphics.LEFT | Graphics.TOP);
         }
      }

      graphics.setColor(backgroundColors[world]);
      graphics.fillRect(0, 0, width, height - tileImages[world][0].getHeight() - mapOffsets[world]);
   }

   /**
    * Draws preview screen 23: a tiled background, the menu, the best score and its stars, then a
    * small map of the track from a quarter of the screen height downward. A marker walks the track
    * one point every 30 ms. With 200 points the loop lasts 6000 ms, and a previewTime of 4500 puts
    * the marker at point 150.
    */
   private static void drawLevelPreview(Graphics graphics) {
      int height = GameView.getScreenHeight();
      int width = GameView.getScreenWidth();
      int tileWidth = backgroundTile.getWidth();
      int tileHeight = backgroundTile.getHeight();
      int cols = width / tileWidth + 1;
      int rows = height / tileHeight + 1;

      for(int row = 0; row < rows; ++row) {
         for(int col = 0; col < cols; ++col) {
            graphics.drawImage(backgroundTile, col * tileWidth, row * tileHeight, Graphics.LEFT | Graphics.TOP);
         }
      }

      DCloop3d.menus[currentScreen].draw(graphics, 0, 0);
      int top = height / 4;
      graphics.setColor(16777215);
      int lineHeight = textRenderer.getHeight();
      int y = top + (lineHeight >> 1);
      textRenderer.drawString(graphics, GameView.getText(127) + " " + levelScores[worldIndex][stageIndex], width >> 1, y, Graphics.HCENTER | Graphics.TOP);
      y += lineHeight * 5 / 4;
      drawStars(graphics, getStars(worldIndex, stageIndex), y);
      graphics.setClip(0, top, width, rows * tileHeight);
      int centerY = top + rows / 2 * tileHeight;
      int cycle = Terrain.pointCount * 30;
      int current = previewTime * Terrain.pointCount / cycle % Terrain.pointCount;
      previewTime %= cycle;
      // Only points within 30 of the marker are considered here; the range is widened by 15 more
      // on each side for drawing.
      int start = current - 30;
      int end;
      if ((end = current + 30) >= Terrain.pointCount) {
         end = Terrain.pointCount - 1;
      }

      if (start < 0) {
         start = 0;
      }

      // The camera averages the scaled X over up to 160 points from start - 80, and the Y over 30
      // points from start. Points are scaled by >> 12 and then / 11.
      int startX = start - 80;
      int endX = start + 80;
      int startY = start;
      int endY = start + 30;
      int overshoot = 0;
      if (startX < 0) {
         overshoot = startX;
         startX = 0;
      }

      if (startY < 0) {
         startY = 0;
      }

      if (endX > Terrain.pointCount - 1) {
         endX = Terrain.pointCount - 1;
      }

      if (endY > Terrain.pointCount - 1) {
         endY = Terrain.pointCount - 1;
      }

      int spanX = endX - startX;
      int spanY = endY - startY;
      int sumX = 95 * overshoot;
      int sumY = 0;

      for(int i = startX; i < endX; ++i) {
         sumX += (Terrain.pointX[i] >> 12) / 11;
      }

      for(int i = startY; i < endY; ++i) {
         sumY += (Terrain.pointY[i] >> 12) / 11;
      }

      int averageX = sumX / spanX;
      int averageY = sumY / spanY;
      // These offsets draw the average point at x = width / 8 and at one eighth of the height
      // above centreY.
      int cameraX = averageX - width / 8;
      int cameraY = averageY + height / 8;
      int treeHeight = treeImage.getHeight();
      int treeReps = height / treeHeight + 1;
      int groundSize = groundImage.getHeight();
      int groundReps = width / groundSize + 2;
      // The trees form a column ending at width / 9, and the ground strip starts at 6/7 of the
      // height. Both scroll with the camera, and they bound where track lines may be drawn.
      int treeX = width / 9;
      int groundY = height * 6 / 7;

      for(int i = 0; i < treeReps; ++i) {
         graphics.drawImage(treeImage, treeX, i * treeHeight - cameraY % treeHeight, Graphics.RIGHT | Graphics.TOP);
      }

      for(int i = 0; i < groundReps; ++i) {
         graphics.drawImage(groundImage, i * groundSize - cameraX % groundSize, groundY, Graphics.LEFT | Graphics.TOP);
      }

      int offsetY = centerY - cameraY;
      graphics.setColor(16777215);
      int lastX = (Terrain.pointX[Terrain.pointCount - 1] >> 12) / 11 - cameraX;
      int firstX;
      // Start and end posts, 2 x 8 pixels, are drawn when the first point is right of the trees
      // and when the last point is on screen.
      if ((firstX = (Terrain.pointX[0] >> 12) / 11 - cameraX) > treeX) {
         graphics.fillRect(firstX - 1, (Terrain.pointY[0] >> 12) / 11 + offsetY - 4, 2, 8);
      }

      if (lastX < width) {
         graphics.fillRect(lastX, (Terrain.pointY[Terrain.pointCount - 1] >> 12) / 11 + offsetY - 4, 2, 8);
      }

      start -= 15;
      end += 15;
      if (start < 0) {
         start = 0;
      }

      if (end > Terrain.pointCount - 1) {
         end = Terrain.pointCount - 1;
      }

      for(int i = start; i < end; ++i) {
         // Gap points are skipped unless the marker is on them. Every other point draws a
         // 2-pixel-thick segment to the next point when that point lies right of the trees and
         // above the bottom of the ground strip.
         if (!Terrain.isGap(i) || i == current) {
            int x = (Terrain.pointX[i] >> 12) / 11 - cameraX;
            int pointY = (Terrain.pointY[i] >> 12) / 11;
            if (i == current) {
               int markerY = pointY + offsetY - 4;
               int phase;
               int frame;
               if ((phase = animationTime % 300) < 100) {
                  frame = 0;
               } else if (phase < 200) {
                  frame = 1;
               } else {
                  frame = 2;
               }

               graphics.drawImage(markerImages[frame], x, markerY, Graphics.HCENTER | Graphics.VCENTER);
            } else {
               int nextX;
               int nextY;
               if ((nextX = (Terrain.pointX[i + 1] >> 12) / 11) - cameraX > treeX && (nextY = (Terrain.pointY[i + 1] >> 12) / 11 + offsetY) < groundY + groundSize) {
                  graphics.drawLine(x, pointY + offsetY, nextX - cameraX, nextY);
                  graphics.drawLine(x, pointY + offsetY + 1, nextX - cameraX, nextY + 1);
               }
            }
         }
      }

      graphics.setClip(0, 0, width, height);
   }

   /**
    * Centres a star icon and "N / 50", the stars gathered in that world out of 10 levels x 5, on
    * one line. Subtraction binds tighter than >>, so starOffset is half the height difference and
    * x is half the free width.
    */
   private static void drawScoreBar(Graphics graphics, int y, int world) {
      String text = "" + sumStars(world) + " / 50";
      int starWidth = starImage.getWidth();
      int starHeight = starImage.getHeight();
      int gap = starWidth >> 1;
      int textWidth = textRenderer.stringWidth(text);
      int starOffset = starHeight - textRenderer.getHeight() >> 1;
      int x = GameView.getScreenWidth() - starWidth - gap - textWidth >> 1;
      graphics.drawImage(starImage, x, y - starOffset, Graphics.LEFT | Graphics.TOP);
      int textX = x + (starWidth + gap);
      graphics.setColor(16777215);
      textRenderer.drawString(graphics, text, textX, y, Graphics.LEFT | Graphics.TOP);
   }

   /**
    * Draws the tally. The score counts up from 0 to runScore over 5000 ms (a runScore of 800 at
    * 2500 ms shows 400), beside the first third of the score icon. Below it, five empty stars are
    * covered by full stars clipped to the score's share of the target, with earned stars on top.
    * At target 1000 and 500 points, 16-pixel stars fill 40 pixels and 2 stars are earned.
    */
   private static void drawScoreTally(Graphics graphics) {
      int width = GameView.getScreenWidth();
      int height = GameView.getScreenHeight();
      int shownScore;
      if ((shownScore = tallyTime * runScore / 5000) > runScore) {
         shownScore = runScore;
      }

      if (tallyTime > 5000) {
         tallyTime = 5000;
      }

      String text = "" + shownScore;
      int top = height / 4;
      // The score icon holds three frames side by side, and the clip shows only the first.
      int iconWidth = GameLogic.scoreIcon.getWidth() / 3;
      int iconHeight = GameLogic.scoreIcon.getHeight();
      int textOffset = iconWidth * 3 / 2;
      int x = width - textOffset - textRenderer.stringWidth(text) >> 1;
      graphics.setClip(x, top, iconWidth, iconHeight);
      graphics.drawImage(GameLogic.scoreIcon, x, top, Graphics.LEFT | Graphics.TOP);
      graphics.setClip(0, 0, width, height);
      textRenderer.drawString(graphics, text, x + textOffset, top, Graphics.LEFT | Graphics.TOP);
      int starWidth = starImage.getWidth();
      int starHeight = starImage.getHeight();
      int left = width - 5 * starWidth >> 1;
      int fillWidth = shownScore * starWidth * 5 / LevelData.targetScores[worldIndex][stageIndex];
      int earnedStars = computeStars(worldIndex, stageIndex, shownScore);
      int starY = top + starHeight * 2;
      int starX = left;

      for(int i = 0; i < 5; ++i) {
         graphics.drawImage(starEmptyImage, starX, starY, Graphics.LEFT | Graphics.TOP);
         starX += starWidth;
      }

      graphics.setClip(left, 0, fillWidth, height);
      starX = left;

      for(int i = 0; i < 5; ++i) {
         graphics.drawImage(starFullImage, starX, starY, Graphics.LEFT | Graphics.TOP);
         starX += starWidth;
      }

      graphics.setClip(0, 0, width, height);
      starX = left;

      for(int i = 0; i < earnedStars; ++i) {
         graphics.drawImage(starImage, starX, starY, Graphics.LEFT | Graphics.TOP);
         starX += starWidth;
      }

   }

   /**
    * Draws the menu state. Screens 0 and 1 get a plain white screen, with logo and text on 1.
    * Celebrations get the world map, world list 8 the map of the highlighted world, level list 9
    * the current world, and every other screen a gradient with the scene overlay. The menus are
    * drawn next, then extras such as stars.
    */
   private static final void drawScreen(Graphics graphics) {
      int width = GameView.getScreenWidth();
      int height = GameView.getScreenHeight();
      if (currentScreen == 1) {
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, width, height);
         Font font = menuFont;
         graphics.setFont(font);
         graphics.setColor(0);
         if (splashLogo != null) {
            int x = width >> 1;
            int y = height >> 1;
            graphics.drawImage(splashLogo, x, y, Graphics.HCENTER | Graphics.VCENTER);
            int textY = y + ((splashLogo.getHeight() >> 1) + 3);
            String text = GameView.getText(169);
            graphics.drawString(text, x - (font.stringWidth(text) >> 1), textY, Graphics.LEFT | Graphics.TOP);
         } else {
            graphics.drawString(GameView.getText(169), 10, 10, Graphics.LEFT | Graphics.TOP);
         }
      } else if (currentScreen == 0) {
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, width, height);
      } else if (currentScreen == 22) {
         drawMap(graphics, unlockedWorld);
         if (celebrationShown) {
            drawParticles(graphics, (animationTime >> 6) % width);
         }
      } else if (currentScreen == 8) {
         // World rows are 1, 3 and 5, so (selected - 1) >> 1 gives worlds 0, 1 and 2. A closed
         // world shows the gradient and no star bar.
         int world = DCloop3d.menus[currentScreen].selectedIndex - 1 >> 1;
         if (levelOpen[world][0]) {
            drawMap(graphics, world);
         } else {
            Menu.drawGradient(graphics, 0, 0, GameView.getScreenWidth(), GameView.getScreenHeight(), 23958, 7126744, 4);
         }

         if (levelOpen[world][0]) {
            drawScoreBar(graphics, stageBarY, world);
         }
      } else if (currentScreen == 9) {
         drawMap(graphics, worldIndex);
         drawScoreBar(graphics, stageBarY, worldIndex);
      } else {
         Menu.drawGradient(graphics, 0, 0, GameView.getScreenWidth(), GameView.getScreenHeight(), 23958, 7126744, 4);
         GameLogic.scene.paintOverlay(graphics);
      }

      if (currentScreen == 9) {
         stageHeader.draw(graphics, 0, 0);
         DCloop3d.menus[9].draw(graphics, 0, bottomY);
      } else if (currentScreen == 2) {
         mainMenu.draw(graphics, 0, 0);
         DCloop3d.menus[2].draw(graphics, 0, mainMenuY - 1);
      } else if (currentScreen != 23) {
         DCloop3d.menus[currentScreen].draw(graphics, 0, 0);
      }

      if (currentScreen == 11) {
         drawStars(graphics, resultStars, statusY);
      }

      if (currentScreen == 27) {
         drawMap(graphics, unlockedWorld);
      }

      if (currentScreen == 23) {
         drawLevelPreview(graphics);
      }

      // Stars for the highlighted level; level rows start at 1.
      if (currentScreen == 9) {
         int level = DCloop3d.menus[9].selectedIndex - 1;
         drawStars(graphics, getStars(worldIndex, level), titleY);
      }

   }

   /**
    * Draws the active state. The message box goes last so it covers everything else, and
    * exceptions are ignored so a failed draw does not end painting.
    */
   public final void paint(Graphics graphics) {
      try {
         int width = GameView.getScreenWidth();
         int height = GameView.getScreenHeight();
         switch(screenState) {
            case 0:
               drawScreen(graphics);
               break;
            case 1:
               drawSplash(graphics);
               break;
            case 2:
               GameLogic.draw(graphics);
               if (tallyActive && !hudHidden) {
                  drawScoreTally(graphics);
               }

               if (arrowsVisible && !tallyActive && gameMode == 1) {
                  int arrowHeight = arrowImages[1].getHeight();
                  int arrowWidth = arrowImages[1].getWidth();
                  int margin = arrowWidth >> 2;
                  if (leftPressed) {
                     // The arrows' bottoms sit half their height below the vertical centre.
                     graphics.drawImage(arrowImages[1], margin, height + arrowHeight >> 1, Graphics.LEFT | Graphics.BOTTOM);
                  } else {
                     graphics.drawImage(arrowImages[0], margin, height + arrowHeight >> 1, Graphics.LEFT | Graphics.BOTTOM);
                  }

                  if (rightPressed) {
                     graphics.drawImage(arrowImages[3], width - arrowWidth - margin, height + arrowHeight >> 1, Graphics.LEFT | Graphics.BOTTOM);
                     break;
                  }

                  graphics.drawImage(arrowImages[2], width - arrowWidth - margin, height + arrowHeight >> 1, Graphics.LEFT | Graphics.BOTTOM);
               }
               break;
            case 4:
               Menu.drawGradient(graphics, 0, 0, GameView.getScreenWidth(), GameView.getScreenHeight(), 23958, 7126744, 4);
               highScores.draw(graphics);
               break;
            case 6:
               // The transition is drawn by a fresh Menu, with stateFlags[1] as its step.
               new Menu().drawTransition(graphics, null, stateFlags[1]);
               break;
            case 7:
            case 8:
               drawProgressBar(graphics, 100 * loadingStep / 6);
               break;
            case 9:
               GameLogic.draw(graphics);
               if (bonusImage != null && demoTime > 5000) {
                  graphics.drawImage(bonusImage, GameView.getScreenWidth() >> 1, GameView.getScreenHeight() * 3 / 10, Graphics.HCENTER | Graphics.VCENTER);
               }
               break;
            case 10:
               Menu.drawGradient(graphics, 0, 0, GameView.getScreenWidth(), GameView.getScreenHeight(), 23958, 7126744, 4);
               eventScreen.drawMenu(graphics);
               break;
            default:
               break;
         }

         if (messageShown) {
            messageBox.draw(graphics, messageX, messageY);
         }
      } catch (Exception e) {
      }
   }

   /**
    * Draws five stars, centred with half-star gaps, the first count of them filled. The x uses
    * (width - total) >> 1, since subtraction binds first.
    */
   private static final void drawStars(Graphics graphics, int count, int y) {
      int starWidth = starImage.getWidth();
      int gap = starWidth >> 1;
      int x = GameView.getScreenWidth() - 5 * (starWidth + gap) >> 1;

      for(int i = 0; i < 5; ++i) {
         if (i < count) {
            graphics.drawImage(starImage, x, y, Graphics.LEFT | Graphics.TOP);
         } else {
            graphics.drawImage(starEmptyImage, x, y, Graphics.LEFT | Graphics.TOP);
         }

         x += starWidth + gap;
      }

   }

   /**
    * White screen with the first splash image centred.
    */
   private static final void drawSplash(Graphics graphics) {
      int width = GameView.getScreenWidth();
      int height = GameView.getScreenHeight();
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, width, height);
      graphics.drawImage(splashImages[0], width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
   }

   /**
    * Rebuilds both text tables in the current language. It runs again after a language change.
    */
   private static final void loadLevelTexts() {
      levelNames = new String[3][10];
      levelHints = new String[3][10];

      for(int world = 0; world < 3; ++world) {
         for(int level = 0; level < 10; ++level) {
            levelNames[world][level] = GameView.getText(levelNameIds[world][level]);
            levelHints[world][level] = GameView.getText(levelHintIds[world][level]);
         }
      }

   }

   /**
    * Loads every image used by the menus and by drawing. The order in each loop fixes the array
    * indices used elsewhere.
    */
   private static final void loadImages() {
      logoImages = new Image[logoImageIds.length];

      for(int i = 0; i < logoImageIds.length; ++i) {
         logoImages[i] = GameView.loadImage(logoImageIds[i]);
      }

      iconImage = GameView.loadImage(65546);
      tileImages = new Image[3][3];

      for(int world = 0; world < 3; ++world) {
         for(int layer = 0; layer < 3; ++layer) {
            tileImages[world][layer] = GameView.loadImage(mapLayerIds[world][layer]);
         }
      }

      backgroundTile = GameView.loadImage(65567);
      treeImage = GameView.loadImage(65568);
      groundImage = GameView.loadImage(65569);
      markerImages = new Image[markerImageIds.length];

      for(int i = 0; i < markerImageIds.length; ++i) {
         markerImages[i] = GameView.loadImage(markerImageIds[i]);
      }

      starImage = GameView.loadImage(65571);
      starEmptyImage = GameView.loadImage(65572);
      starFullImage = GameView.loadImage(65573);
      arrowImages = new Image[arrowImageIds.length];

      for(int i = 0; i < arrowImageIds.length; ++i) {
         arrowImages[i] = GameView.loadImage(arrowImageIds[i]);
      }

      GameView.loadImage(65579);
   }

   /**
    * Registers soft commands 0 to 14 and 19 with their text ids. It runs again after a language
    * change so the labels follow the new language.
    */
   private static final void registerCommands() {
      GameView.registerCommand(0, 173, null, 0);
      GameView.registerCommand(1, 172, null, 0);
      GameView.registerCommand(2, 174, null, 0);
      GameView.registerCommand(3, 175, null, 1);
      GameView.registerCommand(4, 176, null, 1);
      GameView.registerCommand(5, 177, null, 2);
      GameView.registerCommand(6, 178, null, 3);
      GameView.registerCommand(7, 179, null, 2);
      GameView.registerCommand(8, 180, null, 4);
      GameView.registerCommand(9, 181, GameView.loadImage(65611), 2);
      GameView.registerCommand(10, 182, null, 2);
      GameView.registerCommand(11, 183, null, 2);
      GameView.registerCommand(12, 185, null, 0);
      GameView.registerCommand(13, 162, null, 2);
      GameView.registerCommand(14, 171, null, 0);
      GameView.registerCommand(19, 163, null, 0);
   }

   private static final void loadLogo() {
      splashImages = new Image[2];
      splashImages[0] = GameView.loadImage(65545);
      splashLogo = GameView.loadImage(65609);
   }

   private static final void loadSounds() {
      GameView.loadSound(65543);
      GameView.loadSound(65540);
      GameView.loadSound(65541);
      GameView.loadSound(65542);
   }

   /**
    * Builds every menu except 0 and 1 (built by buildMenu), and creates menu 12 empty for
    * buildResultMenu to fill. It also sets parentMenus for Back. levelNames, logoImages and
    * starImage must be loaded first, because menus[23] uses a level name and the level list's
    * offsets use the star height.
    */
   private static final void buildMenus() {
      highScores = GameView.createHighScores();
      eventScreen = GameView.getLinkPrompt();
      if (menus == null) {
         menus = new Menu[29];
      }

      mainMenu = new Menu();
      mainMenu.setup(1, 1, 1);
      mainMenu.setTitle(GameView.getText(2) + " - " + GameView.getText(186), null, 1);
      mainMenu.scrolling = true;
      mainMenu.framed = true;
      mainMenu.layout(GameView.getScreenWidth(), GameView.getScreenHeight());
      mainMenuY = mainMenu.getHeight();
      menus[2] = new Menu();
      menus[2].setup(0, 10, 0);
      menus[2].framed = false;
      menus[2].setSoftKey(0, 0);
      menus[2].setSoftKey(6, 1);
      String label;
      // Row 0 exists only when the event screen offers a title.
      if ((label = eventScreen.getTitle()) != null) {
         menus[2].setItem(0, 0, label, new Image[]{logoImages[5], logoImages[5], logoImages[5]}, 152);
      }

      menus[2].setItem(1, 0, GameView.getText(187), new Image[]{logoImages[15], logoImages[15], logoImages[15]}, 150);
      menus[2].setItem(5, 0, GameView.getText(7), new Image[]{logoImages[14], logoImages[14], logoImages[14]}, 5);
      menus[2].setItem(8, 0, GameView.getText(9), new Image[]{logoImages[7], logoImages[7], logoImages[7]}, 17);
      menus[2].setItem(9, 0, GameView.getText(17), new Image[]{logoImages[0], logoImages[0], logoImages[0]}, 21);
      // The main menu list fits below the header, with 20 pixels left free.
      menus[2].layout(GameView.getScreenWidth(), GameView.getScreenHeight() + 1 - mainMenuY - 20);
      menus[3] = new Menu();
      menus[3].setup(1, 1, 0);
      menus[3].setSoftKey(2, 0);
      menus[3].setSoftKey(7, 1);
      menus[3].setItem(0, 1, GameView.getText(23), null, -1);
      menus[3].layout(GameView.getScreenWidth(), GameView.getScreenHeight());
      menus[4] = new Menu();
      parentMenus[4] = 2;
      menus[4].setup(0, 13, 0);
      menus[4].setTitle(GameView.getText(13), null, 0);
      menus[4].setSoftKey(0, 0);
      menus[4].setSoftKey(13, 1);
      menus[4].setItem(0, 6, null, null, -1);
      menus[4].setItem(1, 0, GameView.getText(27), new Image[]{logoImages[4], logoImages[4], logoImages[4]}, 108);
      addSoundOption(menus[4]);
      menus[4].setItem(10, 0, GameView.getText(24), new Image[]{logoImages[13], logoImages[13], logoImages[13]}, 151);
      menus[4].layout(GameView.getScreenWidth(), GameView.getScreenHeight());
      menus[5] = new Menu();
      parentMenus[5] = 2;
      menus[5].setup(0, 10, 0);
      menus[5].setItem(0, 6, null, null, -1);
      menus[5].setTitle(GameView.getText(7), null, 0);
      menus[5].setSoftKey(0, 0);
      menus[5].setSoftKey(5, 1);
      addSoundOption(menus[5]);
      menus[5].setItem(8, 0, GameView.getText(37), new Image[]{logoImages[12], logoImages[12], logoImages[12]}, 26);
      menus[5].setItem(9, 0, GameView.getText(8), new Image[]{logoImages[8], logoImages[8], logoImages[8]}, 6);
      menus[5].layout(GameView.getScreenWidth(), GameView.getScreenHeight());
      // The language menu gets one row per language, all with command 101; handleCommand reads
      // which row is selected.
      String[][] languages = GameView.getLanguages();
      menus[6] = new Menu();
      parentMenus[6] = 5;
      menus[6].setup(0, languages.length, 0);
      menus[6].setTitle(GameView.getText(8), null, 0);
      menus[6].setSoftKey(0, 0);
      menus[6].setSoftKey(5, 1);

      for(int i = 0; i < languages.length; ++i) {
         menus[6].setItem(i, 0, languages[i][0], new Image[]{logoImages[8], logoImages[8], logoImages[8]}, 101);
      }

      menus[6].layout(GameView.getScreenWidth(), GameView.getScreenHeight());
      menus[7] = new Menu();
      menus[7].setup(1, languages.length, 0);
      menus[7].setSoftKey(1, 0);
      menus[7].setItem(0, 1, GameView.getText(22), new Image[]{logoImages[13], logoImages[13], logoImages[13]}, -1);
      menus[7].layout(GameView.getScreenWidth(), GameView.getScreenHeight());
      menus[17] = new Menu();
      parentMenus[17] = 2;
      menus[17].setup(0, 4, 0);
      menus[17].setTitle(GameView.getText(9), null, 0);
      menus[17].setItem(0, 6, null, null, -1);
      menus[17].setItem(1, 0, GameView.getText(10), new Image[]{logoImages[7], logoImages[7], logoImages[7]}, 18);
      menus[17].setItem(2, 0, GameView.getText(15), new Image[]{logoImages[7], logoImages[7], logoImages[7]}, 19);
      menus[17].setItem(3, 0, GameView.getText(12), new Image[]{logoImages[7], logoImages[7], logoImages[7]}, 20);
      menus[17].layout(GameView.getScreenWidth(), GameView.getScreenHeight());
      menus[17].setSoftKey(0, 0);
      menus[17].setSoftKey(5, 1);
      menus[18] = new Menu();
      parentMenus[18] = 17;
      menus[18].setup(1, 1, 0);
      menus[18].setTitle(GameView.getText(10), null, 0);
      menus[18].setItem(0, 1, GameView.getText(11), null, 146);
      menus[18].layout(GameView.getScreenWidth(), GameView.getScreenHeight());
      menus[18].setSoftKey(5, 1);
      menus[19] = new Menu();
      parentMenus[19] = 17;
      menus[19].setup(1, 2, 0);
      menus[19].setTitle(GameView.getText(15), null, 0);
      menus[19].setItem(1, 1, GameView.getText(16), null, 147);
      menus[19].layout(GameView.getScreenWidth(), GameView.getScreenHeight());
      menus[19].setSoftKey(5, 1);
      menus[20] = new Menu();
      parentMenus[20] = 17;
      menus[20].setup(1, 2, 0);
      menus[20].setTitle(GameView.getText(12), null, 0);
      menus[20].setItem(1, 1, GameView.getText(14), null, 148);
      menus[20].layout(GameView.getScreenWidth(), GameView.getScreenHeight());
      menus[20].setSoftKey(5, 1);
      menus[21] = new Menu();
      parentMenus[21] = 2;
      menus[21].setup(1, 4, 0);
      menus[21].setTitle(GameView.getText(17), null, 0);
      menus[21].setItem(0, 6, null, null, -1);
      menus[21].setItem(1, 1, GameView.getText(19), null, -1);
      menus[21].setItem(2, 1, null, new Image[]{iconImage, iconImage, iconImage}, -1);
      menus[21].setItem(3, 1, GameView.getText(20), null, -1);
      menus[21].layout(GameView.getScreenWidth(), GameView.getScreenHeight());
      menus[21].setSoftKey(5, 1);
      menus[22] = new Menu();
      parentMenus[22] = 2;
      menus[22].setup(1, 1, 0);
      menus[22].setTitle(GameView.getText(38), null, 0);
      menus[22].framed = false;
      menus[22].layout(GameView.getScreenWidth(), GameView.getScreenHeight());
      menus[22].setSoftKey(1, 0);
      menus[10] = new Menu();
      parentMenus[10] = 2;
      menus[10].setup(0, 4, 0);
      menus[10].setTitle(GameView.getText(39), null, 0);
      menus[10].setItem(0, 6, null, null, -1);
      menus[10].setItem(1, 0, GameView.getText(40), new Image[]{logoImages[11], logoImages[11], logoImages[11]}, 130);
      menus[10].setItem(2, 0, GameView.getText(41), new Image[]{logoImages[11], logoImages[11], logoImages[11]}, 131);
      menus[10].setItem(3, 0, GameView.getText(42), new Image[]{logoImages[11], logoImages[11], logoImages[11]}, 132);
      menus[10].layout(GameView.getScreenWidth(), GameView.getScreenHeight());
      menus[10].setSoftKey(0, 0);
      menus[10].setSoftKey(5, 1);
      menus[13] = new Menu();
      parentMenus[13] = 2;
      menus[13].setup(0, 3, 1);
      menus[13].setTitle(GameView.getText(43), null, 0);
      menus[13].setItem(0, 6, null, null, -1);
      menus[13].setItem(1, 1, GameView.getText(44) + stageNumber, null, -1);
      menus[13].setItem(2, 0, GameView.getText(45), null, 102);
      menus[13].layout(GameView.getScreenWidth(), GameView.getScreenHeight());
      menus[13].setSoftKey(1, 0);
      menus[13].setSoftKey(13, 1);
      menus[14] = new Menu();
      parentMenus[14] = 2;
      menus[14].setup(1, 6, 1);
      menus[14].setTitle(GameView.getText(21), null, 0);
      menus[14].setItem(0, 6, null, null, -1);
      menus[14].layout(GameView.getScreenWidth(), GameView.getScreenHeight());
      menus[14].setSoftKey(1, 0);
      menus[15] = new Menu();
      parentMenus[15] = 11;
      menus[15].setup(0, 3, 1);
      menus[15].setTitle(GameView.getText(33), null, 0);
      menus[15].setItem(0, 6, null, null, -1);
      menus[15].setItem(1, 0, GameView.getText(34), null, 142);
      menus[15].setItem(2, 0, GameView.getText(35), null, 143);
      menus[15].layout(GameView.getScreenWidth(), GameView.getScreenHeight());
      menus[15].setSoftKey(0, 0);
      menus[16] = new Menu();
      parentMenus[16] = 2;
      menus[16].setup(1, 5, 1);
      menus[16].setTitle(GameView.getText(46), null, 0);
      menus[16].layout(GameView.getScreenWidth(), GameView.getScreenHeight());
      menus[16].setSoftKey(1, 0);
      menus[28] = new Menu();
      parentMenus[28] = 2;
      menus[28].setup(1, 2, 0);
      menus[28].setTitle(GameView.getText(46), null, 0);
      menus[28].layout(GameView.getScreenWidth(), GameView.getScreenHeight());
      menus[28].setSoftKey(1, 0);
      menus[8] = new Menu();
      parentMenus[8] = 2;
      menus[8].setup(0, 6, 0);
      // On the world list, rows 1, 3 and 5 hold the worlds and are refilled by buildLevelStatus;
      // rows 2 and 4 are type-6 rows.
      menus[8].wrapAround = true;
      menus[8].setTitle(GameView.getText(28), null, 0);
      menus[8].setItem(0, 6, null, null, -1);
      menus[8].setItem(4, 6, null, null, -1);
      menus[8].setItem(5, 0, GameView.getText(52), new Image[]{logoImages[4], logoImages[4], logoImages[9]}, 113);
      menus[8].layout(GameView.getScreenWidth(), GameView.getScreenHeight() * 2 / 3);
      menus[8].setSoftKey(0, 0);
      menus[8].setSoftKey(5, 1);
      menus[12] = new Menu();
      parentMenus[12] = 11;
      menus[11] = new Menu();
      parentMenus[11] = 2;
      menus[11].setup(1, 5, 1);
      menus[11].setTitle(GameView.getText(21), null, 0);
      menus[11].setItem(0, 6, null, null, -1);
      menus[11].layout(GameView.getScreenWidth(), GameView.getScreenHeight());
      menus[11].setSoftKey(1, 0);
      menus[24] = new Menu();
      parentMenus[24] = 2;
      menus[24].setup(1, 8, 0);
      menus[24].setTitle(GameView.getText(5), null, 0);
      menus[24].layout(GameView.getScreenWidth(), GameView.getScreenHeight());
      menus[24].framed = false;
      menus[24].setSoftKey(5, 1);
      menus[23] = new Menu();
      parentMenus[23] = 9;
      menus[23].setup(1, 3, 1);
      menus[23].setTitle(levelNames[worldIndex][stageIndex], null, 0);
      menus[23].setItem(0, 6, null, null, -1);
      menus[23].layout(GameView.getScreenWidth(), GameView.getScreenHeight());
      menus[23].setSoftKey(1, 0);
      menus[23].setSoftKey(5, 1);
      menus[25] = new Menu();
      parentMenus[25] = 2;
      menus[25].setup(1, 1, 1);
      menus[25].setTitle(GameView.getText(30), null, 0);
      menus[25].setItem(0, 1, GameView.getText(113), null, -1);
      menus[25].layout(GameView.getScreenWidth(), GameView.getScreenHeight());
      menus[25].setSoftKey(1, 0);
      menus[26] = new Menu();
      parentMenus[26] = 5;
      menus[26].setup(1, 2, 1);
      menus[26].setTitle(GameView.getText(25), null, 0);
      menus[26].setItem(0, 6, null, null, -1);
      menus[26].setItem(1, 1, GameView.getText(26), null, -1);
      menus[26].layout(GameView.getScreenWidth(), GameView.getScreenHeight());
      menus[26].setSoftKey(2, 0);
      menus[26].setSoftKey(7, 1);
      menus[27] = new Menu();
      // Screen 27 has no Back target.
      parentMenus[27] = -1;
      menus[27].setup(1, 2, 1);
      menus[27].setTitle(GameView.getText(143), null, 0);
      menus[27].setItem(0, 6, null, null, -1);
      menus[27].setItem(1, 1, GameView.getText(144), null, -1);
      menus[27].layout(GameView.getScreenWidth(), GameView.getScreenHeight());
      menus[27].setSoftKey(1, 0);
      GameView.clearCommands();
      stageHeader = new Menu();
      stageHeader.setup(1, 1, 1);
      stageHeader.framed = false;
      stageHeader.setTitle(GameView.getText(29), null, 0);
      stageHeader.layout(GameView.getScreenWidth(), GameView.getScreenHeight());
      // The selected level's stars sit a quarter star height below the header, and the level list
      // starts one and a quarter star heights below that.
      int starHeight = starImage.getHeight();
      titleY = stageHeader.getHeight() + (starHeight >> 2);
      bottomY = titleY + starHeight * 5 / 4;
      menus[9] = new Menu();
      parentMenus[9] = 8;
      menus[9].setup(0, 11, 0);
      menus[9].framed = false;
      menus[9].layout(GameView.getScreenWidth(), GameView.getScreenHeight() - bottomY);
      menus[9].setSoftKey(0, 0);
      menus[9].setSoftKey(5, 1);
   }

   /**
    * Fills stats menu 24 with the total of best scores, play time, stars, completion percent, most
    * played level, coins and bonuses taken. Example: 3725000 ms of play is 1 h 2 min 5 s, and 45
    * stars give 100 * 45 / 150 = 30 percent.
    */
   private static final void buildStats() {
      int mostPlays = 0;
      int mostPlayedWorld = 0;
      int mostPlayedLevel = 0;
      int scoreSum = 0;
      int bonusCount = 0;
      boolean anyPlayed = false;

      for(int world = 0; world < 3; ++world) {
         for(int level = 0; level < 10; ++level) {
            // The comparison is strictly greater, so ties keep the earliest level, and all-zero
            // counts leave the most-played row blank.
            if (playCounts[world][level] > mostPlays) {
               mostPlays = playCounts[world][level];
               mostPlayedWorld = world;
               mostPlayedLevel = level;
               anyPlayed = true;
            }

            scoreSum += levelScores[world][level];

            for(int bonus = 0; bonus < 5; ++bonus) {
               if (levelBonuses[world][level][bonus]) {
                  ++bonusCount;
               }
            }
         }
      }

      int seconds = totalPlayTime / 1000;
      int hours = seconds / 3600;
      int remainder = seconds - hours * 3600;
      int minutes = remainder / 60;
      int secs = remainder - minutes * 60;
      int starSum = 0;

      for(int world = 0; world < 3; ++world) {
         starSum += sumStars(world);
      }

      String time = GameView.formatText(GameView.getText(130), new String[]{"" + hours, "" + minutes, "" + secs});
      int percent = 100 * starSum / 150;
      menus[24].setItem(0, 1, GameView.formatText(GameView.getText(131), new String[]{"" + scoreSum}), null, -1);
      menus[24].setItem(1, 1, time, null, -1);
      menus[24].setItem(2, 1, GameView.formatText(GameView.getText(132), new String[]{"" + starSum}), null, -1);
      menus[24].setItem(3, 1, GameView.formatText(GameView.getText(133), new String[]{"" + percent}), null, -1);
      if (anyPlayed) {
         menus[24].setItem(4, 1, GameView.formatText(GameView.getText(134), new String[]{levelNames[mostPlayedWorld][mostPlayedLevel]}), null, -1);
      } else {
         menus[24].setItem(4, 1, null, null, -1);
      }

      menus[24].setItem(5, 1, GameView.formatText(GameView.getText(135), new String[]{"" + totalCoins}), null, -1);
      menus[24].setItem(6, 1, GameView.formatText(GameView.getText(136), new String[]{"" + bonusCount}), null, -1);
      menus[24].setItem(7, 1, "", null, -1);
      menus[24].layout(GameView.getScreenWidth(), GameView.getScreenHeight());
   }

   /**
    * Refreshes world list 8 and level list 9 from levelOpen. A closed level shows text 158 with
    * level * 3, the star count that opens it; level 4 reads 12. Closed rows get state 1 and open
    * rows state 0, and the world list keeps its selection across the rebuild.
    */
   private static final void buildLevelStatus() {
      for(int level = 0; level < 10; ++level) {
         menus[9].setItem(level + 1, 0, levelOpen[worldIndex][level] ? levelNames[worldIndex][level] : GameView.formatText(GameView.getText(158), new String[]{"" + level * 3}), new Image[]{logoImages[4], logoImages[4], logoImages[9]}, 120 + level);
      }

      int selected = menus[8].selectedIndex;
      menus[8].setItem(1, 0, GameView.getText(50), new Image[]{logoImages[4], logoImages[4], logoImages[9]}, 111);
      menus[8].setItem(2, 6, null, null, -1);
      menus[8].setItem(3, 0, levelOpen[1][0] ? GameView.getText(51) : GameView.getText(159), new Image[]{logoImages[4], logoImages[4], logoImages[9]}, 112);
      menus[8].setItem(4, 6, null, null, -1);
      menus[8].setItem(5, 0, levelOpen[2][0] ? GameView.getText(52) : GameView.getText(160), new Image[]{logoImages[4], logoImages[4], logoImages[9]}, 113);
      menus[8].framed = false;
      menus[8].layout(GameView.getScreenWidth(), GameView.getScreenHeight() * 2 / 3);
      menus[8].setSoftKey(0, 0);
      menus[8].setSoftKey(5, 1);
      menus[8].select(selected);

      for(int world = 0; world < 3; ++world) {
         if (levelOpen[world][0]) {
            menus[8].setItemState(world * 2 + 1, 0);
         } else {
            menus[8].setItemState(world * 2 + 1, 1);
         }
      }

      for(int level = 0; level < 10; ++level) {
         if (levelOpen[worldIndex][level]) {
            menus[9].setItemState(level + 1, 0);
         } else {
            menus[9].setItemState(level + 1, 1);
         }
      }

      menus[9].framed = false;
      menus[9].layout(GameView.getScreenWidth(), GameView.getScreenHeight() * 7 / 10 - bottomY);
      // The star bar sits 6/10 of the screen height below bottomY.
      stageBarY = bottomY + GameView.getScreenHeight() * 6 / 10;
   }

   /**
    * Row 5 becomes a two-choice sound item with command 106, set to match the current sound level.
    */
   private static final void addSoundOption(Menu menu) {
      menu.setChoiceItem(5, GameView.getText(167), new Image[]{logoImages[16], logoImages[16], logoImages[16]}, new String[]{GameView.getText(165), GameView.getText(164)}, null, 106);
      menu.setOptionValue(5, GameView.getSoundLevel() == 0 ? 0 : 1);
   }

   /**
    * 0 builds the language grid, one item per language with command 200 + index; 1 builds the
    * two-row sound question screen.
    */
   private static final void buildMenu(int menu) {
      if (menu == 0) {
         gridLanguages = GameView.getLanguages();
         menus[0] = new Menu();
         menus[0].setup(0, gridLanguages.length, 3);
         menus[0].setSoftKey(0, 0);
         menus[0].framed = false;
         menus[0].gridLayout = true;
         menus[0].backgroundColor = 0;

         for(int i = 0; i < gridLanguages.length; ++i) {
            menus[0].setItem(i, 0, gridLanguages[i][0], null, 200 + i);
         }

         menus[0].layout(GameView.getScreenWidth(), GameView.getScreenHeight());
         return;
      }

      if (menu == 1) {
         menus[1] = new Menu();
         menus[1].setup(1, 2, 0);
         menus[1].setSoftKey(2, 0);
         menus[1].setSoftKey(7, 1);
         menus[1].framed = false;
         menus[1].backgroundColor = 0;
         menus[1].layout(GameView.getScreenWidth(), GameView.getScreenHeight());
      }

   }

   /**
    * Stars for the stored best score of a level.
    */
   private static int getStars(int world, int level) {
      return computeStars(world, level, levelScores[world][level]);
   }

   /**
    * Stars are floor(5 * score / target), capped at 5. With target 1000, 700 points give 1750000 /
    * 1000 / 500 = 3. score * 2500 fits in an int only up to about 859000.
    */
   private static int computeStars(int world, int level, int score) {
      return Math.min(5, score * 2500 / LevelData.targetScores[world][level] / 500);
   }

   /**
    * Stars over all ten levels of a world, 0 to 50.
    */
   private static int sumStars(int world) {
      int total = 0;

      for(int level = 0; level < 10; ++level) {
         total += getStars(world, level);
      }

      return total;
   }

   /**
    * Returns 2 below 12 stars, 3 below 24, otherwise 4; the value is passed to
    * GameLogic.loadLevel.
    */
   private static int getCarCount(int world) {
      int stars;
      if ((stars = sumStars(world)) < 12) {
         return 2;
      }

      if (stars < 24) {
         return 3;
      }

      return 4;
   }

   /**
    * Returns 2 below 6 stars, 4 below 18, 6 below 30, otherwise 8; this value is also passed to
    * loadLevel.
    */
   private static int getRewardValue(int world) {
      int stars;
      if ((stars = sumStars(world)) < 6) {
         return 2;
      }

      if (stars < 18) {
         return 4;
      }

      if (stars < 30) {
         return 6;
      }

      return 8;
   }

   /**
    * Opens the first level in the current world that is not yet open. If all are open, it
    * opens the first level of the next world instead. The result is saved immediately.
    */
   private static void unlockNextLevel() {
      // Cleared first so callers can see whether this call opened anything. When the last world is
      // full, nothing opens and it stays false.
      levelUnlocked = false;
      int level = 0;

      while(level < 10) {
         if (levelOpen[worldIndex][level]) {
            ++level;
            continue;
         }

         levelOpen[worldIndex][level] = true;
         unlockedLevel = level;
         levelUnlocked = true;
         worldUnlocked = false;
         break;
      }

      // The next world's first level opens only after all ten levels of the current world are
      // open.
      if (!levelUnlocked && worldIndex < 2 && !levelOpen[worldIndex + 1][0]) {
         levelOpen[worldIndex + 1][0] = true;
         unlockedWorld = worldIndex + 1;
         levelUnlocked = true;
         worldUnlocked = true;
      }

      // The level lists are refreshed so the new entry can be selected at once.
      buildLevelStatus();
      saveProgress();
   }

   /**
    * Adds this run's coins, applies any reward score, keeps the higher of run and best, and adds
    * newly taken collectibles, then saves and submits. With target 1000, a partial reward gives
    * 600 (3 stars) and a full reward gives 1000 (5 stars).
    */
   private static void finishLevel() {
      totalCoins += GameLogic.getCoins();
      if (partialReward) {
         runScore = LevelData.targetScores[worldIndex][stageIndex] * 3 / 5;
         partialReward = false;
      }

      if (fullReward) {
         runScore = LevelData.targetScores[worldIndex][stageIndex];
         fullReward = false;
      }

      previousBest = levelScores[worldIndex][stageIndex];
      if (runScore > levelScores[worldIndex][stageIndex]) {
         levelScores[worldIndex][stageIndex] = runScore;
      }

      for(int bonus = 0; bonus < 5; ++bonus) {
         if (!levelBonuses[worldIndex][stageIndex][bonus] && GameLogic.collected[bonus]) {
            levelBonuses[worldIndex][stageIndex][bonus] = true;
         }
      }

      saveProgress();
      submitScore();
   }

   /**
    * Stores the stage score at stageNumber - 1, so stage 1 lands in slot 0.
    */
   private static void recordScore() {
      int score = GameLogic.getScore();
      stageScores[stageNumber - 1] = score;
   }

   /**
    * Sums the best scores of all 30 levels and adds the total to table 0 only when it beats the
    * first entry returned by getScores(0, 1).
    */
   private static void submitScore() {
      if (cheatUnlocked) {
         return;
      }

      int total = 0;

      for(int world = 0; world < 3; ++world) {
         for(int level = 0; level < 10; ++level) {
            total += levelScores[world][level];
         }
      }

      if (total > highScores.getScores(0, 1)[0]) {
         highScores.addScore(0, new int[]{total}, null);
      }
   }
}
