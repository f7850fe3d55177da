/**
 * Car body tilt, an effect node drawn on the car while accelerating, and a ring of eight dust
 * puffs. Both use blank placeholder models loaded in group 2.
 */
public final class CarEffects {
   private static final int PUFFS = 8;
   // Floats per puff: x, y, z, vx, vy, vz, size.
   private static final int STRIDE = 7;
   // Steps of 20 ms a puff lives, so half a second.
   private static final int LIFE = 25;

   private Model glow;
   private Model puff;
   private float[] puffs;
   private int[] puffAge;
   private int head;
   private float intensity;
   private boolean accelerating;
   private Model lastDrawn;
   // The body drawn just before the last emit; only its drawAt draws the puffs, once a frame.
   private Model emitter;

   public void init() {
      this.puffs = new float[PUFFS * STRIDE];
      this.puffAge = new int[PUFFS];
      reset();
   }

   public void loadResources() {
      Scene3D.loadModels(new int[] { 1, 2 }, 2);
      this.glow = Scene3D.getModel(1, 2, false);
      this.puff = Scene3D.getModel(2, 2, false);
      this.glow.prepare();
      this.puff.prepare();
   }

   public void reset() {
      for (int i = 0; i < PUFFS; i++) {
         // An age of LIFE marks a slot as free; update and drawAt both skip it.
         this.puffAge[i] = LIFE;
      }
      this.head = 0;
      this.lastDrawn = null;
      this.emitter = null;
   }

   // One 20 ms step: live puffs drift, slow down and age.
   public void update(boolean accelerating) {
      this.accelerating = accelerating;
      for (int i = 0; i < PUFFS; i++) {
         if (this.puffAge[i] < LIFE) {
            int b = i * STRIDE;
            for (int k = 0; k < 3; k++) {
               this.puffs[b + k] += this.puffs[b + 3 + k];
               // Each step keeps 0.9 of the speed, so after the 25 steps of a life a puff moves
               // about 0.07 of its first 4 units a step.
               this.puffs[b + 3 + k] *= 0.9f;
            }
            this.puffAge[i]++;
         }
      }
   }

   // Radians: pitch turns the body about its x axis, then roll about its y axis.
   public void applyTilt(Model body, float roll, float pitch) {
      // Scales radians by 1/(2π) before rotate, so a pitch of π/2 is passed as 0.25.
      float toTurns = (float) (0.5 / Math.PI);
      body.rotate(pitch * toTurns, 1.0f, 0.0f, 0.0f);
      body.rotate(roll * toTurns, 0.0f, 1.0f, 0.0f);
   }

   public void drawAt(Model body) {
      this.lastDrawn = body;
      if (this.accelerating) {
         // The glow takes the body's whole transform, tilt included, every frame it is drawn.
         body.copyTransformTo(this.glow);
         this.glow.render();
      }
      // Only the body drawn just before the last emit draws the puffs, so they render once a frame
      // however many bodies are drawn. Until the first emit, emitter is null and no puffs are
      // drawn.
      for (int i = 0; i < PUFFS && body == this.emitter; i++) {
         if (this.puffAge[i] < LIFE) {
            int b = i * STRIDE;
            // A puff grows to twice its size as it ages.
            float s = this.puffs[b + 6] * (1.0f + (float) this.puffAge[i] / LIFE);
            this.puff.resetTransform();
            this.puff.translate(this.puffs[b], this.puffs[b + 1], this.puffs[b + 2]);
            this.puff.scale(s, s, s);
            this.puff.render();
         }
      }
   }

   public void setIntensity(float intensity) {
      this.intensity = intensity;
   }

   // Puff at a world point, drifting back along heading and pitch (degrees), in the oldest slot.
   public void emit(float x, float y, float z, int heading, int pitch) {
      this.emitter = this.lastDrawn;
      double h = Math.toRadians(heading);
      double p = Math.toRadians(pitch);
      int b = this.head * STRIDE;
      this.puffs[b] = x;
      this.puffs[b + 1] = y;
      this.puffs[b + 2] = z;
      // Minus the car's forward direction, the body's +y turned as RoadRenderer.drawCars turns it.
      this.puffs[b + 3] = (float) (-4.0 * Math.sin(h) * Math.cos(p));
      this.puffs[b + 4] = (float) (-4.0 * Math.cos(h) * Math.cos(p));
      this.puffs[b + 5] = (float) (-4.0 * Math.sin(p));
      // The size is the intensity at emit time; an intensity of 0 gives a puff of size 0.
      this.puffs[b + 6] = this.intensity;
      this.puffAge[this.head] = 0;
      // Head cycles 0 to 7, so the ninth emit reuses the first slot even if that puff is still
      // alive.
      this.head = (this.head + 1) % PUFFS;
   }
}
