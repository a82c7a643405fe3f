/*
 * Runs the game as a MIDlet. On its first start it sets light 0 to full level and loads the six
 * high scores and the sound, vibration and sentScore settings from the "HiScore" record store; on
 * an empty store it seeds them from defaults and writes the first record. It then reads three tone
 * sounds, the colour palettes and the 91-glyph font sheet from bundled resources into static
 * fields of RaceCanvas and shows a new RaceCanvas. The palettes are read before the font sheet
 * because drawing its frames looks colours up in RaceCanvas.palettes.
 */
package talvovio;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class MainClass extends MIDlet implements Constants {

	/**
	 * Created only by startApp; once it is non-null the game is set up, so a later startApp
	 * returns early.
	 */
	private RaceCanvas canvas;

	/**
	 * Allocated in startApp just before loadData fills it; these six values are stored first in
	 * the saved record.
	 */
	public int[] scores;

	/**
	 * Set by the constructor and cleared by quit, which reads it, so it is usable only between
	 * construction and quit.
	 */
	public static MainClass instance;
	public static RecordStore recordStore;

	public int sentScore;
	/**
	 * Sound and vibration default to 1 when no record exists, and they are saved and restored
	 * together with the scores.
	 */
	public int sound;
	public int vibration;

	static {
		System.gc();
	}

	public MainClass() {
		instance = this;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
	 */
	public void destroyApp(boolean arg0) {
		// Sets light 0 back to level 0, undoing the level 100 that startApp sets.
		DeviceControl.setLights(0, 0);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.midlet.MIDlet#pauseApp()
	 */
	public void pauseApp() {
	}

	public static void quit() {
		// notifyDestroyed does not call destroyApp by itself, so the lights are switched off here
		// first.
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	/**
	 * Record layout is nine ints, 36 bytes: six scores, then sound, vibration and sentScore, and
	 * loadData reads them back in this order. A value of 1 adds the first record, which becomes
	 * record 1. Any other value overwrites record 1. Failures are dropped silently.
	 */
	public void saveScore(byte mode) {

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);

		try {

			for (int i = 0; i < 6; i++) {
				dos.writeInt(scores[i]);
			}
			dos.writeInt(sound);
			dos.writeInt(vibration);
			dos.writeInt(sentScore);

			dos.close();

			byte[] data = bos.toByteArray();

			// Create is true so the first save also creates the store; the finally block closes it
			// even when addRecord or setRecord throws.
			recordStore = RecordStore.openRecordStore("HiScore", true);
			try {
				if (mode == 1) {
					recordStore.addRecord(data, 0, data.length);
				} else {
					recordStore.setRecord(1, data, 0, data.length);
				}
			} finally {
				recordStore.closeRecordStore();
			}

		} catch (Exception e) {
		}

	}

	public void startApp() {
		DeviceControl.setLights(0, 100);
		// On a resume the game canvas and its loop are still there.
		if (canvas != null) {
			return;
		}

		/**
		 * Loads game scores
		 */

		scores = new int[6];

		System.gc();

		loadData();

		canvas = new RaceCanvas();
		Display.getDisplay(this).setCurrent(canvas);
	}

	private void loadData() {

		/**
		 * Load game data
		 */

		try {
			recordStore = RecordStore.openRecordStore("HiScore", true);

			// An empty store means a first run, so defaults are written as record 1 and later
			// saves can overwrite it with setRecord.
			if (recordStore.getNumRecords() == 0) {

				for (int i = 0; i < 6; i++)
					scores[i] = scoreDefaults[i];
				sound = 1;
				vibration = 1;
				sentScore = scoreDefaults[4];

				// Closed before saveScore runs, because saveScore opens and closes the store on
				// its own.
				recordStore.closeRecordStore();

				saveScore((byte) 1);

			} else {

				// The nine ints are read back in exactly the order saveScore writes them.
				byte[] data = recordStore.getRecord(1);
				DataInputStream dis = new DataInputStream(
						new ByteArrayInputStream(data));

				for (int i = 0; i < 6; i++) {
					scores[i] = dis.readInt();
				}

				sound = dis.readInt();
				vibration = dis.readInt();
				sentScore = dis.readInt();

				dis.close();

				recordStore.closeRecordStore();
			}

		} catch (Exception e) {
		}

		/**
		 * Loads Sound
		 */

		byte soundBufffer[] = new byte[72];
		InputStream is = null;

		try {

			is = getClass().getResourceAsStream("/talvovio/Resources/tablas.bin");
			// The three tone sequences lie back to back after this fixed offset, at 72, 114 and 18
			// bytes, and must be read in that order.
			is.skip(4768);
			new DataInputStream(is).readFully(soundBufffer);
			RaceCanvas.menuSound = new Sound(soundBufffer, Sound.FORMAT_TONE);

			soundBufffer = new byte[114];
			new DataInputStream(is).readFully(soundBufffer);
			RaceCanvas.titleSound = new Sound(soundBufffer, Sound.FORMAT_TONE);

			soundBufffer = new byte[18];
			new DataInputStream(is).readFully(soundBufffer);
			RaceCanvas.countdownSound = new Sound(soundBufffer, Sound.FORMAT_TONE);
			is.close();

		} catch (IOException ex) {
		}

		try {

			is = getClass().getResourceAsStream("/talvovio/Resources/tablas2.bin");
			DataInputStream dis = new DataInputStream(is);
			dis.skip(4044);
			// This int is a byte count, so halving it gives the number of 16-bit colours; for
			// example 64 bytes give 32 entries, or two palettes of 16.
			int paletteBytes = dis.readInt();
			RaceCanvas.palettes = new short[(paletteBytes >> 1)];
			for (int t = 0; t < paletteBytes >> 1; t++)
				RaceCanvas.palettes[t] = dis.readShort();
			dis.close();
			dis = null;
		} catch (Exception e) {
		}

		/**
		 * Loads the font sheet
		 */

		RaceCanvas.fontSheet = new SpriteSheet(null,
				"/talvovio/Resources/typo.bin", (short) 91, (short) 0, fontPalette,
				alphaOn, (byte) 8, glyphSize);

	}
}
