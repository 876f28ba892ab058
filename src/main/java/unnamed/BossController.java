/*
 * Runs a boss enemy as a tick-driven state machine. updateState dispatches on state through a
 * fixed cycle: 0 to 2 wind up and fire a shot burst, 3 and 4 place hand sprites and a twin blast,
 * 5 to 8 are timed waits, 9 and 10 are a leftward lunge and return, and 11 goes back to 0. Most
 * phases end when the inherited timer from startTimer expires, and counter is shared by several
 * phases. renderBlasts draws the blasts and tests them against the player. onHit switches to state
 * 12, which sprays bursts until the boss is no longer visible and then removes it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Boss enemy driven by a timed attack state machine; tuning values are read from
 * {@code /res/param.bin} by {@link #loadParams()}.
 */
public final class BossController extends Sprite {
    /**
     * Every tuning value is static, so all instances share it and loadParams overwrites most of
     * them. Distances and speeds are in 1/1024 pixel units, so moveStep 5120 is 5 px per step.
     */
    public static int baseHealth = 100;
    public static int moveStep = 5120;
    /**
     * Margin used by checkJumpRange and finishLunge: the boss follows the scroll only while posX
     * plus this stays within cameraX plus 240 px. 35840 is 35 px.
     */
    public static int jumpLimit = 35840;
    public static int windupTime = 50;
    public static int chargeCount = 5;
    public static int chargeTime = 5;
    public static int lungeTime = 15;
    public static int stunTime = 23;
    public static int burstTime = 5;
    public static int dashTime = 15;
    public static int dashSpeedTime = 5;
    public static int recoverTime = 7;
    public static int recoverBursts = 3;
    public static int retreatTime = 3;
    /**
     * It is negative, so state 9 moves the boss left; startLunge later negates it to head back
     * right.
     */
    public static int lungeSpeed = -2048;
    public static int hitWidth = 15;
    public static int hitHeight = 15;
    public static int hitTailLength = 100;
    public static int hitTailHeight = 10;
    /**
     * Blast colours passed to BubbleEffect.drawBubble; loadParams sets neither colour, nor
     * windupTime, lungeTime or deathScore.
     */
    public static int whiteColor = 16777215;
    public static int flashColor = 9614066;
    /**
     * These are the blast centre offsets from the boss, copied into the effect fields in state 4.
     * -87040 and 87040 put the blasts 85 px above and below.
     */
    public static int blastX1 = -29696;
    public static int blastX2 = -26624;
    public static int blastY1 = -87040;
    public static int blastY2 = 87040;
    public static int burstCount = 6;
    public static int burstInterval = 6;
    public static int shotType = 0;
    public static int shotSpeed = 6144;
    public static int handOffsetX = -16384;
    public static int handOffsetY = -19456;
    public static int spreadInterval = 15;
    public static int effectType = 0;
    public static int effectSize = 6144;
    public static int effectOffsetX = -20480;
    public static int effectOffsetY = -20480;
    public static int deathScore = 4000;
    /**
     * enterCharge sets this in state 5, and each started updateState clears it first. It stays
     * true only from an update in state 5 until the next update.
     */
    public static boolean isCharging;
    /**
     * Current phase, 0 to 12. Each phase method sets the next value, and only onHit sets 12.
     */
    private int state;
    /**
     * finishLunge reads the value left by the last checkJumpRange, since states 9 and 10 skip that
     * call.
     */
    private int jumpRange;
    private boolean movingUp;
    private boolean canLunge;
    /**
     * Countdown reloaded from burstCount, chargeCount and chargeTime on entry to states 2, 4 and
     * 6.
     */
    private int counter;
    /**
     * Current blast geometry: centre offsets in 1/1024 px from the boss, sizes in pixels.
     * updateRetreat resets it and enterCharge shrinks it.
     */
    private int effectX1;
    private int effectY1;
    private int effectX2;
    private int effectY2;
    private int effectSizeCur;
    private int effectHeightCur;
    private int effectTailLength;
    private int effectTailHeight;
    /**
     * Helper sprites of type 50 taken from the scene. A phase that creates them clears looping and
     * nulls the field when it ends, so a later phase can fetch new ones.
     */
    private Sprite handSprite;
    private Sprite otherHandSprite;
    /**
     * Stays false until the first update that sees visible set; step moves nothing until then.
     */
    private boolean started = false;
    /**
     * Last instance whose loadData ran.
     */
    public static BossController instance;
    private int dyingBursts;

