/*
 * Simulates a six-body rider and bike in 16.16 fixed point and draws it. Each step copies the held
 * inputs, or autoRide's choices while paused, into control flags. updateSteering then changes
 * drive torque, inverse masses, lean impulses and steer, and simulate integrates from slot
 * activeIndex into slot otherIndex, probes the track, bounces contacts and swaps the two slots.
 * Slot 5 of each pool is a snapshot that saveState writes and loadState copies into states, which
 * the camera and drawing code read. Tuning lives in static fields set by applyMode, so every
 * instance shares it, and initBodies copies part of it into the springs.
 */
package unnamed;

// Fixed-point (16.16) simulation and drawing of the rider and bike.
public final class RacePhysics {
   /**
    * Time that step hands to simulate on every call. simulate may split it into shorter sub-steps,
    * but it always tries to cover the whole span.
    */
   public static int stepDuration;
   /**
    * Downward acceleration. solveConstraints turns it into a per-body force by dividing by that
    * body's inverseMass.
    */
   public static int gravity;
   /**
    * Share of a body's own spin that survives a track contact in resolveContact when the braking
    * case does not apply.
    */
   public static int contactSpinKeep;
   /**
    * Weight of tangential speed divided by radius that resolveContact subtracts from the new spin.
    */
   public static int contactSpinCoupling;
   /**
    * Weight of spin times radius that resolveContact subtracts from the tangential speed.
    */
   public static int contactRollCoupling;
   /**
    * Fraction of tangential speed kept on contact (tangentKeep in resolveContact).
    */
   public static int frictionHigh;
   /**
    * Fraction of normal speed returned on contact (restitution in resolveContact). With 0.5 a body
    * hitting at 2.0 leaves at 1.0.
    */
   public static int frictionLow;
   /**
    * Common multiplier on every 1/mass, applied in initBodies and again whenever updateSteering
    * rebuilds inverse masses.
    */
   public static int inverseMassScale;
   /**
    * Base spring stiffness. initBodies writes it, or a scaled copy, into each segment's posX.
    */
   public static int tireGrip;
   /**
    * Base spring damping. initBodies writes it, or a scaled copy, into each segment's heading.
    */
   public static int springRate;
   /**
    * Full strength of the lean push in updateSteering, before the crossError fade.
    */
   public static int lateralLimit;
   /**
    * Bound on how far throttle may wind driveTorque below zero. The check runs before each
    * subtraction.
    */
   public static int maxForce;
   /**
    * Amount driveTorque drops on each step that throttle is set and the bound still allows it.
    */
   public static int steerStep;
   /**
    * Fraction of wheel spin removed per braking step. With 0.1, spin 10.0 becomes 9.0.
    */
   public static int brakeFactor;
   /**
    * Subtracted from the contact keeps when a slow-spinning wheel touches the track while braking.
    */
   public static int slideThreshold;
   /**
    * Fraction of driveTorque removed on every solveConstraints call.
    */
   public static int lateralDamping;
   /**
    * Symmetric clamp on body 2's angVel, applied in solveConstraints.
    */
   public static int maxSteer;
   /**
    * Range of crossError over which the lean push fades to zero. A lean has no effect once
    * crossError passes ±rollLimit in the lean's direction.
    */
   public static int rollLimit;
   /**
    * Body radii indexed by sizeIndex: 1.75, 1.0 and 0.5. Entry 0 also pads the view and camera
    * ranges.
    */
   public static int[] scaleTable = new int[]{114688, 65536, 32768};
   /**
    * Slot that holds the accepted state. It is always 0 or 1, and always the opposite of
    * otherIndex, because simulate swaps both together.
    */
   private int activeIndex = 0;
   /**
    * Slot that integrate writes the trial state into and probeContacts tests.
    */
   private int otherIndex = 1;
   /**
    * Index of the body resolveContact bounces. It stays -1 until probeContacts first reports a
    * contact.
    */
   private int lastContact = -1;
   /**
    * The six bodies. In each pool, slots 0 and 1 are live states, slots 2 to 4 are integrator
    * scratch and slot 5 is the drawing snapshot.
    */
   public ParticlePool[] bodies;
   /**
    * The ten springs. posX is stiffness, posY is rest length and heading is damping, as applyLink
    * reads them.
    */
   private BodyState[] segments;
   /**
    * The torque fed to body 2. throttle lowers it, and solveConstraints decays it.
    */
   private int driveTorque = 0;
   /**
    * Track settings. They supply the start point, bounds, contact tests, camera and view.
    */
   private Settings track;
   /**
    * Hit vector copied from the track after each probe. resolveContact normalizes it in place.
    */
   private int probeX;
   private int probeY;
   /**
    * Set by simulate when the wheels end too close or too far apart. It drops four springs, stops
    * updateSteering, changes the step result and progress, and alters drawing. Only resetState
    * clears it.
    */
   private boolean crashed = false;
   /**
    * Set once body 5 reports a contact. From then on step returns 5 until resetState.
    */
   private boolean blocked = false;
   /**
    * Lean pose from 0 to 65536. 32768 is neutral; drawWheels blends the rider shape from it.
    */
   private int steer = 0;
   /**
    * Signed deviation written by solveConstraints, used to fade the lean push.
    */
   private int crossError = 0;
   public boolean paused = false;
   /**
    * Copies of the snapshot slot for drawing, filled by loadState. The constructor allocates them
    * before anything reads them.
    */
   public BodyState[] states = new BodyState[6];
   public boolean thickLook = false;
   public boolean markerLook = false;
   /**
    * Tuning mode chosen by applyMode. drawLanes and drawCar also read it.
    */
   public static int mode = 0;
   /**
    * Control flags. step rewrites all four from the push flags on every call, so they hold only
    * one step's inputs.
    */
   private boolean throttle = false;
   private boolean braking = false;
   private boolean leaningBack = false;
   private boolean leaningForward = false;
   /**
    * Held inputs set by setPushes. step maps right to throttle, left to braking, down to
    * leaningBack and up to leaningForward.
    */
   private boolean pushRight = false;
   private boolean pushLeft = false;
   private boolean pushDown = false;
   private boolean pushUp = false;
   /**
    * When set, step returns simulate's result without the crash and start-line checks.
    */
   public static boolean debugMode = false;
   /**
    * Set once a trial step first crosses the finish. It changes how simulate ends, and resetState
    * clears it.
    */
   private boolean reversed = false;
   /**
    * Set when body 1's probe reports any contact other than 2. step clears it when the bike is
    * behind the start.
    */
   public boolean wallHit = false;
   public boolean cameraLead = true;
   /**
    * Smoothed camera leads, in 16.16 units, kept between calls of getOffsetX and getOffsetY.
    */
   private int offsetX = 0;
   private int offsetY = 0;
   /**
    * Clamp on the camera leads. The default is 10.0, and setOffsetLimit rescales it.
    */
   private int offsetLimit = 655360;
   /**
    * Rider outlines of eight points each. The first value runs along the perpendicular and the
    * second along the frame direction, relative to body 0. A, B and C serve thickLook, and D, E
    * and F serve the plain look.
    */
   private final int[][] carShapeA = new int[][]{{183500, -52428}, {262144, -163840}, {406323, -65536}, {445644, -39321}, {235929, 39321}, {16384, -144179}, {13107, -78643}, {288358, 81920}};
   private final int[][] carShapeB = new int[][]{{190054, -111411}, {308019, -235929}, {334233, -114688}, {393216, -58982}, {262144, 98304}, {65536, -124518}, {13107, -78643}, {288358, 81920}};
   private final int[][] carShapeC = new int[][]{{157286, 13107}, {294912, -13107}, {367001, 91750}, {406323, 190054}, {347340, 72089}, {39321, -98304}, {13107, -52428}, {294912, 81920}};
   private final int[][] carShapeD = new int[][]{{183500, -39321}, {262144, -131072}, {393216, -65536}, {458752, -39321}, {294912, 6553}, {16384, -144179}, {13107, -78643}, {288358, 85196}};
   private final int[][] carShapeE = new int[][]{{190054, -91750}, {255590, -235929}, {334233, -114688}, {393216, -42598}, {301465, 6553}, {65536, -78643}, {13107, -78643}, {288358, 85196}};
   private final int[][] carShapeF = new int[][]{{157286, 13107}, {294912, -13107}, {367001, 104857}, {406323, 176947}, {347340, 72089}, {39321, -98304}, {13107, -52428}, {288358, 85196}};
   /**
    * Line thickness for the thick look (0.7, 0.5, 0.8). drawWheels reads the pair at poseIndex and
    * poseIndex + 1.
    */
   private int[][] scaleRef = new int[][]{{45875}, {32768}, {52428}};
   public static boolean hardMode = false;

