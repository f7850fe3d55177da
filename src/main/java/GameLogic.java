import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The ride: loads a level, runs the train in fixed 20 ms steps, keeps the score, records the
 * player's keys so that the run can be played back, drives the attract demo and raises the hints.
 * update returns 0 while the ride goes on, 1 once the train has reached the end and 2 once the
 * last car is lost. The phases in state are those RoadRenderer's camera follows: 0 the start
 * sweep, 2 the ride, 1 finished, 3 crashed and 4 the demo.
 */
public final class GameLogic {
   public static RoadRenderer scene;
   public static Image scoreIcon;
   public static int state;
   public static int stateTime;
   public static int result;
   public static int hintStage;
   public static boolean[] collected = new boolean[5];

   private static RaceState train;
   private static int cars;
   private static int boosters;
   private static boolean demo;
   private static boolean replaying;
   // one byte a step: bit 0 accelerate, bit 1 brake
   private static byte[] inputLog = new byte[15000];
   private static int logLength;
   private static int logPosition;
   private static int pendingTime;
   private static int score;
   private static int airPoints;
   private static int coins;
   private static int lastSegment;
   private static boolean[] loopsDone = new boolean[12];
   private static boolean flown;
   private static boolean carLost;
   private static int stillTime;
   private static int scareTime;

   public static void init() {
      scene = new RoadRenderer();
      train = new RaceState();
      scoreIcon = GameView.loadImage(65570);
   }

   /**
    * Loads a level over six frames. cars is the train's length, 2 to 4; reward, 2 to 8, gives
    * one booster car for every 2.
    */
   public static void loadLevel(int level, int step, int world, int carCount, int reward) {
      switch(step) {
         case 0:
            cars = carCount;
            // Integer halving: a reward of 5 gives 2 boosters.
            boosters = reward / 2;
            Terrain.generate(level, scene);
            break;
         case 1:
            scene.setTheme(world);
            break;
         case 2:
            scene.rebuild();
            break;
         case 3:
            logLength = 0;
            reset(false);
            break;
         case 4:
            scene.bind(train);
            break;
         default:
            break;
      }
   }

   private static void reset(boolean replay) {
      train.reset(cars, boosters);
      replaying = replay;
      demo = false;
      logPosition = 0;
      // A replay keeps the log it is about to read; a fresh run starts an empty one.
      if (!replay) {
         logLength = 0;
      }

      state = 0;
      stateTime = 0;
      result = 0;
      hintStage = 0;
      pendingTime = 0;
      score = 0;
      airPoints = 0;
      coins = 0;
      // Starts at the head's segment, so a loop top behind the start is never counted.
      lastSegment = train.headSegment();
      flown = false;
      carLost = false;
      stillTime = 0;
      scareTime = 0;

      for(int i = 0; i < 5; ++i) {
         collected[i] = false;
      }

      for(int i = 0; i < loopsDone.length; ++i) {
         loopsDone[i] = false;
      }
   }

   public static void restart() {
      reset(false);
      scene.bind(train);
   }

   /**
    * Plays the last run again from its recorded keys; it ends the way the run did.
    */
   public static void prepareReplay() {
      reset(true);
      scene.bind(train);
   }

   /**
    * The loaded level rides itself.
    */
   public static void startDemo() {
      demo = true;
      // Phase 4 rides like 2, but the hints and triggersHint7 test for phase 2 or !demo, so they
      // stay off.
      state = 4;
   }

   public static int update(int dt) {
      pendingTime += dt;

      // Fixed 20 ms steps with the rest carried over: a dt of 45 runs two steps and keeps 5 ms for
      // the next call.
      while(pendingTime >= 20) {
         pendingTime -= 20;
         step();
      }

      // The scene advances by the whole dt, not by the stepped time.
      scene.advance(dt);
      return result;
   }

   private static void step() {
      stateTime += 20;
      scareTime = Math.max(0, scareTime - 20);
      if (state == 0) {
         if (stateTime >= 3000) {
            state = 2;
            stateTime = 0;
            hintStage = 1;
         }
         return;
      }

      if (state == 1) {
         // After the finish the train only brakes.
         train.step(false, true);
         return;
      }

      if (state == 3) {
         if (stateTime >= 2000) {
            result = 2;
         }
         return;
      }

      int keys;
      if (demo) {
         keys = autopilot();
      } else if (replaying) {
         // Past the end of the log a replay presses nothing.
         keys = logPosition < logLength ? inputLog[logPosition++] : 0;
      } else {
         keys = (DCloop3d.rightPressed ? 1 : 0) | (DCloop3d.leftPressed ? 2 : 0);
         // 15000 steps are 300 seconds. Past that nothing is recorded, and a replay plays no keys
         // from that point on.
         if (logLength < inputLog.length) {
            inputLog[logLength++] = (byte)keys;
         }
      }

      int events = train.step((keys & 1) != 0, (keys & 2) != 0);
      score(events);
      // Checked before the finish, so losing the last car on the finish line counts as a crash.
      if (train.carCount <= 0) {
         state = 3;
         stateTime = 0;
      } else if (train.headSegment() >= Terrain.finishSegment && !train.isAirborne()) {
         score += 100 * train.carCount;
         state = 1;
         stateTime = 0;
         result = 1;
      }
   }

