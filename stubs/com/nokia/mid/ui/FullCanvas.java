/*
 * Stand-in for Nokia's UI API class FullCanvas, which no package registry serves. It holds only
 * what the game uses: a Canvas that takes the whole screen, so the host passes the soft keys to
 * keyPressed as -6 and -7.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
