/*
 * Moves a projectile and resolves its hits. Each frame, step() copies speed into velocity, adds
 * the carrier's motion for attached bullets, stops on terrain, and otherwise applies clamped
 * acceleration and moves. updateState() then runs the trail effects and collisions. Bullets with a
 * carrier damage enemy-class actors, and bullets without one damage the camera actor. step() sets
 * the blocked flag and updateVisibility() reads it to remove the bullet. The static homingSpeed
 * and damageByShape are shared by all bullets and filled by loadParams(), so damage stays zero
 * until that call.
 */
package unnamed;

/**
 * Projectile with optional acceleration, carrier-relative movement and
 * damage per bullet type.
 */
public final class Bullet2 extends Sprite {

    // Bullet2-specific fields
    private boolean blocked;           // bullet hit a wall/terrain
    /**
     * Set by setVelocity and setAcceleration whenever the given acceleration is nonzero; while
     * false, speedY stays constant in step.
     */
    private boolean hasAccelY;         // vertical acceleration active
    private boolean hasAccelX;         // horizontal acceleration active
    /**
     * Incremented once per setVelocity call and shared by every Bullet2 instance.
     */
    private static int shotCount;      // total shots fired

    /**
     * The default 10240 equals 10 << 10; loadParams replaces it with parameter 0 shifted left by
     * 10.
     */
    private static int homingSpeed = 10240;        // homing speed (fixed-point, << 10)
    /**
     * Indexed by shape in getDamage, so shape must stay within 0..22. Entries 0..22 come from
     * parameters 1..23.
     */
    private static int[] damageByShape = new int[23]; // damage per bullet shape (23 shapes)
    /**
     * Assigned only through setCarrier and cleared by reset. Null selects the player-attacking
     * branch in updateState.
     */
    private MovingEntity carrier;      // carrier (for attached bullets)

    // Whether the effect for crossing a type-18 actor was already spawned
    private boolean spawned;

    public Bullet2(int type, SpriteData data) {
        super(type, data);
    }

    /**
     * Per-frame movement from speed, acceleration and carrier velocity.
     */
    @Override
    public final void step() {
        advanceFrame();

        // Velocity is rebuilt from speed every frame, so carrier motion added below never
        // accumulates across frames.
        velX = speedX;
        velY = speedY;

        // If carrier-attached, accumulate carrier's velocity
        if (carrier != null) {
            // Carrier types 0, 1, 3 and 4 contribute only conditionally, type 8 contributes fully,
            // and any other type adds nothing.
            switch (carrier.type) {
                case 0:
                case 1:
                case 3:
                case 4:
                    int chapter = viewport.chapterIndex;
                    // Horizontal carrier motion is added only while the carrier moves right, the
                    // chapter is not 2, 3 or 5, and the bullet is not paused.
                    if (chapter != 2 && chapter != 3 && chapter != 5
                            && carrier.deltaX > 0 && !paused) {
                        velX += carrier.deltaX;
                    }
                    // Shape 19 follows only positive carrier deltaY and shape 20 only negative.
                    if (shape == 19 && carrier.deltaY > 0) {
                        velY += carrier.deltaY;
                    }
                    if (shape == 20 && carrier.deltaY < 0) {
                        velY += carrier.deltaY;
                    }
                    break;
                case 8:
                    velX += carrier.deltaX;
                    velY += carrier.deltaY;
                    break;
            }
        }

        // Stop when a wall, floor or ceiling is hit
        if (hitWallLeft() || hitWallRight() || checkFloor() || checkCeiling()) {
            blocked = true;
            return;
        }

        // Acceleration
        if (hasAccelX) {
            // Clamps only in the direction of acceleration. For example, speedX 900 plus accelX
            // 200 with maxSpeedX 1000 gives 1100, clamped to 1000.
            speedX += accelX;
            if (accelX > 0 && speedX > maxSpeedX) { speedX = maxSpeedX; }
            if (accelX < 0 && speedX < -maxSpeedX) { speedX = -maxSpeedX; }
        }
        if (hasAccelY) {
            speedY += accelY;
            if (accelY > 0 && speedY > maxSpeedY) { speedY = maxSpeedY; }
            if (accelY < 0 && speedY < -maxSpeedY) { speedY = -maxSpeedY; }
        }

        // Moves by velX, which was copied before the acceleration above, so a speed change takes
        // effect on the next frame.
        posX += velX;
        posY += velY;
    }

