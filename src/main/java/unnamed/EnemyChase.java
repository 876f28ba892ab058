/*
 * Runs a collectible actor, with its effect shapes, whose behaviour follows its shape. Shapes 0,
 * 1, 2, 3, 6, 8 and 10 are items: they start with startSpeedX/Y and bounce off the camera view
 * edges. Shapes 4, 5, 7 and 9 are rising effects that spawnAt starts, and they are removed when
 * their timer ends. Each updateState call moves or expires the actor, applies the item's reward if
 * it touches the camera actor, and removes the actor once it is fully outside the 240 by 288 view.
 * step advances the animation and adds the speed to the position. Tuning values are statics filled
 * by loadParams. The bounce budget, bouncesLeft, is one static counter shared by every instance.
 */
package unnamed;

public final class EnemyChase extends MovingEntity {
   /**
    * Speed values are in position units (pixels shifted left 10); the counts and durations are
    * raw.
    */
   private static int healthAmount = 10;
   public static int riseSpeed = -5120;
   public static int startSpeedX = 4096;
   public static int startSpeedY = 4096;
   /**
    * Static, so all items share one budget; reset of any item shape refills it for all.
    */
   private static int bouncesLeft = 8;
   private static int bounceCount = 8;
   private static int riseDuration = 15;
   public static int effectDuration = 500;

   public EnemyChase(int actorId, SpriteData spriteData) {
      super(actorId, spriteData);
   }

   public final void updateState() {
      this.updateShape();
      this.checkPickup();
      this.keepInView();
   }

   public final void step() {
      this.advanceFrame();
      this.posY += this.speedY;
      this.posX += this.speedX;
   }

