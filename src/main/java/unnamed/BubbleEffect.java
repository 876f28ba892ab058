/*
 * Animates an oval bubble with a capsule-shaped tail beside the scene's camera actor, and damages
 * or removes enemy-type actors that it touches. It advances through the state field on each render
 * call. In state 0 the oval pulses up to maxSize and back to minSize, and then spawnSprites takes
 * two actors from the scene. In state 1 the oval throbs between two sizes, the tail lengthens, and
 * the two actors sweep apart and back, each getting its own bubble. In state 2 both actors are
 * dropped and GameLevel's phase is reset. Each drawn bubble is first tested by checkCollisions,
 * using the same rectangle it is drawn with.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BubbleEffect {

    /**
     * Pixels added to the tail each frame in state 1, capped at 240, so a tail starting at 0 is
     * full after 8 frames.
     */
    private static int tailGrowStep = 30;
    /**
     * The timer counts down from this value until it goes below zero, so each size in state 1 is
     * held for frameDelay + 1 = 3 frames.
     */
    private static int frameDelay = 2;
    /**
     * Horizontal pixels each spawned sprite moves per frame, shifted into fixed-point before it is
     * added.
     */
    private static int moveSpeed = 5;
    private static int defaultLineWidth = 3;
    private static int defaultSpan = 40;
    private int width = 10;
    private int height = 10;
    private int tailLength = 0;
    private int tailHeight = 0;
    private int lineWidth = 3;
    private int fillColor = 16777215;
    private int borderColor = 9614066;
    /**
     * The left sprite starts span / 2 pixels right of the base point, and reverses once it is a
     * full span right of it.
     */
    private int span;
    private GameScene scene;
    private Sprite leftSprite;
    private Sprite rightSprite;
    /**
     * Selects the handler in render: 0 pulse, 1 sweep, 2 finish.
     */
    private int state;
    /**
     * In state 0, 0 means growing and 1 shrinking; in state 1 it picks the contracted or expanded
     * size.
     */
    private int phase;
    /**
     * Pixel distance of the main bubble from the camera actor, applied to the right or, when
     * flipped, to the left.
     */
    private static int offsetX = 20;
    private static int offsetY = -5;
    private static int leftOffsetX = 10;
    private static int leftOffsetY = -2;
    private static int rightOffsetX = 10;
    private static int rightOffsetY = -2;
    private static int spriteOffsetX = 0;
    private static int spriteOffsetY = -20;
    private static int minSize = 10;
    private static int maxSize = 60;
    /**
     * Starting from a width of 10, the oval reaches 60 after 5 frames and takes 5 more to return
     * to 10.
     */
    private static int growSpeed = 10;
    private static int expandedSize = 30;
    private static int contractedSize = 20;
    private int frameTimer;
    /**
     * World X where the right sprite's sweep ends; it is shifted by the player's deltaX just as
     * the sprites are.
     */
    private int targetX;
    /**
     * Sign of each sprite's horizontal motion and of its vertical offset from baseY.
     */
    private int leftDirection;
    private int rightDirection;

    /**
     * Of owner, only its scene is kept; state and phase start at 0, so the first render begins
     * growing the oval.
     */
    public BubbleEffect(int initWidth, int initHeight, int initTailLength, int initTailHeight, int initLineWidth, int initFillColor, int initBorderColor, int reservedX, int reservedY, int reservedFlags, Sprite owner) {
        this.width = initWidth;
        this.height = initHeight;
        this.tailLength = initTailLength;
        this.tailHeight = initTailHeight;
        this.lineWidth = initLineWidth;
        this.fillColor = initFillColor;
        this.borderColor = initBorderColor;
        this.scene = owner.scene;
        this.span = defaultSpan;
        this.state = 0;
    }

    /**
     * The cast requires findActor(8, -1) to return a TurretSprite. With span 40, the left sprite
     * starts 20 px right of base and the right one 20 px left, on opposite sides of baseY because
     * their direction signs differ.
     */
    private void spawnSprites() {
        // positions are fixed-point with 10 fractional bits
        int baseX = this.scene.cameraActor.posX + (spriteOffsetX << 10);
        int baseY = this.scene.cameraActor.posY + (spriteOffsetY << 10);
        this.leftSprite = this.scene.findActor(8, -1);
        ((TurretSprite)this.leftSprite).disabled = true;
        this.leftDirection = 1;
        this.leftSprite.applyFlags(0);
        this.leftSprite.posX = baseX + (this.span / 2 << 10);
        // The left sprite's start is remembered as the point where the right sprite stops.
        this.targetX = this.leftSprite.posX;
        this.leftSprite.posY = baseY - this.leftDirection * (MathUtil.groundHeight(baseX >> 10, baseY >> 10, this.leftSprite.posX >> 10, this.span) << 10);
        // renderExpand draws from prevX/prevY, so seeding them makes the first frame draw at the
        // spawn point.
        this.leftSprite.prevX = this.leftSprite.posX;
        this.leftSprite.prevY = this.leftSprite.posY;
        this.rightSprite = this.scene.findActor(8, -1);
        ((TurretSprite)this.rightSprite).disabled = true;
        this.rightDirection = -1;
        this.rightSprite.applyFlags(0);
        this.rightSprite.posX = baseX - (this.span / 2 << 10);
        this.rightSprite.posY = baseY - this.rightDirection * (MathUtil.groundHeight(baseX >> 10, baseY >> 10, this.rightSprite.posX >> 10, this.span) << 10);
        this.rightSprite.prevX = this.rightSprite.posX;
        this.rightSprite.prevY = this.rightSprite.posY;
    }

    /**
     * The inner oval is border pixels smaller in total, leaving a ring about border / 2 wide on
     * each side; for example, width 60 with border 3 gives an inner width of 57.
     */
    public static final void drawRingOval(Graphics g, int centerX, int centerY, int ovalWidth, int ovalHeight, int innerColor, int outerColor, int border) {
        fillOval(g, centerX, centerY, ovalWidth, ovalHeight, outerColor);
        fillOval(g, centerX, centerY, ovalWidth - border, ovalHeight - border, innerColor);
    }

    public static final void fillOval(Graphics g, int centerX, int centerY, int ovalWidth, int ovalHeight, int color) {
        g.setColor(color);
        // The bounding box is centred by integer halving, so an odd size sits half a pixel toward
        // the top-left.
        g.fillArc(centerX - ovalWidth / 2, centerY - ovalHeight / 2, ovalWidth, ovalHeight, 0, 360);
    }

    /**
     * y is the top edge of the body, and round caps of diameter thickness are centred on both ends
     * of the span x to x + length.
     */
    public static final void drawCapsule(Graphics g, int x, int y, int length, int thickness, int innerColor, int outerColor, int border) {
        drawRingOval(g, x, y + thickness / 2, thickness, thickness, innerColor, outerColor, border);
        drawRingOval(g, x + length, y + thickness / 2, thickness, thickness, innerColor, outerColor, border);
        g.setColor(outerColor);
        g.fillRect(x, y, length, thickness);
        g.setColor(innerColor);
        g.fillRect(x + border / 2, y + border / 2, length - border, thickness - border);
        g.setColor(innerColor);
        // This fill spans the full length, painting over the caps' borders where they cross into
        // the body so the interior reads as one piece.
        g.fillRect(x, y + border / 2, length, thickness - border);
    }

    /**
     * With side 0 the tail starts at the oval's right edge and is vertically centred on y; side 1
     * mirrors it to end at the left edge.
     */
    public static final void drawBubble(Graphics g, int x, int y, int ovalWidth, int ovalHeight, int tailLength, int tailHeight, int innerColor, int outerColor, int border, int side) {
        if (side == 0) {
            drawCapsule(g, x + ovalWidth / 2, y - tailHeight / 2, tailLength, tailHeight, innerColor, outerColor, border);
            // The oval is drawn last so it covers the tail's inner cap.
            drawRingOval(g, x, y, ovalWidth, ovalHeight, innerColor, outerColor, border);
        } else {
            drawCapsule(g, x - ovalWidth / 2 - tailLength, y - tailHeight / 2, tailLength, tailHeight, innerColor, outerColor, border);
            drawRingOval(g, x, y, ovalWidth, ovalHeight, innerColor, outerColor, border);
        }
    }

    public final void render(Graphics g) {
        // State 2 runs finish and falls into the empty default; no handler here moves state past
        // 2.
        g.setClip(0, 23, 240, 288);
        switch(this.state) {
        case 0:
            this.updateAndRender(g);
            return;
        case 1:
            this.renderExpand(g);
            return;
        case 2:
            this.finish(g);
        default:
        }
    }

    /**
     * The size changes before drawing, so a frame always shows the updated size.
     */
    public final void updateAndRender(Graphics g) {
        switch(this.phase) {
        case 0:
            this.width += growSpeed;
            this.height += growSpeed;
            if (this.width >= maxSize) {
                this.width = maxSize;
                this.height = maxSize;
                this.phase = 1;
            }
            break;
        case 1:
            this.width -= growSpeed;
            this.height -= growSpeed;
            if (this.width <= minSize) {
                this.width = minSize;
                this.height = minSize;
                ++this.state;
                this.frameTimer = frameDelay;
                this.phase = 0;
                // Sprites are spawned as state 0 ends, so state 1 always has both of them.
                this.spawnSprites();
            }
        default:
        }

        int side = 0;
        // World pixels minus camera pixels gives screen X.
        int screenX = (this.scene.cameraActor.posX >> 10) - (this.scene.canvas.cameraX >> 10) + offsetX;
        if (this.scene.cameraActor.flipped) {
            side = 1;
            screenX = (this.scene.cameraActor.posX >> 10) - (this.scene.canvas.cameraX >> 10) - offsetX;
        }

        int screenY = (this.scene.cameraActor.posY >> 10) - (this.scene.canvas.cameraY >> 10) + offsetY;
        // Collision uses exactly the geometry passed to drawBubble.
        this.checkCollisions(screenX, screenY, side);
        drawBubble(g, screenX, screenY, this.width, this.height, this.tailLength, this.tailHeight, this.fillColor, this.borderColor, this.lineWidth, side);
    }

    public final void renderExpand(Graphics g) {
        GameLevel player = (GameLevel)this.scene.cameraActor;
        // Sprites and target move with the player so the sweep stays relative to them.
        this.leftSprite.posX += player.deltaX;
        this.rightSprite.posX += player.deltaX;
        this.targetX += player.deltaX;
        switch(this.phase) {
        case 0:
            // Phases 0 and 1 swap every 3 frames, so the oval alternates between 20 and 30 pixels.
            this.width = this.height = contractedSize;
            --this.frameTimer;
            if (this.frameTimer < 0) {
                this.frameTimer = frameDelay;
                ++this.phase;
            }
            break;
        case 1:
            this.width = this.height = expandedSize;
            --this.frameTimer;
            if (this.frameTimer < 0) {
                this.frameTimer = frameDelay;
                --this.phase;
            }
        default:
        }

        this.tailLength += tailGrowStep;
        if (this.tailLength > 240) {
            this.tailLength = 240;
        }

        // Tail height follows the current size: 10 when contracted, 15 when expanded.
        this.tailHeight = this.height / 2;
        int screenX = (player.posX >> 10) - (this.scene.canvas.cameraX >> 10) + offsetX;
        if (this.scene.cameraActor.flipped) {
            screenX = (this.scene.cameraActor.posX >> 10) - (this.scene.canvas.cameraX >> 10) - offsetX;
        }

        int screenY = (player.posY >> 10) - (this.scene.canvas.cameraY >> 10) + offsetY;
        int baseX = player.posX + (spriteOffsetX << 10);
        int baseY = player.posY + (spriteOffsetY << 10);
        this.leftSprite.posY = baseY - this.leftDirection * (MathUtil.groundHeight(baseX >> 10, baseY >> 10, this.leftSprite.posX >> 10, this.span) << 10);
        this.rightSprite.posY = baseY - this.rightDirection * (MathUtil.groundHeight(baseX >> 10, baseY >> 10, this.rightSprite.posX >> 10, this.span) << 10);
        // Screen positions come from the prev coordinates read before this frame's move. The 23
        // added to Y matches the top of the clip set in render.
        int leftX = (this.leftSprite.prevX >> 10) - (this.scene.canvas.cameraX >> 10) + leftOffsetX;
        int leftY = (this.leftSprite.prevY >> 10) - (this.scene.canvas.cameraY >> 10) + leftOffsetY + 23;
        int rightX = (this.rightSprite.prevX >> 10) - (this.scene.canvas.cameraX >> 10) + rightOffsetX;
        int rightY = (this.rightSprite.prevY >> 10) - (this.scene.canvas.cameraY >> 10) + rightOffsetY + 23;
        // Multiplication binds before the shift, so each step is (±5) << 10 = ±5120.
        this.rightSprite.posX += this.rightDirection * moveSpeed << 10;
        this.leftSprite.posX += this.leftDirection * moveSpeed << 10;
        // Relative to base, the left sprite goes from 20 to 40 px in 4 frames; then both
        // directions flip and both Y values snap back to baseY.
        if (this.leftSprite.posX - baseX >= this.span << 10) {
            this.leftSprite.posY = baseY;
            this.rightSprite.posY = baseY;
            this.leftDirection = -1;
            this.rightDirection = 1;
        }

        // Relative to base, the right sprite goes from -20 to -40 px and then back up to the +20
        // target in 12 more frames. The test needs exact equality, and no bubbles are drawn on the
        // frame it matches.
        if (this.rightSprite.posX == this.targetX) {
            this.phase = 0;
            this.state = 2;
        } else {
            int side = 0;
            if (this.scene.cameraActor.flipped) {
                side = 1;
            }

            // Three bubbles are tested each frame, so one actor can be hit up to three times in a
            // frame.
            this.checkCollisions(screenX, screenY, side);
            drawBubble(g, screenX, screenY, this.width, this.height, this.tailLength, this.tailHeight, this.fillColor, this.borderColor, this.lineWidth, side);
            this.checkCollisions(leftX, leftY, side);
            drawBubble(g, leftX, leftY, this.width, this.height, this.tailLength, this.tailHeight, this.fillColor, this.borderColor, this.lineWidth, side);
            this.checkCollisions(rightX, rightY, side);
            drawBubble(g, rightX, rightY, this.width, this.height, this.tailLength, this.tailHeight, this.fillColor, this.borderColor, this.lineWidth, side);
        }
    }

    /**
     * Both borrowed sprite slots go back to the scene before GameLevel's phase is reset.
     */
    public final void finish(Graphics g) {
        this.scene.dropActor(this.leftSprite.slot);
        this.scene.dropActor(this.rightSprite.slot);
        GameLevel.setPhase(0);
    }

    private void checkCollisions(int screenX, int screenY, int side) {
        int ovalLeft = 0;
        int ovalTop = 0;
        int ovalRight = 0;
        int ovalBottom = 0;
        int tailLeft = 0;
        int tailRight = 0;
        // Adding camera pixels turns screen coordinates back into world pixels for overlapsRect.
        ovalLeft = screenX - this.width / 2 + (this.scene.canvas.cameraX >> 10);
        ovalRight = ovalLeft + this.width;
        ovalTop = screenY - this.width / 2 + (this.scene.canvas.cameraY >> 10);
        ovalBottom = ovalTop + this.height;
        tailLeft = screenX + this.width / 2 + (this.scene.canvas.cameraX >> 10);
        tailRight = tailLeft + this.tailLength;
        // The tail rectangle is centred on the bubble's Y, as drawCapsule draws it.
        int tailTop = screenY - this.tailHeight / 2 + (this.scene.canvas.cameraY >> 10);
        int tailBottom = tailTop + this.tailHeight;
        // side 1 mirrors the tail to the oval's left edge, as drawBubble draws it; the oval stays
        if (side == 1) {
            tailLeft = ovalLeft - this.tailLength;
            tailRight = ovalLeft;
        }

        for (int index = 0; index < GameScene.actors.length; ++index) {
            // Only active actors of the listed types count, and touching either the oval or the
            // tail rectangle is enough.
            if (GameScene.actors[index] != null && GameScene.actors[index].active && (GameScene.actors[index] instanceof EnemySprite || GameScene.actors[index] instanceof EnemyActor || GameScene.actors[index] instanceof Bullet || GameScene.actors[index] instanceof Bullet2 || GameScene.actors[index] instanceof TimedStage || GameScene.actors[index] instanceof Boss || GameScene.actors[index] instanceof BossController) && (GameScene.actors[index].overlapsRect(ovalLeft, ovalTop, ovalRight, ovalBottom) || GameScene.actors[index].overlapsRect(tailLeft, tailTop, tailRight, tailBottom))) {
                // A Bullet2 is removed instead of damaged; shapes 3 to 6 also leave a non-looping
                // effect actor at its position.
                if (GameScene.actors[index] instanceof Bullet2) {
                    if (GameScene.actors[index].shape >= 3 && GameScene.actors[index].shape <= 6) {
                        Sprite effect = this.scene.findActor(51, -1);
                        effect.posY = GameScene.actors[index].posY;
                        effect.posX = GameScene.actors[index].posX;
                        effect.applyFlags(1);
                        effect.looping = false;
                    }

                    this.scene.dropActor(GameScene.actors[index].slot);
                } else {
                    // Other actors lose 1 health per call, and onHit fires only when health is
                    // exactly 0.
                    GameScene.actors[index].takeDamage(1);
                    if (GameScene.actors[index].getHealth() == 0) {
                        GameScene.actors[index].onHit();
                    }
                }
            }
        }

    }
}
