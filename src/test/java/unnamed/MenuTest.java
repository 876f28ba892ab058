/*
 * Drives the game's main menu with key presses and checks where each item leads through the
 * canvas's numeric screen state, where 2 is the menu and 3 is loading a chapter. Before each test
 * the canvas is put back on the menu and the save store is deleted. Any save a test reads is
 * therefore one it wrote itself.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The main menu and the screens it opens, driven with the phone's keys. */
public class MenuTest {
	/**
	 * These are values of menuIndex. Row 0, return to game, is hidden before play, and 6 is the
	 * last row.
	 */
	private static final int NEW_GAME = 1, LOAD_GAME = 2, SOUND = 3, HELP = 4, ABOUT = 5;
	private MainCanvas canvas;

	@Before
	public void toMenu() {
		canvas = Phone.toMenu();
		Phone.clearSave();
	}

	/**
	 * Reads the private cursor after every press until it equals the item, then confirms. The item
	 * must lie in 1..6, or one loop never ends.
	 */
	private void choose(int item) {
		while (Phone.field(canvas, "menuIndex") > item) {
			Phone.press(Phone.UP);
		}
		while (Phone.field(canvas, "menuIndex") < item) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
	}

	@Test
	public void cursorStaysWithinTheItems() {
		for (int i = 0; i < 9; i++) {
			Phone.press(Phone.DOWN);
		}
		assertEquals(6, Phone.field(canvas, "menuIndex"));
		for (int i = 0; i < 9; i++) {
			Phone.press(Phone.UP);
		}
		assertEquals("return to game is hidden before play", 1, Phone.field(canvas, "menuIndex"));
	}

	@Test
	public void newGameWithoutSaveLoadsTheFirstChapter() {
		// A stale chapter shows that new game resets chapterIndex to 0.
		canvas.chapterIndex = 5;
		choose(NEW_GAME);
		assertEquals(3, canvas.screenState);
		assertEquals(0, canvas.chapterIndex);
	}

	@Test
	public void newGameOverASaveAsksFirst() {
		// Slot 0 holds the chapter, so a saved chapter 4 makes new game ask before overwriting.
		MathUtil.writeSave(0, 4);
		choose(NEW_GAME);
		// State 19 is that prompt. The right soft key declines back to the menu, and the left
		// accepts and starts chapter 0.
		assertEquals(19, canvas.screenState);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(2, canvas.screenState);
		choose(NEW_GAME);
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(3, canvas.screenState);
		assertEquals(0, canvas.chapterIndex);
	}

	@Test
	public void loadGameSaysWhenThereIsNoSave() {
		choose(LOAD_GAME);
		// State 20 reports the missing save. The left soft key does nothing there, and only the
		// right one returns.
		assertEquals(20, canvas.screenState);
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(20, canvas.screenState);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(2, canvas.screenState);
	}

	@Test
	public void loadGameRestoresChapterLivesAndScore() {
		GameLevel.lives = 3;
		GameLevel.savedScore = 123456;
		MathUtil.writeSave(0, 7);
		// saveAll stores lives and score beside the chapter. Zeroing them afterwards proves that
		// loading restores them from the store.
		MathUtil.saveAll();
		GameLevel.lives = 0;
		GameLevel.savedScore = 0;
		choose(LOAD_GAME);
		assertEquals(3, canvas.screenState);
		assertEquals(7, canvas.chapterIndex);
		assertEquals(3, GameLevel.lives);
		assertEquals(123456, GameLevel.savedScore);
	}

	@Test
	public void soundRowsSetVolumeAndSaveOnOff() {
		// Rows 0 to 3 of the sound screen (state 18) set these volumes. Slot 1 saves 0 for the
		// last row and 1 for the others.
		int[] volumes = { 100, 70, 40, 0 };
		for (int row = 0; row < 4; row++) {
			choose(SOUND);
			assertEquals(18, canvas.screenState);
			for (int i = 0; i < row; i++) {
				Phone.press(Phone.DOWN);
			}
			Phone.press(Phone.SOFT_LEFT);
			assertEquals(2, canvas.screenState);
			assertEquals(volumes[row], MathUtil.volume);
			assertEquals(row < 3 ? 1 : 0, MathUtil.readSave(1));
		}
		choose(SOUND);
		Phone.press(Phone.DOWN);
		// Backing out with the right soft key leaves the volume at 0 from the last loop pass.
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals("back keeps the volume", 0, MathUtil.volume);
		assertEquals(2, canvas.screenState);
	}

	@Test
	public void helpAndAboutPageOnAndWrapAround() {
		int[] items = { HELP, ABOUT };
		for (int k = 0; k < 2; k++) {
			choose(items[k]);
			assertEquals(9 + k, canvas.screenState);
			// Pages counts left presses until textScroll wraps back to 0, so the text spans that
			// many pages.
			int pages = 1;
			Phone.press(Phone.SOFT_LEFT);
			while (Phone.field(canvas, "textScroll") != 0) {
				pages++;
				Phone.press(Phone.SOFT_LEFT);
			}
			assertTrue("at least two pages", pages >= 2);
			Phone.press(Phone.SOFT_RIGHT);
			assertEquals(2, canvas.screenState);
		}
	}

	@Test
	public void keyRingKeepsTheTwoNewestKeys() {
		// The buffer keeps the two newest keys. Pushing 4 drops 1, and an empty buffer polls 0.
		canvas.clearKeyBuffer();
		canvas.pushKey(1);
		canvas.pushKey(2);
		canvas.pushKey(4);
		assertEquals(2, canvas.pollKey());
		assertEquals(4, canvas.pollKey());
		assertEquals(0, canvas.pollKey());
	}

	@Test
	public void parametersAreReadByIndex() {
		String text = MathUtil.readResource("/res/param.bin", Sprite.PARAMS_BOSS_CONTROLLER);
		BossController.loadParams();
		// loadParams must take parameter 27 shifted left by 10, which differs from 25. An index
		// past the end reads 0.
		assertEquals("index 27 after the skipped 21 and 22", MathUtil.readParam(text, 27) << 10, BossController.handOffsetX);
		assertFalse(MathUtil.readParam(text, 27) == MathUtil.readParam(text, 25));
		assertEquals(0, MathUtil.readParam(text, 1000));
	}

	@Test
	public void saveSurvivesClosingTheStore() {
		MathUtil.writeSave(0, 6);
		// Closing the store before reading checks that the value reached the record store.
		MathUtil.closeStore();
		assertEquals(6, MathUtil.readSave(0));
	}
}
