import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

// Title screen with menu commands, help, scores and name entry
public class MenuScreen extends GameScreen {
	// Utilities
	private HallOfFame hallOfFame;
	
	// if screen is "dirty" (needs to be redrawn)
	private boolean dirty = true;
	
	private Image titleImage;
	
	// For name entry/scores
	private TextBox nameBox;
	private Form form;
	private int score;
	private int table;
	private GameCanvasBase gameCanvas;
	
	private String helpText;
	
	public void setHelpText(String helpText) {
		this.helpText = helpText;
	}
	
	public void setGameCanvas(GameCanvasBase gameCanvas) {
		this.gameCanvas = gameCanvas;
	}
	
	// Title music not yet started
	private boolean musicPending = true;
	
	// If the dialog was accepted
	private boolean finished = false;
		
	// What event happened
	// 0 = none
	// 1 = start
	// 2 = resume
	private int menuChoice;

	// Current animation time
	private int elapsed = 0;
	
	// Start screen
	private Image splashImage;
	private int frameTicks;
	private int frame;
	
	/**
	 * Choice 1 is a new game and passes newGame=true; 2 is a resume. The reset stops one choice from
	 * being applied twice.
	 */
	private void closeMenu() {
		midlet.setNewGame(menuChoice == 1);
		finished = true;
		menuChoice = 0;
	}

	public void clearTimer() {
		elapsed = 0;
	}
	
	// Previous screen
	private Displayable previous;
	
	// Help commands
	public synchronized void commandAction(Command command, Displayable d) {
		super.commandAction(command, d);
		
		// If quit then exit
		if (command == cmdQuit) {
			midlet.requestQuit();
		// If back clicked in one of the forms
		} else if (d == form && command == cmdBack) {
			// Return to previous screen
			Display display = Display.getDisplay(midlet);
			
			// Taking over menu
			if (previous == this) elapsed = 0;
			
			// Reset current menu
			display.setCurrent(previous);
			previous = null;

			// Clear the form
			while (form.size() > 0) {
				form.delete(0);
			}
		// Start new game
		} else if (command == cmdStart) {
			menuChoice = 1;
			closeMenu();
		// Resume old game
		} else if (command == cmdResume) {
			menuChoice = 2;
			closeMenu();
		// Open help
		} else if (command == cmdHelp) {	
			form.setTitle(midlet.getString(1));
			form.append(helpText);
			Display display = Display.getDisplay(midlet);
			previous = display.getCurrent();
			display.setCurrent(form);
		} else if (command == cmdScores) {	
			// Show scores over the current screen
			showHallOfFame(Display.getDisplay(midlet).getCurrent());
		} else if (command == cmdAbout) {	
			// Show about
			form.setTitle(midlet.getString(11));
			form.append("Mars Racer v1.0.1\nCopyright 2002 Bluefield Games\nwww.bluefield.example");
			Display display = Display.getDisplay(midlet);
			previous = display.getCurrent();
			display.setCurrent(form);
		} else if (command == cmdSoundOn || command == cmdSoundOff) {
			// Change sound mode on/off
			GameScreen.options[1]++;
			// Toggles between 0 and 1; 1 means sound on.
			GameScreen.options[1] %= 2;
			refreshLabels();
			gameCanvas.refreshLabels();
			AudioPlayer.setEnabled(GameScreen.options[1] == 1);
			repaintMenu();
		} else if (command == cmdOk) {	
			if (hallOfFame != null) {
				// If saving fails, the entry is still in memory and is shown in the list.
				hallOfFame.addEntry(table, nameBox.getString(), score);
				try {
					hallOfFame.save();
				} catch (Exception e) {
					// What can you do?
				}
			}
			// Back from this list returns to the menu, not to the name box.
			showHallOfFame(this);
		}
	}

	private void showHallOfFame(Displayable current) {
		// Show scores
		form.setTitle(midlet.getString(2));
				
		// Add each entry
		String text = "";
		if (hallOfFame != null) {
			for (int i = 0; i < hallOfFame.getCount(); i++) {
				text = text + "" + (i+1) + ". " + hallOfFame.getName(0, i) + " - " + 
					gameCanvas.intToString(hallOfFame.getScore(0, i)) + "\n";
			}
		}
		form.append(text);
		
		// Back returns to the given display
		previous = current;
		Display display = Display.getDisplay(midlet);
		display.setCurrent(form);
	}
	