   /**
    * Only item shapes get the start velocity; effect shapes keep the speed set in spawnAt.
    */
   public final void reset() {
      super.reset();
      switch(this.shape) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 6:
      case 8:
      case 10:
         this.speedX = startSpeedX;
         this.speedY = startSpeedY;
         bouncesLeft = bounceCount;
      }

   }

   public final void keepInView() {
      // Camera coordinates are shifted right 10 to pixels. For example, cameraX 102400 gives a
      // view from x 100 to 340.
      int cx0 = this.viewport.cameraX >> 10;
      int cy0 = this.viewport.cameraY >> 10;
      int cx1 = (this.viewport.cameraX >> 10) + 240;
      int cy1 = (this.viewport.cameraY >> 10) + 288;
      if (!this.overlapsRect(cx0, cy0, cx1, cy1)) {
         this.scene.dropActor(this.slot);
      }

   }

   /**
    * Item shapes bounce; effect shapes are removed when the riseDuration timer started in spawnAt
    * expires.
    */
   public final void updateShape() {
      switch(this.shape) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 6:
      case 8:
      case 10:
         this.bounceInBounds();
         break;
      case 4:
      case 5:
      case 7:
      case 9:
         if (this.isTimedOut()) {
            this.scene.dropActor(this.slot);
         }
      }

   }

   public final void checkPickup() {
      if (this.overlapsSprite(this.scene.cameraActor)) {
         GameLevel player = (GameLevel)this.scene.cameraActor;
         EnemyChase star;
         switch(this.shape) {
         case 0:
            // The rising shape-7 effect from pool type 48 appears only when addHealth returns
            // true; the overlay and removal happen either way.
            if (GameLevel.addHealth(healthAmount)) {
               star = (EnemyChase)this.scene.findActor(48, -1);
               star.spawnAt(this.posX, this.posY, 7);
            }

            this.spawnEffect(2);
            this.scene.dropActor(this.slot);
            break;
         case 1:
            // Shapes 1, 2 and 3 all grant the option gun and set turret kind 3, 1 and 2 in that
            // order.
            this.giveOptionGun();
            TurretSprite.setKind(3);
            this.spawnEffect(2);
            this.scene.dropActor(this.slot);
            break;
         case 2:
            this.giveOptionGun();
            TurretSprite.setKind(1);
            this.spawnEffect(2);
            this.scene.dropActor(this.slot);
            break;
         case 3:
            this.giveOptionGun();
            TurretSprite.setKind(2);
            this.spawnEffect(2);
            this.scene.dropActor(this.slot);
            break;
         case 6:
            player.addBomb();
            this.spawnEffect(2);
            this.scene.dropActor(this.slot);
            break;
         // An extra life, marked by a rising shape-9 effect at the pickup's position.
         case 8:
            player.addLife(1);
            star = (EnemyChase)this.scene.findActor(48, -1);
            star.spawnAt(this.posX, this.posY, 9);
            this.spawnEffect(2);
            this.scene.dropActor(this.slot);
            break;
         // Shape 10 pauses the game and shows the shield overlay instead of the usual effect.
         case 10:
            player.pauseGame();
            this.startShield();
            this.scene.dropActor(this.slot);
         }

      }
   }

   /**
    * The switch reads shape after applyFlags(newShape), so it sees the new value. Rising shapes go
    * straight up at riseSpeed; the default of -5120 is 5 pixels per step.
    */
   public final void spawnAt(int x, int y, int newShape) {
      this.posY = y;
      this.posX = x;
      this.applyFlags(newShape);
      switch(this.shape) {
      case 4:
      case 5:
      case 7:
      case 9:
         this.speedX = 0;
         this.speedY = riseSpeed;
         this.startTimer(riseDuration);
      }

      this.looping = true;
   }

   /**
    * The overlay from pool type 53 sits 10240 units (10 pixels) below the camera actor and loops
    * for effectDuration.
    */
   public final void startShield() {
      Sprite overlay = this.scene.findActor(53, -1);
      overlay.posX = this.scene.cameraActor.posX;
      overlay.posY = this.scene.cameraActor.posY + 10240;
      overlay.startTimer(effectDuration);
      overlay.looping = true;
      overlay.applyFlags(0);
   }

   /**
    * 245760 is 240 << 10 and 294912 is 288 << 10, the same view keepInView uses. Each edge hit
    * flips one axis and spends one bounce. Once the shared budget is spent, items drift out of
    * view and keepInView removes them.
    */
   public final void bounceInBounds() {
      int minX = this.viewport.cameraX;
      int maxX = this.viewport.cameraX + 245760;
      int minY = this.viewport.cameraY;
      int maxY = this.viewport.cameraY + 294912;
      if (bouncesLeft > 0) {
         if (this.posX > maxX) {
            this.posX = maxX;
            this.speedX = -this.speedX;
            --bouncesLeft;
         }

         if (this.posX < minX) {
            this.posX = minX;
            this.speedX = -this.speedX;
            --bouncesLeft;
         }

         if (this.posY > maxY) {
            this.posY = maxY;
            this.speedY = -this.speedY;
            --bouncesLeft;
         }

         if (this.posY < minY) {
            this.posY = minY;
            this.speedY = -this.speedY;
            --bouncesLeft;
         }
      }

   }

   /**
    * Fields are read by index 0 to 6 from the ENEMY_CHASE entry; only the three speeds are shifted
    * into position units.
    */
   public static final void loadParams() {
      String line = MathUtil.readResource("/res/param.bin", Sprite.PARAMS_ENEMY_CHASE);
      healthAmount = MathUtil.readParam(line, 0);
      riseSpeed = MathUtil.readParam(line, 1) << 10;
      startSpeedX = MathUtil.readParam(line, 2) << 10;
      startSpeedY = MathUtil.readParam(line, 3) << 10;
      bounceCount = MathUtil.readParam(line, 4);
      riseDuration = MathUtil.readParam(line, 5);
      effectDuration = MathUtil.readParam(line, 6);
   }

   public final void giveOptionGun() {
      // An existing active gun is kept. Otherwise a fresh one is taken from pool type 8 and reset
      // to state 0.
      if (GameLevel.optionGun == null || !GameLevel.optionGun.active) {
         GameLevel.optionGun = (TurretSprite)this.scene.findActor(8, -1);
         GameLevel.optionGun.applyFlags(0);
         GameLevel.optionGun.disabled = false;
         GameLevel.optionGun.state = 0;
      }

      // Each grant restarts the countdown at 158 and stamps the current time, even when the gun
      // already existed.
      GameLevel.countdown = 158;
      GameLevel.lastTickTime = System.currentTimeMillis();
   }

   /**
    * A one-shot overlay at the camera actor's position, using the given shape.
    */
   public final void spawnEffect(int shape) {
      Sprite overlay = this.scene.findActor(53, -1);
      overlay.posX = this.scene.cameraActor.posX;
      overlay.posY = this.scene.cameraActor.posY;
      overlay.applyFlags(shape);
      overlay.looping = false;
   }
}
