/*
 * Renders a scrolling map of 8-pixel tiles, plus queued sprites, outlined text and diagonal
 * markers, using the DirectGraphics extension for flips, rotations and translucent fills.
 * setViewSize sizes a wrap-around back buffer two tiles larger than the view in each direction.
 * setCamera fills that buffer completely, and moveCamera redraws only the strips uncovered by each
 * scroll step. Queues are filled through synchronized methods. paint copies the buffer into the
 * view image at the camera's wrap offset, draws the queued sprites (building each frame image on
 * first use), then draws text and markers onto the target. allocate must run after the tile sheet
 * and sprite data are set and before paint.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrolling tile map renderer. Tiles are drawn into a wrap-around back buffer
 * that is only partially redrawn as the camera moves. Queued sprites are built
 * on demand from packed frame data and palettes into PNG images. Queued text is
 * drawn with a dark outline.
 */
public class TileMap {
	public Image tileSheet;
	public byte[][] spriteHeaders;
	public byte[][] spritePalettes;
	/**
	 * Indexed as column + row * cellStride; bit 0x400 picks the mirrored tile strip and the low
	 * ten bits give the tile's slot in the vertical tile sheet.
	 */
	public short[] cellMap;
	public int cellStride, cellCount;
	public int mapPixelW, mapPixelH;
	/** camera position in map pixels */
	public int camX, camY;

	/**
	 * Tile counts include the two border tiles added by setViewSize, so the pixel sizes are the
	 * back buffer's size, 16 pixels larger than the view image.
	 */
	private int viewTilesW, viewTilesH;
	private int viewPixelW, viewPixelH;
	private Image backBuffer, viewImage, flippedTile;
	private Graphics backGraphics, viewGraphics;
	private DirectGraphics viewDirect;
	/**
	 * Map pixel position of the buffer's top-left tile, kept in 0..mapPixel - viewPixel; a map
	 * pixel X always sits in buffer column X % viewPixelW.
	 */
	private int scrollTileX, scrollTileY;

	private static final byte[] PNG_SIGNATURE = {(byte)0x89,0x50,0x4E,0x47,0x0D,0x0A,0x1A,0x0A};
	private static final byte[] TRNS_CHUNK = {0,0,0,1,0x74,0x52,0x4E,0x53,0,0x40,(byte)0xE6,(byte)0xD8,0x66};
	private static final byte[] IEND_CHUNK = {0,0,0,0,0x49,0x45,0x4E,0x44,(byte)0xAE,0x42,0x60,(byte)0x82};

