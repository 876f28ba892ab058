/*
 * Moves the menu cursor six rows down, where it stops at the last item, confirms with the left
 * soft key, and expects another current MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
	@Test
	public void exitEndsTheMidlet() {
		MainCanvas canvas = Phone.toMenu();
		for (int i = 0; i < 6; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.SOFT_LEFT);
		assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