    /**
     * Per-frame state logic: effects, hits, and visibility culling.
     */
    @Override
    public final void updateState() {
        updateEffects();

        if (carrier != null) {
            // Carried bullet: hit enemies
            attackTargets();
            // Collide with free-standing bullets
            spawnFreeEffects();
        } else {
            // Standalone bullet: hit the player
            attackPlayer();
            // Collide with carried bullets
            spawnAttachedEffects();
        }

        // Per-frame one-shot trigger
        triggerOnce();

        // Visibility culling
        updateVisibility();
    }

    /**
     * Reset this bullet with new velocity and acceleration.
     * @param angle 0-360 degrees
     * @param speed initial speed magnitude
     * @param ax x acceleration
     * @param ay y acceleration
     * @param maxSpeed maximum speed
     */
    public final void setVelocity(int angle, int speed, int ax, int ay, int maxSpeed) {
        // Angle 90 gives upward (negative Y) motion and 270 gives downward, with the sign of speed
        // discarded.
        if (angle == 90 || angle == 270) {
            speedX = 0;
            if (angle == 90) {
                speedY = -Math.abs(speed);
            } else {
                speedY = Math.abs(speed);
            }
        } else if (angle > 90 && angle < 270) {
            // For other angles the horizontal speed is the full magnitude, negated for the left
            // half-plane. Only speedY is scaled by MathUtil.sin(angle)/10000.
            speedX = -speed;
            speedY = speed * MathUtil.sin(angle) / 10000;
        } else {
            speedX = speed;
            speedY = speed * MathUtil.sin(angle) / 10000;
        }

        // Cap speed and scale down
        int absX = Math.abs(speedX);
        int absY = Math.abs(speedY);
        // Both components are scaled by an integer percentage of the larger one. For example,
        // speeds 3000 and 1500 with maxSpeed 2000 give a ratio of 66, yielding 1980 and 990,
        // slightly under the cap.
        int largest = (absX > absY) ? absX : absY;
        if (largest > maxSpeed) {
            int ratio = maxSpeed * 100 / largest;
            speedX = speedX * ratio / 100;
            speedY = speedY * ratio / 100;
        }

        // Store acceleration
        if (ax != 0) { accelX = ax; hasAccelX = true; } else { hasAccelX = false; }
        if (ay != 0) { accelY = ay; hasAccelY = true; } else { hasAccelY = false; }

        blocked = false;
        shotCount++;
    }

    /**
     * Update acceleration only (used for mid-flight adjustments).
     */
    public final void setAcceleration(int ax, int ay) {
        if (ax != 0) { accelX = ax; hasAccelX = true; } else { hasAccelX = false; }
        if (ay != 0) { accelY = ay; hasAccelY = true; } else { hasAccelY = false; }
        blocked = false;
    }

    /**
     * Set the carrier entity for this bullet (attached bullets).
     */
    public final void setCarrier(Sprite carrier) {
        // A non-MovingEntity argument, including null, leaves the current carrier unchanged.
        if (carrier instanceof MovingEntity) {
            this.carrier = (MovingEntity) carrier;
        }
    }

    public final void updateVisibility() {
        // The visible area is 240 by 288 units starting at the camera position, whose coordinates
        // are shifted right by 10.
        int viewWidth = 240;
        int viewHeight = 288;
        int leftEdge = viewport.cameraX >> 10;
        int rightEdge = leftEdge + viewWidth;
        int topEdge = viewport.cameraY >> 10;
        int bottomEdge = topEdge + viewHeight;

        // Drops a bullet that is blocked or no longer overlaps the view. Only a blocked one spawns
        // a hit effect first.
        if (blocked || !overlapsRect(leftEdge, topEdge, rightEdge, bottomEdge)) {
            if (blocked) {
                spawnHitEffect();
            }
            scene.dropActor(slot);
        }
    }

