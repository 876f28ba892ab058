package unnamed;

public final class TimedStage extends Sprite {
   public static int normalPhase = 3;
   public static int specialPhase = 4;
   private int energyBonus;
   private int rewardType;

   public TimedStage(int actorId, SpriteData spriteData) {
      super(actorId, spriteData);
   }

   public final void updateLogic() {
      switch(this.actorId) {
      case 54:
         return;
      // Actor 55 syncs its animation to its phase every tick. Actor 54 and any other id do
      // nothing.
      case 55:
         this.applyPhase();
      default:
      }
   }

   public final void updateMotion() {
      this.animate();
   }

   public final boolean init(byte[] params) {
      super.init(params);
      this.health = 0;
      if (this.actorId == 55) {
         this.phase = specialPhase;
         // Reward type 11 is above the drop limit of 10 in onDestroyed, so actor 55 never spawns a
         // pickup.
         this.rewardType = 11;
      } else {
         this.phase = normalPhase;
         this.rewardType = GameScene.actorDefs[this.zLayer][7];
      }

      return true;
   }

   public final void onDestroyed() {
      Sprite actor = this.scene.spawn(51, -1);
      actor.posY = this.posY;
      actor.posX = this.posX;
      if (this.actorId == 55) {
         actor.setAnimation(1);
      } else {
         actor.setAnimation(2);
      }

      actor.looping = false;
      EnemyChase tracker;
      if (this.rewardType <= 10) {
         tracker = (EnemyChase)this.scene.spawn(48, -1);
         tracker.spawnAt(this.posX, this.posY, this.rewardType);
      }

      GameLevel.addEnergy(this.energyBonus);
      this.scene.remove(this.zLayer);
   }

   public static final void loadParams() {
      String line = MathUtil.readParamLine("/res/param.bin", Sprite.paramTimedStage);
      // Only the normal phase is read from the parameters. specialPhase keeps its value.
      normalPhase = MathUtil.parseParam(line, 0);
   }

   public final void applyPhase() {
      // Phases 1 to 4 map to animations 3 down to 0. Any other phase leaves the animation
      // unchanged.
      switch(this.phase) {
      case 1:
         this.setAnimation(3);
         break;
      case 2:
         this.setAnimation(2);
         break;
      case 3:
         this.setAnimation(1);
         break;
      case 4:
         this.setAnimation(0);
      }

   }
}