    public BossController(final int type, final SpriteData data) {
        super(type, data);
    }

    public final boolean loadData(final byte[] data) {
        super.loadData(data);
        // Starts moving up, with negative speedY and movingUp true, the same setup resetState
        // gives state 0.
        this.speedY = -BossController.moveStep;
        this.state = 0;
        // Health comes from param entry 0 (baseHealth).
        this.health = BossController.baseHealth;
        this.movingUp = true;
        this.canLunge = false;
        BossController.isCharging = false;
        this.applyFlags(Integer.MIN_VALUE);
        BossController.instance = this;
        this.started = false;
        return true;
    }

    public final void updateState() {
        // The tick that first sees visible only sets started; the state machine runs from the next
        // tick.
        if (!started) {
            if (visible) {
                started = true;
            }
            return;
        }

        BossController.isCharging = false;
        switch (this.state) {
            // States 0 to 2 bounce vertically. From state 3 on, startRetreat zeroes speedY, and
            // vertical motion stays off until resetState restarts it.
            case 0:
                this.checkJumpRange();
                this.bounceVertical();
                this.startWindup();
                break;

            case 1:
                this.checkJumpRange();
                this.bounceVertical();
                this.waitWindup();
                break;

            case 2:
                this.checkJumpRange();
                this.bounceVertical();
                this.fireBurst();
                break;

            case 3:
                this.checkJumpRange();
                this.startRetreat();
                break;

            case 4:
                this.checkJumpRange();
                this.updateRetreat();
                break;

            case 7:
                this.checkJumpRange();
                this.startDash();
                break;

            case 5:
                this.checkJumpRange();
                this.enterCharge();
                break;

            case 6:
                this.checkJumpRange();
                this.chargeWait();
                break;

            case 8:
                this.checkJumpRange();
                this.startStun();
                break;
            // States 9 and 10 skip checkJumpRange, so the scroll speed does not overwrite the
            // lunge speed set by startStun and startLunge.
            case 9:
                this.startLunge();
                break;

            case 10:
                this.finishLunge();
                break;

            case 11:
                this.checkJumpRange();
                this.resetState();
                break;
            case 12: // dying
                this.checkJumpRange();
                this.updateDying();
                break;
        }

        // Body contact hurts the player in every state except dying.
        if (this.state != 12) {
            this.checkHits();
        }
    }

    public final void step() {
        if (!started) {
            return;
        }

        advanceFrame();
        posX += speedX;
        posY += speedY;
    }

    /**
     * Clips to screen rows 23 to 310 and converts each blast centre from a fixed-point offset to
     * screen pixels. It draws both blasts, then tests both, so blast damage happens as part of
     * drawing.
     */
    public final void renderBlasts(final Graphics graphics) {
        graphics.setClip(0, 23, 240, 288);

        {
            // The shift applies to the whole sum. Example: posX 200 px, cameraX 0 and effectX1 -29
            // px give screenX1 171.
            final int screenX1 = this.posX - viewport.cameraX + this.effectX1 >> 10;
            final int screenY1 = this.posY - viewport.cameraY + this.effectY1 >> 10;

            BubbleEffect.drawBubble(graphics, screenX1, screenY1, this.effectSizeCur, this.effectHeightCur,
                    this.effectTailLength, this.effectTailHeight, BossController.whiteColor, BossController.flashColor, 2, 1);

            final int screenX2 = this.posX - viewport.cameraX + this.effectX2 >> 10;
            final int screenY2 = this.posY - viewport.cameraY + this.effectY2 >> 10;
            BubbleEffect.drawBubble(graphics, screenX2, screenY2, this.effectSizeCur, this.effectHeightCur,
                    this.effectTailLength, this.effectTailHeight, BossController.whiteColor, BossController.flashColor, 2, 1);

            this.hitTestBlast(screenX1, screenY1, this.effectSizeCur, this.effectHeightCur, this.effectTailLength, this.effectTailHeight, 1);
            this.hitTestBlast(screenX2, screenY2, this.effectSizeCur, this.effectHeightCur, this.effectTailLength, this.effectTailHeight, 1);
        }
    }

