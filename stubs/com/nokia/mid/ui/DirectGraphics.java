package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the Nokia UI API's com.nokia.mid.ui.DirectGraphics, which the phone supplies.
 * Pixels and polygons are drawn as MIDP 2.0 RGB images (Image.createRGBImage, then drawRegion),
 * so translation, clip and alpha blending are the Graphics' own. Manipulations (rotation
 * counter-clockwise, then vertical flip, then horizontal flip) become Sprite transforms.
 * getPixels reads the surface behind the Graphics: on MicroEmulator it has a public getImage()
 * (org.microemu.device.DisplayGraphics), found by reflection since the MIDlet class loader
 * keeps its own copies of emulator classes.
 */
public class DirectGraphics {

	public static final int FLIP_HORIZONTAL = 8192;
	public static final int FLIP_VERTICAL = 16384;
	public static final int ROTATE_90 = 90;
	public static final int ROTATE_180 = 180;
	public static final int ROTATE_270 = 270;
	public static final int TYPE_USHORT_4444_ARGB = 4444;

	private static final int[] TURN = { Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270 };
	private static final int[] MIRROR_TURN = { Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270 };

	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	/** The Sprite transform of a Nokia manipulation. */
	private static int transform(int manipulation) {
		int rotation = manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL);
		if (rotation % 90 != 0 || rotation < 0 || rotation > 270)
			throw new IllegalArgumentException("manipulation " + manipulation);
		boolean v = (manipulation & FLIP_VERTICAL) != 0;
		boolean mirror = v != ((manipulation & FLIP_HORIZONTAL) != 0);
		// A vertical flip is a horizontal one turned 180; mirroring turns a counter-clockwise rotation clockwise.
		int clockwise = (mirror ? rotation : 360 - rotation) + (v ? 180 : 0);
		return (mirror ? MIRROR_TURN : TURN)[clockwise / 90 % 4];
	}

	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		int t = transform(manipulation);
		if (anchor == 0)
			anchor = Graphics.TOP | Graphics.LEFT;
		if (t == Sprite.TRANS_NONE)
			g.drawImage(img, x, y, anchor);
		else
			g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), t, x, y, anchor);
	}

	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
			int height, int manipulation, int format) {
		if (width <= 0 || height <= 0)
			return;
		int[] argb = new int[width * height];
		for (int row = 0; row < height; row++)
			for (int col = 0; col < width; col++) {
				int p = pixels[offset + row * scanlength + col];
				argb[row * width + col] = ((p >> 12 & 15) << 24 | (p >> 8 & 15) << 16 | (p >> 4 & 15) << 8 | (p & 15)) * 17;
			}
		drawImage(Image.createRGBImage(argb, width, height, transparency), x, y, 0, manipulation);
	}

	public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
		Image surface;
		try {
			surface = (Image) g.getClass().getMethod("getImage", new Class[0]).invoke(g, new Object[0]);
		} catch (Exception e) {
			throw new IllegalArgumentException("no readable surface");
		}
		int[] argb = new int[width * height];
		surface.getRGB(argb, 0, width, x + g.getTranslateX(), y + g.getTranslateY(), width, height);
		for (int row = 0; row < height; row++)
			for (int col = 0; col < width; col++) {
				int p = argb[row * width + col];
				pixels[offset + row * scanlength + col] = (short) ((p >>> 28) << 12 | (p >> 20 & 15) << 8 | (p >> 12 & 15) << 4 | (p >> 4 & 15));
			}
	}

	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
		fillPolygon(new int[] { x1, x2, x3 }, 0, new int[] { y1, y2, y3 }, 0, 3, argbColor);
	}

	/** Fills a convex polygon, its edges included, in an ARGB colour blended over what is there. */
	public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
		if (nPoints < 1)
			return;
		int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
		for (int i = 0; i < nPoints; i++) {
			left = Math.min(left, xPoints[xOffset + i]);
			right = Math.max(right, xPoints[xOffset + i]);
			top = Math.min(top, yPoints[yOffset + i]);
			bottom = Math.max(bottom, yPoints[yOffset + i]);
		}
		int w = right - left + 1, h = bottom - top + 1;
		int[] argb = new int[w * h];
		for (int y = top; y <= bottom; y++) {
			double from = Double.MAX_VALUE, to = -Double.MAX_VALUE;
			for (int i = 0; i < nPoints; i++) {
				int j = (i + 1) % nPoints;
				double xa = xPoints[xOffset + i], ya = yPoints[yOffset + i], xb = xPoints[xOffset + j], yb = yPoints[yOffset + j];
				if (y < Math.min(ya, yb) || y > Math.max(ya, yb))
					continue;
				double xl = ya == yb ? Math.min(xa, xb) : xa + (y - ya) * (xb - xa) / (yb - ya);
				double xr = ya == yb ? Math.max(xa, xb) : xl;
				from = Math.min(from, xl);
				to = Math.max(to, xr);
			}
			for (int x = (int) Math.ceil(from - 1e-9); x <= (int) Math.floor(to + 1e-9); x++)
				argb[(y - top) * w + x - left] = argbColor;
		}
		g.drawImage(Image.createRGBImage(argb, w, h, true), left, top, Graphics.TOP | Graphics.LEFT);
	}
}
