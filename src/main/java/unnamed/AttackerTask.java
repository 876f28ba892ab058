/*
 * Runs one of two behaviours, chosen by column 7 of this actor's GameScene.actorDefs row. Mode 0
 * waits until armed is true. It then places a sprite of projectileType at its own position, turned
 * toward the camera actor, and fires once each fireInterval until shotsLeft runs out. When
 * linkedActor is positive, mode 0 also runs a box trigger. If the player overlaps the box and then
 * crosses its leading edge, the camera target moves to the linked actor's stored coordinates and a
 * fade starts. On the next update the linked actor is restarted. Mode 1 only arms the trigger, and
 * only when the player stands on the ground inside the box.
 */
package unnamed;

public final class AttackerTask extends Sprite {
   /**
    * Timer length between shots; loadData replaces the initial 15 with column 11.
    */
   private int fireInterval = 15;
   /**
    * Row index into both GameScene.actorDefs and GameScene.actors; zero or less turns off all
    * trigger handling.
    */
   private int linkedActor;
   private int projectileType;
   private int shotsLeft;
   /**
    * 0 waits for armed, 1 fires when shots remain, 2 waits for the shot timer.
    */
   private int fireState;
   private int mode;
   /**
    * 0 idle, 2 player inside the box, 3 transition under way; case 1 does nothing.
    */
   private int triggerState;
   /**
    * No code in this class sets it, so mode 0 fires only after another object arms it.
    */
   public boolean armed;

   public AttackerTask(int actorId, SpriteData spriteData) {
      super(actorId, spriteData);
   }

   public final void updateState() {
      switch(this.mode) {
      case 0:
         this.updateShooter();
         break;
      case 1:
         this.updateWatcher();
      }

   }

   public final void step() {
      this.advanceFrame();
   }

   /**
    * After the base load, columns 7 to 11 of this slot's actorDefs row fill the settings.
    * Resetting triggerState makes a reloaded actor start idle.
    */
   public final boolean loadData(byte[] data) {
      super.loadData(data);
      this.mode = GameScene.actorDefs[this.slot][7];
      this.linkedActor = GameScene.actorDefs[this.slot][8];
      this.projectileType = GameScene.actorDefs[this.slot][9];
      this.shotsLeft = GameScene.actorDefs[this.slot][10];
      this.fireInterval = GameScene.actorDefs[this.slot][11];
      this.triggerState = 0;
      this.looping = false;
      return true;
   }

   private void updateShooter() {
      switch(this.fireState) {
      case 0:
         if (this.armed) {
            ++this.fireState;
         }
         break;
      case 1:
         // Once shotsLeft is 0, fireState stays at 1 and no more shots are made.
         if (this.shotsLeft > 0) {
            Sprite projectile = this.scene.findActor(this.projectileType, -1);
            projectile.posY = this.posY;
            projectile.posX = this.posX;
            // A camera actor to the right gets flags 4. Otherwise the value is Integer.MIN_VALUE +
            // 4, which is 4 with bit 31 also set.
            if (this.scene.cameraActor.posX > projectile.posX) {
               projectile.applyFlags(4);
            } else {
               projectile.applyFlags(-2147483644);
            }

            // State 2 returns to 1 when this timer expires, so shots are spaced fireInterval
            // apart.
            this.startTimer(this.fireInterval);
            --this.shotsLeft;
            ++this.fireState;
            this.applyFlags(3);
         }
         break;
      case 2:
         if (this.isTimedOut()) {
            --this.fireState;
         }
      }

      // The cast throws ClassCastException unless the camera actor is a MovingEntity.
      Sprite player = (MovingEntity)this.scene.cameraActor;
      if (this.linkedActor > 0) {
         switch(this.triggerState) {
         case 0:
            if (this.overlapsWithMode(player, 0)) {
               this.applyFlags(2);
               this.triggerState = 2;
            }
            break;
         case 2:
            if (player.flipped) {
               // Box edges are stored in pixels and shifted left 10 to match positions. For
               // example, posX 102400 with boxRight 20 gives an edge of 122880. A player moving
               // from prevX 123000 to posX 122000 has crossed it, leftward, while flipped.
               if (player.posX <= this.posX + (this.boxRight << 10) && player.prevX >= this.posX + (this.boxRight << 10)) {
                  // Values read at offsets 1 and 3 of the linked actor's actorDefs row become the
                  // camera target, shifted into position units.
                  this.scene.cameraTargetX = MathUtil.readValue(GameScene.actorDefs[this.linkedActor], 1, 2) << 10;
                  this.scene.cameraTargetY = MathUtil.readValue(GameScene.actorDefs[this.linkedActor], 3, 2) << 10;
                  this.scene.startFade();
                  this.triggerState = 3;
               } else if (!this.overlapsWithMode(player, 0)) {
                  this.triggerState = 0;
                  this.applyFlags(0);
                  return;
               }
            } else if (player.posX >= this.posX + (this.boxLeft << 10) && player.prevX <= this.posX + (this.boxLeft << 10)) {
               this.scene.cameraTargetX = MathUtil.readValue(GameScene.actorDefs[this.linkedActor], 1, 2) << 10;
               this.scene.cameraTargetY = MathUtil.readValue(GameScene.actorDefs[this.linkedActor], 3, 2) << 10;
               this.scene.startFade();
               this.triggerState = 3;
               return;
            } else if (!this.overlapsWithMode(player, 0)) {
               this.triggerState = 0;
               this.applyFlags(0);
               return;
            }
            break;
         // This case runs on the update after the fade began: the linked actor stops looping,
         // takes flags 3, and the trigger goes back to idle.
         case 3:
            GameScene.actors[this.linkedActor].looping = false;
            GameScene.actors[this.linkedActor].applyFlags(3);
            this.triggerState = 0;
         case 1:
         }

      }
   }

   private void updateWatcher() {
      Sprite player = (MovingEntity)this.scene.cameraActor;
      if (this.linkedActor > 0) {
         switch(this.triggerState) {
         case 0:
            // Unlike mode 0, this also requires player.onGround.
            if (player.onGround && this.overlapsWithMode(player, 0)) {
               this.applyFlags(2);
               this.triggerState = 2;
            }
         case 1:
         default:
         }
      }
   }
}
