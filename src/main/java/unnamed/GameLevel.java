/*
 * Runs one player-controlled entity through six movement states, chosen by enterState and stored
 * in a static field, so every instance shares the state and the stats. Each frame updateState
 * calls the handler for that state; most handlers read viewport.mappedKey, set speedX and speedY,
 * and call moveTo, which records the sub-state (extraX, extraY) and animation flags and then seeds
 * speeds for the current state. After the handler, updateState starts a bomb if key value 256 is
 * pressed, advances the debris sequence and checks for loss of the entity. Health, energy, score,
 * lives, bombs and the weapon phase are static, and render draws them as the HUD. loadParams
 * replaces the tuning defaults from a resource file.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GameLevel extends MovingEntity {

    /**
     * Current movement state, 0 to 5. It is static, so getStateId, currentState and mapFrame
     * report the same value for every instance.
     */
    private static int state = 0;
    /**
     * Speeds and distances are 10-bit fixed point, so 8192 means 8 pixels per step. Frame counts
     * and type numbers below stay plain integers.
     */
    public static int runSpeed = 8192;
    public static int reverseRunSpeed = 8192;
    /**
     * Used as speedY when the fall sub-state starts with shape 3 in applyMotion. Negative speedY
     * is upward here, and step clears ridingPlatform for it.
     */
    public static int wallJumpSpeed = -12288;
    public static int jumpSpeed = 12288;
    public static int glideSpeed = 6144;
    public static int dashSpeed = 1024;
    /**
     * Timer lengths passed to startTimer: stepFrames for the jump sub-state, hopFrames for the
     * slowdown before a walk ends.
     */
    public static int stepFrames = 12;
    public static int hopFrames = 4;
    /**
     * Range and shot type for the two ground attacks fired by spawnCycleShot: the Up pair for
     * shape 1, the Down pair for shape 9.
     */
    public static int climbLimitUp = 10240;
    public static int climbOffsetUp = 0;
    public static int climbLimitDown = 10240;
    public static int climbOffsetDown = 0;
    /**
     * Spawn offsets for those attacks. The first value of each pair is horizontal and is mirrored
     * by offsetByDirection; the second is added to posY.
     */
    private static int attackLimitA = 21504;
    private static int attackOffsetA = -24576;
    private static int attackLimitB = 21504;
    private static int attackOffsetB = -28672;
    /**
     * Four-way move speed in state 1, used by updateInput.
     */
    public static int airSpeedX = 8192;
    public static int airSpeedY = 8192;

    /**
     * Shot type and range fired by updateAttack in state 1.
     */
    public static int airFrames = 8;
    public static int fireRange = 10240;
    public static int fireDelay = 4096;

    /**
     * Four-way move speed in state 3, plus the shot type and range used by updateAttack in that
     * state.
     */
    public static int stepSpeedX = 8192;
    public static int stepSpeedY = 8192;
    public static int stepFrameCount = 8;

    public static int stepRange = 10240;
    /**
     * Per-state speedMaxX and stateLimit values for states 3 and 4, and the muzzle offset for
     * state 3 shots in updateAttack.
     */
    private static int glideBase = 25600;
    private static int glideOffsetX = -8192;
    private static int glideOffsetY = 21504;
    private static int glideOffsetZ = -28672;
    private static int glideOffsetW = 25600;
    private static int glideOffsetV = -8192;
    /**
     * Four-way move speed in state 4, used by updateAirControl.
     */
    public static int glideX = 8192;
    public static int glideY = 8192;
    /**
     * Shot types, ranges and offsets used by updateCooldown in state 4: the forward shot, the
     * slotsA shots at angle 90 (flyFrames after reachedEnd, else runFrames) and the slotsB shots
     * at angle 270.
     */
    public static int enemyFrames = 8;
    public static int enemyRange = 10240;
    public static int enemyOffsetX = 8192;
    public static int enemyOffsetY = 10240;
    public static int flyFrames = 8;
    public static int runFrames = 8;
    public static int spawnRange = 10240;

    public static int spawnOffsetX = 8192;
    public static int spawnOffsetY = 10240;
    public static int dropFrames = 8;
    public static int dropRange = 10240;
    public static int dropOffsetX = 8192;
    public static int dropOffsetY = 10240;
    public static int mapLimit = 212992;
    /**
     * Value that fireCounter is reset to after each forward shot in updateCooldown.
     */
    public static int fireCooldown = 5;
    /**
     * bounceSpeed is the sideways speed while climbing. boostSpeed and boostAccel are the
     * horizontal and vertical launch speeds that applyAction gives state 2. boostRange is the
     * range of its shots.
     */
    public static int bounceSpeed = 4096;
    public static int boostSpeed = 4096;
    public static int boostAccel = -8192;
    public static int boostRange = 10240;
    /**
     * Shot type passed to spawnShotAtAngle by spawnShot in state 2.
     */
    public static int mapTileType = 0;
    /**
     * Muzzle offsets for state 2 shots. The A, C and D values are horizontal; the B, C-limit and E
     * values are vertical. They pair with shapes 1/4, 2/5 and 3/6.
     */
    private static int bgOffsetA = 6144;
    private static int bgOffsetB = -25600;
    private static int bgOffsetC = 0;
    private static int bgLimitC = -37888;
    private static int bgOffsetD = -13312;
    private static int bgOffsetE = -40960;
    /**
     * Target state read by updateModeChange once the state 5 animation ends. Values outside 0 to 4
     * leave the entity in state 5.
     */
    public static int nextState;

    /**
     * Cap for energy, and also the pixel length of a full health bar in render.
     */
    private static int maxEnergy = 130;
    /**
     * Health cap. Only loadParams sets it, and render divides by it to scale the health bar.
     */
    private static int maxHealth;

    public static int startLives;
    public static int lives;

    private static int currentHealth;
    private static int score;
    public static int savedScore;
    /**
     * The next bonus life is due when score reaches scoreThreshold * 20000.
     */
    private static int scoreThreshold;
    private static int killCount;
    private static int energy;
    public static int bombs;
    /**
     * Remaining option-gun time, shown as a bar in render and reduced there once per 500 ms.
     */
    public static int countdown;

    public static long lastTickTime;
    /**
     * Set per state by enterState. speedMaxX is returned with a sign by getSignedSpeed.
     */
    public static int stateLimit;
    private static int stateLimitA = -11264;
    private static int stateOffsetA = -15360;
    private static int stateOffsetB = -15360;
    public static int speedMaxX;
    private static int stateLimitD = 15360;
    private static int stateOffsetD = 15360;
    private static int stateOffsetE = 15360;

    /**
     * Weapon phase. Phase 6 is the energy-draining mode entered from addEnergy, and in it every
     * attack routine calls drainEnergy instead of firing.
     */
    private static int phase;

    /**
     * Set to true by every enterState. It gates the per-frame attack calls in states 1 to 4.
     */
    public static boolean attackEnabled;

    /**
     * Values seen on the previous render. A change restarts a five-frame flash of that bar.
     */
    private int prevHealth;
    private int healthFlash;
    private int prevEnergy;
    private int energyFlash;
    /**
     * Horizontal speed captured when the fall sub-state starts and reapplied every fall frame, so
     * the entity keeps its take-off speed while airborne.
     */
    private int savedSpeed;

    /**
     * Direction flag of cycleValue. True steps the value upward. enterState(2) resets it to true.
     */
    private boolean facingLeft;
    /**
     * Horizontal speed for state 2 while airborne, set by applyAction and copied into speedX by
     * updateSwim and updateAimChange.
     */
    private int glideBaseCur;
    public PathSprite platform;
    public boolean ridingPlatform;
    public static TurretSprite optionGun;
    /**
     * Zero means drainEnergy still has to create the overlay for this phase 6 run.
     */
    private static int resetCounter;
    public static boolean superBeamActive;
    private static BubbleEffect overlay;
    /**
     * While true, takeDamage ignores all damage. pauseGame and resumeGame toggle it.
     */
    private boolean frozen;
    /**
     * Frames left before updateCooldown switches back to the firing shape.
     */
    private int fireCounter;
    /**
     * Sideways offset for runFrames shots. Each refill flips its sign, so successive shots
     * alternate 5 pixels either side.
     */
    private int offsetFlip;
    /**
     * Two live shots per array that updateCooldown keeps refilled. enterState(4) clears them.
     */
    private Sprite[] slotsA;
    private Sprite[] slotsB;
    /**
     * True while step is pinning posY to the chapter floor in state 4. It selects the shot type in
     * updateCooldown.
     */
    private boolean reachedEnd;
    /**
     * Width in pixels of the box ahead of the entity that isBlocked searches.
     */
    private int detectRange;

    public static boolean debrisActive;
    /**
     * Bomb tuning: run length in frames, frames between columns and damage passes, row spacing in
     * pixels, spawned type, size, cell grid for effects, damage per pass, frames between flash and
     * shake, and their duration.
     */
    private static int debrisTimeout = 40;
    private static int debrisInterval = 3;
    private static int debrisSpacing = 20;
    private static int debrisType = 18;
    private static int debrisSize = 20480;
    private static int debrisCellW = 60;
    private static int debrisCellH = 60;
    private static int damageAmount = 2;
    private static int debrisRepeat = 10;
    private static int debrisSpeed = 5;
    /**
     * Bomb timers, all counted against MainCanvas.frameCount. debrisTick is parked 1000 frames
     * ahead whenever no damage pass is due.
     */
    private int debrisTimer;
    private int debrisTick;
    private int debrisPhase;
    private int debrisStart;
    private int debrisLast;

    public GameLevel(int type, SpriteData spriteData) {
        super(type, spriteData);
        offsetFlip = 5120;
        slotsA = new Sprite[2];
        slotsB = new Sprite[2];
        reachedEnd = false;
        detectRange = 40;
        debrisTick = 0;
    }

    public final int getStateId() {
        return state;
    }

    /**
     * Handlers run before the bomb check, so a bomb started this frame sends out its first column
     * no sooner than debrisInterval frames later.
     */
    @Override
    public final void updateState() {
        switch (state) {
            case 0:
                updateByPhase();
                break;
            case 1:
                updateMove();
                break;
            case 2:
                updateAir();
                break;
            case 3:
                updateTurn();
                break;
            case 4:
                updateAirControl();
                break;
            case 5:
                updateModeChange();
                break;
        }

        // The key is cleared after every attempt, whether or not a bomb started, so holding it
        // does not start a second bomb once the first ends.
        if (viewport.mappedKey == 256) {
            tryStartBomb();
            viewport.clearKey();
        }
        updateDebris();

        finishLevel();
    }

    /**
     * Only state 0 reacts. It switches to the fall sub-state with flags 5, and moveTo then calls
     * applyMotion(3, 0).
     */
    @Override
    public final void onCollide() {
        switch (state) {
            case 0:
                moveTo(3, 0, 5 | flagBits, true);
                break;
        }
    }

    /**
     * Bar lengths are computed each frame. With health 40 of 80 and maxEnergy 130, the health bar
     * is 40 * 130 / 80 = 65 pixels, and energy is drawn at its raw value.
     */
    @Override
    public final void render(Graphics g) {
        if (prevHealth != currentHealth) {
            healthFlash = 5;
        }
        if (prevEnergy != energy) {
            energyFlash = 5;
        }
        ImageBank hud = ImageBank.getEntity(28);
        hud.draw(g, 4, 3, 3);
        hud.draw(g, 27, 5, lives + 8);
        // The flash is tested before the counter drops. Counts 5, 3 and 1 draw stripes and counts
        // 4 and 2 draw the white bar, so a change blinks twice.
        if (healthFlash > 0 && healthFlash % 2 == 0) {
            drawBar(g, 42, 4, 0xFFFFFF, (currentHealth * maxEnergy / maxHealth));
        } else {
            drawStripes(g, 42, 4, -249034, -196666, -249034, (currentHealth * maxEnergy / maxHealth));
        }
        if (healthFlash > 0) {
            healthFlash--;
        }
        if (energyFlash > 0 && energyFlash % 2 == 0) {
            drawBar(g, 42, 12, 0xFFFFFF, energy);
        } else {
            drawStripes(g, 42, 12, -16749569, -10420481, -16749569, energy);
        }
        if (energyFlash > 0) {
            energyFlash--;
        }
        // The displayed score is the score stored before this level plus the running score.
        MathUtil.drawNumber(g, 184, 5, savedScore + score, 7, hud, 0);

        prevHealth = currentHealth;
        prevEnergy = energy;

        if (superBeamActive && overlay != null) {
            overlay.render(g);
        }
        if (TurretSprite.getKind() > 0) {
            hud.draw(g, 4, 314, TurretSprite.getKind() + 3);
        }
        // One dot per bomb along the bottom edge. Three bombs draw at x 17, 22 and 27.
        int x = 17;
        for (int i = 0; i < bombs; i++) {
            drawDot(g, x, 315, -16750999, -11993131);
            x += 5;
        }
        if (TurretSprite.getKind() > 0 && countdown > 0) {
            drawStripes(g, 54, 315, -16750999, -11993131, -16750999, countdown);
            // The countdown drops by one per 500 ms of wall-clock time, and only while this HUD is
            // rendered. When it reaches zero, optionGun's slot is passed to dropActor
            // once and the reference is cleared.
            if (System.currentTimeMillis() - lastTickTime > 500) {
                // lastTickTime is reset from a fresh clock read, so a long gap between frames
                // still removes only one unit.
                countdown--;
                lastTickTime = System.currentTimeMillis();
                if (countdown == 0 && optionGun != null) {
                    scene.dropActor(optionGun.slot);
                    optionGun = null;
                }
            }
        }
    }

    @Override
    public final int parallaxX(int baseX) {
        return super.parallaxX(baseX);
    }

    @Override
    public final int parallaxY(int baseY) {
        return super.parallaxY(baseY);
    }

    /**
     * state is static, so every instance shares it. attackEnabled is set on each entry, and moveTo
     * comes last because it switches on the new state.
     */
    public final void enterState(int newState, int nextSub, int nextExtra, int nextFlags, boolean nextLoop) {
        state = newState;
        attackEnabled = true;
        switch (state) {
            case 0:
                setSpriteData(SpriteData.get(0));
                // State 0 uses sprite set 0 with the scroll offset cleared. States 1 to 4 set it
                // to fireDelay, except state 4 outside chapter 2.
                moveMode = 0;
                viewport.clearOffset();
                stateLimit = stateOffsetA;
                speedMaxX = stateOffsetD;
                break;

            case 1:
                setSpriteData(SpriteData.get(0));
                moveMode = 1;
                viewport.setOffset(fireDelay);
                stateLimit = stateOffsetB;
                speedMaxX = stateOffsetE;
                break;

            case 2:
                setSpriteData(SpriteData.get(1));
                facingLeft = true;
                moveMode = 0;
                viewport.setOffset(fireDelay);
                stateLimit = stateLimitA;
                speedMaxX = stateLimitD;
                break;

            case 3:
                setSpriteData(SpriteData.get(4));
                moveMode = 1;
                viewport.setOffset(fireDelay);
                speedMaxX = glideBase;
                stateLimit = glideOffsetX;
                break;

            case 4:
                setSpriteData(SpriteData.get(3));
                moveMode = 1;
                if (viewport.chapterIndex == 2) {
                    viewport.setOffset(fireDelay);
                } else {
                    viewport.clearOffset();
                }
                speedMaxX = glideOffsetW;
                stateLimit = glideOffsetV;
                // Emptying both slot arrays lets updateCooldown spawn a fresh pair of each kind on
                // the first frames in state 4.
                for (int i = 0; i < slotsA.length; i++) {
                    slotsA[i] = null;
                }
                for (int i = 0; i < slotsB.length; i++) {
                    slotsB[i] = null;
                }
                break;

            case 5:
                setSpriteData(SpriteData.get(5));
                viewport.clearOffset();
                moveMode = 1;
                // State 5 holds still until updateModeChange leaves it.
                speedX = 0;
                speedY = 0;
                break;
        }
        moveTo(nextSub, nextExtra, nextFlags, nextLoop);
    }

    /**
     * Runs state 0. The switch picks the handler by sub-state extraX: 0 idle, 1 walk, 2 jump, 3
     * fall, 4 hit, 5 land. spawnCycleShot runs afterwards on every frame, whatever the sub-state.
     */
    public final void updateByPhase() {
        switch (extraX) {
            case 0:
                updateIdle();
                break;
            case 1:
                updateWalk();
                break;
            case 2:
                updateJump();
                break;
            case 3:
                updateFall();
                break;
            case 4:
                updateHit();
                break;
            case 5:
                updateLand();
                break;
        }
        spawnCycleShot();
    }

    public final void updateModeChange() {
        // Each target state starts with its own sub-state and flags. For example, nextState 2
        // enters state 2 at sub-state 1, whose applyAction(1, 0) stops horizontal movement.
        if (animDone) {
            switch (nextState) {
                case 0:
                    enterState(0, 0, 0, 0, true);
                    break;
                case 1:
                    enterState(1, 0, 0, 8, true);
                    break;
                case 2:
                    enterState(2, 1, 0, 1, true);
                    break;
                case 3:
                    enterState(3, 0, 0, 1, true);
                    break;
                case 4:
                    enterState(4, 0, 0, 0, true);
                    break;
            }
        }
    }

    /**
     * Runs state 1. Only sub-state 0 reads input. Without a goal the viewport's scroll offset is
     * added on top of the input speed, so the entity keeps pace with the screen.
     */
    public final void updateMove() {
        switch (extraX) {
            case 0:
                updateInput();
                break;
        }
        if (attackEnabled) {
            updateAttack();
        }
        if (!viewport.hasGoal) {
            speedX += viewport.getOffset();
        }
    }

    /**
     * Runs state 2. The sub-states are 1 climb, 2 airborne and 3 shape change; this method gives
     * sub-state 0 no handler.
     */
    public final void updateAir() {
        switch (extraX) {
            case 1:
                updateClimb();
                break;
            case 2:
                updateSwim();
                break;
            case 3:
                updateAimChange();
                break;
        }
        if (attackEnabled) {
            spawnShot();
        }
        if (!viewport.hasGoal) {
            speedX += viewport.getOffset();
        }
    }

    /**
     * Flags are applied and looping set before the speed set-up, so each set-up routine sees the
     * new flags. States 1, 3 and 4 get no speed set-up here.
     */
    public final void moveTo(int nextSub, int nextExtra, int nextFlags, boolean nextLoop) {
        extraX = nextSub;
        extraY = nextExtra;
        applyFlags(nextFlags);
        looping = nextLoop;
        switch (state) {
            case 0:
                applyMotion(nextSub, nextExtra);
                break;
            case 1:
                break;
            case 2:
                applyAction(nextSub, nextExtra);
                break;
            case 5:
                resetMotion(nextSub, nextExtra);
                break;
        }
    }

    /**
     * Speed set-up for state 2. Action 2 launches with speedY = boostAccel and a horizontal speed
     * chosen by dir: 0 straight, 1 minus boostSpeed, 2 plus boostSpeed. That speed is stored in
     * glideBaseCur, because updateSwim copies it into speedX every frame.
     */
    public final void applyAction(int action, int dir) {
        switch (action) {
            case 0:
                break;
            case 1:
                speedX = 0;
                break;
            case 2:
                speedX = 0;
                switch (dir) {
                    case 0:
                        glideBaseCur = 0;
                        speedY = boostAccel;
                        break;
                    case 1:
                        glideBaseCur = -boostSpeed;
                        speedY = boostAccel;
                        break;
                    case 2:
                        glideBaseCur = boostSpeed;
                        speedY = boostAccel;
                        break;
                }
                break;
            case 3:
                // dir 1 keeps the current horizontal speed as the airborne speed. Any other dir,
                // including the 3 that updateAimChange passes, leaves glideBaseCur unchanged.
                if (dir == 0) {
                    glideBaseCur = 0;
                } else if (dir == 1) {
                    glideBaseCur = speedX;
                }
                break;
        }
    }

    public final void resetMotion(int action, int dir) {
        speedX = 0;
        speedY = 0;
    }

    /**
     * Speed set-up for state 0 sub-states. The horizontal speeds take their sign from flipped, so
     * a flipped entity moves toward negative x.
     */
    public final void applyMotion(int action, int dir) {
        switch (action) {
            case 0:
                speedX = 0;
                speedY = 0;
                stopWaiting(false);
                break;
            case 1:
                if (!flipped) {
                    speedX = runSpeed;
                } else {
                    speedX = -runSpeed;
                }
                break;
            case 2:
                if (!flipped) {
                    speedX = jumpSpeed;
                } else {
                    speedX = -jumpSpeed;
                }
                // The jump lasts stepFrames frames. updateJump returns to idle once the timer runs
                // out.
                startTimer(stepFrames);
                break;
            case 3:
                // Shape 3 is an upward launch whose horizontal speed depends on dir (0 none, 1
                // reverseRunSpeed, 2 jumpSpeed). Shape 5 drops straight down at glideSpeed.
                if (shape == 3) {
                    switch (dir) {
                        case 0:
                            speedX = 0;
                            break;
                        case 1:
                            if (!flipped) {
                                speedX = reverseRunSpeed;
                            } else {
                                speedX = -reverseRunSpeed;
                            }
                            break;
                        case 2:
                            if (!flipped) {
                                speedX = jumpSpeed;
                            } else {
                                speedX = -jumpSpeed;
                            }

                            break;
                    }
                    speedY = wallJumpSpeed;
                } else if (shape == 5) {
                    speedX = 0;
                    speedY = glideSpeed;
                }
                savedSpeed = speedX;
                break;
            case 4:
                switch (dir) {
                    case 0:
                        speedX = 0;
                        speedY = 0;
                        break;
                }
                break;
            case 5:
                // The landing animation plays once, and updateLand returns to idle when it
                // finishes.
                looping = false;
                speedX = 0;
                speedY = 0;
                break;
        }
    }

    /**
     * Idle in state 0. Each recognised key value starts one sub-state. Any other value, including
     * combined keys, keeps the entity idle.
     */
    public final void updateIdle() {
        switch (viewport.mappedKey) {
            case 1:
                moveTo(1, 0, -2147483646, true);
                return;

            case 2:
                moveTo(1, 0, 2, true);
                return;

            case 4:
                moveTo(3, 0, 3 | flagBits, true);
                return;

            case 16:
                // Key 16 starts the hit sub-state only when a target is within detectRange ahead.
                // Otherwise it enters sub-state 5, unless already there, so the landing animation
                // is not restarted every frame.
                if (isBlocked()) {
                    moveTo(4, 0, 7 | flagBits, false);
                    return;
                }
                if (extraX != 5) {
                    moveTo(5, 0, 1 | flagBits, true);
                }
                return;
            case 64:
                moveTo(3, 1, -2147483645, true);
                return;

            case 128:
                moveTo(3, 1, 3, true);
                return;

            default:
        }
    }

    /**
     * If a sub-state change zeroed speedX, it is restored to full run speed in the facing
     * direction.
     */
    public final void updateWalk() {
        if (speedX == 0) {
            if (!flipped) {
                speedX = runSpeed;
            } else {
                speedX = -runSpeed;
            }
        }
        switch (viewport.mappedKey) {
            case 0:
                // With no key, the first frame starts a hopFrames timer at half speed. Later
                // frames wait for that timer, then return to idle.
                if (waiting) {
                    if (isTimedOut()) {
                        moveTo(0, 0, 0 | flagBits, true);
                    }
                } else {
                    startTimer(hopFrames);
                    if (!flipped) {
                        speedX = runSpeed / 2;
                    } else {
                        speedX = -runSpeed / 2;
                    }
                }
                return;

            case 1:
                // When waiting is false, key 1 falls through into case 2, whose own waiting check
                // is also false, so nothing happens. During the slowdown, a key facing the same
                // way as the entity starts a jump, and the opposite key stops it.
                if (waiting) {
                    if (flipped) {
                        moveTo(2, 0, 6 | flagBits, true);
                    } else {
                        moveTo(0, 0, 0 | flagBits, true);
                    }
                    return;
                }

            case 2:
                if (waiting) {
                    if (!flipped) {
                        moveTo(2, 0, 6 | flagBits, true);
                    } else {
                        moveTo(0, 0, 0 | flagBits, true);
                    }
                }
                return;

            case 16:
                moveTo(4, 0, 7 | flagBits, false);
                return;

        }
    }

    /**
     * The fall sub-state changes flags by shape as speedY passes 9 pixels per step. Shape 3 rising
     * switches to 4 once it rises slower than 9216; shape 4 switches to 5 once it falls faster
     * than 9216.
     */
    public final void updateFall() {
        switch (shape) {
            case 3:
                if (speedY > -9216) {
                    applyFlags(4 | flagBits);
                }
                speedX = savedSpeed;
                break;
            case 4:
                if (speedY > 9216) {
                    applyFlags(5 | flagBits);
                }
                speedX = savedSpeed;
                if (onGround) {
                    moveTo(0, 0, 0 | flagBits, true);
                }
                updateGlide();
                break;
            case 5:
                speedX = savedSpeed;
                updateGlide();
                if (onGround) {
                    moveTo(0, 0, 0 | flagBits, true);
                }
                break;
            case 9:
                // Shape 9 is the dash. While moving down, speedY is held at dashSpeed. Letting go
                // of the key that started the dash drops back to shape 5, and touching ground ends
                // the fall.
                if (speedY >= 0) {
                    speedY = dashSpeed;
                    if (extraY == 0 && viewport.mappedKey != 4) {
                        applyFlags(5 | flagBits);
                    } else if (extraY >= 1 && flipped && viewport.mappedKey != 64) {
                        applyFlags(5 | flagBits);
                    } else if (extraY >= 1 && !flipped && viewport.mappedKey != 128) {
                        applyFlags(5 | flagBits);
                    }
                    if (onGround) {
                        moveTo(0, 0, 0 | flagBits, true);
                    }
                }
                break;
        }
    }

    /**
     * killTargets runs on every frame of the hit animation, so an overlapping target takes 5
     * damage per frame until it dies or the animation ends.
     */
    public final void updateHit() {
        killTargets();
        if (animDone) {
            moveTo(0, 0, 0 | flagBits, true);
        }
    }

    public final void updateJump() {
        // The jump continues only while the timer runs and the entity still moves. Keys 64 and 128
        // start the fall only when they match the facing direction.
        if (!isTimedOut() && speedX != 0) {
            switch (viewport.mappedKey) {
                case 16:
                    moveTo(4, 1, 7 | flagBits, false);
                    return;

                case 64:
                    if (flipped) {
                        moveTo(3, 2, -2147483645, true);
                    }
                    return;

                case 128:
                    if (!flipped) {
                        moveTo(3, 2, 3, true);
                    }
                    return;

            }
        } else {
            moveTo(0, 0, 0 | flagBits, true);
        }
    }

    public final void updateLand() {
        if (animDone) {
            moveTo(0, 0, 0 | flagBits, true);
        }
    }

    /**
     * Swaps the animation set. assignId runs after the swap so it sees the new sprite data.
     */
    public final void setSpriteData(SpriteData spriteData) {
        this.spriteData = spriteData;
        assignId();
    }

    /**
     * Climb sub-state of state 2. Keys 64, 4 and 128 launch through moveTo(2, dir, ...) into
     * applyAction(2, dir), with dir 1, 0 and 2 respectively.
     */
    public final void updateClimb() {
        int keys = viewport.mappedKey;
        if (keys == 1) {
            speedX = -bounceSpeed;
            return;
        } else if (keys == 2) {
            speedX = bounceSpeed;
            return;
        } else if (keys == 16) {
            // Key 16 steps the shape through 1 to 3 with cycleValue and enters the shape-change
            // sub-state for one pass.
            int next = cycleValue(shape, 1, 3);
            speedX = 0;
            moveTo(3, 0, next, false);
            return;
        } else if (keys == 64) {
            // shape + 3 moves shapes 1–3 onto 4–6. updateSwim and updateAimChange map them back
            // with shape - 3.
            moveTo(2, 1, shape + 3, true);
            return;
        } else if (keys == 4) {
            moveTo(2, 0, shape + 3, true);
            return;
        } else if (keys == 128) {
            moveTo(2, 2, shape + 3, true);
            return;
        } else
            if (keys == 0) {
                speedX = 0;
            }
    }

    /**
     * Airborne sub-state of state 2. Key 16 cycles the airborne shapes 4 to 6. The landing test
     * follows, but it is skipped when key 16 has just moved the entity to sub-state 3.
     */
    public final void updateSwim() {
        speedX = glideBaseCur;
        if (viewport.mappedKey == 16) {
            int next = cycleValue(shape, 4, 6);
            moveTo(3, 1, next, false);
        }
        if (onGround && extraX == 2) {
            // Landing returns to the climb sub-state with the matching ground shape. Shape 5, for
            // example, becomes 2.
            moveTo(1, 0, shape - 3, true);
        }
    }

    // Steps value back and forth between min and max, reversing at either end.
    public final int cycleValue(int value, int min, int max) {
        // With min 1 and max 3, starting at 3 while facingLeft is true, successive calls return 2,
        // 1, 2, 3, 2, because the step reverses when the next value would leave the range.
        if (facingLeft) {
            value++;
            if (value > max) {
                value = max - 1;
                facingLeft = false;
            }
        } else {
            value--;
            if (value < min) {
                value = min + 1;
                facingLeft = true;
            }
        }
        return value;
    }

    /**
     * Four-way movement in state 1. Only single key values 1, 2, 4 and 8 move the entity; any
     * other value stops it.
     */
    public final void updateInput() {
        switch (viewport.mappedKey) {
            case 1:
                speedX = -airSpeedX;
                speedY = 0;
                break;
            case 2:
                speedX = airSpeedX;
                speedY = 0;
                break;
            case 4:
                speedX = 0;
                speedY = -airSpeedY;
                break;
            case 8:
                speedX = 0;
                speedY = airSpeedY;
                break;
            default:
                speedX = 0;
                speedY = 0;
                break;
        }
    }

    /**
     * Bounds are camera pixels in fixed point. Box edges are pixel offsets shifted by 10, so
     * boxLeft -10 adds -10240.
     */
    public final void clampPosition() {
        int screenLeft = posX + (boxLeft << 10);
        int screenRight = posX + (boxRight << 10);
        int screenTop = posY + (boxTop << 10);
        int screenBottom = posY + (boxBottom << 10);
        int leftBound = viewport.cameraX;
        int rightBound = viewport.cameraX + viewport.targetX;
        int topBound = viewport.cameraY;
        int bottomBound = viewport.cameraY + viewport.targetY;

        // Only the first violated edge is corrected on each call, in the order left, right, top,
        // bottom. The vertical edges are enforced only outside states 0 and 2.
        if (screenLeft < leftBound) {
            posX = leftBound - (boxLeft << 10);
            return;
        } else if (screenRight > rightBound) {
            posX = rightBound - (boxRight << 10);
            return;
        } else if (screenTop < topBound) {
            if (state != 2 && state != 0) {
                posY = topBound - (boxTop << 10);
            }
            return;
        } else if (screenBottom > bottomBound) {
            if (state != 2 && state != 0) {
                posY = bottomBound - (boxBottom << 10);
            }
            return;
        }
    }

    /**
     * oldX and oldY hold the position to restore, while this.posX and this.posY hold the current
     * one. Corners are tested 3 pixels inside the box, in pixel coordinates.
     */
    public final boolean tryMove(int oldX, int oldY) {
        int x0 = (this.posX >> 10) + boxLeft + 3;
        int x1 = (this.posX >> 10) + boxRight - 3;
        int cy0 = (this.posY >> 10) + boxTop + 3;
        int cy1 = (this.posY >> 10) + boxBottom - 3;

        // The corner tests use tile value 1. If any corner lands on such a tile, the old position
        // is restored and the result is true. Otherwise the result is true only when the box
        // overlaps an active actor of type 54, and the position is kept.
        if (tileMap.tileAt(x0, cy0) != 1 && tileMap.tileAt(x1, cy0) != 1
                && tileMap.tileAt(x0, cy1) != 1 && tileMap.tileAt(x1, cy1) != 1) {
            for (int i = 0; i < GameScene.actors.length; i++) {
                if (GameScene.actors[i] != null && GameScene.actors[i].active && GameScene.actors[i].type == 54 && GameScene.actors[i].overlapsRect(x0, cy0, x1, cy1)) {
                    return true;
                }
            }
            return false;
        } else {
            this.posX = oldX;
            this.posY = oldY;
            return true;
        }
    }

    /**
     * pauseGame at the end sets frozen again right after it was cleared, leaving the entity immune
     * to damage until resumeGame. Effect 53 is placed 10 pixels (10240) below scene.cameraActor.
     */
    public final void resetPlayer() {
        BossController.isCharging = false;
        // Restores full health, three bombs, no energy and weapon phase 0 for a fresh life. Lives
        // and score are not changed here.
        ridingPlatform = false;
        currentHealth = maxHealth;
        frozen = false;
        energy = 0;
        bombs = 3;
        debrisActive = false;
        visible = true;
        reachedEnd = false;
        optionGun = null;
        countdown = 0;
        setPhase(0);
        pauseGame();
        Sprite fx = scene.findActor(53, -1);
        fx.posX = scene.cameraActor.posX;
        // Effect 53 is given a looping timer of EnemyChase.effectDuration with flags 0.
        fx.posY = scene.cameraActor.posY + 10240;
        fx.startTimer(EnemyChase.effectDuration);
        fx.looping = true;
        fx.applyFlags(0);
    }

    /**
     * Starting scoreThreshold at 1 makes the first bonus life due at 20000 points.
     */
    public static final void resetScores() {
        score = 0;
        killCount = 0;
        scoreThreshold = 1;
    }

    /**
     * Both modes set lives to startLives.
     */
    public static final void initLives(int mode) {
        switch (mode) {
            case 0:
                lives = startLives;
                return;
            case 1:
                lives = startLives;
                break;
        }
    }

    /**
     * super.step moves the entity first. The camera clamp, the tile test and the floor pins then
     * correct the new position.
     */
    @Override
    public final void step() {
        // Any negative speedY clears ridingPlatform before the move.
        if (speedY < 0) {
            ridingPlatform = false;
        }
        super.step();

        // Only states 1 to 4 are clamped and tested. A true result from tryMove, from a blocking
        // tile or a type 54 actor, ends this entity through onHit.
        if (state == 1 || state == 2 || state == 3 || state == 4) {
            int oldX = posX;
            int oldY = posY;
            clampPosition();
            if (tryMove(oldX, oldY)) {
                onHit();
            }
        }
        // In state 4, on chapters 2 and 4, posY cannot go below 240 or 255 pixels in fixed point.
        // deltaY and prevY are rewritten so the correction looks like part of this step's move,
        // and reachedEnd reports whether the pin applied.
        if (state == 4 && (viewport.chapterIndex == 2 || viewport.chapterIndex == 4)) {
            int floor;
            if (viewport.chapterIndex == 4) {
                floor = (240 << 10);
            } else {
                floor = (255 << 10);
            }
            if (posY <= floor) {
                deltaY = floor - posY;
                prevY = floor;
                posY += deltaY;
                reachedEnd = true;
            } else {
                reachedEnd = false;
            }
        }
        // In state 3 on chapter 7 the opposite limit applies: posY cannot go above 240 pixels.
        if (state == 3 && viewport.chapterIndex == 7) {
            int floor = (240 << 10);
            if (posY >= floor) {
                deltaY = floor - posY;
                prevY = floor;
                posY += deltaY;
            }
        }
    }

    /**
     * Fires for state 2 in phase 0 on odd animation frames only. Ground shape and airborne shape
     * share a muzzle: 1/4 aim at 0 degrees, 2/5 at 45, 3/6 at 90. adjustAngle converts each angle
     * before spawning.
     */
    public final void spawnShot() {
        switch (getPhase()) {
            case 0:
                int baseX = posX;
                int baseY = posY;
                if (frame % 2 == 0) {
                    return;
                }
                int angle;
                int shotX;
                int shotY;
                switch (shape) {
                    case 1:
                    case 4:
                        shotX = offsetByDirection(baseX, bgOffsetA);
                        shotY = baseY + bgOffsetB;
                        angle = 0;
                        break;
                    case 2:
                    case 5:
                        angle = 45;
                        shotX = offsetByDirection(baseX, bgOffsetC);
                        shotY = baseY + bgLimitC;
                        break;
                    case 3:
                    case 6:
                        angle = 90;
                        shotX = offsetByDirection(baseX, bgOffsetD);
                        shotY = baseY + bgOffsetE;
                        break;
                    default:
                        return;
                }
                int dir = adjustAngle(angle);
                scene.spawnShotAtAngle(mapTileType, dir, boostRange, 0, 0, boostRange,
                                  shotX, shotY, this);
                return;

            case 6:
                drainEnergy();
                return;
        }
    }

    /**
     * Fires for state 0 when the current animation is on its last frame. Shape 1 uses the Up
     * attack parameters and shape 9 the Down ones; other shapes do not fire.
     */
    public final void spawnCycleShot() {
        switch (getPhase()) {
            case 6:
                drainEnergy();
                return;
            default:
                int baseX = posX;
                int baseY = posY;
                if (frame != spriteData.getSequenceLength(shape) - 1) {
                    return;
                }
                int range;
                int type;

                int angle;
                int shotX;
                int shotY;
                switch (shape) {
                    case 1:
                        angle = 0;
                        shotX = offsetByDirection(baseX, attackLimitA);
                        shotY = baseY + attackOffsetA;
                        type = climbOffsetUp;
                        range = climbLimitUp;
                        break;
                    case 9:
                        angle = 0;
                        shotX = offsetByDirection(baseX, attackLimitB);
                        shotY = baseY + attackOffsetB;
                        type = climbOffsetDown;
                        range = climbLimitDown;

                        break;
                    default:
                        return;
                }
                int dir = adjustAngle(angle);
                scene.spawnShotAtAngle(type, dir, range, 0, 0, range,
                                  shotX, shotY, this);
                return;
        }
    }

    /**
     * Mirrors a horizontal offset to the facing side. A flipped entity at baseX 100000 with offset
     * 6144 gets 93856.
     */
    public final int offsetByDirection(int baseX, int offset) {
        int x;
        if (!flipped) {
            x = baseX + offset;
        } else {
            x = baseX - offset;
        }
        return x;
    }


    /**
     * While falling, holding the key that matches extraY switches to the dash shape and sets the
     * dash fall speed. extraY 0 pairs with key 4; extraY 1 or more pairs with key 64 when flipped
     * and key 128 when not.
     */
    public final void updateGlide() {
        if (extraY == 0 && viewport.mappedKey == 4) {
            applyFlags(9 | flagBits);
            speedY = dashSpeed;
            return;
        } else if (extraY >= 1 && flipped && viewport.mappedKey == 64) {
            applyFlags(-2147483639);
            speedY = dashSpeed;
            return;
        } else if (extraY >= 1 && !flipped && viewport.mappedKey == 128) {
            applyFlags(9);
            speedY = dashSpeed;
            return;
        }
    }

    /**
     * Shape-change sub-state of state 2, which lasts one pass. Shapes 1 to 3 return to climbing,
     * where applyAction(1, 0) stops horizontal movement. Shapes 4 to 6 return to airborne through
     * applyAction(2, 3), which sets speedX to 0 but keeps speedY and glideBaseCur, so updateSwim
     * restores the glide speed on the next frame.
     */
    public final void updateAimChange() {
        speedX = glideBaseCur;
        switch (shape) {
            case 1:
            case 2:
            case 3:
                moveTo(1, 0, shape, true);
                break;
            case 4:
            case 5:
            case 6:
                moveTo(2, 3, shape, true);
                break;
        }
        // If the entity is already on the ground, an airborne shape is turned into its ground
        // shape, so 6 becomes 3.
        if (onGround && shape >= 4) {
            applyFlags(shape - 3);
        }
    }

    // Distances in the parameter file are in pixels; shifted ones become 10-bit fixed point.
    public static final void loadParams() {
        // Each value is fetched by index. Frame counts, shot types and the health, energy and
        // lives caps are stored without the shift.
        String data = MathUtil.readResource("/res/param.bin", Sprite.PARAMS_GAME_LEVEL);

        runSpeed = MathUtil.readParam(data, 0) << 10;
        reverseRunSpeed = MathUtil.readParam(data, 1) << 10;
        wallJumpSpeed = MathUtil.readParam(data, 2) << 10;
        jumpSpeed = MathUtil.readParam(data, 3) << 10;
        glideSpeed = MathUtil.readParam(data, 4) << 10;
        dashSpeed = MathUtil.readParam(data, 5) << 10;
        stepFrames = MathUtil.readParam(data, 6);
        hopFrames = MathUtil.readParam(data, 7);
        climbLimitUp = MathUtil.readParam(data, 8) << 10;
        climbOffsetUp = MathUtil.readParam(data, 9);
        climbLimitDown = MathUtil.readParam(data, 10) << 10;
        climbOffsetDown = MathUtil.readParam(data, 11);
        attackLimitA = MathUtil.readParam(data, 12) << 10;
        attackOffsetA = MathUtil.readParam(data, 13) << 10;
        attackLimitB = MathUtil.readParam(data, 14) << 10;
        attackOffsetB = MathUtil.readParam(data, 15) << 10;
        airSpeedX = MathUtil.readParam(data, 16) << 10;
        airSpeedY = MathUtil.readParam(data, 17) << 10;
        fireDelay = MathUtil.readParam(data, 18) << 10;
        bounceSpeed = MathUtil.readParam(data, 19) << 10;
        boostSpeed = MathUtil.readParam(data, 20) << 10;
        boostAccel = MathUtil.readParam(data, 21) << 10;
        boostRange = MathUtil.readParam(data, 22) << 10;
        mapTileType = MathUtil.readParam(data, 23);
        bgOffsetA = MathUtil.readParam(data, 24) << 10;
        bgOffsetB = MathUtil.readParam(data, 25) << 10;
        MathUtil.readParam(data, 26);
        MathUtil.readParam(data, 27);
        MathUtil.readParam(data, 28);
        MathUtil.readParam(data, 29);
        bgOffsetC = MathUtil.readParam(data, 30) << 10;
        bgLimitC = MathUtil.readParam(data, 31) << 10;
        MathUtil.readParam(data, 32);
        MathUtil.readParam(data, 33);
        MathUtil.readParam(data, 34);
        MathUtil.readParam(data, 35);
        bgOffsetD = MathUtil.readParam(data, 36) << 10;
        bgOffsetE = MathUtil.readParam(data, 37) << 10;
        // maxHealth is loaded here, so the HUD's health bar scaling depends on this method having
        // run.
        maxEnergy = MathUtil.readParam(data, 38);
        maxHealth = MathUtil.readParam(data, 39);
        startLives = MathUtil.readParam(data, 40);
        airSpeedX = MathUtil.readParam(data, 41) << 10;
        airSpeedY = MathUtil.readParam(data, 42) << 10;
        airFrames = MathUtil.readParam(data, 43);
        fireRange = MathUtil.readParam(data, 44) << 10;
        stateLimitA = MathUtil.readParam(data, 45) << 10;
        stateOffsetA = MathUtil.readParam(data, 46) << 10;
        stateOffsetB = MathUtil.readParam(data, 47) << 10;
        stateLimitD = MathUtil.readParam(data, 48) << 10;
        stateOffsetD = MathUtil.readParam(data, 49) << 10;
        stateOffsetE = MathUtil.readParam(data, 50) << 10;
        stepSpeedX = MathUtil.readParam(data, 51) << 10;
        stepSpeedY = MathUtil.readParam(data, 52) << 10;
        stepFrameCount = MathUtil.readParam(data, 53);
        stepRange = MathUtil.readParam(data, 54) << 10;
        glideBase = MathUtil.readParam(data, 55) << 10;
        glideOffsetX = MathUtil.readParam(data, 56) << 10;
        glideOffsetY = MathUtil.readParam(data, 57) << 10;
        glideOffsetZ = MathUtil.readParam(data, 58) << 10;
        glideOffsetW = MathUtil.readParam(data, 59) << 10;
        glideOffsetV = MathUtil.readParam(data, 60) << 10;
        glideX = MathUtil.readParam(data, 61) << 10;
        glideY = MathUtil.readParam(data, 62) << 10;
        enemyFrames = MathUtil.readParam(data, 63);
        enemyRange = MathUtil.readParam(data, 64) << 10;
        enemyOffsetX = MathUtil.readParam(data, 65) << 10;
        enemyOffsetY = MathUtil.readParam(data, 66) << 10;
        flyFrames = MathUtil.readParam(data, 67);
        spawnRange = MathUtil.readParam(data, 68) << 10;
        spawnOffsetX = MathUtil.readParam(data, 69) << 10;
        spawnOffsetY = MathUtil.readParam(data, 70) << 10;
        dropFrames = MathUtil.readParam(data, 71);
        dropRange = MathUtil.readParam(data, 72) << 10;
        dropOffsetX = MathUtil.readParam(data, 73) << 10;
        dropOffsetY = MathUtil.readParam(data, 74) << 10;
        runFrames = MathUtil.readParam(data, 75);
        fireCooldown = MathUtil.readParam(data, 76);
        mapLimit = MathUtil.readParam(data, 77) << 10;
        debrisTimeout = MathUtil.readParam(data, 78);
        debrisInterval = MathUtil.readParam(data, 79);
        debrisSpacing = MathUtil.readParam(data, 80);
        debrisType = MathUtil.readParam(data, 81);
        debrisSize = MathUtil.readParam(data, 82) << 10;
        debrisCellW = MathUtil.readParam(data, 83);
        debrisCellH = MathUtil.readParam(data, 84);
        damageAmount = MathUtil.readParam(data, 85);
        debrisRepeat = MathUtil.readParam(data, 86);
        debrisSpeed = MathUtil.readParam(data, 87);
    }

    /**
     * Draws a three-row bar, each row a horizontal line from x to x + length in its own colour.
     * The clip is reset to the full 240 by 320 screen first, so earlier clipping cannot hide the
     * HUD.
     */
    private void drawStripes(Graphics g, int x, int y, int color1, int color2, int color3, int length) {
        g.setClip(0, 0, 240, 320);
        g.setColor(color1);
        g.drawLine(x, y, x + length, y);
        g.setColor(color2);
        g.drawLine(x, y + 1, x + length, y + 1);
        g.setColor(color3);
        g.drawLine(x, y + 2, x + length, y + 2);
    }

    /**
     * Draws a white block three rows high and length pixels wide. It is used for the flash frames
     * of the health and energy bars.
     */
    private void drawBar(Graphics g, int x, int y, int color, int length) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0xFF, 0xFF, 0xFF);
        g.fillRect(x, y, length, 3);
    }

    /**
     * Draws one small bomb marker in color1, with color2 drawn over its upper-right part.
     */
    private void drawDot(Graphics g, int x, int y, int color1, int color2) {
        g.setClip(0, 0, 240, 320);
        g.setColor(color1);
        g.drawRect(x, y, 2, 2);
        g.fillRect(x, y, 2, 2);
        g.setColor(color2);
        g.drawRect(x + 1, y, 1, 1);
        g.fillRect(x + 1, y, 1, 1);
    }

    /**
     * Ignored while superBeamActive or frozen. pauseGame sets frozen, so it also stops this entity taking
     * damage until resumeGame.
     */
    public final void takeDamage(int damage) {
        if (superBeamActive) {
            return;
        }
        if (frozen) {
            return;
        }

        // Health cannot go below zero. An entity with health 3 hit for 5 ends at 0.
        currentHealth -= damage;
        if (currentHealth <= 0) {
            currentHealth = 0;
        }
    }

    /**
     * Returns true only when health is already full. Then the pickup is turned into 1000 points,
     * which can grant a life through addScore. With health 0 nothing changes; otherwise health
     * rises, clamped to maxHealth, so 95 plus 10 with a cap of 100 gives 100.
     */
    public static final boolean addHealth(int amount) {
        if (currentHealth == 0) {
            return false;
        } else if (currentHealth == maxHealth) {
            addScore(1000);
            return true;
        }
        currentHealth += amount;
        if (currentHealth > maxHealth) {
            currentHealth = maxHealth;
        }
        return false;
    }

    public final int getHealth() {
        return currentHealth;
    }

    /**
     * Lives are capped at 9, matching the cap in addScore.
     */
    public final void addLife(int amount) {
        lives += amount;
        if (lives > 9) {
            lives = 9;
        }
    }

    /**
     * Going over maxEnergy clamps energy and enters phase 6. During that phase superBeamActive blocks
     * further energy and all damage to this entity.
     */
    public static final void addEnergy(int amount) {
        if (superBeamActive) {
            return;
        }
        energy += amount;
        if (energy > maxEnergy) {
            energy = maxEnergy;
            setPhase(6);
        }
    }

    /**
     * At most 6 bombs. A pickup at the cap gives 1000 points instead.
     */
    public final void addBomb() {
        if (bombs < 6) {
            bombs++;
        } else {
            addScore(1000);
        }
    }

    public final void pauseGame() {
        frozen = true;
    }

    public final void resumeGame() {
        frozen = false;
    }

    /**
     * Each call raises lives by at most one, capped at 9, even when the amount crosses
     * several multiples of 20000. With scoreThreshold at 1 the first step comes at 20000 and the
     * next at 40000.
     */
    public static final void addScore(int amount) {
        score += amount;
        // Any surplus is paid out on later calls. After a jump from 0 to 50000, the next call of
        // any amount passes 40000 and adds another life.
        if (score >= scoreThreshold * 20000) {
            lives++;
            if (lives > 9) {
                lives = 9;
            }
            scoreThreshold++;
        }
    }

    public static final int getScore() {
        return score;
    }

    public static final void countKill() {
        killCount++;
    }

    public static final int getKills() {
        return killCount;
    }

    /**
     * Outside scene phase 5 this also zeroes the countdown, passes optionGun's slot to
     * dropActor and starts a 10-step wait. The entity's own slot is always passed.
     */
    public final void onHit() {
        // Effect 51 is placed at the entity's position and plays once.
        Sprite fx = scene.findActor(51, -1);
        fx.posY = posY;
        fx.posX = posX;
        fx.applyFlags(1);
        fx.looping = false;
        if (GameScene.phase != 5) {
            countdown = 0;
            if (optionGun != null) {
                scene.dropActor(optionGun.slot);
            }
            scene.startTimedWait(10);
        }
        scene.dropActor(slot);
    }

    /**
     * Attack routine for states 1, 3 and 4's shared phase logic. In phase 0 it fires from a
     * per-state muzzle and marks the muzzle with effect 50; in phase 6 it drains energy instead.
     */
    public final void updateAttack() {
        switch (getPhase()) {
            case 0:
                // Spawns on even values of MainCanvas.frameCount. In states other than 1 and 3 only
                // effect 50 is placed, at posX and posY.
                if (MainCanvas.frameCount % 2 == 0) {
                    int type = 0;
                    int x = posX;
                    int y = posY;
                    switch (state) {
                        case 1:
                            // State 1 fires from the Down attack offsets with the state 1 shot
                            // type and range. State 3 uses its own glide offsets and step shot
                            // parameters.
                            x = offsetByDirection(x, attackLimitB);
                            y += attackOffsetB;
                            type = airFrames;
                            int dir = adjustAngle(0);
                            scene.spawnShotAtAngle(type, dir, fireRange, 0, 0, fireRange,
                                              x, y, this);
                            break;
                        case 3:
                            x = offsetByDirection(x, glideOffsetY);
                            y = y + glideOffsetZ;
                            type = stepFrameCount;
                            int stepDir = adjustAngle(0);
                            scene.spawnShotAtAngle(type, stepDir, stepRange, 0, 0, stepRange,
                                              x, y, this);
                            break;
                    }
                    Sprite fx = scene.findActor(50, -1);
                    if (fx != null) {
                        fx.posX = x;
                        fx.posY = y;
                        fx.applyFlags(0);
                        fx.looping = false;
                    }
                }
                return;

            case 6:
                drainEnergy();
                return;
        }
    }

    /**
     * Every phase change clears superBeamActive and drops the overlay. Phase 6 then sets superBeamActive again
     * and rewinds resetCounter, so drainEnergy builds a new overlay.
     */
    public static final void setPhase(int value) {
        phase = value;
        superBeamActive = false;
        if (overlay != null) {
            overlay = null;
        }
        if (phase == 6) {
            resetCounterValue();
        }
    }

    public static final int getPhase() {
        return phase;
    }

    /**
     * Restarts overlay creation and switches on superBeamActive, which blocks damage and energy
     * gain.
     */
    private static void resetCounterValue() {
        resetCounter = 0;
        superBeamActive = true;
    }

    /**
     * Takes 5 energy per call, clamped at 0, so a full 130 lasts 26 calls. The overlay is built on
     * the first call only, and this method does not change the phase when energy runs out.
     */
    private void drainEnergy() {
        energy -= 5;
        if (energy <= 0) {
            energy = 0;
        }
        switch (resetCounter) {
            case 0:
                overlay = new BubbleEffect(10, 10, 0, 0, 3, 0xFFFFFF, 0x92B2F2, 40, 45, 5, this);
                resetCounter++;
                return;
        }
    }

    /**
     * Returns speedMaxX for the current state with the facing sign applied.
     */
    public final int getSignedSpeed() {
        if (!flipped) {
            return speedMaxX;
        } else {
            return -speedMaxX;
        }
    }

    public static final int currentState() {
        return state;
    }

    /**
     * Runs state 3. The vertical direction picks the shape: 3 when moving down, 2 when moving up,
     * 1 when level. applyFlags is called only when the shape actually changes, so the animation is
     * not restarted every frame.
     */
    private void updateTurn() {
        switch (viewport.mappedKey) {
            case 1:
                speedX = -stepSpeedX;
                speedY = 0;
                break;
            case 2:
                speedX = stepSpeedX;
                speedY = 0;
                break;
            case 4:
                speedX = 0;
                speedY = -stepSpeedY;
                break;
            case 8:
                speedX = 0;
                speedY = stepSpeedY;
                break;
            default:
                speedX = 0;
                speedY = 0;
                break;
        }
        if (speedY > 0) {
            if (shape != 3) {
                applyFlags(3);
            }
        } else if (speedY < 0) {
            if (shape != 2) {
                applyFlags(2);
            }
        } else if (shape != 1) {
            applyFlags(1);
        }
        if (!viewport.hasGoal) {
            speedX += viewport.getOffset();
        }
        if (attackEnabled) {
            updateAttack();
        }
    }

    /**
     * Runs state 4. Once the firing animation (shape 1) ends, the entity returns to looping shape
     * 0. updateCooldown then decides when shape 1 plays again.
     */
    private void updateAirControl() {
        if (shape == 1 && animDone) {
            applyFlags(0);
            looping = true;
        }
        if (attackEnabled) {
            updateCooldown();
        }
        switch (viewport.mappedKey) {
            case 1:
                speedX = -glideX;
                speedY = 0;
                break;
            case 2:
                speedX = glideX;
                speedY = 0;
                break;
            case 4:
                speedX = 0;
                speedY = -glideY;
                break;
            case 8:
                speedX = 0;
                speedY = glideY;
                break;
            default:
                speedX = 0;
                speedY = 0;
                break;
        }
        if (!viewport.hasGoal) {
            speedX += viewport.getOffset();
        }
    }

    /**
     * Only state 2 searches. Tiles are tested from y while ty is at most y1, stepping by
     * direction, and the first tile of value 2 is written to result[0]. With y 100, y1 110 and
     * direction 4, rows 100, 104 and 108 are tested.
     */
    public final boolean findCollision(int x, int y, int y1, int direction, int[] result) {
        if (state == 2) {
            int ty = y;

            do {
                if (ty > y1) {
                    return false;
                }

                if (tileMap.tileAt(x, ty) == 2) {
                    result[0] = ty;
                    return true;
                }

                ty = direction + ty;
            }
            while (true);
        } else {
            return false;
        }
    }

    /**
     * Hits every active EnemyActor, TimedStage or Bullet that overlaps in mode 1 for 5 damage.
     * Those reaching zero health are counted as kills and finished with onHit. The result tells
     * whether any died.
     */
    public final boolean killTargets() {
        int killed = 0;
        int i = 0;
        for (i = 0; i < GameScene.actors.length; i++) {
            if (GameScene.actors[i] == null || !GameScene.actors[i].active) {
                continue;
            }
            if (!(GameScene.actors[i] instanceof EnemyActor) && !(GameScene.actors[i] instanceof TimedStage) && !(GameScene.actors[i] instanceof Bullet)) {
                continue;
            }
            if (!overlapsWithMode(GameScene.actors[i], 1)) {
                continue;
            }
            GameScene.actors[i].takeDamage(5);
            if (GameScene.actors[i].getHealth() == 0) {
                countKill();
                GameScene.actors[i].onHit();
                killed++;
            }
        }
        if (killed != 0) {
            return true;
        }
        return false;
    }

    /**
     * Searches a box in pixels as tall as the entity's own box and detectRange wide on the facing
     * side. At posX 102400 facing right, x runs from 100 to 140. Only active enemies, stages and
     * bullets count.
     */
    public final boolean isBlocked() {
        int x0 = posX >> 10;
        int y0 = posY >> 10;
        int top = y0 + boxTop;
        int bottom = y0 + boxBottom;
        int left;
        int right;
        if (!flipped) {
            left = x0;
            right = x0 + detectRange;
        } else {
            right = x0;
            left = x0 - detectRange;
        }
        for (int i = 0; i < GameScene.actors.length; i++) {
            if (GameScene.actors[i] == null || !GameScene.actors[i].active) {
                continue;
            }
            if (!(GameScene.actors[i] instanceof EnemyActor) && !(GameScene.actors[i] instanceof TimedStage) && !(GameScene.actors[i] instanceof Bullet)) {
                continue;
            }
            if (GameScene.actors[i].overlapsRect(left, top, right, bottom)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Phase 0 logic for state 4. When fireCounter drops below zero the firing shape starts, and on
     * its frame 1 a forward shot spawns and the counter resets. At most one slotsA shot and one
     * slotsB shot are refilled per call, always into the first empty or inactive slot.
     */
    public final void updateCooldown() {
        switch (getPhase()) {
            case 0:
                int i = 0;
                fireCounter--;
                if (fireCounter < 0 && shape != 1) {
                    applyFlags(1);
                    looping = false;
                }
                if (shape == 1 && frame == 1) {
                    scene.spawnShotAtAngle(enemyFrames, 0, enemyRange, 0, 0, enemyRange,
                                      posX + enemyOffsetX, posY + enemyOffsetY, this);
                    fireCounter = fireCooldown;
                }
                for (i = 0; i < slotsA.length; i++) {
                    if (slotsA[i] == null || !slotsA[i].active) {
                        if (reachedEnd) {
                            slotsA[i] = scene.spawnShotAtAngle(flyFrames, 90, spawnRange, 0, 0, spawnRange,
                                                          posX + spawnOffsetX, posY + spawnOffsetY, this);
                        } else {
                            slotsA[i] = scene.spawnShotAtAngle(runFrames, 90, spawnRange, 0, 0, spawnRange,
                                                          posX + spawnOffsetX + offsetFlip, posY + spawnOffsetY, this);
                        }
                        // The sign flips after every slotsA refill, including the flyFrames branch
                        // that does not use the offset.
                        offsetFlip = -offsetFlip;
                        break;
                    }
                }
                for (i = 0; i < slotsB.length; i++) {
                    if (slotsB[i] == null || !slotsB[i].active) {
                        slotsB[i] = scene.spawnShotAtAngle(dropFrames, 270, dropRange, 0, 0, dropRange,
                                                      posX + dropOffsetX, posY + dropOffsetY, this);
                        return;
                    }
                }
                return;

            case 6:
                drainEnergy();
                return;
        }
    }

    /**
     * Maps a direction index to an animation frame: 1 to 3, 2 to 1, 3 to 2, 4 to 4. Index 0 and
     * unknown indices map to 0, except that index 0 gives 5 in state 4.
     */
    public static final int mapFrame(int dir) {
        switch (dir) {
            case 0:
                if (state == 4) {
                    return 5;
                }
                return 0;

            case 1:
                return 3;

            case 2:
                return 1;

            case 3:
                return 2;

            case 4:
                return 4;

            default:
                return 0;
        }
    }

    /**
     * Ignored when no bombs are left or while debris is already running.
     */
    private void tryStartBomb() {
        if (bombs > 0 && !debrisActive) {
            startBomb();
        } else {
            return;
        }
    }

    /**
     * Parking debrisTick 1000 frames ahead stops any damage pass until the first column spawns and
     * sets debrisTick to that frame. With debrisInterval 3 and a start at frame 100, the first
     * column comes at frame 104 and the first damage pass at frame 107.
     */
    private void startBomb() {
        bombs--;
        debrisActive = true;
        debrisPhase = 0;
        debrisStart = debrisLast = MainCanvas.frameCount;
        debrisPhase = 0;
        debrisTick = MainCanvas.frameCount + 1000;
        debrisTimer = debrisRepeat;
    }

    private void updateDebris() {
        if (!debrisActive) {
            return;
        }
        // Whenever more than debrisInterval frames have passed since the last column, one column
        // of effects spawns at viewport.cameraX. Rows are spaced 2 * debrisSpacing apart and
        // alternate between two phases. With a spacing of 20, phase 0 uses y = 43, 83 … 283 and
        // phase 1 uses y = 23, 63 … 263.
        if (MainCanvas.frameCount - debrisLast > debrisInterval) {
            int x = viewport.cameraX;
            int y = 0;
            int step = debrisSpacing * 2;
            // alternate rows are offset by half a spacing
            if (debrisPhase == 0) {
                y = 23 + debrisSpacing;
            } else {
                y = 23;
            }

            do {
                if (y >= 288) {
                    debrisLast = MainCanvas.frameCount;
                    break;
                }

                // Row y is in screen pixels. It is shifted into fixed point and offset by the view
                // origin, matching viewport.cameraX.
                int zy = (y << 10) + viewport.cameraY;
                scene.spawnPausedShot(debrisType, x, zy, 0, 0, debrisSize, 0, this);
                y += step;
            }
            while (true);
            if (debrisPhase == 0) {
                debrisPhase = 1;
            } else {
                debrisPhase = 0;
            }
            debrisTick = MainCanvas.frameCount;
        }
        // The damage pass runs debrisInterval frames after a column. It hurts visible enemies and
        // covers the 240 by 288 play area with random hit effects: 60 by 60 cells give 4 columns
        // by 5 rows, 20 effects in all.
        if (MainCanvas.frameCount - debrisTick >= debrisInterval) {
            damageNearby();
            int x = 0;

            do {
                if (x >= 240) {
                    break;
                }

                for (int y = 0; y < 288; y += debrisCellH) {
                    spawnDebris(x, y, debrisCellW, debrisCellH);
                }

                x += debrisCellW;
            }
            while (true);
            debrisTick = MainCanvas.frameCount + 1000;
        }
        // Every debrisRepeat + 1 frames the HUD flashes and the view shakes for debrisSpeed. A
        // repeat of 10 triggers on the 11th call.
        debrisTimer--;
        if (debrisTimer < 0) {
            debrisTimer = debrisRepeat;
            scene.startFlashHud(debrisSpeed);
            viewport.startShake(debrisSpeed);
        }
        // The bomb ends once more than debrisTimeout frames have passed since it started. With 40
        // and a start at frame 100, it ends at frame 141.
        if (MainCanvas.frameCount - debrisStart > debrisTimeout) {
            debrisActive = false;
        }
    }

    /**
     * Picks a random pixel inside the cell, converts it to fixed point and adds the camera origin,
     * so the effect appears at that screen spot. The effect also gets random flags and a random
     * starting frame of its sequence.
     */
    public final void spawnDebris(int baseX, int baseY, int cellWidth, int cellHeight) {
        int x = baseX + MathUtil.random(cellWidth);
        int y = baseY + MathUtil.random(cellHeight);
        int zx = x << 10;
        int zy = y << 10;
        int newFlags = MathUtil.random(1);
        Sprite fx = scene.findActor(51, -1);
        fx.posY = zy + viewport.cameraY;
        fx.posX = zx + viewport.cameraX;
        fx.applyFlags(newFlags);
        fx.frame = MathUtil.random(SpriteData.get(fx.type).getSequenceLength(fx.shape) - 1);
        fx.looping = false;
    }

    /**
     * Damages every visible actor of the listed enemy, boss and bullet classes by damageAmount,
     * and counts kills and calls onHit for those left at zero health.
     */
    private void damageNearby() {
        for (int i = 0; i < GameScene.actors.length; i++) {
            if (GameScene.actors[i] == null || !GameScene.actors[i].active) {
                continue;
            }
            if (!(GameScene.actors[i] instanceof EnemySprite) && !(GameScene.actors[i] instanceof EnemyActor) && !(GameScene.actors[i] instanceof Bullet)
                    && !(GameScene.actors[i] instanceof TimedStage) && !(GameScene.actors[i] instanceof Boss) && !(GameScene.actors[i] instanceof BossController)
                    && !(GameScene.actors[i] instanceof Bullet2)) {
                continue;
            }
            // Invisible actors are skipped, so actors already finished earlier are not hit again.
            if (!GameScene.actors[i].visible) {
                continue;
            }
            // Bullet2 actors take no damage. Their slot is passed to dropActor instead.
            if (GameScene.actors[i] instanceof Bullet2) {
                scene.dropActor(GameScene.actors[i].slot);
                continue;
            }
            GameScene.actors[i].takeDamage(damageAmount);
            if (GameScene.actors[i].getHealth() == 0) {
                countKill();
                GameScene.actors[i].onHit();
            }
        }
    }

    public final void finishLevel() {
        // Runs on every frame while this entity is invisible and the scene phase is not 5. With
        // lives at least 1 a timed wait starts; otherwise screen 6 is shown.
        if (!visible && GameScene.phase != 5) {
            // The option gun reference is cleared here without passing it to dropActor, unlike in
            // onHit and the countdown expiry.
            countdown = 0;
            optionGun = null;
            if (lives - 1 >= 0) {
                scene.startTimedWait(10);
            } else {
                viewport.setState(6);
            }
            // The scroll offset and speeds are zeroed so the invisible entity stays in place while
            // the wait or the new screen takes over.
            viewport.clearOffset();
            speedX = 0;
            speedY = 0;
        }
    }
}
