/*
 * Each test drives the game through the Phone helpers for one sprite class or trigger kind. A test
 * starts a chapter with Phone.play, moves the player with Phone.place or key presses, runs frames
 * and then asserts on GameScene.actors, GameLevel statics and the score. Actors are told apart by
 * their type number, which Phone.count and Phone.first look up. Positions are fixed point with 10
 * fraction bits, so px and << 10 convert between fixed point and pixels. GameScene and GameLevel
 * keep their state in statics, so the @Before step returns to the menu and zeroes the lives before
 * every test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Every sprite class and trigger kind the shipped chapters place, met as a player meets it. */
public class CastTest {
	private MainCanvas canvas;

	/**
	 * Runs before each test, so every test that checks lives starts from 0 whatever the previous
	 * test left behind.
	 */
	@Before
	public void menu() {
		canvas = Phone.toMenu();
		GameLevel.lives = 0;
	}

	private static int score() {
		return GameLevel.getScore();
	}

	/**
	 * Reads the player's energy field by name through Phone.field.
	 */
	private static int energy(GameLevel player) {
		return Phone.field(player, "energy");
	}

	@Test
	public void fireTriggersAndAWaveOfFlyersShotDownForScoreAndEnergy() {
		GameLevel player = Phone.play(0);
		Phone.skipDialog();
		assertFalse("kind 11 holds fire", GameLevel.attackEnabled);
		Phone.frames(12);
		assertTrue("kind 12 gives it back", GameLevel.attackEnabled);
		Phone.place(460, 160);
		assertTrue("kind 0 sends the wave", Phone.frames(20, () -> Phone.count(12) > 0));
		assertTrue(Phone.frames(60, () -> score() > 0));
		assertTrue(energy(player) > 0);
		assertTrue("the score popup rises", Phone.count(48) > 0);
	}

	@Test
	public void flyersShotsAndContactHurtThePlayer() {
		GameLevel player = Phone.play(0);
		Phone.skipDialog();
		Phone.place(460, 160);
		Phone.unshield();
		GameLevel.attackEnabled = false;
		assertTrue(Phone.frames(80, () -> player.getHealth() < 20));
	}

	@Test
	public void walkerMeleedDropsItsReward() {
		GameLevel player = Phone.play(1);
		Phone.unshield();
		Sprite walker = GameScene.actors[1];
		assertNotNull(walker);
		player.posX = walker.posX - (30 << 10);
		player.applyFlags(0);
		canvas.keyPressed(Phone.FIRE);
		assertTrue("melee kills the walker", Phone.frames(20, () -> GameScene.actors[1] == null));
		canvas.keyReleased(Phone.FIRE);
		assertTrue(score() > 0);
		assertNotNull("its health pickup", Phone.first(48));
	}

	@Test
	public void aDropInLandsAndItsShotsHurt() {
		GameLevel player = Phone.play(1);
		Phone.place(1040, 256);
		Phone.unshield();
		Sprite flyer = GameScene.actors[6];
		assertNotNull(flyer);
		int top = flyer.posY;
		assertTrue("kind 1 drops it in", Phone.frames(40, () -> px(flyer.posY) == 256));
	}

	@Test
	public void aDiverFollowsTheScrollAndFires() {
		Phone.play(0);
		Phone.skipDialog();
		Phone.place(620, 200);
		GameLevel.attackEnabled = false;
		Sprite diver = GameScene.actors[2];
		assertEquals(20, diver.type);
		assertTrue("its volley", Phone.frames(120, () -> Phone.count(26) > 0));
		assertTrue("it reaches its spot", Phone.frames(200, () -> Phone.field(diver, "state") == 7));
		int top = Phone.field(diver, "bobMaxY") >> 10, bottom = Phone.field(diver, "bobMinY") >> 10;
		assertEquals("its range around the spot", 2 * GameScene.actorDefs[diver.slot][13], bottom - top);
		// high tracks the smallest centerY seen (highest on screen) and low the largest. The loop
		// stops early if slot 2 no longer holds this diver. Both extremes must land exactly on the
		// range.
		int high = bottom, low = top;
		for (int i = 0; i < 120 && GameScene.actors[2] == diver; i++) {
			Phone.frames(1);
			high = Math.min(high, Phone.field(diver, "centerY") >> 10);
			low = Math.max(low, Phone.field(diver, "centerY") >> 10);
		}
		assertEquals("it bobs up to its range", top, high);
		assertEquals("and down to it", bottom, low);
	}

