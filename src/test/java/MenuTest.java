/*
 * Drives the title screen through Phone as a player would, with soft-key commands, key presses and
 * lifecycle calls. It then reads the game's private fields and the host's log to check the splash
 * and title, the help, about and score forms, name entry for a qualifying distance, the sound
 * toggle and quitting. Each test builds its own Phone, and the @After method destroys the MIDlet.
 */
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.classloader.MIDletClassLoader;

/** The title screen's jobs, run from GameMIDlet in the host as a player runs them. */
public class MenuTest {
	Phone phone;

	@After
	public void stop() throws Exception {
		phone.stop();
	}

	/**
	 * Every info form must hold exactly one StringItem, so a form that gained a second item on a
	 * repeat visit fails here.
	 */
	String formText() {
		Form form = (Form) phone.current();
		assertEquals(1, form.size());
		return ((StringItem) form.get(0)).getText();
	}

	@Test
	public void startShowsSplashThenTitleWithTheCommands() throws Exception {
		phone = new Phone(true);
		Object menu = phone.field(phone.midlet, "menu");
		assertSame(menu, phone.current());
		// The expected order follows the priorities that GameScreen.attachMidlet gives the
		// commands, 1 for Start through 7 for Quit, not the order of the addCommand calls.
		assertEquals(asList("Start", "Resume", "Help", "High scores", "About", "Sound off", "Quit"),
			phone.labels(phone.current()));
		// The race carries only what attachMidlet and refreshLabels add, without the menu's Help,
		// High scores and About.
		assertEquals(asList("Start", "Resume", "Sound off", "Quit"),
			phone.labels((Canvas) phone.field(phone.midlet, "raceCanvas")));
		assertNotNull(phone.field(menu, "splashImage"));
		assertEquals(0, phone.count("Sound.play(2): 10 bytes"));

		// Once the splash image is dropped, the title image must be loaded and the title music
		// logged exactly once, with no host errors.
		phone.waitFor("title after the splash", 6000, () -> phone.field(menu, "splashImage") == null);
		assertNotNull(phone.field(menu, "titleImage"));
		phone.waitFor("title music", 1000, () -> phone.count("Sound.play(2): 10 bytes") == 1);
		assertEquals(asList(), phone.errors);
	}

	@Test
	public void aToneLongerThanTheSharedBufferIsReadWhole() throws Exception {
		phone = new Phone(true);
		// the host reads the game's resources from the game's classes; this tone is test data
		MIDletClassLoader loader = (MIDletClassLoader) phone.midlet.getClass().getClassLoader();
		// Adds the test classes' location to the host's loader so that the game's resource lookup
		// finds the test tone. AudioPlayer is loaded through that same loader, so the call reaches
		// the class the game uses.
		loader.addURL(MenuTest.class.getProtectionDomain().getCodeSource().getLocation());
		Class audio = loader.loadClass("AudioPlayer");
		Object sound = audio.getMethod("loadSound", MIDlet.class, String.class, byte[].class)
			.invoke(null, phone.midlet, "/long.ott", new byte[1000]);
		sound.getClass().getMethod("play", int.class).invoke(sound, 1);
		// The buffer holds only 1000 bytes, yet the logged length is the full 1544.
		assertEquals(1, phone.count("Sound.play(1): 1544 bytes"));
	}

	@Test
	public void keysAndTimeOnTheTitleKeepTheMenu() throws Exception {
		phone = new Phone(true);
		Object menu = phone.current();
		phone.waitFor("title", 6000, () -> phone.field(menu, "splashImage") == null);
		// A key press on the title followed by five and a half seconds of waiting must neither
		// leave the menu nor start a race.
		phone.hold(Canvas.KEY_NUM5, 0);
		Thread.sleep(5500);
		assertSame(menu, phone.current());
		assertFalse((Boolean) phone.call(phone.field(phone.midlet, "raceCanvas"), "isRunning"));
	}

	@Test
	public void helpShowsTheHelpTextOnceAndBackReturns() throws Exception {
		phone = new Phone(true);
		Object menu = phone.current();
		// Two rounds check that a second visit builds the same single-item form and that Back
		// returns to the same menu object.
		for (int i = 0; i < 2; i++) {
			phone.command("Help");
			assertEquals("Help", phone.current().getTitle());
			assertTrue(formText().startsWith("Race as far as you can"));
			phone.command("Back");
			assertSame(menu, phone.current());
		}
	}

	@Test
	public void aboutShowsTheAboutTextAndBackReturns() throws Exception {
		phone = new Phone(true);
		Object menu = phone.current();
		phone.command("About");
		assertEquals("About", phone.current().getTitle());
		assertTrue(formText().contains("Copyright 2002"));
		phone.command("Back");
		assertSame(menu, phone.current());
	}

