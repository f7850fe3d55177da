/*
 * Checks that Terrain builds the same track from the same level number, and that every level from
 * 0 to 31 fits between 101 and 450 segments. It also checks that the renderer's rebuilt points
 * match those segments and that gaps start on multiples of 6. A separate test pins Random's sine
 * and angle helpers to known values.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TrackTest {
   private static RoadRenderer renderer;

   /**
    * Terrain and the renderer are static and shared by every test here, so they are set up once;
    * theme 0 is set before any track is generated.
    */
   @BeforeAll
   static void start() {
      Emulator.start();
      Terrain.init();
      renderer = new RoadRenderer();
      renderer.setTheme(0);
   }

   @Test
   void aLevelsTrackIsTheSameEachTimeAndItsOwn() {
      Terrain.generate(7, renderer);
      // Only the first segmentCount heights belong to the generated track, so the copy is cut
      // there before comparing.
      int[] first = Arrays.copyOf(Terrain.segmentHeight, Terrain.segmentCount);
      Terrain.generate(8, renderer);
      assertFalse(Arrays.equals(first, Arrays.copyOf(Terrain.segmentHeight, Terrain.segmentCount)));
      Terrain.generate(7, renderer);
      assertArrayEquals(first, Arrays.copyOf(Terrain.segmentHeight, Terrain.segmentCount));
   }

   @Test
   void everyTrackFitsTheRendererAndItsProfileMatchesItsSegments() {
      for (int level = 0; level < 32; level++) {
         Terrain.generate(level, renderer);
         assertTrue(Terrain.segmentCount <= 450 && Terrain.segmentCount > 100, "level " + level);
         // rebuild must follow generate so that the point arrays describe the track just made; one
         // point per segment is expected.
         renderer.rebuild();
         assertEquals(Terrain.segmentCount, Terrain.pointCount);
         for (int i = 0; i < Terrain.segmentCount; i++) {
            // Points are segments scaled by 8 with height flipped, e.g. distance 5 and height 2
            // give point (40, -16); the unary minus applies before the shift.
            assertEquals(Terrain.segmentDistance[i] << 3, Terrain.pointX[i]);
            assertEquals(-Terrain.segmentHeight[i] << 3, Terrain.pointY[i]);
            // Only the first segment of each run of gaps is tested, e.g. a run starting at 12
            // passes while one starting at 14 fails.
            if (Terrain.isGap(i) && (i == 0 || !Terrain.isGap(i - 1))) {
               assertEquals(0, i % 6, "a gap starts a chunk of the renderer");
            }
         }
      }
   }

   @Test
   void sineAndAngle() {
      // sin takes degrees and a scale, giving scale times the sine: 30 gives 512 of 1024, and 270
      // gives -1024.
      assertEquals(1024, Random.sin(90, 1024));
      assertEquals(-1024, Random.sin(-90, 1024));
      assertEquals(512, Random.sin(30, 1024));
      assertEquals(-1024, Random.sin(180 + 90, 1024), "the cosine");
      // The expected values fit atan2(x, y) as a fraction of a full turn, e.g. (0.866, 0.5) is 60
      // degrees, so 1/6.
      assertEquals(0.25F, Random.angle(1.0F, 0.0F), 0.001F);
      assertEquals(0.5F, Random.angle(0.0F, -1.0F), 0.001F);
      assertEquals(-0.125F, Random.angle(-1.0F, 1.0F), 0.001F);
      assertEquals(0.1667F, Random.angle(0.866F, 0.5F), 0.001F);
   }
}