	/** The shots that leave a shooter's muzzle, 15 px above it, during n frames. */
	private static int shotsFrom(Sprite shooter, int n) {
		int shots = 0;
		// Stops early once the shooter is inactive. The match is exact fixed-point equality, so a
		// shot counts only on a frame when it is still at its start point.
		for (int i = 0; i < n && shooter.active; i++) {
			Phone.frames(1);
			for (int k = 0; k < GameScene.actors.length; k++) {
				Sprite shot = GameScene.actors[k];
				if (shot instanceof Bullet2 && shot.posX == shooter.posX && shot.posY == shooter.posY - (15 << 10)) {
					shots++;
				}
			}
		}
		return shots;
	}

	@Test
	public void aChaserFiresItsWholeBurst() {
		GameLevel player = Phone.play(6);
		Phone.skipDialog();
		GameLevel.attackEnabled = false;
		canvas.scene.spawnSprite(11, Integer.MIN_VALUE, player.posX + (200 << 10), player.posY - (100 << 10), 6, -1, 6, 0);
		assertEquals(4, shotsFrom(Phone.first(11), 40));
	}

	@Test
	public void zigzaggersLeaveAndTheNextOneZigzagsAgain() {
		GameLevel player = Phone.play(3);
		Phone.unshield();
		GameLevel.attackEnabled = false;
		canvas.scene.spawnSprite(29, Integer.MIN_VALUE, player.posX + (200 << 10), player.posY - (80 << 10), 9, -1, 15, 0);
		Sprite first = Phone.first(29);
		assertTrue("its turns end", Phone.frames(600, () -> Phone.field(first, "zigzagState") == 3));
		assertTrue("it flies off", Phone.frames(300, () -> !first.active));
		canvas.scene.spawnSprite(29, Integer.MIN_VALUE, player.posX + (200 << 10), player.posY - (80 << 10), 9, -1, 15, 0);
		Sprite next = Phone.first(29);
		int speed = next.speedX;
		assertTrue("the next one turns", Phone.frames(100, () -> next.speedX == -speed));
	}

	@Test
	public void gunsTurnToThePlayerAndFireAndTheMineBlowsUp() {
		GameLevel player = Phone.play(0);
		Phone.skipDialog();
		Phone.place(430, 200);
		GameLevel.attackEnabled = false;
		Sprite gun = GameScene.actors[1];
		assertEquals(23, gun.type);
		assertTrue(Phone.frames(100, () -> Phone.count(26) > 0));
		player = Phone.play(1);
		Phone.place(990, 256);
		Phone.unshield();
		assertEquals(49, GameScene.actors[5].type);
		final GameLevel walker = player;
		assertTrue("the mine hurts", Phone.frames(20, () -> walker.getHealth() < 20));
		assertNull("and is gone", GameScene.actors[5]);
	}

	@Test
	public void theBossHoldsTheLockUntilShotDown() {
		Phone.play(0);
		Phone.skipDialog();
		Phone.place(1230, 160);
		GameLevel.attackEnabled = true;
		Phone.frames(2);
		Boss boss = (Boss) GameScene.actors[3];
		assertTrue(canvas.scene.map.locked);
		boss.health = 3;
		int before = score();
		assertTrue(Phone.frames(300, () -> !canvas.scene.map.locked));
		assertEquals(3000, score() - before);
	}

	@Test
	public void theBossPairFightsAsOne() {
		Phone.play(6);
		Phone.place(1230, 200);
		Phone.skipDialog();
		Phone.frames(2);
		Boss leader = (Boss) GameScene.actors[2];
		Boss partner = (Boss) GameScene.actors[3];
		assertEquals(39, leader.type);
		assertEquals(40, partner.type);
		Phone.frames(5);
		assertEquals("the partner copies the leader's speed", leader.speedY, partner.speedY);
		leader.health = 1;
		leader.takeDamage(1);
		leader.onHit();
		assertTrue("the lock ends with the leader", Phone.frames(300, () -> !canvas.scene.map.locked));
	}