    /**
     * Tests two rectangles in world pixels against the player: ovalWidth by ovalHeight ending at
     * the blast's left edge, and tailLength by tailHeight shifted up 23 px.
     */
    private void hitTestBlast(final int cx, final int cy,
                              final int ovalWidth, final int ovalHeight, final int tailLength, final int tailHeight, final int damage) {
        // Adds the camera back to convert the screen coordinates from renderBlasts into world pixels.
        final int left = cx - ovalWidth / 2 + (this.scene.canvas.cameraX >> 10);
        final int top = cy - ovalHeight / 2 + (this.scene.canvas.cameraY >> 10);
        final int bottom = top + ovalHeight;
        final int right = cx + ovalWidth / 2 + (this.scene.canvas.cameraX >> 10);
        final int tailTop = cy - tailHeight / 2 - 23 + (this.scene.canvas.cameraY >> 10);
        final int tailBottom = tailTop + tailHeight;
        // Example: cx 100, ovalWidth 15 and cameraX 0 give left 93, so the first rectangle spans x
        // 78 to 93. With tailLength 100 the tail spans x -8 to 92. Each overlapping call costs 1
        // health.
        if (this.scene.cameraActor.overlapsRect(left - ovalWidth, top, left, bottom)
                || this.scene.cameraActor.overlapsRect(right - ovalWidth - tailLength, tailTop, right - ovalWidth, tailBottom)) {
            this.scene.cameraActor.takeDamage(1);
            if (this.scene.cameraActor.getHealth() == 0) {
                this.scene.cameraActor.onHit();
            }
        }
    }

    /**
     * Starts the death sequence: it stops horizontal motion, sinks 2 px per step, clears looping
     * on both helper sprites and adds deathScore once per call.
     */
    public final void onHit() {
        this.speedX = 0;
        this.speedY = 2048;
        this.state = 12;
        this.startTimer(6);
        this.dyingBursts = 0;
        if (this.handSprite != null) {
            this.handSprite.looping = false;
            this.handSprite = null;
        }
        if (this.otherHandSprite != null) {
            this.otherHandSprite.looping = false;
            this.otherHandSprite = null;
        }
        GameLevel.addScore(BossController.deathScore);
    }

    public final void updateDying() {
        // While still visible, a grid of bursts is sprayed each time the timer of 6 expires;
        // tryFireGrid restarts that timer.
        if (this.visible) {
            if (this.tryFireGrid(3)) {
                ++this.dyingBursts;
            }
        } else {
            // Once no longer visible, the boss places one type-51 actor at its position and drops
            // itself. If findActor gives none, only the drop happens.
            final Sprite sprite;
            if ((sprite = this.scene.findActor(51, -1)) != null) {
                sprite.posX = this.posX;
                sprite.posY = this.posY;
                sprite.applyFlags(3);
                sprite.looping = false;
            }
            this.scene.dropActor(this.slot);
        }
    }

    /**
     * x and y are screen pixels; the camera is added back after shifting, so the sprite lands at
     * world coordinates.
     */
    public final void spawnBurst(final int x, final int y, final int spreadX, final int spreadY, final int flagRange) {
        // The point is offset by a random part of each spread, then shifted to fixed point before
        // the camera is added.
        final int cellX = x + MathUtil.random(spreadX);
        final int cellY = y + MathUtil.random(spreadY);
        final int fixedX = cellX << 10;
        final int fixedY = cellY << 10;
        final int flags = MathUtil.random(flagRange);
        final Sprite sprite;
        // When findActor returns null nothing is spawned. Otherwise the actor starts on a random
        // frame of its sequence with looping cleared.
        if ((sprite = this.scene.findActor(51, -1)) != null) {
            sprite.posY = fixedY + viewport.cameraY;
            sprite.posX = fixedX + viewport.cameraX;
            sprite.applyFlags(flags);
            sprite.frame = MathUtil.random(SpriteData.get(sprite.type).getSequenceLength(sprite.shape) - 1);
            sprite.looping = false;
        }
    }

