/*
 * Chapters are played end to end through MainCanvas and the Phone helpers. As these asserts use
 * them, screenState is 2 for the menu, 3 for loading, 4 for play, 5 for credits and 6 for the
 * continue offer. Within play, GameScene.phase is 0 for play, 5 for a death restart, 6 for the
 * score screen, 7 for a dialog, 8 for the chapter end and 9 for a fade. GameLevel.currentState
 * gives the player's mode. Before each test the menu is reopened, the save cleared and the lives
 * zeroed, so every check on save slot 0 sees only what that test wrote.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The chapters as a player meets them: loading, play in every mode, the end, death and pause. */
public class ChapterTest {
	private MainCanvas canvas;

	@Before
	public void menu() {
		canvas = Phone.toMenu();
		Phone.clearSave();
		GameLevel.lives = 0;
	}

	private static int px(int fixed) {
		return fixed >> 10;
	}

	@Test
	public void newGameLoadsTheFirstChapterFlying() {
		Phone.press(Phone.FIRE);
		assertEquals(3, canvas.screenState);
		Phone.until(4, 5000);
		Phone.frames(1);
		assertEquals(0, canvas.chapterIndex);
		assertEquals(1, GameLevel.currentState());
		assertEquals("the chapter opens with a dialog", 7, GameScene.phase);
		Phone.skipDialog();
		assertEquals(0, GameScene.phase);
	}

	@Test
	public void everyChapterStartsInItsMode() {
		// The expected player mode for each chapter index from 0 to 7.
		int[] modes = { 1, 0, 0, 4, 4, 3, 3, 0 };
		for (int chapter = 0; chapter < 8; chapter++) {
			Phone.play(chapter);
			assertEquals("chapter " + chapter, modes[chapter], GameLevel.currentState());
			assertNotNull(canvas.scene.map);
		}
	}

	@Test
	public void flyingJetAndSubMoveAndFireByThemselves() {
		// x is measured relative to cameraX because the view scrolls on its own. After 10 idle
		// frames a type 26 shot must exist without any fire key.
		int[] chapters = { 0, 5, 3 };
		for (int k = 0; k < chapters.length; k++) {
			GameLevel player = Phone.play(chapters[k]);
			Phone.skipDialog();
			int x = px(player.posX) - px(canvas.cameraX);
			int y = px(player.posY);
			Phone.hold(Phone.RIGHT, 5);
			Phone.hold(Phone.DOWN, 5);
			assertTrue("moves right in chapter " + chapters[k], px(player.posX) - px(canvas.cameraX) > x);
			assertTrue("moves down in chapter " + chapters[k], px(player.posY) > y);
			Phone.frames(10);
			assertTrue("fires by itself in chapter " + chapters[k], Phone.count(26) > 0);
		}
	}

	@Test
	public void onFootWalksJumpsAndShoots() {
		GameLevel player = Phone.play(1);
		Phone.frames(2);
		int x = player.posX;
		Phone.hold(Phone.RIGHT, 5);
		assertTrue(player.posX > x);
		Phone.frames(10);
		int floor = player.posY;
		canvas.keyPressed('2');
		Phone.frames(4);
		assertTrue("rises", player.posY < floor);
		canvas.keyReleased('2');
		Phone.frames(30);
		assertEquals("lands on the floor", floor, player.posY);
		Phone.hold(Phone.FIRE, 12);
		Phone.frames(2);
		assertTrue("the shot is out", Phone.count(26) > 0);
	}

	@Test
	public void transformationGivesTheVehicleWithThreeGunAngles() {
		GameLevel player = Phone.play(1);
		Phone.place(1270, 256);
		canvas.keyPressed(Phone.RIGHT);
		for (int i = 0; i < 20 && GameLevel.currentState() == 0; i++) {
			Phone.frames(1);
		}
		canvas.keyReleased(Phone.RIGHT);
		assertEquals(5, GameLevel.currentState());
		Phone.frames(8);
		assertEquals(2, GameLevel.currentState());
		int shape = player.shape;
		Phone.hold(Phone.FIRE, 1);
		Phone.frames(1);
		assertTrue("5 turns the gun", player.shape != shape);
		Phone.frames(6);
		assertTrue("auto-fire", Phone.count(26) > 0);
	}

	@Test
	public void hudShowsBarsAndTheBombKeyDropsABomb() {
		GameLevel player = Phone.play(1);
		Phone.frames(1);
		assertTrue("health bar drawn", Phone.pixel(44, 5) != 0);
		int bombs = Phone.field(player, "bombs");
		Phone.hold('7', 2);
		assertEquals(bombs - 1, Phone.field(player, "bombs"));
		assertTrue(GameLevel.debrisActive);
	}

	@Test
	public void finishingAChapterScoresSavesAndLoadsTheNext() {
		Phone.play(0);
		Phone.skipDialog();
		Phone.place(1560, 144);
		Phone.frames(1);
		assertEquals(8, GameScene.phase);
		Phone.frames(10);
		assertEquals(6, GameScene.phase);
		Phone.press('5');
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(3, canvas.screenState);
		assertEquals(1, canvas.chapterIndex);
		assertEquals("saved: the next chapter", 1, MathUtil.readSave(0));
		Phone.until(4, 5000);
		assertEquals(0, GameLevel.currentState());
	}

