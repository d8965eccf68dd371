import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {
	private Display display;
	private RaceCanvas raceCanvas;
	private MenuScreen menu;
	
	private boolean firstRun = true;
	
	// Which screen is currently showing
	private static final int TYPE_MENU = 0;
	private static final int TYPE_RACE = 1;
	private int state = -1;

	// Application status
	private boolean quitting = false;
	private boolean stopped = false;
	
	private boolean newGame;
	private Thread thread;
	private HallOfFame hallOfFame;
	
	// Localized text strings
	private static String []strings;
	
	public String getString(int id) {
		return strings[id];
	}
	
	public static String getExtraString(int n) {
		// Indices below 18 are fixed interface text; anything stored after them is read as extra
		// strings, counted from 0.
		return strings[n+18];
	}

	public static int getExtraCount() {
		// Negative if the resource file holds fewer than 18 strings.
		return strings.length-18;
	}
	
	// Pending events
	private static final int PENDING_START_GAME = 1;
	private static final int PENDING_MENU = 0;
	private int pending = -1;	

	// Stop when application is being destroyed
	private boolean stopping = false;
	
	public GameMIDlet() {
		String locale = null;
		try {
		// For J2ME, get locale
	   	try {
	   		locale = System.getProperty("microedition.locale");
			// Cuts a locale such as "en-US" to "en". If the property is null, length() throws, the
			// catch leaves locale null, and "/en" is used.
			if (locale.length() > 2) locale = locale.substring(0,2);
	   	} catch (Exception e) { }
	   	
	   	String filename;
	   	if (locale != null) filename = "/" + locale.toLowerCase();
	   	else filename = "/en";
	   	
	   	// Load resource file
	   	InputStream in = getClass().getResourceAsStream(filename);
	   	
	   	// If we failed to load, use English
	   	if (in == null) {
	   		in = getClass().getResourceAsStream("/en");
	   	}
	   	
	   	// Read in the file
	   	DataInputStream raw = new DataInputStream(in);

	   	// The first byte is the string count; readByte is signed, so the file can hold at most 127
	   	// strings.
	   	strings = new String[raw.readByte()];
	   	for (int i = 0; i < strings.length; i++) {
	   		strings[i] = raw.readUTF();
	   	}
		in.close();
		in = null;
	   	
	   	// Read in the help file
	   	in = getClass().getResourceAsStream(filename + ".hlp");
	   	if (in == null) {
	   		in = getClass().getResourceAsStream("/en.hlp");
	   	}
	   	raw = new DataInputStream(in);
	   	// The whole help text is one readUTF string, so it is limited to 65535 encoded bytes.
	   	String help = raw.readUTF();
		in.close();
		in = null;

		try {
			// If the score store cannot be opened, it stays null and every later use checks for
			// that.
			hallOfFame = new HallOfFame("HallOfFame", "aaa", 0, 1, 10, true);
		} catch (Throwable t) {
			hallOfFame = null;
		}
		
		display = Display.getDisplay(this);
		
		// Create screens
		menu = new MenuScreen();

		// Pass objects to menu screen
		menu.setHelpText(help);
		menu.setHallOfFame(hallOfFame);
		menu.attachMidlet(this);
		menu.initialize(null);

		// Monitor menu commands
		menu.setCommandListener(menu);
		
		GameHost host = new GameHost();
		raceCanvas = new RaceCanvas();
		raceCanvas.attachMidlet(this);
		raceCanvas.attachHost(host);
		// The menu handles commands for both screens, so start, resume and quit behave the same
		// from the race.
		raceCanvas.setCommandListener(menu);
		
		// Load the audio
		AudioPlayer.loadSounds(this);
		
		menu.setGameCanvas(raceCanvas);
		
		// Mute if game is suspended
		GameScreen.setSoundEnabled(raceCanvas.isRunning());	
		
		} catch (Exception e) {
			// Any failure while loading resources or building screens ends the application.
			e.printStackTrace();
			notifyDestroyed();
		}
	}
	
	public void startApp() { 
		try {
		stopping = false;
		
		// Resume
		paused = false;
		stopped = false;
		
		// On the first run the menu is shown; after a pause, whichever screen was current is
		// resumed.
		if (firstRun) {
			// Show the menu screen
			menu.onShow();
			DeviceLights.turnOnLights();
			display.setCurrent(menu);
			
			// Clear pending events
			pending = -1;
			
			state = TYPE_MENU;
		} else {
			// Resuming application not first run
			if (state == TYPE_MENU) {
				// Resume menu
				menu.onResume();
			} else {
				// Resume race
				raceCanvas.onResume();
			}
		}
		
		// A new thread is started on every resume, because run() returns as soon as paused is set.
		thread = new Thread(this);
		thread.start();
		} catch (Exception e) {
			e.printStackTrace();
			notifyDestroyed();
		}
	} 
	
	private boolean paused = false;
	/**
	 * Only sets the flag; the run loop sees it, pauses the current screen and exits.
	 */
	public void pauseApp() { 
		paused = true; 
	}
	
	public void destroyApp(boolean unconditional) { 
		// Tells run() not to call notifyDestroyed itself while this thread waits in join; set
		// before quitting, which run() may see at once.
		stopping = true;
		quitting = true;
		try {
		if (thread != null) {
			thread.join();
		}
		} catch (Exception e) { }
	}
	
	public void setNewGame(boolean newGame) {
		this.newGame = newGame;
		// Only queues the switch; the run thread performs it in dispatchPending.
		pending = PENDING_START_GAME;
	}
	
	private void showMenu() {
		// Showing the menu twice would pause or release the race twice.
		if (state == TYPE_MENU) return;
		state = TYPE_MENU;
		
		boolean highScore = false;
		
		// If the game is over
		if (raceCanvas.isFinished() && !raceCanvas.isRunning()) {
			// Totally release canvas memory in that case
			raceCanvas.onStop();
			// Make sure audio is silenced
			GameScreen.setSoundEnabled(false);
			
			// If highscore is enabled
			if (hallOfFame != null) {
				// Check if the segment will place in the high scores
				int segment = raceCanvas.getSegmentIndex();
				// Only slot 0 of the hall of fame is used, both here and when the score is shown.
				highScore = hallOfFame.qualifies(0, segment);
			}
		} else {
			if (!raceCanvas.isBusy()) {
				// Pause the race
				raceCanvas.onPause();
				GameScreen.setSoundEnabled(raceCanvas.isRunning());
			} else {
				// Busy: only update the sound state
				GameScreen.setSoundEnabled(raceCanvas.isRunning());
			}
		}
		menu.onShow();
		menu.resetElapsed();
		// The name box takes over the display; the menu appears again after OK.
		if (highScore) {
			//Name is saved to hallOfFame in this call
			menu.showNameEntry(0, raceCanvas.getSegmentIndex());
		} else {
			display.setCurrent(menu);
		}
	}
	
	private void dispatchPending() {
		switch (pending) {
		case PENDING_MENU:
			showMenu();
			break;
		case PENDING_START_GAME:
			startRace();
			break;
		}
		
		// Cleared after every dispatch, so each request runs once.
		pending = -1;
	}
	
	public void requestQuit() {
		quitting = true;
	}
	
	private void startRace() {
		// Turn audio back on
		GameScreen.setSoundEnabled(true);
		
		// Stop the menu screen
		menu.onStop();
		
		state = TYPE_RACE;
		
		if (newGame) {
			// Stop a race that was left unfinished
			if (raceCanvas.isFinished() || firstRun) {
				// Nothing to stop
			} else {
				raceCanvas.onStop();
			}

			raceCanvas.repaint();
			if (hallOfFame != null) {
				raceCanvas.setWinSegment(hallOfFame.getScore(0, 0));
			} else {
				raceCanvas.setWinSegment(0);
			}
			raceCanvas.onShow();
			
			// Switch to race screen
			display.setCurrent(raceCanvas);	
		} else {		
			if (raceCanvas.isFinished()) {
				// Game over, start again
				raceCanvas.onShow();
			} else {
				// Resume game
				raceCanvas.onResume();
			}

			// We may have to reenter mid game
			display.setCurrent(raceCanvas);	
		}
		
		// No longer the first run
		firstRun = false;
	}
	
	public void run() {
		boolean finished = false;
	
		boolean playing = raceCanvas.isRunning();
		
		// Loop until quit requested
		while (!stopped && !paused) {
			// Run the current screen
			finished = false;
			if (state == TYPE_MENU) {
				menu.update();
				finished = menu.isFinished();
				// A request already queued by setNewGame takes priority over the default start.
				if (finished && pending == -1) {
					pending = PENDING_START_GAME;
				}
			} else if (state == TYPE_RACE) {
				raceCanvas.update();

				finished = raceCanvas.isFinished();
				if (finished && pending == -1) {
					pending = PENDING_MENU;
				}
			}
			
			// If current state is finished, then dispatch commands
			if (finished || pending != -1) {
				dispatchPending();
			} else {
				// Mute/unmute audio as necessary
				if (playing != raceCanvas.isRunning()) {
					playing = raceCanvas.isRunning();
					GameScreen.setSoundEnabled(playing);
				}
			}
			
			if (quitting) {
				// Stop screens
				if (state == TYPE_MENU) {
					menu.onStop();
				} else {
					raceCanvas.onStop();
				}
				stopped = true;
			}
		}

		// Release screen resources
		if (stopped) {
			raceCanvas.release();
			menu.release();
			// When destroyApp started the shutdown, it is already ending the MIDlet, so it is not
			// notified again.
			if (stopping == false) notifyDestroyed(); 
		}
		
		// If paused then pause the current screen
		if (paused) {
			if (state == TYPE_MENU) {
				menu.onPause();
			} else {
				raceCanvas.onPause();
			}
		}
	}
}
