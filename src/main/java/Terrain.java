/**
 * The track of each level, built the same way every time from the level number: a side profile
 * of hills, loops and jumps over gaps, with turns, laid out in segments of STEP world units along
 * the rails. The ride reads the profile in world units; RoadRenderer reads the segment arrays
 * (1/512 units); the level preview reads the points (4096ths of a unit).
 */
public final class Terrain {
   public static final int STEP = 40;
   public static final int MAX_SEGMENTS = 450;
   // H hill, T turn, L loop, J jump over a gap; levels 0-29, the demo (30) and the menu (31)
   private static final String[] layouts = new String[]{
      "HTH", "HHTH", "HLH", "HTHLH", "HJH", "HLTJH", "HHJTH", "LHTLH", "HJTLJH", "LHJTLJH",
      "HHLTH", "HJHLH", "LLTHJ", "HJJTH", "HLTJLH", "JHLTJH", "HLLTJJH", "JLHTJLH", "HJLTLJH", "LJHLTJL",
      "HJLTHJ", "LLJTHH", "JJLTJL", "HLJTLJH", "LJLTJLJ", "HJJLTLL", "LJHJTLJ", "JLJLTJL", "LLJJTLJ", "JLJLJTL",
      "HLTJH", "HTLTHTH"
   };

   public static int segmentCount;
   public static int[] segmentDistance;
   public static int[] segmentHeight;
   public static short[] segmentHeading;
   // degrees about the renderer's x axis; up is -z there, so a climb is negative
   public static float[] segmentPitch;
   // 0 run, 1 hill, 2 loop, 3 jump, 4 turn
   public static byte[] segmentSurface;
   public static int pointCount;
   public static int[] pointX;
   public static int[] pointY;

   // The profile in world units, up positive. Segment i runs from point i along profileAngle[i]
   // (radians, counted on through loops).
   public static float[] profileX;
   public static float[] profileY;
   public static float[] profileAngle;
   public static int finishSegment;
   public static float lowestY;
   public static int featureCount;
   public static int[] featureStart = new int[12];
   public static char[] featureType = new char[12];
   // the crest of a hill, the top of a loop, the middle of a gap or of a turn
   public static int[] featureMark = new int[12];
   public static float[] coinX = new float[5];
   public static float[] coinY = new float[5];

   private static boolean[] gaps;
   private static float x;
   private static float y;
   private static float angle;
   private static float heading;
   private static int seed;
   private static int candidates;
   private static float[] candidateX = new float[24];
   private static float[] candidateY = new float[24];

   public static void init() {
      segmentDistance = new int[MAX_SEGMENTS];
      segmentHeight = new int[MAX_SEGMENTS];
      segmentHeading = new short[MAX_SEGMENTS];
      segmentPitch = new float[MAX_SEGMENTS];
      segmentSurface = new byte[MAX_SEGMENTS];
      pointX = new int[MAX_SEGMENTS];
      pointY = new int[MAX_SEGMENTS];
      profileX = new float[MAX_SEGMENTS];
      profileY = new float[MAX_SEGMENTS];
      profileAngle = new float[MAX_SEGMENTS];
      gaps = new boolean[MAX_SEGMENTS];
   }

   public static boolean isGap(int i) {
      return gaps[i];
   }

