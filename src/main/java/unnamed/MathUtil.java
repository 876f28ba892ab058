package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Resources, parameter text, the save store, audio settings, text drawing and integer maths.
 */
public final class MathUtil {
	private static final Random rnd = new Random();
	private static final int WRAP_WIDTH = 200; // help/about panel 220 wide with 10 px margins
	private static RecordStore store;
	private static int[] slots;

	// ---- resource containers: short count, count x int length, then the entries ----

	private static byte[] entry(String path, int idx) throws IOException {
		InputStream is = MathUtil.class.getResourceAsStream(path);
		if (is == null) {
			throw new IOException(path);
		}
		DataInputStream in = new DataInputStream(is);
		try {
			int count = in.readShort();
			int skip = 0;
			int len = 0;
			for (int i = 0; i < count; i++) {
				int entryLength = in.readInt();
				if (i < idx) {
					skip += entryLength;
				} else if (i == idx) {
					len = entryLength;
				}
			}
			for (int skipped; skip > 0 && (skipped = in.skipBytes(skip)) > 0; skip -= skipped) {
			}
			byte[] data = new byte[len];
			in.readFully(data);
			return data;
		} finally {
			in.close();
		}
	}

	public static InputStream openEntry(String path, int idx) throws IOException {
		return new ByteArrayInputStream(entry(path, idx));
	}

	public static byte[] readResourceBytes(String path, int idx) throws IOException {
		return entry(path, idx);
	}

