/*
 * Runs one enemy sprite through four behaviours chosen by the phase field: a ground cycle of
 * wander, chase, charge, attack and recoil; a flying dive that approaches a screen position, bobs
 * and fires volleys; a short intro; and a patrol that fires on a timer. updateState dispatches on
 * phase on each call, and each phase dispatches on the state field, so phase, state, speeds and
 * animation are always set together by loadData, reset, startIntro or one of the enter methods.
 * Tuning values are static, shared by every instance, and loadParams overwrites them from a
 * parameter resource. Per-slot values come from GameScene.actorDefs. onHit spawns debris and
 * drops, adds energy and score, and removes the actor.
 */
package unnamed;

public final class EnemyActor extends MovingEntity {
   /**
    * Sub-state inside the current phase: 0 wander, 1 chase, 2 attack, 3 recoil after a shot, 4 and
    * 5 turn-around wait, 15 charge; 6 to 9 belong to the dive, and 10 and 11 to the patrol.
    */
   private int state;
   /**
    * 0 ground cycle, 1 dive, 2 intro, 3 patrol; read only by updateState.
    */
   private int phase;
   private int shotType;
   /**
    * Positions and speeds are in 10-bit fixed point, so 4096 is 4 pixels per step and 30720 is 30
    * pixels.
    */
   private static int walkSpeed = 4096;
   private static int wanderRange = 30720;
   private static int detectRange = 81920;
   private static int attackDistance = 102400;
   /**
    * Per instance, unlike most tuning values, because resetTypeStats replaces it with the flyer
    * speed of this actor's type.
    */
   private int shotSpeed = 8192;
   private static int bigShotSpeed = 10240;
   private static int turnDelay = 3;
   private static int turnAroundDelay = 10;
   private static int shotOffsetX = 22528;
   private static int shotOffsetY = -27648;
   private static int chargeOffsetX = 22528;
   private static int chargeOffsetY = -27648;
   private static int walkerShotOffsetX = 22528;
   private static int walkerShotOffsetY = -18432;
   public static int walkerShotType = 3;
   private static int walkerLife = 4;
   private static int flyerLife19 = 3;
   private static int flyerLife20 = 3;
   private static int flyerLife21 = 3;
   private static int flyerLife22 = 3;
   private static int flyerShotType19 = 0;
   private static int flyerShotType20 = 0;
   private static int flyerShotType21 = 0;
   private static int flyerShotType22 = 0;
   private static int flyerShotSpeed19 = 8192;
   private static int flyerShotSpeed20 = 8192;
   private static int flyerShotSpeed21 = 8192;
   private static int flyerShotSpeed22 = 8192;
   private static int patrolLife = 5;
   /**
    * Granted by onHit: the walker pair for type 14, the other pair for every other type.
    */
   private static int walkerEnergy = 2;
   private static int otherEnergy = 2;
   private static int walkerScore = 200;
   private static int otherScore = 200;
   private static int turretOffsetX0 = 21504;
   private static int turretOffsetY0 = -15360;
   private static int turretOffsetX45 = 17408;
   private static int turretOffsetY45 = -28672;
   private static int turretOffsetX90 = 0;
   private static int turretOffsetY90 = -34816;
   private static int turretShotType = 0;
   private static int turretShotSpeed = 10240;
   private static int cannonOffsetX = 20480;
   private static int cannonOffsetY = -29696;
   private static int cannonShotType = 0;
   private static int cannonShotSpeed = 10240;
   private static int cannonAngledShotType = 0;
   private static int cannonAngledShotSpeed = 10240;
   private static int cannonAngledShotAccel = 6144;
   /**
    * Wander limits, set by enterWalk to wanderRange on each side of the position where walking
    * starts.
    */
   private int leftBound;
   private int rightBound;
   /**
    * Column 14 of this slot's actor definition; onHit spawns a drop with this value when it is at
    * most 10.
    */
   private int rewardValue;
   /**
    * Legs left in the recoil after a shot: spawnShot sets 1 and updateTurn counts it down past
    * zero.
    */
   private int turnCount;
   /**
    * One-shot effect sprite shown only while a type 22 actor charges; null outside that time.
    */
   private Sprite chargeEffect;
   private int introStep;
   private boolean diveVariantA;
   private int targetX;
   /**
    * These four dive values have no initializer, so they stay 0 until loadParams has run.
    */
   private static int diveSpeedX;
   private static int diveDuration;
   private static int bobSpeed;
   private static int diveTargetOffsetX;
   /**
    * Ticks left before a diving flyer leaves: refilled with diveDuration by enterDive and
    * startBobbing, decremented by runDive.
    */
   private int diveTimer;
   private int fireCooldown;
   private int volleyType;
   private int bulletType;
   private int volleyCount;
   private int bulletSpeed;
   private int bobRange;
   /**
    * Vertical centre of the collision box in fixed point; enterDive seeds it and adjustHeight
    * recomputes it from posY on each step.
    */
   private int centerY;
   /**
    * 0 makes enterDive centre on the current posY; otherwise it is used as the top from which the
    * centre is computed.
    */
   private int startY;
   private int introMode;
   private boolean bobbingUp;
   /**
    * Bobbing limits, bobRange above and below centerY as it was when startBobbing ran.
    */
   private int bobMaxY;
   private int bobMinY;
   /**
    * Volleys still to fire in state 8; the volley ends once it drops below zero.
    */
   private int shotsLeft;
   private static int patrolSpeedX = 3072;
   private static int patrolSpeedY = 3072;
   private static int fire90OffsetX = 0;
   private static int fire90OffsetY = -10240;
   private static int fire90Speed = 5120;
   private static int fire180OffsetX = -8192;
   private static int fire180OffsetY = 5120;
   private static int fire180Speed = 4096;
   private static int fire270OffsetX = -8192;
   private static int fire270OffsetY = 8192;
   private static int fire270Speed = 4096;
   private int patrolMinX;
   private int patrolMaxX;
   private int patrolMinY;
   private int patrolMaxY;
   private int fireAngle;
   /**
    * 0 means fire now, 1 means wait for the timer started at the last shot.
    */
   private int fireStep;
   private boolean patrolUp;
   private int fireInterval;
   private int fireDirection;
   private int patrolShotType;
   private int patrolRange;
   /**
    * Ticks spent in the charge state before attacking, one per type; getChargeTime picks the entry
    * and loadParams overwrites them.
    */
   public static int chargeTime14 = 10;
   public static int chargeTime15 = 10;
   public static int chargeTime16 = 10;
   public static int chargeTime19 = 10;
   public static int chargeTime20 = 10;
   public static int chargeTime21 = 10;
   public static int chargeTime22 = 10;

