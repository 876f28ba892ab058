/*
 * Applies one movement step per call. Velocity starts from speed and, when the entity is the
 * scene's camera actor, adds the ridden platform's motion. In move mode 0, speed then takes
 * acceleration and a clamp. Wall, floor and ceiling checks come before the position update, and
 * onCollide is the hook for leaving ground or a platform.
 */
package unnamed;

public abstract class MovingEntity extends Sprite {
    public int deltaX; // 缓存本帧实际位移量 X
    public int deltaY;
    public int moveMode;

    public MovingEntity(final int type, final SpriteData spriteData) {
        super(type, spriteData);
    }

    public boolean loadData(final byte[] data) {
        return super.loadData(data);
    }

    public void step() {
        advanceFrame();

        this.velX = speedX;
        this.velY = speedY;

        // The cast requires the scene's cameraActor to be a GameLevel for every entity, not just
        // the camera actor.
        final GameLevel cameraActor = (GameLevel) this.scene.cameraActor;
        if (this == cameraActor) {
            if (cameraActor.ridingPlatform && cameraActor.platform != null) {
                this.velX += cameraActor.platform.stepSpeedX;
                this.velY += cameraActor.platform.stepSpeedY;
            }
            if (cameraActor.getStateId() == 0) {
                cameraActor.platform = this.scene.findPathTarget(this);
            }
        }

        // velX was taken earlier, so the new speed shows from the next step. The clamp applies
        // only in the direction of acceleration. Example: accelX 256, maxSpeedX 2048 and speedX
        // 2000 give 2256, cut to 2048.
        if (this.isMoveMode(0)) {
            this.speedX += accelX;
            if (accelX > 0 && this.speedX > maxSpeedX) {
                this.speedX = maxSpeedX;
            }
            if (accelX < 0 && this.speedX < -maxSpeedX) {
                this.speedX = -maxSpeedX;
            }
            this.speedY += accelY;
            if (accelY > 0 && this.speedY > maxSpeedY) {
                this.speedY = maxSpeedY;
            }
            if (accelY < 0 && this.speedY < -maxSpeedY) {
                this.speedY = -maxSpeedY;
            }
        }

        hitWallLeft();
        hitWallRight();

        // 处理地面/天花板碰撞：若未碰撞且之前在地面，触发坠落或跳跃
        if (!checkFloor() && !checkCeiling()
                && this.wasOnGround && !this.onGround
                && this.velY >= 0
                && (this != cameraActor || !cameraActor.ridingPlatform)) {
            // checkCeiling runs only when checkFloor returned false.
            onCollide();
        }

        this.deltaX = this.velX;
        this.deltaY = this.velY;
        this.prevX = this.posX;
        this.prevY = this.posY;
        this.posX += this.velX;
        this.posY += this.velY;

        if (this == cameraActor) {
            // On a platform with steerCode 1 the camera actor is snapped one pixel above the
            // platform top and the method returns early. Example: platform posY 100 px and boxTop
            // -10 put posY at 89 px.
            if (cameraActor.platform != null && cameraActor.platform.steerCode == 1) {
                cameraActor.ridingPlatform = true;
                this.velY = cameraActor.platform.posY + (cameraActor.platform.boxTop << 10) - 1024 - this.posY; // 贴面=top × 1024(1 << 10)
                this.posY += this.velY;
                this.deltaY += this.velY;
                this.onGround = true;
                return;
            }
            // Leaving a platform clears onGround and calls onCollide once.
            if (cameraActor.ridingPlatform) {
                cameraActor.ridingPlatform = false;
                this.onGround = false;
                this.onCollide();
            }
        }
    }

    public void onCollide() {
    }

    public final boolean isMoveMode(final int mode) {
        if (this.moveMode == mode) {
            return true;
        }
        return false;
    }
}
