import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * Starts GameMIDlet in MicroEmulator's headless host, in this JVM, and drives it as a player does:
 * soft-key commands and keys. The host loads the game's classes itself, so the game's own objects
 * are reached by reflection.
 */
class Phone {
	MIDlet midlet;

	/** What the game printed, and the errors the host logged, since this phone started. */
	final List<String> printed = new ArrayList<String>();
	final List<String> errors = new ArrayList<String>();

	/** A phone whose record stores are wiped first when newPhone is set. */
	Phone(boolean newPhone) {
		if (newPhone) {
			// The host keeps its files here, record stores included; deleting them gives a phone
			// with no saved scores.
			delete(new File(System.getProperty("user.home"), ".microemulator"));
		}
		// Appenders from an earlier phone would otherwise keep filling that phone's lists.
		Logger.removeAllAppenders();
		Logger.addAppender(new LoggerAppender() {
			public void append(LoggingEvent event) {
				synchronized (printed) {
					printed.add(event.getMessage());
					// Any message carrying a throwable counts as an error, whatever its level.
					if (event.getLevel() == LoggingEvent.ERROR || event.getThrowable() != null) {
						errors.add(event.getMessage() + " " + event.getThrowable());
					}
				}
			}
		});
		// "--rms file" keeps record stores on disk, so they outlive this phone for the next
		// Phone(false).
		Headless.main(new String[] {"--rms", "file", "GameMIDlet"});
		midlet = MIDletBridge.getCurrentMIDlet();
		try {
			// The host may not have shown a screen yet when main returns.
			waitFor("first screen", 2000, () -> current() != null);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static void delete(File f) {
		File[] files = f.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
		}
		f.delete();
	}

	DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	Displayable current() {
		return display().getCurrent();
	}

	/** A field of one of the game's objects, or a static one of the game's class of that name. */
	Object field(Object o, String name) throws Exception {
		// A class name is resolved by the host's loader; the test's own class of that name would
		// be a different class.
		Class c = o instanceof String ? midlet.getClass().getClassLoader().loadClass((String) o) : o.getClass();
		while (true) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o instanceof String ? null : o);
			} catch (NoSuchFieldException e) {
				// Walks up the superclasses, so a field declared in GameScreen is found from a
				// subclass.
				c = c.getSuperclass();
				if (c == null) throw e;
			}
		}
	}

	void set(Object o, String name, int value) throws Exception {
		// Only the object's own class is searched, not its superclasses.
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.setInt(o, value);
	}

	int num(Object o, String name) throws Exception {
		return ((Number) field(o, name)).intValue();
	}

	/** Starts a race with the Start command and waits until its countdown is over. */
	Object race() throws Exception {
		Object race = field(midlet, "raceCanvas");
		command("Start");
		waitFor("race shown", 2000, () -> current() == race);
		// raceState 2 is racing; the countdown states come before it.
		waitFor("countdown over", 6000, () -> num(race, "raceState") == 2);
		return race;
	}

	/** How often the game printed that line. */
	int count(String line) {
		synchronized (printed) {
			int n = 0;
			for (String s : printed) {
				if (s.equals(line)) n++;
			}
			return n;
		}
	}

	Object call(Object o, String name) throws Exception {
		Class c = o.getClass();
		while (true) {
			try {
				Method m = c.getDeclaredMethod(name);
				m.setAccessible(true);
				return m.invoke(o);
			} catch (NoSuchMethodException e) {
				c = c.getSuperclass();
				if (c == null) throw e;
			}
		}
	}

	/** The commands that the displayable carries. */
	List<Command> commands(Displayable d) throws Exception {
		// Displayable has no public way to list its commands, so the host's own method is read.
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		return new ArrayList<Command>((Vector<Command>) m.invoke(d));
	}

	List<String> labels(Displayable d) throws Exception {
		List<String> list = new ArrayList<String>();
		for (Command c : commands(d)) {
			list.add(c.getLabel());
		}
		return list;
	}

	/** Fires the current screen's command of that label, as its soft key does. */
	void command(String label) throws Exception {
		for (Command c : commands(current())) {
			if (c.getLabel().equals(label)) {
				// The command runs on the test thread, as the display would deliver a soft-key
				// press.
				display().commandAction(c, current());
				// the run loop and the display take the change in a few milliseconds
				Thread.sleep(200);
				return;
			}
		}
		throw new AssertionError("no command " + label + " in " + labels(current()));
	}

	/** Holds the key down for ms milliseconds. */
	void hold(int code, long ms) throws InterruptedException {
		display().keyPressed(code);
		Thread.sleep(ms);
		display().keyReleased(code);
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	/** Waits up to ms for the condition, failing with message if it never holds. */
	void waitFor(String message, long ms, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!condition.holds()) {
			// The condition is tested at least once, even when ms is 0.
			if (System.currentTimeMillis() > end) throw new AssertionError(message);
			Thread.sleep(20);
		}
	}

	void stop() throws Exception {
		org.microemu.MIDletContext context = MIDletBridge.getMIDletContext(midlet);
		// A midlet that has already ended itself may have no context; stop then does nothing.
		if (context != null) {
			context.getMIDletAccess().destroyApp(true);
		}
	}
}
