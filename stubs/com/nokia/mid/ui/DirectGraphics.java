// A small stand-in for Nokia's com.nokia.mid.ui API, written for this project. It does the work
// with MIDP 2.0: manipulations become Graphics.drawRegion transforms, and 4444 pixels are drawn
// through an RGB image.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
	public static final int FLIP_HORIZONTAL = 0x2000;
	public static final int FLIP_VERTICAL = 0x4000;
	public static final int TYPE_USHORT_4444_ARGB = 4444;

	/**
	 * MIDP transform for each manipulation, indexed by flips * 4 + rotation / 90 with flips 0 none,
	 * 1 horizontal, 2 vertical, 3 both. Nokia rotates counter-clockwise first and flips after;
	 * MIDP mirrors first and rotates clockwise.
	 */
	private static final int[] TRANSFORMS = {
		Sprite.TRANS_NONE, Sprite.TRANS_ROT270, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90,
		Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270,
		Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90,
		Sprite.TRANS_ROT180, Sprite.TRANS_ROT90, Sprite.TRANS_NONE, Sprite.TRANS_ROT270
	};

	private Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	private static int transform(int manipulation) {
		int flips = (manipulation & FLIP_HORIZONTAL) != 0 ? 1 : 0;
		if ((manipulation & FLIP_VERTICAL) != 0)
			flips += 2;
		return TRANSFORMS[flips * 4 + (manipulation & 0x1FF) / 90 % 4];
	}

	/**
	 * Anchor 0 means TOP | LEFT. The anchor places the manipulated image.
	 */
	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		if (anchor == 0)
			anchor = Graphics.TOP | Graphics.LEFT;
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y, anchor);
	}

	/**
	 * Only TYPE_USHORT_4444_ARGB. (x, y) is the top left of the manipulated rectangle. The pixels
	 * are copied before drawing, so the caller may reuse its array.
	 */
	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
		if (format != TYPE_USHORT_4444_ARGB)
			throw new IllegalArgumentException();
		int[] argb = new int[width * height];
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int p = pixels[offset + row * scanlength + col];
				// each nibble times 17 spreads 0..15 over 0..255
				argb[row * width + col] = (p >> 12 & 15) * 17 << 24 | (p >> 8 & 15) * 17 << 16 | (p >> 4 & 15) * 17 << 8 | (p & 15) * 17;
			}
		}
		// Not drawRGB: MicroEmulator's drawRGB ignores alpha, clip and translation. Without
		// transparency the image is opaque whatever the alpha nibbles say.
		Image img = Image.createRGBImage(argb, width, height, transparency);
		g.drawRegion(img, 0, 0, width, height, transform(manipulation), x, y, Graphics.TOP | Graphics.LEFT);
	}
}
