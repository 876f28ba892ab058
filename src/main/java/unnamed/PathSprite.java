/*
 * Moves the sprite through a list of points, going forward and then back again, and reports how
 * another sprite touches it. Once it is visible, updateState waits 30 ticks and then drives
 * updatePath on every update. updatePath cycles through three states: pick a target point, aim the
 * velocity and limits at it, then wait for arrival. step() records the speed and position at the
 * start of the move. steerAround later uses that record to sweep this sprite's box against a
 * follower's box.
 */
package unnamed;

/**
 * Sprite that moves back and forth along the path points stored in its actor definition.
 */
public final class PathSprite extends Sprite
{
    /**
     * Holds the last side code computed by steerAround (0 to 4). It is cleared to 0 before each
     * new result is written.
     */
    public int steerCode;

    /**
     * This field and the three after it are filled by step() just before super.step(). They give
     * steerAround this sprite's speed and position from before the current move.
     */
    public int stepSpeedX;

    public int stepSpeedY;

    public int stepStartX;

    public int stepStartY;

    private int pathX;

    private int pathY;

    /**
     * Values 0 to 6 select a point pair at actorDefs offsets 7+2*i and 8+2*i. The value -1 selects
     * the point read through MathUtil.readValue instead.
     */
    private int pathIndex;

    /**
     * Either +1 or -1. It is added to pathIndex each time a point is reached, and it flips at the
     * turn-back points.
     */
    private int pathStep;

    /**
     * 0 means pick the next point, 1 means aim at it, and 2 means travel until clampToLimits
     * returns true.
     */
    private int pathState;

    private static int moveSpeed = 6144;

    /**
     * 0 waits for visibility, 1 waits for the 30-tick timer, and 2 follows the path. Phase 2 is
     * never left except through loadData.
     */
    private int phase;

    public PathSprite(int sprId, SpriteData sprData)
    {
        super(sprId, sprData);
    }

    public final void updateState()
    {
        switch (phase)
        {
            case 0:
                if (this.visible)
                {
                    startTimer(30);
                    this.phase++;
                    return;
                }
                break;
            case 1:
                if (isTimedOut())
                {
                    this.phase++;
                    return;
                }
                break;
            case 2:
                updatePath();
                break;
        }
    }

    /**
     * The snapshot must be taken before super.step() changes posX and speedX. Otherwise
     * steerAround would sweep from the position after the move.
     */
    public final void step()
    {
        this.stepSpeedX = speedX;
        this.stepSpeedY = speedY;
        this.stepStartX = posX;
        this.stepStartY = posY;

        super.step();
    }

