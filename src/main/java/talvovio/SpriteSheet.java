/*
 * Decodes palette-indexed sprite frames of 2, 3 or 4 bits per pixel from a resource stream. The
 * constructor skips the first skip frames, then uses format bits 2-4 to choose storage: packed
 * bytes in frameData, ARGB 4444 colours in decodedFrames, or mutable Images drawn row by row. It
 * then trims the per-frame size, palette and alpha tables so that entry 0 belongs to the first
 * loaded frame. unpackRow and unpackFrame map packed indices to colours in the shared
 * RaceCanvas.palettes, so that table must be filled before frames are decoded or drawn. Each of
 * sizes, paletteIndex and alphaFlags holds one value for all frames or one per frame.
 */
package talvovio;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class SpriteSheet implements Constants {

	/**
	 * Holds either one width,height pair used by every frame or one pair per frame, in which case
	 * frame f uses entries 2f and 2f+1.
	 */
	public short[] sizes; // tamaño de las imagenes
	/**
	 * Each value picks a block of 16 consecutive colours in RaceCanvas.palettes; a single entry is
	 * shared by all frames.
	 */
	public byte[] paletteIndex; // index de paletas
	public boolean[] alphaFlags;	// transparencia
	/**
	 * Filled only when the storage bits are neither 8 nor 16.
	 */
	public Image[] images; // mapa de imagenes
	/**
	 * Filled only when the storage bits equal 8; each loaded frame keeps its packed bytes until
	 * unpackFrame decodes it.
	 */
	public byte[][] frameData; // datos de la imagen
	/**
	 * Filled only when the storage bits equal 16; frame i holds w*h colours in row-major order.
	 */
	public short[][] decodedFrames; // imagnes paletizadas
	// bits 0-1: bit depth (0 = 2bpp, 1 = 3bpp, otherwise 4bpp)
	// bits 2-4: storage (8 = packed bytes, 16 = decoded pixels, otherwise images)
	public byte format;

	public SpriteSheet(InputStream input, String path, short count, short skip,
			byte[] palettes, boolean[] alpha, byte format, short[] sizes) {

		this.sizes = sizes;
		this.format = format;
		this.paletteIndex = palettes;
		this.alphaFlags = alpha;

		try {

			// A null stream makes the sheet open its own resource from path.
			if (input == null)
				input = getClass().getResourceAsStream(path);

			skipFrames(input, skip);

			// Masking with 28 keeps bits 2-4; for example the font sheet's format 8 gives 8, so
			// its frames stay packed, and its low bits 0 select 2bpp.
			if ((this.format & 28) == 8)
				readFrames(input, count, skip);
			else if ((this.format & 28) == 16)
				decodeFrames(input, count, skip);
			else
				drawFrames(input, count, skip, false);

			/**
			 * Clips
			 */

			if (this.sizes.length > 2 && skip != 0) {

				// With a per-frame table and a non-zero skip, the entries for frames
				// skip..skip+count-1 move to the front, for example skip 2 and count 3 copy old
				// sizes[4..9] into new sizes[0..5]; the copy reads the parameter, which still
				// holds the full table.
				this.sizes = new short[count * 2];
				for (int i = 0; i < count; i++) {
					this.sizes[i * 2] = sizes[(i + skip) * 2];
					this.sizes[(i * 2) + 1] = sizes[((i + skip) * 2) + 1];
				}
			}

			if (this.paletteIndex.length > 1 && skip != 0) {
				this.paletteIndex = new byte[count];
				for (int i = 0; i < count; i++)
					paletteIndex[i] = palettes[i + skip];
			}

			if (this.alphaFlags.length > 1 && skip != 0) {
				this.alphaFlags = new boolean[count];
				for (int i = 0; i < count; i++)
					alphaFlags[i] = alpha[i + skip];
			}

			// The stream is closed whenever a path was passed, even if the caller supplied the
			// stream.
			if (path != null) {
				input.close();
				input = null;
			}

		}  catch (Exception e) {}
	}

	/**
	 * Decodes width pixels of one row from data, starting dataSkip pixels in, into buffer from
	 * index screenSkip. dataSkip is turned into a byte offset per depth with any remainder
	 * dropped, so a dataSkip of 6 at 2bpp starts at byte 1, pixel 4. Pixels are written in whole
	 * groups, so buffer needs room for width rounded up to a full group.
	 */
	public void unpackRow(byte data[], short[] buffer, int paletteIndex,
			int width, int dataSkip, int screenSkip) {

		// Each palette occupies 16 consecutive entries of RaceCanvas.palettes.
		int index = paletteIndex * 16;

		// m counts bytes read from data while i counts pixels written.
		int m = 0;
		int i = 0;

		/**
		 * Draws only 2, 3 or 4bpp
		 */

		switch (format & 3) {

		case 0: // 2bpp

			// Four pixels share one byte with the first pixel in the top two bits, so filling
			// slots from i+3 downward lets each shift bring the next pixel into the low bits.
			dataSkip = dataSkip >> 2;
			for (i = 0; i < width; i += 4, m++) {

				byte packedSample = data[dataSkip + m]; // pack 4x2bit pixels
														// into a single byte

				buffer[screenSkip + i + 3] = RaceCanvas.palettes[index + (packedSample & 3)];
				packedSample >>= 2;
				buffer[screenSkip + i + 2] = RaceCanvas.palettes[index + (packedSample & 3)];
				packedSample >>= 2;
				buffer[screenSkip + i + 1] = RaceCanvas.palettes[index + (packedSample & 3)];
				packedSample >>= 2;
				buffer[screenSkip + i] = RaceCanvas.palettes[index + (packedSample & 3)];
			}

			break;

		case 1: // 3bpp

			// Eight 3-bit pixels fill three bytes, most significant bits first, so each group
			// starts three bytes after the last.
			dataSkip = (dataSkip >> 3)*3;
			for (i = 0; i < width; i += 8, m += 3) {

				byte packedSample1 = data[dataSkip + m];
				byte packedSample2 = data[dataSkip + m + 1];
				byte packedSample3 = data[dataSkip + m + 2];

				buffer[screenSkip + i + 7] = RaceCanvas.palettes[index + (packedSample3 & 7)];
				packedSample3 >>= 3;
				buffer[screenSkip + i + 6] = RaceCanvas.palettes[index + (packedSample3 & 7)];
				packedSample3 >>= 3;

				// Pixel 5 spans two bytes: its top bit is bit 0 of the second byte and its low two
				// bits are bits 7-6 of the third; the mask clears the sign bits that shifting a
				// negative byte leaves behind.
				packedSample3 = (byte) (packedSample3 & 3);
				packedSample3 |= (packedSample2 << 2) & 4;
				buffer[screenSkip + i + 5] = RaceCanvas.palettes[index + packedSample3];
				packedSample2 >>= 1;
				buffer[screenSkip + i + 4] = RaceCanvas.palettes[index + (packedSample2 & 7)];
				packedSample2 >>= 3;
				buffer[screenSkip + i + 3] = RaceCanvas.palettes[index + (packedSample2 & 7)];
				packedSample2 >>= 3;

				// Pixel 2 also spans two bytes: its low bit is bit 7 of the second byte and its
				// upper two bits are bits 1-0 of the first.
				packedSample2 = (byte) (packedSample2 & 1);
				packedSample2 |= (packedSample1 << 1) & 6;
				buffer[screenSkip + i + 2] = RaceCanvas.palettes[index + packedSample2];
				packedSample1 >>= 2;
				buffer[screenSkip + i + 1] = RaceCanvas.palettes[index + (packedSample1 & 7)];
				packedSample1 >>= 3;
				buffer[screenSkip + i] = RaceCanvas.palettes[index + (packedSample1 & 7)];
			}

			break;

		default: // 4bpp

			dataSkip = dataSkip >> 1;
			for (i = 0; i < width; i += 2, m++) {
				byte packedSample = data[dataSkip + m]; // pack 2x4bit pixels
														// into a single byte
				int pixelData0 = (packedSample & 0xff) >> 4;
				buffer[screenSkip + i] = RaceCanvas.palettes[index + pixelData0];
				int pixelData1 = (packedSample & 15);
				buffer[screenSkip + i + 1] = RaceCanvas.palettes[index + pixelData1];
			}

			break;
		}

	}

	// Este metodo desempaqueta los frames
	public void unpackFrame(short buffer[], byte frame) {

		// The whole frame is decoded from byte 0 of frameData[frame] into buffer from index 0, and
		// the pixel count is the frame's own width times height when sizes holds one pair per
		// frame.
		int width = sizes[0] * sizes[1];

		/**
		 * Clips
		 */
		if (sizes.length > 2)
			width = sizes[frame * 2] * sizes[(frame * 2) + 1];

		int index = paletteIndex[0] * 16;
		if (paletteIndex.length > 1)
			index = paletteIndex[frame] * 16;

		int m = 0, i;

		// Uses the same bit layouts as unpackRow, so buffer must hold the frame's pixel count
		// rounded up to a whole group.
		switch (format & 3) {

		case 0: // 2bpp

			for (i = 0; i < width; i += 4, m++) {
				byte packedSample = frameData[frame][m]; // pack 4x2bit pixels
															// into a single
															// byte
				buffer[i + 3] = RaceCanvas.palettes[index + (packedSample & 3)];
				packedSample >>= 2;
				buffer[i + 2] = RaceCanvas.palettes[index + (packedSample & 3)];
				packedSample >>= 2;
				buffer[i + 1] = RaceCanvas.palettes[index + (packedSample & 3)];
				packedSample >>= 2;
				buffer[i] = RaceCanvas.palettes[index + (packedSample & 3)];
			}
			break;

		case 1: // 3bpp

			for (i = 0; i < width; i += 8, m += 3) {

				byte packedSample1 = frameData[frame][m];
				byte packedSample2 = frameData[frame][m + 1];
				byte packedSample3 = frameData[frame][m + 2];

				buffer[i + 7] = RaceCanvas.palettes[index + (packedSample3 & 7)];
				packedSample3 >>= 3;
				buffer[i + 6] = RaceCanvas.palettes[index + (packedSample3 & 7)];
				packedSample3 >>= 3;
				packedSample3 = (byte) (packedSample3 & 3);
				packedSample3 |= (packedSample2 << 2) & 4;
				buffer[i + 5] = RaceCanvas.palettes[index + packedSample3];
				packedSample2 >>= 1;
				buffer[i + 4] = RaceCanvas.palettes[index + (packedSample2 & 7)];
				packedSample2 >>= 3;
				buffer[i + 3] = RaceCanvas.palettes[index + (packedSample2 & 7)];
				packedSample2 >>= 3;
				packedSample2 = (byte) (packedSample2 & 1);
				packedSample2 |= (packedSample1 << 1) & 6;
				buffer[i + 2] = RaceCanvas.palettes[index + packedSample2];
				packedSample1 >>= 2;
				buffer[i + 1] = RaceCanvas.palettes[index + (packedSample1 & 7)];
				packedSample1 >>= 3;
				buffer[i] = RaceCanvas.palettes[index + (packedSample1 & 7)];
			}

			break;

		default: // 4bpp

			for (i = 0; i < width; i += 2, m++) {
				byte packedSample = frameData[frame][m];
				int pixelData0 = (packedSample & 0xff) >> 4;
				buffer[i] = RaceCanvas.palettes[index + pixelData0];
				int pixelData1 = (packedSample & 15);
				buffer[i + 1] = RaceCanvas.palettes[index + pixelData1];
			}

			break;
		}
	}

	private void readFrames(InputStream is, short frameCount, short skip)
			throws Exception {

		frameData = new byte[frameCount][];

		// m and n turn a pixel count into a byte count as (pixels >> m) * n, so an 8x8 frame takes
		// 64 >> 2 = 16 bytes at 2bpp, (64 >> 3) * 3 = 24 at 3bpp and 64 >> 1 = 32 at 4bpp.
		int m = 1, n = 1;

		if ((format & 3) == 1) {// 3bpp

			m = 3;
			n = 3;

		} else if ((format & 3) == 0) {// 2bpp

			m = 2;
			n = 1;

		}

		for (int i = 0; i < frameCount; i++) {
			int frameSize = sizes[0] * sizes[1];
			if (sizes.length > 2)
				frameSize = sizes[(i + skip) * 2] * sizes[((i + skip) * 2) + 1];

			frameData[i] = new byte[(frameSize >> m) * n];
			new DataInputStream(is).readFully(frameData[i]);
		}

	}

	/**
	 * Draws each frame into a new Image, or with append into the existing images[i + skip]; every
	 * row's packed bytes are read, unpacked into w colours and drawn with the frame's alpha flag.
	 */
	private void drawFrames(InputStream is, short frameCount, short skip,
			boolean append) throws Exception {

		if (!append)
			images = new Image[frameCount];

		int m = 1, n = 1;

		if ((format & 3) == 1) {// 3bpp

			m = 3;
			n = 3;

		} else if ((format & 3) == 0) {// 2bpp

			m = 2;
			n = 1;

		}

		for (int i = 0; i < frameCount; i++) {
			int w = sizes[0];
			int h = sizes[1];

			/**
			 * Clips
			 */
			if (sizes.length > 2) {
				w = sizes[(i + skip) * 2];
				h = sizes[((i + skip) * 2) + 1];
			}

			DirectGraphics graphics;

			if (!append) {
				// The new image starts filled with ARGB 0 before the rows are drawn over it.
				images[i] = DirectUtils.createImage(w, h, 0);

				graphics = DirectUtils.getDirectGraphics(images[i]
						.getGraphics());

			} else
				graphics = DirectUtils.getDirectGraphics(images[i + skip]
						.getGraphics());

			byte paletteIndex = this.paletteIndex[0];
			if (this.paletteIndex.length > 1)
				paletteIndex = this.paletteIndex[i + skip];

			boolean alpha = alphaFlags[0];
			if (alphaFlags.length > 1)
				alpha = alphaFlags[i + skip];

			// Holds one row in packed form; for example a 16-pixel row at 3bpp needs (16 >> 3) * 3
			// = 6 bytes.
			byte[] buffer = new byte[(w >> m) * n];
			short[] packedAndTransformed = new short[w];

			for (int main = 0; main < h; main++) {
				new DataInputStream(is).readFully(buffer);
				unpackRow(buffer, packedAndTransformed, paletteIndex, w, 0, 0);
				// 4444 selects 16-bit ARGB 4444 pixels, so RaceCanvas.palettes entries hold colours in that
				// layout.
				graphics.drawPixels(packedAndTransformed, alpha, 0, w, 0, main,
						w, 1, 0, 4444);
			}

			graphics = null;
			buffer = null;
		}

	}

	/**
	 * Works like drawFrames but keeps the colours in memory: row r of frame i is unpacked straight
	 * into decodedFrames[i] at offset w * r.
	 */
	private void decodeFrames(InputStream is, short frameCount, short skip)
			throws Exception {

		decodedFrames = new short[frameCount][];

		int m = 1, n = 1;

		if ((format & 3) == 1) {// 3bpp

			m = 3;
			n = 3;

		} else if ((format & 3) == 0) {// 2bpp

			m = 2;
			n = 1;

		}

		for (int i = 0; i < frameCount; i++) {
			int w = sizes[0];
			int h = sizes[1];

			/**
			 * Clips
			 */
			if (sizes.length > 2) {
				w = sizes[(i + skip) * 2];
				h = sizes[((i + skip) * 2) + 1];
			}

			decodedFrames[i] = new short[w * h];
			byte paletteIndex = this.paletteIndex[0];
			if (this.paletteIndex.length > 1)
				paletteIndex = this.paletteIndex[i + skip];

			byte[] buffer = new byte[(w >> m) * n];
			for (int main = 0; main < h; main++) {
				new DataInputStream(is).readFully(buffer);
				unpackRow(buffer, decodedFrames[i], paletteIndex, w, 0, w * main);
			}
			buffer = null;

		}
	}

	/**
	 * Redraws frameCount frames from a second resource into images that already exist, starting at
	 * images[skip]; the resource is read from its start with no frames skipped, and any failure is
	 * dropped.
	 */
	public void loadFrames(String path, short frameCount, short skip) {
		
		try {
			InputStream is = getClass().getResourceAsStream(path);
			drawFrames(is, frameCount, skip, true);
			is.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Moves past the first skip frames using the same byte-count formula, with per-frame sizes
	 * read from index 0 of the table.
	 */
	private void skipFrames(InputStream is, short skip) throws Exception {

		int m = 1, n = 1;

		if (((this.format) & 3) == 1) {// 3bpp

			m = 3;
			n = 3;

		} else if (((this.format) & 3) == 0) {// 2bpp

			m = 2;
			n = 1;

		}

		for (int i = 0; i < skip; i++) {
			int frameSize = sizes[0] * sizes[1];
			if (sizes.length > 2)
				frameSize = sizes[i * 2] * sizes[(i * 2) + 1];
			is.skip((frameSize >> m) * n);
		}

	}
}
