/*
 * Runs three boss actor types, 38, 39 and 40. updateState picks a phase machine by type. Each
 * phase method moves the boss within a vertical band, spawns shots and kind 50 helper actors, then
 * sets the next phase and its timer. Type 38 cycles phases 5 to 9 and switches to 10 and 11 below
 * armHealth. Type 39 cycles 0 to 9 and, while charging, steers the actor at targetIndex; type 40
 * copies its leader's speed. onHit puts 38 and 39 into dying phase 4, where fireVolley spawns
 * bursts until the boss is not visible, then scores and drops it. loadParams fills the tuning
 * statics from param.bin.
 */
package unnamed;

public final class Boss extends Sprite {

	/**
	 * Horizontal reach per type in fixed point, whole units shifted left by 10. getRange returns
	 * it and applyMotion adds it to posX.
	 */
	public static int range38 = 20480;

	public static int range39 = 51200;

	public static int range40 = 46080;

	public static int restartDelay = 20;

	public static int attackDelay = 21;

	public static int burstDelay = 21;

	public static int shieldDelay = 21;

	public static int hitDelay = 6;

	public static int fallDelay = 6;

	public static int flashDelay = 6;

	public static int hideDelay = 6;

	/**
	 * Static, so every Boss instance shares this one countdown. In type 38 it counts ticks in the
	 * helper phases and volleys or shots in the firing phases.
	 */
	public static int delayTimer = 0;

	/**
	 * Records which band edge bounceInBandA and bounceInBandB test next; speedY flips sign at that
	 * edge.
	 */
	private boolean movingUp;

	/**
	 * Set once the low-health switch to phase 10 has happened; only initIdle clears it.
	 */
	private boolean armed;

	/**
	 * Kind 50 helper that type 38 keeps pinned to an offset while held. Letting it go sets looping
	 * false and drops the reference.
	 */
	private Sprite shieldSprite;

	public static int pushSpeed = -2048;

	public static int idleHealth = 100;

	/**
	 * Health below which phaseOne switches to the phase 10 and 11 loop.
	 */
	public static int armHealth = 50;

	public static int bulletType = 0;

	public static int bulletSpriteId = 9;

	public static int bulletSpriteIdAlt = 18;

	public static int sprayOffset = 3072;

	public static int bulletSize = 3072;

	public static int bulletSizeAlt = 3072;

	public static int aimDelay = 5;

	public static int offsetX1 = -18432;

	public static int offsetY1 = -40960;

	public static int offsetX2 = -7168;

	public static int offsetY2 = -40960;

	public static int offsetX3 = -51200;

	public static int offsetY3 = -51200;

	public static int shieldX = -10240;

	public static int shieldY = -35840;

	public static int spikeX = 0;

	public static int spikeY = -51200;

	public static int orbX = -10240;

	public static int orbY = -10240;

	public static int chaseHealth = 90;

	public static int moveSpeed = -1024;

	public static int spawnDelay = 5;

	public static int fanCount = 6;

	public static int sweepShotCount = 50;

	public static int gridCount = 6;

	public static int waveCount = 10;

	public static int ringDelay = 30;

	public static int ringStep = 1;

	public static int gridDelay = 30;

	public static int chargeStep = 1;

	public static int barrageKind = 0;

	public static int spiralSpriteId = 2;

	public static int spiralSpriteIdAlt = 18;

	public static int barrageSize = 2048;

	public static int spiralSize = 8192;

	public static int ringSize = 2048;

	public static int chargeSpeed = 1024;

	public static int orbOffsetX = -20480;

	public static int orbOffsetY = -110592;

	public static int barrageOffsetX = -20480;

	public static int barrageOffsetY = -122880;

	public static int spinOffsetX = -10240;

	public static int spinOffsetY = -92160;

	public static int angleStep = 5;

	public static int minAngle = 90;

	public static int maxAngle = 270;

	public static int aimAngle = 135;

	public static int orbStartDelay = 6;

	public static int orbDelay = 6;

	public static int pulseDelay = 6;

	public static int spinDelay = 6;

	public static int chargeDelay = 6;

	public static int scoreA = 2000;

	public static int scoreB = 3000;

	public static int scoreC = 5000;

	/**
	 * Band C counterpart of movingUp, paired with moveSpeed instead of pushSpeed.
	 */
	private boolean chaseMovingUp;

	/**
	 * In chargeTarget, charging means the target still flies at aimAngle; chasing means it has
	 * reached the left zone and homes toward the boss.
	 */
	private boolean chasing;

	private boolean charging;

	/**
	 * Remaining volleys or steps of the current type 39 phase. Each phase ends only when this is
	 * exactly zero, so the loaded counts must not be negative.
	 */
	private int waveRemaining;

	/**
	 * Kept between sweeps and only changed when angle sits at minAngle or maxAngle.
	 */
	private int angleDir;

	private int angle;

	/**
	 * Both indices come from column 7 of this slot's actorDefs row. targetIndex is steered during
	 * the charge, and leaderIndex is followed by type 40.
	 */
	private int targetIndex;

	private int leaderIndex;

	private int range;

	private int targetSpeed;

	private Sprite orbSprite;

	public static int spawnHealth = 1000;

	/**
	 * Per-type state number. For types 38 and 39, 4 is the dying state, in which updateState skips
	 * hitPlayer.
	 */
	private int phase;

