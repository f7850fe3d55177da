/**
 * Shared pseudo-random numbers and fixed-point trigonometry for the game code.
 */
public final class Random {
   private static int state = 1;

   /**
    * Starts a new sequence from the clock.
    */
   public static void seed() {
      state = (int)System.currentTimeMillis() | 1;
   }

   /**
    * Any int, negative ones included.
    */
   public static int nextInt() {
      state = state * 1664525 + 1013904223;
      // Folding the high bits down hides the short cycles in the low bits of a power-of-two
      // generator.
      return state ^ state >>> 15;
   }

   /**
    * The sine of an angle in whole degrees, any sign, times scale and rounded. sin(a + 90, s) is
    * the cosine.
    */
   public static int sin(int degrees, int scale) {
      // Adding 0.5 before floor rounds halves up: sin(30, 100) gives 50.
      return (int)Math.floor(Math.sin(Math.toRadians((double)degrees)) * (double)scale + 0.5);
   }

   /**
    * The direction of (x, y), measured from +y towards +x, as a fraction of a full turn: (1, 0)
    * gives 0.25 and (0, -1) gives 0.5. Results lie in -0.5..0.5.
    */
   public static float angle(float x, float y) {
      float ax = Math.abs(x);
      float ay = Math.abs(y);
      if (ax == 0.0F && ay == 0.0F) {
         return 0.0F;
      }

      // atan only sees ratios up to 1. Steeper directions use pi/2 minus the atan of the inverse
      // ratio.
      float turn = ax <= ay ? atan(ax / ay) : 1.5707964F - atan(ay / ax);
      if (y < 0.0F) {
         turn = 3.1415927F - turn;
      }

      if (x < 0.0F) {
         turn = -turn;
      }

      return turn / 6.2831855F;
   }

   // Arc tangent for 0..1 within 0.0015 radians; CLDC has no Math.atan.
   private static float atan(float t) {
      return 0.7853982F * t - t * (t - 1.0F) * (0.2447F + 0.0663F * t);
   }
}
