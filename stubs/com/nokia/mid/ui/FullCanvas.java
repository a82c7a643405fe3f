package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's com.nokia.mid.ui.FullCanvas, which the phone supplies:
 * a Canvas that covers the whole screen. Here it is a MIDP 2.0 Canvas in full-screen mode.
 */
public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