   public RacePhysics(Settings settings) {
      // Neutral lean pose.
      this.steer = 32768;
      this.crossError = 0;
      this.paused = false;

      // states is filled before resetState, because the camera and drawing code read these objects
      // directly.
      for(int index = 0; index < 6; ++index) {
         this.states[index] = new BodyState();
      }

      this.thickLook = false;
      this.markerLook = false;
      this.throttle = false;
      this.braking = false;
      this.leaningBack = false;
      this.leaningForward = false;
      this.pushRight = false;
      this.pushLeft = false;
      this.pushDown = false;
      this.pushUp = false;
      this.reversed = false;
      this.wallHit = false;
      this.cameraLead = true;
      this.offsetX = 0;
      this.offsetY = 0;
      this.offsetLimit = 655360;
      // track must be set before resetState, which reads the start point and the view from it.
      this.track = settings;
      // resetState lays out the bodies with whatever static tuning is current when the object is
      // built.
      this.resetState();
      this.paused = false;
      // Copies the fresh layout into snapshot slot 5, so a loadState before the first step already
      // sees the start pose.
      this.saveState();
      this.crashed = false;
   }

   /**
    * Returns 0 for the plain look, 1 for markerLook only, 2 for thickLook only and 3 for both, the
    * same bits setRiderLook reads.
    */
   public final int riderLook() {
      return this.thickLook && this.markerLook ? 3 : (this.markerLook ? 1 : (!this.thickLook ? 0 : 2));
   }

   /**
    * Bit value 2 sets thickLook and 1 sets markerLook. Both start cleared, so a missing bit turns
    * that look off.
    */
   public final void setRiderLook(int flags) {
      // Both looks are cleared first, so the result depends only on flags.
      this.thickLook = false;
      this.markerLook = false;
      if((flags & 2) != 0) {
         this.thickLook = true;
      }

      if((flags & 1) != 0) {
         this.markerLook = true;
      }

   }

   /**
    * stepDuration 1310 (about 0.02) is the simulated time per step, and gravity 25.0 is the
    * downward acceleration.
    */
   public final void setLevel(int level) {
      stepDuration = 1310;
      gravity = 1638400;
      // Selects mode 1 tuning, whose values depend on hardMode, and rebuilds the bodies with it.
      this.applyMode(1);
      this.resetState();
   }

   /**
    * Sets tuning shared by all instances, since the fields are static. Unknown modes take the
    * default branch. resetState runs last because initBodies copies tireGrip, springRate and
    * inverseMassScale into the springs and inverse masses.
    */
   public final void applyMode(int newMode) {
      mode = newMode;
      // These six values are the same in every mode; only the switch below varies.
      contactSpinKeep = 45875;
      contactSpinCoupling = 13107;
      contactRollCoupling = 39321;
      inverseMassScale = 1310720;
      springRate = 262144;
      lateralDamping = 6553;
      if(hardMode) {
         // In the hard table, the default branch repeats the normal table's mode 1 values exactly.
         // Mode 1 uses the normal mode 2 values, except for a higher frictionHigh and maxSteer.
         switch(newMode) {
         case 1:
            frictionHigh = 36768;
            frictionLow = 32768;
            maxSteer = 1572864;
            maxForce = 75366400;
            steerStep = 3473408;
            brakeFactor = 6553;
            slideThreshold = 30214;
            lateralLimit = 39321;
            rollLimit = 327680;
            tireGrip = 21626880;
            break;
         case 2:
            frictionHigh = 50100;
            frictionLow = 32768;
            maxSteer = 1179648;
            maxForce = 95289344;
            steerStep = 6619136;
            brakeFactor = 6553;
            slideThreshold = 30214;
            lateralLimit = 86817;
            rollLimit = 1245184;
            tireGrip = 21626880;
            break;
         case 3:
            frictionHigh = 58000;
            frictionLow = 32768;
            maxSteer = 1187840;
            maxForce = 128974848;
            steerStep = 8912896;
            brakeFactor = 16553;
            slideThreshold = 26000;
            lateralLimit = 151552;
            rollLimit = 1310720;
            tireGrip = 18808832;
            break;
         default:
            frictionHigh = 32768;
            frictionLow = 32768;
            maxSteer = 1114112;
            maxForce = 65536000;
            steerStep = 3276800;
            brakeFactor = 6553;
            slideThreshold = 26214;
            lateralLimit = 26214;
            rollLimit = 327680;
            tireGrip = 19660800;
         }
      } else {
         // The normal default branch lowers both frictions to 0.3 and cuts brakeFactor to 327. It
         // also sets slideThreshold to 0, so braking contacts keep the full keeps in
         // resolveContact.
         switch(newMode) {
         case 1:
            frictionHigh = 32768;
            frictionLow = 32768;
            maxSteer = 1114112;
            maxForce = 65536000;
            steerStep = 3276800;
            brakeFactor = 6553;
            slideThreshold = 26214;
            lateralLimit = 26214;
            rollLimit = 327680;
            tireGrip = 19660800;
            break;
         case 2:
            frictionHigh = 32768;
            frictionLow = 32768;
            maxSteer = 1310720;
            maxForce = 75366400;
            steerStep = 3473408;
            brakeFactor = 6553;
            slideThreshold = 26214;
            lateralLimit = 39321;
            rollLimit = 327680;
            tireGrip = 21626880;
            break;
         case 3:
            frictionHigh = 32768;
            frictionLow = 32768;
            maxSteer = 1441792;
            maxForce = 78643200;
            steerStep = 3538944;
            brakeFactor = 6553;
            slideThreshold = 26214;
            lateralLimit = 65536;
            rollLimit = 1310720;
            tireGrip = 21626880;
            break;
         default:
            frictionHigh = 19660;
            frictionLow = 19660;
            maxSteer = 1114112;
            maxForce = 52428800;
            steerStep = 3276800;
            brakeFactor = 327;
            slideThreshold = 0;
            lateralLimit = 32768;
            rollLimit = 327680;
            tireGrip = 19660800;
         }
      }

      // Springs and inverse masses copy tireGrip, springRate and inverseMassScale only in
      // initBodies, so this call makes the new mode take effect.
      this.resetState();
   }

   public final void resetState() {
      // The bodies are rebuilt at the track start. steer, activeIndex, lastContact and the camera
      // leads keep their values.
      this.initBodies(this.track.startX(), this.track.startY());
      this.driveTorque = 0;
      this.crossError = 0;
      this.crashed = false;
      this.blocked = false;
      this.reversed = false;
      this.wallHit = false;
      this.paused = false;
      // View range from body 2's x + 1.5 - 1.75 to body 1's x - 1.5 + 1.75, read from slot 5,
      // which initBodies just set. With startX 0 the wheels sit at -3.5 and 3.5, so the range is
      // -3.75 to 3.75.
      this.track.view.setRange(this.bodies[2].particles[5].posX + 98304 - scaleTable[0], this.bodies[1].particles[5].posX - 98304 + scaleTable[0]);
   }

   public final void shiftBodies(boolean up) {
      // Shift of +2.0 or -2.0 in y (±65536 doubled).
      int shift = (up?65536:-65536) << 1;

      for(int bodyIndex = 0; bodyIndex < 6; ++bodyIndex) {
         // All six slots move, scratch and snapshot included, so the next draw and the next step
         // agree.
         for(int slot = 0; slot < 6; ++slot) {
            this.bodies[bodyIndex].particles[slot].posY += shift;
         }
      }

   }

