/*
 * Drives one hostile sprite through one of eleven movement patterns, chosen by mode in start(),
 * and fires at the camera actor according to phase. start() stores mode, direction, phase and
 * shotType and runs the matching initializer. After that, each updateState() tick first counts
 * down the firing flash, then calls the mode's mover, which sets ready, and then its firing
 * method, which fires only when both armed and ready hold. The tunables are static, most speeds
 * and distances among them in 10-bit fixed point, and loadParams() replaces their defaults for
 * every instance at once. Collision, despawn, death rewards and starting health go through
 * checkDespawn(), onHit() and reset().
 */
package unnamed;

public final class EnemySprite extends Sprite {

/**
 * life11 to life29 are the starting health that reset() gives types 11, 12, 13 and 29;
 * loadParams() overwrites them.
 */
public static int life11 = 1;
public static int life12 = 2;
public static int life13 = 2;
public static int life29 = 5;

/**
 * Defaults below are whole units shifted left by 10, e.g. 51200 is 50 << 10 and 8192 is 8 << 10;
 * tick counts, delays and angles in degrees are not shifted.
 */
private static int waypointOffsetX = 51200;
private static int waypointOffsetY = 20480;
private static int angleDegrees = 45;
private static int patrolSpeed = 8192;
private static int fireDelay = 5;
private static int patrolShotSpeed = 2048;
private static int bounceCount = 3;
private static int bounceSpeedX = 8192;
private static int bounceSpeedY = 4096;
private static int bounceShotSpeed = 4096;
private static int spreadOffset = 71680;
private static int spreadHeight = 61440;
private static int spreadSpeed = 8192;
private static int spreadShotSpeed = 8192;
private static int attackDelay = 1;
private static int diveSpeed = 4096;
private static int chaseSpeed = 12288;
private static int chaseRange = 30720;
private static int chaseShotSpeed = 8192;
/**
 * slideSpeed and the three timedShot values have no default, so they stay 0 until loadParams()
 * runs; until then startSlide() sets speedX to 0.
 */
private static int slideSpeed;
private static int timedShotSpeed;
private static int timedDropSpeed;
private static int timedShotA;
private static int timedShotB;
private static int timedShotC;
/**
 * Each energy and score pair is what onHit() awards for the matching type.
 */
private static int energy11 = 1;
private static int score11 = 100;
private static int energy12 = 1;
private static int score12 = 100;
private static int energy13 = 1;
private static int score13 = 100;
private static int energy29 = 2;
private static int score29 = 100;
private static int turretSpeed = 5120;
private static int turretShotSpeed = 8192;
private static int zigzagTicks = 0;
private static int zigzagLimit = 15;
private static int zigzagCount = 0;
private static int zigzagMax = 5;
private static int zigzagSpeed = 3072;
private static int zigzagShotSpeed = 8192;
private static int zigzagState = 0;
private static int angledSpeed = 8192;
private static int angleStep = 15;
private static int angleDegreesCurrent;
private static int maxShotSpeed = 8192;

/**
 * mode selects the pattern in both start() and updateState(); step is the sub-stage of a pattern
 * that spans several ticks.
 */
private int mode;
private int step;
private int direction;
/**
 * Holds x,y pairs in fixed point; only rows 0 to lastWaypoint (at most 2) are used, and
 * waypointIndex walks them with a waypointStep of +1 or -1.
 */
private int[][] waypoints;
private int lastWaypoint;
private int waypointIndex;
private int waypointStep;
private int phase;
/**
 * armed permits firing and is cleared after a shot by most firing methods, except while a style-3
 * burst is still running; ready is the per-tick trigger set by the mover.
 */
private boolean armed;
private int shotType;
private int lastLegLength;
private int counter;
private int cycleCount;
private boolean ready;
/**
 * burstRemaining and burstState carry a four-shot burst across ticks; burstDelay is the timer
 * length between its shots.
 */
private int burstRemaining;
private int currentType;
private int fireAngle;
private int fireModeFlag;
private int fireStyle;
private int burstState;
private int burstDelay;
/**
 * flashTimer counts the ticks since the last shot; see markFired() and tickFlash().
 */
private int flashTimer;

public EnemySprite(int type, SpriteData data) {
    super(type, data);
    this.burstRemaining = 0;
    this.shotType = 0;
    this.waypoints = new int[5][2];
    this.burstState = 0;
    this.burstDelay = 2;
    this.lastLegLength = 480 << 10;
    this.flashTimer = 3;
}

@Override
public final void updateState() {
    // Counting down before the firing step means a shot fired this tick starts its flash from a
    // full count of 3.
    tickFlash();
    // Each mode pairs a mover, which updates speed and sets ready, with a firing method; mode 10
    // only checks despawn, and any other mode value does nothing.
    switch (mode) {
        case 0:
        case 1:
            stepPatrol();
            attackIfReady();
            break;
            
        case 2:
        case 3:
            bounceVertical();
            attackWhenBouncing();
            break;
            
        case 4:
        case 5:
            updateSpread();
            fireAfterSpread();
            break;
            
        case 6:
            chaseTarget();
            attackAfterChase();
            break;
            
        case 7:
            updateTimedShot();
            fireTimed();
            break;
            
        case 8:
            activateAndCheck();
            fireTurret();
            break;
            
        case 9:
            updateZigzag();
            fireZigzag();
            break;
            
        case 10:
            idleCheck();
            break;
            
    }
}

@Override
public final void step() {
    super.step();
}

/**
 * Must run before updateState(), because the initializers set the speeds, waypoints, timers and
 * armed flag that the per-tick methods read. phase decides whether and how to fire, and in mode 10
 * it sets the heading instead.
 */
public final void start(int mode, int direction, int phase, int shotType) {
    this.mode = mode;
    this.direction = direction;
    this.phase = phase;
    // shotType is passed to every spawn call made by this sprite.
    this.shotType = shotType;
    switch (this.mode) {
        case 0:
        case 1:
            startWaypointPatrol();
            break;
            
        case 2:
        case 3:
            startVerticalBounce();
            break;
            
        case 4:
        case 5:
            startSpread();
            break;
            
        case 6:
            startDiveAttack();
            break;
            
        case 7:
            startSlide();
            break;
            
        case 8:
            startTurret();
            break;
            
        case 9:
            startZigzag();
            break;
            
        case 10:
            startAngled();
            break;
            
    }
}

private void startWaypointPatrol() {
    // Builds a three-point route: 50 units ahead in direction, then back 20 units and shifted in y
    // by waypointOffsetY times sin(angle) / 10000, then lastLegLength onward. Example with
    // direction 1, mode 0 and angleDegrees 45: angle is 135, wp0.x = posX + 51200 and wp1.x =
    // wp0.x - 20480.
    int angle = 0;
    
    // If direction is neither -1 nor 1, angle stays 0 and the sine term adds nothing to y.
    if (direction == -1 && mode == 0) angle = 360 - angleDegrees;
    else if (direction == -1 && mode == 1) angle = angleDegrees;
    else if (direction == 1 && mode == 1) angle = 180 + angleDegrees;
    else if (direction == 1 && mode == 0) angle = 180 - angleDegrees;
    
    waypoints[0][0] = posX + (direction * waypointOffsetX);
    waypoints[0][1] = posY;
    waypoints[1][0] = waypoints[0][0] - (direction * waypointOffsetY);
    waypoints[1][1] = posY + (waypointOffsetY * MathUtil.sin(angle)) / 10000;
    // Waypoint 2 is lastLegLength (480 whole units) past waypoint 1 along direction.
    waypoints[2][0] = waypoints[1][0] + (direction * lastLegLength);
    waypoints[2][1] = waypoints[1][1];
    waypointStep = 1;
    step = 0;
    if (direction == -1) speedX = -patrolSpeed;
    else speedX = patrolSpeed;
    lastWaypoint = 2;
    waypointIndex = 0;
    
    // Phase 0 leaves the sprite unarmed. Any other phase arms it and starts the fireDelay timer
    // that attackIfReady() waits for; the default label and case 1 do the same thing.
    switch (phase) {
        case 0: armed = false; break;
        default: armed = true; startTimer(fireDelay); break;
        case 1: armed = true; startTimer(fireDelay); break;
    }
}

private void stepPatrol() {
    moveAlongWaypoints();
}

private void attackIfReady() {
    // Fires a single aimed shot at the camera actor's x plus its getSignedSpeed() and its y plus
    // GameLevel.stateLimit. Clearing armed makes this the only shot of the patrol.
    if (armed && isTimedOut()) {
        markFired();
        scene.spawnAimedShot(shotType, 0, 0, patrolShotSpeed, posX, posY,
                          scene.cameraActor.posX + (((GameLevel)scene.cameraActor).getSignedSpeed()),
                          scene.cameraActor.posY + GameLevel.stateLimit);
        armed = false;
    }
}

private void startVerticalBounce() {
    if (direction == -1) speedX = -bounceSpeedX;
    else speedX = bounceSpeedX;
    // Mode 2 starts with a negative speedY and mode 3 with a positive one. counter starting at 0
    // and cycleCount at 1 makes the first reversal come after half as many ticks as later ones.
    if (mode == 2) speedY = -bounceSpeedY;
    else if (mode == 3) speedY = bounceSpeedY;
    counter = 0;
    cycleCount = 1;
    
    switch (phase) {
        case 0: armed = false; break;
        default: armed = true; break;
        case 1: armed = true; break;
    }
}

/**
 * counter counts ticks past bounceCount, and each time it does, cycleCount drops; speedY flips
 * when cycleCount reaches 0. With bounceCount 3, the first flip comes on tick 4 and later ones on
 * ticks 12, 20 and so on, because cycleCount is reloaded with 2. ready is true only on a flip
 * tick.
 */
private void bounceVertical() {
    ready = false;
    if (++counter > bounceCount) {
        if (--cycleCount == 0) {
            speedY = -speedY;
            cycleCount = 2;
            ready = true;
        }
        counter = 0;
    }
    
    checkDespawn();
}

private void attackWhenBouncing() {
    // An armed bouncer fires at each reversal and keeps doing so, since armed is never cleared
    // here.
    if (armed && ready) {
        markFired();
        scene.spawnAimedShot(shotType, 0, 0, bounceShotSpeed, posX, posY,
                          scene.cameraActor.posX + (((GameLevel)scene.cameraActor).getSignedSpeed()),
                          scene.cameraActor.posY + GameLevel.stateLimit);
        ready = false;
    }
}

private void startSpread() {
    // Mode 5 ping-pongs in x between posX plus or minus spreadOffset and the start point. Mode 4
    // walks three points in y across spreadHeight, the first being the start itself; spreadHeight
    // 61440 with direction 1 gives y offsets 0, 30720 and 61440.
    if (mode == 5) {
        if (direction == 1) waypoints[0][0] = posX + spreadOffset;
        else waypoints[0][0] = posX - spreadOffset;
        waypoints[1][0] = posX;
        waypoints[0][1] = posY;
        waypoints[1][1] = posY;
        lastWaypoint = 1;
    } else if (mode == 4) {
        if (direction == 1) {
            waypoints[0][1] = posY;
            waypoints[1][1] = posY + (spreadHeight / 2);
            waypoints[2][1] = posY + spreadHeight;
        } else {
            waypoints[0][1] = posY;
            waypoints[1][1] = posY - (spreadHeight / 2);
            waypoints[2][1] = posY - spreadHeight;
        }
        waypoints[0][0] = posX;
        waypoints[1][0] = posX;
        waypoints[2][0] = posX;
        lastWaypoint = 2;
    }
    
    step = 0;
    waypointIndex = 0;
    waypointStep = 1;
    
    switch (phase) {
        case 0: armed = false; break;
        case 1: armed = true; break;
        case 2: armed = true; break;
        default: armed = true; break;
    }
}

private void updateSpread() {
    // Comparing the index before and after moveAlongWaypoints() detects an arrival, because the
    // index changes only after clampToLimits() reports true. Phase 1 sets ready only when leaving
    // waypoint 1, phase 2 on every arrival, and other phases never set it here.
    int previousIndex = waypointIndex;
    moveAlongWaypoints();
    switch (phase) {
        case 1:
            if (previousIndex != waypointIndex && previousIndex == 1) ready = true;
            break;
        case 2:
            if (previousIndex != waypointIndex) {
                ready = true;
                return;
            }
            break;
    }
}

private void fireAfterSpread() {
    // armed is never cleared here, so a spread sprite fires on every arrival its phase picks.
    if (armed && ready) {
        markFired();
        scene.spawnAimedShot(shotType, 0, 0, spreadShotSpeed, posX, posY,
                          scene.cameraActor.posX + (((GameLevel)scene.cameraActor).getSignedSpeed()),
                          scene.cameraActor.posY + GameLevel.stateLimit);
        ready = false;
    }
}

public final void checkDespawn() {
    // The bounds are in whole units: positions are shifted right by 10 and the box offsets added.
    // Example: cameraX = 100 << 10 gives a window from -20 to 460, and the sprite is dropped once
    // its box lies wholly outside it.
    int minX = (viewport.cameraX >> 10) - 120;
    int maxX = (viewport.cameraX >> 10) + 360;
    int left = (posX >> 10) + boxLeft;
    int right = (posX >> 10) + boxRight;
    if (left > maxX || right < minX) {
        scene.dropActor(slot);
    }
    
    // Touching the camera actor spawns actor 51 here with flags 0 and deals 3 damage. It calls the
    // camera actor's onHit() if that left it at 0 health, and removes this sprite without the
    // rewards this class's onHit() gives.
    if (overlapsSprite(scene.cameraActor)) {
        Sprite debris = scene.findActor(51, -1);
        debris.posY = posY;
        debris.posX = posX;
        debris.applyFlags(0);
        debris.looping = false;
        
        scene.cameraActor.takeDamage(3);
        if (scene.cameraActor.getHealth() == 0) scene.cameraActor.onHit();
        scene.dropActor(slot);
    }
}

/**
 * A two-stage loop per waypoint. Stage 0 aims at the current waypoint at patrolSpeed for modes 0–1
 * or spreadSpeed for modes 4–5 (0 for any other mode) and sets the limits to it. Stage 1 waits
 * until clampToLimits() returns true, then picks the next index and drops back to stage 0.
 */
public final void moveAlongWaypoints() {
    switch (step) {
        case 0:
            int speed = 0;
            switch (mode) {
                case 0:
                case 1:
                    speed = patrolSpeed;
                    break;
                case 4:
                case 5:
                    speed = spreadSpeed;
                    break;
            }
            
            setVelocityToward(posX, posY, waypoints[waypointIndex][0], waypoints[waypointIndex][1], speed);
            
            setLimits(waypoints[waypointIndex][0], waypoints[waypointIndex][1]);
            step++;
            break;
            
        case 1:
            if (clampToLimits()) {
                // advance along the waypoints and turn back at either end
                waypointIndex += waypointStep;
                // With lastWaypoint 2 the index runs 0, 1, 2, 1, 0, 1, 2 and so on: stepping past
                // 2 gives 1 going down, and stepping below 0 gives 1 going up. With lastWaypoint 1
                // it alternates 0, 1, 0, 1.
                if (waypointIndex > lastWaypoint) {
                    waypointIndex = lastWaypoint - 1;
                    waypointStep = -1;
                } else if (waypointIndex < 0) {
                    waypointIndex = 1;
                    waypointStep = 1;
                }
                step--;
            }
            break;
            
    }
    // Runs every tick, in either stage.
    checkDespawn();
}

public final void startDiveAttack() {
    // Drifts horizontally at diveSpeed until the attackDelay timer runs out, and then
    // chaseTarget() takes over. ready starts false, so attackAfterChase() waits for the chase to
    // begin.
    step = 0;
    startTimer(attackDelay);
    if (direction == -1) speedX = -diveSpeed;
    else speedX = diveSpeed;
    speedY = 0;
    switch (phase) {
        case 0: armed = false; break;
        default: armed = true; break;
    }
    ready = false;
}

public final void chaseTarget() {
    // Stage 0 waits for the timer and stops. Stage 1 sets a horizontal chaseSpeed and opens fire,
    // stage 2 picks a heading once, and stage 3 keeps it. Despawn is checked only in stage 3.
    switch (step) {
        case 0:
            if (isTimedOut()) {
                speedX = 0;
                speedY = 0;
                step++;
            }
            break;
            
        case 1:
            if (direction == -1) speedX = -chaseSpeed;
            else speedX = chaseSpeed;
            speedY = 0;
            ready = true;
            step++;
            break;
            
        case 2:
            int px = scene.cameraActor.posX;
            int py = scene.cameraActor.posY;
            int dy = posY - py;
            int dx = posX - px;
            // Within chaseRange vertically, it heads straight at the camera actor's current
            // position. Farther off, it moves horizontally toward it at chaseSpeed with a
            // 15-degree vertical part whose sign flips when dy is negative; with chaseSpeed 12288
            // that part is 12288 * sin(15) / 10000.
            if (Math.abs(dy) <= chaseRange) {
                setVelocityToward(posX, posY, px, py, chaseSpeed);
            } else {
                if (dx > 0) speedX = -chaseSpeed;
                else speedX = chaseSpeed;
                speedY = (chaseSpeed * MathUtil.sin(15)) / 10000;
                if (dy < 0) speedY = -speedY;
            }
            step++;
            break;
            
        case 3:
            checkDespawn();
            break;
            
    }
}

public final void attackAfterChase() {
    // ready stays true from stage 1 on, so firing can repeat each tick. armed is cleared after a
    // single shot, or once a style-3 burst finishes.
    if (armed && ready) {
        markFired();
        fireAttack(chaseShotSpeed);
        if (burstState == 0) armed = false;
    }
}

/**
 * Each time the timer runs out, step goes back to 0 and the timer for the phase starts again.
 * While armed is false, ready is never set.
 */
private void updateTimedShot() {
    switch (step) {
        case 0:
            switch (phase) {
                case 1: startTimer(timedShotA); break;
                case 2: startTimer(timedShotB); break;
                case 3: startTimer(timedShotC); break;
            }
            step++;
            ready = false;
            break;
        case 1:
            if (armed && isTimedOut()) {
                ready = true;
                step--;
            }
            break;
    }
    checkDespawn();
}

private void fireTimed() {
    // Phase 1 aims at the camera actor like the patrol shot. Phases 2 and 3 make the same
    // spawnShotWithSpeed call, so they differ only in the timer length updateTimedShot() uses.
    if (armed && ready) {
        markFired();
        switch (phase) {
            case 1:
                scene.spawnAimedShot(shotType, 0, 0, timedShotSpeed, posX, posY,
                                  scene.cameraActor.posX + (((GameLevel)scene.cameraActor).getSignedSpeed()),
                                  scene.cameraActor.posY + GameLevel.stateLimit);
                break;
            case 2:
                scene.spawnShotWithSpeed(shotType, posX, posY, 0, 6144, 0, timedDropSpeed);
                break;
            case 3:
                scene.spawnShotWithSpeed(shotType, posX, posY, 0, 6144, 0, timedDropSpeed);
                break;
        }
        ready = false;
    }
}

private void startSlide() {
    // Ignores direction: speedX is always -slideSpeed.
    speedX = -slideSpeed;
    step = 0;
    switch (phase) {
        case 0: armed = false; break;
        default: armed = true; break;
    }
}

private void startTurret() {
    if (direction == -1) speedX = -turretSpeed;
    else speedX = turretSpeed;
    switch (phase) {
        case 0: armed = false; break;
        default: armed = true; break;
    }
}

private void activateAndCheck() {
    // Setting ready every tick lets fireTurret() fire as soon as the sprite is armed, and lets a
    // burst advance one state per tick.
    ready = true;
    checkDespawn();
}

private void fireTurret() {
    if (armed && ready) {
        markFired();
        fireAttack(turretShotSpeed);
        if (burstState == 0) armed = false;
    }
}

private void startZigzag() {
    if (direction == -1) speedX = -zigzagSpeed;
    else speedX = zigzagSpeed;
    zigzagTicks = 0;
    zigzagCount = 0;
    zigzagState = 0;
    switch (phase) {
        case 0: armed = false; break;
        default: armed = true; break;
    }
}

private void updateZigzag() {
    ready = false;
    // rightEdge is cameraX plus 240 whole units, in fixed point.
    int rightEdge = viewport.cameraX + 240 * 1024;
    // zigzagState, zigzagCount and zigzagTicks are static, so every EnemySprite shares them.
    // startZigzag resets all three. After the last turn, state 3 keeps the heading until despawn.
    switch (zigzagState) {
        // State 0 flies for zigzagLimit + 1 ticks (16 with the default 15), then reverses and sets
        // ready for one shot. State 1 flies until posX comes within 10 units of rightEdge, then
        // reverses and returns to state 0. With zigzagMax 5, the sixth edge turn makes zigzagCount
        // 6, which exceeds 5 and moves to state 3.
        case 0:
            if (++zigzagTicks > zigzagLimit) {
                speedX = -speedX;
                ready = true;
                zigzagState = 1;
            }
            checkDespawn();
            break;
        case 1:
            if (posX + (10 * 1024) > rightEdge) {
                speedX = -speedX;
                zigzagTicks = 0;
                if (++zigzagCount > zigzagMax) zigzagState = 3;
                else zigzagState = 0;
            }
            checkDespawn();
            break;
        case 3:
            checkDespawn();
            break;
    }
}

private void fireZigzag() {
    // ready is set only on the state-0 turn, so a style-3 burst here advances just one state per
    // zigzag cycle.
    if (armed && ready) {
        markFired();
        fireAttack(zigzagShotSpeed);
        if (burstState == 0) armed = false;
    }
}

private void startAngled() {
    // Derives the heading from phase in steps of angleStep degrees. Phase 2 gives 30, a positive
    // speedX and speedY = angledSpeed * sin(30) / 10000. Headings strictly between 90 and 270 make
    // speedX negative, and 90 and 270 are purely vertical, with 90 taking a negative speedY.
    angleDegreesCurrent = phase * angleStep;
    if (angleDegreesCurrent == 90 || angleDegreesCurrent == 270) {
        speedX = 0;
        if (angleDegreesCurrent == 90) speedY = -angledSpeed;
        else speedY = angledSpeed;
    } else {
        if (angleDegreesCurrent > 90 && angleDegreesCurrent < 270) speedX = -angledSpeed;
        else speedX = angledSpeed;
        speedY = (angledSpeed * MathUtil.sin(angleDegreesCurrent)) / 10000;
    }
}

private void idleCheck() {
    // Mode 10 has no firing step and only checks despawn each tick.
    checkDespawn();
}

public final void fireAttack(int shotSpeed) {
    // Phase 4 fires one aimed shot at maxShotSpeed and ignores shotSpeed; every other phase goes
    // through the phase table in fireByType().
    switch (phase) {
        case 4: fireSimple(); break;
        default: fireByType(shotSpeed); break;
    }
}

public final void fireByType(int shotSpeed) {
    // Odd phases 5–13 fire one shot (style 1) and even phases 6–14 a four-shot burst (style 3),
    // paired at 135, 150, 180, 210 and 225 degrees; phase 15 fires three shots around 180. The
    // chosen values stay in their fields until overwritten.
    currentType = phase;
    switch (currentType) {
        case 5: fireAngle = 135; fireStyle = 1; fireModeFlag = 0; break;
        case 6: fireAngle = 135; fireStyle = 3; fireModeFlag = 0; break;
        case 7: fireAngle = 150; fireStyle = 1; fireModeFlag = 0; break;
        case 8: fireAngle = 150; fireStyle = 3; fireModeFlag = 0; break;
        case 9: fireAngle = 180; fireStyle = 1; fireModeFlag = 0; break;
        case 10: fireAngle = 180; fireStyle = 3; fireModeFlag = 0; break;
        case 11: fireAngle = 210; fireStyle = 1; fireModeFlag = 0; break;
        case 12: fireAngle = 210; fireStyle = 3; fireModeFlag = 0; break;
        case 13: fireAngle = 225; fireStyle = 1; fireModeFlag = 0; break;
        case 14: fireAngle = 225; fireStyle = 3; fireModeFlag = 0; break;
        case 15: fireAngle = 180; fireStyle = 3; fireModeFlag = 1; break;
    }
    fireWithMode(fireAngle, fireStyle, fireModeFlag, shotSpeed);
}

public final void fireWithMode(int angle, int style, int modeFlag, int shotSpeed) {
    switch (modeFlag) {
        case 0: fireBurst(angle, style, shotSpeed); break;
        case 1: fireThreeWay(angle, shotSpeed); break;
    }
}

public final void fireSimple() {
    scene.spawnAimedShot(shotType, 0, 0, maxShotSpeed, posX, posY,
                      scene.cameraActor.posX + (((GameLevel)scene.cameraActor).getSignedSpeed()),
                      scene.cameraActor.posY + GameLevel.stateLimit);
}

public final void fireBurst(int angle, int style, int shotSpeed) {
    switch (style) {
        // Style 1 spawns one shot at once and leaves burstState at 0, so the caller disarms. In
        // style 3, state 0 only loads the counter and spawns nothing; state 1 fires and starts the
        // burstDelay timer, and state 2 waits for that timer and returns to 1.
        case 1:
            scene.spawnShotAtAngle(shotType, angle, shotSpeed, 0, 0, maxShotSpeed, posX, posY, null);
            break;
        case 3:
            switch (burstState) {
                case 0: burstRemaining = 3; burstState++; break;
                case 1:
                    // Post-decrement: burstRemaining is loaded with 3, so this test passes at 3,
                    // 2, 1 and 0, giving four shots. The call after that sets burstState back to
                    // 0, which ends the burst; a shooter stays armed until then.
                    if (burstRemaining-- >= 0) {
                        // Burst shots start at posY offset by 15 << 10, unlike style 1, which
                        // starts at posY.
                        scene.spawnShotAtAngle(shotType, angle, shotSpeed, 0, 0, maxShotSpeed, posX, posY - (15 << 10), null);
                        startTimer(burstDelay);
                        burstState++;
                        break;
                    }
                    burstState = 0;
                    break;
                case 2:
                    if (isTimedOut()) burstState = 1;
                    break;
            }
            break;
    }
}

public final void fireThreeWay(int angle, int shotSpeed) {
    // Spawns three shots at angle - 15, angle and angle + 15, which for phase 15 is 165, 180 and
    // 195 degrees, from the same offset as burst shots.
    scene.spawnShotAtAngle(shotType, angle - 15, shotSpeed, 0, 0, maxShotSpeed, posX, posY - (15 << 10), null);
    scene.spawnShotAtAngle(shotType, angle, shotSpeed, 0, 0, maxShotSpeed, posX, posY - (15 << 10), null);
    scene.spawnShotAtAngle(shotType, angle + 15, shotSpeed, 0, 0, maxShotSpeed, posX, posY - (15 << 10), null);
}

@Override
public final void reset() {
    // Types other than 11, 12, 13 and 29 keep whatever health super.reset() left.
    super.reset();
    switch (type) {
        case 11: health = life11; break;
        case 12: health = life12; break;
        case 13: health = life13; break;
        case 29: health = life29; break;
    }
}

// Distances and speeds are stored in whole units and shifted into 10-bit fixed point.
public static final void loadParams() {
    // Reads indices 0 to 44 in a fixed order, shifting most speeds and distances into fixed point
    // and keeping counts, delays, angles, lives, energy and score as read. Sprites already running
    // pick up the new values wherever they read a static value each tick, such as zigzagLimit or
    // chaseSpeed.
    String data = MathUtil.readResource("/res/param.bin", Sprite.PARAMS_ENEMY_SPRITE);
    waypointOffsetX = MathUtil.readParam(data, 0) << 10;
    waypointOffsetY = MathUtil.readParam(data, 1) << 10;
    angleDegrees = MathUtil.readParam(data, 2);
    patrolSpeed = MathUtil.readParam(data, 3) << 10;
    fireDelay = MathUtil.readParam(data, 4);
    patrolShotSpeed = MathUtil.readParam(data, 5) << 10;
    bounceCount = MathUtil.readParam(data, 6);
    bounceSpeedX = MathUtil.readParam(data, 7) << 10;
    bounceSpeedY = MathUtil.readParam(data, 8) << 10;
    bounceShotSpeed = MathUtil.readParam(data, 9) << 10;
    spreadOffset = MathUtil.readParam(data, 10) << 10;
    spreadHeight = MathUtil.readParam(data, 11) << 10;
    spreadSpeed = MathUtil.readParam(data, 12) << 10;
    spreadShotSpeed = MathUtil.readParam(data, 13) << 10;
    attackDelay = MathUtil.readParam(data, 14);
    diveSpeed = MathUtil.readParam(data, 15) << 10;
    chaseSpeed = MathUtil.readParam(data, 16) << 10;
    chaseRange = MathUtil.readParam(data, 17) << 10;
    chaseShotSpeed = MathUtil.readParam(data, 18) << 10;
    life11 = MathUtil.readParam(data, 19);
    life12 = MathUtil.readParam(data, 20);
    life13 = MathUtil.readParam(data, 21);
    MathUtil.readParam(data, 22);
    slideSpeed = MathUtil.readParam(data, 23) << 10;
    timedShotSpeed = MathUtil.readParam(data, 24) << 10;
    timedDropSpeed = MathUtil.readParam(data, 25) << 10;
    timedShotA = MathUtil.readParam(data, 26);
    timedShotB = MathUtil.readParam(data, 27);
    timedShotC = MathUtil.readParam(data, 28);
    energy11 = MathUtil.readParam(data, 29);
    score11 = MathUtil.readParam(data, 30);
    energy12 = MathUtil.readParam(data, 31);
    score12 = MathUtil.readParam(data, 32);
    energy13 = MathUtil.readParam(data, 33);
    score13 = MathUtil.readParam(data, 34);
    turretSpeed = MathUtil.readParam(data, 35) << 10;
    turretShotSpeed = MathUtil.readParam(data, 36) << 10;
    zigzagSpeed = MathUtil.readParam(data, 37) << 10;
    zigzagShotSpeed = MathUtil.readParam(data, 38) << 10;
    zigzagLimit = MathUtil.readParam(data, 39);
    zigzagMax = MathUtil.readParam(data, 40);
    angledSpeed = MathUtil.readParam(data, 41) << 10;
    life29 = MathUtil.readParam(data, 42);
    energy29 = MathUtil.readParam(data, 43);
    score29 = MathUtil.readParam(data, 44);
}

@Override
public final void onHit() {
    // On death, spawns actor 51 here with flags 1 (the collision case uses 0) and then a drop
    // through EnemyChase.spawnAt with 4. It then awards the type's energy and score and removes
    // this sprite.
    Sprite debris = scene.findActor(51, -1);
    debris.posY = posY;
    debris.posX = posX;
    debris.applyFlags(1);
    debris.looping = false;
    // findActor(48) must return an EnemyChase, or this cast throws.
    EnemyChase drop = (EnemyChase)scene.findActor(48, -1);
    drop.spawnAt(posX, posY, 4);
    
    // Types other than these four award nothing.
    switch (type) {
        case 11:
            GameLevel.addEnergy(energy11);
            GameLevel.addScore(score11);
            break;
        case 12:
            GameLevel.addEnergy(energy12);
            GameLevel.addScore(score12);
            break;
        case 13:
            GameLevel.addEnergy(energy13);
            GameLevel.addScore(score13);
            break;
        case 29:
            GameLevel.addEnergy(energy29);
            GameLevel.addScore(score29);
            break;
    }
    scene.dropActor(slot);
}

public final void markFired() {
    // Adds bit 1 to flagBits while flashTimer runs; tickFlash() reapplies plain flagBits once it
    // runs out.
    applyFlags(1 | flagBits);
    flashTimer = 3;
}

public final void tickFlash() {
    // After markFired(), the next three calls bring flashTimer to 2, 1 and 0, and the fourth makes
    // it -1 and reapplies flagBits; from then on it does so every tick until the next shot.
    if (--flashTimer < 0) 
        applyFlags(0 | flagBits);
}

}