    private void attackTargets() {
        // Only the first overlapping actor of the listed enemy classes is damaged, after which the
        // bullet is dropped and the scan ends.
        for (int i = 0; i < scene.actors.length; i++) {
            if (scene.actors[i] == null) {
                continue;
            }
            if (!scene.actors[i].active) {
                continue;
            }
            if (!(scene.actors[i] instanceof EnemySprite) && !(scene.actors[i] instanceof EnemyActor) && !(scene.actors[i] instanceof Bullet) && !(scene.actors[i] instanceof TimedStage) && !(scene.actors[i] instanceof Boss) && !(scene.actors[i] instanceof BossController)) {
                continue;
            }
            if (overlapsSprite(scene.actors[i])) {
                scene.actors[i].takeDamage(getDamage());
                // A kill counts toward the level and calls onHit. A surviving target instead gets
                // a hit effect and grants 2 energy.
                if (scene.actors[i].getHealth() == 0) {
                    GameLevel.countKill();
                    scene.actors[i].onHit();
                } else {
                    spawnHitEffect();
                    GameLevel.addEnergy(2);
                }
                scene.dropActor(slot);
                return;
            }
        }
    }

    private void spawnFreeEffects() {
        for (int i = 0; i < scene.actors.length; i++) {
            if (scene.actors[i] == null) {
                continue;
            }
            if (!scene.actors[i].active) {
                continue;
            }
            if (!(scene.actors[i] instanceof Bullet2)) {
                continue;
            }
            if (((Bullet2) scene.actors[i]).carrier != null) {
                continue;
            }
            // Only free bullets of shapes 3 to 6 and 18 to 20 can be cancelled. Both bullets are
            // dropped and effect 51 appears at this bullet's position.
            boolean cancels = (scene.actors[i].shape >= 3 && scene.actors[i].shape <= 6) || (scene.actors[i].shape >= 18 && scene.actors[i].shape <= 20);
            if (!cancels) {
                continue;
            }
            if (overlapsSprite(scene.actors[i])) {
                Sprite fx = scene.findActor(51, -1);
                fx.posY = posY;
                fx.posX = posX;
                fx.applyFlags(1);
                fx.looping = false;
                scene.dropActor(scene.actors[i].slot);
                scene.dropActor(slot);
            }
        }
    }

    /**
     * Mirrors spawnFreeEffects with the carrier test inverted, so a carried bullet and a free one
     * cancel whichever of them is processed first.
     */
    private void spawnAttachedEffects() {
        for (int i = 0; i < scene.actors.length; i++) {
            if (scene.actors[i] == null) {
                continue;
            }
            if (!scene.actors[i].active) {
                continue;
            }
            if (!(scene.actors[i] instanceof Bullet2)) {
                continue;
            }
            if (((Bullet2) scene.actors[i]).carrier == null) {
                continue;
            }
            boolean cancels = (scene.actors[i].shape >= 3 && scene.actors[i].shape <= 6) || (scene.actors[i].shape >= 18 && scene.actors[i].shape <= 20);
            if (!cancels) {
                continue;
            }
            if (overlapsSprite(scene.actors[i])) {
                Sprite fx = scene.findActor(51, -1);
                fx.posY = posY;
                fx.posX = posX;
                fx.applyFlags(1);
                fx.looping = false;
                scene.dropActor(scene.actors[i].slot);
                scene.dropActor(slot);
            }
        }
    }

    private void attackPlayer() {
        // The camera actor is treated as the player target here.
        if (overlapsSprite(scene.cameraActor)) {
            scene.cameraActor.takeDamage(getDamage());
            if (scene.cameraActor.getHealth() == 0) {
                scene.cameraActor.onHit();
            } else {
                spawnHitEffect();
            }
            // The bullet is dropped on any hit, fatal or not.
            scene.dropActor(slot);
        }
    }

