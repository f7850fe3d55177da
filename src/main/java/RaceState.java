/**
 * The coaster train: its cars along Terrain's profile and the physics of one 20 ms step. On the
 * rails the train feels gravity along the slope, the boosters, the brake and friction; where the
 * rails would have to pull it down (fast over a crest, slow at the top of a loop) or where they
 * are missing (a gap) it flies until it meets the rails again. A hard landing loses the last
 * car; so does a fall past the rails, after which the train starts again at the feature it fell
 * from.
 */
public final class RaceState {
   public static final float GRAVITY = 400.0F;
   public static final float STEP_TIME = 0.02F;
   public static final float CAR_SPACING = 160.0F;
   public static final float TOP_SPEED = 1100.0F;
   public static final float HARD_LANDING = 300.0F;
   // bits that step returns
   public static final int TOOK_OFF = 1;
   public static final int LANDED = 2;
   public static final int HARD_LANDED = 4;
   public static final int FELL = 8;

   public RoadRenderer renderer;
   public int carCount;
   public int[] carSegment = new int[4];
   public int[] carDistance = new int[4];
   public int[] carHeight = new int[4];
   public int[] carPitch = new int[4];
   public int[] carBoost = new int[4];
   public int boostTimer;
   // 1/4096 world units per 20 ms step
   public int speed;
   public boolean accelerating;
   public boolean braking;
   public int playerDistance;
   public int playerHeight;
   public int[][] debugPoints = new int[0][3];

   // the head car: its distance along the rails and its speed there, in world units
   public float position;
   public float velocity;
   // in flight: the head car's place and velocity, the segment nearest to it, the steps flown
   public float airX;
   public float airY;
   public float airVX;
   public float airVY;
   public int airSegment;
   public int airSteps;
   private boolean airborne;
   private int boosters;
   private int checkpoint;
   private float checkpointSpeed;

   public boolean isAirborne() {
      return this.airborne;
   }

   /**
    * Puts the train at the station at rest; the first boosters cars carry a booster.
    */
   public void reset(int cars, int boosters) {
      this.carCount = cars;
      this.boosters = boosters;

      for(int i = 0; i < 4; ++i) {
         this.carBoost[i] = i < boosters ? 1 : 0;
      }

      this.position = (cars - 1) * CAR_SPACING + 20.0F;
      this.velocity = 0.0F;
      this.airborne = false;
      this.boostTimer = 0;
      this.checkpoint = 0;
      this.checkpointSpeed = 0.0F;
      this.accelerating = false;
      this.braking = false;
      this.placeCars();
   }

   public int headSegment() {
      return this.carSegment[0];
   }

   public float headX() {
      return this.airborne ? this.airX : this.railX(this.position);
   }

   public float headY() {
      return this.airborne ? this.airY : this.railY(this.position);
   }

   /**
    * One 20 ms step with the player's two keys. Returns the TOOK_OFF, LANDED, HARD_LANDED and
    * FELL bits of what happened.
    */
   public int step(boolean accelerate, boolean brake) {
      int events = 0;
      this.accelerating = accelerate;
      this.braking = brake;
      // Holding accelerate raises boostTimer by one a step up to 20 (0.4 s). Letting go lowers it
      // to 0 at the same rate.
      this.boostTimer = Math.max(0, Math.min(20, this.boostTimer + (accelerate ? 1 : -1)));
      if (!this.airborne) {
         int segment = this.segmentAt(this.position);
         float slope = Terrain.profileAngle[segment];
         // Forces are per unit mass, in units/s². On a 30-degree climb gravity gives -200, and
         // drag at 1000 units/s gives -40.
         float force = -GRAVITY * (float)Math.sin((double)slope) - 0.04F * this.velocity;
         // Rolling friction of 15 always opposes motion and is zero at rest.
         force -= this.velocity > 0.0F ? 15.0F : (this.velocity < 0.0F ? -15.0F : 0.0F);
         if (accelerate && this.velocity < TOP_SPEED) {
            // With two boosters this adds 250.
            force += 150.0F + 50.0F * this.boosters;
         }

         this.velocity += force * STEP_TIME;
         if (brake) {
            // The brake takes off at most 10 units/s a step, and it stops at zero instead of
            // reversing.
            float stop = 500.0F * STEP_TIME;
            this.velocity = Math.abs(this.velocity) <= stop ? 0.0F : this.velocity - (this.velocity > 0.0F ? stop : -stop);
         }

         this.position += this.velocity * STEP_TIME;
         // Keeps the last car at or past distance 0 and the head on the profile. Meeting either
         // end stops the train.
         float first = (this.carCount - 1) * CAR_SPACING;
         float last = (Terrain.segmentCount - 3) * Terrain.STEP;
         if (this.position < first || this.position > last) {
            this.position = Math.max(first, Math.min(last, this.position));
            this.velocity = 0.0F;
         }

         segment = this.segmentAt(this.position);
         this.passCheckpoint(segment);
         // The rails push on the wheels with gravity's share plus what the bend needs; below
         // zero they would have to pull, and the train leaves them.
         float bend = (Terrain.profileAngle[segment + 1] - Terrain.profileAngle[segment]) / Terrain.STEP;
         float push = GRAVITY * (float)Math.cos((double)Terrain.profileAngle[segment]) + this.velocity * this.velocity * bend;
         // At the top of a loop of radius 200 the angle is near pi, so gravity gives -400 and the
         // bend gives v² / 200. The train stays on the rails only above about 283 units/s.
         if (Terrain.isGap(segment) || push < 0.0F) {
            this.takeOff(segment);
            events |= TOOK_OFF;
         }
      } else {
         events |= this.fly();
      }

      this.placeCars();
      return events;
   }

