// A small stand-in for Nokia's com.nokia.mid.ui API, written for this project. It does the work
// with MIDP 2.0 (see DirectGraphics).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

	private DirectUtils() {
	}

	/**
	 * The result draws through g, so it shares g's clip, translation and colour.
	 */
	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new DirectGraphics(g);
	}
}