   /**
    * shotType stays 0 until resetTypeStats sets it from the type.
    */
   public EnemyActor(int type, SpriteData data) {
      super(type, data);
      this.shotType = 0;
   }

   /**
    * Phase 3 falls through into the empty default, which ends the call as the other cases do.
    */
   public final void updateState() {
      switch(this.phase) {
      case 0:
         this.runMotion();
         return;
      case 1:
         this.runDive();
         return;
      case 2:
         this.runIntro();
         return;
      case 3:
         this.dispatchPatrol();
      default:
      }
   }

   /**
    * After the base class loads, the type picks the start: 14 to 16 walk, 17 patrols, and 19 to 22
    * read byte 7 of the data, where 0 walks and 1 or 2 dives with that variant. Any other byte 7
    * value leaves phase and state as they were. The array needs at least eight bytes for flyer
    * types.
    */
   public final boolean loadData(byte[] data) {
      super.loadData(data);
      switch(this.type) {
      case 14:
      case 15:
      case 16:
         this.enterWalk();
         break;
      case 17:
         this.enterPatrol();
         break;
      case 19:
      case 20:
      case 21:
      case 22:
         switch(data[7]) {
         case 0:
            this.enterWalk();
            this.rewardValue = GameScene.actorDefs[this.slot][14];
            return true;
         case 1:
            // Clearing startY makes enterDive centre the bob on the current position instead of a
            // leftover intro height.
            this.startY = 0;
            this.enterDive(data[7]);
            this.rewardValue = GameScene.actorDefs[this.slot][14];
            return true;
         case 2:
            this.startY = 0;
            this.enterDive(data[7]);
            this.rewardValue = GameScene.actorDefs[this.slot][14];
            return true;
         default:
            this.rewardValue = GameScene.actorDefs[this.slot][14];
            return true;
         }
      }

      // Every path sets rewardValue from column 14 of the actor definition for this slot.
      this.rewardValue = GameScene.actorDefs[this.slot][14];
      return true;
   }

   /**
    * Whatever the type, a reset puts the actor back into the ground cycle.
    */
   public final void reset() {
      super.reset();
      this.enterWalk();
   }

   /**
    * If the actor is right of the camera actor, it moves with positive speed and the sign-bit flag
    * set; otherwise it moves with negative speed and no flag. Flags are reapplied only when they
    * differ from the current ones. A zero speedX starts a turn-around instead, and tryStartCharge
    * may then stop the actor once the distance is great enough.
    */
   private void updateChase() {
      Sprite player = this.scene.cameraActor;
      if (!this.tryTurnAround()) {
         int anim = this.mapAnim(1);
         if (this.posX > player.posX) {
            this.speedX = walkSpeed;
            if (this.flags != (anim | Integer.MIN_VALUE)) {
               this.applyFlags(anim | Integer.MIN_VALUE);
            }
         } else {
            this.speedX = -walkSpeed;
            if (this.flags != anim) {
               this.applyFlags(anim);
            }
         }

         this.tryStartCharge();
      }
   }

   /**
    * Walks back and forth between leftBound and rightBound. Example: with posX at 130 px,
    * unflipped, and rightBound 130 px, the actor flips and moves at -walkSpeed. Seeing the player
    * reverses the current speed and switches to chase.
    */
   private void updateWander() {
      if (!this.tryTurnAround()) {
         int anim = this.mapAnim(1);
         if (!this.flipped && this.posX >= this.rightBound) {
            this.applyFlags(anim | Integer.MIN_VALUE);
            this.speedX = -walkSpeed;
         } else if (this.flipped && this.posX <= this.leftBound) {
            this.applyFlags(anim);
            this.speedX = walkSpeed;
         }

         if (this.isPlayerInRange()) {
            this.speedX = -this.speedX;
            this.state = 1;
         }

      }
   }