	/**
	 * Band edges, rewritten on each bounce call; bounceInBandB reuses minBandA and maxBandA.
	 */
	private int minBandA;

	private int maxBandA;

	private int minBandB;

	private int maxBandB;

	private int shotAngle;

	/**
	 * Target position relative to this boss. startCharge saves it, and chargeTarget uses it to put
	 * the target back when the charge ends.
	 */
	private int offsetXToTarget;

	private int offsetYToTarget;

	private boolean shotFired;

	/**
	 * Counts dying bursts; the code only resets it to zero and increments it.
	 */
	private int dyingBursts;

	private static int moveCount;

	public Boss(int id, SpriteData data) {
		super(id, data);
	}

	/**
	 * Runs the phase machine for this type, then tests contact with the player except in phase 4.
	 * Types other than 38, 39 and 40 get only the contact test.
	 */
	public final void updateState() {
		switch (this.type) {
		case 38:
			this.phaseOne();
			break;
		case 39:
			this.phaseTwo();
			break;
		case 40:
			this.followLeader();
			break;
		default:
			break;
		}

		if (this.phase != 4) {
			this.hitPlayer();
		}

	}

	/**
	 * shotFired is cleared before super.loadData, and the switch reads this.type after that call.
	 * It returns true in every case.
	 */
	public final boolean loadData(byte[] data) {
		this.shotFired = false;
		super.loadData(data);
		switch (this.type) {
		case 38:
			this.initIdle();
			break;
		case 39:
			this.initChase();
			break;
		case 40:
			this.initSpawn();
			break;
		default:
			break;
		}

		return true;
	}

	/**
	 * Starts type 38 in phase 5 with idleHealth, the low-health switch unarmed and the shared
	 * delayTimer at restartDelay, which chargeShield counts down.
	 */
	private boolean initIdle() {
		this.speedY = pushSpeed;
		this.phase = 5;
		this.health = idleHealth;
		this.movingUp = false;
		this.armed = false;
		delayTimer = restartDelay;
		return true;
	}

	/**
	 * Starts type 39 in phase 0 using moveSpeed. No timer is started here, and startCharge sets
	 * charging again before chargeTarget reads it.
	 */
	private boolean initChase() {
		this.phase = 0;
		this.speedY = moveSpeed;
		this.health = chaseHealth;
		this.chaseMovingUp = true;
		this.charging = true;
		this.targetIndex = this.scene.actorDefs[this.slot][7];
		return true;
	}

	/**
	 * Type 40 gets spawnHealth and a spawnDelay timer, and finds its leader through actorDefs.
	 */
	private boolean initSpawn() {
		this.health = spawnHealth;
		this.startTimer(spawnDelay);
		this.leaderIndex = this.scene.actorDefs[this.slot][7];
		return true;
	}

	private void phaseOne() {
		// Once health drops under armHealth the boss jumps to phase 10 from whatever phase it was
		// in, and armed makes this happen only once. Phases 10 and 11 only lead to each other, so
		// the 5 to 9 cycle does not resume until loadData runs again.
		if (this.health < armHealth && !this.armed) {
			this.phase = 10;
			delayTimer = shieldDelay;
			// A helper already held is kept rather than replaced; releaseArmedShield then moves it
			// to the shield offset.
			if (this.shieldSprite == null) {
				this.shieldSprite = this.scene.findActor(50, -1);
				this.shieldSprite.posX = this.posX + orbX;
				this.shieldSprite.posY = this.posY + orbY;
				this.shieldSprite.applyFlags(-2147483646);
			}

			this.armed = true;
		}

		// Phases 5 to 7 and 10 bounce in band A, and 8, 9 and 11 in the wider band B. Phase 4
		// skips movement here because fireVolley calls applyMotion itself.
		switch (this.phase) {
		case 4:
			this.attackWindow();
			break;
		case 5:
			this.applyMotion();
			this.bounceInBandA();
			this.chargeShield();
			break;
		case 6:
			this.applyMotion();
			this.bounceInBandA();
			this.releaseShield();
			break;
		case 7:
			this.applyMotion();
			this.bounceInBandA();
			this.fireRingBurst();
			break;
		case 8:
			this.applyMotion();
			this.bounceInBandB();
			this.endRingBurst();
			break;
		case 9:
			this.applyMotion();
			this.bounceInBandB();
			this.fireStraightShots();
			break;
		case 10:
			this.applyMotion();
			this.bounceInBandA();
			this.releaseArmedShield();
			break;
		case 11:
			this.applyMotion();
			this.bounceInBandB();
			this.fireAimedShots();
			break;
		default:
			break;
		}

	}

	/**
	 * Order of phases: 0 places the orb, 1 holds it, 2 fires the fan, 3 holds, 5 sweeps, 6 holds,
	 * 7 fires the grid, 8 waits, 9 charges, then back to 0. Every moving phase uses band C.
	 */
	private void phaseTwo() {
		switch (this.phase) {
		case 0:
			this.applyMotion();
			this.bounceInBandC();
			this.spawnOrb();
			break;
		case 1:
			this.applyMotion();
			this.bounceInBandC();
			this.holdOrb();
			break;
		case 2:
			this.applyMotion();
			this.bounceInBandC();
			this.spreadAttack();
			break;
		case 3:
			this.applyMotion();
			this.bounceInBandC();
			this.finishSpread();
			break;
		case 4:
			this.attackVolley();
			break;
		case 5:
			this.applyMotion();
			this.bounceInBandC();
			this.sweepShots();
			break;
		case 6:
			this.applyMotion();
			this.bounceInBandC();
			this.finishSweep();
			break;
		case 7:
			this.applyMotion();
			this.bounceInBandC();
			this.gridBarrage();
			break;
		case 8:
			this.applyMotion();
			this.bounceInBandC();
			this.startCharge();
			break;
		case 9:
			this.applyMotion();
			this.bounceInBandC();
			this.chargeTarget();
			break;
		default:
			break;
		}

	}