    /**
     * Sweeps both bounding boxes in a few sub-steps to find the side on which
     * followSpr meets this sprite: 1 or 2 for vertical contact, 3 or 4 for
     * horizontal contact, 0 for none.
     */
    public final int steerAround(Sprite followSpr)
    {
        int followVY;
        int contactAxis = 0;
        GameLevel player;
        int deltaX;
        int deltaY;
        int absDeltaX;
        int absDeltaY;
        int followSubStepX;
        int followSubStepY;
        int subStepX;
        int subStepY;
        int subSteps;
        int curBoxLeft;
        int curBoxRight;
        int curBoxTop;
        int curBoxBottom;
        int followBoxLeft;
        int followBoxRight;
        int followBoxTop;
        int followBoxBottom;
        int oldFollowBoxLeft;
        int oldFollowBoxRight;
        int oldFollowBoxTop;
        int oldFollowBoxBottom;
        int oldBoxLeft;
        int oldBoxRight;
        int oldBoxTop;
        int oldBoxBottom;
        int subStep;
        int side;

        followVY = followSpr.speedY;
        // While the camera actor's platform is this sprite and ridingPlatform is set, the follower's
        // vertical speed is taken as 10240 (10 units). The cast throws if cameraActor is not a
        // GameLevel.
        if ((((player = (GameLevel)this.scene.cameraActor).platform == this) && player.ridingPlatform))
            followVY = 10240;

        // Speeds are taken relative to this sprite. The size of each relative speed picks the
        // sub-step count, and its sign picks the side.
        deltaX = followSpr.speedX - this.stepSpeedX;
        deltaY = followVY - this.stepSpeedY;

        absDeltaX = (deltaX > 0) ? (deltaX) : (-deltaX);
        absDeltaY = (((deltaY) > 0) ? (deltaY) : (-deltaY));
        // With relative speeds above 48<<10 in X or 32<<10 in Y, four finer sub-steps are used.
        // For example, deltaX = 60000 gives 4 sub-steps, so a speed of 4096 moves 1024 per
        // sub-step.
        subSteps = 2;
        if (absDeltaX > 49152 || absDeltaY > 32768) {
            subSteps = 4;
        }

        subStepX = this.stepSpeedX / subSteps;
        subStepY = this.stepSpeedY / subSteps;
        // Box offsets are shifted left by 10 to match the scale of posX and posY. This sprite
        // starts from its snapshot, but the follower starts from its current position.
        curBoxLeft = this.stepStartX + (this.boxLeft << 10);
        curBoxRight = this.stepStartX + (this.boxRight << 10);
        curBoxTop = this.stepStartY + (this.boxTop << 10);
        curBoxBottom = this.stepStartY + (this.boxBottom << 10);

        followSubStepX = followSpr.speedX / subSteps;
        followSubStepY = followVY / subSteps;

        followBoxLeft = followSpr.posX + (followSpr.boxLeft << 10);
        followBoxRight = followSpr.posX + (followSpr.boxRight << 10);
        followBoxTop = followSpr.posY + (followSpr.boxTop << 10);
        followBoxBottom = followSpr.posY + (followSpr.boxBottom << 10);

        for (subStep = 0; subStep < subSteps; subStep++) {
            curBoxLeft += subStepX;
            curBoxRight += subStepX;
            curBoxTop += subStepY;
            curBoxBottom += subStepY;

            followBoxLeft += followSubStepX;
            followBoxRight += followSubStepX;
            followBoxTop += followSubStepY;
            followBoxBottom += followSubStepY;

            // The boxes do not overlap at this sub-step, so the sweep moves on. The first
            // overlapping sub-step ends the loop.
            if (((curBoxRight < followBoxLeft) || (curBoxLeft > followBoxRight))
                    || (((curBoxBottom < followBoxTop) || (curBoxTop > followBoxBottom)))) {
                continue;
            }

            // If there is no relative Y motion, the contact is taken as horizontal (5). If there
            // is no relative X motion, it is taken as vertical (6).
            if (deltaY == 0) {
                contactAxis = 5;
            } else if (deltaX == 0) {
                contactAxis = 6;
            } else {
                // The boxes are rebuilt as they were one sub-step earlier. Whichever axis already
                // overlapped then is not the axis the contact came across.
                oldFollowBoxLeft = followBoxLeft - followSubStepX;
                oldFollowBoxRight = followBoxRight - followSubStepX;
                oldFollowBoxTop = followBoxTop - followSubStepY;
                oldFollowBoxBottom = followBoxBottom - followSubStepY;

                oldBoxLeft = curBoxLeft - subStepX;
                oldBoxRight = curBoxRight - subStepX;
                oldBoxTop = curBoxTop - subStepY;
                oldBoxBottom = curBoxBottom - subStepY;

                if ((oldBoxRight >= oldFollowBoxLeft) && (oldBoxLeft <= oldFollowBoxRight)) {
                    if ((oldBoxBottom >= oldFollowBoxTop) && (oldBoxTop <= oldFollowBoxBottom)) {
                        // If both axes already overlapped, the larger relative speed decides. A
                        // larger Y gap rate gives horizontal contact, and otherwise vertical.
                        contactAxis = ((absDeltaY > absDeltaX) ? (5) : (6));
                    } else {
                        contactAxis = 6;
                    }
                } else {
                    contactAxis = 5;
                }
            }
            break;
        }

        side = 0;
        this.steerCode = 0;
        // Horizontal contact gives 4 when the follower moves left relative to this sprite, and 3
        // otherwise.
        if (contactAxis == 5) {
            side = ((deltaX < 0) ? (4) : (3));
        } else if (contactAxis == 6) {
            int ownTop = (this.stepStartY + (this.boxTop << 10));
            int followBottom = (followSpr.posY + (followSpr.boxBottom << 10));
            // 1 only when the follower moves down relative to this sprite and its bottom is at or
            // above this sprite's top at step start. Every other vertical contact gives 2.
            side = (((deltaY > 0) && (followBottom <= ownTop)) ? (1) : (2));
        }
        this.steerCode = side;
        return this.steerCode;
    }

    public final int getWeight()
    {
        return 0;
    }

    public final void updatePath()
    {
        switch (pathState)
        {
            case 0:
                if (pathIndex >= 0)
                {
                    // The stored value is in half-tile units. Multiplying by 2 and the tile size
                    // gives pixels, and the shift by 10 gives the position scale.
                    pathX = GameScene.actorDefs[this.slot][7 + 2
                            * pathIndex] * 2 * tileMap.tileWidth << 10;
                    // A negative X leaves pathState at 0, so the same point is read again on the
                    // next update.
                    if (pathX < 0)
                        return;
                    pathY = GameScene.actorDefs[this.slot][7 + 2 * pathIndex + 1] * 2
                            * tileMap.tileHeight << 10;

                }
                else
                {
                    pathX = MathUtil.readValue(GameScene.actorDefs[this.slot], 1, 2) << 10;
                    pathY = MathUtil.readValue(GameScene.actorDefs[this.slot], 3, 2) << 10;
                }

                this.pathState++;
                return;

            case 1:
                // Velocity and limits both aim at the chosen point from the current position, at
                // the fixed moveSpeed.
                setVelocityToward(posX, posY, pathX, pathY, moveSpeed);
                setLimits(pathX, pathY);
                this.pathState++;
                return;

            case 2:
                if (clampToLimits())
                {
                    pathIndex += pathStep;
                    // Turn back at the end of the point list or at a -1 marker
                    if ((2 * pathIndex > 13
                            || GameScene.actorDefs[this.slot][7 + 2 * pathIndex] == -1))
                    {
                        // Reaching index 6 with step +1 gives 7, which turns back to 5. This is
                        // because 2*7 > 13. The short-circuit skips reading past offset 20. A -1
                        // marker at index k gives k-2, because the sprite already stands at point
                        // k-1.
                        pathIndex -= 2;
                        pathStep = -1;
                    }
                    else if (pathIndex < -1)
                    {
                        // After the sprite arrives at the -1 point, the index becomes -2 and
                        // restarts forward at point 0.
                        pathIndex = 0;
                        pathStep = 1;
                    }
                    pathState = 0;
                }
                break;
        }
    }

    /**
     * Restarts the appearance wait and the path at point 0, moving forward.
     */
    public final boolean loadData(byte[] eventData)
    {
        super.loadData(eventData);
        this.pathState = 0;
        this.phase = 0;
        this.pathIndex = 0;
        this.pathStep = 1;
        return true;
    }
}