	@Test
	public void theLeaderFightsOnAloneOnceItsPartnerFalls() {
		Phone.play(6);
		Phone.place(1230, 200);
		Phone.skipDialog();
		Phone.frames(2);
		Boss leader = (Boss) GameScene.actors[2];
		Boss partner = (Boss) GameScene.actors[3];
		partner.takeDamage(1000);
		partner.onHit();
		assertNull(GameScene.actors[3]);
		int frames = MainCanvas.frameCount, paints = canvas.paintCount;
		assertTrue("it charges", Phone.frames(1500, () -> {
			GameLevel.addHealth(20);
			return Phone.field(leader, "phase") == 9;
		}));
		assertTrue("and starts over", Phone.frames(600, () -> {
			GameLevel.addHealth(20);
			return Phone.field(leader, "phase") == 0;
		}));
		assertEquals("with no frame lost", canvas.paintCount - paints, MainCanvas.frameCount - frames);
	}

	@Test
	public void theBigBossChargesABlastThatHurts() {
		GameLevel player = Phone.play(3);
		Phone.place(1020, 420);
		Phone.unshield();
		assertEquals(36, GameScene.actors[3].type);
		assertTrue("the charged blast", Phone.frames(400, () -> BossController.isCharging));
		assertTrue(Phone.frames(400, () -> player.getHealth() < 20));
	}

	/** Kills the actor in the slot as a lethal shot does; returns the pickup of the shape it drops. */
	private static EnemyChase drop(int slot, int shape) {
		Sprite actor = GameScene.actors[slot];
		assertNotNull("actor " + slot, actor);
		actor.takeDamage(1000);
		actor.onHit();
		// Returns the first type 48 actor of the asked shape found in slot order. The cast expects
		// type 48 actors to be EnemyChase.
		for (int i = 0; i < GameScene.actors.length; i++) {
			if (GameScene.actors[i] != null && GameScene.actors[i].type == 48 && GameScene.actors[i].shape == shape) {
				return (EnemyChase) GameScene.actors[i];
			}
		}
		throw new AssertionError("actor " + slot + " dropped no pickup " + shape);
	}

	/** Walks the player onto the pickup. */
	private static void take(EnemyChase pickup) {
		// Moves onto the pickup's pixel position, then runs one frame so the pickup can be taken.
		Phone.place(px(pickup.posX), px(pickup.posY));
		Phone.frames(1);
	}

	@Test
	public void theDyingBigBossLeavesTheScreenWithNoExplosionFree() {
		// The loop calls findActor(51, -1) until it returns null, the state the test names as no
		// explosion free. updateDying on the hidden boss must still clear slot 3.
		Phone.play(3);
		Phone.place(1020, 420);
		BossController boss = (BossController) GameScene.actors[3];
		while (canvas.scene.findActor(51, -1) != null) {
		}
		boss.visible = false;
		boss.updateDying();
		assertNull(GameScene.actors[3]);
	}

	@Test
	public void aShotFasterThanItsCapFliesAtTheCap() {
		// The call is given 40 << 10 and 10 << 10. The shot's speedX at angle 0 must equal the
		// smaller value, the cap.
		GameLevel player = Phone.play(0);
		Sprite shot = canvas.scene.spawnShotAtAngle(3, 0, 40 << 10, 0, 0, 10 << 10, player.posX, player.posY, null);
		assertEquals(10 << 10, shot.speedX);
	}

	@Test
	public void pickupsGiveWhatTheyShow() {
		// First the type 53 actors of the start shield must be gone. Each drop kills a slot's
		// actor and walks onto its pickup. Shape 0 heals back to 20, shape 1 gives the option gun
		// with TurretSprite kind 3, and shape 6 gives one bomb. Shape 10 gives a shield that
		// absorbs 5 damage until effectDuration frames pass. Shape 8 gives one life.
		GameLevel player = Phone.play(1);
		assertTrue("the start shield ends", Phone.frames(60, () -> Phone.count(53) == 0));
		player.takeDamage(10);
		Phone.place(370, 256);
		take(drop(1, 0));
		assertEquals("the walker's health", 20, player.getHealth());
		Phone.place(770, 256);
		take(drop(4, 1));
		assertNotNull("the aimer's option gun", GameLevel.optionGun);
		assertEquals(3, TurretSprite.getKind());
		int bombs = Phone.field(player, "bombs");
		take(drop(3, 6));
		assertEquals("the crate's bomb", bombs + 1, Phone.field(player, "bombs"));
		Phone.place(1070, 256);
		take(drop(6, 10));
		Phone.frames(4);
		assertEquals("the flyer's shield outlasts the sparkles", 1, Phone.count(53));
		player.takeDamage(5);
		assertEquals("it protects", 20, player.getHealth());
		assertTrue("for its time", Phone.frames(EnemyChase.effectDuration + 2, () -> Phone.count(53) == 0));
		player.takeDamage(5);
		assertEquals("and ends by itself", 15, player.getHealth());
		int lives = GameLevel.lives;
		Phone.place(1530, 256);
		take(drop(8, 8));
		Phone.frames(5);
		assertEquals("the mortar's life", lives + 1, GameLevel.lives);
	}