   /**
    * Thrill points: two a step in the air, paid on a soft landing and lost on a hard one; one a
    * step on the rails above 600 units a second; 300 a loop ridden through its top; 150 a coin.
    */
   private static void score(int events) {
      if (train.isAirborne()) {
         airPoints += 2;
         flown = true;
      } else if (Math.abs(train.velocity) > 600.0F) {
         ++score;
      }

      if ((events & RaceState.LANDED) != 0) {
         score += airPoints;
      }

      // Any landing or fall ends the air time, but only a soft landing pays the points.
      if ((events & (RaceState.LANDED | RaceState.HARD_LANDED | RaceState.FELL)) != 0) {
         airPoints = 0;
      }

      if ((events & (RaceState.HARD_LANDED | RaceState.FELL)) != 0) {
         carLost = true;
         scareTime = 1500;
      }

      int segment = train.headSegment();
      for(int i = 0; i < Terrain.featureCount; ++i) {
         int start = Terrain.featureStart[i];
         int top = Terrain.featureMark[i];
         // A loop pays once a run, when the head crosses its top mark on the rails.
         if (Terrain.featureType[i] == 'L' && !loopsDone[i] && !train.isAirborne() && lastSegment < top && segment >= top) {
            loopsDone[i] = true;
            score += 300;
         }

         // The hint is raised within 12 segments before a feature. A later feature in the list
         // overrides an earlier one.
         if (state == 2 && !replaying && !demo && segment < start && segment >= start - 12) {
            if (Terrain.featureType[i] == 'L') {
               hintStage = 2;
            } else if (Terrain.featureType[i] == 'J') {
               hintStage = 3;
            }
         }
      }

      lastSegment = segment;
      float x = train.headX();
      float y = train.headY();
      for(int i = 0; i < 5; ++i) {
         float dx = x - Terrain.coinX[i];
         float dy = y - Terrain.coinY[i];
         // 10000 is 100 squared, so a coin counts within 100 units of the head.
         if (!collected[i] && dx * dx + dy * dy < 10000.0F) {
            collected[i] = true;
            ++coins;
            score += 150;
         }
      }

      // Counts milliseconds on the rails below 20 units a second; air or speed sets it back to 0.
      stillTime = !train.isAirborne() && Math.abs(train.velocity) < 20.0F ? stillTime + 20 : 0;
   }

   /**
    * The demo's driver: fast into loops and jumps, steady elsewhere.
    */
   private static int autopilot() {
      int segment = train.headSegment();
      float target = 520.0F;
      for(int i = 0; i < Terrain.featureCount; ++i) {
         int ahead = Terrain.featureStart[i] - segment;
         // When several features are within 25 segments ahead, the last one in the list sets the
         // target.
         if (ahead >= 0 && ahead < 25 && Terrain.featureType[i] == 'L') {
            target = 850.0F;
         } else if (ahead >= 0 && ahead < 25 && Terrain.featureType[i] == 'J') {
            target = 560.0F;
         }
      }

      // A target of 520 accelerates below 490, brakes above 640 and coasts between. Surface 2
      // always accelerates.
      if (Terrain.segmentSurface[segment] == 2 || train.velocity < target - 30.0F) {
         return 1;
      }

      return train.velocity > target + 120.0F ? 2 : 0;
   }

   /**
    * The 3D scene and the ride's display: the passengers' mood (thrilled, calm, scared) from the
    * three frames of scoreIcon, the score, the coins and the cars left.
    */
   public static void draw(Graphics g) {
      scene.render(g);
      int width = GameView.getScreenWidth();
      int height = GameView.getScreenHeight();
      int frameWidth = scoreIcon.getWidth() / 3;
      int mood = 1;
      if (scareTime > 0 || stillTime > 1000) {
         mood = 2;
      } else if (train.isAirborne() || Math.abs(train.velocity) > 600.0F) {
         mood = 0;
      }

      g.setClip(4, 4, frameWidth, scoreIcon.getHeight());
      // The clip shows one frame; the image is shifted left by mood frames to bring that one under
      // it.
      g.drawImage(scoreIcon, 4 - mood * frameWidth, 4, Graphics.LEFT | Graphics.TOP);
      g.setClip(0, 0, width, height);
      g.setFont(DCloop3d.menuFont);
      g.setColor(16777215);
      g.drawString("" + score, 8 + frameWidth, 4, Graphics.LEFT | Graphics.TOP);
      g.drawString(coins + "/5", width - 4, 4, Graphics.RIGHT | Graphics.TOP);

      for(int i = 0; i < train.carCount; ++i) {
         // One 8 by 5 bar per car left, 10 pixels apart, under the score.
         g.fillRect(8 + frameWidth + i * 10, 6 + DCloop3d.menuFont.getHeight(), 8, 5);
      }
   }

   public static int getScore() {
      return score;
   }

   public static int getCoins() {
      return coins;
   }

   public static boolean triggersHint1() {
      return flown && !replaying && !demo;
   }

   public static boolean triggersHint2() {
      return carLost && !replaying && !demo;
   }

   public static boolean triggersHint3() {
      return coins > 0 && !replaying && !demo;
   }

   /**
    * The train has stood still on the rails for three seconds of the ride.
    */
   public static boolean triggersHint7() {
      return state == 2 && stillTime > 3000 && !replaying && !demo;
   }
}