	/** UTF-8 text of an entry, "" when it cannot be read. */
	public static String readResource(String path, int idx) {
		try {
			return new String(entry(path, idx), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	public static Image loadImage(String path, int idx) {
		try {
			byte[] data = entry(path, idx);
			return Image.createImage(data, 0, data.length);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Dialog entry: one string per line, in groups of four. */
	public static String[] loadStrings(int idx, String path) {
		Vector v = lines(readResource(path, idx));
		String[] s = new String[v.size()];
		v.copyInto(s);
		return s;
	}

	public static byte readByte(InputStream is) throws IOException {
		return new DataInputStream(is).readByte();
	}

	public static short readShort(InputStream is) throws IOException {
		return new DataInputStream(is).readShort();
	}

	/** Big-endian value: the first byte is signed, the others unsigned. */
	public static int readValue(byte[] data, int off, int len) {
		int v = data[off];
		for (int k = 1; k < len; k++) {
			v = (v << 8) | (data[off + k] & 0xFF);
		}
		return v;
	}

	/** The i-th signed decimal integer of text; anything but '-' and digits separates. 0 if absent. */
	public static int readParam(String text, int i) {
		if (text == null) {
			return 0;
		}
		int length = text.length();
		int p = 0;
		while (p < length) {
			boolean neg = text.charAt(p) == '-';
			if (neg) {
				p++;
			}
			if (p < length && isDigit(text.charAt(p))) {
				int v = 0;
				while (p < length && isDigit(text.charAt(p))) {
					v = v * 10 + text.charAt(p++) - '0';
				}
				if (i-- == 0) {
					return neg ? -v : v;
				}
			} else if (!neg) {
				p++;
			}
		}
		return 0;
	}

	private static boolean isDigit(char c) {
		return c >= '0' && c <= '9';
	}

	// ---- save store: 8 int slots (0 chapter, 1 sound, 2 lives, 7 score) in one RMS record ----

	private static void loadSlots() {
		if (slots != null) {
			return;
		}
		slots = new int[8];
		try {
			store = RecordStore.openRecordStore("save", true);
			if (store.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				for (int k = 0; k < 8; k++) {
					slots[k] = in.readInt();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static int readSave(int slot) {
		loadSlots();
		return slots[slot];
	}

	/** Sets a slot and writes the record at once. */
	public static void writeSave(int slot, int value) {
		loadSlots();
		slots[slot] = value;
		writeSlots();
	}

	/** Copies lives and score into slots 2 and 7, then writes the record. */
	public static void saveAll() {
		loadSlots();
		slots[2] = GameLevel.lives;
		slots[7] = GameLevel.savedScore;
		writeSlots();
	}

	private static void writeSlots() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int k = 0; k < 8; k++) {
				out.writeInt(slots[k]);
			}
			byte[] data = bytes.toByteArray();
			if (store == null) {
				store = RecordStore.openRecordStore("save", true);
			}
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void closeStore() {
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		store = null;
		slots = null;
	}

	/** Called before quitting: closes the store; writeSave has already written every change. */
	public static void setExitCode(int code) {
		closeStore();
	}

	// ---- audio: MicroEmulator has no media API and no sound resource is named, so these only keep
	// their settings and play nothing ----

	public static int volume = 100;
	private static int channels;
	private static int volumeLevel;
	private static int track;
	private static int loop;
	private static boolean playing;

	public static void setChannels(int count) {
		channels = count;
	}

	public static void openAudio() {
		playing = false;
	}

	public static void setVolumeLevel(int level) {
		volumeLevel = level;
	}

	public static void setAudioMode(int newTrack, int newLoop) {
		track = newTrack;
		loop = newLoop;
		playing = volume > 0 && readSave(1) == 1;
	}

	public static void resetPlayback() {
		playing = false;
	}

	public static void stopPlayback() {
		playing = false;
	}

	// ---- text ----

	/** Splits at '\n' (dropping '\r' and a final empty line). */
	private static Vector lines(String text) {
		Vector v = new Vector();
		int s = 0;
		for (int p = 0, length = text.length(); p <= length; p++) {
			if (p == length ? p > s : text.charAt(p) == '\n') {
				v.addElement(text.substring(s, p > s && text.charAt(p - 1) == '\r' ? p - 1 : p));
				s = p + 1;
			}
		}
		return v;
	}

	/** Lines of text broken at '\n' and, char by char, at WRAP_WIDTH in the game font. */
	private static String[] wrap(String text) {
		Font f = Font.getFont(0, 0, 8);
		Vector in = lines(text);
		Vector out = new Vector();
		for (int i = 0; i < in.size(); i++) {
			String line = (String) in.elementAt(i);
			int s = 0;
			int w = 0;
			for (int p = 0; p < line.length(); p++) {
				int cw = f.charWidth(line.charAt(p));
				if (w + cw > WRAP_WIDTH && p > s) {
					out.addElement(line.substring(s, p));
					s = p;
					w = 0;
				}
				w += cw;
			}
			out.addElement(line.substring(s));
		}
		String[] r = new String[out.size()];
		out.copyInto(r);
		return r;
	}

	/**
	 * Help/about text. metrics gets, in lines and pixels: 0 total lines, 1 lines per page, 2 x,
	 * 3 y, 4 line height of the text box inside the panel at (10,10,220,270).
	 */
	public static String loadText(String path, int idx, int[] metrics) {
		String text = readResource(path, idx);
		metrics[4] = Font.getFont(0, 0, 8).getHeight() + 2;
		metrics[0] = wrap(text).length;
		metrics[1] = 250 / metrics[4];
		metrics[2] = 20;
		metrics[3] = 20;
		return text;
	}

	/** Draws lines start..start+page-1 in the current colour; true when the last line is shown. */
	public static boolean drawScrollText(Graphics g, String text, int start, int page, int x, int y, int lineHeight, int anchor) {
		String[] ls = wrap(text);
		for (int k = start; k < start + page && k < ls.length; k++) {
			g.drawString(ls[k], x, y + (k - start) * lineHeight, anchor);
		}
		return start + page >= ls.length;
	}

	/** Soft-key labels of the text pager, as the other screens draw them. */
	public static void drawSoftKeys(Graphics g, int w, int h, boolean next, boolean back) {
		if (next) {
			drawText(g, "继续", 5, h - 5, 8891, 8191743, 36);
		}
		if (back) {
			drawText(g, "返回", w - 5, h - 5, 8891, 8191743, 40);
		}
	}

	/** Draws the wrapped lines pitch pixels apart and returns their total height. */
	public static int drawWrappedText(Graphics g, String text, int x, int y, int color, int outline, int anchor, int pitch, Object unused) {
		String[] ls = wrap(text);
		for (int k = 0; k < ls.length; k++) {
			drawText(g, ls[k], x, y + k * pitch, color, outline, anchor);
		}
		return ls.length * pitch;
	}

	/** Outline at +-1 px, then the text, in the current font; the clip is left alone. */
	public static void drawText(Graphics g, String s, int x, int y, int color, int outline, int anchor) {
		g.setColor(outline);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	public static void fillRect(Graphics g, int x, int y, int w, int h, int rgb) {
		g.setClip(x, y, w, h);
		g.setColor(rgb);
		g.fillRect(x, y, w, h);
	}

	/**
	 * value as digits zero-padded digits, left to right from x, digit d being frame 8 + d of bank.
	 * mode (0 HUD, 1 score screen, 2 rating %) draws the same way: no caller needs a difference.
	 */
	public static void drawNumber(Graphics g, int x, int y, int value, int digits, ImageBank bank, int mode) {
		for (int k = digits - 1; k >= 0; k--) {
			int d = value;
			for (int j = 0; j < k; j++) {
				d /= 10;
			}
			int frame = 8 + d % 10;
			bank.draw(g, x, y, frame);
			x += bank.getWidth(frame);
		}
	}

	// ---- maths ----

	/** -10000 * sin(degrees): positive means up on screen (negative y) for 0 < degrees < 180. */
	public static int sin(int degrees) {
		degrees %= 360;
		if (degrees < 0) {
			degrees += 360;
		}
		return (int) Math.floor(-10000 * Math.sin(Math.toRadians(degrees)) + 0.5);
	}

	/** Direction from (x1,y1) to (x2,y2) in 45-degree steps: 0 right, 90 up, 180 left, 270 down. */
	public static int angleBetween(int x1, int y1, int x2, int y2) {
		long dx = (long) x2 - x1;
		long dy = (long) y1 - y2;
		long ax = Math.abs(dx);
		long ay = Math.abs(dy);
		// tan 22.5 = 0.4142 separates the octants
		if (ay * 10000 <= ax * 4142) {
			return dx >= 0 ? 0 : 180;
		}
		if (ax * 10000 <= ay * 4142) {
			return dy > 0 ? 90 : 270;
		}
		if (dx > 0) {
			return dy > 0 ? 45 : 315;
		}
		return dy > 0 ? 135 : 225;
	}

	/** 0..max inclusive; 0 when max <= 0. */
	public static int random(int max) {
		return max <= 0 ? 0 : rnd.nextInt(max + 1);
	}

	public static int randomBetween(int lo, int hi) {
		return lo + random(hi - lo);
	}

	/** Half-chord of the circle of radius r around cx at x: isqrt(r*r - (x-cx)^2), 0 beyond. */
	public static int groundHeight(int cx, int cy, int x, int r) {
		int v = r * r - (x - cx) * (x - cx);
		return v <= 0 ? 0 : (int) Math.sqrt(v);
	}
}