	/**
	 * While the leader is in phase 9, this actor neither scrolls nor copies speed, so it keeps
	 * whatever speed was last set on it.
	 */
	private void followLeader() {
		Boss leader = (Boss) this.scene.actors[this.leaderIndex];
		if (this.scene.actors[this.leaderIndex] != null && leader.phase != 9) {
			this.applyMotion();
			this.speedY = this.scene.actors[this.leaderIndex].speedY;
			this.speedX = this.scene.actors[this.leaderIndex].speedX;
		}

	}

	/**
	 * Phase methods only set speeds; position changes here, after advanceFrame.
	 */
	public final void step() {
		this.advanceFrame();
		this.posX += this.speedX;
		this.posY += this.speedY;
	}

	/**
	 * speedX changes only in level states 1, 2 and 3 and otherwise keeps its last value. The boss
	 * scrolls with the viewport offset until posX plus range passes cameraX plus 240 units, then
	 * holds still horizontally. Example: range38 is 20 units and posX is cameraX plus 230 units;
	 * 250 exceeds 240, so speedX becomes 0.
	 */
	private void applyMotion() {
		int state = GameLevel.currentState();
		int limitX = this.viewport.cameraX + 245760;
		this.range = this.getRange(this.type);
		if (state == 2 || state == 1 || state == 3) {
			if (this.posX + this.range <= limitX) {
				this.speedX = this.viewport.getOffset();
			} else {
				this.speedX = 0;
			}
		}

	}

	/**
	 * Band A spans cameraY plus 122 to 216 units. Reversal happens only at the edge that matches
	 * movingUp, so the sign of pushSpeed from param.bin decides which way the boss really travels.
	 */
	private void bounceInBandA() {
		this.minBandA = this.viewport.cameraY + 124928;
		this.maxBandA = this.viewport.cameraY + 221184;
		if (this.movingUp) {
			if (this.posY <= this.minBandA) {
				this.speedY = pushSpeed;
				this.movingUp = false;
			}
		} else if (this.posY >= this.maxBandA) {
			this.speedY = -pushSpeed;
			this.movingUp = true;
		}

	}

	/**
	 * Band B spans cameraY plus 50 to 288 units, with the same edge logic and fields as band A.
	 */
	private void bounceInBandB() {
		this.minBandA = this.viewport.cameraY + 51200;
		this.maxBandA = this.viewport.cameraY + 294912;
		if (this.movingUp) {
			if (this.posY <= this.minBandA) {
				this.speedY = pushSpeed;
				this.movingUp = false;
			}
		} else if (this.posY >= this.maxBandA) {
			this.speedY = -pushSpeed;
			this.movingUp = true;
		}

	}

	/**
	 * Acts on the call where delayTimer reaches zero, so restartDelay 20 gives 20 calls. It then
	 * places a kind 50 helper at the shield offset unless one is held, and moves to phase 6 with
	 * attackDelay.
	 */
	private void chargeShield() {
		if (delayTimer > 0) {
			--delayTimer;
		}

		if (delayTimer == 0) {
			if (this.shieldSprite == null) {
				this.shieldSprite = this.scene.findActor(50, -1);
				this.shieldSprite.posX = this.posX + shieldX;
				this.shieldSprite.posY = this.posY + shieldY;
				this.shieldSprite.applyFlags(-2147483646);
			}

			this.phase = 6;
			delayTimer = attackDelay;
		}

	}

	/**
	 * Keeps the held helper pinned to the boss while counting down. At zero it dereferences
	 * shieldSprite with no null check, which relies on chargeShield having set it. hitDelay then
	 * counts phase 7 volleys, and flashDelay spaces them.
	 */
	private void releaseShield() {
		if (delayTimer > 0) {
			if (this.shieldSprite != null) {
				this.shieldSprite.posX = this.posX + shieldX;
				this.shieldSprite.posY = this.posY + shieldY;
			}

			--delayTimer;
		}

		if (delayTimer == 0) {
			this.shieldSprite.looping = false;
			this.shieldSprite = null;
			this.phase = 7;
			this.applyFlags(-2147483647);
			delayTimer = hitDelay;
			this.startTimer(flashDelay);
		}

	}