	public void initialize(Object context)
	throws Exception {
		super.initialize(context);
		
		try {
			splashImage = Image.createImage("/splash.png");
		} catch (Exception e) {
			splashImage = null;
		}
		
		// Create the list of items
		form = new Form("");
		form.addCommand(cmdBack);
		form.setCommandListener(this);
					
		// Names are limited to 8 characters.
		nameBox = new TextBox(midlet.getString(8), "", 8, TextField.ANY);

		// Limit name size
		nameBox.setMaxSize(8);
		
		nameBox.addCommand(cmdOk);
		nameBox.setCommandListener(this);
	}
	
	public void setHallOfFame(HallOfFame hallOfFame) {
		this.hallOfFame = hallOfFame;
	}
	
	public void onShow() {
		// Allocate title image
		try {
			titleImage = Image.createImage("/title.png");
		} catch (Exception e) { }
		
		menuChoice = 0;
		finished = false;
		dirty = true;

		super.onShow();
	}
	
	public void resetElapsed() {
		elapsed = 0;
	}
	
	public void updateFrame(int delta, int time) {
		try {

		frameTicks += delta;
		
		// The frame advances once frameTicks passes 20 ms.
		if (frameTicks > 20) {
			frameTicks = 0;
			frame++;
		}
		
		// Move the clock ahead
		elapsed += delta;
		
		// While the splash image is still shown
		if (splashImage != null) {
			// We are drawing the splash image again
			dirty = true;

			// Initial splash delay
			if (elapsed < 4000) {
				return;
			} else {
				splashImage = null;

				// and reset the elapsed
				elapsed = 0;
			}
		}
		
		// Check for final timeout
		if (elapsed >= 5000 &&
			elapsed - delta < 5000) {
			selectItem();
		}
		
		// Start title loop
		if (musicPending) {
			musicPending = false;
			// Start music
			AudioPlayer.playTitle();
		}
		
		// Once a choice is made, the sleep is skipped so the switch is not delayed.
		switch (menuChoice) {
		case 1:
		case 2:
			break;
		default:
			// Let the refresh have a chance
			Thread.sleep(10);
		}
		} catch (Exception e) { }
	}
	
	public void paint(Graphics g) {
		if (dirty) {
			// Black background on colour screens, white on monochrome.
			if (Display.getDisplay(midlet).isColor()) {
				g.setColor(0, 0, 0);
			} else {
				g.setColor(255, 255, 255);
			}
			
			// Always fill entire screen
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		
		if (dirty) {
			dirty = false;
			drawTitle(g);
		}
	}
	
	// Draw the background
	private void drawTitle(Graphics g) {
		//each animation is 128x128
		if (titleImage == null) return;
		
		// Centres a 128x128 box, e.g. a width of 176 gives x = (176-128)/2 = 24.
		int x = (getWidth()-128)/2;
		int y = (getHeight()-128)/2;
		
		if (splashImage != null) {
			if (elapsed >= 3000) {
				if (Display.getDisplay(midlet).isColor()) {
					g.setColor(0, 0, 0);
				} else {
					g.setColor(255, 255, 255);
				}
				g.fillRect(0, 0, getWidth(), getHeight());				
			} else if (elapsed >= 1000) {
				int imgX = (128-splashImage.getWidth())/2;
				int imgY = (128-splashImage.getHeight())/2;
				g.drawImage(splashImage, x+imgX, y+imgY, 
					Graphics.TOP | Graphics.LEFT);
			}
		} else {
			// Coordinated center within the animation
			int imgX = (128-titleImage.getWidth())/2;
			int imgY = (128-titleImage.getHeight())/2;

			g.drawImage(titleImage, x+imgX, y+imgY, 
				Graphics.TOP | Graphics.LEFT);
		}
	}
	
	public void handleKeyDown(int key, int game) {
		// any key selects
		selectItem();
	}

	public void showNotify() {
		super.showNotify();
		dirty = true;
	}

	public void onStop() {
		super.onStop();

		AudioPlayer.stopMusic();

		// Push the timer past every timeout
		elapsed = 100000;

		titleImage = null;
		splashImage = null;
	}

	/**
	 * table is the score table for the name; score and table are kept for the OK command.
	 */
	public void showNameEntry(int table, int score) {
		this.score = score;
		this.table = table;
		
		Display.getDisplay(midlet).setCurrent(nameBox);
		
		// Push the timer past every timeout
		elapsed = 100000;
	}
	
	public boolean isFinished() {
		return finished;
	}
}