   /**
    * Places the six bodies relative to the start point and sets up the ten springs. Both slot
    * activeIndex and slot 5 get the position, so the first draw matches the first step.
    * radius holds a scaleTable size that drawCar and resolveContact use, and sizeIndex holds
    * its index for checkCar.
    */
   private void initBodies(int startX, int startY) {
      // The arrays and their objects are created once and reused on later resets.
      if(this.bodies == null) {
         this.bodies = new ParticlePool[6];
      }

      if(this.segments == null) {
         this.segments = new BodyState[10];
      }

      int mass = 0;
      int sizeIndex = 0;
      int offsetFromStartX = 0;
      int offsetFromStartY = 0;

      // Start layout relative to (startX, startY): body 0 at (0, 0) with mass 5.5, body 1 at (3.5,
      // 0) with 1.5, body 2 at (-3.5, 0) with 5.5, bodies 3 and 4 at (±2, 3) with 3.5, and body 5
      // at (0, 5) with 4.5.
      for(int index = 0; index < 6; ++index) {
         int torqueFactor = 0;
         switch(index) {
         case 0:
            sizeIndex = 1;
            mass = 360448;
            offsetFromStartX = 0;
            offsetFromStartY = 0;
            break;
         case 1:
            sizeIndex = 0;
            mass = 98304;
            offsetFromStartX = 229376;
            offsetFromStartY = 0;
            break;
         case 2:
            sizeIndex = 0;
            mass = 360448;
            offsetFromStartX = -229376;
            offsetFromStartY = 0;
            torqueFactor = 21626;
            break;
         case 3:
            sizeIndex = 1;
            mass = 229376;
            offsetFromStartX = 131072;
            offsetFromStartY = 196608;
            break;
         case 4:
            sizeIndex = 1;
            mass = 229376;
            offsetFromStartX = -131072;
            offsetFromStartY = 196608;
            break;
         case 5:
            sizeIndex = 2;
            mass = 294912;
            offsetFromStartX = 0;
            offsetFromStartY = 327680;
            break;
         default:
            break;
         }

         if(this.bodies[index] == null) {
            this.bodies[index] = new ParticlePool();
         }

         this.bodies[index].reset();
         this.bodies[index].radius = scaleTable[sizeIndex];
         this.bodies[index].sizeIndex = sizeIndex;
         // inverseMass = inverseMassScale / mass in 16.16, since (1 << 48) / mass >> 16 is
         // 1 / mass. Example: mass 5.5 (360448) gives 11915 (about 0.1818), and times
         // inverseMassScale 20.0 that is 238300. The mass is never zero here, so the division cannot throw.
         this.bodies[index].inverseMass = (int)((long)(int)((1L << 48) / mass >> 16) * inverseMassScale >> 16);
         this.bodies[index].particles[this.activeIndex].posX = startX + offsetFromStartX;
         this.bodies[index].particles[this.activeIndex].posY = startY + offsetFromStartY;
         this.bodies[index].particles[5].posX = startX + offsetFromStartX;
         this.bodies[index].particles[5].posY = startY + offsetFromStartY;
         // Only body 2 gets a nonzero torqueFactor (about 0.33). integrate multiplies torque by
         // it, so torque changes only body 2's spin.
         this.bodies[index].torqueFactor = torqueFactor;
      }

      // Every spring starts with stiffness tireGrip and damping springRate. The lines below
      // override lengths and a few scales.
      for(int index = 0; index < 10; ++index) {
         if(this.segments[index] == null) {
            this.segments[index] = new BodyState();
         }

         this.segments[index].clear();
         this.segments[index].posX = tireGrip;
         this.segments[index].heading = springRate;
      }

      // Each rest length equals the exact starting distance between its two bodies. For example,
      // segment 2 joins body 0 at (0, 0) and body 3 at (2, 3), and the square root of 13 is about
      // 3.6055 (236293). applyLink measures with approxHypot, so the start pose still carries
      // small spring forces.
      this.segments[0].posY = 229376;
      this.segments[1].posY = 229376;
      this.segments[2].posY = 236293;
      this.segments[3].posY = 236293;
      this.segments[4].posY = 262144;
      this.segments[5].posY = 219814;
      this.segments[6].posY = 219814;
      this.segments[7].posY = 185363;
      this.segments[8].posY = 185363;
      this.segments[9].posY = 327680;
      // Segment 5 keeps 0.7 of the damping. Segments 5 and 6 get 0.1 of the stiffness, and
      // segments 7 to 9 get 1.1 of it.
      this.segments[5].heading = (int)((long)springRate * 45875L >> 16);
      this.segments[6].posX = (int)((long)tireGrip * 6553L >> 16);
      this.segments[5].posX = (int)((long)tireGrip * 6553L >> 16);
      this.segments[9].posX = (int)((long)tireGrip * 72089L >> 16);
      this.segments[8].posX = (int)((long)tireGrip * 72089L >> 16);
      this.segments[7].posX = (int)((long)tireGrip * 72089L >> 16);
   }

   public final void moveTrack(int x, int y) {
      this.track.moveView(x, y);
   }

   public final void clearPushes() {
      this.pushDown = false;
      this.pushUp = false;
      this.pushLeft = false;
      this.pushRight = false;
   }

   public final void setPushes(int horizontal, int vertical) {
      // Ignored while paused, because autoRide then chooses the control flags.
      if(!this.paused) {
         this.pushDown = false;
         this.pushUp = false;
         this.pushLeft = false;
         this.pushRight = false;
         // Only the sign of each argument matters, and a zero clears both flags on that axis.
         if(horizontal > 0) {
            this.pushRight = true;
         } else if(horizontal < 0) {
            this.pushLeft = true;
         }

         if(vertical > 0) {
            this.pushUp = true;
         } else if(vertical < 0) {
            this.pushDown = true;
         }

      }
   }

   public final synchronized void pause() {
      // The bodies return to the start before paused is set, so autoRide drives from the start
      // pose.
      this.resetState();
      this.paused = true;
   }

   public final synchronized void resume() {
      this.paused = false;
   }

   /**
    * The lean flags follow the sign of deltaY, since dividing by the length keeps the sign. With
    * deltaY 0 they keep their previous values. throttle is set when the side test agrees with the
    * lean direction.
    */
   private void autoRide() {
      int deltaX = this.bodies[1].particles[this.activeIndex].posX - this.bodies[2].particles[this.activeIndex].posX;
      int deltaY = this.bodies[1].particles[this.activeIndex].posY - this.bodies[2].particles[this.activeIndex].posY;
      // approxHypot returns 0 only when both components are within one raw unit, and then this
      // long division throws ArithmeticException.
      int normalizedY = (int)(((long)deltaY << 32) / approxHypot(deltaX, deltaY) >> 16);
      this.braking = false;
      if(normalizedY < 0) {
         this.leaningBack = true;
         this.leaningForward = false;
      } else if(normalizedY > 0) {
         this.leaningForward = true;
         this.leaningBack = false;
      }

      // Sign of body 2's height over body 0 times the sign of their x-velocity difference. A zero
      // difference counts as -1 here.
      boolean sameSide = (this.bodies[2].particles[this.activeIndex].posY - this.bodies[0].particles[this.activeIndex].posY <= 0?-1:1)
         * (this.bodies[2].particles[this.activeIndex].velX - this.bodies[0].particles[this.activeIndex].velX <= 0?-1:1) > 0;
      if(sameSide && this.leaningForward || !sameSide && this.leaningBack) {
         this.throttle = true;
         return;
      }

      this.throttle = false;
   }

   /**
    * Skipped after a crash. throttle winds driveTorque down by steerStep, and braking brakes the
    * spin of bodies 1 and 2.
    */
   private void updateSteering() {
      if(!this.crashed) {
         // Unit vector along the wheel axis from body 2 to body 1. It is the base for the lean
         // pushes below.
         int deltaX = this.bodies[1].particles[this.activeIndex].posX - this.bodies[2].particles[this.activeIndex].posX;
         int deltaY = this.bodies[1].particles[this.activeIndex].posY - this.bodies[2].particles[this.activeIndex].posY;
         int length = approxHypot(deltaX, deltaY);
         int dirX = (int)(((long)deltaX << 32) / length >> 16);
         int dirY = (int)(((long)deltaY << 32) / length >> 16);
         // The bound is checked before subtracting, so driveTorque can end one steerStep below
         // -maxForce, e.g. -1000.0 - 50.0 = -1050.0 with the mode 1 values.
         if(this.throttle && this.driveTorque >= -maxForce) {
            this.driveTorque -= steerStep;
         }

         // Braking cancels any wound-up torque and scales both wheels' spin by 1 - brakeFactor.
         if(this.braking) {
            this.driveTorque = 0;
            this.bodies[1].particles[this.activeIndex].angVel = (int)((long)this.bodies[1].particles[this.activeIndex].angVel * (65536 - brakeFactor) >> 16);
            this.bodies[2].particles[this.activeIndex].angVel = (int)((long)this.bodies[2].particles[this.activeIndex].angVel * (65536 - brakeFactor) >> 16);
            // Any angVel below 0.1, negative values included, becomes 0.
            if(this.bodies[1].particles[this.activeIndex].angVel < 6553) {
               this.bodies[1].particles[this.activeIndex].angVel = 0;
            }

            if(this.bodies[2].particles[this.activeIndex].angVel < 6553) {
               this.bodies[2].particles[this.activeIndex].angVel = 0;
            }
         }

         // These reciprocals match the masses from initBodies: 11915 = 1/5.5, 18724 = 1/3.5, 43690
         // = 1/1.5 and 14563 = 1/4.5. Leaning swaps in 10082 = 1/6.5 and 26214 = 1/2.5. All inverse
         // masses are rebuilt here on every step before the lean choice.
         this.bodies[0].inverseMass = (int)(11915L * inverseMassScale >> 16);
         this.bodies[4].inverseMass = (int)(18724L * inverseMassScale >> 16);
         this.bodies[3].inverseMass = (int)(18724L * inverseMassScale >> 16);
         this.bodies[1].inverseMass = (int)(43690L * inverseMassScale >> 16);
         this.bodies[2].inverseMass = (int)(11915L * inverseMassScale >> 16);
         this.bodies[5].inverseMass = (int)(14563L * inverseMassScale >> 16);
         if(this.leaningBack) {
            this.bodies[0].inverseMass = (int)(18724L * inverseMassScale >> 16);
            this.bodies[4].inverseMass = (int)(14563L * inverseMassScale >> 16);
            this.bodies[3].inverseMass = (int)(18724L * inverseMassScale >> 16);
            this.bodies[1].inverseMass = (int)(43690L * inverseMassScale >> 16);
            this.bodies[2].inverseMass = (int)(10082L * inverseMassScale >> 16);
         } else if(this.leaningForward) {
            this.bodies[0].inverseMass = (int)(18724L * inverseMassScale >> 16);
            this.bodies[4].inverseMass = (int)(18724L * inverseMassScale >> 16);
            this.bodies[3].inverseMass = (int)(14563L * inverseMassScale >> 16);
            this.bodies[1].inverseMass = (int)(26214L * inverseMassScale >> 16);
            this.bodies[2].inverseMass = (int)(11915L * inverseMassScale >> 16);
         }

         if(this.leaningBack || this.leaningForward) {
            // Perpendicular to the wheel axis. The lean pushes bodies 3 and 4 apart across it.
            int perpX = -dirY;
            int perpY = dirX;
            // The push fades as crossError moves toward -rollLimit. With rollLimit 5.0 and
            // crossError -2.5, factor is 0.5, so lateralLimit 0.4 gives strength 0.2.
            if(this.leaningBack && this.crossError > -rollLimit) {
               int factor = 65536;
               if(this.crossError < 0) {
                  factor = (int)(((long)(rollLimit - (this.crossError >= 0?this.crossError:-this.crossError)) << 32) / rollLimit >> 16);
               }

               int strength = (int)((long)lateralLimit * factor >> 16);
               int pushX = (int)((long)perpX * strength >> 16);
               int pushY = (int)((long)perpY * strength >> 16);
               int alongX = (int)((long)dirX * strength >> 16);
               int alongY = (int)((long)dirY * strength >> 16);
               // steer falls by 0.025 above neutral and by 0.05 at or below it, and never goes
               // below 0.
               if(this.steer > 32768) {
                  this.steer = this.steer - 1638 >= 0?this.steer - 1638:0;
               } else {
                  this.steer = this.steer - 3276 >= 0?this.steer - 3276:0;
               }

               // The pushes change velocities directly, not forces. Bodies 3 and 4 move in
               // opposite directions, and body 5 is pulled back along the axis.
               this.bodies[4].particles[this.activeIndex].velX -= pushX;
               this.bodies[4].particles[this.activeIndex].velY -= pushY;
               this.bodies[3].particles[this.activeIndex].velX += pushX;
               this.bodies[3].particles[this.activeIndex].velY += pushY;
               this.bodies[5].particles[this.activeIndex].velX -= alongX;
               this.bodies[5].particles[this.activeIndex].velY -= alongY;
            }

            // Mirror of the lean-back case: the signs are reversed, and steer rises to at most 1.0
            // (65536).
            if(this.leaningForward && this.crossError < rollLimit) {
               int factor = 65536;
               if(this.crossError > 0) {
                  factor = (int)(((long)(rollLimit - this.crossError) << 32) / rollLimit >> 16);
               }

               int strength = (int)((long)lateralLimit * factor >> 16);
               int pushX = (int)((long)perpX * strength >> 16);
               int pushY = (int)((long)perpY * strength >> 16);
               int alongX = (int)((long)dirX * strength >> 16);
               int alongY = (int)((long)dirY * strength >> 16);
               if(this.steer > 32768) {
                  this.steer = this.steer + 1638 >= 65536?65536:this.steer + 1638;
               } else {
                  this.steer = this.steer + 3276 >= 65536?65536:this.steer + 3276;
               }

               this.bodies[4].particles[this.activeIndex].velX += pushX;
               this.bodies[4].particles[this.activeIndex].velY += pushY;
               this.bodies[3].particles[this.activeIndex].velX -= pushX;
               this.bodies[3].particles[this.activeIndex].velY -= pushY;
               this.bodies[5].particles[this.activeIndex].velX += alongX;
               this.bodies[5].particles[this.activeIndex].velY += alongY;
            }
         } else {
            // Without a lean, steer moves toward neutral by 0.05 per step and snaps to 0.5 once it
            // lies between 0.4 and 0.6.
            if(this.steer < 26214) {
               this.steer += 3276;
            } else if(this.steer > 39321) {
               this.steer -= 3276;
            } else {
               this.steer = 32768;
            }
         }

      }
   }

