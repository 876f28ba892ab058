/*
 * Keeps a turret fixed beside the camera actor and shoots at the nearest qualifying actor in front
 * of it. Each update places it at the camera actor's previous position plus offsets, mirroring the
 * X offset and its own flip flag when the camera actor is flipped. findTarget then chooses a
 * target and switches the shape between alert and idle. fireAtTarget spawns one aimed shot on
 * animation frame 1 of the alert shape. Offsets and shot settings are static, loaded once by
 * loadParams, and shared by every instance, as are target and kind.
 */
package unnamed;

public final class TurretSprite extends MovingEntity
{
    /**
     * When true, updateState returns at once, so the turret neither follows nor aims.
     */
    public boolean disabled = false;

    public int state;

    private static int kind;

    private static int followOffsetX = 0;

    private static int followOffsetY = -40960;

    private static int muzzleX = 15360;

    private static int muzzleY = -10240;

    private static int shotShapeA = 12;

    private static int shotSpeedA = 12288;

    private static int shotCountA = 3;

    private static int shotShapeB = 3;

    private static int shotSpeedB = 12288;

    private static int shotCountB = 3;

    private static int shotShapeC = 14;

    private static int shotSpeedC = 12288;

    private static int shotCountC = 3;

    /**
     * Static, so all turrets share one target. It is overwritten by each findTarget call.
     */
    public static Sprite target;

    /**
     * These are shape values. idleMode is shown when there is no target, and alertMode when a
     * target is in range.
     */
    private static int idleMode = 0;

    private static int alertMode = 1;

    public TurretSprite(int sprId, SpriteData sprData)
    {
        super(sprId, sprData);
    }

    public final void updateState()
    {
        if (this.disabled)
            return;
        // Multiply by -1 if actor is flipped horizontally
        if (!this.scene.cameraActor.flipped)
        {
            if (flipped)
                this.applyFlags(this.shape);
            // Following prevX rather than posX places the turret relative to where the camera
            // actor was before its latest move.
            this.posX = this.scene.cameraActor.prevX + followOffsetX;
            this.posY = this.scene.cameraActor.prevY + followOffsetY;
        }
        else
        {
            if (!flipped)
                this.applyFlags(this.shape | 0x80000000);
            this.posX = this.scene.cameraActor.prevX - followOffsetX;
            this.posY = this.scene.cameraActor.prevY + followOffsetY;
        }

        switch (state)
        {
            case 0:
                updateAim();
                break;
        }
    }

    /**
     * Records the position after the frame advances. The base step is not called, so the turret
     * never moves by its own speed.
     */
    public final void step()
    {
        advanceFrame();

        this.prevX = this.posX;

        this.prevY = this.posY;
    }

    public final void reset()
    {
        super.reset();
    }

    private void updateAim()
    {
        findTarget();
        fireAtTarget();
    }

    private void fireAtTarget()
    {
        // An idle shape means findTarget found nothing this update, so there is nothing to fire
        // at.
        if (shape == idleMode)
        {
            return;
        }
        // Firing is tied to animation frame 1, so at most one shot leaves per update while that
        // frame is shown.
        if (this.frame == 1)
        {
            int shotShape = 0;
            int shotSpeed = 0;

            // If kind is 0 or outside 1..3, the shot is spawned with shape and speed 0.
            switch (kind)
            {
                case 1:
                    shotShape = shotShapeA;
                    shotSpeed = shotSpeedA;
                    break;

                case 2:
                    shotShape = shotShapeB;
                    shotSpeed = shotSpeedB;
                    break;

                case 3:
                    shotShape = shotShapeC;
                    shotSpeed = shotSpeedC;
                    break;
            }
            // The shot aims at the target's X and at its posY shifted by half its boxTop offset.
            if (target != null)
                this.scene.spawnCarriedAimedShot(shotShape, shotSpeed, this.posX + muzzleX, this.posY + muzzleY, target.posX,
                        target.posY + ((target.boxTop / 2) << 10), this);
        }

    }

    private void findTarget()
    {
        // This is the search range, 240<<10. Only candidates ahead of the turret and nearer than
        // this are kept.
        int closestDist = 245760;
        target = null;
        for (int index = 0; index < GameScene.actors.length; index++)
        {
            if (GameScene.actors[index] != null && GameScene.actors[index].active && GameScene.actors[index].visible
                    && (GameScene.actors[index] instanceof EnemySprite || GameScene.actors[index] instanceof EnemyActor
                            || GameScene.actors[index] instanceof Bullet || GameScene.actors[index] instanceof TimedStage
                            || GameScene.actors[index] instanceof Boss || GameScene.actors[index] instanceof BossController))
            {
                int dist;
                dist = GameScene.actors[index].posX - posX;
                // When the turret is not flipped, only actors to the right (dist > 0) count. The
                // smallest positive dist wins.
                if (!this.flipped)
                {
                    if (dist > 0 && dist < closestDist)
                    {
                        closestDist = dist;
                        target = GameScene.actors[index];
                    }
                }
                else
                {
                    // When the turret is flipped, only actors to the left count, and they are
                    // compared by absolute distance. The initial 245760 still works as the range
                    // limit through Math.abs.
                    if (dist < 0 && Math.abs(dist) < Math.abs(closestDist))
                    {
                        closestDist = dist;
                        target = GameScene.actors[index];
                    }
                }
            }
        }
        // The shape is changed only when it differs, and the camera actor's flagBits are carried
        // over.
        if (target != null)
        {
            if (shape != alertMode)
            {
                this.applyFlags(alertMode | this.scene.cameraActor.flagBits);
            }
        }
        else
        {
            if (shape != idleMode)
            {
                this.applyFlags(idleMode | this.scene.cameraActor.flagBits);
            }
        }
    }

    /**
     * Must run before turrets update, or the built-in defaults stay in use.
     */
    public static final void loadParams()
    {
        String paramData = MathUtil.readResource("/res/param.bin", Sprite.PARAMS_TURRET);
        // Params 0..3 and the shot speeds are shifted into <<10 units. Shapes, counts and kind
        // are used as read.
        followOffsetX = MathUtil.readParam(paramData, 0) << 10;
        followOffsetY = MathUtil.readParam(paramData, 1) << 10;
        muzzleX = MathUtil.readParam(paramData, 2) << 10;
        muzzleY = MathUtil.readParam(paramData, 3) << 10;

        shotShapeA = MathUtil.readParam(paramData, 4);
        shotSpeedA = MathUtil.readParam(paramData, 5) << 10;
        shotCountA = MathUtil.readParam(paramData, 6);

        shotShapeB = MathUtil.readParam(paramData, 7);
        shotSpeedB = MathUtil.readParam(paramData, 8) << 10;

        shotCountB = MathUtil.readParam(paramData, 9);

        shotShapeC = MathUtil.readParam(paramData, 10);
        shotSpeedC = MathUtil.readParam(paramData, 11) << 10;

        shotCountC = MathUtil.readParam(paramData, 12);
        kind = MathUtil.readParam(paramData, 13);
    }

    public static final void setKind(int kind)
    {
        TurretSprite.kind = kind;
    }

    public static final int getKind()
    {
        return kind;
    }

}