    public final boolean tryFireGrid(final int flagRange) {
        if (this.isTimedOut()) {
            final int screenX = this.posX - this.viewport.cameraX >> 10;
            final int screenY = this.posY - this.viewport.cameraY >> 10;
            // The boss box grows 20 px per side, so with boxRight at least boxLeft each axis spans
            // at least 40 px and each cell is at least 13 px. Because 4 cells always exceed the
            // span, each axis gets exactly four positions. Example: 80 px gives cells of 26 at
            // offsets 0, 26, 52 and 78, so 16 bursts in all.
            final int left = screenX + this.boxLeft - 20;
            final int right = screenX + this.boxRight + 20;
            final int top = screenY + this.boxTop - 20;
            final int bottom = screenY + this.boxBottom + 20;
            final int cellWidth = (right - left) / 3;
            final int cellHeight = (bottom - top) / 3;
            for (int row = top; row <= bottom; row += cellHeight) {
                for (int col = left; col <= right; col += cellWidth) {
                    this.spawnBurst(col, row, cellWidth, cellHeight, flagRange);
                }
            }
            this.startTimer(6);
            return true;
        }
        return false;
    }

    /**
     * In level states 1 to 4 the boss rides the viewport offset while posX plus jumpLimit stays
     * within cameraX plus 240 px, and stops horizontally beyond. Example: with cameraX 0, posX 200
     * px gives 235 and follows; 210 px gives 245 and speedX becomes 0. Other level states leave
     * speedX as it was.
     */
    private void checkJumpRange() {
        final int levelState = GameLevel.currentState();
        final int limitX = this.viewport.cameraX + 245760;
        this.jumpRange = BossController.jumpLimit;
        if (levelState == 2 || levelState == 1 || levelState == 3 || levelState == 4) {
            if (this.posX + this.jumpRange <= limitX) {
                this.speedX = this.viewport.getOffset();
            } else {
                this.speedX = 0;
            }
        }
    }

    /**
     * Bounces between screen rows 112 px and 216 px. movingUp is true while speedY is negative,
     * which moves the boss up the screen.
     */
    private void bounceVertical() {
        final int topY = this.viewport.cameraY + 114688;
        final int bottomY = 221184 + this.viewport.cameraY;
        // speedY changes only once a bound is crossed, so the boss can pass a bound by less than
        // one moveStep before turning.
        if (this.movingUp) {
            if (this.posY < topY) {
                this.speedY = BossController.moveStep;
                this.movingUp = false;
            }
        } else if (this.posY > bottomY) {
            this.speedY = -BossController.moveStep;
            this.movingUp = true;
        }
    }

    private void startWindup() {
        // State 0 lasts one tick. It places a hand sprite at the hand offset if none is held, then
        // moves to state 1 with a windupTime timer.
        if (this.handSprite == null) {
            this.handSprite = this.scene.findActor(50, -1);
            this.handSprite.posX = this.posX + BossController.handOffsetX;
            this.handSprite.posY = this.posY + BossController.handOffsetY;
            this.handSprite.applyFlags(-2147483646);
        }

        this.state = 1;
        this.startTimer(BossController.windupTime);
    }

    private void waitWindup() {
        // Keeps the hand on the boss during the wind-up, then releases it and loads burstCount
        // shots for state 2.
        if (this.handSprite != null) {
            this.handSprite.posX = this.posX + BossController.handOffsetX;
            this.handSprite.posY = this.posY + BossController.handOffsetY;
        }

        if (this.isTimedOut()) {
            this.handSprite.looping = false;
            this.handSprite = null;
            this.state = 2;
            this.counter = BossController.burstCount;
            this.startTimer(BossController.burstInterval);
        }
    }