	/**
	 * Each volley is five shots at 95, 135, 180, 225 and 265 degrees from offset 1, one volley per
	 * flashDelay timeout. Each volley takes one off delayTimer, so hitDelay 6 means 30 shots. A
	 * helper at the spike offset then opens phase 8.
	 */
	private void fireRingBurst() {
		if (delayTimer > 0 && this.isTimedOut()) {
			this.scene.spawnShotAtAngle(bulletType, 95, sprayOffset, 0, 0, sprayOffset, this.posX + offsetX1,
					this.posY + offsetY1, null);
			this.scene.spawnShotAtAngle(bulletType, 135, sprayOffset, 0, 0, sprayOffset, this.posX + offsetX1,
					this.posY + offsetY1, null);
			this.scene.spawnShotAtAngle(bulletType, 180, sprayOffset, 0, 0, sprayOffset, this.posX + offsetX1,
					this.posY + offsetY1, null);
			this.scene.spawnShotAtAngle(bulletType, 225, sprayOffset, 0, 0, sprayOffset, this.posX + offsetX1,
					this.posY + offsetY1, null);
			this.scene.spawnShotAtAngle(bulletType, 265, sprayOffset, 0, 0, sprayOffset, this.posX + offsetX1,
					this.posY + offsetY1, null);
			this.startTimer(flashDelay);
			--delayTimer;
		}

		if (delayTimer == 0) {
			if (this.shieldSprite == null) {
				this.shieldSprite = this.scene.findActor(50, -1);
				this.shieldSprite.posX = this.posX + spikeX;
				this.shieldSprite.posY = this.posY + spikeY;
				this.shieldSprite.applyFlags(-2147483646);
			}

			this.phase = 8;
			delayTimer = burstDelay;
		}

	}

	/**
	 * Same pinned countdown as releaseShield, at the spike offset. Afterwards phase 9 fires
	 * hitDelay straight shots spaced by hideDelay.
	 */
	private void endRingBurst() {
		if (delayTimer > 0) {
			if (this.shieldSprite != null) {
				this.shieldSprite.posX = this.posX + spikeX;
				this.shieldSprite.posY = this.posY + spikeY;
			}

			--delayTimer;
		}

		if (delayTimer == 0) {
			this.shieldSprite.looping = false;
			this.shieldSprite = null;
			this.applyFlags(-2147483645);
			this.phase = 9;
			delayTimer = hitDelay;
			this.startTimer(hideDelay);
		}

	}

	/**
	 * Fires one shot per timeout at 180 degrees, with the high bit ORed onto the sprite id. After
	 * hitDelay shots the cycle returns to phase 5 with restartDelay.
	 */
	private void fireStraightShots() {
		if (delayTimer > 0 && this.isTimedOut()) {
			this.scene.spawnShotAtAngle(bulletSpriteId | Integer.MIN_VALUE, 180, bulletSize, 0, 0, bulletSize,
					this.posX + offsetX2, this.posY + offsetY2, null);
			this.startTimer(hideDelay);
			--delayTimer;
		}

		if (delayTimer == 0) {
			this.phase = 5;
			delayTimer = restartDelay;
		}

	}

	/**
	 * Pins the helper to the shield offset, whatever offset it was created at. At zero, fallDelay
	 * sets both the shot count and the first spacing of phase 11.
	 */
	private void releaseArmedShield() {
		if (delayTimer > 0) {
			if (this.shieldSprite != null) {
				this.shieldSprite.posX = this.posX + shieldX;
				this.shieldSprite.posY = this.posY + shieldY;
			}

			--delayTimer;
		}

		if (delayTimer == 0) {
			this.shieldSprite.looping = false;
			this.shieldSprite = null;
			this.phase = 11;
			delayTimer = fallDelay;
			this.startTimer(fallDelay);
		}

	}

	/**
	 * Aims at cameraX and cameraY plus randomBetween(70, 140) units, recomputed every call even
	 * between shots. Each timeout fires from offset 3 and restarts aimDelay. After fallDelay shots
	 * it returns to phase 10 with a new helper at the orb offset, so phases 10 and 11 alternate
	 * from then on.
	 */
	private void fireAimedShots() {
		if (delayTimer > 0) {
			int targetX = this.viewport.cameraX;
			int targetY = this.viewport.cameraY + (MathUtil.randomBetween(70, 140) << 10);
			this.shotAngle = MathUtil.angleBetween(this.posX, this.posY, targetX, targetY);
			// After a shot the firing flags are set and shotFired records it, so the next tick puts
			// the plain flags back. The shot pose lasts one tick.
			if (this.shotFired) {
				this.applyFlags(Integer.MIN_VALUE);
				this.shotFired = false;
			}

			if (this.isTimedOut()) {
				this.applyFlags(-2147483644);
				this.shotFired = true;
				this.scene.spawnShotAtAngle(bulletSpriteIdAlt | Integer.MIN_VALUE, this.shotAngle, bulletSizeAlt, 0, 0,
						bulletSizeAlt, this.posX + offsetX3, this.posY + offsetY3, null);
				this.startTimer(aimDelay);
				--delayTimer;
			}
		}

		if (delayTimer == 0) {
			this.phase = 10;
			delayTimer = shieldDelay;
			this.applyFlags(Integer.MIN_VALUE);
			if (this.shieldSprite == null) {
				this.shieldSprite = this.scene.findActor(50, -1);
				this.shieldSprite.posX = this.posX + orbX;
				this.shieldSprite.posY = this.posY + orbY;
				this.shieldSprite.applyFlags(-2147483646);
			}
		}

	}

	/**
	 * Band C is narrow, cameraY plus 295 to 305 units, and uses chaseMovingUp with moveSpeed, so
	 * type 39 moves only a few units vertically.
	 */
	private void bounceInBandC() {
		this.minBandB = this.viewport.cameraY + 302080;
		this.maxBandB = this.viewport.cameraY + 312320;
		if (this.chaseMovingUp) {
			if (this.posY <= this.minBandB) {
				this.speedY = -moveSpeed;
				this.chaseMovingUp = false;
			}
		} else if (this.posY >= this.maxBandB) {
			this.speedY = moveSpeed;
			this.chaseMovingUp = true;
		}

	}