	@Test
	public void theLastChapterEndsInTheCredits() {
		Phone.play(5);
		Phone.skipDialog();
		Phone.place(1560, 144);
		Phone.frames(12);
		assertEquals(6, GameScene.phase);
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(5, canvas.screenState);
		assertEquals("no save for the ending", 0, MathUtil.readSave(0));
		Phone.frames(20);
		assertEquals(5, canvas.screenState);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(2, canvas.screenState);
		canvas.setState(5);
		for (int i = 0; i < 1000 && canvas.screenState == 5; i++) {
			Phone.frames(1);
		}
		assertEquals("the credits end by themselves", 2, canvas.screenState);
	}

	@Test
	public void deathRestartsAtTheCheckpointThenOffersToContinue() {
		GameLevel player = Phone.play(1);
		GameLevel.lives = 1;
		Phone.place(1150, 256);
		Phone.frames(2);
		Phone.place(1400, 256);
		player.takeDamage(1000);
		player.onHit();
		assertEquals(5, GameScene.phase);
		Phone.frames(12);
		assertEquals(0, GameScene.phase);
		assertEquals(0, GameLevel.lives);
		player = Phone.player();
		assertEquals("back at the checkpoint", 1120, px(player.posX));
		player.takeDamage(1000);
		player.onHit();
		Phone.frames(12);
		assertEquals("no life left", 6, canvas.screenState);
		Phone.press(Phone.SOFT_LEFT);
		assertEquals("continue reloads the chapter", 3, canvas.screenState);
		Phone.until(4, 5000);
		assertEquals(1, canvas.chapterIndex);
		Phone.player().takeDamage(1000);
		Phone.player().onHit();
		Phone.frames(12);
		assertEquals(6, canvas.screenState);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(2, canvas.screenState);
	}

	@Test
	public void leftSoftKeyOrThePhonePausingOpensTheMenuWithReturn() {
		Phone.play(1);
		GameScene scene = canvas.scene;
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(2, canvas.screenState);
		assertEquals(0, Phone.field(canvas, "menuIndex"));
		Phone.press(Phone.FIRE);
		assertEquals(4, canvas.screenState);
		assertSame(scene, canvas.scene);
		canvas.hideNotify();
		assertEquals(2, canvas.screenState);
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(4, canvas.screenState);
	}

	@Test
	public void tilesStopAFallAndAWall() {
		GameLevel player = Phone.play(1);
		Phone.place(300, 150);
		Phone.frames(25);
		assertEquals(256, px(player.posY));
		Phone.place(670, 256);
		Phone.hold(Phone.RIGHT, 10);
		assertTrue("the wall at x 704 stops the walk", px(player.posX) < 704);
	}

	@Test
	public void cellChangesSpawnAndFinishActors() {
		Phone.play(1);
		assertNull("the crate at x 800 is not there from the start", GameScene.actors[3]);
		Phone.place(600, 256);
		assertNotNull(GameScene.actors[3]);
		Phone.frames(2);
		Phone.place(1500, 256);
		assertNull("left behind off screen", GameScene.actors[3]);
		assertNotNull("the mortar at x 1560 comes in", GameScene.actors[8]);
	}

	@Test
	public void aTriggerFiresOnceOnEntry() {
		Phone.play(0);
		assertEquals(7, GameScene.phase);
		Phone.skipDialog();
		Phone.frames(5);
		assertEquals("still inside: the dialog does not open again", 0, GameScene.phase);
	}

	@Test
	public void theBossLockRepeatsItsColumnsUntilTheBossDies() {
		Phone.play(0);
		Phone.skipDialog();
		Phone.place(1230, 144);
		Phone.frames(3);
		TileMap map = canvas.scene.map;
		assertTrue(map.locked);
		assertEquals(240, map.wrapEnd - map.wrapStart);
		assertEquals("past the map's end the locked columns repeat", 0, map.tileAt(1700, 100));
		Phone.frames(100);
		assertTrue("the camera scrolls on over them", px(canvas.cameraX) > map.wrapEnd);
		assertNotNull("the boss holds the lock", GameScene.actors[3]);
		canvas.scene.dropActor(3);
		Phone.frames(2);
		assertFalse(map.locked);
		assertTrue("folded back into the map", px(canvas.cameraX) < map.wrapEnd);
		assertEquals(1, map.tileAt(1700, 100));
	}

	@Test
	public void aBombDuringABossDeathEndsAndTheChapterReachesItsScore() {
		// chapter, where its lock holds, the boss's slot
		int[][] fights = { { 0, 1230, 160, 3 }, { 5, 1230, 160, 3 }, { 6, 1230, 200, 2 }, { 3, 1020, 420, 3 } };
		// Each boss is killed outright, and three frames later a bomb is dropped during its death.
		// The bomb must end, the lock must release and the score screen must come, with dialogs
		// skipped on the way.
		for (int[] fight : fights) {
			Phone.play(fight[0]);
			Phone.skipDialog();
			Phone.place(fight[1], fight[2]);
			Phone.frames(2);
			Phone.skipDialog();
			assertTrue(canvas.scene.map.locked);
			Sprite boss = GameScene.actors[fight[3]];
			boss.takeDamage(boss.getHealth());
			boss.onHit();
			Phone.frames(3);
			Phone.hold('7', 1);
			assertTrue("the bomb ends in chapter " + fight[0], Phone.frames(60, () -> !GameLevel.debrisActive));
			assertTrue("the lock releases", Phone.frames(300, () -> !canvas.scene.map.locked));
			for (int i = 0; i < 400 && GameScene.phase != 6; i++) {
				Phone.frames(1);
				Phone.skipDialog();
			}
			assertEquals("the score screen", 6, GameScene.phase);
		}
	}
}