    private void fireBurst() {
        // Each expiry fires one shot at angle 180 from the hand offset. The expiry that fires the
        // last shot also drops counter to 0 and switches to state 3 in the same call. A burstCount
        // of 0 switches at the first expiry without firing.
        if (this.isTimedOut()) {
            if (this.counter > 0) {
                this.scene.spawnShotAtAngle(
                        BossController.shotType | 0x80000000,
                        180, BossController.shotSpeed, 0, 0, BossController.shotSpeed,
                        this.posX + BossController.handOffsetX, this.posY + BossController.handOffsetY,
                        null);
                this.startTimer(BossController.burstInterval);
                --this.counter;
            }
            if (this.counter <= 0) {
                this.state = 3;
                this.applyFlags(-2147483647);
                this.startTimer(BossController.stunTime);
            }
        }
    }

    /**
     * Four shots of effectType from the effect offset at angles 95, 135, 225 and 265, two pairs
     * mirrored about 180.
     */
    private void fireSpread() {
        this.scene.spawnShotAtAngle(BossController.effectType,
                95, BossController.effectSize,
                0, 0, BossController.effectSize,
                this.posX + BossController.effectOffsetX,
                this.posY + BossController.effectOffsetY,
                null);

        this.scene.spawnShotAtAngle(BossController.effectType,
                135, BossController.effectSize,
                0, 0, BossController.effectSize,
                this.posX + BossController.effectOffsetX,
                this.posY + BossController.effectOffsetY,
                null);

        this.scene.spawnShotAtAngle(BossController.effectType,
                225, BossController.effectSize,
                0, 0, BossController.effectSize,
                this.posX + BossController.effectOffsetX,
                this.posY + BossController.effectOffsetY,
                null);

        this.scene.spawnShotAtAngle(BossController.effectType,
                265, BossController.effectSize,
                0, 0, BossController.effectSize,
                this.posX + BossController.effectOffsetX,
                this.posY + BossController.effectOffsetY,
                null);
    }

    private void startRetreat() {
        // Holds still vertically for the stunTime set by fireBurst. Then it enters state 4 with
        // counter chargeCount and places two hand sprites, 98 px above and 73 px below the boss.
        this.speedY = 0;
        if (this.isTimedOut()) {
            this.state = 4;
            this.applyFlags(-2147483646);
            this.counter = BossController.chargeCount;
            this.startTimer(BossController.burstTime);
            if (this.handSprite == null) {
                this.handSprite = this.scene.findActor(50, -1);
                this.handSprite.posX = this.posX - 27648;
                this.handSprite.posY = this.posY - 100352;
                this.handSprite.applyFlags(-2147483645);

            }
            if (this.otherHandSprite == null) {
                this.otherHandSprite = this.scene.findActor(50, -1);
                this.otherHandSprite.posX = this.posX - 21504;
                this.otherHandSprite.posY = this.posY + 74752;
                this.otherHandSprite.applyFlags(-2147483645);
            }
        }
    }

    private void updateRetreat() {
        if (this.handSprite != null) {
            this.handSprite.posX = this.posX - 27648;
            this.handSprite.posY = this.posY - 100352;
        }

        if (this.otherHandSprite != null) {
            this.otherHandSprite.posX = this.posX - 21504;
            this.otherHandSprite.posY = this.posY + 74752;
        }
        // While counter is positive, each burstTime expiry restores the blast geometry. The expiry
        // after that releases both hands and moves to state 5 with a dashTime timer.
        if (this.isTimedOut()) {
            if (this.counter > 0) {
                this.startTimer(BossController.burstTime);
                --this.counter;
                // Each call resets the blast geometry that enterCharge shrinks.
                this.effectX1 = blastX1;
                this.effectX2 = blastX2;
                this.effectY1 = blastY1;
                this.effectY2 = blastY2;
                this.effectSizeCur = hitWidth;
                this.effectHeightCur = hitHeight;
                this.effectTailLength = hitTailLength;
                this.effectTailHeight = hitTailHeight;
            } else {
                this.handSprite.looping = false;
                this.otherHandSprite.looping = false;
                this.handSprite = null;
                this.otherHandSprite = null;
                this.state = 5;
                this.applyFlags(-2147483645);
                this.startTimer(BossController.dashTime);
            }
        }
    }