	/**
	 * On timeout it moves to phase 1 and places a kind 50 helper at the orb offset. orbDelay then
	 * times how long holdOrb keeps that helper.
	 */
	private void spawnOrb() {
		if (this.isTimedOut()) {
			this.phase = 1;
			this.startTimer(orbDelay);
			if (this.orbSprite == null) {
				this.orbSprite = this.scene.findActor(50, -1);
				this.orbSprite.posX = this.posX + orbOffsetX;
				this.orbSprite.posY = this.posY + orbOffsetY;
				this.orbSprite.applyFlags(-2147483646);
			}
		}

	}

	/**
	 * The helper is dereferenced at timeout, relying on spawnOrb having set it. The fan that
	 * follows has fanCount volleys spaced by ringDelay.
	 */
	private void holdOrb() {
		if (this.orbSprite != null) {
			this.orbSprite.posX = this.posX + orbOffsetX;
			this.orbSprite.posY = this.posY + orbOffsetY;
		}

		if (this.isTimedOut()) {
			this.orbSprite.looping = false;
			this.orbSprite = null;
			this.phase = 2;
			this.waveRemaining = fanCount;
			this.startTimer(ringDelay);
		}

	}

	/**
	 * Fires the same five-angle fan as fireRingBurst, but from the orb offset with the barrage
	 * values. If fanCount is 0, the phase moves on in this same call. The phase 3 helper goes at
	 * the barrage offset.
	 */
	private void spreadAttack() {
		if (this.waveRemaining > 0 && this.isTimedOut()) {
			this.scene.spawnShotAtAngle(barrageKind, 95, barrageSize, 0, 0, barrageSize, this.posX + orbOffsetX,
					this.posY + orbOffsetY, null);
			this.scene.spawnShotAtAngle(barrageKind, 135, barrageSize, 0, 0, barrageSize, this.posX + orbOffsetX,
					this.posY + orbOffsetY, null);
			this.scene.spawnShotAtAngle(barrageKind, 180, barrageSize, 0, 0, barrageSize, this.posX + orbOffsetX,
					this.posY + orbOffsetY, null);
			this.scene.spawnShotAtAngle(barrageKind, 225, barrageSize, 0, 0, barrageSize, this.posX + orbOffsetX,
					this.posY + orbOffsetY, null);
			this.scene.spawnShotAtAngle(barrageKind, 265, barrageSize, 0, 0, barrageSize, this.posX + orbOffsetX,
					this.posY + orbOffsetY, null);
			this.startTimer(ringDelay);
			--this.waveRemaining;
		}

		if (this.waveRemaining == 0) {
			this.phase = 3;
			this.startTimer(pulseDelay);
			if (this.orbSprite == null) {
				this.orbSprite = this.scene.findActor(50, -1);
				this.orbSprite.posX = this.posX + barrageOffsetX;
				this.orbSprite.posY = this.posY + barrageOffsetY;
				this.orbSprite.applyFlags(-2147483646);
			}
		}

	}

	/**
	 * Sets up the sweep: sweepShotCount shots, one per ringStep timeout, starting from angle 90.
	 */
	private void finishSpread() {
		if (this.orbSprite != null) {
			this.orbSprite.posX = this.posX + barrageOffsetX;
			this.orbSprite.posY = this.posY + barrageOffsetY;
		}

		if (this.isTimedOut()) {
			this.orbSprite.looping = false;
			this.orbSprite = null;
			this.phase = 5;
			this.applyFlags(-2147483646);
			this.waveRemaining = sweepShotCount;
			this.startTimer(ringStep);
			this.angle = 90;
		}

	}

	/**
	 * angle moves by angleStep and reverses at the limits. With 90, 270 and 5, the first shot sees
	 * 90 at or below minAngle, sets the step to +5 and fires at 95. The 36th shot fires at 270,
	 * the 37th flips the step and fires at 265, and the 50th fires at 200.
	 */
	private void sweepShots() {
		if (this.waveRemaining > 0 && this.isTimedOut()) {
			if (this.angle >= maxAngle) {
				this.angleDir = -angleStep;
			}

			if (this.angle <= minAngle) {
				this.angleDir = angleStep;
			}

			this.angle += this.angleDir;
			this.scene.spawnShotAtAngle(spiralSpriteId, this.angle, spiralSize, 0, 0, spiralSize, this.posX + barrageOffsetX,
					this.posY + barrageOffsetY, null);
			this.startTimer(ringStep);
			--this.waveRemaining;
		}

		if (this.waveRemaining == 0) {
			this.phase = 6;
			this.startTimer(spinDelay);
			if (this.orbSprite == null) {
				this.orbSprite = this.scene.findActor(50, -1);
				this.orbSprite.posX = this.posX + spinOffsetX;
				this.orbSprite.posY = this.posY + spinOffsetY;
				this.orbSprite.applyFlags(-2147483646);
			}
		}

	}

	/**
	 * Hands over to the grid phase, with gridCount volleys spaced by gridDelay.
	 */
	private void finishSweep() {
		if (this.orbSprite != null) {
			this.orbSprite.posX = this.posX + spinOffsetX;
			this.orbSprite.posY = this.posY + spinOffsetY;
		}

		if (this.isTimedOut()) {
			this.orbSprite.looping = false;
			this.orbSprite = null;
			this.phase = 7;
			this.waveRemaining = gridCount;
			this.startTimer(gridDelay);
			this.applyFlags(-2147483645);
		}

	}

