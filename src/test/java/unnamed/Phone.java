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

	/** Loads a chapter as the score screen or a loaded save does, with no checkpoint, and enters play. */
	public static GameLevel play(int chapter) {
		toMenu();
		GameScene.setCheckpointSet(false);
		canvas.chapterIndex = chapter;
		canvas.setState(3);
		until(4, 5000);
		frames(1);
		return player();
	}

	public static GameLevel player() {
		return (GameLevel) canvas.scene.cameraActor;
	}

	/** Turns the pages of an open dialog with 5 until it closes. */
	public static void skipDialog() {
		for (int i = 0; i < 50 && GameScene.phase == 7; i++) {
			press('5');
		}
	}

	/** Puts the player at (x, y) px, with the camera and the cell's actors following at once. */
	public static void place(int x, int y) {
		Sprite p = player();
		p.posX = x << 10;
		p.posY = y << 10;
		p.speedX = p.speedY = 0;
		canvas.resetCamera();
		canvas.scene.updateCell();
	}

	/** The active actors of a type. */
	public static int count(int type) {
		int n = 0;
		for (int i = 0; i < GameScene.actors.length; i++) {
			if (GameScene.actors[i] != null && GameScene.actors[i].type == type) {
				n++;
			}
		}
		return n;
	}

	/** The first active actor of a type, or null. */
	public static Sprite first(int type) {
		for (int i = 0; i < GameScene.actors.length; i++) {
			if (GameScene.actors[i] != null && GameScene.actors[i].type == type) {
				return GameScene.actors[i];
			}
		}
		return null;
	}

	/** Paints frames until the condition holds, at most n; returns whether it came true. */
	public static boolean frames(int n, java.util.function.BooleanSupplier until) {
		for (int i = 0; i < n; i++) {
			if (until.getAsBoolean()) {
				return true;
			}
			frames(1);
		}
		return until.getAsBoolean();
	}

	/** Ends the shield that protects a player who has just (re)started. */
	public static void unshield() {
		player().resumeGame();
	}

	/** The screen's colour at (x, y), as 0xRRGGBB. */
	public static int pixel(int x, int y) {
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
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
