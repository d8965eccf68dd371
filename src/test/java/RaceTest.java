/*
 * Drives the race canvas through Phone with keys, commands and lifecycle calls, then reads its
 * private state by reflection. The tests check the countdown timing, speed and steering,
 * checkpoints, and time-up with and without a distance. They also cover pausing by the host or by
 * another screen, and the rebuilt image sheets. Timings come from until and are checked against
 * windows, not exact values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The race's jobs, run from GameMIDlet in the host with the phone's keys and commands. */
public class RaceTest {
	Phone phone;

	@After
	public void stop() throws Exception {
		phone.stop();
	}

	/** Milliseconds until the condition holds. */
	long until(String message, Phone.Condition condition) throws Exception {
		// Gives every wait ten seconds and returns the elapsed milliseconds, so calls made one
		// after another measure the gaps between race events.
		long start = System.currentTimeMillis();
		phone.waitFor(message, 10000, condition);
		return System.currentTimeMillis() - start;
	}

	/** If the sound last started is AudioPlayer's of that name. */
	boolean playing(String sound) throws Exception {
		// Compares the sound started last with AudioPlayer's static field of that name by
		// identity.
		return phone.field("AudioPlayer", "current") == phone.field("AudioPlayer", sound);
	}

	@Test
	public void startCountsDownWithTheFlagThenRaces() throws Exception {
		phone = new Phone(true);
		Object race = phone.field(phone.midlet, "raceCanvas");
		phone.command("Start");
		assertSame(race, phone.current());
		assertEquals(0, phone.num(race, "flagFrame"));
		// Adding back the 200 ms that Phone.command sleeps measures the lights from the command
		// itself.
		long lights = until("start lights", () -> phone.num(race, "raceState") == 1) + 200;
		assertTrue(lights > 1900 && lights < 2700);
		assertTrue(playing("startLights"));
		// Dividing by 10 tolerates a change in the last digit of the starting 340.
		assertEquals(34, phone.num(race, "timeLeft") / 10);
		long flag1 = until("flag frame 1", () -> phone.num(race, "flagFrame") == 1);
		assertTrue(flag1 > 1150 && flag1 < 1700);
		// go is measured from the lights: the time to the first flag frame plus the time from
		// there to racing.
		long go = flag1 + until("racing", () -> phone.num(race, "raceState") == 2);
		assertTrue(go > 1800 && go < 2400);
		assertEquals(2, phone.num(race, "flagFrame"));

		// Start again: the unfinished race is stopped and a new one begins
		phone.display().keyPressed(Canvas.KEY_NUM2);
		// The car must have covered some track before the second Start, so the reset below is
		// checked on a race in progress.
		phone.waitFor("moving", 2000, () -> (Integer) phone.call(race, "getSegmentIndex") > 0);
		phone.display().keyReleased(Canvas.KEY_NUM2);
		phone.command("Start");
		// These values are read as soon as the command returns, so the reset must land within the
		// 200 ms that Phone.command waits.
		assertEquals(0, phone.call(race, "getSegmentIndex"));
		assertEquals(0, phone.num(race, "raceState"));
		assertEquals(340, phone.num(race, "timeLeft"));
		phone.waitFor("new countdown", 3000, () -> phone.num(race, "raceState") == 1);
		assertSame(race, phone.current());
	}

	@Test
	public void keysAccelerateUpToTheTopSpeedSteerAndBrake() throws Exception {
		phone = new Phone(true);
		Object race = phone.race();
		// Asking the canvas for UP's key code lets the game's getGameAction map the key back to
		// UP.
		int up = ((Canvas) race).getKeyCode(Canvas.UP);
		phone.display().keyPressed(up);
		phone.waitFor("speed 10", 1000, () -> phone.num(race, "speed") == 10);
		int top = 0;
		// Two hundred samples taken 40 ms apart watch about eight seconds of holding up, and the
		// highest speed seen must be exactly 35.
		for (int i = 0; i < 200; i++) {
			top = Math.max(top, phone.num(race, "speed"));
			Thread.sleep(40);
		}
		assertEquals(35, top);
		phone.display().keyReleased(up);

		phone.display().keyPressed(Canvas.KEY_NUM4);
		// Key 4 steers left and shows car frame 0; key 9 brakes while steering right, shows frame
		// 6 and stops the car.
		phone.waitFor("steering left", 1000, () -> phone.num(race, "carFrame") == 0);
		phone.display().keyReleased(Canvas.KEY_NUM4);
		phone.display().keyPressed(Canvas.KEY_NUM9);
		phone.waitFor("braking right", 1000, () -> phone.num(race, "carFrame") == 6);
		phone.waitFor("stopped", 2000, () -> phone.num(race, "speed") == 0);
		phone.display().keyReleased(Canvas.KEY_NUM9);
		int distance = (Integer) phone.call(race, "getSegmentIndex");
		assertTrue(distance > 50);

		// Key 1 accelerates while steering left, and after it is released the speed must fall
		// within a second.
		phone.display().keyPressed(Canvas.KEY_NUM1);
		phone.waitFor("accelerating left", 1000, () -> phone.num(race, "speed") > 5 && phone.num(race, "carFrame") < 3);
		phone.display().keyReleased(Canvas.KEY_NUM1);
		int speed = phone.num(race, "speed");
		Thread.sleep(1000);
		assertTrue(phone.num(race, "speed") < speed);
		// By now more than 40 of the starting 340 have run off the clock.
		assertTrue(phone.num(race, "timeLeft") < 300);
	}