   private void takeOff(int segment) {
      float slope = Terrain.profileAngle[segment];
      // Two units off the rails, so that the chords of the bend ahead stay under the train.
      this.airX = this.railX(this.position) - 2.0F * (float)Math.sin((double)slope);
      this.airY = this.railY(this.position) + 2.0F * (float)Math.cos((double)slope);
      // In flight the train keeps its rail speed, split along the chord.
      this.airVX = this.velocity * (float)Math.cos((double)slope);
      this.airVY = this.velocity * (float)Math.sin((double)slope);
      this.airSegment = segment;
      this.airSteps = 0;
      this.airborne = true;
   }

   private int fly() {
      float fromX = this.airX;
      float fromY = this.airY;
      // Velocity is updated first, then the position moves with the new velocity.
      this.airVY -= GRAVITY * STEP_TIME;
      this.airX += this.airVX * STEP_TIME;
      this.airY += this.airVY * STEP_TIME;
      ++this.airSteps;
      int nearest = this.airSegment;
      float nearestDistance = 1.0E9F;
      // Only 30 segments back and 40 ahead of the last nearest one are searched for a landing.
      int from = Math.max(0, this.airSegment - 30);
      int to = Math.min(Terrain.segmentCount - 3, this.airSegment + 40);

      for(int i = from; i <= to; ++i) {
         float dx = this.airX - Terrain.profileX[i];
         float dy = this.airY - Terrain.profileY[i];
         float distance = dx * dx + dy * dy;
         if (distance < nearestDistance) {
            nearestDistance = distance;
            nearest = i;
         }

         if (!Terrain.isGap(i)) {
            float cos = (float)Math.cos((double)Terrain.profileAngle[i]);
            float sin = (float)Math.sin((double)Terrain.profileAngle[i]);
            // Height over the rails of segment i before and after the move, and how far along it
            // the move crosses them
            float before = -(fromX - Terrain.profileX[i]) * sin + (fromY - Terrain.profileY[i]) * cos;
            float after = -dx * sin + dy * cos;
            // Only a crossing from above counts. Rising through the rails from below goes on
            // flying.
            if (before > 0.0F && after <= 0.0F) {
               // Here before > 0 and after <= 0, so the fraction lies in (0, 1].
               float cross = before / (before - after);
               float along = ((fromX + (this.airX - fromX) * cross - Terrain.profileX[i]) * cos + (fromY + (this.airY - fromY) * cross - Terrain.profileY[i]) * sin) / Terrain.STEP;
               // The 0.15 margin catches crossings near a joint between two chords, which each
               // chord alone could miss.
               if (along >= -0.15F && along <= 1.15F) {
                  return this.land(i, along, cos, sin);
               }
            }
         }
      }

      this.airSegment = nearest;
      // 250 steps is 5 s of flight.
      if (this.airY < Terrain.lowestY - 600.0F || this.airSteps > 250) {
         // Fell past the rails: the last car is lost and the rest start again at the checkpoint.
         --this.carCount;
         this.airborne = false;
         // The train never restarts before the place where the last car would sit at distance 0.
         this.position = Math.max((this.carCount - 1) * CAR_SPACING, Terrain.featureStart[this.checkpoint] * Terrain.STEP);
         // It restarts at 420 units/s at least, whatever the speed at the checkpoint was.
         this.velocity = Math.max(this.checkpointSpeed, 420.0F);
         return FELL;
      }

      return 0;
   }

