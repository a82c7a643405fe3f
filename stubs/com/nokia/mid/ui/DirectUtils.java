package com.nokia.mid.ui;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's com.nokia.mid.ui.DirectUtils, which the phone supplies.
 * MIDP 2.0 mutable images are opaque (MicroEmulator 2.0.4 backs them with a TYPE_INT_RGB
 * BufferedImage, pre-filled white), so createImage gives the image an ARGB raster instead,
 * through reflection on the emulator's private field; elsewhere it falls back to an opaque fill.
 */
public class DirectUtils {

	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new DirectGraphics(g);
	}

	public static Image createImage(int w, int h, int argb) {
		Image image = Image.createImage(w, h);
		int[] px = new int[w * h];
		for (int i = 0; i < px.length; i++)
			px[i] = argb;
		try {
			java.awt.image.BufferedImage raster = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_ARGB);
			raster.setRGB(0, 0, w, h, px, 0, w);
			Field f = image.getClass().getDeclaredField("img");
			f.setAccessible(true);
			f.set(image, raster);
		} catch (Throwable e) {
			image.getGraphics().drawRGB(px, 0, w, 0, 0, w, h, false);
		}
		return image;
	}
}