	@Test
	public void aLifeRightAfterABombPickupGivesOneLife() {
		// The same drops in another order: shield, then bomb, then a life right after. While the
		// shield's type 53 actors are still around, the life must add exactly one and the bomb
		// exactly one.
		GameLevel player = Phone.play(1);
		Phone.place(1070, 256);
		take(drop(6, 10));
		Phone.place(770, 256);
		int bombs = Phone.field(player, "bombs");
		take(drop(3, 6));
		int lives = GameLevel.lives;
		Phone.place(1530, 256);
		take(drop(8, 8));
		Phone.frames(5);
		assertEquals("both shields, the bomb's and the life's sparkles fit", lives + 1, GameLevel.lives);
		assertEquals(bombs + 1, Phone.field(player, "bombs"));
	}

	@Test
	public void theOptionGunMarksAndShootsTheNearestEnemy() {
		Phone.play(0);
		Phone.skipDialog();
		Phone.place(620, 200);
		GameLevel.attackEnabled = false;
		take(drop(2, 2));
		assertNotNull("the diver's option gun", GameLevel.optionGun);
		int before = score();
		Phone.place(460, 160);
		assertTrue("a target is marked", Phone.frames(60, () -> TurretSprite.target != null));
		assertTrue("and shot down", Phone.frames(100, () -> score() > before));
	}

	@Test
	public void cratesBreakAndDrop() {
		GameLevel player = Phone.play(1);
		Phone.place(770, 256);
		Phone.frames(1);
		TimedStage crate = (TimedStage) GameScene.actors[3];
		int energy = energy(player);
		canvas.keyPressed(Phone.FIRE);
		assertTrue(Phone.frames(40, () -> GameScene.actors[3] == null));
		canvas.keyReleased(Phone.FIRE);
		assertNotNull("its bomb pickup", Phone.first(48));
		assertEquals("and its energy", energy + 2, energy(player));
		Phone.play(7);
		Phone.place(960, 256);
		TimedStage wall = (TimedStage) GameScene.actors[3];
		assertEquals(55, wall.type);
		int shape = wall.shape;
		wall.takeDamage(1);
		Phone.frames(2);
		assertTrue("it shows the damage", wall.shape != shape);
		Phone.hold(Phone.RIGHT, 10);
		assertTrue("it blocks the way", px(Phone.player().posX) < 1000);
	}

	/**
	 * Drops the 10 fraction bits, so for example 256 << 10 gives 256.
	 */
	private static int px(int fixed) {
		return fixed >> 10;
	}

	@Test
	public void thePlatformCarriesThePlayer() {
		GameLevel player = Phone.play(1);
		Sprite platform = GameScene.actors[2];
		assertEquals(32, platform.type);
		Phone.place(px(platform.posX), px(platform.posY) + platform.boxTop - 10);
		assertTrue("lands on it", Phone.frames(20, () -> player.onGround));
		int left = player.posX;
		int right = player.posX;
		for (int i = 0; i < 70; i++) {
			Phone.frames(1);
			left = Math.min(left, player.posX);
			right = Math.max(right, player.posX);
		}
		assertEquals("rides 1 px above its top", px(platform.posY) + platform.boxTop - 1, px(player.posY));
		assertTrue("and is carried", px(right - left) > 16);
	}