   /**
    * Copies the held push inputs into the four steering flags on every step. While paused,
    * autoRide replaces them from the geometry. The return value is 5 when stalled or blocked, 3
    * when crashed, 4 when behind the start, else simulate's 0, 1 or 2. In debugMode simulate's
    * value is returned unchanged, so 3 and 4 never appear.
    */
   public final synchronized int step() {
      // The flags are rebuilt from the held pushes on every call, so releasing an input takes
      // effect on the next step.
      this.throttle = this.pushRight;
      this.braking = this.pushLeft;
      this.leaningBack = this.pushDown;
      this.leaningForward = this.pushUp;
      if(this.paused) {
         this.autoRide();
      }

      Canvas2.flush();
      // updateSteering runs before simulate, so this step's velocity pushes and inverse masses
      // already apply to its integration.
      this.updateSteering();
      if(!debugMode) {
         int result = this.simulate(stepDuration);
         // blocked overrides everything, then crashed, then the start-line test, so a crash behind
         // the start still returns 3.
         if(result != 5 && !this.blocked) {
            if(this.crashed) {
               return 3;
            }

            if(this.isBehindStart()) {
               // wallHit is cleared whenever the bike is found behind the start.
               this.wallHit = false;
               return 4;
            }

            return result;
         }

         return 5;
      } else {
         int result = this.simulate(stepDuration);
         if(result != 5 && !this.blocked) {
            if(this.crashed) {
               return result;
            }

            if(this.isBehindStart()) {
               this.wallHit = false;
               return result;
            }

            return result;
         }

         return result;
      }
   }

   /**
    * Behind the start once body 1 in the current slot lies left of track.minX().
    */
   private boolean isBehindStart() {
      return this.bodies[1].particles[this.activeIndex].posX < this.track.minX();
   }

   /**
    * Tests the trial slot otherIndex: the bike is past the finish when either wheel lies beyond
    * track.maxX().
    */
   private boolean isPastFinish() {
      if(this.bodies[1].particles[this.otherIndex].posX <= this.track.maxX() && this.bodies[2].particles[this.otherIndex].posX <= this.track.maxX()) {
         return false;
      }

      return true;
   }

   // Advances by the given time, halving the step whenever a collision is hit.
   private int simulate(int duration) {
      // Taken at entry so that, within one call, only the first finish crossing ends the step
      // early.
      boolean wasReversed = this.reversed;
      int start = 0;
      int end = duration;

      // Each pass integrates from start to end. A rejected pass shortens end, and an accepted pass
      // advances start and swaps slots.
      while(start < duration) {
         this.integrate(end - start);
         int contact;
         // The finish test replaces the track probe for this pass. It reads the trial slot that
         // integrate just wrote.
         if(!wasReversed && this.isPastFinish()) {
            contact = 3;
         } else {
            contact = this.probeContacts(this.otherIndex);
         }

         // The first past-finish probe sets reversed, and the retry after it ends the call: 1 if
         // still past it, else 2. If reversed was already set on entry, the finish test is
         // skipped. The flag stays set until resetState.
         if(!wasReversed && this.reversed) {
            if(contact == 3) {
               return 1;
            }

            return 2;
         }

         if(contact == 0) {
            // The trial is discarded by halving the remaining interval, since the next pass
            // integrates again from activeIndex. From a full 1310, five rejections in a row give
            // 655, 327, 163, 81 and 40, and 40 ends the call with 5 and no slot swap.
            end = (start + end) >> 1;
            if((end - start >= 0?end - start:-(end - start)) < 65) {
               return 5;
            }

            continue;
         }

         if(contact == 3) {
            this.reversed = true;
            end = (start + end) >> 1;
            continue;
         }

         // A shallow contact is bounced and re-probed until the trial is clear. If a bounce ever
         // leads to a 0 probe, the call ends with 5.
         if(contact == 1) {
            int result;
            do {
               this.resolveContact(this.otherIndex);
               result = this.probeContacts(this.otherIndex);
               if(result == 0) {
                  return 5;
               }
            } while(result != 2);
         }

         // The trial is accepted. The next pass aims for the full duration again from the new
         // start.
         start = end;
         end = duration;
         this.activeIndex = this.activeIndex != 1?1:0;
         this.otherIndex = this.otherIndex != 1?1:0;
      }

      // Squared wheel distance in 16.16. It starts at 49.0 for wheels 7.0 apart. Below 15.0 (about
      // 3.87 apart) or above 70.0 (about 8.37 apart) counts as a crash.
      int distanceSquared = (int)((long)(this.bodies[1].particles[this.activeIndex].posX - this.bodies[2].particles[this.activeIndex].posX)
            * (this.bodies[1].particles[this.activeIndex].posX - this.bodies[2].particles[this.activeIndex].posX) >> 16)
         + (int)((long)(this.bodies[1].particles[this.activeIndex].posY - this.bodies[2].particles[this.activeIndex].posY)
            * (this.bodies[1].particles[this.activeIndex].posY - this.bodies[2].particles[this.activeIndex].posY) >> 16);
      if(distanceSquared < 983040) {
         this.crashed = true;
      }

      if(distanceSquared > 4587520) {
         this.crashed = true;
      }

      return 0;
   }