	@Test
	public void eachCheckpointAddsTimeWithSoundAndMessage() throws Exception {
		phone = new Phone(true);
		Object race = phone.race();
		// The car just before the span that starts at 2000 track units
		phone.set(race, "curveIndex", 6);
		phone.set(race, "distanceRemainder", 499 * 4);
		// timeLeft is read before the car moves, so the checkpoint's bonus of more than 200 can be
		// seen against it.
		int time = phone.num(race, "timeLeft");
		phone.display().keyPressed(Canvas.KEY_NUM2);
		long shown = until("checkpoint", () -> (Boolean) phone.field(race, "hintShown"));
		phone.display().keyReleased(Canvas.KEY_NUM2);
		assertTrue(phone.num(race, "timeLeft") > time + 200);
		assertTrue(playing("checkpoint"));
		assertEquals("Checkpoint!", ((String[]) phone.field("GameMIDlet", "strings"))[18 + 1]);
		long gone = until("message gone", () -> !(Boolean) phone.field(race, "hintShown"));
		// until starts when the hint appears, so this is how long the message stays up.
		assertTrue(gone > 1800 && gone < 2600);
	}

	@Test
	public void timeUpShowsTheWinnerPastTheBestThenTheNameBoxAndANewRaceLoadsAgain() throws Exception {
		phone = new Phone(true);
		Object race = phone.race();
		// After one second of acceleration the race runs its own clock down, which can take up to
		// 20 seconds.
		phone.hold(Canvas.KEY_NUM2, 1000);
		phone.waitFor("time up", 20000, () -> phone.num(race, "raceState") == 4);
		assertEquals(0, phone.num(race, "speed"));
		assertEquals("Time up!", ((String[]) phone.field("GameMIDlet", "strings"))[18 + 0]);
		long winner = until("winner", () -> phone.num(race, "raceState") == 5);
		// Time-up, the winner screen and the end of the race follow one another, each gap checked
		// against its own window.
		assertTrue(winner > 1800 && winner < 2600);
		assertNotNull(phone.field(race, "winnerImage"));
		assertTrue(playing("winner"));
		long finished = until("race over", () -> (Boolean) phone.call(race, "isFinished"));
		assertTrue(finished > 4800 && finished < 5600);

		// By the time the name box shows, the race has released its track images.
		phone.waitFor("name box", 1000, () -> phone.current() instanceof javax.microedition.lcdui.TextBox);
		assertEquals(null, phone.field(race, "trackImages"));
		// OK stores the entry and Back leaves the score table for the menu, and the next race must
		// load its images again.
		phone.command("OK");
		phone.command("Back");
		phone.race();
		assertNotNull(phone.field(race, "trackImages"));
		assertNotNull(phone.field(race, "frameImage"));
	}

	@Test
	public void noDistanceLosesAndShowsTheMenuWithoutTheNameBox() throws Exception {
		phone = new Phone(true);
		Object menu = phone.current();
		Object race = phone.race();
		// Zeroing the clock before any key is pressed ends the race with no distance.
		phone.set(race, "timeLeft", 0);
		phone.waitFor("time up", 2000, () -> phone.num(race, "raceState") == 4);
		phone.waitFor("race over", 3000, () -> (Boolean) phone.call(race, "isFinished"));
		// the start lights, then the loser sound; no winner image
		phone.waitFor("loser sound", 1000, () -> phone.count("Sound.play(1): 10 bytes") == 2);
		assertNull(phone.field(race, "winnerImage"));
		phone.waitFor("menu", 1000, () -> phone.current() == menu);
		// The extra wait confirms that no name box replaces the menu.
		Thread.sleep(300);
		assertSame(menu, phone.current());
	}

	@Test
	public void pauseAppHoldsTheRaceAndStartAppGoesOn() throws Exception {
		phone = new Phone(true);
		Object race = phone.race();
		phone.hold(Canvas.KEY_NUM2, 1000);
		// pauseApp comes from the host, not the display, and the 300 ms let the run loop take it
		// before the frozen values are read.
		MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
		Thread.sleep(300);
		int distance = phone.num(race, "segmentIndex");
		int time = phone.num(race, "timeLeft");
		Thread.sleep(1000);
		assertEquals(distance, phone.num(race, "segmentIndex"));
		assertEquals(time, phone.num(race, "timeLeft"));

		MIDletBridge.getMIDletAccess(phone.midlet).startApp();
		phone.waitFor("racing again", 1000, () -> phone.num(race, "timeLeft") < time);
		// The clock moves again but loses less than 20, so the second spent paused is not counted
		// against the race.
		assertTrue(phone.num(race, "timeLeft") > time - 20);
		assertTrue(phone.num(race, "segmentIndex") >= distance);
	}