   private int land(int segment, float along, float cos, float sin) {
      // into is the speed towards the rails, against their normal (-sin, cos); the part along the
      // chord becomes the rail speed. Dropping straight down at 301 units/s onto flat rails is a
      // hard landing.
      float into = this.airVX * sin - this.airVY * cos;
      this.velocity = this.airVX * cos + this.airVY * sin;
      // along may lie up to 0.15 past either end, so it is clamped to this segment.
      this.position = (segment + Math.max(0.0F, Math.min(1.0F, along))) * Terrain.STEP;
      this.airborne = false;
      if (into > HARD_LANDING) {
         --this.carCount;
         return HARD_LANDED;
      }

      return LANDED;
   }

   // The feature the head car is in becomes the place to start again after a fall.
   private void passCheckpoint(int segment) {
      int feature = this.checkpoint;
      // The checkpoint only moves forward; rolling back never lowers it.
      while (feature + 1 < Terrain.featureCount && segment >= Terrain.featureStart[feature + 1]) {
         ++feature;
      }

      if (feature != this.checkpoint) {
         this.checkpoint = feature;
         this.checkpointSpeed = Math.abs(this.velocity);
      }
   }

   /**
    * Cars follow the head car along the rails, or in flight along its line of flight, spaced
    * CAR_SPACING apart.
    */
   private void placeCars() {
      float length = (float)Math.sqrt((double)(this.airVX * this.airVX + this.airVY * this.airVY));
      for(int i = 0; i < this.carCount; ++i) {
         float x;
         float y;
         if (this.airborne) {
            // The max stops a train nearly at rest in the air from dividing by zero.
            x = this.airX - i * CAR_SPACING * this.airVX / Math.max(length, 1.0F);
            y = this.airY - i * CAR_SPACING * this.airVY / Math.max(length, 1.0F);
            // Four segments per car, since CAR_SPACING is four STEPs.
            this.carSegment[i] = Math.max(0, this.airSegment - i * 4);
            // angle(vy, vx) is the climb angle in turns, and times -360 it gives degrees, negative
            // for a climb as in segmentPitch. Flying 45 degrees up gives -45.
            this.carPitch[i] = (int)(-360.0F * Random.angle(this.airVY, this.airVX));
         } else {
            float at = Math.max(0.0F, this.position - i * CAR_SPACING);
            x = this.railX(at);
            y = this.railY(at);
            this.carSegment[i] = this.segmentAt(at);
            this.carPitch[i] = (int)Terrain.segmentPitch[this.carSegment[i]];
         }

         // 1/512 units, as in Terrain's segment arrays.
         this.carDistance[i] = (int)(x * 512.0F);
         this.carHeight[i] = (int)(y * 512.0F);
      }

      this.playerDistance = this.carDistance[0];
      this.playerHeight = this.carHeight[0];
      // For example, 500 units/s gives 40960.
      this.speed = (int)(Math.abs(this.airborne ? length : this.velocity) * STEP_TIME * 4096.0F);
   }

   private int segmentAt(float at) {
      // The upper clamp keeps segment + 1 a valid profile index for the bend in step.
      return Math.max(0, Math.min(Terrain.segmentCount - 3, (int)(at / Terrain.STEP)));
   }

   private float railX(float at) {
      int segment = this.segmentAt(at);
      return Terrain.profileX[segment] + (at - segment * Terrain.STEP) * (float)Math.cos((double)Terrain.profileAngle[segment]);
   }

   private float railY(float at) {
      int segment = this.segmentAt(at);
      return Terrain.profileY[segment] + (at - segment * Terrain.STEP) * (float)Math.sin((double)Terrain.profileAngle[segment]);
   }
}