   /**
    * Each type fires on one animation frame, 0 or 3. spawnShot moves the actor to state 3, so a
    * frame that lasts several ticks still yields one shot.
    */
   private void updateAttack() {
      switch(this.type) {
      case 14:
         if (this.frame == 0) {
            this.spawnShot(walkerShotOffsetX, walkerShotOffsetY, bigShotSpeed);
         }
         break;
      case 15:
         if (this.frame == 3) {
            // Shapes 6, 7 and 8 are the turret's 0, 45 and 90 degree poses, each with its own
            // muzzle offset; other shapes fire from the actor's origin.
            int dx = 0;
            int dy = 0;
            switch(this.shape) {
            case 6:
               dx = turretOffsetX0;
               dy = turretOffsetY0;
               break;
            case 7:
               dx = turretOffsetX45;
               dy = turretOffsetY45;
               break;
            case 8:
               dx = turretOffsetX90;
               dy = turretOffsetY90;
            }

            this.spawnShot(dx, dy, turretShotSpeed);
         }
         break;
      case 16:
         if (this.frame == 0) {
            int dx = 0;
            int dy = 0;
            switch(this.shape) {
            case 2:
            case 5:
               dx = cannonOffsetX;
               dy = cannonOffsetY;
            default:
               // For types 15 and 16 the speed argument is not used; fireTurretShot and
               // fireCannonShot pick their own speeds.
               this.spawnShot(dx, dy, turretShotSpeed);
            }
         }
         break;
      case 17:
      case 18:
      default:
         break;
      case 19:
      case 20:
      case 21:
         if (this.frame == 3) {
            this.spawnShot(shotOffsetX, shotOffsetY, shotSpeed);
         }
         break;
      case 22:
         if (this.frame == 3) {
            this.spawnShot(chargeOffsetX, chargeOffsetY, shotSpeed);
         }
      }

   }

   /**
    * Two-leg recoil driven by turnCount. While it is 1 the actor moves in its facing direction,
    * and while it is 0 it moves the other way. At each timeout the count drops: 1 to 0 restarts
    * the turnDelay timer and stops the actor for that tick, and 0 to -1 returns to chase.
    */
   private void updateTurn() {
      if (this.turnCount == 1) {
         if (!this.flipped) {
            this.speedX = walkSpeed;
         } else {
            this.speedX = -walkSpeed;
         }
      } else if (!this.flipped) {
         this.speedX = -walkSpeed;
      } else {
         this.speedX = walkSpeed;
      }

      if (this.isTimedOut()) {
         --this.turnCount;
         if (this.turnCount < 0) {
            this.state = 1;
         } else {
            this.startTimer(turnDelay);
            this.speedX = 0;
         }
      }

   }