   /**
    * Rebuilds the forces for one slot. It also decays driveTorque and rewrites crossError, and
    * because integrate calls it twice, driveTorque shrinks by (1 - lateralDamping) twice per trial
    * step (0.81 with 0.1).
    */
   private void solveConstraints(int slot) {
      // Forces and torque of every body are rebuilt from zero on each call. Nothing carries over
      // between slots.
      for(int index = 0; index < 6; ++index) {
         ParticlePool body = this.bodies[index];
         BodyState particle = body.particles[slot];
         particle.forceX = 0;
         particle.forceY = 0;
         particle.torque = 0;
         // Gravity is divided by inverseMass, and copyState multiplies by it again, so every body
         // accelerates downward at gravity whatever its mass.
         particle.forceY -= (int)(((long)gravity << 32) / body.inverseMass >> 16);
      }

      // Before a crash, body 0 is also tied to both wheels, and each wheel to one of bodies 3 and
      // 4. The wheel-to-body links have double scale.
      if(!this.crashed) {
         applyLink(this.bodies[0], this.segments[1], this.bodies[2], slot, 65536);
         applyLink(this.bodies[0], this.segments[0], this.bodies[1], slot, 65536);
         applyLink(this.bodies[2], this.segments[6], this.bodies[4], slot, 131072);
         applyLink(this.bodies[1], this.segments[5], this.bodies[3], slot, 131072);
      }

      // These six springs link the rider's bodies and stay active after a crash.
      applyLink(this.bodies[0], this.segments[2], this.bodies[3], slot, 65536);
      applyLink(this.bodies[0], this.segments[3], this.bodies[4], slot, 65536);
      applyLink(this.bodies[3], this.segments[4], this.bodies[4], slot, 65536);
      applyLink(this.bodies[5], this.segments[8], this.bodies[3], slot, 65536);
      applyLink(this.bodies[5], this.segments[7], this.bodies[4], slot, 65536);
      applyLink(this.bodies[5], this.segments[9], this.bodies[0], slot, 65536);
      // Only body 2 receives torque, and it is the decaying driveTorque, so throttle pulses fade
      // after the input stops. angVel is clamped to ±maxSteer before integrate reads it.
      BodyState driven = this.bodies[2].particles[slot];
      this.driveTorque = (int)((long)this.driveTorque * (65536 - lateralDamping) >> 16);
      driven.torque = this.driveTorque;
      if(driven.angVel > maxSteer) {
         driven.angVel = maxSteer;
      }

      if(driven.angVel < -maxSteer) {
         driven.angVel = -maxSteer;
      }

      // Mean velocity of the six bodies, dividing the sums by 6.0.
      int sumX = 0;
      int sumY = 0;

      for(int index = 0; index < 6; ++index) {
         sumX += this.bodies[index].particles[slot].velX;
         sumY += this.bodies[index].particles[slot].velY;
      }

      int meanX = (int)(((long)sumX << 32) / 393216L >> 16);
      int meanY = (int)(((long)sumY << 32) / 393216L >> 16);
      int deviation = 0;

      // A body whose velocity differs from the mean by more than 30.0 loses 1.0 of speed along
      // that difference. After the loop, deviation holds body 5's value, so crossError measures
      // body 5.
      for(int index = 0; index < 6; ++index) {
         int diffX = this.bodies[index].particles[slot].velX - meanX;
         int diffY = this.bodies[index].particles[slot].velY - meanY;
         deviation = approxHypot(diffX, diffY);
         if(deviation > 1966080) {
            int normX = (int)(((long)diffX << 32) / deviation >> 16);
            int normY = (int)(((long)diffY << 32) / deviation >> 16);
            this.bodies[index].particles[slot].velX -= normX;
            this.bodies[index].particles[slot].velY -= normY;
         }
      }

      // Same sign test as autoRide, except that a zero difference counts as +1 here.
      if((byte)(this.bodies[2].particles[slot].posY - this.bodies[0].particles[slot].posY < 0?-1:1)
            * (byte)(this.bodies[2].particles[slot].velX - this.bodies[0].particles[slot].velX < 0?-1:1)
         > 0) {
         this.crossError = deviation;
      } else {
         this.crossError = -deviation;
      }
   }

   // Fast approximation of sqrt(x * x + y * y).
   public static int approxHypot(int x, int y) {
      int absX = x >= 0?x:-x;
      int absY = y >= 0?y:-y;
      int larger;
      int smaller;
      if(absY >= absX) {
         larger = absY;
         smaller = absX;
      } else {
         larger = absX;
         smaller = absY;
      }

      // Weights of about 0.9834 on the larger and 0.4307 on the smaller magnitude. For (3, 4) it
      // gives about 5.2256. It returns 0 when both magnitudes are at most one raw unit.
      return (int)(64448L * larger >> 16) + (int)(28224L * smaller >> 16);
   }

   private static void applyLink(ParticlePool first, BodyState spring, ParticlePool second, int slot, int scale) {
      BodyState firstParticle = first.particles[slot];
      BodyState secondParticle = second.particles[slot];
      int deltaX = firstParticle.posX - secondParticle.posX;
      int deltaY = firstParticle.posY - secondParticle.posY;
      int length = approxHypot(deltaX, deltaY);
      // Links shorter than 3 raw units are skipped, which also keeps length from being 0 in the
      // divisions below.
      if((length >= 0?length:-length) >= 3) {
         int dirX = (int)(((long)deltaX << 32) / length >> 16);
         int dirY = (int)(((long)deltaY << 32) / length >> 16);
         // Positive when the link is longer than its rest length (posY).
         int stretch = length - spring.posY;
         int springX = (int)((long)dirX * (int)((long)stretch * spring.posX >> 16) >> 16);
         int springY = (int)((long)dirY * (int)((long)stretch * spring.posX >> 16) >> 16);
         // Damping is the relative velocity along the link times spring.heading, added to the
         // spring force along the same direction.
         int damping = (int)((long)((int)((long)dirX * (firstParticle.velX - secondParticle.velX) >> 16)
               + (int)((long)dirY * (firstParticle.velY - secondParticle.velY) >> 16)) * spring.heading >> 16);
         int forceX = springX + (int)((long)dirX * damping >> 16);
         int forceY = springY + (int)((long)dirY * damping >> 16);
         // Example with stiffness 300.0, rest length 3.5, length 3.6, equal velocities and scale
         // 1.0: stretch 0.1 gives a force of 30.0.
         int scaledX = (int)((long)forceX * scale >> 16);
         int scaledY = (int)((long)forceY * scale >> 16);
         // dir points from second to first, so a stretched link pulls the two bodies together. The
         // two forces are equal and opposite.
         firstParticle.forceX -= scaledX;
         firstParticle.forceY -= scaledY;
         secondParticle.forceX += scaledX;
         secondParticle.forceY += scaledY;
      }
   }

   /**
    * Writes increments into slot to, not states: position change = velocity * timeStep, and
    * velocity change = force * timeStep * inverseMass. Example: force 10.0, timeStep 0.02 (1310)
    * and inverseMass 3.636 (238300) give a velocity change of about 0.73.
    */
   private void copyState(int from, int to, int timeStep) {
      for(int index = 0; index < 6; ++index) {
         BodyState source = this.bodies[index].particles[from];
         BodyState target = this.bodies[index].particles[to];
         target.posX = (int)((long)source.velX * timeStep >> 16);
         target.posY = (int)((long)source.velY * timeStep >> 16);
         // timeStep times inverseMass, computed once per body and used for both axes.
         int scaledStep = (int)((long)timeStep * this.bodies[index].inverseMass >> 16);
         target.velX = (int)((long)source.forceX * scaledStep >> 16);
         target.velY = (int)((long)source.forceY * scaledStep >> 16);
      }
   }

   private void blendState(int targetSlot, int baseSlot, int deltaSlot) {
      for(int index = 0; index < 6; ++index) {
         BodyState target = this.bodies[index].particles[targetSlot];
         BodyState base = this.bodies[index].particles[baseSlot];
         BodyState delta = this.bodies[index].particles[deltaSlot];
         // Halving the delta makes the target the base plus half of each increment.
         target.posX = base.posX + (delta.posX >> 1);
         target.posY = base.posY + (delta.posY >> 1);
         target.velX = base.velX + (delta.velX >> 1);
         target.velY = base.velY + (delta.velY >> 1);
      }
   }

   private void integrate(int timeStep) {
      // First stage: forces at the current slot, full-step increments into slot 2, and a midpoint
      // state in slot 4.
      this.solveConstraints(this.activeIndex);
      this.copyState(this.activeIndex, 2, timeStep);
      this.blendState(4, this.activeIndex, 2);
      // Second stage: forces at the midpoint, then half-step increments into slot 3.
      this.solveConstraints(4);
      this.copyState(4, 3, timeStep >> 1);
      this.blendState(4, this.activeIndex, 3);
      // The trial slot becomes the current state plus half the full-step increment plus half the
      // half-step increment.
      this.blendState(this.otherIndex, this.activeIndex, 2);
      this.blendState(this.otherIndex, this.otherIndex, 3);

      // Only the two wheels integrate heading and spin. With timeStep 0.02 and angVel 10.0,
      // heading advances by 0.2, and torque reaches angVel only through torqueFactor, which is
      // nonzero for body 2 alone.
      for(int index = 1; index <= 2; ++index) {
         BodyState current = this.bodies[index].particles[this.activeIndex];
         BodyState next = this.bodies[index].particles[this.otherIndex];
         next.heading = current.heading + (int)((long)timeStep * current.angVel >> 16);
         next.angVel = current.angVel + (int)((long)timeStep * (int)((long)this.bodies[index].torqueFactor * current.torque >> 16) >> 16);
      }

   }