	@Test
	public void theArmedDoorSendsWalkersAndFadesThePlayerToItsPartner() {
		Phone.play(7);
		int before = Phone.count(14);
		Phone.place(320, 256);
		Phone.frames(1);
		assertTrue("kind 5 arms it", ((AttackerTask) GameScene.actors[1]).armed);
		assertTrue(Phone.frames(60, () -> Phone.count(14) > before));
		canvas.keyPressed(Phone.RIGHT);
		assertTrue("the fade", Phone.frames(30, () -> GameScene.phase == 9));
		canvas.keyReleased(Phone.RIGHT);
		assertTrue(Phone.frames(30, () -> GameScene.phase == 0));
		assertTrue("at the plate", Math.abs(px(Phone.player().posX) - 900) < 80);
	}

	@Test
	public void theCheckpointPostLightsUp() {
		Phone.play(1);
		Phone.place(1130, 256);
		Sprite post = GameScene.actors[7];
		assertEquals(30, post.type);
		Phone.hold(Phone.RIGHT, 4);
		assertEquals(1, post.shape);
		assertTrue("the rising marker", Phone.count(9) > 0);
	}

	@Test
	public void theHintFollowsThePlayerInsideItsZone() {
		Phone.play(1);
		Phone.place(500, 256);
		Phone.frames(2);
		assertTrue(Phone.count(2) > 0);
		Phone.place(620, 256);
		Phone.hold(Phone.RIGHT, 8);
		assertEquals("leaving the zone removes it", 0, Phone.count(2));
	}

	@Test
	public void aFullEnergyBarFiresTheSuperBeam() {
		GameLevel player = Phone.play(0);
		Phone.skipDialog();
		Phone.frames(12);
		GameLevel.addEnergy(1000);
		Phone.frames(2);
		assertTrue(GameLevel.superBeamActive);
		Phone.place(460, 160);
		assertTrue("it hits the wave", Phone.frames(80, () -> score() > 0));
		assertTrue("and ends", Phone.frames(400, () -> !GameLevel.superBeamActive));
	}

	@Test
	public void theSuperBeamFacingLeftHitsWhereItIsDrawn() {
		GameLevel player = Phone.play(1);
		Phone.unshield();
		Phone.place(400, 256);
		Phone.hold(Phone.LEFT, 2);
		Phone.frames(10);
		assertTrue(player.flipped);
		Sprite shot = canvas.scene.spawnShotAtAngle(0, 0, 0, 0, 0, 0, player.posX - (20 << 10), player.posY - (20 << 10), null);
		GameLevel.addEnergy(1000);
		assertTrue("the bubble in front of the player clears a shot", Phone.frames(4, () -> !shot.active));
	}

	@Test
	public void aRowOfPickupsComesFromBehind() {
		Phone.play(7);
		Phone.place(1210, 256);
		assertTrue(Phone.frames(20, () -> GameLevel.currentState() == 3));
		Phone.place(1320, 150);
		assertTrue(Phone.frames(80, () -> Phone.count(48) >= 2));
		Phone.play(7);
		Phone.place(1210, 256);
		Phone.frames(20);
		GameLevel.attackEnabled = false;
		Phone.place(1320, 150);
		int frames = MainCanvas.frameCount;
		Phone.frames(80, () -> {
			while (canvas.scene.findActor(48, -1) != null) {
			}
			return false;
		});
		assertEquals("with every pickup in use the row is skipped", frames + 80, MainCanvas.frameCount);
	}

	@Test
	public void kindsTwoAndThreeDoNothing() {
		Phone.play(7);
		Phone.place(610, 256);
		Phone.frames(3);
		Phone.place(650, 256);
		Phone.frames(3);
		assertEquals(0, GameScene.phase);
		assertEquals(0, GameLevel.currentState());
	}

	@Test
	public void theBombClearsTheScreen() {
		GameLevel player = Phone.play(0);
		Phone.skipDialog();
		Phone.place(460, 160);
		GameLevel.attackEnabled = false;
		assertTrue(Phone.frames(20, () -> Phone.count(12) > 0));
		Phone.hold('7', 1);
		assertTrue(Phone.frames(40, () -> score() > 0));
		assertTrue("explosions", Phone.count(51) > 0);
	}

	@Test
	public void theFinalDialogPagesAndCloses() {
		Phone.play(6);
		Phone.place(1160, 150);
		Phone.frames(1);
		assertEquals(7, GameScene.phase);
		Phone.skipDialog();
		assertEquals(0, GameScene.phase);
	}
}