   /**
    * Builds level 0..31 and has the renderer lay out its path and trackside sprites. Difficulty
    * grows along the 30 career levels: taller hills with tighter crests, wider loops, longer gaps.
    */
   public static void generate(int level, RoadRenderer renderer) {
      String layout = layouts[level];
      // The demo and the menu ride at level 5 difficulty.
      int difficulty = level < 30 ? level : 5;
      // The seed depends only on the level, so each level's track comes out the same every time.
      seed = level * 7919 + 17;
      segmentCount = 0;
      featureCount = 0;
      candidates = 0;
      x = 0.0F;
      y = 0.0F;
      angle = 0.0F;
      heading = 0.0F;
      // 640 units of flat station. With four cars, reset puts the head at 500.
      add(16, 0.0F, 0.0F, 0, false);

      for(int i = 0; i < layout.length(); ++i) {
         char type = layout.charAt(i);
         add(4 + next(5), 0.0F, 0.0F, 0, false);
         int start = segmentCount;
         // Written before the feature is known to fit. A feature left out has its slot overwritten
         // by the next one.
         featureStart[featureCount] = start;
         featureType[featureCount] = type;

         if (type == 'H') {
            addHill(difficulty);
         } else if (type == 'L') {
            addLoop(difficulty);
         } else if (type == 'J') {
            addJump(difficulty);
         } else {
            int turn = 60 + next(60);
            add(16, 0.0F, (next(2) == 0 ? turn : -turn), 4, false);
            featureMark[featureCount] = segmentCount - 8;
            candidate(segmentCount - 8, 40.0F);
         }

         // a feature that did not fit in the last segments is left out
         if (segmentCount > start) {
            ++featureCount;
         }
      }

      // the entry after the last feature marks where the finish straight starts
      featureStart[featureCount] = segmentCount;
      add(24, 0.0F, 0.0F, 0, false);
      candidate(segmentCount - 18, 40.0F);
      // Ten segments into the 24-segment finish straight.
      finishSegment = segmentCount - 14;
      pointCount = segmentCount;
      lowestY = 0.0F;

      for(int i = 0; i < segmentCount; ++i) {
         lowestY = Math.min(lowestY, profileY[i]);
         segmentDistance[i] = (int)(profileX[i] * 512.0F);
         segmentHeight[i] = (int)(profileY[i] * 512.0F);
         segmentPitch[i] = (float)(-Math.toDegrees((double)profileAngle[i]));
         // Shifting by 3 turns 1/512 into 1/4096. y is flipped for the preview.
         pointX[i] = segmentDistance[i] << 3;
         pointY[i] = -segmentHeight[i] << 3;
      }

      // Five coins spread over the candidate spots that the features left.
      for(int i = 0; i < 5; ++i) {
         // Evenly spread indexes: 9 candidates give 0, 2, 4, 6 and 8. The finish straight always
         // adds one candidate, so pick is never negative.
         int pick = i * (candidates - 1) / 4;
         coinX[i] = candidateX[pick];
         coinY[i] = candidateY[pick];
      }

      renderer.buildTrack();
      renderer.clearSprites();

      // Every 10 segments, switching sides each time, but never over a gap or in a loop.
      for(int segment = 8; segment < segmentCount - 2; segment += 10) {
         if (!gaps[segment] && segmentSurface[segment] != 2) {
            int side = (segment / 10 & 1) == 0 ? 260 : -260;
            renderer.queueSprite(1 + (level * 7 + segment) % 28, segment, (short)0, (short)side, (byte)next(256));
         }
      }

      renderer.endSpriteBatch();
   }

   private static void addHill(int difficulty) {
      float rise = (float)Math.toRadians((double)(20 + difficulty / 2 + next(5)));
      int straight = 2 + next(4) + difficulty / 6;
      float crestRadius = (float)(900 - 12 * difficulty);
      // Valleys bend with a radius of about 400 units, crests with crestRadius. At difficulty 0 a
      // 20-degree rise gives 3 valley segments and 15 crest segments.
      int valley = Math.max(3, (int)(rise * 400.0F / STEP));
      int crest = Math.max(4, (int)(2.0F * rise * crestRadius / STEP));
      if (fits(2 * valley + 2 * straight + crest + 2)) {
         add(valley, rise, 0.0F, 1, false);
         add(straight, 0.0F, 0.0F, 1, false);
         add(crest, -2.0F * rise, 0.0F, 1, false);
         featureMark[featureCount] = segmentCount - crest / 2;
         candidate(segmentCount - crest / 2, 50.0F);
         add(straight, 0.0F, 0.0F, 1, false);
         add(valley, rise, 0.0F, 1, false);
         candidate(segmentCount - valley / 2, 40.0F);
         add(2, 0.0F, 0.0F, 0, false);
      }
   }

