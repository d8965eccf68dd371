import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

// Shared base of the menu and the race: clock, key hooks, commands and screen state
public class GameScreen extends Canvas implements CommandListener {
	protected GameMIDlet midlet;
	
	// Set while the run loop drives this screen
	protected boolean active = false;
	
	// Stopped where it was by onPause, so onResume can go on from there
	private boolean paused = false;
	
	// Set by selectItem until the screen changes state
	private boolean selected = false;
	
	// Option values; options[1] is sound, 1 = on
	public static int []options = {0, 1};
	
	// Commands are shared, so the menu recognises those of the race too
	protected static Command cmdStart;
	protected static Command cmdResume;
	protected static Command cmdHelp;
	protected static Command cmdScores;
	protected static Command cmdAbout;
	protected static Command cmdSoundOn;
	protected static Command cmdSoundOff;
	protected static Command cmdQuit;
	protected static Command cmdBack;
	protected static Command cmdOk;
	
	// Clock: time of the last update, and milliseconds since the screen was shown
	private long lastTime;
	private int time;
	
	/**
	 * Off silences what plays now; on lets sound follow the player's option again. The option
	 * itself is only changed by the sound command.
	 */
	public static void setSoundEnabled(boolean enabled) {
		if (enabled) {
			AudioPlayer.setEnabled(options[1] == 1);
		} else {
			AudioPlayer.stopMusic();
		}
	}
	
	/**
	 * Creates the commands on first use and adds those that every screen carries.
	 */
	public void attachMidlet(GameMIDlet midlet) {
		this.midlet = midlet;
		// Only the first screen attached creates the commands; every later screen gets the same
		// objects, so a listener can tell them apart by identity on any screen.
		if (cmdStart == null) {
			cmdStart = new Command(midlet.getString(0), Command.SCREEN, 1);
			cmdHelp = new Command(midlet.getString(1), Command.HELP, 3);
			cmdScores = new Command(midlet.getString(2), Command.SCREEN, 4);
			cmdResume = new Command(midlet.getString(3), Command.SCREEN, 2);
			cmdSoundOn = new Command(midlet.getString(4), Command.SCREEN, 6);
			cmdSoundOff = new Command(midlet.getString(5), Command.SCREEN, 6);
			cmdQuit = new Command(midlet.getString(6), Command.EXIT, 7);
			cmdBack = new Command(midlet.getString(7), Command.BACK, 1);
			// Labels come from the strings of the midlet passed on that first call.
			cmdOk = new Command(midlet.getString(9), Command.OK, 1);
			cmdAbout = new Command(midlet.getString(11), Command.SCREEN, 5);
		}
		addCommand(cmdStart);
		addCommand(cmdResume);
		addCommand(cmdQuit);
		refreshLabels();
	}
	
	public void attachHost(Object host)
	throws Exception {
		// The base screen takes nothing from the host
	}
	
	/**
	 * Adds the menu's own commands.
	 */
	public void initialize(Object context)
	throws Exception {
		addCommand(cmdHelp);
		addCommand(cmdScores);
		addCommand(cmdAbout);
	}
	
	public void commandAction(Command command, Displayable d) {
		// The screens' command listener acts on the commands
	}
	
	/**
	 * Shows the command that changes the sound setting: sound off while it is on, and back.
	 */
	public void refreshLabels() {
		// Removing both first leaves exactly one sound command whichever was shown; removing a
		// command the screen does not carry has no effect.
		removeCommand(cmdSoundOn);
		removeCommand(cmdSoundOff);
		addCommand(options[1] == 1 ? cmdSoundOff : cmdSoundOn);
	}
	
	public void repaintMenu() {
		repaint();
	}
	
	/**
	 * One pass of the run loop: advances the clock, runs a frame and paints it.
	 */
	public void update() {
		// An inactive screen neither advances its clock nor paints, but still sleeps below, so the
		// run loop never spins.
		if (active) {
			long now = System.currentTimeMillis();
			// Time since the previous update; onShow and onResume set lastTime fresh, so a pause
			// is not counted as one long frame.
			int delta = (int) (now - lastTime);
			lastTime = now;
			time += delta;
			updateFrame(delta, time);
			repaint();
			// Waits for the paint to finish, so frames cannot queue up behind a slow display.
			serviceRepaints();
		}
		// Leave the phone time for its own work
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) { }
	}
	
	public void updateFrame(int delta, int time) {
	}
	
	public void paint(Graphics g) {
	}
	
	protected void keyPressed(int keyCode) {
		handleKeyDown(keyCode, getGameAction(keyCode));
	}
	
	protected void keyReleased(int keyCode) {
		handleKeyUp(keyCode, getGameAction(keyCode));
	}
	
	protected void keyRepeated(int keyCode) {
		onKeyRepeated(keyCode, getGameAction(keyCode));
	}
	
	public void handleKeyDown(int keyCode, int gameAction) {
	}
	
	public void handleKeyUp(int keyCode, int gameAction) {
	}
	
	public void onKeyRepeated(int keyCode, int gameAction) {
	}
	
	/**
	 * Sets the clock back to 0.
	 */
	public void resetGame() {
		lastTime = System.currentTimeMillis();
		time = 0;
	}
	
	public void onShow() {
		// The clock restarts at 0 every time the screen is shown.
		resetGame();
		selected = false;
		paused = false;
		active = true;
	}
	
	public void onPause() {
		selected = false;
		// Only a running screen becomes paused, so onResume cannot start a screen that was never
		// running.
		if (active) {
			active = false;
			paused = true;
		}
	}
	
	/**
	 * Goes on from where onPause stopped; the clock skips the time spent paused. A screen that
	 * was not paused stays as it is.
	 */
	public void onResume() {
		selected = false;
		if (paused) {
			paused = false;
			active = true;
			lastTime = System.currentTimeMillis();
		}
	}
	
	public void onStop() {
		selected = false;
		// paused is cleared too, so a later onResume leaves a stopped screen stopped.
		active = false;
		paused = false;
		releaseImages();
	}
	
	public void release() {
		releaseImages();
	}
	
	public void releaseImages() {
		// The base screen holds no images of its own; it only asks for a collection.
		System.gc();
	}
	
	/**
	 * A screen that the display still shows is busy with the player: a hide notice for it (as a
	 * display that sets the current screen again sends) does not leave it, and it is not paused.
	 */
	public boolean isBusy() {
		return isShown();
	}
	
	/**
	 * The player's choice ends this screen's turn; the run loop reads it through isFinished and
	 * switches screens, as it does when a race is over.
	 */
	public void selectItem() {
		selected = true;
	}
	
	public boolean isFinished() {
		return selected;
	}
}