	@Test
	public void aHiddenRaceIsPausedForTheMenuAndResumeGoesOn() throws Exception {
		phone = new Phone(true);
		Object menu = phone.current();
		Object race = phone.race();
		phone.hold(Canvas.KEY_NUM2, 1000);
		// Showing another form hides the race, and the game must then bring back the menu with the
		// race held.
		phone.display().setCurrent(new Form("Incoming call"));
		phone.waitFor("menu", 1000, () -> phone.current() == menu);
		int distance = phone.num(race, "segmentIndex");
		int time = phone.num(race, "timeLeft");
		Thread.sleep(500);
		assertEquals(time, phone.num(race, "timeLeft"));

		// Resume must return to the same race, again without counting the paused time.
		phone.command("Resume");
		assertSame(race, phone.current());
		phone.waitFor("racing again", 1000, () -> phone.num(race, "timeLeft") < time);
		assertTrue(phone.num(race, "timeLeft") > time - 20);
		assertTrue(phone.num(race, "segmentIndex") >= distance);
	}

	@Test
	public void resumeWithNoRaceDoesNoHarm() throws Exception {
		phone = new Phone(true);
		Object race = phone.field(phone.midlet, "raceCanvas");
		// Resume before any race has started must leave the race idle and log no error, and a race
		// must still start afterwards.
		phone.command("Resume");
		Thread.sleep(500);
		assertEquals(0, phone.num(race, "raceState"));
		assertEquals(java.util.Arrays.asList(), phone.errors);
		phone.race();
	}

	@Test
	public void imageSheetsRebuildValidPngs() throws Exception {
		phone = new Phone(true);
		Object race = phone.field(phone.midlet, "raceCanvas");
		// loadImageSheet is private, so it is called by reflection on the race instance.
		java.lang.reflect.Method load = race.getClass().getDeclaredMethod("loadImageSheet", String.class);
		load.setAccessible(true);
		String[] sheets = {"/statusbar.sum", "/track.sum"};
		int[] counts = {22, 46};
		for (int s = 0; s < 2; s++) {
			Image[] images = (Image[]) load.invoke(race, sheets[s]);
			assertEquals(counts[s], images.length);
			// The last image's PNG is still in the buffer: every chunk's CRC holds and it decodes
			byte[] png = (byte[]) phone.field(race, "pngBuffer");
			java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(png));
			// The buffer must start with the PNG signature, then hold length-prefixed chunks up to
			// IEND with nothing after them. Each chunk's stored CRC-32 must match one computed
			// over its type and data.
			assertEquals(0x89504E470D0A1A0AL, in.readLong());
			String type;
			do {
				int length = in.readInt();
				byte[] chunk = new byte[4 + length];
				in.readFully(chunk);
				type = new String(chunk, 0, 4, "ISO-8859-1");
				java.util.zip.CRC32 crc = new java.util.zip.CRC32();
				crc.update(chunk);
				assertEquals(type, (int) crc.getValue(), in.readInt());
			} while (!type.equals("IEND"));
			assertEquals(0, in.available());
			// Decoding with ImageIO and comparing sizes with the sheet's last image ties the
			// rebuilt bytes to the image the game made from them.
			java.awt.image.BufferedImage decoded = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(png));
			Image last = images[images.length - 1];
			assertEquals(last.getWidth(), decoded.getWidth());
			assertEquals(last.getHeight(), decoded.getHeight());
		}
	}

	@Test
	public void aCheckpointWhileCoastingRacesOn() throws Exception {
		phone = new Phone(true);
		Object race = phone.race();
		phone.display().keyPressed(Canvas.KEY_NUM2);
		phone.waitFor("speed 10", 1000, () -> phone.num(race, "speed") == 10);
		phone.display().keyReleased(Canvas.KEY_NUM2);
		// With the car coasting at speed 10 and no key held, it is placed just before the
		// checkpoint and the clock is zeroed at once.
		phone.set(race, "curveIndex", 6);
		phone.set(race, "distanceRemainder", 499 * 4);
		phone.set(race, "timeLeft", 0);
		phone.waitFor("checkpoint", 1000, () -> (Boolean) phone.field(race, "hintShown"));
		Thread.sleep(200);
		// The checkpoint's time, reached with an empty clock, must keep the race in the racing
		// state instead of ending it.
		assertEquals(2, phone.num(race, "raceState"));
		assertTrue(phone.num(race, "timeLeft") > 200);
	}
}