   /**
    * Probes bodies 0, 1, 2 and 5; bodies 3 and 4 are never tested. It returns 0 at the first body
    * reported as 0, else 1 if any body reported 1, else 2. lastContact is the last body that
    * reported 0 or 1. probeX and probeY are overwritten by every probe, so they hold the last
    * probed body's hit vector.
    */
   private int probeContacts(int slot) {
      int result = 2;
      // The camera range spans the smallest and largest x of the wheels and body 5, padded by 1.75
      // on each side. Its height follows body 5.
      int maxPosX = this.bodies[1].particles[slot].posX >= this.bodies[2].particles[slot].posX?this.bodies[1].particles[slot].posX:this.bodies[2].particles[slot].posX;
      maxPosX = maxPosX >= this.bodies[5].particles[slot].posX?maxPosX:this.bodies[5].particles[slot].posX;
      int minPosX = this.bodies[1].particles[slot].posX >= this.bodies[2].particles[slot].posX?this.bodies[2].particles[slot].posX:this.bodies[1].particles[slot].posX;
      minPosX = minPosX >= this.bodies[5].particles[slot].posX?this.bodies[5].particles[slot].posX:minPosX;
      this.track.setCamera(minPosX - scaleTable[0], maxPosX + scaleTable[0], this.bodies[5].particles[slot].posY);
      int deltaX = this.bodies[1].particles[slot].posX - this.bodies[2].particles[slot].posX;
      int deltaY = this.bodies[1].particles[slot].posY - this.bodies[2].particles[slot].posY;
      int length = approxHypot(deltaX, deltaY);
      // The normal is the wheel axis turned a quarter turn, (-dirY, dirX).
      int dirX = (int)(((long)deltaX << 32) / length >> 16);
      int normalX = -(int)(((long)deltaY << 32) / length >> 16);
      int normalY = dirX;

      for(int index = 0; index < 6; ++index) {
         if(index != 4 && index != 3) {
            BodyState particle = this.bodies[index].particles[slot];
            // Body 0 is tested one unit along that normal from its real position and moved back
            // right after the check.
            if(index == 0) {
               particle.posX += (int)(normalX * 65536L >> 16);
               particle.posY += (int)(normalY * 65536L >> 16);
            }

            int contact = this.track.checkCar(particle, this.bodies[index].sizeIndex);
            if(index == 0) {
               particle.posX -= (int)(normalX * 65536L >> 16);
               particle.posY -= (int)(normalY * 65536L >> 16);
            }

            this.probeX = this.track.hitX;
            this.probeY = this.track.hitY;
            // Both flags stay set after the contact ends. Only resetState clears blocked.
            if(index == 5 && contact != 2) {
               this.blocked = true;
            }

            if(index == 1 && contact != 2) {
               this.wallHit = true;
            }

            if(contact == 1) {
               this.lastContact = index;
               result = 1;
            } else if(contact == 0) {
               this.lastContact = index;
               return 0;
            }
         }
      }

      return result;
   }

   /**
    * Bounces lastContact off the track. It first nudges the body by 0.05 of the probe vector, then
    * normalizes the probe (a zero vector throws). It then splits the velocity into normal and
    * tangential parts and couples tangential speed with spin through the body radius.
    * Example with keeps 0.7, 0.2, 0.6, 0.5, 0.5, radius 1.75, normal (0, 1), velocity (3.5, -2.0)
    * and no spin: the velocity becomes (1.75, 1.0) and the spin -0.4.
    */
   private void resolveContact(int slot) {
      ParticlePool body = this.bodies[this.lastContact];
      BodyState particle = body.particles[slot];
      particle.posX += (int)(this.probeX * 3276L >> 16);
      particle.posY += (int)(this.probeY * 3276L >> 16);
      int spinKeep;
      int spinCoupling;
      int rollCoupling;
      int tangentKeep;
      int restitution;
      // Braking case: a wheel touching the track while spinning below 0.1. With the mode 1 values
      // slideThreshold equals 26214, so tangentKeep and restitution both become 0 and the contact
      // zeroes that wheel's velocity.
      if(this.braking && (this.lastContact == 2 || this.lastContact == 1) && particle.angVel < 6553) {
         spinKeep = contactSpinKeep - slideThreshold;
         spinCoupling = 13107;
         rollCoupling = 39321;
         tangentKeep = 26214 - slideThreshold;
         restitution = 26214 - slideThreshold;
      } else {
         spinKeep = contactSpinKeep;
         spinCoupling = contactSpinCoupling;
         rollCoupling = contactRollCoupling;
         tangentKeep = frictionHigh;
         restitution = frictionLow;
      }

      int length = approxHypot(this.probeX, this.probeY);
      this.probeX = (int)(((long)this.probeX << 32) / length >> 16);
      this.probeY = (int)(((long)this.probeY << 32) / length >> 16);
      int velX = particle.velX;
      int velY = particle.velY;
      // normalVel and tangentVel are the negated projections of the velocity on the probe normal
      // and on the tangent (-probeY, probeX).
      int normalVel = -((int)((long)velX * this.probeX >> 16) + (int)((long)velY * this.probeY >> 16));
      int tangentVel = -((int)((long)velX * -this.probeY >> 16) + (int)((long)velY * this.probeX >> 16));
      int newSpin = (int)((long)spinKeep * particle.angVel >> 16) - (int)((long)spinCoupling * (int)(((long)tangentVel << 32) / body.radius >> 16) >> 16);
      int tangentImpulse = (int)((long)tangentKeep * tangentVel >> 16) - (int)((long)rollCoupling * (int)((long)particle.angVel * body.radius >> 16) >> 16);
      int normalImpulse = -(int)((long)restitution * normalVel >> 16);
      int tangentX = (int)((long)-tangentImpulse * -this.probeY >> 16);
      int tangentY = (int)((long)-tangentImpulse * this.probeX >> 16);
      int normalX = (int)((long)-normalImpulse * this.probeX >> 16);
      int normalY = (int)((long)-normalImpulse * this.probeY >> 16);
      // The new velocity is rebuilt only from the kept tangential and normal parts, and the new
      // spin replaces the old.
      particle.angVel = newSpin;
      particle.velX = tangentX + normalX;
      particle.velY = tangentY + normalY;
   }

   public final void setOffsetLimit(int limit) {
      // The limit becomes 10.0 * limit / 128.0 in 16.16. For example, limit 64 gives an offset
      // limit of 5.0.
      this.offsetLimit = (int)(((long)(int)(655360L * (limit << 16) >> 16) << 32) / 8388608L >> 16);
   }

   /**
    * Camera lead: offset = velX / 24.0 + 0.875 * previous offset, clamped to ±offsetLimit. Turning
    * cameraLead off zeroes it. It reads the states snapshot, so loadState must have run.
    */
   public final int getOffsetX() {
      if(this.cameraLead) {
         this.offsetX = (int)(((long)this.states[0].velX << 32) / 1572864L >> 16) + (int)(this.offsetX * 57344L >> 16);
      } else {
         this.offsetX = 0;
      }

      this.offsetX = this.offsetX >= this.offsetLimit?this.offsetLimit:this.offsetX;
      this.offsetX = this.offsetX >= -this.offsetLimit?this.offsetX:-this.offsetLimit;
      // (posX + offset) * 4 in whole units. For example, posX 10.0 plus offset 0.5 gives 42.
      return this.states[0].posX + this.offsetX << 2 >> 16;
   }

   public final int getOffsetY() {
      if(this.cameraLead) {
         // Vertical lead, built the same way as in getOffsetX from body 0's y-velocity.
         this.offsetY = (int)(((long)this.states[0].velY << 32) / 1572864L >> 16) + (int)(this.offsetY * 57344L >> 16);
      } else {
         this.offsetY = 0;
      }

      this.offsetY = this.offsetY >= this.offsetLimit?this.offsetLimit:this.offsetY;
      this.offsetY = this.offsetY >= -this.offsetLimit?this.offsetY:-this.offsetLimit;
      return this.states[0].posY + this.offsetY << 2 >> 16;
   }

   /**
    * Passes the larger wheel x to track.getProgress, or body 0's x after a crash.
    */
   public final int getProgress() {
      int front = this.states[1].posX >= this.states[2].posX?this.states[1].posX:this.states[2].posX;
      return this.crashed?this.track.getProgress(this.states[0].posX):this.track.getProgress(front);
   }

   public final void saveState() {
      // Locks the bodies array so that a concurrent loadState never sees a half-written snapshot.
      synchronized(this.bodies) {
         for(int index = 0; index < 6; ++index) {
            this.bodies[index].particles[5].posX = this.bodies[index].particles[this.activeIndex].posX;
            this.bodies[index].particles[5].posY = this.bodies[index].particles[this.activeIndex].posY;
            this.bodies[index].particles[5].heading = this.bodies[index].particles[this.activeIndex].heading;
         }

         // Only body 0's velocity and body 2's spin are snapshotted. getOffsetX and getOffsetY
         // read the former through states.
         this.bodies[0].particles[5].velX = this.bodies[0].particles[this.activeIndex].velX;
         this.bodies[0].particles[5].velY = this.bodies[0].particles[this.activeIndex].velY;
         this.bodies[2].particles[5].angVel = this.bodies[2].particles[this.activeIndex].angVel;
      }
   }

