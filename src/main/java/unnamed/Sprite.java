/*
 * Base game object for a tile-map scene. create() picks a subclass from a numeric type, and
 * loadData() or reset() sets position, motion defaults and the starting shape through
 * applyFlags(), which copies collision boxes from SpriteData and mirrors them when flip bits are
 * set. attach() must run before any method that uses scene, viewport or tileMap. In a frame,
 * step() advances the animation and moves the sprite by velX/velY. The collision checks shorten
 * velX/velY so the next move stops at a solid tile or at an active TimedStage actor. Shared state
 * includes the static anchor offsets loaded by loadOffsets(), GameScene.actors and
 * MainCanvas.frameCount for timers.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Sprite
{
  /**
   * Indices passed to MathUtil.readResource to select a parameter block in /res/param.bin; within
   * this class only PARAMS_SPRITE is read, in loadOffsets().
   */
  public static int PARAMS_GAME_LEVEL = 0;
  public static int PARAMS_ENEMY_SPRITE = 1;
  public static int PARAMS_ENEMY_ACTOR = 2;
  public static int PARAMS_BULLET = 3;
  public static int PARAMS_BULLET2 = 4;
  public static int PARAMS_TURRET = 6;
  public static int PARAMS_ENEMY_CHASE = 7;
  public static int PARAMS_TIMED_STAGE = 8;
  public static int PARAMS_BOSS = 9;
  public static int PARAMS_BOSS_CONTROLLER = 10;
  public static int PARAMS_SPRITE = 11;

  /**
   * assignId() advances this by 1000000 per sprite, so each sprite owns a block of ids and
   * incrementId() counts shape changes inside that block.
   */
  private static int nextId = 0;
  /**
   * Fixed-point camera-relative offsets used by type 53 shape 0, chosen by
   * GameLevel.currentState(); they stay zero until loadOffsets() runs.
   */
  private static int anchor0X = 0;
  private static int anchor0Y = 0;
  private static int anchor3X = 0;
  private static int anchor3Y = 0;
  private static int anchor2X = 0;
  private static int anchor2Y = 0;
  private static int anchor4X = 0;
  private static int anchor4Y = 0;
  /**
   * Offset most recently chosen from the anchors; it is kept when the level state matches no case.
   */
  private int offsetX;
  private int offsetY;
  public boolean active;
  public boolean visible;
  public boolean wasOnGround;
  public boolean onGround;
  public int type;
  /**
   * Frames of blinking left; while nonzero, draw() counts it down and skips drawing on some
   * frames.
   */
  public int blinkTimer;
  /**
   * Bits 0-15 hold the shape index, bit 31 mirrors horizontally and bit 30 mirrors vertically, as
   * read by applyFlags(), draw() and adjustAngle().
   */
  public int flags;
  public int shape;
  public int flagBits;
  public boolean flipped;
  public boolean animDone;
  public boolean looping;
  public int frame;
  public short frameCount;
  /**
   * Collision box edges in pixels relative to posX >> 10 and posY >> 10, already mirrored to match
   * the flip bits.
   */
  public int boxLeft;
  public int boxRight;
  public int boxTop;
  public int boxBottom;
  /**
   * Second box, used only when overlapsWithMode() is called with mode 1.
   */
  public int altBoxLeft;
  public int altBoxRight;
  public int altBoxTop;
  public int altBoxBottom;
  /**
   * Index of this sprite in the scene, passed to dropActor() to remove it and compared with
   * GameScene.actorSlots.
   */
  public int slot;
  // positions and velocities are fixed-point values with 10 fractional bits
  public int posX;
  public int posY;
  public int velX;
  public int velY;
  /**
   * Velocity for the next step(); velX/velY hold the movement applied in the current step and are
   * what the collision checks trim.
   */
  public int speedX;
  public int speedY;
  public int accelX;
  public int accelY;
  /**
   * Speed cap in fixed point: the default 15360 is 15 pixels per frame.
   */
  public int maxSpeedX;
  public int maxSpeedY;
  /**
   * Downward acceleration restored when the sprite leaves the ground; the default 3072 is 3 pixels
   * per frame per frame.
   */
  public int fallSpeed;
  public int palette;
  private int id;
  public SpriteData spriteData;
  public MainCanvas viewport;
  public GameScene scene;
  public TileMap tileMap;
  public int health;
  /**
   * Position before the latest step(), kept in fixed point.
   */
  public int prevY;
  public int prevX;
  /**
   * When set, type 2 sprites are moved each update to the camera actor position plus
   * attachX/attachY.
   */
  public boolean attached;
  public int attachX;
  public int attachY;
  public int extraX;
  public int extraY;
  /**
   * startTick and timeout are counted in MainCanvas.frameCount ticks and are set by startTimer().
   */
  private int startTick;
  private int timeout;
  public boolean waiting;
  /**
   * Fixed-point target position that clampToLimits() steers toward.
   */
  private int limitX;
  private int limitY;
  public boolean paused;

  /**
   * Sprites start inactive; only attach() sets active.
   */
  public Sprite(int type, SpriteData spriteData)
  {
    this.type = type;
    this.spriteData = spriteData;
    this.active = false;
    assignId();
  }

  /**
   * Maps each listed type to its subclass; any other type, for example 2, 9 or 53, becomes a plain
   * Sprite driven by updateState().
   */
  public static final Sprite create(int type, SpriteData spriteData)
  {
    switch (type)
    {
      case 0:
      case 1:
      case 3:
      case 4:
      case 5:
        return new GameLevel(type, spriteData);
      case 11:
      case 12:
      case 13:
      case 29:
        return new EnemySprite(type, spriteData);
      case 8:
        return new TurretSprite(type, spriteData);
      case 14:
      case 15:
      case 16:
      case 17:
      case 19:
      case 20:
      case 21:
      case 22:
        return new EnemyActor(type, spriteData);
      case 25:
      case 49:
      case 23:
        return new Bullet(type, spriteData);
      case 26:
        return new Bullet2(type, spriteData);
      case 38:
      case 39:
      case 40:
        return new Boss(type, spriteData);
      case 48:
        return new EnemyChase(type, spriteData);
      case 54:
      case 55:
        return new TimedStage(type, spriteData);
      case 32:
        return new PathSprite(type, spriteData);
      case 36:
        return new BossController(type, spriteData);
      case 37:
        return new AttackerTask(type, spriteData);
    }
    return new Sprite(type, spriteData);
  }

  /**
   * Reads one placement record: bytes 1-2 give x and bytes 3-4 give y in pixels, byte 5 holds the
   * shape and flip bits, and byte 6 holds the palette. It always returns true.
   */
  public boolean loadData(byte[] data)
  {
    this.posX = (MathUtil.readValue(data, 1, 2) << 10);
    this.posY = (MathUtil.readValue(data, 3, 2) << 10);
    this.palette = data[6];
    // The 0x3F mask limits the shape index to 0-63 before the flip bits are moved up to bits 31
    // and 30.
    int flagValue = data[5] & 0x3F;
    // bit 7 mirrors horizontally, bit 6 mirrors vertically
    if ((data[5] & 0x80) != 0)
      flagValue |= -2147483648;
    if ((data[5] & 0x40) != 0)
      flagValue |= 1073741824;
    applyFlags(flagValue);
    // Every spawn starts at rest; gravity then comes from the floor and ceiling checks setting
    // accelY.
    this.speedX = (this.velX = this.accelY = this.speedY = this.velY = this.accelX = 0);
    this.maxSpeedX = (this.maxSpeedY = 15360);
    this.blinkTimer = 0;
    this.onGround = true;
    this.looping = true;
    this.fallSpeed = 3072;
    return true;
  }

  /**
   * Uses the same motion defaults as loadData() but puts the sprite at the origin with palette 0
   * and shape 0 unflipped.
   */
  public void reset()
  {
    this.posX = (this.posY = this.palette = this.speedX = this.velX = this.accelY = this.speedY = this.velY = this.accelX = 0);
    this.maxSpeedX = (this.maxSpeedY = 15360);
    this.blinkTimer = 0;
    this.onGround = true;
    this.looping = true;
    this.fallSpeed = 3072;
    applyFlags(0);
  }

  /**
   * Caches the scene's canvas and map so collision and wrapping code can reach them; it returns
   * this so the call can be chained after create().
   */
  public final Sprite attach(GameScene scene, int slot)
  {
    this.slot = slot;
    this.active = true;
    this.scene = scene;
    this.viewport = scene.canvas;
    this.tileMap = scene.map;
    return this;
  }

  /**
   * visible is set only by draw(), so this removes the sprite only if the last draw() found it off
   * screen.
   */
  public final void finish()
  {
    if (!this.visible)
      this.scene.dropActor(this.slot);
  }

  /**
   * Stores the flags even when the shape index is rejected, in which case boxes, frame count and
   * animation state keep their old values.
   */
  public final void applyFlags(int newFlags)
  {
    this.flags = newFlags;
    int shapeIndex;
    if (((shapeIndex = newFlags & 0xFFFF) < 0) || (shapeIndex > this.spriteData.sequenceCount))
      return;
    // Mirroring swaps and negates the edges: a box from -4 to 10 becomes -10 to 4, so it stays
    // correctly ordered around the anchor.
    if ((this.flags & 0x80000000) == 0)
    {
      this.boxLeft = this.spriteData.boxLeft[shapeIndex];
      this.boxRight = this.spriteData.boxRight[shapeIndex];
      this.altBoxLeft = this.spriteData.altBoxLeft[shapeIndex];
      this.altBoxRight = this.spriteData.altBoxRight[shapeIndex];
    }
    else
    {
      this.boxLeft = (-this.spriteData.boxRight[shapeIndex]);
      this.boxRight = (-this.spriteData.boxLeft[shapeIndex]);
      this.altBoxLeft = (-this.spriteData.altBoxRight[shapeIndex]);
      this.altBoxRight = (-this.spriteData.altBoxLeft[shapeIndex]);
    }
    if ((this.flags & 0x40000000) == 0)
    {
      this.boxTop = this.spriteData.boxTop[shapeIndex];
      this.boxBottom = this.spriteData.boxBottom[shapeIndex];
      this.altBoxTop = this.spriteData.altBoxTop[shapeIndex];
      this.altBoxBottom = this.spriteData.altBoxBottom[shapeIndex];
    }
    else
    {
      this.boxTop = (-this.spriteData.boxBottom[shapeIndex]);
      this.boxBottom = (-this.spriteData.boxTop[shapeIndex]);
      this.altBoxTop = (-this.spriteData.altBoxBottom[shapeIndex]);
      this.altBoxBottom = (-this.spriteData.altBoxTop[shapeIndex]);
    }
    // Changing shape always restarts the animation at frame 0 and clears animDone.
    this.frameCount = this.spriteData.getSequenceLength(shapeIndex);
    this.frame = 0;
    this.animDone = false;
    this.shape = shapeIndex;
    // flagBits keeps the top four flag bits, and flipped is true when any of them is set;
    // parallaxX() reads flipped.
    this.flagBits = (this.flags & 0xF0000000);
    this.flipped = ((this.flags & 0xF0000000) != 0);
    incrementId();
  }

  /**
   * Example with frameCount 4: frame 3 moves to 4, then wraps to 0 if looping; otherwise it
   * returns to 3 and sets animDone, so later calls keep it on the last frame.
   */
  public final void advanceFrame()
  {
    this.frame += 1;
    if (this.frame >= this.frameCount)
      if (this.looping)
      {
        this.frame = 0;
      }
      else
      {
        this.frame -= 1;
        this.animDone = true;
      }
  }

  /**
   * Movement this frame uses the speed from before acceleration, so a change to accelX first shows
   * up in the next frame.
   */
  public void step()
  {
    advanceFrame();
    this.velX = this.speedX;
    this.velY = this.speedY;
    this.speedX += this.accelX;
    // The cap applies only in the direction of acceleration; a speed already past the cap the
    // other way is left alone.
    if ((this.accelX > 0) && (this.speedX > this.maxSpeedX))
      this.speedX = this.maxSpeedX;
    if ((this.accelX < 0) && (this.speedX < -this.maxSpeedX))
      this.speedX = (-this.maxSpeedX);
    this.speedY += this.accelY;
    if ((this.accelY > 0) && (this.speedY > this.maxSpeedY))
      this.speedY = this.maxSpeedY;
    if ((this.accelY < 0) && (this.speedY < -this.maxSpeedY))
      this.speedY = (-this.maxSpeedY);
    // The collision checks must run before this point, because they adjust velX/velY; posX/posY
    // are then advanced by the trimmed values.
    this.prevX = this.posX;
    this.prevY = this.posY;
    this.posX += this.velX;
    this.posY += this.velY;
  }

  /**
   * Applies lifetime rules for types without their own subclass: most types are removed when their
   * animation or timer ends, and type 53 shape 0 also follows the camera actor.
   */
  public void updateState()
  {
    switch (this.type)
    {
      case 9:
        if (isTimedOut())
          this.scene.dropActor(this.slot);
        break;
      case 27:
      case 51:
      case 52:
        if (this.animDone)
          this.scene.dropActor(this.slot);
        break;
      case 50:
        if (this.animDone)
          this.scene.dropActor(this.slot);
        break;
      // Type 28 is removed only after a non-looping animation on shapes 4 or 5 finishes; other
      // shapes stay.
      case 28:
        if (((this.shape == 5) || (this.shape == 4)) && (this.animDone))
        {
          this.scene.dropActor(this.slot);
          return;
        }
        break;
      case 30:
        if ((this.shape == 1) && (this.animDone))
        {
          this.scene.dropActor(this.slot);
          return;
        }
        break;
      case 53:
        switch (this.shape)
        {
          case 0:
            // States 0 and 1 share anchor0; other states leave offsetX/offsetY as they were.
            switch (GameLevel.currentState())
            {
              case 0:
              case 1:
                this.offsetX = anchor0X;
                this.offsetY = anchor0Y;
                break;
              case 2:
                this.offsetX = anchor2X;
                this.offsetY = anchor2Y;
                break;
              case 3:
                this.offsetX = anchor3X;
                this.offsetY = anchor3Y;
                break;
              case 4:
                this.offsetX = anchor4X;
                this.offsetY = anchor4Y;
                break;
            }
            this.posX = (this.scene.cameraActor.posX + this.offsetX);
            this.posY = (this.scene.cameraActor.posY + this.offsetY);
            // When the timer started by startTimer() expires, the level is resumed before this
            // sprite is removed.
            if (isTimedOut())
            {
              ((GameLevel)this.scene.cameraActor).resumeGame();
              this.scene.dropActor(this.slot);
            }
            break;
          case 1:
            if (this.animDone)
              this.scene.dropActor(this.slot);
            break;
          case 2:
            if (this.animDone)
              this.scene.dropActor(this.slot);
            break;
        }
      default:
        return;
      // Only attached sprites follow the camera, and only when a camera actor exists; otherwise
      // their position is left unchanged.
      case 2:
      {
        Sprite camera;
        if ((this.attached) && ((camera = this.scene.cameraActor) != null))
        {
          this.posX = (camera.posX + this.attachX);
          this.posY = (camera.posY + this.attachY);
        }
        break;
      }
    }
  }

  /**
   * Converts the fixed-point position to screen pixels, culls against a 240-pixel-wide area
   * spanning y 23 to 311, and records the result in visible for finish().
   */
  public final void draw(Graphics graphics, int cameraX, int cameraY)
  {
    try
    {
      // while blinking, only every other frame is drawn
      if ((this.blinkTimer != 0) && ((--this.blinkTimer <= 0) || ((this.blinkTimer & 1) == 0)))
        return;
      int screenX = (this.posX >> 10) - cameraX;
      // The +23 shifts the whole playfield down, which is why the vertical cull compares against
      // 23 rather than 0.
      int screenY = (this.posY >> 10) - cameraY + 23;
      int flipHBit = this.flags & 0x80000000;
      int flipVBit = this.flags & 0x40000000;
      int minX;
      int maxX;
      // The frame extents are mirrored like the boxes, so a flipped sprite is culled by its actual
      // drawn span.
      if (flipHBit != 0)
      {
        minX = -this.spriteData.extentRight;
        maxX = -this.spriteData.extentLeft;
      }
      else
      {
        minX = this.spriteData.extentLeft;
        maxX = this.spriteData.extentRight;
      }
      if ((screenX + maxX < 0) || (screenX + minX > 240))
      {
        this.visible = false;
        return;
      }
      int minY;
      int maxY;
      if (flipVBit != 0)
      {
        minY = -this.spriteData.extentBottom;
        maxY = -this.spriteData.extentTop;
      }
      else
      {
        minY = this.spriteData.extentTop;
        maxY = this.spriteData.extentBottom;
      }
      if ((screenY + maxY < 23) || (screenY + minY > 311))
      {
        this.visible = false;
        return;
      }
      this.visible = true;
      this.spriteData.draw(graphics, screenX, screenY, this.flags, this.frame, this.palette);
      return;
    }
    catch (Exception e)
    {
      // Any drawing failure is swallowed after printing the type, so one bad sprite does not stop
      // the frame.
      System.out.println(this.type);
    }
  }

  /**
   * Mode 0 uses the main box and mode 1 the alternate box. Any other mode leaves a zero-size box
   * at the position, which overlapsRect() always rejects because x1 equals x2.
   */
  public final boolean overlapsWithMode(Sprite other, int mode)
  {
    int left = 0;
    int right = 0;
    int top = 0;
    int bottom = 0;
    if (mode == 0)
    {
      left = this.boxLeft;
      right = this.boxRight;
      top = this.boxTop;
      bottom = this.boxBottom;
    }
    else if (mode == 1)
    {
      left = this.altBoxLeft;
      right = this.altBoxRight;
      top = this.altBoxTop;
      bottom = this.altBoxBottom;
    }
    int x1 = left + (this.posX >> 10);
    right += (this.posX >> 10);
    int y1 = top + (this.posY >> 10);
    bottom += (this.posY >> 10);
    return other.overlapsRect(x1, y1, right, bottom);
  }

  /**
   * Boxes are compared in whole pixels with inclusive edges, so touching edges count: a box ending
   * at x 20 overlaps one starting at 20. Zero-width or zero-height boxes never overlap.
   */
  public final boolean overlapsRect(int x1, int y1, int x2, int y2)
  {
    if ((this.boxLeft == this.boxRight) || (this.boxTop == this.boxBottom) || (x1 == x2) || (y1 == y2))
      return false;
    int left = (this.posX >> 10) + this.boxLeft;
    int right = (this.posX >> 10) + this.boxRight;
    int top = (this.posY >> 10) + this.boxTop;
    int bottom = (this.posY >> 10) + this.boxBottom;
    if ((right < x1) || (left > x2) || (bottom < y1) || (top > y2))
      return false;
    return true;
  }

  /**
   * A sprite with an empty main box never collides here, whatever the other sprite's box is.
   */
  public final boolean overlapsSprite(Sprite other)
  {
    int left = this.boxLeft;
    int right = this.boxRight;
    int top = this.boxTop;
    int bottom = this.boxBottom;
    if ((left == right) || (top == bottom))
      return false;
    int x1 = left + (this.posX >> 10);
    int x2 = right + (this.posX >> 10);
    int y1 = top + (this.posY >> 10);
    int y2 = bottom + (this.posY >> 10);
    return other.overlapsRect(x1, y1, x2, y2);
  }

  /**
   * True when the slot index lies at or beyond GameScene.actorSlots.
   */
  public final boolean isBeyondLimit()
  {
    if (this.slot >= GameScene.actorSlots)
      return true;
    return false;
  }

  /**
   * A flipped sprite scrolls with two thirds of the camera movement, and others with one third;
   * for cameraX 300 that subtracts 200 or 100.
   */
  public int parallaxX(int cameraX)
  {
    if (this.flipped)
      return this.posX - cameraX * 2 / 3;
    return this.posX - cameraX / 3;
  }

  /**
   * The vertical layer scrolls with three quarters of the camera movement: cameraY 400 subtracts
   * 300.
   */
  public int parallaxY(int cameraY)
  {
    return this.posY - cameraY * 3 / 4;
  }

  public void render(Graphics graphics)
  {
  }

  public final void assignId()
  {
    this.id = nextId;
    nextId += 1000000;
  }

  private final void incrementId()
  {
    this.id += 1;
  }

  /**
   * Runs only while moving left. It scans columns from the current left edge to the left edge
   * after this move, both snapped to cell boundaries. The rows span the box shrunk by 2 pixels at
   * top and bottom, so floor and ceiling tiles touching the box do not count.
   */
  public final boolean hitWallLeft()
  {
    if (this.velX >= 0)
      return false;
    int cellW = this.tileMap.cellW;
    int cellH = this.tileMap.cellH;
    int startX = (this.posX >> 10) + this.boxLeft;
    int endX = (this.posX + this.velX >> 10) + this.boxLeft;
    startX = startX / cellW * cellW;
    endX = endX / cellW * cellW;
    int top = ((this.posY + 0 >> 10) + this.boxTop + 2) / cellH * cellH;
    int bottom = ((this.posY + 0 >> 10) + this.boxBottom - 2) / cellH * cellH;
    int[] hitParam = new int[1];
    // The clamp keeps the scan start from going left of the map.
    if (startX < 0)
      startX = 0;
    for (int y = top; y <= bottom; y += cellH)
    {
      if (sweepTiles(startX, y, endX, y, -cellW, 0, hitParam))
      {
        this.speedX = 0;
        // A tile hit places the left edge on the right side of the hit cell: with cellW 16 and a
        // hit at x 32, the edge lands at 48. speedX is cleared so the next step does not push back
        // in.
        this.velX = ((hitParam[0] + cellW << 10) - (this.posX + (this.boxLeft << 10)));
        return true;
      }
      if (sweepWalkers(startX, y, endX, y, -cellW, 0, hitParam))
      {
        this.speedX = 0;
        // For walkers, hitParam is already fixed point, so it is used without shifting.
        this.velX = (hitParam[0] - (this.posX + (this.boxLeft << 10)));
        return true;
      }
    }
    return false;
  }

  /**
   * Mirrors hitWallLeft() for rightward movement, with the scan end clamped to the map width.
   */
  public final boolean hitWallRight()
  {
    if (this.velX <= 0)
      return false;
    int cellW = this.tileMap.cellW;
    int cellH = this.tileMap.cellH;
    int startX = (this.posX >> 10) + this.boxRight;
    int endX = (this.posX + this.velX >> 10) + this.boxRight;
    startX = startX / cellW * cellW;
    endX = endX / cellW * cellW;
    int top = ((this.posY + 0 >> 10) + this.boxTop + 2) / cellH * cellH;
    int bottom = ((this.posY + 0 >> 10) + this.boxBottom - 2) / cellH * cellH;
    int[] hitParam = new int[1];
    if (endX > this.tileMap.getWidth())
      endX = this.tileMap.getWidth();
    for (int y = top; y <= bottom; y += cellH)
    {
      if (sweepTiles(startX, y, endX, y, cellW, 0, hitParam))
      {
        this.speedX = 0;
        // Contact puts the right edge one pixel left of the hit cell: a cell at x 64 leaves the
        // edge at 63.
        this.velX = ((hitParam[0] - 1 << 10) - (this.posX + (this.boxRight << 10)));
        return true;
      }
      if (sweepWalkers(startX, y, endX, y, cellW, 0, hitParam))
      {
        this.speedX = 0;
        this.velX = (hitParam[0] - (this.posX + (this.boxRight << 10)));
        return true;
      }
    }
    return false;
  }

  /**
   * Moving up clears onGround at once. Otherwise each column under the box, inset 2 pixels per
   * side, is scanned from the current bottom row to the row reached after this move, and the first
   * tile, findCollision() or walker hit stops the fall.
   */
  public final boolean checkFloor()
  {
    if (this.velY < 0)
    {
      this.wasOnGround = this.onGround;
      this.onGround = false;
      return false;
    }
    int cellW = this.tileMap.cellW;
    int cellH = this.tileMap.cellH;
    int leftEdge = ((this.posX + this.velX >> 10) + this.boxLeft + 2) / cellW * cellW;
    int rightEdge = ((this.posX + this.velX >> 10) + this.boxRight - 2) / cellW * cellW;
    int yTop = ((this.posY >> 10) + this.boxBottom) / cellH * cellH;
    int yBottom = ((this.posY + this.velY >> 10) + this.boxBottom) / cellH * cellH;
    this.wasOnGround = this.onGround;
    int[] hitResult = new int[1];
    int x;
    // Tile and findCollision() hits break out with hitResult holding a pixel row; walker hits
    // return inside the loop with a fixed-point row.
    for (x = leftEdge; x <= rightEdge; x += cellW)
    {
      if (sweepTiles(x, yTop, x, yBottom, 0, cellH, hitResult))
        break;
      if (findCollision(x, yTop, yBottom, cellH, hitResult))
        break;
      if (sweepWalkers(x, yTop, x, yBottom, 0, cellH, hitResult))
      {
        // Standing on a walker keeps gravity in accelY, unlike tile ground, which sets it to 0
        // below.
        this.accelY = this.fallSpeed;
        this.speedY = 0;
        this.velY = (hitResult[0] - (this.posY + (this.boxBottom << 10)));
        this.onGround = true;
        return true;
      }
    }
    // no ground found under the whole width
    if (x > rightEdge)
    {
      this.accelY = this.fallSpeed;
      this.onGround = false;
      return false;
    }
    this.accelY = 0;
    this.speedY = 0;
    // Moves the bottom edge onto the top of the hit row and zeroes vertical motion, so the sprite
    // rests exactly on the tile.
    this.velY = ((hitResult[0] << 10) - (this.posY + (this.boxBottom << 10)));
    this.onGround = true;
    return true;
  }

  /**
   * Runs only while moving up; it scans each column between the current top row and the top row
   * after the move.
   */
  public final boolean checkCeiling()
  {
    if (this.velY >= 0)
      return false;
    int cellW = this.tileMap.cellW;
    int cellH = this.tileMap.cellH;
    int leftEdge = ((this.posX + this.velX >> 10) + this.boxLeft + 2) / cellW * cellW;
    int rightEdge = ((this.posX + this.velX >> 10) + this.boxRight - 2) / cellW * cellW;
    int yTop = ((this.posY >> 10) + this.boxTop) / cellH * cellH;
    int yBottom = ((this.posY + this.velY >> 10) + this.boxTop) / cellH * cellH;
    int[] hitResult = new int[1];
    for (int x = leftEdge; x <= rightEdge; x += cellW)
    {
      if (sweepTiles(x, yTop, x, yBottom, 0, -cellH, hitResult))
      {
        this.speedY = 0;
        this.accelY = 3072;
        // Places the top edge one pixel below the hit cell, and sets accelY to 3072 so the sprite
        // starts falling on the next frame.
        this.velY = ((hitResult[0] + cellH + 1 << 10) - (this.posY + (this.boxTop << 10)));
        return true;
      }
      if (sweepWalkers(x, yTop, x, yBottom, 0, -cellH, hitResult))
      {
        this.speedY = 0;
        this.accelY = 3072;
        this.velY = (hitResult[0] - (this.posY + (this.boxTop << 10)));
        return true;
      }
    }
    // With no ceiling hit, gravity resumes from fallSpeed.
    this.accelY = this.fallSpeed;
    return false;
  }

  /**
   * Walks one axis only, horizontally when stepX is nonzero and vertically otherwise, with
   * inclusive ends; it stores the first coordinate whose tile isTrigger() accepts. If the start is
   * already past the end in the step direction, nothing is scanned and it returns false.
   */
  public final boolean sweepTiles(int startX, int startY, int endX, int endY, int stepX, int stepY, int[] hitResult)
  {
    if (stepX != 0)
    {
      int currentX;
      if (stepX < 0) {
        for (currentX = startX; currentX >= endX; currentX += stepX)
          if (isTrigger(this.tileMap.tileAt(currentX, startY)))
          {
            hitResult[0] = currentX;
            return true;
          }
        return false;
      }
      for (currentX = startX; currentX <= endX; currentX += stepX)
        if (isTrigger(this.tileMap.tileAt(currentX, startY)))
        {
          hitResult[0] = currentX;
          return true;
        }
      return false;
    }
    if (stepY < 0) {
      for (int currentY = startY; currentY >= endY; currentY += stepY)
        if (isTrigger(this.tileMap.tileAt(startX, currentY)))
        {
          hitResult[0] = currentY;
          return true;
        }
      return false;
    }
    for (int currentY = startY; currentY <= endY; currentY += stepY)
      if (isTrigger(this.tileMap.tileAt(startX, currentY)))
      {
        hitResult[0] = currentY;
        return true;
      }
    return false;
  }

  /**
   * Only tile id 1 counts as solid for the sweeps; subclasses may override this to widen the set.
   */
  public boolean isTrigger(int tileId)
  {
    if (tileId == 1)
      return true;
    return false;
  }

  public final boolean canPass(int x, int y)
  {
    return true;
  }

  /**
   * Sets the speed, not the position, from whole pixels per frame shifted into fixed point, then
   * selects the shape.
   */
  public final void placeAt(int shapeIndex, int x, int y)
  {
    this.speedX = (x << 10);
    this.speedY = (y << 10);
    // a negative shape index selects the horizontally mirrored shape
    if (shapeIndex < 0)
      applyFlags(0x80000000 | -shapeIndex);
    else
      applyFlags(shapeIndex);
  }

  public final boolean isHit(int x, int y, int mode)
  {
    return true;
  }

  /**
   * Records the current frame counter; isTimedOut() compares against it later.
   */
  public final void startTimer(int duration)
  {
    this.startTick = MainCanvas.frameCount;
    this.timeout = duration;
    this.waiting = true;
  }

  /**
   * The argument is ignored; waiting is always cleared.
   */
  public final void stopWaiting(boolean flag)
  {
    this.waiting = false;
  }

  /**
   * True once more than timeout frames have passed: started at 100 with timeout 30, it first
   * returns true at frame 131. Each true result also clears waiting.
   */
  public final boolean isTimedOut()
  {
    if (MainCanvas.frameCount - this.startTick > this.timeout)
    {
      this.waiting = false;
      return true;
    }
    return false;
  }

  /**
   * Wraps x into the span from wrapStart to wrapEnd and moves the camera by the same amount, so
   * the sprite keeps its screen position. Example: span 0 to 1000, x 1050 becomes 50. The
   * fractional part of posX is dropped.
   */
  public final void wrapX()
  {
    int cameraRelX = this.posX - this.viewport.cameraX;
    int mapWidth = this.tileMap.wrapEnd - this.tileMap.wrapStart;
    int wrappedX = (this.posX >> 10) - this.tileMap.wrapStart;
    wrappedX %= mapWidth;
    wrappedX += this.tileMap.wrapStart;
    this.posX = (wrappedX << 10);
    this.viewport.cameraX = (this.posX - cameraRelX);
  }

  public final int adjustAngle(int angle)
  {
    int flipH = 0;
    int flipV = 0;
    // Angles are in degrees. A horizontal mirror gives 180 - a and a vertical mirror gives 360 -
    // a, so 30 becomes 150 or 330. Both mirrors give 180 + a.
    if ((this.flags & 0x80000000) != 0)
      flipH = 1;
    if ((this.flags & 0x40000000) != 0)
      flipV = 1;
    if ((flipH == 0) && (flipV == 0))
      return angle;
    if ((flipH != 0) && (flipV == 0))
      return 180 - angle;
    if ((flipH == 0) && (flipV != 0))
      return 360 - angle;
    return 180 + angle;
  }

  /**
   * Expects fixed-point coordinates, the same units as posX/posY.
   */
  public final void setLimits(int x, int y)
  {
    this.limitX = x;
    this.limitY = y;
  }

  /**
   * Shortens speedX/speedY so the next step lands exactly on the limit instead of passing it. For
   * example, posX 1000, limitX 1500 and speedX 800 give speedX 500. The method returns true only
   * when the sprite already sits on both limits.
   */
  public final boolean clampToLimits()
  {
    int nextX = this.posX;
    int nextY = this.posY;
    int moveX = this.speedX;
    int moveY = this.speedY;
    nextX += moveX;
    // A zero speed counts as moving forward, so a sprite already past the limit gets a speed that
    // pulls it back.
    if (moveX >= 0)
    {
      if (nextX >= this.limitX)
        this.speedX = (this.limitX - this.posX);
    }
    else if (nextX <= this.limitX)
      this.speedX = (this.limitX - this.posX);
    nextY += moveY;
    if (moveY >= 0)
    {
      if (nextY >= this.limitY)
        this.speedY = (this.limitY - this.posY);
    }
    else if (nextY <= this.limitY)
      this.speedY = (this.limitY - this.posY);
    if ((this.posX == this.limitX) && (this.posY == this.limitY))
      return true;
    return false;
  }

  /**
   * Moves along the dominant axis at full speed and scales the other axis by the slope, so
   * diagonal motion is faster than speed.
   */
  public final void setVelocityToward(int x1, int y1, int x2, int y2, int speed)
  {
    int deltaX = x2 - x1;
    int deltaY = y2 - y1;
    if ((deltaX == 0) && (deltaY == 0))
    {
      this.speedX = 0;
      this.speedY = 0;
      return;
    }
    if ((deltaX == 0) && (deltaY != 0))
    {
      this.speedX = 0;
      if (deltaY > 0)
        this.speedY = speed;
      else
        this.speedY = (-speed);
      return;
    }
    if ((deltaX != 0) && (deltaY == 0))
    {
      this.speedY = 0;
      if (deltaX > 0)
        this.speedX = speed;
      else
        this.speedX = (-speed);
      return;
    }
    // With deltas (10, 5) and speed 4, speedX is 4 and speedY is 5*4/10 = 2.
    if (deltaX > 0)
      this.speedX = speed;
    else
      this.speedX = (-speed);
    this.speedY = (deltaY * speed / Math.abs(deltaX));
    // When y dominates, y is capped at ±speed and x is rescaled: deltas (2, 10) at speed 4 give
    // speedY 4 and speedX 2*4/10 = 0 after integer division.
    if (Math.abs(this.speedY) > speed)
    {
      this.speedY = (this.speedY / Math.abs(this.speedY) * speed);
      this.speedX = (deltaX * Math.abs(this.speedY) / Math.abs(deltaY));
    }
  }

  public int getWeight()
  {
    return 1;
  }

  /**
   * Health never drops below zero, so a large hit leaves it at 0.
   */
  public void takeDamage(int amount)
  {
    this.health -= amount;
    if (this.health < 0)
      this.health = 0;
  }

  public int getHealth()
  {
    return this.health;
  }

  public void onHit()
  {
  }

  /**
   * Groups types into categories: effect-like types 9, 26, 27, 50, 51 and 53 share 10, types 19-22
   * share 3, and unlisted types return 0.
   */
  public final int getCategory()
  {
    switch (this.type)
    {
      case 9:
      case 26:
      case 27:
      case 50:
      case 51:
      case 53:
        return 10;
      case 39:
        return 6;
      case 40:
        return 7;
      case 0:
        return 8;
      case 18:
        return 9;
      case 19:
      case 20:
      case 21:
      case 22:
        return 3;
    }
    return 0;
  }

  /**
   * Extra floor test used by checkFloor() between the tile and walker tests; here it never reports
   * a hit. The stored result is read as a pixel row.
   */
  public boolean findCollision(int x, int startY, int endY, int stepY, int[] hitResult)
  {
    return false;
  }

  /**
   * Only EnemyActor and GameLevel instances are tested; any other sprite returns false. Each probe
   * moves the sprite with spriteAt() so its leading edge reaches the scanned line, but never
   * beyond where this frame's velocity would take it.
   */
  public final boolean sweepWalkers(int beginX, int beginY, int endX, int endY, int stepX, int stepY, int[] hitResult)
  {
    if (!(this instanceof EnemyActor))
      if (!(this instanceof GameLevel))
        return false;
    Sprite hit = null;
    int currentX = 0;
    int currentY = 0;
    int thisX = this.posX >> 10;
    int thisY = this.posY >> 10;
    int thisDX = this.velX >> 10;
    int thisDY = this.velY >> 10;
    if ((stepX != 0) && (stepY == 0))
    {
      if (stepX < 0) {
        for (currentX = beginX; currentX >= endX; currentX += stepX)
        {
          // Horizontal probes always use the sprite's own row, raised one pixel, regardless of the
          // passed y.
          if (beginY != thisY)
            beginY = thisY;
          if (thisX + this.boxLeft + thisDX > currentX)
            hit = spriteAt(thisX + thisDX, beginY - 1);
          else
            hit = spriteAt(currentX - this.boxLeft, beginY - 1);
          if (hit != null)
          {
            // Stops one pixel (1024 in fixed point) to the right of the walker's right edge.
            hitResult[0] = (hit.posX + (hit.boxRight << 10) + 1024);
            return true;
          }
        }
        return false;
      }
      for (currentX = beginX; currentX <= endX; currentX += stepX)
      {
        if (beginY != thisY)
          beginY = thisY;
        if (thisX + this.boxRight + thisDX > currentX)
          hit = spriteAt(thisX + thisDX, beginY - 1);
        else
          hit = spriteAt(currentX - this.boxRight, beginY - 1);
        if (hit != null)
        {
          // Stops one pixel to the left of the walker's left edge.
          hitResult[0] = (hit.posX + (hit.boxLeft << 10) - 1024);
          return true;
        }
      }
      return false;
    }
    if (stepY < 0) {
      for (currentY = beginY; currentY >= endY; currentY += stepY)
      {
        if (beginX != thisX + this.velX)
          beginX = thisX + thisDX;
        if (thisY + thisDY < currentY)
          hit = spriteAt(beginX, thisY + thisDY);
        else
          hit = spriteAt(beginX, currentY - this.boxTop);
        if (hit != null)
        {
          // Upward hits stop two pixels below the walker's bottom edge.
          hitResult[0] = (hit.posY + (hit.boxBottom << 10) + 2048);
          return true;
        }
      }
      return false;
    }
    for (currentY = beginY; currentY <= endY; currentY += stepY)
    {
      int targetX = 0;
      int targetY;
      if (thisY + this.boxBottom + thisDY > currentY)
        targetY = thisY + thisDY;
      else
        targetY = currentY - this.boxBottom;
      if (beginX != thisX + this.velX)
        targetX = thisX + thisDX;
      if ((hit = spriteAt(targetX, targetY)) != null)
      {
        // Downward hits land exactly on the walker's top edge.
        hitResult[0] = (hit.posY + (hit.boxTop << 10));
        return true;
      }
    }
    return false;
  }

  // temporarily moves this sprite to the given point to test it against the scene's actors
  public final Sprite spriteAt(int x, int y)
  {
    // The saved position is restored on both exits, so the probe leaves posX/posY unchanged. Only
    // active TimedStage actors are tested, and the first overlap found in array order is returned.
    int savedX = this.posX;
    int savedY = this.posY;
    this.posX = (x << 10);
    this.posY = (y << 10);
    for (int index = 0; index < GameScene.actors.length; index++)
    {
      if ((GameScene.actors[index] == null) || (GameScene.actors[index].active == false) || (!(GameScene.actors[index] instanceof TimedStage)) || (!overlapsSprite(GameScene.actors[index])))
        continue;
      this.posX = savedX;
      this.posY = savedY;
      return GameScene.actors[index];
    }
    this.posX = savedX;
    this.posY = savedY;
    return null;
  }

  /**
   * Reads eight pixel values and shifts them into fixed point. Params 2-3 fill anchor3 and params
   * 4-5 fill anchor2, so the order differs from the numbering. This must run before a type 53
   * sprite uses the anchors.
   */
  public static final void loadOffsets()
  {
    String str = MathUtil.readResource("/res/param.bin", PARAMS_SPRITE);
    anchor0X = MathUtil.readParam(str, 0) << 10;
    anchor0Y = MathUtil.readParam(str, 1) << 10;
    anchor3X = MathUtil.readParam(str, 2) << 10;
    anchor3Y = MathUtil.readParam(str, 3) << 10;
    anchor2X = MathUtil.readParam(str, 4) << 10;
    anchor2Y = MathUtil.readParam(str, 5) << 10;
    anchor4X = MathUtil.readParam(str, 6) << 10;
    anchor4Y = MathUtil.readParam(str, 7) << 10;
  }
}