	/**
	 * Two columns 40 units apart and four rows from 30 to 165 units above the boss, all at 180
	 * degrees. That is eight shots per volley, repeated gridCount times.
	 */
	private void gridBarrage() {
		if (this.waveRemaining > 0 && this.isTimedOut()) {
			this.scene.spawnShotAtAngle(spiralSpriteIdAlt | Integer.MIN_VALUE, 180, ringSize, 0, 0, ringSize, this.posX,
					this.posY - 168960, null);
			this.scene.spawnShotAtAngle(spiralSpriteIdAlt | Integer.MIN_VALUE, 180, ringSize, 0, 0, ringSize, this.posX,
					this.posY - 122880, null);
			this.scene.spawnShotAtAngle(spiralSpriteIdAlt | Integer.MIN_VALUE, 180, ringSize, 0, 0, ringSize, this.posX,
					this.posY - 76800, null);
			this.scene.spawnShotAtAngle(spiralSpriteIdAlt | Integer.MIN_VALUE, 180, ringSize, 0, 0, ringSize, this.posX,
					this.posY - 30720, null);
			this.scene.spawnShotAtAngle(spiralSpriteIdAlt | Integer.MIN_VALUE, 180, ringSize, 0, 0, ringSize,
					this.posX + 40960, this.posY - 168960, null);
			this.scene.spawnShotAtAngle(spiralSpriteIdAlt | Integer.MIN_VALUE, 180, ringSize, 0, 0, ringSize,
					this.posX + 40960, this.posY - 122880, null);
			this.scene.spawnShotAtAngle(spiralSpriteIdAlt | Integer.MIN_VALUE, 180, ringSize, 0, 0, ringSize,
					this.posX + 40960, this.posY - 76800, null);
			this.scene.spawnShotAtAngle(spiralSpriteIdAlt | Integer.MIN_VALUE, 180, ringSize, 0, 0, ringSize,
					this.posX + 40960, this.posY - 30720, null);
			this.startTimer(gridDelay);
			--this.waveRemaining;
		}

		// After the last grid volley, phase 8 waits chargeDelay before the charge starts.
		if (this.waveRemaining == 0) {
			this.phase = 8;
			this.startTimer(chargeDelay);
		}

	}

	/**
	 * aimAngle is static and reset to 135 here, so every charge starts on the same heading. The
	 * target offset is saved only if the target exists.
	 */
	private void startCharge() {
		if (this.isTimedOut()) {
			this.phase = 9;
			this.waveRemaining = waveCount;
			this.startTimer(chargeStep);
			aimAngle = 135;
			this.charging = true;
			this.targetSpeed = chargeSpeed;
			if (this.scene.actors[this.targetIndex] != null) {
				this.scene.actors[this.targetIndex].applyFlags(-2147483647);
				this.offsetXToTarget = this.scene.actors[this.targetIndex].posX - this.posX;
				this.offsetYToTarget = this.scene.actors[this.targetIndex].posY - this.posY;
			}
		}

	}

	/**
	 * Each chargeStep timeout is one of waveCount steps. Once the target is at or left of cameraX
	 * plus 70 units, targetSpeed grows by the viewport offset each step and the fixed heading
	 * stops. While the target's posY is more than 40 units smaller than the boss's, it homes to a
	 * point 15 units above the boss; otherwise it takes the boss's speedY. At the end the target
	 * gets its flags back, is placed at its saved offset, and phase 0 restarts.
	 */
	private void chargeTarget() {
		int viewX = this.viewport.cameraX;

		if (this.waveRemaining > 0 && this.isTimedOut()) {
			if (this.scene.actors[this.targetIndex] != null) {
				Boss target = (Boss) this.scene.actors[this.targetIndex];
				if (target.posX <= viewX + 71680) {
					this.targetSpeed += this.viewport.getOffset();
					this.chasing = true;
					this.charging = false;
				}

				if (this.chasing && target.posY + 40960 < this.posY) {
					aimAngle = MathUtil.angleBetween(target.posX, target.posY, this.posX, this.posY - 15360);
					target.setVelocity(aimAngle, this.targetSpeed, 0, 0, this.targetSpeed);
				} else {
					this.chasing = false;
					target.speedY = this.speedY;
				}

				if (this.charging) {
					target.setVelocity(aimAngle, this.targetSpeed, 0, 0, this.targetSpeed);
				}
			}

			this.startTimer(chargeStep);
			--this.waveRemaining;
		}

		if (this.waveRemaining == 0) {
			this.phase = 0;
			this.startTimer(orbStartDelay);
			if (this.scene.actors[this.targetIndex] != null) {
				this.scene.actors[this.targetIndex].applyFlags(Integer.MIN_VALUE);
				this.scene.actors[this.targetIndex].posX = this.offsetXToTarget + this.posX;
				this.scene.actors[this.targetIndex].posY = this.offsetYToTarget + this.posY;
			}
		}

	}

	/**
	 * Unknown types get 0, so applyMotion then tests posX alone.
	 */
	private int getRange(int bossType) {
		switch (bossType) {
		case 38:
			return range38;
		case 39:
			return range39;
		case 40:
			return range40;
		default:
			return 0;
		}
	}