   public final void loadState() {
      // Uses the same lock as saveState, so states always comes from one complete snapshot.
      synchronized(this.bodies) {
         for(int index = 0; index < 6; ++index) {
            this.states[index].posX = this.bodies[index].particles[5].posX;
            this.states[index].posY = this.bodies[index].particles[5].posY;
            this.states[index].heading = this.bodies[index].particles[5].heading;
         }

         this.states[0].velX = this.bodies[0].particles[5].velX;
         this.states[0].velY = this.bodies[0].particles[5].velY;
         this.states[2].angVel = this.bodies[2].particles[5].angVel;
      }
   }

   private void drawMarkers(Canvas2 canvas, int dirX, int dirY) {
      // Angles from bodies 3 and 4 to body 0, used to orient the two markers.
      int angleToThird = FixedMath.angleOf(this.states[0].posX - this.states[3].posX, this.states[0].posY - this.states[3].posY);
      int angleToFourth = FixedMath.angleOf(this.states[0].posX - this.states[4].posX, this.states[0].posY - this.states[4].posY);
      int midThirdX = (this.states[0].posX >> 1) + (this.states[3].posX >> 1);
      int midThirdY = (this.states[0].posY >> 1) + (this.states[3].posY >> 1);
      int midFourthX = (this.states[0].posX >> 1) + (this.states[4].posX >> 1);
      int midFourthY = (this.states[0].posY >> 1) + (this.states[4].posY >> 1);
      int perpX = -dirY;
      int perpY = dirX;
      // The ring sits at the midpoint of bodies 0 and 3, moved one unit along the perpendicular
      // and half a unit back along the frame direction.
      int markerX = midThirdX + (perpX - (dirX >> 1));
      int markerY = midThirdY + (perpY - (dirY >> 1));
      // The circle sits at the midpoint of bodies 0 and 4, moved along the perpendicular and 1.8
      // back along the frame direction. Coordinates are converted to whole units times 4.
      canvas.drawCircle(midFourthX + (perpX - (int)(dirX * 117964L >> 16)) << 2 >> 16,
            midFourthY + (perpY - (int)(dirY * 117964L >> 16)) << 2 >> 16, angleToFourth);
      canvas.drawRing(markerX << 2 >> 16, markerY << 2 >> 16, angleToThird);
   }

   private void drawBackground(Canvas2 canvas) {
      canvas.setColor(128, 128, 128);
      // drawLine receives raw 16.16 coordinates here, while drawDisc and drawNode receive values
      // already converted with << 2 >> 16.
      canvas.drawLine(this.states[3].posX, this.states[3].posY, this.states[1].posX, this.states[1].posY);
   }

   private void drawLanes(Canvas2 canvas) {
      int rearStyle = 1;
      int frontStyle = 1;
      // Mode 1 sets the rear wheel's style to 0, modes 2 and 3 set both to 0, and every other mode
      // leaves both at 1.
      switch(mode) {
      case 1:
         rearStyle = 0;
         break;
      case 2:
      case 3:
         frontStyle = 0;
         rearStyle = 0;
         break;
      default:
         break;
      }

      canvas.drawNode(this.states[2].posX << 2 >> 16, this.states[2].posY << 2 >> 16, rearStyle);
      canvas.drawNode(this.states[1].posX << 2 >> 16, this.states[1].posY << 2 >> 16, frontStyle);
   }

   private void drawCar(Canvas2 canvas) {
      int radius = this.bodies[1].radius;
      // Spoke length is 0.9 of body 1's radius and the inner disc 0.7 of it. Body 1's radius is
      // used for both wheels.
      int spokeLength = (int)(radius * 58982L >> 16);
      int innerRadius = (int)(radius * 45875L >> 16);
      canvas.setColor(0, 0, 0);
      if(Micro.inMenuStatus) {
         // The disc size is the diameter in whole units times 4. Radius 1.75 gives 14.
         canvas.drawDisc(this.states[1].posX << 2 >> 16, this.states[1].posY << 2 >> 16, radius + radius << 2 >> 16);
         canvas.drawDisc(this.states[1].posX << 2 >> 16, this.states[1].posY << 2 >> 16, spokeLength + spokeLength << 2 >> 16);
         canvas.drawDisc(this.states[2].posX << 2 >> 16, this.states[2].posY << 2 >> 16, radius + radius << 2 >> 16);
         canvas.drawDisc(this.states[2].posX << 2 >> 16, this.states[2].posY << 2 >> 16, innerRadius + innerRadius << 2 >> 16);
      }

      // Five spokes per wheel, rotated from the wheel's heading.
      int cos = FixedMath.cos(this.states[1].heading);
      int sin = FixedMath.sin(this.states[1].heading);
      int spokeX = (int)((long)cos * spokeLength >> 16);
      int spokeY = (int)((long)sin * spokeLength >> 16);
      int stepAngle = 82354;
      int stepCos = FixedMath.cos(stepAngle);
      int stepSin = FixedMath.sin(stepAngle);

      for(int spoke = 0; spoke < 5; ++spoke) {
         canvas.drawLine(this.states[1].posX, this.states[1].posY, this.states[1].posX + spokeX, this.states[1].posY + spokeY);
         int previousX = spokeX;
         // Each pass rotates the spoke vector by stepAngle through (cos x - sin y, sin x + cos y),
         // so five spokes fan out from the wheel's heading.
         spokeX = (int)((long)stepCos * spokeX >> 16) + (int)((long)-stepSin * spokeY >> 16);
         spokeY = (int)((long)stepSin * previousX >> 16) + (int)((long)stepCos * spokeY >> 16);
      }

      cos = FixedMath.cos(this.states[2].heading);
      sin = FixedMath.sin(this.states[2].heading);
      spokeX = (int)((long)cos * spokeLength >> 16);
      spokeY = (int)((long)sin * spokeLength >> 16);
      stepAngle = 82354;
      stepCos = FixedMath.cos(stepAngle);
      stepSin = FixedMath.sin(stepAngle);

      for(int spoke = 0; spoke < 5; ++spoke) {
         canvas.drawLine(this.states[2].posX, this.states[2].posY, this.states[2].posX + spokeX, this.states[2].posY + spokeY);
         int previousX = spokeX;
         spokeX = (int)((long)stepCos * spokeX >> 16) + (int)((long)-stepSin * spokeY >> 16);
         spokeY = (int)((long)stepSin * previousX >> 16) + (int)((long)stepCos * spokeY >> 16);
      }

      // Mode 0 draws no hub dots. Modes 1 and 2 use red, and higher modes use blue.
      if(mode > 0) {
         canvas.setColor(255, 0, 0);
         if(mode > 2) {
            canvas.setColor(100, 100, 255);
         }

         canvas.drawDisc(this.states[2].posX << 2 >> 16, this.states[2].posY << 2 >> 16, 4);
         canvas.drawDisc(this.states[1].posX << 2 >> 16, this.states[1].posY << 2 >> 16, 4);
      }

   }