   private static void addLoop(int difficulty) {
      int radius = 180 + 2 * difficulty + next(20);
      // The loop's circumference in segments: radius 200 gives 31.
      int length = (int)(6.2831855F * radius / STEP);
      float drop = (float)Math.toRadians(25.0);
      int fall = 6 + radius / 50;
      if (fits(length + fall + 26)) {
         // a drop first, for the speed the loop needs; its top bends gently
         add(10, -drop, 0.0F, 2, false);
         add(fall, 0.0F, 0.0F, 2, false);
         add(10, drop, 0.0F, 2, false);
         add(3, 0.0F, 0.0F, 2, false);
         add(length, 6.2831855F, 0.0F, 2, false);
         featureMark[featureCount] = segmentCount - length / 2;
         candidate(segmentCount - length / 2, 50.0F);
         add(3, 0.0F, 0.0F, 2, false);
      }
   }

   /**
    * A ramp, a gap whose rails are missing and a landing ramp. The gap starts on a six-segment
    * boundary, because RoadRenderer only leaves segments undrawn at either end of its chunks.
    */
   private static void addJump(int difficulty) {
      float ramp = (float)Math.toRadians((double)(15 + difficulty / 4));
      int gap = 6 + difficulty / 4 + next(2);
      // Makes the gap begin on a multiple of 6, pad + 9 segments on. From 40 segments pad is 5, so
      // the gap starts at 54.
      int pad = (12 - (segmentCount + 9) % 6) % 6;
      if (fits(pad + 20 + gap)) {
         add(2 + pad, 0.0F, 0.0F, 3, false);
         add(5, ramp, 0.0F, 3, false);
         add(2, 0.0F, 0.0F, 3, false);
         // Under the gap the profile bends along the flight of a train at the right speed.
         add(gap, -2.0F * ramp, 0.0F, 3, true);
         featureMark[featureCount] = segmentCount - gap / 2;
         candidate(segmentCount - gap / 2, 30.0F);
         add(6, 0.0F, 0.0F, 3, false);
         add(5, ramp, 0.0F, 3, false);
      }
   }

   private static boolean fits(int count) {
      // Leaves 24 segments for the finish straight.
      return segmentCount + count + 24 <= MAX_SEGMENTS;
   }

   /**
    * Adds count segments over which the slope turns by bend radians and the heading by turn
    * degrees, evenly. Each segment's chord takes the angle at its middle.
    */
   private static void add(int count, float bend, float turn, int surface, boolean gap) {
      // Stops quietly at MAX_SEGMENTS, so a feature may come out cut short.
      for(int i = 0; i < count && segmentCount < MAX_SEGMENTS; ++i) {
         int n = segmentCount++;
         // For a bend of 0.4 over 4 segments the first chord takes 0.05, and the angle ends up 0.4
         // further on.
         float chord = angle + bend / count * 0.5F;
         angle += bend / count;
         heading += turn / count;
         profileX[n] = x;
         profileY[n] = y;
         profileAngle[n] = chord;
         segmentHeading[n] = (short)(int)heading;
         segmentSurface[n] = (byte)surface;
         gaps[n] = gap;
         x += STEP * (float)Math.cos((double)chord);
         y += STEP * (float)Math.sin((double)chord);
      }
   }

   // A coin spot lift units off the rails, on the side the wheels run on.
   private static void candidate(int segment, float lift) {
      if (candidates < candidateX.length) {
         candidateX[candidates] = profileX[segment] - lift * (float)Math.sin((double)profileAngle[segment]);
         candidateY[candidates] = profileY[segment] + lift * (float)Math.cos((double)profileAngle[segment]);
         ++candidates;
      }
   }

   private static int next(int bound) {
      seed = seed * 1103515245 + 12345;
      // The top bits are used because the low bits of this generator repeat quickly. >>> keeps the
      // value non-negative, so results lie in 0..bound-1.
      return (seed >>> 16) % bound;
   }
}
