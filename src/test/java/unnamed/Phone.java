package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.obvilio.engine.GameMIDlet;

/**
 * Runs GameMIDlet in MicroEmulator without a screen (240x320 device, saves in memory) and lets a
 * test paint its frames and press its keys. After the start the MIDlet's own repaint loop is taken
 * off the canvas, so each frame is one call of paint from the test.
 */
public final class Phone {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	public static GameMIDlet midlet;
	public static MainCanvas canvas;
	private static Image screen;

	/** Starts the MIDlet once per JVM. */
	public static MainCanvas start() {
		if (midlet == null) {
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] { "--device", "org/microemu/device/large/device.xml", "--rms", "memory",
					"--appclassloader", "system", "com.obvilio.engine.GameMIDlet" });
			midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
			canvas = midlet.canvas;
			Display.getDisplay(midlet).setCurrent(new Form(""));
			screen = Image.createImage(240, 320);
			frames(1);
		}
		return canvas;
	}

	/** Runs the start as a player does: logos, sound prompt (yes), loading, splash, main menu. */
	public static MainCanvas toMenu() {
		start();
		if (canvas.screenState == 0 || canvas.screenState == 16 || canvas.screenState == 1 || canvas.screenState == 17) {
			until(16, 8000);
			press(SOFT_LEFT);
			until(17, 3000);
			press('5');
			frames(1);
		}
		canvas.setState(2);
		frames(1);
		return canvas;
	}

	public static Graphics graphics() {
		return screen.getGraphics();
	}

	public static void frames(int n) {
		for (int i = 0; i < n; i++) {
			canvas.paint(screen.getGraphics());
		}
	}

	/** Paints frames 30 ms apart until the screen state is reached; fails after the time given. */
	public static void until(int state, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (canvas.screenState != state) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("screen state " + canvas.screenState + ", expected " + state);
			}
			frames(1);
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Presses and releases a key, then paints one frame. */
	public static void press(int key) {
		canvas.keyPressed(key);
		canvas.keyReleased(key);
		frames(1);
	}

	/** Holds a key for n frames. */
	public static void hold(int key, int n) {
		canvas.keyPressed(key);
		frames(n);
		canvas.keyReleased(key);
	}

	/** Reads a private int field of the game, for state the screens keep to themselves. */
	public static int field(Object owner, String name) {
		try {
			java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.getInt(owner);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Forgets every save: the store is closed and its record deleted. */
	public static void clearSave() {
		MathUtil.closeStore();
		try {
			javax.microedition.rms.RecordStore.deleteRecordStore("save");
		} catch (Exception e) {
			// nothing stored yet
		}
	}
}
