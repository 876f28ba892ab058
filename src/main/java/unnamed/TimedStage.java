/*
 * Handles breakable actors of types 54 and 55. loadData sets the starting health from the static
 * phase values and picks a reward shape: 11 for type 55, or column 7 of the actorDefs row
 * otherwise. Each update of a type 55 actor chooses its animation from health, from 4 down to 1.
 * onHit ignores health. It places a burst effect from pool type 51 and drops an EnemyChase pickup
 * when the reward shape is 10 or less. It then adds the energy bonus and removes the actor.
 */
package unnamed;

public final class TimedStage extends Sprite {
   public static int normalPhase = 3;
   public static int specialPhase = 4;
   private static int energyBonus;
   /**
    * Shape passed to EnemyChase.spawnAt; values above 10, such as the 11 used by type 55, spawn
    * nothing.
    */
   private int rewardType;

   public TimedStage(int actorId, SpriteData spriteData) {
      super(actorId, spriteData);
   }

   /**
    * Only type 55 updates its look; type 54 and any other type do nothing here.
    */
   public final void updateState() {
      switch(this.type) {
      case 54:
         return;
      case 55:
         this.applyPhase();
      default:
      }
   }

   public final void step() {
      this.advanceFrame();
   }

   public final boolean loadData(byte[] data) {
      super.loadData(data);
      this.health = 0;
      if (this.type == 55) {
         this.health = specialPhase;
         this.rewardType = 11;
      } else {
         this.health = normalPhase;
         this.rewardType = GameScene.actorDefs[this.slot][7];
      }

      return true;
   }

   /**
    * The effect uses flags 1 for type 55 and flags 2 otherwise, and plays once.
    */
   public final void onHit() {
      Sprite effect = this.scene.findActor(51, -1);
      effect.posY = this.posY;
      effect.posX = this.posX;
      if (this.type == 55) {
         effect.applyFlags(1);
      } else {
         effect.applyFlags(2);
      }

      effect.looping = false;
      EnemyChase drop;
      if (this.rewardType <= 10) {
         drop = (EnemyChase)this.scene.findActor(48, -1);
         drop.spawnAt(this.posX, this.posY, this.rewardType);
      }

      GameLevel.addEnergy(this.energyBonus);
      this.scene.dropActor(this.slot);
   }

   public static final void loadParams() {
      String line = MathUtil.readResource("/res/param.bin", Sprite.PARAMS_TIMED_STAGE);
      // The normal phase and the energy bonus are read from the parameters. specialPhase keeps its
      // value.
      normalPhase = MathUtil.readParam(line, 0);
      energyBonus = MathUtil.readParam(line, 1);
   }

   public final void applyPhase() {
      // Health 4, 3, 2 and 1 map to flags 0, 1, 2 and 3. Any other value leaves the current flags
      // unchanged; the default specialPhase of 4 starts at flags 0.
      switch(this.health) {
      case 1:
         this.applyFlags(3);
         break;
      case 2:
         this.applyFlags(2);
         break;
      case 3:
         this.applyFlags(1);
         break;
      case 4:
         this.applyFlags(0);
      }

   }
}