    public static final BossController getInstance() {
        return BossController.instance;
    }

    /**
     * Until the dashTime timer expires, each call moves the upper blast down 5 px and the lower
     * blast up 3 px and shrinks every size by 1. Example: effectY1 goes from -85 px to -80 px
     * after one call.
     */
    public final void enterCharge() {
        BossController.isCharging = true;
        if (this.isTimedOut()) {
            this.state = 6;
            this.applyFlags(-2147483644);
            this.counter = BossController.chargeTime;
            this.startTimer(BossController.dashSpeedTime);
        } else {
            this.effectY1 += 5120;
            this.effectY2 -= 3072;
            --this.effectSizeCur;
            --this.effectHeightCur;
            --this.effectTailLength;
            --this.effectTailHeight;
        }
    }

    private void chargeWait() {
        // Waits chargeTime further dashSpeedTime periods, then moves to state 7 with a recoverTime
        // timer.
        if (this.isTimedOut()) {
            if (this.counter > 0) {
                this.startTimer(BossController.dashSpeedTime);
                --this.counter;
            } else {
                this.state = 7;
                this.applyFlags(-2147483643);
                this.startTimer(BossController.recoverTime);
            }
        }
    }

    private void startDash() {
        // State 7 only waits recoverTime; state 8 then starts a recoverBursts timer.
        if (this.isTimedOut()) {
            this.state = 8;
            this.applyFlags(-2147483642);
            this.startTimer(BossController.recoverBursts);
        }
    }

    private void startStun() {
        // After recoverBursts expires, the boss heads left at lungeSpeed, and state 9 does not
        // call checkJumpRange to change that.
        if (this.isTimedOut()) {
            this.state = 9;
            this.applyFlags(-2147483641);
            this.speedX = BossController.lungeSpeed;
        }
    }

    private void startLunge() {
        // Turns round once within 50 px of the left screen edge: speed is negated and
        // GameLevel.fireDelay added. Example: lungeSpeed -2 px and fireDelay 0 give +2 px per
        // step.
        final int cameraX = this.viewport.cameraX;
        if (this.posX <= cameraX + 51200 && !this.canLunge) {
            this.state = 10;
            this.speedX = -this.speedX + GameLevel.fireDelay;
            this.startTimer(BossController.lungeTime);
            if (this.handSprite == null) {
                this.handSprite = this.scene.findActor(50, -1);
                this.handSprite.posX = this.posX + BossController.effectOffsetX;
                this.handSprite.posY = this.posY + BossController.effectOffsetY;
                this.handSprite.applyFlags(-2147483646);
            }
        }
    }

    /**
     * Fires the four-way spread every spreadInterval ticks after the lunge timer, until the boss is
     * back at the right edge.
     */
    private void finishLunge() {
        final int limitX = this.viewport.cameraX + 245760;
        if (this.handSprite != null) {
            this.handSprite.posX = this.posX + BossController.effectOffsetX;
            this.handSprite.posY = this.posY + BossController.effectOffsetY;
        }

        if (this.isTimedOut()) {
            if (this.handSprite != null) {
                this.handSprite.looping = false;
                this.handSprite = null;
            }

            this.fireSpread();
            this.startTimer(BossController.spreadInterval);
        }
        // The return ends once posX plus jumpRange reaches cameraX plus 240 px. checkJumpRange
        // then resets speedX before state 11 waits retreatTime.
        if (this.posX + this.jumpRange >= limitX) {
            this.checkJumpRange();
            this.canLunge = false;
            this.state = 11;
            this.applyFlags(-2147483640);
            this.startTimer(BossController.retreatTime);
        }
    }

    private void resetState() {
        // Restores the state 0 setup, so the next tick starts a new wind-up.
        if (this.isTimedOut()) {
            this.state = 0;
            this.applyFlags(Integer.MIN_VALUE);
            this.speedY = -BossController.moveStep;
            this.movingUp = true;
        }
    }