	/**
	 * Types 38 and 39 enter phase 4 only on the first hit, so later hits do not restart the timer
	 * or dyingBursts. Other types explode at once and pass their own index to dropActor.
	 */
	public final void onHit() {
		// Any held helper is let go first, on every path.
		if (this.shieldSprite != null) {
			this.shieldSprite.looping = false;
			this.shieldSprite = null;
		}

		if (this.type != 39 && this.type != 38) {
			Sprite explosion = this.scene.findActor(51, -1);
			explosion.posX = this.posX;
			explosion.posY = this.posY;
			this.applyFlags(3);
			explosion.looping = false;
			this.scene.dropActor(this.slot);
			if (this.type == 39) {
				this.scene.dropActor(this.targetIndex);
			}

		} else {
			if (this.phase != 4) {
				// A dying boss falls with speedY 2048 and no horizontal speed until fireVolley's
				// applyMotion sets speedX.
				this.speedX = 0;
				this.speedY = 2048;
				this.phase = 4;
				this.startTimer(6);
				this.dyingBursts = 0;
			}

		}
	}

	/**
	 * Must run before bosses load for the loaded values to apply. Fields not read here, such as
	 * the delays and scores, keep their initializers.
	 */
	public static final void loadParams() {
		// Values shifted by 10 are stored in whole units and converted to fixed point
		String params = MathUtil.readResource("/res/param.bin", Sprite.PARAMS_BOSS);
		offsetX1 = MathUtil.readParam(params, 0) << 10;
		offsetY1 = MathUtil.readParam(params, 1) << 10;
		offsetX2 = MathUtil.readParam(params, 2) << 10;
		offsetY2 = MathUtil.readParam(params, 3) << 10;
		offsetX3 = MathUtil.readParam(params, 4) << 10;
		offsetY3 = MathUtil.readParam(params, 5) << 10;
		idleHealth = MathUtil.readParam(params, 6);
		armHealth = MathUtil.readParam(params, 7);
		pushSpeed = MathUtil.readParam(params, 8) << 10;
		sprayOffset = MathUtil.readParam(params, 9) << 10;
		bulletSize = MathUtil.readParam(params, 10) << 10;
		bulletSizeAlt = MathUtil.readParam(params, 11) << 10;
		MathUtil.readParam(params, 12);
		MathUtil.readParam(params, 13);
		aimDelay = MathUtil.readParam(params, 14);
		chaseHealth = MathUtil.readParam(params, 15);
		MathUtil.readParam(params, 16);
		moveSpeed = MathUtil.readParam(params, 17) << 10;
		spawnDelay = MathUtil.readParam(params, 18);
		MathUtil.readParam(params, 19);
		fanCount = MathUtil.readParam(params, 20);
		sweepShotCount = MathUtil.readParam(params, 21);
		gridCount = MathUtil.readParam(params, 22);
		waveCount = MathUtil.readParam(params, 23);
		MathUtil.readParam(params, 24);
		ringDelay = MathUtil.readParam(params, 25);
		ringStep = MathUtil.readParam(params, 26);
		gridDelay = MathUtil.readParam(params, 27);
		chargeStep = MathUtil.readParam(params, 28);
		MathUtil.readParam(params, 29);
		barrageKind = MathUtil.readParam(params, 30);
		// spiralSpriteId gets the high bit at load time, while the other sprite ids have it ORed
		// in at the call.
		spiralSpriteId = MathUtil.readParam(params, 31) | Integer.MIN_VALUE;
		spiralSpriteIdAlt = MathUtil.readParam(params, 32);
		MathUtil.readParam(params, 33);
		barrageSize = MathUtil.readParam(params, 34) << 10;
		spiralSize = MathUtil.readParam(params, 35) << 10;
		ringSize = MathUtil.readParam(params, 36) << 10;
		chargeSpeed = MathUtil.readParam(params, 37) << 10;
		MathUtil.readParam(params, 38);
		orbOffsetX = MathUtil.readParam(params, 39) << 10;
		orbOffsetY = MathUtil.readParam(params, 40) << 10;
		barrageOffsetX = MathUtil.readParam(params, 41) << 10;
		barrageOffsetY = MathUtil.readParam(params, 42) << 10;
		spinOffsetX = MathUtil.readParam(params, 43) << 10;
		spinOffsetY = MathUtil.readParam(params, 44) << 10;
		MathUtil.readParam(params, 45);
		MathUtil.readParam(params, 46);
		angleStep = MathUtil.readParam(params, 47);
		minAngle = MathUtil.readParam(params, 48);
		maxAngle = MathUtil.readParam(params, 49);
		range38 = MathUtil.readParam(params, 50) << 10;
		range39 = MathUtil.readParam(params, 51) << 10;
		range40 = MathUtil.readParam(params, 52) << 10;
	}

