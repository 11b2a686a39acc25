/*
 * Stand-in for Nokia's UI API DirectGraphics, which no package registry serves. Only the members
 * the game calls, done with MIDP 2.0: transformed images through Graphics.drawRegion, and
 * translucent polygons drawn as an image made by Image.createRGBImage with alpha.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
	public static final int FLIP_HORIZONTAL = 0x2000;
	public static final int FLIP_VERTICAL = 0x4000;
	public static final int ROTATE_90 = 90;
	public static final int ROTATE_180 = 180;
	public static final int ROTATE_270 = 270;

	// Sprite transforms indexed by mirror * 4 + clockwise quarter turns (mirror first).
	private static final int[] TRANSFORMS = {
		Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270,
		Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270};

	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	/** Rotates anticlockwise first, then flips. */
	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		int mirror = 0;
		int turns = -((manipulation & 0x1FFF) / 90);
		if ((manipulation & FLIP_HORIZONTAL) != 0) {
			mirror ^= 1;
			turns = -turns;
		}
		if ((manipulation & FLIP_VERTICAL) != 0) {
			// a vertical flip is a horizontal one followed by a half turn
			mirror ^= 1;
			turns = 2 - turns;
		}
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), TRANSFORMS[mirror * 4 + (turns & 3)], x, y, anchor);
	}

	/** Blends argbColor over the pixels whose centres lie inside the polygon (even-odd rule). */
	public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
		if ((argbColor >>> 24) == 0)
			return;
		int x0 = g.getClipX(), y0 = g.getClipY();
		int x1 = x0 + g.getClipWidth(), y1 = y0 + g.getClipHeight();
		int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
		for (int i = 0; i < nPoints; i++) {
			minX = Math.min(minX, xPoints[xOffset + i]);
			maxX = Math.max(maxX, xPoints[xOffset + i]);
			minY = Math.min(minY, yPoints[yOffset + i]);
			maxY = Math.max(maxY, yPoints[yOffset + i]);
		}
		x0 = Math.max(x0, minX);
		y0 = Math.max(y0, minY);
		x1 = Math.min(x1, maxX);
		y1 = Math.min(y1, maxY);
		if (x0 >= x1 || y0 >= y1)
			return;
		int w = x1 - x0, h = y1 - y0;
		int[] argb = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				double px = x0 + x + 0.5, py = y0 + y + 0.5;
				boolean inside = false;
				for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
					int xi = xPoints[xOffset + i], yi = yPoints[yOffset + i];
					int xj = xPoints[xOffset + j], yj = yPoints[yOffset + j];
					if ((yi > py) != (yj > py) && px < xi + (double)(xj - xi) * (py - yi) / (yj - yi))
						inside = !inside;
				}
				if (inside)
					argb[y * w + x] = argbColor;
			}
		}
		g.drawImage(Image.createRGBImage(argb, w, h, true), x0, y0, Graphics.TOP | Graphics.LEFT);
	}
}
