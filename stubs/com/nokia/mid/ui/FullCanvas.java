// A small stand-in for Nokia's com.nokia.mid.ui API, written for this project. It does the work
// with MIDP 2.0: a FullCanvas is a Canvas in full screen mode.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