	@Test
	public void highScoresListTenDefaultEntriesOnANewPhone() throws Exception {
		phone = new Phone(true);
		Object menu = phone.current();
		phone.command("High scores");
		assertEquals("High scores", phone.current().getTitle());
		StringBuilder expected = new StringBuilder();
		// A wiped phone holds ten default entries, each written as rank, name and score.
		for (int i = 1; i <= 10; i++) {
			expected.append(i + ". aaa - 0\n");
		}
		assertEquals(expected.toString(), formText());
		phone.command("Back");
		assertSame(menu, phone.current());
	}

	@Test
	public void aQualifyingDistanceAsksTheNameAndTheTableKeepsIt() throws Exception {
		phone = new Phone(true);
		Object menu = phone.current();
		Object race = phone.race();
		// Holding key 2 for half a second moves the car, and zeroing timeLeft then ends the race
		// with that distance.
		phone.hold(Canvas.KEY_NUM2, 500);
		phone.set(race, "timeLeft", 0);
		phone.waitFor("name box", 15000, () -> phone.current() instanceof TextBox);
		TextBox box = (TextBox) phone.current();
		assertEquals("Enter your name", box.getTitle());
		assertEquals(8, box.getMaxSize());
		box.setString("ACE");
		// The saved score is the race's segmentIndex, so it is read here to build the expected
		// first line.
		String entry = "1. ACE - " + phone.num(race, "segmentIndex") + "\n";
		phone.command("OK");
		assertEquals("High scores", phone.current().getTitle());
		assertTrue(formText().startsWith(entry + "2. aaa - 0\n"));
		phone.command("Back");
		assertSame(menu, phone.current());

		// Phone(false) keeps the record stores, so the entry must survive a new launch.
		phone.stop();
		phone = new Phone(false);
		phone.command("High scores");
		assertTrue(formText().startsWith(entry));
	}

	@Test
	public void soundToggleRelabelsBothScreensAndStopsTheSound() throws Exception {
		phone = new Phone(true);
		Object menu = phone.current();
		Canvas race = (Canvas) phone.field(phone.midlet, "raceCanvas");
		phone.waitFor("title music", 6000, () -> phone.count("Sound.play(2): 10 bytes") == 1);

		phone.command("Sound off");
		// Sound off clears the shared option, disables AudioPlayer and logs one stop, and both the
		// menu and the race then offer Sound on.
		assertEquals(0, ((int[]) phone.field("GameScreen", "options"))[1]);
		assertFalse((Boolean) phone.field("AudioPlayer", "enabled"));
		assertEquals(1, phone.count("Sound.stop()"));
		assertTrue(phone.labels(phone.current()).contains("Sound on"));
		assertTrue(phone.labels(race).contains("Sound on"));

		// Sound on sets the option and AudioPlayer back and leaves the menu current.
		phone.command("Sound on");
		assertEquals(1, ((int[]) phone.field("GameScreen", "options"))[1]);
		assertTrue((Boolean) phone.field("AudioPlayer", "enabled"));
		assertTrue(phone.labels(race).contains("Sound off"));
		assertSame(menu, phone.current());
	}

	@Test
	public void quitFromTheMenuEndsTheMidlet() throws Exception {
		phone = new Phone(true);
		// The run thread is captured first so that its end can be checked after the MIDlet is
		// gone; the menu must also have dropped its title image.
		Thread thread = (Thread) phone.field(phone.midlet, "thread");
		phone.command("Quit");
		phone.waitFor("MIDlet ended", 3000, () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
		thread.join(1000);
		assertFalse(thread.isAlive());
		assertNull(phone.field(phone.field(phone.midlet, "menu"), "titleImage"));
	}

	@Test
	public void quitFromTheRaceEndsTheMidlet() throws Exception {
		phone = new Phone(true);
		Object race = phone.field(phone.midlet, "raceCanvas");
		phone.command("Start");
		phone.waitFor("race", 2000, () -> phone.current() == race);
		phone.waitFor("race images", 2000, () -> phone.field(race, "trackImages") != null);
		phone.command("Quit");
		phone.waitFor("MIDlet ended", 3000, () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
		assertNull(phone.field(race, "trackImages"));
	}

	@Test
	public void destroyAppEndsTheRunThread() throws Exception {
		phone = new Phone(true);
		Thread thread = (Thread) phone.field(phone.midlet, "thread");
		// Phone.stop calls destroyApp directly, and the run thread must already be dead when it
		// returns, with no join.
		phone.stop();
		assertFalse(thread.isAlive());
	}
}