	/**
	 * Horizontal speed is the full speed, negative for angles strictly between 90 and 270; only
	 * vertical speed scales by sin(angle)/10000. Angles 90 and 270 give pure vertical motion,
	 * negative for 90. The larger component is then capped at maxSpeed by an integer percent.
	 * Speed 2000 with maxSpeed 1000 gives scale 50 and halves both components; 3000 gives scale 33
	 * and a result of 990. Zero accelerations leave accelX and accelY unchanged.
	 */
	public final void setVelocity(int angle, int speed, int accelerationX, int accelerationY, int maxSpeed) {
		if (angle != 90 && angle != 270) {
			if (angle > 90 && angle < 270) {
				this.speedX = -speed;
			} else {
				this.speedX = speed;
			}

			this.speedY = speed * MathUtil.sin(angle) / 10000;
		} else {
			this.speedX = 0;
			if (angle == 90) {
				this.speedY = -Math.abs(speed);
			} else {
				this.speedY = Math.abs(speed);
			}
		}

		int fastest;
		if ((fastest = Math.abs(this.speedX) > Math.abs(this.speedY) ? Math.abs(this.speedX) : Math.abs(this.speedY))
				> maxSpeed) {
			int scale = maxSpeed * 100 / fastest;
			this.speedX = this.speedX * scale / 100;
			this.speedY = this.speedY * scale / 100;
		}

		if (accelerationX != 0) {
			this.accelX = accelerationX;
		}

		if (accelerationY != 0) {
			this.accelY = accelerationY;
		}

		++moveCount;
	}

	/**
	 * Builds the player box in whole units: position shifted right by 10, plus the box offsets.
	 * Each overlapping call deals 10 damage, so contact hurts on every call. The player's onHit
	 * runs only when its health reads exactly 0.
	 */
	public final void hitPlayer() {
		int left = (this.scene.cameraActor.posX >> 10) + this.scene.cameraActor.boxLeft;
		int right = (this.scene.cameraActor.posX >> 10) + this.scene.cameraActor.boxRight;
		if (this.overlapsRect(left, (this.scene.cameraActor.posY >> 10) + this.scene.cameraActor.boxTop, right,
				(this.scene.cameraActor.posY >> 10) + this.scene.cameraActor.boxBottom)) {
			this.scene.cameraActor.takeDamage(10);
			if (this.scene.cameraActor.getHealth() == 0) {
				this.scene.cameraActor.onHit();
			}
		}

	}

	/**
	 * x and y are screen units. Random spread is added, then the result is shifted to fixed point
	 * and offset by the camera to get a world position. The kind 51 effect gets random flags and a
	 * random start frame and does not loop. If findActor returns null, nothing is placed.
	 */
	public final void spawnBullet(int x, int y, int spreadX, int spreadY, int flagRange) {
		int cellX = x + MathUtil.random(spreadX);
		int cellY = y + MathUtil.random(spreadY);
		int fixedX = cellX << 10;
		int fixedY = cellY << 10;
		int flags = MathUtil.random(flagRange);
		Sprite spark;
		if ((spark = this.scene.findActor(51, -1)) != null) {
			spark.posY = fixedY + this.viewport.cameraY;
			spark.posX = fixedX + this.viewport.cameraX;
			spark.applyFlags(flags);
			spark.frame = MathUtil
					.random(SpriteData.get(spark.type).getSequenceLength(spark.shape) - 1);
			spark.looping = false;
		}
	}

	/**
	 * Phase 4 entry for type 38; type 39 uses attackVolley. Both lead to fireVolley.
	 */
	public final void attackWindow() {
		this.fireVolley();
	}

	/**
	 * While visible, a burst fires each time the timer elapses and dyingBursts counts the bursts.
	 * Once not visible, one debris effect is placed, the per-type score is added (38: scoreB, 39:
	 * scoreC, 40: scoreA), and the actor's index goes to dropActor.
	 */
	public final void fireVolley() {
		// Keeps scrolling horizontally while dying.
		this.applyMotion();
		if (this.visible) {
			if (this.fireBurst(3)) {
				++this.dyingBursts;
				return;
			}
		} else {
			Sprite debris = this.scene.findActor(51, -1);
			debris.posX = this.posX;
			debris.posY = this.posY;
			debris.applyFlags(3);
			debris.looping = false;
			switch (this.type) {
			case 38:
				GameLevel.addScore(scoreB);
				break;
			case 39:
				GameLevel.addScore(scoreC);
				break;
			case 40:
				GameLevel.addScore(scoreA);
				break;
			default:
				break;
			}

			this.scene.dropActor(this.slot);
		}

	}

	public final void attackVolley() {
		this.fireVolley();
	}

	/**
	 * On timeout it converts position to screen units, widens the box by 20 on each side and steps
	 * by a third of each span. Example: a box from -10 to 10 at screen x 100 spans 70 to 130, so
	 * cellWidth is 20 and columns fall at 70, 90, 110 and 130; the same rows give 16 sparks. The
	 * margins keep each span at least 40 when the box is not inverted, so steps are at least 13
	 * and the loops end. Returns false and spawns nothing before the timeout.
	 */
	public final boolean fireBurst(int flagRange) {
		if (this.isTimedOut()) {
			int screenX = this.posX - this.viewport.cameraX >> 10;
			int screenY = this.posY - this.viewport.cameraY >> 10;
			int left = screenX + this.boxLeft - 20;
			int right = screenX + this.boxRight + 20;
			int top = screenY + this.boxTop - 20;
			int bottom = screenY + this.boxBottom + 20;
			int cellWidth = (right - left) / 3;
			int cellHeight = (bottom - top) / 3;

			// Scatter bullets over a grid covering the enlarged bounding box
			for (int row = top; row <= bottom; row += cellHeight) {
				for (int col = left; col <= right; col += cellWidth) {
					this.spawnBullet(col, row, cellWidth, cellHeight, flagRange);
				}
			}

			// Bursts are six ticks apart, a fixed spacing that loadParams does not set.
			this.startTimer(6);
			return true;
		} else {
			return false;
		}
	}
}