    private void spawnHitEffect() {
        Sprite fx = null;
        // Shapes 3 to 7 and 18 to 20 use effect 51, and all other shapes use effect 27.
        if ((shape >= 3 && shape <= 6) || (shape >= 18 && shape <= 20) || shape == 7) {
            fx = scene.findActor(51, -1);
        } else {
            fx = scene.findActor(27, -1);
        }
        fx.posX = posX;
        fx.posY = posY;
        // The flag value passed depends on the sign of speedX, so the effect follows the bullet's
        // horizontal direction.
        if (speedX >= 0) {
            fx.applyFlags(0);
        } else {
            fx.applyFlags(-2147483648);
        }
        fx.looping = false;
    }

    @Override
    public final void reset() {
        // Clearing carrier makes a reused bullet start out free, and clearing spawned lets
        // triggerOnce fire again.
        super.reset();
        carrier = null;
        spawned = false;
        paused = false;
    }

    public final void updateEffects() {
        switch (shape) {
            case 3:
            case 4:
            case 5:
            case 6:
                // Trails spawn only on even paint counts, that is every second frame, and are
                // skipped when findActor returns null.
                if (viewport.paintCount % 2 == 0) {
                    Sprite trail = scene.findActor(52, -1);
                    if (trail != null) {
                        trail.posX = posX;
                        trail.posY = posY;
                        trail.applyFlags(0);
                        trail.looping = false;
                    }
                }
                break;
            case 18:
            case 20:
                if (viewport.paintCount % 2 == 0) {
                    Sprite trail = scene.findActor(28, -1);
                    if (trail != null) {
                        trail.posX = posX;
                        trail.posY = posY;
                        // Shape 20 trails get flag 5 and shape 18 trails get flag 4.
                        if (shape == 20) {
                            trail.applyFlags(5);
                        } else {
                            trail.applyFlags(4);
                        }
                        trail.looping = false;
                    }
                }
                break;
            case 22:
                // Shape 22 removes itself once its animation completes.
                if (animDone) {
                    scene.dropActor(slot);
                }
                break;
        }
        // Follow-player targeting (shape 3)
        if (shape == 3) {
            if (carrier == null) {
                return;
            }
            int tx = scene.cameraActor.posX;
            int ty = scene.cameraActor.posY;
            int dx = posX - tx;
            if (!flipped && dx < 0) {
                // The aim point is offset by the target's signed speed and GameLevel.stateLimit,
                // and homingSpeed sets the speed.
                setVelocityToward(posX, posY, tx + ((GameLevel) scene.cameraActor).getSignedSpeed(), ty + GameLevel.stateLimit, homingSpeed);
                return;
            }
            if (flipped && dx > 0) {
                setVelocityToward(posX, posY, tx + ((GameLevel) scene.cameraActor).getSignedSpeed(), ty + GameLevel.stateLimit, homingSpeed);
            }
        }
    }

    public static final void loadParams() {
        // Parameter 0 is the homing speed and parameters 1 onward fill damageByShape in order.
        String paramData = MathUtil.readResource("/res/param.bin", PARAMS_BULLET2);
        homingSpeed = MathUtil.readParam(paramData, 0) << 10;
        for (int i = 0; i < damageByShape.length; i++) {
            damageByShape[i] = MathUtil.readParam(paramData, i + 1);
        }
    }

    public final void triggerOnce() {
        // Fires at most once per bullet lifetime, and only while the bullet has vertical speed.
        // The effect uses the bullet's x and the type-18 actor's y.
        if (speedY != 0 && !spawned) {
            for (int i = 0; i < scene.actors.length; i++) {
                if (scene.actors[i] == null) {
                    continue;
                }
                if (!scene.actors[i].active) {
                    continue;
                }
                if (scene.actors[i].type != 18) {
                    continue;
                }
                if (overlapsSprite(scene.actors[i])) {
                    Sprite effect = scene.findActor(53, -1);
                    effect.posY = scene.actors[i].posY;
                    effect.posX = posX;
                    effect.applyFlags(1);
                    effect.looping = false;
                    spawned = true;
                    break;
                }
            }
        }
    }

    private int getDamage() {
        // Returns zero for every shape until loadParams has run.
        return damageByShape[shape];
    }

}
