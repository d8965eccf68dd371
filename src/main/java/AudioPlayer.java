/*
 * Loads five tone resources into static Sound objects and plays them on request, remembering the
 * most recently started sound in current so that stopMusic or setEnabled(false) can stop it.
 * loadSounds must run before any play method, since the play methods use the loaded fields
 * directly. Each play method does nothing while enabled is false.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.midlet.MIDlet;

public class AudioPlayer {
	private static boolean enabled = true;
	
	private static Sound titleMusic;
	private static Sound startLights;
	private static Sound checkpoint;
	private static Sound winner;
	private static Sound loser;
	
	public static Sound loadSound(MIDlet context, String name, byte []buf)
	throws Exception {
		Sound sound;
		// getResourceAsStream looks the name up relative to the MIDlet's class, so the names
		// passed in start with a slash to use the resource root.
		DataInputStream inputStream = new DataInputStream(context.getClass().getResourceAsStream(name));

		// Read the whole file, a buffer at a time
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int count;
		// read returns -1 at end of stream, which ends the loop.
		while ((count = inputStream.read(buf)) > 0) {
			out.write(buf, 0, count);
		}
		byte []data = out.toByteArray();
		sound = new Sound(data, Sound.FORMAT_TONE);
		inputStream.close();
		return sound;
	}
	
	public static void loadSounds(MIDlet midlet) {
		try {
			// shared read buffer
			byte []buf = new byte[1000];

			// load the sound from res
			titleMusic = loadSound(midlet, "/title.ott", buf);
			startLights = loadSound(midlet, "/startlights.ott", buf);
			checkpoint = loadSound(midlet, "/checkpoint.ott", buf);
			winner = loadSound(midlet, "/winner.ott", buf);
			loser = loadSound(midlet, "/loser.ott", buf);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static void setEnabled(boolean enabled) {
		AudioPlayer.enabled = enabled;
		// current is stopped but not cleared.
		if (enabled == false && current != null) {			
			current.stop();
		}
	}
	
	// Sound last started
	private static Sound current = null;
	
	public static void playTitle() {
    	if (enabled) {
    		// The title gets a loop count of 2, while the other sounds play once.
    		titleMusic.play(2);
    		current = titleMusic;
    	}
	}
	
	public static void stopMusic() {
    	if (current != null) {
    		current.stop();
    		current = null;
    	}
    }
	
	
	public static void playStartLights() {
		if (enabled) {
    		startLights.play(1);
    		current = startLights;
    	}
	}

	public static void playCheckpoint() {
		if (enabled) {
    		checkpoint.play(1);
    		current = checkpoint;
    	}
	}

	public static void playWinner() {
		if (enabled) {
    		winner.play(1);
    		current = winner;
    	}
	}

	public static void playLoser() {
		if (enabled) {
    		loser.play(1);
    		current = loser;
    	}
	}
}