	/**
	 * Needs tileSheet, spriteHeaders and spritePalettes already set; the flipped copy is the
	 * 8-pixel-wide sheet mirrored so flagged tiles can be drawn with a plain drawImage.
	 */
	public void allocate() {
		frameImages = new Image[spritePalettes.length][spriteHeaders.length];
		flippedTile = Image.createImage(8, tileSheet.getHeight());
		DirectGraphics flipG = DirectUtils.getDirectGraphics(flippedTile.getGraphics());
		flipG.drawImage(tileSheet, 0, 0, Graphics.TOP|Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
		drawQueue = new short[500];
		textX = new short[32];
		textY = new short[32];
		texts = new String[32];
		textColors = new int[32];
		particleX = new short[8];
		particleY = new short[8];
		particleTimers = new short[8];
		overlayColor = 0;
	}

	/**
	 * Images are only recreated when the view grows, so shrinking reuses the larger buffers while
	 * the sizes used for wrapping still shrink.
	 */
	public void setViewSize(int w, int h) {
		if (w + 2 > viewTilesW || h + 2 > viewTilesH) {
			backBuffer = null;
			backBuffer = Image.createImage((w + 2) << 3, (h + 2) << 3);
			backGraphics = backBuffer.getGraphics();
			viewImage = null;
			viewImage = Image.createImage(w << 3, h << 3);
			viewGraphics = viewImage.getGraphics();
			viewDirect = DirectUtils.getDirectGraphics(viewGraphics);
		}
		viewTilesW = w + 2;
		viewTilesH = h + 2;
		viewPixelW = (w + 2) << 3;
		viewPixelH = (h + 2) << 3;
	}

	/**
	 * Draws the buffer rectangle (sx, sy, w, h), which may wrap past the buffer edges. It is cut
	 * into pieces that never cross a tile boundary, and each piece is clipped so that only its own
	 * cell of the tall sheet shows.
	 */
	private void redrawTiles(int sx, int sy, int w, int h, int skip) {
		int clipTX = (scrollTileX >> 3) % viewTilesW;
		int clipTY = (scrollTileY >> 3) % viewTilesH;
		int startX = (scrollTileX & 7) * viewTilesH >> 3;
		int startY = (scrollTileY & 7) * viewTilesW >> 3;
		int baseTileX = (scrollTileX >> 3) - clipTX;
		int baseTileY = (scrollTileY >> 3) - clipTY;
		for (int py = sy; h > 0; ) {
			int subH = 8 - (py & 7);
			if (subH > h) subH = h;
			backGraphics.setClip(0, py, viewPixelW, subH);
			for (int px = sx, remW = w; remW > 0; ) {
				int subW = 8 - (px & 7);
				if (subW > remW) subW = remW;
				int tx = baseTileX + (px >> 3);
				int ty = baseTileY + (py >> 3);
				if ((px >> 3) < clipTX || (px >> 3) == clipTX && (py >> 3) < startX) tx += viewTilesW;
				if ((py >> 3) < clipTY || (py >> 3) == clipTY && (px >> 3) < startY) ty += viewTilesH;
				int tileIdx = tx + ty * cellStride;
				short tid = cellMap[tileIdx];
				// skip cells whose tile equals the one at the given offset
				if (skip == 0 || tid != cellMap[tileIdx + skip]) {
					backGraphics.drawImage(
						(tid & 0x400) == 0 ? tileSheet : flippedTile,
						px & ~7, (py & ~7) - (tid << 3 & 0x1FF8), Graphics.TOP | Graphics.LEFT);
				}
				if ((px += subW) >= viewPixelW) px -= viewPixelW;
				remW -= subW;
			}
			if ((py += subH) >= viewPixelH) py -= viewPixelH;
			h -= subH;
		}
	}

	private int clamp(int v, int lo, int hi) {
		return v < lo ? lo : v > hi ? hi : v;
	}

	/**
	 * The camera may run 16 pixels past the scrollable range, while the buffer origin lags it by
	 * one tile. For example, with mapPixelW 320 and viewPixelW 176, camX stays in 0..160 and
	 * scrollTileX in 0..144.
	 */
	public void setCamera(int cx, int cy) {
		camX = clamp(cx, 0, mapPixelW - viewPixelW + 16);
		camY = clamp(cy, 0, mapPixelH - viewPixelH + 16);
		scrollTileX = clamp(cx - 8, 0, mapPixelW - viewPixelW);
		scrollTileY = clamp(cy - 8, 0, mapPixelH - viewPixelH);
		redrawTiles(0, 0, viewPixelW, viewPixelH, 0);
	}

	/**
	 * Moves in steps that never cross an 8-pixel boundary. From camX 13 to 2, the steps are 5 (to
	 * 8) and then 6. The buffer scrolls only inside the border range.
	 */
	public void moveCamera(int cx, int cy) {
		int target, step;
		target = clamp(cx, 0, mapPixelW - viewPixelW + 16);
		while (camX > target) {
			step = camX - (camX - 1 & ~7);
			if (step > camX - target) step = camX - target;
			camX -= step;
			if (camX >= 8 && camX < mapPixelW - viewPixelW + 8) {
				scrollTileX -= step;
				// Each pixel of scroll redraws viewTilesH pixels of the entering column, rounded
				// to whole tiles. With viewTilesH 12 and the fraction going from 0 to 3, rows
				// 0..32 are redrawn.
				int a = (scrollTileX & 7) * viewTilesH & ~7;
				int b = ((scrollTileX & 7) + step) * viewTilesH & ~7;
				redrawTiles((scrollTileX & ~7) % viewPixelW, a, 8, b - a, viewTilesW);
			}
		}
		while (camX < target) {
			step = (camX + 8 & ~7) - camX;
			if (step > target - camX) step = target - camX;
			camX += step;
			if (camX > 8 && camX <= mapPixelW - viewPixelW + 8) {
				// Going right, the strip bounds use the fraction before the step and the column at
				// the old origin, so scrollTileX is advanced only afterwards.
				int a = (scrollTileX & 7) * viewTilesH & ~7;
				int b = ((scrollTileX & 7) + step) * viewTilesH & ~7;
				scrollTileX += step;
				redrawTiles((scrollTileX - step & ~7) % viewPixelW, a, 8, b - a, -viewTilesW);
			}
		}
		target = clamp(cy, 0, mapPixelH - viewPixelH + 16);
		while (camY > target) {
			step = camY - (camY - 1 & ~7);
			if (step > camY - target) step = camY - target;
			camY -= step;
			if (camY >= 8 && camY < mapPixelH - viewPixelH + 8) {
				scrollTileY -= step;
				int a = (scrollTileY & 7) * viewTilesW & ~7;
				int b = ((scrollTileY & 7) + step) * viewTilesW & ~7;
				redrawTiles(a, (scrollTileY & ~7) % viewPixelH, b - a, 8, cellStride * viewTilesH);
			}
		}
		while (camY < target) {
			step = (camY + 8 & ~7) - camY;
			if (step > target - camY) step = target - camY;
			camY += step;
			if (camY > 8 && camY <= mapPixelH - viewPixelH + 8) {
				int a = (scrollTileY & 7) * viewTilesW & ~7;
				int b = ((scrollTileY & 7) + step) * viewTilesW & ~7;
				scrollTileY += step;
				redrawTiles(a, (scrollTileY - step & ~7) % viewPixelH, b - a, 8, -cellStride * viewTilesH);
			}
		}
	}

	public Image[][] frameImages;
	/**
	 * Packs a PNG in memory. The signature and 25 bytes from frame[4] come first, then 780 palette
	 * bytes, the fixed TRNS_CHUNK and 15 bytes from frame[0x1D]. Width frame[0] by frame[1] rows
	 * of pixels follow, then 8 bytes from after the pixels and IEND. For a 4×2 frame, dataLength
	 * is 25 and the array holds 871 bytes.
	 */
	public void buildFrameImage(int frameIdx, int paletteIdx) {
		byte[] frame = spriteHeaders[frameIdx];
		byte[] palette = spritePalettes[paletteIdx];

		// image data rows each get one leading (zero) filter byte
		int dataLength = (frame[0] + 1) * frame[1] + 15;
		byte[] png = new byte[826 + dataLength + 20];
		for (int i = 0; i < 8; ++i) png[0 + i] = PNG_SIGNATURE[i];
		for (int i = 0; i < 25; ++i) png[8 + i] = frame[4 + i];
		for (int i = 0; i < 780; ++i) png[33 + i] = palette[i];
		for (int i = 0; i < 13; ++i) png[813 + i] = TRNS_CHUNK[i];
		for (int i = 0; i < 15; ++i) png[826 + i] = frame[0x1D + i];
		for (int j = 0; j < frame[1]; ++j) {
			for (int i = 0; i < frame[0]; ++i) {
				png[842 + i + j * (frame[0] + 1)] = frame[0x2C + i + j * frame[0]];
			}
		}
		for (int i = 0; i < 8; ++i) png[826 + dataLength + i] = frame[0x2C + frame[0] * frame[1] + i];
		for (int i = 0; i < 12; ++i) png[826 + dataLength + 8 + i] = IEND_CHUNK[i];
		frameImages[paletteIdx][frameIdx] = Image.createImage(png, 0, png.length);
	}

	// sprite draw queue: five shorts per entry (x, y, frame, palette, transform)
	private short[] drawQueue;
	public int queueLength;
	public short[] textX;
	public short[] textY;
	public String[] texts;
	public int[] textColors;
	public int textCount;
	// diagonal markers drawn when overlayColor is 0; negative particleTimers entries are skipped
	public short[] particleX;
	public short[] particleY;
	public short[] particleTimers;
	public int overlayColor;

	/**
	 * Holds at most 100 entries; further sprites are dropped silently until clearQueue.
	 */
	public synchronized void queueSprite(int x, int y, int frameIdx, int paletteIdx, int transform) {
		if (queueLength < 500) {
			drawQueue[queueLength ++] = (short)x;
			drawQueue[queueLength ++] = (short)y;
			drawQueue[queueLength ++] = (short)frameIdx;
			drawQueue[queueLength ++] = (short)paletteIdx;
			drawQueue[queueLength ++] = (short)transform;
		}
	}
	public synchronized void clearQueue() {
		queueLength = 0;
	}

	public synchronized void addText(int x, int y, String text, int color) {
		textX[textCount] = (short)x;
		textY[textCount] = (short)y;
		texts[textCount] = text;
		textColors[textCount ++] = color;
	}
	public synchronized void clearText() {
		textCount = 0;
	}

	// text outline offsets: four shadow passes, then the coloured pass
	public static final int[] SHADOW_OFFSETS = {0,1, 0,-1, 0,0};
	public synchronized void paint(Graphics g, int originX, int originY) {
		if (viewImage != null) {
			// The buffer is tiled at -cam % size, so up to two copies per axis cover the seam. For
			// example, camX 200 with width 176 gives draws at x -24 and 152.
			for (int y = -camY % viewPixelH; y < viewPixelH - 16; y += viewPixelH) {
				for (int x = -camX % viewPixelW; x < viewPixelW - 16; x += viewPixelW) {
					viewGraphics.drawImage(backBuffer, x, y, Graphics.TOP | Graphics.LEFT);
				}
			}
			for (int i = 0; i < queueLength; ) {
				int x = drawQueue[i ++];
				int y = drawQueue[i ++];
				int frameIdx = drawQueue[i ++];
				int paletteIdx = drawQueue[i ++];
				int transform = drawQueue[i ++];
				// dim the view before the last queued sprite
				if (overlayColor == 0xA0000000 && i == queueLength) {
					viewDirect.fillPolygon(
						new int[]{0, viewPixelW, viewPixelW, 0},
						0,
						new int[]{0, 0, viewPixelH, viewPixelH},
						0, 4, overlayColor);
				}
				byte[] frame = spriteHeaders[frameIdx];
				// Frame images are cached per palette and frame, so the PNG is built only on the
				// first draw.
				if (frameImages[paletteIdx][frameIdx] == null)
					buildFrameImage(frameIdx, paletteIdx);
				if (transform == 0) {
					viewGraphics.drawImage(frameImages[paletteIdx][frameIdx],
						x - camX - frame[2], y - camY - frame[3], Graphics.TOP | Graphics.LEFT);
				} else {
					int tx = 0, ty = 0, attr = 0;
					// Each case maps the anchor (frame[2], frame[3]) into the transformed image's
					// top-left frame. For a 16-wide frame with anchor x 5, rotating 180 gives tx
					// 11.
					switch (transform) {
						case 1: tx = frame[1] - frame[3]; ty = frame[2];
							attr = DirectGraphics.ROTATE_270; break;
						case 2: tx = frame[0] - frame[2]; ty = frame[1] - frame[3];
							attr = DirectGraphics.ROTATE_180; break;
						case 3: tx = frame[3]; ty = frame[0] - frame[2];
							attr = DirectGraphics.ROTATE_90; break;
						case 4: tx = frame[0] - frame[2]; ty = frame[3];
							attr = DirectGraphics.FLIP_HORIZONTAL; break;
						case 5: tx = frame[2]; ty = frame[1] - frame[3];
							attr = DirectGraphics.FLIP_VERTICAL; break;
						case 6: tx = frame[3]; ty = frame[2];
							attr = DirectGraphics.FLIP_VERTICAL | DirectGraphics.ROTATE_90; break;
						case 7: tx = frame[1] - frame[3]; ty = frame[0] - frame[2];
							attr = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90; break;
					}
					viewDirect.drawImage(frameImages[paletteIdx][frameIdx],
						x - camX - tx, y - camY - ty, Graphics.TOP | Graphics.LEFT, attr);
				}
			}
			g.drawImage(viewImage, originX, originY, Graphics.TOP | Graphics.LEFT);

			// Text goes straight onto g after the view image, so the dim overlay never covers it.
			// Overlapping pairs from SHADOW_OFFSETS give (0,1), (1,0), (0,-1) and (-1,0) for the
			// black passes and (0,0) for the colour.
			for (int i = 0; i < textCount; ++i) {
				for (int k = 0; k < 5; ++k) {
					g.setColor(k == 4 ? textColors[i] : 0x000000);
					g.drawString(texts[i],
						originX + textX[i] + SHADOW_OFFSETS[k],
						originY + textY[i] + SHADOW_OFFSETS[k + 1],
						Graphics.TOP | Graphics.LEFT);
				}
			}
			if (overlayColor == 0) {
				g.setColor(0xAAAAAA);
				for (int i = 0; i < 8; ++i) {
					if (particleTimers[i] >= 0) {
						// The timer slides each 16-pixel line up and to the right from its map
						// position.
						int bx = originX + particleX[i] + particleTimers[i] - camX;
						int by = originY + particleY[i] - particleTimers[i] - camY;
						g.drawLine(bx, by, bx + 16, by - 16);
					}
				}
			}
		}
	}
}
