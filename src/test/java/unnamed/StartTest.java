/*
 * Starts the MIDlet and follows a player's start. It checks the logo time, that accepting sound
 * stores 1 in slot 1, thirteen loading frames, and that only 5 leaves the splash (state 17) for
 * the menu. The MIDlet starts once per JVM, so this must be the first test to run.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start as a player sees it: logos, sound prompt, loading bar, splash, main menu. */
public class StartTest {
	@Test
	public void logosSoundPromptLoadingAndSplashLeadToTheMenu() {
		long begin = System.currentTimeMillis();
		MainCanvas canvas = Phone.start();
		Phone.until(16, 8000);
		// The time is only a lower bound, so a slow run still passes.
		assertTrue("three logo screens of about 1.7 s", System.currentTimeMillis() - begin >= 4500);
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(1, MathUtil.readSave(1));
		int loadingFrames = 0;
		while (canvas.screenState == 1) {
			Phone.frames(1);
			loadingFrames++;
		}
		assertEquals(13, loadingFrames);
		assertEquals(17, canvas.screenState);
		Phone.press(Phone.UP);
		assertEquals("only 5 leaves the splash", 17, canvas.screenState);
		Phone.press('5');
		assertEquals(2, canvas.screenState);
	}
}
