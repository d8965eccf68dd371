package com.nokia.mid.ui;

/**
 * Stand-in for the phone's device control (backlight). No registry serves the phone's own class;
 * this one only reports each call on standard output.
 */
public class DeviceControl {
	public static void setLights(int num, int level) {
		// Only prints; the real call sets the light and rejects bad arguments.
		System.out.println("DeviceControl.setLights(" + num + ", " + level + ")");
	}
}
