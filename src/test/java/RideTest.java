/*
 * Drives the train's physics directly on loaded levels, without the menus, by placing it before a
 * terrain feature at a chosen speed and stepping it with no key held. Each test ORs together the
 * event bits that step returns to see whether the train took off, landed softly or hard, or fell,
 * and how many cars it has left. The last test runs GameLogic.update until the ride reports
 * success.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RideTest {
   private static RaceState train;

   @BeforeAll
   static void start() {
      Emulator.start();
      Terrain.init();
      GameLogic.init();
      train = (RaceState)Emulator.get(GameLogic.class, "train");
   }

   /**
    * Calls loadLevel once for each of the steps 0 to 5, in order.
    */
   private static void load(int level) {
      for (int step = 0; step < 6; step++) {
         GameLogic.loadLevel(level, step, 0, 2, 2);
      }
   }

   // the train's head some segments before a feature's mark, at a speed
   private static void place(int feature, int before, float speed) {
      // Puts the head before segments ahead of the mark: for a mark of 100 and before 6, position
      // is 94 * STEP.
      train.position = (Terrain.featureMark[feature] - before) * Terrain.STEP;
      train.velocity = speed;
   }

   // steps with no key held until one of the stop events or the segment
   private static int ride(int steps, int stop, int segment) {
      int events = 0;
      // Stops at the step limit, at the first step whose events share a bit with stop, or once the
      // head reaches segment, whichever comes first.
      for (int i = 0; i < steps && (events & stop) == 0 && train.headSegment() < segment; i++) {
         events |= train.step(false, false);
      }
      return events;
   }

   @Test
   void fastOverACrestTheTrainFliesAndSlowItStaysOnTheRails() {
      load(0);
      place(0, 6, 350.0F);
      // At 350 the train passes the crest with no TOOK_OFF bit.
      assertEquals(0, ride(60, RaceState.TOOK_OFF, 450) & RaceState.TOOK_OFF);
      place(0, 6, 640.0F);
      int events = ride(150, RaceState.LANDED | RaceState.HARD_LANDED, 450);
      // Equality also proves that no HARD_LANDED or FELL bit was raised along the way.
      assertEquals(RaceState.TOOK_OFF | RaceState.LANDED, events, "a little air, a soft landing");
      assertEquals(2, train.carCount);
   }

   @Test
   void aHardLandingLosesTheLastCar() {
      load(0);
      place(0, 6, 1000.0F);
      assertTrue((ride(250, RaceState.HARD_LANDED, 450) & RaceState.HARD_LANDED) != 0);
      assertEquals(1, train.carCount);
      assertFalse(train.isAirborne());
   }

   @Test
   void tooSlowAtTheTopOfALoopTheTrainFalls() {
      load(2);
      place(1, 12, 900.0F);
      // Stopping at featureStart[2] keeps the check to the loop alone.
      assertEquals(0, ride(200, RaceState.TOOK_OFF, Terrain.featureStart[2]), "fast enough");
      load(2);
      place(1, 12, 560.0F);
      assertEquals(RaceState.TOOK_OFF | RaceState.HARD_LANDED, ride(200, RaceState.HARD_LANDED, 450));
      assertEquals(1, train.carCount, "the fall costs a car");
   }

   @Test
   void tooSlowOverAGapTheTrainFallsAndStartsAgainBeforeIt() {
      load(4);
      // Two segments before the gap at 200, the train is too slow to clear it.
      place(1, 2, 200.0F);
      assertTrue((ride(400, RaceState.FELL, 450) & RaceState.FELL) != 0);
      assertEquals(1, train.carCount);
      assertTrue(train.headSegment() < Terrain.featureMark[1], "back before the gap");
   }

   @Test
   void theRideSucceedsWhenTheTrainReachesTheEnd() {
      load(0);
      // The loop goes on while update returns 0; 1 is the success checked below, and 2 is the
      // failure seen in the crash test.
      GameLogic.startDemo();
      train.position = (Terrain.finishSegment - 5) * Terrain.STEP;
      train.velocity = 400.0F;
      int result = 0;
      for (int i = 0; i < 100 && result == 0; i++) {
         result = GameLogic.update(20);
      }
      assertEquals(1, result);
   }
}
