package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's com.nokia.mid.sound.Sound, which the phone supplies.
 * It plays nothing: it keeps the state that play and stop set, and a play is over after a time
 * taken from the tune's length (about one 12-bit note per 1/8 s per loop; 0 loops play until stop).
 */
public class Sound {

	public static final int FORMAT_TONE = 1;
	public static final int SOUND_PLAYING = 0;
	public static final int SOUND_STOPPED = 1;

	private final int length;
	private long end;

	public Sound(byte[] data, int type) {
		length = data == null ? 0 : data.length;
	}

	public void play(int loops) {
		end = loops <= 0 ? Long.MAX_VALUE : System.currentTimeMillis() + (long) loops * length * 8 / 12 * 125;
	}

	public void stop() {
		end = 0;
	}

	public int getState() {
		return System.currentTimeMillis() < end ? SOUND_PLAYING : SOUND_STOPPED;
	}
}