    public final void checkHits() {
        // Builds the player's box in world pixels from its fixed-point position. Each overlapping
        // tick costs 10 health, ten times a blast hit.
        final int left = (this.scene.cameraActor.posX >> 10) + this.scene.cameraActor.boxLeft;
        final int right = (this.scene.cameraActor.posX >> 10) + this.scene.cameraActor.boxRight;
        final int top = (this.scene.cameraActor.posY >> 10) + this.scene.cameraActor.boxTop;
        final int bottom = (this.scene.cameraActor.posY >> 10) + this.scene.cameraActor.boxBottom;
        if (this.overlapsRect(left, top, right, bottom)) {
            this.scene.cameraActor.takeDamage(10);
            if (this.scene.cameraActor.getHealth() == 0) {
                this.scene.cameraActor.onHit();
            }
        }
    }

    public static final void loadParams() {
        // Entries are read by position, so the order of readParam calls is the file layout. 0 to
        // 20 hold movement, timing, shot and hit values, 23 to 26 are read and discarded, and 27
        // to 37 hold hand, blast and spread values.
        final String params = MathUtil.readResource("/res/param.bin", Sprite.PARAMS_BOSS_CONTROLLER);

        int i = 0;
        BossController.baseHealth = MathUtil.readParam(params, i);
        // The shift turns file pixels into the 1/1024 fixed point used for positions and speeds;
        // counts and times are stored as read.
        BossController.moveStep = MathUtil.readParam(params, ++i) << 10;
        BossController.jumpLimit = MathUtil.readParam(params, ++i) << 10;

        BossController.burstCount = MathUtil.readParam(params, ++i);
        BossController.chargeCount = MathUtil.readParam(params, ++i);
        BossController.chargeTime = MathUtil.readParam(params, ++i);
        BossController.burstInterval = MathUtil.readParam(params, ++i);

        BossController.stunTime = MathUtil.readParam(params, ++i);
        BossController.burstTime = MathUtil.readParam(params, ++i);
        BossController.dashTime = MathUtil.readParam(params, ++i);
        BossController.dashSpeedTime = MathUtil.readParam(params, ++i);
        BossController.recoverTime = MathUtil.readParam(params, ++i);
        BossController.recoverBursts = MathUtil.readParam(params, ++i);
        BossController.retreatTime = MathUtil.readParam(params, ++i);

        BossController.shotType = MathUtil.readParam(params, ++i);
        BossController.shotSpeed = MathUtil.readParam(params, ++i) << 10;

        BossController.lungeSpeed = MathUtil.readParam(params, ++i) << 10;
        BossController.hitWidth = MathUtil.readParam(params, ++i);
        BossController.hitHeight = MathUtil.readParam(params, ++i);
        // The tail length is stored doubled, so a file value of 50 gives a 100 px tail.
        BossController.hitTailLength = MathUtil.readParam(params, ++i) * 2;
        BossController.hitTailHeight = MathUtil.readParam(params, ++i);

        // entries 21 and 22 are not read
        i += 2;

        MathUtil.readParam(params, ++i);
        MathUtil.readParam(params, ++i);
        MathUtil.readParam(params, ++i);
        MathUtil.readParam(params, ++i);

        BossController.handOffsetX = MathUtil.readParam(params, ++i) << 10;
        BossController.handOffsetY = MathUtil.readParam(params, ++i) << 10;

        BossController.blastX1 = MathUtil.readParam(params, ++i) << 10;
        BossController.blastX2 = MathUtil.readParam(params, ++i) << 10;
        BossController.blastY1 = MathUtil.readParam(params, ++i) << 10;
        BossController.blastY2 = MathUtil.readParam(params, ++i) << 10;

        BossController.spreadInterval = MathUtil.readParam(params, ++i);
        BossController.effectType = MathUtil.readParam(params, ++i);
        BossController.effectSize = MathUtil.readParam(params, ++i) << 10;
        BossController.effectOffsetX = MathUtil.readParam(params, ++i) << 10;
        BossController.effectOffsetY = MathUtil.readParam(params, ++i) << 10;
    }
}
