package com.nokia.mid.sound;

/**
 * Stand-in for the phone's tone player. No registry serves the phone's own class; this one keeps
 * the tone data and only reports each call on standard output.
 */
public class Sound {
	public static final int FORMAT_TONE = 1;

	private final int length;

	public Sound(byte[] data, int type) {
		// Type is ignored; the real class rejects unsupported formats.
		length = data.length;
	}

	public void play(int loop) {
		System.out.println("Sound.play(" + loop + "): " + length + " bytes");
	}

	public void stop() {
		System.out.println("Sound.stop()");
	}
}
