package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's com.nokia.mid.ui.DeviceControl, which the phone supplies.
 * The emulator has no backlight or vibra motor to drive, so both calls do nothing.
 */
public class DeviceControl {

	public static void setLights(int num, int level) {
	}

	public static void startVibra(int freq, long duration) {
	}
}