   /**
    * Detection window from the collision box, whose edges are pixels shifted into fixed point,
    * extended by detectRange in the facing direction only. Example: posX 200 px and box -8..8,
    * unflipped, gives a window from 192 px to 288 px with the default 80 px range.
    */
   private boolean isPlayerInRange() {
      Sprite player = this.scene.cameraActor;
      int left = this.posX + (this.boxLeft << 10);
      int right = this.posX + (this.boxRight << 10);
      int start = 0;
      int end = 0;
      if (!this.flipped) {
         start = left;
         end = right + detectRange;
      } else {
         start = left - detectRange;
         end = right;
      }

      if (player.posX >= start && player.posX <= end) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * True once the horizontal gap to the camera actor is at least attackDistance, 100 px by
    * default; this gate starts a charge.
    */
   private boolean isPlayerFar() {
      return Math.abs(this.posX - this.scene.cameraActor.posX) >= attackDistance;
   }

   /**
    * States 4 and 5 both just wait out turnAroundDelay and then go back to chase.
    */
   public final void waitTurnToFlipped() {
      if (super.isTimedOut()) {
         this.state = 1;
      }

   }

   public final void waitTurnToUnflipped() {
      if (super.isTimedOut()) {
         this.state = 1;
      }

   }

   /**
    * Only a zero speedX triggers a turn. The current shape is reapplied with the sign bit set or
    * cleared to mirror the actor, the actor moves the new way, and it waits turnAroundDelay in
    * state 4 or 5. Returns true so callers skip the rest of their update.
    */
   public final boolean tryTurnAround() {
      if (this.speedX == 0) {
         if (!this.flipped) {
            this.applyFlags(this.shape | Integer.MIN_VALUE);
            this.state = 4;
            this.speedX = -walkSpeed;
         } else {
            this.applyFlags(this.shape);
            this.state = 5;
            this.speedX = walkSpeed;
         }

         this.startTimer(turnAroundDelay);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Stops the actor and starts the per-type charge timer once the player is far enough away;
    * updateCharge then ends the wait.
    */
   public final void tryStartCharge() {
      if (this.isPlayerFar()) {
         this.speedX = 0;
         // State 15 waits out the per-type charge time from getChargeTime before entering attack
         // state 2.
         this.state = 15;
         this.startTimer(this.getChargeTime());
         if (this.type == 22) {
            // Type 22 shows a separate one-shot effect at the charge offset, mirrored by facing.
            // updateCharge holds the attack until that animation finishes instead of using the
            // timer.
            this.chargeEffect = this.scene.findActor(50, -1);
            this.chargeEffect.applyFlags(3 | this.flagBits);
            this.chargeEffect.looping = false;
            if (!this.flipped) {
               this.chargeEffect.posX = this.posX + chargeOffsetX;
            } else {
               this.chargeEffect.posX = this.posX - chargeOffsetX;
            }

            this.chargeEffect.posY = this.posY + chargeOffsetY;
         }

      }
   }

   /**
    * Sets the shot type, shot speed and health for the type; types without a case keep their
    * previous values. Called at the start of each enter method, so every new behaviour starts at
    * full health.
    */
   private void resetTypeStats() {
      switch(this.type) {
      case 14:
         this.shotType = walkerShotType;
         this.health = walkerLife;
         break;
      case 15:
         this.shotType = turretShotType;
         this.health = walkerLife;
         break;
      case 16:
         this.health = walkerLife;
         break;
      case 17:
         this.health = patrolLife;
         break;
      case 18:
      default:
         break;
      case 19:
         // Each flyer of types 19 to 22 fires at its own type's speed, the charge shot of type 22
         // included.
         shotSpeed = flyerShotSpeed19;
         this.shotType = flyerShotType19;
         this.health = flyerLife19;
         break;
      case 20:
         shotSpeed = flyerShotSpeed20;
         this.shotType = flyerShotType20;
         this.health = flyerLife20;
         break;
      case 21:
         shotSpeed = flyerShotSpeed21;
         this.shotType = flyerShotType21;
         this.health = flyerLife21;
         break;
      case 22:
         shotSpeed = flyerShotSpeed22;
         this.shotType = flyerShotType22;
         this.health = flyerLife22;
      }

      // tryStartCharge fetches a fresh effect for type 22 on each charge.
      this.chargeEffect = null;
   }

   /**
    * Offsets and speed are given for an unflipped actor and mirrored when flipped. Example: offset
    * 22 px and speed 8 become -22 px and -8 when flipped. Generic shots get no acceleration and no
    * vertical speed. Afterwards the actor returns to its walk animation and starts the recoil in
    * state 3 with one leg to go.
    */
   private void spawnShot(int offsetX, int offsetY, int speed) {
      int accelX = 0;
      int accelY = 0;
      int dx;
      int velocityX;
      if (!this.flipped) {
         velocityX = speed;
         dx = offsetX;
      } else {
         velocityX = -speed;
         dx = -offsetX;
      }

      switch(this.type) {
      case 15:
         this.fireTurretShot(dx, offsetY);
         break;
      case 16:
         this.fireCannonShot(dx, offsetY);
         break;
      default:
         this.scene.spawnShotWithSpeed(this.shotType | this.flagBits, this.posX + dx, this.posY + offsetY, accelX, accelY, velocityX, 0);
      }

      this.applyFlags(this.mapAnim(1) | this.flagBits);
      if (!this.flipped) {
         this.speedX = walkSpeed;
      } else {
         this.speedX = -walkSpeed;
      }

      this.state = 3;
      this.startTimer(turnDelay);
      this.turnCount = 1;
   }

   // distances and speeds are shifted into 10-bit fixed point
   public static final void loadParams() {
      String params;
      // One resource string serves all reads; each index is a fixed slot in it. Counts, timers,
      // lives, shot types and charge times are stored unshifted, while offsets and speeds are
      // shifted.
      walkSpeed = MathUtil.readParam(params = MathUtil.readResource("/res/param.bin", Sprite.PARAMS_ENEMY_ACTOR), 0) << 10;
      wanderRange = MathUtil.readParam(params, 1) << 10;
      detectRange = MathUtil.readParam(params, 2) << 10;
      attackDistance = MathUtil.readParam(params, 3) << 10;
      // Indices 4, 13, 15, 28 and 29 are read but not stored.
      MathUtil.readParam(params, 4);
      bigShotSpeed = MathUtil.readParam(params, 5) << 10;
      turnDelay = MathUtil.readParam(params, 6);
      turnAroundDelay = MathUtil.readParam(params, 7);
      shotOffsetX = MathUtil.readParam(params, 8) << 10;
      shotOffsetY = MathUtil.readParam(params, 9) << 10;
      walkerShotOffsetX = MathUtil.readParam(params, 10) << 10;
      walkerShotOffsetY = MathUtil.readParam(params, 11) << 10;
      walkerShotType = MathUtil.readParam(params, 12);
      MathUtil.readParam(params, 13);
      walkerLife = MathUtil.readParam(params, 14);
      MathUtil.readParam(params, 15);
      walkerEnergy = MathUtil.readParam(params, 16);
      otherEnergy = MathUtil.readParam(params, 17);
      walkerScore = MathUtil.readParam(params, 18);
      otherScore = MathUtil.readParam(params, 19);
      turretOffsetX0 = MathUtil.readParam(params, 20) << 10;
      turretOffsetY0 = MathUtil.readParam(params, 21) << 10;
      turretOffsetX45 = MathUtil.readParam(params, 22) << 10;
      turretOffsetY45 = MathUtil.readParam(params, 23) << 10;
      turretOffsetX90 = MathUtil.readParam(params, 24) << 10;
      turretOffsetY90 = MathUtil.readParam(params, 25) << 10;
      turretShotType = MathUtil.readParam(params, 26);
      turretShotSpeed = MathUtil.readParam(params, 27) << 10;
      MathUtil.readParam(params, 28);
      MathUtil.readParam(params, 29);
      cannonOffsetX = MathUtil.readParam(params, 30) << 10;
      cannonOffsetY = MathUtil.readParam(params, 31) << 10;
      cannonShotType = MathUtil.readParam(params, 32);
      cannonShotSpeed = MathUtil.readParam(params, 33) << 10;
      cannonAngledShotType = MathUtil.readParam(params, 34);
      cannonAngledShotSpeed = MathUtil.readParam(params, 35) << 10;
      cannonAngledShotAccel = MathUtil.readParam(params, 36) << 10;
      diveSpeedX = MathUtil.readParam(params, 37) << 10;
      diveDuration = MathUtil.readParam(params, 38);
      bobSpeed = MathUtil.readParam(params, 39) << 10;
      diveTargetOffsetX = MathUtil.readParam(params, 40) << 10;
      patrolLife = MathUtil.readParam(params, 41);
      fire90OffsetX = MathUtil.readParam(params, 42) << 10;
      fire90OffsetY = MathUtil.readParam(params, 43) << 10;
      fire90Speed = MathUtil.readParam(params, 44) << 10;
      fire180OffsetX = MathUtil.readParam(params, 45) << 10;
      fire180OffsetY = MathUtil.readParam(params, 46) << 10;
      fire180Speed = MathUtil.readParam(params, 47) << 10;
      fire270OffsetX = MathUtil.readParam(params, 48) << 10;
      fire270OffsetY = MathUtil.readParam(params, 49) << 10;
      fire270Speed = MathUtil.readParam(params, 50) << 10;
      flyerLife19 = MathUtil.readParam(params, 51);
      flyerLife20 = MathUtil.readParam(params, 52);
      flyerLife21 = MathUtil.readParam(params, 53);
      flyerLife22 = MathUtil.readParam(params, 54);
      flyerShotType19 = MathUtil.readParam(params, 55);
      flyerShotType20 = MathUtil.readParam(params, 56);
      flyerShotType21 = MathUtil.readParam(params, 57);
      flyerShotType22 = MathUtil.readParam(params, 58);
      flyerShotSpeed19 = MathUtil.readParam(params, 59) << 10;
      flyerShotSpeed20 = MathUtil.readParam(params, 60) << 10;
      flyerShotSpeed21 = MathUtil.readParam(params, 61) << 10;
      flyerShotSpeed22 = MathUtil.readParam(params, 62) << 10;
      chargeTime14 = MathUtil.readParam(params, 63);
      chargeTime15 = MathUtil.readParam(params, 64);
      chargeTime16 = MathUtil.readParam(params, 65);
      chargeTime19 = MathUtil.readParam(params, 66);
      chargeTime20 = MathUtil.readParam(params, 67);
      chargeTime21 = MathUtil.readParam(params, 68);
      chargeTime22 = MathUtil.readParam(params, 69);
      chargeOffsetX = MathUtil.readParam(params, 70) << 10;
      chargeOffsetY = MathUtil.readParam(params, 71) << 10;
   }

   /**
    * The debris sprite is placed at the actor's position and set to play once.
    */
   public final void onHit() {
      Sprite debris;
      (debris = this.scene.findActor(51, -1)).posY = this.posY;
      debris.posX = this.posX;
      debris.applyFlags(3);
      debris.looping = false;
      EnemyChase drop;
      if (this.rewardValue <= 10) {
         (drop = (EnemyChase)this.scene.findActor(48, -1)).spawnAt(this.posX, this.posY, this.rewardValue);
      }

      (drop = (EnemyChase)this.scene.findActor(48, -1)).spawnAt(this.posX, this.posY, 5);
      if (this.type == 14) {
         GameLevel.addEnergy(walkerEnergy);
         GameLevel.addScore(walkerScore);
      } else {
         GameLevel.addEnergy(otherEnergy);
         GameLevel.addScore(otherScore);
      }

      // Frees this actor's slot in the scene, so the actor must not be used after onHit returns.
      this.scene.dropActor(this.slot);
   }

   /**
    * Ground-cycle dispatch; states from other phases do nothing here.
    */
   private void dispatchMotion() {
      switch(this.state) {
      case 0:
         this.updateWander();
         return;
      case 1:
         this.updateChase();
         return;
      case 2:
         this.updateAttack();
         return;
      case 3:
         this.updateTurn();
         return;
      case 4:
         this.waitTurnToFlipped();
         return;
      case 5:
         this.waitTurnToUnflipped();
         return;
      case 15:
         this.updateCharge();
         return;
      default:
      }
   }

   private void runMotion() {
      this.dispatchMotion();
   }

   /**
    * Phase 1 runs approach (6), bobbing (7), volley (8) and exit (9); in 7 and 8 the horizontal
    * speed follows the viewport first.
    */
   private void runDive() {
      // Counts down on every phase 1 tick, including the approach in state 6. startBobbing refills
      // it, and once it drops below zero bobStep sends the flyer to exit state 9.
      --this.diveTimer;
      switch(this.state) {
      case 6:
         this.approachTarget();
         return;
      case 7:
         this.followScroll();
         this.bobStep();
         return;
      case 8:
         this.followScroll();
         this.fireVolley();
         break;
      case 9:
         this.flyAway();
      default:
      }
   }

   private void runIntro() {
      switch(this.introMode) {
      case 0:
         if (this.introStep == 0) {
            // Mode 0 falls at the speed startIntro set until speedY is zeroed. It then plays
            // animation 8 once and starts walking only after that finishes.
            if (this.speedY == 0) {
               this.applyFlags(this.mapAnim(8) | Integer.MIN_VALUE);
               this.looping = false;
               ++this.introStep;
            }
         } else if (this.introStep == 1 && this.animDone) {
            this.looping = true;
            this.enterWalk();
            return;
         }
         break;
      // Mode 1 waits for the one-shot animation set by startIntro, moves posY down by half the box
      // height, and dives from 144 px below the camera top. Example: a box 32 px tall moves the
      // actor down 16 px.
      case 1:
         if (this.animDone) {
            this.looping = true;
            this.posY += (this.boxBottom - this.boxTop) / 2 << 10;
            this.startY = this.viewport.cameraY + (144 << 10);
            this.enterDive(1);
         }
      }

   }

   /**
    * Wander bounds centre on the position where walking starts. Example: entering at 300 px with
    * the default 30 px range gives bounds 270 px and 330 px.
    */
   private void enterWalk() {
      this.resetTypeStats();
      this.moveMode = 0;
      this.state = 0;
      if (!this.flipped) {
         this.speedX = walkSpeed;
      } else {
         this.speedX = -walkSpeed;
      }

      this.leftBound = this.posX - wanderRange;
      this.rightBound = this.posX + wanderRange;
      this.applyFlags(this.mapAnim(1) | this.flagBits);
      this.phase = 0;
   }

   private void dispatchPatrol() {
      switch(this.state) {
      case 10:
         this.patrolVert();
         return;
      case 11:
         this.patrolLateral();
      default:
      }
   }

   /**
    * Reads fire cooldown, volley type, bullet type, volley count, bullet speed and bob range from
    * columns 8 to 13 of this slot's definition; speed and range are shifted into fixed point.
    */
   private void enterDive(int variant) {
      this.resetTypeStats();
      this.moveMode = 1;
      this.phase = 1;
      this.state = 6;
      this.diveTimer = diveDuration;
      this.fireCooldown = GameScene.actorDefs[this.slot][8];
      this.volleyType = GameScene.actorDefs[this.slot][9];
      this.bulletType = GameScene.actorDefs[this.slot][10];
      this.volleyCount = GameScene.actorDefs[this.slot][11];
      this.bulletSpeed = GameScene.actorDefs[this.slot][12] << 10;
      this.bobRange = GameScene.actorDefs[this.slot][13] << 10;
      // Any other variant keeps the previous diveVariantA, which selects the frames for rows 5 and
      // 6 in mapFlyerAnim.
      switch(variant) {
      case 1:
         this.diveVariantA = true;
         break;
      case 2:
         this.diveVariantA = false;
      }

      this.applyFlags(this.mapAnim(5) | Integer.MIN_VALUE);
      // Example: posY 100 px and a 20 px tall box give centerY 110 px; with startY set, the same
      // half height is added to startY instead.
      if (this.startY == 0) {
         this.centerY = this.posY + ((this.boxBottom - this.boxTop) / 2 << 10);
      } else {
         this.centerY = this.startY + ((this.boxBottom - this.boxTop) / 2 << 10);
      }

   }

   /**
    * Mode 0 drops at 6 px per step until speedY becomes 0. Mode 1 plays animation row 7 once.
    * runIntro completes both modes.
    */
   public final void startIntro(int mode) {
      this.introMode = mode;
      this.phase = 2;
      this.moveMode = 0;
      switch(this.introMode) {
      case 0:
         this.speedY = 6144;
         break;
      case 1:
         this.applyFlags(this.mapAnim(7) | Integer.MIN_VALUE);
         this.looping = false;
      }

      this.speedX = 0;
      this.introStep = 0;
   }

   /**
    * Translates a logical animation row into a frame number for this type. Types 17 and 18, and
    * any type without a case, get 0.
    */
   private int mapAnim(int row) {
      int anim = 0;
      switch(this.type) {
      case 14:
         anim = this.mapWalkerAnim(row);
         break;
      case 15:
         anim = this.mapTurretAnim(row);
         break;
      case 16:
         anim = this.mapCannonAnim(row);
         break;
      case 19:
      case 20:
      case 21:
      case 22:
         anim = this.mapFlyerAnim(row);
      case 17:
      case 18:
      }

      return anim;
   }

   /**
    * Rows 0, 1 and 2 map to frames 0, 1 and 3; any other row gives -1.
    */
   private int mapWalkerAnim(int row) {
      switch(row) {
      case 0:
         return 0;
      case 1:
         return 1;
      case 2:
         return 3;
      default:
         return -1;
      }
   }

   private int mapTurretAnim(int row) {
      // The row chooses a group of three frames, 0 to 2, 3 to 5 or 6 to 8, and the angle to the
      // camera actor modulo 90 selects within the group.
      int angle = MathUtil.angleBetween(this.posX, this.posY, this.scene.cameraActor.posX, this.scene.cameraActor.posY);
      switch(row) {
      case 0:
         switch(angle % 90) {
         case 0:
            return 0;
         case 45:
            return 1;
         case 90:
            return 2;
         }
      case 1:
         switch(angle % 90) {
         case 0:
            return 3;
         case 45:
            return 4;
         case 90:
            return 5;
         }
      case 2:
         switch(angle % 90) {
         case 0:
            return 6;
         case 45:
            return 7;
         case 90:
            return 8;
         }
      default:
         return -1;
      }
   }

   private int mapCannonAnim(int row) {
      // A remainder of 45 selects frames 0 to 2 and a remainder of 0 selects frames 3 to 5, by
      // row.
      int angle = MathUtil.angleBetween(this.posX, this.posY, this.scene.cameraActor.posX, this.scene.cameraActor.posY);
      switch(row) {
      case 0:
         switch(angle % 90) {
         case 0:
         case 90:
            return 3;
         case 45:
            return 0;
         }
      case 1:
         switch(angle % 90) {
         case 0:
         case 90:
            return 4;
         case 45:
            return 1;
         }
      case 2:
         switch(angle % 90) {
         case 0:
         case 90:
            return 5;
         case 45:
            return 2;
         }
      default:
         return -1;
      }
   }

   /**
    * Rows 5 and 6 are the dive frames and depend on the variant from enterDive: frames 0 and 1 for
    * variant A, otherwise 2 and 3.
    */
   private int mapFlyerAnim(int row) {
      switch(row) {
      case 0:
         return 5;
      case 1:
         return 6;
      case 2:
         return 4;
      case 3:
      case 4:
      default:
         return -1;
      case 5:
         if (this.diveVariantA) {
            return 0;
         }

         return 2;
      case 6:
         if (this.diveVariantA) {
            return 1;
         }

         return 3;
      case 7:
         return 7;
      case 8:
         return 8;
      }
   }

   /**
    * Pose angles are mirrored about the vertical when flipped. Example: shape 7 gives 45 degrees,
    * and flipped gives 135.
    */
   private void fireTurretShot(int dx, int dy) {
      int angle = 0;
      switch(this.shape) {
      case 6:
         angle = 0;
         break;
      case 7:
         angle = 45;
         break;
      case 8:
         angle = 90;
      }

      if (this.flipped) {
         angle = 180 - angle;
      }

      this.scene.spawnShotAtAngle(this.shotType, angle, turretShotSpeed, 0, 0, turretShotSpeed, this.posX + dx, this.posY + dy, null);
   }

   /**
    * Shapes 2 and 5 aim at 45 degrees and others at 0; after mirroring, 0 or 180 fires the
    * straight cannon shot, and any other angle fires the angled shot with its own type, speed and
    * acceleration. Example: shape 2 flipped gives 135, an angled shot.
    */
   private void fireCannonShot(int dx, int dy) {
      int angle = 0;
      switch(this.shape) {
      case 2:
      case 5:
         angle = 45;
      default:
         if (this.flipped) {
            angle = 180 - angle;
         }

         if (angle != 0 && angle != 180) {
            this.scene.spawnShotAtAngle(cannonAngledShotType, angle, cannonAngledShotSpeed, 0, cannonAngledShotAccel, cannonShotSpeed, this.posX + dx, this.posY + dy, null);
         } else {
            this.scene.spawnShotAtAngle(cannonShotType, angle, cannonShotSpeed, 0, 0, cannonShotSpeed, this.posX + dx, this.posY + dy, null);
         }
      }
   }

   /**
    * Moves toward a point fixed relative to the camera at diveSpeedX and shortens the last step so
    * it lands exactly on target. Example: posX 100 px, target 103 px and speed 4 px make speedX 3
    * px and start bobbing.
    */
   private void approachTarget() {
      this.targetX = this.viewport.cameraX + diveTargetOffsetX;
      if (this.posX < this.targetX) {
         this.speedX = diveSpeedX;
         if (this.posX + this.speedX > this.targetX) {
            this.speedX = this.targetX - this.posX;
            this.startBobbing();
         }
      } else if (this.posX > this.targetX) {
         this.speedX = -diveSpeedX;
         if (this.posX + this.speedX < this.targetX) {
            this.speedX = this.targetX - this.posX;
            this.startBobbing();
         }
      }

   }

   /**
    * Bobbing begins upward; the volley timer is started at 0 and the exit countdown is refilled.
    */
   public final void startBobbing() {
      this.state = 7;
      // y grows downward, so the upper bound bobMaxY is the smaller value.
      this.bobMaxY = this.centerY - this.bobRange;
      this.bobMinY = this.centerY + this.bobRange;
      this.diveTimer = diveDuration;
      this.startTimer(0);
      this.bobbingUp = true;
      this.speedX = 0;
      this.speedY = -bobSpeed;
   }

   /**
    * The exit countdown wins over firing. Otherwise, when the cooldown times out, the flyer
    * switches to a volley with volleyCount shots and its firing animation; it keeps bobbing at
    * full speed either way.
    */
   private void bobStep() {
      if (this.diveTimer < 0) {
         this.state = 9;
      } else {
         if (this.isTimedOut()) {
            this.state = 8;
            this.shotsLeft = this.volleyCount;
            this.applyFlags(this.mapAnim(6) | Integer.MIN_VALUE);
         }

         this.adjustHeight(bobSpeed);
      }
   }

   /**
    * Exits toward negative x; this state never changes by itself.
    */
   private void flyAway() {
      this.speedX = -diveSpeedX;
      this.speedY = 0;
   }

   /**
    * Fires on animation frame 3 from the left box edge at the bob centre: one shot at 180 degrees
    * for volley type 0, or three at 180, 210 and 150 for type 1. Other types fire nothing but
    * still count. Bobbing runs at half speed meanwhile.
    */
   private void fireVolley() {
      if (this.frame == 3) {
         switch(this.volleyType) {
         case 0:
            this.scene.spawnShotAtAngle(this.bulletType | Integer.MIN_VALUE, 180, this.bulletSpeed, 0, 0, this.bulletSpeed, this.posX + (this.boxLeft << 10), this.centerY, null);
            break;
         case 1:
            int[] angles = new int[]{180, 210, 150};

            for(int index = 0; index < angles.length; ++index) {
               this.scene.spawnShotAtAngle(this.bulletType | Integer.MIN_VALUE, angles[index], this.bulletSpeed, 0, 0, this.bulletSpeed, this.posX + (this.boxLeft << 10), this.centerY, null);
            }
         }

         --this.shotsLeft;
      }

      this.adjustHeight(bobSpeed / 2);
      // Counting below zero means volleyCount + 1 volleys: with a count of 2 the flyer fires at 2,
      // 1 and 0 and stops at -1, then waits fireCooldown in state 7.
      if (this.shotsLeft < 0) {
         this.state = 7;
         this.startTimer(this.fireCooldown);
      }

   }

   /**
    * Moves the centre toward bobMaxY while bobbingUp, or toward bobMinY otherwise, shortening the
    * last step so it stops on the limit. Reaching a limit stops vertical motion for one step and
    * flips the direction. Example: centre 100, bobMaxY 98, step 4 gives speedY -2.
    */
   private void adjustHeight(int step) {
      this.centerY = this.posY + ((this.boxBottom - this.boxTop) / 2 << 10);
      if (this.bobbingUp) {
         if (this.centerY <= this.bobMaxY) {
            this.bobbingUp = false;
            this.speedY = 0;
            return;
         }

         this.speedY = -step;
         if (this.centerY + this.speedY < this.bobMaxY) {
            this.speedY = this.bobMaxY - this.centerY;
         }
      } else if (this.centerY < this.bobMinY) {
         this.speedY = step;
         if (this.centerY + this.speedY > this.bobMinY) {
            this.speedY = this.bobMinY - this.centerY;
         }
      } else {
         this.bobbingUp = true;
         this.speedY = 0;
      }

   }

   /**
    * Horizontal motion follows the viewport offset, so the flyer's place relative to the screen is
    * kept while it bobs or fires.
    */
   private void followScroll() {
      this.speedX = this.viewport.getOffset();
   }

   public final boolean isTrigger(int value) {
      // True only for 1 and 2, the same values loadData treats as dive variants.
      return value == 1 || value == 2;
   }

   /**
    * Column 7 of the slot's definition picks the starting state, 10 vertical or 11 lateral, and
    * columns 8, 9, 10 and 13 give fire interval, direction code, shot type and range.
    */
   private void enterPatrol() {
      this.resetTypeStats();
      this.moveMode = 1;
      this.phase = 3;
      this.state = GameScene.actorDefs[this.slot][7];
      this.fireInterval = GameScene.actorDefs[this.slot][8];
      this.fireDirection = GameScene.actorDefs[this.slot][9];
      this.patrolShotType = GameScene.actorDefs[this.slot][10];
      this.patrolRange = GameScene.actorDefs[this.slot][13] << 10;
      this.applyFlags(0 | this.flagBits);
      switch(this.state) {
      case 10:
         this.patrolMinY = this.posY - this.patrolRange;
         this.patrolMaxY = this.posY + this.patrolRange;
         this.speedY = patrolSpeedY;
         // In chapter index 2 the upper limit is raised to GameLevel.mapLimit. Example: posY 40 px
         // and range 30 px give 10 px, which a map limit of 16 px replaces.
         if (this.viewport.chapterIndex == 2 && this.patrolMinY <= GameLevel.mapLimit) {
            this.patrolMinY = GameLevel.mapLimit;
         }
         break;
      case 11:
         this.patrolMinX = this.posX - this.patrolRange;
         this.patrolMaxX = this.posX + this.patrolRange;
         if (!this.flipped) {
            this.speedX = patrolSpeedX;
         } else {
            this.speedX = -patrolSpeedX;
         }
      }

   }

   /**
    * Reverses at either limit, or whenever speedY has been zeroed, then fires on its own timer.
    */
   private void patrolVert() {
      if (this.patrolUp) {
         if (this.posY <= this.patrolMinY || this.speedY == 0) {
            this.speedY = patrolSpeedY;
            this.patrolUp = false;
         }
      } else if (this.posY >= this.patrolMaxY || this.speedY == 0) {
         this.speedY = -patrolSpeedY;
         this.patrolUp = true;
      }

      this.firePatrolShot(this.fireDirection);
   }

   /**
    * A flipped actor moves toward patrolMinX; at a limit or at zero speed it mirrors and reverses.
    */
   private void patrolLateral() {
      if (this.flipped) {
         if (this.posX <= this.patrolMinX || this.speedX == 0) {
            this.applyFlags(0);
            this.speedX = patrolSpeedX;
         }
      } else if (this.posX >= this.patrolMaxX || this.speedX == 0) {
         this.applyFlags(Integer.MIN_VALUE);
         this.speedX = -patrolSpeedX;
      }

      this.firePatrolShot(this.fireDirection);
   }

   /**
    * Two-step cycle: step 0 fires once by direction code, 12 at 90 degrees, 13 at 180 and 14 at
    * 270, each with its own offset and speed, then starts the fireInterval timer. Step 1 returns
    * to step 0 on timeout, so shots come one per interval. An unknown code fires nothing but still
    * waits.
    */
   private void firePatrolShot(int direction) {
      switch(this.fireStep) {
      case 0:
         switch(direction) {
         case 12:
            this.fireAngle = 90;
            this.scene.spawnShotAtAngle(this.patrolShotType, this.fireAngle, fire90Speed, 0, 0, fire90Speed, this.posX + fire90OffsetX, this.posY + fire90OffsetY, null);
            break;
         case 13:
            this.fireAngle = 180;
            this.scene.spawnShotAtAngle(this.patrolShotType | Integer.MIN_VALUE, this.fireAngle, fire180Speed, 0, 0, fire180Speed, this.posX + fire180OffsetX, this.posY + fire180OffsetY, null);
            break;
         case 14:
            this.fireAngle = 270;
            this.scene.spawnShotAtAngle(this.patrolShotType | 1073741824, this.fireAngle, fire270Speed, 0, 0, fire270Speed, this.posX + fire270OffsetX, this.posY + fire270OffsetY, null);
         }

         this.startTimer(this.fireInterval);
         ++this.fireStep;
         return;
      case 1:
         if (this.isTimedOut()) {
            --this.fireStep;
         }
      default:
      }
   }

   /**
    * Types without an entry, 17, 18 and others, get 0 ticks.
    */
   public final int getChargeTime() {
      switch(this.type) {
      case 14:
         return chargeTime14;
      case 15:
         return chargeTime15;
      case 16:
         return chargeTime16;
      case 17:
      case 18:
      default:
         return 0;
      case 19:
         return chargeTime19;
      case 20:
         return chargeTime20;
      case 21:
         return chargeTime21;
      case 22:
         return chargeTime22;
      }
   }

   /**
    * Type 22 waits for its charge effect to finish playing, then removes it; the other types wait
    * for the charge timer. Both switch to attack state 2 with animation row 2, and updateAttack
    * fires on its frame.
    */
   public final void updateCharge() {
      if (this.type == 22) {
         if (this.chargeEffect != null && !this.chargeEffect.animDone) {
            return;
         }

         this.state = 2;
         this.applyFlags(this.mapAnim(2) | this.flagBits);
         this.scene.dropActor(this.chargeEffect.slot);
      } else if (this.isTimedOut()) {
         this.state = 2;
         this.applyFlags(this.mapAnim(2) | this.flagBits);
      }

   }
}