   private void drawWheels(Canvas2 canvas, int dirX, int dirY, int perpX, int perpY) {
      int poseIndex = 0;
      int blend = 65536;
      int baseX = this.states[0].posX;
      int baseY = this.states[0].posY;
      int x0 = 0;
      int y0 = 0;
      int x1 = 0;
      int y1 = 0;
      int x2 = 0;
      int y2 = 0;
      int x3 = 0;
      int y3 = 0;
      int x4 = 0;
      int y4 = 0;
      int x5 = 0;
      int y5 = 0;
      int x6 = 0;
      int y6 = 0;
      int x7 = 0;
      int y7 = 0;
      int[][] pose = null;
      int[][] fromPose = null;
      int[][] toPose = null;
      // The pose is blended between two shapes depending on the lean.
      if(this.thickLook) {
         // Below 0.5, steer blends from B (steer 0) to A (0.5) with blend = steer * 2. Above 0.5
         // it blends from A to C with blend = (steer - 0.5) * 2. Exactly 0.5 uses A as it is.
         // Without thickLook the same holds for E, D and F.
         if(this.steer < 32768) {
            fromPose = this.carShapeB;
            toPose = this.carShapeA;
            // Example: steer 0.25 gives blend 0.5, so point 0 lies halfway between B (190054,
            // -111411) and A (183500, -52428), at about (186777, -81920).
            blend = (int)(this.steer * 131072L >> 16);
         } else if(this.steer > 32768) {
            poseIndex = 1;
            fromPose = this.carShapeA;
            toPose = this.carShapeC;
            blend = (int)((this.steer - 32768) * 131072L >> 16);
         } else {
            // At exact neutral, blend stays 65536 and fromPose stays null, so the loop copies the
            // pose without interpolation.
            pose = this.carShapeA;
         }
      } else if(this.steer < 32768) {
         fromPose = this.carShapeE;
         toPose = this.carShapeD;
         blend = (int)(this.steer * 131072L >> 16);
      } else if(this.steer > 32768) {
         poseIndex = 1;
         fromPose = this.carShapeD;
         toPose = this.carShapeF;
         blend = (int)((this.steer - 32768) * 131072L >> 16);
      } else {
         pose = this.carShapeD;
      }

      for(int point = 0; point < this.carShapeA.length; ++point) {
         int shapeX;
         int shapeY;
         if(fromPose != null) {
            shapeX = (int)((long)fromPose[point][0] * (65536 - blend) >> 16) + (int)((long)toPose[point][0] * blend >> 16);
            shapeY = (int)((long)fromPose[point][1] * (65536 - blend) >> 16) + (int)((long)toPose[point][1] * blend >> 16);
         } else {
            shapeX = pose[point][0];
            shapeY = pose[point][1];
         }

         // Shape x runs along the perpendicular and shape y along the frame direction, both from
         // body 0's position.
         int pointX = baseX + (int)((long)perpX * shapeX >> 16) + (int)((long)dirX * shapeY >> 16);
         int pointY = baseY + (int)((long)perpY * shapeX >> 16) + (int)((long)dirY * shapeY >> 16);
         switch(point) {
         case 0:
            x0 = pointX;
            y0 = pointY;
            break;
         case 1:
            x1 = pointX;
            y1 = pointY;
            break;
         case 2:
            x2 = pointX;
            y2 = pointY;
            break;
         case 3:
            x3 = pointX;
            y3 = pointY;
            break;
         case 4:
            x4 = pointX;
            y4 = pointY;
            break;
         case 5:
            x5 = pointX;
            y5 = pointY;
            break;
         case 6:
            x6 = pointX;
            y6 = pointY;
            break;
         case 7:
            x7 = pointX;
            y7 = pointY;
            break;
         default:
            break;
         }
      }

      // Below neutral the thickness runs from 0.7 to 0.5, and above it from 0.5 to 0.8. At exact
      // neutral it is scaleRef[1] alone, since blend is 65536.
      int thickness = (int)((long)this.scaleRef[poseIndex][0] * (65536 - blend) >> 16)
         + (int)((long)this.scaleRef[poseIndex + 1][0] * blend >> 16);
      if(this.thickLook) {
         // The thick calls receive coordinates shifted left by two but not converted to whole
         // units.
         canvas.drawThick(x5 << 2, y5 << 2, x0 << 2, y0 << 2, 1);
         canvas.drawThick(x0 << 2, y0 << 2, x1 << 2, y1 << 2, 1);
         canvas.drawThickShaded(x1 << 2, y1 << 2, x2 << 2, y2 << 2, 2, thickness);
         canvas.drawThick(x2 << 2, y2 << 2, x4 << 2, y4 << 2, 0);
         int angle = FixedMath.angleOf(dirX, dirY);
         // Past neutral, the dot's angle gets a fixed offset.
         if(this.steer > 32768) {
            angle += 20588;
         }

         canvas.fillDot(x3 << 2 >> 16, y3 << 2 >> 16, angle);
      } else {
         canvas.setColor(0, 0, 0);
         canvas.drawLine(x5, y5, x0, y0);
         canvas.drawLine(x0, y0, x1, y1);
         canvas.setColor(0, 0, 128);
         canvas.drawLine(x1, y1, x2, y2);
         canvas.drawLine(x2, y2, x4, y4);
         canvas.drawLine(x4, y4, x7, y7);
         canvas.setColor(156, 0, 0);
         canvas.drawDisc(x3 << 2 >> 16, y3 << 2 >> 16, 8);
      }

      canvas.setColor(0, 0, 0);
      // Points 6 and 7 are drawn as single dots in both looks.
      canvas.drawPoint(x7 << 2 >> 16, y7 << 2 >> 16);
      canvas.drawPoint(x6 << 2 >> 16, y6 << 2 >> 16);
   }

   private void drawBody(Canvas2 canvas, int dirX, int dirY, int perpX, int perpY) {
      int rearX = this.states[2].posX;
      int rearY = this.states[2].posY;
      // Offsets along the frame direction and its perpendicular, in multiples of 0.25 to 2.0,
      // place the rider's joints around bodies 0, 2, 3 and 4.
      int rearTopX = rearX + (int)(perpX * 32768L >> 16);
      int rearTopY = rearY + (int)(perpY * 32768L >> 16);
      int rearBottomX = rearX - (int)(perpX * 32768L >> 16);
      int rearBottomY = rearY - (int)(perpY * 32768L >> 16);
      int chestX = this.states[0].posX + (int)(dirX * 32768L >> 16);
      int chestY = this.states[0].posY + (int)(dirY * 32768L >> 16);
      int hipX = chestX - (int)(dirX * 131072L >> 16);
      int hipY = chestY - (int)(dirY * 131072L >> 16);
      int kneeX = hipX + (int)(perpX * 65536L >> 16);
      int kneeY = hipY + (int)(perpY * 65536L >> 16);
      int waistX = hipX + (int)(dirX * 49152L >> 16) + (int)(perpX * 49152L >> 16);
      int waistY = hipY + (int)(dirY * 49152L >> 16) + (int)(perpY * 49152L >> 16);
      int headX = hipX + (int)(perpX * 32768L >> 16);
      int headY = hipY + (int)(perpY * 32768L >> 16);
      int frontX = this.states[1].posX;
      int frontY = this.states[1].posY;
      int footX = this.states[4].posX - (int)(dirX * 49152L >> 16);
      int footY = this.states[4].posY - (int)(dirY * 49152L >> 16);
      int toeX = footX - (int)(perpX * 32768L >> 16);
      int toeY = footY - (int)(perpY * 32768L >> 16);
      int heelX = footX - (int)(dirX * 131072L >> 16) + (int)(perpX * 16384L >> 16);
      int heelY = footY - (int)(dirY * 131072L >> 16) + (int)(perpY * 16384L >> 16);
      int handleX = this.states[3].posX;
      int handleY = this.states[3].posY;
      int handX = handleX + (int)(perpX * 32768L >> 16);
      int handY = handleY + (int)(perpY * 32768L >> 16);
      int elbowX = handleX + (int)(perpX * 114688L >> 16) - (int)(dirX * 32768L >> 16);
      int elbowY = handleY + (int)(perpY * 114688L >> 16) - (int)(dirY * 32768L >> 16);
      canvas.setColor(50, 50, 50);
      canvas.drawDisc(headX << 2 >> 16, headY << 2 >> 16, 4);
      // Lines that join the rider to the wheels are drawn only before a crash, when
      // solveConstraints also keeps the wheel links.
      if(!this.crashed) {
         canvas.drawLine(rearTopX, rearTopY, kneeX, kneeY);
         canvas.drawLine(rearBottomX, rearBottomY, hipX, hipY);
      }

      canvas.drawLine(chestX, chestY, hipX, hipY);
      canvas.drawLine(chestX, chestY, handleX, handleY);
      canvas.drawLine(waistX, waistY, handX, handY);
      canvas.drawLine(handX, handY, elbowX, elbowY);
      if(!this.crashed) {
         canvas.drawLine(handleX, handleY, frontX, frontY);
         canvas.drawLine(elbowX, elbowY, frontX, frontY);
      }

      canvas.drawLine(kneeX, kneeY, toeX, toeY);
      canvas.drawLine(waistX, waistY, footX, footY);
      canvas.drawLine(footX, footY, heelX, heelY);
      canvas.drawLine(toeX, toeY, heelX, heelY);
   }

   public final void draw(Canvas2 canvas) {
      canvas.clear();
      // Frame direction from body 4 to body 3. When the two coincide, the zero vector is kept
      // instead of dividing by 0.
      int dirX = this.states[3].posX - this.states[4].posX;
      int dirY = this.states[3].posY - this.states[4].posY;
      int length = approxHypot(dirX, dirY);
      if(length != 0) {
         dirX = (int)(((long)dirX << 32) / length >> 16);
         dirY = (int)(((long)dirY << 32) / length >> 16);
      }

      int perpX = -dirY;
      int perpY = dirX;
      // After a crash the view follows bodies 3 and 4, with the smaller x passed first.
      if(this.crashed) {
         int high = this.states[4].posX;
         int low = this.states[3].posX;
         if(low >= high) {
            int swap = low;
            low = high;
            high = swap;
         }

         this.track.view.setRange(low, high);
      }

      if(Settings.showMarkers) {
         this.track.drawAt(canvas, this.states[0].posX, this.states[0].posY);
      }

      if(this.markerLook) {
         this.drawMarkers(canvas, dirX, dirY);
      }

      if(!Micro.inMenuStatus) {
         this.drawLanes(canvas);
      }

      this.drawCar(canvas);
      if(this.markerLook) {
         canvas.setColor(170, 0, 0);
      } else {
         canvas.setColor(50, 50, 50);
      }

      // Sprite at the front wheel, sized from scaleTable[0]: 1.75 * 4 gives 7.
      canvas.drawSprite(this.states[1].posX << 2 >> 16, this.states[1].posY << 2 >> 16, scaleTable[0] << 2 >> 16, FixedMath.angleOf(dirX, dirY));
      if(!this.crashed) {
         this.drawBackground(canvas);
      }

      this.drawWheels(canvas, dirX, dirY, perpX, perpY);
      // The marker look replaces the stick figure, so drawBody runs only without it.
      if(!this.markerLook) {
         this.drawBody(canvas, dirX, dirY, perpX, perpY);
      }

      // The track is drawn last, over the bike and rider.
      this.track.draw(canvas);
   }
}
